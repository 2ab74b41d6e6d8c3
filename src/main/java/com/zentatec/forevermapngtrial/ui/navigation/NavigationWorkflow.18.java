package com.zentatec.forevermapngtrial.ui.navigation;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.common.collect.Sets;
import com.zentatec.forevermapngtrial.R;
import com.zentatec.forevermapngtrial.application.ApplicationPreferences;
import com.zentatec.forevermapngtrial.database.SpeedCamDAO;
import com.zentatec.forevermapngtrial.map.CustomMapOperations;
import com.zentatec.forevermapngtrial.model.Place;
import com.zentatec.forevermapngtrial.ui.activity.BaseActivity;
import com.zentatec.forevermapngtrial.util.ComputingDistance;
import com.zentatec.forevermapngtrial.util.ForeverMapUtils;
import com.zentatec.forevermapngtrial.util.StringUtils;
import com.zentatec.ngx.map.SKMapSurfaceView;
import com.zentatec.ngx.navigation.SKNavigationListener;
import com.zentatec.ngx.poitracker.SKPOITrackerListener;
import com.zentatec.ngx.poitracker.SKPOITrackerManager;
import com.zentatec.ngx.poitracker.SKTrackablePOI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Listener for both route navigation and POI tracking. The mode flags are static, so they are
 * shared by every instance and are read from callbacks on any thread.
 */
public class NavigationWorkflow implements SKNavigationListener, SKPOITrackerListener {

    /* handles driving mode */
    public static boolean DRIVE_MODE;

    public static boolean DRIVE_MODE_REQUESTED;

    private static boolean FIRST_ROUTE_COMPLETE;

    public static boolean MAIN_REPORT_MODE;

    public static boolean OVERVIEW_MODE;

    public static boolean PANNING_MODE;

    public static boolean PRE_NAVIGATION_MODE;

    public static boolean ROADBLOCK_MODE;

    public static boolean ROAMING_SCREEN;

    public static boolean ROUTE_INFO_MODE;

    public static boolean SETTINGS_MODE;

    public static boolean TAPPING_MODE;

    private boolean allRoutesCalculated;

    private ViewGroup alternateRoutesCountdownBar;

    private ViewGroup arrivingTimePanel;

    private ArrayList<String> bugReportRoutes;

    private HashMap<Integer, List<String>> connectRouteToPassedCountries;

    private int currentSpeedCamId;

    private int currentSpeedCamType;

    private ViewGroup currentSpeedPanel;

    private ViewGroup estimatedTimePanel;

    public boolean exitNavigationRequested;

    /* loader representing the part of the route calculated until now */
    private int fakeProgress;

    private volatile boolean fakeProgressThreadCondition;

    private RelativeLayout firstCell;

    private boolean isNextAdviceVisible;

    private long lastReRouteStartTime;

    /* loading screen representing the fake progress of the route */
    private RelativeLayout loadingIndicator;

    public boolean mapModeInSpeedCamStyle;

    public SKMapSurfaceView mapView;

    public Place naviDestinationPlace;

    private volatile boolean navigationFinished;

    private volatile boolean navigationUILoaded;

    public int numberOfRoutes;

    public SKPOITrackerManager poiTrackerManager;

    public byte previousMapStyle;

    private boolean reRoutingInProgress;

    private ViewGroup reRoutingPanel;

    private ViewGroup routeDistancePanel;

    private ArrayList<Integer> routeIds;

    private int routeStatusMessage;

    private ViewGroup searchingForGPSPanel;

    private ViewGroup speedCamConfirmationPanel;

    private ViewGroup speedCamPanel;

    public int[] speedCamsDrawnIds;

    /* speed cams found in the radius requested by the library */
    private Map<Integer, SKTrackablePOI> speedCamsFromRadiusRequestedByNG;

    private ViewGroup speedLimitPanel;

    private ViewGroup topBar;

    private ViewGroup topCurrentNavigationPanel;

    private ViewGroup topNextNavigationPanel;

    /* number of rerouting tries */
    private int routeRecalculations;

    private boolean reRoutingStarted;

    /* app pref */
    private ApplicationPreferences preferences;


    /**
     * Notifies that all routes calculated
     */
    public void notifyAllRoutesCompleted() {
        // Views may only be changed on the UI thread, and this notification can arrive from
        // another thread.
        BaseActivity.currentActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                /* hide fake progress bar */
                allRoutesCalculated = true;
                firstCell.findViewById(R.id.first_fake_progress_holder).setVisibility(View.GONE);
                setBottomProgressVisiblity(false);
                /*set the fake progress condition to false in order to notify the thread */
                /*about the over calculating of the other two alternate routes */
                fakeProgressThreadCondition = false;

                /* display alternate panel showing the timer for route calculation */
                alternateRoutesCountdownBar.findViewById(R.id.description).setVisibility(View.VISIBLE);
                ((TextView) alternateRoutesCountdownBar.findViewById(R.id.description)).setText(BaseActivity
                        .currentActivity.getResources()
                        .getString(R.string.navigate_auto_start_label));
                alternateRoutesCountdownBar.findViewById(R.id.time_measurement).setVisibility(View.VISIBLE);
                alternateRoutesCountdownBar.findViewById(R.id.remaining_time).setVisibility(View.VISIBLE);
                /* position the loading indicator above the alternate routes bar */
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                layoutParams.addRule(RelativeLayout.ABOVE, R.id.alternate_bottom);
                loadingIndicator.setLayoutParams(layoutParams);
                /* start the navigation countdown for status 600/907 outside drive mode and the roaming screen */
                if ((routeStatusMessage == 600
                        || routeStatusMessage == 907)
                        && !DRIVE_MODE && !ROAMING_SCREEN) {
                    startCounterForNavigationScreen((byte) 2);
                }
                /*hide last two cells when only one route calculated*/
                if (numberOfRoutes == 1) {
                    BaseActivity.currentActivity.findViewById(R.id.second_cell).setVisibility(View.GONE);
                    BaseActivity.currentActivity.findViewById(R.id.third_cell).setVisibility(View.GONE);
                }
                /*hide last cell when only two routes calculated*/
                else if (numberOfRoutes == 2) {
                    BaseActivity.currentActivity.findViewById(R.id.third_cell).setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Dismiss Pre Navigation and fade out the navigation bar
     */
    public void dismissPreNavigation() {
        // cancel pre navigation first
        cancelPreNavigation();
        // fade out navigation bar
        fadeOutWithoutListener(alternateRoutesCountdownBar);
    }

    /**
     * Stores the countries traversed by the route under the current number of routes
     *
     * @param routeId unique id of the route
     */
    private void addCountriesTraversedByRoute(int routeId) {
        // Building a HashSet drops duplicate country entries. The resulting list order does not
        // follow the route order.
        connectRouteToPassedCountries.put(numberOfRoutes, new ArrayList<String>(Sets
                .newHashSet(((BaseActivity) BaseActivity.currentActivity).getSkRouteManager()
                        .getCountriesTraversedByRouteByUniqueId(routeId))));
    }

    /**
     * Notifies that a route calculation is completed
     */
    public void notifyRouteCalculationCompleted(final int statusMessage,
                                                final int distance,
                                                final int time,
                                                final boolean thisRouteIsComplete,
                                                final int id) {
        // Stored before the status check, so even a failed status is kept.
        // notifyAllRoutesCompleted later reads this value to decide whether to start the
        // navigation countdown.
        routeStatusMessage = statusMessage;
        // Only statuses 600 and 907 update the pre-navigation UI. Any other status only clears
        // fakeProgressThreadCondition, which stops the fake progress thread.
        if (statusMessage == 600
                || statusMessage == 907) {
            BaseActivity.currentActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (PRE_NAVIGATION_MODE) {
                        if (!thisRouteIsComplete) {
                            /* partial result: advance the fake progress */
                            if (fakeProgress < 70) {
                                fakeProgress = 70;
                            }
                            // While no route has been fully counted, a partial result already
                            // records the countries under key 0 and shows the navigate icon. This
                            // lets the user start before the first route completes.
                            if (numberOfRoutes == 0) {
                                addCountriesTraversedByRoute(id);
                                routeIds.add(id);
                                setNavigateIconVisibility(View.VISIBLE);
                            }
                        } else if (statusMessage != 907) {
                            String timeString;
                            // The time is in seconds. From 3600 up, the hours-and-minutes format
                            // is used. Below that, the minutes-and-seconds formatter takes
                            // milliseconds, so 125 s is passed as 125000.
                            if (time >= 3600) {
                                timeString =
                                        StringUtils.getElapsedTimeHoursMinutesString(
                                                time);
                            } else {
                                timeString =
                                        StringUtils.getElapsedTimeMinutesSecondsString(
                                                time * 1000);
                            }
                            String distanceString =
                                    ComputingDistance.convertAndformatDistance(distance,
                                            BaseActivity.currentActivity);

                            // Countries are stored before numberOfRoutes is incremented, so the
                            // key is the zero-based route index. The first route goes under 0, the
                            // second under 1. A later call with the same count overwrites that
                            // entry.
                            addCountriesTraversedByRoute(id);
                            numberOfRoutes++;

                            View selectedCell = null;

                            // Only the first three completed routes have cells. A fourth leaves
                            // selectedCell null, so no cell is updated.
                            switch (numberOfRoutes) {
                                case 1:
                                    /* add the destination to the recents */
                                    new Thread(new Runnable() {

                                        @Override
                                        public void run() {
                                            ((BaseActivity) BaseActivity.currentActivity)
                                                    .addOrUpdateRecent(naviDestinationPlace);
                                        }
                                    }).start();

                                    /* save the route id of the first route */
                                    routeIds.add(0, id);
                                    topBar.setVisibility(View.VISIBLE);
                                    setNavigateIconVisibility(View.VISIBLE);

                                    selectedCell = BaseActivity.currentActivity.findViewById(R.id.first_cell);

                                    /* set start navigation timer visibility */
                                    fadeInWithoutListener(alternateRoutesCountdownBar);
                                    ((TextView) alternateRoutesCountdownBar.findViewById(R.id.description)).setText(
                                            BaseActivity.currentActivity.getResources()
                                                    .getString(R.string.start_navigation_label));
                                    alternateRoutesCountdownBar.findViewById(R.id.time_measurement)
                                            .setVisibility(View.GONE);
                                    alternateRoutesCountdownBar.findViewById(R.id.remaining_time)
                                            .setVisibility(View.GONE);

                                    // The separators may be absent from the inflated layout, so
                                    // each lookup is null-checked before the visibility change.
                                    if ((BaseActivity.currentActivity
                                            .findViewById(R.id.first_cell_separator)) != null) {
                                        BaseActivity.currentActivity
                                                .findViewById(R.id.first_cell_separator)
                                                .setVisibility(View.GONE);
                                    }
                                    if ((BaseActivity.currentActivity
                                            .findViewById(R.id.second_cell_separator)) != null) {
                                        BaseActivity.currentActivity
                                                .findViewById(R.id.second_cell_separator)
                                                .setVisibility(View.GONE);
                                    }

                                    /* check if should display avoid ferries screen */
                                    if (!DRIVE_MODE_REQUESTED && (showAvoidFerriesScreen(
                                            preferences.getBooleanPreference(
                                                    "avoidFerries"), id))) {
                                        initAvoidFerriesScreen();
                                    }

                                    FIRST_ROUTE_COMPLETE = true;
                                    /* auto select the first cell when the first route is completed */
                                    setCellSelected(selectedCell);
                                    break;
                                case 2:

                                    /* save the route id of the second route */
                                    routeIds.add(id);

                                    if ((BaseActivity.currentActivity
                                            .findViewById(R.id.first_cell_separator)) != null) {
                                        BaseActivity.currentActivity
                                                .findViewById(R.id.first_cell_separator)
                                                .setVisibility(View.VISIBLE);
                                    }

                                    selectedCell = BaseActivity.currentActivity.findViewById(R.id.second_cell);
                                    /* remove selection if a new cell is completed but is not the selected one */
                                    setColors(selectedCell, false);

                                    break;
                                case 3:

                                    /* save the route id of the third route */
                                    routeIds.add(id);

                                    if ((BaseActivity.currentActivity
                                            .findViewById(R.id.second_cell_separator)) != null) {
                                        BaseActivity.currentActivity
                                                .findViewById(R.id.second_cell_separator)
                                                .setVisibility(View.VISIBLE);
                                    }

                                    selectedCell = BaseActivity.currentActivity.findViewById(R.id.third_cell);
                                    /* remove selection if a new cell is completed but is not the selected one*/
                                    setColors(selectedCell, false);

                                    break;
                            }

                            if (selectedCell != null) {
                            /* set the time and distance as a string in the cell that has completed */
                                updateCell(selectedCell, timeString, distanceString);
                            }
                        }
                    }
                }
            });
        } else {
            fakeProgressThreadCondition = false;
        }
    }

    /**
     * Notify the starting of the route replaning. Hides the navigation panels and shows the re-routing panel.
     */
    @Override
    public void onReRoutingStarted() {

        logToFile("rerouting started");
        logToNaviFile("rerouting started");

        // Once navigation has finished, re-routing notifications are ignored entirely, including
        // the speed cam reset.
        if (!navigationFinished) {
            reRoutingInProgress = true;
            // -1 marks that no speed cam is current, so cam state from the old route is not
            // carried onto the new one.
            currentSpeedCamId = -1;
            currentSpeedCamType = -1;
            BaseActivity.currentActivity.runOnUiThread(new Runnable() {

                public void run() {
                    blockNotificationWhileNavigationUILoading();
                    // Before the navigation UI is loaded, only reRoutingInProgress and the cleared
                    // speed cam ids take effect. The counter, timestamp and panels are left
                    // untouched.
                    if (navigationUILoaded) {
                        reRoutingStarted = true;
                        /* increment re-routing number */
                        routeRecalculations++;
                        lastReRouteStartTime = System.currentTimeMillis();
                        /*logging routes*/
                        if (bugReportRoutes != null) {
                            if (BaseActivity.lastUserPosition != null) {
                                // The position is logged in longitude-then-latitude order.
                                bugReportRoutes.add(BaseActivity.lastUserPosition.getLongitude() + ","
                                        + BaseActivity.lastUserPosition.getLatitude());
                            }
                        }
                        // only when not in panning, overview, settings, tapping, route info, roadblock or report
                        // mode: remove top/bottom panels, afterwards display the re-routing panel
                        if (!PANNING_MODE && !OVERVIEW_MODE && !SETTINGS_MODE && !TAPPING_MODE && !ROUTE_INFO_MODE &&
                                !ROADBLOCK_MODE && !MAIN_REPORT_MODE) {
                            if (searchingForGPSPanel != null) {
                                logToFile("hide searching for gps panel in onReRoutingStarted " + "VISIBILITY= "
                                        + searchingForGPSPanel.getVisibility());
                            }
                            removeTopPanels();
                            removeBottomAndLeftPanels();
                            fadeInWithoutListener(reRoutingPanel);
                            showDropShadow(false);
                            setDebugOverlayPosition(R.id.navigation_rerouting_panel);

                        }
                    }
                }
            });
        }
    }

    /**
     * Remove top panels from screen
     */
    public void removeTopPanels() {
        // hide searching for gps panel
        fadeOutWithoutListener(searchingForGPSPanel);
        // The loading indicator is repositioned once the top panels start fading out.
        setLoadingIndicatorBottomOrAboveETAPossition();
        // fade out top panels
        fadeOutWithoutListener(topCurrentNavigationPanel);
        // The next-advice panel is faded only if it is currently shown.
        if (isNextAdviceVisible) {
            fadeOutWithoutListener(topNextNavigationPanel);
        }
    }

    /**
     * Remove bottom and left panels from screen
     */
    public void removeBottomAndLeftPanels() {
        // fade out bottom and left panels
        fadeOutWithoutListener(speedCamPanel);
        fadeOutWithoutListener(speedLimitPanel);
        fadeOutWithoutListener(currentSpeedPanel);
        fadeOutWithoutListener(speedCamConfirmationPanel);
        fadeOutWithoutListener(estimatedTimePanel);
        fadeOutWithoutListener(arrivingTimePanel);
        fadeOutWithoutListener(routeDistancePanel);
    }

    @Override
    public void onUpdatePOIsInRadius(final double latitude, final double longitude, final int radiusOfInterest) {
        // hh is the 12-hour field and no am/pm marker is added, so the logged hour alone does not
        // tell morning from afternoon.
        logSpeedCamsToFile("updatepoisinradiuscallback: -- Timestamp --" + DateFormat.format("dd-MM hh:mm:ss",
                System.currentTimeMillis()) + "-- latitude --" + latitude + "-- longitude --" + longitude + "-- radius"
                + " --" + radiusOfInterest);
        // Both flags are checked on the calling thread, before the work is posted. They may change
        // before the Runnable runs.
        if (!exitNavigationRequested && DRIVE_MODE) {
            BaseActivity.currentActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // The speed cam query for the requested radius runs on the UI thread. Its
                    // result replaces the previous map.
                    speedCamsFromRadiusRequestedByNG = SpeedCamDAO
                            .getAllSpeedCamsInRadius(latitude, longitude, radiusOfInterest, false);
                    if (speedCamsFromRadiusRequestedByNG != null) {
                        int i = 0;
                        StringBuilder sb = new StringBuilder();
                        List<SKTrackablePOI> trackablePois = new ArrayList<SKTrackablePOI>();
                        for (SKTrackablePOI speedCam : speedCamsFromRadiusRequestedByNG.values()) {
                            // A new SKTrackablePOI is built from each cam's fields, so the tracker
                            // receives objects separate from those kept in the map.
                            trackablePois.add(new SKTrackablePOI(speedCam.getId(), speedCam.getType(),
                                    speedCam.getLatitude(), speedCam.getLongitude(), speedCam.getHeading(),
                                    speedCam.getStreet()));
                            sb.append("-- speedcam [" + i + "] id= " + speedCam.getId() + " lat= " + speedCam
                                    .getLatitude() + " long= " + speedCam.getLongitude() + " heading= " + speedCam
                                    .getHeading());
                            i++;
                        }
                        /*hand the speed cams to the POI tracker*/
                        poiTrackerManager.setTrackedPOIs(trackablePois);
                        // logging the speedcams that were sent data
                        logSpeedCamsToFile("updatepoisinradiuscallback: settrackedpois was called -- Timestamp --"
                                + DateFormat.format("dd-MM hh:mm:ss", System.currentTimeMillis()) + "--"
                                + " number of speedcams sent to the library=" + trackablePois.size()
                                + "-- speedcams that were sent data= " + sb
                                .toString());
                    } else {
                        // A null result clears the drawn ids. If the map is in speed cam style, it
                        // switches back to previousMapStyle.
                        speedCamsDrawnIds = null;
                        if (mapModeInSpeedCamStyle) {
                            mapModeInSpeedCamStyle = false;
                            mapView.performFastSwitchToStyle(CustomMapOperations
                                    .getMapStyleFilesFolderPath(ForeverMapUtils.getFullTexturesPath(BaseActivity
                                            .currentActivity), previousMapStyle));
                        }
                    }
                    // Runs in both branches, after the tracked POIs or the map style have been
                    // updated.
                    retrieveSpeedCams();
                }
            });
        }
    }

}
