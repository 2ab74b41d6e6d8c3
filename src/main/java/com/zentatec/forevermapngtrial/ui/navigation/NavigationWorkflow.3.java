package com.zentatec.forevermapngtrial.ui.navigation;

import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.zentatec.fcd.FCDTripRecorder;
import com.zentatec.forevermapngtrial.R;
import com.zentatec.forevermapngtrial.application.ApplicationPreferences;
import com.zentatec.forevermapngtrial.application.ForeverMapApplication;
import com.zentatec.forevermapngtrial.audio.AndroidAudioPlayer;
import com.zentatec.forevermapngtrial.location.LocationProviderController;
import com.zentatec.forevermapngtrial.map.CustomMapOperations;
import com.zentatec.forevermapngtrial.model.Place;
import com.zentatec.forevermapngtrial.receiver.PhoneCallDetector;
import com.zentatec.forevermapngtrial.ui.activity.BaseActivity;
import com.zentatec.forevermapngtrial.ui.activity.MapWorkflowActivity;
import com.zentatec.forevermapngtrial.util.ComputingDistance;
import com.zentatec.forevermapngtrial.util.ForeverMapUtils;
import com.zentatec.forevermapngtrial.util.Logging;
import com.zentatec.ngx.SKPosition;
import com.zentatec.ngx.map.SKMapSurfaceView;
import com.zentatec.ngx.navigation.SKNavigationListener;
import com.zentatec.ngx.navigation.SKNavigationManager;
import com.zentatec.ngx.navigation.SKNavigationSettings;
import com.zentatec.ngx.poitracker.SKPOITrackerListener;
import com.zentatec.ngx.poitracker.SKPOITrackerManager;
import com.zentatec.ngx.poitracker.SKTrackablePOI;
import com.zentatec.ngx.routing.SKRoute;
import com.zentatec.ngx.search.SKPlace;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The Class NavigationWorkflow.
 */
public class NavigationWorkflow implements SKNavigationListener, SKPOITrackerListener {

    /** The map view. */
    public SKMapSurfaceView mapView;

    /** The navigation manager. */
    public SKNavigationManager navigationManager;

    /** The drive mode flag. */
    public static boolean DRIVE_MODE = false;

    /** The drive mode requested flag. */
    public static boolean DRIVE_MODE_REQUESTED = false;

    /** The free drive mode flag. */
    public static boolean FREE_DRIVE_MODE = false;
    
    public static boolean NAVIGATION_DRIVE_MODE = false;
    
    /** Boolean variable which is true if the route preview displays the ferries download dialog. */
    public static boolean FERRIES_SCREEN = false;

    /** Boolean variable which is true if the route preview displays the roaming warning dialog. */
    public static boolean ROAMING_SCREEN = false;

    /** Boolean variable which is true if the start point of route preview is user's home address. */
    public static boolean homeAddSetAsStartingPoint = false;

    /** Boolean variable which is true if the event "Road blocked" is active. */
    public static boolean isRoadBlocked = false;
    public static boolean NAVIGATION_DESTINATION_REACHED = false;
    public static boolean ESTIMATED_TIME_PANEL = true;

    /** The alternate routes top bar. */
    private ViewGroup alternateRoutesTopBar;

    /** The alternate routes countdown bar. */
    private ViewGroup alternateRoutesCountdownBar;

    /** The searching for GPS position panel. */
    private ViewGroup searchingForGPSPanel;

    /** The top current navigation panel. */
    private ViewGroup topCurrentNavigationPanel;

    /** The estimated time panel. */
    private ViewGroup estimatedTimePanel;

    /** The speed cams enabled. */
    private boolean speedCamsEnabled;

    
    /** Boolean variable which is true while in pre-navigation mode. */
    public static boolean PRE_NAVIGATION_MODE = false;

    /** The latitude for the start navigation position. */
    private double navigationStartLatitude;

    /** The longitude for the start navigation position. */
    private double navigationStartLongitude;

    /** The navigation destination place. */
    public Place naviDestinationPlace;

    /** The latitude for the destination navigation position. */
    private double navigationDestinationLatitude;

    /** The longitude for the destination navigation position. */
    private double navigationDestinationLongitude;

    /** The main route time. */
    private long mainRouteTime;

    /** The navigation start time. */
    private long navigationStartTime;

    /** The distance from navigation start position to re-route action. */
    private long navigationToReRouteDistance;

    /** The distance for navigation route. */
    private long navigationTotalDistance;

    /** The current speed text. */
    private TextView currentSpeedText;

    /** The route distance text. */
    private TextView routeDistanceText;

    private TextView routeDistanceTextValue;

    /** The arriving time text. */
    private TextView arrivingTimeText;

    /** The estimated time remain text. */
    private TextView estimatedTimeText;

    /** The current advice distance text. */
    private TextView currentAdviceDistance;

    /** The current advice name text. */
    private TextView currentAdviceName;

    /** The current speed unit. */
    private String currentSpeedUnit;

    private String navCurrentSpeedUnit;

    /** The speed camera speed unit text. */
    private TextView speedCamSpeedText;

    /** The the list with all speed cams that are on the route. */
    public List<SKTrackablePOI> speedCamsFromTheRoute;

    public byte previousMapType;

    public byte previousMapStyle;

    private byte mapMode;

    public SKPOITrackerManager poiTrackerManager;

    private ViewGroup topBar;

    private boolean currentMapMode;

    public LinkedHashMap<Long, String> bugReportNavPositionsRecord;

    private ArrayList<String> bugReportRoutes;

    private HashMap<Integer, List<String>> connectRouteToPassedCountries;

    private ArrayList<Integer> routeIds;

    private boolean reRoutingStarted;

    private String initialMapDayStyle;

    private SKNavigationSettings naviSettings;

    public byte currentMapType;

    private volatile boolean navigationUILoaded;

    /** A reference to the main application. */
    private ForeverMapApplication mapApp;

    /** The previous volume control stream */
    private int oldVolumeControlStream;

    /** The preferences. */
    private ApplicationPreferences preferences;

    /** Boolean flag that tells if the destination reached flag is shown */
    private boolean showDestinationReachedFlag;

    /** The countryCode for the start point */
    private String countryCodeStart;

    /** True if exiting the navigation was requested. */
    public boolean exitNavigationRequested;

    /** Boolean flag that identifies if all routes(main route and alternatives) were already calculated. */
    private boolean allRoutesCalculated;

    public boolean fromPortrait;

    private HashMap<String, Integer> mobileSpeedcamReportTypes;

    private HashMap<String, Integer> staticSpeedcamReportTypes;

    /** The loading indicators layout. */
    private RelativeLayout loadingIndicator;

    /** The fake progress thread condition. */
    private volatile boolean fakeProgressThreadCondition = false;

    private boolean reRoutingInProgress;

    private boolean isNextAdviceVisible;

    private TextView debugFCDTripIdText;

    private TextView debugSpeedCamInfoText;

    private ViewGroup simulationButtons;

    private boolean firstAdviceReceived;

    private boolean speedLimitAvailable;

    private TextView speedLimitText;

    /** The currently selected alternative. */
    private View previousAlternative;

    /** The view that contains map controls. */
    private ViewGroup mapControls;

    /** True once the first route is calculated. */
    private static boolean FIRST_ROUTE_COMPLETE = false;

    private int routeRecalculations;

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
            currentMapType = 0;
        } else {
            currentMapType = 2;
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
                if (currentMapType == 0) {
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
            if (currentMapType == 0) {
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
        Logging.writeLog("NavigationWorkflow" , "The drive mode UI was successfully loaded !!!", 0);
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
            Logging.writeLog("FCDRecorder", "FCD: start attempt", 0);
            FCDTripRecorder.getInstance().startFCD(BaseActivity.currentActivity);
            if (preferences.getBooleanPreference("showFCDTripId") && debugFCDTripIdText != null) {
                debugFCDTripIdText.setVisibility(View.VISIBLE);
            }
        }
    }
    
}
