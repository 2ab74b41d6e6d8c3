/*
 * Sets the stored start count to four and starts the map. It then waits for the rating screen,
 * taps "rate now", and checks three things: a view intent for the app's store page was started,
 * the screen hides, and the counter is set to -1 so the rating screen is not offered again.
 */
package com.zentatec.forevermapngtrial.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.zentatec.forevermapngtrial.R;
import com.zentatec.forevermapngtrial.application.ApplicationPreferences;
import com.zentatec.forevermapngtrial.application.ForeverMapApplication;

import host.App;
import host.StubServer;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** On the fifth start the map asks to rate the app; "rate now" opens this app's store page, once. */
@RunWith(RobolectricTestRunner.class)
public class RateAppTest {

    @ClassRule
    public static final StubServer SERVER = new StubServer();

    @Test
    public void theFifthStartAsksForARating() throws Exception {
        ApplicationPreferences prefs = ((ForeverMapApplication) RuntimeEnvironment.getApplication()).getApplicationPreferences();
        // four starts so far
        prefs.setPreference("usageNumber", 4);
        // The count must be saved before App.start, so the app finds it when it starts.
        prefs.savePreferences();
        MapWorkflowActivity map = App.start();
        View rate = map.findViewById(R.id.rate_application_screen);
        // This is polled, as the rating screen becomes visible some time after start.
        App.waitFor(() -> rate.getVisibility() == View.VISIBLE);
        assertEquals("Do you like ForeverMap NG Trial?",
                ((TextView) rate.findViewById(R.id.please_rate_welcome_message)).getText().toString());

        rate.findViewById(R.id.rate_now_app_screen).performClick();
        // Robolectric records the intent on the application's shadow instead of launching it, so
        // the test can read it here.
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store URI carries the app's own package id.
        assertEquals(Uri.parse("market://details?id=com.zentatec.forevermapngtrial"), store.getData());
        App.waitFor(() -> rate.getVisibility() == View.GONE);
        // asked no more
        assertEquals(-1, prefs.getIntPreference("usageNumber"));
    }
}
