/*
 * Adds one file to the media scanner's index. The constructor connects, the connected callback
 * scans the file, and the completion callback disconnects.
 */
package com.zentatec.forevermapngtrial.util;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.io.File;

/**
 * Has the media scanner add one new file, so that it shows in the gallery
 */
public class SingleMediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {

    private MediaScannerConnection connection;

    private File file;

    public SingleMediaScanner(Context context, File file) {
        this.file = file;
        connection = new MediaScannerConnection(context, this);
        connection.connect();
    }

    @Override
    public void onMediaScannerConnected() {
        connection.scanFile(file.getAbsolutePath(), null);
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        // The connection is closed only after the scan reports back.
        connection.disconnect();
    }
}
