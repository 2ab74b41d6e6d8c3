/*
 * Checks that a stored trial registration is rechecked at start-up and ends up marked expired. The
 * test seeds the preferences as a registered trial with seven uses and starts the app with no
 * link. It then waits for the expired flag and asserts that the usage count went back to 0.
 */
package com.zentatec.forevermapngtrial.ui.activity;

import static host.StubServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zentatec.forevermapngtrial.application.ApplicationPreferences;
import com.zentatec.forevermapngtrial.application.ForeverMapApplication;

import host.App;
import host.StubServer;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A registered trial is checked at the start; the licence server reports it expired. */
@RunWith(RobolectricTestRunner.class)
public class TrialExpiredTest {

    @ClassRule
    public static final StubServer SERVER = new StubServer();

    @Test
    public void aRegisteredTrialIsFoundExpired() throws Exception {
        // These are the preferences of the same application object the launched app uses, so
        // values written here are the ones the start-up check reads.
        ApplicationPreferences prefs = ((ForeverMapApplication) RuntimeEnvironment.getApplication())
                .getApplicationPreferences();
        prefs.setPreference("trialApplicationRegistered", true);
        // A nonzero count, so the final 0 can only come from the app resetting it.
        prefs.setPreference("usageNumber", 7);
        // Saved before the launch so the start reads the seeded values rather than defaults.
        prefs.savePreferences();
        App.launch(null);
        await(() -> prefs.getBooleanPreference("trialApplicationExpired"));
        assertTrue(prefs.getBooleanPreference("trialApplicationExpired"));
        assertEquals(0, prefs.getIntPreference("usageNumber"));
    }
}
