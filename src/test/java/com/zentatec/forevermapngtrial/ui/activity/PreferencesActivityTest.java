/*
 * Opens the settings from the map and changes four kinds of preference: a check box, a choice from
 * a list sub-screen, the audio output screen and an on/off switch screen. After each change the
 * test reads ApplicationPreferences to check the key it is stored under. Between the steps it
 * checks that the settings screen in front again is the same instance. It then returns to the map
 * and checks that the zoom buttons are hidden and that the map renderer's style field changes.
 * That private field is read through ReflectionHelpers, so renaming it in MapRenderer breaks this
 * test.
 */
package com.zentatec.forevermapngtrial.ui.activity;

import static host.Lists.row;
import static host.StubServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zentatec.forevermapngtrial.R;
import com.zentatec.forevermapngtrial.application.ApplicationPreferences;
import com.zentatec.forevermapngtrial.application.ForeverMapApplication;
import com.zentatec.ngx.MapRenderer;
import com.zentatec.ngx.map.SKMapSurfaceView;

import host.App;
import host.Menu;
import host.StubServer;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * The settings: a check box, a list sub-screen, the audio output screen and the switch screen each store
 * their choice; back on the map, the map shows it.
 */
@RunWith(RobolectricTestRunner.class)
public class PreferencesActivityTest {

    /**
     * A class rule, so one stub server is set up around the whole class rather than around each
     * test method.
     */
    @ClassRule
    public static final StubServer SERVER = new StubServer();

    @Test
    public void settingsAreStoredAndTheMapAppliesThem() throws Exception {
        MapWorkflowActivity map = App.start();
        ApplicationPreferences prefs = ((ForeverMapApplication) map.getApplication()).getApplicationPreferences();
        // This is the baseline. Without it, the GONE check at the end would not show that the
        // setting changed anything.
        assertEquals(View.VISIBLE, map.findViewById(R.id.zoom_buttons_container).getVisibility());
        PreferencesActivity settings = Menu.open(map, R.id.menu_bar_item_more_settings, PreferencesActivity.class);
        ListView list = (ListView) settings.findViewById(android.R.id.list);

        tap(list, "Zoom buttons");
        // The zoom buttons start visible, so the tap on the check box row must have turned the
        // stored flag to false.
        assertFalse(prefs.getBooleanPreference("zoomButtons"));

        tap(list, "Map style");
        CustomPreferenceListActivity styles = App.next(CustomPreferenceListActivity.class);
        // The Night row is found by its text, and its radio button is what selects it.
        row((ListView) styles.findViewById(android.R.id.list), "Night").findViewById(R.id.lang_radio_button).performClick();
        // the map takes the style, and switches to it when it draws again
        MapRenderer renderer = ((SKMapSurfaceView) map.findViewById(R.id.map_holder)).getMapRenderer();
        // The renderer takes the night file name at once, while the settings are still open. It is
        // read again after the return to the map.
        assertEquals("nightstyle.json", ReflectionHelpers.getField(renderer, "currentMapStyleFileName"));
        assertSame(settings, App.follow());
        // The list stores the string "1" under its key. The summary checked next shows the title
        // instead.
        assertEquals("1", prefs.getStringPreference("mapStyles"));
        assertEquals("Night", summary(list, "Map style"));

        tap(list, "Audio output");
        AudioOutputPreferenceActivity audio = App.next(AudioOutputPreferenceActivity.class);
        audio.findViewById(R.id.audio_device_radio_button).performClick();
        // The back press is what leaves the audio screen. The stored value is checked only after
        // it.
        audio.onBackPressed();
        assertSame(settings, App.follow());
        assertEquals("2", prefs.getStringPreference("audioOutput"));

        tap(list, "Help improve the maps");
        SwitchPreferenceActivity fcd = App.next(SwitchPreferenceActivity.class);
        fcd.findViewById(R.id.on_off_switch).performClick();
        // On the switch screen, the switch alone is not enough: the OK button closes it, and the
        // false flag is checked only after that.
        fcd.findViewById(R.id.ok_button).performClick();
        assertSame(settings, App.follow());
        assertFalse(prefs.getBooleanPreference("FCDEnabled"));

        // back on the map
        assertSame(map, Menu.open(settings, R.id.menu_bar_item_map, MapWorkflowActivity.class));
        assertEquals(View.GONE, map.findViewById(R.id.zoom_buttons_container).getVisibility());
        // This is polled, because per the comment above the switch happens only when the map draws
        // again after it resumes.
        await(() -> "".equals(ReflectionHelpers.getField(renderer, "currentMapStyleFileName")));
        assertEquals("", ReflectionHelpers.getField(renderer, "currentMapStyleFileName"));
    }

    /**
     * Clicks the row through performItemClick with its adapter position and id, so the list's
     * item-click handling runs as for a real tap.
     */
    private static void tap(ListView list, String title) {
        View row = row(list, title);
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }

    /**
     * Reads the summary line under the row with the given title. The row must be laid out for
     * findViewById to reach it.
     */
    private static String summary(ListView list, String title) {
        return ((TextView) row(list, title).findViewById(android.R.id.summary)).getText().toString();
    }
}
