/*
 * Base screen for local HTML pages. It inflates a layout with a WebView, enables JavaScript and
 * installs a WebViewClient, so links open inside the view and load errors are logged and shown as
 * a toast. Subclasses call super.onCreate and then load a URL into webview. Back first walks the
 * WebView's history before BaseActivity handles it.
 */
package com.zentatec.forevermapngtrial.ui.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.zentatec.forevermapngtrial.R;
import com.zentatec.forevermapngtrial.util.Logging;

/**
 * diplays the info files.
 *
 */
public class InfoActivity extends BaseActivity {

    private static final String TAG = "InfoActivity";
    /**
     * Protected so subclasses such as HelpActivity can load pages into it after super.onCreate.
     */
    protected WebView webview;

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.info_activity);
        RelativeLayout topBar = (RelativeLayout) findViewById(R.id.top_bar);
        // Keeps the top bar drawn above the WebView within the RelativeLayout.
        topBar.bringToFront();
        webview = (WebView) findViewById(R.id.webview);
        WebSettings webSettings = webview.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_NORMAL);
        webview.setClickable(true);
        webview.setFocusable(true);
        webview.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        /*
         * Sets new webViewClient so the links inside this web view are not opened in another browser.
         * Shows "the service is not reachable" when there is an error loading the page.
         */
        webview.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Logging.writeLog(TAG, ">> onReceivedError  << ErrorCode is: " + errorCode + " descriptions is: " + description, Logging.LOG_ERROR);
                // Shows a short toast on each load error; the page itself is left as the WebView
                // renders it.
                Toast.makeText(InfoActivity.this, getResources().getString(R.string.service_not_reachable_message), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /*
     * (non-Javadoc)
     * @see com.zentatec.forevermapngtrial.ui.activity.BaseActivity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();
        startDownloadStatusesActivityWhenFromNotification();
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        // Releases the WebView before the activity itself is torn down.
        webview.destroy();
        super.onDestroy();
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean eventConsumed = true;
        // Back steps through the page history while there is any; only when none is left does
        // BaseActivity handle the key.
        if (keyCode == KeyEvent.KEYCODE_BACK && webview != null && webview.canGoBack()) {
            Logging.writeLog(TAG, " GO BACK ", Logging.LOG_DEBUG);
            webview.goBack();
        } else {
            eventConsumed = super.onKeyDown(keyCode, event);
        }
        return eventConsumed;
    }

}
