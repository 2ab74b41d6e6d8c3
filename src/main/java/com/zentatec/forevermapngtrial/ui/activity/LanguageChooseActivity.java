/*
 * Lists the application languages through SelectListAdapter, either in choose mode or in delete
 * mode. The update button asks for sound-file updates when the connectivity preference allows it,
 * and otherwise raises waitingToUpdate and shows the offline dialog. notifySoundsUpdated reports
 * the outcome on the UI thread: it either starts the resources download thread and opens
 * DownloadStatusesActivity, or shows a no-updates dialog. The static fields are shared across
 * instances, and mustReloadAllTextLayout makes Back reopen PreferencesActivity instead of simply
 * returning.
 */
package com.zentatec.forevermapngtrial.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import com.zentatec.forevermapngtrial.R;
import com.zentatec.forevermapngtrial.application.ForeverMapApplication;
import com.zentatec.forevermapngtrial.http.download.ResourcesDownloadThread;
import com.zentatec.forevermapngtrial.ui.custom.adapter.SelectListAdapter;
import com.zentatec.forevermapngtrial.ui.custom.view.DialogHandler;
import com.zentatec.forevermapngtrial.ui.custom.view.DialogView;
import com.zentatec.forevermapngtrial.util.ForeverMapUtils;
import com.zentatec.forevermapngtrial.util.SoundDataParser;

/**
 * Activity where the user can select the application language.
 *
 */
public class LanguageChooseActivity extends BaseActivity {

    public static final String TAG = "LanguageChooseActivity";
    /**
     * Volatile so a write is seen by other threads; set here when an update is requested while
     * offline.
     */
    public static volatile boolean waitingToUpdate = false;

    /** Flags for distinguishing between showing only install languages layout or delete languages layout. */
    public static final int LANGUAGE_CHOOSE_LAYOUT = 0;
    public static final int LANGUAGE_DELETE_LAYOUT = 1;
    /**
     * Static, so it outlives any one instance; setUIContent resets it to choose mode every time
     * the screen is built.
     */
    public static int currentLanguageView = LANGUAGE_CHOOSE_LAYOUT;
    /**
     * When true, Back restarts PreferencesActivity instead of the default behaviour, and the flag
     * is cleared on that first use.
     */
    public static boolean mustReloadAllTextLayout = false;

    /*
     * (non-Javadoc)
     * @see com.zentatec.forevermapngtrial.ui.activity.BaseActivity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        if (mustCloseAllActivities) {
            if (sdCardDialogAlreadyShown) {
                finish();
            } else {
                showSDCardMountedDialog();
            }
        } else {
            currentActivity = this;
            addActivity(this, LanguageChooseActivity.class);
            // The theme is set before setUIContent calls setContentView, so the inflated views use
            // it.
            setTheme(R.style.settings_preferences);
            setUIContent();
            showBackButton(true);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.zentatec.forevermapngtrial.ui.activity.BaseActivity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();
        ForeverMapApplication mapApp = (ForeverMapApplication) getApplicationContext();
        // if all activities must be closed
        mustCloseAllActivities = mapApp.getApplicationPreferences().getBooleanPreference("forcedExit");
        if (mustCloseAllActivities) {
            if (sdCardDialogAlreadyShown) {
                finish();
            } else {
                showSDCardMountedDialog();
            }
        }
        startDownloadStatusesActivityWhenFromNotification();
    }

    /*
     * (non-Javadoc)
     * @see com.zentatec.forevermapngtrial.ui.activity.BaseActivity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        removeActivity(LanguageChooseActivity.class);
        super.onDestroy();
    }

    /**
     * Method that handles the update and delete language buttons.
     */
    public void buttonsHandler(View view) {
        closeMenuIfOpen(view);
        switch (view.getId()) {
        case R.id.update_lang_button:
            // Reads the "networkConnectivityStatusEnabled" preference via currentActivity, which
            // onCreate has set to this instance.
            if (((ForeverMapApplication) BaseActivity.currentActivity.getApplication()).getApplicationPreferences().getBooleanPreference(
                    "networkConnectivityStatusEnabled")) {
                ForeverMapUtils.requestForSoundsUpdates(this);
            } else {
                waitingToUpdate = true;
                showOfflineModeDialog(false, false, false);
            }
            break;
        case R.id.delete_lang_button:
            // Each press toggles the mode, swaps the button icon and builds a new adapter, so the
            // list is redrawn in the new mode.
            if (currentLanguageView == LANGUAGE_CHOOSE_LAYOUT) {
                currentLanguageView = LANGUAGE_DELETE_LAYOUT;
                ((ImageButton) findViewById(R.id.delete_lang_button)).setImageResource(R.drawable.icon_cancel_003);
                setCustomAdapterToListView();
            } else {
                currentLanguageView = LANGUAGE_CHOOSE_LAYOUT;
                ((ImageButton) findViewById(R.id.delete_lang_button)).setImageResource(R.drawable.icon_delete_003);
                setCustomAdapterToListView();
            }
        default:
            break;
        }
    }

    /**
     * Sets the ui content.
     */
    private void setUIContent() {
        currentLanguageView = LANGUAGE_CHOOSE_LAYOUT;
        setContentView(R.layout.language_chooser_activity);
        // hide speedcams info panel
        findViewById(R.id.speedcam_info_layout).setVisibility(View.GONE);
        // Non-Google devices hide both the update and delete buttons, leaving only the list.
        if (!ForeverMapUtils.isGoogleDevice()) {
            findViewById(R.id.delete_lang_button).setVisibility(View.GONE);
            findViewById(R.id.update_lang_button).setVisibility(View.GONE);
        }
        setCustomAdapterToListView();
    }

    /**
     * Sets custom adapter for the languages list view.
     */
    private void setCustomAdapterToListView() {
        ListView lv = (ListView) findViewById(android.R.id.list);
        // Only one language row can be selected at a time.
        lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        SelectListAdapter languageAdapter = new SelectListAdapter(this, SelectListAdapter.LIST_ADAPTER_FOR_DOWNLOAD_RESOURCES);
        lv.setAdapter(languageAdapter);
    }

    /**
     * Displays a dialog, when no updates were found for languages.
     */
    private void updatesNotFoundDialog() {
        final DialogView dialogView = new DialogView();
        // A dialog with a single OK button; its handler dismisses the dialog when the action type
        // is 11.
        dialogView.createDialog(this, (byte) 6, getString(R.string.no_updates_found_label),
                getString(R.string.no_sound_files_updates_found), new DialogHandler() {
                    @Override
                    public void handleDialog(byte dialogType, byte actionType, int... listPosition) {
                        switch (actionType) {
                        case 11:
                            dialogView.dismiss();
                        default:
                            break;
                        }

                    }
                }, null, null, true, BaseActivity.currentActivity.getString(R.string.ok_label));

    }

    /**
     * Starts the downloading of the sound files after actions wre performed.
     */
    public void notifySoundsUpdated() {
        // May be called off the UI thread, so the work is posted there. Each SoundDataParser flag
        // is reset before it is acted on, so the next update check starts clear.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                DisableLoadingIndicator();
                if (SoundDataParser.mustUpdateExistingSoundFilesData) {
                    SoundDataParser.mustUpdateExistingSoundFilesData = false;
                }
                if (SoundDataParser.atLeastOneQueuedSoundFileWasUpdated) {
                    SoundDataParser.atLeastOneQueuedSoundFileWasUpdated = false;

                    // start the thread that downloads sound files
                    if (DownloadActivity.downloadThread == null || !DownloadActivity.downloadThread.isAlive()) {
                        ResourcesDownloadThread.isPaused = false;
                        ResourcesDownloadThread.lastInternetConnectionStartTime = System.currentTimeMillis();
                        DownloadActivity.downloadThread = new ResourcesDownloadThread();
                        DownloadActivity.downloadThread.start();
                    }
                    Intent nextIntent = new Intent(LanguageChooseActivity.this, DownloadStatusesActivity.class);
                    // The extra tells the status screen to close once all sound files are
                    // downloaded; this screen finishes immediately after starting it.
                    nextIntent.putExtra(DownloadStatusesActivity.MUST_FINISH_WHEN_ALL_SOUND_FILES_ARE_DOWNLOADED, true);
                    startActivity(nextIntent);
                    finish();

                } else {
                    updatesNotFoundDialog();
                }
            }
        });
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onBackPressed()
     */
    @Override
    public void onBackPressed() {
        if (mustReloadAllTextLayout) {
            mustReloadAllTextLayout = false;

            // Closes the open activities through BaseActivity and starts PreferencesActivity
            // fresh, so its texts are laid out again.
            destroysActivities(false);
            Intent nextIntent = new Intent(this, PreferencesActivity.class);
            startActivity(nextIntent);
        } else {
            super.onBackPressed();
        }
    }

    /*
     * (non-Javadoc)
     * @see com.zentatec.forevermapngtrial.ui.activity.BaseActivity#backButtonHandler(android.view.View)
     */
    @Override
    public void backButtonHandler(View v) {
        onBackPressed();
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean eventConsumed = true;

        // The menu key is consumed here and nothing happens.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            // the menu key is consumed without action
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back is routed through onBackPressed, so the reload path applies to the hardware key
            // as well.
            onBackPressed();
            eventConsumed = false;
        } else {
            eventConsumed = super.onKeyDown(keyCode, event);
        }
        return eventConsumed;
    }
}
