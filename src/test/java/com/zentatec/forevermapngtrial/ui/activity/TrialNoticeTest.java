package com.zentatec.forevermapngtrial.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zentatec.forevermapngtrial.R;
import com.zentatec.forevermapngtrial.application.ApplicationPreferences;
import com.zentatec.forevermapngtrial.application.ForeverMapApplication;
import com.zentatec.forevermapngtrial.ui.navigation.NavigationWorkflow;

import host.App;
import host.Device;
import host.Maps;
import host.StubServer;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * An expired trial: the splash shows the notice (its first start since the licence server
 * found it expired), the app goes on when it is dismissed, a navigation is refused with the notice,
 * and its "full version" leads to the full app's store page.
 */
@RunWith(RobolectricTestRunner.class)
public class TrialNoticeTest {

    @ClassRule
    public static final StubServer SERVER = new StubServer();

    /** The expired trial's notice on the screen, if it shows. */
    private static View notice(Activity screen) {
        ViewGroup root = (ViewGroup) screen.getWindow().getDecorView();
        View[] found = new View[1];
        find(root, screen.getString(R.string.notification_title_for_free_trial_expired_application), found);
        return found[0];
    }

    private static void find(ViewGroup group, String title, View[] found) {
        for (int i = group.getChildCount() - 1; i >= 0 && found[0] == null; i--) {
            View child = group.getChildAt(i);
            if (child.getId() == R.id.disclaimer_for_expired_trial_version && child.isShown()
                    && title.equals(((TextView) child.findViewById(R.id.disclaimer_title)).getText().toString())) {
                found[0] = child;
            } else if (child instanceof ViewGroup) {
                find((ViewGroup) child, title, found);
            }
        }
    }

    @Test
    public void theNoticeShowsAtTheStartAndOnNavigatingAndLeadsToTheStore() throws Exception {
        ApplicationPreferences prefs = ((ForeverMapApplication) RuntimeEnvironment.getApplication()).getApplicationPreferences();
        // registered, and found expired at an earlier start
        prefs.setPreference("trialApplicationRegistered", true);
        prefs.setPreference("trialApplicationExpired", true);
        prefs.savePreferences();

        // the start: the notice; Cancel goes on to the first-run setup and the map
        Activity splash = App.launch(null);
        App.waitFor(() -> notice(splash) != null);
        assertEquals(1, prefs.getIntPreference("expiredApplicationUsageNumber"));
        notice(splash).findViewById(R.id.ok_button).performClick();
        Activity screen = splash;
        while (!(screen instanceof MapWorkflowActivity)) {
            screen = App.next(Activity.class);
            if (screen instanceof InitialSetupActivity) {
                screen.findViewById(R.id.ok_button).performClick();
            }
        }
        MapWorkflowActivity map = (MapWorkflowActivity) screen;

        // a navigation to a place: the voice comes first, then the check refuses it
        Device.reportPosition(map, 52.5163, 13.3777);
        App.waitFor(() -> BaseActivity.lastUserPosition != null);
        App.launch(Uri.parse("geo:52.520817,13.409419"));
        App.next(MapWorkflowActivity.class);
        Maps.navigateFromPopup(map);
        App.waitFor(() -> notice(map) != null);
        App.run(1000);
        assertFalse(NavigationWorkflow.PRE_NAVIGATION_MODE);
        assertFalse(NavigationWorkflow.DRIVE_MODE);

        // the full version's store page
        notice(map).findViewById(R.id.full_version_button).performClick();
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(store);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("market://details?id=com.zentatec.forevermapng"), store.getData());
        assertTrue(map.isFinishing());
    }
}
