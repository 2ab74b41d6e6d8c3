package com.zentatec.ngx;

/**
 * Listener used to send a confirmation when the meta data download result is obtained.
 *
 */
public interface SKMetaDataListener {
    /**
     * Method called when the meta data download obtained its result
     *
     * @param statusCode - the status code of the download
     */
    void onMetaDataDownloadFinished(int statusCode);
}
