/*
 * Reacts to a connectivity broadcast by re-checking whether the app is online, and restarts the
 * visible search or navigate screen when its layout no longer matches. It works only on
 * BaseActivity.currentActivity and returns at once when none is set. For a MapWorkflowActivity it
 * refreshes proxy data first. Each of the two screens exposes a static
 * INTERNET_CONNECTION_LAYOUT_MODE that is compared with the new status.
 */
package com.zentatec.forevermapngtrial.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zentatec.forevermapngtrial.ui.activity.BaseActivity;
import com.zentatec.forevermapngtrial.ui.activity.MapWorkflowActivity;
import com.zentatec.forevermapngtrial.ui.activity.NavigateActivity;
import com.zentatec.forevermapngtrial.ui.activity.UnifiedSearchActivity;
import com.zentatec.forevermapngtrial.util.ForeverMapUtils;
import com.zentatec.forevermapngtrial.util.NetworkUtils;

/**
 * This class is used to monitor an online state change
 */
public class NetworkConnectionMonitor extends BroadcastReceiver {

    private final static String TAG = "NetworkConnectionMonitor";

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean currentAppInternetConnectionStatus = false;
        if (BaseActivity.currentActivity == null) {
            return;
        }
        if (BaseActivity.currentActivity instanceof MapWorkflowActivity) {
            ForeverMapUtils.setProxyData();
        }

        // Online requires both the app's online status setting and real internet availability; if
        // either is false, the app counts as offline.
        if (NetworkUtils.isApplicationInOnlineStatus(BaseActivity.currentActivity)
                && NetworkUtils.isInternetAvailable(BaseActivity.currentActivity)) {
            currentAppInternetConnectionStatus = true;
        }

        if (BaseActivity.currentActivity instanceof UnifiedSearchActivity) {
            // Restarts only on a mismatch: mode 1 while offline, or mode 0 while online. Any other
            // mode value never triggers a restart.
            if (UnifiedSearchActivity.INTERNET_CONNECTION_LAYOUT_MODE == 1 && !currentAppInternetConnectionStatus
                    || (UnifiedSearchActivity.INTERNET_CONNECTION_LAYOUT_MODE == 0 && currentAppInternetConnectionStatus)) {
                // restart activity
                BaseActivity.currentActivity.finish();
                // finish() runs before startActivity on the same instance, and that instance still
                // serves as the context for the new Intent.
                BaseActivity.currentActivity.startActivity(new Intent(BaseActivity.currentActivity,
                        UnifiedSearchActivity.class));
            }
        } else if (BaseActivity.currentActivity instanceof NavigateActivity) {

            if ((NavigateActivity.INTERNET_CONNECTION_LAYOUT_MODE == 1 && !currentAppInternetConnectionStatus)
                    || (NavigateActivity.INTERNET_CONNECTION_LAYOUT_MODE == 0 && currentAppInternetConnectionStatus)) {
                // restart activity
                BaseActivity.currentActivity.finish();
                BaseActivity.currentActivity.startActivity(new Intent(BaseActivity.currentActivity,
                        NavigateActivity.class));
            }
        }
    }
}
