/*
 * Downloads the queued map and sound-file resources one at a time on a background thread, resuming
 * partial files with HTTP Range requests and showing progress in the status bar and on the
 * download screens. The constructor picks the first resource in DownloadActivity.selectedResources
 * that is in state 1, 2 or 4 and marks it 2. run() then loops over the SKM, TXG and ZIP steps,
 * saving the current step in the "downloadStep" preference so a later thread resumes at the same
 * step. The static volatile flags (isPaused, isCanceledCurrentDownload, downloadStep and the
 * others) are shared with the UI, and most changes to the queue happen while holding the lock on
 * selectedResources. A Handler on the UI thread force-stops a request that stays blocked for 20 s,
 * and goToNextQueuedResource moves on to the next resource and may start a ResourcesInstallThread.
 */
package com.zentatec.forevermapngtrial.http.download;

import android.app.Notification;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.view.WindowManager;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.zentatec.forevermapngtrial.R;
import com.zentatec.forevermapngtrial.application.ApplicationPreferences;
import com.zentatec.forevermapngtrial.application.ForeverMapApplication;
import com.zentatec.forevermapngtrial.database.MapDAO;
import com.zentatec.forevermapngtrial.database.SoundFilesGroupDAO;
import com.zentatec.forevermapngtrial.http.HTTPRequest;
import com.zentatec.forevermapngtrial.model.DownloadResource;
import com.zentatec.forevermapngtrial.ui.activity.BaseActivity;
import com.zentatec.forevermapngtrial.ui.activity.DownloadActivity;
import com.zentatec.forevermapngtrial.ui.activity.DownloadStatusesActivity;
import com.zentatec.forevermapngtrial.ui.activity.PreferencesBaseActivity;
import com.zentatec.forevermapngtrial.ui.custom.adapter.GenericListAdapter;
import com.zentatec.forevermapngtrial.util.FileUtils;
import com.zentatec.forevermapngtrial.util.ForeverMapUtils;
import com.zentatec.forevermapngtrial.util.Logging;
import com.zentatec.forevermapngtrial.util.NetworkUtils;
import com.zentatec.forevermapngtrial.util.ResourcesInstallThread;
import com.zentatec.forevermapngtrial.util.StorageHandler;
import com.zentatec.forevermapngtrial.util.StringUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Class used to connect and to download resources
 */
public class ResourcesDownloadThread extends Thread {

	/** The Constant TAG. */
	private static final String TAG = "ResourcesDownloadThread";

	/** This is used when any http request is blocked. */
	public static final int TIME_OUT_LIMIT_FOR_EDGE_CASES = 2 * 10000;

	/** The Constant DOWNLOAD_SKM_FILE. */
	public static final byte DOWNLOAD_SKM_FILE = 1;

	/** The Constant DOWNLOAD_TXG_FILE. */
	private static final byte DOWNLOAD_TXG_FILE = 2;

	/** The Constant DOWNLOAD_ZIP_FILE. */
	private static final byte DOWNLOAD_ZIP_FILE = 3;

	/** The download step. */
	private static volatile byte downloadStep;

	/** Boolean which specifies if the current resource download was canceled. */
	private static volatile boolean isCanceledCurrentDownload;

	/** Boolean which specifies if the current resource download was paused. */
	public static volatile boolean isPaused;

	/**
	 * This specifies the speed (expressed in bytes per second) from 10 to 10 second. It is displayed under the download
	 * list.
	 */
	public static volatile long downloadSpeedPerSecond;

	/**
	 * This specifies the time when the internet connection started. It is used to calculate speed per seconds
	 * properly(taking into account that the connection can be pauled during a 10 seconds interval and the counted
	 * downloaded bytes are many).
	 */
	public static volatile long lastInternetConnectionStartTime;

	/** Lock on which the download thread waits until the user answers the sound files validation dialog. */
	public static Object soundFilesValidationObject = new Object();

	/** The map DAO. */
	private static MapDAO mapDao;

	/** The sound files group DAO. */
	private static SoundFilesGroupDAO soundFilesGroupDao;

	/** The http request. */
	private HttpRequestBase httpRequest;

	/** This is the current resource that must be downloaded. */
	private DownloadResource currentDownloadResource;

	/** Used to get the last time when the internet was not blocked. */
	private long lastTimeWhenInternetWorked;

	/** Used to get the time when the first retry was made. */
	private long timeAtFirstRetry;

	/**
	 * Used in order to reset the timer which should call a runnable that should signal that a download was stopped and
	 * that a connection must be retried.
	 */
	private Handler downloadTimeoutHandler;

	/**
	 * This is the runnable which is called when the timeout limit is reached => the download was stopped because of
	 * connection loss.
	 */
	private Runnable downloadTimeoutRunnable;

	/** Used to lock the WiFi and not to go in idle mode. */
	private WifiManager.WifiLock wifiLock;

	/** Used to signal the thread to stop working. */
	private volatile boolean mustRun;

	/**
	 * when the network connection is not established the download is stoped, but the resource is not paused
	 */
	private volatile boolean forcedToStop;

	/** This specifies whether any retry was made. */
	public static volatile boolean anyRetryMade;

	/** The time interval index used to be able to calculete average download values for each 10 seconds. */
	private long timeIntervalIndex;

	/** The Constant TIME_TO_REMOVE_FULLSCREEN_WHEN_DOWNLOAD_NOTIFICATION. */
	private static final long TIME_TO_REMOVE_FULLSCREEN_WHEN_DOWNLOAD_NOTIFICATION = 1000;

	static {
		// The DAOs are resolved once, when the class loads, from the activity current at that
		// moment; if there is no activity they stay null and updateCurrentResourceState only
		// changes the in-memory state.
		mapDao = null;
		soundFilesGroupDao = null;
		if (BaseActivity.currentActivity != null && (ForeverMapApplication) BaseActivity.currentActivity.getApplication() != null) {
			mapDao = ((ForeverMapApplication) BaseActivity.currentActivity.getApplication()).getMapDAO();
			soundFilesGroupDao = ((ForeverMapApplication) BaseActivity.currentActivity.getApplication()).getSoundFilesGroupDAO();
		}
	}

	/**
	 * Instantiates a new resources download thread.
	 */
	public ResourcesDownloadThread() {
		// These flags are static, so creating a new thread resets them for every holder of the
		// class, including any earlier instance.
		isCanceledCurrentDownload = false;
		isPaused = false;
		forcedToStop = false;
		final ApplicationPreferences appPrefs = ((ForeverMapApplication) BaseActivity.currentActivity.getApplicationContext()).getApplicationPreferences();
		// The step is restored from preferences so that a download interrupted during the TXG or
		// ZIP step resumes that step instead of starting over at SKM.
		downloadStep = (byte) appPrefs.getIntPreference("downloadStep");
		// Locking the shared queue keeps the choice of resource consistent with the pause, cancel
		// and next-resource code, which take the same lock.
		synchronized (DownloadActivity.selectedResources) {
			for (DownloadResource resource : DownloadActivity.selectedResources) {
				// Only the first resource in list order that is in state 1, 2 or 4 is taken,
				// because of the break at the end of this block; if none matches,
				// currentDownloadResource stays null and run() skips the download.
				if (resource.getState() == 1 || resource.getState() == 2 || resource.getState() == 4) {
					if (resource.getState() == 1) {
						// Progress values are reset only for a resource in state 1, which has not
						// started yet; a started or paused resource keeps its values for the
						// progress display.
						DownloadStatusesActivity.downloadValues = new long[4];
						StringUtils.updateDownloadResourceValues();
						// On the UI thread, fullscreen is dropped for 1000 ms when both
						// preferences are set, so the status bar and the new download notification
						// become visible; it is restored only if "displayFullscreen" is still set
						// when the delay ends.
						BaseActivity.currentActivity.runOnUiThread(new Runnable() {
							public void run() {
								if (appPrefs.getBooleanPreference("displayFullscreen")
										&& appPrefs.getBooleanPreference("networkConnectivityStatusEnabled")) {
									BaseActivity.currentActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
									Handler fullScreenHandler = new Handler();
									fullScreenHandler.postDelayed(new Runnable() {
										public void run() {
											if (((ForeverMapApplication) BaseActivity.currentActivity.getApplicationContext()).getApplicationPreferences()
													.getBooleanPreference("displayFullscreen")) {
												BaseActivity.currentActivity.getWindow()
														.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
											}
										}
									}, ResourcesDownloadThread.TIME_TO_REMOVE_FULLSCREEN_WHEN_DOWNLOAD_NOTIFICATION);
								}
							}
						});
					}
					// A resource without a download path gets one here: maps use the temporary
					// download folder, and sound files use the advisor folder plus the code and a
					// slash, e.g. code "en" gives "<advisor folder>en/". The path is also stored
					// through the matching DAO so it survives a restart.
					if (resource.getDownloadPath() == null || resource.getDownloadPath().equals("")) {
						if (resource.getResourceType() == DownloadResource.MAP_RESOURCE) {
							String temporaryPath = ForeverMapUtils
									.getTemporaryPathForDownloadingResource(BaseActivity.currentActivity.getApplicationContext());
							resource.setDownloadPath(temporaryPath);
							mapDao.updateMapDownloadPath(resource.getCode(), resource.getDownloadPath());
						} else if (resource.getResourceType() == DownloadResource.SOUND_FILE_RESOURCE) {
							final StringBuilder downloadPath = new StringBuilder(
									ForeverMapUtils.getAdvisorFolderPath(BaseActivity.currentActivity.getApplicationContext())).append(resource.getCode())
									.append(PATH_DELIMITER);
							File downloadFolder = new File(downloadPath.toString());
							// An existing entry at the path is deleted and then mkdirs() recreates
							// the folder for the sound files.
							if (downloadFolder.exists()) {
								downloadFolder.delete();
							}
							downloadFolder.mkdirs();
							resource.setDownloadPath(downloadPath.toString());
							soundFilesGroupDao.updateSoundFileDownloadPath(resource.getCode(), resource.getDownloadPath());
						}
					}
					// Resources in state 1 or 4 move to state 2 and are saved; a resource already
					// in state 2 is not written again.
					if (resource.getState() != 2) {
						resource.setState((byte) 2);
						updateCurrentResourceState(resource);
					}
					currentDownloadResource = resource;
					DownloadStatusesActivity.currentDownloadingResource = resource;

					// The index and the components are refreshed only while the status screen is
					// showing; other screens pick up currentDownloadingResource later.
					if (BaseActivity.currentActivity != null && BaseActivity.currentActivity instanceof DownloadStatusesActivity) {
						DownloadStatusesActivity.currentDownloadIndex = DownloadStatusesActivity.findCurrentDownloadingResourceIndex();
						((DownloadStatusesActivity) BaseActivity.currentActivity).updateDownloadComponents(true);
					}
					break;
				}
			}
		}
		// The WiFi lock is only created here; run() acquires it before the download loop and
		// releases it after the loop ends.
		if (BaseActivity.currentActivity != null) {
			WifiManager wifiManager = (WifiManager) BaseActivity.currentActivity.getSystemService(Context.WIFI_SERVICE);
			wifiLock = wifiManager.createWifiLock("my_lock");
		}

		// mapsDownloadURL comes from the framework map object. If the call throws a
		// RuntimeException whose cause is a framework initialization exception, the map data is
		// initialized and the call is tried once more; if the object is missing, it is initialized
		// first. If the object is still unavailable, mapsDownloadURL stays null.
		ForeverMapApplication mapApp = (ForeverMapApplication) BaseActivity.currentActivity.getApplication();
		if (mapApp.getFrameworkMapObject() != null) {
			try {
				mapsDownloadURL = mapApp.getFrameworkMapObject().getMapsDownloadBasePath();
			} catch (RuntimeException ex) {
				Logging.writeLog(TAG, "Exception when executing framework operations = " + ex.getMessage(), Logging.LOG_DEBUG);
				if (ex.getCause() != null && ex.getCause().toString() != null
						&& ex.getCause().toString().startsWith("com.zentatec.ngx.exception.SKMapsInitializationException")) {
					ForeverMapUtils.initializeMapData(BaseActivity.currentActivity);
					if (mapApp.getFrameworkMapObject() != null) {
						mapsDownloadURL = mapApp.getFrameworkMapObject().getMapsDownloadBasePath();
					}
				}
			}
		} else {
			ForeverMapUtils.initializeMapData(BaseActivity.currentActivity);
			if (mapApp.getFrameworkMapObject() != null) {
				mapsDownloadURL = mapApp.getFrameworkMapObject().getMapsDownloadBasePath();
			}
		}
	}

	/**
	 * This is used to display the download notification under the top bar.
	 * 
	 * @param returnIntentBooleanExtras
	 *            boolean extras put on the intent opened from the notification
	 * @param displayTemporaryRemovedFullScreenMode
	 *            whether the full screen mode is removed for a short time
	 */
	public static void showDownloadNotification(final HashMap<String, Boolean> returnIntentBooleanExtras, final boolean displayTemporaryRemovedFullScreenMode) {

		// Fullscreen is removed only when the preference and the
		// displayTemporaryRemovedFullScreenMode argument are both true; the delayed runnable
		// re-adds it after 1000 ms, checking the preference again at that moment.
		BaseActivity.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (((ForeverMapApplication) BaseActivity.currentActivity.getApplicationContext()).getApplicationPreferences().getBooleanPreference(
						"displayFullscreen")
						&& displayTemporaryRemovedFullScreenMode) {
					// remove temporary the full screen mode
					BaseActivity.currentActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
					Handler fullScreenHandler = new Handler();
					fullScreenHandler.postDelayed(new Runnable() {
						public void run() {
							BaseActivity.currentActivity.runOnUiThread(new Runnable() {
								public void run() {
									if (((ForeverMapApplication) BaseActivity.currentActivity.getApplicationContext()).getApplicationPreferences()
											.getBooleanPreference("displayFullscreen")) {
										BaseActivity.currentActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
									}
								}
							});
						}
					}, TIME_TO_REMOVE_FULLSCREEN_WHEN_DOWNLOAD_NOTIFICATION);
				}
			}
		});

		// cancel the previous notification and put a new one on the status bar
		if (ForeverMapUtils.downloadProgressNotification != null) {
			// Any notification still shown is cancelled first, so only one download notification
			// with this id is shown.
			ForeverMapUtils.downloadProgressNotification.cancel(ForeverMapUtils.DOWNLOAD_RESOURCE_NOTIF_ID);
		}
		Integer notificationLayout = null;
		// Before Honeycomb the custom progress layout is passed in; on later versions the layout
		// stays null and the subtitle is emptied, because updateTheDownloadNotification draws the
		// progress through the builder instead.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			notificationLayout = R.layout.element_download_progress_notification;
		}
		String currentDownloadedCountry = ((ForeverMapApplication) BaseActivity.currentActivity.getApplication()).getApplicationPreferences()
				.getStringPreference("currentDownloadingResourceName");
		// A missing name becomes an empty string so the title reads as the plain download title
		// instead of ending in "null".
		if (currentDownloadedCountry == null) {
			currentDownloadedCountry = "";
		}
		Integer currentDownloadedCountryFlagId = ((ForeverMapApplication) BaseActivity.currentActivity.getApplication()).getApplicationPreferences()
				.getIntPreference("currentDownloadingResourceId");
		// An id of 0 is treated the same as a missing id, so no flag icon is passed.
		if (currentDownloadedCountryFlagId == null || currentDownloadedCountryFlagId.intValue() == 0) {
			currentDownloadedCountryFlagId = null;
		}
		String notifSubtitle = BaseActivity.currentActivity.getResources().getString(R.string.download_in_progress_notification_subtitle);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			notifSubtitle = "";
		}
		// The returned object is kept in ForeverMapUtils so later updates and the cancel calls can
		// reach it; the ongoing and no-clear flags keep the user from swiping the notification
		// away.
		ForeverMapUtils.downloadProgressNotification = ForeverMapUtils.showNotification(DownloadStatusesActivity.class,
				BaseActivity.currentActivity,
				ForeverMapUtils.DOWNLOAD_RESOURCE_NOTIF_ID,
				BaseActivity.currentActivity.getResources().getString(R.string.download_resource_notification_title) + " " + currentDownloadedCountry,
				notifSubtitle,
				currentDownloadedCountryFlagId,
				R.drawable.stat_sys_download_anim0,
				new int[] { 1048576 },
				new int[] { Notification.FLAG_ONGOING_EVENT, Notification.FLAG_NO_CLEAR },
				false,
				notificationLayout,
				returnIntentBooleanExtras);
	}

	/**
	 * This is used to remove the download notification under the top bar.
	 */
	public static void removeDownloadNotification() {
		// When the reference is gone, a notification is shown first so there is an object to
		// cancel the notification id with.
		if (ForeverMapUtils.downloadProgressNotification == null) {
			// If notification was killed, and it was then updated, the
			// downloadProgressNotification variable from ForeverMapUtils has
			// null value.
			showDownloadNotification(null, false);
		}

		if (ForeverMapUtils.downloadProgressNotification != null) {
			// Both references are cleared, so the next updateTheDownloadNotification call
			// recreates the notification and its builder instead of updating a cancelled one.
			ForeverMapUtils.downloadProgressNotification.cancel(ForeverMapUtils.DOWNLOAD_RESOURCE_NOTIF_ID);
			ForeverMapUtils.downloadProgressNotification = null;
			ForeverMapUtils.downloadProgressNotificationBuilder = null;
		}
	}

	/**
	 * This method builds download progress notification flags.
	 * 
	 * @return the boolean extras marking that the intent comes from the download notification
	 */
	public static HashMap<String, Boolean> buildDownloadProgressNotificationFlags() {
		// The single "fromDownloadNotification" extra lets the screen opened from the notification
		// know where it was opened from.
		HashMap<String, Boolean> boolFlags = new HashMap<String, Boolean>();
		boolFlags.put("fromDownloadNotification", true);
		return boolFlags;
	}

	/**
	 * This method builds download progress notification resources name and id.
	 */
	public static void buildDownloadProgressNotificationResources(DownloadResource currentDownloadResource) {
		// The name and icon id are saved in preferences because both notification methods read
		// them back from there. Maps use the resource name and getBigID(), and sound files use the
		// language name and a fixed sound-files icon; other types change nothing, but the
		// preferences are still saved.
		if (currentDownloadResource.getResourceType() == DownloadResource.MAP_RESOURCE) {
			((ForeverMapApplication) BaseActivity.currentActivity.getApplication()).getApplicationPreferences().setPreference(
					"currentDownloadingResourceName", currentDownloadResource.getName());
			((ForeverMapApplication) BaseActivity.currentActivity.getApplication()).getApplicationPreferences().setPreference(
					"currentDownloadingResourceId", currentDownloadResource.getBigID());
		} else if (currentDownloadResource.getResourceType() == DownloadResource.SOUND_FILE_RESOURCE) {
			((ForeverMapApplication) BaseActivity.currentActivity.getApplication()).getApplicationPreferences().setPreference(
					"currentDownloadingResourceName", currentDownloadResource.getLanguageName());
			((ForeverMapApplication) BaseActivity.currentActivity.getApplication()).getApplicationPreferences().setPreference(
					"currentDownloadingResourceId", R.drawable.icon_soundfiles_white);
		}
		((ForeverMapApplication) BaseActivity.currentActivity.getApplication()).getApplicationPreferences().savePreferences();
	}

	/**
	 * This method cancels the current resource download.
	 */
	public static void cancelCurrentDownload() {
		// The notification is removed in both branches below, whether or not a thread is running.
		removeDownloadNotification();
		// With no thread running, all cleanup happens here; with a thread running, only the flag
		// is set and the thread deletes its own partial file in its read loop or in goOnOrStop.
		if (DownloadActivity.downloadThread == null) {
			// no download thread is running
			DownloadResource selectedResource = null;
			// The first resource in state 2 or 4 is the one that was started or paused.
			for (DownloadResource resource : DownloadActivity.selectedResources) {
				if (resource.getState() == 2 || resource.getState() == 4) {
					selectedResource = resource;
					break;
				}
			}
			if (selectedResource != null) {
				// clear all data
				if (selectedResource.getDownloadPath() != null) {

					if (selectedResource.getResourceType() == DownloadResource.MAP_RESOURCE) {
						// Which files are deleted depends on the static downloadStep: the SKM step
						// deletes .skm, the TXG step deletes .skm and .txg, and the ZIP step
						// deletes all three. For example, path "/x/" with code "de" in the ZIP
						// step removes /x/de.skm, /x/de.txg and /x/de.zip.
						if (downloadStep == DOWNLOAD_SKM_FILE) {
							String skmPath = new StringBuilder(selectedResource.getDownloadPath()).append(selectedResource.getCode()).append(".skm")
									.toString();
							File skmFile = new File(skmPath);
							if (skmFile != null && skmFile.exists()) {
								FileUtils.deleteFile(skmFile);
							}
						} else if (downloadStep == DOWNLOAD_TXG_FILE) {
							String skmPath = new StringBuilder(selectedResource.getDownloadPath()).append(selectedResource.getCode()).append(".skm")
									.toString();
							File skmFile = new File(skmPath);
							if (skmFile != null && skmFile.exists()) {
								FileUtils.deleteFile(skmFile);
							}
							String txgPath = new StringBuilder(selectedResource.getDownloadPath()).append(selectedResource.getCode()).append(".txg")
									.toString();
							File txgFile = new File(txgPath);
							if (txgFile != null && txgFile.exists()) {
								FileUtils.deleteFile(txgFile);
							}
							// Resetting to the SKM step means the next resource starts with its
							// first file.
							downloadStep = DOWNLOAD_SKM_FILE;
						} else if (downloadStep == DOWNLOAD_ZIP_FILE) {
							String skmPath = new StringBuilder(selectedResource.getDownloadPath()).append(selectedResource.getCode()).append(".skm")
									.toString();
							File skmFile = new File(skmPath);
							if (skmFile != null && skmFile.exists()) {
								FileUtils.deleteFile(skmFile);
							}
							String txgPath = new StringBuilder(selectedResource.getDownloadPath()).append(selectedResource.getCode()).append(".txg")
									.toString();
							File txgFile = new File(txgPath);
							if (txgFile != null && txgFile.exists()) {
								FileUtils.deleteFile(txgFile);
							}
							String zipPath = new StringBuilder(selectedResource.getDownloadPath()).append(selectedResource.getCode()).append(".zip")
									.toString();
							File zipFile = new File(zipPath);
							if (zipFile != null && zipFile.exists()) {
								FileUtils.deleteFile(zipFile);
							}
							downloadStep = DOWNLOAD_SKM_FILE;
						}
					} else if (selectedResource.getResourceType() == DownloadResource.SOUND_FILE_RESOURCE) {
						String zipPath = new StringBuilder(selectedResource.getDownloadPath()).append(selectedResource.getCode()).append(".zip")
								.toString();
						File zipFile = new File(zipPath);
						if (zipFile != null && zipFile.exists()) {
							FileUtils.deleteFile(zipFile);
						}
						// Sound files only use the ZIP step, so only their .zip file is deleted
						// before the step goes back to SKM.
						downloadStep = DOWNLOAD_SKM_FILE;
					}
					// The reset step is saved so the next thread, which reads "downloadStep" in
					// its constructor, does not resume at the cancelled resource's step.
					ApplicationPreferences appPrefs = ((ForeverMapApplication) BaseActivity.currentActivity.getApplicationContext())
							.getApplicationPreferences();
					appPrefs.setPreference("downloadStep", downloadStep);
					appPrefs.savePreferences();
				}
				// The cancelled resource's data is cleared, the new state is saved, and the
				// resource leaves the queue, so the constructor of the next thread cannot pick it
				// again.
				selectedResource.clearResourceData(false);
				updateCurrentResourceState(selectedResource);
				DownloadActivity.selectedResources.remove(selectedResource);
			}
			// no more pause
			if (isPaused) {
				boolean existsOneResourceForDownload = false;
				for (DownloadResource resource : DownloadActivity.selectedResources) {
					if (resource.getState() == 1) {
						existsOneResourceForDownload = true;
						break;
					}
				}
				if (existsOneResourceForDownload) {
					lastInternetConnectionStartTime = System.currentTimeMillis();
					DownloadActivity.downloadThread = new ResourcesDownloadThread();
					DownloadActivity.downloadThread.start();
				}
			}
		} else {
			// signal the download thread to stop the current download
			isCanceledCurrentDownload = true;
		}
		// isPaused is cleared in both branches, so a cancel also ends a pause.
		isPaused = false;
	}

	/**
	 * This is used to update the current resource state from the database.
	 * 
	 * @param resource
	 *            - currently downloaded resource.
	 */
	private static void updateCurrentResourceState(DownloadResource resource) {
		// The state is written through the DAO that matches the resource type; if that DAO is
		// null, or the type is neither map nor sound file, only the in-memory object changes.
		if (resource.getResourceType() == DownloadResource.MAP_RESOURCE) {
			if (mapDao != null) {
				mapDao.updateMapState(resource);
			}
		} else if (resource.getResourceType() == DownloadResource.SOUND_FILE_RESOURCE) {
			if (soundFilesGroupDao != null) {
				soundFilesGroupDao.updateSoundFilesGroupState(resource);
			}
		}
	}

	/**
	 * This is used in order to notify the current activity that the download progress has changed.
	 * 
	 * @param downloadedBytes
	 *            Number of bytes downloaded yet from this resource.
	 * @param downloadedBytesInThisConnection
	 *            Number of bytes downloaded after the resuming of downloading.
	 * @param estimateTime
	 *            If it is required to (re)estimate download average remained time and total time.
	 */

	private void notifyDownloadProgress(long downloadedBytes, long downloadedBytesInThisConnection, boolean estimateTime) {
		// The notification is refreshed first, from downloadValues[1] as it was computed by the
		// previous call, so the percentage shown there trails this update by one call.
		updateTheDownloadNotification();
		// Counts the calls so that every tenth call with estimateTime set recomputes the average
		// speed.
		timeIntervalIndex++;
		// downloadedBytes is the offset in the current file, so the sizes of the files already
		// finished are added. For example, with an SKM size of 40 MB in the TXG step and 3 MB of
		// textures on disk, 43 MB is reported.
		long mapSize = currentDownloadResource.getSize() + currentDownloadResource.getTexturesBigFileSize();
		if (downloadStep == DOWNLOAD_TXG_FILE) {
			downloadedBytes += currentDownloadResource.getSkmSize();
		}
		if (downloadStep == DOWNLOAD_ZIP_FILE) {
			downloadedBytes += currentDownloadResource.getSkmSize() + currentDownloadResource.getTexturesBigFileSize();
		}
		// never report more bytes than the map size
		if (downloadedBytes > mapSize) {
			downloadedBytes = mapSize;
		}

		currentDownloadResource.setNoDownloadedBytes(downloadedBytes);
		currentDownloadResource.setDownloadedBytesInLastConnection(downloadedBytesInThisConnection);

		//// update download list status
		if (currentDownloadResource.getResourceType() == DownloadResource.MAP_RESOURCE && BaseActivity.currentActivity != null
				&& BaseActivity.currentActivity instanceof DownloadActivity) {
			StringUtils.updateDownloadResourceValues();
			if (BaseActivity.currentActivity instanceof DownloadActivity) {
				((DownloadActivity) BaseActivity.currentActivity).updateDownloadComponents(true);
			}
		}

		//// update download progress tab
		if (DownloadStatusesActivity.currentDownloadingResource != null) {

			// The status screen's resource gets the same numbers, because calculateDownloadValues
			// works from currentDownloadingResource.
			DownloadStatusesActivity.currentDownloadingResource.setNoDownloadedBytes(downloadedBytes);
			DownloadStatusesActivity.currentDownloadingResource.setDownloadedBytesInLastConnection(downloadedBytesInThisConnection);

			if (estimateTime) {
				// Calls come about once a second from the read loop, so the speed is recomputed
				// roughly every 10 s. The calls in between only update the remaining time and the
				// percentage, and the counter is reset to 0 when it reaches 10.
				if (timeIntervalIndex < 10) {
					// calculete only average download time remained and percentage progress
					DownloadStatusesActivity.calculateDownloadValues(false, true);
				} else {
					timeIntervalIndex = 0;
					// calculete average download speed (bytes/second), download time remained and percentage progress
					DownloadStatusesActivity.calculateDownloadValues(true, false);
				}
			} else {
				// calculete only percentage progress
				DownloadStatusesActivity.calculateDownloadValues(false, false);
			}
			if (BaseActivity.currentActivity != null && BaseActivity.currentActivity instanceof DownloadStatusesActivity) {
				((DownloadStatusesActivity) BaseActivity.currentActivity).updateDownloadComponents(true);
			}
		}
	}

	/**
	 * This is used to update the download notification under the top bar.
	 */
	private void updateTheDownloadNotification() {
		// The notification is recreated when either reference is missing, for example after
		// removeDownloadNotification; the builder is then read back from ForeverMapUtils.
		if (ForeverMapUtils.downloadProgressNotification == null || ForeverMapUtils.downloadProgressNotificationBuilder == null) {
			showDownloadNotification(buildDownloadProgressNotificationFlags(), false);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// downloadValues[1] is the percentage, shown as a progress bar out of 100 and as text
			// such as "42%".
			ForeverMapUtils.downloadProgressNotificationBuilder.setProgress(100, (int) DownloadStatusesActivity.downloadValues[1], false);
		}
		ForeverMapUtils.downloadProgressNotificationBuilder.setContentText(String.valueOf((int) DownloadStatusesActivity.downloadValues[1]) + "%");

		Notification currentNotif = ForeverMapUtils.downloadProgressNotificationBuilder.build();
		// The flags are set again on each built notification so it stays ongoing and cannot be
		// cleared by the user.
		currentNotif.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;

		// Before Honeycomb a new RemoteViews is filled on each update with the bar, the title, the
		// flag icon and the percentage, because the builder progress used above needs Honeycomb or
		// later.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			currentNotif.contentView = new RemoteViews(BaseActivity.currentActivity.getApplicationContext().getPackageName(),
					R.layout.element_download_progress_notification);
			currentNotif.contentView.setProgressBar(R.id.download_status_progress, 100, (int) DownloadStatusesActivity.downloadValues[1], false);
			String currentDownloadedCountry = ((ForeverMapApplication) BaseActivity.currentActivity.getApplication()).getApplicationPreferences()
					.getStringPreference("currentDownloadingResourceName");
			if (currentDownloadedCountry == null) {
				currentDownloadedCountry = "";
			}
			currentNotif.contentView.setTextViewText(R.id.download_status_text, BaseActivity.currentActivity.getResources().getString(
					R.string.download_resource_notification_title)
					+ " " + currentDownloadedCountry);
			Integer currentDownloadedCountryFlagId = ((ForeverMapApplication) BaseActivity.currentActivity.getApplication()).getApplicationPreferences()
					.getIntPreference("currentDownloadingResourceId");
			if (currentDownloadedCountryFlagId == null || currentDownloadedCountryFlagId.intValue() == 0) {
				currentDownloadedCountryFlagId = null;
			}
			if (currentDownloadedCountryFlagId != null) {
				currentNotif.contentView.setImageViewResource(R.id.status_icon, currentDownloadedCountryFlagId);
			}
			currentNotif.contentView.setTextViewText(R.id.download_status_subtitle_text, String.valueOf((int) DownloadStatusesActivity.downloadValues[1])
					+ "%");
		}
		// The update is posted only when the notification reference is still set.
		if (ForeverMapUtils.downloadProgressNotification != null) {
			ForeverMapUtils.downloadProgressNotification.notify(ForeverMapUtils.DOWNLOAD_RESOURCE_NOTIF_ID, currentNotif);
		}
	}

	/**
	 * This is called when there is an error at sending a request or when the data connection was lost.
	 */
	private void notifyErrorAtDownloadRequest() {
		// All UI work runs on the UI thread, because this method is called from the download
		// thread.
		if (BaseActivity.currentActivity != null) {

			BaseActivity.currentActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					String messageResult = BaseActivity.currentActivity.getResources().getString(R.string.data_connection_lost);
					Logging.writeLog(TAG, messageResult, Logging.LOG_DEBUG);
					Toast.makeText(BaseActivity.currentActivity.getApplicationContext(), messageResult, Toast.LENGTH_LONG).show();

					// Update download progress for the UI to know that
					// connection was lost
					DownloadStatusesActivity.mustUpdateResourceInfoWhenConnectionLost = true;

					// Update UI from download progress
					if (BaseActivity.currentActivity instanceof DownloadStatusesActivity) {
						((DownloadStatusesActivity) BaseActivity.currentActivity).getAdapter().updateResourceInfoWhenConnectionStateChanged(
								false);
					}
					// Update UI from country selection list
					else if (BaseActivity.currentActivity instanceof DownloadActivity && currentDownloadResource != null
							&& currentDownloadResource.getResourceType() == DownloadResource.MAP_RESOURCE) {
						((DownloadActivity) BaseActivity.currentActivity).updateDownloadComponents(true);
					}
				}
			});
		}
	}

	/**
	 * Retries the download after a short sleep, or stops the thread if the download was paused or canceled.
	 */
	private void goOnOrStop() {
		// After forceToStop the thread is already detached and mustRun is false, so nothing is
		// done and the loop ends.
		if (!forcedToStop) {
			if (!isPaused && !isCanceledCurrentDownload) {
				// The first failure starts a 15 s window in which failed requests are retried
				// every 500 ms; a successful response clears anyRetryMade, so a later failure
				// starts a new window. For example, with the first failure at t=0, a failure at 3
				// s sleeps and retries, and one at 15.2 s stops the thread.
				if (!ResourcesDownloadThread.anyRetryMade) {
					// Save the time when the first retry was made
					timeAtFirstRetry = System.currentTimeMillis();
					ResourcesDownloadThread.anyRetryMade = true;
				}

				if ((System.currentTimeMillis() - timeAtFirstRetry) < 15 * 1000) {
					// Keep trying to send requests for 15 seconds after the
					// connection failed for the first time
					Logging.writeLog(TAG, "Sleep and then retry", 3);
					try {
						// After the sleep, control goes back to the loop in run(), which builds
						// and sends a new request for the same step.
						sleep(500);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
				} else {
					stopIfTimeoutLimitEnded(true);
				}
			} else {
				// downloadThread must be null before cancelCurrentDownload runs, so that it takes
				// its cleanup branch and deletes the files, instead of only setting the flag
				// again.
				if (isCanceledCurrentDownload) {
					synchronized (DownloadActivity.selectedResources) {
						// signall the download thread to stop it
						DownloadActivity.downloadThread = null;
						cancelCurrentDownload();
						isCanceledCurrentDownload = false;
						mustRun = false;
						boolean existsOneResourceForDownload = false;
						for (DownloadResource resource : DownloadActivity.selectedResources) {
							if (resource.getState() == 2
									|| resource.getState() == 1) {
								existsOneResourceForDownload = true;
								break;
							}
						}
						// Resources left in state 1 or 2 are not started here; the network
						// listener is relied on to resume the queue once a connection is available
						// again.
						if (existsOneResourceForDownload) {
							// wait until the internet connection is re-established
							NetworkUtils.startNetworkListening(BaseActivity.currentActivity);
						}
						return;
					}
				}

				if (isPaused) {
					synchronized (DownloadActivity.selectedResources) {
						// A pause while retrying saves state 4 and detaches the thread; mustRun
						// false ends the loop in run().
						currentDownloadResource.setState((byte) 4);
						updateCurrentResourceState(currentDownloadResource);
						DownloadActivity.downloadThread = null;
						mustRun = false;
					}
				}
			}
		}
	}

	/** The maps download url defined by the URL related to current active region and map version. */
	private String mapsDownloadURL;

	/** The Constant PATH_DELIMITER. */
	public static final String PATH_DELIMITER = "/";

	/**
	 * Indicate that any retry was made in case of "try again to download" option, or this is false in case of "ok"
	 * option.
	 */
	public static volatile boolean tryAgainToDownloadCurrentSoundFile;

	/** The http prop range. */
	private static String HTTP_PROP_RANGE = "Range";

	/**
	 * Suffix for sounds file name, used only for disaster solutions, i.e in case there will be 2 types of sounds
	 * changed at different times of the year, this field will contain the subversion.
	 */
	private static String soundsVersionSuffix = ".0";

	/** @see java.lang.Thread#run() */
	@Override
	public void run() {
		// The download runs only when the network connectivity preference is enabled; otherwise
		// the offline dialog is shown at the end of this method.
		ForeverMapApplication mapApp = (ForeverMapApplication) BaseActivity.currentActivity.getApplication();
		ApplicationPreferences preferences = mapApp.getApplicationPreferences();
		if (preferences.getBooleanPreference("networkConnectivityStatusEnabled")) {

			// When the constructor found no queued resource, nothing is downloaded and only
			// downloadThread is cleared.
			if (currentDownloadResource != null) {
				buildDownloadProgressNotificationResources(currentDownloadResource);

				// To keep UI updated
				showDownloadNotification(buildDownloadProgressNotificationFlags(), false);

				if (wifiLock != null) {
					wifiLock.acquire();
				}
				// These locals live for the whole loop, so bytesReadInThisConnection keeps adding
				// up across steps, retries and resources handled by this thread.
				InputStream responseStream = null;
				long bytesReadInThisConnection = 0;
				long lastDownloadProgressTime = 0;
				// mustRun is cleared by pause, cancel, forceToStop, the timeout stop and by
				// goToNextQueuedResource when the queue is empty.
				mustRun = true;
				ResourcesDownloadThread.anyRetryMade = false;
				timeAtFirstRetry = 0;
				long memoryNeeded = -1;
				// Connect and read timeouts of 15 s each make a stalled request fail with an
				// IOException, which goes to the retry handling below.
				HttpParams params = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(params, 15 * 1000);
				HttpConnectionParams.setSoTimeout(params, 15 * 1000);
				HttpClient httpClient = new DefaultHttpClient(params);
				timeIntervalIndex = 0;
				lastTimeWhenInternetWorked = System.currentTimeMillis();
				// Each pass sends one request for the current step of the current resource; the
				// successful and failed request paths end with continue, so the break at the
				// bottom is reached only by the out-of-space branches.
				while (mustRun) {
					long neededSize;
					// Maps need room for the SKM and texture files, while other resources need
					// room for the archive and its unpacked content. A result of 0 lets the
					// download go on; a positive value or -1 shows the out-of-space dialog and
					// ends the loop.
					if (currentDownloadResource.getResourceType() == DownloadResource.MAP_RESOURCE) {
						neededSize = currentDownloadResource.getSize() + currentDownloadResource.getTexturesBigFileSize();
					} else {
						neededSize = currentDownloadResource.getSize() + currentDownloadResource.getUnzippedSize();
					}
					memoryNeeded = StorageHandler.getNeededBytesForADownload(neededSize);
					Logging.writeLog(TAG, "Memory needed = " + memoryNeeded, Logging.LOG_DEBUG);

					if (memoryNeeded == 0) {

						String localPathForDownloadedResource = null;
						String downloadResourceURL = null;
						// Sound files only have a ZIP file, so their step is forced to ZIP and
						// saved on every pass.
						if (currentDownloadResource.getResourceType() == DownloadResource.SOUND_FILE_RESOURCE) {
							downloadStep = DOWNLOAD_ZIP_FILE;
							preferences.setPreference("downloadStep", downloadStep);
							preferences.savePreferences();
						}
						String temporaryPath = null;
						// For the SKM and TXG steps the local file is "<path><code>.skm" or
						// "<path><code>.txg", and the URL is mapsDownloadURL, a slash and the
						// resource or texture path; for example, path "/sd/tmp/" and code "fr"
						// give "/sd/tmp/fr.skm".
						if (downloadStep == DOWNLOAD_SKM_FILE || downloadStep == DOWNLOAD_TXG_FILE) {
							if (currentDownloadResource.getDownloadPath() != null && !currentDownloadResource.getDownloadPath().equals("")) {
								temporaryPath = currentDownloadResource.getDownloadPath();
							} else {
								// Normally we shouldn't be here
								temporaryPath = ForeverMapUtils.getTemporaryPathForDownloadingResource(BaseActivity.currentActivity
										.getApplicationContext());
								currentDownloadResource.setDownloadPath(temporaryPath);
								mapDao.updateMapDownloadPath(currentDownloadResource.getCode(),
										currentDownloadResource.getDownloadPath());
							}
							if (temporaryPath != null) {
								if (downloadStep == DOWNLOAD_SKM_FILE) {
									localPathForDownloadedResource = new StringBuilder(temporaryPath).append(currentDownloadResource.getCode())
											.append(".skm").toString();
									downloadResourceURL = new StringBuilder(mapsDownloadURL).append(PATH_DELIMITER).append(
											currentDownloadResource.getPath()).toString();
								} else {
									localPathForDownloadedResource = new StringBuilder(temporaryPath).append(currentDownloadResource.getCode())
											.append(".txg").toString();
									downloadResourceURL = new StringBuilder(mapsDownloadURL).append(PATH_DELIMITER).append(
											currentDownloadResource.getTexturesBigFilePath()).toString();
								}
							}
						} else if (downloadStep == DOWNLOAD_ZIP_FILE) {
							// In the ZIP step a missing path is rebuilt from the advisor folder
							// for sound files, or from the temporary folder for maps, and saved
							// through the matching DAO.
							temporaryPath = currentDownloadResource.getDownloadPath();
							if (temporaryPath == null || temporaryPath.equals("")) {
								if (currentDownloadResource.getResourceType() == DownloadResource.SOUND_FILE_RESOURCE) {
									final StringBuilder downloadPath = new StringBuilder(ForeverMapUtils
											.getAdvisorFolderPath(BaseActivity.currentActivity.getApplicationContext())).append(
											currentDownloadResource.getCode()).append(PATH_DELIMITER);
									File downloadFolder = new File(downloadPath.toString());
									if (downloadFolder.exists()) {
										downloadFolder.delete();
									}
									downloadFolder.mkdirs();
									temporaryPath = downloadPath.toString();
									currentDownloadResource.setDownloadPath(temporaryPath);
									soundFilesGroupDao.updateSoundFileDownloadPath(currentDownloadResource.getCode(),
											currentDownloadResource.getDownloadPath());
								} else {
									// Normally we shouldn't get to the
									// 'else' case
									temporaryPath = ForeverMapUtils
											.getTemporaryPathForDownloadingResource(BaseActivity.currentActivity.getApplicationContext());
									currentDownloadResource.setDownloadPath(temporaryPath);
									mapDao.updateMapDownloadPath(currentDownloadResource.getCode(),
											currentDownloadResource.getDownloadPath());
								}
							}
							// The archive is stored in the same folder as "<code>.zip".
							if (temporaryPath != null) {
								localPathForDownloadedResource = new StringBuilder(temporaryPath).append(currentDownloadResource.getCode())
										.append(".zip").toString();
							}
							if (currentDownloadResource.getResourceType() == DownloadResource.MAP_RESOURCE) {
								downloadResourceURL = new StringBuilder(mapsDownloadURL).append(PATH_DELIMITER).append(
										currentDownloadResource.getZipPath()).toString();
							} else if (currentDownloadResource.getResourceType() == DownloadResource.SOUND_FILE_RESOURCE) {
								if ("production".equals("production")) {
									downloadResourceURL = "http://" + HTTPRequest.getInstance().getDevKey() + "."
											+ "http://files.example/3.0/sound_files/".replaceFirst("http://", "")
											+ currentDownloadResource.getVersion() + soundsVersionSuffix + "/" + currentDownloadResource.getCode()
											+ ".zip";
								} else {
									downloadResourceURL = "http://test-files.example/3.0/sound_files/"
											+ currentDownloadResource.getVersion() + soundsVersionSuffix + "/" + currentDownloadResource.getCode()
											+ ".zip";
								}
							}
						}

						// Creates the download folder if it is missing, so the RandomAccessFile
						// opened later can create its file.
						if (temporaryPath != null) {
							File tempFile = new File(temporaryPath);
							if (!tempFile.exists()) {
								tempFile.mkdirs();
							}
						}
						// Without a local path nothing can be written, so the loop ends;
						// memoryNeeded is 0 here, so the resource is not marked paused afterwards.
						if (localPathForDownloadedResource == null) {
							Logging.writeLog(TAG, "Local download path null !!!", Logging.LOG_DEBUG);
							break;
						}

						Logging.writeLog(TAG, "Local download path = " + localPathForDownloadedResource, Logging.LOG_DEBUG);

						// ForeverMapUtils adds its extra parameters before the request is created.
						downloadResourceURL = ForeverMapUtils.addParametersToURL(downloadResourceURL);
						Logging.writeLog(TAG, "Resource URL = " + downloadResourceURL, Logging.LOG_DEBUG);

						// A new GET is created on every pass, because each attempt may need a
						// different Range header.
						httpRequest = new HttpGet(downloadResourceURL);
						RandomAccessFile downloadFile = null;
						long bytesRead;
						try {
							// The file is opened read-only just to measure it; a
							// FileNotFoundException means nothing was downloaded yet, so the
							// request goes out without a Range header.
							downloadFile = new RandomAccessFile(localPathForDownloadedResource, "r");
							bytesRead = downloadFile.length();
							if (bytesRead > 0) {
								Logging.writeLog(TAG, "There are some bytes at this path ; number of downloaded bytes for current resource is "
										+ currentDownloadResource.getNoDownloadedBytes() + " ; download step = " + downloadStep, Logging.LOG_DEBUG);
								// Bytes on disk while the resource records none downloaded are
								// treated as a leftover file with the same name, and are removed
								// with a shell "rm -r" before a full download.
								if (currentDownloadResource.getNoDownloadedBytes() == 0) {
									// a file with the same name remained at this path, so delete it
									Logging.writeLog(TAG, "There remained some resources with the same name at the same path ! Try to delete the file "
											+ localPathForDownloadedResource, Logging.LOG_DEBUG);
									String deleteCmd = "rm -r " + localPathForDownloadedResource;
									Runtime runtime = Runtime.getRuntime();
									try {
										runtime.exec(deleteCmd).waitFor();
										Logging.writeLog(TAG, "The file was deleted from its current installation folder", Logging.LOG_DEBUG);
									} catch (IOException e) {
										Logging.writeLog(TAG, "The file couldn't be deleted !!!", Logging.LOG_DEBUG);
									} catch (InterruptedException e) {
										Logging.writeLog(TAG, "The file couldn't be deleted !!!", Logging.LOG_DEBUG);
									}
								} else {
									// continue the resource download
									Logging.writeLog(TAG, "Current resource is only partially downloaded, so its download will continue = ",
											Logging.LOG_DEBUG);
									// The partial file resumes from its length, e.g. 5242880 bytes
									// on disk sends "Range: bytes=5242880-".
									httpRequest.addHeader(HTTP_PROP_RANGE, new StringBuilder("bytes=").append(bytesRead).append("-").toString());
									// Progress is shown right away from the bytes already on disk,
									// without estimating time, since no data has arrived in this
									// connection yet.
									notifyDownloadProgress(bytesRead, bytesReadInThisConnection, false);
								}
							}
							downloadFile.close();
						} catch (FileNotFoundException e) {
						} catch (IOException e) {
						}
						try {
							// The watchdog is armed before execute(), which can block; if no stop
							// arrives within 20 s, the UI runnable force-stops the thread and
							// aborts the request.
							startsDownloadTimeoutHandler();
							HttpResponse response = httpClient.execute(httpRequest);
							// A null response is handled like a socket failure, i.e. through the
							// timeout and retry logic.
							if (response == null) {
								throw new SocketException();
							}
							// everything went ok
							// set to false, because we will try to download other
							// resources
							ResourcesDownloadThread.anyRetryMade = false;
							HttpEntity entity = response.getEntity();
							int statusCode = response.getStatusLine().getStatusCode();
							// Only 200 and 206 are accepted; any other code becomes an IOException
							// and goes through the same retry handling as a network error.
							if ((statusCode != 200) && (statusCode != 206)) {
								Logging.writeLog(TAG, "Wrong status code returned !", 3);
								throw new IOException("HTTP response code: " + statusCode);
							} else {
								stopsDownloadTimeoutHandler();
								Logging.writeLog(TAG, "Correct response status code returned !", 3);
								if (entity != null) {
									try {
										responseStream = entity.getContent();
									} catch (IllegalStateException ex) {
										Logging.writeLog(TAG, "The returned response content is not correct !", 3);
									}
								}
								// buffer for readed data - is faster then reading
								// byte by byte
								byte[] data = new byte[1024 * 1024];

								// The file is reopened for writing and positioned at its end, so
								// new bytes are appended and bytesRead starts again from the
								// actual file length.
								downloadFile = new RandomAccessFile(localPathForDownloadedResource, "rw");
								bytesRead = downloadFile.length();
								downloadFile.seek(bytesRead);
								boolean firstTimeWhenReceivedSomeData = true;
								// In the SKM step, with a known speed, the remaining time is the
								// bytes left times 1000 divided by bytes per second, e.g.
								// 50,000,000 bytes at 1,000,000 B/s gives 50,000 ms; the check for
								// a nonzero speed keeps the division from failing.
								if (ResourcesDownloadThread.downloadStep == ResourcesDownloadThread.DOWNLOAD_SKM_FILE && downloadSpeedPerSecond != 0) {
									DownloadStatusesActivity.downloadValues[3] =
											(currentDownloadResource.getSize() + currentDownloadResource.getTexturesBigFileSize() - currentDownloadResource
													.getNoDownloadedBytes())
													* 1000 / downloadSpeedPerSecond;
								}
								do {
									// Each read is wrapped in the watchdog, so a read blocked for
									// 20 s force-stops the download even if the socket timeout has
									// not fired.
									startsDownloadTimeoutHandler();
									int actual = 0;
									// When the entity gave no stream, actual stays 0 and the loop
									// below exits as if the file had ended.
									if (responseStream != null) {
										actual = responseStream.read(data, 0, data.length);
									}
									stopsDownloadTimeoutHandler();
									// read() returns -1 at the end of the body, which exits the
									// loop and leads to the completion handling below.
									if (actual > 0) {
										lastTimeWhenInternetWorked = System.currentTimeMillis();
										// After the first chunk, the status screen is told the
										// connection works again and the connection-lost flag is
										// cleared.
										if (firstTimeWhenReceivedSomeData) {
											// Update UI after first data
											// received, if download screen
											// is displayed
											if (BaseActivity.currentActivity != null
													&& BaseActivity.currentActivity instanceof DownloadStatusesActivity) {
												BaseActivity.currentActivity.runOnUiThread(new Runnable() {
													public void run() {
														if (BaseActivity.currentActivity instanceof DownloadStatusesActivity) {
															((DownloadStatusesActivity) BaseActivity.currentActivity).getAdapter()
																	.updateResourceInfoWhenConnectionStateChanged(true);
														}
													}
												});
											}
											firstTimeWhenReceivedSomeData = false;
											DownloadStatusesActivity.mustUpdateResourceInfoWhenConnectionLost = false;
										}
										bytesRead += actual;
										// counts how many bytes are downloaded on
										// last connection
										bytesReadInThisConnection += actual;
										downloadFile.write(data, 0, actual);

										// Progress is reported at most about once a second;
										// lastDownloadProgressTime starts at 0, so the first chunk
										// is always reported.
										long newTime = System.currentTimeMillis();
										if (newTime - lastDownloadProgressTime > 1000) {
											// estimate taking into account resume times
											notifyDownloadProgress(bytesRead, bytesReadInThisConnection, true);
											lastDownloadProgressTime = newTime;
										}

									} else {
										Logging.writeLog(TAG, "No more data to read, so exit !", 3);
										break;
									}

								} while (!isPaused && !isCanceledCurrentDownload && !forcedToStop);
								downloadFile.close();
								responseStream = null;
								// if downloading has been interrupted (by back,
								// pause
								if (!forcedToStop) {
									// Cancelling deletes only the file of the current step, clears
									// and saves the resource, then goToNextQueuedResource removes
									// it from the queue and picks the next one, which the continue
									// starts on.
									if (isCanceledCurrentDownload) {
										FileUtils.deleteFile(new File(localPathForDownloadedResource));
										currentDownloadResource.clearResourceData(false);
										ResourcesDownloadThread.updateCurrentResourceState(currentDownloadResource);
										goToNextQueuedResource(false, false);
										continue;
									}

									// A pause saves state 4 and detaches the thread; clearing
									// mustRun makes the continue leave the loop, and the partial
									// file stays for a later resume.
									if (isPaused) {
										synchronized (DownloadActivity.selectedResources) {
											currentDownloadResource.setState((byte) 4);
											ResourcesDownloadThread.updateCurrentResourceState(currentDownloadResource);
											mustRun = false;
											DownloadActivity.downloadThread = null;
										}
										continue;
									}

									// The file is completely downloaded
									if (BaseActivity.currentActivity != null) {
										// Setting the counter to 10 makes notifyDownloadProgress,
										// which raises it to 11, take the branch that recomputes
										// the speed for the finished TXG or ZIP file.
										if (ResourcesDownloadThread.downloadStep != ResourcesDownloadThread.DOWNLOAD_SKM_FILE) {
											timeIntervalIndex = 10;
										}
										notifyDownloadProgress(bytesRead, bytesReadInThisConnection, true);
										// After the SKM file, the step goes to TXG if there is a
										// texture path, else to ZIP if there is unpacked content,
										// else the map is installed at once. Each new step is
										// saved so a restart resumes there.
										if (ResourcesDownloadThread.downloadStep == ResourcesDownloadThread.DOWNLOAD_SKM_FILE) {
											Logging.writeLog(TAG, "The " + currentDownloadResource.getName()
													+ " SKM was successfully downloaded ; unzipped size = "
													+ currentDownloadResource.getUnzippedSize(), 3);
											if (currentDownloadResource.getTexturesBigFilePath() != null
													&& !currentDownloadResource.getTexturesBigFilePath().equals("")) {

												downloadStep = DOWNLOAD_TXG_FILE;
												preferences.setPreference("downloadStep", downloadStep);
												preferences.savePreferences();
											} else {
												if (currentDownloadResource.getUnzippedSize() != 0) {
													downloadStep = DOWNLOAD_ZIP_FILE;
													preferences.setPreference("downloadStep", downloadStep);
													preferences.savePreferences();
												} else {
													// current resource doesn't have
													// a zip file
													installACountryWithoutZipFile(mapApp);
												}

											}
										} else if (ResourcesDownloadThread.downloadStep == ResourcesDownloadThread.DOWNLOAD_TXG_FILE) {
											// The step goes back to SKM first so that after an
											// install without a ZIP file the next resource starts
											// at its first file; it moves to ZIP only when there
											// is unpacked content.
											downloadStep = DOWNLOAD_SKM_FILE;
											preferences.setPreference("downloadStep", downloadStep);
											preferences.savePreferences();
											Logging.writeLog(TAG, "The " + currentDownloadResource.getName()
													+ " TXG was successfully downloaded ; unzipped size = "
													+ currentDownloadResource.getUnzippedSize(), 3);
											if (currentDownloadResource.getUnzippedSize() == 0) {
												installACountryWithoutZipFile(mapApp);
											} else {
												if (currentDownloadResource.getUnzippedSize() != 0) {
													downloadStep = DOWNLOAD_ZIP_FILE;
													preferences.setPreference("downloadStep", downloadStep);
													preferences.savePreferences();
												}
											}
										} else if (ResourcesDownloadThread.downloadStep == ResourcesDownloadThread.DOWNLOAD_ZIP_FILE) {
											// A sound-file archive counts as valid when the file
											// exists; map archives are always accepted here.
											boolean validZip = false;
											String currentResourceName;
											if (currentDownloadResource.getResourceType() == DownloadResource.SOUND_FILE_RESOURCE) {
												currentResourceName = currentDownloadResource.getLanguageName();
												if (new File(localPathForDownloadedResource).exists()) {
													validZip = true;
												}

											} else {
												validZip = true;
												currentResourceName = currentDownloadResource.getName();
											}
											if (validZip) {
												Logging.writeLog(TAG, "The " + currentResourceName
														+ " ZIP was successfully downloaded and is valid !!!", 3);
												downloadStep = DOWNLOAD_SKM_FILE;
												preferences.setPreference("downloadStep", downloadStep);
												preferences.savePreferences();
												// Success with unpacked content sets the resource to
												// state 6 in goToNextQueuedResource, and that method
												// then starts the install thread if none is running.
												goToNextQueuedResource(true, true);
											} else {
												Logging.writeLog(TAG, "The " + currentResourceName
														+ " ZIP was successfully downloaded but is not valid !!!", 3);
												// An invalid archive is deleted and the resource
												// cleared before the validation dialog is shown, so
												// either choice starts from an empty file.
												FileUtils.deleteFile(new File(localPathForDownloadedResource));
												currentDownloadResource.clearResourceData(false);
												ResourcesDownloadThread.updateCurrentResourceState(currentDownloadResource);
												if (BaseActivity.currentActivity != null) {
													BaseActivity.currentActivity.runOnUiThread(new Runnable() {
														public void run() {
															BaseActivity.displaySoundFilesValidationDialog(true);
														}
													});

													// waits until the user selects
													// an option
													synchronized (soundFilesValidationObject) {
														try {
															soundFilesValidationObject.wait();
														} catch (InterruptedException ex) {
															Logging.writeLog(TAG, "Interrupted Exception = " + ex.getMessage(), Logging.LOG_DEBUG);
														}
													}
												}
												// Retrying puts the resource back into state 1, and
												// goToNextQueuedResource picks the first resource in
												// state 1 or 2, which may be this one again.
												if (tryAgainToDownloadCurrentSoundFile) {
													Logging.writeLog(TAG, "Try again to download current sound file", Logging.LOG_DEBUG);
													currentDownloadResource.setState((byte) 1);
													ResourcesDownloadThread.updateCurrentResourceState(currentDownloadResource);
													isCanceledCurrentDownload = false;
													goToNextQueuedResource(false, false);
												} else {
													Logging.writeLog(TAG, "Don't download current sound file", Logging.LOG_DEBUG);
													// Setting the cancel flag makes
													// goToNextQueuedResource remove the sound file from
													// both queues.
													isCanceledCurrentDownload = true;
													goToNextQueuedResource(false, false);
												}
											}
										}
									}
								}
							}
							// The loop keeps going only while mustRun is true, that is, while
							// there is a next step or a next resource to download.
							continue;
						} catch (SocketException e1) {
							Logging.writeLog(TAG, "Socket Exception ; " + e1.getMessage(), 3);
							stopIfTimeoutLimitEnded(false);
							continue;
						} catch (UnknownHostException e2) {
							Logging.writeLog(TAG, "Unknown Host Exception ; " + e2.getMessage(), 3);
							stopIfTimeoutLimitEnded(false);
							continue;
						} catch (IOException e2) {
							// Input /output exception
							Logging.writeLog(TAG, "IO Exception ; " + e2.getMessage(), 3);
							stopIfTimeoutLimitEnded(false);
							continue;
						} catch (IndexOutOfBoundsException e) {
							// This case only disarms the watchdog and retries at once, without the
							// sleep or the 15 s limit.
							stopsDownloadTimeoutHandler();
							Logging.writeLog(TAG, "Index Out Of Bounds Exception ; " + e.getMessage(), 3);
							continue;
						} finally {
							// Runs before each continue: aborting the request frees its connection
							// for the next pass, and the stream and file are closed so the next
							// pass can reopen the file.
							httpRequest.abort();
							if (responseStream != null) {
								try {
									responseStream.close();
								} catch (IOException e) {
								}
								responseStream = null;
							}
							if (downloadFile != null) {
								try {
									downloadFile.close();
								} catch (IOException e) {
								}
							}
						}
					} else if (memoryNeeded > 0) {
						// With a positive shortfall, the status screen also shows the resource as
						// paused, matching the state 4 saved after the loop.
						if (BaseActivity.currentActivity != null) {
							BaseActivity.currentActivity.runOnUiThread(new Runnable() {
								public void run() {
									((BaseActivity) BaseActivity.currentActivity).createOutOfSpaceDialog();
									if (BaseActivity.currentActivity != null
											&& BaseActivity.currentActivity instanceof DownloadStatusesActivity) {
										((DownloadStatusesActivity) BaseActivity.currentActivity).getAdapter().updateUIAccordingToCurrentResourceState(
												4, false);
									}
								}
							});
						}

						Logging.writeLog(TAG, "Not enough memory", Logging.LOG_DEBUG);

					} else if (memoryNeeded == -1) {
						BaseActivity.currentActivity.runOnUiThread(new Runnable() {
							public void run() {
								((BaseActivity) BaseActivity.currentActivity).createOutOfSpaceDialog();
							}
						});

						Logging.writeLog(TAG, "Not enough memory", Logging.LOG_DEBUG);
					}
					// Reached only from the out-of-space branches, which end the thread.
					break;
				}

				// The WiFi lock and the HTTP connection manager are released whether the loop
				// ended by success, pause, stop or lack of space.
				if (wifiLock != null) {
					wifiLock.release();
				}
				if (httpClient != null && httpClient.getConnectionManager() != null) {
					try {
						httpClient.getConnectionManager().shutdown();
					} catch (Exception ex) {
						Logging.writeLog(TAG, "Thrown exception when release the HttpClient resource ; exception = " + ex.getMessage(),
								Logging.LOG_DEBUG);
					}
				}

				// memoryNeeded stays 0 unless the space check failed, so only an out-of-space stop
				// marks the resource as paused.
				if (memoryNeeded != 0) {
					// Use this only in case there was a problem with disk space
					isPaused = true;
					currentDownloadResource.setState((byte) 4);
					ResourcesDownloadThread.updateCurrentResourceState(currentDownloadResource);
				}

				// To keep UI updated in case this is in download state
				if (currentDownloadResource.getState() == 2
						|| currentDownloadResource.getState() == 4) {
					updateTheDownloadNotification();
				}

				Logging.writeLog(TAG, "The download thread has stopped", 3);
			}
		} else {
			// The offline dialog is skipped only when the status screen is showing and
			// GenericListAdapter.currentlyDownloading is null.
			if (BaseActivity.currentActivity != null
					&& (!(BaseActivity.currentActivity instanceof DownloadStatusesActivity) || GenericListAdapter.currentlyDownloading != null)) {
				BaseActivity.currentActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (BaseActivity.currentActivity instanceof BaseActivity) {
							((BaseActivity) BaseActivity.currentActivity).showOfflineModeDialog(true, false, false);
						} else if (BaseActivity.currentActivity instanceof PreferencesBaseActivity) {
							((PreferencesBaseActivity) BaseActivity.currentActivity).showOfflineModeDialog(true);
						}
					}
				});
			}
		}

		// the thread finished, so don't treat any more actions
		DownloadActivity.downloadThread = null;
	}

	/**
	 * Installs the downloaded map package of a map that has no ZIP file and goes to the next queued resource.
	 * 
	 * @param mapApp
	 *            The main Application Object.
	 */
	private void installACountryWithoutZipFile(ForeverMapApplication mapApp) {
		// The temporary path is read before installing so it can be compared with the resource's
		// download path afterwards.
		Logging.writeLog(TAG, "There isn't a ZIP file for " + currentDownloadResource.getName(), 3);
		String tempPath = ForeverMapUtils.getTemporaryPathForDownloadingResource(BaseActivity.currentActivity.getApplicationContext());
		// -1 has every bit set, so if the framework object cannot be obtained the result check
		// below takes the failure branch.
		int result = -1;
		if (mapApp.getFrameworkMapObject() != null) {
			// Same pattern as in the constructor: on a framework initialization exception, the map
			// data is initialized and the package is added once more.
			try {
				result = mapApp.getFrameworkMapObject().addOfflineMapPackage(currentDownloadResource.getDownloadPath(),
						currentDownloadResource.getCode());
			} catch (RuntimeException ex) {
				Logging.writeLog(TAG, "Exception when executing framework operations = " + ex.getMessage(), Logging.LOG_DEBUG);
				if (ex.getCause() != null && ex.getCause().toString() != null
						&& ex.getCause().toString().startsWith("com.zentatec.ngx.exception.SKMapsInitializationException")) {
					ForeverMapUtils.initializeMapData(BaseActivity.currentActivity);
					if (mapApp.getFrameworkMapObject() != null) {
						result = mapApp.getFrameworkMapObject().addOfflineMapPackage(currentDownloadResource.getDownloadPath(),
								currentDownloadResource.getCode());
					}
				}
			}
		} else {
			ForeverMapUtils.initializeMapData(BaseActivity.currentActivity);
			if (mapApp.getFrameworkMapObject() != null) {
				result = mapApp.getFrameworkMapObject().addOfflineMapPackage(currentDownloadResource.getDownloadPath(),
						currentDownloadResource.getCode());
			}
		}
		Logging.writeLog(TAG, "Downloaded packages added with the result code " + result, Logging.LOG_DEBUG);

		// The install counts as done when bits 2, 4 and 8 of the result are all clear; for example
		// 0 or 1 succeeds, while 4 or -1 fails.
		if ((result & (2 | 4 | 8)) == 0) {
			if (tempPath == null || currentDownloadResource.getDownloadPath() == null
					|| tempPath.equals(currentDownloadResource.getDownloadPath())) {
				Logging.writeLog(TAG, "The download path is the same with install path", Logging.LOG_DEBUG);
			} else {
				// When the temporary folder now differs from the stored download path, the path is
				// replaced with the current one and saved through the map DAO.
				Logging.writeLog(TAG, "The download path is different by install path, because the storage was changed => "
						+ "change the download path to install path", Logging.LOG_DEBUG);
				currentDownloadResource.setDownloadPath(tempPath);
				if (mapDao != null) {
					mapDao.updateMapDownloadPath(currentDownloadResource.getCode(), tempPath);
				}
			}
			Logging.writeLog(TAG, "The " + currentDownloadResource.getName() + " was successfully downloaded and installed by our NG component.",
					3);
			goToNextQueuedResource(true, true);
		} else {
			Logging.writeLog(TAG, "The " + currentDownloadResource.getCode()
					+ " map couldn't be installed by our NG component, although it was download.", 3);
			// A failed install reports a finished download with a failed install, so
			// goToNextQueuedResource deletes the .skm file and sets state 0.
			goToNextQueuedResource(true, false);
		}
	}

	/**
	 * This is called in order to set current download resource as finished and to start download for next resource in
	 * queue.
	 * 
	 * @param finishedWithSuccess
	 *            This specifies whether the resource has finished download with success or an error message must be
	 *            displayed.
	 * @param installedWithSuccess
	 *            This specifies whether the resource has finished installation with success.
	 */
	private void goToNextQueuedResource(boolean finishedWithSuccess, boolean installedWithSuccess) {
		// The notification is removed first and shown again at the end only if another resource
		// follows.
		boolean mustInstall = false;
		removeDownloadNotification();
		// The queue is changed under its lock, which is also taken by the pause and cancel code.
		synchronized (DownloadActivity.selectedResources) {
			// A successful download with unpacked content goes to state 6 and still has to be
			// installed. Without unpacked content it goes to state 3 when installed, or its .skm
			// file is deleted and it returns to state 0.
			if (finishedWithSuccess) {
				// a resource with a ZIP file must still be installed
				if (currentDownloadResource.getUnzippedSize() != 0) {
					currentDownloadResource.setState((byte) 6);
					mustInstall = true;// the resource is installed only when the
										// download ended
					if (BaseActivity.currentActivity != null) {
						if (BaseActivity.currentActivity instanceof DownloadStatusesActivity) {
							((DownloadStatusesActivity) BaseActivity.currentActivity).updateDownloadComponents(true);
						} else if (BaseActivity.currentActivity instanceof DownloadActivity
								&& currentDownloadResource.getResourceType() == DownloadResource.MAP_RESOURCE) {
							((DownloadActivity) BaseActivity.currentActivity).updateInstallComponents(true);
						}
					}
				} else {
					if (installedWithSuccess) {
						currentDownloadResource.setState((byte) 3);

						if (BaseActivity.currentActivity != null) {
							if (BaseActivity.currentActivity instanceof DownloadStatusesActivity) {
								((DownloadStatusesActivity) BaseActivity.currentActivity).updateDownloadComponents(true);
							} else if (BaseActivity.currentActivity instanceof DownloadActivity
									&& currentDownloadResource.getResourceType() == DownloadResource.MAP_RESOURCE) {
								((DownloadActivity) BaseActivity.currentActivity).updateInstallComponents(true);
							}
						}

					} else {
						String skmPath = new StringBuilder(currentDownloadResource.getDownloadPath()).append(currentDownloadResource.getCode())
								.append(".skm").toString();
						File skmFile = new File(skmPath);
						if (skmFile != null && skmFile.exists()) {
							FileUtils.deleteFile(skmFile);
						}
						currentDownloadResource.setState((byte) 0);
					}
				}

				// The download order is cleared and the new state saved, whichever of the three
				// outcomes above applied.
				currentDownloadResource.setDownloadOrder(-1);
				updateCurrentResourceState(currentDownloadResource);
			} else {
				// A cancelled resource leaves both the queue and the ordered list, and the flag is
				// reset so the next resource is not cancelled too.
				if (isCanceledCurrentDownload) {
					DownloadActivity.selectedResources.remove(currentDownloadResource);
					isCanceledCurrentDownload = false;
					if (DownloadStatusesActivity.selectedResourcesOrdered.contains(currentDownloadResource)) {
						DownloadStatusesActivity.selectedResourcesOrdered.remove(currentDownloadResource);
					}
				}
				if (BaseActivity.currentActivity != null && BaseActivity.currentActivity instanceof DownloadStatusesActivity) {
					((DownloadStatusesActivity) BaseActivity.currentActivity).updateDownloadComponents(true);
				}
			}
			// initialize download values
			DownloadStatusesActivity.downloadValues = new long[4];
			StringUtils.updateDownloadResourceValues();
			boolean moreQueuedResources = false;
			// The next resource is the first in list order in state 1 or 2; paused resources in
			// state 4 are skipped, and state 1 is promoted to 2 and saved.
			for (DownloadResource resource : DownloadActivity.selectedResources) {
				if (resource.getState() == 1 || resource.getState() == 2) {
					moreQueuedResources = true;
					if (resource.getState() == 1) {
						resource.setState((byte) 2);
						updateCurrentResourceState(resource);
					} else {
						// the installation was not performed last time
						Logging.writeLog(TAG, "Current resource couldn't be installed last time (can happen only if the resource has"
								+ " a SKM file and the library crashed) => install it again !!!", Logging.LOG_DEBUG);
					}
					currentDownloadResource = resource;
					DownloadStatusesActivity.currentDownloadingResource = resource;
					break;
				}
			}
			// With nothing left in state 1 or 2, the loop in run() ends and the thread detaches
			// itself.
			if (!moreQueuedResources) {
				mustRun = false;

				// complete UI update when there are no more queued resources
				if (BaseActivity.currentActivity != null && BaseActivity.currentActivity instanceof DownloadStatusesActivity) {
					((DownloadStatusesActivity) BaseActivity.currentActivity).updateDownloadComponents(true);
				} else if (BaseActivity.currentActivity instanceof DownloadActivity
						&& currentDownloadResource.getResourceType() == DownloadResource.MAP_RESOURCE) {
					((DownloadActivity) BaseActivity.currentActivity).updateInstallComponents(true);
				}

				DownloadActivity.downloadThread = null;
			} else {
				// For the next resource, its name and icon are saved and the notification is shown
				// with fullscreen removed for a moment.
				buildDownloadProgressNotificationResources(currentDownloadResource);

				// To keep UI updated
				showDownloadNotification(buildDownloadProgressNotificationFlags(), true);
			}
		}
		// The install thread is started after the lock is released and only if none is running; if
		// one is already running, no new one is started here.
		if (finishedWithSuccess && mustInstall && DownloadActivity.installThread == null) {
			DownloadActivity.installThread = new ResourcesInstallThread();
			DownloadActivity.installThread.start();
		}
	}

	/**
	 * This is called in order to signal the download thread to stop; a started resource is marked as paused.
	 */
	public void forceToStop() {
		// Called from the watchdog on the UI thread: the flags make the read loop exit after its
		// current read, and goOnOrStop then does nothing.
		forcedToStop = true;
		mustRun = false;
		// Any state but 0 becomes 4 and is saved.
		if (currentDownloadResource.getState() != 0) {
			currentDownloadResource.setState((byte) 4);
			updateCurrentResourceState(currentDownloadResource);
		}
		// A pending cancel is dropped, so the resource is not deleted.
		if (isCanceledCurrentDownload) {
			isCanceledCurrentDownload = false;
		}
		DownloadActivity.downloadThread = null;
		Logging.writeLog(TAG, "Force resources download thread to stop", Logging.LOG_DEBUG);
	}

	/**
	 * This is used to stop download on timeout.
	 * 
	 * @param timeout
	 *            true if the request timed out.
	 */
	private void stopIfTimeoutLimitEnded(boolean timeout) {
		// The watchdog is disarmed first so it cannot fire while the thread decides whether to
		// stop or retry.
		stopsDownloadTimeoutHandler();
		// The thread stops when more than 15,000 ms have passed since data last arrived, or when
		// the retry window ran out; for example, data last seen at t=0 stops a failure at 16 s,
		// while a failure at 5 s goes to goOnOrStop. The time is set when run() starts, so a
		// connection that never delivered data also gets 15 s.
		if ((System.currentTimeMillis() - lastTimeWhenInternetWorked) > (1 * 15 * 1000) || timeout) {
			Logging.writeLog(TAG, "The request last more than 15 seconds, so no timeout is made", Logging.LOG_DEBUG);
			synchronized (DownloadActivity.selectedResources) {
				mustRun = false;
				DownloadActivity.downloadThread = null;
				notifyErrorAtDownloadRequest();
				// wait until the internet connection is re-established
				NetworkUtils.startNetworkListening(BaseActivity.currentActivity);
			}
		} else {
			goOnOrStop();
		}
	}

	/**
	 * This is called after a request returned. It stops the timer that checks for connection loss.
	 */
	private void stopsDownloadTimeoutHandler() {
		// The Handler fields are only touched on the UI thread; starts and stops posted from the
		// download thread run in the order they were posted, so a stop cancels the timer its start
		// armed.
		if (BaseActivity.currentActivity != null) {
			BaseActivity.currentActivity.runOnUiThread(new Runnable() {
				public void run() {
					if (downloadTimeoutHandler != null) {
						downloadTimeoutHandler.removeCallbacks(downloadTimeoutRunnable);
						downloadTimeoutRunnable = null;
						downloadTimeoutHandler = null;
					}
				}
			});
		}
	}

	/**
	 * This is called before a request that may block. It starts a timer that stops the download after 20 s and
	 * notifies the user about the lost connection.
	 */
	private void startsDownloadTimeoutHandler() {
		if (BaseActivity.currentActivity != null) {
			BaseActivity.currentActivity.runOnUiThread(new Runnable() {
				public void run() {
					// A timer is created only when none is pending, so repeated starts do not
					// stack; it fires after TIME_OUT_LIMIT_FOR_EDGE_CASES, 2 * 10000 = 20000 ms.
					if (downloadTimeoutHandler == null) {
						downloadTimeoutHandler = new Handler();
						downloadTimeoutRunnable = new Runnable() {
							public void run() {
								Logging.writeLog(TAG, "The blocked request is stopped now => the user is notified that connnection was lost",
										Logging.LOG_DEBUG);
								synchronized (DownloadActivity.selectedResources) {
									// forceToStop runs under the queue lock because it detaches
									// the thread and changes the resource state.
									if (DownloadActivity.downloadThread != null) {
										DownloadActivity.downloadThread.forceToStop();
									}
								}

								// To keep UI updated
								// Update download progress data
								if (BaseActivity.currentActivity instanceof DownloadStatusesActivity) {
									((DownloadStatusesActivity) BaseActivity.currentActivity).updateDownloadComponents(true);
								} else if (BaseActivity.currentActivity instanceof DownloadActivity
										&& currentDownloadResource.getResourceType() == DownloadResource.MAP_RESOURCE) {
									((DownloadActivity) BaseActivity.currentActivity).updateDownloadComponents(true);
								}

								String messageResult = BaseActivity.currentActivity.getResources().getString(R.string.data_connection_lost);
								Logging.writeLog(TAG, messageResult, Logging.LOG_DEBUG);
								Toast.makeText(BaseActivity.currentActivity.getApplicationContext(), messageResult, Toast.LENGTH_LONG).show();

								// Aborting the request makes the blocked execute() or read() in
								// the download thread fail, so that thread can reach the end of
								// its loop.
								if (httpRequest != null) {
									httpRequest.abort();
								}
								downloadTimeoutHandler = null;
							}
						};
						downloadTimeoutHandler.postDelayed(downloadTimeoutRunnable, ResourcesDownloadThread.TIME_OUT_LIMIT_FOR_EDGE_CASES);
					}
				}
			});

		}
	}
}
