package com.zentatec.forevermapngtrial.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Process;
import android.widget.TextView;

import com.zentatec.forevermapngtrial.R;
import com.zentatec.forevermapngtrial.application.ApplicationPreferences;
import com.zentatec.forevermapngtrial.application.ForeverMapApplication;
import com.zentatec.forevermapngtrial.ui.activity.ErrorActivity;

import host.App;
import host.StubServer;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

/**
 * The app crashes on its splash screen after the storage card with its data was removed: a dialog
 * says the app must close, and Exit ends it.
 */
@RunWith(RobolectricTestRunner.class)
public class CrashExitDialogTest {

    @ClassRule
    public static final StubServer SERVER = new StubServer();

    @Test
    public void aCrashAfterTheCardWasRemovedDuringTheSplashShowsTheExitDialog() throws Exception {
        Activity splash = App.launch(null);
        ApplicationPreferences prefs = ((ForeverMapApplication) splash.getApplication()).getApplicationPreferences();
        // the app's data lies on the card (see SdCardRemovedTest), which is removed while the splash shows
        prefs.setPreference("chosenStoragePath", "/mnt/extSdCard/Android/data/" + splash.getPackageName() + "/files");
        prefs.savePreferences();
        splash.sendBroadcast(new Intent(Intent.ACTION_MEDIA_REMOVED, Uri.parse("file:///mnt/extSdCard")));
        App.run(100);

        // one of the app's threads fails
        Thread work = new Thread(() -> {
            throw new IllegalStateException("the data is gone");
        });
        work.start();
        work.join();

        App.next(ErrorActivity.class);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Storage not available", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        dialog.findViewById(R.id.positive_button).performClick();
        assertTrue(splash.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
