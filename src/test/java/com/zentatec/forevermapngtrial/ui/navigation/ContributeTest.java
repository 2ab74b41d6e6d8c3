/*
 * Drives a route and sends three contributions during it: a map bug report, a fixed speed camera
 * and a rating on arrival. Each is checked twice, through the toast the app shows and through the
 * stub server's request log. The setup reports a start position, opens a geo link to the
 * destination, starts the first route and then moves the driver along it. The contribution menu is
 * reopened each time from a tap on the map. Lists are chosen by their visible title text, not by
 * position.
 */
package com.zentatec.forevermapngtrial.ui.navigation;

import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.zentatec.forevermapngtrial.R;
import com.zentatec.forevermapngtrial.ui.activity.BaseActivity;
import com.zentatec.forevermapngtrial.ui.activity.MapWorkflowActivity;

import host.App;
import host.Device;
import host.Maps;
import host.StubServer;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * While navigating, the driver reports a map bug and a fixed speed camera from the drive
 * screen's "contribute" menu, and rates the route on arrival; each reaches its server.
 */
@RunWith(RobolectricTestRunner.class)
public class ContributeTest {

    @ClassRule
    public static final StubServer SERVER = new StubServer();

    /** Taps the row of the list that shows the title, once the list shows it. */
    private static void choose(MapWorkflowActivity map, int listId, String title) throws Exception {
        // Looks for a row each time the wait retries, because the list fills or changes after the
        // previous tap.
        ListView list = map.findViewById(listId);
        // A one-slot array so the lambda can hand the found row back.
        View[] row = new View[1];
        App.waitFor(() -> {
            for (int i = 0; i < list.getChildCount() && row[0] == null; i++) {
                TextView shown = list.getChildAt(i).findViewById(R.id.title);
                // Matching only the start of the title lets a short label match a longer row text;
                // hidden rows are skipped.
                if (shown.isShown() && shown.getText().toString().startsWith(title)) {
                    row[0] = list.getChildAt(i);
                }
            }
            return row[0] != null;
        });
        row[0].findViewById(R.id.container).performClick();
    }

    private static void contribute(MapWorkflowActivity map) throws Exception {
        // A tap at 160,300 on the map brings up the drive screen's options; the wait below lasts
        // until the contribute entry exists.
        Device.tap(map.findViewById(R.id.map_holder), 160, 300);
        App.waitFor(() -> map.findViewById(R.id.navigation_contribute_option_text) != null);
        map.findViewById(R.id.navigation_contribute_option_text).performClick();
    }

    /**
     * True when a log line names the host and then the method and path start, and also holds a 200
     * status.
     */
    private static boolean received(String host, String request) {
        for (String line : SERVER.requests()) {
            if (line.startsWith(host + " \"" + request) && line.contains("\" 200 ")) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void aMapBugAndASpeedCameraAreReportedAndTheRouteRated() throws Exception {
        MapWorkflowActivity map = App.start();
        Device.reportPosition(map, 52.5163, 13.3777);
        App.waitFor(() -> BaseActivity.lastUserPosition != null);
        App.launch(Uri.parse("geo:52.520817,13.409419"));
        App.next(MapWorkflowActivity.class);
        // The route must be running before contributing, since the contribute option belongs to
        // the drive screen.
        Maps.driveFirstRoute(map);
        Device.reportPosition(map, 52.5180, 13.3930);

        // a map bug: the street has a wrong name
        contribute(map);
        choose(map, R.id.list_view_report_opts, map.getString(R.string.report_map_bug));
        choose(map, R.id.list_view_report_opts, "Wrong street name");
        // Text is entered only after the feedback panel shows, so the field is the one in use.
        App.waitFor(() -> map.findViewById(R.id.navigation_report_screen_feedback).getVisibility() == View.VISIBLE);
        ((EditText) map.findViewById(R.id.edit_feedback)).setText("Unter den Linden is named Unter der Linde");
        map.findViewById(R.id.navigation_send_feedback_button).performClick();
        // The thanks toast is taken as the sign the report finished, so the request log is read
        // only afterwards.
        App.waitFor(() -> map.getString(R.string.navigation_report_thanks).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(received("tor.mapvendor.example", "POST /tor/bugs/report?"));

        // a fixed speed camera, 50 km/h
        contribute(map);
        choose(map, R.id.list_view_report_opts, map.getString(R.string.report_static_speedcam));
        choose(map, R.id.list_view_report_opts, map.getString(R.string.speedcam_type_speed));
        // Choosing the 50 row sends the camera; no further button press follows.
        choose(map, R.id.list_view_report_speeds_opts, "50");
        App.waitFor(() -> map.getString(R.string.speedcam_reported_successfully).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(received("direct.blitzer.de", "POST /iphone_put.php?"));

        // arrived: four stars for the route
        Device.reportPosition(map, 52.520817, 13.409419);
        App.waitFor(() -> map.findViewById(R.id.post_navigation_screen).getVisibility() == View.VISIBLE);
        ((RatingBar) map.findViewById(R.id.navigation_rating_bar)).setRating(4);
        App.waitFor(() -> map.getString(R.string.thanks_for_rating).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(received("tor.mapvendor.example", "GET /tor/rating?command=routeRating&routeRating=4.0&"));
    }
}
