/*
 * Forwards POI tracking calls to the shared MapRenderer instance. The constructor registers the
 * listener on that renderer. The other methods turn SKTrackablePOI objects into parallel primitive
 * arrays, one slot per POI, for the renderer calls. To run tracking, load POIs with
 * setTrackedPOIs, then call startPOITrackerWithRadius. stopPOITracker only switches tracking off.
 */
package com.zentatec.ngx.poitracker;

import com.zentatec.ngx.MapRenderer;
import com.zentatec.ngx.SKPosition;
import com.zentatec.ngx.util.SKComputingDistance;
import com.zentatec.ngx.util.SKLogging;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Class for managing the PoiTracker
 */
public final class SKPOITrackerManager {

    /**
     * Log tag for the debug lines written here.
     */
    private static final String TAG = "SKPOITrackerManager";

    /**
     * Instance of MapRenderer
     */
    private MapRenderer mapRenderer;

    /**
     * Constructor for PoiTracker Manager
     */
    public SKPOITrackerManager(final SKPOITrackerListener poiTrackerListener) {
        mapRenderer = MapRenderer.getInstance();
        mapRenderer.setPoiTrackerListener(poiTrackerListener);
    }

    /**
     * Returns false without calling the renderer when no renderer instance was obtained. Otherwise
     * it returns the renderer's answer for this POI type, read against the advisor path plus
     * "/poi_config.csv".
     */
    public boolean addWarningRulesforPoiType(final int poiType) {
        boolean existRule = false;
        if (null != mapRenderer) {
            SKLogging.writeLog(TAG, "FILE PATH " + mapRenderer.getAdvisorPath() + "/poi_config.csv", SKLogging.LOG_DEBUG);
            existRule = mapRenderer.addwarningrulesforpoitype(poiType, mapRenderer.getAdvisorPath() + "/poi_config.csv");
        }
        return existRule;
    }

    /**
     * Returns null, not an empty list, when the renderer gives no indexes back. Matching POIs come
     * back in the renderer's index order.
     */
    public List<SKTrackablePOI> selectPOIsFromTheRoute(final SKPosition currentPostion, final Map<Integer, SKTrackablePOI> poiList) {
        SKLogging.writeLog(TAG, " selectPOIsFromTheRoute ", SKLogging.LOG_DEBUG);
        int arraySize = poiList.size();
        int[] ids = new int[arraySize];
        int[] types = new int[arraySize];
        int[] distances = new int[arraySize];
        double[] latitudes = new double[arraySize];
        double[] longitudes = new double[arraySize];
        double[] directions = new double[arraySize];
        // Slot i in every array belongs to the same POI, in the map's iteration order.
        int index = 0;
        for (SKTrackablePOI poi : poiList.values()) {
            ids[index] = poi.getId();
            types[index] = poi.getType();
            latitudes[index] = poi.getLatitude();
            longitudes[index] = poi.getLongitude();
            directions[index] = poi.getHeading();
            // The distance from the current position is truncated to whole metres by the int cast.
            // Longitude is passed before latitude.
            distances[index] = (int) SKComputingDistance.distanceBetween(currentPostion.getLongitude(),
                    currentPostion.getLatitude(), poi.getLongitude(), poi.getLatitude());
            index++;
        }
        int[] indexes = mapRenderer.selectpoisfromtheroute(ids, types, latitudes, longitudes, directions,
                distances);
        List<SKTrackablePOI> poisFromRouteList = null;
        if (null != indexes) {
            poisFromRouteList = new ArrayList<SKTrackablePOI>();
            for (int i = 0; i < indexes.length; i++) {
                // The renderer's indexes point into ids, and the id is then used as the map key.
                // For example, if ids are [7, 12] and the renderer returns [1], this adds
                // poiList.get(12). If a map key differs from its POI's id, null is added.
                poisFromRouteList.add(poiList.get(ids[indexes[i]]));
            }
        }
        return poisFromRouteList;
    }

    /**
     * Loads the POI to be used by PoitRacker
     *
     * @param poiList list of poiList
     */
    public void setTrackedPOIs(final List<SKTrackablePOI> poiList) {
        // Each POI fills one slot per array, with its street used as the name.
        int arraySize = poiList.size();
        int[] ids = new int[arraySize];
        int[] types = new int[arraySize];
        double[] latitudes = new double[arraySize];
        double[] longitudes = new double[arraySize];
        double[] directions = new double[arraySize];
        String[] names = new String[arraySize];
        int index = 0;
        for (SKTrackablePOI poi : poiList) {
            ids[index] = poi.getId();
            types[index] = poi.getType();
            latitudes[index] = poi.getLatitude();
            longitudes[index] = poi.getLongitude();
            directions[index] = poi.getHeading();
            names[index] = poi.getStreet();
            index++;
        }
        mapRenderer.settrackedpois(ids, types, latitudes, longitudes, directions, names);
    }

    /**
     * Starts poi tracker with custom radius
     *
     * @param radius
     */
    public void startPOITrackerWithRadius(final int poiType, final double radius) {
        // Configures the POI type and radius before tracking is switched on.
        mapRenderer.setuppoitracker(poiType, radius);
        mapRenderer.usepoitracker(true);
    }

    /**
     * Stops the POI Tracker
     */
    public void stopPOITracker() {
        // Only switches tracking off, and the tracked POIs set earlier are not cleared here.
        mapRenderer.usepoitracker(false);
    }

}
