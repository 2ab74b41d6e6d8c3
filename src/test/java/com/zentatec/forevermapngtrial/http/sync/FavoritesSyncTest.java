/*
 * Follows one account's favourites through a device session against the stub server. A bookmark
 * made directly on the server appears on the device after login. With the stored session id
 * overwritten, a favourite added from a place's details still reaches the server, which makes two.
 * Deleting the older one on the device then leaves the server with only the place's favourite,
 * which is checked by its latitude.
 */
package com.zentatec.forevermapngtrial.http.sync;

import static host.StubServer.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zentatec.forevermapngtrial.R;
import com.zentatec.forevermapngtrial.application.ApplicationPreferences;
import com.zentatec.forevermapngtrial.application.ForeverMapApplication;
import com.zentatec.forevermapngtrial.ui.activity.AccountActivity;
import com.zentatec.forevermapngtrial.ui.activity.FavoritesActivity;
import com.zentatec.forevermapngtrial.ui.activity.MapWorkflowActivity;
import com.zentatec.forevermapngtrial.ui.activity.PoiDetailsActivity;

import host.App;
import host.Menu;
import host.StubServer;

import org.json.JSONArray;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Cloud favourites (CSP) of a logged in user: the account's favourites come to the device when he
 * logs in; a favourite he adds after his session expired is saved after logging in again; one he
 * deletes is deleted in the account.
 */
@RunWith(RobolectricTestRunner.class)
public class FavoritesSyncTest {

    @ClassRule
    public static final StubServer SERVER = new StubServer();

    @Test
    public void theAccountsFavouritesFollowTheDevicesChanges() throws Exception {
        // the account, with a favourite saved on another device
        StubServer.request(StubServer.VENDOR + "account/create?user.username=erik&user.email=erik%40example.org&user.password=secret1",
                null, "");
        // The bookmark is created with a session from logIn, so it exists in the account before
        // the app runs.
        StubServer.request(StubServer.VENDOR + "csp/createBookmark", StubServer.logIn("erik", "secret1"), "bookmark="
                + Uri.encode("{\"name\":\"Brandenburger Tor\",\"place\":{\"point\":{\"lat\":52.516275,\"lon\":13.377704}}}"));

        MapWorkflowActivity map = App.start();
        AccountActivity login = Menu.open(map, R.id.menu_bar_item_more_login, AccountActivity.class);
        login.findViewById(R.id.log_into_zentatec_button).performClick();
        login.usernameEditText.setText("erik");
        login.passwordEditText.setText("secret1");
        login.findViewById(R.id.log_into_zentatec_button).performClick();
        FavoritesActivity favorites = App.next(FavoritesActivity.class);
        ListView list = favorites.findViewById(R.id.listViewFavorites);
        await(() -> list.getCount() == 1);
        // Creates the row views so that getChildAt(0) returns the single row.
        shadowOf(list).populateItems();
        assertEquals("Brandenburger Tor", ((TextView) list.getChildAt(0).findViewById(R.id.favorite_name)).getText().toString());

        // the session expires; a new favourite from a place's details is saved after logging in again
        ApplicationPreferences prefs = ((ForeverMapApplication) map.getApplication()).getApplicationPreferences();
        // A session id the server does not know; the favourite added below can only be saved if
        // the app logs in again.
        prefs.setPreference("sessionid", "expired");
        prefs.savePreferences();
        // A geo URI with the place's coordinates makes the app show the map with a popup there;
        // the test waits for that overlay before clicking it.
        App.launch(Uri.parse("geo:48.880948,2.355315"));
        App.next(MapWorkflowActivity.class);
        await(() -> map.findViewById(R.id.overlay_item).getVisibility() == View.VISIBLE);
        map.handlePopupClicked(true);
        PoiDetailsActivity details = App.next(PoiDetailsActivity.class);
        details.findViewById(R.id.poi_details_favourite_button).performClick();
        // Two bookmarks on the server means the new favourite was saved despite the expired
        // session.
        await(() -> StubServer.bookmarks("erik", "secret1").length() == 2);
        assertEquals(2, StubServer.bookmarks("erik", "secret1").length());

        // the favourite from the other device is deleted on this one, and in the account
        details.findViewById(R.id.favorit_indicator).performClick();
        FavoritesActivity both = App.next(FavoritesActivity.class);
        ListView rows = both.findViewById(R.id.listViewFavorites);
        shadowOf(rows).populateItems();
        // With exactly two rows, Brandenburger Tor is at index 1 whenever row 0 is not it.
        int tor = ((TextView) rows.getChildAt(0).findViewById(R.id.favorite_name)).getText().toString().equals("Brandenburger Tor") ? 0 : 1;
        rows.getChildAt(tor).findViewById(R.id.delete_icon).performClick();
        App.run(100);
        // The delete dialog is confirmed with its negative button, and the server count then drops
        // to one.
        ShadowDialog.getLatestDialog().findViewById(R.id.negative_button).performClick();
        await(() -> StubServer.bookmarks("erik", "secret1").length() == 1);
        JSONArray left = StubServer.bookmarks("erik", "secret1");
        assertEquals(1, left.length());
        // The remaining bookmark is the one at the geo URI's latitude, compared within 1e-6.
        assertEquals(48.880948, left.getJSONObject(0).getJSONObject("place").getJSONObject("point").getDouble("lat"), 1e-6);
    }
}
