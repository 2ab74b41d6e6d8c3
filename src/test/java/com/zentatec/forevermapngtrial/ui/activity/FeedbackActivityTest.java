/*
 * Opens the feedback screen from the map's menu, types a message, sends it and checks the intent
 * the screen starts: a chooser that wraps a mail intent to the support address with the message as
 * its text.
 */
package com.zentatec.forevermapngtrial.ui.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.zentatec.forevermapngtrial.R;

import host.App;
import host.Menu;
import host.StubServer;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The feedback screen of the menu mails what the user writes to the support address. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {

    @ClassRule
    public static final StubServer SERVER = new StubServer();

    @Test
    public void theWrittenFeedbackIsMailedToSupport() throws Exception {
        MapWorkflowActivity map = App.start();
        FeedbackActivity feedback = Menu.open(map, R.id.menu_bar_item_more_feedback, FeedbackActivity.class);
        ((EditText) feedback.findViewById(R.id.edit_feedback)).setText("The voice comes too late at roundabouts");
        feedback.findViewById(R.id.feedback_send_button).performClick();

        // The activity's shadow records the started intent, and the chooser carries the real send
        // intent in its EXTRA_INTENT extra, read next.
        Intent chooser = shadowOf(feedback).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // The recipients must be exactly one address, given as an array as EXTRA_EMAIL requires.
        assertArrayEquals(new String[] { "support@mapapp.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("The voice comes too late at roundabouts", mail.getStringExtra(Intent.EXTRA_TEXT));
    }
}
