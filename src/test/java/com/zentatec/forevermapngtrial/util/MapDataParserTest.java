package com.zentatec.forevermapngtrial.util;

import static host.StubServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import com.zentatec.forevermapngtrial.R;
import com.zentatec.forevermapngtrial.application.ApplicationPreferences;
import com.zentatec.forevermapngtrial.application.ForeverMapApplication;
import com.zentatec.forevermapngtrial.database.MapDAO;
import com.zentatec.forevermapngtrial.ui.activity.MapWorkflowActivity;

import host.App;
import host.StubServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Map data updates: a start finds that the map server has newer maps than the device; the update screen
 * offers them, the newer Maps.xml replaces the list of maps, the engine moves to the new version, and the voice
 * pack is downloaded again for it.
 */
@RunWith(RobolectricTestRunner.class)
public class MapDataParserTest {

    @ClassRule
    public static final StubServer SERVER = new StubServer();

    @Test
    public void aStartFindsNewerMapsAndTheUpdateReplacesThem() throws Exception {
        MapWorkflowActivity map = App.start();
        ForeverMapApplication app = (ForeverMapApplication) map.getApplication();
        ApplicationPreferences prefs = app.getApplicationPreferences();
        // the user leaves the app
        map.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.negative_button).performClick();
        assertNull(App.follow());
        // the device's maps are those of the release before the server's (December 2013)
        File version = new File(ForeverMapUtils.getFirstMapsFolderPath(map), ForeverMapUtils.ANDROID_MAPS_VERSION_FILE_NAME);
        Files.write(version.toPath(), "20131201\n".getBytes(StandardCharsets.UTF_8));
        prefs.setPreference("mapVersion", 20131201);
        prefs.savePreferences();

        // the next start offers the update
        App.launch(null);
        MapWorkflowActivity updated = App.next(MapWorkflowActivity.class);
        await(() -> updated.findViewById(R.id.right_button) != null);
        assertEquals(updated.getString(R.string.application_update_title),
                ((TextView) updated.findViewById(R.id.updates_title)).getText().toString());
        updated.findViewById(R.id.right_button).performClick();
        String ready = updated.getString(R.string.new_maps_version_ready_to_use);
        await(() -> ready.equals(dialogMessage()));
        assertEquals(ready, dialogMessage());
        ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();

        assertEquals(20140601, prefs.getIntPreference("mapVersion"));
        assertEquals("20140601", new String(Files.readAllBytes(version.toPath()), StandardCharsets.UTF_8).trim());
        String saved = new String(Files.readAllBytes(new File(ForeverMapUtils.getMapsXmlPath(updated)).toPath()),
                StandardCharsets.UTF_8);
        assertTrue(saved.contains("<version>20140601</version>"));
        MapDAO mapDao = app.getMapDAO();
        assertEquals("package/DE.skm", mapDao.getMapByCode("DE").getPath());
        assertEquals("package/textures/DE.txg", mapDao.getMapByCode("DE").getTexturesBigFilePath());
        assertEquals("USNY", mapDao.getStatesForRegion("USNE").get(0).getCode());
        // the voice pack of the app's language comes again for the new maps
        await(() -> app.getSoundFilesGroupDAO().getSoundFilesGroupByCode("en_us").getState() == 3);
        assertEquals(3, app.getSoundFilesGroupDAO().getSoundFilesGroupByCode("en_us").getState());
    }

    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.message) != null
                ? ((TextView) dialog.findViewById(R.id.message)).getText().toString() : null;
    }
}
