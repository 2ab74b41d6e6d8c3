/*
 * Seeds two device contacts, one with an address and one with empty fields, opens the contacts
 * list from the Navigate menu and checks that only the addressed contact is listed. Tapping it
 * geocodes the address on the stub server. Tapping the one place found returns to the running map,
 * where starting the navigation raises a dialog, and the shows helper searches that dialog's view
 * tree for the voice-pack download text.
 */
package com.zentatec.forevermapngtrial.ui.activity;

import static host.Lists.row;
import static host.Lists.texts;
import static host.StubServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zentatec.forevermapngtrial.R;

import host.App;
import host.DeviceContacts;
import host.Maps;
import host.Menu;
import host.StubServer;

import java.util.Arrays;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The contacts from the Navigate menu: the contacts with a postal address listed (one without
 * is left out), one's address found by the server's one-line geocoding, and the navigation to the
 * place found begun on the map.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

    @ClassRule
    public static final StubServer SERVER = new StubServer();

    @Test
    public void aContactsAddressIsFoundAndNavigatedTo() throws Exception {
        MapWorkflowActivity map = App.start();
        Maps.install("DE");
        // Each array holds name, street, city and country; the second contact's address parts are
        // all empty.
        DeviceContacts.addresses(new String[] {"Anna Schmidt", "Unter den Linden 77", "Berlin", "Germany"},
                new String[] {"Ben Weber", "", "", ""});
        NavigateActivity navigate = Menu.open(map, R.id.menu_bar_item_navigate, NavigateActivity.class);
        navigate.findViewById(R.id.navigate_contacts_layout).performClick();
        ContactsActivity contacts = App.next(ContactsActivity.class);
        ListView list = (ListView) contacts.findViewById(R.id.list_view_contacts);
        await(() -> !texts(list, R.id.title).isEmpty());
        assertEquals(Arrays.asList("Anna Schmidt"), texts(list, R.id.title));
        // The subtitle joins street, city and country with bare commas.
        assertEquals(Arrays.asList("Unter den Linden 77,Berlin,Germany"), texts(list, R.id.subtitle));
        row(list, R.id.title, "Anna Schmidt").findViewById(R.id.container).performClick();

        GeneralListActivity results = App.next(GeneralListActivity.class);
        ListView found = (ListView) results.findViewById(R.id.list_view);
        assertEquals(Arrays.asList("Hotel Adlon Kempinski"), texts(found, R.id.title));
        row(found, R.id.title, "Hotel Adlon Kempinski").findViewById(R.id.container).performClick();
        assertEquals(map, App.next(MapWorkflowActivity.class));
        // the navigation to it begins: the map first offers the voice pack, which the device lacks
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), map.getString(R.string.download_sound_files_label)));
    }

    /**
     * Depth-first search of the view tree for a TextView whose text equals the given one exactly.
     * The loop ends at once for a view that is not a ViewGroup, and the first match returns true
     * up through every level.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }
}
