/*
 * Drives the account screen against the stub server through three refused attempts and checks,
 * after each, the toast text and which form the screen shows. A single AccountActivity instance is
 * shared across sign-up, log-in and password reset, so each step starts from the state the
 * previous one left. The fill and title helpers write the three form fields and read the screen's
 * title.
 */
package com.zentatec.forevermapngtrial.ui.activity;

import static host.StubServer.await;
import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import com.zentatec.forevermapngtrial.R;

import host.App;
import host.Menu;
import host.StubServer;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The account server's refusals, as the account screen shows them: a taken user name, an e-mail
 * address the app does not accept, a wrong password, a forgotten password of an unknown address.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountErrorsTest {

    @ClassRule
    public static final StubServer SERVER = new StubServer();

    @Test
    public void eachRefusalShowsItsMessageAndTheFormAgain() throws Exception {
        // Sent before the app starts, for the name hans with an address and password other than
        // those typed below; the later sign-up under hans is expected to be refused as a taken
        // name.
        StubServer.request(StubServer.VENDOR + "account/create?user.username=hans&user.email=hans%40example.org&user.password=secret1",
                null, "");
        MapWorkflowActivity map = App.start();
        AccountActivity account = Menu.open(map, R.id.menu_bar_item_more_login, AccountActivity.class);

        // sign up under a taken name, then with an address that is no e-mail address
        account.findViewById(R.id.forgot_password_button).performClick();
        fill(account, "hans2@example.org", "hans", "secret2");
        account.findViewById(R.id.log_into_zentatec_button).performClick();
        // The refusal arrives asynchronously, so the test waits for the toast; the assertEquals
        // restates the condition so expected and actual text are reported.
        await(() -> account.getString(R.string.username_already_exists_label).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(account.getString(R.string.username_already_exists_label), ShadowToast.getTextOfLatestToast());
        assertEquals(account.getString(R.string.sign_up_label), title(account));
        // After the refusal the user name field is expected to be emptied while the form stays on
        // sign-up.
        assertEquals("", account.usernameEditText.getText().toString());
        fill(account, "hans.example.org", "hans2", "secret2");
        account.findViewById(R.id.log_into_zentatec_button).performClick();
        // Checked with no wait, so this refusal must be shown during the click itself, without a
        // server answer.
        assertEquals(account.getString(R.string.email_invalid_message), ShadowToast.getTextOfLatestToast());

        // log in with a wrong password
        account.onBackPressed();
        account.findViewById(R.id.log_into_zentatec_button).performClick();
        // A null address leaves the e-mail field as it was, since logging in takes only name and
        // password.
        fill(account, null, "hans", "wrong");
        account.findViewById(R.id.log_into_zentatec_button).performClick();
        await(() -> account.getString(R.string.invalid_arguments_message).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(account.getString(R.string.invalid_arguments_message), ShadowToast.getTextOfLatestToast());
        assertEquals(account.getString(R.string.acces_data_label), title(account));
        // Only the password is expected to be cleared after a wrong log-in.
        assertEquals("", account.passwordEditText.getText().toString());

        // a forgotten password for an address no account uses: the reset is offered again
        account.findViewById(R.id.forgot_password_button).performClick();
        Dialog reset = ShadowDialog.getLatestDialog();
        ((EditText) reset.findViewById(R.id.dialog_edit_box)).setText("nobody@example.org");
        reset.findViewById(R.id.positive_button).performClick();
        await(() -> account.getString(R.string.email_not_in_database).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(account.getString(R.string.email_not_in_database), ShadowToast.getTextOfLatestToast());
        // Looks the latest dialog up anew rather than reusing reset, so the check holds whether
        // the same dialog stays or a new one opens.
        assertEquals(account.getString(R.string.reset_password_label),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title)).getText().toString());
    }

    private static void fill(AccountActivity account, String email, String username, String password) {
        if (email != null) {
            account.emailEditText.setText(email);
        }
        account.usernameEditText.setText(username);
        account.passwordEditText.setText(password);
    }

    private static String title(AccountActivity account) {
        return ((TextView) account.findViewById(R.id.account_activity_title)).getText().toString();
    }
}
