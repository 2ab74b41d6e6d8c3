/*
 * Gives the emulated device a compass feature and an orientation sensor, starts the map and feeds
 * it a steady eastward heading. It then presses the position button twice to reach compass mode
 * and checks that the map turned to 90 degrees. A tap on the compass drawn near the map's top
 * right corner must set the angle back to 0 and the map mode to 0. The mode is read from
 * ForeverMapApplication and the angle from the SKMapSurfaceView.
 */
package com.zentatec.forevermapngtrial.ui.activity;

import static host.StubServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.zentatec.forevermapngtrial.R;
import com.zentatec.forevermapngtrial.application.ForeverMapApplication;
import com.zentatec.ngx.map.SKMapSurfaceView;

import host.App;
import host.Device;
import host.StubServer;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/**
 * On a device with a compass the position button's third mode turns the map to the heading, and
 * the compass drawn on the map turns it back north.
 */
@RunWith(RobolectricTestRunner.class)
public class MapCompassTest {

    @ClassRule
    public static final StubServer SERVER = new StubServer();

    @Test
    public void theCompassModeTurnsTheMapAndItsCompassTurnsItNorth() throws Exception {
        Application device = RuntimeEnvironment.getApplication();
        // The compass feature and the orientation sensor are set up on the application before
        // App.start, so they already exist when the map screen is created.
        shadowOf(device.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS, true);
        shadowOf((SensorManager) device.getSystemService(Context.SENSOR_SERVICE))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
        MapWorkflowActivity map = App.start();
        map.findViewById(R.id.ok_button).performClick();
        ForeverMapApplication app = (ForeverMapApplication) map.getApplication();
        SKMapSurfaceView mapView = map.findViewById(R.id.map_holder);
        Device.reportPosition(map, 52.5163, 13.3777);
        await(() -> BaseActivity.lastUserPosition != null);

        // the device points east
        SensorManager sensors = (SensorManager) map.getSystemService(Context.SENSOR_SERVICE);
        Sensor compass = sensors.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        // Sixty readings, 50 ms of run time apart (3 s in all), each report an azimuth of 90
        // degrees in the first value of the orientation event, meaning the device points east.
        for (int reading = 0; reading < 60; reading++) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(compass).setValues(new float[] {90, 0, 0}).build());
            App.run(50);
        }
        // follower mode, then compass mode
        map.findViewById(R.id.position_me_layout).performClick();
        map.findViewById(R.id.position_me_layout).performClick();
        assertEquals(2, app.getMapMode());
        assertTrue(app.getApplicationPreferences().getBooleanPreference("turnableMap"));
        // The map's angle must follow the 90-degree heading within one degree.
        assertEquals(90f, mapView.getMapAngle(), 1f);

        // the compass in the map's top right corner turns it north, back in normal mode
        View screen = map.getWindow().getDecorView();
        App.run(100);
        float density = map.getResources().getDisplayMetrics().density;
        // The tap lands 32 dp in from the right edge and 32 dp below the top bar, converted to
        // pixels by the display density: at density 2 on a 720 px wide screen that is x = 656 and
        // y = the top bar's bottom + 64.
        tap(screen, screen.getWidth() - 32 * density, map.findViewById(R.id.top_bar).getBottom() + 32 * density);
        // Both the angle and the mode are back to 0, so the compass tap also leaves compass mode.
        assertEquals(0f, mapView.getMapAngle(), 0.01f);
        assertEquals(0, app.getMapMode());
    }

    /**
     * Down and up carry event times 50 ms apart without running the clock between them, and the
     * 100 ms run afterwards lets the app react before the caller asserts.
     */
    private static void tap(View screen, float x, float y) throws Exception {
        long down = SystemClock.uptimeMillis();
        screen.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        App.run(100);
    }
}
