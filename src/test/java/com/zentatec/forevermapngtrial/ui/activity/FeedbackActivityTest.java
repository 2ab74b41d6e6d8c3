package com.zentatec.forevermapngtrial.ui.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.zentatec.forevermapngtrial.R;
import com.zentatec.forevermapngtrial.application.ApplicationPreferences;
import com.zentatec.forevermapngtrial.application.ForeverMapApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 34: the feedback screen of the menu mails what the user writes to the support address. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {

    @Test
    public void theWrittenFeedbackIsMailedToSupport() {
        ForeverMapApplication app = (ForeverMapApplication) RuntimeEnvironment.getApplication();
        // the storage the first run chose
        ApplicationPreferences prefs = app.getApplicationPreferences();
        prefs.setPreference("chosenStoragePath", app.getFilesDir().getPath());
        prefs.savePreferences();

        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class,
                new Intent(app, FeedbackActivity.class)).setup().get();
        ((EditText) feedback.findViewById(R.id.edit_feedback)).setText("The voice comes too late at roundabouts");
        feedback.findViewById(R.id.feedback_send_button).performClick();

        Intent chooser = shadowOf(feedback).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] { "support@mapapp.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("The voice comes too late at roundabouts", mail.getStringExtra(Intent.EXTRA_TEXT));
    }
}
