package com.zentatec.forevermapngtrial.http.download;

import static host.StubServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;

import com.zentatec.forevermapngtrial.application.ApplicationPreferences;
import com.zentatec.forevermapngtrial.application.ForeverMapApplication;
import com.zentatec.forevermapngtrial.model.DownloadResource;
import com.zentatec.forevermapngtrial.ui.activity.BaseActivity;
import com.zentatec.forevermapngtrial.ui.activity.DownloadActivity;
import com.zentatec.forevermapngtrial.util.ForeverMapUtils;
import com.zentatec.forevermapngtrial.util.SoundDataParser;

import host.StubServer;

import java.io.File;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

/** Voice packs: the server's list is read, a pack is downloaded, unzipped and checked as the app does. */
@RunWith(RobolectricTestRunner.class)
public class VoicePackTest {

    @ClassRule
    public static final StubServer SERVER = new StubServer();

    @Test
    public void aVoicePackIsDownloadedAndInstalled() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BaseActivity.currentActivity = activity;
        ForeverMapApplication mapApp = (ForeverMapApplication) activity.getApplication();
        ApplicationPreferences prefs = mapApp.getApplicationPreferences();
        // the maps and voices on internal storage, with room for them
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000);
        prefs.setPreference("mapStoragePath", activity.getFilesDir().getPath());
        prefs.setPreference("chosenStoragePath", activity.getFilesDir().getPath());
        prefs.savePreferences();

        new SoundDataParser(false, false).parse();
        DownloadResource german = mapApp.getSoundFilesGroupDAO().getSoundFilesGroupByCode("de");
        assertEquals("Deutsch", german.getLanguageName());
        german.setState((byte) 1);
        synchronized (DownloadActivity.selectedResources) {
            DownloadActivity.selectedResources.add(german);
        }
        DownloadActivity.downloadThread = new ResourcesDownloadThread();
        DownloadActivity.downloadThread.start();

        await(() -> german.getState() == 3);
        assertEquals(3, german.getState());
        File sounds = new File(ForeverMapUtils.getAdvisorFolderPath(activity), "de/.sound_files");
        assertTrue(new File(sounds, "you_have_reached_your_destination.mp3").isFile());
    }
}
