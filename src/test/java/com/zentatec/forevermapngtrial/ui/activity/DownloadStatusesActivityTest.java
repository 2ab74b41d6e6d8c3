/*
 * Runs a voice-pack download against a storage that reports no free room, then reads the download
 * status screen while that download is paused. A language picked in the settings joins the list as
 * queued and is cancelled from its options. The storage is then given room, and the paused
 * download is resumed until installed. State is checked three ways throughout: the
 * SoundFilesGroupDAO state codes, the rows of the status list, and the notification under id 777.
 */
package com.zentatec.forevermapngtrial.ui.activity;

import static host.Lists.row;
import static host.StubServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zentatec.forevermapngtrial.R;
import com.zentatec.forevermapngtrial.application.ForeverMapApplication;
import com.zentatec.forevermapngtrial.database.SoundFilesGroupDAO;

import host.App;
import host.Menu;
import host.StubServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The download status: the voice pack the map's first notice downloads stops paused on a full storage,
 * with its notification; a language chosen meanwhile is queued behind it and cancelled; with room again the paused
 * pack is resumed, comes and is installed, and the notification goes.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadStatusesActivityTest {

    @ClassRule
    public static final StubServer SERVER = new StubServer();

    /** The device's data partition in 4 KB blocks: 8 GB. */
    private static final int BLOCKS = 2 * 1024 * 1024;

    @Test
    public void aPausedDownloadIsResumedAndAQueuedOneCancelled() throws Exception {
        MapWorkflowActivity map = App.start();
        SoundFilesGroupDAO voices = ((ForeverMapApplication) map.getApplication()).getSoundFilesGroupDAO();
        ShadowNotificationManager notifications = shadowOf((NotificationManager) map.getSystemService(Context.NOTIFICATION_SERVICE));
        // Total blocks with zero free and zero available: the storage reports no room at all.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), BLOCKS, 0, 0);
        map.findViewById(R.id.ok_button).performClick();
        // The test waits on the DAO's state code for en_us rather than on the screen, then checks
        // the dialog raised meanwhile.
        await(() -> voices.getSoundFilesGroupByCode("en_us").getState() == 4);
        assertEquals(map.getString(R.string.no_more_space_dialog_message),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();

        DownloadStatusesActivity statuses = Menu.open(map, R.id.menu_bar_item_map_downloads_status, DownloadStatusesActivity.class);
        ListView list = (ListView) statuses.findViewById(R.id.list);
        assertEquals(Arrays.asList("English (US): Paused"), rows(list));
        assertEquals("0%", ((TextView) row(list, "English (US)").findViewById(R.id.subtitle)).getText().toString());
        assertNotNull(notifications.getNotification(777));

        // a language chosen meanwhile is queued behind it, and cancelled
        PreferencesActivity settings = Menu.open(statuses, R.id.menu_bar_item_more_settings, PreferencesActivity.class);
        ListView preferences = (ListView) settings.findViewById(android.R.id.list);
        // The language setting is found by its title text among the preference rows and clicked
        // through the list's item-click handler.
        View language = row(preferences, settings.getString(R.string.pref_language));
        preferences.performItemClick(language, preferences.getPositionForView(language), 0);
        LanguageChooseActivity languages = App.next(LanguageChooseActivity.class);
        row((ListView) languages.findViewById(android.R.id.list), "Deutsch").findViewById(R.id.lang_radio_button).performClick();
        // The negative button is expected to lead back to a DownloadStatusesActivity, whose list
        // is looked up afresh.
        ShadowDialog.getLatestDialog().findViewById(R.id.negative_button).performClick();
        statuses = App.next(DownloadStatusesActivity.class);
        list = (ListView) statuses.findViewById(R.id.list);
        // The queued download is listed above the paused one.
        assertEquals(Arrays.asList("Deutsch: Queued", "English (US): Paused"), rows(list));
        row(list, "Deutsch").findViewById(R.id.labeled_container).performClick();
        // A queued download offers no pause option, only cancel.
        assertEquals(View.GONE, statuses.findViewById(R.id.pause_map_download_option).getVisibility());
        statuses.findViewById(R.id.cancel_map_download_option).performClick();
        assertEquals(Arrays.asList("English (US): Paused"), rows(list));
        // The cancelled language is expected back at state 0 in the DAO.
        assertEquals(0, voices.getSoundFilesGroupByCode("de").getState());

        // with room again, the paused one is resumed, comes and is installed
        ShadowStatFs.registerStats(Environment.getDataDirectory(), BLOCKS, BLOCKS / 2, BLOCKS / 2);
        // The storage now reports half its blocks free and available: 1,048,576 of 2,097,152
        // blocks of 4 KB, about 4 GB.
        row(list, "English (US)").findViewById(R.id.labeled_container).performClick();
        assertEquals(statuses.getString(R.string.resume_download_label),
                ((TextView) statuses.findViewById(R.id.pause_map_download_tv)).getText().toString());
        // For a paused download the pause option resumes it, as the label checked above shows.
        statuses.findViewById(R.id.pause_map_download_option).performClick();
        await(() -> voices.getSoundFilesGroupByCode("en_us").getState() == 3);
        // Waiting on the DAO is not enough for the list: App.run lets the row refresh before it is
        // read.
        App.run(500);
        assertEquals(Arrays.asList("English (US): Installed"), rows(list));
        assertNull(notifications.getNotification(777));
    }

    /** Each download's name and state, as its row shows them. */
    private static List<String> rows(ListView list) {
        // Rows are built first; each entry joins the title and the progress_size text, for example
        // "English (US): Paused".
        shadowOf(list).populateItems();
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.title)).getText() + ": " + ((TextView) row.findViewById(R.id.progress_size)).getText());
        }
        return rows;
    }
}
