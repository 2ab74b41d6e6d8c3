package com.zentatec.forevermapngtrial.ui.activity;

import static host.Lists.pick;
import static host.Lists.row;
import static host.Lists.suggestions;
import static host.Lists.texts;
import static host.StubServer.await;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;

import com.zentatec.forevermapngtrial.R;

import host.App;
import host.Maps;
import host.StubServer;

import java.util.Arrays;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The online address search, opened from the search hub online; the country picked from
 * the list of countries, the fields suggest what the maps hold as the
 * user types (in the US, what the map of the state picked holds), the address found is shown on the map.
 */
@RunWith(RobolectricTestRunner.class)
public class AddressSearchTest {

    @ClassRule
    public static final StubServer SERVER = new StubServer();

    @Test
    public void anAddressTypedWithTheFieldsSuggestionsIsShownOnTheMap() throws Exception {
        MapWorkflowActivity map = App.start();
        Maps.install("DE", "FR", "USNY", "USCA");
        map.findViewById(R.id.menu_quick_search_button).performClick();
        UnifiedSearchActivity hub = App.next(UnifiedSearchActivity.class);
        // online: the hub offers the online searches
        assertEquals(View.VISIBLE, hub.findViewById(R.id.unified_search_online_layout).getVisibility());
        assertEquals(View.GONE, hub.findViewById(R.id.unified_search_offline_layout).getVisibility());
        hub.findViewById(R.id.address_search_layout).performClick();
        AddressSearchActivity search = App.next(AddressSearchActivity.class);

        // the country, from the country list
        search.findViewById(R.id.flag_us).performClick();
        GeneralListActivity countries = App.next(GeneralListActivity.class);
        row((ListView) countries.findViewById(R.id.list_view), R.id.title, "Germany").findViewById(R.id.main_container).performClick();
        App.follow();
        assertEquals("DE", search.getCountry());

        // a search without a city
        search.findViewById(R.id.search_button).performClick();
        assertEquals(search.getString(R.string.no_city_label), ShadowToast.getTextOfLatestToast());

        AutoCompleteTextView city = type(search, R.id.edittext_city, "Be");
        assertEquals(Arrays.asList("Berlin"), suggestions(city));
        pick(city, "Berlin");
        AutoCompleteTextView street = type(search, R.id.edittext_street, "Unter");
        assertEquals(Arrays.asList("Unter den Linden"), suggestions(street));
        pick(street, "Unter den Linden");
        AutoCompleteTextView house = type(search, R.id.edittext_house_number, "");
        assertEquals(Arrays.asList("77", "42"), suggestions(house));
        house.append("77");
        search.findViewById(R.id.search_button).performClick();
        showOnMap(map, "Hotel Adlon Kempinski");

        // a US address: the state first, whose map the city, street and number suggestions come from
        map.findViewById(R.id.menu_quick_search_button).performClick();
        App.next(UnifiedSearchActivity.class).findViewById(R.id.address_search_layout).performClick();
        AddressSearchActivity usSearch = App.next(AddressSearchActivity.class);
        usSearch.findViewById(R.id.flag_us).performClick();
        countries = App.next(GeneralListActivity.class);
        row((ListView) countries.findViewById(R.id.list_view), R.id.title, "United States").findViewById(R.id.main_container).performClick();
        App.follow();
        AutoCompleteTextView state = type(usSearch, R.id.edittext_state, "New");
        assertEquals(Arrays.asList("New York"), suggestions(state));
        pick(state, "New York");
        pick(type(usSearch, R.id.edittext_city, "New"), "New York");
        pick(type(usSearch, R.id.edittext_street, "Wall"), "Wall Street");
        pick(type(usSearch, R.id.edittext_house_number, ""), "11");
        usSearch.findViewById(R.id.search_button).performClick();
        showOnMap(map, "Wall Street 11");
    }

    /** The one result of the search is listed; the user taps it and the map shows it. */
    private static void showOnMap(MapWorkflowActivity map, String name) throws Exception {
        GeneralListActivity results = App.next(GeneralListActivity.class);
        await(() -> "1 result".equals(results.getActivityTitle()));
        ListView list = (ListView) results.findViewById(R.id.list_view);
        assertEquals(Arrays.asList(name), texts(list, R.id.title));
        row(list, R.id.title, name).findViewById(R.id.container).performClick();
        assertEquals(map, App.next(MapWorkflowActivity.class));
        await(() -> MapWorkflowActivity.poiTapped != null && name.equals(MapWorkflowActivity.poiTapped.getName()));
        assertEquals(View.VISIBLE, map.findViewById(R.id.overlay_item).getVisibility());
    }

    /** The user taps a field and types into it; the suggestions come once the maps are searched. */
    private static AutoCompleteTextView type(AddressSearchActivity search, int id, String text) throws Exception {
        AutoCompleteTextView field = (AutoCompleteTextView) search.findViewById(id);
        field.requestFocus();
        field.append(text);
        App.run(300);
        return field;
    }
}
