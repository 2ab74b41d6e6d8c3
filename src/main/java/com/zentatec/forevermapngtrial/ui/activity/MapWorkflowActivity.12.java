package com.zentatec.forevermapngtrial.ui.activity;
import android.content.Intent;
import android.hardware.SensorEventListener;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;
import com.zentatec.forevermapngtrial.R;
import com.zentatec.forevermapngtrial.application.ApplicationPreferences;
import com.zentatec.forevermapngtrial.application.ForeverMapApplication;
import com.zentatec.forevermapngtrial.database.MapDAO;
import com.zentatec.forevermapngtrial.http.sync.MergeFavoritesTask;
import com.zentatec.forevermapngtrial.map.CustomMapOperations;
import com.zentatec.forevermapngtrial.model.DownloadResource;
import com.zentatec.forevermapngtrial.model.Place;
import com.zentatec.forevermapngtrial.model.RecentFavoriteItem;
import com.zentatec.forevermapngtrial.ui.custom.view.OverlayItem;
import com.zentatec.forevermapngtrial.ui.navigation.NavigationWorkflow;
import com.zentatec.forevermapngtrial.util.ForeverMapUtils;
import com.zentatec.forevermapngtrial.util.Logging;
import com.zentatec.forevermapngtrial.util.NetworkUtils;
import com.zentatec.forevermapngtrial.util.SoundDataParser;
import com.zentatec.ngx.SKMapsDownloadListener;
import com.zentatec.ngx.SKMetaDataListener;
import com.zentatec.ngx.map.SKMapSurfaceListener;
import com.zentatec.ngx.map.SKMapSurfaceView;
import com.zentatec.ngx.routing.SKRouteListener;
import java.util.List;

public class MapWorkflowActivity extends BaseActivity implements SKRouteListener, SKMapSurfaceListener,
		SKMetaDataListener, SKMapsDownloadListener, SensorEventListener {

	/**
	 * Identifies that onPause was called.
	 */
	private boolean pausePressed;

	/**
	 * the position me layout
	 */
	private RelativeLayout positionMeLayout;

	/**
	 * the zentatec map view
	 */
	private SKMapSurfaceView mapView;

	/**
	 * the poi popup
	 */
	private OverlayItem mapPopup;

	/**
	 * the poi tapped on map
	 */
	public static Place poiTapped;

	/**
	 * boolean indicating if first run or not
	 */
	private volatile boolean firstRun;

	/**
	 * boolean indicating if should be up or not
	 */
	private boolean shouldBeUp;

	/**
	 * application preferences object
	 */
	private ApplicationPreferences appPrefs;

	/**
	 * The application instance.
	 */
	private ForeverMapApplication mapApp;

	/**
	 * indicates whether the ForeverMap map was already loaded on start or not
	 */
	private boolean mapAlreadyLoaded;

	@Override
	public void onSurfaceCreated() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// The POI type map is filled only while it is empty. When the framework object is
				// missing, or its call throws with a cause starting with
				// SKMapsInitializationException, map data is initialized and the read is retried
				// once. Any other runtime exception is only logged and leaves the map empty.
				if (mapApp.getPOITypesMap().isEmpty()) {
					if (mapApp.getFrameworkMapObject() != null) {
						try {
							mapApp.setPOITypesMap(mapApp.getFrameworkMapObject().getPOIDataMap());
						} catch (RuntimeException ex) {
							Logging.writeLog("MapWorkflowActivity", "Exception when executing framework operations = "
									+ ex.getMessage(), 0);

							// Only an initialization failure leads to re-initialization and a
							// single retry. The retry itself is not guarded.
							if (ex.getCause() != null && ex.getCause().toString() != null
									&& ex.getCause().toString().startsWith("com.zentatec.ngx.exception.SKMapsInitializationException")) {
								ForeverMapUtils.initializeMapData(BaseActivity.currentActivity);
								if (mapApp.getFrameworkMapObject() != null) {
									mapApp.setPOITypesMap(mapApp.getFrameworkMapObject().getPOIDataMap());
								}
							}
						}
					} else {
						ForeverMapUtils.initializeMapData(BaseActivity.currentActivity);
						if (mapApp.getFrameworkMapObject() != null) {
							mapApp.setPOITypesMap(mapApp.getFrameworkMapObject().getPOIDataMap());
						}
					}
				}

				RelativeLayout chessBackground = (RelativeLayout) findViewById(R.id.chess_table_background);
				if (chessBackground.getVisibility() == View.VISIBLE) {
					chessBackground.setVisibility(View.GONE);
				}

				// the place received by the application
				Place place = mapApp.getPlace();
				// set a pin for the received location
				if (pausePressed && mapApp.getReceivedPlaceFromUrl()) {
					tapOnPOI(place, true, true, false, true);
					place.addMercatorCoordinates(mapApp);
					mapView.deleteCustomPoi(CustomMapOperations.GREY_PIN_ICON_ID);

					CustomMapOperations.getInstance().drawGreyPinOnMap(place.getMercatorX(), place.getMercatorY());
				}

				// This is reset so a later surface creation without a pause does not redraw the
				// pin.
				pausePressed = false;
				firstRun = appPrefs.getBooleanPreference("firstRun");

				// This block runs once per activity instance. The flag is set below, before
				// favorites are loaded and the map is centered.
				if (!mapAlreadyLoaded) {
					if (firstRun) {
						Toast.makeText(MapWorkflowActivity.this,
								getResources().getString(R.string.map_overview_message), Toast.LENGTH_LONG).show();

					} else {
						// Storage paths are set off the UI thread. This is not done on a first
						// run.
						new Thread() {

							@Override
							public void run() {
								// set the storage paths in NG
								setStoragesInNGAndApplication();
							};
						}.start();
					}

					double xMinBoundingBox = appPrefs
							.getFloatPreference("xMinBoundingBox");
					double yMinBoundingBox = appPrefs
							.getFloatPreference("yMinBoundingBox");
					double xMaxBoundingBox = appPrefs
							.getFloatPreference("xMaxBoundingBox");
					double yMaxBoundingBox = appPrefs
							.getFloatPreference("yMaxBoundingBox");
					float angleBoundingBox = appPrefs
							.getFloatPreference("angleBoundingBox");

					mapAlreadyLoaded = true;

					// Favorites and recents are read from the database only when the map was not
					// recreated because of an option.
					if (!mapApp.mapRecreatedBecauseOfOption) {
						FavoritesActivity.deletedFavorites = mapApp.getRecentFavoriteDAO()
								.getDeletedFavoritesPositions();
						List<RecentFavoriteItem> favorites = mapApp.getRecentFavoriteDAO().getAllItems(false);
						for (RecentFavoriteItem favorite : favorites) {
							mapApp.putInFavorites(favorite);
						}
						List<RecentFavoriteItem> recents = mapApp.getRecentFavoriteDAO().getAllItems(true);
						for (RecentFavoriteItem recent : recents) {
							mapApp.putInRecents(recent);
						}
					}

					CustomMapOperations.getInstance().drawAllRecents();

					// The merge runs only with internet access, a user account other than -1, and
					// no option-triggered recreation. Otherwise favorites are drawn from local
					// data.
					if (hasAppAccesToInternet() && mapApp.getApplicationPreferences().getIntPreference("userAccount") != -1
							&& !mapApp.mapRecreatedBecauseOfOption) {
						MergeFavoritesTask task = new MergeFavoritesTask(true);
						task.run(true);
					} else {
						CustomMapOperations.getInstance().drawAllFavorites();
					}

					boolean isInternetAvailable = NetworkUtils.isInternetAvailable(BaseActivity.currentActivity);
					// A position is looked for when internet is available or the device passes
					// isGoogleDevice. Otherwise a no-position toast is shown.
					if (isInternetAvailable || ForeverMapUtils.isGoogleDevice()) {
						// Without a last position, only a searching message is shown. The user pin
						// is set once a position arrives.
						if (lastUserPosition == null) {// if no position was received
							Toast.makeText(getApplicationContext(),
									getResources().getString(R.string.searching_position), Toast.LENGTH_LONG).show();
						} else {
							mapView.setPositionAsCurrent((float) lastUserPosition.getLongitude(),
									(float) lastUserPosition.getLatitude(), currentAccuracy, true);
							mapView.setCCPIcon(2);

							setMapInNormalMode(false);
							Logging.writeLog("MapWorkflowActivity",
									"The user pin is set on the map on position: " + "latitude = "
											+ lastUserPosition.getLatitude() + " ; longitude = "
											+ lastUserPosition.getLongitude(), 3);
						}
					} else {
						Toast.makeText(getApplicationContext(),
								getResources().getString(R.string.no_position_found), Toast.LENGTH_LONG).show();
					}

					// Because && binds tighter than ||, a first run always takes this branch, even
					// when a bounding box was saved. All four corners being zero means no box was
					// saved.
					if (xMinBoundingBox == 0 && yMinBoundingBox == 0 && xMaxBoundingBox == 0 && yMaxBoundingBox == 0
							|| firstRun) {
						// there is no position saved for centering the map during previous execution
						if (lastUserPosition != null) {
							// there is a position received during previous running => center map on it
							mapView.centerMapOnPosition(lastUserPosition.getLongitude(),
									lastUserPosition.getLatitude());
							// firstRun is cleared and saved only after the map has been centered.
							appPrefs.setPreference("firstRun", false);
							appPrefs.savePreferences();
							Logging.writeLog(
									"MapWorkflowActivity",
									"There not exists a position saved from a previous running, but a position was "
											+ "received during previous running => center the map to it.",
									3);

							Logging.writeLog("MapWorkflowActivity", "The map is centered on position: " + "latitude = "
									+ lastUserPosition.getLatitude() + " ; longitude = "
									+ lastUserPosition.getLongitude(), 3);
						} else {
							// there is no position received during previous running => center map to default position
							mapView.centerMapOnPosition(-74.01387023925781, 40.755584716796875);
							mapView.setZoom(12);
							appPrefs.setPreference("firstRun", false);
							appPrefs.savePreferences();
							Logging.writeLog(
									"MapWorkflowActivity",
									"There not exists a position saved from a previous running and no position "
											+ "was received during previous running => center the map to default "
											+ "coordinates, in Berlin.", 3);
							Logging.writeLog("MapWorkflowActivity",
									"The map is centered on position: latitude = 40.755585 ; longitude = -74.01387", 3);
						}
					} else {
						// The saved box is restored only when connectActivitiesToMapAction is 0.
						// Any other action leaves the camera where it is. Below zoom 5 the POI
						// popup is deflated.
						if (ForeverMapApplication.connectActivitiesToMapAction == 0) {
							mapView.setBoundingBox(xMinBoundingBox, yMinBoundingBox, xMaxBoundingBox, yMaxBoundingBox,
									angleBoundingBox);

							if (mapView.getZoomLevel() < 5.0F) {
								mapPopup.setInflated(false);
								mapView.setCCPIcon(5);
							}
						}
					}
					// The tapped POI's popup is placed at its screen position after the camera has
					// moved.
					if (poiTapped != null) {
						double[] coords = mapView.gpsToScreen(poiTapped.getLongitude(), poiTapped.getLatitude());
						updateMapPoiPopup(shouldBeUp, (float) coords[0], (float) coords[1]);
					}
					// Whether the next creation counts as option-triggered comes from the
					// destroy-activity setting.
					mapApp.mapRecreatedBecauseOfOption = ForeverMapApplication.isDestroyActivitySettingOn;
				}

				refreshScaleView();

				positionMeLayout.setClickable(true);
				findViewById(R.id.zoom_in_button).setClickable(true);
				findViewById(R.id.zoom_out_button).setClickable(true);

				// The notification flag is removed and saved before anything else, so it is
				// consumed once. It is removed even when pre-navigation mode keeps the downloads
				// screen from opening.
				if (appPrefs.getBooleanPreference("startedFromNotification")) {
					appPrefs.removePreference("startedFromNotification");
					appPrefs.savePreferences();

					if (!NavigationWorkflow.PRE_NAVIGATION_MODE) {
						// start the downloads activity
						Intent intent = new Intent(MapWorkflowActivity.this, DownloadStatusesActivity.class);
						startActivity(intent);
					}
				}

				// Speed cameras are fetched for every connect action except 9, 10, 11, 13 and 26.
				switch (ForeverMapApplication.connectActivitiesToMapAction) {
				case 9:
				case 10:
				case 11:
				case 13:
				case 26:
					break;
				default:
					retrieveSpeedCamsInMapView();
					break;
				}

				drawOnMapIfNeeded();
				checkPlaceFromExternalContact();
			}
		});
	}

	/**
	 * Called when a new maps version is detected (check SplashActivity class).
	 */
	private void newMapsVersionDetected() {
		Logging.writeLog("MapWorkflowActivity",
				"onNewVersionDetected: New maps version available ; version = " + SplashActivity.newMapsVersion,
				0);

		// Persisting the flag keeps the update need across restarts.
		appPrefs.setPreference("mapUpdateNeeded", true);
		appPrefs.savePreferences();
	}

	/**
	 * Called when an maps version set is detected (Update performed or not - just set the maps version on application
	 * and library).
	 */
	private void mapsVersionSet() {
		Logging.writeLog("MapWorkflowActivity", "onMapVersionSet: Maps version set !!!", 0);

		int mapVersion = appPrefs.getIntPreference("mapVersion");

		// Stored versions below 20130123 are treated as the old format and replaced by the
		// library's local map version.
		if (mapVersion < 20130123) {
			Logging.writeLog("MapWorkflowActivity",
					"onMapVersionSet: Maps version from application has an " + "old format => set it to a newer " +
							"format !!!", 0);

			if (mapApp.getFrameworkMapObject() != null) {
				try {
					mapVersion = mapApp.getFrameworkMapObject().getLocalMapVersion();
					appPrefs.setPreference("mapVersion", mapVersion);

					appPrefs.savePreferences();
				} catch (RuntimeException ex) {
					Logging.writeLog("MapWorkflowActivity", "Exception when executing framework operations = "
							+ ex.getMessage(), 0);

					if (ex.getCause() != null && ex.getCause().toString() != null
							&& ex.getCause().toString().startsWith("com.zentatec.ngx.exception.SKMapsInitializationException")) {
						ForeverMapUtils.initializeMapData(BaseActivity.currentActivity);
						if (mapApp.getFrameworkMapObject() != null) {
							mapVersion = mapApp.getFrameworkMapObject().getLocalMapVersion();
							appPrefs.setPreference("mapVersion", mapVersion);

							appPrefs.savePreferences();
						}
					}
				}
			} else {
				ForeverMapUtils.initializeMapData(BaseActivity.currentActivity);
				if (mapApp.getFrameworkMapObject() != null) {
					mapVersion = mapApp.getFrameworkMapObject().getLocalMapVersion();
					appPrefs.setPreference("mapVersion", mapVersion);

					appPrefs.savePreferences();
				}
			}
		}

		// This runs only when the map activity has been created at most once. It is skipped on a
		// first run and after a new application version.
		if (!firstRun && mapApp.numberOfMapActivityCreations <= 1 && !SplashActivity.newApplicationVersion) {
			boolean mapsVersionUpdatePerformed = false;

			// A value of -1 means no new maps version was detected. A library version that differs
			// from the stored one means the library performed a map update.
			if (SplashActivity.newMapsVersion == -1) {
				// This value stays -100 when no framework object can be obtained, so it differs
				// from any stored version other than -100.
				int libraryMapVersion = -100;
				if (mapApp.getFrameworkMapObject() != null) {
					try {
						libraryMapVersion = mapApp.getFrameworkMapObject().getLocalMapVersion();
					} catch (RuntimeException ex) {
						Logging.writeLog("MapWorkflowActivity", "Exception when executing framework operations = "
								+ ex.getMessage(), 0);

						if (ex.getCause() != null && ex.getCause().toString() != null
								&& ex.getCause().toString().startsWith("com.zentatec.ngx.exception.SKMapsInitializationException")) {
							ForeverMapUtils.initializeMapData(currentActivity);
							if (mapApp.getFrameworkMapObject() != null) {
								libraryMapVersion = mapApp.getFrameworkMapObject().getLocalMapVersion();
							}
						}
					}
				} else {
					ForeverMapUtils.initializeMapData(currentActivity);
					if (mapApp.getFrameworkMapObject() != null) {
						libraryMapVersion = mapApp.getFrameworkMapObject().getLocalMapVersion();
					}
				}

				int applicationLocalMapVersion = appPrefs.getIntPreference("mapVersion");

				if (libraryMapVersion != applicationLocalMapVersion) {

					Logging.writeLog("MapWorkflowActivity",
							"onMapVersionSet: Map update was performed in library => update maps also in "
									+ "application ! => application version = " + applicationLocalMapVersion +
									" ; library version = " + libraryMapVersion, 0);

					mapsVersionUpdatePerformed = true;
                    // Clearing this together with mapsVersionUpdatePerformed keeps the update
                    // screen from being shown below.
                    SplashActivity.newMapsVersion = -1;

                    ForeverMapUtils.prepareDownloadQueue(currentActivity, false, false);

					int status = -100;
					if (mapApp.getFrameworkMapObject() != null) {
						try {
							status = mapApp.getFrameworkMapObject().getMetaDataStatus(libraryMapVersion);
						} catch (RuntimeException ex) {
							Logging.writeLog("MapWorkflowActivity", "Exception when executing framework operations = "
									+ ex.getMessage(), 0);

							if (ex.getCause() != null && ex.getCause().toString() != null
									&& ex.getCause().toString().startsWith("com.zentatec.ngx.exception.SKMapsInitializationException")) {
								ForeverMapUtils.initializeMapData(currentActivity);
								if (mapApp.getFrameworkMapObject() != null) {
									status = mapApp.getFrameworkMapObject().getMetaDataStatus(libraryMapVersion);
								}
							}
						}
					} else {
						ForeverMapUtils.initializeMapData(currentActivity);
						if (mapApp.getFrameworkMapObject() != null) {
							status = mapApp.getFrameworkMapObject().getMetaDataStatus(libraryMapVersion);
						}
					}

					// Metadata is downloaded only for status -1 or 0. Statuses 1 and 2 are only
					// logged. Any other status, including the -100 left when no framework object
					// exists, does nothing.
					if (status == -1 || status == 0) {
						Logging.writeLog("MapWorkflowActivity",
								"onMapVersionSet: The metadata for new version is not downloaded => start downloading...",
								0);

						boolean downloadStarted = false;
						if (mapApp.getFrameworkMapObject() != null) {
							try {
								downloadStarted = mapApp.getFrameworkMapObject().downloadMetaData(libraryMapVersion);
							} catch (RuntimeException ex) {
								Logging.writeLog("MapWorkflowActivity", "Exception when executing framework operations = "
										+ ex.getMessage(), 0);

								if (ex.getCause() != null && ex.getCause().toString() != null
										&& ex.getCause().toString().startsWith("com.zentatec.ngx.exception.SKMapsInitializationException")) {
									ForeverMapUtils.initializeMapData(currentActivity);
									if (mapApp.getFrameworkMapObject() != null) {
										downloadStarted = mapApp
												.getFrameworkMapObject().downloadMetaData(libraryMapVersion);
									}
								}
							}
						} else {
							ForeverMapUtils.initializeMapData(currentActivity);
							if (mapApp.getFrameworkMapObject() != null) {
								downloadStarted = mapApp.getFrameworkMapObject().downloadMetaData(libraryMapVersion);
							}
						}

						// The toast and log appear only if the framework reports that the download
						// started.
						if (downloadStarted) {
							Toast.makeText(currentActivity,
									currentActivity.getResources().getString(R.string.map_overview_download_message),
									Toast.LENGTH_LONG).show();
							Logging.writeLog("MapWorkflowActivity", "onMapVersionSet: Metadata download has started",
									0);
						}
					} else if (status == 1) {
						Logging.writeLog("MapWorkflowActivity", "onMapVersionSet: Metadata for new version is " +
								"downloaded ", 0);
					} else if (status == 2) {
						Logging.writeLog("MapWorkflowActivity", "onMapVersionSet: Metadata for new version is " +
								"downloading", 0);
					}
					// The anonymous thread needs a final copy of the version.
					final int finalLibraryMapVersion = libraryMapVersion;
					// The stored maps version is updated off the UI thread.
					new Thread() {

						@Override
						public void run() {
							ForeverMapUtils.updateMapsVersion(MapWorkflowActivity.this,
									finalLibraryMapVersion, true, false);
						}
					}.start();
				}
			}

			if (!mapsVersionUpdatePerformed) {
				if ("trial".equals("trial")) {
					if (SoundDataParser.mustUpdateExistingSoundFilesData) {
						SoundDataParser.mustUpdateExistingSoundFilesData = false;
					}

					if (SplashActivity.newMapsVersion != -1) {
						Logging.writeLog("MapWorkflowActivity", "Show the update screen ; no queued resources",
								0);

						inflateAndShowResourcesUpdateScreen(0);
					} else {
						checkExistingResourcesStates();
					}
				} else {
					checkExistingResourcesStates();
				}
			}
		} else if (SplashActivity.newApplicationVersion && mapApp.numberOfMapActivityCreations <= 1) {
			// show the update screen for new application version installation
			if (SplashActivity.newMapsVersion != -1) {
				long queuedMapsTotalSize = 0;

				// only the non-trial version counts the queued purchased maps
				if (SplashActivity.newMapsVersion != -1
						&& !"trial".equals("trial")) {
					MapDAO mapDAO = ((ForeverMapApplication) getApplication()).getMapDAO();
					List<DownloadResource> queuedResources = mapDAO.getAllPurchasedMaps(false, null);

					// check for queued maps
					if (queuedResources != null && queuedResources.size() > 0) {
						for (DownloadResource downloadResource : queuedResources) {
							// Each queued purchased map adds its size plus its big textures file
							// size.
							queuedMapsTotalSize += downloadResource.getSize() +
									downloadResource.getTexturesBigFileSize();
						}
					}
				}

				Logging.writeLog("MapWorkflowActivity", "Show the update screen ; queued maps total size = "
						+ queuedMapsTotalSize, 0);

				// show the update screen
				inflateAndShowResourcesUpdateScreen(queuedMapsTotalSize);
			} else {
				// The argument is false when new sound files data was received and true otherwise.
				if (SoundDataParser.mustUpdateExistingSoundFilesData) {
					// new sound files data was received
					startBackgroundDownloadWhenApplicationUpdateWithoutMapsUpdate(false);
				} else {
					// no new sounds data was received
					startBackgroundDownloadWhenApplicationUpdateWithoutMapsUpdate(true);
				}
			}

			// The flag is cleared after dispatch so new sound data is acted on once.
			if (SoundDataParser.mustUpdateExistingSoundFilesData) {
				SoundDataParser.mustUpdateExistingSoundFilesData = false;
			}
		}
	}

}
