/*
 * Checks the product news flow end to end against the stub server. Starting the map stores the
 * newest post's date as lastBlogDate, and the menu's news item carries a dot. Opening the product
 * updates loads the blog page in a WebView, which records the same date as lastBlogOpenDate, and
 * after that the menu shows no dot. The dot is read from the news text's drawables, so both checks
 * rely on openMenu having opened the menu and let the app run first.
 */
package com.zentatec.forevermapngtrial.http.sync;

import static host.StubServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.TextView;

import com.zentatec.forevermapngtrial.R;
import com.zentatec.forevermapngtrial.application.ApplicationPreferences;
import com.zentatec.forevermapngtrial.application.ForeverMapApplication;
import com.zentatec.forevermapngtrial.ui.activity.BlogActivity;
import com.zentatec.forevermapngtrial.ui.activity.MapWorkflowActivity;

import host.App;
import host.Device;
import host.StubServer;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Product news: the map's start reads the date of the newest post from the blog's RSS; the menu marks the
 * news with a dot until the user has opened them.
 */
@RunWith(RobolectricTestRunner.class)
public class CheckBlogUpdatesTaskTest {

    @ClassRule
    public static final StubServer SERVER = new StubServer();

    /**
     * Must equal the date the stub's feed gives for its newest post, since both stored preferences
     * are compared with it.
     */
    private static final String NEWEST_POST = "Mon, 02 Jun 2014 14:00:00 +0000";

    @Test
    public void theNewsAreMarkedUntilTheUserOpensThem() throws Exception {
        MapWorkflowActivity map = App.start();
        ApplicationPreferences prefs = ((ForeverMapApplication) map.getApplication()).getApplicationPreferences();
        // The date arrives after start returns, so the test waits for the preference before
        // comparing it.
        await(() -> prefs.getStringPreference("lastBlogDate") != null);
        assertEquals(NEWEST_POST, prefs.getStringPreference("lastBlogDate"));
        assertNotNull(newsDot(openMenu(map)));

        map.findViewById(R.id.menu_bar_item_product_updates).performClick();
        BlogActivity blog = App.next(BlogActivity.class);
        String page = Device.loadPage((WebView) blog.findViewById(R.id.webview));
        assertTrue(page, page.contains("New maps"));
        // Opening the blog records the date only after the page has loaded, so this waits again
        // before the assertion repeats the check.
        await(() -> NEWEST_POST.equals(prefs.getStringPreference("lastBlogOpenDate")));
        assertEquals(NEWEST_POST, prefs.getStringPreference("lastBlogOpenDate"));
        assertNull(newsDot(openMenu(blog)));
    }

    private static Activity openMenu(Activity screen) throws InterruptedException {
        screen.findViewById(R.id.menu_bar_button).performClick();
        App.run(1000);
        return screen;
    }

    /** The dot at the end of the news item of the menu. */
    private static Object newsDot(Activity screen) {
        // Index 2 of getCompoundDrawables is the right-hand drawable; null there means the news
        // item shows no dot.
        return ((TextView) screen.findViewById(R.id.menu_bar_news_text)).getCompoundDrawables()[2];
    }
}
