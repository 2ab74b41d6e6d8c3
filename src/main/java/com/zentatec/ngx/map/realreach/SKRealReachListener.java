package com.zentatec.ngx.map.realreach;

/**
 * Interface definition for the callback invoked when a RealReach calculation finished.
 */
public interface SKRealReachListener {

    /**
     * Called when the RealReach calculation is completed
     *
     * @param type          the RealReach type
     * @param numberOfRings the number of rings calculated
     * @param polylineCount the number of polylines
     * @param polygonCount  the number of polygons
     */
    public void onRealReachCalculationCompleted(int type, int numberOfRings, int polylineCount, int polygonCount);
}
