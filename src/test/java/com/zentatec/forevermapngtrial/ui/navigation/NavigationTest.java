package com.zentatec.forevermapngtrial.ui.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.zentatec.forevermapngtrial.R;
import com.zentatec.forevermapngtrial.application.ForeverMapApplication;
import com.zentatec.forevermapngtrial.ui.activity.BaseActivity;
import com.zentatec.forevermapngtrial.ui.activity.MapWorkflowActivity;

import host.App;
import host.Device;
import host.Maps;
import host.StubServer;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Turn-by-turn navigation to a place from its map popup, behind the trial check (this trial
 * is not registered: the check asks for a registration, which the licence server refuses, and lets
 * the navigation go on); the voice is downloaded first, an alternative route is chosen, the driver
 * passes a fixed speed camera on it (its panel shows, then hides), leaves it and gets a new
 * route, looks at the overview and arrives, told so by the voice. Drawn as on a device (native
 * graphics), where the drive screen decodes its advice images from their files.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NavigationTest {

    @ClassRule
    public static final StubServer SERVER = new StubServer();

    private static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void aPlaceIsNavigatedToAlongAnAlternativeWithAReroute() throws Exception {
        // a German SIM: the distances show in km whether or not the first run geocoded the position
        Device.setSimCountry(RuntimeEnvironment.getApplication(), "de");
        MapWorkflowActivity map = App.start();
        View screen = map.getWindow().getDecorView();
        Device.reportPosition(map, 52.5163, 13.3777);
        App.waitFor(() -> BaseActivity.lastUserPosition != null);
        // the Fernsehturm's popup, and its navigate button
        App.launch(Uri.parse("geo:52.520817,13.409419"));
        App.next(MapWorkflowActivity.class);
        // no voice is installed yet: it is downloaded, then the navigation goes on
        assertSame(map, Maps.navigateFromPopup(map));

        // the three routes to choose from; the second is chosen and started
        App.waitFor(() -> !text(map.findViewById(R.id.third_cell), R.id.distance_text).isEmpty());
        assertFalse(((ForeverMapApplication) map.getApplication()).getApplicationPreferences()
                .getBooleanPreference("trialApplicationRegistered"));
        View first = map.findViewById(R.id.first_cell);
        View second = map.findViewById(R.id.second_cell);
        assertEquals("2.2 km", text(first, R.id.distance_text));
        assertEquals("2.4 km", text(second, R.id.distance_text));
        second.performClick();
        second.performClick();
        App.waitFor(() -> NavigationWorkflow.NAVIGATION_DRIVE_MODE);
        App.waitFor(() -> "2.4".equals(text(screen, R.id.arriving_distance_text)));

        // The fixed camera on Friedrichstraße, beside the chosen route 830 m on: its panel
        // shows as it comes near, and hides once it is passed, at the route's bend
        View speedCam = map.findViewById(R.id.navigation_speedcam_panel);
        drive(map, 52.518136, 13.382012, () -> speedCam.getVisibility() == View.VISIBLE);
        drive(map, 52.522419, 13.392075, () -> speedCam.getVisibility() == View.GONE);

        // on the straight line, 400 m off the chosen route (1.0 km from its end): a new route from
        // there, 1.1 km along the line
        drive(map, 52.518559, 13.393560, () -> "1.1".equals(text(screen, R.id.arriving_distance_text)));
        assertEquals(View.GONE, map.findViewById(R.id.navigation_rerouting_panel).getVisibility());
        assertEquals("km", text(screen, R.id.arriving_distance_text_value));

        // the overview, from the drive screen's settings
        Device.tap(map.findViewById(R.id.map_holder), 160, 300);
        App.waitFor(() -> map.findViewById(R.id.navigation_settings_option_text) != null);
        map.findViewById(R.id.navigation_settings_option_text).performClick();
        App.waitFor(() -> map.findViewById(R.id.navigation_settings_overview_update_button) != null);
        map.findViewById(R.id.navigation_settings_overview_update_button).performClick();
        App.waitFor(() -> map.findViewById(R.id.navigation_route_overview_panel).getVisibility() == View.VISIBLE);

        // at the destination: the voice says so, and the trip's rating screen comes
        Device.reportPosition(map, 52.520817, 13.409419);
        App.waitFor(() -> map.findViewById(R.id.post_navigation_screen).getVisibility() == View.VISIBLE);
        assertEquals(Arrays.asList("You have arrived at your destination"), Device.heard());
    }

    /** The GPS's fixes at a position, one a second as on a device, until what they show comes. */
    private static void drive(MapWorkflowActivity map, double latitude, double longitude, BooleanSupplier shown)
            throws Exception {
        for (int fix = 0; fix < 20 && !shown.getAsBoolean(); fix++) {
            Device.reportPosition(map, latitude, longitude);
            App.run(1000);
        }
        assertTrue(shown.getAsBoolean());
    }
}
