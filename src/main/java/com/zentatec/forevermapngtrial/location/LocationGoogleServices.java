/*
 * Wraps a Google Play Services LocationClient that reports device locations to whichever part of
 * the app currently needs them. The constructor only builds the client; connectLocationService
 * starts the asynchronous connection, and onConnected then either subscribes to periodic updates,
 * if initPeriodicUpdates ran first, or forwards the last known location once. Every received fix
 * passes through gotLocation, which stores it, stamps the static update times and routes an
 * SKPosition either to NavigationWorkflow or to the current activity, based on static mode flags
 * and the activity's type. It also writes shared static state read elsewhere:
 * BaseActivity.currentAccuracy and MapWorkflowActivity.hideLoadingIndicator.
 */
package com.zentatec.forevermapngtrial.location;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.Environment;
import android.text.format.DateFormat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.zentatec.ngx.SKPosition;
import com.zentatec.forevermapngtrial.ui.activity.BaseActivity;
import com.zentatec.forevermapngtrial.ui.activity.InitialSetupActivity;
import com.zentatec.forevermapngtrial.ui.activity.MapWorkflowActivity;
import com.zentatec.forevermapngtrial.ui.activity.SplashActivity;
import com.zentatec.forevermapngtrial.ui.navigation.NavigationWorkflow;
import com.zentatec.forevermapngtrial.util.Logging;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Used as Google Play Services wrapper for receiving GPS coordinates
 */
public class LocationGoogleServices implements LocationListener, GooglePlayServicesClient.ConnectionCallbacks,
        GooglePlayServicesClient.OnConnectionFailedListener {

    private static final String TAG = "LocationGoogleServices";

    // Location client
    private LocationClient mLocationClient;

    // Holds the time of the last location update
    public static String updatedTime;

    /**
     * Latest non-null fix received; each new fix replaces it without any accuracy comparison. It
     * stays null until the first fix, and requestUpdateFromLastPosition does nothing while it is
     * null.
     */
    private Location currentBestLocation;

    /**
     * Null until initPeriodicUpdates runs, and startPeriodicUpdates hands it straight to
     * requestLocationUpdates, so that order must hold.
     */
    private LocationRequest mLocationRequest;

    /**
     * Decides in onConnected whether to subscribe to updates or to make a single last-location
     * read; set by initPeriodicUpdates and cleared by stopPeriodicUpdates.
     */
    public boolean mUpdatesRequested;

    // Defines if Google services are availbale on this device
    public static boolean hasGoogleServices;

    // Update frequency in milliseconds
    public static final long UPDATE_INTERVAL_TIME = 0;

    public static final String FUSED_PROVIDER = "fused";

    /**
     * Creates a new instance of LocationGoogleServices
     * 
     * @param context
     *            The activity/receiver context
     */
    public LocationGoogleServices(final Context context) {
        // The client is created but not connected; nothing is delivered until
        // connectLocationService is called.
        initLocationService(context);
    }

    /*
     * Google Play services connection failure: marks the services as unavailable.
     */
    @Override
    public void onConnectionFailed(final ConnectionResult connectionResult) {
        logToFile("ON CONNECTION FAILED!!!!");
        // The field is static, so this failure is seen by every instance; this is the only place
        // in the class that writes it.
        hasGoogleServices = false;
    }

    @Override
    public void onConnected(final Bundle dataBundle) {
        Logging.writeLog(TAG, "location service connected updates requested= " + mUpdatesRequested, Logging.LOG_DEBUG);
        if (mUpdatesRequested) {
            startPeriodicUpdates();
        } else {
            // One-shot path: getLastLocation can return null, in which case gotLocation ignores
            // it; active is false because no subscription exists.
            gotLocation(getCurrentLocation(), false);
        }
    }

    /**
     * mUpdatesRequested is left as is, so a later reconnect resumes periodic updates through
     * onConnected.
     */
    @Override
    public void onDisconnected() {}

    /**
     * Called by the client for each fix after requestLocationUpdates, hence active is true.
     */
    public void onLocationChanged(final Location location) {
        gotLocation(location, true);
    }

    /**
     * Process the received location information
     * 
     * @param location
     *            The new location
     * @param active
     *            True if the location came from a periodic update
     */
    private void gotLocation(final Location location, final boolean active) {
        // Null locations are dropped entirely, so updatedTime and currentAccuracy keep their
        // previous values.
        if (location != null) {
            logToFile("RECEIVED: Long --" + location.getLongitude() + "-- Lat --" + location.getLatitude() + "-- Acc --"
                    + location.getAccuracy() + "-- Provide: --" + location.getProvider() + "-- Timestamp --"
                    + DateFormat.format("dd-MM hh:mm:ss", System.currentTimeMillis()) + "-- Location Time: --"
                    + DateFormat.format("dd-MM hh:mm:ss", location.getTime()) + "-- Active: --" + active + "--");
            currentBestLocation = location;
            logToFile("FORWARDED: Long --" + currentBestLocation.getLongitude() + "-- Lat --" + currentBestLocation.getLatitude()
                    + "-- Acc --" + currentBestLocation.getAccuracy() + "-- Provide: --" + currentBestLocation.getProvider()
                    + "-- Timestamp --" + DateFormat.format("dd-MM hh:mm:ss", System.currentTimeMillis()) + "-- Location Time: --"
                    + DateFormat.format("dd-MM hh:mm:ss", currentBestLocation.getTime()) + "-- Active: --" + active + "--");

            // This is the wall-clock time the fix arrived, not the fix's own time; "hh" is a
            // 12-hour field with no AM/PM, so 14:05 shows as 02:05. The same string is copied to
            // LocationProviderController.
            updatedTime = (String) DateFormat.format("dd-MM hh:mm:ss", System.currentTimeMillis());
            LocationProviderController.updatedTime = updatedTime;
            if (currentBestLocation != null) {
                BaseActivity.currentAccuracy = currentBestLocation.getAccuracy();
                final SKPosition currentPosition = new SKPosition(currentBestLocation.getLatitude(), currentBestLocation.getLongitude());
                currentPosition.setAccuracy(currentBestLocation.getAccuracy());
                currentPosition.setHeading(currentBestLocation.getBearing());
                currentPosition.setSpeed(currentBestLocation.getSpeed());
                // Navigation modes take priority: the raw Location goes to NavigationWorkflow and
                // no activity receives the position.
                if (NavigationWorkflow.DRIVE_MODE || NavigationWorkflow.WAITING_FOR_GPS_MODE) {
                    NavigationWorkflow.getInstance().updateLocation(currentBestLocation, true);
                } else {
                    //if we're on splash screen -> update position on splash
                    if (BaseActivity.currentActivity != null) {
                        // The splash screen gets every fix without any accuracy filtering.
                        if (BaseActivity.currentActivity instanceof SplashActivity) {
                            ((SplashActivity) BaseActivity.currentActivity).updateLocation(currentPosition, true);
                        } else {
                            // Set for every non-splash activity, before the type checks, so it is
                            // also set when no branch below consumes the position.
                            MapWorkflowActivity.hideLoadingIndicator = true;
                            //on map activity
                            if (BaseActivity.currentActivity instanceof MapWorkflowActivity) {
                                // In pre-navigation mode, fixes with accuracy of 150 meters or
                                // more are dropped: 200 is ignored, 40 is forwarded. Outside that
                                // mode every fix is forwarded.
                                if (NavigationWorkflow.PRE_NAVIGATION_MODE && currentBestLocation.getAccuracy() < 150.0f) {
                                    ((MapWorkflowActivity) BaseActivity.currentActivity).updateLocation(currentPosition,
                                            MapWorkflowActivity.centerMapToUserGPSPosition, true);
                                } else if (!NavigationWorkflow.PRE_NAVIGATION_MODE) {
                                    ((MapWorkflowActivity) BaseActivity.currentActivity).updateLocation(currentPosition,
                                            MapWorkflowActivity.centerMapToUserGPSPosition, true);
                                }
                            } else if (BaseActivity.currentActivity instanceof InitialSetupActivity) {
                                ((InitialSetupActivity) BaseActivity.currentActivity).updateLocation(currentPosition, false, true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Initiate a request for an update from the last position to update the user location immediately
     */
    public void requestUpdateFromLastPosition() {
        // Replays the stored fix with active false. Unlike gotLocation it does not update
        // updatedTime, applies no accuracy filter and has no InitialSetupActivity branch.
        if (currentBestLocation != null) {
            BaseActivity.currentAccuracy = currentBestLocation.getAccuracy();
            final SKPosition currentPosition = new SKPosition(currentBestLocation.getLatitude(), currentBestLocation.getLongitude());
            currentPosition.setAccuracy(currentBestLocation.getAccuracy());
            currentPosition.setHeading(currentBestLocation.getBearing());
            currentPosition.setSpeed(currentBestLocation.getSpeed());
            //if the user is using another app -> no need to update positions
            if (BaseActivity.currentActivity != null) {
                // Nothing is forwarded while currentActivity is null, not even to
                // NavigationWorkflow, because that check comes first here.
                if (NavigationWorkflow.DRIVE_MODE || NavigationWorkflow.WAITING_FOR_GPS_MODE) {
                    NavigationWorkflow.getInstance().updateLocation(currentBestLocation, false);
                } else {
                    //if we're on splash screen -> update position on splash
                    if (BaseActivity.currentActivity instanceof SplashActivity) {
                        ((SplashActivity) BaseActivity.currentActivity).updateLocation(currentPosition, false);
                    } else {
                        MapWorkflowActivity.hideLoadingIndicator = true;
                        //on map activity
                        if (BaseActivity.currentActivity instanceof MapWorkflowActivity) {
                            ((MapWorkflowActivity) BaseActivity.currentActivity).updateLocation(currentPosition,
                                    MapWorkflowActivity.centerMapToUserGPSPosition, false);
                        }
                    }
                }
            }
        }
    }

    /**
     * Defines and initializes the location client.
     */
    private void initLocationService(final Context context) {
        // This object serves as both the connection callbacks and the failure listener, so
        // onConnected and onConnectionFailed below receive the results.
        mLocationClient = new LocationClient(context, this, this);
    }

    //Connect the location client to the location services
    public void connectLocationService() {
        // Asynchronous: the outcome arrives later through onConnected or onConnectionFailed.
        mLocationClient.connect();
    }

    //Check if the location client is connected
    public boolean isLocationGoogleServiceConnected() {
        return mLocationClient.isConnected();
    }

    public void disconnectLocationService() {
        // Stop receiving live updates, then disconnect the location client
        if (mUpdatesRequested) {
            // Updates are removed before disconnecting, because stopPeriodicUpdates only
            // unsubscribes while the client is still connected.
            stopPeriodicUpdates();
        }
        if (mLocationClient.isConnected()) {
            mLocationClient.disconnect();
        }
    }

    /**
     * Initialize the location services request
     */
    public void initPeriodicUpdates() {
        //create the loaction get request
        mLocationRequest = LocationRequest.create();
        //request update every UPDATE_INTERVAL_TIME milliseconds
        mLocationRequest.setInterval(UPDATE_INTERVAL_TIME);
        //get the most precise location available to me
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        //don't allow for location updates faster than UPDATE_INTERVAL_TIME
        mLocationRequest.setFastestInterval(UPDATE_INTERVAL_TIME);
        // Only prepares the request and sets the flag; the subscription happens in onConnected or
        // in a later startPeriodicUpdates call. An interval of zero with high accuracy asks for
        // fixes as often as the provider can give them.
        mUpdatesRequested = true;
    }

    public void startPeriodicUpdates() {
        // When not connected this silently does nothing; onConnected subscribes later as long as
        // mUpdatesRequested is still true.
        if (mLocationClient.isConnected()) {
            mLocationClient.requestLocationUpdates(mLocationRequest, this);
        }
    }

    public Location getCurrentLocation() {
        // Returns null when the client has no known fix yet.
        return mLocationClient.getLastLocation();
    }

    public void stopPeriodicUpdates() {
        // The flag is cleared even while disconnected, so the next onConnected does a one-shot
        // read instead of subscribing.
        mUpdatesRequested = false;
        if (mLocationClient.isConnected()) {
            mLocationClient.removeLocationUpdates(this);
        }
    }

    // DEBUG FUNCTION: writes only in non-production builds
    private void logToFile(final String str) {
        if (!"production".equals("production")) {

            try {

                // Opens positions.log in append mode on external storage and closes it after each
                // line, so every call pays the cost of opening the file.
                final PrintWriter aprint = new PrintWriter(new FileWriter(Environment.getExternalStorageDirectory() + "/positions.log",
                        true));
                aprint.append(str + "\n");
                aprint.flush();
                aprint.close();
            } catch (final IOException ioe) {
                ioe.printStackTrace();
            }
        }
    }
}
