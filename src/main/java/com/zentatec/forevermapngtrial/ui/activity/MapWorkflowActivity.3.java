package com.zentatec.forevermapngtrial.ui.activity;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.hardware.SensorEventListener;
import android.net.Uri;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.zentatec.fcd.FCDTripRecorder;
import com.zentatec.forevermapngtrial.R;
import com.zentatec.forevermapngtrial.application.ApplicationPreferences;
import com.zentatec.forevermapngtrial.application.ForeverMapApplication;
import com.zentatec.forevermapngtrial.location.LocationProviderController;
import com.zentatec.forevermapngtrial.map.CustomMapOperations;
import com.zentatec.forevermapngtrial.model.Place;
import com.zentatec.forevermapngtrial.receiver.ChangeMapStyleAutoReceiver;
import com.zentatec.forevermapngtrial.ui.custom.adapter.RecentFavoriteAdapter;
import com.zentatec.forevermapngtrial.ui.custom.view.OverlayItem;
import com.zentatec.forevermapngtrial.ui.navigation.NavigationWorkflow;
import com.zentatec.forevermapngtrial.util.ForeverMapUtils;
import com.zentatec.forevermapngtrial.util.Logging;
import com.zentatec.ngx.SKMapsDownloadListener;
import com.zentatec.ngx.SKMetaDataListener;
import com.zentatec.ngx.map.SKMapSurfaceListener;
import com.zentatec.ngx.map.SKMapSurfaceView;
import com.zentatec.ngx.routing.SKRouteListener;
import java.util.List;

/**
 * Main map screen: it reacts to route, map surface, metadata, map download and sensor callbacks,
 * and restores the map UI and the pending navigation or free-drive requests each time it resumes.
 */
public class MapWorkflowActivity extends BaseActivity implements SKRouteListener, SKMapSurfaceListener, SKMetaDataListener, SKMapsDownloadListener, SensorEventListener {

    public boolean startingNavigation = false;

    private Place placeToNavigate;

    private ApplicationPreferences appPrefs;

    private ForeverMapApplication mapApp;

    private volatile boolean activityWasJustCreated;

    public static Place poiTapped;

    private static Intent currentMapIntent;

    // -----------------------
    // ------Top Bar
    // -----------------------

    private List<Place> horizontalTopBarItemList;

    // -----------------------
    // ------Routing
    // -----------------------

    private int routeLength;

    private String routeDistanceUnit;

    private RelativeLayout routingOverlay;

    private boolean shouldSelectRoutingPoint;

    private static boolean mustStartNavigation;

    private static boolean mustStartFreeDrive;

    private boolean mustReceivePositionToStartNavi;

    private boolean mustReceivePositionToStartFreeDrive;

    public static boolean mustReloadAllTextLayout;

    private OverlayItem mapPopup;

    private boolean shouldBeUp;

    private boolean reverseGeocodingInProgress;

    private ImageButton previousActivityButton;

    private RelativeLayout needConnectionNotification;

    private boolean pausePressed;

    /**
     * whether the device has a compass
     */
    private boolean compassAvailable;

    private SKMapSurfaceView mapView;

    private ImageButton clearSearchResultsButton;

    /**
     * Re-reads preferences and restores map state, popups, back stack and pending navigation after
     * returning to the map.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mapApp = (ForeverMapApplication) getApplicationContext();
        appPrefs = mapApp.getApplicationPreferences();
        // When a forced exit is requested, none of the map UI is restored. The activity either
        // finishes or shows the SD card dialog once.
        mustCloseAllActivities = appPrefs.getBooleanPreference("forcedExit");
        if (!mustCloseAllActivities) {
            if (mustReloadAllTextLayout) {
                adaptLayoutWhenApplicationLanguageChanges();
            }
            // A route requested from the recent/favorites list is drawn once, then the flag is
            // cleared.
            if (RecentFavoriteAdapter.mustDrawRoute) {
                drawRoute(false);
                RecentFavoriteAdapter.mustDrawRoute = false;
            }
            refreshScaleView();
            ForeverMapUtils.removeNavigationBackgroundNotification();
            // FCD trip recording applies only to real navigation with FCD enabled.
            if (NavigationWorkflow.DRIVE_MODE && appPrefs.getStringPreference("navigationType").equals("Real") && appPrefs.getBooleanPreference("FCDEnabled")) {
                // This reduces to: background mode off, destination reached, or free drive. It is
                // the same test onPause uses to stop FCD, so starting and stopping stay paired.
                if ((!NavigationWorkflow.NAVIGATION_DESTINATION_REACHED && !appPrefs.getBooleanPreference("navigationBackgroundMode")) || NavigationWorkflow.NAVIGATION_DESTINATION_REACHED
                        || NavigationWorkflow.FREE_DRIVE_MODE) {
                    FCDTripRecorder.getInstance().startFCD(this);
                }
            }
            ForeverMapUtils.setProxyData();
            if (compassAvailable) {
                startsTheOrientationSensor();
            }
            if (currentActivity instanceof AccountActivity && AccountActivity.loggedOut) {
                handleMenuAnimation(true);
                AccountActivity.loggedOut = false;
            }

            if (mapView != null) {
                mapView.onResume();
            }

            if (ForeverMapUtils.isAppInDebugMode()) {
                RelativeLayout debugOverlay = (RelativeLayout) findViewById(R.id.debug_overlay);
                if (debugOverlay != null) {
                    debugOverlay.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            if (appPrefs.getBooleanPreference("allowScreenCaptures")) {
                                String screenshotPath = ForeverMapUtils.takeScreenshot(currentActivity);
                                NavigationWorkflow.getInstance().logToNaviFile("screen shot captured");
                                if (screenshotPath != null) {
                                    Toast.makeText(currentActivity, currentActivity.getResources().getString(R.string.screenshots_toast_message) + "Saved screenshot at \"" + screenshotPath + "\".",
                                            Toast.LENGTH_SHORT).show();
                                    Logging.writeLog("MapWorkflowActivity", currentActivity.getResources().getString(R.string.screenshots_toast_message) + "Saved screenshot at \"" + screenshotPath
                                            + "\".", 0);
                                }
                            }
                        }
                    });
                    if (!appPrefs.getBooleanPreference("showDebugFPSInfo") && !appPrefs.getBooleanPreference("showFrameworkDebugPositionInfo")
                            && !appPrefs.getBooleanPreference("showRealDebugPositionInfo") && !appPrefs.getBooleanPreference("showDebugZoomInfo")
                            && !appPrefs.getBooleanPreference("showDebugAccuracyInfo")) {
                        debugOverlay.setVisibility(View.GONE);
                    } else {
                        debugOverlay.setVisibility(View.VISIBLE);
                    }
                }
            }

            RelativeLayout zoomButtonsContainer = (RelativeLayout) findViewById(R.id.zoom_buttons_container);
            if (zoomButtonsContainer != null) {
                if (!appPrefs.getBooleanPreference("zoomButtons")) {
                    zoomButtonsContainer.setVisibility(View.GONE);
                } else {
                    zoomButtonsContainer.setVisibility(View.VISIBLE);
                }
            }

            isMap = true;

            if (!(currentActivity instanceof MapWorkflowActivity)) {
                currentActivity = this;
            }

            // The screen stays on during pre-navigation, driving, or while the routing overlay is
            // shown. Quick search is hidden so it does not cover that UI.
            if (NavigationWorkflow.PRE_NAVIGATION_MODE || NavigationWorkflow.DRIVE_MODE || routingOverlay.getVisibility() == View.VISIBLE) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                setQuickSearchGone();
            } else {
                setQuickSearchVisible();
            }
            // Quick search is also hidden when any activity other than preferences is on top of
            // the stack.
            if (!openedActivitiesStack.isEmpty() && openedActivitiesStack.peek() != PreferencesActivity.class) {
                setQuickSearchGone();
            }

            if (mapApp.getSearchResults().isEmpty() || mapApp.isInOnboardAddressBrowserMode()) {
                if (previousActivityButton != null) {
                    previousActivityButton.setVisibility(View.GONE);
                    clearSearchResultsButton.setVisibility(View.GONE);
                }
                // The map is pushed only when it is not already on top, so repeated resumes do not
                // stack duplicates.
                if (!openedActivitiesStack.isEmpty() && startingWorkflow != null && openedActivitiesStack.peek() != FavoritesActivity.class
                        && openedActivitiesStack.peek() != RecentsActivity.class && openedActivitiesStack.peek() != PreferencesActivity.class
                        && startingWorkflow != ContactsActivity.class) {
                    if (openedActivitiesStack.peek() != MapWorkflowActivity.class) {
                        openedActivitiesStack.push(MapWorkflowActivity.class);
                    }
                    showBackButton(true);
                } else if (!NavigationWorkflow.PRE_NAVIGATION_MODE && !NavigationWorkflow.DRIVE_MODE && !NavigationWorkflow.WAITING_FOR_GPS_MODE && !NavigationWorkflow.FREE_DRIVE_MODE && menuBar != null
                        && menuBar.getVisibility() != View.VISIBLE) {
                    showBackButton(false);
                    if (!openedActivitiesStack.isEmpty()) {
                        openedActivitiesStack.clear();
                    }
                    startingWorkflow = null;
                    wentThroughMapWhileSelectingSearchCenter = false;
                }
            } else {
                if (needConnectionNotification.getVisibility() == View.GONE && previousActivityButton != null) {
                    previousActivityButton.setVisibility(View.VISIBLE);
                    clearSearchResultsButton.setVisibility(View.VISIBLE);
                    setQuickSearchVisible();
                }
                if (menuBar != null && menuBar.getVisibility() != View.VISIBLE) {
                    showBackButton(false);
                }
                recreateActivitiesStack();
            }

            // apply the map rotation preference
            if (appPrefs.getBooleanPreference("turnableMap")) {
                // In map mode 2 the map is forced north-up even when turnable maps are enabled.
                if (mapApp.getMapMode() != 2) {
                    if (isNorthIndicatorVisible) {
                        setNorthIndicator(true);
                    }
                    mapView.setTurnableMap(true);
                } else {
                    mapView.rotateTheMapToNorth();
                    setNorthIndicator(false);
                }
            } else {
                // Turning rotation off also leaves map mode 2.
                if (mapApp.getMapMode() == 2) {
                    setMapInNormalMode(false);
                }
                mapView.rotateTheMapToNorth();
                mapView.setTurnableMap(false);
                setNorthIndicator(false);
            }

            if (horizontalListLayout != null && horizontalListLayout.getVisibility() == View.VISIBLE) {
                // Removing and then inserting at index 0 puts the tapped POI first without listing
                // it twice. The strongest custom POI at that spot replaces it when one exists.
                horizontalTopBarItemList.remove(poiTapped);
                Place topPoi = mapApp.getStrongestCustomPoiDrawnAt(poiTapped.getLatitude(), poiTapped.getLongitude());
                if (topPoi != null) {
                    poiTapped = topPoi;
                }
                horizontalTopBarItemList.add(0, poiTapped);
                setHorizontalTobBarItems(0);
                double[] clusterCoordScreen = updatePopupFromCluster();
                setPopUpPosition(clusterCoordScreen);
                if (poiTapped != null) {
                    // With no address yet and no reverse geocoding running, the popup gets an
                    // empty subtitle rather than a stale one.
                    if (poiTapped.getFormattedAddress().equals("") && !reverseGeocodingInProgress) {
                        mapPopup.setText(poiTapped.getDisplayedName(), "", getTappedSearchResultType());
                    } else {
                        // Only the first line of the address is kept, so "Main St\nBerlin" becomes
                        // "Main St".
                        mapPopup.setText(poiTapped.getDisplayedName(), poiTapped.getFormattedAddress().replaceFirst("\n.*", ""), getTappedSearchResultType());
                    }
                }
            }

            if (mapPopup != null && mapPopup.getVisibility() == View.VISIBLE) {
                // The popup sits above routing start and destination points. For the temporary
                // place or the current place, the previous shouldBeUp is kept.
                if (poiTapped.isInSameLocation(mapApp.getDestinationRoutingPlace()) || poiTapped.isInSameLocation(mapApp.getStartRoutingPlace())) {
                    shouldBeUp = true;
                } else if (!poiTapped.isInSameLocation(CustomMapOperations.getInstance().getTemporaryPlace()) && !poiTapped.isInSameLocation(mapApp.getPlace())) {
                    shouldBeUp = false;
                }
                // gpsToScreen takes longitude before latitude.
                double[] screenPos = mapView.gpsToScreen(poiTapped.getLongitude(), poiTapped.getLatitude());
                updateMapPoiPopup(shouldBeUp, (float) screenPos[0], (float) screenPos[1]);
            }

            // The route distance is redrawn if the unit preference changed while the screen was
            // away.
            if (!appPrefs.getStringPreference("distanceUnit").equals(routeDistanceUnit)) {
                updateRouteDistanceTextView(routeLength);
            }

            // Once both routing places are cleared, the routing UI is removed, unless a routing
            // point is being selected.
            if (mapApp.getDestinationRoutingPlace() == null && mapApp.getStartRoutingPlace() == null && routingOverlay != null && routingOverlay.getVisibility() == View.VISIBLE && !shouldSelectRoutingPoint) {
                deleteRoutingUIElements();
            }
            if (!NavigationWorkflow.DRIVE_MODE) {
                // The intent is cleared before navigation begins, so a later resume cannot start
                // the same navigation again. mustStartNavigation is reset for the same reason.
                if (currentMapIntent != null) {
                    Place placeToNavigate = currentMapIntent.getParcelableExtra("placeToNavigate");
                    currentMapIntent = null;
                    if (placeToNavigate != null) {
                        this.placeToNavigate = placeToNavigate;
                        mustStartNavigation = false;
                        beginNavigation(true);
                    }
                }

                // While a position is still awaited, the request stays pending for a later resume.
                if (mustStartNavigation && !mustReceivePositionToStartNavi) {
                    mustStartNavigation = false;
                    beginNavigation(true);
                }

                if (mustReceivePositionToStartFreeDrive) {
                    mustReceivePositionToStartFreeDrive = false;
                    beginFreeDrive();
                }

                if (mustStartFreeDrive) {
                    mustStartFreeDrive = false;
                    beginFreeDrive();
                }

            }

            if (appPrefs.getBooleanPreference("autoNight")) {
                // The style is recomputed if day/night changed since the alarm broadcast or since
                // the last pause. onPause records the latter. Otherwise only the next alarm is
                // set.
                if ((mapApp.wasDayStyleWhenReceivedAlarmBroadcast != null && mapApp.wasDayStyleWhenReceivedAlarmBroadcast.booleanValue() != ForeverMapUtils.isDaytime())
                        || (mapApp.wasDayTimeWhenPausedTheMapScreen != null && mapApp.wasDayTimeWhenPausedTheMapScreen.booleanValue() != ForeverMapUtils.isDaytime())) {
                    ChangeMapStyleAutoReceiver.computeMapStyle(this);
                } else {
                    setAlarmForDayNightMode();
                }
            }

            // Creation tasks run only on a resume that follows creation. Rendering tasks run on
            // every resume.
            if (activityWasJustCreated) {
                executeTasksAfterActivityCreation();
            }
            executeTasksAfterActivityRendering();
        } else {
            if (sdCardDialogAlreadyShown) {
                finish();
            } else {
                showSDCardMountedDialog();
            }
        }
        // Reset on every resume, including the forced-exit path.
        startingNavigation = false;
    }

    /**
     * Releases sensors, location updates and FCD, and records the day style. In drive mode it
     * shows an ongoing notification.
     */
    @Override
    protected void onPause() {
        super.onPause();
        isMap = false;
        if (mapView != null) {
            mapView.onPause();
        }
        // Location updates keep running only while driving toward an unreached destination with
        // background mode on and free drive off. Every other state stops them while paused.
        if (!NavigationWorkflow.DRIVE_MODE || (NavigationWorkflow.DRIVE_MODE && !appPrefs.getBooleanPreference("navigationBackgroundMode"))
                || (NavigationWorkflow.DRIVE_MODE && NavigationWorkflow.NAVIGATION_DESTINATION_REACHED) || NavigationWorkflow.FREE_DRIVE_MODE) {
            LocationProviderController.getInstance().stopPeriodicUpdates();
        }
        if (NavigationWorkflow.DRIVE_MODE && appPrefs.getStringPreference("navigationType").equals("Real") && appPrefs.getBooleanPreference("FCDEnabled")) {
            if ((!NavigationWorkflow.NAVIGATION_DESTINATION_REACHED && !appPrefs.getBooleanPreference("navigationBackgroundMode")) || NavigationWorkflow.NAVIGATION_DESTINATION_REACHED
                    || NavigationWorkflow.FREE_DRIVE_MODE) {
                FCDTripRecorder.getInstance().stopFCD();
            }
        }
        if (compassAvailable) {
            stopsTheOrientationSensor();
        }
        pausePressed = true;
        mapApp = (ForeverMapApplication) getApplicationContext();
        mapApp.setReceivedPlaceFromUrl(false);
        // Compared against the current time in onResume to decide whether the map style must
        // change.
        mapApp.wasDayTimeWhenPausedTheMapScreen = ForeverMapUtils.isMapUsingADayStyle(this);
        if (NavigationWorkflow.DRIVE_MODE) {
            String notificationTitle = getResources().getString(R.string.app_name);
            String notificationText = getResources().getString(R.string.app_name);

            // status bar notification settings
            int[] extraFlags = new int[]{1048576};
            // Ongoing and no-clear flags keep the notification until navigation ends.
            int[] notificationFlags = new int[]{Notification.FLAG_ONGOING_EVENT, Notification.FLAG_NO_CLEAR};

            ForeverMapUtils.navigationBackgroundNotification = ForeverMapUtils.showNotification(MapWorkflowActivity.class, this, 77,
                    notificationTitle, notificationText, null, R.drawable.icon_notification_1, extraFlags, notificationFlags, true, null, null);
            // Tapping mode is cancelled so the drive screen does not return in it.
            if (NavigationWorkflow.TAPPING_MODE) {
                NavigationWorkflow.getInstance().stopCounterForMainDriveScreen();
                NavigationWorkflow.getInstance().cancelTappingMode();
            }
        }
        setMapIntentData(null);
    }

    /**
     * Opens the store page for this package so the user can rate the app.
     */
    public void goToMarketAndRate() {
        // Saved before startActivity, which throws if no app handles the URI, so the preference is
        // stored either way.
        appPrefs.setPreference("usageNumber", -1);
        appPrefs.savePreferences();
        ComponentName comp = new ComponentName(this, MapWorkflowActivity.class);
        if ("google".equals("amazon")) {
            String marketUrl = "http://www.amazon.com/gp/mas/dl/android?p=" + comp.getPackageName();
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(marketUrl));
            startActivity(intent);
        } else {
            String marketUrl = "market://details?id=" + comp.getPackageName();
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(marketUrl));
            startActivity(intent);
        }
    }

}
