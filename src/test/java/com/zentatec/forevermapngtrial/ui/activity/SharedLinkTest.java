package com.zentatec.forevermapngtrial.ui.activity;

import static host.StubServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.net.Uri;
import android.view.View;

import com.zentatec.forevermapngtrial.R;
import com.zentatec.ngx.map.SKMapSurfaceView;

import host.App;
import host.StubServer;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A shared geo: link, opened while the app runs, shows its place on the map. */
@RunWith(RobolectricTestRunner.class)
public class SharedLinkTest {

    @ClassRule
    public static final StubServer SERVER = new StubServer();

    @Test
    public void aGeoLinkOpensThatPlace() throws Exception {
        MapWorkflowActivity map = App.start();
        App.launch(Uri.parse("geo:52.5163,13.3777"));
        assertSame(map, App.next(MapWorkflowActivity.class));
        await(() -> MapWorkflowActivity.poiTapped != null);
        assertEquals(52.5163, MapWorkflowActivity.poiTapped.getLatitude(), 1e-6);
        assertEquals(13.3777, MapWorkflowActivity.poiTapped.getLongitude(), 1e-6);
        // the map shows the place closer, with its popup
        assertEquals(17f, ((SKMapSurfaceView) map.findViewById(R.id.map_holder)).getZoomLevel(), 0.01f);
        assertEquals(View.VISIBLE, map.findViewById(R.id.overlay_item).getVisibility());
    }
}
