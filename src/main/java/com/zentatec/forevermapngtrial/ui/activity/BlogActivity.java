/*
 * Shows the product news page as online content, building its address from the "selectedLanguage"
 * preference and the app version. The static helpers map the "en_us" language to "en", and they
 * turn the version's dots into dashes, padded to three parts.
 */
package com.zentatec.forevermapngtrial.ui.activity;

import android.os.Bundle;

import com.zentatec.forevermapngtrial.R;
import com.zentatec.forevermapngtrial.application.ForeverMapApplication;
import com.zentatec.forevermapngtrial.util.ForeverMapUtils;

public class BlogActivity extends OnlineInfoActivity {

    public static String getTestBlogURL(String currentLanguage) {
        return "http://inappnews.example/testproject_1/" + ((currentLanguage.equals("en_us") ? "en" : currentLanguage)) + "/";
    }

    public static String getProductionBlogURL(String currentLanguage) {
        currentLanguage = (currentLanguage.equals("en_us") ? "en" : currentLanguage);
        return "http://inappnews.example/" + currentLanguage + "/" + currentLanguage + "-"
                + getVersionURLString(ForeverMapUtils.getCurrentAppVersion(BaseActivity.currentActivity)) + "/";
    }

    private static String getVersionURLString(String version) {
        String versionURLString = "";
        int nbDots = version.length() - version.replaceAll("\\.", "").length();
        versionURLString = version.replaceAll("\\.", "-");
        for (int i = 0; i < 2 - nbDots; i++) {
            versionURLString += "-0";
        }
        return versionURLString;
    }

    /**
     * Only English, US English and German count as supported.
     */
    public static boolean isLanguageSupported(String currentLanguage) {
        return currentLanguage.equals("en") || currentLanguage.equals("en_us")
                || currentLanguage.equals("de");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActivityTitle(getResources().getString(R.string.menu_bar_item_product_updates));
    }

    @Override
    public String formURL() {
        // The language is read from the preferences each time the address is formed, so a language
        // change applies on the next load.
        String currentLanguage = ((ForeverMapApplication) getApplicationContext()).getApplicationPreferences().getStringPreference(
                "selectedLanguage");
        if (!"production".equals("production")) {
            return BlogActivity.getTestBlogURL(currentLanguage);
        } else {
            return BlogActivity.getProductionBlogURL(currentLanguage);
        }
    }
}
