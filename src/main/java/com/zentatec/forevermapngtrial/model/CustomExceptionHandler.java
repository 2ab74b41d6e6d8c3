/*
 * Handles any uncaught exception once installed as a thread's handler. A crash on the splash
 * screen, or with no current activity, during an SD card operation opens the error screen and
 * stops there. Any other crash pauses downloading, stops installing, records the crash in
 * preferences when they are given, and destroys the activities. It then forwards the exception to
 * whichever default handler was set when this object was built.
 */
package com.zentatec.forevermapngtrial.model;

import android.content.Context;
import android.content.Intent;

import com.zentatec.forevermapngtrial.application.ApplicationPreferences;
import com.zentatec.forevermapngtrial.http.download.ResourcesDownloadThread;
import com.zentatec.forevermapngtrial.ui.activity.BaseActivity;
import com.zentatec.forevermapngtrial.ui.activity.DownloadActivity;
import com.zentatec.forevermapngtrial.ui.activity.ErrorActivity;
import com.zentatec.forevermapngtrial.ui.activity.SplashActivity;
import com.zentatec.forevermapngtrial.util.Logging;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * Custom class for handle application crash.
 *
 */
public class CustomExceptionHandler implements Thread.UncaughtExceptionHandler {

	/**
	 * Current context.
	 */
	private Context currentContext;
	/**
	 * Default UncaughtExceptionHandler.
	 */
	private Thread.UncaughtExceptionHandler defaultUEH;
	/**
	 * Used for obtain necessary states about the application.
	 */
	private ApplicationPreferences appPrefs;

	/**
	 * The constructor.
	 */
	public CustomExceptionHandler() {
		// Context and preferences stay null here, so a crash takes the branch that destroys
		// activities with true and saves no crash flag.
		defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
	}

	/**
	 * The constructor.
	 * 
	 * @param context
	 *            the current context
	 */
	public CustomExceptionHandler(Context context) {
		this.currentContext = context;
		defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
	}

	/**
	 * The constructor.
	 * 
	 * @param context
	 *            the current context
	 * @param appPrefs
	 *            the application preferences
	 */
	public CustomExceptionHandler(Context context, ApplicationPreferences appPrefs) {
		this.currentContext = context;
		this.appPrefs = appPrefs;
		defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * java.lang.Thread.UncaughtExceptionHandler#uncaughtException(java.lang.
	 * Thread, java.lang.Throwable)
	 */
	@Override
	public void uncaughtException(Thread t, Throwable e) {
		Logging.writeLog("CustomExceptionHandler", "The application crashed!!!!!!", Logging.LOG_ERROR);
		Logging.writeLog("CustomExceptionHandler", ExceptionUtils.getStackTrace(e), Logging.LOG_DEBUG);
		// Both parts must hold: the splash screen (or no activity) is current and an SD card
		// operation is in progress.
		if ((BaseActivity.currentActivity instanceof SplashActivity || BaseActivity.currentActivity == null)
				&& BaseActivity.sdCardOperationDuringSplashScreen) {
			Intent intent = new Intent(currentContext, ErrorActivity.class);
			currentContext.startActivity(intent);
		} else {
			// Both thread fields are checked and acted on while holding the lock on the shared
			// selected-resources object.
			synchronized (DownloadActivity.selectedResources) {
				if (DownloadActivity.downloadThread != null) {
					// The download thread is paused only through a static flag, while the install
					// thread is told to stop directly.
					ResourcesDownloadThread.isPaused = true;
				}
				if (DownloadActivity.installThread != null) {
					DownloadActivity.installThread.forceToStop();
				}
			}

			if (appPrefs != null) {
				// Saved before the activities are torn down, so the flag is stored before the
				// process can end.
				appPrefs.setPreference("appHasCrashed", true);
				appPrefs.savePreferences();
				Logging.writeLog("CustomExceptionHandler", "All activities will be destroyed", Logging.LOG_ERROR);
				// Passes false when the app was started from a notification.
				BaseActivity.destroysActivities(!appPrefs.getBooleanPreference("startedFromNotification"));
			} else {
				Logging.writeLog("CustomExceptionHandler", "All activities will be destroyed", Logging.LOG_ERROR);
				BaseActivity.destroysActivities(true);
			}
			// Only this branch forwards; the splash branch never reaches the previous default
			// handler.
			defaultUEH.uncaughtException(t, e);
		}
	}
}
