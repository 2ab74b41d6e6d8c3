package com.zentatec.ngx.search;

import com.zentatec.ngx.MapRenderer;

/**
 * This class allows the user to perform offline searches: address, nearby, one-line and
 * multi-step searches and address autocompletion. The results arrive through
 * {@link SKSearchListener#onReceivedSearchResults(java.util.List)}.
 */
public final class SKSearchManager {

    private MapRenderer mapRenderer;

    /**
     * Creates the search manager and registers the listener for search results.
     */
    public SKSearchManager(SKSearchListener listener) {
        // The listener is set on the renderer, which delivers the results of every search; the
        // last manager created receives them.
        mapRenderer = MapRenderer.getInstance();
        mapRenderer.setSearchListener(listener);
    }

    /**
     * Cancels the running search, if any.
     */
    public void cancelSearch() {
        mapRenderer.cancelsearch();
    }

    /**
     * Searches an address given by its country code, state, city, street and house number.
     *
     * @param address      the address to search for
     * @param onlineSearch whether the search may use the online service
     * @return 0 when the search was started
     */
    public int startAddressSearch(SKAddress address, boolean onlineSearch) {
        // The parts go in the order of the SKAddress(countryCode, state, city, street, number)
        // constructor.
        return mapRenderer.addresssearch(address.getCountryCode(), address.getState(), address.getCity(), address.getStreet(),
                address.getNumber(), onlineSearch);
    }

    /**
     * Lists the names that complete the given address at a level of it.
     *
     * @param address    the address typed so far
     * @param level      the address part to complete: 2 city, 3 street, 4 house number
     * @param maxResults the maximum number of results
     * @return the result reported by the renderer
     */
    public int startAutocompleteSearch(SKAddress address, int level, int maxResults) {
        // The result cap is shared renderer state, so each search sets its own cap first.
        mapRenderer.setsearchmaxresultnumber(maxResults);
        return mapRenderer.getautocompletelist(address.getCountryCode(), address.getState(), address.getCity(), address.getStreet(),
                address.getNumber(), level);
    }

    /**
     * Starts a multi-step search for POIs and addresses, using a hierarchical approach.
     *
     * @param parentCode the code of the country or region the search is made in
     * @param parentId   the id of the parent on which the search is performed
     * @param query      the search query; a null query is sent as an empty string
     * @param level      the level of the hierarchy searched
     * @param maxResults the maximum number of results
     * @return {@code true} if the search was started
     */
    public boolean startMultiStepSearch(String parentCode, long parentId, String query, short level, int maxResults) {
        mapRenderer.setsearchmaxresultnumber(maxResults);
        query = query == null ? "" : query;
        return mapRenderer.multistepsearch(parentCode, parentId, query, level);
    }

    /**
     * Starts a search for POIs around a position.
     *
     * @param query         the search query; an empty query finds POIs of every category
     * @param longitude     the longitude of the center of the search area
     * @param latitude      the latitude of the center of the search area
     * @param radius        the search radius, in meters
     * @param searchType    passed on to the renderer
     * @param searchMode    passed on to the renderer
     * @param maxResults    the maximum number of results
     * @param onlineSearch  whether the search may use the online service
     * @param categories    the categories to search, or null for all
     * @return 0 when the search was started
     */
    public int startNearbySearch(String query, double longitude, double latitude, int radius, int searchType, int searchMode,
            int maxResults, boolean onlineSearch, int[] categories) {
        mapRenderer.setsearchmaxresultnumber(maxResults);
        return mapRenderer.nearbysearch(longitude, latitude, radius, query, searchType, onlineSearch, searchMode, categories);
    }

    /**
     * Starts a one line search on the specified country for POIs or addresses.
     *
     * @param countryCode  the code of the country for which the search will be performed
     * @param query        the search query; a null query is sent as an empty string
     * @param onlineSearch whether the search may use the online service
     * @param maxResults   the maximum number of results
     * @return 0 when the search was started
     */
    public int startOnelineSearch(String countryCode, String query, boolean onlineSearch, int maxResults) {
        mapRenderer.setsearchmaxresultnumber(maxResults);
        query = query == null ? "" : query;
        return mapRenderer.onelinesearch(countryCode, query, onlineSearch);
    }
}
