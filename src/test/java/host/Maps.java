package host;

import com.zentatec.forevermapngtrial.application.ForeverMapApplication;
import com.zentatec.forevermapngtrial.database.MapDAO;
import com.zentatec.forevermapngtrial.http.download.ResourcesDownloadThread;
import com.zentatec.forevermapngtrial.model.DownloadResource;
import com.zentatec.forevermapngtrial.ui.activity.DownloadActivity;

import org.robolectric.RuntimeEnvironment;

/**
 * The maps the device holds: the trial sells none, so a test that needs installed maps has them
 * downloaded and installed as the shop's download control does for a map the user owns: queued,
 * fetched from the map server by the app's download thread, and installed by its install thread.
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
}
