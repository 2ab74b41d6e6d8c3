package com.zentatec.ngx;

import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.util.FloatMath;
import android.view.MotionEvent;

import com.zentatec.ngx.map.SKMapSurfaceListener;
import com.zentatec.ngx.map.SKMapSurfaceView;
import com.zentatec.ngx.map.SKMapViewStyle;
import com.zentatec.ngx.map.SKMultisampleConfigChooser;
import com.zentatec.ngx.map.SKPOIData;
import com.zentatec.ngx.map.realreach.SKRealReachListener;
import com.zentatec.ngx.navigation.SKAdvisorSettings;
import com.zentatec.ngx.navigation.SKCrossingDescriptor;
import com.zentatec.ngx.navigation.SKNavigationListener;
import com.zentatec.ngx.navigation.SKNavigationState;
import com.zentatec.ngx.poitracker.SKPOITrackerListener;
import com.zentatec.ngx.poitracker.SKTrackablePOIRule;
import com.zentatec.ngx.routing.SKExtendedRoutePosition;
import com.zentatec.ngx.routing.SKRouteInfo;
import com.zentatec.ngx.routing.SKRouteJsonAnswer;
import com.zentatec.ngx.routing.SKRouteListener;
import com.zentatec.ngx.search.SKPlace;
import com.zentatec.ngx.search.SKSearchListener;
import com.zentatec.ngx.tileaccess.SKTileAccessListener;
import com.zentatec.ngx.tileaccess.SKTileContent;
import com.zentatec.ngx.track.SKPointTypeName;
import com.zentatec.ngx.traffic.SKTrafficIncidentInfo;
import com.zentatec.ngx.traffic.SKTrafficListener;
import com.zentatec.ngx.trail.SKTrailPosition;
import com.zentatec.ngx.trail.SKTrailType;
import com.zentatec.ngx.util.SKLibUtils;
import com.zentatec.ngx.util.SKLogging;
import com.zentatec.ngx.wikitravel.SKWikiTravelArticle;
import com.zentatec.ngx.wikitravel.SKWikiTravelListener;
import com.zentatec.ngx.wikitravel.SKWikiTravelPackage;

import java.nio.IntBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Singleton renderer that forwards drawing, touch gestures and the map API to the ngnative
 * library. The private lowercase methods with no Java caller are entry points that the native side
 * calls by name once initializeSKMaps has registered them. Gesture handlers accumulate pan, zoom
 * and course deltas, and onDrawFrame applies and resets them on the GL thread.
 */
public final class MapRenderer implements GLSurfaceView.Renderer {

    static {
        // Loaded once, when the class is initialised, so the native methods below can be bound
        // before their first use.
        System.loadLibrary("ngnative");
    }

    /**
     * Animation type codes passed to the native inertia and animation calls. Each one is a
     * distinct bit.
     */
    public static final byte INERTIA_ANIMATION_PAN = 1;

    public static final byte INERTIA_ANIMATION_ZOOM = 2;

    public static final byte INERTIA_ANIMATION_ROTATE = 4;

    /**
     * Touch events.
     */
    private static final byte INERTIA_TOUCH_EVENT_BEGAN = 0;

    /**
     * Together with INERTIA_TOUCH_EVENT_BEGAN, these are the touch phases passed to
     * notifypositiontouch and notifytargettouch.
     */
    private static final byte INERTIA_TOUCH_EVENT_MOVE = 1;

    private static final byte INERTIA_TOUCH_EVENT_END = 2;

    /**
     * Bit ORed into the glClear mask when the config chooser uses coverage antialiasing.
     */
    private static final int GL_COVERAGE_BUFFER_BIT_NV = 0x8000;

    private static final int TIMEOUT = 500;

    private static final String TAG = "MapRenderer";

    /**
     * The rotation limit.
     */
    private float rotationLimit;

    /**
     * The mapInitSettings will be retrieved when calling {@link MapRenderer#initializeSKMaps(SKMapsInitSettings)}.
     */
    private SKMapsInitSettings mapInitSettings;

    /** The width. */
    private int width;

    /** The height. */
    private int height;

    /** The rotation angle. */
    private float rotationAngle;

    /**
     * Check zoom distance.
     */
    private float zoomDistance;

    /**
     * Screen density.
     */
    private float density = 1f;

    /**
     * Previous map view zoom level.
     */
    private float previousZoom;

    /**
     * Previous map view center.
     */
    private double[] previousMapCenter;

    /**
     * The delta x.
     */
    private float deltaX;

    /**
     * The delta y.
     */
    private float deltaY;

    /**
     * The delta scale.
     */
    private float deltaScale = 1f;

    /**
     * The delta scale before a change.
     */
    private float deltaScaleTemp;

    /**
     * The delta course.
     */
    private float deltaCourse;

    /**
     * The delta course before a change.
     */
    private float deltaCourseTemp;

    /**
     * Initial respective values before zoomming the map.
     */
    private float originX, originY, centerX, centerY;

    /**
     * Check if the surface needs init.
     */
    private boolean libInitialized = true;

    /**
     * The initial speed factor
     */
    private float initialSpeedFactor;

    /**
     * The deceleration factor for the zoom level.
     */
    private float decelerationFactorZoom;

    /**
     * The deceleration factor for pan.
     */
    private float decelerationFactorPan;

    /**
     * The deceleration factor for rotate.
     */
    private float decelerationFactorRotate;

    /**
     * Flag to check if the map is turnable.
     */
    private boolean turnableMap = true;

    /**
     * Flag to check if zoom with pinch needs to be done in the screen center or in the center of the pinch.
     */
    private boolean zoomWithAnchor;

    /**
     * Flag to check if the zoom inertial animations are enabled.
     */
    private boolean zoomInertialAnimationsEnabled = true;

    /**
     * Flag to check if the pan inertial animations are enabled.
     */
    private boolean panInertialAnimationsEnabled = true;

    /**
     * Flag to check if the rotate inertial animations are enabled.
     */
    private boolean rotateInertialAnimationsEnabled = true;

    /**
     * Flag to check if panning is enabled.
     */
    private boolean panEnabled = true;

    /**
     * Flag to check if zooming is enabled.
     */
    private boolean zoomEnabled = true;

    /**
     * Flag to see if the long tap was performed.
     */
    private boolean longTap;

    /**
     * The style detail.
     */
    private byte styleDetail;

    /**
     * The touch rotations started.
     */
    private boolean touchRotationsStarted;

    /**
     * The current map style folder path.
     */
    private String currentMapStyleFolderPath = "";

    /**
     * The current map style file name.
     */
    private String currentMapStyleFileName = "";

    /**
     * Flag to check if internal check version needs to be made.
     */
    private boolean internalCheckVersion;

    /**
     * The instance.
     */
    public static MapRenderer instance;

    /**
     * Frames info.
     */
    private int frameindex;

    /**
     * Ring of the last 12 frame times in seconds, with frameValue as their running sum. Its length
     * must match the 12 used in onDrawFrame.
     */
    private double[] frames = new double[12];

    private double frameValue = 0;

    /**
     * Time measuring.
     */
    private long frameStart;

    /**
     * Bitmap to be set in case of screen capture.
     */
    private Bitmap mapBitmap;

    /**
     * Flag to check if screen capture has been requested.
     */
    private boolean screenCaptureRequested;

    /**
     * Flag to check if alternative styles have been parsed.
     */
    private boolean alternativeStylesParsed;

    /**
     * Flag to check if rerouting has started.
     */
    private boolean reroutingStarted;

    /**
     * The pointer up time.
     */
    private long pointerUpTime;

    /**
     * Flag to divide by density.
     */
    private boolean divideByDensity;

    /**
     * Flag to check if a fast switch style is loaded.
     */
    private boolean fastStyleLoaded;

    /**
     * The advisor resources path.
     */
    private String advisorPath;

    /**
     * Surface created.
     */
    private boolean surfaceCreated;

    /**
     * The multisample chooser.
     */
    private SKMultisampleConfigChooser mConfigChooser;

    /**
     * MapView.
     */
    private SKMapSurfaceView mapView;

    /** The map surface listener. */
    private SKMapSurfaceListener mapSurfaceListener;

    /** The map update listener. */
    private SKMapUpdateListener mapUpdateListener;

    /** The navigation listener. */
    private SKNavigationListener navigationListener;

    /** The downloads listener. */
    private SKMapsDownloadListener downloadListener;

    /** The route listener. */
    private SKRouteListener routeListener;

    /** The Traffic Listener. */
    private SKTrafficListener trafficListener;

    /** The POI Tracker Listener. */
    private SKPOITrackerListener poiTrackerListener;

    /** The search listener. */
    private SKSearchListener searchListener;

    /** The RealReach listener. */
    private SKRealReachListener realReachListener;

    /** The Meta Data Listener. */
    private SKMetaDataListener metaDataListener;

    /** The WikiTravel Listener. */
    private SKWikiTravelListener wikiTravelListener;

    /** The tile access listener. */
    private SKTileAccessListener tileAccessListener;

    /** The last navigation state. */
    private SKNavigationState lastNavigationState;

    /**
     * Instantiates a new map renderer.
     */
    private MapRenderer() {
        // Prepare the array of frames
        for (int i = 0; i < frames.length; i++) {
            frames[i] = 0;
        }

    }

    /**
     * Notifies that all route are completed.
     */
    private void allroutescompletedcallback() {
        if (routeListener != null) {
            routeListener.onAllRoutesCompleted();
        }
    }

    /**
     * Notifies that all animations have finished.
     */
    private void animationsFinishedCallback() {
        if (mapSurfaceListener != null) {
            mapSurfaceListener.onAnimationsFinished();
        }
    }

    /**
     * Builds the map bitmap.
     */
    private void buildBitmap(GL10 gl10) {

        // Two full-frame int arrays are allocated per capture; at 1080 x 1920 each holds 2,073,600
        // ints.
        int[] b = new int[width * height];
        int[] bt = new int[width * height];
        IntBuffer ib = IntBuffer.wrap(b);
        ib.position(0);
        gl10.glReadPixels(0, 0, width, height, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, ib);

        // glReadPixels returns rows bottom-up, while Bitmap rows run top-down. Source row i is
        // therefore written to row height - 1 - i. The channel in bits 16 to 23 is swapped with
        // the one in bits 0 to 7, and the 0xff00ff00 channels stay in place. For example,
        // 0xFF332211 becomes 0xFF112233.
        for (int i = 0, k = 0; i < height; i++, k++) {// remember, that OpenGL bitmap is incompatible with Android bitmap
            // and so, some correction need.
            for (int j = 0; j < width; j++) {
                int pix = b[i * width + j];
                int pb = (pix >> 16) & 0xff;
                int pr = (pix << 16) & 0x00ff0000;
                int pix1 = (pix & 0xff00ff00) | pr | pb;
                bt[(height - k - 1) * width + j] = pix1;
            }
        }

        // Create the bitmap
        mapBitmap = Bitmap.createBitmap(bt, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Calculate distance called by onTouchEvent.
     *
     * @param event the event
     * @return the float
     */
    private float calcDistance(MotionEvent event) {
        float distance = 0f;
        // Fewer than two pointers gives 0, which callers treat as no pinch.
        if (event.getPointerCount() >= 2) {
            float x = event.getX(0) - event.getX(1);
            float y = event.getY(0) - event.getY(1);
            distance = FloatMath.sqrt(x * x + y * y);
        }
        return distance;
    }

    /**
     * Check if updated navi state is a new advice alterting new visual advice images to be displayed.
     *
     * @param newNaviState the new navi state
     */
    private void checkVisualAdviceImagesWithNewNaviState(SKNavigationState newNaviState) {
        boolean currentVisualAdviceChanged = false;
        boolean nextVisualAdviceChanged = false;
        SKLogging.writeLog(TAG, "CHECK VISUAL ADVICE " + newNaviState + " " + navigationListener + " " + lastNavigationState, SKLogging.LOG_ERROR);

        // Returns without comparing; updateroutestate still replaces lastNavigationState
        // afterwards.
        if (navigationListener == null) {
            return;
        }

        // With no earlier state, both advice images are reported as changed.
        if (lastNavigationState == null) {
            navigationListener.onVisualAdviceChanged(true, true, newNaviState);
            return;
        }

        // compare current visual advice file
        String currentAdviceNewVisualAdviceFile = newNaviState.getCurrentAdviceVisualAdviceFile();
        // For the current advice, a change counts only when both files are non-null and differ. A
        // file appearing or disappearing does not count.
        if (currentAdviceNewVisualAdviceFile != null && lastNavigationState.getCurrentAdviceVisualAdviceFile() != null
                && !lastNavigationState.getCurrentAdviceVisualAdviceFile().equals(currentAdviceNewVisualAdviceFile)) {
            currentVisualAdviceChanged = true;
        }

        // compare next visual advice file
        String nextAdviceNewVisualAdviceFile = newNaviState.getNextAdviceVisualAdviceFile();
        String lastNaviStateNewVisualAdviceFile = lastNavigationState.getNextAdviceVisualAdviceFile();
        // For the next advice, appearing or disappearing also counts, so a change from null to a
        // file or from a file to null is a change.
        if (nextAdviceNewVisualAdviceFile != null && lastNaviStateNewVisualAdviceFile != null) {
            if (!lastNaviStateNewVisualAdviceFile.equals(nextAdviceNewVisualAdviceFile)) {
                nextVisualAdviceChanged = true;
            }
        } else if (lastNaviStateNewVisualAdviceFile != null || nextAdviceNewVisualAdviceFile != null) {
            nextVisualAdviceChanged = true;
        }

        // has changed country code
        boolean hasChangedCountryCode = false;
        String countryCode = newNaviState.getCountryCode();
        // A country change counts only when both codes are known.
        if (countryCode != null && lastNavigationState.getCountryCode() != null
                && !lastNavigationState.getCountryCode().equals(countryCode)) {
            hasChangedCountryCode = true;
        }

        // compare current advice street types
        boolean currentAdviceStreetTypeDifferent = newNaviState.getCurrentAdviceNextOsmStreetType() != lastNavigationState
                .getCurrentAdviceNextOsmStreetType();

        // compare next advice street types
        boolean nextAdviceStreetTypeDifferent = newNaviState.getNextAdviceNextOsmStreetType() != lastNavigationState
                .getNextAdviceNextOsmStreetType();

        // A country change or a different street type forces a new image for that advice even when
        // the file name is the same.
        if (currentVisualAdviceChanged || hasChangedCountryCode || currentAdviceStreetTypeDifferent) {
            currentVisualAdviceChanged = true;
        }

        if (nextVisualAdviceChanged || hasChangedCountryCode || nextAdviceStreetTypeDifferent) {
            nextVisualAdviceChanged = true;
        }

        // The listener is only called when at least one advice changed.
        if (currentVisualAdviceChanged || nextVisualAdviceChanged) {
            navigationListener.onVisualAdviceChanged(currentVisualAdviceChanged, nextVisualAdviceChanged, newNaviState);
        }
    }

    /**
     * Calls the callback when destination is reached.
     */
    private void destinationreached() {
        if (navigationListener != null) {
            navigationListener.onDestinationReached();
        }
    }

    /**
     * Downloads callback.
     *
     * @param isDownloading the is downloading
     * @param isSuccessful  the is successful
     */
    private void downloadcallback(boolean isDownloading, boolean isSuccessful) {
        if (downloadListener != null) {
            // A failure is reported whether or not isDownloading is set.
            if (isSuccessful) {
                if (isDownloading) {
                    downloadListener.onDownloading();
                } else {
                    downloadListener.onDownloadFinished();
                }
            } else {
                downloadListener.onDownloadFailed();
            }
        }
    }

    public static MapRenderer getInstance() {
        // Created on the first call and reused afterwards; the public field holds the same object.
        if (instance == null) {
            instance = new MapRenderer();
        }
        return instance;
    }

    /**
     * Gets the search results.
     *
     * @return the search results
     */
    private native SKPlace[] getsearchresults();

    private native void inertiapan(double latitude, double longitude, float speed);

    private native void inertiatarget(int animationType, float target, float speed);

    /**
     * Initialize.
     *
     * @param commonImagesPath      the common images path
     * @param styleFolderPath       the style folder path
     * @param styleFilePath         the style file path
     * @param mapsPath              the maps path
     * @param readOnlyMapsPath      the read only maps path
     * @param remoteMapBaseURL      the remote map base url
     * @param density               the density
     * @param maploadquality        the maploadquality
     * @param onlinemode            the onlinemode
     * @param onlineSearchEnabled   the online search enabled
     * @param dataloadstrategy      the dataloadstrategy
     * @param useesg                the useesg
     * @param styleDetail           the style detail
     * @param styleDetailForDevice  the style detail for device
     * @param bundledMapsCache      the bundled maps cache size
     * @param compressedMapsCache   the onlineMapsCacheSize
     * @param indirectMapTileCache  the indirectmaptilecache
     * @param versionFileName       the version file name
     * @param renderRouteLine       the render route line
     */
    private native void init(String commonImagesPath, String styleFolderPath, String styleFilePath, String mapsPath, String readOnlyMapsPath,
            String remoteMapBaseURL, float density,
            int maploadquality, int onlinemode, boolean onlineSearchEnabled, int dataloadstrategy, boolean useesg, int styleDetail,
            int styleDetailForDevice, int bundledMapsCache, int compressedMapsCache, int indirectMapTileCache, String versionFileName,
            boolean renderRouteLine);

    /**
     * Initialize the advisor.
     *
     * @param advisorConfigPath   the advisor config path
     * @param advisorMediaPath    the advisor media path
     * @param advisorImagesPath   the advisor images path
     * @param advisorImageOptions the advisor image options
     * @param locale              the locale
     */
    private native void initadvisor(String advisorConfigPath, String advisorMediaPath, String advisorImagesPath, int advisorImageOptions,
            String locale);

    /**
     * Inits the gl.
     *
     * @param washarwaredepth        the washarwaredepth
     * @param construct2Dpois        the construct2 dpois
     * @param demandLabelhandlerPois the demand label handler pois
     */
    private native void initgl(boolean washarwaredepth, boolean construct2Dpois, boolean demandLabelhandlerPois);

    /**
     * Checks if the current region equals the previous region.
     *
     * @param previousLatitude  the previous center latitude
     * @param previousLongitude the previous center longitude
     * @param latitude          the current center latitude
     * @param longitude         the current center longitude
     * @param prevZoom          the previous zoom level
     * @param zoom              the current zoom level
     * @return true, if the regions are equal
     */
    private boolean isMapRegionEqual(double previousLatitude, double previousLongitude, double latitude, double longitude,
            double prevZoom, double zoom) {
        // Latitude, longitude and zoom may each differ by up to 0.000001. For latitude that is
        // about 0.11 m.
        return Math.abs(previousLatitude - latitude) <= 0.000001 && Math.abs(previousLongitude - longitude) <= 0.000001
                && Math.abs(prevZoom - zoom) <= 0.000001;
    }

    /**
     * Metadatacallback.
     *
     * @param metaData the meta data
     */
    private void metadatacallback(int metaData) {
        SKLogging.writeLog(TAG, "Meta data callback " + metaData, SKLogging.LOG_DEBUG);
        if (metaDataListener != null) {
            metaDataListener.onMetaDataDownloadFinished(metaData);
        }
    }

    /**
     * Notifies that an internet connection is needed.
     */
    private void needinternetconnectioncallback() {
        if (mapSurfaceListener != null) {
            mapSurfaceListener.onInternetConnectionNeeded();
        }
    }

    /**
     * Handles the result of a map version file update.
     */
    private void newversioncallback() {
        boolean mapVersionSet = true;
        // The status codes, as the logs below name them, are 0 success, 1 in progress, -1 nothing
        // to update and -2 timeout.
        int updateStatus = updatemapversionstatus();
        SKLogging.writeLog(TAG, " newversioncallback updatemapversionstatus=" + updateStatus, SKLogging.LOG_DEBUG);
        if (updateStatus == 0) {
            SKLogging.writeLog(TAG, "Version file update status = 0  success ", SKLogging.LOG_DEBUG);
        } else if (updateStatus == 1) {
            SKLogging.writeLog(TAG, "Version file update status = 1 in process", SKLogging.LOG_DEBUG);
        } else if (updateStatus == -1) {
            SKLogging.writeLog(TAG, "Version file update status = -1 nothing to update", SKLogging.LOG_DEBUG);
        } else if (updateStatus == -2) {
            SKLogging.writeLog(TAG, "Version file update status = -2 timeout ", SKLogging.LOG_DEBUG);
        }

        // Startup path, armed by initializeSKMaps. Status 1 leaves internalCheckVersion set, so a
        // later callback takes this path again.
        if (internalCheckVersion) {
            SKLogging.writeLog(TAG, "Request done at  startup ", SKLogging.LOG_DEBUG);
            if (updateStatus == 0 || updateStatus == -1 || updateStatus == -2) {
                int localVersion = getlocalmapversion();
                SKLogging.writeLog(TAG, "Current version is " + localVersion, SKLogging.LOG_DEBUG);
                // A local version of 0 means there is no maps version yet. The map then switches
                // to the first remote entry, which is treated as the newest. With no remote list,
                // onMapVersionSet is withheld.
                if (localVersion == 0) {
                    SKLogging.writeLog(TAG, "Current maps version is 0 => must update it to the last remote maps version", SKLogging.LOG_DEBUG);
                    SKVersionInformation[] remoteVersions = getremotemapversionlist();
                    if (remoteVersions != null && remoteVersions.length > 0) {
                        mapVersionSet = updatetoversion(remoteVersions[0].getVersionNumber());
                        SKLogging.writeLog(TAG, " Map was updated to remote version  = " + remoteVersions[0].getVersionNumber()
                                + " mapVersionSet=" + mapVersionSet, SKLogging.LOG_DEBUG);
                    } else {
                        mapVersionSet = false;
                    }
                } else {
                    SKLogging.writeLog(TAG, " Map has a version  = " + localVersion + " mapVersionSet =true", SKLogging.LOG_DEBUG);
                }

                // Runs after any update above, so getlocalmapversion here already sees the version
                // just installed and does not report it as new.
                SKVersionInformation[] remoteVersions = getremotemapversionlist();
                if (remoteVersions != null && remoteVersions.length > 0) {
                    int versionNumber = remoteVersions[0].getVersionNumber();
                    if (versionNumber != getlocalmapversion()) {
                        SKLogging.writeLog(TAG, "A new map version was detected " + versionNumber + " " + mapUpdateListener, SKLogging.LOG_DEBUG);
                        if (mapUpdateListener != null) {
                            mapUpdateListener.onNewVersionDetected(versionNumber);
                        }
                    }
                }

                if (mapVersionSet && mapUpdateListener != null) {
                    mapUpdateListener.onMapVersionSet();
                }
                // Cleared only after a final status; later callbacks take the non-startup path.
                internalCheckVersion = false;
            }
        } else {
            SKLogging.writeLog(TAG, "Request was NOT done at startup ", SKLogging.LOG_DEBUG);
            // Outside startup, status 0 reports the first remote entry as new without comparing it
            // with the local version. Status 1 notifies nobody.
            if (updateStatus == 0) {
                SKVersionInformation[] remoteVersions = getremotemapversionlist();
                if (remoteVersions != null && remoteVersions.length > 0) {
                    int versionNumber = remoteVersions[0].getVersionNumber();
                    SKLogging.writeLog(TAG, "A new map version was detected " + versionNumber, SKLogging.LOG_DEBUG);
                    if (mapUpdateListener != null) {
                        mapUpdateListener.onNewVersionDetected(versionNumber);
                    }
                } else {
                    SKLogging.writeLog(TAG, " No version detected  could not get remote versions ", SKLogging.LOG_DEBUG);
                    if (mapUpdateListener != null) {
                        mapUpdateListener.onNoNewVersionDetected();
                    }
                }
            } else if (updateStatus == -2 && mapUpdateListener != null) {
                SKLogging.writeLog(TAG, " Timeout for downloading the version file ", SKLogging.LOG_DEBUG);
                mapUpdateListener.onVersionFileDownloadTimeout();
            } else if (updateStatus == -1 && mapUpdateListener != null) {
                SKLogging.writeLog(TAG, " No version detected  status = -1 ", SKLogging.LOG_DEBUG);
                mapUpdateListener.onNoNewVersionDetected();
            }
        }
    }

    private native void notifypositiontouch(int screenX, int screenY, byte touchEvent);

    private native void notifytargettouch(int animationType, float target, byte touchEvent);

    /**
     * On line route computation hanging.
     */
    private void onlineroutecomputationhanging() {
        if (routeListener != null) {
            routeListener.onOnlineRouteComputationHanging();
        }
    }

    /**
     * Parses the alternative map styles.
     */
    private void parseAlternativeMapStyles() {
        // Requires initializeSKMaps to have run. Every fast-switch style is parsed up front.
        List<SKMapViewStyle> fastMapStyles = mapInitSettings.getFastSwitchMapStyles();
        if (fastMapStyles != null) {
            for (SKMapViewStyle style : fastMapStyles) {
                int styleDetail = style.getStyleDetail() == -1 ? SKLibUtils.getStyleDetailForDevice() : style.getStyleDetail();
                // Folder and file name are joined without a separator here, while the fallback
                // below inserts "/".
                parsestyle(style.getResourceFolderPath(), style.getResourceFolderPath() + style.getStyleFileName(), styleDetail, 1, true);
            }
        } else {
            // With no fast-switch list, the style recorded in the switch fields is parsed instead.
            parsestyle(currentMapStyleFolderPath, currentMapStyleFolderPath + "/" + currentMapStyleFileName, styleDetail, 1, true);
        }
    }

    /**
     * Parses the style.
     *
     * @param sourcePath   the source path
     * @param scenePath    the scene path
     * @param styleDetail  the style detail
     * @param splitPathsNo the split paths no
     * @param withRedraw   the with redraw
     */
    private native void parsestyle(String sourcePath, String scenePath, int styleDetail, int splitPathsNo, boolean withRedraw);

    /**
     * Realreachcallback.
     *
     * @param type          the type
     * @param numberOfRings the number of rings
     * @param polylinecnt   the polylinecnt
     * @param polygoncnt    the polygoncnt
     */
    private void realreachcallback(int type, int numberOfRings, int polylinecnt, int polygoncnt) {
        if (realReachListener != null) {
            realReachListener.onRealReachCalculationCompleted(type, numberOfRings, polylinecnt, polygoncnt);
        }

    }

    /**
     * Refreshes the view.
     */
    private void refreshcallback() {
        // Render requests that arrive before the surface is created, or while no view is set, are
        // dropped.
        if (mapView != null && surfaceCreated) {
            mapView.requestRender();
        }
    }

    /**
     * Registercoredump.
     *
     * @param coreDumpPath the core dump path
     */
    private native void registercoredump(String coreDumpPath);

    /**
     * Requestdownloadcallback.
     *
     * @param downloadLink the download link
     * @param packageName  the package name
     */
    private void requestdownloadcallback(String downloadLink, String packageName) {
    }

    /**
     * Rerouting callback.
     */
    private void reroutingcallback() {
        SKLogging.writeLog(TAG, " reroutingcallback ", SKLogging.LOG_DEBUG);
        // Set before notifying. While it is set, route state updates are ignored, and the next
        // complete route is reported as the end of rerouting.
        reroutingStarted = true;
        if (navigationListener != null) {
            navigationListener.onReRoutingStarted();
        }
    }

    /**
     * Reset opengl context.
     *
     * @param hasCompressedMapsCache the has compressed maps cache
     * @return the result
     */
    private native int reseteglcontext(boolean hasCompressedMapsCache);

    /**
     * Routecompletecallback.
     *
     * @param status     the status
     * @param routeId    the route id
     * @param distance   the distance
     * @param eta        the estimated time
     * @param isComplete whether the route is complete
     */
    private void routecompletecallback(int status, int routeId, int distance, int eta, boolean isComplete) {
        SKLogging.writeLog(TAG, "RouteCompleteCallback Distance=" + distance + " Status=" + status + " CompleteRoute="
                + isComplete + " " + routeId, SKLogging.LOG_DEBUG);
        // The first complete route after rerouting ends the rerouting and goes to the navigation
        // listener instead of the route listener. With no navigation listener, it goes to the
        // route listener and the flag stays set.
        if (reroutingStarted && isComplete && navigationListener != null) {
            navigationListener.onReRoutingFinished(distance, eta, status);
            reroutingStarted = false;
        } else if (routeListener != null) {
            routeListener.onRouteCalculationCompleted(status, distance, eta, isComplete, routeId);
        }

    }

    /**
     * Search finish callback.
     */
    private void searchfinishcallback() {
        SKLogging.writeLog(TAG, "Search finish callback called  ", SKLogging.LOG_DEBUG);
        // Results are fetched from native code even when no listener is set.
        List<SKPlace> results = Arrays.asList(getsearchresults());
        if (searchListener != null) {
            searchListener.onReceivedSearchResults(results);
        }
    }

    /**
     * Server like computation completed callback.
     */
    private void serverlikecomputationcompletecallback(int routeComputationMode, int reportType) {
        if (routeListener != null) {
            // Only the computation mode is forwarded; reportType is not passed on.
            routeListener.onServerLikeRouteCalculationCompleted(routeComputationMode);
        }
    }

    /**
     * Sets up the map surface.
     */
    private void setInitSurfaceSetup() {
        // Requires initializeSKMaps to have set mapInitSettings. When no scale factor was
        // configured, init received 1 and the screen density is applied here instead.
        if (mapInitSettings.getScaleFactor() == -1) {
            SKLogging.writeLog(TAG, "Set density  " + density, SKLogging.LOG_DEBUG);
            setdensity(density);
        }
        // GL resources are set up before the view is queried or changed.
        initgl(false, true, true);

        // Baseline for the region-change comparison in onDrawFrame, which indexes
        // previousMapCenter on every frame.
        previousMapCenter = getviewpositiongps();
        previousZoom = getzoom();

        switchview(false);

        setTurnableMap(turnableMap);
        setviewterrain(false);
        showstreetnamesaspopups(true);
        renderbicyclelanes(mapInitSettings.isShowBicycleLanes());
        renderonewayarrows(mapInitSettings.isOneWayArrows());
        setpoiviewState(mapInitSettings.isCityPoisShown(), mapInitSettings.isGeneratedPoisShown(), mapInitSettings.isImportantPoisShown());

        SKLogging.writeLog(TAG, "DECELERATION  PAN  FACTOR " + decelerationFactorPan + " " + initialSpeedFactor, SKLogging.LOG_DEBUG);
        // Pan uses the configured initial speed factor, while rotate and zoom use a fixed 60.
        setinitialspeedfactor(INERTIA_ANIMATION_PAN, initialSpeedFactor);
        setinertiadeceleration(INERTIA_ANIMATION_PAN, decelerationFactorPan);

        SKLogging.writeLog(TAG, "DECELERATION ROTATE FACTOR " + decelerationFactorRotate, SKLogging.LOG_DEBUG);
        setinitialspeedfactor(INERTIA_ANIMATION_ROTATE, 60f);
        setinertiadeceleration(INERTIA_ANIMATION_ROTATE, decelerationFactorRotate);

        SKLogging.writeLog(TAG, "DECELERATION ZOOM FACTOR " + decelerationFactorZoom, SKLogging.LOG_DEBUG);
        setinitialspeedfactor(INERTIA_ANIMATION_ZOOM, 60f);
        setinertiadeceleration(INERTIA_ANIMATION_ZOOM, decelerationFactorZoom);

        SKLogging.writeLog(TAG, "before transform", SKLogging.LOG_DEBUG);
        // Applies any deltas accumulated before the surface existed.
        float[] taken = takeDeltas();
        transform(taken[0], taken[1], taken[2], taken[3]);
        SKLogging.writeLog(TAG, "after transform " + density, SKLogging.LOG_DEBUG);
    }

    /**
     * Setdensity.
     *
     * @param density the density
     */
    private native void setdensity(float density);

    /**
     * Setinertiadeceleration.
     *
     * @param animationType the animation type
     * @param value         the value
     */
    private native void setinertiadeceleration(int animationType, float value);

    /**
     * Setinitialspeedfactor.
     *
     * @param animationType the animation type
     * @param value         the value
     */
    private native void setinitialspeedfactor(int animationType, float value);

    /**
     * Setpoitrackercallbacks.
     *
     * @param updatePOIsInRadiusListener the update points of interest in radius listener
     * @param signalPOIsListener         the signal points of interest listener
     * @return the int
     */
    private native int setpoitrackercallbacks(String updatePOIsInRadiusListener, String signalPOIsListener);

    /**
     * Registers the class and the names of the map callbacks.
     *
     * @param className                  the class name
     * @param refreshCallback            the refresh callback
     * @param routeCompleteCallback      the route complete callback
     * @param routeHangingCallback       the online route computation hanging callback
     * @param downloadCallback           the download callback
     * @param searchFinishCallback       the search finish callback
     * @param requestDownloadCallback    the request download callback
     * @param newVersionCallback         the new version callback
     * @param serverLikeCallback         the server like callback
     * @param allRoutesCallback          the all routes callback
     * @param metaDataCallback           the meta data callback
     * @param realReachCallback          the real reach callback
     * @param noInternetCallback         the no internet callback
     * @param tileDownloadedCallback     the tile downloaded callback
     * @param viaPointCallback           the via point reached callback
     * @param animationsFinishedCallback the animations finished callback
     * @param trafficCallback            the traffic updated callback
     * @param wikiDownloadCallback       the wiki download callback
     * @return the int
     */
    private native int setup(String className, String refreshCallback, String routeCompleteCallback, String routeHangingCallback,
            String downloadCallback, String searchFinishCallback, String requestDownloadCallback,
            String newVersionCallback, String serverLikeCallback, String allRoutesCallback, String metaDataCallback, String realReachCallback,
            String noInternetCallback, String tileDownloadedCallback, String viaPointCallback, String animationsFinishedCallback,
            String trafficCallback, String wikiDownloadCallback);

    /**
     * Setup navigation callbacks.
     *
     * @param className                  the class name
     * @param freeDriveCallback          the free drive callback
     * @param routeStateCallback         the route state callback
     * @param reRoutingCallback          the re routing callback
     * @param destinationReachedCallback the destination reached callback
     * @param speedExceededCallback      the speed exceeded callback
     * @param newAdviceCallback          the new advice callback
     * @return the int
     */
    private native int setupnavigation(String className, String freeDriveCallback, String routeStateCallback,
            String reRoutingCallback, String destinationReachedCallback, String speedExceededCallback,
            String newAdviceCallback);

    /**
     * Signalnewadvice.
     *
     * @param visualPaths      the visual paths
     * @param useVisualAdvices the use visual advices
     * @return true, if successful
     */
    private boolean signalnewadvice(String[] visualPaths, boolean useVisualAdvices) {
        if (navigationListener != null) {
            navigationListener.onSignalNewAdvice(visualPaths, useVisualAdvices);
        }
        // Returns true whether or not a listener is set.
        return true;
    }

    /**
     * Signalpoiscallback.
     *
     * @param poiIDs       the poi i ds
     * @param poiTypes     the poi types
     * @param poiDistances the poi distances
     */
    private void signalpoiscallback(int[] poiIDs, int[] poiTypes, int[] poiDistances) {
        SKLogging.writeLog(TAG, " signalpoiscallback  ", SKLogging.LOG_DEBUG);
        if (poiTrackerListener != null) {
            poiTrackerListener.onReceivedPOIs(poiIDs, poiDistances);
        }
    }

    /**
     * Speedexceeded.
     *
     * @param mainPaths  the main paths
     * @param useAllFlag the use all flag
     */
    private void speedexceeded(String[] mainPaths, boolean useAllFlag) {
        if (navigationListener != null) {
            navigationListener.onSpeedExceeded(mainPaths, useAllFlag);
        }

    }

    /**
     * Notifies that a new tile has been downloaded and it is ready to be accessed.
     *
     * @param tileX the tile x
     * @param tileY the tile y
     * @param zoom  the zoom
     */
    private void tileDownloadedCallback(int tileX, int tileY, int zoom) {
        if (tileAccessListener != null) {
            tileAccessListener.onTileDownloaded(tileX, tileY, zoom);
        }
    }

    /**
     * Traffic updated callback.
     *
     * @param errorCode the error code
     */
    private void trafficUpdatedCallback(int errorCode) {
        SKLogging.writeLog(TAG, "Traffic update callback " + errorCode, SKLogging.LOG_DEBUG);
        if (trafficListener != null) {
            trafficListener.onTrafficUpdated(errorCode);
        }
    }

    /**
     * Updatefreedrivestatecallback.
     *
     * @param currentRoadNamePaths the current road name paths
     * @param roadDrivingInfos     the road driving infos
     * @param currentSpeedInfo     the current speed info
     */
    private void updatefreedrivestatecallback(String[] currentRoadNamePaths, int[] roadDrivingInfos, double[] currentSpeedInfo) {
        SKLogging.writeLog(TAG, "update free drive state callback", SKLogging.LOG_DEBUG);
        if (navigationListener != null) {
            // Index 1 is passed before index 0. currentRoadNamePaths and currentSpeedInfo need at
            // least two entries, and roadDrivingInfos needs at least one.
            navigationListener.onFreeDriveUpdated(currentRoadNamePaths[1], currentRoadNamePaths[0], roadDrivingInfos[0], currentSpeedInfo[0],
                    currentSpeedInfo[1]);
        }
    }

    /**
     * Updatepoisinradiuscallback.
     *
     * @param center the center
     * @param radius the radius
     * @param type   the type
     */
    private void updatepoisinradiuscallback(double center, double radius, int type) {
        SKLogging.writeLog(TAG, " updatepoisinradiuscallback  ", SKLogging.LOG_DEBUG);
        if (poiTrackerListener != null) {
            poiTrackerListener.onUpdatePOIsInRadius(center, radius, type);
        }
    }

    /**
     * Updateroutestate.
     *
     * @param currentRoadNamePaths the current road name paths
     * @param soundPaths           the sound paths
     * @param navigationTimingInfo the navigation timing info
     * @param currentSpeedInfo     the current speed info
     * @param firstCrossingInfo    the first crossing info
     * @param secondCrossingInfo    the secondcrossing info
     */
    private void updateroutestate(String[] currentRoadNamePaths, String[] soundPaths, int[] navigationTimingInfo, double[] currentSpeedInfo,
            SKCrossingDescriptor firstCrossingInfo, SKCrossingDescriptor secondCrossingInfo) {
        SKLogging.writeLog(TAG, " UPDATE ROUTE STATE ", SKLogging.LOG_DEBUG);
        // While rerouting, updates are dropped, and lastNavigationState keeps its value from
        // before the rerouting. reroutingcallback sets the flag, and routecompletecallback or
        // setReroutingFinished clears it.
        if (!reroutingStarted) {
            SKNavigationState newState = new SKNavigationState();
            // Layout of currentRoadNamePaths: entries 0 to 3 are street names, 4 is the country
            // code, and 5 and 6 are visual advice files, so at least 7 entries are needed. Only
            // the street names pass through replaceUnicodes, and null names stay null.
            String currentAdviceCurrentStreetNameDecoded = currentRoadNamePaths[0];
            if (currentAdviceCurrentStreetNameDecoded != null) {
                currentAdviceCurrentStreetNameDecoded = SKLibUtils.replaceUnicodes(currentAdviceCurrentStreetNameDecoded);
            }

            String currentAdviceNextStreetNameDecoded = currentRoadNamePaths[1];
            if (currentAdviceNextStreetNameDecoded != null) {
                currentAdviceNextStreetNameDecoded = SKLibUtils.replaceUnicodes(currentAdviceNextStreetNameDecoded);
            }

            String nextAdviceCurrentStreetNameDecoded = currentRoadNamePaths[2];
            if (nextAdviceCurrentStreetNameDecoded != null) {
                nextAdviceCurrentStreetNameDecoded = SKLibUtils.replaceUnicodes(nextAdviceCurrentStreetNameDecoded);
            }

            String nextAdviceNextStreetNameDecoded = currentRoadNamePaths[3];
            if (nextAdviceNextStreetNameDecoded != null) {
                nextAdviceNextStreetNameDecoded = SKLibUtils.replaceUnicodes(nextAdviceNextStreetNameDecoded);
            }

            newState.setCurrentAdviceCurrentStreetName(currentAdviceCurrentStreetNameDecoded);
            newState.setCurrentAdviceNextStreetName(currentAdviceNextStreetNameDecoded);

            newState.setNextAdviceCurrentStreetName(nextAdviceCurrentStreetNameDecoded);
            newState.setNextAdviceNextStreetName(nextAdviceNextStreetNameDecoded);

            newState.setCountryCode(currentRoadNamePaths[4]);
            newState.setCurrentAdviceVisualAdviceFile(currentRoadNamePaths[5]);
            newState.setNextAdviceVisualAdviceFile(currentRoadNamePaths[6]);
            newState.setCurrentAdviceAudioAdvices(soundPaths);
            // navigationTimingInfo needs at least 10 entries. Entries 0 and 3 are flags where 1
            // means true, and the rest are copied as they are.
            newState.setLastAdvice(navigationTimingInfo[0] == 1);
            newState.setCurrentAdviceTimeToDestination(navigationTimingInfo[1]);
            newState.setCurrentAdviceDistanceToDestination(navigationTimingInfo[2]);
            newState.setShowSignPost(navigationTimingInfo[3] == 1);
            newState.setCurrentAdviceCurrentOsmStreetType(navigationTimingInfo[4]);
            newState.setCurrentAdviceNextOsmStreetType(navigationTimingInfo[5]);
            newState.setCurrentAdviceDistanceToAdvice(navigationTimingInfo[6]);
            newState.setNextAdviceDistanceToAdvice(navigationTimingInfo[7]);
            newState.setNextAdviceCurrentOsmStreetType(navigationTimingInfo[8]);
            newState.setNextAdviceNextOsmStreetType(navigationTimingInfo[9]);
            // currentSpeedInfo holds the speed at 0 and the speed limit at 1.
            newState.setCurrentSpeed(currentSpeedInfo[0]);
            newState.setCurrentSpeedLimit(currentSpeedInfo[1]);
            newState.setFirstCrossingDescriptor(firstCrossingInfo);
            newState.setSecondCrossingDescriptor(secondCrossingInfo);

            // The listener receives the new state before the visual advice check runs.
            if (navigationListener != null) {
                navigationListener.onUpdateNavigationState(newState);
            }
            checkVisualAdviceImagesWithNewNaviState(newState);
            // Replaced only after the check, which compares the new state with this previous one.
            lastNavigationState = newState;
        }
    }

    /**
     * Wiki travel download callback.
     *
     * @param packageName   the package name
     * @param hasFinishedOK the has finished ok
     */
    private void wikiDownloadCallback(String packageName, boolean hasFinishedOK) {
        SKLogging.writeLog(TAG, " wikiDownloadCallback  " + packageName + " " + hasFinishedOK, SKLogging.LOG_DEBUG);
        if (wikiTravelListener != null) {
            wikiTravelListener.onWikiTravelDownloaded(packageName, hasFinishedOK);
        }
    }

    public native void addcustomicon(int poiID, double latitude, double longitude, int type);

    public native void addcustompoi(int id, double latitude, double longitude, int rank, int imageID, int categoryPriority, String prefixName,
            int category, int layer, int minimumZoomLevel, int maximumZoomLevel, int radiusType);

    public native void addcustompoiext(int id, double latitude, double longitude, int rank, int imageID, int categoryPriority,
            String prefixName, int category, int layer, int minimumZoomLevel, int maximumZoomLevel, int radiusType, String countryCode);

    public native void addcustompois(int[] customPOIId, double[] latitude, double[] longitude, int[] rank, int[] ngid, int[] categoryPriority,
            String[] prefixName, int[] category, int[] layer, int[] minimumZoomLevel, int[] maximumZoomLevel, int[] radiusType);

    public native void addgpsuserpoi(int positionerID, String poiName, double latitude, double longitude, int category, int ampm,
            int fontcolor, int fontsize, int turnedup);

    public native int addmapstorage(String storageFolder);

    public native int addobjectcircle(double lat, double lon, float width, int circleLOD, float color[], float color2[], int nPoints, int dir1,
            int dir2);

    public native int addobjectmaskcircle(double lat, double lon, float width, int circleLOD, float color[], float color2[], int nPoints,
            float additionalLOD, int dir1, int dir2);

    public native int addobjectmaskpolygon(double latitude[], double longitude[], float width[], float lineColor[], int polygonLOD,
            float additionalList, int dir1, int dir2);

    public native int addobjectpolygon(double latitude[], double longitude[], float width[], float lineColor[], int polygonLOD, int dir1,
            int dir2);

    public native int addpackage(String packagePath, String scenePath, int addAsDefault);

    public native int addresssearch(String query, String province, String city, String neighbourhood, String streetName, boolean nearbyResult);

    public native void addscreenuserpoi(int poiID, String poiName, double latitude, double longitude, int category, int fontSize,
            int textColor, int namepositionX, int namePositionY);

    /**
     * Adds the warning rules for poi type with settings.
     *
     * @param warningType    the warning type
     * @param warningPoiRule the warning poi rule
     * @return true, if successful
     */
    public native boolean addwarningrulesforpoitype(int warningType, String warningPoiRule);
    
    /**
     * Allows rendering of the route line when the authorisation server does not return any route.
     *
     * @param render the should render
     */
    public native void allowrouterendering(boolean render);

    public native void blockroads(double latitude);

    /**
     * Cancel download of the designated article (if the downlaod had not finished).
     *
     * @param scenePath the scene path
     * @param articleID the article id
     */
    public native void cancelarticleload(String scenePath, long articleID);

    /**
     * Cancel download of a Wikitravel index.
     *
     * @param language the language
     */
    public native void canceldownloadwikitravelindex(String language);

    /**
     * Cancel the previously asynchronous search.
     */
    public native void cancelsearch();

    /**
     * Centeronposition.
     *
     * @param zoom           the zoom
     * @param animated       the animated
     * @param animationSpeed the animation speed
     */
    public native void centeronposition(float zoom, boolean animated, int animationSpeed);

    public native void centeronpositiononly(boolean animated, int animationSpeed);

    /**
     * Changedefaultstorage.
     *
     * @param storageType the storage type
     * @return true, if successful
     */
    public native boolean changedefaultstorage(int storageType);

    public native boolean checkPackage(String packagePath, String scenePath);

    /**
     * Clearinrixtrafficinfo.
     */
    public native void clearinrixtrafficinfo();

    /**
     * Clear the previously set routes.
     *
     * @param isAll specifying whether all routes should be removed
     */
    public native void clearroutes(boolean isAll);

    public native void cleartracks();

    /**
     * Clear the currently logged trail.
     *
     */
    public native void cleartrail();

    /**
     * Debugpositions.
     *
     * @param debugPositioner the debug positioner
     * @param replayLog       the replay log
     */
    public native boolean debugpositions(boolean debugPositioner, boolean replayLog);

    /**
     * Decreases the simulation rate.
     *
     * @param decrease the decrease
     * @return true, if successful
     */
    public native boolean decreaseroutesimulationspeed(int decrease);

    public native void deleteallcache();

    public native void deleteallcustompois();

    public native void deleteallpackages(int areTypeToBeRemoved);

    public native void deletecacheolderthan(long time);

    public native void deletecustompoi(int poiId);

    public native void deletecustompois(int[] customPOIId);

    public native boolean deletemapstorage(int storageType);

    public native boolean deletepackage(String packagePath);

    /**
     * Clears the focus mask.
     */
    public native void deselectclusterobjects();

    /**
     * Downloads meta data.
     *
     * @param metaDataType the meta data type
     * @return true, if successful
     */
    public native boolean downloadmetadata(int metaDataType);

    /**
     * Download a Wikitravel index.
     *
     * @param language the language
     */
    public native boolean downloadwikitravelindex(String language);

    /**
     * Drag.
     *
     * @param dX the d x
     * @param dY the d y
     */
    public synchronized void drag(float dX, float dY) {
        if (panEnabled) {
            // Drags within 100 ms of a secondary finger lifting are ignored, and drags are ignored
            // entirely while panning is disabled.
            if ((System.currentTimeMillis() - pointerUpTime) > 100) {
                SKLogging.writeLog(TAG, "DRAG DX=" + dX + " dy=" + dY, SKLogging.LOG_DEBUG);
                // Screen pixels are divided by density before they accumulate; 30 px at density 2
                // adds 15. The next onDrawFrame applies the sum and resets it.
                deltaX += dX / density;
                deltaY += dY / density;

                if (mapSurfaceListener != null) {
                    mapSurfaceListener.onActionPan();
                }
            }
        }

    }

    public void enablePanInertialAnimations(boolean panInertialAnimationsEnabled) {
        this.panInertialAnimationsEnabled = panInertialAnimationsEnabled;
    }

    public void enablePaning(boolean panEnabled) {
        this.panEnabled = panEnabled;
    }

    public void enableRotateInertialAnimations(boolean rotateInertialAnimationsEnabled) {
        this.rotateInertialAnimationsEnabled = rotateInertialAnimationsEnabled;
    }

    public void enableZoomInertialAnimations(boolean zoomInertialAnimationsEnabled) {
        this.zoomInertialAnimationsEnabled = zoomInertialAnimationsEnabled;
    }

    public void enableZoomWithAnchor(boolean zoomWithAnchor) {
        this.zoomWithAnchor = zoomWithAnchor;
    }

    public void enableZooming(boolean zoomEnabled) {
        this.zoomEnabled = zoomEnabled;
    }

    public native void enablelogcomponent(int componentId, int level, boolean saveToFile, boolean outputToConsole);

    public native boolean enableproxy(int proxyType, boolean isTypeToBeRemoved);

    public native float existingtilespercentage(float tilex, float tiley, int tilez, short zip);

    public native void fastswitchstyle(String styleName);

    public native boolean finalizelibrary();

    public native void fitrealreachinview(int latitude, int longitude, int timeReachValue, int fuel,
                                               boolean tanker, int vehicleType);

    public native void fittrackinview(boolean animated);

    public native boolean followheading(boolean followHeading);

    public native boolean followpositions(boolean followPositions);

    public native boolean forcerequestupdatetrackedpois();

    public native String formatdistancefordisplay(int distance);

    /**
     * Foursquarelocalsearch.
     *
     * @param latitude     the latitude
     * @param longitude    the longitude
     * @param search       the search
     * @param dist         the dist
     * @param resultCount  the result count
     * @param sortby       the sortby
     * @param sortOrder    the sort order
     * @param filters      the filters
     * @param filterValue  the filter value
     * @param requestIndex the request index
     * @return the int
     */
    public native int foursquarelocalsearch(double latitude, double longitude, String search, int dist, int resultCount, int sortby,
            String sortOrder, byte filters, int filterValue, int requestIndex);

    /**
     * Foursquareresultinfo.
     *
     * @param filename      the filename
     * @param locationIndex the location index
     * @param infoIndex     the info index
     * @return the int
     */
    public native int foursquareresultinfo(String filename, int locationIndex, int infoIndex);

    /**
     * Gets the advisor path.
     *
     * @return the advisor path
     */
    public String getAdvisorPath() {
        return advisorPath;
    }

    public double getDeltaCourse() {
        return deltaCourse;
    }

    public float getMapDensity() {
        return density;
    }

    public SKMapSurfaceListener getMapSurfaceListener() {
        return mapSurfaceListener;
    }

    /**
     * Gets the advicelist.
     *
     * @param usesGeoRelatedAdvices the uses geo related advices
     * @return the advicelist
     */
    public native byte[] getadvicelist(boolean usesGeoRelatedAdvices);

    /**
     * Angle of the map.
     *
     * @return the angle
     */
    public native float getangle();

    public native int getautocompletelist(String term, String country, String province, String city, String className, int maxItems);

    /**
     * Getboundingbox.
     *
     * @return the boundingbox
     */
    public native double[] getboundingbox();

    public native long getcachesize();

    public native int[] getclustercenterindex(double latitude, double longitude);

    public native byte[] getclustercustompois(double latitude, double longitude);

    public native byte[] getclustermappois(double latitude, double longitude);

    public native String[] getcountriestraversedbyroute(int routeIndex);

    /**
     * Getcurrentposition.
     *
     * @param doReset the do reset
     * @return the currentposition
     */
    public native SKPosition getcurrentposition(boolean doReset);

    /**
     * Gets the current speed.
     *
     * @return the current speed
     */
    public native double getcurrentspeed();

    public native SKPointTypeName[] getcurrenttracktypesandnames(int directionOption);

    /**
     * Get the ID of the custom point of interest at the screen coordinates.
     *
     * @param screenX the screen x
     * @param screenY the screen y
     * @return the custompoi
     */
    public native int getcustompoi(double screenX, double screenY);

    /**
     * Get the IDs of the custom points of interest at the screen coordinates.
     *
     * @param screenX the screen x
     * @param screenY the screen y
     * @return the custompois
     */
    public native int[] getcustompois(double screenX, double screenY);

    public native String getdefaultcrossingadviceinpngfile();

    /**
     * Gets the default map repository key.
     *
     * @return the default map repository key
     */
    public native int getdefaultmaprepokey();

    /**
     * Get the developer key.
     *
     * @return the developer key
     */
    protected native String getdeveloperkey();

    /**
     * Get GPS accuracy.
     *
     * @return the GPS accuracy
     */
    public native int getgpsaccuracy();

    public native int getlocalmapversion();

    public native int[] getlocalmapversionlist();

    /**
     * Getmapbaseurl.
     *
     * @return the mapbaseurl
     */
    public native String getmapbaseurl();

    public native byte[] getmappoi(double latitude, double longitude);

    /**
     * Getmeasurementunit.
     *
     * @return the measurementunit
     */
    public native int getmeasurementunit();

    public native int getnumberofroutes();

    public native int[] getobjectlocation(int objectId, int objectType, int screenX, boolean shouldHide);

    /**
     * Get the onboard route generation answer.
     *
     * @return the onboardjsonanswer
     */
    public native SKRouteJsonAnswer getonboardjsonanswer();

    public native SKPackage[] getpackagelist();

    public native byte[] getpoi(double latitude, double longitude);

    /**
     * Get the data on the points of interest already added on the map.
     *
     * @return the poidatamap
     */
    public native Map<Integer, SKPOIData> getpoidatamap();

    public Bitmap getMapBitmap() {
        return mapBitmap;
    }

    /**
     * Get the current position of the positioner.
     *
     * @return the position
     */
    public native double[] getposition();

    /**
     * Get the positioner currently used.
     *
     * @return the positionerinuse
     */
    public native int getpositionerinuse();

    public native int[] getrealreachboundingbox();

    public native SKVersionInformation[] getremotemapversionlist();

    public native int getrenderermapversion();

    public native SKExtendedRoutePosition[] getrouteasextendedpointsbyrouteindex(int routeIndex);

    public native byte[] getrouteasgpspoints();

    public native byte[] getrouteasmercatorpoints();

    public native byte[] getrouteasmercatorpoints(int routeIndex);

    public native SKExtendedRoutePosition[] getroutebyuniqueidasextendedpoints(int routeIndex);

    public native byte[] getroutebyuniqueidasgpspoints(int routeIndex);

    public native String[] getroutebyuniqueidastraversedcountries(int routeIndex);

    public native int getrouteidfromindex(int routeIndex);

    public native SKRouteInfo getrouteinfo(int routeIndex);

    public native SKTrackablePOIRule getrulesforpoitype(int poiType);

    /**
     * Get the current scale of the map.
     *
     * @return the scale
     */
    public native float getscale();

    /**
     * Get the tile content given its x, y and zoom.
     *
     * @param tilex          the tilex
     * @param tiley          the tiley
     * @param tilez          the tilez
     * @param mapDetailLevel the map detail level
     * @param checkIfExists  the check if exists
     * @return the specifictile
     */
    public native SKTileContent getspecifictile(int tilex, int tiley, int tilez, int mapDetailLevel, boolean checkIfExists);

    public native int getstatusoflastroutecomputation();

    /**
     * Gettilesinboundingbox.
     *
     * @param x1       the x1
     * @param y1       the y1
     * @param x2       the x2
     * @param y2       the y2
     * @param zoom     the zoom
     * @param check    the check
     * @param textures the textures
     * @param zone     the zone
     * @return the string[]
     */
    public native String[] gettilesinboundingbox(int x1, int y1, int x2, int y2, int zoom, int check, int textures, byte zone);

    public native SKPosition[] gettrackpoints(String filePath, String name);

    public native SKTrafficIncidentInfo gettrafficincidentpoi(double latitude, double longitude);

    public native SKTrailPosition[] gettrailpoints();

    /**
     * Get the trail type.
     *
     * @return the trailtype
     */
    public native SKTrailType gettrailtype();

    public native double[] getviewpositiongps();

    /**
     * Loadarticle.
     *
     * @param scenePath the scene path
     * @param articleID the article id
     * @return the wiki travel article
     */
    public native SKWikiTravelArticle getwikitravelarticle(String scenePath, long articleID);

    /**
     * Searches the Wikitravel packages already loaded.
     *
     * @return the wikitravelinstalledindexes
     */
    public native String[] getwikitravelinstalledindexes();

    /**
     * Gets the size to be downloaded for the wikitravel package
     *
     * @param query    the query
     * @param language the language
     * @return the int
     */
    public native int getwikitravelpackagedownloadsize(String query, long language);

    /**
     * Get the zoom level of the map.
     *
     * @return the zoom
     */
    public native float getzoom();

    /**
     * Convert GPS coordinates to Mercator coordinates.
     *
     * @param latitude  the latitude
     * @param longitude the longitude
     * @return the double[]
     */
    public native double[] gpstomercator(double latitude, double longitude);

    /**
     * Convert GPS coordinates to screen coordinates.
     *
     * @param latitude  the latitude
     * @param longitude the longitude
     * @return the double[]
     */
    public native double[] gpstoscreen(double latitude, double longitude);

    /**
     * Heatmapswitch.
     *
     * @param val             the val
     * @param noBuckets       the number of buckets
     * @param thresholdValues the threshold values
     */
    public native void heatmapswitch(boolean val, int noBuckets, int[] thresholdValues);

    /**
     * Increases the simulation rate.
     *
     * @param increase the increase
     * @return true, if successful
     */
    public native boolean increaseroutesimulationspeed(int increase);

    /**
     * Inform about the connectivity state of the device: true - is online false - is offline.
     *
     * @param state the state
     */
    public native void informaboutinternetstatus(boolean state);

    /**
     * Initialize the resources used to render the map and to use all the featuring functions.
     *
     * @param mapInitSettings the map init settings
     */
    protected void initializeSKMaps(SKMapsInitSettings mapInitSettings) {
        // Kept for setInitSurfaceSetup and parseAlternativeMapStyles, which run later on the GL
        // thread and dereference it.
        this.mapInitSettings = mapInitSettings;
        String clsName = "com/zentatec/ngx/MapRenderer";

        // Native code calls back into this class by method name. Every string here must match a
        // method declared in this class. Renaming one of those methods, including the private ones
        // with no Java caller, breaks that callback without a compile error. The class name is in
        // the slash-separated form that JNI class lookups use.
        setup(clsName, "refreshcallback", "routecompletecallback", "onlineroutecomputationhanging", "downloadcallback", "searchfinishcallback",
                "requestdownloadcallback", "newversioncallback", "serverlikecomputationcompletecallback", "allroutescompletedcallback",
                "metadatacallback", "realreachcallback", "needinternetconnectioncallback", "tileDownloadedCallback",
                "viaPointReachedCallback", "animationsFinishedCallback", "trafficUpdatedCallback", "wikiDownloadCallback");

        // The navigation callbacks follow the same rule. These names must stay in step with
        // updatefreedrivestatecallback, updateroutestate, reroutingcallback, destinationreached,
        // speedexceeded and signalnewadvice.
        setupnavigation(clsName, "updatefreedrivestatecallback", "updateroutestate", "reroutingcallback", "destinationreached",
                "speedexceeded", "signalnewadvice");
        // The POI tracker callbacks are registered by name only and resolve against
        // updatepoisinradiuscallback and signalpoiscallback.
        setpoitrackercallbacks("updatepoisinradiuscallback", "signalpoiscallback");
        SKLogging.writeLog(TAG, " INITIALIZE SK MAPS WITH SETTINGS ", SKLogging.LOG_DEBUG);
        String coreDumpPath = mapInitSettings.getCoreDumpPath();
        if (coreDumpPath != null) {
            registercoredump(coreDumpPath);
        }
        String version = "version2_GpsNavAndroidVersion.txt";
        SKLogging.writeLog(TAG, "versionFileName = " + version, SKLogging.LOG_DEBUG);
        // Load the initial map style
        SKMapViewStyle initialMapStyle = mapInitSettings.getCurrentMapViewStyle();
        // Without an initial style the native library is never initialised. Only the deceleration
        // and speed factors at the end are still read.
        if (initialMapStyle != null) {
            // A style detail of -1 means the device's detail level is used.
            // parseAlternativeMapStyles applies the same rule, and switchMapStyle keeps the
            // current level for -1.
            if (initialMapStyle.getStyleDetail() == -1) {
                styleDetail = SKLibUtils.getStyleDetailForDevice();
            } else {
                styleDetail = initialMapStyle.getStyleDetail();
            }
            SKAdvisorSettings advisorSettings = mapInitSettings.getAdvisorSettings();
            SKLogging.writeLog(TAG, "ADVISOR " + advisorSettings, SKLogging.LOG_DEBUG);
            if (advisorSettings != null) {
                advisorPath = advisorSettings.getResourcePath();
                // Paths are built by plain concatenation, so the resource path must end with a
                // separator. Config files are read from path + language + "/advisor_configfiles/"
                // and images from path + "Visual/".
                String configPath = advisorPath + advisorSettings.getLanguage() + "/advisor_configfiles/";
                String imagesPath = advisorPath + "Visual/";
                initadvisor(configPath, advisorPath, imagesPath, advisorSettings.getAdditionalAdvisorOption(), advisorSettings.getLanguage());
            }

            String commonImagesPath = mapInitSettings.getMapResourcesPath() + "/.Common/";

            String localStyleFolderPath = initialMapStyle.getResourceFolderPath();

            String styleJsonFileRelativePath = initialMapStyle.getStyleFileName();

            SKLogging.writeLog(TAG, "Json file " + localStyleFolderPath + styleJsonFileRelativePath, SKLogging.LOG_DEBUG);
            // -1 means no scale factor was configured. init then gets 1, and setInitSurfaceSetup
            // later passes the screen density.
            float scaleFactor = mapInitSettings.getScaleFactor() == -1 ? 1f : mapInitSettings.getScaleFactor();
            byte onboardStyleDetail = SKLibUtils.getStyleDetailForDevice();
            // The three cache sizes are 0x1000000 (16,777,216), 0x2000000 (33,554,432) and
            // 0x400000 (4,194,304), for the bundled, compressed and indirect tile caches in that
            // order. Route line rendering is off at init.
            init(commonImagesPath, localStyleFolderPath, localStyleFolderPath + "/" + styleJsonFileRelativePath, mapInitSettings.getMapsPath(),
                    mapInitSettings.getReadOnlyMapsPath(), "http://cache.tiles.example/ngxmaps/versioned/" + mapInitSettings.getMapDetailLevel(),
                    scaleFactor, 0, 0, true, 7, true, styleDetail, onboardStyleDetail, 0x1000000, 0x2000000, 0x400000, version, false);
            // Set proxy if necessary
            String proxy = SKLibUtils.getProxy();
            if (proxy != null) {
                // The proxy string must have the form host:port. A value without a colon throws
                // ArrayIndexOutOfBoundsException here, and a non-numeric port throws
                // NumberFormatException.
                String host[] = proxy.split(":");
                enableproxy(0, true);
                setproxy(0, host[0], Integer.parseInt(host[1]));
            } else
                enableproxy(0, false);

            // Set cache size
            setcachelimit(mapInitSettings.getCacheLimit());

            // Set online mode
            setonline(mapInitSettings.isOnlineMode());

            // Set internationalization settings
            SKMapInternationalizationSettings internationalizationSettings;
            // A freshly constructed SKMapInternationalizationSettings supplies the defaults when
            // none were given.
            if (mapInitSettings.getMapInternationalizationSettings() != null) {
                internationalizationSettings = mapInitSettings.getMapInternationalizationSettings();
            } else {
                internationalizationSettings = new SKMapInternationalizationSettings();
            }
            setmaplanguage(internationalizationSettings.getPrimaryLanguage());
            setmapfallbacklanguage(internationalizationSettings.getFallbackLanguage());
            setinternalization(internationalizationSettings.getFirstLabelOption(), internationalizationSettings.getSecondLabelOption(),
                    internationalizationSettings.isShowBothLabels(), internationalizationSettings.isBackupTranslit());

            setwikitravelurl("http://wiki.content.example/130625/");

            SKAppInfo appInfo = mapInitSettings.getAppInfo();

            // Keys and values are paired by index, and both arrays hold four entries.
            String[] parameterKeys = new String[] { "osName", "osVer", "appName", "appVer" };

            String[] parameterValues = new String[4];
            parameterValues[0] = "android";
            parameterValues[1] = Build.VERSION.RELEASE;
            // A null app name or version is sent as an empty string.
            if (appInfo != null) {
                parameterValues[2] = appInfo.getAppName() != null ? appInfo.getAppName() : "";
                parameterValues[3] = appInfo.getAppVersion() != null ? appInfo.getAppVersion() : "";
            } else {
                parameterValues[2] = "";
                parameterValues[3] = "";
            }

            for (int i = 0; i < parameterValues.length; i++) {
                SKLogging.writeLog(TAG, "key = " + parameterKeys[i] + " , value = " + parameterValues[i], SKLogging.LOG_DEBUG);
            }
            setrequestparameters(parameterKeys, parameterValues);

            // Search from files
            if (styleDetail != 0) {
                // Search from files is only switched on when styleDetail is non-zero.
                setsearchfromfiles(true);
            }
            // Must be set before updatemapversion so that the resulting newversioncallback takes
            // its startup path.
            setInternalCheckVersion(true);
            updatemapversion(3);
        }

        // Read even without an initial style; setInitSurfaceSetup later passes them to the native
        // inertia settings.
        decelerationFactorZoom = mapInitSettings.getDecelerationFactorZoom();
        decelerationFactorPan = mapInitSettings.getDecelerationFactorPan();
        decelerationFactorRotate = mapInitSettings.getDecelerationFactorRotate();
        initialSpeedFactor = mapInitSettings.getInitialSpeedFactor();
    }

    /**
     * Checks if is pan inertial animations enabled.
     *
     * @return true, if is pan inertial animations enabled
     */
    public boolean isPanInertialAnimationsEnabled() {
        return panInertialAnimationsEnabled;
    }

    /**
     * Checks if is rotate inertial animations enabled.
     *
     * @return true, if is rotate inertial animations enabled
     */
    public boolean isRotateInertialAnimationsEnabled() {
        return rotateInertialAnimationsEnabled;
    }

    /**
     * Checks if the map is turnable.
     *
     * @return true, if is turnable map
     */
    public boolean isTurnableMap() {
        return turnableMap;
    }

    /**
     * Checks if zoom is enabled.
     *
     * @return true, if is zoom enabled
     */
    public boolean isZoomEnabled() {
        return zoomEnabled;
    }

    /**
     * Checks if zoom inertial animations are enabled.
     *
     * @return true, if is zoom inertial animations enabled
     */
    public boolean isZoomInertialAnimationsEnabled() {
        return zoomInertialAnimationsEnabled;
    }

    /**
     * Loadfaststyle.
     *
     * @param styleName the style name
     */
    public native void loadfaststyle(int styleName);

    public native boolean loadtracksfromfile(String filePath, int externalStorageDirectoryPath);

    /**
     * Convert Mercator coordinates to GPS coordinates.
     *
     * @param x the x
     * @param y the y
     * @return the double[]
     */
    public native double[] mercatortogps(double x, double y);

    /**
     * Convert Mercator coordinates to screen coordinates.
     *
     * @param x the x
     * @param y the y
     * @return the double[]
     */
    public native double[] mercatortoscreen(double x, double y);

    /**
     * Metadatastatus.
     *
     * @param downloadType the download type
     * @return the int
     */
    public native int metadatastatus(int downloadType);

    public native boolean multistepsearch(String text, long textLength, String className, short className2);

    /**
     * Initiates navigation.
     *
     * @param startNavigation the start navigation
     */
    public native boolean navigate(boolean startNavigation);

    /**
     * Nearbysearch.
     *
     * @param latitude          the latitude
     * @param longitude         the longitude
     * @param maximumRadius     the maximum radius
     * @param exactSearch       the exact search
     * @param maxResults        the max results
     * @param showAddress       the show address
     * @param mapResourcesPath  the map resources path
     * @param selectedResources the selected resources
     * @return the int
     */
    public native int nearbysearch(double latitude, double longitude, int maximumRadius, String exactSearch, int maxResults, boolean showAddress,
            int mapResourcesPath, int[] selectedResources);

    /**
     * Copies the accumulated gesture deltas and resets them to identity under the same lock the
     * gesture handlers use.
     *
     * @return pan x, pan y, scale and course, in that order
     */
    private synchronized float[] takeDeltas() {
        float[] taken = { deltaX, deltaY, deltaScale, deltaCourse };
        deltaX = 0f;
        deltaY = 0f;
        deltaScale = 1f;
        deltaCourse = 0f;
        return taken;
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        boolean skipClear =
                Build.MANUFACTURER.equals("samsung") && Build.MODEL.equals("Nexus 4") && !Build.MODEL.equals("Nexus 7");
        if (!skipClear) {
            int mask = GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT;
            // With coverage antialiasing, the coverage buffer bit is added to the clear mask
            // alongside colour and depth.
            if (mConfigChooser != null && mConfigChooser.usesCoverageAa()) {
                mask |= MapRenderer.GL_COVERAGE_BUFFER_BIT_NV;
            }

            gl.glClear(mask);
        }

        // A style switch recorded by switchMapStyle is applied here on the GL thread. The fields
        // are then emptied so the switch runs once, and empty strings mean nothing is pending.
        // Folder and file name are joined with no separator here, while init inserts "/".
        if (!currentMapStyleFolderPath.equals("") && !currentMapStyleFileName.equals("")) {
            SKLogging.writeLog(TAG, " SWITCH STYLE " + currentMapStyleFolderPath, SKLogging.LOG_DEBUG);
            switchstyle(currentMapStyleFolderPath, currentMapStyleFolderPath + currentMapStyleFileName, styleDetail);
            currentMapStyleFolderPath = "";
            currentMapStyleFileName = "";
        }

        // Applies everything the gesture handlers accumulated since the last frame. The deltas are
        // taken and reset to identity in one step: pan 0, scale 1, course 0.
        float[] taken = takeDeltas();
        transform(taken[0], taken[1], taken[2], taken[3]);

        // dispatch map region changed event
        if (mapView.getMapFollowerMode() != 3) {
            double[] viewCenter = getviewpositiongps();
            float zoom = getzoom();

            boolean isMapRegionEqual = isMapRegionEqual(previousMapCenter[0], previousMapCenter[1], viewCenter[0], viewCenter[1], previousZoom,
                    zoom);

            if (mapSurfaceListener != null) {
                // Fires when the frame carried gesture deltas, or when the centre or zoom moved
                // beyond the 0.000001 tolerance. Moves that did not come from touch are therefore
                // reported too.
                if ((taken[0] != 0) || (taken[1] != 0) || (taken[3] != 0) || (taken[2] != 1f) || !isMapRegionEqual) {
                    mapSurfaceListener.onMapRegionChanged(viewCenter[0], viewCenter[1]);
                }
            }

            previousMapCenter = viewCenter;

            // Only a change in the whole-number part of the zoom counts, because the cast
            // truncates. Going from 14.9 to 15.0 fires; going from 15.0 to 15.9 does not.
            if ((int) previousZoom != (int) zoom) {
                if (mapSurfaceListener != null) {
                    mapSurfaceListener.onActionZoom();
                }
            }

            previousZoom = zoom;
        }

        setviewport(0, 0, width, height);

        render();

        // The capture is read after render(), from the frame just drawn. Threads waiting on the
        // mapView monitor are woken once mapBitmap is set.
        if (screenCaptureRequested == true) {
            buildBitmap(gl);
            screenCaptureRequested = false;

            synchronized (mapView) {
                mapView.notifyAll();
            }
        }

        long frameEnd = System.currentTimeMillis();
        long delta = frameStart == 0 ? 0 : frameEnd - frameStart;
        frameStart = frameEnd;
        double deltaS = delta / 1000.0;

        // Moving average of the last 12 frame times. The oldest entry is subtracted from the
        // running sum and overwritten. Twelve 16 ms frames give a sum of 0.192 and an average of
        // 0.016 s.
        frameValue -= frames[frameindex];
        frames[frameindex++] = deltaS;
        frameValue += deltaS;
        frameindex = frameindex % 12;
        // Always divides by 12, so before 12 frames are recorded the zero-filled slots pull the
        // average down.
        double finalValue = frameValue / 12.0;
        float zoom = getzoom();

        if (mapSurfaceListener != null) {
            mapSurfaceListener.onDebugInfo(finalValue, zoom, rotationAngle);
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        SKLogging.writeLog(TAG, "onSurfaceChanged width = " + width + " height= " + height, SKLogging.LOG_DEBUG);
        // Stored first because setviewport, buildBitmap and the pinch centre all read width and
        // height.
        this.width = width;
        this.height = height;
        float[] taken = takeDeltas();
        transform(taken[0], taken[1], taken[2], taken[3]);
        setviewport(0, 0, width, height);
        render();

        if (mapSurfaceListener != null) {
            mapSurfaceListener.onScreenOrientationChanged();
        }
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        SKLogging.writeLog(TAG, "onSurfaceCreated", SKLogging.LOG_DEBUG);
        // When the system setting to destroy activities is on, every surface gets the full setup.
        // Otherwise only the first surface does, and later ones just reset the native GL context,
        // passing whether a fast-switch style is loaded.
        if (!SKLibUtils.isDestroyActivitySettingOn(mapView.getContext())) {
            if (libInitialized == true) {
                SKLogging.writeLog(TAG, " INIT", SKLogging.LOG_DEBUG);
                setInitSurfaceSetup();
                libInitialized = false;
            } else {
                SKLogging.writeLog(TAG, "Reset gl context ", SKLogging.LOG_DEBUG);
                reseteglcontext(fastStyleLoaded);
            }
        } else {
            SKLogging.writeLog(TAG, "Don't keep act", SKLogging.LOG_DEBUG);
            setInitSurfaceSetup();
        }
        SKLogging.writeLog(TAG, "Map follower mode " + (int) mapView.getMapFollowerMode(), SKLogging.LOG_DEBUG);
        // Matched mode is on for follower modes 3 and 6 and off for all others. It is re-evaluated
        // on every surface creation.
        if ((mapView.getMapFollowerMode() == 3) || (mapView.getMapFollowerMode() == 6)) {
            setmatchedmode(true);
        } else {
            setmatchedmode(false);
        }

        usepositionsmoothing(true);

        if (mapSurfaceListener != null) {
            mapSurfaceListener.onSurfaceCreated();
        }
        if (mapView != null) {
            mapView.setSurfaceCreatedCalled(true);
        }

        // Alternative styles are parsed once for the life of the singleton, not once per surface.
        if (!alternativeStylesParsed) {
            parseAlternativeMapStyles();
            alternativeStylesParsed = true;
        }
        // Set last so refreshcallback only requests renders after the setup above has finished.
        surfaceCreated = true;

    }

    /**
     * Notifies the library that a new touch event occured.
     *
     * @param event the event
     * @return true
     */
    public synchronized boolean onTouchEvent(MotionEvent event) {

        // ACTION_MASK strips the pointer index. ACTION_POINTER_1_DOWN and ACTION_POINTER_1_UP
        // equal the plain pointer down and up codes, so the cases below match any additional
        // finger, not only the second one.
        int action = (event.getAction()) & MotionEvent.ACTION_MASK;
        int numberOfFingers = event.getPointerCount();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                float x = event.getX(0);
                float y = event.getY(0);
                // -360 is a sentinel meaning there is no previous finger angle. atan2 in degrees
                // never returns it, so the next rotation sample is only recorded, not turned into
                // a course change.
                rotationAngle = -360f; // marking that it has no meaning
                zoomDistance = 0f;
                deltaX = 0f;
                deltaY = 0f;
                deltaScale = 1f;
                // A new touch halts any running pan, zoom or rotate inertia before the gesture
                // begins.
                stopAnimations();
                // Pan inertia only begins for a single finger, and only when both panning and pan
                // inertia are enabled.
                if ((numberOfFingers == 1) && panInertialAnimationsEnabled == true && panEnabled == true) {
                    notifypositiontouch((int) x, (int) y, INERTIA_TOUCH_EVENT_BEGAN);

                }

                if (mapSurfaceListener != null) {
                    mapSurfaceListener.onMapActionDown(x, y);
                }
                break;


            case MotionEvent.ACTION_UP:
                x = event.getX(0);
                y = event.getY(0);
                // A long tap consumes this release: no inertia is sent, and the flag is cleared so
                // the next gesture behaves normally.
                if (!longTap) {

                    if ((panInertialAnimationsEnabled == true) && (numberOfFingers == 1)) {
                        // Within 500 ms of a secondary finger lifting, the remaining finger counts
                        // as the tail of a pinch and sends no pan inertia.
                        if (((System.currentTimeMillis() - pointerUpTime) > 500) && (panEnabled == true)) {

                            SKLogging.writeLog(TAG, "Notify position touch  UP", SKLogging.LOG_DEBUG);
                            notifypositiontouch((int) x, (int) y, INERTIA_TOUCH_EVENT_END);
                        }
                    }

                    if (zoomInertialAnimationsEnabled == true) {
                        notifytargettouch(INERTIA_ANIMATION_ZOOM, getzoom(), INERTIA_TOUCH_EVENT_END);
                    }
                    if (rotateInertialAnimationsEnabled == true) {
                        notifytargettouch(INERTIA_ANIMATION_ROTATE, -getangle(), INERTIA_TOUCH_EVENT_END);
                    }
                } else {
                    longTap = false;
                }
                // Pending pan and scale deltas are dropped on release. deltaCourse is left for the
                // next frame to apply.
                deltaX = 0f;
                deltaY = 0f;
                deltaScale = 1f;
                touchRotationsStarted = false;

                if (mapSurfaceListener != null) {
                    mapSurfaceListener.onMapActionUp(x, y);
                }
                break;

            case MotionEvent.ACTION_MOVE:
                x = event.getX(0);
                y = event.getY(0);
                if (panInertialAnimationsEnabled == true && (numberOfFingers == 1)) {
                    // This is the same 500 ms guard as on release, so moves just after a pinch do
                    // not feed pan inertia.
                    if (((System.currentTimeMillis() - pointerUpTime) > 500) && (panEnabled == true)) {
                        SKLogging.writeLog(TAG, "Notify position touch  MOVE " + x + " " + y + "  " +
                                (System.currentTimeMillis() - pointerUpTime), SKLogging.LOG_DEBUG);
                        notifypositiontouch((int) x, (int) y, INERTIA_TOUCH_EVENT_MOVE);
                    }
                }

                // Rotate & scale
                if (numberOfFingers >= 2) {

                    // Pinch midpoint, turned into an offset from the screen centre. width / 2 is
                    // integer division, so a width of 1081 gives a centre of 540.
                    originX = (x + event.getX(1)) / 2f;
                    originY = (y + event.getY(1)) / 2f;

                    centerX = width / 2;
                    centerY = height / 2;

                    originX -= centerX;
                    originY -= centerY;

                    float distance = calcDistance(event);
                    // A distance of 0 means fewer than two pointers. The first sample of a pinch
                    // only records zoomDistance, and scaling starts with the second sample.
                    if (zoomEnabled && distance > 0 && distance != zoomDistance) {
                        if (zoomDistance != 0) {
                            // Ratio of the current finger distance to the previous one; spreading
                            // from 300 px to 330 px gives 1.1. deltaScale multiplies these ratios
                            // together until onDrawFrame resets it to 1.
                            float scale = distance / zoomDistance;
                            deltaScale *= scale;

                            // When zoomWithAnchor is false, the map is shifted so the pinch
                            // midpoint stays under the fingers. An origin 200 px right of centre
                            // with scale 1.1 shifts by 200 * (1 - 1.1) = -20 px, which is -10
                            // after dividing by density 2.
                            if (!zoomWithAnchor) {
                                float screenTranslationX = originX * (1f - scale);
                                float screenTranslationY = originY * (1f - scale);
                                deltaX += screenTranslationX / density;
                                deltaY += screenTranslationY / density;
                            }
                            if (zoomInertialAnimationsEnabled == true) {
                                // The inertia target is the zoom level that the accumulated scale
                                // would reach, not the scale itself.
                                notifytargettouch(INERTIA_ANIMATION_ZOOM, scaletozoom(getscale() * deltaScale), INERTIA_TOUCH_EVENT_MOVE);
                            }

                        }
                        zoomDistance = distance;
                    }

                    // Rotation only counts while the fingers are farther apart than rotationLimit.
                    // That limit is 100 px per density unit, and it stays 0 until setMapDensity is
                    // called. Closer fingers reset the sentinel, so the next wide sample starts
                    // fresh.
                    if (distance > rotationLimit && turnableMap) {
                        // Angle of the line from the second finger to the first, in degrees
                        // between -180 and 180.
                        float angle = (float) Math.toDegrees(Math.atan2(y - event.getY(1), x - event.getX(1)));

                        if (rotationAngle != -360f) { // no angle
                            float deltaAngle = Math.abs(rotationAngle - angle);
                            // Steps of 90 degrees or more are ignored. This drops the jump from
                            // 179 to -179, a difference of 358, when the line crosses the atan2
                            // wrap-around.
                            if (deltaAngle < 90) {
                                // Adds the previous angle minus the current one; the total waits
                                // for the next frame to consume it.
                                deltaCourse += rotationAngle - angle;
                            }
                        }
                        rotationAngle = angle;
                    } else {
                        // Interrupt angle
                        rotationAngle = -360f;
                    }

                    // At the start of a two-finger gesture, rotation is held back until the summed
                    // size of deltaCourse reaches 15 degrees, or 10 if the map is already rotated.
                    // Once the threshold is passed, the gesture rotates freely. An accumulated
                    // scale change above 0.2 restarts both counters.
                    if (touchRotationsStarted) {
                        deltaCourseTemp += Math.abs(deltaCourse);
                        deltaScaleTemp += Math.abs(deltaScale - 1f);
                        float rotThreshold = getangle() == 0 ? 15f : 10f;

                        if (deltaCourseTemp < rotThreshold) {
                            deltaCourse = 0f;
                        } else {
                            touchRotationsStarted = false;
                            deltaCourseTemp = 0;
                        }

                        if (deltaScaleTemp > 0.2f) { // in case of scaling gesture force reset angle offset
                            deltaCourseTemp = 0f;
                            deltaScaleTemp = 0f;
                        }
                    }

                    // Rotate inertia and the listener are only told about course changes that got
                    // past the threshold above.
                    if (deltaCourse != 0) {
                        if (rotateInertialAnimationsEnabled == true) {
                            notifytargettouch(INERTIA_ANIMATION_ROTATE, -getangle(), INERTIA_TOUCH_EVENT_MOVE);
                        }

                        if (mapSurfaceListener != null) {
                            mapSurfaceListener.onRotateMap();
                        }
                    }
                } else {
                    rotationAngle = -360f;
                }

                break;

            // the case required for the case of multi touch events
            case MotionEvent.ACTION_POINTER_1_DOWN:
                // Arms the rotation threshold for the new multi-finger gesture.
                if (numberOfFingers >= 2) {
                    touchRotationsStarted = true;
                    deltaCourseTemp = 0f;
                    deltaScaleTemp = 0f;
                }
                break;

            // the case required for the case of multi touch events
            case MotionEvent.ACTION_POINTER_1_UP:
                // Read by the 100 ms guard in drag and by the 500 ms pan-inertia guards.
                pointerUpTime = System.currentTimeMillis();
                break;
        }

        return true;
    }

    public native int onelinesearch(String mapViewStyle, String searchInput, boolean searchFromFiles);

    /**
     * Pauses the position logging process. The application can resume the process later on by calling resumeloggingpositions().
     *
     * @return true, if successful
     */
    public native boolean pauseloggingpositions(int inputForm);

    /**
     * Pauses the position replay.
     *
     * @return true, if successful
     */
    public native boolean pausepositionreplay();

    public native boolean pauseroutesimulation();

    /**
     * RealReach switch.
     *
     * @param state the state
     */
    public native void realreachswitch(boolean state);

    public native void removeallobjects();

    public native boolean removeobject(int objectId);

    /**
     * Remove the directory given a path recursive.
     *
     * @param path               the path
     * @param isTypeToBeReplaced the is type to be replaced
     * @return true, if successful
     */
    public native boolean removerecursive(String path, boolean isTypeToBeReplaced);

    public native boolean render();

    /**
     * Renderbicyclelanes.
     *
     * @param shouldRenderBicycleLanes the should render bicycle lanes
     */
    public native void renderbicyclelanes(boolean shouldRenderBicycleLanes);

    /**
     * Render crossing advice to a png file.
     *
     * @param pngWidth              the pngWidth
     * @param pngHeight             the pngHeight
     * @param renderAdviceArrows    the render advice arrows
     * @param renderNextStreetName  the render next street name
     * @param currentStreetNameX    the currentStreetNameX
     * @param currentStreetNameY    the currentStreetNameY
     * @param texturePath           the png path
     * @param nextStreetPositionsX  the next street positions x
     * @param nextStreetPositionsY  the next street positions y
     * @param nextStreetOrientation the next street orientation
     * @param timeLabelPositions    the time label positions
     * @return true, if successful
     */
    public native boolean rendercrossingadviceinpngfile(int pngWidth, float pngHeight, boolean renderAdviceArrows,
            boolean renderNextStreetName, float[] currentStreetNameX, float[] currentStreetNameY,
            String texturePath, float[] nextStreetPositionsX, float[] nextStreetPositionsY, float[] nextStreetOrientation,
            float[] timeLabelPositions);

    /**
     * Renderonewayarrows.
     *
     * @param shouldRenderOneWayArrows the should render one way arrows
     */
    public native void renderonewayarrows(boolean shouldRenderOneWayArrows);

    /**
     * Render house numbers.
     *
     * @param shouldRenderHouseNumbers the should render house numbers
     */
    public native void renderosmhousenumbers(boolean shouldRenderHouseNumbers);

    /**
     * Sends device motion to the positioner.
     *
     * @param locationX  the locationX
     * @param locationY  the locationY
     * @param locationZ  the locationZ
     * @param pitch      the pitch
     * @param roll       the roll
     * @param accelation the accelation
     * @return true, if successful
     */
    public native boolean reportdevicemotion(double locationX, double locationY, double locationZ, double pitch, double roll, double accelation);

    /**
     * Report change in device orientation model.
     *
     * @param modelName the model name
     * @return true, if successful
     */
    public native boolean reportnewdeviceorientation(int modelName);

    /**
     * Sends a new heading to the positioner.
     *
     * @param heading the heading
     * @return true, if successful
     */
    public native boolean reportnewheading(double heading);

    /**
     * @param latitude
     *            the latitude
     * @param longitude
     *            the longitude
     * @param accuracy
     *            the accuracy
     * @return true, if successful boolean
     */
    public native boolean reportnewposition(double latitude, double longitude, double time, double accuracy, double speed);

    /**
     * Sets a new reference heading to the positioner.
     *
     * @param heading the heading
     * @return true, if successful
     */
    public native boolean reportreferenceheading(double heading);

    /**
     * Request capture.
     */
    public void requestCapture() {
        // The bitmap is built during the next drawn frame. Until then getMapBitmap returns the
        // previous capture, or null.
        screenCaptureRequested = true;
    }

    /**
     * Resumes the position logging process.
     *
     * @return true, if successful
     */
    public native boolean resumeloggingpositions(int output);

    /**
     * Resumes the position replay.
     *
     * @return true, if successful
     */
    public native boolean resumepositionreplay();

    public native boolean resumeroutesimulation();

    public native SKPlace reversegeocodemercatorposition(float latitude, float longitude);

    /**
     * Reverse geocode the position.
     *
     * @param latitude  the latitude
     * @param longitude the longitude
     * @return the skplace
     */
    public native SKPlace reversegeocodeposition(float latitude, float longitude);

    /**
     * Revisionnumber.
     *
     * @return the int
     */
    public native int revisionnumber();

    /**
     * Sayspeedlimit.
     */
    public native void sayspeedlimit();

    /**
     * Compute the internal zoom level given the scale.
     *
     * @param scaleFactor
     *            the scale factor
     * @return the float float
     */
    public native float scaletozoom(float scaleFactor);

    /**
     * Convert Screen coordinates to GPS coordinates.
     *
     * @param x
     *            the x
     * @param y
     *            the y
     * @return the double[] double [ ]
     */
    public native double[] screentogps(double x, double y);

    /**
     * Convert Screen coordinates to Mercator coordinates.
     *
     * @param x
     *            the x
     * @param y
     *            the y
     * @return the double[] double [ ]
     */
    public native double[] screentomercator(double x, double y);

    public native int[] selectpoisfromtheroute(int[] poiTypes, int[] poiIds, double[] distances, double[] latitudes,
            double[] longitudes, int[] results);

    public native boolean selectpositioner(int replaySimulatedLogs);

    public void setDownloadListener(SKMapsDownloadListener downloadListener) {
        this.downloadListener = downloadListener;
    }

    public void setFastSwitchLoaded(boolean fastSwitchLoaded) {
        this.fastStyleLoaded = fastSwitchLoaded;
    }

    public void setInternalCheckVersion(boolean internalCheckVersion) {
        // Chooses which branch the next newversioncallback takes.
        this.internalCheckVersion = internalCheckVersion;
    }

    public void setLongTap(boolean longTap) {
        // Makes the next ACTION_UP skip inertia; the flag is cleared there.
        this.longTap = longTap;
    }

    /**
     * Sets the screen density to be used by the library.
     *
     * @param density the new map density
     */
    public void setMapDensity(float density) {
        SKLogging.writeLog(TAG, "Set map density " + density, SKLogging.LOG_DEBUG);
        this.density = density;
        // 100 px per density unit, so at density 2.5 the fingers must be more than 250 px apart
        // before rotation counts.
        rotationLimit = 100 * density;
    }

    public void setMapSurfaceListener(SKMapSurfaceListener mapSurfaceListener) {
        this.mapSurfaceListener = mapSurfaceListener;
    }

    public void setMapUpdateListener(SKMapUpdateListener mapUpdateListener) {
        this.mapUpdateListener = mapUpdateListener;
    }

    public void setMapView(SKMapSurfaceView mapView) {
        this.mapView = mapView;
    }

    public void setMetaDataListener(SKMetaDataListener metaDataListener) {
        this.metaDataListener = metaDataListener;
    }

    public void setNavigationListener(SKNavigationListener navigationListener) {
        this.navigationListener = navigationListener;
    }

    public void setPoiTrackerListener(SKPOITrackerListener poiTrackerListener) {
        this.poiTrackerListener = poiTrackerListener;
    }

    public void setRealReachListener(SKRealReachListener realReachListener) {
        this.realReachListener = realReachListener;
    }

    public void setReroutingFinished() {
        // Lets updateroutestate resume delivering navigation states.
        this.reroutingStarted = false;
    }

    /**
     * Sets the route listener.
     *
     * @param routeListener the route listener
     */
    public void setRouteListener(SKRouteListener routeListener) {
        this.routeListener = routeListener;
    }

    public void setSearchListener(SKSearchListener searchListener) {
        this.searchListener = searchListener;
    }

    /**
     * Sets the tileaccesslistener.
     *
     * @param tileAccessListener the tileaccesslistener to set
     */
    public void setTileAccessListener(SKTileAccessListener tileAccessListener) {
        this.tileAccessListener = tileAccessListener;
    }

    public void setTrafficListener(SKTrafficListener trafficListener) {
        this.trafficListener = trafficListener;
    }

    public void setTurnableMap(boolean turnableMap) {
        this.turnableMap = turnableMap;
    }

    public void setWikiTravelListener(SKWikiTravelListener wikiTravelListener) {
        this.wikiTravelListener = wikiTravelListener;
    }

    public native void setactiveclusteritem(int cornerNorthWestLat, int cornerNorthWestLon, int cornerSouthEastLat, boolean cornerSouthEastLon);

    public native void setadvisorconfigpath(String advisorConfigPath);

    public native boolean setadvisorlanguage(String advisorLanguage);

    public native void setangle(float mapAngle, boolean fullCourseRotation, int animationDuration);

    public native void setanimationeasing(int animationType, int easing);

    public native void setanimationspeedfactor(int animationType, float speedFactor);

    public native void setautozoom(boolean overrideMaxZoom);

    public native void setboundingbox(double cornerNorthWestLat, double cornerNorthWestLon, double cornerSouthEastLat, double cornerSouthEastLon,
            float pixelPadding);

    public native boolean setcachelimit(long cacheLimit);

    public native void setccpicon(int width);

    public native boolean setcurrentroutebyuniqueid(int routeID);

    public native boolean setcustompoitype(int ccpId, int newType);

    /**
     * Sets the developer key.
     *
     * @param key the key to be set
     */
    protected native void setdeveloperkey(String key);

    public native void setdisplaymaintrackonly(boolean maintrackOnly);

    public native void setheading(float heading, boolean shouldRotate);

    public native void setinrixtrafficinfo(boolean[] accuracy, int[] locationType, int[] roadType, int[] roadClosure, int[] cachedTileCount,
            int[] width, int[] height, int[] rangeStart, int[] rangeEnd, int[] speedLimit, int nodes, int validity, int tiles,
            int sequenceNumber);

    public native boolean setinternalization(int requestedNumberOfUsers, int languageKey, boolean showLaneLevelInfo, boolean debug);

    public native void setlogpath(String logPath);

    public native void setlogtrail(boolean value);

    public void setmConfigChooser(SKMultisampleConfigChooser mConfigChooser) {
        this.mConfigChooser = mConfigChooser;
    }

    /**
     * Setmaintrack.
     *
     * @param trackFile the track file
     * @param path      the path
     * @return true, if successful
     */
    public native boolean setmaintrack(String trackFile, String path);

    public native boolean setmapfallbacklanguage(int maplanguage);

    public native boolean setmaplanguage(int mapLanguage);

    public native boolean setmatchedmode(boolean enableMatchedGPSMode);

    public native void setmeasurementunit(int measurementUnit);

    public native void setnavigationpan(float navigationPan);

    public native void setneedonlineconnectiondelay(int neededOnlineConnectionDelay);

    public native void setnorthindicator(boolean showIdicators, int cornerNorthWestLat, int cornerNorthWestLon);

    public native void setonline(boolean onlineMode);

    public native void setpoiviewState(boolean city_pois, boolean generated_pois, boolean important_pois);

    public native void setposition(double latitude, double longitude, float altitude, boolean isNavigation);

    public native boolean setproxy(int proxyType, String proxyAdress, int port);

    public native void setrealreach(byte latitude, byte longitude, byte timeReachValue, float fuel, int realReachIsochrone, int realReachType,
            float[] vehicleType, int refuel, boolean trafficInfo, boolean tunnel, boolean waypoints);

    public native boolean setreplayrate(double replayRate);

    public native void setrequestparameters(String[] key, String[] value);


    public native void setroute(double latitude, double longitude, double cornerNorthWestLat, double cornerNorthWestLon, int cornerSouthEastLat,
            int cornerSouthEastLon, boolean isRealReach, int realReachType, boolean canUseTMC, boolean canAvoidHighways, boolean canAvoidFerry,
            boolean canAvoidTunnel, boolean shouldRequestHighwayJunctions, boolean isAnchorPoint, boolean useSafeBuildings, int routeMode,
            boolean canUseTurnByTurn, boolean avoidDirtRoads, byte waypointsCount, double[] waypointLat, double[] waypointLon);

    /**
     * Set the route in onboard mode, given the request as a json string.
     *
     * @param jsonRequest the json request
     */
    public native void setroutebyonboardrequest(String jsonRequest);

    /**
     * Loads a route from a gpx file (internal storage).
     *
     * @param fileName       the file name
     * @param levelOfDetails the level of details
     * @param traffic        the traffic
     * @param rerouting      the rerouting
     * @param isRealReach    the is real reach
     */
    public native void setroutefromgpxfile(String fileName, int levelOfDetails, boolean traffic, boolean rerouting,
            boolean isRealReach);

    /**
     * Loads a route from a gpx track.
     *
     * @param scenePath   the scene path
     * @param filename    the file name
     * @param callback    the callback
     * @param traffic     the traffic
     * @param rerouting   the rerouting
     * @param isRealReach the is real reach
     */
    public native void setroutefromgpxtrack(String scenePath, String filename, int callback, boolean traffic, boolean rerouting,
            boolean isRealReach);

    public native boolean setroutesimulationspeed(int speedMultiplier);

    /**
     * Sets the route with different modes.
     */
    public native void setroutewithdifferentmodes(double latitude, double longitude, double latitude2, double longitude2, int resid,
            boolean computationMethod, int isRealReach, boolean realReachType, boolean activateTMC, boolean exitDA, boolean showHighways,
            boolean splitRoute, boolean isAnchorPoint, byte useSafeBuildings, byte[] modeTypes, boolean canUseTurnByTurn, boolean avoidDirtRoads,
            byte modesLength, double[] latitudes, double[] longitudes);

    public native boolean setrulesforpoitype(SKTrackablePOIRule poiRule, int poiType);

    public native void setsearchfromfiles(boolean searchFromFiles);

    public native void setsearchmaxresultnumber(int searchMaxResultNumber);

    public native void setshowtrail(boolean show);

    public native void setspeedlimitincity(double speedLimitInCity);

    public native void setspeedlimitoutsidecity(double speedLimitOutsideCity);

    public native void setsplitroute(boolean splitRoute);

    /**
     * Sets the tracked points of interest.
     *
     * @return true, if successful
     */
    public native boolean settrackedpois(int[] categories, int[] ids, double[] distances, double[] latitudes, double[] longitudes,
            String[] names);

    /**
     * Settrackpoints.
     *
     * @param latitudes         the latitudes
     * @param longitudes        the longitudes
     * @param filePath          the file path
     * @param fileName          the file name
     * @param overlapRouteIndex the overlap route index
     */
    public native void settrackpoints(double[] latitudes, double[] longitudes, String filePath, String fileName, int overlapRouteIndex);

    public native boolean settrailpause();

    /**
     * Sets the trail points.
     *
     * @param latitudes    the latitudes
     * @param longitudes   the longitudes
     * @param positionTime the position time
     */
    public native void settrailpoints(double[] latitudes, double[] longitudes, int[] positionTime);

    public native void settrailtype(boolean iswidthmokred, float[] rgba, int isAvailable);

    public native void setuppoitracker(int distanceAhead, double distanceBehind);

    /**
     * Sets the viewport.
     *
     * @param x            the x
     * @param y            the y
     * @param screenWidth  the screen width
     * @param screenHeight the screen height
     * @return the int
     */
    public native int setviewport(int x, int y, int screenWidth, int screenHeight);

    /**
     * Setviewposition.
     *
     * @param latitude       the latitude
     * @param longitude      the longitude
     * @param doAnimation    the do animation
     * @param animationSpeed the animation speed
     */
    public native void setviewposition(double latitude, double longitude, boolean doAnimation, int animationSpeed);

    public native void setviewterrain(boolean enable3DBuildings);

    /**
     * Sets the wikitravel xml files url
     *
     * @param url : the url
     */
    public native void setwikitravelurl(String url);

    public native void setzoom(float zoomLevel, boolean autoZoom, int animationSpeed);

    /**
     * Show3dbuildings.
     *
     * @param enable3DBuildings the enable3 d buildings
     */
    public native void show3dbuildings(boolean enable3DBuildings);

    public native void showheadingtriangle(boolean show);

    public native boolean showloadedtrack(int pointsTime, String trackFile, String trackPtsLatitude, boolean enableMatchedGPSMode,
            boolean useMCSTileStorage);

    public native boolean showloadedtracks(int pointsTime, String[] trackFile, String[] trackPtsLatitude, boolean enableMatchedGPSMode,
            boolean useMCSTileStorage);

    public native void showposition(boolean show);

    /**
     * Showstreetnamesaspopups.
     *
     * @param showStreetNamesAsPopups the show street names as popups
     */
    public native void showstreetnamesaspopups(boolean showStreetNamesAsPopups);

    public native void showtrackflags(boolean show);

    /**
     * Starts the positions logging process.
     *
     * @param extension the extension
     * @param inputForm the input form
     * @return true, if successful
     */
    public native boolean startloggingpositions(String extension, int inputForm);

    /**
     * Starts position replay.
     *
     * @param path the path
     * @return true, if successful
     */
    public native boolean startpositionreplay(String path);

    /**
     * Start route simulation
     *
     * @return true, if successful
     */
    public native boolean startroutesimulation();

    public void stopAnimations() {
        SKLogging.writeLog(TAG, "STOP ANIMATIONS ", SKLogging.LOG_DEBUG);
        // All three inertia types are stopped, whichever is running.
        stopanimation(INERTIA_ANIMATION_PAN);
        stopanimation(INERTIA_ANIMATION_ZOOM);
        stopanimation(INERTIA_ANIMATION_ROTATE);
    }

    /**
     * Stopanimation.
     *
     * @param index the index
     */
    public native void stopanimation(int index);

    /**
     * Stops the position logging process. The application must start it from scratch using startloggingpositions().
     *
     * @return true, if successful
     */
    public native boolean stoploggingpositions(int shouldResetHeading);

    public native boolean stoppositionreplay();

    public native boolean stoproutesimulation();

    public void switchMapStyle(SKMapViewStyle mapViewStyle) {
        // Only records the request, which onDrawFrame applies on the GL thread. A style detail of
        // -1 keeps the current detail level.
        currentMapStyleFolderPath = mapViewStyle.getResourceFolderPath();
        currentMapStyleFileName = mapViewStyle.getStyleFileName();
        if (mapViewStyle.getStyleDetail() != -1) {
            styleDetail = mapViewStyle.getStyleDetail();
        }
    }

    /**
     * Switch style.
     *
     * @param path        the path
     * @param path1       the path1
     * @param styleDetail the style detail
     */
    public native void switchstyle(String path, String path1, int styleDetail);

    public native void switchview(boolean areOnlyGivenGroupsRendered);

    /**
     * Test crash.
     */
    public native void testcrash();

    /**
     * Updates the transformaton matrix.
     *
     * @param deltaX      the deltaX
     * @param deltaY      the deltaY
     * @param deltaZoom   the deltaZoom
     * @param deltaCourse the deltaCourse
     * @return true, if successful
     */
    public native boolean transform(float deltaX, float deltaY, float deltaZoom, float deltaCourse);

    public native int tripadvisorlocalsearch(double latitude, double longitude, int minimumRating, String query, int category, int maxResults,
            int radius);

    public native int tripadvisorresultinfo(long areTypeToBeSaved);

    public native void unblockallroads();

    public native void unloadfaststyle();

    public native int unzipfile(String path1, String path2);

    public native boolean updatemapversion(int inRixPropertiesNumber);

    public native int updatemapversionstatus();

    public native boolean updatetoversion(int version);

    /**
     * Reload the textures used for the world-view.
     */
    public native void updateworldtextures();

    public native boolean usepoitracker(boolean usePoiTracker);

    public native boolean usepositionsmoothing(boolean usePositionSmoothing);

    /**
     * Enable traffic data showing.
     *
     * @param noStorages the no storages
     */
    public native void usetraffic(int noStorages);

    /**
     * Callback for reaching a via point.
     *
     * @param viaPointsReached the via points reached
     */
    public void viaPointReachedCallback(final int viaPointsReached) {
        if (navigationListener != null) {
            navigationListener.onViaPointReached(viaPointsReached);
        }
    }

    public native boolean wikitraveladdpackage(String packagePath, String scenePath, String fileName);

    public native boolean wikitraveldeletepackage(String path);

    public native SKWikiTravelPackage[] wikitravelpackages(String scenePath);

    public native int wikitravelsearch(long areTypeToBeDeleted, String text, String provice, int maximumLabels, int categories,
            int maximumSearchSources);

    public native void zoominat(double latitude, double longitude, float zoomValue, boolean areNewBBCoordinatesCorrect, int latitude2);

    public native void zoomtoroute(float latitude, float longitude, int zoom, int animationLevel, int needZoom, int heading);
}
