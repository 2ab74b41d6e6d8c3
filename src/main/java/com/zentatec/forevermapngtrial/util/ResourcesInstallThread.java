/*
 * Installs map and sound-file packages that are already downloaded, one at a time, taking them
 * from the shared DownloadActivity.selectedResources queue. The constructor picks the first
 * resource in state 6 or 7. run() unzips its zip with FileUtils.startNativeUnzip. A map is then
 * registered with the framework map object through addOfflineMapPackage, while a sound-file group
 * is checked for its expected files on disk. The result state is saved through the matching DAO,
 * the zip is deleted and goToNextQueuedResource picks the next resource. The UI learns of progress
 * through static fields on DownloadStatusesActivity and calls on BaseActivity.currentActivity, and
 * the loop ends when no queued resource is left or forceToStop clears mustRun.
 */
package com.zentatec.forevermapngtrial.util;

import android.content.Intent;
import android.widget.Toast;

import com.zentatec.forevermapngtrial.R;
import com.zentatec.forevermapngtrial.application.ForeverMapApplication;
import com.zentatec.forevermapngtrial.audio.AdvicePlayer;
import com.zentatec.forevermapngtrial.database.MapDAO;
import com.zentatec.forevermapngtrial.database.SoundFilesGroupDAO;
import com.zentatec.forevermapngtrial.http.download.ResourcesDownloadThread;
import com.zentatec.forevermapngtrial.model.DownloadResource;
import com.zentatec.forevermapngtrial.model.Place;
import com.zentatec.forevermapngtrial.ui.activity.BaseActivity;
import com.zentatec.forevermapngtrial.ui.activity.DownloadActivity;
import com.zentatec.forevermapngtrial.ui.activity.DownloadStatusesActivity;
import com.zentatec.forevermapngtrial.ui.activity.MapWorkflowActivity;
import com.zentatec.ngx.navigation.SKAdvisorSettings;

import java.io.File;
import java.io.IOException;

/**
 * It is responsible with installing the already downloaded resources (maps and
 * sound files).
 */
public class ResourcesInstallThread extends Thread {

	private static final String TAG = "ResourcesInstallThread";

	/** Flag for stopping the install thread. */
	private volatile boolean mustRun;

	/** Current resource which is installed. */
	private DownloadResource currentResource;

	/** Advisor config folder name on the phone. */
	private static final String ADVISOR_CONFIG_FOLDER = "advisor_configfiles";

	/** Path delimiter. */
	public static final String PATH_DELIMITER = "/";

	/** Advisor config file names. */
	private final static String[] advisorConfigNames = { "general.csv",
			"general_config.adv", "numbers.adv" };

	/**
	 * Bytes per second of the current unzip, set in notifyInstallProgress as installedBytes * 1000
	 * / elapsed ms; static and volatile so threads other than the installer read the latest value.
	 */
	public static volatile long installSpeedPerSecond;

	/** Instance for Maps DB. */
	private static MapDAO mapDao = null;

	/** Instance for Sound files DB. */
	private static SoundFilesGroupDAO soundFilesGroupDao = null;

	/**
	 * Monitor the install thread waits on after posting the sound-files validation dialog; run()
	 * does not continue past that wait until another thread calls notify on this object or the
	 * thread is interrupted.
	 */
	public static Object soundFilesValidationObject = new Object();

	/**
	 * Read by run() right after the validation wait: true resets the sound resource to state 1 and
	 * starts a download thread if none is alive, false removes it from the queue.
	 */
	public static volatile boolean tryAgainToDownloadCurrentSoundFile;

	static {
		// get map dao
		if (BaseActivity.currentActivity != null
				&& (ForeverMapApplication) BaseActivity.currentActivity
						.getApplication() != null) {
			// Both DAOs are fetched once, when the class is initialized, and only if a current
			// activity with an application exists then; otherwise they stay null and every later
			// state write is skipped by the null checks around it.
			mapDao = ((ForeverMapApplication) BaseActivity.currentActivity
					.getApplication()).getMapDAO();
			soundFilesGroupDao = ((ForeverMapApplication) BaseActivity.currentActivity
					.getApplication()).getSoundFilesGroupDAO();
		}
	}

	/** Constructor. */
	public ResourcesInstallThread() {
		// The scan holds the queue's lock, the same lock run() holds around each install step, so
		// the two never walk the list at the same time.
		synchronized (DownloadActivity.selectedResources) {
			for (DownloadResource resource : DownloadActivity.selectedResources) {
				// Only the first resource in state 6 or 7 is taken; if none matches,
				// currentResource stays null and run() only clears DownloadActivity.installThread.
				if (resource.getState() == 6
						|| resource.getState() == 7) {
					currentResource = resource;
					DownloadStatusesActivity.currentInstallingResource = resource;
					// A resource in state 6 is moved to 7 and saved, while one already in 7 is
					// kept as is and installed again, as the log below says.
					if (resource.getState() == 6) {
						currentResource
								.setState((byte) 7);
						// State is saved through the DAO that matches the resource type; other
						// types are changed only in memory.
						if (currentResource.getResourceType() == DownloadResource.MAP_RESOURCE) {
							if (mapDao != null) {
								mapDao.updateMapState(currentResource);
							}
						} else if (currentResource.getResourceType() == DownloadResource.SOUND_FILE_RESOURCE) {
							if (soundFilesGroupDao != null) {
								soundFilesGroupDao
										.updateSoundFilesGroupState(currentResource);
							}
						}
					} else {
						Logging.writeLog(
								TAG,
								"Current resource couldn't be installed last time (can happen only if the resource has a SKM file and the library crashed) => install it again !!!",
								Logging.LOG_DEBUG);
					}
					// notify in the download statuses activity that the
					// install started
					if (BaseActivity.currentActivity != null
							&& BaseActivity.currentActivity instanceof DownloadStatusesActivity) {
						((DownloadStatusesActivity) BaseActivity.currentActivity)
								.updateDownloadComponents(true);
					}
					// The remaining queued resources are handled later, one by one, by
					// goToNextQueuedResource.
					break;
				}
			}
		}

	}

	/**
	 * Notifies the install progress; NativeUnzip calls it after each unzipped entry of the current
	 * resource. Updates the install values (total size, bytes installed, time to finish in ms) and
	 * the install speed, and refreshes the download statuses screen.
	 * 
	 * @param installedBytes
	 *            bytes unzipped so far
	 * @param elapsedTime
	 *            milliseconds since the unzip started
	 */
	public void notifyInstallProgress(long installedBytes, long elapsedTime) {
		// Example: totalBytes 1000, installedBytes 250, elapsedTime 500 ms gives a speed of 250 *
		// 1000 / 500 = 500 bytes per second and a remaining time of (1000 - 250) * 500 / 250 =
		// 1500 ms.
		long totalBytes = currentResource.getUnzippedSize();
		// installValues holds total bytes, installed bytes and estimated remaining milliseconds,
		// in that order; goToNextQueuedResource replaces it with a zeroed array.
		DownloadStatusesActivity.installValues[0] = totalBytes;
		DownloadStatusesActivity.installValues[1] = installedBytes;
		// Skipping zero installed bytes avoids dividing by zero in the remaining-time estimate;
		// Math.max(elapsedTime, 1) keeps the speed division safe when no time has passed.
		if (installedBytes > 0) {
			installSpeedPerSecond = installedBytes * 1000 / Math.max(elapsedTime, 1);
			// Remaining bytes are clamped at 0, so unzipping more than the recorded unzipped size
			// gives an estimate of 0 ms, not a negative one.
			DownloadStatusesActivity.installValues[2] = Math.max(totalBytes - installedBytes, 0) * elapsedTime / installedBytes;
		}
		// instanceof is false for null, so a missing current activity simply skips the refresh.
		if (BaseActivity.currentActivity instanceof DownloadStatusesActivity) {
			((DownloadStatusesActivity) BaseActivity.currentActivity).updateDownloadComponents(true);
		}
	}

	/** Notifies the install finished. */
	public void notifyInstallFinished() {
		// The resource and its validity are captured now, on the install thread, because the
		// posted runnable runs later and goToNextQueuedResource may already have moved
		// currentResource to the next queued resource.
		final DownloadResource installedResource = currentResource;
		// isSoundFileValid accepts both sound_files and .sound_files, so the rename run() did just
		// before this call does not change the result.
		final boolean installedSoundFileValid = isSoundFileValid();
		// display the toast and start the navigation
		if (BaseActivity.currentActivity != null) {
			BaseActivity.currentActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// This local shadows the field, so the runnable works only on the captured
					// resource.
					DownloadResource currentResource = installedResource;
					String messageResult = "";
					// A map always gets its toast here; for sound files the message is only built,
					// and is shown below only when the state is non-zero and the files were valid.
					if (currentResource.getResourceType() == DownloadResource.MAP_RESOURCE) {
						messageResult = BaseActivity.currentActivity
								.getResources().getString(
										R.string.map_successfully_installed,
										currentResource.getName());
						Logging.writeLog(TAG, messageResult,
								Logging.LOG_DEBUG);
						Toast.makeText(
								BaseActivity.currentActivity
										.getApplicationContext(),
								messageResult, Toast.LENGTH_LONG).show();
					} else {
						messageResult = BaseActivity.currentActivity
								.getResources().getString(
										R.string.sound_file_successfully_installed,
										currentResource.getLanguageName());
					}

					// clearResourceData is called on an invalid sound-file group before this
					// point, and the state check here keeps such a group from showing a success
					// toast.
					if (currentResource.getResourceType() == DownloadResource.SOUND_FILE_RESOURCE
							&& currentResource.getState() != 0) {
						// Validity is checked again before posting, after run() may already have
						// renamed the sound_files folder.
						if (installedSoundFileValid) {
							Logging.writeLog(TAG, messageResult,
									Logging.LOG_DEBUG);
							Toast.makeText(
									BaseActivity.currentActivity
											.getApplicationContext(),
									messageResult, Toast.LENGTH_LONG).show();

							ForeverMapApplication mainMapApp = (ForeverMapApplication) BaseActivity.currentActivity
									.getApplicationContext();
							boolean mustNavigate = false;
							// check if the currently installed sound file
							// must be used for navigation
							if (currentResource.getCode().equals(
									mainMapApp.getSelectedLanguage())) {
								mustNavigate = true;
							}
							if (mustNavigate) {
								// The new settings point the audio advisor at the application's
								// advisor folder with the newly installed language.
								SKAdvisorSettings advisorSettings = new SKAdvisorSettings();
								advisorSettings.setLanguage(currentResource
										.getCode());
								advisorSettings
										.setResourcePath(ForeverMapUtils
												.getAdvisorFolderPath(BaseActivity.currentActivity));
								ForeverMapApplication mapApp = (ForeverMapApplication) BaseActivity.currentActivity
										.getApplication();
								if (mapApp.getFrameworkMapObject() != null) {
									// Same recovery as in run(): if the cause text starts with the
									// SKMapsInitializationException class name, map data is
									// initialized and the call is retried once; any other
									// RuntimeException is only logged.
									try {
										mapApp
												.getFrameworkMapObject()
												.setAudioAdvisorSettings(
														advisorSettings);
									} catch (RuntimeException ex) {
										Logging.writeLog(TAG,
												"Exception when executing framework operations = "
														+ ex.getMessage(),
												Logging.LOG_DEBUG);
										if (ex.getCause() != null
												&& ex.getCause().toString() != null
												&& ex
														.getCause()
														.toString()
														.startsWith(
																"com.zentatec.ngx.exception.SKMapsInitializationException")) {
											ForeverMapUtils
													.initializeMapData(BaseActivity.currentActivity);
											if (mapApp
													.getFrameworkMapObject() != null) {
												mapApp
														.getFrameworkMapObject()
														.setAudioAdvisorSettings(
																advisorSettings);
											}
										}
									}
								} else {
									// Without a framework map object, map data is initialized
									// first and the settings are applied only if that produced
									// one.
									ForeverMapUtils
											.initializeMapData(BaseActivity.currentActivity);
									if (mapApp.getFrameworkMapObject() != null) {
										mapApp.getFrameworkMapObject()
												.setAudioAdvisorSettings(
														advisorSettings);
									}
								}
								// The advice player instance is cleared after the advisor settings
								// have been replaced.
								AdvicePlayer.clearAdvicePlayerInstance();

								// start the navigation (if it is the case)
								if (BaseActivity.currentActivity instanceof DownloadStatusesActivity) {
									Place destinationPlace = ((DownloadStatusesActivity) BaseActivity.currentActivity)
											.getDestinationPlace();
									boolean mustStartFreeDrive = ((DownloadStatusesActivity) BaseActivity.currentActivity)
											.isCurrentSoundForFreeDrive();

									// A null destination with free drive off means nothing is
									// pending, so nothing is started.
									if (destinationPlace == null
											&& !mustStartFreeDrive) {
										// the user has left the download status
										// screen !!!
										Logging
												.writeLog(
														TAG,
														"The user has left the download status screen !!!",
														Logging.LOG_DEBUG);
									} else {
										// the user is still in Download
										// Statuses activity so the navigation
										// will start
										Logging
												.writeLog(
														TAG,
														"The user is in download status screen => the navigation will start !!!",
														Logging.LOG_DEBUG);
										// destroy all the activities including
										// current one
										BaseActivity
												.destroysActivities(false);

										// The intent is built from the current activity after
										// destroysActivities(false) has run.
										Intent mapIntent = new Intent(
												BaseActivity.currentActivity,
												MapWorkflowActivity.class);
										// A destination wins over free drive: only one of the two
										// extra sets is added, so both flags are never sent
										// together.
										if (destinationPlace != null) {
											// start navigation
											mapIntent.putExtra(
													"startNavigation",
													true);
											mapIntent
													.putExtra(
															"placeToNavigate",
															destinationPlace);
										} else if (mustStartFreeDrive) {
											// start free drive
											mapIntent
													.putExtra(
															"freeDrive",
															true);
										}
										// The same intent is also handed to MapWorkflowActivity
										// through setMapIntentData before the activity is started.
										MapWorkflowActivity
												.setMapIntentData(mapIntent);
										BaseActivity.currentActivity
												.startActivity(mapIntent);
									}
								} else {
									// the user is not in Download statuses
									// activity
									Logging
											.writeLog(
													TAG,
													"The user is not in download status screen !!!",
													Logging.LOG_DEBUG);
								}
							}
						}
					}
				}
			});
		}
		// This part runs on the install thread, not the UI thread, and only for maps: screen 7 of
		// DownloadActivity gets updateDownloadComponents, any other screen gets
		// updateInstallComponents.
		if (currentResource.getResourceType() == DownloadResource.MAP_RESOURCE) {
			// if the user is still on Download activity, special changes
			// happen on Download Screen
			if (BaseActivity.currentActivity != null
					&& BaseActivity.currentActivity instanceof DownloadActivity
					&& ((DownloadActivity) BaseActivity.currentActivity)
							.getCurrentScreen() != 7) {
				((DownloadActivity) BaseActivity.currentActivity)
						.updateInstallComponents(true);
			} else if (BaseActivity.currentActivity != null
					&& BaseActivity.currentActivity instanceof DownloadActivity) {
				if (((DownloadActivity) BaseActivity.currentActivity)
						.getCurrentScreen() == 7) {
					((DownloadActivity) BaseActivity.currentActivity)
							.updateDownloadComponents(true);
				}
			}
		}
	}

	@Override
	public void run() {
		// currentResource is null when the constructor found no resource in state 6 or 7.
		if (currentResource != null) {
			mustRun = true;
			// Each pass handles currentResource; goToNextQueuedResource either switches it to the
			// next queued resource or clears mustRun, which ends the loop.
			while (mustRun) {
				// The zip path is the download path, then the code, then ".zip", with no separator
				// added; for download path "dir/" and code "de" it is "dir/de.zip", so the
				// download path must end with a separator.
				String filePath = new StringBuilder(currentResource
						.getDownloadPath()).append(currentResource.getCode())
						.append(".zip").toString();
				Logging.writeLog(TAG,
						"The path of the file that must be installed = "
								+ filePath, 3);
				File zipFile = new File(filePath);
				if (zipFile.exists()) {
					Logging.writeLog(TAG, "File exists !!! " + filePath,
							3);
					// The archive is unpacked into the same download path, where the map files or
					// the sound_files and advisor config folders are expected afterwards.
					FileUtils.startNativeUnzip(zipFile, currentResource
							.getDownloadPath());
				} else {
					Logging
							.writeLog(
									TAG,
									"File doesn't exist => download it again !!! "
											+ filePath, 3);
					// remove the resource files from device
					removeExistingFoldersFromDevice();
					currentResource
							.setState((byte) 1);
					currentResource.setNoDownloadedBytes(0);

					if (currentResource.getResourceType() == DownloadResource.MAP_RESOURCE) {
						if (mapDao != null) {
							mapDao.updateMapState(currentResource);
							mapDao.updateMapDownloadPath(currentResource
									.getCode(), "");
						}
					} else if (currentResource.getResourceType() == DownloadResource.SOUND_FILE_RESOURCE) {
						if (soundFilesGroupDao != null) {
							soundFilesGroupDao
									.updateSoundFilesGroupState(currentResource);
							soundFilesGroupDao
									.updateSoundFileDownloadPath(currentResource
											.getCode(), "");
						}
					}

					if (BaseActivity.currentActivity != null) {
						if (BaseActivity.currentActivity instanceof DownloadStatusesActivity) {
							((DownloadStatusesActivity) BaseActivity.currentActivity)
									.updateDownloadComponents(true);
						} else if (BaseActivity.currentActivity != null
								&& BaseActivity.currentActivity instanceof DownloadActivity) {
							if (((DownloadActivity) BaseActivity.currentActivity)
									.getCurrentScreen() == 7) {
								((DownloadActivity) BaseActivity.currentActivity)
										.updateDownloadComponents(true);
							} else {
								((DownloadActivity) BaseActivity.currentActivity)
										.updateInstallComponents(true);
							}
						}
					}
					// false skips the finish notification; continue skips the install step below
					// and the loop rechecks mustRun with the next resource.
					goToNextQueuedResource(false);
					continue;
				}
				// The queue lock stays held through the whole install step, including the
				// validation wait below. mustRun is checked again once the lock is held, so a
				// forceToStop during the unzip skips the install.
				synchronized (DownloadActivity.selectedResources) {
					if (mustRun) {
						if (currentResource.getResourceType() == DownloadResource.MAP_RESOURCE) {
							// The temporary path is read before the package is added and compared
							// with the download path only after a successful install.
							String tempPath = ForeverMapUtils
									.getTemporaryPathForDownloadingResource(BaseActivity.currentActivity
											.getApplicationContext());
							// load the new map package
							ForeverMapApplication mapApp = (ForeverMapApplication) BaseActivity.currentActivity
									.getApplication();
							// Example: -1 stays when no framework object can be obtained; -1 has
							// every bit set, so -1 & (2 | 4 | 8) is 14 and the install counts as
							// failed.
							int result = -1;
							if (mapApp.getFrameworkMapObject() != null) {
								try {
									result = mapApp.getFrameworkMapObject()
											.addOfflineMapPackage(
													currentResource
															.getDownloadPath(),
													currentResource.getCode());
								} catch (RuntimeException ex) {
									Logging
											.writeLog(
													TAG,
													"Exception when executing framework operations = "
															+ ex.getMessage(),
													Logging.LOG_DEBUG);
									if (ex.getCause() != null
											&& ex.getCause().toString() != null
											&& ex
													.getCause()
													.toString()
													.startsWith(
															"com.zentatec.ngx.exception.SKMapsInitializationException")) {
										ForeverMapUtils
												.initializeMapData(BaseActivity.currentActivity);
										if (mapApp.getFrameworkMapObject() != null) {
											result = mapApp.getFrameworkMapObject()
													.addOfflineMapPackage(
															currentResource
																	.getDownloadPath(),
															currentResource
																	.getCode());
										}
									}
								}
							} else {
								// map data was not initialized
								ForeverMapUtils
										.initializeMapData(BaseActivity.currentActivity);

								if (mapApp.getFrameworkMapObject() != null) {
									result = mapApp.getFrameworkMapObject()
											.addOfflineMapPackage(
													currentResource
															.getDownloadPath(),
													currentResource.getCode());
								}
							}

							Logging
									.writeLog(
											TAG,
											"Downloaded packages added with the result code "
													+ result, Logging.LOG_DEBUG);
							// Any of bits 2, 4 or 8 in the result counts as failure: result 0 or 1
							// counts as success, while 4 or 12 deletes the map files and sets
							// state 0.
							if ((result & (2 | 4 | 8)) != 0) {
								// remove the map files from device
								removeExistingFoldersFromDevice();
								currentResource
										.setState((byte) 0);
								if (mapDao != null) {
									mapDao.updateMapState(currentResource);
								}
								Logging
										.writeLog(
												TAG,
												"The "
														+ currentResource
																.getCode()
														+ " map couldn't be installed by our NG component, although it was download.",
												3);
							} else {
								// set DOWNLOADED state
								currentResource
										.setState((byte) 3);
								if (mapDao != null) {
									mapDao.updateMapState(currentResource);
								}
								// When both paths are known and they differ, the temporary path
								// replaces the download path both in memory and in the map table.
								if (tempPath != null
										&& currentResource.getDownloadPath() != null
										&& !tempPath.equals(currentResource
												.getDownloadPath())) {
									// if the download path is a different storage
									// than the folder obtained after
									// installation, then change the download
									// path
									Logging
											.writeLog(
													TAG,
													"The download path is different by install path, because the storage was changed => change the download path to install path",
													Logging.LOG_DEBUG);
									currentResource.setDownloadPath(tempPath);
									if (mapDao != null) {
										mapDao.updateMapDownloadPath(
												currentResource.getCode(),
												tempPath);
									}
								} else {
									Logging
											.writeLog(
													TAG,
													"The download path is the same with install path",
													Logging.LOG_DEBUG);
								}

								Logging
										.writeLog(
												TAG,
												"The "
														+ currentResource
																.getCode()
														+ " map was successfully downloaded and installed by our NG component.",
												3);

								if (BaseActivity.currentActivity != null) {
									if (BaseActivity.currentActivity instanceof DownloadStatusesActivity) {
										((DownloadStatusesActivity) BaseActivity.currentActivity)
												.updateDownloadComponents(true);
									} else if (BaseActivity.currentActivity instanceof DownloadActivity) {
										((DownloadActivity) BaseActivity.currentActivity)
												.updateInstallComponents(true);
									}
								}
							}
						} else if (currentResource.getResourceType() == DownloadResource.SOUND_FILE_RESOURCE) {
							// Sound files are never added to the framework here; success depends
							// only on isSoundFileValid finding the expected folders and files.
							boolean valid = isSoundFileValid();
							if (valid) {
								Logging
										.writeLog(
												TAG,
												"The "
														+ currentResource
																.getCode()
														+ " sound files group was successfully downloaded and installed by our NG component. And it is valid.",
												3);
								currentResource
										.setState((byte) 3);
								if (soundFilesGroupDao != null) {
									soundFilesGroupDao
											.updateSoundFilesGroupState(currentResource);
								}
								if (BaseActivity.currentActivity != null
										&& BaseActivity.currentActivity instanceof DownloadStatusesActivity) {
									((DownloadStatusesActivity) BaseActivity.currentActivity)
											.updateDownloadComponents(true);
								}
								// rename the downloaded sound files folder
								File soundFilesFolder = new File(
										new StringBuilder(currentResource
												.getDownloadPath())
												.append(
														"sound_files")
												.toString());
								File renamedSoundFilesFolder = new File(
										new StringBuilder(currentResource
												.getDownloadPath())
												.append(
														".")
												.append(
														"sound_files")
												.toString());
								if (soundFilesFolder
										.renameTo(renamedSoundFilesFolder)) {
									// create .nomedia file
									try {
										new File(
												new StringBuilder(
														renamedSoundFilesFolder
																.getAbsolutePath())
														.append(
																PATH_DELIMITER)
														.append(
																ForeverMapUtils.NOMEDIA_FILE_NAME)
														.toString())
												.createNewFile();
									} catch (IOException e) {
										Logging.writeLog(TAG, e
												.getLocalizedMessage(),
												Logging.LOG_DEBUG);
									}
								}

							} else {
								Logging
										.writeLog(
												TAG,
												"The "
														+ currentResource
																.getCode()
														+ " sound files group was successfully downloaded and installed by our NG component. But it is not valid.",
												3);

								// remove the sound files folder from device
								removeExistingFoldersFromDevice();

								// The invalid group's files are already deleted above;
								// clearResourceData(false) resets the resource before its state is
								// saved.
								currentResource.clearResourceData(false);

								if (soundFilesGroupDao != null) {
									soundFilesGroupDao
											.updateSoundFilesGroupState(currentResource);
								}
								// The dialog is posted to the UI thread and this thread then
								// blocks; with no current activity there is no dialog and no wait,
								// and the current value of tryAgainToDownloadCurrentSoundFile
								// decides.
								if (BaseActivity.currentActivity != null) {
									BaseActivity.currentActivity
											.runOnUiThread(new Runnable() {

												@Override
												public void run() {
													BaseActivity
															.displaySoundFilesValidationDialog(false);
												}
											});

									synchronized (soundFilesValidationObject) {
										try {
											// An interrupt ends the wait; it is logged and the
											// code goes on with whatever value
											// tryAgainToDownloadCurrentSoundFile holds.
											soundFilesValidationObject.wait();
										} catch (InterruptedException ex) {
											Logging
													.writeLog(
															TAG,
															"Interrupted Exception = "
																	+ ex
																			.getMessage(),
															Logging.LOG_DEBUG);
										}
									}
								}
								// For a retry the state becomes 1 and is saved, so the download
								// thread picks the group up again.
								if (tryAgainToDownloadCurrentSoundFile) {
									currentResource
											.setState((byte) 1);
									if (soundFilesGroupDao != null) {
										soundFilesGroupDao
												.updateSoundFilesGroupState(currentResource);
									}
									// don't connect to internet if the download
									// thread already runs
									if (DownloadActivity.downloadThread == null
											|| !DownloadActivity.downloadThread
													.isAlive()) {
										// The connection start time is recorded before a new
										// download thread is started, and only when no download
										// thread exists or the existing one has ended.
										ResourcesDownloadThread.lastInternetConnectionStartTime = System
												.currentTimeMillis();
										DownloadActivity.downloadThread = new ResourcesDownloadThread();
										DownloadActivity.downloadThread.start();
									}
								} else {
									// Without a retry the resource leaves the shared queue and, if
									// the statuses screen is open, its ordered list too, so it is
									// not picked again.
									DownloadActivity.selectedResources
											.remove(currentResource);
									if (BaseActivity.currentActivity != null
											&& BaseActivity.currentActivity instanceof DownloadStatusesActivity) {
										if (DownloadStatusesActivity.selectedResourcesOrdered
												.contains(currentResource)) {
											DownloadStatusesActivity.selectedResourcesOrdered
													.remove(currentResource);
										}
										((DownloadStatusesActivity) BaseActivity.currentActivity)
												.updateDownloadComponents(true);
									}
								}
							}
						}

						// remove zip
						try {
							// The zip is deleted whatever the install outcome, by running an
							// external rm. Runtime.exec starts the process and returns without
							// waiting, so the success message means only that the command was
							// started; only an IOException while starting it is logged as a
							// failure.
							String[] deleteCmd = { "rm", "-r", filePath };
							Runtime runtime = Runtime.getRuntime();
							runtime.exec(deleteCmd);
							Logging.writeLog(TAG,
									"The resource zip was successfully removed !!!",
									Logging.LOG_DEBUG);
						} catch (IOException e) {
							Logging.writeLog(TAG,
									"The resource zip couldn't be removed !!!",
									Logging.LOG_DEBUG);
						}

						// true makes goToNextQueuedResource call notifyInstallFinished before
						// moving on.
						goToNextQueuedResource(true);
					}
				}
			}
			// Reached once mustRun is false, after the last queued resource or after forceToStop.
			Logging.writeLog(TAG, "The install thread has stopped",
					3);
		} else {
			// With nothing to install, the thread only clears the shared
			// DownloadActivity.installThread reference and ends.
			DownloadActivity.installThread = null;
		}
	}

	/** Removes the existing resource files (.skm, .txg and .zip for maps, the folder for sound files) from the device. */
	private void removeExistingFoldersFromDevice() {
		// A map leaves code.skm, code.txg and code.zip in the download path, and each one is
		// deleted only if it exists. A sound-file group is deleted as the whole entry at its
		// download path.
		if (currentResource.getResourceType() == DownloadResource.MAP_RESOURCE) {
			String skmPath = new StringBuilder(
					currentResource.getDownloadPath()).append(
					currentResource.getCode()).append(".skm").toString();
			File file = new File(skmPath);
			if (file != null && file.exists()) {
				FileUtils.deleteFile(file);
			}
			// remove txg file
			String txgPath = new StringBuilder(
					currentResource.getDownloadPath()).append(
					currentResource.getCode()).append(".txg").toString();
			file = new File(txgPath);
			if (file != null && file.exists()) {
				FileUtils.deleteFile(file);
			}
			// remove zip file
			String zipPath = new StringBuilder(
					currentResource.getDownloadPath()).append(
					currentResource.getCode()).append(".zip").toString();
			file = new File(zipPath);
			if (file != null && file.exists()) {
				FileUtils.deleteFile(file);
			}
		} else if (currentResource.getResourceType() == DownloadResource.SOUND_FILE_RESOURCE) {
			File file = new File(currentResource.getDownloadPath());
			if (file != null && file.exists()) {
				FileUtils.deleteFile(file);
			}
		}
	}

	/**
	 * @return true if the downloaded sound file is valid. Checks the existence
	 *         of the sound files and .csv, .adv files.
	 */
	private boolean isSoundFileValid() {
		// check if the sound files and .csv, .adv files existence
		if (currentResource != null && currentResource.getDownloadPath() != null
				&& new File(currentResource.getDownloadPath()).exists()
				&& (new File(
						new StringBuilder(currentResource.getDownloadPath())
								.append("sound_files")
								.toString()).exists() || new File(
						new StringBuilder(currentResource.getDownloadPath())
								.append(".")
								.append("sound_files")
								.toString()).exists())
				&& new File(new StringBuilder(currentResource.getDownloadPath())
						.append(ADVISOR_CONFIG_FOLDER).toString()).exists()
				&& new File(
						new StringBuilder(currentResource.getDownloadPath())
								.append(ADVISOR_CONFIG_FOLDER).append(
										PATH_DELIMITER).append(
										advisorConfigNames[0]).toString())
						.exists()
				&& new File(
						new StringBuilder(currentResource.getDownloadPath())
								.append(ADVISOR_CONFIG_FOLDER).append(
										PATH_DELIMITER).append(
										advisorConfigNames[1]).toString())
						.exists()
				&& new File(
						new StringBuilder(currentResource.getDownloadPath())
								.append(ADVISOR_CONFIG_FOLDER).append(
										PATH_DELIMITER).append(
										advisorConfigNames[2]).toString())
						.exists()
				&& (new File(
						new StringBuilder(currentResource.getDownloadPath())
								.append("sound_files")
								.append(PATH_DELIMITER).append(
										"you_have_reached_your_destination")
								.append(".mp3").toString()).exists() || new File(
						new StringBuilder(currentResource.getDownloadPath())
								.append(".")
								.append("sound_files")
								.append(PATH_DELIMITER).append(
										"you_have_reached_your_destination")
								.append(".mp3").toString()).exists()))
			return true;
		// Reached when any check fails. true needs the download path, sound_files or .sound_files,
		// the advisor config folder with all three config files, and
		// you_have_reached_your_destination.mp3 in either sound folder; a null resource or
		// download path gives false.
		return false;
	}

	/**
	 * After an install finished, this method takes the first resource to be
	 * installed in selectedResources list.
	 */
	private void goToNextQueuedResource(boolean notifyInstalledFinished) {
		// notifyInstallFinished must run before currentResource is replaced below, because it
		// reads the finished resource.
		if (notifyInstalledFinished) {
			notifyInstallFinished();
		}
		// The statuses screen's static fields are reset for each resource, so progress for the
		// next one starts from zero in all three installValues slots.
		DownloadStatusesActivity.isInstallFinished = true;
		DownloadStatusesActivity.installValues = new long[3];
		// go to the next queue element
		boolean moreQueuedResources = false;
		// Same selection rule as the constructor. From the install step it runs under the queue
		// lock held in run(); from the missing-zip path it runs without it.
		for (DownloadResource resource : DownloadActivity.selectedResources) {
			if (resource.getState() == 6
					|| resource.getState() == 7) {
				moreQueuedResources = true;
				currentResource = resource;
				DownloadStatusesActivity.currentInstallingResource = resource;
				// As in the constructor, state 6 moves to 7 and is saved through the DAO for its
				// type, while 7 is reinstalled unchanged.
				if (resource.getState() == 6) {
					resource
							.setState((byte) 7);
					if (resource.getResourceType() == DownloadResource.MAP_RESOURCE) {
						if (mapDao != null) {
							mapDao.updateMapState(resource);
						}
					} else if (resource.getResourceType() == DownloadResource.SOUND_FILE_RESOURCE) {
						if (soundFilesGroupDao != null) {
							soundFilesGroupDao
									.updateSoundFilesGroupState(resource);
						}
					}
				} else {
					Logging
							.writeLog(
									TAG,
									"Current resource couldn't be installed last time => install it again !!!",
									Logging.LOG_DEBUG);
				}
				// Stops at the first match, so exactly one resource becomes current per call.
				break;
			}
		}

		// if there isn't more resources to be installed, stop the thread
		if (!moreQueuedResources) {
			// When the queue is empty, currentResource still holds the last resource; if it ended
			// in state 3 and the statuses screen is open, that screen is told its code to decide
			// whether to close.
			if (BaseActivity.currentActivity instanceof DownloadStatusesActivity
					&& currentResource.getState() == 3) {
				((DownloadStatusesActivity) BaseActivity.currentActivity)
						.checkIfCurrentActivityMustBeClosed(currentResource
								.getCode());
			}
			// Clearing mustRun ends the loop in run(), and clearing the shared reference lets
			// other code see that no install thread is active.
			mustRun = false;
			DownloadActivity.installThread = null;
		}
	}

	/** Stops the thread. */
	public void forceToStop() {
		// Only the flag is cleared: an unzip in progress is not interrupted, the install step is
		// skipped at its mustRun check and the loop ends at its next condition check.
		mustRun = false;
		DownloadActivity.installThread = null;
		Logging.writeLog(TAG, "Force resources install thread to stop",
				Logging.LOG_DEBUG);
	}

}
