package com.zentatec.forevermapngtrial.ui.navigation;

import android.content.res.Resources;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.Toast;
import com.zentatec.forevermapngtrial.R;
import com.zentatec.forevermapngtrial.application.ApplicationPreferences;
import com.zentatec.forevermapngtrial.application.ForeverMapApplication;
import com.zentatec.forevermapngtrial.http.sync.SendRatingTask;
import com.zentatec.forevermapngtrial.map.CustomMapOperations;
import com.zentatec.forevermapngtrial.model.Place;
import com.zentatec.forevermapngtrial.ui.activity.BaseActivity;
import com.zentatec.forevermapngtrial.ui.activity.MapWorkflowActivity;
import com.zentatec.forevermapngtrial.util.ComputingDistance;
import com.zentatec.forevermapngtrial.util.Logging;
import com.zentatec.forevermapngtrial.util.NetworkUtils;
import com.zentatec.ngx.SKPosition;
import com.zentatec.ngx.map.SKMapSurfaceView;
import com.zentatec.ngx.navigation.SKNavigationListener;
import com.zentatec.ngx.poitracker.SKPOITrackerListener;
import java.text.DecimalFormat;

public class NavigationWorkflow implements SKNavigationListener, SKPOITrackerListener {

	/**
	 * the start position of the navigation
	 */
	public SKPosition startNavigationPlace;

	/**
	 * is the pre-navigation screen visible
	 */
	public static boolean PRE_NAVIGATION_MODE = false;

	/**
	 * in this mode the pre-navigation & post-navigation screen are removed
	 */
	public static boolean FREE_DRIVE_MODE = false;

	/**
	 * if the user choose free drive while app waits for gps fix
	 */
	public static boolean DRIVE_MODE_REQUESTED = false;

	/**
	 * is the post-navigation screen visible
	 */
	public static boolean POST_NAVIGATION_SCREEN_VISIBLE = false;

	/**
	 * is the app waiting for a gps fix
	 */
	public static boolean WAITING_FOR_GPS_MODE = false;

	/**
	 * true if home address was add as starting point
	 */
	public static boolean homeAddSetAsStartingPoint;

	/**
	 * the index of the clicked route in the result list
	 */
	public static byte CLICKED_ROUTE_ID = 0;

	public int numberOfRoutes;

	/**
	 * is the route completed
	 */
	private static boolean FIRST_ROUTE_COMPLETE = false;

	/**
	 * used for interpolation second stage
	 */
	private volatile boolean navigationFinished;

	/**
	 * used for interpolation first stage
	 */
	private volatile boolean gpsIsWorking;

	/**
	 * check if navigation views were loaded
	 */
	private volatile boolean navigationUILoaded;

	private Resources res;

	private ForeverMapApplication mapApp;

	private RelativeLayout loadingIndicator;

	public Place naviDestinationPlace;

	private ViewGroup alternateRoutesCountdownBar;

	private ViewGroup alternateRoutesTopBar;

	/**
	 * the map view
	 */
	public SKMapSurfaceView mapView;

	private ViewGroup mapControls;

	/**
	 * application preferences
	 */
	private ApplicationPreferences preferences;

	/**
	 * waiting time(gps fix)
	 */
	private long sleepTimeFactor;

	/**
	 * the navigation ending latitude
	 */
	private double navigationDestinationLatitude;

	/**
	 * the navigation ending longitude
	 */
	private double navigationDestinationLongitude;

	/**
	 * the navigation start latitude
	 */
	private double navigationStartLatitude;

	/**
	 * the navigation start longitude
	 */
	private double navigationStartLongitude;

	/**
	 * the rating bar from the top
	 */
	private RatingBar navigationRatingBar;

	/**
	 * adjust pre-navigation fake progress
	 */
	private Runnable fakeProgressCounter;

	/**
	 * start or restart the navigation process
	 *
	 * @param destinationPlace
	 *            the destination address
	 */
	public void startPreNavigation(final Place destinationPlace) {
		// Remove speed cams data before initializing the pre-navigation
		CustomMapOperations.getInstance().clearSpeedCamsInMapView();
		// reset the value to false
		DRIVE_MODE_REQUESTED = false;

		// reset selected index for route calculation
		MapWorkflowActivity.routeSelected = false;

		// reset CLICKED_ROUTE_ID
		CLICKED_ROUTE_ID = 0;
		// These flags are static and outlive a single navigation, so each restart resets them.
		FIRST_ROUTE_COMPLETE = false;

		View searchButton = BaseActivity.currentActivity.findViewById(R.id.menu_quick_search_button);
		// The search button is only hidden when it is currently shown; a missing view is ignored.
		if (null != searchButton && searchButton.getVisibility() == View.VISIBLE) {
			searchButton.setVisibility(View.GONE);
		}

		// In simulation the stored home place is the start when present; otherwise, and always
		// outside simulation, the current position is used.
		if (preferences.getStringPreference("navigationType").equals("Simulation")) {
			// get the start address from preferences
			Place homePlace = Place.getFromPreferenceString(mapApp.getApplicationPreferences().getStringPreference("userHomePlace"));
			if (homePlace != null) {
				startNavigationPlace = new SKPosition(homePlace.getLatitude(), homePlace.getLongitude());
				homeAddSetAsStartingPoint = true;
			} else {
				startNavigationPlace = BaseActivity.getCurrentPosition();
				// The current position may be null here, which makes the GPS wait fall back to its
				// longest value.
				homeAddSetAsStartingPoint = false;
			}
		} else {
			// start from the current position
			startNavigationPlace = BaseActivity.getCurrentPosition();
			homeAddSetAsStartingPoint = false;
		}

		// prevent the display from being dimmed
		BaseActivity.currentActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// All view changes run on the UI thread; startNavigationPlace is already chosen above, so
		// the distance check inside reads the new start.
		BaseActivity.currentActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				numberOfRoutes = 0;
				FREE_DRIVE_MODE = false;

				initViews(true);

				// set the waiting time for the gps fix (intermediate stage)
				if (null != startNavigationPlace) {
					// The cast to int drops the fractional part of the air distance before it is
					// compared with the bands below.
					int distance = (int) ComputingDistance.getAirDistance(startNavigationPlace.getLongitude(), startNavigationPlace.getLatitude(),
							destinationPlace.getLongitude(), destinationPlace.getLatitude());
					// Farther destinations get a longer GPS-fix wait. For example, a distance of
					// 500000 falls in the second band and gives 130; anything from 2000000 up
					// gives 200, the same as an unknown start position.
					if (distance < 300000) {
						sleepTimeFactor = 20;
					} else if (distance < 1000000) {
						sleepTimeFactor = 130;
					} else if (distance < 2000000) {
						sleepTimeFactor = 160;
					} else {
						sleepTimeFactor = 200;
					}
				} else {
					// if current position is unknown as this point
					sleepTimeFactor = 200;
				}

				// show the progress bar, the calculating route label and hide action bar image view

				((BaseActivity) BaseActivity.currentActivity).setActivityTitle(res.getString(R.string.route_calculating_label));

				// align the loading indicator to the bottom right corner
				RelativeLayout.LayoutParams loadingIndLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				loadingIndLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				loadingIndLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				loadingIndicator.setLayoutParams(loadingIndLayoutParams);
				// calculating route starting
				WAITING_FOR_GPS_MODE = false;
				navigationUILoaded = false;
				navigationFinished = false;
				// These flags are written before the progress thread is started, so that thread
				// sees the values for this navigation run.
				PRE_NAVIGATION_MODE = true;

				// hide the custom POI pins from the map
				CustomMapOperations.getInstance().hideCustomPois();
				setBottomProgressVisiblity(true);
				alternateRoutesCountdownBar.setVisibility(View.VISIBLE);
				gpsIsWorking = true;
				POST_NAVIGATION_SCREEN_VISIBLE = false;
				// timer for loading indicator
				new Thread(fakeProgressCounter).start();

				((BaseActivity) BaseActivity.currentActivity).showBackButton(true);
				if (BaseActivity.currentActivity instanceof MapWorkflowActivity) {
					((MapWorkflowActivity) BaseActivity.currentActivity).setMapToNorth();
					((MapWorkflowActivity) BaseActivity.currentActivity).setNorthIndicator(false);
				}

				// disable turnable map
				mapView.setTurnableMap(false);

				// fade out map controls
				fadeOutWithoutListener(mapControls);

				// The destination is stored before the route end and the backend pre-navigation
				// are updated.
				naviDestinationPlace = destinationPlace;

				updateRouteEnd(true);

				setBackendPreNavigation(startNavigationPlace, destinationPlace);

				fadeInWithoutListener(alternateRoutesTopBar);
				animateCells();

				// check if driving mode is on
				SettingsContentObserver mSettingsContentObserver = new SettingsContentObserver(new Handler());
				BaseActivity.currentActivity.getApplicationContext().getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true,
						mSettingsContentObserver);

				if (null != navigationRatingBar) {

					// The previous trip's rating is cleared before the new listener is attached,
					// so the reset is not reported through it.
					navigationRatingBar.setRating(0.0f);
					navigationRatingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
						@Override
						public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
							// Only positive ratings are sent, so a rating of zero, such as the
							// reset above, never reaches the backend.
							if (rating > 0) {
								sendNavigationUserRate(rating);
							}
						}
					});
				}

				// set debug overlay position
				setDebugOverlayPosition(R.id.alternate_top);
			}

		});
	}

	/**
	 * sending navigation rating to backend
	 *
	 * @param rate
	 *            the rating from user
	 */
	private void sendNavigationUserRate(float rate) {
		Logging.writeLog("NavigationWorkflow", "sendNavigationUserRate rate= " + rate, 0);
		// Sending needs both the app's online status and a working connection; otherwise the user
		// only gets a toast and nothing is sent.
		if (NetworkUtils.isApplicationInOnlineStatus(BaseActivity.currentActivity) && NetworkUtils.isInternetAvailable(BaseActivity.currentActivity)) {
			// format the coordinates for the rate
			DecimalFormat coordsDecimalForm = new DecimalFormat("0.0000");
			try {
				// The default-locale DecimalFormat rounds each coordinate to four decimals, e.g.
				// 46.77123 becomes "46.7712". Where the locale writes a comma as the decimal
				// separator, Double.valueOf cannot parse the text and the catch below sends the
				// unrounded values instead.
				new SendRatingTask(rate, Double.valueOf(coordsDecimalForm.format(navigationDestinationLatitude)), Double.valueOf(coordsDecimalForm
						.format(navigationDestinationLongitude)), Double.valueOf(coordsDecimalForm.format(navigationStartLatitude)), Double.valueOf(coordsDecimalForm
						.format(navigationStartLongitude))).execute();
			} catch (NumberFormatException e) {
				// format was not successfully
				new SendRatingTask(rate, navigationDestinationLatitude, navigationDestinationLongitude, navigationStartLatitude, navigationStartLongitude).execute();
			}
		} else {
			Toast.makeText(BaseActivity.currentActivity, res.getString(R.string.rating_failed), Toast.LENGTH_LONG).show();
			Logging.writeLog("NavigationWorkflow", "sendNavigationUserRate Rating failed! No internet or app in offline mode!" + rate, 0);
		}

		// The post-navigation screen is removed whether or not the rating could be sent.
		removePostNavigationScreen(false);
	}
}
