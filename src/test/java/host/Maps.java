package host;

import android.app.Activity;
import android.graphics.RectF;
import android.view.View;
import android.widget.TextView;

import com.zentatec.forevermapngtrial.R;
import com.zentatec.forevermapngtrial.application.ForeverMapApplication;
import com.zentatec.forevermapngtrial.database.MapDAO;
import com.zentatec.forevermapngtrial.http.download.ResourcesDownloadThread;
import com.zentatec.forevermapngtrial.model.DownloadResource;
import com.zentatec.forevermapngtrial.ui.activity.DownloadActivity;
import com.zentatec.forevermapngtrial.ui.activity.DownloadStatusesActivity;
import com.zentatec.forevermapngtrial.ui.activity.MapWorkflowActivity;
import com.zentatec.forevermapngtrial.ui.custom.view.OverlayItem;
import com.zentatec.forevermapngtrial.ui.navigation.NavigationWorkflow;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The maps the device holds: the trial sells none, so a test that needs installed maps has them
 * downloaded and installed as the shop's download control does for a map the user owns: queued,
 * fetched from the map server by the app's download thread, and installed by its install thread.
 * Also the map screen's place popup, as the user sees and taps it.
 */
public final class Maps {

    private Maps() {
    }

    /** Downloads and installs the maps of the given codes (the app is started). */
    public static void install(String... codes) throws Exception {
        MapDAO maps = ((ForeverMapApplication) RuntimeEnvironment.getApplication()).getMapDAO();
        synchronized (DownloadActivity.selectedResources) {
            for (String code : codes) {
                DownloadResource map = maps.getMapByCode(code);
                map.setState((byte) 1);
                map.setDownloadOrder(DownloadActivity.orderingIndex++);
                maps.updateMapState(map);
                DownloadActivity.selectedResources.add(map);
            }
        }
        ResourcesDownloadThread.lastInternetConnectionStartTime = System.currentTimeMillis();
        DownloadActivity.downloadThread = new ResourcesDownloadThread();
        DownloadActivity.downloadThread.start();
        StubServer.await(() -> {
            for (String code : codes) {
                if (maps.getMapByCode(code).getState() != 3) {
                    return false;
                }
            }
            return DownloadActivity.downloadThread == null && DownloadActivity.installThread == null;
        });
    }

    /** Waits for the map screen's place popup to show and draws it: gives where it stands. */
    public static RectF popup(MapWorkflowActivity map) throws Exception {
        OverlayItem popup = map.findViewById(R.id.overlay_item);
        App.waitFor(() -> popup.getVisibility() == View.VISIBLE);
        Device.draw(popup);
        return popup.getBounds();
    }

    /**
     * Navigates to the place of the map's popup from its navigate button (the popup's left end): no
     * voice is installed yet, so the user has it downloaded first. Gives the screen in front then.
     */
    public static Activity navigateFromPopup(MapWorkflowActivity map) throws Exception {
        RectF box = popup(map);
        Device.tap(map.findViewById(R.id.map_holder), box.left + 5, box.centerY());
        App.run(500);
        ShadowDialog.getLatestDialog().findViewById(R.id.negative_button).performClick();
        DownloadStatusesActivity download = App.next(DownloadStatusesActivity.class);
        App.waitFor(download::isFinishing);
        return App.follow();
    }

    /** Navigates to the place of the map's popup (navigateFromPopup) on the first route offered, until driving. */
    public static void driveFirstRoute(MapWorkflowActivity map) throws Exception {
        navigateFromPopup(map);
        View first = map.findViewById(R.id.first_cell);
        App.waitFor(() -> !((TextView) first.findViewById(R.id.distance_text)).getText().toString().isEmpty());
        first.performClick();
        App.waitFor(() -> NavigationWorkflow.NAVIGATION_DRIVE_MODE);
    }
}
