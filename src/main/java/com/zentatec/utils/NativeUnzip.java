package com.zentatec.utils;

import com.zentatec.forevermapngtrial.ui.activity.DownloadActivity;

import java.io.File;

public class NativeUnzip {

	private native void setupp (String pName, String mName);
	private native void unzipp(String src, String dest);

	private long installedBytes=0;
	private long timeWhenUnzipStarted=0;
	private long timeForInstalledBytes=0;
	private boolean isResource;


	/**
	 * Tells native code which class and method to call for progress. The class path uses slashes,
	 * as JNI names do. Renaming this class or notifyUnzipProgress breaks the callback.
	 */
	public NativeUnzip() {
		//name of the java class and method that should be called to notify the java code about unzip progress 
		setupp("com/zentatec/utils/NativeUnzip", "notifyUnzipProgress");
	}
	
	/**
	 * Unzips a file, and reports the progress to the java code.
	 *
	 * @param unzThis
	 *            the zip file to be unzipped
	 * @param destPath
	 *            the destination path where the zip is unzipped
	 * @param isResourceInstallOperation
	 *            true if the unzip is resource file and install operation,
	 *            false if it is map file and install operation
	 */
	public void unzipFile(File unzThis, String destPath, boolean isResourceInstallOperation) {
		isResource = isResourceInstallOperation;
		timeWhenUnzipStarted = System.currentTimeMillis();
		unzipp(unzThis.getAbsolutePath(), destPath);
	}

	// called from native code by name
	@SuppressWarnings("unused")
	private void notifyUnzipProgress(int lastUnzippedEntrySize) {
		// installedBytes builds up across unzipFile calls on the same instance. Only the start
		// time is reset per call.
		installedBytes += lastUnzippedEntrySize;
		timeForInstalledBytes = System.currentTimeMillis() - timeWhenUnzipStarted;
		// Progress is forwarded only for resource installs and only while
		// DownloadActivity.installThread is set.
		if (DownloadActivity.installThread != null && isResource) {
			DownloadActivity.installThread.notifyInstallProgress(installedBytes, timeForInstalledBytes);
		}
	}
	static {
		// Runs at class initialization, before any native method is used. It throws
		// UnsatisfiedLinkError if the library cannot be loaded.
		System.loadLibrary("skounzip");
	}
}
