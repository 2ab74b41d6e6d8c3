/*
 * Loads a help page from the app's assets into the WebView prepared by InfoActivity. A Kindle
 * device selects a different file-name prefix. The "shopHelp" request code loads the upgrades page
 * in the selected language, and any other request loads the general help page. The code tests that
 * a file exists by opening and closing the asset, and falls back to the English file when it is
 * missing. After a page is loaded, the activity registers itself in the shared activity list.
 */
package com.zentatec.forevermapngtrial.ui.activity;

import android.content.res.AssetManager;
import android.os.Bundle;

import com.zentatec.forevermapngtrial.R;
import com.zentatec.forevermapngtrial.application.ApplicationPreferences;
import com.zentatec.forevermapngtrial.application.ForeverMapApplication;
import com.zentatec.forevermapngtrial.util.ForeverMapUtils;
import com.zentatec.forevermapngtrial.util.Logging;

import java.io.IOException;

/**
 * diplays the help files.
 *
 */
public class HelpActivity extends InfoActivity {

    private static final String TAG = "HelpActivity";

    /**
     * Each prefix is joined with a language code and ".html", so "help_" plus "de" gives
     * help_de.html.
     */
    private static final String HELP_FILE_NAME = "help_";
    private static final String K_HELP_FILE_NAME = "k_help_";

    /*
     * (non-Javadoc)
     * @see com.zentatec.forevermapngtrial.ui.activity.InfoActivity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mustCloseAllActivities) {
            if (sdCardDialogAlreadyShown) {
                finish();
            } else {
                showSDCardMountedDialog();
            }
        } else {
            String helpFileName = "";
            // Kindle devices use the "k_help_" files instead.
            if (ForeverMapUtils.isKindleDevice()) {
                helpFileName = K_HELP_FILE_NAME;
            } else {
                helpFileName = HELP_FILE_NAME;
            }
            setActivityTitle(getResources().getString(R.string.menu_bar_item_help));
            ForeverMapApplication mapApp = (ForeverMapApplication) getApplicationContext();
            ApplicationPreferences appPreferences = mapApp.getApplicationPreferences();
            AssetManager assetManager = getAssets();
            StringBuilder urlString = new StringBuilder("file:///android_asset/");
            String currentLanguage = appPreferences.getStringPreference("selectedLanguage");

            // The "shopHelp" request code selects the upgrades help page and shows the back
            // button.
            if (getIntent().getStringExtra("requestCode") != null && getIntent().getStringExtra("requestCode").equals("shopHelp")) {
                showBackButton(true);
                if (ForeverMapUtils.isKindleDevice()) {
                    // On Kindle, the language-specific upgrades file is loaded without checking
                    // that it exists; "fr", for example, gives k_help_upgrades_fr.html.
                    urlString.append(K_HELP_FILE_NAME + "upgrades_").append(currentLanguage).append(".html");
                    webview.loadUrl(urlString.toString());
                } else {
                    try {
                        // Opening and immediately closing the asset only tests that it exists. An
                        // IOException means it is missing, and the URL then falls back to
                        // help_upgrades_en.html.
                        assetManager.open(new StringBuffer("help_upgrades_").append(currentLanguage).append(".html")
                                .toString()).close();
                        urlString.append("help_upgrades_").append(currentLanguage).append(".html").toString();
                    } catch (IOException e) {
                        urlString.append("help_upgrades_en").append(".html");
                    }
                    webview.loadUrl(urlString.toString());
                }
            } else {
                try {
                    // Only German has its own general help page; any other language, such as "fr",
                    // loads the "en" file with the chosen prefix.
                    if (currentLanguage.equals("de")) {
                        Logging.writeLog(TAG, "TRY TO LOAD: " + new StringBuffer(helpFileName).append(currentLanguage).append(".html").toString(), Logging.LOG_DEBUG);
                        // The open comes before the append, so when it throws, nothing has been
                        // added to the URL yet and the fallback appends exactly one file name.
                        assetManager.open(new StringBuffer(helpFileName).append(currentLanguage).append(".html").toString()).close();
                        urlString.append(helpFileName).append(currentLanguage).append(".html");
                    } else {
                        Logging.writeLog(TAG, "TRY TO LOAD: " + new StringBuffer(helpFileName).append("en").append(".html").toString(), Logging.LOG_DEBUG);
                        assetManager.open(new StringBuffer(helpFileName).append("en").append(".html").toString()).close();
                        urlString.append(helpFileName).append("en").append(".html");
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    urlString.append(helpFileName).append("en").append(".html");
                    Logging.writeLog(TAG, "FILE NOT exist, load the default en version. " + urlString.toString(), Logging.LOG_DEBUG);
                }
                webview.loadUrl(urlString.toString());
                Logging.writeLog(TAG, "  Load URL: " + urlString.toString(), Logging.LOG_DEBUG);
            }
            // Turns off the focusability that InfoActivity enabled on the WebView.
            webview.setFocusable(false);
            currentActivity = this;
            addActivity(this, HelpActivity.class);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.zentatec.forevermapngtrial.ui.activity.InfoActivity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();
        ForeverMapApplication mapApp = (ForeverMapApplication) getApplicationContext();
        // if all activities must be closed
        mustCloseAllActivities = mapApp.getApplicationPreferences().getBooleanPreference("forcedExit");
        if (mustCloseAllActivities) {
            if (sdCardDialogAlreadyShown) {
                finish();
            } else {
                showSDCardMountedDialog();
            }
        }

        startDownloadStatusesActivityWhenFromNotification();
    }


    /*
     * (non-Javadoc)
     * @see com.zentatec.forevermapngtrial.ui.activity.InfoActivity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        removeActivity(HelpActivity.class);
        super.onDestroy();
    }


}
