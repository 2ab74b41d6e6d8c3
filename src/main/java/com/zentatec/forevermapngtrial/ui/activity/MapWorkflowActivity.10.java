package com.zentatec.forevermapngtrial.ui.activity;

import android.hardware.SensorEventListener;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.zentatec.forevermapngtrial.R;
import com.zentatec.forevermapngtrial.application.ApplicationPreferences;
import com.zentatec.forevermapngtrial.application.ForeverMapApplication;
import com.zentatec.forevermapngtrial.database.MapDAO;
import com.zentatec.forevermapngtrial.http.download.ResourcesDownloadThread;
import com.zentatec.forevermapngtrial.location.LocationProviderController;
import com.zentatec.forevermapngtrial.map.CustomMapOperations;
import com.zentatec.forevermapngtrial.model.DownloadResource;
import com.zentatec.forevermapngtrial.model.Place;
import com.zentatec.forevermapngtrial.ui.custom.view.OverlayItem;
import com.zentatec.forevermapngtrial.ui.navigation.NavigationWorkflow;
import com.zentatec.forevermapngtrial.util.ForeverMapUtils;
import com.zentatec.forevermapngtrial.util.Logging;
import com.zentatec.forevermapngtrial.util.ResourcesInstallThread;
import com.zentatec.forevermapngtrial.util.StorageHandler;
import com.zentatec.forevermapngtrial.util.StringUtils;
import com.zentatec.ngx.SKMapsDownloadListener;
import com.zentatec.ngx.SKMetaDataListener;
import com.zentatec.ngx.SKPosition;
import com.zentatec.ngx.SKStorageManager;
import com.zentatec.ngx.map.SKMapSurfaceListener;
import com.zentatec.ngx.map.SKMapSurfaceView;
import com.zentatec.ngx.routing.SKRouteListener;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Map screen that also receives routing, map surface, metadata, map download and sensor callbacks.
 * Callbacks can arrive off the UI thread, so the methods below post UI work through runOnUiThread.
 */
public class MapWorkflowActivity extends BaseActivity implements SKRouteListener, SKMapSurfaceListener,
		SKMetaDataListener, SKMapsDownloadListener, SensorEventListener {
	/** Preferences of the Application. */
	private ApplicationPreferences appPrefs;

	/** The MapView being used. */
	private SKMapSurfaceView mapView;

	/** Passed to updateMapPoiPopup when repositioning the popup of the tapped POI. */
	private boolean shouldBeUp;

	/** The map popups for the custom POIs. */
	private OverlayItem mapPopup;

	/** When true, panning the map in drive mode does not start the panning mode. */
	private boolean dontShowPanningOnSwipeFromEdge;

	/** The current POI that is tapped on the map; it can be displayed ONLY after the user taps the map */
	public static Place poiTapped;

	/** The items list that can be clicked from the horizontal bar. */
	private List<Place> horizontalTopBarItemList;

	/** The UI group for update disclaimer screen. */
	private ViewGroup updateDisclaimer;

	/** Whether we display the screen in which the maps update is force running. */
	private boolean mapsUpdateScreenIsShown;

	/** Main Application Class. */
	private ForeverMapApplication mapApp;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Logging.writeLog("MapWorkflowActivity", "onKeyDown keyCode= " + keyCode, 0);
		// Order matters: while the forced maps update screen is shown, every key is consumed
		// before any other branch runs.
		if (mapsUpdateScreenIsShown) {

			//If the update disclaimer screen is displayed, the key is consumed
			Logging.writeLog("MapWorkflowActivity", "onKeyDown mapsUpdateScreenIsShown = TRUE ", 0);
			return true;
		} else if (mapApp.isInOnboardAddressBrowserMode()) {

			Logging.writeLog("MapWorkflowActivity", "onKeyDown mapApp.isInOnboardAddressBrowserMode() = TRUE ",
					0);
			// The browser is closed, but the key still falls through to super.onKeyDown.
			CustomMapOperations.getInstance().clearSearchResults(true);
			changeUiToMapMode();
			mapPopup.setVisibility(View.GONE);
			mapPopup.setInflated(false);
		} else if ((rateAppLayout != null) && (rateAppLayout.getVisibility() == View.VISIBLE)) {
			Logging.writeLog("MapWorkflowActivity", "onKeyDown rateAppLayout is visible ", 0);
			// While the rate dialog is shown, MENU is swallowed and BACK dismisses it. Any other
			// key goes to super.
			if (keyCode == KeyEvent.KEYCODE_MENU) {
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_BACK) {
				removeRateAppLayout();
				// Dismissing with BACK restarts the usage count from 0.
				appPrefs.setPreference("usageNumber", 0);
				appPrefs.savePreferences();
				displayAnyDialogsIfNeeded();
				return true;
			}
		} else if (!isBackButtonShowing() && (keyCode == KeyEvent.KEYCODE_BACK)
				&& (menuBar == null || (menuBar != null && menuBar.getVisibility() != View.VISIBLE))) {
			// BACK is handled by onBackPressed only when no back button is shown and the menu bar
			// is absent or hidden.
			onBackPressed();
			return true;
		} else if (wentThroughMapWhileSelectingSearchCenter && keyCode == KeyEvent.KEYCODE_BACK) {
			Logging.writeLog("MapWorkflowActivity", "onKeyDown wentThroughMapWhileSelectingSearchCenter = TRUE ",
					0);
			// Leaving the map after picking a search center drops that link; the key is still
			// passed to super.
			mapApp.connectActivitiesToMap = null;
			ForeverMapApplication.connectActivitiesToMapAction = 0;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void backButtonHandler(View v) {
		/*
		 * Avoid the restoring of a specific MapWorkflowActivity functionalities for the other BaseActivity Android
		 * buttons usage
		 */
		mapApp.connectActivitiesToMap = null;
		// Cleared before super.backButtonHandler, so later activities do not restore the map
		// connection.
		ForeverMapApplication.connectActivitiesToMapAction = 0;
		if (mapApp.isInOnboardAddressBrowserMode()) {
			// Onboard address browser is active, PoIs are shown on screen and some of
			// the programs logic is different
			CustomMapOperations.getInstance().clearSearchResults(true);
			changeUiToMapMode();
			mapPopup.setVisibility(View.GONE);
			mapPopup.setInflated(false);
		}

		super.backButtonHandler(v);
	}

	/**
	 * Gets the current storages from NG and adds them in the list of NG storages list from application. Also updates the
	 * queue of NG storages from application by checking the existing paths of maps in database.
	 */
	private void setStoragesInNGAndApplication() {
		//This code is executed only when the existing NG storages list from application is empty
		int size = mapApp.getExistingStoragesSize();

		SKStorageManager skStorageManager = new SKStorageManager();
		String[] paths = ForeverMapUtils.availableStorageChecking();
		String currentMapsPath = null;
		String firstMapsPath = null;

		if (size == 0) {
			currentMapsPath = appPrefs.getStringPreference("currentMapStoragePath");
			firstMapsPath = appPrefs.getStringPreference("mapStoragePath");
			StorageHandler.selectedStorageType = (byte) appPrefs.getIntPreference("chosenStorageType");

			//Just add the missing storage
			if ((currentMapsPath != null) && !(currentMapsPath.equals(firstMapsPath))) {
				Logging.writeLog("MapWorkflowActivity", "Current storage is not set in NG yet => try to add it",
						0);
				// For example "/sdcard/x" becomes "/sdcard/x/Maps/"; the preference holds the root
				// without the Maps folder.
				StringBuilder fullStoragePath = new StringBuilder(currentMapsPath);
				fullStoragePath.append("/").append("Maps").append("/");

				int currentStorageID = skStorageManager.addStoragePath(fullStoragePath.toString());

				// -1 means NG did not accept the path; in that case nothing is added to the
				// application queue.
				if (currentStorageID != -1) {
					Logging.writeLog("MapWorkflowActivity", "Current storage " + fullStoragePath.toString()
							+ " succesfully added in NG ; storage id = " + currentStorageID, 0);
					//Initialise the current storage in application and set it also in NG
					mapApp.addNGStorage(0, StorageHandler.selectedStorageType);
					boolean changed = skStorageManager.changeStoragePath(currentStorageID);

					if (changed) {
						Logging.writeLog("MapWorkflowActivity", "Current storage succesfully changed in NG",
								0);
					} else {
						Logging.writeLog("MapWorkflowActivity",
								"Error ; current storage couldn't be changed !!!", 0);
					}

					//Get the queue of existing NG storages (from preferences - first maps storage path)
					if (firstMapsPath != null) {
						// "/data" is tested before the SD card roots, so a path under it is always
						// typed 1.
						if (firstMapsPath.startsWith("/data")) {
							Logging.writeLog("MapWorkflowActivity", "First maps path was on internal memory !!!",
									0);
							mapApp.addNGStorage(1, (byte) 1);
						} else if ((paths[0] != null) && firstMapsPath.startsWith(paths[0])) {
							Logging.writeLog("MapWorkflowActivity", "First maps path was on external SD card !!!",
									0);
							mapApp.addNGStorage(1, (byte) 2);
						} else if ((paths[2] != null) && firstMapsPath.startsWith(paths[2])) {
							Logging.writeLog("MapWorkflowActivity", "First maps path was on internal SD card !!!",
									0);
							mapApp.addNGStorage(1, (byte) 3);
						} else {
							Logging.writeLog("MapWorkflowActivity", "Error at validating routing textures !!!",
									0);
						}
					}
				} else {
					Logging.writeLog("MapWorkflowActivity", "Error ; current storage couldn't be added !!!",
							0);
				}
			} else //This case is OK ;
			{
				Logging.writeLog("MapWorkflowActivity",
						"Current storage is already set in NG"
								+ " => add it only into application !!!", 0);
				//Nothing to do here in NG;
				//Just have to add the current NG storage in application as a FIRST element in the queue 

				//Initialise the current storage in application ; it should be NG default storage
				if (StorageHandler.selectedStorageType != -1) {
					Logging.writeLog(
							"MapWorkflowActivity",
							"Add the storage type = " + StorageHandler.selectedStorageType
									+ " to current NG storages queue in application", 0);
					mapApp.addNGStorage(0, StorageHandler.selectedStorageType);
				} else {
					Logging.writeLog("MapWorkflowActivity",
							"Big error !!! Selected storage type = " + StorageHandler.selectedStorageType,
							0);
				}
			}

			//Update the information from application with the maps and storages from database
			MapDAO mapDao = mapApp.getMapDAO();
			String tempPath = "";
			List<DownloadResource> installedMaps = mapDao.getAllInstalledMaps();
			// Collect each non-empty download path once, so that a storage is not added twice for
			// several maps on it.
			List<String> downloadedMapsPaths = new ArrayList<String>();
			if (installedMaps != null) {
				for (DownloadResource installedMap : installedMaps) {
					if ((installedMap.getDownloadPath() != null) && !(installedMap.getDownloadPath().equals(""))
							&& !downloadedMapsPaths.contains(installedMap.getDownloadPath())) {
						downloadedMapsPaths.add(installedMap.getDownloadPath());
					}
				}
				// Re-read the size after the first one or two storages were registered, so that
				// storages found in the database are appended after them instead of overwriting
				// index 0 or 1.
				size = mapApp.getExistingStoragesSize();
				for (String downloadedMapPath : downloadedMapsPaths) {
					Logging.writeLog("MapWorkflowActivity", "Path for some installed maps = " + downloadedMapPath,
							0);
					if ((downloadedMapPath != null) && !(downloadedMapPath.equals(""))) {
						// Maps under the first or the current storage path were already registered
						// above, so only other roots are added.
						if ((firstMapsPath != null) && downloadedMapPath.startsWith(firstMapsPath)) {
							Logging.writeLog("MapWorkflowActivity", "This path exists in NG and application",
									0);
						} else if ((currentMapsPath != null) && downloadedMapPath.startsWith(currentMapsPath)) {
							Logging.writeLog("MapWorkflowActivity", "This path exists in NG and application",
									0);
						} else {
							Logging.writeLog("MapWorkflowActivity", "This path doesn't exist in NG and application",
									0);

							// Each stored download path must contain "Temp"; everything before its
							// first occurrence is taken as the storage root. For example
							// "/sdcard/app/Temp/x" gives "/sdcard/app/", and line 246 turns that
							// into "/sdcard/app/Maps/". The trailing separator comes from the
							// prefix, so no "/" is added here.
							tempPath = downloadedMapPath.substring(0, downloadedMapPath.indexOf("Temp"));
							StringBuilder fullStoragePath = new StringBuilder(tempPath);
							fullStoragePath.append("Maps").append("/");

							if (fullStoragePath != null) {
								Logging.writeLog("MapWorkflowActivity", "The path that must be added is "
										+ fullStoragePath, 0);
								if (fullStoragePath.toString().startsWith("/data")) {
									Logging.writeLog("MapWorkflowActivity",
											"This path was on internal memory => add it in NG !!!", 0);
									int currentStorageID = skStorageManager.addStoragePath(fullStoragePath.toString());

									if (currentStorageID != -1) {
										Logging.writeLog("MapWorkflowActivity", "Current storage "
												+ fullStoragePath.toString()
												+ " succesfully added in NG ; storage id = " + currentStorageID,
												0);
										//Initialise the current path in application and set it also in NG
										mapApp.addNGStorage(size, (byte) 1);
										size++;
									} else {
										Logging.writeLog("MapWorkflowActivity", "Current storage "
												+ fullStoragePath.toString() + " couldn't be added in NG",
												0);
									}
								} else if ((paths[0] != null) && fullStoragePath.toString().startsWith(paths[0])) {
									Logging.writeLog("MapWorkflowActivity",
											"This path was on external SD card => add it in NG !!!",
											0);
									int currentStorageID = skStorageManager.addStoragePath(fullStoragePath.toString());

									if (currentStorageID != -1) {
										Logging.writeLog("MapWorkflowActivity", "Current storage "
												+ fullStoragePath.toString()
												+ " succesfully added in NG ; storage id = " + currentStorageID,
												0);
										//Initialise the current storage in application and set it also in NG
										mapApp.addNGStorage(size, (byte) 2);
										size++;
									} else {
										Logging.writeLog("MapWorkflowActivity", "Current storage "
												+ fullStoragePath.toString() + " couldn't be added in NG",
												0);
									}
								} else if ((paths[2] != null) && fullStoragePath.toString().startsWith(paths[2])) {
									Logging.writeLog("MapWorkflowActivity",
											"This path was on internal SD card !!!", 0);
									int currentStorageID = skStorageManager.addStoragePath(fullStoragePath.toString());

									if (currentStorageID != -1) {
										Logging.writeLog("MapWorkflowActivity", "Current storage "
												+ fullStoragePath.toString()
												+ " succesfully added in NG ; storage id = " + currentStorageID,
												0);
										//Initialise the current storage in application and set it also in NG
										mapApp.addNGStorage(size, (byte) 3);
										size++;
									} else {
										Logging.writeLog("MapWorkflowActivity", "Current storage "
												+ fullStoragePath.toString() + " couldn't be added in NG",
												0);
									}
								} else {
									Logging.writeLog(
											"MapWorkflowActivity",
											"This path was on a removed/non-functional external SD card or on a non-functional internal SD card. We don't consider this case, since anyway the user cannot delete the maps from there !!!",
											0);
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * May be called from a background thread; all UI changes are posted to the UI thread.
	 */
	public void finishMapsXMLUpdateOperation(boolean showErrorMessage) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				DisableLoadingIndicator();

				if (updateDisclaimer != null) {
					updateDisclaimer.setVisibility(View.GONE);
					((RelativeLayout) currentActivity.findViewById(com.zentatec.forevermapngtrial.R.id.layout_root))
							.removeView(updateDisclaimer);
				}

				if (mapsUpdateScreenIsShown) {
					// Clearing this flag stops onKeyDown from consuming every key.
					mapsUpdateScreenIsShown = false;
				}

				//Check if there was some error with the server associated
				if (showErrorMessage) {
					Toast.makeText(MapWorkflowActivity.this,
							getResources().getString(R.string.server_error_message), Toast.LENGTH_LONG).show();

					// Downloads are started only after a server error. The sound check runs off
					// the UI thread, and the thread starts are posted back to it.
					new Thread() {
						@Override
						public void run() {
							startDownloadOrInstallThreadIfNedeed();
						}
					}.start();
				}
			}
		});
	}

	/**
	 * Starts the download or installation thread if needed.
	 */
	private void startDownloadOrInstallThreadIfNedeed() {
		// When a sound file download was started, the maps download and install threads are not
		// started here.
		boolean downloadThreadStarted = ForeverMapUtils.downloadSoundFileForCurrentLanguage(currentActivity, true);

		if (!downloadThreadStarted) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// download thread will start to download maps
					if (DownloadActivity.downloadThread == null || !DownloadActivity.downloadThread.isAlive()) {
						// The connection start time is reset before the new thread starts.
						ResourcesDownloadThread.lastInternetConnectionStartTime = System.currentTimeMillis();
						DownloadActivity.downloadThread = new ResourcesDownloadThread();
						DownloadActivity.downloadThread.start();
					}
					// also start the install thread
					if (DownloadActivity.installThread == null || !DownloadActivity.installThread.isAlive()) {
						DownloadActivity.installThread = new ResourcesInstallThread();
						DownloadActivity.installThread.start();
					}
				}
			});
		}
	}

	/**
	 * Creates the necessary activities stack.
	 */
	private void recreateActivitiesStack() {
		/*
		 * Recreate the stack for back up navigation.
		 */
		if (!openedActivitiesStack.isEmpty() && openedActivitiesStack.peek() != MapWorkflowActivity.class
				&& openedActivitiesStack.peek() != FavoritesActivity.class
				&& openedActivitiesStack.peek() != RecentsActivity.class
				&& openedActivitiesStack.peek() != PreferencesActivity.class
				&& startingWorkflow != ContactsActivity.class && startingWorkflow != OnlineSearchActivity.class) {
			openedActivitiesStack.push(MapWorkflowActivity.class);
		} else if (mapApp.getResultsSource() == 0) {
			openedActivitiesStack.clear();
			startingWorkflow = UnifiedSearchActivity.class;
			openedActivitiesStack.push(UnifiedSearchActivity.class);
			openedActivitiesStack.push(LocalSearchActivity.class);
			openedActivitiesStack.push(GeneralListActivity.class);
			openedActivitiesStack.push(MapWorkflowActivity.class);
		} else if (mapApp.getResultsSource() == 2) {
			openedActivitiesStack.clear();
			startingWorkflow = UnifiedSearchActivity.class;
			openedActivitiesStack.push(UnifiedSearchActivity.class);
			openedActivitiesStack.push(CategorySearchActivity.class);
			openedActivitiesStack.push(GeneralListActivity.class);
			openedActivitiesStack.push(MapWorkflowActivity.class);
		} else if (mapApp.getResultsSource() == 1) {
			openedActivitiesStack.clear();
			startingWorkflow = AddressSearchActivity.class;
			openedActivitiesStack.push(AddressSearchActivity.class);
			openedActivitiesStack.push(GeneralListActivity.class);
			openedActivitiesStack.push(MapWorkflowActivity.class);
		} else if (mapApp.getResultsSource() == 3) {
			openedActivitiesStack.clear();
			startingWorkflow = OnboardAddressSearchActivity.class;
			openedActivitiesStack.push(OnboardAddressSearchActivity.class);
			openedActivitiesStack.push(GeneralListActivity.class);
			openedActivitiesStack.push(MapWorkflowActivity.class);
		} else if (mapApp.getResultsSource() == 4
				|| mapApp.getResultsSource() == 5) {
			openedActivitiesStack.clear();
			startingWorkflow = UnifiedSearchActivity.class;
			openedActivitiesStack.push(UnifiedSearchActivity.class);
			openedActivitiesStack.push(OnlineSearchActivity.class);
			openedActivitiesStack.push(GeneralListActivity.class);
		}
	}

	/**
	 * Puts the map back in normal mode and, while driving, starts the panning mode whenever the map is being panned.
	 */
	@Override
	public void onActionPan() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Map modes 1 and 2 are reset to normal as soon as the user pans.
				if ((mapApp.getMapMode() == 1) || (mapApp.getMapMode() == 2)) {
					setMapInNormalMode(false);
				}

				if (NavigationWorkflow.PRE_NAVIGATION_MODE) {
					NavigationWorkflow.getInstance().stopCounterForMainDriveScreen();
				} else if (NavigationWorkflow.DRIVE_MODE && !NavigationWorkflow.PANNING_MODE
						&& !NavigationWorkflow.OVERVIEW_MODE && !NavigationWorkflow.SETTINGS_MODE
						&& !NavigationWorkflow.ROUTE_INFO_MODE && !NavigationWorkflow.ROADBLOCK_MODE
						&& !NavigationWorkflow.MAIN_REPORT_MODE && !dontShowPanningOnSwipeFromEdge) {
					NavigationWorkflow.getInstance().startPanningMode();
				}
			}
		});
	}

	@Override
	public void onActionZoom() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// update the location of the map popup when the map is being zoomed
				if ((horizontalTopBarItemList != null)
						&& ((horizontalListLayout.getVisibility() == View.VISIBLE) || mapApp
								.isInOnboardAddressBrowserMode())) {
					updatePopupFromCluster();
				} else if (poiTapped != null) {
					// gpsToScreen takes longitude first and returns x in [0] and y in [1].
					double[] screenPos = mapView.gpsToScreen(poiTapped.getLongitude(), poiTapped.getLatitude());
					updateMapPoiPopup(shouldBeUp, (float) screenPos[0], (float) screenPos[1]);
				}

				// below zoom level 5 use another CCP icon and hide the map popup
				if (!NavigationWorkflow.DRIVE_MODE) {
					// Below zoom 5 an open popup is hidden and marked not inflated, so it is
					// inflated again when shown next.
					if (mapView.getZoomLevel() < 5.0F) {
						mapView.setCCPIcon(5);

						if ((mapPopup != null) && (mapPopup.getVisibility() == View.VISIBLE)) {
							mapPopup.setVisibility(View.GONE);
							mapPopup.setInflated(false);
						}
					} else {
						mapView.setCCPIcon(2);
					}
				}

				refreshScaleView();
			}
		});
	}

	@Override
	public void onDebugInfo(double frameTime, float currentZoom, double currentAngle) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				StringBuilder debugInfo = new StringBuilder();
				TextView debugInfoTV = (TextView) MapWorkflowActivity.this.findViewById(R.id.debugging_info);
				if (MapWorkflowActivity.this.mapApp.getApplicationPreferences().getBooleanPreference(
						"showDebugFPSInfo")) {
					// FPS is 1 / frameTime, for example 0.02 s gives 50.0. A zero frame time
					// reports 60 instead of Infinity.
					if (frameTime != 0.0) {
						debugInfo.append(" FPS: ").append(StringUtils.roundDecimals(1.0 / frameTime, 2)).append("\n");
					} else {
						debugInfo.append(" FPS: ").append(60);
					}
				}
				if (MapWorkflowActivity.this.mapApp.getApplicationPreferences().getBooleanPreference(
						"showDebugZoomInfo")) {

					// "#.00" always prints two decimals, for example 3.5 as "3.50" and 0.5 as
					// ".50".
					DecimalFormat df = new DecimalFormat("#.00");
					debugInfo.append(" Zoom level: ").append(df.format(currentZoom)).append("\n");
				}
				if (MapWorkflowActivity.this.mapApp.getApplicationPreferences().getBooleanPreference(
						"showFrameworkDebugPositionInfo")) {
					DecimalFormat df = new DecimalFormat("#.000000");
					// Coordinates are printed with six decimals, together with the time of the
					// last location update.
					SKPosition position = MapWorkflowActivity.this.mapView.getCurrentGPSPosition(false);
					debugInfo.append("FRAMEWORK POSITION:" + "\n Lat: ").append(df.format(position.getLatitude()))
							.append("; ").append(" Lon: ").append(df.format(position.getLongitude())).append("\n Time ")
							.append(LocationProviderController.updatedTime).append("\n");
				}

				if (MapWorkflowActivity.this.mapApp.getApplicationPreferences().getBooleanPreference(
						"showDebugAccuracyInfo")) {
					debugInfo.append(" Accuracy: " + currentAccuracy);
				}
				debugInfoTV.setText(debugInfo.toString());
			}
		});
	}
}
