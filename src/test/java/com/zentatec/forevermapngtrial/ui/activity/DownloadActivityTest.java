package com.zentatec.forevermapngtrial.ui.activity;

import static host.StubServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zentatec.forevermapngtrial.R;
import com.zentatec.forevermapngtrial.application.ApplicationPreferences;
import com.zentatec.forevermapngtrial.application.ForeverMapApplication;
import com.zentatec.forevermapngtrial.database.MapDAO;
import com.zentatec.forevermapngtrial.model.DownloadResource;
import com.zentatec.forevermapngtrial.util.MapDataParser;

import host.StubServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Job 29: the maps shop lists a continent's countries from the maps catalogue; a map that must be bought stays
 * unpaid, while the user's free map is queued for download and shows among the downloads.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadActivityTest {

    @ClassRule
    public static final StubServer SERVER = new StubServer();

    @Test
    public void aContinentsFreeMapIsQueuedAndShowsAmongTheDownloadsWhileAMapToBuyStaysUnpaid() throws Exception {
        DownloadActivity shop = openEurope();
        ListView list = (ListView) shop.findViewById(R.id.list);
        assertEquals(Arrays.asList("France", "Germany"), titles(list));

        // France must be bought: the store answers unpaid and nothing is queued
        row(list, "France").findViewById(R.id.labeled_container).performClick();
        assertEquals(shop.getString(R.string.purchase_error_message), ShadowToast.getTextOfLatestToast());
        DownloadResource france = ((ForeverMapApplication) shop.getApplication()).getMapDAO().getMapByCode("FR");
        assertEquals(5, france.getState());
        assertFalse(DownloadActivity.selectedResources.contains(france));

        // the free map's download control queues it; once queued, it opens the downloads
        row(list, "Germany").findViewById(R.id.labeled_container).performClick();
        row(list, "Germany").findViewById(R.id.labeled_container).performClick();
        DownloadStatusesActivity statuses = Robolectric.buildActivity(DownloadStatusesActivity.class,
                shadowOf(shop).getNextStartedActivity()).setup().get();
        assertEquals(Arrays.asList("Germany"), titles((ListView) statuses.findViewById(R.id.list)));

        // the download and install threads are done before the next test
        await(() -> DownloadActivity.downloadThread == null && DownloadActivity.installThread == null);
    }

    /**
     * Opens the shop as the roaming screen and the upgrade prompts of the searches do, and goes to Download maps,
     * Continents, Europe. The maps catalogue is loaded and Germany is the user's free map, as after the first run.
     */
    private static DownloadActivity openEurope() throws Exception {
        ForeverMapApplication app = (ForeverMapApplication) RuntimeEnvironment.getApplication();
        ApplicationPreferences prefs = app.getApplicationPreferences();
        prefs.setPreference("chosenStoragePath", app.getFilesDir().getPath());
        prefs.setPreference("freeMapCode", "DE");
        prefs.savePreferences();
        // the language the start takes from the device, and the maps catalogue it loads
        app.setSelectedLanguage("en");
        BaseActivity.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        new MapDataParser(true, -1, false, false).parse();
        MapDAO mapDao = app.getMapDAO();
        DownloadResource freeMap = mapDao.getMapByCode("DE");
        freeMap.setState((byte) 0);
        mapDao.updateMapState(freeMap);

        app.setDownloadEntryPoint(BaseActivity.UPGRADES_POINT);
        DownloadActivity shop = Robolectric.buildActivity(DownloadActivity.class,
                new Intent(app, DownloadActivity.class)).setup().get();
        shop.findViewById(R.id.first_button_layout).performClick();
        shop.findViewById(R.id.first_button_layout).performClick();
        row((ListView) shop.findViewById(R.id.list), "Europe").findViewById(R.id.main_container).performClick();
        return shop;
    }

    private static List<String> titles(ListView list) {
        shadowOf(list).populateItems();
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    private static View row(ListView list, String title) {
        List<String> titles = titles(list);
        return list.getChildAt(titles.indexOf(title));
    }
}
