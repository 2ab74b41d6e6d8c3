package com.zentatec.forevermapngtrial.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.zentatec.forevermapngtrial.application.ApplicationPreferences;
import com.zentatec.forevermapngtrial.application.ForeverMapApplication;
import com.zentatec.forevermapngtrial.database.MapDAO;
import com.zentatec.forevermapngtrial.model.DownloadResource;
import com.zentatec.forevermapngtrial.ui.activity.BaseActivity;

import host.StubServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Map data update: the newer Maps.xml is fetched from the map server and replaces the list of maps. */
@RunWith(RobolectricTestRunner.class)
public class MapDataParserTest {

    @ClassRule
    public static final StubServer SERVER = new StubServer();

    @Rule
    public final TemporaryFolder storage = new TemporaryFolder();

    @Test
    public void aNewerMapsXmlFromTheServerReplacesTheListOfMaps() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BaseActivity.currentActivity = activity;
        ForeverMapApplication mapApp = (ForeverMapApplication) activity.getApplication();
        ApplicationPreferences prefs = mapApp.getApplicationPreferences();
        prefs.setPreference("mapStoragePath", storage.getRoot().getPath());
        prefs.setPreference("chosenStoragePath", storage.getRoot().getPath());
        // the maps on the device are older than those on the server
        prefs.setPreference("mapVersion", 20131201);
        prefs.savePreferences();

        new MapDataParser(false, 20140601, false, false).parse();

        assertTrue(MapDataParser.allOperationsAreFinished);
        String saved = new String(Files.readAllBytes(new File(ForeverMapUtils.getMapsXmlPath(activity)).toPath()),
                StandardCharsets.UTF_8);
        assertTrue(saved.contains("<version>20140601</version>"));
        MapDAO mapDao = mapApp.getMapDAO();
        mapDao.updateMapsTablesAfterMapsUpdate();
        DownloadResource germany = mapDao.getMapByCode("DE");
        assertEquals("package/DE.skm", germany.getPath());
        assertEquals("package/textures/DE.txg", germany.getTexturesBigFilePath());
        List<DownloadResource> northEast = mapDao.getStatesForRegion("USNE");
        assertEquals("USNY", northEast.get(0).getCode());
    }
}
