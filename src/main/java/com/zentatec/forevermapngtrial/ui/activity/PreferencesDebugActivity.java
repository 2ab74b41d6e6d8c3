/*
 * Builds a debug settings screen from a preference XML resource and ties each checkbox and list
 * entry to the application's preference store. Every change listener compares the new value with
 * the widget's current state. Only when they differ does it update the widget, write the key and
 * save the store. A few listeners also have side effects: attaching or detaching the shake
 * listener, switching the location provider, or opening a file chooser. Picking the file
 * navigation type starts that chooser, and onActivityResult stores the chosen path in a static
 * field and shows it in the list summary. onResume re-applies window flags and the shake listener
 * from the stored preferences, and both back paths move through BaseActivity's opened-activities
 * stack.
 */
package com.zentatec.forevermapngtrial.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.view.View;
import android.view.WindowManager;

import com.zentatec.forevermapngtrial.R;
import com.zentatec.forevermapngtrial.application.ForeverMapApplication;
import com.zentatec.forevermapngtrial.location.LocationProviderController;
import com.zentatec.forevermapngtrial.util.FileUtils;
import com.zentatec.forevermapngtrial.util.ForeverMapUtils;
import com.zentatec.forevermapngtrial.util.Logging;
import com.zentatec.forevermapngtrial.util.ShakeListener;

import java.net.URISyntaxException;

/**
 * Preferences Debug Activity class handles the user interaction with the
 * preferences items
 */

public class PreferencesDebugActivity extends PreferencesBaseActivity {

    /**
     * used to keep the path for the logging file which will be used to read the
     * coordinates during the navigation
     */
    public static String navigationLogfilePath;

    /**
     * The checkbox fields are assigned in onCreate, and each one's change listener reads it back
     * to get the value shown before the change.
     */
    private CheckBoxPreference showDebugFpsPref;

    private CheckBoxPreference showDebugZoomPref;

    private CheckBoxPreference showDebugAccuracyPref;

    private CheckBoxPreference allowCaptureScreenPref;

    private CheckBoxPreference showSpeedCamPref;

    private CheckBoxPreference useGoogleLocationServices;

    private CheckBoxPreference showFreeDrivePref;

    private CheckBoxPreference showFrameworkDebugPositionPref;

    private CheckBoxPreference showRealDebugPositionPref;

    /**
     * These constants are compared with the stored "navigationType" string. Only
     * NAVIGATION_FILE_TYPE adds behaviour here: a summary that includes the log path, and the file
     * chooser.
     */
    public static final String NAVIGATION_REAL_TYPE = "Real";

    public static final String NAVIGATION_SIMULATION_TYPE = "Simulation";

    public static final String NAVIGATION_FILE_TYPE = "File";

    /**
     * code for starting the choose log file activity
     */
    public static final int REQUEST_CODE_BROWSE_FOLDER = 1;

    /**
     * Binds every preference on the screen in one pass, restoring each widget from the store
     * before its listener is installed, then fills the read-only summaries (revision, build,
     * device type, route timings).
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and before any view is inflated, so the settings
        // style is applied to the preference list and the content layout.
        setTheme(R.style.settings_preferences);
        super.onCreate(savedInstanceState);

        // The preference hierarchy must be loaded before the findPreference calls below; a key
        // missing from this resource makes findPreference return null, and the following
        // setChecked call then fails.
        addPreferencesFromResource(R.layout.element_preferences_debug_list);

        setContentView(R.layout.preferences_debug_activity);
        // Both references point to this activity: the screen-capture listener attaches
        // currentActivity to the shake listener, and onResume uses BaseActivity.currentActivity as
        // the context for its notification redirect.
        currentActivity = this;
        BaseActivity.currentActivity = this;

        BaseActivity.addActivity(this, PreferencesDebugActivity.class);

        showBackButton(true);
        setActivityTitle(getResources().getString(R.string.debug_pref_title));

        // show FPS
        showDebugFpsPref = (CheckBoxPreference) findPreference("showDebugFPSInfo");
        // Each checkbox is restored from the application's preference store rather than left at
        // its XML default, so the screen shows the value that is actually stored.
        showDebugFpsPref.setChecked(preferences.getBooleanPreference("showDebugFPSInfo"));
        showDebugFpsPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The listener receives the new value as an Object; Boolean.valueOf on its string
                // gives true only for "true" in any letter case, so any other text counts as
                // false.
                boolean selectedValue = Boolean.valueOf(newValue.toString());
                boolean existingValue = showDebugFpsPref.isChecked();
                // Comparing with the widget state means the store is written and saved only on a
                // real change. Returning true lets the framework apply the value as well, which
                // matches what setChecked has already set.
                if (selectedValue != existingValue) {
                    showDebugFpsPref.setChecked(selectedValue);
                    preferences.setPreference("showDebugFPSInfo", selectedValue);
                    preferences.savePreferences();
                }
                return true;
            }
        });

        // show FrameworkDebugPosition
        showFrameworkDebugPositionPref = (CheckBoxPreference) findPreference("showFrameworkDebugPositionInfo");
        // Same compare, set and save pattern as the FPS checkbox, under the key
        // "showFrameworkDebugPositionInfo"; the checkboxes below follow it unless noted.
        showFrameworkDebugPositionPref.setChecked(preferences.getBooleanPreference("showFrameworkDebugPositionInfo"));
        showFrameworkDebugPositionPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean selectedValue = Boolean.valueOf(newValue.toString());
                boolean existingValue = showFrameworkDebugPositionPref.isChecked();
                if (selectedValue != existingValue) {
                    showFrameworkDebugPositionPref.setChecked(selectedValue);
                    preferences.setPreference("showFrameworkDebugPositionInfo", selectedValue);
                    preferences.savePreferences();
                }
                return true;
            }
        });

        // show RealDebugPosition
        showRealDebugPositionPref = (CheckBoxPreference) findPreference("showRealDebugPositionInfo");
        showRealDebugPositionPref.setChecked(preferences.getBooleanPreference("showRealDebugPositionInfo"));
        showRealDebugPositionPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean selectedValue = Boolean.valueOf(newValue.toString());
                boolean existingValue = showRealDebugPositionPref.isChecked();
                if (selectedValue != existingValue) {
                    showRealDebugPositionPref.setChecked(selectedValue);
                    preferences.setPreference("showRealDebugPositionInfo", selectedValue);
                    preferences.savePreferences();
                }
                return true;
            }
        });

        // show zoom
        showDebugZoomPref = (CheckBoxPreference) findPreference("showDebugZoomInfo");
        showDebugZoomPref.setChecked(preferences.getBooleanPreference("showDebugZoomInfo"));
        showDebugZoomPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean selectedValue = Boolean.valueOf(newValue.toString());
                boolean existingValue = showDebugZoomPref.isChecked();
                if (selectedValue != existingValue) {
                    showDebugZoomPref.setChecked(selectedValue);
                    preferences.setPreference("showDebugZoomInfo", selectedValue);
                    preferences.savePreferences();
                }
                return true;
            }
        });

        // show accuracy
        showDebugAccuracyPref = (CheckBoxPreference) findPreference("showDebugAccuracyInfo");
        showDebugAccuracyPref.setChecked(preferences.getBooleanPreference("showDebugAccuracyInfo"));
        showDebugAccuracyPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean selectedValue = Boolean.valueOf(newValue.toString());
                boolean existingValue = showDebugAccuracyPref.isChecked();
                if (selectedValue != existingValue) {
                    showDebugAccuracyPref.setChecked(selectedValue);
                    preferences.setPreference("showDebugAccuracyInfo", selectedValue);
                    preferences.savePreferences();
                }
                return true;
            }
        });

        // allow capture screen
        allowCaptureScreenPref = (CheckBoxPreference) findPreference("allowScreenCaptures");
        allowCaptureScreenPref.setChecked(preferences.getBooleanPreference("allowScreenCaptures"));
        allowCaptureScreenPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean selectedValue = Boolean.valueOf(newValue.toString());
                boolean existingValue = allowCaptureScreenPref.isChecked();
                if (selectedValue != existingValue) {
                    allowCaptureScreenPref.setChecked(selectedValue);
                    preferences.setPreference("allowScreenCaptures", selectedValue);
                    preferences.savePreferences();
                    // The side effect runs only on a real change and takes effect at once:
                    // enabling attaches this activity to the ShakeListener singleton, and
                    // disabling detaches it. onResume applies the same rule each time the screen
                    // returns.
                    if (selectedValue) {
                        ShakeListener.getInstance().attachActivity(currentActivity);
                    } else {
                        ShakeListener.getInstance().detachActivity();
                    }
                }
                return true;
            }
        });

        // show speed cam info
        showSpeedCamPref = (CheckBoxPreference) findPreference("showSpeedCamInfo");
        showSpeedCamPref.setChecked(preferences.getBooleanPreference("showSpeedCamInfo"));
        showSpeedCamPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean selectedValue = Boolean.valueOf(newValue.toString());
                boolean existingValue = showSpeedCamPref.isChecked();
                if (selectedValue != existingValue) {
                    showSpeedCamPref.setChecked(selectedValue);
                    preferences.setPreference("showSpeedCamInfo", selectedValue);
                    preferences.savePreferences();
                }
                return true;
            }
        });

        // show free drive
        showFreeDrivePref = (CheckBoxPreference) findPreference("showFreeDriveInfo");
        showFreeDrivePref.setChecked(preferences.getBooleanPreference("showFreeDriveInfo"));
        showFreeDrivePref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean selectedValue = Boolean.valueOf(newValue.toString());
                boolean existingValue = showFreeDrivePref.isChecked();
                if (selectedValue != existingValue) {
                    showFreeDrivePref.setChecked(selectedValue);
                    preferences.setPreference("showFreeDriveInfo", selectedValue);
                    preferences.savePreferences();
                }
                return true;
            }
        });

        // navigation type
        final ListPreference navigationType = (ListPreference) findPreference("navigationType");
        // The list is restored from the stored string. For the file type the summary becomes the
        // entry label plus " - " plus the static log path, which only onActivityResult sets; for
        // example "<entry> - /logs/run.txt".
        navigationType.setValue(preferences.getStringPreference("navigationType"));
        if (preferences.getStringPreference("navigationType").equals(NAVIGATION_FILE_TYPE)) {
            navigationType.setSummary(navigationType.getEntry().toString() + " - " + navigationLogfilePath);
        } else {
            navigationType.setSummary(navigationType.getEntry().toString());
        }
        navigationType.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String selectedValue = newValue.toString();
                String existingValue = navigationType.getValue();
                // Re-selecting the current entry changes nothing, so choosing File again while
                // File is stored does not reopen the chooser.
                if (!existingValue.equals(selectedValue)) {
                    navigationType.setValue(selectedValue);
                    // The summary is rebuilt from getEntry after setValue, so it shows the label
                    // of the new entry with no path; for File, the path is added later in
                    // onActivityResult.
                    navigationType.setSummary(navigationType.getEntry().toString());
                    preferences.setPreference("navigationType", selectedValue);
                    preferences.savePreferences();
                    // The chooser opens only after the new type has been saved, so the stored type
                    // is already File even if the user cancels the chooser.
                    if (selectedValue.equals(NAVIGATION_FILE_TYPE)) {
                        openNavigationLogsFolder();
                    }
                }
                return true;
            }
        });

        // show navigation buttons speed
        final CheckBoxPreference showNavigationSpeedButtonsPref = (CheckBoxPreference) findPreference("showNavigationButtonsSpeed");
        showNavigationSpeedButtonsPref.setChecked(preferences.getBooleanPreference("showNavigationButtonsSpeed"));
        showNavigationSpeedButtonsPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean selectedValue = Boolean.valueOf(newValue.toString());
                boolean existingValue = showNavigationSpeedButtonsPref.isChecked();
                if (selectedValue != existingValue) {
                    showNavigationSpeedButtonsPref.setChecked(selectedValue);
                    preferences.setPreference("showNavigationButtonsSpeed", selectedValue);
                    preferences.savePreferences();
                }
                return true;
            }
        });

        // show debug positions on map during navigation
        final CheckBoxPreference showNavigationDebugPositionsPref = (CheckBoxPreference) findPreference("showNavigationDebugPosition");
        showNavigationDebugPositionsPref.setChecked(preferences.getBooleanPreference("showNavigationDebugPosition"));
        showNavigationDebugPositionsPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean selectedValue = Boolean.valueOf(newValue.toString());
                boolean existingValue = showNavigationDebugPositionsPref.isChecked();
                if (selectedValue != existingValue) {
                    showNavigationDebugPositionsPref.setChecked(selectedValue);
                    preferences.setPreference("showNavigationDebugPosition", selectedValue);
                    preferences.savePreferences();
                }
                return true;
            }
        });

        // record navigation positions in a file
        final CheckBoxPreference recordNavigationPositionsPref = (CheckBoxPreference) findPreference("recordNavigationPosition");
        // The summary is built from the external storage root at run time and names the same
        // folder that openNavigationLogsFolder opens.
        recordNavigationPositionsPref.setSummary("Log file will be saved " + Environment.getExternalStorageDirectory()
                + "/ForeverMapTrial/NavigationLogs");
        recordNavigationPositionsPref.setChecked(preferences.getBooleanPreference("recordNavigationPosition"));
        recordNavigationPositionsPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean selectedValue = Boolean.valueOf(newValue.toString());
                boolean existingValue = recordNavigationPositionsPref.isChecked();
                if (selectedValue != existingValue) {
                    recordNavigationPositionsPref.setChecked(selectedValue);
                    preferences.setPreference("recordNavigationPosition", selectedValue);
                    preferences.savePreferences();
                }
                return true;
            }
        });

        // whether or not to show missing sound files dialog during a
        // navigation
        final CheckBoxPreference showMissingSoundFilePref = (CheckBoxPreference) findPreference("showMissingFiles");
        // The summary is set in code, so any summary given for this key in the XML is replaced
        // each time the screen is created.
        showMissingSoundFilePref.setSummary("Show missing sound file dialog during a navigation");
        showMissingSoundFilePref.setChecked(preferences.getBooleanPreference("showMissingFiles"));
        showMissingSoundFilePref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean selectedValue = Boolean.valueOf(newValue.toString());
                boolean existingValue = showMissingSoundFilePref.isChecked();
                if (selectedValue != existingValue) {
                    showMissingSoundFilePref.setChecked(selectedValue);
                    preferences.setPreference("showMissingFiles", selectedValue);
                    preferences.savePreferences();
                }
                return true;
            }
        });

        // show fcd trip id
        final CheckBoxPreference showFCDTripIdPref = (CheckBoxPreference) findPreference("showFCDTripId");
        showFCDTripIdPref.setChecked(preferences.getBooleanPreference("showFCDTripId"));
        showFCDTripIdPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean selectedValue = Boolean.valueOf(newValue.toString());
                boolean existingValue = showFCDTripIdPref.isChecked();
                if (selectedValue != existingValue) {
                    showFCDTripIdPref.setChecked(selectedValue);
                    preferences.setPreference("showFCDTripId", selectedValue);
                    preferences.savePreferences();
                }
                return true;
            }
        });

        // use Google Location Services as position source
        final CheckBoxPreference useGoogleLocationServices = (CheckBoxPreference) findPreference("useGoogleLocationServices");
        useGoogleLocationServices.setChecked(preferences.getBooleanPreference("useGoogleLocationServices"));
        useGoogleLocationServices.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean selectedValue = Boolean.valueOf(newValue.toString());
                boolean existingValue = useGoogleLocationServices.isChecked();
                if (selectedValue != existingValue) {
                    useGoogleLocationServices.setChecked(selectedValue);
                    preferences.setPreference("useGoogleLocationServices", selectedValue);
                    preferences.savePreferences();
                    // The provider switch runs only after the new value has been written and
                    // saved, and only when the value actually changed.
                    LocationProviderController.getInstance().switchLocationProvider();
                }
                return true;
            }
        });

        // ngx revision number
        Preference ngxRevisionNumber = findPreference("ngx_revison_number");
        // The revision summary is filled by one of three paths. If a map object exists, it is
        // queried directly. If that query throws a RuntimeException whose cause is the map
        // initialization exception, map data is initialized again and the query is retried once.
        // If no map object exists at first, initialization runs before a single query. On any
        // failure the error is only logged and the summary keeps its previous text.
        if (mapApp.getFrameworkMapObject() != null) {
            try {
                ngxRevisionNumber.setSummary("" + mapApp.getFrameworkMapObject().getLatestNGXRevisionNumer());
            } catch (RuntimeException ex) {
                Logging.writeLog("PreferencesDebugActivity",
                        "Exception when executing framework operations = " + ex.getMessage(), Logging.LOG_DEBUG);
                // Throwable.toString begins with the exception's class name, so startsWith matches
                // the cause's type whatever its message is.
                if (ex.getCause() != null && ex.getCause().toString() != null) {
                    if (ex.getCause().toString().startsWith("com.zentatec.ngx.exception.SKMapsInitializationException")) {
                        // try to initialize map data again
                        ForeverMapUtils.initializeMapData(this);
                        // Initialization may still leave no map object, so the object is checked
                        // again before the retry to avoid calling through null.
                        if (mapApp.getFrameworkMapObject() != null) {
                            try {
                                ngxRevisionNumber.setSummary("" + mapApp.getFrameworkMapObject().getLatestNGXRevisionNumer());
                            } catch (RuntimeException retryEx) {
                                Logging.writeLog("PreferencesDebugActivity",
                                        "Exception when executing framework operations = " + retryEx.getMessage(), Logging.LOG_DEBUG);
                            }
                        }
                    }
                }
            }
        } else {
            // Map data is initialized here only because no map object exists yet; the query that
            // follows is tried once and not retried.
            ForeverMapUtils.initializeMapData(this);
            if (mapApp.getFrameworkMapObject() != null) {
                try {
                    ngxRevisionNumber.setSummary("" + mapApp.getFrameworkMapObject().getLatestNGXRevisionNumer());
                } catch (RuntimeException ex) {
                    Logging.writeLog("PreferencesDebugActivity",
                            "Exception when executing framework operations = " + ex.getMessage(), Logging.LOG_DEBUG);
                }
            }
        }

        // build information
        Preference buildInformation = findPreference("build_information");
        // This summary is a fixed string in code and is not read from the preference store.
        buildInformation.setSummary("build no. 505, rev. no. 17818");

        // device type
        Preference deviceType = findPreference("device_type");
        // The device type is shown exactly as stored under "deviceTypeChoosen".
        deviceType.setSummary(preferences.getStringPreference("deviceTypeChoosen"));

        // navigation calculated time
        Preference mainRouteTime = findPreference("navigationMainRouteCalculatedTime");
        // A stored timing of 0 is shown as "-"; any other value is shown in milliseconds, for
        // example 1250 becomes "1250ms".
        long mainRouteTimeValue = preferences.getLongPreference("navigationMainRouteCalculatedTime");
        if (mainRouteTimeValue != 0)
            mainRouteTime.setSummary(mainRouteTimeValue + "ms");
        else
            mainRouteTime.setSummary("-");

        // Same rule for the last reroute timing: 0 shows "-", and 830 shows "830ms".
        Preference mainReRouteTime = findPreference("navigationLastReRouteCalculatedTime");
        long mainReRouteTimeValue = preferences.getLongPreference("navigationLastReRouteCalculatedTime");
        if (mainReRouteTimeValue != 0)
            mainReRouteTime.setSummary(mainReRouteTimeValue + "ms");
        else
            mainReRouteTime.setSummary("-");
    }

    /**
     * Opens a file chooser in the navigation logs folder
     */
    private void openNavigationLogsFolder() {
        // The previous path is cleared before the chooser starts. If the user cancels, or the
        // result cannot be resolved, the path stays null.
        navigationLogfilePath = null;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        Uri uri = Uri.parse(Environment.getExternalStorageDirectory() + "/ForeverMapTrial/NavigationLogs/");
        intent.setDataAndType(uri, "*/*");
        startActivityForResult(Intent.createChooser(intent, "Select a File"), REQUEST_CODE_BROWSE_FOLDER);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful browse result is handled here; cancelled results and other request
        // codes fall through to super with nothing changed.
        if (REQUEST_CODE_BROWSE_FOLDER == requestCode) {
            if (resultCode == RESULT_OK) {
                Uri selectedFileUri = data.getData();
                try {
                    // FileUtils.getPath turns the returned Uri into the path string kept in the
                    // static field. If it throws URISyntaxException, the trace is printed and the
                    // field keeps the null set before the chooser opened.
                    navigationLogfilePath = FileUtils.getPath(this, selectedFileUri);

                    // The list preference is looked up again because the reference captured in
                    // onCreate's listener is local to onCreate.
                    final ListPreference navigationType = (ListPreference) findPreference("navigationType");
                    navigationType.setSummary(navigationType.getEntry().toString() + " - " + navigationLogfilePath);
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
            }
        }
        // super receives every result, including the browse result handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Preferences are fetched again from the application on each resume, so values changed by
        // other screens are seen before the flags below are applied.
        ForeverMapApplication mapApp = (ForeverMapApplication) getApplicationContext();
        preferences = mapApp.getApplicationPreferences();
        // When "forcedExit" is set, the window and menu setup is skipped. The activity then
        // finishes if the SD card dialog has already been shown, and otherwise shows that dialog.
        boolean mustCloseAllActivities = this.preferences.getBooleanPreference("forcedExit");

        if (!mustCloseAllActivities) {
            initializeMenuBar();
            // set full screen mode
            if (!this.preferences.getBooleanPreference("displayFullscreen")) {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } else {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
            // allow screen off
            if (!this.preferences.getBooleanPreference("allowScreenTimeout")) {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
            // set listener for shaking the screen
            if (!this.preferences.getBooleanPreference("allowScreenCaptures")) {
                ShakeListener.getInstance().detachActivity();
            } else {
                ShakeListener.getInstance().attachActivity(this);
            }
        } else if (BaseActivity.sdCardDialogAlreadyShown) {
            finish();
        } else {
            showSDCardMountedDialog();

        }

        // check if the activity was started from a notification
        if (this.preferences.getBooleanPreference("startedFromNotification")) {
            this.preferences.removePreference("startedFromNotification");
            this.preferences.savePreferences();
            finish();
            startActivity(new Intent(BaseActivity.currentActivity, DownloadStatusesActivity.class));
        }
    }

    /**
     * The top entry of the opened-activities stack is popped only when more than one entry
     * remains, so the bottom entry is never removed. The activity at the new top is then started
     * with the current scroll position. For example, a stack of [A, B, C] pops C and starts B; a
     * stack of [A] pops nothing and starts A. An empty stack falls back to the base handler.
     */
    @Override
    public void backButtonHandler(View v) {
        if (!BaseActivity.openedActivitiesStack.isEmpty()) {
            if (BaseActivity.openedActivitiesStack.size() > 1) {
                BaseActivity.openedActivitiesStack.pop();
            }
            finish();
            Intent intent = new Intent(this, BaseActivity.openedActivitiesStack.peek());
            intent.putExtra("scrollBarPosition", scrollY);
            startActivity(intent);
        } else {
            super.backButtonHandler(v);
        }
    }

    /**
     * The system back key uses the same stack logic as the on-screen back button, so both return
     * to the same activity with the same scroll position.
     */
    @Override
    public void onBackPressed() {
        if (!BaseActivity.openedActivitiesStack.isEmpty()) {
            if (BaseActivity.openedActivitiesStack.size() > 1) {
                BaseActivity.openedActivitiesStack.pop();
            }
            finish();
            Intent intent = new Intent(this, BaseActivity.openedActivitiesStack.peek());
            intent.putExtra("scrollBarPosition", scrollY);
            startActivity(intent);
        } else {
            super.onBackPressed();
        }
    }

}
