package com.zentatec.forevermapngtrial.ui.activity;

import static host.StubServer.await;
import static org.junit.Assert.assertEquals;

import com.zentatec.forevermapngtrial.R;
import com.zentatec.ngx.SKPosition;
import com.zentatec.ngx.map.SKMapSurfaceView;

import host.App;
import host.Device;
import host.StubServer;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The device's position reaches the map: GPS, LocationManager, the location service, the map. */
@RunWith(RobolectricTestRunner.class)
public class MapPositionTest {

    @ClassRule
    public static final StubServer SERVER = new StubServer();

    @Test
    public void aGpsPositionIsShownOnTheMap() throws Exception {
        MapWorkflowActivity map = App.start();
        // the GPS reports a position; the map's location service hands it on
        Device.reportPosition(map, 52.5163, 13.3777);
        await(() -> BaseActivity.lastUserPosition != null && BaseActivity.lastUserPosition.getLatitude() == 52.5163);
        SKPosition shown = ((SKMapSurfaceView) map.findViewById(R.id.map_holder)).getCurrentGPSPosition(false);
        assertEquals(52.5163, shown.getLatitude(), 1e-6);
        assertEquals(13.3777, shown.getLongitude(), 1e-6);
    }
}
