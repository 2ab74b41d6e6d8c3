/*
 * Walks the online place search from the map to a result: with the German map installed and a
 * Berlin position reported, it opens the search hub, picks the first category, checks the single
 * listed place, opens its details and photo gallery, goes back and shows the place on the map.
 * Each screen is taken from App.next, and every value loaded in the background is awaited before
 * it is asserted. The last checks read the static MapWorkflowActivity.poiTapped and the popup's
 * visibility.
 */
package com.zentatec.forevermapngtrial.ui.activity;

import static host.Lists.row;
import static host.Lists.texts;
import static host.StubServer.await;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.TextView;

import com.zentatec.forevermapngtrial.R;

import host.App;
import host.Device;
import host.Maps;
import host.StubServer;

import java.util.Arrays;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The Foursquare search from the search hub: a category's places around the user listed, one's
 * details, its photo gallery with the photos fetched from the server, and the place shown on the map.
 */
@RunWith(RobolectricTestRunner.class)
public class FoursquareSearchTest {

    @ClassRule
    public static final StubServer SERVER = new StubServer();

    @Test
    public void aCategorysPlacesAroundTheUserWithDetailsAndPhotos() throws Exception {
        MapWorkflowActivity map = App.start();
        Maps.install("DE");
        Device.reportPosition(map, 52.5163, 13.3777);
        // lastUserPosition is a static field of BaseActivity, and waiting for it ensures the
        // reported position has arrived before the search screen needs it for its centre.
        await(() -> BaseActivity.lastUserPosition != null);
        map.findViewById(R.id.menu_quick_search_button).performClick();
        App.next(UnifiedSearchActivity.class).findViewById(R.id.foursquare_layout).performClick();
        OnlineSearchActivity search = App.next(OnlineSearchActivity.class);
        // The centre's name appears only once it has been looked up, so the wait compares it
        // against the expected name instead of reading the view once.
        await(() -> "Brandenburger Tor".equals(text(search, R.id.selected_position_text_view)));

        // food
        search.findViewById(R.id.first_option).performClick();
        GeneralListActivity results = App.next(GeneralListActivity.class);
        ListView list = (ListView) results.findViewById(R.id.list_view);
        // The results arrive asynchronously; an empty list of titles means they are not in yet.
        await(() -> !texts(list, R.id.foursquare_place_title).isEmpty());
        assertEquals(Arrays.asList("Café Einstein"), texts(list, R.id.foursquare_place_title));
        // row returns the list row whose title view reads the given text, and the click goes to
        // that row's container.
        row(list, R.id.foursquare_place_title, "Café Einstein").findViewById(R.id.foursquare_item_container).performClick();

        FoursquareDetailsActivity details = App.next(FoursquareDetailsActivity.class);
        await(() -> "Café Einstein".equals(text(details, R.id.foursquare_poi_title)));
        details.findViewById(R.id.foursquare_image_container).performClick();
        FoursquareGalleryActivity gallery = App.next(FoursquareGalleryActivity.class);
        Gallery photos = (Gallery) gallery.findViewById(R.id.gallery);
        // The gallery has no adapter until the photos come back from the server, and three photos
        // are expected.
        await(() -> photos.getAdapter() != null);
        assertEquals(3, photos.getAdapter().getCount());

        gallery.onBackPressed();
        // Going back from the gallery must bring the same details activity to the front, which is
        // checked by identity.
        assertEquals(details, App.follow());
        details.findViewById(R.id.foursquare_map_button).performClick();
        // The map button returns to the very map activity the test started with, not a new
        // instance.
        assertEquals(map, App.next(MapWorkflowActivity.class));
        await(() -> MapWorkflowActivity.poiTapped != null);
        assertEquals("Café Einstein", MapWorkflowActivity.poiTapped.getName());
        assertEquals(View.VISIBLE, map.findViewById(R.id.overlay_item).getVisibility());
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
