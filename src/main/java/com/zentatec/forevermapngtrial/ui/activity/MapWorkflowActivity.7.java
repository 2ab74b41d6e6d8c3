package com.zentatec.forevermapngtrial.ui.activity;

import android.content.Intent;
import android.hardware.SensorEventListener;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import com.zentatec.forevermapngtrial.R;
import com.zentatec.forevermapngtrial.application.ApplicationPreferences;
import com.zentatec.forevermapngtrial.application.ForeverMapApplication;
import com.zentatec.forevermapngtrial.http.billing.BillingThread;
import com.zentatec.forevermapngtrial.location.LocationSettingsHandler;
import com.zentatec.forevermapngtrial.map.CustomMapOperations;
import com.zentatec.forevermapngtrial.model.DownloadResource;
import com.zentatec.forevermapngtrial.model.Place;
import com.zentatec.forevermapngtrial.ui.custom.view.DialogHandler;
import com.zentatec.forevermapngtrial.ui.custom.view.DialogView;
import com.zentatec.forevermapngtrial.ui.custom.view.OverlayItem;
import com.zentatec.forevermapngtrial.ui.navigation.NavigationWorkflow;
import com.zentatec.forevermapngtrial.util.ComputingDistance;
import com.zentatec.forevermapngtrial.util.ForeverMapUtils;
import com.zentatec.forevermapngtrial.util.Logging;
import com.zentatec.ngx.SKMapsDownloadListener;
import com.zentatec.ngx.SKMetaDataListener;
import com.zentatec.ngx.SKPosition;
import com.zentatec.ngx.map.SKMapSurfaceListener;
import com.zentatec.ngx.map.SKMapSurfaceView;
import com.zentatec.ngx.routing.SKRouteListener;
import java.util.List;

/**
 * the activity which draws the map
 */
public class MapWorkflowActivity extends BaseActivity implements SKRouteListener, SKMapSurfaceListener,
        SKMetaDataListener, SKMapsDownloadListener, SensorEventListener {

    /** the position me button */
    private ImageView positionMeButton;
    /** The poi which was tapped on the map */
    public static Place poiTapped;
    /** The current order number of the alternate route */
    private int currentAlternateRouteIndex = 0;
    /** {@link OverlayItem} - the message which shows details about a poi */
    private OverlayItem mapPopup;
    /** {@link LocationSettingsHandler} - used to verify the current settings of the device */
    private LocationSettingsHandler locationSettings;
    /** {@link List} - the address places shown on the map */
    private List<Place> addressPlaces;
    /** {@link Boolean} - true if we have to select a routing point, false otherwise */
    private boolean shouldSelectRoutingPoint;
    /** {@link Boolean} - true if reverse geocoding is in progress, false otherwise */
    private boolean reverseGeocodingInProgress;
    /** {@link Place} - the place to navigate to */
    private Place placeToNavigate;
    /** {@link RelativeLayout} - the layout used to display the notification related to no internet connection */
    private RelativeLayout needConnectionNotification;
    /** {@link Boolean} - used to store information about starting the MapLoadingIndicator */
    private boolean mapLoadingIndicatorStarted = false;
    /** {@link Boolean} - true if we have to start navigation, false otherwise */
    private static boolean mustStartNavigation;
    /** {@link SKMapSurfaceView} - the map view */
    private SKMapSurfaceView mapView;
    /** {@link Boolean} - true if we have to clear the routing elements before starting a navigation or a free drive */
    public static boolean clearRoutingElementsBeforeNavigationOrFreeDrive;
    /** {@link Integer} - the index of the current item in the address places */
    private int currentItem;
    /** {@link ApplicationPreferences} - used to retrieve and store preferences */
    private ApplicationPreferences appPrefs;
    /** {@link ForeverMapApplication} - the application object */
    private ForeverMapApplication mapApp;

    @Override
    public void onBackPressed() {
        Logging.writeLog("MapWorkflowActivity", "onBackPressed", 0);

        // The branches are checked in order and only the first match acts: the offline notice
        // comes first, then the navigation states, then pending downloads, then the exit prompt.
        if (needConnectionNotification.getVisibility() == View.VISIBLE) {
            Logging.writeLog("MapWorkflowActivity", "onBackPressed needConnectionNotification is visible",
                    0);
            showOfflineModeNotificationPanel(false);
        } else if (NavigationWorkflow.PRE_NAVIGATION_MODE) {
            Logging.writeLog("MapWorkflowActivity", "onBackPressed PRE_NAVIGATION_MODE", 0);
            if (NavigationWorkflow.ROAMING_SCREEN) {
                NavigationWorkflow.getInstance().cancelRoaming(true);
            } else {
                NavigationWorkflow.getInstance().cancelPreNavigation();
            }
        } else if (NavigationWorkflow.WAITING_FOR_GPS_MODE) {
            Logging.writeLog("MapWorkflowActivity", "onBackPressed WAITING_FOR_GPS_MODE", 0);
            NavigationWorkflow.getInstance().cancelNoPositionAndNavigationDisclaimer();
        } else if (NavigationWorkflow.POST_NAVIGATION_SCREEN_VISIBLE && !NavigationWorkflow.MAIN_REPORT_MODE
                && !NavigationWorkflow.SETTINGS_MODE && !NavigationWorkflow.ROUTE_INFO_MODE
                && !NavigationWorkflow.ROADBLOCK_MODE) {
            Logging.writeLog("MapWorkflowActivity", "onBackPressed removePostNavigationScreen", 0);
            NavigationWorkflow.getInstance().removePostNavigationScreen(false);
        } else if (NavigationWorkflow.DRIVE_MODE) {
            navigationBackButtonHandler();
        } else if (DownloadActivity.selectedResources != null) {
            // This locks the same list the dialog callback locks when stopping the download and
            // install threads. Any resource in state 2 brings up the pause prompt instead of the
            // plain exit dialog.
            synchronized (DownloadActivity.selectedResources) {
                boolean existADownloadingResource = false;
                for (DownloadResource resource : DownloadActivity.selectedResources) {
                    if (resource.getState() == 2) {
                        existADownloadingResource = true;
                        break;
                    }
                }
                if (existADownloadingResource) {
                    dialogView.createDialog(this, (byte) 6, null, getString(R.string.pause_downloads_notification), new DialogHandler() {

                        @Override
                        public void handleDialog(byte dialogType, byte actionType, int... itemIndex) {
                            // Action 12 stops both worker threads under the lock, clears the
                            // connection-lost update flag, then finishes. Action 11 only dismisses
                            // the dialog.
                            if (actionType == 12) {
                                synchronized (DownloadActivity.selectedResources) {
                                    if (DownloadActivity.downloadThread != null) {
                                        DownloadActivity.downloadThread.forceToStop();
                                    }
                                    if (DownloadActivity.installThread != null) {
                                        DownloadActivity.installThread.forceToStop();
                                    }
                                }
                                DownloadStatusesActivity.mustUpdateResourceInfoWhenConnectionLost = false;
                                dialogView.dismiss();
                                finish();
                            } else if (actionType == 11) {
                                dialogView.dismiss();
                            }
                        }
                    }, null, null, false, getString(R.string.back_label), getString(R.string.quit_label));
                } else {
                    showExitConfirmationDialog();
                }
            }
        } else {
            showExitConfirmationDialog();
        }
    }

    /**
     * called on onBackPressed() to show a yes/no exit confirmation dialog
     */
    public void showExitConfirmationDialog() {
        final DialogView dialogView = new DialogView();
        // The dialog object is a fresh local, so the callback dismisses this dialog and not the
        // inherited dialogView field.
        dialogView.createDialog(this, (byte) 6, getString(R.string.exit_app_dialog_title),
                getString(R.string.exit_app_dialog_message), new DialogHandler() {

                    @Override
                    public void handleDialog(byte dialogType, byte actionType, int... itemIndex) {
                        switch (actionType) {
                            case 11:
                                dialogView.dismiss();
                                break;
                            case 12:
                                ForeverMapApplication.isDestroyActivitySettingOn = false;
                                finish();
                                break;
                            default:
                                break;
                        }
                    }
                }, null, null, true, getString(R.string.cancel_label), getString(R.string.yes_label));
    }

    /**
     * called when the user clicked on navigation
     * @param placeToNavigate the place to navigate to
     */
    private void clickOnNavigation(Place placeToNavigate) {
        this.placeToNavigate = placeToNavigate;
        // Navigation starts here only when this activity is current. Otherwise the static flag
        // defers it.
        if (currentActivity instanceof MapWorkflowActivity) {
            final byte soundFilesStatus = ForeverMapUtils.getCurrentSoundFilesStatus();
            // Only sound file status 3 starts navigation directly. Any other status goes through
            // the sound-files dialog or the download status screen.
            if (soundFilesStatus == 3) {
                //start navigation with the current selected item
                beginNavigation(true);
            } else {
                // With no explicit destination, the tapped poi goes to the sound-files flow
                // instead.
                createDownloadSoundFilesDialogOrStartDownloadStatusActivity(placeToNavigate == null && poiTapped != null ? poiTapped : placeToNavigate, soundFilesStatus, false);
            }
        } else {
            mustStartNavigation = true;
        }
    }

    /**
     * called when the route button was clicked
     */
    private void clickOnRoute() {
        // if the clicked poi is the same as start or destination we remove the
        // route from map
        if (poiTapped.isInSameLocation(mapApp.getDestinationRoutingPlace())
                || poiTapped.isInSameLocation(mapApp.getStartRoutingPlace())) {
            mapView.deleteCustomPoi(CustomMapOperations.GREEN_PIN_ICON_ID);
            mapView.deleteCustomPoi(CustomMapOperations.RED_PIN_ICON_ID);
            skRouteManager.clearRoutes();
            skRouteManager.clearRoutes();
            mapApp.setDestinationRoutingPlace(null);
            mapApp.setStartRoutingPlace(null);
            deleteRoutingUIElements();
            refreshScaleView();
        } else {
            if (mapApp.isFavorite(poiTapped)) {
                // The end routing type is 1 for favourites and 2 for any other place.
                mapApp.setEndRoutingType((byte) 1);
            } else {
                mapApp.setEndRoutingType((byte) 2);
            }
            mapApp.setDestinationRoutingPlace(poiTapped);

            if (mapApp.getStartRoutingPlace() == null) {
                // no starting point selected: use the current position as start if it is known
                if (lastUserPosition != null) {
                    Place positionPlace = new Place();
                    positionPlace.setLatitude(lastUserPosition.getLatitude());
                    positionPlace.setLongitude(lastUserPosition.getLongitude());
                    positionPlace.addMercatorCoordinates((ForeverMapApplication) getApplication());
                    positionPlace.setCurrentPosition(true);
                    mapApp.setStartRoutingPlace(positionPlace);
                    drawRoute(false);
                } else {
                    startActivityForResult(new Intent(this, RoutingActivity.class), 6);
                }
            } else {
                drawRoute(false);
            }
        }
    }

    /**
     * starts navigation to the selected place, checking the trial version status first if requested
     * @param checkTrialVersion true if trial version must be checked
     */
    private void beginNavigation(boolean checkTrialVersion) {
        // Navigation always runs on the map, so the opened-activities stack and the search-center
        // state are reset first.
        if (!(currentActivity instanceof MapWorkflowActivity)) {
            currentActivity = this;
        }
        if (!openedActivitiesStack.isEmpty()) {
            openedActivitiesStack.clear();
            showBackButton(false);
        }
        startingWorkflow = null;
        wentThroughMapWhileSelectingSearchCenter = false;
        final ForeverMapApplication mapApp = (ForeverMapApplication) getApplicationContext();
        final ApplicationPreferences preferences = mapApp.getApplicationPreferences();
        boolean canStartNavigation = true;
        if (checkTrialVersion && "trial".equals("trial")) {
            // Not registered starts billing request 12 and still lets navigation go on. Registered
            // but not expired starts request 13 and stops here. Expired shows the trial notice and
            // stops here.
            if (!preferences.getBooleanPreference("trialApplicationRegistered")) {
                new BillingThread(12, freeTrialListener, this).start();
            } else if (!preferences.getBooleanPreference("trialApplicationExpired")) {
                canStartNavigation = false;
                new BillingThread(13, freeTrialListener, this).start();
            } else if (preferences.getBooleanPreference("trialApplicationExpired")) {
                canStartNavigation = false;
                showTrialNotification(true);
            }
        }
        if (canStartNavigation) {
            // Without an explicit destination, the tapped poi is used. If both are null, nothing
            // starts.
            if (placeToNavigate == null && poiTapped != null) {
                placeToNavigate = poiTapped;
            }
            if (placeToNavigate != null) {
                // The destination is copied into a final local so the delayed task keeps this
                // place even if placeToNavigate changes before it runs.
                final Place destinationPlace = placeToNavigate;
                clearTheMapBeforeNavigationOrFreeDrive();
                boolean shouldStartSimulationNavi = false;
                // "File" always starts a simulated navigation. "Simulation" does so only when a
                // last user position or a stored home place exists.
                if (appPrefs.getStringPreference("navigationType").equals("File") || (appPrefs.getStringPreference("navigationType").equals("Simulation") && (lastUserPosition != null || Place.getFromPreferenceString(mapApp
                        .getApplicationPreferences().getStringPreference("userHomePlace")) != null))) {
                    shouldStartSimulationNavi = true;
                }
                if (shouldStartSimulationNavi || (locationSettings != null && locationSettings.isGpsEnabled())) {
                    currentAlternateRouteIndex = 0;
                    Logging.writeLog("MapWorkflowActivity", "Position status before navi lastUserPosition==null " + (lastUserPosition == null) + " currentAccuracy= "
                            + currentAccuracy + " position old= " + ((System.currentTimeMillis() - lastUserPositionTime) / 1000 < 30), 0);
                    //check here if skobblermapview has a valid GPS position
                    boolean mapPositionOk = true;
                    final SKPosition position = mapView.getCurrentGPSPosition(false);
                    // A missing position, or one at exactly latitude 0 and longitude 0, counts as
                    // no valid map position.
                    if (position == null || Double.compare(position.getLatitude(), 0) == 0 && Double.compare(position.getLongitude(), 0) == 0) {
                        mapPositionOk = false;
                    }
                    // Navigation starts with the position only if the last fix is under 30 seconds
                    // old, its accuracy is under 150 and the map view has a usable position;
                    // simulation or file mode skips all three checks. The age uses whole seconds,
                    // so 30.9 s becomes 30 and fails, while 29.9 s becomes 29 and passes.
                    if (shouldStartSimulationNavi || (lastUserPosition != null && ((System.currentTimeMillis() - lastUserPositionTime) / 1000) < 30 && currentAccuracy < 150 && mapPositionOk)) {
                        Logging.writeLog("MapWorkflowActivity", "Position start handler before startPreNavigation", 0);
                        // The Handler binds to the calling thread's Looper, so this must run on a
                        // Looper thread. The task runs no sooner than 10 ms later, after the
                        // current call has returned.
                        new Handler().postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                needConnectionNotification.setVisibility(View.GONE);
                                setQuickSearchGone();
                                NavigationWorkflow.getInstance().startPreNavigation(destinationPlace);
                            }
                        }, 10);
                    } else {
                        //start navi without any valid position
                        setQuickSearchGone();
                        NavigationWorkflow.getInstance().startNaviOrFreeDriveWithoutUserPosition(destinationPlace);
                    }
                } else {
                    // GPS is off and this is not a simulation, so the user is asked to check
                    // location settings. The handler is created on first use.
                    if (locationSettings == null) {
                        locationSettings = new LocationSettingsHandler();
                    }
                    locationSettings.verifySystemSettings(true);
                }
            }
        }
    }

    /**
     * starts free drive
     */
    protected void beginFreeDrive() {
        // Free drive always starts in normal map mode, and any running position-me animation is
        // stopped.
        if (mapApp.getMapMode() != 0) {
            // free drive is started in normal map mode
            setMapInNormalMode(false);
            if (positionMeButton != null) {
                positionMeButton.clearAnimation();
            }
        }
        needConnectionNotification.setVisibility(View.GONE);
        clearTheMapBeforeNavigationOrFreeDrive();
        if (locationSettings != null && locationSettings.isGpsEnabled()) {
            Logging.writeLog("MapWorkflowActivity", "Position status before free drive lastUserPosition==null "
                    + (lastUserPosition == null) + " currentAccuracy= " + currentAccuracy + " position old= "
                    + ((System.currentTimeMillis() - lastUserPositionTime) / 1000 < 30), 0);
            final byte soundFilesStatus = ForeverMapUtils.getCurrentSoundFilesStatus();
            if (soundFilesStatus == 3) {
                setQuickSearchGone();
                boolean shouldStartFreeDriveFromFile = false;
                if (appPrefs.getStringPreference("navigationType").equals("File")) {
                    shouldStartFreeDriveFromFile = true;
                }
                // Unlike navigation, there is no Simulation case and no map-view position check.
                // Only file mode or a fix under 30 seconds old with accuracy under 150 counts.
                if (shouldStartFreeDriveFromFile || (lastUserPosition != null && ((System.currentTimeMillis() - lastUserPositionTime) / 1000) < 30 && currentAccuracy < 150)) {
                    Logging.writeLog("MapWorkflowActivity", "Position start handler before start free drive", 0);
                    new Handler().postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            NavigationWorkflow.getInstance().startFreeDriveMode(true);
                        }
                    }, 10);
                } else {
                    NavigationWorkflow.getInstance().startNaviOrFreeDriveWithoutUserPosition(null);
                }
            } else {
                // The null place and the true flag send the sound-files flow back to free drive,
                // not navigation.
                createDownloadSoundFilesDialogOrStartDownloadStatusActivity(null, soundFilesStatus, true);
            }
        } else {
            if (locationSettings == null) {
                locationSettings = new LocationSettingsHandler();
            }
            locationSettings.verifySystemSettings(true);
        }
    }

    /**
     * clears the world map before starting navigation or free drive if necessary
     */
    public void clearTheMapBeforeNavigationOrFreeDrive() {
        if (mapPopup != null && mapPopup.getVisibility() == View.VISIBLE) {
            mapPopup.setVisibility(View.GONE);
            mapPopup.setInflated(false);
        }
        if (horizontalListLayout != null && horizontalListLayout.getVisibility() == View.VISIBLE) {
            horizontalListLayout.setVisibility(View.GONE);
        }
        hideScaleView();
        clearSearchResultsFromMap();
        // The flag is one-shot: it is reset before clearing, so the next start leaves routing
        // elements alone unless it is set again.
        if (clearRoutingElementsBeforeNavigationOrFreeDrive) {
            Logging.writeLog("MapWorkflowActivity", "Clear the routing elements from map !!!", 0);
            //clear the map from the routing results before entering navigation or free drive mode
            clearRoutingElementsBeforeNavigationOrFreeDrive = false;
            clearRoutingElementsFromMap();
        }
        // The street-name popup preference is applied again on each start of navigation or free
        // drive.
        mapView.showStreetNamesAsPopups(appPrefs.getBooleanPreference("showStreetNamesAsPopups"));
    }

    /**
     * handles a click on the map popup by starting the matching screen, or hides the popup when not clicked
     */
    public void handlePopupClicked(boolean clickedOnPopup) {
        if (clickedOnPopup) {
            if (addressPlaces != null && addressPlaces.contains(poiTapped)) {
                openedActivitiesStack.pop();
                final Intent i = new Intent(this, OnboardAddressSearchActivity.class);
                // The extra is taken at currentItem, not at poiTapped's index, so currentItem must
                // point at the shown address.
                i.putExtra("address", addressPlaces.get(currentItem));
                startActivity(i);
                changeUiToMapMode();
                mapPopup.setVisibility(View.GONE);
                mapPopup.setInflated(false);
            } else if (ForeverMapApplication.connectActivitiesToMapAction == 14) {
                mapApp.connectActivitiesToMap = null;
                ForeverMapApplication.connectActivitiesToMapAction = 0;
                if (!openedActivitiesStack.empty() && openedActivitiesStack.peek() == MapWorkflowActivity.class) {
                    openedActivitiesStack.pop();
                }
                handlePopupClicked(false);

                final Intent intent = new Intent(this, LocalSearchActivity.class);
                intent.putExtra("dataArray", poiTapped);
                startActivity(intent);
            } else if (ForeverMapApplication.connectActivitiesToMapAction == 15) {
                mapApp.connectActivitiesToMap = null;
                ForeverMapApplication.connectActivitiesToMapAction = 0;
                if (!openedActivitiesStack.empty() && openedActivitiesStack.peek() == MapWorkflowActivity.class) {
                    openedActivitiesStack.pop();
                }
                handlePopupClicked(false);

                final Intent intent = new Intent(this, CategorySearchActivity.class);
                intent.putExtra("dataArray", poiTapped);
                startActivity(intent);
            } else if (ForeverMapApplication.connectActivitiesToMapAction == 25) {
                mapApp.connectActivitiesToMap = null;
                ForeverMapApplication.connectActivitiesToMapAction = 0;
                if (!openedActivitiesStack.empty() && openedActivitiesStack.peek() == MapWorkflowActivity.class) {
                    openedActivitiesStack.pop();
                }
                handlePopupClicked(false);

                final Bundle extra = new Bundle();
                extra.putParcelable("dataArray", poiTapped);
                final Intent intent = new Intent(this, OnlineSearchActivity.class);
                intent.putExtras(extra);
                startActivity(intent);
            } else if (ForeverMapApplication.connectActivitiesToMapAction == 27) {
                mapApp.connectActivitiesToMap = null;
                ForeverMapApplication.connectActivitiesToMapAction = 0;
                if (!openedActivitiesStack.empty() && openedActivitiesStack.peek() == MapWorkflowActivity.class) {
                    openedActivitiesStack.pop();
                }
                handlePopupClicked(false);

                final Bundle extra = new Bundle();
                extra.putParcelable("dataArray", poiTapped);
                final Intent intent = new Intent(this, OnlineSearchActivity.class);
                intent.putExtras(extra);
                startActivity(intent);
            } else if (ForeverMapApplication.connectActivitiesToMapAction == 16 || ForeverMapApplication.connectActivitiesToMapAction == 17
                    || ForeverMapApplication.connectActivitiesToMapAction == 18) {
                final Intent intent = new Intent(this, ShareActivity.class);
                // The intent is filled before the action is reset because the request code depends
                // on it. Action 16 sends none, 17 sends 13 and 18 sends 14.
                if (ForeverMapApplication.connectActivitiesToMapAction == 17) {
                    intent.putExtra("requestCode", 13);
                } else if (ForeverMapApplication.connectActivitiesToMapAction == 18) {
                    intent.putExtra("requestCode", 14);
                }
                intent.putExtra("dataArray", poiTapped);
                mapApp.connectActivitiesToMap = null;
                ForeverMapApplication.connectActivitiesToMapAction = 0;
                if (!openedActivitiesStack.empty() && openedActivitiesStack.peek() == MapWorkflowActivity.class) {
                    openedActivitiesStack.pop();
                }
                handlePopupClicked(false);

                startActivity(intent);
            } else if (shouldSelectRoutingPoint) {
                // Routing-point selection is one-shot.
                shouldSelectRoutingPoint = false;
                mapPopup.setPopUpImages(true, getTappedSearchResultType());
                // With no start and no destination, the user picks the start in RoutingActivity.
                // Otherwise the tapped poi becomes the destination.
                if (mapApp.getStartRoutingPlace() == null && mapApp.getDestinationRoutingPlace() == null) {
                    //allow user to choose start point
                    if (!openedActivitiesStack.isEmpty()) {
                        openedActivitiesStack.pop();
                    }
                    final Intent intent = new Intent(this, RoutingActivity.class);
                    intent.putExtra("dataArray", poiTapped);
                    startActivity(intent);
                    if (poiTapped.getFormattedAddress().equals("") && !reverseGeocodingInProgress) {
                        mapPopup.setText(poiTapped.getDisplayedName(), "", getTappedSearchResultType());
                    } else {
                        // replaceFirst drops the first line break and the line after it. "Main St
                        // 1\nCity" becomes "Main St 1", but "A\nB\nC" becomes "A\nC".
                        mapPopup.setText(poiTapped.getDisplayedName(), poiTapped.getFormattedAddress().replaceFirst("\n.*", ""), getTappedSearchResultType());
                    }

                    if (poiTapped.getFormattedAddress().equals("") && !reverseGeocodingInProgress && !mapApp.isInOnboardAddressBrowserMode()) {
                        // Reverse geocoding runs only when the address is empty, no geocoding is
                        // running and the onboard address browser is off. It also needs no search
                        // result at the same position, or a result source other than 1.
                        if (mapApp.getSearchResultOnSamePosition(poiTapped) == null || mapApp.getResultsSource() != 1) {
                            beginReverseGeocoding(poiTapped, false, false);
                        }
                    }
                } else {
                    //choose destination point
                    setSelectedPlaceAsRouteDestination(poiTapped);
                }
            } else {
                // If a stronger custom poi is drawn at the same coordinates, it replaces the
                // tapped one before details open.
                final Place topPoi = mapApp.getStrongestCustomPoiDrawnAt(poiTapped.getLatitude(), poiTapped.getLongitude());
                if (topPoi != null) {
                    poiTapped = topPoi;
                }
                // A distance of -1 tells the details screen that no user position is known.
                // distanceBetween takes longitude before latitude.
                double distance = -1d;
                if (lastUserPosition != null) {
                    distance = ComputingDistance.distanceBetween(lastUserPosition.getLongitude(),
                            lastUserPosition.getLatitude(), poiTapped.getLongitude(), poiTapped.getLatitude());
                }
                final Intent intent = new Intent(this, PoiDetailsActivity.class);
                intent.putExtra("distance", distance);
                startActivity(intent);
            }
        } else {
            if (mapPopup != null && mapPopup.getVisibility() == View.VISIBLE) {
                mapPopup.setVisibility(View.GONE);
                mapPopup.setInflated(false);
                // Hiding the popup also removes the grey pin marking the tapped spot.
                mapView.deleteCustomPoi(CustomMapOperations.GREY_PIN_ICON_ID);
            }
            if (horizontalListLayout != null && horizontalListLayout.getVisibility() == View.VISIBLE) {
                horizontalListLayout.setVisibility(View.GONE);
                // The north indicator is shown again when the horizontal list closes, if it was
                // visible.
                if (isNorthIndicatorVisible) {
                	setNorthIndicator(true);
                }
            }
        }
    }

    /**
     * enables or disables the loading indicator on the map
     * @param start if true it displays the indicator, if false it hides the indicator
     */
    public void enableDisableMapLoadingIndicator(boolean start) {
        final ProgressBar loadingIndicator = (ProgressBar) findViewById(R.id.map_loading_indicator);
        // Stopping always hides the indicator. Starting shows it only once until the next stop, so
        // repeated start calls do nothing.
        if (!start) {
            loadingIndicator.setVisibility(View.GONE);
            mapLoadingIndicatorStarted = false;
        } else if (start && !mapLoadingIndicatorStarted) {
            loadingIndicator.setVisibility(View.VISIBLE);
            mapLoadingIndicatorStarted = true;
        }
    }
}
