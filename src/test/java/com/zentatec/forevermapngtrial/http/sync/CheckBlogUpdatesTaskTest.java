package com.zentatec.forevermapngtrial.http.sync;

import static host.StubServer.await;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.AsyncTask;

import com.zentatec.forevermapngtrial.application.ApplicationPreferences;
import com.zentatec.forevermapngtrial.application.ForeverMapApplication;
import com.zentatec.forevermapngtrial.ui.activity.BaseActivity;

import host.StubServer;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Product news: the date of the newest post is read from the blog's RSS. */
@RunWith(RobolectricTestRunner.class)
public class CheckBlogUpdatesTaskTest {

    @ClassRule
    public static final StubServer SERVER = new StubServer();

    @Test
    public void theNewestPostDateIsKept() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BaseActivity.currentActivity = activity;
        ApplicationPreferences prefs = ((ForeverMapApplication) activity.getApplication()).getApplicationPreferences();
        CheckBlogUpdatesTask task = new CheckBlogUpdatesTask(true);
        task.execute();
        await(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        assertEquals("Mon, 02 Jun 2014 14:00:00 +0000", prefs.getStringPreference("lastBlogDate"));
        assertEquals("Mon, 02 Jun 2014 14:00:00 +0000", prefs.getStringPreference("lastBlogOpenDate"));
    }
}
