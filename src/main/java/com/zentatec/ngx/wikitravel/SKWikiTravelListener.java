package com.zentatec.ngx.wikitravel;

/**
 * Interface definition for the callback invoked when a WikiTravel package download finished.
 */
public interface SKWikiTravelListener {

    /**
     * Called when a WikiTravel package download finished
     *
     * @param packageName   the name of the package
     * @param hasFinishedOK whether the download succeeded
     */
    public void onWikiTravelDownloaded(String packageName, boolean hasFinishedOK);
}
