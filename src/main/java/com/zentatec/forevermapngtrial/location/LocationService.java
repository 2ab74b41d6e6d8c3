/*
 * Registers for updates from every location provider, keeps one best fix in a static field, and
 * pushes each fix to either the navigation workflow or the screen held in
 * BaseActivity.currentActivity. Clients bind through LocalBinder and call requestLocationUpdates.
 * Live callbacks and cached last-known fixes both go through gotLocation, which runs optimize
 * before dispatching. Unbinding or destroying the service removes the listener. onCreate must run
 * before updates are requested, because it fetches the LocationManager that the other methods use.
 */
package com.zentatec.forevermapngtrial.location;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.text.format.DateFormat;

import com.zentatec.forevermapngtrial.application.ForeverMapApplication;
import com.zentatec.ngx.SKPosition;
import com.zentatec.forevermapngtrial.ui.activity.BaseActivity;
import com.zentatec.forevermapngtrial.ui.activity.InitialSetupActivity;
import com.zentatec.forevermapngtrial.ui.activity.MapWorkflowActivity;
import com.zentatec.forevermapngtrial.ui.activity.SplashActivity;
import com.zentatec.forevermapngtrial.ui.navigation.NavigationWorkflow;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

/**
 * class that holds a service for collecting the location from all available
 * providers and forwards the result to all listeners
 */
public class LocationService extends Service implements LocationListener {
	/**
	 * Returned from every onBind, so bound clients in the same process get this service instance
	 * directly.
	 */
	private final IBinder binder = new LocalBinder();
	private LocationManager locationManager;
	/**
	 * Zero time and zero distance ask each provider for updates as often as it produces them.
	 */
	private int minTime = 0;
	private float minDistance = 0.0f;
	/**
	 * When false, drive-mode navigation receives only fixes from the GPS provider;
	 * setNonGpsForwarding changes it.
	 */
	private boolean sendNonGpsPositionsToNavi = false;
	/**
	 * location optimization holders, helper variables for determining which
	 * location is the best
	 */
	private static boolean currentBestLocationType;
	/**
	 * Static, so the best fix outlives a single service instance within the process and
	 * requestUpdateFromLastPosition can replay it.
	 */
	private static Location currentBestLocation;

	public class LocalBinder extends Binder {

		public LocationService getService() {
			return LocationService.this;
		}
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning false means Android will not call onRebind, so a later bind goes through
		// onBind and updates must be requested again.
		stopLocationUpdates();

		return false;
	}

	/**
	 * starts the location updates and forwards the last known best location
	 */
	public void requestLocationUpdates() {
		// Registering first means any cached fixes found there pass through optimize before the
		// stored best is replayed.
		startLocationUpdates();
		requestUpdateFromLastPosition();

	}

	/**
	 * forwards the current best location to the current screen or navigation
	 */
	public void requestUpdateFromLastPosition() {
		// Nothing is forwarded until at least one fix has been received. Unlike gotLocation, every
		// fix here is sent with the final argument false, and navigation gets it without the
		// GPS-only filter.
		if (currentBestLocation != null) {
			// saving last accuracy
			BaseActivity.currentAccuracy = currentBestLocation.getAccuracy();
			SKPosition currentPosition = new SKPosition(currentBestLocation.getLatitude(), currentBestLocation.getLongitude());
			currentPosition.setAccuracy(currentBestLocation.getAccuracy());
			currentPosition.setHeading(currentBestLocation.getBearing());
			currentPosition.setSpeed(currentBestLocation.getSpeed());
			if (null != BaseActivity.currentActivity) {
				// Navigation takes the raw Location, while the screens get the SKPosition built
				// above.
				if (NavigationWorkflow.DRIVE_MODE || (NavigationWorkflow.WAITING_FOR_GPS_MODE)) {
					NavigationWorkflow.getInstance().updateLocation(currentBestLocation, false);
				} else {
					if (BaseActivity.currentActivity instanceof SplashActivity) {
						((SplashActivity) BaseActivity.currentActivity).updateLocation(currentPosition,
								false);
					} else {
						MapWorkflowActivity.hideLoadingIndicator = true;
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
	 * register with the location service to receive location updates
	 */
	private void startLocationUpdates() {
		// Every provider the manager reports is registered, so fixes from several sources can
		// arrive interleaved.
		List<String> providers = locationManager.getAllProviders();
		for (String provider : providers) {
			locationManager.requestLocationUpdates(provider, minTime, minDistance, this);

			// update with last known location
			Location location = locationManager.getLastKnownLocation(provider);
			if (location != null) {
				gotLocation(location, false);
			} else {
				// Expects BaseActivity.currentActivity to be set and its application to be a
				// ForeverMapApplication. On a first run with no cached fix for a provider, it
				// calls setFirstRunParamsForBackup on the activity.
				if (((ForeverMapApplication) BaseActivity.currentActivity.getApplicationContext())
						.getApplicationPreferences().getBooleanPreference("firstRun")) {
					((BaseActivity) BaseActivity.currentActivity).setFirstRunParamsForBackup();
				}
			}
		}
	}

	void stopLocationUpdates() {
		// Removes this listener from all providers in one call.
		locationManager.removeUpdates(this);
	}

	/**
	 * location received
	 * 
	 * @param location
	 *            the received location
	 * @param isActive
	 *            true if it came from a live update, false if it is a last
	 *            known location
	 */
	private void gotLocation(Location location, boolean isActive) {
		// Stores the receive time on LocationProviderController as day-month plus 12-hour time.
		LocationProviderController.updatedTime = (String) DateFormat.format("dd-MM hh:mm:ss", System.currentTimeMillis());
		logToFile("RECEIVED: Long --" + location.getLongitude() + "-- Lat --" + location.getLatitude() + "-- Acc --"
				+ location.getAccuracy() + "-- Provide: --" + location.getProvider() + "-- Timestamp --"
				+ DateFormat.format("dd-MM hh:mm:ss", System.currentTimeMillis()) + "-- Location Time: --"
				+ DateFormat.format("dd-MM hh:mm:ss", location.getTime()) + "-- Active: --" + isActive + "--");

		// optimize may return the stored best instead of the new fix, so the code below works with
		// whichever location was kept.
		Location optimalLocation = optimize(location, isActive);
		currentBestLocation = optimalLocation;
		logToFile("FORWARDED: Long --" + currentBestLocation.getLongitude() + "-- Lat --"
				+ currentBestLocation.getLatitude() + "-- Acc --" + currentBestLocation.getAccuracy() + "-- Provide: --"
				+ currentBestLocation.getProvider() + "-- Timestamp --"
				+ DateFormat.format("dd-MM hh:mm:ss", System.currentTimeMillis()) + "-- Location Time: --"
				+ DateFormat.format("dd-MM hh:mm:ss", currentBestLocation.getTime()) + "-- Active: --" + isActive
				+ "--");
		if (optimalLocation != null) {
			// saving last accuracy
			BaseActivity.currentAccuracy = optimalLocation.getAccuracy();
			SKPosition currentPosition = new SKPosition(optimalLocation.getLatitude(), optimalLocation.getLongitude());
			currentPosition.setAccuracy(optimalLocation.getAccuracy());
			currentPosition.setHeading(optimalLocation.getBearing());
			currentPosition.setSpeed(optimalLocation.getSpeed());
			// DRIVE_MODE is tested first, so when both flags are set the drive-mode rules apply.
			if (NavigationWorkflow.DRIVE_MODE || (NavigationWorkflow.WAITING_FOR_GPS_MODE)) {
				if (NavigationWorkflow.DRIVE_MODE) {
					// Example: in drive mode with forwarding off, a network-provider fix is stored
					// as best but is not sent to navigation.
					if (sendNonGpsPositionsToNavi) {
						NavigationWorkflow.getInstance().updateLocation(currentBestLocation, true);
					} else if (currentBestLocation.getProvider().equals(LocationManager.GPS_PROVIDER)) {
						NavigationWorkflow.getInstance().updateLocation(currentBestLocation, true);
					}
				} else if (currentBestLocation.getProvider().equals(LocationManager.GPS_PROVIDER) && isActive) {
					NavigationWorkflow.getInstance().updateLocation(currentBestLocation, true);
				}
			} else {
				if (BaseActivity.currentActivity != null) {
					if (BaseActivity.currentActivity instanceof SplashActivity) {
						((SplashActivity) BaseActivity.currentActivity).updateLocation(currentPosition,
								true);
					} else {
						MapWorkflowActivity.hideLoadingIndicator = true;
						if (BaseActivity.currentActivity instanceof MapWorkflowActivity) {
							// In pre-navigation mode the map is updated only with fixes under 150
							// m accuracy, so 120 passes and 200 is dropped.
							if (NavigationWorkflow.PRE_NAVIGATION_MODE && currentBestLocation.getAccuracy() < 150) {
								((MapWorkflowActivity) BaseActivity.currentActivity).updateLocation(currentPosition,
										MapWorkflowActivity.centerMapToUserGPSPosition, true);
							} else if (!NavigationWorkflow.PRE_NAVIGATION_MODE) {
								((MapWorkflowActivity) BaseActivity.currentActivity).updateLocation(currentPosition,
										MapWorkflowActivity.centerMapToUserGPSPosition, true);
							}
						} else if (BaseActivity.currentActivity instanceof InitialSetupActivity) {
							((InitialSetupActivity) BaseActivity.currentActivity).updateLocation(currentPosition,
									false, true);
						}
					}
				}
			}

		}
	}

	/**
	 * chooses between the received location and the current best one
	 * 
	 * @param location
	 *            the received location
	 * @param isActive
	 *            true if it came from a live update
	 * @return the location to keep as the best one
	 */
	private Location optimize(Location location, boolean isActive) {
		// The first fix is always accepted, and its origin is recorded.
		if (currentBestLocation == null) {
			currentBestLocationType = isActive;
		} else {
			// A last-known fix never replaces a best that came from a live update.
			if (!isActive && currentBestLocationType) {
				location = currentBestLocation;
			} else if (isActive) {
				// Any live fix replaces the best and marks it as live.
				currentBestLocationType = isActive;
			} else if (!(location.getAccuracy() < 150)) {
				// When both fixes are last-known, the new one wins only with accuracy under 150.
				// For example, a new cached fix at 200 m keeps the stored one, while one at 40 m
				// replaces it.
				location = currentBestLocation;
			}
		}
		return location;
	}

	/**
	 * logging positions to a file
	 * 
	 * @param text
	 *            the line to append
	 */
	private void logToFile(String text) {
		if (!"production".equals("production")) {
			try {
				// Each call opens positions.log on external storage in append mode and closes it
				// again, so lines build up across calls.
				PrintWriter pw = new PrintWriter(new FileWriter(Environment.getExternalStorageDirectory()
						+ "/positions.log", true));
				pw.append(text + "\n");
				pw.flush();
				pw.close();
			} catch (IOException e) {

				// A write failure is only printed, and location handling continues.
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
	}

	@Override
	public IBinder onBind(Intent intent) {

		return binder;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Removes the listener so providers stop calling back into the destroyed service.
		stopLocationUpdates();
	}

	@Override
	public void onLocationChanged(Location location) {
		// Live updates arrive here and are marked active.
		gotLocation(location, true);
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	public void setNonGpsForwarding(boolean enabled) {
		// Takes effect on the next fix handled in drive mode; nothing already received is sent
		// again.
		this.sendNonGpsPositionsToNavi = enabled;
	}
}
