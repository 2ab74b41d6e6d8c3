/*
 * Runs a loop that asks Skyhook for one fix at a time and sleeps on threadLock between requests
 * until a callback wakes it. run posts searchForLocationsTask to a Handler tied to the
 * constructing thread's looper. Skyhook delivers the fix to handleWPSPeriodicLocation, which
 * forwards it to the current screen and sets receivedLocation. done then either schedules another
 * request at a possibly longer interval or stops the thread. The counters and flags are volatile
 * because the callbacks write them and run reads them. BaseActivity.currentActivity must be set
 * when the class is loaded and when it is constructed.
 */
package com.zentatec.forevermapngtrial.location;

import android.os.Handler;
import android.widget.Toast;

import com.zentatec.forevermapngtrial.R;
import com.zentatec.ngx.SKPosition;
import com.zentatec.forevermapngtrial.ui.activity.BaseActivity;
import com.zentatec.forevermapngtrial.ui.activity.InitialSetupActivity;
import com.zentatec.forevermapngtrial.ui.activity.MapWorkflowActivity;
import com.zentatec.forevermapngtrial.ui.activity.SplashActivity;
import com.zentatec.forevermapngtrial.util.ComputingDistance;
import com.zentatec.forevermapngtrial.util.ForeverMapUtils;
import com.zentatec.forevermapngtrial.util.Logging;
import com.skyhookwireless.wps.WPS;
import com.skyhookwireless.wps.WPSAuthentication;
import com.skyhookwireless.wps.WPSContinuation;
import com.skyhookwireless.wps.WPSLocation;
import com.skyhookwireless.wps.WPSPeriodicLocationCallback;
import com.skyhookwireless.wps.WPSReturnCode;
import com.skyhookwireless.wps.WPSStreetAddressLookup;

import java.util.ArrayList;
import java.util.List;

/**
 * Thread that periodically requests the position from Skyhook and forwards it to the current screen. The request
 * interval grows after a number of successful requests and the search stops after repeated errors.
 */
public class SkyhookLocationThread extends Thread {
	
	static final String TAG = "SkyhookLocationThread";
	
	/**
	 * Static engine shared by every instance, built from the current activity's application
	 * context when the class loads.
	 */
	private static WPS wpsEngine = new WPS(BaseActivity.currentActivity.getApplicationContext());
	private static WPSAuthentication skyhookAuthentication = new WPSAuthentication("YOUR_SKYHOOK_USERNAME",
			"YOUR_SKYHOOK_REALM");
	private static MyRegistrationCallback registrationCallback = new MyRegistrationCallback();
	/**
	 * Once true, the callbacks ignore results and run exits after its next wake-up.
	 */
	private volatile boolean cancelled;
	/**
	 * Monitor that run waits on between requests; done and stopSearchForLocation notify it.
	 */
	private Object threadLock = new Object();
	/**
	 * Delays in milliseconds: 3000 for the first five successful requests of a cycle and 5000
	 * afterwards.
	 */
	private int[] defaultUpdatePositionsIntervals = { 3000, 5000 };
	// position updating rate is computed after each 5 successfully positions received
	private volatile byte positionsIntervalsIndex = 0;
	/**
	 * Counts successful requests at the current interval; a value of zero makes run post the next
	 * request without delay.
	 */
	private volatile byte executionsNumber = 0;
	/**
	 * Reset by any success; five failures in a row end the search.
	 */
	private volatile byte consecutiveErrorsNumber = 0;
	/**
	 * Created on the constructing thread's looper, so each Skyhook request starts on that thread,
	 * not on this one.
	 */
	private Handler locationsHandler = new Handler();
	/**
	 * Set by handleWPSPeriodicLocation and cleared by done after it counts the success.
	 */
	private boolean receivedLocation = false;
	// is set on true when inside the search cycle a position is received which is farther than 25 meters from the
	// last user position; the search cycle is then restarted
	private volatile boolean newReceivedPositionDuringCurrentCycle = false;
	/**
	 * When true, the final no-position toast is suppressed and the map is never centered on a fix.
	 */
	private boolean startedAtApplicationStartup;
	/**
	 * False until the first fix arrives, unless the constructor passes true. During a search
	 * cycle, each fix is checked for movement against the last user position.
	 */
	private volatile boolean searchCycle;
	
	static {
		// Registration starts once per class load, and MyRegistrationCallback only logs its
		// result.
		wpsEngine.registerUser(skyhookAuthentication, null, registrationCallback);
	}
	
	private Runnable searchForLocationsTask = new Runnable() {
		@Override
		public void run() {
			// Asks without street address lookup, passing a 3000 ms period and 1 iteration.
			wpsEngine.getPeriodicLocation(skyhookAuthentication, WPSStreetAddressLookup.WPS_NO_STREET_ADDRESS_LOOKUP,
					3000L, 1, skyhookCallback);
		}
	};
	private WPSPeriodicLocationCallback skyhookCallback = new WPSPeriodicLocationCallback() {
		
		@Override
		public void done() {
			// After cancellation, a late done neither counts the request nor wakes the loop.
			if (!cancelled) {
				boolean mustExecute = false;
				if (receivedLocation) {
					if (consecutiveErrorsNumber != 0) {
						consecutiveErrorsNumber = 0;
					}
					// The first success switches to a search cycle and restarts the counters at
					// the 3000 ms interval.
					if (!searchCycle) {
						// from initial search cycle
						searchCycle = true;
						Logging.writeLog(TAG, "A location already found. Start the search cycle", 3);
						executionsNumber = 0;
						positionsIntervalsIndex = 0;
					} else {
						// we're already in a search cycle
						if (newReceivedPositionDuringCurrentCycle) {
							// A jump of more than 25 m, flagged by handleWPSPeriodicLocation,
							// restarts the cycle so requests go back to 3000 ms.
							newReceivedPositionDuringCurrentCycle = false;
							Logging.writeLog(TAG, "A new position was found. Restart the search cycle", 3);
							executionsNumber = 0;
							positionsIntervalsIndex = 0;
						} else {
							// Only whole seconds are logged, so 5000 shows as 5.
							int updatingInterval = defaultUpdatePositionsIntervals[positionsIntervalsIndex] / 1000;
							String information = " seconds. The " + executionsNumber + "th request !";
							Logging.writeLog(TAG, "Position found at the cycle of " + updatingInterval + information, 3);
							executionsNumber++;
							// Example: after the fifth success at 3000 ms, the index moves to 1
							// and the count resets to 0. The next request is posted at once, and
							// later ones every 5000 ms. At the last index the count is never
							// reset.
							if (positionsIntervalsIndex < defaultUpdatePositionsIntervals.length - 1
									&& executionsNumber == 5) {
								positionsIntervalsIndex++;
								executionsNumber = 0;
							}
						}
					}
					mustExecute = true;
					receivedLocation = false;
				} else {
					// A done without a fix counts as an error. Errors one to four are retried at
					// the current interval, and the fifth stops the search.
					consecutiveErrorsNumber++;
					if (consecutiveErrorsNumber < 5) {
						int updatingInterval = defaultUpdatePositionsIntervals[positionsIntervalsIndex] / 1000;
						String information = " seconds. The " + executionsNumber + "th request ! The "
								+ consecutiveErrorsNumber + "th retry";
						Logging.writeLog(TAG, "Error. The cycle of " + updatingInterval + information, 3);
						mustExecute = true;
					} else {
						final boolean mustShowOnlyAToast;
						// A failure after startup or during a search cycle ends with at most a
						// toast; otherwise the current screen shows its error state.
						if (startedAtApplicationStartup || (searchCycle)) {
							mustShowOnlyAToast = true;
						} else {
							mustShowOnlyAToast = false;
						}
						if (searchCycle) {
							searchCycle = false;
							if (BaseActivity.previousUserPosition != null) {
								// When a cycle ends and an earlier position exists, the accuracy
								// is estimated from the last movement, using 70 if the estimate
								// comes out as zero.
								BaseActivity.currentAccuracy = computeNewAccuracyValue();
								if (BaseActivity.currentAccuracy == 0.0f) {
									BaseActivity.currentAccuracy = 70.0f;
								}
								if (BaseActivity.currentActivity != null) {
									if (BaseActivity.currentActivity instanceof MapWorkflowActivity) {
										BaseActivity.currentActivity.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												((MapWorkflowActivity) BaseActivity.currentActivity).updateTheUIWhenAnErrorOccured(true);
											}
										});
									} else {
										// Other screens only get a flag, which the map screen can
										// use to apply the new accuracy later.
										MapWorkflowActivity.mustChangeTheAccuracy = true;
									}
								}
							}
							
						}
						consecutiveErrorsNumber = 0;
						if (null != BaseActivity.currentActivity) {
							BaseActivity.currentActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (mustShowOnlyAToast) {
										// When started at application startup, no message is shown
										// at all.
										if (!startedAtApplicationStartup) {
											Toast.makeText(
													BaseActivity.currentActivity.getApplicationContext(),
													BaseActivity.currentActivity.getResources().getString(
															R.string.no_position_found), Toast.LENGTH_LONG).show();
										}
									} else {
										if (BaseActivity.currentActivity instanceof MapWorkflowActivity) {
											((MapWorkflowActivity) BaseActivity.currentActivity).updateTheUIWhenAnErrorOccured(false);
										} else {
											Toast.makeText(
													BaseActivity.currentActivity.getApplicationContext(),
													BaseActivity.currentActivity.getResources().getString(
															R.string.no_position_found), Toast.LENGTH_LONG).show();
											MapWorkflowActivity.hideLoadingIndicator = true;
										}
									}
								}
							});
						}
						// Sets cancelled and wakes run so that it leaves its loop; mustExecute
						// stays false, so no second notify follows.
						stopSearchForLocation();
					}
				}
				// Wakes run, which posts the next request immediately when executionsNumber is
				// zero and otherwise after the current interval.
				if (mustExecute) {
					synchronized (threadLock) {
						threadLock.notify();
					}
				}
			}
		}
		
		@Override
		public WPSContinuation handleError(WPSReturnCode error) {
			// Stops this request and leaves receivedLocation false, so done counts it as an error.
			return WPSContinuation.WPS_STOP;
		}
		
		@Override
		public WPSContinuation handleWPSPeriodicLocation(WPSLocation location) {
			if (!cancelled) {
				// positions at this fixed coordinate pair are ignored
				if (location.getLatitude() != 40.761639
						&& location.getLongitude() != -73.977528) {
					boolean centerTheMap = false;
					// The map is centered only for a one-off search that was not started at
					// application startup.
					if (!searchCycle && !startedAtApplicationStartup) {
						centerTheMap = true;
					}
					// A zero accuracy stays zero; any other value is replaced with 70 for Skyhook
					// fixes.
					if (BaseActivity.currentAccuracy != 0.0f) {
						BaseActivity.currentAccuracy = 70.0f;
					}
					Logging.writeLog(TAG, "current latitude = " + location.getLatitude() + " ; current longitude = "
							+ location.getLongitude() + " ; center the map = " + centerTheMap, 3);
					SKPosition currentPosition = new SKPosition(location.getLatitude(), location.getLongitude());
					currentPosition.setHeading(location.getBearing());
					currentPosition.setAccuracy(BaseActivity.currentAccuracy);
					currentPosition.setSpeed(location.getSpeed());
					if (searchCycle) {
						if (BaseActivity.lastUserPosition != null) {
							// Arguments are given as longitude, latitude for each point.
							double distanceBetweenCurrentAndLastPosition = ComputingDistance
									.distanceBetween(
											BaseActivity.lastUserPosition.getLongitude(),
											BaseActivity.lastUserPosition.getLatitude(),
											location.getLongitude(), location.getLatitude());
							Logging.writeLog(TAG, "Distance between current and previous position is = "
									+ distanceBetweenCurrentAndLastPosition + " metters ", 3);
							// Example: a fix 40 m from the last user position sets the flag, and
							// the next done restarts the cycle; a fix 10 m away does not.
							if (distanceBetweenCurrentAndLastPosition > 25) {
								Logging.writeLog(TAG, "prev latitude = " + BaseActivity.lastUserPosition.getLatitude()
										+ " ; prev longitude = " + BaseActivity.lastUserPosition.getLongitude(),
										3);
								newReceivedPositionDuringCurrentCycle = true;
							}
						}
						// Inside a cycle the loading indicator flag is left unchanged.
						if (null != BaseActivity.currentActivity) {
							if (BaseActivity.currentActivity instanceof MapWorkflowActivity) {
								// show the user position on the map
								((MapWorkflowActivity) BaseActivity.currentActivity).updateLocation(currentPosition,
										centerTheMap, true);
							} else if (BaseActivity.currentActivity instanceof SplashActivity) {
								((SplashActivity) BaseActivity.currentActivity).updateLocation(currentPosition, true);
							} else if (BaseActivity.currentActivity instanceof InitialSetupActivity) {
								((InitialSetupActivity) BaseActivity.currentActivity).updateLocation(currentPosition,
										centerTheMap, true);
							}
						}
					} else {
						MapWorkflowActivity.hideLoadingIndicator = true;
						if (null != BaseActivity.currentActivity
								&& BaseActivity.currentActivity instanceof MapWorkflowActivity) {
							// show the user position on the map
							((MapWorkflowActivity) BaseActivity.currentActivity).updateLocation(currentPosition,
									centerTheMap, true);
						} else if (null != BaseActivity.currentActivity
								&& BaseActivity.currentActivity instanceof SplashActivity) {
							// show the user position on the map
							((SplashActivity) BaseActivity.currentActivity).updateLocation(currentPosition, true);
						} else if (null != BaseActivity.currentActivity
								&& BaseActivity.currentActivity instanceof InitialSetupActivity) {
							((InitialSetupActivity) BaseActivity.currentActivity).updateLocation(currentPosition,
									centerTheMap, true);
						} else {
							// With no matching screen, the fix is stored through BaseActivity,
							// shown when the map screen resumes, and the search stops.
							BaseActivity.updatePositions(currentPosition, true);
							MapWorkflowActivity.mustShowCurrentPosition = true;
							Logging.writeLog(TAG, "A new position was found and will be shown on map when the map screen will resume", 3);
							stopSearchForLocation();
						}
					}
					// Set only for fixes that pass the coordinate filter; a filtered fix leaves it
					// false, so done counts an error.
					receivedLocation = true;
				}
			}
			// Returned in every case, so each posted request delivers at most one fix.
			return WPSContinuation.WPS_STOP;
		}
		
	};
	
	public SkyhookLocationThread(boolean startedAtApplicationStartup, boolean searchCycle) {
		super();
		this.startedAtApplicationStartup = startedAtApplicationStartup;
		this.searchCycle = searchCycle;
		// The engine is static, so each construction reconfigures it for all instances. The cache
		// path is used for tiling, with both size arguments 10 * 1024 * 1024 = 10,485,760, and
		// also as the only local file path.
		String locationsPath = ForeverMapUtils.getLocationCachesPath(BaseActivity.currentActivity.getApplicationContext());
		wpsEngine.setTiling(locationsPath, 10 * 1024 * 1024, 10 * 1024 * 1024, null);
		List<String> locationPaths = new ArrayList<String>();
		locationPaths.add(locationsPath);
		wpsEngine.setLocalFilePaths(locationPaths);
	}
	
	@Override
	public void run() {
		Logging.writeLog(TAG, "The location thread is actually started !", 3);
		while (!cancelled) {
			// The first request of a cycle, or of a new interval, goes out at once; later ones
			// wait for the current interval.
			if (executionsNumber == 0) {
				locationsHandler.post(searchForLocationsTask);
			} else {
				locationsHandler.postDelayed(searchForLocationsTask,
						defaultUpdatePositionsIntervals[positionsIntervalsIndex]);
			}
			synchronized (threadLock) {
				try {
					// The check happens inside the lock, and stopSearchForLocation sets cancelled
					// before its synchronized notify, so a stop that lands just before the wait is
					// not missed.
					if (!cancelled) {
						threadLock.wait();
					}
				} catch (InterruptedException e) {
					// An interrupt is only printed, and the loop then posts another request unless
					// cancelled is set.
					e.printStackTrace();
				}
			}
		}
		// Reached only after the loop exits, which follows stopSearchForLocation.
		BaseActivity.skyhookLocationsThread = null;
		Logging.writeLog(TAG, "The location thread is actually stopped !", 3);
	}
	
	/**
	 * This method is used to stop the periodic location search.
	 */
	public void stopSearchForLocation() {
		// Set before the notify so the woken loop sees it and exits; removing callbacks drops a
		// delayed request that has not started yet.
		cancelled = true;
		Logging.writeLog(TAG, "End of cycle. Stop searching for location", 3);
		if (locationsHandler != null) {
			locationsHandler.removeCallbacks(searchForLocationsTask);
		}
		if (threadLock != null) {
			synchronized (threadLock) {
				threadLock.notify();
			}
		}
	}
	
	public boolean makesASearchCycle() {
		return searchCycle;
	}
	
	/**
	 * Estimates the accuracy from the distance and the time between the previous and the last user positions.
	 */
	private float computeNewAccuracyValue() {
		// Scales the distance between the previous and last positions by the time since the last
		// fix over the time between the two fixes. Example: 50 m apart, previous time minus last
		// time = -10000 ms, now 20000 ms after the last fix gives |20000 * 50 / -10000| = 100.
		return (float) Math.abs((System.currentTimeMillis() - BaseActivity.lastUserPositionTime)
				* ComputingDistance.distanceBetween(
						BaseActivity.previousUserPosition.getLongitude(),
						BaseActivity.previousUserPosition.getLatitude(),
						BaseActivity.lastUserPosition.getLongitude(),
						BaseActivity.lastUserPosition.getLatitude())
				/ (BaseActivity.previousUserPositionTime - BaseActivity.lastUserPositionTime));
	}
	
}
