/*
 * Defines the string keys under which the application's settings are kept in the private shared
 * preferences file, plus default values that ApplicationPreferences writes for many of them on
 * first start. Callers pass a key to the typed setters and getters of ApplicationPreferences. Each
 * key must always be written and read with one value type, because SharedPreferences throws
 * ClassCastException when a stored value is read as another type. The key strings are what the
 * file stores, so changing one leaves values saved under the old text unreachable, and the setting
 * falls back to the getter default of null, 0 or false.
 */
package com.zentatec.forevermapngtrial.application;

import com.amazon.inapp.purchasing.Offset;

public class PreferenceTypes {

    /* ======== Start generic keys and values ======== */

    public static final String K_PREFS_INITIALIZED = "prefsInitialized";

    /**
     * Switches are stored as booleans through setPreference(String, boolean) and read with
     * getBooleanPreference. K_PREFS_INITIALIZED is itself written with ON, so
     * setDefaultPreferences runs its block of first-run values only while that key still reads
     * false.
     */
    public static final boolean ON = true;

    /**
     * A missing boolean key reads as false through getBooleanPreference, so a switch that was
     * never written behaves the same as one stored as OFF.
     */
    public static final boolean OFF = false;

    /* ======== End generic keys and values ======== */

    /**
     * ZOOM BUTTONS visibility
     */

    public static final String K_ZOOM_BUTTONS = "zoomButtons";

    public static final String K_ALLOW_SCREEN_CAPTURES = "allowScreenCaptures";

    public static final String K_ALLOW_KEEP_SCREEN_ON = "allowScreenTimeout";

    /**
     * setDefaultPreferences stores ON here when the display measures under 3.85 inches and OFF
     * otherwise, so a 3.5 inch screen starts fullscreen and a 5 inch screen does not.
     */
    public static final String K_DISPLAY_FULLSCREEN = "displayFullscreen";

    /**
     * Neither this key nor the location cache key below gets a first-run value in
     * setDefaultPreferences, so until something writes them a boolean read returns false.
     */
    public static final String K_APP_HAS_CRASHED = "appHasCrashed";

    public static final String K_CLEAR_LOCATION_CACHE = "clearLocationCache";

    public static final String K_CONNECTIVITY_STATUS_ENABLED = "networkConnectivityStatusEnabled";

    public static final String K_WIFI_LOCATION_WARNING = "wirelessLocationWarning";

    /* ======== File storage ======== */

    public static final String K_MAPS_STORAGE_PATH = "mapStoragePath";

    /* Keys for Downloading map */
    public static final String K_CHOSEN_STORAGE_PATH = "chosenStoragePath";

    public static final String K_CHOSEN_STORAGE_TYPE = "chosenStorageType";

    /**
     * The storage keys in this block get no first-run value either, so getStringPreference returns
     * null for them until a path is saved.
     */
    public static final String K_CURRENT_MAPS_STORAGE_PATH = "currentMapStoragePath";

    public static final String K_FORCED_EXIT_SD_CARD_MOUNTED = "forcedExit";

    public static final String K_DOWNLOAD_STEP = "downloadStep";

    /* ======== Units ======== */

    public static final String K_DISTANCE_UNIT = "distanceUnit";

    /**
     * Kept as a string because it is written with setPreference(String, String).
     * getStringPreference also copes with an int stored under a string key: it catches the
     * ClassCastException and returns the int as text, so 0 comes back as "0".
     */
    public static final String DEF_DISTANCE_UNIT = "0";

    /* ======== Last user located position ======== */

    public static final String K_LAST_USER_LATITUDE = "lastUserLatitude";

    public static final String K_LAST_USER_LONGITUDE = "lastUserLongitude";

    /**
     * 1000 lies outside the range of any real latitude or longitude, so the stored value cannot
     * match a located position. Both values are written as floats and must be read with
     * getFloatPreference.
     */
    public static final float DEF_LAST_USER_LATITUDE = 1000f;

    public static final float DEF_LAST_USER_LONGITUDE = 1000f;

    /* ======== Distance values for categories ======== */

    public static final String K_LOCAL_SEARCH_DISTANCE_VALUE = "localSearchDistance";

    /**
     * The stored key text is "category". Like the other three distance keys, it starts at the int
     * 1 on first run.
     */
    public static final String K_CATEGORY_DISTANCE_VALUE = "category";

    public static final String K_TRIPADVISOR_DISTANCE_VALUE = "tripAdvisorDistance";

    public static final String K_FOURSQUARE_DISTANCE_VALUE = "foursquareDistance";

    /* ======== User position accuracy ======== */

    public static final String K_USER_POSITION_ACCURACY = "userPositionAccuracy";

    /* ======== Routing mode value ======== */
    public final static String K_ROUTE_PROFILE_FOR_NAVIGATION = "routeProfile";

    public static final String K_ROUTING_TYPE_VALUE = "routingType";

    /**
     * Byte defaults such as this one are passed to setPreference, where Java picks the int
     * overload as the closest widening. They are therefore stored as ints and must be read with
     * getIntPreference; a byte of 1 is saved as the int 1.
     */
    public static final byte DEF_ROUTING_MODE = 1;

    public static final byte DEF_ROUTING_TYPE_FOR_NAVIGATION = 0;

    /* ======== Address ======== */

    public static final String K_ADDRESS_COUNTRY = "selectedCountry";

    public static final String K_ADDRESS_CITY = "selectedCity";

    public static final String K_ADDRESS_STATE = "usState";

    public static final String K_ADDRESS_STREET = "selectedStreet";

    public static final String K_ADDRESS_STREET_NO = "selectedStreetNo";

    public static final String DEF_ADDRESS_COUNTRY = "US";

    /* ======== Map Version ======== */

    public static final String K_MAP_VERSION = "mapVersion";

    /**
     * Through the same widening to the int overload, -1 is stored as the int -1.
     */
    public static final byte DEF_MAP_VERSION = -1;

    public static final String K_MAP_WAS_SET = "setMap";

    /* ======== Search ======== */

    public static final String K_SEARCH_CENTER = "searchCenter";

    public static final String K_CATEGORY_SEARCH_CENTER = "searchCategoryCenter";

    public static final String K_CATEGORY_SEARCH_SELECTED_CATEGORY = "searchCategorySelectedCategory";

    public static final String K_FOURSQUARE_SEARCH_CENTER = "searchFoursquareCenter";

    /* ======== Usage number ======== */

    public static final String K_USAGE_NUMBER = "usageNumber";

    /**
     * Written through the int setter, so the usage count starts at 0 and is read with
     * getIntPreference.
     */
    public static final int DEF_USAGE_NUMBER = 0;

    /* ======== Application download notification ======== */

    public static final String K_STARTED_FROM_DOWNLOAD_NOTIFICATION = "startedFromNotification";

    public static final String K_CURRENT_DOWNLOADING_RESOURCE_ID = "currentDownloadingResourceId";

    public static final String K_CURRENT_DOWNLOADING_RESOURCE_NAME = "currentDownloadingResourceName";

    public static final String K_METADATA_IS_DOWNLOADING = "metadataIsDownloading";

    /* ======== Map Cache ======== */

    public static final String K_MAX_MAP_CACHE_SIZE = "mapMaxCacheSize";

    public static final String K_CLEAR_MAP_CACHE = "clearMapCache";

    /**
     * Both cache defaults go in as ints through widening: 1 for the maximum size and 0 for the
     * clear value.
     */
    public static final byte DEF_MAX_MAP_CACHE_SIZE = 1;

    public static final byte DEF_CLEAR_CACHE_VALUE = 0;

    /* ======== Bounding box ======== */

    public static final String K_X_MAX_BOUNDING_BOX = "xMaxBoundingBox";

    public static final String K_Y_MAX_BOUNDING_BOX = "yMaxBoundingBox";

    public static final String K_X_MIN_BOUNDING_BOX = "xMinBoundingBox";

    public static final String K_Y_MIN_BOUNDING_BOX = "yMinBoundingBox";

    public static final String K_ANGLE_BOUNDING_BOX = "angleBoundingBox";


    /* ======== Coordinate Search screen last searched latitude and longitude ======== */

    public static final String K_COORDINATE_SEARCH_LAST_LATITUDE = "coordinateLatitude";

    public static final String K_COORDINATE_SEARCH_LAST_LONGITUDE = "coordinateLongitude";

    /* ======== Screen turonable ======== */

    public static final String K_TURNABLE_MAP = "turnableMap";

    /* ======== Save State Debug Category ======== */

    public static final String K_DEBUG_CATEGORY = "debugSettings";

    public static final String DEBUG_FPS = "showDebugFPSInfo";

    public static final String DEBUG_FRAMEWORK_POSITION = "showFrameworkDebugPositionInfo";

    public static final String DEBUG_ZOOM = "showDebugZoomInfo";

    public static final String DEBUG_SPEED_CAM_INFO = "showSpeedCamInfo";

    public static final String DEBUG_FREE_DRIVE_INFO = "showFreeDriveInfo";

    public static final String DEBUG_ACCURACY = "showDebugAccuracyInfo";

    public static final String K_LAST_SYNC_USER_ID = "";

    public static final String K_PREVIOUS_USER = "previousUserID";

    /* ======== The amazon in app purchase offset id, needed to identify the point from where it can re-fetch data ======== */
    public static final String K_AMAZON_APPSTORE_OFFSET = "amazonOffset";

    /**
     * Holds the text form of the Amazon in-app purchasing library's beginning offset. It is stored
     * with the string setter, so it is read back with getStringPreference.
     */
    public static final String DEF_AMAZON_APPSTORE_OFFSET = Offset.BEGINNING.toString();

    /* ======== World pack price ======== */
    public static final String K_WORLD_PRICE = "theWorldPrice";

    public static final String DEF_WORLD_PRICE = "";

    /* ======== First time application start and resources list displayed ======== */
    public static final String K_FIRST_RUN = "firstRun";

    /* ======== State of world ======== */
    public static final String K_WORLD_STATE = "worldPeace";

    /* ======== The download speed of the last download ======== */
    public static final String LAST_DOWNLOAD_SPEED = "lastDownloadSpeed";

    /* ======== Map purchase ======== */
    public static final String K_MAP_PURCHASE_STARTED = "purchaseStarted";

    public static final String K_LAST_PURCHASED_MAP = "lastMapSKU";

    public static final String K_RESTORE_STARTED = "restoreHasStarted";

    public static final String K_MAPS_UPDATE_NEEDED = "mapUpdateNeeded";

    /* ======== Selected map language ======== */
    public static final String K_SELECTED_LANGUAGE = "selectedLanguage";

    /* ======== Free map code ======== */
    public static final String K_FREE_MAP_CODE = "freeMapCode";

    /* ======== Account ======== */
    public static final String K_USER_ID = "userAccount";

    /**
     * Session id, username and password all start as empty strings on first run.
     */
    public final static String K_SESSION_ID = "sessionid";

    public final static String K_USERNAME = "username";

    public final static String K_PASSWORD = "password";

    public final static String K_DEVICE_ID = "deviceID";

    /**
     * First run writes null here, and the literal null resolves to the String overload of
     * setPreference, the only one that takes a reference. SharedPreferences treats a null string
     * as removal, so getStringPreference returns null for this key; the same holds for the other
     * keys set to null.
     */
    public final static String K_DEVICE_TYPE_CHOOSEN = "deviceTypeChoosen";

    public final static String K_SHOW_BILLING_UNAVAILABLE = "showBillingUnAvailablePopUp";

    /* ======== Sound vocal files version ======== */
    public final static String K_SOUND_FILES_VERSION = "soundFilesVersion";

    public final static String DEF_SOUND_FILES_VERSION = "0.0";

    /* ======== Change day-night mode automatically depending on the position ======== */
    public final static String K_MAP_MODE_AUTO_NIGHT = "autoNight";

    public final static String K_MAP_STYLES = "mapStyles";

    /**
     * Map styles are kept as strings: "0" for day, which setDefaultPreferences writes, and "1" for
     * night.
     */
    public final static String DAY_MAP_STYLE = "0";

    public final static String NIGHT_MAP_STYLE = "1";

    /**
     * The first-run value comes from DateFormat.is24HourFormat for the context. It is a boolean
     * that follows the device's 24-hour setting at the first construction of
     * ApplicationPreferences.
     */
    public static final String K_TIME_FORMAT = "timeFormat";

    /* ========= Scale type ================ */
    public final static String K_SCALE = "scale";

    /* ========= Checks if the trial application has expired ================ */
    public final static String K_TRIAL_APPLICATION_EXPIRED = "trialApplicationExpired";

    /* ======== Trial application is registered ======== */
    public static final String K_TRIAL_APPLICATION_REGISTERED = "trialApplicationRegistered";

    public static final String K_APPLICATION_VERSION = "appVersion";

    /**
     * Starts at the int 0 on first run, like the usage number, and is read with getIntPreference.
     */
    public static final String K_EXPIRED_APPLICATION_USAGE_NUMBER = "expiredApplicationUsageNumber";

    /* ======== Audio Output mode ================ */
    public static final String K_AUDIO_OUTPUT = "audioOutput";

    /**
     * Stored as a string, so the audio output mode is read with getStringPreference and holds "0"
     * until changed.
     */
    public final static String DEF_AUDIO_OUTPUT = "0";

    public final static String K_AUDIO_DEVICE_OUTPUT_MODE = "deviceAudioOutputMode";

    public final static String K_AUDIO_BLUETOOTH_OUTPUT_MODE = "bluetoothAudioOutputMode";

    public final static String K_AUDIO_AUTO_OUTPUT_MODE = "autoAudioOutputMode";

    public final static String K_TEST_AUDIO_DEVICE_OUTPUT_MODE = "testAudioOutputMode";

    public static final String K_NAVIGATION_BACKGROUND_MODE = "navigationBackgroundMode";

    /* ======= Home and Work place ========= */
    public static final String USER_HOME_PLACE = "userHomePlace";

    public static final String USER_WORK_PLACE = "userWorkPlace";

    /* ========= Is Floating Car Data enabled =========== */
    public static final String K_FCD_ENABLED = "FCDEnabled";

    /* ========= Debug Settings START =========== */
    public static final String DEBUG_REAL_POSITION = "showRealDebugPositionInfo";

    public static final String DEBUG_NAVIGATION_TYPE = "navigationType";

    /**
     * Written as a string on first run, so the navigation type reads as "Real" until something
     * changes it.
     */
    public static final String DEF_NAVIGATION_TYPE = "Real";

    public static final String K_NAVIGATION_SPEED_BUTTONS_TYPE = "showNavigationButtonsSpeed";

    public static final String K_NAVIGATION_DEBUG_POSITIONS = "showNavigationDebugPosition";

    public static final String K_NAVIGATION_MAIN_ROUTE_CALCULATED_TIME = "navigationMainRouteCalculatedTime";

    public static final String K_NAVIGATION_LAST_REROUTE_CALCULATED_TIME = "navigationLastReRouteCalculatedTime";

    public static final String K_RECORD_NAVIGATION_POSITIONS = "recordNavigationPosition";

    public static final String K_SHOW_MISSING_SOUND_FILE = "showMissingFiles";

    public static final String K_SHOW_FCD_TRIP_ID = "showFCDTripId";
    /* ========= Debug Settings END =========== */

    /* ========= Avoid Toll Roads Settings START =========== */
    public static final String K_AVOID_TOLL_ROADS = "avoidTollRoads";

    public static final String K_AVOID_FERRIES = "avoidFerries";

    public static final String K_AVOID_HIGHWAYS = "avoidHighways";
    /* ========= Avoid Toll Roads Settings END =========== */

    public static final String K_SHOW_STREET_NAMES_AS_POPUPS = "showStreetNamesAsPopups";

    public static final String K_MAP_DISPLAY_IN_NAVIGATION = "mapDisplayInNavigation";

    /**
     * "3D" is stored with the string setter, so any other display mode must also be stored as a
     * string to keep the key's type constant.
     */
    public static final String DEF_MAP_DISPLAY_IN_NAVIGATION = "3D";

    /* ========= Speedcams Settings START =========== */

    public static final String K_IN_TOWN = "inTown";

    /**
     * Both town keys start at the int 5. The speed camera alert key below also starts as an int,
     * 1, not as a boolean.
     */
    public static final String K_OUT_OF_TOWN = "outOfTown";

    /**
     * This request time and the two speed camera update keys start at 0L through the long setter,
     * so they must be read with getLongPreference. Calling getIntPreference on them would throw
     * ClassCastException.
     */
    public static final String LAST_FIXED_SPEED_CAMS_REQUEST_TIME = "lastFixedSpeedCamsRequestTime";

    public static final String K_SPEEDCAM_ALERT_ENABLED = "speedCamAlertEnabled";

    public static final String K_MOBILE_SPEEDCAM_PURCHASED = "mobileSpeedcamPurchased";

    /**
     * Like the other byte defaults, this value would be stored as an int if passed to
     * setPreference.
     */
    public static final byte DEF_SPEEDCAMS_ENABLED = 1;

    // ========= Speedcams Settings END ===========

    /* ========= Blog Settings ========== */
    public static final String K_LAST_BLOG_VIEW_DATE = "lastBlogOpenDate";

    public static final String K_LAST_BLOG_DATE = "lastBlogDate";

    public static final String K_LAST_DE_BLOG_VIEW_DATE = "lastDEBlogOpenDate";

    public static final String K_LAST_DE_BLOG_DATE = "lastDEBlogDate";

    public static final String K_PLAY_ADVICES_IN_PHONE_CALLS = "playAdvicesDuringPhoneCalls";

    public static final String K_SPEEDCAMS_AVAILABLE = "speedcamsAvailable";

    public static final String K_LAST_STATIC_SPEEDCAMS_UPDATE = "lastStaticSpeedcamsUpdate";

    public static final String K_LAST_MOBILE_SPEEDCAMS_UPDATE = "nextMobileSpeedcamsUpdate";

    /* ========= Keys for trip advisor start ========== */

    public static final String K_TRIP_ADVISOR_SEARCH_CENTER = "searchTripAdvisorCenter";

    public static final String K_TRIP_ADVISOR_SORT_ORDER = "tripAdvisorSortOrder";

    public static final String K_CATEGORY_LOCAL_SORT_ORDER = "categoryLocalSearchSortOrder";

    /**
     * The three sort orders start as ints: 1 for trip advisor and for the local category search, 0
     * for this one.
     */
    public static final String K_FOURSQUARE_SORT_ORDER = "foursquareSortOrder";

	/* ========= Keys for trip advisor end ========== */

    public static final String K_SHOW_PURCHASE_PUSHERS_POPUP = "showPurchasePushersPopup";

    /**
     * Starts as OFF on first run, as does the location services switch below.
     */
    public static final String K_FORCE_FIXED_SPEEDCAMS_DOWNLOAD = "forceFixedSpeedcamsDownload";

    /* ========= Map names settings ========== */
    public static final String K_MAP_NAMING = "mapNaming";

    /* ========= Location settings ========== */
    public static final String K_USE_GOOGLE_LOCATION_SERVICES = "useGoogleLocationServices";
}
