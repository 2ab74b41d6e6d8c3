/*
 * Walks one user through sign-up, login, logout and a password reset on AccountActivity against
 * the stub server. The steps run in that order because each one needs the account the earlier step
 * made. Results are read from the preferences, the screen's texts and the latest toast or dialog.
 * The fill helper leaves the email field alone when given null, which the login steps use.
 */
package com.zentatec.forevermapngtrial.ui.activity;

import static host.StubServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import com.zentatec.forevermapngtrial.R;
import com.zentatec.forevermapngtrial.application.ApplicationPreferences;
import com.zentatec.forevermapngtrial.application.ForeverMapApplication;

import host.App;
import host.Menu;
import host.StubServer;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The account screen signs the user up, logs him in and out, and sends a forgotten password. */
@RunWith(RobolectricTestRunner.class)
public class AccountActivityTest {

    @ClassRule
    public static final StubServer SERVER = new StubServer();

    @Test
    public void signUpLogInLogOutAndResetThePassword() throws Exception {
        MapWorkflowActivity map = App.start();
        ApplicationPreferences prefs = ((ForeverMapApplication) map.getApplication()).getApplicationPreferences();

        // sign up, first with the user name left empty
        AccountActivity account = Menu.open(map, R.id.menu_bar_item_more_login, AccountActivity.class);
        // On a fresh account screen, sign-up begins with this button; once the login form shows,
        // the same id opens the reset dialog instead.
        account.findViewById(R.id.forgot_password_button).performClick();
        // An empty username is rejected on the device with a toast, before anything is sent.
        fill(account, "dora@example.org", "", "secret1");
        account.findViewById(R.id.log_into_zentatec_button).performClick();
        assertEquals(account.getString(R.string.username_missing), ShadowToast.getTextOfLatestToast());
        fill(account, "dora@example.org", "dora", "secret1");
        account.findViewById(R.id.log_into_zentatec_button).performClick();
        // Registration answers asynchronously, so the test waits for the success title.
        await(() -> text(account, R.id.account_activity_title).equals(account.getString(R.string.registration_succesful_label)));
        account.findViewById(R.id.log_into_zentatec_button).performClick();
        App.follow();

        // log in: with no favourites on the device, the account's favourites open
        AccountActivity login = Menu.open(map, R.id.menu_bar_item_more_login, AccountActivity.class);
        // The first click comes before the fields are filled, as in every login here; the second
        // sends them.
        login.findViewById(R.id.log_into_zentatec_button).performClick();
        fill(login, null, "dora", "secret1");
        login.findViewById(R.id.log_into_zentatec_button).performClick();
        FavoritesActivity favorites = App.next(FavoritesActivity.class);
        assertEquals("dora", prefs.getStringPreference("username"));
        // A successful login stores the username and a non-empty session id.
        assertFalse(prefs.getStringPreference("sessionid").isEmpty());

        // the account screen now shows who is logged in, and logs him out
        AccountActivity logout = Menu.open(favorites, R.id.menu_bar_item_more_login, AccountActivity.class);
        assertEquals("dora", text(logout, R.id.account_activity_message));
        logout.findViewById(R.id.log_into_zentatec_button).performClick();
        App.follow();
        // Logging out sets the username to an empty string and userAccount to -1.
        assertEquals("", prefs.getStringPreference("username"));
        assertEquals(-1, prefs.getIntPreference("userAccount"));

        // a forgotten password: the server mails a link to reset it
        AccountActivity forgot = Menu.open(map, R.id.menu_bar_item_more_login, AccountActivity.class);
        forgot.findViewById(R.id.log_into_zentatec_button).performClick();
        forgot.findViewById(R.id.forgot_password_button).performClick();
        Dialog reset = ShadowDialog.getLatestDialog();
        ((EditText) reset.findViewById(R.id.dialog_edit_box)).setText("dora@example.org");
        reset.findViewById(R.id.positive_button).performClick();
        // The toast appears only after the server's answer, hence the wait.
        await(() -> forgot.getString(R.string.reset_password_sent_mail).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(forgot.getString(R.string.reset_password_sent_mail), ShadowToast.getTextOfLatestToast());

        // asked for again and cancelled, the reset dialog does not come back when the user logs in
        forgot.findViewById(R.id.forgot_password_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.negative_button).performClick();
        fill(forgot, null, "dora", "secret1");
        forgot.findViewById(R.id.log_into_zentatec_button).performClick();
        // getLatestDialog still returns the cancelled reset dialog, and it must not be showing
        // after the login.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * A null email leaves the email field as it is; the username and password are always set, an
     * empty string included.
     */
    private static void fill(AccountActivity account, String email, String username, String password) {
        if (email != null) {
            account.emailEditText.setText(email);
        }
        account.usernameEditText.setText(username);
        account.passwordEditText.setText(password);
    }

    private static String text(AccountActivity account, int id) {
        return ((TextView) account.findViewById(id)).getText().toString();
    }
}
