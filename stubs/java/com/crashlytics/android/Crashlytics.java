package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Crashlytics crash-reporting SDK (com.crashlytics.android.Crashlytics), with the
 * members the app calls. Nothing is sent anywhere: the keys and log lines are kept locally in
 * memory and the log lines also go to the Android log.
 */
public class Crashlytics {

    private static final String TAG = "Crashlytics";

    private static final Map<String, Object> keys = new LinkedHashMap<String, Object>();

    private static final List<String> logLines = new ArrayList<String>();

    private static boolean started;

    public static synchronized void start(Context context) {
        started = true;
    }

    public static synchronized void log(String message) {
        logLines.add(message);
        Log.d(TAG, message);
    }

    public static synchronized void setBool(String key, boolean value) {
        keys.put(key, value);
    }

    public static synchronized void setDouble(String key, double value) {
        keys.put(key, value);
    }

    public static synchronized void setInt(String key, int value) {
        keys.put(key, value);
    }

    public static synchronized void setString(String key, String value) {
        keys.put(key, value);
    }
}
