/*
 * Lets the user write feedback and send it through a mail app. onCreate registers the screen
 * unless a forced exit is pending, and onResume re-reads that flag. The send button in
 * handleItemsClick puts the typed text into an ACTION_SEND intent offered through a chooser.
 */
package com.zentatec.forevermapngtrial.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.zentatec.forevermapngtrial.R;
import com.zentatec.forevermapngtrial.application.ForeverMapApplication;

/**
 * The feedback screen: what the user writes is sent by e-mail to the support address, the same mail as the about page's
 * support link.
 */
public class FeedbackActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feedback_activity);
        // With a forced exit pending, the screen is neither titled nor registered. It finishes if
        // the SD card dialog was already shown, and shows the dialog otherwise.
        if (mustCloseAllActivities) {
            if (sdCardDialogAlreadyShown) {
                finish();
            } else {
                showSDCardMountedDialog();
            }
        } else {
            setActivityTitle(getResources().getString(R.string.feedback_label));
            currentActivity = this;
            addActivity(this, FeedbackActivity.class);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        ForeverMapApplication mapApp = ((ForeverMapApplication) getApplicationContext());
        // Re-read on every resume, so a forced exit set while this screen was in the background is
        // applied on return.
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

    /**
     * Handles the send button: the written feedback goes to a mail app chosen by the user.
     */
    public void handleItemsClick(View view) {
        closeMenuIfOpen(view);
        if (view.getId() == R.id.feedback_send_button) {
            hideKeyboard();
            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("plain/text");
            i.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "support@mapapp.example" });
            i.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.feedback_label));
            // The text is read at click time; an empty field is sent as an empty string body.
            i.putExtra(android.content.Intent.EXTRA_TEXT, ((EditText) findViewById(R.id.edit_feedback)).getText().toString());
            // createChooser asks the user to pick a mail app every time instead of using a default
            // one.
            startActivity(Intent.createChooser(i, getResources().getString(R.string.mail_picker_title)));
        }
    }

    @Override
    protected void onDestroy() {
        removeActivity(FeedbackActivity.class);
        super.onDestroy();
    }
}
