package com.zentatec.forevermapngtrial.http.sync;

import static host.StubServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;
import android.os.AsyncTask;

import com.zentatec.forevermapngtrial.application.ApplicationPreferences;
import com.zentatec.forevermapngtrial.application.ForeverMapApplication;
import com.zentatec.forevermapngtrial.model.Place;
import com.zentatec.forevermapngtrial.model.RecentFavoriteItem;
import com.zentatec.forevermapngtrial.ui.activity.BaseActivity;

import host.StubServer;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Accounts (codes 14, 8) and cloud favourites (CSP) through the app's own tasks. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesSyncTest {

    @ClassRule
    public static final StubServer SERVER = new StubServer();

    private ApplicationPreferences prefs;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BaseActivity.currentActivity = activity;
        prefs = ((ForeverMapApplication) activity.getApplication()).getApplicationPreferences();
    }

    private static void run(AsyncTask<Void, Void, ?> task) throws Exception {
        task.execute();
        await(() -> task.getStatus() == AsyncTask.Status.FINISHED);
    }

    private void signUpAndLogIn(String name) throws Exception {
        run(new UserAccountTask(name, name + "@example.org", "secret1", UserAccountTask.CREATE_ZENTATEC_ACCOUNT));
        run(new UserAccountTask(name, null, "secret1", UserAccountTask.LOGIN_INTO_ZENTATEC_ACCOUNT));
    }

    private static RecentFavoriteItem favorite(String name, double latitude, double longitude) {
        Place place = new Place();
        place.setName(name);
        place.setLatitude(latitude);
        place.setLongitude(longitude);
        return RecentFavoriteItem.getFromPOI(place, true);
    }

    @Test
    public void aUserLogsInAndListsTheFavouritesKeptOnTheServer() throws Exception {
        signUpAndLogIn("alice");
        assertFalse(prefs.getStringPreference("sessionid").isEmpty());
        RecentFavoriteItem favorite = favorite("Café Einstein", 52.5172, 13.3864);
        new CreateFavoriteTask(favorite, true).run();
        await(() -> favorite.getServerId() > 0);

        SyncFavoritesTask list = new SyncFavoritesTask(false);
        list.setRequestType(SyncFavoritesTask.CSP_LIST_BOOKMARKS);
        list.addRequestParam("metadata", "{\"page\":1,\"ipp\":500}");
        list.run();
        await(() -> list.getStatus() == AsyncTask.Status.FINISHED);
        assertEquals(1, list.parser.getFavorites().size());
        RecentFavoriteItem listed = list.parser.getFavorites().values().iterator().next();
        assertEquals("Café Einstein", listed.getPlace().getName());
        assertEquals(favorite.getServerId(), listed.getServerId());
    }

    @Test
    public void anExpiredSessionLogsInAgainAndTheFavouriteIsSaved() throws Exception {
        signUpAndLogIn("bob");
        prefs.setPreference("sessionid", "expired");
        prefs.savePreferences();
        RecentFavoriteItem favorite = favorite("Gare du Nord", 48.880948, 2.355315);
        new CreateFavoriteTask(favorite, true).run();
        await(() -> favorite.getServerId() > 0);
        assertNotEquals(0, favorite.getServerId());
        assertNotEquals("expired", prefs.getStringPreference("sessionid"));
    }
}
