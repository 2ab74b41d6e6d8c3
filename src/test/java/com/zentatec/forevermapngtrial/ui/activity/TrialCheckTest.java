package com.zentatec.forevermapngtrial.ui.activity;

import static host.StubServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.zentatec.forevermapngtrial.application.ApplicationPreferences;
import com.zentatec.forevermapngtrial.application.ForeverMapApplication;

import host.Device;
import host.StubServer;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The trial licence at the start: the licence server refuses the registration and reports the
 * trial expired; the app records what it was told and goes on to the first-run setup.
 */
@RunWith(RobolectricTestRunner.class)
public class TrialCheckTest {

    @ClassRule
    public static final StubServer SERVER = new StubServer();

    @Test
    public void theRegistrationIsRefusedAndTheStartGoesOn() throws Exception {
        ApplicationPreferences prefs = start();
        assertFalse(prefs.getBooleanPreference("trialApplicationRegistered"));
        assertFalse(prefs.getBooleanPreference("trialApplicationExpired"));
    }

    @Test
    public void aRegisteredTrialIsFoundExpired() throws Exception {
        ApplicationPreferences prefs = ((ForeverMapApplication) RuntimeEnvironment.getApplication())
                .getApplicationPreferences();
        prefs.setPreference("trialApplicationRegistered", true);
        prefs.setPreference("usageNumber", 7);
        prefs.savePreferences();
        start();
        await(() -> prefs.getBooleanPreference("trialApplicationExpired"));
        assertTrue(prefs.getBooleanPreference("trialApplicationExpired"));
        assertEquals(0, prefs.getIntPreference("usageNumber"));
    }

    /** Launches the app and waits for the screen it opens next, which must be the first-run setup. */
    private static ApplicationPreferences start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Device.bindServices(app);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Robolectric.buildActivity(SplashActivity.class, launch).setup();
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(InitialSetupActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        return ((ForeverMapApplication) app).getApplicationPreferences();
    }
}
