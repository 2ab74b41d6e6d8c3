package com.zentatec.ngx.navigation;

/**
 * SKNavigationListener allows the client to receive navigation updates
 */
public interface SKNavigationListener {

    /**
     * Informs that the destination has been reached
     */
    public void onDestinationReached();

    /**
     * Informs about free drive updates having the information about current road (name, type) and passed city (name, type)
     * 
     * @param streetName The current street name
     * @param cityName The current city name
     * @param streetType The current street type
     * @param latitude The latitude
     * @param longitude The longitude
     */
    public void onFreeDriveUpdated(String streetName, String cityName, int streetType, double latitude, double longitude);

    /**
     * Notifies the client that rerouting has finished, and the new route is available
     * 
     * @param numberOfSegments Number of segments of the new route
     * @param distanceToDestination Distance from current position to the destination
     * @param etaSeconds ETA in seconds
     */
    public void onReRoutingFinished(int numberOfSegments, int distanceToDestination, int etaSeconds);

    /**
     * Notifies the client that rerouting has started
     */
    public void onReRoutingStarted();

    /**
     * Notifies the client when there is a new voice advice available
     * 
     * @param voicePaths Voice advice file paths
     * @param isForcePlayedImmediate true, if the voice advice is forced to be played immediate
     */
    public void onSignalNewAdvice(String[] voicePaths, boolean isForcePlayedImmediate);

    /**
     * Notifies the client when speed has been exceeded
     * 
     * @param voicePaths Voice advice file paths
     * @param isForcePlayedImmediate true, if the voice advice is forced to be played immediate
     */
    public void onSpeedExceeded(String[] voicePaths, boolean isForcePlayedImmediate);

    /**
     * Notifies the client when the navigation state has an update
     * 
     * @param navigationProperties the update, described by a set of properties
     */
    public void onUpdateNavigationState(SKNavigationState navigationProperties);

    /**
     * Informs that a viaPoint has been reached
     * 
     * @param viaPointIndex the index of the reached via point
     */
    public void onViaPointReached(int viaPointIndex);

    /**
     * Informs that the visual advice displayed on <code>mapView</code> was replaced by another one or just disappeared
     * 
     * @param isViewed the visibility state of the visual advice
     * @param isRealVisualAdvice the real visual advice state
     * @param navigationProperties the navigation state
     */
    public void onVisualAdviceChanged(boolean isViewed, boolean isRealVisualAdvice, SKNavigationState navigationProperties);

}
