/*
 * Responds to a storage state broadcast by asking the app to exit when the chosen storage path
 * lies outside the device data directory. It reads chosenStoragePath from the application
 * preferences, notes whether the splash screen was showing, and saves forcedExit as true.
 */
package com.zentatec.forevermapngtrial.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.zentatec.forevermapngtrial.application.ApplicationPreferences;
import com.zentatec.forevermapngtrial.application.ForeverMapApplication;
import com.zentatec.forevermapngtrial.ui.activity.BaseActivity;
import com.zentatec.forevermapngtrial.ui.activity.SplashActivity;
import com.zentatec.forevermapngtrial.util.Logging;

import java.io.File;

public class SdCardStateChangedReceiver extends BroadcastReceiver {

    private static final String TAG = "SdCardStateChangedReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {

        // Check if the SD card state was changed or not
        ForeverMapApplication ForeverMapApplication = (ForeverMapApplication) context.getApplicationContext();
        ApplicationPreferences preferences = ForeverMapApplication.getApplicationPreferences();
        String chosenStoragePath = preferences.getStringPreference("chosenStoragePath");
        // Named externalStorage but holds the data directory; a chosen path under it is left alone
        // and nothing happens.
        File externalStorage = Environment.getDataDirectory();
        // A missing chosenStoragePath skips the whole handler.
        if (chosenStoragePath != null && externalStorage != null
                && !chosenStoragePath.startsWith(Environment.getDataDirectory().toString())) {

            // The else branch also runs when no activity is current, so a null activity is treated
            // like the splash case.
            if (!(BaseActivity.currentActivity instanceof SplashActivity) && BaseActivity.currentActivity != null) {

                Logging.writeLog(
                        TAG,
                        "SD card state has changed while the application is"
                                + " not in splash and some resources are installed on removable storage",
                        Logging.LOG_DEBUG);
            } else {
                BaseActivity.sdCardOperationDuringSplashScreen = true;
                Logging.writeLog(
                        TAG, "SD card state has changed while the application is"
                                + " in splash and some resources are installed on removable storage",
                        Logging.LOG_DEBUG);
            }

            // close the application
            preferences.setPreference("forcedExit", true);
            // The receiver stops nothing itself; it only stores and saves the forcedExit flag.
            preferences.savePreferences();
        }
    }
}
