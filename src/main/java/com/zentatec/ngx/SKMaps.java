package com.zentatec.ngx;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import com.zentatec.ngx.exception.SKMapsInitializationException;
import com.zentatec.ngx.map.SKMapViewStyle;
import com.zentatec.ngx.map.SKPOIData;
import com.zentatec.ngx.navigation.SKAdvisorSettings;
import com.zentatec.ngx.util.SKFileUtils;
import com.zentatec.ngx.util.SKLogging;

import java.io.File;
import java.io.IOException;
import java.util.Map;

/**
 * This class is the point of access for the ngx-sdk . <br>
 * It provides initialization of the library, methods to call to and configuration of the map library.
 */
public final class SKMaps {

    /**
     * Success code for add package result
     */
    public static final int ADD_PACKAGE_SUCCESS_RESULT = 0;

    /**
     * Error code for package result missing TXG file
     */
    public static final int ADD_PACKAGE_MISSING_TXG_RESULT = 1;

    /**
     * Error code for package result missing SKM file
     */
    public static final int ADD_PACKAGE_MISSING_SKM_RESULT = 2;

    /**
     * Error code for package result missing NGI file
     */
    public static final int ADD_PACKAGE_MISSING_NGI_RESULT = 4;

    /**
     * Error code for package result missing NGI.DAT file
     */
    public static final int ADD_PACKAGE_MISSING_NGI_DAT_RESULT = 8;

    /**
     * Error code for package result cannot erase files
     */
    public static final int ADD_PACKAGE_CANNOT_ERASE_FILE_RESULT = 10;

    /**
     * Holds the tag value
     */
    private static final String TAG = "SKmaps";

    /**
     * Holds the single instance of the class
     */
    private static SKMaps instance;

    /**
     * Holds the developer key
     */
    private String developerKey;

    /**
     * Map renderer object used to interact with the native side
     */
    private MapRenderer mapRenderer;

    /**
     * Holds a value which specifies if the library has been initialized
     */
    private boolean libInitialized;

    /**
     * Holds an object that specifies the initialization settings
     */
    private SKMapsInitSettings mapInitSettings;

    /**
     * Private constructor to ensure singleton
     */
    private SKMaps() {
    }

    /**
     * Returns the instance of {@link SKMaps}
     *
     * @return the instance of {@link SKMaps}
     */
    public static SKMaps getInstance() {
        // Created on first use. Every caller shares this one object, so its initialization flag
        // and stored key are global to the process.
        if (instance == null) {
            instance = new SKMaps();
        }
        return instance;
    }

    /**
     * Add an offline map package to the application by indicating it's path
     *
     * @param packagePath
     *         the local file system path of the file containing the package
     * @param packageType
     *         the type of the package
     * @return error code: <br>
     * {@link #ADD_PACKAGE_SUCCESS_RESULT} = package was successfully added;
     * {@link #ADD_PACKAGE_MISSING_TXG_RESULT} = error code for missing TXG file;
     * {@link #ADD_PACKAGE_MISSING_SKM_RESULT} = error code for missing SKM file;
     * {@link #ADD_PACKAGE_MISSING_NGI_RESULT} = error code for missing NGI file;
     * {@link #ADD_PACKAGE_MISSING_NGI_DAT_RESULT} = error code for missing NGI.DAT file;
     * -1 if one of the parameters is null
     */
    public int addOfflineMapPackage(String packagePath, String packageType) {
        // Null arguments are rejected before the initialization check, so they return -1 without
        // throwing even when the library is not initialized.
        if (packagePath == null || packageType == null) {
            return -1;
        }
        if (!isSKMapsInitialized()) {
            throw new SKMapsInitializationException();
        }
        SKLogging.writeLog(TAG, "Add pacakge " + packagePath + " " + packageType + ", getlocalmapversion() = "
                + mapRenderer.getlocalmapversion(), SKLogging.LOG_DEBUG);
        final int result;
        // The package is registered against the currently installed map version, the same value
        // that was just logged.
        result = this.mapRenderer.addpackage(packagePath, packageType, mapRenderer.getlocalmapversion());
        SKLogging.writeLog(TAG, "Add package result  " + result, SKLogging.LOG_DEBUG);
        return result;
    }

    /**
     * Requests a map version update check for the given version
     *
     * @param newVersion
     *         the new version to be checked
     * @throws SKMapsInitializationException
     *         if method was called before library initialization
     */
    public void checkNewVersion(int newVersion) {
        if (!isSKMapsInitialized()) {
            throw new SKMapsInitializationException();
        }
        // The internal-check flag is cleared before the version request is issued, so the request
        // already runs with it off.
        this.mapRenderer.setInternalCheckVersion(false);
        this.mapRenderer.updatemapversion(newVersion);
    }

    /**
     * Deletes all map tiles from the internal offline cache
     *
     * @throws SKMapsInitializationException
     *         if method was called before library initialization
     */
    public void deleteAllCache() {
        // The log line is written before the initialization check, so a call that throws still
        // leaves an entry.
        SKLogging.writeLog(TAG, "Delete all cache", SKLogging.LOG_DEBUG);
        if (!isSKMapsInitialized()) {
            throw new SKMapsInitializationException();
        }
        this.mapRenderer.deleteallcache();
    }

    /**
     * Deletes all offline packages of the given type
     *
     * @param packageType
     *         the type of the packages to delete
     * @throws SKMapsInitializationException
     *         if method was called before library initialization
     */
    public void deleteAllOfflinePackages(int packageType) {
        if (!isSKMapsInitialized()) {
            throw new SKMapsInitializationException();
        }
        mapRenderer.deleteallpackages(packageType);
    }

    /**
     * Removes cached map data older than the provided timestamp
     *
     * @param timestamp
     *         the timestamp
     * @throws SKMapsInitializationException
     *         if method was called before library initialization
     */
    public void deleteMapCacheOlderThan(long timestamp) {
        // As in deleteAllCache, the log line is written even when the check below throws.
        SKLogging.writeLog(TAG, "Delete map cache older than  " + timestamp, SKLogging.LOG_DEBUG);
        if (!isSKMapsInitialized()) {
            throw new SKMapsInitializationException();
        }
        this.mapRenderer.deletecacheolderthan(timestamp);
    }

    /**
     * Deletes the given map/content package from the offline application content directory
     *
     * @param packageCode
     *         the package code that you want ot delete
     * @throws SKMapsInitializationException
     *         if method was called before library initialization
     */
    public void deletePackage(String packageCode) {
        if (!isSKMapsInitialized()) {
            throw new SKMapsInitializationException();
        }
        mapRenderer.deletepackage(packageCode);
    }

    /**
     * Marks the library as not initialized
     */
    public void destroySKMaps() {
        // Only the flag is cleared; the renderer, settings and stored key are kept. A later
        // initializeSKMaps therefore reuses the stored key and uses its apiKey argument only for
        // the empty check.
        libInitialized = false;
    }

    /**
     * Triggers the download of the metadata for the given map version
     *
     * @param mapVersion
     *         the desired map version
     * @return {@code true} if the map version was successfully set for download, {@code false} otherwise
     * @throws SKMapsInitializationException
     *         if method was called before library initialization
     */
    public boolean downloadMetaData(int mapVersion) {
        if (!isSKMapsInitialized()) {
            throw new SKMapsInitializationException();
        }
        return mapRenderer.downloadmetadata(mapVersion);
    }

    /**
     * Enables/Disables ngx logs by specifying the state and the log level
     *
     * @param enabled
     *         true for enabling ngx logs, false otherwise
     * @param logLevel
     *         the preferred log level
     * @param writeToFile
     *         true if the logs should be written to file
     * @throws SKMapsInitializationException
     *         if method was called before library initialization
     */
    public void enableNGXLogs(boolean enabled, int logLevel, boolean writeToFile) {
        if (!isSKMapsInitialized()) {
            throw new SKMapsInitializationException();
        }
        mapRenderer.enablelogcomponent(0, logLevel, enabled, writeToFile);
    }

    /**
     * Enables/Disables proxy by sending true/false as parameter.
     *
     * @param enabled
     *         true if proxy should be used, false otherwise
     * @throws SKMapsInitializationException
     *         if method was called before library initialization
     */
    public void enableProxy(boolean enabled) {
        if (!isSKMapsInitialized()) {
            throw new SKMapsInitializationException();
        }
        mapRenderer.enableproxy(0, enabled);
    }

    /**
     * Triggers finalization of the library
     *
     * @return true in case of success, false otherwise
     */
    public boolean finalizeLibrary() {
        if (!isSKMapsInitialized()) {
            throw new SKMapsInitializationException();
        }
        // The initialization flag stays set after this call; only destroySKMaps clears it.
        return mapRenderer.finalizelibrary();
    }

    /**
     * Returns the given distance formatted for display
     *
     * @param measurementValue
     *         the value to be formatted
     * @return the formatted string
     * @throws SKMapsInitializationException
     *         if method was called before library initialization
     * @see #setDistanceUnit(byte)
     */
    public String formatDistance(int measurementValue) {
        if (!isSKMapsInitialized()) {
            throw new SKMapsInitializationException();
        }
        return mapRenderer.formatdistancefordisplay(measurementValue);
    }

    /**
     * Returns the API key set by the user
     *
     * @return the API key
     */
    public String getApiKey() {
        // Returns the key exactly as passed to setApiKey or the first initializeSKMaps, or null
        // before either.
        return developerKey;
    }

    /**
     * Returns the build information
     *
     * @return the build information
     */
    public String getBuildInformation() {
        return "build no 303,rev no 16848";
    }

    /**
     * @return cache size in bytes
     * @throws SKMapsInitializationException
     *         if method was called before library initialization
     */
    public long getCacheSize() {
        if (!isSKMapsInitialized()) {
            throw new SKMapsInitializationException();
        }
        return mapRenderer.getcachesize();
    }

    /**
     * Returns an array of installed packages
     *
     * @return array of installed packages
     * @throws SKMapsInitializationException
     *         if method was called before library initialization
     */
    public SKPackage[] getInstalledPackages() {
        if (!isSKMapsInitialized()) {
            throw new SKMapsInitializationException();
        }
        return mapRenderer != null ? mapRenderer.getpackagelist() : null;
    }

    /**
     * Returns the latest changelist number from the native libraries
     *
     * @return the latest changelist number
     * @throws SKMapsInitializationException
     *         if method was called before library initialization
     */
    public int getLatestNGXRevisionNumer() {
        if (!isSKMapsInitialized()) {
            throw new SKMapsInitializationException();
        }
        return mapRenderer.revisionnumber();
    }

    /**
     * Returns the currently installed map version
     *
     * @return the currently installed map version
     * @throws SKMapsInitializationException
     *         if method was called before library initialization
     */
    public int getLocalMapVersion() {
        if (!isSKMapsInitialized()) {
            throw new SKMapsInitializationException();
        }
        return mapRenderer.getlocalmapversion();
    }

    /**
     * Returns the array of installed map versions
     *
     * @return the array of installed map versions
     * @throws SKMapsInitializationException
     *         if method was called before library initialization
     */
    public int[] getLocalMapVersionArray() {
        if (!isSKMapsInitialized()) {
            throw new SKMapsInitializationException();
        }
        return mapRenderer.getlocalmapversionlist();
    }

    /**
     * Returns the base URL for downloading maps of the current map version
     *
     * @return the base URL for downloading maps of the current map version
     * @throws SKMapsInitializationException
     *         if method was called before library initialization
     */
    public String getMapsDownloadBasePath() {
        if (!isSKMapsInitialized()) {
            throw new SKMapsInitializationException();
        }
        // The version is appended straight after the base URL, so the base must already end with a
        // separator. A base ending in "/" with version 20 ends in "/20".
        String baseUrl = mapRenderer.getmapbaseurl();
        String currentMapVersion = new StringBuffer(baseUrl).append(mapRenderer.getlocalmapversion()).toString();
        return currentMapVersion;
    }

    /**
     * Returns the URL location of the Maps.xml descriptor file, to be used for offline data access.
     *
     * @return the URL location of the Maps.xml descriptor file
     * @throws SKMapsInitializationException
     *         if method was called before library initialization
     */
    public String getMapsXMLPath() {
        if (!isSKMapsInitialized()) {
            throw new SKMapsInitializationException();
        }
        // mapInitSettings is non-null here because the initialization check passed and
        // initializeSKMaps rejects null settings.
        String baseUrl = mapRenderer.getmapbaseurl();
        String mapVersion = String.valueOf(mapRenderer.getlocalmapversion());
        String appName = "";
        String appVersion = "";
        String osVersion = Build.VERSION.RELEASE;
        // Without app info, the name and version stay empty but their query keys are still sent.
        if (mapInitSettings.getAppInfo() != null) {
            appName = mapInitSettings.getAppInfo().getAppName();
            appVersion = mapInitSettings.getAppInfo().getAppVersion();
        }
        // Only the app name is percent-encoded; the app version and OS release are appended as
        // given. With installed version 20, the path continues as "20/Maps.xml?appName=".
        String path = new StringBuffer(baseUrl).append(mapVersion).append("/Maps.xml?")
                .append("appName=").append(Uri.encode(appName)).append("&appVer=").append(appVersion)
                .append("&osName=android&osVersion=").append(osVersion).toString();
        SKLogging.writeLog(TAG, "Maps xml path  " + path, SKLogging.LOG_DEBUG);
        return path;
    }

    /**
     * Returns the URL location for the given versionNumber
     *
     * @param versionNumber
     *         the given versionNumber
     * @return the URL location for the given versionNumber
     * @throws SKMapsInitializationException
     *         if method was called before library initialization
     */
    public String getMapsXMLPathForVersion(int versionNumber) {
        if (!isSKMapsInitialized()) {
            throw new SKMapsInitializationException();
        }
        String baseUrl = mapRenderer.getmapbaseurl();
        String appName = "";
        String appVersion = "";
        String osVersion = Build.VERSION.RELEASE;
        if (mapInitSettings.getAppInfo() != null) {
            appName = mapInitSettings.getAppInfo().getAppName();
            appVersion = mapInitSettings.getAppInfo().getAppVersion();
        }
        // Builds the same query as getMapsXMLPath, but for the given version instead of the
        // installed one.
        String path = new StringBuffer(baseUrl).append(versionNumber).append("/Maps.xml?")
                .append("appName=").append(Uri.encode(appName)).append("&appVer=").append(appVersion)
                .append("&osName=android&osVersion=").append(osVersion).toString();
        SKLogging.writeLog(TAG, "Maps xml path for version  " + versionNumber + " " + path, SKLogging.LOG_DEBUG);
        return path;
    }

    /**
     * Returns the status of metadata for the given map version
     *
     * @param mapVersion
     *         the given map version
     * @return the status of metadata for the given map version
     * @throws SKMapsInitializationException
     *         if method was called before library initialization
     */
    public int getMetaDataStatus(int mapVersion) {
        if (!isSKMapsInitialized()) {
            throw new SKMapsInitializationException();
        }
        return mapRenderer.metadatastatus(mapVersion);
    }

    /**
     * Returns the obfuscated API key sent to the native side
     *
     * @return the obfuscated API key
     */
    public String getObfuscatedApiKey() {
        // There is no initialization check here. mapRenderer must already exist, which
        // initializeSKMaps, setApiKey, setMapUpdateListener and unzipFile ensure. The value is
        // read from the native side, not from the developerKey field.
        return mapRenderer.getdeveloperkey();
    }

    /**
     * Returns the POI data mapped by integer keys
     *
     * @return the POI data map
     */
    public Map<Integer, SKPOIData> getPOIDataMap() {
        if (!isSKMapsInitialized()) {
            throw new SKMapsInitializationException();
        }
        return mapRenderer.getpoidatamap();
    }

    /**
     * Returns a {@link SKPackageURLInfo} object holding URLs for package info which contains: skm, texture and
     * NameBrowser
     *
     * @param packageCode
     *         the code of the desired package
     * @return a {@link SKPackageURLInfo} object holding URLs for package info
     */
    public SKPackageURLInfo getPackageURLInfoForCountryWithCode(String packageCode) {
        if (!isSKMapsInitialized()) {
            throw new SKMapsInitializationException();
        }
        SKPackageURLInfo packageURLInfo = null;
        // Once the initialization check has passed, a null code yields null rather than an
        // exception.
        if (packageCode != null) {
            packageURLInfo = new SKPackageURLInfo();
            // This local shadows the field. It holds the key read back from the native side, which
            // becomes the first host label of every package URL.
            String developerKey = getObfuscatedApiKey();
            String zentatecUrl = "http://cache.maps.example/ngxmaps/versioned/";
            int mapVersion = mapRenderer.getlocalmapversion();
            // The detail level is appended directly before "v1/", so a custom value must end with
            // "/" like the default.
            String mapDetailLevel = "full/";
            if (mapInitSettings.getMapDetailLevel() != null) {
                mapDetailLevel = mapInitSettings.getMapDetailLevel();
            }
            String path = new StringBuffer("http://").append(developerKey).append(".").append(
                    zentatecUrl.replaceAll("http://", "")).append(mapDetailLevel).append("v1/").append(mapVersion)
                    .append("/").append("package/").toString();
            packageURLInfo.setTexturesURL(new StringBuffer(path).append("textures/").append(packageCode).append(
                    ".txg").toString());
            packageURLInfo.setNameBrowserFilesURL(new StringBuffer(path).append("nb_files/").append(packageCode)
                    .append(".zip").toString());
            packageURLInfo.setMapURL(new StringBuffer(path).append(packageCode).append(".skm").toString());
            SKLogging.writeLog(TAG, "Package info URL " + packageURLInfo.toString(), SKLogging.LOG_DEBUG);
        }
        return packageURLInfo;
    }

    /**
     * Returns the array of available versions on the server
     *
     * @return the array of available versions on the server
     * @throws SKMapsInitializationException
     *         if method was called before library initialization
     */
    public SKVersionInformation[] getRemoteMapVersionArray() {
        if (!isSKMapsInitialized()) {
            throw new SKMapsInitializationException();
        }
        return mapRenderer.getremotemapversionlist();
    }

    /**
     * Returns the version information for the given version code
     *
     * @param versionCode
     *         the version code
     * @return {@link SKVersionInformation} for the given version, must be one of the versions in the
     * {@link #getRemoteMapVersionArray()} array
     * @throws SKMapsInitializationException
     *         if method was called before library initialization
     */
    public SKVersionInformation getSKVersionInformation(int versionCode) {
        if (!isSKMapsInitialized()) {
            throw new SKMapsInitializationException();
        }
        if (mapRenderer != null) {
            // This is a linear search in which the first entry with a matching number wins. Null
            // is returned when the list is missing or has no match.
            SKVersionInformation[] skVersionInformations = mapRenderer.getremotemapversionlist();
            if (skVersionInformations != null) {
                for (SKVersionInformation skVersionInformation : skVersionInformations) {
                    if (skVersionInformation.getVersionNumber() == versionCode) {
                        return skVersionInformation;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Initializes the library with paths for map resources, initial style and application path and the developer key
     *
     * @param mapsInitSettings
     *         initialization parameters for the library
     * @param apiKey
     *         the current developer key associated with the app
     */
    public void initializeSKMaps(SKMapsInitSettings mapsInitSettings, String apiKey) {
        // The key is checked on every call, even when the library is already initialized and the
        // rest of the call is skipped.
        if (apiKey == null || apiKey.equals("")) {
            throw new SKDeveloperKeyException();
        }
        // A second call while initialized does nothing, so new settings take effect only after
        // destroySKMaps.
        if (!libInitialized) {
            SKMapViewStyle style = mapsInitSettings != null ? mapsInitSettings.getCurrentMapViewStyle() : null;
            // A style must be present, and all four paths must be non-null and non-empty.
            // Otherwise the call throws before any state changes.
            if (mapsInitSettings == null || style == null || mapsInitSettings.getMapResourcesPath() == null
                    || mapsInitSettings.getMapResourcesPath().equals("") || style.getResourceFolderPath() == null
                    || style.getResourceFolderPath().equals("") || style.getStyleFileName() == null
                    || style.getStyleFileName().equals("") || mapsInitSettings.getMapsPath() == null
                    || mapsInitSettings.getMapsPath().equals("")) {
                throw new SKMapsPathsNotInitializedException();
            }
            libInitialized = true;
            if (mapRenderer == null) {
                mapRenderer = MapRenderer.getInstance();
            }
            this.mapInitSettings = mapsInitSettings;
            // The key reaches the native side before its initialization runs. If a key was already
            // stored, by setApiKey or an earlier initialization, that key stays and apiKey is not
            // used.
            if (developerKey == null) {
                developerKey = apiKey;
                mapRenderer.setdeveloperkey(apiKey);
                mapRenderer.initializeSKMaps(mapsInitSettings);
            } else {
                mapRenderer.initializeSKMaps(mapsInitSettings);
            }
        }
    }

    /**
     * Returns a value which specifies if the library is initialized or not
     *
     * @return {@code true} if the library is initialized, {@code false} otherwise
     */
    public boolean isSKMapsInitialized() {
        return libInitialized;
    }

    /**
     * Checks whether a map package on a location on the device is a valid map package or not
     *
     * @param packagePath
     *         the map package that needs to be checked
     * @param packageType
     *         the type of the package
     * @return {@code true} if package is a valid map package,{@code false} otherwise
     * @throws SKMapsInitializationException
     *         if method was called before library initialization
     */
    public boolean isValidMapPackage(String packagePath, String packageType) {
        if (!isSKMapsInitialized()) {
            throw new SKMapsInitializationException();
        }
        return mapRenderer.checkPackage(packagePath, packageType);
    }

    /**
     * Prepares the the map texture file to be used by the ui
     *
     * @param mapResourcesPath
     *         the map resources path
     * @param context
     *         the context
     * @param mapTextureFileName
     *         the map texture name
     * @return {@code true} if the texture file was successfully prepared,{code false} otherwise
     */
    public boolean prepareMapTexture(final String mapResourcesPath, final Context context,
                                     final String mapTextureFileName) {
        boolean result = false;
        long prepareTime = System.currentTimeMillis();
        try {
            // The marker file makes extraction a one-time step. Once it exists, the copy and unzip
            // are skipped and the method returns true.
            File installed = new File(mapResourcesPath + "/.installed.txt");
            if (!(installed.exists())) {
                String mapResourcesPathTemp = mapResourcesPath;
                // Paths below are built by plain concatenation, so the directory must end with
                // "/".
                if (!mapResourcesPathTemp.endsWith("/")) {
                    mapResourcesPathTemp += "/";
                }
                File mapResources = new File(mapResourcesPathTemp);
                if (!(mapResources.exists())) {
                    mapResources.mkdirs();
                }
                long copyAssetTime = System.currentTimeMillis();
                SKFileUtils.copyAsset(context.getAssets(), mapTextureFileName, mapResourcesPathTemp);
                SKLogging.writeLog(TAG, "PrepareMapTexture - COPY TIME " + (System.currentTimeMillis() - copyAssetTime), SKLogging.LOG_DEBUG);
                File textureFile = new File(mapResourcesPathTemp + mapTextureFileName);
                String sourcePath = textureFile.getPath();
                String destinationPath = mapResourcesPathTemp;
                int unzipResult = unzipFile(sourcePath, destinationPath);
                // On unzip failure the archive stays and no marker is written, so the next call
                // repeats the whole copy and unzip.
                if (unzipResult < 0) {
                    return result;
                }
                // The marker is created last, after the archive is removed, so an interrupted run
                // is repeated rather than treated as installed.
                textureFile.delete();
                installed.createNewFile();
            }
            SKLogging.writeLog(TAG, "PrepareMapTexture time " + (System.currentTimeMillis() - prepareTime),
                    SKLogging.LOG_DEBUG);
            result = true;
        } catch (IOException e) {
            e.printStackTrace();
            SKLogging.writeLog("ZentatecNGXLib", "Failed installing files", SKLogging.LOG_ERROR);
        }
        return result;
    }

    /**
     * Sets the developer key
     *
     * @param key
     *         the developer key
     */
    public void setApiKey(String key) {
        // Works before initialization by creating the renderer, so the key can be stored on the
        // native side. A key set here is kept by a later initializeSKMaps.
        if (mapRenderer == null) {
            mapRenderer = MapRenderer.getInstance();
        }
        this.developerKey = key;
        mapRenderer.setdeveloperkey(key);
    }

    /**
     * Sets the configuration parameters (language & path) for the sdk audio advisor module (turn by turn navigation).
     * This method must be called after {@code SKMaps#initializeSKMaps(SKMapsInitSettings, String)}
     *
     * @param advisorSettings
     *         a settings object holding language and resource path
     * @return {@code true} if the settings were set, {@code false} otherwise
     * @throws SKMapsInitializationException
     *         if method was called before library initialization
     */
    public boolean setAudioAdvisorSettings(SKAdvisorSettings advisorSettings) {
        if (!isSKMapsInitialized()) {
            throw new SKMapsInitializationException();
        }
        // A null settings object returns false instead of throwing.
        if (advisorSettings != null) {
            // When a resource path is given, it must exist on disk.
            if (advisorSettings.getResourcePath() != null) {
                File file = new File(advisorSettings.getResourcePath());
                if (!(file.exists())) {
                    SKLogging.writeLog(TAG, "Advisor file does not exist !!! ", SKLogging.LOG_ERROR);
                    return false;
                }
            }
            if (advisorSettings.getLanguage() == null || advisorSettings.getLanguage().equals("")) {
                return false;
            }
            if (mapRenderer != null) {
                // The language is applied before the config path. If the native side rejects it,
                // the path is left unchanged and false is returned.
                if (!mapRenderer.setadvisorlanguage(advisorSettings.getLanguage())) {
                    SKLogging.writeLog(TAG, " Language not supported !!! ", SKLogging.LOG_ERROR);
                    return false;
                }
                // With resource path "res" and language "en", the config path is
                // "res/en/advisor_configfiles/".
                if (advisorSettings.getResourcePath() != null) {
                    String configFilesPath = new StringBuilder(advisorSettings.getResourcePath()).append("/")
                            .append(advisorSettings.getLanguage()).append("/advisor_configfiles/")
                            .toString();
                    SKLogging.writeLog(TAG, "Advisor config path " + configFilesPath, SKLogging.LOG_DEBUG);
                    mapRenderer.setadvisorconfigpath(configFilesPath);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Sets the maximum size of the internal offline cache
     *
     * @param cacheSizeMB
     *         the maximum size of the internal offline cache
     * @throws SKMapsInitializationException
     *         if method was called before library initialization
     */
    public void setCacheSizeLimit(long cacheSizeMB) {
        if (!isSKMapsInitialized()) {
            throw new SKMapsInitializationException();
        }
        // The value is passed on unchanged; the parameter name gives megabytes as the unit.
        mapRenderer.setcachelimit(cacheSizeMB);
    }

    /**
     * Sets the system of measurement units
     *
     * @param measurementSystem
     *         using one of the constants from the supported {@link SKMeasurementSystem}
     */
    public void setDistanceUnit(byte measurementSystem) {
        if (!isSKMapsInitialized()) {
            throw new SKMapsInitializationException();
        }
        // maps the public measurement system to the native unit code
        switch (measurementSystem) {
            // Public codes 0, 1 and 2 become native codes 2, 4 and 3, so the order is not kept.
            case 0:
                mapRenderer.setmeasurementunit(2);
                break;
            case 1:
                mapRenderer.setmeasurementunit(4);
                break;
            case 2:
                mapRenderer.setmeasurementunit(3);
                break;
            // Any value other than 0, 1 or 2 gets the same native code as 0.
            default:
                mapRenderer.setmeasurementunit(2);
                break;
        }
        SKLogging.writeLog(TAG, "Distance unit before NGX  call" + measurementSystem, SKLogging.LOG_DEBUG);
    }

    /**
     * Sets the current map data download listener
     *
     * @param downloadListener
     *         a {@link SKMapsDownloadListener} listener
     * @throws SKMapsInitializationException
     *         if method was called before library initialization
     */
    public void setDownloadListener(SKMapsDownloadListener downloadListener) {
        // Unlike the map update listener, this listener can only be set after initialization.
        if (!isSKMapsInitialized()) {
            throw new SKMapsInitializationException();
        }
        mapRenderer.setDownloadListener(downloadListener);
    }

    /**
     * Sets internalization setting for the map
     *
     * @param newInternationalization
     *         the new internationalization setting
     * @return {@code true} in case the operation was successful, {@code false} otherwise
     * @throws SKMapsInitializationException
     *         if method was called before library initialization
     */
    public boolean setMapInternationalization(SKMapInternationalizationSettings newInternationalization) {
        if (!isSKMapsInitialized()) {
            throw new SKMapsInitializationException();
        }
        // All three native calls always run, even when an earlier one fails, and the result is
        // true only if every one succeeded. The settings object must not be null.
        boolean primaryResult = mapRenderer.setmaplanguage(newInternationalization.getPrimaryLanguage());
        boolean fallbackResult = mapRenderer.setmapfallbacklanguage(newInternationalization.getFallbackLanguage());
        boolean options = mapRenderer.setinternalization(newInternationalization.getFirstLabelOption(),
                newInternationalization.getSecondLabelOption(), newInternationalization.isShowBothLabels(),
                newInternationalization.isBackupTranslit());
        return primaryResult && fallbackResult && options;
    }

    /**
     * Sets the maps update listener for {@link SKMaps}
     *
     * @param mapUpdateListener
     *         the new {@link SKMapUpdateListener}
     */
    public void setMapUpdateListener(SKMapUpdateListener mapUpdateListener) {
        // Usable before initialization: the renderer is fetched first, so the listener can be
        // registered early.
        if (isSKMapsInitialized()) {
            mapRenderer.setMapUpdateListener(mapUpdateListener);
        } else {
            mapRenderer = MapRenderer.getInstance();
            mapRenderer.setMapUpdateListener(mapUpdateListener);
        }
    }

    /**
     * Sets the metadata listener
     *
     * @param metaDataListener
     *         a {@link SKMetaDataListener} listener
     * @throws SKMapsInitializationException
     *         if method was called before library initialization
     */
    public void setMetaDataListener(SKMetaDataListener metaDataListener) {
        if (!isSKMapsInitialized()) {
            throw new SKMapsInitializationException();
        }
        mapRenderer.setMetaDataListener(metaDataListener);
    }

    /**
     * Sets the path for the directory to which log files will be written to, if enabled.
     *
     * @param ngxStoragePath
     *         the path for the directory to which log files will be written to, if enabled.
     * @throws SKMapsInitializationException
     *         if method was called before library initialization
     */
    public void setNGXLogPath(String ngxStoragePath) {
        if (!isSKMapsInitialized()) {
            throw new SKMapsInitializationException();
        }
        mapRenderer.setlogpath(ngxStoragePath);
    }

    /**
     * Sets the initial delay for the first online connection check
     *
     * @param connectionNotificationDelay
     *         the initial delay for the first online connection check
     * @throws SKMapsInitializationException
     *         if method was called before library initialization
     */
    public void setOnlineConnectionNotificationDelay(int connectionNotificationDelay) {
        if (!isSKMapsInitialized()) {
            throw new SKMapsInitializationException();
        }
        mapRenderer.setneedonlineconnectiondelay(connectionNotificationDelay);
    }

    /**
     * Specifies if the application is online or not
     *
     * @param isOnline
     *         {@code true} if the application is online and {@code false} otherwise
     * @throws SKMapsInitializationException
     *         if method was called before library initialization
     */
    public void setOnlineMode(boolean isOnline) {
        if (!isSKMapsInitialized()) {
            throw new SKMapsInitializationException();
        }
        mapRenderer.setonline(isOnline);
    }

    /**
     * Sets proxy
     *
     * @param url
     *         the url
     * @param port
     *         the port
     * @return {@code true} if the proxy was successfully set, {@code false} otherwise
     * @throws SKMapsInitializationException
     *         if method was called before library initialization
     */
    public boolean setProxy(String url, int port) {
        if (!isSKMapsInitialized()) {
            throw new SKMapsInitializationException();
        }
        return mapRenderer.setproxy(0, url, port);
    }

    /**
     * Unzips a file
     *
     * @param filePath
     *         the filePath
     * @param targetDirectoryPath
     *         the targetDirectoryPath
     * @return a value &lt; 0 if the unzip failed
     */
    public int unzipFile(String filePath, String targetDirectoryPath) {
        // There is no initialization check, so prepareMapTexture can run before the library is
        // initialized.
        if (mapRenderer == null) {
            mapRenderer = MapRenderer.getInstance();
        }
        return mapRenderer.unzipfile(filePath, targetDirectoryPath);
    }

    /**
     * Updates the map version to the specified version
     *
     * @param specificMapVersion
     *         the version to target
     * @return {@code true} if the map version was successfully set, {@code false} otherwise
     * @throws SKMapsInitializationException
     *         if method was called before library initialization
     */
    public boolean updateMapsVersion(int specificMapVersion) {
        if (!isSKMapsInitialized()) {
            throw new SKMapsInitializationException();
        }
        return mapRenderer.updatetoversion(specificMapVersion);
    }
}
