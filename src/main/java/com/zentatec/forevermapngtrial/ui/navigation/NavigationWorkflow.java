package com.zentatec.forevermapngtrial.ui.navigation;

import android.content.Context;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;
import com.google.common.collect.Sets;
import com.zentatec.fcd.FCDTripRecorder;
import com.zentatec.forevermapngtrial.R;
import com.zentatec.forevermapngtrial.application.ApplicationPreferences;
import com.zentatec.forevermapngtrial.application.ForeverMapApplication;
import com.zentatec.forevermapngtrial.audio.AdvicePlayer;
import com.zentatec.forevermapngtrial.audio.AndroidAudioPlayer;
import com.zentatec.forevermapngtrial.database.MapDAO;
import com.zentatec.forevermapngtrial.database.SpeedCamDAO;
import com.zentatec.forevermapngtrial.http.sync.SendBugReportTask;
import com.zentatec.forevermapngtrial.http.sync.SendRatingTask;
import com.zentatec.forevermapngtrial.http.sync.SendSpeedcamReportTask;
import com.zentatec.forevermapngtrial.http.sync.SpeedCamsTask;
import com.zentatec.forevermapngtrial.location.LocationProviderController;
import com.zentatec.forevermapngtrial.map.CustomMapOperations;
import com.zentatec.forevermapngtrial.model.DownloadResource;
import com.zentatec.forevermapngtrial.model.Place;
import com.zentatec.forevermapngtrial.model.SpeedCam;
import com.zentatec.forevermapngtrial.receiver.PhoneCallDetector;
import com.zentatec.forevermapngtrial.ui.activity.BaseActivity;
import com.zentatec.forevermapngtrial.ui.activity.MapWorkflowActivity;
import com.zentatec.forevermapngtrial.ui.activity.PreferencesDebugActivity;
import com.zentatec.forevermapngtrial.ui.custom.adapter.ReportBugsListAdapter;
import com.zentatec.forevermapngtrial.ui.custom.adapter.SelectListAdapter;
import com.zentatec.forevermapngtrial.ui.custom.view.DialogHandler;
import com.zentatec.forevermapngtrial.ui.custom.view.DialogView;
import com.zentatec.forevermapngtrial.ui.custom.view.HoloCircularProgressBar;
import com.zentatec.forevermapngtrial.ui.custom.view.VerticalSeekBar;
import com.zentatec.forevermapngtrial.util.ComputingDistance;
import com.zentatec.forevermapngtrial.util.ForeverMapUtils;
import com.zentatec.forevermapngtrial.util.Logging;
import com.zentatec.forevermapngtrial.util.NetworkUtils;
import com.zentatec.forevermapngtrial.util.StringUtils;
import com.zentatec.ngx.SKPosition;
import com.zentatec.ngx.map.SKMapSurfaceView;
import com.zentatec.ngx.map.SKMapViewStyle;
import com.zentatec.ngx.navigation.SKCrossingDescriptor;
import com.zentatec.ngx.navigation.SKNavigationListener;
import com.zentatec.ngx.navigation.SKNavigationManager;
import com.zentatec.ngx.navigation.SKNavigationSettings;
import com.zentatec.ngx.navigation.SKNavigationState;
import com.zentatec.ngx.navigation.SKVisualAdviceColor;
import com.zentatec.ngx.poitracker.SKPOITrackerListener;
import com.zentatec.ngx.poitracker.SKPOITrackerManager;
import com.zentatec.ngx.poitracker.SKTrackablePOI;
import com.zentatec.ngx.routing.SKRoute;
import com.zentatec.ngx.routing.SKRouteInfo;
import com.zentatec.ngx.routing.SKRouteListener;
import com.zentatec.ngx.search.SKAddress;
import com.zentatec.ngx.search.SKPlace;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class NavigationWorkflow implements SKNavigationListener, SKPOITrackerListener {


    /**
     * MapView on which the navigation information will be drawn
     */
    public SKMapSurfaceView mapView;

    private static final String TAG = "NavigationWorkflow";

    /**
     * The mapView mode field
     */
    private byte mapMode;

    /**
     * Current map mode for the current map style
     */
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

    /** Boolean variable which is true if the route preview displays the ferries download dialog. */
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

    /** Boolean variable which is true if the event "Road blocked" is active. */
    public static boolean isRoadBlocked;

    /**
     * is the post-navigation screen visible
     */
    public static boolean POST_NAVIGATION_SCREEN_VISIBLE;

    /** Boolean variable which is true if the start point of route preview is user's home address. */
    public static boolean homeAddSetAsStartingPoint;

    /**
     * When set, audio is treated as audible even while the device volume reads 0.
     */
    public static boolean volumeKeyPressed;

    /**
     * used to know if the freeDrive was started when the first route was completed
     */
    private static boolean FIRST_ROUTE_COMPLETE;

    /**
     * flag to show the estimated time panel during navigation (if false the arriving time panel is shown)
     */
    public static boolean ESTIMATED_TIME_PANEL = true;

    /**
     * Task used for posting a bug report together with navigation device and route info
     */
    public SendBugReportTask bugReport;

    private ArrayList<String> bugReportRoutes;

    // positional information recorded during the navigation, keyed by the time of the record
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

    // the element which indicates the total distance (in the rating screen)
    private TextView totalDistanceTextValueRatingScreen;

    private TextView routeRecalculationsTextValueRatingScreen;

    // the TextView which presents the elapsed time (in the rating screen)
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


    /**
     * The application preferences.
     */
    private ApplicationPreferences preferences;

    /**
     * Stores the current instance of the application
     */
    private ForeverMapApplication mapApp;

    /**
     * Resources reference
     */
    private Resources res;

    /**
     * Defines the first cell which holds the route data after calculation
     */
    /**
     * Defines the second cell which holds the route data after calculation
     */
    /**
     * Defines the third cell which holds the route data after calculation
     */
    private RelativeLayout firstCell, secondCell, thirdCell;

    /* loading screen representing the fake progress of the route */
    /**
     * Stores the post navigation screen content, it is visible only on post
     * navigation session
     */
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

    /**
     * TextView fields used for edit
     */
    private EditText editCurrentPosition;

    private ViewGroup menuOptions;

    /**
     * Place of the current user position
     */
    private Place currentUserPlace;

    /** The navigation destination place. */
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

    /**
     * Timer for the main navigation screen tasks
     */
    private CountDownTimer countDownTimer;

    private CountDownTimer countDownTimerForRoamingScreen;

    private CountDownTimer countDownTimerForAvoidFerriesScreen;

    // start timestamp for a navigation
    private long navigationStartTime;

    // end timestamp for a navigation
    private long navigationEndTime;

    /**
     * Stores the navigation current distance
     */
    private long navigationCurrentDistance;

    /** The distance for navigation route. */
    private long navigationTotalDistance;

    /** The distance from navigation start position to re-route action. */
    private long navigationToReRouteDistance;

    /**
     * The active navigation settings
     */
    private SKNavigationSettings naviSettings;

    /** The latitude for the destination navigation position. */
    private double navigationDestinationLatitude;

    /** The longitude for the destination navigation position. */
    private double navigationDestinationLongitude;

    /** The latitude for the start navigation position. */
    private double navigationStartLatitude;

    /** The longitude for the start navigation position. */
    private double navigationStartLongitude;

    /**
     * The speed cam panel
     */
    private ViewGroup speedCamPanel;

    private ImageView speedCamTypeImage;

    /** The speed camera speed unit text. */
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

    /**
     * The current user speed.
     */
    private double currentSpeed;

    /** The current speed unit. */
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

    /**
     * speed cams setting enabled by user
     */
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

    // the drop shadow below the top bar
    private ImageView topBarDropShadow;

    private int currentSpeedCamId;

    private int previousSpeedCamId;


    /**
     * Ids drawn at the last POI update, in reported order; null when nothing from the tracker is
     * drawn.
     */
    public int[] speedCamsDrawnIds;

    /**
     * True when the drawn speed cams have to be redrawn at the next POI update
     */
    public boolean shouldRedrawSpeedCams;

    /**
     * set while the map is displayed in the speed cam style
     */
    public boolean mapModeInSpeedCamStyle;

    /**
     * Speed cams retrieved around the current position, speed cams requested by NG and speed cams on the route
     */
    private Map<Integer, SKTrackablePOI> speedCamsFromCurrentPositionAndRadius;

    /* speed cams found in the radius requested by the library */
    private Map<Integer, SKTrackablePOI> speedCamsFromRadiusRequestedByNG;

    /** The the list with all speed cams that are on the route. */
    public List<SKTrackablePOI> speedCamsFromTheRoute;

    private boolean isDefaultSpeedSign;

    /**
     * true if speed cams are illegal in current country
     */
    private boolean areSpeedCamsIllegalInCurrentCountry;

    /**
     * This selects the US speed sign background when the sign is restored.
     */
    private boolean isUS;

    /**
     * The speed limit is kept in m/s and converted to km/h with a factor of 3.6 when it is
     * reported.
     */
    private double currentSpeedLimit;

    /**
     * Set while the speed cam progress ring is animating. SpeedCamConfirmationThread cancels and
     * clears it when its wait ends.
     */
    private SpeedCamConfirmationProgressThread progressConfirmationThread;

    private int currentSpeedCamType, prevSpeedCamType, prevSpeedCamDistance;

    /**
     * Two-letter country codes. A code matches only if it equals an entry exactly, in upper case.
     */
    public static final String[] speedCamCountryExceptions = {"FR", "LI", "CH"};

    /**
     * Country codes that get street type signs through verifyStreetType and a non-default top
     * panel background.
     */
    private static final String[] signPostsCountryExceptions = {"DE", "AT", "GB", "IE", "CH", "US"};

    private SpeedCamConfirmationThread speedCamConfirmationThread;

    private int[] fixedSpeedCamIcons, mobileSpeedCamIcons;

    private HashMap<String, Integer> mobileSpeedcamReportTypes, staticSpeedcamReportTypes;

    /**
     * Stores the current route cell that is selected (user tapped on it)
     */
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

    /**
     * If the next advice is visible or not
     */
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

    /**
     * Audio settings volume level
     */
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

    /**
     * This decides whether the map controls or the menu options are faded out when settings are
     * left.
     */
    public boolean fromPanning;

    private boolean fromSettings;

    private boolean fromTapping;

    // set to true when exiting navigation was requested
    public boolean exitNavigationRequested;

    private boolean shouldApplyTransformation;

    /**
     * While true, onVisualAdviceChanged leaves both advice images unchanged.
     */
    private boolean showDestinationReachedFlag;

    /**
     * Volatile because it is read on the callback thread, before the work is posted to the UI
     * thread.
     */
    private volatile boolean navigationFinished;

    private String currentCountryCode;

    private ImageView contributeSendFeedBackSeparator;

    private RelativeLayout contributeSendFeddbackButton;

    /**
     * Handle for GPS timer
     */
    private Thread gpsTimeOutThread;

    /**
     * Gps thread started condition value
     */
    private volatile boolean gpsThreadCondition;

    /**
     * This flag is read inside the runnables on the UI thread, which is why it is volatile.
     */
    private volatile boolean gpsIsWorking;

    /**
     * Last gps update
     */
    private volatile long lastGpsUpdateTime;

    /**
     * Stores current position
     */
    private Location gpsPosition;

    /** boolean to check if first valid street was detected in free drive mode */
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


    /** boolean to check if we've received at least one advice and returned from calculate route screen */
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

    /** The start time of the last rerouting */
    private long lastReRouteStartTime;

    /** The time (in milliseconds) needed to recalculate the navigation route */
    private long lastReRouteTime;


    /**
     * Factor used for computing the fake progress sleep time
     */
    private long sleepTimeFactor;

    /** Boolean variable which is true if the route preview displays the roaming warning dialog. */
    public static boolean ROAMING_SCREEN;

    /**
     * Flag which is true if in roadblock reporting mode
     */
    public static boolean ROADBLOCK_MODE;

    /* if speedLimit is available */
    private boolean speedLimitAvailable;

    private boolean speedLimitExceeded;


    // the number of route recalculations
    private int routeRecalculations = 0;

    /**
     * Maps a route id to the country codes it passes; read by showRoamingScreen.
     */
    private HashMap<Integer, List<String>> connectRouteToPassedCountries;

    /**
     * The current ISO code of the country where the route starts.
     */
    private String countryCodeStart;


    /**
     * Flag to indicate if the automatic re-routing was started
     */
    private boolean reRoutingStarted = false;


    /** Boolean flag that identifies if all routes(main route and alternatives) were already calculated. */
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

	/**
	 * start or restart the navigation process
	 *
	 * @param destinationPlace
	 *            the destination address
	 */
	public void startPreNavigation(final Place destinationPlace) {
		// Remove speed cams data before initializing the pre-navigation
		CustomMapOperations.getInstance().clearSpeedCamsInMapView();
		// reset the value to false
		DRIVE_MODE_REQUESTED = false;

		// reset selected index for route calculation
		MapWorkflowActivity.routeSelected = false;

		// reset CLICKED_ROUTE_ID
		CLICKED_ROUTE_ID = 0;
		// These flags are static and outlive a single navigation, so each restart resets them.
		FIRST_ROUTE_COMPLETE = false;

		View searchButton = BaseActivity.currentActivity.findViewById(R.id.menu_quick_search_button);
		// The search button is only hidden when it is currently shown; a missing view is ignored.
		if (null != searchButton && searchButton.getVisibility() == View.VISIBLE) {
			searchButton.setVisibility(View.GONE);
		}

		// In simulation the stored home place is the start when present; otherwise, and always
		// outside simulation, the current position is used.
		if (preferences.getStringPreference("navigationType").equals("Simulation")) {
			// get the start address from preferences
			Place homePlace = Place.getFromPreferenceString(mapApp.getApplicationPreferences().getStringPreference("userHomePlace"));
			if (homePlace != null) {
				startNavigationPlace = new SKPosition(homePlace.getLatitude(), homePlace.getLongitude());
				homeAddSetAsStartingPoint = true;
			} else {
				startNavigationPlace = BaseActivity.getCurrentPosition();
				// The current position may be null here, which makes the GPS wait fall back to its
				// longest value.
				homeAddSetAsStartingPoint = false;
			}
		} else {
			// start from the current position
			startNavigationPlace = BaseActivity.getCurrentPosition();
			homeAddSetAsStartingPoint = false;
		}

		// prevent the display from being dimmed
		BaseActivity.currentActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// All view changes run on the UI thread; startNavigationPlace is already chosen above, so
		// the distance check inside reads the new start.
		BaseActivity.currentActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				numberOfRoutes = 0;
				FREE_DRIVE_MODE = false;

				initViews(true);

				// set the waiting time for the gps fix (intermediate stage)
				if (null != startNavigationPlace) {
					// The cast to int drops the fractional part of the air distance before it is
					// compared with the bands below.
					int distance = (int) ComputingDistance.getAirDistance(startNavigationPlace.getLongitude(), startNavigationPlace.getLatitude(),
							destinationPlace.getLongitude(), destinationPlace.getLatitude());
					// Farther destinations get a longer GPS-fix wait. For example, a distance of
					// 500000 falls in the second band and gives 130; anything from 2000000 up
					// gives 200, the same as an unknown start position.
					if (distance < 300000) {
						sleepTimeFactor = 20;
					} else if (distance < 1000000) {
						sleepTimeFactor = 130;
					} else if (distance < 2000000) {
						sleepTimeFactor = 160;
					} else {
						sleepTimeFactor = 200;
					}
				} else {
					// if current position is unknown as this point
					sleepTimeFactor = 200;
				}

				// show the progress bar, the calculating route label and hide action bar image view

				((BaseActivity) BaseActivity.currentActivity).setActivityTitle(res.getString(R.string.route_calculating_label));

				// align the loading indicator to the bottom right corner
				RelativeLayout.LayoutParams loadingIndLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				loadingIndLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				loadingIndLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				loadingIndicator.setLayoutParams(loadingIndLayoutParams);
				// calculating route starting
				WAITING_FOR_GPS_MODE = false;
				navigationUILoaded = false;
				navigationFinished = false;
				// These flags are written before the progress thread is started, so that thread
				// sees the values for this navigation run.
				PRE_NAVIGATION_MODE = true;

				// hide the custom POI pins from the map
				CustomMapOperations.getInstance().hideCustomPois();
				setBottomProgressVisiblity(true);
				alternateRoutesCountdownBar.setVisibility(View.VISIBLE);
				gpsIsWorking = true;
				POST_NAVIGATION_SCREEN_VISIBLE = false;
				// timer for loading indicator
				new Thread(fakeProgressCounter).start();

				((BaseActivity) BaseActivity.currentActivity).showBackButton(true);
				if (BaseActivity.currentActivity instanceof MapWorkflowActivity) {
					((MapWorkflowActivity) BaseActivity.currentActivity).setMapToNorth();
					((MapWorkflowActivity) BaseActivity.currentActivity).setNorthIndicator(false);
				}

				// disable turnable map
				mapView.setTurnableMap(false);

				// fade out map controls
				fadeOutWithoutListener(mapControls);

				// The destination is stored before the route end and the backend pre-navigation
				// are updated.
				naviDestinationPlace = destinationPlace;

				updateRouteEnd(true);

				setBackendPreNavigation(startNavigationPlace, destinationPlace);

				fadeInWithoutListener(alternateRoutesTopBar);
				animateCells();

				// check if driving mode is on
				SettingsContentObserver mSettingsContentObserver = new SettingsContentObserver(new Handler());
				BaseActivity.currentActivity.getApplicationContext().getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true,
						mSettingsContentObserver);

				if (null != navigationRatingBar) {

					// The previous trip's rating is cleared before the new listener is attached,
					// so the reset is not reported through it.
					navigationRatingBar.setRating(0.0f);
					navigationRatingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
						@Override
						public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
							// Only positive ratings are sent, so a rating of zero, such as the
							// reset above, never reaches the backend.
							if (rating > 0) {
								sendNavigationUserRate(rating);
							}
						}
					});
				}

				// set debug overlay position
				setDebugOverlayPosition(R.id.alternate_top);
			}

		});
	}

	/**
	 * sending navigation rating to backend
	 *
	 * @param rate
	 *            the rating from user
	 */
	private void sendNavigationUserRate(float rate) {
		Logging.writeLog("NavigationWorkflow", "sendNavigationUserRate rate= " + rate, Logging.LOG_DEBUG);
		// Sending needs both the app's online status and a working connection; otherwise the user
		// only gets a toast and nothing is sent.
		if (NetworkUtils.isApplicationInOnlineStatus(BaseActivity.currentActivity) && NetworkUtils.isInternetAvailable(BaseActivity.currentActivity)) {
			// format the coordinates for the rate
			DecimalFormat coordsDecimalForm = new DecimalFormat("0.0000");
			try {
				// The default-locale DecimalFormat rounds each coordinate to four decimals, e.g.
				// 46.77123 becomes "46.7712". Where the locale writes a comma as the decimal
				// separator, Double.valueOf cannot parse the text and the catch below sends the
				// unrounded values instead.
				new SendRatingTask(rate, Double.valueOf(coordsDecimalForm.format(navigationDestinationLatitude)), Double.valueOf(coordsDecimalForm
						.format(navigationDestinationLongitude)), Double.valueOf(coordsDecimalForm.format(navigationStartLatitude)), Double.valueOf(coordsDecimalForm
						.format(navigationStartLongitude))).execute();
			} catch (NumberFormatException e) {
				// format was not successfully
				new SendRatingTask(rate, navigationDestinationLatitude, navigationDestinationLongitude, navigationStartLatitude, navigationStartLongitude).execute();
			}
		} else {
			Toast.makeText(BaseActivity.currentActivity, res.getString(R.string.rating_failed), Toast.LENGTH_LONG).show();
			Logging.writeLog("NavigationWorkflow", "sendNavigationUserRate Rating failed! No internet or app in offline mode!" + rate, Logging.LOG_DEBUG);
		}

		// The post-navigation screen is removed whether or not the rating could be sent.
		removePostNavigationScreen(false);
	}

    /**
     * Sets the core components.
     *
     * @param currentLocation the current location
     * @param destinationPlace the destination place
     */
    private void setBackendPreNavigation(final SKPosition currentLocation, final Place destinationPlace) {

        setFrameworkManagers();
        allRoutesCalculated = false;
        navigationStartLatitude = currentLocation.getLatitude();
        navigationStartLongitude = currentLocation.getLongitude();
        navigationDestinationLatitude = destinationPlace.getLatitude();
        navigationDestinationLongitude = destinationPlace.getLongitude();

        // The geocoder takes longitude first, and both coordinates are narrowed to float. When no
        // place or address comes back, countryCodeStart is null, so readers must handle a missing
        // start country.
        final SKPlace startNavigationPlace = mapView.reverseGeocodePosition((float)navigationStartLongitude, (float)navigationStartLatitude);
        if (startNavigationPlace != null && startNavigationPlace.getAddress() != null) {
            countryCodeStart = startNavigationPlace.getAddress().getCountryCode();
        } else {
            countryCodeStart = null;
        }
        connectRouteToPassedCountries = new HashMap<Integer, List<String>>();
        routeIds = new ArrayList<Integer>();
        mapApp.setDestinationNavigationPlace(destinationPlace);

        CustomMapOperations.getInstance().drawDestinationNavigationFlag(destinationPlace.getMercatorX(), destinationPlace.getMercatorY());

        // This measures only the wall-clock time of the makeRoute call, which ends by calling
        // calculateRoute.
        long startComputeRouteTime = System.currentTimeMillis();
        makeRoute(destinationPlace.isDestinationIsPoint());
        mainRouteTime = System.currentTimeMillis() - startComputeRouteTime;
    }

    /**
     * Sets the frameworks components.
     */
    private void setFrameworkManagers() {
        naviSettings = new SKNavigationSettings();

        // The navigation manager is built once and reused on later runs, with this object as its
        // listener. The current activity must be a BaseActivity for the route manager lookup.
        if (navigationManager == null) {
            navigationManager = new SKNavigationManager(mapView, ((BaseActivity)BaseActivity.currentActivity).getSkRouteManager(), this);
        }
        // Speed cam tracking is on only for preference values below 2. The tracker is created
        // once, but it is restarted and its warning rules are added again on every call.
        speedCamsEnabled = preferences.getIntPreference("speedCamAlertEnabled") < 2;
        if (speedCamsEnabled) {
            if (poiTrackerManager == null) {
                poiTrackerManager = new SKPOITrackerManager(NavigationWorkflow.this);
            }
            poiTrackerManager.startPOITrackerWithRadius(10000, 0.5);
            poiTrackerManager.addWarningRulesforPoiType(0);
            poiTrackerManager.addWarningRulesforPoiType(1);
            // Fast style switching uses 0 for a day map style and 1 otherwise.
            if (ForeverMapUtils.isMapUsingADayStyle(BaseActivity.currentActivity)) {
                mapView.enableFastSwitchStyle(0);
            } else {
                mapView.enableFastSwitchStyle(1);
            }
        }
    }

    /**
     * Calls the function to calculate the route.
     *
     * @param destinationIsPoint  identifies if the destination is a point
     */
    private void makeRoute(boolean destinationIsPoint) {
        byte connectivityMode;
        // The current activity must be a MapWorkflowActivity here, or the cast throws
        // ClassCastException. Mode 2 is used when the app has internet access, 1 otherwise.
        if (((MapWorkflowActivity)BaseActivity.currentActivity).hasAppAccesToInternet()) {
            connectivityMode = 2;
        } else {
            connectivityMode = 1;
        }

        final SKRoute route = new SKRoute();
        route.setStartCoordinate(new SKPosition(navigationStartLatitude, navigationStartLongitude));
        route.setDestinationCoordinate(new SKPosition(navigationDestinationLatitude, navigationDestinationLongitude));

        String routeModeProfile = mapApp.getApplicationPreferences().getStringPreference("routeProfile");
        // The stored profile values 0 and 1 are swapped before they reach the route; every other
        // value passes through unchanged. A non-numeric preference makes parseByte throw here,
        // before the try block is reached.
        byte routeMode = Byte.parseByte(routeModeProfile);
        if (routeMode == 0) {
            routeMode = 1;
        } else
            if (routeMode == 1) {
                routeMode = 0;
            }
        try {
            route.setRouteMode(routeMode);
        } catch (NumberFormatException e) {
        }

        route.setRouteConnectionMode(connectivityMode);
        route.setDestinationIsPoint(destinationIsPoint);
        route.setHighWaysAvoided(preferences.getBooleanPreference("avoidHighways"));
        route.setTollRoadsAvoided(preferences.getBooleanPreference("avoidTollRoads"));
        route.setAvoidFerries(preferences.getBooleanPreference("avoidFerries"));
        route.setCountryCodesReturned(true);
        // Three routes are requested so that alternatives can be offered beside the main route.
        route.setNoOfRoutes(3);
        ((BaseActivity)BaseActivity.currentActivity).getSkRouteManager().calculateRoute(route);
    }

    /**
     * Cancels pre-navigation mode.
     */
    public void cancelPreNavigation() {

        if (preferences.getBooleanPreference("allowScreenTimeout")) {
            BaseActivity.currentActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            BaseActivity.currentActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        // The static mode flags are cleared at once on the calling thread. Code that reads them
        // sees pre-navigation as ended before the posted UI work runs.
        FIRST_ROUTE_COMPLETE = false;
        FERRIES_SCREEN = false;
        ROAMING_SCREEN = false;
        PRE_NAVIGATION_MODE = false;

        // View changes are posted to the UI thread, because Android views may only be touched
        // there.
        BaseActivity.currentActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (BaseActivity.currentActivity instanceof MapWorkflowActivity) {
                    ((MapWorkflowActivity)BaseActivity.currentActivity).retrieveSpeedCamsInMapView();
                }
                CustomMapOperations.getInstance().showCustomPois();
                // This flag is read by the fake progress thread; it is volatile so the thread sees
                // the stop request.
                fakeProgressThreadCondition = false;
                ((BaseActivity)BaseActivity.currentActivity).getSkRouteManager().clearRoutes();
                setNavigateIconVisibility(View.GONE);
                previousAlternative = null;
                stopCounterForMainDriveScreen();
                // The loading indicator is anchored again at the right, above the map controls,
                // once the route preview is gone.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                params.addRule(RelativeLayout.ABOVE, R.id.map_controls);
                loadingIndicator.setLayoutParams(params);

                ((BaseActivity)BaseActivity.currentActivity).setActivityTitle(null);
                fadeOutWithoutListener(alternateRoutesTopBar);
                fadeOutWithoutListener(alternateRoutesCountdownBar);
                bringsToFrontMapUIElements();
                mapView.setTurnableMap(preferences.getBooleanPreference("turnableMap"));
                // The red and grey pins are removed before the render request, so the next frame
                // shows no preview pins.
                mapView.deleteCustomPoi(CustomMapOperations.RED_PIN_ICON_ID);
                mapView.deleteCustomPoi(CustomMapOperations.GREY_PIN_ICON_ID);
                mapView.requestRender();
            }
        });
    }

    /**
     * Starts drive mode.
     */
    public void startDriveMode() {
 
        logToNaviFile("start drive mode");
        // The request flag is cleared in the same step as drive mode is set, so both never read
        // true together.
        DRIVE_MODE_REQUESTED = false;
        DRIVE_MODE = true;
        reRoutingInProgress = false;
        // The list of speed cams on the route starts empty for each session.
        speedCamsFromTheRoute = null;

        mobileSpeedcamReportTypes = initSpeedcamTypesForReport(true);
        staticSpeedcamReportTypes = initSpeedcamTypesForReport(false);
        mapView.enablePanInertialAnimations(false);
        previousMapStyle = ForeverMapUtils.getMapStyle(preferences, false);
        navCurrentSpeedUnit = ComputingDistance.getSpeedUnit(BaseActivity.currentActivity);
        fromPortrait = Configuration.ORIENTATION_PORTRAIT == ForeverMapUtils.getBasicScreenOrientation();
        // Below zoom 16 the map snaps to 16.5; zooming is then locked for driving.
        if (mapView.getZoomLevel() < 16.0f) {
            mapView.setZoom(16.5f);
        }
        mapView.enableZooming(false);
        mapView.setCCPIcon(6);
        setNavigationOrFreeDriveType();

        // The distanceUnit preference is stored as text and must parse as a byte, or this throws
        // NumberFormatException.
        naviSettings.setDistanceUnit(Byte.parseByte(preferences.getStringPreference("distanceUnit")));

        if (preferences.getBooleanPreference("showNavigationDebugPosition")) {
            naviSettings.setShowRealGPSPositions(true);
        }
        currentSpeedUnit = ComputingDistance.getSpeedUnit(BaseActivity.currentActivity);

        setSpeedLimits();

        exitNavigationRequested = false;
        navigationManager.startNavigation(naviSettings);
        //set visibility for 3d view
        mapView.switchMode(preferences.getStringPreference("mapDisplayInNavigation").equals(
                BaseActivity.currentActivity.getResources().getStringArray(R.array.map_display_list)[1]));
        LocationProviderController.getInstance().setNonGpsForwarding(false);

        if (!FREE_DRIVE_MODE) {
            setNavigateIconVisibility(View.GONE);
            fadeOutWithoutListener(alternateRoutesCountdownBar);
            fadeOutWithoutListener(alternateRoutesTopBar);
        }
        // The indicator is looked up only on first use; later calls keep the cached view.
        if (loadingIndicator == null) {
            loadingIndicator = (RelativeLayout)BaseActivity.currentActivity.findViewById(R.id.loading_downloading_indicators);
        }
        // measure(0, 0) uses UNSPECIFIED specs, so the top bar has a measured size before it fades
        // out.
        if (topBar != null) {
            topBar.measure(0, 0);
        }
        fadeOutWithoutListener(topBar);
        startRecordingFCDTrip();
        if (preferences.getBooleanPreference("showSpeedCamInfo") && debugSpeedCamInfoText != null) {
            debugSpeedCamInfoText.setVisibility(View.VISIBLE);
        }
        // The phone call receiver is registered only when advices must stay silent during calls.
        if (!preferences.getBooleanPreference("playAdvicesDuringPhoneCalls")) {
            final IntentFilter phoneCallIntentFilter = new IntentFilter();
            phoneCallIntentFilter.addAction("android.intent.action.PHONE_STATE");
            mapApp.registerReceiver(PhoneCallDetector.getInstance(), phoneCallIntentFilter);
        }

        // Map style 1 maps to map type 2, which selects the night panel colours below; any other
        // style maps to type 0. previousMapType starts equal to the current type.
        byte currentMapStyle = ForeverMapUtils.getMapStyle(preferences, false);
        if (currentMapStyle != 1) {
            currentMapType = DAY_STYLE;
        } else {
            currentMapType = NIGHT_STYLE;
        }
        previousMapType = currentMapType;
        // A stored mapStyles value of "1" is recorded as day style "0"; any other value is kept as
        // it is.
        if (preferences.getStringPreference("mapStyles").equals("1")) {
            initialMapDayStyle = "0";
        } else {
            initialMapDayStyle = preferences.getStringPreference("mapStyles");
        }

        bugReportRoutes = null;
        // Each drive session gets fresh bug report lists. The first entry is the last user
        // position as "longitude,latitude", when one is known.
        bugReportRoutes = new ArrayList<String>();
        if (BaseActivity.lastUserPosition != null) {
            bugReportRoutes.add(BaseActivity.lastUserPosition.getLongitude() + "," + BaseActivity.lastUserPosition.getLatitude());
        }
        bugReportNavPositionsRecord = null;
        // LinkedHashMap keeps the recorded positions in insertion order.
        bugReportNavPositionsRecord = new LinkedHashMap<Long, String>();
        currentMapMode = true;
        isNextAdviceVisible = false;
        isRoadBlocked = false;
        firstAdviceReceived = false;
        speedLimitAvailable = false;

        // Route-specific counters and flags are reset only for navigation; free drive leaves them
        // as they were.
        if (!FREE_DRIVE_MODE) {
            navigationStartTime = System.currentTimeMillis();
            navigationToReRouteDistance = 0;
            routeRecalculations = 0;
            navigationTotalDistance = 0;
            reRoutingStarted = false;
            PRE_NAVIGATION_MODE = false;
            NAVIGATION_DRIVE_MODE = true;
            ESTIMATED_TIME_PANEL = true;
            showDestinationReachedFlag = false;
            NAVIGATION_DESTINATION_REACHED = false;
            
        }

        // mapMode is 1 when the navigation display preference equals the second entry of
        // map_display_list, which is the same test as the switchMode call above, and 0 otherwise.
        mapMode = preferences.getStringPreference("mapDisplayInNavigation").equals(
                BaseActivity.currentActivity.getResources().getStringArray(R.array.map_display_list)[1]) ? (byte) 1
                : (byte) 0;
        // The activity's volume stream is saved before hardware volume keys are redirected to the
        // audio player.
        oldVolumeControlStream = BaseActivity.currentActivity.getVolumeControlStream();
        AndroidAudioPlayer.enableVolumeAdjustmentFromHardKeys(BaseActivity.currentActivity);
        ((TextView)searchingForGPSPanel.findViewById(R.id.navigation_searching_for_gps_text))
                .setTypeface(Typeface.createFromAsset(BaseActivity.currentActivity.getAssets(), "Roboto-Condensed.ttf"));
        // Map controls are hidden only when zoom buttons are enabled and the controls are visible.
        if (preferences.getBooleanPreference("zoomButtons")
                && BaseActivity.currentActivity.findViewById(R.id.map_controls).getVisibility() == View.VISIBLE) {
            fadeOutWithoutListener(mapControls);
        }

        if (!FREE_DRIVE_MODE) {
            if (topCurrentNavigationPanel != null) {

                RelativeLayout.LayoutParams topCurrentPanelLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                topCurrentPanelLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                topCurrentNavigationPanel.setLayoutParams(topCurrentPanelLayoutParams);
                setCurrentAndNextAdvicesHeight();
                if (currentMapType == DAY_STYLE) {
                    setTopPanelsStyle(R.color.white, R.color.black_white_buttons, true);
                    setTopPanelsStyle(R.color.white, R.color.black_white_buttons, false);
                } else {
                    setTopPanelsStyle(R.color.white_default_panel_night_background, R.color.walkthrough_bottom_bg_color, true);
                    setTopPanelsStyle(R.color.white_default_panel_night_background, R.color.walkthrough_bottom_bg_color, false);
                }
            }
            setAirDistanceForRouteText();
            setNavigationMainScreenTextsTypeface();
            ((TextView)BaseActivity.currentActivity.findViewById(R.id.re_routing_text)).setText(BaseActivity.currentActivity.getString(R.string.re_routing));
            fadeInWithoutListener(estimatedTimePanel);
            // Simulation buttons are shown only for non-"Real" navigation types, and only when the
            // debug preference is set and the view exists.
            if (preferences.getBooleanPreference("showNavigationButtonsSpeed") && !preferences.getStringPreference("navigationType").equals("Real")
                    && simulationButtons != null) {
                simulationButtons.setVisibility(View.VISIBLE);
            }
            
            // The disclaimer and counter run on the first navigation only.
            if (mapApp.isNavigationFirstTime()) {
                initNoPositionAndNavigationDisclaimer();
                startCounterForNavigationScreen((byte) 0);
            }

        } else {
            if (BaseActivity.currentActivity instanceof MapWorkflowActivity) {
                ((MapWorkflowActivity)BaseActivity.currentActivity).setNorthIndicator(false);
            }
            // In free drive, the first-time disclaimer is skipped when coming from navigation.
            if (mapApp.isFreeDriveFirstTime() && !mapApp.isComingFromNavigation()) {
                initNoPositionAndNavigationDisclaimer();
                startCounterForNavigationScreen((byte) 0);
            }
            if (currentMapType == DAY_STYLE) {
                setTopPanelsStyle(R.color.white, R.color.black_white_buttons, false);
            } else {
                setTopPanelsStyle(R.color.white_default_panel_night_background, R.color.walkthrough_bottom_bg_color, false);
            }
        }

        setDebugOverlayPosition(R.id.navigation_current_advice_panel);

        speedLimitText.setTypeface(Typeface.createFromAsset(BaseActivity.currentActivity.getAssets(), "Roboto-Black.ttf"));
        speedCamSpeedText.setTypeface(Typeface.createFromAsset(BaseActivity.currentActivity.getAssets(), "Roboto-Black.ttf"));
        setLoadingIndicatorBottomOrAboveETAPossition();
        changePanelsBackgroundAndTextViewsColour(currentMapType);
        // The volatile loaded flag is set after all UI setup, so other threads that read it see
        // the finished screen.
        navigationUILoaded = true;
        LocationProviderController.getInstance().requestUpdateFromLastPosition();
        // The mobile speed cam download error flag is cleared for each new drive session.
        ForeverMapUtils.anyErrorOccuredAtMobileSpeedCamsDownload = false;
        Logging.writeLog("NavigationWorkflow" , "The drive mode UI was successfully loaded !!!", Logging.LOG_DEBUG);
    }

    /**
     * This shows the straight-line distance to the destination, not the route length. It starts
     * from the saved home place when that is the start point, otherwise from the last user
     * position, which must then be non-null. The formatted text is split on a space, so "12.3 km"
     * becomes "12.3" and "km". Text with no space fills only the number view.
     */
    public void setAirDistanceForRouteText() {

        double distance = 0;

        if (homeAddSetAsStartingPoint) {
            Place homePlace = Place.getFromPreferenceString(mapApp.getApplicationPreferences().getStringPreference("userHomePlace"));
            distance = ComputingDistance.getAirDistance(homePlace.getLongitude(), homePlace.getLatitude(),naviDestinationPlace.getLongitude(),naviDestinationPlace.getLatitude());
        } else {
            distance = ComputingDistance.getAirDistance(BaseActivity.lastUserPosition.getLongitude(), BaseActivity.lastUserPosition.getLatitude(),naviDestinationPlace.getLongitude(),naviDestinationPlace.getLatitude());            
        }

        if (routeDistanceText != null) {
            String[] formattedDistance = ComputingDistance.convertAndformatDistance(distance, BaseActivity.currentActivity).split(" ");
            routeDistanceText.setText(formattedDistance[0]);
            if (routeDistanceTextValue != null && formattedDistance.length>1){
                routeDistanceTextValue.setText(formattedDistance[1]);
            }
        }
    }

    /**
     * Each call loads the typefaces again from assets; all six text views must already be bound.
     */
    public void setNavigationMainScreenTextsTypeface() {
        currentSpeedText.setTypeface(Typeface.createFromAsset(BaseActivity.currentActivity.getAssets(), "Roboto-Condensed.ttf"));
        routeDistanceText.setTypeface(Typeface.createFromAsset(BaseActivity.currentActivity.getAssets(), "Roboto-Condensed.ttf"));
        estimatedTimeText.setTypeface(Typeface.createFromAsset(BaseActivity.currentActivity.getAssets(), "Roboto-Condensed.ttf"));
        arrivingTimeText.setTypeface(Typeface.createFromAsset(BaseActivity.currentActivity.getAssets(), "Roboto-Condensed.ttf"));
        currentAdviceDistance.setTypeface(Typeface.createFromAsset(BaseActivity.currentActivity.getAssets(), "Roboto-Black.ttf"));
        currentAdviceName.setTypeface(Typeface.createFromAsset(BaseActivity.currentActivity.getAssets(), "Roboto-Condensed.ttf"));
    }

    /**
     * FCD trips are recorded only for "Real" navigation with FCD enabled. The trip id debug text
     * is shown only when that view exists.
     */
    public void startRecordingFCDTrip() {
        if (preferences.getStringPreference("navigationType").equals("Real") && preferences.getBooleanPreference("FCDEnabled")) {
            Logging.writeLog("FCDRecorder", "FCD: start attempt", Logging.LOG_DEBUG);
            FCDTripRecorder.getInstance().startFCD(BaseActivity.currentActivity);
            if (preferences.getBooleanPreference("showFCDTripId") && debugFCDTripIdText != null) {
                debugFCDTripIdText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Sets navigation or free drive type based on the navigation type preference i.e simulation, real gps or file
     */

    public void setNavigationOrFreeDriveType() {

        final String navigationType = preferences.getStringPreference("navigationType");
        // Only the exact strings "Real" and "Simulation" are recognized; any other value takes the
        // file branch. A null preference throws here.
        final boolean simulationSelected = navigationType.equals("Simulation");
        final boolean realSelected = navigationType.equals("Real");
        if (realSelected) {
            // Real GPS and free-drive simulation both use type 0; route simulation uses 2 and the
            // file branch uses 1.
            naviSettings.setNavigationType(0);
            // Positions are recorded only in the Real branch. This folder path ends in "/", unlike
            // the one listed below.
            if (preferences.getBooleanPreference("recordNavigationPosition")) {
                naviSettings.setRecordNaviPositions(true);
                naviSettings.setPositionDebugFolderPath(Environment.getExternalStorageDirectory() +
                        "/ForeverMapTrial/NavigationLogs/");
            }
        } else if (simulationSelected) {
            if (FREE_DRIVE_MODE) {
                naviSettings.setNavigationType(0);
            } else {
                naviSettings.setNavigationType(2);
            }
        } else {
            naviSettings.setNavigationType(1);
            String positionDebugFilePath =
                    Environment.getExternalStorageDirectory() + "/ForeverMapTrial/NavigationLogs";
            File positionDebugFile = new File(positionDebugFilePath);
            // File.list returns null when the folder is missing or cannot be read; the null check
            // below covers that.
            String[] positionDebugFileNames = positionDebugFile.list();
            // check if the user has provided the navigation file path in the debug preferences and use the
            // file at that path
            if (PreferencesDebugActivity.navigationLogfilePath != null &&
                    !PreferencesDebugActivity.navigationLogfilePath.equals("")) {
                naviSettings.setFileNavigationPath(PreferencesDebugActivity.navigationLogfilePath);
            } else if (positionDebugFileNames != null && positionDebugFileNames.length > 0) {
                naviSettings.setFileNavigationPath(positionDebugFilePath + "/" +
                        positionDebugFileNames[positionDebugFileNames.length - 1]);
            }
        }
    }

    /**
     * Sets the text fields in the route overview for navigation
     */

    public void setTextFieldsForOverview() {
        if (routeOverviewText != null) {

            // naviDestinationPlace must be set before this is called; only a missing overview text
            // view makes the method a no-op.
            SKAddress address = naviDestinationPlace.getAddress();
            String streetText = null, cityText = null;
            if (address != null) {
                //add street and house number
                if (address.getStreet() != null) {
                    if (address.getNumber() != null) {
                        streetText = address.getStreet() + " " + address.getNumber();
                    } else {
                        streetText = address.getStreet();
                    }
                } else {
                    streetText = "";
                }

                //add city and state first, then country name
                String city = address.getCity() == null ? "" : address.getCity() + ", ";
                String state = address.getState() == null ? "" : address.getState() + ", ";
                String countryName = address.getCountryName() == null ? "" : address.getCountryName();
                cityText = city + state + countryName;
            } else {
                // Fallback for places without a structured address: two lines become street and
                // city, one line becomes the street only, and any other count leaves both unset.
                String[] parts = naviDestinationPlace.getFormattedAddress().split("\n");
                if (parts.length == 2) {
                    streetText = parts[0];
                    cityText = parts[1];
                } else if (parts.length == 1) {
                    streetText = parts[0];
                }
            }
            //set the text for overview, but avoid naming duplications
            if ((streetText + cityText).contains(naviDestinationPlace.getDisplayedName())) {
                routeOverviewText.setText(streetText + " " + cityText);
            } else {
                routeOverviewText.setText(naviDestinationPlace.getDisplayedName() + " " + streetText + " " + cityText);
            }
        }
    }

    /**
     * Sets the specified speed limits for the actual navigation
     */
    public void setSpeedLimits() {
        double speedLimitCity, speedLimitOutside;
        String[] overspeedSettingsValues = res.getStringArray(R.array.overspeed_warning_buffer_values);
        // The preference is an index into overspeed_warning_buffer_values. Indexes 0 and 1 map to
        // the fixed thresholds 500 and 0. Any higher index must name an integer string in that
        // array, which is then converted to meters per second. An index past the end of the array
        // throws.
        if (preferences.getIntPreference("inTown") == 0) {
            speedLimitCity = 500;
        } else if (preferences.getIntPreference("inTown") == 1) {
            speedLimitCity = 0;
        } else {
            speedLimitCity = (ComputingDistance.convertSpeedToMetersPerSecond(Integer.parseInt(
                    overspeedSettingsValues[preferences.getIntPreference("inTown")])));
        }
        naviSettings.setSpeedWarningThresholdInCity(speedLimitCity);
        // Same mapping as the in-town threshold, read from the same array.
        if (preferences.getIntPreference("outOfTown") == 0) {
            speedLimitOutside = 500;
        } else if (preferences.getIntPreference("outOfTown") == 1) {
            speedLimitOutside = 0;
        } else {
            speedLimitOutside = (ComputingDistance.convertSpeedToMetersPerSecond(Integer.parseInt(
                    overspeedSettingsValues[preferences.getIntPreference("outOfTown")])));
        }

        naviSettings.setSpeedWarningThresholdOutsideCity(speedLimitOutside);
    }

    /**
     * Starts the navigation/fdm while the user position is not yet known, showing the waiting for gps screen
     *
     * @param destinationPlace - the destination for navigation, null for fdm
     */
    public void startNaviOrFreeDriveWithoutUserPosition(Place destinationPlace) {
        // Must be set before initNoPositionAndNavigationDisclaimer, which reads this flag to
        // choose the waiting-for-GPS look over the disclaimer text.
        WAITING_FOR_GPS_MODE = true;
        naviDestinationPlace = destinationPlace;
        if (destinationPlace != null) {
            Logging.writeLog("NavigationWorkflow", "startNaviWithoutUserPosition",
                    Logging.LOG_DEBUG);
        } else {
            Logging.writeLog("NavigationWorkflow", "startFreeDriveWithoutUserPosition",
                    Logging.LOG_DEBUG);
        }
        BaseActivity.currentActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        initNoPositionAndNavigationDisclaimer();
    }

    /**
     * method that initiates the disclaimer shown before navigation/free drive start
     */
    private void initNoPositionAndNavigationDisclaimer() {
        // Inflated without a parent, so the MATCH_PARENT params are supplied when the view is
        // added to layout_root. Every call inflates and adds a new view.
        noPositionAndNavigationDisclaimer =
                (ViewGroup) BaseActivity.currentActivity.getLayoutInflater().inflate(R.layout.disclaimer_screen_first_start_activity,
                        null, false);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams
                .MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        RelativeLayout layoutRoot =
                (RelativeLayout) BaseActivity.currentActivity.findViewById(R.id.layout_root);
        layoutRoot.addView(noPositionAndNavigationDisclaimer, lp);
        String disclaimerTitle = null;
        // WAITING_FOR_GPS_MODE takes precedence; only without it does FREE_DRIVE_MODE pick between
        // the navigation and free-drive disclaimer texts.
        if (WAITING_FOR_GPS_MODE) {
            disclaimerTitle = res.getString(R.string.waiting_for_gps);
            noPositionAndNavigationDisclaimer.findViewById(R.id.disclaimer_image).setVisibility(View.VISIBLE);
            noPositionAndNavigationDisclaimer.setBackgroundColor(res.getColor(R.color.black));
            noPositionAndNavigationDisclaimer.findViewById(R.id.disclaimer_text).setVisibility(View.GONE);
            ((Button) noPositionAndNavigationDisclaimer.findViewById(R.id.ok_button)).setText(R.string.cancel_label);
        } else {
            noPositionAndNavigationDisclaimer.setBackgroundColor(res.getColor(R.color.navigation_disclaimer_background));
            if (!FREE_DRIVE_MODE) {
                disclaimerTitle = res.getString(R.string.navigation_disclaimer_title);
                ((TextView) noPositionAndNavigationDisclaimer.findViewById(R.id.disclaimer_text))
                        .setText(res.getString(R.string.navigation_disclaimer_message));

            } else {
                disclaimerTitle = res.getString(R.string.free_drive_disclaimer_title);
                ((TextView) noPositionAndNavigationDisclaimer.findViewById(R.id.disclaimer_text))
                        .setText(res.getString(R.string.free_drive_disclaimer_message));
            }
            ((TextView)
                    noPositionAndNavigationDisclaimer.findViewById(R.id.disclaimer_text)).setTextColor(
                    res.getColor(R.color.white));
        }

        ((TextView) noPositionAndNavigationDisclaimer.findViewById(R.id.disclaimer_title))
                .setText(disclaimerTitle);
        ((TextView) noPositionAndNavigationDisclaimer.findViewById(R.id.disclaimer_title))
                .setTextColor(res.getColor(R.color.white));
        noPositionAndNavigationDisclaimer.setVisibility(View.VISIBLE);
        // Brought to front so it covers the map and any views added to layout_root earlier.
        noPositionAndNavigationDisclaimer.bringToFront();
    }

    /**
     * inits the roaming screen
     *
     * @param countries - string containing the countries to go through
     */
    private void initRoamingScreen(String countries) {
        // Reuses the update screen layout. The fields below are hidden or retitled, and
        // wikitravel_text carries the countries string.
        roamingDisclaimer =
                (ViewGroup) BaseActivity.currentActivity.getLayoutInflater().inflate(R.layout.update_screen_activity,
                        null, false);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams
                .MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        RelativeLayout layoutRoot =
                (RelativeLayout) BaseActivity.currentActivity.findViewById(R.id.layout_root);
        layoutRoot.addView(roamingDisclaimer, lp);

        // hide what is not needed for the roaming screen

        roamingDisclaimer.findViewById(R.id.update_top_bar_layout).setVisibility(View.GONE);
        roamingDisclaimer.findViewById(R.id.update_scrollview).setVisibility(View.VISIBLE);
        roamingDisclaimer.findViewById(R.id.update_screen_main_layout).setVisibility(View.VISIBLE);
        ((TextView) roamingDisclaimer.findViewById(R.id.update_screen_title_textview))
                .setText(R.string.roaming_screen_title);
        roamingDisclaimer.findViewById(R.id.new_maps_title).setVisibility(View.INVISIBLE);
        ((TextView) roamingDisclaimer.findViewById(R.id.new_maps_text))
                .setText(R.string.roaming_screen_attention_label);
        roamingDisclaimer.findViewById(R.id.wikitravel_title).setVisibility(View.GONE);
        roamingDisclaimer.findViewById(R.id.ui_update_text).setVisibility(View.GONE);
        roamingDisclaimer.findViewById(R.id.ui_update_title).setVisibility(View.GONE);
        roamingDisclaimer.findViewById(R.id.stars_image).setVisibility(View.GONE);
        ((Button) roamingDisclaimer.findViewById(R.id.left_button)).setText(R.string.button_close_screen);
        ((Button) roamingDisclaimer.findViewById(R.id.right_button)).setText(R.string.downloads_upgrages_label);
        ((TextView) roamingDisclaimer.findViewById(R.id.wikitravel_text)).setText(countries);
        ((TextView) roamingDisclaimer.findViewById(R.id.update_rating_text))
                .setText(R.string.roaming_screen_attention_description);
        roamingDisclaimer.setVisibility(View.VISIBLE);
        roamingDisclaimer.bringToFront();
        // The screen closes itself after 7 seconds unless it is cancelled first.
        startCounterForRoamingScreen();
    }

    /**
     * Starts a 7 second countdown for automatic cancellation of roaming screen
     */
    public void startCounterForRoamingScreen() {
        // Ticks are ignored; only onFinish matters, 7000 ms after start.
        countDownTimerForRoamingScreen = new CountDownTimer(7000, 1000) {

            public void onTick(long millisUntilFinished) {

            }

            public void onFinish() {
                // Clearing the field before cancelRoaming makes stopCounterForRoamingScreen skip
                // its body. A timeout therefore hides the screen and starts drive mode but never
                // runs updateUIAfterStoppingCounter; only a manual cancel resets the countdown
                // bar.
                countDownTimerForRoamingScreen = null;
                cancelRoaming(true);
            }
        }.start();
    }

    /**
     * stops the counter for the roaming screen
     */
    public void stopCounterForRoamingScreen() {
        if (countDownTimerForRoamingScreen != null) {
            countDownTimerForRoamingScreen.cancel();
            countDownTimerForRoamingScreen = null;
            // Reached only while the timer is still running, which is the case for a user cancel
            // but not for the timer's own finish.
            updateUIAfterStoppingCounter();
        }
    }

    /**
     * update the ui after stopping the counter
     */
    private void updateUIAfterStoppingCounter() {
        // Runs only in pre-navigation mode, where alternateRoutesCountdownBar and loadingIndicator
        // must already exist. The work is posted to the UI thread because the caller may not be on
        // it.
        if (PRE_NAVIGATION_MODE) {
            BaseActivity.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((TextView) alternateRoutesCountdownBar.findViewById(R.id.description))
                            .setText(BaseActivity.currentActivity.getResources().getString(R.string
                                    .start_navigation_label));
                    alternateRoutesCountdownBar.findViewById(R.id.time_measurement).setVisibility(View.GONE);
                    alternateRoutesCountdownBar.findViewById(R.id.remaining_time).setVisibility(View.GONE);
                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams
                            .WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    // Once the countdown text is gone, the loading indicator moves to the
                    // bottom-right corner.
                    lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    loadingIndicator.setLayoutParams(lp);
                }
            });
        }
    }

    /**
     * method that hides the roaming screen
     *
     * @param isGoOnline - set to <b>true</b> to start the drive mode after hiding the roaming screen
     */
    public void cancelRoaming(boolean isGoOnline) {
        ROAMING_SCREEN = false;
        // new Handler() binds to the calling thread's Looper, so this must be called from a thread
        // that has one. ROAMING_SCREEN is cleared at once, while the view stays visible for
        // another 1000 ms.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (roamingDisclaimer != null) {
                    roamingDisclaimer.setVisibility(View.GONE);
                }
            }
        }, 1000);
        stopCounterForRoamingScreen();
        // A timeout passes true, so drive mode starts even when the screen is not answered.
        if (isGoOnline) {
            startDriveMode();
        }
    }

    /**
     * method that initiates the avoid ferries disclaimer screen
     */
    private void initAvoidFerriesScreen() {
        // Set here as well as in showAvoidFerriesScreen, so the flag is true while the screen is
        // up; cancelAvoidFerriesScreen clears it.
        FERRIES_SCREEN = true;
        avoidFerriesDisclaimer =
                (ViewGroup) BaseActivity.currentActivity.getLayoutInflater().inflate(R.layout.update_screen_activity,
                        null, false);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams
                .MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        RelativeLayout layoutRoot =
                (RelativeLayout) BaseActivity.currentActivity.findViewById(R.id.layout_root);
        layoutRoot.addView(avoidFerriesDisclaimer, lp);
        // hide what is not needed for the ferries screen
        avoidFerriesDisclaimer.findViewById(R.id.update_top_bar_layout).setVisibility(View.GONE);
        avoidFerriesDisclaimer.findViewById(R.id.update_scrollview).setVisibility(View.VISIBLE);
        avoidFerriesDisclaimer.findViewById(R.id.update_screen_main_layout).setVisibility(View.VISIBLE);
        ((TextView) avoidFerriesDisclaimer.findViewById(R.id.update_screen_title_textview))
                .setText(R.string.avoid_ferries_title);
        avoidFerriesDisclaimer.findViewById(R.id.new_maps_title).setVisibility(View.INVISIBLE);
        avoidFerriesDisclaimer.findViewById(R.id.new_maps_text).setVisibility(View.GONE);
        avoidFerriesDisclaimer.findViewById(R.id.wikitravel_title).setVisibility(View.GONE);
        avoidFerriesDisclaimer.findViewById(R.id.ui_update_text).setVisibility(View.GONE);
        avoidFerriesDisclaimer.findViewById(R.id.ui_update_title).setVisibility(View.GONE);
        avoidFerriesDisclaimer.findViewById(R.id.stars_image).setVisibility(View.GONE);
        avoidFerriesDisclaimer.findViewById(R.id.update_rating_text).setVisibility(View.GONE);
        ((Button) avoidFerriesDisclaimer.findViewById(R.id.left_button)).setText(R.string.button_close_screen);
        ((Button) avoidFerriesDisclaimer.findViewById(R.id.right_button)).setText(R.string.menu_bar_item_settings);
        ((TextView) avoidFerriesDisclaimer.findViewById(R.id.wikitravel_text))
                .setText(R.string.avoid_ferries_message);
        avoidFerriesDisclaimer.setVisibility(View.VISIBLE);
        avoidFerriesDisclaimer.bringToFront();
        startCounterForAvoidFerriesScreen();
    }

    /**
     * Starts a 7 second countdown for automatic cancellation of ferries screen
     */
    private void startCounterForAvoidFerriesScreen() {
        countDownTimerForAvoidFerriesScreen = new CountDownTimer(7000, 1000) {
            public void onTick(long millisUntilFinished) {

            }

            public void onFinish() {
                // Nulled first so the stop call made from cancelAvoidFerriesScreen does not cancel
                // a timer that has already finished.
                countDownTimerForAvoidFerriesScreen = null;
                cancelAvoidFerriesScreen();
            }
        }.start();
    }

    /**
     * method that resumes navigation after showing the avoid ferries screen
     */
    public void cancelAvoidFerriesScreen() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (avoidFerriesDisclaimer != null) {
                    avoidFerriesDisclaimer.setVisibility(View.GONE);
                }
            }
        }, 1000);
        stopCounterForAvoidFerriesScreen();
        FERRIES_SCREEN = false;

        // A pending drive-mode request with AVOID_FERRIES_SETTINGS false goes through the roaming
        // screen when online with internet, otherwise straight to drive mode. Without such a
        // request, the navigation countdown restarts only once all routes are calculated;
        // otherwise nothing follows.
        if (DRIVE_MODE_REQUESTED && !AVOID_FERRIES_SETTINGS) {
            if (NetworkUtils.isApplicationInOnlineStatus(BaseActivity.currentActivity) &&
                    NetworkUtils.isInternetAvailable(BaseActivity.currentActivity)) {
                showRoamingScreen(CLICKED_ROUTE_ID);
            } else {
                startDriveMode();
            }
        } else if (allRoutesCalculated) {
            startCounterForNavigationScreen((byte) 2);
        }
    }

    /**
     * stops the counter for the avoid ferries screen
     */
    private void stopCounterForAvoidFerriesScreen() {
        if (countDownTimerForAvoidFerriesScreen != null) {
            countDownTimerForAvoidFerriesScreen.cancel();
            countDownTimerForAvoidFerriesScreen = null;
        }
    }

    /**
     * checks if the avoid ferries screen should be shown before going on with navigation
     *
     * @param isAvoidFerryLines - if true, ferries should be avoided
     * @param routeId           - current route id
     * @return <b>true</b> if the route contains ferry lines and ferries should be avoided
     */
    private boolean showAvoidFerriesScreen(boolean isAvoidFerryLines, int routeId) {
        final SKRouteInfo routeInfo =
                ((BaseActivity) BaseActivity.currentActivity).getSkRouteManager().getRouteInfo(routeId);
        // Returns true only when avoidance is requested, route info exists for routeId and that
        // route has ferry lines. It sets FERRIES_SCREEN on both paths but does not show the screen
        // itself.
        if (isAvoidFerryLines && routeInfo != null) {
            if (routeInfo.isContainsFerryLines()) {
                // The main drive countdown is stopped so it cannot fire while the ferries screen
                // is pending.
                if (countDownTimer != null) {
                    stopCounterForMainDriveScreen();
                }
                FERRIES_SCREEN = true;
                return true;

            }
        }
        FERRIES_SCREEN = false;
        return false;
    }

    /**
     * Animates the tapping elements(top navigation bar) when user removes his/her finger from the map
     *
     * @param previousViewForList - the view to be hidden
     */
    public void animateDownTappingElements(final ViewGroup previousViewForList) {
        final int screenOrientation = ForeverMapUtils.getBasicScreenOrientation();
        boolean layoutAlreadyFree = (BaseActivity.currentActivity.getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE;

        // Orientation values other than 1, and extra-large screens, skip the slide and fade the
        // panels in directly.
        if (screenOrientation != 1 || layoutAlreadyFree) {
            showTappingPanels(previousViewForList);
        } else {
            Animation.AnimationListener listenerTopNavigationShow = new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // When the slide ends, the top bar and menu are shown, and the previous view
                    // is placed below the top bar and hidden.
                    if (topBar != null) {
                        topBar.setVisibility(View.VISIBLE);
                    }
                    if (menuOptions != null) {
                        setMenuOptionsHeight();
                        menuOptions.setVisibility(View.VISIBLE);
                        menuOptions.bringToFront();
                    }
                    RelativeLayout.LayoutParams rlp =
                            new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                                    RelativeLayout.LayoutParams.WRAP_CONTENT);
                    // topBar is not null here, because the slide that triggers this listener is
                    // only started when it is non-null.
                    rlp.addRule(RelativeLayout.BELOW, topBar.getId());

                    if (previousViewForList != null) {
                        previousViewForList.setLayoutParams(rlp);
                        previousViewForList.clearAnimation();
                        previousViewForList.setVisibility(View.GONE);
                    }
                }
            };
            // Sliding needs topBar, whose measured height sets the distance of the 150 ms slide.
            // Device types of 2 and above also use the fade.
            if (topBar != null && ForeverMapUtils.getDeviceType(BaseActivity.currentActivity)
                    < 2) {
                BaseActivity.slideAnimation(previousViewForList, 0, 0, 0, topBar.getMeasuredHeight(),
                        150, listenerTopNavigationShow);
            } else {
                showTappingPanels(previousViewForList);
            }
        }

    }

    /**
     * shows and hides the tapping panels
     *
     * @param previousViewForList - the view to be hidden
     */
    public void showTappingPanels(ViewGroup previousViewForList) {
        if (topBar != null) {
            fadeInWithoutListener(topBar);
        }
        if (menuOptions != null) {
            // Menu height is recomputed before each fade-in; bringToFront keeps the menu above its
            // siblings.
            setMenuOptionsHeight();
            fadeInWithoutListener(menuOptions);
            menuOptions.bringToFront();
        }
        if (previousViewForList != null) {
            fadeOutWithoutListener(previousViewForList);
        }
    }

    /**
     * Method called when the user taps on buttons or on the map during the main drive screen
     */
    public void startTappingMode() {
        // The flag is set before the UI work is posted, so it already reads true while the panels
        // are still changing on the UI thread.
        TAPPING_MODE = true;
        logToNaviFile("start tapping");
        zoomLevelBeforeOverview = 0;
        zoomLevelBeforeOverview = mapView.getZoomLevel();
        // The panel changes run only when no disclaimer is visible; otherwise only the flag and
        // the starting zoom level are recorded.
        if ((noPositionAndNavigationDisclaimer == null) || (noPositionAndNavigationDisclaimer != null && noPositionAndNavigationDisclaimer
                .getVisibility() != View.VISIBLE)) {
            // start tapping mode
            BaseActivity.currentActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    ((MapWorkflowActivity) BaseActivity.currentActivity).numberOfTappingOptionsPressed = 0;
                    if (!NAVIGATION_DESTINATION_REACHED) {
                        // replace the menu options with a freshly inflated view that keeps the old id
                        int oldId = menuOptions.getId();
                        LayoutInflater inflater = BaseActivity.currentActivity.getLayoutInflater();
                        menuOptions = (ViewGroup) inflater.inflate(R.layout.element_navigation_menu_options, null, false);
                        RelativeLayout.LayoutParams backgroundParams = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        ((RelativeLayout) BaseActivity.currentActivity.findViewById(R.id.layout_root)).addView(menuOptions,
                                backgroundParams);
                        // The new view takes the old id only after it is added to the layout, so
                        // setDebugOverlayPosition(menuOptions.getId()) below still places the
                        // overlay against the same id.
                        menuOptions.setId(oldId);
                        // Starts hidden so that it shows only through the fade in
                        // handleMiscUiElements.
                        menuOptions.setVisibility(View.GONE);
                        setNavigationMenuTextViews();
                        // The panel to hide is chosen by priority: rerouting first, then the GPS
                        // state, then free drive or route navigation.
                        if (!reRoutingStarted) {
                            if (gpsIsWorking) {
                                if (!FREE_DRIVE_MODE) {
                                    topNextNavigationPanel.setVisibility(View.GONE);
                                    // With the next advice showing, both advice panels are hidden
                                    // at once instead of being animated down.
                                    if (isNextAdviceVisible) {
                                        handleMiscUiElements();
                                        if (topCurrentNavigationPanel != null) {
                                            topCurrentNavigationPanel.setVisibility(View.GONE);
                                        }
                                    } else {
                                        animateDownTappingElements(topCurrentNavigationPanel);
                                    }
                                } else {
                                    // Free drive has no street to show before the first advice or
                                    // without a street name, so only the top bar and menu options
                                    // fade in.
                                    if (!firstAdviceReceived || currentStreetNameFreeDriveMode == null) {
                                        handleMiscUiElements();
                                    } else {
                                        animateDownTappingElements(freeDriveCurrentStreetPanel);
                                    }

                                }
                            } else {
                                animateDownTappingElements(searchingForGPSPanel);
                            }
                        } else {
                            fadeOutWithoutListener(reRoutingPanel);
                            handleMiscUiElements();
                        }
                    } else {
                        if (searchingForGPSPanel != null && searchingForGPSPanel.getVisibility() == View.VISIBLE) {
                            animateDownTappingElements(searchingForGPSPanel);
                        } else {
                            handleMiscUiElements();
                        }
                    }
                    // The counter starts in every branch, including after the destination is
                    // reached; cancelTappingMode stops it.
                    startCounterForNavigationScreen((byte) 1);
                    // Tapping always switches with false; cancelTappingMode restores the mode from
                    // mapMode.
                    mapView.switchMode(false);
                    setDebugOverlayPosition(menuOptions.getId());
                    topBarDropShadow.setVisibility(View.GONE);
                }

                // Sets the menu height before it fades in, and brings the menu to the front so it
                // is drawn over the panels.
                private void handleMiscUiElements() {
                    if (topBar != null) {
                        fadeInWithoutListener(topBar);
                    }
                    if (menuOptions != null) {
                        setMenuOptionsHeight();
                        fadeInWithoutListener(menuOptions);
                        menuOptions.bringToFront();
                    }
                }
            });
        }
    }

    /**
     * Method used to show the given panel again and hide the menu options when the tapping mode is cancelled
     *
     * @param panelToAnimate The panel that has to be animated
     */
    public void animateUpTappingPanels(final ViewGroup panelToAnimate) {
        // The slide animation is used only when the basic orientation value is 1 and the screen is
        // not xlarge; every other case falls back to fades.
        if (1 == ForeverMapUtils.getBasicScreenOrientation()
                && (BaseActivity.currentActivity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                != Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            AnimationListener listenerTopNavigationShow = new AnimationListener() {

                @Override
                public void onAnimationStart(final Animation animation) {
                    // The top bar stays visible while the post navigation screen is shown.
                    if (topBar != null && (postNavigationScreen.getVisibility() != View.VISIBLE)) {
                        topBar.setVisibility(View.GONE);
                    }
                    if (menuOptions != null) {
                        menuOptions.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onAnimationRepeat(final Animation animation) {

                }

                @Override
                public void onAnimationEnd(final Animation animation) {
                    if (panelToAnimate != null) {
                        panelToAnimate.clearAnimation();
                    }
                    showDropShadow(false);
                }
            };

            // The slide needs topBar's measured height, so topBar must be non-null. The panel is
            // made visible before the slide starts.
            if (topBar != null && ForeverMapUtils.getDeviceType(BaseActivity.currentActivity) < 2) {
                panelToAnimate.setVisibility(View.VISIBLE);
                BaseActivity.slideAnimation(panelToAnimate, 0, 0, topBar.getMeasuredHeight(), 0, 150,
                        listenerTopNavigationShow);
            } else {
                hideTappingPanels(panelToAnimate);
            }
        } else {
            hideTappingPanels(panelToAnimate);
        }
    }

    /**
     * Method used to show the specified panel when the tapping mode is active and the panel has no animation
     *
     * @param panel The panel to be shown
     */
    public void hideTappingPanels(final ViewGroup panel) {
        // The menu options and top bar fade out and the given panel fades in. A null argument is
        // skipped.
        if (menuOptions != null) {
            fadeOutWithoutListener(menuOptions);
        }
        if (topBar != null) {
            fadeOutWithoutListener(topBar);
        }
        if (panel != null) {
            fadeInWithoutListener(panel);
        }
    }

    /**
     * Method used to cancel the current option from the tapping mode
     */
    public void cancelTappingMode() {
        // Cleared before the UI work is posted, as in startTappingMode.
        TAPPING_MODE = false;
        logToNaviFile("cancel tapping");
        BaseActivity.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                fromTapping = false;
                if (!NAVIGATION_DESTINATION_REACHED) {
                    if (!reRoutingStarted) {
                        if (gpsIsWorking) {

                            if (!FREE_DRIVE_MODE) {
                                setCurrentAndNextAdvicesHeight();

                                // With the next advice showing, both advice panels fade back in
                                // directly rather than sliding.
                                if (isNextAdviceVisible) {
                                    handleNonNavigationUiElementsOnAnimStart();

                                    handleNonNavigationUiElementsOnAnimEnd();

                                    fadeInWithoutListener(topCurrentNavigationPanel);
                                    fadeInWithoutListener(topNextNavigationPanel);
                                    showDropShadow(false);

                                    // On normal or small screens with orientation value 2, the
                                    // next advice panel is drawn on top; in every other case the
                                    // current advice panel is.
                                    if (((BaseActivity.currentActivity.getResources().getConfiguration().screenLayout
                                            & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration
                                            .SCREENLAYOUT_SIZE_NORMAL
                                            || (BaseActivity.currentActivity.getResources().getConfiguration().screenLayout
                                            & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration
                                            .SCREENLAYOUT_SIZE_SMALL) &&
                                            2 == ForeverMapUtils.getBasicScreenOrientation()) {
                                        topNextNavigationPanel.bringToFront();
                                    } else {
                                        topCurrentNavigationPanel.bringToFront();
                                    }

                                    setTopPanelsStyle(nextAdviceBackgroundDrawableId, nextAdviceTextColor, false);
                                    setNextAdviceOverlayVisibility();
                                    setDebugOverlayPosition(R.id.navigation_next_advice_panel);

                                } else {
                                    animateUpTappingPanels(topCurrentNavigationPanel);
                                    setDebugOverlayPosition(R.id.navigation_current_advice_panel);
                                }
                            } else {
                                if (firstAdviceReceived && currentStreetNameFreeDriveMode != null) {
                                    setFreeDrivePanelsParams();
                                    animateUpTappingPanels(freeDriveCurrentStreetPanel);

                                    showDropShadow(false);
                                    setDebugOverlayPosition(R.id.free_drive_current_street_panel);
                                } else {
                                    // Free drive without street info has no panel to restore, so
                                    // only the menu options and top bar fade out.
                                    if (menuOptions != null) {
                                        fadeOutWithoutListener(menuOptions);
                                    }
                                    if (topBar != null) {
                                        fadeOutWithoutListener(topBar);
                                    }
                                }
                            }
                        } else {
                            // Without GPS the time and distance panels fade out.
                            // ESTIMATED_TIME_PANEL decides whether that is the estimated time
                            // panel or the arriving time panel.
                            if (!FREE_DRIVE_MODE) {
                                setCurrentAndNextAdvicesHeight();
                                if (ESTIMATED_TIME_PANEL) {
                                    fadeOutWithoutListener(estimatedTimePanel);
                                } else {
                                    fadeOutWithoutListener(arrivingTimePanel);
                                }
                                fadeOutWithoutListener(routeDistancePanel);
                            } else {
                                setFreeDrivePanelsParams();
                            }
                            animateUpTappingPanels(searchingForGPSPanel);
                        }
                    } else {
                        fadeInWithoutListener(reRoutingPanel);
                        handleNonNavigationUiElementsOnAnimStart();
                        handleNonNavigationUiElementsOnAnimEnd();
                    }
                } else {
                    if (searchingForGPSPanel != null && searchingForGPSPanel.getVisibility() == View.VISIBLE) {
                        animateUpTappingPanels(searchingForGPSPanel);
                    } else {
                        handleNonNavigationUiElementsOnAnimStart();
                        handleNonNavigationUiElementsOnAnimEnd();
                    }
                }
                stopCounterForMainDriveScreen();
                // Restores the map mode changed in startTappingMode; switchMode(true) is used only
                // when mapMode is 1.
                mapView.switchMode(mapMode != 1 ? false : true);
                // A visible GPS panel sets the debug overlay position last, overriding any
                // position set above.
                if (searchingForGPSPanel != null && searchingForGPSPanel.getVisibility()
                        == View.VISIBLE) {
                    setDebugOverlayPosition(R.id.navigation_gps_panel);
                }
            }

            /**
             * Method used to hide the menu options when the tapping mode is cancelled.
             */
            public void handleNonNavigationUiElementsOnAnimStart() {
                if (menuOptions != null) {
                    fadeOutWithoutListener(menuOptions);
                }
            }

            /**
             * Method used to hide the top bar when the tapping mode is cancelled outside free drive
             */
            public void handleNonNavigationUiElementsOnAnimEnd() {
                // The top bar is left visible in free drive, while the post navigation screen is
                // shown, or when that screen is null.
                if (!FREE_DRIVE_MODE && postNavigationScreen != null && postNavigationScreen
                        .getVisibility() != View.VISIBLE) {
                    fadeOutWithoutListener(topBar);
                }
            }
        });
    }

    /**
     * Method used to show the exit navigation dialog
     *
     */
    public void showExitNavigationDialog() {
        Logging.writeLog("NavigationWorkflow", "showExitNavigationDialog FREE_DRIVE_MODE= " + FREE_DRIVE_MODE, Logging.LOG_DEBUG);
        // In free drive no dialog is shown; free drive is cancelled at once.
        if (!FREE_DRIVE_MODE) {
            // A new dialog replaces the field on each call, so case 11 dismisses the most recent
            // one.
            dialogView = new DialogView();
            dialogView.createDialog(BaseActivity.currentActivity, (byte) 6, BaseActivity.currentActivity
                    .getString(R.string.exit_app_dialog_title), BaseActivity.currentActivity.getString(R.string
                    .exit_navigation_dialog_message), new DialogHandler() {
                @Override
                public void handleDialog(final byte dialogType, final byte actionType, final int... itemIndex) {
                    switch (actionType) {
                        case 12:

                            // navigate to contacts activity
                            exitNavigationWhenNotificationsFinish();
                            ((MapWorkflowActivity) BaseActivity.currentActivity).startContactsActivity();
                            break;
                        // Resets both option press counters before dismissing.
                        case 11:
                            ((MapWorkflowActivity) BaseActivity.currentActivity).numberOfSettingsOptionsPressed = 0;
                            ((MapWorkflowActivity) BaseActivity.currentActivity).numberOfTappingOptionsPressed = 0;
                            dialogView.dismiss();
                            break;
                        // Any other action type is ignored.
                        default:
                            break;
                    }
                }
            }, null, null, true, BaseActivity.currentActivity.getString(R.string.cancel_label), BaseActivity
                    .currentActivity.getString(R.string.yes_label));
        } else {
            cancelFreeDriveMode();
        }
    }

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
                Logging.writeLog("NavigationWorkflow", "After exit drive mode UI", Logging.LOG_DEBUG);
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
     * Looks up the drive mode views of the map screen
     *
     * @param startedFromMenu flag which tells if the drive mode was started from menu
     */
    private void initViews(boolean startedFromMenu) {
        topBar = (ViewGroup) BaseActivity.currentActivity.findViewById(R.id.top_bar);
        topBarDropShadow = (ImageView) BaseActivity.currentActivity.findViewById(R.id.dropshadow);
        mapControls = (ViewGroup) BaseActivity.currentActivity.findViewById(R.id.map_controls);
        loadingIndicator = (RelativeLayout) BaseActivity.currentActivity.findViewById(R.id.loading_downloading_indicators);
        menuOptions = (ViewGroup) BaseActivity.currentActivity.findViewById(R.id.navigation_menu_options);
        topCurrentNavigationPanel = (ViewGroup) BaseActivity.currentActivity.findViewById(R.id.navigation_current_advice_panel);
        currentAdviceImage = (ImageView) BaseActivity.currentActivity.findViewById(R.id.image_turn_advice);
        currentAdviceName = (TextView) BaseActivity.currentActivity.findViewById(R.id.current_advice_text);
        currentAdviceDistance = (TextView) BaseActivity.currentActivity.findViewById(R.id.current_advice_distance_text);
        searchingForGPSPanel = (ViewGroup) BaseActivity.currentActivity.findViewById(R.id.navigation_gps_panel);
        reRoutingPanel = (ViewGroup) BaseActivity.currentActivity.findViewById(R.id.navigation_rerouting_panel);
        freeDriveCurrentStreetPanel = (ViewGroup) BaseActivity.currentActivity.findViewById(R.id.free_drive_current_street_panel);
        freeDriveCurrentStreetText = (TextView) BaseActivity.currentActivity.findViewById(R.id.free_drive_current_street_text);
        alternateRoutesTopBar = (ViewGroup) BaseActivity.currentActivity.findViewById(R.id.alternate_top);
        firstCell = (RelativeLayout) BaseActivity.currentActivity.findViewById(R.id.first_cell);
        secondCell = (RelativeLayout) BaseActivity.currentActivity.findViewById(R.id.second_cell);
        thirdCell = (RelativeLayout) BaseActivity.currentActivity.findViewById(R.id.third_cell);
        currentPercentage = (TextView) firstCell.findViewById(R.id.progress);
        alternateRoutesCountdownBar = (ViewGroup) BaseActivity.currentActivity.findViewById(R.id.alternate_bottom);
        bottomProgressBar = (ProgressBar) alternateRoutesCountdownBar.findViewById(R.id.progress_bar);
        routeDistancePanel = (ViewGroup) BaseActivity.currentActivity.findViewById(R.id.navigation_route_distance);
        routeDistanceText = (TextView) BaseActivity.currentActivity.findViewById(R.id.arriving_distance_text);
        routeDistanceTextValue = (TextView) BaseActivity.currentActivity.findViewById(R.id.arriving_distance_text_value);
        arrivingETATimeGroupPanels = (ViewGroup) BaseActivity.currentActivity.findViewById(R.id.eta_arriving_group_panels);
        estimatedTimePanel = (ViewGroup) BaseActivity.currentActivity.findViewById(R.id.navigation_bottom_right_estimated_panel);
        estimatedTimeText = (TextView) BaseActivity.currentActivity.findViewById(R.id.estimated_navigation_time_text);
        arrivingTimePanel = (ViewGroup) BaseActivity.currentActivity.findViewById(R.id.navigation_bottom_right_arriving_panel);
        arrivingTimeText = (TextView) BaseActivity.currentActivity.findViewById(R.id.arriving_time_text);
        routeOverviewPanel = (ViewGroup) BaseActivity.currentActivity.findViewById(R.id.navigation_route_overview_panel);
        routeOverviewText = (TextView) BaseActivity.currentActivity.findViewById(R.id.navigation_route_overview_destination_text);
        speedLimitPanel = (ViewGroup) BaseActivity.currentActivity.findViewById(R.id.navigation_free_drive_speed_limit_panel);
        speedLimitImage = (ImageView) BaseActivity.currentActivity.findViewById(R.id.navigation_speed_sign_image);
        speedLimitText = (TextView) BaseActivity.currentActivity.findViewById(R.id.speed_limit_text);
        speedAlertImage = (ImageView) BaseActivity.currentActivity.findViewById(R.id.navigation_alert_sign_image);
        currentSpeedPanel = (ViewGroup) BaseActivity.currentActivity.findViewById(R.id.navigation_free_drive_current_speed_panel);
        currentSpeedText = (TextView) BaseActivity.currentActivity.findViewById(R.id.free_drive_current_speed_text);
        currentSpeedTextValue = (TextView) BaseActivity.currentActivity.findViewById(R.id.free_drive_current_speed_text_value);
        speedCamPanel = (ViewGroup) BaseActivity.currentActivity.findViewById(R.id.navigation_speedcam_panel);
        speedCamProgressBar = (HoloCircularProgressBar) speedCamPanel.findViewById(R.id.speedcam_progressBar);
        speedCamTypeImage = (ImageView) BaseActivity.currentActivity.findViewById(R.id.speedcam_type_image);
        speedCamSpeedText = (TextView) BaseActivity.currentActivity.findViewById(R.id.speedcam_speed_text);
        speedCamConfirmationPanel = (ViewGroup) BaseActivity.currentActivity.findViewById(R.id.navigation_confirm_speedcam_panel);
        roadBlockScreen = (ViewGroup) BaseActivity.currentActivity.findViewById(R.id.roadblocks_list);
        simulationButtons = (ViewGroup) BaseActivity.currentActivity.findViewById(R.id.navigation_simulation_buttons);
        panningSettingsButton = (RelativeLayout) BaseActivity.currentActivity.findViewById(R.id.navigation_panning_settings_button);
        navigationReportScreen = (RelativeLayout) BaseActivity.currentActivity.findViewById(R.id.navigation_report_screen);
        navigationReportFeedbackScreen = (RelativeLayout) BaseActivity.currentActivity.findViewById(R.id.navigation_report_screen_feedback);
        navigationReportSpeedLimitScreen = (RelativeLayout) BaseActivity.currentActivity.findViewById(R.id.navigation_report_screen_speedlimits_feedback);
        contributeSendFeddbackButton = (RelativeLayout) BaseActivity.currentActivity.findViewById(R.id.navigation_send_feedback_button);
        contributeSendFeedBackSeparator = (ImageView) BaseActivity.currentActivity.findViewById(R.id.navigation_send_vertical_separator);
        postNavigationScreen = (RelativeLayout) BaseActivity.currentActivity.findViewById(R.id.post_navigation_screen);
        navigationRatingBar = (RatingBar) BaseActivity.currentActivity.findViewById(R.id.navigation_rating_bar);
        elapsedTimeTextValueRatingScreen = (TextView) BaseActivity.currentActivity.findViewById(R.id.elapsed_time_text_value_rating_screen);
        routeRecalculationsTextValueRatingScreen = (TextView) BaseActivity.currentActivity.findViewById(R.id.route_recalculations_text_value_rating_screen);
        totalDistanceTextValueRatingScreen = (TextView) BaseActivity.currentActivity.findViewById(R.id.total_distance_text_value_rating_screen);
        debugFCDTripIdText = (TextView) BaseActivity.currentActivity.findViewById(R.id.debugging_info_fcd_trip);
        debugSpeedCamInfoText = (TextView) BaseActivity.currentActivity.findViewById(R.id.speedcam_debugging_info);
        debugFreeDriveInfoText = (TextView) BaseActivity.currentActivity.findViewById(R.id.free_drive_info_text);
    }

    /**
     * Drops the drive mode views looked up by initViews, once the drive mode was exited
     */
    private void destroyViews() {
        topBar = null;
        topBarDropShadow = null;
        mapControls = null;
        loadingIndicator = null;
        menuOptions = null;
        topCurrentNavigationPanel = null;
        currentAdviceImage = null;
        currentAdviceName = null;
        currentAdviceDistance = null;
        searchingForGPSPanel = null;
        reRoutingPanel = null;
        freeDriveCurrentStreetPanel = null;
        freeDriveCurrentStreetText = null;
        alternateRoutesTopBar = null;
        firstCell = null;
        secondCell = null;
        thirdCell = null;
        currentPercentage = null;
        alternateRoutesCountdownBar = null;
        bottomProgressBar = null;
        routeDistancePanel = null;
        routeDistanceText = null;
        routeDistanceTextValue = null;
        arrivingETATimeGroupPanels = null;
        estimatedTimePanel = null;
        estimatedTimeText = null;
        arrivingTimePanel = null;
        arrivingTimeText = null;
        routeOverviewPanel = null;
        routeOverviewText = null;
        speedLimitPanel = null;
        speedLimitImage = null;
        speedLimitText = null;
        speedAlertImage = null;
        currentSpeedPanel = null;
        currentSpeedText = null;
        currentSpeedTextValue = null;
        speedCamPanel = null;
        speedCamTypeImage = null;
        speedCamSpeedText = null;
        speedCamConfirmationPanel = null;
        roadBlockScreen = null;
        simulationButtons = null;
        panningSettingsButton = null;
        navigationReportScreen = null;
        navigationReportFeedbackScreen = null;
        navigationReportSpeedLimitScreen = null;
        contributeSendFeddbackButton = null;
        contributeSendFeedBackSeparator = null;
        postNavigationScreen = null;
        navigationRatingBar = null;
        elapsedTimeTextValueRatingScreen = null;
        routeRecalculationsTextValueRatingScreen = null;
        totalDistanceTextValueRatingScreen = null;
        debugFCDTripIdText = null;
        debugSpeedCamInfoText = null;
        debugFreeDriveInfoText = null;
        navigationUILoaded = false;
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

	@SuppressWarnings("deprecation")
	public void cancelSettingsMode(final boolean fromPanning) {
		// The flag is cleared at once on the calling thread, while the views are changed later on
		// the UI thread. logToNaviFile can run before the runnable.
		SETTINGS_MODE = false;

		BaseActivity.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				((MapWorkflowActivity) BaseActivity.currentActivity).numberOfTappingOptionsPressed = 0;

				if (!FREE_DRIVE_MODE) {
					((BaseActivity) BaseActivity.currentActivity).setActivityTitle(res
							.getString(R.string.route_calculating_label));
				} else {
					((BaseActivity) BaseActivity.currentActivity).setActivityTitle(res
							.getString(R.string.menu_bar_item_free_drive));
				}
				if (!fromPanning) {
					TAPPING_MODE = true;
					fadeOutWithoutListener(navigationSettings);
					startCounterForNavigationScreen((byte) 1);
					inflateTappingMode();
					setMenuOptionsHeight();
					if (!FREE_DRIVE_MODE) {
						showBottomNavigationPanels();
					}
					showBottomAndLeftNavigationFreeDrivePanels();
				} else {
					// animate settings from panning. zoom out animation
					Animation scaleAnimation = AnimationUtils.loadAnimation(BaseActivity.currentActivity,
							R.anim.zoom_out);

					if (panningSettingsButton != null) {
						// the panning settings button may not be initialized
						panningSettingsButton.setVisibility(View.VISIBLE);
					}

					Animation.AnimationListener animationListener = new Animation.AnimationListener() {

						@Override
						public void onAnimationStart(Animation animation) {
							// The button is not clickable while the zoom-out runs and becomes
							// clickable again in onAnimationEnd.
							if (panningSettingsButton != null) {
								// the panning settings button may not be initialized
								panningSettingsButton.setClickable(false);
							}
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							// The view is hidden only after the animation ends, so the zoom-out
							// stays visible. clearAnimation drops the finished animation.
							navigationSettings.setVisibility(View.GONE);
							navigationSettings.clearAnimation();

							if (panningSettingsButton != null) {
								// the panning settings button may not be initialized
								panningSettingsButton.setClickable(true);
							}
						}
					};
					scaleAnimation.setAnimationListener(animationListener);
					navigationSettings.startAnimation(scaleAnimation);

					// The parameter hides the field of the same name, so the field is reset
					// through the outer instance.
					NavigationWorkflow.this.fromPanning = false;
					PANNING_MODE = true;
					showDropShadow(true);
					fadeInWithoutListener(mapControls);
				}

				// When the post-navigation screen is showing, the tapping or panning mode just
				// entered above is cancelled again and that screen is kept on top.
				if (postNavigationScreen != null && postNavigationScreen.getVisibility() == View.VISIBLE) {
					if (PANNING_MODE) {
						cancelPanningMode();
					}
					if (TAPPING_MODE) {
						cancelTappingMode();
					}
					postNavigationScreen.bringToFront();
					topBarDropShadow.setVisibility(View.GONE);
				}
			}
		});

		logToNaviFile("cancel settings");
	}

	@SuppressWarnings("deprecation")
	public void loadAudioSettings() {
		((MapWorkflowActivity) BaseActivity.currentActivity).numberOfSettingsOptionsPressed = 0;
		TextView audioText = (TextView) navigationSettings.findViewById(R.id.navigation_settings_audio_text);
		Integer tagObject = (Integer) audioText.getTag();
		Integer resourceId = tagObject == null ? 0 : tagObject.intValue();

		// The tag stores the drawable currently shown on the audio button, so the button
		// advertises the action that is available. A missing tag counts as 0 and takes the default
		// branch, so the first press mutes.
		switch (resourceId) {
		case R.drawable.ic_audio_on:
			if (ForeverMapUtils.getBasicScreenOrientation() == android.content.res.Configuration.ORIENTATION_PORTRAIT) {
				// horizontal seek bar for portrait screen orientation
				SeekBar volumeLevel = (SeekBar) navigationSettings.findViewById(R.id.navigation_settings_volume);
				// Restores the level saved by the last mute. For example, a bar at 7 that was
				// muted goes back to 7.
				volumeLevel.setProgress(volumeLevelForAudioOn);
			} else {
				// vertical seek bar for landscape screen orientation
				VerticalSeekBar volumeLevelVertical = (VerticalSeekBar) navigationSettings
						.findViewById(R.id.navigation_settings_volume_vertical);
				volumeLevelVertical.setProgressAndThumb(volumeLevelForAudioOn);
			}
			audioText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_audio_off, 0, 0);
			audioText.setTag(R.drawable.ic_audio_off);
			audioText.setText(res.getString(R.string.navigate_settings_audio_off));
			break;

		default:
			if (ForeverMapUtils.getBasicScreenOrientation() == android.content.res.Configuration.ORIENTATION_PORTRAIT) {
				// horizontal seek bar for portrait screen orientation
				SeekBar volumeLevel = (SeekBar) navigationSettings.findViewById(R.id.navigation_settings_volume);
				// The current level must be saved before the bar is set to 0, or the next unmute
				// would restore 0.
				volumeLevelForAudioOn = volumeLevel.getProgress();
				volumeLevel.setProgress(0);
			} else {
				// vertical seek bar for landscape screen orientation
				VerticalSeekBar volumeLevelVertical = (VerticalSeekBar) navigationSettings
						.findViewById(R.id.navigation_settings_volume_vertical);
				volumeLevelForAudioOn = volumeLevelVertical.getProgress();
				volumeLevelVertical.setProgressAndThumb(0);
			}
			audioText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_audio_on, 0, 0);
			audioText.setTag(R.drawable.ic_audio_on);
			audioText.setText(res.getString(R.string.navigate_settings_audio_on));
			break;
		}
	}

	/**
	 * Load day/night settings, changes/updates the map style to night/day using the settings screen
	 */
	public void loadDayNightSettings() {
		int fastStyleIndex = 0;
		boolean day = ForeverMapUtils.isMapUsingADayStyle(mapApp);
		boolean shouldBeSetDay = false;
		// This is a toggle: a day map switches to night and a night map switches to day.
		if (!day) {
			// apply day style
			shouldBeSetDay = true;
		}
		if (shouldBeSetDay) {
			// day style
			preferences.setPreference("mapStyles", initialMapDayStyle);
			// A current type of 1 is kept as it is. Any other value is forced to 0 for day or 2
			// for night, while the previous type is always set to 0 or 2.
			if (currentMapType == SPEEDCAM_STYLE) {
				previousMapType = DAY_STYLE;
			} else {
				previousMapType = DAY_STYLE;
				if (currentMapType != DAY_STYLE) {
					currentMapType = DAY_STYLE;
				}
			}
			fastStyleIndex = 0;
			changePanelsBackgroundAndTextViewsColour(DAY_STYLE);
		} else {
			// night style
			preferences.setPreference("mapStyles", "1");
			if (currentMapType == SPEEDCAM_STYLE) {
				previousMapType = NIGHT_STYLE;
			} else {
				previousMapType = NIGHT_STYLE;
				if (currentMapType != NIGHT_STYLE) {
					currentMapType = NIGHT_STYLE;
				}
			}
			fastStyleIndex = 1;
			changePanelsBackgroundAndTextViewsColour(NIGHT_STYLE);
		}

		isDefaultTopPanelBackgroundColor = false;
		// A manual day/night choice clears "autoNight" and is saved before getMapStyle reads the
		// preferences, so previousMapStyle reflects the new choice.
		preferences.setPreference("autoNight", false);
		preferences.savePreferences();
		// This only posts the UI work to the UI thread. The style update below may run before that
		// work does.
		cancelSettingsMode(fromPanning);
		previousMapStyle = ForeverMapUtils.getMapStyle(preferences, false);
		mapView.updateMapStyle(new SKMapViewStyle(CustomMapOperations.getMapStyleFilesFolderPath(
				ForeverMapUtils.getFullTexturesPath(BaseActivity.currentActivity), previousMapStyle), CustomMapOperations
				.getStyleFileName(previousMapStyle)));
		// applying fast switch day night map style
		mapView.setFastSwitchStyle(fastStyleIndex);

		mapModeInSpeedCamStyle = false;
	}

	public void startRouteInfoMode(final Place currentPlace) {
		ROUTE_INFO_MODE = true;
		SETTINGS_MODE = false;
		BaseActivity.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The place must be assigned before updateRouteEnd(false), which reads it.
				currentUserPlace = currentPlace;
				// Only outside free drive is the start place swapped for a POI drawn at the same
				// spot.
				if (!FREE_DRIVE_MODE) {
					((BaseActivity) BaseActivity.currentActivity).setActivityTitle(res
							.getString(R.string.navigate_settings_routeinfo));
					updateRouteEnd(false);
				} else {
					((BaseActivity) BaseActivity.currentActivity).setActivityTitle(res
							.getString(R.string.info_label));
				}
				inflateRouteInfoScreen();
			}
		});
	}

	/**
	 * Set full name and address fields from address or formatted address
	 * 
	 * @param currentPosition whether the fields of the current position are set
	 * @param place the place whose address is shown
	 */
	@SuppressWarnings("deprecation")
	private void setNameAndAddressFields(boolean currentPosition, Place place) {
		String cityAndCountryValue = null;
		String addressValue = null;
		if (place.getAddress() != null) {
			SKAddress skAddress = place.getAddress();
			if (skAddress.getStreet() != null) {
				if (skAddress.getNumber() != null) {
					// With street "Main St" and number "5" this gives "Main St 5". A missing
					// street gives "", even when a number exists.
					addressValue = skAddress.getStreet() + " " + skAddress.getNumber();
				} else {
					addressValue = skAddress.getStreet();
				}
			} else {
				addressValue = "";
			}
			String postalCode = skAddress.getPostalCode() != null ? skAddress.getPostalCode() + ", " : "";
			String city = skAddress.getCity() != null ? skAddress.getCity() + ", " : "";
			String state = skAddress.getState() != null ? skAddress.getState() + ", " : "";
			String country = skAddress.getCountryName() != null ? skAddress.getCountryName() : "";
			// Every present part except the country carries a trailing ", ". For example, postal
			// code "10115", city "Berlin", no state and country "Germany" give "10115, Berlin,
			// Germany". With no country the text ends in ", ".
			cityAndCountryValue = postalCode + city + state + country;
		} else {
			// Only one or two lines are used. One line fills the address only and leaves the city
			// text null. Three or more lines leave both fields null.
			String[] addressAndCity = place.getFormattedAddress().split("\n");
			if (addressAndCity.length == 2) {
				addressValue = addressAndCity[0];
				cityAndCountryValue = addressAndCity[1];
			} else if (addressAndCity.length == 1) {
				addressValue = addressAndCity[0];
			}
		}

		if (currentPosition) {
			currentAddress.setText(addressValue);
			currentCityAndCountry.setText(cityAndCountryValue);
			// The name is taken from currentUserPlace, not from the place parameter.
			if (currentUserPlace.hasChangedName()) {
				editCurrentPosition.setText(currentUserPlace.getName());
			} else {
				editCurrentPosition.setText(res.getString(R.string.favorite_title));
			}
			editCurrentPosition.setTextColor(res.getColor(R.color.list_distance_text_color));
		} else {
			destinationAddress.setText(addressValue);
			destinationCityAndCountry.setText(cityAndCountryValue);
			// A neutral destination, meaning neither a POI nor renamed, shows the favorite_title
			// placeholder if it has no name or if its displayed name already appears in the
			// address text. Otherwise its own name is shown.
			if (!(naviDestinationPlace.isPoi() || naviDestinationPlace.hasChangedName())
					&& (naviDestinationPlace.getName() == null || (addressValue + cityAndCountryValue)
							.contains(naviDestinationPlace.getDisplayedName()))) {

				editDestinationPosition.setText(res.getString(R.string.favorite_title));
			} else {

				editDestinationPosition.setText(naviDestinationPlace.getName());
			}
			editDestinationPosition.setTextColor(res.getColor(R.color.list_distance_text_color));
		}

	}

	/**
	 * Reset top switcher position according to favorite status
	 */
	private void resetTopSwitcherPosition() {
		// A place that is already a favorite cannot have its name edited.
		if (mapApp.isFavorite(currentUserPlace)) {
			currentPositionFavIcon.setImageResource(R.drawable.icon_fav_rec_delete);
			currentPositionFavText.setText(res.getString(R.string.delete_from_favorites));
			editCurrentPosition.setFocusable(false);
			editCurrentPosition.setFocusableInTouchMode(false);
			currentPositionEditIcon.setVisibility(View.GONE);

		} else {
			currentPositionFavIcon.setImageResource(R.drawable.icon_poi_bookmarked);
			currentPositionFavText.setText(res.getString(R.string.add_to_favorites));
			editCurrentPosition.setFocusable(true);
			editCurrentPosition.setFocusableInTouchMode(true);
			currentPositionEditIcon.setVisibility(View.VISIBLE);
		}
		// Position 1 means the second child is shown. With two children, showNext wraps back to
		// the first, so afterwards the switcher is always at position 0.
		if (topSwitcherPosition == 1) {
			topSwitcher.showNext();
		}
		topSwitcherPosition = 0;
	}

	/**
	 * Reset bottom switcher position according to destination favorite status
	 */
	private void resetBottomSwitcherPosition() {
		if (mapApp.isFavorite(naviDestinationPlace)) {
			destinationPositionFavIcon.setImageResource(R.drawable.icon_fav_rec_delete);
			destinationPositionFavTitle.setText(res.getString(R.string.delete_from_favorites));
			editDestinationPosition.setFocusable(false);
			editDestinationPosition.setFocusableInTouchMode(false);
			destinationPositionEditIcon.setVisibility(View.GONE);
		} else {
			destinationPositionFavIcon.setImageResource(R.drawable.icon_poi_bookmarked);
			destinationPositionFavTitle.setText(res.getString(R.string.add_to_favorites));
			editDestinationPosition.setFocusable(true);
			editDestinationPosition.setFocusableInTouchMode(true);
			destinationPositionEditIcon.setVisibility(View.VISIBLE);
		}
		if (bottomSwitcherPosition == 1) {
			bottomSwitcher.showNext();
		}
		bottomSwitcherPosition = 0;
	}

	public void cancelRouteInfoMode() {
		ROUTE_INFO_MODE = false;
		// Leaving route info returns to settings mode, so the flags swap before the UI is updated.
		SETTINGS_MODE = true;
		BaseActivity.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				((MapWorkflowActivity) BaseActivity.currentActivity).numberOfSettingsOptionsPressed = 0;
				((BaseActivity) BaseActivity.currentActivity).setActivityTitle(res
						.getString(R.string.settings_label));
				fadeOutWithoutListener(routeInfoScreen);
				inflateSettingsMode();
			}
		});

	}

	/**
	 * Method called on favorite button press in route info
	 * 
	 * @param isCurrentPosition whether the current position or the destination is handled
	 */
	public void addPositionToFavorites(boolean isCurrentPosition) {
		if (isCurrentPosition) {
			// update current position place
			if (!mapApp.isFavorite(currentUserPlace)) {
				// add to favorite
				if (!editCurrentPosition.getText().toString().contentEquals(res.getString(R.string.favorite_title))) {
					if (editCurrentPosition.getText().length() >= 1) {
						currentUserPlace.setName(editCurrentPosition.getText().toString());
						currentUserPlace.setHasChangedName(true);
					}
				}
				currentPositionFavIcon.setImageResource(R.drawable.icon_fav_rec_delete);
				currentPositionFavText.setText(res.getString(R.string.delete_from_favorites));
				((BaseActivity) BaseActivity.currentActivity).addRemoveFavorites(currentUserPlace);
			} else {
				currentPositionFavIcon.setImageResource(R.drawable.icon_poi_bookmarked);
				currentPositionFavText.setText(res.getString(R.string.add_to_favorites));
				// remove from favorite
				((BaseActivity) BaseActivity.currentActivity).addRemoveFavorites(currentUserPlace);
			}
			// After the change, the place is replaced by the custom POI drawn at its coordinates,
			// if there is one.
			updateRouteEnd(false);
		} else {
			if (!mapApp.isFavorite(naviDestinationPlace)) {
				// add to favorite
				if (!editDestinationPosition.getText().toString().contentEquals(res.getString(R.string.favorite_title))) {
					if (editDestinationPosition.getText().length() >= 1) {
						naviDestinationPlace.setName(editDestinationPosition.getText().toString());
						naviDestinationPlace.setHasChangedName(true);
					}
				}
				((BaseActivity) BaseActivity.currentActivity).addRemoveFavorites(naviDestinationPlace);
			} else {
				// remove from favorite
				((BaseActivity) BaseActivity.currentActivity).addRemoveFavorites(naviDestinationPlace);
			}
			updateRouteEnd(true);
		}
		// Resets the edit fields, switchers and keyboard after the change.
		routeInfoCancelButtonPressed();
	}

	private void updateRouteEnd(boolean destination) {
		if (destination) {
			// update route destination
			Place mapPlace = mapApp.getStrongestCustomPoiDrawnAt(naviDestinationPlace.getLatitude(), naviDestinationPlace.getLongitude());
			// The place is kept when no POI is drawn at its coordinates.
			if (mapPlace != null) {
				naviDestinationPlace = mapPlace;
			}
		} else {
			// update route start place
			Place mapPlace = mapApp.getStrongestCustomPoiDrawnAt(currentUserPlace.getLatitude(), currentUserPlace.getLongitude());
			if (mapPlace != null) {
				currentUserPlace = mapPlace;
			}
		}
	}

	@SuppressWarnings("deprecation")
	public void routeInfoCancelButtonPressed() {
		// case when the cancel button is pressed for edit fields
		if (editCurrentPosition.hasFocus()) {
			editCurrentPosition.clearFocus();
			if (currentUserPlace.hasChangedName()) {
				editCurrentPosition.setText(currentUserPlace.getName());
			} else {
				editCurrentPosition.setText(res.getString(R.string.favorite_title));
			}
		}
		// Free drive has no destination, so the destination fields are skipped.
		if (!FREE_DRIVE_MODE) {
			if (editDestinationPosition.hasFocus()) {
				editDestinationPosition.clearFocus();
				// By operator precedence this reads: isPoi, or (name present and category not 0),
				// or renamed.
				if (naviDestinationPlace.isPoi() || naviDestinationPlace.getName() != null
						&& naviDestinationPlace.getCategoryID() != 0 || naviDestinationPlace.hasChangedName()) {
					editDestinationPosition.setText(naviDestinationPlace.getName());
				} else {
					editDestinationPosition.setText(res.getString(R.string.favorite_title));
				}
			}
		}
		editCurrentPosition.setTextColor(res.getColor(R.color.list_distance_text_color));
		resetTopSwitcherPosition();
		if (!FREE_DRIVE_MODE) {
			editDestinationPosition.setTextColor(res.getColor(R.color.list_distance_text_color));
			resetBottomSwitcherPosition();
		}

		// hide the soft keyboard if a view has the focus
		if (BaseActivity.currentActivity.getCurrentFocus() != null) {
			InputMethodManager inputKeypadManager = (InputMethodManager) BaseActivity.currentActivity
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			inputKeypadManager.hideSoftInputFromWindow(BaseActivity.currentActivity.getCurrentFocus()
					.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	@SuppressWarnings("deprecation")
	public void startRoadBlocksMode() {
		// Road blocks are not offered after arrival or in free drive. The press counter is reset
		// and no mode flag changes.
		if (NAVIGATION_DESTINATION_REACHED || FREE_DRIVE_MODE) {
			((MapWorkflowActivity) BaseActivity.currentActivity).numberOfSettingsOptionsPressed = 0;
			return;
		}

		ROADBLOCK_MODE = true;
		SETTINGS_MODE = false;

		// The adapter is built on the calling thread and only attached inside the UI runnable.
		final SelectListAdapter adapter = new SelectListAdapter(BaseActivity.currentActivity, SelectListAdapter.LIST_ADAPTER_FOR_ROAD_BLOCKS);

		BaseActivity.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (roadBlockScreen != null) {
					((BaseActivity) BaseActivity.currentActivity).setActivityTitle(res
							.getString(R.string.block_road));
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
							ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
					// The screen is placed below the top bar, with a 5 dp margin on the left, top
					// and right and none at the bottom.
					params.addRule(RelativeLayout.BELOW, topBar.getId());
					int margin = (int) ForeverMapUtils.dipToPix(5, BaseActivity.currentActivity);
					params.setMargins(margin, margin, margin, 0);
					roadBlockScreen.setLayoutParams(params);
					ListView list = (ListView) roadBlockScreen.findViewById(android.R.id.list);
					list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
					list.setBackgroundColor(res.getColor(R.color.list_bg_color));
					list.setAdapter(adapter);
					fadeInWithoutListener(roadBlockScreen);
					// bringToFront keeps the list above the map and the other panels.
					roadBlockScreen.bringToFront();
				}
			}
		});
	}

	/**
	 * Leaves the road block screen and goes back to the settings
	 */
	public void cancelRoadBlocksMode() {

		// The flags change on the calling thread before the UI work is posted, so the mode is
		// already switched when this method returns.
		ROADBLOCK_MODE = false;
		SETTINGS_MODE = true;
		BaseActivity.currentActivity.runOnUiThread(new Runnable() {
			

			@Override
			public void run() {
				/*
				 * Show the settings menu again with the settings title
				 */
				((BaseActivity) BaseActivity.currentActivity)
						.setActivityTitle(res
								.getString(R.string.settings_label));
				((MapWorkflowActivity) BaseActivity.currentActivity).numberOfSettingsOptionsPressed = 0;
			
				fadeOutWithoutListener(roadBlockScreen);
				inflateSettingsMode();
			}
		});
	}

	/**
	 * Here we go when we select to go back to the map from the road block screen
	 * when we are in the ROAD_BLOCKS mode
	 */
	public void goBackToMapFromRoadBlockScreen() {
		logToNaviFile("go back from road block");
		
		/* set the desired map view setup and clean the map */
		this.mapMode = (byte) (this.preferences.getStringPreference("mapDisplayInNavigation").equals(BaseActivity.currentActivity.getResources().getStringArray(R.array.map_display_list)[1]) ? 1 : 0);
		this.mapView.switchMode(this.mapMode == 1 ? true : false);
		// The zoom captured before the overview is restored, then user zooming is turned off again
		// for navigation.
		this.mapView.setZoom(this.zoomLevelBeforeOverview);
		this.mapView.enableZooming(false);
		CustomMapOperations.getInstance().setPanning(true, this.mapMode);
		this.mapView.deleteCustomPoi(CustomMapOperations.GREEN_PIN_ICON_ID);
		
		
		
		BaseActivity.currentActivity.runOnUiThread(new Runnable() {
					

			@Override
			public void run() {
				
				
				NavigationWorkflow.ROADBLOCK_MODE = false;

				fadeOutWithoutListener(NavigationWorkflow.this.roadBlockScreen);
				fadeOutWithoutListener(NavigationWorkflow.this.navigationSettings);

				// The controls that were visible before settings depend on whether settings were
				// opened from panning, so only that group is hidden.
				if (NavigationWorkflow.this.fromPanning) {
					fadeOutWithoutListener(NavigationWorkflow.this.mapControls);
				} else {
					fadeOutWithoutListener(NavigationWorkflow.this.menuOptions);
				}

				((BaseActivity) BaseActivity.currentActivity)
						.setActivityTitle(res.getString(R.string.route_calculating_label));
				/**
				 * We go back to the map: with a GPS signal the navigation panels
				 * are shown (or the rerouting panel while rerouting), otherwise
				 * the GPS searching panel
				 */
				if (gpsIsWorking && !reRoutingStarted) {
					// restore the dimensions of the panels
					
					/* Next advices panels */
					setCurrentAndNextAdvicesHeight();
					showBottomNavigationPanels();

					
					/* top bar + speed limit + current speed */
					showTopNavigationPanels();
					
					/* current speed + additional free drive panels */
					showBottomAndLeftNavigationFreeDrivePanels();

				} else {
					if (gpsIsWorking && reRoutingStarted){
						fadeInWithoutListener(reRoutingPanel);
					}else{
					
				
					// show the indicator and the GPS searching label
					fadeInWithoutListener(NavigationWorkflow.this.searchingForGPSPanel);

					// reposition the GPS signal indicator
					setLoadingIndicatorBottomOrAboveETAPossition();
					}
				}

				// The top bar is faded out in every branch above.
				fadeOutWithoutListener(NavigationWorkflow.this.topBar);
				if (BaseActivity.currentActivity instanceof MapWorkflowActivity) {
					((MapWorkflowActivity) BaseActivity.currentActivity).setNorthIndicator(false);
				}
			}
		});
	}

	/**
	 * Leaves the settings and starts the panning mode
	 */
	public void loadPanningSettings() {

		// Settings are closed before panning starts so that both screens are never shown together.
		cancelSettingsMode(fromPanning);
		startPanningMode();
	}

	/**
	 * Leaves the settings and toggles the map display mode used in navigation
	 */
	public void loadViewModeSettings() {

		cancelSettingsMode(fromPanning);

		// This toggles between 0 and 1 and stores the matching entry of map_display_list. That
		// entry is the value goBackToMapFromRoadBlockScreen compares against when it rebuilds the
		// mode.
		if (this.mapMode == 0) {
			this.mapMode = 1;
			this.preferences.setPreference("mapDisplayInNavigation", BaseActivity.currentActivity.getResources().getStringArray(R.array.map_display_list)[1]);
		} else {
			this.preferences.setPreference("mapDisplayInNavigation", BaseActivity.currentActivity.getResources().getStringArray(R.array.map_display_list)[0]);
			this.mapMode = 0;
		}
		// The preference is saved right away so that later reads of mapDisplayInNavigation see the
		// toggled value.
		this.preferences.savePreferences();

	}

	/**
	 * Starts the route overview mode
	 */
	public void startOverviewMode() {
		

		logToNaviFile("start overview");
		this.mapView.enableZooming(true);
		
		/* describe the current mode */
		OVERVIEW_MODE = true;
		SETTINGS_MODE = false;
		
		
		this.shouldApplyTransformation = true;
		
		// The overview is kept north up and not turned with the heading.
		this.mapView.setTurnableMap(false);

		// gpsToMercator takes longitude first, and its result holds x at index 0 and y at index 1.
		CustomMapOperations.getInstance().drawStartPoint(this.mapView.gpsToMercator(this.navigationStartLongitude, this.navigationStartLatitude)[0], this.mapView.gpsToMercator(this.navigationStartLongitude, this.navigationStartLatitude)[1]);

		BaseActivity.currentActivity.runOnUiThread(new Runnable() {
			

			@Override
			public void run() {
				// fade out the mapControls from the top
				if (NavigationWorkflow.this.fromPanning) {
					fadeOutWithoutListener(NavigationWorkflow.this.mapControls);
				}

				fadeOutWithoutListener(NavigationWorkflow.this.navigationSettings);
				setTextFieldsForOverview();
				fadeInWithoutListener(NavigationWorkflow.this.routeOverviewPanel);
				
				fadeOutWithoutListener(NavigationWorkflow.this.speedCamPanel);
				fadeOutWithoutListener(NavigationWorkflow.this.speedLimitPanel);
				// Only one of the estimated time and arriving time panels is shown, chosen by
				// ESTIMATED_TIME_PANEL.
				if (ESTIMATED_TIME_PANEL) {
					fadeInWithoutListener(NavigationWorkflow.this.estimatedTimePanel);
				} else {
					fadeInWithoutListener(NavigationWorkflow.this.arrivingTimePanel);
				}
				fadeInWithoutListener(NavigationWorkflow.this.currentSpeedPanel);
				setCurrentSpeedPanelBackgroundAndTextsColor();
				fadeInWithoutListener(NavigationWorkflow.this.routeDistancePanel);
				
				((BaseActivity) BaseActivity.currentActivity).setActivityTitle(res.getString(R.string.overview_label));

				((TextView) routeOverviewPanel.findViewById(R.id.navigation_route_overview_destination_label)).setText(R.string.destination_label);

				ViewTreeObserver observer = NavigationWorkflow.this.routeOverviewPanel.getViewTreeObserver();
				// Adding a listener to a dead ViewTreeObserver throws IllegalStateException, so
				// the listener is only attached while the observer is alive.
				if (observer.isAlive()) {

					observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
						@SuppressWarnings("deprecation")
						@Override
						public void onGlobalLayout() {
							// Before the first layout pass both heights are still zero, so the
							// overview offset is computed here. The offset is the top bar height
							// plus the overview panel height plus 10 px; for example, 96 + 200 +
							// 10 gives 306.
							CustomMapOperations.getInstance().switchToOverViewMode(NavigationWorkflow.this.topBar.getHeight() + + NavigationWorkflow.this.routeOverviewPanel.getHeight() + 10);

							// Removing the listener makes the overview switch and the north
							// rotation run once. Otherwise every later layout pass would repeat
							// them.
							NavigationWorkflow.this.routeOverviewPanel.getViewTreeObserver().removeGlobalOnLayoutListener(this);

							NavigationWorkflow.this.mapView.rotateTheMapToNorth();
						}
					});
				}
				
				setDebugOverlayPosition(R.id.navigation_route_overview_panel);
				
				if (BaseActivity.currentActivity instanceof MapWorkflowActivity) {
					((MapWorkflowActivity) BaseActivity.currentActivity).setNorthIndicator(false);
				}
				
				NavigationWorkflow.this.topBarDropShadow.setVisibility(View.GONE);
				
				// reposition the GPS signal indicator
				NavigationWorkflow.this.setLoadingIndicatorBottomOrAboveETAPossition();
				
				
				
				((MapWorkflowActivity) BaseActivity.currentActivity).numberOfSettingsOptionsPressed = 0;
			}
		});
	}

	/**
	 * Shows the speed limit report screen
	 */
	public void startMapBugSpeedLimitReportMode(){
		MAP_BUG_SPEED_LIMIT_REPORT = true;
		
		BaseActivity.currentActivity.runOnUiThread(new Runnable() {
			
	
			@Override
			public void run() {
				initSpeedScreen();
			}
		});
	}

	public void cancelMapBugSpeedLimitReportMode(){
		MAP_BUG_SPEED_LIMIT_REPORT = false;
		
		BaseActivity.currentActivity.runOnUiThread(new Runnable() {
			
	
			@Override
			public void run() {
				fadeOutWithoutListener(NavigationWorkflow.this.navigationReportSpeedLimitScreen);
			}
		});
	}

	public void startMapBugFeedbackMode(final boolean fromSpeedLimit) {
		MAP_BUG_FEEDBACK_MODE = true;
		BaseActivity.currentActivity.runOnUiThread(new Runnable() {
			
		

			@Override
			public void run() {
				// These views are null-checked because they may be missing from the current
				// layout.
				if (NavigationWorkflow.this.contributeSendFeddbackButton != null) {
					NavigationWorkflow.this.contributeSendFeddbackButton.setVisibility(View.VISIBLE);
				}

				if (NavigationWorkflow.this.contributeSendFeedBackSeparator != null) {
					NavigationWorkflow.this.contributeSendFeedBackSeparator.setVisibility(View.VISIBLE);
				}

				fadeInWithoutListener(NavigationWorkflow.this.navigationReportFeedbackScreen);
				/* this is done so the screen goes to the top of all the other child views from the navigation activity */
				if (NavigationWorkflow.this.navigationReportFeedbackScreen != null) {
					NavigationWorkflow.this.navigationReportFeedbackScreen.bringToFront();
				}
				
				/* show the back button */
				((BaseActivity) BaseActivity.currentActivity).showBackButton(true);
				/* We need to focus on the text field which will hold the message
				 * entered by the user
				 */
				BaseActivity.currentActivity.findViewById(R.id.edit_feedback).requestFocus();

				/* Here we determine the text to be written inside the edit text field */
				String reportHint;
				if(fromSpeedLimit){
					reportHint = res.getString(R.string.navigation_report_speedlimit_hint);
				}else{
					reportHint = res.getString(R.string.navigation_report_feedback_hint);
				}

				/* Set the new hint to the text field */
				((EditText)BaseActivity.currentActivity.findViewById(R.id.edit_feedback)).setHint(reportHint);
			}
		});
	}

	public void cancelMapBugFeedbackMode() {

		MAP_BUG_FEEDBACK_MODE = false;
		BaseActivity.currentActivity.runOnUiThread(new Runnable() {
			

			@Override
			public void run() {
				((MapWorkflowActivity) BaseActivity.currentActivity).hideKeyboard();
				if (NavigationWorkflow.this.contributeSendFeddbackButton != null) {
					NavigationWorkflow.this.contributeSendFeddbackButton.setVisibility(View.GONE);
				}

				if (NavigationWorkflow.this.contributeSendFeedBackSeparator != null) {
					NavigationWorkflow.this.contributeSendFeedBackSeparator.setVisibility(View.GONE);
				}
				fadeOutWithoutListener(NavigationWorkflow.this.navigationReportFeedbackScreen);

				// clear the edit text
				((EditText) BaseActivity.currentActivity.findViewById(R.id.edit_feedback)).setText("");
			}
		});

	}

	/**
	 * Shows the speed screen for a speed camera of the given type
	 */
	public void startSpeedcamTypeSpeedReportMode(String speedcamType) {
		// Any type other than the speed type string switches to the speed and red light mode.
		if (speedcamType.equals(res.getString(R.string.speedcam_type_speed))) {
			SPEEDCAM_TYPE_SPEED_REPORT_MODE = true;
		} else {
			SPEEDCAM_TYPE_SPEED_AND_REDLIGHT_REPORT_MODE = true;
		}
		
		BaseActivity.currentActivity.runOnUiThread(new Runnable() {
			

			@Override
			public void run() {
				initSpeedScreen();
			}
		});
	}

	/**
	 * Sends the speed camera report; in the speed camera type modes the given
	 * value is the selected speed, otherwise it is the speed camera type
	 */
	public void sendSpeedcamReport(String speedcamType) {
		// Outside the speed type modes, the reported speed is the current speed limit times 3.6;
		// for example, 13.89 m/s becomes about 50 km/h.
		double speedToReport;
		if (SPEEDCAM_TYPE_SPEED_REPORT_MODE) {
			// In both speed type modes the argument is the speed picked from the list, not a type.
			// It must parse as a number or a NumberFormatException is thrown. The type is then
			// replaced by the fixed resource string so the map lookup below finds it.
			speedToReport = Double.parseDouble(speedcamType);
			speedcamType = res.getString(R.string.speedcam_type_speed);
		} else if (SPEEDCAM_TYPE_SPEED_AND_REDLIGHT_REPORT_MODE) {
			speedToReport = Double.parseDouble(speedcamType);
			speedcamType = res.getString(R.string.speedcam_type_speed_and_red_light);
		} else {
			/* m/s to km/h */
			speedToReport = this.currentSpeedLimit * 3.6;
		}
		
		SKPosition position = this.mapView.getCurrentGPSPosition(true);
		byte mobileOrFixedCam;
		int speedcamTypeId;
		if (STATIC_SPEEDCAM_REPORT_MODE) {
			mobileOrFixedCam = 1;
			// The type must be a key of the chosen map. A missing key makes get() return null, and
			// intValue() then throws NullPointerException.
			speedcamTypeId = this.staticSpeedcamReportTypes.get(speedcamType).intValue();
		} else {
			mobileOrFixedCam = 0;
			speedcamTypeId = this.mobileSpeedcamReportTypes.get(speedcamType).intValue();
		}
		
		// The flags are cleared only after the lookup above, because that lookup depends on
		// STATIC_SPEEDCAM_REPORT_MODE. This way the next report starts from a neutral state.
		STATIC_SPEEDCAM_REPORT_MODE = false;
		MOBILE_SPEEDCAM_REPORT_MODE = false;
		SPEEDCAM_TYPE_SPEED_REPORT_MODE = false;
		SPEEDCAM_TYPE_SPEED_AND_REDLIGHT_REPORT_MODE = false;
		
		// Latitude and longitude come from the last user position, while the heading comes from
		// the map's GPS position and is truncated to whole degrees. The current speed is converted
		// from m/s to km/h; for example, 10 m/s becomes 36 km/h.
		SendSpeedcamReportTask sendSpeedcamReport = new SendSpeedcamReportTask(true, BaseActivity.lastUserPosition.getLatitude(), BaseActivity.lastUserPosition.getLongitude(), speedToReport, this.currentSpeed * 3.6, mobileOrFixedCam, speedcamTypeId, 0, (byte) 0, (int) position.getHeading());
		sendSpeedcamReport.execute();
		cancelMainReportMode();
	}

	private void initSpeedScreen(){

		fadeInWithoutListener(NavigationWorkflow.this.navigationReportSpeedLimitScreen);
		/* this is done so the screen goes to the top of all the other child views from the navigation activity */
		if (NavigationWorkflow.this.navigationReportSpeedLimitScreen != null) {
			NavigationWorkflow.this.navigationReportSpeedLimitScreen.bringToFront();
		}
		
		((BaseActivity) BaseActivity.currentActivity).showBackButton(true);
		
		int unitMeasureId = R.array.navigationReportKmSpeeds;
		String unit = mapApp.getApplicationPreferences().getStringPreference("distanceUnit");
		// Every distance unit other than the first entry of distance_unit_list uses the mph speed
		// list.
		if (!unit.equals(res.getStringArray(R.array.distance_unit_list)[0])) {
				unitMeasureId = R.array.navigationReportMphSpeeds;
		}
		
		
		final List<String> opts = Arrays.asList(res.getStringArray(unitMeasureId));

		/* set the list adapter */
		final ReportBugsListAdapter navReportOptsItemAdapter = new ReportBugsListAdapter(BaseActivity.currentActivity, 9, opts);
		final ListView navReportOpts = (ListView) BaseActivity.currentActivity.findViewById(R.id.list_view_report_speeds_opts);
		navReportOpts.setAdapter(navReportOptsItemAdapter);
		navReportOpts.setVerticalFadingEdgeEnabled(true);
	}

	/**
	 * Shows the main report screen with the available report options
	 */
	public void startReportMode() {


		MAIN_REPORT_MODE = true;
		logToNaviFile("start mai report");
		BaseActivity.currentActivity.runOnUiThread(new Runnable() {
			

			@Override
			public void run() {

				List<String> options = new LinkedList<String>();
				// A report opened from tapping stops the main drive screen counter and remembers
				// that it came from tapping.
				if (TAPPING_MODE) {
					TAPPING_MODE = false;
					fromTapping = true;
					stopCounterForMainDriveScreen();
					options.add(Arrays.asList(res.getStringArray(R.array.navigationReportMainOptions)).get(0));	
				} else {
					// This simplifies to !FREE_DRIVE_MODE || !fromPortrait || fromTapping. The
					// first main option is left out only in free drive reached from portrait
					// without tapping.
					if(!(FREE_DRIVE_MODE && (fromPortrait || fromTapping)) || fromTapping) {
						options.add(Arrays.asList(res.getStringArray(R.array.navigationReportMainOptions)).get(0));	
					}
					if (SETTINGS_MODE) {
						// Leaving settings for the report screen is recorded so the report can go
						// back to settings.
						fromSettings = true;
						SETTINGS_MODE = false;
					}
				}
				((BaseActivity) BaseActivity.currentActivity).setActivityTitle(res.getString(R.string.contribute_label));
				
				// The second main option is offered only when the mobile speed camera feature has
				// been purchased.
				if (NavigationWorkflow.this.preferences.getBooleanPreference("mobileSpeedcamPurchased")) {
					options.add(Arrays.asList(res.getStringArray(R.array.navigationReportMainOptions)).get(1));
				}
				// The options keep the array order 0, 1, 2, skipping any entry that is not added.
				options.add(Arrays.asList(res.getStringArray(R.array.navigationReportMainOptions)).get(2));

				
				final ReportBugsListAdapter navReportOptsItemAdapter = new ReportBugsListAdapter(BaseActivity.currentActivity, 13, options);
				final ListView navReportOpts = (ListView) BaseActivity.currentActivity.findViewById(R.id.list_view_report_opts);
				navReportOpts.setAdapter(navReportOptsItemAdapter);
				navReportOpts.setVerticalFadingEdgeEnabled(true);
				fadeInWithoutListener(NavigationWorkflow.this.navigationReportScreen);
				/* this is done so the screen goes to the top of all the other child views from the navigation activity */
				if (NavigationWorkflow.this.navigationReportScreen != null) {
					NavigationWorkflow.this.navigationReportScreen.bringToFront();
				}
			}
		});
	}

	/**
	 * Shows the list of map bug report options
	 */
	public void startReportMapBugMode(){

		// The map bug list also counts as main report mode, so both flags are set.
		MAIN_REPORT_MODE = true;
		REPORT_MAP_BUG_MODE = true;
		
		BaseActivity.currentActivity.runOnUiThread(new Runnable() {
			

			@Override
			public void run() {

				
				if (TAPPING_MODE) {
					TAPPING_MODE = false;
					stopCounterForMainDriveScreen();
				} else if (SETTINGS_MODE) {
					fromSettings = true;
					SETTINGS_MODE = false;
				}
				
				((BaseActivity) BaseActivity.currentActivity).setActivityTitle(res.getString(R.string.contribute_label));
				
				// create the object for reporting the map bug
				bugReport = new SendBugReportTask(navigationDestinationLongitude, navigationDestinationLatitude);
				
				final List<String> opts = Arrays.asList(res.getStringArray(R.array.navigationReportOptions));

				/* set the list adapter */
				final ReportBugsListAdapter navReportOptsItemAdapter = new ReportBugsListAdapter(BaseActivity.currentActivity, 8, opts);
				final ListView navReportOpts = (ListView) BaseActivity.currentActivity.findViewById(R.id.list_view_report_opts);
				navReportOpts.setAdapter(navReportOptsItemAdapter);
				navReportOpts.setVerticalFadingEdgeEnabled(true);

				fadeInWithoutListener(NavigationWorkflow.this.navigationReportScreen);
				/* this is done so the screen goes to the top of all the other child views from the navigation activity */
				if (NavigationWorkflow.this.navigationReportScreen != null) {
					NavigationWorkflow.this.navigationReportScreen.bringToFront();
				}
			}
		});
	}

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

    public void showArrivingTime() {
        Calendar currentTime = Calendar.getInstance();
        Calendar arrivingTime = (Calendar) currentTime.clone();

        // timeToDestination is in seconds and leftover seconds are dropped. For example, 5430 s
        // gives hours = 1 and minutes = 30.
        int hours = timeToDestination / 3600;
        int minutes = timeToDestination % 3600 / 60;
        // Minutes are added here for both formats. Hours are added inside each format branch, so
        // they are only applied when arrivingTimeText exists.
        arrivingTime.add(Calendar.MINUTE, minutes);

        // arrivingTimePanel is dereferenced without a check, so it must be set before this is
        // called.
        TextView arrivingTimeAMPM = (TextView) arrivingTimePanel.findViewById(R.id.arriving_time_text_ampm);
        SimpleDateFormat simpleDateFormat;
        if (arrivingTimeText != null) {
            // A true "timeFormat" preference selects the 24-hour clock.
            if (preferences.getBooleanPreference("timeFormat")) {
                // 24 hours format
                simpleDateFormat = new SimpleDateFormat("HH:mm");
                arrivingTime.add(Calendar.HOUR_OF_DAY, hours);
                // clear AM PM text view
                arrivingTimeAMPM.setText("");
                arrivingTimeText.setText(simpleDateFormat.format(arrivingTime.getTime()));
            } else {
                // 12 hours format
                simpleDateFormat = new SimpleDateFormat("hh:mm aa", Locale.ENGLISH);
                arrivingTime.add(Calendar.HOUR, hours);
                String[] arrivingTimeSplit = simpleDateFormat.format(arrivingTime.getTime()).split(" ");
                arrivingTimeText.setText(arrivingTimeSplit[0]);
                arrivingTimeAMPM.setText(arrivingTimeSplit[1]);
            }
        }

        // check to hide estimated time panel or not
        fadeOutWithoutListener(estimatedTimePanel);
        if (!speedCamConfirmation) {
            fadeInWithoutListener(arrivingTimePanel);
        }
    }

    /**
     * display the obtained navigation advice
     */
    public void showNextAdvice() {
        logToNaviFile("show next advice");
        // Advice is not shown while panning or tapping, once navigation has finished, or before
        // both top panels exist.
        if (!PANNING_MODE && !TAPPING_MODE && topNextNavigationPanel != null && topCurrentNavigationPanel != null && !navigationFinished) {
            // Landscape on small or normal screens places the next advice as a 90dp square on the
            // right. All other cases use a 60dp full-width strip below the current advice.
            if (Configuration.ORIENTATION_LANDSCAPE == ForeverMapUtils.getBasicScreenOrientation() && ((BaseActivity.currentActivity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL || (BaseActivity.currentActivity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL)) {
                // Device types below 2 get a 150 ms slide; the others switch visibility at once.
                if (ForeverMapUtils.getDeviceType(BaseActivity.currentActivity) < 2) {
                    LayoutParams paramsNextAdvice = new LayoutParams((int) ForeverMapUtils.dipToPix(90, BaseActivity.currentActivity), (int) ForeverMapUtils.dipToPix(90, BaseActivity.currentActivity));
                    paramsNextAdvice.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    topNextNavigationPanel.setLayoutParams(paramsNextAdvice);
                    // The panel is measured before layout so its width is known as the slide start
                    // offset.
                    topNextNavigationPanel.measure(0, 0);

                    // listener for the top next navigation panel
                    final Animation.AnimationListener listenerTopNavigationShow = new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            // show next navigation panel
                            topNextNavigationPanel.setVisibility(View.VISIBLE);
                            // bring top next panel to front
                            topNextNavigationPanel.bringToFront();
                            // On the first navigation the disclaimer is raised again so the advice
                            // panel does not cover it.
                            if (mapApp.isNavigationFirstTime() && noPositionAndNavigationDisclaimer != null) {
                                noPositionAndNavigationDisclaimer.bringToFront();
                            }
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // update next panel layout params
                            LayoutParams paramsNextAdvice = new LayoutParams((int) ForeverMapUtils.dipToPix(90, BaseActivity.currentActivity), (int) ForeverMapUtils.dipToPix(90, BaseActivity.currentActivity));
                            paramsNextAdvice.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            topNextNavigationPanel.setLayoutParams(paramsNextAdvice);
                            topNextNavigationPanel.clearAnimation();
                            // check if panning mode is started
                            if (!PANNING_MODE) {
                                showDropShadow(false);
                            }
                            setDebugOverlayPosition(R.id.navigation_current_advice_panel);
                        }
                    };

                    // This slides in from one panel width to the right of its final place.
                    BaseActivity.slideAnimation(topNextNavigationPanel, topNextNavigationPanel.getMeasuredWidth(), 0, 0, 0, 150, listenerTopNavigationShow);
                } else {
                    LayoutParams params = new LayoutParams((int) ForeverMapUtils.dipToPix(90, BaseActivity.currentActivity), (int) ForeverMapUtils.dipToPix(90, BaseActivity.currentActivity));
                    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    topNextNavigationPanel.setLayoutParams(params);
                    topNextNavigationPanel.bringToFront();
                    topNextNavigationPanel.setVisibility(View.VISIBLE);
                    showDropShadow(false);
                    setDebugOverlayPosition(R.id.navigation_next_advice_panel);
                }
            } else {
                if (ForeverMapUtils.getDeviceType(BaseActivity.currentActivity) < 2) {
                    // The current panel is measured before the next panel is placed below it.
                    topCurrentNavigationPanel.measure(0, 0);

                    LayoutParams paramsNextAdvice = new LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) ForeverMapUtils.dipToPix(60, BaseActivity.currentActivity));
                    paramsNextAdvice.addRule(RelativeLayout.BELOW, R.id.navigation_current_advice_panel);
                    topNextNavigationPanel.setLayoutParams(paramsNextAdvice);
                    topNextNavigationPanel.measure(0, 0);

                    // listener for the top next navigation panel
                    final Animation.AnimationListener listenerTopNavigationShow = new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            // show next navigation panel
                            topNextNavigationPanel.setVisibility(View.VISIBLE);
                            // bring top current panel to front
                            topCurrentNavigationPanel.bringToFront();
                            if (mapApp.isNavigationFirstTime() && noPositionAndNavigationDisclaimer != null) {
                                noPositionAndNavigationDisclaimer.bringToFront();
                            }
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // update next panel layout params
                            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, (int) ForeverMapUtils
                                    .dipToPix(60, BaseActivity.currentActivity));
                            params.addRule(RelativeLayout.BELOW, R.id.navigation_current_advice_panel);
                            topNextNavigationPanel.setLayoutParams(params);
                            topNextNavigationPanel.clearAnimation();
                            // check if panning mode is started
                            if (!PANNING_MODE) {
                                showDropShadow(false);
                            }
                            setDebugOverlayPosition(R.id.navigation_next_advice_panel);
                        }
                    };

                    // This slides down from one panel height above its final place.
                    BaseActivity.slideAnimation(topNextNavigationPanel, 0, 0, -topNextNavigationPanel.getMeasuredHeight(), 0,
                            150, listenerTopNavigationShow);
                } else {
                    LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, (int) ForeverMapUtils
                            .dipToPix(60, BaseActivity.currentActivity));
                    params.addRule(RelativeLayout.BELOW, R.id.navigation_current_advice_panel);
                    topNextNavigationPanel.setLayoutParams(params);
                    topNextNavigationPanel.setVisibility(View.VISIBLE);
                    showDropShadow(false);
                    setDebugOverlayPosition(R.id.navigation_next_advice_panel);

                }
            }
            // The top panels take the next advice style once the next advice is shown.
            setTopPanelsStyle(nextAdviceBackgroundDrawableId, nextAdviceTextColor, false);
            setNextAdviceOverlayVisibility();
        }
    }

    public void setNextAdviceOverlayVisibility() {
        // The overlay is shown only when current and next advice share a background drawable.
        // topNextNavigationPanel must be non-null here.
        if (currentAdviceBackgroundDrawableId == nextAdviceBackgroundDrawableId) {
            topNextNavigationPanel.findViewById(R.id.navigation_next_advice_overlay_background).setVisibility(View.VISIBLE);
        } else {
            topNextNavigationPanel.findViewById(R.id.navigation_next_advice_overlay_background).setVisibility(View.GONE);
        }

    }

    /**
     * hide the next advice
     */
    public void hideNextAdvice() {
        // This mirrors showNextAdvice. In the animated branches the panel becomes GONE only when
        // the slide ends, so it stays visible while moving.
        if (topNextNavigationPanel != null && topCurrentNavigationPanel != null) {
            if (Configuration.ORIENTATION_LANDSCAPE == ForeverMapUtils.getBasicScreenOrientation() && ((BaseActivity.currentActivity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL || (BaseActivity.currentActivity
                    .getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL)) {
                if (ForeverMapUtils.getDeviceType(BaseActivity.currentActivity) < 2) {
                    topNextNavigationPanel.measure(0, 0);
                    // listener for the top next navigation panel
                    final Animation.AnimationListener listenerTopNavigationShow = new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            showDropShadow(false);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // hide next navigation panel
                            topNextNavigationPanel.setVisibility(View.GONE);
                            topNextNavigationPanel.clearAnimation();
                            setDebugOverlayPosition(R.id.navigation_current_advice_panel);
                        }
                    };

                    // This slides out to the right by the panel's own width.
                    BaseActivity.slideAnimation(topNextNavigationPanel, 0, topNextNavigationPanel.getMeasuredWidth(), 0, 0,
                            150, listenerTopNavigationShow);
                } else {
                    topNextNavigationPanel.setVisibility(View.GONE);
                    showDropShadow(false);
                    setDebugOverlayPosition(R.id.navigation_next_advice_panel);
                }
            } else {
                if (ForeverMapUtils.getDeviceType(BaseActivity.currentActivity) < 2) {
                    topNextNavigationPanel.measure(0, 0);
                    topCurrentNavigationPanel.measure(0, 0);
                    // listener for the top next navigation panel
                    final Animation.AnimationListener listenerHideNextAdvice = new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            showDropShadow(false);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // hide next navigation panel
                            topNextNavigationPanel.setVisibility(View.GONE);
                            topNextNavigationPanel.clearAnimation();
                            setDebugOverlayPosition(R.id.navigation_current_advice_panel);
                        }
                    };

                    // This slides up out of view by the panel's own height.
                    BaseActivity.slideAnimation(topNextNavigationPanel, 0, 0, 0, -topNextNavigationPanel.getMeasuredHeight(),
                            150, listenerHideNextAdvice);
                } else {
                    LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, (int) ForeverMapUtils
                            .dipToPix(60, BaseActivity.currentActivity));
                    params.addRule(RelativeLayout.BELOW, R.id.navigation_current_advice_panel);
                    topNextNavigationPanel.setLayoutParams(params);
                    topNextNavigationPanel.setVisibility(View.GONE);
                    showDropShadow(false);
                    setDebugOverlayPosition(R.id.navigation_current_advice_panel);
                }
            }
        }
    }

    /**
     * make the view fade in with a listener specified
     *
     * @param listener  , listener for the animation
     * @param viewGroup
     */
    private void fadeInWithListener(final Animation.AnimationListener listener, ViewGroup viewGroup) {
        // The fade runs alpha 0 to 1 over 150 ms, easing out.
        Animation fadeIn = new AlphaAnimation(0, 1);
        fadeIn.setInterpolator(new DecelerateInterpolator());
        fadeIn.setDuration(150L);
        fadeIn.setAnimationListener(listener);
        viewGroup.setAnimation(fadeIn);
    }

    /**
     * make the view fade in
     *
     * @param viewGroup
     */
    private void fadeInWithoutListener(ViewGroup viewGroup) {
        // This acts only on a GONE view, so repeat calls on a visible view do nothing.
        if (viewGroup != null && viewGroup.getVisibility() == View.GONE) {
            if (ForeverMapUtils.getDeviceType(BaseActivity.currentActivity) < 2) {
                fadeInWithListener(null, viewGroup);
                viewGroup.setVisibility(View.VISIBLE);
                viewGroup.clearAnimation();
            } else {
                viewGroup.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * make the view fade out with a listener specified
     *
     * @param listener  , listener for the animation
     * @param viewGroup
     */
    private void fadeOutWithListener(final Animation.AnimationListener listener, ViewGroup viewGroup) {
        Animation fadeOut = new AlphaAnimation(1, 0);
        fadeOut.setInterpolator(new AccelerateInterpolator());
        fadeOut.setDuration(150L);
        fadeOut.setAnimationListener(listener);
        viewGroup.setAnimation(fadeOut);
    }

    /**
     * make the view fade out
     *
     * @param viewGroup
     */
    private void fadeOutWithoutListener(ViewGroup viewGroup) {
        // This acts only on a VISIBLE view, so repeat calls on a hidden view do nothing.
        if (viewGroup != null && viewGroup.getVisibility() == View.VISIBLE) {
            if (ForeverMapUtils.getDeviceType(BaseActivity.currentActivity) < 2) {
                fadeOutWithListener(null, viewGroup);
                viewGroup.setVisibility(View.GONE);
                viewGroup.clearAnimation();
            } else {
                viewGroup.setVisibility(View.GONE);
            }
        }
    }

    public void setMapView(SKMapSurfaceView mapView) {
        this.mapView = mapView;
    }

    /**
     * Alter the visibility of the navigate icon
     *
     * @param visibility - the new visibility state
     */
    private void setNavigateIconVisibility(int visibility) {
        // fall back to the activity's view if the top bar lookup fails

        try {
            // Any exception here, including topBar being null, falls through to the activity-wide
            // lookup. That lookup is not guarded.
            topBar.findViewById(R.id.navigate_icon)
                    .setVisibility(visibility);
        } catch (Exception e) {
            BaseActivity.currentActivity.findViewById(R.id.navigate_icon).setVisibility(visibility);

        }
    }

    /**
     * method used to update the map that stores the navigation positions recorded during the last minute
     */
    private void updateBugReportNavPositionsMap(String[] adviceList) {
        // Entries are put with the current time as key, so the LinkedHashMap's insertion order is
        // also time order. The scan can therefore stop at the first entry no older than 60 s. For
        // example, at 100000 ms with keys 30000, 39000 and 45000, the first two (ages 70000 and
        // 61000) are dropped and 45000 (age 55000) is kept.
        long currentTime = System.currentTimeMillis();
        ArrayList<Long> keysToRem = new ArrayList<>();
        Iterator<Long> keyIterator = bugReportNavPositionsRecord.keySet()
                .iterator();
        while (keyIterator.hasNext()) {
            long key = keyIterator.next();
            // An entry exactly 60000 ms old is still kept; only strictly older ones are removed.
            if (currentTime - key <= 60000) {
                break;
            }
            keysToRem.add(key);
        }
        // Keys are removed in a second pass because removing from the map while its key-set
        // iterator is open would throw ConcurrentModificationException.
        keyIterator = keysToRem.iterator();
        while (keyIterator.hasNext()) {
            long key = keyIterator.next();
            bugReportNavPositionsRecord.remove(key);
        }
        StringBuilder bugReportNavPositions = new StringBuilder();
        int noReroutesId;
        // This field is 1 if the route was recalculated at least once, else 0; the exact count
        // follows it.
        if (routeRecalculations > 0) {
            noReroutesId = 1;
        } else {
            noReroutesId = 0;
        }
        float accuracy;
        // With no GPS fix the accuracy is written as 0.
        if (gpsPosition != null) {
            accuracy = gpsPosition.getAccuracy();
        } else {
            accuracy = 0;
        }
        // Without a last user position the record begins with a comma followed by the advices.
        // Otherwise it reads "lon,lat,accuracy,rerouted,recalculations,advice...", e.g.
        // "13.4,52.5,8.0,1,3,adv1,adv2".
        if (BaseActivity.lastUserPosition != null) {
            bugReportNavPositions.append(BaseActivity.lastUserPosition.getLongitude()).append(",")
                    .append(BaseActivity.lastUserPosition.getLatitude()).append(",").append(accuracy)
                    .append(",").append(noReroutesId).append(",").append(routeRecalculations);
        }

        for (String s : adviceList) {
            // Underscores inside each advice become '+'; the advices themselves are joined by
            // commas.
            String advice = s.replace("_", "+");
            bugReportNavPositions.append(",").append(advice);
        }
        // The key comes from a second clock read, so it can be a few milliseconds later than
        // currentTime. Two records in the same millisecond share a key, and the later one replaces
        // the earlier value.
        bugReportNavPositionsRecord.put(System.currentTimeMillis(), bugReportNavPositions.toString());
    }

    /**
     * method for changing the speed limit image when exceeding the speed limit
     */
    public void changeSpeedSigns(boolean speedExceeded) {
        if (speedExceeded) {
            // A new blinking thread starts only if none is running, so repeated "exceeded" calls
            // do not stack threads.
            if (speedExceededThread == null || !speedExceededThread.isAlive()) {
                speedExceededThread = new SpeedExceededThread(true);
                speedExceededThread.start();
            }
        } else if (speedExceededThread != null) {
            if (speedLimitImage != null) {
                // The US and non-US sign backgrounds differ, so the restored image must follow
                // isUS.
                if (isUS) {
                    speedLimitImage.setImageResource(R.drawable.background_speed_sign_us);
                } else {
                    speedLimitImage.setImageResource(R.drawable.background_speed_sign);
                }
            }

            if (speedLimitText != null) {
                speedLimitText.setVisibility(View.VISIBLE);
            }
            speedExceededThread.cancel();
            speedExceededThread = null;
        }
    }

    /**
     * method for starting the post navigation screen
     */
    public void startPostNavigationScreen() {

        // The flag is set even if the screen view does not exist.
        POST_NAVIGATION_SCREEN_VISIBLE = true;
        if (postNavigationScreen != null) {
            // make it visible
            postNavigationScreen.setVisibility(View.VISIBLE);
            // Other modes are cancelled only outside route info and roadblock modes. In those two
            // modes only the top bar is raised.
            if (!ROUTE_INFO_MODE && !ROADBLOCK_MODE) {
                // check if we need to disable any modes
                if (OVERVIEW_MODE) {
                    cancelOverviewMode();
                } else if (PANNING_MODE) {
                    cancelPanningMode();
                }

                if (MAP_BUG_FEEDBACK_MODE) {
                    cancelMapBugFeedbackMode();
                }

                if (MAP_BUG_SPEED_LIMIT_REPORT) {
                    cancelMapBugSpeedLimitReportMode();
                }

                if (SPEEDCAM_TYPE_SPEED_REPORT_MODE) {
                    cancelSpeedcamTypeSpeedReportMode();
                }

                if (MOBILE_SPEEDCAM_REPORT_MODE) {
                    cancelReportSpeedcamMode(false);
                }

                if (STATIC_SPEEDCAM_REPORT_MODE) {
                    cancelReportSpeedcamMode(true);
                }

                if (REPORT_MAP_BUG_MODE) {
                    cancelReportMapBugMode();
                }

                if (MAIN_REPORT_MODE) {
                    cancelMainReportMode();
                }

                if (SETTINGS_MODE) {
                    // Whether settings were opened from panning decides how settings mode is
                    // closed.
                    if (fromPanning) {
                        cancelSettingsMode(true);
                    } else {
                        cancelSettingsMode(false);

                    }
                }

                if (TAPPING_MODE) {
                    cancelTappingMode();
                }

                // The screen is raised only after the modes are cancelled, so it ends on top.
                postNavigationScreen.bringToFront();
                topBarDropShadow.setVisibility(View.GONE);
            } else {
                topBar.bringToFront();
            }
        }

        // update the elapsed time
        if (elapsedTimeTextValueRatingScreen != null) {
            long elapsedTime = navigationEndTime - navigationStartTime;
            // A zero or negative elapsed time leaves the previous text unchanged.
            if (elapsedTime > 0) {
                // format elapsed time string and update into element
                elapsedTimeTextValueRatingScreen.setText(StringUtils.getElapsedTimeHMinSString(BaseActivity.currentActivity, elapsedTime));
            }
        }

        if (routeRecalculationsTextValueRatingScreen != null) {
            // update route recalculations into element
            routeRecalculationsTextValueRatingScreen.setText(Integer.toString(routeRecalculations));
        }

        if (totalDistanceTextValueRatingScreen != null) {
            // A zero distance hides both the label and the value. This relies on
            // postNavigationScreen being set.
            if (navigationTotalDistance > 0) {
                // format/divide and update into element
                String totalDistance = ComputingDistance.convertAndformatDistance(navigationTotalDistance, BaseActivity.currentActivity);
                totalDistanceTextValueRatingScreen.setText(totalDistance);
            } else {
                // need to hide total distance info
                postNavigationScreen.findViewById(R.id.total_distance_text_rating_screen).setVisibility(View.GONE);
                totalDistanceTextValueRatingScreen.setVisibility(View.GONE);
            }
        }

        // make rating bar visible and ask user for rating only if the application is online and has an internet connection
        if (navigationRatingBar == null) {
            navigationRatingBar = (RatingBar) BaseActivity.currentActivity.findViewById(R.id.navigation_rating_bar);
        }

        // Rating is offered only when the app is in online status and an internet connection is
        // available.
        if ((NetworkUtils.isApplicationInOnlineStatus(BaseActivity.currentActivity)) && NetworkUtils.isInternetAvailable(BaseActivity.currentActivity)) {
            if (navigationRatingBar != null) {
                navigationRatingBar.setVisibility(View.VISIBLE);
                BaseActivity.currentActivity.findViewById(R.id.please_rate_message).setVisibility(View.VISIBLE);
            }
        } else {
            // hide rating bar and related elements
            if (navigationRatingBar != null) {
                navigationRatingBar.setVisibility(View.GONE);
                BaseActivity.currentActivity.findViewById(R.id.please_rate_message).setVisibility(View.GONE);
            }
        }

    }

    // hides the post navigation screen and either exits navigation or continues in free drive mode
    public void removePostNavigationScreen(final boolean exitNavigation) {
        // The flag is cleared at once on the calling thread, while the view changes are posted to
        // the UI thread and run later.
        POST_NAVIGATION_SCREEN_VISIBLE = false;
        logToNaviFile("remove post navigation screen, exit navigation = " + exitNavigation);
        BaseActivity.currentActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                destinationReachedUiUpdate();
                if (postNavigationScreen != null) {
                    postNavigationScreen.setVisibility(View.GONE);
                }
                if (exitNavigation) {
                    exitNavigationWhenNotificationsFinish();
                } else {
                    NAVIGATION_DESTINATION_REACHED = false;
                    if (!PANNING_MODE) {
                        fadeOutWithoutListener(topBar);
                    }
                    // This is marked before free drive starts, so startFreeDriveMode can tell it
                    // was entered from navigation.
                    mapApp.setComingFromNavigation(true);
                    startFreeDriveMode(false);
                }
            }
        });
    }

    /**
     * The simulation speed changes by a step of 3 in either direction.
     */
    public void changeSimulationSpeed(boolean increaseSpeed) {
        if (increaseSpeed) {
            navigationManager.increaseSimulationSpeed(3);
        } else {
            navigationManager.decreaseSimulationSpeed(3);
        }
    }

    /**
     * used to initialize the volume seek bar
     */

    private void initVolumeSeekBar() {
        int currentDeviceVolume;

        volumeKeyPressed = false;
        currentDeviceVolume = AndroidAudioPlayer.getCurrentDeviceVolume(BaseActivity.currentActivity);
        int max = AndroidAudioPlayer.getMaximAudioLevel(BaseActivity.currentActivity);
        if (ForeverMapUtils.getBasicScreenOrientation() == Configuration.ORIENTATION_PORTRAIT) {
            SeekBar volumeSeekBar = (SeekBar) navigationSettings.findViewById(R.id.navigation_settings_volume);
            // The max is set before the progress so the device volume is not clamped to the old
            // maximum. The listener is attached afterwards, so this setup does not change the
            // stream volume.
            volumeSeekBar.setMax(max);
            volumeSeekBar.setProgress(currentDeviceVolume);
            volumeSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean pressedByUser) {
                    // When a hardware volume key moved the bar, the stream volume has already
                    // changed. Only the views are updated, and the flag is consumed by this one
                    // change.
                    if (!volumeKeyPressed) {

                        AudioManager audioManager = (AudioManager) BaseActivity.currentActivity.getSystemService(Context.AUDIO_SERVICE);
                        // Flag 1 is AudioManager.FLAG_SHOW_UI, so the system volume indicator is
                        // shown. A progress of 0 also mutes the advice player.
                        audioManager.setStreamVolume(AndroidAudioPlayer.getCurrentAudioStream(BaseActivity.currentActivity), progress, 1);
                        setAudioViewsFromSettings(progress);
                        AndroidAudioPlayer.getInstance().setMute(progress == 0);
                    } else {
                        setAudioViewsFromSettings(progress);
                        volumeKeyPressed = false;
                    }

                }
            });
        } else {
            VerticalSeekBar volumeSeekBar = (VerticalSeekBar) navigationSettings.findViewById(R.id.navigation_settings_volume_vertical);
            volumeSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean pressedByUser) {
                    // the first progress change comes from the initial setup and is ignored
                    if (!firstTime) {
                        if (!volumeKeyPressed) {

                            AudioManager audioManager = (AudioManager) BaseActivity.currentActivity.getSystemService(Context.AUDIO_SERVICE);
                            audioManager.setStreamVolume(AndroidAudioPlayer.getCurrentAudioStream(BaseActivity.currentActivity), progress, 1);
                            setAudioViewsFromSettings(progress);
                            AndroidAudioPlayer.getInstance().setMute(progress == 0);
                        } else {
                            setAudioViewsFromSettings(progress);
                            volumeKeyPressed = false;
                        }
                    } else {
                        firstTime = false;
                    }

                }
            });
            // Here the listener is attached before the progress is set, so this setup reaches
            // onProgressChanged and is skipped through firstTime.
            volumeSeekBar.setMax(max);
            volumeSeekBar.setProgressAndThumb(currentDeviceVolume);
        }
    }

    // chooses the top panel colors from the street type, the country and the current map type
    private void verifyStreetType(int StreetType, String countryCode, boolean forCurrent) {
        if (StreetType != OSM_STREET_TYPE_MOTORWAY && StreetType != OSM_STREET_TYPE_MOTORWAY_LINK) {
            if (StreetType != OSM_STREET_TYPE_PRIMARY && StreetType != OSM_STREET_TYPE_PRIMARY_LINK) {
                if (StreetType != OSM_STREET_TYPE_TRUNK && StreetType != OSM_STREET_TYPE_TRUNK_LINK) {
                    if (currentMapType == DAY_STYLE) {
                        setTopPanelsStyle(R.color.white, R.color.black_white_buttons, forCurrent);
                    } else if (currentMapType == NIGHT_STYLE) {
                        setTopPanelsStyle(R.color.white_default_panel_night_background,
                                R.color.walkthrough_bottom_bg_color, forCurrent);
                    } else {
                        setTopPanelsStyle(R.color.red_panel_night_background, R.color.red_panel_night_text, forCurrent);
                    }
                } else if (countryCode.equals("GB") || countryCode.equals("US")) {
                    if (currentMapType == DAY_STYLE) {
                        setTopPanelsStyle(R.color.green_panel_day_background, R.color.white, forCurrent);
                    } else if (currentMapType == NIGHT_STYLE) {
                        setTopPanelsStyle(R.color.green_panel_night_background, R.color.green_panel_night_text,
                                forCurrent);
                    } else {
                        setTopPanelsStyle(R.color.red_panel_night_background, R.color.red_panel_night_text, forCurrent);
                    }
                }
            } else if (countryCode.equals("CH")) {
                if (currentMapType == DAY_STYLE) {
                    setTopPanelsStyle(R.color.blue_panel_day_background, R.color.white, forCurrent);
                } else if (currentMapType == NIGHT_STYLE) {
                    setTopPanelsStyle(R.color.blue_panel_night_background, R.color.blue_panel_night_text, forCurrent);
                } else {
                    setTopPanelsStyle(R.color.red_panel_night_background, R.color.red_panel_night_text, forCurrent);
                }
            } else if (countryCode.equals("US")) {
                if (currentMapType == DAY_STYLE) {
                    setTopPanelsStyle(R.color.green_panel_day_background, R.color.white, forCurrent);
                } else if (currentMapType == NIGHT_STYLE) {
                    setTopPanelsStyle(R.color.green_panel_night_background, R.color.green_panel_night_text, forCurrent);
                } else {
                    setTopPanelsStyle(R.color.red_panel_night_background, R.color.red_panel_night_text, forCurrent);
                }
            } else if (currentMapType == DAY_STYLE) {
                setTopPanelsStyle(R.color.yellow_panel_day_background, R.color.black_white_buttons, forCurrent);
            } else if (currentMapType == NIGHT_STYLE) {
                setTopPanelsStyle(R.color.yellow_panel_night_background, R.color.yellow_panel_night_text, forCurrent);
            } else {
                setTopPanelsStyle(R.color.red_panel_night_background, R.color.red_panel_night_text, forCurrent);
            }
        } else if (!countryCode.equals("CH") && !countryCode.equals("US")) {
            if (currentMapType == DAY_STYLE) {
                setTopPanelsStyle(R.color.blue_panel_day_background, R.color.white, forCurrent);
            } else if (currentMapType == NIGHT_STYLE) {
                setTopPanelsStyle(R.color.blue_panel_night_background, R.color.blue_panel_night_text, forCurrent);
            } else {
                setTopPanelsStyle(R.color.red_panel_night_background, R.color.red_panel_night_text, forCurrent);
            }
        } else if (currentMapType == DAY_STYLE) {
            setTopPanelsStyle(R.color.green_panel_day_background, R.color.white, forCurrent);
        } else if (currentMapType == NIGHT_STYLE) {
            setTopPanelsStyle(R.color.green_panel_night_background, R.color.green_panel_night_text, forCurrent);
        } else {
            setTopPanelsStyle(R.color.red_panel_night_background, R.color.red_panel_night_text, forCurrent);
        }
    }

    private void setTopPanelsStyle(int drawableId, int textColor, boolean forCurrent) {
        // In free drive mode only the current street panel is styled and forCurrent is ignored.
        if (!FREE_DRIVE_MODE) {
            if (forCurrent) {
                if (topCurrentNavigationPanel != null) {
                    topCurrentNavigationPanel.setBackgroundResource(drawableId);
                }
                if (currentAdviceDistance != null) {
                    currentAdviceDistance.setTextColor(res.getColor(textColor));
                }
                if (currentAdviceName != null) {
                    currentAdviceName.setTextColor(res.getColor(textColor));
                }
                // The drawable id is stored before the advice image is refreshed, so the refresh
                // sees the new background.
                currentAdviceBackgroundDrawableId = drawableId;
                setCurrentVisualAdviceImage();
            } else {
                if (topNextNavigationPanel != null) {
                    topNextNavigationPanel.setBackgroundResource(drawableId);
                }
                if (nextAdviceDistanceTextView != null) {
                    nextAdviceDistanceTextView.setTextColor(res.getColor(textColor));
                }
                if (nextAdviceStreetNameTextView != null) {
                    nextAdviceStreetNameTextView.setTextColor(res.getColor(textColor));
                }
                nextAdviceBackgroundDrawableId = drawableId;
                // This keeps the colour resource id, not the resolved colour value.
                nextAdviceTextColor = textColor;
                setNextVisualAdviceImage();
            }
        } else {
            if (freeDriveCurrentStreetPanel != null) {
                freeDriveCurrentStreetPanel.setBackgroundResource(drawableId);
            }
            if (freeDriveCurrentStreetText != null) {
                freeDriveCurrentStreetText.setTextColor(res.getColor(textColor));
            }
        }
    }

    public void setNextAdviceFields() {
        // Without an image path the view is hidden rather than left showing the previous advice
        // image.
        if (nextAdviceImageView != null && nextVisualAdviceImage != null) {
            nextAdviceImageView.setImageBitmap(BitmapFactory.decodeFile(nextVisualAdviceImage));
            nextAdviceImageView.setVisibility(View.VISIBLE);
        } else if (nextAdviceImageView != null) {
            nextAdviceImageView.setVisibility(View.GONE);
        }
        if (nextAdviceDistanceTextView != null) {
            nextAdviceDistanceTextView.setText(formatDistance(nextVisualAdviceDistance));
        }
        if (nextAdviceStreetNameTextView != null) {
            nextAdviceStreetNameTextView.setText(nextVisualAdviceStreetName);
        }
    }

    public void updateLocation(Location location, boolean isNewPosition) {
        // Because && binds tighter than ||, a "File" navigation type takes this branch even in
        // free drive mode, while "Simulation" takes it only outside free drive. In this branch the
        // fix is not processed at all: no position is stored and nothing is reported to the map.
        if (!FREE_DRIVE_MODE && preferences.getStringPreference("navigationType").equals("Simulation")
                || preferences.getStringPreference("navigationType").equals("File")) {
            gpsIsWorking = true;
        } else {
            lastGpsUpdateTime = System.currentTimeMillis();
            gpsPosition = location;
            if (isNewPosition) {
                BaseActivity.lastUserPositionTime = lastGpsUpdateTime;
            }
            if (WAITING_FOR_GPS_MODE) {
                // Strictly below 150 is needed to leave the waiting state. A fix of exactly 150
                // does not end the wait here, yet the check further down counts it as good.
                if (location.getAccuracy() < 150.0F) {
                    cancelNoPositionAndNavigationDisclaimer();
                    BaseActivity.lastUserPosition = new SKPosition(gpsPosition.getLatitude(),
                            gpsPosition.getLongitude());
                    if (naviDestinationPlace != null) {
                        startPreNavigation(naviDestinationPlace);
                    } else {
                        startFreeDriveMode(true);
                    }
                }
            } else if (!navigationUILoaded && NAVIGATION_DRIVE_MODE) {
                Logging.writeLog("NavigationWorkflow",
                        "Receive location update before loading the entire navigation UI => return", Logging.LOG_DEBUG);
            } else {
                // The timeout thread is created and started once, on the first processed fix. The
                // condition flag must be true before start so the thread's loop runs.
                if (gpsTimeOutThread == null) {
                    gpsThreadCondition = true;
                    initializeGPSThread();
                    gpsTimeOutThread.start();
                }
                // positions less accurate than 150 m count as bad
                if (gpsPosition.getAccuracy() > 150.0F) {
                    numberOfBadPositions++;
                } else {
                    BaseActivity.lastUserPosition = new SKPosition(gpsPosition.getLatitude(),
                            gpsPosition.getLongitude());
                    numberOfBadPositions = 0;
                }
                // The searching panel appears only on the third bad fix in a row. For example,
                // bad, bad, good, bad leaves the counter at 1 and the panel hidden.
                if (gpsPosition.getAccuracy() > 150.0F && numberOfBadPositions >= 3) {
                    gpsIsWorking = false;
                    // While any overlay mode or rerouting is active, the panels are left as they
                    // are. Only gpsIsWorking records the loss.
                    if (!SETTINGS_MODE && !PANNING_MODE && !TAPPING_MODE && !OVERVIEW_MODE && !ROUTE_INFO_MODE
                            && !ROADBLOCK_MODE && !MAIN_REPORT_MODE && !reRoutingStarted) {
                        if (!FREE_DRIVE_MODE) {
                            removeTopPanels();
                            removeBottomPanels();
                            setCurrentAndNextAdvicesHeight();
                        } else {
                            fadeOutWithoutListener(freeDriveCurrentStreetPanel);
                            setFreeDrivePanelsParams();
                        }
                        removeBottomAndLeftPanels();
                        fadeInWithoutListener(searchingForGPSPanel);
                        setLoadingIndicatorBottomOrAboveETAPossition();
                        setDebugOverlayPosition(R.id.navigation_gps_panel);
                        if (!mapApp.isFreeDriveFirstTime() || !mapApp.isNavigationFirstTime()) {
                            searchingForGPSPanel.bringToFront();
                        }
                        showDropShadow(false);
                    }
                } else {
                    // The panels are restored only on the transition from not working to working.
                    // Because gpsIsWorking is set true just below in every case, later good fixes
                    // skip this block.
                    if (!gpsIsWorking && !SETTINGS_MODE && !PANNING_MODE && !TAPPING_MODE && !OVERVIEW_MODE
                            && !ROUTE_INFO_MODE && !ROADBLOCK_MODE && !MAIN_REPORT_MODE && !reRoutingStarted
                            && DRIVE_MODE) {
                        logToNaviFile("update location old location was bad");
                        logToFile("remove searching for gps signal panel");
                        gpsIsWorking = true;
                        fadeOutWithoutListener(searchingForGPSPanel);
                        setLoadingIndicatorBottomOrAboveETAPossition();
                        if (firstAdviceReceived) {
                            fadeInWithoutListener(currentSpeedPanel);
                        }
                        setCurrentSpeedPanelBackgroundAndTextsColor();
                        if (!FREE_DRIVE_MODE) {
                            if (!NAVIGATION_DESTINATION_REACHED && firstAdviceReceived) {
                                setCurrentAndNextAdvicesHeight();
                                showTopNavigationPanels();
                                if (isNextAdviceVisible) {
                                    setDebugOverlayPosition(R.id.navigation_next_advice_panel);
                                } else {
                                    setDebugOverlayPosition(R.id.navigation_current_advice_panel);
                                }
                                showBottomNavigationPanels();
                            }
                        } else if (firstAdviceReceived && currentStreetNameFreeDriveMode != null) {
                            fadeInWithoutListener(freeDriveCurrentStreetPanel);
                            setDebugOverlayPosition(R.id.free_drive_current_street_panel);
                        }
                        showBottomAndLeftNavigationFreeDrivePanels();
                    }
                    // This is set even when an overlay mode blocked the restore above, so the
                    // panels stay hidden until something else shows them again.
                    gpsIsWorking = true;
                }
                if (ForeverMapUtils.isAppInDebugMode()) {
                    logToFile("REPORTED NAVI: Long --" + gpsPosition.getLongitude() + "-- Lat --"
                            + gpsPosition.getLatitude() + "-- Acc --" + gpsPosition.getAccuracy() + "-- Provide: --"
                            + gpsPosition.getProvider() + "-- Timestamp --"
                            + DateFormat.format("dd-MM hh:mm:ss", System.currentTimeMillis()) + "-- Location Time: --"
                            + DateFormat.format("dd-MM hh:mm:ss", gpsPosition.getTime()));
                }
                // Every processed fix is reported to the map, including inaccurate ones, along
                // with its bearing, speed and accuracy.
                SKPosition reportPosition = new SKPosition(gpsPosition.getLatitude(), gpsPosition.getLongitude());
                reportPosition.setHeading(gpsPosition.getBearing());
                reportPosition.setSpeed(gpsPosition.getSpeed());
                reportPosition.setAccuracy(gpsPosition.getAccuracy());
                mapView.reportNewGPSPosition(reportPosition);
                // retrieve the speed cams again once the user moved far enough from the last retrieval
                if (lastSpeedCamsRetrievalLongitude != 0.0
                        && ComputingDistance.distanceBetween(lastSpeedCamsRetrievalLongitude,
                        lastSpeedCamsRetrievalLatitude, reportPosition.getLongitude(), reportPosition.getLatitude())
                        > 9000.0) {
                    retrieveSpeedCams();
                }
            }
        }
    }

    public void setLoadingIndicatorBottomOrAboveETAPossition() {
        // The params are built fresh on each call, so the ABOVE rule from an earlier call does not
        // linger once the indicator moves to the bottom.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        if (!FREE_DRIVE_MODE && !speedCamConfirmation) {
            params.addRule(RelativeLayout.ABOVE, R.id.eta_arriving_group_panels);
        } else {
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        }
        loadingIndicator.setLayoutParams(params);
    }

    public void updateFCDTripIdField() {
        // The text is refreshed only while the debug field is visible.
        if (debugFCDTripIdText != null && debugFCDTripIdText.getVisibility() == View.VISIBLE) {
            debugFCDTripIdText.setText("FCD trip: " + FCDTripRecorder.getInstance().getCurrentFCDTripId());
        }
    }

    public void playLastAdvice() {
        ((MapWorkflowActivity) BaseActivity.currentActivity).numberOfSettingsOptionsPressed = 0;
        try {
            // The stored advices are replayed from index 0. An IOException is only printed and not
            // rethrown.
            AdvicePlayer.getInstance().playAdvice(lastAudioAdvices, 0);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void notifyOrientationChanged() {
        logToNaviFile("orientation changed");
        // Branches are tested in order, so the first true flag wins; for example ROUTE_INFO_MODE
        // beats SETTINGS_MODE. The last branch runs only when no earlier flag matched, so its
        // extra checks that matter are ROADBLOCK_MODE and MAIN_REPORT_MODE.
        if (ROUTE_INFO_MODE) {
            inflateRouteInfoScreen();
        } else if (POST_NAVIGATION_SCREEN_VISIBLE) {
            postNavigationScreen.bringToFront();
        } else if (SETTINGS_MODE) {
            inflateSettingsMode();
        } else if (TAPPING_MODE) {
            inflateTappingMode();
            setMenuOptionsHeight();
            ((RelativeLayout)BaseActivity.currentActivity.findViewById(R.id.layout_root)).removeView(topNextNavigationPanel);
            setCurrentAndNextAdvicesHeight();
        } else if (PANNING_MODE) {
            setDebugOverlayPosition(R.id.top_bar);
        } else if (OVERVIEW_MODE) {
            // The transform is applied once per request: the flag is cleared so further
            // orientation changes in overview leave the map as it is.
            if (shouldApplyTransformation) {
                showDropShadow(false);
                mapView.transform(0, 70, 1, 0);
                mapView.requestRender();
                shouldApplyTransformation = false;
            }
        } else if (!SETTINGS_MODE && !PANNING_MODE && !TAPPING_MODE && !OVERVIEW_MODE
                && !ROUTE_INFO_MODE && !ROADBLOCK_MODE && !MAIN_REPORT_MODE) {
            // While rerouting, the navigation panels are not re-laid out; only the rerouting panel
            // is faded in again.
            if (!reRoutingStarted) {
                if (!FREE_DRIVE_MODE) {
                    ((RelativeLayout)BaseActivity.currentActivity.findViewById(R.id.layout_root)).removeView(topNextNavigationPanel);
                    setCurrentAndNextAdvicesHeight();
                    showTopNavigationPanels();
                } else {
                    setFreeDrivePanelsParams();
                }
                // The debug overlay follows whichever panel is on top: the GPS panel while it is
                // visible, otherwise the advice panel or the free drive street panel.
                if (searchingForGPSPanel.getVisibility() == View.VISIBLE) {
                    setDebugOverlayPosition(R.id.navigation_gps_panel);
                } else {
                    if (!FREE_DRIVE_MODE) {
                        setDebugOverlayPosition(R.id.navigation_current_advice_panel);
                    } else {
                        setDebugOverlayPosition(R.id.free_drive_current_street_panel);
                    }
                }
            } else {
                fadeInWithoutListener(reRoutingPanel);
            }
        }
    }

    /**
     * Sets the texts of the menu options
     */
    private void setNavigationMenuTextViews() {
        ((TextView) menuOptions.findViewById(R.id.navigation_settings_option_text)).setText(res.getString(R.string.settings_label));
        ((TextView) menuOptions.findViewById(R.id.navigation_contribute_option_text)).setText(res.getString(R.string.contribute_label));
        ((TextView) menuOptions.findViewById(R.id.navigation_exit_option_text)).setText(res.getString(R.string.exit_label));
    }

    /**
     * re-inflates the tapping menu below the top bar, keeping its previous id
     */
    public void inflateTappingMode() {
        // The freshly inflated menu does not keep the old id. It is restored after adding, so
        // later lookups by that id, and rules elsewhere that refer to it, still find the menu.
        int oldId = menuOptions.getId();
        ((RelativeLayout)BaseActivity.currentActivity.findViewById(R.id.layout_root)).removeView(menuOptions);
        // Inflated with no parent, so the root's layout attributes from the XML are dropped; the
        // params built below decide its size and place under the top bar.
        menuOptions = (ViewGroup)BaseActivity.currentActivity.getLayoutInflater()
                .inflate(R.layout.element_navigation_menu_options, null, false);
        RelativeLayout.LayoutParams backgroundParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        backgroundParams.addRule(RelativeLayout.BELOW, topBar.getId());
        ((RelativeLayout)BaseActivity.currentActivity.findViewById(R.id.layout_root)).addView(menuOptions, backgroundParams);
        menuOptions.setId(oldId);
        setNavigationMenuTextViews();
        fadeInWithoutListener(menuOptions);
    }

    public void inflateSettingsMode() {
        ((RelativeLayout)BaseActivity.currentActivity.findViewById(R.id.layout_root)).removeView(navigationSettings);
        navigationSettings = (ViewGroup)BaseActivity.currentActivity.getLayoutInflater().inflate(
                R.layout.element_navigation_settings, null, false);
        RelativeLayout.LayoutParams backgroundParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        backgroundParams.addRule(RelativeLayout.BELOW, topBar.getId());
        ((RelativeLayout)BaseActivity.currentActivity.findViewById(R.id.layout_root)).addView(navigationSettings,
                backgroundParams);
        // Kept GONE while its buttons are filled from settings, then shown once at the end, so a
        // half-populated panel is never displayed.
        navigationSettings.setVisibility(View.GONE);
        // firstTime is raised again on every re-inflation, before initVolumeSeekBar runs.
        firstTime = true;
        initVolumeSeekBar();
        setAudioViewsFromSettings(AndroidAudioPlayer.getMaximAudioLevel(BaseActivity.currentActivity));
        setDayNightViewsFromSettings();
        setMapViewModesFromSettings(mapMode);
        setButtonsRelatedToFreeDriveOrNavigation();
        navigationSettings.setVisibility(View.VISIBLE);
    }

    public void inflateRouteInfoScreen() {
        boolean focusOnCurrentPosition = false;
        boolean focusOnDestinationPosition = false;
        String editCurrentText = null;
        String editDestinationText = null;
        // Focus and typed text are read before the old screen is removed, since the views below
        // are replaced and their state would otherwise be lost. The destination field is only
        // considered outside free drive.
        if (editCurrentPosition != null && editCurrentPosition.hasFocus()) {
            focusOnCurrentPosition = true;
            editCurrentText = editCurrentPosition.getText().toString();
        } else if (!FREE_DRIVE_MODE && editDestinationPosition != null && editDestinationPosition.hasFocus()) {
            focusOnDestinationPosition = true;
            editDestinationText = editDestinationPosition.getText().toString();
        }
        ((RelativeLayout)BaseActivity.currentActivity.findViewById(R.id.layout_root)).removeView(routeInfoScreen);
        routeInfoScreen = (ViewGroup)BaseActivity.currentActivity.getLayoutInflater().inflate(
                R.layout.element_navigation_route_info, null, false);
        RelativeLayout.LayoutParams backgroundParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        backgroundParams.addRule(RelativeLayout.BELOW, topBar.getId());
        ((RelativeLayout)BaseActivity.currentActivity.findViewById(R.id.layout_root)).addView(routeInfoScreen,
                backgroundParams);
        // Hidden while its fields and listeners are wired; fadeInWithoutListener brings it back
        // after.
        routeInfoScreen.setVisibility(View.GONE);
        topSwitcher = (ViewSwitcher)routeInfoScreen.findViewById(R.id.current_position_bottom_buttons);
        editCurrentPosition = (EditText)routeInfoScreen.findViewById(R.id.current_position_edit_name);
        currentCityAndCountry = (TextView)routeInfoScreen
                .findViewById(R.id.current_position_zipcode_and_state_textView);
        currentAddress = (TextView)routeInfoScreen.findViewById(R.id.current_position_address_textView);
        currentPositionFavIcon = (ImageView)routeInfoScreen.findViewById(R.id.current_position_fav_icon);
        currentPositionFavText = (TextView)routeInfoScreen.findViewById(R.id.current_position_fav_text);
        currentPositionEditIcon = (ImageView)routeInfoScreen.findViewById(R.id.current_position_edit_icon);
        // switches the current position buttons whenever the name field gains or loses focus
        editCurrentPosition.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // This toggles on every focus change, gaining or losing alike, so the switcher and
                // topSwitcherPosition must stay in step: 0 becomes 1 and clears the field, 1
                // becomes 0. Any other value leaves the position unchanged, but the switcher still
                // flips.
                topSwitcher.showNext();
                switch (topSwitcherPosition) {
                    case 0:
                        topSwitcherPosition = 1;
                        editCurrentPosition.setText("");
                        editCurrentPosition.setTextColor((res
                                .getColor(R.color.black_white_buttons)));
                        break;
                    case 1:
                        topSwitcherPosition = 0;
                        editCurrentPosition.setTextColor((res
                                .getColor(R.color.list_distance_text_color)));
                        break;
                    default:
                        break;
                }
            }
        });
        // true selects the current position fields, false the destination fields.
        setNameAndAddressFields(true, currentUserPlace);
        // it will be in destination mode
        if (!FREE_DRIVE_MODE) {
            bottomSwitcher = (ViewSwitcher)routeInfoScreen
                    .findViewById(R.id.destination_position_bottom_buttons);
            editDestinationPosition = (EditText)routeInfoScreen
                    .findViewById(R.id.destination_position_edit_name);
            destinationAddress = (TextView)routeInfoScreen
                    .findViewById(R.id.destination_position_address_textView);
            destinationCityAndCountry = (TextView)routeInfoScreen
                    .findViewById(R.id.destination_position_zipcode_and_state_textView);
            destinationPositionFavIcon = (ImageView)routeInfoScreen
                    .findViewById(R.id.destination_position_fav_icon);
            destinationPositionFavTitle = (TextView)routeInfoScreen
                    .findViewById(R.id.destination_position_fav_text);
            destinationPositionEditIcon = (ImageView)routeInfoScreen
                    .findViewById(R.id.destination_position_edit_icon);
            // switches the destination buttons whenever the name field gains or loses focus
            editDestinationPosition.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // Same toggle as the current position field: every focus change flips
                    // bottomSwitcher, and bottomSwitcherPosition must stay in step with it.
                    bottomSwitcher.showNext();
                    switch (bottomSwitcherPosition) {
                        case 0:
                            bottomSwitcherPosition = 1;
                            editDestinationPosition.setText("");
                            editDestinationPosition.setTextColor((res
                                    .getColor(R.color.black_white_buttons)));
                            break;
                        case 1:
                            bottomSwitcherPosition = 0;
                            editDestinationPosition.setTextColor((res
                                    .getColor(R.color.list_distance_text_color)));
                            break;
                        default:
                            break;
                    }
                }
            });
            setNameAndAddressFields(false, naviDestinationPlace);
        } else {
            // In free drive there is no destination, so its section is hidden instead of wired.
            if (routeInfoScreen != null) {
                RelativeLayout destinationLayout = ((RelativeLayout)routeInfoScreen
                        .findViewById(R.id.route_info_destination_position_layout));
                if (destinationLayout != null) {
                    destinationLayout.setVisibility(View.GONE);
                }
            }
        }
        fadeInWithoutListener(routeInfoScreen);
        // Brought to the front so it draws above the panels already in layout_root.
        routeInfoScreen.bringToFront();
        // Text is restored only after requestFocus, because the focus listener clears the field
        // when its switcher position is 0 and would wipe the restored text.
        if (focusOnCurrentPosition) {
            editCurrentPosition.requestFocus();
            editCurrentPosition.setText(editCurrentText);
        } else if (!FREE_DRIVE_MODE && focusOnDestinationPosition) {
            editDestinationPosition.requestFocus();
            editDestinationPosition.setText(editDestinationText);
        } else {
            // When no field had focus, both switchers are reset; the destination one only outside
            // free drive, where it exists.
            resetTopSwitcherPosition();
            if (!FREE_DRIVE_MODE) {
                resetBottomSwitcherPosition();
            }
        }
    }

    /**
     * method which is updating the menu regarding the audio button
     *
     * @param newVolume
     *            the volume value
     */
    private void setAudioViewsFromSettings(int newVolume) {
        if (navigationSettings != null) {
            // newVolume is the maximum audio level. Audio counts as audible only when it is
            // nonzero and either the device volume is nonzero or a volume key was pressed. In that
            // case the button shows the "off" icon and label.
            if (newVolume != 0 && (AndroidAudioPlayer.getCurrentDeviceVolume(BaseActivity.currentActivity) != 0 || volumeKeyPressed)) {
                TextView audioText = (TextView)navigationSettings
                        .findViewById(R.id.navigation_settings_audio_text);
                audioText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_audio_off, 0,
                        0);
                // The tag records which icon is shown, so the current state can be read back from
                // the view.
                audioText.setTag(Integer.valueOf(R.drawable.ic_audio_off));
                audioText.setText(res.getString(R.string.navigate_settings_audio_off));
            } else {
                TextView audioText = (TextView)navigationSettings
                        .findViewById(R.id.navigation_settings_audio_text);
                audioText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_audio_on, 0, 0);
                audioText.setTag(Integer.valueOf(R.drawable.ic_audio_on));
                audioText.setText(res.getString(R.string.navigate_settings_audio_on));
            }
        }
    }

    /**
     * method which is updating the menu regarding the day/night button
     */
    public void setDayNightViewsFromSettings() {
        if (navigationSettings != null) {
            TextView dayNightText = (TextView)navigationSettings
                    .findViewById(R.id.navigation_settings_day_night_mode_text);
            // Any style that is not a day style counts as night. While the day style is on, the
            // button shows the night mode icon and label, and the reverse.
            boolean nightMode = !ForeverMapUtils.isMapUsingADayStyle(mapApp);
            if (!nightMode) {
                dayNightText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_nightmode, 0,
                        0);
                dayNightText.setText(res.getString(R.string.navigate_settings_nightmode));
            } else {
                dayNightText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_daymode, 0,
                        0);
                dayNightText.setText(res.getString(R.string.navigate_settings_daymode));
            }
        }
    }

    public void setMapViewModesFromSettings(byte mode) {
        if (navigationSettings != null) {
            TextView viewModeText = (TextView)navigationSettings
                    .findViewById(R.id.navigation_settings_view_mode_text);
            // Only mode 1 shows the 2D label; every other mode value, including 0, shows 3D.
            if (mode == 1) {
                // 2D VIEW
                viewModeText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_2d, 0, 0);
                viewModeText.setTag(Integer.valueOf(R.drawable.ic_2d));
                viewModeText.setText(res.getString(R.string.navigate_settings_2d_view));
            } else {
                // 3D VIEW
                viewModeText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_3d, 0, 0);
                viewModeText.setTag(Integer.valueOf(R.drawable.ic_3d));
                viewModeText.setText(res.getString(R.string.navigate_settings_3d_view));
            }
        }
    }

    /**
     * updates views that depends on free drive/navigation
     */
    public void setButtonsRelatedToFreeDriveOrNavigation() {
        // There is no null check here, unlike the sibling setters, so navigationSettings must
        // already be inflated.
        TextView panningOverviewButton = ((TextView)navigationSettings
                .findViewById(R.id.navigation_settings_panning_overview_text));
        TextView overviewUpdateMobileSpeedcamsButton = ((TextView)navigationSettings
                .findViewById(R.id.navigation_settings_overview_update_text));
        TextView roadBlockUpdateButtons = ((TextView)navigationSettings
                .findViewById(R.id.navigation_settings_roadblock_update_text));
        RelativeLayout roadBlockUpdateButtonsLayout = ((RelativeLayout)navigationSettings
                .findViewById(R.id.navigation_settings_roadblock_update_button));
        TextView reportButton = ((TextView)navigationSettings
                .findViewById(R.id.navigation_settings_report_text));
        RelativeLayout overviewUpdateMobileSpeedcamsButtonLayout = ((RelativeLayout)navigationSettings
                .findViewById(R.id.navigation_settings_overview_update_button));
        // The two orientation values lay out different buttons. Overview and update labels
        // therefore land on different views: the panning and roadblock buttons for 2, the
        // overview-update and report buttons otherwise.
        if (2 == ForeverMapUtils.getBasicScreenOrientation()) {
            if (!FREE_DRIVE_MODE) {
                // navigation
                panningOverviewButton.setCompoundDrawablesWithIntrinsicBounds(0,
                        R.drawable.ic_overview, 0, 0);
                panningOverviewButton.setText(R.string.overview_label);
            } else {
                // freeDrive
                panningOverviewButton.setCompoundDrawablesWithIntrinsicBounds(0,
                        R.drawable.ic_panning, 0, 0);
                panningOverviewButton.setText(R.string.navigate_settings_panning);
                if (speedCamsEnabled) {
                    roadBlockUpdateButtons.setCompoundDrawablesWithIntrinsicBounds(0,
                            R.drawable.ic_update_speedcams, 0, 0);
                } else {
                    // Disabled speedcam update: the button is made unclickable and its look is
                    // greyed. Re-enabling relies on the panel being inflated again.
                    roadBlockUpdateButtonsLayout.setClickable(false);
                    roadBlockUpdateButtonsLayout.setBackgroundResource(R.color.white);
                    roadBlockUpdateButtons.setCompoundDrawablesWithIntrinsicBounds(0,
                            R.drawable.ic_update_speedcams_inact, 0, 0);
                    roadBlockUpdateButtons.setTextColor(res
                            .getColor(R.color.navigate_unhighlighted_text));
                }
                roadBlockUpdateButtons.setText(R.string.update_label);
            }
        } else {
            if (!FREE_DRIVE_MODE) {
                // navigation
                overviewUpdateMobileSpeedcamsButton.setCompoundDrawablesWithIntrinsicBounds(0,
                        R.drawable.ic_overview, 0, 0);
                overviewUpdateMobileSpeedcamsButton.setText(R.string.overview_label);
            } else {
                // free Drive
                if (speedCamsEnabled) {
                    overviewUpdateMobileSpeedcamsButton.setCompoundDrawablesWithIntrinsicBounds(0,
                            R.drawable.ic_update_speedcams, 0, 0);
                } else {
                    overviewUpdateMobileSpeedcamsButtonLayout.setBackgroundResource(R.color.white);
                    overviewUpdateMobileSpeedcamsButtonLayout.setClickable(false);
                    overviewUpdateMobileSpeedcamsButton.setCompoundDrawablesWithIntrinsicBounds(0,
                            R.drawable.ic_update_speedcams_inact, 0, 0);
                    overviewUpdateMobileSpeedcamsButton.setTextColor(res
                            .getColor(R.color.navigate_unhighlighted_text));
                }
                reportButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_speedcam, 0,
                        0);
                reportButton.setText(R.string.speedcams_label);
                overviewUpdateMobileSpeedcamsButton.setText(R.string.update_label);
            }
        }
        if (FREE_DRIVE_MODE) {
            ((TextView)navigationSettings.findViewById(R.id.navigation_settings_route_info_text))
                    .setText(res.getString(R.string.info_label));
        }
        // This runs after the orientation branches and overrides the roadblock button they may
        // have set. It only greys the button; nothing here restores clickability or colour. That
        // is why a freshly inflated panel is expected, as inflateSettingsMode provides.
        if (NAVIGATION_DESTINATION_REACHED) {
            roadBlockUpdateButtonsLayout.setClickable(false);
            roadBlockUpdateButtonsLayout.setBackgroundResource(R.color.white);
            roadBlockUpdateButtons.setCompoundDrawablesWithIntrinsicBounds(0,
                    R.drawable.ic_roadblock_inact, 0, 0);
            roadBlockUpdateButtons.setTextColor(res
                    .getColor(R.color.navigate_unhighlighted_text));
        }
        // This runs last, so in free drive with orientation 1 the roadblock button is relabelled
        // as a map bug. Any greying applied by the destination-reached block above is kept.
        if (FREE_DRIVE_MODE && 1 == ForeverMapUtils.getBasicScreenOrientation()) {
            roadBlockUpdateButtons.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_bug, 0,
                    0);
            roadBlockUpdateButtons.setText(R.string.map_bug);
        }
    }

    /**
     * The heights below are in dp. Orientation 2 uses 60, or 80 on large and xlarge screens.
     * Otherwise the heights are 100 on xlarge, 150 on large and 130 on the rest. The (int) cast
     * drops any fraction of the pixel value.
     */
    public void setMenuOptionsHeight() {
        if (menuOptions != null) {
            RelativeLayout.LayoutParams params;
            if (2 == ForeverMapUtils.getBasicScreenOrientation()) {
                if ((BaseActivity.currentActivity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) != Configuration.SCREENLAYOUT_SIZE_LARGE
                        && (BaseActivity.currentActivity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) != Configuration.SCREENLAYOUT_SIZE_XLARGE) {
                    params = new RelativeLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT, (int)ForeverMapUtils.dipToPix(
                                    60, BaseActivity.currentActivity));
                } else {
                    params = new RelativeLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT, (int)ForeverMapUtils.dipToPix(
                                    80, BaseActivity.currentActivity));
                }
            } else {
                if ((BaseActivity.currentActivity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
                    params = new RelativeLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT, (int)ForeverMapUtils.dipToPix(
                                    100, BaseActivity.currentActivity));
                } else if ((BaseActivity.currentActivity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
                    params = new RelativeLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT, (int)ForeverMapUtils.dipToPix(
                                    150, BaseActivity.currentActivity));
                } else {
                    params = new RelativeLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT, (int)ForeverMapUtils.dipToPix(
                                    130, BaseActivity.currentActivity));
                }
            }
            // New params replace the old ones, so the rule placing the menu below the top bar must
            // be added again.
            params.addRule(RelativeLayout.BELOW, topBar.getId());
            menuOptions.setLayoutParams(params);
        }
    }

	/**
	 * Adjust current and next advices height, automatically
	 */
	public void setCurrentAndNextAdvicesHeight() {
		logToNaviFile("set current and next advice height");

		// Free drive has no advice panels, so nothing is resized there.
		if (!FREE_DRIVE_MODE) {
			RelativeLayout.LayoutParams currentAdviceImageLayout;
			RelativeLayout.LayoutParams nextAdviceImageLayout;

			// All sizes below are in dp and converted to pixels. Large and xlarge screens get
			// bigger icons; for example, when the value is not 2, the current advice is 125 dp
			// instead of 100 dp.
			if (2 == ForeverMapUtils.getBasicScreenOrientation()) {
				if ((BaseActivity.currentActivity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE ||
						(BaseActivity.currentActivity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
					// Every call inflates a new next-advice panel and adds it to layout_root. Only
					// small/normal screens with orientation value 2 place it beside the current
					// advice; all others place it below.
					initializeNextAdvicePanelAndContent(true);

					currentAdviceImageLayout = new RelativeLayout.LayoutParams((int) ForeverMapUtils.dipToPix(85, BaseActivity.currentActivity), (int) ForeverMapUtils
							.dipToPix(85, BaseActivity.currentActivity));

					nextAdviceImageLayout = new RelativeLayout.LayoutParams((int) ForeverMapUtils.dipToPix(60, BaseActivity.currentActivity), (int) ForeverMapUtils
							.dipToPix(60, BaseActivity.currentActivity));
					nextAdviceImageLayout.setMargins((int) ForeverMapUtils.dipToPix(15, BaseActivity.currentActivity), 0, 0, 0);
				} else {
					initializeNextAdvicePanelAndContent(false);

					currentAdviceImageLayout = new RelativeLayout.LayoutParams((int) ForeverMapUtils.dipToPix(60, BaseActivity.currentActivity), (int) ForeverMapUtils
							.dipToPix(60, BaseActivity.currentActivity));

					nextAdviceImageLayout = new RelativeLayout.LayoutParams((int) ForeverMapUtils.dipToPix(50, BaseActivity.currentActivity), (int) ForeverMapUtils
							.dipToPix(50, BaseActivity.currentActivity));
					nextAdviceImageLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
				}
			} else {

				if ((BaseActivity.currentActivity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE ||
						(BaseActivity.currentActivity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
					initializeNextAdvicePanelAndContent(true);

					currentAdviceImageLayout = new RelativeLayout.LayoutParams((int) ForeverMapUtils.dipToPix(125, BaseActivity.currentActivity), (int) ForeverMapUtils
							.dipToPix(125, BaseActivity.currentActivity));

					nextAdviceImageLayout = new RelativeLayout.LayoutParams((int) ForeverMapUtils.dipToPix(75, BaseActivity.currentActivity), (int) ForeverMapUtils
							.dipToPix(75, BaseActivity.currentActivity));
					nextAdviceImageLayout.setMargins((int) ForeverMapUtils.dipToPix(25, BaseActivity.currentActivity), 0, 0, 0);
				} else {
					initializeNextAdvicePanelAndContent(true);

					currentAdviceImageLayout = new RelativeLayout.LayoutParams((int) ForeverMapUtils.dipToPix(100, BaseActivity.currentActivity), (int) ForeverMapUtils
							.dipToPix(100, BaseActivity.currentActivity));

					nextAdviceImageLayout = new RelativeLayout.LayoutParams((int) ForeverMapUtils.dipToPix(50, BaseActivity.currentActivity), (int) ForeverMapUtils
							.dipToPix(50, BaseActivity.currentActivity));
					nextAdviceImageLayout.setMargins((int) ForeverMapUtils.dipToPix(25, BaseActivity.currentActivity), 0, 0, 0);
				}
			}

			currentAdviceImageLayout.addRule(RelativeLayout.CENTER_VERTICAL);

			if (currentAdviceImage != null) {
				currentAdviceImage.setLayoutParams(currentAdviceImageLayout);
			}
			// searchingForGPSPanel has no null check, so it must already exist. It receives the
			// same layout as the current advice icon, so the GPS icon matches its size.
			View searchingForGPSImageView = searchingForGPSPanel.findViewById(R.id.image_gps);
			searchingForGPSImageView.setLayoutParams(currentAdviceImageLayout);

			if (nextAdviceImageView != null) {
				nextAdviceImageView.setLayoutParams(nextAdviceImageLayout);
			}

			if (isNextAdviceVisible && topNextNavigationPanel != null) {
				// Repeats the placement chosen above for a visible next advice: a 90 dp square
				// aligned right, or a full-width 60 dp strip below the current advice panel.
				if (2 == ForeverMapUtils.getBasicScreenOrientation() && ((BaseActivity.currentActivity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL
						|| (BaseActivity.currentActivity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL)) {
					RelativeLayout.LayoutParams nextAdvicePanelLayout = new RelativeLayout.LayoutParams((int) ForeverMapUtils.dipToPix(90, BaseActivity.currentActivity),
							(int) ForeverMapUtils.dipToPix(90, BaseActivity.currentActivity));

					nextAdvicePanelLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					topNextNavigationPanel.setLayoutParams(nextAdvicePanelLayout);
				} else {
					RelativeLayout.LayoutParams nextAdvicePanelLayout = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.MATCH_PARENT, (int) ForeverMapUtils.dipToPix(60, BaseActivity.currentActivity));
					nextAdvicePanelLayout.addRule(RelativeLayout.BELOW, R.id.navigation_current_advice_panel);
					topNextNavigationPanel.setLayoutParams(nextAdvicePanelLayout);
				}

			}

		}

	}

	/**
	 * Set the next advice panel and its content
	 *
	 * @param isNextAdviceBelowCurrentAdvice
	 *            depending on the screen size, the next advice panel can be below the current advice panel or on the right side
	 */
	public void initializeNextAdvicePanelAndContent(boolean isNextAdviceBelowCurrentAdvice) {
		topNextNavigationPanel = (ViewGroup) BaseActivity.currentActivity.getLayoutInflater().inflate(R.layout.element_navigation_next_advice_panel, null, false);

		RelativeLayout.LayoutParams nextAdvicePanelParams = null;
		if (isNextAdviceBelowCurrentAdvice) {
			nextAdvicePanelParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) ForeverMapUtils.dipToPix(60, BaseActivity.currentActivity));
			nextAdvicePanelParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			nextAdvicePanelParams.setMargins(0, 0, 0, 0);
		} else {
			nextAdvicePanelParams = new RelativeLayout.LayoutParams((int) ForeverMapUtils.dipToPix(90, BaseActivity.currentActivity), (int) ForeverMapUtils.dipToPix(90, BaseActivity.currentActivity));
			nextAdvicePanelParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		}
		((RelativeLayout) BaseActivity.currentActivity.findViewById(R.id.layout_root)).addView(topNextNavigationPanel, nextAdvicePanelParams);

		// The new panel starts hidden. The child views are looked up before setNextAdviceFields so
		// that it fills the new panel's views.
		topNextNavigationPanel.setVisibility(View.GONE);
		nextAdviceDistanceTextView = (TextView) topNextNavigationPanel.findViewById(R.id.next_advice_distance_text);
		nextAdviceStreetNameTextView = (TextView) topNextNavigationPanel.findViewById(R.id.next_advice_street_name_text);
		nextAdviceImageView = (ImageView) topNextNavigationPanel.findViewById(R.id.next_image_turn_advice);

		nextAdviceStreetNameTextView.setTypeface(Typeface.createFromAsset(BaseActivity.currentActivity.getAssets(), "Roboto-Condensed.ttf"));
		setNextAdviceFields();
	}

	/**
	 * Starts the timer for the main navigation screen, which ends when it's stopped by any user action or when one of
	 * the countdownTimers' onFinish methods are executed
	 *
	 * @param taskType the type of the task that is needed to be run on timer end
	 */
	private void startCounterForNavigationScreen(final byte taskType) {
		// Task types: 0 hides the disclaimer, 1 cancels tapping mode, 2 auto-starts navigation
		// with the visible countdown bar, and 3 reaches the destination. Only a start with no
		// timer running shows the bar and handles types 0 and 2.
		if (countDownTimer == null) {
			if (taskType == 2) {
				fadeInWithoutListener(alternateRoutesCountdownBar);
				((TextView) alternateRoutesCountdownBar.findViewById(R.id.description)).setText(BaseActivity.currentActivity.getResources().getString(
						R.string.navigate_auto_start_label));
				((TextView) alternateRoutesCountdownBar.findViewById(R.id.time_measurement)).setText(R.string.second_label);
				alternateRoutesCountdownBar.findViewById(R.id.time_measurement).setVisibility(View.VISIBLE);
				alternateRoutesCountdownBar.findViewById(R.id.remaining_time).setVisibility(View.VISIBLE);
			}

			int taskDuration;
			if (taskType == 3) {
				// Type 3 is a short 3000 ms delay. All other types wait 10000 ms, with a tick
				// every 1000 ms.
				taskDuration = 3000;
			} else {
				taskDuration = 10000;
			}

			countDownTimer = new CountDownTimer(taskDuration, 1000) {

				@Override
				public void onTick(long l) {
					if (taskType == 2 && alternateRoutesCountdownBar != null) {
						TextView remainingTime = ((TextView) alternateRoutesCountdownBar.findViewById(R.id.remaining_time));
						if (remainingTime != null) {
							// Integer division truncates, so 9999 ms left shows "9". The bar
							// therefore counts 9 down to 1 rather than starting at 10.
							remainingTime.setText("" + l / 1000);
						}
					}
				}

				@Override
				public void onFinish() {
					// The reference is cleared before the task runs. The task can then start a new
					// counter, and stopCounterForMainDriveScreen does not act on a timer that has
					// already finished.
					countDownTimer = null;

					if (taskType == 2) {
						if (BaseActivity.currentActivity instanceof MapWorkflowActivity) {
							startNavigation();
						}
					} else if (taskType == 1) {
						// Tapping mode is only cancelled while a navigation is still under way and
						// the destination has not been reached.
						if (!NAVIGATION_DESTINATION_REACHED && NAVIGATION_DRIVE_MODE) {
							cancelTappingMode();
						}
					} else if (taskType == 0) {
						cancelNoPositionAndNavigationDisclaimer();
					} else if (taskType == 3) {
						reachDestination();
					}
				}
			}.start();
		} else {
			// A timer already exists here, so the field is pointed at a new one. This path has no
			// tick display, and only types 1 and 3 do anything when it finishes.
			int timeToFinish;
			if (taskType == 3) {
				timeToFinish = 3000;
			} else {
				timeToFinish = 10000;
			}
			countDownTimer = new CountDownTimer(timeToFinish, 1000) {
				@Override
				public void onTick(long l) {
				}

				@Override
				public void onFinish() {
					countDownTimer = null;

					if (taskType == 1) {
						if (!NAVIGATION_DESTINATION_REACHED && NAVIGATION_DRIVE_MODE) {
							cancelTappingMode();
						}
					} else if (taskType == 3) {
						reachDestination();
					}
				}
			}.start();

		}
	}

	/**
	 * Stops and resets the main drive screen counter
	 */
	public void stopCounterForMainDriveScreen() {
		// UI refresh happens only when a running timer was actually cancelled. It is skipped while
		// the ferries screen is up.
		if (countDownTimer != null) {
			countDownTimer.cancel();
			countDownTimer = null;

			if (!FERRIES_SCREEN) {
				updateUIAfterStoppingCounter();
			}
		}
	}

	/**
	 * Initializes the gps timeout thread
	 */
	private void initializeGPSThread() {

		// Polls every 5000 ms until gpsThreadCondition is cleared or navigation finishes. Both
		// flags are volatile, so changes made on other threads are seen by this loop. gpsPosition
		// must be non-null before the thread starts.
		gpsTimeOutThread = new Thread(new Runnable() {
			@Override
			public void run() {
				while (gpsThreadCondition && !navigationFinished) {
					// since location updates should already have arrived,
					// check if they are late

					int deltaTime = (!gpsPosition.getProvider().equals(LocationManager.GPS_PROVIDER) && !gpsPosition.getProvider().equals("fused")) ? 15000 : 10000;
					// Position is stale after 15000 ms for providers other than GPS and "fused",
					// and after 10000 ms for those two. With the 5000 ms poll, the panel can
					// appear up to about 5 s after that limit.
					if (System.currentTimeMillis() - lastGpsUpdateTime > deltaTime) {

						// Views may only be changed on the UI thread, so the panel switch is
						// posted there.
						BaseActivity.currentActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {

								gpsIsWorking = false;
								// show the searching for GPS panel
								if (!SETTINGS_MODE && !PANNING_MODE && !TAPPING_MODE && !OVERVIEW_MODE &&
										postNavigationScreen.getVisibility() != View.VISIBLE && !ROUTE_INFO_MODE
										&& !ROADBLOCK_MODE && !MAIN_REPORT_MODE && !reRoutingStarted) {
									removeBottomAndLeftPanels();

									if (!FREE_DRIVE_MODE) {
										removeTopPanels();
										removeBottomPanels();
										setCurrentAndNextAdvicesHeight();
									} else {
										fadeOutWithoutListener(freeDriveCurrentStreetPanel);
										setFreeDrivePanelsParams();
									}

									fadeInWithoutListener(searchingForGPSPanel);
									setLoadingIndicatorBottomOrAboveETAPossition();
									setDebugOverlayPosition(R.id.navigation_gps_panel);
									if (!mapApp.isNavigationFirstTime() || !mapApp.isFreeDriveFirstTime()) {
										searchingForGPSPanel.bringToFront();
									}
									showDropShadow(false);
								}
							}
						});
					}

					try {
						Thread.sleep(5000);
					} catch (InterruptedException exp) {
						// An interrupt does not end the loop. Only the two flags do.
						exp.printStackTrace();
					}
				}
			}
		});
	}

	/**
	 * Hides the No position and Navigation disclaimer
	 */
	public void cancelNoPositionAndNavigationDisclaimer() {
		if (DRIVE_MODE) {
			if (!FREE_DRIVE_MODE) {
				// navigation
				mapApp.setNavgationFirstTimePassed();

				if (isNextAdviceVisible && topCurrentNavigationPanel != null) {
					topCurrentNavigationPanel.bringToFront();
				}

			} else {
				// free drive
				if (freeDriveStartedFromMenu) {
					mapApp.setFreeDriveFirstTimePassed();
					freeDriveStartedFromMenu = false;
				}
			}
		} else {
			// Outside drive mode this only ends the waiting-for-GPS state. The keep-screen-on flag
			// follows the "allowScreenTimeout" preference exactly as written.
			WAITING_FOR_GPS_MODE = false;
			if (preferences.getBooleanPreference("allowScreenTimeout")) {
				BaseActivity.currentActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			} else {
				BaseActivity.currentActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		}
        // Inflated when missing so the hide and remove below always have a view to act on.
        if (null == noPositionAndNavigationDisclaimer) {
            noPositionAndNavigationDisclaimer = (ViewGroup) BaseActivity.currentActivity.getLayoutInflater().inflate(R.layout.disclaimer_screen_first_start_activity, null, false);
        }

		if (null != noPositionAndNavigationDisclaimer) {

			noPositionAndNavigationDisclaimer.setVisibility(View.GONE);
		}
		// The disclaimer is only removed from the layout once both the navigation and the free
		// drive first-time flags have passed. Until then it stays attached but hidden.
		if (!mapApp.isNavigationFirstTime() && !mapApp.isFreeDriveFirstTime()) {

			RelativeLayout parentLayout = (RelativeLayout) BaseActivity.currentActivity.findViewById(R.id.layout_root);

			if (parentLayout != null) {
				parentLayout.removeView(noPositionAndNavigationDisclaimer);
			}
		}

		stopCounterForMainDriveScreen();
	}

	/**
	 * Returns the navigation current distance
	 */
	public long getNavigationCurrentDistance() {
		return navigationCurrentDistance;
	}

	/**
	 * Stops the counter, marks the navigation as finished and exits drive mode
	 */
	private void exitNavigationWhenNotificationsFinish() {

		stopCounterForMainDriveScreen();
		// Set before exiting so the GPS timeout loop stops on its next check.
		navigationFinished = true;

		BaseActivity.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				exitDriveMode();
			}
		});
	}

	/**
	 * Blocks the notifications until the navigation UI load complete or the
	 * specific timeout elapses
	 */
	private void blockNotificationWhileNavigationUILoading() {
		// Waits in 10 ms steps until the navigation UI reports itself loaded, but gives up after
		// 10000 ms and returns even if it never loaded. Interrupts are ignored and the loop keeps
		// going, so only the flag or the timeout ends it.
		long timeStartBlock = System.currentTimeMillis();
		while (!navigationUILoaded && (System.currentTimeMillis() - timeStartBlock) < 10000) {
			// wait() must hold this object's monitor. It also releases the monitor while waiting,
			// so other synchronized code on this instance can run between checks.
			synchronized (this) {
				try {
					Logging.writeLog("NavigationWorkflow", "Wait for navigation UI to complete !!!", Logging.LOG_DEBUG);
					wait(10);
				} catch (InterruptedException ignored) {
				}
			}
		}
	}

	/**
	 * Initialize the route cells with some default fields and start the
	 * animations for spinner
	 */
	public void animateCells() {
		// The first cell starts selected and shows fake progress instead of a spinner. The other
		// two spin until updateCell stops them.
		initializeCell(firstCell, true);
		firstCell.setBackgroundResource(R.drawable.ab_transparent_light_holo_selected);
		firstCell.findViewById(R.id.spinner).setVisibility(View.GONE);
		firstCell.findViewById(R.id.first_fake_progress_holder).setVisibility(View.VISIBLE);

		ArrayList<ImageView> spinners = new ArrayList<>();
		spinners.add((ImageView) secondCell.findViewById(R.id.spinner));
		spinners.add((ImageView) thirdCell.findViewById(R.id.spinner));
		for (ImageView imageSpin : spinners) {
			Animation anim = AnimationUtils.loadAnimation(BaseActivity.currentActivity, R.anim.map_loading_rotate);
			// Overrides the resource duration, so one rotation takes 1500 ms.
			anim.setDuration(1500);

			imageSpin.setVisibility(View.VISIBLE);
			imageSpin.clearAnimation();
			imageSpin.startAnimation(anim);
		}
		initializeCell(secondCell, false);
		initializeCell(thirdCell, false);
	}

	/**
	 * Performed when user taps on a route cell
	 *
	 * @param v
	 *            The cell that is tapped
	 */
	public void setCellSelected(View v) {
		// Tapping the already selected cell does nothing. The very first selection only colours
		// the cell and starts no countdown.
		if (previousAlternative != v) {
			if (previousAlternative != null) {
				// unselect previous one
				setColors(previousAlternative, false);

				// CLICKED_ROUTE_ID is used as an index into routeIds, so it must stay below the
				// list size.
				if (showAvoidFerriesScreen(preferences.getBooleanPreference("avoidFerries"), routeIds.get(CLICKED_ROUTE_ID))) {
					initAvoidFerriesScreen();
				}
				// The auto-start countdown restarts only after every route is calculated.
				// FERRIES_SCREEN is read after the ferries screen may have been set up, so that
				// screen suppresses the countdown.
				if (allRoutesCalculated) {
					if (countDownTimer != null) {
						stopCounterForMainDriveScreen();
					}

					if (!FERRIES_SCREEN) {
						startCounterForNavigationScreen((byte) 2);
					}
				}
			}
			// select current cell
			setColors(v, true);
			previousAlternative = v;
		}
	}

	/**
	 * Updates the cell with the new data upon calculation completion
	 *
	 * @param cell
	 *            the updated cell
	 * @param time
	 *            route time
	 * @param distance
	 *            route distance
	 */
	public void updateCell(View cell, String time, String distance) {
		TextView routeTime = (TextView) cell.findViewById(R.id.time_text);
		TextView routeDistance = (TextView) cell.findViewById(R.id.distance_text);
		ImageView spinner = (ImageView) cell.findViewById(R.id.spinner);

		spinner.clearAnimation();
		spinner.setVisibility(View.GONE);

		// display the hidden cell content
		cell.findViewById(R.id.text_holder).setVisibility(View.VISIBLE);
		routeTime.setVisibility(View.VISIBLE);
		routeDistance.setVisibility(View.VISIBLE);

		routeTime.setText(time);
		routeDistance.setText(distance);

		// numberOfRoutes counts the routes finished so far, including this cell. At 1 or 2 the
		// fake progress moves to the next cell; at 3 it is simply hidden. Any other value only
		// fills in the text.
		switch (numberOfRoutes) {
			case 1:
				cell.findViewById(R.id.first_fake_progress_holder).setVisibility(View.GONE);

				ImageView spinnerNextCell = (ImageView) secondCell.findViewById(R.id.spinner);
				spinnerNextCell.clearAnimation();
				spinnerNextCell.setVisibility(View.GONE);

				secondCell.findViewById(R.id.second_fake_progress_holder).setVisibility(View.VISIBLE);
				currentPercentage = (TextView) secondCell.findViewById(R.id.progress);
				updateFakeProgressIndicators();
				break;
			case 2:
				cell.findViewById(R.id.second_fake_progress_holder).setVisibility(View.GONE);

				ImageView lastSpinner = (ImageView) thirdCell.findViewById(R.id.spinner);
				lastSpinner.clearAnimation();
				lastSpinner.setVisibility(View.GONE);

				thirdCell.findViewById(R.id.third_fake_progress_holder).setVisibility(View.VISIBLE);

				currentPercentage = (TextView) thirdCell.findViewById(R.id.progress);
				updateFakeProgressIndicators();
				break;

			case 3:
				cell.findViewById(R.id.third_fake_progress_holder).setVisibility(View.GONE);
				break;
		}
	}

	/**
	 * Method that initializes the route cell in it's default state
	 *
	 * @param cell
	 *            the cell to be updated
	 * @param setSelected
	 *            flag indicated if the cell is selected or not
	 */
	public void initializeCell(View cell, boolean setSelected) {
		cell.setVisibility(View.VISIBLE);
		setColors(cell, setSelected);

		// Time and distance stay hidden until updateCell fills them in.
		cell.findViewById(R.id.time_text).setVisibility(View.GONE);
		cell.findViewById(R.id.distance_text).setVisibility(View.GONE);
	}

	public void setColors(View convertView, boolean selected) {
		if (selected) {
			convertView.findViewById(R.id.text_holder).setBackgroundResource(R.drawable.ab_transparent_light_holo_selected);
			((TextView) convertView.findViewById(R.id.text_holder).findViewById(R.id.time_text)).setTextColor(res.getColor(R.color.white));
			((TextView) convertView.findViewById(R.id.text_holder).findViewById(R.id.distance_text)).setTextColor(res.getColor(R.color.alternate_selected_text));
		} else {
			// Only the unselected state resets the row background itself, not just the text
			// holder.
			convertView.setBackgroundResource(R.drawable.ab_transparent_light_holo);
			convertView.findViewById(R.id.text_holder).setBackgroundResource(R.drawable.ab_transparent_light_holo);
			((TextView) convertView.findViewById(R.id.text_holder).findViewById(R.id.time_text)).setTextColor(res.getColor(R.color.alternate_blue_text));
			((TextView) convertView.findViewById(R.id.text_holder).findViewById(R.id.distance_text)).setTextColor(res.getColor(R.color.alternate_gray_text));
		}
	}

	private void updateFakeProgressIndicators() {
		// The same value drives both the percentage text and the bottom bar.
		currentPercentage.setText("" + fakeProgress);
		bottomProgressBar.setProgress(fakeProgress);
	}

	private void setBottomProgressVisiblity(boolean shouldBeVisible) {
		alternateRoutesCountdownBar.findViewById(R.id.loading_label).setVisibility(shouldBeVisible ? View.VISIBLE : View.GONE);
		bottomProgressBar.setVisibility(shouldBeVisible ? View.VISIBLE : View.GONE);
	}

	/**
	 * state is a view id. The debug overlay is placed below that view, and only in debug mode.
	 */
	public void setDebugOverlayPosition(int state) {
		if (ForeverMapUtils.isAppInDebugMode()) {
			RelativeLayout debugOverlay = (RelativeLayout) BaseActivity.currentActivity.findViewById(R.id.debug_overlay);
			RelativeLayout.LayoutParams paramsDebug = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			paramsDebug.addRule(RelativeLayout.BELOW, state);

			// add layout rule only if it exists, (the debug mode is on)
			if (debugOverlay != null) {
				debugOverlay.setLayoutParams(paramsDebug);
			}
		}
	}

	private void logToFile(String data) {
		if (ForeverMapUtils.isAppInDebugMode()) {
			try {
				// Appends to external storage, and only in debug mode. A write failure is printed
				// and otherwise ignored.
				PrintWriter pw = new PrintWriter(new FileWriter(Environment.getExternalStorageDirectory() + "/positions.log", true));
				pw.append(data + "\n");
				pw.flush();
				pw.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public void logToNaviFile(String data) {
		if (ForeverMapUtils.isAppInDebugMode()) {
			try {
				PrintWriter pw = new PrintWriter(new FileWriter(Environment.getExternalStorageDirectory() + "/navi.log", true));
				// Each line is prefixed with the day, month and time.
				pw.append(DateFormat.format("dd-MM hh:mm:ss", System.currentTimeMillis()) + " " + data + "\n");
				pw.flush();
				pw.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Method used for making visible speed camera confirmation panels.
	 * 
	 * @param isBackendCameraAvailable
	 *           flag passed on to the speed camera confirmation thread
	 */
	public void showSpeedCamConfirmationPanels(final boolean isBackendCameraAvailable) {
		logToNaviFile("show speed cam confirmation panels");

		isDefaultTopPanelBackgroundColor = false;
		// Restores the map type saved before the speed cam advice changed the colours.
		currentMapType = previousMapType;
		// && binds tighter than ||. Outside free drive this needs the current camera type to be 1.
		// In free drive it needs the previous type to be 1 and the mobile confirmation flag to
		// still be set.
		if (currentSpeedCamType == 1 && !FREE_DRIVE_MODE || FREE_DRIVE_MODE && prevSpeedCamType == 1 && mayShowMobileSpeedCamConfirmationPanels) {
			if (NetworkUtils.isApplicationInOnlineStatus(BaseActivity.currentActivity) && NetworkUtils.isInternetAvailable(BaseActivity.currentActivity)) {
				// At most one confirmation thread runs at a time, so a second call while it is
				// alive starts nothing.
				if ((speedCamConfirmationThread == null) || (!speedCamConfirmationThread.isAlive())) {
					speedCamConfirmationThread = new SpeedCamConfirmationThread(isBackendCameraAvailable);
					speedCamConfirmationThread.start();
				}
			} else {
				// When offline or without internet, no confirmation is asked for and the panels
				// are restored at once.
				changeUIAfterSpeedCamConfirmation();
			}
		} else {
			// Cameras that don't need confirmation go straight to restoring the panels.
			changeUIAfterSpeedCamConfirmation();
		}
	}

	/**
	 * Method used for sending speed camera report confirmation.
	 * 
	 * @param status
	 *           the status of the report (1 - confirm, 0 - false report)
	 */
	public void sendSpeedCamConfirmation(byte status) {
		logToNaviFile("send speed cam confirmation, status = " + status);
		SendSpeedcamReportTask sendSpeedcamReport;
		// In free drive the report goes out for the previous camera id. Clearing the flag lets
		// that camera be reported only once.
		if (FREE_DRIVE_MODE && mayShowMobileSpeedCamConfirmationPanels) {
			mayShowMobileSpeedCamConfirmationPanels = false;

			// Only the camera id and the status differ between the two reports.
			sendSpeedcamReport = new SendSpeedcamReportTask(false, 0, 0, 0, 0, (byte) 0, 0, previousSpeedCamId, status, 0);
		} else {
			sendSpeedcamReport = new SendSpeedcamReportTask(false, 0, 0, 0, 0, (byte) 0, 0, currentSpeedCamId, status, 0);
		}
		sendSpeedcamReport.execute();
		// The report task runs on its own, so the UI is reset without waiting for the send to
		// finish.
		changeUIAfterSpeedCamConfirmation();
	}

	/** Method used for dismissing a speed cam by sending a false report */
	public void dismissSpeedCam() {
		// A false report is sent only while the confirmation panels are showing. Otherwise nothing
		// happens.
		if (speedCamConfirmation) {
			sendSpeedCamConfirmation((byte) 0);
		}
	}

	/** Method used for handling click on the left bottom button of the navigation UI. The action performed by this button depends on the current panels visible. */
	public void handlePressOnLeftBottomPanel() {
		// The same button confirms a camera during confirmation and otherwise plays the speed
		// limit.
		if (speedCamConfirmation) {
			// send confirmation of a speed camera
			sendSpeedCamConfirmation((byte) 1);
		} else {
			// play speed limit
			navigationManager.playSpeedLimit();
		}
	}

	/** Method used for changing the navigation UI after confirming/dismissing a speed camera. */
	public void changeUIAfterSpeedCamConfirmation() {
		logToNaviFile("change UI after speed cam confirmation");
		// Posted to the UI thread so callers on any thread can trigger it, since views may only be
		// touched there.
		BaseActivity.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Clearing these flags makes the next notifySpeedCamAvailable treat the next
				// camera as a first advice.
				speedCamAvailable = false;
				speedCamConfirmation = false;
				firstSpeedCamAdviceReceived = false;
				if ((speedCamConfirmationThread != null) && (speedCamConfirmationThread.isAlive())) {
					speedCamConfirmationThread.cancel();
					speedCamConfirmationThread = null;
				}
				if ((progressConfirmationThread != null) && (progressConfirmationThread.isAlive())) {
					progressConfirmationThread.cancel();
					progressConfirmationThread = null;
				}
				// Swaps back from the confirmation progress bar set in
				// animateSpeedCamConfirmationProgress to the normal one.
				if (speedCamProgressBar != null) {
					speedCamProgressBar.setVisibility(View.GONE);
					speedCamProgressBar = null;
				}
				if (speedCamPanel != null) {
					speedCamProgressBar = (HoloCircularProgressBar) speedCamPanel.findViewById(R.id.speedcam_progressBar);
				}
				speedCamSpeedText.setVisibility(View.GONE);

				// show dismiss background on the speed cam panel
				speedCamPanel.findViewById(R.id.speedcam_dismiss_background).setVisibility(View.VISIBLE);
				setPanelBackgroundAndTextColour(speedCamPanel, null, false, true, currentMapType, false);
				fadeOutWithoutListener(speedCamPanel);

				setPanelBackgroundAndTextColour(speedLimitPanel, null, false, true, currentMapType, false);
				setPanelBackgroundAndTextColour(currentSpeedPanel, currentSpeedText, false, false, currentMapType, false);
				setPanelBackgroundAndTextColour(null, currentSpeedTextValue, true, false, currentMapType, false);

				// The US uses its own speed sign background.
				if (isUS) {
					speedLimitImage.setImageResource(R.drawable.background_speed_sign_us);
				} else {
					speedLimitImage.setImageResource(R.drawable.background_speed_sign);
				}
				fadeOutWithoutListener(speedCamConfirmationPanel);

				// show the speed limit panel
				if (!PANNING_MODE && !OVERVIEW_MODE && !SETTINGS_MODE && !ROUTE_INFO_MODE && !ROADBLOCK_MODE && !MAIN_REPORT_MODE && DRIVE_MODE) {

					// A limit of 0 is treated as unknown, so the panel is hidden.
					if (speedLimitAvailable && (currentSpeedLimit != 0)) {
						speedLimitImage.setVisibility(View.VISIBLE);
						speedLimitText.setText(String.valueOf(ComputingDistance.getSpeedByUnit(currentSpeedLimit)));
						speedLimitText.setVisibility(View.VISIBLE);
						fadeInWithoutListener(speedLimitPanel);
					} else {
						fadeOutWithoutListener(speedLimitPanel);
					}

					if (!FREE_DRIVE_MODE) {
						fadeInWithoutListener(routeDistancePanel);

						if (ESTIMATED_TIME_PANEL) {
							fadeInWithoutListener(estimatedTimePanel);
						} else {
							fadeInWithoutListener(arrivingTimePanel);
						}
					}
				}

				// Resumes the speed-exceeded alert if the driver is still over the limit and no
				// alert thread is alive.
				if (speedLimitExceeded && ((speedExceededThread == null) || (!speedExceededThread.isAlive()))) {
					speedExceededThread = new SpeedExceededThread(true);
					speedExceededThread.start();
				}

				setCurrentSpeedPanelBackgroundAndTextsColor();

			}
		});
	}

	/**
	 * Method used for updating the speed camera panel when a speed camera is available.
	 * 
	 * @param distance
	 *           the distance according to current location of the user
	 * @param speedCamType
	 *           the type of the speed camera
	 * @param speedSubType
	 *           the subtype of the speed camera
	 * @param speedCamId
	 *           the id of the speed camera
	 * @param speed
	 *           the speed field (if available)
	 */
	public void notifySpeedCamAvailable(int distance, int speedCamType, int speedSubType, final int speedCamId, String speed) {
		// Final copies so the anonymous Runnable can capture the arguments.
		final int speedCamType1 = speedCamType;
		final int speedSubType1 = speedSubType;
		final int distance1 = distance;
		final String speed1 = speed;

		BaseActivity.currentActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				speedCamAvailable = true;
				if (preferences.getBooleanPreference("showSpeedCamInfo")) {
					debugSpeedCamInfoText.setText(" Speedcam ID = " + speedCamId + "; Dist = " + distance1);
				}
				// we don't want to update the progress bar when the speedcam confirmation panel is shown
				if (!speedCamConfirmation) {

					// Only the first advice for a camera sets up the panel, icon and id. Later
					// advices just move the progress bar.
					if (!firstSpeedCamAdviceReceived) {
						isDefaultTopPanelBackgroundColor = false;
						// The speed cam panel colours use this map type until the confirmation
						// panels restore previousMapType.
						currentMapType = SPEEDCAM_STYLE;

						firstSpeedCamAdviceReceived = true;
						currentSpeedCamId = speedCamId;
						currentSpeedCamType = speedCamType1;

						// The icon arrays must exist before they are indexed below.
						initSpeedCamIcons();

						speedCamProgressBar.setVisibility(View.VISIBLE);
						// in the countries of the exception list only a danger zone icon is shown, without the speed of the camera
						if (!Arrays.asList(speedCamCountryExceptions).contains(currentCountryCode)) {
							if (speedCamType1 == 0) {
								// Fixed-camera subtypes are 1-based, so only 1 to 15 are valid and
								// 0 would index out of bounds. Subtype 7 maps to the speed icon,
								// which is why only that subtype shows the speed text.
								speedCamTypeImage.setBackgroundResource(fixedSpeedCamIcons[speedSubType1 - 1]);
								if (speedSubType1 == 7) {
									speedCamSpeedText.setVisibility(View.VISIBLE);
									speedCamSpeedText.setText(speed1);
								} else {
									speedCamSpeedText.setVisibility(View.GONE);
								}
							} else {
								// Mobile-camera subtypes are 0-based, so only 0 to 12 are valid.
								// Subtype 1 maps to the speed icon, the only case that shows the
								// speed text.
								speedCamTypeImage.setBackgroundResource(mobileSpeedCamIcons[speedSubType1]);
								if (speedSubType1 == 1) {
									speedCamSpeedText.setVisibility(View.VISIBLE);
									speedCamSpeedText.setText(speed1);
								} else {
									speedCamSpeedText.setVisibility(View.GONE);
								}
							}
						} else {
							speedCamSpeedText.setVisibility(View.GONE);
							speedCamTypeImage.setBackgroundResource(R.drawable.icon_speedcam_danger_zone);
						}
						// The int is cast to float before dividing, so this is not integer
						// division: 250 m left gives 0.75, 1000 m gives 0.0 and 0 m gives 1.0.
						// Distances above 1000 m give a negative value.
						final float animateTo = (float) (1000 - distance1) / 1000;

						speedCamProgressBar.setProgress(animateTo);
						speedCamTypeImage.setVisibility(View.VISIBLE);
						if (!PANNING_MODE && !OVERVIEW_MODE && !SETTINGS_MODE && !ROUTE_INFO_MODE && !ROADBLOCK_MODE && !MAIN_REPORT_MODE) {
							RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
							// Places the speed cam panel above whichever bottom panel is present.
							if (speedLimitAvailable) {
								params.addRule(RelativeLayout.ABOVE, R.id.navigation_free_drive_speed_limit_panel);
							} else {
								params.addRule(RelativeLayout.ABOVE, R.id.navigation_free_drive_current_speed_panel);
							}
							speedCamPanel.setLayoutParams(params);
							// don't show speed cam panel if the exit button is pressed
							if (!exitNavigationRequested) {
								fadeInWithoutListener(speedCamPanel);
							}
							setCurrentSpeedPanelBackgroundAndTextsColor();
						}
					} else {
						final float animateTo = (float) (1000 - distance1) / 1000;
						speedCamProgressBar.setProgress(animateTo);
					}
				}
			}
		});
	}

	/**
	 * Method used for initializing and starting the animation of the progress bar.
	 * 
	 * @param isBackendCameraAvailable
	 *           flag passed on to the progress thread
	 * */
	public void animateSpeedCamConfirmationProgress(boolean isBackendCameraAvailable) {
		logToNaviFile("animate speed cam confirmation progress");
		// Replaces the normal progress bar with the confirmation bar, starting empty.
		speedCamProgressBar.setVisibility(View.GONE);
		speedCamProgressBar = null;
		speedCamProgressBar = (HoloCircularProgressBar) speedCamPanel.findViewById(R.id.speedcam_progressBar_confirmation);
		speedCamProgressBar.setProgress(0.0f);
		speedCamProgressBar.setVisibility(View.VISIBLE);

		// At most one progress thread runs at a time.
		if ((progressConfirmationThread == null) || (!progressConfirmationThread.isAlive())) {
			progressConfirmationThread = new SpeedCamConfirmationProgressThread(isBackendCameraAvailable);
			progressConfirmationThread.start();
		}
	}

	/**
	 * Method used for removing bottom panels.
	 */
	public void removeBottomPanels() {
		// In overview mode the bottom panels are left untouched.
		if (!OVERVIEW_MODE) {
			fadeOutWithoutListener(routeDistancePanel);

			// ESTIMATED_TIME_PANEL selects which of the two time panels is the visible one.
			if (ESTIMATED_TIME_PANEL) {
				fadeOutWithoutListener(estimatedTimePanel);
			} else {
				fadeOutWithoutListener(arrivingTimePanel);
			}
		}
	}

	/**
	 * Method used for turning the left bottom panels into the speed camera dismiss and confirm buttons.
	 */
	public void changeBottomLeftViews() {
		setCurrentSpeedPanelBackgroundAndTextsColor();

		speedCamSpeedText.setVisibility(View.GONE);
		// hide dismiss background
		speedCamPanel.findViewById(R.id.speedcam_dismiss_background).setVisibility(View.GONE);

		// The speed cam panel becomes the dismiss button and the speed limit panel the confirm
		// button. These match dismissSpeedCam and handlePressOnLeftBottomPanel.
		speedCamPanel.setBackgroundResource(R.color.speedcam_progress);

		speedCamTypeImage.setBackgroundResource(R.drawable.button_dismiss_speedcam);
		if (!PANNING_MODE && !OVERVIEW_MODE && !SETTINGS_MODE && !ROUTE_INFO_MODE && !ROADBLOCK_MODE && !MAIN_REPORT_MODE) {
			speedLimitPanel.setVisibility(View.VISIBLE);
		}
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ABOVE, R.id.navigation_free_drive_speed_limit_panel);
		speedCamPanel.setLayoutParams(params);
		speedLimitPanel.setBackgroundResource(R.color.speedcam_background);
		speedLimitText.setVisibility(View.GONE);
		speedLimitImage.setVisibility(View.GONE);
		speedAlertImage.setImageResource(R.drawable.button_confirm_speedcam);
		speedAlertImage.setVisibility(View.VISIBLE);
	}

	/** Method used for canceling the thread started when the speed limit is exceeded. */
	public void cancelSpeedLimitExceededThred() {
		// Cancels only while the limit is flagged as exceeded.
		if ((speedLimitExceeded) && (speedExceededThread != null) && (speedExceededThread.isAlive())) {
			speedExceededThread.cancel();
			speedExceededThread = null;
		}
	}

	/** Method used for initializing the 2 arrays containing the speed camera icons. */
	private void initSpeedCamIcons() {
		// Indexed by mobile subtype 0 to 12. The order must match the subtype numbering.
		mobileSpeedCamIcons = new int[] { R.drawable.icon_speedcam_other, R.drawable.icon_speedcam_speed, R.drawable.icon_speedcam_red_light, R.drawable.icon_speedcam_weight,
				R.drawable.icon_speedcam_traffic, R.drawable.icon_speedcam_alcohol, R.drawable.icon_speedcam_distance, R.drawable.icon_speedcam_end_of_tailback,
				R.drawable.icon_speedcam_accident, R.drawable.icon_speedcam_roadworks, R.drawable.icon_speedcam_obstacle, R.drawable.icon_speedcam_slippery,
				R.drawable.icon_speedcam_obstructed_view };

		// Indexed by fixed subtype minus one, covering 1 to 15. The order must match the subtype
		// numbering.
		fixedSpeedCamIcons = new int[] { R.drawable.icon_speedcam_distance, R.drawable.icon_speedcam_unknown, R.drawable.icon_speedcam_ramp, R.drawable.icon_speedcam_buslane,
				R.drawable.icon_speedcam_entry_camera, R.drawable.icon_speedcam_crosswalk, R.drawable.icon_speedcam_speed, R.drawable.icon_speedcam_weight,
				R.drawable.icon_speedcam_height, R.drawable.icon_speedcam_speed_and_red_light, R.drawable.icon_speedcam_red_light, R.drawable.icon_speedcam_section,
				R.drawable.icon_speedcam_section_end, R.drawable.icon_speedcam_tunnel, R.drawable.icon_speedcam_overtaking };
	}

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
                                    if (currentMapType == DAY_STYLE) {
                                        setTopPanelsStyle(R.color.white, R.color.black_white_buttons, false);
                                    } else if (currentMapType == SPEEDCAM_STYLE) {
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

    @Override
    public void onVisualAdviceChanged(boolean firstVisualAdviceChanged, boolean secondVisualAdviceChanged, final SKNavigationState navigationState) {
        // The SDK may call this off the UI thread, and the ImageViews below may only be touched on
        // the UI thread.
        BaseActivity.currentActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Stored before the destination check so that they stay current even while updates
                // are blocked. The render methods read these fields, so they must be set before
                // those methods are called.
                currentImageCrossingDescriptor = navigationState.getFirstCrossingDescriptor();
                nextImageCrossingDescriptor = navigationState.getSecondCrossingDescriptor();
                // Once the destination is reached, neither advice image is changed.
                if (!showDestinationReachedFlag) {
                    if (firstVisualAdviceChanged) {
                        // Only whether this is null is used; rendering always writes to a fixed
                        // path.
                        final String currentVisualAdviceFile = navigationState.getCurrentAdviceVisualAdviceFile();

                        if (currentVisualAdviceFile != null) {
                            setCurrentVisualAdviceImage();
                        } else {
                            // INVISIBLE keeps the view's layout space, unlike the GONE used in the
                            // render methods.
                            currentAdviceImage.setVisibility(View.INVISIBLE);
                        }
                    }

                    // if a second visual advice is available, render it as an image and assign it to a PNG file
                    if (secondVisualAdviceChanged) {
                        final String nextVisualAdviceFile = navigationState.getNextAdviceVisualAdviceFile();

                        if (nextVisualAdviceFile != null) {
                            setNextVisualAdviceImage();
                        } else {
                            nextAdviceImageView.setVisibility(View.INVISIBLE);
                        }
                    }
                }
            }
        });
    }

    /**
     * Sets the destination advice image according to the maneuvers panel background
     */
    public void setDestinationIcon() {
        // The cases match those in getVisualAdviceColorAccordingToBackgroundsDrawableColor, so
        // icon and street colours follow the same panel. A new panel colour must be added to both
        // switches.
        switch (currentAdviceBackgroundDrawableId) {
            case R.color.red_panel_night_background:
                currentAdviceImage.setImageResource(R.drawable.icon_destination_advise_red);
                break;
            case R.color.green_panel_day_background:
            case R.color.blue_panel_day_background:
                currentAdviceImage.setImageResource(R.drawable.icon_destination_advise);
                break;
            case R.color.white:
            case R.color.yellow_panel_day_background:
            case R.color.speedcam_progress:
                currentAdviceImage.setImageResource(R.drawable.icon_destination_advise_dark);
                break;
            case R.color.green_panel_night_background:
                currentAdviceImage.setImageResource(R.drawable.icon_destination_advise_green);
                break;
            case R.color.blue_panel_night_background:
                currentAdviceImage.setImageResource(R.drawable.icon_destination_advise_blue);
                break;
            case R.color.yellow_panel_night_background:
                currentAdviceImage.setImageResource(R.drawable.icon_destination_advise_yellow);
                break;
            case R.color.white_default_panel_night_background:
                currentAdviceImage.setImageResource(R.drawable.icon_destination_advise_lightgrey);
                break;
            default:
                currentAdviceImage.setImageResource(R.drawable.icon_destination_advise_dark);
                break;
        }
    }

    /**
     * Gets the {@link SKVisualAdviceColor} based on the maneuvers panel background colour with alpha
     *
     * @param forCurrent whether the colours are for the current advice (true) or the next advice (false)
     * @return {@link SKVisualAdviceColor} based on current colour scheme
     */
    public SKVisualAdviceColor getVisualAdviceColorAccordingToBackgroundsDrawableColor(boolean forCurrent) {
        // Each colour is an RGBA float array with values from 0 to 1. Allowed and forbidden
        // streets use alpha 0.5, which is half opacity. The route street uses alpha 1, so it
        // stands out in the same hue.
        int drawableColorId;
        SKVisualAdviceColor visualAdviceColors = new SKVisualAdviceColor();
        if (forCurrent) {
            drawableColorId = currentAdviceBackgroundDrawableId;
        } else {
            drawableColorId = nextAdviceBackgroundDrawableId;
        }
        switch (drawableColorId) {
            case R.color.red_panel_night_background:
                visualAdviceColors.setAllowedStreetColor(new float[]{1f, 0.525f, 0.486f, 0.5f});
                visualAdviceColors.setForbiddenStreetColor(new float[]{1f, 0.525f, 0.486f, 0.5f});
                visualAdviceColors.setRouteStreetColor(new float[]{1f, 0.525f, 0.486f, 1f});
                break;
            case R.color.green_panel_day_background:
            case R.color.blue_panel_day_background:
                visualAdviceColors.setAllowedStreetColor(new float[]{1f, 1f, 1f, 0.5f});
                visualAdviceColors.setForbiddenStreetColor(new float[]{1f, 1f, 1f, 0.5f});
                visualAdviceColors.setRouteStreetColor(new float[]{1f, 1f, 1f, 1f});
                break;
            case R.color.white:
            case R.color.yellow_panel_day_background:
            case R.color.speedcam_progress:
                visualAdviceColors.setAllowedStreetColor(new float[]{0.2f, 0.2f, 0.2f, 0.5f});
                visualAdviceColors.setForbiddenStreetColor(new float[]{0.2f, 0.2f, 0.2f, 0.5f});
                visualAdviceColors.setRouteStreetColor(new float[]{0.2f, 0.2f, 0.2f, 1f});
                break;
            case R.color.green_panel_night_background:
                visualAdviceColors.setAllowedStreetColor(new float[]{0.439f, 1f, 0.596f, 0.5f});
                visualAdviceColors.setForbiddenStreetColor(new float[]{0.439f, 1f, 0.596f, 0.5f});
                visualAdviceColors.setRouteStreetColor(new float[]{0.439f, 1f, 0.596f, 1f});
                break;
            case R.color.blue_panel_night_background:
                visualAdviceColors.setAllowedStreetColor(new float[]{0.486f, 0.827f, 1f, 0.5f});
                visualAdviceColors.setForbiddenStreetColor(new float[]{0.486f, 0.827f, 1f, 0.5f});
                visualAdviceColors.setRouteStreetColor(new float[]{0.486f, 0.827f, 1f, 1f});
                break;
            case R.color.yellow_panel_night_background:
                visualAdviceColors.setAllowedStreetColor(new float[]{1f, 0.854f, 0.486f, 0.5f});
                visualAdviceColors.setForbiddenStreetColor(new float[]{1f, 0.854f, 0.486f, 0.5f});
                visualAdviceColors.setRouteStreetColor(new float[]{1f, 0.854f, 0.486f, 1f});
                break;
            case R.color.white_default_panel_night_background:
                visualAdviceColors.setAllowedStreetColor(new float[]{0.925f, 0.925f, 0.925f, 0.5f});
                visualAdviceColors.setForbiddenStreetColor(new float[]{0.925f, 0.925f, 0.925f, 0.5f});
                visualAdviceColors.setRouteStreetColor(new float[]{0.925f, 0.925f, 0.925f, 1f});
                break;
            default:
                // Matches the white and day yellow cases, giving dark grey streets. For example,
                // 0.2 is about 51 of 255 per channel.
                visualAdviceColors.setAllowedStreetColor(new float[]{0.2f, 0.2f, 0.2f, 0.5f});
                visualAdviceColors.setForbiddenStreetColor(new float[]{0.2f, 0.2f, 0.2f, 0.5f});
                visualAdviceColors.setRouteStreetColor(new float[]{0.2f, 0.2f, 0.2f, 1f});
                break;
        }
        // Set for every case so the rendered image is fully transparent behind the streets,
        // letting the panel background show through.
        visualAdviceColors.setBackgroundColor(new float[]{0f, 0f, 0f, 0f});
        return visualAdviceColors;
    }

    /**
     * Renders the current visual advice image as an image and assigns it to a PNG file.
     */
    public void setCurrentVisualAdviceImage() {
        // Nothing is rendered before the first advice arrives. The view keeps whatever it showed
        // before.
        if (firstAdviceReceived) {
            // A fixed file name, so each render overwrites the previous image.
            String currentVisualAdviceImage = ForeverMapUtils.getCurrentMapsFolderPath(BaseActivity.currentActivity) + "/current_advice_image.png";
            final SKVisualAdviceColor visualAdviceColor = getVisualAdviceColorAccordingToBackgroundsDrawableColor(true);
            // The image must be written to the file before it is decoded. Decoding first would
            // show the previous advice.
            navigationManager.renderVisualAdviceImage(currentImageCrossingDescriptor, currentVisualAdviceImage, visualAdviceColor);
            // If the view is null, nothing is shown and no exception is thrown.
            if (currentAdviceImage != null && currentVisualAdviceImage != null) {
                currentAdviceImage.setImageBitmap(BitmapFactory.decodeFile(currentVisualAdviceImage));
                currentAdviceImage.setVisibility(View.VISIBLE);
            } else if (currentAdviceImage != null) {
                currentAdviceImage.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Renders the next visual advice image as an image and assigns it to a PNG file.
     */
    public void setNextVisualAdviceImage() {
        if (firstAdviceReceived) {
            // Unlike the current advice path, this path is kept in a field. It uses its own file
            // so the two images never overwrite each other.
            nextVisualAdviceImage = ForeverMapUtils.getCurrentMapsFolderPath(BaseActivity.currentActivity) + "/next_advice_image.png";
            final SKVisualAdviceColor visualAdviceColor = getVisualAdviceColorAccordingToBackgroundsDrawableColor(false);
            // Uses the next-advice background colours, so this image can differ in colour from the
            // current one.
            navigationManager.renderVisualAdviceImage(nextImageCrossingDescriptor, nextVisualAdviceImage, visualAdviceColor);
            if (nextAdviceImageView != null && nextVisualAdviceImage != null) {
                nextAdviceImageView.setImageBitmap(BitmapFactory.decodeFile(nextVisualAdviceImage));
                nextAdviceImageView.setVisibility(View.VISIBLE);
            } else if (nextAdviceImageView != null) {
                nextAdviceImageView.setVisibility(View.GONE);
            }
        }
    }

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
                                    + currentDescriptionName, Logging.LOG_DEBUG);
                    Logging.writeLog("NavigationWorkflow", "Next Street Name " + currentStreetName,
                                    Logging.LOG_DEBUG);

                    String secondCurrentDescriptionName =
                                    skNavigationState.getNextAdviceCurrentStreetName();
                    Logging.writeLog("NavigationWorkflow", "next advice current Street Name "
                                    + secondCurrentDescriptionName, Logging.LOG_DEBUG);
                    Logging.writeLog("NavigationWorkflow", "next advice Next Street Name "
                                    + nextStreetName, Logging.LOG_DEBUG);
                    Logging.writeLog("NavigationWorkflow", "Country Code " + countryCode,
                                    Logging.LOG_DEBUG);

                    String currentAdviceFile =
                                    skNavigationState.getCurrentAdviceVisualAdviceFile();
                    Logging.writeLog("NavigationWorkflow", "Current Visual AdviceFile "
                                    + currentAdviceFile, Logging.LOG_DEBUG);
                    Logging.writeLog("NavigationWorkflow", "Next Visual Advice File- "
                                    + nextVisualAdviceFile, Logging.LOG_DEBUG);

                    boolean isSignpost = skNavigationState.isShowSignPost();
                    Logging.writeLog("NavigationWorkflow", "Should show signpost " + isSignpost,
                                    Logging.LOG_DEBUG);
                    int descriptionOsmStreetType =
                                    skNavigationState.getCurrentAdviceCurrentOsmStreetType();
                    Logging.writeLog("NavigationWorkflow", "Street Type " + descriptionOsmStreetType,
                                    Logging.LOG_DEBUG);
                    Logging.writeLog("NavigationWorkflow", "adviceValues[0] " +
                                    showDestinationReachedFlag, Logging.LOG_DEBUG);
                    Logging.writeLog("NavigationWorkflow",
                                    "Time To Destination " + timeToDestination, Logging.LOG_DEBUG);
                    Logging.writeLog("NavigationWorkflow", "Distance To Destination "
                                    + distanceToDestination, Logging.LOG_DEBUG);
                    Logging.writeLog("NavigationWorkflow", "Osm next Street Type "
                                    + nextDescriptionOsmStreetType, Logging.LOG_DEBUG);
                    Logging.writeLog("NavigationWorkflow", "Osm second next Street Type "
                                    + secondNextDescriptionOsmStreetType, Logging.LOG_DEBUG);
                    Logging.writeLog("NavigationWorkflow", "Current Distance To Advice "
                                    + distanceToAdvice, Logging.LOG_DEBUG);
                    Logging.writeLog("NavigationWorkflow", "Next Distance To Advice "
                                    + secondDistanceToAdvice, Logging.LOG_DEBUG);
                    Logging.writeLog("NavigationWorkflow", "Current Speed " + currentSpeed,
                                    Logging.LOG_DEBUG);
                    Logging.writeLog("NavigationWorkflow", "Current speed limit " + currentSpeedLimit,
                                    Logging.LOG_DEBUG);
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
                    if (NavigationWorkflow.this.currentMapType == DAY_STYLE) {
                        NavigationWorkflow.this.setTopPanelsStyle(R.color.white,
                                        R.color.black_white_buttons, true);
                        NavigationWorkflow.this.setTopPanelsStyle(R.color.white,
                                        R.color.black_white_buttons, false);
                    } else if (NavigationWorkflow.this.currentMapType == SPEEDCAM_STYLE) {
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
                if ((routeStatusMessage == SKRouteListener.ROUTE_SUCCESS
                        || routeStatusMessage == SKRouteListener.ROUTE_IDENTICAL_ALTERNATIVE)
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
        if (statusMessage == SKRouteListener.ROUTE_SUCCESS
                || statusMessage == SKRouteListener.ROUTE_IDENTICAL_ALTERNATIVE) {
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
                        } else if (statusMessage != SKRouteListener.ROUTE_IDENTICAL_ALTERNATIVE) {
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
    public void onUpdatePOIsInRadius(final double longitude, final double latitude, final int radiusOfInterest) {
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

    /**
     * Called when POI data is available
     *
     * @param poiIds       The separate IDs of the POIs which has been received
     * @param poiDistances The distances between the user's current position and the corresponding POI
     */
    @Override
    public void onReceivedPOIs(final int[] poiIds, final int[] poiDistances) {
        // The message is built on every callback, because the debug check happens inside
        // logSpeedCamsToFile.
        logSpeedCamsToFile("signalpoiscallback: -- Timestamp --"
                + DateFormat.format("dd-MM hh:mm:ss", System.currentTimeMillis()) + "-- poiIds length= "
                + poiIds.length + "--poiIds[0]=" + poiIds[0] + "--exitNavigationRequested=" + exitNavigationRequested
                + " reRoutingInProgress= " + reRoutingInProgress);

        if (!exitNavigationRequested && DRIVE_MODE && !reRoutingInProgress) {
            // The work below runs later on the UI thread, and poiIds and poiDistances are read at
            // that time, not copied when the callback arrives.
            BaseActivity.currentActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // A -1 id or distance in the first slot means nothing is reported. The else
                    // branch then clears drawn cams and leaves the speed cam style.
                    if (poiIds[0] != -1 && poiDistances[0] != -1) {
                        // if the nearest(first) speed cam is in 1 km radius, change map style
                        if (poiDistances[0] <= 1000 && !mapModeInSpeedCamStyle) {
                            mapModeInSpeedCamStyle = true;

                            if (ForeverMapUtils.isMapUsingADayStyle(BaseActivity.currentActivity)) {
                                mapView.performFastSwitchToStyle(CustomMapOperations.getMapStyleFilesFolderPath(ForeverMapUtils.getFullTexturesPath(BaseActivity.currentActivity),
                                        (byte) 8));
                            } else {
                                mapView.performFastSwitchToStyle(CustomMapOperations.getMapStyleFilesFolderPath(ForeverMapUtils.getFullTexturesPath(BaseActivity.currentActivity),
                                        (byte) 9));
                            }
                        }

                        // Entry uses <= 1000 and exit uses > 1000, so a cam at exactly 1000 m
                        // keeps the speed cam style. Leaving restores previousMapStyle and shows
                        // the confirmation panels with true.
                        if (poiDistances[0] > 1000 && mapModeInSpeedCamStyle) {
                            mapModeInSpeedCamStyle = false;
                            mapView.performFastSwitchToStyle(CustomMapOperations.getMapStyleFilesFolderPath(ForeverMapUtils.getFullTexturesPath(BaseActivity.currentActivity),
                                    previousMapStyle));
                            getInstance().showSpeedCamConfirmationPanels(true);
                        }

                        // While panning, nothing is drawn or deleted here. redrawSpeedCams with
                        // fromCancelPanning true redraws speedCamsDrawnIds afterwards.
                        if (!PANNING_MODE) {
                            // See if there were already speed camsDrawnIds
                            if (speedCamsDrawnIds != null && !shouldRedrawSpeedCams) {

                                boolean speedCamAlreadyDrawn;
                                // Draw new POIs
                                if (!Arrays.equals(speedCamsDrawnIds, poiIds)) {

                                    for (int i = 0; i < poiIds.length; i++) {
                                        speedCamAlreadyDrawn = false;
                                        for (int speedCamsDrawnId : speedCamsDrawnIds) {
                                            if (poiIds[i] == speedCamsDrawnId) {
                                                speedCamAlreadyDrawn = true;
                                                break;
                                            }
                                        }

                                        if (!speedCamAlreadyDrawn) {
                                            // Ids not present in speedCamsFromRadiusRequestedByNG
                                            // are skipped. Type 0 is drawn as fixed and type 1 as
                                            // mobile; any other type is not drawn.
                                            SpeedCam currentSpeedCam = (SpeedCam) speedCamsFromRadiusRequestedByNG.get(poiIds[i]);
                                            if (currentSpeedCam != null) {
                                                currentSpeedCam.setDistanceToIt(poiDistances[i]);
                                                double[] mercatorCoordinates = mapView.gpsToMercator(currentSpeedCam.getLongitude(),
                                                        currentSpeedCam.getLatitude());
                                                if (currentSpeedCam.getType() == 0) {
                                                    CustomMapOperations.getInstance().drawFixedSpeedCams(poiIds[i],
                                                            mercatorCoordinates[0], mercatorCoordinates[1], currentMapMode,
                                                            areSpeedCamsIllegalInCurrentCountry, false);
                                                } else if (currentSpeedCam.getType() == 1) {
                                                    CustomMapOperations.getInstance().drawMobileSpeedCams(poiIds[i],
                                                            mercatorCoordinates[0], mercatorCoordinates[1], currentMapMode,
                                                            areSpeedCamsIllegalInCurrentCountry, false);
                                                }
                                            }
                                        }
                                    }
                                }

                                // search for drawn speed cams that are no longer reported
                                int newPoi = 0;

                                // A previously drawn id missing from the current update counts as
                                // passed. Example: drawn {5, 7} and reported {7, 9} means 5 was
                                // passed. Only the panel state changes here; no POI is deleted in
                                // this branch.
                                for (int speedCamsDrawnId : speedCamsDrawnIds) {
                                    newPoi = 0;
                                    for (int poiId : poiIds) {
                                        if (speedCamsDrawnId == poiId) {
                                            newPoi = 1;
                                            break;
                                        }
                                    }

                                    if (newPoi == 0) {
                                        setMayShowMobileSpeedCamConfirmationPanels();
                                        // the user passed the speed cam
                                        if (poiDistances[0] < 1000) {
                                            getInstance().showSpeedCamConfirmationPanels(false);
                                        }
                                    }
                                }

                            } else {
                                // Full redraw path. After a style change, the old POIs are deleted
                                // first so every reported cam is drawn again with currentMapMode.
                                if (shouldRedrawSpeedCams) {
                                    deleteDrawnSpeedCams();
                                }
                                // Holds the same ids in the same order as poiIds. The three arrays
                                // stay index-aligned with poiIds.
                                int[] poiIdsDistinct = new int[poiIds.length];
                                double[] mercatorCoordinatesX = new double[poiIds.length];
                                double[] mercatorCoordinatesY = new double[poiIds.length];
                                for (int i = 0; i < poiIds.length; i++) {
                                    poiIdsDistinct[i] = poiIds[i];
                                    SpeedCam currentSpeedCam = (SpeedCam) speedCamsFromRadiusRequestedByNG.get(poiIds[i]);
                                    currentSpeedCam.setDistanceToIt(poiDistances[i]);
                                    double[] mercatorCoordinates = mapView.gpsToMercator(currentSpeedCam.getLongitude(),
                                            currentSpeedCam.getLatitude());
                                    mercatorCoordinatesX[i] = mercatorCoordinates[0];
                                    mercatorCoordinatesY[i] = mercatorCoordinates[1];

                                    if (currentSpeedCam.getType() == 0) {
                                        CustomMapOperations.getInstance().drawFixedSpeedCams(poiIdsDistinct[i],
                                                mercatorCoordinatesX[i], mercatorCoordinatesY[i], currentMapMode, areSpeedCamsIllegalInCurrentCountry,
                                                false);
                                    } else if (currentSpeedCam.getType() == 1) {
                                        CustomMapOperations.getInstance().drawMobileSpeedCams(poiIdsDistinct[i],
                                                mercatorCoordinatesX[i], mercatorCoordinatesY[i], currentMapMode, areSpeedCamsIllegalInCurrentCountry,
                                                false);
                                    }
                                }
                                // Rendering is requested only on the full redraw path.
                                mapView.requestRender();
                                shouldRedrawSpeedCams = false;
                            }
                        }

                        // Update speedCamsDrawnIds
                        speedCamsDrawnIds = poiIds;

                        // Notifies only for a nearest cam strictly above 0 m and at most 1000 m,
                        // and only while in speed cam style.
                        if (poiDistances[0] > 0 && poiDistances[0] <= 1000 && mapModeInSpeedCamStyle) {
                            getInstance().notifySpeedCamAvailable(poiDistances[0],
                                    speedCamsFromRadiusRequestedByNG.get(poiIds[0]).getType(),
                                    ((SpeedCam) speedCamsFromRadiusRequestedByNG.get(poiIds[0])).getSpeedCamSubTypeId(),
                                    speedCamsFromRadiusRequestedByNG.get(poiIds[0]).getId(),
                                    ((SpeedCam) speedCamsFromRadiusRequestedByNG.get(poiIds[0])).getSpd());
                        }

                        // The free drive values are kept for the next passed-cam check in
                        // setMayShowMobileSpeedCamConfirmationPanels.
                        if (FREE_DRIVE_MODE) {
                            prevSpeedCamDistance = poiDistances[0];
                            prevSpeedCamType = currentSpeedCamType;
                            previousSpeedCamId = currentSpeedCamId;
                        }
                        // if there are no more speedCamsDrawnIds in the area, delete them from the map
                    } else {
                        // speedCamsDrawnIds is reset even when panning skipped the delete.
                        if (!PANNING_MODE) {
                            deleteDrawnSpeedCams();
                        }

                        speedCamsDrawnIds = null;
                        if (mapModeInSpeedCamStyle) {
                            removeSpeedcamMode();
                        }
                    }
                }
            });
        }
    }

    /**
     * The panel flag is computed before the style flag is cleared, then previousMapStyle is
     * restored.
     */
    private void removeSpeedcamMode() {
        setMayShowMobileSpeedCamConfirmationPanels();
        getInstance().showSpeedCamConfirmationPanels(true);
        mapModeInSpeedCamStyle = false;
        mapView.performFastSwitchToStyle(CustomMapOperations.getMapStyleFilesFolderPath(ForeverMapUtils.getFullTexturesPath(BaseActivity.currentActivity),
                previousMapStyle));
    }

    /**
     * This method is called for updating the mayShowMobileSpeedCamConfirmationPanels attribute.
     * The attribute will be: true - if the prev speedCam is a mobile one and it's at less then 30 m in front of the
     * user false - if not
     */
    private void setMayShowMobileSpeedCamConfirmationPanels() {
        mayShowMobileSpeedCamConfirmationPanels = false;
        // The flag is reset to false first, so a stale true never survives. Example: free drive,
        // last distance 25 m and type 1 gives true; a distance of 30 m, type 0, or any value
        // outside free drive gives false.
        if (FREE_DRIVE_MODE && prevSpeedCamDistance < 30 && prevSpeedCamType == 1) {
            mayShowMobileSpeedCamConfirmationPanels = true;
        }
    }

    /**
     * Used to draw speed cams from list retrieved after the input location request by OnReceivedSKTrackablePOIs
     *
     * @param speedCamList     the speed cams retreved from request
     * @param areSpeedCamsIDed true if the speed cams were identified on map
     */
    public void drawSpeedCamsFromList(Collection<SKTrackablePOI> speedCamList, boolean areSpeedCamsIDed) {
        // Only types 0 and 1 are drawn; areSpeedCamsIDed is passed through unchanged.
        for (SKTrackablePOI currentSpeedCam : speedCamList) {
            double[] mercatorCoordinates = mapView.gpsToMercator(currentSpeedCam.getLongitude(),
                    currentSpeedCam.getLatitude());

            if (currentSpeedCam.getType() == 0) {
                CustomMapOperations.getInstance().drawFixedSpeedCams(currentSpeedCam.getId(),
                        mercatorCoordinates[0], mercatorCoordinates[1], currentMapMode, areSpeedCamsIllegalInCurrentCountry,
                        areSpeedCamsIDed);
            } else if (currentSpeedCam.getType() == 1) {
                CustomMapOperations.getInstance().drawMobileSpeedCams(currentSpeedCam.getId(), mercatorCoordinates[0],
                        mercatorCoordinates[1], currentMapMode, areSpeedCamsIllegalInCurrentCountry, areSpeedCamsIDed);
            }
        }
    }

    /**
     * Used to delete speed cams retrieved after the OnReceivedSKTrackablePOI callback
     *
     * @param speedCamList the speed cams that are retrieved after the OnReceivedSKTrackablePOI callback
     */
    public void deleteSpeedCamsFromSKTrackablePOIList(Collection<SKTrackablePOI> speedCamList) {
        logSpeedCamsToFile("deleteSpeedCamsFromSKTrackablePOIList: list size=" + speedCamList.size());
        for (SKTrackablePOI currentSpeedCam : speedCamList) {
            mapView.deleteCustomPoi(currentSpeedCam.getId());
        }

    }

    /**
     * Deletes the last drawn speed cams from current location
     */
    public void deleteDrawnSpeedCams() {
        logSpeedCamsToFile("deleteDrawnSpeedCams: is speedCamsDrawnIds null: " + (speedCamsDrawnIds == null));
        if (speedCamsDrawnIds != null) {
            logSpeedCamsToFile("deleteDrawnSpeedCams: speedCamsDrawnIds NOT null size=" + speedCamsDrawnIds.length);
            for (int speedCamsDrawnId : speedCamsDrawnIds) {
                mapView.deleteCustomPoi(speedCamsDrawnId);
            }
        }
    }

    /**
     * Retrieves speed cams around the user's last known position, unless a retrieval is already running
     */
    public void retrieveSpeedCams() {
        // A new task starts only when speed cams are enabled and no earlier task is RUNNING; a
        // PENDING or FINISHED task does not block. The retrieval position is recorded before the
        // task starts.
        if (speedCamsEnabled
                && (retrieveSpeedCamsFromDriveTask == null || retrieveSpeedCamsFromDriveTask.getStatus() != AsyncTask.Status.RUNNING)) {
            lastSpeedCamsRetrievalLatitude = BaseActivity.lastUserPosition.getLatitude();
            lastSpeedCamsRetrievalLongitude = BaseActivity.lastUserPosition.getLongitude();
            retrieveSpeedCamsFromDriveTask = null;
            retrieveSpeedCamsFromDriveTask = new SpeedCamsTask(
                    BaseActivity.lastUserPosition.getLatitude(), BaseActivity.lastUserPosition.getLongitude(),
                    10000, (byte) 2).execute();
        }
    }

    /**
     * Redraws the speed cams on the map when the map style is changed in drive.
     *
     * @param mapMode           current Map mode
     * @param fromCancelPanning true to redraw right away, false to redraw at the next POI update
     */
    public void redrawSpeedCams(boolean mapMode, boolean fromCancelPanning) {
        currentMapMode = mapMode;

        // With false, the redraw waits for the next onReceivedPOIs, which takes the full redraw
        // path. With true, it redraws at once without requesting a render here.
        if (!fromCancelPanning) {
            shouldRedrawSpeedCams = true;
        } else {
            shouldRedrawSpeedCams = false;

            // draw speed cams retrieved after requesting by radius and by route request
            deleteAllRetrievedSpeedCams();
            drawAllRetrievedSpeedCams();
            // Drawn ids unknown to the tracker map are skipped.
            if (speedCamsDrawnIds != null && speedCamsFromRadiusRequestedByNG != null) {
                for (int speedCamsDrawnId : speedCamsDrawnIds) {
                    SpeedCam currentSpeedCam = (SpeedCam) speedCamsFromRadiusRequestedByNG.get(speedCamsDrawnId);
                    if (currentSpeedCam != null) {
                        double[] mercatorCoordinates = mapView.gpsToMercator(currentSpeedCam.getLongitude(),
                                currentSpeedCam.getLatitude());
                        if (currentSpeedCam.getType() == 0) {
                            CustomMapOperations.getInstance().drawFixedSpeedCams(speedCamsDrawnId,
                                    mercatorCoordinates[0], mercatorCoordinates[1], currentMapMode,
                                    areSpeedCamsIllegalInCurrentCountry, false);
                        } else if (currentSpeedCam.getType() == 1) {
                            CustomMapOperations.getInstance().drawMobileSpeedCams(speedCamsDrawnId,
                                    mercatorCoordinates[0], mercatorCoordinates[1], currentMapMode,
                                    areSpeedCamsIllegalInCurrentCountry, false);
                        }
                    }
                }
            }

        }
    }

    /**
     * Deletes all the speed cams from the maps - those that are retrieved by radius and the ones that are retrieved by
     * route
     */
    public void clearAllSpeedCamsFromMap() {
        deleteDrawnSpeedCams();
        deleteAllRetrievedSpeedCams();
    }

    /**
     * Used to log info about speed cams operations (draw/delete) in order to see what happens when speed cams are
     * drawn.
     *
     * @param message message to be logged
     */
    public void logSpeedCamsToFile(String message) {
        // Logs only in debug mode, appending to speedcams.log on external storage. The file is
        // opened and closed on each call, and IO errors are printed, not rethrown.
        if (ForeverMapUtils.isAppInDebugMode()) {
            try {
                PrintWriter pw = new PrintWriter(new FileWriter(Environment.getExternalStorageDirectory() + "/speedcams.log", true));
                pw.append(message + "\n");
                pw.flush();
                pw.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returnes the list of codes of installed maps
     *
     * @return the codes of the installed maps, empty if there are none
     */
    private List<String> getCountries() {
        MapDAO dao = mapApp.getMapDAO();
        List<DownloadResource> countriesAndCities = dao.getAllInstalledMaps();
        List<String> list;
        // Never returns null; a null DAO result gives an empty list.
        if (countriesAndCities != null) {
            list = new ArrayList<>();
            for (DownloadResource c : countriesAndCities) {
                list.add(c.getCode());
            }
        } else {
            list = new ArrayList<>();
        }
        return list;
    }

    /**
     * Get the name of list of country codes
     *
     * @param iSOCodeSet the country codes
     * @return list of countries names
     */
    private List<String> getNameofCountries(Sets.SetView<String> iSOCodeSet) {
        // The set view is copied into a list before the DAO call.
        return mapApp.getMapDAO().selectMapNamesByCode(new ArrayList<>(iSOCodeSet));
    }

    /**
     * Shows roaming screen.
     */
    private void showRoamingScreen(int selectedRoute) {
        FERRIES_SCREEN = false;
        boolean caughtException = false;
        List<String> countriesNames = null;
        try {
            List<String> downloadedCountries = getCountries();
            // Worked example: the route passes {DE, AT, IT}, the start country is DE and the
            // installed maps are {AT}. Removing the start country leaves {AT, IT}, and removing
            // installed maps leaves {IT}, so only IT is listed. A missing entry for the route
            // makes this throw, which the catch below turns into a plain drive start.
            Sets.SetView<String> difference =
                    Sets.difference(Sets.newHashSet(Sets.difference(Sets.newHashSet(connectRouteToPassedCountries.get(selectedRoute)),
                            Sets.newHashSet(countryCodeStart))), Sets.newHashSet(downloadedCountries));
            countriesNames = getNameofCountries(difference);
        } catch (Exception e) {
            caughtException = true;
        }
        // The roaming screen appears only when a passed country has no installed map. Names are
        // joined one per line, with a trailing newline.
        if (!caughtException && countriesNames != null && countriesNames.size() > 0) {
            String roamingScreenCountriesNames = "";
            for (String name : countriesNames) {
                roamingScreenCountriesNames += name + "\n";
            }
            ROAMING_SCREEN = true;
            initRoamingScreen(roamingScreenCountriesNames);
        } else {
            ROAMING_SCREEN = false;
            startDriveMode();
        }
    }

    /**
     * Starts navigation on the clicked route: shows the avoid ferries screen or the roaming screen when needed,
     * otherwise starts the drive mode.
     */
    public void startNavigation() {
        // DRIVE_MODE_REQUESTED blocks repeated starts; it is not reset in this method.
        if (!DRIVE_MODE_REQUESTED) {
            DRIVE_MODE_REQUESTED = true;
            // CLICKED_ROUTE_ID indexes routeIds. The ferries screen takes precedence, and is never
            // shown once FIRST_ROUTE_COMPLETE is true.
            if (routeIds != null && routeIds.size() > 0 && showAvoidFerriesScreen(preferences.getBooleanPreference("avoidFerries"), routeIds.get(CLICKED_ROUTE_ID))
                    && !FIRST_ROUTE_COMPLETE) {
                initAvoidFerriesScreen();
            } else if (NetworkUtils.isApplicationInOnlineStatus(BaseActivity.currentActivity)
                    && NetworkUtils.isInternetAvailable(BaseActivity.currentActivity)) {
                showRoamingScreen(CLICKED_ROUTE_ID);
            } else {
                startDriveMode();
            }
        }
    }

    /**
     * Called for receiving the retrieved speed cams by input location request
     *
     * @param speedCamsInRadius     the speed cams around the requested position, by id
     * @param speedCamsFromTheRoute the speed cams along the route
     */
    public void onReceivedRequestedSpeedCams(Map<Integer, SKTrackablePOI> speedCamsInRadius,
                                             List<SKTrackablePOI> speedCamsFromTheRoute) {
        // The old lists are removed from the map before their references are replaced; afterwards
        // their ids would no longer be reachable.
        deleteAllRetrievedSpeedCams();
        this.speedCamsFromCurrentPositionAndRadius = speedCamsInRadius;
        this.speedCamsFromTheRoute = speedCamsFromTheRoute;
        drawAllRetrievedSpeedCams();
    }

    /**
     * Used for drawing all the retrieved speed cams by request. -from the radius and the route one
     */
    private void drawAllRetrievedSpeedCams() {
        // Radius cams are drawn with areSpeedCamsIDed true and route cams with false.
        if (speedCamsFromCurrentPositionAndRadius != null) {
            drawSpeedCamsFromList(speedCamsFromCurrentPositionAndRadius.values(), true);
        }

        if (speedCamsFromTheRoute != null) {
            drawSpeedCamsFromList(speedCamsFromTheRoute, false);
        }

    }

    /**
     * Used for deleting all the retrieved speed cams by request. -from the radius and the route one
     */
    private void deleteAllRetrievedSpeedCams() {
        if (speedCamsFromCurrentPositionAndRadius != null) {
            deleteSpeedCamsFromSKTrackablePOIList(speedCamsFromCurrentPositionAndRadius.values());
        }
        if (speedCamsFromTheRoute != null) {
            deleteSpeedCamsFromSKTrackablePOIList(speedCamsFromTheRoute);
        }
    }

    /**
     * Formats a distance through the framework, initializing the map data again if the framework is not
     * initialized.
     *
     * @return the formatted distance, empty if it could not be formatted
     */
    private String formatDistance(int distance) {
        // One retry after reinitializing happens only when the cause text starts with the
        // SKMapsInitializationException class name. Any other runtime error returns an empty
        // string.
        if (mapApp.getFrameworkMapObject() != null) {
            try {
                return mapApp.getFrameworkMapObject().formatDistance(distance);
            } catch (RuntimeException ex) {
                Logging.writeLog("NavigationWorkflow", "Exception when executing framework operations = "
                        + ex.getMessage(), Logging.LOG_DEBUG);
                if (ex.getCause() != null && ex.getCause().toString() != null
                        && ex.getCause().toString().startsWith("com.zentatec.ngx.exception.SKMapsInitializationException")) {
                    ForeverMapUtils.initializeMapData(BaseActivity.currentActivity);
                    if (mapApp.getFrameworkMapObject() != null) {
                        return mapApp.getFrameworkMapObject().formatDistance(distance);
                    }
                }
            }
        } else {
            // With no framework object, the map data is initialized and the call is tried once.
            // The result is an empty string if the object is still null.
            ForeverMapUtils.initializeMapData(BaseActivity.currentActivity);
            if (mapApp.getFrameworkMapObject() != null) {
                return mapApp.getFrameworkMapObject().formatDistance(distance);
            }
        }
        return "";
    }

    /**
     * Styles 0 and 2 select the day and night colours in setPanelBackgroundAndTextColour. The GPS
     * panel below treats every style other than 0 as night. The current speed panel ignores this
     * parameter and uses currentMapType and previousMapType.
     */
    public void changePanelsBackgroundAndTextViewsColour(int currentMapStyle) {
        // These panels are not recoloured in free drive mode.
        if (!FREE_DRIVE_MODE) {
            setPanelBackgroundAndTextColour(arrivingTimePanel, arrivingTimeText, false, false, currentMapStyle,
                                            true);

            // A null panel with onlyText set colours only this label. Its parent panel was
            // coloured by the previous call.
            setPanelBackgroundAndTextColour(null,
                                            (TextView) arrivingTimePanel
                                                    .findViewById(R.id.arriving_time_text_ampm),
                                            true, false, currentMapStyle, true);

            setPanelBackgroundAndTextColour(estimatedTimePanel, estimatedTimeText, false, false, currentMapStyle,
                                            true);

            setPanelBackgroundAndTextColour(null, (TextView) estimatedTimePanel
                                                .findViewById(R.id.estimated_navigation_time_text_value), true,
                                            false, currentMapStyle, true);

            setPanelBackgroundAndTextColour(routeDistancePanel, routeDistanceText, false, false, currentMapStyle,
                                            true);

            setPanelBackgroundAndTextColour(null, routeDistanceTextValue, true, false, currentMapStyle,
                                            true);

            setPanelBackgroundAndTextColour(routeOverviewPanel, routeOverviewText, false, false, currentMapStyle,
                                            true);

            setPanelBackgroundAndTextColour(null, (TextView) routeOverviewPanel
                    .findViewById(R.id.navigation_route_overview_destination_label), true, false,
                                            currentMapStyle, true);
        }

        // Colour here depends on whether a speed limit, a speed camera or a camera confirmation is
        // showing, not only on the map style.
        setCurrentSpeedPanelBackgroundAndTextsColor();

        setPanelBackgroundAndTextColour(speedLimitPanel, null, false, true, currentMapStyle, false);

        setPanelBackgroundAndTextColour(speedCamPanel, null, false, true, currentMapStyle, false);

        // findViewById is called on searchingForGPSPanel before any null check, so this panel must
        // be non-null at this point.
        setPanelBackgroundAndTextColour(searchingForGPSPanel, (TextView) searchingForGPSPanel
                .findViewById(R.id.navigation_searching_for_gps_text), false, false, currentMapStyle, true);

        // Overrides the colours just set for the GPS panel. The text view is looked up in
        // BaseActivity.currentActivity, so that activity must contain it.
        if (currentMapStyle == 0) {
            if (searchingForGPSPanel != null) {
                searchingForGPSPanel.setBackgroundResource(R.color.speedcam_progress);

                ((TextView) BaseActivity.currentActivity
                        .findViewById(R.id.navigation_searching_for_gps_text))
                        .setTextColor(res
                                              .getColor(R.color.black_white_buttons));
            }

        } else {
            if (searchingForGPSPanel != null) {
                searchingForGPSPanel
                        .setBackgroundResource(R.color.red_panel_night_background);

                ((TextView) BaseActivity.currentActivity
                        .findViewById(R.id.navigation_searching_for_gps_text))
                        .setTextColor(res
                                              .getColor(R.color.red_panel_night_text));
            }
        }
    }

    /**
     * forBottomOrTopPanels picks the navigation_bottom_bar backgrounds; otherwise the white
     * default panel backgrounds are used. onlyText colours just the text, onlyPanel just the
     * panel, and neither colours both. Text colour is the same in both families. Null views are
     * skipped, and styles other than 0 and 2 change nothing.
     */
    private void setPanelBackgroundAndTextColour(ViewGroup panel, TextView textView,
                                                 boolean onlyText, boolean onlyPanel, int currentMapStyle, boolean forBottomOrTopPanels) {

        if (forBottomOrTopPanels) {
            if (currentMapStyle == DAY_STYLE) {
                if (onlyText) {
                    if (textView != null) {
                        textView.setTextColor(res.getColor(R.color.black_white_buttons));
                    }
                } else if (onlyPanel) {
                    if (panel != null) {
                        panel.setBackgroundResource(R.color.navigation_bottom_bar_day);
                    }
                } else {
                    if (panel != null) {
                        panel.setBackgroundResource(R.color.navigation_bottom_bar_day);
                    }
                    if (textView != null) {
                        textView.setTextColor(res.getColor(R.color.black_white_buttons));
                    }
                }
            } else if (currentMapStyle == NIGHT_STYLE) {
                if (onlyText) {
                    if (textView != null) {
                        textView.setTextColor(res.getColor(R.color.walkthrough_bottom_bg_color));
                    }
                } else if (onlyPanel) {
                    if (panel != null) {
                        panel.setBackgroundResource(R.color.navigation_bottom_bar_night);
                    }
                } else {
                    if (panel != null) {
                        panel.setBackgroundResource(R.color.navigation_bottom_bar_night);
                    }
                    if (textView != null) {
                        textView.setTextColor(res.getColor(R.color.walkthrough_bottom_bg_color));
                    }
                }
            }
        } else {
            if (currentMapStyle == DAY_STYLE) {
                if (onlyText) {
                    if (textView != null) {
                        textView.setTextColor(res.getColor(R.color.black_white_buttons));
                    }
                } else if (onlyPanel) {
                    if (panel != null) {
                        panel.setBackgroundResource(R.color.walkthrough_bottom_bg_color);
                    }
                } else {
                    if (panel != null) {
                        panel.setBackgroundResource(R.color.walkthrough_bottom_bg_color);
                    }
                    if (textView != null) {
                        textView.setTextColor(res.getColor(R.color.black_white_buttons));
                    }
                }
            } else if (currentMapStyle == NIGHT_STYLE) {
                if (onlyText) {
                    if (textView != null) {
                        textView.setTextColor(res.getColor(R.color.walkthrough_bottom_bg_color));
                    }
                } else if (onlyPanel) {
                    if (panel != null) {
                        panel.setBackgroundResource(R.color.white_default_panel_night_background);
                    }
                } else {
                    if (panel != null) {
                        panel.setBackgroundResource(R.color.white_default_panel_night_background);
                    }
                    if (textView != null) {
                        textView.setTextColor(res.getColor(R.color.walkthrough_bottom_bg_color));
                    }
                }
            }
        }
    }

    /**
     * Colours the current speed panel in one of three schemes: plain bottom bar, speed cam
     * confirmation, or the white panel used when a limit or camera is shown.
     */
    public void setCurrentSpeedPanelBackgroundAndTextsColor() {
        if (!PANNING_MODE && !SETTINGS_MODE && !ROUTE_INFO_MODE && !ROADBLOCK_MODE && !REPORT_MAP_BUG_MODE) {
            int currentMapStyle;

            // Map type 1 borrows the style of previousMapType. For example, previousMapType 2
            // gives night colours.
            if (currentMapType == SPEEDCAM_STYLE) {
                currentMapStyle = previousMapType;
            } else {
                currentMapStyle = currentMapType;
            }
            // && binds tighter than ||, so overview mode always takes the plain bottom-bar
            // colours, even when a limit or camera is showing.
            if (!speedLimitAvailable && !speedCamAvailable && !speedCamConfirmation || OVERVIEW_MODE) {
                if (currentMapStyle == DAY_STYLE) {

                    if (currentSpeedPanel != null) {
                        currentSpeedPanel.setBackgroundResource(R.color.navigation_bottom_bar_day);
                    }

                    if (currentSpeedText != null) {
                        currentSpeedText.setTextColor(res.getColor(R.color.black_white_buttons));
                    }

                    if (currentSpeedTextValue != null) {
                        currentSpeedTextValue
                                .setTextColor(res.getColor(R.color.black_white_buttons));
                    }

                } else if (currentMapStyle == NIGHT_STYLE) {

                    if (currentSpeedPanel != null) {
                        currentSpeedPanel.setBackgroundResource(R.color.navigation_bottom_bar_night);
                    }

                    if (currentSpeedText != null) {
                        currentSpeedText.setTextColor(res.getColor(R.color.walkthrough_bottom_bg_color));
                    }

                    if (currentSpeedTextValue != null) {
                        currentSpeedTextValue
                                .setTextColor(res.getColor(R.color.walkthrough_bottom_bg_color));
                    }
                }
            } else {
                // Confirmation colours ignore the day or night style.
                if (speedCamConfirmation && !OVERVIEW_MODE) {

                    if (currentSpeedPanel != null) {
                        currentSpeedPanel.setBackgroundResource(R.color.speedcam_background);
                    }

                    if (currentSpeedText != null) {
                        currentSpeedText.setTextColor(res.getColor(R.color.white));
                    }

                    if (currentSpeedTextValue != null) {
                        currentSpeedTextValue.setTextColor(res.getColor(R.color.white));
                    }


                } else {
                    if (currentMapStyle == 0) {
                        if (currentSpeedPanel != null) {
                            currentSpeedPanel.setBackgroundResource(R.color.walkthrough_bottom_bg_color);
                        }

                        if (currentSpeedText != null) {
                            currentSpeedText.setTextColor(res.getColor(R.color.black_white_buttons));
                        }

                        if (currentSpeedTextValue != null) {
                            currentSpeedTextValue
                                    .setTextColor(res.getColor(R.color.black_white_buttons));
                        }

                    } else if (currentMapStyle == 2) {
                        if (currentSpeedPanel != null) {
                            currentSpeedPanel
                                    .setBackgroundResource(R.color.white_default_panel_night_background);
                        }

                        if (currentSpeedText != null) {
                            currentSpeedText.setTextColor(res.getColor(R.color.walkthrough_bottom_bg_color));
                        }

                        if (currentSpeedTextValue != null) {
                            currentSpeedTextValue
                                    .setTextColor(res.getColor(R.color.walkthrough_bottom_bg_color));
                        }
                    }
                }
            }
        }
    }

    /**
     * Places a 3dp full-width shadow either below the top bar or below the first bottom-side panel
     * that applies, checked in this order: rerouting, GPS search, next advice, current advice or
     * free drive street.
     */
    public void showDropShadow(boolean forTopBar) {

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                (int) ForeverMapUtils.dipToPix(3, BaseActivity.currentActivity));

        if (!forTopBar) {
            if (reRoutingStarted) {
                params.addRule(RelativeLayout.BELOW, R.id.navigation_rerouting_panel);
            } else {
                if (!gpsIsWorking) {
                    params.addRule(RelativeLayout.BELOW, R.id.navigation_gps_panel);
                } else {
                    if (isNextAdviceVisible) {
                        // measure(0, 0) uses UNSPECIFIED on both axes, so getMeasuredHeight gives
                        // the panel's wrapped height even before a layout pass.
                        topCurrentNavigationPanel.measure(0, 0);

                        int topMargin;

                        // For orientation value 2 on a small or normal screen, the margin is the
                        // panel height alone. Otherwise 60dp is added. For example, a 90px panel
                        // at density 2 gives 90 + 120 = 210px.
                        if (2 == ForeverMapUtils.getBasicScreenOrientation() && ((BaseActivity.currentActivity
                                .getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL || (BaseActivity.currentActivity
                                .getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL)) {
                            topMargin = topCurrentNavigationPanel
                                    .getMeasuredHeight();
                        } else {
                            topMargin = topCurrentNavigationPanel
                                    .getMeasuredHeight()
                                    + (int) ForeverMapUtils
                                    .dipToPix(
                                            60,
                                            BaseActivity.currentActivity);
                        }

                        // A top margin rather than a BELOW rule, so the offset counts from the
                        // parent's top edge.
                        params.setMargins(0, topMargin, 0, 0);
                    } else {
                        if (!FREE_DRIVE_MODE) {
                            params.addRule(RelativeLayout.BELOW, R.id.navigation_current_advice_panel);
                        } else {
                            params.addRule(RelativeLayout.BELOW, R.id.free_drive_current_street_panel);
                        }
                    }
                }
            }
        } else {
            params.addRule(RelativeLayout.BELOW, R.id.top_bar);
        }
        topBarDropShadow.setLayoutParams(params);
        topBarDropShadow.setVisibility(View.VISIBLE);
    }

    /**
     * Progress speed cam Confirmation Thread
     */
    private class SpeedCamConfirmationProgressThread extends Thread {
        private boolean notCanceled = true;

        private boolean longConfirmation;

        public SpeedCamConfirmationProgressThread(boolean longConfirmation) {
            this.longConfirmation = longConfirmation;
        }

        /**
         * Every 100 ms, posts one progress step to the UI thread. Long steps are 0.014 and short
         * steps 0.033, so the ring passes 1 after about 72 steps (about 7 s) or 31 steps (about 3
         * s). These match the 7000 and 3000 ms waits in SpeedCamConfirmationThread.
         */
        public void run() {
            while (notCanceled) {
                BaseActivity.currentActivity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // Checked again on the UI thread because cancel may run between posting
                        // and running. Once progress passes 1 the ring stops growing, but the loop
                        // keeps going until cancelled.
                        if (notCanceled
                                && (speedCamProgressBar != null)
                                && (speedCamProgressBar.getProgress() <= 1)) {
                            if (longConfirmation) {
                                speedCamProgressBar.setProgress(
                                        speedCamProgressBar.getProgress() + 0.014f);
                            } else {
                                speedCamProgressBar.setProgress(
                                        speedCamProgressBar.getProgress() + 0.033f);
                            }
                        }
                    }
                });

                synchronized (this) {
                    try {
                        // Nothing notifies this monitor, so this acts as a 100 ms sleep. An
                        // interrupt is printed and the loop continues.
                        wait(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        /**
         * Request this thread to stop
         */
        public void cancel() {
            // The loop ends at its next check. On the UI thread the shown bar is hidden and
            // dropped. The bar is then looked up again in speedCamPanel and reset to 0, so the
            // next confirmation starts from empty.
            notCanceled = false;
            BaseActivity.currentActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (speedCamProgressBar != null) {
                        speedCamProgressBar.setVisibility(View.GONE);
                        speedCamProgressBar = null;
                    }
                    if (speedCamPanel != null) {
                        speedCamProgressBar = (HoloCircularProgressBar) speedCamPanel
                                .findViewById(R.id.speedcam_progressBar);
                        speedCamProgressBar.setProgress(0f);
                    }
                    logToNaviFile("cancel speed cam progress confirmation");
                }
            });
        }

    }

    /**
     * Speed cam Confirmation Thread
     */
    private class SpeedCamConfirmationThread extends Thread {
        private boolean shouldHideThePanels = true;

        private boolean longConfirmation;

        public SpeedCamConfirmationThread(boolean longConfirmation) {
            this.longConfirmation = longConfirmation;
        }

        /**
         * UI changes are posted first. This thread then waits 7 or 3 seconds and finishes the
         * confirmation from the background thread.
         */
        public void run() {

            BaseActivity.currentActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    speedCamAvailable = false;
                    speedCamConfirmation = true;
                    firstSpeedCamAdviceReceived = false;
                    // The speed-exceeded blinking is stopped before the bottom views change, so it
                    // cannot overwrite them.
                    cancelSpeedLimitExceededThred();
                    changeBottomLeftViews();
                    animateSpeedCamConfirmationProgress(longConfirmation);
                    removeBottomPanels();

                    if (!PANNING_MODE && !OVERVIEW_MODE) {
                        fadeInWithoutListener(speedCamConfirmationPanel);
                    }

                }

            });

            synchronized (this) {
                try {
                    if (longConfirmation) {
                        wait(7000);
                    } else {
                        wait(3000);
                    }

                    // Reached only after the full wait. An interrupt skips everything down to the
                    // catch.
                    mayShowMobileSpeedCamConfirmationPanels = false;

                    if (progressConfirmationThread != null
                            && progressConfirmationThread.isAlive()) {
                        progressConfirmationThread.cancel();
                        progressConfirmationThread = null;
                    }

                    // When cancel() was called, the panels stay as they are, but the progress
                    // thread is still stopped above.
                    if (shouldHideThePanels) {
                        changeUIAfterSpeedCamConfirmation();
                    }
                    logToNaviFile("cancel speed cam confirmation thread");

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }
        }

        /**
         * Request this thread to stop
         */
        public void cancel() {
            // Does not end the wait. It only suppresses changeUIAfterSpeedCamConfirmation when the
            // wait finishes.
            shouldHideThePanels = false;
        }

    }

    /**
     * Keeps the settings volume control in step with the device volume while settings are shown.
     * Orientation value 1 uses the horizontal SeekBar; any other value uses the VerticalSeekBar,
     * each under its own view id.
     */
    class SettingsContentObserver extends ContentObserver {
        public SettingsContentObserver(Handler handler) {
            super(handler);
        }

        @Override
        public boolean deliverSelfNotifications() {
            return super.deliverSelfNotifications();
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);

            if (SETTINGS_MODE && navigationSettings != null) {
                if (ForeverMapUtils.getBasicScreenOrientation() == 1) {
                    SeekBar volumeBar = (SeekBar) navigationSettings
                            .findViewById(R.id.navigation_settings_volume);

                    volumeBar.setProgress(
                            AndroidAudioPlayer.getCurrentDeviceVolume(BaseActivity.currentActivity));
                } else {
                    VerticalSeekBar volumeBar = (VerticalSeekBar) navigationSettings
                            .findViewById(R.id.navigation_settings_volume_vertical);

                    volumeBar.setProgressAndThumb(
                            AndroidAudioPlayer.getCurrentDeviceVolume(BaseActivity.currentActivity));
                }

            }
        }
    }

    /**
     * Alternates the alert sign for 1 s and the speed sign for 2 s, a 3 s cycle. The exit
     * conditions are checked only at the start of a cycle, so after cancel() or a confirmation, up
     * to one more cycle can run. Each UI step checks speedCamConfirmation again so that it does
     * not draw over the confirmation.
     */
    private class SpeedExceededThread extends Thread {
        private boolean speedExceeded;

        public SpeedExceededThread(boolean speedExceeded) {
            this.speedExceeded = speedExceeded;
        }

        public void run() {
            while (speedExceeded && !speedCamConfirmation) {
                BaseActivity.currentActivity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (!speedCamConfirmation) {
                            if (speedLimitText != null) {
                                speedLimitText.setVisibility(View.GONE);
                            }
                            if (speedAlertImage != null) {
                                speedAlertImage
                                        .setImageResource(R.drawable.ic_alert_exclamationmark);
                                speedAlertImage.setVisibility(View.VISIBLE);
                            }
                            if (speedLimitImage != null) {
                                if (isUS) {
                                    speedLimitImage
                                            .setImageResource(R.drawable.background_alert_sign_us);
                                } else {
                                    speedLimitImage
                                            .setImageResource(R.drawable.background_alert_sign);
                                }

                                speedLimitImage
                                        .setBackgroundDrawable(null);

                                Animation fadeOut = new AlphaAnimation(1, 0);
                                fadeOut.setInterpolator(new AccelerateInterpolator());
                                fadeOut.setDuration(800);

                                speedLimitImage.setAnimation(fadeOut);
                                speedLimitImage.clearAnimation();
                            }
                        }
                    }
                });

                // Nothing notifies this monitor, so these waits act as plain sleeps. An interrupt
                // only shortens the current pause.
                synchronized (this) {
                    try {
                        wait(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                BaseActivity.currentActivity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (!speedCamConfirmation) {
                            if (speedLimitImage != null) {
                                if (isUS) {
                                    speedLimitImage
                                            .setImageResource(R.drawable.background_speed_sign_us);
                                } else {
                                    speedLimitImage
                                            .setImageResource(R.drawable.background_speed_sign);
                                }

                                Animation fadeIn = new AlphaAnimation(0, 1);
                                fadeIn.setInterpolator(new DecelerateInterpolator());
                                fadeIn.setDuration(800);

                                speedLimitImage.setAnimation(fadeIn);
                                speedLimitImage.clearAnimation();
                            }
                            if (speedAlertImage != null) {
                                speedAlertImage.setVisibility(View.GONE);
                            }
                            if (speedLimitText != null) {
                                speedLimitText.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                });

                synchronized (this) {
                    try {
                        wait(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        /**
         * Takes effect at the next loop check, not immediately.
         */
        public void cancel() {
            speedExceeded = false;
        }

    }

}
