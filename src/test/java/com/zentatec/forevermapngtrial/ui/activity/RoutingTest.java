package com.zentatec.forevermapngtrial.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.graphics.RectF;
import android.view.View;
import android.widget.TextView;

import com.zentatec.forevermapngtrial.R;
import com.zentatec.forevermapngtrial.application.ForeverMapApplication;
import com.zentatec.ngx.map.SKMapSurfaceView;

import host.App;
import host.Device;
import host.Maps;
import host.Menu;
import host.StubServer;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A route planned from the menu, by bicycle, from the current position to a place picked on
 * the map: the map draws it with its length and the time it takes by bicycle, and offers no
 * navigation for it.
 */
@RunWith(RobolectricTestRunner.class)
public class RoutingTest {

    @ClassRule
    public static final StubServer SERVER = new StubServer();

    @Test
    public void aBicycleRouteToAPlacePickedOnTheMap() throws Exception {
        // a German SIM: the distances show in km whether or not the first run geocoded the position
        Device.setSimCountry(RuntimeEnvironment.getApplication(), "de");
        MapWorkflowActivity map = App.start();
        Device.reportPosition(map, 52.5163, 13.3777);
        App.waitFor(() -> BaseActivity.lastUserPosition != null);
        RoutingActivity routing = Menu.open(map, R.id.menu_bar_item_functions_route, RoutingActivity.class);

        // from here, by bicycle, to a place on the map
        routing.findViewById(R.id.dropdown_button).performClick();
        routing.findViewById(R.id.route_type_bicycle).performClick();
        routing.findViewById(R.id.endpoint_row).performClick();
        routing.findViewById(R.id.routing_position_select_expanded).findViewById(R.id.from_map_button).performClick();
        assertSame(map, App.follow());

        // the Pergamonmuseum, pressed on the map, then its popup tapped
        SKMapSurfaceView surface = map.findViewById(R.id.map_holder);
        double[] museum = surface.gpsToScreen(13.396950, 52.521183);
        Device.press(surface, (float) museum[0], (float) museum[1]);
        RectF box = Maps.popup(map);
        Device.tap(surface, box.right - 2, box.centerY());

        TextView length = map.findViewById(R.id.route_distance_textview);
        App.waitFor(() -> length.getText().toString().endsWith("km"));
        assertEquals("1.4 km", length.getText().toString());
        // 1.4 km at 15 km/h
        assertEquals("00:05", ((TextView) map.findViewById(R.id.route_time_textview)).getText().toString());
        assertEquals(View.GONE, map.findViewById(R.id.start_navigation).getVisibility());
        assertEquals(RoutingActivity.BICYCLE_ROUTE_TYPE, ((ForeverMapApplication) map.getApplication())
                .getApplicationPreferences().getIntPreference("routingType"));
    }
}
