/*
 * Runs the offline name search. With the German map installed and a position in Berlin, the
 * connection is removed so the search hub offers only its offline searches. The local search is
 * opened there, a search with an empty query is rejected, and the query "er" must list four places
 * in a fixed order. Choosing one brings back the original map activity with its popup shown, and
 * the static poiTapped tells which place it is.
 */
package com.zentatec.forevermapngtrial.ui.activity;

import static host.Lists.row;
import static host.Lists.texts;
import static host.StubServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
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
import org.robolectric.shadows.ShadowToast;

/**
 * The local search, from the search hub offline: the POIs around the user whose name holds the typed
 * text, nearest first, one of them shown on the map.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalSearchTest {

    @ClassRule
    public static final StubServer SERVER = new StubServer();

    @Test
    public void aNameTypedFindsThePlacesAroundTheUserNearestFirst() throws Exception {
        MapWorkflowActivity map = App.start();
        Maps.install("DE");
        Device.reportPosition(map, 52.5163, 13.3777);
        // The position must reach the static lastUserPosition before the hub opens, since the
        // search centre is the user's position.
        await(() -> BaseActivity.lastUserPosition != null);
        // the device has no connection: the hub offers the offline searches
        shadowOf((ConnectivityManager) map.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // The hub is opened only after the active network was set to null, so it lays itself out
        // for the offline case.
        map.findViewById(R.id.menu_quick_search_button).performClick();
        UnifiedSearchActivity hub = App.next(UnifiedSearchActivity.class);
        assertEquals(View.VISIBLE, hub.findViewById(R.id.unified_search_offline_layout).getVisibility());
        assertEquals(View.GONE, hub.findViewById(R.id.unified_search_online_layout).getVisibility());
        // The local search entry is looked up inside the offline layout, the one just asserted
        // visible.
        hub.findViewById(R.id.unified_search_offline_layout).findViewById(R.id.local_search_layout).performClick();
        LocalSearchActivity search = App.next(LocalSearchActivity.class);
        // the search centre: the user's position, named after the place there
        await(() -> "Brandenburger Tor".equals(text(search, R.id.selected_position_text_view)));
        assertEquals("Brandenburger Tor", text(search, R.id.selected_position_text_view));

        // With the query field still empty, search shows the empty_search_center text as a toast
        // and starts no activity, which a null from peekNextStartedActivity confirms.
        search.findViewById(R.id.search_button).performClick();
        assertEquals(search.getString(R.string.empty_search_center), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(search).peekNextStartedActivity());

        ((EditText) search.findViewById(R.id.txt_query_appdata)).append("er");
        // The query now reads "er", and each expected name contains it; Berlin Hauptbahnhof, for
        // example, matches through "Berlin".
        search.findViewById(R.id.search_button).performClick();
        GeneralListActivity results = App.next(GeneralListActivity.class);
        // The title carries the result count and is set once the search finishes, so the test
        // waits for it.
        await(() -> "4 Search results".equals(results.getActivityTitle()));
        assertEquals("4 Search results", results.getActivityTitle());
        ListView list = (ListView) results.findViewById(R.id.list_view);
        // The list must hold the places in this order, nearest to the Berlin position first.
        assertEquals(Arrays.asList("Brandenburger Tor", "Berlin Hauptbahnhof", "Pergamonmuseum", "Fernsehturm"), texts(list, R.id.title));
        row(list, R.id.title, "Pergamonmuseum").findViewById(R.id.container).performClick();
        // Choosing a result brings back the same map activity instance the test started with.
        assertEquals(map, App.next(MapWorkflowActivity.class));
        await(() -> MapWorkflowActivity.poiTapped != null);
        assertEquals("Pergamonmuseum", MapWorkflowActivity.poiTapped.getName());
        assertEquals(View.VISIBLE, map.findViewById(R.id.overlay_item).getVisibility());
    }

    private static String text(LocalSearchActivity search, int id) {
        return ((TextView) search.findViewById(id)).getText().toString();
    }
}
