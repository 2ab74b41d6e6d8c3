package com.zentatec.forevermapngtrial.ui.navigation;

import android.content.res.Resources;
import android.location.Location;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;
import com.zentatec.forevermapngtrial.R;
import com.zentatec.forevermapngtrial.application.ApplicationPreferences;
import com.zentatec.forevermapngtrial.application.ForeverMapApplication;
import com.zentatec.forevermapngtrial.http.sync.SendBugReportTask;
import com.zentatec.forevermapngtrial.map.CustomMapOperations;
import com.zentatec.forevermapngtrial.model.Place;
import com.zentatec.forevermapngtrial.ui.activity.BaseActivity;
import com.zentatec.forevermapngtrial.ui.activity.MapWorkflowActivity;
import com.zentatec.forevermapngtrial.ui.custom.view.DialogView;
import com.zentatec.forevermapngtrial.ui.custom.view.HoloCircularProgressBar;
import com.zentatec.forevermapngtrial.util.ComputingDistance;
import com.zentatec.ngx.SKPosition;
import com.zentatec.ngx.map.SKMapSurfaceView;
import com.zentatec.ngx.navigation.SKCrossingDescriptor;
import com.zentatec.ngx.navigation.SKNavigationListener;
import com.zentatec.ngx.navigation.SKNavigationManager;
import com.zentatec.ngx.navigation.SKNavigationSettings;
import com.zentatec.ngx.poitracker.SKPOITrackerListener;
import com.zentatec.ngx.poitracker.SKPOITrackerManager;
import com.zentatec.ngx.poitracker.SKTrackablePOI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class NavigationWorkflow implements SKNavigationListener, SKPOITrackerListener {


    public SKMapSurfaceView mapView;

    private static final String TAG = "NavigationWorkflow";

    /**
     * The mapView mode field
     */
    private byte mapMode;

    private boolean currentMapMode;


    /**
     * The first route id
     */
    public static final byte FIRST_ROUTE_ID = 0;

    /**
     * The second route id
     */
    public static final byte SECOND_ROUTE_ID = 1;

    /**
     * The third route id
     */
    public static final byte THIRD_ROUTE_ID = 2;

    /**
     * Day mapView style id
     */
    public static final byte DAY_STYLE = 0;

    /**
     * Speedcam Style id
     */
    public static final byte SPEEDCAM_STYLE = 1;

    /**
     * Night mapView style id
     */
    public static final byte NIGHT_STYLE = 2;

    /**
     * Destination reached constant
     */
    public static final byte DESTINATION_REACHED = 3;

    /**
     * OSM street types
     */
    private static final int OSM_STREET_TYPE_MOTORWAY = 9;

    private static final int OSM_STREET_TYPE_MOTORWAY_LINK = 10;

    private static final int OSM_STREET_TYPE_PRIMARY = 13;

    private static final int OSM_STREET_TYPE_PRIMARY_LINK = 14;

    private static final int OSM_STREET_TYPE_TRUNK = 24;

    private static final int OSM_STREET_TYPE_TRUNK_LINK = 25;

    private static final int MINIMUM_DEVICE_TYPE_FOR_ANIMATION = 2;

    /**
     * A static variable which holds the current instance of NavigationWorkflow
     */
    private static NavigationWorkflow instance;

    /**
     * Filler made of dots between two spaces; its length is fixed here and it is not trimmed.
     */
    private static final String LINK_TEXTS_DOTS = " ........................................................................................................................................................................................................................................................................................................................................................................................................................................................................................................................................................................................................................................................................................................................................................................................................................................................................................................................................................................................................................................................................................................................................ ";

    /**
     * The navigation manager
     */
    public SKNavigationManager navigationManager;

    /**
     * POI tracker manager that manages POI tracking
     */
    public SKPOITrackerManager poiTrackerManager;

    /**
     * Drive/free drive enabled
     */
    public static boolean DRIVE_MODE, NAVIGATION_DRIVE_MODE, FREE_DRIVE_MODE;

    /**
     * Flag which indicates drive mode has been requested
     */
    public static boolean DRIVE_MODE_REQUESTED;

    /**
     * Flag used for indicating that a toast message requesting gps activation was already showed
     */
    public static boolean WAITING_FOR_GPS_MODE;

    /**
     * Pre navigation mode enabled
     */
    public static boolean PRE_NAVIGATION_MODE;

    /**
     * Route info mode enabled
     */
    public static boolean ROUTE_INFO_MODE;

    /**
     * Settings mode enabled
     */
    public static boolean SETTINGS_MODE;

    /**
     * Overview mode enabled
     */
    public static boolean OVERVIEW_MODE;

    /**
     * Avoid ferries setting
     */
    public static boolean AVOID_FERRIES_SETTINGS;

    public static boolean FERRIES_SCREEN;

    /**
     * Main report mode used for reporting different events from the menu
     */
    public static boolean MAIN_REPORT_MODE;

    /**
     * Report modes for speed cams and map bugs
     */
    public static boolean MOBILE_SPEEDCAM_REPORT_MODE, REPORT_MAP_BUG_MODE, MAP_BUG_FEEDBACK_MODE, MAP_BUG_SPEED_LIMIT_REPORT;

    /**
     * Speed cam type report modes
     */
    public static boolean SPEEDCAM_TYPE_SPEED_REPORT_MODE, SPEEDCAM_TYPE_SPEED_AND_REDLIGHT_REPORT_MODE, STATIC_SPEEDCAM_REPORT_MODE;

    /**
     * Flag used for indicating that tapping mode started
     */
    public static boolean TAPPING_MODE;

    /**
     * Panning mode enabled
     */
    public static boolean PANNING_MODE;

    public static final byte HIDE_NAVIGATION_DISCLAIMER = 0;

    public static final byte STOP_TAPPING_MODE = 1;

    public static final byte ALTERNATE_COUNTER = 2;

    /**
     * The destination reached constant
     */
    public static boolean NAVIGATION_DESTINATION_REACHED;

    public static boolean isRoadBlocked;

    public static boolean POST_NAVIGATION_SCREEN_VISIBLE;

    public static boolean homeAddSetAsStartingPoint;

    public static boolean volumeKeyPressed;

    private static boolean FIRST_ROUTE_COMPLETE;

    public static boolean ESTIMATED_TIME_PANEL = true;

    /**
     * Task used for posting a bug report together with navigation device and route info
     */
    public SendBugReportTask bugReport;

    private ArrayList<String> bugReportRoutes;

    public LinkedHashMap<Long, String> bugReportNavPositionsRecord;

    /**
     * The route distance text
     */
    private TextView routeDistanceText;

    /**
     * The route distance text
     */
    private TextView routeDistanceTextValue;

    private TextView totalDistanceTextRatingScreen;

    private TextView routeRecalculationsTextRatingScreen;

    private TextView elapsedTimeTextRatingScreen;

    private TextView totalDistanceTextValueRatingScreen;

    private TextView routeRecalculationsTextValueRatingScreen;

    private TextView elapsedTimeTextValueRatingScreen;

    /**
     * The estimated string texts
     */
    private TextView estimatedTimeText;

    /**
     * The arriving string text
     */
    private TextView arrivingTimeText;

    /**
     * The time to the destination
     */
    private int timeToDestination;

    /**
     * The main route time
     */
    private long mainRouteTime;

    /**
     * The route's ids
     */
    private ArrayList<Integer> routeIds;

    /**
     * Toggle which tells if ui elements from navigations were loaded into memory or not
     */
    private volatile boolean navigationUILoaded;


    private ApplicationPreferences preferences;

    private ForeverMapApplication mapApp;

    private Resources res;

    private RelativeLayout firstCell, secondCell, thirdCell;

    private RelativeLayout loadingIndicator, postNavigationScreen;

    /**
     * Main top bar which contains other panels
     */
    private ViewGroup topBar;

    /**
     * Main top switcher which contains the current navigation panel and the next navigation panel
     */
    private ViewSwitcher topSwitcher;

    /**
     * Top navigation panel which will contain the current navigation advice info
     */
    private ViewGroup topCurrentNavigationPanel;

    /**
     * Top navigation panel which will contain the next navigation advice info
     */
    private ViewGroup topNextNavigationPanel;

    /**
     * Current advice image
     */
    private ImageView currentAdviceImage;

    /**
     * Next advice image
     */
    private ImageView nextAdviceImageView;

    /**
     * Current advice name - name of the street on which the user should traverse it
     * Next advice name - name of the street on which the user should traverse it
     */
    private TextView currentAdviceName, nextAdviceStreetNameTextView;

    /**
     * Current advice distance - the distance until the advice should be traveled
     * Next advice distance - the distance until the advice should be traveled
     */
    private TextView currentAdviceDistance, nextAdviceDistanceTextView;

    /**
     * Bottom panel switcher, which has inside two child panels. The first panel will contain information about the main route
     * and the second panel will contain the alternative route's duration time
     */
    private ViewSwitcher bottomSwitcher;

    /**
     * Bottom panel which has inside a countdown bar and the text used for the alternative routes button
     */
    private ViewGroup alternateRoutesCountdownBar;

    /**
     * Progress bar present in the alternative routes countdown bar
     */
    private ProgressBar bottomProgressBar;


    private ViewGroup navigationSettings;

    private ImageView currentPositionFavIcon, destinationPositionFavIcon, currentPositionEditIcon, destinationPositionEditIcon;

    private TextView destinationPositionFavTitle, currentPositionFavText;

    private TextView destinationAddress, destinationCityAndCountry;

    private TextView currentAddress, currentCityAndCountry;

    private TextView editDestinationPosition;

    private EditText editCurrentPosition;

    private ViewGroup menuOptions;

    private Place currentUserPlace;

    public Place naviDestinationPlace;

    /**
     * The navigation rating bar
     */
    private RatingBar navigationRatingBar;

    /**
     * The map controls and the simulation buttons
     */
    private ViewGroup mapControls, simulationButtons;

    /**
     * The panning settings button and the report screens
     */
    private RelativeLayout panningSettingsButton, navigationReportFeedbackScreen, navigationReportScreen, navigationReportSpeedLimitScreen;

    /**
     * The panel which displays connection or gps status
     */
    private ViewGroup searchingForGPSPanel;

    /**
     * The panel which will contain the estimated time to destination
     */
    private ViewGroup estimatedTimePanel;

    /**
     * The panel which will contain the arriving time info
     */
    private ViewGroup arrivingTimePanel;

    /**
     * The panel which will contain the current street info
     */
    private ViewGroup freeDriveCurrentStreetPanel;

    /**
     * The text view which will contain the current street info
     */
    private TextView freeDriveCurrentStreetText;

    private String currentStreetNameFreeDriveMode;

    /**
     * The panel which will contain the route distance info
     */
    private ViewGroup routeDistancePanel;

    /**
     * The panel which will contain all the arriving values time (portrait mode only)
     */
    private ViewGroup arrivingETATimeGroupPanels;

    /**
     * The panel which will contain the re-route information
     */
    private ViewGroup reRoutingPanel;

    /**
     * The no position, no data, no gps disclaimer
     */
    public ViewGroup noPositionAndNavigationDisclaimer;

    /**
     * The roaming disclaimer
     */
    public ViewGroup roamingDisclaimer;

    /**
     * The avoidFerriesDisclaimer disclaimer
     */
    public ViewGroup avoidFerriesDisclaimer;

    private CountDownTimer countDownTimer;

    private CountDownTimer countDownTimerForRoamingScreen;

    private CountDownTimer countDownTimerForAvoidFerriesScreen;

    private long navigationStartTime;

    private long navigationEndTime;

    private long navigationCurrentDistance;

    private long navigationTotalDistance;

    private long navigationToReRouteDistance;

    /**
     * The active navigation settings
     */
    private SKNavigationSettings naviSettings;

    private double navigationDestinationLatitude;

    private double navigationDestinationLongitude;

    private double navigationStartLatitude;

    private double navigationStartLongitude;

    /**
     * The speed cam panel
     */
    private ViewGroup speedCamPanel;

    private ImageView speedCamTypeImage;

    private TextView speedCamSpeedText;

    /**
     * Road block screen
     */
    private ViewGroup roadBlockScreen;

    /**
     * The speedLimit frame
     */
    private ViewGroup speedLimitPanel;

    /**
     * The speedLimit value
     */
    private TextView speedLimitText;

    /**
     * The speedLimit image
     */
    private ImageView speedLimitImage;

    /**
     * The current speed panel
     */
    private ViewGroup currentSpeedPanel;

    /**
     * The current ed Text
     */
    private TextView currentPercentage, currentSpeedText, currentSpeedTextValue;

    private double currentSpeed;

    private String currentSpeedUnit;

    private String navCurrentSpeedUnit;

    /**
     * The speed alert image which indicates the opacity
     */
    private ImageView speedAlertImage;

    /**
     * The thread which checks for the speeds exceeded
     */
    private SpeedExceededThread speedExceededThread;

    /**
     * The task which retrieves the speed cams in drive mode
     */
    private AsyncTask<Void, Void, Void> retrieveSpeedCamsFromDriveTask;

    /**
     * The top state of the top switcher
     */
    private byte topSwitcherPosition = 0;

    /**
     * The top state of the bottom switcher
     */
    private byte bottomSwitcherPosition = 0;

    /**
     * Number of routes
     */
    public int numberOfRoutes;

    /**
     * The last audio advices
     */
    private String[] lastAudioAdvices;

    /**
     * The previous map style
     */
    public byte previousMapStyle;

    /**
     * The previous map type before entering drive mode
     */
    public byte previousMapType;

    /**
     * The initial map day style
     */
    private String initialMapDayStyle;

    /**
     * The old outgoing audio stream
     */
    private int oldVolumeControlStream;

    /**
     * The alternate routes top bar
     */
    private ViewGroup alternateRoutesTopBar;

    private int routeStatusMessage;

    /**
     * The ID used to know which route the user clicked
     */
    public static byte CLICKED_ROUTE_ID;

    /**
     * Route Overview panel with text indicating the overview route button
     */
    private ViewGroup routeOverviewPanel;

    /**
     * Overview route text view
     */
    private TextView routeOverviewText;

    /**
     * The zoom level used before entering overview
     */
    private float zoomLevelBeforeOverview;

    /**
     * Animation time
     */
    private final static int ANIMATION_TIME = 150;

    /**
     * View for dialogs
     */
    private DialogView dialogView;

    /**
     * The current navigation advice background drawable ID
     */
    private int currentAdviceBackgroundDrawableId;

    /**
     * The next navigation advice background drawable ID
     */
    private int nextAdviceBackgroundDrawableId;

    /**
     * The next navigation advice text color
     */
    private int nextAdviceTextColor;

    /**
     * The next visual navigation advice distance
     */
    private int nextVisualAdviceDistance;

    /**
     * The next visual navigation advice street name
     */
    private String nextVisualAdviceStreetName;

    /**
     * The next visual navigation advice image name
     */
    private String nextVisualAdviceImage;

    /**
     * Last retrieval position
     */
    private double lastSpeedCamsRetrievalLatitude, lastSpeedCamsRetrievalLongitude;

    /**
     * The speed cam confirmation progress bar
     */
    private HoloCircularProgressBar speedCamProgressBar;

    /**
     * Last known status of speedcam panel
     */
    private boolean speedCamAvailable;

    /**
     * Speedcam confirmation is active?
     */
    private boolean speedCamConfirmation;

    /**
     * The speed cam confirmation panel
     */
    private ViewGroup speedCamConfirmationPanel;

    private boolean speedCamsEnabled;

    /**
     * The tripid text view
     */

    private TextView debugFCDTripIdText;

    /**
     * The debug info about speedcams
     */

    private TextView debugSpeedCamInfoText;

    /**
     * The debug info about free drive mode
     */
    public TextView debugFreeDriveInfoText;


    public boolean fromPortrait;

    private ImageView topBarDropShadow;

    private int currentSpeedCamId;

    private int previousSpeedCamId;


    public int[] speedCamsDrawnIds;

    public boolean shouldRedrawSpeedCams;

    public boolean mapModeInSpeedCamStyle;

    /**
     * Speed cams retrieved around the current position, speed cams requested by NG and speed cams on the route
     */
    private Map<Integer, SKTrackablePOI> speedCamsFromCurrentPositionAndRadius;

    private Map<Integer, SKTrackablePOI> speedCamsFromRadiusRequestedByNG;

    public List<SKTrackablePOI> speedCamsFromTheRoute;

    private boolean isDefaultSpeedSign;

    private boolean areSpeedCamsIllegalInCurrentCountry;

    private boolean isUS;

    private double currentSpeedLimit;

    private SpeedCamConfirmationProgressThread progressConfirmationThread;

    private int currentSpeedCamType, prevSpeedCamType, prevSpeedCamDistance;

    /**
     * Two-letter country codes. A code matches only if it equals an entry exactly, in upper case.
     */
    public static final String[] speedCamCountryExceptions = {"FR", "LI", "CH"};

    private static final String[] signPostsCountryExceptions = {"DE", "AT", "GB", "IE", "CH", "US"};

    private SpeedCamConfirmationThread speedCamConfirmationThread;

    private int[] fixedSpeedCamIcons, mobileSpeedCamIcons;

    private HashMap<String, Integer> mobileSpeedcamReportTypes, staticSpeedcamReportTypes;

    private View previousAlternative;


    /**
     * The start navigation position which will be set as user position because the first compute position is considered to be wrong
     */
    public SKPosition startNavigationPlace;

    /**
     * Crossing descriptor of the current advice image
     */
    private SKCrossingDescriptor currentImageCrossingDescriptor;

    /**
     * Crossing descriptor of the next advice image
     */
    private SKCrossingDescriptor nextImageCrossingDescriptor;

    private boolean isNextAdviceVisible;

    private boolean firstTime;

    /**
     * 0 = first route
     * 1 = second route
     * 2 = third route
     * 3 = destination reached
     * Use static values FIRST_ROUTE_ID, SECOND_ROUTE_ID, THIRD_ROUTE_ID, DESTINATION_REACHED for current position
     */
    public byte currentMapType;

    private int volumeLevelForAudioOn;

    public boolean firstSpeedCamAdviceReceived;

    /**
     * Current route calculation is still in progress
     */
    private boolean reRoutingInProgress;

    /**
     * Free drive mode, started from menu
     */
    private boolean freeDriveStartedFromMenu;

    /**
     * Free drive mode finished
     */
    private volatile boolean freeDriveFinished;


    private ViewGroup routeInfoScreen;

    public boolean fromPanning;

    private boolean fromSettings;

    private boolean fromTapping;

    public boolean exitNavigationRequested;

    private boolean shouldApplyTransformation;

    private boolean showDestinationReachedFlag;

    private volatile boolean navigationFinished;

    private String currentCountryCode;

    private ImageView contributeSendFeedBackSeparator;

    private RelativeLayout contributeSendFeddbackButton;

    /**
     * Handle for GPS timer
     */
    private Thread gpsTimeOutThread;

    private volatile boolean gpsThreadCondition;

    private volatile boolean gpsIsWorking;

    private volatile long lastGpsUpdateTime;

    private Location gpsPosition;

    private boolean firstValidStreetDetectedInFreeDrive;


    /**
     * Loop flag for fakeProgressCounter. It is volatile so a clear made on another thread is seen
     * by the sleeping loop on its next check.
     */
    private volatile boolean fakeProgressThreadCondition;

    private final int NEXT_ADVICE_PANEL_SIZE_LANDSCAPE_SMALL_NORMAL = 90;

    private final int NEXT_ADVICE_PANEL_SIZE_PORTRAIT = 60;

    /**
     * Starts true, so the top panel begins in its default background color.
     */
    public boolean isDefaultTopPanelBackgroundColor = true;

    /**
     * Starts false, so the mobile speed cam confirmation panels are off until this is set.
     */
    private boolean mayShowMobileSpeedCamConfirmationPanels = false;

    /**
     * Runnable that advances fakeProgress from 0 towards 99 and repaints the indicators on the UI
     * thread after each step. It runs until fakeProgressThreadCondition is cleared, so it has to
     * be run off the UI thread, because it sleeps between steps.
     */
    private Runnable fakeProgressCounter = new Runnable() {

        @Override
        public void run() {
            int sleepTimeCalculated;
            fakeProgress = 0;
            // Setting the flag here means a stop request made before run() reaches this line is
            // overwritten. Stopping only works by clearing the flag after the loop has started.
            fakeProgressThreadCondition = true;
            while (fakeProgressThreadCondition) {
                // The thread reads fakeProgress, but views may only be touched on the UI thread,
                // so the update is posted. BaseActivity.currentActivity must be non-null for the
                // whole time the loop runs.
                BaseActivity.currentActivity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // The posted update runs later and reads fakeProgress at that moment, not
                        // the value it had when it was posted. This check keeps the painted value
                        // within 0..99.
                        if (fakeProgress <= 99) {
                            updateFakeProgressIndicators();
                        }
                    }
                });
                try {
                    // The pause grows with progress, so the indicator slows as it nears the end.
                    // fakeProgress / 5 is integer division, so steps 0..4 sleep 0 ms and run
                    // through at once. With sleepTimeFactor 10, step 50 sleeps 10 * 10 = 100 ms.
                    if (fakeProgress < 80) {
                        sleepTimeCalculated = (int) ((fakeProgress / 5) * sleepTimeFactor);
                    } else if (fakeProgress < 90) {
                        // Between 80 and 89 each step costs 20 more per fifth. With
                        // sleepTimeFactor 10, step 85 sleeps 17 * 30 = 510 ms.
                        sleepTimeCalculated = (int) ((fakeProgress / 5) * ((sleepTimeFactor) + 20));
                    } else {
                        // From 90 on each step costs 60 more per fifth. With sleepTimeFactor 10,
                        // step 95 sleeps 19 * 70 = 1330 ms, and the loop keeps sleeping that long
                        // at 99 until the flag is cleared.
                        sleepTimeCalculated = (int) ((fakeProgress / 5) * ((sleepTimeFactor) + 60));
                    }
                    Thread.sleep(sleepTimeCalculated);

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Progress stops at 99 and never reaches 100 here. Completion has to be shown by
                // whoever clears the flag.
                if (fakeProgress < 99) {
                    fakeProgress++;
                }
            }
        }
    };


    private boolean firstAdviceReceived;

    /**
     * Status of position (BAD/GOOD), based on number of bad positions received, just to halt multiple/minor position fluctuations
     */
    private int numberOfBadPositions;


    /**
     * Written by the progress thread and read in updates posted to the UI thread.
     * fakeProgressCounter resets it to 0 and never advances it past 99.
     */
    private int fakeProgress;

    private long lastReRouteStartTime;

    private long lastReRouteTime;


    /**
     * Factor used for computing the fake progress sleep time
     */
    private long sleepTimeFactor;

    public static boolean ROAMING_SCREEN;

    public static boolean ROADBLOCK_MODE;

    private boolean speedLimitAvailable;

    private boolean speedLimitExceeded;


    private int routeRecalculations = 0;

    private HashMap<Integer, List<String>> connectRouteToPassedCountries;

    private String countryCodeStart;


    private boolean reRoutingStarted = false;


    private boolean allRoutesCalculated;

    /**
     * Preferences and resources come from the application context, not the activity, so they stay
     * usable when BaseActivity.currentActivity changes.
     */
    public NavigationWorkflow() {
        mapApp = (ForeverMapApplication) BaseActivity.currentActivity.getApplicationContext();
        preferences = mapApp.getApplicationPreferences();
        res = mapApp.getResources();
    }

    /**
     * Lazily created shared instance; every later call returns the same object. The first call
     * must come while BaseActivity.currentActivity is set, because the constructor reads the
     * application context from it.
     */
    public static NavigationWorkflow getInstance() {
        if (instance == null) {
            instance = new NavigationWorkflow();
        }
        return instance;
    }

    /**
     * Starts free drive mode
     *
     * @param startedFromMenu flag which tells if free drive was started from menu
     */
    public void startFreeDriveMode(boolean startedFromMenu) {
        // Free drive has no destination, so any next-advice panel and speed cams left on the map
        // from a previous session are cleared before the mode flags change.
        logToNaviFile("start free drive, from menu = " + startedFromMenu);
        disableNextAdvice();

        CustomMapOperations.getInstance().clearSpeedCamsInMapView();

        // Free drive and navigation drive are kept exclusive: this sets FREE_DRIVE_MODE and clears
        // NAVIGATION_DRIVE_MODE, the GPS-wait flag and the destination-reached flag.
        FREE_DRIVE_MODE = true;
        // Volatile, because other threads read it to decide whether free drive is still running.
        freeDriveFinished = false;
        freeDriveStartedFromMenu = startedFromMenu;

        // Reset so the first advice and the first valid street of this session are handled as
        // firsts again.
        firstAdviceReceived = false;
        firstValidStreetDetectedInFreeDrive = false;

        NAVIGATION_DRIVE_MODE = false;
        WAITING_FOR_GPS_MODE = false;
        NAVIGATION_DESTINATION_REACHED = false;

        // hide custom poi's
        CustomMapOperations.getInstance().hideCustomPois();

        // don't put screen to rest
        BaseActivity.currentActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        ((BaseActivity) BaseActivity.currentActivity).showBackButton(true);

        // Map controls are faded out while driving; the north indicator is turned off only when
        // the current activity is a MapWorkflowActivity.
        fadeOutWithoutListener(mapControls);
        if (BaseActivity.currentActivity instanceof MapWorkflowActivity) {
            ((MapWorkflowActivity) BaseActivity.currentActivity).setNorthIndicator(false);
        }

        // The map is not turnable while in free drive.
        mapView.setTurnableMap(false);

        // Views must exist before the debug text, speed sign and panels below are touched.
        // initViews receives startedFromMenu, so the layout may differ between the two entry
        // paths.
        initViews(startedFromMenu);
        // show free drive debug info
        if (preferences.getBooleanPreference("showFreeDriveInfo") && debugFreeDriveInfoText != null) {
            debugFreeDriveInfoText.setVisibility(View.VISIBLE);
        }
        // Set only after initViews. Because the field is volatile, a thread that reads true also
        // sees the views assigned before this write.
        navigationUILoaded = true;

        // Started from the menu, the framework managers are set up here. Otherwise the speed sign
        // and speed limit already held by this instance are shown again, and the route-only panels
        // are hidden.
        if (startedFromMenu) {
            setFrameworkManagers();
        } else {
            // The sign style is only chosen when a country is known and no speed cam confirmation
            // is showing, so the confirmation panel is not overwritten.
            if (currentCountryCode != null && !speedCamConfirmation) {
                // The country code is compared exactly and is case-sensitive. Only "US" selects
                // the US sign.
                isUS = currentCountryCode.equals("US");
                if (this.isUS) {
                    isDefaultSpeedSign = false;
                    // In the US, the sign image is set only when no SpeedExceededThread exists.
                    if (speedExceededThread == null && speedLimitImage != null) {
                        speedLimitImage.setImageResource(R.drawable.background_speed_sign_us);
                    }
                } else {
                    // isDefaultSpeedSign records which image is set, so the default sign is only
                    // reapplied after a switch away from it.
                    if (!isDefaultSpeedSign && speedLimitImage != null) {
                        speedLimitImage.setImageResource(R.drawable.background_speed_sign);
                    }
                    isDefaultSpeedSign = true;

                }
            }
            // A speed limit of 0 is treated as no known limit, and the sign stays as it was.
            if (currentSpeedLimit != 0) {
                if (speedLimitText != null && !speedCamConfirmation) {
                    // The stored limit is passed through ComputingDistance.getSpeedByUnit before
                    // display. The text is left alone while a speed cam confirmation is showing.
                    speedLimitText.setText(String.valueOf(ComputingDistance.getSpeedByUnit(currentSpeedLimit)));
                }
                speedLimitImage.setVisibility(View.VISIBLE);
            }

            // Distance, estimated time and arrival time only make sense with a destination, so
            // they are hidden in free drive.
            routeDistancePanel.setVisibility(View.GONE);
            estimatedTimePanel.setVisibility(View.GONE);
            arrivingTimePanel.setVisibility(View.GONE);
        }

        ((BaseActivity) BaseActivity.currentActivity).setActivityTitle(res.getString(R.string.menu_bar_item_free_drive));

        // Drive mode is started only after the flags, views and managers above are ready.
        startDriveMode();
        // Registers an observer on Settings.System, and the true argument also covers URIs below
        // it. A new observer is created and registered on every call to this method.
        SettingsContentObserver mSettingsContentObserver = new SettingsContentObserver(new Handler());
        BaseActivity.currentActivity.getApplicationContext().getContentResolver()
                .registerContentObserver(
                        Settings.System.CONTENT_URI,
                        true,
                        mSettingsContentObserver);
    }

    /**
     * Cancels free drive mode
     */
    public void cancelFreeDriveMode() {
        // Cancelling free drive goes through the same exit path as navigation, which waits for
        // pending notifications to finish.
        exitNavigationWhenNotificationsFinish();
    }

}
