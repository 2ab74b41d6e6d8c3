package com.zentatec.ngx.trail;

import com.google.common.primitives.Ints;
import com.zentatec.ngx.MapRenderer;
import com.zentatec.ngx.map.SKMapSurfaceView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Class for managing the Trail features
 * 
 *
 */
public class SKTrailManager {

    private static final String TAG = "SKTrailManager";
    private MapRenderer mapRenderer;
    private SKMapSurfaceView mapView;

    public SKTrailManager(SKMapSurfaceView mapView) {
        this.mapRenderer = MapRenderer.getInstance();
        this.mapView = mapView;

    }

    /**
     * Clear trail coordinates from the map
     */
    public void clearTrail() {
        // requestRender makes the view redraw, so the cleared trail disappears without waiting for
        // another redraw.
        mapRenderer.cleartrail();
        mapView.requestRender();
    }

    /**
     * Get current trail coordinates
     * @return
     */
    public List<SKTrailPosition> getTrailPoints() {

        // Arrays.asList gives a fixed-size list backed by the returned array, so add or remove on
        // it throws UnsupportedOperationException.
        return Arrays.asList(mapRenderer.gettrailpoints());
    }

    /**
     * Get the current trail type
     * @return
     */
    public SKTrailType getTrailType() {
        return mapRenderer.gettrailtype();
    }

    /**
     * Shows/hides Trail.
     * @param visible
     *            the isShown to set
     */
    public void setShowTrail(boolean visible) {
        mapRenderer.setshowtrail(visible);
        mapView.requestRender();

    }

    /**
     * Method used to pause the drawing of Trail points.
     * @return the result reported by the renderer
     */
    public boolean setTrailPause() {
        return mapRenderer.settrailpause();
    }

    /**
     * Set the list of trail points
     * @param points
     */
    public void setTrailPoints(List<SKTrailPosition> points) {
        double[] longitudes = new double[points.size()];
        double[] latitudes = new double[points.size()];

        List<Integer> pauseFinalList = new ArrayList<Integer>();

        // i is the position index, so pause holds indexes into longitudes/latitudes. For five
        // points with the third and fifth flagged as pauses, pause is [2, 4].
        int i = 0;
        for (SKTrailPosition trailPosition : points) {
            longitudes[i] = trailPosition.getLongitude();
            latitudes[i] = trailPosition.getLatitude();
            if (trailPosition.isPause()) {
                pauseFinalList.add(i);
            }
            i++;

        }

        int[] pause = Ints.toArray(pauseFinalList);
        // All three arrays are built before this call, so the renderer receives the complete set
        // in one step.
        mapRenderer.settrailpoints(longitudes, latitudes, pause);
        mapView.requestRender();
    }


    /**
     * Method used to set trail type.
     */
    public void setTrailType(SKTrailType trailType) {
        // The color is passed as the array getColor returns, which may be null if none was ever
        // set.
        mapRenderer.settrailtype(trailType.isDotted(), trailType.getColor(), trailType.getSize());
    }

}
