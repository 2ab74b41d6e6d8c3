package com.zentatec.ngx.map;

import com.zentatec.ngx.search.SKPlace;

import java.util.List;

/**
 * information about one of the items found at a pressed map point
 * 
 */
public class SKMapInfo {

    /**
     * map poi type protocol
     */
    public static final byte MAP_POI_TYPE = 0;

    /**
     * custom poi type protocol
     */
    public static final byte CUSTOM_POI_TYPE = 1;

    /**
     * map cluster poi type protocol
     */
    public static final byte MAP_CLUSTER_TYPE = 2;

    /**
     * custom cluster poi type protocol
     */
    public static final byte CUSTOM_CLUSTER_TYPE = 3;

    /**
     * combined poi type protocol
     */
    public static final byte COMBINED_CLUSTER_TYPE = 4;

    /**
     * user position type
     */
    public static final byte USER_POSITION_TYPE = 5;

    /**
     * Nothing in this class ties which of the place, cluster list or id list is filled to the
     * value of type.
     */
    private List<SKPlace> mapClusterPlaces;

    private SKPlace place;

    private float screenX;

    private float screenY;

    /**
     * Meant to hold one of the constants 0 to 5 above, but setType accepts any byte without
     * checking.
     */
    private byte type;

    private List<Integer> customClusterPlacesIds;

    /**
     * Returns the stored list itself, or null if it was never set.
     */
    public List<Integer> getCustomClusterPlacesIds() {
        return customClusterPlacesIds;
    }

    public List<SKPlace> getMapClusterPlaces() {
        return mapClusterPlaces;
    }

    public SKPlace getPlace() {
        return place;
    }

    public float getScreenX() {
        return screenX;
    }

    public float getScreenY() {
        return screenY;
    }

    public byte getType() {
        return type;
    }

    public void setCustomClusterPlacesIds(List<Integer> customClusterPlacesIds) {
        this.customClusterPlacesIds = customClusterPlacesIds;
    }

    public void setMapClusterPlaces(List<SKPlace> mapClusterPlaces) {
        this.mapClusterPlaces = mapClusterPlaces;
    }

    public void setPlace(SKPlace place) {
        this.place = place;
    }

    public void setScreenX(float screenX) {
        this.screenX = screenX;
    }

    public void setScreenY(float screenY) {
        this.screenY = screenY;
    }

    public void setType(byte type) {
        this.type = type;
    }
}
