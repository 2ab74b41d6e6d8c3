/*
 * Places the user at a position over an installed map, opens the category search from the hub, and
 * follows one main category down to a single subcategory and a single place. The subcategory list
 * fills asynchronously, so the test waits for it. It then taps the result and checks that the map
 * activity already running is brought back with that place selected.
 */
package com.zentatec.forevermapngtrial.ui.activity;

import static host.Lists.row;
import static host.Lists.texts;
import static host.StubServer.await;
import static org.junit.Assert.assertEquals;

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
 * The category search, from the search hub: the places of a main category around the user, by
 * subcategory with their counts, one subcategory's places listed and one of them shown on the map.
 */
@RunWith(RobolectricTestRunner.class)
public class CategorySearchTest {

    @ClassRule
    public static final StubServer SERVER = new StubServer();

    @Test
    public void aCategoryAroundTheUserListsItsPlacesBySubcategory() throws Exception {
        MapWorkflowActivity map = App.start();
        Maps.install("DE");
        Device.reportPosition(map, 52.5163, 13.3777);
        // lastUserPosition is static, so the test waits until the reported fix has reached it
        // before searching.
        await(() -> BaseActivity.lastUserPosition != null);
        map.findViewById(R.id.menu_quick_search_button).performClick();
        App.next(UnifiedSearchActivity.class).findViewById(R.id.category_search_layout).performClick();
        CategorySearchActivity search = App.next(CategorySearchActivity.class);

        search.findViewById(R.id.category_leisure).performClick();
        ListView subcategories = (ListView) search.findViewById(R.id.category_list);
        await(() -> texts(subcategories, R.id.category_list_item_name).contains("Museum"));
        View museums = row(subcategories, R.id.category_list_item_name, "Museum");
        // The count column shows how many places the subcategory holds: one museum here.
        assertEquals("1", ((TextView) museums.findViewById(R.id.category_list_item_number)).getText().toString());
        // The subcategory rows answer through the list's item-click handler, so the click goes
        // through performItemClick with the row's position and an id of 0.
        subcategories.performItemClick(museums, subcategories.getPositionForView(museums), 0);

        GeneralListActivity results = App.next(GeneralListActivity.class);
        ListView list = (ListView) results.findViewById(R.id.list_view);
        assertEquals(Arrays.asList("Pergamonmuseum"), texts(list, R.id.title));
        row(list, R.id.title, "Pergamonmuseum").findViewById(R.id.container).performClick();
        // The same map instance is expected back, not a new one.
        assertEquals(map, App.next(MapWorkflowActivity.class));
        await(() -> MapWorkflowActivity.poiTapped != null);
        assertEquals("Pergamonmuseum", MapWorkflowActivity.poiTapped.getName());
        assertEquals(View.VISIBLE, map.findViewById(R.id.overlay_item).getVisibility());
    }
}
