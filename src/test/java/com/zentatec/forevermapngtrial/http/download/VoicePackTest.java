/*
 * Drives the voice-pack settings against the stub services: choosing Deutsch starts a download
 * that the download status screen shows, and once that screen closes the test checks the unzipped
 * files, the removed zip, the group state and the cleared notification. It then reopens the
 * language list, asks for updates (none), switches back to English (US) and deletes the German
 * pack from the trash icon. The helpers find rows by their text, open the language screen through
 * the settings menu, and poll the latest dialog's message.
 */
package com.zentatec.forevermapngtrial.http.download;

import static host.Lists.row;
import static host.StubServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zentatec.forevermapngtrial.R;
import com.zentatec.forevermapngtrial.application.ApplicationPreferences;
import com.zentatec.forevermapngtrial.application.ForeverMapApplication;
import com.zentatec.forevermapngtrial.ui.activity.DownloadStatusesActivity;
import com.zentatec.forevermapngtrial.ui.activity.LanguageChooseActivity;
import com.zentatec.forevermapngtrial.ui.activity.MapWorkflowActivity;
import com.zentatec.forevermapngtrial.ui.activity.PreferencesActivity;
import com.zentatec.forevermapngtrial.util.ForeverMapUtils;

import host.App;
import host.Menu;
import host.StubServer;

import java.io.File;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Voice packs: a language chosen in the settings has its pack downloaded from the voice server, shown in the
 * download status while it comes, unzipped into the advisor folder and used; an installed pack other than the
 * chosen one can be deleted.
 */
@RunWith(RobolectricTestRunner.class)
public class VoicePackTest {

    /**
     * JUnit applies this class rule once around the class's tests; its stubs answer the app's
     * outside requests, the voice downloads included.
     */
    @ClassRule
    public static final StubServer SERVER = new StubServer();

    @Test
    public void aChosenLanguagesPackIsDownloadedInstalledAndLaterDeleted() throws Exception {
        MapWorkflowActivity map = App.start();
        ForeverMapApplication app = (ForeverMapApplication) map.getApplication();
        ApplicationPreferences prefs = app.getApplicationPreferences();
        LanguageChooseActivity languages = openLanguages(map);

        // Deutsch has no pack on the device yet: the app asks to download it
        tap(row((ListView) languages.findViewById(android.R.id.list), "Deutsch"));
        // The tap stores the language code at once, before the download dialog is answered.
        assertEquals("de", prefs.getStringPreference("selectedLanguage"));
        // Here the negative button is the one that accepts the download, since the download status
        // screen follows it.
        ShadowDialog.getLatestDialog().findViewById(R.id.negative_button).performClick();
        DownloadStatusesActivity statuses = App.next(DownloadStatusesActivity.class);
        ListView downloads = (ListView) statuses.findViewById(R.id.list);
        assertEquals("Deutsch", text(row(downloads, "Deutsch"), R.id.title));

        // The status screen finishing is taken as the end of download and install; the checks
        // below read its list after that.
        await(() -> statuses.isFinishing());
        // The group's state reads 3 once installed and 0 after the delete at the end.
        assertEquals(3, app.getSoundFilesGroupDAO().getSoundFilesGroupByCode("de").getState());
        assertEquals(statuses.getString(R.string.install_state), text(row(downloads, "Deutsch"), R.id.progress_size));
        File pack = new File(ForeverMapUtils.getAdvisorFolderPath(map), "de");
        assertTrue(new File(pack, "advisor_configfiles/general_config.adv").isFile());
        assertTrue(new File(pack, ".sound_files/you_have_reached_your_destination.mp3").isFile());
        // The downloaded archive is gone once its files are unzipped into the pack folder.
        assertFalse(new File(pack, "de.zip").exists());
        // the download's notification is gone
        assertTrue(shadowOf((NotificationManager) map.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());

        // the voice server has no newer packs
        Activity back = App.follow();
        // The language screen is reopened from whatever screen App.follow returns after the status
        // screen closed.
        languages = openLanguages(back);
        languages.findViewById(R.id.update_lang_button).performClick();
        String noUpdates = languages.getString(R.string.no_sound_files_updates_found);
        // The update check answers later with a dialog; dialogMessage gives null until a showing
        // dialog has a message view, so the poll never throws.
        await(() -> noUpdates.equals(dialogMessage()));
        assertEquals(noUpdates, dialogMessage());
        ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();

        // back to English (US), without its pack; then the German pack is deleted
        tap(row((ListView) languages.findViewById(android.R.id.list), "English (US)"));
        // Switching to a language without its pack asks first; the positive button here keeps
        // English (US) without downloading.
        ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
        assertEquals("en_us", prefs.getStringPreference("selectedLanguage"));
        // The delete button shows a trash icon on rows whose pack can be deleted; Deutsch
        // qualifies because it is installed and no longer chosen.
        languages.findViewById(R.id.delete_lang_button).performClick();
        View germanRow = row((ListView) languages.findViewById(android.R.id.list), "Deutsch");
        assertEquals(View.VISIBLE, germanRow.findViewById(R.id.lang_trash_image).getVisibility());
        germanRow.findViewById(R.id.lang_trash_image).performClick();
        // The negative button here confirms the delete.
        ShadowDialog.getLatestDialog().findViewById(R.id.negative_button).performClick();
        // The pack folder is removed asynchronously, so the test waits for it to disappear.
        await(() -> !pack.exists());
        assertFalse(pack.exists());
        assertEquals(0, app.getSoundFilesGroupDAO().getSoundFilesGroupByCode("de").getState());
    }

    /**
     * Opens the settings from the menu, clicks the row labelled with the language preference's
     * title and returns the language screen that click started.
     */
    private static LanguageChooseActivity openLanguages(Activity screen) throws Exception {
        PreferencesActivity settings = Menu.open(screen, R.id.menu_bar_item_more_settings, PreferencesActivity.class);
        ListView list = (ListView) settings.findViewById(android.R.id.list);
        View language = row(list, settings.getString(R.string.pref_language));
        // The click needs the row's position in the list, taken from the view found by its text;
        // the id passed is 0.
        list.performItemClick(language, list.getPositionForView(language), 0);
        return App.next(LanguageChooseActivity.class);
    }

    /**
     * Returns null when there is no dialog, it is not showing or it has no message view, so it can
     * be polled while the app is still working.
     */
    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.message) != null
                ? ((TextView) dialog.findViewById(R.id.message)).getText().toString() : null;
    }

    private static void tap(View row) {
        // Taps the row's radio button rather than the row, since the button is what carries the
        // choice.
        row.findViewById(R.id.lang_radio_button).performClick();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
