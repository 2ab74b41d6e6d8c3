package com.zentatec.forevermapngtrial.ui.navigation;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.os.CountDownTimer;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.zentatec.forevermapngtrial.R;
import com.zentatec.forevermapngtrial.application.ApplicationPreferences;
import com.zentatec.forevermapngtrial.application.ForeverMapApplication;
import com.zentatec.forevermapngtrial.ui.activity.BaseActivity;
import com.zentatec.forevermapngtrial.ui.activity.MapWorkflowActivity;
import com.zentatec.forevermapngtrial.util.ForeverMapUtils;
import com.zentatec.forevermapngtrial.util.Logging;
import com.zentatec.ngx.navigation.SKNavigationListener;
import com.zentatec.ngx.poitracker.SKPOITrackerListener;
import java.util.ArrayList;

public class NavigationWorkflow implements SKNavigationListener, SKPOITrackerListener {

	/**
	 * Flag which is true when free drive is in progress
	 */
	public static boolean FREE_DRIVE_MODE = false;

	/**
	 * Flag which is true when user is in navigation drive mode (navigating to a
	 * destination)
	 */
	public static boolean NAVIGATION_DRIVE_MODE = false;

	/**
	 * Flag which is true when the destination has been reached successfully
	 */
	public static boolean NAVIGATION_DESTINATION_REACHED = false;

	/**
	 * Flag which is true if either free drive or navigation drive is in
	 * progress
	 */
	public static boolean DRIVE_MODE = false;

	/**
	 * Flag which is true if "GPS acquired" disclaimer is on
	 */
	public static boolean WAITING_FOR_GPS_MODE = false;

	/**
	 * Flag which is true if in "settings and prefs" mode
	 */
	public static boolean SETTINGS_MODE = false;

	/**
	 * Flag which is true if navigation report is in progress
	 */
	public static boolean MAIN_REPORT_MODE = false;

	/**
	 * Flag which is true if route info is on
	 */
	public static boolean ROUTE_INFO_MODE = false;

	/**
	 * Flag which is true if panning is in progress
	 */
	public static boolean PANNING_MODE = false;

	/**
	 * Flag which is true if in map tapping mode (after adding a destination,
	 * but before calculating the route)
	 */
	public static boolean TAPPING_MODE = false;

	/**
	 * Flag which is true if in overview mode (showing multiple routes)
	 */
	public static boolean OVERVIEW_MODE = false;

	/**
	 * Flag which is true if in roadblock reporting mode
	 */
	public static boolean ROADBLOCK_MODE = false;

	/**
	 * Timer for the main navigation screen tasks
	 */
	private CountDownTimer countDownTimer;

	/**
	 * Text view showing the current fake progress percentage
	 */
	private TextView currentPercentage;

	/**
	 * stores the number of routes calculated
	 */
	public int numberOfRoutes;

	/**
	 * Stores the current instance of the application
	 */
	private ForeverMapApplication mapApp;

	/**
	 * Stores the route id of the clicked / calculated route
	 */
	public static byte CLICKED_ROUTE_ID = 0;

	/**
	 * Defines the third cell which holds the route data after calculation
	 */
	private RelativeLayout thirdCell;

	/**
	 * Defines the second cell which holds the route data after calculation
	 */
	private RelativeLayout secondCell;

	/**
	 * Defines the first cell which holds the route data after calculation
	 */
	private RelativeLayout firstCell;

	/**
	 * Stores the current route cell that is selected (user tapped on it)
	 */
	private View previousAlternative;

	/**
	 * Store the panels that shows the current advices
	 */
	private ViewGroup topCurrentNavigationPanel;

	/**
	 * Stores the current advice image data and description
	 */
	private ImageView currentAdviceImage;

	/**
	 * If the next advice is visible or not
	 */
	private boolean isNextAdviceVisible;

	/**
	 * Stores the panels that shows the next advices
	 */
	private ViewGroup topNextNavigationPanel;

	/**
	 * Stores the image resource for the next advice
	 */
	private ImageView nextAdviceImageView;

	/**
	 * Stores the next advice distance
	 */
	private TextView nextAdviceDistanceTextView;

	/**
	 * Stores the next street name
	 */
	private TextView nextAdviceStreetNameTextView;

	/**
	 * Stores free drive information (the current street panel)
	 */
	private ViewGroup freeDriveCurrentStreetPanel;
	/**
	 * Stores the post navigation screen content, it is visible only on post
	 * navigation session
	 */
	private RelativeLayout postNavigationScreen;

	/**
	 * Stores the countdown bar for alternate routes
	 */
	private ViewGroup alternateRoutesCountdownBar;

	/**
	 * The route ids array
	 */
	private ArrayList<Integer> routeIds;

	/**
	 * Stores current position
	 */
	private Location gpsPosition;

	/**
	 * Last gps update
	 */
	private volatile long lastGpsUpdateTime;

	/**
	 * Gps thread
	 */
	private Thread gpsTimeOutThread;

	/**
	 * Gps thread started condition value
	 */
	private volatile boolean gpsThreadCondition;

	/**
	 * Gps status
	 */
	private volatile boolean gpsIsWorking;

	/**
	 * Flag that indicates that all routes were calculated
	 */
	private boolean allRoutesCalculated;

	/**
	 * Stores information about the panel that notifies the user that GPS
	 * position is not acquired
	 */
	private ViewGroup searchingForGPSPanel;

	/**
	 * Indicates if navigation removal is needed
	 */
	private volatile boolean navigationFinished;

	/**
	 * Stores the navigation UI complete status
	 */
	private volatile boolean navigationUILoaded;

	/**
	 * Flag for ferries screen
	 */
	public static boolean FERRIES_SCREEN = false;

	/**
	 * Disclaimer screen shown when no position is available or navigation starts
	 */
	public ViewGroup noPositionAndNavigationDisclaimer;

	/**
	 * Flag which is true if free drive was started from the menu
	 */
	private boolean freeDriveStartedFromMenu;

	/**
	 * Flag to indicate if the automatic re-routing was started
	 */
	private boolean reRoutingStarted;

	/**
	 * Stores the navigation current distance
	 */
	private long navigationCurrentDistance;

	/**
	 * The application preferences
	 */
	private ApplicationPreferences preferences;

	/**
	 * Adjust current and next advices height, automatically
	 */
	public void setCurrentAndNextAdvicesHeight() {
		logToNaviFile("set current and next advice height");

		// Free drive has no advice panels, so nothing is resized there.
		if (!FREE_DRIVE_MODE) {
			RelativeLayout.LayoutParams currentAdviceImageLayout;
			RelativeLayout.LayoutParams nextAdviceImageLayout;

			// All sizes below are in dp and converted to pixels. Large and xlarge screens get
			// bigger icons; for example, when the value is not 2, the current advice is 125 dp
			// instead of 100 dp.
			if (2 == ForeverMapUtils.getBasicScreenOrientation()) {
				if ((BaseActivity.currentActivity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE ||
						(BaseActivity.currentActivity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
					// Every call inflates a new next-advice panel and adds it to layout_root. Only
					// small/normal screens with orientation value 2 place it beside the current
					// advice; all others place it below.
					initializeNextAdvicePanelAndContent(true);

					currentAdviceImageLayout = new RelativeLayout.LayoutParams((int) ForeverMapUtils.dipToPix(85, BaseActivity.currentActivity), (int) ForeverMapUtils
							.dipToPix(85, BaseActivity.currentActivity));

					nextAdviceImageLayout = new RelativeLayout.LayoutParams((int) ForeverMapUtils.dipToPix(60, BaseActivity.currentActivity), (int) ForeverMapUtils
							.dipToPix(60, BaseActivity.currentActivity));
					nextAdviceImageLayout.setMargins((int) ForeverMapUtils.dipToPix(15, BaseActivity.currentActivity), 0, 0, 0);
				} else {
					initializeNextAdvicePanelAndContent(false);

					currentAdviceImageLayout = new RelativeLayout.LayoutParams((int) ForeverMapUtils.dipToPix(60, BaseActivity.currentActivity), (int) ForeverMapUtils
							.dipToPix(60, BaseActivity.currentActivity));

					nextAdviceImageLayout = new RelativeLayout.LayoutParams((int) ForeverMapUtils.dipToPix(50, BaseActivity.currentActivity), (int) ForeverMapUtils
							.dipToPix(50, BaseActivity.currentActivity));
					nextAdviceImageLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
				}
			} else {

				if ((BaseActivity.currentActivity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE ||
						(BaseActivity.currentActivity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
					initializeNextAdvicePanelAndContent(true);

					currentAdviceImageLayout = new RelativeLayout.LayoutParams((int) ForeverMapUtils.dipToPix(125, BaseActivity.currentActivity), (int) ForeverMapUtils
							.dipToPix(125, BaseActivity.currentActivity));

					nextAdviceImageLayout = new RelativeLayout.LayoutParams((int) ForeverMapUtils.dipToPix(75, BaseActivity.currentActivity), (int) ForeverMapUtils
							.dipToPix(75, BaseActivity.currentActivity));
					nextAdviceImageLayout.setMargins((int) ForeverMapUtils.dipToPix(25, BaseActivity.currentActivity), 0, 0, 0);
				} else {
					initializeNextAdvicePanelAndContent(true);

					currentAdviceImageLayout = new RelativeLayout.LayoutParams((int) ForeverMapUtils.dipToPix(100, BaseActivity.currentActivity), (int) ForeverMapUtils
							.dipToPix(100, BaseActivity.currentActivity));

					nextAdviceImageLayout = new RelativeLayout.LayoutParams((int) ForeverMapUtils.dipToPix(50, BaseActivity.currentActivity), (int) ForeverMapUtils
							.dipToPix(50, BaseActivity.currentActivity));
					nextAdviceImageLayout.setMargins((int) ForeverMapUtils.dipToPix(25, BaseActivity.currentActivity), 0, 0, 0);
				}
			}

			currentAdviceImageLayout.addRule(RelativeLayout.CENTER_VERTICAL);

			if (currentAdviceImage != null) {
				currentAdviceImage.setLayoutParams(currentAdviceImageLayout);
			}
			// searchingForGPSPanel has no null check, so it must already exist. It receives the
			// same layout as the current advice icon, so the GPS icon matches its size.
			View searchingForGPSImageView = searchingForGPSPanel.findViewById(R.id.image_gps);
			searchingForGPSImageView.setLayoutParams(currentAdviceImageLayout);

			if (nextAdviceImageView != null) {
				nextAdviceImageView.setLayoutParams(nextAdviceImageLayout);
			}

			if (isNextAdviceVisible && topNextNavigationPanel != null) {
				// Repeats the placement chosen above for a visible next advice: a 90 dp square
				// aligned right, or a full-width 60 dp strip below the current advice panel.
				if (2 == ForeverMapUtils.getBasicScreenOrientation() && ((BaseActivity.currentActivity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL
						|| (BaseActivity.currentActivity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL)) {
					RelativeLayout.LayoutParams nextAdvicePanelLayout = new RelativeLayout.LayoutParams((int) ForeverMapUtils.dipToPix(90, BaseActivity.currentActivity),
							(int) ForeverMapUtils.dipToPix(90, BaseActivity.currentActivity));

					nextAdvicePanelLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					topNextNavigationPanel.setLayoutParams(nextAdvicePanelLayout);
				} else {
					RelativeLayout.LayoutParams nextAdvicePanelLayout = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.MATCH_PARENT, (int) ForeverMapUtils.dipToPix(60, BaseActivity.currentActivity));
					nextAdvicePanelLayout.addRule(RelativeLayout.BELOW, R.id.navigation_current_advice_panel);
					topNextNavigationPanel.setLayoutParams(nextAdvicePanelLayout);
				}

			}

		}

	}

	/**
	 * Set the next advice panel and its content
	 *
	 * @param isNextAdviceBelowCurrentAdvice
	 *            depending on the screen size, the next advice panel can be below the current advice panel or on the right side
	 */
	public void initializeNextAdvicePanelAndContent(boolean isNextAdviceBelowCurrentAdvice) {
		topNextNavigationPanel = (ViewGroup) BaseActivity.currentActivity.getLayoutInflater().inflate(R.layout.element_navigation_next_advice_panel, null, false);

		RelativeLayout.LayoutParams nextAdvicePanelParams = null;
		if (isNextAdviceBelowCurrentAdvice) {
			nextAdvicePanelParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) ForeverMapUtils.dipToPix(60, BaseActivity.currentActivity));
			nextAdvicePanelParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			nextAdvicePanelParams.setMargins(0, 0, 0, 0);
		} else {
			nextAdvicePanelParams = new RelativeLayout.LayoutParams((int) ForeverMapUtils.dipToPix(90, BaseActivity.currentActivity), (int) ForeverMapUtils.dipToPix(90, BaseActivity.currentActivity));
			nextAdvicePanelParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		}
		((RelativeLayout) BaseActivity.currentActivity.findViewById(R.id.layout_root)).addView(topNextNavigationPanel, nextAdvicePanelParams);

		// The new panel starts hidden. The child views are looked up before setNextAdviceFields so
		// that it fills the new panel's views.
		topNextNavigationPanel.setVisibility(View.GONE);
		nextAdviceDistanceTextView = (TextView) topNextNavigationPanel.findViewById(R.id.next_advice_distance_text);
		nextAdviceStreetNameTextView = (TextView) topNextNavigationPanel.findViewById(R.id.next_advice_street_name_text);
		nextAdviceImageView = (ImageView) topNextNavigationPanel.findViewById(R.id.next_image_turn_advice);

		nextAdviceStreetNameTextView.setTypeface(Typeface.createFromAsset(BaseActivity.currentActivity.getAssets(), "Roboto-Condensed.ttf"));
		setNextAdviceFields();
	}

	/**
	 * Starts the timer for the main navigation screen, which ends when it's stopped by any user action or when one of
	 * the countdownTimers' onFinish methods are executed
	 *
	 * @param taskType the type of the task that is needed to be run on timer end
	 */
	private void startCounterForNavigationScreen(final byte taskType) {
		// Task types: 0 hides the disclaimer, 1 cancels tapping mode, 2 auto-starts navigation
		// with the visible countdown bar, and 3 reaches the destination. Only a start with no
		// timer running shows the bar and handles types 0 and 2.
		if (countDownTimer == null) {
			if (taskType == 2) {
				fadeInWithoutListener(alternateRoutesCountdownBar);
				((TextView) alternateRoutesCountdownBar.findViewById(R.id.description)).setText(BaseActivity.currentActivity.getResources().getString(
						R.string.navigate_auto_start_label));
				((TextView) alternateRoutesCountdownBar.findViewById(R.id.time_measurement)).setText(R.string.second_label);
				alternateRoutesCountdownBar.findViewById(R.id.time_measurement).setVisibility(View.VISIBLE);
				alternateRoutesCountdownBar.findViewById(R.id.remaining_time).setVisibility(View.VISIBLE);
			}

			int taskDuration;
			if (taskType == 3) {
				// Type 3 is a short 3000 ms delay. All other types wait 10000 ms, with a tick
				// every 1000 ms.
				taskDuration = 3000;
			} else {
				taskDuration = 10000;
			}

			countDownTimer = new CountDownTimer(taskDuration, 1000) {

				@Override
				public void onTick(long l) {
					if (taskType == 2 && alternateRoutesCountdownBar != null) {
						TextView remainingTime = ((TextView) alternateRoutesCountdownBar.findViewById(R.id.remaining_time));
						if (remainingTime != null) {
							// Integer division truncates, so 9999 ms left shows "9". The bar
							// therefore counts 9 down to 1 rather than starting at 10.
							remainingTime.setText("" + l / 1000);
						}
					}
				}

				@Override
				public void onFinish() {
					// The reference is cleared before the task runs. The task can then start a new
					// counter, and stopCounterForMainDriveScreen does not act on a timer that has
					// already finished.
					countDownTimer = null;

					if (taskType == 2) {
						if (BaseActivity.currentActivity instanceof MapWorkflowActivity) {
							startNavigation();
						}
					} else if (taskType == 1) {
						// Tapping mode is only cancelled while a navigation is still under way and
						// the destination has not been reached.
						if (!NAVIGATION_DESTINATION_REACHED && NAVIGATION_DRIVE_MODE) {
							cancelTappingMode();
						}
					} else if (taskType == 0) {
						cancelNoPositionAndNavigationDisclaimer();
					} else if (taskType == 3) {
						reachDestination();
					}
				}
			}.start();
		} else {
			// A timer already exists here, so the field is pointed at a new one. This path has no
			// tick display, and only types 1 and 3 do anything when it finishes.
			int timeToFinish;
			if (taskType == 3) {
				timeToFinish = 3000;
			} else {
				timeToFinish = 10000;
			}
			countDownTimer = new CountDownTimer(timeToFinish, 1000) {
				@Override
				public void onTick(long l) {
				}

				@Override
				public void onFinish() {
					countDownTimer = null;

					if (taskType == 1) {
						if (!NAVIGATION_DESTINATION_REACHED && NAVIGATION_DRIVE_MODE) {
							cancelTappingMode();
						}
					} else if (taskType == 3) {
						reachDestination();
					}
				}
			}.start();

		}
	}

	/**
	 * Stops and resets the main drive screen counter
	 */
	public void stopCounterForMainDriveScreen() {
		// UI refresh happens only when a running timer was actually cancelled. It is skipped while
		// the ferries screen is up.
		if (countDownTimer != null) {
			countDownTimer.cancel();
			countDownTimer = null;

			if (!FERRIES_SCREEN) {
				updateUIAfterStoppingCounter();
			}
		}
	}

	/**
	 * Initializes the gps timeout thread
	 */
	private void initializeGPSThread() {

		// Polls every 5000 ms until gpsThreadCondition is cleared or navigation finishes. Both
		// flags are volatile, so changes made on other threads are seen by this loop. gpsPosition
		// must be non-null before the thread starts.
		gpsTimeOutThread = new Thread(new Runnable() {
			@Override
			public void run() {
				while (gpsThreadCondition && !navigationFinished) {
					// since location updates should already have arrived,
					// check if they are late

					int deltaTime = (!gpsPosition.getProvider().equals(LocationManager.GPS_PROVIDER) && !gpsPosition.getProvider().equals("fused")) ? 15000 : 10000;
					// Position is stale after 15000 ms for providers other than GPS and "fused",
					// and after 10000 ms for those two. With the 5000 ms poll, the panel can
					// appear up to about 5 s after that limit.
					if (System.currentTimeMillis() - lastGpsUpdateTime > deltaTime) {

						// Views may only be changed on the UI thread, so the panel switch is
						// posted there.
						BaseActivity.currentActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {

								gpsIsWorking = false;
								// show the searching for GPS panel
								if (!SETTINGS_MODE && !PANNING_MODE && !TAPPING_MODE && !OVERVIEW_MODE &&
										postNavigationScreen.getVisibility() != View.VISIBLE && !ROUTE_INFO_MODE
										&& !ROADBLOCK_MODE && !MAIN_REPORT_MODE && !reRoutingStarted) {
									removeBottomAndLeftPanels();

									if (!FREE_DRIVE_MODE) {
										removeTopPanels();
										removeBottomPanels();
										setCurrentAndNextAdvicesHeight();
									} else {
										fadeOutWithoutListener(freeDriveCurrentStreetPanel);
										setFreeDrivePanelsParams();
									}

									fadeInWithoutListener(searchingForGPSPanel);
									setLoadingIndicatorBottomOrAboveETAPossition();
									setDebugOverlayPosition(R.id.navigation_gps_panel);
									if (!mapApp.isNavigationFirstTime() || !mapApp.isFreeDriveFirstTime()) {
										searchingForGPSPanel.bringToFront();
									}
									showDropShadow(false);
								}
							}
						});
					}

					try {
						Thread.sleep(5000);
					} catch (InterruptedException exp) {
						// An interrupt does not end the loop. Only the two flags do.
						exp.printStackTrace();
					}
				}
			}
		});
	}

	/**
	 * Hides the No position and Navigation disclaimer
	 */
	public void cancelNoPositionAndNavigationDisclaimer() {
		if (DRIVE_MODE) {
			if (!FREE_DRIVE_MODE) {
				// navigation
				mapApp.setNavgationFirstTimePassed();

				if (isNextAdviceVisible && topCurrentNavigationPanel != null) {
					topCurrentNavigationPanel.bringToFront();
				}

			} else {
				// free drive
				if (freeDriveStartedFromMenu) {
					mapApp.setFreeDriveFirstTimePassed();
					freeDriveStartedFromMenu = false;
				}
			}
		} else {
			// Outside drive mode this only ends the waiting-for-GPS state. The keep-screen-on flag
			// follows the "allowScreenTimeout" preference exactly as written.
			WAITING_FOR_GPS_MODE = false;
			if (preferences.getBooleanPreference("allowScreenTimeout")) {
				BaseActivity.currentActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			} else {
				BaseActivity.currentActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		}
        // Inflated when missing so the hide and remove below always have a view to act on.
        if (null == noPositionAndNavigationDisclaimer) {
            noPositionAndNavigationDisclaimer = (ViewGroup) BaseActivity.currentActivity.getLayoutInflater().inflate(R.layout.disclaimer_screen_first_start_activity, null, false);
        }

		if (null != noPositionAndNavigationDisclaimer) {

			noPositionAndNavigationDisclaimer.setVisibility(View.GONE);
		}
		// The disclaimer is only removed from the layout once both the navigation and the free
		// drive first-time flags have passed. Until then it stays attached but hidden.
		if (!mapApp.isNavigationFirstTime() && !mapApp.isFreeDriveFirstTime()) {

			RelativeLayout parentLayout = (RelativeLayout) BaseActivity.currentActivity.findViewById(R.id.layout_root);

			if (parentLayout != null) {
				parentLayout.removeView(noPositionAndNavigationDisclaimer);
			}
		}

		stopCounterForMainDriveScreen();
	}

	/**
	 * Returns the navigation current distance
	 */
	public long getNavigationCurrentDistance() {
		return navigationCurrentDistance;
	}

	/**
	 * Stops the counter, marks the navigation as finished and exits drive mode
	 */
	private void exitNavigationWhenNotificationsFinish() {

		stopCounterForMainDriveScreen();
		// Set before exiting so the GPS timeout loop stops on its next check.
		navigationFinished = true;

		BaseActivity.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				exitDriveMode();
			}
		});
	}

	/**
	 * Blocks the notifications until the navigation UI load complete or the
	 * specific timeout elapses
	 */
	private void blockNotificationWhileNavigationUILoading() {
		// Waits in 10 ms steps until the navigation UI reports itself loaded, but gives up after
		// 10000 ms and returns even if it never loaded. Interrupts are ignored and the loop keeps
		// going, so only the flag or the timeout ends it.
		long timeStartBlock = System.currentTimeMillis();
		while (!navigationUILoaded && (System.currentTimeMillis() - timeStartBlock) < 10000) {
			// wait() must hold this object's monitor. It also releases the monitor while waiting,
			// so other synchronized code on this instance can run between checks.
			synchronized (this) {
				try {
					Logging.writeLog("NavigationWorkflow", "Wait for navigation UI to complete !!!", 0);
					wait(10);
				} catch (InterruptedException ignored) {
				}
			}
		}
	}

	/**
	 * Initialize the route cells with some default fields and start the
	 * animations for spinner
	 */
	public void animateCells() {
		// The first cell starts selected and shows fake progress instead of a spinner. The other
		// two spin until updateCell stops them.
		initializeCell(firstCell, true);
		firstCell.setBackgroundResource(R.drawable.ab_transparent_light_holo_selected);
		firstCell.findViewById(R.id.spinner).setVisibility(View.GONE);
		firstCell.findViewById(R.id.first_fake_progress_holder).setVisibility(View.VISIBLE);

		ArrayList<ImageView> spinners = new ArrayList<>();
		spinners.add((ImageView) secondCell.findViewById(R.id.spinner));
		spinners.add((ImageView) thirdCell.findViewById(R.id.spinner));
		for (ImageView imageSpin : spinners) {
			Animation anim = AnimationUtils.loadAnimation(BaseActivity.currentActivity, R.anim.map_loading_rotate);
			// Overrides the resource duration, so one rotation takes 1500 ms.
			anim.setDuration(1500);

			imageSpin.setVisibility(View.VISIBLE);
			imageSpin.clearAnimation();
			imageSpin.startAnimation(anim);
		}
		initializeCell(secondCell, false);
		initializeCell(thirdCell, false);
	}

	/**
	 * Performed when user taps on a route cell
	 *
	 * @param v
	 *            The cell that is tapped
	 */
	public void setCellSelected(View v) {
		// Tapping the already selected cell does nothing. The very first selection only colours
		// the cell and starts no countdown.
		if (previousAlternative != v) {
			if (previousAlternative != null) {
				// unselect previous one
				setColors(previousAlternative, false);

				// CLICKED_ROUTE_ID is used as an index into routeIds, so it must stay below the
				// list size.
				if (showAvoidFerriesScreen(preferences.getBooleanPreference("avoidFerries"), routeIds.get(CLICKED_ROUTE_ID))) {
					initAvoidFerriesScreen();
				}
				// The auto-start countdown restarts only after every route is calculated.
				// FERRIES_SCREEN is read after the ferries screen may have been set up, so that
				// screen suppresses the countdown.
				if (allRoutesCalculated) {
					if (countDownTimer != null) {
						stopCounterForMainDriveScreen();
					}

					if (!FERRIES_SCREEN) {
						startCounterForNavigationScreen((byte) 2);
					}
				}
			}
			// select current cell
			setColors(v, true);
			previousAlternative = v;
		}
	}

	/**
	 * Updates the cell with the new data upon calculation completion
	 *
	 * @param cell
	 *            the updated cell
	 * @param time
	 *            route time
	 * @param distance
	 *            route distance
	 */
	public void updateCell(View cell, String time, String distance) {
		TextView routeTime = (TextView) cell.findViewById(R.id.time_text);
		TextView routeDistance = (TextView) cell.findViewById(R.id.distance_text);
		ImageView spinner = (ImageView) cell.findViewById(R.id.spinner);

		spinner.clearAnimation();
		spinner.setVisibility(View.GONE);

		// display the hidden cell content
		cell.findViewById(R.id.text_holder).setVisibility(View.VISIBLE);
		routeTime.setVisibility(View.VISIBLE);
		routeDistance.setVisibility(View.VISIBLE);

		routeTime.setText(time);
		routeDistance.setText(distance);

		// numberOfRoutes counts the routes finished so far, including this cell. At 1 or 2 the
		// fake progress moves to the next cell; at 3 it is simply hidden. Any other value only
		// fills in the text.
		switch (numberOfRoutes) {
			case 1:
				cell.findViewById(R.id.first_fake_progress_holder).setVisibility(View.GONE);

				ImageView spinnerNextCell = (ImageView) secondCell.findViewById(R.id.spinner);
				spinnerNextCell.clearAnimation();
				spinnerNextCell.setVisibility(View.GONE);

				secondCell.findViewById(R.id.second_fake_progress_holder).setVisibility(View.VISIBLE);
				currentPercentage = (TextView) secondCell.findViewById(R.id.progress);
				updateFakeProgressIndicators();
				break;
			case 2:
				cell.findViewById(R.id.second_fake_progress_holder).setVisibility(View.GONE);

				ImageView lastSpinner = (ImageView) thirdCell.findViewById(R.id.spinner);
				lastSpinner.clearAnimation();
				lastSpinner.setVisibility(View.GONE);

				thirdCell.findViewById(R.id.third_fake_progress_holder).setVisibility(View.VISIBLE);

				currentPercentage = (TextView) thirdCell.findViewById(R.id.progress);
				updateFakeProgressIndicators();
				break;

			case 3:
				cell.findViewById(R.id.third_fake_progress_holder).setVisibility(View.GONE);
				break;
		}
	}

	/**
	 * Method that initializes the route cell in it's default state
	 *
	 * @param cell
	 *            the cell to be updated
	 * @param setSelected
	 *            flag indicated if the cell is selected or not
	 */
	public void initializeCell(View cell, boolean setSelected) {
		cell.setVisibility(View.VISIBLE);
		setColors(cell, setSelected);

		// Time and distance stay hidden until updateCell fills them in.
		cell.findViewById(R.id.time_text).setVisibility(View.GONE);
		cell.findViewById(R.id.distance_text).setVisibility(View.GONE);
	}

}
