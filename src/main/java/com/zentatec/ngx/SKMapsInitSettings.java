package com.zentatec.ngx;

import com.zentatec.ngx.map.SKMapViewStyle;
import com.zentatec.ngx.navigation.SKAdvisorSettings;
import com.zentatec.ngx.util.SKLogging;
import com.zentatec.ngx.util.SKMapInitSettingsParser;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Settings for initializing the maps
 *
 */
public final class SKMapsInitSettings {

    /**
     * Log tag for the style details written by setCurrentMapViewStyle.
     */
    private static final String TAG = "SKMapInitSettings";

    /**
     * Constant value for reserved cache for poi
     */
    public static final int POI_CACHE = 1024 * 1024 * 4;
    /**
     * Constant value for reserved cache for road
     */
    public static final int ROAD_CACHE = 1024 * 1024 * 16;
    /**
     * Constant value for reserved cache for shape geometry
     */
    public static final int SHAPE_CACHE = 1024 * 1024 * 32;

    /**
     * Tells the system to load detailed map files
     */
    public static final String SK_MAP_DETAIL_FULL = "full/";

    /**
     * Tells the system to load light map files
     */
    public static final String SK_MAP_DETAIL_LIGHT = "light/";

    /**
     * Info corresponding to the currently used application
     */
    private SKAppInfo appInfo;

    /**
     * The folder containing the map resources
     */
    private String mapResourcesPath;

    /**
     * The folder containing the maps' files
     */
    private String mapsPath;

    /**
     * The folder in which user data can be placed
     */
    private String coreDumpPath;

    /**
     * The read-only maps folder
     */
    private String readOnlyMapsPath = "";

    /**
     * The style data for the main map
     */
    private SKMapViewStyle currentMapViewStyle;

    /**
     * The settings of the advisor specification file, advisor resources and speech tables' path
     */
    private SKAdvisorSettings advisorSettings;

    /**
     * List which contains more map styles that can be fast switched
     */
    private List<SKMapViewStyle> fastSwitchMapStyles;

    /**
     * The map internationalization settings
     */
    private SKMapInternationalizationSettings mapInternationalization;

    /**
     * True if the online mode for the Maps API is on, false otherwise
     */
    private boolean onlineMode = true;

    /**
     * The limit for the global Maps API cache, in bytes
     */
    private long cacheLimit = (long) 1024 * 1024 * 100;

    /**
     * True if bicycle lanes will be drawn on the map, false otherwise
     */
    private boolean showBicycleLanes = false;

    /**
     * True if one way arrows will be drawn on the map, false otherwise
     */
    private boolean oneWayArrows = true;

    /**
     * Zoom factor on map; values smaller than 1.0 make the map smaller, values bigger than 1.0 make it larger.
     */
    private float scaleFactor = -1;

    /**
     * True if city POIs will be drawn on the map, false otherwise
     */
    private boolean cityPoisShown = true;

    /**
     * True if generated POIs will be drawn on the map, false otherwise
     */
    private boolean generatedPoisShown = true;

    /**
     * True if important POIs will be drawn on the map, false otherwise
     */
    private boolean importantPoisShown = true;

    /**
     * Deceleration factor for pan
     */
    private float decelerationFactorPan = 0.85f;

    /**
     * Initial speed factor
     */
    private float initialSpeedFactor = 30;

    /**
     * Deceleration factor for rotate
     */
    private float decelerationFactorRotate = 0.6f;

    /**
     * Deceleration factor for zoom
     */
    private float decelerationFactorZoom = 0.6f;

    /**
     * Defaults to the detailed map files. The setter does not check the value, so anything other
     * than SK_MAP_DETAIL_FULL or SK_MAP_DETAIL_LIGHT is stored as given.
     */
    private String mapDetailLevel = SK_MAP_DETAIL_FULL;

    /**
     * Class constructor
     */
    public SKMapsInitSettings() {
    }

    /**
     * Creates a SKMapsInitSettings object from the configuration data in a JSON file.
     *
     * @param jsonFilePath - the path to the JSON file containing the needed configuration data
     * @param mapResourcesPath - the path to the folder containing the maps resources
     * @return SKMapsInitSettings object, or null if the file could not be read
     */
    public static SKMapsInitSettings getMapsInitSettingsFromJSONFileAtPath(String jsonFilePath, String mapResourcesPath) {
        // Starts as null, so an IOException from the parser makes this method return null. Callers
        // must check the result before using it.
        SKMapsInitSettings object = null;
        SKMapInitSettingsParser parser = new SKMapInitSettingsParser();
        try {
            // The parser also receives the resources path, and the lines below set the same path
            // again on the parsed object.
            object = parser.parseJsonData(jsonFilePath, mapResourcesPath);
            // The resources path is normalized first because mapsPath is built from the stored
            // value. For example "/sdcard/SKMaps" becomes "/sdcard/SKMaps/", and mapsPath becomes
            // "/sdcard/SKMaps/Maps/".
            object.setMapResourcesPath(mapResourcesPath);
            object.setMapsPath(object.getMapResourcesPath() + "Maps/");
        } catch (IOException e) {
            // The failure is only printed, not rethrown.
            e.printStackTrace();
        }


        return object;
    }

    /**
     * Ensures a trailing "/" so later concatenation such as + "Maps/" gives a folder path. A path
     * that already ends with "/" is returned unchanged, and a null path throws
     * NullPointerException.
     */
    private String returnValidPath(String path) {
        if (!path.endsWith("/")) {
            path += "/";
        }
        return path;
    }

    /**
     * Returns the advisor settings
     *
     * @return the advisor settings
     */
    public SKAdvisorSettings getAdvisorSettings() {
        return advisorSettings;
    }

    /**
     * Returns the application info associated with the used application
     *
     * @return SKAppInfo
     */
    public SKAppInfo getAppInfo() {
        return appInfo;
    }

    /**
     * @return the cache limit for the global Maps API cache
     */
    public long getCacheLimit() {
        return cacheLimit;
    }

    /**
     * Null until setCoreDumpPath is called.
     */
    public String getCoreDumpPath() {
        return coreDumpPath;
    }

    /**
     * Returns the style data for the main map
     *
     * @return the style data for the main map
     */
    public SKMapViewStyle getCurrentMapViewStyle() {
        return currentMapViewStyle;
    }

    public float getDecelerationFactorPan() {
        return decelerationFactorPan;
    }

    public float getDecelerationFactorRotate() {
        return decelerationFactorRotate;
    }

    public float getDecelerationFactorZoom() {
        return decelerationFactorZoom;
    }

    /**
     * Returns a list of additional map styles that can be fast switched in advance to the main map style data
     *
     * @return a list of additional map styles that can be fast switched in advance to the main map style data
     */
    public List<SKMapViewStyle> getFastSwitchMapStyles() {
        return fastSwitchMapStyles;
    }

    public float getInitialSpeedFactor() {
        return initialSpeedFactor;
    }

    public String getMapDetailLevel() {
        return mapDetailLevel;
    }

    /**
     * Returns the map internationalization settings
     *
     * @return the map internationalization settings
     */
    public SKMapInternationalizationSettings getMapInternationalizationSettings() {
        return mapInternationalization;
    }

    /**
     * Returns the map resources folder path
     *
     * @return the map resources folder path
     */
    public String getMapResourcesPath() {
        return mapResourcesPath;
    }

    /**
     * Returns the folder containing the maps' files
     *
     * @return the folder containing the maps' files
     */
    public String getMapsPath() {
        return mapsPath;
    }

    /**
     * Empty by default, not null. The setter appends a trailing "/".
     */
    public String getReadOnlyMapsPath() {
        return readOnlyMapsPath;
    }

    /**
     * Returns the zoom factor on map; values smaller than 1.0f mean that the map is smaller, values bigger than 1.0f mean that the map is
     * larger
     *
     * @return the zoom factor on map; values smaller than 1.0f mean that the map is
     * smaller, values bigger than 1.0f mean that the map is larger
     */
    public float getScaleFactor() {
        // Returns -1 until setScaleFactor is called.
        return scaleFactor;
    }

    public boolean isCityPoisShown() {
        return cityPoisShown;
    }

    /**
     * @return true if generated POIs will be drawn on the map, false otherwise
     */
    public boolean isGeneratedPoisShown() {
        return generatedPoisShown;
    }

    public boolean isImportantPoisShown() {
        return importantPoisShown;
    }

    public boolean isOneWayArrows() {
        return oneWayArrows;
    }

    /**
     * @return true if the online mode for the Maps API is on, false otherwise
     */
    public boolean isOnlineMode() {
        return onlineMode;
    }

    /**
     * @return true if bicycle lanes will be drawn on the map, false otherwise
     */
    public boolean isShowBicycleLanes() {
        return showBicycleLanes;
    }

    /**
     * Sets the advisor settings
     *
     * @param advisorSettings the advisor settings
     */
    public void setAdvisorSettings(SKAdvisorSettings advisorSettings) {
        this.advisorSettings = advisorSettings;
    }

    /**
     * Sets the application info corresponding to the used application
     *
     * @param appInfo - the application info corresponding to the used application
     */
    public void setAppInfo(SKAppInfo appInfo) {
        this.appInfo = appInfo;
    }

    /**
     * Sets the limit for the global Maps API cache
     *
     * @param cacheLimit the limit for the global Maps API cache
     */
    public void setCacheLimit(long cacheLimit) {
        this.cacheLimit = cacheLimit;
    }

    public void setCityPoisShown(boolean cityPoisShown) {
        this.cityPoisShown = cityPoisShown;
    }

    /**
     * Sets the folder in which user data can be placed, creating it if it does not exist
     *
     * @param coreDumpPath the folder in which user data can be placed
     */
    public void setCoreDumpPath(String coreDumpPath) {
        // Creates the folder and any missing parents. The result of mkdirs is not checked, so the
        // path is stored whether or not creation succeeds.
        File file = new File(coreDumpPath);
        if (!file.exists()) {
            file.mkdirs();
        }
        this.coreDumpPath = coreDumpPath;
    }

    /**
     * Sets the style data for the main map
     *
     * @param currentMapViewStyle the style data for the main map
     */
    public void setCurrentMapViewStyle(SKMapViewStyle currentMapViewStyle) {
        // A null style is stored too. Only a non-null style has its folder, file name and detail
        // logged.
        this.currentMapViewStyle = currentMapViewStyle;
        if (this.currentMapViewStyle != null) {
            SKLogging.writeLog(TAG, "Map style path " + this.currentMapViewStyle.getResourceFolderPath(), SKLogging.LOG_DEBUG);
            SKLogging.writeLog(TAG, "Map style file name " + this.currentMapViewStyle.getStyleFileName(), SKLogging.LOG_DEBUG);
            SKLogging.writeLog(TAG, "Map style detail " + this.currentMapViewStyle.getStyleDetail(), SKLogging.LOG_DEBUG);
        }
    }

    public void setDecelerationFactorPan(float decelerationFactorPan) {
        this.decelerationFactorPan = decelerationFactorPan;
    }

    public void setDecelerationFactorRotate(float decelerationFactorRotate) {
        this.decelerationFactorRotate = decelerationFactorRotate;
    }

    public void setDecelerationFactorZoom(float decelerationFactorZoom) {
        this.decelerationFactorZoom = decelerationFactorZoom;
    }

    /**
     * Sets a list of additional map styles that can be fast switched in advance to the main map style data
     *
     * @param fastSwitchMapStyles a list of additional map styles that can be fast switched in advance to the main map style data
     */
    public void setFastSwitchMapStyles(List<SKMapViewStyle> fastSwitchMapStyles) {
        this.fastSwitchMapStyles = fastSwitchMapStyles;
    }

    public void setGeneratedPoisShown(boolean generatedPoisShown) {
        this.generatedPoisShown = generatedPoisShown;
    }

    public void setImportantPoisShown(boolean importantPoisShown) {
        this.importantPoisShown = importantPoisShown;
    }

    public void setInitialSpeedFactor(float initialSpeedFactor) {
        this.initialSpeedFactor = initialSpeedFactor;
    }

    /**
     * Select what type of map will be loaded, full or light
     *
     * @param mapDetailLevel SK_MAP_DETAIL_FULL or SK_MAP_DETAIL_LIGHT
     */
    public void setMapDetailLevel(String mapDetailLevel) {
        // Accepts any string, including null.
        this.mapDetailLevel = mapDetailLevel;
    }

    /**
     * Sets the map internationalization settings
     *
     * @param mapInternationalization the map internationalization settings
     */
    public void setMapInternationalizationSettings(SKMapInternationalizationSettings mapInternationalization) {
        this.mapInternationalization = mapInternationalization;
    }

    /**
     * Sets the map resources folder path, appending a '/' if it is missing
     *
     * @param mapResourcesPath the map resources folder
     */
    public void setMapResourcesPath(String mapResourcesPath) {
        // Only the resources path changes here. mapsPath and the advisor settings keep their
        // previous values, unlike setMapResourcesPaths.
        this.mapResourcesPath = returnValidPath(mapResourcesPath);
    }

    /**
     * Sets the map resources folder path together with the main map style
     *
     * @param mapResourcesPath the map resources folder path
     * @param mapViewStyle     the main map style
     */
    public void setMapResourcesPaths(String mapResourcesPath, SKMapViewStyle mapViewStyle) {
        // Derives every dependent path from one root. For example, "/data/res" gives mapsPath
        // "/data/res/Maps/" and an advisor resource path of "/data/res/Maps/Advisor", which has no
        // trailing slash.
        this.mapResourcesPath = returnValidPath(mapResourcesPath);
        this.mapsPath = this.mapResourcesPath + "Maps/";
        // Replaces any advisor settings set earlier with a new object that holds only the resource
        // path.
        SKAdvisorSettings advisorSettings = new SKAdvisorSettings();
        advisorSettings.setResourcePath(this.mapsPath + "Advisor");
        setAdvisorSettings(advisorSettings);
        // The style is set last, so its log lines follow the path updates.
        setCurrentMapViewStyle(mapViewStyle);
    }

    /**
     * Sets the folder containing the maps' files
     *
     * @param mapsPath the maps' files folder
     */
    public void setMapsPath(String mapsPath) {
        // Normalized to end with "/", the same as the other path setters.
        this.mapsPath = returnValidPath(mapsPath);
    }

    public void setOneWayArrows(boolean oneWayArrows) {
        this.oneWayArrows = oneWayArrows;
    }

    public void setOnlineMode(boolean onlineMode) {
        this.onlineMode = onlineMode;
    }

    public void setReadOnlyMapsPath(String readOnlyMapsPath) {
        this.readOnlyMapsPath = returnValidPath(readOnlyMapsPath);
    }

    /**
     * Sets the zoom factor on map; values smaller than 1.0f make the map smaller, values bigger than 1.0f make larger
     *
     * @param scaleFactor the zoom factor on map; values smaller than 1.0 make the map smaller, values bigger than 1.0f make larger
     */
    public void setScaleFactor(float scaleFactor) {
        this.scaleFactor = scaleFactor;
    }

    /**
     * Sets if bicycle lanes will be drawn on the map, true for drawing them, false otherwise
     *
     * @param showBicycleLanes true if bicycle lanes will be drawn on the map, false otherwise
     */
    public void setShowBicycleLanes(boolean showBicycleLanes) {
        this.showBicycleLanes = showBicycleLanes;
    }
}
