package com.zentatec.forevermapngtrial.ui.navigation;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import com.zentatec.forevermapngtrial.R;
import com.zentatec.forevermapngtrial.application.ApplicationPreferences;
import com.zentatec.forevermapngtrial.http.sync.SendBugReportTask;
import com.zentatec.forevermapngtrial.map.CustomMapOperations;
import com.zentatec.forevermapngtrial.ui.activity.BaseActivity;
import com.zentatec.forevermapngtrial.ui.activity.MapWorkflowActivity;
import com.zentatec.forevermapngtrial.ui.custom.adapter.ReportBugsListAdapter;
import com.zentatec.forevermapngtrial.util.ForeverMapUtils;
import com.zentatec.ngx.map.SKMapSurfaceView;
import com.zentatec.ngx.navigation.SKNavigationListener;
import com.zentatec.ngx.poitracker.SKPOITrackerListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Listens to navigation and POI tracker events and switches the drive screen between its modes.
 * The mode flags are static, so every instance reads and writes the same screen state.
 */
public class NavigationWorkflow implements SKNavigationListener, SKPOITrackerListener {

    public static boolean MAIN_REPORT_MODE = false;

    public static boolean STATIC_SPEEDCAM_REPORT_MODE = false;

    public static boolean MOBILE_SPEEDCAM_REPORT_MODE = false;

    public static boolean SPEEDCAM_TYPE_SPEED_REPORT_MODE = false;

    public static boolean REPORT_MAP_BUG_MODE = false;

    public static boolean TAPPING_MODE = false;

    public static boolean ESTIMATED_TIME_PANEL = true;

    public static boolean PANNING_MODE = false;

    public static boolean OVERVIEW_MODE = false;

    public static boolean SETTINGS_MODE = false;

    public static boolean NAVIGATION_DESTINATION_REACHED = false;

    public static boolean PRE_NAVIGATION_MODE = false;

    public static boolean FREE_DRIVE_MODE = false;

    public SKMapSurfaceView mapView;

    private ApplicationPreferences preferences;

    public SendBugReportTask bugReport;

    private Resources res;

    public boolean fromPortrait;

    public boolean fromPanning;

    private ViewGroup topBar;

    private ViewGroup mapControls;

    private ViewGroup menuOptions;

    private ViewGroup topNextNavigationPanel;

    private ViewGroup topCurrentNavigationPanel;

    private ViewGroup routeOverviewPanel;

    private ViewGroup reRoutingPanel;

    private RelativeLayout loadingIndicator;

    private ViewGroup searchingForGPSPanel;

    private ViewGroup routeDistancePanel;

    private ViewGroup estimatedTimePanel;

    private ViewGroup arrivingTimePanel;

    private ViewGroup speedCamPanel;

    private ViewGroup speedCamConfirmationPanel;

    private ViewGroup speedLimitPanel;

    private ViewGroup currentSpeedPanel;

    private ViewGroup freeDriveCurrentStreetPanel;

    private RelativeLayout navigationReportScreen;

    private RelativeLayout postNavigationScreen;

    private RelativeLayout panningSettingsButton;
    
    private SpeedExceededThread speedExceededThread;

    private double navigationStartLatitude;

    private double navigationStartLongitude;

    private boolean firstAdviceReceived;

    private int nextAdviceBackgroundDrawableId;

    private int nextAdviceTextColor;

    private boolean isNextAdviceVisible;

    private boolean speedCamAvailable;

    private boolean speedLimitAvailable;

    private String currentStreetNameFreeDriveMode;

    private boolean speedCamConfirmation;

    private byte mapMode;

    private float zoomLevelBeforeOverview;

    private volatile boolean gpsIsWorking;

    private boolean shouldApplyTransformation;

    private boolean reRoutingStarted;

    private ArrayList<String> bugReportRoutes;

    public LinkedHashMap<Long, String> bugReportNavPositionsRecord;

    private boolean fromSettings;

    private boolean fromTapping;

    /**
     * Navigation reporting around a navigation route - speedcams
     * 
     * @param staticReport
     *            static - true / mobile - false
     */
    public void startReportSpeedcamMode(final boolean staticReport) {
        // The mobile and static flags are always set to opposite values here.
        // cancelSpeedcamTypeSpeedReportMode relies on this to reopen the matching category list.
        MAIN_REPORT_MODE = true;
        MOBILE_SPEEDCAM_REPORT_MODE = !staticReport;
        STATIC_SPEEDCAM_REPORT_MODE = staticReport;

        // The flags above are set before the view work is posted, so code reading them sees report
        // mode even before the UI thread runs this.
        BaseActivity.currentActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Leaving tapping mode also stops its counter. Leaving settings sets fromSettings,
                // so cancelMainReportMode returns to settings and not to tapping.
                if (TAPPING_MODE) {
                    TAPPING_MODE = false;
                    // stop tapping counter
                    stopCounterForMainDriveScreen();
                } else if (SETTINGS_MODE) {
                    fromSettings = true;
                    SETTINGS_MODE = false;
                }
                List<String> speedcamsCategories;
                // The list shows mobile or static speedcam categories, depending on the flag set
                // just above.
                if (MOBILE_SPEEDCAM_REPORT_MODE) {
                    speedcamsCategories =
                            (Arrays.asList(res.getStringArray(R.array.mobileSpeedcamsCategories)));
                } else {
                    speedcamsCategories =
                            (Arrays.asList(res.getStringArray(R.array.staticSpeedcamsCategories)));
                }

                ReportBugsListAdapter navReportOptsItemAdapter =
                        new ReportBugsListAdapter(BaseActivity.currentActivity,
                                13, speedcamsCategories);
                ListView navReportOpts =
                        (ListView) BaseActivity.currentActivity
                                .findViewById(R.id.list_view_report_opts);
                navReportOpts.setAdapter(navReportOptsItemAdapter);
                navReportOpts.setVerticalFadingEdgeEnabled(true);

                fadeInWithoutListener(navigationReportScreen);
                if (navigationReportScreen != null) {
                    // Raised to the front so the report list sits above the navigation panels
                    // already on screen.
                    navigationReportScreen.bringToFront();
                }
            }
        });

    }

    /**
     * Ends all report modes and returns to the settings or tapping mode
     */
    public void cancelMainReportMode() {
        // Every report flag is cleared, whichever sub-mode was active, before the views are reset
        // on the UI thread.
        MAIN_REPORT_MODE = false;
        REPORT_MAP_BUG_MODE = false;
        STATIC_SPEEDCAM_REPORT_MODE = false;
        MOBILE_SPEEDCAM_REPORT_MODE = false;

        BaseActivity.currentActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                cancelMapBugFeedbackMode();
                cancelMapBugSpeedLimitReportMode();
                fadeOutWithoutListener(navigationReportScreen);

                // fromSettings is used once and then reset. Without it, the screen falls back to
                // tapping mode and that option counter restarts at 0.
                if (fromSettings) {
                    ((MapWorkflowActivity) BaseActivity.currentActivity).numberOfSettingsOptionsPressed =
                            0;
                    ((BaseActivity) BaseActivity.currentActivity).setActivityTitle(res
                            .getString(R.string.settings_label));
                    SETTINGS_MODE = true;
                    inflateSettingsMode();
                    fromSettings = false;
                } else {
                    ((MapWorkflowActivity) BaseActivity.currentActivity).numberOfTappingOptionsPressed =
                            0;
                    // The title depends on whether a route is being followed or the user is in
                    // free drive.
                    if (!FREE_DRIVE_MODE) {
                        ((BaseActivity) BaseActivity.currentActivity).setActivityTitle(res
                                .getString(R.string.route_calculating_label));
                    } else {
                        ((BaseActivity) BaseActivity.currentActivity).setActivityTitle(res
                                .getString(R.string.menu_bar_item_free_drive));
                    }
                    TAPPING_MODE = true;
                    inflateTappingMode();
                    setMenuOptionsHeight();
                }
            }
        });
    }

    /**
     * End the map bug reporting around a navigation route
     */
    public void cancelReportMapBugMode() {
        REPORT_MAP_BUG_MODE = false;
        // In free drive, when reporting started from portrait and not from tapping, the whole
        // report mode closes. In every other case it returns to the report options.
        if (FREE_DRIVE_MODE && fromPortrait && !fromTapping) {
            cancelMainReportMode();
        } else {
            startReportMode();
        }
    }

    /**
     * End the speedcam reporting around a navigation route
     * 
     * @param staticSpeedcam
     *            static - true / mobile - false
     */
    public void cancelReportSpeedcamMode(boolean staticSpeedcam) {
        if (staticSpeedcam) {
            STATIC_SPEEDCAM_REPORT_MODE = false;
        } else {
            MOBILE_SPEEDCAM_REPORT_MODE = false;
        }
        startReportMode();
    }

    /**
     * End the report speedcam type speed mode
     * 
     */
    public void cancelSpeedcamTypeSpeedReportMode() {
        SPEEDCAM_TYPE_SPEED_REPORT_MODE = false;
        // The static flag is still set at this point and tells which category list to reopen. Both
        // flags are reassigned by the call.
        if (STATIC_SPEEDCAM_REPORT_MODE) {
            startReportSpeedcamMode(true);
        } else {
            startReportSpeedcamMode(false);
        }
    }

    /**
     * Send the bug report for the navigation route
     */
    public void sendBugReport() {
        logToNaviFile("send bug report");
        BaseActivity.currentActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                EditText bugDescriptionEditText =
                        (EditText) BaseActivity.currentActivity.findViewById(R.id.edit_feedback);
                // A description that is empty after trimming is replaced by the field's hint text
                // and marked as default.
                bugReport.bugDescription = bugDescriptionEditText.getText().toString().trim();
                bugReport.isDefaultDescription = false;
                if (bugReport.bugDescription == null || bugReport.bugDescription.equals("")) {
                    bugReport.bugDescription = bugDescriptionEditText.getHint().toString().trim();
                    bugReport.isDefaultDescription = true;
                }
                bugReport.navRoutes = "";
                // Routes are joined with ';', e.g. ["r1","r2","r3"] gives "r1;r2;r3". A non-null
                // list is expected to hold at least one entry, because the first one is read
                // without a size check.
                if (bugReportRoutes != null) {
                    bugReport.navRoutes = bugReportRoutes.get(0);
                    for (int i = 1; i < bugReportRoutes.size(); i++) {
                        bugReport.navRoutes += ";" + bugReportRoutes.get(i);
                    }
                }
                if (bugReportNavPositionsRecord != null) {
                    bugReport.setNavPositions(bugReportNavPositionsRecord);
                }
                // Outside free drive, the map bug step is closed before the main report mode. The
                // report runs last, after its fields are filled and the screen is reset.
                if (!FREE_DRIVE_MODE) {
                    cancelReportMapBugMode();
                }

                cancelMainReportMode();
                bugReport.execute();
            }
        });
    }

    /**
     * Starts the panning mode
     */
    public void startPanningMode() {
        PANNING_MODE = true;
        logToNaviFile("start panning");
        mapView.enablePanInertialAnimations(true);
        setDebugOverlayPosition(R.id.top_bar);
        // Takes the map out of the following state. goBackToMapFromOverviewOrPanning turns it back
        // on with the saved mapMode.
        CustomMapOperations.getInstance().setPanning(false, (byte) 0);
        // The zoom is saved here so that leaving panning or overview restores the same level.
        zoomLevelBeforeOverview = mapView.getZoomLevel();
        mapView.setZoom(zoomLevelBeforeOverview);
        mapView.enableZooming(true);
        BaseActivity.currentActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (!FREE_DRIVE_MODE) {
                    // The start point is drawn only during route navigation. gpsToMercator takes
                    // longitude first and returns x at index 0 and y at index 1.
                    CustomMapOperations.getInstance().drawStartPoint(
                            mapView.gpsToMercator(navigationStartLongitude, navigationStartLatitude)[0],
                            mapView.gpsToMercator(navigationStartLongitude, navigationStartLatitude)[1]);
                    if (reRoutingStarted) {
                        fadeOutWithoutListener(reRoutingPanel);
                    }
                    fadeOutWithoutListener(topCurrentNavigationPanel);
                    removeViewAndClearAnimation(topNextNavigationPanel);
                } else {
                    fadeOutWithoutListener(freeDriveCurrentStreetPanel);
                }
                fadeOutWithoutListener(searchingForGPSPanel);
                removeBottomAndLeftPanels();
                // While panning, the loading indicator sits on the right above the map controls.
                RelativeLayout.LayoutParams params =
                        new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                                LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                params.addRule(RelativeLayout.ABOVE, R.id.map_controls);
                loadingIndicator.setLayoutParams(params);
                if (TAPPING_MODE) {
                    if (menuOptions != null) {
                        menuOptions.setVisibility(View.GONE);
                    }
                    TAPPING_MODE = false;
                    stopCounterForMainDriveScreen();
                }
                if (panningSettingsButton != null) {
                    panningSettingsButton.setVisibility(View.VISIBLE);
                }

                fadeInWithoutListener(topBar);
                fadeInWithoutListener(mapControls);
                showDropShadow(true);

                // Speed warnings stop while the user pans the map.
                if (speedExceededThread != null && speedExceededThread.isAlive()) {
                    speedExceededThread.cancel();
                }
                
                if(BaseActivity.currentActivity instanceof MapWorkflowActivity) {
                    ((MapWorkflowActivity) BaseActivity.currentActivity).setMapToNorth();
                }
                // The turnable map follows the user preference only while panning.
                // goBackToMapFromOverviewOrPanning always turns it off again.
                mapView.setTurnableMap(preferences.getBooleanPreference("turnableMap"));

                drawAllRetrievedSpeedCams();

            }
        });
    }

    /**
     * Cancels the overview mode
     */
    public void cancelOverviewMode() {
        logToNaviFile("cancel overview");
        OVERVIEW_MODE = false;
        // Flags are cleared before the UI work is posted, so the next events already see overview
        // mode as ended.
        shouldApplyTransformation = false;
        fromPanning = false;
        BaseActivity.currentActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                goBackToMapFromOverviewOrPanning();
                ((BaseActivity) BaseActivity.currentActivity).setActivityTitle(res
                        .getString(R.string.route_calculating_label));
                fadeOutWithoutListener(routeOverviewPanel);

            }
        });

    }

    /**
     * Restores the map and the navigation panels after leaving the overview or panning mode
     */
    public void goBackToMapFromOverviewOrPanning() {
        logToNaviFile("go back to map from overview or panning");
        // Restores the zoom saved in startPanningMode and locks zooming again for navigation.
        mapView.setZoom(zoomLevelBeforeOverview);
        mapView.enableZooming(false);
        CustomMapOperations.getInstance().setPanning(true, mapMode);
        mapView.setTurnableMap(false);
        mapView.deleteCustomPoi(CustomMapOperations.GREEN_PIN_ICON_ID);

        // The top bar stays visible while the post-navigation screen is shown.
        if (postNavigationScreen.getVisibility() != View.VISIBLE) {
            fadeOutWithoutListener(topBar);
        }
        RelativeLayout.LayoutParams params =
                new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        // While rerouting, only the rerouting panel is shown and the loading indicator sits at the
        // bottom.
        if(!reRoutingStarted) {
            if(!FREE_DRIVE_MODE) {
                setCurrentAndNextAdvicesHeight();
            } else {
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                setFreeDrivePanelsParams();
            }
            // Navigation panels come back only with a GPS fix, at least one advice received, and
            // the destination not yet reached.
            if(!NAVIGATION_DESTINATION_REACHED && gpsIsWorking && firstAdviceReceived) {
                if(!FREE_DRIVE_MODE) {
                    showBottomNavigationPanels();
                    if(!speedCamConfirmation) {
                        // The loading indicator sits above the time and distance group, unless a
                        // speedcam confirmation takes that place.
                        params.addRule(RelativeLayout.ABOVE, R.id.eta_arriving_group_panels);
                    }
                    showTopNavigationPanels();
                } else {
                    if(firstAdviceReceived && currentStreetNameFreeDriveMode != null) {
                        fadeInWithoutListener(freeDriveCurrentStreetPanel);
                    }
                }
                showBottomAndLeftNavigationFreeDrivePanels();
    
                // This rule replaces any earlier ABOVE rule, so the indicator ends up above the
                // confirmation panel.
                if (speedCamConfirmation) {
                    params.addRule(RelativeLayout.ABOVE, R.id.navigation_confirm_speedcam_panel);
                }
            }
            // Without GPS, the bottom and left panels are removed even if they were just shown,
            // and the searching panel takes their place.
            if(!gpsIsWorking) {
                fadeInWithoutListener(searchingForGPSPanel);
                setLoadingIndicatorBottomOrAboveETAPossition();
                removeBottomAndLeftPanels();
                removeBottomPanels();
            }
        } else {
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            fadeInWithoutListener(reRoutingPanel);
        }

        loadingIndicator.setLayoutParams(params);
        // The debug overlay is anchored under the GPS panel when it shows. Otherwise it goes under
        // the next advice panel if visible, then the current advice panel, or the street panel in
        // free drive.
        if(searchingForGPSPanel.getVisibility() == View.VISIBLE) {
            setDebugOverlayPosition(R.id.navigation_gps_panel);
        } else if(!FREE_DRIVE_MODE) {
            if(isNextAdviceVisible) {
                setDebugOverlayPosition(R.id.navigation_next_advice_panel);
            } else {
                setDebugOverlayPosition(R.id.navigation_current_advice_panel);
            }
        } else {
            setDebugOverlayPosition(R.id.free_drive_current_street_panel);
        }
        showDropShadow(false);
    }

    /**
     * Cancel panning mode
     */
    public void cancelPanningMode() {
        PANNING_MODE = false;
        logToNaviFile("cancel panning");
        mapView.enablePanInertialAnimations(false);
        BaseActivity.currentActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (panningSettingsButton != null) {
                    panningSettingsButton.setVisibility(View.GONE);
                }
                fadeOutWithoutListener(mapControls);
                if(BaseActivity.currentActivity instanceof MapWorkflowActivity){
                    ((MapWorkflowActivity) BaseActivity.currentActivity).setNorthIndicator(false);
                }
                goBackToMapFromOverviewOrPanning();
            }
        });

    }

    /**
     * Shows the estimated time panel in place of the arrival time panel
     */
    public void showEstimatedTime() {
        fadeOutWithoutListener(arrivingTimePanel);
        // The estimated time panel stays hidden while a speedcam confirmation occupies the bottom
        // area.
        if (!speedCamConfirmation) {
            fadeInWithoutListener(estimatedTimePanel);
        }
    }

    /**
     * Shows the top navigation panels (current and next advice), or the searching for GPS panel
     * if no advice was received yet
     */
    public void showTopNavigationPanels() {
        if (firstAdviceReceived) {
            if (gpsIsWorking) {
                // show current advice panel
                fadeInWithoutListener(topCurrentNavigationPanel);
                setDebugOverlayPosition(R.id.navigation_current_advice_panel);

                if (isNextAdviceVisible) {
                    fadeInWithoutListener(topNextNavigationPanel);

                    // On small or normal screens, when getBasicScreenOrientation() returns 2, the
                    // next advice panel is drawn over the current one. In all other cases the
                    // current advice stays on top.
                    if(((BaseActivity.currentActivity.getResources().
                            getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == 
                            Configuration.SCREENLAYOUT_SIZE_NORMAL || (BaseActivity.currentActivity.getResources().
                                    getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == 
                            Configuration.SCREENLAYOUT_SIZE_SMALL)
                            && 2 == ForeverMapUtils.getBasicScreenOrientation()) {
                        topNextNavigationPanel.bringToFront();
                    } else {
                        topCurrentNavigationPanel.bringToFront();
                    }
                    setTopPanelsStyle(nextAdviceBackgroundDrawableId, nextAdviceTextColor, false);

                    setNextAdviceOverlayVisibility();
                    setDebugOverlayPosition(R.id.navigation_current_advice_panel);
                }
            }
        } else {
            fadeInWithoutListener(searchingForGPSPanel);
        }
        showDropShadow(false);
    }

    /**
     * Shows the bottom navigation panels (estimated or arrival time and route distance)
     */
    public void showBottomNavigationPanels() {

        // Time and distance panels are shown only with a GPS fix and no pending speedcam
        // confirmation.
        if (!speedCamConfirmation && gpsIsWorking) {
            if (ESTIMATED_TIME_PANEL) {
                fadeInWithoutListener(estimatedTimePanel);
            } else {
                fadeInWithoutListener(arrivingTimePanel);
            }
            fadeInWithoutListener(routeDistancePanel);
        }
    }

    /**
     * Shows the current speed, speed limit and speedcam panels
     */
    public void showBottomAndLeftNavigationFreeDrivePanels() {
        if (gpsIsWorking) {
            fadeInWithoutListener(currentSpeedPanel);
            if (speedLimitAvailable) {
                fadeInWithoutListener(speedLimitPanel);
            }
            if (speedCamAvailable) {
                RelativeLayout.LayoutParams paramsSpeedCam =
                        new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                // The speedcam panel is stacked above the speed limit panel when one is shown,
                // otherwise above the current speed panel.
                if (speedLimitAvailable) {
                    paramsSpeedCam.addRule(RelativeLayout.ABOVE, R.id.navigation_free_drive_speed_limit_panel);
                } else {
                    paramsSpeedCam.addRule(RelativeLayout.ABOVE, R.id.navigation_free_drive_current_speed_panel);
                }
                speedCamPanel.setLayoutParams(paramsSpeedCam);
                fadeInWithoutListener(speedCamPanel);
            }
            if (speedCamConfirmation) {
                // The confirmation layout always anchors the speedcam panel above the speed limit
                // panel, so that panel is shown even when no limit is known.
                if (!speedLimitAvailable) {
                    fadeInWithoutListener(speedLimitPanel);
                }
                RelativeLayout.LayoutParams paramsSpeedCam =
                        new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                paramsSpeedCam.addRule(RelativeLayout.ABOVE, R.id.navigation_free_drive_speed_limit_panel);
                speedCamPanel.setLayoutParams(paramsSpeedCam);
                fadeInWithoutListener(speedCamPanel);
                fadeInWithoutListener(speedCamConfirmationPanel);
            }
        }
        // Colors are refreshed even without GPS, so the panel style is current when it next
        // appears.
        setCurrentSpeedPanelBackgroundAndTextsColor();
    }

    /**
     * Toggles between estimated and arrival time panels
     */
    public void switchEstimatedTime() {
        BaseActivity.currentActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Ignored in pre-navigation mode. The flag is flipped after the swap, so it names
                // the panel now on screen: true means estimated time.
                if(!PRE_NAVIGATION_MODE) {
                    if (ESTIMATED_TIME_PANEL) {
                        showArrivingTime();
                    } else {
                        showEstimatedTime();
                    }
                    ESTIMATED_TIME_PANEL = !ESTIMATED_TIME_PANEL;
                }
            }
        });
    }

}
