package com.zentatec.forevermapngtrial.ui.activity;

import static host.Lists.texts;
import static host.StubServer.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import com.zentatec.forevermapngtrial.R;
import com.zentatec.ngx.map.SKMapSurfaceView;

import host.App;
import host.StubServer;

import java.util.Arrays;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * A shared geo: link shows its place on the map, closer and with its popup: when it starts the app
 * for the first time, when it is opened while the app runs, and when it starts the app again; a link
 * that names a place has it looked up by that name.
 */
@RunWith(RobolectricTestRunner.class)
public class SharedLinkTest {

    @ClassRule
    public static final StubServer SERVER = new StubServer();

    @Test
    public void aGeoLinkOpensThatPlace() throws Exception {
        MapWorkflowActivity map = App.start(Uri.parse("geo:52.5163,13.3777"));
        assertShows(map, 52.5163, 13.3777);

        App.launch(Uri.parse("geo:48.137154,11.575490"));
        assertSame(map, App.next(MapWorkflowActivity.class));
        assertShows(map, 48.137154, 11.575490);

        // the user quits; a link starts the app again
        map.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.negative_button).performClick();
        assertNull(App.follow());
        App.launch(Uri.parse("geo:48.858370,2.294481"));
        MapWorkflowActivity again = App.next(MapWorkflowActivity.class);
        assertNotSame(map, again);
        assertShows(again, 48.858370, 2.294481);

        // a link that names a place after its zoom: the place is looked up by that name
        App.launch(Uri.parse("geo:0,0?z=15&q=Unter+den+Linden+77"));
        assertSame(again, App.next(MapWorkflowActivity.class));
        App.next(ContactsActivity.class);
        GeneralListActivity found = App.next(GeneralListActivity.class);
        assertEquals(Arrays.asList("Hotel Adlon Kempinski"), texts((ListView) found.findViewById(R.id.list_view), R.id.title));
    }

    private static void assertShows(MapWorkflowActivity map, double latitude, double longitude) throws Exception {
        await(() -> MapWorkflowActivity.poiTapped != null && MapWorkflowActivity.poiTapped.getLatitude() == latitude);
        App.run(200);
        assertEquals(latitude, MapWorkflowActivity.poiTapped.getLatitude(), 1e-6);
        assertEquals(longitude, MapWorkflowActivity.poiTapped.getLongitude(), 1e-6);
        SKMapSurfaceView mapView = map.findViewById(R.id.map_holder);
        assertArrayEquals(new double[] {longitude, latitude}, mapView.getMapCenter(), 1e-6);
        assertEquals(17f, mapView.getZoomLevel(), 0.01f);
        assertEquals(View.VISIBLE, map.findViewById(R.id.overlay_item).getVisibility());
    }
}
