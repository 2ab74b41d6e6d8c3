package com.zentatec.forevermapngtrial.ui.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.view.View;
import android.widget.TextView;

import com.zentatec.forevermapngtrial.R;
import com.zentatec.forevermapngtrial.ui.activity.BaseActivity;
import com.zentatec.forevermapngtrial.ui.activity.DownloadStatusesActivity;
import com.zentatec.forevermapngtrial.ui.activity.MapWorkflowActivity;

import host.App;
import host.Device;
import host.StubServer;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Free drive from the menu (no trial check), the voice downloaded first: the drive screen
 * shows the speed, and the fixed speed camera the map fetched at its start is signalled
 * once it is within the alert radius.
 */
@RunWith(RobolectricTestRunner.class)
public class FreeDriveTest {

    @ClassRule
    public static final StubServer SERVER = new StubServer();

    @Test
    public void theSpeedAndASpeedCameraAheadShow() throws Exception {
        MapWorkflowActivity map = App.start();
        // 1.7 km south of the fixed camera on Wilhelmstraße
        Device.reportPosition(map, 52.4990, 13.3820);
        App.waitFor(() -> BaseActivity.lastUserPosition != null);
        map.findViewById(R.id.menu_bar_button).performClick();
        App.run(500);
        map.findViewById(R.id.menu_bar_item_free_drive).performClick();
        App.run(500);
        ShadowDialog.getLatestDialog().findViewById(R.id.negative_button).performClick();
        DownloadStatusesActivity download = App.next(DownloadStatusesActivity.class);
        App.waitFor(download::isFinishing);
        assertSame(map, App.follow());
        App.waitFor(() -> NavigationWorkflow.FREE_DRIVE_MODE && NavigationWorkflow.DRIVE_MODE);

        // the drive screen: the speed, no camera near
        View speedCam = map.findViewById(R.id.navigation_speedcam_panel);
        View speed = map.findViewById(R.id.navigation_free_drive_current_speed_panel);
        drive(map, 52.4991, 13.3820, speed);
        assertEquals("0", ((TextView) map.findViewById(R.id.free_drive_current_speed_text)).getText().toString());
        assertEquals(View.GONE, speedCam.getVisibility());
        // on Wilhelmstraße, 350 m before the camera
        drive(map, 52.5112, 13.3826, speedCam);
    }

    /** The GPS's fixes at a position, one a second as on a device, until the view shows. */
    private static void drive(MapWorkflowActivity map, double latitude, double longitude, View shown) throws Exception {
        for (int fix = 0; fix < 20 && shown.getVisibility() != View.VISIBLE; fix++) {
            Device.reportPosition(map, latitude, longitude);
            App.run(1000);
        }
        assertEquals(View.VISIBLE, shown.getVisibility());
    }
}
