/*
 * Shows one settings screen picked by the int extra "custom": values 0 to 8 and 10 fill a
 * single-choice list with a SelectListAdapter, while 9 hides the list and shows the speed camera
 * alert screen. That screen has all, static-only and none radio buttons, camera counts, last and
 * next update times, and the delete and update buttons. A choice flows from buttonsHandler through
 * checkInternetConnection or the redownload dialog into setLastSpeedcamRadioButtonChecked. That
 * method redraws the views, stores speedCamAlertEnabled and may start a download through
 * performSpeedcamsUpdate. The fields lastRadioButtonChecked, dialogIsShown and the two downloaded
 * flags carry state between these calls, while onResume and makeUiUpdates refresh counts and dates
 * from the databases and preferences.
 */
package com.zentatec.forevermapngtrial.ui.activity;

import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zentatec.forevermapngtrial.R;
import com.zentatec.forevermapngtrial.application.ApplicationPreferences;
import com.zentatec.forevermapngtrial.application.ForeverMapApplication;
import com.zentatec.forevermapngtrial.database.SpeedCamDAO;
import com.zentatec.forevermapngtrial.ui.custom.adapter.SelectListAdapter;
import com.zentatec.forevermapngtrial.ui.custom.view.DialogHandler;
import com.zentatec.forevermapngtrial.ui.custom.view.DialogView;
import com.zentatec.forevermapngtrial.util.ForeverMapUtils;
import com.zentatec.forevermapngtrial.util.NetworkUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Activity used for some settings.
 */
public class CustomPreferenceListActivity extends BaseActivity {

    /**
     * Set to true for screen 0 and false for screen 1, the two screens that share the overspeed
     * buffer list; other screens leave it unchanged. It is public and static, so other code can
     * read it without a reference to this activity.
     */
    public static boolean inTown;

    /**
     * The settings screen view.
     */
    private View speedcamsSettingsScreen;

    /**
     * The button used to delete the speedcams.
     */
    private ImageButton deleteButton;

    /**
     * The button used to update the speedcams from data server.
     */
    private ImageButton updateButton;

    /**
     * Radio button bound to third_radio_button, which stands for "none" (value 2).
     */
    private RadioButton noneRadioButton;
    /**
     * Radio button bound to first_radio_button, which stands for "all" (value 0); it is hidden
     * unless the preference mobileSpeedcamPurchased is true.
     */
    private RadioButton allRadioButton;
    /**
     * Radio button bound to second_radio_button, which stands for "static only" (value 1).
     */
    private RadioButton staticOnlyRadioButton;

    /**
     * Block with the static camera count and dates, shown for the all and static-only choices.
     */
    private RelativeLayout staticSpeedcamsInfo;
    /**
     * Block with the mobile camera count and dates, shown only for the all choice and hidden when
     * mobile cameras are not purchased.
     */
    private RelativeLayout mobileSpeedcamsInfo;

    /**
     * These text views are bound only for screen 9 and are filled by setNumberOfSpeedCams and the
     * two setUpdateDateAndHour methods.
     */
    private TextView mobileCamsNumberTextView;
    private TextView mobileLastUpdateDate;
    private TextView mobileLastUpdateHour;
    private TextView mobileNextUpdateDate;
    private TextView mobileNextUpdateHour;
    private TextView staticCamsNumberTextView;
    private TextView staticLastUpdateDate;
    private TextView staticLastUpdateHour;
    private TextView staticNextUpdateDate;
    private TextView staticNextUpdateHour;
    /**
     * The shared list for every screen except 9, where it is set to GONE.
     */
    private ListView listView;
    /**
     * True when the fixed camera database held at least one camera at creation time.
     * performSpeedcamsUpdate sets it to true before any download finishes, and removeSpeedCams
     * sets it to false.
     */
    private boolean isDownloadedStaticSpeedcams;
    /**
     * Same as the static flag but for the mobile database; buttonsHandler needs both flags for the
     * all choice to skip the network check.
     */
    private boolean isDownloadedMobileSpeedcams;
    /**
     * The pending or applied alert choice: 0 all, 1 static only, 2 none, matching the values
     * stored under speedCamAlertEnabled.
     */
    private int lastRadioButtonChecked;
    /**
     * Set to true whenever a no-internet or offline dialog is opened here. While it is true,
     * setLastSpeedcamRadioButtonChecked falls back to none for choices 0 and 1; onResume and the
     * success paths reset it to false.
     */
    public boolean dialogIsShown;
    /**
     * Parent of the static and mobile info blocks; hiding it hides both at once.
     */
    private RelativeLayout speedcamInfoLayout;
    
    /**
     * Assigned only on the normal path of onCreate, and used by every preference read in the
     * class.
     */
    private ApplicationPreferences prefs;

    /**
     * Either closes or warns when a forced exit is pending; otherwise registers the activity and
     * builds the screen picked by the "custom" extra.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When a forced exit is pending, the activity finishes if the SD card dialog was already
        // shown, and shows that dialog otherwise; no layout is set on this path.
        if (mustCloseAllActivities) {
            if (sdCardDialogAlreadyShown) {
                finish();
            } else {
                showSDCardMountedDialog();
            }
        } else {
            BaseActivity.currentActivity = this;
            addActivity(this, CustomPreferenceListActivity.class);
            ForeverMapApplication mapApp = (ForeverMapApplication) getApplicationContext();
            // setting the layout view
            prefs = mapApp.getApplicationPreferences();
            // The theme is set before setContentView so that the inflated layout picks up the
            // settings style.
            setTheme(R.style.settings_preferences);
            setContentView(com.zentatec.forevermapngtrial.R.layout.language_chooser_activity);
            showBackButton(true);

            // Each count opens its database under dataDir/databases and returns 0 if the file
            // cannot be opened. A missing database therefore counts as not downloaded.
            long fixedSpeedCamsNumber = getNumberOfSpeedCams(SpeedCamDAO.FIX_SPEED_CAMS);
            long mobileSpeedCamsNumber = getNumberOfSpeedCams(SpeedCamDAO.MOBILE_SPEED_CAMS);
            this.isDownloadedStaticSpeedcams = fixedSpeedCamsNumber > 0 ? true : false;
            this.isDownloadedMobileSpeedcams = mobileSpeedCamsNumber > 0 ? true : false;

            // obtaining the extras bundle
            final Bundle extrasBundle = getIntent().getExtras();

            // Bundle.getInt returns 0 for a missing key, so an intent without "custom" shows
            // overspeed buffer screen 0.
            setViews(extrasBundle.getInt("custom"));
        }
    }

    /**
     * Set activity views and adapters.
     */
    private void setViews(int status) {
        // The same layout serves every screen: the list for most screens and the speedcam info
        // block for screen 9.
        listView = (ListView) findViewById(android.R.id.list);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // The layout params object is changed in place below to pull the list up 6 pixels on the
        // overspeed buffer screens.
        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) listView.getLayoutParams();
        // The update button is hidden here first. For screen 9, setViewsVisibility on the next
        // line may make it visible again, so the order of these two calls matters.
        findViewById(com.zentatec.forevermapngtrial.R.id.update_lang_button).setVisibility(View.GONE);
        setViewsVisibility(status);
        // Statuses 0 and 1 show the same adapter and title and differ only in inTown. Status 9
        // sets no adapter because its list was already hidden, and unknown statuses change
        // nothing.
        switch (status) {
        case 0:
            inTown = true;
            setActivityTitle(getResources().getString(R.string.overspeed_buffer_activity_title));
            mlp.setMargins(0, -6, 0, 0);
            listView.setAdapter(new SelectListAdapter(this, SelectListAdapter.LIST_ADAPTER_FOR_OVERSPEED_BUFFERS));
            break;
        case 1:
            inTown = false;
            setActivityTitle(getResources().getString(R.string.overspeed_buffer_activity_title));
            mlp.setMargins(0, -6, 0, 0);
            listView.setAdapter(new SelectListAdapter(this, SelectListAdapter.LIST_ADAPTER_FOR_OVERSPEED_BUFFERS));
            break;
        case 2:
            // distance unit
            setActivityTitle(getResources().getString(com.zentatec.forevermapngtrial.R.string.distance_unit_label));
            listView.setAdapter(new SelectListAdapter(this, SelectListAdapter.LIST_ADAPTER_FOR_DISTANCE_UNIT));
            break;
        case 3:
            // route profile
            setActivityTitle(getResources().getString(com.zentatec.forevermapngtrial.R.string.route_profile));
            listView.setAdapter(new SelectListAdapter(this, SelectListAdapter.LIST_ADAPTER_FOR_ROUTE_PROFILE));
            break;
        case 4:
            // map display
            setActivityTitle(getResources().getString(com.zentatec.forevermapngtrial.R.string.map_display));
            listView.setAdapter(new SelectListAdapter(this, SelectListAdapter.LIST_ADAPTER_FOR_MAP_DISPLAY));
            break;
        case 5:
            // clear map cache
            setActivityTitle(getResources().getString(com.zentatec.forevermapngtrial.R.string.clear_mapcache_label));
            listView.setAdapter(new SelectListAdapter(this, SelectListAdapter.LIST_ADAPTER_FOR_DELETE_MAP_CACHE));
            break;
        case 6:
            // max map cache size
            setActivityTitle(getResources().getString(com.zentatec.forevermapngtrial.R.string.max_mapcache_size_label));
            listView.setAdapter(new SelectListAdapter(this, SelectListAdapter.LIST_ADAPTER_FOR_MAX_MAP_CACHE));
            break;
        case 7:
            // select storage location
            setActivityTitle(getResources().getString(com.zentatec.forevermapngtrial.R.string.select_storage_activity_title));

            listView.setAdapter(new SelectListAdapter(this, SelectListAdapter.LIST_ADAPTER_FOR_STORAGE_SELECTION));
            break;
        case 8:
            // map styles settings
            setActivityTitle(getResources().getString(com.zentatec.forevermapngtrial.R.string.map_styles_settings_label));

            listView.setAdapter(new SelectListAdapter(this, SelectListAdapter.LIST_ADAPTER_FOR_MAP_STYLES));
            break;
        // The speedcam screen's views were prepared by setViewsVisibility above, so only the title
        // is set here.
        case 9:
            setActivityTitle(getResources().getString(R.string.speedcam_alert_setting));
            break;
        case 10:
            // map naming
            setActivityTitle(getResources().getString(com.zentatec.forevermapngtrial.R.string.map_naming_label));
            listView.setAdapter(new SelectListAdapter(this, SelectListAdapter.LIST_ADAPTER_FOR_MAP_NAMING));
            break;
        default:
            break;
        }

    }

    /**
     * Set visibility for views depending of current activity status.
     * 
     * @param status
     *            current activity status
     */
    private void setViewsVisibility(int status) {

        // The language chooser's delete and update button ids are reused as the speedcam delete
        // and update buttons.
        deleteButton = (ImageButton) findViewById(com.zentatec.forevermapngtrial.R.id.delete_lang_button);
        updateButton = (ImageButton) findViewById(com.zentatec.forevermapngtrial.R.id.update_lang_button);

        speedcamsSettingsScreen = findViewById(R.id.speedcam_info_layout);

        // Only screen 9 binds the speedcam views; every other screen hides the speedcam block,
        // both buttons and header_one.
        if (status == 9) {
            // Binding must come before setViewsForSpeedcamPreferenceScreen, which uses the fields
            // bound here.
            initSpeedcamsInfoViews();
            setViewsForSpeedcamPreferenceScreen();
        } else {
            speedcamsSettingsScreen.setVisibility(View.GONE);

            deleteButton.setVisibility(View.GONE);
            updateButton.setVisibility(View.GONE);
            findViewById(R.id.header_one).setVisibility(View.GONE);
        }
    }

    /**
     * Method that initializes all views from speedcams information part. This part is setting the automatic download of speedcams (none, static, all).
     */
    private void initSpeedcamsInfoViews() {

        speedcamInfoLayout = (RelativeLayout) findViewById(R.id.speedcams_information_holder);

        staticSpeedcamsInfo = (RelativeLayout) findViewById(R.id.static_speedcams_info);

        mobileCamsNumberTextView = (TextView) findViewById(R.id.mobile_cams_number);
        mobileLastUpdateDate = (TextView) findViewById(R.id.mobile_cams_last_date);
        mobileLastUpdateHour = (TextView) findViewById(R.id.mobile_cams_last_hour);
        mobileNextUpdateDate = (TextView) findViewById(R.id.mobile_cams_next_date);
        mobileNextUpdateHour = (TextView) findViewById(R.id.mobile_cams_next_hour);
        mobileSpeedcamsInfo = (RelativeLayout) findViewById(R.id.mobile_speedcams_info);

        staticCamsNumberTextView = (TextView) findViewById(R.id.static_cams_number);
        staticLastUpdateDate = (TextView) findViewById(R.id.static_cams_last_date);
        staticLastUpdateHour = (TextView) findViewById(R.id.static_cams_last_hour);
        staticNextUpdateDate = (TextView) findViewById(R.id.static_cams_next_date);
        staticNextUpdateHour = (TextView) findViewById(R.id.static_cams_next_hour);

        allRadioButton = (RadioButton) findViewById(R.id.first_radio_button);
        staticOnlyRadioButton = (RadioButton) findViewById(R.id.second_radio_button);
        noneRadioButton = (RadioButton) findViewById(R.id.third_radio_button);

        // Without the mobile purchase, the all option and the mobile info block are removed, which
        // leaves static only and none.
        if (!prefs.getBooleanPreference("mobileSpeedcamPurchased")) {
            allRadioButton.setVisibility(View.GONE);
            mobileSpeedcamsInfo.setVisibility(View.GONE);
        } else {
            allRadioButton.setVisibility(View.VISIBLE);
        }

        listView.setVisibility(View.GONE);
        speedcamsSettingsScreen.setVisibility(View.VISIBLE);

        allRadioButton.setText(getString(R.string.all_label));
        staticOnlyRadioButton.setText(getString(R.string.static_only_label));
        noneRadioButton.setText(getString(R.string.none_label));
    }

    /**
     * Method used to set views and radio buttons according with SpeedcamAlertEnabled setting value.
     */
    private void setViewsForSpeedcamPreferenceScreen() {

        // When speedcamsAvailable is false, the stored choice is ignored and the screen is drawn
        // as none. For example, after removeSpeedCams clears that flag, even a stored 0 shows none
        // with the update button hidden.
        if (prefs.getBooleanPreference("speedcamsAvailable")) {
            final int whatSpeedcams = prefs.getIntPreference("speedCamAlertEnabled");
            lastRadioButtonChecked = whatSpeedcams;
            switch (lastRadioButtonChecked) {
            case 0: // ALL selected
                // A zero mobile timestamp together with no purchase hides the mobile block and
                // leaves the all button untouched. Any other combination checks it and shows the
                // mobile block.
                if (prefs.getLongPreference("nextMobileSpeedcamsUpdate") == 0 && !prefs.getBooleanPreference("mobileSpeedcamPurchased")) {
                    mobileSpeedcamsInfo.setVisibility(View.GONE);
                } else {
                    allRadioButton.setChecked(true);
                    mobileSpeedcamsInfo.setVisibility(View.VISIBLE);
                }

                // A zero static timestamp means no static update has been recorded, so the whole
                // info layout is hidden, including any mobile block shown just above.
                if (prefs.getLongPreference("lastStaticSpeedcamsUpdate") == 0) {
                    speedcamInfoLayout.setVisibility(View.GONE);
                } else {
                    speedcamInfoLayout.setVisibility(View.VISIBLE);
                    staticSpeedcamsInfo.setVisibility(View.VISIBLE);
                }
                deleteButton.setVisibility(View.VISIBLE);
                updateButton.setVisibility(View.VISIBLE);
                noneRadioButton.setChecked(false);
                staticOnlyRadioButton.setChecked(false);
                break;
            case 1: // STATIC ONLY selected
                // These are made visible first and then hidden again if no static update has been
                // recorded.
                speedcamInfoLayout.setVisibility(View.VISIBLE);
                staticSpeedcamsInfo.setVisibility(View.VISIBLE);
                if (prefs.getLongPreference("lastStaticSpeedcamsUpdate") == 0) {
                    speedcamInfoLayout.setVisibility(View.GONE);
                } else {
                    speedcamInfoLayout.setVisibility(View.VISIBLE);
                }

                mobileSpeedcamsInfo.setVisibility(View.GONE);
                deleteButton.setVisibility(View.VISIBLE);
                updateButton.setVisibility(View.VISIBLE);
                noneRadioButton.setChecked(false);
                allRadioButton.setChecked(false);
                staticOnlyRadioButton.setChecked(true);

                break;
            case 2: // NONE selected
                // Under none, only the delete button stays, so data downloaded earlier can still
                // be removed.
                speedcamInfoLayout.setVisibility(View.GONE);
                deleteButton.setVisibility(View.VISIBLE);
                updateButton.setVisibility(View.GONE);
                noneRadioButton.setChecked(true);
                allRadioButton.setChecked(false);
                staticOnlyRadioButton.setChecked(false);
                break;
            default:
                break;
            }
        } else {

            deleteButton.setVisibility(View.VISIBLE);
            updateButton.setVisibility(View.GONE);
            speedcamInfoLayout.setVisibility(View.GONE);
            noneRadioButton.setChecked(true);
            allRadioButton.setChecked(false);
            staticOnlyRadioButton.setChecked(false);
        }
    }

    @Override
    protected void onResume() {
        // check if the activity has been paused, than resumed
        super.onResume();
        ForeverMapApplication mapApp = (ForeverMapApplication) getApplicationContext();
        // The forcedExit flag is read again because it may have been set while this activity was
        // in the background.
        mustCloseAllActivities = mapApp.getApplicationPreferences().getBooleanPreference("forcedExit");
        if (mustCloseAllActivities) {
            if (sdCardDialogAlreadyShown) {
                finish();
            } else {
                showSDCardMountedDialog();
            }
        } else {
            // Each block refreshes only if its timestamp is non-zero, so a part that was never
            // updated keeps its current text. With both set, the radio state is redrawn twice.
            if (getIntent().getExtras().getInt("custom") == 9) {
                if (prefs.getLongPreference("lastStaticSpeedcamsUpdate") != 0) {
                    setViewsForSpeedcamPreferenceScreen();
                    setNumberOfSpeedCams(SpeedCamDAO.FIX_SPEED_CAMS);
                    setUpdateDateAndHourForStaticSpeedcams();
                }
                if (prefs.getLongPreference("nextMobileSpeedcamsUpdate") != 0) {
                    setViewsForSpeedcamPreferenceScreen();
                    setNumberOfSpeedCams(SpeedCamDAO.MOBILE_SPEED_CAMS);
                    setUpdateDateAndHourForMobileSpeedcams();
                }
            }
        }
        // start statuses activity if the activity was paused when the map was
        // loading and the download map button was pressed from the notification
        startDownloadStatusesActivityWhenFromNotification();
        // Returning to the activity clears the dialog flag so that a later choice is no longer
        // forced back to none.
        dialogIsShown = false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Swallowing the menu key keeps any options menu from opening on this screen.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            // return true to disable the menu
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The back key is handled through onBackPressed, and false is returned so the event is
            // reported as not consumed.
            onBackPressed();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Applies lastRadioButtonChecked to the views, stores it as speedCamAlertEnabled and, when
     * shouldBeUpdated is true, starts a download for choices 0 or 1. Choice 2 also stops both
     * download threads and the spinner.
     */
    public void setLastSpeedcamRadioButtonChecked(boolean shouldBeUpdated) {
        switch (lastRadioButtonChecked) {
        case 0:
            // When a dialog is on screen, the choice is dropped and replaced by none. The
            // recursive call ends in case 2, which never recurses.
            if (dialogView.isShown() || dialogIsShown) {
                lastRadioButtonChecked = 2;
                setLastSpeedcamRadioButtonChecked(false);
            } else {
                if (prefs.getLongPreference("nextMobileSpeedcamsUpdate") == 0 && !prefs.getBooleanPreference("mobileSpeedcamPurchased")) {
                    mobileSpeedcamsInfo.setVisibility(View.GONE);
                } else {
                    allRadioButton.setChecked(true);
                    mobileSpeedcamsInfo.setVisibility(View.VISIBLE);
                }

                if (prefs.getLongPreference("lastStaticSpeedcamsUpdate") == 0) {
                    speedcamInfoLayout.setVisibility(View.GONE);
                } else {
                    speedcamInfoLayout.setVisibility(View.VISIBLE);
                    staticSpeedcamsInfo.setVisibility(View.VISIBLE);
                }
                deleteButton.setVisibility(View.VISIBLE);
                updateButton.setVisibility(View.VISIBLE);
                // The choice is saved only on the non-dialog path, so a choice dropped for a
                // showing dialog is stored as 2 by the recursive call.
                prefs.setPreference("speedCamAlertEnabled", 0);
                prefs.savePreferences();
                if (shouldBeUpdated) {
                    // For the all choice, the update asks for both static and mobile speedcams.
                    performSpeedcamsUpdate(true);
                }
            }
            break;
        case 1:
            if (dialogView.isShown() || dialogIsShown) {
                lastRadioButtonChecked = 2;
                setLastSpeedcamRadioButtonChecked(false);
            } else {
                speedcamInfoLayout.setVisibility(View.VISIBLE);
                staticSpeedcamsInfo.setVisibility(View.VISIBLE);
                if (prefs.getLongPreference("lastStaticSpeedcamsUpdate") == 0) {
                    speedcamInfoLayout.setVisibility(View.GONE);
                } else {
                    // The static-only button is checked only when a static update has been
                    // recorded; otherwise the info layout is hidden and the button state is left
                    // as it was.
                    staticOnlyRadioButton.setChecked(true);
                    speedcamInfoLayout.setVisibility(View.VISIBLE);
                }

                mobileSpeedcamsInfo.setVisibility(View.GONE);
                deleteButton.setVisibility(View.VISIBLE);
                updateButton.setVisibility(View.VISIBLE);
                prefs.setPreference("speedCamAlertEnabled", 1);
                prefs.savePreferences();
                if (shouldBeUpdated) {
                    performSpeedcamsUpdate(false);
                }
            }
            break;
        case 2:
            speedcamInfoLayout.setVisibility(View.GONE);
            deleteButton.setVisibility(View.VISIBLE);
            updateButton.setVisibility(View.GONE);
            noneRadioButton.setChecked(true);
            allRadioButton.setChecked(false);
            staticOnlyRadioButton.setChecked(false);
            // The spinner is stopped before the threads, so the update icon stops even if no
            // download was running.
            stopRotateUpdateIcon();
            prefs.setPreference("speedCamAlertEnabled", 2);
            prefs.savePreferences();
            // stop the download and update of speed cams
            ForeverMapUtils.stopFixedSpeedCamsDownloadThread();
            ForeverMapUtils.stopMobileSpeedCamsDownloadThread();
            break;
        default:
            break;
        }
    }

    /**
     * Method that shows the number of speedcams.
     */
    private void setNumberOfSpeedCams(byte speedcamsType) {
        // Any type other than SpeedCamDAO.FIX_SPEED_CAMS reads the mobile database. If the
        // database file cannot be opened, the text view keeps its previous text.
        if (speedcamsType == SpeedCamDAO.FIX_SPEED_CAMS) {
            SpeedCamDAO fixedSpeedCamsDao = new SpeedCamDAO(this, "blitzer.sqlite");
            // The path is built from the application's data directory, so the file is
            // dataDir/databases/blitzer.sqlite.
            boolean canOpenFixedDataBase = fixedSpeedCamsDao.openDataBase(currentActivity.getApplicationInfo().dataDir + "/databases/" + "blitzer.sqlite");
            if (canOpenFixedDataBase) {
                Long fixedSpeedcamsNumber = Long.valueOf(fixedSpeedCamsDao.getSpeedCamsNumber(SpeedCamDAO.FIX_SPEED_CAMS));
                staticCamsNumberTextView.setText(fixedSpeedcamsNumber.toString());
                fixedSpeedCamsDao.close();
            }
        } else {
            SpeedCamDAO mobileSpeedCamsDao = new SpeedCamDAO(this, "blitzerm.sqlite");
            boolean canOpenMobileDataBase = mobileSpeedCamsDao.openDataBase(currentActivity.getApplicationInfo().dataDir + "/databases/" + "blitzerm.sqlite");
            if (canOpenMobileDataBase) {
                Long mobileSpeedcamsNumber = Long.valueOf(mobileSpeedCamsDao.getSpeedCamsNumber(SpeedCamDAO.MOBILE_SPEED_CAMS));
                mobileCamsNumberTextView.setText(mobileSpeedcamsNumber.toString());
                mobileSpeedCamsDao.close();
            }

        }
    }
    
    /**
     * Method that gets the number of speedcams.
     * @param speedcamsType the type of speedcams (0 static, 1 mobile)
     * @return the number of speedcams
     */
    private long getNumberOfSpeedCams(byte speedcamsType) {
        // Stays 0 when the database cannot be opened, which the caller reads as not downloaded.
        long speedcamsNumber = 0;
        if (speedcamsType == SpeedCamDAO.FIX_SPEED_CAMS) {
            SpeedCamDAO fixedSpeedCamsDao = new SpeedCamDAO(this, "blitzer.sqlite");
            boolean canOpenFixedDataBase = fixedSpeedCamsDao.openDataBase(currentActivity.getApplicationInfo().dataDir + "/databases/" + "blitzer.sqlite");
            if (canOpenFixedDataBase) {
                speedcamsNumber = fixedSpeedCamsDao.getSpeedCamsNumber(SpeedCamDAO.FIX_SPEED_CAMS);
                fixedSpeedCamsDao.close();
            }
        } else {
            SpeedCamDAO mobileSpeedCamsDao = new SpeedCamDAO(this, "blitzerm.sqlite");
            boolean canOpenMobileDataBase = mobileSpeedCamsDao.openDataBase(currentActivity.getApplicationInfo().dataDir + "/databases/" + "blitzerm.sqlite");
            if (canOpenMobileDataBase) {
                speedcamsNumber = mobileSpeedCamsDao.getSpeedCamsNumber(SpeedCamDAO.MOBILE_SPEED_CAMS);
                mobileSpeedCamsDao.close();
            }
        }
        return speedcamsNumber;
    }

    /**
     * Dispatches clicks by view id: the three radio buttons pick all, static only or none, and the
     * update and delete buttons act on the downloaded data.
     */
    public void buttonsHandler(View v) {
        switch (v.getId()) {
        case R.id.first_radio_button:
            lastRadioButtonChecked = 0;
            // All can proceed without the network only when both databases already hold cameras;
            // otherwise it needs both a connection and the app's online status. If neither holds,
            // the redownload popup asks the user first.
            if ((isDownloadedStaticSpeedcams && isDownloadedMobileSpeedcams) || (NetworkUtils.isInternetAvailable(this) && NetworkUtils.isApplicationInOnlineStatus(currentActivity))) {
                checkInternetConnection(true);
            } else {
                showRedownloadSpeedcamsPopup();
            }
            break;
        case R.id.second_radio_button:
            lastRadioButtonChecked = 1;
            // Static only needs just the static database, or else a working connection with online
            // status.
            if (isDownloadedStaticSpeedcams || (NetworkUtils.isInternetAvailable(this) && NetworkUtils.isApplicationInOnlineStatus(currentActivity))) {
                checkInternetConnection(false);
            } else {
                showRedownloadSpeedcamsPopup();
            }
            break;
        case R.id.third_radio_button:
            lastRadioButtonChecked = 2;
            // None needs no data and no network, so it is applied at once without an update.
            setLastSpeedcamRadioButtonChecked(false);
            break;
        case R.id.update_lang_button:
            // A missing connection is checked before offline mode, so only one dialog opens. Each
            // dialog sets dialogIsShown, which blocks the next all or static choice.
            if (!NetworkUtils.isInternetAvailable(this)) {
                dialogIsShown = true;
                createNoInternetConnectionDialog(false, false);
            } else if (!NetworkUtils.isApplicationInOnlineStatus(currentActivity)) {
                dialogIsShown = true;
                showOfflineModeDialog(false, false, false);
            } else {
                // The update follows the current choice: 0 downloads all speedcams, and any other
                // value downloads static ones.
                if (lastRadioButtonChecked == 0) {
                    performSpeedcamsUpdate(true);
                } else {
                    performSpeedcamsUpdate(false);
                }
            }
            break;
        case R.id.delete_lang_button:
            openDeleteDatabasePopup();
            break;
        default:
            break;
        }
    }

    /**
     * Decides whether a pending all or static choice is applied with or without a download, or is
     * held behind a network dialog. Example: for all with static downloaded, mobile not, and the
     * device online, the else branch runs and the choice is applied with an update of all
     * speedcams.
     */
    private void checkInternetConnection(boolean allSpeedCams) {
        boolean internet = false;
        // Both conditions must hold: a live connection and the app's own online status.
        if (NetworkUtils.isInternetAvailable(this) && NetworkUtils.isApplicationInOnlineStatus(currentActivity)) {
            internet = true;
        }

        // This checks whether the data for the chosen option is already on the device: both
        // databases for all, or only the static one for static only.
        if ((allSpeedCams && isDownloadedMobileSpeedcams && isDownloadedStaticSpeedcams) || (!allSpeedCams && isDownloadedStaticSpeedcams)) {
            if (!internet) {
                // With the data present and no network, the choice is applied without a download.
                // dialogIsShown is cleared first so that setLastSpeedcamRadioButtonChecked does
                // not fall back to none.
                dialogView.dismiss();
                dialogIsShown = false;
                setLastSpeedcamRadioButtonChecked(false);
            } else {
                // The network is queried again here, so a change since the check above still opens
                // the matching dialog.
                if (!NetworkUtils.isInternetAvailable(this)) {
                    dialogIsShown = true;
                    createNoInternetConnectionDialog(false, false);
                } else {
                    if (!NetworkUtils.isApplicationInOnlineStatus(currentActivity)) {
                        dialogIsShown = true;
                        showOfflineModeDialog(false, false, false);
                    } else {
                        // The flag is cleared before the call, for the same reason as above, and
                        // the call starts the download.
                        dialogIsShown = false;
                        dialogView.dismiss();
                        setLastSpeedcamRadioButtonChecked(true);
                    }
                }
            }
        } else {
            // Without local data a download is required, so each missing network condition opens
            // its dialog instead of applying the choice.
            if (!NetworkUtils.isInternetAvailable(this)) {
                dialogIsShown = true;
                createNoInternetConnectionDialog(false, false);
            } else {
                if (!NetworkUtils.isApplicationInOnlineStatus(currentActivity)) {
                    dialogIsShown = true;
                    showOfflineModeDialog(false, false, false);
                } else {
                    dialogIsShown = false;
                    dialogView.dismiss();
                    setLastSpeedcamRadioButtonChecked(true);
                }
            }

        }
    }

    /**
     * Method that pops the speedcams removing dialog.
     */
    private void openDeleteDatabasePopup() {
        // This local dialog hides the inherited dialogView field, so isShown checks elsewhere do
        // not see this popup.
        final DialogView dialogView = new DialogView();
        Handler handler = new Handler();
        // The dialog is created after a 15 ms post on a Handler bound to the calling thread's
        // looper, not synchronously.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                dialogView.createDialog(currentActivity, (byte) 6, getString(R.string.delete_speedcam_db_dialog_title), getString(R.string.delete_speedcam_db_dialog_message), new DialogHandler() {

                    @Override
                    public void handleDialog(byte dialogType, byte actionType, int... remember) {

                        // Action 11 only dismisses; action 12 sets the choice to none and deletes
                        // both databases.
                        switch (actionType) {
                        case 11:
                            dialogView.dismiss();
                            break;
                        case 12:
                            // cancel any speedcam updates if in progress
                            lastRadioButtonChecked = 2;
                            removeSpeedCams();
                            break;

                        default:
                            break;
                        }
                    }
                }, null, null, true, getString(R.string.cancel_label), getString(R.string.yes_label));
            }
        }, 15);

    }

    /**
     * Method that performs the database deleting process.
     */
    private void removeSpeedCams() {
        // Both databases are opened before either is deleted, so the existing branch comment can
        // act on the two open results.
        SpeedCamDAO fixedSpeedCamsDao = new SpeedCamDAO(this, "blitzer.sqlite");
        SpeedCamDAO mobileSpeedCamsDao = new SpeedCamDAO(this, "blitzerm.sqlite");
        boolean canDeleteFixedSpeedcams = fixedSpeedCamsDao.openDataBase(currentActivity.getApplicationInfo().dataDir + "/databases/" + "blitzer.sqlite");
        boolean canDeleteMobileSpeedcams = mobileSpeedCamsDao.openDataBase(currentActivity.getApplicationInfo().dataDir + "/databases/" + "blitzerm.sqlite");

        // Nothing is deleted unless the fixed database opens. The mobile database is removed only
        // in that case too, and only if it also opened; otherwise a toast is shown and an opened
        // mobile database is closed.
        if (canDeleteFixedSpeedcams) {
            fixedSpeedCamsDao.deleteSpeedCams(this, "blitzer.sqlite");
            ForeverMapUtils.stopFixedSpeedCamsDownloadThread();
            isDownloadedStaticSpeedcams = false;
            if (canDeleteMobileSpeedcams) {
                isDownloadedMobileSpeedcams = false;
                ForeverMapUtils.stopMobileSpeedCamsDownloadThread();
                mobileSpeedCamsDao.deleteSpeedCams(this, "blitzerm.sqlite");
            }
            // Clearing speedcamsAvailable makes later redraws show none and lets
            // performSpeedcamsUpdate set the downloaded flags again.
            prefs.setPreference("speedcamsAvailable", false);
            prefs.setPreference("speedCamAlertEnabled", 2);
            prefs.savePreferences();
            lastRadioButtonChecked = 2;
            // Redraws the screen as none and saves it. This also stops both download threads and
            // the spinner again.
            setLastSpeedcamRadioButtonChecked(false);
            stopRotateUpdateIcon();
        } else {
            if (canDeleteMobileSpeedcams) {
                mobileSpeedCamsDao.close();
            }
            Toast.makeText(this, getString(R.string.could_not_delete_speedcams_in_db), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Perform speedcams update manually keeping the spinning icon.
     * 
     * @param allSpeedcams
     *            The param that indicates if all speedcams option is selected in the list of options.
     */
    public void performSpeedcamsUpdate(boolean allSpeedcams) {
        // On the first update after the data was removed or never fetched, the flag is set and the
        // downloaded flags are marked true before the download completes. Later choices then take
        // the already-downloaded path in buttonsHandler.
        if (!prefs.getBooleanPreference("speedcamsAvailable")) {
            prefs.setPreference("speedcamsAvailable", true);
            prefs.savePreferences();
            if (allSpeedcams) {
                isDownloadedStaticSpeedcams = true;
                isDownloadedMobileSpeedcams = true;
            } else {
                // With allSpeedcams false, only the static flag is set, and the mobile flag keeps
                // its value.
                this.isDownloadedStaticSpeedcams = true;
            }
        }
        // start the rotate update image button
        startRotateUpdateIcon();
        // requesting the speed cams download and update
        ForeverMapUtils.requestSpeedCamsManually(this, false);
    }

    /**
     * Method that sets the last updated date and hour for static speedcams.
     */
    public void setUpdateDateAndHourForStaticSpeedcams() {

        // The stored value is read as epoch milliseconds; 0 means no static update has been
        // recorded, and all four fields then show "---".
        if (prefs.getLongPreference("lastStaticSpeedcamsUpdate") != 0) {
            Date lastStaticSpeedcamsUpdateDate = new Date(prefs.getLongPreference("lastStaticSpeedcamsUpdate"));
            // The date uses the system's short date format for the user's locale, so the day and
            // month order follows the device settings.
            DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(getApplicationContext());
            staticLastUpdateDate.setText(dateFormat.format(lastStaticSpeedcamsUpdateDate));

            int updateIntervalDays = 7;
            // Despite its name, this holds seven days: 7 × 86,400,000 = 604,800,000 ms, added to
            // the last update to get the next one.
            long millisInOneDay = TimeUnit.MILLISECONDS.convert(updateIntervalDays, TimeUnit.DAYS);
            Date nextStaticSpeedcamsUpdateDate = new Date(lastStaticSpeedcamsUpdateDate.getTime() + millisInOneDay);
            staticNextUpdateDate.setText(dateFormat.format(nextStaticSpeedcamsUpdateDate));

            SimpleDateFormat sdf = null;
            // The app's own timeFormat preference chooses the clock, not the system setting. For
            // 13:05, true gives "13:05" and false gives "01:05 PM".
            if (prefs.getBooleanPreference("timeFormat")) { // 24 hr format
                sdf = new SimpleDateFormat("HH:mm");
            } else {
                sdf = new SimpleDateFormat("hh:mm aa", Locale.ENGLISH);
            }
            staticLastUpdateHour.setText(sdf.format(lastStaticSpeedcamsUpdateDate));
            staticNextUpdateHour.setText(sdf.format(nextStaticSpeedcamsUpdateDate));
        } else {
            staticLastUpdateHour.setText("---");
            staticLastUpdateDate.setText("---");
            staticNextUpdateDate.setText("---");
            staticNextUpdateHour.setText("---");
        }

    }

    /**
     * Method that sets the last updated date and hour for mobile speedcams.
     */
    public void setUpdateDateAndHourForMobileSpeedcams() {
        // Mobile times are shown only for the all choice; any other choice shows "---". With all
        // chosen and a zero timestamp, the fields keep their earlier text.
        if (prefs.getIntPreference("speedCamAlertEnabled") == 0) {

            if (prefs.getLongPreference("nextMobileSpeedcamsUpdate") != 0) {
                // The nextMobileSpeedcamsUpdate preference is displayed as the last update time,
                // and the next time is computed from it.
                Date lastMobileSpeedcamsUpdateDate = new Date(prefs.getLongPreference("nextMobileSpeedcamsUpdate"));
                DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(getApplicationContext());
                mobileLastUpdateDate.setText(dateFormat.format(lastMobileSpeedcamsUpdateDate));

                int updateIntervalMinutes = 5;
                // The interval is five minutes: 5 × 60,000 = 300,000 ms, despite the variable's
                // name.
                long millisInOneHour = TimeUnit.MILLISECONDS.convert(updateIntervalMinutes, TimeUnit.MINUTES);
                Date nextMobileSpeedcamsUpdateDate = new Date(lastMobileSpeedcamsUpdateDate.getTime() + millisInOneHour);
                mobileNextUpdateDate.setText(dateFormat.format(nextMobileSpeedcamsUpdateDate));

                SimpleDateFormat sdf = null;
                if (prefs.getBooleanPreference("timeFormat")) { // 24 hr format
                    sdf = new SimpleDateFormat("HH:mm");
                } else {
                    sdf = new SimpleDateFormat("hh:mm aa", Locale.ENGLISH);
                }

                mobileLastUpdateHour.setText(sdf.format(lastMobileSpeedcamsUpdateDate));
                mobileNextUpdateHour.setText(sdf.format(nextMobileSpeedcamsUpdateDate));
            }
        } else {
            mobileLastUpdateHour.setText("---");
            mobileNextUpdateDate.setText("---");
            mobileNextUpdateHour.setText("---");
            mobileLastUpdateDate.setText("---");
        }
    }

    /**
     * Method that pops the redownload speedcams dialog.
     */
    private void showRedownloadSpeedcamsPopup() {
        // Created at once, unlike the delete popup. This is a local dialog, separate from the
        // inherited dialogView field.
        final DialogView dialogView = new DialogView();
        dialogView.createDialog(this, (byte) 6, null, getString(R.string.redownload_speedcams_popup), new DialogHandler() {

            @Override
            public void handleDialog(byte dialogType, byte actionType, int... remember) {

                switch (actionType) {
                // Action 11 drops the pending choice and applies none.
                case 11:
                    dialogView.dismiss();
                    dialogIsShown = false;
                    lastRadioButtonChecked = 2;
                    setLastSpeedcamRadioButtonChecked(false);
                    break;
                // Action 12 clears the dialog flag before retrying, so a successful check is not
                // reverted to none; the retry reuses the pending choice in lastRadioButtonChecked.
                case 12:
                    dialogIsShown = false;
                    if (lastRadioButtonChecked == 0) {
                        checkInternetConnection(true);
                    } else {
                        checkInternetConnection(false);
                    }

                    break;

                default:
                    break;
                }
            }
        }, null, null, true, getString(R.string.cancel_label), getString(R.string.update_label));

    }

    /**
     * Start the rotate animation.
     */
    private void startRotateUpdateIcon() {
        // The animation is loaded on the calling thread and started on the UI thread, so callers
        // on other threads can use this method.
        final Animation rotation = AnimationUtils.loadAnimation(this, R.anim.map_loading_rotate);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final ImageButton loadingIndicator = (ImageButton) findViewById(com.zentatec.forevermapngtrial.R.id.update_lang_button);

                // Spins and shows the update button only when connected and online. The animation
                // repeats without end until stopRotateUpdateIcon cancels it.
                if (NetworkUtils.isInternetAvailable(BaseActivity.currentActivity) && NetworkUtils.isApplicationInOnlineStatus(BaseActivity.currentActivity)) {
                    rotation.setRepeatCount(Animation.INFINITE);
                    loadingIndicator.setVisibility(View.VISIBLE);
                    loadingIndicator.startAnimation(rotation);
                }
            }
        });
    }

    /**
     * Stops the rotate animation.
     */
    public void stopRotateUpdateIcon() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ImageButton loadingIndicator = (ImageButton) findViewById(com.zentatec.forevermapngtrial.R.id.update_lang_button);
                // The null checks make this a no-op when the button is missing or not spinning;
                // the button's visibility is left unchanged.
                if (loadingIndicator != null && loadingIndicator.getAnimation() != null) {
                    loadingIndicator.getAnimation().cancel();
                    loadingIndicator.setAnimation(null);
                }
            }
        });
    }

    /**
     * Makes ui updates for screen activity according with speedcams type updated.
     * 
     * @param speedcamsType
     *            the type of speedcams you want to make all updates on the screen activity
     */
    public void makeUiUpdates(byte speedcamsType) {
        // Acts only on screen 9, where the speedcam views are bound. The spinner is stopped on
        // every screen.
        if (getIntent().getExtras() != null && (getIntent().getExtras().getInt("custom") == 9)) {
            // The radio state is redrawn first so that the info blocks reflect the saved choice
            // before the dates and counts are filled.
            setViewsForSpeedcamPreferenceScreen();
            // A type of 1 refreshes the mobile part and shows a toast while speedcams are
            // available; any other type refreshes the static part.
            if (speedcamsType == 1) {
                setUpdateDateAndHourForMobileSpeedcams();
                // The same byte is passed on, and setNumberOfSpeedCams picks the database by
                // comparing it with SpeedCamDAO.FIX_SPEED_CAMS.
                setNumberOfSpeedCams(speedcamsType);
                if (prefs.getBooleanPreference("speedcamsAvailable")) {
                    Toast.makeText(this, getResources().getString(R.string.mobile_speed_cams_downloaded), Toast.LENGTH_LONG).show();
                }
            } else {
                setUpdateDateAndHourForStaticSpeedcams();
                setNumberOfSpeedCams(speedcamsType);
            }
        }
        // Stopping here also ends the spinner started by performSpeedcamsUpdate once a download
        // has reported back.
        stopRotateUpdateIcon();
    }
}
