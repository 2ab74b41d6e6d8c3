/*
 * Shows the startup screen while start-up work completes, then opens the update, initial setup or
 * map screen. onCreate records version and usage state in the preferences, starts a BillingThread
 * request, begins texture installation (plus XML parsing on first run) and reads any http or geo
 * place link. The splash thread started in onResume polls flags written by texture callbacks,
 * worker threads and popup handlers. While the activity is inactive it sleeps on its own Thread
 * monitor until notifySplashTread wakes it. When texture or maps folders are unreachable, storage
 * popups hold it until sdCardDialogHandler reinstalls data or a retry finds it.
 */
package com.zentatec.forevermapngtrial.ui.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.zentatec.forevermapngtrial.R;
import com.zentatec.forevermapngtrial.application.ApplicationPreferences;
import com.zentatec.forevermapngtrial.application.ForeverMapApplication;
import com.zentatec.forevermapngtrial.database.MapDAO;
import com.zentatec.forevermapngtrial.database.SoundFilesGroupDAO;
import com.zentatec.forevermapngtrial.http.billing.BillingListener;
import com.zentatec.forevermapngtrial.http.billing.BillingThread;
import com.zentatec.forevermapngtrial.http.download.ResourcesDownloadThread;
import com.zentatec.forevermapngtrial.location.LocationProviderController;
import com.zentatec.forevermapngtrial.model.CustomExceptionHandler;
import com.zentatec.forevermapngtrial.model.DownloadResource;
import com.zentatec.forevermapngtrial.model.Place;
import com.zentatec.forevermapngtrial.ui.custom.view.DialogHandler;
import com.zentatec.forevermapngtrial.ui.custom.view.DialogView;
import com.zentatec.forevermapngtrial.util.FileUtils;
import com.zentatec.forevermapngtrial.util.ForeverMapUtils;
import com.zentatec.forevermapngtrial.util.Logging;
import com.zentatec.forevermapngtrial.util.MapDataParser;
import com.zentatec.forevermapngtrial.util.MapTextureProcessingListener;
import com.zentatec.forevermapngtrial.util.SoundDataParser;
import com.zentatec.forevermapngtrial.util.StorageHandler;
import com.zentatec.forevermapngtrial.util.StringUtils;
import com.zentatec.ngx.SKMaps;
import com.zentatec.ngx.SKPosition;
import com.zentatec.ngx.search.SKAddress;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * This activity creates the splash screen and waits the application components to be initialized.
 */
public class SplashActivity extends BaseActivity implements MapTextureProcessingListener {

    public static final String TAG = "SplashActivity";

    /**
     * Static flag meaning the installed version name differs from the appVersion stored in the
     * preferences. onCreate clears it, then sets it only on a non-first run whose stored version
     * differs. The splash thread, checkApplicationTextures, the routing texture check and
     * goToNextActivity, which then opens UpdateActivity, all branch on it.
     */
    public static boolean newApplicationVersion;

    /**
     * Version name stored under appVersion before this start; onCreate forces it to null on first
     * run. Its dots are removed before compareVersions, so "4.0" is compared as "40" against the
     * "40" and "41" thresholds used below.
     */
    public static String oldApplicationVersion;

    /**
     * Background thread started in onResume that waits for the texture and map checks. Its own
     * Thread object is the monitor it waits on, and the same object notifySplashTread notifies.
     */
    private Thread splashThread;

    /**
     * Milliseconds the splash thread has waited while active, added in 100 ms steps. It is not
     * reset when a new splash thread starts, so earlier waiting still counts toward
     * chosenSplashTime.
     */
    private int waited;

    /**
     * Upper bound in milliseconds for texture waiting, set to 75000 in onCreate. Once waited
     * exceeds it, the thread stops waiting and shows the exit popup if application textures are
     * still unfinished.
     */
    private int chosenSplashTime;

    /**
     * Popup opened again after a failed retry. A non-null value means a popup is open; onResume
     * and setupDialogCloseListener both wait for this and removedSDCardDialog to be null.
     */
    private DialogView noSDCardDialog;

    /**
     * Popup opened when the texture folder or first maps folder is unreachable. It is set to null
     * once sdCardDialogHandler finds enough memory or a retry succeeds, and replaced by
     * noSDCardDialog when a retry fails.
     */
    private DialogView removedSDCardDialog;

    /**
     * Application object cast from getApplicationContext; holds the preferences, the DAOs, the
     * selected language and the place received from a link.
     */
    private ForeverMapApplication mapApp;

    /**
     * Becomes true when application textures are ready: through notifyMapTextureFinished(true), or
     * when checkApplicationTextures or sdCardDialogHandler find them reachable and valid. The
     * splash thread navigates only when it is true and otherwise shows the exit popup.
     */
    private boolean processTextureFinished;

    /**
     * Shared ApplicationPreferences taken from the application in onCreate. Changes made through
     * setPreference are persisted by a following savePreferences call.
     */
    private ApplicationPreferences preferences;

    /**
     * Thread running the current billing request (code 12, 13 or 6). It stays null when no request
     * is needed. It is passed to handleBillingServerConnectionProblems on a first run without a
     * billing answer.
     */
    private BillingThread billingThread;

    /**
     * Billing state: -1 while a request is pending, 0 after onErrorOccured, and 1 once any answer
     * arrived or no request was needed. A first run moves on to InitialSetupActivity only at 1. It
     * is volatile so writes from other threads are seen.
     */
    volatile byte connectionToBillingServer = -1;

    /** Indicates whether billing operations requests results are automatically selected or handled on the next activity. */
    volatile boolean selectFreeMap;

    /**
     * True while the activity is resumed with no storage popup open. The splash thread counts time
     * only while it is true; otherwise it blocks in wait() until notifySplashTread.
     */
    private volatile boolean active;

    /**
     * True while the expired-trial notification shown by goToNextActivity is up. It stops onResume
     * from starting a new splash thread and makes onKeyDown consume every key.
     */
    private boolean isTrialNotificationVisible;

    /** Callbacks used for the billing operations. Says what happens when each billing result response is received. */
    private final BillingListener billingListener = new BillingListener() {

        /**
         * Called when the user has already bought the requested item.
         *
         * @param response the response received
         */
        @Override
        public void userHasAlreadyBoughtThisItem(String response) {
            // Any answer from the server, this one included, counts as a successful connection.
            connectionToBillingServer = 1;
            if(response != null) {
                // When the answer is starttrialapp the trial is stored as registered, so
                // performBillingOperations sends the expiry check (13) on the next start instead
                // of registration (12).
                if(response.equals("starttrialapp")) {
                    Logging.writeLog("BillingThread", "Trial application was already registered !!!", 0);
                    preferences.setPreference("trialApplicationRegistered", true);
                    preferences.savePreferences();
                } else {
                    Logging.writeLog("BillingThread", "User has free map already " + response, 0);
                }
            }
            // Every callback ends with this refresh; only onErrorOccured passes false as the
            // second argument.
            updateNoConnectionScreenIfVisible(true, true);
        }


        /**
         * Called when a positive response is received.
         *
         * @param response the response received
         * @param requestCode the request code
         */
        @Override
        public void onResultFound(String response, final int requestCode) {
            // A positive result clears selectFreeMap, so InitialSetupActivity receives false even
            // after the free map request (6) had set it to true.
            selectFreeMap = false;
            connectionToBillingServer = 1;
            // Code 12 is the trial registration request and 13 the expiry check, both sent by
            // performBillingOperations. Any other code, 6 in the non-trial branch, carries a free
            // map code as its response.
            if(requestCode == 12) {
                Logging.writeLog("BillingThread", "Trial application was successfully registered !!!", 0);
                preferences.setPreference("trialApplicationRegistered", true);
                preferences.savePreferences();
            } else if(requestCode == 13) {
                // A non-null response to the expiry check marks the trial expired and resets
                // usageNumber to 0, which onCreate then increments on each later start. A null
                // response leaves the trial running.
                if(response != null) {
                    Logging.writeLog("BillingThread", "Check trial application request ; trial application expired !!!", 0);
                    preferences.setPreference("trialApplicationExpired", true);
                    preferences.setPreference("usageNumber", 0);
                    preferences.savePreferences();
                } else {
                    Logging.writeLog("BillingThread", "Check trial application request ; trial application has not expired !!!", 0);
                }
            } else {
                Logging.writeLog("BillingThread", "Result found " + response, 0);
                // The response must be non-null here, since it is upper-cased before being stored
                // as freeMapCode.
                preferences.setPreference("freeMapCode", response.toUpperCase());
                preferences.savePreferences();
            }
            updateNoConnectionScreenIfVisible(true, true);
        }


        /**
         * Called when no positive response is received.
         *
         * @param requestCode the request code
         */
        @Override
        public void onNoResultFound(final int requestCode) {
            // No result is still an answer, so the state becomes 1 and a first run can continue.
            connectionToBillingServer = 1;
            Logging.writeLog("BillingThread", "No Result Found", 0);
            updateNoConnectionScreenIfVisible(true, true);
        }


        /**
         * Called when an error occurs while receiving the server response.
         *
         * @param requestCode the request code
         */
        @Override
        public void onErrorOccured(final int requestCode) {
            // An error sets the state to 0, so a first run calls
            // handleBillingServerConnectionProblems instead of opening InitialSetupActivity. The
            // left button in handleItemsClick sends the request again.
            connectionToBillingServer = 0;
            Logging.writeLog("BillingThread", "Error at billing request", 0);
            updateNoConnectionScreenIfVisible(true, false);
        }
    };

    /**
     * False while checkMapsAndTheirCurrentStorage has not finished, including while its popup
     * waits for the user. The splash thread polls it every 100 ms before navigating. It starts
     * true so starts that skip the check are not held.
     */
    private volatile boolean areAllMapsPathsChecked = true;

    /** Used at geocoding just on first run. Indicates whether maps XML was parsed on first run. */
    private MapDataParser mapDataParser;

    /** Used at geocoding just on first run. Indicates whether sound files XML was parsed on first run. */
    private SoundDataParser soundDataParser;

    /** If this value is false then the routing texture process is still running. */
    private volatile boolean processRoutingTextureFinished = true;

    /**
     * Set by onMapVersionSet, or preset true on first run. On other starts it is cleared and the
     * splash thread waits at most 2500 ms for it.
     */
    private volatile boolean mapsVersionSet;

    public static final int FIRST_START_SPLASH_TIME = 5000;

    /** The newly checked maps version on server. */
    public static volatile int newMapsVersion = -1;


    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Sets the window to 32-bit RGBA_8888 pixels once it is attached.
        getWindow().setFormat(PixelFormat.RGBA_8888);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application context is cast to ForeverMapApplication, so this activity needs that
        // class as its application.
        mapApp = (ForeverMapApplication) getApplicationContext();

        mapApp.numberOfMapActivityCreations = 0;
        preferences = mapApp.getApplicationPreferences();
        // Cleared at every start, so a metadataIsDownloading value left by a previous session does
        // not carry over.
        preferences.setPreference("metadataIsDownloading", false);
        preferences.savePreferences();

        ForeverMapUtils.setDeviceType(this);

        // sets layout
        setContentView(R.layout.splash_activity);
        // currentActivity is set before the exception handler, and later dialogs, use it.
        currentActivity = this;

        // These static flags are cleared first because static fields keep their values while the
        // process lives; newApplicationVersion is recomputed further down.
        if(newApplicationVersion) {
            newApplicationVersion = false;
        }

        if(ForeverMapUtils.mustRemoveOldMapData) {
            ForeverMapUtils.mustRemoveOldMapData = false;
        }

        if(SoundDataParser.mustUpdateExistingSoundFilesData) {
            SoundDataParser.mustUpdateExistingSoundFilesData = false;
        }

        // default value for maps version on server
        newMapsVersion = -1;

        try {
            // Class.forName runs AsyncTask's static initialisation on the main thread now, if it
            // has not happened yet. Any failure is only printed.
            Class.forName("android.os.AsyncTask");
        } catch(Exception e) {
            e.printStackTrace();
        }

        // Installs CustomExceptionHandler as the default for threads without their own handler,
        // including the worker threads this class starts later.
        Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(currentActivity));

        ForeverMapUtils.removeNavigationBackgroundNotification();

        String applicationVersion = null;

        try {
            // If the package info can't be read, applicationVersion stays null, and on first run
            // that null is what gets passed to setPreference for appVersion.
            applicationVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch(PackageManager.NameNotFoundException e) {
            Logging.writeLog(TAG, "Exception when take the application version: " + e.getMessage(), 0);
        }

        oldApplicationVersion = preferences.getStringPreference("appVersion");
        Logging.writeLog(TAG, "Old application version = " + oldApplicationVersion, 0);
        Logging.writeLog(TAG, "New application version = " + applicationVersion, 0);

        // increase the usage number
        int currentUsage = preferences.getIntPreference("usageNumber");
        // A stored -1 is left as it is; any other value is incremented once per start, so 3
        // becomes 4.
        if(currentUsage != -1) {
            currentUsage++;
            preferences.setPreference("usageNumber", currentUsage);
            preferences.savePreferences();
        }

        boolean firstRun = preferences.getBooleanPreference("firstRun");
        // An update is detected only on a non-first run whose stored version exists and differs
        // from the installed one. The stored appVersion is not overwritten in this class when an
        // update is detected.
        if(!firstRun && oldApplicationVersion != null && !oldApplicationVersion.equals(applicationVersion)) {
            Logging.writeLog(TAG, "New application version", 0);
            newApplicationVersion = true;

        } else if(firstRun) {
            // On first run the installed version is recorded, and any earlier value is ignored.
            oldApplicationVersion = null;
            newApplicationVersion = false;
            preferences.setPreference("appVersion", applicationVersion);
            Logging.writeLog(TAG, "First run: current application version = " + applicationVersion, 0);
        }
        // forcedExit and setMap are reset on every start and saved together with the version data.
        preferences.setPreference("forcedExit", false);
        preferences.setPreference("setMap", false);

        preferences.savePreferences();

        // Restores the last measured download speed into the static field of
        // ResourcesDownloadThread.
        ResourcesDownloadThread.downloadSpeedPerSecond = preferences.getIntPreference("lastDownloadSpeed");

        mustCloseAllActivities = false;
        isTrialNotificationVisible = false;

        ImageView zentatecLogo = (ImageView) findViewById(R.id.zentatec_logo);

        // Both sides are the same literal, so the trial badge is always shown in this build. The
        // same literal test selects the trial paths in the billing and start-up methods.
        if("trial".equals("trial")) {
            findViewById(R.id.trial_badge).setVisibility(View.VISIBLE);
        }

        // Kindle devices get a different splash logo drawable.
        if(ForeverMapUtils.isKindleDevice()) {
            zentatecLogo.setImageDrawable(getResources().getDrawable(R.drawable.splashscreen_logo_kindle));
        }

        // Registers this activity with BaseActivity under its class; onDestroy removes it by the
        // same key.
        BaseActivity.addActivity(this, SplashActivity.class);
        // No storage popup is open yet. Any popup shown during onCreate sets one of these fields
        // again and keeps the first onResume from marking the activity active.
        removedSDCardDialog = null;
        noSDCardDialog = null;

        // 75 * 1000 gives a 75000 ms limit, which is 750 active 100 ms waits in the splash thread.
        chosenSplashTime = 75 * 1000;
        // The location service connects only if the device reports a GPS receiver; onPause
        // disconnects it.
        initializeLocationRequests();

        // Billing is started before the start-up work. Its result is read later in
        // goToNextActivity through connectionToBillingServer.
        performBillingOperations();

        // Both branches start texture checks. Their outcome is collected by the splash thread
        // started in onResume, which runs after onCreate.
        if(firstRun) {
            performSomeOperationsAtFirstStart();
        } else {
            performSomeOperationsAtOtherApplicationStart();
        }

        // Malformed links throw IndexOutOfBoundsException or IllegalArgumentException, which
        // includes the NumberFormatException from Double.valueOf. Both are logged, and the
        // received-place flag set at the start of parsing is cleared.
        try {
            checkIfAPlaceIsReceivedFromExternalIntent();
        } catch(IndexOutOfBoundsException e) {
            Logging.writeLog(TAG, "The received link couldn't be parsed: " + e.getMessage(), 0);
            mapApp.setReceivedPlaceFromUrl(false);
        } catch(IllegalArgumentException e) {
            Logging.writeLog(TAG, "The received link couldn't be parsed: " + e.getMessage(), 0);
            mapApp.setReceivedPlaceFromUrl(false);
        }

        // copy the content of purchase resources file to SD card.
        copyPurchaseResourcesForKindle();
    }


    /**
     * Perform some operations at first run of the application.
     */
    private void performSomeOperationsAtFirstStart() {

        // Preset so the splash thread does not wait for the maps version callback on first run,
        // where the splash thread never calls initializeMapData.
        mapsVersionSet = true;

        // parse the maps and sound files XMLs
        new Thread(new Runnable() {

            @Override
            public void run() {
                // Each parser is created and run at most once per activity instance. The splash
                // thread waits on their static allOperationsAreFinished flags rather than on this
                // thread.
                if(mapDataParser == null) {
                    mapDataParser = new MapDataParser(true, -1, false, false);
                    mapDataParser.parse();
                }

                if(soundDataParser == null) {
                    soundDataParser = new SoundDataParser(true, false);
                    soundDataParser.parse();
                }
            }
        }).start();

        // The returned array holds storage paths by slot. Indexes 0 and 2 are the ones this class
        // inspects, each null when not mounted.
        String[] mountedStorages = ForeverMapUtils.availableStorageChecking();
        // Leftover application folders on each mounted storage are removed before
        // checkApplicationTextures starts installing textures.
        removeAnyApplicationFolderAtFirstRun(mountedStorages);
        // On this path the firstRun preference is set, so checkApplicationTextures always installs
        // the textures.
        checkApplicationTextures();
    }


    /**
     * Perform some operations at second run and onwards of the application.
     */
    private void performSomeOperationsAtOtherApplicationStart() {
        // Starts without mapStoragePath take it from chosenStoragePath, so the maps folder
        // defaults to the texture storage, and the current storage type is stored with it.
        if(preferences.getStringPreference("mapStoragePath") == null) {
            preferences.setPreference("mapStoragePath", preferences.getStringPreference("chosenStoragePath"));
            preferences.setPreference("chosenStorageType", StorageHandler.selectedStorageType);
            preferences.savePreferences();
        }

        String languageCode = preferences.getStringPreference("selectedLanguage");
        // A saved language is applied through setLocale. With none saved, the splash thread picks
        // one from the device on update.
        if(languageCode != null) {
            mapApp.setSelectedLanguage(languageCode);
            setLocale();
        }

        if(newApplicationVersion) {

            // reset the trial application status so that it is checked again
            if("trial".equals("trial")) {
                // performBillingOperations already ran in onCreate. These cleared values are
                // therefore read by the billing request of a later start, unless a billing
                // callback of this start stores new values first.
                preferences.setPreference("trialApplicationRegistered", false);
                preferences.setPreference("trialApplicationExpired", false);
                preferences.savePreferences();
            }

            // Updates from a version that compares below "40" once dots are removed move the old
            // /ForeverMap2/files folder into the Android/data location on each mounted storage.
            if(oldApplicationVersion != null && StringUtils.compareVersions(oldApplicationVersion.replace(".", ""), "40") == -1) {
                String[] mountedStorages = ForeverMapUtils.availableStorageChecking();
                checkOldApplicationFolder(mountedStorages);
            }

            // Advisor textures are copied again on every update, and sound folders are hidden.
            String advisorPath = ForeverMapUtils.getAdvisorFolderPath(this);
            ForeverMapUtils.copyAdvisorTextures(this, advisorPath);

            // hide sound folder at update
            ForeverMapUtils.hideSoundFoldersOnUpdate(this);
        }

        // Cleared so the splash thread waits up to 2500 ms for onMapVersionSet, the listener
        // method the splash thread registers this activity for.
        mapsVersionSet = false;
        checkApplicationTextures();

        // Routing textures are reinstalled when the first maps folder is reachable and either the
        // app was updated or areRoutingTexturesOk fails. An unreachable folder is left to the
        // storage popup from checkApplicationTextures.
        boolean routingTexturesAreOk = ForeverMapUtils.areRoutingTexturesOk(this);
        if(ForeverMapUtils.isDataAccessible(ForeverMapUtils.getFirstMapsFolderPath(this))) {
            if(newApplicationVersion || !routingTexturesAreOk) {
                Logging.writeLog(TAG, "Update or Splash screen - not first run - the routing textures are not ok, so install them again (only if they are not installed on SD card, while the SD card is removed)", 0);
                // Both flags are cleared before the copy so the splash thread keeps waiting.
                // setsRoutingTextures sets processRoutingTextureFinished back to true on this same
                // thread.
                processRoutingTextureFinished = false;
                areAllMapsPathsChecked = false;
                setsRoutingTextures();

                // In this trial build the negated literal test fails, so the maps path check is
                // skipped and areAllMapsPathsChecked is set back to true.
                if(!"trial".equals("trial")) {
                    // check maps to know whether they are accessible for the new textures path
                    checkMapsAndTheirCurrentStorage();
                } else {
                    areAllMapsPathsChecked = true;
                }
            }
        }

        // With valid routing textures, only non-trial builds clear areAllMapsPathsChecked and
        // check the storages of the purchased maps.
        if(routingTexturesAreOk) {
            if(!"trial".equals("trial")) {
                areAllMapsPathsChecked = false;
                // check maps to know whether they are accessible for the new VECTOR textures new path
                checkMapsAndTheirCurrentStorage();
            }
        }
    }


    /**
     * Performs billing operations like setting the variables according to the application version - trial or not.
     */
    private void performBillingOperations() {
        // Reset to pending on each call, including retries from handleItemsClick.
        connectionToBillingServer = -1;

        // The trial branch is the one taken here. It sends registration (12) until the trial is
        // registered, then the expiry check (13) until it has expired, and nothing once it has.
        if("trial".equals("trial")) {
            selectFreeMap = false;

            if(!preferences.getBooleanPreference("trialApplicationRegistered")) {
                billingThread = new BillingThread(12, billingListener, this);
                billingThread.start();
            } else if(!preferences.getBooleanPreference("trialApplicationExpired")) {
                billingThread = new BillingThread(13, billingListener, this);
                billingThread.start();
            } else {
                // An expired trial needs no request, so the state is set to connected at once.
                connectionToBillingServer = 1;
            }
            // if it's not trial
        } else {
            // Non-trial builds request a free map (6) only on a first run on devices that
            // isGoogleDevice accepts. They also set selectFreeMap, which goToNextActivity passes
            // to InitialSetupActivity.
            if(preferences.getBooleanPreference("firstRun") && ForeverMapUtils.isGoogleDevice()) {
                selectFreeMap = true;
                billingThread = new BillingThread(6, billingListener, this);
                billingThread.start();
            } else {
                selectFreeMap = false;
                connectionToBillingServer = 1;
            }
        }
    }


    @Override
    protected void onResume() {
        super.onResume();

        // if some popups may still be present
        if(noSDCardDialog == null && removedSDCardDialog == null) {
            // With no popup open, the splash thread counts time again.
            active = true;
        } else {
            // With a popup still open, active stays false after onPause or from the start. A
            // helper thread notifies the splash thread once both popup fields are null.
            setupDialogCloseListener();
        }

        // Wakes a splash thread left waiting by onPause so it reads active again.
        notifySplashTread();

        // Only one splash thread runs at a time. While the trial notification is up it is shown
        // again instead of a thread being started.
        if(splashThread != null && splashThread.isAlive() || isTrialNotificationVisible) {
            if(isTrialNotificationVisible) {
                showTrialNotification(false);
            }
        } else {

            splashThread = new Thread() {

                @Override
                public void run() {
                    try {
                        // The loop ends when both texture flags are true, or once waited passes
                        // chosenSplashTime. The inner check repeats the loop test so that the
                        // finish gets logged.
                        while(!processTextureFinished || !processRoutingTextureFinished) {
                            // if texture processing is done, exit
                            if(processTextureFinished && processRoutingTextureFinished) {
                                Logging.writeLog(TAG, "Application texture processing is finished = " + processTextureFinished + " ; routing texture processing is finished = " + processRoutingTextureFinished, 0);
                                break;
                            }

                            // if texture processing wasn't done in time, exit
                            if(waited > chosenSplashTime) {
                                Logging.writeLog(TAG, "Textures were not copied ", 0);
                                break;
                            }

                            Logging.writeLog(TAG, "Wait to copy textures => Application texture processing is finished = " + processTextureFinished + " ; routing texture processing is finished = " + processRoutingTextureFinished, 0);
                            // synchronized(this) locks this Thread object, the same monitor
                            // notifySplashTread uses, so notify can end either the 100 ms wait or
                            // the unbounded one. While inactive nothing is added to waited, so 30
                            // s in the background adds 0.
                            synchronized(this) {
                                if(active) {
                                    wait(100);
                                    waited += 100;
                                } else {
                                    wait();
                                }
                            }
                        }

                        // Map data is initialised here only on a non-first-run start with finished
                        // application textures. On first run this thread never initialises it.
                        if(processTextureFinished && !preferences.getBooleanPreference("firstRun")) {
                            // On update, a missing language is taken from the device. Updates from
                            // below "41" (dots removed) then get mapNaming 2 when
                            // isApplicationLanguageUsedForInternationalization holds, otherwise 1.
                            if(newApplicationVersion && oldApplicationVersion != null) {
                                String languageCode = preferences.getStringPreference("selectedLanguage");
                                if(languageCode == null) {
                                    setApplicationLanguage();
                                }

                                if(StringUtils.compareVersions(oldApplicationVersion.replace(".", ""), "41") == -1) {
                                    boolean applicationLanguageUsedForInternationalization = ForeverMapUtils.isApplicationLanguageUsedForInternationalization(currentActivity);
                                    if(!applicationLanguageUsedForInternationalization) {
                                        preferences.setPreference("mapNaming", 1);
                                    } else {
                                        preferences.setPreference("mapNaming", 2);
                                    }
                                    preferences.savePreferences();
                                }
                            }

                            // The activity is registered as map update listener before
                            // initializeMapData. onMapVersionSet and onNewVersionDetected further
                            // down are the listener methods that set mapsVersionSet and
                            // newMapsVersion.
                            SKMaps.getInstance().setMapUpdateListener(SplashActivity.this);
                            ForeverMapUtils.initializeMapData(SplashActivity.this);
                        }

                        // First run waits in 100 ms steps for the XML parsers started in
                        // performSomeOperationsAtFirstStart. These loops have no time limit.
                        if(preferences.getBooleanPreference("firstRun")) {

                            while(!MapDataParser.allOperationsAreFinished) {
                                synchronized(this) {
                                    Logging.writeLog(TAG, "Wait to parse the maps XML", 0);
                                    wait(100);
                                }
                            }

                            while(!SoundDataParser.allOperationsAreFinished) {
                                synchronized(this) {
                                    Logging.writeLog(TAG, "Wait to parse the sound files XML", 0);
                                    wait(100);
                                }
                            }

                            // The language is chosen only after parsing, and getDeviceLanguageCode
                            // reads the supported codes from the sound files group DAO. mapNaming
                            // becomes 1 when the language is not used for internationalization and
                            // is otherwise left as stored.
                            setApplicationLanguage();
                            boolean applicationLanguageUsedForInternationalization = ForeverMapUtils.isApplicationLanguageUsedForInternationalization(currentActivity);
                            if(!applicationLanguageUsedForInternationalization) {
                                preferences.setPreference("mapNaming", 1);
                                preferences.savePreferences();
                            }
                        }

                        // applies only if there are maps installed
                        while(!areAllMapsPathsChecked) {
                            // Waits without limit until checkMapsAndTheirCurrentStorage finishes
                            // or its popup is answered.
                            synchronized(this) {
                                Logging.writeLog(TAG, "Wait to check all installed maps paths", 0);
                                wait(100);
                            }
                        }

                        // The maps version wait is capped: after 2500 ms it stops even without
                        // onMapVersionSet, so a callback arriving at 3000 ms is not waited for.
                        long time = System.currentTimeMillis();
                        while(!mapsVersionSet) {
                            synchronized(this) {
                                if(System.currentTimeMillis() - time > 2500) {
                                    Logging.writeLog(TAG, "Maps version callback wasn't received in time => don't wait anymore !!!", 0);
                                    break;
                                } else {
                                    Logging.writeLog(TAG, "Wait for maps version to be set", 0);
                                    wait(100);
                                }
                            }
                        }

                        // if texture processing wasn't done, show the popup and wait to exit
                        if(!processTextureFinished) {
                            // Application textures still unfinished after the wait lead to the
                            // exit popup, shown on the UI thread.
                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    displayExitApplicationPopup();
                                }
                            });

                        } else {
                            // Finished textures lead to navigation, with the trial status checked
                            // first.
                            goToNextActivity(true);
                        }

                    } catch(InterruptedException e) {
                        // do nothing
                    }
                }
            };

            splashThread.start();
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Makes the splash thread block in wait() on its next turn, so time in the background does
        // not count toward chosenSplashTime.
        active = false;
        // Disconnects location; initializeLocationRequests connected it only on devices with a GPS
        // receiver.
        LocationProviderController.getInstance().disconnectLocationService();
    }


    /**
     * Wakes up the splash thread.
     */
    public void notifySplashTread() {
        // Only a live splash thread is notified. Synchronizing on the thread object gives notify
        // the monitor it needs, the same one the thread's synchronized(this) blocks hold.
        if(splashThread != null && splashThread.isAlive()) {
            synchronized(splashThread) {
                splashThread.notify();
            }
        }
    }


    @Override
    protected void onDestroy() {
        // Unregisters the class key added in onCreate before the base onDestroy runs.
        BaseActivity.removeActivity(SplashActivity.class);
        super.onDestroy();
    }


    /** Wakes up the splash thread when one of the pop-ups from splash screen is clicked. */
    private void setupDialogCloseListener() {
        // A separate thread keeps re-checking both popup fields until both are null, then wakes
        // the splash thread. A popup reopened before that keeps it checking.
        Runnable runnable = new Runnable() {

            @Override
            public void run() {
                while(noSDCardDialog != null || removedSDCardDialog != null) {

                }
                notifySplashTread();
            }
        };
        Thread thread = new Thread(runnable);
        thread.start();
    }


    /**
     * Updates the position.
     *
     * @param currentPosition the current position
     * @param isNewPosition if the current position is new
     */
    public void updateLocation(SKPosition currentPosition, boolean isNewPosition) {
        // Positions go to BaseActivity first. Geocoding from the splash screen happens only while
        // the firstRun preference is set.
        BaseActivity.updatePositions(currentPosition, isNewPosition);

        // geocoding is performed only at first run
        if(preferences.getBooleanPreference("firstRun")) {
            Logging.writeLog(TAG, "Starts geocoding positions from splash", Logging.LOG_DEBUG);
            startsGeocodingPosition();
        }
    }


    /**
     * Is called when the map texture processing is finished.
     *
     * @param success if the processing was successful
     */
    @Override
    public void notifyMapTextureFinished(boolean success) {
        Logging.writeLog(TAG, "Map texture finished success = " + success, Logging.LOG_DEBUG);

        // A failed processing leaves the flag false. The splash thread then waits until
        // chosenSplashTime and shows the exit popup, unless sdCardDialogHandler sets the flag
        // first.
        if(success) {
            processTextureFinished = true;
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // exit the application if the user presses back button
        boolean returnValue = true;
        // While the trial notification is visible, every key returns true and is consumed.
        // Otherwise back ends the process, and other keys return true without reaching the base
        // class.
        if(!isTrialNotificationVisible) {
            if(keyCode == KeyEvent.KEYCODE_BACK) {
                android.os.Process.killProcess(android.os.Process.myPid());
                returnValue = super.onKeyDown(keyCode, event);
            }
        }
        return returnValue;
    }


    /**
     * Runs the specified activity depending on application version and/or application first run or not.
     *
     * @param checkTrialStatus if we have to check the trial status to see if an expired pop up will be displayed or not
     */
    public void goToNextActivity(final boolean checkTrialStatus) {
        // Navigation runs on the UI thread because the splash thread calls this method. Precedence
        // is: expired trial notice, then update, then first-run setup, then the map screen.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // if it's trial and application has expired show pop up
                if("trial".equals("trial") && preferences.getBooleanPreference("trialApplicationExpired") && checkTrialStatus) {
                    // The notice appears on every fifth expired start: stored counts 0, 5 and 10
                    // show it, while 1 to 4 go straight on. The counter is saved incremented
                    // either way.
                    int numberOfUsages = preferences.getIntPreference("expiredApplicationUsageNumber");
                    if(numberOfUsages % 5 == 0) {
                        isTrialNotificationVisible = true;
                        showTrialNotification(true);
                    }
                    numberOfUsages++;

                    preferences.setPreference("expiredApplicationUsageNumber", numberOfUsages);
                    preferences.savePreferences();

                    // Without the notice the method calls itself with false, which skips the trial
                    // branch and navigates by the remaining rules.
                    if(!isTrialNotificationVisible) {
                        goToNextActivity(false);
                    }

                    // update
                } else if(newApplicationVersion) {
                    Intent updateIntent = new Intent(SplashActivity.this, UpdateActivity.class);
                    startActivity(updateIntent);
                    finish();

                } else if(preferences.getBooleanPreference("firstRun")) {
                    // First run needs a billing answer (state 1). With -1 or 0, the billing thread
                    // is handed to the connection problem handling instead.
                    if(connectionToBillingServer == 1) {
                        Intent initialSetupActivityIntent = new Intent(SplashActivity.this, InitialSetupActivity.class);
                        // selectFreeMap is true only after a non-trial first-run request on a
                        // device isGoogleDevice accepts, and onResultFound clears it again.
                        initialSetupActivityIntent.putExtra("selectFreeMap", selectFreeMap);
                        startActivity(initialSetupActivityIntent);
                        finish();
                    } else {
                        handleBillingServerConnectionProblems(billingThread);
                    }

                    // normal run
                } else {
                    startActivity(new Intent(SplashActivity.this, MapWorkflowActivity.class));
                    finish();
                }
            }
        });
    }


    /** Shows a pop-up to tell the user that there is no sufficient memory on device. */
    private void displayExitApplicationPopup() {
        Logging.writeLog(TAG, "There is not enough memory on device, so exit", Logging.LOG_DEBUG);
        // Clearing both popup fields lets a waiting setupDialogCloseListener thread finish, and
        // the notify wakes the splash thread if it is still alive.
        noSDCardDialog = null;
        removedSDCardDialog = null;
        notifySplashTread();

        DialogHandler dialogHandler = new DialogHandler() {

            @Override
            public void handleDialog(byte dialogType, byte actionType, int... itemIndex) {
                // Action 11 finishes the activity, and kills the process unless
                // isDestroyActivitySettingOn reports that setting on.
                if(actionType == 11) {
                    finish();

                    if(!ForeverMapUtils.isDestroyActivitySettingOn(getApplicationContext())) {
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                }
            }
        };

        // This popup is held by dialogView, not the two popup fields, so onResume treats the
        // activity as free of storage popups.
        dialogView.createDialog(SplashActivity.this, (byte) 6, getString(R.string.not_enough_memory), getString(R.string.please_free_memory), dialogHandler, null, null, false, getString(R.string.close_App_Label));
    }


    /**
     * Moves maps folder to application folder.
     *
     * @param chosenStoragePathForMaps the chosen storage path for textures/maps
     */
    private void movesMapsFolderToSelectedStorage(String chosenStoragePathForMaps) {
        Logging.writeLog(TAG, "Moves the maps folder from external SD card to the selected storage", 0);

        // get the application folder path
        String storagePath;
        // Paths not under /data count as external storage (type 3), and others as internal memory
        // (type 1), for which getFilesDir() is used.
        if(!chosenStoragePathForMaps.startsWith("/data")) {

            boolean storagePathIsReturnedByAndroidAPI = false;
            if(Environment.getExternalStorageDirectory() != null) {
                // If the Android external storage directory lies under the chosen path,
                // getExternalFilesDir is used; otherwise the path is built by hand as
                // <chosen>/Android/data/<package>/files.
                storagePathIsReturnedByAndroidAPI = Environment.getExternalStorageDirectory().getPath().startsWith(chosenStoragePathForMaps);
            }
            if(!storagePathIsReturnedByAndroidAPI) {
                Logging.writeLog(TAG, "Current storage path is not returned by the android API, so we must manually construct the application path", 0);
                storagePath = new StringBuilder(chosenStoragePathForMaps).append("/Android/data/").append(BaseActivity.currentActivity.getPackageName()).append("/files").toString();
            } else {
                storagePath = getExternalFilesDir(null).toString();
            }

            StorageHandler.selectedStorageType = 3;

            // internal memory
        } else {
            StorageHandler.selectedStorageType = 1;
            storagePath = getFilesDir().getPath();
        }

        Logging.writeLog(TAG, "Chosen storage path for maps is " + storagePath, 0);
        // The same path becomes both the first and the current maps path.
        preferences.setPreference("mapStoragePath", storagePath);

        preferences.setPreference("currentMapStoragePath", storagePath);
        preferences.setPreference("chosenStorageType", StorageHandler.selectedStorageType);
        preferences.savePreferences();

        // create the temporary folder where to download the resources
        String temporaryFolderPath = ForeverMapUtils.getTemporaryPathForDownloadingResource(this);
        // The temporary download folder is created if missing, and the route and advisor folders
        // are prepared on the new storage before maps are reset.
        if(temporaryFolderPath != null) {
            File tempFile = new File(temporaryFolderPath);
            if(!tempFile.exists()) {
                tempFile.mkdir();
            }
        }

        //create route folder
        ForeverMapUtils.prepareRouteFolder(this);

        // create advisor folder
        ForeverMapUtils.prepareAdvisorFolder(this);

        List<String> unaccessibleMapsCodes = new ArrayList<String>();
        boolean updateFromAnApplicationWithoutVersioning = false;

        // Updates from below "40" (dots removed) reset every map that getCodesForSomeMaps returns.
        // Other starts reset only purchased maps whose path lies on none of the storages checked
        // below.
        if(oldApplicationVersion != null && StringUtils.compareVersions(oldApplicationVersion.replace(".", ""), "40") == -1) {
            updateFromAnApplicationWithoutVersioning = true;
        }

        // if the user doesn't update from a version without maps versioning then only the purchased maps from inaccessible storages must be reset as NOT_QUEUED
        if(!updateFromAnApplicationWithoutVersioning) {
            Logging.writeLog(TAG, "Update from a newer version (with maps versioning) / Not update, not first application run: Only purchased maps from current storage will be reset as NOT_QUEUED", 0);
            List<DownloadResource> purchasedMapsCodesAndPaths = mapApp.getMapDAO().getCodeAndDownloadPathForSomeMaps(false);
            if(purchasedMapsCodesAndPaths != null) {

                String[] mountedStorages = ForeverMapUtils.availableStorageChecking();
                for(DownloadResource currentMap : purchasedMapsCodesAndPaths) {
                    String downloadedPath = currentMap.getDownloadPath();

                    // A map counts as reachable with an empty or null path, a path under /data, or
                    // a path starting with storage slot 0 or 2. A map on a storage that is no
                    // longer mounted matches none of these and is reset.
                    boolean currentMapIsAccessible = false;
                    if(downloadedPath == null || downloadedPath.equals("")) {
                        currentMapIsAccessible = true;

                    } else if(downloadedPath.startsWith("/data")) {
                        currentMapIsAccessible = true;

                    } else if(mountedStorages[0] != null && downloadedPath.startsWith(mountedStorages[0])) {
                        currentMapIsAccessible = true;

                    } else if(mountedStorages[2] != null && downloadedPath.startsWith(mountedStorages[2])) {
                        currentMapIsAccessible = true;
                    }

                    if(!currentMapIsAccessible) {
                        Logging.writeLog(TAG, "The (at least) purchased map " + currentMap.getCode() + " will be reset as NOT_QUEUED", 0);
                        unaccessibleMapsCodes.add(currentMap.getCode());
                    }
                }
            }
        } else {
            Logging.writeLog(TAG, "Update from old version (without maps versioning): All purchased maps will be reset as NOT_QUEUED", 0);
            // if updating from an older application version then all of the purchased maps must be reset
            unaccessibleMapsCodes = mapApp.getMapDAO().getCodesForSomeMaps();
        }

        // Each reset map gets State 0, zero downloaded bytes and an empty download path; the log
        // calls this NOT_QUEUED.
        if(unaccessibleMapsCodes != null && unaccessibleMapsCodes.size() > 0) {
            // common reset
            mapApp.getMapDAO().updateStatesForMultipleMaps(unaccessibleMapsCodes, "State", 0);
            mapApp.getMapDAO().updateStatesForMultipleMaps(unaccessibleMapsCodes, "DownloadedBytes", 0);
            mapApp.getMapDAO().updateStatesForMultipleMaps(unaccessibleMapsCodes, "DownloadPath", "");
        }

        // reset sound files groups that were queued
        List<String> queuedSoundFilesGroupsCodes = mapApp.getSoundFilesGroupDAO().getAllQueuedSoundFilesGroupsCodes();
        // Queued sound file groups get State 0 and zero downloaded bytes but keep their paths.
        if(queuedSoundFilesGroupsCodes != null && queuedSoundFilesGroupsCodes.size() > 0) {
            mapApp.getSoundFilesGroupDAO().updateStatesForMultipleSoundFileGroups(queuedSoundFilesGroupsCodes, "State", 0);
            mapApp.getSoundFilesGroupDAO().updateStatesForMultipleSoundFileGroups(queuedSoundFilesGroupsCodes, "DownloadedBytes", 0);
        }

        // Ends the routing wait for the splash thread; this method relocates the maps folder
        // rather than copying routing textures.
        processRoutingTextureFinished = true;
    }


    /**
     * Checks for a place received from external intent. If a valid link is received, then the place is created using the
     * data extracted from the link and it is set on the application.
     */
    private void checkIfAPlaceIsReceivedFromExternalIntent() {
        // Only intents with both data and a scheme are read, and the received flag is set true
        // before parsing. Schemes other than http and geo keep the flag true with no place set.
        if(getIntent() != null) {
            String data = getIntent().getDataString();
            if(data != null && getIntent().getScheme() != null) {
                mapApp.setReceivedPlaceFromUrl(true);
                Place place = new Place();
                SKAddress add = new SKAddress();
                if(getIntent().getScheme().equals("http")) {
                    // For http links, the part after the first '=' is cut at markers: latitude
                    // before &lon, then &addr1=, &addr2=, &addr3= and &name=. For example,
                    // ...?lat=44.4&lon=26.1&addr1=Main%20St&addr2=Town&addr3=RO&name=Cafe gives
                    // latitude 44.4, longitude 26.1, name Cafe, street Main St, city Town, country
                    // RO and address "Main St,Town".
                    int start = data.indexOf("=");
                    String sub = data.substring(start + 1);
                    int lon = sub.indexOf("&lon");
                    int name = sub.indexOf("&name=");
                    int addr1 = sub.indexOf("&addr1=");
                    int addr2 = sub.indexOf("&addr2=");
                    int addr3 = sub.indexOf("&addr3=");
                    StringBuilder vicinity = new StringBuilder();
                    String lat = null, lone = null, city = null, countryCode = null, title = null;
                    boolean defaultTitle = true;
                    try {
                        // If &lon is missing, substring(0, -1) throws, latitude stays unset, the
                        // trace is printed and parsing continues.
                        lat = sub.substring(0, lon);
                    } catch(IndexOutOfBoundsException ex) {
                        ex.printStackTrace();
                    }
                    if(lat != null) {
                        place.setLatitude(Double.valueOf(lat));
                    }
                    // A non-empty &name= value becomes the title and turns off the defaultTitle
                    // fallback. A bare "&name" still supplies an end index for the earlier fields.
                    if(name != -1) {
                        title = URLDecoder.decode(sub.substring(name + 6));
                        defaultTitle = title.equals("");

                    } else {
                        name = sub.indexOf("&name");
                        if(name == -1) {
                            defaultTitle = true;
                        }
                    }
                    // Offsets skip the marker text, +5 for "&lon=" and +7 for each "&addrN=". The
                    // &name index ends the last field, so without &name a substring ending at -1
                    // throws and onCreate catches it.
                    if(addr1 != -1) {
                        lone = sub.substring(lon + 5, addr1);
                        if(addr2 != -1) {
                            // With no name given, the addr1 text becomes the title instead of the
                            // street.
                            if(defaultTitle) {
                                title = URLDecoder.decode(sub.substring(addr1 + 7, addr2));
                            } else {
                                vicinity.append(URLDecoder.decode(sub.substring(addr1 + 7, addr2)));
                                add.setStreet(vicinity.toString());
                            }
                            if(addr3 != -1) {
                                city = URLDecoder.decode(sub.substring(addr2 + 7, addr3));
                                if(name != -1) {
                                    countryCode = sub.substring(addr3 + 7, name);
                                }
                                vicinity.append(",").append(city);
                            } else {
                                city = URLDecoder.decode(sub.substring(addr2 + 7, name));
                                vicinity.append(",").append(city);
                            }

                        } else {
                            if(addr3 != -1) {
                                if(defaultTitle) {
                                    title = URLDecoder.decode(sub.substring(addr1 + 7, addr3));
                                } else {
                                    vicinity.append(URLDecoder.decode(sub.substring(addr1 + 7, addr3)));
                                    add.setStreet(vicinity.toString());
                                }
                                // Here the country code runs from after &addr3= up to the &name
                                // index.
                                countryCode = sub.substring(addr3 + 7, name);
                            } else if(defaultTitle) {
                                title = URLDecoder.decode(sub.substring(addr1 + 7, sub.length()));
                            } else {
                                vicinity.append(URLDecoder.decode(sub.substring(addr1 + 7, name)));
                                add.setStreet(vicinity.toString());
                            }
                        }
                    } else if(addr2 != -1) {
                        lone = sub.substring(lon + 5, addr2);
                        if(addr3 != -1) {
                            city = URLDecoder.decode(sub.substring(addr2 + 7, addr3));
                            if(defaultTitle) {
                                // A city such as "Paris (France)" gives title "Paris " and address
                                // "France". The text after '(' is appended and its last character,
                                // the ')', removed, because vicinity.length() is read after the
                                // append.
                                if(city.contains("(")) {
                                    title = city.substring(0, city.indexOf("("));
                                    vicinity.append(city.substring(city.indexOf("(") + 1)).deleteCharAt(vicinity.length() - 1);
                                } else {
                                    title = city;
                                }
                            } else {
                                vicinity.append(",").append(city);
                            }
                            countryCode = sub.substring(addr3 + 7, name);
                        } else {
                            city = URLDecoder.decode(sub.substring(addr2 + 7, name));
                            if(defaultTitle) {
                                if(city.contains("(")) {
                                    title = city.substring(0, city.indexOf("("));
                                    vicinity.append(city.substring(city.indexOf("(") + 1)).deleteCharAt(vicinity.length() - 1);
                                } else {
                                    title = city;
                                }
                            } else {
                                vicinity.append(",").append(city);
                            }
                        }
                    } else if(addr3 != -1) {
                        // With only &addr3=, just a country code is given. Without a name, the
                        // title becomes the map name that the map DAO returns for that code.
                        lone = sub.substring(lon + 5, addr3);
                        countryCode = sub.substring(addr3 + 7, name);
                        if(defaultTitle) {
                            MapDAO mapDao = ((ForeverMapApplication) getApplication()).getMapDAO();
                            title = mapDao.getMapNameByCode(countryCode);
                        }
                    } else {
                        lone = sub.substring(lon + 5, name);
                    }
                    // A leading comma, left when no street came before the city, is removed.
                    if(vicinity.length() != 0 && vicinity.toString().charAt(0) == ',') {
                        vicinity.deleteCharAt(0);
                    }
                    // A missing or empty title falls back to the position_name string.
                    if(title == null || (title != null && title.length() == 0)) {
                        title = getResources().getString(R.string.position_name);
                    }
                    place.setName(title);
                    if(lone != null) {
                        place.setLongitude(Double.valueOf(lone));
                    }
                    place.setExternalAddress(vicinity.toString());
                    add.setCity(city);
                    add.setCountryCode(countryCode);
                    place.setAddress(add);
                    // The http place is stored, and the received flag stays true.
                    mapApp.setPlace(place);

                } else if(getIntent().getScheme().equals("geo")) {
                    boolean receivedFromExternalContacts = false;
                    // For geo links, the part after "geo:" holds coordinates, optionally followed
                    // by '?' and parameters. For example, geo:44.4,26.1?z=25 gives latitude 44.4,
                    // longitude 26.1 and zoom clamped to 19.
                    if(data != null && data.indexOf("geo:") == 0) {
                        String withoutGeoString = data.substring(4, data.length());
                        String coordString = withoutGeoString;
                        if(coordString != null && coordString.trim().length() > 0) {
                            int questionMarkIndex = withoutGeoString.indexOf("?");
                            if(questionMarkIndex != -1) {
                                coordString = withoutGeoString.substring(0, questionMarkIndex);
                                String stringAfterQuestion = withoutGeoString.substring(questionMarkIndex + 1);
                                if(stringAfterQuestion != null && stringAfterQuestion.trim().length() > 0) {
                                    // z= is read only when it is the first parameter after '?', up to the next '&'.
                                    if(stringAfterQuestion.indexOf("z=") == 0) {
                                        try {
                                            String zoomString = stringAfterQuestion.substring(2).split("&")[0];
                                            double zoomLevel = Double.parseDouble(zoomString.trim());
                                            // Zoom is clamped to 1..19 and then truncated, so 0.5
                                            // gives 1 and 12.7 gives 12.
                                            if(zoomLevel < 1.0) {
                                                zoomLevel = 1.0;
                                            }
                                            if(zoomLevel > 19.0) {
                                                zoomLevel = 19.0;
                                            }
                                            place.setZoomLevel((int) zoomLevel);
                                        } catch(NumberFormatException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    /*
                                     * if the URL contains lat and long values, than they are prefered over
                                     * name value
                                     */
                                    if(stringAfterQuestion.contains("q=")) {
                                        // Only the text after "q=" up to the next '=' is used;
                                        // for example "q=Cafe" gives "Cafe".
                                        String[] stringAfterQuestionArray = stringAfterQuestion.substring(stringAfterQuestion.indexOf("q=")).split("=");
                                        if(stringAfterQuestionArray != null && stringAfterQuestionArray.length > 1) {
                                            String decodedAddressString = URLDecoder.decode(stringAfterQuestionArray[1]);
                                            if(decodedAddressString.contains("@")) {
                                                // if the string contains "@" then the decoded
                                                // string should be parsed for lat and lon
                                                int splitIndex = decodedAddressString.indexOf("@");
                                                coordString = decodedAddressString.substring(splitIndex + 1);
                                                int commaIndex = coordString.indexOf(",");
                                                String lat = coordString.substring(0, commaIndex);
                                                String lng = coordString.substring(commaIndex + 1);
                                                try {
                                                    place.setLatitude(Double.parseDouble(lat.trim()));
                                                    place.setLongitude(Double.parseDouble(lng.trim()));
                                                    mapApp.setPlace(place);
                                                } catch(NumberFormatException e) {
                                                    mapApp.setReceivedPlaceFromUrl(false);
                                                    receivedFromExternalContacts = true;
                                                    e.printStackTrace();
                                                }
                                            } else {
                                                // if it doesn't, then the decoded string contains only
                                                // a name to be displayed
                                                place.setName(decodedAddressString);
                                                // A place with only a name is marked as coming from
                                                // an external contacts intent.
                                                place.setFromExternalContactsIntent(true);
                                            }
                                            // After q= the place is stored but the received flag
                                            // is cleared, whether coordinates or only a name were
                                            // found.
                                            mapApp.setPlace(place);
                                            mapApp.setReceivedPlaceFromUrl(false);
                                        }
                                    }
                                }
                            }
                            // Plain "lat,lng" coordinates are used only if q= handling did not
                            // already store this link's place. Any other shape ends with the received flag
                            // cleared below.
                            if(coordString != null && coordString.contains(",") && mapApp.getPlace() != place) {
                                int commaIndex = coordString.indexOf(",");
                                String lat = coordString.substring(0, commaIndex);
                                String lng = coordString.substring(commaIndex + 1);
                                try {
                                    place.setLatitude(Double.parseDouble(lat.trim()));
                                    place.setLongitude(Double.parseDouble(lng.trim()));
                                    // Plain coordinates such as geo:44.4,26.1 are stored with the
                                    // received flag left true.
                                    mapApp.setPlace(place);
                                } catch(NumberFormatException e) {
                                    mapApp.setReceivedPlaceFromUrl(false);
                                    receivedFromExternalContacts = true;
                                    e.printStackTrace();
                                }
                            } else {
                                receivedFromExternalContacts = true;
                            }
                        } else {
                            receivedFromExternalContacts = true;
                        }
                    } else {
                        receivedFromExternalContacts = true;
                    }
                    // Every geo path that did not store plain coordinates ends here with the flag
                    // cleared.
                    if(receivedFromExternalContacts) {
                        mapApp.setReceivedPlaceFromUrl(false);
                    }
                }

            } else {
                mapApp.setReceivedPlaceFromUrl(false);
            }
        }
    }


    /**
     * Sets application language based on device language code - when the application runs for the first time.
     */
    private void setApplicationLanguage() {
        String deviceLanguageCode = getDeviceLanguageCode();

        // The code, for example "en", becomes the JVM default locale and the base context's
        // resource configuration. It is saved lower-cased as selectedLanguage and set on the
        // application.
        Locale locale = new Locale(deviceLanguageCode);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        preferences.setPreference("selectedLanguage", deviceLanguageCode.toLowerCase());
        preferences.savePreferences();

        mapApp.setSelectedLanguage(deviceLanguageCode.toLowerCase());
    }


    /**
     * Returns the language code of the device if it is one of the supported languages, otherwise "en".
     *
     * @return the language code of the device, if it is supported, or "en"
     */
    private String getDeviceLanguageCode() {
        String defaultLanguage = null;

        // this returns the language code as in resources (e.g. en_US)
        String localeCode = Locale.getDefault().toString();

        List<String> supportedLanguages = null;
        // Supported codes are the keys of the language map from the sound files group DAO. With no
        // DAO or no map, the result is "en".
        if(mapApp.getSoundFilesGroupDAO() != null && mapApp.getSoundFilesGroupDAO().getAllLanguageCodesAndNames() != null) {
            supportedLanguages = new ArrayList<String>(mapApp.getSoundFilesGroupDAO().getAllLanguageCodesAndNames().keySet());
        }

        if(supportedLanguages != null) {

            String languageLocale = null;
            // Locale "pt_BR" gives the prefix "pt". A locale without '_' leaves the prefix null;
            // equalsIgnoreCase(null) is false, so only the full match can succeed.
            if(localeCode.contains("_")) {
                languageLocale = localeCode.split("_")[0];
            }

            // Both tests run per key in key-set order, so the first key matching either way wins.
            // If "pt" comes before "pt_br", a pt_BR device gets "pt".
            for(String language : supportedLanguages) {

                // if the underscore is present then it will try to match the entire language code (e.g. en_US)
                if(language.equalsIgnoreCase(localeCode)) {
                    defaultLanguage = language.toLowerCase();
                    break;
                }

                // if the match by entire language code is not successful then it will try to match only the first two letters (e.g. en)
                if(language.equalsIgnoreCase(languageLocale)) {
                    defaultLanguage = language.toLowerCase();
                    break;
                }
            }

            if(defaultLanguage != null) {
                return defaultLanguage;
            }
        }

        // if no supported language matches, use EN as default language on the application and for maps
        return "en";
    }


    /**
     * Copies the files necessary for SDK to work.
     *
     * @param removeOtherFolders whether the other application folders must be deleted or not
     */
    private void setsApplicationTextures(boolean removeOtherFolders) {
        Logging.writeLog(TAG, "Begin to copy the application textures", Logging.LOG_DEBUG);
        // copies the data necessary for application to work
        Toast.makeText(this, getResources().getString(R.string.preparing_data), Toast.LENGTH_LONG).show();
        // The copy runs on a worker thread. setApplicationData receives this activity, which
        // implements MapTextureProcessingListener, whose notifyMapTextureFinished sets
        // processTextureFinished.
        new Thread(new Runnable() {

            @Override
            public void run() {
                Logging.writeLog(TAG, "Copy the application textures", Logging.LOG_DEBUG);
                boolean texturesPathWasSet = ForeverMapUtils.setApplicationData(SplashActivity.this, SplashActivity.this, removeOtherFolders, false);
                // A false result is treated as not enough memory, and the exit popup is shown.
                if(!texturesPathWasSet) {
                    Logging.writeLog(TAG, "The application textures couldn't be set because there is not enough memory, so exit the application", Logging.LOG_DEBUG);
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            displayExitApplicationPopup();
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // applies only at a normal run (not first run, not update)
                            if(!preferences.getBooleanPreference("firstRun") && !newApplicationVersion) {
                                // On a normal start, an unreachable first maps folder holds the
                                // routing wait and opens the storage popup handled by
                                // sdCardDialogHandler.
                                if(ForeverMapUtils.getFirstMapsFolderPath(SplashActivity.this) != null) {
                                    if(!ForeverMapUtils.isDataAccessible(ForeverMapUtils.getFirstMapsFolderPath(SplashActivity.this))) {
                                        // meaning that routing textures were already installed on external SD card and their path is now not accessible
                                        processRoutingTextureFinished = false;
                                        Logging.writeLog(TAG, "The routing textures are not accessible", Logging.LOG_DEBUG);
                                        noSDCardDialog = null;
                                        removedSDCardDialog = new DialogView();
                                        removedSDCardDialog.createDialog(SplashActivity.this, (byte) 6, getString(R.string.no_SDcard), getString(R.string.SDcard_removed_dialog_options), sdCardDialogHandler, null, null, false, getString(R.string.skip_label), getString(R.string.retry_label));
                                    } else {
                                        Logging.writeLog(TAG, "The routing textures are accessible => don't check them !!!", Logging.LOG_DEBUG);
                                    }
                                }
                            }
                        }
                    });
                }
            }
        }).start();
    }


    /**
     * Copies the files necessary for routing to work.
     */
    private void setsRoutingTextures() {
        Logging.writeLog(TAG, "Begin to copy the routing textures for android devices", Logging.LOG_DEBUG);
        // copies the data necessary for routing to work
        String mapsPath = ForeverMapUtils.getFirstMapsFolderPath(this);
        // With no first maps path nothing is copied, and processRoutingTextureFinished keeps
        // whatever value it had.
        if(mapsPath != null) {
            File mapsFolder = new File(mapsPath);
            if(!mapsFolder.exists()) {
                mapsFolder.mkdirs();
            }
            // delete route files from root - deprecated
            for(int i = 0; i < ForeverMapUtils.oldRouteFilesName.length; i++) {
                File oldRoutingFile = new File(mapsPath + ForeverMapUtils.oldRouteFilesName[i]);
                if(oldRoutingFile.exists()) {
                    Logging.writeLog(TAG, "Remove routing file with path = " + oldRoutingFile.getAbsolutePath(), Logging.LOG_DEBUG);
                    oldRoutingFile.delete();
                }
            }
            // delete route files from sd card/internal - from v1 folder
            String routingTexturesPath = mapsPath + "v1/";
            // The loop above removes older routing files from the maps root. This loop and the
            // version file deletion clear <maps>/v1/ before copyRoutingTextures writes the set
            // there again.
            for(int i = 0; i < ForeverMapUtils.routeFilesName.length; i++) {
                File oldRoutingFile = new File(routingTexturesPath + ForeverMapUtils.routeFilesName[i]);
                if(oldRoutingFile.exists()) {
                    Logging.writeLog(TAG, "Remove routing file with path = " + oldRoutingFile.getAbsolutePath(), Logging.LOG_DEBUG);
                    oldRoutingFile.delete();
                }
            }
            // delete version file
            File versionFile = new File(routingTexturesPath + "version2_GpsNavAndroidVersion.txt");
            if(versionFile.exists()) {
                Logging.writeLog(TAG, "Remove version file with path = " + versionFile.getAbsolutePath(), Logging.LOG_DEBUG);
                versionFile.delete();
            }

            File routeFolder = new File(routingTexturesPath);
            if(!routeFolder.exists()) {
                routeFolder.mkdir();
            }
            ForeverMapUtils.copyRoutingTextures(this, routingTexturesPath);
            // Set on the calling thread once the copy returns.
            // performSomeOperationsAtOtherApplicationStart calls this on the main thread, and the
            // retry handler calls it from a worker thread.
            processRoutingTextureFinished = true;
        }
    }


    /**
     * Remove application folder if it exists at first application run.
     */
    private void removeAnyApplicationFolderAtFirstRun(String[] mountedStorages) {
        Logging.writeLog(TAG, "Check if there are some old application folders - that were not automatically deleted", Logging.LOG_DEBUG);

        boolean anyMountedStorage = false;

        // For each mounted slot (0 and 2), both the Android/data/<package> folder and a
        // /ForeverMap2 folder are removed.
        if(mountedStorages[0] != null) {
            anyMountedStorage = true;
            removeFolder(new StringBuilder(mountedStorages[0]).append("/Android/data/").append(getPackageName()).append("/files").toString(), true);
            removeFolder(new StringBuilder(mountedStorages[0]).append("/ForeverMap2").toString(), false);
        }

        if(mountedStorages[2] != null) {
            anyMountedStorage = true;
            removeFolder(new StringBuilder(mountedStorages[2]).append("/Android/data/").append(getPackageName()).append("/files").toString(), true);
            removeFolder(new StringBuilder(mountedStorages[2]).append("/ForeverMap2").toString(), false);
        }

        if(!anyMountedStorage) {
            Logging.writeLog(TAG, "There isn't any mounted storage available !!!", Logging.LOG_DEBUG);
        }
    }


    /**
     * Deletes the folder with the specified path.
     *
     * @param folderPath the path of the folder that must be deleted
     * @param removeFromAndroidApi true if the parent of the "/files" folder must be deleted instead, when it exists
     */
    private void removeFolder(String folderPath, boolean removeFromAndroidApi) {
        File file = new File(folderPath);
        if(file != null && file.exists()) {
            // For "/storage/x/Android/data/pkg/files", the parent "/storage/x/Android/data/pkg" is
            // removed instead when it exists; otherwise the /files path itself is.
            if(removeFromAndroidApi) {
                int lastIndexOfParentFolder = folderPath.lastIndexOf("/files");
                if(folderPath.length() >= lastIndexOfParentFolder) {
                    File parent = new File(folderPath.substring(0, lastIndexOfParentFolder));
                    if(parent.exists()) {
                        folderPath = folderPath.substring(0, lastIndexOfParentFolder);
                        Logging.writeLog(TAG, "File " + folderPath + " exists !!!", Logging.LOG_DEBUG);
                    } else {
                        Logging.writeLog(TAG, "File " + folderPath.substring(0, lastIndexOfParentFolder) + " doesn't exist !!!", Logging.LOG_DEBUG);
                    }
                }
            }

            // Deletion runs as an external "rm -r" process. Runtime.exec returns once the process
            // starts, so the following log does not confirm removal, and only a failure to start
            // reaches the catch.
            String deleteCmd = "rm -r " + folderPath;
            Runtime runtime = Runtime.getRuntime();
            Logging.writeLog(TAG, "Try to delete the file " + folderPath, Logging.LOG_DEBUG);

            try {
                runtime.exec(deleteCmd);
                Logging.writeLog(TAG, "The " + folderPath + " was deleted from its current installation folder", Logging.LOG_DEBUG);
            } catch(IOException e) {
                Logging.writeLog(TAG, "The " + folderPath + " couldn't be deleted !!!", Logging.LOG_DEBUG);
            }

        } else {
            Logging.writeLog(TAG, "The folder " + folderPath + " is not accessible or doesn't exist !!!", Logging.LOG_DEBUG);
        }
    }


    /** Checks if the purchased maps are accessible. If any of them is not then,they must be set as NOT_QUEUED. */
    private void checkMapsAndTheirCurrentStorage() {
        Logging.writeLog(TAG, "Check maps and their current storage", 0);

        // get mounted storages
        String[] mountedStorages = ForeverMapUtils.availableStorageChecking();

        // check if the current maps path is accessible ; if it does not, choose the first maps path (internal storage or SD card)
        if(!ForeverMapUtils.isDataAccessible(ForeverMapUtils.getCurrentMapsFolderPath(this))) {
            // When the current maps folder is unreachable, the current path falls back to the
            // first maps path. A path outside /data sets storage type 3, and one under /data sets
            // type 1.
            String firstMapsPath = preferences.getStringPreference("mapStoragePath");

            // internal SD card
            if(!firstMapsPath.startsWith("/data")) {
                StorageHandler.selectedStorageType = 3;

                // internal memory
            } else {
                StorageHandler.selectedStorageType = 1;
            }

            preferences.setPreference("currentMapStoragePath", firstMapsPath);
            preferences.setPreference("chosenStorageType", StorageHandler.selectedStorageType);
            preferences.savePreferences();
            Logging.writeLog(TAG, "The current maps path is not accessible => the new chosen path for maps is: " + firstMapsPath, 0);
        }

        // get all purchased maps accessibility
        List<DownloadResource> purchasedMapsCodesAndPaths = mapApp.getMapDAO().getCodeAndDownloadPathForSomeMaps(false);
        List<String> unaccessibleMapsCodes = new ArrayList<String>();
        if(purchasedMapsCodesAndPaths != null) {
            // Reachability uses the same rules as movesMapsFolderToSelectedStorage: empty or null
            // path, /data, or storage slot 0 or 2.
            for(DownloadResource currentMap : purchasedMapsCodesAndPaths) {
                String downloadedPath = currentMap.getDownloadPath();

                boolean currentMapIsAccessible = false;
                if(downloadedPath == null || downloadedPath.equals("")) {
                    currentMapIsAccessible = true;

                } else if(downloadedPath.startsWith("/data")) {
                    currentMapIsAccessible = true;

                } else if(mountedStorages[0] != null && downloadedPath.startsWith(mountedStorages[0])) {
                    currentMapIsAccessible = true;

                } else if(mountedStorages[2] != null && downloadedPath.startsWith(mountedStorages[2])) {
                    currentMapIsAccessible = true;
                }

                if(!currentMapIsAccessible) {
                    Logging.writeLog(TAG, "The (at least) purchased map " + currentMap.getCode() + " will be reset as NOT_QUEUED", 0);
                    unaccessibleMapsCodes.add(currentMap.getCode());
                }
            }

            // Unreachable maps are reset only after the user answers the popup.
            // areAllMapsPathsChecked stays false until then and holds the splash thread.
            if(unaccessibleMapsCodes.size() > 0) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        DialogHandler handler = new DialogHandler() {

                            @Override
                            public void handleDialog(byte dialogType, byte actionType, int... itemIndex) {
                                areAllMapsPathsChecked = true;
                                if(unaccessibleMapsCodes.size() > 0) {
                                    mapApp.getMapDAO().updateStatesForMultipleMaps(unaccessibleMapsCodes, "State", 0);
                                    mapApp.getMapDAO().updateStatesForMultipleMaps(unaccessibleMapsCodes, "DownloadedBytes", 0);
                                    mapApp.getMapDAO().updateStatesForMultipleMaps(unaccessibleMapsCodes, "DownloadPath", "");
                                }
                                dialogView.dismiss();
                            };
                        };
                        dialogView.createDialog(BaseActivity.currentActivity, (byte) 6, null, getResources().getString(R.string.sd_card_removed_message), handler, null, null, true, getResources().getString(R.string.continue_label));
                    }
                });

            } else {
                // Nothing to reset releases the splash thread at once.
                areAllMapsPathsChecked = true;
            }
        } else {
            areAllMapsPathsChecked = true;
        }
    }


    /**
     * Stores the GPS check result in the static field of LocationProviderController, and connects
     * the location service only when a receiver exists.
     */
    private void initializeLocationRequests() {
        LocationProviderController.hasGPSReceiver = LocationProviderController.hasGPSReceiver();
        if(LocationProviderController.hasGPSReceiver) {
            LocationProviderController.getInstance().connectLocationService(false);
        }
    }


    /** Copies the content of purchase resources file to SD card to be used for Kindle billing. */
    private void copyPurchaseResourcesForKindle() {
        if(ForeverMapUtils.isKindleDevice() && !"production".equals("production")) {
            new Thread(new Runnable() {

                @Override
                public void run() {
                    InputStream in = null;
                    FileOutputStream out = null;
                    try {
                        in = getResources().openRawResource(R.raw.amazon);
                        out = new FileOutputStream("/mnt/sdcard/amazon.sdktester.json");

                        // Copies in 1024-byte chunks until read returns 0 or less. The finally
                        // block closes each stream that was opened.
                        byte[] buff = new byte[1024];
                        int read = 0;

                        try {
                            while((read = in.read(buff)) > 0) {
                                out.write(buff, 0, read);
                            }
                        } catch(IOException e) {
                            e.printStackTrace();
                        }
                    } catch(FileNotFoundException e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            if(in != null) {
                                in.close();
                            }
                            if(out != null) {
                                out.close();
                            }
                        } catch(IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }).start();
        }
    }


    /** Checks whether the application textures are installed and installs them if they are not. */
    private void checkApplicationTextures() {
        boolean areApplicationTexturesOk = ForeverMapUtils.areApplicationTexturesOk(this);
        boolean isDataAccessible = ForeverMapUtils.isDataAccessible(ForeverMapUtils.getFullTexturesPath(this));

        // installs app textures at first run, at update or if they are badly installed
        if(preferences.getBooleanPreference("firstRun") || newApplicationVersion || (isDataAccessible && !areApplicationTexturesOk)) {
            // Textures are installed on first run, on update, or when the texture folder is
            // reachable but the textures fail the check. An unreachable folder is handled by the
            // popup below instead.
            Logging.writeLog(TAG, "The application textures are not accessible (first run or application update or textures not correctly installed)", Logging.LOG_DEBUG);
            setsApplicationTextures(true);
            // if the app or routing textures are not accessible, a pop up to inform the user is opened
        } else {
            // Reachable, valid textures end the texture wait immediately.
            if(isDataAccessible && areApplicationTexturesOk) {
                processTextureFinished = true;
            }

            if(ForeverMapUtils.getFirstMapsFolderPath(this) != null) {
                if(!ForeverMapUtils.isDataAccessible(ForeverMapUtils.getFirstMapsFolderPath(this))) {
                    // An unreachable first maps folder holds the routing wait until the storage
                    // popup is resolved.
                    processRoutingTextureFinished = false;
                }
            }

            if((ForeverMapUtils.getFirstMapsFolderPath(this) != null && !ForeverMapUtils.isDataAccessible(ForeverMapUtils.getFirstMapsFolderPath(this))) || !isDataAccessible) {
                Logging.writeLog(TAG, "The application or routing textures are not accessible", Logging.LOG_DEBUG);
                int dialogMessageID = R.string.SDcard_removed_dialog_options;
                // Updates from below "40" (dots removed) get a different popup message. Both
                // popups use sdCardDialogHandler.
                if(oldApplicationVersion != null && StringUtils.compareVersions(oldApplicationVersion.replace(".", ""), "40") == -1) {
                    dialogMessageID = R.string.SDcard_removed_options;
                }
                noSDCardDialog = null;
                removedSDCardDialog = new DialogView();
                removedSDCardDialog.createDialog(this, (byte) 6, getString(R.string.no_SDcard), getString(dialogMessageID), sdCardDialogHandler, null, null, false, getString(R.string.skip_label), getString(R.string.retry_label));
            }
        }
    }


    /**
     * Runs the folder move for storage slots 0 and 2, whichever are mounted.
     */
    private void checkOldApplicationFolder(String[] mountedStorages) {
        if(mountedStorages[0] != null) {
            renameFolderAndPreferences(mountedStorages[0]);
        }
        if(mountedStorages[2] != null) {
            renameFolderAndPreferences(mountedStorages[2]);
        }
    }


    /**
     * Moves <storage>/ForeverMap2/files to <storage>/Android/data/<package>/files and rewrites
     * stored paths pointing into the old folder. With storage /mnt/sdcard, a map at
     * /mnt/sdcard/ForeverMap2/files/maps/ moves to /mnt/sdcard/Android/data/<package>/files/maps/.
     */
    private void renameFolderAndPreferences(String storageName) {

        // rename old application folder and change maps paths and preferences paths
        String oldApplicationFolder = new StringBuilder("/ForeverMap2").append("/files").toString();
        String oldFolderPath = new StringBuilder(storageName).append(oldApplicationFolder).toString();
        File oldFolder = new File(oldFolderPath);
        ApplicationPreferences preferences = ((ForeverMapApplication) getApplicationContext()).getApplicationPreferences();

        if(oldFolder.exists()) {

            Logging.writeLog(TAG, new StringBuilder().append("Old application folder exists ! Try to rename it ! ; path = ").append(oldFolderPath).toString(), 0);
            String newFolderPath = new StringBuilder(storageName).append("/Android/data/").append(getPackageName()).append("/files").toString();
            File newFolder = new File(newFolderPath);
            // The target folder is created before renameTo, and all path rewriting below runs only
            // if the rename returned true.
            if(!newFolder.exists()) {
                newFolder.mkdirs();
            }

            boolean renamed = oldFolder.renameTo(newFolder);
            Logging.writeLog(TAG, new StringBuilder().append("Old application folder was renamed ? ").append(renamed).toString(), 0);

            // change folder and preferences paths if the application folder has been successfully changed
            if(renamed) {

                // delete the oldForeverMap folder from SD card root
                File oldForeverMap2Folder = new File(new StringBuilder(storageName).append("/ForeverMap2").toString());
                if(oldForeverMap2Folder.exists()) {
                    FileUtils.deleteFile(oldForeverMap2Folder);
                }

                // rename the application path preference
                String applicationTexturesPath = preferences.getStringPreference("chosenStoragePath");
                // A preference starting with the old folder is replaced as a whole by the new
                // folder path, not just its prefix: /mnt/sdcard/ForeverMap2/files/sub becomes
                // /mnt/sdcard/Android/data/<package>/files.
                if(applicationTexturesPath != null && applicationTexturesPath.startsWith(oldFolderPath)) {
                    preferences.setPreference("chosenStoragePath", newFolderPath);
                    preferences.savePreferences();
                    Logging.writeLog(TAG, new StringBuilder().append("Old path for application textures was: ").append(applicationTexturesPath).toString(), 0);
                    Logging.writeLog(TAG, new StringBuilder().append("New path for application textures is: ").append(newFolderPath).toString(), 0);
                }

                // rename the first maps path preference
                String firstMapsPath = preferences.getStringPreference("mapStoragePath");
                if(firstMapsPath != null && firstMapsPath.startsWith(oldFolderPath)) {
                    preferences.setPreference("mapStoragePath", newFolderPath);
                    preferences.savePreferences();
                    Logging.writeLog(TAG, new StringBuilder().append("Old path for routing textures/first maps was: ").append(firstMapsPath).toString(), 0);
                    Logging.writeLog(TAG, new StringBuilder().append("New path for routing textures/first maps is: ").append(newFolderPath).toString(), 0);
                }

                // rename the current maps path preference
                String currentMapsPath = preferences.getStringPreference("currentMapStoragePath");
                if(currentMapsPath != null && currentMapsPath.startsWith(oldFolderPath)) {
                    preferences.setPreference("currentMapStoragePath", newFolderPath);
                    preferences.savePreferences();
                    Logging.writeLog(TAG, new StringBuilder().append("Old path for current maps preference was: ").append(currentMapsPath).toString(), 0);
                    Logging.writeLog(TAG, new StringBuilder().append("New path for current maps preference is: ").append(newFolderPath).toString(), 0);
                }

                // rename the maps paths
                String newApplicationFolder = "/Android/data/" + getPackageName() + "/files";
                MapDAO mapDao = ((ForeverMapApplication) getApplication()).getMapDAO();
                List<DownloadResource> purchasedMaps = mapDao.getCodeAndDownloadPathForSomeMaps(true);
                List<String> codeForTheMapsWhomPathsMustBeChanged = new ArrayList<String>();
                String newMapsPath = null;
                // All matching maps get one path, built from the first match by replacing the old
                // folder part with replaceFirst. Maps whose paths differ beyond that part still
                // receive that single path.
                for(DownloadResource currentMap : purchasedMaps) {
                    if(currentMap.getDownloadPath() != null && currentMap.getDownloadPath().contains(oldApplicationFolder)) {
                        if(newMapsPath == null) {
                            newMapsPath = currentMap.getDownloadPath().replaceFirst(oldApplicationFolder, newApplicationFolder);
                        }
                        codeForTheMapsWhomPathsMustBeChanged.add(currentMap.getCode());
                        Logging.writeLog(TAG, "Map " + currentMap.getCode() + " is changing its path !", 0);
                    }
                }
                if(newMapsPath != null) {
                    Logging.writeLog(TAG, new StringBuilder().append("New maps path is: ").append(newMapsPath).toString(), 0);
                    mapDao.updateStatesForMultipleMaps(codeForTheMapsWhomPathsMustBeChanged, "DownloadPath", newMapsPath);
                }

                // change sound files groups paths
                SoundFilesGroupDAO soundFilesGroupsDao = ((ForeverMapApplication) getApplication()).getSoundFilesGroupDAO();
                // Sound file groups are rewritten one by one, each keeping the rest of its own
                // path.
                for(DownloadResource currentSoundFile : soundFilesGroupsDao.getAllSoundFilesGroups()) {
                    if(currentSoundFile.getDownloadPath() != null && currentSoundFile.getDownloadPath().contains(oldApplicationFolder)) {
                        String newSoundFilesGroupPath = currentSoundFile.getDownloadPath().replaceFirst(oldApplicationFolder, newApplicationFolder);
                        Logging.writeLog(TAG, new StringBuilder().append("Sound file ").append(currentSoundFile.getCode()).append(" is changing its path to ").append(newSoundFilesGroupPath).toString(), 0);
                        soundFilesGroupsDao.updateSoundFileDownloadPath(currentSoundFile.getCode(), newSoundFilesGroupPath);
                    }
                }
            }
        }
    }


    /**
     * Releases the capped wait for the maps version in the splash thread.
     */
    @Override
    public void onMapVersionSet() {
        Logging.writeLog(TAG, "The maps version is set !!!", Logging.LOG_DEBUG);
        mapsVersionSet = true;
    }


    /**
     * A new maps version is stored in the static newMapsVersion only after the first run; onCreate
     * resets it to -1 on every start.
     */
    @Override
    public void onNewVersionDetected(final int newVersion) {
        if(!preferences.getBooleanPreference("firstRun")) {
            newMapsVersion = newVersion;
            Logging.writeLog(TAG, "A new version is detected !!!", Logging.LOG_DEBUG);
        }
    }


    @Override
    public void onVersionFileDownloadTimeout() {
        Logging.writeLog(TAG, "The maps version couldn't be detected.", Logging.LOG_DEBUG);
    }


    @Override
    public void onNoNewVersionDetected() {
        Logging.writeLog(TAG, "The maps version is unchanged.", Logging.LOG_DEBUG);
    }


    /**
     * Handles click events from inner views.
     *
     * @param view the view that was clicked
     */
    public void handleItemsClick(View view) {
        // right_button ends the process. left_button clears the no-connection screen and restarts
        // billing, which resets the state to -1 and may start a new BillingThread.
        switch(view.getId()) {

            case R.id.right_button:
                android.os.Process.killProcess(android.os.Process.myPid());
                break;

            case R.id.left_button:
                updateNoConnectionScreen(false, false);
                performBillingOperations();
                break;

            default:
                break;
        }
    }

    /** Used by the texture processing. Says what happens when a certain dialog item of the pop-up for SD card is clicked. */
    private final DialogHandler sdCardDialogHandler = new DialogHandler() {

        @Override
        public void handleDialog(byte dialogType, byte actionType, int... itemIndex) {

            // Action 11 picks a storage and reinstalls the missing data there; action 12 checks
            // again whether the data has become reachable.
            if(actionType == 11) {
                String[] mountedStorages = ForeverMapUtils.availableStorageChecking();

                String chosenStoragePath = null;
                // Storage slot 0 is preferred over slot 2 when mounted. The chosen one is used if
                // it has at least as much free space as internal memory; otherwise internal memory
                // is used.
                if(mountedStorages[0] != null) {
                    if(StorageHandler.getAvailableMemorySize(mountedStorages[0]) >= StorageHandler.getAvailableMemorySize(Environment.getDataDirectory().getPath())) {
                        Logging.writeLog(TAG, "Internal SD card has more free memory than internal memory => was selected for install", Logging.LOG_DEBUG);
                        chosenStoragePath = mountedStorages[0];
                    } else {
                        Logging.writeLog(TAG, "Internal memory has more memory than internal SD card => was selected for install", Logging.LOG_DEBUG);
                        chosenStoragePath = Environment.getDataDirectory().getPath();
                    }
                } else if(mountedStorages[2] != null) {
                    if(StorageHandler.getAvailableMemorySize(mountedStorages[2]) >= StorageHandler.getAvailableMemorySize(Environment.getDataDirectory().getPath())) {
                        Logging.writeLog(TAG, "Internal SD card has more free memory than internal memory => was selected for install", Logging.LOG_DEBUG);
                        chosenStoragePath = mountedStorages[2];
                    } else {
                        Logging.writeLog(TAG, "Internal memory has more memory than internal SD card => was selected for install", Logging.LOG_DEBUG);
                        chosenStoragePath = Environment.getDataDirectory().getPath();
                    }
                } else {
                    Logging.writeLog(TAG, "Internal memory is the only available memory => was selected for install", Logging.LOG_DEBUG);
                    chosenStoragePath = Environment.getDataDirectory().getPath();
                }

                // 52428800 equals 50 * 1024 * 1024, the minimum free size required on the chosen
                // storage. Below it, the exit popup is shown.
                if(chosenStoragePath != null && StorageHandler.getAvailableMemorySize(chosenStoragePath) >= 52428800L) {
                    Logging.writeLog(TAG, "There is enough memory on the selected storage, so perform the install", Logging.LOG_DEBUG);
                    noSDCardDialog = null;
                    removedSDCardDialog = null;

                    // wake up the splash thread once the popups are closed
                    active = true;
                    // active is set before the listener thread starts, so the woken splash thread
                    // counts time again.
                    setupDialogCloseListener();

                    final String chosenStoragePathForMaps = chosenStoragePath;
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            Logging.writeLog(TAG, "Check where the application/routing textures are installed", Logging.LOG_DEBUG);
                            // first check if application textures are installed
                            if(!ForeverMapUtils.isDataAccessible(ForeverMapUtils.getFullTexturesPath(SplashActivity.this))) {
                                // setApplicationData copies the application textures again. The
                                // chosen path is used only if the maps folder also has to be
                                // moved.
                                Logging.writeLog(TAG, "The application textures are not accesible, so copy them on the selected storage", Logging.LOG_DEBUG);
                                // copy application textures to selected storage
                                boolean isTexturesPathSet = ForeverMapUtils.setApplicationData(SplashActivity.this, SplashActivity.this, true, true);
                                if(!isTexturesPathSet) {
                                    Logging.writeLog(TAG, "The application textures couldn't be copied because there is not enough memory available, so exit the application", Logging.LOG_DEBUG);
                                    runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {
                                            displayExitApplicationPopup();
                                        }
                                    });
                                    // application textures were installed
                                } else {
                                    Logging.writeLog(TAG, "The application textures were succesfully copied on the selected storage, now check the routing textures", Logging.LOG_DEBUG);
                                    // check for routing textures now
                                    if(!ForeverMapUtils.isDataAccessible(ForeverMapUtils.getFirstMapsFolderPath(SplashActivity.this))) {
                                        Logging.writeLog(TAG, "The routing textures are not accessible, so copy them on the selected storage", Logging.LOG_DEBUG);
                                        // - copy to selected storage
                                        movesMapsFolderToSelectedStorage(chosenStoragePathForMaps);
                                        // only application textures were not accessible
                                    } else {
                                        Logging.writeLog(TAG, "Only the application textures were not accessible, so don't do anything with routing textures", Logging.LOG_DEBUG);

                                    }
                                }
                                // application textures are accessible
                            } else {
                                // Reachable application textures end the texture wait, so only
                                // routing data may still need the move.
                                if(!processTextureFinished) {
                                    processTextureFinished = true;
                                }
                                // now check routing textures
                                if(!ForeverMapUtils.isDataAccessible(ForeverMapUtils.getFirstMapsFolderPath(SplashActivity.this))) {
                                    Logging.writeLog(TAG, "Only the routing textures are not accessible, so copy them on the selected storage", Logging.LOG_DEBUG);
                                    movesMapsFolderToSelectedStorage(chosenStoragePathForMaps);
                                }
                            }
                        }
                    }).start();

                    // there isn't enough memory
                } else {
                    Logging.writeLog(TAG, "There is not enough memory on the selected storage, so exit the application", Logging.LOG_DEBUG);
                    displayExitApplicationPopup();
                }
            } else if(actionType == 12) {
                Logging.writeLog(TAG, "Tries to retry - maybe the user has inserted the SD card and/or the textures are now accesible", Logging.LOG_DEBUG);
                // A retry keeps the popup, now held in noSDCardDialog, while either folder is
                // still unreachable.
                if(!ForeverMapUtils.isDataAccessible(ForeverMapUtils.getFirstMapsFolderPath(SplashActivity.this)) || !ForeverMapUtils.isDataAccessible(ForeverMapUtils.getFullTexturesPath(SplashActivity.this))) {
                    Logging.writeLog(TAG, "The SD card is stil not usable and/or the textures are not accessible => display again the popup ; sd card state = " + Environment.getExternalStorageState(), Logging.LOG_DEBUG);
                    removedSDCardDialog = null;
                    noSDCardDialog = new DialogView();
                    noSDCardDialog.createDialog(SplashActivity.this, (byte) 6, getString(R.string.no_SDcard), getString(R.string.SDcard_removed_dialog_options), sdCardDialogHandler, null, null, false, getString(R.string.skip_label), getString(R.string.retry_label));

                    // the SD card is usable and the app textures are accessible
                } else {
                    Logging.writeLog(TAG, "The SD card is now usable, so check the application/routing textures - they should be there, unless the user has deleted them", Logging.LOG_DEBUG);
                    // first check routing textures
                    if(!ForeverMapUtils.areRoutingTexturesOk(SplashActivity.this)) {
                        // Routing textures are reinstalled on a worker thread first, and the
                        // application textures are then checked back on the UI thread;
                        // setsApplicationTextures gets false for removeOtherFolders.
                        Logging.writeLog(TAG, "The routing textures are not found, so install them again", Logging.LOG_DEBUG);
                        processRoutingTextureFinished = false;
                        new Thread(new Runnable() {

                            @Override
                            public void run() {
                                setsRoutingTextures();
                                // where textures processing is finished , check the application textures
                                runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        // now check application textures
                                        if(!ForeverMapUtils.areApplicationTexturesOk(SplashActivity.this)) {
                                            Logging.writeLog(TAG, "The application textures are not found, so install them again", Logging.LOG_DEBUG);
                                            setsApplicationTextures(false);
                                            // the textures are found, so the app is ready to launch
                                        } else {
                                            Logging.writeLog(TAG, "The application textures are already installed", Logging.LOG_DEBUG);
                                            if(!processTextureFinished) {
                                                processTextureFinished = true;
                                            }
                                        }
                                    }
                                });
                            }
                        }).start();

                        // the routing textures were found, so check app textures
                    } else {
                        processRoutingTextureFinished = true;
                        Logging.writeLog(TAG, "The routing textures are already installed", Logging.LOG_DEBUG);
                        // now check application textures
                        if(!ForeverMapUtils.areApplicationTexturesOk(SplashActivity.this)) {
                            Logging.writeLog(TAG, "The application textures are not found, so install them again", Logging.LOG_DEBUG);
                            setsApplicationTextures(false);
                            // the textures are found, so the app is ready to launch
                        } else {
                            Logging.writeLog(TAG, "The application textures are already installed", Logging.LOG_DEBUG);
                            if(!processTextureFinished) {
                                processTextureFinished = true;
                            }
                        }
                    }
                    // Both popups are cleared before the listener thread starts, so it wakes the
                    // splash thread right away.
                    noSDCardDialog = null;
                    removedSDCardDialog = null;

                    // wake up the splash thread once the popups are closed
                    setupDialogCloseListener();
                    active = true;
                }
            }
        }
    };
}
