/*
 * Starts the app against the stub services, waits until the fixed speed cameras fetched at start
 * are stored, checks the radius lookup around a point, then drives the settings' speed-camera
 * screen through its states. The steps depend on their order: the "speedCamAlertEnabled"
 * preference goes from 1 (static only) to 2 (none), back to 1 with a new fetch, and to 2 again
 * after the delete. The preferences object and the camera store are shared by every step, so each
 * assertion sees what the earlier steps left.
 */
package com.zentatec.forevermapngtrial.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.Preference;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.zentatec.forevermapngtrial.R;
import com.zentatec.forevermapngtrial.application.ApplicationPreferences;
import com.zentatec.forevermapngtrial.application.ForeverMapApplication;
import com.zentatec.forevermapngtrial.model.SpeedCam;
import com.zentatec.forevermapngtrial.ui.activity.CustomPreferenceListActivity;
import com.zentatec.forevermapngtrial.ui.activity.MapWorkflowActivity;
import com.zentatec.forevermapngtrial.ui.activity.PreferencesActivity;
import com.zentatec.ngx.poitracker.SKTrackablePOI;

import host.App;
import host.Menu;
import host.StubServer;

import java.util.Map;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The fixed speed cameras the map fetches at its start, found around a position within a
 * radius; the settings' speed-camera screen shows them, turns the alerts off, fetches them anew
 * for "static only" and deletes them.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeedCamsTest {

    /**
     * JUnit applies this class rule once around all tests of the class; the app's outside requests
     * during the test are answered by these stub services.
     */
    @ClassRule
    public static final StubServer SERVER = new StubServer();

    @Test
    public void theFixedCamerasAreFetchedFoundAroundAPositionAndManagedInTheSettings() throws Exception {
        MapWorkflowActivity map = App.start();
        ApplicationPreferences prefs = ((ForeverMapApplication) map.getApplication()).getApplicationPreferences();
        // A nonzero "lastStaticSpeedcamsUpdate" marks the fetch at start as done, and the lookups
        // below need the stored cameras, so the test waits for it.
        App.waitFor(() -> prefs.getLongPreference("lastStaticSpeedcamsUpdate") != 0);
        // the camera on Wilhelmstraße lies 80 m north of this point
        Map<Integer, SKTrackablePOI> cams = SpeedCamDAO.getAllSpeedCamsInRadius(52.5136, 13.3835, 100, false);
        // The camera lies 80 m from the point, so a 100 m radius holds exactly this one; the 50 m
        // lookup below leaves it out because 80 > 50.
        assertEquals(1, cams.size());
        // The map's values are typed as SKTrackablePOI; the cast holds only because the lookup
        // returns SpeedCam objects, and it would throw otherwise.
        SpeedCam cam = (SpeedCam) cams.values().iterator().next();
        assertEquals("Wilhelmstraße", cam.getStreet());
        // The speed is kept as a string, so it is compared with "50", not the number.
        assertEquals("50", cam.getSpd());
        assertTrue(SpeedCamDAO.getAllSpeedCamsInRadius(52.5136, 13.3835, 50, false).isEmpty());

        // Settings, speed cameras: the ten fixed ones, alerts for them alone
        PreferencesActivity settings = Menu.open(map, R.id.menu_bar_item_more_settings, PreferencesActivity.class);
        ListView rows = settings.getListView();
        // The settings rows are filled after the screen opens; clicking before any child exists
        // would find nothing to open.
        App.waitFor(() -> rows.getChildCount() > 0);
        // Walks the adapter rather than the visible children, so the "speedCamAlert" row is found
        // by its key wherever it sits in the list.
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            Object item = rows.getAdapter().getItem(i);
            if (item instanceof Preference && "speedCamAlert".equals(((Preference) item).getKey())) {
                rows.performItemClick(null, i, rows.getAdapter().getItemId(i));
            }
        }
        // App.next hands back the screen the row click started.
        CustomPreferenceListActivity speedCams = App.next(CustomPreferenceListActivity.class);
        TextView count = speedCams.findViewById(R.id.static_cams_number);
        // The screen counts the ten stored fixed cameras, though only one lies near the test
        // point.
        assertEquals("10", count.getText().toString());
        // The second radio button is "static only" (stored as 1 below), and the first one is
        // hidden on this screen.
        assertTrue(((RadioButton) speedCams.findViewById(R.id.second_radio_button)).isChecked());
        assertEquals(View.GONE, speedCams.findViewById(R.id.first_radio_button).getVisibility());

        // none: no alerts, nothing shown
        speedCams.findViewById(R.id.third_radio_button).performClick();
        // The third radio button ("none") stores 2 and hides the camera information.
        assertEquals(2, prefs.getIntPreference("speedCamAlertEnabled"));
        assertEquals(View.GONE, speedCams.findViewById(R.id.speedcams_information_holder).getVisibility());

        // static only again: fetched anew
        long fetched = prefs.getLongPreference("lastStaticSpeedcamsUpdate");
        // The time stamp read just before this click lets the wait below tell the new fetch from
        // the one at start.
        speedCams.findViewById(R.id.second_radio_button).performClick();
        assertEquals(1, prefs.getIntPreference("speedCamAlertEnabled"));
        App.waitFor(() -> prefs.getLongPreference("lastStaticSpeedcamsUpdate") > fetched);
        assertEquals(View.VISIBLE, speedCams.findViewById(R.id.speedcams_information_holder).getVisibility());

        // deleted
        speedCams.findViewById(R.id.delete_lang_button).performClick();
        // Gives the app 100 ms to show the confirmation dialog before the latest dialog is read.
        App.run(100);
        // On this dialog the negative button is the one that goes ahead with the delete, as the
        // checks below show.
        ShadowDialog.getLatestDialog().findViewById(R.id.negative_button).performClick();
        // After the delete the alerts fall back to "none" (2), cameras count as unavailable and
        // the lookup that found one camera now finds none.
        assertTrue(((RadioButton) speedCams.findViewById(R.id.third_radio_button)).isChecked());
        assertEquals(2, prefs.getIntPreference("speedCamAlertEnabled"));
        assertFalse(prefs.getBooleanPreference("speedcamsAvailable"));
        assertTrue(SpeedCamDAO.getAllSpeedCamsInRadius(52.5136, 13.3835, 100, false).isEmpty());
    }
}
