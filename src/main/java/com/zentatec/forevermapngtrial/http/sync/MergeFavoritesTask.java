/*
 * Keeps the device's favorites in step with the account's bookmark list on the server through a
 * two-way merge. run builds a paged POST that carries the session cookie, then starts the task.
 * doInBackground reads every page into a map keyed by position. It then merges server changes into
 * the app's favorites and client changes back to the server, sending create, update and delete
 * requests as it goes. onPostExecute either logs in and retries once after a 401, or applies the
 * result to the map and saves the added, deleted and updated favorites to the database on a
 * separate thread.
 */
package com.zentatec.forevermapngtrial.http.sync;

import android.os.AsyncTask;
import android.widget.Toast;

import com.zentatec.forevermapngtrial.R;
import com.zentatec.forevermapngtrial.application.ForeverMapApplication;
import com.zentatec.forevermapngtrial.http.HTTPRequest;
import com.zentatec.forevermapngtrial.http.ServerStatusResponse;
import com.zentatec.forevermapngtrial.map.CustomMapOperations;
import com.zentatec.forevermapngtrial.model.Place;
import com.zentatec.forevermapngtrial.model.RecentFavoriteItem;
import com.zentatec.forevermapngtrial.ui.activity.BaseActivity;
import com.zentatec.forevermapngtrial.ui.activity.FavoritesActivity;
import com.zentatec.forevermapngtrial.util.ForeverMapUtils;
import com.zentatec.forevermapngtrial.util.Logging;
import com.zentatec.forevermapngtrial.util.jsonparsing.FavoritesSyncParsingData;
import com.zentatec.ngx.SKPosition;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * The input is the bookmark POST that run builds. The Boolean result is true only when every page
 * was fetched and both merge passes ran.
 */
public class MergeFavoritesTask extends AsyncTask<HttpPost, Void, Boolean> {

    /**
     * Page size, sent as ipp in every request. A page that holds exactly this many items makes the
     * loop ask for the next page.
     */
    private static final int nbItemsPerPage = 500;

    /**
     * Server favorites put into the app, keyed by the id that putInFavorites returns. They are
     * filled in doInBackground and read in onPostExecute and its database thread.
     */
    private Map<Integer, RecentFavoriteItem> addedFavorites;

    /**
     * Local favorites missing from the server, keyed by place id. After a successful merge they
     * are removed from the app, the map and the database.
     */
    private Map<Integer, RecentFavoriteItem> deletedFavorites;

    /**
     * Local favorites whose server id was replaced with the server's. After the merge they are
     * written back with updateFavoriteAttributes.
     */
    private List<RecentFavoriteItem> updatedFavorites;

    /**
     * Reused for every page. Only its entity changes between requests, so the headers set in run,
     * including the session cookie, go with each page.
     */
    private HttpPost request;

    private boolean drawAllFavorites;

    /**
     * set when the server answers the request with 401 (unauthorized)
     */
    private boolean unauthorized;

    /**
     * whether a login may be attempted when the request is unauthorized
     */
    private boolean allowLogin;

    private ForeverMapApplication mapApp;

    /**
     * current page starting from 1
     */
    private int pageNumber;

    /**
     * Pass allowLogin false for the retry after a login, so a second 401 ends the sync instead of
     * starting another login. BaseActivity.currentActivity must be set when the task is created.
     */
    public MergeFavoritesTask(boolean allowLogin) {

        updatedFavorites = new ArrayList<RecentFavoriteItem>();
        this.allowLogin = allowLogin;
        mapApp = (ForeverMapApplication) BaseActivity.currentActivity.getApplicationContext();
    }

    /**
     * Call this instead of execute. It starts at page 1, builds the listBookmarks POST with the
     * page-1 metadata and the stored session id as the JSESSIONID cookie, then executes the task.
     * An AsyncTask instance runs only once, so each sync needs a new MergeFavoritesTask. If the
     * UTF-8 entity cannot be built, the task is never started.
     */
    public void run(boolean drawAllFavorites) {

        pageNumber = 1;
        this.drawAllFavorites = drawAllFavorites;
        request = new HttpPost(HTTPRequest.getInstance().getCSPConnectionUrlBase("listBookmarks"));
        try {
            request.setEntity(new UrlEncodedFormEntity(getRequestParamsForPage(pageNumber), "UTF-8"));
            ForeverMapUtils.addHeaderToRequestUrl(request);
            request.addHeader("Content-Type", "application/x-www-form-urlencoded");
            Logging.writeLog("BookmarkRequest", " - using sessionid", 3);
            request.addHeader("Cookie", "JSESSIONID=" + mapApp.getApplicationPreferences().getStringPreference("sessionid"));
            execute(request);

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected Boolean doInBackground(HttpPost... params) {

        // Holding the class lock stops syncs from different task instances from fetching and
        // merging at the same time.
        synchronized (MergeFavoritesTask.class) {
            HttpResponse httpResponse;
            HttpParams httpParameters = new BasicHttpParams();
            // Set the timeout in milliseconds until a connection is established
            HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
            // Set the default socket timeout (SO_TIMEOUT) in milliseconds which is the timeout for waiting for data
            HttpConnectionParams.setSoTimeout(httpParameters, 10000);
            DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);

            // Keyed by position, so an item on a later page at the same coordinates replaces an
            // earlier one.
            Map<SKPosition, RecentFavoriteItem> serverFavorites = new HashMap<SKPosition, RecentFavoriteItem>();

            int nbReturnedItems;
            try {
            do {
                // This is reset on each pass. A 200 response whose API code is neither OK nor "no
                // results" ends the task with false, so no partial server set is merged.
                nbReturnedItems = 0;
                try {
                    httpResponse = httpClient.execute(request);
                    Logging.writeLog("BookmarkRequest", " > request URL: " + request.getURI().toURL(), 3);

                    if (httpResponse.getStatusLine().getStatusCode() == 200) {
                        FavoritesSyncParsingData jsonParser = new FavoritesSyncParsingData();
                        jsonParser.parseResponseData(httpResponse.getEntity().getContent(), "listBookmarks");
                        httpResponse.getEntity().consumeContent();

                        if (jsonParser.getResponseStatus().getApiCode() == ServerStatusResponse.SERVER_RESPONSE_OK) {
                            nbReturnedItems = jsonParser.getFavorites().size();
                            serverFavorites.putAll(jsonParser.getFavorites());
                            // The next page is prepared here, but the loop sends it only when this
                            // page was full. Example: 1200 server favorites arrive as 500, 500 and
                            // 200 items, so the loop stops after page 3. With exactly 1000, a
                            // third request goes out, and its empty or no-results answer leaves
                            // the count at 0.
                            pageNumber++;
                            request.setEntity(new UrlEncodedFormEntity(getRequestParamsForPage(pageNumber), "UTF-8"));
                        } else if (jsonParser.getResponseStatus().getApiCode() != ServerStatusResponse.SERVER_RESPONSE_NO_RESULTS) {
                            return false;
                        }
                    } else {
                        // A 401 is recorded so onPostExecute can try a login and retry. Every
                        // status other than 200 ends the task with false.
                        if (httpResponse.getStatusLine().getStatusCode() == 401) {
                            unauthorized = true;
                        }
                        return false;
                    }
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                    return false;
                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                }

            } while (nbReturnedItems == nbItemsPerPage);
            } finally {
                // Runs on every exit from the loop, including the early returns, so the client's
                // connections are released.
                httpClient.getConnectionManager().shutdown();
            }

            // The client list is copied before mergeServerChangesIntoClient adds server favorites
            // to the app. That way the newly added items are not checked again as client favorites
            // in mergeClientChangesIntoServer.
            List<RecentFavoriteItem> clientFavorites = new ArrayList<RecentFavoriteItem>();
            clientFavorites.addAll(mapApp.getFavorites().values());

            addedFavorites = mergeServerChangesIntoClient(serverFavorites);
            deletedFavorites = mergeClientChangesIntoServer(clientFavorites, serverFavorites);
            return true;
        }
    }

    private List<NameValuePair> getRequestParamsForPage(int pageNumber) {

        // request parameters
        List<NameValuePair> nameValuePairs;
        String metadata;
        metadata = "{\"page\":" + pageNumber + ",\"ipp\":" + nbItemsPerPage + "}";
        nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("metadata", metadata));
        return nameValuePairs;
    }

    @Override
    protected void onPostExecute(Boolean mergedWithSuccess) {

        // Only a task built with allowLogin true tries a login. The retry it starts has allowLogin
        // false, so if that retry is also unauthorized it takes the else branch.
        if (unauthorized && allowLogin) {
            LoginTask currentLoginTask = new LoginTask() {

                @Override
                public void executeOnSuccessfulLogin() {

                    new MergeFavoritesTask(false).run(drawAllFavorites);
                }

                // After a failed login, the favorites screen is refreshed and, if requested, all
                // favorites are drawn. The user preferences are then reset to their defaults.
                @Override
                public void executeOnFailedLogin() {

                    if (BaseActivity.currentActivity instanceof FavoritesActivity) {
                        ((FavoritesActivity) BaseActivity.currentActivity).refresh();

                    }
                    if (drawAllFavorites) {
                        CustomMapOperations.getInstance().drawAllFavorites();
                    }
                    UserAccountTask.setUserPreferencesToDefault();
                }
            };
            currentLoginTask.execute();

        } else {
            if (!allowLogin && !mergedWithSuccess) {
                if (drawAllFavorites) {
                    // no further login attempt is allowed, so just draw all the favorites
                    CustomMapOperations.getInstance().drawAllFavorites();
                }
            }
            if (mergedWithSuccess) {
                // With a full redraw, deleted favorites only need to leave the app's list before
                // drawAllFavorites runs. Otherwise, added favorites are drawn one at a time and
                // deleted ones are also removed from the map view by place id.
                if (drawAllFavorites) {
                    for (Iterator<Integer> iterator = deletedFavorites.keySet().iterator(); iterator.hasNext();) {
                        Integer placeId = iterator.next();
                        mapApp.removePlaceWithId(placeId);
                    }
                    CustomMapOperations.getInstance().drawAllFavorites();
                } else {
                    for (Iterator<Map.Entry<Integer, RecentFavoriteItem>> iterator = addedFavorites.entrySet().iterator(); iterator.hasNext();) {
                        Map.Entry<Integer, RecentFavoriteItem> entry = iterator.next();
                        CustomMapOperations.getInstance().drawFavoriteOnMap(entry.getValue().getPlace());
                    }
                    for (Iterator<Integer> iterator = deletedFavorites.keySet().iterator(); iterator.hasNext();) {
                        Integer deletedFavoriteId = iterator.next();
                        mapApp.getMapView().deleteCustomPoi(deletedFavoriteId);
                        mapApp.removePlaceWithId(deletedFavoriteId);
                    }

                }
                // update the userID value for recent/favorite items in preferences file
                mapApp.getApplicationPreferences().setPreference("",
                        mapApp.getApplicationPreferences().getIntPreference("userAccount"));
                // save changes done to favorites after merging in DB
                new Thread() {

                    @Override
                    public void run() {

                        // Database writes run off the UI thread, in this order: deletions, then
                        // additions, then the server-id updates collected in updatedFavorites.
                        if (deletedFavorites.size() > 0) {
                            for (Iterator<RecentFavoriteItem> iterator = deletedFavorites.values().iterator(); iterator.hasNext();) {
                                mapApp.getRecentFavoriteDAO().deleteItemInDB(iterator.next());
                            }
                        }

                        if (addedFavorites.size() > 0) {
                            for (Iterator<RecentFavoriteItem> iterator = addedFavorites.values().iterator(); iterator.hasNext();) {
                                mapApp.getRecentFavoriteDAO().addItemToDB(iterator.next());
                            }
                        }

                        for (Iterator<RecentFavoriteItem> iterator = updatedFavorites.iterator(); iterator.hasNext();) {
                            mapApp.getRecentFavoriteDAO().updateFavoriteAttributes(iterator.next());
                        }
                    }
                }.start();

            } else {
                // Failure path: the toast appears only when the favorites screen is in front.
                if (BaseActivity.currentActivity instanceof FavoritesActivity) {
                    Toast.makeText(BaseActivity.currentActivity,
                            BaseActivity.currentActivity.getResources().getString(R.string.favorites_sync_failed_toast), Toast.LENGTH_SHORT)
                            .show();

                }
                if (drawAllFavorites) {
                    // draw all favorites if the sync didn't succeed and the user requested it
                    CustomMapOperations.getInstance().drawAllFavorites();
                }
            }

            // In this branch the favorites screen is refreshed whether the merge succeeded or
            // failed.
            if (BaseActivity.currentActivity instanceof FavoritesActivity) {
                ((FavoritesActivity) BaseActivity.currentActivity).refresh();
            }
        }
    }

    /**
     * Walks the client snapshot and matches each favorite with the server entry at the same
     * latitude and longitude. It returns the local favorites that are gone from the server, keyed
     * by place id, and refills updatedFavorites. Create and update requests to the server are
     * started from here.
     */
    private Map<Integer, RecentFavoriteItem> mergeClientChangesIntoServer(List<RecentFavoriteItem> clientFavorites,
            Map<SKPosition, RecentFavoriteItem> serverFavorites) {

        updatedFavorites.clear();
        Map<Integer, RecentFavoriteItem> deletedFavorites = new HashMap<Integer, RecentFavoriteItem>();
        // notYetSynced is true when this preference differs from the current user account. It is
        // the same preference that onPostExecute sets to the account id after each successful
        // merge. When true, every local favorite missing on the server is uploaded instead of
        // being treated as deleted.
        boolean notYetSynced = false;
        if (mapApp.getApplicationPreferences().getIntPreference("") != mapApp.getApplicationPreferences()
                .getIntPreference("userAccount")) {
            notYetSynced = true;
        }

        for (RecentFavoriteItem favorite : clientFavorites) {

            double latitude = (double) favorite.getPlace().getLatitude();
            double longitude = (double) favorite.getPlace().getLongitude();

            // A match is found only when a server key equals the position built from this place's
            // coordinates.
            RecentFavoriteItem serverFavorite = serverFavorites.get(new SKPosition(latitude, longitude));
            if (serverFavorite == null) {
                // the favorite is not on the server

                if (favorite.getChangeType() == RecentFavoriteItem.CHANGE_TYPE_CREATE || notYetSynced) {

                    // A favorite created locally, or any favorite before the first sync for this
                    // account, is sent to the server. Any other favorite missing on the server is
                    // taken as deleted there.
                    CreateFavoriteTask createFavoriteTask = new CreateFavoriteTask(favorite, true);
                    createFavoriteTask.run();
                } else {
                    // favorite was removed from the server
                    deletedFavorites.put(favorite.getPlace().getPlaceId(), favorite);

                }

            } else {

                // The server id always follows the server. The change is recorded so the database
                // copy is updated later.
                if (favorite.getServerId() != serverFavorite.getServerId()) {
                    // the server ids do not match => set server id to the one from server
                    favorite.setServerId(serverFavorite.getServerId());
                    updatedFavorites.add(favorite);
                }

                // favorite name differs between device and server
                if (!favorite.getPlace().getDisplayedName().equals(serverFavorite.getPlace().getDisplayedName())) {

                    // On a name conflict, the local name wins only when the local change type is
                    // UPDATE: the server item takes the local name and is sent back. In other
                    // cases mergeServerChangesIntoClient has already copied the server's name to
                    // the device.
                    if (favorite.getChangeType() == RecentFavoriteItem.CHANGE_TYPE_UPDATE) {
                        serverFavorite.getPlace().setName(favorite.getPlace().getName());
                        UpdateFavoriteTask updateFavoriteTask = new UpdateFavoriteTask(serverFavorite, true);
                        updateFavoriteTask.run();
                    }

                }
            }

        }

        return deletedFavorites;
    }

    /**
     * For each server favorite, looks up the strongest custom POI drawn at its position to decide
     * whether the client already has it. It returns the server favorites newly put into the app,
     * keyed by the id that putInFavorites returns.
     */
    private Map<Integer, RecentFavoriteItem> mergeServerChangesIntoClient(Map<SKPosition, RecentFavoriteItem> serverFavorites) {

        Map<Integer, RecentFavoriteItem> addedFavorites = new HashMap<Integer, RecentFavoriteItem>();

        for (Iterator<Map.Entry<SKPosition, RecentFavoriteItem>> iterator = serverFavorites.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry<SKPosition, RecentFavoriteItem> entry = iterator.next();

            SKPosition position = entry.getKey();
            RecentFavoriteItem serverFavorite = entry.getValue();

            Place strongestPlaceAtPosition = mapApp.getStrongestCustomPoiDrawnAt(position.getLatitude(), position.getLongitude());

            // Only a POI whose place id is below 50000000 counts as an existing client favorite.
            // Anything else goes to the add-or-delete branch.
            if (strongestPlaceAtPosition != null && strongestPlaceAtPosition.getPlaceId() < 50000000) {

                // favorite was already added to client
                RecentFavoriteItem favorite = mapApp.getFavorites().get(strongestPlaceAtPosition.getPlaceId());

                if (favorite != null) {
                    if (!favorite.getPlace().getDisplayedName().equals(serverFavorite.getPlace().getDisplayedName())) {
                        // The server's name wins unless the local favorite has a pending UPDATE,
                        // in which case mergeClientChangesIntoServer pushes the local name
                        // instead. setHasChangedName marks the rename.
                        if (favorite.getChangeType() != RecentFavoriteItem.CHANGE_TYPE_UPDATE) {
                            favorite.getPlace().setName(serverFavorite.getPlace().getName());
                            favorite.getPlace().setHasChangedName(true);
                        }
                    }
                }
            } else {
                // place was not added to client

                if (FavoritesActivity.deletedFavorites.get(position) == null) {
                    // A server favorite whose position is in FavoritesActivity.deletedFavorites
                    // was deleted on the device. For those, a delete request goes to the server
                    // instead of the favorite being added back.
                    int key = mapApp.putInFavorites(serverFavorite);
                    addedFavorites.put(key, serverFavorite);
                } else {
                    DeleteFavoriteTask deleteFavoriteTask = new DeleteFavoriteTask(serverFavorite, true);
                    deleteFavoriteTask.run();
                }

            }

        }
        return addedFavorites;
    }
}
