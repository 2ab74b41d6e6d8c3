package com.zentatec.forevermapngtrial.ui.activity;

import static host.StubServer.await;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.zentatec.forevermapngtrial.R;

import host.App;
import host.StubServer;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The coordinate search, from the search hub: degrees, minutes and seconds typed keep their
 * seconds through the decimal format and back; decimal coordinates typed (a latitude beyond 90° is
 * refused), the point shown on the map under its coordinates.
 */
@RunWith(RobolectricTestRunner.class)
public class CoordinateSearchTest {

    @ClassRule
    public static final StubServer SERVER = new StubServer();

    @Test
    public void decimalCoordinatesTypedAreShownOnTheMap() throws Exception {
        MapWorkflowActivity map = App.start();
        map.findViewById(R.id.menu_quick_search_button).performClick();
        App.next(UnifiedSearchActivity.class).findViewById(R.id.coordinates_layout).performClick();
        CoordinateSearchActivity search = App.next(CoordinateSearchActivity.class);
        View fields = search.findViewById(R.id.view_flipper_portrait);
        // 37°46'31" typed, shown in decimal, and back to degrees, minutes and seconds unchanged
        View dms = fields.findViewById(R.id.latitude_picker);
        field(dms, R.id.grade_picker).setText("37");
        field(dms, R.id.minute_picker).setText("46");
        field(dms, R.id.second_picker).setText("31");
        search.findViewById(R.id.button_1field).performClick();
        EditText latitude = (EditText) fields.findViewById(R.id.latitude_picker_1field).findViewById(R.id.coordinate_textview);
        EditText longitude = (EditText) fields.findViewById(R.id.longitude_picker_1field).findViewById(R.id.coordinate_textview);
        assertEquals("37.775277°", latitude.getText().toString());
        search.findViewById(R.id.button_3field).performClick();
        assertEquals("31\"", field(dms, R.id.second_picker).getText().toString());
        search.findViewById(R.id.button_1field).performClick();

        String before = latitude.getText().toString();
        type(latitude, "95.5");
        assertEquals(before, latitude.getText().toString());
        type(latitude, "52.520008");
        type(longitude, "-13.404954");
        assertEquals("52.520008°", latitude.getText().toString());
        assertEquals("W", ((Button) fields.findViewById(R.id.longitude_picker_1field)
                .findViewById(R.id.orientation_button)).getText().toString());
        search.findViewById(R.id.show_result_button).performClick();

        assertEquals(map, App.next(MapWorkflowActivity.class));
        await(() -> MapWorkflowActivity.poiTapped != null);
        assertEquals("52.520008°N 13.404954°W", MapWorkflowActivity.poiTapped.getName());
        assertEquals(52.520008, MapWorkflowActivity.poiTapped.getLatitude(), 1e-6);
        assertEquals(-13.404954, MapWorkflowActivity.poiTapped.getLongitude(), 1e-6);
        assertEquals(View.VISIBLE, map.findViewById(R.id.overlay_item).getVisibility());
    }

    /** The number field of a degrees, minutes or seconds picker. */
    private static EditText field(View picker, int id) {
        ViewGroup numbers = (ViewGroup) picker.findViewById(id);
        return (EditText) numbers.getChildAt(1);
    }

    /** The user selects the number in the field (the degree sign stays) and types over it. */
    private static void type(EditText field, String text) {
        field.getText().replace(0, field.length() - 1, text);
    }
}
