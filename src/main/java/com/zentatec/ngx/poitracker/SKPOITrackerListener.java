/*
 * Callbacks for POI tracker events, registered with the renderer by SKPOITrackerManager.
 */
package com.zentatec.ngx.poitracker;

public interface SKPOITrackerListener {

	void onUpdatePOIsInRadius(double longitude, double latitude, int distance);

	void onReceivedPOIs(int[] poiIds, int[] poiDistances);
}
