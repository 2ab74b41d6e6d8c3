package com.zentatec.forevermapngtrial.ui.navigation;
import android.content.res.Resources;
import android.location.Location;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.zentatec.fcd.FCDTripRecorder;
import com.zentatec.forevermapngtrial.R;
import com.zentatec.forevermapngtrial.application.ApplicationPreferences;
import com.zentatec.forevermapngtrial.application.ForeverMapApplication;
import com.zentatec.forevermapngtrial.audio.AdvicePlayer;
import com.zentatec.forevermapngtrial.audio.AndroidAudioPlayer;
import com.zentatec.forevermapngtrial.location.LocationProviderController;
import com.zentatec.forevermapngtrial.map.CustomMapOperations;
import com.zentatec.forevermapngtrial.receiver.PhoneCallDetector;
import com.zentatec.forevermapngtrial.ui.activity.BaseActivity;
import com.zentatec.forevermapngtrial.ui.activity.MapWorkflowActivity;
import com.zentatec.forevermapngtrial.util.ForeverMapUtils;
import com.zentatec.forevermapngtrial.util.Logging;
import com.zentatec.ngx.SKPosition;
import com.zentatec.ngx.map.SKMapSurfaceView;
import com.zentatec.ngx.navigation.SKNavigationListener;
import com.zentatec.ngx.navigation.SKNavigationManager;
import com.zentatec.ngx.navigation.SKNavigationSettings;
import com.zentatec.ngx.poitracker.SKPOITrackerListener;
import com.zentatec.ngx.poitracker.SKPOITrackerManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class NavigationWorkflow implements SKNavigationListener, SKPOITrackerListener {

    private ForeverMapApplication mapApp;

    private ApplicationPreferences preferences;

    private Resources res;

    public SKMapSurfaceView mapView;

    public SKNavigationManager navigationManager;

    public SKPOITrackerManager poiTrackerManager;

    private SKNavigationSettings naviSettings;

    private ViewGroup routeInfoScreen;

    private ViewGroup roadBlockScreen;

    private ViewGroup routeOverviewPanel;

    private ViewGroup navigationSettings;

    private ViewGroup menuOptions;

    private ViewGroup mapControls;

    private ViewGroup currentSpeedPanel;

    private ViewGroup speedCamPanel;

    private ViewGroup speedCamConfirmationPanel;

    private ViewGroup speedLimitPanel;

    private ViewGroup routeDistancePanel;

    private ViewGroup topBar;

    private ImageView topBarDropShadow;

    private boolean isUS;

    private ViewGroup topCurrentNavigationPanel;

    private ViewGroup estimatedTimePanel;

    private ViewGroup arrivingTimePanel;
    private ViewGroup arrivingETATimeGroupPanels;

    private ViewGroup reRoutingPanel;

    private ViewGroup freeDriveCurrentStreetPanel;

    private RelativeLayout postNavigationScreen;

    private ViewGroup searchingForGPSPanel;

    private HashMap<String, Integer> staticSpeedcamReportTypes;

    private HashMap<String, Integer> mobileSpeedcamReportTypes;

    public TextView debugFreeDriveInfoText;

    private TextView debugSpeedCamInfoText;

    private TextView debugFCDTripIdText;

    private RelativeLayout navigationReportScreen;

    private RelativeLayout navigationReportSpeedLimitScreen;

    private SpeedCamConfirmationProgressThread progressConfirmationThread;
    private SpeedCamConfirmationThread speedCamConfirmationThread;

    /**
     * View displayed at the bottom of screen while playing simulation navigation
     */
    private ViewGroup simulationButtons;

    private boolean firstTime;

    private RelativeLayout loadingIndicator;

    private boolean reRoutingStarted;
    
    private ImageView speedLimitImage;
    
    private TextView speedLimitText;

    private boolean speedLimitAvailable;

    private boolean speedCamAvailable;

    private SpeedExceededThread speedExceededThread;

    private int oldVolumeControlStream;

    private volatile boolean gpsThreadCondition;

    private Thread gpsTimeOutThread;

    private ArrayList<Integer> routeIds;

    public boolean exitNavigationRequested;

    private HashMap<Integer, List<String>> connectRouteToPassedCountries;

    private RelativeLayout panningSettingsButton;

    private byte mapMode;

    public byte previousMapStyle;

    private boolean speedCamsEnabled;

    private Location gpsPosition;

    private boolean fromTapping;

    /**
     * set when the settings screen is entered from panning mode
     */
    public boolean fromPanning;

    /**
     * set while the map is displayed in the speed cam style
     */
    public boolean mapModeInSpeedCamStyle;

    public static boolean NAVIGATION_DRIVE_MODE = false;

    public static boolean FREE_DRIVE_MODE = false;

    /**
     * used to know if the freeDrive was started when the first route was completed
     */
    private static boolean FIRST_ROUTE_COMPLETE;

    /**
     * used when main report mode is active ( when the user taps on the Navigation Report Button found on the main drive screen)
     */
    public static boolean MAIN_REPORT_MODE;

    /**
     * Variables used in overlay modes in drive mode
     */
    public static boolean ESTIMATED_TIME_PANEL = true;

    public static boolean POST_NAVIGATION_SCREEN_VISIBLE;

    public static boolean NAVIGATION_DESTINATION_REACHED;

    public static boolean ROUTE_INFO_MODE;

    public static boolean PANNING_MODE;

    public static boolean ROADBLOCK_MODE;

    public static boolean OVERVIEW_MODE;

    public static boolean SETTINGS_MODE;

    public static boolean DRIVE_MODE;

    public static boolean ROAMING_SCREEN;

    /**
     * used to know when to finish the current thread
     */
    private volatile boolean freeDriveFinished;

    /**
     * if a route is calculated from map (by long press to point marker on map or by pressing go button which starts a route calculation
     */
    public static boolean TAPPING_MODE;

    /**
     * Mode that detects the report entered from map view (by tapping map bug)
     */
    public static boolean MAP_BUG_SPEED_LIMIT_REPORT;

    /**
     * Variables related to speed cams
     */
    private boolean speedCamConfirmation;

    public boolean firstSpeedCamAdviceReceived;

    /**
     * Tears down navigation or free drive and returns the map to normal mode. Static mode flags
     * are reset here, so they stay set until this runs.
     */
    private void exitDriveMode() {
        mapView.enableZooming(true);
        ROAMING_SCREEN = false;
        FIRST_ROUTE_COMPLETE = false;
        if (connectRouteToPassedCountries != null) {
            connectRouteToPassedCountries.clear();
            connectRouteToPassedCountries = null;
        }
        if (routeIds != null) {
            routeIds.clear();
            routeIds = null;
        }
        mapApp.setDestinationNavigationPlace(null);
        // clear map of the destination bubble marker
        mapView.deleteCustomPoi(CustomMapOperations.RED_PIN_ICON_ID);
        // The free drive flag is read again further down to choose which panels to hide, so it is
        // cleared only in that branch and not here. The volatile finished flag is what ends the
        // free drive thread.
        if (FREE_DRIVE_MODE) {
            freeDriveFinished = true;
        }
        mapView.setCCPIcon(2);
        exitNavigationRequested = true;
        // FCD recording is stopped only for real navigation with FCD enabled.
        if (preferences.getStringPreference("navigationType").equals("Real") && preferences.getBooleanPreference("FCDEnabled")) {
            FCDTripRecorder.getInstance().stopFCD();
        }
        // The call receiver is unregistered only when advices are muted during calls.
        // unregisterReceiver throws if the receiver is not registered, so that exception is
        // swallowed and the phone call state is still reset.
        if (!preferences.getBooleanPreference("playAdvicesDuringPhoneCalls")) {
            // unregister receiver for mute/unmute advices on incoming calls
            try {
                mapApp.unregisterReceiver(PhoneCallDetector.getInstance());
            } catch (RuntimeException error) {
            }
            mapApp.setPhoneCallInNavigation(false);
        }
        // allow gps to be sent to the native side
        LocationProviderController.getInstance().setNonGpsForwarding(true);
        // restore panning inertia
        mapView.enablePanInertialAnimations(true);
        // show custom POIs removed for the navigation
        CustomMapOperations.getInstance().showCustomPois();
        // clear map of the green pin marker
        mapView.deleteCustomPoi(CustomMapOperations.GREEN_PIN_ICON_ID);
        // stop advices playing
        AdvicePlayer.getInstance().stop();
        // After navigation the loading indicator moves to the right edge, above the map controls.
        if (loadingIndicator != null) { // after navigation the loading indicators is positioned to the right of the screen
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            // the loading indicators will be displayed on top of the controls at the right side of the screen
            params.addRule(RelativeLayout.ABOVE, R.id.map_controls);
            loadingIndicator.setLayoutParams(params);
        }
        // This restores the volume stream that was active before navigation.
        BaseActivity.currentActivity.setVolumeControlStream(oldVolumeControlStream);
        navigationManager.stopNavigation();
        if (poiTrackerManager != null) {
            poiTrackerManager.stopPOITracker();
        }
        if (mapModeInSpeedCamStyle) {
            // switch back to the map style used before navigation
            mapModeInSpeedCamStyle = false;
            mapView.performFastSwitchToStyle(CustomMapOperations.getMapStyleFilesFolderPath(ForeverMapUtils.getFullTexturesPath(BaseActivity.currentActivity),
                    previousMapStyle));
        }
        clearAllSpeedCamsFromMap();
        // after a simulation, restore the last real position
        if (preferences.getStringPreference("navigationType").equals("Simulation") && gpsPosition != null) {
            // reset app position to last position defined by GPS
            mapView.setPositionAsCurrent(BaseActivity.lastUserPosition.getLongitude(), BaseActivity.lastUserPosition.getLatitude(),
                    (float) BaseActivity.lastUserPosition.getAccuracy(), true);
            SKPosition reportPosition = new SKPosition(gpsPosition.getLatitude(), gpsPosition.getLongitude());
            reportPosition.setHeading(gpsPosition.getBearing());
            reportPosition.setSpeed(gpsPosition.getSpeed());
            reportPosition.setAccuracy(gpsPosition.getAccuracy());
            mapView.reportNewGPSPosition(reportPosition);
        }
        // The flag is volatile so the GPS timeout thread sees it. The reference is dropped without
        // waiting for that thread to end.
        gpsThreadCondition = false;
        gpsTimeOutThread = null;
        DRIVE_MODE = false;
        NAVIGATION_DRIVE_MODE = false;
        // Leaving tapping mode also stops the main drive screen counter. This keeps it from firing
        // after exit.
        if (TAPPING_MODE) {
            TAPPING_MODE = false;
            stopCounterForMainDriveScreen();
        }

        OVERVIEW_MODE = false;
        SETTINGS_MODE = false;
        ROUTE_INFO_MODE = false;
        ROADBLOCK_MODE = false;
        PANNING_MODE = false;
        MAP_BUG_SPEED_LIMIT_REPORT = false;
        if (panningSettingsButton != null) {
            panningSettingsButton.setVisibility(View.GONE);
        }
        removeViewAndClearAnimation(routeInfoScreen);
        removeViewAndClearAnimation(roadBlockScreen);
        removeViewAndClearAnimation(routeOverviewPanel);
        removeViewAndClearAnimation(navigationSettings);
        removeViewAndClearAnimation(currentSpeedPanel);
        removeViewAndClearAnimation(speedCamPanel);
        removeViewAndClearAnimation(speedCamConfirmationPanel);
        removeViewAndClearAnimation(routeDistancePanel);
        removeViewAndClearAnimation(speedLimitPanel);
        removeViewAndClearAnimation(menuOptions);
        removeViewAndClearAnimation(searchingForGPSPanel);
        // Report mode has to cancel map bug feedback before its two report screens are hidden.
        if (MAIN_REPORT_MODE) {
            cancelMapBugFeedbackMode();
            removeViewAndClearAnimation(navigationReportSpeedLimitScreen);
            removeViewAndClearAnimation(navigationReportScreen);

            MAIN_REPORT_MODE = false;
        }
        disableNextAdvice();
        // Route panels, re-routing and the post navigation screen belong only to route navigation.
        // Free drive has just its current street panel, and this is the only place where
        // FREE_DRIVE_MODE is reset.
        if (!FREE_DRIVE_MODE) {
            removeViewAndClearAnimation(reRoutingPanel);

            reRoutingStarted = false;
            removeViewAndClearAnimation(postNavigationScreen);
            POST_NAVIGATION_SCREEN_VISIBLE = false;
            NAVIGATION_DESTINATION_REACHED = false;
            removeViewAndClearAnimation(topCurrentNavigationPanel);
            removeViewAndClearAnimation(estimatedTimePanel);
            removeViewAndClearAnimation(arrivingTimePanel);
            if (null != arrivingETATimeGroupPanels) {
                arrivingETATimeGroupPanels.setVisibility(View.GONE);
            }
        } else {
            removeViewAndClearAnimation(freeDriveCurrentStreetPanel);
            FREE_DRIVE_MODE = false;
        }
        // Map UI elements are restored only after every navigation panel has been hidden.
        bringsToFrontMapUIElements();
        if (BaseActivity.currentActivity instanceof MapWorkflowActivity) {
            ((MapWorkflowActivity) BaseActivity.currentActivity).setMapInNormalMode(false);
        }
        mapView.setTurnableMap(preferences.getBooleanPreference("turnableMap"));
        // if the FCD information is displayed remove it
        if (debugFCDTripIdText != null) {
            debugFCDTripIdText.setVisibility(View.GONE);
        }
        if (preferences.getBooleanPreference("showSpeedCamInfo") && debugSpeedCamInfoText != null) {
            debugSpeedCamInfoText.setVisibility(View.GONE);
        }
        if (preferences.getBooleanPreference("showFreeDriveInfo") && debugFreeDriveInfoText != null) {
            debugFreeDriveInfoText.setVisibility(View.GONE);
        }
        if (preferences.getBooleanPreference("showNavigationButtonsSpeed") && simulationButtons != null) {
            simulationButtons.setVisibility(View.GONE);
        }
        firstSpeedCamAdviceReceived = false;
        // reset all the speedcam flags when the user exits navigation
        if (speedCamAvailable || speedCamConfirmation) {
            speedCamAvailable = false;
            speedCamConfirmation = false;
            firstSpeedCamAdviceReceived = false;
            if (speedCamConfirmationThread != null && speedCamConfirmationThread.isAlive()) {
                speedCamConfirmationThread.cancel();
                speedCamConfirmationThread = null;
            }
            if (progressConfirmationThread != null && progressConfirmationThread.isAlive()) {
                progressConfirmationThread.cancel();
                progressConfirmationThread = null;
            }
            if (speedCamPanel != null) {
                View speedCamBackground = speedCamPanel.findViewById(R.id.speedcam_dismiss_background);
                if (speedCamBackground != null) {
                    speedCamBackground.setVisibility(View.VISIBLE);
                }
            }
        }
        // The speed limit sign goes back to its empty background, the US or the default one
        // depending on isUS. Image and text stay visible.
        if (speedLimitAvailable) {
            if (speedLimitImage != null) {
                if (isUS) {
                    speedLimitImage.setImageResource(R.drawable.background_speed_sign_us);
                } else {
                    speedLimitImage.setImageResource(R.drawable.background_speed_sign);
                }
                speedLimitImage.setVisibility(View.VISIBLE);
            }
            if (speedLimitText != null) {
                speedLimitText.setVisibility(View.VISIBLE);
            }

        }
        if (preferences.getBooleanPreference("allowScreenTimeout")) {
            BaseActivity.currentActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            BaseActivity.currentActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        SettingsContentObserver mSettingsContentObserver = new SettingsContentObserver(new Handler());
        BaseActivity.currentActivity.getContentResolver().unregisterContentObserver(mSettingsContentObserver);
        if (speedExceededThread != null && speedExceededThread.isAlive()) {
            speedExceededThread.cancel();
        }
        final Handler destroyViewsHandler = new Handler();

        // Views are only hidden above. They are destroyed one second later on this thread's
        // looper, so any running fades can finish first. The Handler needs the calling thread to
        // have a looper.
        destroyViewsHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                destroyViews();
                Logging.writeLog("NavigationWorkflow", "After exit drive mode UI", 0);
            }
        }, 1000);
        ((MapWorkflowActivity) BaseActivity.currentActivity).refreshScaleView();
        LocationProviderController.getInstance().requestUpdateFromLastPosition();
        // position the debug overlay relative to the top bar
        setDebugOverlayPosition(R.id.top_bar);
        ForeverMapUtils.anyErrorOccuredAtMobileSpeedCamsDownload = false;
        // fast style switching is no longer needed after navigation
        if (speedCamsEnabled) {
            mapView.disableFastSwitchStyle();
        }

        // These are dropped so the next navigation builds its own report types and settings.
        staticSpeedcamReportTypes = null;
        mobileSpeedcamReportTypes = null;
        naviSettings = null;
        if (BaseActivity.currentActivity instanceof MapWorkflowActivity) {
            ((MapWorkflowActivity) BaseActivity.currentActivity).retrieveSpeedCamsInMapView();
        }
        mapApp.setComingFromNavigation(false);
        logToNaviFile("exit navi");
    }

    /**
     * Null-safe. The view stays attached to its parent; only its visibility and any running
     * animation change.
     */
    public void removeViewAndClearAnimation(View view) {
        if (view != null) {
            view.setVisibility(View.GONE);
            view.clearAnimation();
        }
    }

    /**
     * After exiting navigation this method will bring to front the map UI elements
     */
    private void bringsToFrontMapUIElements() {
        // display top bar
        if (topBar == null) {
            topBar = (ViewGroup) BaseActivity.currentActivity.findViewById(R.id.top_bar);
        }
        if (topBar != null) {
            topBar.setVisibility(View.VISIBLE);
        }
        // display top bar drop shadow
        if (topBarDropShadow == null) {
            topBarDropShadow = (ImageView) BaseActivity.currentActivity.findViewById(R.id.dropshadow);
        }
        showDropShadow(true);
        // hides back button
        ((BaseActivity) BaseActivity.currentActivity).showBackButton(false);
        // clears the activity title
        ((BaseActivity) BaseActivity.currentActivity).setActivityTitle(null);
        // display map controls
        if (mapControls == null) {
            mapControls = (ViewGroup) BaseActivity.currentActivity.findViewById(R.id.map_controls);
        }
        if (mapControls != null) {
            mapControls.setVisibility(View.VISIBLE);
        }
        // display search button
        View searchButton = BaseActivity.currentActivity.findViewById(R.id.menu_quick_search_button);
        // The search button is shown only if it is GONE, so an INVISIBLE button keeps its state.
        if (searchButton != null && searchButton.getVisibility() == View.GONE) {
            searchButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides the driving panels once the destination is reached and clears the routes from the map.
     */
    public void destinationReachedUiUpdate() {
        if (topCurrentNavigationPanel != null) {
            topCurrentNavigationPanel.setVisibility(View.GONE);
        }
        fadeOutWithoutListener(speedLimitPanel);
        // The confirmation panel is faded only while a confirmation is pending. The cam panel is
        // faded whenever either state is set.
        if (speedCamAvailable || speedCamConfirmation) {
            if (speedCamConfirmation) {
                fadeOutWithoutListener(speedCamConfirmationPanel);
            }
            fadeOutWithoutListener(speedCamPanel);
        }
        // Only the time panel currently chosen by ESTIMATED_TIME_PANEL is faded.
        if (ESTIMATED_TIME_PANEL) {
            fadeOutWithoutListener(estimatedTimePanel);
        } else {
            fadeOutWithoutListener(arrivingTimePanel);
        }
        fadeOutWithoutListener(routeDistancePanel);
        // clears the calculated routes from map
        ((BaseActivity) BaseActivity.currentActivity).getSkRouteManager().clearRoutes();
    }

    /**
     * Opens the navigation settings screen. With enteredFromPanning it zooms in and leaves panning
     * mode; otherwise it fades in and the menu fades out.
     */
    public void startSettingsMode(final boolean enteredFromPanning) {
        if (!SETTINGS_MODE) {
            logToNaviFile("start settings");
            SETTINGS_MODE = true;
            // SETTINGS_MODE is set before the work is posted, so a second call made before the
            // runnable runs returns at once and the settings screen is not inflated twice.
            BaseActivity.currentActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    ((MapWorkflowActivity) BaseActivity.currentActivity).numberOfSettingsOptionsPressed = 0;
                    // Opening settings resets fromTapping. If tapping mode was active, it ends
                    // here and its counter is stopped.
                    fromTapping = false;
                    // if this flag is set, it means that the user entered settings mode from tapping
                    if (TAPPING_MODE) {
                        TAPPING_MODE = false;
                        stopCounterForMainDriveScreen();
                    }

                    ((BaseActivity) BaseActivity.currentActivity).showBackButton(true);
                    ((BaseActivity) BaseActivity.currentActivity).setActivityTitle(res.getString(R.string.settings_label));
                    LayoutInflater inflater = BaseActivity.currentActivity.getLayoutInflater();
                    navigationSettings = (ViewGroup) inflater.inflate(R.layout.element_navigation_settings, null, false);
                    // adds settings screen below the top bar
                    RelativeLayout.LayoutParams backgroundParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    // topBar must already be non-null here. The screen is placed below it and its
                    // id is read directly.
                    backgroundParams.addRule(RelativeLayout.BELOW, topBar.getId());
                    ((RelativeLayout) BaseActivity.currentActivity.findViewById(R.id.layout_root)).addView(navigationSettings, backgroundParams);

                    // The screen is added hidden. Either the fade-in or the zoom-in branch makes
                    // it visible, so it never shows before its animation starts.
                    navigationSettings.setVisibility(View.GONE);
                    // firstTime is set before the views are filled from the current settings
                    // below.
                    firstTime = true;

                    initVolumeSeekBar();
                    setAudioViewsFromSettings(AndroidAudioPlayer.getMaximAudioLevel(BaseActivity.currentActivity));
                    setDayNightViewsFromSettings();
                    setMapViewModesFromSettings(mapMode);
                    setButtonsRelatedToFreeDriveOrNavigation();
                    if (!enteredFromPanning) {
                        fadeInWithoutListener(topBar);
                        fadeOutWithoutListener(menuOptions);
                        fadeInWithoutListener(navigationSettings);
                    } else {
                        // Entering from panning leaves panning mode. fromPanning records that
                        // path, and the panning settings button is hidden once the zoom animation
                        // starts.
                        PANNING_MODE = false;
                        fromPanning = true;
                        Animation animation = AnimationUtils.loadAnimation(BaseActivity.currentActivity, R.anim.zoom_in);
                        navigationSettings.setVisibility(View.VISIBLE);
                        Animation.AnimationListener listener = new Animation.AnimationListener() {

                            @Override
                            public void onAnimationStart(Animation paramAnimation) {
                                if (panningSettingsButton != null) {
                                    panningSettingsButton.setVisibility(View.GONE);
                                }
                            }

                            @Override
                            public void onAnimationRepeat(Animation paramAnimation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation paramAnimation) {

                            }
                        };
                        animation.setAnimationListener(listener);
                        navigationSettings.startAnimation(animation);
                    }
                    // always send the settings screen on top
                    navigationSettings.bringToFront();
                }
            });
        }
    }

}
