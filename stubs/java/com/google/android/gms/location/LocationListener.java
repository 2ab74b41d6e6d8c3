package com.google.android.gms.location;

import android.location.Location;

/**
 * Stand-in for Google Play services (com.google.android.gms.location.LocationListener): receives
 * the positions a LocationClient hands on.
 */
public interface LocationListener {

    void onLocationChanged(Location location);
}
