package com.zentatec.forevermapngtrial.ui.navigation;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.zentatec.fcd.FCDTripRecorder;
import com.zentatec.forevermapngtrial.R;
import com.zentatec.forevermapngtrial.application.ApplicationPreferences;
import com.zentatec.forevermapngtrial.audio.AdvicePlayer;
import com.zentatec.forevermapngtrial.location.LocationProviderController;
import com.zentatec.forevermapngtrial.ui.activity.BaseActivity;
import com.zentatec.forevermapngtrial.ui.activity.MapWorkflowActivity;
import com.zentatec.forevermapngtrial.ui.custom.view.DialogView;
import com.zentatec.forevermapngtrial.util.ComputingDistance;
import com.zentatec.forevermapngtrial.util.ForeverMapUtils;
import com.zentatec.ngx.navigation.SKNavigationListener;
import com.zentatec.ngx.poitracker.SKPOITrackerListener;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Receives navigation, free drive and POI tracker callbacks. View changes are posted through
 * BaseActivity.currentActivity.runOnUiThread because Android views may only be touched on the UI
 * thread, and the volatile flags are read before posting.
 */
public class NavigationWorkflow implements SKNavigationListener, SKPOITrackerListener {

    /**
     * Country codes that get street type signs through verifyStreetType and a non-default top
     * panel background.
     */
    private static final String[] signPostsCountryExceptions =
            new String[]{"DE", "AT", "GB", "IE", "CH", "US"}; //germany, austria, great britain, ireland, switzerland, united states of america

    // boolean which indicates if the navigation has been
    // finished
    private volatile boolean navigationFinished;

    /** Boolean which indicates if the free drive has been finished. */
    private volatile boolean freeDriveFinished;

    /** Boolean which indicates if the GPS is working or not. */
    private volatile boolean gpsIsWorking;

    /** Boolean to see if there is an existing reRoute */
    private boolean reRoutingStarted;

    /**
     * Static mode flags are shared by all instances. Most UI updates here are skipped while any
     * overlay mode is set.
     */
    public static boolean DRIVE_MODE = false;

    public static boolean ROUTE_INFO_MODE = false;

    public static boolean MAIN_REPORT_MODE = false;

    public static boolean PANNING_MODE = false;

    public static boolean TAPPING_MODE = false;

    public static boolean OVERVIEW_MODE = false;

    public static boolean SETTINGS_MODE = false;

    public static boolean FREE_DRIVE_MODE = false;

    public static boolean ROADBLOCK_MODE = false;

    public static boolean NAVIGATION_DESTINATION_REACHED = false;

    public LinkedHashMap<Long, String> bugReportNavPositionsRecord;

    private String currentStreetNameFreeDriveMode;

    /** The time (in milliseconds) needed to calculate the navigation route */
    private long mainRouteTime;

    /** The time (in milliseconds) needed to recalculate the navigation route */
    private long lastReRouteTime;

    /** The start time of the last rerouting */
    private long lastReRouteStartTime;

    /** The end time of the navigation */
    private long navigationEndTime;

    /** boolean to check if first valid street was detected in free drive mode */
    private boolean firstValidStreetDetectedInFreeDrive;

    /** boolean to check if we are in the process of verifying speed camera */
    private boolean speedCamConfirmation;

    /** The debug free drive info text. */
    public TextView debugFreeDriveInfoText;

    private double currentSpeed;

    private double currentSpeedLimit;

    /** The value of the current map type */
    public byte currentMapType;

    private boolean speedCamAvailable;

    private boolean speedLimitAvailable;

    private ViewGroup speedLimitPanel;

    private ViewGroup speedCamPanel;

    private ViewGroup currentSpeedPanel;

    private ViewGroup freeDriveCurrentStreetPanel;

    private TextView currentSpeedText;

    private TextView currentSpeedTextValue;

    private TextView freeDriveCurrentStreetText;

    private boolean isUS;

    private TextView speedLimitText;

    private ImageView speedLimitImage;

    private boolean isDefaultSpeedSign;

    public boolean isDefaultTopPanelBackgroundColor;

    private boolean speedLimitExceeded;

    private String currentSpeedUnit;

    private ViewGroup searchingForGPSPanel;

    private SpeedExceededThread speedExceededThread;

    /** boolean to check if we've received at least one advice and returned from calculate route screen */
    private boolean firstAdviceReceived;

    private RelativeLayout loadingIndicator;

    private long navigationCurrentDistance;

    private long navigationTotalDistance;

    private long navigationToReRouteDistance;

    private volatile boolean navigationUILoaded;

    /** The dialog view. */
    private DialogView dialogView;

    /** navigation preferences */
    private ApplicationPreferences preferences;

    @Override
    public void onDestinationReached() {
        // The counter starts only while navigation is still running.
        if (!navigationFinished) {
            BaseActivity.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    startCounterForNavigationScreen((byte) 3);
                }
            });
        }
    }

    /**
     * Creates a map from the speed camera categories to their ids
     *
     * @param isMobileSpeedCams True if it should be created a Map object for mobile speedLimitCams, false otherwise
     * @return HashMap object where all ids for the speedLimitCam types were added
     */
    private HashMap<String, Integer> initSpeedcamTypesForReport(boolean isMobileSpeedCams) {
        // Names and ids are paired by index, so the ids array must be at least as long as the
        // names array. A non-numeric id throws NumberFormatException, and for a duplicate name the
        // later id wins.
        HashMap<String, Integer> speedCamsCategoriesMap = new HashMap<String, Integer>();
        if (isMobileSpeedCams) {
            List<String> mobileSpeedcamsCategoriesIds = Arrays.asList(BaseActivity.currentActivity
                    .getApplicationContext()
                    .getResources()
                    .getStringArray(
                            R.array.mobileSpeedcamsCategoriesIds
                    ));
            List<String> mobileSpeedcamsCategories = Arrays.asList(BaseActivity.currentActivity
                    .getApplicationContext()
                    .getResources()
                    .getStringArray(
                            R.array.mobileSpeedcamsCategories));

            for (int i = 0; i < mobileSpeedcamsCategories.size(); i++) {
                speedCamsCategoriesMap.put(mobileSpeedcamsCategories.get(i), Integer.parseInt(mobileSpeedcamsCategoriesIds.get(i)));
            }
        } else {
            List<String> staticSpeedcamsCategoriesIds = Arrays.asList(BaseActivity.currentActivity
                    .getApplicationContext()
                    .getResources()
                    .getStringArray(
                            R.array.staticSpeedcamsCategoriesIds
                    ));
            List<String> staticSpeedcamsCategories = Arrays.asList(BaseActivity.currentActivity
                    .getApplicationContext()
                    .getResources()
                    .getStringArray(
                            R.array.staticSpeedcamsCategories));

            for (int i = 0; i < staticSpeedcamsCategories.size(); i++) {
                speedCamsCategoriesMap.put(staticSpeedcamsCategories.get(i), Integer.parseInt(staticSpeedcamsCategoriesIds.get(i)));
            }
        }

        return speedCamsCategoriesMap;
    }

    /**
     * @return the current speed converted from m/s to km/h
     */
    public double getCurrentSpeed() {
        // 1 m/s equals 3.6 km/h, so 25 m/s gives 90 km/h.
        return currentSpeed * 3.6;
    }

    /**
     * Updates the speed limit sign and the speed limit / speed camera panels
     *
     * @param countryCode the code of the current country
     */
    public void notifySpeedLimitAvailable(String countryCode) {
        // The sign background is left alone during speed cam confirmation, and a null country code
        // keeps the previous sign.
        if (countryCode != null && !speedCamConfirmation) {
            isUS = countryCode.equals("US");
            if (isUS) {
                isDefaultSpeedSign = false;
                // The US sign is not set while a speed exceeded thread exists, so that thread's
                // image is not overwritten.
                if (speedExceededThread == null && speedLimitImage != null) {
                    speedLimitImage.setImageResource(R.drawable.background_speed_sign_us);
                }
            } else {
                // isDefaultSpeedSign stops the default drawable being reloaded on every update.
                if (!isDefaultSpeedSign && speedLimitImage != null) {
                    speedLimitImage.setImageResource(R.drawable.background_speed_sign);
                }
                isDefaultSpeedSign = true;
            }
        }

        // Panels are shown only in drive mode and only when no overlay mode is active.
        if (!(PANNING_MODE || OVERVIEW_MODE || SETTINGS_MODE || ROUTE_INFO_MODE || MAIN_REPORT_MODE || ROADBLOCK_MODE)
                && DRIVE_MODE) {
            if (currentSpeedLimit != 0 && gpsIsWorking) {
                if (!speedCamConfirmation) {
                    fadeInWithoutListener(speedLimitPanel);
                }
                // && binds tighter than ||, so an active speed cam confirmation alone is enough to
                // place the camera panel above the speed limit panel.
                if (speedLimitPanel != null && speedLimitPanel.getVisibility() != View.GONE && speedCamAvailable
                        || speedCamConfirmation) {
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
                    params.addRule(RelativeLayout.ABOVE, R.id.navigation_free_drive_speed_limit_panel);
                    speedCamPanel.setLayoutParams(params);
                    fadeInWithoutListener(speedCamPanel);
                }
            } else if (speedLimitPanel.getVisibility() != View.VISIBLE && speedCamAvailable || speedCamConfirmation) {
                fadeInWithoutListener(speedLimitPanel);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.ABOVE, R.id.navigation_free_drive_speed_limit_panel);
                speedCamPanel.setLayoutParams(params);
                fadeInWithoutListener(speedCamPanel);
            }
        }

        // A limit of 0 means no limit is known; the panel is faded out unless a camera
        // confirmation is in progress.
        if (currentSpeedLimit != 0) {
            if (speedLimitText != null && !speedCamConfirmation) {
                speedLimitText.setText(String.valueOf(ComputingDistance.getSpeedByUnit(currentSpeedLimit)));
                // While the limit is exceeded, changeSpeedSigns controls the visibility of the
                // text and image.
                if (!speedLimitExceeded) {
                    speedLimitText.setVisibility(View.VISIBLE);
                    speedLimitImage.setVisibility(View.VISIBLE);
                }
            }
            speedLimitAvailable = true;
        } else {
            speedLimitAvailable = false;
            if (!speedCamConfirmation) {
                fadeOutWithoutListener(speedLimitPanel);
            }
        }
        setCurrentSpeedPanelBackgroundAndTextsColor();
    }

    @Override
    public void onFreeDriveUpdated(final String countryCode, final String streetName, final int streetType,
            final double currentSpeed, final double speedLimit) {
        // Every update is logged before any filtering, including the ones dropped once free drive
        // has finished.
        logSpeedCamsToFile("onFreeDriveUpdated countryCode=" + countryCode + " streetName=" + streetName + " streetType=" + streetType + 
        " currentSpeed=" + currentSpeed + " speedLimit= " + speedLimit);
        if (!freeDriveFinished) {
            if (FREE_DRIVE_MODE) {
                BaseActivity.currentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // Updates that arrive before the navigation UI has loaded are dropped, not
                        // queued.
                        blockNotificationWhileNavigationUILoading();

                        if (navigationUILoaded) {
                            if (preferences.getBooleanPreference("showFreeDriveInfo")) {
                                debugFreeDriveInfoText.setText("current street = " + streetName);
                            }

                            // contains(null) is false, so a null country code takes the default
                            // style branch.
                            if (Arrays.asList(NavigationWorkflow.signPostsCountryExceptions).contains(countryCode)) {
                                isDefaultTopPanelBackgroundColor = false;
                                // verify the street type sign for the countries with sign post exceptions
                                verifyStreetType(streetType, countryCode, true);
                            } else {
                                // The panels are restyled only when switching away from a sign
                                // post exception country. Any map type other than 0 and 1 uses the
                                // last color pair.
                                if (!isDefaultTopPanelBackgroundColor) {
                                    if (currentMapType == 0) {
                                        setTopPanelsStyle(R.color.white, R.color.black_white_buttons, false);
                                    } else if (currentMapType == 1) {
                                        setTopPanelsStyle(R.color.red_panel_night_background, R.color.red_panel_night_text, false);
                                    } else {
                                        setTopPanelsStyle(R.color.white_default_panel_night_background, R.color.walkthrough_bottom_bg_color, false);
                                    }

                                }
                                isDefaultTopPanelBackgroundColor = true;

                            }
                            // Must be stored before notifySpeedLimitAvailable, which reads
                            // currentSpeedLimit to decide which panels to show.
                            currentSpeedLimit = speedLimit;

                            // for the speed exceeded feature
                            notifySpeedLimitAvailable(countryCode);
        
                            // A null or empty name clears the stored name but leaves the last name
                            // shown in the view.
                            if (streetName != null && !streetName.isEmpty()) {
                                currentStreetNameFreeDriveMode = streetName;
                                freeDriveCurrentStreetText.setText(streetName);
                            } else {
                                currentStreetNameFreeDriveMode = null;
                            }
                            
                            // The speed text is written only once a unit is known.
                            if (currentSpeedUnit != null) {
                                currentSpeedText.setText(String.valueOf(ComputingDistance.getSpeedByUnit(currentSpeed)));
                                currentSpeedTextValue.setText(currentSpeedUnit);
                            }

                            // The first update does the one-time layout setup. firstAdviceReceived
                            // is set even when an overlay mode skipped that setup, so the speed
                            // panel and loading indicator placement are not redone by later
                            // updates.
                            if (!firstAdviceReceived) {
                                if (!(SETTINGS_MODE || PANNING_MODE || TAPPING_MODE || OVERVIEW_MODE || ROUTE_INFO_MODE || ROADBLOCK_MODE
                                        || MAIN_REPORT_MODE)) {

                                    if (streetName != null && !streetName.isEmpty()) {
                                        firstValidStreetDetectedInFreeDrive = true;
                                        setFreeDrivePanelsParams();
                                        fadeInWithoutListener(freeDriveCurrentStreetPanel);
                                        setDebugOverlayPosition(R.id.free_drive_current_street_panel);
                                    } else {
                                        fadeOutWithoutListener(freeDriveCurrentStreetPanel);
                                    }
                                    fadeInWithoutListener(currentSpeedPanel);
                                    setCurrentSpeedPanelBackgroundAndTextsColor();

                                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                                            RelativeLayout.LayoutParams.WRAP_CONTENT,
                                            RelativeLayout.LayoutParams.WRAP_CONTENT);
                                    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                                    params.addRule(RelativeLayout.ABOVE, R.id.navigation_free_drive_current_speed_panel);

                                    // The indicator is looked up once and then cached.
                                    if (loadingIndicator == null) {
                                        loadingIndicator = (RelativeLayout) BaseActivity.currentActivity.findViewById(R.id.loading_downloading_indicators);
                                    }
                                    loadingIndicator.setLayoutParams(params);
                                }

                                // show the drop shadow
                                showDropShadow(false);
                                firstAdviceReceived = true;
                            } else {
                                if (!(SETTINGS_MODE || PANNING_MODE || TAPPING_MODE || OVERVIEW_MODE || ROUTE_INFO_MODE || ROADBLOCK_MODE
                                        || MAIN_REPORT_MODE)) {

                                    if (streetName != null && !streetName.isEmpty()) {
                                        // Panel sizing and debug overlay placement happen only on
                                        // the first non-empty street name; later names just fade
                                        // the panel in again.
                                        if (!firstValidStreetDetectedInFreeDrive) {
                                            firstValidStreetDetectedInFreeDrive = true;
                                            setFreeDrivePanelsParams();
                                            fadeInWithoutListener(freeDriveCurrentStreetPanel);
                                            setDebugOverlayPosition(R.id.free_drive_current_street_panel);
                                        } else {
                                            fadeInWithoutListener(freeDriveCurrentStreetPanel);
                                        }
                                    } else {
                                        fadeOutWithoutListener(freeDriveCurrentStreetPanel);
                                    }
                                }
                            }
                        }
                    }
                });
            }
        }

    }

    /**
     * method used to set layout params for free drive panels
     */
    public void setFreeDrivePanelsParams() {
        RelativeLayout.LayoutParams currentStreetPanelParams;
        RelativeLayout.LayoutParams searchingForGpsImageParams;
        // Orientation and screen size choose one of four sizes in dp (panel height / GPS image
        // side): 70/45, 95/70, 110/85, 135/110. Large and xlarge screens get the larger pair.
        if (2 == ForeverMapUtils.getBasicScreenOrientation()) {
            if (((BaseActivity.currentActivity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                    != Configuration.SCREENLAYOUT_SIZE_LARGE) && ((BaseActivity.currentActivity.getResources().getConfiguration().screenLayout
                    & Configuration.SCREENLAYOUT_SIZE_MASK) != Configuration.SCREENLAYOUT_SIZE_XLARGE)) {
                currentStreetPanelParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                        (int) ForeverMapUtils.dipToPix(70, BaseActivity.currentActivity));
                searchingForGpsImageParams = new RelativeLayout.LayoutParams((int) ForeverMapUtils.dipToPix(45, BaseActivity.currentActivity),
                        (int) ForeverMapUtils.dipToPix(45, BaseActivity.currentActivity));
            } else {
                currentStreetPanelParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                        (int) ForeverMapUtils.dipToPix(95, BaseActivity.currentActivity));
                searchingForGpsImageParams = new RelativeLayout.LayoutParams((int) ForeverMapUtils.dipToPix(70, BaseActivity.currentActivity),
                        (int) ForeverMapUtils.dipToPix(70, BaseActivity.currentActivity));
            }
        } else {
            if (((BaseActivity.currentActivity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                    != Configuration.SCREENLAYOUT_SIZE_LARGE) && ((BaseActivity.currentActivity.getResources().getConfiguration().screenLayout
                    & Configuration.SCREENLAYOUT_SIZE_MASK) != Configuration.SCREENLAYOUT_SIZE_XLARGE)) {
                currentStreetPanelParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                        (int) ForeverMapUtils.dipToPix(110, BaseActivity.currentActivity));
                searchingForGpsImageParams = new RelativeLayout.LayoutParams((int) ForeverMapUtils.dipToPix(85, BaseActivity.currentActivity),
                        (int) ForeverMapUtils.dipToPix(85, BaseActivity.currentActivity));
            } else {
                currentStreetPanelParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                        (int) ForeverMapUtils.dipToPix(135, BaseActivity.currentActivity));
                searchingForGpsImageParams = new RelativeLayout.LayoutParams((int) ForeverMapUtils.dipToPix(110, BaseActivity.currentActivity),
                        (int) ForeverMapUtils.dipToPix(110, BaseActivity.currentActivity));
            }
        }
        // The null checks allow this to run before the panels are inflated.
        if (freeDriveCurrentStreetPanel != null) {
            freeDriveCurrentStreetPanel.setLayoutParams(currentStreetPanelParams);
        }
        if (searchingForGPSPanel != null) {
            searchingForGPSPanel.findViewById(R.id.image_gps).setLayoutParams(searchingForGpsImageParams);
        }
    }

    public void reachDestination() {
       if (DRIVE_MODE) {
            BaseActivity.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The trip id is saved before stopFCD so the finished trip stays known.
                    // Recording restarts only when there is no background navigation notification.
                    if (preferences.getStringPreference("navigationType").equals("Real") && preferences.getBooleanPreference("FCDEnabled")) {
                        FCDTripRecorder.lastFinishedTripId = FCDTripRecorder.getInstance().getCurrentFCDTripId();
                        FCDTripRecorder.getInstance().stopFCD();
                        if (ForeverMapUtils.navigationBackgroundNotification == null) {
                            FCDTripRecorder.getInstance().startFCD(BaseActivity.currentActivity);
                        }
                    }

                    // Periodic location updates stop only with a background notification and only
                    // from MapWorkflowActivity.
                    if (ForeverMapUtils.navigationBackgroundNotification != null) {
                        if (BaseActivity.currentActivity instanceof MapWorkflowActivity) {
                            LocationProviderController.getInstance().stopPeriodicUpdates();
                        }
                    }

                    // remove the dialog view if the navigation has been finished
                    if (dialogView != null) {
                        if (dialogView.isShown()) {
                            dialogView.dismiss();
                        }
                    }
                    // The end time is recorded before the post-navigation screen starts.
                    navigationEndTime = System.currentTimeMillis();
                    startPostNavigationScreen();
                    if (speedExceededThread != null && speedExceededThread.isAlive()) {
                        speedExceededThread.cancel();
                    }

                    // A camera confirmation still running at arrival has its UI changes applied
                    // now.
                    if (SpeedCamConfirmationThread.currentThread() != null && SpeedCamConfirmationThread.currentThread().isAlive()) {
                        changeUIAfterSpeedCamConfirmation();
                    }

                    NAVIGATION_DESTINATION_REACHED = true;
                    preferences.setPreference("navigationMainRouteCalculatedTime", mainRouteTime);
                    preferences.setPreference("navigationLastReRouteCalculatedTime", lastReRouteTime);
                }
            });
        }
    }

    @Override
    public void onViaPointReached(int i) {
    }

    @Override
    public void onReRoutingFinished(final int currentMainRouteDistance, final int totalReRouteTime, int result) {
        logToFile("rerouting finished");
        logToNaviFile("rerouting finished");
        BaseActivity.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Distances change only for a reroute this class saw start. Example: total 10000,
                // current 4000 gives 6000 to the reroute point; a new route of 5000 then gives
                // total 11000 and current 5000.
                if (reRoutingStarted) {
                    long initialNavigationDistance = navigationTotalDistance;
                    navigationToReRouteDistance = initialNavigationDistance - navigationCurrentDistance;
                    navigationTotalDistance = navigationToReRouteDistance + currentMainRouteDistance;
                    navigationCurrentDistance = currentMainRouteDistance;
                    // Measured from lastReRouteStartTime, so that field must be set when the
                    // reroute begins or this duration is wrong.
                    lastReRouteTime = System.currentTimeMillis() - lastReRouteStartTime;
                }
            }
        });
    }

    @Override
    public void onSignalNewAdvice(String[] audioFiles, boolean specialSoundFile) {
        // if the navigation session has been finished -> do not set up anything
        if (!navigationFinished || FREE_DRIVE_MODE) {
            // play the advice
            try {
                AdvicePlayer.getInstance().playAdvice(audioFiles, 1);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Positions are recorded only after the bug report map has been created.
            if (bugReportNavPositionsRecord != null) {
                updateBugReportNavPositionsMap(audioFiles);
            }
        }
    }

    @Override
    public void onSpeedExceeded(final String[] adviceList, final boolean speedExceeded) {
        // if the navigation session has been finished -> do not set up anything
        if (!navigationFinished) {
            BaseActivity.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    blockNotificationWhileNavigationUILoading();

                    if (navigationUILoaded) {
                        // The flag is stored even when the sign change below is skipped, so
                        // notifySpeedLimitAvailable still sees it.
                        speedLimitExceeded = speedExceeded;
                        if (speedExceeded) {
                            try {
                                AdvicePlayer.getInstance().playAdvice(adviceList, 2);

                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        // Signs are not changed in overlay modes or during a speed cam
                        // confirmation.
                        if (!(OVERVIEW_MODE || PANNING_MODE || SETTINGS_MODE || ROUTE_INFO_MODE || ROADBLOCK_MODE || MAIN_REPORT_MODE
                                || speedCamConfirmation)) {
                            changeSpeedSigns(speedExceeded);
                        }
                    }
                }
            });

        }
    }
}
