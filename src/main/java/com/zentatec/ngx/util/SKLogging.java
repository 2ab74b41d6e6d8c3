/*
 * Static logger that does nothing until enableLogs(true). It always writes to the Android log
 * under one fixed tag, with the caller's tag prefixed. Once writeLogsToFile has given a path, it
 * also writes a timestamped line to that file.
 */
package com.zentatec.ngx.util;

import android.text.format.DateFormat;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public final class SKLogging {
	
	private SKLogging() {

	}

	private static final String TAG = "SKMaps";
	private static final String LINES = "----";
	public static final byte LOG_DEBUG = 0;
	public static final byte LOG_WARNING = 1;
	public static final byte LOG_ERROR = 2;
	/**
	 * False by default, so both console and file output are off until enabled.
	 */
	private static boolean showLogs;
	private static String filePath = null;
	private static BufferedWriter bw;

	public static void enableLogs(boolean showLogs) {
		SKLogging.showLogs = showLogs;

	}

	public static void writeLog(String tag, String message, int logLevel) {
		if (showLogs) {

			if (filePath != null) {

				try {
					File logFile = new File(filePath);
					if (!logFile.exists()) {
						logFile.createNewFile();

					}
					// The writer is opened once and reused, so the path set at the first file
					// write is the one used. FileWriter without an append flag replaces earlier
					// contents when it opens.
					if (bw == null) {
						bw = new BufferedWriter(new FileWriter(logFile));


					}
					bw.write("-- Timestamp --" + DateFormat.format("dd-MM hh:mm:ss", System.currentTimeMillis()) + " -- " + tag + ": " + message + "\n");
					bw.flush();

				} catch (IOException e) {
					e.printStackTrace();

				}

			}

			switch (logLevel) {
			case LOG_DEBUG:
				Log.d(TAG, tag + LINES + message);
				break;

			case LOG_ERROR:
				Log.e(TAG, tag + LINES + message);
				break;

			case LOG_WARNING:
				Log.w(TAG, tag + LINES + message);
				break;

			// Levels not matched above are logged as debug.
			default:
				Log.d(TAG, tag + LINES + message);
				break;

			}
		}

	}

	public static void writeLogsToFile(String filePath) {
		SKLogging.filePath = filePath;
	}

}
