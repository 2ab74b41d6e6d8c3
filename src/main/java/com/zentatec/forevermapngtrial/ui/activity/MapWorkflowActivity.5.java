package com.zentatec.forevermapngtrial.ui.activity;
import android.hardware.SensorEventListener;
import android.os.Environment;
import android.os.Handler;
import android.text.format.DateFormat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.zentatec.forevermapngtrial.R;
import com.zentatec.forevermapngtrial.application.ApplicationPreferences;
import com.zentatec.forevermapngtrial.application.ForeverMapApplication;
import com.zentatec.forevermapngtrial.location.LocationProviderController;
import com.zentatec.forevermapngtrial.map.CustomMapOperations;
import com.zentatec.forevermapngtrial.model.Place;
import com.zentatec.forevermapngtrial.ui.custom.view.OverlayItem;
import com.zentatec.forevermapngtrial.ui.navigation.NavigationWorkflow;
import com.zentatec.forevermapngtrial.util.ForeverMapUtils;
import com.zentatec.forevermapngtrial.util.GeocoderListener;
import com.zentatec.forevermapngtrial.util.Logging;
import com.zentatec.forevermapngtrial.util.NetworkUtils;
import com.zentatec.forevermapngtrial.util.SkbGeocoder;
import com.zentatec.ngx.SKMapsDownloadListener;
import com.zentatec.ngx.SKMetaDataListener;
import com.zentatec.ngx.SKPosition;
import com.zentatec.ngx.map.SKMapSurfaceListener;
import com.zentatec.ngx.map.SKMapSurfaceView;
import com.zentatec.ngx.routing.SKRouteListener;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

/**
 * Activity displaying the map. It handles map mode switching (follower,
 * compass and normal), search result and routing overlay handling, position
 * updates with first-fix centering, logging, and teardown on destroy.
 */
public class MapWorkflowActivity extends BaseActivity implements SKRouteListener, SKMapSurfaceListener,
	SKMetaDataListener, SKMapsDownloadListener, SensorEventListener {

	/**
	 * value representing the current sensor value for the compass
	 */
	private float currentCompassValue;

	/**
	 * <code>true</code> if application data was cleared
	 */
	private volatile boolean applicationDataWasCleared;

	/**
	 * true if map was already loaded
	 */
	private boolean mapAlreadyLoaded;

	/**
	 * used for getting and saving application preferences
	 */
	private ApplicationPreferences appPrefs;

	/**
	 * the current map mode
	 */
	private byte currentMapMode = 0;

	/**
	 * Sets if the application started navigation by clicking on the 'start
	 * navigation' button in the routing mode
	 */
	public boolean startingNavigation = false;

	/**
	 * element that shows when put on the map at a specific position, a popup
	 * with information about the place/address that was tapped
	 */
	private OverlayItem mapPopup;

	/**
	 * Used to track map tiles downloading
	 */
	private Handler mapTilesDownloadingHandler;

	/**
	 * Holds the places shown in browse mode
	 */
	private List<Place> addressPlaces;

	/**
	 * shows the index of the current address - used when the user is in browse
	 * mode
	 */
	private int currentItem;

	/**
	 * defines if the map can be centered to the current position of the user
	 */
	public static volatile boolean centerMapToUserGPSPosition;

	/**
	 * time when the location updates were started. used to measure the time
	 * until the first position is received
	 */
	public static long startLocationUpdatesTime;

	/**
	 * reference to the layout belonging to the routing mode screen
	 */
	private RelativeLayout routingOverlay;

	/**
	 * reference to the application singleton object
	 */
	private ForeverMapApplication mapApp;

	/**
	 * true if we have obtained an initial gps position
	 */
	private boolean gpsPosReceived;

	/**
	 * reference to the app button used for closing the search results
	 * displayed on the map
	 */
	private ImageButton clearSearchResultsButton;

	/**
	 * used to identify which POI was tapped
	 */
	public static Place poiTapped;

	/**
	 * Reset to 0 whenever the routing UI elements are removed.
	 */
	private int routeLength;

	/**
	 * flag that shows if a routing point should be selected
	 */
	private boolean shouldSelectRoutingPoint;

	/**
	 * flag that tells if beginNavigation() needs to be performed as soon as a
	 * position is received
	 */
	private boolean mustReceivePositionToStartNavi;

	/**
	 * flag that tells if beginFreeDrive() needs to be performed as soon as a
	 * position is received
	 */
	private boolean mustReceivePositionToStartFreeDrive;

	/**
	 * Destination place used when navigation begins
	 */
	private Place placeToNavigate;

	/**
	 * Specifies if the map popup should be on the upper or lower side of the
	 * map for the marker
	 */
	private boolean shouldBeUp;
	/**
	 * Reference to the position me button
	 */
	private ImageView positionMeButton;

	/**
	 * reference to the back button located in the action bar
	 */
	private ImageButton previousActivityButton;

	/**
	 * reference to the map
	 */
	private SKMapSurfaceView mapView;

    /**
     * Tells if the position has been obtained
     */
    private volatile boolean positionObtained;

	/**
	 * computes the duration of the smooth centering depending on the current
	 * zoom level, at least 1000 ms
	 */
	private int computeSmoothCenteringDuration() {
		// Linear in zoom and clamped to at least 1000 ms. For example, zoom 10 gives 233 * 6 =
		// 1398 ms, while zoom 13 gives 699 ms and is raised to 1000. At zoom 16 or more the
		// product is zero or negative, so the result is always 1000.
		int duration = (int) (233.0F * (16.0F - mapView.getZoomLevel()));
		if (duration < 1000) {
			duration = 1000;
		}
		return duration;
	}

	/**
	 * method called when the application mode switched to Follower mode
	 */
	private void setMapInFollowerMode() {
		// Below zoom 16 the map zooms in to 16 over the computed duration. At 16 or more it keeps
		// its zoom and takes a fixed 1500 ms.
		if (mapView.getZoomLevel() < 16.0F) {
			mapView.centerMapOnCurrentPositionSmooth(16.0F, computeSmoothCenteringDuration());
		} else {
			mapView.centerMapOnCurrentPositionSmooth(mapView.getZoomLevel(), 1500);
		}
		mapView.setMapFollowerMode((byte) 1);
		Toast.makeText(this, getResources().getString(R.string.follower_mode_toast), Toast.LENGTH_SHORT).show();
		positionMeButton.setImageResource(R.drawable.icons_positioner_follow);
		((ForeverMapApplication) getApplicationContext()).setMapMode((byte) 1);
		refreshScaleView();
	}

	/**
	 * method called when the application mode switched to Compass mode
	 */
	private void setMapInCompassMode() {
		ForeverMapApplication mapApp = (ForeverMapApplication) getApplicationContext();
		ApplicationPreferences preferences = mapApp.getApplicationPreferences();
		if (!isNorthIndicatorVisible) {
			setNorthIndicator(true);
		}
		// the map has to be turnable in compass mode
		if (!preferences.getBooleanPreference("turnableMap")) {
			preferences.setPreference("turnableMap", true);
			preferences.savePreferences();
			mapView.setTurnableMap(true);
		}
		Toast.makeText(this, getResources().getString(R.string.compass_mode_toast), Toast.LENGTH_SHORT).show();
		mapView.setMapFollowerMode((byte) 2);
		mapView.rotateMapSmoothWithAngle(currentCompassValue, 1000);
		positionMeButton.setImageResource(R.drawable.icons_positioner_compass);
		((ForeverMapApplication) getApplicationContext()).setMapMode((byte) 2);
	}

	/**
	 * method called when the application mode switched to Normal mode
	 */
	public void setMapInNormalMode(boolean shouldShowToastMessage) {
		if (shouldShowToastMessage) {
			Toast.makeText(this, getResources().getString(R.string.static_mode_toast), Toast.LENGTH_SHORT).show();
		}
		mapView.setMapFollowerMode((byte) 0);
		setMapToNorth();
		setNorthIndicator(false);
		positionMeButton.setImageResource(R.drawable.icons_positioner_regular);
		((ForeverMapApplication) getApplicationContext()).setMapMode((byte) 0);
		// Of the three mode setters, only this one writes currentMapMode.
		currentMapMode = 0;
	}

	/**
	 * clears the search results from map
	 */
	private void clearSearchResultsFromMap() {
		// The popup and the horizontal list are hidden only when the tapped POI is one of the
		// search results. The results themselves are cleared in every case.
		if (mapApp.getSearchResults().containsValue(poiTapped)) {
			if (mapPopup != null && mapPopup.getVisibility() == View.VISIBLE) {
				mapPopup.setVisibility(View.GONE);
				mapPopup.setInflated(false);
			}
			if (horizontalListLayout != null && horizontalListLayout.getVisibility() == View.VISIBLE) {
				horizontalListLayout.setVisibility(View.GONE);
			}
		}

		CustomMapOperations.getInstance().clearSearchResults(true);
		previousActivityButton.setVisibility(View.GONE);
		clearSearchResultsButton.setVisibility(View.GONE);
	}

	/**
	 * hides the used routing elements
	 */
	private void deleteRoutingUIElements() {
		routingOverlay.setVisibility(View.GONE);
		routeLength = 0;
		findViewById(R.id.start_navigation).setVisibility(View.GONE);

		// reposition the popup if it is shown over a routing end point
		if (mapPopup.getVisibility() == View.VISIBLE) {
			boolean isPopupOverGreyPin = false;
			if (CustomMapOperations.getInstance().getTemporaryPlace() != null
					&& poiTapped.isInSameLocation(CustomMapOperations.getInstance().getTemporaryPlace())) {
				isPopupOverGreyPin = true;
			}

			boolean isPopupOverRouteEnd = false;

			if (poiTapped.isInSameLocation(mapApp.getStartRoutingPlace())
					|| poiTapped.isInSameLocation(mapApp.getDestinationRoutingPlace())) {
				isPopupOverRouteEnd = true;
			}

			// Only a popup over the start or destination pin that is not also the grey temporary
			// pin is moved, and it is then forced below the pin.
			if (isPopupOverRouteEnd && !isPopupOverGreyPin) {
				// gpsToScreen takes longitude first and returns the screen x in m[0] and y in
				// m[1].
				double m[] = mapView.gpsToScreen(poiTapped.getLongitude(), poiTapped.getLatitude());
				shouldBeUp = false;
				updateMapPoiPopup(shouldBeUp, (float) m[0], (float) m[1]);
			}
		}

		// Actions 9, 10, 11, 13 and 26 start navigation or free drive in drawOnMapIfNeeded, so the
		// quick search must stay hidden for them.
		if (!startingNavigation && ForeverMapApplication.connectActivitiesToMapAction != 10
				&& ForeverMapApplication.connectActivitiesToMapAction != 9
				&& ForeverMapApplication.connectActivitiesToMapAction != 11
				&& ForeverMapApplication.connectActivitiesToMapAction != 13
				&& ForeverMapApplication.connectActivitiesToMapAction != 26) {
			setQuickSearchVisible();
		}
		// Both flags are reset on every call, whether or not the quick search was shown.
		startingNavigation = false;
		shouldSelectRoutingPoint = false;
	}

	/**
	 * Updates the map popup according to the coordinates given as parameter and if it should be above or below
	 * the pin
	 *
	 * @param shouldBeUp
	 * @param x
	 * @param y
	 */
	private void updateMapPoiPopup(boolean shouldBeUp, float x, float y) {
		if (mapPopup != null) {
			mapPopup.setScreenCoordinates(x, y, shouldBeUp);
		}
	}

	/**
	 * Checks if the application was called from a different activity/fragment and draws on the map according to the
	 * calls made
	 */
	private void drawOnMapIfNeeded() {
		// draw according to action
		if (ForeverMapApplication.connectActivitiesToMapAction != 0) {

			// show the quick search if the routing overlay is not visible
			if (routingOverlay.getVisibility() != View.VISIBLE) {
				// The quick search is shown first; several cases below hide it again.
				setQuickSearchVisible();
			}

			//perform the tasks according to the action
			switch (ForeverMapApplication.connectActivitiesToMapAction) {

				// show the popup for the given place
				case 1:
					// Every case that reads connectActivitiesToMap.get(0) needs that list to hold
					// at least one place.
					requestNotifyTapOnPOI(mapApp.connectActivitiesToMap.get(0), false, false, false);
					break;

				// show the place with the search results and check the country for the purchase dialog
				case 2:
					requestNotifyTapOnPOI(mapApp.connectActivitiesToMap.get(0), false, true, false);
					getCountryCodeForCoordinatesAndShowPurchasePushersDialog((float) mapApp.connectActivitiesToMap
							.get(0).getLatitude(), (float) mapApp.connectActivitiesToMap.get(0).getLongitude());
					break;

				// open map and draw search results
				case 3:
					drawAddressSearchArray(mapApp.connectActivitiesToMap, true);
					break;

				// hide the quick search and draw the non final search results
				case 4:
					setQuickSearchGone();
					drawAddressSearchArray(mapApp.connectActivitiesToMap, false);
					break;

				// show the place with a temporary grey pin
				case 5:
					requestNotifyTapOnPOI(mapApp.connectActivitiesToMap.get(0), true, false, true);
					break;

				// show the place with a grey pin together with the search results
				case 6:
					CustomMapOperations.getInstance().drawGreyPinOnMap(
							mapApp.connectActivitiesToMap.get(0).getLongitude(),
							mapApp.connectActivitiesToMap.get(0).getLatitude());
					requestNotifyTapOnPOI(mapApp.connectActivitiesToMap.get(0), true, true, true);
					break;

				// show the place together with the search results
				case 7:
					requestNotifyTapOnPOI(mapApp.connectActivitiesToMap.get(0),
							mapApp.connectSearchMapButtonToMapDrawTempPlaceFlag, true, false);
					break;

				// redraw route
				case 8:
					setQuickSearchGone();
					drawRoute(mapApp.notifyDrawRouteParam);
					break;

				// navigate to the given place
				case 9:
				case 11:
					setQuickSearchGone();
					clickOnNavigation(mapApp.connectActivitiesToMap.get(0));
					break;

				// navigate without a given place
				case 10:
					setQuickSearchGone();
					clickOnNavigation(null);
					break;

				// begin free drive mode
				case 13:
					setQuickSearchGone();
					beginFreeDrive();
					break;

				// These actions only hide the quick search and the POI bubble. They are kept below
				// rather than reset, so they run again on every later call until something else
				// changes the action.
				case 14:
				case 15:
				case 16:
				case 17:
				case 18:
				case 25:
				case 27:
					setQuickSearchGone();
					// if there was a tap on a POI, hide the POI info bubble
					if (mapPopup != null && mapPopup.getVisibility() == View.VISIBLE) {
						mapPopup.setVisibility(View.GONE);
						mapPopup.setInflated(false);
					}
					break;

				// hide the quick search and begin navigation to the place
				case 26:
					setQuickSearchGone();
					placeToNavigate = mapApp.connectActivitiesToMap.get(0);
					beginNavigation(true);
					break;

				case 28:
				case 29:
					requestNotifyTapOnPOI(mapApp.connectActivitiesToMap.get(0), false, true, false);
					break;
				case 30:
					clearRoutingElementsFromMap();
					break;
				// begin navigation to the place
				case 31:
					placeToNavigate = mapApp.connectActivitiesToMap.get(0);
					beginNavigation(true);
					break;
				default:
					break;
			}

			// keep the action for these cases, reset it otherwise
			if (ForeverMapApplication.connectActivitiesToMapAction != 14
					&& ForeverMapApplication.connectActivitiesToMapAction != 15
					&& ForeverMapApplication.connectActivitiesToMapAction != 25
					&& ForeverMapApplication.connectActivitiesToMapAction != 27
					&& ForeverMapApplication.connectActivitiesToMapAction != 16
					&& ForeverMapApplication.connectActivitiesToMapAction != 17
					&& ForeverMapApplication.connectActivitiesToMapAction != 18) {
				// Every other action is consumed once: the list and the action are cleared here,
				// so the next call returns at the first check.
				mapApp.connectActivitiesToMap = null;
				ForeverMapApplication.connectActivitiesToMapAction = 0;
			}
		}
	}

	/**
	 * Called when a tap on a specific POI should launch execution of an action according to other modules of the
	 * application (displaying a address popup on the map, moving the map to the POI location and/or adding a temporary
	 * grey place on map).
	 *
	 * @param placeToDraw       POI that was tapped
	 * @param drawTempPlace     <true> if an temporary grey marker should be drawn on the map
	 * @param drawSearchResults <true> if the search results should be drawn on the map
	 * @param popUpShoudBeUp    <true> if the map popup view should be shown above the marker linked to the POI
	 */
	private void requestNotifyTapOnPOI(Place placeToDraw, boolean drawTempPlace, boolean drawSearchResults,
	                                   boolean popUpShoudBeUp) {
		// Any follower or compass mode is switched to normal, without a toast, before the POI is
		// shown.
		if (mapApp.getMapMode() != 0) {
			setMapInNormalMode(false);
		}

		if (drawTempPlace) {
			CustomMapOperations.getInstance().setTemporaryPlace(placeToDraw);
			CustomMapOperations.getInstance().drawGreyPinOnMap(placeToDraw.getMercatorX(), placeToDraw.getMercatorY());
		}

		if (drawSearchResults) {
			CustomMapOperations.getInstance().drawSearchResultsOnMap();
		}
		tapOnPOI(placeToDraw, true, popUpShoudBeUp, false, true);
	}

	/**
	 * consumes the touch events on the top bar and the chess table background
	 *
	 * @param v
	 */
	public void setVoidListeners(View v) {
		v.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only the top bar and the chess table background consume touches. Any other view
				// returns false and keeps its normal handling.
				if (v.getId() == R.id.top_bar || v.getId() == R.id.chess_table_background) {
					return true;
				}
				return false;
			}
		});
	}

	/**
     * method called when we receive location updates
     *
     * @param currentPosition the current location
     * @param centerTheMap    if true the map will be centered in the provided position
     */
    public void updateLocation(final SKPosition currentPosition, final boolean centerTheMap,
                               final boolean isNewPosition) {
        // updateLocation may be called from any thread; all map and view work is posted to the UI
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // if we receive a location update, then gps has been activated
                gpsPosReceived = true;
                positionObtained = true;

                if (ForeverMapUtils.isAppInDebugMode()) {
                    logToFile("REPORTED: " + "Long --" + currentPosition.getLongitude() + "-- " + "Lat --"
                            + currentPosition.getLatitude() + "-- Acc --" + currentPosition.getAccuracy()
                            + "-- Timestamp --" + DateFormat.format("dd-MM hh:mm:ss", System.currentTimeMillis()));
                }

                // The map gets the position first, and then the stored positions and the scale
                // view are updated from it.
                mapView.reportNewGPSPosition(currentPosition);
                updatePositions(currentPosition, isNewPosition);
                refreshScaleView();

                // A requested centering is one-shot: the loading indicator stops,
                // centerMapToUserGPSPosition is cleared and the map drops to normal mode without a
                // toast.
                if (centerTheMap) {
                    enableDisablePositionMeLoadingIndicator(false);
                    centerMapToUserGPSPosition = false;
                    mapView.setCCPIcon(2);
                    setMapInNormalMode(false);
                    refreshScaleView();
                }
                final ApplicationPreferences prefs = ((ForeverMapApplication) getApplication()).getApplicationPreferences();

                // find the country of the user if it was not selected yet
                if (prefs.getBooleanPreference("networkConnectivityStatusEnabled")
                        && NetworkUtils.isInternetAvailable(MapWorkflowActivity.this) && lastUserPosition != null
                        && (prefs.getStringPreference("selectedCountry") == null
                        || prefs.getStringPreference("selectedCountry").equals(""))) {
                    SkbGeocoder geocoder = new SkbGeocoder(MapWorkflowActivity.this, new GeocoderListener() {

                        @Override
                        public void onNoResultFound() {
                        }

                        @Override
                        public void onGeoCoderResult(Place... data) {
                            // The result is stored only if the first place has a country code. No
                            // result or an error stores nothing, so the lookup is tried again on a
                            // later update.
                            if (data != null && data.length > 0 && data[0] != null && data[0].getAddress() != null
                                    && data[0].getAddress().getCountryCode() != null) {
                                prefs.setPreference("selectedCountry", data[0].getAddress()
                                        .getCountryCode());
                                // The state is stored only for the country code "US".
                                if (data[0].getAddress().getCountryCode().equals("US")) {
                                    prefs.setPreference("usState", data[0].getAddress()
                                            .getState());
                                }

                                prefs.savePreferences();
                            }
                        }

                        @Override
                        public void onErrorOccured() {
                        }
                    });
                    geocoder.getReverseGeocodedPlace(lastUserPosition.getLatitude(), lastUserPosition.getLongitude());
                }

                // The flag is cleared before the call so a deferred navigation start happens once,
                // on the first position after it was requested.
                if (mustReceivePositionToStartNavi) {
                    mustReceivePositionToStartNavi = false;
                    beginNavigation(true);

                }

                if (mustReceivePositionToStartFreeDrive) {
                    mustReceivePositionToStartFreeDrive = false;
                    beginFreeDrive();

                }

                // center map at startup after first position received if it
                // was received in the first 2 seconds after location updates started
                autoCenterMapAtStartup(currentPosition.getLongitude(), currentPosition.getLatitude(), isNewPosition);
            }
        });

    }

    /**
     * method called when we receive location updates at startup. If the first position is received within 2 seconds
     * after the location updates started, then we center the map to the position
     *
     * @param longitude
     * @param latitude
     * @param isNewPosition
     */
	private void autoCenterMapAtStartup(double longitude, double latitude, boolean isNewPosition) {
		// startLocationUpdatesTime uses 0 for "updates not started" and -1 for "first position
		// already handled". Setting it to -1 below means auto-centering is tried at most once per
		// start of location updates, and only for a new position once the map is loaded.
		if (startLocationUpdatesTime != 0 && startLocationUpdatesTime != -1 && isNewPosition && mapAlreadyLoaded) {
			long timeOfNewPosition = System.currentTimeMillis() - startLocationUpdatesTime;
			logToFile("TIME for first location= " + timeOfNewPosition);
			Logging.writeLog("MapWorkflowActivity", "TIME for first received position= " + timeOfNewPosition,
					0);
			startLocationUpdatesTime = -1;
			// if the position was received within 2 seconds
			// we center the map to the position
			if (timeOfNewPosition <= 2000) {
				int duration = computeSmoothCenteringDuration();
				// we center the map to the current position
				mapView.centerMapOnPositionSmooth(longitude, latitude, duration);
				// The same duration is used so the pan and the zoom to 16 finish together.
				mapView.setZoomSmooth(16.0f, duration);

			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		ForeverMapUtils.removeNavigationBackgroundNotification();

		if (NavigationWorkflow.DRIVE_MODE) {
			NavigationWorkflow.getInstance().cancelFreeDriveMode();
		}
		if (alarmManager != null && pendingAlarmIntent != null) {
			alarmManager.cancel(pendingAlarmIntent);
		}

		if (LocationProviderController.hasGPSReceiver) {
			LocationProviderController.getInstance().disconnectLocationService();
		}

		removeActivity(MapWorkflowActivity.class);
		ForeverMapUtils.stopMobileSpeedCamsDownloadThread();
		ForeverMapUtils.stopFixedSpeedCamsDownloadThread();

		if (mapTilesDownloadingHandler != null) {
			// unregister the runnable
			mapTilesDownloadingHandler.removeCallbacks(mapTilesDownloadingTask);
			mapTilesDownloadingHandler = null;
		}

			// The SKMaps framework is destroyed and the process killed only when the
			// destroy-activity setting is off and the app was not started from a notification.
			// killProcess ends everything, so it has to stay the last step of onDestroy.
			if (!ForeverMapUtils.isDestroyActivitySettingOn(getApplicationContext())
					&& !appPrefs.getBooleanPreference("startedFromNotification")) {
				// Destroy sksmaps singleton when activity is destroyed
				if (mapApp.getFrameworkMapObject() != null) {
					mapApp.getFrameworkMapObject().destroySKMaps();
				}
				// Kill the process unless the application data was cleared
				if (!applicationDataWasCleared) {
					android.os.Process.killProcess(android.os.Process.myPid());
				}
			}

	}

	/**
	 * updates the views in the browsing results
	 */
	private void updateBrowserModeBar() {
		// update name shown on browsing for coordinates
		if (currentItem != -1) {
			((TextView) findViewById(R.id.current_item_name)).setText(addressPlaces.get(this.currentItem).getName());
		}

		// update arrow enabling
		if (currentItem == 0) {
			findViewById(R.id.left_poi).setEnabled(false);
		} else {
			findViewById(R.id.left_poi).setEnabled(true);
		}

		// With a single place at index 0, both arrows end up disabled.
		if (currentItem == addressPlaces.size() - 1) {
			findViewById(R.id.right_poi).setEnabled(false);
		} else {
			findViewById(R.id.right_poi).setEnabled(true);
		}
	}

	// used for writing the location of the user in a file for debugging purposes
	private void logToFile(String toBeLogged) {
		// autoCenterMapAtStartup calls this directly, so the debug check here is what keeps it
		// from writing outside debug mode.
		if (ForeverMapUtils.isAppInDebugMode()) {
			try {
				// Appends one line to positions.log in the external storage root, opening and
				// closing the file on every call. An IOException is printed and the line is lost.
				PrintWriter pw = new PrintWriter(new FileWriter(Environment.getExternalStorageDirectory()
						+ "/positions.log", true /* append = true */));
				pw.append(toBeLogged + "\n");
				pw.flush();
				pw.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
