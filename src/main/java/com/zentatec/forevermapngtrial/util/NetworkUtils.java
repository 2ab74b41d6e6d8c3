package com.zentatec.forevermapngtrial.util;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.zentatec.forevermapngtrial.application.ForeverMapApplication;
import com.zentatec.forevermapngtrial.http.download.ResourcesDownloadThread;
import com.zentatec.forevermapngtrial.model.DownloadResource;
import com.zentatec.forevermapngtrial.ui.activity.BaseActivity;
import com.zentatec.forevermapngtrial.ui.activity.DownloadActivity;

/**
 * Contains some common operations with the network connection
 * 
 */
public class NetworkUtils {

	private static final String TAG = "NetworkUtils";

	private static BroadcastReceiver internetConnectionReceiver;

	private static BroadcastReceiver internetConnectionReceiverForSpeedCams;

	/**
	 * Checks if internet connection is available
	 * 
	 * @param currentActivity
	 *            the current activity - the class which extends Activity and
	 *            from which the method is called
	 * @return true if internet connection is available, false otherwise
	 */
	public static boolean isInternetAvailable(Activity currentActivity) {
		final ConnectivityManager conectivityManager = (ConnectivityManager) currentActivity
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo activeNetwork = conectivityManager.getActiveNetworkInfo();
		if (activeNetwork != null) {
			// Only Wi-Fi and mobile networks count as internet; an active network of any other
			// type returns false even when it is connected.
			if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
				return activeNetwork.isConnected();
			} else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
				return activeNetwork.isConnected();
			}
		}
		return false;
	}

	/**
	 * Returns the current proxy, if any
	 * 
	 * @return the HTTP proxy (host:port), null if no proxy
	 */
	public static String getProxy() {
		final String proxyHost = System.getProperty("http.proxyHost");
		final String proxyPort = System.getProperty("http.proxyPort");
		String proxy = null;
		// An empty host or port is treated as unset. A host without a port gets port 80, so a host
		// of "proxy" with no port gives "proxy:80".
		if (proxyHost != null && !proxyHost.equals("")) {
			if (proxyPort != null && !proxyPort.equals("")) {
				Logging.writeLog(TAG, "found proxy: " + proxyHost + ":" + proxyPort, 3);
				proxy = proxyHost + ":" + proxyPort;
			} else {
				Logging.writeLog(TAG, "found proxy: " + proxyHost + ":80", 3);
				proxy = proxyHost + ":80";
			}
		} else {
			Logging.writeLog(TAG, "found NO proxy", 3);
		}
		return proxy;
	}

	/**
	 * Checks if Wi-Fi is on or not
	 * 
	 * @param currentActivity
	 *            the current activity - the class which extends Activity and
	 *            from which the method is called
	 * @return true if Wi-Fi is on, false otherwise
	 */
	public static boolean isWiFiEnabled(Activity currentActivity) {
		final WifiManager wifiManager = (WifiManager) currentActivity.getSystemService(Context.WIFI_SERVICE);
		return wifiManager.isWifiEnabled();
	}

	/**
	 * Checks if the application is in online status
	 * 
	 * @param currentActivity
	 *            the current activity - the class which extends Activity and
	 *            from which the method is called
	 * @return true if application is in online status, false otherwise
	 */
	public static boolean isApplicationInOnlineStatus(Activity currentActivity) {
		// The application context must be a ForeverMapApplication or this cast fails.
		final ForeverMapApplication mapApp = (ForeverMapApplication) currentActivity.getApplicationContext();
		// This reads the stored preference flag, not the device's actual connectivity.
		return mapApp.getApplicationPreferences().getBooleanPreference("networkConnectivityStatusEnabled");
	}

	/**
	 * Listens for connectivity changes. If the internet is available and there
	 * are resources left to download, the download thread is (re)started
	 * 
	 * @param currentActivity
	 *            the current activity
	 */
	public static void startNetworkListening(final Activity currentActivity) {

		if (currentActivity != null) {

			Logging.writeLog(TAG, " >> Start Network Listening <<  ", Logging.LOG_DEBUG);

			// The receiver is created once and kept statically. It holds no activity and checks
			// connectivity through the context it receives.
			if (internetConnectionReceiver == null) {
				internetConnectionReceiver = new BroadcastReceiver() {

					@Override
					public void onReceive(Context context, Intent intent) {
						if (isNetworkConnected(context)) {
							Logging.writeLog(TAG, " >> Received Data Connection <<  ", Logging.LOG_DEBUG);
							// Unregistering before acting means one registration triggers at most
							// one restart. Listening must be started again to react to later
							// changes.
							Logging.writeLog(TAG, " >> Stop Network Listening <<  ", Logging.LOG_DEBUG);
							context.getApplicationContext().unregisterReceiver(internetConnectionReceiver);
							if (!ResourcesDownloadThread.isPaused) {
								boolean existsOneResourceForDownload = false;
								// The scan and the thread check happen under the same lock on
								// selectedResources, so the list cannot change between finding
								// pending work and starting the thread.
								synchronized (DownloadActivity.selectedResources) {
									for (DownloadResource resource : DownloadActivity.selectedResources) {
										// Only states 1, 2 and 4 count as work still to download.
										if (resource.getState() == 2 || resource.getState() == 1 || resource.getState() == 4) {
											existsOneResourceForDownload = true;
											break;
										}
									}
									if (existsOneResourceForDownload) {
										// A null thread means none is running. Otherwise the
										// running thread is kept, and only its connection start
										// time and retry flag are reset.
										if (DownloadActivity.downloadThread == null) {
											Logging.writeLog(TAG, " >> There are still resources that must be downloaded. So, restart the download thread <<  ", Logging.LOG_DEBUG);
											ResourcesDownloadThread.lastInternetConnectionStartTime = System.currentTimeMillis();
											DownloadActivity.downloadThread = new ResourcesDownloadThread();
											DownloadActivity.downloadThread.start();
										} else {
											ResourcesDownloadThread.lastInternetConnectionStartTime = System.currentTimeMillis();
											ResourcesDownloadThread.anyRetryMade = false;
										}
									}
								}
							}
						}
					}
				};
			}
			final IntentFilter filter = new IntentFilter();
			filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			// Registering on the application context lets the receiver outlive the activity. The
			// stop method unregisters from that same context.
			currentActivity.getApplicationContext().registerReceiver(internetConnectionReceiver, filter);
		}

	}

	/**
	 * Listens for connectivity changes. If the internet is available and no
	 * fixed speed cams request was made yet, that request is executed
	 * 
	 * @param currentActivity
	 *            the current activity
	 */
	public static void startNetworkListeningForFixSpeedCams(final Activity currentActivity) {

		if (currentActivity != null) {

			Logging.writeLog(TAG, " >> Start Network Listening For Fix Speed Cams <<  ", Logging.LOG_DEBUG);

			if (internetConnectionReceiverForSpeedCams == null) {
				internetConnectionReceiverForSpeedCams = new BroadcastReceiver() {

					@Override
					public void onReceive(Context context, Intent intent) {

						if (isNetworkConnected(context)) {
							Logging.writeLog(TAG, " >> Received Data Connection <<  ", Logging.LOG_DEBUG);
							// Listening stops before the preference check, so a connection with a
							// stored time other than 0 still ends listening.
							Logging.writeLog(TAG, " >> Stop Network Listening For Fix Speed Cams <<  ", Logging.LOG_DEBUG);
							context.getApplicationContext().unregisterReceiver(internetConnectionReceiverForSpeedCams);
							final ForeverMapApplication mapApp = (ForeverMapApplication) context.getApplicationContext();
							// A stored time of 0 means no fixed speed cams request was made yet.
							// Any other value skips the request.
							boolean shouldExecuteTheRequest = mapApp.getApplicationPreferences().getLongPreference("lastFixedSpeedCamsRequestTime") == 0 ? true
									: false;
							if (shouldExecuteTheRequest) {
								ForeverMapUtils.checkForFixSpeedCamsRequest(BaseActivity.currentActivity);
							}
						}
					}
				};
			}
			final IntentFilter filter = new IntentFilter();
			filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			currentActivity.getApplicationContext().registerReceiver(internetConnectionReceiverForSpeedCams, filter);
		}

	}

	private static boolean isNetworkConnected(Context context) {
		final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo network = manager.getActiveNetworkInfo();
		return network != null && (network.getType() == ConnectivityManager.TYPE_WIFI
				|| network.getType() == ConnectivityManager.TYPE_MOBILE) && network.isConnected();
	}

	/**
	 * Stops listening for network changes
	 * 
	 * @param currentActivity
	 *            the current activity
	 */
	public static void stopNetworkListening(Activity currentActivity) {
		if (currentActivity != null) {
			Logging.writeLog(TAG, " >> Stop Network Listening <<  ", Logging.LOG_DEBUG);
			currentActivity.getApplicationContext().unregisterReceiver(internetConnectionReceiver);
		}
	}

	/**
	 * Stops listening for network changes for download fixed speed cams
	 * 
	 * @param currentActivity
	 *            the current activity
	 */
	public static void stopNetworkListeningForFixSpeedCams(final Activity currentActivity) {
		if (currentActivity != null) {
			Logging.writeLog(TAG, " >> Stop Network Listening For Fix Speed Cams <<  ", Logging.LOG_DEBUG);
			currentActivity.getApplicationContext().unregisterReceiver(internetConnectionReceiverForSpeedCams);
		}
	}

}
