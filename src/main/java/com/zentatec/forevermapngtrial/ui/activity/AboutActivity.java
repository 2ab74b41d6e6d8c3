/*
 * Shows an about page from the app's bundled assets in the inherited web view, picking the page by
 * device type, unless a forced exit is pending, in which case it either finishes or shows the SD
 * card dialog. The chosen asset is probed through the asset manager before its URL is built. Links
 * tapped in the page are handed to other apps. The activity registers itself on a custom activity
 * stack in onCreate and removes itself in onDestroy, while onResume rereads the forced-exit
 * preference.
 */
package com.zentatec.forevermapngtrial.ui.activity;

import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zentatec.forevermapngtrial.R;
import com.zentatec.forevermapngtrial.application.ForeverMapApplication;
import com.zentatec.forevermapngtrial.util.ForeverMapUtils;
import com.zentatec.forevermapngtrial.util.Logging;

import java.io.IOException;

/**
 * Class that shows information about application using {@link WebView}
 * 
 */
public class AboutActivity extends InfoActivity {

    private static final String ABOUT_FILE_NAME = "about_";

    @SuppressWarnings("unused")
    private static final String TAG = "AboutActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Here the flag holds whatever the parent class set, and onResume later refreshes it from
        // the preference. If the dialog was already shown the activity just closes, otherwise the
        // dialog is shown first.
        if (mustCloseAllActivities) {
            if (sdCardDialogAlreadyShown) {
                finish();
            } else {
                showSDCardMountedDialog();
            }
        } else {
            setActivityTitle(getResources().getString(R.string.about_label));

            // Base URL for files packed in the assets folder; the file name is appended only after
            // the probe below succeeds.
            StringBuilder helpURL = new StringBuilder("file:///android_asset/");
            AssetManager assetManager = getAssets();
            try {
                if (ForeverMapUtils.isGoogleDevice()) {
                    // build flavour check, always the trial version here
                    if ("trial".equals("trial")) {
                        Logging.writeLog(TAG, "TRY TO LOAD: " + new StringBuffer(ABOUT_FILE_NAME).append("Android_Trial_Version.html").toString(), 0);
                        // Opening and immediately closing the stream only checks that the asset
                        // exists; an IOException jumps past the append on the next line.
                        assetManager.open(new StringBuffer(ABOUT_FILE_NAME).append("Android_Trial_Version.html").toString()).close();
                        helpURL.append(ABOUT_FILE_NAME).append("Android_Trial_Version.html");
                    } else {
                        Logging.writeLog(TAG, "TRY TO LOAD: " + new StringBuffer(ABOUT_FILE_NAME).append("Android.html").toString(), 0);
                        assetManager.open(new StringBuffer(ABOUT_FILE_NAME).append("Android.html").toString()).close();
                        helpURL.append(ABOUT_FILE_NAME).append("Android.html");
                    }
                } else {
                    Logging.writeLog(TAG, "TRY TO LOAD: " + new StringBuffer(ABOUT_FILE_NAME).append("Nook_Kindle.html").toString(), 0);
                    assetManager.open(new StringBuffer(ABOUT_FILE_NAME).append("Nook_Kindle.html").toString()).close();
                    helpURL.append(ABOUT_FILE_NAME).append("Nook_Kindle.html");
                }
            } catch (IOException e) {
                // When the asset is missing, the URL stays at the bare asset root, and that is
                // what the web view loads.
                Logging.writeLog(TAG, "FILE NOT exist " + helpURL.toString(), 0);
            }

            webview.loadUrl(helpURL.toString());
            // Any non-null URL is sent to whichever app handles ACTION_VIEW, and returning true
            // stops the web view from loading it itself; a null URL returns false.
            webview.setWebViewClient(new CustomWebViewClient() {

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    boolean handled = false;
                    if (url != null) {
                        view.getContext()
                                .startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url)));
                        handled = true;
                    }
                    return handled;
                }
            });
            webview.setFocusable(false);
            // Records this as the current activity and pushes it onto the custom stack that
            // onDestroy pops.
            currentActivity = this;
            addActivity(this, AboutActivity.class);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        ForeverMapApplication mapApp = ((ForeverMapApplication) getApplicationContext());
        // Reread on every resume so that a forced exit set while the activity was in the
        // background takes effect.
        mustCloseAllActivities = mapApp.getApplicationPreferences().getBooleanPreference("forcedExit");
        if (mustCloseAllActivities) {
            if (sdCardDialogAlreadyShown) {
                finish();
            } else {
                showSDCardMountedDialog();
            }
        }
        // Runs after the exit check, even when finish() was called above.
        startDownloadStatusesActivityWhenFromNotification();
    }

    @Override
    protected void onDestroy() {
        // remove the activity from the custom stack
        removeActivity(AboutActivity.class);
        super.onDestroy();
    }

    private class CustomWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean handled = true;
            // Only this exact mailto link becomes a send intent with the address prefilled; every
            // other URL falls back to the default WebViewClient handling.
            if (url.equals("mailto:support@mapapp.example")) {
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("plain/text");
                i.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "support@mapapp.example" });
                // Wrapping the intent in a chooser lets the user pick the mail app, with the
                // localized picker title.
                startActivity(Intent.createChooser(i, getResources().getString(R.string.mail_picker_title)));
            } else {
                handled = super.shouldOverrideUrlLoading(view, url);
            }
            return handled;
        }
    }

}
