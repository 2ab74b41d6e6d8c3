/*
 * Walks the online hotel search from the map's quick-search hub to one hotel's details and back to
 * the map. The map gets a reported position first, because the search page names that position and
 * the results are hotels around it. Each step opens the next screen, which the test takes with
 * App.next. Every assertion on loaded content follows an await on that content, so assertions
 * never race the stub server's replies.
 */
package com.zentatec.forevermapngtrial.ui.activity;

import static host.Lists.row;
import static host.Lists.texts;
import static host.StubServer.await;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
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
 * The TripAdvisor search from the search hub: the hotels around the user listed, one's details
 * with its ranking among the city's hotels, and the hotel shown on the map.
 */
@RunWith(RobolectricTestRunner.class)
public class TripAdvisorSearchTest {

    @ClassRule
    public static final StubServer SERVER = new StubServer();

    @Test
    public void theHotelsAroundTheUserWithTheirDetails() throws Exception {
        MapWorkflowActivity map = App.start();
        // Runs before the search so the "DE" code is in place when the search and map need it.
        Maps.install("DE");
        // The same coordinates the search page must name as the landmark at 317.
        Device.reportPosition(map, 52.5163, 13.3777);
        // BaseActivity.lastUserPosition is static; the search is opened only once it is set.
        await(() -> BaseActivity.lastUserPosition != null);
        map.findViewById(R.id.menu_quick_search_button).performClick();
        App.next(UnifiedSearchActivity.class).findViewById(R.id.tripadvisor_layout).performClick();
        OnlineSearchActivity search = App.next(OnlineSearchActivity.class);
        await(() -> "Brandenburger Tor".equals(text(search, R.id.selected_position_text_view)));

        // hotels
        search.findViewById(R.id.first_option).performClick();
        GeneralListActivity results = App.next(GeneralListActivity.class);
        ListView list = (ListView) results.findViewById(R.id.list_view);
        // Waits for any rows before asserting the exact single title, since the list fills after
        // the reply arrives.
        await(() -> !texts(list, R.id.place_title).isEmpty());
        assertEquals(Arrays.asList("Hotel Adlon Kempinski"), texts(list, R.id.place_title));
        // The click goes to the row's inner container, found by its title text, rather than to the
        // row view itself.
        row(list, R.id.place_title, "Hotel Adlon Kempinski").findViewById(R.id.tripadvisor_item_container).performClick();

        TripAdvisorDetailsActivity details = App.next(TripAdvisorDetailsActivity.class);
        await(() -> "Hotel Adlon Kempinski".equals(text(details, R.id.tripadvisor_result_title)));
        assertEquals("#1 of 1 hotels in Berlin", text(details, R.id.tripadvisor_item_rank));
        details.findViewById(R.id.tripadvisor_map_button).performClick();
        // The map that comes back must be the instance started at 310, not a new one.
        assertEquals(map, App.next(MapWorkflowActivity.class));
        // The shown place is read from the static poiTapped once the map sets it.
        await(() -> MapWorkflowActivity.poiTapped != null);
        assertEquals("Hotel Adlon Kempinski", MapWorkflowActivity.poiTapped.getName());
        assertEquals(View.VISIBLE, map.findViewById(R.id.overlay_item).getVisibility());
    }

    /**
     * Reads a view's text; the id must belong to a TextView or the cast fails.
     */
    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
