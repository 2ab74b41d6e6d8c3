package com.skyhookwireless.wps;

/**
 * Stand-in for Skyhook's WPS SDK (com.skyhookwireless.wps): a position the stand-in WPS reports.
 */
public class WPSLocation {

    private final double latitude;

    private final double longitude;

    private final double bearing;

    private final double speed;

    WPSLocation(double latitude, double longitude, double bearing, double speed) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.bearing = bearing;
        this.speed = speed;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getBearing() {
        return bearing;
    }

    public double getSpeed() {
        return speed;
    }
}
