/*
 * Drives the offline path of favourite sync. Two bookmarks are put into a new account through the
 * stub server, and the user logs in on the device and sees both. With the active network set to
 * null, the user renames one and deletes the other. The server still holds both until the network
 * is restored and the favourites screen is opened again; after that it holds only the renamed one.
 * The row helper finds rows by name, so the test does not depend on the list's order.
 */
package com.zentatec.forevermapngtrial.http.sync;

import static host.StubServer.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zentatec.forevermapngtrial.R;
import com.zentatec.forevermapngtrial.ui.activity.AccountActivity;
import com.zentatec.forevermapngtrial.ui.activity.FavoritesActivity;
import com.zentatec.forevermapngtrial.ui.activity.MapWorkflowActivity;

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
 * Favourites a logged in user renames and deletes while the device has no connection reach his
 * account at the next sync, once it is back.
 */
@RunWith(RobolectricTestRunner.class)
public class FavoritesOfflineTest {

    @ClassRule
    public static final StubServer SERVER = new StubServer();

    @Test
    public void changesMadeOfflineAreSyncedLater() throws Exception {
        // The account is created straight on the stub server; the email's @ is written as %40 to
        // fit the query string.
        StubServer.request(StubServer.VENDOR + "account/create?user.username=ida&user.email=ida%40example.org&user.password=secret1",
                null, "");
        String session = StubServer.logIn("ida", "secret1");
        // Each bookmark is JSON sent as a URL-encoded form field, with the session returned by
        // logIn.
        for (String bookmark : new String[] {
                "{\"name\":\"Brandenburger Tor\",\"place\":{\"point\":{\"lat\":52.516275,\"lon\":13.377704}}}",
                "{\"name\":\"Fernsehturm\",\"place\":{\"point\":{\"lat\":52.520817,\"lon\":13.409419}}}" }) {
            StubServer.request(StubServer.VENDOR + "csp/createBookmark", session, "bookmark=" + Uri.encode(bookmark));
        }
        MapWorkflowActivity map = App.start();
        AccountActivity login = Menu.open(map, R.id.menu_bar_item_more_login, AccountActivity.class);
        // As in every login of these tests, the button is clicked once before the fields are
        // filled and once more to send them.
        login.findViewById(R.id.log_into_zentatec_button).performClick();
        login.usernameEditText.setText("ida");
        login.passwordEditText.setText("secret1");
        login.findViewById(R.id.log_into_zentatec_button).performClick();
        FavoritesActivity favorites = App.next(FavoritesActivity.class);
        ListView list = favorites.findViewById(R.id.listViewFavorites);
        // Both server bookmarks reach the device after login, but not at once, hence the wait for
        // two rows.
        await(() -> list.getCount() == 2);

        // the connection drops: one favourite is renamed, the other deleted
        ConnectivityManager connectivity = (ConnectivityManager) map.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so that the same network can be restored later; a null active network is what makes
        // the app see itself offline.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // The shadow creates the row views so that getChildAt finds them; it is repeated after the
        // rename so the rows show the current names.
        shadowOf(list).populateItems();
        list.getChildAt(row(list, "Fernsehturm")).findViewById(R.id.edit_fav_icon).performClick();
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.dialog_edit_box)).setText("TV tower");
        rename.findViewById(R.id.positive_button).performClick();
        App.run(100);
        shadowOf(list).populateItems();
        list.getChildAt(row(list, "Brandenburger Tor")).findViewById(R.id.delete_icon).performClick();
        App.run(100);
        // The delete dialog is confirmed with its negative button.
        ShadowDialog.getLatestDialog().findViewById(R.id.negative_button).performClick();
        App.run(100);
        // Nothing reaches the server while the device is offline: it still holds both bookmarks.
        assertEquals(2, StubServer.bookmarks("ida", "secret1").length());

        // back online, the favourites sync when the user opens them again
        shadowOf(connectivity).setActiveNetworkInfo(network);
        // Leaving for the map and opening the favourites again is what starts the sync once the
        // network is back.
        Menu.open(favorites, R.id.menu_bar_item_map, MapWorkflowActivity.class);
        Menu.open(map, R.id.menu_bar_item_lists_favorites, FavoritesActivity.class);
        // The wait needs both conditions, because the delete and the rename may reach the server
        // in either order.
        await(() -> StubServer.bookmarks("ida", "secret1").length() == 1
                && "TV tower".equals(StubServer.bookmarks("ida", "secret1").optJSONObject(0).optString("name")));
        JSONArray left = StubServer.bookmarks("ida", "secret1");
        assertEquals(1, left.length());
        assertEquals("TV tower", left.getJSONObject(0).getString("name"));
    }

    /**
     * Searches only the child views that populateItems created, and returns the child index, not
     * an adapter position; a name that is not found fails the test.
     */
    private static int row(ListView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i).findViewById(R.id.favorite_name)).getText().toString().equals(name)) {
                return i;
            }
        }
        throw new AssertionError("no favourite " + name);
    }
}
