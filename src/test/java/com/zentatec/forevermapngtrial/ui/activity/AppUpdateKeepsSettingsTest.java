/*
 * Simulates three launches by editing the version name the package manager reports. The first run
 * on 4.1 sets a preference, the relaunch on 4.2 must pass through UpdateActivity, and a third
 * launch must open the map directly. The PackageInfo object and the preferences instance are
 * shared across all three launches, and quit closes the app between them.
 */
package com.zentatec.forevermapngtrial.ui.activity;

import static host.StubServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.view.View;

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
import org.robolectric.shadows.ShadowDialog;

/**
 * An update from 4.1 on keeps the user's settings that older versions did not have; the update
 * screen shows once, the next start goes straight to the map.
 */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateKeepsSettingsTest {

    @ClassRule
    public static final StubServer SERVER = new StubServer();

    @Test
    public void anUpdateFromARecentVersionKeepsTheSettingsAndShowsOnce() throws Exception {
        // The mutable package info lets the test change the reported version between launches
        // without reinstalling.
        PackageInfo installed = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName());
        installed.versionName = "4.1";
        MapWorkflowActivity map = App.start();
        ApplicationPreferences prefs = ((ForeverMapApplication) map.getApplication()).getApplicationPreferences();
        // The preference is written only once firstRun has gone false.
        await(() -> !prefs.getBooleanPreference("firstRun"));
        prefs.setPreference("showStreetNamesAsPopups", false);
        prefs.savePreferences();
        quit(map);

        installed.versionName = "4.2";
        App.launch(null);
        UpdateActivity update = App.next(UpdateActivity.class);
        await(() -> update.findViewById(R.id.right_button).getVisibility() == View.VISIBLE);
        update.findViewById(R.id.right_button).performClick();
        map = App.next(MapWorkflowActivity.class);
        assertEquals("4.2", prefs.getStringPreference("appVersion"));
        // The value false set under 4.1 is expected to survive the migration to 4.2.
        assertFalse(prefs.getBooleanPreference("showStreetNamesAsPopups"));
        quit(map);

        App.launch(null);
        App.next(MapWorkflowActivity.class);
    }

    /**
     * The back press raises a dialog; its negative button ends the session, and the test expects
     * App.follow() to yield null.
     */
    private static void quit(MapWorkflowActivity map) throws Exception {
        map.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.negative_button).performClick();
        assertNull(App.follow());
    }
}
