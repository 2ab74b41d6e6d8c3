/*
 * Registers a mail activity for plain-text sends, reports a position and shares it from the share
 * screen. The link is then pulled out of the text of the send intent. The navigate menu's home
 * entry, with no home saved, opens the same share screen. There its bottom button stores the
 * position as home, which is read back from the preferences. Last, the link is launched as a URI
 * and the map is checked to show the shared position with its street address.
 */
package com.zentatec.forevermapngtrial.ui.activity;

import static host.StubServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.TextView;

import com.zentatec.forevermapngtrial.R;
import com.zentatec.forevermapngtrial.application.ForeverMapApplication;
import com.zentatec.forevermapngtrial.model.Place;

import host.App;
import host.Device;
import host.Menu;
import host.StubServer;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The user shares where he is: the link sent opens that place in the app; the same screen
 * saves his position as his home.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {

    @ClassRule
    public static final StubServer SERVER = new StubServer();

    @Test
    public void theSharedLinkOpensThePlaceAndHomeIsSaved() throws Exception {
        MapWorkflowActivity map = App.start();
        // the device has a mail app, and stands in front of the Brandenburger Tor
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "com.example.mail";
        mail.activityInfo.name = "com.example.mail.Compose";
        // Registers the mail component for a send intent of this action and type, so the package
        // manager resolves such intents to it.
        shadowOf(map.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), mail);
        Device.reportPosition(map, 52.516275, 13.377704);
        await(() -> BaseActivity.lastUserPosition != null);

        ShareActivity share = Menu.open(map, R.id.menu_bar_item_share_location, ShareActivity.class);
        TextView position = share.findViewById(R.id.selected_position_text_view);
        // The position's name is filled in some time after the screen opens, so the test polls for
        // it.
        await(() -> position.getText().toString().equals("Brandenburger Tor"));
        share.findViewById(R.id.share_button).performClick();
        Intent chooser = shadowOf(share).getNextStartedActivity();
        // The share button starts a chooser, and the intent actually sent is inside it under
        // EXTRA_INTENT. Its package must be the registered mail app.
        Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.example.mail", sent.getPackage());
        // The pattern takes the link up to the first whitespace. Its matched text is launched
        // later, so find must succeed first.
        Matcher link = Pattern.compile("http://share\\.mapsite\\.example/\\?\\S+").matcher(sent.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(link.find());

        // home is not set yet: the navigate menu's home opens the screen to save it
        NavigateActivity navigate = Menu.open(share, R.id.menu_bar_item_navigate, NavigateActivity.class);
        navigate.findViewById(R.id.navigate_home_layout).performClick();
        // With no home stored, the navigate menu's home entry opens the share screen instead of
        // navigating.
        ShareActivity home = App.next(ShareActivity.class);
        TextView homePosition = home.findViewById(R.id.selected_position_text_view);
        await(() -> homePosition.getText().toString().equals("Brandenburger Tor"));
        home.findViewById(R.id.bottom_button).performClick();
        // The home place is stored as a preference string and parsed back with
        // Place.getFromPreferenceString, so the check covers both writing and reading.
        Place saved = Place.getFromPreferenceString(((ForeverMapApplication) map.getApplication()).getApplicationPreferences()
                .getStringPreference("userHomePlace"));
        assertEquals("Brandenburger Tor", saved.getDisplayedName());
        assertEquals(52.516275, saved.getLatitude(), 1e-6);

        // the receiver opens the link: the app shows the shared position at its address
        App.launch(Uri.parse(link.group()));
        App.next(MapWorkflowActivity.class);
        await(() -> MapWorkflowActivity.poiTapped != null);
        // The map names the place by its street address, while the share screen showed the
        // landmark's name for the same position.
        assertEquals("Pariser Platz 1", MapWorkflowActivity.poiTapped.getDisplayedName());
        assertEquals(52.516275, MapWorkflowActivity.poiTapped.getLatitude(), 1e-6);
        assertEquals(13.377704, MapWorkflowActivity.poiTapped.getLongitude(), 1e-6);
    }
}
