package com.zentatec.ngx.map;

/**
 * Interface definition for callbacks to be invoked during events related to
 * animations or transitions on the map
 *
 *
 */
public interface SKMapSurfaceListener {

    /**
     * Called when the surface has been created
     */
    public void onSurfaceCreated();

    /**
     * Called "instantly" when a double tap gesture is performed on the map
     *
     * @param x -x coordinate of the tapped point
     * @param y -y coordinate of the tapped point
     */
    public void onDoubleTap(float x, float y);

    /**
     * Called "instantly" when a single tap gesture is performed on the map
     *
     * @param x -x coordinate of the tapped point
     * @param y -y coordinate of the tapped point
     */
    public void onSingleTap(float x, float y);

    /**
     * Called "instantly" when a long tap gesture is performed on the map
     *
     * @param x -x coordinate of the tapped point
     * @param y -y coordinate of the tapped point
     */
    public void onLongPress(float x, float y);

    /**
     * Called "instantly" when the map is panned
     */
    public void onActionPan();

    /**
     * Called "instantly" when the map is zoomed
     */
    public void onActionZoom();

    /**
     * called when the surface rotates
     */
    public void onRotateMap();

    /**
     * Called when map animations ends
     */
    public void onAnimationsFinished();

    /**
     * Called when an internet connection is needed
     */
    public void onInternetConnectionNeeded();

    /**
     * Called when the user touches the map
     *
     * @param x -x coordinate of touched pixel
     * @param y -y coordinate of touched pixel
     */
    public void onMapActionDown(float x, float y);

    /**
     * Called when user stops touching the map
     *
     * @param x -x coordinate of the released pixel
     * @param y -y coordinate of the released pixel
     */
    public void onMapActionUp(float x, float y);

    /**
     * Called when the user has changed the screen orientation of the mobile
     * device
     */
    public void onScreenOrientationChanged();

    /**
     * Called when debug info of current map region changes
     *
     * @param zoomLevel -zoom level of the current region
     * @param longitude -longitude of the current center
     * @param latitude  -latitude of the current center
     */
    public void onDebugInfo(double zoomLevel, float longitude, double latitude);

    /**
     * Called to notify the user the map is loaded around the given position
     *
     * @param latitude
     * @param longitude
     */
    public void onMapRegionChanged(double latitude, double longitude);
}
