package com.zentatec.forevermapngtrial.ui.activity;

import static host.StubServer.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.zentatec.forevermapngtrial.R;
import com.zentatec.ngx.SKPosition;
import com.zentatec.ngx.map.SKMapSurfaceView;

import host.Device;
import host.StubServer;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The device's position reaches the map: GPS, LocationManager, the location service, the map. */
@RunWith(RobolectricTestRunner.class)
public class MapPositionTest {

    @ClassRule
    public static final StubServer SERVER = new StubServer();

    @Test
    public void aGpsPositionIsShownOnTheMap() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Device.bindServices(app);
        Activity screen = Robolectric.buildActivity(SplashActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        // the app's own way to the map: the splash, then the first-run setup confirmed with OK
        while (!(screen instanceof MapWorkflowActivity)) {
            await(() -> shadowOf(app).peekNextStartedActivity() != null);
            Intent next = shadowOf(app).getNextStartedActivity();
            screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup().get();
            if (screen instanceof InitialSetupActivity) {
                screen.findViewById(R.id.ok_button).performClick();
            }
        }
        // the GPS reports a position; the map's location service hands it on
        Device.reportPosition(app, 52.5163, 13.3777);
        await(() -> BaseActivity.lastUserPosition != null && BaseActivity.lastUserPosition.getLatitude() == 52.5163);
        SKPosition shown = ((SKMapSurfaceView) screen.findViewById(R.id.map_holder)).getCurrentGPSPosition(false);
        assertEquals(52.5163, shown.getLatitude(), 1e-6);
        assertEquals(13.3777, shown.getLongitude(), 1e-6);
    }
}
