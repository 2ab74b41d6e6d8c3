package com.zentatec.forevermapngtrial.ui.activity;

import static host.Lists.row;
import static host.Lists.texts;
import static host.StubServer.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.zentatec.forevermapngtrial.R;

import host.App;
import host.Maps;
import host.StubServer;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The offline address search on the installed maps, from the search hub without a connection: a
 * city, a street of it and a house number of that street picked step by step from the lists the typed
 * text narrows (in the US after the state), the address shown on the map.
 */
@RunWith(RobolectricTestRunner.class)
public class OnboardAddressSearchTest {

    @ClassRule
    public static final StubServer SERVER = new StubServer();

    @Test
    public void anAddressPickedStepByStepIsShownOnTheMap() throws Exception {
        MapWorkflowActivity map = App.start();
        Maps.install("DE", "USNY", "USCA");
        shadowOf((ConnectivityManager) map.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        OnboardAddressSearchActivity search = open(map, "Germany");
        ListView list = (ListView) search.findViewById(R.id.listView);

        pick(search, list, R.id.edittext_city, "Mün", "München");
        pick(search, list, R.id.edittext_street, "Bayer", "Bayerstraße");
        pick(search, list, R.id.edittext_house_number, "", "10A");
        shown(map, "10A", 48.140229);

        // a US address: the state's map holds the cities listed
        search = open(map, "United States");
        list = (ListView) search.findViewById(R.id.listView);
        pick(search, list, R.id.edittext_state, "Cal", "California");
        pick(search, list, R.id.edittext_city, "San", "San Francisco");
        pick(search, list, R.id.edittext_street, "Market", "Market Street");
        pick(search, list, R.id.edittext_house_number, "", "1455");
        shown(map, "1455", 37.7748);
    }

    /** The user opens the offline address search from the search hub on the map and picks the country. */
    private static OnboardAddressSearchActivity open(MapWorkflowActivity map, String country) throws Exception {
        map.findViewById(R.id.menu_quick_search_button).performClick();
        App.next(UnifiedSearchActivity.class).findViewById(R.id.unified_search_offline_layout)
                .findViewById(R.id.address_search_layout).performClick();
        OnboardAddressSearchActivity search = App.next(OnboardAddressSearchActivity.class);
        search.findViewById(R.id.flag_us).performClick();
        GeneralListActivity countries = App.next(GeneralListActivity.class);
        row((ListView) countries.findViewById(R.id.list_view), R.id.title, country).findViewById(R.id.main_container).performClick();
        App.follow();
        return search;
    }

    /** The map shows the house number picked, at its place. */
    private static void shown(MapWorkflowActivity map, String number, double latitude) throws Exception {
        assertEquals(map, App.next(MapWorkflowActivity.class));
        await(() -> MapWorkflowActivity.poiTapped != null && number.equals(MapWorkflowActivity.poiTapped.getName()));
        assertEquals(latitude, MapWorkflowActivity.poiTapped.getLatitude(), 1e-6);
        assertEquals(View.VISIBLE, map.findViewById(R.id.overlay_item).getVisibility());
    }

    /** The user types into the step's field and taps the row of the list that the text narrows to. */
    private static void pick(OnboardAddressSearchActivity search, ListView list, int field, String typed, String name)
            throws Exception {
        ((EditText) search.findViewById(field)).append(typed);
        await(() -> texts(list, R.id.title).contains(name));
        row(list, R.id.title, name).findViewById(R.id.container).performClick();
        App.run(100);
    }
}
