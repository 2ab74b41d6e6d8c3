/*
 * Sets up an account and one bug report on the stub server before the app starts. The test then
 * opens the reported bugs screen while logged out, where a dialog asks the user to log in and
 * closing it finishes the screen. Next it logs in through the account screen. Opened again from
 * the favourites screen that follows, the list shows exactly the one report. Tapping its row shows
 * its description and coordinates.
 */
package com.zentatec.forevermapngtrial.ui.activity;

import static host.StubServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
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

/** A logged in user lists the map bugs he reported and reads one of them. */
@RunWith(RobolectricTestRunner.class)
public class ReportedBugsActivityTest {

    @ClassRule
    public static final StubServer SERVER = new StubServer();

    @Test
    public void theUsersReportsAreListedOnceHeLogsIn() throws Exception {
        // the user's account, and a wrong street name he reported at the Checkpoint Charlie
        StubServer.request(StubServer.VENDOR + "account/create?user.username=gina&user.email=gina%40example.org&user.password=secret1",
                null, "");
        // point.x carries the longitude and point.y the latitude. Bug type 5 is expected to be
        // listed as a wrong street name.
        StubServer.request(StubServer.VENDOR + "bugs/report?point.x=13.390374&point.y=52.507541&bug.type=5&author.nickname=gina"
                + "&bug.description=The+street+is+Friedrichstrasse", null, null);
        MapWorkflowActivity map = App.start();

        // not logged in, the list asks him to log in first
        ReportedBugsActivity notLoggedIn = Menu.open(map, R.id.menu_bar_item_more_reported_bugs, ReportedBugsActivity.class);
        // The message is compared against the string resource, so a change to the wording does not
        // break the test.
        assertEquals(notLoggedIn.getString(R.string.reported_bug_not_logged_in_message_description),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
        // The positive button closes the dialog, and the screen is then expected to be finishing.
        assertTrue(notLoggedIn.isFinishing());
        App.follow();

        AccountActivity login = Menu.open(map, R.id.menu_bar_item_more_login, AccountActivity.class);
        login.findViewById(R.id.log_into_zentatec_button).performClick();
        login.usernameEditText.setText("gina");
        login.passwordEditText.setText("secret1");
        // The button is clicked again once the fields are filled. This second click is expected to
        // log in and open the favourites screen.
        login.findViewById(R.id.log_into_zentatec_button).performClick();
        FavoritesActivity favorites = App.next(FavoritesActivity.class);

        ReportedBugsActivity bugs = Menu.open(favorites, R.id.menu_bar_item_more_reported_bugs, ReportedBugsActivity.class);
        ListView list = bugs.findViewById(R.id.list_view_reported_bugs);
        // The adapter is set only after the server's answer arrives, so the test polls for it
        // before filling the list.
        await(() -> list.getAdapter() != null);
        shadowOf(list).populateItems();
        assertEquals(1, list.getCount());
        View row = list.getChildAt(0);
        // The title joins a running number and the bug type's label.
        assertEquals("# 1 - Wrong street name", ((TextView) row.findViewById(R.id.title)).getText().toString());
        // The second line names the street and city at the reported point, not the description's
        // spelling.
        assertEquals("Friedrichstraße Berlin", ((TextView) row.findViewById(R.id.title_second)).getText().toString());

        row.findViewById(R.id.container).performClick();
        assertEquals(View.VISIBLE, bugs.findViewById(R.id.bug_details_screen).getVisibility());
        assertEquals("The street is Friedrichstrasse", ((TextView) bugs.findViewById(R.id.description_title)).getText().toString());
        // The longitude is shown first and the latitude second, matching point.x and point.y in
        // the report request.
        assertEquals("13.390374 / 52.507541", ((TextView) bugs.findViewById(R.id.bug_coordinates)).getText().toString());
    }
}
