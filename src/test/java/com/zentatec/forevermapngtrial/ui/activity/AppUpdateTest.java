package com.zentatec.forevermapngtrial.ui.activity;

import static host.StubServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.Button;

import com.zentatec.forevermapngtrial.R;
import com.zentatec.forevermapngtrial.application.ApplicationPreferences;
import com.zentatec.forevermapngtrial.application.ForeverMapApplication;

import host.App;
import host.StubServer;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * After an update the first start shows what is new while the settings are migrated, then OK
 * opens the map.
 */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {

    @ClassRule
    public static final StubServer SERVER = new StubServer();

    @Test
    public void theFirstStartAfterAnUpdateShowsWhatIsNewAndMigratesTheSettings() throws Exception {
        MapWorkflowActivity map = App.start();
        ApplicationPreferences prefs = ((ForeverMapApplication) map.getApplication()).getApplicationPreferences();
        await(() -> !prefs.getBooleanPreference("firstRun"));
        // the user turned the street name popups off, then quits
        prefs.setPreference("showStreetNamesAsPopups", false);
        prefs.savePreferences();
        map.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.negative_button).performClick();
        assertNull(App.follow());

        // the new version is installed and started
        shadowOf(map.getPackageManager()).getInternalMutablePackageInfo(map.getPackageName()).versionName = "4.1";
        App.launch(null);
        UpdateActivity update = App.next(UpdateActivity.class);
        assertEquals(View.VISIBLE, update.findViewById(R.id.update_screen_main_layout).getVisibility());
        Button ok = update.findViewById(R.id.right_button);
        await(() -> ok.getVisibility() == View.VISIBLE);
        assertEquals("OK", ok.getText().toString());
        ok.performClick();

        assertNotSame(map, App.next(MapWorkflowActivity.class));
        assertEquals("4.1", prefs.getStringPreference("appVersion"));
        assertEquals(0, prefs.getIntPreference("usageNumber"));
        // 1.0 had no street name popups: the update turns them on
        assertTrue(prefs.getBooleanPreference("showStreetNamesAsPopups"));
    }
}
