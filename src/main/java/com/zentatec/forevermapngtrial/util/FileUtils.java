package com.zentatec.forevermapngtrial.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.google.common.io.ByteStreams;
import com.zentatec.utils.NativeUnzip;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * File helpers: copying raw resources into files, deleting and creating folders, unzipping the
 * downloaded resources.
 */
public class FileUtils {

    /**
     * Deletes a file, or a folder with all its content
     * 
     * @param file
     *            the file or folder
     * @return true if it was deleted
     */
    public static boolean deleteFile(File file) {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteFile(child);
                }
            }
        }
        return file.delete();
    }

    /**
     * Creates a folder (and its missing parents)
     * 
     * @param parentPath
     *            the path of the parent folder
     * @param folderName
     *            the name of the folder
     */
    public static void createFolder(String parentPath, String folderName) {
        new File(parentPath, folderName).mkdirs();
    }

    /**
     * Writes a file with the given text or, if it is null, with the content of a raw resource
     * 
     * @param context
     *            the context whose resources are read
     * @param file
     *            the file to write
     * @param append
     *            true to add to the end of the file, false to replace its content
     * @param text
     *            the text to write, or null
     * @param rawResourceId
     *            the raw resource copied when the text is null
     */
    public static void populateFile(Context context, File file, boolean append, String text, int rawResourceId) {
        try {
            OutputStream out = new FileOutputStream(file, append);
            try {
                if (text != null) {
                    out.write(text.getBytes("UTF-8"));
                } else {
                    InputStream in = context.getResources().openRawResource(rawResourceId);
                    try {
                        ByteStreams.copy(in, out);
                    } finally {
                        in.close();
                    }
                }
            } finally {
                out.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            // a partly written file is not left for the caller to use
            if (!append) {
                file.delete();
            }
        }
    }

    /**
     * Gets the file system path of a file chosen by the user
     * 
     * @param context
     *            the context
     * @param uri
     *            a content or file uri
     * @return the path, or null if the uri names no file
     * @throws URISyntaxException
     *             if a file uri is not well formed
     */
    public static String getPath(Context context, Uri uri) throws URISyntaxException {
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            Cursor cursor = context.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, null,
                    null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
                    }
                } finally {
                    cursor.close();
                }
            }
        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            return new URI(uri.toString()).getPath();
        }
        return null;
    }

    /**
     * Unzips a downloaded resource; the progress goes to the install thread.
     * 
     * @param zipFile
     *            the zip file
     * @param destinationPath
     *            the folder it is unzipped into
     */
    public static void startNativeUnzip(File zipFile, String destinationPath) {
        new NativeUnzip().unzipFile(zipFile, destinationPath, true);
    }
}
