/*
 * Drives one scenario end to end: a place opened from a geo URI is made a favourite, renamed on
 * the favourites screen, an account is registered and then logged into, and the stub server must
 * then hold that favourite for the account under its new name. Each step takes the next screen
 * from App.next or Menu.open and works on the activity returned. The map activity from the start
 * is reused to open the login menu. Results that arrive in the background are polled with await
 * rather than read once.
 */
package com.zentatec.forevermapngtrial.ui.activity;

import static host.StubServer.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zentatec.forevermapngtrial.R;

import host.App;
import host.Menu;
import host.StubServer;

import org.json.JSONArray;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** A favourite, renamed on the device, reaches the user's account once he logs in. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesActivityTest {

    /**
     * One StubServer is shared by the class as a class rule, and the final assertions read the
     * account's bookmarks back through StubServer.bookmarks.
     */
    @ClassRule
    public static final StubServer SERVER = new StubServer();

    @Test
    public void aFavouriteRenamedBeforeLoggingInIsSyncedUnderItsNewName() throws Exception {
        MapWorkflowActivity map = App.start();
        // a shared place shows on the map with its popup; a tap on the popup opens its details
        App.launch(Uri.parse("geo:48.880948,2.355315"));
        App.next(MapWorkflowActivity.class);
        await(() -> map.findViewById(R.id.overlay_item).getVisibility() == View.VISIBLE);
        // The popup click is sent by calling handlePopupClicked(true) on the activity, and only
        // after the wait above saw the popup visible.
        map.handlePopupClicked(true);
        PoiDetailsActivity details = App.next(PoiDetailsActivity.class);
        details.findViewById(R.id.poi_details_favourite_button).performClick();
        details.findViewById(R.id.favorit_indicator).performClick();
        FavoritesActivity favorites = App.next(FavoritesActivity.class);

        // rename it
        ListView list = favorites.findViewById(R.id.listViewFavorites);
        // Robolectric builds no list rows until populateItems lays them out, so getChildAt(0)
        // depends on it; it is called again after the rename so the row shows the new name.
        shadowOf(list).populateItems();
        assertEquals(1, list.getCount());
        list.getChildAt(0).findViewById(R.id.edit_fav_icon).performClick();
        // This is the dialog opened by the edit icon, and it is kept so the later wait can tell a
        // newer dialog from it.
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.dialog_edit_box)).setText("Night train");
        rename.findViewById(R.id.positive_button).performClick();
        shadowOf(list).populateItems();
        assertEquals("Night train", ((TextView) list.getChildAt(0).findViewById(R.id.favorite_name)).getText().toString());

        // sign up, then log in and merge the device's favourites with the account's
        AccountActivity account = Menu.open(favorites, R.id.menu_bar_item_more_login, AccountActivity.class);
        account.findViewById(R.id.forgot_password_button).performClick();
        fill(account, "carla@example.org", "carla", "secret1");
        account.findViewById(R.id.log_into_zentatec_button).performClick();
        // Registration finishes in the background, so the test waits until the screen title reads
        // the registration-success string before clicking again.
        await(() -> getText(account, R.id.account_activity_title).equals(account.getString(R.string.registration_succesful_label)));
        account.findViewById(R.id.log_into_zentatec_button).performClick();
        App.follow();
        AccountActivity login = Menu.open(map, R.id.menu_bar_item_more_login, AccountActivity.class);
        login.findViewById(R.id.log_into_zentatec_button).performClick();
        fill(login, null, "carla", "secret1");
        login.findViewById(R.id.log_into_zentatec_button).performClick();
        // getLatestDialog keeps returning the rename dialog until another one opens, so the wait
        // requires a different dialog that is also showing; that dialog is then closed through its
        // negative button.
        await(() -> ShadowDialog.getLatestDialog() != rename && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.negative_button).performClick();
        App.next(FavoritesActivity.class);

        // the account holds it under its new name
        await(() -> StubServer.bookmarks("carla", "secret1").length() > 0);
        JSONArray bookmarks = StubServer.bookmarks("carla", "secret1");
        // Exactly one bookmark is expected, and its latitude must match the geo URI's 48.880948
        // within 1e-6.
        assertEquals(1, bookmarks.length());
        assertEquals("Night train", bookmarks.getJSONObject(0).getString("name"));
        assertEquals(48.880948, bookmarks.getJSONObject(0).getJSONObject("place").getJSONObject("point").getDouble("lat"), 1e-6);
    }

    /**
     * A null email leaves the email field untouched, as on the login form, where only username and
     * password are filled.
     */
    private static void fill(Activity account, String email, String username, String password) {
        if (email != null) {
            ((EditText) account.findViewById(R.id.email_field)).setText(email);
        }
        ((EditText) account.findViewById(R.id.username_field)).setText(username);
        ((EditText) account.findViewById(R.id.password_field)).setText(password);
    }

    private static String getText(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
