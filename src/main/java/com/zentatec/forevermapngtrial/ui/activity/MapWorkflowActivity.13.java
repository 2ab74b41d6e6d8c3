package com.zentatec.forevermapngtrial.ui.activity;

import android.hardware.SensorEventListener;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.zentatec.forevermapngtrial.R;
import com.zentatec.forevermapngtrial.application.ApplicationPreferences;
import com.zentatec.forevermapngtrial.application.ForeverMapApplication;
import com.zentatec.forevermapngtrial.http.sync.SpeedCamsTask;
import com.zentatec.forevermapngtrial.map.CustomMapOperations;
import com.zentatec.forevermapngtrial.model.Place;
import com.zentatec.forevermapngtrial.ui.custom.view.DialogHandler;
import com.zentatec.forevermapngtrial.ui.custom.view.DialogView;
import com.zentatec.forevermapngtrial.ui.custom.view.OverlayItem;
import com.zentatec.forevermapngtrial.ui.navigation.NavigationWorkflow;
import com.zentatec.forevermapngtrial.util.ComputingDistance;
import com.zentatec.forevermapngtrial.util.ForeverMapUtils;
import com.zentatec.forevermapngtrial.util.Logging;
import com.zentatec.forevermapngtrial.util.StringUtils;
import com.zentatec.ngx.SKMapsDownloadListener;
import com.zentatec.ngx.SKMetaDataListener;
import com.zentatec.ngx.SKPosition;
import com.zentatec.ngx.map.SKBoundingBox;
import com.zentatec.ngx.map.SKMapSurfaceListener;
import com.zentatec.ngx.map.SKMapSurfaceView;
import com.zentatec.ngx.routing.SKRoute;
import com.zentatec.ngx.routing.SKRouteListener;
import java.util.List;

public class MapWorkflowActivity extends BaseActivity implements SKRouteListener, SKMapSurfaceListener,
        SKMetaDataListener, SKMapsDownloadListener, SensorEventListener{

    /**
     * Static, so shared by all instances; null means no POI is tapped and no popup needs
     * repositioning.
     */
    public static Place poiTapped;
    public static Place routeMarginPlace;

    private RelativeLayout routingOverlay;
    private int routeLength;
    private OverlayItem mapPopup;
    private boolean shouldBeUp;

    private ApplicationPreferences appPrefs;
    private ForeverMapApplication mapApp;
    private ImageButton previousActivityButton;
    private ImageButton clearSearchResultsButton;
    private RelativeLayout menuSearchButton;
    private List<Place> horizontalTopBarItemList;
    private RelativeLayout needConnectionNotification;
    private volatile boolean mustShowOfflinePanel;

    private volatile boolean updateScreenWasShown = false;

    private SKMapSurfaceView mapView;
    private LinearLayout northIndicatorClickableArea;
    private boolean dontShowPanningOnSwipeFromEdge;
    private volatile boolean firstRun;

    private AsyncTask<Void, Void, Void> speedCamsInMapViewTask;
    private String routeDistanceUnit;

    private void makeRoute() {
        // 2 = online preferred, 1 = offline
        byte routeConnectionMode = hasAppAccesToInternet() ? (byte) 2 : (byte) 1;
        SKRoute route = new SKRoute();
        if (mapApp.getStartRoutingPlace() != null) {
            route.setStartCoordinate(new SKPosition(mapApp.getStartRoutingPlace().getLatitude(), mapApp.getStartRoutingPlace().getLongitude()));
        }
        if (mapApp.getDestinationRoutingPlace() != null) {
            route.setDestinationCoordinate(new SKPosition(mapApp.getDestinationRoutingPlace().getLatitude(), mapApp.getDestinationRoutingPlace().getLongitude()));
        }
        route.setRouteMode((byte) appPrefs.getIntPreference("routingType"));
        route.setRouteConnectionMode(routeConnectionMode);
        route.setDestinationIsPoint(false);

        //set the route settings
        route.setHighWaysAvoided(appPrefs.getBooleanPreference("avoidHighways"));
        route.setTollRoadsAvoided(appPrefs.getBooleanPreference("avoidTollRoads"));
        route.setAvoidFerries(appPrefs.getBooleanPreference("avoidFerries"));

        // Existing routes are cleared first so the new calculation isn't shown alongside older
        // ones.
        skRouteManager.clearRoutes();
        skRouteManager.calculateRoute(route);
    }

    @Override
    public void onMetaDataDownloadFinished(int currentMapsVersion) {
        Logging.writeLog("MapWorkflowActivity", "Metadata download finished !!!", 0);

        // Acts only after the first run, and only when the finished metadata matches the version
        // the splash screen marked as new; resetting that to -1 keeps the same download from being
        // handled twice.
        if (!firstRun && currentMapsVersion == SplashActivity.newMapsVersion) {
            SplashActivity.newMapsVersion = -1;
            appPrefs.setPreference("metadataIsDownloading", false);
            appPrefs.savePreferences();
            if (currentActivity instanceof DownloadActivity) {
                currentActivity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // currentActivity can change before this runnable runs on the UI thread,
                        // so the type is checked again here.
                        if (currentActivity instanceof DownloadActivity && DownloadActivity.currentScreen == 6) {
                            ((DownloadActivity) currentActivity).enableUpdateOption();
                        }
                    }
                });
            }

            // The maps version update runs on its own thread, off the UI thread.
            new Thread() {
                @Override
                public void run() {
                    ForeverMapUtils.updateMapsVersion(currentActivity, currentMapsVersion, true, true);
                }
            }.start();

        }
    }

    @Override
    public void onAllRoutesCompleted() {
        if (NavigationWorkflow.PRE_NAVIGATION_MODE) {
            NavigationWorkflow.getInstance().notifyAllRoutesCompleted();
        }
    }

    @Override
    public void onRouteCalculationCompleted(final int statusMessage, final int routeDistance, final int routeEta,
            final boolean thisRouteIsComplete, final int id) {
        // In drive mode the whole result is ignored, including the workflow notification and the
        // loading indicator.
        if (!NavigationWorkflow.NAVIGATION_DRIVE_MODE) {
            CustomMapOperations.getInstance().zoomToRoute(100);
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    clearOrRetrieveSpeedCamsBasedOnZoomLevel();

                    dialogView = new DialogView();
                    String dialogMessage = null;
                    switch (statusMessage) {
                        case 600:
                            /*
                              manage the possible case when the user touched another poi in the route calculation phase 
                              so that we can reposition the route popup
                            */
                            if (routeMarginPlace != null && mapPopup.getVisibility() == View.VISIBLE) {
                                double[] newCoordinates = mapView.gpsToScreen(routeMarginPlace.getLongitude(), routeMarginPlace.getLatitude());
                                updateMapPoiPopup(shouldBeUp, (float) newCoordinates[0], (float) newCoordinates[1]);
                                setPopUpPosition(newCoordinates);
                            }

                            // Kept for later use; only a successful calculation (600) updates it.
                            routeLength = routeDistance;
                            // update time and distance in the popup according to the route
                            TextView etaTV = (TextView) routingOverlay.findViewById(R.id.route_time_textview);
                            etaTV.setText(StringUtils.getElapsedTimeHoursMinutesString(routeEta));
                            routeDistanceUnit = appPrefs.getStringPreference("distanceUnit");
                            TextView distanceTV = (TextView) routingOverlay.findViewById(R.id.route_distance_textview);
                            distanceTV.setText(ComputingDistance.convertAndformatDistance(routeDistance, MapWorkflowActivity.this));
                            break;

                        case 680:
                            dialogMessage = getString(R.string.route_same_start_and_destination);
                            break;
                        case 681:
                            dialogMessage = getString(R.string.route_invalid_start);
                            break;
                        case 682:
                            dialogMessage = getString(R.string.route_invalid_destination);
                            break;
                        case 690:
                            dialogMessage = getString(R.string.route_unknown_server_error);
                            break;
                        case 691:
                            break;
                        default:
                            dialogMessage = getString(R.string.route_cannot_be_calculated);
                            break;
                    }
                    // Every code other than 600 ends in an error dialog, whose OK button tears
                    // down either pre-navigation or the routing elements.
                    if (statusMessage != 600) {
                        dialogView.createDialog(currentActivity, (byte) 6,
                                getString(R.string.routing_server_error), dialogMessage, new DialogHandler() {

                                    @Override
                                    public void handleDialog(final byte dialogType, final byte actionType, final int... selectedItems) {
                                        if (NavigationWorkflow.PRE_NAVIGATION_MODE) {
                                            NavigationWorkflow.getInstance().dismissPreNavigation();
                                        } else {
                                            clearRoutingElementsFromMap();
                                        }
                                        dialogView.dismiss();

                                    }
                                }, null, null, true, getString(R.string.ok_label));
                    }

                }

            });
            // These run as soon as the runnable is posted, so they may run before the popup and
            // dialog above are updated.
            NavigationWorkflow.getInstance().notifyRouteCalculationCompleted(statusMessage, routeDistance, routeEta,
                    thisRouteIsComplete, id);
            enableDisableRouteLoadingIndicator(false);
        }
    }

    @Override
    public void onServerLikeRouteCalculationCompleted(int arg0) {
        // not used
    }

    @Override
    public void onMapRegionChanged(final double longitude, final double latitude) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // The visible bounding box is saved only outside pre-navigation and drive mode;
                // the Mercator corners are stored as floats.
                if (!(NavigationWorkflow.PRE_NAVIGATION_MODE || NavigationWorkflow.DRIVE_MODE)) {

                    SKBoundingBox coordinates = mapView.getBoundingBox();
                    appPrefs.setPreference("xMinBoundingBox", (float) coordinates.getMercatorTopLeftX());
                    appPrefs.setPreference("yMinBoundingBox", (float) coordinates.getMercatorTopLeftY());

                    appPrefs.setPreference("xMaxBoundingBox", (float) coordinates.getMercatorRightBottomX());
                    appPrefs.setPreference("yMaxBoundingBox", (float) coordinates.getMercatorRightBottomY());
                    appPrefs.savePreferences();

                    // A visible top list or the onboard address browser means the popup follows a
                    // cluster; otherwise it is moved back over the tapped POI.
                    if (horizontalTopBarItemList != null && (horizontalListLayout.getVisibility() == View.VISIBLE
                            || mapApp.isInOnboardAddressBrowserMode())) {

                        updatePopupFromCluster();

                    } else if (poiTapped != null) {
                        double[] screenPos = mapView.gpsToScreen(poiTapped.getLongitude(), poiTapped.getLatitude());
                        updateMapPoiPopup(shouldBeUp, (float) screenPos[0], (float) screenPos[1]);
                    }
                }

            }
        });
    }

    public void setNorthIndicator(final boolean addOrRemove) {

        RelativeLayout debug = (RelativeLayout) findViewById(R.id.debug_overlay);
        RelativeLayout.LayoutParams debugParam = (RelativeLayout.LayoutParams) debug.getLayoutParams();

        ViewGroup addressBrowser = (ViewGroup) findViewById(R.id.address_result_browser);
        // The debug overlay is anchored below the lowest visible header, checked in this order:
        // address browser, horizontal list, top bar. The instanceof test is false when the list is
        // null.
        if (addressBrowser.isShown()) {
            debugParam.addRule(RelativeLayout.BELOW, R.id.address_result_browser);
        } else if (horizontalTopBarItemList instanceof List<?> && horizontalListLayout.getVisibility() == View.VISIBLE) {
            debugParam.addRule(RelativeLayout.BELOW, R.id.top_horizontal_list);
        } else {
            debugParam.addRule(RelativeLayout.BELOW, R.id.top_bar);
        }

        if (addOrRemove) {
            if ( appPrefs.getBooleanPreference("turnableMap") ) {

                ((RelativeLayout) findViewById(R.id.layout_root)).removeView(northIndicatorClickableArea);

                northIndicatorClickableArea.setClickable(true);
                northIndicatorClickableArea.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // Rotating the map to north moves the tapped POI on screen, so its popup
                        // is placed again afterwards.
                        setNorthIndicator(false);
                        setMapToNorth();

                        if (poiTapped != null) {
                            double[] screenPos = mapView.gpsToScreen(poiTapped.getLongitude(), poiTapped.getLatitude());
                            updateMapPoiPopup(shouldBeUp, (float) screenPos[0], (float) screenPos[1]);
                        }

                        if ( mapApp.getMapMode() == 2) {
                            setMapInNormalMode(true);
                        }
                    }
                });

                // A 64 dp square tap area pinned to the right edge, over the compass the map view
                // draws.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int)(ForeverMapUtils.dipToPix(64, this)), (int)(ForeverMapUtils.dipToPix(64, this)));
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

                ViewGroup topBar = (ViewGroup) findViewById(R.id.top_bar);
                // measure(0, 0) uses UNSPECIFIED specs, so heights are available before layout;
                // the sum of visible header heights becomes the compass offset, converted back to
                // dip for showCompass.
                topBar.measure(0, 0);
                int topMargin = topBar.getMeasuredHeight();
                if (addressBrowser.isShown()) {
                    addressBrowser.measure(0, 0);
                    topMargin += addressBrowser.getMeasuredHeight();
                    params.addRule(RelativeLayout.BELOW, R.id.address_result_browser);
                } else if (horizontalTopBarItemList instanceof List<?> && horizontalListLayout.getVisibility() == View.VISIBLE) {
                    RelativeLayout linLayout = (RelativeLayout) findViewById(R.id.lin_layout);
                    linLayout.measure(0, 0);
                    topMargin += linLayout.getMeasuredHeight();
                    params.addRule(RelativeLayout.BELOW, R.id.top_horizontal_list);
                } else {
                    params.addRule(RelativeLayout.BELOW, R.id.top_bar);
                }

                mapView.showCompass(true, 0, (int) ForeverMapUtils.pixToDip(topMargin,this));
                // Fully transparent, so the area only catches taps and the compass stays visible.
                northIndicatorClickableArea.setBackgroundColor(0x00000000);
                ((RelativeLayout) findViewById(R.id.layout_root)).addView(northIndicatorClickableArea, params);
                northIndicatorClickableArea.setVisibility(View.VISIBLE);

            }
        } else {
            // Only the remove path clears isNorthIndicatorVisible; the add path does not set it.
            northIndicatorClickableArea.setVisibility(View.GONE);
            ((RelativeLayout) findViewById(R.id.layout_root)).removeView(northIndicatorClickableArea);
            mapView.showCompass(false, 0, 0);
            isNorthIndicatorVisible = false;
        }
    }

    /**
     * Showing the panel hides the map controls and the search navigation buttons; hiding acts only
     * if the panel is currently visible.
     */
    private void showOfflineModeNotificationPanel(final boolean showIt) {
        if (showIt) {
            ((TextView) findViewById(R.id.no_map_data_title_text)).setText(R.string.no_map_data_title);
            ((TextView) findViewById(R.id.no_map_data_message_text)).setText(R.string.no_map_data_message);
            needConnectionNotification.setVisibility(View.VISIBLE);
            findViewById(R.id.map_controls).setVisibility(View.GONE);

            previousActivityButton.setVisibility(View.GONE);
            clearSearchResultsButton.setVisibility(View.GONE);
        } else {
            if (needConnectionNotification.getVisibility() == View.VISIBLE) {
                if (mapApp.getFrameworkMapObject() != null) {
                    // If the framework call fails because the map isn't initialized (cause class
                    // name checked as text), the map data is initialized and the delay set once
                    // more; any other RuntimeException is only logged.
                    try {
                        mapApp.getFrameworkMapObject().setOnlineConnectionNotificationDelay(0);
                    } catch (RuntimeException ex) {
                        Logging.writeLog("MapWorkflowActivity", "Exception when executing framework operations = " + ex.getMessage(), 0);
                        if (ex.getCause() != null && ex.getCause().toString() != null
                                && ex.getCause().toString()
                                .startsWith("com.zentatec.ngx.exception.SKMapsInitializationException")) {
                            // if the map wasn't initialized, then we need to do that
                            ForeverMapUtils.initializeMapData(this);

                            if (mapApp.getFrameworkMapObject() != null) {
                                mapApp.getFrameworkMapObject().setOnlineConnectionNotificationDelay(0);
                            }
                        }
                    }
                } else {
                    ForeverMapUtils.initializeMapData(this);

                    if (mapApp.getFrameworkMapObject() != null) {
                        mapApp.getFrameworkMapObject().setOnlineConnectionNotificationDelay(0);
                    }
                }

                needConnectionNotification.setVisibility(View.GONE);
                findViewById(R.id.map_controls).setVisibility(View.VISIBLE);

                // Search buttons come back only when results exist, the onboard address browser is
                // off and the results source isn't 3.
                if (!mapApp.getSearchResults().isEmpty() && !mapApp.isInOnboardAddressBrowserMode()
                        && mapApp.getResultsSource() != 3) {

                    previousActivityButton.setVisibility(View.VISIBLE);
                    clearSearchResultsButton.setVisibility(View.VISIBLE);

                }
            }
        }
    }

    /**
     * Returns 4 when the matching search result has getTripAdvisorExtraInfo, 5 when it has
     * getFoursquareExtraInfo, else -1; the first check wins if both are present.
     */
    public int getTappedSearchResultType() {
        if (MapWorkflowActivity.poiTapped != null && !mapApp.getSearchResults().isEmpty()) {
            Place tappedSearchResult = mapApp.getSearchResultOnSamePosition(MapWorkflowActivity.poiTapped);

            if (tappedSearchResult != null && tappedSearchResult.getTripAdvisorExtraInfo() != null) {
                return 4;

            } else if (tappedSearchResult != null && tappedSearchResult.getFoursquareExtraInfo() != null) {
                return 5;
            }
        }
        return -1;
    }

    @Override
    public void onInternetConnectionNeeded() {
        // Reacts only while this activity is the current one.
        if (currentActivity == this) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (!NavigationWorkflow.PRE_NAVIGATION_MODE
                            && !NavigationWorkflow.DRIVE_MODE
                            && !mapApp.isInOnboardAddressBrowserMode()) {

                        // While a new app version is pending and its update screen hasn't been
                        // shown, the panel is deferred through mustShowOfflinePanel instead of
                        // shown.
                        if (SplashActivity.newApplicationVersion && !updateScreenWasShown) {
                            // if new application version => show it only if the
                            // user doens't update his resources
                            Logging.writeLog("MapWorkflowActivity", "New application version => show it only if the user doens't update his resources !!!", 0);
                            mustShowOfflinePanel = true;
                        } else {
                            mustShowOfflinePanel = false;
                            if (!appPrefs
                                    .getBooleanPreference("networkConnectivityStatusEnabled")) {

                                // Shown for 10000 ms (10 s), then hidden by the delayed runnable,
                                // unless networkConnectivityStatusEnabled is set.
                                showOfflineModeNotificationPanel(true);
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        showOfflineModeNotificationPanel(false);
                                    }
                                }, 10000);
                            }
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onMapActionDown(final float v, final float v2) {
        // On screens that are not small or normal, a touch while the menu is open only closes the
        // menu.
        if (!runsOnSmallOrNormalScreen && menuBar != null && menuBar.getVisibility() == View.VISIBLE) {
            handleMenuAnimation(false);
        } else {
            dontShowPanningOnSwipeFromEdge = false;

            // On KitKat and later in fullscreen drive mode, a touch within 5 px of the top or
            // bottom edge is taken as a system edge swipe, not a pan; e.g. with 1920 px height, y
            // < 5 or y > 1915.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

                boolean screenSetting = appPrefs.getBooleanPreference("displayFullscreen");

                if ( screenSetting ) {

                    int maxY = getResources().getDisplayMetrics().heightPixels;

                    if ((v2 < 5 || v2 > maxY - 5) && NavigationWorkflow.DRIVE_MODE) {
                        dontShowPanningOnSwipeFromEdge = true;
                    }
                }

            }
        }
    }

    @Override
    public void onMapActionUp(final float v, final float v2) {
        clearOrRetrieveSpeedCamsBasedOnZoomLevel();
    }

    private void clearOrRetrieveSpeedCamsBasedOnZoomLevel() {
        // The same 13.98 zoom threshold is used in retrieveSpeedCamsInMapView, so cams are either
        // cleared or fetched, never left from a lower zoom.
        if (mapView.getZoomLevel() < 13.98F) {
            CustomMapOperations.getInstance().clearSpeedCamsInMapView();
        } else {
            retrieveSpeedCamsInMapView();
        }
    }

    public void retrieveSpeedCamsInMapView() {
        // No speed cams are fetched in drive or pre-navigation mode, even above the zoom
        // threshold.
        if (mapView.getZoomLevel() >= 13.98F && !NavigationWorkflow.DRIVE_MODE
                && !NavigationWorkflow.PRE_NAVIGATION_MODE) {
            // The previous request is cancelled so only the latest map center produces results.
            if (speedCamsInMapViewTask != null) {
                speedCamsInMapViewTask.cancel(true);
            }
            double[] currentMapCenter = mapView.getMapCenter();
            speedCamsInMapViewTask = null;
            speedCamsInMapViewTask = new SpeedCamsTask(currentMapCenter[1], currentMapCenter[0], (byte) 1).execute();
        }
    }

    public void setQuickSearchGone(){
        if(menuSearchButton.getVisibility() == View.VISIBLE){
            menuSearchButton.setVisibility(View.GONE);
        }
    }

    public void setQuickSearchVisible(){
        if(menuSearchButton.getVisibility() == View.GONE){
            menuSearchButton.setVisibility(View.VISIBLE);
        }
    }


    @Override
    public void onOnlineRouteComputationHanging() {
        // A hangingCounter of -1 marks the hanging dialog as already shown, so repeated callbacks
        // open it only once until resetHangingCounter clears the mark.
        if (mapApp.hangingCounter != -1) {
            mapApp.hangingCounter = -1;
            currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DialogView dialogView = new DialogView();
                    dialogView.createDialog(BaseActivity.currentActivity,
                            (byte) 6, currentActivity
                                    .getString(R.string.server_connection_error_title),
                            currentActivity
                                    .getString(R.string.internet_required_message),
                            new DialogHandler() {

                                @Override
                                public void handleDialog(byte dialogType, final byte actionType,
                                        int... selectedItems) {
                                    // Both handled buttons reset the counter so a later hang can
                                    // raise the dialog again; 11 also cancels pre-navigation,
                                    // while 12 (retry) only dismisses.
                                    switch (actionType) {
                                        case 11:
                                            mapApp.resetHangingCounter();
                                            NavigationWorkflow.getInstance().cancelPreNavigation();
                                            break;
                                        case 12:
                                            //Retry was pressed
                                            mapApp.resetHangingCounter();
                                            dialogView.dismiss();
                                            break;
                                    }
                                }
                            },
                            null, null, true,
                            currentActivity.getString(R.string.cancel_label),
                            currentActivity.getString(R.string.retry_label));
                }
            });
        }
    }

}
