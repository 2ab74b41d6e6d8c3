package com.zentatec.forevermapngtrial.map;

import com.zentatec.forevermapngtrial.model.Place;

import java.util.ArrayList;
import java.util.List;

/**
 * Callbacks from the map surface to its owner. Each method reports one map event or asks the owner
 * to act on one.
 */
public interface MapSurfaceListener {

    /**
     * Called when the map surface was created
     */
    void notifySurfaceCreated();

    /**
     * destination is the place that navigation should head to.
     */
    void notifyNavigationClicked(Place destination);

    void notifyRouteClicked();

    void notifyPopupClicked(boolean isFromMapFinishedLoading);

    void notifyDownloadTiles();

    void notifyDownloadTilesFinished();

    void notifyDownloadFail();

    /**
     * The list is named userPosition but holds places. comesFromAddressSearch tells whether it
     * came from an address search.
     */
    void notifyDrawAddressSearchArray(List<Place> userPosition, boolean comesFromAddressSearch);

    /**
     * Called on map pan
     * 
     * @param longitudeOffset
     * @param latitudeOffset
     * @param shouldAnimate
     */
    void notifyActionPan(float longitudeOffset, float latitudeOffset, boolean shouldAnimate);

    /**
     * Called on map zoom
     */
    void notifyActionZoom();

    /**
     * Called on map rotate to indicate the angle of the rotation
     *
     * @param angle
     */
    void notifyRotateMap(float angle);

    /**
     * Called on map double tap
     * 
     * @param longitudeOffset
     * @param latitudeOffset
     */
    void notifyDoubleTap(float longitudeOffset, float latitudeOffset);

    /**
     * shouldShowDialog is passed along with the request to draw the route.
     */
    void notifyDrawRoute(boolean shouldShowDialog);

    /**
     * @param location
     *            the current position
     */
    void notifyDrawUserPosition(Place location);

    /**
     * Called when a cluster is tapped
     */
    void notifyTapOnCluster(ArrayList<Place> placeLost);

    /**
     * Called when a POI is tapped
     */
    void notifyTapOnPOI(Place detailedInfo, boolean clusterPlaceUpdated, boolean isPlaceSelected,
            boolean comingFromSearch);

    /**
     * Notify the orientation change
     */
    void notifyScreenOrientationChanged();

    /**
     * Called when the maps lib version is set
     */
    void notifyMapsVersionSet();

    /**
     * Called when the route drawing finished
     * 
     * @param numberOfSegments
     *            - the number of segments
     * @param routeID
     *            - current route ID
     * @param selectedRouteID
     *            - selected from multiple routes
     */
    void notifyRouteDrawingFinished(int numberOfSegments, int routeID, int selectedRouteID);
}
