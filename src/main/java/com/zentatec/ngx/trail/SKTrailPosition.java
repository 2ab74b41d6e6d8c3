package com.zentatec.ngx.trail;

/**
 * A point of the trail, marked when the trail logging was paused at it.
 */
public class SKTrailPosition {

    private double latitude;

    private double longitude;

    private boolean pause;

    public SKTrailPosition(double latitude, double longitude, boolean pause) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.pause = pause;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public boolean isPause() {
        return pause;
    }
}
