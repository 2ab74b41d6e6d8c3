package com.zentatec.forevermapngtrial.http.sync;

import static host.StubServer.await;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.AsyncTask;

import com.zentatec.forevermapngtrial.R;
import com.zentatec.forevermapngtrial.ui.activity.BaseActivity;

import host.StubServer;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Confirming a mobile speed camera (the drive screen offers it for mobile cameras, which the trial
 * can't buy): the confirmation of a camera the server doesn't know fails, and the driver is told so.
 */
@RunWith(RobolectricTestRunner.class)
public class SendSpeedcamReportTaskTest {

    @ClassRule
    public static final StubServer SERVER = new StubServer();

    @Test
    public void confirmingAnUnknownCameraFails() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BaseActivity.currentActivity = activity;
        SendSpeedcamReportTask task = new SendSpeedcamReportTask(false, 0, 0, 0, 0, (byte) 0, 0, 4242, (byte) 1, 0);
        task.execute();
        await(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        assertEquals(activity.getString(R.string.speedcam_confirmation_failed), ShadowToast.getTextOfLatestToast());
    }
}
