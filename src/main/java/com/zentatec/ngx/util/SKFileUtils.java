package com.zentatec.ngx.util;

import android.content.res.AssetManager;

import com.google.common.io.ByteStreams;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class SKFileUtils {

    private SKFileUtils() {

    }

    private static final String TAG = "SKFileUtils";

    /**
     * Method used for copying an asset file into a directory on the device
     * 
     * @param assetManager
     *            - the {@link AssetManager} instance, retrieved from the Android context
     * @param name
     *            - the name of the file
     * @param destination
     *            - the absolute path on the device's system
     * @throws IOException
     *             - an exception is thrown if the copying of the file is not successfully done
     */
    public static void copyAsset(AssetManager assetManager, String name, String destination) throws IOException {
        com.zentatec.ngx.util.SKLogging.writeLog(TAG, "Copy Asset " + name, SKLogging.LOG_DEBUG);
        // The target directory must already exist; an existing file with this name is overwritten.
        final InputStream in = assetManager.open(name);
        OutputStream out = null;
        // The finally block closes both streams even when the copy throws, and the IOException
        // still reaches the caller.
        try {
            out = new FileOutputStream(new File(destination + "/" + name));
            ByteStreams.copy(in, out);
        } finally {
            in.close();
            if (out != null) {
                out.close();
            }
        }
    }

}
