package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Google Play services' old fused location client
 * (com.google.android.gms.location.LocationClient), with the members the app calls. Like the
 * fused provider it hands on the device's positions, those of Android's LocationManager; while
 * the device knows none, the position the setting stub.location gives ("latitude,longitude", a
 * system property) stands for it. Callbacks come on the main thread.
 */
public class LocationClient {

    private final LocationManager locationManager;

    private final GooglePlayServicesClient.ConnectionCallbacks connectionCallbacks;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final Map<LocationListener, android.location.LocationListener> registered =
            new HashMap<LocationListener, android.location.LocationListener>();

    private boolean connected;

    /**
     * The connectionFailedListener is ignored, so this stub never reports a failed connection.
     * Play services instead calls onConnectionFailed when connecting fails.
     */
    public LocationClient(Context context, GooglePlayServicesClient.ConnectionCallbacks connectionCallbacks,
            GooglePlayServicesClient.OnConnectionFailedListener connectionFailedListener) {
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.connectionCallbacks = connectionCallbacks;
    }

    public void connect() {
        if (!connected) {
            connected = true;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (connected) {
                        connectionCallbacks.onConnected(null);
                    }
                }
            });
        }
    }

    public void disconnect() {
        for (android.location.LocationListener listener : registered.values()) {
            locationManager.removeUpdates(listener);
        }
        registered.clear();
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * The newest position the device knows, else the setting's; null with neither.
     */
    public Location getLastLocation() {
        Location newest = null;
        for (String provider : locationManager.getAllProviders()) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        String setting = System.getProperty("stub.location", "");
        if (newest == null && setting.contains(",")) {
            newest = new Location("fused");
            newest.setLatitude(Double.parseDouble(setting.split(",")[0].trim()));
            newest.setLongitude(Double.parseDouble(setting.split(",")[1].trim()));
            newest.setTime(System.currentTimeMillis());
        }
        return newest;
    }

    /**
     * Hands on the current position at once, then every position a device provider reports.
     */
    public void requestLocationUpdates(LocationRequest request, final LocationListener listener) {
        removeLocationUpdates(listener);
        android.location.LocationListener forward = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }
        };
        registered.put(listener, forward);
        for (String provider : locationManager.getAllProviders()) {
            // the passive provider only echoes the others' positions
            if (!LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                // Only the interval is passed on, and the request's priority and fastest interval
                // are ignored. The fused provider uses those to choose accuracy and to cap how
                // often updates arrive.
                locationManager.requestLocationUpdates(provider, request.interval, 0f, forward, Looper.getMainLooper());
            }
        }
        final Location current = getLastLocation();
        if (current != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (registered.containsKey(listener)) {
                        listener.onLocationChanged(current);
                    }
                }
            });
        }
    }

    public void removeLocationUpdates(LocationListener listener) {
        android.location.LocationListener forward = registered.remove(listener);
        if (forward != null) {
            locationManager.removeUpdates(forward);
        }
    }
}
