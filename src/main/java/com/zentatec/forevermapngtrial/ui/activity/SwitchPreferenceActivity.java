/*
 * Shows one on/off preference screen whose content is picked by the "switchScreen" intent extra,
 * and the FCD screen is the only one that fills in title, switch state and linked text. onCreate
 * either finishes or shows the SD card dialog when an exit is pending, or else registers the
 * activity and initializes its views. onResume re-reads the "forcedExit" preference to repeat that
 * check. Clicking the switch writes its state to "FCDEnabled" and saves, and the OK button
 * finishes.
 */
package com.zentatec.forevermapngtrial.ui.activity;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.zentatec.forevermapngtrial.R;
import com.zentatec.forevermapngtrial.application.ApplicationPreferences;
import com.zentatec.forevermapngtrial.application.ForeverMapApplication;
import com.zentatec.forevermapngtrial.ui.custom.view.CustomSwitch;

public class SwitchPreferenceActivity extends BaseActivity {

    public static final int FCD_SCREEN = 1;

    private CustomSwitch onOffSwitch;

    private ApplicationPreferences prefs;

    private int screen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.custom_switch_preference_activity);

        // When an exit is pending, the activity is not registered or initialized, so prefs stays
        // unset here until onResume assigns it.
        if (mustCloseAllActivities) {
            if (sdCardDialogAlreadyShown) {
                finish();
            } else {
                showSDCardMountedDialog();
            }
        } else {
            currentActivity = this;
            BaseActivity.addActivity(this, SwitchPreferenceActivity.class);
            showBackButton(true);
            prefs = ((ForeverMapApplication) getApplicationContext()).getApplicationPreferences();

            initialize();
        }
    }

    /**
     * Initialize the elements
     */
    private void initialize() {
        onOffSwitch = (CustomSwitch) findViewById(R.id.on_off_switch);
        TextView switchActivityTitle = (TextView) findViewById(R.id.switch_activity_title);
        TextView switchPreferenceText = (TextView) findViewById(R.id.switch_preference_text);

        // getExtras() must be non-null. A missing "switchScreen" key reads as 0, which matches no
        // case and leaves the views at their layout defaults.
        screen = getIntent().getExtras().getInt("switchScreen");

        switch (screen) {
        case FCD_SCREEN:
            switchActivityTitle.setSelected(true);
            switchActivityTitle.setText(R.string.fcd_disclaimer_title);
            onOffSwitch.setChecked(prefs.getBooleanPreference("FCDEnabled"));
            // Html.fromHtml together with LinkMovementMethod makes any links in the text tappable.
            switchPreferenceText.setText(Html.fromHtml(getResources().getString(R.string.activate_fcd_text)));
            switchPreferenceText.setMovementMethod(LinkMovementMethod.getInstance());
            break;

        default:
            break;
        }
    }

    @Override
    protected void onResume() {
        // prefs is fetched before super.onResume so the forcedExit check below has a reference
        // even when onCreate skipped initialize.
        ForeverMapApplication mapApp = (ForeverMapApplication) getApplicationContext();
        prefs = mapApp.getApplicationPreferences();
        super.onResume();
        mustCloseAllActivities = prefs.getBooleanPreference("forcedExit");
        if (mustCloseAllActivities) {
            if (sdCardDialogAlreadyShown) {
                finish();
            } else {
                showSDCardMountedDialog();
            }
        }
        startDownloadStatusesActivityWhenFromNotification();
    }

    /**
     * Handling clicks on buttons in SwitchPreferenceActivity
     * 
     * @param view
     *            the view that was clicked
     */
    public void handleItemsClick(View view) {
        switch (view.getId()) {
        case R.id.on_off_switch:
            if (screen == FCD_SCREEN) {
                // On any other screen the switch state is not stored, though preferences are still
                // saved.
                prefs.setPreference("FCDEnabled", onOffSwitch.isChecked());
            }
            prefs.savePreferences();
            break;
        case R.id.ok_button:
            finish();
            break;
        default:
            break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean consumed;
        // The menu key is swallowed. Back triggers onBackPressed yet returns false, so the event
        // is reported as unconsumed.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            consumed = true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
            consumed = false;
        } else {
            consumed = super.onKeyDown(keyCode, event);
        }
        return consumed;
    }

}
