package com.zentatec.forevermapngtrial.ui.activity;

import android.content.Intent;
import android.hardware.SensorEventListener;
import android.os.Handler;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.zentatec.forevermapngtrial.R;
import com.zentatec.forevermapngtrial.application.ApplicationPreferences;
import com.zentatec.forevermapngtrial.application.ForeverMapApplication;
import com.zentatec.forevermapngtrial.http.sync.CheckBlogUpdatesTask;
import com.zentatec.forevermapngtrial.location.LocationProviderController;
import com.zentatec.forevermapngtrial.location.LocationSettingsHandler;
import com.zentatec.forevermapngtrial.map.CustomMapOperations;
import com.zentatec.forevermapngtrial.ui.navigation.NavigationWorkflow;
import com.zentatec.forevermapngtrial.util.ForeverMapUtils;
import com.zentatec.forevermapngtrial.util.Logging;
import com.zentatec.ngx.SKMapsDownloadListener;
import com.zentatec.ngx.SKMetaDataListener;
import com.zentatec.ngx.map.SKMapSurfaceListener;
import com.zentatec.ngx.map.SKMapSurfaceView;
import com.zentatec.ngx.map.SKMapViewStyle;
import com.zentatec.ngx.navigation.SKAdvisorSettings;
import com.zentatec.ngx.routing.SKRouteListener;

public class MapWorkflowActivity extends BaseActivity implements SKRouteListener, SKMapSurfaceListener,
		SKMetaDataListener, SKMapsDownloadListener, SensorEventListener {

	private static volatile boolean isRateScreenShown;

	public static long startLocationUpdatesTime;

	// set when the GPS dialog has to wait until the rate screen is closed
	private static volatile boolean waitForRateScreenToDisplayGPSDialog;

	private volatile boolean activityWasJustCreated;

	private ApplicationPreferences appPrefs;

	private ViewGroup fcdDisclaimer;

	private boolean fcdScreenIsShown;

	private LocationSettingsHandler locationSettings;

	private ForeverMapApplication mapApp;

	private Handler mapTilesDownloadingHandler;

	private SKMapSurfaceView mapView;

	/**
	 * Function that checks if the there is a new maps version
	 */
	private void checkForMapUpdates() {
		// postAtTime takes an absolute SystemClock.uptimeMillis value rather than a delay, so this
		// runs once the device has been up for 300000 ms, not 5 minutes after this call.
		new Handler().postAtTime(new Runnable() {
			@Override
			public void run() {
				new Thread() {
					@Override
					public void run() {
						// At most 3 checks are made. Each waits 10 s for "mapUpdateNeeded" to turn
						// true, then 300000 ms (5 min) before the next try, so the thread lives
						// for about 3 × 310 s when no update appears.
						byte tries = 1;
						while (true) {
							try {
								while (tries <= 3) {
									if (!appPrefs.getBooleanPreference("mapUpdateNeeded")) {
										Logging.writeLog("MapWorkflowActivity", "Check for new maps version for the "
												+ tries + " time !!!", 0);
										if (mapApp.getFrameworkMapObject() != null) {
											try {
												mapApp.getFrameworkMapObject().checkNewVersion(3);
											} catch (RuntimeException e) {
												Logging.writeLog("MapWorkflowActivity",
														"Exception when executing framework operations = "
																+ e.getMessage(), 0);
												// Only an SKMapsInitializationException cause
												// triggers reinitialization and one retry. Any other
												// runtime failure is logged and the loop moves on to
												// the wait.
												if (e.getCause() != null && e.getCause().toString() != null
														&& e.getCause().toString()
																.startsWith("com.zentatec.ngx.exception.SKMapsInitializationException")) {
													// if there's something wrong with the initialization, do it again
													ForeverMapUtils.initializeMapData(MapWorkflowActivity.this);
													if (mapApp.getFrameworkMapObject() != null) {
														mapApp.getFrameworkMapObject().checkNewVersion(3);
													}
												}
											}
										} else {
											ForeverMapUtils.initializeMapData(MapWorkflowActivity.this);
											if (mapApp.getFrameworkMapObject() != null) {
												mapApp.getFrameworkMapObject().checkNewVersion(3);
											}
										}
										synchronized (this) {
											wait(10000L);
										}
										// after the 10 seconds check if the map update is true
										if (appPrefs.getBooleanPreference("mapUpdateNeeded")) {
											break;
										} else {
											// the map update is false so check again in 5 minutes
											tries++;
											synchronized (this) {
												// sleep for 5 minutes
												wait(300000L);
											}
										}
									} else {
										break;
									}

								}
							} catch (InterruptedException e) {
								// An interrupt restarts the outer loop without resetting tries, so
								// interrupting never adds extra checks beyond 3.
								continue;
							}
							// Reached when the inner loop ends normally, either after 3 tries or
							// because an update was flagged.
							break;
						}
						Logging.writeLog("MapWorkflowActivity", "Maps version thread is finished !!!", 0);
					}
				}.start();
			}
		}, 300000L);
	}

	/**
	 * Set the map style, based on the action and based on the parameters
	 */
	private void setMapStyle() {
		// Each pending action is applied once. The list is cleared after the loop, so a null list
		// means nothing has changed since the last pass.
		if (ForeverMapApplication.connectActivitiesToMapActions != null) {
			boolean turnableMap;
			for (byte currentAction : ForeverMapApplication.connectActivitiesToMapActions) {
				switch (currentAction) {
				case 12:
					// load the current map style
					byte newMapStyle = Byte.parseByte(appPrefs.getStringPreference("mapStyles"));
					mapView.updateMapStyle(new SKMapViewStyle(CustomMapOperations.getMapStyleFilesFolderPath(
							ForeverMapUtils.getFullTexturesPath(this), newMapStyle), CustomMapOperations
							.getStyleFileName(newMapStyle)));
					break;
				case 19:
					// get the current map mode value
					boolean isMapModeOnline = appPrefs.getBooleanPreference("networkConnectivityStatusEnabled");
					if (mapApp.getFrameworkMapObject() != null) {
						// set the map mode
						try {
							mapApp.getFrameworkMapObject().setOnlineMode(isMapModeOnline);
						} catch (RuntimeException e) {
							Logging.writeLog("MapWorkflowActivity",
									"Exception when executing framework operations = " + e.getMessage(), 0);
							if (e.getCause() != null
									&& e.getCause().toString() != null
									&& e.getCause().toString()
											.startsWith("com.zentatec.ngx.exception.SKMapsInitializationException")) {
								// if there's something wrong with the initialization, do it again
								ForeverMapUtils.initializeMapData(BaseActivity.currentActivity);
								if (mapApp.getFrameworkMapObject() != null) {
									mapApp.getFrameworkMapObject().setOnlineMode(isMapModeOnline);
								}
							}
						}
					} else {
						ForeverMapUtils.initializeMapData(BaseActivity.currentActivity);
						if (mapApp.getFrameworkMapObject() != null) {
							mapApp.getFrameworkMapObject().setOnlineMode(isMapModeOnline);
						}
					}
					break;
				case 22:
					// set the map language
					if (mapApp.getFrameworkMapObject() != null) {
						try {
							setMapLanguage();
						} catch (RuntimeException e) {
							Logging.writeLog("MapWorkflowActivity",
									"Exception when executing framework operations = " + e.getMessage(), 0);
							if (e.getCause() != null
									&& e.getCause().toString() != null
									&& e.getCause().toString()
											.startsWith("com.zentatec.ngx.exception.SKMapsInitializationException")) {
								// if there's something wrong with the initialization, do it again
								ForeverMapUtils.initializeMapData(BaseActivity.currentActivity);
								if (mapApp.getFrameworkMapObject() != null) {
									setMapLanguage();
								}
							}
						}
					} else {
						ForeverMapUtils.initializeMapData(BaseActivity.currentActivity);
						if (mapApp.getFrameworkMapObject() != null) {
							setMapLanguage();
						}
					}
					break;
				case 23:
					// The preference is an index into this array, and its entries are in
					// megabytes. For example, an entry of 50 gives 50 × 1048576 = 52,428,800
					// bytes.
					int[] chacheValues = mapApp.getResources().getIntArray(R.array.max_mapcache_array);
					if (mapApp.getFrameworkMapObject() != null) {
						// set the map cache size limit
						try {
							mapApp.getFrameworkMapObject().setCacheSizeLimit(
									chacheValues[appPrefs.getIntPreference("mapMaxCacheSize")]
											* 1048576L);
						} catch (RuntimeException e) {
							Logging.writeLog("MapWorkflowActivity",
									"Exception when executing framework operations = " + e.getMessage(), 0);
							if (e.getCause() != null
									&& e.getCause().toString() != null
									&& e.getCause().toString()
											.startsWith("com.zentatec.ngx.exception.SKMapsInitializationException")) {
								// if there's something wrong with the initialization, do it again
								ForeverMapUtils.initializeMapData(BaseActivity.currentActivity);
								if (mapApp.getFrameworkMapObject() != null) {
									mapApp.getFrameworkMapObject().setCacheSizeLimit(
											chacheValues[appPrefs.getIntPreference("mapMaxCacheSize")]
													* 1048576L);
								}
							}
						}
					} else {
						ForeverMapUtils.initializeMapData(BaseActivity.currentActivity);
						if (mapApp.getFrameworkMapObject() != null) {
							mapApp.getFrameworkMapObject()
									.setCacheSizeLimit(
											chacheValues[appPrefs.getIntPreference("mapMaxCacheSize")]
													* 1048576L);
						}
					}
					// falls through to the turnable map settings
				case 20:
					// set the turnable map with the corresponding value
					turnableMap = appPrefs.getBooleanPreference("turnableMap");
					mapView.setTurnableMap(turnableMap);
					if (!turnableMap) {
						// Resets any rotation left from when turning was allowed, so a fixed map
						// always points north.
						mapView.rotateTheMapToNorth();
					}
					break;
				case 21:
					boolean showStreetNamesAsPopus = appPrefs
							.getBooleanPreference("showStreetNamesAsPopups");
					mapView.showStreetNamesAsPopups(showStreetNamesAsPopus);
					break;
				default:
					break;
				}
			}
			ForeverMapApplication.connectActivitiesToMapActions = null;
			
		}
	}

	/**
	 * Sends speed cams request for mobile cameras and fixed cameras download if the user has purchased the mobile cameras (in-app
	 * purchase) and he did not disable alerting
	 */
	private void requestSpeedCams() {
		// Debug builds behave as if mobile cameras were bought and alerts were fully enabled (0).
		if (ForeverMapUtils.isAppInDebugMode()) {
			appPrefs.setPreference("mobileSpeedcamPurchased", true);
			appPrefs.setPreference("speedCamAlertEnabled", 0);
			appPrefs.savePreferences();
		}
		// A value of 2 turns off fixed camera requests. Mobile cameras need the value to be
		// exactly 0 and the purchase flag to be set.
		if (appPrefs.getIntPreference("speedCamAlertEnabled") != 2) {
			ForeverMapUtils.checkForFixSpeedCamsRequest(this);
		}
		if (appPrefs.getBooleanPreference("mobileSpeedcamPurchased")
				&& appPrefs.getIntPreference("speedCamAlertEnabled") == 0) {
			ForeverMapUtils.requestMobileSpeedCams(this);
		}
	}
	
	/**
	 * Sets the map language, according to the selected language
	 */
	private void setMapLanguage() {
		// Callers must ensure the framework map object is non-null, since it is dereferenced here
		// without a check.
		ForeverMapUtils.setMapInternationalization(this, mapApp.getFrameworkMapObject());
		SKAdvisorSettings advisorSettings = new SKAdvisorSettings();
		advisorSettings.setLanguage(appPrefs.getStringPreference("selectedLanguage"));
		advisorSettings.setResourcePath(ForeverMapUtils.getAdvisorFolderPath(this));
		mapApp.getFrameworkMapObject().setAudioAdvisorSettings(advisorSettings);
	}

	/**
	 * Checks for blog updates
	 */
	private void checkForBlogUpdates() {
		// get the current selected language
		String language = ((ForeverMapApplication) getApplicationContext()).getApplicationPreferences()
				.getStringPreference("selectedLanguage");
		// Blog updates are fetched only when internet is reachable and the selected language has a
		// blog.
		if (hasAppAccesToInternet() && BlogActivity.isLanguageSupported(language)) {
			new CheckBlogUpdatesTask(false).execute();
		}
	}

	/**
	 * Screen actions executed after the activity is rendered
	 */
	private void executeTasksAfterActivityRendering() {
		Handler customHandler = new Handler();
		// The 100 ms delay lets these steps run after the layout is drawn.
		customHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// if the GPS receiver is available let's use it
				if (LocationProviderController.hasGPSReceiver
						&& !LocationProviderController.getInstance().periodicUpdatesRequested) {
					// start receiving periodic location updates
					LocationProviderController.getInstance().startPeriodicUpdates();
				}
				if (activityWasJustCreated) {
					activityWasJustCreated = false;
					// -1 marks that the start time must not be recorded, so it is left unchanged.
					if (startLocationUpdatesTime != -1) {
						startLocationUpdatesTime = System.currentTimeMillis();
					}
				}
				// check if the phone settings allows applications to use the GPS ands Wi-Fi service
				if (locationSettings != null && !fcdScreenIsShown && !isRateScreenShown) {
					locationSettings.verifySystemSettings(false);
				} else if (locationSettings != null && isRateScreenShown) {
					waitForRateScreenToDisplayGPSDialog = true;
				}
				if (appPrefs.getBooleanPreference("metadataIsDownloading")) {
					// A non-null handler means the 30 s download task is already armed. This guard
					// keeps it from being posted twice, and setting it to null below marks the
					// task as cancelled.
					if (mapTilesDownloadingHandler == null) {
						mapTilesDownloadingHandler = new Handler();
						mapTilesDownloadingHandler.postDelayed(mapTilesDownloadingTask, 30000L);
						enableDisableMapLoadingIndicator(true);
					}
				} else {
					if (mapTilesDownloadingHandler != null) {
						mapTilesDownloadingHandler.removeCallbacks(mapTilesDownloadingTask);
						mapTilesDownloadingHandler = null;
						enableDisableMapLoadingIndicator(false);
					}
				}
			}
		}, 100L);

	}

	/**
	 * Displays first time the FCD Screen
	 */
	private void displayFCDScreen() {
		// show the FCD Disclaimer Form
		Logging.writeLog("MapWorkflowActivity", "Show FCDDisclaimer", 0);
		// Inflating with a null root drops the layout's own params, so MATCH_PARENT params are
		// supplied when the view is added to layout_root.
		fcdDisclaimer = (ViewGroup) BaseActivity.currentActivity.getLayoutInflater().inflate(
				R.layout.disclaimer_screen_first_start_activity, null, false);
		RelativeLayout.LayoutParams disclaimerParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		((RelativeLayout) BaseActivity.currentActivity.findViewById(R.id.layout_root)).addView(fcdDisclaimer,
				disclaimerParams);
		TextView fcd_disclaimer_text = (TextView) fcdDisclaimer.findViewById(R.id.disclaimer_text);
		fcd_disclaimer_text.setText(Html.fromHtml(getResources().getString(
				R.string.fcd_disclaimer_text)));
		// Without a movement method, links in the HTML text would render but not respond to taps.
		fcd_disclaimer_text.setMovementMethod(LinkMovementMethod.getInstance());
		fcdScreenIsShown = true;
	}

	/**
	 * Verifies if there is a place selected from external contacts to be shown on the map and, if so, starts the contacts
	 * activity
	 */
	private void checkPlaceFromExternalContact() {
		// Action 5 opens contacts directly. Otherwise the place must have come from an external
		// contacts intent.
		if (ForeverMapApplication.connectActivitiesToMapAction != 5) {
			// verify if there is a destination from contacts
			if (mapApp.getPlace() != null && mapApp.getPlace().isFromExternalContactsIntent()) {
				// if we are on drive mode
				if (NavigationWorkflow.DRIVE_MODE) {
					if (!NavigationWorkflow.FREE_DRIVE_MODE) {
						// During route navigation, the exit dialog is shown instead and contacts
						// are not opened here.
						NavigationWorkflow.getInstance().showExitNavigationDialog();
					} else {
						NavigationWorkflow.getInstance().cancelFreeDriveMode();
						startContactsActivity();
					}
				} else {
					startContactsActivity();
				}
			}
		} else {
			startContactsActivity();
		}
	}
	
	/**
	 * Starts the contacts activity
	 */
	public void startContactsActivity() {
		// The check is repeated because this method is public and can be called without the guards
		// above.
		if (mapApp.getPlace() != null && mapApp.getPlace().isFromExternalContactsIntent()) {
			newActivityLaunched = true;
			nextActivityIntent = new Intent(this, ContactsActivity.class);
			nextActivityIntent.putExtra("requestCode", 3);
			startActivity(nextActivityIntent);
			// Opening contacts from an external place counts as completing the first run.
			appPrefs.setPreference("firstRun", false);
			appPrefs.savePreferences();
		}
		
	}

}
