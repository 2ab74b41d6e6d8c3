/*
 * Detects shakes from the accelerometer through one shared listener that each activity attaches to
 * and detaches from. attachActivity registers for game-rate sensor events, and detachActivity
 * unregisters and clears the sensor manager so that later events are ignored. Each accepted sample
 * is at least 100 ms after the previous one. The change in the summed x+y+z readings is divided by
 * the elapsed milliseconds and multiplied by 10000. When the result exceeds the threshold and more
 * than the shake interval has passed since the last shake, lastShakeTime is set to the current
 * time.
 */
package com.zentatec.forevermapngtrial.util;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class ShakeListener implements SensorEventListener {

    public static final int SHAKE_THRESHOLD_DEFAULT = 2000;
    public static final int SHAKE_INTERVAL_DEFAULT = 3000;
    //the minimum intervals for recording data
    private static final int UPDATE_INTERVAL = 100;
    private static ShakeListener instance = null;
    //the threshold value for shake action
    private int shakeThreshold;
    //the minimum interval between shakes
    private int shakeInterval;
    //the activity which uses the shake listener
    private Activity activity;
    private SensorManager sensorMgr;
    private long lastUpdate = -1;
    private float x, y, z, lastX, lastY, lastZ;
    private long lastShakeTime;

    private ShakeListener(final int shakeThreshold, final int shakeInterval) {

        this.shakeThreshold = shakeThreshold;
        this.shakeInterval = shakeInterval;
    }

    /**
     * Created on first use with the default threshold (2000) and interval (3000 ms). Later calls
     * return the same object, so attaching a new activity replaces the previous one.
     */
    public static ShakeListener getInstance() {

        if (instance == null) {
            instance = new ShakeListener(ShakeListener.SHAKE_THRESHOLD_DEFAULT,
                    ShakeListener.SHAKE_INTERVAL_DEFAULT);
        }
        return instance;
    }

    public void attachActivity(final Activity activity) {

        this.activity = activity;
        sensorMgr = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        boolean accelSupported = sensorMgr.registerListener(this,
                sensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_GAME);
        // registerListener returns false when the accelerometer cannot be registered, and the
        // listener is then removed again.
        if (!accelSupported) {
            sensorMgr.unregisterListener(this,
                    sensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
        }
    }

    public void detachActivity() {

        // After the first detach the manager is null, so a repeated detach does nothing.
        if (sensorMgr != null) {
            sensorMgr.unregisterListener(this,
                    sensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
            sensorMgr = null;
            activity = null;
        }
    }

    @Override
    public void onAccuracyChanged(final Sensor sensor, final int accuracy) {

        // just complying with the interface, the method does not provide any information
    }

    @Override
    public void onSensorChanged(final SensorEvent event) {

        // A null manager means the listener is detached, so events that arrive late are dropped.
        if (sensorMgr != null && event.sensor == sensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)) {
            final long curTime = System.currentTimeMillis();
            // only allow one update every UPDATE_INTERVAL milliseconds.
            if (curTime - lastUpdate > UPDATE_INTERVAL) {
                final long diffTime = (curTime - lastUpdate);
                lastUpdate = curTime;
                //get sensor's data
                x = event.values[SensorManager.DATA_X];
                y = event.values[SensorManager.DATA_Y];
                z = event.values[SensorManager.DATA_Z];
                // A change of 1.5 in the summed axes over 100 ms gives 1.5 / 100 * 10000 = 150. A
                // change above 20 in 100 ms is needed to pass 2000.
                final float speed = Math.abs(x + y + z - lastX - lastY - lastZ) / diffTime * 10000;
                if (speed > shakeThreshold && (curTime - lastShakeTime) > shakeInterval) {
                    lastShakeTime = curTime;
                }
                // Kept so the next sample's change is measured against this one.
                lastX = x;
                lastY = y;
                lastZ = z;
            }
        }
    }

}
