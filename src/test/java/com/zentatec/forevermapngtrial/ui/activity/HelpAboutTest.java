/*
 * Opens the help page from the map's menu and the about page from the help screen's menu, and
 * reads the HTML each WebView was given. It then checks the about page's mailto link: the
 * WebView's client must take over that URL and start a view intent for it.
 */
package com.zentatec.forevermapngtrial.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.zentatec.forevermapngtrial.R;

import host.App;
import host.Device;
import host.Menu;
import host.StubServer;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The menu's help and about pages are the app's own local pages; the support address opens the mail app. */
@RunWith(RobolectricTestRunner.class)
public class HelpAboutTest {

    @ClassRule
    public static final StubServer SERVER = new StubServer();

    @Test
    public void helpAndAboutShowTheirPagesAndTheSupportAddressOpensTheMail() throws Exception {
        MapWorkflowActivity map = App.start();
        HelpActivity help = Menu.open(map, R.id.menu_bar_item_more_help, HelpActivity.class);
        // loadPage returns the HTML loaded into the WebView, and the page is also the assertion
        // message, so a failure prints it.
        String helpPage = Device.loadPage((WebView) help.findViewById(R.id.webview));
        assertTrue(helpPage, helpPage.contains("<h1>Help</h1>"));

        AboutActivity about = Menu.open(help, R.id.menu_bar_item_more_about, AboutActivity.class);
        WebView page = (WebView) about.findViewById(R.id.webview);
        String aboutPage = Device.loadPage(page);
        assertTrue(aboutPage, aboutPage.contains("Trial version"));
        assertTrue(aboutPage, aboutPage.contains("href=\"mailto:support@mapapp.example\""));

        // the user taps the support address
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "mailto:support@mapapp.example"));
        // The started intent is read from the application's shadow rather than the activity's.
        Intent mail = shadowOf(about.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertEquals("mailto:support@mapapp.example", mail.getDataString());
    }

}
