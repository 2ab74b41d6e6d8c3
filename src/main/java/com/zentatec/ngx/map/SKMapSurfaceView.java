package com.zentatec.ngx.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.zentatec.ngx.MapRenderer;
import com.zentatec.ngx.SKPosition;
import com.zentatec.ngx.SKVersionInformation;
import com.zentatec.ngx.search.SKAddress;
import com.zentatec.ngx.search.SKPlace;
import com.zentatec.ngx.util.SKLogging;
import com.zentatec.ngx.util.SKStreamReader;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * SKMapSurfaceView displays the map and makes accessible all the SDK methods which affect the map
 */

public class SKMapSurfaceView extends GLSurfaceView implements GLSurfaceView.EGLConfigChooser {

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
    /** The maximum search results if the search category method is used */
    private static final int MAX_CATEGORY_SEARCH_RESULTS = 65000;
    /** The maximum search results if the autocomplete search is used */
    private static final int MAX_ADDRESS_SEARCH_RESULTS = 10;
    /** The maximum search results for local and one line searches */
    private static final int MAX_SEARCH_RESULTS = 21;
    /** The id of the destination flag icon type */
    private static final byte NAVIGATION_DESTINATION_FLAG_TYPE = 47;
    /** The last non tap touch event time */
    private long mLastNonTapTouchEventTimeNS = 0;
    /** The renderer used for the map */
    private final MapRenderer mapRenderer;
    /** The map input listener used */
    private SKMapSurfaceListener mapSurfaceListener;
    /** the current context */
    public Context context;
    /** indicator for allowing long tap */
    private boolean canLongTap;
    /** gesture detector for taps and scrolls */
    private final GestureDetector mGestureDetector;
    /** the multisample config chooser */
    private SKMultisampleConfigChooser mConfigChooser;
    /** The map follower mode; the renderer treats modes 3 and 6 as navigation modes */
    private byte mapFollowerMode;
    /** Indicates if the renderer has created the surface */
    private boolean surfaceCreatedCalled;

    /**
     * Instantiates a new map surface view.
     * 
     * @param context
     * The context of the map
     * @param attrs
     * The attributes set on the map
     */
    public SKMapSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        float density = context.getResources().getDisplayMetrics().density;

        String phoneModel = Build.MANUFACTURER;

        if (phoneModel.equals("samsung") || Build.MODEL.equals("Nexus 4")) {
            // This manufacturer and this model use this class's chooseConfig; all other
            // devices use the multisample chooser.
            setEGLConfigChooser(this);
        }
        else {
            mConfigChooser = new SKMultisampleConfigChooser();

            setEGLConfigChooser(mConfigChooser);
        }

        // The renderer is the library's single one; it draws into this view and reports the
        // map events to the listener set on this view.
        mapRenderer = MapRenderer.getInstance();
        mapRenderer.setMapView(this);
        mapRenderer.setMapDensity(density);
        mapRenderer.setmConfigChooser(mConfigChooser);
        // Must come after the chooser selection: GLSurfaceView throws if a config chooser is set
        // once a renderer exists.
        setRenderer(mapRenderer);
        // Frames are drawn only on requestRender, which is why methods that change the map end
        // with requestRender.
        setRenderMode(RENDERMODE_WHEN_DIRTY);
        mGestureDetector = new GestureDetector(context, new GestureDetectorListener(), null, false);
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

        // The gesture detector reports taps and scrolls; the renderer gets every event as well and
        // handles pinch zoom and rotation itself.
        mGestureDetector.onTouchEvent(event);
        // sent the touch screen event in case the map should turn in normal mode
        mapRenderer.onTouchEvent(event);

        // Always consuming the event keeps the rest of the gesture coming to this view.
        return true;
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
        mapRenderer.setzoom(zoom, false, 0);
        requestRender();
    }

    /**
     * Zoom in or out of the map with an animation
     * 
     * @param zoom
     * The new zoom level
     * @param duration
     * The animation duration in milliseconds
     */
    public void setZoomSmooth(float zoom, int duration) {
        mapRenderer.setzoom(zoom, true, duration);
        requestRender();
    }

    /**
     * Notifies that a surface view was created
     */
    public void notifySurfaceCreated() {
        mapSurfaceListener.onSurfaceCreated();
    }

    /**
     * The screen orientation is changed
     */
    public void notifyScreenOrientationChanged() {
        mapSurfaceListener.onScreenOrientationChanged();
    }

    /**
     * Notifies that an action zoom was made
     */
    public void notifyActionZoom() {
        mapSurfaceListener.onActionZoom();
    }

    /**
     * Notifies that an action pan was made
     */
    public void notifyActionPann() {
        mapSurfaceListener.onActionPan();
    }

    /**
     * Sets the listener which handles the events and defines the logic when the map is touched
     * 
     * @param mapSurfaceListener
     * The listener to be set
     */
    public void setMapSurfaceListener(SKMapSurfaceListener mapSurfaceListener) {
        this.mapSurfaceListener = mapSurfaceListener;
        // The renderer reports the surface, pan, zoom and region events to the same listener.
        mapRenderer.setMapSurfaceListener(mapSurfaceListener);
    }

    /**
     * Returns the map surface listener
     * 
     * @return the map surface listener
     */
    public SKMapSurfaceListener getMapSurfaceListener() {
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
        mapSurfaceListener.onDoubleTap(xScreen, yScreen);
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
    public double[] gpsToScreen(double lon, double lat) {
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
    public double[] screenToGPS(double x, double y) {
        return mapRenderer.screentogps(x, y);

    }

    /**
     * Centers the map on a position at current zoom level
     * 
     * @param longitude
     * The longitude
     * @param latitude
     * The latitude
     */
    public void centerMapOnPosition(double longitude, double latitude) {
        mapRenderer.setviewposition(longitude, latitude, false, 0);
        requestRender();
    }

    /**
     * Centers the map on a position at current zoom level, with an animation
     * 
     * @param longitude
     * The longitude
     * @param latitude
     * The latitude
     * @param duration
     * The animation duration in milliseconds
     */
    public void centerMapOnPositionSmooth(double longitude, double latitude, int duration) {
        mapRenderer.setviewposition(longitude, latitude, true, duration);
        requestRender();
    }

    /**
     * Gets the viewport center coordinates
     * 
     * @return
     * The viewport center coordinates as SKPlace object
     */
    public SKPlace getViewportCenter() {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        SKPlace center = new SKPlace();
        // Uses the full display size, not this view's size. Integer division drops half a pixel on
        // odd sizes.
        double[] coords = screenToGPS(display.getWidth() / 2, display.getHeight() / 2);

        center.setLongitude(coords[0]);
        center.setLatitude(coords[1]);
        double[] mercatorCoords = gpsToMercator(coords[0], coords[1]);
        center.setMercatorX(mercatorCoords[0]);
        center.setMercatorY(mercatorCoords[1]);
        return center;
    }

    /**
     * Returns the GPS coordinates of the map center
     * 
     * @return
     * The longitude and latitude of the map center
     */
    public double[] getMapCenter() {
        return mapRenderer.getviewpositiongps();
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
     * Requests a capture of the map; the renderer takes it while drawing the next frame and then
     * notifies the threads waiting on this view.
     */
    public void requestScreenshot() {
        mapRenderer.requestCapture();
    }

    /**
     * Returns the last capture of the map
     * 
     * @return
     * The map image, or null if no capture was taken yet
     */
    public Bitmap getScreenshot() {
        return mapRenderer.getMapBitmap();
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
     * Adds a POI to the map
     * 
     * @param customPoi
     * The POI, placed at its mercator coordinates
     */
    public void addCustomPOI(SKMapCustomPOI customPoi) {
        mapRenderer.addcustompoi(customPoi.getUniqueID(), customPoi.getMercatorX(), customPoi.getMercatorY(),
                customPoi.getTextureID(), customPoi.getMapTextureID(), customPoi.getClusterTextureID(), customPoi.getColor(),
                customPoi.getLayer(), customPoi.getPriority(), customPoi.getZoomLevel(), customPoi.getxPixels(),
                customPoi.getyPixels());
        requestRender();
    }

    /**
     * Adds a list of POIs to the map
     * 
     * @param customPois
     * The POIs, placed at their mercator coordinates
     */
    public void addCustomPOIs(List<SKMapCustomPOI> customPois) {
        int size = customPois.size();
        int[] ids = new int[size];
        double[] mercatorX = new double[size];
        double[] mercatorY = new double[size];
        int[] textureIDs = new int[size];
        int[] mapTextureIDs = new int[size];
        int[] clusterTextureIDs = new int[size];
        String[] colors = new String[size];
        int[] layers = new int[size];
        int[] priorities = new int[size];
        int[] zoomLevels = new int[size];
        int[] xPixels = new int[size];
        int[] yPixels = new int[size];
        for (int i = 0; i < size; i++) {
            SKMapCustomPOI customPoi = customPois.get(i);
            ids[i] = customPoi.getUniqueID();
            mercatorX[i] = customPoi.getMercatorX();
            mercatorY[i] = customPoi.getMercatorY();
            textureIDs[i] = customPoi.getTextureID();
            mapTextureIDs[i] = customPoi.getMapTextureID();
            clusterTextureIDs[i] = customPoi.getClusterTextureID();
            colors[i] = customPoi.getColor();
            layers[i] = customPoi.getLayer();
            priorities[i] = customPoi.getPriority();
            zoomLevels[i] = customPoi.getZoomLevel();
            xPixels[i] = customPoi.getxPixels();
            yPixels[i] = customPoi.getyPixels();
        }
        splitAndAddCustomPois(ids, mercatorX, mercatorY, textureIDs, mapTextureIDs, clusterTextureIDs, colors, layers,
                priorities, zoomLevels, xPixels, yPixels);
        requestRender();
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
    public int addDownloadPackage(String serverUrl, String packageCode, int mapVersion) {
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
        requestRender();
    }

    /**
     * Deletes the POI with the specified id
     * 
     * @param id
     * the poi id to be deleted
     */
    public void deleteCustomPoi(int id) {
        mapRenderer.deletecustompoi(id);
        requestRender();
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
    public void centerMapOnCurrentPosition() {
        mapRenderer.centeronposition(getZoomLevel(), false, 0);
        requestRender();
    }

    /**
     * Moves the map center to the user's position with an animation
     * 
     * @param zoom
     * The zoom level to reach
     * @param duration
     * The animation duration in milliseconds
     */
    public void centerMapOnCurrentPositionSmooth(float zoom, int duration) {
        mapRenderer.centeronposition(zoom, true, duration);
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
            textureIDs[i] = SKMapSurfaceView.FAVORITES_ICON_TYPE;
            mapTextureIDs[i] = 0;
            colors[i] = "FFFFFFFF";
            layers[i] = 1;
            prios[i] = 1;
            zoomLevels[i] = SKMapSurfaceView.ZOOM_LEVEL_INDEPENDENT_MARKERS;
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
        // The arrays are sent as given: which marker wins at a shared position is the caller's
        // choice.
        int[] idsToSplit = ids;
        double[] mercatorXsToSplit = mercatorX;
        double[] mercatorYsToSplit = mercatorY;
        int[] textureIDsToSplit = textureIDs;
        int[] mapTextureIDsToSplit = mapTextureIDs;
        String[] colorsToSplit = colors;
        int[] layersToSplit = layers;
        int[] priosToSplit = groups;
        int[] zoomLevelsToSplit = zoomLevels;
        int[] clusterTextureIDsToSplit = clusterTextureId;
        int[] xPixelsToSplit = xPixels;
        int[] yPixelsToSplit = yPixels;

        // The renderer takes at most CHUNK_SIZE markers per call. For example, 1000 items give 2
        // full chunks of 450 and a remainder of 100.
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

            // GestureDetector reports distance as previous minus current position, so it is
            // negated to move the map with the finger.
            mapRenderer.drag(-distanceX, -distanceY);
            requestRender();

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

            if (mapSurfaceListener != null) {
                notifyActionDoubleTap(event.getX(), event.getY());
            }

            return true;
        }

        @Override
        public void onLongPress(MotionEvent event) {
            if (canLongTap) {
                // Cleared so only one long press is handled per touch sequence; the next
                // ACTION_DOWN sets it again.
                canLongTap = false;
                // The renderer then sends no inertia for the release that ends this press.
                mapRenderer.setLongTap(true);

                // Coordinates come from the first pointer.
                if (mapSurfaceListener != null) {
                    mapSurfaceListener.onLongPress(event.getX(0), event.getY(0));
                }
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
            if (mapSurfaceListener != null) {
                mapSurfaceListener.onSingleTap(e.getX(0), e.getY(0));
            }
            return true;
        }
    }

    public void setTurnableMap(boolean rotateActivate) {
        mapRenderer.setTurnableMap(rotateActivate);
    }

    public void notifyRotateMap() {
        mapSurfaceListener.onRotateMap();
    }

    public void zoomInAt(double screenX, double screenY) {
        mapRenderer.zoominat(screenX, screenY, 1.5f, true, 500);
    }

    /**
     * Returns the visible area of the map; the renderer reports its corners in mercator
     * coordinates, top left then bottom right, the way setBoundingBox takes them.
     */
    public SKBoundingBox getBoundingBox() {
        double[] boundingBox = mapRenderer.getboundingbox();
        return new SKBoundingBox((int) boundingBox[0], (int) boundingBox[1], (int) boundingBox[2], (int) boundingBox[3]);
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

    public void drag(float dx, float dy) {
        mapRenderer.drag(dx, dy);
        requestRender();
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

    private SKPlace readTappedPlaceInformation(int firstByte, DataInputStream disMapPois1) {
        String poiName = null;
        int poiType = 0;
        double poiLongitude = 0;
        double poiLatitude = 0;
        double poiMercatorX = 0;
        double poiMercatorY = 0;
        SKPlace p = new SKPlace();
        try {
            // Record layout: name bytes when the length is above 0, then int type, double
            // longitude, double latitude, double mercator X, double mercator Y, an int parent
            // count, and per parent an int type, an int name length and the name.
            if (firstByte > 0) {
                poiName = SKStreamReader.readString(disMapPois1, firstByte);
            }
            poiType = SKStreamReader.readInt(disMapPois1);
            poiLongitude = SKStreamReader.readDouble(disMapPois1);
            poiLatitude = SKStreamReader.readDouble(disMapPois1);

            poiMercatorX = SKStreamReader.readDouble(disMapPois1);
            poiMercatorY = SKStreamReader.readDouble(disMapPois1);

            int parentsNr = SKStreamReader.readInt(disMapPois1);
            SKAddress placeAddress = new SKAddress();
            p.setAddress(placeAddress);
            for (int j = 0; j < parentsNr; j++) {
                // Parent types not listed in the comment below, such as 7, and those the address
                // has no part for (5 city sector, 6 vicinity) are read and dropped so the stream
                // stays aligned.
                int parentType = SKStreamReader.readInt(disMapPois1);
                int parentNameLength = SKStreamReader.readInt(disMapPois1);
                String parentName = SKStreamReader.readString(disMapPois1, parentNameLength);
                // parent types: 0 country, 1 state, 2 sublocality, 3 city, 4 postal code, 5 city sector, 6 vicinity, 8 street
                if (parentType == 0) {
                    placeAddress.setCountryName(parentName);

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
        p.setLatitude(poiLatitude);
        p.setLongitude(poiLongitude);
        p.setMercatorX(poiMercatorX);
        p.setMercatorY(poiMercatorY);
        p.setIsPoi(true);
        return p;
    }

    /**
     * Returns what the map shows at a screen point. The user position is checked first, then the
     * clusters and custom POIs, then a single map POI.
     * 
     * @param x
     * The x screen coordinate
     * @param y
     * The y screen coordinate
     * @return
     * The information on the item found, or null when there is none or only a street
     */
    public SKMapInfo getMapInfoAt(float x, float y) {
        SKMapInfo mapInfo = new SKMapInfo();
        mapInfo.setScreenX(x);
        mapInfo.setScreenY(y);

        // check if the user tapped on the current position blue dot
        SKPosition userPosition = mapRenderer.getcurrentposition(false);
        if (userPosition != null) {
            double[] screenCoord = gpsToScreen(userPosition.getLongitude(), userPosition.getLatitude());
            // The dot counts as tapped within a 40 pixel square on each side of its
            // screen position.
            if (Math.abs(x - screenCoord[0]) < 40 && Math.abs(y - screenCoord[1]) < 40) {
                SKPlace p = new SKPlace();
                p.setLongitude(userPosition.getLongitude());
                p.setLatitude(userPosition.getLatitude());
                double[] mercatorCoord = gpsToMercator(userPosition.getLongitude(), userPosition.getLatitude());
                p.setMercatorX(mercatorCoord[0]);
                p.setMercatorY(mercatorCoord[1]);
                mapInfo.setType(SKMapInfo.USER_POSITION_TYPE);
                mapInfo.setPlace(p);
                return mapInfo;
            }
        }

        List<SKPlace> mapClusterPlaces = new ArrayList<SKPlace>();
        byte[] mapClusterPoisTypesContent = mapRenderer.getclustermappois(x, y);
        if (mapClusterPoisTypesContent != null && mapClusterPoisTypesContent.length > 0) {
            DataInputStream disMapPois = new DataInputStream(new ByteArrayInputStream(mapClusterPoisTypesContent));
            try {
                // Cluster map POI stream: an int count, then for each element an int name
                // length followed by the place record that readTappedPlaceInformation
                // parses. A count of zero or less means no map POIs in the cluster.
                int noMapElements = SKStreamReader.readInt(disMapPois);
                int nameLength;
                for (int i = 0; i < noMapElements; i++) {
                    nameLength = SKStreamReader.readInt(disMapPois);
                    mapClusterPlaces.add(readTappedPlaceInformation(nameLength, disMapPois));
                }
            }
            catch (IOException e1) {
                e1.printStackTrace();
            }
        }

        // The ids of the custom POIs drawn at the point.
        List<Integer> customClusterPlacesIds = new ArrayList<Integer>();
        int[] customPoiIds = mapRenderer.getcustompois(x, y);
        if (customPoiIds != null) {
            for (int customPoiId : customPoiIds) {
                customClusterPlacesIds.add(customPoiId);
            }
        }

        // More than one item at the point is a cluster; a single one is reported as a plain POI.
        if (mapClusterPlaces.size() + customClusterPlacesIds.size() > 1) {
            if (customClusterPlacesIds.isEmpty()) {
                mapInfo.setType(SKMapInfo.MAP_CLUSTER_TYPE);
            }
            else if (mapClusterPlaces.isEmpty()) {
                mapInfo.setType(SKMapInfo.CUSTOM_CLUSTER_TYPE);
            }
            else {
                mapInfo.setType(SKMapInfo.COMBINED_CLUSTER_TYPE);
            }
            mapInfo.setMapClusterPlaces(mapClusterPlaces);
            mapInfo.setCustomClusterPlacesIds(customClusterPlacesIds);
            return mapInfo;
        }
        if (customClusterPlacesIds.size() == 1) {
            SKPlace customPlace = new SKPlace();
            customPlace.setPlaceId(customClusterPlacesIds.get(0));
            mapInfo.setType(SKMapInfo.CUSTOM_POI_TYPE);
            mapInfo.setPlace(customPlace);
            return mapInfo;
        }
        if (mapClusterPlaces.size() == 1) {
            mapInfo.setType(SKMapInfo.MAP_POI_TYPE);
            mapInfo.setPlace(mapClusterPlaces.get(0));
            return mapInfo;
        }

        byte[] content = mapRenderer.getpoi(x, y);
        if (content == null || content.length == 0) {
            return null;
        }
        DataInputStream disMapPois1 = new DataInputStream(new ByteArrayInputStream(content));

        // check what kind of POI we tapped

        int firstByte = -3;
        // The first int selects the kind: a value of 0 or more is a map POI name
        // length, -1 is a custom POI followed by its id, and -2 is a street. If the
        // read fails, the value stays -3 and nothing is reported.
        try {
            firstByte = SKStreamReader.readInt(disMapPois1);
            if (firstByte >= 0) // any regular POI from SKMaps
            {
                mapInfo.setType(SKMapInfo.MAP_POI_TYPE);
                mapInfo.setPlace(readTappedPlaceInformation(firstByte, disMapPois1));
                return mapInfo;
            }
            else if (firstByte == -1) {
                SKPlace customPlace = new SKPlace();
                customPlace.setPlaceId(SKStreamReader.readInt(disMapPois1));
                mapInfo.setType(SKMapInfo.CUSTOM_POI_TYPE);
                mapInfo.setPlace(customPlace);
                return mapInfo;
            }
        }
        catch (IOException e1) {
            e1.printStackTrace();
        }
        // A street, or nothing, is handled like a tap on empty map.
        return null;
    }

    /**
     * Reverse geocodes a position from the offline map data
     * 
     * @param longitude
     * The longitude
     * @param latitude
     * The latitude
     * @return
     * The place found there, with its address, or null
     */
    public SKPlace reverseGeocodePosition(float longitude, float latitude) {
        return mapRenderer.reversegeocodeposition(longitude, latitude);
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
        mapRenderer.setangle(0, false, 0);
        requestRender();
    }

    public void rotateTheMapToNorthSmooth(int duration) {
        mapRenderer.setangle(0, false, duration);
        requestRender();
    }

    public void setMapAngle(float angle) {
        mapRenderer.setangle(angle, false, 0);
        requestRender();
    }

    public void rotateMapSmoothWithAngle(float angle, int duration) {
        mapRenderer.setangle(angle, false, duration);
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
     * Allows to update map style render mode
     * 
     * @param mapViewStyle
     * the style to switch to
     */
    public void updateMapStyle(SKMapViewStyle mapViewStyle) {

        mapRenderer.switchMapStyle(mapViewStyle);
        requestRender();
    }

    /**
     * Loads one of the fast switch styles, so the map can switch to it at once
     * 
     * @param fastStyleIndex
     * the index of the style in the fast switch styles of the init settings
     */
    public void enableFastSwitchStyle(int fastStyleIndex) {
        mapRenderer.loadfaststyle(fastStyleIndex);
        mapRenderer.setFastSwitchLoaded(true);
    }

    /**
     * Loads another of the fast switch styles
     * 
     * @param fastStyleIndex
     * the index of the style in the fast switch styles of the init settings
     */
    public void setFastSwitchStyle(int fastStyleIndex) {
        mapRenderer.loadfaststyle(fastStyleIndex);
        requestRender();
    }

    /**
     * Unloads the fast switch style
     */
    public void disableFastSwitchStyle() {
        mapRenderer.unloadfaststyle();
        mapRenderer.setFastSwitchLoaded(false);
    }

    /**
     * Switches the map at once to a style loaded for fast switching
     * 
     * @param styleName
     * the style to switch to
     */
    public void performFastSwitchToStyle(String styleName) {
        mapRenderer.fastswitchstyle(styleName);
        requestRender();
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

    public void setPanning(boolean panning, byte mode) {
        if (panning) {
            // When panning is turned on, the map first recenters and aligns to the heading, then
            // following resumes.
            mapRenderer.centeronposition(getZoomLevel(), false, 0);

            // align the map with the current heading
            SKPosition currentPos = getCurrentGPSPosition(true);
            if (currentPos != null) {
                mapRenderer.setangle((float) currentPos.getHeading(), false, 0);
            }
        }
        mapRenderer.followpositions(panning);
        mapRenderer.setautozoom(panning);
        mapRenderer.followheading(panning);

        // A mode of 1 selects the 3D view; any other value selects 2D.
        switchMode(mode == 1);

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
    public void reportNewGPSPosition(SKPosition position) {
        mapRenderer.reportnewposition(position.getLongitude(), position.getLatitude(), position.getHeading(), position.getSpeed(),
                position.getAccuracy());
    }

    /**
     * Sets the current position without the filtering a reported GPS position goes through
     * 
     * @param longitude
     * the longitude
     * @param latitude
     * the latitude
     * @param accuracy
     * the accuracy in meters
     * @param isNavigation
     * passed on to the renderer
     */
    public void setPositionAsCurrent(double longitude, double latitude, float accuracy, boolean isNavigation) {
        mapRenderer.setposition(longitude, latitude, accuracy, isNavigation);
        requestRender();
    }

    /**
     * Returns the current position
     * 
     * @param matchedPosition
     * passed on to the renderer
     * @return the current position, with its heading, speed and accuracy
     */
    public SKPosition getCurrentGPSPosition(boolean matchedPosition) {
        return mapRenderer.getcurrentposition(matchedPosition);
    }

    /** report the new orientation of the device */
    public void reportNewDeviceOrientation(int orientation) {
        mapRenderer.reportnewdeviceorientation(orientation);
    }

    /** changes the mode */
    public void switchMode(boolean mode3D) {
        mapRenderer.switchview(mode3D);

        // 3D uses CCP icon 0 and 2D uses 1.
        setCCPIcon(mode3D ? 0 : 1);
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
        SKLogging.writeLog("StorageHandler", "The id for new storage is = " + storageId, SKLogging.LOG_DEBUG);

        return storageId;

    }

    /**
     * Changes the storage with the given id
     * 
     * @param storageID
     * the storage id
     */
    public boolean changeStoragePath(int storageID) {
        boolean changed = mapRenderer.changedefaultstorage(storageID);
        SKLogging.writeLog("StorageHandler", "Storage change operation = " + changed, SKLogging.LOG_DEBUG);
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
        SKLogging.writeLog("StorageHandler", "Storage delete operation = " + deleted, SKLogging.LOG_DEBUG);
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
                int versionNumber = remoteVersions[0].getVersionNumber();
                if (versionNumber != getLocalMapsVersion()) {
                    SKLogging.writeLog("SKMapSurfaceView", "The remote version is different by local version", SKLogging.LOG_DEBUG);
                    return versionNumber;
                }
                SKLogging.writeLog("SKMapSurfaceView", "The remote version is the same with local version", SKLogging.LOG_DEBUG);
            }
        }
        else {
            SKLogging.writeLog("SKMapSurfaceView", "New maps version is not available", SKLogging.LOG_DEBUG);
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
        mapRenderer.updatemapversion(status);
    }

    public boolean checkPackage(String url, String code) {
        return mapRenderer.checkPackage(url, code);
    }

    /**
     * Shows or hides the compass
     * 
     * @param show
     * indicates if the compass is shown
     * @param x
     * the x position of the compass
     * @param y
     * the y position of the compass
     */
    public void showCompass(boolean show, int x, int y) {
        mapRenderer.setnorthindicator(show, x, y);
        requestRender();
    }

    /**
     * Moves, zooms and turns the map by the given amounts
     * 
     * @param deltaX
     * the horizontal move
     * @param deltaY
     * the vertical move
     * @param deltaZoom
     * the zoom factor, 1 for none
     * @param deltaCourse
     * the turn in degrees
     */
    public void transform(float deltaX, float deltaY, float deltaZoom, float deltaCourse) {
        mapRenderer.transform(deltaX, deltaY, deltaZoom, deltaCourse);
        requestRender();
    }

    public void enablePanInertialAnimations(boolean panInertialAnimationsEnabled) {
        mapRenderer.enablePanInertialAnimations(panInertialAnimationsEnabled);
    }

    public void enableZooming(boolean zoomEnabled) {
        mapRenderer.enableZooming(zoomEnabled);
    }

    /**
     * Returns the map follower mode
     * 
     * @return the mode; the renderer treats 3 and 6 as navigation modes
     */
    public byte getMapFollowerMode() {
        return mapFollowerMode;
    }

    public void setMapFollowerMode(byte mapFollowerMode) {
        this.mapFollowerMode = mapFollowerMode;
    }

    /**
     * Called by the renderer once it has created the surface
     * 
     * @param surfaceCreatedCalled
     * indicates if the surface was created
     */
    public void setSurfaceCreatedCalled(boolean surfaceCreatedCalled) {
        this.surfaceCreatedCalled = surfaceCreatedCalled;
    }


}
