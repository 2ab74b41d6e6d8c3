/*
 * Walks the trial build through its upgrade paths on one MapWorkflowActivity and one application
 * instance. The upgrades menu item hands off to the store listing of the full version. Then the
 * network is removed so the hub's address search opens the offline variant, whose dialog leads
 * into DownloadActivity. The shop is driven by clicks and back presses on the same activity, whose
 * list and buttons are reused from page to page, so each step depends on the page the previous one
 * left.
 */
package com.zentatec.forevermapngtrial.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zentatec.forevermapngtrial.R;
import com.zentatec.forevermapngtrial.application.ForeverMapApplication;

import host.App;
import host.StubServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * In the trial: the menu's upgrades lead to the full version in the store; the maps shop, which the
 * offline address search opens when the device has no map, lists a continent's countries from the maps catalogue,
 * and a map, which must be bought, stays unpaid, as do restored purchases.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadActivityTest {

    @ClassRule
    public static final StubServer SERVER = new StubServer();

    @Test
    public void theTrialsUpgradesGoToTheStoreAndTheShopsMapsStayUnpaid() throws Exception {
        MapWorkflowActivity map = App.start();
        ForeverMapApplication app = (ForeverMapApplication) map.getApplication();
        fromMenu(map, R.id.menu_bar_item_map_upgrades);
        ShadowDialog.getLatestDialog().findViewById(R.id.negative_button).performClick();
        // The negative button is expected to have started the store intent, which the shadow
        // application records.
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The package id in the link lacks the trial suffix, so it points at the full version.
        assertEquals("market://details?id=com.zentatec.forevermapng", store.getDataString());

        // offline, with no map on the device, the address search offers to add a map
        shadowOf((ConnectivityManager) map.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // With the active network set to null, the app sees itself offline from here on.
        fromMenu(map, R.id.menu_bar_item_functions_search);
        App.next(UnifiedSearchActivity.class).findViewById(R.id.address_search_layout).performClick();
        App.next(OnboardAddressSearchActivity.class);
        ShadowDialog.getLatestDialog().findViewById(R.id.negative_button).performClick();
        DownloadActivity shop = App.next(DownloadActivity.class);
        assertEquals(View.VISIBLE, shop.findViewById(R.id.first_button_layout).getVisibility());
        assertEquals(shop.getString(R.string.upgrades_download_maps_label),
                ((TextView) shop.findViewById(R.id.first_button_title_text)).getText().toString());

        // Download maps, Continents, Europe
        shop.findViewById(R.id.first_button_layout).performClick();
        // The same first-button view is clicked again because each click turns the page and the
        // next page puts its first entry there.
        shop.findViewById(R.id.first_button_layout).performClick();
        ListView list = (ListView) shop.findViewById(R.id.list);
        assertEquals(Arrays.asList("Europe", "North America"), titles(list));
        row(list, "Europe").findViewById(R.id.main_container).performClick();
        assertEquals(Arrays.asList("France", "Germany"), titles(list));
        assertEquals(shop.getString(R.string.buy_label), ((TextView) row(list, "Germany").findViewById(R.id.price)).getText());

        // Germany must be bought: the store answers unpaid and nothing is queued
        row(list, "Germany").findViewById(R.id.labeled_container).performClick();
        App.run(500);
        assertEquals(shop.getString(R.string.purchase_error_message), ShadowToast.getTextOfLatestToast());
        // The DE map record is expected to keep state 5 after the refused purchase.
        assertEquals(5, app.getMapDAO().getMapByCode("DE").getState());
        assertTrue(DownloadActivity.selectedResources.isEmpty());

        // the countries page finds a country by its name
        shop.onBackPressed();
        // Two back presses step back through the pages opened above before the second button is
        // used.
        shop.onBackPressed();
        shop.findViewById(R.id.second_button_layout).performClick();
        ((EditText) shop.findViewById(R.id.txt_query_appdata)).setText("Ger");
        // The list is read only after App.run lets the filter's work run.
        App.run(1000);
        assertEquals(Arrays.asList("Germany"), titles(list));

        // restoring the purchases finds none
        shop.onBackPressed();
        shop.onBackPressed();
        // Cleared so that the purchase-error toast shown earlier cannot satisfy the assertion
        // below.
        ShadowToast.reset();
        shop.findViewById(R.id.bottom_restore_button).performClick();
        App.run(500);
        assertEquals(shop.getString(R.string.purchase_error_message), ShadowToast.getTextOfLatestToast());
        assertFalse(app.getApplicationPreferences().getBooleanPreference("purchaseStarted"));
    }

    /**
     * Opens the menu bar and clicks an item in it, calling App.run for a second after each click
     * so the menu and its result appear.
     */
    private static void fromMenu(Activity screen, int item) throws InterruptedException {
        screen.findViewById(R.id.menu_bar_button).performClick();
        App.run(1000);
        screen.findViewById(item).performClick();
        App.run(1000);
    }

    /**
     * populateItems makes the shadow list create its rows so getChildAt sees them; each row's
     * title text is read in order.
     */
    private static List<String> titles(ListView list) {
        shadowOf(list).populateItems();
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    /**
     * A title not in the list gives index -1, for which getChildAt returns null.
     */
    private static View row(ListView list, String title) {
        return list.getChildAt(titles(list).indexOf(title));
    }
}
