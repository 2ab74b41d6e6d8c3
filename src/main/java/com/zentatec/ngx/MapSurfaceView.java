package com.zentatec.ngx;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.zentatec.forevermapngtrial.R;
import com.zentatec.forevermapngtrial.application.ApplicationPreferences;
import com.zentatec.forevermapngtrial.application.ForeverMapApplication;
import com.zentatec.forevermapngtrial.location.LocationGoogleServices;
import com.zentatec.forevermapngtrial.map.MapSurfaceListener;
import com.zentatec.forevermapngtrial.map.NameBrowserSearchResultsListener;
import com.zentatec.forevermapngtrial.map.NavigationListener;
import com.zentatec.forevermapngtrial.model.Place;
import com.zentatec.forevermapngtrial.model.RecentFavoriteItem;
import com.zentatec.forevermapngtrial.ui.activity.BaseActivity;
import com.zentatec.forevermapngtrial.ui.activity.GeneralListActivity;
import com.zentatec.forevermapngtrial.ui.activity.MapWorkflowActivity;
import com.zentatec.forevermapngtrial.ui.activity.PreferencesDebugActivity;
import com.zentatec.forevermapngtrial.ui.custom.view.OverlayItem;
import com.zentatec.forevermapngtrial.ui.navigation.NavigationWorkflow;
import com.zentatec.forevermapngtrial.util.ForeverMapUtils;
import com.zentatec.forevermapngtrial.util.Logging;
import com.zentatec.forevermapngtrial.util.NetworkUtils;
import com.zentatec.forevermapngtrial.util.StreamReader;
import com.zentatec.forevermapngtrial.util.StringUtils;
import com.zentatec.ngx.map.SKMultisampleConfigChooser;
import com.zentatec.ngx.map.SKPOIData;
import com.zentatec.ngx.model.SKVersionInformation;
import com.zentatec.ngx.search.SKAddress;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * MapSurfaceView displays the map and makes accessible all the SDK methods which affect the map
 */

public class MapSurfaceView extends GLSurfaceView implements ScaleGestureDetector.OnScaleGestureListener,
        GLSurfaceView.EGLConfigChooser {

    /** The maximum markers to be sent to the map renderer at once */
    private static final int CHUNK_SIZE = 450;

    /** Generic category texture */
    public static final int GENERIC_TYPE = 1210;
    /** The initial zoom level */
    public static byte DEFAULT_ZOOM_LEVEL = 17;
    /** The minimum zoom level */
    public static byte MINIMUM_ZOOM_LEVEL = 19;
    /** The maximum zoom level */
    public static byte MAXIMUM_ZOOM_LEVEl = 2;
    /** The type of the grey pin */
    public static byte GREY_PIN_TYPE = 32;
    /** The type of the blue pin */
    public static byte BLUE_PIN_TYPE = 33;
    /** The type of an address */
    public static byte ADDRESS_ICON_TYPE = 31;
    /** The type of a recent */
    public static byte RECENT_ICON_TYPE = 30;
    /** The type of a favorite */
    public static byte FAVORITES_ICON_TYPE = 29;
    /** The type of the start point from navigation */
    public static byte START_PIN_TYPE = 38;
    /** The type of the destination point from navigation */
    public static byte DESTINATION_PIN_TYPE = 39;
    /** The id of the green pin */
    public static byte GREEN_PIN_ICON_ID = 0;
    /** The id of the red pin */
    public static byte RED_PIN_ICON_ID = 1;
    /** The id of the blue pin */
    public static byte BLUE_PIN_ICON_ID = 2;
    /** The id of the grey pin */
    public static byte GREY_PIN_ICON_ID = 3;
    /** The id of the GPS circle point */
    public static byte GPS_BLUE_POINT_ICON_ID = 4;
    /** The white color */
    public static String WHITE_COLOR = "FFFFFFFF";
    /** The blue color */
    public static String BLUE_COLOR = "33b5e5";
    /** The zoom level at which the zoom level independent markers are added */
    public static byte ZOOM_LEVEL_INDEPENDENT_MARKERS = 5;
    /** The id of the favorites cluster texture */
    public static byte FAVORITE_CLUSTER_TEXTURE_ID = 40;
    /** The id of the recents cluster texture */
    public static byte RECENT_CLUSTER_TEXTURE_ID = 41;
    /** The id of the search results cluster texture */
    public static byte SEARCH_RESULTS_CLUSTER_TEXTURE_ID = 43;
    /** Indicates a real navigation positioner */
    private static byte REAL_NAVIGATION_TYPE = 0;
    /** Indicates a simulated navigation positioner */
    private static byte SIMULATION_NAVIGATION_TYPE = 2;
    /** The maximum search results if the search category method is used */
    private static final int MAX_CATEGORY_SEARCH_RESULTS = 65000;
    /** The maximum search results if the autocomplete search is used */
    private static final int MAX_ADDRESS_SEARCH_RESULTS = 10;
    /** The maximum search results for local and one line searches */
    private static final int MAX_SEARCH_RESULTS = 21;
    /** The id of a map gps blue point type */
    private static final byte GPS_BLUE_POINT_TYPE = 46;
    /** The id of the destination flag icon type */
    private static final byte NAVIGATION_DESTINATION_FLAG_TYPE = 47;
    /** Indicates a positioner replaying a log file */
    private static final byte FILE_NAVIGATION_TYPE = 1;
    /** The last span of the scale */
    private float mLastSpan = 0;
    /** The last non tap touch event time */
    private long mLastNonTapTouchEventTimeNS = 0;
    /** The renderer used for the map */
    private final MapRenderer mapRenderer;
    /** The map input listener used */
    private MapSurfaceListener mapSurfaceListener;
    /** The listener used to listen to navigation events */
    private NavigationListener navigationListener;
    /** The listener for name browser search results */
    private NameBrowserSearchResultsListener searchListener;
    /** The scale factor for zoom used on Nexus devices */
    private float mScaleCounter;
    /** All the place types */
    private final HashMap<Integer, SKPOIData> placeTypes;
    /** application preferences object */
    private ApplicationPreferences preferences;
    /** the single tapped place */
    private Place temporaryPlace;
    /** the map popup */
    private OverlayItem mapPopup;
    /** application object */
    private ForeverMapApplication mapApp;
    /** the current context */
    public Context context;
    /** indicator for allowing long tap */
    private boolean canLongTap;
    /** gesture detector for taps and scrolls */
    private final GestureDetector mGestureDetector;
    /** gesture detector for zoom */
    private final ScaleGestureDetector mScaleDetector;
    /** the all priority map for cluster list */
    private HashMap<Integer, Integer> allPrios;
    /** a list with route ids */
    private List<Integer> calculatedRouteIds = new ArrayList<Integer>();
    /** the multisample config chooser */
    private SKMultisampleConfigChooser mConfigChooser;

    /**
     * Instantiates a new map surface view.
     * 
     * @param context
     * The context of the map
     * @param attrs
     * The attributes set on the map
     */
    public MapSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        float density = context.getResources().getDisplayMetrics().density;

        mapApp = (ForeverMapApplication) context.getApplicationContext();
        placeTypes = mapApp.getPlaceTypesDAO().getAllPlaceType();
        preferences = mapApp.getApplicationPreferences();

        String phoneModel = Build.MANUFACTURER;

        // When this preference names the style file, no chooser is set and GLSurfaceView picks its
        // default config. mConfigChooser then stays null and is passed to the renderer as null.
        if (!preferences.getStringPreference("deviceTypeChoosen").equals("stylesnglow.json")) {

            if (phoneModel.equals("samsung") || Build.MODEL.equals("Nexus 4")) {
                // This manufacturer and this model use this class's chooseConfig; all other
                // devices use the multisample chooser.
                setEGLConfigChooser(this);
            }
            else {
                mConfigChooser = new SKMultisampleConfigChooser();

                setEGLConfigChooser(mConfigChooser);
            }
        }

        Logging.writeLog("MapSurfaceView", "Map chunks download url http://cache.maps.example/ngxmaps/versioned/full/", 3);
        // The context is cast to Activity here and in many methods below, so this view must live
        // in an Activity. The renderer gets the display size, not the view size.
        mapRenderer =
                new MapRenderer(ForeverMapUtils.getCommonFilesPath(context), ForeverMapUtils.getStylesFilesPath(context, false),
                        ForeverMapUtils.getFirstMapsFolderPath(context), density, display.getWidth(), display.getHeight(), this,
                        mConfigChooser, ForeverMapUtils.getMapDataCacheLimit(context), NetworkUtils.isApplicationInOnlineStatus((Activity) context));
        // Must come after the chooser selection: GLSurfaceView throws if a config chooser is set
        // once a renderer exists.
        setRenderer(mapRenderer);
        // Frames are drawn only on requestRender, which is why methods that change the map end
        // with requestRender.
        setRenderMode(RENDERMODE_WHEN_DIRTY);
        mapRenderer.activateRotateMap(preferences.getBooleanPreference("turnableMap"));
        mGestureDetector = new GestureDetector(context, new GestureDetectorListener(), null, false);
        mScaleDetector = new ScaleGestureDetector(context, this);
    }

    /**
     * Choose an egl config from the possible ones.
     * 
     * @param egl
     * the egl surface interface
     * @param display
     * the egl display
     * @return the egl config
     */
    @Override
    public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
        // Requests 8 bits each for red, green and blue plus a 16 bit depth buffer, and takes only
        // the first match.
        int[] configSpec = {EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE, 8, EGL10.EGL_BLUE_SIZE, 8, EGL10.EGL_DEPTH_SIZE, 16,
                EGL10.EGL_NONE};
        EGLConfig[] eglConfigs = new EGLConfig[1];
        int[] numConfig = new int[1];

        egl.eglChooseConfig(display, configSpec, eglConfigs, 1, numConfig);
        // If no config matches, the slot is never filled and null is returned.
        return eglConfigs[0];
    }

    /**
     * Called when the user touches the screen
     * 
     * @param event
     * The touch info
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if (canLongTap) {
            // A second finger cancels the pending long press, so a pinch cannot drop a grey pin.
            if (event.getPointerCount() > 1) {
                canLongTap = false;
            }
        }

        // This runs after the pointer check, and ACTION_DOWN always has one pointer, so each new
        // touch sequence starts with long press allowed.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            canLongTap = true;
        }

        // The scale detector sees the event before the gesture detector. The renderer gets every
        // event as well.
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        // sent the touch screen event in case the map should turn in normal mode
        mapRenderer.onTouchEvent(event);

        // Always consuming the event keeps the rest of the gesture coming to this view.
        return true;
    }

    /**
     * Updates the debugging info
     * 
     * @param fps
     * the duration of a frame
     * @param zoomLevel
     * the current zoom level
     * @param timeFrameDuration
     * the update time
     */
    public void updateDebugInfo(final double fps, final float zoomLevel, final double timeFrameDuration) {

        ((Activity) context).runOnUiThread(new Runnable() {

            @Override
            public void run() {
                StringBuilder debugInfo = new StringBuilder();
                TextView debugInfoTV = (TextView) ((Activity) context).findViewById(R.id.debugging_info);
                if (preferences.getBooleanPreference("showDebugFPSInfo")) {

                    if (fps != 0.0) {
                        // fps actually holds the frame duration in seconds, so it is inverted. For
                        // example, 0.016 shows 62.5. A zero duration shows 60.
                        debugInfo.append(" FPS: ").append(StringUtils.roundDecimals(1 / fps, 2)).append(" ");
                    }
                    else {
                        debugInfo.append(" FPS: ").append(60);
                    }
                }
                if (preferences.getBooleanPreference("showDebugZoomInfo")) {

                    DecimalFormat df = new DecimalFormat("#.00");
                    debugInfo.append(" Zoom level: ").append((df.format(zoomLevel))).append("\n");
                }
                if (preferences.getBooleanPreference("showDebugPositionInfo")) {

                    DecimalFormat df = new DecimalFormat("#.000000");
                    // Expects two values. The first is printed under the Lat label and the second
                    // under Lon.
                    double[] screenCenterCoord = getCurrentPositionFromNavigation(false, true);

                    debugInfo.append(" Lat: ").append(df.format(screenCenterCoord[0])).append("; ").append(" Lon: ")
                            .append(df.format(screenCenterCoord[1])).append("; ").append("Time ").append(LocationGoogleServices.updatedTime).append("\n");
                }

                if (preferences.getBooleanPreference("showDebugAccuracyInfo")) {
                    debugInfo.append(" Accuracy: " + BaseActivity.currentAccuracy);
                }
                debugInfoTV.setText(debugInfo.toString());

            }
        });

    }

    /**
     * Returns the current zoom level
     * 
     * @return
     * The zoom level
     */
    public float getZoomLevel() {
        return mapRenderer.getzoom();
    }

    /**
     * Zoom in or out of the map
     * 
     * @param zoom
     * The new zoom level
     */
    public void setZoom(float zoom) {
        mapRenderer.setzoom(zoom);
        requestRender();
    }

    /**
     * Notifies that a surface view was created
     */
    public void notifySurfaceCreated() {
        mapSurfaceListener.notifySurfaceCreated();
    }

    /**
     * The screen orientation is changed
     */
    public void notifyScreenOrientationChanged() {
        mapSurfaceListener.notifyScreenOrientationChanged();
    }

    /**
     * Notifies that an action zoom was made
     */
    public void notifyActionZoom() {
        mapSurfaceListener.notifyActionZoom();
    }

    /**
     * Notifies that an action pan was made
     * 
     * @param deltaX
     * The value in x axis of the pan action
     * @param deltaY
     * The value in y axis of the pan action
     * @param mustTurnTheMapIntoNormalMode
     * Indicates if the map should turn in normal mode
     */
    public void notifyActionPann(float deltaX, float deltaY, boolean mustTurnTheMapIntoNormalMode) {
        mapSurfaceListener.notifyActionPan(deltaX, deltaY, mustTurnTheMapIntoNormalMode);
    }

    /**
     * Sets the listener which handles the events and defines the logic when the map is touched
     * 
     * @param mapSurfaceListener
     * The listener to be set
     */
    public void setMapSurfaceListener(MapSurfaceListener mapSurfaceListener) {
        this.mapSurfaceListener = mapSurfaceListener;
    }

    /**
     * Returns the map surface listener
     * 
     * @return the map surface listener
     */
    public MapSurfaceListener getMapSurfaceListener() {
        return mapSurfaceListener;
    }

    /**
     * Notifies that a double tap action was made
     * 
     * @param xScreen
     * The x axis coordinate
     * @param yScreen
     * The y axis coordinate
     */
    public void notifyActionDoubleTap(float xScreen, float yScreen) {
        mapSurfaceListener.notifyDoubleTap(xScreen, yScreen);
    }

    /**
     * Notifies that a cluster was tapped
     * 
     * @param clusterPois
     * THe list of place items contained in the cluster
     */
    public void notifyTapOnCluster(ArrayList<Place> clusterPois) {
        mapSurfaceListener.notifyTapOnCluster(clusterPois);
    }

    /**
     * Notifies that a POI was tapped
     * 
     * @param poi
     * The tapped POI
     * @param isPinTapped
     * indicates if a pin was tapped
     */
    public void notifyTapOnPOI(Place poi, boolean isPinTapped) {
        ForeverMapApplication mapApp = (ForeverMapApplication) context.getApplicationContext();

        // In onboard address browser mode, only taps on places in the current search results reach
        // the listener.
        if (!mapApp.isInOnboardAddressBrowserMode() || (mapApp.getSearchResults().values().contains(poi))) {
            mapSurfaceListener.notifyTapOnPOI(poi, false, isPinTapped, false);
        }

    }

    /**
     * Converts the specified longitude and latitude to the X and Y screen coordinates
     * 
     * @param lon
     * The longitude
     * @param lat
     * The latitude
     * @return
     * The X and Y screen coordinates
     */
    public double[] GPSToScreen(double lon, double lat) {
        return mapRenderer.gpstoscreen(lon, lat);
    }

    /**
     * Converts the specified X and Y coordinates to the current coordinates
     * 
     * @param x
     * The X coordinate in screen
     * @param y
     * The Y coordinate in screen
     * @return
     * The longitude and latitude
     */
    public double[] ScreenToGPS(double x, double y) {
        return mapRenderer.screentogps(x, y);

    }

    /**
     * Centers the map on the user's position at current zoom level
     * 
     * @param longitude
     * The current longitude
     * @param latitude
     * The current latitude
     */
    public void centerMapOnUserPosition(double longitude, double latitude) {
        mapRenderer.centeronuserposition(longitude, latitude);
        requestRender();
    }

    /**
     * Gets the viewport center coordinates
     * 
     * @return
     * The viewport center coordinates as Place object
     */
    public Place getViewportCenter() {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Place center = new Place();
        // Uses the full display size, not this view's size. Integer division drops half a pixel on
        // odd sizes.
        double[] coords = ScreenToGPS(display.getWidth() / 2, display.getHeight() / 2);

        center.setLongitude(coords[0]);
        center.setLatitude(coords[1]);
        center.addMercatorCoordinates((ForeverMapApplication) context.getApplicationContext());
        return center;
    }

    /**
     * Updates the temporary place when the user taps on an address
     * 
     * @param reverseGeocodedPlace
     * the reverse geocoded place
     */
    public void updateAfterReverseGeocoding(Place reverseGeocodedPlace) {
        ForeverMapApplication mapApp = (ForeverMapApplication) context.getApplicationContext();
        // set a new reverse geocoded temporary place
        reverseGeocodedPlace.setLatitude(temporaryPlace.getLatitude());
        reverseGeocodedPlace.setLongitude(temporaryPlace.getLongitude());
        temporaryPlace = reverseGeocodedPlace;
        temporaryPlace.addMercatorCoordinates(mapApp);
        temporaryPlace.setZoomLevel(mapApp);
        drawGreyPinOnMap(GREY_PIN_ICON_ID, temporaryPlace.getMercatorX(), temporaryPlace.getMercatorY());
        requestRender();

        notifyTapOnPOI(temporaryPlace, true);
    }

    /**
     * Sets the heading of the map
     * 
     * @param heading
     * The heading value
     * @param animated
     * Indicates if the map should have an animated transition
     */
    public void setMapHeading(float heading, boolean animated) {
        mapRenderer.setheading(heading, animated);
        requestRender();
    }

    /**
     * Sets the speed limit in city
     * 
     * @param speedLimit
     * The speed limit in km/h
     */
    public void setSpeedLimitInCity(double speedLimit) {
        mapRenderer.setspeedlimitincity(speedLimit);
    }

    /**
     * Sets the speed limit outside city
     * 
     * @param speedLimit
     * The speed limit in km/h
     */
    public void setSpeedLimitOutsideCity(double speedLimit) {
        mapRenderer.setspeedlimitoutsidecity(speedLimit);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    /**
     * Returns the MapRenderer associated to the SKMaps
     * 
     * @return
     * The MapRenderer
     */
    public MapRenderer getMapRenderer() {
        return mapRenderer;
    }

    /**
     * Adds a list of POIs to the map
     * 
     * @param ids
     * The id of the POIs
     * @param mercatorX
     * The X mercator coordinates
     * @param mercatorY
     * The Y mercator coordinates
     * @param internalTextureIDs
     * The internal texture ids
     * @param mapTextureIDs
     * The map texture ids
     * @param colors
     * The color strings in hex format
     * @param layers
     * the layers
     * @param priorities
     * the zoom priorities
     */
    public void addCustomPois(int[] ids, double[] mercatorX, double[] mercatorY, int[] internalTextureIDs, int[] mapTextureIDs,
            String[] colors, int[] layers, int[] priorities) {
        int[] zoomLevel = new int[ids.length];
        int[] clusterTextureIDs = new int[ids.length];
        int[] xPixels = new int[ids.length];
        int[] yPixels = new int[ids.length];

        for (int i = 0; i < ids.length; i++) {
            zoomLevel[i] = ZOOM_LEVEL_INDEPENDENT_MARKERS;
            // Every POI added this way uses the search result cluster texture, a 16 by 16 pixel
            // size and the zoom-independent level.
            clusterTextureIDs[i] = SEARCH_RESULTS_CLUSTER_TEXTURE_ID;
            xPixels[i] = 16;
            yPixels[i] = 16;
        }

        splitAndAddCustomPois(ids, mercatorX, mercatorY, internalTextureIDs, mapTextureIDs, clusterTextureIDs, colors, layers,
                priorities, zoomLevel, xPixels, yPixels);
        requestRender();
    }

    /**
     * Method used to delete the custom pois at the same position with the place to be drawn where the
     * latter has less priority and is found
     *
     * @param placeId
     * the place id to be deleted
     * @param mercatorX
     * the x mercator coordinate
     * @param mercatorY
     * the y mercator coordinate
     */
    private void deleteWeakerCustomPoisAtPosition(int placeId, double mercatorX, double mercatorY) {
        ForeverMapApplication app = (ForeverMapApplication) ((Activity) getContext()).getApplication();
        List<Integer> idsAtSamePos = app.getCustomPoiIdsForPosition(mercatorX, mercatorY);
        if (idsAtSamePos != null) {
            // Deletes every id registered at that position, whatever its priority; placeId itself
            // does not affect which ids are removed.
            for (int poiId : idsAtSamePos) {
                mapRenderer.deletecustompoi(poiId);
            }
        }
    }

    /**
     * Method used to draw the custom poi with the strongest priority of the remaining custom pois found
     * at the same place as the one be deleted to be still accessible
     *
     * @param deletedPoiId
     * the id to be deleted
     */
    private void drawBackStrongestPoiAtSamePosition(int deletedPoiId) {
        // Only ids from 7 up to 99,999,999 are redrawn here; by the ranges in drawPlaceWithId,
        // these are favorites and address results. Pin ids below 7 and recent ids from 100,000,000
        // up are left deleted.
        if (deletedPoiId >= 7 && deletedPoiId < 100000000) {
            ForeverMapApplication app = (ForeverMapApplication) ((Activity) getContext()).getApplication();
            Place deletedPlace = app.getPlaceForId(deletedPoiId);
            List<Integer> idsAtSamePos = app.getCustomPoiIdsForPosition(deletedPlace.getMercatorX(), deletedPlace.getMercatorY());
            if ((idsAtSamePos != null) && (!idsAtSamePos.isEmpty())) {
                // Index 0 is taken as the strongest. If the deleted id was that one, the next one
                // is drawn; otherwise index 0 is drawn again.
                if (deletedPoiId == idsAtSamePos.get(0)) {
                    if (idsAtSamePos.size() > 1) {
                        drawPlaceWithId(idsAtSamePos.get(1));
                    }
                }
                else {
                    drawPlaceWithId(idsAtSamePos.get(0));
                }
            }
        }
    }

    /**
     * Allows to draw a favorite, address or recent item point already registered in the application
     * by holding the position of its id
     *
     * @param id
     * the place id
     */
    public void drawPlaceWithId(int id) {
        ForeverMapApplication app = (ForeverMapApplication) ((Activity) getContext()).getApplication();
        if (app.getPlaceForId(id) != null) {
            Place placeToDraw = app.getPlaceForId(id);
            // Id ranges pick the marker style: 7 to 49,999,999 are favorites, 50,000,000 to
            // 99,999,999 are address results, and 100,000,000 up are recents. Ids below 7 draw
            // nothing.
            if ((id >= 7) && (id < 50000000)) {
                mapRenderer.addcustompoi(id, placeToDraw.getMercatorX(), placeToDraw.getMercatorY(), FAVORITES_ICON_TYPE, 0,
                        FAVORITE_CLUSTER_TEXTURE_ID, "FFFFFFFF", 1, 1, ZOOM_LEVEL_INDEPENDENT_MARKERS, 16, 16);
            }
            else if ((id >= 50000000) && (id < 100000000)) {
                int mapTextureId;
                // Type 0 uses the generic texture. Any other type must be a key of placeTypes, or
                // the lookup yields null.
                if (placeToDraw.getCategoryID() == 0) {
                    mapTextureId = GENERIC_TYPE;
                }
                else {
                    mapTextureId = placeTypes.get(placeToDraw.getCategoryID()).getTextureId();
                }
                mapRenderer.addcustompoi(id, placeToDraw.getMercatorX(), placeToDraw.getMercatorY(), ADDRESS_ICON_TYPE,
                        mapTextureId, SEARCH_RESULTS_CLUSTER_TEXTURE_ID, WHITE_COLOR, 0, 3,
                        ZOOM_LEVEL_INDEPENDENT_MARKERS, 10, 10);
            }
            else if (id >= 100000000) {
                int i;

                if (placeToDraw.getCategoryID() == 0) {
                    i = GENERIC_TYPE;
                }
                else {
                    i = placeTypes.get(placeToDraw.getCategoryID()).getTextureId();
                }
                // Unlike the other two ranges, recents keep their own zoom level instead of the
                // zoom-independent one.
                mapRenderer.addcustompoi(id, placeToDraw.getMercatorX(), placeToDraw.getMercatorY(), RECENT_ICON_TYPE, i,
                        RECENT_CLUSTER_TEXTURE_ID, BLUE_COLOR, 0, 2, placeToDraw.getZoomLevel(), 16, 16);
            }
        }
    }

    /**
     * Adds a package to be downloaded
     * 
     * @param serverUrl
     * the package location
     * @param packageCode
     * the package code
     * @param mapVersion
     * The map version
     * @return the result reported by the renderer
     */
    public boolean addDownloadPackage(String serverUrl, String packageCode, int mapVersion) {
        return mapRenderer.addpackage(serverUrl, packageCode, mapVersion);
    }

    /**
     * Sets the map in online or offline mode
     * 
     * @param isOnline
     * The online/offline mode
     */
    public void setOnlineMode(boolean isOnline) {
        mapRenderer.setonline(isOnline);
        requestRender();
    }

    /**
     * Sets the proxy server to be used for the internet connection.
     * 
     * @param ip
     * the IP of the proxy server
     * @param port
     * the port to be used
     * @return {@code true} if the proxy is set
     */
    public boolean setProxy(String ip, int port) {
        return mapRenderer.setproxy(0, ip, port);
    }

    /**
     * Allows to enable/disable the proxy configuration
     * 
     * @param enable
     * indicates if proxy should be enabled
     */
    public void enableProxy(boolean enable) {
        mapRenderer.enableproxy(0, enable);
    }

    /**
     * Deletes the POIs with the specified ids
     * 
     * @param ids
     * The ids of the POIs to be deleted
     */
    public void deleteCustomPois(int[] ids) {
        // Same chunking as splitAndAddCustomPois. For example, 1000 ids give 2 calls of 450 and
        // one call of 100; an empty array makes no renderer call.
        int nbChunks = ids.length / CHUNK_SIZE;
        int[] idsChunk = new int[CHUNK_SIZE];
        for (int i = 0; i < nbChunks; i++) {
            // One buffer is refilled for each full chunk; the remainder below gets its own array
            // sized to fit.
            System.arraycopy(ids, i * CHUNK_SIZE, idsChunk, 0, CHUNK_SIZE);
            mapRenderer.deletecustompois(idsChunk);
        }

        int remaningElementsSize = ids.length - nbChunks * CHUNK_SIZE;
        if (remaningElementsSize > 0) {
            idsChunk = new int[remaningElementsSize];
            System.arraycopy(ids, nbChunks * CHUNK_SIZE, idsChunk, 0, remaningElementsSize);
            mapRenderer.deletecustompois(idsChunk);
        }
        // draw the custom pois which still are at the same place after the deleted pois
        if (!NavigationWorkflow.PRE_NAVIGATION_MODE && !NavigationWorkflow.DRIVE_MODE) {
            // Runs once per deleted id after all the renderer deletions, so a surviving POI at the
            // same spot can be drawn back in place of a deleted stronger one.
            for (int deletedPoiId : ids) {
                drawBackStrongestPoiAtSamePosition(deletedPoiId);
            }
        }
    }

    /**
     * Deletes the POI with the specified id
     * 
     * @param id
     * the poi id to be deleted
     */
    public void deleteCustomPoi(int id) {
        mapRenderer.deletecustompoi(id);

        // draw the custom pois which still are at the same place after the deleted pois
        // considering that the navigation is not in progress
        if (!NavigationWorkflow.PRE_NAVIGATION_MODE && !NavigationWorkflow.DRIVE_MODE) {
            drawBackStrongestPoiAtSamePosition(id);
        }

    }

    /**
     * Deletes a package from the list of packages to be downloaded.
     * 
     * @param packageCode
     * The code of the package to be deleted
     */
    public void deletePackage(String packageCode) {
        mapRenderer.deletepackage(packageCode);
    }

    /**
     * Moves the map center to the user's position
     */
    public void centerMapOnPOsition() {
        mapRenderer.centeronposition();
        requestRender();
    }

    /**
     * Deletes the routes which were calculated
     */
    public void clearRoute() {

        // Passing false here, unlike true in deleteAlternativeRoutes, selects which routes the
        // renderer clears.
        mapRenderer.clearroutes(false);
        requestRender();
    }

    /**
     * Draws a blue pin at a specific position
     * 
     * @param mercatorX
     * the position X of the place
     * @param mercatorY
     * the position Y of the place
     */
    public void drawBluePinOnMap(double mercatorX, double mercatorY) {
        mapRenderer.addcustompoi(BLUE_PIN_ICON_ID, mercatorX, mercatorY, BLUE_PIN_TYPE, 0, 0, BLUE_COLOR, 1, 4,
                ZOOM_LEVEL_INDEPENDENT_MARKERS, 32, 32);
        requestRender();
    }

    /**
     * Draws a grey pin at a specific position
     * 
     * @param id
     * the id of the place
     * @param mercatorX
     * the position X of the place
     * @param mercatorY
     * the position Y of the place
     */
    public void drawGreyPinOnMap(int id, double mercatorX, double mercatorY) {
        mapRenderer.addcustompoi(id, mercatorX, mercatorY, GREY_PIN_TYPE, 0, 0, BLUE_COLOR, 1, 4, ZOOM_LEVEL_INDEPENDENT_MARKERS, 32,
                32);
        requestRender();
    }

    /**
     * Draws all the places saved as favorites
     */
    public void drawAllFavorites() {
        ForeverMapApplication mapApp = ((ForeverMapApplication) ((Activity) context).getApplication());
        int[] ids = new int[mapApp.getFavorites().size()];
        double[] longitudes = new double[mapApp.getFavorites().size()];
        double[] latitudes = new double[mapApp.getFavorites().size()];
        int count = 0;

        for (Map.Entry<Integer, RecentFavoriteItem> entry : mapApp.getFavorites().entrySet()) {
            ids[count] = entry.getKey();
            // The arrays named for longitude and latitude hold mercator X and Y, which is what
            // drawFavoritesOnMap expects.
            longitudes[count] = entry.getValue().getPlace().getMercatorX();
            latitudes[count] = entry.getValue().getPlace().getMercatorY();
            count++;
        }
        drawFavoritesOnMap(ids, longitudes, latitudes);
    }

    /**
     * Draws all the places saved as recents
     */
    public void drawAllRecents() {
        ForeverMapApplication mapApp = ((ForeverMapApplication) ((Activity) context).getApplication());
        int[] ids = new int[mapApp.getRecents().size()];
        double[] longitudes = new double[mapApp.getRecents().size()];
        double[] latitudes = new double[mapApp.getRecents().size()];
        int[] mapTextureIds = new int[mapApp.getRecents().size()];
        int[] zoomLevels = new int[mapApp.getRecents().size()];
        int count = 0;
        HashMap<Integer, SKPOIData> placeTypes = mapApp.getPlaceTypesDAO().getAllPlaceType();
        SKPOIData placeType;
        for (Map.Entry<Integer, RecentFavoriteItem> entry : mapApp.getRecents().entrySet()) {
            ids[count] = entry.getKey();
            longitudes[count] = entry.getValue().getPlace().getMercatorX();
            latitudes[count] = entry.getValue().getPlace().getMercatorY();
            placeType = placeTypes.get(entry.getValue().getPlace().getCategoryID());
            // Types missing from the table fall back to the generic texture.
            mapTextureIds[count] = (placeType == null ? GENERIC_TYPE : placeType.getTextureId());
            zoomLevels[count] = entry.getValue().getPlace().getZoomLevel();
            count++;
        }
        drawRecentsOnMap(ids, longitudes, latitudes, mapTextureIds, zoomLevels);
    }

    /**
     * Draws a favorite one Point
     *
     * @param id
     * The id of the POI
     * @param mercatorX
     * The X mercator coordinates
     * @param mercatorY
     * The Y mercator coordinates
     */
    public void drawFavoriteOnMap(int id, double mercatorX, double mercatorY) {
        // Favorites clear whatever is at their position first, with no strength check, because
        // they hold the strongest id range.
        deleteWeakerCustomPoisAtPosition(id, mercatorX, mercatorY);
        mapRenderer.addcustompoi(id, mercatorX, mercatorY, MapSurfaceView.FAVORITES_ICON_TYPE, 0,
                MapSurfaceView.FAVORITE_CLUSTER_TEXTURE_ID, "FFFFFFFF", 1, 1,
                MapSurfaceView.ZOOM_LEVEL_INDEPENDENT_MARKERS, 16, 16);
        requestRender();
    }

    /**
     * Draws a recent one point
     *
     * @param id
     * The id of the POI
     * @param mercatorX
     * The X mercator coordinates
     * @param mercatorY
     * The Y mercator coordinates
     * @param mapTextureId
     * the texture id of the recent place
     * @param zoomLevel
     * the zoom level of the recent place
     */
    public void drawRecentOnMap(int id, double mercatorX, double mercatorY, int mapTextureId, int zoomLevel) {
        ForeverMapApplication app = ((ForeverMapApplication) ((Activity) context).getApplication());
        // The id must be a key of the recents map. The strength check uses the stored place
        // position, not the mercatorX/mercatorY arguments.
        Place recPoi = app.getRecents().get(id).getPlace();
        Place strongestPoiAtSamePos = app.getStrongestCustomPoiDrawnAt(recPoi.getMercatorX(), recPoi.getMercatorY());
        // Same rule as splitAndAddCustomPois: the recent is drawn only if no lower id is already
        // drawn at that spot.
        if ((strongestPoiAtSamePos == null) || (id <= strongestPoiAtSamePos.getPlaceId())) {
            mapRenderer.addcustompoi(id, mercatorX, mercatorY, MapSurfaceView.RECENT_ICON_TYPE, mapTextureId,
                    MapSurfaceView.RECENT_CLUSTER_TEXTURE_ID, MapSurfaceView.BLUE_COLOR, 0, 2, zoomLevel, 16, 16);
            requestRender();
        }
    }

    /**
     * Draws a list of favorites
     * 
     * @param ids
     * The id of the POIs
     * @param mercatorX
     * The X mercator coordinates
     * @param mercatorY
     * The Y mercator coordinates
     */
    public void drawFavoritesOnMap(int[] ids, double[] mercatorX, double[] mercatorY) {
        int[] mapTextureIDs = new int[ids.length];
        String[] colors = new String[ids.length];
        int[] layers = new int[ids.length];
        int[] prios = new int[ids.length];
        int[] textureIDs = new int[ids.length];
        int[] zoomLevels = new int[ids.length];
        int[] clusterTextureIds = new int[ids.length];
        int[] xPixels = new int[ids.length];
        int[] yPixels = new int[ids.length];
        for (int i = 0; i < ids.length; i++) {
            textureIDs[i] = MapSurfaceView.FAVORITES_ICON_TYPE;
            mapTextureIDs[i] = 0;
            colors[i] = "FFFFFFFF";
            layers[i] = 1;
            prios[i] = 1;
            zoomLevels[i] = MapSurfaceView.ZOOM_LEVEL_INDEPENDENT_MARKERS;
            clusterTextureIds[i] = FAVORITE_CLUSTER_TEXTURE_ID;
            xPixels[i] = 16;
            yPixels[i] = 16;
        }
        splitAndAddCustomPois(ids, mercatorX, mercatorY, textureIDs, mapTextureIDs, clusterTextureIds, colors, layers, prios,
                zoomLevels, xPixels, yPixels);
        requestRender();
    }

    /**
     * Draws a list of recents
     * 
     * @param ids
     * The id of the POIs
     * @param mercatorX
     * The X mercator coordinates
     * @param mercatorY
     * The Y mercator coordinates
     * @param mapTextureIds
     * the texture id of the POIs
     * @param zoomLevels
     * The zoom level of the POIs where the recents icons gets visible
     */
    public void drawRecentsOnMap(int[] ids, double[] mercatorX, double[] mercatorY, int[] mapTextureIds, int[] zoomLevels) {
        String[] colors = new String[ids.length];
        int[] layers = new int[ids.length];
        int[] prios = new int[ids.length];
        int[] textureIDs = new int[ids.length];
        int[] clusterTextureIds = new int[ids.length];
        int[] xPixels = new int[ids.length];
        int[] yPixels = new int[ids.length];
        for (int i = 0; i < ids.length; i++) {
            textureIDs[i] = RECENT_ICON_TYPE;
            colors[i] = BLUE_COLOR;
            layers[i] = 0;
            prios[i] = 2;
            clusterTextureIds[i] = RECENT_CLUSTER_TEXTURE_ID;
            xPixels[i] = 16;
            yPixels[i] = 16;
        }
        splitAndAddCustomPois(ids, mercatorX, mercatorY, textureIDs, mapTextureIds, clusterTextureIds, colors, layers, prios,
                zoomLevels, xPixels, yPixels);
        requestRender();
    }

    /**
     * Deletes all the search results
     * 
     * @param deleteCategorySearchResults
     * true if the category search results should be deleted too
     */
    public void clearSearchResults(boolean deleteCategorySearchResults) {
        ForeverMapApplication app = ((ForeverMapApplication) ((Activity) context).getApplication());
        // The ids are collected before the maps are cleared, because deleteCustomPois looks places
        // up while redrawing survivors.
        int[] ids = new int[app.getSearchResults().size()];
        int count = 0;
        for (Integer id : app.getSearchResults().keySet()) {
            ids[count++] = id;
        }
        app.clearSearchResultsFromCustomPois();
        deleteCustomPois(ids);
        requestRender();
        if (deleteCategorySearchResults) {
            app.getCategorySearchResults().clear();
        }
        app.getSearchResults().clear();
        // A set flag is consumed once and keeps the full result list. Otherwise the full list is
        // cleared too.
        if (GeneralListActivity.limitationWasNeeded) {
            GeneralListActivity.limitationWasNeeded = false;
        }
        else {
            GeneralListActivity.allSearchResults.clear();
        }
    }

    /**
     * Hides the custom pois added to the map
     */
    public void hideCustomPois() {
        ForeverMapApplication app = ((ForeverMapApplication) ((Activity) context).getApplication());
        if (temporaryPlace != null) {
            // The grey pin is removed but temporaryPlace is kept, so showCustomPois can draw it
            // again.
            deleteCustomPoi(MapSurfaceView.GREY_PIN_ICON_ID);
        }
        int[] ids = new int[app.getRecents().size()];
        int count = 0;
        for (int id : app.getRecents().keySet()) {
            ids[count++] = id;
        }
        deleteCustomPois(ids);
        ids = new int[app.getFavorites().size()];
        count = 0;
        for (int id : app.getFavorites().keySet()) {
            ids[count++] = id;
        }
        deleteCustomPois(ids);
    }

    /**
     * Shows the custom pois added to the map
     */
    public void showCustomPois() {
        if (temporaryPlace != null) {
            drawGreyPinOnMap(MapSurfaceView.GREY_PIN_ICON_ID, temporaryPlace.getMercatorX(), temporaryPlace.getMercatorY());
        }
        // Recents are drawn before favorites. The favorites pass then removes any recent at a
        // shared position, because favorites have lower ids.
        drawAllRecents();
        drawAllFavorites();
    }

    /**
     * Draws all the search results
     */
    public void drawSearchResultsOnMap() {
        ForeverMapApplication app = ((ForeverMapApplication) ((Activity) context).getApplication());
        HashMap<Integer, SKPOIData> placeTypes = app.getPlaceTypesDAO().getAllPlaceType();
        SKPOIData placeType;
        int[] ids = new int[app.getSearchResults().size()];
        int[] types = new int[app.getSearchResults().size()];
        double[] mercatorX = new double[app.getSearchResults().size()];
        double[] mercatorY = new double[app.getSearchResults().size()];
        int[] priorities = new int[app.getSearchResults().size()];
        int count = 0;
        String[] colors = new String[app.getSearchResults().size()];
        int[] layers = new int[app.getSearchResults().size()];
        int[] mapTextureIDs = new int[app.getSearchResults().size()];
        for (Map.Entry<Integer, Place> entry : app.getSearchResults().entrySet()) {
            ids[count] = entry.getKey();
            types[count] = ADDRESS_ICON_TYPE;
            mercatorY[count] = entry.getValue().getMercatorY();
            mercatorX[count] = entry.getValue().getMercatorX();
            priorities[count] = 3;
            colors[count] = WHITE_COLOR;
            layers[count] = 0;
            placeType = placeTypes.get(entry.getValue().getCategoryID());
            // Types missing from the table fall back to the generic texture.
            mapTextureIDs[count] = (placeType == null ? GENERIC_TYPE : placeType.getTextureId());
            count++;
        }
        addCustomPois(ids, mercatorX, mercatorY, types, mapTextureIDs, colors, layers, priorities);
    }

    /**
     * Splits the specified POIs into more if it is case and adds them to the map
     * 
     * @param ids
     * The ids of the POIs to be added
     * @param mercatorX
     * the mercator x coordinates of the marker
     * @param mercatorY
     * the mercator Y coordinates of the marker
     * @param textureIDs
     * the internal texture elements
     * @param mapTextureIDs
     * the external texture elements
     * @param clusterTextureId
     * the texture id for the cluster
     * @param colors
     * the colors of the marker
     * @param layers
     * the layer priorities
     * @param groups
     * the gorups priority
     * @param zoomLevels
     * the zoom levels
     * @param xPixels
     * the x size of the marker
     * @param yPixels
     * the y size of the marker
     */
    private void splitAndAddCustomPois(int[] ids, double[] mercatorX, double[] mercatorY, int[] textureIDs, int[] mapTextureIDs,
            int[] clusterTextureId, String[] colors, int[] layers, int[] groups, int[] zoomLevels, int[] xPixels, int[] yPixels) {
        List<Integer> idList = new ArrayList<Integer>();
        List<Double> mercatorXList = new ArrayList<Double>();
        List<Double> mercatorYList = new ArrayList<Double>();
        List<Integer> textureIDList = new ArrayList<Integer>();
        List<Integer> mapTextureIDList = new ArrayList<Integer>();
        List<String> colorsList = new ArrayList<String>();
        List<Integer> layersList = new ArrayList<Integer>();
        List<Integer> prioList = new ArrayList<Integer>();
        List<Integer> zoomList = new ArrayList<Integer>();
        List<Integer> clusterTextureIDList = new ArrayList<Integer>();
        List<Integer> xPixelsList = new ArrayList<Integer>();
        List<Integer> yPixelsList = new ArrayList<Integer>();
        ForeverMapApplication app = ((ForeverMapApplication) ((Activity) getContext()).getApplication());
        // check the custom pois priority which should be drawn on map
        for (int i = 0; i < ids.length; i++) {
            Place strongestPoiAtSamePos = app.getStrongestCustomPoiDrawnAt(mercatorX[i], mercatorY[i]);
            // Lower ids win at a shared position: an item is sent only when nothing stronger is
            // drawn there, or when its id is not above the strongest drawn id. With the id ranges
            // used in drawPlaceWithId, favorites beat search results and search results beat
            // recents.
            if ((strongestPoiAtSamePos == null) || (ids[i] <= strongestPoiAtSamePos.getPlaceId())) {
                idList.add(ids[i]);
                mercatorXList.add(mercatorX[i]);
                mercatorYList.add(mercatorY[i]);
                textureIDList.add(textureIDs[i]);
                mapTextureIDList.add(mapTextureIDs[i]);
                colorsList.add(colors[i]);
                layersList.add(layers[i]);
                prioList.add(groups[i]);
                zoomList.add(zoomLevels[i]);
                clusterTextureIDList.add(clusterTextureId[i]);
                xPixelsList.add(xPixels[i]);
                yPixelsList.add(yPixels[i]);
                // Every custom POI the application lists at this position is removed before the
                // batch is added below, so the kept item is not stacked on top of weaker ones.
                deleteWeakerCustomPoisAtPosition(ids[i], mercatorX[i], mercatorY[i]);
            }
        }
        // The parallel lists stay index-aligned because every field is added in the same branch;
        // the arrays built from them must keep that alignment for the chunk copies.
        int[] idsToSplit = ForeverMapUtils.convertIntegers(idList);
        double[] mercatorXsToSplit = ForeverMapUtils.convertDoubles(mercatorXList);
        double[] mercatorYsToSplit = ForeverMapUtils.convertDoubles(mercatorYList);
        int[] textureIDsToSplit = ForeverMapUtils.convertIntegers(textureIDList);
        int[] mapTextureIDsToSplit = ForeverMapUtils.convertIntegers(mapTextureIDList);
        String[] colorsToSplit = colorsList.toArray(new String[0]);
        int[] layersToSplit = ForeverMapUtils.convertIntegers(layersList);
        int[] priosToSplit = ForeverMapUtils.convertIntegers(prioList);
        int[] zoomLevelsToSplit = ForeverMapUtils.convertIntegers(zoomList);
        int[] clusterTextureIDsToSplit = ForeverMapUtils.convertIntegers(clusterTextureIDList);
        int[] xPixelsToSplit = ForeverMapUtils.convertIntegers(xPixelsList);
        int[] yPixelsToSplit = ForeverMapUtils.convertIntegers(yPixelsList);

        // The renderer takes at most CHUNK_SIZE markers per call. For example, 1000 kept items
        // give 2 full chunks of 450 and a remainder of 100.
        int nbChunks = idsToSplit.length / CHUNK_SIZE;

        // These buffers are filled again for every full chunk, so each addcustompois call sees
        // only the current slice.
        double[] latitudesChunk = new double[CHUNK_SIZE];
        double[] longitudesChunck = new double[CHUNK_SIZE];
        int[] idsChunk = new int[CHUNK_SIZE];
        int[] textureIDsChunk = new int[CHUNK_SIZE];
        int[] mapTextureIDsChunk = new int[CHUNK_SIZE];
        int[] clusterTextureIdChunk = new int[CHUNK_SIZE];
        int[] layersChunk = new int[CHUNK_SIZE];
        int[] groupsChunk = new int[CHUNK_SIZE];
        int[] zoomLevelsChunk = new int[CHUNK_SIZE];
        int[] xPixelsChunk = new int[CHUNK_SIZE];
        int[] yPixelsChunk = new int[CHUNK_SIZE];
        String[] colorsChunk = new String[CHUNK_SIZE];

        for (int i = 0; i < nbChunks; i++) {
            System.arraycopy(idsToSplit, i * CHUNK_SIZE, idsChunk, 0, CHUNK_SIZE);
            System.arraycopy(mercatorXsToSplit, i * CHUNK_SIZE, longitudesChunck, 0, CHUNK_SIZE);
            System.arraycopy(mercatorYsToSplit, i * CHUNK_SIZE, latitudesChunk, 0, CHUNK_SIZE);
            System.arraycopy(textureIDsToSplit, i * CHUNK_SIZE, textureIDsChunk, 0, CHUNK_SIZE);
            System.arraycopy(mapTextureIDsToSplit, i * CHUNK_SIZE, mapTextureIDsChunk, 0, CHUNK_SIZE);
            System.arraycopy(clusterTextureIDsToSplit, i * CHUNK_SIZE, clusterTextureIdChunk, 0, CHUNK_SIZE);
            System.arraycopy(colorsToSplit, i * CHUNK_SIZE, colorsChunk, 0, CHUNK_SIZE);
            System.arraycopy(layersToSplit, i * CHUNK_SIZE, layersChunk, 0, CHUNK_SIZE);
            System.arraycopy(priosToSplit, i * CHUNK_SIZE, groupsChunk, 0, CHUNK_SIZE);
            System.arraycopy(zoomLevelsToSplit, i * CHUNK_SIZE, zoomLevelsChunk, 0, CHUNK_SIZE);
            System.arraycopy(xPixelsToSplit, i * CHUNK_SIZE, xPixelsChunk, 0, CHUNK_SIZE);
            System.arraycopy(yPixelsToSplit, i * CHUNK_SIZE, yPixelsChunk, 0, CHUNK_SIZE);
            mapRenderer.addcustompois(idsChunk, longitudesChunck, latitudesChunk, textureIDsChunk, mapTextureIDsChunk,
                    clusterTextureIdChunk, colorsChunk, layersChunk, groupsChunk, zoomLevelsChunk, xPixelsChunk, yPixelsChunk);
        }
        // The last partial chunk gets arrays of exactly the remaining size, so no stale entries
        // from an earlier chunk are sent. Nothing is sent when the count divides evenly or is
        // zero.
        int remaningElementsSize = idsToSplit.length - nbChunks * CHUNK_SIZE;
        if (remaningElementsSize > 0) {
            latitudesChunk = new double[remaningElementsSize];
            longitudesChunck = new double[remaningElementsSize];
            idsChunk = new int[remaningElementsSize];
            textureIDsChunk = new int[remaningElementsSize];
            mapTextureIDsChunk = new int[remaningElementsSize];
            clusterTextureIdChunk = new int[remaningElementsSize];
            layersChunk = new int[remaningElementsSize];
            groupsChunk = new int[remaningElementsSize];
            zoomLevelsChunk = new int[remaningElementsSize];
            xPixelsChunk = new int[remaningElementsSize];
            yPixelsChunk = new int[remaningElementsSize];
            colorsChunk = new String[remaningElementsSize];

            System.arraycopy(idsToSplit, nbChunks * CHUNK_SIZE, idsChunk, 0, remaningElementsSize);
            System.arraycopy(mercatorXsToSplit, nbChunks * CHUNK_SIZE, longitudesChunck, 0, remaningElementsSize);
            System.arraycopy(mercatorYsToSplit, nbChunks * CHUNK_SIZE, latitudesChunk, 0, remaningElementsSize);
            System.arraycopy(textureIDsToSplit, nbChunks * CHUNK_SIZE, textureIDsChunk, 0, remaningElementsSize);
            System.arraycopy(mapTextureIDsToSplit, nbChunks * CHUNK_SIZE, mapTextureIDsChunk, 0, remaningElementsSize);
            System.arraycopy(clusterTextureIDsToSplit, nbChunks * CHUNK_SIZE, clusterTextureIdChunk, 0, remaningElementsSize);
            System.arraycopy(colorsToSplit, nbChunks * CHUNK_SIZE, colorsChunk, 0, remaningElementsSize);
            System.arraycopy(layersToSplit, nbChunks * CHUNK_SIZE, layersChunk, 0, remaningElementsSize);
            System.arraycopy(priosToSplit, nbChunks * CHUNK_SIZE, groupsChunk, 0, remaningElementsSize);
            System.arraycopy(zoomLevelsToSplit, nbChunks * CHUNK_SIZE, zoomLevelsChunk, 0, remaningElementsSize);
            System.arraycopy(xPixelsToSplit, nbChunks * CHUNK_SIZE, xPixelsChunk, 0, remaningElementsSize);
            System.arraycopy(yPixelsToSplit, nbChunks * CHUNK_SIZE, yPixelsChunk, 0, remaningElementsSize);
            mapRenderer.addcustompois(idsChunk, longitudesChunck, latitudesChunk, textureIDsChunk, mapTextureIDsChunk,
                    clusterTextureIdChunk, colorsChunk, layersChunk, groupsChunk, zoomLevelsChunk, xPixelsChunk, yPixelsChunk);
        }
    }

    /**
     * draws the star point on map
     * 
     * @param mercatorX
     * x position in mercator
     * @param mercatorY
     * y position in mercator
     */
    public void drawStartPoint(double mercatorX, double mercatorY) {
        // Neither this method nor drawDestinationPoint requests a render, so the caller must
        // trigger one.
        mapRenderer.addcustompoi(GREEN_PIN_ICON_ID, mercatorX, mercatorY, START_PIN_TYPE, 0, 0, BLUE_COLOR, 1, 4,
                ZOOM_LEVEL_INDEPENDENT_MARKERS, 32, 32);
    }

    /**
     * draws the destination point on map
     * 
     * @param mercatorX
     * x position in mercator
     * @param mercatorY
     * y position in mercator
     */
    public void drawDestinationPoint(double mercatorX, double mercatorY) {
        mapRenderer.addcustompoi(RED_PIN_ICON_ID, mercatorX, mercatorY, DESTINATION_PIN_TYPE, 0, 0, BLUE_COLOR, 1, 4,
                ZOOM_LEVEL_INDEPENDENT_MARKERS, 32, 32);
    }

    /**
     * Draws a grey pin at a specific position
     * 
     * @param temporaryPlace
     * the temporary place to draw
     */
    public void drawTemporaryPlace(Place temporaryPlace) {
        // The old grey pin is removed before the field changes, so at most one grey pin exists at
        // a time.
        deleteCustomPoi(GREY_PIN_ICON_ID);
        this.temporaryPlace = temporaryPlace;
        ((ForeverMapApplication) ((Activity) context).getApplication()).setPlace(null);
        drawGreyPinOnMap(GREY_PIN_ICON_ID, temporaryPlace.getMercatorX(), temporaryPlace.getMercatorY());
    }

    /**
     * Sets the temporary place that was tapped by the user.
     * 
     * @param temporaryPlace
     * The temporary place that was tapped by the user
     */
    public void setTemporaryPlace(Place temporaryPlace) {
        this.temporaryPlace = temporaryPlace;
    }

    /**
     * Returns the temporary place
     * 
     * @return
     * The temporary place
     */
    public Place getTemporaryPlace() {
        return temporaryPlace;
    }

    /**
     * Called when the calculation process of a route finished
     * 
     * @param status
     * The status code of the calculated route
     * @param distanceRouteTo
     * the route distance
     * @param routeETA
     * the route estimated time of arrival
     */
    public void notifyRouteDrawingFinished(int status, int distanceRouteTo, int routeETA) {
        mapSurfaceListener.notifyRouteDrawingFinished(status, distanceRouteTo, routeETA);
    }

    /**
     * Gets the list of addresses per country + state + city + street + house number combination.
     * 
     * @param countryCode
     * The code of the country
     * @param stateName
     * The name of the state/region
     * @param cityName
     * The name of the city
     * @param streetName
     * The name of the street
     * @param houseNumber
     * The house number
     * @param caretPosition
     * The autocomplete level
     */
    public void getAutocompleteResults(String countryCode, String stateName, String cityName, String streetName, String houseNumber,
            int caretPosition) {
        // The result cap is shared renderer state, so each search sets its own cap first: 10 for
        // autocomplete and multi-step, 21 for local and one-line, 65000 for category searches.
        mapRenderer.setsearchmaxresultnumber(MAX_ADDRESS_SEARCH_RESULTS);
        mapRenderer.getautocompletelist(countryCode, stateName, cityName, streetName, houseNumber, caretPosition);
    }

    /**
     * A package download failed
     */
    public void notifyDownloadFail() {
        mapSurfaceListener.notifyDownloadFail();
    }

    /**
     * Map tiles download started
     */
    public void notifyDownloadTiles() {
        mapSurfaceListener.notifyDownloadTiles();
    }

    /**
     * Notifies that downloading tiles from all the packages finished
     */
    public void notifyDownloadTilesFinished() {
        mapSurfaceListener.notifyDownloadTilesFinished();
    }

    /**
     * The map cache limit in Bytes is set
     * 
     * @param bytesLimit
     * the cache limit in bytes
     */
    public void setCacheLimit(long bytesLimit) {
        mapRenderer.setcachelimit(bytesLimit);
    }

    /**
     * Deletes all the map cached data
     */
    public void deleteAllMapCached() {
        mapRenderer.deleteallcache();
    }

    /**
     * Deletes map cached data older than the given time
     * 
     * @param milliseconds
     * the age limit
     */
    public void deleteMapCacheOlderThan(long milliseconds) {
        mapRenderer.deletecacheolderthan(milliseconds);
    }

    /**
     * Enables or disables the 3D building model drawing
     * 
     * @param visible
     * indicates if the buildings are shown
     */
    public void show3dbuildings(boolean visible) {
        mapRenderer.show3dbuildings(visible);
        requestRender();
    }

    /**
     * Sets maps popup for close and navigate to
     * 
     * @param mapPopup
     * the map popup
     */
    public void setMapPopup(OverlayItem mapPopup) {
        this.mapPopup = mapPopup;
    }

    // Pinch to zoom functionality ---------------------------------------------------->
    public boolean onScale(ScaleGestureDetector detector) {

        if (NavigationWorkflow.DRIVE_MODE && !NavigationWorkflow.PANNING_MODE && !NavigationWorkflow.OVERVIEW_MODE
                && !NavigationWorkflow.SETTINGS_MODE && !NavigationWorkflow.ROUTE_INFO_MODE
                && !NavigationWorkflow.ROADBLOCK_MODE && !(NavigationWorkflow.MAIN_REPORT_MODE)) {

            // In plain drive mode the first pinch only switches to panning mode and does not zoom.
            // Zooming starts once panning mode is active.
            NavigationWorkflow.getInstance().startPanningMode();
            return true;
        }
        else if (!NavigationWorkflow.OVERVIEW_MODE) {
            float scaleFactor = detector.getScaleFactor();

            // On this one device model, a boost is added to zoom-in factors and subtracted from
            // zoom-out factors. For example, a first factor of 1.02 becomes 1.07.
            if (Build.MODEL.equals("Nexus 4")) {
                if (scaleFactor > 1) {
                    scaleFactor += mScaleCounter;
                }
                else {
                    scaleFactor -= mScaleCounter;
                }

                // Count the zoom for the nexus device
                if (mScaleCounter > 0) {
                    mScaleCounter -= 0.003f;
                }
                else {
                    mScaleCounter = 0;
                }
            }

            mapRenderer.zoom(scaleFactor);
            return true;
        }
        // In overview mode pinches are ignored, and returning false tells the detector the event
        // was not consumed.
        return false;
    }

    public boolean onScaleBegin(ScaleGestureDetector detector) {

        mLastSpan = detector.getCurrentSpan();
        // Resets the boost used in onScale for each new pinch.
        mScaleCounter = 0.05f;
        return true;
    }

    public void onScaleEnd(ScaleGestureDetector detector) {
    }

    // Gesture handling ---------------------------------------------------->

    private class GestureDetectorListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

            if (NavigationWorkflow.PRE_NAVIGATION_MODE) {
                NavigationWorkflow.getInstance().stopCounterForMainDriveScreen();
            }
            boolean singleFinger = true;
            if (e1.getPointerCount() > 1 || e2.getPointerCount() > 1) {
                singleFinger = false;
            }
            // GestureDetector reports distance as previous minus current position, so it is
            // negated to move the map with the finger.
            mapRenderer.drag(-distanceX, -distanceY, singleFinger);

            // save the current time when the user interacted with the map
            mLastNonTapTouchEventTimeNS = System.nanoTime();

            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            float dt = (System.nanoTime() - mLastNonTapTouchEventTimeNS) / 1E9f;
            if (dt < 0.3) {
            }
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent event) {

            boolean extendMethod = true;
            // During pre-navigation a double tap only stops the drive screen counter and is
            // reported as not handled.
            if (NavigationWorkflow.PRE_NAVIGATION_MODE) {
                NavigationWorkflow.getInstance().stopCounterForMainDriveScreen();
                extendMethod = false;
            }

            else {
                notifyActionDoubleTap(event.getX(), event.getY());
                extendMethod = true;
            }

            return extendMethod;
        }

        @Override
        public void onLongPress(MotionEvent event) {
            if (NavigationWorkflow.DRIVE_MODE) {
                return;
            }
            if (NavigationWorkflow.PRE_NAVIGATION_MODE) {
                return;
            }

            ForeverMapApplication mapApp = (ForeverMapApplication) context.getApplicationContext();
            if (!mapApp.isInOnboardAddressBrowserMode() && canLongTap) {
                // Long presses below zoom 5 are ignored and leave canLongTap set.
                if (getZoomLevel() < 5.0f) {
                    return;
                }
                // Cleared so only one long press is handled per touch sequence; the next
                // ACTION_DOWN sets it again.
                canLongTap = false;
                // Any previous grey pin is removed. The new place gets its pin only after reverse
                // geocoding calls updateAfterReverseGeocoding.
                deleteCustomPoi(GREY_PIN_ICON_ID);

                mapPopup.setVisibility(View.GONE);
                mapPopup.setInflated(false);

                // Coordinates come from the first pointer; ScreenToGPS returns longitude first.
                double[] coord = mapRenderer.screentogps(event.getX(0), event.getY(0));
                temporaryPlace = new Place();
                temporaryPlace.setLongitude(coord[0]);
                temporaryPlace.setLatitude(coord[1]);
                ((MapWorkflowActivity) context).beginReverseGeocoding(temporaryPlace, false, true);
                // Clears the application's place so a grey pin tap resolves to temporaryPlace.
                mapApp.setPlace(null);
                super.onLongPress(event);
            }

        }

        /**
         * Called when the user taps the map
         * 
         * @param e
         * The event defining the user input
         */
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {

            if (NavigationWorkflow.PRE_NAVIGATION_MODE) {
                NavigationWorkflow.getInstance().stopCounterForMainDriveScreen();
            }
            else if (!NavigationWorkflow.OVERVIEW_MODE && !NavigationWorkflow.PANNING_MODE) {
                if (NavigationWorkflow.DRIVE_MODE) {
                    if (!NavigationWorkflow.TAPPING_MODE) {
                        NavigationWorkflow.getInstance().startTappingMode();
                    }
                    else {
                        NavigationWorkflow.getInstance().cancelTappingMode();
                    }
                    return true;
                }

                if (OverlayItem.isNavigationClicked(mapPopup, e.getX(0), e.getY(0))) {
                    if (mapPopup.getLeftImageId() == R.drawable.icon_menu_navigate) {
                        mapSurfaceListener.notifyNavigationClicked(null);
                        return true;
                    }
                    else if (mapPopup.getLeftImageId() == R.drawable.button_quickroute) {

                        mapSurfaceListener.notifyRouteClicked();

                        return true;
                    }

                }

                if (OverlayItem.isPopupClicked(mapPopup, e.getX(0), e.getY(0))) {

                    mapSurfaceListener.notifyPopupClicked(true);

                }
                else {
                    // check if the user tapped on the current position blue dot
                    if (BaseActivity.lastUserPosition != null) {
                        double[] screenCoord =
                                GPSToScreen(BaseActivity.lastUserPosition.getLongitude(), BaseActivity.lastUserPosition.getLatitude());
                        // The dot counts as tapped within a 40 pixel square on each side of its
                        // screen position, measured on the first pointer.
                        if (Math.abs(e.getX(0) - screenCoord[0]) < 40 && Math.abs(e.getY(0) - screenCoord[1]) < 40) {
                            Place p = new Place();
                            p.setName(context.getResources().getString(R.string.current_position_label));
                            p.setLongitude(BaseActivity.lastUserPosition.getLongitude());
                            p.setLatitude(BaseActivity.lastUserPosition.getLatitude());
                            double[] mercatorCoord =
                                    gpsToMercator(BaseActivity.lastUserPosition.getLongitude(), BaseActivity.lastUserPosition.getLatitude());
                            p.setMercatorX(mercatorCoord[0]);
                            p.setMercatorY(mercatorCoord[1]);
                            notifyTapOnPOI(p, false);
                            return true;
                        }
                    }

                    // Tap handling order is: navigation button on the popup, the popup itself, the
                    // user position dot, a cluster, then a single POI. The first match returns.
                    boolean tapOnCluster = false;
                    byte[] mapClusterPoisTypesContent = mapRenderer.getclustermappois(e.getX(0), e.getY(0));
                    DataInputStream disMapPois = new DataInputStream(new ByteArrayInputStream(mapClusterPoisTypesContent));

                    ArrayList<Place> listItems = new ArrayList<Place>();
                    int noMapElements = 0;
                    try {
                        // Cluster map POI stream: an int count, then for each element an int name
                        // length followed by the place record that readTappedPlaceInformation
                        // parses. A count of zero or less means no map POIs in the cluster.
                        noMapElements = StreamReader.readInt(disMapPois);
                        if (noMapElements > 0) {
                            tapOnCluster = true;
                            int nameLength;
                            for (int i = 0; i < noMapElements; i++) {
                                nameLength = StreamReader.readInt(disMapPois);
                                Place p = readTappedPlaceInformation(nameLength, disMapPois, true);
                                // Unnamed POIs take the name of the string resource
                                // "category_<type>" when one exists; otherwise the name stays
                                // empty.
                                if (p.getName() == null || p.getName().trim().equals("")) {
                                    int typeId =
                                            mapApp.getResources().getIdentifier("category_" + Integer.toString(p.getCategoryID()), "string",
                                                    mapApp.getPackageName());
                                    if (typeId != 0) {
                                        p.setName(mapApp.getString(typeId));
                                    }
                                }
                                listItems.add(p);
                            }
                        }
                        else {
                            noMapElements = 0;
                        }
                    }
                    catch (IOException e1) {
                        e1.printStackTrace();
                    }

                    byte[] customClusterPoisTypesContent = mapRenderer.getclustercustompois(e.getX(0), e.getY(0));
                    DataInputStream disCustomPois = new DataInputStream(new ByteArrayInputStream(customClusterPoisTypesContent));
                    try {
                        // Custom cluster stream: an int count followed by that many int ids. Ids
                        // the application does not know are skipped.
                        int noCustomElements = StreamReader.readInt(disCustomPois);

                        if (noCustomElements > 0) {
                            tapOnCluster = true;
                            int placeId;
                            Place placeForId;
                            for (int i = 0; i < noCustomElements; i++) {
                                placeId = StreamReader.readInt(disCustomPois);
                                placeForId = mapApp.getPlaceForId(placeId);
                                if (placeForId != null) {
                                    listItems.add(placeForId);
                                }
                            }
                        }
                    }
                    catch (IOException e1) {
                        e1.printStackTrace();
                    }
                    if (tapOnCluster) {
                        // Element 0 says which part holds the cluster center: 0 for the map POI
                        // part and 1 for the custom part. Element 1 is the index within that part,
                        // so the custom index is shifted by noMapElements.
                        int[] clusterIndexInfo = mapRenderer.getclustercenterindex(e.getX(0), e.getY(0));
                        ArrayList<Place> clusterList = new ArrayList<Place>();

                        if (clusterIndexInfo[0] == 0) {
                            clusterList.add(0, listItems.get(clusterIndexInfo[1]));
                            // This is remove by index, while the custom branch below removes by
                            // object.
                            listItems.remove(clusterIndexInfo[1]);
                        }
                        else if (clusterIndexInfo[0] == 1) {
                            clusterList.add(0, listItems.get(clusterIndexInfo[1] + noMapElements));
                            listItems.remove(listItems.get(clusterIndexInfo[1] + noMapElements));
                        }
                        // The center goes first, and the rest follow in PRIORITY_COMPARATOR order.
                        // If the center was the only item, nothing is reported here and the tap
                        // falls through to the single POI lookup.
                        if (!listItems.isEmpty()) {
                            Collections.sort(listItems, Place.PRIORITY_COMPARATOR);
                            Iterator<Place> sortedClusterElements = listItems.iterator();
                            while (sortedClusterElements.hasNext()) {
                                clusterList.add(sortedClusterElements.next());
                            }
                            ArrayList<Place> firstItems = new ArrayList<Place>();
                            // At most 15 items are handed to the cluster listener. For example, a
                            // cluster of 20 passes items 0 to 14.
                            if (clusterList.size() >= 15) {
                                firstItems.addAll(clusterList.subList(0, 15));
                            }
                            else {
                                firstItems = clusterList;
                            }
                            // A list with only one item is reported as a plain POI tap instead of
                            // a cluster.
                            if (clusterList.size() > 1) {
                                notifyTapOnCluster(firstItems);
                                return true;
                            }
                            else {
                                notifyTapOnPOI(firstItems.get(0), false);
                                return true;
                            }

                        }
                    }

                    byte[] content = mapRenderer.getpoi(e.getX(0), e.getY(0));
                    DataInputStream disMapPois1 = new DataInputStream(new ByteArrayInputStream(content));

                    // check what kind of POI we tapped

                    int firstByte = -3;
                    // The first int selects the kind: a value of 0 or more is a map POI name
                    // length, -1 is a custom POI followed by its id, and -2 is a street. If the
                    // read fails, the value stays -3 and no branch runs.
                    try {
                        firstByte = StreamReader.readInt(disMapPois1);
                    }
                    catch (IOException e1) {
                        e1.printStackTrace();
                    }

                    if (firstByte >= 0) // any regular POI from SKMaps
                    {
                        Place p = readTappedPlaceInformation(firstByte, disMapPois1, false);

                        List<Integer> idsAtPos = mapApp.getCustomPoiIdsForPosition(p.getMercatorX(), p.getMercatorY());
                        // When custom POIs sit at the tapped map POI position, the first
                        // registered one is reported instead of the map POI.
                        if ((idsAtPos != null) && (!idsAtPos.isEmpty())) {
                            notifyTapOnPOI(mapApp.getPlaceForId(idsAtPos.get(0)), false);
                        }
                        else {

                            if (p.getName() == null || p.getName().trim().equals("")) {
                                ForeverMapApplication app = (ForeverMapApplication) context.getApplicationContext();
                                int typeId = app.getResources().getIdentifier("category_" + Integer.toString(p.getCategoryID()), "string", app.getPackageName());
                                if (typeId != 0) {
                                    p.setName(app.getString(typeId));
                                }
                            }
                            notifyTapOnPOI(p, false);
                        }
                    }
                    else if (firstByte == -1) {
                        int tappedPoiId = -1;
                        try {
                            tappedPoiId = StreamReader.readInt(disMapPois1);
                        }
                        catch (IOException e1) {
                            e1.printStackTrace();
                        }

                        // Pin ids are checked before the favorites, search result and recent maps.
                        // The blue pin counts only while a user position place exists.
                        if (mapApp.getUserPositionPlace() != null && tappedPoiId == BLUE_PIN_ICON_ID) {
                            notifyTapOnPOI(mapApp.getUserPositionPlace(), true);
                        }
                        else if (tappedPoiId == GREY_PIN_ICON_ID) {
                            // The grey pin resolves to the tapped or long-pressed place first,
                            // then to the application's current place.
                            if (temporaryPlace != null) {
                                notifyTapOnPOI(temporaryPlace, true);
                            }
                            else if (mapApp.getPlace() != null) {
                                notifyTapOnPOI(mapApp.getPlace(), true);
                            }
                        }
                        else if (tappedPoiId == RED_PIN_ICON_ID) {
                            if (((ForeverMapApplication) context.getApplicationContext()).getDestinationRoutingPlace() != null) {
                                notifyTapOnPOI(((ForeverMapApplication) context.getApplicationContext()).getDestinationRoutingPlace(),
                                        true);
                            }
                        }
                        else if (tappedPoiId == GREEN_PIN_ICON_ID) {
                            if (((ForeverMapApplication) context.getApplicationContext()).getStartRoutingPlace() != null) {
                                notifyTapOnPOI(((ForeverMapApplication) context.getApplicationContext()).getStartRoutingPlace(),
                                        true);
                            }
                        }
                        else if (mapApp.getFavorites().get(tappedPoiId) != null) {
                            notifyTapOnPOI(mapApp.getFavorites().get(tappedPoiId).getPlace(), false);
                        }
                        else if (mapApp.getSearchResults().get(tappedPoiId) != null) {
                            notifyTapOnPOI(mapApp.getSearchResults().get(tappedPoiId), false);
                        }
                        else if (mapApp.getRecents().get(tappedPoiId) != null) {
                            notifyTapOnPOI(mapApp.getRecents().get(tappedPoiId).getPlace(), false);
                        }
                        else {
                            // An id that matches nothing is handled like a tap on empty map.
                            mapSurfaceListener.notifyPopupClicked(false);
                        }

                    }
                    else if (firstByte == -2) { // Street
                        mapSurfaceListener.notifyPopupClicked(false);
                    }
                }
            }
            return true;
        }
    }

    public void activateRotateMap(boolean rotateActivate) {
        mapRenderer.activateRotateMap(rotateActivate);
    }

    public void notifyRotateMap(float angle) {
        mapSurfaceListener.notifyRotateMap(angle);
    }

    /**
     * Zooms the current map to route bounds
     * 
     * @param offsetPixelsTop
     * the offset in pixels from top
     */
    public void zoomToRoute(int offsetPixelsTop) {

        if (((BaseActivity.currentActivity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE)
                || ((BaseActivity.currentActivity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE)) {

            // Large and extra-large screens use 1.5 as the second factor. Displays under 3.85
            // inches use 2.5, and all others use 2.2.
            mapRenderer.zoomtoroute(1.3f, 1.5f, offsetPixelsTop, 10, 5, 5);

        }
        else if (ForeverMapUtils.getDisplaySizeInches(context) < 3.85) {

            mapRenderer.zoomtoroute(1.3f, 2.5f, offsetPixelsTop, 10, 5, 5);
        }
        else {

            mapRenderer.zoomtoroute(1.3f, 2.2f, offsetPixelsTop, 10, 5, 5);
        }

        requestRender();

    }

    public void zoomInAt(double screenX, double screenY) {
        mapRenderer.zoominat(screenX, screenY, 1.5f, true, 500);
    }

    public double[] getBoundingBox() {
        return mapRenderer.getboundingbox();
    }

    public void setBoundingBox(final double top, final double left, final double bottom, final double right, final float aspectRatio) {
        // The renderer call runs on the GL thread through queueEvent, not on the caller's thread.
        queueEvent(new Runnable() {
            public void run() {
                mapRenderer.setboundingbox(top, left, bottom, right, aspectRatio);
                requestRender();
            }
        });
    }

    public void drag(float dx, float dy, boolean drawPoisAtTileBoundaries) {
        mapRenderer.drag(dx, dy, drawPoisAtTileBoundaries);
    }

    public double[] gpsToMercator(double lonX, double latY) {
        return mapRenderer.gpstomercator(lonX, latY);
    }

    public double[] mercatorToGps(double mX, double mY) {
        return mapRenderer.mercatortogps(mX, mY);
    }

    public double[] screenToMercator(double x, double y) {
        return mapRenderer.screentomercator(x, y);
    }

    public double[] mercatorToScreen(double mX, double mY) {
        return mapRenderer.mercatortoscreen(mX, mY);
    }

    private Place readTappedPlaceInformation(int firstByte, DataInputStream disMapPois1, boolean fromCluster) {
        String poiName = null;
        int poiType = 0;
        double poiLongitude = 0;
        double poiLatitude = 0;
        double poiMercatorX = 0;
        double poiMercatorY = 0;
        Place p = new Place();
        try {
            // Record layout: name bytes when the length is above 0, then int type, double
            // longitude, double latitude, double mercator X, double mercator Y, an int parent
            // count, and per parent an int type, an int name length and the name.
            if (firstByte > 0) {
                poiName = StreamReader.readString(disMapPois1, firstByte);
            }
            poiType = StreamReader.readInt(disMapPois1);
            poiLongitude = StreamReader.readDouble(disMapPois1);
            poiLatitude = StreamReader.readDouble(disMapPois1);

            poiMercatorX = StreamReader.readDouble(disMapPois1);
            poiMercatorY = StreamReader.readDouble(disMapPois1);

            int parentsNr = StreamReader.readInt(disMapPois1);
            SKAddress placeAddress = new SKAddress();
            for (int j = 0; j < parentsNr; j++) {
                // Parent types not listed in the comment below, such as 7, are read and dropped so
                // the stream stays aligned.
                int parentType = StreamReader.readInt(disMapPois1);
                int parentNameLength = StreamReader.readInt(disMapPois1);
                String parentName = StreamReader.readString(disMapPois1, parentNameLength);
                // parent types: 0 country, 1 state, 2 sublocality, 3 city, 4 postal code, 5 city sector, 6 vicinity, 8 street
                if (parentType == 0) {
                    placeAddress.setCountry(parentName);

                }
                else if (parentType == 1) {
                    placeAddress.setState(parentName);
                }
                else if (parentType == 2) {
                    placeAddress.setSublocality(parentName);
                }
                else if (parentType == 3) {
                    placeAddress.setCity(parentName);
                }
                else if (parentType == 4) {
                    placeAddress.setPostalCode(parentName);
                }
                else if (parentType == 5) {
                    placeAddress.setCitySector(parentName);
                }
                else if (parentType == 6) {
                    p.setVicinity(parentName);
                }
                else if (parentType == 8) {
                    placeAddress.setStreet(parentName);
                }
            }
        }

        catch (IOException e1) {
            // On a read failure the fields keep what was read so far, with defaults of null or 0,
            // and a Place is still returned.
            e1.printStackTrace();
        }

        p.setName(poiName);
        p.setCategoryID(poiType);
        p.setZoomLevel((ForeverMapApplication) context.getApplicationContext());
        p.setLatitude(poiLatitude);
        p.setLongitude(poiLongitude);
        p.setMercatorX(poiMercatorX);
        p.setMercatorY(poiMercatorY);
        p.setIsPoi(true);
        p.setDestinationIsPoint(true);
        if (fromCluster) {
            // The priority table is loaded on the first cluster tap and cached for the life of
            // this view.
            if (allPrios == null) {
                allPrios = ((ForeverMapApplication) context.getApplicationContext()).getPlaceTypesDAO().getAllPlacesPriorities();
            }
            Integer prio = allPrios.get(poiType);
            // Types without a priority get Integer.MAX_VALUE, the largest value a priority can
            // take.
            p.setPriority(prio == null ? Integer.MAX_VALUE : prio);
        }
        return p;
    }

    /**
     * Starts a search for nearby POIs.
     * 
     * @param query
     * The search query to be used when looking for places.
     * @param centerLon
     * The longitude of the center of the search area
     * @param centerLat
     * The latitude of the center of the search area
     * @param radius
     * The search radius
     * @return the result reported by the renderer
     */
    public int startNBLocalSearch(String query, double centerLon, double centerLat, int radius) {
        mapRenderer.setsearchmaxresultnumber(MAX_SEARCH_RESULTS);
        int searchResult = mapRenderer.nearbysearch(centerLon, centerLat, radius, query, 1, false, 1, null);
        return searchResult;
    }

    public NameBrowserSearchResultsListener getNBSearchListener() {
        return searchListener;
    }

    public void setNBSearchListener(NameBrowserSearchResultsListener searchListener) {
        this.searchListener = searchListener;
    }

    /**
     * Starts a search for nearby POIs of all categories
     * 
     * @param centerLon
     * The longitude of the center of the search area
     * @param centerLat
     * The latitude of the center of the search area
     * @param radius
     * The search radius
     * @param addressNeeded
     * the online flag passed to the search
     * @return the result reported by the renderer
     */

    public int startNBCategorySearch(double centerLon, double centerLat, int radius, boolean addressNeeded) {
        mapRenderer.setsearchmaxresultnumber(MAX_CATEGORY_SEARCH_RESULTS);
        int searchResult = mapRenderer.nearbysearch(centerLon, centerLat, radius, "", 1, addressNeeded, 1, null);
        return searchResult;
    }

    /**
     * Starts a multi-step search for POIs and addresses, using a hierarchical approach.
     * 
     * @param countryCode
     * The code of the country for which the search will be performed
     * @param parentIds
     * The id of the parent on which the search is performed
     * @param query
     * The search query to be used; a null query is sent as an empty string
     * @param searchType
     * The search type
     */
    public void startNBMultiStepSearch(String countryCode, long parentIds, String query, short searchType) {
        mapRenderer.setsearchmaxresultnumber(MAX_ADDRESS_SEARCH_RESULTS);
        query = query == null ? "" : query;
        mapRenderer.multistepsearch(countryCode, parentIds, query, searchType);

    }

    /**
     * Starts a one line search on the specified country for POIs or addresses
     * 
     * @param countryCode
     * The code of the country for which the search will be performed
     * @param query
     * The search query to be used; a null query is sent as an empty string
     * @param addressNeeded
     * the online flag passed to the search
     * @return <code>true</code> if the renderer returned <code>0</code>
     */
    public boolean startOnelineSearch(String countryCode, String query, boolean addressNeeded) {
        mapRenderer.setsearchmaxresultnumber(MAX_SEARCH_RESULTS);

        query = query == null ? "" : query;
        int searchResult = mapRenderer.onelinesearch(countryCode, query, addressNeeded);
        // Only a renderer result of 0 counts as success.
        return searchResult == 0;
    }

    /**
     * Stops an existing search
     */
    public void cancelSearch() {
        mapRenderer.cancelsearch();
    }

    public void setActiveElementInCluster(int mX, int mY, int priority, boolean customItem) {
        mapRenderer.setactiveclusteritem(mX, mY, priority, customItem);
        requestRender();
    }

    public int[] getClusterLocation(int mX, int mY, int poiType, boolean customItem) {
        return mapRenderer.getobjectlocation(mX, mY, poiType, customItem);
    }

    public void rotateTheMapToNorth() {
        mapRenderer.setangle(0);
        requestRender();
    }

    public void deselectClusterObjects() {
        mapRenderer.deselectclusterobjects();
        requestRender();
    }

    public int getLatestNGXRevisionNumer() {
        return mapRenderer.revisionnumber();
    }

    public double getDeltaCourse() {

        return mapRenderer.getDeltaCourse();
    }

    public void setRoute(double startLon, double startLat, double destLon, double destLat, boolean zoomToRoute,
            boolean destinationIsPoint) {

        // Clears the rerouting state and any blocked roads before a new route is requested.
        mapRenderer.setReroutingFinished();

        int routeSystem = ForeverMapUtils.getRouteSystem();

        // The route corridor is 2000 meters wide and downloaded without waiting.
        int routeCorridorWidthInMeters = 2000;
        boolean downloadRouteCorridor = true;
        boolean waitForCorridorDownload = false;
        mapRenderer.unblockallroads();
        if (NavigationWorkflow.SHOULD_START_NAVIGATION) {
            int routeMode;
            // The stored profile must be a numeric string, or parseInt throws
            // NumberFormatException.
            int routeProfilePrefValue = Integer.parseInt(preferences.getStringPreference("routeProfile"));
            // the values from preferences are different than the route modes of the renderer
            switch (routeProfilePrefValue) {
                case 0:
                    routeMode = 1;
                    break;
                case 1:
                    routeMode = 0;
                    break;
                case 2:
                    routeMode = 2;
                    break;

                default:
                    routeMode = 1;
                    break;
            }

            // Cleared before the new calculation so the deduplication below does not hide results
            // for reused route ids.
            calculatedRouteIds.clear();

            mapRenderer.setroute(startLon, startLat, destLon, destLat, routeSystem, routeMode, zoomToRoute, routeCorridorWidthInMeters,
                    downloadRouteCorridor, waitForCorridorDownload, destinationIsPoint,
                    preferences.getBooleanPreference("avoidTollRoads"),
                    preferences.getBooleanPreference("avoidHighways"), 3, false, false);
        }
        else {
            mapRenderer.setroute(startLon, startLat, destLon, destLat, routeSystem, preferences.getIntPreference("routingType"), zoomToRoute,
                    routeCorridorWidthInMeters, downloadRouteCorridor, waitForCorridorDownload, destinationIsPoint, false, false, 1,
                    false, false);
        }

    }

    /*************************************************************************************
     * NAVIGATION CALLBACK METHODS
     *************************************************************************************/
    public void notifyRouteNavigationCalculationFinished(int routeId, int distanceTO, int eta, int routeCalculationResult,
            boolean allRoutesAreComplete) {
        // any status other than 600 is passed on directly
        if (routeCalculationResult != 600) {
            navigationListener.notifyRouteNavigationCalculationFinished(distanceTO, eta, routeCalculationResult, allRoutesAreComplete);
        }
        else {
            if (allRoutesAreComplete) {
                // notify the listener only once for each route id
                if (!calculatedRouteIds.contains((Integer) routeId)) {
                    calculatedRouteIds.add(routeId);
                    navigationListener.notifyRouteNavigationCalculationFinished(distanceTO, eta, routeCalculationResult,
                            allRoutesAreComplete);
                }

            }
        }

    }

    /**
     * notifies that all routes calculation is finished
     */
    public void notifyAllRoutesCalculationFinished() {
        navigationListener.notifyAllRoutesCalculationFinished();
    }

    public void setNavigationListener(NavigationListener navigationListener) {
        this.navigationListener = navigationListener;
    }

    /** Called when the destination is reached */
    public void notifyDestinationReached() {
        navigationListener.notifyDestinationReached();
    }

    /** Signals new advices */
    public void notifySignalNewAdvice(String[] advices, boolean mustBeDownload) {
        navigationListener.notifySignalNewAdvice(advices, mustBeDownload);
    }

    /** Called before re-routing starts */
    public void notifyReRoutingCallback() {

        mapRenderer.logSpeedCamsToFile("notifyReRoutingCallback: re-routing started");

        // need to clear all the speed cams from map
        clearAllSpeedCamsFromMap();

        mapRenderer.speedCamsDrawnIds = null;

        // need to draw Pois from the new route
        double[] coords = getCurrentPositionFromNavigation(true, true);
        // Skipped when the renderer reports no current position.
        if (coords != null && coords.length >= 2) {
            mapRenderer.setPoisFromTheRoute(coords[0], coords[1]);
        }

        navigationListener.notifyReRoutingCallback();
    }

    /** Clears all speed cams drawn on the map */
    public void clearAllSpeedCamsFromMap() {

        mapRenderer.deleteDrawnSpeedCams();

        // also delete the speed cams shown in panning mode
        deleteAllSpeedCamsFromPanningMode();

    }

    /**
     * Notifies whether the speed limit is exceeded.
     * 
     * @param soundFiles
     * the generated sound files
     * @param speedLimitExceeded
     * indicates that the speed limit was exceeded
     */
    public void notifySpeedExceeded(String[] soundFiles, boolean speedLimitExceeded) {
        navigationListener.notifySpeedExceeded(soundFiles, speedLimitExceeded);
    }

    /**
     * Notifies the observer about the route state
     * 
     * @param adviceList
     * the visual advices
     * @param adviceParamsList
     * the audio advices
     * @param adviceType
     * the advice values
     * @param distanceForRoutes
     * the speed values
     */
    public void notifyUpdateRoutesState(String[] adviceList, String[] adviceParamsList, int[] adviceType, double[] distanceForRoutes) {
        navigationListener.notifyUpdateRoutesState(adviceList, adviceParamsList, adviceType, distanceForRoutes);
    }

    /**
     * Requests the navigation to be exited
     */
    public void requestToExitNavigation() {
        mapRenderer.exitNavigationRequested = true;
    }

    public void exitNavigation() {

        deleteCustomPoi(RED_PIN_ICON_ID);

        clearRoute();
        mapRenderer.navigate(false);
        mapRenderer.usepoitracker(false);
        mapRenderer.debugpositions(false, false);
        switchMode(false, false);
        mapRenderer.followpositions(false);
        mapRenderer.usepositionsmoothing(false);
        mapRenderer.setmatchedmode(false);
        mapRenderer.setautozoom(false);
        deleteAllSpeedCamsFromPanningMode();

        // Tells stoploggingpositions which positioner was logging: 0 for real, 2 for simulation, 1
        // for file replay.
        int positionerType = 0;

        boolean isSimulation = preferences.getStringPreference("navigationType").equals("Simulation");
        boolean isFile = preferences.getStringPreference("navigationType").equals("File");
        if (isSimulation) {
            mapRenderer.stoproutesimulation();
            positionerType = SIMULATION_NAVIGATION_TYPE;
        }

        if (isFile) {
            mapRenderer.stoppositionreplay();
            positionerType = FILE_NAVIGATION_TYPE;
        }

        if (preferences.getBooleanPreference("recordNavigationPosition")) {
            mapRenderer.stoploggingpositions(positionerType);
        }

        mapRenderer.selectpositioner(REAL_NAVIGATION_TYPE);
        mapRenderer.followheading(false);
        setCCPIcon(2);
        mapRenderer.showheadingtriangle(true);

        // After a simulation the map returns to the last real fix instead of staying at the
        // simulated position.
        if (isSimulation && BaseActivity.lastUserPosition != null) {
            mapRenderer.setposition(BaseActivity.lastUserPosition.getLongitude(), BaseActivity.lastUserPosition.getLatitude(),
                    (float) BaseActivity.lastUserPosition.getAccuracy(), true);
            mapRenderer.reportnewposition(BaseActivity.lastUserPosition.getLongitude(), BaseActivity.lastUserPosition.getLatitude(),
                    BaseActivity.lastUserPosition.getBearing(), BaseActivity.lastUserPosition.getSpeed(),
                    BaseActivity.lastUserPosition.getAccuracy());
        }
        // Leaves the speed cam map style, if it was active, and removes the cams drawn for it.
        if (mapRenderer.mapModeInSpeedCamStyle) {
            mapRenderer.mapModeInSpeedCamStyle = false;
            mapRenderer.canPerformFastSwitchStyle = true;

            mapRenderer.switchStyle();

            clearAllSpeedCamsFromMap();

        }

        requestRender();
    }

    /**
     * Returns the angle of the map
     * 
     * @return
     * The value in degrees
     */
    public float getMapAngle() {
        return mapRenderer.getangle();
    }

    /**
     * Starts the navigation
     */
    public void startNavigation() {

        // Resets the flag that requestToExitNavigation sets, so a stale request does not end the
        // new session.
        mapRenderer.exitNavigationRequested = false;
        deleteAlternativeRoutes();

        if (NavigationWorkflow.homeAddSetAsStartingPoint) {
            Place homePlace =
                    Place.getFromPreferenceString(mapApp.getApplicationPreferences().getStringPreference(
                            "userHomePlace"));
            mapRenderer.setposition(homePlace.getLongitude(), homePlace.getLatitude(), 0, true);
        }
        else {
            mapRenderer.centeronposition(); // first center on position
            // align the map with the current heading
            double[] currentPos = getCurrentPositionFromNavigation(true, false);
            mapRenderer.setangle((float) currentPos[2]);

        }
        // Zoom levels below 16 are raised to 16.5; higher levels are kept.
        if (getZoomLevel() < 16.0f) {
            setZoom(16.5f);
        }
        mapRenderer.showheadingtriangle(false);
        // Hides the plain position dot; the heading triangle is also turned off just above.
        deleteCustomPoi(MapSurfaceView.GPS_BLUE_POINT_ICON_ID);

        setMeasurementUnit();

        switchMode(preferences.getStringPreference("mapDisplayInNavigation")
                .equals(getResources().getStringArray(R.array.map_display_list)[1]), false);
        String navigationType = preferences.getStringPreference("navigationType");
        // The first operand compares two equal constants, so isSimulation is always false here,
        // and the simulation branches below never run.
        boolean isSimulation = !"production".equals("production") && !NavigationWorkflow.FREE_DRIVE_MODE
                && navigationType.equals("Simulation");
        boolean isFile = navigationType.equals("File");
        int positionerType = 0;

        if (isSimulation) {
            mapRenderer.selectpositioner(SIMULATION_NAVIGATION_TYPE);
        }
        else if (isFile) {
            // select the FILE_NAVIGATION_TYPE
            mapRenderer.selectpositioner(FILE_NAVIGATION_TYPE);
            String positionDebugFilePath = Environment.getExternalStorageDirectory() + "/ForeverMapTrial/NavigationLogs";
            String[] positionDebugFileNames = new File(positionDebugFilePath).list();
            // check if a file is selected in the activity, otherwise use the last one listed
            if (PreferencesDebugActivity.navigationLogfilePath == null || PreferencesDebugActivity.navigationLogfilePath.equals("")) {
                mapRenderer.startpositionreplay(positionDebugFilePath + "/" + positionDebugFileNames[positionDebugFileNames.length - 1]);
            }
            else {
                mapRenderer.startpositionreplay(PreferencesDebugActivity.navigationLogfilePath);
            }

        }
        else {
            mapRenderer.selectpositioner(REAL_NAVIGATION_TYPE);
            // Recording happens only with the real positioner, logging under positionerType 0.
            if (preferences.getBooleanPreference("recordNavigationPosition")) {
                String positionDebugFilePath = Environment.getExternalStorageDirectory() + "/ForeverMapTrial/NavigationLogs";
                File positionDebugFile = new File(positionDebugFilePath);
                if (!positionDebugFile.exists()) {
                    positionDebugFile.mkdirs();
                }
                Date date = new Date();
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
                // Each recording gets a new file named after the current local time in the pattern
                // yyyy-MM-dd_HH-mm-ss, with a .log suffix.
                File file = new File(positionDebugFilePath, dateFormat.format(date) + ".log");

                try {
                    file.createNewFile();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }

                mapRenderer.startloggingpositions(file.getPath(), positionerType);
            }
        }
        mapRenderer.usepositionsmoothing(true);
        mapRenderer.followpositions(true);
        mapRenderer.followheading(true);
        mapRenderer.setmatchedmode(true);
        mapRenderer.setautozoom(true);
        mapRenderer.navigate(true);
        boolean usePoiTracker =
                preferences.getIntPreference("speedCamAlertEnabled") < 2;
        mapRenderer.usepoitracker(usePoiTracker);
        if (usePoiTracker) {

            mapRenderer.shouldActivateFastSwitchStyle();
        }

        // reset the speed cams data of a previous route
        mapRenderer.speedCamsFromTheRoute = null;
        mapRenderer.speedCamsFromTheRouteRequestWasMade = false;

        if (isSimulation) {
            mapRenderer.startroutesimulation();
        }

        requestRender();
    }

    /**
     * Allows to update map style render mode
     */
    public void updateMapStyle() {

        mapRenderer.mapModeInSpeedCamStyle = false;
        mapRenderer.canPerformFastSwitchStyle = false;
        mapRenderer.switchStyle();
        requestRender();
    }

    /** set measurement unit */
    private void setMeasurementUnit() {
        String selectedUnit = preferences.getStringPreference("distanceUnit");

        if (selectedUnit.equals(BaseActivity.currentActivity.getResources().getStringArray(R.array.distance_unit_list)[0])) {
            mapRenderer.setmeasurementunit(2);
        }
        else if (selectedUnit.equals(BaseActivity.currentActivity.getResources().getStringArray(R.array.distance_unit_list)[1])) {

            mapRenderer.setmeasurementunit(4);
        }
        else {
            mapRenderer.setmeasurementunit(3);
        }
    }

    /**
     * Draws the destination flag on map
     * 
     * @param mercatorX
     * the value for X coordinate
     * @param mercatorY
     * the value for Y coordinate
     */
    public void drawDestinationNavigationFlag(double mercatorX, double mercatorY) {
        // Shares RED_PIN_ICON_ID with the destination pin, so exitNavigation's delete of that id
        // also removes this flag.
        mapRenderer.addcustompoi(RED_PIN_ICON_ID, mercatorX, mercatorY, NAVIGATION_DESTINATION_FLAG_TYPE, 0, 0, BLUE_COLOR, 1, 4,
                ZOOM_LEVEL_INDEPENDENT_MARKERS, 8, 49);
    }

    /**
     * Shows all the speed cams from panning mode
     */
    public void drawAllSpeedCamsFromPanningMode() {

        // before showing all the speed cams on the map, we need to clear all the speed cams from the map if any
        clearAllSpeedCamsFromMap();

        mapRenderer.drawAllSpeedCamsFromPanningMode();

    }

    /**
     * Clears all speed cams from panning mode
     */
    public void deleteAllSpeedCamsFromPanningMode() {
        mapRenderer.deleteAllSpeedCamsFromPanningMode();

    }

    /**
     * Draws mobile speed cams
     *
     * @param id
     * the camera id
     * @param mercatorX
     * the x coordinate of the camera
     * @param mercatorY
     * the y coordinate of the camera
     * @param is3dScene
     * indicates if the scene is in 3d mode
     * @param isSpeedCamIllegaleInCurrentCountry
     * indicates if speed cams are illegal in the current country
     */
    public void drawMobileSpeedCams(int id, double mercatorX, double mercatorY, boolean is3dScene,
            boolean isSpeedCamIllegaleInCurrentCountry) {
        int iconType;
        int clusterId;

        // Both mobile and fixed cameras use the same icons where speed cams are illegal; only the
        // legal case differs by camera kind.
        if (isSpeedCamIllegaleInCurrentCountry) {

            if (is3dScene) {
                iconType = 78;
                clusterId = 79;
            }
            else {
                iconType = 77;
                clusterId = 76;
            }
        }
        else {
            if (is3dScene) {
                iconType = 70;
                clusterId = 71;
            }
            else {
                iconType = 69;
                clusterId = 68;
            }

        }

        mapRenderer.addcustompoi(id, mercatorX, mercatorY, iconType, 0, clusterId, BLUE_COLOR, 1, 4, ZOOM_LEVEL_INDEPENDENT_MARKERS, 16, 16);

    }

    /**
     * Draws fixed speed cams
     *
     * @param id
     * the fixed speed camera id
     * @param mercatorX
     * the x coordinate of the fixed camera
     * @param mercatorY
     * the y coordinate of the fixed camera
     * @param is3DScene
     * indicates if the scene is in 3d mode
     * @param isSpeedCamIllegaleInCurrentCountry
     * indicates if speed cams are illegal in the current country
     */
    public void drawFixedSpeedCams(int id, double mercatorX, double mercatorY, boolean is3DScene,
            boolean isSpeedCamIllegaleInCurrentCountry) {
        int iconType;
        int clusterId;

        // Both mobile and fixed cameras use the same icons where speed cams are illegal; only the
        // legal case differs by camera kind.
        if (isSpeedCamIllegaleInCurrentCountry) {

            if (is3DScene) {
                iconType = 78;
                clusterId = 79;
            }
            else {
                iconType = 77;
                clusterId = 76;
            }
        }

        else {
            if (is3DScene) {
                iconType = 72;
                clusterId = 73;
            }
            else {
                iconType = 67;
                clusterId = 66;
            }
        }
        mapRenderer.addcustompoi(id, mercatorX, mercatorY, iconType, 0, clusterId, BLUE_COLOR, 1, 4, ZOOM_LEVEL_INDEPENDENT_MARKERS, 16, 16);
    }

    /**
     * Switches the map to overview mode from panning mode
     * 
     * @param offxetPixelsTop
     * the offset in pixels from top
     */
    public void switchToOverviewMode(int offxetPixelsTop) {
        setPanning(false, (byte) 0);
        zoomToRoute(offxetPixelsTop);
    }

    public void setPanning(boolean panning, byte mode) {
        if (panning) {
            // When panning is turned on, the map first recenters and aligns to the heading, then
            // following resumes.
            mapRenderer.centeronposition();

            // align the map with the current heading
            double[] currentPos = getCurrentPositionFromNavigation(true, false);
            mapRenderer.setangle((float) currentPos[2]);
        }
        mapRenderer.followpositions(panning);
        mapRenderer.setautozoom(panning);
        mapRenderer.followheading(panning);

        // A mode of 1 selects the 3D view; any other value selects 2D.
        switchMode(mode == 1, panning);

        requestRender();

    }

    public void shouldIncreaseSimulationSpeed(boolean shouldIncreaseSpeed) {
        if (shouldIncreaseSpeed) {
            mapRenderer.increaseroutesimulationspeed(3);
        }
        else {
            mapRenderer.decreaseroutesimulationspeed(3);
        }
    }

    /**
     * Sets the debug positions value
     * 
     * @param debugPositions
     * the debug positions value
     */
    public void setDebugPositions(boolean debugPositions) {
        mapRenderer.debugpositions(debugPositions, false);
    }

    /** report the new GPS position */
    public void reportNewGPSPosition(double longitude, double latitude, double heading, double speed, double accuracy) {
        mapRenderer.reportnewposition(longitude, latitude, heading, speed, accuracy);
    }

    /** changes the mode */
    public void switchMode(boolean mode3D, boolean modeDrive) {
        mapRenderer.switchview(mode3D);

        // 3D uses CCP icon 0 and 2D uses 1; exitNavigation sets 2.
        setCCPIcon(mode3D ? 0 : 1);

        mapRenderer.redrawSpeedCams(mode3D, modeDrive);
    }

    /** formats the distance for a better user interface presentation */
    public String formatDistance(int distanceTo) {
        return mapRenderer.formatdistancefordisplay(distanceTo);
    }

    /**
     * Sets the advisor configuration path.
     * 
     * @param configPath
     * The path.
     */
    public void setAdvisorConfigPath(String configPath) {
        mapRenderer.setadvisorconfigpath(configPath);
    }

    /** block the road at a given location */
    public void blockRoad(double closestDistance) {
        mapRenderer.blockroads(closestDistance);

    }

    public void unblockAll() {
        mapRenderer.unblockallroads();
    }

    public double[] getCurrentPositionFromNavigation(boolean currentMatchedPosition, boolean onlyCoordinates) {
        // Returns null when the renderer has no position. Otherwise the array holds 2 values, or 3
        // with the value startNavigation and setPanning use as the map angle; entries not read
        // before a failure stay 0.
        byte[] currentPositionArray = mapRenderer.getcurrentposition(currentMatchedPosition);
        double[] coordinates = null;
        if (currentPositionArray != null) {
            DataInputStream disMapPois = new DataInputStream(new ByteArrayInputStream(currentPositionArray));
            if (onlyCoordinates) {
                coordinates = new double[2];
            }
            else {
                coordinates = new double[3];
            }

            try {
                coordinates[0] = StreamReader.readDouble(disMapPois);
                coordinates[1] = StreamReader.readDouble(disMapPois);
                if (!onlyCoordinates) {
                    coordinates[2] = StreamReader.readDouble(disMapPois);
                }
            }
            catch (IOException e) {
                e.printStackTrace();
            }

        }
        return coordinates;

    }

    /** deletes the alternative routes */
    public void deleteAlternativeRoutes() {
        mapRenderer.clearroutes(true);
        requestRender();
    }

    /**
     * Adds the given storage path
     * 
     * @param storagePath
     * the storage path
     */
    public int addStoragePath(String storagePath) {
        int storageId = mapRenderer.addmapstorage(storagePath);
        Logging.writeLog("StorageHandler", "The id for new storage is = " + storageId, 0);

        return storageId;

    }

    /**
     * Notifies that the re-routing finished
     */
    public void norifyReroutingFinished(int routeError, int distanceTo, int eta) {
        mapRenderer.logSpeedCamsToFile("norifyReroutingFinished: re-routing finished");
        navigationListener.norifyReroutingFinished(routeError, distanceTo, eta);
    }

    /**
     * Changes the storage with the given id
     * 
     * @param storageID
     * the storage id
     */
    public boolean changeStoragePath(int storageID) {
        boolean changed = mapRenderer.changedefaultstorage(storageID);
        Logging.writeLog("StorageHandler", "Storage change operation = " + changed, 0);
        return changed;

    }

    /**
     * Removes the storage with the given id
     * 
     * @param storageID
     * the storage id
     */
    public boolean removeStoragePath(int storageID) {
        boolean deleted = mapRenderer.deletemapstorage(storageID);
        Logging.writeLog("StorageHandler", "Storage delete operation = " + deleted, 0);
        return deleted;
    }

    /**
     * Sets the follow positions value
     * 
     * @param panning
     * the follow positions value
     */
    public boolean followPositions(boolean panning) {
        return mapRenderer.followpositions(panning);
    }

    /**
     * Sets the follow heading value
     * 
     * @param followHeading
     * the follow heading value
     */
    public boolean followHeading(boolean followHeading) {
        return mapRenderer.followheading(followHeading);
    }

    /**
     * Reports new heading
     * 
     * @param heading
     * the new heading value
     */
    public void reportNewHeading(double heading) {
        mapRenderer.reportnewheading(heading);
    }

    /**
     * Allows to set the current position icon
     *
     * @param iconType
     * the icon type
     */
    public void setCCPIcon(int iconType) {
        mapRenderer.setccpicon(iconType);
        requestRender();
    }

    /**
     * Changes the map language
     * 
     * @param language
     * the language code
     */
    public void changeMapLanguage(String language) {
        boolean languageCouldBeChanged = mapRenderer.setlanguage(language);
        // Falls back to "en" when the requested language is rejected; the fallback result is not
        // checked.
        if (!languageCouldBeChanged) {
            mapRenderer.setlanguage("en");
        }
    }

    /**
     * Enables or disables the display of street names as popups
     * 
     * @param visible
     * indicates if the street names are shown as popups
     */
    public void showStreetNamesAsPopups(boolean visible) {
        mapRenderer.showstreetnamesaspopups(visible);
        requestRender();
    }

    /**
     * Returns the local maps version
     */
    public int getLocalMapsVersion() {
        return mapRenderer.getlocalmapversion();
    }

    /**
     * Returns new maps version available, returns -1 if there is no version available
     */
    public int newMapsVersionAvailable() {
        // Only the first remote entry is compared. Any difference from the local version, older or
        // newer, returns it; otherwise -1.
        if (mapRenderer.updatemapversionstatus() == 0) {
            SKVersionInformation[] remoteVersions = mapRenderer.getremotemapversionlist();
            if (remoteVersions != null && remoteVersions.length > 0) {
                int versionNumber = remoteVersions[0].versionNumber;
                if (versionNumber != getLocalMapsVersion()) {
                    Logging.writeLog("MapSurfaceView", "The remote version is different by local version", 0);
                    return versionNumber;
                }
                Logging.writeLog("MapSurfaceView", "The remote version is the same with local version", 0);
            }
        }
        else {
            Logging.writeLog("MapSurfaceView", "New maps version is not available", 0);
        }

        return -1;
    }

    /**
     * Updates the maps content to specific version
     * 
     * @param newVersion
     * the version to update to
     */
    public boolean updateMapsVersion(int newVersion) {
        return mapRenderer.updatetoversion(newVersion);
    }

    /**
     * Refreshes the current maps version status
     */
    public void refreshMapsVersionStatus(int status) {
        mapRenderer.updatemapversion(true, status);
    }

    /**
     * Notifies that the maps version has been set
     */
    public void notifyMapsVersionSet() {
        mapSurfaceListener.notifyMapsVersionSet();
    }

    public boolean checkPackage(String url, String code) {
        return mapRenderer.checkPackage(url, code);
    }


}
