package com.zentatec.forevermapngtrial.ui.navigation;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import com.zentatec.forevermapngtrial.R;
import com.zentatec.forevermapngtrial.application.ForeverMapApplication;
import com.zentatec.forevermapngtrial.http.sync.SendBugReportTask;
import com.zentatec.forevermapngtrial.ui.activity.BaseActivity;
import com.zentatec.forevermapngtrial.util.ComputingDistance;
import com.zentatec.forevermapngtrial.util.ForeverMapUtils;
import com.zentatec.forevermapngtrial.util.Logging;
import com.zentatec.forevermapngtrial.util.StringUtils;
import com.zentatec.ngx.navigation.SKCrossingDescriptor;
import com.zentatec.ngx.navigation.SKNavigationListener;
import com.zentatec.ngx.navigation.SKNavigationState;
import com.zentatec.ngx.poitracker.SKPOITrackerListener;
import java.util.Arrays;

/**
 * Receives navigation and POI tracker callbacks from the core and applies each navigation state to
 * the navigation panels on the UI thread.
 */
public class NavigationWorkflow implements SKNavigationListener, SKPOITrackerListener {

    // value used to flag the map style (day, night, ...)
    public byte currentMapType;

    /**
     * Static and not volatile. These flags are shared by all instances and read on both the
     * callback thread and the UI thread.
     */
    public static boolean PANNING_MODE, OVERVIEW_MODE, TAPPING_MODE, SETTINGS_MODE,
                    ROUTE_INFO_MODE, ROADBLOCK_MODE, MAIN_REPORT_MODE, REPORT_MAP_BUG_MODE,
                    DRIVE_MODE;

    public boolean mapModeInSpeedCamStyle;

    /**
     * Bug report task, receives the current country code.
     */
    public SendBugReportTask bugReport;

    private ForeverMapApplication mapApp;

    private ImageView currentAdviceImage;

    private TextView currentAdviceName;

    private TextView currentAdviceDistance;

    private ViewGroup topCurrentNavigationPanel;

    private ViewGroup topNextNavigationPanel;

    private ViewGroup currentSpeedPanel;

    private ViewGroup reRoutingPanel;

    private ViewGroup searchingForGPSPanel;

    private ViewGroup routeDistancePanel;

    private ViewGroup arrivingETATimeGroupPanels;

    private TextView routeDistanceText;

    private TextView currentSpeedText;

    private TextView estimatedTimeText;

    private TextView routeDistanceTextValue;

    private TextView currentSpeedTextValue;

    private long navigationCurrentDistance;

    private long navigationTotalDistance;

    private int nextVisualAdviceDistance;

    private String nextVisualAdviceStreetName;

    private double currentSpeedLimit;

    private boolean reRoutingInProgress;

    private boolean reRoutingStarted;

    private boolean isNextAdviceVisible;

    private String currentSpeedUnit;

    private String navCurrentSpeedUnit;

    private boolean firstAdviceReceived;

    private SKCrossingDescriptor currentImageCrossingDescriptor;

    private SKCrossingDescriptor nextImageCrossingDescriptor;

    private String currentCountryCode;

    private boolean showDestinationReachedFlag;

    /**
     * true shows remaining time to destination, false shows arrival time.
     */
    public static boolean ESTIMATED_TIME_PANEL = true;

    private int timeToDestination;

    private boolean areSpeedCamsIllegalInCurrentCountry;

    /**
     * True if the current top panel has the default colors, false otherwise. Is need to check if
     * the colors are for signpost mode.
     */
    public boolean isDefaultTopPanelBackgroundColor;

    /**
     * Volatile because it is read on the callback thread, before the work is posted to the UI
     * thread.
     */
    private volatile boolean navigationFinished;

    /**
     * See if the navigation ui is loaded.
     */
    private volatile boolean navigationUILoaded;

    /**
     * Save the audio advices for the navigation if needed.
     */
    private String[] lastAudioAdvices;

    /**
     * The current user speed.
     */
    private double currentSpeed;

    /**
     * Country codes whose speed cam alerts are treated as illegal, compared with equals against
     * the code the core reports.
     */
    public static final String[] speedCamCountryExceptions = {"FR", "LI", "CH"};

    /**
     * Countries where the top panels are styled by the street type of the advice.
     */
    private static final String[] signPostsCountryExceptions = {"DE", "AT", "GB", "IE", "CH",
                    "US"};

    /**
     * When a route is calculated/recalculated we receive several callbacks from the core. We show
     * the top panel for the first callback only.
     */
    @Override
    public void onUpdateNavigationState(final SKNavigationState skNavigationState) {

        // Checked on the calling thread before posting to the UI thread. MAIN_REPORT_MODE,
        // TAPPING_MODE and DRIVE_MODE are not in this list, so updates in those modes still
        // refresh data; only panel visibility is gated for them further down.
        if (navigationFinished || OVERVIEW_MODE || PANNING_MODE || SETTINGS_MODE ||
                        ROUTE_INFO_MODE || ROADBLOCK_MODE || REPORT_MAP_BUG_MODE) {
            return;
        }

        // Run on UI thread the navigation panels operations
        BaseActivity.currentActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {

                blockNotificationWhileNavigationUILoading();

                // This update is dropped while the navigation UI is not loaded, and nothing from
                // it is stored, including the crossing descriptors, distances and audio advices.
                // The next update is the first one applied.
                if (!navigationUILoaded) {
                    return;
                }

                // The first update after a reroute ends it. Both flags are cleared, the reroute
                // panel is hidden, the panels are shown again only in drive mode with no other
                // mode active, and speed cams are fetched again for the new route.
                if (reRoutingStarted) {
                    reRoutingInProgress = false;
                    reRoutingStarted = false;
                    // re routing has finished so hide the re routing panel
                    fadeOutWithoutListener(reRoutingPanel);
                    // show the other navigation panels
                    if (!PANNING_MODE && !SETTINGS_MODE && !OVERVIEW_MODE && !ROUTE_INFO_MODE &&
                                    !ROADBLOCK_MODE && !MAIN_REPORT_MODE && !TAPPING_MODE) {
                        if (DRIVE_MODE) {
                            showTopNavigationPanels();
                            showBottomNavigationPanels();
                            showBottomAndLeftNavigationFreeDrivePanels();
                        }
                    }
                    if (mapModeInSpeedCamStyle) {
                        removeSpeedcamMode();
                    }
                    retrieveSpeedCams();
                }

                currentImageCrossingDescriptor = skNavigationState.getFirstCrossingDescriptor();
                nextImageCrossingDescriptor = skNavigationState.getSecondCrossingDescriptor();

                // hide the "search for gps signal" label once the top panel is displayed
                if (topCurrentNavigationPanel != null &&
                                topCurrentNavigationPanel.getVisibility() == View.VISIBLE) {
                    if (searchingForGPSPanel != null) {
                        logToFile("hide searching for gps panel onUpdateRoutesState VISIBILITY= " +
                                        searchingForGPSPanel.getVisibility());
                    }
                    fadeOutWithoutListener(searchingForGPSPanel);
                    NavigationWorkflow.this.setLoadingIndicatorBottomOrAboveETAPossition();
                }
                // hide the re routing panel if visible
                fadeOutWithoutListener(reRoutingPanel);

                // Kept so the current advice's audio can be used again after this update.
                lastAudioAdvices = skNavigationState.getCurrentAdviceAudioAdvices();
                String currentStreetName = skNavigationState.getCurrentAdviceNextStreetName();
                String nextStreetName = skNavigationState.getNextAdviceNextStreetName();
                // Replaces the comma-below letters ț, Ț, Ș and ș with their cedilla forms ţ, Ţ, Ş
                // and ş. Only the current advice's street name is converted; nextStreetName is
                // shown as received.
                if (currentStreetName != null) {
                    currentStreetName =
                                    currentStreetName.replace("\u021b", "\u0163").replace("\u021a", "\u0162")
                                                    .replace("\u0218", "\u015e").replace("\u0219", "\u015f");
                }
                String countryCode = skNavigationState.getCountryCode();
                String nextVisualAdviceFile = skNavigationState.getNextAdviceVisualAdviceFile();
                showDestinationReachedFlag = skNavigationState.isLastAdvice();
                timeToDestination = skNavigationState.getCurrentAdviceTimeToDestination();
                final int distanceToDestination =
                                skNavigationState.getCurrentAdviceDistanceToDestination();
                int nextDescriptionOsmStreetType =
                                skNavigationState.getCurrentAdviceNextOsmStreetType();
                int secondNextDescriptionOsmStreetType =
                                skNavigationState.getNextAdviceNextOsmStreetType();
                int distanceToAdvice = skNavigationState.getCurrentAdviceDistanceToAdvice();
                int secondDistanceToAdvice = skNavigationState.getNextAdviceDistanceToAdvice();
                // The bug report, if one exists, receives the country code from every update.
                if (bugReport != null) {
                    bugReport.clientCC = countryCode;
                }

                // check whether speed cams are illegal in the current country
                if (!reRoutingStarted) {
                    // The lookup is a case-sensitive equals on the core's country code. A null
                    // code matches nothing, so speed cams count as legal.
                    areSpeedCamsIllegalInCurrentCountry =
                                    Arrays.asList(speedCamCountryExceptions).contains(
                                                    skNavigationState.getCountryCode());
                }
                currentSpeed = skNavigationState.getCurrentSpeed();
                // the speed unit can be null
                if (navCurrentSpeedUnit != null) {
                    currentSpeedText.setText(String.valueOf(ComputingDistance.getSpeedByUnit(currentSpeed)));
                    currentSpeedTextValue.setText(currentSpeedUnit);
                }
                currentSpeedLimit = skNavigationState.getCurrentSpeedLimit();
                currentCountryCode = countryCode;
                if (ForeverMapUtils.isAppInDebugMode()) {
                    String currentDescriptionName =
                                    skNavigationState.getCurrentAdviceCurrentStreetName();
                    Logging.writeLog("NavigationWorkflow", "current Street Name "
                                    + currentDescriptionName, 0);
                    Logging.writeLog("NavigationWorkflow", "Next Street Name " + currentStreetName,
                                    0);

                    String secondCurrentDescriptionName =
                                    skNavigationState.getNextAdviceCurrentStreetName();
                    Logging.writeLog("NavigationWorkflow", "next advice current Street Name "
                                    + secondCurrentDescriptionName, 0);
                    Logging.writeLog("NavigationWorkflow", "next advice Next Street Name "
                                    + nextStreetName, 0);
                    Logging.writeLog("NavigationWorkflow", "Country Code " + countryCode,
                                    0);

                    String currentAdviceFile =
                                    skNavigationState.getCurrentAdviceVisualAdviceFile();
                    Logging.writeLog("NavigationWorkflow", "Current Visual AdviceFile "
                                    + currentAdviceFile, 0);
                    Logging.writeLog("NavigationWorkflow", "Next Visual Advice File- "
                                    + nextVisualAdviceFile, 0);

                    boolean isSignpost = skNavigationState.isShowSignPost();
                    Logging.writeLog("NavigationWorkflow", "Should show signpost " + isSignpost,
                                    0);
                    int descriptionOsmStreetType =
                                    skNavigationState.getCurrentAdviceCurrentOsmStreetType();
                    Logging.writeLog("NavigationWorkflow", "Street Type " + descriptionOsmStreetType,
                                    0);
                    Logging.writeLog("NavigationWorkflow", "adviceValues[0] " +
                                    showDestinationReachedFlag, 0);
                    Logging.writeLog("NavigationWorkflow",
                                    "Time To Destination " + timeToDestination, 0);
                    Logging.writeLog("NavigationWorkflow", "Distance To Destination "
                                    + distanceToDestination, 0);
                    Logging.writeLog("NavigationWorkflow", "Osm next Street Type "
                                    + nextDescriptionOsmStreetType, 0);
                    Logging.writeLog("NavigationWorkflow", "Osm second next Street Type "
                                    + secondNextDescriptionOsmStreetType, 0);
                    Logging.writeLog("NavigationWorkflow", "Current Distance To Advice "
                                    + distanceToAdvice, 0);
                    Logging.writeLog("NavigationWorkflow", "Next Distance To Advice "
                                    + secondDistanceToAdvice, 0);
                    Logging.writeLog("NavigationWorkflow", "Current Speed " + currentSpeed,
                                    0);
                    Logging.writeLog("NavigationWorkflow", "Current speed limit " + currentSpeedLimit,
                                    0);
                }

                // In signpost countries the top panel style depends on the street type, otherwise
                // change back to the default style just if in signpost mode
                if (Arrays.asList(signPostsCountryExceptions).contains(countryCode)) {
                    isDefaultTopPanelBackgroundColor = false;
                    // the current/next advice info is changed
                    verifyStreetType(nextDescriptionOsmStreetType, countryCode, true);
                    // Identical street types on both advices give the next panel type 0 instead of
                    // the same style.
                    if (nextDescriptionOsmStreetType == secondNextDescriptionOsmStreetType) {
                        verifyStreetType(0, countryCode, false);
                    } else {
                        verifyStreetType(secondNextDescriptionOsmStreetType, countryCode, false);
                    }
                } else if (!isDefaultTopPanelBackgroundColor) {
                    if (NavigationWorkflow.this.currentMapType == 0) {
                        NavigationWorkflow.this.setTopPanelsStyle(R.color.white,
                                        R.color.black_white_buttons, true);
                        NavigationWorkflow.this.setTopPanelsStyle(R.color.white,
                                        R.color.black_white_buttons, false);
                    } else if (NavigationWorkflow.this.currentMapType == 1) {
                        NavigationWorkflow.this.setTopPanelsStyle(
                                        R.color.red_panel_night_background,
                                        R.color.red_panel_night_text, true);
                        NavigationWorkflow.this.setTopPanelsStyle(
                                        R.color.red_panel_night_background,
                                        R.color.red_panel_night_text, false);
                    } else {
                        NavigationWorkflow.this
                                        .setTopPanelsStyle(
                                                        R.color.white_default_panel_night_background,
                                                        R.color.walkthrough_bottom_bg_color, true);
                        NavigationWorkflow.this
                                        .setTopPanelsStyle(
                                                        R.color.white_default_panel_night_background,
                                                        R.color.walkthrough_bottom_bg_color, false);
                    }
                    isDefaultTopPanelBackgroundColor = true;
                }
                // set the destination image
                if (showDestinationReachedFlag) {
                    if (currentAdviceImage != null) {
                        setDestinationIcon();
                    }
                    if (currentAdviceName != null) {
                        currentAdviceName.setText(BaseActivity.currentActivity.getResources()
                                        .getString(R.string.destination_reached_info_text));
                    }
                    if (currentAdviceDistance != null) {
                        currentAdviceDistance.setVisibility(View.GONE);
                    }
                    NavigationWorkflow.this.disableNextAdvice();
                    NavigationWorkflow.this.showDropShadow(false);
                }


                // set the data to widgets
                if (navigationTotalDistance == 0) {
                    navigationTotalDistance = distanceToDestination;
                }
                navigationCurrentDistance = distanceToDestination;
                // when panning, overview, settings ... those panels are hidden until that mode
                // finishes
                if (!PANNING_MODE && !OVERVIEW_MODE && !SETTINGS_MODE && !TAPPING_MODE &&
                                !ROUTE_INFO_MODE && !MAIN_REPORT_MODE && !ROADBLOCK_MODE) {
                    // Before the first applied advice the next panel is handled by the
                    // first-advice block below. After it, the panel follows whether the core sends
                    // a next visual advice file.
                    if (firstAdviceReceived) {
                        // check if the top next navigation panel should be visible or not
                        if (!isNextAdviceVisible) {
                            if (nextVisualAdviceFile != null) {
                                // show next advice panel again
                                isNextAdviceVisible = true;
                                NavigationWorkflow.this.showNextAdvice();
                            }
                        } else {
                            // hide the top next advice panel if no visual
                            if (nextVisualAdviceFile == null) {
                                NavigationWorkflow.this.hideNextAdvice();
                                isNextAdviceVisible = false;
                            }
                        }
                    }
                }

                if (currentAdviceName != null) {
                    if (!showDestinationReachedFlag) {
                        currentAdviceName.setText(currentStreetName);
                    }
                }
                if (currentAdviceDistance != null) {
                    currentAdviceDistance.setText(NavigationWorkflow.this
                                    .formatDistance(distanceToAdvice));
                }
                // Without a next visual advice the previous next-advice distance and street name
                // are kept.
                if (nextVisualAdviceFile != null) {
                    // get the next advice street info
                    nextVisualAdviceDistance = secondDistanceToAdvice;
                    nextVisualAdviceStreetName = nextStreetName;
                    NavigationWorkflow.this.setNextAdviceFields();
                }
                notifySpeedLimitAvailable(countryCode);

                // The static switch picks between remaining travel time and arrival time for the
                // same panel.
                if (ESTIMATED_TIME_PANEL) {
                    if (estimatedTimeText != null) {
                        // set the remaining time to destination
                        estimatedTimeText.setText(StringUtils
                                        .getElapsedTimeHoursMinutesString(timeToDestination));
                    }
                } else {
                    NavigationWorkflow.this.showArrivingTime();
                }

                // formatDistance is expected to return the number and the unit separated by one
                // space, for example "12.5 km", which gives "12.5" for the value text and "km" for
                // the unit text. A result without a space leaves no element at index 1.
                if (routeDistanceText != null) {
                    String distance = NavigationWorkflow.this.formatDistance(distanceToDestination);
                    String[] splitDistance = distance.split(" ");
                    routeDistanceText.setText(splitDistance[0]);
                    if (routeDistanceTextValue != null) {
                        routeDistanceTextValue.setText(splitDistance[1]);
                    }
                }

                // Shows the navigation panels once, on the first applied update. The flag is set
                // even when an active mode suppresses the panels, so later updates do not fade
                // them in from here.
                if (!firstAdviceReceived) {
                    if (!SETTINGS_MODE && !PANNING_MODE && !TAPPING_MODE && !OVERVIEW_MODE &&
                                    !ROUTE_INFO_MODE && !ROADBLOCK_MODE && !MAIN_REPORT_MODE) {
                        if (nextVisualAdviceFile != null) {
                            NavigationWorkflow.this.fadeInWithoutListener(topCurrentNavigationPanel);
                            isNextAdviceVisible = true;
                            NavigationWorkflow.this.showNextAdvice();
                        } else {
                            isNextAdviceVisible = false;
                            // we show just the top current navigation panel
                            NavigationWorkflow.this.fadeInWithoutListener(topCurrentNavigationPanel);
                            showDropShadow(false);
                        }
                        // show current distance to current turn
                        if (currentAdviceDistance != null) {
                            currentAdviceDistance.setVisibility(View.VISIBLE);
                        }
                        // The top panel is brought to front only when this is not the first
                        // navigation.
                        if (!mapApp.isNavigationFirstTime()) {
                            // bring the top panel to front
                            topCurrentNavigationPanel.bringToFront();
                        }
                        NavigationWorkflow.this.fadeInWithoutListener(currentSpeedPanel);
                        NavigationWorkflow.this.setCurrentSpeedPanelBackgroundAndTextsColor();
                        NavigationWorkflow.this.fadeInWithoutListener(routeDistancePanel);
                        arrivingETATimeGroupPanels.setVisibility(View.VISIBLE);
                        NavigationWorkflow.this.setLoadingIndicatorBottomOrAboveETAPossition();
                    }
                    firstAdviceReceived = true;
                }
            }
        });
    }

    /**
     * Hide the top next navigation advice panel and remove it from the parent.
     */
    private void disableNextAdvice() {
        // Marks the next advice as hidden first, so the next update with a visual advice file
        // shows it again. The field is then looked up again by id in the current activity, and it
        // is null when the activity has no such view.
        isNextAdviceVisible = false;

        if (topNextNavigationPanel != null) {
            removeViewAndClearAnimation(topNextNavigationPanel);
        }
        topNextNavigationPanel =
                        (ViewGroup) BaseActivity.currentActivity
                                        .findViewById(R.id.navigation_next_advice_panel);
        if (topNextNavigationPanel != null) {
            topNextNavigationPanel.setVisibility(View.GONE);
        }

    }

}
