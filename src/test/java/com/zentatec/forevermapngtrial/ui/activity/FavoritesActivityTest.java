package com.zentatec.forevermapngtrial.ui.activity;

import static host.StubServer.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zentatec.forevermapngtrial.R;
import com.zentatec.forevermapngtrial.application.ApplicationPreferences;
import com.zentatec.forevermapngtrial.application.ForeverMapApplication;
import com.zentatec.forevermapngtrial.http.sync.SyncFavoritesTask;
import com.zentatec.forevermapngtrial.http.sync.UserAccountTask;
import com.zentatec.forevermapngtrial.model.Place;
import com.zentatec.forevermapngtrial.model.RecentFavoriteItem;

import com.zentatec.ngx.SKPosition;

import host.StubServer;

import java.util.Map;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Job 18: favourites, renamed on the device, reach the user's account once he logs in. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesActivityTest {

    @ClassRule
    public static final StubServer SERVER = new StubServer();

    @Test
    public void aFavouriteRenamedBeforeLoggingInIsSyncedUnderItsNewName() throws Exception {
        ForeverMapApplication app = (ForeverMapApplication) RuntimeEnvironment.getApplication();
        ApplicationPreferences prefs = app.getApplicationPreferences();
        // the storage the first run chose, then the map as the start opens it
        prefs.setPreference("chosenStoragePath", app.getFilesDir().getPath());
        prefs.savePreferences();
        Robolectric.buildActivity(MapWorkflowActivity.class, new Intent(app, MapWorkflowActivity.class)).setup();

        // a tapped place's details: add it to the favourites, then open them from its favourite indicator
        Place place = new Place();
        place.setName("Gare du Nord");
        place.setLatitude(48.880948);
        place.setLongitude(2.355315);
        MapWorkflowActivity.poiTapped = place;
        PoiDetailsActivity details = Robolectric.buildActivity(PoiDetailsActivity.class,
                new Intent(app, PoiDetailsActivity.class).putExtra("distance", -1d)).setup().get();
        details.findViewById(R.id.poi_details_favourite_button).performClick();
        details.findViewById(R.id.favorit_indicator).performClick();
        FavoritesActivity favorites = Robolectric.buildActivity(FavoritesActivity.class,
                shadowOf(details).getNextStartedActivity()).setup().get();

        // rename it
        ListView list = (ListView) favorites.findViewById(R.id.listViewFavorites);
        shadowOf(list).populateItems();
        list.getChildAt(0).findViewById(R.id.edit_fav_icon).performClick();
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.dialog_edit_box)).setText("Night train");
        rename.findViewById(R.id.positive_button).performClick();
        shadowOf(list).populateItems();
        assertEquals("Night train", ((TextView) list.getChildAt(0).findViewById(R.id.favorite_name)).getText().toString());

        // log in; the app then opens the favourites, which are merged with the account's
        run(new UserAccountTask("carla", "carla@example.org", "secret1", UserAccountTask.CREATE_ZENTATEC_ACCOUNT));
        run(new UserAccountTask("carla", null, "secret1", UserAccountTask.LOGIN_INTO_ZENTATEC_ACCOUNT));
        Robolectric.buildActivity(FavoritesActivity.class, new Intent(favorites, FavoritesActivity.class)).setup();
        final RecentFavoriteItem favorite = app.getFavorites().values().iterator().next();
        await(() -> favorite.getServerId() > 0);

        // what the account holds, as another device lists it
        class ListBookmarks extends SyncFavoritesTask {
            ListBookmarks() {
                super(false);
                setRequestType(CSP_LIST_BOOKMARKS);
                addRequestParam("metadata", "{\"page\":1,\"ipp\":500}");
            }

            Map<SKPosition, RecentFavoriteItem> favorites() {
                return parser.getFavorites();
            }
        }
        final ListBookmarks bookmarks = new ListBookmarks();
        bookmarks.run();
        await(() -> bookmarks.getStatus() == AsyncTask.Status.FINISHED);
        assertEquals(1, bookmarks.favorites().size());
        assertEquals("Night train", bookmarks.favorites().values().iterator().next().getPlace().getName());
    }

    private static void run(AsyncTask<Void, Void, ?> task) throws Exception {
        task.execute();
        await(() -> task.getStatus() == AsyncTask.Status.FINISHED);
    }
}
