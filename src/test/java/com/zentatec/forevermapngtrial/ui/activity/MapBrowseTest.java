package com.zentatec.forevermapngtrial.ui.activity;

import static host.StubServer.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.zentatec.forevermapngtrial.R;
import com.zentatec.forevermapngtrial.application.ForeverMapApplication;
import com.zentatec.ngx.map.SKMapSurfaceView;

import host.App;
import host.Device;
import host.Maps;
import host.StubServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCanvas;

/**
 * Browsing the map: the zoom buttons, the position button's follower mode, a finger dragging the
 * map, a long press that drops a pin with the address found there, a tap beside it and on it; with a
 * map installed, a tap on one of its places, on empty map and on places lying together.
 */
@RunWith(RobolectricTestRunner.class)
public class MapBrowseTest {

    @ClassRule
    public static final StubServer SERVER = new StubServer();

    @Test
    public void zoomFollowDragAndDropAPin() throws Exception {
        MapWorkflowActivity map = App.start();
        // the notice about anonymous position data
        map.findViewById(R.id.ok_button).performClick();
        SKMapSurfaceView mapView = map.findViewById(R.id.map_holder);
        View screen = map.getWindow().getDecorView();
        View popup = map.findViewById(R.id.overlay_item);

        float zoom = mapView.getZoomLevel();
        map.findViewById(R.id.zoom_in_button).performClick();
        assertEquals(zoom + 1, mapView.getZoomLevel(), 0.01f);

        // the map follows the device's position
        Device.reportPosition(map, 52.5163, 13.3777);
        await(() -> BaseActivity.lastUserPosition != null);
        map.findViewById(R.id.position_me_layout).performClick();
        assertEquals(1, ((ForeverMapApplication) map.getApplication()).getMapMode());
        assertArrayEquals(new double[] {13.3777, 52.5163}, mapView.getMapCenter(), 1e-6);
        assertEquals(16f, mapView.getZoomLevel(), 0.01f);

        // a finger drags the map: the place under it moves with it, and the map no longer follows
        double[] grabbed = mapView.screenToGPS(250, 300);
        drag(screen, 250, 300, 150, 350);
        assertArrayEquals(grabbed, mapView.screenToGPS(150, 350), 1e-6);
        assertEquals(0, ((ForeverMapApplication) map.getApplication()).getMapMode());

        // a long press beside the Hotel Adlon drops a pin; its popup shows what is found there
        double[] adlon = mapView.gpsToScreen(13.380210, 52.515948);
        press(screen, (float) adlon[0], (float) adlon[1], 1000);
        await(() -> popup.getVisibility() == View.VISIBLE);
        assertEquals(Arrays.asList("Hotel Adlon Kempinski", "Unter den Linden 77"), texts(popup));

        // a tap beside it closes the popup, a tap on the pin opens it again
        press(screen, (float) adlon[0] - 100, (float) adlon[1] - 100, 50);
        App.run(500);
        assertEquals(View.GONE, popup.getVisibility());
        press(screen, (float) adlon[0], (float) adlon[1], 50);
        await(() -> popup.getVisibility() == View.VISIBLE);
        assertEquals(Arrays.asList("Hotel Adlon Kempinski", "Unter den Linden 77"), texts(popup));

        // in Munich with the German map: a tap on a place of the map shows its popup, one on empty map none
        Maps.install("DE");
        Device.reportPosition(map, 48.1310, 11.5810);
        await(() -> BaseActivity.lastUserPosition.getLatitude() == 48.1310);
        map.findViewById(R.id.position_me_layout).performClick();
        double[] museum = mapView.gpsToScreen(11.583385, 48.129885);
        Device.tap(mapView, (float) museum[0], (float) museum[1]);
        await(() -> MapWorkflowActivity.poiTapped.getName().equals("Deutsches Museum"));
        assertEquals(Arrays.asList("Deutsches Museum", "Museumsinsel "), texts(popup));
        Device.tap(mapView, (float) museum[0] - 200, (float) museum[1] - 150);
        App.run(500);
        assertEquals(View.GONE, popup.getVisibility());

        // zoomed out, the Marienplatz and the Hofbräuhaus lie together: a tap there lists both above the
        // map and shows the first one's popup at its place
        for (int i = 0; i < 3; i++) {
            map.findViewById(R.id.zoom_out_button).performClick();
        }
        double[] marienplatz = mapView.gpsToScreen(11.575490, 48.137154);
        double[] hofbraeuhaus = mapView.gpsToScreen(11.579800, 48.137600);
        Device.tap(mapView, (float) (marienplatz[0] + hofbraeuhaus[0]) / 2,
                (float) (marienplatz[1] + hofbraeuhaus[1]) / 2);
        View list = map.findViewById(R.id.top_horizontal_list);
        await(() -> list.getVisibility() == View.VISIBLE);
        assertEquals(Arrays.asList("Marienplatz", "Hofbräuhaus"), texts(list));
        assertEquals(marienplatz[0], Maps.popup(map).centerX(), 1);
        assertEquals(Arrays.asList("Marienplatz", "Marienplatz "), texts(popup));
    }

    /** A finger drags from one point to another, the map drawing its frames meanwhile. */
    private static void drag(View screen, float fromX, float fromY, float toX, float toY) throws Exception {
        long down = SystemClock.uptimeMillis();
        screen.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        for (int step = 1; step <= 5; step++) {
            App.run(50);
            screen.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    fromX + (toX - fromX) * step / 5, fromY + (toY - fromY) * step / 5, 0));
        }
        App.run(100);
        screen.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, toX, toY, 0));
        App.run(100);
    }

    /** A finger touches a point for the given time. */
    private static void press(View screen, float x, float y, long millis) throws Exception {
        long down = SystemClock.uptimeMillis();
        screen.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        App.run(millis);
        screen.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The texts the view draws. */
    private static List<String> texts(View view) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(view.getRootView().getWidth(), view.getRootView().getHeight(),
                Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        ShadowCanvas drawn = shadowOf(canvas);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < drawn.getTextHistoryCount(); i++) {
            texts.add(drawn.getDrawnTextEvent(i).text);
        }
        return texts;
    }
}
