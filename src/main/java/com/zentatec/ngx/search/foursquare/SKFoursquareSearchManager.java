package com.zentatec.ngx.search.foursquare;

import com.zentatec.ngx.MapRenderer;
import com.zentatec.ngx.search.SKSearchListener;
import com.zentatec.ngx.util.SKLogging;

/**
 * This class allows the user to perform offline or online searches.
 */
public final class SKFoursquareSearchManager {

    private static final String TAG = "SKTripAdvisorSearchManager";

    private MapRenderer mapRenderer;

    /**
     * Creates the search manager and registers the listener for search results.
     */
    public SKFoursquareSearchManager(SKSearchListener listener) {
        // The listener is set on the renderer returned by MapRenderer.getInstance(), not kept in
        // this manager. Search results therefore arrive through the renderer.
        mapRenderer = MapRenderer.getInstance();
        mapRenderer.setSearchListener(listener);
    }

    /**
     * Like the name says. It is highly recommended when the user wants to perform another search request while
     * exiting an old one. It should also be called whenever a new request is created and
     * {@link com.zentatec.ngx.search.SKSearchListener SKSearchListener.onServerSearchCompleted()} hasn't been
     * received yet for older requests.
     */
    public void cancelSearch() {
        // The call goes straight to the renderer. This manager keeps no request state of its own
        // to clear.
        mapRenderer.cancelsearch();
    }

    /**
     * Returns a foursquare POI based on an identifier.
     *
     * @param resultId   -- the result identifier
     * @param imageCnt   -- the number of images to be retrieved
     * @param imageSize  -- the size of the images to be retrieved
     */
    public int getPoiDetails(String resultId, int imageCnt, int imageSize) {
        // The renderer's count is logged and then returned unchanged.
        int resultsFound = mapRenderer.foursquareresultinfo(resultId, imageCnt, imageSize);
        SKLogging.writeLog(TAG, "RESULTS FOUND " + resultsFound, SKLogging.LOG_DEBUG);
        return resultsFound;
    }

    /**
     * Nearby results. This is the main search method as there are restrictions (e.g. query field, offset + limit >
     * max results).
     *
     * @param latitude  -- the latitude where the search radius is centered
     * @param longitude -- the longitude where the search radius is centered
     * @param query     -- the query field; it may contain terms such as: event, museum etc.
     * @param radius    -- the radius where the search is performed, in meters
     * @param offset    -- offset in the result list from where the results will be returned
     * @param limit     -- the number of results to be returned
     * @param categId   -- the results fall under this foursquare category such as hotel, sightseeing etc
     * @param sortMode  -- the sort mode of the results
     * @param priceLow  -- the lowest price range of the results
     * @param priceHigh -- the highest price range of the results
     */
    public int startLocalSearch(double latitude, double longitude, String query, int radius, int offset, int limit,
                                String categId, byte sortMode, int priceLow, int priceHigh) {
        // The arguments go to the renderer in the same order with no range checks here. Offset,
        // limit, radius in metres and the price bounds arrive exactly as given. Unlike
        // getPoiDetails, nothing is logged.
        return mapRenderer.foursquarelocalsearch(latitude, longitude, query, radius, offset, limit, categId, sortMode,
                priceLow, priceHigh);
    }
}
