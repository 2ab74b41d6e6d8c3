/*
 * Shows the audio output settings screen, where the user picks automatic, Bluetooth or device
 * output and can play a test advice. onCreate loads the preference items, checks that the test
 * sound file exists, wires the test click and picks the highlighted layout for the stored
 * "audioOutput" value. The radio handler writes that same preference as the string form of one of
 * the three ID constants. onResume reapplies the fullscreen, keep-screen-on, screen-capture and
 * hardware volume settings each time the screen returns, and onPause detaches the shake listener
 * again.
 */
package com.zentatec.forevermapngtrial.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RadioButton;
import android.widget.Toast;

import com.zentatec.forevermapngtrial.R;
import com.zentatec.forevermapngtrial.application.ApplicationPreferences;
import com.zentatec.forevermapngtrial.application.ForeverMapApplication;
import com.zentatec.forevermapngtrial.audio.AdvicePlayer;
import com.zentatec.forevermapngtrial.audio.AndroidAudioPlayer;
import com.zentatec.forevermapngtrial.util.ForeverMapUtils;
import com.zentatec.forevermapngtrial.util.ShakeListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioOutputPreferenceActivity extends PreferencesBaseActivity {

    /**
     * Token of the advice played by the test item; it is also turned into the file path checked in
     * onCreate.
     */
    public static final String AUDIO_TEST_ADVICE = "you_have_reached_your_destination";

    /**
     * The three IDs are stored as decimal strings under the "audioOutput" preference by
     * audioButtonsHandler, e.g. Bluetooth is saved as "1".
     */
    public static final int AUDIO_OUTPUT_AUTO_PREF_ID = 0;

    public static final int AUDIO_OUTPUT_BLUETOOTH_PREF_ID = 1;

    public static final int AUDIO_OUTPUT_DEVICE_PREF_ID = 2;

    private Preference listenExamplePref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before any view is created so the preference screen is built with it.
        setTheme(R.style.settings_preferences);
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.layout.element_preferences_audio_output);
        setContentView(R.layout.preferences_audio_output_activity);
        setActivityTitle(this.getResources().getString(R.string.audio_output_preference_label));
        currentActivity = this;
        BaseActivity.currentActivity = this;
        BaseActivity.addActivity(this, AudioOutputPreferenceActivity.class);

        showBackButton(true);
        // listenExamplePref must be found before the next two calls, which both use it.
        listenExamplePref = findPreference("testAudioOutputMode");
        setListenToAnExampleClickListener();
        checkForExistingTestSoundFile();
        initViewPrefs();
    }

    /**
     * Opens the test advice file and closes it at once, only to see whether it exists. A missing
     * file turns the test item's summary into a warning, while other I/O errors are only printed.
     */
    private void checkForExistingTestSoundFile() {
        FileInputStream fis;
        try {
            fis = new FileInputStream(new File(AdvicePlayer.getInstance().attachFullResourcePathToToken(AUDIO_TEST_ADVICE)));
            fis.close();
        } catch (FileNotFoundException e) {
            listenExamplePref.setSummary(getResources().getString(R.string.audio_output_mode_test_summary_warning));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void setListenToAnExampleClickListener() {
        listenExamplePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                try {
                    // A status of zero shows the no-sound-files message and plays nothing.
                    // Otherwise the advice plays only when the player is idle, so a tap during
                    // playback is ignored.
                    byte soundFilesStatus = ForeverMapUtils.getCurrentSoundFilesStatus();
                    if (soundFilesStatus == 0) {
                        Toast.makeText(currentActivity, getResources().getString(R.string.no_sound_files_for_selected_language), Toast.LENGTH_LONG).show();
                        return true;
                    } else if (!AdvicePlayer.getInstance().isBusy()) {
                        AdvicePlayer.getInstance().playAdvice(new String[]{AUDIO_TEST_ADVICE}, 0);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Returning true marks the click as handled in every branch.
                return true;
            }
        });

    }

    private void initViewPrefs() {
        // All three items start with their off layout, then one is switched on. The stored value
        // is compared with the first and second entries of audio_output_values, and any other
        // value selects the device item.
        Preference autoOutputMode = findPreference("autoAudioOutputMode");
        autoOutputMode.setLayoutResource(R.layout.element_audio_output_mode_item_auto_off);
        Preference bluetoothOutputMode = findPreference("bluetoothAudioOutputMode");
        bluetoothOutputMode.setLayoutResource(R.layout.element_audio_output_mode_item_bluetooth_off);
        Preference deviceOutputMode = findPreference("deviceAudioOutputMode");
        deviceOutputMode.setLayoutResource(R.layout.element_audio_output_mode_item_device_off);
        String audioOutputPref = ((ForeverMapApplication) BaseActivity.currentActivity.getApplicationContext()).getApplicationPreferences().getStringPreference(
                "audioOutput");
        if (audioOutputPref.equals(getResources().getStringArray(R.array.audio_output_values)[0])) {
            autoOutputMode.setLayoutResource(R.layout.element_audio_output_mode_item_auto_on);
        } else if (audioOutputPref.equals(getResources().getStringArray(R.array.audio_output_values)[1])) {
            bluetoothOutputMode.setLayoutResource(R.layout.element_audio_output_mode_item_bluetooth_on);
        } else {
            deviceOutputMode.setLayoutResource(R.layout.element_audio_output_mode_item_device_on);
        }
    }

    /**
     * Reached from both the radio rows and the buttons themselves. A click checks that button,
     * unchecks the other two and saves the matching ID at once. Hardware volume handling is
     * re-enabled after any click, including on a view not listed here.
     */
    public void audioButtonsHandler(View view) {
        RadioButton radioAuto = (RadioButton) findViewById(R.id.audio_auto_radio_button);
        RadioButton radioBluetooth = (RadioButton) findViewById(R.id.audio_bluetooth_radio_button);
        RadioButton radioDevice = (RadioButton) findViewById(R.id.audio_device_radio_button);
        switch (view.getId()) {
            case R.id.audio_auto_radio_layout:
            case R.id.audio_auto_radio_button:
                radioAuto.setChecked(true);
                radioBluetooth.setChecked(false);
                radioDevice.setChecked(false);
                preferences.setPreference("audioOutput", Integer.toString(AUDIO_OUTPUT_AUTO_PREF_ID));
                preferences.savePreferences();
                break;
            case R.id.audio_bluetooth_radio_layout:
            case R.id.audio_bluetooth_radio_button:
                radioBluetooth.setChecked(true);
                radioAuto.setChecked(false);
                radioDevice.setChecked(false);
                preferences.setPreference("audioOutput", Integer.toString(AUDIO_OUTPUT_BLUETOOTH_PREF_ID));
                preferences.savePreferences();
                break;
            case R.id.audio_device_radio_layout:
            case R.id.audio_device_radio_button:
                radioDevice.setChecked(true);
                radioBluetooth.setChecked(false);
                radioAuto.setChecked(false);
                preferences.setPreference("audioOutput", Integer.toString(AUDIO_OUTPUT_DEVICE_PREF_ID));
                preferences.savePreferences();
                break;
        }
        AndroidAudioPlayer.enableVolumeAdjustmentFromHardKeys(currentActivity);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ForeverMapApplication app = (ForeverMapApplication) getApplicationContext();
        ApplicationPreferences appPrefs = app.getApplicationPreferences();
        // A forced exit skips all window setup. The activity either finishes, when the SD card
        // dialog was already shown, or shows that dialog itself.
        mustCloseAllActivities = appPrefs.getBooleanPreference("forcedExit");
        if (!mustCloseAllActivities) {
            initializeMenuBar();
            // Each flag is added or cleared explicitly, so a setting changed while the screen was
            // away takes effect on return; e.g. "displayFullscreen" false clears FLAG_FULLSCREEN.
            if (!preferences.getBooleanPreference("displayFullscreen")) {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } else {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
            if (!preferences.getBooleanPreference("allowScreenTimeout")) {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
            if (!preferences.getBooleanPreference("allowScreenCaptures")) {
                // The shake listener is attached to this activity only while "allowScreenCaptures"
                // is true; onPause always detaches it.
                ShakeListener.getInstance().detachActivity();
            } else {
                ShakeListener.getInstance().attachActivity(this);
            }
            AndroidAudioPlayer.enableVolumeAdjustmentFromHardKeys(currentActivity);
        } else {
            if (BaseActivity.sdCardDialogAlreadyShown) {
                finish();
            } else {
                showSDCardMountedDialog();
            }
        }
        // Checked after either branch. A launch from a notification consumes this one-shot flag,
        // saves it as removed, closes this screen and opens the download statuses screen instead.
        if (appPrefs.getBooleanPreference("startedFromNotification")) {
            appPrefs.removePreference("startedFromNotification");
            appPrefs.savePreferences();
            finish();
            startActivity(new Intent(BaseActivity.currentActivity, DownloadStatusesActivity.class));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        ShakeListener.getInstance().detachActivity();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys set the player's muted state (true for up, false for down) and then still
        // fall through to the default handling. The menu key is consumed, so no menu opens.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            ((com.zentatec.forevermapngtrial.audio.AndroidAudioPlayer)AndroidAudioPlayer.getInstance()).adjustMutedState(true);
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            ((com.zentatec.forevermapngtrial.audio.AndroidAudioPlayer)AndroidAudioPlayer.getInstance()).adjustMutedState(false);
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            // disallow menu
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back is handled by onBackPressed and then reported as not consumed.
            onBackPressed();
            return false;
        }

        return super.onKeyDown(keyCode, event);
    }
}
