/*
 * Runs the main map screen. It builds the map surface and its overlay views, registers itself with
 * the map framework for surface, route, metadata and tile-download callbacks and with the
 * orientation sensor, and turns taps, long presses and button clicks into popups, cluster bars,
 * routes, reverse geocoding and the start of navigation or free drive. onCreate wires views and
 * listeners and sets activityWasJustCreated. onResume then runs the one-time delayed start tasks
 * and the per-resume rendering tasks. onSurfaceCreated restores the saved camera, favorites and
 * recents and then acts on the pending cross-screen action. State is shared through static fields
 * here, in BaseActivity and in the NavigationWorkflow mode flags.
 */
package com.zentatec.forevermapngtrial.ui.activity;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.method.LinkMovementMethod;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewStub;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.zentatec.fcd.FCDTripRecorder;
import com.zentatec.forevermapngtrial.R;
import com.zentatec.forevermapngtrial.application.ApplicationPreferences;
import com.zentatec.forevermapngtrial.application.ForeverMapApplication;
import com.zentatec.forevermapngtrial.database.MapDAO;
import com.zentatec.forevermapngtrial.database.SoundFilesGroupDAO;
import com.zentatec.forevermapngtrial.google.billing.IabHelper;
import com.zentatec.forevermapngtrial.google.billing.IabResult;
import com.zentatec.forevermapngtrial.google.billing.Inventory;
import com.zentatec.forevermapngtrial.http.billing.BillingListener;
import com.zentatec.forevermapngtrial.http.billing.BillingThread;
import com.zentatec.forevermapngtrial.http.download.ResourcesDownloadThread;
import com.zentatec.forevermapngtrial.http.sync.CheckBlogUpdatesTask;
import com.zentatec.forevermapngtrial.http.sync.MergeFavoritesTask;
import com.zentatec.forevermapngtrial.http.sync.SpeedCamsTask;
import com.zentatec.forevermapngtrial.location.LocationProviderController;
import com.zentatec.forevermapngtrial.location.LocationSettingsHandler;
import com.zentatec.forevermapngtrial.map.CustomMapOperations;
import com.zentatec.forevermapngtrial.model.CustomExceptionHandler;
import com.zentatec.forevermapngtrial.model.DownloadResource;
import com.zentatec.forevermapngtrial.model.Place;
import com.zentatec.forevermapngtrial.model.RecentFavoriteItem;
import com.zentatec.forevermapngtrial.receiver.ChangeMapStyleAutoReceiver;
import com.zentatec.forevermapngtrial.ui.custom.adapter.GenericListAdapter;
import com.zentatec.forevermapngtrial.ui.custom.adapter.RecentFavoriteAdapter;
import com.zentatec.forevermapngtrial.ui.custom.view.DialogHandler;
import com.zentatec.forevermapngtrial.ui.custom.view.DialogView;
import com.zentatec.forevermapngtrial.ui.custom.view.OverlayItem;
import com.zentatec.forevermapngtrial.ui.custom.view.ScaleView;
import com.zentatec.forevermapngtrial.ui.navigation.NavigationWorkflow;
import com.zentatec.forevermapngtrial.util.ComputingDistance;
import com.zentatec.forevermapngtrial.util.ForeverMapUtils;
import com.zentatec.forevermapngtrial.util.GeocoderListener;
import com.zentatec.forevermapngtrial.util.Logging;
import com.zentatec.forevermapngtrial.util.NetworkUtils;
import com.zentatec.forevermapngtrial.util.ResourcesInstallThread;
import com.zentatec.forevermapngtrial.util.ScaleControls;
import com.zentatec.forevermapngtrial.util.SkbGeocoder;
import com.zentatec.forevermapngtrial.util.SoundDataParser;
import com.zentatec.forevermapngtrial.util.StorageHandler;
import com.zentatec.forevermapngtrial.util.StringUtils;
import com.zentatec.ngx.SKMaps;
import com.zentatec.ngx.SKMapsDownloadListener;
import com.zentatec.ngx.SKMetaDataListener;
import com.zentatec.ngx.SKPosition;
import com.zentatec.ngx.SKStorageManager;
import com.zentatec.ngx.map.SKBoundingBox;
import com.zentatec.ngx.map.SKMapInfo;
import com.zentatec.ngx.map.SKMapSurfaceListener;
import com.zentatec.ngx.map.SKMapSurfaceView;
import com.zentatec.ngx.map.SKMapViewStyle;
import com.zentatec.ngx.map.SKPOIData;
import com.zentatec.ngx.navigation.SKAdvisorSettings;
import com.zentatec.ngx.routing.SKRoute;
import com.zentatec.ngx.routing.SKRouteListener;
import com.zentatec.ngx.routing.SKRouteManager;
import com.zentatec.ngx.search.SKPlace;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Listener for routes, map surface events, map metadata, tile downloads and the orientation
 * sensor. Callbacks that change views wrap that work in runOnUiThread, so the framework may call
 * them from any thread. A few callbacks, such as onDoubleTap or onMetaDataDownloadFinished, act
 * directly on the calling thread because they only call the map view, write preferences or start
 * threads.
 */
public class MapWorkflowActivity extends BaseActivity implements SKRouteListener, SKMapSurfaceListener,
        SKMetaDataListener, SKMapsDownloadListener, SensorEventListener {

    /**
     * Orientation sensor fetched once in onCreate from the SensorManager. It is null on devices
     * without that sensor, which is why stopsTheOrientationSensor checks it before unregistering.
     * startsTheOrientationSensor is only reached when the compass feature is reported.
     */
    private Sensor orientation;

    /**
     * Zoom level 16. The position-me, follower-mode and startup-centering code centers the map at
     * this same level, writing the number out directly.
     */
    public static final byte DEFAULT_ZOOM_LEVEL = 16;

    public static volatile ArrayList<Integer> drawnSpeedCamsInMapView;

    /**
     * Marker value for restoredMapsNumber: billing setup has finished but the restore query has
     * not answered yet. setupGoogleBillingServiceForAutomaticRestore stores -2, and
     * showFreeMapDialog picks its "other purchased maps" wording for it.
     */
    private static final byte UNKNOWN_NUMBER_FOR_RESTORED_MAPS = -2;


    /**
     * The popup shown over the map.
     */
    private OverlayItem mapPopup;

    /**
     * Boolean intent extra read by setMapIntentData. When it is true and MUST_START_NAVIGATION is
     * not, the next onResume outside drive mode starts free drive.
     */
    public static final String FREE_DRIVE_MODE_KEY = "freeDrive";

    /**
     * Boolean intent extra read by setMapIntentData. It is checked before FREE_DRIVE_MODE_KEY, so
     * an intent carrying both starts navigation only.
     */
    public static final String MUST_START_NAVIGATION = "startNavigation";

    /**
     * Set to true when the position-me button starts waiting for a fix. updateLocation with
     * centerTheMap and the five-second countdown both clear it. It is volatile so that location
     * code running on other threads sees the latest value.
     */
    public static volatile boolean centerMapToUserGPSPosition;

    /**
     * Set by the location classes once a position, or the end of a search that found none, has
     * reached the current screen.
     */
    public static volatile boolean hideLoadingIndicator;

    /**
     * Set by the WPS search when it changed the accuracy of the last position while another screen
     * was current.
     */
    public static boolean mustChangeTheAccuracy;

    /**
     * Set by the WPS search when it stored a position while no screen that takes positions was
     * current.
     */
    public static boolean mustShowCurrentPosition;


    private static final String TAG = "MapWorkflowActivity";

    /**
     * True if you have to open automatically popup from cluster at destination.
     */
    private boolean shouldOpenPopupOnDestination;

    /**
     * The user is following his position on the map.
     */
    private static final byte MAP_FOLLOWER_MODE = 1;

    /**
     * The user has requested to move the map in compass mode.
     */
    private static final byte MAP_COMPASS_MODE = 2;


    /**
     * The map is neither following the position nor in compass mode.
     */
    public static final byte MAP_NORMAL_MODE = 0;

    /**
     * Value that setNumberOfRestoredMaps stores in restoredMapsNumber when the all-world product
     * is among the owned items. showFreeMapDialog then shows the world wording instead of a count
     * of maps.
     */
    private static final byte THE_WORLD = -1;


    /**
     * Smoothing factor for the compass values.
     */
    private static final float SMOOTH_FACTOR_COMPASS = 0.1f;

    /**
     * Thirty, the same age limit in seconds that the position checks in the position-me,
     * navigation and free-drive code apply to lastUserPositionTime.
     */
    private static final int MINIMUM_TIME_UNTILL_MAP_CAN_BE_UPDATED = 30;

    /**
     * Milliseconds per second, the divisor those age checks use to turn a millisecond difference
     * into whole seconds.
     */
    private static final int NUMBER_MILLIS_IN_ONE_SECOND = 1000;


    /**
     * A Toast that appears when connection during the downloading of the map
     * tiles hangs or is slow.
     */
    private Toast mapDownloadSlowSpeed;

    /**
     * The result of the dialog.
     */
    public static final int USAGE_VALUE_NO_RATING = -1; // user chose no not to
    // do rating
    public static final int USAGE_VALUE_RATE_LATER = 0; // user choose to do
    // rating later
    public static final int USAGE_VALUE_FOR_RATING = 5; // user choose to do
    // rating


    public static boolean routeSelected;

    /**
     * The view that contains the route's details.
     */
    private RelativeLayout routingOverlay;

    /**
     * The button that clears the route.
     */
    private ImageView clearRouteButton;

    /**
     * The button that allows the user to position the map on the current
     * position.
     */
    private RelativeLayout positionMeLayout;
    /**
     * Reference to the position me button
     */
    private ImageView positionMeButton;

    /**
     * value representing the current sensor value for the compass
     */
    private float currentCompassValue;
    /**
     * Last orientation reading, three floats. It doubles as the on/off switch:
     * startsTheOrientationSensor allocates it, stopsTheOrientationSensor nulls it, and
     * onSensorChanged ignores events while it is null, so events arriving after onPause change
     * nothing.
     */
    private float[] orientationValues;
    /**
     * Fetched in onCreate; onResume and onPause use it to register and unregister this activity as
     * the orientation listener.
     */
    private SensorManager sensorManager;

    /**
     * The current map mode (normal, follower or compass).
     */
    private byte currentMapMode = MAP_NORMAL_MODE;

    /**
     * The request code that was sent by another activity as an extra to this
     * one.
     */
    private int requestCode;


    /**
     * The index of the selected top bar item.
     */
    private int selectedTopBarItemIndex;

    /**
     * The scroll view that contains the list of horizontal top bar items.
     */
    private HorizontalScrollView horizontalScrollView;

    /** The items list that can be clicked from the horizontal bar. */
    private List<Place> horizontalTopBarItemList;

    /**
     * True while the first-run disclaimer overlay is on screen. executeTasksAfterActivityRendering
     * holds back the location-settings check while it is set, and the OK button clears it when it
     * removes the overlay.
     */
    private boolean fcdScreenIsShown;


    /** When true, panning the map in drive mode does not start the panning mode. */
    private boolean dontShowPanningOnSwipeFromEdge;

    /**
     * The currently selected item from the horizontal top bar.
     */
    private int currentItem;

    /**
     * whether the device has a compass
     */
    private boolean compassAvailable;

    /**
     * Sets if the application started navigation by clicking on the 'start
     * navigation' button in the routing mode
     */
    public boolean startingNavigation = false;

    /** {@link Boolean} - used to store information about starting the MapLoadingIndicator */
    private boolean mapLoadingIndicatorStarted = false;

    /**
     * Most recent speed-camera request for the visible map. retrieveSpeedCamsInMapView cancels it
     * before sending a new one, so a newer request replaces the older one.
     */
    private AsyncTask<Void, Void, Void> speedCamsInMapViewTask;
    /**
     * time when the location updates were started. used to measure the time
     * until the first position is received
     */
    public static long startLocationUpdatesTime;

    /** Whether we display the screen in which the maps update is force running. */
    private boolean mapsUpdateScreenIsShown;

    /**
     * reference to the back button located in the action bar
     */
    private ImageButton previousActivityButton;
    /**
     * reference to the app button used for closing the search results
     * displayed on the map
     */
    private ImageButton clearSearchResultsButton;
    /**
     * Quick search button. setQuickSearchGone and setQuickSearchVisible switch it only between
     * VISIBLE and GONE, so an INVISIBLE state set elsewhere is left untouched by both.
     */
    private RelativeLayout menuSearchButton;

    /**
     * Set by other code when the application language changes. onResume then calls
     * adaptLayoutWhenApplicationLanguageChanges, which resets it before updating the labels.
     */
    public static boolean mustReloadAllTextLayout;

    /** {@link LocationSettingsHandler} - used to verify the current settings of the device */
    private LocationSettingsHandler locationSettings;

    /**
     * Time the slow-connection toast was last shown; 0 means never. mapTilesDownloadingTask shows
     * the toast again only after more than 120000 ms have passed since this time.
     */
    private long lastTimeWhenSlowSpeedConnectionMessageWasDisplayed;
    /**
     * Time of the last orientation event that was passed on to the map. onSensorChanged drops
     * events arriving within 30 ms of it, which caps heading updates to the map at about 33 per
     * second.
     */
    private long lastTimeWhenReceivedGpsSingnal;

    /** The UI group for update disclaimer screen. */
    private ViewGroup updateDisclaimer;

    /**
     * Disclaimer overlay inflated by displayFCDScreen and added to layout_root on top of the map;
     * the OK button in handleItemsClick hides and removes it again.
     */
    private ViewGroup fcdDisclaimer;

    /**
     * Becomes true once the user has accepted or declined the update screen. While it is false
     * after a new application version, onInternetConnectionNeeded postpones the offline panel by
     * setting mustShowOfflinePanel instead of showing it.
     */
    private volatile boolean updateScreenWasShown = false;

    /** {@link RelativeLayout} - the layout used to display the notification related to no internet connection */
    private RelativeLayout needConnectionNotification;

    /** {@link ForeverMapApplication} - the application object */
    private ForeverMapApplication mapApp;

    /** {@link SKMapSurfaceView} - the map view */
    private SKMapSurfaceView mapView;

    /**
     * Set from the launching intent by setMapIntentData and consumed by the next onResume outside
     * drive mode, which clears it and starts free drive. Being static, it reaches whichever
     * instance resumes next.
     */
    private static boolean mustStartFreeDrive;
    /** {@link Boolean} - true if we have to start navigation, false otherwise */
    private static boolean mustStartNavigation;

    /**
     * One-shot guard for the drive-mode tapping menu. handleItemsClick increments it and acts only
     * when the result is exactly 1, so repeated presses do nothing. Paths that abort, such as a
     * missing connection, decrement it again so the next press can act.
     */
    public int numberOfTappingOptionsPressed;
    /**
     * Same one-shot guard for the drive-mode settings buttons. beginReverseGeocoding also
     * decrements it when the route-info lookup finds nothing while offline in drive mode, so that
     * button works again.
     */
    public int numberOfSettingsOptionsPressed;

    /** {@link ApplicationPreferences} - used to retrieve and store preferences */
    private ApplicationPreferences appPrefs;

    /**
     * The intent holding the place to navigate to
     */
    private static Intent currentMapIntent;

    /**
     * Result of the automatic purchase restore, used to word the free map dialog: 0 for no restore
     * or a failed one, -2 while the query is pending, -1 when the all-world product is owned, and
     * otherwise the count of restored maps. Volatile because the billing callbacks write it.
     */
    private volatile int restoredMapsNumber;

    /**
     * Default map latitude. onSurfaceCreated centers on the same coordinates, written out at
     * double precision, when there is no saved camera box and no last position.
     */
    public static final float defaultLatitude = 40.755585f;
    /**
     * Default map longitude; the centering call in onSurfaceCreated takes longitude first, then
     * latitude.
     */
    public static final float defaultLongitude = -74.013870f;

    /** {@link Boolean} - true if we have to clear the routing elements before starting a navigation or a free drive */
    public static boolean clearRoutingElementsBeforeNavigationOrFreeDrive;

    /**
     * True while the rate screen is shown. The location-settings check and the resume-downloads
     * dialog see it and set their wait flag instead of opening, and the rate-screen buttons clear
     * it.
     */
    private static volatile boolean isRateScreenShown;

    /**
     * Set when the location-settings check was held back by the rate screen;
     * displayAnyDialogsIfNeeded runs the check once the screen closes and clears the flag.
     */
    private static volatile boolean waitForRateScreenToDisplayGPSDialog;
    /**
     * Set when the resume-downloads dialog was held back by the rate screen;
     * displayAnyDialogsIfNeeded reruns checkExistingResourcesStates once the screen closes and
     * clears the flag.
     */
    private static volatile boolean waitForRateScreenToDisplayResourcesDialog;

    /** Place set as start or destination of the requested route. */
    public static Place routeMarginPlace;

    /**
     * Place whose popup is shown, or was shown last. tapOnPOI sets it; popup placement, the route
     * button, the details screens and the north-indicator click read it. onResume dereferences it
     * whenever the popup or the cluster bar is visible, so it has to be set before either is
     * shown.
     */
    public static Place poiTapped;

    /**
     * Set by the first location update. The position-me button treats the map as locatable only
     * with this set and a fix younger than 30 seconds; the countdown uses it to choose between
     * showing the last position and the no-location dialog.
     */
    private boolean gpsPosReceived;

    /**
     * Whether the activity was just created.
     */
    private volatile boolean activityWasJustCreated;

    /**
     * True while a countdown thread sleeps; the position-me button starts a new countdown only
     * when it is false, so presses during the wait do not pile up threads.
     */
    private volatile boolean oldPositionThreadRunning;
    /**
     * Tells if the position has been obtained
     */
    private volatile boolean positionObtained;
    /**
     * <code>true</code> if application data was cleared
     */
    private volatile boolean applicationDataWasCleared;
    /**
     * Value of the firstRun preference, read in onCreate and read again in onSurfaceCreated. Only
     * when it is false do the delayed start tasks run the map-version operations; on a first run
     * onDownloadFinished also hides the startup loading indicator.
     */
    private volatile boolean firstRun;

    /**
     * indicates whether the ForeverMap map was already loaded on start or not
     */
    private boolean mapAlreadyLoaded;

    /**
     * The list of places returned as a result of an address search
     */
    private List<Place> addressPlaces;
    /**
     * Used to track map tiles downloading
     */
    private Handler mapTilesDownloadingHandler;
    /**
     * flag that tells if beginFreeDrive() needs to be performed as soon as a
     * position is received
     */
    private boolean mustReceivePositionToStartFreeDrive;
    /**
     * flag that tells if beginNavigation() needs to be performed as soon as a
     * position is received
     */
    private boolean mustReceivePositionToStartNavi;
    /**
     * Set when the offline panel was postponed during the update screen. Declining the update
     * screen shows the panel for ten seconds and clears it; accepting the update clears it without
     * showing anything.
     */
    private volatile boolean mustShowOfflinePanel;
    /**
     * Transparent 64 dp view that setNorthIndicator places over the compass drawn by the map;
     * clicking it turns the map back to north. Created once in onCreate and added to or removed
     * from layout_root as the compass appears and disappears.
     */
    private LinearLayout northIndicatorClickableArea;
    /**
     * Identifies that onPause was called.
     */
    // True until the first surface too, so a map started by a link shows its place.
    private boolean pausePressed = true;
    /**
     * Destination place used when navigation begins
     */
    private Place placeToNavigate;
    /**
     * True from beginReverseGeocoding until its result is handed back to the UI. While it is set,
     * tapOnPOI and handlePopupClicked do not start another lookup for the same popup.
     */
    private boolean reverseGeocodingInProgress;
    /**
     * Route distance unit which will be used to store settings param for km or miles.
     */
    private String routeDistanceUnit;
    /**
     * Distance of the drawn route as given to onRouteCalculationCompleted; 0 means no distance is
     * known yet. drawRoute and deleteRoutingUIElements reset it, and updateRouteDistanceTextView
     * leaves the label alone while it is 0.
     */
    private int routeLength;
    /**
     * Scales controller used to get scale values.
     */
    private ScaleControls scaleControls;
    /**
     * Scale view shown on the map.
     */
    private ScaleView scaleView;
    /**
     * if this flag is true the popup will be displayed above the pushpin
     * otherwise it will be displayed below the pushpin
     */
    private boolean shouldBeUp;
    /**
     * True while the user is asked to tap a place on the map as the missing route point.
     * drawRoute(true) sets it; tapOnPOI then shows the select-for-route text, a popup click hands
     * the place to the route, and deleteRoutingUIElements clears it.
     */
    private boolean shouldSelectRoutingPoint;
    /**
     * The information about the route alternative that is/should be displayed
     */
    private int currentAlternateRouteIndex = 0;
    /**
     * Last exact device screen orientation.
     */
    private int lastExactScreenOrientation = -1;

    /**
     * Handles the answers of the trial application requests.
     */
    private final BillingListener freeTrialListener = new BillingListener() {
        // Called when the registration request finds the trial already registered; only the
        // expected payload marks the registration in the preferences, any other payload is
        // ignored.
        @Override
        public void userHasAlreadyBoughtThisItem(String developerPayload) {
            if (developerPayload != null && developerPayload.equals("starttrialapp")) {
                Logging.writeLog("BillingThread", "Trial application was already registered !!!", 0);
                ForeverMapApplication mapApp = (ForeverMapApplication) currentActivity.getApplicationContext();
                ApplicationPreferences appPrefs = mapApp.getApplicationPreferences();

                appPrefs.setPreference("trialApplicationRegistered", true);
                appPrefs.savePreferences();
            }
        }

        // Response code 12 answers the registration request and 13 the expiry check; these are the
        // two codes beginNavigation passes to BillingThread.
        @Override
        public void onResultFound(final String result, int responseCode) {
            ForeverMapApplication mapApp = (ForeverMapApplication) currentActivity.getApplicationContext();
            ApplicationPreferences appPrefs = mapApp.getApplicationPreferences();

            if (responseCode == 12) {
                Logging.writeLog("BillingThread", "Trial application was successfully registered !!!", 0);
                appPrefs.setPreference("trialApplicationRegistered", true);
                appPrefs.savePreferences();
            } else if (responseCode == 13) {
                // For the expiry check a non-null result means the trial has expired: both flags
                // are stored, the usage counter is reset to 0 and the trial notification is shown
                // instead of navigating. The UI work is posted because it changes views.
                if (result != null) {
                    Logging.writeLog("BillingThread", "Check trial application request ; trial application expired !!!", 0);

                    appPrefs.setPreference("trialApplicationExpired", true);
                    appPrefs.setPreference("usageNumber", 0);
                    appPrefs.savePreferences();

                    currentActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showTrialNotification(true);
                        }
                    });

                } else {
                    // No result text means the trial is still valid. Navigation starts with false
                    // so the trial is not checked again and this listener is not triggered in a
                    // loop.
                    Logging.writeLog("BillingThread", "Check trial application request ; trial application has not expired !!!", 0);

                    currentActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            beginNavigation(false);
                        }
                    });
                }
            }
        }

        // A missing result or an error on the expiry check still lets navigation start, again
        // without a new trial check; for other request codes these callbacks only log.
        @Override
        public void onNoResultFound(int responseCode) {
            Logging.writeLog("BillingThread", "No Result Found", 0);
            if (responseCode == 13) {
                currentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        beginNavigation(false);
                    }
                });
            }
        }

        @Override
        public void onErrorOccured(int errorCode) {
            Logging.writeLog("BillingThread", "Error at billing request", 0);
            // Same fallback as onNoResultFound: a failed expiry check does not block navigation.
            if (errorCode == 13) {
                currentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        beginNavigation(false);
                    }
                });
            }
        }
    };

    /**
     * Shows the slow connection message while map tiles are downloading, at most
     * once every two minutes.
     */
    private final Runnable mapTilesDownloadingTask = new Runnable() {
        // Runs on the handler 30 seconds after a tile or metadata download began, unless
        // onDownloadFinished or executeTasksAfterActivityRendering removed it first because the
        // download had ended.
        @Override
        public void run() {
            // Only on the browse map: in drive mode, or while another screen is in front (isMap
            // false), nothing is shown.
            if (isMap && !NavigationWorkflow.DRIVE_MODE) {
                // The toast object is created once and reused for every later show.
                if (mapDownloadSlowSpeed == null) {
                    mapDownloadSlowSpeed = Toast.makeText(MapWorkflowActivity.this,
                            getString(R.string.slow_connection_label), Toast.LENGTH_LONG);
                }
                // Throttle: a toast shown at 1,000,000 ms can show again only after 1,120,000 ms.
                // A value of 0 means it was never shown and lets it show at once.
                if (lastTimeWhenSlowSpeedConnectionMessageWasDisplayed == 0
                        || System.currentTimeMillis() - lastTimeWhenSlowSpeedConnectionMessageWasDisplayed > 120000) {
                    lastTimeWhenSlowSpeedConnectionMessageWasDisplayed = System.currentTimeMillis();
                    mapDownloadSlowSpeed.show();
                    // The loading indicator is hidden together with the toast, except while a
                    // metadata download runs, which keeps the indicator on.
                    if (!appPrefs.getBooleanPreference("metadataIsDownloading")) {
                        enableDisableMapLoadingIndicator(false);
                    }
                }
            }
        }
    };

    /**
     * Waits five seconds for a new position; if none arrives, the last known
     * position is used or the no location dialog is shown.
     */
    private final Runnable oldPositionCoundown = new Runnable() {
        // Runs on its own thread started by the position-me button, so the five-second sleep does
        // not block the UI; an interrupt only cuts the wait short.
        @Override
        public void run() {
            oldPositionThreadRunning = true;
            // Cleared before sleeping; updateLocation sets it when a fix arrives meanwhile, which
            // skips the fallback below.
            positionObtained = false;
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // No fix within five seconds. The fallback runs on the UI thread because it changes
            // the map and views.
            if (!positionObtained) {
                currentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A fix was received earlier: warn about the GPS problem, show the last
                        // position with the normal position icon, stop waiting, return to normal
                        // mode and ask the location controller to report its last position again.
                        if (gpsPosReceived) {
                            Toast.makeText(MapWorkflowActivity.this,
                                    currentActivity.getResources().getString(R.string.gps_problem_description),
                                    Toast.LENGTH_LONG).show();
                            mapView.setCCPIcon(2);
                            mapView.centerMapOnCurrentPosition();
                            centerMapToUserGPSPosition = false;
                            enableDisablePositionMeLoadingIndicator(false);
                            setMapInNormalMode(false);
                            if (LocationProviderController.hasGPSReceiver) {
                                LocationProviderController.getInstance().requestUpdateFromLastPosition();
                            }
                        } else {
                            // No fix ever received: stop the spinner and offer the no-location
                            // dialog, which appears only on devices without a GPS receiver and
                            // otherwise becomes a toast.
                            enableDisablePositionMeLoadingIndicator(false);
                            createNoLocationDialog(null, null);
                        }
                    }
                });
            }
            // Reset last, after the fallback was posted, so the next press can start a new
            // countdown.
            oldPositionThreadRunning = false;
        }
    };

    /**
     * Stores the intent of the map and reads whether navigation or free drive
     * must be started.
     */
    public static void setMapIntentData(Intent intent) {
        // A null intent only clears currentMapIntent; start flags already set by an earlier intent
        // stay until onResume consumes them.
        currentMapIntent = intent;
        if (currentMapIntent != null) {
            // Navigation wins when both extras are true; free drive is read only when the
            // navigation extra is false or missing.
            if (currentMapIntent.getBooleanExtra(MUST_START_NAVIGATION, false)) {
                mustStartNavigation = true;
            } else if (currentMapIntent.getBooleanExtra(FREE_DRIVE_MODE_KEY, false)) {
                mustStartFreeDrive = true;
            }
        }
    }

    /**
     * Start tasks run once per created activity, posted 100 ms after onResume calls this, on the
     * main thread: location service connection, blog check, pending map settings, speed cameras
     * and the map-version handling.
     */
    private void executeTasksAfterActivityCreation() {
        Handler customHandler = new Handler();
        customHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // connect to the location service
                if (LocationProviderController.hasGPSReceiver) {
                    // Location services are connected first, before the settings and speed-camera
                    // work below.
                    LocationProviderController.getInstance().connectLocationService(true);
                }

                checkForBlogUpdates();
                //apply the pending map settings
                applyPendingMapSettings();

                requestSpeedCams();

                // Not on a first run: handle a maps version found during startup or schedule an
                // update check, then reconcile the maps version.
                if (!firstRun) {
                    performMapsVersionsOperations();
                } else {
                    if (!"trial".equals("trial")) {
                        setupGoogleBillingServiceForAutomaticRestore();
                    }
                }
                Logging.writeLog(TAG, "executeTasksAfterActivityCreation: finished", 0);
            }
        }, 100);
    }


    /**
     * Handles a newly detected maps version or checks for map updates, then sets the maps version
     */
    private void performMapsVersionsOperations() {
        // A version found during the splash screen marks an update as needed. Otherwise, when no
        // update is pending yet and the app is in online mode, a check is scheduled five minutes
        // out.
        if (SplashActivity.newMapsVersion != -1) {
            newMapsVersionDetected();
        } else if (!appPrefs.getBooleanPreference("mapUpdateNeeded")) {
            if (NetworkUtils.isApplicationInOnlineStatus(this)) {
                // check for map update
                checkForMapUpdates();
            }

        }
        // Runs in every case, so the stored and the library map versions are reconciled after
        // either branch.
        mapsVersionSet();
    }

    /**
     * Sets up the map screen. Early returns leave the activity without a content view, so code
     * below may assume views only when mustCloseAllActivities was false or the reopen was allowed.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mapApp = (ForeverMapApplication) getApplicationContext();
        appPrefs = mapApp.getApplicationPreferences();

        // Installed before anything else so a crash during the rest of setup also reaches the
        // custom handler.
        Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(currentActivity, appPrefs));

        // A forced exit is pending. Without the one-time reopen permission the activity finishes,
        // or first shows the SD card dialog; with it, the permission is used up, and a missing
        // texture path means application data was cleared, so the splash screen restarts setup.
        if (mustCloseAllActivities) {
            if (!letMapActivityOpened) {
                if (BaseActivity.sdCardDialogAlreadyShown) {
                    finish();
                    return;
                } else {
                    //show a dialog that informs the user that the application must close
                    showSDCardMountedDialog();
                    return;
                }
            } else {
                letMapActivityOpened = false;
                if (ForeverMapUtils.getFullTexturesPath(this) == null) {
                    // Also keeps onDestroy from ending the process for this instance, so the
                    // splash screen started next can run.
                    applicationDataWasCleared = true;
                    startActivity(new Intent(this, SplashActivity.class));
                    finish();
                    return;
                }
            }
        }
        // The map library can have been destroyed while the process lives on, for example by
        // onDestroy; it is initialized again before any view uses it.
        if (!SKMaps.getInstance().isSKMapsInitialized()) {
            Logging.writeLog(TAG, "The library was destroyed => initialize it again !!!", Logging.LOG_DEBUG);

            ForeverMapUtils.initializeMapData(this);
        }


        setContentView(R.layout.map_workflow_activity);
        //the number of seconds to wait before displaying the notification for online connection
        mapApp.getFrameworkMapObject().setOnlineConnectionNotificationDelay(2);
        // The compass feature decides whether onResume and onPause register the orientation sensor
        // and whether the position-me button can reach compass mode.
        compassAvailable = getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_SENSOR_COMPASS);
        if (getIntent() != null) {
            this.requestCode = getIntent().getIntExtra("requestCode", 0); // 0 if the extra is missing
        }

        // Listeners are attached here, before the surface callback that performs the startup
        // restore and the pending actions.
        mapView = (SKMapSurfaceView) this.findViewById(R.id.map_holder);

        mapView.setMapSurfaceListener(this);
        mapApp.getFrameworkMapObject().setMetaDataListener(this);
        mapApp.getFrameworkMapObject().setDownloadListener(this);
        CustomMapOperations.getInstance().setMapView(mapView);
        CustomMapOperations.getInstance().setMapSurfaceListener(this);
        // Counts creations of this screen in the process; mapsVersionSet runs its update checks
        // only while the count is at most 1.
        mapApp.numberOfMapActivityCreations++;
        ForeverMapApplication.isDestroyActivitySettingOn = ForeverMapUtils.isDestroyActivitySettingOn(this);


        // After a crash the usage counter is lowered to 3 if it had reached 3 or more, e.g. 7
        // becomes 3, while 2 stays 2. The flag is cleared so this happens once per crash.
        if (appPrefs.getBooleanPreference("appHasCrashed")) {
            // application crashed
            if (appPrefs.getIntPreference("usageNumber") >= 3) {
                appPrefs.setPreference("usageNumber", 3);
            }
            appPrefs.setPreference("appHasCrashed", false);
            appPrefs.savePreferences();
        }

        // The rate screen appears when the counter is exactly USAGE_VALUE_FOR_RATING and the
        // screen is not already visible. Rate later stores 0 and the other answers -1, so it comes
        // back only when the counter reaches 5 again.
        rateAppLayout = findViewById(R.id.rate_application_screen);
        if (appPrefs.getIntPreference("usageNumber") == USAGE_VALUE_FOR_RATING
                && rateAppLayout.getVisibility() != View.VISIBLE) {
            startRateAppScreen();
        }

        // NavigationWorkflow draws guidance on this same map view.
        NavigationWorkflow.getInstance().setMapView(mapView);

        // The top bar and the chess background swallow touches so they do not reach the map below
        // them.
        setVoidListeners(findViewById(R.id.top_bar));
        setVoidListeners(findViewById(R.id.chess_table_background));

        mapApp.setMapView(mapView);
        appPrefs.setPreference("setMap", true);
        appPrefs.savePreferences();

        // Fonts are loaded once per creation and shared through the application object; drawRoute,
        // the address browser and other screens read them back.
        mapApp.setTypeFace(Typeface.createFromAsset(getAssets(),
                "dejavusanscondensed.ttf"));
        mapApp.setTypeFaceBold(Typeface.createFromAsset(getAssets(),
                "dejavusanscondensed_bold.ttf"));

        positionMeLayout = (RelativeLayout) this.findViewById(R.id.position_me_layout);
        positionMeButton = (ImageView) this.findViewById(R.id.position_me);

        clearRouteButton = (ImageView) this
                .findViewById(R.id.clear_route_button);
        menuSearchButton = (RelativeLayout) this.findViewById(R.id.menu_quick_search_button);
        // Position-me and the zoom buttons start disabled; onSurfaceCreated enables them once the
        // map surface exists.
        positionMeLayout.setClickable(false);

        findViewById(R.id.zoom_in_button).setClickable(false);
        findViewById(R.id.zoom_out_button).setClickable(false);
        
        // Inflating replaces the stub with the horizontal cluster bar layout that is looked up
        // just below.
        ViewStub horizontalBarStub = (ViewStub) findViewById(R.id.top_horizontal_list_stub);
        if (horizontalBarStub != null) {
            horizontalBarStub.inflate();
        }
        
        // horizontalListLayout is looked up only when not set yet; the bar starts hidden and in
        // front of the map.
        if (horizontalListLayout == null) {
            horizontalListLayout = (RelativeLayout) this
                    .findViewById(R.id.top_horizontal_list);
            horizontalListLayout.bringToFront();
            horizontalListLayout.setVisibility(View.GONE);
        }

        horizontalScrollView = (HorizontalScrollView) this
                .findViewById(R.id.horizontal_scroll_view);

        // setHorizontalTobBarItems turns the scroll bar off when the bar appears, and the first
        // touch turns it on; returning false lets the scroll view handle the touch as usual.
        horizontalScrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                horizontalScrollView.setHorizontalScrollBarEnabled(true);
                return false;
            }
        });


        // Looked up once; the popup needs the display width to keep itself on screen.
        if (mapPopup == null) {
            mapPopup = (OverlayItem) findViewById(R.id.overlay_item);
            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay();
            // pass the screen width to the map overlay view
            mapPopup.setScreenWidth(display.getWidth());
        }

        findViewById(R.id.zoom_buttons_container).bringToFront();
        // currentActivity is set before the calls below that read it, such as the disclaimer
        // inflation, and the screen is registered among the open activities.
        currentActivity = this;
        BaseActivity.addActivity(this, MapWorkflowActivity.class);
        routingOverlay = (RelativeLayout) findViewById(R.id.map_route_info);
        previousActivityButton = (ImageButton) findViewById(R.id.back_to_list_activity_button);
        clearSearchResultsButton = (ImageButton) findViewById(R.id.clear_search_results);
        needConnectionNotification = (RelativeLayout) findViewById(R.id.no_map_data_panel);

        //get reference to the sensor used to track the compass direction
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // Null when the device has no such sensor; the start and stop methods handle that case
        // differently.
        orientation = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);

        setActivityTitle(null);

        firstRun = mapApp.getApplicationPreferences().getBooleanPreference("firstRun");

        // On a first run the loading indicator and the disclaimer overlay are shown; the OK button
        // removes the overlay.
        if (firstRun) {
            enableDisableMapLoadingIndicator(true);
            displayFCDScreen();
        }

        // Routes are calculated through this manager and reported back to this activity's route
        // callbacks.
        skRouteManager = new SKRouteManager(mapView, this);

        northIndicatorClickableArea = new LinearLayout(this);
        // A settings handler exists up front only on devices with a GPS receiver; click paths
        // create one on demand while it is still null.
        if (LocationProviderController.hasGPSReceiver) {
            locationSettings = new LocationSettingsHandler();
        }


        // draw the route if both routing places are already set
        if (mapApp.getStartRoutingPlace() != null && mapApp.getDestinationRoutingPlace() != null
                && ForeverMapApplication.isDestroyActivitySettingOn) {
            drawRoute(false);
        }

        // Read by onResume for the one-time start tasks and by executeTasksAfterActivityRendering,
        // which clears it after stamping the location start time.
        activityWasJustCreated = true;
    }

	/**
	 * Function that checks if the there is a new maps version
	 */
	private void checkForMapUpdates() {
		// The check starts 300000 ms (5 minutes) after this call.
		new Handler().postDelayed(new Runnable() {
			// Posted on the main looper; the work moves to a new thread because it waits for
			// minutes between tries.
			@Override
			public void run() {
				new Thread() {
					@Override
					public void run() {
						// Up to three checks. Each asks the framework for a new version, waits 10
						// s for the answer to set mapUpdateNeeded, and otherwise waits 5 minutes
						// before the next try. With no update, the third check runs about 15 min
						// 20 s after this method was called and the thread ends 5 min 10 s later.
						byte tries = 1;
						// The outer loop repeats only after an interrupt; the inner loop then
						// resumes with the same try count, and any normal exit reaches the final
						// break.
						while (true) {
							try {
								while (tries <= 3) {
									// Stops early once the update flag is set, whether by the
									// answer to a check or by other code.
									if (!appPrefs.getBooleanPreference("mapUpdateNeeded")) {
										Logging.writeLog("MapWorkflowActivity", "Check for new maps version for the "
												+ tries + " time !!!", Logging.LOG_DEBUG);
										if (mapApp.getFrameworkMapObject() != null) {
											try {
												mapApp.getFrameworkMapObject().checkNewVersion(3);
											} catch (RuntimeException e) {
												Logging.writeLog("MapWorkflowActivity",
														"Exception when executing framework operations = "
																+ e.getMessage(), Logging.LOG_DEBUG);
												// Only an initialization failure is retried, once,
												// after reinitializing; any other runtime exception
												// is logged and the try still counts.
												if (e.getCause() != null && e.getCause().toString() != null
														&& e.getCause().toString()
																.startsWith("com.zentatec.ngx.exception.SKMapsInitializationException")) {
													// if there's something wrong with the initialization, do it again
													ForeverMapUtils.initializeMapData(MapWorkflowActivity.this);
													if (mapApp.getFrameworkMapObject() != null) {
														mapApp.getFrameworkMapObject().checkNewVersion(3);
													}
												}
											}
										} else {
											// A missing framework object is created first, then
											// the check is made if it now exists.
											ForeverMapUtils.initializeMapData(MapWorkflowActivity.this);
											if (mapApp.getFrameworkMapObject() != null) {
												mapApp.getFrameworkMapObject().checkNewVersion(3);
											}
										}
										// wait serves as a timed sleep here; calling it needs the
										// monitor of the thread object, hence the synchronized
										// blocks.
										synchronized (this) {
											wait(10000L);
										}
										// after the 10 seconds check if the map update is true
										if (appPrefs.getBooleanPreference("mapUpdateNeeded")) {
											break;
										} else {
											// the map update is false so check again in 5 minutes
											tries++;
											synchronized (this) {
												// sleep for 5 minutes
												wait(300000L);
											}
										}
									} else {
										break;
									}

								}
							} catch (InterruptedException e) {
								continue;
							}
							break;
						}
						Logging.writeLog("MapWorkflowActivity", "Maps version thread is finished !!!", Logging.LOG_DEBUG);
					}
				}.start();
			}
		}, 300000L);
	}

	/**
	 * Applies the map settings changed since the last pass: style, online mode, language, cache size,
	 * rotation and street names.
	 */
	private void applyPendingMapSettings() {
		// Other screens queue setting changes in this static array. Each entry is applied once and
		// the array is cleared at the end, so a later resume with no new changes does nothing.
		if (ForeverMapApplication.connectActivitiesToMapActions != null) {
			boolean turnableMap;
			for (byte currentAction : ForeverMapApplication.connectActivitiesToMapActions) {
				switch (currentAction) {
				case ForeverMapApplication.CONNECT_SWITCH_MAP_STYLE_TO_MAP:
					// load the current map style
					byte newMapStyle = Byte.parseByte(appPrefs.getStringPreference("mapStyles"));
					mapView.updateMapStyle(new SKMapViewStyle(CustomMapOperations.getMapStyleFilesFolderPath(
							ForeverMapUtils.getFullTexturesPath(this), newMapStyle), CustomMapOperations
							.getStyleFileName(newMapStyle)));
					break;
				case ForeverMapApplication.CONNECT_MAP_INTERNET_MODE_TO_MAP:
					// get the current map mode value
					boolean isMapModeOnline = appPrefs.getBooleanPreference("networkConnectivityStatusEnabled");
					// Pattern used for each framework call below: make the call; on a runtime
					// exception caused by an initialization failure, reinitialize and retry once;
					// when the framework object is missing, initialize first and call only if it
					// now exists.
					if (mapApp.getFrameworkMapObject() != null) {
						// set the map mode
						try {
							mapApp.getFrameworkMapObject().setOnlineMode(isMapModeOnline);
						} catch (RuntimeException e) {
							Logging.writeLog("MapWorkflowActivity",
									"Exception when executing framework operations = " + e.getMessage(), Logging.LOG_DEBUG);
							if (e.getCause() != null
									&& e.getCause().toString() != null
									&& e.getCause().toString()
											.startsWith("com.zentatec.ngx.exception.SKMapsInitializationException")) {
								// if there's something wrong with the initialization, do it again
								ForeverMapUtils.initializeMapData(BaseActivity.currentActivity);
								if (mapApp.getFrameworkMapObject() != null) {
									mapApp.getFrameworkMapObject().setOnlineMode(isMapModeOnline);
								}
							}
						}
					} else {
						ForeverMapUtils.initializeMapData(BaseActivity.currentActivity);
						if (mapApp.getFrameworkMapObject() != null) {
							mapApp.getFrameworkMapObject().setOnlineMode(isMapModeOnline);
						}
					}
					break;
				case ForeverMapApplication.CONNECT_MAP_LANGUAGE_SETTING_TO_MAP:
					// set the map language
					if (mapApp.getFrameworkMapObject() != null) {
						try {
							setMapLanguage();
						} catch (RuntimeException e) {
							Logging.writeLog("MapWorkflowActivity",
									"Exception when executing framework operations = " + e.getMessage(), Logging.LOG_DEBUG);
							if (e.getCause() != null
									&& e.getCause().toString() != null
									&& e.getCause().toString()
											.startsWith("com.zentatec.ngx.exception.SKMapsInitializationException")) {
								// if there's something wrong with the initialization, do it again
								ForeverMapUtils.initializeMapData(BaseActivity.currentActivity);
								if (mapApp.getFrameworkMapObject() != null) {
									setMapLanguage();
								}
							}
						}
					} else {
						ForeverMapUtils.initializeMapData(BaseActivity.currentActivity);
						if (mapApp.getFrameworkMapObject() != null) {
							setMapLanguage();
						}
					}
					break;
				case ForeverMapApplication.CONNECT_MAP_CACHE_SETTING_TO_MAP:
					// The preference is an index into the size array, and each entry is multiplied
					// by 1048576 to get bytes; e.g. an entry of 100 gives a limit of 104,857,600
					// bytes.
					int[] chacheValues = mapApp.getResources().getIntArray(R.array.max_mapcache_array);
					if (mapApp.getFrameworkMapObject() != null) {
						// set the map cache size limit
						try {
							mapApp.getFrameworkMapObject().setCacheSizeLimit(
									chacheValues[appPrefs.getIntPreference("mapMaxCacheSize")]
											* 1048576L);
						} catch (RuntimeException e) {
							Logging.writeLog("MapWorkflowActivity",
									"Exception when executing framework operations = " + e.getMessage(), Logging.LOG_DEBUG);
							if (e.getCause() != null
									&& e.getCause().toString() != null
									&& e.getCause().toString()
											.startsWith("com.zentatec.ngx.exception.SKMapsInitializationException")) {
								// if there's something wrong with the initialization, do it again
								ForeverMapUtils.initializeMapData(BaseActivity.currentActivity);
								if (mapApp.getFrameworkMapObject() != null) {
									mapApp.getFrameworkMapObject().setCacheSizeLimit(
											chacheValues[appPrefs.getIntPreference("mapMaxCacheSize")]
													* 1048576L);
								}
							}
						}
					} else {
						ForeverMapUtils.initializeMapData(BaseActivity.currentActivity);
						if (mapApp.getFrameworkMapObject() != null) {
							mapApp.getFrameworkMapObject()
									.setCacheSizeLimit(
											chacheValues[appPrefs.getIntPreference("mapMaxCacheSize")]
													* 1048576L);
						}
					}
					// falls through to the turnable map settings
				case ForeverMapApplication.CONNECT_MAP_ROTATE_MODE_TO_MAP:
					// set the turnable map with the corresponding value
					turnableMap = appPrefs.getBooleanPreference("turnableMap");
					// A map that may not rotate is also turned back to north at once.
					mapView.setTurnableMap(turnableMap);
					if (!turnableMap) {
						mapView.rotateTheMapToNorth();
					}
					break;
				case ForeverMapApplication.CONNECT_SHOW_STREET_NAMES_TO_MAP:
					boolean showStreetNamesAsPopus = appPrefs
							.getBooleanPreference("showStreetNamesAsPopups");
					mapView.showStreetNamesAsPopups(showStreetNamesAsPopus);
					break;
				default:
					break;
				}
			}
			ForeverMapApplication.connectActivitiesToMapActions = null;
			
		}
	}

	/**
	 * Sends speed cams request for mobile cameras and fixed cameras download if the user has purchased the mobile cameras (in-app
	 * purchase) and he did not disable alerting
	 */
	private void requestSpeedCams() {
		// Debug builds behave as if mobile cameras were bought and alerts were fully on, and save
		// that to the preferences.
		if (ForeverMapUtils.isAppInDebugMode()) {
			appPrefs.setPreference("mobileSpeedcamPurchased", true);
			appPrefs.setPreference("speedCamAlertEnabled", 0);
			appPrefs.savePreferences();
		}
		// Alert level 2 skips both requests; level 0 with a purchase also asks for mobile cameras,
		// so level 1 requests fixed cameras only.
		if (appPrefs.getIntPreference("speedCamAlertEnabled") != 2) {
			ForeverMapUtils.checkForFixSpeedCamsRequest(this);
		}
		if (appPrefs.getBooleanPreference("mobileSpeedcamPurchased")
				&& appPrefs.getIntPreference("speedCamAlertEnabled") == 0) {
			ForeverMapUtils.requestMobileSpeedCams(this);
		}
	}

	/**
	 * Sets the map language, according to the selected language
	 */
	private void setMapLanguage() {
		// Map labels are set first, then the voice advice settings with the same language and the
		// advisor resource folder.
		ForeverMapUtils.setMapInternationalization(this, mapApp.getFrameworkMapObject());
		SKAdvisorSettings advisorSettings = new SKAdvisorSettings();
		advisorSettings.setLanguage(appPrefs.getStringPreference("selectedLanguage"));
		advisorSettings.setResourcePath(ForeverMapUtils.getAdvisorFolderPath(this));
		mapApp.getFrameworkMapObject().setAudioAdvisorSettings(advisorSettings);
	}

	/**
	 * Checks for blog updates
	 */
	private void checkForBlogUpdates() {
		// get the current selected language
		String language = ((ForeverMapApplication) getApplicationContext()).getApplicationPreferences()
				.getStringPreference("selectedLanguage");
		// Runs only with internet access and a language the blog supports.
		if (hasAppAccesToInternet() && BlogActivity.isLanguageSupported(language)) {
			new CheckBlogUpdatesTask(false).execute();
		}
	}

	/**
	 * Screen actions executed after the activity is rendered
	 */
	private void executeTasksAfterActivityRendering() {
		Handler customHandler = new Handler();
		customHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// if the GPS receiver is available let's use it
				if (LocationProviderController.hasGPSReceiver
						&& !LocationProviderController.getInstance().periodicUpdatesRequested) {
					// start receiving periodic location updates
					LocationProviderController.getInstance().startPeriodicUpdates();
				}
				// On the first pass after creation the start time of location updates is stamped,
				// unless the first-fix timing was already handled (-1). Periodic updates above are
				// requested only while the controller reports none requested.
				if (activityWasJustCreated) {
					activityWasJustCreated = false;
					if (startLocationUpdatesTime != -1) {
						startLocationUpdatesTime = System.currentTimeMillis();
					}
				}
				// check if the phone settings allows applications to use the GPS ands Wi-Fi service
				if (locationSettings != null && !fcdScreenIsShown && !isRateScreenShown) {
					// The settings check waits while the disclaimer is up; while the rate screen
					// is up it is deferred by flag to displayAnyDialogsIfNeeded.
					locationSettings.verifySystemSettings(false);
				} else if (locationSettings != null && isRateScreenShown) {
					waitForRateScreenToDisplayGPSDialog = true;
				}
				// Metadata still downloading: start the 30 s slow-connection timer and the spinner
				// once. Finished: cancel a pending timer and hide the spinner.
				if (appPrefs.getBooleanPreference("metadataIsDownloading")) {
					if (mapTilesDownloadingHandler == null) {
						mapTilesDownloadingHandler = new Handler();
						mapTilesDownloadingHandler.postDelayed(mapTilesDownloadingTask, 30000L);
						enableDisableMapLoadingIndicator(true);
					}
				} else {
					if (mapTilesDownloadingHandler != null) {
						mapTilesDownloadingHandler.removeCallbacks(mapTilesDownloadingTask);
						mapTilesDownloadingHandler = null;
						enableDisableMapLoadingIndicator(false);
					}
				}
			}
		}, 100L);

	}

	/**
	 * Displays first time the FCD Screen
	 */
	private void displayFCDScreen() {
		// show the FCD Disclaimer Form
		Logging.writeLog("MapWorkflowActivity", "Show FCDDisclaimer", Logging.LOG_DEBUG);
		// Inflated into the root layout on top of the map; the OK button in handleItemsClick
		// removes it again.
		fcdDisclaimer = (ViewGroup) BaseActivity.currentActivity.getLayoutInflater().inflate(
				R.layout.disclaimer_screen_first_start_activity, null, false);
		RelativeLayout.LayoutParams disclaimerParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		((RelativeLayout) BaseActivity.currentActivity.findViewById(R.id.layout_root)).addView(fcdDisclaimer,
				disclaimerParams);
		TextView fcd_disclaimer_text = (TextView) fcdDisclaimer.findViewById(R.id.disclaimer_text);
		fcd_disclaimer_text.setText(Html.fromHtml(getResources().getString(
				R.string.fcd_disclaimer_text)));
		// Makes the links in the HTML disclaimer text clickable.
		fcd_disclaimer_text.setMovementMethod(LinkMovementMethod.getInstance());
		fcdScreenIsShown = true;
	}

	/**
	 * Verifies if there is a place selected from external contacts to be shown on the map and, if so, starts the contacts
	 * activity
	 */
	private void checkPlaceFromExternalContact() {
		// Unless the contacts action itself is pending, only a place from an external contacts
		// intent leads anywhere: during navigation the exit dialog is offered, free drive is
		// cancelled before the contacts screen opens, and outside drive mode the contacts screen
		// opens directly.
		if (ForeverMapApplication.connectActivitiesToMapAction != ForeverMapApplication.CONNECT_CONTACTS_TO_MAP) {
			// verify if there is a destination from contacts
			if (mapApp.getPlace() != null && mapApp.getPlace().isFromExternalContactsIntent()) {
				// if we are on drive mode
				if (NavigationWorkflow.DRIVE_MODE) {
					if (!NavigationWorkflow.FREE_DRIVE_MODE) {
						NavigationWorkflow.getInstance().showExitNavigationDialog();
					} else {
						NavigationWorkflow.getInstance().cancelFreeDriveMode();
						startContactsActivity();
					}
				} else {
					startContactsActivity();
				}
			}
		} else {
			startContactsActivity();
		}
	}

	/**
	 * Starts the contacts activity
	 */
	public void startContactsActivity() {
		// Opens the contacts screen only for a place from a contacts intent, and clears the
		// firstRun preference.
		if (mapApp.getPlace() != null && mapApp.getPlace().isFromExternalContactsIntent()) {
			newActivityLaunched = true;
			nextActivityIntent = new Intent(this, ContactsActivity.class);
			nextActivityIntent.putExtra("requestCode", 3);
			startActivity(nextActivityIntent);
			appPrefs.setPreference("firstRun", false);
			appPrefs.savePreferences();
		}
		
	}

    /**
     * Runs on every return to the map. When a forced exit is pending nothing is restored; the
     * activity finishes or shows the SD card dialog instead.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Fetched again because onCreate may have returned before setting them.
        mapApp = (ForeverMapApplication) getApplicationContext();
        appPrefs = mapApp.getApplicationPreferences();
        // The forced-exit flag is refreshed from the preferences on each resume.
        mustCloseAllActivities = appPrefs.getBooleanPreference("forcedExit");
        if (!mustCloseAllActivities) {
            if (mustReloadAllTextLayout) {
                adaptLayoutWhenApplicationLanguageChanges();
            }
            // A route requested from the recents or favorites list is drawn once and the flag
            // reset.
            if (RecentFavoriteAdapter.mustDrawRoute) {
                drawRoute(false);
                RecentFavoriteAdapter.mustDrawRoute = false;
            }
            refreshScaleView();
            ForeverMapUtils.removeNavigationBackgroundNotification();
            // FCD trip recording runs during real navigation with the setting on, unless
            // navigation continues in background mode toward a destination not yet reached.
            // onPause stops it under the same condition, so starts and stops pair up.
            if (NavigationWorkflow.DRIVE_MODE && appPrefs.getStringPreference("navigationType").equals("Real") && appPrefs.getBooleanPreference("FCDEnabled")) {
                if ((!NavigationWorkflow.NAVIGATION_DESTINATION_REACHED && !appPrefs.getBooleanPreference("navigationBackgroundMode")) || NavigationWorkflow.NAVIGATION_DESTINATION_REACHED
                        || NavigationWorkflow.FREE_DRIVE_MODE) {
                    FCDTripRecorder.getInstance().startFCD(this);
                }
            }
            ForeverMapUtils.setProxyData();
            if (compassAvailable) {
                // Registered only on devices reporting a compass; onPause unregisters it under the
                // same check.
                startsTheOrientationSensor();
            }
            if (currentActivity instanceof AccountActivity && AccountActivity.loggedOut) {
                handleMenuAnimation(true);
                AccountActivity.loggedOut = false;
            }

            // Resumes the map surface, paired with the mapView.onPause call in onPause.
            if (mapView != null) {
                mapView.onResume();
            }

            // In debug builds a tap on the debug overlay saves a screenshot when screen captures
            // are allowed, and reports its path.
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
                                            + "\".", Logging.LOG_DEBUG);
                                }
                            }
                        }
                    });
                    // The debug overlay shows only when at least one debug info option is on.
                    if (!appPrefs.getBooleanPreference("showDebugFPSInfo") && !appPrefs.getBooleanPreference("showFrameworkDebugPositionInfo")
                            && !appPrefs.getBooleanPreference("showRealDebugPositionInfo") && !appPrefs.getBooleanPreference("showDebugZoomInfo")
                            && !appPrefs.getBooleanPreference("showDebugAccuracyInfo")) {
                        debugOverlay.setVisibility(View.GONE);
                    } else {
                        debugOverlay.setVisibility(View.VISIBLE);
                    }
                }
            }

            // The zoom buttons follow their preference on each resume.
            RelativeLayout zoomButtonsContainer = (RelativeLayout) findViewById(R.id.zoom_buttons_container);
            if (zoomButtonsContainer != null) {
                if (!appPrefs.getBooleanPreference("zoomButtons")) {
                    zoomButtonsContainer.setVisibility(View.GONE);
                } else {
                    zoomButtonsContainer.setVisibility(View.VISIBLE);
                }
            }

            // isMap tells the download callbacks that the map is in front; onPause clears it.
            isMap = true;

            if (!(currentActivity instanceof MapWorkflowActivity)) {
                currentActivity = this;
            }

            // Route preview, pre-navigation and driving keep the screen on and hide quick search.
            if (NavigationWorkflow.PRE_NAVIGATION_MODE || NavigationWorkflow.DRIVE_MODE || routingOverlay.getVisibility() == View.VISIBLE) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                setQuickSearchGone();
            } else {
                setQuickSearchVisible();
            }
            // Quick search is also hidden while another screen's flow is on the back stack, unless
            // preferences is on top.
            if (!openedActivitiesStack.isEmpty() && openedActivitiesStack.peek() != PreferencesActivity.class) {
                setQuickSearchGone();
            }

            // No search results, or address browsing: the back and clear buttons are hidden. If
            // another screen's flow is in progress (not favorites, recents, preferences or
            // contacts) the map is pushed once and the back button shown; otherwise, outside every
            // navigation mode and with the menu closed, the stack and flow are reset.
            if (mapApp.getSearchResults().isEmpty() || mapApp.isInOnboardAddressBrowserMode()) {
                if (previousActivityButton != null) {
                    previousActivityButton.setVisibility(View.GONE);
                    clearSearchResultsButton.setVisibility(View.GONE);
                }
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
                // Search results are shown: the back and clear buttons appear unless the offline
                // panel covers them, and the back stack is rebuilt from the source of the results.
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
                // Rotation setting on resume: a turnable map outside compass mode redraws the
                // north indicator and stays turnable; compass mode is turned north without
                // indicator. A fixed map also leaves compass mode and is turned north.
                if (mapApp.getMapMode() != MAP_COMPASS_MODE) {
                    if (isNorthIndicatorVisible) {
                        setNorthIndicator(true);
                    }
                    mapView.setTurnableMap(true);
                } else {
                    mapView.rotateTheMapToNorth();
                    setNorthIndicator(false);
                }
            } else {
                if (mapApp.getMapMode() == MAP_COMPASS_MODE) {
                    setMapInNormalMode(false);
                }
                mapView.rotateTheMapToNorth();
                mapView.setTurnableMap(false);
                setNorthIndicator(false);
            }

            // The cluster bar is rebuilt with the tapped place first, replaced by the strongest
            // custom POI drawn at the same spot when there is one, and the popup is placed at the
            // cluster again.
            if (horizontalListLayout != null && horizontalListLayout.getVisibility() == View.VISIBLE) {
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
                    // An empty address gives an empty second line unless a lookup is running;
                    // otherwise only the first address line is shown, e.g. "Main St
                    // 1\nSpringfield" becomes "Main St 1".
                    if (poiTapped.getFormattedAddress().equals("") && !reverseGeocodingInProgress) {
                        mapPopup.setText(poiTapped.getDisplayedName(), "", getTappedSearchResultType());
                    } else {
                        mapPopup.setText(poiTapped.getDisplayedName(), poiTapped.getFormattedAddress().replaceFirst("\n.*", ""), getTappedSearchResultType());
                    }
                }
            }

            // A visible popup goes above the pin over a route end and below it elsewhere, except
            // over the grey pin or the received place where shouldBeUp keeps its value; then it
            // moves to the place's current screen position.
            if (mapPopup != null && mapPopup.getVisibility() == View.VISIBLE) {
                if (poiTapped.isInSameLocation(mapApp.getDestinationRoutingPlace()) || poiTapped.isInSameLocation(mapApp.getStartRoutingPlace())) {
                    shouldBeUp = true;
                } else if (!poiTapped.isInSameLocation(CustomMapOperations.getInstance().getTemporaryPlace()) && !poiTapped.isInSameLocation(mapApp.getPlace())) {
                    shouldBeUp = false;
                }
                double[] screenPos = mapView.gpsToScreen(poiTapped.getLongitude(), poiTapped.getLatitude());
                updateMapPoiPopup(shouldBeUp, (float) screenPos[0], (float) screenPos[1]);
            }

            // The distance label is rewritten when the unit preference changed since it was last
            // written.
            if (!appPrefs.getStringPreference("distanceUnit").equals(routeDistanceUnit)) {
                updateRouteDistanceTextView(routeLength);
            }

            // Route ends cleared on another screen remove the leftover route panel, unless the
            // user is still picking a route point.
            if (mapApp.getDestinationRoutingPlace() == null && mapApp.getStartRoutingPlace() == null && routingOverlay != null && routingOverlay.getVisibility() == View.VISIBLE && !shouldSelectRoutingPoint) {
                deleteRoutingUIElements();
            }
            // Pending starts are handled only outside drive mode: a place in the saved intent
            // starts navigation to it; otherwise the flags from setMapIntentData or from waiting
            // for a position start navigation or free drive. Each flag is cleared before its start
            // call so it fires once.
            if (!NavigationWorkflow.DRIVE_MODE) {
                if (currentMapIntent != null) {
                    Place placeToNavigate = currentMapIntent.getParcelableExtra("placeToNavigate");
                    currentMapIntent = null;
                    if (placeToNavigate != null) {
                        this.placeToNavigate = placeToNavigate;
                        mustStartNavigation = false;
                        beginNavigation(true);
                    }
                }

                // Navigation still waiting for a first position is left to updateLocation.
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

            // Automatic day/night: if daytime differs from the state recorded at the last alarm or
            // pause, the style is computed again now; otherwise the next switch alarm is set.
            if (appPrefs.getBooleanPreference("autoNight")) {
                if ((mapApp.wasDayStyleWhenReceivedAlarmBroadcast != null && mapApp.wasDayStyleWhenReceivedAlarmBroadcast.booleanValue() != ForeverMapUtils.isDaytime())
                        || (mapApp.wasDayTimeWhenPausedTheMapScreen != null && mapApp.wasDayTimeWhenPausedTheMapScreen.booleanValue() != ForeverMapUtils.isDaytime())) {
                    ChangeMapStyleAutoReceiver.computeMapStyle(this);
                } else {
                    setAlarmForDayNightMode();
                }
            }

            // The start tasks run once per instance; the rendering tasks run on every resume.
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
        startingNavigation = false;
    }

    /**
     * Releases what onResume acquired: the map surface, location updates, FCD recording and the
     * orientation sensor. In drive mode it leaves an ongoing notification so navigation can be
     * reached again.
     */
    @Override
    protected void onPause() {
        super.onPause();
        isMap = false;
        if (mapView != null) {
            mapView.onPause();
        }
        // Location updates stop unless navigation continues in background mode toward a
        // destination not yet reached; free drive stops them in every case.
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
        // Makes the next onSurfaceCreated show a place received from a link.
        pausePressed = true;
        mapApp = (ForeverMapApplication) getApplicationContext();
        // Cleared, so a link's place is shown only on the surface that follows its arrival.
        mapApp.setReceivedPlaceFromUrl(false);
        // Compared in onResume with the current daytime to decide whether the style must change.
        mapApp.wasDayTimeWhenPausedTheMapScreen = ForeverMapUtils.isMapUsingADayStyle(this);
        if (NavigationWorkflow.DRIVE_MODE) {
            String notificationTitle = getResources().getString(R.string.app_name);
            String notificationText = getResources().getString(R.string.app_name);

            // status bar notification settings
            int[] extraFlags = new int[]{1048576};
            // The ongoing and no-clear flags keep the notification until
            // removeNavigationBackgroundNotification runs in onResume or onDestroy.
            int[] notificationFlags = new int[]{Notification.FLAG_ONGOING_EVENT, Notification.FLAG_NO_CLEAR};

            ForeverMapUtils.navigationBackgroundNotification = ForeverMapUtils.showNotification(MapWorkflowActivity.class, this, ForeverMapUtils.NAVIGATION_BACKGROUND_NOTIF_ID,
                    notificationTitle, notificationText, null, R.drawable.icon_notification_1, extraFlags, notificationFlags, true, null, null);
            // An open tapping menu is closed together with its countdown when the map leaves the
            // foreground.
            if (NavigationWorkflow.TAPPING_MODE) {
                NavigationWorkflow.getInstance().stopCounterForMainDriveScreen();
                NavigationWorkflow.getInstance().cancelTappingMode();
            }
        }
        // Drops the saved intent; start flags it already set are kept.
        setMapIntentData(null);
    }

    public void goToMarketAndRate() {
        // -1 is USAGE_VALUE_NO_RATING, so the check in onCreate, which needs exactly 5, no longer
        // shows the rate screen.
        appPrefs.setPreference("usageNumber", -1);
        appPrefs.savePreferences();
        ComponentName comp = new ComponentName(this, MapWorkflowActivity.class);
        if ("google".equals("amazon")) {
            String marketUrl = "http://www.amazon.com/gp/mas/dl/android?p=" + comp.getPackageName();
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(marketUrl));
            startActivity(intent);
        } else {
            // Opens the store listing for this package through the market URI scheme.
            String marketUrl = "market://details?id=" + comp.getPackageName();
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(marketUrl));
            startActivity(intent);
        }
    }

	/**
	 * Click handler for the buttons on this screen, chosen by view id. On large screens with the
	 * side menu open, any click only closes the menu.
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
						// Closes the disclaimer, removes it from the layout and starts the voice
						// file download for the current language.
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
							if (currentCode != null && !currentCode.equals("")) {
								//check if a free map was available 
								boolean wasFreeMapSelecteAtCurrentApplicationInstall = this.getIntent().getBooleanExtra("selectFreeMap", false);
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
						// After the disclaimer, quick search comes back if it was hidden while
						// waiting for GPS outside drive mode.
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
					// Address browser select: the map entry is popped from the back stack, the
					// onboard address screen opens with the current item, and the map returns to
					// normal mode without popup.
					mapPopup.setPopUpImages(true, getTappedSearchResultType());
					openedActivitiesStack.pop();
					Intent i = new Intent(this, OnboardAddressSearchActivity.class);
					i.putExtra("address", addressPlaces.get(currentItem));
					startActivity(i);
					CustomMapOperations.getInstance().clearSearchResults(true);
					changeUiToMapMode();
					mapPopup.setVisibility(View.GONE);
					mapPopup.setInflated(false);
					break;
				case R.id.left_poi:
					// Stepping back re-enables the right arrow; at the first item a toast says the
					// start was reached. updateBrowserModeBar then sets both arrows from the new
					// index.
					if (!findViewById(R.id.right_poi).isEnabled()) {
						findViewById(R.id.right_poi).setEnabled(true);
					}
					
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
					// Mirror of the left arrow: e.g. with three places index 2 is the last, and a
					// further press only shows the end toast.
					if (currentItem < addressPlaces.size() - 1) {
						currentItem++;
						Place p = addressPlaces.get(currentItem);
						tapOnPOI(p, true, false, false, true);
						updateBrowserModeBar();
					} else {
						Toast.makeText(this, getResources().getString(R.string.user_warning_end), Toast.LENGTH_SHORT).show();
					}
					
					break;
				
				case R.id.first_cell:
					//if it's already drawn(shows the progress) start navigating
					if (currentAlternateRouteIndex == 0
							&& v.findViewById(R.id.first_fake_progress_holder).getVisibility() != View.VISIBLE) {
						routeSelected = true;
						NavigationWorkflow.getInstance().stopCounterForMainDriveScreen();
						NavigationWorkflow.getInstance().startNavigation();
					} else if (!routeSelected) {
						
						// Selecting a cell only switches the alternative shown; a second click on
						// the selected, fully drawn cell starts navigation. Once a route was
						// chosen, other cells do not switch.
						NavigationWorkflow.CLICKED_ROUTE_ID = 0;
						currentAlternateRouteIndex = 0;
						skRouteManager.setCurrentRoute(currentAlternateRouteIndex);
						NavigationWorkflow.getInstance().setCellSelected(v);
						mapView.requestRender();
					}
					
					break;
				case R.id.second_cell:
					// Alternative 1 needs at least two routes. Its cell starts navigation only
					// when already selected and drawn, and selects it otherwise unless a route was
					// already chosen.
					if (currentAlternateRouteIndex == 1  && v.findViewById(R.id.second_fake_progress_holder).getVisibility() != View.VISIBLE) {
						routeSelected = true;
						NavigationWorkflow.getInstance().stopCounterForMainDriveScreen();
						NavigationWorkflow.getInstance().startNavigation();
					}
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
					// Alternative 2 needs three routes and follows the same rules.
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
						// While driving the map re-centers on the position over 1000 ms, zooming
						// in to 16 if it was farther out.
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
						// With a fix younger than 30 seconds each press moves to the next mode:
						// normal, follower, compass, then normal again; without a compass,
						// follower goes straight back to normal. E.g. mode 1 on a device without
						// compass becomes 2, which resets to 0.
						if (LocationProviderController.hasGPSReceiver && gpsPosReceived
								&& ((System.currentTimeMillis() - lastUserPositionTime) / 1000) < 30) {
							
							currentMapMode++;
							
							// this cases are not available on simulator (no
							// sensor no gps)
							if (currentMapMode == 3 || (!compassAvailable && currentMapMode == MAP_COMPASS_MODE)) {
								currentMapMode = MAP_NORMAL_MODE;
							}
							
							switch (currentMapMode) {
								case MAP_NORMAL_MODE:
									setMapInNormalMode(true);
									break;
								case MAP_FOLLOWER_MODE:
									setMapInFollowerMode();
									break;
								case MAP_COMPASS_MODE:
									setMapInCompassMode();
									break;
							}
							
							//if the position is not currently being found, start awaiting it to appear (if found, the mode of the map will be set to be normal)
						} else if (!oldPositionThreadRunning) {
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
						// GPS is off: show the settings prompt, creating the handler on devices
						// where onCreate did not.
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
					// Any position-me press drops the received place and its grey pin.
					Place place = mapApp.getPlace();
					if (place != null) {
						mapView.deleteCustomPoi(CustomMapOperations.GREY_PIN_ICON_ID);
						mapApp.setPlace(null);
					}
					
					break;
				
				case R.id.start_navigation:
					// Marks that the route on screen is cleared before navigation starts.
					Place destinationPlace = mapApp.getDestinationRoutingPlace();
					clearRoutingElementsBeforeNavigationOrFreeDrive = true;
					setQuickSearchGone();
					startingNavigation = true; // if it could find the
					// route, continue with
					// navigation
					clickOnNavigation(destinationPlace);
					
					break;
				case R.id.zoom_out_button:
					// Zooming out stops at level 1, and the step uses the zoom read before the
					// switch; zooming in has no upper check here.
					if (mapView.getZoomLevel() > 1) {
						mapView.setZoom(zoom - 1f);
						onActionZoom();
						
						if (poiTapped != null) {
							double[] screenPos = mapView.gpsToScreen(poiTapped.getLongitude(), poiTapped.getLatitude());
							updateMapPoiPopup(shouldBeUp, (float) screenPos[0], (float) screenPos[1]);
						}
					}
					
					refreshScaleView();
					// Speed cameras are shown only at close zoom, so they are cleared or fetched
					// after each step.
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
					
					// Leaving the route also ends any back-stack flow, then removes pins, routes,
					// both stored ends and the route UI.
					if (!(openedActivitiesStack.isEmpty())) {
						openedActivitiesStack.clear();
						startingWorkflow = null;
						showBackButton(false);
					}
					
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
						// Both the app's online switch and a working connection are required; on
						// failure the counter is undone so the next press is handled.
						if (!NetworkUtils.isApplicationInOnlineStatus(currentActivity)) {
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
					// true adds the current position to favorites, false the destination, from the
					// route-info popup.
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
						// Outside free drive this opens the route overview; in free drive it asks
						// for speed cameras manually and undoes the counter, so it can be pressed
						// again.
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
						// Route info reverse-geocodes the current position; in drive mode
						// beginReverseGeocoding hands the result to startRouteInfoMode.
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
								
								// In free drive, landscape uses this button for a manual
								// speed-camera request and always undoes the counter; portrait
								// reports a map bug and undoes it only when offline.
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
						
						// fromPortrait tells the report screens which layout opened them; only
						// free drive in portrait sets it.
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
							// Landscape navigation opens the overview; portrait navigation and
							// free drive open the panning settings.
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
					
					// Right button of the shared two-button screen. On the ferries screen it
					// closes the screen and pre-navigation and opens preferences, with
					// AVOID_FERRIES_SETTINGS true only during the cancel calls and FERRIES_SCREEN
					// set back to true afterwards. On the roaming screen it opens the upgrades
					// download screen. Otherwise it accepts the update screen.
					if (NavigationWorkflow.FERRIES_SCREEN) {
						NavigationWorkflow.AVOID_FERRIES_SETTINGS = true;
						NavigationWorkflow.getInstance().cancelAvoidFerriesScreen();
						NavigationWorkflow.getInstance().cancelPreNavigation();
						NavigationWorkflow.AVOID_FERRIES_SETTINGS = false;
						NavigationWorkflow.FERRIES_SCREEN = true;
						startActivity(new Intent(currentActivity, PreferencesActivity.class));
					} else if (NavigationWorkflow.ROAMING_SCREEN) {
						NavigationWorkflow.getInstance().cancelRoaming(false);
						NavigationWorkflow.getInstance().cancelPreNavigation();
						NavigationWorkflow.ROAMING_SCREEN = true;
						mapApp.setDownloadEntryPoint(UPGRADES_POINT);
						startActivity(new Intent(currentActivity, DownloadActivity.class));
					} else {
						// Accepting the update: the buttons give way to a spinner, online mode is
						// switched on in the preferences and in the framework, and the download
						// queue is prepared on a background thread.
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
					// Rate later stores 0, so the screen can return once the counter reaches 5
					// again; dialogs held back by the rate screen follow.
					isRateScreenShown = false;
					removeRateAppLayout();
					preferences.setPreference("usageNumber", 0);
					preferences.savePreferences();
					// show other dialogs which should be shown
					displayAnyDialogsIfNeeded();
					break;
				case R.id.no_thanks_rate_app_screen:
					// No thanks stores -1; held-back dialogs follow.
					isRateScreenShown = false;
					removeRateAppLayout();
					preferences.setPreference("usageNumber", -1);
					preferences.savePreferences();
					// show other dialogs which should be shown
					displayAnyDialogsIfNeeded();
					break;
				case R.id.rate_now_app_screen:
					// Rate now also stores -1, through goToMarketAndRate, before the store opens.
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
					// Back to the results list. A stack that is empty, comes from route-point
					// selection or from online search is rebuilt from the results source first;
					// the map entry is popped, then the general list or the onboard address screen
					// opens.
					if (shouldSelectRoutingPoint || openedActivitiesStack.isEmpty() || startingWorkflow == OnlineSearchActivity.class) {
						openedActivitiesStack.clear();
						startingWorkflow = null;
						recreateActivitiesStack();
					}
					openedActivitiesStack.pop();
					if (startingWorkflow != OnboardAddressSearchActivity.class) {
						Intent intent = new Intent(this, GeneralListActivity.class);
						intent.putExtra("requestCode", ActivitiesRequestCodes.REQUEST_CODE_DISPLAY_RESULTS);
						intent.putExtra("activityTitleKey", getResources().getString(R.string.search_result_label));
						startActivity(intent);
					} else {
						Intent intent = new Intent(this, OnboardAddressSearchActivity.class);
						intent.putExtra("requestCode", ActivitiesRequestCodes.REQUEST_CODE_DISPLAY_RESULTS);
						intent.putExtra("activityTitleKey", getResources().getString(R.string.search_result_label));
						startActivity(intent);
					}
					
					break;
				
				case R.id.left_button:
					// Left button: closes the ferries or roaming screen. Otherwise it declines the
					// update screen, starts the background download with voice files, and shows a
					// postponed offline panel for ten seconds.
					if (NavigationWorkflow.FERRIES_SCREEN) {
						NavigationWorkflow.getInstance().cancelAvoidFerriesScreen();
					} else if (NavigationWorkflow.ROAMING_SCREEN) {
						NavigationWorkflow.getInstance().cancelRoaming(true);
					} else {
						if (updateDisclaimer != null) {
							updateDisclaimer.setVisibility(View.GONE);
							// remove the update layout from the current activity
							((RelativeLayout) currentActivity.findViewById(R.id.layout_root)).removeView(updateDisclaimer);
							mapsUpdateScreenIsShown = false;
							updateScreenWasShown = true;
							startBackgroundDownloadWhenApplicationUpdateWithoutMapsUpdate(false);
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

	/**
	 * computes the duration of the smooth centering depending on the current
	 * zoom level, at least 1000 ms
	 */
	private int computeSmoothCenteringDuration() {
		// 233 ms per zoom level below 16, at least 1000 ms: zoom 10 gives 1398 ms, zoom 13 gives
		// 699 and is raised to 1000, and zooms above 16 give negative values that also become
		// 1000.
		int duration = (int) (233.0F * (16.0F - mapView.getZoomLevel()));
		if (duration < 1000) {
			duration = 1000;
		}
		return duration;
	}

	/**
	 * method called when the application mode switched to Follower mode
	 */
	private void setMapInFollowerMode() {
		// Below level 16 the map zooms in to 16 over the computed time; otherwise it re-centers at
		// the current zoom over 1500 ms.
		if (mapView.getZoomLevel() < 16.0F) {
			mapView.centerMapOnCurrentPositionSmooth(16.0F, computeSmoothCenteringDuration());
		} else {
			mapView.centerMapOnCurrentPositionSmooth(mapView.getZoomLevel(), 1500);
		}
		// Framework follower mode; the button icon and the application's map mode are updated to
		// match.
		mapView.setMapFollowerMode((byte) 1);
		Toast.makeText(this, getResources().getString(R.string.follower_mode_toast), Toast.LENGTH_SHORT).show();
		positionMeButton.setImageResource(R.drawable.icons_positioner_follow);
		((ForeverMapApplication) getApplicationContext()).setMapMode(MAP_FOLLOWER_MODE);
		refreshScaleView();
	}

	/**
	 * method called when the application mode switched to Compass mode
	 */
	private void setMapInCompassMode() {
		ForeverMapApplication mapApp = (ForeverMapApplication) getApplicationContext();
		ApplicationPreferences preferences = mapApp.getApplicationPreferences();
		// Compass mode shows the north indicator and needs a turnable map, so the rotation
		// preference is switched on and saved if it was off.
		if (!isNorthIndicatorVisible) {
			setNorthIndicator(true);
		}
		// the map has to be turnable in compass mode
		if (!preferences.getBooleanPreference("turnableMap")) {
			preferences.setPreference("turnableMap", true);
			preferences.savePreferences();
			mapView.setTurnableMap(true);
		}
		Toast.makeText(this, getResources().getString(R.string.compass_mode_toast), Toast.LENGTH_SHORT).show();
		mapView.setMapFollowerMode((byte) 2);
		// Starts from the smoothed compass value instead of waiting for the next sensor event.
		mapView.rotateMapSmoothWithAngle(currentCompassValue, 1000);
		positionMeButton.setImageResource(R.drawable.icons_positioner_compass);
		((ForeverMapApplication) getApplicationContext()).setMapMode(MAP_COMPASS_MODE);
	}

	/**
	 * method called when the application mode switched to Normal mode
	 */
	public void setMapInNormalMode(boolean shouldShowToastMessage) {
		// Also resets currentMapMode, which the position-me button cycles from; the follower and
		// compass setters leave that field to the button.
		if (shouldShowToastMessage) {
			Toast.makeText(this, getResources().getString(R.string.static_mode_toast), Toast.LENGTH_SHORT).show();
		}
		mapView.setMapFollowerMode((byte) 0);
		setMapToNorth();
		setNorthIndicator(false);
		positionMeButton.setImageResource(R.drawable.icons_positioner_regular);
		((ForeverMapApplication) getApplicationContext()).setMapMode(MAP_NORMAL_MODE);
		currentMapMode = MAP_NORMAL_MODE;
	}

	/**
	 * clears the search results from map
	 */
	private void clearSearchResultsFromMap() {
		// The popup and cluster bar close only when the tapped place is one of the results being
		// cleared.
		if (mapApp.getSearchResults().containsValue(poiTapped)) {
			if (mapPopup != null && mapPopup.getVisibility() == View.VISIBLE) {
				mapPopup.setVisibility(View.GONE);
				mapPopup.setInflated(false);
			}
			if (horizontalListLayout != null && horizontalListLayout.getVisibility() == View.VISIBLE) {
				horizontalListLayout.setVisibility(View.GONE);
			}
		}

		CustomMapOperations.getInstance().clearSearchResults(true);
		previousActivityButton.setVisibility(View.GONE);
		clearSearchResultsButton.setVisibility(View.GONE);
	}

	/**
	 * hides the used routing elements
	 */
	private void deleteRoutingUIElements() {
		// Hides the route panel and start button and forgets the route length.
		routingOverlay.setVisibility(View.GONE);
		routeLength = 0;
		findViewById(R.id.start_navigation).setVisibility(View.GONE);

		// reposition the popup if it is shown over a routing end point
		if (mapPopup.getVisibility() == View.VISIBLE) {
			// A popup over a route end, and not over the grey pin, is placed below the point
			// again.
			boolean isPopupOverGreyPin = false;
			if (CustomMapOperations.getInstance().getTemporaryPlace() != null
					&& poiTapped.isInSameLocation(CustomMapOperations.getInstance().getTemporaryPlace())) {
				isPopupOverGreyPin = true;
			}

			boolean isPopupOverRouteEnd = false;

			if (poiTapped.isInSameLocation(mapApp.getStartRoutingPlace())
					|| poiTapped.isInSameLocation(mapApp.getDestinationRoutingPlace())) {
				isPopupOverRouteEnd = true;
			}

			if (isPopupOverRouteEnd && !isPopupOverGreyPin) {
				double m[] = mapView.gpsToScreen(poiTapped.getLongitude(), poiTapped.getLatitude());
				shouldBeUp = false;
				updateMapPoiPopup(shouldBeUp, (float) m[0], (float) m[1]);
			}
		}

		// Quick search returns unless a navigation or free-drive start is in progress or pending
		// from another screen.
		if (!startingNavigation && ForeverMapApplication.connectActivitiesToMapAction != ForeverMapApplication.CONNECT_POI_DETAILS_TO_NAVIGATION
				&& ForeverMapApplication.connectActivitiesToMapAction != ForeverMapApplication.CONNECT_RECENT_FAVORITES_TO_NAVIGATION
				&& ForeverMapApplication.connectActivitiesToMapAction != ForeverMapApplication.CONNECT_GENERAL_LIST_ACTIVITY_TO_NAVIGATION
				&& ForeverMapApplication.connectActivitiesToMapAction != ForeverMapApplication.CONNECT_MENU_TO_FREE_DRIVE
				&& ForeverMapApplication.connectActivitiesToMapAction != ForeverMapApplication.CONNECT_UPGRADES_SCREEN_TO_NAVIGATION) {
			setQuickSearchVisible();
		}
		// Clears the navigation-start marker and any route-point selection.
		startingNavigation = false;
		shouldSelectRoutingPoint = false;
	}

	/**
	 * Updates the map popup according to the coordinates given as parameter and if it should be above or below
	 * the pin
	 *
	 * @param shouldBeUp
	 * @param x
	 * @param y
	 */
	private void updateMapPoiPopup(boolean shouldBeUp, float x, float y) {
		if (mapPopup != null) {
			mapPopup.setScreenCoordinates(x, y, shouldBeUp);
		}
	}

	/**
	 * Checks if the application was called from a different activity/fragment and draws on the map according to the
	 * calls made
	 */
	private void drawOnMapIfNeeded() {
		// draw according to action
		if (ForeverMapApplication.connectActivitiesToMapAction != 0) {

			// show the quick search if the routing overlay is not visible
			if (routingOverlay.getVisibility() != View.VISIBLE) {
				setQuickSearchVisible();
			}

			//perform the tasks according to the action
			switch (ForeverMapApplication.connectActivitiesToMapAction) {

				// show the popup for the given place
				case ForeverMapApplication.CONNECT_RECENT_FAVORITES_TO_MAP:
					// Each case reads the first entry of the place list that the calling screen
					// left in the application object.
					requestNotifyTapOnPOI(mapApp.connectActivitiesToMap.get(0), false, false, false);
					break;

				// show the place with the search results and check the country for the purchase dialog
				case ForeverMapApplication.CONNECT_SEARCH_TO_MAP:
					requestNotifyTapOnPOI(mapApp.connectActivitiesToMap.get(0), false, true, false);
					// A search result also starts the country lookup for its coordinates that may
					// show the purchase prompt.
					getCountryCodeForCoordinatesAndShowPurchasePushersDialog((float) mapApp.connectActivitiesToMap
							.get(0).getLatitude(), (float) mapApp.connectActivitiesToMap.get(0).getLongitude());
					break;

				// open map and draw search results
				case ForeverMapApplication.CONNECT_OFFLINE_SEARCH_TO_MAP:
					// The whole list is drawn; true keeps the plain map, false opens the address
					// browser.
					drawAddressSearchArray(mapApp.connectActivitiesToMap, true);
					break;

				// hide the quick search and draw the non final search results
				case ForeverMapApplication.CONNECT_OFFLINE_SEARCH_MAP_BUTTON_TO_MAP:
					setQuickSearchGone();
					drawAddressSearchArray(mapApp.connectActivitiesToMap, false);
					break;

				// show the place with a temporary grey pin
				case ForeverMapApplication.CONNECT_CONTACTS_TO_MAP:
					requestNotifyTapOnPOI(mapApp.connectActivitiesToMap.get(0), true, false, true);
					break;

				// show the place with a grey pin together with the search results
				case ForeverMapApplication.CONNECT_COORDINATES_TO_MAP:
					// A grey pin is drawn first, then the popup opens above it with the search
					// results.
					CustomMapOperations.getInstance().drawGreyPinOnMap(
							mapApp.connectActivitiesToMap.get(0).getLongitude(),
							mapApp.connectActivitiesToMap.get(0).getLatitude());
					requestNotifyTapOnPOI(mapApp.connectActivitiesToMap.get(0), true, true, true);
					break;

				// show the place together with the search results
				case ForeverMapApplication.CONNECT_SEARCH_MAP_BUTTON_TO_MAP:
					requestNotifyTapOnPOI(mapApp.connectActivitiesToMap.get(0),
							mapApp.connectSearchMapButtonToMapDrawTempPlaceFlag, true, false);
					break;

				// redraw route
				case ForeverMapApplication.CONNECT_ROUTE_TO_MAP:
					setQuickSearchGone();
					// The parameter the caller stored says whether the user must pick a route
					// point.
					drawRoute(mapApp.notifyDrawRouteParam);
					break;

				// navigate to the given place
				case ForeverMapApplication.CONNECT_RECENT_FAVORITES_TO_NAVIGATION:
				case ForeverMapApplication.CONNECT_GENERAL_LIST_ACTIVITY_TO_NAVIGATION:
					setQuickSearchGone();
					clickOnNavigation(mapApp.connectActivitiesToMap.get(0));
					break;

				// navigate without a given place
				case ForeverMapApplication.CONNECT_POI_DETAILS_TO_NAVIGATION:
					setQuickSearchGone();
					clickOnNavigation(null);
					break;

				// begin free drive mode
				case ForeverMapApplication.CONNECT_MENU_TO_FREE_DRIVE:
					setQuickSearchGone();
					beginFreeDrive();
					break;

				// Center-selection and share flows: the map only hides quick search and any popup;
				// the action stays set so a later popup click can hand the tapped place back.
				case ForeverMapApplication.CONNECT_LOCAL_SEARCH_TO_MAP:
				case ForeverMapApplication.CONNECT_CATEGORY_SEARCH_TO_MAP:
				case ForeverMapApplication.CONNECT_SHARE_TO_MAP:
				case ForeverMapApplication.CONNECT_HOME_ADDRESS_TO_MAP:
				case ForeverMapApplication.CONNECT_WORK_ADDRESS_TO_MAP:
				case ForeverMapApplication.CONNECT_TRIP_ADVISOR_CENTER_SELECT_TO_MAP:
				case ForeverMapApplication.CONNECT_FOURSQUARE_CENTER_SELECT_TO_MAP:
					setQuickSearchGone();
					// if there was a tap on a POI, hide the POI info bubble
					if (mapPopup != null && mapPopup.getVisibility() == View.VISIBLE) {
						mapPopup.setVisibility(View.GONE);
						mapPopup.setInflated(false);
					}
					break;

				// hide the quick search and begin navigation to the place
				case ForeverMapApplication.CONNECT_UPGRADES_SCREEN_TO_NAVIGATION:
					setQuickSearchGone();
					// Navigation to the given place, starting with the trial check.
					placeToNavigate = mapApp.connectActivitiesToMap.get(0);
					beginNavigation(true);
					break;

				case ForeverMapApplication.CONNECT_TRIP_ADVISOR_SEARCH_TO_MAP:
				case ForeverMapApplication.CONNECT_FOURSQUARE_SEARCH_TO_MAP:
					requestNotifyTapOnPOI(mapApp.connectActivitiesToMap.get(0), false, true, false);
					break;
				case ForeverMapApplication.CONNECT_POI_DETAILS_TO_MAP:
					clearRoutingElementsFromMap();
					break;
				// begin navigation to the place
				case ForeverMapApplication.CONNECT_SETTINGS_TO_NAVIGATION:
					placeToNavigate = mapApp.connectActivitiesToMap.get(0);
					beginNavigation(true);
					break;
				default:
					break;
			}

			// keep the action for these cases, reset it otherwise
			if (ForeverMapApplication.connectActivitiesToMapAction != ForeverMapApplication.CONNECT_LOCAL_SEARCH_TO_MAP
					&& ForeverMapApplication.connectActivitiesToMapAction != ForeverMapApplication.CONNECT_CATEGORY_SEARCH_TO_MAP
					&& ForeverMapApplication.connectActivitiesToMapAction != ForeverMapApplication.CONNECT_TRIP_ADVISOR_CENTER_SELECT_TO_MAP
					&& ForeverMapApplication.connectActivitiesToMapAction != ForeverMapApplication.CONNECT_FOURSQUARE_CENTER_SELECT_TO_MAP
					&& ForeverMapApplication.connectActivitiesToMapAction != ForeverMapApplication.CONNECT_SHARE_TO_MAP
					&& ForeverMapApplication.connectActivitiesToMapAction != ForeverMapApplication.CONNECT_HOME_ADDRESS_TO_MAP
					&& ForeverMapApplication.connectActivitiesToMapAction != ForeverMapApplication.CONNECT_WORK_ADDRESS_TO_MAP) {
				// Selection actions are kept for handlePopupClicked and tapOnPOI; any other action
				// and its place list are consumed here so they run once.
				mapApp.connectActivitiesToMap = null;
				ForeverMapApplication.connectActivitiesToMapAction = 0;
			}
		}
	}

	/**
	 * Called when a tap on a specific POI should launch execution of an action according to other modules of the
	 * application (displaying a address popup on the map, moving the map to the POI location and/or adding a temporary
	 * grey place on map).
	 *
	 * @param placeToDraw       POI that was tapped
	 * @param drawTempPlace     <true> if an temporary grey marker should be drawn on the map
	 * @param drawSearchResults <true> if the search results should be drawn on the map
	 * @param popUpShoudBeUp    <true> if the map popup view should be shown above the marker linked to the POI
	 */
	private void requestNotifyTapOnPOI(Place placeToDraw, boolean drawTempPlace, boolean drawSearchResults,
	                                   boolean popUpShoudBeUp) {
		// Normal mode first, so the map stays where tapOnPOI centers it.
		if (mapApp.getMapMode() != MAP_NORMAL_MODE) {
			setMapInNormalMode(false);
		}

		if (drawTempPlace) {
			CustomMapOperations.getInstance().setTemporaryPlace(placeToDraw);
			// The temporary place is kept in CustomMapOperations so a later grey-pin tap can
			// reopen it.
			CustomMapOperations.getInstance().drawGreyPinOnMap(placeToDraw.getMercatorX(), placeToDraw.getMercatorY());
		}

		if (drawSearchResults) {
			CustomMapOperations.getInstance().drawSearchResultsOnMap();
		}
		// Centers at zoom 17 and opens the popup, looking up the address if it is missing.
		tapOnPOI(placeToDraw, true, popUpShoudBeUp, false, true);
	}

	/**
	 * consumes the touch events on the top bar and the chess table background
	 *
	 * @param v
	 */
	public void setVoidListeners(View v) {
		v.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning true consumes the touch, so the map underneath does not receive it.
				if (v.getId() == R.id.top_bar || v.getId() == R.id.chess_table_background) {
					return true;
				}
				return false;
			}
		});
	}

	/**
     * method called when we receive location updates
     *
     * @param currentPosition the current location
     * @param centerTheMap    if true the map will be centered in the provided position
     */
    public void updateLocation(final SKPosition currentPosition, final boolean centerTheMap,
                               final boolean isNewPosition) {
        // Called by the location classes; the work runs on the UI thread because it updates the
        // map and views.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // if we receive a location update, then gps has been activated
                gpsPosReceived = true;
                // Stops a running position-me countdown from using its fallback.
                positionObtained = true;

                if (ForeverMapUtils.isAppInDebugMode()) {
                    logToFile("REPORTED: " + "Long --" + currentPosition.getLongitude() + "-- " + "Lat --"
                            + currentPosition.getLatitude() + "-- Acc --" + currentPosition.getAccuracy()
                            + "-- Timestamp --" + DateFormat.format("dd-MM hh:mm:ss", System.currentTimeMillis()));
                }

                // The framework gets every fix before the stored positions and the scale are
                // updated.
                mapView.reportNewGPSPosition(currentPosition);
                updatePositions(currentPosition, isNewPosition);
                refreshScaleView();

                // A waited-for fix ends the position-me search: spinner off, normal icon, normal
                // mode.
                if (centerTheMap) {
                    enableDisablePositionMeLoadingIndicator(false);
                    centerMapToUserGPSPosition = false;
                    mapView.setCCPIcon(2);
                    setMapInNormalMode(false);
                    refreshScaleView();
                }
                final ApplicationPreferences prefs = ((ForeverMapApplication) getApplication()).getApplicationPreferences();

                // find the country of the user if it was not selected yet
                if (prefs.getBooleanPreference("networkConnectivityStatusEnabled")
                        && NetworkUtils.isInternetAvailable(MapWorkflowActivity.this) && lastUserPosition != null
                        && (prefs.getStringPreference("selectedCountry") == null
                        || prefs.getStringPreference("selectedCountry").equals(""))) {
                    // The country is looked up online once, while none is stored; a US result also
                    // stores the state. Errors and empty results leave the preference empty for
                    // the next fix.
                    SkbGeocoder geocoder = new SkbGeocoder(MapWorkflowActivity.this, new GeocoderListener() {

                        @Override
                        public void onNoResultFound() {
                        }

                        @Override
                        public void onGeoCoderResult(Place... data) {
                            if (data != null && data.length > 0 && data[0] != null && data[0].getAddress() != null
                                    && data[0].getAddress().getCountryCode() != null) {
                                prefs.setPreference("selectedCountry", data[0].getAddress()
                                        .getCountryCode());
                                if (data[0].getAddress().getCountryCode().equals("US")) {
                                    prefs.setPreference("usState", data[0].getAddress()
                                            .getState());
                                }

                                prefs.savePreferences();
                            }
                        }

                        @Override
                        public void onErrorOccured() {
                        }
                    });
                    geocoder.getReverseGeocodedPlace(lastUserPosition.getLatitude(), lastUserPosition.getLongitude());
                }

                // Navigation or free drive waiting for a position starts now; each flag is cleared
                // first so it fires once.
                if (mustReceivePositionToStartNavi) {
                    mustReceivePositionToStartNavi = false;
                    beginNavigation(true);

                }

                if (mustReceivePositionToStartFreeDrive) {
                    mustReceivePositionToStartFreeDrive = false;
                    beginFreeDrive();

                }

                // center map at startup after first position received if it
                // was received in the first 2 seconds after location updates started
                autoCenterMapAtStartup(currentPosition.getLongitude(), currentPosition.getLatitude(), isNewPosition);
            }
        });

    }

    /**
     * Called on the UI thread when a location search ended without a new position.
     *
     * @param accuracyChanged true if only the accuracy of the last position was changed, false if no
     *                        position was found
     */
    public void updateTheUIWhenAnErrorOccured(boolean accuracyChanged) {
        // Only the accuracy changed: the current position is drawn again with the new accuracy. No
        // position at all: spinner off and the no-location dialog.
        if (accuracyChanged) {
            mapView.setPositionAsCurrent((float) lastUserPosition.getLongitude(),
                    (float) lastUserPosition.getLatitude(), currentAccuracy, true);
        } else {
            enableDisablePositionMeLoadingIndicator(false);
            createNoLocationDialog(null, null);
        }
    }

    /**
     * method called when we receive location updates at startup. If the first position is received within 2 seconds
     * after the location updates started, then we center the map to the position
     *
     * @param longitude
     * @param latitude
     * @param isNewPosition
     */
	private void autoCenterMapAtStartup(double longitude, double latitude, boolean isNewPosition) {
		// Runs once per measurement: 0 means updates not started, -1 already handled; the map must
		// be loaded and the fix new.
		if (startLocationUpdatesTime != 0 && startLocationUpdatesTime != -1 && isNewPosition && mapAlreadyLoaded) {
			long timeOfNewPosition = System.currentTimeMillis() - startLocationUpdatesTime;
			logToFile("TIME for first location= " + timeOfNewPosition);
			Logging.writeLog("MapWorkflowActivity", "TIME for first received position= " + timeOfNewPosition,
					Logging.LOG_DEBUG);
			// Marked done whatever the delay, so later fixes do not recenter.
			startLocationUpdatesTime = -1;
			// if the position was received within 2 seconds
			// we center the map to the position
			if (timeOfNewPosition <= 2000) {
				// E.g. a first fix after 1500 ms centers the map and zooms to 16 smoothly; one
				// after 2500 ms leaves the camera alone.
				int duration = computeSmoothCenteringDuration();
				// we center the map to the current position
				mapView.centerMapOnPositionSmooth(longitude, latitude, duration);
				mapView.setZoomSmooth(16.0f, duration);

			}
		}
	}

	/**
	 * Tears down what the screen started: the navigation notification, free drive, the day/night
	 * alarm, location services, the speed-camera download threads and the tile timer.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		ForeverMapUtils.removeNavigationBackgroundNotification();

		if (NavigationWorkflow.DRIVE_MODE) {
			NavigationWorkflow.getInstance().cancelFreeDriveMode();
		}
		if (alarmManager != null && pendingAlarmIntent != null) {
			alarmManager.cancel(pendingAlarmIntent);
		}

		if (LocationProviderController.hasGPSReceiver) {
			LocationProviderController.getInstance().disconnectLocationService();
		}

		removeActivity(MapWorkflowActivity.class);
		ForeverMapUtils.stopMobileSpeedCamsDownloadThread();
		ForeverMapUtils.stopFixedSpeedCamsDownloadThread();

		if (mapTilesDownloadingHandler != null) {
			// unregister the runnable
			mapTilesDownloadingHandler.removeCallbacks(mapTilesDownloadingTask);
			mapTilesDownloadingHandler = null;
		}

			// Only when the destroy-activities setting is off and the app was not opened from a
			// download notification is the map library destroyed; cleared application data skips
			// the process kill so the splash screen started in onCreate can run.
			if (!ForeverMapUtils.isDestroyActivitySettingOn(getApplicationContext())
					&& !appPrefs.getBooleanPreference("startedFromNotification")) {
				// Destroy sksmaps singleton when activity is destroyed
				if (mapApp.getFrameworkMapObject() != null) {
					mapApp.getFrameworkMapObject().destroySKMaps();
				}
				// Kill the process unless the application data was cleared
				if (!applicationDataWasCleared) {
					android.os.Process.killProcess(android.os.Process.myPid());
				}
			}

	}

	/**
	 * updates the views in the browsing results
	 */
	private void updateBrowserModeBar() {
		// update name shown on browsing for coordinates
		if (currentItem != -1) {
			((TextView) findViewById(R.id.current_item_name)).setText(addressPlaces.get(this.currentItem).getName());
		}

		// update arrow enabling
		if (currentItem == 0) {
			// Left arrow disabled on the first item and right arrow on the last; one result
			// disables both, and e.g. index 2 of 3 enables the left arrow only.
			findViewById(R.id.left_poi).setEnabled(false);
		} else {
			findViewById(R.id.left_poi).setEnabled(true);
		}

		if (currentItem == addressPlaces.size() - 1) {
			findViewById(R.id.right_poi).setEnabled(false);
		} else {
			findViewById(R.id.right_poi).setEnabled(true);
		}
	}

	// used for writing the location of the user in a file for debugging purposes
	private void logToFile(String toBeLogged) {
		// Appends one line to positions.log in external storage, in debug builds only; write
		// errors are printed and ignored.
		if (ForeverMapUtils.isAppInDebugMode()) {
			try {
				PrintWriter pw = new PrintWriter(new FileWriter(Environment.getExternalStorageDirectory()
						+ "/positions.log", true /* append = true */));
				pw.append(toBeLogged + "\n");
				pw.flush();
				pw.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Method called to open/close the map popup
	 * 
	 * @param tappedPoi
	 *            poi displayed in the popups
	 * @param shouldShowPlaces
	 *            true if the map should be centered on the place
	 * @param popUpShoudBeUp
	 *            true if the popup should be up(white image below) or down
	 *            image
	 * @param fromCluster
	 *            true if the poi was teppded form a cluster
	 */
	private void tapOnPOI(Place tappedPoi, boolean shouldShowPlaces, boolean popUpShoudBeUp, boolean fromCluster,
			boolean shouldPerformReverseGeocode) {
		// Popups over a route end or the received place go above the pin regardless of the
		// argument.
		shouldBeUp = popUpShoudBeUp;
		if (tappedPoi.isInSameLocation(mapApp.getStartRoutingPlace())
				|| tappedPoi.isInSameLocation(mapApp.getDestinationRoutingPlace())
				|| tappedPoi.isInSameLocation(mapApp.getPlace())) {
			shouldBeUp = true;
		}

		// Centering uses zoom 17; outside address browsing a render is also requested.
		if (shouldShowPlaces) {

			if (!mapApp.isInOnboardAddressBrowserMode()) {

				mapView.centerMapOnPosition(tappedPoi.getLongitude(), tappedPoi.getLatitude());
				mapView.setZoom(17f);
				refreshScaleView();
				mapView.requestRender();
			} else {
				mapView.centerMapOnPosition(tappedPoi.getLongitude(), tappedPoi.getLatitude());
				mapView.setZoom(17f);
				refreshScaleView();
			}
		}
		// Set before the popup work below, which reads poiTapped.
		poiTapped = tappedPoi;
		// A tap not coming from a cluster closes the cluster bar and drops its list; address
		// browsing closes it too.
		if (!fromCluster && (horizontalListLayout.getVisibility() == View.VISIBLE || mapApp.isInOnboardAddressBrowserMode())) {
			horizontalListLayout.setVisibility(View.GONE);
			horizontalTopBarItemList = null;
		}

		if (tappedPoi != null) {

			// Address browsing: the current index follows the tapped place and the browser bar is
			// updated.
			if (mapApp.isInOnboardAddressBrowserMode()) {
				currentItem = addressPlaces.indexOf(tappedPoi);
				mapPopup.setPopUpImages(false, getTappedSearchResultType());
				updateBrowserModeBar();
			} else {
				if (shouldSelectRoutingPoint
						|| (ForeverMapApplication.connectActivitiesToMapAction == ForeverMapApplication.CONNECT_LOCAL_SEARCH_TO_MAP)
						|| (ForeverMapApplication.connectActivitiesToMapAction == ForeverMapApplication.CONNECT_CATEGORY_SEARCH_TO_MAP)
						|| (ForeverMapApplication.connectActivitiesToMapAction == ForeverMapApplication.CONNECT_TRIP_ADVISOR_CENTER_SELECT_TO_MAP)
						|| (ForeverMapApplication.connectActivitiesToMapAction == ForeverMapApplication.CONNECT_SHARE_TO_MAP)
						|| (ForeverMapApplication.connectActivitiesToMapAction == ForeverMapApplication.CONNECT_FOURSQUARE_CENTER_SELECT_TO_MAP)
						|| (ForeverMapApplication.connectActivitiesToMapAction == ForeverMapApplication.CONNECT_HOME_ADDRESS_TO_MAP)
						|| (ForeverMapApplication.connectActivitiesToMapAction == ForeverMapApplication.CONNECT_WORK_ADDRESS_TO_MAP)) {
					mapPopup.setPopUpImages(false, getTappedSearchResultType());
				} else {
					mapPopup.setPopUpImages(true, getTappedSearchResultType());
				}
			}

			// The popup is hidden while its text and position change, then shown again at the end.
			if (mapPopup != null && mapPopup.getVisibility() == View.VISIBLE) {
				mapPopup.setVisibility(View.GONE);
				mapPopup.setInflated(false);
			}
			if (mapApp.isInOnboardAddressBrowserMode()) {
				// Browsing shows the result's name alone; otherwise the first address line follows
				// the name when there is one.
				if (tappedPoi.getName() != null) {
					mapPopup.setText(tappedPoi.getName(), "", getTappedSearchResultType());
				} else {
					if (tappedPoi.getFormattedAddress().equals("")) {
						mapPopup.setText(tappedPoi.getDisplayedName(), "", getTappedSearchResultType());
					} else {
						mapPopup.setText(tappedPoi.getDisplayedName(), tappedPoi.getFormattedAddress().replaceFirst(
								"\n.*", ""), getTappedSearchResultType());
					}
				}

			} else {
				// Selection flows ask the user to tap the popup to choose the place.
				if (shouldSelectRoutingPoint || ForeverMapApplication.connectActivitiesToMapAction == ForeverMapApplication.CONNECT_LOCAL_SEARCH_TO_MAP
						|| ForeverMapApplication.connectActivitiesToMapAction == ForeverMapApplication.CONNECT_CATEGORY_SEARCH_TO_MAP
						|| ForeverMapApplication.connectActivitiesToMapAction == ForeverMapApplication.CONNECT_TRIP_ADVISOR_CENTER_SELECT_TO_MAP
						|| ForeverMapApplication.connectActivitiesToMapAction == ForeverMapApplication.CONNECT_FOURSQUARE_CENTER_SELECT_TO_MAP
						|| ForeverMapApplication.connectActivitiesToMapAction == ForeverMapApplication.CONNECT_SHARE_TO_MAP
						|| ForeverMapApplication.connectActivitiesToMapAction == ForeverMapApplication.CONNECT_HOME_ADDRESS_TO_MAP
						|| ForeverMapApplication.connectActivitiesToMapAction == ForeverMapApplication.CONNECT_WORK_ADDRESS_TO_MAP) {
					mapPopup.setText(tappedPoi.getDisplayedName(), getString(R.string.click_to_select_for_route), getTappedSearchResultType());
				} else {
					if (tappedPoi.getFormattedAddress().equals("") && !reverseGeocodingInProgress) {
						mapPopup.setText(tappedPoi.getDisplayedName(), "", getTappedSearchResultType());
					} else {
						mapPopup.setText(tappedPoi.getDisplayedName(), tappedPoi.getFormattedAddress().replaceFirst(
								"\n.*", ""), getTappedSearchResultType());
					}

				}
			}

			// Cluster taps place the popup at the cluster, other taps at the place itself.
			if (fromCluster) {
				double[] clusterCoordScreen = updatePopupFromCluster();
				setPopUpPosition(clusterCoordScreen);
			} else {
				if (poiTapped != null) {
					double[] screenPos = mapView.gpsToScreen(poiTapped.getLongitude(), poiTapped.getLatitude());
					setPopUpPosition(screenPos);
					updateMapPoiPopup(shouldBeUp, (float) screenPos[0], (float) screenPos[1]);
				}
			}
			mapPopup.setVisibility(View.VISIBLE);
			mapPopup.setInflated(true);

			// A lookup starts only for a missing address with none running, outside address
			// browsing, and not for a place matching an address-search result.
			if (shouldPerformReverseGeocode && tappedPoi.getFormattedAddress().equals("") && !reverseGeocodingInProgress) {
				if (!mapApp.isInOnboardAddressBrowserMode()) {
					if (mapApp.getSearchResultOnSamePosition(poiTapped) == null || mapApp.getResultsSource() != ForeverMapApplication.SOURCE_ADDRESS_SEARCH) {
						beginReverseGeocoding(tappedPoi, fromCluster, false);
					}

				}
			}

		}
	}

	/**
	 * Hands a lookup result to the UI thread. A long-tap result updates the temporary place and
	 * opens its popup above the grey pin without another lookup; other results refresh the popup
	 * text and position.
	 */
	private void updateAfterReverseGeocoding(final Place place, final boolean fromCluster, final boolean fromLongTap) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (fromLongTap) {
					CustomMapOperations.getInstance().updateAfterReverseGeocoding(place, MapWorkflowActivity.this);
					tapOnPOI(CustomMapOperations.getInstance().getTemporaryPlace(), false, true, false, false);
				} else {
					if (shouldSelectRoutingPoint
							|| ForeverMapApplication.connectActivitiesToMapAction == ForeverMapApplication.CONNECT_LOCAL_SEARCH_TO_MAP
							|| ForeverMapApplication.connectActivitiesToMapAction == ForeverMapApplication.CONNECT_CATEGORY_SEARCH_TO_MAP
							|| ForeverMapApplication.connectActivitiesToMapAction == ForeverMapApplication.CONNECT_TRIP_ADVISOR_CENTER_SELECT_TO_MAP
							|| ForeverMapApplication.connectActivitiesToMapAction == ForeverMapApplication.CONNECT_SHARE_TO_MAP
							|| ForeverMapApplication.connectActivitiesToMapAction == ForeverMapApplication.CONNECT_FOURSQUARE_CENTER_SELECT_TO_MAP
							|| ForeverMapApplication.connectActivitiesToMapAction == ForeverMapApplication.CONNECT_HOME_ADDRESS_TO_MAP
							|| ForeverMapApplication.connectActivitiesToMapAction == ForeverMapApplication.CONNECT_WORK_ADDRESS_TO_MAP) {
						mapPopup.setText(place.getDisplayedName(), getString(R.string.click_to_select_for_route),
								getTappedSearchResultType());
					} else {
						mapPopup.setText(place.getDisplayedName(), place.getFormattedAddress().replaceFirst("\n.*", ""),
								getTappedSearchResultType());
					}
					if (fromCluster) {

						double[] clusterCoordScreen = updatePopupFromCluster();
						setPopUpPosition(clusterCoordScreen);
					} else {
						double[] screenPos = mapView.gpsToScreen(place.getLongitude(), place.getLatitude());
						setPopUpPosition(screenPos);

						updateMapPoiPopup(shouldBeUp, (float) screenPos[0], (float) screenPos[1]);
					}
				}
			}
		});

		// Cleared right after posting, before the UI update runs.
		reverseGeocodingInProgress = false;
	}

	/**
	 * Resolves an address for a place on a new thread: first from on-device map data, then, if
	 * nothing is found and the app is online, from the online geocoder. Results go to
	 * updateAfterReverseGeocoding or, for plain taps while driving, to the route-info screen.
	 */
	public void beginReverseGeocoding(final Place place, final boolean fromCluster, final boolean fromLongTap) {
		reverseGeocodingInProgress = true;
		// The country code is saved first because the found address replaces the place's address
		// and gets this code back.
		final String countryCode = place.getAddress() == null ? null : place.getAddress().getCountryCode();
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				{
					SKPlace revGeocodedPlace;
					revGeocodedPlace = mapView.reverseGeocodePosition((float) place.getLongitude(), (float) place
							.getLatitude());
					if (revGeocodedPlace != null) {
						place.setAddress(revGeocodedPlace.getAddress());
						place.getAddress().setCountryCode(countryCode);
						// While driving, and not from a cluster or long tap, the result opens
						// route-info mode instead of a popup.
						if (NavigationWorkflow.DRIVE_MODE && !fromCluster && !fromLongTap) {
							reverseGeocodingInProgress = false;
							NavigationWorkflow.getInstance().startRouteInfoMode(
									ForeverMapUtils.convertToPlace(revGeocodedPlace));
						} else {

							updateAfterReverseGeocoding(place, fromCluster, fromLongTap);
						}
					}
					// no result was found on device, try to get it remotely if
					// there is Internet access
					else {

						if (NetworkUtils.isApplicationInOnlineStatus(MapWorkflowActivity.this)
								&& NetworkUtils.isInternetAvailable(MapWorkflowActivity.this)) {
							GeocoderListener o = new GeocoderListener() {

								@Override
								public void onNoResultFound() {
									// Outside drive mode a failed lookup still refreshes the popup
									// with the unchanged place; in drive mode only the flag is
									// cleared.
									if (!NavigationWorkflow.DRIVE_MODE) {
										updateAfterReverseGeocoding(place, fromCluster, fromLongTap);
									} else {
										reverseGeocodingInProgress = false;
									}
								}

								@Override
								public void onGeoCoderResult(Place... data) {

									if (NavigationWorkflow.DRIVE_MODE && !fromCluster && !fromLongTap) {
										reverseGeocodingInProgress = false;
										NavigationWorkflow.getInstance().startRouteInfoMode(data[0]);
									} else if (!fromLongTap) {

										// Non-long-tap results copy the found address into the
										// place; a long tap uses the found place itself.
										if (data != null && data.length > 0 && data[0] != null && data[0].getAddress() != null) {
											place.setAddress(data[0].getAddress());
											place.getAddress().setCountryCode(countryCode);
										}

										updateAfterReverseGeocoding(place, fromCluster, fromLongTap);
									} else {
										if (data != null && data.length > 0 && data[0] != null) {
											updateAfterReverseGeocoding(data[0], fromCluster, fromLongTap);
										}
									}

								}

								@Override
								public void onErrorOccured() {

									if (!NavigationWorkflow.DRIVE_MODE) {
										updateAfterReverseGeocoding(place, fromCluster, fromLongTap);
									} else {
										reverseGeocodingInProgress = false;
									}
								}
							};

							SkbGeocoder geocoder = new SkbGeocoder(MapWorkflowActivity.this, o);
							geocoder.getReverseGeocodedPlace(place.getLatitude(), place.getLongitude());
						} else {
							if (!NavigationWorkflow.DRIVE_MODE) {
								updateAfterReverseGeocoding(place, fromCluster, fromLongTap);
							} else {
								reverseGeocodingInProgress = false;
								// Route info failed offline in drive mode: the settings counter is
								// undone so the button works again.
								numberOfSettingsOptionsPressed--;
							}
						}
					}
				}
			}
		});
		thread.start();
	}

	/**
	 * Draws route and updates the initial view of the button states
	 */
	private void drawRoute(boolean shouldSelectDest) {

		ForeverMapApplication mapApp = ((ForeverMapApplication) getApplicationContext());

		// Route ends of type 0 are refreshed from the current position before drawing.
		if (mapApp.getStartRoutingType() == 0) {
			if (mapApp.getStartRoutingPlace() != null) {

				RoutingActivity.updatePlaceAsCurrentPosition(this, mapApp.getStartRoutingPlace());
			}

		}

		if (mapApp.getEndRoutingType() == 0) {
			if (mapApp.getDestinationRoutingPlace() != null) {
				RoutingActivity.updatePlaceAsCurrentPosition(this, mapApp.getDestinationRoutingPlace());
			}
		}
		
		if (mapApp.getMapMode() != MAP_NORMAL_MODE) {
			setMapInNormalMode(false);
		}

		// Panel height: 35 dp on GT-P1000, 40 dp on small and normal screens, 50 dp on large and
		// extra large.
		RelativeLayout.LayoutParams params = null;

		if (Build.MODEL.equals("GT-P1000")) {
			params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) ForeverMapUtils.dipToPix(35, this));
		}

		else {
			if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) != Configuration.SCREENLAYOUT_SIZE_XLARGE
					&& (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) != Configuration.SCREENLAYOUT_SIZE_LARGE) {
				params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) ForeverMapUtils.dipToPix(40, this));
			} else {
				params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) ForeverMapUtils.dipToPix(50, this));
			}
		}
		// The start button appears only when the route starts at the current position.
		if (mapApp.getStartRoutingPlace() != null && mapApp.getDestinationRoutingPlace() != null
				&& mapApp.getStartRoutingPlace().isCurrentPosition()) {
			findViewById(R.id.start_navigation).setVisibility(View.VISIBLE);
		}

		// Landscape on a non-small screen places the panel between the zoom buttons and the start
		// button with 10 dp side margins; otherwise it goes below position-me with margins by
		// screen size.
		if (ForeverMapUtils.getBasicScreenOrientation() != Configuration.ORIENTATION_PORTRAIT
				&& (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) != Configuration.SCREENLAYOUT_SIZE_SMALL) {
			params.addRule(RelativeLayout.LEFT_OF, R.id.zoom_buttons_container);
			if (!"google".equals("google")) {
				params.addRule(RelativeLayout.RIGHT_OF, R.id.position_me_layout);
			} else {
				params.addRule(RelativeLayout.RIGHT_OF, R.id.start_navigation);
			}

			params.setMargins((int) ForeverMapUtils.dipToPix(10, this), 0, (int) ForeverMapUtils.dipToPix(10, this), 0);
		} else {
			params.addRule(RelativeLayout.BELOW, R.id.position_me_layout);
			if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL) {
				params.setMargins((int) ForeverMapUtils.dipToPix(6, this), (int) ForeverMapUtils.dipToPix(5, this),
						(int) ForeverMapUtils.dipToPix(5, this), (int) ForeverMapUtils.dipToPix(5, this));
			} else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
				params.setMargins((int) ForeverMapUtils.dipToPix(5, this), (int) ForeverMapUtils.dipToPix(10, this),
						(int) ForeverMapUtils.dipToPix(5, this), (int) ForeverMapUtils.dipToPix(10, this));
			} else {
				params.setMargins((int) ForeverMapUtils.dipToPix(10, this), (int) ForeverMapUtils.dipToPix(20, this),
						(int) ForeverMapUtils.dipToPix(10, this), (int) ForeverMapUtils.dipToPix(10, this));
			}

		}

		routingOverlay.setLayoutParams(params);

		routingOverlay.setVisibility(View.VISIBLE);

		hideScaleView();

		ImageView routeMode = (ImageView) routingOverlay.findViewById(R.id.route_image_mode);

		// Routing types 3 and 4 get the pedestrian and bike icons and no start button; any other
		// type shows the car icon.
		if (appPrefs.getIntPreference("routingType") == 3) {
			routeMode.setImageDrawable(getResources().getDrawable(R.drawable.icon_pedestrian_darkbg));

			findViewById(R.id.start_navigation).setVisibility(View.GONE);
		} else if (appPrefs.getIntPreference("routingType") == 4) {
			routeMode.setImageDrawable(getResources().getDrawable(R.drawable.icon_bike_darkbg));
			findViewById(R.id.start_navigation).setVisibility(View.GONE);
		} else {
			routeMode.setImageDrawable(getResources().getDrawable(R.drawable.icon_car_darkbg));
		}

		TextView startPoint = (TextView) routingOverlay.findViewById(R.id.textview_route_start);
		TextView destination = (TextView) routingOverlay.findViewById(R.id.textview_route_destination);
		startPoint.setTypeface(((ForeverMapApplication) getApplicationContext()).getTypeFace());
		destination.setTypeface(((ForeverMapApplication) getApplicationContext()).getTypeFace());

		// Picking a point: the user is prompted to tap the map, and the one known end is drawn.
		if (shouldSelectDest) {
			shouldSelectRoutingPoint = true;
			showBackButton(true);
			Toast.makeText(this, getResources().getString(R.string.select_location_map), Toast.LENGTH_LONG).show();
			if (mapApp.getStartRoutingPlace() != null) {
				CustomMapOperations.getInstance().drawStartPoint(mapApp.getStartRoutingPlace().getMercatorX(),
						mapApp.getStartRoutingPlace().getMercatorY());
			} else {
				if (mapApp.getDestinationRoutingPlace() != null) {
					CustomMapOperations.getInstance().drawDestinationPoint(mapApp.getDestinationRoutingPlace().getMercatorX(),
							mapApp.getDestinationRoutingPlace().getMercatorY());
				}
			}
		} else {
			// Full route: the back-stack flow ends, old routes and pins go, both pins are drawn,
			// calculation starts with a spinner, and both ends are stored as recents.
			if (!openedActivitiesStack.isEmpty()) {
				openedActivitiesStack.clear();
				startingWorkflow = null;
				showBackButton(false);
			}

			mapApp.setIsStartingPoint(true);
			skRouteManager.clearRoutes();

			mapView.deleteCustomPoi(CustomMapOperations.GREEN_PIN_ICON_ID);
			mapView.deleteCustomPoi(CustomMapOperations.RED_PIN_ICON_ID);
			CustomMapOperations.getInstance().drawStartPoint(mapApp.getStartRoutingPlace().getMercatorX(),
					mapApp.getStartRoutingPlace().getMercatorY());
			CustomMapOperations.getInstance().drawDestinationPoint(mapApp.getDestinationRoutingPlace().getMercatorX(),
					mapApp.getDestinationRoutingPlace().getMercatorY());

			mapView.deleteCustomPoi(CustomMapOperations.GREEN_PIN_ICON_ID);
			mapView.deleteCustomPoi(CustomMapOperations.RED_PIN_ICON_ID);
			CustomMapOperations.getInstance().drawStartPoint(mapApp.getStartRoutingPlace().getMercatorX(),
					mapApp.getStartRoutingPlace().getMercatorY());
			CustomMapOperations.getInstance().drawDestinationPoint(mapApp.getDestinationRoutingPlace().getMercatorX(),
					mapApp.getDestinationRoutingPlace().getMercatorY());
			Toast.makeText(this, getResources().getString(R.string.calculating_route), Toast.LENGTH_LONG).show();
			enableDisableRouteLoadingIndicator(true);
			makeRoute();

			// A current-position start without an address gets one by reverse geocoding.
			if ((mapApp.getStartRoutingType() == 0)
					&& (mapApp.getStartRoutingPlace().getFormattedAddress().equals(""))) {
				mapApp.getStartRoutingPlace().setReverseGeocodedAddress(mapApp, hasAppAccesToInternet());
			}
			// add the routing points to the recent places
			addOrUpdateRecent(mapApp.getStartRoutingPlace());
			// The destination is skipped when it has the start's exact coordinates, so only one
			// recent is stored.
			if (!(mapApp.getStartRoutingPlace().getLongitude() == mapApp.getDestinationRoutingPlace().getLongitude() && mapApp
					.getStartRoutingPlace().getLatitude() == mapApp.getDestinationRoutingPlace().getLatitude())) {
				if ((mapApp.getEndRoutingType() == 0)
						&& (mapApp.getDestinationRoutingPlace().getFormattedAddress().equals(""))) {
					mapApp.getDestinationRoutingPlace().setReverseGeocodedAddress(mapApp, hasAppAccesToInternet());
				}
				addOrUpdateRecent(mapApp.getDestinationRoutingPlace());
			}
		}
		// Panel labels show "current position", the place's name, or the prompt to pick a point.
		if (mapApp.getStartRoutingPlace() != null) {
			if (mapApp.getStartRoutingPlace().isCurrentPosition()) {
				startPoint.setText(getResources().getString(R.string.current_position_label));
			} else {
				startPoint.setText(mapApp.getStartRoutingPlace().getDisplayedName());
			}
		} else {
			startPoint.setText(getResources().getString(R.string.select_start));
		}
		startPoint.setSelected(true);
		if (mapApp.getDestinationRoutingPlace() != null) {

			// Set by setSelectedPlaceAsRouteDestination so the chosen place's popup opens once.
			if (shouldOpenPopupOnDestination) {
				// make popup appear
				tapOnPOI(mapApp.getDestinationRoutingPlace(), false, true, false, true);
				shouldOpenPopupOnDestination = false;
			}

			if (mapApp.getDestinationRoutingPlace().isCurrentPosition()) {
				destination.setText(getResources().getString(R.string.current_position_label));
			} else {
				destination.setText(mapApp.getDestinationRoutingPlace().getDisplayedName());
			}
		} else {
			destination.setText(getResources().getString(R.string.select_destination));
		}
		destination.setSelected(true);

		// display the time and distance
		TextView etaTV = (TextView) routingOverlay.findViewById(R.id.route_time_textview);
		// Time and distance show placeholders until onRouteCalculationCompleted fills them in.
		etaTV.setText(getString(R.string.routing_details_no_distance));
		routeLength = 0;
		TextView distanceTV = (TextView) routingOverlay.findViewById(R.id.route_distance_textview);
		distanceTV.setText(getString(R.string.routing_details_no_distance));

		if (mapPopup != null && mapPopup.getVisibility() == View.VISIBLE) {
			mapPopup.setVisibility(View.GONE);
			mapPopup.setInflated(false);
		}

		// Navigation or free drive started later clears this route first.
		clearRoutingElementsBeforeNavigationOrFreeDrive = true;
	}

    /**
     * Back is handled by the first matching state: offline panel, pre-navigation or roaming,
     * waiting for GPS, the post-navigation screen, driving, running downloads, and finally the
     * exit prompt.
     */
    @Override
    public void onBackPressed() {
        Logging.writeLog("MapWorkflowActivity", "onBackPressed", Logging.LOG_DEBUG);

        if (needConnectionNotification.getVisibility() == View.VISIBLE) {
            Logging.writeLog("MapWorkflowActivity", "onBackPressed needConnectionNotification is visible",
                    Logging.LOG_DEBUG);
            showOfflineModeNotificationPanel(false);
        } else if (NavigationWorkflow.PRE_NAVIGATION_MODE) {
            Logging.writeLog("MapWorkflowActivity", "onBackPressed PRE_NAVIGATION_MODE", Logging.LOG_DEBUG);
            if (NavigationWorkflow.ROAMING_SCREEN) {
                NavigationWorkflow.getInstance().cancelRoaming(true);
            } else {
                NavigationWorkflow.getInstance().cancelPreNavigation();
            }
        } else if (NavigationWorkflow.WAITING_FOR_GPS_MODE) {
            Logging.writeLog("MapWorkflowActivity", "onBackPressed WAITING_FOR_GPS_MODE", Logging.LOG_DEBUG);
            NavigationWorkflow.getInstance().cancelNoPositionAndNavigationDisclaimer();
        } else if (NavigationWorkflow.POST_NAVIGATION_SCREEN_VISIBLE && !NavigationWorkflow.MAIN_REPORT_MODE
                && !NavigationWorkflow.SETTINGS_MODE && !NavigationWorkflow.ROUTE_INFO_MODE
                && !NavigationWorkflow.ROADBLOCK_MODE) {
            Logging.writeLog("MapWorkflowActivity", "onBackPressed removePostNavigationScreen", Logging.LOG_DEBUG);
            NavigationWorkflow.getInstance().removePostNavigationScreen(false);
        } else if (NavigationWorkflow.DRIVE_MODE) {
            navigationBackButtonHandler();
        } else if (DownloadActivity.selectedResources != null) {
            // Downloads count as running when any selected resource is in state 2; the list is
            // locked while scanning.
            synchronized (DownloadActivity.selectedResources) {
                boolean existADownloadingResource = false;
                for (DownloadResource resource : DownloadActivity.selectedResources) {
                    if (resource.getState() == 2) {
                        existADownloadingResource = true;
                        break;
                    }
                }
                if (existADownloadingResource) {
                    dialogView.createDialog(this, (byte) 6, null, getString(R.string.pause_downloads_notification), new DialogHandler() {

                        @Override
                        public void handleDialog(byte dialogType, byte actionType, int... itemIndex) {
                            // Quit (12) stops the download and install threads and closes the
                            // screen; back (11) keeps everything running.
                            if (actionType == 12) {
                                synchronized (DownloadActivity.selectedResources) {
                                    if (DownloadActivity.downloadThread != null) {
                                        DownloadActivity.downloadThread.forceToStop();
                                    }
                                    if (DownloadActivity.installThread != null) {
                                        DownloadActivity.installThread.forceToStop();
                                    }
                                }
                                DownloadStatusesActivity.mustUpdateResourceInfoWhenConnectionLost = false;
                                dialogView.dismiss();
                                finish();
                            } else if (actionType == 11) {
                                dialogView.dismiss();
                            }
                        }
                    }, null, null, false, getString(R.string.back_label), getString(R.string.quit_label));
                } else {
                    showExitConfirmationDialog();
                }
            }
        } else {
            showExitConfirmationDialog();
        }
    }

    /**
     * called on onBackPressed() to show a yes/no exit confirmation dialog
     */
    public void showExitConfirmationDialog() {
        final DialogView dialogView = new DialogView();
        dialogView.createDialog(this, (byte) 6, getString(R.string.exit_app_dialog_title),
                getString(R.string.exit_app_dialog_message), new DialogHandler() {

                    @Override
                    public void handleDialog(byte dialogType, byte actionType, int... itemIndex) {
                        switch (actionType) {
                            case 11:
                                dialogView.dismiss();
                                break;
                            case 12:
                                // Clears the static destroy-activity flag read by onCreate and
                                // onSurfaceCreated before finishing.
                                ForeverMapApplication.isDestroyActivitySettingOn = false;
                                finish();
                                break;
                            default:
                                break;
                        }
                    }
                }, null, null, true, getString(R.string.cancel_label), getString(R.string.yes_label));
    }

    /**
     * called when the user clicked on navigation
     * @param placeToNavigate the place to navigate to
     */
    private void clickOnNavigation(Place placeToNavigate) {
        // Stored for beginNavigation. On the map screen navigation starts when voice files are
        // ready (status 3); otherwise the voice download dialog gets the place, or the tapped one.
        // From another screen the start waits for onResume.
        this.placeToNavigate = placeToNavigate;
        if (currentActivity instanceof MapWorkflowActivity) {
            final byte soundFilesStatus = ForeverMapUtils.getCurrentSoundFilesStatus();
            if (soundFilesStatus == 3) {
                //start navigation with the current selected item
                beginNavigation(true);
            } else {
                createDownloadSoundFilesDialogOrStartDownloadStatusActivity(placeToNavigate == null && poiTapped != null ? poiTapped : placeToNavigate, soundFilesStatus, false);
            }
        } else {
            mustStartNavigation = true;
        }
    }

    /**
     * called when the route button was clicked
     */
    private void clickOnRoute() {
        // if the clicked poi is the same as start or destination we remove the
        // route from map
        if (poiTapped.isInSameLocation(mapApp.getDestinationRoutingPlace())
                || poiTapped.isInSameLocation(mapApp.getStartRoutingPlace())) {
            // The route button on a route end removes the whole route instead.
            mapView.deleteCustomPoi(CustomMapOperations.GREEN_PIN_ICON_ID);
            mapView.deleteCustomPoi(CustomMapOperations.RED_PIN_ICON_ID);
            skRouteManager.clearRoutes();
            skRouteManager.clearRoutes();
            mapApp.setDestinationRoutingPlace(null);
            mapApp.setStartRoutingPlace(null);
            deleteRoutingUIElements();
            refreshScaleView();
        } else {
            // End type 1 marks a favorite destination, 2 any other place.
            if (mapApp.isFavorite(poiTapped)) {
                mapApp.setEndRoutingType((byte) 1);
            } else {
                mapApp.setEndRoutingType((byte) 2);
            }
            mapApp.setDestinationRoutingPlace(poiTapped);

            // Without a start, the current position is used when known, as a current-position
            // place with Mercator coordinates; otherwise the routing screen asks for a start.
            if (mapApp.getStartRoutingPlace() == null) {
                // no starting point selected: use the current position as start if it is known
                if (lastUserPosition != null) {
                    Place positionPlace = new Place();
                    positionPlace.setLatitude(lastUserPosition.getLatitude());
                    positionPlace.setLongitude(lastUserPosition.getLongitude());
                    positionPlace.addMercatorCoordinates((ForeverMapApplication) getApplication());
                    positionPlace.setCurrentPosition(true);
                    mapApp.setStartRoutingPlace(positionPlace);
                    drawRoute(false);
                } else {
                    startActivityForResult(new Intent(this, RoutingActivity.class), ActivitiesRequestCodes.REQUEST_CODE_SELECT_POSITION);
                }
            } else {
                drawRoute(false);
            }
        }
    }

    /**
     * starts navigation to the selected place, checking the trial version status first if requested
     * @param checkTrialVersion true if trial version must be checked
     */
    private void beginNavigation(boolean checkTrialVersion) {
        // Starts navigation to placeToNavigate, or to the tapped place when none was given; the
        // back-stack flow is ended first.
        if (!(currentActivity instanceof MapWorkflowActivity)) {
            currentActivity = this;
        }
        if (!openedActivitiesStack.isEmpty()) {
            openedActivitiesStack.clear();
            showBackButton(false);
        }
        startingWorkflow = null;
        wentThroughMapWhileSelectingSearchCenter = false;
        final ForeverMapApplication mapApp = (ForeverMapApplication) getApplicationContext();
        final ApplicationPreferences preferences = mapApp.getApplicationPreferences();
        boolean canStartNavigation = true;
        // Trial check: an unregistered trial is registered in the background while navigation goes
        // on; a registered one is checked for expiry and navigation waits for freeTrialListener;
        // an expired one shows the notification instead.
        if (checkTrialVersion && "trial".equals("trial")) {
            if (!preferences.getBooleanPreference("trialApplicationRegistered")) {
                new BillingThread(12, freeTrialListener, this).start();
            } else if (!preferences.getBooleanPreference("trialApplicationExpired")) {
                canStartNavigation = false;
                new BillingThread(13, freeTrialListener, this).start();
            } else if (preferences.getBooleanPreference("trialApplicationExpired")) {
                canStartNavigation = false;
                showTrialNotification(true);
            }
        }
        if (canStartNavigation) {
            if (placeToNavigate == null && poiTapped != null) {
                placeToNavigate = poiTapped;
            }
            if (placeToNavigate != null) {
                final Place destinationPlace = placeToNavigate;
                // Popups, results and a shown route are cleared before the mode changes.
                clearTheMapBeforeNavigationOrFreeDrive();
                // Simulation needs either a position or a stored home place; file playback needs
                // neither.
                boolean shouldStartSimulationNavi = false;
                if (appPrefs.getStringPreference("navigationType").equals("File") || (appPrefs.getStringPreference("navigationType").equals("Simulation") && (lastUserPosition != null || Place.getFromPreferenceString(mapApp
                        .getApplicationPreferences().getStringPreference("userHomePlace")) != null))) {
                    shouldStartSimulationNavi = true;
                }
                if (shouldStartSimulationNavi || (locationSettings != null && locationSettings.isGpsEnabled())) {
                    currentAlternateRouteIndex = 0;
                    Logging.writeLog("MapWorkflowActivity", "Position status before navi lastUserPosition==null " + (lastUserPosition == null) + " currentAccuracy= "
                            + currentAccuracy + " position old= " + ((System.currentTimeMillis() - lastUserPositionTime) / 1000 < 30), 0);
                    //check here if skobblermapview has a valid GPS position
                    boolean mapPositionOk = true;
                    // The framework position is rejected when missing or exactly 0,0.
                    final SKPosition position = mapView.getCurrentGPSPosition(false);
                    if (position == null || Double.compare(position.getLatitude(), 0) == 0 && Double.compare(position.getLongitude(), 0) == 0) {
                        mapPositionOk = false;
                    }
                    // A usable position is younger than 30 s, has accuracy under 150 and is known
                    // to the framework, e.g. a 20 s old fix with accuracy 80. Otherwise navigation
                    // starts without a position.
                    if (shouldStartSimulationNavi || (lastUserPosition != null && ((System.currentTimeMillis() - lastUserPositionTime) / 1000) < 30 && currentAccuracy < 150 && mapPositionOk)) {
                        Logging.writeLog("MapWorkflowActivity", "Position start handler before startPreNavigation", 0);
                        // Posted 10 ms later, after the map clearing above.
                        new Handler().postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                needConnectionNotification.setVisibility(View.GONE);
                                setQuickSearchGone();
                                NavigationWorkflow.getInstance().startPreNavigation(destinationPlace);
                            }
                        }, 10);
                    } else {
                        //start navi without any valid position
                        setQuickSearchGone();
                        NavigationWorkflow.getInstance().startNaviOrFreeDriveWithoutUserPosition(destinationPlace);
                    }
                } else {
                    // GPS off and no simulation: prompt for the location settings.
                    if (locationSettings == null) {
                        locationSettings = new LocationSettingsHandler();
                    }
                    locationSettings.verifySystemSettings(true);
                }
            }
        }
    }

    /**
     * starts free drive
     */
    protected void beginFreeDrive() {
        // Starts free drive with the same position checks as navigation; only file playback
        // bypasses them, and missing voice files open the download dialog first.
        if (mapApp.getMapMode() != MAP_NORMAL_MODE) {
            // free drive is started in normal map mode
            setMapInNormalMode(false);
            if (positionMeButton != null) {
                positionMeButton.clearAnimation();
            }
        }
        needConnectionNotification.setVisibility(View.GONE);
        clearTheMapBeforeNavigationOrFreeDrive();
        if (locationSettings != null && locationSettings.isGpsEnabled()) {
            Logging.writeLog("MapWorkflowActivity", "Position status before free drive lastUserPosition==null "
                    + (lastUserPosition == null) + " currentAccuracy= " + currentAccuracy + " position old= "
                    + ((System.currentTimeMillis() - lastUserPositionTime) / 1000 < 30), Logging.LOG_DEBUG);
            final byte soundFilesStatus = ForeverMapUtils.getCurrentSoundFilesStatus();
            if (soundFilesStatus == 3) {
                setQuickSearchGone();
                boolean shouldStartFreeDriveFromFile = false;
                if (appPrefs.getStringPreference("navigationType").equals("File")) {
                    shouldStartFreeDriveFromFile = true;
                }
                if (shouldStartFreeDriveFromFile || (lastUserPosition != null && ((System.currentTimeMillis() - lastUserPositionTime) / 1000) < 30 && currentAccuracy < 150)) {
                    Logging.writeLog("MapWorkflowActivity", "Position start handler before start free drive", Logging.LOG_DEBUG);
                    new Handler().postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            NavigationWorkflow.getInstance().startFreeDriveMode(true);
                        }
                    }, 10);
                } else {
                    NavigationWorkflow.getInstance().startNaviOrFreeDriveWithoutUserPosition(null);
                }
            } else {
                createDownloadSoundFilesDialogOrStartDownloadStatusActivity(null, soundFilesStatus, true);
            }
        } else {
            if (locationSettings == null) {
                locationSettings = new LocationSettingsHandler();
            }
            locationSettings.verifySystemSettings(true);
        }
    }

    /**
     * clears the world map before starting navigation or free drive if necessary
     */
    public void clearTheMapBeforeNavigationOrFreeDrive() {
        if (mapPopup != null && mapPopup.getVisibility() == View.VISIBLE) {
            mapPopup.setVisibility(View.GONE);
            mapPopup.setInflated(false);
        }
        if (horizontalListLayout != null && horizontalListLayout.getVisibility() == View.VISIBLE) {
            horizontalListLayout.setVisibility(View.GONE);
        }
        hideScaleView();
        clearSearchResultsFromMap();
        // The route flag is consumed here, so the route is cleared once.
        if (clearRoutingElementsBeforeNavigationOrFreeDrive) {
            Logging.writeLog("MapWorkflowActivity", "Clear the routing elements from map !!!", Logging.LOG_DEBUG);
            //clear the map from the routing results before entering navigation or free drive mode
            clearRoutingElementsBeforeNavigationOrFreeDrive = false;
            clearRoutingElementsFromMap();
        }
        // Street names follow the popup preference in the new mode.
        mapView.showStreetNamesAsPopups(appPrefs.getBooleanPreference("showStreetNamesAsPopups"));
    }

    /**
     * handles a click on the map popup by starting the matching screen, or hides the popup when not clicked
     */
    public void handlePopupClicked(boolean clickedOnPopup) {
        // Popup click: depending on the current flow the place goes to the address screen, to the
        // local, category or online search that asked for a center, to the share, home or work
        // screen, to route planning, or else to the details screen.
        if (clickedOnPopup) {
            if (addressPlaces != null && addressPlaces.contains(poiTapped)) {
                openedActivitiesStack.pop();
                final Intent i = new Intent(this, OnboardAddressSearchActivity.class);
                i.putExtra("address", addressPlaces.get(currentItem));
                startActivity(i);
                changeUiToMapMode();
                mapPopup.setVisibility(View.GONE);
                mapPopup.setInflated(false);
            } else if (ForeverMapApplication.connectActivitiesToMapAction == ForeverMapApplication.CONNECT_LOCAL_SEARCH_TO_MAP) {
                // Selection flows consume the action, pop the map off the back stack, hide the
                // popup through the false branch, then open their screen with the place.
                mapApp.connectActivitiesToMap = null;
                ForeverMapApplication.connectActivitiesToMapAction = 0;
                if (!openedActivitiesStack.empty() && openedActivitiesStack.peek() == MapWorkflowActivity.class) {
                    openedActivitiesStack.pop();
                }
                handlePopupClicked(false);

                final Intent intent = new Intent(this, LocalSearchActivity.class);
                intent.putExtra("dataArray", poiTapped);
                startActivity(intent);
            } else if (ForeverMapApplication.connectActivitiesToMapAction == ForeverMapApplication.CONNECT_CATEGORY_SEARCH_TO_MAP) {
                mapApp.connectActivitiesToMap = null;
                ForeverMapApplication.connectActivitiesToMapAction = 0;
                if (!openedActivitiesStack.empty() && openedActivitiesStack.peek() == MapWorkflowActivity.class) {
                    openedActivitiesStack.pop();
                }
                handlePopupClicked(false);

                final Intent intent = new Intent(this, CategorySearchActivity.class);
                intent.putExtra("dataArray", poiTapped);
                startActivity(intent);
            } else if (ForeverMapApplication.connectActivitiesToMapAction == ForeverMapApplication.CONNECT_TRIP_ADVISOR_CENTER_SELECT_TO_MAP) {
                mapApp.connectActivitiesToMap = null;
                ForeverMapApplication.connectActivitiesToMapAction = 0;
                if (!openedActivitiesStack.empty() && openedActivitiesStack.peek() == MapWorkflowActivity.class) {
                    openedActivitiesStack.pop();
                }
                handlePopupClicked(false);

                final Bundle extra = new Bundle();
                extra.putParcelable("dataArray", poiTapped);
                final Intent intent = new Intent(this, OnlineSearchActivity.class);
                intent.putExtras(extra);
                startActivity(intent);
            } else if (ForeverMapApplication.connectActivitiesToMapAction == ForeverMapApplication.CONNECT_FOURSQUARE_CENTER_SELECT_TO_MAP) {
                mapApp.connectActivitiesToMap = null;
                ForeverMapApplication.connectActivitiesToMapAction = 0;
                if (!openedActivitiesStack.empty() && openedActivitiesStack.peek() == MapWorkflowActivity.class) {
                    openedActivitiesStack.pop();
                }
                handlePopupClicked(false);

                final Bundle extra = new Bundle();
                extra.putParcelable("dataArray", poiTapped);
                final Intent intent = new Intent(this, OnlineSearchActivity.class);
                intent.putExtras(extra);
                startActivity(intent);
            } else if (ForeverMapApplication.connectActivitiesToMapAction == ForeverMapApplication.CONNECT_SHARE_TO_MAP || ForeverMapApplication.connectActivitiesToMapAction == ForeverMapApplication.CONNECT_HOME_ADDRESS_TO_MAP
                    || ForeverMapApplication.connectActivitiesToMapAction == ForeverMapApplication.CONNECT_WORK_ADDRESS_TO_MAP) {
                final Intent intent = new Intent(this, ShareActivity.class);
                if (ForeverMapApplication.connectActivitiesToMapAction == ForeverMapApplication.CONNECT_HOME_ADDRESS_TO_MAP) {
                    intent.putExtra("requestCode", ActivitiesRequestCodes.REQUEST_CODE_SELECT_HOME_PLACE);
                } else if (ForeverMapApplication.connectActivitiesToMapAction == ForeverMapApplication.CONNECT_WORK_ADDRESS_TO_MAP) {
                    intent.putExtra("requestCode", ActivitiesRequestCodes.REQUEST_CODE_SELECT_WORK_PLACE);
                }
                intent.putExtra("dataArray", poiTapped);
                mapApp.connectActivitiesToMap = null;
                ForeverMapApplication.connectActivitiesToMapAction = 0;
                if (!openedActivitiesStack.empty() && openedActivitiesStack.peek() == MapWorkflowActivity.class) {
                    openedActivitiesStack.pop();
                }
                handlePopupClicked(false);

                startActivity(intent);
            } else if (shouldSelectRoutingPoint) {
                shouldSelectRoutingPoint = false;
                mapPopup.setPopUpImages(true, getTappedSearchResultType());
                if (mapApp.getStartRoutingPlace() == null && mapApp.getDestinationRoutingPlace() == null) {
                    //allow user to choose start point
                    if (!openedActivitiesStack.isEmpty()) {
                        openedActivitiesStack.pop();
                    }
                    final Intent intent = new Intent(this, RoutingActivity.class);
                    intent.putExtra("dataArray", poiTapped);
                    startActivity(intent);
                    if (poiTapped.getFormattedAddress().equals("") && !reverseGeocodingInProgress) {
                        mapPopup.setText(poiTapped.getDisplayedName(), "", getTappedSearchResultType());
                    } else {
                        mapPopup.setText(poiTapped.getDisplayedName(), poiTapped.getFormattedAddress().replaceFirst("\n.*", ""), getTappedSearchResultType());
                    }

                    if (poiTapped.getFormattedAddress().equals("") && !reverseGeocodingInProgress && !mapApp.isInOnboardAddressBrowserMode()) {
                        if (mapApp.getSearchResultOnSamePosition(poiTapped) == null || mapApp.getResultsSource() != ForeverMapApplication.SOURCE_ADDRESS_SEARCH) {
                            beginReverseGeocoding(poiTapped, false, false);
                        }
                    }
                } else {
                    //choose destination point
                    setSelectedPlaceAsRouteDestination(poiTapped);
                }
            } else {
                // Details use the strongest custom POI at that spot and the distance from the last
                // position, or -1 when no position is known.
                final Place topPoi = mapApp.getStrongestCustomPoiDrawnAt(poiTapped.getLatitude(), poiTapped.getLongitude());
                if (topPoi != null) {
                    poiTapped = topPoi;
                }
                double distance = -1d;
                if (lastUserPosition != null) {
                    distance = ComputingDistance.distanceBetween(lastUserPosition.getLongitude(),
                            lastUserPosition.getLatitude(), poiTapped.getLongitude(), poiTapped.getLatitude());
                }
                final Intent intent = new Intent(this, PoiDetailsActivity.class);
                intent.putExtra("distance", distance);
                startActivity(intent);
            }
        } else {
            // Tap elsewhere: popup and grey pin go, and closing the cluster bar brings the north
            // indicator back if it was showing.
            if (mapPopup != null && mapPopup.getVisibility() == View.VISIBLE) {
                mapPopup.setVisibility(View.GONE);
                mapPopup.setInflated(false);
                mapView.deleteCustomPoi(CustomMapOperations.GREY_PIN_ICON_ID);
            }
            if (horizontalListLayout != null && horizontalListLayout.getVisibility() == View.VISIBLE) {
                horizontalListLayout.setVisibility(View.GONE);
                if (isNorthIndicatorVisible) {
                	setNorthIndicator(true);
                }
            }
        }
    }

    /**
     * enables or disables the loading indicator on the map
     * @param start if true it displays the indicator, if false it hides the indicator
     */
    public void enableDisableMapLoadingIndicator(boolean start) {
        // Changes the view directly, so it must be called on the UI thread. The started flag keeps
        // a second start from showing it again; stopping hides it in any case.
        final ProgressBar loadingIndicator = (ProgressBar) findViewById(R.id.map_loading_indicator);
        if (!start) {
            loadingIndicator.setVisibility(View.GONE);
            mapLoadingIndicatorStarted = false;
        } else if (start && !mapLoadingIndicatorStarted) {
            loadingIndicator.setVisibility(View.VISIBLE);
            mapLoadingIndicatorStarted = true;
        }
    }

	/**
	 * Starts or stops the "position me" loading animation
	 * 
	 * @param enableIt
	 *            true to start the animation, false to stop it
	 */
	public void enableDisablePositionMeLoadingIndicator(final boolean enableIt) {
		// Posted to the UI thread so any thread may call it; disabling clears the animation and
		// leaves the icon to the caller.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (MapWorkflowActivity.this.positionMeButton != null) {
					if (enableIt) {
						Animation rotation = AnimationUtils.loadAnimation(MapWorkflowActivity.this,
								R.anim.map_loading_rotate);
						MapWorkflowActivity.this.positionMeButton.setImageResource(R.drawable.progress_large_holo);
						rotation.setRepeatCount(Animation.INFINITE);
						MapWorkflowActivity.this.positionMeButton.startAnimation(rotation);
					} else {
						MapWorkflowActivity.this.positionMeButton.clearAnimation();
					}
				}

			}
		});

	}

	/**
	 * Draws the array of POIs obtained from searching an address
	 * 
	 * @param places
	 *            the list of POIs
	 * @param showOnlyOnPhoneMap
	 *            true if it should be shown on phone map, false if shown on
	 *            onboard map
	 */
	private void drawAddressSearchArray(List<Place> places, boolean showOnlyOnPhoneMap) {
		// Browsing starts at index 0; the request code is read again from the launching intent.
		requestCode = getIntent().getIntExtra("requestCode", 0);
		addressPlaces = places;
		currentItem = 0;

		// exit the current map mode if it is not the normal one
		if (mapApp.getMapMode() != MAP_NORMAL_MODE) {
			setMapInNormalMode(false);
		}

		// Phone map: normal map mode, centered at zoom 17 on the first result. Otherwise the
		// address browser opens, with arrows when there is more than one result.
		if (showOnlyOnPhoneMap) {
			changeUiToMapMode();
			tapOnPOI(addressPlaces.get(0), true, false, false, true);

			mapView.centerMapOnPosition(addressPlaces.get(0).getLongitude(), addressPlaces.get(0).getLatitude());
			mapView.setZoom(17);
			mapView.requestRender();

			refreshScaleView();
		} else {
			if (places.size() > 1) {
				// more than one element
				changeUiToAddressBrowser(true);
				setNorthIndicator(false);
			} else {
				changeUiToAddressBrowser(false);
			}
			tapOnPOI(addressPlaces.get(currentItem), true, false, false, true);
		}

		// The results become the map's search results before being drawn.
		buildSearchResultsMap(places);
		CustomMapOperations.getInstance().drawSearchResultsOnMap();
		TextView name = (TextView) findViewById(R.id.current_item_name);
		name.setTypeface(mapApp.getTypeFaceBold());
		name.setText(addressPlaces.get(currentItem).getName());

		// The phone-map case forgets the list, so popup clicks do not treat these places as
		// browser items.
		if (showOnlyOnPhoneMap) {
			addressPlaces = null;
			mapApp.setResultsSource(ForeverMapApplication.SOURCE_ONBOARD_ADDRESS_SEARCH);
		}
	}

	/**
	 * Turns on address browsing: position-me hides, the browser and the map/list toggle appear
	 * with the map side pressed, and the first item starts with the left arrow disabled.
	 */
	private void changeUiToAddressBrowser(boolean mustEnableRightPoiElement) {
		mapApp.setIsInOnboardAddressBrowserMode(true);
		positionMeLayout.setVisibility(View.GONE);
		findViewById(R.id.address_result_browser).setVisibility(View.VISIBLE);
		findViewById(R.id.two_button_toggle).setVisibility(View.VISIBLE);
		findViewById(R.id.button_map).setBackgroundResource(R.drawable.button_subbar_switch_right_pressed);
		findViewById(R.id.left_poi).setEnabled(false);
		if (mustEnableRightPoiElement) {
			findViewById(R.id.right_poi).setEnabled(true);
		}
	}

	/**
	 * Leaves address browsing and clears its results and popup.
	 */
	public void changeUiToMapMode() {
		mapApp.setIsInOnboardAddressBrowserMode(false);
		CustomMapOperations.getInstance().clearSearchResults(true);
		positionMeLayout.setVisibility(View.VISIBLE);
		findViewById(R.id.address_result_browser).setVisibility(View.GONE);
		findViewById(R.id.two_button_toggle).setVisibility(View.GONE);
		/* Map popup switching */
		mapPopup.setVisibility(View.GONE);
		mapPopup.setInflated(false);
	}

	/**
	 * Starts or stops the route loading animation
	 */
	public void enableDisableRouteLoadingIndicator(final boolean enableIt) {
		// The animation is loaded on the calling thread; only the view changes are posted.
		final Animation rotation = AnimationUtils.loadAnimation(this, R.anim.map_loading_rotate);
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (enableIt) {
					MapWorkflowActivity.this.clearRouteButton.setImageResource(R.drawable.spinner_76_outer_holo);
					rotation.setRepeatCount(Animation.INFINITE);
					MapWorkflowActivity.this.clearRouteButton.startAnimation(rotation);
				} else {
					MapWorkflowActivity.this.clearRouteButton.clearAnimation();
					MapWorkflowActivity.this.clearRouteButton.setImageResource(R.drawable.white_close_icon);
				}
			}
		});
	}

	/**
	 * Checks if there are any resources that must be downloaded and are not
	 * currently downloaded
	 */
	private void checkExistingResourcesStates() {
		// Skipped when opened with request code 9; otherwise the queue is checked on a background
		// thread.
		if (requestCode != 9) {
			new Thread() {

				public void run() {
					boolean existsAResourceThatMustBeDownloaded = ForeverMapUtils.prepareDownloadQueue(
							BaseActivity.currentActivity, true, false);

					// only show dialog if resources must be downloaded and the app was not
					// started from a notification
					if (existsAResourceThatMustBeDownloaded
							&& !appPrefs.getBooleanPreference("startedFromNotification")
							&& BaseActivity.currentActivity != null) {
						BaseActivity.currentActivity.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								// While the rate screen is up, the dialog is deferred to
								// displayAnyDialogsIfNeeded.
								if (!isRateScreenShown) {
									dialogView.createDialog(BaseActivity.currentActivity,
											(byte) 6, null,
											getString(R.string.resume_downloads_notification), new DialogHandler() {

												@Override
												public void handleDialog(byte dialogType, byte actionType, int... button) {
													// 12 opens the download status screen, 11 only
													// closes the dialog.
													if (actionType == 12) {
														dialogView.dismiss();
														startActivity(new Intent(MapWorkflowActivity.this,
																DownloadStatusesActivity.class));
													} else if (actionType == 11) {
														dialogView.dismiss();
													}
												}
											}, null, null, false, getString(R.string.button_close_screen),
											getString(R.string.download_activity_title));
								} else {
									waitForRateScreenToDisplayResourcesDialog = true;
								}
							}

						});
					}
				};
			}.start();
		}
	}

	/**
	 * Handles results of screens started for a result; only RESULT_OK is acted on.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// check the OK return codes
		if (resultCode == RESULT_OK) {
			ForeverMapApplication mapApp = (ForeverMapApplication) getApplication();
			switch (requestCode) {
			// update the last user location when returning from the self
			// positioning search
			case ActivitiesRequestCodes.REQUEST_CODE_SELECT_POSITION:
				Place place = data.getParcelableExtra("dataArray");
				if (place != null) {
					ApplicationPreferences appPrefs = mapApp.getApplicationPreferences();
					// Stores the chosen position as floats, converting through the decimal string
					// of the double.
					appPrefs.setPreference("lastUserLatitude",
							Float.valueOf(Double.toString(place.getLatitude())).floatValue());
					appPrefs.setPreference("lastUserLongitude",
							Float.valueOf(Double.toString(place.getLongitude())).floatValue());
					appPrefs.savePreferences();
				}
				refreshScaleView();
				break;
			// return to the previously started activity after a sound file
			// download activity ends with ok
			case 9:
				// Voice download finished: with files ready and a saved intent, navigation starts
				// to its place; otherwise the download dialog is shown again for the returned
				// place.
				byte resultStatus = ForeverMapUtils.getCurrentSoundFilesStatus();
				if (resultStatus == 3 && currentMapIntent != null) {
					setQuickSearchGone();
					Place place1 = currentMapIntent.getParcelableExtra("dataArray");
					currentMapIntent = null;
					if (place1 != null) {
						placeToNavigate = place1;
						mustStartNavigation = false;
						beginNavigation(true);
					}
				} else {
					createDownloadSoundFilesDialogOrStartDownloadStatusActivity(
							(Place) data.getParcelableExtra("dataArray"), resultStatus, false);
				}
				break;
			}
		}
	}

	/**
	 * Creates the dialog asking for alternative way of self positioning
	 * 
	 * @param title
	 *            the dialog title
	 * @param text
	 *            the dialog message
	 */
	private void createNoLocationDialog(String title, String text) {

		// The self-positioning dialog is used only on devices without GPS and when no dialog is
		// shown; GPS devices get a toast and the regular position icon.
		if (!dialogView.isShown() && !LocationProviderController.hasGPSReceiver) {
			DialogHandler dialogHandler = new DialogHandler() {

				@Override
				public void handleDialog(byte dialogType, byte actionType, int... button) {
					MapWorkflowActivity.this.dialogView.setShown(false);
					// 12 opens address search, online when internet is available, onboard
					// otherwise; onActivityResult stores its result as the last position.
					if (actionType == 12) {
						if (hasAppAccesToInternet()) {
							Intent i = new Intent(MapWorkflowActivity.this, AddressSearchActivity.class);
							i.putExtra("requestCode", ActivitiesRequestCodes.REQUEST_CODE_SELECT_POSITION);
							// no intent from which to return the results
							i.putExtra("flag", -1);
							startActivityForResult(i, ActivitiesRequestCodes.REQUEST_CODE_SELECT_POSITION);
						} else {
							Intent i = new Intent(MapWorkflowActivity.this, OnboardAddressSearchActivity.class);
							i.putExtra("requestCode", ActivitiesRequestCodes.REQUEST_CODE_SELECT_POSITION);
							// no intent from which to return the results
							i.putExtra("flag", -1);
							startActivityForResult(i, ActivitiesRequestCodes.REQUEST_CODE_SELECT_POSITION);
						}
					}
				}
			};
			dialogView.createDialog(this, (byte) 6, title, text, dialogHandler, null, null,
					true, getResources().getString(R.string.cancel_label),
					getResources().getString(R.string.self_positioning_label));
		} else if (LocationProviderController.hasGPSReceiver) {
			Toast.makeText(MapWorkflowActivity.this, getString(R.string.no_position_label), Toast.LENGTH_SHORT).show();
			positionMeButton.clearAnimation();
			positionMeButton.setImageResource(R.drawable.icons_positioner_regular);
		}
	}

	/**
	 * Starts the rate app screen with a custom message; the message will
	 * specify the application
	 */
	public void startRateAppScreen() {
		// small screens show the rate screen in portrait
		if ((mapApp.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL) {
			// Small screens are locked to portrait; removeRateAppLayout unlocks them.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		// Held-back dialogs wait while this is set.
		isRateScreenShown = true;
		Animation rateAnimation = AnimationUtils.loadAnimation(BaseActivity.currentActivity, R.anim.zoom_in_rate_app);
		rateAppLayout.setVisibility(View.VISIBLE);
		rateAppLayout.startAnimation(rateAnimation);
		rateAppLayout.bringToFront();

		TextView pleaseRateMessageTitle = (TextView) rateAppLayout.findViewById(R.id.please_rate_welcome_message);
		// setting the title for rating
		pleaseRateMessageTitle.setText(getResources().getString(R.string.rate_app_title,
				ForeverMapUtils.getAppName(this)));
	}

	/**
	 * Override the method to manage orientation changes
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Lays the route panel out again for the new orientation with the same sizes as drawRoute,
		// and tells the guidance view about the change while driving.
		super.onConfigurationChanged(newConfig);
		// don't do anything if the main map frame is in a process of finishing
		if (!mustCloseAllActivities) {
			if (routingOverlay != null && routingOverlay.getVisibility() == View.VISIBLE) {
				RelativeLayout.LayoutParams params;
				if (Build.MODEL.equals("GT-P1000")) {
					params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, (int) ForeverMapUtils
							.dipToPix(35, this));
				} else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) != Configuration.SCREENLAYOUT_SIZE_XLARGE
						&& (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) != Configuration.SCREENLAYOUT_SIZE_LARGE) {
					params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, (int) ForeverMapUtils
							.dipToPix(40, this));
				} else {
					params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, (int) ForeverMapUtils
							.dipToPix(50, this));
				}
				// Portrait or small screens put the panel below position-me; landscape between the
				// zoom buttons and the start button.
				if (ForeverMapUtils.getBasicScreenOrientation() == Configuration.ORIENTATION_PORTRAIT
						|| (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL) {

					// if portrait mode
					params.addRule(RelativeLayout.BELOW, R.id.position_me_layout);
					if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL) {
						params.setMargins((int) ForeverMapUtils.dipToPix(6, this),
								(int) ForeverMapUtils.dipToPix(5, this), (int) ForeverMapUtils.dipToPix(5, this),
								(int) ForeverMapUtils.dipToPix(5, this));
					} else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
						params.setMargins((int) ForeverMapUtils.dipToPix(5, this),
								(int) ForeverMapUtils.dipToPix(10, this), (int) ForeverMapUtils.dipToPix(5, this),
								(int) ForeverMapUtils.dipToPix(10, this));
					} else {
						params.setMargins((int) ForeverMapUtils.dipToPix(10, this),
								(int) ForeverMapUtils.dipToPix(20, this), (int) ForeverMapUtils.dipToPix(10, this),
								(int) ForeverMapUtils.dipToPix(10, this));
					}
				} else {
					params.addRule(RelativeLayout.LEFT_OF, R.id.zoom_buttons_container);
					// product flavor for maps
					if (!"google".equals("google")) {
						params.addRule(RelativeLayout.RIGHT_OF, R.id.position_me_layout);
					} else {
						params.addRule(RelativeLayout.RIGHT_OF, R.id.start_navigation);
					}
					params.setMargins((int) ForeverMapUtils.dipToPix(10, this), 0,
							(int) ForeverMapUtils.dipToPix(10, this), 0);
				}
				routingOverlay.setLayoutParams(params);
			}
			// notify the orientation change to the guidance map section if
			// needed
			if (NavigationWorkflow.DRIVE_MODE) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// notify the orientation change to guidance map
						NavigationWorkflow.getInstance().notifyOrientationChanged();
					}
				});
			}
		}
	}

	/**
	 * Calculates the map popup position depending on tapped position and if the
	 * popup is in address browser or normal map mode
	 * 
	 * @param tappedY
	 *            the y coordinate of the tapped item
	 * 
	 * @return the offset that has to be used to drag map popup in a proper
	 *         position
	 */
	private float getYOffset(final float tappedY) {
		// Vertical shift that keeps the popup below the top bar, browser or cluster bar. At
		// density 2 above the pin: padding 30 + 60 = 90 px; a pin at y 300 with a 200 px box
		// reaches y 10, and with the top limit at 100 the shift is 100 - 10 + 6 = 96 px.
		float shiftAmount;
		float y = tappedY;
		float density = getResources().getDisplayMetrics().density;
		float paddingBottomInPixels = 15f * density;
		// Above the pin the popup needs 30 dp more, or 5 dp when coming from the onboard list.
		if (shouldBeUp) {
			if (!(GenericListAdapter.isOnBoardActivity && OnboardAddressSearchActivity.comeFromList)) {
				paddingBottomInPixels += (30f * density);
			} else {
				paddingBottomInPixels += (5f * density);
			}
		}
		float topLimit;

		float bottomLimit = 0;
		float padding = 1f + 5f;
		View mapButtons = findViewById(R.id.address_result_browser);
		// The top limit is the lowest bar on screen: cluster bar, address browser, or else the top
		// bar.
		if (horizontalListLayout != null && horizontalListLayout.getVisibility() == View.VISIBLE) {
			topLimit = horizontalListLayout.getBottom() + 3;
		} else if (mapButtons != null && mapButtons.getVisibility() == View.VISIBLE) {
			topLimit = mapButtons.getBottom() + 5;
		} else {
			topLimit = findViewById(R.id.top_bar).getBottom();
		}
		float POIPosition = y - paddingBottomInPixels - mapPopup.getBoxHeight();
		if ((POIPosition) < topLimit) { // popup below
			// In address browsing the shift is half of (bottom + top - y - popup top), using the
			// map/list toggle as the bottom limit.
			if (!mapApp.isInOnboardAddressBrowserMode()) {
				shiftAmount = topLimit - (POIPosition) + padding;
			} else {
				bottomLimit = findViewById(R.id.two_button_toggle).getTop();
				float availableHeight = (bottomLimit + topLimit) - y;
				shiftAmount = (availableHeight - (POIPosition)) / 2;
			}
		} else {
			shiftAmount = 0;
		}
		return shiftAmount;
	}

	/**
	 * Calculates the right popUp position on screen based on point coordinates
	 * 
	 * @param screenPos
	 *            the x and y coordinates of the tapped POI
	 */
	private void setPopUpPosition(double[] screenPos) {
		// Drags the map so the popup fits vertically, then picks a horizontal offset from the
		// pin's side of the screen, dragging the map when the pin is within 50 px of an edge or
		// off screen.
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		int screenWidth = display.getWidth();

		// scroll with padding to top or bottom
		mapView.drag(0, getYOffset((float) screenPos[1]));

		float boxWidth = mapPopup.getBoxWidth();
		// Left half: e.g. screen 1080, box 400, pin at x 100: not past the box width, not under
		// 50, and 200 < 80 fails, so the offset is -80 and the popup's left edge sits 20 px from
		// the screen edge.
		if (screenPos[0] < screenWidth / 2) { // left half
			// popUp can be kept in right position
			if (screenPos[0] > boxWidth) {
				mapPopup.setAddToXCoordinate(-boxWidth / 2);
				// popUp must be shifted to right
			} else if (screenPos[0] < 50) {
				// we set the offset to the padding from left
				mapPopup.setAddToXCoordinate(-20);
				// scroll to right padding
				if (screenPos[0] < 0) {
					mapView.drag((float) -screenPos[0] + 20, 0);
				}
				if (screenPos[0] < 20) {
					mapView.drag(20, 0);
				}
			}
			// popup half in screen - half outside on left, set the right
			// position
			else {
				float padding = 20;
				// offset to the right as much as needed to see the
				// entire popup
				if ((boxWidth / 2) < screenPos[0] - padding) {
					mapPopup.setAddToXCoordinate(-boxWidth / 2);
				} else {
					mapPopup.setAddToXCoordinate(-screenPos[0] + padding);
				}
			}
		}
		// right half
		else if (screenPos[0] > screenWidth / 2) {
			// popUp can be kept in right position
			if (screenWidth - screenPos[0] > boxWidth) {
				mapPopup.setAddToXCoordinate(-boxWidth / 2);
			}
			// left side of the popup is on the other half of screen
			else if (screenWidth - screenPos[0] < screenWidth / 2) {
				// popup must be shifted to left
				if (screenWidth - screenPos[0] < 50) {
					mapPopup.setAddToXCoordinate(-boxWidth + 20);
					// scroll with padding to left or right
					if (screenWidth - screenPos[0] < 0) {
						mapView.drag((float) screenWidth - (float) screenPos[0] - 20, 0);
					}
					if (screenWidth - screenPos[0] < 20) {
						mapView.drag(-20, 0);
					}
				}
				// popup half in screen - half outside on right, set the
				// right position
				else {
					// Right half: a pin at x 900 on the same screen leaves 180 px, so the offset
					// is -(400 - 180) - 20 = -240 and the popup ends 20 px from the right edge.
					float padding = 20;
					// offset to the left as much as needed to see the
					// entire popup
					if ((boxWidth / 2) < (screenWidth - screenPos[0]) - padding) {
						mapPopup.setAddToXCoordinate(-boxWidth / 2);
					} else {
						mapPopup.setAddToXCoordinate(-(boxWidth - screenWidth + screenPos[0]) - padding);
					}
				}
			}
		}

		// center of the screen
		else {
			// Exactly at the integer half width the popup is centered on the pin.
			mapPopup.setAddToXCoordinate(-boxWidth / 2);
		}
	}

	/**
	 * Picks the place to open from a cluster: the first after sorting, or in address browsing the
	 * last member that is a search result. Nothing opens when none matches.
	 */
	private void tapOnCluster(List<Place> placesInCluster) {
		Place place = null;
		if (!mapApp.isInOnboardAddressBrowserMode()) {
			place = placesInCluster.get(0);
		} else {
			for (Place activePlace : placesInCluster) {
				if (mapApp.getSearchResults().values().contains(activePlace)) {
					place = activePlace;
					selectedTopBarItemIndex = placesInCluster.indexOf(place);
				}
			}
		}
		if (place != null) {
			// The cluster list feeds the top bar, which is skipped in address browsing.
			horizontalTopBarItemList = placesInCluster;

			// set the horizontal top bar only if we are not in address browser mode
			if (!mapApp.isInOnboardAddressBrowserMode()) {
				setHorizontalTobBarItems(0);
				setNorthIndicator(isNorthIndicatorVisible);
			}
			tapOnPOI(place, false, false, true, true);
		}
	}

	/**
	 * Changes the currently selected item in the top bar
	 *
	 * @param index
	 *            the index of the top Bar item in the top bar layout
	 */
	public void changeSelectedTopBarItem(int index) {

		// Moves the pressed background from the previous child to the new one; missing children
		// are skipped.
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.lin_layout);
		RelativeLayout previous = (RelativeLayout) layout.getChildAt(selectedTopBarItemIndex);
		RelativeLayout current = (RelativeLayout) layout.getChildAt(index);

		if (previous != null) {
			previous.getChildAt(0).setBackgroundResource(R.drawable.horizontal_bar_buttons_selector);
		}

		if (current != null) {
			current.getChildAt(0).setBackgroundResource(R.drawable.button_subbar_pressed);
		}

		selectedTopBarItemIndex = index;

	}

    /**
     * Rebuilds the cluster bar from horizontalTopBarItemList and selects the given index; each
     * text width is measured to size the item frame and position its icon.
     */
    public void setHorizontalTobBarItems(int selectedItemIndex) {
        // the top layout for POIs horizontal scroll view
        RelativeLayout linLayout = (RelativeLayout) findViewById(R.id.lin_layout);
        // Old items are removed first so the bar is rebuilt from scratch.
        linLayout.removeAllViews();
        LayoutInflater inflater = getLayoutInflater();
        int size = horizontalTopBarItemList.size();
        for (int i = 0; i < size; i++) {
            // inflate the item view
            View horizontalItem = inflater.inflate(R.layout.element_top_horizontal_list_item, null, false);
            // find the item text view and set it depending on the position
            TextView horizontolItemText = (TextView) horizontalItem.findViewById(R.id.poi_text_view);
            // add PoI text view
            RelativeLayout.LayoutParams paramsTextView = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            paramsTextView.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 1);
            paramsTextView.addRule(RelativeLayout.CENTER_VERTICAL, 1);
            // the GT-P1000 model needs special layout
            if (Build.MODEL.equals("GT-P1000")) {
                paramsTextView.setMargins(0, (int) ForeverMapUtils.dipToPix(-7, this), 0, 0);
                horizontolItemText.setPadding((int) ForeverMapUtils.dipToPix(3, this), 0, (int) ForeverMapUtils.dipToPix(18, this), (int) ForeverMapUtils.dipToPix(3, this));
            } else {
                horizontolItemText.setPadding((int) ForeverMapUtils.dipToPix(5, this), 0, (int) ForeverMapUtils.dipToPix(20, this), 0);
            }
            horizontolItemText.setLayoutParams(paramsTextView);
            // Names wider than 200 dp scroll as an endless marquee.
            horizontolItemText.setText(horizontalTopBarItemList.get(i).getDisplayedName());
            // setting the maximum width for the text view to keep it marquee while
            // it will reach the maximum of it and not larger
            horizontolItemText.setMaxWidth((int) ForeverMapUtils.dipToPix(200, this));
            horizontolItemText.setSingleLine();
            horizontolItemText.setMarqueeRepeatLimit(-1);
            horizontolItemText.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            // fade the text if is too long
            horizontolItemText.setSelected(true);
            // perform the measuring in order to get the optimum width for the text view
            horizontolItemText.measure(0, 0);
            // find the relative layout which centers the text view
            RelativeLayout poiTextViewLayout = (RelativeLayout) horizontalItem.findViewById(R.id.poi_text_view_layout);
            // depending on the measured width, set and resize the relative layout parameters
            RelativeLayout.LayoutParams paramsTextLayout;
            if (Build.MODEL.equals("GT-P1000")) {
                paramsTextLayout = new RelativeLayout.LayoutParams(horizontolItemText.getMeasuredWidth() + 15, (int) ForeverMapUtils.dipToPix(40, this));
            } else {
                if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL
                        || (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
                    paramsTextLayout = new RelativeLayout.LayoutParams(horizontolItemText.getMeasuredWidth() + 15,
                            (int) ForeverMapUtils.dipToPix(36, this));
                } else {
                    paramsTextLayout = new RelativeLayout.LayoutParams(horizontolItemText.getMeasuredWidth() + 15,
                            (int) ForeverMapUtils.dipToPix(58, this));
                }
            }
            paramsTextLayout.setMargins((int) ForeverMapUtils.dipToPix(8, this), (int) ForeverMapUtils.dipToPix(9, this), (int) ForeverMapUtils.dipToPix(8, this),
                    (int) ForeverMapUtils.dipToPix(12, this));
            poiTextViewLayout.setLayoutParams(paramsTextLayout);
            poiTextViewLayout.setClickable(true);
            // Measured so the icon can sit at its right edge.
            poiTextViewLayout.measure(0, 0);
            // add the on click listener
            poiTextViewLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // save the selected item and set it as selected
                    Place selectedPlace = horizontalTopBarItemList.get(v.getId() - 1);
                    // In normal mode the map glides to the cluster holding the place, or to the
                    // place when the framework returns -1; place ids above 7 count as recents
                    // here.
                    if (mapApp.getMapMode() == MAP_NORMAL_MODE) {
                        // change the current position in order to be a smoough transition
                        // between clusters
                        int[] clusterMercatorCoords = mapView.getClusterLocation((int) selectedPlace.getMercatorX(), (int) selectedPlace.getMercatorY(),
                                selectedPlace.getCategoryID(), selectedPlace.getPlaceId() > 7);
                        if (clusterMercatorCoords[0] == -1) {
                            clusterMercatorCoords = new int[] { (int) selectedPlace.getMercatorX(), (int) selectedPlace.getMercatorY() };
                        }
                        double[] gpsCoords = mapView.mercatorToGps(clusterMercatorCoords[0], clusterMercatorCoords[1]);
                        mapView.centerMapOnPositionSmooth(gpsCoords[0], gpsCoords[1], 1000);
                    }

                    changeSelectedTopBarItem(horizontalTopBarItemList.indexOf(selectedPlace));
                    tapOnPOI(selectedPlace, false, false, true, true);
                    // deselect any cluster item
                    mapView.deselectClusterObjects();
                    changeSelectedTopBarItem(horizontalTopBarItemList.indexOf(selectedPlace));
                    boolean isRecent = selectedPlace.getPlaceId() > 7;
                    mapView.setActiveElementInCluster((int) selectedPlace.getMercatorX(), (int) selectedPlace.getMercatorY(), selectedPlace.getCategoryID(),
                            isRecent);
                }
            });
            // set relative layout params of the image depending on the resolution
            RelativeLayout.LayoutParams paramsIcon;
            // special for the GT-P1000 model
            if (Build.MODEL.equals("GT-P1000")) {
                paramsIcon = new RelativeLayout.LayoutParams((int) ForeverMapUtils.dipToPix(45, this), (int) ForeverMapUtils.dipToPix(45, this));
                paramsIcon.setMargins(poiTextViewLayout.getMeasuredWidth() - (int) ForeverMapUtils.dipToPix(23, this), (int) ForeverMapUtils.dipToPix(-6, this), 0,
                        0);
            } else {
                if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL
                        || (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL) {

                    paramsIcon = new RelativeLayout.LayoutParams((int) ForeverMapUtils.dipToPix(40, this), (int) ForeverMapUtils.dipToPix(40, this));
                    paramsIcon.setMargins(poiTextViewLayout.getMeasuredWidth() - (int) ForeverMapUtils.dipToPix(20, this),
                            (int) ForeverMapUtils.dipToPix(-5, this), 0, 0);
                } else {
                    paramsIcon = new RelativeLayout.LayoutParams((int) ForeverMapUtils.dipToPix(50, this), (int) ForeverMapUtils.dipToPix(50, this));
                    paramsIcon.setMargins(poiTextViewLayout.getMeasuredWidth() - (int) ForeverMapUtils.dipToPix(25, this),
                            (int) ForeverMapUtils.dipToPix(-6, this), 0, 0);
                }
            }
            // get the ImageView associated with the image
            ImageView horizontalItemIcon = (ImageView) horizontalItem.findViewById(R.id.poi_icon);
            // Favorites use the bookmark icon, other places their category icon.
            boolean isRecent = mapApp.isRecent(horizontalTopBarItemList.get(i));
            if (mapApp.isFavorite(horizontalTopBarItemList.get(i))) {
                horizontalItemIcon.setImageResource(R.drawable.icon_poi_bookmarked);
            } else {
                horizontalItemIcon.setImageResource(Place.getImageResourceId(horizontalTopBarItemList.get(i).getCategoryID(), this, isRecent, false, false));
            }
            horizontalItemIcon.setLayoutParams(paramsIcon);
            // set the horizontal item and text view with an unique ID (used later to center
            // on that item if it is needed)
            horizontalItem.setId(i + 1);
            // Ids i + 1 let each item sit right of the previous one, with a -12 dp overlap, and
            // let the click handler recover the index.
            poiTextViewLayout.setId(i + 1);
            // params representing the relation between the current item and the previous one
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            if (i + 1 > 1) {
                params.addRule(RelativeLayout.RIGHT_OF, i);
                params.setMargins((int) ForeverMapUtils.dipToPix(-12, this), 0, 0, 0);
            }
            horizontalItem.setLayoutParams(params);
            linLayout.addView(horizontalItem);
        }

        // Showing the bar for the first time also hides its scroll bar until touched.
        if (horizontalListLayout.getVisibility() == View.GONE) {
            horizontalScrollView.setHorizontalScrollBarEnabled(false);
            horizontalListLayout.setVisibility(View.VISIBLE);
        }
        changeSelectedTopBarItem(selectedItemIndex);

    }

    /**
     * Update section of route distance.
     *
     * @param routeDistance The distance.
     */
    private void updateRouteDistanceTextView(int routeDistance) {

        // update route distance
        if (routingOverlay != null && routingOverlay.getVisibility() == View.VISIBLE && routeLength != 0) {
            // Skipped while the panel is hidden or no distance is known; the unit used is stored
            // so onResume can detect a change.
            TextView distanceTV = (TextView) routingOverlay.findViewById(R.id.route_distance_textview);
            distanceTV.setText(ComputingDistance.convertAndformatDistance(routeDistance, this));
            // store the distance unit used for the displayed distance
            routeDistanceUnit = appPrefs.getStringPreference("distanceUnit");
        }

    }

    /**
     * Update position of bubble from cluster.
     *
     * @return Array of x, y position inserted on the screen.
     */
    private double[] updatePopupFromCluster() {
        // Places the popup at the cluster holding the selected bar item, or at the item itself
        // when the framework reports no cluster (-1).
        int[] activeItemClusterCoordMercator = mapView.getClusterLocation((int) horizontalTopBarItemList.get(selectedTopBarItemIndex).getMercatorX(),
                (int) horizontalTopBarItemList.get(selectedTopBarItemIndex).getMercatorY(), horizontalTopBarItemList.get(selectedTopBarItemIndex).getCategoryID(),
                horizontalTopBarItemList.get(selectedTopBarItemIndex).getPlaceId() > 7);
        double[] screenPos;
        if (activeItemClusterCoordMercator[0] != -1) {
            screenPos = mapView.mercatorToScreen(activeItemClusterCoordMercator[0], activeItemClusterCoordMercator[1]);
        } else {
            screenPos = mapView.gpsToScreen(horizontalTopBarItemList.get(selectedTopBarItemIndex).getLongitude(), horizontalTopBarItemList.get(selectedTopBarItemIndex)
                    .getLatitude());
        }
        // update map popup
        updateMapPoiPopup(shouldBeUp, (float) screenPos[0], (float) screenPos[1]);
        return screenPos;

    }

    /**
     * Set selected place as destination of current route.
     *
     * @param p Selected place.
     */
    private void setSelectedPlaceAsRouteDestination(Place p) {
        ForeverMapApplication fma = (ForeverMapApplication) getApplicationContext();

        // The end being picked decides: while the start is picked the place becomes the start;
        // otherwise it becomes the destination, but only when a start exists. Type 4 marks a place
        // chosen on the map, and its popup reopens after drawing.
        if (!fma.isStartingPoint()) {
            if (fma.getStartRoutingPlace() != null) {
                routeMarginPlace = p;
                shouldOpenPopupOnDestination = true;
                fma.setDestinationRoutingPlace(p);
                fma.setEndRoutingType((byte) 4);
                drawRoute(false);
            }
        } else {
            routeMarginPlace = p;
            shouldOpenPopupOnDestination = true;
            fma.setStartRoutingPlace(p);
            fma.setStartRoutingType((byte) 4);
            drawRoute(false);
        }
    }

    /**
     * Displays the update resources screen.
     *
     * @param totalMapsDownloadSize
     *            the size of the maps download
     */
    private void inflateAndShowResourcesUpdateScreen(final long totalMapsDownloadSize) {
        // Shows the update screen on the UI thread; a size of 0 hides the maps data line.
        // mapsUpdateScreenIsShown makes onKeyDown swallow keys until the screen closes.
        runOnUiThread(new Runnable() {

            public void run() {
                Logging.writeLog("MapWorkflowActivity", "Show UpdateScreen", 0);
                LayoutInflater inflater = currentActivity.getLayoutInflater();

                updateDisclaimer = (ViewGroup) inflater.inflate(R.layout.update_screen_activity, null, false);
                RelativeLayout.LayoutParams disclaimerParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                ((RelativeLayout) currentActivity.findViewById(R.id.layout_root)).addView(updateDisclaimer, disclaimerParams);

                displayUpdateScreen(2);

                TextView screenTitle = (TextView) findViewById(R.id.updates_title);
                screenTitle.setText(getResources().getString(R.string.application_update_title));

                TextView screenMessage = (TextView) findViewById(R.id.updates_message);

                if ("trial".equals("trial")) {
                    screenMessage.setText(getResources().getString(R.string.trial_application_updates_without_new_resources_message));
                } else {

                    if (totalMapsDownloadSize == 0) {
                        screenMessage.setText(getResources().getString(R.string.application_updates_without_new_resources_message));

                    } else {
                        screenMessage.setText(getResources().getString(R.string.application_updates_with_new_resources_message));
                    }
                }

                if (totalMapsDownloadSize != 0) {
                    RelativeLayout mapsDataContainer = (RelativeLayout) findViewById(R.id.maps_data_container);
                    mapsDataContainer.setVisibility(View.VISIBLE);
                    TextView mapsDataSize = (TextView) findViewById(R.id.maps_data_size);
                    mapsDataSize.setText(StringUtils.convertBytesToStringRepresentation(totalMapsDownloadSize));
                }
                // An offline app gets a note on the update screen.
                if (!NetworkUtils.isApplicationInOnlineStatus(currentActivity)) {
                    TextView offlineModeNote = (TextView) findViewById(R.id.offline_mode_note);
                    offlineModeNote.setVisibility(View.VISIBLE);
                    TextView offlineModeText = (TextView) findViewById(R.id.offline_mode_text);
                    offlineModeText.setVisibility(View.VISIBLE);
                }
                mapsUpdateScreenIsShown = true;
            }
        });
    }

    /**
     * Moves the current compass value a tenth of the way towards the new value,
     * going the shorter way around the circle.
     */
    private void applySmoothAlgorithm(float newCompassValue) {
        // Within 180 degrees: 100 toward 120 gives 102. Across north: 350 toward 10 gives (360 +
        // 350 + 0.1 × 20) % 360 = 352, and 10 toward 350 gives (370 - 2) % 360 = 8.
        if (Math.abs(newCompassValue - currentCompassValue) < 180) {
            currentCompassValue = currentCompassValue + 0.1f * (newCompassValue - currentCompassValue);
        } else {
            if (currentCompassValue > newCompassValue) {
                currentCompassValue = (360 + currentCompassValue + 0.1f * ((360 + newCompassValue - currentCompassValue) % 360)) % 360;
            } else {
                currentCompassValue = (360 + currentCompassValue - 0.1f * ((360 - newCompassValue + currentCompassValue) % 360)) % 360;
            }
        }

    }

    /**
     * Accuracy changes are ignored.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Feeds headings to the map. Readings with heading exactly 0, or within 30 ms of the last one
     * passed on, are dropped; device orientation is reported only when it changes; negative
     * headings are passed as positive.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        float[] values;
        switch (event.sensor.getType()) {
        case Sensor.TYPE_ORIENTATION:
            values = event.values;
            if (orientationValues != null) {
                for (int i = 0; i < orientationValues.length; i++) {
                    orientationValues[i] = values[i];
                }
                if (orientationValues[0] != 0 && System.currentTimeMillis() - lastTimeWhenReceivedGpsSingnal > 30) {
                    applySmoothAlgorithm(orientationValues[0]);
                    // The four exact orientation values map to the framework's own orientation
                    // codes; other values report nothing.
                    int currentExactScreenOrientation = ForeverMapUtils.getExactScreenOrientation();
                    if (lastExactScreenOrientation != currentExactScreenOrientation) {
                        lastExactScreenOrientation = currentExactScreenOrientation;
                        switch (lastExactScreenOrientation) {
                        case 0:
                            mapView.reportNewDeviceOrientation(3);
                            break;
                        case 1:
                            mapView.reportNewDeviceOrientation(0);
                            break;
                        case 8:
                            mapView.reportNewDeviceOrientation(1);
                            break;
                        case 9:
                            mapView.reportNewDeviceOrientation(2);
                            break;
                        }
                    }
                    if (orientationValues[0] < 0) {
                        mapView.reportNewHeading(-orientationValues[0]);
                    } else {
                        mapView.reportNewHeading(orientationValues[0]);
                    }
                    lastTimeWhenReceivedGpsSingnal = System.currentTimeMillis();
                }
            }
            break;
        default:
            break;
        }

    }

	/**
	 * Stops the orientation sensor and reset the sensor values.
	 */
	public void stopsTheOrientationSensor() {
		// Nulling the values first makes onSensorChanged ignore any event still arriving.
		orientationValues = null;
		if (sensorManager != null && orientation != null) {
			sensorManager.unregisterListener(this, orientation);
		}
	}

	/**
	 * Starts the orientation sensor and resets the sensor values.
	 */
	public void startsTheOrientationSensor() {
		// Values are allocated before registering, so the first event finds them.
		orientationValues = new float[3];
		sensorManager.registerListener(this, orientation, SensorManager.SENSOR_DELAY_UI);
	}

    /**
     * Removes the elements added on the map for routing purposes.
     */
    private void clearRoutingElementsFromMap() {
        // clear routing custom poi
        mapView.deleteCustomPoi(CustomMapOperations.GREEN_PIN_ICON_ID);
        // Removes both route pins, the routes, the stored ends and the route UI.
        mapView.deleteCustomPoi(CustomMapOperations.RED_PIN_ICON_ID);
        skRouteManager.clearRoutes();
        mapApp.setDestinationRoutingPlace(null);
        mapApp.setStartRoutingPlace(null);
        deleteRoutingUIElements();

    }

    /**
     * Updates the UI labels when the application language changes.
     */
    private void adaptLayoutWhenApplicationLanguageChanges() {
        // The menu bar is dropped so it is built again with the new strings.
        mustReloadAllTextLayout = false;
        menuBar = null;

        // change translation within routing overlay
        // if route is set, while changhing language
        if (routingOverlay != null && routingOverlay.getVisibility() == View.VISIBLE) {

            // change layout of start route linear
            TextView startPoint = (TextView) routingOverlay.findViewById(R.id.textview_route_start);
            // Only generated labels are translated; ends showing a place name keep it.
            if (mapApp.getStartRoutingPlace() != null) {
                if (mapApp.getStartRoutingPlace().isCurrentPosition()) {
                    startPoint.setText(getResources().getString(R.string.current_position_label));
                }
            } else {
                startPoint.setText(getResources().getString(R.string.select_start));
            }

            // change layout of destination route linear
            TextView destinationPoint = (TextView) routingOverlay.findViewById(R.id.textview_route_destination);
            if (mapApp.getDestinationRoutingPlace() != null) {
                if (mapApp.getDestinationRoutingPlace().isCurrentPosition()) {
                    destinationPoint.setText(getResources().getString(R.string.current_position_label));
                }
            } else {
                destinationPoint.setText(getResources().getString(R.string.select_destination));
            }
            updateRouteDistanceTextView(routeLength);
        }

        TextView loadingLabel = (TextView) currentActivity.findViewById(R.id.loading_label);
        loadingLabel.setText(currentActivity.getString(R.string.calculating_label));
    }

    /**
     * Displays the scale.
     */
    public void refreshScaleView() {
        // Created lazily on first use.
        if (scaleView == null) {
            scaleControls = new ScaleControls(getApplicationContext());
            scaleView = (ScaleView) findViewById(R.id.scaleView);
        }
        if (NavigationWorkflow.PANNING_MODE) {
            scaleView.setVisibility(View.GONE);
        } else {
            // The scale is hidden in panning, below zoom 4, above 19, when switched off, or while
            // the route panel is shown.
            if (mapView.getZoomLevel() < 4 || mapView.getZoomLevel() > 19 || !appPrefs.getBooleanPreference("scale") || routingOverlay.getVisibility() == View.VISIBLE) {
                scaleView.setVisibility(View.GONE);
                return;
            }

            scaleView.setScaleSize((float) scaleControls.getScaleSize());
            scaleView.setDistanceText(scaleControls.getDistanceText());

            if (scaleView.getVisibility() == View.GONE) {
                scaleView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Hide the scale.
     */
    private void hideScaleView() {
        if (scaleView != null) {
            scaleView.setVisibility(View.GONE);
        }
    }

    /**
     * Modifies the camera so that the north is set upwards.
     */
    public void setMapToNorth() {
        // Instant while driving, animated over 500 ms otherwise.
        if (NavigationWorkflow.DRIVE_MODE) {
            mapView.rotateTheMapToNorth();
        } else {
            mapView.rotateTheMapToNorthSmooth(500);
        }
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Logging.writeLog("MapWorkflowActivity", "onKeyDown keyCode= " + keyCode, Logging.LOG_DEBUG);
		// Keys by state: the update screen swallows every key; address browsing leaves the
		// browser; the rate screen swallows menu and treats back as rate later (counter 0); back
		// goes to onBackPressed when no back button or menu is shown; a center-selection flow
		// drops its action on back.
		if (mapsUpdateScreenIsShown) {

			//If the update disclaimer screen is displayed, the key is consumed
			Logging.writeLog("MapWorkflowActivity", "onKeyDown mapsUpdateScreenIsShown = TRUE ", Logging.LOG_DEBUG);
			return true;
		} else if (mapApp.isInOnboardAddressBrowserMode()) {

			Logging.writeLog("MapWorkflowActivity", "onKeyDown mapApp.isInOnboardAddressBrowserMode() = TRUE ",
					Logging.LOG_DEBUG);
			CustomMapOperations.getInstance().clearSearchResults(true);
			changeUiToMapMode();
			mapPopup.setVisibility(View.GONE);
			mapPopup.setInflated(false);
		} else if ((rateAppLayout != null) && (rateAppLayout.getVisibility() == View.VISIBLE)) {
			Logging.writeLog("MapWorkflowActivity", "onKeyDown rateAppLayout is visible ", Logging.LOG_DEBUG);
			if (keyCode == KeyEvent.KEYCODE_MENU) {
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_BACK) {
				removeRateAppLayout();
				appPrefs.setPreference("usageNumber", 0);
				appPrefs.savePreferences();
				displayAnyDialogsIfNeeded();
				return true;
			}
		} else if (!isBackButtonShowing() && (keyCode == KeyEvent.KEYCODE_BACK)
				&& (menuBar == null || (menuBar != null && menuBar.getVisibility() != View.VISIBLE))) {
			onBackPressed();
			return true;
		} else if (wentThroughMapWhileSelectingSearchCenter && keyCode == KeyEvent.KEYCODE_BACK) {
			Logging.writeLog("MapWorkflowActivity", "onKeyDown wentThroughMapWhileSelectingSearchCenter = TRUE ",
					Logging.LOG_DEBUG);
			mapApp.connectActivitiesToMap = null;
			ForeverMapApplication.connectActivitiesToMapAction = 0;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void backButtonHandler(View v) {
		/*
		 * Avoid the restoring of a specific MapWorkflowActivity functionalities for the other BaseActivity Android
		 * buttons usage
		 */
		mapApp.connectActivitiesToMap = null;
		ForeverMapApplication.connectActivitiesToMapAction = 0;
		if (mapApp.isInOnboardAddressBrowserMode()) {
			// Onboard address browser is active, PoIs are shown on screen and some of
			// the programs logic is different
			CustomMapOperations.getInstance().clearSearchResults(true);
			changeUiToMapMode();
			mapPopup.setVisibility(View.GONE);
			mapPopup.setInflated(false);
		}

		super.backButtonHandler(v);
	}

	/**
	 * Gets the current storages from NG and adds them in the list of NG storages list from application. Also updates the
	 * queue of NG storages from application by checking the existing paths of maps in database.
	 */
	private void setStoragesInNGAndApplication() {
		//This code is executed only when the existing NG storages list from application is empty
		int size = mapApp.getExistingStoragesSize();

		// Runs on a worker thread from onSurfaceCreated and does nothing unless the application's
		// storage list is empty. The current storage is registered first; then each installed-map
		// folder outside the first and current paths is added at the next index.
		SKStorageManager skStorageManager = new SKStorageManager();
		String[] paths = ForeverMapUtils.availableStorageChecking();
		String currentMapsPath = null;
		String firstMapsPath = null;

		if (size == 0) {
			currentMapsPath = appPrefs.getStringPreference("currentMapStoragePath");
			firstMapsPath = appPrefs.getStringPreference("mapStoragePath");
			StorageHandler.selectedStorageType = (byte) appPrefs.getIntPreference("chosenStorageType");

			//Just add the missing storage
			if ((currentMapsPath != null) && !(currentMapsPath.equals(firstMapsPath))) {
				Logging.writeLog("MapWorkflowActivity", "Current storage is not set in NG yet => try to add it",
						Logging.LOG_DEBUG);
				// A current path that differs from the first one is added to the framework as its
				// Maps folder and made active, at index 0.
				StringBuilder fullStoragePath = new StringBuilder(currentMapsPath);
				fullStoragePath.append("/").append("Maps").append("/");

				int currentStorageID = skStorageManager.addStoragePath(fullStoragePath.toString());

				if (currentStorageID != -1) {
					Logging.writeLog("MapWorkflowActivity", "Current storage " + fullStoragePath.toString()
							+ " succesfully added in NG ; storage id = " + currentStorageID, Logging.LOG_DEBUG);
					//Initialise the current storage in application and set it also in NG
					mapApp.addNGStorage(0, StorageHandler.selectedStorageType);
					boolean changed = skStorageManager.changeStoragePath(currentStorageID);

					if (changed) {
						Logging.writeLog("MapWorkflowActivity", "Current storage succesfully changed in NG",
								Logging.LOG_DEBUG);
					} else {
						Logging.writeLog("MapWorkflowActivity",
								"Error ; current storage couldn't be changed !!!", Logging.LOG_DEBUG);
					}

					//Get the queue of existing NG storages (from preferences - first maps storage path)
					if (firstMapsPath != null) {
						// The first path is classified by prefix: /data for internal memory (1),
						// paths[0] for the external card (2), paths[2] for the internal card (3),
						// and stored at index 1.
						if (firstMapsPath.startsWith("/data")) {
							Logging.writeLog("MapWorkflowActivity", "First maps path was on internal memory !!!",
									Logging.LOG_DEBUG);
							mapApp.addNGStorage(1, (byte) 1);
						} else if ((paths[0] != null) && firstMapsPath.startsWith(paths[0])) {
							Logging.writeLog("MapWorkflowActivity", "First maps path was on external SD card !!!",
									Logging.LOG_DEBUG);
							mapApp.addNGStorage(1, (byte) 2);
						} else if ((paths[2] != null) && firstMapsPath.startsWith(paths[2])) {
							Logging.writeLog("MapWorkflowActivity", "First maps path was on internal SD card !!!",
									Logging.LOG_DEBUG);
							mapApp.addNGStorage(1, (byte) 3);
						} else {
							Logging.writeLog("MapWorkflowActivity", "Error at validating routing textures !!!",
									Logging.LOG_DEBUG);
						}
					}
				} else {
					Logging.writeLog("MapWorkflowActivity", "Error ; current storage couldn't be added !!!",
							Logging.LOG_DEBUG);
				}
			} else //This case is OK ;
			{
				// Current and first paths agree: the framework already uses it, so only the
				// application's list gets index 0.
				Logging.writeLog("MapWorkflowActivity",
						"Current storage is already set in NG"
								+ " => add it only into application !!!", Logging.LOG_DEBUG);
				//Nothing to do here in NG;
				//Just have to add the current NG storage in application as a FIRST element in the queue 

				//Initialise the current storage in application ; it should be NG default storage
				if (StorageHandler.selectedStorageType != -1) {
					Logging.writeLog(
							"MapWorkflowActivity",
							"Add the storage type = " + StorageHandler.selectedStorageType
									+ " to current NG storages queue in application", Logging.LOG_DEBUG);
					mapApp.addNGStorage(0, StorageHandler.selectedStorageType);
				} else {
					Logging.writeLog("MapWorkflowActivity",
							"Big error !!! Selected storage type = " + StorageHandler.selectedStorageType,
							Logging.LOG_DEBUG);
				}
			}

			//Update the information from application with the maps and storages from database
			MapDAO mapDao = mapApp.getMapDAO();
			String tempPath = "";
			List<DownloadResource> installedMaps = mapDao.getAllInstalledMaps();
			List<String> downloadedMapsPaths = new ArrayList<String>();
			// Installed map paths are de-duplicated before checking.
			if (installedMaps != null) {
				for (DownloadResource installedMap : installedMaps) {
					if ((installedMap.getDownloadPath() != null) && !(installedMap.getDownloadPath().equals(""))
							&& !downloadedMapsPaths.contains(installedMap.getDownloadPath())) {
						downloadedMapsPaths.add(installedMap.getDownloadPath());
					}
				}
				size = mapApp.getExistingStoragesSize();
				for (String downloadedMapPath : downloadedMapsPaths) {
					Logging.writeLog("MapWorkflowActivity", "Path for some installed maps = " + downloadedMapPath,
							Logging.LOG_DEBUG);
					if ((downloadedMapPath != null) && !(downloadedMapPath.equals(""))) {
						if ((firstMapsPath != null) && downloadedMapPath.startsWith(firstMapsPath)) {
							Logging.writeLog("MapWorkflowActivity", "This path exists in NG and application",
									Logging.LOG_DEBUG);
						} else if ((currentMapsPath != null) && downloadedMapPath.startsWith(currentMapsPath)) {
							Logging.writeLog("MapWorkflowActivity", "This path exists in NG and application",
									Logging.LOG_DEBUG);
						} else {
							Logging.writeLog("MapWorkflowActivity", "This path doesn't exist in NG and application",
									Logging.LOG_DEBUG);

							// The storage root is the part before "Temp" plus "Maps/", e.g.
							// ".../Temp/x" becomes ".../Maps/"; it is classified like the first
							// path and appended at the next free index.
							tempPath = downloadedMapPath.substring(0, downloadedMapPath.indexOf("Temp"));
							StringBuilder fullStoragePath = new StringBuilder(tempPath);
							fullStoragePath.append("Maps").append("/");

							if (fullStoragePath != null) {
								Logging.writeLog("MapWorkflowActivity", "The path that must be added is "
										+ fullStoragePath, Logging.LOG_DEBUG);
								if (fullStoragePath.toString().startsWith("/data")) {
									Logging.writeLog("MapWorkflowActivity",
											"This path was on internal memory => add it in NG !!!", Logging.LOG_DEBUG);
									int currentStorageID = skStorageManager.addStoragePath(fullStoragePath.toString());

									if (currentStorageID != -1) {
										Logging.writeLog("MapWorkflowActivity", "Current storage "
												+ fullStoragePath.toString()
												+ " succesfully added in NG ; storage id = " + currentStorageID,
												Logging.LOG_DEBUG);
										//Initialise the current path in application and set it also in NG
										mapApp.addNGStorage(size, (byte) 1);
										size++;
									} else {
										Logging.writeLog("MapWorkflowActivity", "Current storage "
												+ fullStoragePath.toString() + " couldn't be added in NG",
												Logging.LOG_DEBUG);
									}
								} else if ((paths[0] != null) && fullStoragePath.toString().startsWith(paths[0])) {
									Logging.writeLog("MapWorkflowActivity",
											"This path was on external SD card => add it in NG !!!",
											Logging.LOG_DEBUG);
									int currentStorageID = skStorageManager.addStoragePath(fullStoragePath.toString());

									if (currentStorageID != -1) {
										Logging.writeLog("MapWorkflowActivity", "Current storage "
												+ fullStoragePath.toString()
												+ " succesfully added in NG ; storage id = " + currentStorageID,
												Logging.LOG_DEBUG);
										//Initialise the current storage in application and set it also in NG
										mapApp.addNGStorage(size, (byte) 2);
										size++;
									} else {
										Logging.writeLog("MapWorkflowActivity", "Current storage "
												+ fullStoragePath.toString() + " couldn't be added in NG",
												Logging.LOG_DEBUG);
									}
								} else if ((paths[2] != null) && fullStoragePath.toString().startsWith(paths[2])) {
									Logging.writeLog("MapWorkflowActivity",
											"This path was on internal SD card !!!", Logging.LOG_DEBUG);
									int currentStorageID = skStorageManager.addStoragePath(fullStoragePath.toString());

									if (currentStorageID != -1) {
										Logging.writeLog("MapWorkflowActivity", "Current storage "
												+ fullStoragePath.toString()
												+ " succesfully added in NG ; storage id = " + currentStorageID,
												Logging.LOG_DEBUG);
										//Initialise the current storage in application and set it also in NG
										mapApp.addNGStorage(size, (byte) 3);
										size++;
									} else {
										Logging.writeLog("MapWorkflowActivity", "Current storage "
												+ fullStoragePath.toString() + " couldn't be added in NG",
												Logging.LOG_DEBUG);
									}
								} else {
									Logging.writeLog(
											"MapWorkflowActivity",
											"This path was on a removed/non-functional external SD card or on a non-functional internal SD card. We don't consider this case, since anyway the user cannot delete the maps from there !!!",
											Logging.LOG_DEBUG);
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Closes the update screen on the UI thread; after a server error it shows a message and
	 * starts the downloads, without an error it only closes the screen.
	 */
	public void finishMapsXMLUpdateOperation(boolean showErrorMessage) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				DisableLoadingIndicator();

				if (updateDisclaimer != null) {
					updateDisclaimer.setVisibility(View.GONE);
					((RelativeLayout) currentActivity.findViewById(com.zentatec.forevermapngtrial.R.id.layout_root))
							.removeView(updateDisclaimer);
				}

				if (mapsUpdateScreenIsShown) {
					mapsUpdateScreenIsShown = false;
				}

				//Check if there was some error with the server associated
				if (showErrorMessage) {
					Toast.makeText(MapWorkflowActivity.this,
							getResources().getString(R.string.server_error_message), Toast.LENGTH_LONG).show();

					new Thread() {
						@Override
						public void run() {
							startDownloadOrInstallThreadIfNedeed();
						}
					}.start();
				}
			}
		});
	}

	/**
	 * Starts the download or installation thread if needed.
	 */
	private void startDownloadOrInstallThreadIfNedeed() {
		// A started voice download takes precedence; only when none starts are the map download
		// and install threads started, each unless already alive.
		boolean downloadThreadStarted = ForeverMapUtils.downloadSoundFileForCurrentLanguage(currentActivity, true);

		if (!downloadThreadStarted) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// download thread will start to download maps
					if (DownloadActivity.downloadThread == null || !DownloadActivity.downloadThread.isAlive()) {
						ResourcesDownloadThread.lastInternetConnectionStartTime = System.currentTimeMillis();
						DownloadActivity.downloadThread = new ResourcesDownloadThread();
						DownloadActivity.downloadThread.start();
					}
					// also start the install thread
					if (DownloadActivity.installThread == null || !DownloadActivity.installThread.isAlive()) {
						DownloadActivity.installThread = new ResourcesInstallThread();
						DownloadActivity.installThread.start();
					}
				}
			});
		}
	}

	/**
	 * Creates the necessary activities stack.
	 */
	private void recreateActivitiesStack() {
		/*
		 * Recreate the stack for back up navigation.
		 */
		if (!openedActivitiesStack.isEmpty() && openedActivitiesStack.peek() != MapWorkflowActivity.class
				&& openedActivitiesStack.peek() != FavoritesActivity.class
				&& openedActivitiesStack.peek() != RecentsActivity.class
				&& openedActivitiesStack.peek() != PreferencesActivity.class
				&& startingWorkflow != ContactsActivity.class && startingWorkflow != OnlineSearchActivity.class) {
			// A flow from another screen keeps its stack and gets the map on top; otherwise the
			// stack is rebuilt from the results source, e.g. local search gives unified search,
			// local search, list, map.
			openedActivitiesStack.push(MapWorkflowActivity.class);
		} else if (mapApp.getResultsSource() == ForeverMapApplication.SOURCE_LOCAL_SEARCH) {
			openedActivitiesStack.clear();
			startingWorkflow = UnifiedSearchActivity.class;
			openedActivitiesStack.push(UnifiedSearchActivity.class);
			openedActivitiesStack.push(LocalSearchActivity.class);
			openedActivitiesStack.push(GeneralListActivity.class);
			openedActivitiesStack.push(MapWorkflowActivity.class);
		} else if (mapApp.getResultsSource() == ForeverMapApplication.SOURCE_CATEGORY_SEARCH) {
			openedActivitiesStack.clear();
			startingWorkflow = UnifiedSearchActivity.class;
			openedActivitiesStack.push(UnifiedSearchActivity.class);
			openedActivitiesStack.push(CategorySearchActivity.class);
			openedActivitiesStack.push(GeneralListActivity.class);
			openedActivitiesStack.push(MapWorkflowActivity.class);
		} else if (mapApp.getResultsSource() == ForeverMapApplication.SOURCE_ADDRESS_SEARCH) {
			openedActivitiesStack.clear();
			startingWorkflow = AddressSearchActivity.class;
			openedActivitiesStack.push(AddressSearchActivity.class);
			openedActivitiesStack.push(GeneralListActivity.class);
			openedActivitiesStack.push(MapWorkflowActivity.class);
		} else if (mapApp.getResultsSource() == ForeverMapApplication.SOURCE_ONBOARD_ADDRESS_SEARCH) {
			openedActivitiesStack.clear();
			startingWorkflow = OnboardAddressSearchActivity.class;
			openedActivitiesStack.push(OnboardAddressSearchActivity.class);
			openedActivitiesStack.push(GeneralListActivity.class);
			openedActivitiesStack.push(MapWorkflowActivity.class);
		} else if (mapApp.getResultsSource() == ForeverMapApplication.SOURCE_TRIPADVISOR_SEARCH
				|| mapApp.getResultsSource() == ForeverMapApplication.SOURCE_FOURSQUARE_SEARCH) {
			openedActivitiesStack.clear();
			startingWorkflow = UnifiedSearchActivity.class;
			openedActivitiesStack.push(UnifiedSearchActivity.class);
			openedActivitiesStack.push(OnlineSearchActivity.class);
			openedActivitiesStack.push(GeneralListActivity.class);
		}
	}

	/**
	 * Puts the map back in normal mode and, while driving, starts the panning mode whenever the map is being panned.
	 */
	@Override
	public void onActionPan() {
		// Panning drops follower or compass mode; in pre-navigation it stops the countdown, and
		// while driving it starts panning unless another sub-mode is open or the drag began at a
		// screen edge.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if ((mapApp.getMapMode() == MAP_FOLLOWER_MODE) || (mapApp.getMapMode() == MAP_COMPASS_MODE)) {
					setMapInNormalMode(false);
				}

				if (NavigationWorkflow.PRE_NAVIGATION_MODE) {
					NavigationWorkflow.getInstance().stopCounterForMainDriveScreen();
				} else if (NavigationWorkflow.DRIVE_MODE && !NavigationWorkflow.PANNING_MODE
						&& !NavigationWorkflow.OVERVIEW_MODE && !NavigationWorkflow.SETTINGS_MODE
						&& !NavigationWorkflow.ROUTE_INFO_MODE && !NavigationWorkflow.ROADBLOCK_MODE
						&& !NavigationWorkflow.MAIN_REPORT_MODE && !dontShowPanningOnSwipeFromEdge) {
					NavigationWorkflow.getInstance().startPanningMode();
				}
			}
		});
	}

	@Override
	public void onActionZoom() {
		// Keeps the popup on its place or cluster while zooming; below zoom 5 outside drive mode
		// the position icon changes and the popup closes.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// update the location of the map popup when the map is being zoomed
				if ((horizontalTopBarItemList != null)
						&& ((horizontalListLayout.getVisibility() == View.VISIBLE) || mapApp
								.isInOnboardAddressBrowserMode())) {
					updatePopupFromCluster();
				} else if (poiTapped != null) {
					double[] screenPos = mapView.gpsToScreen(poiTapped.getLongitude(), poiTapped.getLatitude());
					updateMapPoiPopup(shouldBeUp, (float) screenPos[0], (float) screenPos[1]);
				}

				// below zoom level 5 use another CCP icon and hide the map popup
				if (!NavigationWorkflow.DRIVE_MODE) {
					if (mapView.getZoomLevel() < 5.0F) {
						mapView.setCCPIcon(5);

						if ((mapPopup != null) && (mapPopup.getVisibility() == View.VISIBLE)) {
							mapPopup.setVisibility(View.GONE);
							mapPopup.setInflated(false);
						}
					} else {
						mapView.setCCPIcon(2);
					}
				}

				refreshScaleView();
			}
		});
	}

	@Override
	public void onDebugInfo(double frameTime, float currentZoom, double currentAngle) {
		// Builds the debug text from the enabled options. FPS is 1 / frame time, e.g. 0.02 s gives
		// 50; a zero frame time shows 60.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				StringBuilder debugInfo = new StringBuilder();
				TextView debugInfoTV = (TextView) MapWorkflowActivity.this.findViewById(R.id.debugging_info);
				if (MapWorkflowActivity.this.mapApp.getApplicationPreferences().getBooleanPreference(
						"showDebugFPSInfo")) {
					if (frameTime != 0.0) {
						debugInfo.append(" FPS: ").append(StringUtils.roundDecimals(1.0 / frameTime, 2)).append("\n");
					} else {
						debugInfo.append(" FPS: ").append(60);
					}
				}
				if (MapWorkflowActivity.this.mapApp.getApplicationPreferences().getBooleanPreference(
						"showDebugZoomInfo")) {

					DecimalFormat df = new DecimalFormat("#.00");
					debugInfo.append(" Zoom level: ").append(df.format(currentZoom)).append("\n");
				}
				if (MapWorkflowActivity.this.mapApp.getApplicationPreferences().getBooleanPreference(
						"showFrameworkDebugPositionInfo")) {
					DecimalFormat df = new DecimalFormat("#.000000");
					SKPosition position = MapWorkflowActivity.this.mapView.getCurrentGPSPosition(false);
					debugInfo.append("FRAMEWORK POSITION:" + "\n Lat: ").append(df.format(position.getLatitude()))
							.append("; ").append(" Lon: ").append(df.format(position.getLongitude())).append("\n Time ")
							.append(LocationProviderController.updatedTime).append("\n");
				}

				if (MapWorkflowActivity.this.mapApp.getApplicationPreferences().getBooleanPreference(
						"showDebugAccuracyInfo")) {
					debugInfo.append(" Accuracy: " + currentAccuracy);
				}
				debugInfoTV.setText(debugInfo.toString());
			}
		});
	}

    @Override
    public void onDoubleTap(float xScreen, float yScreen) {
        // Double tap zooms in except while driving without panning.
        if (!NavigationWorkflow.DRIVE_MODE || (NavigationWorkflow.DRIVE_MODE && NavigationWorkflow.PANNING_MODE)) {
            mapView.zoomInAt(xScreen, yScreen);
        }
    }

    @Override
    public void onDownloadFailed() {
        // Reports a failed download only when the map is in front, not in pre-navigation, and the
        // device is offline.
        if (isMap && !NavigationWorkflow.PRE_NAVIGATION_MODE) {
            if (!NetworkUtils.isInternetAvailable(this)) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        Toast.makeText(MapWorkflowActivity.this,
                                MapWorkflowActivity.this.getResources().getString(R.string.could_not_download_map_data),
                                Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    @Override
    public void onDownloading() {
        // Starts the 30 s slow-connection timer and the spinner once per download, unless a
        // metadata download is running.
        if (isMap) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (!appPrefs.getBooleanPreference("metadataIsDownloading")) {
                        if (mapTilesDownloadingHandler == null) {
                            mapTilesDownloadingHandler = new Handler();
                            mapTilesDownloadingHandler.postDelayed(mapTilesDownloadingTask,
                                    30000L);
                            enableDisableMapLoadingIndicator(true);
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onDownloadFinished() {
        // Cancels the timer and spinner when the download ends; on a first run the startup spinner
        // is hidden even without a timer.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (!appPrefs.getBooleanPreference("metadataIsDownloading")) {
                    if (mapTilesDownloadingHandler != null) {
                        mapTilesDownloadingHandler.removeCallbacks(mapTilesDownloadingTask);
                        mapTilesDownloadingHandler = null;
                        enableDisableMapLoadingIndicator(false);
                    } else if (firstRun) {
                        // hide the map loading indicator on the first run
                        enableDisableMapLoadingIndicator(false);
                    }
                }
            }
        });
    }

    @Override
    public void onLongPress(float x, float y) {
        // Long press outside navigation and address browsing, at zoom 5 or more: the old grey pin
        // and popup go, a temporary place is made at the pressed point, and its address lookup
        // opens the popup.
        if (!NavigationWorkflow.DRIVE_MODE && !NavigationWorkflow.PRE_NAVIGATION_MODE) {
            if (NavigationWorkflow.PRE_NAVIGATION_MODE) {
                NavigationWorkflow.getInstance().stopCounterForMainDriveScreen();
            }
            ForeverMapApplication mapApp = (ForeverMapApplication) getApplicationContext();
            boolean isInOnboardAddressBrowserMode = mapApp.isInOnboardAddressBrowserMode();
            // if onboard address browser mode is active do nothing
            if (isInOnboardAddressBrowserMode) {
                return;
            }
            // long press on map not available for zoom levels < 5
            float zoomLevel = mapView.getZoomLevel();
            if (zoomLevel < 5.0F) {
                return;
            }
            // delete any old grey pushpin
            mapView.deleteCustomPoi(CustomMapOperations.GREY_PIN_ICON_ID);
            // hide the popup if it is visible
            mapPopup.setVisibility(View.GONE);
            // set the popup to not inflated
            mapPopup.setInflated(false);
            // get the geographic position of the tap on the map
            double[] coord = mapView.screenToGPS(x, y);
            // initialize the temporary place
            CustomMapOperations.getInstance().setTemporaryPlace(new Place());
            // set the location of the temporary place
            CustomMapOperations.getInstance().getTemporaryPlace().setLongitude(coord[0]);
            CustomMapOperations.getInstance().getTemporaryPlace().setLatitude(coord[1]);
            // reverse geocode the tapped position
            beginReverseGeocoding(CustomMapOperations.getInstance().getTemporaryPlace(), false, true);
            // set the place to null in the map application
            mapApp.setPlace(null);
        }
        Logging.writeLog("MapWorkflowActivity", "onLongPress(" + x + "," + y + ") called", 3);
    }

    @Override
    public void onRotateMap() {
        // Keeps the popup attached during rotation and shows the north indicator once the map
        // turns.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (horizontalTopBarItemList != null && horizontalListLayout.getVisibility() == View.VISIBLE) {
                    updatePopupFromCluster();
                } else if (poiTapped != null) {
                    // update popup position on rotation
                    double[] screenPos = mapView
                            .gpsToScreen(poiTapped.getLongitude(), poiTapped.getLatitude());
                    updateMapPoiPopup(shouldBeUp, (float) screenPos[0], (float) screenPos[1]);
                }

                if (!isNorthIndicatorVisible) {
                    MapWorkflowActivity.this.setNorthIndicator(true);
                    isNorthIndicatorVisible = true;
                }
            }
        });
    }

    @Override
    public void onScreenOrientationChanged() {
        // After the screen rotates, the popup is placed again and the map dragged if needed.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (horizontalListLayout.getVisibility() == View.VISIBLE) {
                    double[] clusterCoordScreen = updatePopupFromCluster();
                    setPopUpPosition(clusterCoordScreen);
                } else if (mapPopup.getVisibility() == View.VISIBLE && poiTapped != null) {
                    // update popup position
                    double[] screenPos = mapView
                            .gpsToScreen(poiTapped.getLongitude(), poiTapped.getLatitude());
                    updateMapPoiPopup(shouldBeUp, (float) screenPos[0], (float) screenPos[1]);
                    setPopUpPosition(screenPos);
                }
            }
        });
    }

    @Override
    public void onSingleTap(float x, float y) {
        // Single tap outside overview, panning and pre-navigation. A tap on the navigation area of
        // an online result's popup opens its details; while driving a tap toggles the tapping
        // menu; otherwise the popup is checked first, then the map object under the finger.
        if (!NavigationWorkflow.OVERVIEW_MODE && !NavigationWorkflow.PANNING_MODE
                && !NavigationWorkflow.PRE_NAVIGATION_MODE) {
            // check first the quicksearch place
            int tappedPoiType = getTappedSearchResultType();
            if (tappedPoiType != -1 && OverlayItem.isNavigationClicked(mapPopup, x, y)) {
                int placeId = -1;
                // The id comes from the result itself or from a result at the same position.
                if (mapApp.getSearchResults().get(poiTapped.getPlaceId()) != null) {
                    placeId = poiTapped.getPlaceId();
                } else {
                    placeId = mapApp.getSearchResultOnSamePosition(poiTapped).getPlaceId();
                }
                if (placeId != -1) {
                    recreateActivitiesStack();
                    // tapped on a quicksearch place
                    // go to its details activity
                    Intent detailsIntent;
                    // Type 4 opens the TripAdvisor details, any other type the Foursquare details.
                    if (getTappedSearchResultType() == 4) {
                        detailsIntent = new Intent(this, TripAdvisorDetailsActivity.class);
                    } else {
                        detailsIntent = new Intent(this, FoursquareDetailsActivity.class);
                    }
                    detailsIntent.putExtra("placeId", placeId);
                    detailsIntent.putExtra("requestCode", true);
                    startActivity(detailsIntent);
                    return;
                }
            }
            // outside drive mode handle the tap on the map, in drive mode toggle
            // the tapping mode
            if (!NavigationWorkflow.DRIVE_MODE) {
                if (OverlayItem.isNavigationClicked(mapPopup, x, y)) {
                    // tapped on navigation button from map popup
                    if (mapPopup.getLeftImageId() == R.drawable.icon_map_popup_navigate) {
                        // The popup's left image says what it does: navigate starts navigation to
                        // the tapped place, quick route draws a route to it.
                        setQuickSearchGone();
                        startingNavigation = true;
                        clickOnNavigation(null);
                        return;
                    } else if (mapPopup.getLeftImageId() == R.drawable.button_quickroute) {
                        // tapped on quick route button from map popup
                        clickOnRoute();
                        return;
                    }
                }
                // the user tapped on the map popup
                if (OverlayItem.isPopupClicked(mapPopup, x, y)) {
                    handlePopupClicked(true);
                } else {
                    // get the info about the poi the user tapped on the map
                    SKMapInfo mapInfo = mapView.getMapInfoAt(x, y);
                    // the tap was not on a poi
                    if (mapInfo == null) {
                        // An empty spot closes the popup and the cluster bar.
                        handlePopupClicked(false);
                    } else {
                        // the poi type
                        int type = mapInfo.getType();

                        List<Place> clusterPlaces = null;
                        switch (type) {
                            case 0:
                                // map poi
                                SKPlace place = mapInfo.getPlace();
                                Place testPlace = ForeverMapUtils.convertToPlace(place);
                                boolean isInOnboardAddressBrowserMode = mapApp.isInOnboardAddressBrowserMode();
                                // In address browsing only search results react to taps.
                                if (isInOnboardAddressBrowserMode) {
                                    Collection<Place> searchResults = mapApp.getSearchResults().values();
                                    if (!searchResults.contains(testPlace)) {
                                        return;
                                    }
                                }

                                tapOnPOI(ForeverMapUtils.convertToPlace(mapInfo.getPlace()), false, false, false,
                                        !isInOnboardAddressBrowserMode);
                                break;
                            case 1:
                                // custom pin
                                int tappedPoiId = mapInfo.getPlace().getPlaceId();
                                // Custom pins are matched by id: grey pin, route end, route start,
                                // then favorites, search results and recents; an unknown id closes
                                // the popup.
                                if (tappedPoiId == CustomMapOperations.GREY_PIN_ICON_ID) {
                                    // tapped on the grey pin
                                    if (CustomMapOperations.getInstance().getTemporaryPlace() != null) {
                                        tapOnPOI(CustomMapOperations.getInstance().getTemporaryPlace(), false, true,
                                                false, true);
                                        return;
                                    }

                                    if (mapApp.getPlace() != null) {
                                        tapOnPOI(mapApp.getPlace(), false, true, false, true);
                                        return;
                                    }

                                } else if (tappedPoiId == CustomMapOperations.RED_PIN_ICON_ID) {
                                    // end point in route planning mode
                                    if (mapApp.getDestinationRoutingPlace() != null) {
                                        tapOnPOI(mapApp.getDestinationRoutingPlace(), false, true, false, true);
                                        return;
                                    }
                                } else if (tappedPoiId == CustomMapOperations.GREEN_PIN_ICON_ID) {
                                    // start point in route planning mode
                                    if (mapApp.getStartRoutingPlace() != null) {
                                        tapOnPOI(mapApp.getStartRoutingPlace(), false, true, false, true);
                                        return;
                                    }
                                } else if (mapApp.getFavorites().get(tappedPoiId) != null) {
                                    // get the place corresponding to the tapped poi
                                    tapOnPOI(mapApp.getFavorites().get(tappedPoiId).getPlace(),
                                            false, false, false, true);
                                    return;
                                } else if (mapApp.getSearchResults().get(tappedPoiId) != null) {
                                    tapOnPOI(mapApp.getSearchResults().get(tappedPoiId), false, false, false, true);
                                    return;
                                } else if (mapApp.getRecents().get(tappedPoiId) != null) {
                                    tapOnPOI(mapApp.getRecents().get(tappedPoiId).getPlace(), false,
                                            false, false, true);
                                    return;
                                } else {
                                    handlePopupClicked(false);
                                }
                                break;
                            case 2:
                                // map cluster
                                clusterPlaces = new ArrayList<Place>();
                                clusterPlaces.addAll(getMapClusterPlaces(mapInfo.getMapClusterPlaces()));
                                Collections.sort(clusterPlaces, Place.PRIORITY_COMPARATOR);
                                break;
                            case 3:
                                // custom cluster
                                clusterPlaces = new ArrayList<Place>();
                                for (int customPlaceId : mapInfo.getCustomClusterPlacesIds()) {
                                    clusterPlaces.add(mapApp.getPlaceForId(customPlaceId));
                                }
                                Collections.sort(clusterPlaces, Place.PRIORITY_COMPARATOR);
                                break;
                            case 4:
                                // mixed cluster
                                clusterPlaces = new ArrayList<Place>();
                                for (int customPlaceId : mapInfo.getCustomClusterPlacesIds()) {
                                    clusterPlaces.add(mapApp.getPlaceForId(customPlaceId));
                                }
                                clusterPlaces.addAll(getMapClusterPlaces(mapInfo.getMapClusterPlaces()));
                                Collections.sort(clusterPlaces, Place.PRIORITY_COMPARATOR);
                                break;
                            case 5:
                                // current position, not a poi
                                Place currentPos = ForeverMapUtils.convertToPlace(mapInfo.getPlace());
                                // The current position is marked as not a POI for the popup.
                                currentPos.setIsPoi(false);
                                tapOnPOI(currentPos, false, false, false, true);
                            default:
                                break;
                        }

                        // At most 15 cluster places reach the bar, e.g. 20 become the first 15
                        // after sorting.
                        if (clusterPlaces != null) {
                            // show at most 15 places
                            if (clusterPlaces.size() > 15) {
                                clusterPlaces = clusterPlaces.subList(0, 15);
                            }
                            tapOnCluster(clusterPlaces);
                        }
                    }
                }
            } else {
                // While driving a tap opens or closes the tapping menu.
                if (!NavigationWorkflow.TAPPING_MODE) {
                    NavigationWorkflow.getInstance().startTappingMode();
                } else {
                    NavigationWorkflow.getInstance().cancelTappingMode();
                }
            }
        } else if (NavigationWorkflow.PRE_NAVIGATION_MODE) {
            NavigationWorkflow.getInstance().stopCounterForMainDriveScreen();
        }
    }

    /**
     * Converts cluster places and gives each the priority of its POI type, or 0 when the type is
     * unknown, so sorting can rank them.
     */
    private List<Place> getMapClusterPlaces(List<SKPlace> mapPlaces) {
        List<Place> places = new ArrayList<Place>();
        for (SKPlace mapPlace : mapPlaces) {
            Place p = ForeverMapUtils.convertToPlace(mapPlace);
            final SKPOIData placeType = mapApp.getPOITypesMap().get(p.getCategoryID());
            if (placeType != null) {
                p.setPriority(placeType.getPriority());
            } else {
                p.setPriority(0);
            }
            places.add(p);
        }
        return places;
    }

	@Override
	public void onSurfaceCreated() {
		// Map surface ready. POI types are loaded once; on the first surface of this instance the
		// map state is restored; every surface then handles a link's place, enables the controls
		// and runs the pending cross-screen action.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (mapApp.getPOITypesMap().isEmpty()) {
					if (mapApp.getFrameworkMapObject() != null) {
						try {
							mapApp.setPOITypesMap(mapApp.getFrameworkMapObject().getPOIDataMap());
						} catch (RuntimeException ex) {
							Logging.writeLog("MapWorkflowActivity", "Exception when executing framework operations = "
									+ ex.getMessage(), Logging.LOG_DEBUG);

							if (ex.getCause() != null && ex.getCause().toString() != null
									&& ex.getCause().toString().startsWith("com.zentatec.ngx.exception.SKMapsInitializationException")) {
								ForeverMapUtils.initializeMapData(BaseActivity.currentActivity);
								if (mapApp.getFrameworkMapObject() != null) {
									mapApp.setPOITypesMap(mapApp.getFrameworkMapObject().getPOIDataMap());
								}
							}
						}
					} else {
						ForeverMapUtils.initializeMapData(BaseActivity.currentActivity);
						if (mapApp.getFrameworkMapObject() != null) {
							mapApp.setPOITypesMap(mapApp.getFrameworkMapObject().getPOIDataMap());
						}
					}
				}

				RelativeLayout chessBackground = (RelativeLayout) findViewById(R.id.chess_table_background);
				if (chessBackground.getVisibility() == View.VISIBLE) {
					chessBackground.setVisibility(View.GONE);
				}

				// Read again because startContactsActivity or a previous surface may have cleared
				// the preference.
				firstRun = appPrefs.getBooleanPreference("firstRun");

				if (!mapAlreadyLoaded) {
					if (firstRun) {
						Toast.makeText(MapWorkflowActivity.this,
								getResources().getString(R.string.map_overview_message), Toast.LENGTH_LONG).show();

					} else {
						// Not a first run: storages are registered on a background thread.
						new Thread() {

							@Override
							public void run() {
								// set the storage paths in NG
								setStoragesInNGAndApplication();
							};
						}.start();
					}

					double xMinBoundingBox = appPrefs
							.getFloatPreference("xMinBoundingBox");
					double yMinBoundingBox = appPrefs
							.getFloatPreference("yMinBoundingBox");
					double xMaxBoundingBox = appPrefs
							.getFloatPreference("xMaxBoundingBox");
					double yMaxBoundingBox = appPrefs
							.getFloatPreference("yMaxBoundingBox");
					float angleBoundingBox = appPrefs
							.getFloatPreference("angleBoundingBox");

					// Set before the restore so it runs once per instance.
					mapAlreadyLoaded = true;

					// Favorites and recents are loaded from the database unless the map was
					// rebuilt by the destroy-activities option and kept them.
					if (!mapApp.mapRecreatedBecauseOfOption) {
						FavoritesActivity.deletedFavorites = mapApp.getRecentFavoriteDAO()
								.getDeletedFavoritesPositions();
						List<RecentFavoriteItem> favorites = mapApp.getRecentFavoriteDAO().getAllItems(false);
						for (RecentFavoriteItem favorite : favorites) {
							mapApp.putInFavorites(favorite);
						}
						List<RecentFavoriteItem> recents = mapApp.getRecentFavoriteDAO().getAllItems(true);
						for (RecentFavoriteItem recent : recents) {
							mapApp.putInRecents(recent);
						}
					}

					CustomMapOperations.getInstance().drawAllRecents();

					// Signed-in users with internet merge favorites through MergeFavoritesTask;
					// otherwise local favorites are drawn directly.
					if (hasAppAccesToInternet() && mapApp.getApplicationPreferences().getIntPreference("userAccount") != -1
							&& !mapApp.mapRecreatedBecauseOfOption) {
						MergeFavoritesTask task = new MergeFavoritesTask(true);
						task.run(true);
					} else {
						CustomMapOperations.getInstance().drawAllFavorites();
					}

					boolean isInternetAvailable = NetworkUtils.isInternetAvailable(BaseActivity.currentActivity);
					// With a known position the user's pin is placed and the map set to normal
					// mode.
					if (isInternetAvailable || ForeverMapUtils.isGoogleDevice()) {
						if (lastUserPosition == null) {// if no position was received
							Toast.makeText(getApplicationContext(),
									getResources().getString(R.string.searching_position), Toast.LENGTH_LONG).show();
						} else {
							mapView.setPositionAsCurrent((float) lastUserPosition.getLongitude(),
									(float) lastUserPosition.getLatitude(), currentAccuracy, true);
							mapView.setCCPIcon(2);

							setMapInNormalMode(false);
							Logging.writeLog("MapWorkflowActivity",
									"The user pin is set on the map on position: " + "latitude = "
											+ lastUserPosition.getLatitude() + " ; longitude = "
											+ lastUserPosition.getLongitude(), 3);
						}
					} else {
						Toast.makeText(getApplicationContext(),
								getResources().getString(R.string.no_position_found), Toast.LENGTH_LONG).show();
					}

					// No saved box, or a first run: center on the last position, or on the default
					// coordinates at zoom 12, and end the first run.
					if (xMinBoundingBox == 0 && yMinBoundingBox == 0 && xMaxBoundingBox == 0 && yMaxBoundingBox == 0
							|| firstRun) {
						// there is no position saved for centering the map during previous execution
						if (lastUserPosition != null) {
							// there is a position received during previous running => center map on it
							mapView.centerMapOnPosition(lastUserPosition.getLongitude(),
									lastUserPosition.getLatitude());
							appPrefs.setPreference("firstRun", false);
							appPrefs.savePreferences();
							Logging.writeLog(
									"MapWorkflowActivity",
									"There not exists a position saved from a previous running, but a position was "
											+ "received during previous running => center the map to it.",
									3);

							Logging.writeLog("MapWorkflowActivity", "The map is centered on position: " + "latitude = "
									+ lastUserPosition.getLatitude() + " ; longitude = "
									+ lastUserPosition.getLongitude(), 3);
						} else {
							// there is no position received during previous running => center map to default position
							mapView.centerMapOnPosition(-74.01387023925781, 40.755584716796875);
							mapView.setZoom(12);
							appPrefs.setPreference("firstRun", false);
							appPrefs.savePreferences();
							Logging.writeLog(
									"MapWorkflowActivity",
									"There not exists a position saved from a previous running and no position "
											+ "was received during previous running => center the map to default "
											+ "coordinates, in Berlin.", 3);
							Logging.writeLog("MapWorkflowActivity",
									"The map is centered on position: latitude = 40.755585 ; longitude = -74.01387", 3);
						}
					} else {
						// The saved box is restored only when connectActivitiesToMapAction is 0 and
						// no received link's place is shown below. Any other action leaves the
						// camera where it is. Below zoom 5 the POI popup is deflated.
						if (ForeverMapApplication.connectActivitiesToMapAction == 0 && !mapApp.getReceivedPlaceFromUrl()) {
							mapView.setBoundingBox(xMinBoundingBox, yMinBoundingBox, xMaxBoundingBox, yMaxBoundingBox,
									angleBoundingBox);

							if (mapView.getZoomLevel() < 5.0F) {
								mapPopup.setInflated(false);
								mapView.setCCPIcon(5);
							}
						}
					}
					// A popup from before the restore follows its place.
					if (poiTapped != null) {
						double[] coords = mapView.gpsToScreen(poiTapped.getLongitude(), poiTapped.getLatitude());
						updateMapPoiPopup(shouldBeUp, (float) coords[0], (float) coords[1]);
					}
					// Remembers whether the next creation is a rebuild by the option.
					mapApp.mapRecreatedBecauseOfOption = ForeverMapApplication.isDestroyActivitySettingOn;
				}

				// the place received by the application
				Place place = mapApp.getPlace();
				// set a pin for the received location
				if (pausePressed && mapApp.getReceivedPlaceFromUrl()) {
					// A place from a link is shown once per pause, with a grey pin.
					tapOnPOI(place, true, true, false, true);
					place.addMercatorCoordinates(mapApp);
					mapView.deleteCustomPoi(CustomMapOperations.GREY_PIN_ICON_ID);

					CustomMapOperations.getInstance().drawGreyPinOnMap(place.getMercatorX(), place.getMercatorY());
				}

				// Cleared so later surfaces do not reopen the link's place.
				pausePressed = false;

				refreshScaleView();

				positionMeLayout.setClickable(true);
				findViewById(R.id.zoom_in_button).setClickable(true);
				findViewById(R.id.zoom_out_button).setClickable(true);

				// Opened from a download notification: the flag is removed and the download status
				// screen opens unless pre-navigation is shown.
				if (appPrefs.getBooleanPreference("startedFromNotification")) {
					appPrefs.removePreference("startedFromNotification");
					appPrefs.savePreferences();

					if (!NavigationWorkflow.PRE_NAVIGATION_MODE) {
						// start the downloads activity
						Intent intent = new Intent(MapWorkflowActivity.this, DownloadStatusesActivity.class);
						startActivity(intent);
					}
				}

				// Navigation and free-drive actions skip the speed-camera fetch for the browse
				// map.
				switch (ForeverMapApplication.connectActivitiesToMapAction) {
				case ForeverMapApplication.CONNECT_RECENT_FAVORITES_TO_NAVIGATION:
				case ForeverMapApplication.CONNECT_POI_DETAILS_TO_NAVIGATION:
				case ForeverMapApplication.CONNECT_GENERAL_LIST_ACTIVITY_TO_NAVIGATION:
				case ForeverMapApplication.CONNECT_MENU_TO_FREE_DRIVE:
				case ForeverMapApplication.CONNECT_UPGRADES_SCREEN_TO_NAVIGATION:
					break;
				default:
					retrieveSpeedCamsInMapView();
					break;
				}

				// Pending actions run last, after the camera restore above.
				drawOnMapIfNeeded();
				checkPlaceFromExternalContact();
			}
		});
	}

	/**
	 * Called when a new maps version is detected (check SplashActivity class).
	 */
	private void newMapsVersionDetected() {
		Logging.writeLog("MapWorkflowActivity",
				"onNewVersionDetected: New maps version available ; version = " + SplashActivity.newMapsVersion,
				Logging.LOG_DEBUG);

		// Only stores that an update is needed.
		appPrefs.setPreference("mapUpdateNeeded", true);
		appPrefs.savePreferences();
	}

	/**
	 * Called when an maps version set is detected (Update performed or not - just set the maps version on application
	 * and library).
	 */
	private void mapsVersionSet() {
		Logging.writeLog("MapWorkflowActivity", "onMapVersionSet: Maps version set !!!", 0);

		// Versions below the threshold are in an old format and are replaced by the library's
		// local version.
		int mapVersion = appPrefs.getIntPreference("mapVersion");

		if (mapVersion < 20130123) {
			Logging.writeLog("MapWorkflowActivity",
					"onMapVersionSet: Maps version from application has an " + "old format => set it to a newer " +
							"format !!!", 0);

			if (mapApp.getFrameworkMapObject() != null) {
				try {
					mapVersion = mapApp.getFrameworkMapObject().getLocalMapVersion();
					appPrefs.setPreference("mapVersion", mapVersion);

					appPrefs.savePreferences();
				} catch (RuntimeException ex) {
					Logging.writeLog("MapWorkflowActivity", "Exception when executing framework operations = "
							+ ex.getMessage(), 0);

					if (ex.getCause() != null && ex.getCause().toString() != null
							&& ex.getCause().toString().startsWith("com.zentatec.ngx.exception.SKMapsInitializationException")) {
						ForeverMapUtils.initializeMapData(BaseActivity.currentActivity);
						if (mapApp.getFrameworkMapObject() != null) {
							mapVersion = mapApp.getFrameworkMapObject().getLocalMapVersion();
							appPrefs.setPreference("mapVersion", mapVersion);

							appPrefs.savePreferences();
						}
					}
				}
			} else {
				ForeverMapUtils.initializeMapData(BaseActivity.currentActivity);
				if (mapApp.getFrameworkMapObject() != null) {
					mapVersion = mapApp.getFrameworkMapObject().getLocalMapVersion();
					appPrefs.setPreference("mapVersion", mapVersion);

					appPrefs.savePreferences();
				}
			}
		}

		// Only on the first creation, not on a first run and not after an app update: a library
		// version differing from the stored one means maps were updated in the library, so
		// metadata is fetched if missing and the app's records are updated on a thread.
		if (!firstRun && mapApp.numberOfMapActivityCreations <= 1 && !SplashActivity.newApplicationVersion) {
			boolean mapsVersionUpdatePerformed = false;

			if (SplashActivity.newMapsVersion == -1) {
				int libraryMapVersion = -100;
				if (mapApp.getFrameworkMapObject() != null) {
					try {
						libraryMapVersion = mapApp.getFrameworkMapObject().getLocalMapVersion();
					} catch (RuntimeException ex) {
						Logging.writeLog("MapWorkflowActivity", "Exception when executing framework operations = "
								+ ex.getMessage(), 0);

						if (ex.getCause() != null && ex.getCause().toString() != null
								&& ex.getCause().toString().startsWith("com.zentatec.ngx.exception.SKMapsInitializationException")) {
							ForeverMapUtils.initializeMapData(currentActivity);
							if (mapApp.getFrameworkMapObject() != null) {
								libraryMapVersion = mapApp.getFrameworkMapObject().getLocalMapVersion();
							}
						}
					}
				} else {
					ForeverMapUtils.initializeMapData(currentActivity);
					if (mapApp.getFrameworkMapObject() != null) {
						libraryMapVersion = mapApp.getFrameworkMapObject().getLocalMapVersion();
					}
				}

				int applicationLocalMapVersion = appPrefs.getIntPreference("mapVersion");

				if (libraryMapVersion != applicationLocalMapVersion) {

					Logging.writeLog("MapWorkflowActivity",
							"onMapVersionSet: Map update was performed in library => update maps also in "
									+ "application ! => application version = " + applicationLocalMapVersion +
									" ; library version = " + libraryMapVersion, 0);

					mapsVersionUpdatePerformed = true;
                    SplashActivity.newMapsVersion = -1;

                    ForeverMapUtils.prepareDownloadQueue(currentActivity, false, false);

					int status = -100;
					if (mapApp.getFrameworkMapObject() != null) {
						try {
							status = mapApp.getFrameworkMapObject().getMetaDataStatus(libraryMapVersion);
						} catch (RuntimeException ex) {
							Logging.writeLog("MapWorkflowActivity", "Exception when executing framework operations = "
									+ ex.getMessage(), 0);

							if (ex.getCause() != null && ex.getCause().toString() != null
									&& ex.getCause().toString().startsWith("com.zentatec.ngx.exception.SKMapsInitializationException")) {
								ForeverMapUtils.initializeMapData(currentActivity);
								if (mapApp.getFrameworkMapObject() != null) {
									status = mapApp.getFrameworkMapObject().getMetaDataStatus(libraryMapVersion);
								}
							}
						}
					} else {
						ForeverMapUtils.initializeMapData(currentActivity);
						if (mapApp.getFrameworkMapObject() != null) {
							status = mapApp.getFrameworkMapObject().getMetaDataStatus(libraryMapVersion);
						}
					}

					// Status -1 or 0 starts the metadata download; 1 and 2 are only logged.
					if (status == -1 || status == 0) {
						Logging.writeLog("MapWorkflowActivity",
								"onMapVersionSet: The metadata for new version is not downloaded => start downloading...",
								0);

						boolean downloadStarted = false;
						if (mapApp.getFrameworkMapObject() != null) {
							try {
								downloadStarted = mapApp.getFrameworkMapObject().downloadMetaData(libraryMapVersion);
							} catch (RuntimeException ex) {
								Logging.writeLog("MapWorkflowActivity", "Exception when executing framework operations = "
										+ ex.getMessage(), 0);

								if (ex.getCause() != null && ex.getCause().toString() != null
										&& ex.getCause().toString().startsWith("com.zentatec.ngx.exception.SKMapsInitializationException")) {
									ForeverMapUtils.initializeMapData(currentActivity);
									if (mapApp.getFrameworkMapObject() != null) {
										downloadStarted = mapApp
												.getFrameworkMapObject().downloadMetaData(libraryMapVersion);
									}
								}
							}
						} else {
							ForeverMapUtils.initializeMapData(currentActivity);
							if (mapApp.getFrameworkMapObject() != null) {
								downloadStarted = mapApp.getFrameworkMapObject().downloadMetaData(libraryMapVersion);
							}
						}

						if (downloadStarted) {
							Toast.makeText(currentActivity,
									currentActivity.getResources().getString(R.string.map_overview_download_message),
									Toast.LENGTH_LONG).show();
							Logging.writeLog("MapWorkflowActivity", "onMapVersionSet: Metadata download has started",
									0);
						}
					} else if (status == 1) {
						Logging.writeLog("MapWorkflowActivity", "onMapVersionSet: Metadata for new version is " +
								"downloaded ", 0);
					} else if (status == 2) {
						Logging.writeLog("MapWorkflowActivity", "onMapVersionSet: Metadata for new version is " +
								"downloading", 0);
					}
					final int finalLibraryMapVersion = libraryMapVersion;
					new Thread() {

						@Override
						public void run() {
							ForeverMapUtils.updateMapsVersion(MapWorkflowActivity.this,
									finalLibraryMapVersion, true, false);
						}
					}.start();
				}
			}

			// Without a library update: a pending new maps version shows the update screen with no
			// size; otherwise unfinished downloads are offered.
			if (!mapsVersionUpdatePerformed) {
				if ("trial".equals("trial")) {
					if (SoundDataParser.mustUpdateExistingSoundFilesData) {
						SoundDataParser.mustUpdateExistingSoundFilesData = false;
					}

					if (SplashActivity.newMapsVersion != -1) {
						Logging.writeLog("MapWorkflowActivity", "Show the update screen ; no queued resources",
								0);

						inflateAndShowResourcesUpdateScreen(0);
					} else {
						checkExistingResourcesStates();
					}
				} else {
					checkExistingResourcesStates();
				}
			}
		} else if (SplashActivity.newApplicationVersion && mapApp.numberOfMapActivityCreations <= 1) {
			// show the update screen for new application version installation
			if (SplashActivity.newMapsVersion != -1) {
				// After an app update: a new maps version shows the update screen with the queued
				// size; without one the background download starts, including voice files when new
				// sound data arrived.
				long queuedMapsTotalSize = 0;

				// only the non-trial version counts the queued purchased maps
				if (SplashActivity.newMapsVersion != -1
						&& !"trial".equals("trial")) {
					MapDAO mapDAO = ((ForeverMapApplication) getApplication()).getMapDAO();
					List<DownloadResource> queuedResources = mapDAO.getAllPurchasedMaps(false, null);

					// check for queued maps
					if (queuedResources != null && queuedResources.size() > 0) {
						for (DownloadResource downloadResource : queuedResources) {
							// Size = map data plus the large textures file for each queued map.
							queuedMapsTotalSize += downloadResource.getSize() +
									downloadResource.getTexturesBigFileSize();
						}
					}
				}

				Logging.writeLog("MapWorkflowActivity", "Show the update screen ; queued maps total size = "
						+ queuedMapsTotalSize, 0);

				// show the update screen
				inflateAndShowResourcesUpdateScreen(queuedMapsTotalSize);
			} else {
				if (SoundDataParser.mustUpdateExistingSoundFilesData) {
					// new sound files data was received
					startBackgroundDownloadWhenApplicationUpdateWithoutMapsUpdate(false);
				} else {
					// no new sounds data was received
					startBackgroundDownloadWhenApplicationUpdateWithoutMapsUpdate(true);
				}
			}

			if (SoundDataParser.mustUpdateExistingSoundFilesData) {
				SoundDataParser.mustUpdateExistingSoundFilesData = false;
			}
		}
	}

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
        // Avoid settings come from the preferences; old routes are cleared before calculating.
        route.setTollRoadsAvoided(appPrefs.getBooleanPreference("avoidTollRoads"));
        route.setAvoidFerries(appPrefs.getBooleanPreference("avoidFerries"));

        skRouteManager.clearRoutes();
        skRouteManager.calculateRoute(route);
    }

    @Override
    public void onMetaDataDownloadFinished(int currentMapsVersion) {
        Logging.writeLog("MapWorkflowActivity", "Metadata download finished !!!", Logging.LOG_DEBUG);

        // Only the download for the version found at start counts: flags are cleared, an open
        // update screen enables its option, and the app's maps version is updated on a thread.
        if (!firstRun && currentMapsVersion == SplashActivity.newMapsVersion) {
            SplashActivity.newMapsVersion = -1;
            appPrefs.setPreference("metadataIsDownloading", false);
            appPrefs.savePreferences();
            if (currentActivity instanceof DownloadActivity) {
                currentActivity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (currentActivity instanceof DownloadActivity && DownloadActivity.currentScreen == 6) {
                            ((DownloadActivity) currentActivity).enableUpdateOption();
                        }
                    }
                });
            }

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
        // Forwarded only in pre-navigation.
        if (NavigationWorkflow.PRE_NAVIGATION_MODE) {
            NavigationWorkflow.getInstance().notifyAllRoutesCompleted();
        }
    }

    @Override
    public void onRouteCalculationCompleted(final int statusMessage, final int routeDistance, final int routeEta,
            final boolean thisRouteIsComplete, final int id) {
        // Not during guidance: the map zooms to the route and the result is shown on the UI
        // thread.
        if (!NavigationWorkflow.NAVIGATION_DRIVE_MODE) {
            CustomMapOperations.getInstance().zoomToRoute(100);
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    clearOrRetrieveSpeedCamsBasedOnZoomLevel();

                    dialogView = new DialogView();
                    String dialogMessage = null;
                    switch (statusMessage) {
                        case SKRouteListener.ROUTE_SUCCESS:
                            /*
                              manage the possible case when the user touched another poi in the route calculation phase 
                              so that we can reposition the route popup
                            */
                            if (routeMarginPlace != null && mapPopup.getVisibility() == View.VISIBLE) {
                                // A popup opened on a route end during calculation moves to its
                                // new screen spot.
                                double[] newCoordinates = mapView.gpsToScreen(routeMarginPlace.getLongitude(), routeMarginPlace.getLatitude());
                                updateMapPoiPopup(shouldBeUp, (float) newCoordinates[0], (float) newCoordinates[1]);
                                setPopUpPosition(newCoordinates);
                            }

                            routeLength = routeDistance;
                            // update time and distance in the popup according to the route
                            TextView etaTV = (TextView) routingOverlay.findViewById(R.id.route_time_textview);
                            etaTV.setText(StringUtils.getElapsedTimeHoursMinutesString(routeEta));
                            routeDistanceUnit = appPrefs.getStringPreference("distanceUnit");
                            TextView distanceTV = (TextView) routingOverlay.findViewById(R.id.route_distance_textview);
                            distanceTV.setText(ComputingDistance.convertAndformatDistance(routeDistance, MapWorkflowActivity.this));
                            break;

                        case SKRouteListener.ROUTE_SAME_START_AND_DESTINATION:
                            dialogMessage = getString(R.string.route_same_start_and_destination);
                            break;
                        case SKRouteListener.ROUTE_INVALID_START:
                            dialogMessage = getString(R.string.route_invalid_start);
                            break;
                        case SKRouteListener.ROUTE_INVALID_DESTINATION:
                            dialogMessage = getString(R.string.route_invalid_destination);
                            break;
                        case SKRouteListener.ROUTE_INTERNAL_ERROR:
                            dialogMessage = getString(R.string.route_unknown_server_error);
                            break;
                        case 691:
                            break;
                        default:
                            dialogMessage = getString(R.string.route_cannot_be_calculated);
                            break;
                    }
                    // Any non-success status shows an error dialog; closing it dismisses
                    // pre-navigation or clears the route.
                    if (statusMessage != SKRouteListener.ROUTE_SUCCESS) {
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
            // NavigationWorkflow is told outside guidance and the route spinner stops.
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
                // Outside navigation each move saves the visible box in Mercator units for the
                // next start and keeps the popup on its place.
                if (!(NavigationWorkflow.PRE_NAVIGATION_MODE || NavigationWorkflow.DRIVE_MODE)) {

                    SKBoundingBox coordinates = mapView.getBoundingBox();
                    appPrefs.setPreference("xMinBoundingBox", (float) coordinates.getMercatorTopLeftX());
                    appPrefs.setPreference("yMinBoundingBox", (float) coordinates.getMercatorTopLeftY());

                    appPrefs.setPreference("xMaxBoundingBox", (float) coordinates.getMercatorRightBottomX());
                    appPrefs.setPreference("yMaxBoundingBox", (float) coordinates.getMercatorRightBottomY());
                    appPrefs.savePreferences();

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

        // Moves the debug overlay below the lowest bar, then shows or hides the compass and its
        // clickable area.
        RelativeLayout debug = (RelativeLayout) findViewById(R.id.debug_overlay);
        RelativeLayout.LayoutParams debugParam = (RelativeLayout.LayoutParams) debug.getLayoutParams();

        ViewGroup addressBrowser = (ViewGroup) findViewById(R.id.address_result_browser);
        if (addressBrowser.isShown()) {
            debugParam.addRule(RelativeLayout.BELOW, R.id.address_result_browser);
        } else if (horizontalTopBarItemList instanceof List<?> && horizontalListLayout.getVisibility() == View.VISIBLE) {
            debugParam.addRule(RelativeLayout.BELOW, R.id.top_horizontal_list);
        } else {
            debugParam.addRule(RelativeLayout.BELOW, R.id.top_bar);
        }

        if (addOrRemove) {
            // Shown only on a turnable map. The area is removed before being added again, since a
            // view can have only one parent; its top margin is the height of the bars above,
            // passed to the compass in dp.
            if ( appPrefs.getBooleanPreference("turnableMap") ) {

                ((RelativeLayout) findViewById(R.id.layout_root)).removeView(northIndicatorClickableArea);

                northIndicatorClickableArea.setClickable(true);
                northIndicatorClickableArea.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        setNorthIndicator(false);
                        setMapToNorth();

                        if (poiTapped != null) {
                            double[] screenPos = mapView.gpsToScreen(poiTapped.getLongitude(), poiTapped.getLatitude());
                            updateMapPoiPopup(shouldBeUp, (float) screenPos[0], (float) screenPos[1]);
                        }

                        if ( mapApp.getMapMode() == MAP_COMPASS_MODE) {
                            setMapInNormalMode(true);
                        }
                    }
                });

                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int)(ForeverMapUtils.dipToPix(64, this)), (int)(ForeverMapUtils.dipToPix(64, this)));
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

                ViewGroup topBar = (ViewGroup) findViewById(R.id.top_bar);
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
                northIndicatorClickableArea.setBackgroundColor(0x00000000);
                ((RelativeLayout) findViewById(R.id.layout_root)).addView(northIndicatorClickableArea, params);
                northIndicatorClickableArea.setVisibility(View.VISIBLE);

            }
        } else {
            // Hiding also clears isNorthIndicatorVisible.
            northIndicatorClickableArea.setVisibility(View.GONE);
            ((RelativeLayout) findViewById(R.id.layout_root)).removeView(northIndicatorClickableArea);
            mapView.showCompass(false, 0, 0);
            isNorthIndicatorVisible = false;
        }
    }

    private void showOfflineModeNotificationPanel(final boolean showIt) {
        // Showing the offline panel hides the map controls and search buttons; hiding resets the
        // notification delay to 0, restores the controls and brings the search buttons back for
        // non-onboard results.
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
                    try {
                        mapApp.getFrameworkMapObject().setOnlineConnectionNotificationDelay(0);
                    } catch (RuntimeException ex) {
                        Logging.writeLog("MapWorkflowActivity", "Exception when executing framework operations = " + ex.getMessage(), Logging.LOG_DEBUG);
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

                if (!mapApp.getSearchResults().isEmpty() && !mapApp.isInOnboardAddressBrowserMode()
                        && mapApp.getResultsSource() != ForeverMapApplication.SOURCE_ONBOARD_ADDRESS_SEARCH) {

                    previousActivityButton.setVisibility(View.VISIBLE);
                    clearSearchResultsButton.setVisibility(View.VISIBLE);

                }
            }
        }
    }

    public int getTappedSearchResultType() {
        // 4 for a result with TripAdvisor data, 5 for one with Foursquare data, -1 otherwise.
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
        // Only the front map reacts, outside navigation and address browsing.
        if (currentActivity == this) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (!NavigationWorkflow.PRE_NAVIGATION_MODE
                            && !NavigationWorkflow.DRIVE_MODE
                            && !mapApp.isInOnboardAddressBrowserMode()) {

                        // After an app update the panel waits until the update screen is closed.
                        if (SplashActivity.newApplicationVersion && !updateScreenWasShown) {
                            // if new application version => show it only if the
                            // user doens't update his resources
                            Logging.writeLog("MapWorkflowActivity", "New application version => show it only if the user doens't update his resources !!!", Logging.LOG_DEBUG);
                            mustShowOfflinePanel = true;
                        } else {
                            mustShowOfflinePanel = false;
                            // Shown for ten seconds, only when online mode is switched off.
                            if (!appPrefs
                                    .getBooleanPreference("networkConnectivityStatusEnabled")) {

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
        // A touch closes the side menu on large screens. Otherwise, with fullscreen on from
        // KitKat, a drive-mode drag starting within 5 px of the top or bottom blocks panning; e.g.
        // height 1920 means y below 5 or above 1915.
        if (!runsOnSmallOrNormalScreen && menuBar != null && menuBar.getVisibility() == View.VISIBLE) {
            handleMenuAnimation(false);
        } else {
            dontShowPanningOnSwipeFromEdge = false;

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
        // Cameras are shown from zoom 13.98 up and cleared below.
        if (mapView.getZoomLevel() < 13.98F) {
            CustomMapOperations.getInstance().clearSpeedCamsInMapView();
        } else {
            retrieveSpeedCamsInMapView();
        }
    }

    public void retrieveSpeedCamsInMapView() {
        // Only on the browse map; the previous request is cancelled and a new one sent for the map
        // center.
        if (mapView.getZoomLevel() >= 13.98F && !NavigationWorkflow.DRIVE_MODE
                && !NavigationWorkflow.PRE_NAVIGATION_MODE) {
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
        // -1 marks the dialog as shown, so repeated callbacks do not stack dialogs; both buttons
        // reset the counter, and cancel also ends pre-navigation.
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

	private void displayAnyDialogsIfNeeded(){
		// Runs dialogs held back by the rate screen.
		if(waitForRateScreenToDisplayResourcesDialog){
			waitForRateScreenToDisplayResourcesDialog = false;
			checkExistingResourcesStates();
		}
		if(waitForRateScreenToDisplayGPSDialog){
			waitForRateScreenToDisplayGPSDialog = false;
			if(locationSettings != null){
				locationSettings.verifySystemSettings(false);
			}
		}
	}

	@Override
	public void onAnimationsFinished() {
		// After map animations the speed cameras follow the new zoom.
		clearOrRetrieveSpeedCamsBasedOnZoomLevel();
	}

	public void removeRateAppLayout() {
		//load the animation that will animate the rate app layout
		Animation outAnimation = AnimationUtils.loadAnimation(BaseActivity.currentActivity, R.anim.zoom_out_rate_app);
		
		Animation.AnimationListener animationListener = new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// Hidden at the end of the animation; small screens are released from portrait.
				rateAppLayout.setVisibility(View.GONE);
				rateAppLayout.clearAnimation();
				//if the device has a small screen unlock device rotation
				if( (mapApp.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL){
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
				}
			}
		};
		outAnimation.setAnimationListener(animationListener);
		
		//start the zoom out animation
		rateAppLayout.startAnimation(outAnimation);
	}

	/**
	 * Display the free map dialog
	 */
	private void showFreeMapDialog(){
		String currentCode = ((ForeverMapApplication)this.getApplication()).getApplicationPreferences().getStringPreference("freeMapCode");
		MapDAO mapDAO = ((ForeverMapApplication)this.getApplication()).getMapDAO();
		// The free map code is looked up in upper case; nothing shows when no map matches or a
		// dialog is already open.
		DownloadResource freeMap = mapDAO.getMapByCode(currentCode.toUpperCase());
		if(freeMap != null){
			DialogHandler dialogHandler = new DialogHandler() {
				@Override
				public void handleDialog(byte requestCode, byte resultCode, int... data) {
					dialogView.dismiss();
					// Yes (11) opens download status with code 9; No (12) checks location
					// settings.
					if(resultCode == 11){
						//if the user presses Yes the Downloads screen will be displayed
						Intent i = new Intent(currentActivity, DownloadStatusesActivity.class);
						i.putExtra("requestCode", 9);
						startActivity(i);
					} else if(resultCode == 12){
						//if the user press No the GPS Settings dialog will be displayed
						LocationSettingsHandler locationSettings = new LocationSettingsHandler();
						locationSettings.verifySystemSettings(false);
					}
				}
			};
			//display the dialog only if it's not already shown
			if(!dialogView.isShown()){
				String dialogInfo = "";
				// Size = map data plus textures. Wording by restoredMapsNumber: 0 plain choice, -2
				// other purchases, -1 the all-world purchase, other values the count.
				long mapSize = freeMap.getSize() + freeMap.getTexturesBigFileSize();
				if(restoredMapsNumber == 0){
					dialogInfo =  new StringBuilder(getResources().getString(R.string.you_have_choosen_label))
				.append(" ")
				.append(freeMap.getName())
				.append(getResources().getString(R.string.map_size_label))
				.append(StringUtils.convertBytesToStringRepresentation(mapSize)).toString();
				} else if(restoredMapsNumber == -2){
					dialogInfo =  new StringBuilder(getResources().getString(R.string.you_have_choosen_label))
					.append(" ")
					.append(freeMap.getName())
					.append("(")
					.append(getResources().getString(R.string.size_label))
					.append(StringUtils.convertBytesToStringRepresentation(mapSize))
					.append(").")
					.append(getResources().getString(R.string.other_purchased_maps_label)).toString();
				} else if(restoredMapsNumber == -1){
					dialogInfo =  new StringBuilder(getResources().getString(R.string.you_have_choosen_label))
					.append(" ")
					.append(freeMap.getName())
					.append("(")
					.append(getResources().getString(R.string.size_label))
					.append(StringUtils.convertBytesToStringRepresentation(mapSize))
					.append(").")
					.append(getResources().getString(R.string.the_world_purchased_label)).toString();
				}else {
					dialogInfo =  new StringBuilder(getResources().getString(R.string.you_have_choosen_label))
					.append(" ")
					.append(freeMap.getName())
					.append("(")
					.append(getResources().getString(R.string.size_label))
					.append(StringUtils.convertBytesToStringRepresentation(mapSize))
					.append(").")
					.append(getResources().getString(R.string.some_purchased_maps_label, Integer.toString(restoredMapsNumber))).toString();
				}
				this.dialogView.createDialog(currentActivity, (byte) 11, null, dialogInfo, dialogHandler, null, null, false, 
						getResources().getString(R.string.free_map_popup_positive_button_label), getResources().getString(R.string.free_map_popup_negative_button_label));
			}
		}
	}

	/**
	 * Initiate a restore operation which is completed asynchronously
	 * @param googleIABHelper the Google in app billing helper
	 */
	private void initiateRestoreRequest(IabHelper googleIABHelper){
				
			// Both flags are set during the restore and reset after 30 seconds whether or not the
			// query answered.
			appPrefs.setPreference("purchaseStarted", true);
			appPrefs.setPreference("restoreHasStarted", true);
			appPrefs.savePreferences();
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					//after 30 seconds the prefs will be reset to default(false) values
					appPrefs.setPreference("purchaseStarted", false);
					appPrefs.setPreference("restoreHasStarted", false);
					appPrefs.savePreferences();
				}
			}, 30000L);
			
			googleIABHelper.queryPurchasesAsync(new IabHelper.QueryPurchasesFinishedListener() {
				@Override
				public void onQueryPurchasesFinished(IabResult result, Inventory inventory) {
					
					Logging.writeLog("MapWorkflowActivity", "Restore callback received !!!", 0);
					//update the application data with the billing response
					updateApplicationDataWhenBillingResponseReceived(result, inventory);
					//the result is positive
					if (result.isSuccess()) {
						// Success counts the restored maps; failure records none.
						setNumberOfRestoredMaps(result, inventory);
					} else {
						restoredMapsNumber = 0;
					}
				}
			});	
	}

	/**
	 * Set the number of restored maps
	 * @param result the result of the purchases query
	 * @param inventory the inventory holding the purchased products
	 */
	private void setNumberOfRestoredMaps(IabResult result, Inventory inventory){
		int numberOfRestoredMaps = 0;
		//get the list of purchased products
		List<String> allOwnedProducts = inventory.getAllOwnedSkus();
		// Counts owned items other than the speed-camera item; the world item sets -1 and stops.
		// E.g. two maps and the speed-camera item give 2.
		for (String currentSku : allOwnedProducts) {
			//if the user has purchased The World we don't calculate the nr of purchased maps
			if(currentSku.equalsIgnoreCase(getResources().getString(R.string.the_world_sku))){
				restoredMapsNumber = -1;
				break;
				//any other product but the speed cam one
			} else if(!currentSku.equalsIgnoreCase("com.sko.shop.mobile.speedcam")){
				numberOfRestoredMaps++;
			}
		}
		// A -1 from the world item is kept; otherwise the count is stored.
		if(this.restoredMapsNumber != -1){
			this.restoredMapsNumber = numberOfRestoredMaps;
		}
		Logging.writeLog("MapWorkflowActivity", "Restore operation is finished ; restored maps number = "+this.restoredMapsNumber, 0);
	}

	/**
	 * Connect the user to Google Billing service in order to get the previously purchased resources
	 */
	private void setupGoogleBillingServiceForAutomaticRestore(){
		//the Google in app billing helper class
		final IabHelper googleIABHelper;
	
		//if the version is a production one 
		if("production".equals("production")){
			//initialize the Google in app helper class with the production key
			googleIABHelper = new IabHelper(this, "YOUR_PRODUCTION_BILLING_PUBLIC_KEY");		
			
		} else {
			//initialize the Google in app helper class with the development key
			googleIABHelper = new IabHelper(this, "YOUR_DEVELOPMENT_BILLING_PUBLIC_KEY");
			
		}
		Logging.writeLog("MapWorkflowActivity", "Google setup started", 0);
		//start the setup process asynchronously
		googleIABHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished(IabResult result) {
				 // Setup failure records 0 restored maps; success marks the restore pending (-2)
				 // and starts the query.
				 if (!result.isSuccess()) {
			       Logging.writeLog("MapWorkflowActivity", "Google setup failed: "+result, 0);
			       restoredMapsNumber = 0;
				 } else {
					 Logging.writeLog("MapWorkflowActivity", "Google setup succes!", 0);
					 restoredMapsNumber = -2;
					 initiateRestoreRequest(googleIABHelper);
				 }
			}
		});
	}

	/**
	 * Prepare the download queue and start the background download if it is not already running
	 * @param downloadActivityFinished selects how the download queue is prepared
	 */
	private void startBackgroundDownloadWhenApplicationUpdateWithoutMapsUpdate(boolean downloadActivityFinished) {
		
		// true: queue without voice files. false: the voice group for the selected language joins
		// the selected resources under their lock, state 0 becoming 1, and the queue includes
		// voice files.
		if(downloadActivityFinished) {
			//prepare the download queue and start the background download
			ForeverMapUtils.prepareDownloadQueue(this, true, false);
		} else {
			synchronized (DownloadActivity.selectedResources) {
				SoundFilesGroupDAO soundFilesGroupDao = ((ForeverMapApplication) getApplicationContext()).getSoundFilesGroupDAO();
				//get the sounds group corresponding to the selected language
				DownloadResource soundFilesGroupForSelectedLanguage = soundFilesGroupDao.getSoundFilesGroupByCode(((ForeverMapApplication) currentActivity.getApplicationContext()).getSelectedLanguage());
				//if the resource is not already in the download queue
				if(!DownloadActivity.selectedResources.contains(soundFilesGroupForSelectedLanguage)) {
					if (soundFilesGroupForSelectedLanguage.getState() == 0) {
						soundFilesGroupForSelectedLanguage.setState((byte) 1);
						soundFilesGroupDao.updateSoundFilesGroupState(soundFilesGroupForSelectedLanguage);
					}
					//add the sound group to the list of maps that can end up in the download queue
					DownloadActivity.selectedResources.add(soundFilesGroupForSelectedLanguage);
				}
			}
			//prepare download queue with sounds included
			ForeverMapUtils.prepareDownloadQueue(this, true, true);
		}
		// start the download in background only if it was not already started
		if (DownloadActivity.downloadThread == null || !DownloadActivity.downloadThread.isAlive()) {
			// The download thread starts only when none is alive; its connection start time is
			// stamped first.
			ResourcesDownloadThread.lastInternetConnectionStartTime = System.currentTimeMillis();
			DownloadActivity.downloadThread = new ResourcesDownloadThread();
			DownloadActivity.downloadThread.start();
		}
		
	}

}
