/*
 * Builds the settings screen from a preference layout and binds each entry to the app's own
 * preference store. When the live map can be reached it also pushes changes straight into it.
 * onCreate looks up every preference by key, seeds the checkboxes from stored values and attaches
 * listeners that save each toggle at once. List-style entries instead open
 * CustomPreferenceListActivity with an integer code in the "custom" extra. onResume refreshes
 * every summary from the store, reconciles the selected map storage with SKStorageManager,
 * reapplies the window flags and resets the activity stack with this screen as its only entry. Map
 * changes that can't be applied right away are queued as byte codes in
 * ForeverMapApplication.connectActivitiesToMapActions.
 */
package com.zentatec.forevermapngtrial.ui.activity;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceCategory;
import android.text.ClipboardManager;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.Toast;

import com.zentatec.fcd.FCDTripRecorder;
import com.zentatec.forevermapngtrial.R;
import com.zentatec.forevermapngtrial.application.ForeverMapApplication;
import com.zentatec.forevermapngtrial.http.download.ResourcesDownloadThread;
import com.zentatec.forevermapngtrial.map.CustomMapOperations;
import com.zentatec.forevermapngtrial.model.StorageItem;
import com.zentatec.forevermapngtrial.ui.custom.view.DialogHandler;
import com.zentatec.forevermapngtrial.ui.custom.view.DialogView;
import com.zentatec.forevermapngtrial.ui.navigation.NavigationWorkflow;
import com.zentatec.forevermapngtrial.util.ForeverMapUtils;
import com.zentatec.forevermapngtrial.util.Logging;
import com.zentatec.forevermapngtrial.util.ShakeListener;
import com.zentatec.forevermapngtrial.util.StorageHandler;
import com.zentatec.forevermapngtrial.util.StringUtils;
import com.zentatec.ngx.SKStorageManager;
import com.zentatec.ngx.map.SKMapViewStyle;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Build preferences
 */
public class PreferencesActivity extends PreferencesBaseActivity {


    /**
     * Codes 0 to 10 are sent in the "custom" extra to CustomPreferenceListActivity, each from one
     * click listener in onCreate. Giving two keys the same number would make both entries send the
     * same code.
     */
    public static final int IN_TOWN_OVERSPEED_BUFFERS = 0;


    public static final int OUT_TOWN_OVERSPEED_BUFFERS = 1;

    /**
     * Sent by the distance unit entry; the value picked there is read back in onResume through the
     * "distanceUnit" key and turned into one of three labels.
     */
    public static final int DISTANCE_UNIT = 2;


    public static final int ROUTE_PROFILE = 3;


    public static final int MAP_DISPLAY = 4;


    /**
     * Sent by the clear map cache entry, whose summary setCacheSize rewrites on each resume.
     */
    public static final int DELETE_CACHE = 5;


    public static final int MAX_MAP_CACHE = 6;


    /**
     * Sent by the storage selection entry; the storage picked there is registered with
     * SKStorageManager in onResume.
     */
    public static final int SELECT_STORAGE = 7;


    public static final int MAP_STYLES = 8;

    public static final int SPEEDCAM_ALERT = 9;

    public static final int MAP_NAMING = 10;

    /**
     * Its summary is the raw stored "mapDisplayInNavigation" string, set in onResume; clicking it
     * opens the MAP_DISPLAY list.
     */
    private Preference mapDisplayPref;


    /**
     * Looked up on every device, but it stays in the application category only when the display is
     * larger than 3.85 inches. On smaller screens it is removed and its listener is never
     * attached.
     */
    private CheckBoxPreference fullScreenPref;


    private CheckBoxPreference keepScreenOnPref;


    /**
     * Map rotation toggle. Its listener updates the live map view and, when the map can't be
     * driven directly, queues CONNECT_MAP_ROTATE_MODE_TO_MAP.
     */
    private CheckBoxPreference turnableMap;


    private CheckBoxPreference wifiLocationWarningPref;


    private CheckBoxPreference navigationBackgroundPref;


    private CheckBoxPreference zoomButtonsPref;


    private CheckBoxPreference scalePref;


    /**
     * Its summary comes from the stored "audioOutput" string parsed as an index into
     * audio_output_list, both in onCreate and in onResume.
     */
    private Preference audioOutputPref;


    private Preference mapStylePref;


    /**
     * Its summary is rebuilt in onResume from the "mapMaxCacheSize" index and the MB label.
     */
    private Preference maxCacheSizePref;


    /**
     * Opens the DELETE_CACHE list. setCacheSize rewrites its summary on each resume with the size
     * read from the framework map object.
     */
    private Preference deleteCache;


    /**
     * Assigned only when the device has no GPS module. Otherwise the whole location cache category
     * is removed and this field stays null.
     */
    private Preference locationCacheDelete;


    private Preference distanceUnitPref;


    private Preference routeProfilePref;


    /**
     * Kept as a field so onResume can add it back to the application category after an earlier
     * resume removed it when only one storage was available.
     */
    private Preference storageSelectionPref;


    private CheckBoxPreference timeFormatPref;


    /**
     * Read and written again in onResume even when onCreate has taken it out of the category, so
     * it has to be assigned before any branch removes it.
     */
    private CheckBoxPreference internetConnectionModePref;


    /**
     * updateOverspeedPrefs builds its summary from the "inTown" index; the matching out-of-town
     * field below uses "outOfTown" the same way.
     */
    private Preference inTownBufferPref;


    private Preference outOfTownBufferPref;


    private Preference speedCamAlert;


    private Preference mapNamingPref;


    /** The Constant TAG. */
    private final static String TAG = "PreferencesActivity";
    // List view holding the preferences
    protected ListView prefScrollView;

    /**
     * Key of the storage selection entry. onResume also uses it to ask the category whether that
     * entry is currently attached.
     */
    private final static String SELECTED_STORAGE = "selectedStorage";

    /**
     * Key of the category that holds the full screen, storage and internet mode entries, so every
     * removal of those entries looks this category up first.
     */
    private static String APPLICATION_PREFERENCES = "appPreferences";


    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Load the form resources and set theme for the new form
        switch (getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) {
            // Large and extra-large layouts share the xlarge theme; every other size class falls
            // to the default one. setTheme has to run before super.onCreate and before any view is
            // inflated, or the inflated views won't use the theme.
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                setTheme(R.style.settings_preferences_xlarge);
                break;
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                setTheme(R.style.settings_preferences_xlarge);
                break;
            default:
                setTheme(R.style.settings_preferences);
                break;
        }
        // currentActivity is set here and again after the device ID block. The listeners below
        // pass it as the Context for toasts, map data initialisation and the speed camera request.
        super.onCreate(savedInstanceState);
        currentActivity = this;
        // The preference hierarchy must be loaded before setContentView and before every
        // findPreference call below, because each lookup reads from it.
        addPreferencesFromResource(R.layout.element_preferences_list);
        setContentView(R.layout.preferences_activity);
        // get the list view holding the preferences
        prefScrollView = (ListView) findViewById(android.R.id.list);
        // Needs prefScrollView assigned just above. The selection itself is posted, so it runs
        // only after onCreate has returned.
        setPreferencesScrollPosition();
        Intent intent = getIntent();
        if (intent != null) {
            // The scroll position handed in by the previous screen is kept in scrollY and
            // forwarded unchanged to the home, work and debug screens. When the extra is missing
            // the value is 0.
            scrollY = intent.getIntExtra("scrollBarPosition", 0);
        }
        showBackButton(NavigationWorkflow.FERRIES_SCREEN);
        setActivityTitle(getResources().getString(R.string.menu_bar_item_settings));
        fullScreenPref = (CheckBoxPreference) findPreference("displayFullscreen");
        // Full screen is offered only on displays above 3.85 inches. For example, a 4.0 inch
        // display keeps the checkbox, while a 3.7 inch one has it removed from the application
        // category.
        if (ForeverMapUtils.getDisplaySizeInches(this) > 3.85) {
            boolean isFullScreen = preferences
                    .getBooleanPreference("displayFullscreen");
            fullScreenPref.setChecked(isFullScreen);
            // register the listener for the full screen mode while the user
            // press the checkbox
            fullScreenPref
                    .setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference pref,
                                                          Object newValue) {
                            // Every checkbox listener here follows the same pattern: parse the new
                            // value, act only if it differs from the checked state, set the
                            // checkbox by hand, then write and save the store at once. Returning
                            // true lets the framework accept the change as well.
                            boolean selectedValue = Boolean.valueOf(newValue
                                    .toString());
                            boolean existingValue = fullScreenPref.isChecked();
                            if (selectedValue != existingValue) {
                                fullScreenPref.setChecked(selectedValue);
                                preferences.setPreference("displayFullscreen",
                                        selectedValue);
                                preferences.savePreferences();
                                // The window flag is toggled right away, so this screen enters or
                                // leaves full screen without waiting for a resume. onResume
                                // applies the same flag again from the stored value.
                                if (!selectedValue) {
                                    getWindow().clearFlags(
                                            WindowManager.LayoutParams.FLAG_FULLSCREEN);
                                } else {
                                    getWindow()
                                            .addFlags(
                                                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
                                }
                            }
                            return true;
                        }
                    });
            if (!isFullScreen) {
                fullScreenPref.setChecked(false);
            }
        } else {
            PreferenceCategory appPreferencesCategory = (PreferenceCategory) findPreference(APPLICATION_PREFERENCES);
            // remove the full screen option on small displays
            appPreferencesCategory.removePreference(fullScreenPref);
        }
        // Zoom buttons and scale only persist their values. Nothing here touches the map, so the
        // change matters wherever these stored keys are read.
        zoomButtonsPref = (CheckBoxPreference) findPreference("zoomButtons");
        zoomButtonsPref
                .setChecked(preferences.getBooleanPreference("zoomButtons"));
        zoomButtonsPref
                .setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference pref,
                                                      Object newValue) {
                        boolean selectedValue = Boolean.valueOf(newValue
                                .toString());
                        boolean existingValue = zoomButtonsPref.isChecked();
                        if (selectedValue != existingValue) {
                            zoomButtonsPref.setChecked(selectedValue);
                            preferences.setPreference("zoomButtons",
                                    selectedValue);
                            preferences.savePreferences();
                        }
                        return true;
                    }
                });
        scalePref = (CheckBoxPreference) findPreference("scale");
        scalePref.setChecked(preferences.getBooleanPreference("scale"));
        scalePref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference pref, Object newValue) {
                boolean selectedValue = Boolean.valueOf(newValue.toString());
                boolean existingValue = scalePref.isChecked();
                if (selectedValue != existingValue) {
                    scalePref.setChecked(selectedValue);
                    preferences.setPreference("scale", selectedValue);
                    preferences.savePreferences();
                }
                return true;
            }
        });
        // The "allowScreenTimeout" key drives FLAG_KEEP_SCREEN_ON directly: a stored true adds the
        // flag and false clears it, here and in onResume alike.
        keepScreenOnPref = (CheckBoxPreference) findPreference("allowScreenTimeout");
        keepScreenOnPref.setChecked(preferences
                .getBooleanPreference("allowScreenTimeout"));

        keepScreenOnPref
                .setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference pref,
                                                      Object newValue) {
                        boolean selectedValue = Boolean.valueOf(newValue
                                .toString());
                        boolean existingValue = keepScreenOnPref.isChecked();
                        if (selectedValue != existingValue) {
                            keepScreenOnPref.setChecked(selectedValue);
                            preferences.setPreference("allowScreenTimeout",
                                    selectedValue);
                            preferences.savePreferences();
                            if (selectedValue) {
                                getWindow().addFlags(
                                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                            } else {
                                getWindow().clearFlags(
                                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                            }
                        }
                        return true;
                    }
                });

        // Only persists its flag; nothing on this screen reacts to the change beyond the checkbox
        // itself.
        wifiLocationWarningPref = (CheckBoxPreference) findPreference("wirelessLocationWarning");
        wifiLocationWarningPref.setChecked(preferences
                .getBooleanPreference("wirelessLocationWarning"));

        wifiLocationWarningPref
                .setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference pref,
                                                      Object newValue) {
                        boolean selectedValue = Boolean.valueOf(newValue
                                .toString());
                        boolean existingValue = wifiLocationWarningPref
                                .isChecked();
                        if (selectedValue != existingValue) {
                            wifiLocationWarningPref.setChecked(selectedValue);
                            preferences.setPreference(
                                    "wirelessLocationWarning", selectedValue);
                            preferences.savePreferences();
                        }
                        return true;
                    }
                });

        // List entries like this one leave editing to CustomPreferenceListActivity and only pass
        // it a code. The chosen values come back as summaries in onResume, when this screen is
        // shown again.
        maxCacheSizePref = findPreference("mapMaxCacheSize");

        maxCacheSizePref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(PreferencesActivity.this,
                        CustomPreferenceListActivity.class);
                intent.putExtra("custom", MAX_MAP_CACHE);
                startActivity(intent);
                return true;
            }

        });

        deleteCache = findPreference("clearMapCache");

        deleteCache.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(PreferencesActivity.this,
                        CustomPreferenceListActivity.class);
                intent.putExtra("custom", DELETE_CACHE);
                startActivity(intent);
                return true;
            }
        });

        distanceUnitPref = findPreference("distanceUnit");
        distanceUnitPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(PreferencesActivity.this,
                        CustomPreferenceListActivity.class);
                intent.putExtra("custom", DISTANCE_UNIT);
                startActivity(intent);
                return true;
            }
        });

        Preference languageSelectionPref = findPreference("selectedLanguage");
        // The summary shows the display name matched to the stored "selectedLanguage" code in the
        // sound files table. It is set only here, not refreshed in onResume.
        languageSelectionPref.setSummary(mapApp.getSoundFilesGroupDAO().getAllLanguageCodesAndNames().get(preferences.getStringPreference("selectedLanguage")));
        languageSelectionPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // LanguageChooseActivity is started with no extras; it handles the choice of
                // language itself.
                Intent intent = new Intent(PreferencesActivity.this,
                        LanguageChooseActivity.class);
                startActivity(intent);
                return false;
            }
        });

        // Opens the SELECT_STORAGE list. The storage picked there is taken up by onResume through
        // StorageHandler.newSelectedStoragePath.
        storageSelectionPref = findPreference(SELECTED_STORAGE);

        storageSelectionPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(PreferencesActivity.this,
                        CustomPreferenceListActivity.class);
                intent.putExtra("custom", SELECT_STORAGE);
                startActivity(intent);
                return true;
            }

        });

        Preference homeSelectionPref = findPreference("userHomePlace");

        homeSelectionPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The first visible row is saved into BaseActivity.prefScrollY before leaving.
                // setPreferencesScrollPosition scrolls back to that row when this screen is
                // created again.
                BaseActivity.prefScrollY = prefScrollView.getFirstVisiblePosition();
                Intent newIntent = new Intent(PreferencesActivity.this, ShareActivity.class);
                // The request code tells ShareActivity which place is being chosen. The work entry
                // below sends the work code and is otherwise identical.
                newIntent.putExtra("requestCode", ActivitiesRequestCodes.REQUEST_CODE_SELECT_HOME_PLACE);
                newIntent.putExtra("scrollBarPosition", PreferencesBaseActivity.scrollY);
                startActivity(newIntent);
                return true;
            }

        });

        Preference workSelectionPref = findPreference("userWorkPlace");

        workSelectionPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                BaseActivity.prefScrollY = prefScrollView.getFirstVisiblePosition();
                Intent newIntent = new Intent(PreferencesActivity.this, ShareActivity.class);
                newIntent.putExtra("requestCode", ActivitiesRequestCodes.REQUEST_CODE_SELECT_WORK_PLACE);
                newIntent.putExtra("scrollBarPosition", PreferencesBaseActivity.scrollY);
                startActivity(newIntent);
                return true;
            }

        });

        // Only persists its flag; no window or map change is made here.
        navigationBackgroundPref = (CheckBoxPreference) findPreference("navigationBackgroundMode");
        navigationBackgroundPref.setChecked(preferences.getBooleanPreference(
                "navigationBackgroundMode"));

        navigationBackgroundPref
                .setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference pref,
                                                      Object newValue) {
                        boolean selectedValue = Boolean.valueOf(newValue
                                .toString());
                        boolean existingValue = navigationBackgroundPref
                                .isChecked();
                        if (selectedValue != existingValue) {
                            navigationBackgroundPref.setChecked(selectedValue);
                            preferences.setPreference(
                                    "navigationBackgroundMode", selectedValue);
                            preferences.savePreferences();

                        }
                        return true;
                    }
                });

        timeFormatPref = (CheckBoxPreference) findPreference("timeFormat");
        timeFormatPref.setChecked(preferences.getBooleanPreference(
                "timeFormat"));
        // Summary follows the stored flag: true shows the 24-hour label and false the 12-hour one.
        // The listener keeps it in step on each toggle.
        timeFormatPref.setSummary(preferences
                .getBooleanPreference("timeFormat") ? getResources().getString(
                R.string.time_format_24h) : getResources().getString(
                R.string.time_format_12h));

        timeFormatPref
                .setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference pref,
                                                      Object newValue) {
                        boolean selectedValue = Boolean.valueOf(newValue
                                .toString());
                        boolean existingValue = timeFormatPref.isChecked();
                        if (selectedValue != existingValue) {
                            timeFormatPref.setChecked(selectedValue);
                            timeFormatPref.setSummary(selectedValue ? getResources()
                                            .getString(R.string.time_format_24h)
                                    : getResources().getString(
                                    R.string.time_format_12h));
                            preferences.setPreference("timeFormat",
                                    selectedValue);
                            preferences.savePreferences();
                        }
                        return true;
                    }
                });

        // audio output
        audioOutputPref = findPreference("audioOutput");
        // The stored "audioOutput" value is a string holding an index into audio_output_list; for
        // example, "1" shows the second entry. Integer.parseInt throws on a non-numeric value, and
        // the array lookup throws for an index past the end.
        audioOutputPref.setSummary(getResources().getStringArray(
                R.array.audio_output_list)[Integer.parseInt(preferences
                .getStringPreference("audioOutput"))]);
        audioOutputPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(PreferencesActivity.this,
                        AudioOutputPreferenceActivity.class);
                startActivity(intent);
                return true;
            }

        });

        // internet connection mode
        internetConnectionModePref = (CheckBoxPreference) findPreference(
                "networkConnectivityStatusEnabled");
        // When this check holds, the online mode checkbox is taken out of the application category
        // and gets no listener. The else branch below seeds it from the store and wires switching
        // between online and offline.
        if ("trial".equals("trial")) {
            PreferenceCategory appPreferencesCategory = (PreferenceCategory) findPreference(APPLICATION_PREFERENCES);
            appPreferencesCategory.removePreference(internetConnectionModePref);
        } else {
            internetConnectionModePref
                    .setChecked(preferences.getBooleanPreference("networkConnectivityStatusEnabled"));
            internetConnectionModePref
                    .setSummary(preferences
                            .getBooleanPreference("networkConnectivityStatusEnabled") ? getResources()
                            .getString(R.string.online_mode) : getResources().getString(
                            R.string.offline_mode));
            // register the listener for the network connectivity status mode
            // while the user
            // press the checkbox
            internetConnectionModePref
                    .setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference pref,
                                                          Object newValue) {
                            // A switch updates things in this order: the checkbox, then the trip
                            // recorder, then the stored flag, then the summary, toasts and map
                            // framework below. The trip recorder is touched only if FCD is enabled
                            // and an instance exists, and it is put in onboard mode when going
                            // offline.
                            boolean selectedValue = Boolean.valueOf(newValue.toString());
                            boolean existingValue = internetConnectionModePref
                                    .isChecked();
                            if (selectedValue != existingValue) {
                                internetConnectionModePref
                                        .setChecked(selectedValue);
                                // Set online mode for fcd trip recorder
                                if (preferences
                                        .getBooleanPreference("FCDEnabled") && FCDTripRecorder.hasInstance()) {
                                    FCDTripRecorder
                                            .getInstance()
                                            .setonboardmode(!selectedValue);
                                }
                                preferences.setPreference(
                                        "networkConnectivityStatusEnabled",
                                        selectedValue);
                                preferences.savePreferences();

                                // Going offline pauses a running download. The static
                                // ResourcesDownloadThread.isPaused flag is set while holding the
                                // lock on DownloadActivity.selectedResources; a download thread
                                // that is null or no longer alive is left alone.
                                if (!selectedValue) {
                                    internetConnectionModePref
                                            .setSummary(getResources()
                                                    .getString(
                                                            R.string.offline_mode));
                                    // pause download if active
                                    if (DownloadActivity.downloadThread != null
                                            && DownloadActivity.downloadThread
                                            .isAlive()) {
                                        synchronized (DownloadActivity.selectedResources) {
                                            ResourcesDownloadThread.isPaused = true;
                                        }
                                    }
                                    Toast.makeText(
                                            currentActivity,
                                            getResources().getString(
                                                    R.string.application_offline_status),
                                            Toast.LENGTH_LONG).show();

                                    // The framework is driven directly only when the
                                    // destroy-activities setting is off and a map view exists. In
                                    // every other case the change is queued as
                                    // CONNECT_MAP_INTERNET_MODE_TO_MAP.
                                    if (!ForeverMapUtils
                                            .isDestroyActivitySettingOn(mapApp
                                                    .getApplicationContext())
                                            && mapApp.getMapView() != null) {
                                        if (mapApp.getFrameworkMapObject() != null) {
                                            try {
                                                mapApp.getFrameworkMapObject()
                                                        .setOnlineMode(false);
                                            } catch (RuntimeException ex) {
                                                // A RuntimeException whose cause's text starts with
                                                // the SKMapsInitializationException class name
                                                // counts as an uninitialised map: map data is
                                                // initialised and setOnlineMode is tried once more.
                                                // Any other exception is only logged, and the
                                                // framework keeps its previous mode.
                                                Logging.writeLog(TAG,
                                                        "Exception when executing framework operations = "
                                                                + ex.getMessage(),
                                                        0);
                                                if (ex.getCause() != null
                                                        && ex.getCause()
                                                        .toString() != null
                                                        && ex.getCause()
                                                        .toString()
                                                        .startsWith(
                                                                "com.zentatec.ngx.exception.SKMapsInitializationException")) {
                                                    ForeverMapUtils
                                                            .initializeMapData(currentActivity);
                                                    if (mapApp
                                                            .getFrameworkMapObject() != null) {
                                                        mapApp.getFrameworkMapObject()
                                                                .setOnlineMode(false);
                                                    }
                                                }
                                            }
                                        }
                                        else {
                                            // No framework object exists yet, so map data is
                                            // initialised first and the mode is applied only if
                                            // that produced one.
                                            ForeverMapUtils
                                                    .initializeMapData(currentActivity);
                                            if (mapApp
                                                    .getFrameworkMapObject() != null) {
                                                mapApp.getFrameworkMapObject()
                                                        .setOnlineMode(false);
                                            }
                                        }
                                    } else {
                                        // The list is created on first use, and each action code
                                        // is added at most once, so several toggles before the map
                                        // reads the list still leave a single entry.
                                        if (ForeverMapApplication.connectActivitiesToMapActions == null) {
                                            ForeverMapApplication.connectActivitiesToMapActions = new ArrayList<Byte>();
                                        }
                                        if (!ForeverMapApplication.connectActivitiesToMapActions.contains(ForeverMapApplication.CONNECT_MAP_INTERNET_MODE_TO_MAP)) {
                                            ForeverMapApplication.connectActivitiesToMapActions.add(ForeverMapApplication.CONNECT_MAP_INTERNET_MODE_TO_MAP);
                                        }
                                    }
                                } else {
                                    internetConnectionModePref
                                            .setSummary(getResources()
                                                    .getString(
                                                            R.string.online_mode));

                                    Toast.makeText(
                                            currentActivity,
                                            getResources().getString(
                                                    R.string.application_online_status),
                                            Toast.LENGTH_LONG).show();

                                    // make a request to check for fixed speed cameras

                                    if (preferences.getLongPreference("lastFixedSpeedCamsRequestTime")==0)
                                    {
                                        // The fixed speed camera request is made only while the
                                        // stored "lastFixedSpeedCamsRequestTime" is 0, meaning no
                                        // earlier request time has been saved.
                                        ForeverMapUtils.checkForFixSpeedCamsRequest(currentActivity);
                                    }

                                    if (!ForeverMapUtils
                                            .isDestroyActivitySettingOn(mapApp
                                                    .getApplicationContext())
                                            && mapApp.getMapView() != null) {
                                        if (mapApp.getFrameworkMapObject() != null) {
                                            try {
                                                // Online branch mirrors the offline one: same
                                                // direct-or-queued choice and the same single retry
                                                // after initialisation, with true instead of false.
                                                mapApp.getFrameworkMapObject()
                                                        .setOnlineMode(true);
                                            } catch (RuntimeException ex) {
                                                Logging.writeLog(TAG,
                                                        "Exception when executing framework operations = "
                                                                + ex.getMessage(),
                                                        0);
                                                if (ex.getCause() != null
                                                        && ex.getCause()
                                                        .toString() != null
                                                        && ex.getCause()
                                                        .toString()
                                                        .startsWith(
                                                                "com.zentatec.ngx.exception.SKMapsInitializationException")) {
                                                    ForeverMapUtils
                                                            .initializeMapData(currentActivity);
                                                    if (mapApp
                                                            .getFrameworkMapObject() != null) {
                                                        mapApp.getFrameworkMapObject()
                                                                .setOnlineMode(true);
                                                    }
                                                }
                                            }
                                        }
                                        else {
                                            ForeverMapUtils
                                                    .initializeMapData(currentActivity);
                                            if (mapApp
                                                    .getFrameworkMapObject() != null) {
                                                mapApp.getFrameworkMapObject()
                                                        .setOnlineMode(true);
                                            }
                                        }
                                    } else {
                                        if (ForeverMapApplication.connectActivitiesToMapActions == null) {
                                            ForeverMapApplication.connectActivitiesToMapActions = new ArrayList<Byte>();
                                        }
                                        if (!ForeverMapApplication.connectActivitiesToMapActions.contains(ForeverMapApplication.CONNECT_MAP_INTERNET_MODE_TO_MAP)) {
                                            ForeverMapApplication.connectActivitiesToMapActions.add(ForeverMapApplication.CONNECT_MAP_INTERNET_MODE_TO_MAP);
                                        }
                                    }
                                }
                            }
                            return true;
                        }
                    });
        }

        // The device ID entry exists only where isGoogleDevice returns true. Elsewhere the whole
        // "udidSettings" group is removed from the screen.
        if (ForeverMapUtils.isGoogleDevice()) {

            final Resources resources = getResources();
            // The ID is read once, when the screen is built. Both the dialog text and the
            // clipboard use this captured value, not the stored "deviceID" set as the default
            // value below.
            final String deviceIDString = ForeverMapUtils.getUserId();
            Preference deviceIDPref = findPreference("deviceID");
            deviceIDPref.setDefaultValue(preferences
                    .getStringPreference("deviceID"));
            deviceIDPref.setSummary(resources.getString(R.string.device_id_message));
            deviceIDPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    final DialogView dialog = new DialogView();
                    dialog.createDialog(PreferencesActivity.this,
                            (byte) 6,
                            resources.getString(R.string.device_id_title),
                            deviceIDString,
                            new DialogHandler() {
                                @Override
                                public void handleDialog(byte dialogType,
                                                         byte actionType,
                                                         int... itemIndex) {
                                    // Action 12 copies the ID and leaves the dialog open; action
                                    // 11 dismisses it. Any other action code does nothing.
                                    if (actionType == 12) {
                                        // ClipData and android.content.ClipboardManager exist only
                                        // from API 11 onward, so older releases fall back to
                                        // android.text.ClipboardManager.setText.
                                        if (Build.VERSION.SDK_INT < 11) {
                                            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                                            clipboard.setText(deviceIDString);
                                        } else {
                                            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                                            ClipData clip = ClipData
                                                    .newPlainText("Copied Text", deviceIDString);
                                            clipboard.setPrimaryClip(clip);
                                        }
                                    } else if (actionType == 11) {
                                        dialog.dismiss();
                                    }
                                }
                            }, null, null, true, resources
                                    .getString(R.string.cancel_label),
                            resources.getString(R.string.copy));
                    return true;
                }
            });
        } else {
            getPreferenceScreen().removePreference(
                    findPreference("udidSettings"));
        }

        currentActivity = this;
        // add the activity to the opened activities stack
        BaseActivity.addActivity(this, PreferencesActivity.class);
        turnableMap = (CheckBoxPreference) findPreference("turnableMap");
        turnableMap.setChecked(preferences.getBooleanPreference("turnableMap"));
        turnableMap
                .setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference pref,
                                                      Object newValue) {
                        boolean selectedValue = Boolean.valueOf(newValue.toString());
                        boolean existingValue = turnableMap.isChecked();
                        if (selectedValue != existingValue) {
                            turnableMap.setChecked(selectedValue);
                            preferences.setPreference("turnableMap",
                                    selectedValue);
                            preferences.savePreferences();
                            // When a map view exists it is rotated or fixed immediately, whatever
                            // the destroy-activities setting is.
                            if (mapApp.getMapView() != null) {
                                mapApp.getMapView().setTurnableMap(selectedValue);
                            }
                        }

                        // Only the else branch acts. When the destroy-activities setting is on, or
                        // no map view exists, CONNECT_MAP_ROTATE_MODE_TO_MAP is queued. This part
                        // runs even when the value didn't change, unlike the store update above.
                        if (!ForeverMapUtils
                                .isDestroyActivitySettingOn(mapApp
                                        .getApplicationContext())
                                && mapApp.getMapView() != null) {
                        } else {
                            if (ForeverMapApplication.connectActivitiesToMapActions == null) {
                                ForeverMapApplication.connectActivitiesToMapActions = new ArrayList<Byte>();
                            }
                            if (!ForeverMapApplication.connectActivitiesToMapActions.contains(ForeverMapApplication.CONNECT_MAP_ROTATE_MODE_TO_MAP)) {
                                ForeverMapApplication.connectActivitiesToMapActions.add(ForeverMapApplication.CONNECT_MAP_ROTATE_MODE_TO_MAP);
                            }
                        }
                        return true;
                    }

                });

        // Location cache
        if (!hasGpsModule()) {
            // Location cache management is shown only on devices without a GPS module. The summary
            // is the size label, a space and the byte count formatted by StringUtils.
            final Resources resources = getResources();
            locationCacheDelete = findPreference("clearLocationCache");
            locationCacheDelete
                    .setSummary(getResources().getString(
                            R.string.location_cache_size_label)
                            + " "
                            + StringUtils
                            .convertBytesToStringRepresentation(ForeverMapUtils
                                    .getLocatingCacheSize(this)));
            locationCacheDelete
                    .setOnPreferenceClickListener(new OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            final DialogView dialog = new DialogView();
                            dialog.createDialog(PreferencesActivity.this,
                                    (byte) 6,
                                    resources.getString(R.string.clear_location_dialog_title),
                                    resources.getString(R.string.clear_location_dialog_message),
                                    new DialogHandler() {
                                        @Override
                                        public void handleDialog(byte dialogType,
                                                                 byte actionType, int... itemIndex) {
                                            if (actionType == 12) {
                                                // After clearing, the size is measured again with
                                                // getLocatingCacheSize instead of being assumed to
                                                // be zero, so the summary shows whatever remains.
                                                // The dialog is dismissed only after the summary is
                                                // updated.
                                                ForeverMapUtils.clearLocatingCache(PreferencesActivity.this);
                                                locationCacheDelete
                                                        .setSummary(resources
                                                                .getString(R.string.location_cache_size_label)
                                                                + " "
                                                                + StringUtils
                                                                .convertBytesToStringRepresentation(ForeverMapUtils
                                                                        .getLocatingCacheSize(PreferencesActivity.this)));
                                                dialog.dismiss();
                                            } else if (actionType == 11) {
                                                dialog.dismiss();
                                            }
                                        }
                                    }, null, null, true, resources
                                            .getString(R.string.cancel_label), resources
                                            .getString(R.string.clear_cache_label));
                            return true;
                        }
                    });

        } else {
            getPreferenceScreen().removePreference(
                    findPreference("locationCacheSettings"));
        }
        ListView listView = (ListView) findViewById(android.R.id.list);
        // A cache color hint of 0 is transparent, so the list doesn't paint an opaque color behind
        // its rows while scrolling and the themed background stays visible.
        listView.setCacheColorHint(0);

        Preference debugScreen = findPreference("show_debug_screen");
        debugScreen.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                Intent intent = new Intent(PreferencesActivity.this,
                        PreferencesDebugActivity.class);
                // Forwards the incoming scroll position just as the home and work entries do.
                intent.putExtra("scrollBarPosition", PreferencesBaseActivity.scrollY);
                startActivity(intent);

                return true;
            }
        });
        // When this check holds, the debugSettings category is removed from the screen, taking
        // with it the debug entry whose listener was set just above.
        if ("production".equals("production")) {
            PreferenceCategory debugSettings = (PreferenceCategory) findPreference("debugSettings");
            getPreferenceScreen().removePreference(debugSettings);
        }
        Preference fcdDisclaimer = findPreference("fcdDisclaimer");
        fcdDisclaimer.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent disclaimerIntent = new Intent(PreferencesActivity.this,
                        SwitchPreferenceActivity.class);
                // The disclaimer screen is opened as a normal visit rather than a first start,
                // with the screen selector set to 1.
                disclaimerIntent.putExtra("atFirstStart", false);
                disclaimerIntent.putExtra("switchScreen", 1);
                startActivity(disclaimerIntent);

                return true;
            }
        });
        speedCamAlert = findPreference("speedCamAlert");
        // "speedCamAlertEnabled" is stored as an int index into speedcams_settings_values.
        // onResume repeats this line so a value changed in the list screen shows on return.
        speedCamAlert.setSummary(getResources().getStringArray(R.array.speedcams_settings_values)[preferences.getIntPreference("speedCamAlertEnabled")]);
        speedCamAlert.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(PreferencesActivity.this,
                        CustomPreferenceListActivity.class);
                intent.putExtra("custom", SPEEDCAM_ALERT);
                startActivity(intent);
                return true;
            }
        });
        routeProfilePref = findPreference("routeProfile");
        routeProfilePref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(PreferencesActivity.this,
                        CustomPreferenceListActivity.class);
                intent.putExtra("custom", ROUTE_PROFILE);
                startActivity(intent);
                return true;
            }
        });

        // The toll road, highway and ferry toggles only persist their flags; none of them touches
        // the map or a route from here.
        final CheckBoxPreference avoidTollRoadsPref = (CheckBoxPreference) findPreference("avoidTollRoads");
        avoidTollRoadsPref.setChecked(preferences.getBooleanPreference("avoidTollRoads"));
        avoidTollRoadsPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference pref, Object newValue) {
                boolean selectedValue = Boolean.valueOf(newValue.toString());
                boolean existingValue = avoidTollRoadsPref.isChecked();
                if (selectedValue != existingValue) {
                    avoidTollRoadsPref.setChecked(selectedValue);
                    preferences.setPreference("avoidTollRoads", selectedValue);
                    preferences.savePreferences();
                }
                return true;
            }

        });

        final CheckBoxPreference avoidHighwaysPref = (CheckBoxPreference) findPreference("avoidHighways");
        avoidHighwaysPref.setChecked(preferences.getBooleanPreference("avoidHighways"));
        avoidHighwaysPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference pref, Object newValue) {
                boolean selectedValue = Boolean.valueOf(newValue.toString());
                boolean existingValue = avoidHighwaysPref.isChecked();
                if (selectedValue != existingValue) {
                    avoidHighwaysPref.setChecked(selectedValue);
                    preferences.setPreference("avoidHighways", selectedValue);
                    preferences.savePreferences();
                }
                return true;
            }

        });

        final CheckBoxPreference avoidFerriesPref = (CheckBoxPreference) findPreference("avoidFerries");
        avoidFerriesPref.setChecked(preferences.getBooleanPreference("avoidFerries"));
        avoidFerriesPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference pref, Object newValue) {
                boolean selectedValue = Boolean.valueOf(newValue.toString());
                boolean existingValue = avoidFerriesPref.isChecked();
                if (selectedValue != existingValue) {
                    avoidFerriesPref.setChecked(selectedValue);
                    preferences.setPreference("avoidFerries", selectedValue);
                    preferences.savePreferences();
                }
                return true;
            }

        });

        // Street name popups follow the direct-or-queued rule, but only when the value actually
        // changed. A live map is updated at once; otherwise CONNECT_SHOW_STREET_NAMES_TO_MAP is
        // queued.
        final CheckBoxPreference showStreetNamesAsPopupsPref = (CheckBoxPreference) findPreference("showStreetNamesAsPopups");
        showStreetNamesAsPopupsPref.setChecked(preferences.getBooleanPreference("showStreetNamesAsPopups"));
        showStreetNamesAsPopupsPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference pref, Object newValue) {
                boolean selectedValue = Boolean.valueOf(newValue.toString());
                boolean existingValue = showStreetNamesAsPopupsPref.isChecked();
                if (selectedValue != existingValue) {
                    showStreetNamesAsPopupsPref.setChecked(selectedValue);
                    preferences.setPreference("showStreetNamesAsPopups", selectedValue);
                    preferences.savePreferences();

                    if (!ForeverMapUtils
                            .isDestroyActivitySettingOn(mapApp
                                    .getApplicationContext())
                            && mapApp.getMapView() != null) {
                        mapApp.getMapView().showStreetNamesAsPopups(selectedValue);
                    } else {
                        if (ForeverMapApplication.connectActivitiesToMapActions == null) {
                            ForeverMapApplication.connectActivitiesToMapActions = new ArrayList<Byte>();
                        }
                        if (!ForeverMapApplication.connectActivitiesToMapActions.contains(ForeverMapApplication.CONNECT_SHOW_STREET_NAMES_TO_MAP)) {
                            ForeverMapApplication.connectActivitiesToMapActions.add(ForeverMapApplication.CONNECT_SHOW_STREET_NAMES_TO_MAP);
                        }
                    }
                }
                return true;
            }

        });

        // Only persists its flag; nothing on this screen reacts to it.
        final CheckBoxPreference playAdvicesInCallsPref = (CheckBoxPreference) findPreference("playAdvicesDuringPhoneCalls");
        playAdvicesInCallsPref.setChecked(preferences.getBooleanPreference("playAdvicesDuringPhoneCalls"));
        playAdvicesInCallsPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference pref, Object newValue) {
                boolean selectedValue = Boolean.valueOf(newValue.toString());
                boolean existingValue = playAdvicesInCallsPref.isChecked();
                if (selectedValue != existingValue) {
                    playAdvicesInCallsPref.setChecked(selectedValue);
                    preferences.setPreference("playAdvicesDuringPhoneCalls", selectedValue);
                    preferences.savePreferences();
                }
                return true;
            }

        });

        mapDisplayPref = findPreference("mapDisplayInNavigation");
        mapDisplayPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(PreferencesActivity.this,
                        CustomPreferenceListActivity.class);
                intent.putExtra("custom", MAP_DISPLAY);
                startActivity(intent);
                return true;
            }

        });

        inTownBufferPref = findPreference("inTown");
        inTownBufferPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(PreferencesActivity.this, CustomPreferenceListActivity.class);
                intent.putExtra("custom", IN_TOWN_OVERSPEED_BUFFERS);
                startActivity(intent);
                return true;
            }
        });

        outOfTownBufferPref = findPreference("outOfTown");
        outOfTownBufferPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(PreferencesActivity.this, CustomPreferenceListActivity.class);
                intent.putExtra("custom", OUT_TOWN_OVERSPEED_BUFFERS);
                startActivity(intent);
                return true;
            }
        });

        final CheckBoxPreference autoNightPref = (CheckBoxPreference) findPreference("autoNight");
        autoNightPref.setChecked(preferences.getBooleanPreference("autoNight"));
        autoNightPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference pref, Object newValue) {
                boolean selectedValue = Boolean.valueOf(newValue.toString());
                boolean existingValue = autoNightPref.isChecked();
                if (selectedValue != existingValue) {
                    autoNightPref.setChecked(selectedValue);
                    // The style is resolved from the store before and after writing "autoNight",
                    // so the write must stay between the two getMapStyle calls. The map is
                    // restyled or queued only when the two results differ; a toggle that leaves
                    // the resolved style unchanged does nothing more.
                    byte formerStyle = ForeverMapUtils.getMapStyle(preferences, false);
                    preferences.setPreference("autoNight", selectedValue);
                    preferences.savePreferences();
                    byte newStyle = ForeverMapUtils.getMapStyle(preferences, false);
                    if (formerStyle != newStyle) {
                        if (!ForeverMapUtils
                                .isDestroyActivitySettingOn(mapApp
                                        .getApplicationContext())
                                && mapApp.getMapView() != null) {
                            // The new style is built from the texture folder for newStyle and that
                            // style's file name, both derived from the same byte code.
                            mapApp.getMapView().updateMapStyle(new SKMapViewStyle(CustomMapOperations.getMapStyleFilesFolderPath(ForeverMapUtils.getFullTexturesPath(currentActivity), newStyle), CustomMapOperations.getStyleFileName(newStyle)));
                        } else {
                            if (ForeverMapApplication.connectActivitiesToMapActions == null) {
                                ForeverMapApplication.connectActivitiesToMapActions = new ArrayList<Byte>();
                            }
                            if (!ForeverMapApplication.connectActivitiesToMapActions.contains(ForeverMapApplication.CONNECT_SWITCH_MAP_STYLE_TO_MAP)) {
                                ForeverMapApplication.connectActivitiesToMapActions.add(ForeverMapApplication.CONNECT_SWITCH_MAP_STYLE_TO_MAP);
                            }
                        }
                    }
                }
                return true;
            }

        });

        mapStylePref = findPreference("mapStyles");
        mapStylePref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(PreferencesActivity.this,
                        CustomPreferenceListActivity.class);
                intent.putExtra("custom", MAP_STYLES);
                startActivity(intent);
                return true;
            }

        });

        // Register a callback to be invoked when the map naming list
        // preference
        // is being clicked
        mapNamingPref = findPreference("mapNaming");
        // Opens the MAP_NAMING list. setSummaryForMapNamingPref turns the value chosen there into
        // a label on the next resume.
        mapNamingPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                Intent intent = new Intent(PreferencesActivity.this,
                        CustomPreferenceListActivity.class);
                intent.putExtra("custom", MAP_NAMING);
                startActivity(intent);
                return true;
            }
        });

    }


    @Override
    protected void onResume() {
        super.onResume();
        // When "forcedExit" is stored as true, none of the summaries, storage checks or window
        // flags below are refreshed; the screen either finishes or shows the SD card dialog.
        mustCloseAllActivities = preferences
                .getBooleanPreference("forcedExit");
        if (!mustCloseAllActivities) {
            // Entries 0 and 1 of distance_unit_list map to the km/m and mi/ft labels. Any other
            // stored value, including one that matches no entry, shows mi/yd.
            if (preferences.getStringPreference("distanceUnit").equals(
                    getResources().getStringArray(R.array.distance_unit_list)[0])) {
                distanceUnitPref.setSummary(getResources().getString(R.string.km_m_label));
            } else if (preferences.getStringPreference("distanceUnit").equals(
                    getResources().getStringArray(R.array.distance_unit_list)[1])) {
                distanceUnitPref.setSummary(getResources().getString(R.string.mi_ft_label));
            } else {
                distanceUnitPref.setSummary(getResources().getString(R.string.mi_yd_label));
            }

            // Entries 0 to 2 of map_styles_list give the day, night and outdoor labels; anything
            // else falls back to the simple label.
            if (preferences.getStringPreference("mapStyles").equals(
                    getResources().getStringArray(R.array.map_styles_list)[0])) {
                mapStylePref.setSummary(getResources()
                        .getString(R.string.map_mode_day));
            } else if (preferences.getStringPreference("mapStyles").equals(
                    getResources().getStringArray(R.array.map_styles_list)[1])) {
                mapStylePref.setSummary(getResources().getString(
                        R.string.map_mode_night));
            } else if (preferences.getStringPreference("mapStyles").equals(
                    getResources().getStringArray(R.array.map_styles_list)[2])) {
                mapStylePref.setSummary(getResources().getString(
                        R.string.map_mode_outdoor));
            } else {
                mapStylePref.setSummary(getResources().getString(
                        R.string.map_mode_simple));
            }

            // Map naming and cache size are handled by the helpers below, which can leave a
            // summary unchanged or show a zero size.
            setSummaryForMapNamingPref();

            setCacheSize();

            // "mapMaxCacheSize" is an index into the integers of max_mapcache_array. For instance,
            // index 2 shows the third value followed by a space and the MB label.
            maxCacheSizePref
                    .setSummary(getResources().getIntArray(
                            R.array.max_mapcache_array)[preferences
                            .getIntPreference("mapMaxCacheSize")]
                            + " "
                            + getResources().getString(R.string.mb_label));

            // Like audio output, "routeProfile" is stored as a numeric string and parsed into an
            // index of route_profile_list, so it must stay within the array's range.
            routeProfilePref
                    .setSummary(getResources()
                            .getStringArray(R.array.route_profile_list)[Integer
                            .parseInt(preferences
                                    .getStringPreference("routeProfile"))]);
            audioOutputPref
                    .setSummary(getResources()
                            .getStringArray(R.array.audio_output_list)[Integer
                            .parseInt(preferences
                                    .getStringPreference("audioOutput"))]);
            // This summary is the stored string itself, not a lookup into a resource array.
            mapDisplayPref.setSummary(preferences.getStringPreference("mapDisplayInNavigation"));

            updateOverspeedPrefs();

            // show the selected storage on the preference screen
            StringBuilder mapsPath = new StringBuilder();
            // getAvailableStorages fills mapsPath, which is read below, and sets
            // storageRemoved[0]; the one-element array is how that boolean gets back out of the
            // call. A true flag raises the removable storage toast.
            String[] paths = ForeverMapUtils.availableStorageChecking();
            boolean[] storageRemoved = new boolean[1];
            List<StorageItem> availableStorages = StorageHandler.getAvailableStorages(paths, mapsPath, false,
                    storageRemoved, true);
            if (storageRemoved[0]) {
                Toast.makeText(this,
                        getResources().getString(R.string.removable_storage_not_present),
                        Toast.LENGTH_LONG).show();
            }

            SKStorageManager skStorageManager = new SKStorageManager();

            // check if selected storage was already validated when changing from dialog
            // or when set as pre-selected
            if (StorageHandler.newSelectedStoragePath != null) {
                Logging.writeLog(TAG, "Storage was changed or pre-selected again !",
                        Logging.LOG_DEBUG);
                // The storage count is captured before the storage manager is touched. It is then
                // passed to addNGStorage together with the selected storage type.
                int size = mapApp.getExistingStoragesSize();
                boolean currentStorageAlreadyContained = mapApp.containsCurrentNGStorage();

                // add the NG selected map storage if not already set
                if (!currentStorageAlreadyContained) {
                    Logging.writeLog(TAG, "Current storage is not set in NG yet => try to add it",
                            Logging.LOG_DEBUG);
                    // The storage manager receives the maps path with a Maps folder and a trailing
                    // slash appended; a maps path P becomes P/Maps/. An id of -1 means the path
                    // wasn't added, and nothing else is changed.
                    StringBuilder fullStoragePath = new StringBuilder(mapsPath.toString());
                    fullStoragePath.append("/").append("Maps")
                            .append("/");
                    int storageID = skStorageManager.addStoragePath(fullStoragePath.toString());
                    if (storageID != -1) {
                        Logging.writeLog(TAG,
                                "Current storage succesfully added in NG ; storage id = "
                                        + storageID,
                                Logging.LOG_DEBUG);
                        // The new id must become the active storage before it is recorded in the
                        // application and the preferences. If changing fails, neither of them is
                        // updated.
                        boolean changed = skStorageManager.changeStoragePath(storageID);
                        if (changed) {
                            Logging.writeLog(TAG, "Current storage succesfully changed in NG",
                                    Logging.LOG_DEBUG);
                            // associate selected storage with a new morth set id
                            mapApp.addNGStorage(size, StorageHandler.selectedStorageType);
                            Logging.writeLog(TAG,
                                    "Selected maps path (added also in NG library) = "
                                            + mapsPath.toString(),
                                    Logging.LOG_DEBUG);
                            // Path and type are written together and saved once, so the store
                            // never holds a path from one storage and a type from another after
                            // this step.
                            preferences.setPreference("currentMapStoragePath", mapsPath.toString());
                            preferences.setPreference("chosenStorageType", StorageHandler.selectedStorageType);
                            preferences.savePreferences();

                            // The temporary download folder is rebuilt. File.delete removes only a
                            // file or an empty directory, and mkdirs then creates the folder along
                            // with any missing parents. A null path skips the step.
                            String temporaryFolderPath = ForeverMapUtils
                                    .getTemporaryPathForDownloadingResource(PreferencesActivity.this);
                            if (temporaryFolderPath != null) {

                                File tempFile = new File(temporaryFolderPath);
                                if (tempFile.exists()) {
                                    tempFile.delete();
                                }
                                tempFile.mkdirs();
                            }

                            // get storage index depending on storage type
                            int index = 0;
                            // selectedStorageIndex becomes the position of the first listed
                            // storage whose type matches the selected type. When nothing matches,
                            // the previous index is kept, which is why the bounds check below
                            // guards the get.
                            for (StorageItem currentStorageItem : availableStorages) {
                                if (currentStorageItem.getStorageType() == StorageHandler.selectedStorageType) {
                                    StorageHandler.selectedStorageIndex = index;
                                    break;
                                }
                                index++;
                            }

                            // update the UI
                            if (StorageHandler.selectedStorageIndex < availableStorages.size()) {
                                storageSelectionPref.setSummary(availableStorages
                                        .get(StorageHandler.selectedStorageIndex)
                                        .getStorageName());
                            }
                        } else {
                            Logging.writeLog(TAG,
                                    "Error ; Current storage wasn't changed in NG",
                                    Logging.LOG_DEBUG);
                        }
                    } else {
                        Logging.writeLog(TAG,
                                "Error ; Current storage wasn't be added in NG",
                                Logging.LOG_DEBUG);
                    }
                }
                // update NG changing selected storage if NG storage is already set
                else {
                    Logging.writeLog(TAG,
                            "Storage of type = " + StorageHandler.selectedStorageType + " is already set in NG",
                            Logging.LOG_DEBUG);
                    // retrieve first storage found already in NG
                    int storageID = mapApp.getStorageID(StorageHandler.selectedStorageType);
                    Logging.writeLog(TAG, "Change storage in NG to id = " + storageID, Logging.LOG_DEBUG);
                    if (storageID != -1) {
                        // and change it
                        boolean changed = skStorageManager.changeStoragePath(storageID);
                        if (changed) {
                            Logging.writeLog(TAG, "Current storage succesfully changed in NG",
                                    Logging.LOG_DEBUG);
                            // associate selected storage with a new morth set id
                            mapApp.addNGStorage(size, StorageHandler.selectedStorageType);
                            Logging.writeLog(TAG,
                                    "Selected maps path (added also in NG library) = "
                                            + mapsPath.toString(),
                                    Logging.LOG_DEBUG);
                            preferences.setPreference("currentMapStoragePath", mapsPath.toString());
                            preferences.setPreference("chosenStorageType",
                                    StorageHandler.selectedStorageType);
                            preferences.savePreferences();
                            // get storage index depending on storage type
                            int index = 0;
                            for (StorageItem currentStorageItem : availableStorages) {
                                if (currentStorageItem.getStorageType() == StorageHandler.selectedStorageType) {
                                    StorageHandler.selectedStorageIndex = index;
                                    break;
                                }
                                index++;
                            }
                            // update the UI
                            if (StorageHandler.selectedStorageIndex < availableStorages.size()) {
                                storageSelectionPref.setSummary(availableStorages
                                        .get(StorageHandler.selectedStorageIndex)
                                        .getStorageName());
                            }
                        } else {
                            Logging.writeLog(TAG,
                                    "Error ; Current storage wasn't changed in NG",
                                    Logging.LOG_DEBUG);
                        }
                    } else {
                        Logging.writeLog(TAG,
                                "Error ; Current storage wasn't retrieved from application !!!",
                                Logging.LOG_DEBUG);
                    }
                }
                // reset the new path as the value was added in NG
                StorageHandler.newSelectedStoragePath = null;
            } else {
                // With no new selection, the type saved in "chosenStorageType" is restored, and
                // the index is recomputed against the list just built.
                StorageHandler.selectedStorageType = (byte) preferences.getIntPreference("chosenStorageType");
                Logging.writeLog(TAG,
                        "The storage was not changed ; must reconstruct the storage index ; Selected storage type = " + StorageHandler.selectedStorageType,
                        Logging.LOG_DEBUG);

                // A type of 0 or less skips the search, leaving whatever index StorageHandler
                // already holds; the bounds check still guards the summary.
                if (StorageHandler.selectedStorageType > 0) {

                    // get storage index depending on storage type
                    int index = 0;
                    for (StorageItem currentStorageItem : availableStorages) {
                        if (currentStorageItem.getStorageType() == StorageHandler.selectedStorageType) {
                            StorageHandler.selectedStorageIndex = index;
                            break;
                        }
                        index++;
                    }
                }
                if (StorageHandler.selectedStorageIndex < availableStorages.size()) {
                    storageSelectionPref.setSummary(availableStorages
                            .get(StorageHandler.selectedStorageIndex).getStorageName());
                }

            }

            // show/hide the pref based on available storage selection option
            PreferenceCategory appPreferencesCategory = (PreferenceCategory) findPreference(APPLICATION_PREFERENCES);
            // With exactly one storage there is nothing to choose, so the entry is hidden.
            // Otherwise it is added back if an earlier resume removed it; findPreference on the
            // category returns null for an entry that isn't attached. An empty list also takes the
            // else branch.
            if (availableStorages.size() == 1) {
                appPreferencesCategory.removePreference(storageSelectionPref);
            } else {
                Preference newStorageSelectionPref = appPreferencesCategory
                        .findPreference(SELECTED_STORAGE);
                if (newStorageSelectionPref == null) {
                    appPreferencesCategory.addPreference(storageSelectionPref);
                }
                storageSelectionPref.setEnabled(true);
            }
            initializeMenuBar();
            // Full screen and keep-screen-on are reapplied from the store on every resume, so the
            // window matches the saved values even when they were changed on another screen.
            if (!preferences.getBooleanPreference("displayFullscreen")) {
                getWindow().clearFlags(
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } else {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }

            if (!preferences.getBooleanPreference("allowScreenTimeout")) {
                getWindow().clearFlags(
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                getWindow().addFlags(
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }

            // Shake detection is tied to "allowScreenCaptures": a stored true attaches this
            // activity to the shared ShakeListener, and false detaches it.
            if (!preferences.getBooleanPreference("allowScreenCaptures")) {
                ShakeListener.getInstance().detachActivity();
            } else {
                ShakeListener.getInstance().attachActivity(this);
            }

        } else {
            // When BaseActivity.sdCardDialogAlreadyShown is set this screen just finishes;
            // otherwise it shows the SD card dialog.
            if (BaseActivity.sdCardDialogAlreadyShown) {
                finish();
            } else {
                showSDCardMountedDialog();
            }
        }
        // when started from a notification, go to the download statuses
        if (preferences.getBooleanPreference("startedFromNotification")) {
            // The flag is removed and saved before the redirect, so a later resume doesn't
            // redirect again. finish is called first, and BaseActivity.currentActivity is the
            // context for the statuses screen.
            preferences.removePreference("startedFromNotification");
            preferences.savePreferences();
            finish();
            startActivity(new Intent(BaseActivity.currentActivity,
                    DownloadStatusesActivity.class));
        }

        // These refreshes sit outside the forcedExit check, so they run on every resume. The
        // internet checkbox is updated from the store whether or not it is still on screen.
        speedCamAlert.setSummary(getResources().getStringArray(R.array.speedcams_settings_values)[preferences.getIntPreference("speedCamAlertEnabled")]);
        internetConnectionModePref
                .setChecked(preferences
                        .getBooleanPreference("networkConnectivityStatusEnabled"));
        internetConnectionModePref
                .setSummary(preferences
                        .getBooleanPreference("networkConnectivityStatusEnabled") ? getResources()
                        .getString(R.string.online_mode) : getResources().getString(
                        R.string.offline_mode));
        // clear the opened activities stack and add the current activity as the
        // starting workflow
        BaseActivity.openedActivitiesStack.clear();
        // Clearing and then pushing leaves this class as the only stack entry and marks it as the
        // starting workflow, replacing the entry added in onCreate.
        BaseActivity.startingWorkflow = PreferencesActivity.class;
        BaseActivity.wentThroughMapWhileSelectingSearchCenter = false;
        BaseActivity.openedActivitiesStack.push(PreferencesActivity.class);
    }


    /**
     * Sets the summary for map naming pref. First, the value of the map naming
     * preference is checked and then the summary is get from a string resource
     */
    private void setSummaryForMapNamingPref() {
        // Stored values 1 to 5 each pick a label. Any other value, 0 included, leaves the summary
        // as it was. The preference is read again for each comparison.
        if (preferences.getIntPreference("mapNaming") == 1) {
            mapNamingPref.setSummary(getResources().getString(
                    R.string.local_naming_label));
        } else if (preferences.getIntPreference("mapNaming") == 2) {
            mapNamingPref.setSummary(getResources().getString(
                    R.string.transliteration_only_label));
        } else if (preferences.getIntPreference("mapNaming") == 3) {
            mapNamingPref.setSummary(getResources().getString(
                    R.string.no_transliteration_label));
        } else if (preferences.getIntPreference("mapNaming") == 4) {
            mapNamingPref.setSummary(getResources().getString(
                    R.string.international_and_localized_label));
        } else if (preferences.getIntPreference("mapNaming") == 5) {
            mapNamingPref.setSummary(getResources().getString(
                    R.string.transliteration_and_international_label));
        }
    }

    /**
     * Sets the preferences list positions
     */
    private void setPreferencesScrollPosition() {
        // Posting puts setSelection on the list's message queue, so it runs after onCreate returns
        // instead of while the list is still being set up. The row restored is
        // BaseActivity.prefScrollY, saved by the home and work listeners.
        prefScrollView.post(new Runnable() {

            @Override
            public void run() {

                // select the current saved position
                prefScrollView.setSelection(BaseActivity.prefScrollY);

            }
        });
    }

    /**
     * Sets the cache size
     */
    private void setCacheSize() {
        // Starts at 0, so if no framework object can be obtained, or a non-initialisation
        // exception is caught, the summary shows a zero size.
        long cacheSize = 0;
        if (mapApp.getFrameworkMapObject() != null) {
            try {
                // Same retry rule as the internet mode switch: only a cause whose text starts with
                // the SKMapsInitializationException class name triggers map data initialisation
                // and a second read.
                cacheSize = mapApp.getFrameworkMapObject().getCacheSize();
            } catch (RuntimeException ex) {
                Logging.writeLog(TAG,
                        "Exception when executing framework operations = "
                                + ex.getMessage(), Logging.LOG_DEBUG);
                // try once again in case the exception was thrown because
                // the map was not initialized
                if (ex.getCause() != null
                        && ex.getCause().toString() != null
                        && ex.getCause()
                        .toString()
                        .startsWith(
                                "com.zentatec.ngx.exception.SKMapsInitializationException")) {
                    ForeverMapUtils.initializeMapData(this);
                    if (mapApp.getFrameworkMapObject() != null) {
                        cacheSize = mapApp.getFrameworkMapObject()
                                .getCacheSize();
                    }
                }
            }
        } else {
            // With no framework object, map data is initialised first and the size is read only if
            // that produced one.
            ForeverMapUtils.initializeMapData(this);
            if (mapApp.getFrameworkMapObject() != null) {
                cacheSize = mapApp.getFrameworkMapObject().getCacheSize();
            }
        }

        // The summary is the map cache size label, a space and the byte count formatted by
        // StringUtils.
        deleteCache
                .setSummary(new StringBuilder(getResources().getString(
                        R.string.map_cache_size_label))
                        .append(" ")
                        .append(StringUtils
                                .convertBytesToStringRepresentation(cacheSize))
                        .toString());
    }

    /**
     * Update overspeed warning buffers
     */
    private void updateOverspeedPrefs() {
        // bufferValues serves both buffers. The speed unit is km/h only when the first
        // distance_unit_list entry is stored, and mph for either mile-based unit.
        String[] bufferValues = getResources().getStringArray(
                R.array.overspeed_warning_buffer_values);
        String speedUnitString;
        if (preferences.getStringPreference("distanceUnit").equals(
                getResources().getStringArray(R.array.distance_unit_list)[0])) {
            speedUnitString = mapApp.getResources().getString(
                    R.string.kilometers_per_hour);
        } else {
            speedUnitString = mapApp.getResources().getString(
                    R.string.miles_per_hour);
        }

        // inTown overspeed buffers
        int currentSelected = preferences.getIntPreference("inTown");
        // Indexes 0 and 1 show the raw array entry. A higher index adds the unit and the
        // over-limit label: with km/m units, index 3 shows bufferValues[3], a space, the km/h
        // string, a space and the over-limit text. An index outside the array throws.
        if (currentSelected == 0 || currentSelected == 1) {
            inTownBufferPref.setSummary(bufferValues[currentSelected]);
        } else {
            inTownBufferPref.setSummary(bufferValues[currentSelected] + " "
                    + speedUnitString + " "
                    + getResources().getString(R.string.over_limit_label));
        }
        // outOfTown buffers
        currentSelected = preferences.getIntPreference("outOfTown");
        // The out-of-town summary follows the same two-case rule, using the "outOfTown" index and
        // the same unit string.
        if (currentSelected == 0 || currentSelected == 1) {
            outOfTownBufferPref.setSummary(bufferValues[currentSelected]);
        } else {
            outOfTownBufferPref.setSummary(bufferValues[currentSelected] + " "
                    + speedUnitString + " "
                    + getResources().getString(R.string.over_limit_label));
        }
    }

}
