package com.zentatec.forevermapngtrial.ui.navigation;

import static org.junit.Assert.assertEquals;

import android.net.Uri;
import android.widget.TextView;

import com.zentatec.forevermapngtrial.R;
import com.zentatec.forevermapngtrial.application.ApplicationPreferences;
import com.zentatec.forevermapngtrial.application.ForeverMapApplication;
import com.zentatec.forevermapngtrial.ui.activity.BaseActivity;
import com.zentatec.forevermapngtrial.ui.activity.MapWorkflowActivity;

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
 * In simulation (the debug settings' navigation type, as they save it): the navigation to a
 * place drives along its route by itself, no position reported. Its own class: one test per JVM
 * starts the app, and NavigationTest's drives on real positions.
 */
@RunWith(RobolectricTestRunner.class)
public class SimulatedNavigationTest {

    @ClassRule
    public static final StubServer SERVER = new StubServer();

    @Test
    public void theSimulatedNavigationDrivesAlongTheRoute() throws Exception {
        ApplicationPreferences prefs = ((ForeverMapApplication) RuntimeEnvironment.getApplication()).getApplicationPreferences();
        prefs.setPreference("navigationType", "Simulation");
        prefs.savePreferences();
        // a German SIM: the distances show in km whether or not the first run geocoded the position
        Device.setSimCountry(RuntimeEnvironment.getApplication(), "de");
        MapWorkflowActivity map = App.start();
        Device.reportPosition(map, 52.5163, 13.3777);
        App.waitFor(() -> BaseActivity.lastUserPosition != null);
        App.launch(Uri.parse("geo:52.520817,13.409419"));
        App.next(MapWorkflowActivity.class);
        Maps.driveFirstRoute(map);

        // the distance left goes down as the simulation drives, 50 km/h
        TextView left = map.findViewById(R.id.arriving_distance_text);
        App.waitFor(() -> "2.2".equals(left.getText().toString()));
        App.waitFor(() -> "2.1".equals(left.getText().toString()));
        assertEquals("km", ((TextView) map.findViewById(R.id.arriving_distance_text_value)).getText().toString());
    }
}
