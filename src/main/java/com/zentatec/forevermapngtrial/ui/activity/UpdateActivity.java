package com.zentatec.forevermapngtrial.ui.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import com.zentatec.forevermapngtrial.R;
import com.zentatec.forevermapngtrial.application.ApplicationPreferences;
import com.zentatec.forevermapngtrial.application.ForeverMapApplication;
import com.zentatec.forevermapngtrial.database.MapDAO;
import com.zentatec.forevermapngtrial.ui.navigation.NavigationWorkflow;
import com.zentatec.forevermapngtrial.util.ForeverMapUtils;
import com.zentatec.forevermapngtrial.util.Logging;
import com.zentatec.forevermapngtrial.util.MapDataParser;
import com.zentatec.forevermapngtrial.util.SoundDataParser;
import com.zentatec.forevermapngtrial.util.StringUtils;

/**
 * Activity for the update screen, shown on the first launch after an
 * application version change. It takes care of the necessary updates in the
 * database, application preferences and presents a new feature screen to the
 * user.
 */
public class UpdateActivity extends BaseActivity {

    // the display ID for the new feature screen
    public static final int NEW_FEATURES_SCREEN = 1;
    // the display ID for the resources updates screen
    public static final int RESOURCES_UPDATES_SCREEN = 2;

    private static final String TAG = "UpdateActivity";
    // handler used for performing the update
    private Handler updateHandler;

    /*
     * (non-Javadoc)
     * @see com.zentatec.forevermapngtrial.ui.activity.BaseActivity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // When a forced exit is pending the screen is not set up: it closes at once if the SD card
        // dialog was already shown, otherwise it shows that dialog.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.update_screen_activity);
        if (mustCloseAllActivities) {
            if (sdCardDialogAlreadyShown) {
                finish();
            } else {
                showSDCardMountedDialog();
            }
        } else {
            displayUpdateScreen(NEW_FEATURES_SCREEN);
            // A null handler is what lets onResume schedule the update; it is set there on the
            // first resume, so each instance runs the update only once.
            updateHandler = null;
            currentActivity = this;
            // Registered here and removed again in onDestroy.
            addActivity(this, UpdateActivity.class);
            // The spinner stays visible until hideLoadingShowButton runs after the update.
            enableSpinner();
        }
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();
        ForeverMapApplication mapApp = (ForeverMapApplication) getApplicationContext();
        // check if forced exit was enabled
        mustCloseAllActivities = mapApp.getApplicationPreferences().getBooleanPreference("forcedExit");
        if (!mustCloseAllActivities) {
            // Later resumes find the handler set and do not start a second update.
            if (updateHandler == null) {
                this.updateHandler = new Handler();
                // perform the application update in a separate thread, started after a short delay
                updateHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                ForeverMapApplication mapApp = (ForeverMapApplication) currentActivity.getApplicationContext();
                                performApplicationUpdate(mapApp);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        hideLoadingShowButton();
                                    }
                                });

                            }
                        }).start();
                    }
                }, 100);
            }
        } else {
            if (sdCardDialogAlreadyShown) {
                finish();
            } else {
                showSDCardMountedDialog();
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isHandle = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The back key ends the whole process instead of returning to an earlier screen.
            android.os.Process.killProcess(android.os.Process.myPid());
            isHandle = super.onKeyDown(keyCode, event);
        }
        return isHandle;
    }

    /**
     * Shows the indeterminate spinner until the update is made.
     */
    private void enableSpinner() {
        // Posted to the UI thread, so this can be called from any thread.
        runOnUiThread(new Runnable() {
            public void run() {
                ProgressBar spinnerLayout = (ProgressBar) findViewById(R.id.loading_bar_progress_indicator);
                spinnerLayout.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Takes care of the necessary application updates: - reinitialize the sound
     * data - parses the new regions if necessary - updates the
     * application preferences - updates the recents and favorites table - sets
     * new values for the download step preference - deletes the place types
     * table
     * 
     * @param mapApp
     *            the {@code Application} object
     */
    private void performApplicationUpdate(ForeverMapApplication mapApp) {

        // check if the new application version is not the same as the old one
        if (SplashActivity.newApplicationVersion) {
            // Runs on a worker thread. Nothing is done unless SplashActivity.newApplicationVersion
            // is set. The usage counter is reset and saved before any other step.
            Logging.writeLog(TAG, "Application update", Logging.LOG_DEBUG);
            ApplicationPreferences appPrefs = mapApp.getApplicationPreferences();
            appPrefs.setPreference("usageNumber", 0);
            appPrefs.savePreferences();

            // Completion of the sound parsing is awaited only at the end of this method, through
            // SoundDataParser.allOperationsAreFinished.
            SoundDataParser soundDataParser = new SoundDataParser(true, false);
            soundDataParser.parse();
            // check if there is a previous application version
            if (SplashActivity.oldApplicationVersion != null) {
                // Dots are removed before comparing, so "3.9" becomes "39", which is below "40". A
                // result of -1 means the old version is the lower one.
                String oldVersionInDigitsOnly = SplashActivity.oldApplicationVersion.replace(".", "");
                MapDAO mapDao = ((ForeverMapApplication) currentActivity.getApplication()).getMapDAO();
                // Versions below 40 get table definition 0, the US regions and a full region XML
                // parse. Later versions only get definition 1. Nothing here runs when there is no
                // old version.
                if (StringUtils.compareVersions(oldVersionInDigitsOnly, "40") == -1) {
                    Logging.writeLog(TAG, "Update the maps packages table - previous version is with navigation", Logging.LOG_DEBUG);
                    mapDao.updateCurrentTableDefinition((byte) 0);
                    mapDao.createUSRegions();
                    Logging.writeLog(TAG, "Parse the XML for regions !!!", Logging.LOG_DEBUG);
                    new MapDataParser(true, -1, false, true).parse();
                } else {
                    mapDao.updateCurrentTableDefinition((byte) 1);
                }
            }

            Logging.writeLog(TAG, "Update the favorites and recents table", Logging.LOG_DEBUG);
            // update the recent and favorites tables definitions
            ((ForeverMapApplication) getApplication()).getRecentFavoriteDAO().updateCurrentTableDefinition();

            // update: delete the place types table
            Logging.writeLog(TAG, "Update: delete the place types table", Logging.LOG_DEBUG);
            ((ForeverMapApplication) getApplication()).getPlaceTypesDAO().deletePlaceTypesTable();

            // update flag identifiers for currently installed maps
            Logging.writeLog(TAG, "Update the maps flags identifiers", Logging.LOG_DEBUG);
            ForeverMapUtils.updateFlagsForApplicationIcons(this);

            // initialize the updated application preferences
            Logging.writeLog(TAG, "Update application preferences", Logging.LOG_DEBUG);
            // Runs after the database changes and saves the preferences itself.
            initializeUpdatedPreferences();

            // Polls in 100 ms steps. wait releases this monitor while it waits. An interrupt is
            // only logged and the loop goes on, so the method returns only once the sounds are
            // done. The OK button therefore cannot appear earlier.
            while (!SoundDataParser.allOperationsAreFinished) {
                synchronized (this) {
                    Logging.writeLog(TAG, "Wait to parse the sound files XML", Logging.LOG_DEBUG);
                    try {
                        this.wait(100);
                    } catch (InterruptedException e) {
                        Logging.writeLog(TAG, "Error while waiting for sounds to complete", Logging.LOG_DEBUG);
                    }
                }
            }
        }
    }

    /**
     * Initialize the preferences for a new application version if they don't
     * exist yet in the database.
     */
    private void initializeUpdatedPreferences() {
        // A stored 0 or null counts as "not yet set", so values the user already has are kept.
        ForeverMapApplication mapApp = (ForeverMapApplication) getApplicationContext();
        ApplicationPreferences appPrefs = mapApp.getApplicationPreferences();
        // check if the search category selected category is 0
        if (appPrefs.getIntPreference("searchCategorySelectedCategory") == 0) {
            // set the default value for the search category option
            appPrefs.setPreference("searchCategorySelectedCategory", 1);
        }
        // check if the "lastMapSKU" is null
        if (appPrefs.getStringPreference("lastMapSKU") == null) {
            // set the default value for the "lastMapSKU" option
            appPrefs.setPreference("lastMapSKU", "");
        }
        // check if the "freeMapCode" is null
        if (appPrefs.getStringPreference("freeMapCode") == null) {
            // set the default value for the "freeMapCode" option
            appPrefs.setPreference("freeMapCode", "");
        }
        // An unset userAccount becomes -1.
        if (appPrefs.getIntPreference("userAccount") == 0) {
            appPrefs.setPreference("userAccount", -1);
        }
        if (appPrefs.getIntPreference("") == 0) {
            appPrefs.setPreference("", -1);
        }
        if (appPrefs.getStringPreference("sessionid") == null) {
            appPrefs.setPreference("sessionid", "");
        }
        if (appPrefs.getStringPreference("username") == null) {
            appPrefs.setPreference("username", "");
        }
        // version updates
        if (SplashActivity.oldApplicationVersion != null) {
            String oldVersionInDigitsOnly = SplashActivity.oldApplicationVersion.replace(".", "");
            // The thresholds add up: "3.9" ("39") gets both the 41 block and the 40 block, while
            // "4.0" ("40") gets only the 41 block.
            if (StringUtils.compareVersions(oldVersionInDigitsOnly, "41") == -1) {
                appPrefs.setPreference("tripAdvisorSortOrder", 1);
                appPrefs.setPreference("categoryLocalSearchSortOrder", 1);
                appPrefs.setPreference("showPurchasePushersPopup", true);
                appPrefs.setPreference("downloadStep", 1);
            }
            if (StringUtils.compareVersions(oldVersionInDigitsOnly, "40") == -1) {
                appPrefs.setPreference("showStreetNamesAsPopups", true);
                appPrefs.setPreference("speedCamAlertEnabled", 1);
                appPrefs.setPreference("speedcamsAvailable", true);
            }

            // Even for old versions of 41 and above, downloadStep is never left at 0.
            if (appPrefs.getIntPreference("downloadStep") == 0) {
                appPrefs.setPreference("downloadStep", 1);
            }

        }
        // A single save at the end stores every change made above.
        appPrefs.savePreferences();
    }

    /**
     * Hides the loading spinner and shows the continue button
     */
    private void hideLoadingShowButton() {
        // Changes views, so it is only called on the UI thread.
        ProgressBar spinnerLayout = (ProgressBar) findViewById(R.id.loading_bar_progress_indicator);
        spinnerLayout.setVisibility(View.GONE);
        Button updateButton = (Button) findViewById(R.id.right_button);
        // hide the previous button
        findViewById(R.id.left_button).setVisibility(View.GONE);
        // set the new text of the button
        updateButton.setText(R.string.ok_label);
        // The right button is relabelled OK. Its click reaches goToNextActivity through
        // handleItemsClick.
        updateButton.setVisibility(View.VISIBLE);
    }

    /**
     * Proceeds to the next activity, the map workflow.
     */
    private void goToNextActivity() {
        // The new version is stored only here, when the user taps OK, not when the update work
        // finishes.
        runOnUiThread(new Runnable() {
            public void run() {
                Intent nextIntent = new Intent(UpdateActivity.this, MapWorkflowActivity.class);
                // if there is no internet connection
                if (!getIntent().getBooleanExtra("internetAvailable", true)) {
                    nextIntent.putExtra("internetAvailable", false);
                }
                // update the application version to the new one
                String applicationVersion = null;
                try {
                    // If the lookup fails, applicationVersion stays null and null is what gets
                    // stored.
                    applicationVersion = currentActivity.getPackageManager().getPackageInfo(currentActivity.getPackageName(), 0).versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    Logging.writeLog(TAG, "Exception when take the application version: " + e.getMessage(), Logging.LOG_DEBUG);
                }
                ForeverMapApplication mapApp = (ForeverMapApplication) currentActivity.getApplicationContext();
                ApplicationPreferences appPrefs = mapApp.getApplicationPreferences();
                appPrefs.setPreference("appVersion", applicationVersion);
                appPrefs.savePreferences();
                Logging.writeLog(TAG, "Update: new application version: " + applicationVersion, Logging.LOG_DEBUG);
                // check if sounds update was made
                if (SoundDataParser.updateWasMade) {
                    // The flag is cleared so the sounds extra is passed on only once.
                    SoundDataParser.updateWasMade = false;
                    nextIntent.putExtra("soundsUpdateWasMade", true);
                    Logging.writeLog(TAG, "UpdateActivity: sounds update was done", Logging.LOG_DEBUG);
                }
                NavigationWorkflow.ROAMING_SCREEN = false;
                startActivity(nextIntent);
                // Finishing removes the update screen from the back stack.
                finish();
            }
        });
    }

    /**
     * Handles clicks on main option buttons, available on this screen.
     * 
     * @param view
     *            the clicked {@code View} object
     */
    public void handleItemsClick(View view) {
        switch (view.getId()) {
        case R.id.right_button:
            // go to next activity, the map workflow
            goToNextActivity();
            break;
        }
    }

    @Override
    protected void onDestroy() {
        // Removes the registration made by addActivity in onCreate.
        removeActivity(UpdateActivity.class);
        super.onDestroy();
    }
}
