package com.zentatec.forevermapngtrial.ui.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.SensorEventListener;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;
import com.zentatec.forevermapngtrial.R;
import com.zentatec.forevermapngtrial.application.ApplicationPreferences;
import com.zentatec.forevermapngtrial.application.ForeverMapApplication;
import com.zentatec.forevermapngtrial.location.LocationProviderController;
import com.zentatec.forevermapngtrial.location.LocationSettingsHandler;
import com.zentatec.forevermapngtrial.map.CustomMapOperations;
import com.zentatec.forevermapngtrial.model.Place;
import com.zentatec.forevermapngtrial.ui.custom.view.OverlayItem;
import com.zentatec.forevermapngtrial.ui.navigation.NavigationWorkflow;
import com.zentatec.forevermapngtrial.util.ForeverMapUtils;
import com.zentatec.forevermapngtrial.util.Logging;
import com.zentatec.forevermapngtrial.util.NetworkUtils;
import com.zentatec.ngx.SKMapsDownloadListener;
import com.zentatec.ngx.SKMetaDataListener;
import com.zentatec.ngx.map.SKMapSurfaceListener;
import com.zentatec.ngx.map.SKMapSurfaceView;
import com.zentatec.ngx.routing.SKRouteListener;
import java.util.List;

/**
 * Map screen activity that also listens for routing, map surface, metadata, map download and
 * sensor events.
 */
public class MapWorkflowActivity extends BaseActivity implements SKRouteListener, SKMapSurfaceListener,
		SKMetaDataListener, SKMapsDownloadListener, SensorEventListener {
	
	/**
	 * When set, the map is moved to the GPS position as soon as a fix arrives. It is static and
	 * volatile because it is read outside this click handler.
	 */
	public static volatile boolean centerMapToUserGPSPosition;
	
	/**
	 * Keeps the position-me button from starting a second countdown thread while one is still
	 * running.
	 */
	private volatile boolean oldPositionThreadRunning;
	/**
	 * The latest list of place inflated in the pop up
	 */
	private List<Place> addressPlaces;
	/**
	 * The index of the address place displayed
	 */
	private int currentItem;
	/**
	 * The POI pop up
	 */
	private OverlayItem mapPopup;
	
	/**
	 * The mode in which the map is
	 */
	private byte currentMapMode = 0;
	/**
	 * The information about the route alternative that is/should be displayed
	 */
	private int currentAlternateRouteIndex = 0;
	
	/**
	 * When set, the back-to-list button rebuilds the activity stack instead of reusing it.
	 */
	private boolean shouldSelectRoutingPoint;
	
	public static Place poiTapped;
	
	public static boolean clearRoutingElementsBeforeNavigationOrFreeDrive;
	
	/**
	 * Set once the user has answered the maps update screen, whichever button was pressed.
	 */
	private volatile boolean updateScreenWasShown = false;
	
	/**
	 * Counts presses on the navigation settings buttons. Only the press that brings it to 1 opens
	 * anything, so repeated taps are ignored. Branches that give up for lack of a connection
	 * decrement it so the next tap can retry.
	 */
	public int numberOfSettingsOptionsPressed;
	
	/**
	 * Same single-press guard as above, for the tapping options menu.
	 */
	public int numberOfTappingOptionsPressed;
	
	/**
	 * Consumed once: cleared when the update screen is answered, and shown only from the left
	 * button path.
	 */
	private volatile boolean mustShowOfflinePanel;
	
	private LocationSettingsHandler locationSettings;
	public static boolean routeSelected;
	public boolean startingNavigation = false;
	
	private boolean shouldBeUp;
	private ApplicationPreferences appPrefs;
	private ForeverMapApplication mapApp;
	/**
	 * Reset to 0 when the free map was picked at first install, because no other map is downloaded
	 * yet.
	 */
	private volatile int restoredMapsNumber;
	
	private boolean fcdScreenIsShown;
	
	private boolean compassAvailable;
	
	private SKMapSurfaceView mapView;
	
	/**
	 * Central click dispatcher for the map screen. On larger screens an open menu bar swallows the
	 * click: the menu is closed and no other action runs.
	 */
	public void handleItemsClick(View v) {
		if (!runsOnSmallOrNormalScreen && menuBar != null && menuBar.getVisibility() == View.VISIBLE) {
			handleMenuAnimation(false);
		} else {
			// will be used at the end
			float zoom = mapView.getZoomLevel();
			ForeverMapApplication mapApp = (ForeverMapApplication) getApplicationContext();
			ApplicationPreferences preferences = mapApp.getApplicationPreferences();
			switch (v.getId()) {
				case R.id.ok_button:
					
					//the user pressed OK for the informative alert
					if (fcdScreenIsShown) {
						fcdScreenIsShown = false;
						fcdDisclaimer.setVisibility(View.GONE);
						// remove the disclaimer layout from the current activity
						((RelativeLayout) currentActivity.findViewById(R.id.layout_root)).removeView(fcdDisclaimer);
						ForeverMapUtils.downloadSoundFileForCurrentLanguage(this, false);
						if (ForeverMapUtils.isGoogleDevice() && !"trial".equals("trial")) {
							//after the user pressed OK, check if he has a free map available to automatically go to the download screen
							ApplicationPreferences applicationPreferences = ((ForeverMapApplication) this.getApplication()).getApplicationPreferences();
							
							//verify if the user has a free map based on his code that he entered in the first splash screen (screen when application was installed first time)
							String currentCode = applicationPreferences.getStringPreference("freeMapCode");
							// A null or empty code only logs. Nothing is opened.
							if (currentCode != null && !currentCode.equals("")) {
								//check if a free map was available 
								boolean wasFreeMapSelecteAtCurrentApplicationInstall = this.getIntent().getBooleanExtra("selectFreeMap", false);
								// A US code goes straight to the download screen with entry point
								// 4. Any other code shows the free map dialog instead.
								if (currentCode.equals("US")) {
									mapApp.setDownloadEntryPoint((byte) 4);
									Intent downloadActivityIntent = new Intent(this.currentActivity, DownloadActivity.class);
									downloadActivityIntent.putExtra("selectFreeMap", wasFreeMapSelecteAtCurrentApplicationInstall);
									this.startActivity(downloadActivityIntent);
								} else {
									if (!wasFreeMapSelecteAtCurrentApplicationInstall) {
										Logging.writeLog("MapWorkflowActivity",
												"The user has discovered his free map at application re-install !!! Check what dialog to display",
												0);
									} else {
										//if this is the first application installation, no other map is pre-downloaded set pre init values
										restoredMapsNumber = 0;
										Logging.writeLog("MapWorkflowActivity",
												"The user has selected his free map at application first install !!!", 0);
									}
									//show the free map dialog but with a delay
									Handler handler = new Handler();
									// The handler is created on the thread running this click, so
									// the dialog is shown there about 1000 ms later.
									handler.postDelayed(new Runnable() {
										public void run() {
											showFreeMapDialog();
										}
									}, 1000);
								}
								
								
							} else {
								Logging.writeLog("MapWorkflowActivity",
										"The user is in map activity, but the free map was not validated !!!", 0);
							}
						}
						// The quick search button comes back only while waiting for GPS and not in
						// drive mode.
						if (currentActivity.findViewById(R.id.menu_quick_search_button).getVisibility() == View.GONE
								&& (NavigationWorkflow.WAITING_FOR_GPS_MODE)
								&& !NavigationWorkflow.DRIVE_MODE) {
							currentActivity.findViewById(R.id.menu_quick_search_button).setVisibility(View.VISIBLE);
						}
					} else if ((NavigationWorkflow.DRIVE_MODE || (NavigationWorkflow.WAITING_FOR_GPS_MODE))) {
						if (currentActivity.findViewById(R.id.menu_quick_search_button).getVisibility() == View.GONE
								&& (NavigationWorkflow.WAITING_FOR_GPS_MODE) && !NavigationWorkflow.DRIVE_MODE) {
							currentActivity.findViewById(R.id.menu_quick_search_button).setVisibility(View.VISIBLE);
						}
						NavigationWorkflow.getInstance().cancelNoPositionAndNavigationDisclaimer();
					}
					
					break;
				case R.id.select_current_button:
					mapPopup.setPopUpImages(true, getTappedSearchResultType());
					// The current entry is popped before the address search is opened, so that
					// screen is not stacked twice.
					openedActivitiesStack.pop();
					Intent i = new Intent(this, OnboardAddressSearchActivity.class);
					// Relies on addressPlaces being filled and currentItem being a valid index.
					i.putExtra("address", addressPlaces.get(currentItem));
					startActivity(i);
					CustomMapOperations.getInstance().clearSearchResults(true);
					changeUiToMapMode();
					mapPopup.setVisibility(View.GONE);
					mapPopup.setInflated(false);
					break;
				case R.id.left_poi:
					if (!findViewById(R.id.right_poi).isEnabled()) {
						findViewById(R.id.right_poi).setEnabled(true);
					}
					
					// Keeps currentItem at 0 or above. At the first place only a toast is shown.
					// The opposite arrow is re-enabled above so browsing back is possible.
					if (currentItem > 0) {
						currentItem--;
						Place p = addressPlaces.get(currentItem);
						tapOnPOI(p, true, false, false, true);
						updateBrowserModeBar();
					} else {
						Toast.makeText(this, getResources().getString(R.string.user_warning_beginning), Toast.LENGTH_SHORT).show();
					}
					
					break;
				
				case R.id.right_poi:
					if (!findViewById(R.id.left_poi).isEnabled()) {
						findViewById(R.id.left_poi).setEnabled(true);
					}
					// Keeps currentItem at or below size - 1. At the last place only a toast is
					// shown.
					if (currentItem < addressPlaces.size() - 1) {
						currentItem++;
						Place p = addressPlaces.get(currentItem);
						tapOnPOI(p, true, false, false, true);
						updateBrowserModeBar();
					} else {
						Toast.makeText(this, getResources().getString(R.string.user_warning_end), Toast.LENGTH_SHORT).show();
					}
					
					break;
				
				// Tapping the route that is already selected, with its progress holder hidden,
				// starts navigation. Otherwise route 0 is selected, but only while no route has
				// been chosen for navigation yet.
				case R.id.first_cell:
					//if it's already drawn(shows the progress) start navigating
					if (currentAlternateRouteIndex == 0
							&& v.findViewById(R.id.first_fake_progress_holder).getVisibility() != View.VISIBLE) {
						routeSelected = true;
						NavigationWorkflow.getInstance().stopCounterForMainDriveScreen();
						NavigationWorkflow.getInstance().startNavigation();
					} else if (!routeSelected) {
						
						NavigationWorkflow.CLICKED_ROUTE_ID = 0;
						currentAlternateRouteIndex = 0;
						skRouteManager.setCurrentRoute(currentAlternateRouteIndex);
						NavigationWorkflow.getInstance().setCellSelected(v);
						mapView.requestRender();
					}
					
					break;
				case R.id.second_cell:
					// Once navigation starts here, routeSelected is true, so the selection branch
					// below is skipped on the same tap.
					if (currentAlternateRouteIndex == 1  && v.findViewById(R.id.second_fake_progress_holder).getVisibility() != View.VISIBLE) {
						routeSelected = true;
						NavigationWorkflow.getInstance().stopCounterForMainDriveScreen();
						NavigationWorkflow.getInstance().startNavigation();
					}
					// Route 1 can only be selected when at least 2 routes exist.
					if (currentAlternateRouteIndex != 1 && NavigationWorkflow.getInstance().numberOfRoutes > 1
							&& v.findViewById(R.id.second_fake_progress_holder).getVisibility() != View.VISIBLE
							&& !routeSelected) {
						NavigationWorkflow.CLICKED_ROUTE_ID = 1;
						currentAlternateRouteIndex = 1;
						skRouteManager.setCurrentRoute(currentAlternateRouteIndex);
						NavigationWorkflow.getInstance().setCellSelected(v);
						mapView.requestRender();
					}
					
					break;
				case R.id.third_cell:
					//if it's already drawn(shows the progress) start navigating
					if (currentAlternateRouteIndex == 2 && v.findViewById(R.id.third_fake_progress_holder).getVisibility() != View.VISIBLE) {
						routeSelected = true;
						NavigationWorkflow.getInstance().stopCounterForMainDriveScreen();
						NavigationWorkflow.getInstance().startNavigation();
					}
					// Route 2 can only be selected when at least 3 routes exist.
					if (currentAlternateRouteIndex != 2 && NavigationWorkflow.getInstance().numberOfRoutes > 2
							&& v.findViewById(R.id.third_fake_progress_holder).getVisibility() != View.VISIBLE
							&& !routeSelected) {
						NavigationWorkflow.CLICKED_ROUTE_ID = 2;
						currentAlternateRouteIndex = 2;
						skRouteManager.setCurrentRoute(currentAlternateRouteIndex);
						NavigationWorkflow.getInstance().setCellSelected(v);
						mapView.requestRender();
					}
					
					break;
				
				case R.id.position_me_layout:
					
					/*
					 * if the map is in free drive mode or in pre navigation
					 * procedure, center the position and animate to ZL 16
					 */
					if (NavigationWorkflow.DRIVE_MODE) {
						// Zooms in to at least level 16 and keeps any higher zoom. The move is
						// animated over 1000 ms.
						if (mapView.getZoomLevel() < 16f) {
							mapView.centerMapOnCurrentPositionSmooth(16f, 1000);
						} else {
							mapView.centerMapOnCurrentPositionSmooth(mapView.getZoomLevel(), 1000);
						}
						
						/*
						 * if gps is enabled, change the modes in normal, follower
						 * and compass
						 */
					} else if (locationSettings != null && locationSettings.isGpsEnabled()) {
						// A fix counts as fresh when its age, in whole seconds, is under 30. The
						// division truncates, so 29999 ms gives 29 and passes, while 30000 ms
						// gives 30 and fails.
						if (LocationProviderController.hasGPSReceiver && gpsPosReceived
								&& ((System.currentTimeMillis() - lastUserPositionTime) / 1000) < 30) {
							
							// Cycles normal, follower, compass, then back to normal: 0, 1, 2, 0.
							// Without a compass, mode 2 is skipped: 0, 1, 0.
							currentMapMode++;
							
							// this cases are not available on simulator (no
							// sensor no gps)
							if (currentMapMode == 3 || (!compassAvailable && currentMapMode == 2)) {
								currentMapMode = 0;
							}
							
							switch (currentMapMode) {
								case 0:
									setMapInNormalMode(true);
									break;
								case 1:
									setMapInFollowerMode();
									break;
								case 2:
									setMapInCompassMode();
									break;
							}
							
							//if the position is not currently being found, start awaiting it to appear (if found, the mode of the map will be set to be normal)
						} else if (!oldPositionThreadRunning) {
							// Runs only when no countdown is active, so the position wait is never
							// started twice.
							new Thread(oldPositionCoundown).start();
							//set the current position icon
							mapView.setCCPIcon(5);
							enableDisablePositionMeLoadingIndicator(true);
							/*
							 * set the mode to move the map to the gps position when found
							 * be sure to do this at the end to not to have concurrency
							 * problems
							 */
							centerMapToUserGPSPosition = true;
						}
					} else { // if gps isn't enabled
						if (locationSettings == null) {
							locationSettings = new LocationSettingsHandler();
						}
						/*
						 * display an alert to let the user set gps enabled
						 * and check the real network connectivity from
						 * preferences
						 */
						locationSettings.verifySystemSettings(true);
					}
					
					refreshScaleView();
					// Any grey pin place is removed from the map and from the application after
					// centring.
					Place place = mapApp.getPlace();
					if (place != null) {
						mapView.deleteCustomPoi(CustomMapOperations.GREY_PIN_ICON_ID);
						mapApp.setPlace(null);
					}
					
					break;
				
				case R.id.start_navigation:
					Place destinationPlace = mapApp.getDestinationRoutingPlace();
					// The flag is set before clickOnNavigation so the routing elements are cleared
					// first.
					clearRoutingElementsBeforeNavigationOrFreeDrive = true;
					setQuickSearchGone();
					startingNavigation = true; // if it could find the
					// route, continue with
					// navigation
					clickOnNavigation(destinationPlace);
					
					break;
				case R.id.zoom_out_button:
					// Zoom out stops at level 1. Zoom in below has no upper bound here.
					if (mapView.getZoomLevel() > 1) {
						mapView.setZoom(zoom - 1f);
						onActionZoom();
						
						if (poiTapped != null) {
							// gpsToScreen takes longitude first. The popup is moved to the POI's
							// new screen point after the zoom change.
							double[] screenPos = mapView.gpsToScreen(poiTapped.getLongitude(), poiTapped.getLatitude());
							updateMapPoiPopup(shouldBeUp, (float) screenPos[0], (float) screenPos[1]);
						}
					}
					
					refreshScaleView();
					clearOrRetrieveSpeedCamsBasedOnZoomLevel();
					break;
				case R.id.zoom_in_button:
					mapView.setZoom(zoom + 1f);
					onActionZoom();
					if (poiTapped != null) {
						double[] screenPos = mapView.gpsToScreen(poiTapped.getLongitude(), poiTapped.getLatitude());
						updateMapPoiPopup(shouldBeUp, (float) screenPos[0], (float) screenPos[1]);
					}
					
					refreshScaleView();
					clearOrRetrieveSpeedCamsBasedOnZoomLevel();
					break;
				
				case R.id.route_image_mode_layout:
				case R.id.routing_overlay:
					Intent routing = new Intent(this, RoutingActivity.class);
					startActivity(routing);
					
					break;
				case R.id.exit_route_layout:
					
					if (!(openedActivitiesStack.isEmpty())) {
						openedActivitiesStack.clear();
						startingWorkflow = null;
						showBackButton(false);
					}
					
					// Leaving the route removes both pins and the routes, and clears the start and
					// destination places.
					mapView.deleteCustomPoi(CustomMapOperations.GREEN_PIN_ICON_ID);
					mapView.deleteCustomPoi(CustomMapOperations.RED_PIN_ICON_ID);
					skRouteManager.clearRoutes();
					mapApp.setDestinationRoutingPlace(null);
					mapApp.setStartRoutingPlace(null);
					
					deleteRoutingUIElements();
					
					refreshScaleView();
					
					break;
				
				/**
				 * Options from menu.
				 */
				case R.id.navigation_settings_option_text:
					numberOfTappingOptionsPressed++;
					if (numberOfTappingOptionsPressed == 1) {
						NavigationWorkflow.getInstance().startSettingsMode(false);
						NavigationWorkflow.getInstance().fromPortrait = false;
					}
					break;
				
				case R.id.navigation_contribute_option_text:
					numberOfTappingOptionsPressed++;
					if (numberOfTappingOptionsPressed == 1) {
						if (!NetworkUtils.isApplicationInOnlineStatus(currentActivity)) {
							// Undone so the next tap can try again once a connection is back.
							numberOfTappingOptionsPressed--;
							Toast.makeText(currentActivity, getString(R.string.internet_off), Toast.LENGTH_LONG).show();
							return;
						}
						if (!NetworkUtils.isInternetAvailable(currentActivity)) {
							numberOfTappingOptionsPressed--;
							Toast.makeText(currentActivity, getString(R.string.no_online_connection), Toast.LENGTH_LONG).show();
							return;
						}
						NavigationWorkflow.getInstance().startReportMode();
					}
					break;
				
				case R.id.navigation_exit_option_text:
					numberOfTappingOptionsPressed++;
					if (numberOfTappingOptionsPressed == 1) {
						NavigationWorkflow.getInstance().showExitNavigationDialog();
					}
					break;
				
				/**
				 * Popup dialog title buttons.
				 */
				case R.id.current_position_add_to_favs_button:
					NavigationWorkflow.getInstance().addPositionToFavorites(true);
					break;
				case R.id.current_position_cancel_button:
					NavigationWorkflow.getInstance().routeInfoCancelButtonPressed();
					break;
				case R.id.current_position_add_button:
					NavigationWorkflow.getInstance().addPositionToFavorites(true);
					break;
				case R.id.destination_position_add_to_favs_button:
					NavigationWorkflow.getInstance().addPositionToFavorites(false);
					break;
				case R.id.destination_position_cancel_button:
					NavigationWorkflow.getInstance().routeInfoCancelButtonPressed();
					break;
				case R.id.destination_position_add_button:
					NavigationWorkflow.getInstance().addPositionToFavorites(false);
					break;
				
				/**
				 * Menu buttons.
				 */
				case R.id.navigation_settings_audio_button:
					numberOfSettingsOptionsPressed++;
					if (numberOfSettingsOptionsPressed == 1) {
						NavigationWorkflow.getInstance().loadAudioSettings();
					}
					break;
				
				case R.id.navigation_settings_day_night_mode_button:
					numberOfSettingsOptionsPressed++;
					if (numberOfSettingsOptionsPressed == 1) {
						NavigationWorkflow.getInstance().loadDayNightSettings();
					}
					break;
				
				case R.id.navigation_settings_overview_update_button:
					numberOfSettingsOptionsPressed++;
					if (numberOfSettingsOptionsPressed == 1) {
						// In free drive this button requests speed cams and always gives the press
						// back, so it stays usable every time.
						if (!NavigationWorkflow.FREE_DRIVE_MODE) {
							NavigationWorkflow.getInstance().startOverviewMode();
						} else {
							if (!NetworkUtils.isApplicationInOnlineStatus(currentActivity)) {
								Toast.makeText(currentActivity, getString(R.string.internet_off), Toast.LENGTH_LONG).show();
							} else if (!NetworkUtils.isInternetAvailable(currentActivity)) {
								Toast.makeText(currentActivity, getString(R.string.no_online_connection), Toast.LENGTH_LONG).show();
							} else {
								ForeverMapUtils.requestSpeedCamsManually(this, false);
							}
							numberOfSettingsOptionsPressed--;
						}
					}
					break;
				
				case R.id.navigation_settings_route_info_button:
					numberOfSettingsOptionsPressed++;
					if (numberOfSettingsOptionsPressed == 1) {
						// transform currentPosition in place
						Place currPlace = new Place();
						// Relies on lastUserPosition being set when this button is pressed.
						currPlace.setLatitude(lastUserPosition.getLatitude());
						currPlace.setLongitude(lastUserPosition.getLongitude());
						beginReverseGeocoding(currPlace, false, false);
					}
					break;
				
				case R.id.navigation_settings_roadblock_update_button:
					numberOfSettingsOptionsPressed++;
					if (numberOfSettingsOptionsPressed == 1) {
						if (!NavigationWorkflow.FREE_DRIVE_MODE) {
							NavigationWorkflow.getInstance().startRoadBlocksMode();
						} else {
							if (NavigationWorkflow.FREE_DRIVE_MODE) {
								
								// Landscape requests speed cams and frees the press. Portrait
								// opens the map bug report, which consumes the press on success.
								if (Configuration.ORIENTATION_LANDSCAPE == ForeverMapUtils.getBasicScreenOrientation()) {
									if (!NetworkUtils.isApplicationInOnlineStatus(currentActivity)) {
										Toast.makeText(currentActivity, getString(R.string.internet_off), Toast.LENGTH_LONG).show();
									} else if (!NetworkUtils.isInternetAvailable(currentActivity)) {
										Toast.makeText(currentActivity, getString(R.string.no_online_connection), Toast.LENGTH_LONG).show();
									} else {
										ForeverMapUtils.requestSpeedCamsManually(this, false);
									}
									numberOfSettingsOptionsPressed--;
								} else {
									if (!NetworkUtils.isApplicationInOnlineStatus(currentActivity)) {
										numberOfSettingsOptionsPressed--;
										Toast.makeText(currentActivity, getString(R.string.internet_off), Toast.LENGTH_LONG).show();
										return;
									}
									if (!NetworkUtils.isInternetAvailable(currentActivity)) {
										numberOfSettingsOptionsPressed--;
										Toast.makeText(currentActivity, getString(R.string.no_online_connection), Toast.LENGTH_LONG).show();
										return;
									}
									NavigationWorkflow.getInstance().fromPortrait = true;
									NavigationWorkflow.getInstance().startReportMapBugMode();
								}
							}
						}
					}
					break;
				
				case R.id.navigation_settings_report_button:
					numberOfSettingsOptionsPressed++;
					if (numberOfSettingsOptionsPressed == 1) {
						if (!NetworkUtils.isApplicationInOnlineStatus(currentActivity)) {
							numberOfSettingsOptionsPressed--;
							Toast.makeText(currentActivity, getString(R.string.internet_off), Toast.LENGTH_LONG).show();
							return;
						}
						if (!NetworkUtils.isInternetAvailable(currentActivity)) {
							numberOfSettingsOptionsPressed--;
							Toast.makeText(currentActivity, getString(R.string.no_online_connection), Toast.LENGTH_LONG).show();
							return;
						}
						
						// fromPortrait is true only in free drive with a non-landscape
						// orientation.
						if (NavigationWorkflow.FREE_DRIVE_MODE && Configuration.ORIENTATION_LANDSCAPE != ForeverMapUtils.getBasicScreenOrientation()) {
							NavigationWorkflow.getInstance().fromPortrait = true;
						} else {
							NavigationWorkflow.getInstance().fromPortrait = false;
						}
						NavigationWorkflow.getInstance().startReportMode();
					}
					break;
				
				case R.id.navigation_settings_panning_overview_button:
					numberOfSettingsOptionsPressed++;
					if (numberOfSettingsOptionsPressed == 1) {
						if (!NavigationWorkflow.FREE_DRIVE_MODE) {
							// During navigation, landscape opens the overview and portrait opens
							// the panning settings. Free drive always opens panning.
							if (Configuration.ORIENTATION_LANDSCAPE == ForeverMapUtils.getBasicScreenOrientation()) {
								NavigationWorkflow.getInstance().startOverviewMode();
							} else {
								NavigationWorkflow.getInstance().loadPanningSettings();
							}
						} else {
							NavigationWorkflow.getInstance().loadPanningSettings();
						}
					}
					break;
				
				case R.id.navigation_settings_view_mode_button:
					numberOfSettingsOptionsPressed++;
					if (numberOfSettingsOptionsPressed == 1) {
						NavigationWorkflow.getInstance().loadViewModeSettings();
					}
					break;
				
				case R.id.navigation_settings_quit_button:
					numberOfSettingsOptionsPressed++;
					if (numberOfSettingsOptionsPressed == 1) {
						NavigationWorkflow.getInstance().showExitNavigationDialog();
					}
					break;
				case R.id.navigation_increase_speed:
					NavigationWorkflow.getInstance().changeSimulationSpeed(true);
					break;
				
				case R.id.navigation_decrease_speed:
					NavigationWorkflow.getInstance().changeSimulationSpeed(false);
					break;
				
				case R.id.top_right_corner_icon:
					showOfflineModeNotificationPanel(false);
					break;
				
				//================ ROAMING SCREEN ITEMS ================
				case R.id.right_button:
					
					if (NavigationWorkflow.FERRIES_SCREEN) {
						// The avoid-ferries flag is raised only around the two cancel calls.
						// FERRIES_SCREEN is set back to true after them, so it holds when the
						// preferences screen starts.
						NavigationWorkflow.AVOID_FERRIES_SETTINGS = true;
						NavigationWorkflow.getInstance().cancelAvoidFerriesScreen();
						NavigationWorkflow.getInstance().cancelPreNavigation();
						NavigationWorkflow.AVOID_FERRIES_SETTINGS = false;
						NavigationWorkflow.FERRIES_SCREEN = true;
						startActivity(new Intent(currentActivity, PreferencesActivity.class));
					} else if (NavigationWorkflow.ROAMING_SCREEN) {
						NavigationWorkflow.getInstance().cancelRoaming(false);
						NavigationWorkflow.getInstance().cancelPreNavigation();
						// ROAMING_SCREEN is set back to true after cancelling, and the download
						// screen opens with entry point 2.
						NavigationWorkflow.ROAMING_SCREEN = true;
						mapApp.setDownloadEntryPoint((byte) 2);
						startActivity(new Intent(currentActivity, DownloadActivity.class));
					} else {
						findViewById(R.id.buttons_layout).setVisibility(View.GONE);
						findViewById(R.id.background_loading_indicator).setVisibility(View.VISIBLE);
						// enable online mode for application
						if (!NetworkUtils.isApplicationInOnlineStatus(this)) {
							appPrefs.setPreference("networkConnectivityStatusEnabled", true);
							appPrefs.savePreferences();
						}
						if (mapApp.getFrameworkMapObject() != null) {
							try {
								mapApp.getFrameworkMapObject().setOnlineMode(true);
							} catch (RuntimeException e) {
								Logging.writeLog("MapWorkflowActivity", "Exception when executing framework operations = " + e.getMessage(), 0);
								if (e.getCause() != null && e.getCause().toString() != null
										&& e.getCause().toString().startsWith("com.zentatec.ngx.exception.SKMapsInitializationException")) {
									ForeverMapUtils.initializeMapData(currentActivity);
									if (mapApp.getFrameworkMapObject() != null) {
										mapApp.getFrameworkMapObject().setOnlineMode(true);
									}
								}
							}
						} else {
							ForeverMapUtils.initializeMapData(currentActivity);
							if (mapApp.getFrameworkMapObject() != null) {
								mapApp.getFrameworkMapObject().setOnlineMode(true);
							}
						}
						if (mustShowOfflinePanel) {
							mustShowOfflinePanel = false;
						}
						updateScreenWasShown = true;
						// Preparing the download queue and requesting the maps XML run off the UI
						// thread.
						new Thread() {
							@Override
							public void run() {
								//prepare the download queue and start to download the maps from there if there are updates
								ForeverMapUtils.prepareDownloadQueue(currentActivity, false, true);
								//request the new map xml file from the server and wait for the SKMapsDownloadListener response to show the maps update screen
								if (SplashActivity.newMapsVersion != -1) {
									ForeverMapUtils.requestNewMapsXMLFromServer(SplashActivity.newMapsVersion, MapWorkflowActivity.this);
								} else {
									/*
									 * no new maps xml file is available, so there is nothing
									 * to download
									*/
									finishMapsXMLUpdateOperation(false);
									startDownloadOrInstallThreadIfNedeed();
								}
							}
						}.start();
					}
					break;
				case R.id.back_to_navigation_from_rating_screen:
					NavigationWorkflow.getInstance().removePostNavigationScreen(false);
					break;
				case R.id.close_navigation_from_rating_screen:
					NavigationWorkflow.getInstance().removePostNavigationScreen(true);
					break;
				case R.id.rate_later_button:
					isRateScreenShown = false;
					removeRateAppLayout();
					// "Rate later" stores 0, while "no thanks" below stores -1.
					preferences.setPreference("usageNumber", 0);
					preferences.savePreferences();
					// show other dialogs which should be shown
					displayAnyDialogsIfNeeded();
					break;
				case R.id.no_thanks_rate_app_screen:
					isRateScreenShown = false;
					removeRateAppLayout();
					preferences.setPreference("usageNumber", -1);
					preferences.savePreferences();
					// show other dialogs which should be shown
					displayAnyDialogsIfNeeded();
					break;
				case R.id.rate_now_app_screen:
					isRateScreenShown = false;
					removeRateAppLayout();
					goToMarketAndRate();
					displayAnyDialogsIfNeeded();
					break;
				case R.id.menu_quick_search_button:
					handleMenuAnimation(false);
					nextActivityIntent = new Intent(this, UnifiedSearchActivity.class);
					startActivity(nextActivityIntent);
					break;
				case R.id.navigation_panning_settings_button:
					NavigationWorkflow.getInstance().startSettingsMode(true);
					break;
				case R.id.navigation_send_feedback_button:
					NavigationWorkflow.getInstance().sendBugReport();
					break;
				case R.id.navigate_icon: // if it could find the route, continue with navigation
					NavigationWorkflow.getInstance().stopCounterForMainDriveScreen();
					NavigationWorkflow.getInstance().startNavigation();
					break;
				case R.id.button_list:
					mapPopup.setPopUpImages(true, getTappedSearchResultType());
					startActivity(new Intent(this, OnboardAddressSearchActivity.class));
					changeUiToMapMode();
					break;
				// lower panel from the main screen
				case R.id.navigation_current_advice_panel:
					NavigationWorkflow.getInstance().playLastAdvice();
					break;
				case R.id.navigation_speedcam_panel:
					NavigationWorkflow.getInstance().dismissSpeedCam();
					break;
				case R.id.navigation_free_drive_speed_limit_panel:
					NavigationWorkflow.getInstance().handlePressOnLeftBottomPanel();
					break;
				case R.id.navigation_bottom_right_estimated_panel:
					NavigationWorkflow.getInstance().switchEstimatedTime();
					break;
				case R.id.navigation_bottom_right_arriving_panel:
					NavigationWorkflow.getInstance().switchEstimatedTime();
					break;
				case R.id.no_map_data_panel:
					startActivity(new Intent(this, PreferencesActivity.class));
					break;
				case R.id.clear_search_results:
					openedActivitiesStack.clear();
					startingWorkflow = null;
					clearSearchResultsFromMap();
					break;
				
				case R.id.back_to_list_activity_button:
					// The stack is cleared and rebuilt when a routing point is being selected,
					// when it is empty, or when the flow began in online search. The pop below
					// then runs on the rebuilt stack.
					if (shouldSelectRoutingPoint || openedActivitiesStack.isEmpty() || startingWorkflow == OnlineSearchActivity.class) {
						openedActivitiesStack.clear();
						startingWorkflow = null;
						recreateActivitiesStack();
					}
					openedActivitiesStack.pop();
					// Flows that started in onboard address search go back there. Every other flow
					// goes to the general result list.
					if (startingWorkflow != OnboardAddressSearchActivity.class) {
						Intent intent = new Intent(this, GeneralListActivity.class);
						intent.putExtra("requestCode", 3);
						intent.putExtra("activityTitleKey", getResources().getString(R.string.search_result_label));
						startActivity(intent);
					} else {
						Intent intent = new Intent(this, OnboardAddressSearchActivity.class);
						intent.putExtra("requestCode", 3);
						intent.putExtra("activityTitleKey", getResources().getString(R.string.search_result_label));
						startActivity(intent);
					}
					
					break;
				
				case R.id.left_button:
					if (NavigationWorkflow.FERRIES_SCREEN) {
						NavigationWorkflow.getInstance().cancelAvoidFerriesScreen();
					} else if (NavigationWorkflow.ROAMING_SCREEN) {
						NavigationWorkflow.getInstance().cancelRoaming(true);
					} else {
						// Nothing happens unless the update screen exists.
						if (updateDisclaimer != null) {
							updateDisclaimer.setVisibility(View.GONE);
							// remove the update layout from the current activity
							((RelativeLayout) currentActivity.findViewById(R.id.layout_root)).removeView(updateDisclaimer);
							mapsUpdateScreenIsShown = false;
							updateScreenWasShown = true;
							startBackgroundDownloadWhenApplicationUpdateWithoutMapsUpdate(false);
							// The offline panel is shown once and hidden again after 10000 ms.
							if (mustShowOfflinePanel) {
								mustShowOfflinePanel = false;
								showOfflineModeNotificationPanel(true);
								Handler handler = new Handler();
								handler.postDelayed(new Runnable() {
									public void run() {
										showOfflineModeNotificationPanel(false);
									}
								}, 10000);
							}
						}
					}
			}
		}
	}
	
	private ViewGroup updateDisclaimer;
	
	private ViewGroup fcdDisclaimer;
	
	private boolean mapsUpdateScreenIsShown;
	
	/**
	 * Static, so it is shared across instances. All three rate buttons clear it before removing
	 * the layout.
	 */
	private static volatile boolean isRateScreenShown;
	
	/**
	 * Together with the 30 s freshness check, decides whether position-me cycles the map modes or
	 * waits for a fix.
	 */
	private boolean gpsPosReceived;
}
