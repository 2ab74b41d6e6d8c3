package com.zentatec.ngx.search.tripadvisor;

import com.zentatec.ngx.MapRenderer;
import com.zentatec.ngx.search.SKSearchListener;
import com.zentatec.ngx.util.SKLogging;

/**
 * This class allows the user to perform trip advisor searches.
 */
public final class SKTripAdvisorSearchManager {

    private static final String TAG = "SKTripAdvisorSearchManager";

    private MapRenderer mapRenderer;

    /**
     * Creates the search manager to perform the search request.
     */
    public SKTripAdvisorSearchManager(SKSearchListener listener) {
        // The listener is registered on the renderer from MapRenderer.getInstance(). This manager
        // keeps only the renderer reference.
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
        mapRenderer.cancelsearch();
    }

    /**
     * Returns a TripAdvisor poi based on an identifier.
     *
     * @param resultId -- the result identifier
     */
    public int getPoiDetails(long resultId) {
        // The identifier is a long here. The Foursquare manager instead takes a String id plus an
        // image count and size.
        int resultsFound = mapRenderer.tripadvisorresultinfo(resultId);
        SKLogging.writeLog(TAG, "RESULTS FOUND " + resultsFound, SKLogging.LOG_DEBUG);
        return resultsFound;
    }

    /**
     * Nearby results. This is the main search method as there are restrictions (e.g. query field, offset + limit >
     * max results). It should be noted that for reviews, only if the query contains a valid number, results are returned
     * having that number of reviews. Otherwise results are returned having no reviews. For ranking, values have to
     * be set inside query (it being a string because there are more likely to be added values in the future, so
     * quering on those will be seamless).
     *
     * @param latitude  -- the latitude to be used for search
     * @param longitude -- the longitude to be used for search
     * @param category  -- should query on a category (e.g. hotels) or not (if value is -1, then it doesn't query
     *                  by a category)
     * @param query     -- the query field; it may contain terms such as: Hotel
     * @param distance  -- the search area, in kilometres
     * @param priceRank -- the price rank of the results (if value is -1, then it doesn't query by a
     *                  price rank)
     * @param hotelRank -- the hotel class of the results (if value is -1, then it doesn't query by an
     *                  hotel class)
     */
    public int startLocalSearch(double latitude, double longitude, int category, String query,
                                int distance, int priceRank, int hotelRank) {
        // The call is logged both before and after. A start line with no matching "RESULTS FOUND"
        // line means the renderer call did not return.
        SKLogging.writeLog(TAG, "TRIP ADVISOR LOCAL SEARCH ", SKLogging.LOG_DEBUG);
        // A value of -1 for category, priceRank or hotelRank is passed through unchanged to mean
        // "no filter". Distance is in kilometres, unlike the Foursquare radius in metres: 5 here
        // covers what 5000 does there.
        int resultsFound = mapRenderer.tripadvisorlocalsearch(latitude, longitude, category, query, distance,
                priceRank, hotelRank);
        SKLogging.writeLog(TAG, "RESULTS FOUND " + resultsFound, SKLogging.LOG_DEBUG);
        return resultsFound;
    }
}
