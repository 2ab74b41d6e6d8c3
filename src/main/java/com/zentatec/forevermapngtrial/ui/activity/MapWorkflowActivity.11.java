package com.zentatec.forevermapngtrial.ui.activity;
import android.content.Intent;
import android.hardware.SensorEventListener;
import android.os.Handler;
import android.view.View;
import android.widget.Toast;
import com.zentatec.forevermapngtrial.R;
import com.zentatec.forevermapngtrial.application.ApplicationPreferences;
import com.zentatec.forevermapngtrial.application.ForeverMapApplication;
import com.zentatec.forevermapngtrial.map.CustomMapOperations;
import com.zentatec.forevermapngtrial.model.Place;
import com.zentatec.forevermapngtrial.model.RecentFavoriteItem;
import com.zentatec.forevermapngtrial.ui.custom.view.OverlayItem;
import com.zentatec.forevermapngtrial.ui.navigation.NavigationWorkflow;
import com.zentatec.forevermapngtrial.util.ForeverMapUtils;
import com.zentatec.forevermapngtrial.util.Logging;
import com.zentatec.forevermapngtrial.util.NetworkUtils;
import com.zentatec.ngx.SKMapsDownloadListener;
import com.zentatec.ngx.SKMetaDataListener;
import com.zentatec.ngx.map.SKMapInfo;
import com.zentatec.ngx.map.SKMapSurfaceListener;
import com.zentatec.ngx.map.SKMapSurfaceView;
import com.zentatec.ngx.map.SKPOIData;
import com.zentatec.ngx.routing.SKRouteListener;
import com.zentatec.ngx.search.SKPlace;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class MapWorkflowActivity extends BaseActivity implements SKRouteListener, SKMapSurfaceListener,
        SKMetaDataListener, SKMapsDownloadListener, SensorEventListener {

    private ForeverMapApplication mapApp;
    private SKMapSurfaceView mapView;
    private ApplicationPreferences appPrefs;
    private Handler mapTilesDownloadingHandler;
    // the popup overlay used for map pois
    private OverlayItem mapPopup;
    /**
     * if this flag is true the popup will be displayed above the pushpin
     * otherwise it will be displayed below the pushpin
     */
    private boolean shouldBeUp;
    /**
     * Volatile so that a write from another thread is seen by the UI thread runnable in
     * onDownloadFinished.
     */
    private volatile boolean firstRun;
    // the current poi that is tapped
    public static Place poiTapped;

    private List<Place> horizontalTopBarItemList;

    public boolean startingNavigation = false;

    @Override
    public void onDoubleTap(float xScreen, float yScreen) {
        // Zooms on double tap outside drive mode. In drive mode it only zooms while panning.
        if (!NavigationWorkflow.DRIVE_MODE || (NavigationWorkflow.DRIVE_MODE && NavigationWorkflow.PANNING_MODE)) {
            mapView.zoomInAt(xScreen, yScreen);
        }
    }

    @Override
    public void onDownloadFailed() {
        // The toast is shown only on the map, outside pre-navigation, and only when there is no
        // internet connection. Toasts have to run on the UI thread, so it is posted there.
        if (isMap && !NavigationWorkflow.PRE_NAVIGATION_MODE) {
            if (!NetworkUtils.isInternetAvailable(this)) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        Toast.makeText(MapWorkflowActivity.this,
                                MapWorkflowActivity.this.getResources().getString(R.string.could_not_download_map_data),
                                Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    @Override
    public void onDownloading() {
        if (isMap) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // Nothing happens while metadata is downloading. That download drives the
                    // loading indicator itself.
                    if (!appPrefs.getBooleanPreference("metadataIsDownloading")) {
                        // A non-null handler means a 30 s indicator timer is already pending.
                        // Repeated onDownloading calls neither restart it nor show the indicator
                        // again.
                        if (mapTilesDownloadingHandler == null) {
                            mapTilesDownloadingHandler = new Handler();
                            mapTilesDownloadingHandler.postDelayed(mapTilesDownloadingTask,
                                    30000L);
                            enableDisableMapLoadingIndicator(true);
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onDownloadFinished() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (!appPrefs.getBooleanPreference("metadataIsDownloading")) {
                    // Clearing the handler lets the next onDownloading start a fresh 30 s timer.
                    if (mapTilesDownloadingHandler != null) {
                        mapTilesDownloadingHandler.removeCallbacks(mapTilesDownloadingTask);
                        mapTilesDownloadingHandler = null;
                        enableDisableMapLoadingIndicator(false);
                    } else if (firstRun) {
                        // hide the map loading indicator on the first run
                        enableDisableMapLoadingIndicator(false);
                    }
                }
            }
        });
    }

    @Override
    public void onLongPress(float x, float y) {
        if (!NavigationWorkflow.DRIVE_MODE && !NavigationWorkflow.PRE_NAVIGATION_MODE) {
            if (NavigationWorkflow.PRE_NAVIGATION_MODE) {
                NavigationWorkflow.getInstance().stopCounterForMainDriveScreen();
            }
            ForeverMapApplication mapApp = (ForeverMapApplication) getApplicationContext();
            boolean isInOnboardAddressBrowserMode = mapApp.isInOnboardAddressBrowserMode();
            // if onboard address browser mode is active do nothing
            if (isInOnboardAddressBrowserMode) {
                return;
            }
            // long press on map not available for zoom levels < 5
            float zoomLevel = mapView.getZoomLevel();
            // Long press does nothing below zoom level 5, for example at 4.9.
            if (zoomLevel < 5.0F) {
                return;
            }
            // delete any old grey pushpin
            mapView.deleteCustomPoi(CustomMapOperations.GREY_PIN_ICON_ID);
            // hide the popup if it is visible
            mapPopup.setVisibility(View.GONE);
            // set the popup to not inflated
            mapPopup.setInflated(false);
            // get the geographic position of the tap on the map
            double[] coord = mapView.screenToGPS(x, y);
            // initialize the temporary place
            CustomMapOperations.getInstance().setTemporaryPlace(new Place());
            // set the location of the temporary place
            CustomMapOperations.getInstance().getTemporaryPlace().setLongitude(coord[0]);
            // Index 0 of the screenToGPS result is the longitude and index 1 the latitude, the
            // same order gpsToScreen takes.
            CustomMapOperations.getInstance().getTemporaryPlace().setLatitude(coord[1]);
            // reverse geocode the tapped position
            beginReverseGeocoding(CustomMapOperations.getInstance().getTemporaryPlace(), false, true);
            // set the place to null in the map application
            mapApp.setPlace(null);
        }
        // Logged at level 3 on every long press, whether or not it was handled.
        Logging.writeLog("MapWorkflowActivity", "onLongPress(" + x + "," + y + ") called", 3);
    }

    @Override
    public void onRotateMap() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // An open cluster list takes precedence over a single poi popup when
                // repositioning.
                if (horizontalTopBarItemList != null && horizontalListLayout.getVisibility() == View.VISIBLE) {
                    updatePopupFromCluster();
                } else if (poiTapped != null) {
                    // update popup position on rotation
                    double[] screenPos = mapView
                            .gpsToScreen(poiTapped.getLongitude(), poiTapped.getLatitude());
                    updateMapPoiPopup(shouldBeUp, (float) screenPos[0], (float) screenPos[1]);
                }

                // The north indicator is turned on at the first rotation only. The flag prevents
                // repeated calls.
                if (!isNorthIndicatorVisible) {
                    MapWorkflowActivity.this.setNorthIndicator(true);
                    isNorthIndicatorVisible = true;
                }
            }
        });
    }

    @Override
    public void onScreenOrientationChanged() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // After an orientation change the screen position of the popup anchor is
                // recomputed from its geographic position.
                if (horizontalListLayout.getVisibility() == View.VISIBLE) {
                    double[] clusterCoordScreen = updatePopupFromCluster();
                    setPopUpPosition(clusterCoordScreen);
                } else if (mapPopup.getVisibility() == View.VISIBLE && poiTapped != null) {
                    // update popup position
                    double[] screenPos = mapView
                            .gpsToScreen(poiTapped.getLongitude(), poiTapped.getLatitude());
                    updateMapPoiPopup(shouldBeUp, (float) screenPos[0], (float) screenPos[1]);
                    setPopUpPosition(screenPos);
                }
            }
        });
    }

    @Override
    public void onSingleTap(float x, float y) {
        // Taps are ignored in overview and panning mode. In pre-navigation mode they only stop the
        // drive screen counter (see the else branch).
        if (!NavigationWorkflow.OVERVIEW_MODE && !NavigationWorkflow.PANNING_MODE
                && !NavigationWorkflow.PRE_NAVIGATION_MODE) {
            // check first the quicksearch place
            int tappedPoiType = getTappedSearchResultType();
            // A quicksearch result popup is checked first. Its navigation area opens the details
            // screen instead of starting navigation, so the generic popup handling below must not
            // see this tap.
            if (tappedPoiType != -1 && OverlayItem.isNavigationClicked(mapPopup, x, y)) {
                int placeId = -1;
                // poiTapped may carry an id that is not a key in the search results. The result at
                // the same position supplies the id then.
                if (mapApp.getSearchResults().get(poiTapped.getPlaceId()) != null) {
                    placeId = poiTapped.getPlaceId();
                } else {
                    placeId = mapApp.getSearchResultOnSamePosition(poiTapped).getPlaceId();
                }
                if (placeId != -1) {
                    recreateActivitiesStack();
                    // tapped on a quicksearch place
                    // go to its details activity
                    Intent detailsIntent;
                    // Type 4 opens the TripAdvisor details screen and every other result type
                    // opens the Foursquare one.
                    if (getTappedSearchResultType() == 4) {
                        detailsIntent = new Intent(this, TripAdvisorDetailsActivity.class);
                    } else {
                        detailsIntent = new Intent(this, FoursquareDetailsActivity.class);
                    }
                    detailsIntent.putExtra("placeId", placeId);
                    detailsIntent.putExtra("requestCode", true);
                    startActivity(detailsIntent);
                    // Returning here keeps the same tap from also being handled as a map or popup
                    // tap.
                    return;
                }
            }
            // outside drive mode handle the tap on the map, in drive mode toggle
            // the tapping mode
            if (!NavigationWorkflow.DRIVE_MODE) {
                // The popup's left image decides what its button does. Navigate starts navigation,
                // quick route plans a route, and any other image falls through to the popup click
                // check.
                if (OverlayItem.isNavigationClicked(mapPopup, x, y)) {
                    // tapped on navigation button from map popup
                    if (mapPopup.getLeftImageId() == R.drawable.icon_map_popup_navigate) {
                        setQuickSearchGone();
                        // Set before clickOnNavigation so the flag is already true while
                        // navigation starts.
                        startingNavigation = true;
                        clickOnNavigation(null);
                        return;
                    } else if (mapPopup.getLeftImageId() == R.drawable.button_quickroute) {
                        // tapped on quick route button from map popup
                        clickOnRoute();
                        return;
                    }
                }
                // the user tapped on the map popup
                if (OverlayItem.isPopupClicked(mapPopup, x, y)) {
                    handlePopupClicked(true);
                } else {
                    // get the info about the poi the user tapped on the map
                    SKMapInfo mapInfo = mapView.getMapInfoAt(x, y);
                    // the tap was not on a poi
                    if (mapInfo == null) {
                        handlePopupClicked(false);
                    } else {
                        // the poi type
                        int type = mapInfo.getType();

                        List<Place> clusterPlaces = null;
                        // Only the cluster cases (2, 3, 4) fill clusterPlaces. The other cases
                        // handle the tap themselves.
                        switch (type) {
                            case 0:
                                // map poi
                                SKPlace place = mapInfo.getPlace();
                                Place testPlace = ForeverMapUtils.convertToPlace(place);
                                boolean isInOnboardAddressBrowserMode = mapApp.isInOnboardAddressBrowserMode();
                                if (isInOnboardAddressBrowserMode) {
                                    Collection<Place> searchResults = mapApp.getSearchResults().values();
                                    // In onboard address browser mode only map pois that are among
                                    // the search results react to a tap. Others are ignored and
                                    // the popup is left as it is.
                                    if (!searchResults.contains(testPlace)) {
                                        return;
                                    }
                                }

                                tapOnPOI(ForeverMapUtils.convertToPlace(mapInfo.getPlace()), false, false, false,
                                        !isInOnboardAddressBrowserMode);
                                break;
                            case 1:
                                // custom pin
                                int tappedPoiId = mapInfo.getPlace().getPlaceId();
                                // Pin ids are matched in a fixed order: grey, red, green, then
                                // favorites, search results and recents. A grey or routing pin
                                // whose place is null ends without showing anything.
                                if (tappedPoiId == CustomMapOperations.GREY_PIN_ICON_ID) {
                                    // tapped on the grey pin
                                    if (CustomMapOperations.getInstance().getTemporaryPlace() != null) {
                                        tapOnPOI(CustomMapOperations.getInstance().getTemporaryPlace(), false, true,
                                                false, true);
                                        return;
                                    }

                                    if (mapApp.getPlace() != null) {
                                        tapOnPOI(mapApp.getPlace(), false, true, false, true);
                                        return;
                                    }

                                } else if (tappedPoiId == CustomMapOperations.RED_PIN_ICON_ID) {
                                    // end point in route planning mode
                                    if (mapApp.getDestinationRoutingPlace() != null) {
                                        tapOnPOI(mapApp.getDestinationRoutingPlace(), false, true, false, true);
                                        return;
                                    }
                                } else if (tappedPoiId == CustomMapOperations.GREEN_PIN_ICON_ID) {
                                    // start point in route planning mode
                                    if (mapApp.getStartRoutingPlace() != null) {
                                        tapOnPOI(mapApp.getStartRoutingPlace(), false, true, false, true);
                                        return;
                                    }
                                } else if (mapApp.getFavorites().get(tappedPoiId) != null) {
                                    // get the place corresponding to the tapped poi
                                    tapOnPOI(mapApp.getFavorites().get(tappedPoiId).getPlace(),
                                            false, false, false, true);
                                    return;
                                } else if (mapApp.getSearchResults().get(tappedPoiId) != null) {
                                    tapOnPOI(mapApp.getSearchResults().get(tappedPoiId), false, false, false, true);
                                    return;
                                } else if (mapApp.getRecents().get(tappedPoiId) != null) {
                                    tapOnPOI(mapApp.getRecents().get(tappedPoiId).getPlace(), false,
                                            false, false, true);
                                    return;
                                } else {
                                    handlePopupClicked(false);
                                }
                                break;
                            case 2:
                                // map cluster
                                clusterPlaces = new ArrayList<Place>();
                                clusterPlaces.addAll(getMapClusterPlaces(mapInfo.getMapClusterPlaces()));
                                // Sorted before the 15-place cut below, so the places kept are the
                                // first 15 in PRIORITY_COMPARATOR order.
                                Collections.sort(clusterPlaces, Place.PRIORITY_COMPARATOR);
                                break;
                            case 3:
                                // custom cluster
                                clusterPlaces = new ArrayList<Place>();
                                for (int customPlaceId : mapInfo.getCustomClusterPlacesIds()) {
                                    clusterPlaces.add(mapApp.getPlaceForId(customPlaceId));
                                }
                                Collections.sort(clusterPlaces, Place.PRIORITY_COMPARATOR);
                                break;
                            case 4:
                                // mixed cluster
                                clusterPlaces = new ArrayList<Place>();
                                for (int customPlaceId : mapInfo.getCustomClusterPlacesIds()) {
                                    clusterPlaces.add(mapApp.getPlaceForId(customPlaceId));
                                }
                                clusterPlaces.addAll(getMapClusterPlaces(mapInfo.getMapClusterPlaces()));
                                Collections.sort(clusterPlaces, Place.PRIORITY_COMPARATOR);
                                break;
                            case 5:
                                // current position, not a poi
                                Place currentPos = ForeverMapUtils.convertToPlace(mapInfo.getPlace());
                                // The current position opens the same popup as a poi but is
                                // flagged as not being one.
                                currentPos.setIsPoi(false);
                                tapOnPOI(currentPos, false, false, false, true);
                            default:
                                break;
                        }

                        if (clusterPlaces != null) {
                            // show at most 15 places
                            if (clusterPlaces.size() > 15) {
                                // subList is a view of the sorted list. Only its first 15 entries
                                // reach tapOnCluster.
                                clusterPlaces = clusterPlaces.subList(0, 15);
                            }
                            tapOnCluster(clusterPlaces);
                        }
                    }
                }
            } else {
                // In drive mode a single tap only toggles tapping mode, each tap switching it on
                // or off.
                if (!NavigationWorkflow.TAPPING_MODE) {
                    NavigationWorkflow.getInstance().startTappingMode();
                } else {
                    NavigationWorkflow.getInstance().cancelTappingMode();
                }
            }
        } else if (NavigationWorkflow.PRE_NAVIGATION_MODE) {
            NavigationWorkflow.getInstance().stopCounterForMainDriveScreen();
        }
    }

    /**
     * Converts engine places and gives each one the priority of its POI category, or 0 when the
     * category is not in the POI types map. An empty input gives an empty list.
     */
    private List<Place> getMapClusterPlaces(List<SKPlace> mapPlaces) {
        List<Place> places = new ArrayList<Place>();
        for (SKPlace mapPlace : mapPlaces) {
            Place p = ForeverMapUtils.convertToPlace(mapPlace);
            final SKPOIData placeType = mapApp.getPOITypesMap().get(p.getCategoryID());
            if (placeType != null) {
                p.setPriority(placeType.getPriority());
            } else {
                p.setPriority(0);
            }
            places.add(p);
        }
        return places;
    }
}
