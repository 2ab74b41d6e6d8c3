package com.zentatec.forevermapngtrial.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.RectF;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.zentatec.forevermapngtrial.R;
import com.zentatec.forevermapngtrial.application.ForeverMapApplication;

import host.App;
import host.Device;
import host.Maps;
import host.StubServer;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A place's details from its map popup; it becomes a favourite and the route to it is drawn. */
@RunWith(RobolectricTestRunner.class)
public class PoiDetailsTest {

    @ClassRule
    public static final StubServer SERVER = new StubServer();

    @Test
    public void aPlaceIsSavedAndRoutedToFromItsDetails() throws Exception {
        // a German SIM: the distances show in km whether or not the first run geocoded the position
        Device.setSimCountry(RuntimeEnvironment.getApplication(), "de");
        MapWorkflowActivity map = App.start();
        Device.reportPosition(map, 52.5163, 13.3777);
        App.waitFor(() -> BaseActivity.lastUserPosition != null);
        // the Fernsehturm, shown on the map with its popup; the user taps the popup
        App.launch(Uri.parse("geo:52.520817,13.409419"));
        App.next(MapWorkflowActivity.class);
        RectF box = Maps.popup(map);
        Device.tap(map.findViewById(R.id.map_holder), box.right - 2, box.centerY());
        PoiDetailsActivity details = App.next(PoiDetailsActivity.class);
        assertEquals("Panoramastraße 1A", ((TextView) details.findViewById(R.id.poi_name)).getText().toString());
        assertEquals("2.2 km", ((TextView) details.findViewById(R.id.poi_details_distance_measurement)).getText().toString());

        details.findViewById(R.id.poi_details_favourite_button).performClick();
        assertEquals(View.VISIBLE, details.findViewById(R.id.favorit_indicator).getVisibility());
        assertTrue(((ForeverMapApplication) map.getApplication()).isFavorite(details.getPoi()));

        // the route from the position to the place: the map draws it with its length
        details.findViewById(R.id.show_route_button).performClick();
        App.follow();
        TextView length = map.findViewById(R.id.route_distance_textview);
        App.waitFor(() -> length.getText().toString().endsWith("km"));
        assertEquals("2.2 km", length.getText().toString());
    }
}
