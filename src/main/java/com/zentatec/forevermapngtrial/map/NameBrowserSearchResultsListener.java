/*
 * Callback that receives a list of Place results from a name search.
 */
package com.zentatec.forevermapngtrial.map;

import com.zentatec.forevermapngtrial.model.Place;

import java.util.ArrayList;

public interface NameBrowserSearchResultsListener {

    void notifyReceivedSearchResults(ArrayList<Place> searchResultsList);
}
