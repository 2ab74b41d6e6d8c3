package com.zentatec.forevermapngtrial.util;

import android.os.Environment;
import android.text.format.DateFormat;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.zentatec.forevermapngtrial.application.ForeverMapApplication;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Application logging class.
 * 
 * 
 */
public class Logging {

	/** Flag that enables writing to the Android log. */
	private static final String RELEASE_MODE = "false";

	/**
	 * Debug log type identifier.
	 */
	public static final byte LOG_DEBUG = 0;

	/**
	 * Warning log type identifier.
	 */
	public static final byte LOG_WARNING = 1;

	/**
	 * Error log type identifier.
	 */
	public static final byte LOG_ERROR = 2;

	/**
	 * The 'writeLog' function writes the messages using the android's Log service,
	 * Crashlytics and, in debug mode, a log file.
	 * 
	 * @param filename
	 *            - the name of the file where the action is logged from
	 * @param message
	 *            - the value that is logged
	 * @param messageTypeIndentifier
	 *            - the log type
	 */

	public static void writeLog(String filename, String message, int messageTypeIndentifier) {
		// Android Log output happens only when RELEASE_MODE is the string "true". Unknown type
		// identifiers are logged at debug level.
		if (Logging.RELEASE_MODE.equals("true")) {
			switch (messageTypeIndentifier) {

			case LOG_DEBUG:
				Log.d(filename, message);
				break;
			case LOG_WARNING:
				Log.w(filename, message);
				break;
			case LOG_ERROR:
				Log.e(filename, message);
				break;
			default:
				Log.d(filename, message);
			}
		}

	// if crashlytics has been initialized
		if (ForeverMapApplication.isCrashlyticsInitialized) {
			// log the message in crashlytics
			Crashlytics.log(filename + " MESSAGE=" + message + " LOG_TYPE=" + messageTypeIndentifier);

		}

		// The debug file is opened in append mode, and each call adds one timestamped line.
		if (ForeverMapUtils.isAppInDebugMode()) {

			PrintWriter writer;
			try {
				writer = new PrintWriter(new FileWriter(
						Environment.getExternalStorageDirectory() + "/ZentatecNavigationAppLogs.log",
						true));
				writer.append("-- Timestamp --"
						+ DateFormat.format("dd-MM hh:mm:ss",
								System.currentTimeMillis()) + " -- "
						+ filename + ": "
						+ message + "\n");

				writer.flush();
				writer.close();

			} catch (IOException e) {
				// File errors are printed and swallowed, so a failed file write never stops the
				// caller.
				e.printStackTrace();
			}
		}
	}

}
