/*
 * Plans a route from a reported position to a place opened by a geo URI, which adds the start and
 * destination to the recents. In the recents list, the place's row is made a favourite and the
 * other row is deleted after confirming the dialog. Tapping the row that is left shows the place
 * on the map again. The two rows come in no fixed order, so the local row helper finds the place
 * by name and the other row is taken as the remaining index.
 */
package com.zentatec.forevermapngtrial.ui.activity;

import static host.StubServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zentatec.forevermapngtrial.R;
import com.zentatec.forevermapngtrial.application.ForeverMapApplication;
import com.zentatec.forevermapngtrial.model.RecentFavoriteItem;

import host.App;
import host.Device;
import host.Menu;
import host.StubServer;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start and destination of a route become recents; from the list the user keeps one as a
 * favourite, deletes the other, and shows the place on the map.
 */
@RunWith(RobolectricTestRunner.class)
public class RecentsActivityTest {

    @ClassRule
    public static final StubServer SERVER = new StubServer();

    @Test
    public void aRoutesDestinationIsKeptDeletedAndShownFromTheRecents() throws Exception {
        MapWorkflowActivity map = App.start();
        ForeverMapApplication app = (ForeverMapApplication) map.getApplication();
        Device.reportPosition(map, 52.516275, 13.377704);
        await(() -> BaseActivity.lastUserPosition != null);
        // the route from here to the Fernsehturm, planned from its details
        App.launch(Uri.parse("geo:52.520817,13.409419"));
        App.next(MapWorkflowActivity.class);
        await(() -> map.findViewById(R.id.overlay_item).getVisibility() == View.VISIBLE);
        // The popup click is called directly, rather than tapped at screen coordinates.
        map.handlePopupClicked(true);
        PoiDetailsActivity details = App.next(PoiDetailsActivity.class);
        details.findViewById(R.id.show_route_button).performClick();
        App.follow();
        // Planning the route adds the recents after some delay, so the test waits until both are
        // there.
        await(() -> app.getRecents().size() == 2);

        RecentsActivity recents = Menu.open(map, R.id.menu_bar_item_lists_recents, RecentsActivity.class);
        ListView list = recents.findViewById(R.id.listViewFavorites);
        // populateItems lays out the list's child views, so getChildAt and the row helper can find
        // the rows. It is called again after the deletion.
        shadowOf(list).populateItems();
        assertEquals(2, list.getCount());
        int fernsehturm = row(list, "Panoramastraße 1A");
        list.getChildAt(fernsehturm).findViewById(R.id.edit_fav_icon).performClick();
        assertTrue(app.isFavorite(((RecentFavoriteItem) list.getItemAtPosition(fernsehturm)).getPlace()));

        // With two rows the indexes are 0 and 1, so 1 - fernsehturm is the other one: for example
        // 0 gives 1, and 1 gives 0.
        list.getChildAt(1 - fernsehturm).findViewById(R.id.delete_icon).performClick();
        App.run(100);
        // The negative button confirms the deletion, as the counts that drop to one below show.
        ShadowDialog.getLatestDialog().findViewById(R.id.negative_button).performClick();
        App.run(100);
        shadowOf(list).populateItems();
        assertEquals(1, list.getCount());
        assertEquals(1, app.getRecents().size());

        // After the deletion the place's row is the only child left, at index 0.
        list.getChildAt(0).findViewById(R.id.item_view).performClick();
        App.next(MapWorkflowActivity.class);
        await(() -> map.findViewById(R.id.overlay_item).getVisibility() == View.VISIBLE);
        assertEquals("Panoramastraße 1A", MapWorkflowActivity.poiTapped.getDisplayedName());
    }

    /**
     * Only laid-out children are searched, so populateItems must come first. The child index is
     * also used as an adapter position, and the two agree while the list shows its first item at
     * the top. An AssertionError naming the entry ends the test if no row matches.
     */
    private static int row(ListView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i).findViewById(R.id.favorite_name)).getText().toString().equals(name)) {
                return i;
            }
        }
        throw new AssertionError("no recent " + name);
    }
}
