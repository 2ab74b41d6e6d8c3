package com.zentatec.forevermapngtrial.application;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateFormat;

import com.zentatec.forevermapngtrial.util.ForeverMapUtils;

/**
 * Wraps the private preferences file PREFS_NAME. Setters only buffer changes in a shared editor,
 * and nothing reaches the file or the getters until savePreferences commits.
 */
public class ApplicationPreferences {

    /**
     * The name of the file where the preferences will be stored.
     */
    public static final String PREFS_NAME = "parkingPrefs";

    /**
     * Static, so every instance writes into the same pending edit, and a savePreferences call from
     * any instance commits what all of them buffered. It is created once, from the prefs of the
     * first instance that needs it.
     */
    private static SharedPreferences.Editor prefsEditor;

    private Context context;

    private SharedPreferences prefs;

    /**
     * The context must be set before the defaults run. initPreferences opens the file through
     * getContext, and the defaults read the display size and the clock setting from it.
     */
    public ApplicationPreferences(Context context) {

        setContext(context);
        setDefaultPreferences();
    }

    /**
     * Sets the default value for each preference.
     */
    private void setDefaultPreferences() {

        // A missing flag reads as false, so this block runs on the first construction only. Once
        // committed it never runs again, so a key added here later is not written for existing
        // installs and its getter returns the type default.
        if (!getBooleanPreference(PreferenceTypes.K_PREFS_INITIALIZED)) {
            // The flag is buffered with the defaults and committed with them at the end. If that
            // commit never happens, the whole block runs again next time.
            setPreference(PreferenceTypes.K_PREFS_INITIALIZED, PreferenceTypes.ON);
            // Screens smaller than 3.85 inches start in fullscreen.
            if (ForeverMapUtils.getDisplaySizeInches(context) < 3.85)
                setPreference(PreferenceTypes.K_DISPLAY_FULLSCREEN, PreferenceTypes.ON);
            else
                setPreference(PreferenceTypes.K_DISPLAY_FULLSCREEN, PreferenceTypes.OFF);
            setPreference(PreferenceTypes.K_ALLOW_KEEP_SCREEN_ON, PreferenceTypes.ON);
            setPreference(PreferenceTypes.K_ALLOW_SCREEN_CAPTURES, PreferenceTypes.OFF);
            setPreference(PreferenceTypes.K_ZOOM_BUTTONS, PreferenceTypes.ON);
            setPreference(PreferenceTypes.K_CONNECTIVITY_STATUS_ENABLED, PreferenceTypes.ON);
            setPreference(PreferenceTypes.K_WIFI_LOCATION_WARNING, PreferenceTypes.ON);
            // 1000 lies outside any valid latitude or longitude, so it can mark that no position
            // has been stored yet.
            setPreference(PreferenceTypes.K_LAST_USER_LATITUDE,
                    PreferenceTypes.DEF_LAST_USER_LATITUDE);
            setPreference(PreferenceTypes.K_LAST_USER_LONGITUDE,
                    PreferenceTypes.DEF_LAST_USER_LONGITUDE);
            // Stored as a String ("0"), so reading it with getIntPreference would throw
            // ClassCastException.
            setPreference(PreferenceTypes.K_DISTANCE_UNIT, PreferenceTypes.DEF_DISTANCE_UNIT);
            setPreference(PreferenceTypes.K_LOCAL_SEARCH_DISTANCE_VALUE, 1);
            setPreference(PreferenceTypes.K_CATEGORY_DISTANCE_VALUE, 1);
            setPreference(PreferenceTypes.K_TRIPADVISOR_DISTANCE_VALUE, 1);
            setPreference(PreferenceTypes.K_FOURSQUARE_DISTANCE_VALUE, 1);
            setPreference(PreferenceTypes.K_USER_POSITION_ACCURACY, 70.0f);
            // This byte default widens to the int overload, so it is stored with putInt and read
            // back with getIntPreference. The same holds for the other byte defaults below.
            setPreference(PreferenceTypes.K_ROUTING_TYPE_VALUE,
                    PreferenceTypes.DEF_ROUTING_MODE);
            setPreference(PreferenceTypes.K_ADDRESS_COUNTRY, "");
            // A null String makes the editor remove the key, so these and the other null defaults
            // read back as null through getStringPreference.
            setPreference(PreferenceTypes.K_ADDRESS_CITY, null);
            setPreference(PreferenceTypes.K_ADDRESS_STREET, null);
            setPreference(PreferenceTypes.K_ADDRESS_STREET_NO, null);
            setPreference(PreferenceTypes.K_ADDRESS_STATE, null);
            setPreference(PreferenceTypes.K_MAP_VERSION, PreferenceTypes.DEF_MAP_VERSION);
            setPreference(PreferenceTypes.K_SEARCH_CENTER, null);
            setPreference(PreferenceTypes.K_CATEGORY_SEARCH_CENTER, null);
            setPreference(PreferenceTypes.K_CATEGORY_SEARCH_SELECTED_CATEGORY, 1);
            setPreference(PreferenceTypes.K_USAGE_NUMBER, PreferenceTypes.DEF_USAGE_NUMBER);
            setPreference(PreferenceTypes.K_MAX_MAP_CACHE_SIZE,
                    PreferenceTypes.DEF_MAX_MAP_CACHE_SIZE);
            setPreference(PreferenceTypes.K_CLEAR_MAP_CACHE,
                    PreferenceTypes.DEF_CLEAR_CACHE_VALUE);
            // Float.MAX_VALUE can mark that no coordinate search has been stored.
            setPreference(PreferenceTypes.K_COORDINATE_SEARCH_LAST_LATITUDE,
                    Float.MAX_VALUE);
            setPreference(PreferenceTypes.K_COORDINATE_SEARCH_LAST_LONGITUDE,
                    Float.MAX_VALUE);
            setPreference(PreferenceTypes.K_TURNABLE_MAP, PreferenceTypes.ON);
            setPreference(PreferenceTypes.K_X_MAX_BOUNDING_BOX, 0.0f);
            setPreference(PreferenceTypes.K_Y_MAX_BOUNDING_BOX, 0.0f);
            setPreference(PreferenceTypes.K_X_MIN_BOUNDING_BOX, 0.0f);
            setPreference(PreferenceTypes.K_Y_MIN_BOUNDING_BOX, 0.0f);
            setPreference(PreferenceTypes.DEBUG_FPS, PreferenceTypes.OFF);
            setPreference(PreferenceTypes.DEBUG_FRAMEWORK_POSITION, PreferenceTypes.OFF);
            setPreference(PreferenceTypes.DEBUG_ZOOM, PreferenceTypes.OFF);
            setPreference(PreferenceTypes.DEBUG_SPEED_CAM_INFO, PreferenceTypes.OFF);
            setPreference(PreferenceTypes.DEBUG_FREE_DRIVE_INFO, PreferenceTypes.OFF);
            setPreference(PreferenceTypes.DEBUG_ACCURACY, PreferenceTypes.OFF);
            setPreference(PreferenceTypes.K_PREVIOUS_USER, "");
            setPreference(PreferenceTypes.K_AMAZON_APPSTORE_OFFSET, PreferenceTypes.DEF_AMAZON_APPSTORE_OFFSET);
            setPreference(PreferenceTypes.K_WORLD_PRICE, PreferenceTypes.DEF_WORLD_PRICE);
            setPreference(PreferenceTypes.K_FIRST_RUN, PreferenceTypes.ON);
            setPreference(PreferenceTypes.K_WORLD_STATE, 5);
            // 100 * 1024 = 102400.
            setPreference(PreferenceTypes.LAST_DOWNLOAD_SPEED, 100 * 1024);
            setPreference(PreferenceTypes.K_MAP_PURCHASE_STARTED, PreferenceTypes.OFF);
            setPreference(PreferenceTypes.K_LAST_PURCHASED_MAP, "");
            setPreference(PreferenceTypes.K_RESTORE_STARTED, PreferenceTypes.OFF);
            setPreference(PreferenceTypes.K_MAPS_UPDATE_NEEDED, PreferenceTypes.OFF);
            setPreference(PreferenceTypes.K_SELECTED_LANGUAGE, "en");
            setPreference(PreferenceTypes.K_FREE_MAP_CODE, "");
            setPreference(PreferenceTypes.K_USER_ID, -1);
            setPreference(PreferenceTypes.K_LAST_SYNC_USER_ID, -1);
            setPreference(PreferenceTypes.K_SESSION_ID, "");
            setPreference(PreferenceTypes.K_USERNAME, "");
            setPreference(PreferenceTypes.K_PASSWORD, "");
            setPreference(PreferenceTypes.K_DEVICE_TYPE_CHOOSEN, null);
            setPreference(PreferenceTypes.K_SHOW_BILLING_UNAVAILABLE, true);
            setPreference(PreferenceTypes.K_SOUND_FILES_VERSION, PreferenceTypes.DEF_SOUND_FILES_VERSION);
            setPreference(PreferenceTypes.K_MAP_MODE_AUTO_NIGHT, PreferenceTypes.OFF);
            setPreference(PreferenceTypes.K_MAP_STYLES, PreferenceTypes.DAY_MAP_STYLE); // can be dark or day
            // Copies the system 24-hour setting once, at first run. Later changes to the system
            // setting are not picked up here.
            setPreference(PreferenceTypes.K_TIME_FORMAT, DateFormat.is24HourFormat(context));
            setPreference(PreferenceTypes.K_SCALE, PreferenceTypes.OFF);
            setPreference(PreferenceTypes.K_TRIAL_APPLICATION_EXPIRED, PreferenceTypes.OFF);
            setPreference(PreferenceTypes.K_TRIAL_APPLICATION_REGISTERED, PreferenceTypes.OFF);
            setPreference(PreferenceTypes.K_EXPIRED_APPLICATION_USAGE_NUMBER, 0);
            setPreference(PreferenceTypes.K_AUDIO_OUTPUT, PreferenceTypes.DEF_AUDIO_OUTPUT);
            setPreference(PreferenceTypes.K_NAVIGATION_BACKGROUND_MODE, PreferenceTypes.ON);
            setPreference(PreferenceTypes.USER_HOME_PLACE, null);
            setPreference(PreferenceTypes.USER_WORK_PLACE, null);
            setPreference(PreferenceTypes.K_FCD_ENABLED, PreferenceTypes.ON);
            setPreference(PreferenceTypes.DEBUG_NAVIGATION_TYPE,
                    PreferenceTypes.DEF_NAVIGATION_TYPE);
            setPreference(PreferenceTypes.K_NAVIGATION_SPEED_BUTTONS_TYPE, PreferenceTypes.OFF);
            setPreference(PreferenceTypes.K_NAVIGATION_DEBUG_POSITIONS, PreferenceTypes.OFF);
            setPreference(PreferenceTypes.K_RECORD_NAVIGATION_POSITIONS, PreferenceTypes.OFF);
            setPreference(PreferenceTypes.K_SHOW_MISSING_SOUND_FILE, PreferenceTypes.OFF);
            setPreference(PreferenceTypes.K_SHOW_FCD_TRIP_ID, PreferenceTypes.OFF);
            setPreference(PreferenceTypes.K_SHOW_STREET_NAMES_AS_POPUPS, PreferenceTypes.ON);
            setPreference(PreferenceTypes.K_ROUTE_PROFILE_FOR_NAVIGATION,
                    PreferenceTypes.DEF_ROUTING_TYPE_FOR_NAVIGATION);
            setPreference(PreferenceTypes.K_AVOID_TOLL_ROADS, PreferenceTypes.OFF);
            setPreference(PreferenceTypes.K_AVOID_HIGHWAYS, PreferenceTypes.OFF);
            setPreference(PreferenceTypes.K_MAP_DISPLAY_IN_NAVIGATION,
                    PreferenceTypes.DEF_MAP_DISPLAY_IN_NAVIGATION);
            setPreference(PreferenceTypes.K_IN_TOWN, 5);
            setPreference(PreferenceTypes.K_OUT_OF_TOWN, 5);
            // The 0L literal selects the long overload, so this key must be read with
            // getLongPreference; getIntPreference would throw ClassCastException.
            setPreference(PreferenceTypes.LAST_FIXED_SPEED_CAMS_REQUEST_TIME, 0L);
            // Stored as the int 1, not a boolean, so getBooleanPreference would throw
            // ClassCastException on it.
            setPreference(PreferenceTypes.K_SPEEDCAM_ALERT_ENABLED, 1);
            setPreference(PreferenceTypes.K_MOBILE_SPEEDCAM_PURCHASED, PreferenceTypes.OFF);
            setPreference(PreferenceTypes.K_LAST_BLOG_VIEW_DATE, null);
            setPreference(PreferenceTypes.K_LAST_BLOG_DATE, null);
            setPreference(PreferenceTypes.K_LAST_DE_BLOG_VIEW_DATE, null);
            setPreference(PreferenceTypes.K_LAST_DE_BLOG_DATE, null);
            setPreference(PreferenceTypes.K_PLAY_ADVICES_IN_PHONE_CALLS, PreferenceTypes.OFF);
            setPreference(PreferenceTypes.K_SPEEDCAMS_AVAILABLE, PreferenceTypes.ON);
            setPreference(PreferenceTypes.K_LAST_STATIC_SPEEDCAMS_UPDATE, 0L);
            setPreference(PreferenceTypes.K_LAST_MOBILE_SPEEDCAMS_UPDATE, 0L);
            setPreference(PreferenceTypes.K_TRIP_ADVISOR_SEARCH_CENTER, null);
            setPreference(PreferenceTypes.K_TRIP_ADVISOR_SORT_ORDER, 1);
            setPreference(PreferenceTypes.K_CATEGORY_LOCAL_SORT_ORDER, 1);
            setPreference(PreferenceTypes.K_FOURSQUARE_SORT_ORDER, 0);
            setPreference(PreferenceTypes.K_SHOW_PURCHASE_PUSHERS_POPUP, PreferenceTypes.ON);
            setPreference(PreferenceTypes.K_AVOID_FERRIES, PreferenceTypes.OFF);
            setPreference(PreferenceTypes.DEBUG_REAL_POSITION, PreferenceTypes.OFF);
            setPreference(PreferenceTypes.K_MAP_NAMING, 2);
            setPreference(PreferenceTypes.K_DOWNLOAD_STEP, 1);
            setPreference(PreferenceTypes.K_USE_GOOGLE_LOCATION_SERVICES, PreferenceTypes.OFF);
            setPreference(PreferenceTypes.K_FORCE_FIXED_SPEEDCAMS_DOWNLOAD, PreferenceTypes.OFF);
            // One commit writes the flag and every default together.
            savePreferences();
        }
    }

    /**
     * Initializes preferences and their editor.
     */
    private void initPreferences() {

        // Both fields are created lazily. The constructor's first getBooleanPreference call gets
        // here, so prefs and the editor exist after construction.
        if (prefs == null) {
            prefs = getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        }
        if (prefsEditor == null) {
            prefsEditor = prefs.edit();
        }
    }

    /**
     * Sets the preferences of type String with value given as parameter.
     *
     * @param key   - The key of the preference.
     * @param value - The value of the preference.
     */
    public void setPreference(final String key, final String value) {

        // Buffered only; call savePreferences to persist.
        initPreferences();
        prefsEditor.putString(key, value);
    }

    /**
     * Sets the preferences of type int with the value given as parameter.
     *
     * @param key   - The key of the preference.
     * @param value - The value of the preference.
     */
    public void setPreference(final String key, final int value) {

        initPreferences();
        prefsEditor.putInt(key, value);
    }

    /**
     * Sets the preferences of type long with the value given as parameter.
     *
     * @param key   - The key of the preference.
     * @param value - The value of the preference.
     */
    public void setPreference(final String key, final long value) {

        initPreferences();
        prefsEditor.putLong(key, value);
    }

    /**
     * Sets the preferences of type float with the value given as parameter.
     *
     * @param key   - The key of the preference.
     * @param value - The value of the preference.
     */
    public void setPreference(final String key, final float value) {

        initPreferences();
        prefsEditor.putFloat(key, value);
    }

    /**
     * Sets the preferences of type boolean with the value given as parameter.
     *
     * @param key   - The key of the preference.
     * @param value - The value of the preference.
     */
    public void setPreference(final String key, final boolean value) {

        initPreferences();
        prefsEditor.putBoolean(key, value);
    }

    /**
     * Stores the preferences to the file.
     */
    public void savePreferences() {

        // all changes are commited at the end of the editing, so that the
        // callers don't need to deal directly with SharedPreferences.Editor
        initPreferences();
        // commit writes synchronously on the calling thread, and its result is ignored.
        prefsEditor.commit();
    }

    /**
     * Removes the setting for the given key.
     */
    public void removePreference(String key) {

        // Relies on the editor the constructor already created. The removal is applied at the next
        // commit. Removals are applied before puts, so setting the same key again before
        // committing keeps the new value.
        prefsEditor.remove(key);
    }

    /**
     * Returns the preference for the given key as a String.
     * Note that the preferences could be initially saved as integers, so that we
     * have to take care of the type.
     */
    public String getStringPreference(String key) {

        // A missing key returns null.
        String result = null;

        initPreferences();
        try {
            result = prefs.getString(key, null);
        } catch (ClassCastException classCastException) {
            // An int stored under the key comes back as its decimal text, so a stored 5 becomes
            // "5". Other stored types still throw ClassCastException from getInt.
            result = String.valueOf(prefs.getInt(key, 0));
        }
        return result;
    }

    /**
     * Returns the int preference for the given key.
     */
    public int getIntPreference(String key) {

        initPreferences();
        // A missing key returns 0, and a value stored with another type throws ClassCastException.
        // The long, float and boolean getters follow the same rule with their own zero or false
        // defaults.
        return prefs.getInt(key, 0);
    }

    /**
     * Returns the long preference for the given key.
     */
    public long getLongPreference(String key) {

        initPreferences();
        return prefs.getLong(key, 0L);
    }

    /**
     * Returns the float preference for the given key.
     */
    public float getFloatPreference(String key) {

        initPreferences();
        return prefs.getFloat(key, 0.0f);
    }

    /**
     * Returns the boolean preference for the given key.
     */
    public boolean getBooleanPreference(String key) {

        initPreferences();
        // The false default for a missing key is what makes the first-run check in
        // setDefaultPreferences work.
        return prefs.getBoolean(key, false);
    }

    /**
     * Checks whether the preferences contains a specific key.
     */
    public boolean contains(String key) {

        // Sees committed values only; keys set but not yet saved are not reported.
        return prefs.contains(key);
    }

    public Context getContext() {
        return context;
    }

    /**
     * Does not reopen prefs, so the file opened with the first context stays in use.
     */
    public void setContext(Context context) {
        this.context = context;
    }

}
