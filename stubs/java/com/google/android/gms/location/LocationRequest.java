package com.google.android.gms.location;

/**
 * Stand-in for Google Play services (com.google.android.gms.location.LocationRequest): how often
 * and how precisely positions are wanted.
 */
public class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;

    long interval;

    long fastestInterval;

    int priority;

    /**
     * All fields start at zero in this stub, unlike Play services, whose create() presets
     * defaults.
     */
    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        fastestInterval = millis;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }
}
