package com.zentatec.forevermapngtrial.util;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.zentatec.forevermapngtrial.R;
import com.zentatec.forevermapngtrial.application.ApplicationPreferences;
import com.zentatec.forevermapngtrial.application.ForeverMapApplication;
import com.zentatec.forevermapngtrial.database.MapDAO;
import com.zentatec.forevermapngtrial.database.SoundFilesGroupDAO;
import com.zentatec.forevermapngtrial.database.SpeedCamDAO;
import com.zentatec.forevermapngtrial.http.HTTPRequest;
import com.zentatec.forevermapngtrial.http.download.ResourcesDownloadThread;
import com.zentatec.forevermapngtrial.map.CustomMapOperations;
import com.zentatec.forevermapngtrial.model.DownloadResource;
import com.zentatec.forevermapngtrial.model.Place;
import com.zentatec.forevermapngtrial.ui.activity.BaseActivity;
import com.zentatec.forevermapngtrial.ui.activity.CustomPreferenceListActivity;
import com.zentatec.forevermapngtrial.ui.activity.DownloadActivity;
import com.zentatec.forevermapngtrial.ui.activity.DownloadStatusesActivity;
import com.zentatec.forevermapngtrial.ui.activity.LanguageChooseActivity;
import com.zentatec.forevermapngtrial.ui.activity.MapWorkflowActivity;
import com.zentatec.forevermapngtrial.ui.activity.PreferencesBaseActivity;
import com.zentatec.forevermapngtrial.ui.custom.view.DialogHandler;
import com.zentatec.forevermapngtrial.ui.custom.view.DialogView;
import com.zentatec.forevermapngtrial.ui.navigation.NavigationWorkflow;
import com.zentatec.ngx.SKAppInfo;
import com.zentatec.ngx.SKMapInternationalizationSettings;
import com.zentatec.ngx.SKMaps;
import com.zentatec.ngx.SKMapsInitSettings;
import com.zentatec.ngx.SKPosition;
import com.zentatec.ngx.map.SKMapSurfaceView;
import com.zentatec.ngx.map.SKMapViewStyle;
import com.zentatec.ngx.navigation.SKAdvisorSettings;
import com.zentatec.ngx.search.SKPlace;
import com.zentatec.ngx.util.SKLogging;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.util.InetAddressUtils;

/**
 * Every member is static and the class holds no instance state. Its mutable static fields are
 * shared by every thread that calls into it, including the two speed-cam download threads started
 * here.
 */
public class ForeverMapUtils {

    /**
     * Exact, case-sensitive Build.MODEL values that isKindleDevice compares against.
     * isGoogleDevice is true for every model that is not in this array.
     */
    public static final String[] KINDLE_FIRE_MODELS = {"Kindle Fire", "KFOT", "KFTT", "KFJWI", "KFJWA"};
    public static final String ENGLISH_LANGUAGE_CODE = "en";
    public static final String ENGLISH_US_LANGUAGE_CODE = "en_us";
    public static final String GERMAN_LANGUAGE_CODE = "de";
    public static final String SPANISH_LANGUAGE_CODE = "es";
    public static final String ITALIAN_LANGUAGE_CODE = "it";
    public static final String FRENCH_LANGUAGE_CODE = "fr";
    public static final String RUSSIAN_LANGUAGE_CODE = "ru";
    public static final String TURKISH_LANGUAGE_CODE = "tr";
    /**
     * Sub-folder name that getFirstMapsFolderPath and getCurrentMapsFolderPath wrap in delimiters
     * after the map storage path, giving <storage>/Maps/.
     */
    public static final String MAP_PACKS_FOLDER = "Maps";
    /* the android id value that is ignored when the user id is computed */
    public static final String WRONG_VALUE_RETURN_BY_ANDROID_FOR_DEVICE_ID = "9774d56d682e549c";
    public static final String FIRST_APPLICATION_VERSION_WITH_MAPS_VERSIONING = "40";
    public static final String FIRST_APPLICATION_VERSION_WITH_FRAMEWORK = "41";
    public static final int SMALLEST_POSSIBLE_MAPS_VERSION = 20130123;
    /**
     * Name of the version file that copyRoutingTextures creates beside the routing profiles and
     * fills from R.raw.version. areRoutingTexturesOk does not check for this file.
     */
    public static final String ANDROID_MAPS_VERSION_FILE_NAME = "version2_GpsNavAndroidVersion.txt";
    public static final String PACKAGE_VERSION_FOLDER = "/package";
    /**
     * Appended directly to getFirstMapsFolderPath, which already ends in a delimiter, so the
     * advisor folder resolves to <mapStoragePath>/Maps/Advisor/.
     */
    public static final String ADVISOR_FOLDER = "Advisor";
    /**
     * Placed between delimiters after chosenStoragePath by getFullTexturesPath and
     * initializeMapData, so both resolve to <chosen>/Textures/.
     */
    public static final String TEXTURES_FOLDER = "Textures";
    /**
     * Routing sub-folder under the first maps folder. The trailing slash lets copyRoutingTextures
     * and areRoutingTexturesOk append bare file names.
     */
    public static final String MAPS_VERSION_FOLDER = "v1/";
    public static final String PATH_DELIMITER = "/";
    /**
     * Fifteen-second window with two uses. The speed-cam retry loops measure it from
     * timeAtFirstRetry, and requestNewMapsXMLFromServer uses it as the longest wait for the maps
     * XML parse.
     */
    public static final int TIME_OUT_LIMIT = 15000;
    public static final int RESTORE_TIMEOUT = 30000;
    /**
     * Constant that represents the No milliseconds into 1 second.
     */
    public static final int NO_MILLIS_INTO_ONE_SEC = 1000;
    /**
     * Temporary download folder name. getTemporaryPathForDownloadingResource wraps it in
     * delimiters after the current or first map storage path.
     */
    public static final String MAP_TEMP_FOLDER = "Temp";
    /**
     * Constant that represents No bytes(1MB) into 1 MB.
     */
    public static final int NO_BYTES_INTO_ONE_MB = 1048576;
    /**
     * Matched against the start of a RuntimeException cause's toString(). A match makes the caller
     * rebuild the library with initializeMapData and repeat the failed call once.
     */
    public static final String LIBRARY_NOT_INITIALIZED_EXCEPTION = "com.zentatec.ngx.exception.SKMapsInitializationException";
    /**
     * Values of the mapNaming preference. setMapInternationalizationProperties switches on them,
     * and any other value leaves the label settings untouched.
     */
    public static final int LOCAL_NAMING = 1;
    public static final int INTERNATIONAL_OR_TRANSLITERATED_NAMING = 2;
    public static final int INTERNATIONAL_OR_LOCAL_NAMING = 3;
    public static final int LOCAL_AND_INTERNATIONAL_NAMINGS = 4;
    public static final int TRANSLITERATED_AND_INTERNATIONAL_NAMINGS = 5;
    // map styles folders names
    private static final String COMMON_FOLDER_NAME = ".Common";
    /**
     * Style sub-folders inside the textures path. prepareTextureFolder adds a .nomedia file to
     * each of them and to .Common, and areApplicationTexturesOk expects one style file in each.
     */
    public static final String DAY_STYLE_FOLDER_NAME = ".DayStyle";
    public static final String NIGHT_STYLE_FOLDER_NAME = ".NightStyle";
    public static final String OUTDOOR_STYLE_FOLDER_NAME = ".OutdoorStyle";
    public static final String GRAYSCALE_STYLE_FOLDER_NAME = ".GrayscaleStyle";
    public static final String SPEEDCAM_STYLE_FOLDER_NAME = ".SpeedCamStyle";
    public static final String SPEEDCAM_NIGHT_STYLE_FOLDER_NAME = ".NightSpeedCamStyle";
    // sound files
    public static final String SOUND_FILES_FOLDER = "sound_files";
    /* the identifier of the mobile speedcams subscription */
    public static final String SKU_MOBILE_SPEEDCAMS_IDENTIFIER = "com.sko.shop.mobile.speedcam";
    public static NotificationManager downloadProgressNotification;
    /**
     * showNotification stores its builder here when it is called with DOWNLOAD_RESOURCE_NOTIF_ID,
     * so a caller can rebuild the same notification later with new progress.
     */
    public static NotificationCompat.Builder downloadProgressNotificationBuilder;
    /**
     * The identifier of the notification that is valid for notifying that a download is in progress.
     */
    public static final int DOWNLOAD_RESOURCE_NOTIF_ID = 777;
    /**
     * removeNavigationBackgroundNotification cancels the navigation notification through this
     * manager when it is set, and always leaves it null afterwards.
     */
    public static NotificationManager navigationBackgroundNotification;
    /**
     * Set by showNotification for NAVIGATION_BACKGROUND_NOTIF_ID and cleared by
     * removeNavigationBackgroundNotification.
     */
    public static NotificationCompat.Builder navigationBackgroundNotificationBuilder;
    /*
     * the identifier of the notification that is valid for notifying that the
     * navigation is running in background
     */
    public static final int NAVIGATION_BACKGROUND_NOTIF_ID = 77;
    /**
     * Hour limit for starting day shift
     */
    public static final int AUTO_NIGHT_DAYTIME_LOWER_LIMIT = 8;
    /**
     * Hour limit till ending day shift
     */
    public static final int AUTO_NIGHT_DAYTIME_UPPER_LIMIT = 20;
    public static final String GREAT_BRITAIN_LANGUAGE_CODE = "GB";
    /**
     * Order matters. copyRoutingTextures fills entries[i] from a fixed raw resource chosen by
     * index, so a new name needs a matching populateFile call at the same index.
     * areRoutingTexturesOk requires every file listed here.
     */
    public static final String[] routeFilesName =
            {"skRoutingProfileDefault.txt", "skRoutingProfile_AT.txt", "skRoutingProfile_BE.txt", "skRoutingProfile_CH.txt", "skRoutingProfile_DE.txt",
                    "skRoutingProfile_DK.txt", "skRoutingProfile_ES.txt", "skRoutingProfile_FR.txt", "skRoutingProfile_GB.txt", "skRoutingProfile_IT.txt",
                    "skRoutingProfile_NL.txt", "skRoutingProfile_SE.txt", "skRoutingProfile_US.txt", "barriers.csv", "surface.csv", "width.csv"};
    public static final String[] oldRouteFilesName = {"countrycodes.cfg", "leftDriving.txt", "osmtypes.txt"};
    /**
     * Non-null while a fixed speed-cam thread is wanted. requestFixSpeedCams starts a thread only
     * while this is null, and the thread clears it when it finishes or gives up.
     */
    public static Thread fixSpeedCamsThread;
    /**
     * The mobile thread waits on its own monitor, so notify() on this reference, made while
     * holding it, ends the thread's five-minute wait early.
     */
    public static Thread mobileSpeedCamsThread;
    /*
     * the time when the first retry of the current speed cams download was made
     */
    private static volatile long timeAtFirstRetry;
    /**
     * Loop condition of the mobile thread. The thread sets it true when it starts, and
     * stopMobileSpeedCamsDownloadThread sets it false.
     */
    private static volatile boolean mustRunMobileSpeedCamsDownloadThread;
    /**
     * Loop condition of the fixed thread. It becomes false after one download has gone through
     * validation, after the retry window runs out, or through stopFixedSpeedCamsDownloadThread.
     */
    public static volatile boolean mustRunFixedSpeedCamsDownloadThread;
    /**
     * Set the first time a mobile-download failure toast is shown on the map screen in drive mode.
     * Nothing in this class resets it, so later failures in the same process show no toast.
     */
    public static volatile boolean anyErrorOccuredAtMobileSpeedCamsDownload;
    /**
     * File names that getMapsXmlPath, getSoundsXmlPath and getSoundsXmlOldPath append after
     * chosenStoragePath and a delimiter.
     */
    private static final String MAPS_XML_NAME = "maps_android.xml";
    private static final String SOUNDS_XML_NAME = "sound_files_android_navigation.xml";
    private static final String SOUNDS_XML_OLD_NAME = "sound_files_android_extended.xml";
    // maps resources zip
    private static final String MAP_RESOURCES_ZIP_FILE_NAME = "MapResources.zip";
    // map styles files names

    private final static String DAY_STYLE_FILE = "daystyle.json";
    private final static String NIGHT_STYLE_FILE = "nightstyle.json";
    private final static String GRAYSCALE_STYLE_FILE = "grayscalestyle.json";
    private final static String OUTDOOR_STYLE_FILE = "outdoorstyle.json";
    /**
     * True from the moment checkForFixSpeedCamsRequest launches a fixed download until the thread
     * ends it. While it is true, mustRequestFixSpeedCams answers false, so no second request is
     * started.
     */
    private static boolean isRequestForFixSpeedCamsStarted;

    /**
     * Location cache folder under chosenStoragePath. setApplicationData wipes it when asked, and
     * clearLocatingCache deletes and recreates it.
     */
    private final static String LOCATION_CACHE_FOLDER = "Location";
    private final static String SPEEDCAM_STYLE_FILE = "speedcamstyle.json";

    private final static String SPEEDCAM_NIGHT_STYLE_FILE = "nightspeedcamstyle.json";

    /**
     * Hidden advisor folder name. hideSoundFoldersOnUpdate renames the same name without the
     * leading dot to this one.
     */
    private final static String VISUAL_ADVISOR_FOLDER = ".Visual";
    /**
     * Order matches the raw resources that copyAdvisorTextures writes into entries[0] to
     * entries[3].
     */
    private final static String[] adviserFilesName = {"advice_places.adv", "angle_intervals.adv", "reference_street_names.csv", "poi_config.csv"};
    // .nomedia file name for texture folders
    public static String NOMEDIA_FILE_NAME = ".nomedia";
    // http params
    private static final String FCD_ENABLED_HEADER = "FCD_ENABLED";
    private static final String USER_AGENT_KEY = "user-agent";
    private static final String USER_AGENT_VALUE = "android";
    /**
     * Tracing tag.
     */
    private static final String TAG = "ForeverMapUtils";
    /**
     * Query keys that addParametersToURL appends, in this order: osName, osVer, appName, appVer.
     */
    private static final String APP_NAME = "appName";
    private static final String APP_VER = "appVer";
    private static final String OS_VER = "osVer";
    private static final String OS_NAME = "osName";
    /**
     * Header names added by addTORHeaderToRequest, together with the user-agent header.
     */
    private static final String SK_APP_VER = "SK-AppVer";
    private static final String SK_APP_NAME = "SK-AppName";
    private static final String SK_OS_VER = "SK-OsVer";
    private static final String SK_OS_NAME = "SK-OsName";
    private static final String SK_OS_NAME_VALUE = "android";
    /**
     * Separates the four hashed id parts in getUserId, so its result always holds exactly three
     * separators, even when every part is empty.
     */
    private static final String KEY_SEPARATOR = ";";
    // devices
    private static final String[] MEDIUM_DEVICES = {"BNTV250", "BNTV250A", "Kindle Fire", "KFOT", "HTC Desire C", "ST21i"};
    private static final String[] LOW_DEVICES = {"NOOKcolor"};
    private static final String[] HIGH_DEVICES = {"Nexus 7", "Galaxy Nexus", "GT-I9300", "GT-P3113", "GT-P3113"};
    /**
     * Filled with eight preference keys by the static block below, before any caller can read it.
     */
    public static List<String> preferencesThatNeedToBeSaved = new ArrayList<String>();

    static {
        // The static initializer runs once at class load, so the list already holds these keys
        // when the first caller touches the class.
        preferencesThatNeedToBeSaved.add("displayFullscreen");
        preferencesThatNeedToBeSaved.add("wirelessLocationWarning");
        preferencesThatNeedToBeSaved.add("allowScreenTimeout");
        preferencesThatNeedToBeSaved.add("selectedLanguage");
        preferencesThatNeedToBeSaved.add("distanceUnit");
        preferencesThatNeedToBeSaved.add("turnableMap");
        preferencesThatNeedToBeSaved.add("zoomButtons");
        preferencesThatNeedToBeSaved.add("mapMaxCacheSize");
    }

    /**
     * Field used to establish when the initial map data (from first maps folder) must be deleted
     */
    public static volatile boolean mustRemoveOldMapData = false;

    /**
     * Method used in order to get the full path to the folder where the map textures should be stored
     *
     * @param context
     * @return
     */
    public static String getFullTexturesPath(Context context) {
        // Example: chosenStoragePath /mnt/sdcard/App gives /mnt/sdcard/App/Textures/. While the
        // key is unset the method returns null, and callers that build a File from the result must
        // check for that first.
        ForeverMapApplication foreverMapApp = (ForeverMapApplication) context.getApplicationContext();
        ApplicationPreferences preferences = foreverMapApp.getApplicationPreferences();
        String selectedStoragePath;
        if (preferences.getStringPreference("chosenStoragePath") != null) {
            selectedStoragePath = new StringBuilder(preferences.getStringPreference("chosenStoragePath")).append(PATH_DELIMITER).append(TEXTURES_FOLDER)
                    .append(PATH_DELIMITER).toString();
            return selectedStoragePath;
        }
        return null;
    }

    /**
     * Chooses the style id. It is 8 whenever speed cams are nearby. Otherwise it comes from the
     * mapStyles preference, which must hold an integer string: 0 to 3 is kept and any other value
     * becomes -1. With autoNight on outside daytime the result is always 1. Example: mapStyles 2
     * with autoNight on gives 1 at 22:00 and 2 at 10:00, and mapStyles 5 at 10:00 gives -1.
     */
    public static byte getMapStyle(ApplicationPreferences appsPrefs, boolean speedCamsNearby) {
        int mapStyle;
        if (speedCamsNearby) {
            mapStyle = 8;
        } else {
            mapStyle = Integer.parseInt(appsPrefs.getStringPreference("mapStyles"));
            boolean autoNightIsOn = appsPrefs.getBooleanPreference("autoNight");
            // The night override applies only when autoNight is on and isDaytime is false. In
            // every other case the stored style passes through the range check below.
            if (!autoNightIsOn || isDaytime()) {
                if (mapStyle != 1) {
                    if (mapStyle == 0) {
                        mapStyle = 0;
                    } else if (mapStyle == 2) {
                        mapStyle = 2;
                    } else if (mapStyle == 3) {
                        mapStyle = 3;
                    } else {
                        mapStyle = -1;
                    }
                }

            } else {
                // the night style
                mapStyle = 1;
            }
        }
        // The cast to byte loses nothing, since every value chosen above lies between -1 and 8.
        return (byte) mapStyle;
    }

    /**
     * Method used in order to check if the user is using a day style
     *
     * @param context The context of the starter activity
     * @return True if the user is using a day style, false otherwise
     */
    public static boolean isMapUsingADayStyle(Context context) {
        // Only style 1 counts as night. The value -1 and every other id from getMapStyle count as
        // day, and speed-cam proximity is ignored because false is passed.
        ForeverMapApplication mapApp = (ForeverMapApplication) context.getApplicationContext();
        ApplicationPreferences appsPrefs = mapApp.getApplicationPreferences();
        byte mapStyle = getMapStyle(appsPrefs, false);
        if (mapStyle != 1) {
            return true;
        }
        return false;
    }

    /**
     * Method used in order to get the path to the folder where the advisor files should be stored
     *
     * @param context
     * @return
     */
    public static String getAdvisorFolderPath(Context context) {
        // Built on mapStoragePath rather than chosenStoragePath, so it stays null until
        // mapStoragePath is set. The result ends in Advisor/.
        String selectedStoragePath = getFirstMapsFolderPath(context);
        if (selectedStoragePath != null) {
            selectedStoragePath = new StringBuilder(selectedStoragePath).append(ForeverMapUtils.ADVISOR_FOLDER).append(PATH_DELIMITER).toString();
        }
        return selectedStoragePath;
    }

    /**
     * Method used in order to initialize the folders used for routing
     */
    public static void prepareRouteFolder(Activity c) {
        // Prepares <mapStoragePath>/Maps/ and its v1/ sub-folder, then writes every routing file
        // there. Nothing happens while mapStoragePath is unset.
        String selectedStoragePath = getFirstMapsFolderPath(c);
        if (selectedStoragePath != null) {
            File file = new File(selectedStoragePath);
            if (file.exists()) {
                file.delete();
            }
            file.mkdirs();
            // MAPS_VERSION_FOLDER already ends in a slash, so copyRoutingTextures can append file
            // names to this path directly.
            selectedStoragePath = new StringBuilder(selectedStoragePath).append(MAPS_VERSION_FOLDER).toString();
            file = new File(selectedStoragePath);
            file.mkdir();
            copyRoutingTextures(c, selectedStoragePath);
        }
    }

    public static String getAppName(Context ctx) {
        int appName;
        if ("google".equals("amazon")) {
            appName = R.string.kindle_app_name;
        } else {
            appName = R.string.app_name;
        }
        return ctx.getResources().getString(appName);
    }

    /**
     * Returns 1 when the app is not in online status and 2 otherwise. The status is judged against
     * BaseActivity.currentActivity, which must be set.
     */
    public static int getRouteSystem() {
        return !NetworkUtils.isApplicationInOnlineStatus(BaseActivity.currentActivity) ? 1 : 2;
    }

    /**
     * Method used in order to copy the routing textures, which are used for the onroute and offroute routes computing
     *
     * @param c
     * @param path
     */
    public static void copyRoutingTextures(final Activity c, String path) {
        // One File per name in routeFilesName. Each is created empty in the loop and receives
        // content from its raw resource afterwards.
        File[] entries = new File[routeFilesName.length];
        File version = null;

        try {
            // Each path is the folder path followed by a bare file name, so the path argument must
            // end in a delimiter, as prepareRouteFolder's v1/ path does.
            for (int i = 0; i < routeFilesName.length; i++) {
                entries[i] = new File(path + routeFilesName[i]);
                entries[i].createNewFile();
            }
            version = new File(path + ANDROID_MAPS_VERSION_FILE_NAME);
            version.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Index i must match routeFilesName[i]. Index 0 is the default profile, 1 to 12 are the
        // country profiles in array order, and 13 to 15 are the barriers, surface and width
        // tables.
        FileUtils.populateFile(c, version, false, null, R.raw.version);
        FileUtils.populateFile(c, entries[0], false, null, R.raw.skroutingprofiledefault);
        FileUtils.populateFile(c, entries[1], false, null, R.raw.skroutingprofile_at);
        FileUtils.populateFile(c, entries[2], false, null, R.raw.skroutingprofile_be);
        FileUtils.populateFile(c, entries[3], false, null, R.raw.skroutingprofile_ch);
        FileUtils.populateFile(c, entries[4], false, null, R.raw.skroutingprofile_de);
        FileUtils.populateFile(c, entries[5], false, null, R.raw.skroutingprofile_dk);
        FileUtils.populateFile(c, entries[6], false, null, R.raw.skroutingprofile_es);
        FileUtils.populateFile(c, entries[7], false, null, R.raw.skroutingprofile_fr);
        FileUtils.populateFile(c, entries[8], false, null, R.raw.skroutingprofile_gb);
        FileUtils.populateFile(c, entries[9], false, null, R.raw.skroutingprofile_it);
        FileUtils.populateFile(c, entries[10], false, null, R.raw.skroutingprofile_nl);
        FileUtils.populateFile(c, entries[11], false, null, R.raw.skroutingprofile_se);
        FileUtils.populateFile(c, entries[12], false, null, R.raw.skroutingprofile_us);
        FileUtils.populateFile(c, entries[13], false, null, R.raw.barriers);
        FileUtils.populateFile(c, entries[14], false, null, R.raw.surface);
        FileUtils.populateFile(c, entries[15], false, null, R.raw.width);
    }

    /**
     * Method used in order to initialize the folders used at near me Advisor functionality
     */
    public static void prepareAdvisorFolder(Activity c) {
        // Requires mapStoragePath. Prepares the Advisor folder and refreshes the four advisor
        // files in it.
        String selectedStoragePath = getAdvisorFolderPath(c);
        if (selectedStoragePath != null) {
            File file = new File(selectedStoragePath);
            if (file.exists()) {
                file.delete();
            }
            file.mkdirs();
            copyAdvisorTextures(c, selectedStoragePath);
        }
    }

    /**
     * Method use in order to save the near me advisor textures in order to have the ability to near me use it
     *
     * @param c
     * @param path
     */
    public static void copyAdvisorTextures(final Activity c, String path) {
        // Any existing advisor file is deleted and created again empty before populateFile writes
        // it, so each copy starts from an empty file.
        File[] entries = new File[adviserFilesName.length];
        try {
            for (int i = 0; i < adviserFilesName.length; i++) {
                // The advisor path already ends in a slash, so this join produces a doubled
                // separator, which java.io.File collapses when it normalizes the path.
                entries[i] = new File(path + "/" + adviserFilesName[i]);
                if (entries[i].exists()) {
                    Logging.writeLog(TAG, "Remove old advisor texture = " + adviserFilesName[i], Logging.LOG_DEBUG);
                    if (entries[i].delete()) {
                        Logging.writeLog(TAG, "Old advisor texture was deleted: " + adviserFilesName[i], Logging.LOG_DEBUG);
                    }
                }
                if (entries[i].createNewFile()) {
                    Logging.writeLog(TAG, "New advisor texture was copied: " + adviserFilesName[i], Logging.LOG_DEBUG);
                }
            }
        } catch (IOException e) {
            Logging.writeLog(TAG, "Exception at advisor textures copy = " + e.getMessage(), Logging.LOG_DEBUG);
        }
        // Indices 0 to 3 follow adviserFilesName: advice places, angle intervals, reference street
        // names and POI config.
        FileUtils.populateFile(c, entries[0], false, null, R.raw.advice_places);
        FileUtils.populateFile(c, entries[1], false, null, R.raw.angle_intervals);
        FileUtils.populateFile(c, entries[2], false, null, R.raw.reference_street_names);
        FileUtils.populateFile(c, entries[3], false, null, R.raw.poi_config);
    }

    /**
     * Method used in order to set all the necessary application data (textures folders and others)
     *
     * @param c
     * @return
     */
    public static boolean setApplicationData(Activity c, MapTextureProcessingListener listener, boolean removeOtherFolders, boolean mustChangeTexturesPath) {
        // Returns true whenever a storage path is available, whatever the texture preparation
        // result. That result reaches only the listener, which is not called at all when no path
        // can be found.
        boolean mustUpdateMaps = false;

        ForeverMapApplication foreverMapApp = (ForeverMapApplication) c.getApplicationContext();
        ApplicationPreferences preferences = foreverMapApp.getApplicationPreferences();
        String chosenStoragePath = preferences.getStringPreference("chosenStoragePath");

        // 0. choosing the selected storage path
        if (chosenStoragePath != null && !mustChangeTexturesPath) {
            Logging.writeLog(TAG, "Textures path is already initialized", Logging.LOG_DEBUG);
        } else {
            Logging.writeLog(TAG, "Textures path is not initialized, so reinitialize it", Logging.LOG_DEBUG);
            chosenStoragePath = StorageHandler.chooseTextureStoragePath(c);
        }

        if (chosenStoragePath != null) {
            Logging.writeLog(TAG, "The textures folders path is: " + chosenStoragePath, 3);
            // Saved before the folder work below, because getFullTexturesPath and
            // getLocationCachesPath read the path back from preferences.
            preferences.setPreference("chosenStoragePath", chosenStoragePath);
            preferences.savePreferences();

            // 1. textures folder
            String selectedStoragePath = getFullTexturesPath(c);
            if (selectedStoragePath != null) {
                File file = new File(selectedStoragePath);
                // The textures folder is deleted and created again empty, so prepareTextureFolder
                // writes into a clean folder.
                if (file.exists()) {
                    FileUtils.deleteFile(file);
                }
                file.mkdirs();
            }
            // The location cache is wiped and recreated only when removeOtherFolders is set.
            // Otherwise its contents stay.
            if (removeOtherFolders) {
                // 2. locating cache folder
                String locationCachesPath = getLocationCachesPath(c);
                if (locationCachesPath != null) {
                    File file = new File(locationCachesPath);
                    if (file.exists()) {
                        FileUtils.deleteFile(file);
                    }
                    file.mkdirs();
                }
            }
            mustUpdateMaps = true;
            // Runs on the caller's thread. The listener is called synchronously with the
            // preparation result before this method returns.
            boolean prepareResult = prepareTextureFolder(c);
            listener.notifyMapTextureFinished(prepareResult);
        }
        return mustUpdateMaps;
    }

    /**
     * Method used in order to prepare the map textures folder and to add the .nomedia files in its style folders
     *
     * @return true if the map textures were prepared, false otherwise
     */
    public static boolean prepareTextureFolder(Context c) {
        // Asks SKMaps to prepare the map textures in the textures path from the archive named by
        // MAP_RESOURCES_ZIP_FILE_NAME. Only on success is a .nomedia file added to .Common and to
        // each of the six style folders. The Android media scanner skips folders that hold a
        // .nomedia file, which keeps texture images out of the gallery. Each file is created in
        // its own try block, so a failure in one folder does not skip the others.
        String selectedStoragePath = getFullTexturesPath(c);
        File file;
        boolean prepareResult = SKMaps.getInstance().prepareMapTexture(selectedStoragePath, c, MAP_RESOURCES_ZIP_FILE_NAME);
        if (prepareResult) {
            try {
                file = new File(selectedStoragePath + COMMON_FOLDER_NAME + PATH_DELIMITER + NOMEDIA_FILE_NAME);
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                file = new File(selectedStoragePath + DAY_STYLE_FOLDER_NAME + PATH_DELIMITER + NOMEDIA_FILE_NAME);
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                file = new File(selectedStoragePath + NIGHT_STYLE_FOLDER_NAME + PATH_DELIMITER + NOMEDIA_FILE_NAME);
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                file = new File(selectedStoragePath + OUTDOOR_STYLE_FOLDER_NAME + PATH_DELIMITER + NOMEDIA_FILE_NAME);
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                file = new File(selectedStoragePath + GRAYSCALE_STYLE_FOLDER_NAME + PATH_DELIMITER + NOMEDIA_FILE_NAME);
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                // The same textures path as selectedStoragePath, read again from preferences.
                file = new File(getFullTexturesPath(c) + SPEEDCAM_STYLE_FOLDER_NAME + PATH_DELIMITER + NOMEDIA_FILE_NAME);
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                file = new File(getFullTexturesPath(c) + SPEEDCAM_NIGHT_STYLE_FOLDER_NAME + PATH_DELIMITER + NOMEDIA_FILE_NAME);
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return prepareResult;
    }

    /**
     * Method used in order to provide the path to folder where resources are downloaded temporally (for example resources are unzipped in this temporally folder)
     *
     * @param context
     * @return
     */
    public static String getTemporaryPathForDownloadingResource(Context context) {
        // Prefers currentMapStoragePath over mapStoragePath. Either way the result is <path>/Temp/
        // with a trailing delimiter, and it is null when neither key is set.
        ForeverMapApplication foreverMapApp = (ForeverMapApplication) context.getApplicationContext();
        String selectedStoragePath;
        ApplicationPreferences preferences = foreverMapApp.getApplicationPreferences();
        if (preferences.getStringPreference("currentMapStoragePath") != null) {
            selectedStoragePath = new StringBuilder(preferences.getStringPreference("currentMapStoragePath")).append(PATH_DELIMITER)
                    .append(MAP_TEMP_FOLDER).append(PATH_DELIMITER).toString();
            return selectedStoragePath;
        } else if (preferences.getStringPreference("mapStoragePath") != null) {
            selectedStoragePath = new StringBuilder(preferences.getStringPreference("mapStoragePath")).append(PATH_DELIMITER).append(MAP_TEMP_FOLDER)
                    .append(PATH_DELIMITER).toString();
            return selectedStoragePath;
        }
        return null;
    }

    /**
     * Method used in order to get the path where the maps xml file should be stored
     *
     * @param context
     * @return
     */
    public static String getMapsXmlPath(Context context) {
        // Null while chosenStoragePath is unset, otherwise <chosen>/maps_android.xml. No trailing
        // delimiter is added because this is a file path.
        ForeverMapApplication foreverMapApp = (ForeverMapApplication) context.getApplicationContext();
        String selectedStoragePath;
        ApplicationPreferences preferences = foreverMapApp.getApplicationPreferences();
        if (preferences.getStringPreference("chosenStoragePath") != null) {
            selectedStoragePath = new StringBuilder(preferences.getStringPreference("chosenStoragePath")).append(PATH_DELIMITER).append(MAPS_XML_NAME).toString();
            return selectedStoragePath;
        }
        return null;
    }

    /**
     * Method used in order to get the path where the sounds xml file should be stored
     *
     * @param context
     * @return
     */
    public static String getSoundsXmlPath(Context context) {
        // Path of the current sounds XML under chosenStoragePath, or null while that key is unset.
        ForeverMapApplication foreverMapApp = (ForeverMapApplication) context.getApplicationContext();
        String selectedStoragePath;
        ApplicationPreferences preferences = foreverMapApp.getApplicationPreferences();
        if (preferences.getStringPreference("chosenStoragePath") != null) {
            selectedStoragePath = new StringBuilder(preferences.getStringPreference("chosenStoragePath")).append(PATH_DELIMITER).append(SOUNDS_XML_NAME).toString();
            return selectedStoragePath;
        }
        return null;
    }

    /**
     * Method used in order to get the path for sound files old xml.
     *
     * @param context
     * @return
     */
    public static String getSoundsXmlOldPath(Context context) {
        // Same folder as getSoundsXmlPath but with the older sounds XML name, and null without
        // chosenStoragePath.
        ForeverMapApplication foreverMapApp = (ForeverMapApplication) context.getApplicationContext();
        String selectedStoragePath;
        ApplicationPreferences preferences = foreverMapApp.getApplicationPreferences();
        if (preferences.getStringPreference("chosenStoragePath") != null) {
            selectedStoragePath = new StringBuilder(preferences.getStringPreference("chosenStoragePath")).append(PATH_DELIMITER).append(SOUNDS_XML_OLD_NAME).toString();
            return selectedStoragePath;
        }
        return null;
    }

    /**
     * Method used in order to provide the location cache folder path
     *
     * @param context
     * @return
     */
    public static String getLocationCachesPath(Context context) {
        // Returns <chosen>/Location/ with a trailing delimiter, or null without chosenStoragePath.
        ForeverMapApplication foreverMapApp = (ForeverMapApplication) context.getApplicationContext();
        String selectedStoragePath;
        ApplicationPreferences preferences = foreverMapApp.getApplicationPreferences();
        if (preferences.getStringPreference("chosenStoragePath") != null) {
            selectedStoragePath = new StringBuilder(preferences.getStringPreference("chosenStoragePath")).append(PATH_DELIMITER).append(LOCATION_CACHE_FOLDER)
                    .append(PATH_DELIMITER).toString();
            return selectedStoragePath;
        }
        return null;
    }

    /**
     * Method used in order to get the path to the first maps folder
     *
     * @param context
     * @return
     */
    public static String getFirstMapsFolderPath(Context context) {
        // Uses only mapStoragePath, unlike getCurrentMapsFolderPath, which prefers
        // currentMapStoragePath. initializeMapData treats a null result here as storage that must
        // be set up again.
        ForeverMapApplication foreverMapApp = (ForeverMapApplication) context.getApplicationContext();
        String selectedStoragePath;
        ApplicationPreferences preferences = foreverMapApp.getApplicationPreferences();
        if (preferences.getStringPreference("mapStoragePath") != null) {
            selectedStoragePath = new StringBuilder(preferences.getStringPreference("mapStoragePath")).append(PATH_DELIMITER)
                    .append(MAP_PACKS_FOLDER).append(PATH_DELIMITER).toString();
            return selectedStoragePath;
        }
        return null;
    }

    /**
     * Method used in order to get the path to the current maps folder
     *
     * @param context
     * @return
     */
    public static String getCurrentMapsFolderPath(Context context) {
        // Falls back to mapStoragePath, so it returns the same path as getFirstMapsFolderPath
        // until currentMapStoragePath is set.
        ForeverMapApplication foreverMapApp = (ForeverMapApplication) context.getApplicationContext();
        String selectedStoragePath;
        ApplicationPreferences preferences = foreverMapApp.getApplicationPreferences();
        if (preferences.getStringPreference("currentMapStoragePath") != null) {
            selectedStoragePath = new StringBuilder(preferences.getStringPreference("currentMapStoragePath")).append(PATH_DELIMITER)
                    .append(MAP_PACKS_FOLDER).append(PATH_DELIMITER).toString();
            return selectedStoragePath;
        } else if (preferences.getStringPreference("mapStoragePath") != null) {
            selectedStoragePath = new StringBuilder(preferences.getStringPreference("mapStoragePath")).append(PATH_DELIMITER)
                    .append(MAP_PACKS_FOLDER).append(PATH_DELIMITER).toString();
            return selectedStoragePath;
        }
        return null;
    }

    /**
     * method used in order to return a value in pixels for a specified dip value
     *
     * @param dip instance
     * @return
     */
    public static float dipToPix(int dip, Context c) {
        // Scales by the display density: 10 dip at density 2.0 (320 dpi) gives 20 px. Fractional
        // results are kept as float.
        Resources r = c.getResources();
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, r.getDisplayMetrics());
        return px;
    }

    public static float pixToDip(int px, Context c) {
        Resources r = c.getResources();
        int densityDpi = r.getDisplayMetrics().densityDpi;
        // 160 dpi is the baseline where one dip equals one pixel, so 480 px at 320 dpi gives 240
        // dip. The float cast is applied after the int product px * 160.
        float dip = (float) (px * 160) / densityDpi;
        return dip;
    }

    public static String getCurrentLocale() {
        // Any language code that starts with en collapses to en. Other codes are returned exactly
        // as Locale reports them.
        String currentLocale = Locale.getDefault().getLanguage();
        if (currentLocale.startsWith(ENGLISH_LANGUAGE_CODE))
            currentLocale = ENGLISH_LANGUAGE_CODE;
        return currentLocale;
    }

    /**
     * Splits a coordinate into whole degrees, minutes and seconds, each truncated toward zero. The
     * sign is dropped by Math.abs, so the caller must track the hemisphere. Example: 12.75 gives
     * [12, 45, 0], and -12.75 gives the same array.
     */
    public static int[] doubleToDms(double coord) {
        coord = Math.abs(coord);
        int[] result = new int[3];
        result[0] = (int) coord;
        coord -= result[0];
        result[1] = (int) (coord * 60);
        // Seconds come from the fraction left in the minutes. For 12.75 that is (0.75 * 60 - 45) *
        // 60 = 0, and any fraction of a second is cut off.
        result[2] = (int) ((coord * 60 - result[1]) * 60);
        return result;
    }

    /**
     * Inverse of doubleToDms for non-negative values: [12, 45, 0] gives 12 + (45 * 60 + 0) / 3600
     * = 12.75. The 60.0 literal makes the division floating point.
     */
    public static double dmsToDouble(int[] coord) {
        return coord[0] + (coord[1] * 60.0 + coord[2]) / 3600;
    }

    /**
     * The mapMaxCacheSize preference is an index into R.array.max_mapcache_array, whose entries
     * are megabytes. An entry of 100 gives 100 * 1048576 = 104857600 bytes. The long cast keeps
     * large entries such as 4096 from overflowing int.
     */
    public static long getMapDataCacheLimit(Context c) {
        ForeverMapApplication app = (ForeverMapApplication) c.getApplicationContext();
        int prefValue = app.getApplicationPreferences().getIntPreference("mapMaxCacheSize");
        int array[] = c.getResources().getIntArray(R.array.max_mapcache_array);
        return array[prefValue] * (long) NO_BYTES_INTO_ONE_MB;
    }

    /**
     * cacheType 0 clears the whole cache. Type 1 deletes entries older than a week (604800 s), and
     * type 2 deletes entries older than a month taken as 365/12 days (2628000 s). Any other type
     * returns false without touching the cache.
     */
    public static boolean deleteCacheFiles(int cacheType, ForeverMapApplication app) {
        final int A_DAY = 24 * 60 * 60;
        final int A_WEEK = 7 * A_DAY;
        final int A_MONTH = 365 * A_DAY / 12;

        boolean hasClearThePreviousTile = false;
        if (cacheType == 0) {
            hasClearThePreviousTile = deleteMapCacheOlderThan(0, app);
        } else if (cacheType == 1) {
            hasClearThePreviousTile = deleteMapCacheOlderThan(A_WEEK, app);
        } else if (cacheType == 2) {
            hasClearThePreviousTile = deleteMapCacheOlderThan(A_MONTH, app);
        }

        return hasClearThePreviousTile;
    }

    /**
     * ageInSeconds 0 selects deleteAllCache, and any other value deletes by age. Returns true once
     * a library call completes. A RuntimeException whose cause is not the initialization exception
     * is logged, and the method returns false.
     */
    private static boolean deleteMapCacheOlderThan(int ageInSeconds, ForeverMapApplication app) {
        if (app.getFrameworkMapObject() != null) {
            try {
                if (ageInSeconds == 0) {
                    app.getFrameworkMapObject().deleteAllCache();
                } else {
                    app.getFrameworkMapObject().deleteMapCacheOlderThan(ageInSeconds);
                }
                return true;
            } catch (RuntimeException runtimeException) {
                Logging.writeLog("ForeverMapUtils", "Exception when executing framework operations = " + runtimeException.getMessage(), Logging.LOG_DEBUG);
                // The cause is checked for null before its text is compared, so a RuntimeException
                // without a cause falls straight through to false.
                if (runtimeException.getCause() != null && runtimeException.getCause().toString() != null &&
                        runtimeException.getCause().toString().startsWith(LIBRARY_NOT_INITIALIZED_EXCEPTION)) {
                    initializeMapData(BaseActivity.currentActivity);
                    if (app.getFrameworkMapObject() != null) {
                        app.getFrameworkMapObject().deleteMapCacheOlderThan(ageInSeconds);
                        return true;
                    }
                }
            }
        } else {
            // With no library object yet, initialization runs first using
            // BaseActivity.currentActivity, and the deletion is attempted only if it produced an
            // object.
            initializeMapData(BaseActivity.currentActivity);
            if (app.getFrameworkMapObject() != null) {
                app.getFrameworkMapObject().deleteMapCacheOlderThan(ageInSeconds);
                return true;
            }
        }
        return false;
    }

    /**
     * method used for get in readable format the cache data size
     *
     * @param c
     * @return
     */
    public static long getLocatingCacheSize(Context c) {
        // Returns the byte length of whichever entry listFiles reports first, not a total for the
        // folder, and 0 for an empty or unreadable folder. chosenStoragePath must be set, because
        // new File(null) throws.
        File f = new File(getLocationCachesPath(c));
        File[] files = f.listFiles();
        if (files != null && files.length > 0) {
            return files[0].length();
        }
        return 0;
    }

    /**
     * Method used in order to clear the geolocalization cache folder
     *
     * @param c
     */
    public static void clearLocatingCache(Context c) {
        // Deletes the whole Location folder and creates it again empty in the same parent.
        // chosenStoragePath must be set.
        ForeverMapApplication foreverMapApp = (ForeverMapApplication) c.getApplicationContext();
        ApplicationPreferences preferences = foreverMapApp.getApplicationPreferences();
        File locationCacheDirectory = new File(getLocationCachesPath(c));
        FileUtils.deleteFile(locationCacheDirectory);
        FileUtils.createFolder(new StringBuilder(preferences.getStringPreference("chosenStoragePath")).append(PATH_DELIMITER).toString(), LOCATION_CACHE_FOLDER);
    }

    /**
     * Method used in order to take the user screenshot
     *
     * @param activity
     */
    public static String takeScreenshot(Activity activity) {
        // Saves a PNG of the current screen and returns its path, or null on interruption or an
        // I/O failure. When the activity has a map holder, the map comes from the map view's own
        // screenshot and the rest of the UI from the window's drawing cache, and the UI is drawn
        // over the map.
        Bitmap mapScreenshot = null;
        boolean containsMap = false;
        if (activity.findViewById(R.id.map_holder) != null) {
            containsMap = true;
            ForeverMapApplication foreverMapApp = (ForeverMapApplication) activity.getApplication();
            SKMapSurfaceView mapView = foreverMapApp.getMapView();
            if (mapView != null) {
                mapView.setDrawingCacheBackgroundColor(0);
                mapView.requestScreenshot();
                // requestRender is issued while this thread holds mapView's monitor, and any
                // notify on mapView needs that same lock, so a notification cannot arrive before
                // wait() releases it. wait() has no timeout, so the call blocks until another
                // thread notifies mapView.
                synchronized (mapView) {
                    mapView.requestRender();
                    try {
                        mapView.wait();
                        mapScreenshot = mapView.getScreenshot();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        return null;
                    }
                }
            }
        }

        View screenView = activity.getWindow().getDecorView().getRootView();
        screenView.setDrawingCacheEnabled(true);
        // The old cache is destroyed before buildDrawingCache, so the capture reflects the current
        // frame rather than an earlier one.
        screenView.destroyDrawingCache();
        // Background colour 0 is fully transparent. With a map present, the root background is
        // cleared as well, so the map bitmap shows through where the UI has no content.
        screenView.setDrawingCacheBackgroundColor(0);
        if (containsMap) {
            screenView.setBackgroundColor(0);
        }
        screenView.buildDrawingCache();

        Bitmap nonMapSideScreenshot = screenView.getDrawingCache();
        // store the screenshot on SD card so it's available in gallery
        File commonFolder;
        // External storage is used when it is mounted. Otherwise the screenshots folder sits
        // beside the Textures folder, which requires chosenStoragePath.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            commonFolder = Environment.getExternalStorageDirectory();
        } else {
            commonFolder = new File(getFullTexturesPath(activity)).getParentFile();
        }
        File myFolder = new File(commonFolder, activity.getResources().getString(R.string.screenshots_folder_name));
        myFolder.mkdirs();

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (mapScreenshot == null) {
            nonMapSideScreenshot.compress(Bitmap.CompressFormat.PNG, 100, bytes);
        } else {
            // A mutable ARGB_8888 copy is made because a Canvas can only draw into a mutable
            // bitmap, and the UI layer is then drawn onto it at the origin.
            Bitmap map = mapScreenshot.copy(Bitmap.Config.ARGB_8888, true);
            Canvas canvas = new Canvas(map);
            canvas.drawBitmap(nonMapSideScreenshot, 0, 0, null);

            map.compress(Bitmap.CompressFormat.PNG, 100, bytes);
        }

        final Date data = new Date();
        // The file name is the local date and time to the second, with dashes in the time part so
        // that no colon appears in the name.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");
        String fileName = myFolder.getPath() + File.separator + dateFormat.format(data) + ".png";

        File file = new File(fileName);
        try {
            file.createNewFile();
            FileOutputStream fo = new FileOutputStream(file);
            try {
                fo.write(bytes.toByteArray());
            } finally {
                fo.close();
            }
            new SingleMediaScanner(activity, file);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            // Runs on every exit from the try, including the I/O failure path, so the root view
            // never keeps its drawing cache enabled.
            screenView.setDrawingCacheEnabled(false);
        }

        return file.getPath();
    }

    /**
     * Method used in order to check if the application textures are correctly installed
     *
     */
    public static boolean areApplicationTexturesOk(Activity c) {
        // Checks, in order, the textures folder, the .Common folder and one style file in each of
        // the six style folders. The first missing item returns false. Example: a missing
        // nightstyle.json fails the check even when every other file is present.
        String selectedStoragePath = getFullTexturesPath(c);
        if (selectedStoragePath != null) {
            // 1. search for the first level textures folder
            File file = new File(selectedStoragePath);
            if (file != null && file.exists()) {
                // 2. check to see the second level folders
                // first folder is COMMON
                file = new File(selectedStoragePath + COMMON_FOLDER_NAME + PATH_DELIMITER);
                if (!file.exists()) {
                    return false;
                } else {
                    // 3. search the default style files
                    file = new File(selectedStoragePath + DAY_STYLE_FOLDER_NAME + PATH_DELIMITER + DAY_STYLE_FILE);
                    if (!file.exists()) {
                        return false;
                    } else {
                        file = new File(selectedStoragePath + NIGHT_STYLE_FOLDER_NAME + PATH_DELIMITER + NIGHT_STYLE_FILE);
                        if (!file.exists()) {
                            return false;
                        } else {
                            file = new File(selectedStoragePath + OUTDOOR_STYLE_FOLDER_NAME + PATH_DELIMITER + OUTDOOR_STYLE_FILE);
                            if (!file.exists()) {
                                return false;
                            } else {
                                file = new File(selectedStoragePath + GRAYSCALE_STYLE_FOLDER_NAME + PATH_DELIMITER + GRAYSCALE_STYLE_FILE);
                                if (!file.exists()) {
                                    return false;
                                } else {
                                    file = new File(selectedStoragePath + SPEEDCAM_STYLE_FOLDER_NAME + PATH_DELIMITER + SPEEDCAM_STYLE_FILE);
                                    if (!file.exists()) {
                                        return false;
                                    } else {
                                        file = new File(selectedStoragePath + SPEEDCAM_NIGHT_STYLE_FOLDER_NAME + PATH_DELIMITER + SPEEDCAM_NIGHT_STYLE_FILE);
                                        if (!file.exists()) {
                                            return false;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
        Logging.writeLog(TAG, "The application textures are correctly installed !!!", Logging.LOG_DEBUG);
        return true;
    }

    /**
     * Method used in order to check if the routing textures are correctly installed
     *
     */
    public static boolean areRoutingTexturesOk(Activity c) {
        // Requires <mapStoragePath>/Maps/v1/ and every one of the sixteen routeFilesName entries
        // in it. The version file written beside them is not checked.
        String selectedStoragePath = getFirstMapsFolderPath(c);
        if (selectedStoragePath != null) {
            // 1. search for the first level textures folder
            selectedStoragePath = new StringBuilder(selectedStoragePath).append(MAPS_VERSION_FOLDER).toString();
            File file = new File(selectedStoragePath);
            if (file != null && file.exists()) {
                File[] entries = new File[routeFilesName.length];
                for (int i = 0; i < entries.length; i++) {
                    entries[i] = new File(selectedStoragePath + routeFilesName[i]);
                    if (!entries[i].exists()) {
                        return false;
                    }
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
        Logging.writeLog(TAG, "The routing textures are correctly installed !!!", Logging.LOG_DEBUG);
        return true;
    }

    /**
     * Method used in order to check if the current device is a Kindle Fire device
     */
    public static boolean isKindleDevice() {
        // Exact, case-sensitive match of Build.MODEL against KINDLE_FIRE_MODELS. The first match
        // returns true.
        for (String model : KINDLE_FIRE_MODELS) {
            if (Build.MODEL.equals(model)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isGoogleDevice() {
        // Any model outside KINDLE_FIRE_MODELS counts here, including emulators.
        return !isKindleDevice();
    }

    /**
     * Method used in order to get the current CPU frequency
     *
     * @return
     */
    private static float readCPURealTimeInfo() {
        // Runs cat on cpu0's scaling_cur_freq and reads its output. The kernel reports kHz, so
        // 1200000 becomes 1200 MHz. Returns 0 when nothing is read or the process cannot start.
        String ret = "";
        float mhz = 0;
        InputStream inputStream = null;
        try {
            String[] args = {"/system/bin/cat", "/sys/devices/system/cpu/cpu0/cpufreq/scaling_cur_freq"};
            ProcessBuilder processBuilder = new ProcessBuilder(args);
            Process process = processBuilder.start();
            inputStream = process.getInputStream();
            byte[] re = new byte[1024];
            while (inputStream.read(re) != -1) {
                // Each read turns the whole 1024-byte buffer into text, and the value is later cut
                // at its first newline.
                ret = ret + new String(re);
            }
            inputStream.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        // Only the text before the first newline is parsed, as a float kHz value.
        if (!ret.equals("")) {

            int ind = ret.indexOf("\n");
            ret = ret.substring(0, ind);
            if (!ret.equals("")) {
                mhz = Float.parseFloat(ret);
            }
        }
        return mhz / 1000;
    }

    /**
     * Method used in order to get the CPU maximum frequency
     *
     * @return
     */
    private static int readCPUDeviceInfo() {
        // Reads cpu0's cpuinfo_max_freq, which is in kHz, and returns the largest positive line
        // divided by 1000 as whole MHz, so 1512000 gives 1512. Returns -1 when the file cannot be
        // read, and setDeviceType then treats the CPU as at or below every threshold.
        int mhz = -1;
        try {
            RandomAccessFile reader = new RandomAccessFile("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq", "r");
            try {
                boolean done = false;
                while (!done) {
                    String line = reader.readLine();
                    if (line == null) {
                        done = true;
                        break;
                    }
                    int timeInState = Integer.parseInt(line);
                    if (timeInState > 0) {
                        int speed = Integer.parseInt(line) / 1000;
                        if (speed > mhz) {
                            mhz = speed;
                        }
                    }
                }
            } finally {
                reader.close();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return mhz;
    }

    /**
     * Method used in order to return the number of availble cores .
     *
     * @return
     */
    private static int getNumberOfCores() {
        // Counts the entries of /sys/devices/system/cpu named cpu followed by exactly one digit,
        // so cpu0 to cpu9 give at most ten. Any exception, including one caused by a null listing,
        // gives 1. A readable folder with no match gives 0, which setDeviceType handles in its
        // last branch.
        int cores = 1;
        try {
            File dir = new File("/sys/devices/system/cpu/");

            // Pattern.matches must match the whole name, so entries such as cpufreq or cpuidle are
            // excluded.
            class CpuFilter implements FileFilter {
                @Override
                public boolean accept(File pathname) {
                    if (Pattern.matches("cpu[0-9]", pathname.getName())) {
                        return true;
                    }
                    return false;
                }
            }

            File[] files = dir.listFiles(new CpuFilter());
            // listFiles returns null when the folder cannot be read. The resulting exception on
            // .length is caught below, and the count falls back to 1.
            cores = files.length;
        } catch (Exception e) {
            cores = 1;
        }
        return cores;
    }

    /**
     * Exact Build.MODEL match against MEDIUM_DEVICES. It is used only by setDeviceType, as an
     * override beside the frequency thresholds.
     */
    public static boolean isMediumDeviceFamily() {
        for (String model : MEDIUM_DEVICES) {
            if (Build.MODEL.equals(model)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Exact Build.MODEL match against LOW_DEVICES. In the single-core branch, a match makes the
     * device LOW at any frequency.
     */
    public static boolean isLowDeviceFamily() {
        for (String model : LOW_DEVICES) {
            if (Build.MODEL.equals(model)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Exact Build.MODEL match against HIGH_DEVICES. In the multi-core branch it is tested only
     * after the medium check.
     */
    public static boolean isHighDeviceFamily() {
        for (String model : HIGH_DEVICES) {
            if (Build.MODEL.equals(model)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs only while deviceTypeChoosen is unset, so the device class is decided once and later
     * read by getDeviceType. Emulator hardware (goldfish) is HIGH. With one core, 850 MHz splits
     * LOW from MEDIUM. With two or more cores, 1000 MHz splits MEDIUM from HIGH. With zero counted
     * cores, the current frequency decides. Example: four cores at 1512 MHz, on a model not in
     * MEDIUM_DEVICES, give stylesnghigh.json.
     */
    public static void setDeviceType(Context ctx) {
        ForeverMapApplication foreverMapApp = (ForeverMapApplication) ctx.getApplicationContext();
        ApplicationPreferences applicationPreferences = foreverMapApp.getApplicationPreferences();
        if (applicationPreferences.getStringPreference("deviceTypeChoosen") == null) {
            String stylePath = null;
            if (Build.HARDWARE.contains("goldfish")) {
                Logging.writeLog("Device hardware", "Emulator", Logging.LOG_DEBUG);
                stylePath = "stylesnghigh.json";
                Logging.writeLog("DeviceType", "HIGH", Logging.LOG_DEBUG);
            } else {
                int CPUFreq = readCPUDeviceInfo();
                int numberOfCores = getNumberOfCores();
                if (numberOfCores == 1) {
                    // A listed low model is LOW at any frequency. Otherwise a maximum of 850 MHz
                    // or less is LOW and anything above is MEDIUM.
                    if (isLowDeviceFamily() || CPUFreq <= 850) {
                        Logging.writeLog("DeviceType", "LOW", Logging.LOG_DEBUG);
                        stylePath = "stylesnglow.json";
                    } else if (isMediumDeviceFamily() || CPUFreq > 850) {
                        Logging.writeLog("DeviceType", "MEDIUM", Logging.LOG_DEBUG);
                        stylePath = "stylesngmedium.json";
                    }
                } else if (numberOfCores >= 2) {
                    // A listed medium model stays MEDIUM even above 1000 MHz, because it is tested
                    // before the HIGH branch. Otherwise 1000 MHz splits MEDIUM from HIGH.
                    if (isMediumDeviceFamily() || CPUFreq <= 1000) {
                        Logging.writeLog("DeviceType", "MEDIUM", Logging.LOG_DEBUG);
                        stylePath = "stylesngmedium.json";
                    } else if (isHighDeviceFamily() || CPUFreq > 1000) {
                        Logging.writeLog("DeviceType", "HIGH", Logging.LOG_DEBUG);
                        stylePath = "stylesnghigh.json";
                    }
                } else {
                    // Reached only when the count is 0, since one core and two or more are handled
                    // above. Current frequency up to 800 MHz is LOW, up to 1000 is MEDIUM, and
                    // above is HIGH.
                    float realTimeCPUFreq = readCPURealTimeInfo();
                    if (realTimeCPUFreq <= 800) {
                        Logging.writeLog("DeviceType", "LOW", Logging.LOG_DEBUG);
                        stylePath = "stylesnglow.json";
                    } else if (realTimeCPUFreq <= 1000) {
                        Logging.writeLog("DeviceType", "MEDIUM", Logging.LOG_DEBUG);
                        stylePath = "stylesngmedium.json";
                    } else if (realTimeCPUFreq > 1000) {
                        Logging.writeLog("DeviceType", "HIGH", Logging.LOG_DEBUG);
                        stylePath = "stylesnghigh.json";
                    }
                }
            }
            // Stored as a style file name and saved at once. getDeviceType maps it back to 2, 1 or
            // 0.
            applicationPreferences.setPreference("deviceTypeChoosen", stylePath);
            applicationPreferences.savePreferences();
        }
    }

    /**
     * the device family type
     *
     * @param ctx the application's context
     * @return the current device type (2 = low, 1 = medium, 0 = high)
     */
    public static int getDeviceType(Context ctx) {
        // setDeviceType must have run first. With deviceTypeChoosen unset, stylePath is null and
        // equals() throws. Any value other than the low and medium file names counts as high (0).
        ForeverMapApplication foreverMapApp = (ForeverMapApplication) ctx.getApplicationContext();
        String stylePath = foreverMapApp.getApplicationPreferences().getStringPreference("deviceTypeChoosen");
        return stylePath.equals("stylesnglow.json") ? 2
                : stylePath.equals("stylesngmedium.json") ? 1 : 0;
    }

    /**
     * Builds md5(mac);md5(deviceId);md5(simSerial);md5(androidId). A part is left empty when its
     * source is missing or blank, so with no SIM and no telephony id the result looks like
     * h1;;;h4. System services are read through BaseActivity.currentActivity, which must be set.
     */
    public static String getUserId() {
        WifiManager wm = (WifiManager) BaseActivity.currentActivity.getSystemService(Context.WIFI_SERVICE);
        TelephonyManager tm = (TelephonyManager) BaseActivity.currentActivity.getSystemService(Context.TELEPHONY_SERVICE);

        String deviceId = null;
        String simSerialNumber = null;
        String macAddress = null;

        // Each source is read only when its service and connection info exist. Missing ones leave
        // their part of the id empty.
        if (wm != null && wm.getConnectionInfo() != null)
            macAddress = wm.getConnectionInfo().getMacAddress();

        if (tm != null) {
            if (tm.getDeviceId() != null) {
                deviceId = tm.getDeviceId();
            }
            simSerialNumber = tm.getSimSerialNumber();
        }
        // ANDROID_ID is read through the current activity's content resolver and may come back
        // null.
        String andId = Settings.Secure.getString(BaseActivity.currentActivity.getContentResolver(), Settings.Secure.ANDROID_ID);

        StringBuilder res = new StringBuilder();
        if (macAddress != null && macAddress.length() > 0)
            res.append(md5(macAddress));
        res.append(KEY_SEPARATOR);
        if (deviceId != null && deviceId.length() > 0)
            res.append(md5(deviceId));
        res.append(KEY_SEPARATOR);
        if (simSerialNumber != null && simSerialNumber.length() > 0)
            res.append(md5(simSerialNumber));
        /* the android id is ignored when it has the 9774d56d682e549c value */
        res.append(KEY_SEPARATOR);
        if (andId != null && !andId.equals(WRONG_VALUE_RETURN_BY_ANDROID_FOR_DEVICE_ID) && andId.length() > 0)
            res.append(md5(andId));
        Logging.writeLog(TAG, res.toString(), Logging.LOG_DEBUG);
        return res.toString();
    }

    /**
     * This will return the md5 of a string
     *
     * @param s The string
     * @return The md5
     */
    private static String md5(String s) {
        // Hashes the platform-default-charset bytes of s and appends each digest byte through
        // Integer.toHexString. Returns an empty string only when the MD5 algorithm is unavailable.
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++) {
                hexString = hexString.append(Integer.toHexString(0xFF & messageDigest[i]));
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * method used in order to find the external SD card available space by taking in consideration the device version
     *
     */
    public static String[] availableStorageChecking() {
        // Scans /proc/mounts and returns {externalSDPath, externalSD, primaryExternalSDPath,
        // primaryExternalSD}, with each size in free megabytes as text and any slot left null when
        // nothing fits. Sizes use integer division, so 5368709120 free bytes become 5120.
        boolean isEmulatedExternalSD = false;
        long externalSD = 0;
        long primaryExternalSD = 0;
        String externalSDPath = null;
        String primaryExternalSDPath = null;
        String[] sizeofSD = new String[]{null, null, null, null};
        // isExternalStorageEmulated appeared in API 11. The ICE_CREAM_SANDWICH gate plus the
        // NoSuchMethodError catch keep older devices on the non-emulated scan.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            try {
                isEmulatedExternalSD = Environment.isExternalStorageEmulated();
            } catch (NoSuchMethodError e) {
                // the method is not available on older SDK levels
            }
        }
        try {
            // The file is read once, line by line. Any exception, such as a line with fewer than
            // two tokens, is caught and keeps the values found up to that point.
            FileInputStream fstream1 = new FileInputStream("/proc/mounts");
            DataInputStream in1 = new DataInputStream(fstream1);
            BufferedReader br1 = new BufferedReader(new InputStreamReader(in1));
            String strLine;

            while ((strLine = br1.readLine()) != null) {
                // In emulated mode the primary storage is never measured, because
                // primaryExternalSD is reset on every line. Any writable mount other than the
                // external storage directory that passes the name filters becomes externalSD, and
                // the last such line wins.
                if (isEmulatedExternalSD) {
                    primaryExternalSD = 0;
                    if (strLine.contains("storage") || strLine.contains("Removable") || strLine.contains("mnt")) {
                        if (!strLine.contains("emulated") && !strLine.contains("obb") && !strLine.contains("asec") && !strLine.contains("secure")
                                && !strLine.contains("shell")) {
                            // A /proc/mounts line lists device, mount point, type and options
                            // separated by spaces, so tokens[1] is the mount point.
                            String[] tokens = strLine.split(" ");
                            if (!tokens[1].equals(Environment.getExternalStorageDirectory().getPath())) {
                                // check for write access
                                if ((new File(tokens[1])).canWrite()) {
                                    externalSD = StorageHandler.getAvailableMemorySize(tokens[1]) / NO_BYTES_INTO_ONE_MB;
                                    externalSDPath = tokens[1];
                                }
                            }
                        }
                    }
                } else {
                    // In non-emulated mode the mount equal to the external storage directory is
                    // primary. Among other mounts with sdcard, emmc, ext_card, extSdCard or media
                    // in the path, the first writable one becomes externalSD, because the
                    // externalSD == 0 check blocks later ones.
                    if (strLine.contains("mnt") || strLine.contains("storage")) {
                        String[] tokens = strLine.split(" ");
                        if (tokens[1].equals(Environment.getExternalStorageDirectory().getPath())) {
                            // check for write access
                            if ((new File(tokens[1])).canWrite()) {
                                primaryExternalSD = StorageHandler.getAvailableMemorySize(tokens[1]) / NO_BYTES_INTO_ONE_MB;
                                primaryExternalSDPath = tokens[1];
                            }
                        } else {
                            if (tokens[1].contains("sdcard") || tokens[1].contains("emmc") || tokens[1].contains("ext_card") || tokens[1].contains("extSdCard")
                                    || tokens[1].contains("media")) {
                                if ((new File(tokens[1])).canWrite() && (externalSD == 0)) {
                                    if (!tokens[1].contains("android_secure")) {
                                        externalSD = StorageHandler.getAvailableMemorySize(tokens[1]) / NO_BYTES_INTO_ONE_MB;
                                        externalSDPath = tokens[1];
                                    }
                                }
                            }
                        }
                    }
                }
            }
            in1.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Both found and the external path is neither /mnt/emmc nor /mnt/media: external keeps
        // slots 0-1. With one of those two paths the pair swaps. Example: externalSD 2048 at
        // /mnt/emmc with primary 5120 gives {primaryPath, 5120, /mnt/emmc, 2048}.
        if (externalSD > 0 && primaryExternalSD > 0
                && !(externalSDPath.equals("/mnt/emmc") || externalSDPath.equals("/mnt/media"))) {
            sizeofSD[0] = externalSDPath;
            sizeofSD[1] = String.valueOf(externalSD);
            sizeofSD[2] = primaryExternalSDPath;
            sizeofSD[3] = String.valueOf(primaryExternalSD);
        } else if (externalSD > 0 && primaryExternalSD > 0
                && (externalSDPath.equals("/mnt/emmc") || externalSDPath.equals("/mnt/media"))) {
            sizeofSD[0] = primaryExternalSDPath;
            sizeofSD[1] = String.valueOf(primaryExternalSD);
            sizeofSD[2] = externalSDPath;
            sizeofSD[3] = String.valueOf(externalSD);
        } else if (externalSD > 0) {
            if (externalSDPath.equals("/mnt/emmc") || externalSDPath.equals("/mnt/media")) {
                sizeofSD[2] = externalSDPath;
                sizeofSD[3] = String.valueOf(externalSD);
            } else {
                sizeofSD[0] = externalSDPath;
                sizeofSD[1] = String.valueOf(externalSD);
            }
        } else if (primaryExternalSD > 0) {
            sizeofSD[2] = primaryExternalSDPath;
            sizeofSD[3] = String.valueOf(primaryExternalSD);
        }

        return sizeofSD;
    }

    /**
     * method used in order to find if the external SD card is accessible at this point
     *
     * @param toBeChecked
     * @return
     */
    public static boolean isDataAccessible(String toBeChecked) {
        // Paths under /data only need to exist. Other paths are cut before /Android, or failing
        // that before /ForeverMap, to get a mount root that must appear in /proc/mounts, and then
        // the full path must exist. Example: /storage/sdcard1/Android/data/app looks for
        // /storage/sdcard1 in the mounts. A path with neither marker, or with the marker at index
        // 0, returns false.
        if (toBeChecked != null) {
            if (toBeChecked.startsWith("/data")) {
                return new File(toBeChecked).exists();
            } else {
                String auxDir = null;
                if (toBeChecked.indexOf("/Android") > 0 && toBeChecked.indexOf("/Android") < toBeChecked.length()) {
                    auxDir = toBeChecked.substring(0, toBeChecked.indexOf("/Android"));
                }
                if (auxDir == null) {
                    if (toBeChecked.indexOf("/ForeverMap") > 0 && toBeChecked.indexOf("/ForeverMap") < toBeChecked.length()) {
                        auxDir = toBeChecked.substring(0, toBeChecked.indexOf("/ForeverMap"));
                    }
                }
                if (auxDir != null) {
                    boolean mounted = false;
                    try {
                        FileInputStream fstream1 = new FileInputStream("/proc/mounts");
                        DataInputStream in1 = new DataInputStream(fstream1);
                        BufferedReader br1 = new BufferedReader(new InputStreamReader(in1));
                        String strLine;
                        // Matching is a plain substring test on each whole line, and the scan
                        // stops at the first hit.
                        while ((strLine = br1.readLine()) != null && !mounted) {
                            if (strLine.contains(auxDir)) {
                                mounted = true;
                            }
                        }
                        br1.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (mounted) {
                        File tmp = new File(toBeChecked);
                        if (tmp.exists()) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * method used in order to find if the SD card is mount or no
     *
     * @return
     */
    public static boolean isSDCardMounted(String toBeChecked) {
        // Same mount-root extraction as isDataAccessible, but with no /data case and no existence
        // check. True only when the root text appears in /proc/mounts. toBeChecked must not be
        // null.
        String auxDir = null;
        boolean mounted = false;
        if (toBeChecked.indexOf("/Android") > 0 && toBeChecked.indexOf("/Android") < toBeChecked.length()) {
            auxDir = toBeChecked.substring(0, toBeChecked.indexOf("/Android"));
        }
        if (auxDir == null) {
            if (toBeChecked.indexOf("/ForeverMap") > 0 && toBeChecked.indexOf("/ForeverMap") < toBeChecked.length()) {
                auxDir = toBeChecked.substring(0, toBeChecked.indexOf("/ForeverMap"));
            }
        }
        try {
            if (auxDir != null) {
                FileInputStream fstream1 = new FileInputStream("/proc/mounts");
                DataInputStream in1 = new DataInputStream(fstream1);
                BufferedReader br1 = new BufferedReader(new InputStreamReader(in1));
                String strLine;

                while ((strLine = br1.readLine()) != null && !mounted) {
                    if (strLine.contains(auxDir)) {
                        mounted = true;
                    }
                }
                br1.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            mounted = false;
        }
        return mounted;
    }

    /**
     * Method used in order to create and show a status bar notification
     *
     * @param showingActivity
     * @param currentContext
     * @param notificationId
     * @param title
     * @param contentText
     * @param largeIcon
     * @param smallIcon
     * @param intentFlags
     * @param notificationFlags
     * @param autoCancel
     * @param customLayoutId
     * @param booleanExtraParams
     */
    public static NotificationManager showNotification(Class<?> showingActivity, Context currentContext, int notificationId, String title, String contentText, Integer largeIcon,
            int smallIcon, int[] intentFlags, int[] notificationFlags, boolean autoCancel, Integer customLayoutId, HashMap<String, Boolean> booleanExtraParams) {

        // Builds and posts a notification whose tap opens showingActivity with the given boolean
        // extras, and returns the NotificationManager it used. Builders for
        // NAVIGATION_BACKGROUND_NOTIF_ID and DOWNLOAD_RESOURCE_NOTIF_ID are kept in static fields
        // so those notifications can be rebuilt later, and other ids are posted without being
        // remembered.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(currentContext).setSmallIcon(smallIcon).setContentTitle(title).setContentText(contentText);

        mBuilder.setAutoCancel(autoCancel);
        // largeIcon and customLayoutId are resolved through BaseActivity.currentActivity rather
        // than currentContext, so a current activity must exist whenever either is given.
        if (largeIcon != null) {
            mBuilder.setLargeIcon(drawableToBitmap(BaseActivity.currentActivity.getResources().getDrawable(largeIcon)));
        }
        if (customLayoutId != null) {
            RemoteViews mContentView = new RemoteViews(BaseActivity.currentActivity.getApplicationContext().getPackageName(), customLayoutId);
            mBuilder.setContent(mContentView);
        }

        Intent resultIntent = new Intent(currentContext, showingActivity);
        Integer notificationIntentFlags = null;
        // The intent flags are ORed into one mask, so {FLAG_ACTIVITY_NEW_TASK,
        // FLAG_ACTIVITY_CLEAR_TOP} becomes their combination. With none given,
        // FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY is used.
        if (intentFlags != null && intentFlags.length > 0) {
            notificationIntentFlags = intentFlags[0];
            for (int i = 1; i < intentFlags.length; i++) {
                notificationIntentFlags = notificationIntentFlags | intentFlags[i];
            }
        }
        // Set notification behavior
        if (notificationIntentFlags != null) {
            resultIntent.setFlags(notificationIntentFlags);
        } else {
            resultIntent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
        }
        if (booleanExtraParams != null) {
            for (String key : booleanExtraParams.keySet()) {
                resultIntent.putExtra(key, booleanExtraParams.get(key));
            }
        }
        // Request code 0 with FLAG_UPDATE_CURRENT means notifications that open the same activity
        // class share one PendingIntent, and its extras are replaced by those of the newest call.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(currentContext, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        mBuilder.setContentIntent(resultPendingIntent);
        NotificationManager mNotificationManager = (NotificationManager) currentContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // notificationId allows updating the notification later on.
        Notification currentNotif = mBuilder.build();
        // The given notification flags are ORed together and assigned over whatever flags build()
        // produced.
        if (notificationFlags != null && notificationFlags.length > 0) {
            currentNotif.flags = notificationFlags[0];
            for (int i = 1; i < notificationFlags.length; i++) {
                currentNotif.flags = currentNotif.flags | notificationFlags[i];
            }
        }
        mNotificationManager.notify(notificationId, currentNotif);

        // Only the builder is remembered here. The manager is returned for the caller to keep.
        switch (notificationId) {
        case NAVIGATION_BACKGROUND_NOTIF_ID:
            navigationBackgroundNotificationBuilder = mBuilder;
            break;
        case DOWNLOAD_RESOURCE_NOTIF_ID:
            downloadProgressNotificationBuilder = mBuilder;
            break;
        default:
            break;
        }
        return mNotificationManager;
    }

    /**
     * Method used in order to remove the navigation status bar notification
     */
    public static void removeNavigationBackgroundNotification() {
        // Cancels the navigation notification through the system manager, then also through
        // navigationBackgroundNotification, and finally clears both static fields, so the next
        // showNotification for this id starts fresh.
        NotificationManager mNotificationManager = (NotificationManager) BaseActivity.currentActivity.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(NAVIGATION_BACKGROUND_NOTIF_ID);
        if (navigationBackgroundNotification == null) {
            Activity currentActivity = BaseActivity.currentActivity;
            String notificationTitle = BaseActivity.currentActivity.getResources().getString(R.string.app_name);
            String message = BaseActivity.currentActivity.getResources().getString(R.string.app_name);
            int[] intentFlags = new int[] {(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY)};
            int[] notificationFlags = new int[] {(Notification.FLAG_ONGOING_EVENT), (Notification.FLAG_NO_CLEAR)};
            navigationBackgroundNotification = showNotification(MapWorkflowActivity.class, currentActivity, NAVIGATION_BACKGROUND_NOTIF_ID, notificationTitle, message, null,
                    R.drawable.icon_notification_1, intentFlags, notificationFlags, true, null, null);
        }
        if (navigationBackgroundNotification != null) {
            navigationBackgroundNotification.cancel(NAVIGATION_BACKGROUND_NOTIF_ID);
        }
        navigationBackgroundNotification = null;
        navigationBackgroundNotificationBuilder = null;
    }

    /**
     * method for conversion from drawable to Bitmap
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        // A BitmapDrawable returns its own backing bitmap. Any other drawable is drawn into a new
        // ARGB_8888 bitmap of its intrinsic size, which must be positive, because createBitmap
        // rejects a width or height of zero or less and a plain colour drawable reports -1.
        Bitmap bitmap;
        if (drawable instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) drawable).getBitmap();
        } else {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        }

        return bitmap;
    }

    /**
     * method used in order to get the device screen size in inches
     *
     * @return
     */
    public static double getDisplaySizeInches(Context context) {
        // Diagonal in inches from the pixel size and densityDpi. 1080x1920 at 480 dpi gives sides
        // of 2.25 and 4 inches, and sqrt(5.0625 + 16) ≈ 4.59.
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        double x = Math.pow((double) metrics.widthPixels / metrics.densityDpi, 2);
        double y = Math.pow((double) metrics.heightPixels / metrics.densityDpi, 2);

        return Math.sqrt(x + y);
    }

    /**
     * Returns the date in a specified format
     *
     * @param timeStamp The timeStamp that needs to be converted
     * @param activity
     * @return
     */
    public static String calculateAndFormatTimeStamp(long timeStamp, Activity activity) {
        String formattedTime;

        // The pattern y D, year plus day of the year, tells whether the timestamp falls on the
        // current day in the default time zone. If it does, the today_label string is returned.
        SimpleDateFormat fmt1 = new SimpleDateFormat("y D");
        String currentDate = fmt1.format(System.currentTimeMillis());
        String targetDate = fmt1.format(timeStamp);

        if (currentDate.equals(targetDate)) {
            formattedTime = activity.getResources().getString(R.string.today_label);
        } else {
            SimpleDateFormat formatter = new SimpleDateFormat("dd.MMM.yyyy");
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(timeStamp);
            // The pattern dd.MMM.yyyy can produce two dots in a row when the locale's short month
            // name ends in one, so .. is collapsed to a single dot.
            formattedTime = formatter.format(calendar.getTime()).replace("..", ".");
        }
        return formattedTime;
    }

    /**
     * Method used in order to say if it is daytime or no
     *
     * @return the day time value
     */
    public static boolean isDaytime() {
        int currentHour = getHourOfDay();
        // Daytime runs from 8 inclusive to 20 exclusive, so 19:59 counts as day and 20:00 as
        // night.
        return currentHour >= AUTO_NIGHT_DAYTIME_LOWER_LIMIT && currentHour < AUTO_NIGHT_DAYTIME_UPPER_LIMIT;
    }

    /**
     * Method used in order to get the current hour of the day
     *
     * @return current hour of day
     */
    public static int getHourOfDay() {
        SimpleDateFormat format;
        format = new SimpleDateFormat("H");
        // Pattern H gives the hour 0-23 in the default time zone, which always fits in a byte.
        return Byte.parseByte(format.format(new Date()));
    }

    /**
     * method used in order to return the current device IP address
     *
     * @return
     */
    public static String getLocalIpAddress() {
        // Returns the first non-loopback address in interface enumeration order as text, IPv4 or
        // IPv6 alike, so which family comes back depends on that order. Returns null when none is
        // found or the interfaces cannot be listed.
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        if (InetAddressUtils.isIPv4Address((inetAddress.getHostAddress()))) {
                            Logging.writeLog("ForeverMapUtils", "The address can be converted at ipv4 format !!!", Logging.LOG_DEBUG);
                            return inetAddress.getHostAddress();
                        } else {
                            if (!inetAddress.isLoopbackAddress()) {
                                if (InetAddressUtils.isIPv6Address(inetAddress.getHostAddress())) {
                                    Logging.writeLog("ForeverMapUtils", "The address is in ipv6 format and cannot be converted at ipv4 format !!!", Logging.LOG_DEBUG);
                                    return inetAddress.getHostAddress();
                                }
                            }
                        }
                    }
                }
            }
        } catch (SocketException ignored) {
        }
        return null;
    }

    /**
     * Method used in order to add FCD and TOR headers
     *
     * @param request
     */
    public static void addHeaderToRequestUrl(HttpRequestBase request) {
        // Adds the FCD header and the platform, version and app identification headers to an
        // HttpClient request before it is executed. Needs BaseActivity.currentActivity.
        ForeverMapApplication app = (ForeverMapApplication) BaseActivity.currentActivity.getApplicationContext();
        addFCDHeaderToRequest(request, app);
        addTORHeaderToRequest(request);
    }

    /**
     * Method used in order to add the FCD header to the current request
     *
     * @param request
     * @param app
     */
    private static void addFCDHeaderToRequest(HttpRequestBase request, ForeverMapApplication app) {
        // Sends 1 when the FCDEnabled preference is true, otherwise 0.
        request.addHeader(FCD_ENABLED_HEADER, app.getApplicationPreferences().getBooleanPreference("FCDEnabled") ? "1" : "0");
    }

    /**
     * Method used in order to add the tor headers
     *
     * @param request
     */
    private static void addTORHeaderToRequest(HttpRequestBase request) {
        // Sends SK-OsName android, SK-OsVer from Build.VERSION.RELEASE, SK-AppName, SK-AppVer from
        // the package version name, and user-agent android. SK-AppVer is left out when the package
        // lookup fails.
        request.addHeader(SK_OS_NAME, SK_OS_NAME_VALUE);
        request.addHeader(SK_OS_VER, Build.VERSION.RELEASE + "");
        if ("trial".equals("trial")) {
            request.addHeader(SK_APP_NAME, BaseActivity.currentActivity.getResources().getString(R.string.app_name_trial));
        } else {
            request.addHeader(SK_APP_NAME, BaseActivity.currentActivity.getResources().getString(R.string.app_name));
        }
        PackageInfo packageInfo;
        try {
            packageInfo = BaseActivity.currentActivity.getPackageManager().getPackageInfo(BaseActivity.currentActivity
                    .getPackageName(), 0);
            request.addHeader(SK_APP_VER, packageInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            Logging.writeLog(TAG, "Exception when take the application version: " + e.getMessage(), 0);
        }
        request.addHeader(USER_AGENT_KEY, USER_AGENT_VALUE);
    }

    /**
     * Method used in order to add the os and application parameters to the request url
     *
     * @param oldUrl
     * @return
     */
    public static String addParametersToURL(String oldUrl) {
        // Appends a query string that starts with ?, so oldUrl must not already carry a query. The
        // result has the form oldUrl?osName=android&osVer=<release>&appName=<encoded
        // name>&appVer=<versionName>, and only the app name is URL-encoded.
        PackageInfo packageInfo;
        StringBuilder newURL = new StringBuilder(oldUrl);
        newURL.append("?");
        newURL.append(OS_NAME).append("=").append(SK_OS_NAME_VALUE);
        newURL.append("&");
        newURL.append(OS_VER).append("=").append(Build.VERSION.RELEASE);
        newURL.append("&");
        if ("trial".equals("trial")) {
            newURL.append(APP_NAME).append("=").append(Uri.encode(BaseActivity.currentActivity.getResources().getString(R.string.app_name_trial)));
        } else {
            newURL.append(APP_NAME).append("=").append(Uri.encode(BaseActivity.currentActivity.getResources().getString(R.string.app_name)));
        }
        try {
            // The &appVer= key is appended before the lookup, so a failed lookup leaves the key in
            // the URL with an empty value.
            newURL.append("&");
            newURL.append(APP_VER).append("=");
            packageInfo = BaseActivity.currentActivity.getPackageManager().getPackageInfo(BaseActivity.currentActivity.getPackageName(), 0);
            newURL.append(packageInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            Logging.writeLog(TAG, "Exception when take the application version: " + e.getMessage(), 0);
        }
        return newURL.toString();
    }

    /**
     * Method used in order to return the current application version
     *
     * @param c
     * @return
     */
    public static String getCurrentAppVersion(Context c) {
        // Returns the manifest versionName, or an empty string when the package lookup fails.
        String ver = "";
        try {
            PackageInfo pInfo = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
            ver = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return ver;
    }

    /**
     * Method used in order to get the screen orientation (portrait or landscape)
     *
     * @return
     */
    public static int getBasicScreenOrientation() {
        // Anything other than landscape, including square or undefined, is reported as portrait.
        int configOrientation = BaseActivity.currentActivity.getResources().getConfiguration().orientation;

        return configOrientation != Configuration.ORIENTATION_LANDSCAPE ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Method used in order to get the screen orientation (portrait, landscape, reverse landscape, reverse portrait)
     *
     * @return
     */
    public static int getExactScreenOrientation() {
        // Maps the display rotation to an ActivityInfo orientation. It first decides, from the
        // rotation and the current width and height, whether the device's natural orientation is
        // portrait.
        Display display = BaseActivity.currentActivity.getWindowManager().getDefaultDisplay();
        int rotation = display.getRotation();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        int orientation;
        // if the device's natural orientation is portrait:
        if ((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && height > width ||
                (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && width > height) {
            // Natural-portrait devices: 0 is portrait, 90 landscape, 180 reverse portrait and 270
            // reverse landscape. Example: a phone at ROTATION_90 reports width > height, lands
            // here and gets LANDSCAPE.
            switch (rotation) {
            case Surface.ROTATION_0:
                orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                break;
            case Surface.ROTATION_90:
                orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                break;
            case Surface.ROTATION_180:
                orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                break;
            case Surface.ROTATION_270:
                orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                break;
            default:
                Log.e(TAG, "Unknown screen orientation. Defaulting to portrait.");
                orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                break;
            }
        } else {
            // Natural-landscape devices are shifted by a quarter turn: ROTATION_0 is landscape,
            // ROTATION_90 portrait, ROTATION_180 reverse landscape and ROTATION_270 reverse
            // portrait.
            switch (rotation) {
            case Surface.ROTATION_0:
                orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                break;
            case Surface.ROTATION_90:
                orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                break;
            case Surface.ROTATION_180:
                orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                break;
            case Surface.ROTATION_270:
                orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                break;
            default:
                Log.e(TAG, "Unknown screen orientation. Defaulting to landscape.");
                orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                break;
            }
        }
        return orientation;
    }

    /**
     * Method used in order to check if a request for fix speed cams must be performed or no
     *
     * @param c
     * @return true if a request for fix speed cams must be performed, false otherwise
     */
    private static boolean mustRequestFixSpeedCams(final Activity c) {
        // Never true while a fixed request has started. Otherwise true once when
        // forceFixedSpeedcamsDownload is set, and that flag is consumed by resetting it. Otherwise
        // true when no request time is stored (0), or when seven days (604800000 ms) have passed
        // since lastFixedSpeedCamsRequestTime. Example: a request six days ago gives false.
        boolean requestMustBePerformed = true;
        if (isRequestForFixSpeedCamsStarted) {
            requestMustBePerformed = false;
        } else {
            ForeverMapApplication foreverMapApp = (ForeverMapApplication) c.getApplicationContext();
            ApplicationPreferences preferences = foreverMapApp.getApplicationPreferences();
            if (preferences.getBooleanPreference("forceFixedSpeedcamsDownload")) {
                preferences.setPreference("forceFixedSpeedcamsDownload", false);
                preferences.savePreferences();
            } else {
                long lastTimeForFixedSpeedCamsRequest = preferences.getLongPreference("lastFixedSpeedCamsRequestTime");
                long currentTime = System.currentTimeMillis();
                if (lastTimeForFixedSpeedCamsRequest != 0) {
                    if (currentTime - lastTimeForFixedSpeedCamsRequest < TimeUnit.MILLISECONDS.convert(7, TimeUnit.DAYS)) {
                        requestMustBePerformed = false;
                    }
                }
            }
        }
        return requestMustBePerformed;
    }

    /**
     * Method used in order to perform a request for fix speed cams
     *
     * @param c
     */
    private static void requestFixSpeedCams(final Activity c) {
        // Starts at most one fixed speed-cam thread, guarded by fixSpeedCamsThread being null. The
        // thread loops until a download has gone through validation or the retry window runs out.
        if (fixSpeedCamsThread == null) {
            fixSpeedCamsThread = new Thread() {
                @Override
                public void run() {
                    boolean retryMode = false;
                    // timeAtFirstRetry is static and the mobile thread writes it too, so the two
                    // loops share one retry clock whenever they run at the same time.
                    timeAtFirstRetry = System.currentTimeMillis();
                    mustRunFixedSpeedCamsDownloadThread = true;
                    while (mustRunFixedSpeedCamsDownloadThread) {
                        File fixSpeedCamsDatabaseFile = null;
                        FileOutputStream outputStream = null;
                        HttpURLConnection connection = null;

                        try {
                            Logging.writeLog(TAG, "Perform request for FIX SPEED CAMS <= if fix SPEED CAM file is accessible", Logging.LOG_DEBUG);
                            URL url = new URL("http://speedcams.example/output/static.php?v=4");
                            connection = (HttpURLConnection) url.openConnection();
                            String speedCamsDatabasePath = new StringBuilder(c.getApplicationInfo().dataDir).append("/databases/").append("blitzer.sqlite").toString();
                            String auxiliarySpeedCamsDatabasePath = new StringBuilder(c.getApplicationInfo().dataDir).append("/databases/").append("blitzertemp.sqlite")
                                    .toString();
                            fixSpeedCamsDatabaseFile = new File(speedCamsDatabasePath);

                            // When a database already exists, the download goes to
                            // blitzertemp.sqlite, and the working file stays in place until
                            // validateSpeedCamsFile checks the new one and renames it over.
                            boolean useAuxiliaryFile = false;
                            if (fixSpeedCamsDatabaseFile.exists()) {
                                Logging.writeLog(TAG, "The fix speed cams file already exists => save the new one using a temporary name", Logging.LOG_DEBUG);
                                fixSpeedCamsDatabaseFile = new File(auxiliarySpeedCamsDatabasePath);
                                if (fixSpeedCamsDatabaseFile.exists()) {
                                    fixSpeedCamsDatabaseFile.delete();
                                }
                                fixSpeedCamsDatabaseFile.createNewFile();
                                useAuxiliaryFile = true;
                            } else {
                                Logging.writeLog(TAG, "The fix speed cams file doesn't exists => create it", Logging.LOG_DEBUG);
                                fixSpeedCamsDatabaseFile.createNewFile();
                            }
                            outputStream = new FileOutputStream(fixSpeedCamsDatabaseFile);

                            // performSpeedCamsDownload returns false as soon as any bytes arrive,
                            // so a later failure starts a new retry window.
                            retryMode = performSpeedCamsDownload(connection, outputStream, retryMode);

                            validateSpeedCamsFile(c, (byte) 0, useAuxiliaryFile, speedCamsDatabasePath, auxiliarySpeedCamsDatabasePath, fixSpeedCamsDatabaseFile, connection,
                                    outputStream);

                            // Reached after validation whatever its outcome, because
                            // validateSpeedCamsFile throws no IOException. A rejected file
                            // therefore also ends the thread.
                            isRequestForFixSpeedCamsStarted = false;
                            ForeverMapUtils.fixSpeedCamsThread = null;
                            Logging.writeLog(TAG, "Success => the request for fix speed cams was performed => stop the download thread", 3);
                            mustRunFixedSpeedCamsDownloadThread = false;
                        } catch (IOException e) {
                            // The partial file is deleted. Retries follow every 500 ms until
                            // TIME_OUT_LIMIT (15 s) after the first failure: failures at 0, 0.5, 1
                            // s and so on continue until 15 s have passed, after which a toast
                            // reports the failure and the flags are cleared.
                            closeResources(connection, outputStream, fixSpeedCamsDatabaseFile, true);
                            if (!retryMode) {
                                timeAtFirstRetry = System.currentTimeMillis();
                                retryMode = true;
                            }
                            if (System.currentTimeMillis() - timeAtFirstRetry < TIME_OUT_LIMIT) {
                                Logging.writeLog(TAG, "Sleep and then retry", 3);
                                try {
                                    sleep(500);
                                } catch (InterruptedException interruptedException) {
                                    Logging.writeLog(TAG, "Interrupted exception ; message = " + interruptedException.getMessage(), 3);
                                }
                            } else {
                                Logging.writeLog(TAG, "Timeout => the request cannot be performed", 3);
                                if (c != null) {
                                    c.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(c, c.getResources().getString(R.string.fixed_speed_cams_download_failed), Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                                mustRunFixedSpeedCamsDownloadThread = false;
                                isRequestForFixSpeedCamsStarted = false;
                                ForeverMapUtils.fixSpeedCamsThread = null;
                            }
                        }
                    }
                }
            };
            ForeverMapUtils.fixSpeedCamsThread.start();
        }
    }

    /**
     * Method used in order to save the new request status (time when request was last performed)
     *
     * @param c
     */
    private static void saveNewRequestStatus(Activity c) {
        // Stamps lastFixedSpeedCamsRequestTime with the current time, which starts the seven-day
        // wait checked by mustRequestFixSpeedCams. It is called only after a fixed database opens
        // under its main name.
        ForeverMapApplication foreverMapApp = (ForeverMapApplication) c.getApplicationContext();
        ApplicationPreferences preferences = foreverMapApp.getApplicationPreferences();
        preferences.setPreference("lastFixedSpeedCamsRequestTime", System.currentTimeMillis());
        preferences.savePreferences();
    }

    /**
     * Method used in order to validate the speed cams file - the downloaded file through the current request
     *
     * @param c
     * @param speedCamsType                  0 for fixed speed cams, 1 for mobile speed cams
     * @param useAuxiliaryFile
     * @param speedCamsDatabasePath
     * @param auxiliarySpeedCamsDatabasePath
     * @param fixSpeedCamsDatabaseFile
     * @param connection
     * @param outputStream
     */
    private static void validateSpeedCamsFile(final Activity c, final byte speedCamsType, boolean useAuxiliaryFile, String speedCamsDatabasePath, String auxiliarySpeedCamsDatabasePath,
            File fixSpeedCamsDatabaseFile, HttpURLConnection connection, FileOutputStream outputStream) {
        // Two paths. With useAuxiliaryFile, the temp database must open and hold at least one
        // camera of the type before it replaces the main file. Without it, the freshly written
        // main file only has to open. Rejected downloads are deleted. Afterwards, on the UI
        // thread, preferences and the visible screen are updated and a toast may be shown.
        boolean isValidFile = true;

        if (useAuxiliaryFile) {
            SpeedCamDAO speedCamsDAO;
            if (speedCamsType == 0) {
                speedCamsDAO = new SpeedCamDAO(c, "blitzertemp.sqlite");
            } else {
                speedCamsDAO = new SpeedCamDAO(c, "blitzermtemp.sqlite");
            }
            // Opening the temp database and counting its rows is the validity test. A file that
            // fails to open is counted as zero cameras.
            boolean mustSearchForSpeedCamsNumber = speedCamsDAO.openDataBase(auxiliarySpeedCamsDatabasePath);
            long speedCamsNumber = 0;
            if (mustSearchForSpeedCamsNumber) {
                speedCamsNumber = speedCamsDAO.getSpeedCamsNumber(speedCamsType);
            }
            Logging.writeLog(TAG, "Speed cams number = " + speedCamsNumber, Logging.LOG_DEBUG);
            if (speedCamsNumber > 0) {
                if (speedCamsType == 0) {
                    Logging.writeLog(TAG, "The new fix speed cams database  - downloaded - is valid => close all resources, delete the initial file and rename the new one !!!", Logging.LOG_DEBUG);
                } else {
                    Logging.writeLog(TAG, "The new mobile speed cams database  - downloaded - is valid => close all resources, delete the initial file and rename the new one !!!", Logging.LOG_DEBUG);
                }
                speedCamsDAO.close();
                File initialSpeedCamsFile = new File(speedCamsDatabasePath);
                if (initialSpeedCamsFile.exists()) {
                    if (speedCamsType == 0) {
                        Logging.writeLog(TAG, "Delete the old fix speed cams file, since the new one is ok", Logging.LOG_DEBUG);
                    } else {
                        Logging.writeLog(TAG, "Delete the old mobile speed cams file, since the new one is ok", Logging.LOG_DEBUG);
                    }
                    // The old file is deleted first, then the temp file is renamed to the main
                    // name. The rename result is only logged, and the file is reopened under the
                    // main DAO name.
                    initialSpeedCamsFile.delete();
                }
                boolean wasRenamed = fixSpeedCamsDatabaseFile.renameTo(new File(speedCamsDatabasePath));
                if (speedCamsType == 0) {
                    Logging.writeLog(TAG, "The new fix speed cams file was succesfully renamed ? " + wasRenamed, Logging.LOG_DEBUG);
                    speedCamsDAO = new SpeedCamDAO(c, "blitzer.sqlite");
                } else {
                    Logging.writeLog(TAG, "The new mobile speed cams file was succesfully renamed ? " + wasRenamed, Logging.LOG_DEBUG);
                    speedCamsDAO = new SpeedCamDAO(c, "blitzerm.sqlite");
                }
                boolean openedSpeedCamsDatabase = speedCamsDAO.openDataBase(speedCamsDatabasePath);
                if (openedSpeedCamsDatabase) {
                    if (speedCamsType == 0) {
                        Logging.writeLog(TAG, "The renamed fix speed cams database was succesfully opened !!!", Logging.LOG_DEBUG);
                    } else {
                        Logging.writeLog(TAG, "The renamed mobile speed cams database was succesfully opened !!!", Logging.LOG_DEBUG);
                    }
                    closeResources(connection, outputStream, fixSpeedCamsDatabaseFile, false);
                    if (speedCamsType == 0) {
                        // Fixed cameras only: an index is built on the main table and the request
                        // time is saved. Mobile downloads skip both steps.
                        speedCamsDAO.createIndexOnFixedSpeedCamsDatabaseMainTable();
                        saveNewRequestStatus(c);
                    }
                } else {
                    closeResources(connection, outputStream, fixSpeedCamsDatabaseFile, false);
                }
                speedCamsDAO.close();
            } else {
                if (speedCamsType == 0) {
                    Logging.writeLog(TAG, "The new fix speed cams database  - downloaded - is not valid => delete it and close all resources !!!", Logging.LOG_DEBUG);
                } else {
                    Logging.writeLog(TAG, "The new mobile speed cams database  - downloaded - is not valid => delete it and close all resources !!!", Logging.LOG_DEBUG);
                }
                closeResources(connection, outputStream, fixSpeedCamsDatabaseFile, true);
                isValidFile = false;
            }
            speedCamsDAO.close();
        } else {
            SpeedCamDAO speedCamsDAO;
            if (speedCamsType == 0) {
                speedCamsDAO = new SpeedCamDAO(c, "blitzer.sqlite");
            } else {
                speedCamsDAO = new SpeedCamDAO(c, "blitzerm.sqlite");
            }
            boolean mustSearchForSpeedCamsNumber = speedCamsDAO.openDataBase(speedCamsDatabasePath);
            if (mustSearchForSpeedCamsNumber) {
                if (speedCamsType == 0) {
                    Logging.writeLog(TAG, "The new fix speed cams database  - downloaded - is valid => close all resources but keep it !!!", Logging.LOG_DEBUG);
                } else {
                    Logging.writeLog(TAG, "The new mobile speed cams database  - downloaded - is valid => close all resources but keep it !!!", Logging.LOG_DEBUG);
                }
                closeResources(connection, outputStream, fixSpeedCamsDatabaseFile, false);
                if (speedCamsType == 0) {
                    speedCamsDAO.createIndexOnFixedSpeedCamsDatabaseMainTable();
                    saveNewRequestStatus(c);
                }
            } else {
                if (speedCamsType == 0) {
                    Logging.writeLog(TAG, "The new fix speed cams database  - downloaded - is not valid => delete it and close all resources !!!", Logging.LOG_DEBUG);
                } else {
                    Logging.writeLog(TAG, "The new mobile speed cams database  - downloaded - is not valid => delete it and close all resources !!!", Logging.LOG_DEBUG);
                }
                closeResources(connection, outputStream, fixSpeedCamsDatabaseFile, true);
                isValidFile = false;
            }
            speedCamsDAO.close();
        }

        // Copied to a final local so the UI runnable can read it.
        final boolean fileIsValid = isValidFile;
        if (c != null) {
            c.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ForeverMapApplication foreverMapApp = (ForeverMapApplication) c.getApplicationContext();
                    ApplicationPreferences preferences = foreverMapApp.getApplicationPreferences();
                    Date date = new Date();
                    if (speedCamsType == 0) {
                        if (fileIsValid) {
                            Toast.makeText(c, c.getResources().getString(R.string.fixed_speed_cams_downloaded), Toast.LENGTH_LONG).show();
                            // A fixed success records lastStaticSpeedcamsUpdate and a mobile
                            // success records nextMobileSpeedcamsUpdate, both as the current time
                            // in milliseconds.
                            preferences.setPreference("lastStaticSpeedcamsUpdate", date.getTime());
                            preferences.savePreferences();
                            if (BaseActivity.currentActivity instanceof CustomPreferenceListActivity) {
                                ((CustomPreferenceListActivity) BaseActivity.currentActivity).makeUiUpdates((byte) 0);
                            } else if (BaseActivity.currentActivity instanceof MapWorkflowActivity) {
                                ((MapWorkflowActivity) BaseActivity.currentActivity).retrieveSpeedCamsInMapView();
                            }
                        } else {
                            if (BaseActivity.currentActivity instanceof CustomPreferenceListActivity) {
                                ((CustomPreferenceListActivity) BaseActivity.currentActivity).stopRotateUpdateIcon();
                            }
                            Toast.makeText(c, c.getResources().getString(R.string.fixed_speed_cams_download_failed), Toast.LENGTH_LONG).show();
                        }
                    } else if (speedCamsType == 1) {
                        if (fileIsValid) {
                            preferences.setPreference("nextMobileSpeedcamsUpdate", date.getTime());
                            preferences.savePreferences();
                            if (BaseActivity.currentActivity instanceof CustomPreferenceListActivity) {
                                ((CustomPreferenceListActivity) BaseActivity.currentActivity).makeUiUpdates((byte) 1);
                            } else if (BaseActivity.currentActivity instanceof MapWorkflowActivity) {
                                ((MapWorkflowActivity) BaseActivity.currentActivity).retrieveSpeedCamsInMapView();
                            }
                        } else {
                            if (BaseActivity.currentActivity instanceof CustomPreferenceListActivity) {
                                ((CustomPreferenceListActivity) BaseActivity.currentActivity).stopRotateUpdateIcon();
                            }
                        }

                        // Mobile toasts appear only on the map screen in drive mode, and the
                        // failure toast only once, guarded by
                        // anyErrorOccuredAtMobileSpeedCamsDownload.
                        if (BaseActivity.currentActivity instanceof MapWorkflowActivity && NavigationWorkflow.DRIVE_MODE) {
                            if (fileIsValid) {
                                Toast.makeText(c, c.getResources().getString(R.string.mobile_speed_cams_downloaded), Toast.LENGTH_LONG).show();
                            } else {
                                if (!anyErrorOccuredAtMobileSpeedCamsDownload) {
                                    anyErrorOccuredAtMobileSpeedCamsDownload = true;
                                    Toast.makeText(c, c.getResources().getString(R.string.mobile_speed_cams_download_failed), Toast.LENGTH_LONG)
                                            .show();
                                }
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Starts at most one mobile speed-cam thread. Each cycle downloads the cameras near the last
     * known position when the app is online with internet, validates the file, then waits up to
     * five minutes (300000 ms) or until notified. It repeats while
     * mustRunMobileSpeedCamsDownloadThread holds.
     */
    public static void requestMobileSpeedCams(final Activity c) {
        if (mobileSpeedCamsThread == null) {
            mobileSpeedCamsThread = new Thread() {
                @Override
                public void run() {
                    boolean retryMode = false;
                    timeAtFirstRetry = System.currentTimeMillis();
                    mustRunMobileSpeedCamsDownloadThread = true;
                    while (mustRunMobileSpeedCamsDownloadThread) {
                        File mobileSpeedCamsDatabaseFile = null;
                        FileOutputStream outputStream = null;
                        HttpURLConnection connection = null;
                        boolean hasInternetConnection = false;
                        double latitude = 0;
                        double longitude = 0;

                        try {
                            hasInternetConnection = NetworkUtils.isInternetAvailable(c);
                            if (BaseActivity.lastUserPosition != null) {
                                latitude = BaseActivity.lastUserPosition.getLatitude();
                                longitude = BaseActivity.lastUserPosition.getLongitude();
                            }

                            // A position of exactly 0,0 is taken as no position, so no request is
                            // made until a real fix arrives.
                            if (NetworkUtils.isApplicationInOnlineStatus(c) && hasInternetConnection && (latitude != 0 || longitude != 0)) {
                                Logging.writeLog(TAG, "Perform request for MOBILE SPEED CAMS <= if mobile SPEED CAM file is accessible", Logging.LOG_DEBUG);

                                StringBuilder computedURL = new StringBuilder("http://data.blitzer.de/output/mobile.php?v=3&key=YOUR_API_KEY");
                                ForeverMapApplication foreverMapApp = (ForeverMapApplication) c.getApplicationContext();
                                ApplicationPreferences preferences = foreverMapApp.getApplicationPreferences();
                                String appVer = preferences.getStringPreference("appVersion");
                                double direction = 0;
                                double currentSpeed = 0;
                                // In drive mode, heading and speed come from the live map position
                                // and the navigation workflow. Otherwise they come from
                                // BaseActivity.lastUserPosition. Both default to 0.
                                if (NavigationWorkflow.DRIVE_MODE) {
                                    if (foreverMapApp.getMapView() != null) {
                                        direction = foreverMapApp.getMapView().getCurrentGPSPosition(true).getHeading();
                                        currentSpeed = NavigationWorkflow.getInstance().getCurrentSpeed();
                                    } else {
                                        direction = 0;
                                        currentSpeed = 0;
                                    }
                                } else if (BaseActivity.lastUserPosition != null) {
                                    direction = BaseActivity.lastUserPosition.getHeading();
                                    currentSpeed = BaseActivity.lastUserPosition.getSpeed();
                                }

                                // The query carries lat, lon, session (from getUserId), ver (the
                                // appVersion preference), cspeed, and direction truncated to an
                                // int, so a heading of 271.8 becomes 271.
                                computedURL.append("&lat=").append(latitude).append("&lon=").append(longitude).append("&session=").append(getUserId()).append("&ver=").append(appVer)
                                        .append("&cspeed=").append(currentSpeed).append("&direction=").append((int) direction);

                                // the request key is left out of the log
                                Logging.writeLog(TAG, "Mobile speed cam url parameters = " + computedURL.substring(computedURL.indexOf("&lat=")), Logging.LOG_DEBUG);
                                URL url = new URL(computedURL.toString());
                                connection = (HttpURLConnection) url.openConnection();

                                String speedCamsDatabasePath = new StringBuilder(c.getApplicationInfo().dataDir).append("/databases/").append("blitzerm.sqlite").toString();
                                String auxiliarySpeedCamsDatabasePath = new StringBuilder(c.getApplicationInfo().dataDir).append("/databases/")
                                        .append("blitzermtemp.sqlite").toString();

                                mobileSpeedCamsDatabaseFile = new File(speedCamsDatabasePath);
                                boolean useAuxiliaryFile = false;
                                if (!mobileSpeedCamsDatabaseFile.exists()) {
                                    Logging.writeLog(TAG, "The mobile speed cams file doesn't exists => create it", Logging.LOG_DEBUG);
                                    mobileSpeedCamsDatabaseFile.createNewFile();
                                } else {
                                    Logging.writeLog(TAG, "The mobile speed cams file already exists => save the new one using a temporary name", Logging.LOG_DEBUG);

                                    mobileSpeedCamsDatabaseFile = new File(auxiliarySpeedCamsDatabasePath);
                                    if (mobileSpeedCamsDatabaseFile.exists()) {
                                        mobileSpeedCamsDatabaseFile.delete();
                                    }
                                    mobileSpeedCamsDatabaseFile.createNewFile();
                                    useAuxiliaryFile = true;
                                }
                                outputStream = new FileOutputStream(mobileSpeedCamsDatabaseFile);

                                retryMode = performSpeedCamsDownload(connection, outputStream, retryMode);
                                validateSpeedCamsFile(c, (byte) 1, useAuxiliaryFile, speedCamsDatabasePath, auxiliarySpeedCamsDatabasePath, mobileSpeedCamsDatabaseFile,
                                        connection, outputStream);
                            }
                            // wait until the next request or until the thread is notified
                            synchronized (this) {
                                // this is the thread object, the same one held in
                                // mobileSpeedCamsThread, so stopMobileSpeedCamsDownloadThread and
                                // requestSpeedCamsManually can end the wait early with notify.
                                try {
                                    wait(300000);
                                } catch (InterruptedException exception) {
                                    Logging.writeLog(TAG, "Exception = " + exception.getMessage(), 3);
                                }
                            }
                        } catch (IOException e) {
                            closeResources(connection, outputStream, mobileSpeedCamsDatabaseFile, true);
                            if (!retryMode) {
                                timeAtFirstRetry = System.currentTimeMillis();
                                retryMode = true;
                            }

                            // After the window runs out, retryMode stays true until a later
                            // download reads data. Any further failure therefore skips the 500 ms
                            // retries and goes straight to the five-minute sleep.
                            if (System.currentTimeMillis() - timeAtFirstRetry < TIME_OUT_LIMIT) {
                                Logging.writeLog(TAG, "Sleep and then retry", 3);
                                try {
                                    sleep(500);
                                } catch (InterruptedException exception) {
                                    exception.printStackTrace();
                                }
                            } else {
                                Logging.writeLog(TAG, "Timeout => the request cannot be performed", 3);
                                if (c != null) {
                                    c.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (BaseActivity.currentActivity instanceof MapWorkflowActivity && NavigationWorkflow.DRIVE_MODE) {
                                                if (!anyErrorOccuredAtMobileSpeedCamsDownload) {
                                                    anyErrorOccuredAtMobileSpeedCamsDownload = true;
                                                    Toast.makeText(c, c.getResources().getString(R.string.mobile_speed_cams_download_failed), Toast.LENGTH_LONG)
                                                            .show();
                                                }
                                            }
                                        }
                                    });
                                }
                                try {
                                    // A plain sleep, not the monitor wait above, so notify cannot
                                    // shorten it. Only an interrupt would.
                                    sleep(300000);
                                } catch (InterruptedException exception) {
                                    Logging.writeLog(TAG, "Exception = " + exception.getMessage(), 3);
                                }
                            }
                        }
                    }
                    Logging.writeLog(TAG, "The MOBILE SPEED CAMS download thread has stopped !!!", 3);
                }
            };
            ForeverMapUtils.mobileSpeedCamsThread.start();
        }
    }

    /**
     * Method used in order to stop the mobile speed cams downloads thread
     */
    public static void stopMobileSpeedCamsDownloadThread() {
        // Clears the run flag, wakes the thread if it is in its five-minute wait so it sees the
        // flag, and drops the reference so requestMobileSpeedCams can start a new thread. A cycle
        // already under way finishes first.
        if (mustRunMobileSpeedCamsDownloadThread) {
            mustRunMobileSpeedCamsDownloadThread = false;
        }
        if (mobileSpeedCamsThread != null && mobileSpeedCamsThread.isAlive()) {
            // notify needs the monitor the thread waits on, which is the thread object itself.
            synchronized (mobileSpeedCamsThread) {
                mobileSpeedCamsThread.notify();
            }
        }
        if (mobileSpeedCamsThread != null) {
            mobileSpeedCamsThread = null;
        }
    }

    /**
     * Method used in order to stop the fixed speed cams downloads thread
     */
    public static void stopFixedSpeedCamsDownloadThread() {
        // Clears the flag and the reference. A running thread, if any, stops after its current
        // attempt because the loop reads the flag again.
        if (mustRunFixedSpeedCamsDownloadThread) {
            mustRunFixedSpeedCamsDownloadThread = false;
        }
        if (fixSpeedCamsThread != null) {
            fixSpeedCamsThread = null;
        }
    }

    /**
     * Method used in order to download the speed cams database (fixed or mobile)
     *
     * @param connection
     * @param outputStream
     * @param retryMode
     * @return
     * @throws IOException
     */
    private static boolean performSpeedCamsDownload(HttpURLConnection connection, FileOutputStream outputStream, boolean retryMode) throws IOException {
        // Connects with 15 s connect and read timeouts and copies the body to outputStream through
        // a 1 MB buffer. Returns retryMode, which flips to false as soon as one chunk arrives, so
        // a true result means nothing was read. Any IOException reaches the caller's retry
        // handling.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        connection.setRequestMethod("GET");
        connection.connect();

        byte[] buffer = new byte[NO_BYTES_INTO_ONE_MB];
        InputStream inputStream = connection.getInputStream();
        int bufferLength = 0;
        while ((bufferLength = inputStream.read(buffer)) > 0) {
            if (retryMode) {
                retryMode = false;
            }
            outputStream.write(buffer, 0, bufferLength);
        }

        return retryMode;
    }

    /**
     * Method used in order to close the used resources when a request for downloading database speed cams fixed or mobile
     *
     * @param connection
     * @param outputStream
     * @param fixSpeedCamsDatabaseFile
     * @param mustDeleteTheFile
     */
    private static void closeResources(HttpURLConnection connection, FileOutputStream outputStream, File fixSpeedCamsDatabaseFile, boolean mustDeleteTheFile) {
        // Disconnects, flushes and closes while ignoring close errors, and deletes the file only
        // when mustDeleteTheFile is set. Each null argument is skipped.
        if (connection != null) {
            connection.disconnect();
        }
        if (outputStream != null) {
            try {
                outputStream.flush();
                outputStream.close();
            } catch (IOException exception) {
            }
        }
        if (mustDeleteTheFile) {
            if (fixSpeedCamsDatabaseFile != null) {
                fixSpeedCamsDatabaseFile.delete();
            }
        }
    }

    /**
     * Method used in order to do a request for fix speed cams if that is necessary
     *
     * @param c
     */
    public static void checkForFixSpeedCamsRequest(Activity c) {
        // Entry point for fixed speed-cam updates. It checks whether an update is due and, when
        // the app is online with internet, marks the request as started and launches the thread.
        if (mustRequestFixSpeedCams(c)) {
            Logging.writeLog(TAG, "A request for fix SPEED CAMS must be done", Logging.LOG_DEBUG);
            ForeverMapApplication foreverMapApp = (ForeverMapApplication) c.getApplicationContext();
            ApplicationPreferences preferences = foreverMapApp.getApplicationPreferences();
            // The stored request time is zeroed before the attempt. If the attempt fails, the next
            // check sees 0 and requests again, and saveNewRequestStatus sets the time again only
            // on success.
            if (preferences.getLongPreference("lastFixedSpeedCamsRequestTime") != 0) {
                preferences.setPreference("lastFixedSpeedCamsRequestTime", 0L);
                preferences.savePreferences();
            }
            boolean internetIsAvailable = NetworkUtils.isInternetAvailable(c);
            if (NetworkUtils.isApplicationInOnlineStatus(c) && internetIsAvailable) {
                Logging.writeLog(TAG, "Try to perform request for FIX SPEED CAMS <= the application has access to internet", Logging.LOG_DEBUG);

                isRequestForFixSpeedCamsStarted = true;
                requestFixSpeedCams(c);
            } else {
                // Without internet, a network listener is registered. When the app is merely in
                // offline status with internet available, nothing is scheduled.
                if (!internetIsAvailable) {
                    NetworkUtils.startNetworkListeningForFixSpeedCams(c);
                }
                Logging.writeLog(TAG, "Cannot perform request for FIX SPEED CAMS <= the application has not access to internet", Logging.LOG_DEBUG);
            }
        } else {
            Logging.writeLog(TAG, "The request for fix SPEED CAMS is not necessary", Logging.LOG_DEBUG);
        }
    }

    public static boolean googleServicesConnected(Context ctx) {
        // True only for ConnectionResult.SUCCESS. Every other result code from Play services
        // returns false.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(ctx);
        if (resultCode == ConnectionResult.SUCCESS) {
            return true;
        }
        return false;
    }

    /**
     * Method used in order to retrieve the destroy activity system setting
     *
     * @param ctx
     * @return True if "Do not keep activities" is on, false otherwise
     */
    public static boolean isDestroyActivitySettingOn(Context ctx) {
        // Reads the developer option that finishes each activity as soon as the user leaves it. 0
        // is used as the default when the setting is absent.
        int checkSetting = Settings.System.getInt(ctx.getContentResolver(), Settings.System.ALWAYS_FINISH_ACTIVITIES, 0);
        if (checkSetting != 0) {
            return true;
        }
        return false;
    }

    /**
     * Method that verifies if there are some new blog articles
     *
     * @param context The context of the starter activity
     * @return True if a new blog article is available, false otherwise
     */
    public static boolean areNewBlogArticlesAvailable(Context context) {
        // German users use the DE-prefixed keys and everyone else the plain ones. Both dates
        // missing gives false. Only the last blog date present gives true. Both present gives true
        // when the newest article is later than the last opening. An unparsable date gives false,
        // and so does an opening date without a blog date. selectedLanguage must be set.
        boolean result = false;
        ForeverMapApplication foreverMapApp = (ForeverMapApplication) context.getApplicationContext();
        ApplicationPreferences preferences = foreverMapApp.getApplicationPreferences();
        String language = preferences.getStringPreference("selectedLanguage");
        String lastBlogOpenDateKey = language.equals(GERMAN_LANGUAGE_CODE) ? "lastDEBlogOpenDate" : "lastBlogOpenDate";
        String blogOpenDate = preferences.getStringPreference(lastBlogOpenDateKey);
        String lastBlogDateKey = language.equals(GERMAN_LANGUAGE_CODE) ? "lastDEBlogDate" : "lastBlogDate";
        String lastBlogDate = preferences.getStringPreference(lastBlogDateKey);

        if (lastBlogDate != null || blogOpenDate != null) {
            if (blogOpenDate == null) {
                result = true;
            } else {
                if (lastBlogDate != null) {
                    // Locale.ENGLISH is used because day and month names in RSS dates are English,
                    // whatever the device locale.
                    SimpleDateFormat rssPubDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
                    try {
                        result = rssPubDateFormat.parse(lastBlogDate).getTime() > rssPubDateFormat.parse(blogOpenDate).getTime();
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return result;
    }

    /**
     * Method used in order to hide the old sound folders; the prefix dot (.) is added to the name of the folders
     * and a .nomedia file is created in them
     *
     * @param context The context of the starter activity
     */
    public static void hideSoundFoldersOnUpdate(Context context) {
        // Hides media under the advisor folder. Visual becomes .Visual, each sound group's
        // sound_files becomes .sound_files, and .nomedia files are placed in them. Runs only when
        // mapStoragePath yields an advisor path that exists.
        ForeverMapApplication mapApp = (ForeverMapApplication) context.getApplicationContext();
        String advisorFolderPath = getAdvisorFolderPath(context);
        if (advisorFolderPath != null) {
            File initSoundFilesFolder = null;
            File renamedSoundFileFolder = null;
            File nomediaFile = null;
            // copy nomedia in advisor folder and rename visual folder
            File currentAdvisorFolder = new File(advisorFolderPath);
            if (currentAdvisorFolder.exists()) {
                String visualFolderPathRenamed = new StringBuilder(advisorFolderPath).append(VISUAL_ADVISOR_FOLDER).toString();
                // VISUAL_ADVISOR_FOLDER.substring(1) drops the leading dot, giving the unhidden
                // Visual folder name.
                initSoundFilesFolder = new File(new StringBuilder(advisorFolderPath).append(VISUAL_ADVISOR_FOLDER.substring(1)).toString());
                if (initSoundFilesFolder.exists()) {
                    renamedSoundFileFolder = new File(visualFolderPathRenamed);
                    initSoundFilesFolder.renameTo(renamedSoundFileFolder);
                }
                if (new File(visualFolderPathRenamed).exists()) {
                    try {
                        new File(new StringBuilder(visualFolderPathRenamed).append(PATH_DELIMITER).append(NOMEDIA_FILE_NAME).toString()).createNewFile();
                    } catch (IOException e) {
                        Logging.writeLog(TAG, e.getMessage(), Logging.LOG_DEBUG);
                    }
                }
                // Every sound group the DAO knows is checked, downloaded or not. Groups without a
                // folder are skipped.
                List<DownloadResource> soundFilesGroups = mapApp.getSoundFilesGroupDAO().getAllSoundFilesGroups();
                for (DownloadResource soundFilesGroup : soundFilesGroups) {
                    File currentOldSoundFolder = new File(new StringBuilder(advisorFolderPath).append(soundFilesGroup.getCode()).toString());
                    if (currentOldSoundFolder.exists()) {
                        // rename the old sound folder
                        initSoundFilesFolder = new File(new StringBuilder(advisorFolderPath).append(soundFilesGroup.getCode()).append(PATH_DELIMITER).append(SOUND_FILES_FOLDER).toString());
                        if (initSoundFilesFolder.exists()) {
                            renamedSoundFileFolder = new File(
                                    new StringBuilder(advisorFolderPath).append(soundFilesGroup.getCode()).append(PATH_DELIMITER).append(".").append(SOUND_FILES_FOLDER).toString());
                            initSoundFilesFolder.renameTo(renamedSoundFileFolder);
                            try {
                                nomediaFile = new File(new StringBuilder(renamedSoundFileFolder.getAbsolutePath()).append(PATH_DELIMITER).append(NOMEDIA_FILE_NAME).toString());
                                nomediaFile.createNewFile();
                            } catch (IOException e) {
                                Logging.writeLog(TAG, e.getMessage(), Logging.LOG_DEBUG);
                            }
                        }
                        // Checked again after the rename, so a folder hidden on an earlier run
                        // still gets its .nomedia file.
                        File hiddenOldSoundfilesFolder = new File(
                                new StringBuilder(advisorFolderPath).append(soundFilesGroup.getCode()).append(PATH_DELIMITER).append(".").append(SOUND_FILES_FOLDER).toString());
                        if (hiddenOldSoundfilesFolder.exists()) {
                            // create .nomedia so media players don't index the sounds
                            try {
                                nomediaFile = new File(new StringBuilder(hiddenOldSoundfilesFolder.getAbsolutePath()).append(PATH_DELIMITER).append(NOMEDIA_FILE_NAME).toString());
                                nomediaFile.createNewFile();
                            } catch (IOException e) {
                                Logging.writeLog(TAG, e.getMessage(), Logging.LOG_DEBUG);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Method used in order to request a new maps version from server
     *
     * @param newMapsVersion
     */
    public static void requestNewMapsXMLFromServer(final int newMapsVersion, final Activity currentActivity) {
        // Blocks the calling thread while a MapDataParser runs on a new thread. If the parser
        // reports newer map data, it checks the library's metadata for newMapsVersion and then
        // updates at once, waits for a download already running, or starts the metadata download.
        // The activity is told through finishMapsXMLUpdateOperation when it is a
        // MapWorkflowActivity or DownloadActivity.
        Logging.writeLog(TAG, "Request the maps XML from server !!!", Logging.LOG_DEBUG);
        final MapDataParser mapDataParser = new MapDataParser(false, newMapsVersion, false, false);
        new Thread() {
            public void run() {
                mapDataParser.parse();
            }
        }.start();
        long initialTime = System.currentTimeMillis();
        // Polls on the parser's monitor: one-second waits while parsing, giving up after
        // TIME_OUT_LIMIT (15 s); once parsing ends, 200 ms waits with no limit until the database
        // work finishes. A notify on mapDataParser ends a wait early.
        while (!MapDataParser.allOperationsAreFinished) {
            synchronized (mapDataParser) {
                if (!MapDataParser.parseWasFinished) {
                    if (System.currentTimeMillis() - initialTime >= TIME_OUT_LIMIT) {
                        Logging.writeLog(TAG, "Internet request was stopped => no updates for maps XML were found", Logging.LOG_DEBUG);
                        if (mapDataParser != null) {
                            mapDataParser.closeResources();
                        }
                        // Forcing these static flags ends the loop and makes the code below report
                        // that no update was found.
                        MapDataParser.parseWasFinished = true;
                        MapDataParser.allOperationsAreFinished = true;
                        MapDataParser.mustUpdateExistingMapData = false;
                        break;
                    } else {
                        Logging.writeLog(TAG, "Wait to finish maps XML operations !!!", Logging.LOG_DEBUG);
                        try {
                            mapDataParser.wait(NO_MILLIS_INTO_ONE_SEC);
                        } catch (InterruptedException exception) {
                        }
                    }
                } else {
                    if (!MapDataParser.allOperationsAreFinished) {
                        Logging.writeLog(TAG, "Wait to finish maps database operations !!!", Logging.LOG_DEBUG);
                        try {
                            mapDataParser.wait(200);
                        } catch (InterruptedException exception) {
                        }
                    }
                }
            }
        }
        if (MapDataParser.mustUpdateExistingMapData) {
            Logging.writeLog(TAG, "Maps XML updated => start downloading metadata ; disable loading indicator ", Logging.LOG_DEBUG);
            MapDataParser.mustUpdateExistingMapData = false;
            // update maps version
            if (currentActivity != null) {
                ForeverMapApplication mapApp = (ForeverMapApplication) currentActivity.getApplication();
                ApplicationPreferences appPrefs = mapApp.getApplicationPreferences();
                // -100 stays when no status could be read. That value passes the first test below
                // but matches neither 1 nor 2, so nothing further happens.
                int metaDataResult = -100;
                if (mapApp.getFrameworkMapObject() != null) {
                    try {
                        metaDataResult = mapApp.getFrameworkMapObject().getMetaDataStatus(newMapsVersion);
                    } catch (RuntimeException runtimeException) {
                        Logging.writeLog("ForeverMapUtils", "Exception when executing framework operations = " + runtimeException.getMessage(), Logging.LOG_DEBUG);
                        if (runtimeException.getCause() != null && runtimeException.getCause().toString() != null && runtimeException.getCause().toString().startsWith(
                                LIBRARY_NOT_INITIALIZED_EXCEPTION)) {
                            initializeMapData(currentActivity);
                            if (mapApp.getFrameworkMapObject() != null) {
                                metaDataResult = mapApp.getFrameworkMapObject().getMetaDataStatus(newMapsVersion);
                            }
                        }
                    }
                } else {
                    initializeMapData(currentActivity);
                    if (mapApp.getFrameworkMapObject() != null) {
                        metaDataResult = mapApp.getFrameworkMapObject().getMetaDataStatus(newMapsVersion);
                    }
                }
                // Status 1 leads to an immediate update and 2 to waiting. Status -1 or 0 starts
                // the metadata download, and other values do nothing.
                if (metaDataResult != -1 && metaDataResult != 0) {
                    if (metaDataResult == 1) {
                        // the metadata are downloaded => finish operations
                        Logging.writeLog(TAG, "Metadata for new version is downloaded => try to update to new version...", Logging.LOG_DEBUG);
                        updateMapsVersion(currentActivity, newMapsVersion, false, true);
                    } else if (metaDataResult == 2) {
                        // the metadata are downloading - the current activity must be notified when download is finished
                        Logging.writeLog(TAG, "Metadata for new version is downloading => waiting for finish callback...", Logging.LOG_DEBUG);
                        // metadataIsDownloading records, in saved preferences, that a metadata
                        // download is running for this update.
                        appPrefs.setPreference("metadataIsDownloading", true);
                        appPrefs.savePreferences();
                        if (currentActivity instanceof MapWorkflowActivity) {
                            ((MapWorkflowActivity) currentActivity).finishMapsXMLUpdateOperation(false);
                        } else if (currentActivity instanceof DownloadActivity) {
                            ((DownloadActivity) currentActivity).finishMapsXMLUpdateOperation(false, true);
                        }
                    }
                } else {
                    Logging.writeLog(TAG, "The metadata for new version is not downloaded => start downloading...", Logging.LOG_DEBUG);
                    boolean downloadStarted = false;
                    if (mapApp.getFrameworkMapObject() != null) {
                        try {
                            downloadStarted = mapApp.getFrameworkMapObject().downloadMetaData(newMapsVersion);
                        } catch (RuntimeException runtimeException) {
                            Logging.writeLog("ForeverMapUtils", "Exception when executing framework operations = " + runtimeException.getMessage(), Logging.LOG_DEBUG);
                            if (runtimeException.getCause() != null && runtimeException.getCause().toString() != null && runtimeException.getCause().toString().startsWith(
                                    LIBRARY_NOT_INITIALIZED_EXCEPTION)) {
                                initializeMapData(currentActivity);
                                if (mapApp.getFrameworkMapObject() != null) {
                                    downloadStarted = mapApp.getFrameworkMapObject().downloadMetaData(newMapsVersion);
                                }
                            }
                        }
                    } else {
                        initializeMapData(currentActivity);
                        if (mapApp.getFrameworkMapObject() != null) {
                            downloadStarted = mapApp.getFrameworkMapObject().downloadMetaData(newMapsVersion);
                        }
                    }
                    if (downloadStarted) {
                        appPrefs.setPreference("metadataIsDownloading", true);
                        appPrefs.savePreferences();
                        Logging.writeLog(TAG, "Metadata download has started => waiting for finish callback...", Logging.LOG_DEBUG);
                        currentActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(currentActivity, currentActivity.getResources().getString(R.string.map_overview_download_message), Toast.LENGTH_LONG).show();
                            }
                        });
                        if (currentActivity instanceof MapWorkflowActivity) {
                            ((MapWorkflowActivity) currentActivity).finishMapsXMLUpdateOperation(false);
                        } else if (currentActivity instanceof DownloadActivity) {
                            ((DownloadActivity) currentActivity).finishMapsXMLUpdateOperation(false, true);
                        }
                    } else {
                        // the metadata download has not started => no update is made
                        Logging.writeLog(TAG, "Metadata download has not started => maps version cannot be updated...", Logging.LOG_DEBUG);
                        if (currentActivity instanceof MapWorkflowActivity) {
                            ((MapWorkflowActivity) currentActivity).finishMapsXMLUpdateOperation(true);
                        } else if (currentActivity instanceof DownloadActivity) {
                            ((DownloadActivity) currentActivity).finishMapsXMLUpdateOperation(true, false);
                        }

                    }
                }
            }
        } else {
            // nothing to be done => the state of the download is still not changed
            Logging.writeLog(TAG, "Maps XML was not updated => disable loading indicator !!!", Logging.LOG_DEBUG);
            if (currentActivity instanceof MapWorkflowActivity) {
                ((MapWorkflowActivity) currentActivity).finishMapsXMLUpdateOperation(true);
            } else if (currentActivity instanceof DownloadActivity) {
                ((DownloadActivity) currentActivity).finishMapsXMLUpdateOperation(true, false);
            }
        }
    }

    /**
     * Method used in order to make the update to the new version
     *
     * @param currentActivity The current activity from which this code is called
     * @param newMapsVersion
     */
    public static void updateMapsVersion(final Activity currentActivity, final int newMapsVersion, boolean waitedForMetadata, boolean performUpdateInLibrary) {
        // With performUpdateInLibrary false, the switch is taken as done and the old version is
        // read from the mapVersion preference. Otherwise the library reports the local version and
        // performs the update. On success, old-data removal is flagged, the download and install
        // threads are stopped, and a dialog is shown whose OK deletes old data and queues new
        // downloads. finishMapsXMLUpdateOperation is called only when waitedForMetadata is false.
        boolean mapsUpdated = false;
        int oldVersion = -1;
        ForeverMapApplication mapApp = (ForeverMapApplication) currentActivity.getApplication();
        ApplicationPreferences appPrefs = mapApp.getApplicationPreferences();
        if (!performUpdateInLibrary) {
            oldVersion = (appPrefs.getIntPreference("mapVersion"));
            mapsUpdated = true;
        } else {
            if (mapApp.getFrameworkMapObject() != null) {
                try {
                    oldVersion = mapApp.getFrameworkMapObject().getLocalMapVersion();
                    mapsUpdated = mapApp.getFrameworkMapObject().updateMapsVersion(newMapsVersion);
                } catch (RuntimeException runtimeException) {
                    Logging.writeLog("ForeverMapUtils",
                            "Exception when executing framework operations = " +
                                    runtimeException.getMessage(), Logging.LOG_DEBUG);
                    if (runtimeException.getCause() != null && runtimeException.getCause().toString() != null && runtimeException.getCause().toString()
                            .startsWith(LIBRARY_NOT_INITIALIZED_EXCEPTION)) {
                        initializeMapData(BaseActivity.currentActivity);
                        if (mapApp.getFrameworkMapObject() != null) {
                            oldVersion = mapApp.getFrameworkMapObject().getLocalMapVersion();
                            mapsUpdated = mapApp.getFrameworkMapObject().updateMapsVersion(newMapsVersion);
                        }
                    }
                }
            } else {
                initializeMapData(BaseActivity.currentActivity);
                if (mapApp.getFrameworkMapObject() != null) {
                    oldVersion = mapApp.getFrameworkMapObject().getLocalMapVersion();
                    mapsUpdated = mapApp.getFrameworkMapObject().updateMapsVersion(newMapsVersion);
                }
            }
        }
        // Copied into a final local because the dialog handler below runs later, from the
        // UI-thread runnable.
        final int oldMapsVersion = oldVersion;
        if (mapsUpdated) {
            Logging.writeLog(TAG, "Maps updated: just updated to version = " + newMapsVersion, Logging.LOG_DEBUG);
            MapDAO mapDAO = mapApp.getMapDAO();
            List<DownloadResource> previousMaps = mapDAO.getDataForTheQueuedMaps();
            String message;
            if (previousMaps != null && previousMaps.size() > 0) {
                message = currentActivity.getResources().getString(R.string.download_for_new_maps_started);
            } else {
                message = currentActivity.getResources().getString(R.string.new_maps_version_ready_to_use);
            }
            final String dialogContent = message;
            // Set before the dialog is shown and cleared at the end of
            // deleteOldMapsDataAndStartDownloadForNewOnes, so it stays true until the user
            // confirms.
            ForeverMapUtils.mustRemoveOldMapData = true;
            //if the download and install are running then the threads must be stopped
            if (DownloadActivity.downloadThread != null) {
                DownloadActivity.downloadThread.forceToStop();
            }
            if (DownloadActivity.installThread != null) {
                DownloadActivity.installThread.forceToStop();
            }
            currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final DialogView deleteOldDataDialog = new DialogView();
                    deleteOldDataDialog.createDialog(BaseActivity.currentActivity, (byte) 10, null, dialogContent, new DialogHandler() {
                        @Override
                        public void handleDialog(byte dialogActionType, byte actionID, int... chosenOptions) {
                            // A loading indicator surrounds the deletion. It comes from
                            // BaseActivity or PreferencesBaseActivity, whichever the activity is,
                            // and other activities show none.
                            if (currentActivity instanceof BaseActivity) {
                                ((BaseActivity) currentActivity).showLoadingIndicator(null, currentActivity.getString(R.string.loading_map_data_label));
                            } else if (currentActivity instanceof PreferencesBaseActivity) {
                                ((PreferencesBaseActivity) currentActivity).showLoadingIndicator(null, currentActivity.getString(R.string.loading_map_data_label));
                            }
                            // delete old maps and sound files data and maps version folder and start download for new maps
                            deleteOldMapsDataAndStartDownloadForNewOnes(currentActivity, oldMapsVersion, newMapsVersion);
                            if (currentActivity instanceof DownloadStatusesActivity) {
                                ((DownloadStatusesActivity) currentActivity).refreshData();
                            }
                            if (currentActivity instanceof BaseActivity) {
                                ((BaseActivity) currentActivity).DisableLoadingIndicator();
                            } else if (currentActivity instanceof PreferencesBaseActivity) {
                                ((PreferencesBaseActivity) currentActivity).DisableLoadingIndicator();
                            }
                            deleteOldDataDialog.dismiss();
                            DialogView.deleteOldDataDialog = null;
                        }
                    }, null, null, false, currentActivity.getResources().getString(R.string.ok_label));
                }
            });
            if (!waitedForMetadata) {
                if (currentActivity instanceof MapWorkflowActivity) {
                    ((MapWorkflowActivity) currentActivity).finishMapsXMLUpdateOperation(false);
                } else if (currentActivity instanceof DownloadActivity) {
                    ((DownloadActivity) currentActivity).finishMapsXMLUpdateOperation(false, false);
                }
            }
        } else {
            Logging.writeLog(TAG, "Update to version = " + newMapsVersion + " failed !!!", Logging.LOG_DEBUG);
            if (!waitedForMetadata) {
                if (currentActivity instanceof MapWorkflowActivity) {
                    ((MapWorkflowActivity) currentActivity).finishMapsXMLUpdateOperation(true);
                } else if (currentActivity instanceof DownloadActivity) {
                    ((DownloadActivity) currentActivity).finishMapsXMLUpdateOperation(true, false);
                }
            }
        }
    }

    /**
     * Method used in order to add all the resources queued until this moment to the download queue
     *
     * @param currentActivity
     * @return
     */
    public static boolean prepareDownloadQueue(Activity currentActivity, boolean startInstallThreadIfNeeded, boolean addOnlyMaps) {
        // Rebuilds DownloadActivity.selectedResources from the database: purchased maps plus,
        // unless addOnlyMaps, queued sound groups. Returns true when any resource is in state 1, 2
        // or 4. States 6 and 7 start the install thread when startInstallThreadIfNeeded is set.
        ForeverMapApplication mapApp = (ForeverMapApplication) currentActivity.getApplication();
        MapDAO mapDAO = mapApp.getMapDAO();
        SoundFilesGroupDAO soundFilesGroupDAO = mapApp.getSoundFilesGroupDAO();
        List<DownloadResource> previousQueuedResources = new ArrayList<DownloadResource>();
        List<DownloadResource> previousMaps = mapDAO.getAllPurchasedMaps(false, null);
        if (previousMaps != null) {
            previousQueuedResources.addAll(previousMaps);
        }
        if (!addOnlyMaps) {
            List<DownloadResource> previousSoundFilesGroups = soundFilesGroupDAO.getAllQueuedSoundFilesGroups();
            if (previousSoundFilesGroups != null) {
                previousQueuedResources.addAll(previousSoundFilesGroups);
            }
        }
        boolean mustStartDownload = false;
        boolean mustInstallAResource = false;
        if (previousQueuedResources.size() > 0) {
            // Every queue change happens under the selectedResources lock, which the other
            // queue-building helpers in this class also take.
            synchronized (DownloadActivity.selectedResources) {
                DownloadResource pausedResource = null;
                DownloadResource installingResource = null;
                for (DownloadResource previousQueuedResource : previousQueuedResources) {
                    // When several resources are in state 2 or 4, the last one scanned becomes
                    // pausedResource. In the same way, the last resource in state 7 becomes
                    // installingResource.
                    if (previousQueuedResource.getState() == 4 || previousQueuedResource.getState() == 2) {
                        // re-schedule the corresponding resource
                        pausedResource = previousQueuedResource;
                        ResourcesDownloadThread.isPaused = true;
                        // the download should be started again
                        if (!mustStartDownload) {
                            mustStartDownload = true;
                        }
                    } else if (previousQueuedResource.getState() == 1) {
                        if (!mustStartDownload) {
                            mustStartDownload = true;
                        }
                    } else if (previousQueuedResource.getState() == 6) {
                        if (!mustInstallAResource) {
                            mustInstallAResource = true;
                        }
                    } else if (previousQueuedResource.getState() == 7) {
                        installingResource = previousQueuedResource;
                        if (!mustInstallAResource) {
                            mustInstallAResource = true;
                        }
                    }
                }
                if (pausedResource != null && pausedResource.getDownloadPath() != null) {
                    // A state 2 resource moves to state 4 and its partial file is measured, .skm
                    // for maps and .zip for sound groups, so the stored byte count matches the
                    // disk. A missing file counts as 0 bytes.
                    if (pausedResource.getState() == 2) {
                        pausedResource.setState((byte) 4);
                        long numberOfDownloadedBytes = 0;
                        try {
                            String partialZipFilePath = null;
                            if (pausedResource.getResourceType() == DownloadResource.MAP_RESOURCE) {
                                partialZipFilePath = new StringBuilder(pausedResource.getDownloadPath())
                                        .append(pausedResource.getCode())
                                        .append(".skm").toString();
                            } else {
                                if (pausedResource.getResourceType() == DownloadResource.SOUND_FILE_RESOURCE) {
                                    partialZipFilePath = new StringBuilder(pausedResource.getDownloadPath())
                                            .append(pausedResource.getCode())
                                            .append(".zip").toString();
                                }
                            }
                            if (partialZipFilePath != null) {
                                RandomAccessFile raf = new RandomAccessFile(partialZipFilePath, "r");
                                numberOfDownloadedBytes = raf.length();
                                raf.close();
                            }
                        } catch (FileNotFoundException e) {
                            numberOfDownloadedBytes = 0;
                        } catch (IOException e) {
                            numberOfDownloadedBytes = 0;
                        }
                        pausedResource.setNoDownloadedBytes(numberOfDownloadedBytes);
                        if (pausedResource.getResourceType() == DownloadResource.MAP_RESOURCE) {
                            mapDAO.updateMapState(pausedResource);
                        } else if (pausedResource.getResourceType() == DownloadResource.SOUND_FILE_RESOURCE) {
                            soundFilesGroupDAO.updateSoundFilesGroupState(pausedResource);
                        }
                    }
                    // The paused resource goes to the front of the queue, ahead of everything
                    // appended later.
                    previousQueuedResources.remove(pausedResource);
                    if (!DownloadActivity.selectedResources.contains(pausedResource)) {
                        DownloadActivity.selectedResources.add(0, pausedResource);
                    }
                }
                if (installingResource != null) {
                    Logging.writeLog(TAG, "Installing resource = " + installingResource.getCode(), 0);
                    // check if the ngi and ngi.dat files are present (this means the resource was unzipped)
                    boolean ngiAndNgiDatAreUnzipped = true;
                    // Both code.ngi and code.ngi.dat must exist in the download path for the
                    // resource to count as unpacked. Otherwise it goes back to state 6.
                    String ngiFilePath = new StringBuilder(installingResource.getDownloadPath()).append(installingResource.getCode()).append(".ngi").toString();
                    File ngiFile = new File(ngiFilePath);
                    if (ngiFile != null && ngiFile.exists()) {
                        String ngiDatFilePath = new StringBuilder(installingResource.getDownloadPath()).append(installingResource.getCode()).append(".ngi.dat").toString();
                        File ngiDatFile = new File(ngiDatFilePath);
                        if (ngiDatFile == null || !ngiDatFile.exists()) {
                            ngiAndNgiDatAreUnzipped = false;
                            Logging.writeLog(TAG, "NGI DAT file doesn't exist !!! ; installing resource code = " + installingResource.getCode(), 0);
                        }
                    } else {
                        ngiAndNgiDatAreUnzipped = false;
                        Logging.writeLog(TAG, "NGI file doesn't exist !!! ; installing resource code = " + installingResource.getCode(), 0);
                    }
                    if (installingResource.getResourceType() == DownloadResource.MAP_RESOURCE && ngiAndNgiDatAreUnzipped) {
                        Logging.writeLog(TAG, "Current resource = " + installingResource.getCode() + " is already unzipped !!!", 0);
                        String currentTmpPath = getTemporaryPathForDownloadingResource(BaseActivity.currentActivity.getApplicationContext());
                        int addPackageResult = -1;
                        if (mapApp.getFrameworkMapObject() != null) {
                            try {
                                addPackageResult = mapApp.getFrameworkMapObject().addOfflineMapPackage(installingResource.getDownloadPath(), installingResource.getCode());
                            } catch (RuntimeException runtimeException) {
                                Logging.writeLog("ForeverMapUtils", "Exception when executing framework operations = " + runtimeException.getMessage(), 0);
                                if (runtimeException.getCause() != null && runtimeException.getCause().toString() != null && runtimeException.getCause().toString().startsWith(
                                        LIBRARY_NOT_INITIALIZED_EXCEPTION)) {
                                    initializeMapData(BaseActivity.currentActivity);
                                    if (mapApp.getFrameworkMapObject() != null) {
                                        addPackageResult = mapApp.getFrameworkMapObject().addOfflineMapPackage(installingResource.getDownloadPath(), installingResource.getCode());
                                    }
                                }
                            }
                        } else {
                            initializeMapData(BaseActivity.currentActivity);
                            if (mapApp.getFrameworkMapObject() != null) {
                                addPackageResult = mapApp.getFrameworkMapObject().addOfflineMapPackage(installingResource.getDownloadPath(), installingResource.getCode());
                            }
                        }
                        Logging.writeLog(TAG, "Downloaded packages added with the result code " + addPackageResult, 0);
                        // Any of bits 2, 4 or 8 (mask 14) counts as failure. Result 1 gives 1 & 14
                        // = 0 and state 3. Result 6 gives 6 & 14 = 6 and state 0. The initial -1
                        // has every bit set and also counts as failure.
                        if ((addPackageResult & (2 | 4 | 8)) == 0) {
                            installingResource.setState((byte) 3);
                            if (mapDAO != null) {
                                mapDAO.updateMapState(installingResource);
                            }
                            // If storage changed since the download, the stored download path is
                            // switched to the current temp path.
                            if (currentTmpPath != null && installingResource.getDownloadPath() != null && !currentTmpPath.equals(installingResource.getDownloadPath())) {
                                Logging.writeLog(TAG, "The download path is different by install path, because the storage was changed => change the download path to install path", 0);
                                //try to update the download path
                                installingResource.setDownloadPath(currentTmpPath);
                                if (mapDAO != null) {
                                    mapDAO.updateMapDownloadPath(installingResource.getCode(), currentTmpPath);
                                }
                            } else {
                                Logging.writeLog(TAG, "The download path is the same with install path", 0);
                            }

                            Logging.writeLog(TAG, "The " + installingResource.getName() + " was successfully downloaded and installed by our NG component.", 3);
                        } else {
                            installingResource.setState((byte) 0);
                            if (mapDAO != null) {
                                mapDAO.updateMapState(installingResource);
                            }
                            Logging.writeLog(TAG, "The " + installingResource.getCode() + " map couldn't be installed by our NG component, although it was download.", 3);
                        }
                        try {
                            String filePath = new StringBuilder(installingResource.getDownloadPath()).append(installingResource.getCode()).append(".zip").toString();
                            // The zip is removed by a separate rm -r process whose outcome is not
                            // awaited. Only a failure to start it is logged.
                            String deleteCmd = "rm -r " + filePath;
                            Runtime runtime = Runtime.getRuntime();
                            runtime.exec(deleteCmd);
                            Logging.writeLog(TAG, "The resource zip was successfully removed !!!", 0);
                        } catch (IOException e) {
                            Logging.writeLog(TAG, "The resource zip couldn't be removed !!!", 0);
                        }
                    } else {
                        Logging.writeLog(TAG, "Retry unzip for resource = " + installingResource.getCode(), 0);
                        installingResource.setState((byte) 6);
                        if (installingResource.getResourceType() == DownloadResource.MAP_RESOURCE) {
                            mapDAO.updateMapState(installingResource);
                        } else if (installingResource.getResourceType() == DownloadResource.SOUND_FILE_RESOURCE) {
                            soundFilesGroupDAO.updateSoundFilesGroupState(installingResource);
                        }
                    }
                }
                // The remaining resources are ordered by DownloadOrderComparator and appended
                // without duplicates, after the paused one.
                Collections.sort(previousQueuedResources, new DownloadOrderComparator());
                for (DownloadResource resource : previousQueuedResources) {
                    if (!DownloadActivity.selectedResources.contains(resource)) {
                        DownloadActivity.selectedResources.add(resource);
                    }
                }
            }
            // The install thread starts only when asked and when some resource is in state 6 or 7.
            if (startInstallThreadIfNeeded && mustInstallAResource) {
                DownloadActivity.installThread = new ResourcesInstallThread();
                DownloadActivity.installThread.start();
            }
        }
        return mustStartDownload;
    }

    /**
     * Method used in order to request a new sounds version from server
     */
    private static void requestSoundsXmlFromServer() {
        // Same blocking poll as the maps XML request, but with a 5 s parse limit and 100 ms waits
        // for database work. On timeout, the parser is closed and every update flag is cleared.
        Logging.writeLog(TAG, "Request the sounds XML from server started !!!", Logging.LOG_DEBUG);
        final SoundDataParser soundDataParser = new SoundDataParser(false, false);
        new Thread() {
            public void run() {
                soundDataParser.parse();
            }
        }.start();
        long initialTime = System.currentTimeMillis();
        while (!SoundDataParser.allOperationsAreFinished) {
            synchronized (soundDataParser) {
                if (!SoundDataParser.parseWasFinished) {
                    if (System.currentTimeMillis() - initialTime >= (5 * NO_MILLIS_INTO_ONE_SEC)) {
                        Logging.writeLog(TAG, "Internet request was stopped => no updates for sounds XML were found", Logging.LOG_DEBUG);
                        if (soundDataParser != null) {
                            soundDataParser.closeResources();
                        }
                        SoundDataParser.mustUpdateExistingSoundFilesData = false;
                        SoundDataParser.atLeastOneQueuedSoundFileWasUpdated = false;
                        SoundDataParser.parseWasFinished = true;
                        SoundDataParser.allOperationsAreFinished = true;
                        break;
                    } else {
                        Logging.writeLog(TAG, "Wait to finish sounds XML parsing operation !!!", Logging.LOG_DEBUG);
                        try {
                            soundDataParser.wait(NO_MILLIS_INTO_ONE_SEC);
                        } catch (InterruptedException exception) {
                        }
                    }
                } else {
                    if (!SoundDataParser.allOperationsAreFinished) {
                        Logging.writeLog(TAG, "Wait to finish sounds database operations !!!", Logging.LOG_DEBUG);
                        try {
                            soundDataParser.wait(100);
                        } catch (InterruptedException exception) {
                        }
                    }
                }
            }
        }
        Logging.writeLog(TAG, "Request the sounds XML from server finished !!!", Logging.LOG_DEBUG);
    }

    /**
     * Method used in order to notify for sounds updates
     *
     * @param currentActivity
     */
    public static void requestForSoundsUpdates(final Activity currentActivity) {
        // On a LanguageChooseActivity, clears waitingToUpdate and shows a loading indicator first.
        // Then it runs the blocking sounds request on a new thread and calls notifySoundsUpdated
        // from that same thread.
        if (currentActivity instanceof LanguageChooseActivity) {
            LanguageChooseActivity.waitingToUpdate = false;
            ((LanguageChooseActivity) currentActivity).showLoadingIndicator(null, currentActivity.getResources().getString(R.string.checking_updates_for_soundfiles));
        }
        new Thread(new Runnable() {
            public void run() {
                ForeverMapUtils.requestSoundsXmlFromServer();
                if (currentActivity instanceof LanguageChooseActivity) {
                    ((LanguageChooseActivity) currentActivity).notifySoundsUpdated();
                }
            }
        }).start();
    }

    /**
     * Method used in order to obtain the country code for the provided location, the SIM card, the network or the current locale
     *
     * @param ctx
     * @param location
     * @return the country code
     */
    public static String getCountryCodeIfIsNull(Context ctx, SKPosition location) {
        // Tries three sources in order: reverse geocoding of location when internet is available,
        // then the SIM or network country, then the configured locale, each normalized by
        // getProperCountryCode. Example: no location and SIM country de gives DE; no SIM and
        // locale en_US gives US; locale en gives GB.
        String countryIso = null;
        countryIso = getCountryCodeFromLastKnowPosition(ctx, location, countryIso);
        if (countryIso == null || countryIso.equals("")) {
            countryIso = getCountryCodeFromNetworkOrSim(countryIso);
            if (countryIso != null && !countryIso.equals("")) {
                countryIso = getProperCountryCode(countryIso);
            } else {
                String currentLocaleCountryCode = BaseActivity.currentActivity.getResources().getConfiguration().locale.toString();
                countryIso = getProperCountryCode(currentLocaleCountryCode);
            }
        }
        return countryIso;
    }

    /**
     * Method used in order to get the country code from the SIM card or Network information
     *
     * @param countryIso Variable used in order to retrieve the country code
     * @return
     */
    private static String getCountryCodeFromNetworkOrSim(String countryIso) {
        TelephonyManager tm = (TelephonyManager) BaseActivity.currentActivity.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            // The SIM country wins whenever it is non-null. The network country is read only when
            // it is null.
            if (tm.getSimCountryIso() != null) {
                countryIso = tm.getSimCountryIso();
            } else {
                countryIso = tm.getNetworkCountryIso();
            }
        }
        countryIso = getProperCountryCode(countryIso);
        return countryIso;
    }

    /**
     * Method used in order to get the country code from the last known user position
     *
     * @param ctx         The context
     * @param location    The last know user location
     * @param countryIso  Variable used in order to retrieve the country code
     * @return
     */
    private static String getCountryCodeFromLastKnowPosition(Context ctx, SKPosition location, String countryIso) {
        if (NetworkUtils.isInternetAvailable(BaseActivity.currentActivity)) {
            if (location != null) {
                Geocoder geoCoder = new Geocoder(ctx);
                List<Address> matches = null;
                try {
                    matches = geoCoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Only one geocoder result is requested and used. A failed lookup leaves
                // countryIso as it was.
                Address bestMatch = (matches == null || matches.isEmpty() ? null : matches.get(0));
                if (bestMatch != null) {
                    countryIso = getProperCountryCode(bestMatch.getCountryCode());
                }
            }
        }
        countryIso = getProperCountryCode(countryIso);
        return countryIso;
    }

    /**
     * Normalizes a locale or ISO string. Text after an underscore is taken, so de_AT gives AT. A
     * bare en gives GB. Everything is upper-cased, so fr gives FR. Null passes through unchanged.
     */
    private static String getProperCountryCode(String countryIso) {
        if (countryIso != null) {
            String firstLanguage = countryIso;
            if (countryIso.contains("_")) {
                firstLanguage = countryIso.split("_")[1];
            }
            if (firstLanguage.equals("en")) {
                firstLanguage = "GB";
            }
            firstLanguage = firstLanguage.toUpperCase();
            countryIso = firstLanguage;
        }
        return countryIso;
    }

    /**
     * Method used in order to request speedcams manually
     */
    public static void requestSpeedCamsManually(Context context, boolean onlyMobileSpeedcams) {
        // Mobile cameras refresh only when purchased and speedCamAlertEnabled is 0: a live thread
        // is woken through notify, otherwise a new one is started. Unless onlyMobileSpeedcams is
        // set, and provided no fixed thread is alive, the fixed request time is zeroed so the
        // seven-day rule is bypassed, and checkForFixSpeedCamsRequest runs.
        ForeverMapApplication foreverMapApp = (ForeverMapApplication) context.getApplicationContext();
        ApplicationPreferences appPrefs = foreverMapApp.getApplicationPreferences();
        if (appPrefs.getBooleanPreference("mobileSpeedcamPurchased")) {
            if (appPrefs.getIntPreference("speedCamAlertEnabled") == 0) {
                if (mobileSpeedCamsThread != null && mobileSpeedCamsThread.isAlive()) {
                    if (mobileSpeedCamsThread.isAlive()) {
                        synchronized (mobileSpeedCamsThread) {
                            mobileSpeedCamsThread.notify();
                        }
                    }
                } else {
                    ForeverMapUtils.stopMobileSpeedCamsDownloadThread();
                    ForeverMapUtils.requestMobileSpeedCams(BaseActivity.currentActivity);
                }
            }
        }
        if (!onlyMobileSpeedcams) {
            if (fixSpeedCamsThread == null || !fixSpeedCamsThread.isAlive()) {
                ForeverMapApplication mapApp = (ForeverMapApplication) context.getApplicationContext();
                ApplicationPreferences preferences = mapApp.getApplicationPreferences();
                preferences.setPreference("lastFixedSpeedCamsRequestTime", 0L);
                preferences.savePreferences();
                ForeverMapUtils.stopFixedSpeedCamsDownloadThread();
                ForeverMapUtils.checkForFixSpeedCamsRequest(BaseActivity.currentActivity);
            }
        }
    }

    /**
     * Method used in order to set the custom crashlytics keys
     *
     * @param preferences The application preferences
     */
    public static void setCrashlyticsKeys(ApplicationPreferences preferences) {
        // Copies preference values, storage paths and the last position into crash-report custom
        // keys, so later reports carry them. Each call overwrites the previous values.
        Crashlytics.setBool("networkConnectivityStatusEnabled", preferences.getBooleanPreference("networkConnectivityStatusEnabled"));
        if (BaseActivity.lastUserPosition != null) {
            Crashlytics.setDouble("Current GPS position latitude", BaseActivity.lastUserPosition.getLatitude());
            Crashlytics.setDouble("Current GPS position longitude", BaseActivity.lastUserPosition.getLongitude());
        }
        Crashlytics.setInt("routingType", preferences.getIntPreference("routingType"));
        Crashlytics.setInt("mapVersion", preferences.getIntPreference("mapVersion"));
        Crashlytics.setInt("usageNumber", preferences.getIntPreference("usageNumber"));
        Crashlytics.setBool("firstRun", preferences.getBooleanPreference("firstRun"));
        Crashlytics.setString("selectedLanguage", preferences.getStringPreference("selectedLanguage"));
        Crashlytics.setString("freeMapCode", preferences.getStringPreference("freeMapCode"));
        Crashlytics.setString("username", preferences.getStringPreference("username"));
        Crashlytics.setString("deviceTypeChoosen", preferences.getStringPreference("deviceTypeChoosen"));
        Crashlytics.setString("soundFilesVersion", preferences.getStringPreference("soundFilesVersion"));
        Crashlytics.setBool("autoNight", preferences.getBooleanPreference("autoNight"));
        Crashlytics.setString("mapStyles", preferences.getStringPreference("mapStyles"));
        Crashlytics.setInt("speedCamAlertEnabled", preferences.getIntPreference("speedCamAlertEnabled"));
        Crashlytics.setBool("mobileSpeedcamPurchased", preferences.getBooleanPreference("mobileSpeedcamPurchased"));
        Crashlytics.setString("mapStoragePath", preferences.getStringPreference("mapStoragePath"));
        Crashlytics.setInt("downloadStep", preferences.getIntPreference("downloadStep"));
        Crashlytics.setString("appVersion", preferences.getStringPreference("appVersion"));
        Crashlytics.setBool("DON'T KEEP ACTIVITIES ACTIVATED", ForeverMapApplication.isDestroyActivitySettingOn);
        Crashlytics.setString("currentMapStoragePath", preferences.getStringPreference("currentMapStoragePath"));
        Crashlytics.setString("chosenStoragePath", preferences.getStringPreference("chosenStoragePath"));
        Crashlytics.setInt("chosenStorageType", preferences.getIntPreference("chosenStorageType"));
    }

    /**
     * Method used in order to convert a SKPlace to a Place instance
     *
     * @param place The SKPlace instance
     * @return the equivalent place
     */
    public static Place convertToPlace(SKPlace place) {
        // Copies the SKPlace fields one by one, turning a category id of -1 into 0. checkName runs
        // last, after every field is set.
        Place currentPlace = new Place();
        currentPlace.setName(place.getName());
        currentPlace.setAddress(place.getAddress());
        currentPlace.setCategoryID(place.getCategoryID() != -1 ? place.getCategoryID() : 0);
        currentPlace.setLatitude(place.getLatitude());
        currentPlace.setLongitude(place.getLongitude());
        currentPlace.setIsPoi(place.isPoi());
        currentPlace.setMercatorX(place.getMercatorX());
        currentPlace.setMercatorY(place.getMercatorY());
        currentPlace.setPlaceId(place.getPlaceId());
        currentPlace.setPriority(place.getPriority());
        currentPlace.setParentId(place.getParentId());
        currentPlace.setParentCode(place.getParentCode());
        currentPlace.checkName();
        return currentPlace;
    }

    /**
     * Builds SKMapsInitSettings from preferences and storage, initializes the SKMaps singleton
     * with the developer key, and stores it on the application. Every library retry path in this
     * class ends here. chosenStoragePath must already be set, and BaseActivity.currentActivity
     * supplies the app name and version.
     */
    public static void initializeMapData(Activity currentActivity) {
        // initialize the maps framework
        if (!"production".equals("production")) {
            SKLogging.writeLogsToFile(Environment.getExternalStorageDirectory() + "/ZentatecNavigationAppLogs.log");
            SKLogging.enableLogs(true);
        }

        SKMaps mapsInstance = SKMaps.getInstance();
        SKMapsInitSettings skMapSettings = new SKMapsInitSettings();
        ForeverMapApplication mapApp = (ForeverMapApplication) currentActivity.getApplication();
        ApplicationPreferences appPrefs = mapApp.getApplicationPreferences();

        // => set the external sources where the core dump file can be saved
        String[] mountedStorages = ForeverMapUtils.availableStorageChecking();
        File rootLogsFile;
        // Core dumps go under slot 0 of availableStorageChecking, otherwise slot 2, otherwise the
        // app's internal files folder, each with the NavigationLogs sub-path appended and created
        // when missing.
        if (mountedStorages != null && mountedStorages.length > 0 && (mountedStorages[0] != null || mountedStorages[2] != null)) {
            if (mountedStorages[0] != null) {
                rootLogsFile = new File(mountedStorages[0] + "/ForeverMapTrial/NavigationLogs");
            } else {
                rootLogsFile = new File(mountedStorages[2] + "/ForeverMapTrial/NavigationLogs");
            }
        } else {
            rootLogsFile = new File(currentActivity.getFilesDir().getPath() + "/ForeverMapTrial/NavigationLogs");
        }
        if (rootLogsFile != null) {
            if (!rootLogsFile.exists())
                rootLogsFile.mkdirs();

            SKLogging.writeLog(TAG, "Core dump paths " + rootLogsFile.getAbsolutePath(), 0);
            skMapSettings.setCoreDumpPath(rootLogsFile.getAbsolutePath() + "/");
        }

        // Styles 8 and 9 are registered as the fast-switch pair. The starting style comes from
        // getMapStyle, ignoring speed-cam proximity.
        SKMapViewStyle dayStyle = new SKMapViewStyle(CustomMapOperations.getMapStyleFilesFolderPath(getFullTexturesPath(currentActivity), (byte) 8),
                CustomMapOperations.getStyleFileName((byte) 8));
        SKMapViewStyle nightStyle = new SKMapViewStyle(CustomMapOperations.getMapStyleFilesFolderPath(getFullTexturesPath(currentActivity), (byte) 9),
                CustomMapOperations.getStyleFileName((byte) 9));
        List<SKMapViewStyle> fastSwitchStyles = new ArrayList<SKMapViewStyle>();
        fastSwitchStyles.add(dayStyle);
        fastSwitchStyles.add(nightStyle);
        skMapSettings.setFastSwitchMapStyles(fastSwitchStyles);
        // The same path getFullTexturesPath builds, written out here. It throws when
        // chosenStoragePath is null, because a StringBuilder cannot start from null.
        skMapSettings.setMapResourcesPath(new StringBuilder(appPrefs.getStringPreference("chosenStoragePath")).append(PATH_DELIMITER).append(ForeverMapUtils.TEXTURES_FOLDER).append(PATH_DELIMITER).toString());
        byte currentStyle = ForeverMapUtils.getMapStyle(appPrefs, false);
        skMapSettings.setCurrentMapViewStyle(new SKMapViewStyle(CustomMapOperations.getMapStyleFilesFolderPath(getFullTexturesPath(currentActivity), currentStyle),
                CustomMapOperations.getStyleFileName(currentStyle)));

        // A missing mapStoragePath is repaired from chosenStoragePath, and the routing and advisor
        // files are copied again before the maps path is handed to the library.
        if (getFirstMapsFolderPath(currentActivity) == null) {
            //populate files
            Logging.writeLog("ForeverMapUtils", "Maps storage path is null, but shoudn't be => reinitialize it and also copy again the advisor and routing folders", 0);
            StorageHandler.selectedStorageType = StorageHandler.selectedStorageTypeForTextures;
            appPrefs.setPreference("mapStoragePath", appPrefs.getStringPreference("chosenStoragePath"));
            appPrefs.setPreference("chosenStorageType", StorageHandler.selectedStorageType);
            appPrefs.savePreferences();
            mapApp.addNGStorage(0, StorageHandler.selectedStorageType);
            ForeverMapUtils.populateFiles(currentActivity);
        }

        skMapSettings.setMapsPath(getFirstMapsFolderPath(currentActivity));
        skMapSettings.setReadOnlyMapsPath("");

        SKAdvisorSettings advisorSettings = new SKAdvisorSettings();
        advisorSettings.setLanguage(appPrefs.getStringPreference("selectedLanguage"));
        advisorSettings.setResourcePath(ForeverMapUtils.getAdvisorFolderPath(currentActivity));
        skMapSettings.setAdvisorSettings(advisorSettings);
        skMapSettings.setOnlineMode(NetworkUtils.isApplicationInOnlineStatus(currentActivity));
        skMapSettings.setCacheLimit(getMapDataCacheLimit(currentActivity));

        SKMapInternationalizationSettings mapsInternationalization = new SKMapInternationalizationSettings();
        // Primary and fallback come from the selected language: de gives 2 and 1, and English
        // gives 1 and 2.
        byte primaryLanguage = getPrimaryLanguage(currentActivity);
        byte fallbackLanguage = getFallbackLanguage(primaryLanguage);
        Logging.writeLog(TAG, "Primary language code = " + primaryLanguage + " ; fallback language code = " + fallbackLanguage, 0);
        mapsInternationalization.setPrimaryLanguage(primaryLanguage);
        mapsInternationalization.setFallbackLanguage(fallbackLanguage);
        setMapInternationalizationProperties(currentActivity, mapsInternationalization);
        skMapSettings.setMapInternationalizationSettings(mapsInternationalization);

        SKAppInfo appInfo = new SKAppInfo();
        if ("trial".equals("trial")) {
            appInfo.setAppName(BaseActivity.currentActivity.getResources().getString(R.string.app_name_trial));
        } else {
            appInfo.setAppName(BaseActivity.currentActivity.getResources().getString(R.string.app_name));
        }
        try {
            appInfo.setAppVersion(BaseActivity.currentActivity.getPackageManager().getPackageInfo(BaseActivity.currentActivity.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        skMapSettings.setAppInfo(appInfo);

        // The library is initialized only after every setting is filled. The application then
        // holds this singleton for all later calls.
        mapsInstance.initializeSKMaps(skMapSettings, HTTPRequest.getInstance().getDevKey());
        mapApp.setFrameworkMapObject(mapsInstance);
        Logging.writeLog(TAG, "Map data is initialized", 0);
    }

    /**
     * Method used in order to obtain the primary language corresponding to the current selected language
     *
     * @param currentActivity The current activity, from which this code is called
     * @return the primary language code for the current language
     */
    public static byte getPrimaryLanguage(Activity currentActivity) {
        // Maps selectedLanguage case-insensitively: de 2, fr 3, it 4, es 5, ru 6, tr 7. English,
        // any other code or no selection give 1.
        byte primaryLanguage = 1;
        ForeverMapApplication mappApp = (ForeverMapApplication) currentActivity.getApplication();
        String currentLanguage = mappApp.getApplicationPreferences().getStringPreference("selectedLanguage");
        if (currentLanguage != null) {
            if (!currentLanguage.equalsIgnoreCase(ForeverMapUtils.ENGLISH_LANGUAGE_CODE) && !currentLanguage.equals(ForeverMapUtils.ENGLISH_US_LANGUAGE_CODE)) {
                if (currentLanguage.equalsIgnoreCase(ForeverMapUtils.GERMAN_LANGUAGE_CODE)) {
                    primaryLanguage = 2;
                } else if (currentLanguage.equalsIgnoreCase(ForeverMapUtils.ITALIAN_LANGUAGE_CODE)) {
                    primaryLanguage = 4;
                } else if (currentLanguage.equalsIgnoreCase(ForeverMapUtils.FRENCH_LANGUAGE_CODE)) {
                    primaryLanguage = 3;
                } else if (currentLanguage.equalsIgnoreCase(ForeverMapUtils.SPANISH_LANGUAGE_CODE)) {
                    primaryLanguage = 5;
                } else if (currentLanguage.equalsIgnoreCase(ForeverMapUtils.RUSSIAN_LANGUAGE_CODE)) {
                    primaryLanguage = 6;
                } else if (currentLanguage.equalsIgnoreCase(ForeverMapUtils.TURKISH_LANGUAGE_CODE)) {
                    primaryLanguage = 7;
                }
            }
        }
        return primaryLanguage;
    }

    /**
     * Method used in order to obtain the fall-back language corresponding to the primary language that is the current language
     *
     * @param primaryLanguage The primary language int value
     * @return The fall-back language int value
     */
    public static byte getFallbackLanguage(byte primaryLanguage) {
        // An English primary (1) falls back to 2 and every other primary to 1, so primary and
        // fallback always differ.
        return (primaryLanguage == 1) ? (byte) 2 : (byte) 1;
    }

    /**
     * Method used in order to check if the application language is used for map internationalization
     *
     * @param currentActivity
     * @return True if the application language is used for map internationalization, false otherwise
     */
    public static boolean isApplicationLanguageUsedForInternationalization(Activity currentActivity) {
        // True for exactly the eight language codes getPrimaryLanguage recognizes, compared
        // case-insensitively. False when no language is selected.
        ForeverMapApplication mappApp = (ForeverMapApplication) currentActivity.getApplication();
        String currentLanguage = mappApp.getApplicationPreferences().getStringPreference("selectedLanguage");
        if (currentLanguage != null) {
            if (currentLanguage.equalsIgnoreCase(ForeverMapUtils.ENGLISH_LANGUAGE_CODE) || currentLanguage.equalsIgnoreCase(ForeverMapUtils.ENGLISH_US_LANGUAGE_CODE) ||
                    currentLanguage.equalsIgnoreCase(ForeverMapUtils.GERMAN_LANGUAGE_CODE) || currentLanguage.equalsIgnoreCase(ForeverMapUtils.ITALIAN_LANGUAGE_CODE) ||
                    currentLanguage.equalsIgnoreCase(ForeverMapUtils.FRENCH_LANGUAGE_CODE) || currentLanguage.equalsIgnoreCase(ForeverMapUtils.SPANISH_LANGUAGE_CODE) ||
                    currentLanguage.equalsIgnoreCase(ForeverMapUtils.RUSSIAN_LANGUAGE_CODE) || currentLanguage.equalsIgnoreCase(ForeverMapUtils.TURKISH_LANGUAGE_CODE)) {
                return true;
            }
        }
        return false;
    }

    private static void setMapInternationalizationProperties(Activity activity, SKMapInternationalizationSettings mapsInternationalization) {
        // get map naming option form preferences
        ForeverMapApplication mappApp = (ForeverMapApplication) activity.getApplication();
        // Each mapNaming value sets a first and second label option and whether both labels and
        // the transliteration backup are shown. Values outside 1 to 5 leave the settings'
        // defaults.
        int mapNaming = mappApp.getApplicationPreferences().getIntPreference("mapNaming");
        switch (mapNaming) {
        case ForeverMapUtils.LOCAL_NAMING:
            mapsInternationalization.setFirstLabelOption((byte) 1);
            mapsInternationalization.setSecondLabelOption((byte) 0);
            mapsInternationalization.setShowBothLabels(false);
            mapsInternationalization.setBackupTranslit(false);
            break;
        case ForeverMapUtils.INTERNATIONAL_OR_TRANSLITERATED_NAMING:
            mapsInternationalization.setFirstLabelOption((byte) 3);
            mapsInternationalization.setSecondLabelOption((byte) 2);
            mapsInternationalization.setShowBothLabels(false);
            mapsInternationalization.setBackupTranslit(false);
            break;
        case ForeverMapUtils.INTERNATIONAL_OR_LOCAL_NAMING:
            mapsInternationalization.setFirstLabelOption((byte) 3);
            mapsInternationalization.setSecondLabelOption((byte) 1);
            mapsInternationalization.setShowBothLabels(false);
            mapsInternationalization.setBackupTranslit(false);
            break;
        case ForeverMapUtils.LOCAL_AND_INTERNATIONAL_NAMINGS:
            mapsInternationalization.setFirstLabelOption((byte) 1);
            mapsInternationalization.setSecondLabelOption((byte) 3);
            mapsInternationalization.setShowBothLabels(true);
            mapsInternationalization.setBackupTranslit(true);
            break;
        case ForeverMapUtils.TRANSLITERATED_AND_INTERNATIONAL_NAMINGS:
            mapsInternationalization.setFirstLabelOption((byte) 2);
            mapsInternationalization.setSecondLabelOption((byte) 3);
            mapsInternationalization.setShowBothLabels(true);
            mapsInternationalization.setBackupTranslit(false);
            break;
        default:
            break;
        }
    }

    /**
     * Applies the same language and label choices that initializeMapData uses to an existing
     * SKMaps object, without reinitializing it.
     */
    public static void setMapInternationalization(Activity activity, SKMaps mapsFrameworkObject) {
        // get the primary and the fallback language to be used
        SKMapInternationalizationSettings mapsInternationalization = new SKMapInternationalizationSettings();
        byte primaryLanguage = getPrimaryLanguage(activity);
        byte fallbackLanguage = getFallbackLanguage(primaryLanguage);
        Logging.writeLog(TAG, "Map internationalization ; Primary language code = " + primaryLanguage + " ; fallback language code = " + fallbackLanguage, Logging.LOG_DEBUG);
        mapsInternationalization.setPrimaryLanguage(primaryLanguage);
        mapsInternationalization.setFallbackLanguage(getFallbackLanguage(primaryLanguage));
        // set map labels rendered properties
        setMapInternationalizationProperties(activity, mapsInternationalization);
        Logging.writeLog(TAG, "Map internationalization ; first label = " + mapsInternationalization.getFirstLabelOption() + " ; second label = " + mapsInternationalization.getSecondLabelOption(),
                Logging.LOG_DEBUG);
        mapsFrameworkObject.setMapInternationalization(mapsInternationalization);
    }

    /**
     * Method used in order to convert a list of SKPlace instances to Place instances
     *
     * @param places          The SKPlace instances
     * @param currentActivity
     * @param centre          The position from which the distances are computed
     * @return
     */
    public static ArrayList<Place> convertToPlaces(List<SKPlace> places, Activity currentActivity, SKPosition centre) {
        // Skips null entries. Each place is converted, given its distance from centre, the
        // independent-marker zoom level and any extra info, and completed with Mercator
        // coordinates. centre must not be null.
        ArrayList<Place> receivedPlaces = new ArrayList<Place>();
        for (SKPlace place : places) {
            if (place != null) {
                Place currentPlace = ForeverMapUtils.convertToPlace(place);
                currentPlace.setDestinationIsPoint(true);
                currentPlace.setDistance(ComputingDistance.distanceBetween(place.getLongitude(), place.getLatitude(), centre.getLongitude(), centre.getLatitude()));
                currentPlace.setZoomLevel(CustomMapOperations.ZOOM_LEVEL_INDEPENDENT_MARKERS);
                currentPlace.setTripAdvisorExtraInfo(place.getTripAdvisorExtraInfo());
                // The external address is taken from the extra info's one-line address only when
                // that info exists.
                if (currentPlace.getTripAdvisorExtraInfo() != null) {
                    currentPlace.setExternalAddress(currentPlace.getTripAdvisorExtraInfo().getOneLineAddress());
                }
                currentPlace.setFoursquareExtraInfo(place.getFoursquareExtraInfo());
                currentPlace.addMercatorCoordinates((ForeverMapApplication) currentActivity.getApplicationContext());
                receivedPlaces.add(currentPlace);
            }
        }
        return receivedPlaces;
    }

    /**
     * Method used in order to download the sound file for the selected language (if that was not already downloaded)
     *
     *
     */
    public static boolean downloadSoundFileForCurrentLanguage(Activity currentActivity, boolean checkSoundFilesBeforeDownload) {
        // With checkSoundFilesBeforeDownload, the selected language's sound group is queued only
        // when no sound group is queued yet; without it, always. A group in state 0 moves to 1 and
        // is saved, it joins the queue unless already there, and a download thread starts when
        // none is alive. Returns whether the queue step ran. The group for the selected language
        // must exist.
        boolean mustDownloadFile = false;
        SoundFilesGroupDAO soundFilesGroupDAO = ((ForeverMapApplication) currentActivity.getApplicationContext()).getSoundFilesGroupDAO();
        //the default sound files will be downloaded only if no sound files groups are queued
        if (checkSoundFilesBeforeDownload) {
            List<String> queuedSoundFilesGroupsCodes = soundFilesGroupDAO.getAllQueuedSoundFilesGroupsCodes();
            if (queuedSoundFilesGroupsCodes == null || queuedSoundFilesGroupsCodes.size() == 0) {
                mustDownloadFile = true;
            }
        } else {
            mustDownloadFile = true;
        }
        if (mustDownloadFile) {
            synchronized (DownloadActivity.selectedResources) {
                DownloadResource soundFilesGroupForSelectedLanguage = soundFilesGroupDAO
                        .getSoundFilesGroupByCode(((ForeverMapApplication) currentActivity.getApplicationContext()).getSelectedLanguage());
                if (!(DownloadActivity.selectedResources.contains(soundFilesGroupForSelectedLanguage))) {
                    if (soundFilesGroupForSelectedLanguage.getState() == 0) {
                        soundFilesGroupForSelectedLanguage.setState((byte) 1);
                        soundFilesGroupDAO.updateSoundFilesGroupState(soundFilesGroupForSelectedLanguage);
                    }
                    Logging.writeLog(TAG, "Start download for default sound file = " + soundFilesGroupForSelectedLanguage.getCode(), Logging.LOG_DEBUG);
                    DownloadActivity.selectedResources.add(soundFilesGroupForSelectedLanguage);
                }
                if (DownloadActivity.downloadThread == null || !DownloadActivity.downloadThread.isAlive()) {
                    ResourcesDownloadThread.lastInternetConnectionStartTime = System.currentTimeMillis();
                    DownloadActivity.downloadThread = new ResourcesDownloadThread();
                    DownloadActivity.downloadThread.start();
                }
            }
        }
        return mustDownloadFile;
    }

    /**
     * Method used in order to update the application icons flags
     *
     * @param currentActivity
     */
    public static void updateFlagsForApplicationIcons(Activity currentActivity) {
        ForeverMapApplication application = ((ForeverMapApplication) currentActivity.getApplication());
        MapDAO mapDAO = application.getMapDAO();
        List<String> allMapsCodes = mapDAO.getAllMapsCodes();
        if (allMapsCodes != null) {
            Map<String, Integer> mapsFlagsIdentifiers = new HashMap<String, Integer>();
            String identifierName;
            int flagIdentifier;
            for (String currentCode : allMapsCodes) {
                // The resource name uses the first two letters of the code, lower-cased, so code
                // DE gives icon_flag_big_de. getIdentifier returns 0 for a missing drawable, and 0
                // is stored as is. Codes must have at least two characters.
                identifierName = "icon_flag_big_" + currentCode.toLowerCase().substring(0, 2);

                flagIdentifier = BaseActivity.currentActivity.getResources().getIdentifier(identifierName, "drawable", BaseActivity.currentActivity.getPackageName());
                mapsFlagsIdentifiers.put(currentCode, flagIdentifier);
            }
            mapDAO.updateMapsFlags(mapsFlagsIdentifiers);
        }
    }

    /**
     * Method used in order to delete the old data installed from the current device + start the download for new maps
     *
     * @param currentActivity
     * @param oldMapsVersion
     * @param newMapsVersion
     */
    private static void deleteOldMapsDataAndStartDownloadForNewOnes(Activity currentActivity, int oldMapsVersion, int newMapsVersion) {
        // Runs when the update dialog is confirmed. Resets the map tables, requeues sound groups,
        // adds the language's default group when no sound group is queued, appends queued maps,
        // saves newMapsVersion as mapVersion, and restarts the download and install threads when
        // the queue is not empty.
        ForeverMapApplication mapApp = (ForeverMapApplication) currentActivity.getApplication();
        ApplicationPreferences appPrefs = mapApp.getApplicationPreferences();
        List<DownloadResource> queuedResources = new ArrayList<DownloadResource>();
        List<String> queuedMapsCodes = new ArrayList<String>();
        List<String> downloadedMapsPaths = new ArrayList<String>();
        MapDAO mapDAO = mapApp.getMapDAO();
        SoundFilesGroupDAO soundFilesGroupDAO = mapApp.getSoundFilesGroupDAO();
        synchronized (DownloadActivity.selectedResources) {
            if (!"trial".equals("trial")) {
                List<DownloadResource> previousMaps = mapDAO.getDataForTheQueuedMaps();
                if (previousMaps != null && previousMaps.size() > 0) {
                    for (DownloadResource previousMap : previousMaps) {
                        Logging.writeLog(TAG, "Map with name = " + previousMap.getCode() + " must be downloaded again !!!", 0);
                        queuedMapsCodes.add(previousMap.getCode());
                        if (previousMap.getDownloadPath() != null) {
                            if (!previousMap.getDownloadPath().equals("") && !downloadedMapsPaths.contains(previousMap.getDownloadPath())) {
                                downloadedMapsPaths.add(previousMap.getDownloadPath());
                            }
                        }
                    }
                }
            }
            // Runs before the queue is rebuilt. getAllQueuedMaps further down reads the tables
            // after this reset.
            mapDAO.updateMapsTablesAfterMapsUpdate();
            if (!"trial".equals("trial")) {
                mapDAO.updateStatesForMultipleMaps(queuedMapsCodes, "State", 1);
                synchronized (ForeverMapUtils.class) {
                    // release storage if necessary
                    String path = ForeverMapUtils.getTemporaryPathForDownloadingResource(currentActivity.getApplicationContext());
                    if (path != null) {
                        Logging.writeLog(TAG, "The temp folder is searched on the location that the user has selected", 0);
                        File file = new File(path);
                        if (file.exists()) {
                            Logging.writeLog(TAG, "The temp folder is cleared", 0);
                            // delete old data
                            FileUtils.deleteFile(file);
                            file.mkdir();
                        }
                    }
                }

                //delete maps folders
                File oldVersionMapsFolder = null;
                for (String mapDownloadPath : downloadedMapsPaths) {
                    String reducedPath = mapDownloadPath.substring(0, mapDownloadPath.indexOf(MAP_TEMP_FOLDER));
                    String mapsFolderPath = new StringBuilder(reducedPath).append(MAP_PACKS_FOLDER).append(PATH_DELIMITER).append(MAPS_VERSION_FOLDER).append(oldMapsVersion).append(
                            PACKAGE_VERSION_FOLDER).toString();
                    oldVersionMapsFolder = new File(mapsFolderPath);
                    if (oldVersionMapsFolder != null && oldVersionMapsFolder.exists()) {
                        Logging.writeLog(TAG, "Try to delete the file " + oldVersionMapsFolder.getAbsolutePath(), 0);
                        String deleteCmd = "rm -r " + mapsFolderPath;
                        Runtime runtime = Runtime.getRuntime();
                        try {
                            runtime.exec(deleteCmd);
                            Logging.writeLog(TAG, "The old maps version folder was removed", 0);
                        } catch (IOException e) {
                            Logging.writeLog(TAG, "The old maps version folder couldn't be removed", 0);
                        }
                    }
                }
                // delete the offline packages of the old maps version from the library
                deleteAllMapsOfVersion(mapApp, oldMapsVersion);
            }
            boolean hasANotDownloadedSoundResource = false;
            String zipFilePath;
            File zipFile;
            // Sound groups in state 7, 6, 3 or 1 are kept, with 7 moved back to 6 and saved.
            // Groups in state 2 or 4 with a download path lose their zip and restart at state 1
            // with zero bytes. Any sound group at all, whatever its state, sets
            // hasANotDownloadedSoundResource.
            for (DownloadResource resource : DownloadActivity.selectedResources) {
                if (resource.getResourceType() == DownloadResource.SOUND_FILE_RESOURCE) {
                    hasANotDownloadedSoundResource = true;
                    if (resource.getState() == 7 ||
                            resource.getState() == 6 ||
                            resource.getState() == 3 ||
                            resource.getState() == 1) {
                        //update the state of the resource
                        if (resource.getState() == 7) {
                            resource.setState((byte) 6);
                            soundFilesGroupDAO.updateSoundFilesGroupState(resource);
                        }
                        queuedResources.add(resource);
                    }
                    if (resource.getState() == 4 || resource.getState() == 2) {
                        //the zip must be removed, the state modified and the downloaded bytes set to 0
                        if (resource.getDownloadPath() != null) {
                            zipFilePath = new StringBuilder(resource.getDownloadPath())
                                    .append(resource.getCode()).append(".zip").toString();
                            zipFile = new File(zipFilePath);
                            if (zipFile.exists()) {
                                Logging.writeLog(TAG, "The zip file for " + resource.getCode() + " is cleared", 0);
                                FileUtils.deleteFile(zipFile);
                            }
                            resource.setState((byte) 1);
                            resource.setNoDownloadedBytes(0L);
                            resource.setDownloadedBytesInLastConnection(0L);
                            soundFilesGroupDAO.updateSoundFilesGroupState(resource);
                            queuedResources.add(resource);
                        }
                    }
                }
            }

            // The queue is rebuilt from scratch: cleared here, then refilled with the kept sound
            // groups and the queued maps.
            DownloadActivity.selectedResources.clear();
            if (!hasANotDownloadedSoundResource) {
                //the default sound file will be downloaded
                DownloadResource soundFilesGroupForSelectedLanguage = soundFilesGroupDAO.getSoundFilesGroupByCode(mapApp.getSelectedLanguage());
                if (soundFilesGroupForSelectedLanguage.getState() == 0) {
                    soundFilesGroupForSelectedLanguage.setState((byte) 1);
                    soundFilesGroupDAO.updateSoundFilesGroupState(soundFilesGroupForSelectedLanguage);
                }
                Logging.writeLog(TAG, "Add default sound file to download queue => code = " + soundFilesGroupForSelectedLanguage.getCode() + " ; state = " + soundFilesGroupForSelectedLanguage
                        .getState(), 0);
                DownloadActivity.selectedResources.add(soundFilesGroupForSelectedLanguage);
            }
            List<DownloadResource> queuedMaps = mapDAO.getAllQueuedMaps();
            if (queuedMaps != null) {
                queuedResources.addAll(queuedMaps);
            }
            DownloadActivity.selectedResources.addAll(queuedResources);
            // The cached country, continent and city lists are dropped from the application.
            mapApp.setCountriesList(null);
            mapApp.setContinents(null);
            mapApp.setCitiesList(null);

            appPrefs.setPreference("mapVersion", newMapsVersion);

            appPrefs.setPreference("mapUpdateNeeded", false);
            appPrefs.savePreferences();

            // The old threads are asked to stop before new ones start on the rebuilt queue.
            if (DownloadActivity.downloadThread != null) {
                DownloadActivity.downloadThread.forceToStop();
            }
            if (DownloadActivity.installThread != null) {
                DownloadActivity.installThread.forceToStop();
            }
            if (DownloadActivity.selectedResources.size() > 0) {
                Logging.writeLog(TAG, "Start the download of new resources, if there are some uninstalled in download queue !!!", 0);
                ResourcesDownloadThread.isPaused = false;
                ResourcesDownloadThread.lastInternetConnectionStartTime = System.currentTimeMillis();
                DownloadActivity.downloadThread = new ResourcesDownloadThread();
                DownloadActivity.downloadThread.start();
                DownloadActivity.installThread = new ResourcesInstallThread();
                DownloadActivity.installThread.start();
            }

            ForeverMapUtils.mustRemoveOldMapData = false;
        }
    }

    /**
     * Method used in order to delete all the maps with the corresponding maps version
     *
     * @param mapApp
     * @param oldMapsVersion
     */
    private static void deleteAllMapsOfVersion(ForeverMapApplication mapApp, int oldMapsVersion) {
        // Removes the library's offline packages for oldMapsVersion, initializing the library and
        // retrying once when needed.
        if (mapApp.getFrameworkMapObject() != null) {
            try {
                mapApp.getFrameworkMapObject().deleteAllOfflinePackages(oldMapsVersion);
            } catch (RuntimeException runtimeException) {
                Logging.writeLog("ForeverMapUtils", "Exception when executing framework operations = " + runtimeException.getMessage(), Logging.LOG_DEBUG);
                if (runtimeException.getCause() != null && runtimeException.getCause().toString() != null && runtimeException.getCause().toString().startsWith(
                        LIBRARY_NOT_INITIALIZED_EXCEPTION)) {
                    initializeMapData(BaseActivity.currentActivity);
                    if (mapApp.getFrameworkMapObject() != null) {
                        mapApp.getFrameworkMapObject().deleteAllOfflinePackages(oldMapsVersion);
                    }
                }
            }
        } else {
            initializeMapData(BaseActivity.currentActivity);
            if (mapApp.getFrameworkMapObject() != null) {
                mapApp.getFrameworkMapObject().deleteAllOfflinePackages(oldMapsVersion);
            }
        }
    }

    public static void setProxyData() {
        // Reads the current proxy through NetworkUtils and passes it to the library, with the same
        // initialize-and-retry handling as the other library calls.
        String proxyData = NetworkUtils.getProxy();
        // set proxy data in the library
        ForeverMapApplication mapApp = (ForeverMapApplication) BaseActivity.currentActivity.getApplication();
        if (mapApp.getFrameworkMapObject() != null) {
            try {
                setProxy(proxyData, mapApp.getFrameworkMapObject());
            } catch (RuntimeException runtimeException) {
                Logging.writeLog("ForeverMapUtils", "Exception when executing framework operations = " + runtimeException.getMessage(), Logging.LOG_DEBUG);
                if (runtimeException.getCause() != null && runtimeException.getCause().toString() != null && runtimeException.getCause().toString().startsWith(
                        LIBRARY_NOT_INITIALIZED_EXCEPTION)) {
                    ForeverMapUtils.initializeMapData(BaseActivity.currentActivity);
                    if (mapApp.getFrameworkMapObject() != null) {
                        setProxy(proxyData, mapApp.getFrameworkMapObject());
                    }
                }
            }
        } else {
            ForeverMapUtils.initializeMapData(BaseActivity.currentActivity);
            if (mapApp.getFrameworkMapObject() != null) {
                setProxy(proxyData, mapApp.getFrameworkMapObject());
            }
        }
    }

    /**
     * Configure the native component with current proxy data
     */
    private static void setProxy(String proxyData, SKMaps frameworkMapObject) {
        // null disables the proxy. Otherwise a host:port value is split on the colon and the port
        // parsed, so a value ending in :8080 sets port 8080. A value without a numeric port makes
        // the index or Integer.parseInt throw.
        if (proxyData == null) {
            Logging.writeLog(TAG, "connectivity event: no proxy detected", 3);
            frameworkMapObject.enableProxy(false);
        } else {
            Logging.writeLog(TAG, "connectivity event: detected proxy is " + proxyData, 3);
            String[] proxyDataSplit = proxyData.split(":");
            frameworkMapObject.enableProxy(true);
            frameworkMapObject.setProxy(proxyDataSplit[0], Integer.parseInt(proxyDataSplit[1]));
        }
    }

    public static boolean isAppInDebugMode() {
        return "purchase".equals("debug") || "production".equals("test");
    }

    /**
     * Method used in order to get the current sound files status
     *
     * @return the sound files status
     */
    public static byte getCurrentSoundFilesStatus() {
        // State of the selected language's sound group, or 0 when no group exists for that
        // language.
        SoundFilesGroupDAO soundFilesGroupDAO = ((ForeverMapApplication) BaseActivity.currentActivity.getApplication()).getSoundFilesGroupDAO();
        DownloadResource currentSoundFilesGroup = soundFilesGroupDAO
                .getSoundFilesGroupByCode(((ForeverMapApplication) BaseActivity.currentActivity.getApplicationContext()).getSelectedLanguage());
        return currentSoundFilesGroup != null ? currentSoundFilesGroup.getState() : (byte) 0;
    }

    /**
     * Method used in copying the routing and advisory files
     *
     * @param context
     */
    public static void populateFiles(Activity context) {
        // Empties the temp download folder, then rebuilds the routing and advisor folders. All
        // three steps depend on the map storage preferences being set.
        String path = ForeverMapUtils.getTemporaryPathForDownloadingResource(context);
        // delete old temporally folder in order to remove the old data
        if (path != null) {
            File file = new File(path);
            if (file.exists()) {
                FileUtils.deleteFile(file);
            }
            file.mkdirs();
        }
        // copy routing files
        ForeverMapUtils.prepareRouteFolder(context);
        // copy advisor files
        ForeverMapUtils.prepareAdvisorFolder(context);
    }
}
