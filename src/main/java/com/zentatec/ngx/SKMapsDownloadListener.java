package com.zentatec.ngx;

/**
 * Interface definition for callbacks invoked while the library downloads map data.
 */
public interface SKMapsDownloadListener {

    /**
     * Called while map data is being downloaded
     */
    public void onDownloading();

    /**
     * Called when the map data download finished
     */
    public void onDownloadFinished();

    /**
     * Called when a map data download failed
     */
    public void onDownloadFailed();
}
