package com.skyhookwireless.wps;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import java.util.List;

/**
 * Stand-in for Skyhook's WPS SDK (com.skyhookwireless.wps.WPS), with the members the app calls.
 * There is no Wi-Fi positioning here: the position it reports is the device's, the newest last
 * known location of Android's LocationManager, or else the one the setting stub.location gives
 * ("latitude,longitude", a system property). Registration needs no server and succeeds; the tile
 * cache settings are only kept.
 */
public class WPS {

    private final LocationManager locationManager;

    private String tilingPath;

    private List<String> localFilePaths;

    public WPS(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void registerUser(WPSAuthentication authentication, WPSAuthentication newUser, RegistrationCallback callback) {
        callback.handleSuccess();
        callback.done();
    }

    public void setTiling(String dirpath, long maxDataSizePerSession, long maxDataSizeTotal, Object listener) {
        tilingPath = dirpath;
    }

    public void setLocalFilePaths(List<String> paths) {
        localFilePaths = paths;
    }

    /**
     * Reports the position up to the given number of times, a period apart, until the callback
     * answers WPS_STOP; blocks the caller as the SDK's call does.
     */
    public void getPeriodicLocation(WPSAuthentication authentication, WPSStreetAddressLookup streetAddressLookup,
            long period, int iterations, WPSPeriodicLocationCallback callback) {
        for (int i = 0; i < iterations; i++) {
            if (i > 0) {
                try {
                    Thread.sleep(period);
                } catch (InterruptedException e) {
                    break;
                }
            }
            Location location = devicePosition();
            WPSContinuation next = location == null
                    ? callback.handleError(WPSReturnCode.WPS_ERROR_LOCATION_CANNOT_BE_DETERMINED)
                    : callback.handleWPSPeriodicLocation(new WPSLocation(location.getLatitude(),
                            location.getLongitude(), location.getBearing(), location.getSpeed()));
            if (next == WPSContinuation.WPS_STOP) {
                break;
            }
        }
        callback.done();
    }

    private Location devicePosition() {
        Location newest = null;
        for (String provider : locationManager.getAllProviders()) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        String setting = System.getProperty("stub.location", "");
        if (newest == null && setting.contains(",")) {
            newest = new Location("wps");
            newest.setLatitude(Double.parseDouble(setting.split(",")[0].trim()));
            newest.setLongitude(Double.parseDouble(setting.split(",")[1].trim()));
            newest.setTime(System.currentTimeMillis());
        }
        return newest;
    }
}
