package com.zentatec.forevermapngtrial.database;

import static host.StubServer.await;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.AsyncTask;

import com.zentatec.forevermapngtrial.R;
import com.zentatec.forevermapngtrial.application.ApplicationPreferences;
import com.zentatec.forevermapngtrial.application.ForeverMapApplication;
import com.zentatec.forevermapngtrial.http.sync.SendSpeedcamReportTask;
import com.zentatec.forevermapngtrial.model.SpeedCam;
import com.zentatec.forevermapngtrial.ui.activity.BaseActivity;
import com.zentatec.forevermapngtrial.util.ForeverMapUtils;
import com.zentatec.ngx.poitracker.SKTrackablePOI;

import host.StubServer;

import java.util.Map;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Speed cameras: the fixed cameras' database is fetched and queried; reports and confirmations go over https. */
@RunWith(RobolectricTestRunner.class)
public class SpeedCamsTest {

    @ClassRule
    public static final StubServer SERVER = new StubServer();

    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        BaseActivity.currentActivity = activity;
    }

    @Test
    public void theFixedCamerasAreFetchedAndOneIsFoundNearAPosition() throws Exception {
        ApplicationPreferences prefs = ((ForeverMapApplication) activity.getApplication()).getApplicationPreferences();
        ForeverMapUtils.requestSpeedCamsManually(activity, false);
        await(() -> prefs.getLongPreference("lastStaticSpeedcamsUpdate") != 0);

        Map<Integer, SKTrackablePOI> cams = SpeedCamDAO.getAllSpeedCamsInRadius(52.5143, 13.3835, 100, false);
        assertEquals(1, cams.size());
        SpeedCam cam = (SpeedCam) cams.values().iterator().next();
        assertEquals("Wilhelmstraße", cam.getStreet());
        assertEquals("50", cam.getSpd());
    }

    private void send(SendSpeedcamReportTask task) throws Exception {
        task.execute();
        await(() -> task.getStatus() == AsyncTask.Status.FINISHED);
    }

    @Test
    public void aReportedMobileCameraIsAcknowledged() throws Exception {
        send(new SendSpeedcamReportTask(true, 52.5, 13.35, 30, 0, (byte) 0, 5, 0, (byte) 0, 0));
        assertEquals(activity.getString(R.string.speedcam_reported_successfully), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void confirmingAnUnknownCameraFails() throws Exception {
        send(new SendSpeedcamReportTask(false, 0, 0, 0, 0, (byte) 0, 0, 4242, (byte) 1, 0));
        assertEquals(activity.getString(R.string.speedcam_confirmation_failed), ShadowToast.getTextOfLatestToast());
    }
}
