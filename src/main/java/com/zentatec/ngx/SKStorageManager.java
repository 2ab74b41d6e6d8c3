package com.zentatec.ngx;

import com.zentatec.ngx.util.SKLogging;

/**
 * Manages the map storage paths used by the library.
 *
 */
public final class SKStorageManager {

    private static final String TAG = "SKStorageManager";

    private MapRenderer mapRenderer;

    /**
     * Default constructor
     */
    public SKStorageManager() {
        // Every manager shares the single MapRenderer instance taken at construction.
        mapRenderer = MapRenderer.getInstance();
    }

    /**
     * Add a new map storage path for the library
     *
     * @param mapStorage
     *            the new storage
     * @return the id of the new storage
     */
    public int addStoragePath(String mapStorage) {
        // The id from the renderer is logged and returned unchanged. Pass it to changeStoragePath
        // or removeStoragePath to refer to this storage.
        int mapStorageId = mapRenderer.addmapstorage(mapStorage);
        SKLogging.writeLog(TAG, "The id for new storage is = " + mapStorageId, SKLogging.LOG_DEBUG);

        return mapStorageId;
    }

    /**
     * Changes the main storage map
     *
     * @param mapId
     *            the map id corresponding to the storage to set as main
     * @return true if the operation was successful, false otherwise
     */
    public boolean changeStoragePath(int mapId) {
        // The renderer's result is logged and passed through. False means the default storage was
        // not changed.
        boolean isChanged = mapRenderer.changedefaultstorage(mapId);
        SKLogging.writeLog(TAG, "Storage change operation = " + isChanged, SKLogging.LOG_DEBUG);
        return isChanged;
    }

    /**
     * Deletes the storage path corresponding to the given map id
     *
     * @param mapId
     *            the map id corresponding to the storage path to remove
     * @return true if the operation was successful, false otherwise
     */
    public boolean removeStoragePath(int mapId) {
        // The renderer's result is logged and passed through. False means the storage was not
        // deleted.
        boolean isRemoved = mapRenderer.deletemapstorage(mapId);
        SKLogging.writeLog(TAG, "Storage delete operation = " + isRemoved, SKLogging.LOG_DEBUG);
        return isRemoved;
    }

}
