package com.zentatec.forevermapngtrial.ui.activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;
import com.zentatec.forevermapngtrial.R;
import com.zentatec.forevermapngtrial.application.ApplicationPreferences;
import com.zentatec.forevermapngtrial.application.ForeverMapApplication;
import com.zentatec.forevermapngtrial.http.billing.BillingListener;
import com.zentatec.forevermapngtrial.location.LocationProviderController;
import com.zentatec.forevermapngtrial.location.LocationSettingsHandler;
import com.zentatec.forevermapngtrial.map.CustomMapOperations;
import com.zentatec.forevermapngtrial.model.CustomExceptionHandler;
import com.zentatec.forevermapngtrial.model.Place;
import com.zentatec.forevermapngtrial.ui.custom.view.OverlayItem;
import com.zentatec.forevermapngtrial.ui.custom.view.ScaleView;
import com.zentatec.forevermapngtrial.ui.navigation.NavigationWorkflow;
import com.zentatec.forevermapngtrial.util.ForeverMapUtils;
import com.zentatec.forevermapngtrial.util.Logging;
import com.zentatec.forevermapngtrial.util.NetworkUtils;
import com.zentatec.forevermapngtrial.util.ScaleControls;
import com.zentatec.ngx.SKMaps;
import com.zentatec.ngx.SKMapsDownloadListener;
import com.zentatec.ngx.SKMetaDataListener;
import com.zentatec.ngx.map.SKMapSurfaceListener;
import com.zentatec.ngx.map.SKMapSurfaceView;
import com.zentatec.ngx.routing.SKRouteListener;
import com.zentatec.ngx.routing.SKRouteManager;
import java.util.ArrayList;
import java.util.List;

public class MapWorkflowActivity extends BaseActivity implements SKRouteListener, SKMapSurfaceListener,
        SKMetaDataListener, SKMapsDownloadListener, SensorEventListener {

    private Sensor orientation;

    public static final byte DEFAULT_ZOOM_LEVEL = 16;

    public static volatile ArrayList<Integer> drawnSpeedCamsInMapView;

    private static final byte UNKNOWN_NUMBER_FOR_RESTORED_MAPS = -2;


    /**
     * The popup shown over the map.
     */
    private OverlayItem mapPopup;

    public static final String FREE_DRIVE_MODE_KEY = "freeDrive";

    public static final String MUST_START_NAVIGATION = "startNavigation";

    public static volatile boolean centerMapToUserGPSPosition;


    private static final String TAG = "MapWorkflowActivity";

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

    private static final byte THE_WORLD = -1;


    /**
     * Smoothing factor for the compass values.
     */
    private static final float SMOOTH_FACTOR_COMPASS = 0.1f;

    private static final int MINIMUM_TIME_UNTILL_MAP_CAN_BE_UPDATED = 30;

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
    private ImageView positionMeButton;

    private float currentCompassValue;
    private float[] orientationValues;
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

    private List<Place> horizontalTopBarItemList;

    private boolean fcdScreenIsShown;


    private boolean dontShowPanningOnSwipeFromEdge;

    /**
     * The currently selected item from the horizontal top bar.
     */
    private int currentItem;

    private boolean compassAvailable;

    public boolean startingNavigation = false;

    private boolean mapLoadingIndicatorStarted = false;

    private AsyncTask<Void, Void, Void> speedCamsInMapViewTask;
    public static long startLocationUpdatesTime;

    private boolean mapsUpdateScreenIsShown;

    private ImageButton previousActivityButton;
    private ImageButton clearSearchResultsButton;
    private RelativeLayout menuSearchButton;

    public static boolean mustReloadAllTextLayout;

    private LocationSettingsHandler locationSettings;

    private long lastTimeWhenSlowSpeedConnectionMessageWasDisplayed;
    private long lastTimeWhenReceivedGpsSingnal;

    private ViewGroup updateDisclaimer;

    private ViewGroup fcdDisclaimer;

    private volatile boolean updateScreenWasShown = false;

    private RelativeLayout needConnectionNotification;

    private ForeverMapApplication mapApp;

    private SKMapSurfaceView mapView;

    private static boolean mustStartFreeDrive;
    private static boolean mustStartNavigation;

    public int numberOfTappingOptionsPressed;
    public int numberOfSettingsOptionsPressed;

    private ApplicationPreferences appPrefs;

    private static Intent currentMapIntent;

    private volatile int restoredMapsNumber;

    public static final float defaultLatitude = 40.755585f;
    public static final float defaultLongitude = -74.013870f;

    public static boolean clearRoutingElementsBeforeNavigationOrFreeDrive;

    private static volatile boolean isRateScreenShown;

    private static volatile boolean waitForRateScreenToDisplayGPSDialog;
    private static volatile boolean waitForRateScreenToDisplayResourcesDialog;

    public static Place routeMarginPlace;

    public static Place poiTapped;

    private boolean gpsPosReceived;

    /**
     * Whether the activity was just created.
     */
    private volatile boolean activityWasJustCreated;

    private volatile boolean oldPositionThreadRunning;
    private volatile boolean positionObtained;
    private volatile boolean applicationDataWasCleared;
    private volatile boolean firstRun;

    private boolean mapAlreadyLoaded;

    private List<Place> addressPlaces;
    private Handler mapTilesDownloadingHandler;
    private boolean mustReceivePositionToStartFreeDrive;
    private boolean mustReceivePositionToStartNavi;
    private volatile boolean mustShowOfflinePanel;
    private LinearLayout northIndicatorClickableArea;
    private boolean pausePressed;
    private Place placeToNavigate;
    private boolean reverseGeocodingInProgress;
    private String routeDistanceUnit;
    private int routeLength;
    private ScaleControls scaleControls;
    private ScaleView scaleView;
    private boolean shouldBeUp;
    private boolean shouldSelectRoutingPoint;
    private int currentAlternateRouteIndex = 0;
    private int lastExactScreenOrientation = -1;

    /**
     * Handles the answers of the trial application requests.
     */
    private final BillingListener freeTrialListener = new BillingListener() {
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

        @Override
        public void onResultFound(final String result, int responseCode) {
            ForeverMapApplication mapApp = (ForeverMapApplication) currentActivity.getApplicationContext();
            ApplicationPreferences appPrefs = mapApp.getApplicationPreferences();

            if (responseCode == 12) {
                Logging.writeLog("BillingThread", "Trial application was successfully registered !!!", 0);
                appPrefs.setPreference("trialApplicationRegistered", true);
                appPrefs.savePreferences();
            } else if (responseCode == 13) {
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
        @Override
        public void run() {
            if (isMap && !NavigationWorkflow.DRIVE_MODE) {
                if (mapDownloadSlowSpeed == null) {
                    mapDownloadSlowSpeed = Toast.makeText(MapWorkflowActivity.this,
                            getString(R.string.slow_connection_label), Toast.LENGTH_LONG);
                }
                if (lastTimeWhenSlowSpeedConnectionMessageWasDisplayed == 0
                        || System.currentTimeMillis() - lastTimeWhenSlowSpeedConnectionMessageWasDisplayed > 120000) {
                    lastTimeWhenSlowSpeedConnectionMessageWasDisplayed = System.currentTimeMillis();
                    mapDownloadSlowSpeed.show();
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
        @Override
        public void run() {
            oldPositionThreadRunning = true;
            positionObtained = false;
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (!positionObtained) {
                currentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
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
                            enableDisablePositionMeLoadingIndicator(false);
                            createNoLocationDialog(null, null);
                        }
                    }
                });
            }
            oldPositionThreadRunning = false;
        }
    };

    /**
     * Stores the intent of the map and reads whether navigation or free drive
     * must be started.
     */
    public static void setMapIntentData(Intent intent) {
        currentMapIntent = intent;
        if (currentMapIntent != null) {
            if (currentMapIntent.getBooleanExtra(MUST_START_NAVIGATION, false)) {
                mustStartNavigation = true;
            } else if (currentMapIntent.getBooleanExtra(FREE_DRIVE_MODE_KEY, false)) {
                mustStartFreeDrive = true;
            }
        }
    }

    private void executeTasksAfterActivityCreation() {
        Handler customHandler = new Handler();
        customHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // connect to the location service
                if (LocationProviderController.hasGPSReceiver) {
                    LocationProviderController.getInstance().connectLocationService(true);
                }

                checkForBlogUpdates();
                //set map theme
                setMapStyle();

                requestSpeedCams();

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
        if (SplashActivity.newMapsVersion != -1) {
            newMapsVersionDetected();
        } else if (!appPrefs.getBooleanPreference("mapUpdateNeeded")) {
            if (NetworkUtils.isApplicationInOnlineStatus(this)) {
                // check for map update
                checkForMapUpdates();
            }

        }
        mapsVersionSet();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mapApp = (ForeverMapApplication) getApplicationContext();
        appPrefs = mapApp.getApplicationPreferences();

        Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(currentActivity, appPrefs));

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
                    applicationDataWasCleared = true;
                    startActivity(new Intent(this, SplashActivity.class));
                    finish();
                    return;
                }
            }
        }
        if (!SKMaps.getInstance().isSKMapsInitialized()) {
            Logging.writeLog(TAG, "The library was destroyed => initialize it again !!!", 0);

            ForeverMapUtils.initializeMapData(this);
        }


        setContentView(R.layout.map_workflow_activity);
        //the number of seconds to wait before displaying the notification for online connection
        mapApp.getFrameworkMapObject().setOnlineConnectionNotificationDelay(2);
        compassAvailable = getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_SENSOR_COMPASS);
        if (getIntent() != null) {
            this.requestCode = getIntent().getIntExtra("requestCode", 0); // 0 if the extra is missing
        }

        mapView = (SKMapSurfaceView) this.findViewById(R.id.map_holder);

        mapView.setMapSurfaceListener(this);
        mapApp.getFrameworkMapObject().setMetaDataListener(this);
        mapApp.getFrameworkMapObject().setDownloadListener(this);
        CustomMapOperations.getInstance().setMapView(mapView);
        CustomMapOperations.getInstance().setMapSurfaceListener(this);
        mapApp.numberOfMapActivityCreations++;
        ForeverMapApplication.isDestroyActivitySettingOn = ForeverMapUtils.isDestroyActivitySettingOn(this);


        if (appPrefs.getBooleanPreference("appHasCrashed")) {
            // application crashed
            if (appPrefs.getIntPreference("usageNumber") >= 3) {
                appPrefs.setPreference("usageNumber", 3);
            }
            appPrefs.setPreference("appHasCrashed", false);
            appPrefs.savePreferences();
        }

        rateAppLayout = findViewById(R.id.rate_application_screen);
        if (appPrefs.getIntPreference("usageNumber") == USAGE_VALUE_FOR_RATING
                && rateAppLayout.getVisibility() != View.VISIBLE) {
            startRateAppScreen();
        }

        NavigationWorkflow.getInstance().setMapView(mapView);

        setVoidListeners(findViewById(R.id.top_bar));
        setVoidListeners(findViewById(R.id.chess_table_background));

        mapApp.setMapView(mapView);
        appPrefs.setPreference("setMap", true);
        appPrefs.savePreferences();

        mapApp.setTypeFace(Typeface.createFromAsset(getAssets(),
                "dejavusanscondensed.ttf"));
        mapApp.setTypeFaceBold(Typeface.createFromAsset(getAssets(),
                "dejavusanscondensed_bold.ttf"));

        positionMeLayout = (RelativeLayout) this.findViewById(R.id.position_me_layout);
        positionMeButton = (ImageView) this.findViewById(R.id.position_me);

        clearRouteButton = (ImageView) this
                .findViewById(R.id.clear_route_button);
        menuSearchButton = (RelativeLayout) this.findViewById(R.id.menu_quick_search_button);
        positionMeLayout.setClickable(false);

        findViewById(R.id.zoom_in_button).setClickable(false);
        findViewById(R.id.zoom_out_button).setClickable(false);
        
        ViewStub horizontalBarStub = (ViewStub) findViewById(R.id.top_horizontal_list_stub);
        if (horizontalBarStub != null) {
            horizontalBarStub.inflate();
        }
        
        if (horizontalListLayout == null) {
            horizontalListLayout = (RelativeLayout) this
                    .findViewById(R.id.top_horizontal_list);
            horizontalListLayout.bringToFront();
            horizontalListLayout.setVisibility(View.GONE);
        }

        horizontalScrollView = (HorizontalScrollView) this
                .findViewById(R.id.horizontal_scroll_view);

        horizontalScrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                horizontalScrollView.setHorizontalScrollBarEnabled(true);
                return false;
            }
        });


        if (mapPopup == null) {
            mapPopup = (OverlayItem) findViewById(R.id.overlay_item);
            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay();
            // pass the screen width to the map overlay view
            mapPopup.setScreenWidth(display.getWidth());
        }

        findViewById(R.id.zoom_buttons_container).bringToFront();
        currentActivity = this;
        BaseActivity.addActivity(this, MapWorkflowActivity.class);
        routingOverlay = (RelativeLayout) findViewById(R.id.map_route_info);
        previousActivityButton = (ImageButton) findViewById(R.id.back_to_list_activity_button);
        clearSearchResultsButton = (ImageButton) findViewById(R.id.clear_search_results);
        needConnectionNotification = (RelativeLayout) findViewById(R.id.no_map_data_panel);

        //get reference to the sensor used to track the compass direction
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        orientation = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);

        setActivityTitle(null);

        firstRun = mapApp.getApplicationPreferences().getBooleanPreference("firstRun");

        if (firstRun) {
            enableDisableMapLoadingIndicator(true);
            displayFCDScreen();
        }

        skRouteManager = new SKRouteManager(mapView, this);

        northIndicatorClickableArea = new LinearLayout(this);
        if (LocationProviderController.hasGPSReceiver) {
            locationSettings = new LocationSettingsHandler();
        }


        // draw the route if both routing places are already set
        if (mapApp.getStartRoutingPlace() != null && mapApp.getDestinationRoutingPlace() != null
                && ForeverMapApplication.isDestroyActivitySettingOn) {
            drawRoute(false);
        }

        activityWasJustCreated = true;
    }

}
