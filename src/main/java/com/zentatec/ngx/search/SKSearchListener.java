package com.zentatec.ngx.search;

import java.util.List;

/**
 * Interface definition for the callback invoked when a search started by a search manager
 * finished.
 */
public interface SKSearchListener {

    /**
     * Called with the results of the last search
     *
     * @param results the places found; empty when nothing was found
     */
    public void onReceivedSearchResults(List<SKPlace> results);
}
