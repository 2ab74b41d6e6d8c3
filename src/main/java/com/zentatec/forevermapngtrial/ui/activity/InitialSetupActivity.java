package com.zentatec.forevermapngtrial.ui.activity;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zentatec.forevermapngtrial.R;
import com.zentatec.forevermapngtrial.application.ApplicationPreferences;
import com.zentatec.forevermapngtrial.application.ForeverMapApplication;
import com.zentatec.forevermapngtrial.database.MapDAO;
import com.zentatec.forevermapngtrial.http.billing.BillingListener;
import com.zentatec.forevermapngtrial.http.billing.BillingThread;
import com.zentatec.forevermapngtrial.location.LocationProviderController;
import com.zentatec.forevermapngtrial.model.DownloadResource;
import com.zentatec.forevermapngtrial.model.StorageItem;
import com.zentatec.forevermapngtrial.ui.custom.adapter.GenericListAdapter;
import com.zentatec.forevermapngtrial.ui.custom.adapter.SimpleListAdapter;
import com.zentatec.forevermapngtrial.util.ForeverMapUtils;
import com.zentatec.forevermapngtrial.util.Logging;
import com.zentatec.forevermapngtrial.util.StorageHandler;
import com.zentatec.ngx.SKPosition;

import java.util.ArrayList;
import java.util.List;

/**
 * A screen that is displayed on the first launch of the application, after the
 * splash screen. On this screen the user can choose the path where he wants to
 * store the maps and also select a free map
 */

@SuppressWarnings("deprecation")
public class InitialSetupActivity extends BaseActivity {

    /**
     * Filled by StorageHandler.getAvailableStorages or replaced by chooseMapsPath. An empty value
     * at goToMap makes it fall back to chosenStoragePath.
     */
    private StringBuilder mapsPath;

    private ApplicationPreferences prefs;

    // paths for storage
    private String[] paths;

    // defines whether the free map should be chosen or not
    volatile boolean selectFreeMap;

    /**
     * While false, tapping the storage row does not open the storage list.
     */
    private boolean showStorage;

    // the maps version is considered set only after onMapVersionSet is called
    private volatile boolean mapsVersionSet;

    // available storages
    private List<StorageItem> availableStorages;

    // free map layout
    private RelativeLayout freeMapLayout;

    // free country label
    private TextView freeCountryLabel;

    // layout with text and buttons
    private RelativeLayout initialSetupTextLayout;

    // layout with Ok and Exit buttons
    private RelativeLayout initialSetupButtonsLayout;

    // layout which contains storage
    private RelativeLayout storageLayout;

    // layout which contains storages list
    private RelativeLayout storagesListLayout;

    // the storage type label
    private TextView storageTypeLabel;

    // free map label
    private TextView choseFreeMapLabel;

    // current map used
    private DownloadResource currentMap;

    // marks if the current activity is on top of the stack
    private boolean isCurrentActivityOnTop;

    // used to indicate if a connection to billing server has been established
    // and was successful
    // 0 means not successful
    // -1 means not tried yet
    // 1 means successful
    volatile byte connectionToBillingServer = -1;

    // the thread that is responsible for all billing requests send to server
    private BillingThread billingThread;

    /**
     * Either FIRST_SETUP_SCREEN or STORAGE_SELECTION_SCREEN; this decides what back does.
     */
    private byte currentScreen;

    private ImageView dropdownArrow;

    // key for free map
    public static final String SELECT_FREE_MAP = "selectFreeMap";

    // the country code used by default to choose the current map downloaded
    private static final String DEFAULT_COUNTRY_CODE = "DE";

    // tag for logging
    private static final String TAG = "InitialSetupActivity";

    private static final byte FIRST_SETUP_SCREEN = 0;

    private static final byte STORAGE_SELECTION_SCREEN = 1;

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // use a 32-bit window format
        getWindow().setFormat(PixelFormat.RGBA_8888);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.initial_setup_activity);
        // On a forced exit, setup is skipped entirely, so prefs, views and paths stay unset. The
        // activity either finishes or shows the SD card dialog once.
        if (mustCloseAllActivities) {
            if (sdCardDialogAlreadyShown) {
                finish();
            } else {
                showSDCardMountedDialog();
            }
        } else {
            currentActivity = this;
            addActivity(this, InitialSetupActivity.class);

            currentScreen = FIRST_SETUP_SCREEN;
            final ForeverMapApplication mapApp = (ForeverMapApplication) getApplicationContext();
            prefs = mapApp.getApplicationPreferences();

            if (!prefs.getBooleanPreference("displayFullscreen")) {
                // show title and status bar
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } else {
                // hide title and status bar
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }

            // Defaults to false when the intent carries no extra.
            selectFreeMap = getIntent().getBooleanExtra(SELECT_FREE_MAP, false);
            initViews();
            // get all available storages
            paths = ForeverMapUtils.availableStorageChecking();
            mapsPath = new StringBuilder();
            availableStorages = StorageHandler.getAvailableStorages(paths, mapsPath, true, null, false);

            setViewsVisbilityAndValues();

            // start to listen for GPS location
            if (LocationProviderController.hasGPSReceiver) {
                LocationProviderController.getInstance().connectLocationService(false);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        final ForeverMapApplication mapApp = (ForeverMapApplication) getApplicationContext();
        prefs = mapApp.getApplicationPreferences();
        // Read again on every resume, so a forced exit set while this screen was in the background
        // is honoured.
        mustCloseAllActivities = prefs.getBooleanPreference("forcedExit");
        if (!mustCloseAllActivities) {
            // Resets the navigation stack so that this screen is its only entry.
            openedActivitiesStack.clear();
            startingWorkflow = InitialSetupActivity.class;
            wentThroughMapWhileSelectingSearchCenter = false;
            openedActivitiesStack.push(InitialSetupActivity.class);
            isCurrentActivityOnTop = true;
            // listen again for GPS location
            if (LocationProviderController.hasGPSReceiver) {
                LocationProviderController.getInstance().connectLocationService(false);
            }
        } else {
            if (sdCardDialogAlreadyShown) {
                finish();
            } else {
                showSDCardMountedDialog();
            }
        }

        findViewById(R.id.storage_type_label).setSelected(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // don't listen for GPS location anymore
        if (LocationProviderController.hasGPSReceiver) {
            LocationProviderController.getInstance().disconnectLocationService();
        }
    }

    /**
     * Initializes the views used in this activity by their ID.
     */
    private void initViews() {
        freeMapLayout = (RelativeLayout) findViewById(R.id.free_map_layout);
        choseFreeMapLabel = (TextView) findViewById(R.id.choose_free_map_label);
        freeCountryLabel = (TextView) findViewById(R.id.free_country_label);
        storageLayout = (RelativeLayout) findViewById(R.id.storage_layout);
        storageTypeLabel = (TextView) findViewById(R.id.storage_type_label);
        dropdownArrow = (ImageView) findViewById(R.id.dropdown_arrow);
        initialSetupTextLayout = (RelativeLayout) findViewById(R.id.initial_setup_text);
        initialSetupButtonsLayout = (RelativeLayout) findViewById(R.id.initial_setup_buttons);
        storagesListLayout = (RelativeLayout) findViewById(R.id.storages_list_container);

        final TextView title = (TextView) initialSetupTextLayout.findViewById(R.id.title);
        title.setText(getResources().getString(R.string.initial_setup_screen_title, ForeverMapUtils.getAppName(this)));
    }

    /**
     * Sets the values for views
     */
    private void setViewsVisbilityAndValues() {
        if (prefs.getBooleanPreference("firstRun")) {
            // True when at least two of the three storages have more than 700.0 available. For
            // example, internal 800.0, SD 500.0 and third 900.0 gives true. It is computed only on
            // first run; otherwise showStorage keeps its default false.
            if ((StorageHandler.availableInternalMemory > 700.0
                    && (StorageHandler.availableSDCard > 700.0 || StorageHandler.availableThirdStorage > 700.0))
                    || (StorageHandler.availableSDCard > 700.0 && StorageHandler.availableThirdStorage > 700.0)) {
                showStorage = true;
            } else {
                showStorage = false;
            }
        }
        final TextView title = (TextView) findViewById(R.id.title);
        title.setSelected(true);
        final TextView message = (TextView) findViewById(R.id.text_message);
        if ("trial".equals("trial")) {
            title.setText(getString(R.string.initial_setup_screen_title_for_free_trial_application));
            message.setText(getString(R.string.initial_setup_screen_message_for_free_trial_application));
            freeMapLayout.setVisibility(View.GONE);

        } else {
            boolean mustChooseBothMapAndStorage = true;
            if (showStorage || selectFreeMap) {
                if (!showStorage) {
                    mustChooseBothMapAndStorage = false;
                    // if layout is visible
                    if (message != null && message.getVisibility() == View.VISIBLE) {
                        message.setText(getString(R.string.initial_setup_screen_message_map_but_no_storage_selection));
                    }
                } else {
                    if (!selectFreeMap) {
                        mustChooseBothMapAndStorage = false;
                        // if layout is visible
                        if (message != null && message.getVisibility() == View.VISIBLE) {
                            // don't set this message for Kindle Fire
                            if (!"google".equals("amazon")) {
                                message.setText(getString(R.string.initial_setup_screen_message_no_map_but_storage_selection));
                            } else {
                                // set the simple message (no need to select free
                                // map)
                                message.setText(getResources().getString(R.string.initial_setup_screen_message_kindle_storage_selection));
                            }
                        }
                    }
                }
            } else {
                mustChooseBothMapAndStorage = false;
                // if layout is visible
                if (message != null && message.getVisibility() == View.VISIBLE) {
                    // don't set this message for Kindle Fire
                    if (!"google".equals("amazon")) {
                        message.setText(getResources().getString(R.string.initial_setup_screen_message_no_map_and_storage_selection, getResources().getString(R.string.app_name)));
                    } else {
                        // set the simple message (no need for storage
                        // selection)
                        message.setText(getResources().getString(R.string.initial_setup_screen_message_kindle_no_storage_selection));
                    }
                }
            }
            if (!mustChooseBothMapAndStorage) {
                if (title != null) {
                    title.setText(getResources().getString(R.string.initial_setup_screen_title, ForeverMapUtils.getAppName(InitialSetupActivity.this)));
                }
            }
        }

        // allow the selection of storage only if more than one storage is
        // available
        if (availableStorages.size() > 1) {
            // selectedStorageIndex is static and may have been set for a different list, so it is
            // checked against this list's size.
            if (StorageHandler.selectedStorageIndex < availableStorages.size()) {
                storageTypeLabel.setText(availableStorages.get(StorageHandler.selectedStorageIndex).getStorageName());
            }
            storageLayout.setClickable(true);
        } else {
            storageLayout.setVisibility(View.GONE);
        }

        if (!"trial".equals("trial")) {
            setCurrentMapAndDefaultFreeCountryIfNeeded(selectFreeMap);
            if (selectFreeMap) {
                // select the free map
                choseFreeMapLabel.setText(getString(R.string.choose_free_country_label));
                // set free country label
                if (currentMap != null) {
                    freeCountryLabel.setText(currentMap.getName());
                } else {
                    // Without a map record, the label shows the stored code in upper case instead
                    // of a name.
                    Logging.writeLog(TAG, "COULD NOT GET CURRENT MAP!!!!!! " + currentMap, 0);
                    // if current map is unavailable than get the code from
                    // preferences
                    freeCountryLabel.setText(prefs.getStringPreference("freeMapCode").toUpperCase());
                }
                freeMapLayout.setClickable(true);
            } else if (ForeverMapUtils.isGoogleDevice()) {
                // hide the arrow from right side
                dropdownArrow.setVisibility(View.GONE);
                // show current map chosen message
                choseFreeMapLabel.setText(getString(R.string.chosen_free_country_label));
                choseFreeMapLabel.setTextColor(getResources().getColor(R.color.gray));
                // set current country name
                if (currentMap != null) {
                    freeCountryLabel.setText(currentMap.getName());
                } else {
                    Logging.writeLog(TAG, "COULD NOT GET CURRENT MAP!!!!!! " + currentMap, 0);
                    // if current map is unavailable than get the code from
                    // preferences
                    freeCountryLabel.setText(prefs.getStringPreference("freeMapCode").toUpperCase());
                }
                freeCountryLabel.setTextColor(getResources().getColor(R.color.gray));
                // Shown greyed and not clickable, so the country cannot be changed here.
                freeMapLayout.setClickable(false);
            } else {
                // user choose not to get a free map, so hide it
                freeMapLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back does nothing on the first setup screen. On the storage list it commits the current
        // choice and returns to the setup screen.
        if (currentScreen == FIRST_SETUP_SCREEN) {
            /* do nothing */
        } else {
            setCurrentStorage();
        }
    }

    @Override
    public void menuBackButtonHandler(View v) {
        onBackPressed();
    }

    /**
     * Displays the initial setup screen
     */
    private void displaySetupScreen() {
        currentScreen = FIRST_SETUP_SCREEN;
        initialSetupButtonsLayout.setVisibility(View.VISIBLE);
        initialSetupTextLayout.setVisibility(View.VISIBLE);
        if ("trial".equals("trial")) {
            freeMapLayout.setVisibility(View.GONE);
        }
        storagesListLayout.setVisibility(View.GONE);
    }

    /**
     * Goes to the map if the chosen maps path is valid, otherwise informs the
     * user that the removable storage is not present
     */
    private void goToNextActivity() {
        if (validateMapsPath()) {
            goToMap();
        } else {
            Toast.makeText(this, getResources().getString(R.string.removable_storage_not_present), Toast.LENGTH_LONG).show();
            isCurrentActivityOnTop = true;
        }
    }

    /**
     * Validates the chose maps storage path
     * 
     * @return true if the path is valid
     */
    private boolean validateMapsPath() {
        boolean isOk = true;
        try {
            // if we choose internal memory, we don't verify if the path is
            // still mounted, as this is our
            // data partition that is always mounted
            if (!mapsPath.toString().startsWith("/data")) {
                isOk = ForeverMapUtils.isSDCardMounted(mapsPath.toString());
            }
        } catch (final Exception e) {
            isOk = false;
            Logging.writeLog(TAG, e.getMessage(), Logging.LOG_ERROR);
        }
        return isOk;
    }

    /**
     * Saves the chosen storage, initializes the map data and opens the map
     * screen
     */
    private void goToMap() {
        // update the selected storage path
        if (mapsPath != null && !mapsPath.toString().equals("")) {
            prefs.setPreference("mapStoragePath", mapsPath.toString());
        } else {
            prefs.setPreference("mapStoragePath", prefs.getStringPreference("chosenStoragePath"));
            StorageHandler.selectedStorageType = StorageHandler.selectedStorageTypeForTextures;
        }

        // write the chosen storage type
        prefs.setPreference("chosenStorageType", StorageHandler.selectedStorageType);
        // Saved before the storage is registered and the data initialized, so both see the new
        // path and type.
        prefs.savePreferences();

        final ForeverMapApplication mapApp = (ForeverMapApplication) getApplicationContext();

        mapApp.addNGStorage(0, StorageHandler.selectedStorageType);

        // set laoding indicator visible
        findViewById(R.id.background_loading_indicator).setVisibility(View.VISIBLE);
        // Hidden so the button cannot start a second loading thread while this one runs.
        findViewById(R.id.ok_button).setVisibility(View.GONE);

        new Thread() {
            @Override
            public void run() {
                ForeverMapUtils.populateFiles(InitialSetupActivity.this);

                // Cleared before the map data is initialized and the listener is registered, so
                // only a callback that arrives after this point ends the wait below.
                mapsVersionSet = false;
                ForeverMapUtils.initializeMapData(InitialSetupActivity.this);

                // wait to get maps version from server
                mapApp.getFrameworkMapObject().setMapUpdateListener(InitialSetupActivity.this);
                // When no free map was chosen, the stored freeMapCode is unlocked directly. When
                // one was chosen, the unlock comes from the billing callbacks instead.
                if (!selectFreeMap) {
                    final String currentCountryCode = prefs.getStringPreference("freeMapCode");
                    unlockFreeMap(currentCountryCode);
                }

                final long time = System.currentTimeMillis();
                // Polls every 100 ms until onMapVersionSet flips the flag or 10 * 1000 = 10000 ms
                // have passed, which is about 100 rounds. Nothing calls notify, so each round
                // always lasts the full 100 ms. An interrupt does not end the wait; only the flag
                // or the time limit does.
                while (!mapsVersionSet) {
                    try {
                        // The lock is the anonymous Thread itself, since wait() must be called
                        // while holding the monitor of the object it is called on.
                        synchronized (this) {
                            if (System.currentTimeMillis() - time > 10 * 1000) {
                                Logging.writeLog(TAG, "Maps version callback wasn't received in time => don't wait anymore !!!", 0);
                                break;
                            }
                            Logging.writeLog(TAG, "Wait for maps version to be set", 0);
                            wait(100);
                        }
                    } catch (final InterruptedException e) {
                        // keep waiting
                    }
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // set laoding indicator invisible
                        findViewById(R.id.background_loading_indicator).setVisibility(View.GONE);
                        // Read only after the maps version wait has ended. Any value other than 1
                        // goes to the problem handler, including -1, which means the billing
                        // request has not answered yet.
                        if (connectionToBillingServer == 1) {
                            openedActivitiesStack.clear();
                            final Intent mapIntent = new Intent(InitialSetupActivity.this, MapWorkflowActivity.class);
                            mapIntent.putExtra(SELECT_FREE_MAP, selectFreeMap);
                            startActivity(mapIntent);
                            finish();
                        } else {
                            handleBillingServerConnectionProblems(billingThread);
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * Handles the clicks on the views of this screen
     */
    public void handleItemsClick(View view) {
        // Clicks are ignored until this is true again. OK and the free map row clear it; onResume
        // or setCurrentActivityOnTop set it back.
        if (isCurrentActivityOnTop) {
            switch (view.getId()) {
                case R.id.ok_button:
                    isCurrentActivityOnTop = false;
                    findViewById(R.id.dropdown_arrow).setVisibility(View.GONE);
                    findViewById(R.id.dropdown_arrow2).setVisibility(View.GONE);

                    choseFreeMapLabel.setTextColor(getResources().getColor(R.color.gray));
                    freeCountryLabel.setTextColor(getResources().getColor(R.color.gray));
                    storageTypeLabel.setTextColor(getResources().getColor(R.color.gray));
                    ((TextView) findViewById(R.id.storage_label)).setTextColor(getResources().getColor(R.color.gray));

                    if (!"trial".equals("trial")) {
                        if (ForeverMapUtils.isGoogleDevice()) {
                            // request the list of products only if the user
                            // has approved the download of this product
                            if (selectFreeMap) {
                                // The billing request runs on its own thread while goToMap
                                // continues. Its outcome is read only after the maps version wait,
                                // so an answer that comes later still leaves the value at -1.
                                performBillingRequestForFreeMap();
                                goToNextActivity();
                            } else {
                                // user does not want to download a free map so
                                // there is no reason to do a billing request
                                connectionToBillingServer = 1;
                                goToNextActivity();
                            }
                        }
                    } else {
                        connectionToBillingServer = 1;
                        goToNextActivity();
                    }// end else
                    break;
                case R.id.right_button:
                    // kill the application process
                    android.os.Process.killProcess(android.os.Process.myPid());
                    break;
                case R.id.free_map_layout:
                    isCurrentActivityOnTop = false;
                    final Intent i = new Intent(InitialSetupActivity.this, GeneralListActivity.class);
                    i.putExtra("requestCode", ActivitiesRequestCodes.REQUEST_CODE_COUNTRY_SELECT);
                    i.putExtra("activityTitleKey", getResources().getString(R.string.select_country));
                    startActivityForResult(i, ActivitiesRequestCodes.REQUEST_CODE_COUNTRY_SELECT);
                    break;
                case R.id.storage_layout:
                    // display the second screen in the wizard application only
                    // if we have to select
                    if (showStorage) {
                        initialSetupButtonsLayout.setVisibility(View.GONE);
                        initialSetupTextLayout.setVisibility(View.GONE);
                        storagesListLayout.setVisibility(View.VISIBLE);
                        setActivityTitle(getResources().getString(R.string.select_storage_activity_title));

                        final ListView storagesList = (ListView) findViewById(R.id.storages_list);

                        // get available storages and create a new adapter for
                        // them
                        paths = ForeverMapUtils.availableStorageChecking();
                        availableStorages = StorageHandler.getAvailableStorages(paths, mapsPath, false, null, false);
                        StorageHandler.newSelectedStoragePath = null;

                        // currentActivity is used as the context; onCreate sets it to this screen.
                        final GenericListAdapter storagesAdapter = new SimpleListAdapter(currentActivity, 11, availableStorages);
                        storagesList.setAdapter(storagesAdapter);
                        showBackButton(true);
                        currentScreen = STORAGE_SELECTION_SCREEN;
                    }
                    break;
                case R.id.left_button:
                    // Hides the no-connection screen before the billing request is tried again.
                    updateNoConnectionScreen(false, false);
                    // retry to perform billing request for free map unlock
                    performBillingRequestForFreeMap();
                    break;
            }
        }
    }

    public void onStorageItemClick(StorageItem currentStorage) {
        setDataAboutChosenStorage(currentStorage);
        setCurrentStorage();
    }

    public void updateLocation(SKPosition currentPosition, boolean centerTheMap, boolean isNewPosition) {
        updatePositions(currentPosition, isNewPosition);
    }

    public void updateFreeMap() {
        BaseActivity.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Passes true so a geocoder country in selectedCountry takes precedence over the
                // stored free map code. It runs on the UI thread of whichever activity is current.
                setCurrentMapAndDefaultFreeCountryIfNeeded(true);
                if (currentMap != null) {
                    freeCountryLabel.setText(currentMap.getName());
                } else {
                    freeCountryLabel.setText(prefs.getStringPreference("freeMapCode").toUpperCase());
                }
            }
        });
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        currentActivity = InitialSetupActivity.this;
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // Matches the request code given to startActivityForResult for the country list.
                case ActivitiesRequestCodes.REQUEST_CODE_COUNTRY_SELECT:
                    Logging.writeLog(TAG, "Free map was not validated !!!", Logging.LOG_DEBUG);

                    final String countryCode = data.getStringExtra("countryCode");

                    prefs.setPreference("freeMapCode", countryCode);
                    prefs.savePreferences();

                    // Passes false so the code just saved is used rather than a geocoder result in
                    // selectedCountry.
                    setCurrentMapAndDefaultFreeCountryIfNeeded(false);
                    if (currentMap != null) {
                        freeCountryLabel.setText(currentMap.getName());
                    } else {
                        freeCountryLabel.setText(prefs.getStringPreference("freeMapCode").toUpperCase());
                    }
                    break;
            }
        }
    }

    // disable the open menu listener
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning false for the menu key keeps the options menu from opening.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Sets current map to override previous map and display the new name on
     * free country label
     */
    private void setCurrentMapAndDefaultFreeCountryIfNeeded(final boolean overrideDefaultFreeCountry) {
        final MapDAO mapDao = ((ForeverMapApplication) getApplication()).getMapDAO();
        // Precedence is: selectedCountry, but only when overriding is requested; then the stored
        // freeMapCode; then DEFAULT_COUNTRY_CODE, which is also persisted. selectedCountry is
        // looked up as stored, while freeMapCode is upper-cased first. currentMap is null when the
        // DAO has no map for the code.
        if (overrideDefaultFreeCountry && (prefs.getStringPreference("selectedCountry") != null && !prefs.getStringPreference("selectedCountry").toUpperCase().equals(""))) {
            Logging.writeLog(TAG, "Use results received by geocoder for free country !!!", Logging.LOG_DEBUG);
            String currentCountryCode = prefs.getStringPreference("selectedCountry");
            currentMap = mapDao.getMapByCode(currentCountryCode);
            prefs.setPreference("freeMapCode", currentCountryCode);
            prefs.savePreferences();
        } else {
            if (prefs.getStringPreference("freeMapCode") != null && !prefs.getStringPreference("freeMapCode").toUpperCase().equals("")) {
                Logging.writeLog(TAG, "Only get the map !!!" + prefs.getStringPreference("freeMapCode"), Logging.LOG_DEBUG);
                currentMap = mapDao.getMapByCode(prefs.getStringPreference("freeMapCode").toUpperCase());

            } else {
                Logging.writeLog(TAG, "Use default country code", Logging.LOG_DEBUG);
                // set current map as the map found with default country code
                currentMap = mapDao.getMapByCode(DEFAULT_COUNTRY_CODE);
                prefs.setPreference("freeMapCode", DEFAULT_COUNTRY_CODE);
                prefs.savePreferences();
            }
        }
    }

    private void setDataAboutChosenStorage(StorageItem currentStorage) {
        // store the storage type and the paths chosen by the user
        if (currentStorage.getStorageType() == 1) {
            /*
             * internal memory, no need to choose a path, we always store it in
             * an android application specific directory
             */
            mapsPath = StorageHandler.chooseMapsPath(getFilesDir().getPath());
            StorageHandler.selectedStorageIndex = 0;
            StorageHandler.selectedStorageType = 1;
        } else if (currentStorage.getStorageType() == 2) {
            // set mapsPath according with selected storage
            mapsPath = StorageHandler.chooseMapsPath(paths[0]);
            if (StorageHandler.availableInternalMemory > 700.0) {
                StorageHandler.selectedStorageIndex = 1;
            } else {
                StorageHandler.selectedStorageIndex = 0;
            }
            StorageHandler.selectedStorageType = 2;
        } else if (currentStorage.getStorageType() == 3) {
            /*
             * third storage
             */
            // set mapsPath according with selected storage
            if (paths[2] != null) {
                mapsPath = StorageHandler.chooseMapsPath(paths[2]);
            } else {
                // fall back to the first path
                mapsPath = StorageHandler.chooseMapsPath(paths[0]);
            }

            if (StorageHandler.availableInternalMemory > 700.0 && StorageHandler.availableSDCard > 700.0) {
                StorageHandler.selectedStorageIndex = 2;
            } else if (StorageHandler.availableInternalMemory > 700.0 || StorageHandler.availableSDCard > 700.0) {
                StorageHandler.selectedStorageIndex = 1;
            } else {
                StorageHandler.selectedStorageIndex = 0;
            }
            StorageHandler.selectedStorageType = 3;
        }
    }

    private void setCurrentStorage() {
        // A one-element array used as an out flag. After the call, true means the previously
        // chosen removable storage is no longer present.
        boolean[] storageRemoved = new boolean[1];
        // The old choice is handed over through StorageHandler while the list is rebuilt into a
        // fresh, empty mapsPath, and is cleared again afterwards.
        StorageHandler.newSelectedStoragePath = mapsPath.toString();
        mapsPath = new StringBuilder();
        paths = ForeverMapUtils.availableStorageChecking();

        availableStorages = StorageHandler.getAvailableStorages(paths, mapsPath, false, storageRemoved, false);
        if (storageRemoved[0]) {
            Toast.makeText(this, getResources().getString(R.string.removable_storage_not_present), Toast.LENGTH_LONG).show();
        }

        if (StorageHandler.newSelectedStoragePath != null) {
            StorageHandler.newSelectedStoragePath = null;
        }
        displaySetupScreen();
        int index = 0;
        // The list may have shrunk, so the index is looked up again by storage type. If the type
        // is gone, the old index is kept, which is why it is bounds-checked before use.
        for (StorageItem currentStorageItem : availableStorages) {
            if (currentStorageItem.getStorageType() == StorageHandler.selectedStorageType) {
                StorageHandler.selectedStorageIndex = index;
                break;
            }
            index++;
        }
        if (StorageHandler.selectedStorageIndex < availableStorages.size()) {
            storageTypeLabel.setText(availableStorages.get(StorageHandler.selectedStorageIndex).getStorageName());
        }
    }

    @Override
    protected void onDestroy() {
        removeActivity(InitialSetupActivity.class);
        super.onDestroy();
    }

    @Override
    public void onMapVersionSet() {
        Logging.writeLog(TAG, "The maps version is set !!!", Logging.LOG_DEBUG);
        mapsVersionSet = true;
    }

    @Override
    public void onNewVersionDetected(int versionThatWillBeDownloaded) {
        Logging.writeLog(TAG, "A new version is detected !!!", Logging.LOG_DEBUG);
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
     * Makes a billing request to unlock the free map
     */
    private void performBillingRequestForFreeMap() {
        // Reset to -1 (not tried yet) before every attempt, including retries from the left
        // button. A request that gets through but finds no result still counts as 1.
        connectionToBillingServer = -1;
        billingThread = new BillingThread(7, new BillingListener() {

            @Override
            public void onResultFound(String productID, int requestType) {
                connectionToBillingServer = 1;
                unlockFreeMap(productID);
                updateNoConnectionScreenIfVisible(true, true);
            }

            @Override
            public void onNoResultFound(int requestType) {
                // display message no result found
                connectionToBillingServer = 1;
                Logging.writeLog("BillingThread", "No Result Found", 0);
                updateNoConnectionScreenIfVisible(true, true);
            }

            @Override
            public void onErrorOccured(int requestType) {
                connectionToBillingServer = 0;
                Logging.writeLog("BillingThread", "Error at billing request", 0);
                updateNoConnectionScreenIfVisible(true, false);
            }

            @Override
            public void userHasAlreadyBoughtThisItem(final String productID) {
                Logging.writeLog("BillingThread", "The product has already been bought, re try to chcek which is it", 0);
                // A second request is made to learn which product was already bought. Its
                // no-result and already-bought callbacks do nothing, so in those cases
                // connectionToBillingServer stays at -1.
                billingThread = new BillingThread(6, new BillingListener() {

                    @Override
                    public void onResultFound(String productID, int requestType) {
                        connectionToBillingServer = 1;
                        unlockFreeMap(productID);
                        updateNoConnectionScreenIfVisible(true, true);
                    }

                    @Override
                    public void onNoResultFound(int requestType) {
                    }

                    @Override
                    public void onErrorOccured(int requestType) {
                        connectionToBillingServer = 0;
                        Logging.writeLog("BillingThread", "Error at billing request", 0);
                        updateNoConnectionScreenIfVisible(true, false);
                    }

                    @Override
                    public void userHasAlreadyBoughtThisItem(String prodcutID) {
                    }
                }, InitialSetupActivity.this);
                billingThread.start();
            }
        }, InitialSetupActivity.this);
        billingThread.start();
    }
    
    /**
     * Sets the current activity top of the stack check variable
     * @param newFlag the new boolean flag
     */
    public void setCurrentActivityOnTop(boolean newFlag) {
        this.isCurrentActivityOnTop = newFlag;
    }

    /**
     * Updates the status of the free map with productID
     */
    private void unlockFreeMap(String productID) {
        final MapDAO mapDao = ((ForeverMapApplication) getApplication()).getMapDAO();
        DownloadResource freeMap = mapDao.getMapByCode(productID.toUpperCase());
        if (freeMap != null) {
            // State 0 is written for the free map and then, in one batch, for every id that
            // updateChildMapsInDb adds to the list. Nothing happens when the code has no map.
            freeMap.setState((byte) 0);
            mapDao.updateMapState(freeMap);
            List<String> childrenIdList = new ArrayList<String>();
            updateChildMapsInDb(freeMap, childrenIdList);
            mapDao.updateStatesForMultipleMaps(childrenIdList, "State", 0);
        }
    }
}
