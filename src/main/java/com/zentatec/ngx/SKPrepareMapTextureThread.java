/*
 * Runs SKMaps texture preparation on its own thread and passes the boolean result to an optional
 * listener; call start, not run, to keep the work off the caller's thread.
 */
package com.zentatec.ngx;

import android.content.Context;

/**
 * Thread for {@link SKMaps#prepareMapTexture(String, Context, String)} method
 *
 */
public class SKPrepareMapTextureThread extends Thread {

    private SKPrepareMapTextureListener listener;
    private String mapTexturesPath;
    private Context context;
    private String zipName;

    public SKPrepareMapTextureThread(Context context, String mapTexturePath, String zipName, SKPrepareMapTextureListener listener) {
        this.context = context;
        this.mapTexturesPath = mapTexturePath;
        this.zipName=zipName;
        this.listener = listener;
    }

    @Override
    public void run() {
        // Set first so the preparation competes less with foreground threads.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        boolean isRead = SKMaps.getInstance().prepareMapTexture(mapTexturesPath,context,zipName);
        // The callback fires on this worker thread, not the caller's.
        if (listener != null) {
            listener.onMapTexturesPrepared(isRead);
        }
    }

}
