package com.zentatec.forevermapngtrial.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.zentatec.forevermapngtrial.R;
import com.zentatec.forevermapngtrial.application.ApplicationPreferences;
import com.zentatec.forevermapngtrial.application.ForeverMapApplication;
import com.zentatec.forevermapngtrial.ui.activity.MapWorkflowActivity;
import com.zentatec.forevermapngtrial.ui.activity.NavigateActivity;

import host.App;
import host.Menu;
import host.StubServer;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The storage card that holds the app's data is removed while the app runs: the next screen says
 * the app must close, and Exit closes every screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SdCardRemovedTest {

    @ClassRule
    public static final StubServer SERVER = new StubServer();

    @Test
    public void theAppClosesWhenItsStorageCardIsRemoved() throws Exception {
        MapWorkflowActivity map = App.start();
        ApplicationPreferences prefs = ((ForeverMapApplication) map.getApplication()).getApplicationPreferences();
        // the app's data lies on the card (the first run puts it there when the internal memory is
        // full; this device's memory has room, and the app finds no card in it)
        prefs.setPreference("chosenStoragePath", "/mnt/extSdCard/Android/data/" + map.getPackageName() + "/files");
        prefs.savePreferences();

        map.sendBroadcast(new Intent(Intent.ACTION_MEDIA_REMOVED, Uri.parse("file:///mnt/extSdCard")));
        App.run(100);
        assertTrue(prefs.getBooleanPreference("forcedExit"));

        NavigateActivity navigate = Menu.open(map, R.id.menu_bar_item_navigate, NavigateActivity.class);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Storage not available", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        dialog.findViewById(R.id.positive_button).performClick();
        assertTrue(navigate.isFinishing());
        assertTrue(map.isFinishing());
    }
}
