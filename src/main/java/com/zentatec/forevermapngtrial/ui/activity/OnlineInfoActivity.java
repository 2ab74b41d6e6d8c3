/*
 * Base for screens that show a web page in the inherited webview: subclasses supply the address
 * through formURL, and onCreate loads it when network and online status allow, with a spinner that
 * is hidden when the page finishes or fails. It also registers with the shared activity registry
 * and, when a forced exit is pending, closes or shows the SD card dialog, both at creation and on
 * every resume.
 */
package com.zentatec.forevermapngtrial.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.zentatec.forevermapngtrial.R;
import com.zentatec.forevermapngtrial.application.ApplicationPreferences;
import com.zentatec.forevermapngtrial.application.ForeverMapApplication;
import com.zentatec.forevermapngtrial.http.sync.CheckBlogUpdatesTask;
import com.zentatec.forevermapngtrial.util.Logging;
import com.zentatec.forevermapngtrial.util.NetworkUtils;

/**
 * Abstract class for activities displaying an online page in a WebView
 */
public abstract class OnlineInfoActivity extends InfoActivity {

	/**
	 * constant for TAG
	 */
	private static final String TAG = "OnlineInfoActivity";
	
	/**
	 * String with the URL to be loaded in the WebView
	 */
	private String url;
	
	/**
	 * ProgressBar for displaying the progress while the page is loading
	 */
	private ProgressBar progressBar;
	
	/**
	 * ApplicationPreferences object
	 */
	static ApplicationPreferences appPrefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(mustCloseAllActivities){
			if (sdCardDialogAlreadyShown) {
				finish();
			} else {
				showSDCardMountedDialog();
			}				
			// Returning here skips the webview setup, so formURL, the preferences and the page
			// load are not touched during a forced exit.
			return;
		}
		// appPrefs is static, so each new instance replaces the value seen by every subclass.
		appPrefs = new ApplicationPreferences(this);
		progressBar = (ProgressBar) findViewById(R.id.progressBar1);
		progressBar.setVisibility(View.VISIBLE);
		url = formURL(); //to be provided by extending classes
		Logging.writeLog(TAG, "WEB PAGE URL IS " + url, Logging.LOG_DEBUG);
		webview.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				progressBar.setVisibility(View.GONE);
				Logging.writeLog(TAG, ">> onReceivedError  << ErrorCode is: " + errorCode
						+ " descriptions is: " + description, Logging.LOG_ERROR);
				Toast.makeText(OnlineInfoActivity.this,
						OnlineInfoActivity.this.getResources().getString(R.string.service_not_reachable_message),
						Toast.LENGTH_SHORT).show();
			}			
        	
        	@Override
            public void onPageFinished(WebView view, String url) {
        		progressBar.setVisibility(View.GONE);
        		// Only the blog subclass starts CheckBlogUpdatesTask(true), after each page
        		// finishes loading.
        		if (OnlineInfoActivity.this instanceof BlogActivity) {
        			new CheckBlogUpdatesTask(true).execute();
    			}
            }
        } );
        loadPage();
        currentActivity = this;
        BaseActivity.addActivity(this, OnlineInfoActivity.class);
	}
	
	/**
	 * get the desired URL
	 */
	abstract String formURL();
	
	/**
	 * load the page into the WebView
	 * @return true if the page load was started
	 */
	public boolean loadPage(){
		// Starts loading only with a network and the app in online status; otherwise it shows the
		// matching dialog and returns false, leaving the spinner visible.
		if (!NetworkUtils.isInternetAvailable(this)) {
			createNoInternetConnectionDialog(false, false);
		} else if(NetworkUtils.isApplicationInOnlineStatus(currentActivity)){
				webview.loadUrl(url);
				return true;
		} else{
				((BaseActivity) currentActivity).showOfflineModeDialog(false, false, false);
			}
		return false; 
	}
	
	@Override
	protected void onDestroy() {
		// Removes this class's entry from the BaseActivity registry before the superclass
		// teardown.
		BaseActivity.removeActivity(OnlineInfoActivity.class);
		super.onDestroy();
	}
	
	/**
	 * accessor for URL
	 */
	public String getURL(){
		return url;
	}
	
	@Override
    public void onBackPressed() {
		super.onBackPressed();
		
	}
	
	@Override
    protected void onResume() {
        super.onResume();
        ForeverMapApplication mapApp = (ForeverMapApplication) getApplicationContext();
        // Rereads forcedExit on each resume, so an exit requested while this screen was paused is
        // applied now.
        mustCloseAllActivities = mapApp.getApplicationPreferences().getBooleanPreference("forcedExit");
        if(mustCloseAllActivities){
        	if (sdCardDialogAlreadyShown) {
				finish();
			} else {
				showSDCardMountedDialog();
			}			
        }
    }
}
