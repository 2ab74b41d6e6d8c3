package com.zentatec.ngx.search;

import android.os.Parcel;

import com.zentatec.ngx.search.foursquare.SKExtraFoursquareInfo;
import com.zentatec.ngx.search.tripadvisor.SKExtraTripAdvisorInfo;

/**
 * A place found on the map or by a search: a name, a position in GPS and mercator coordinates, an
 * address and, for POIs, a category.
 */
public class SKPlace {

    /** The name of the place. */
    private String name;

    /** The address; null when none is known. */
    private SKAddress address;

    /** The POI category; -1 means no category was set. */
    private int categoryID = -1;

    private double latitude;

    private double longitude;

    private double mercatorX;

    private double mercatorY;

    /** The identifier of the place. */
    private int placeId;

    /** The identifier of the parent of the place in a multi-step search. */
    private long parentId;

    /** The code of the parent of the place in a multi-step search. */
    private String parentCode;

    /** The priority of the place's category; lower values come first. */
    private int priority;

    /** Whether the place is a POI rather than an address. */
    private boolean isPoi;

    /** Extra data of a foursquare result; null for other places. */
    private SKExtraFoursquareInfo foursquareExtraInfo;

    /** Extra data of a TripAdvisor result; null for other places. */
    private SKExtraTripAdvisorInfo tripAdvisorExtraInfo;

    public SKPlace() {
    }

    /**
     * Reads the fields in the order writeToParcel writes them. The foursquare and TripAdvisor
     * data are not carried.
     */
    public SKPlace(Parcel in) {
        name = in.readString();
        address = in.readParcelable(SKAddress.class.getClassLoader());
        categoryID = in.readInt();
        latitude = in.readDouble();
        longitude = in.readDouble();
        mercatorX = in.readDouble();
        mercatorY = in.readDouble();
        placeId = in.readInt();
        parentId = in.readLong();
        parentCode = in.readString();
        priority = in.readInt();
        isPoi = in.readByte() == 1;
    }

    /**
     * Writes the fields SKPlace(Parcel) reads back; subclasses write their own after these.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeParcelable(address, flags);
        dest.writeInt(categoryID);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeDouble(mercatorX);
        dest.writeDouble(mercatorY);
        dest.writeInt(placeId);
        dest.writeLong(parentId);
        dest.writeString(parentCode);
        dest.writeInt(priority);
        dest.writeByte((byte) (isPoi ? 1 : 0));
    }

    public SKAddress getAddress() {
        return address;
    }

    public int getCategoryID() {
        return categoryID;
    }

    public SKExtraFoursquareInfo getFoursquareExtraInfo() {
        return foursquareExtraInfo;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getMercatorX() {
        return mercatorX;
    }

    public double getMercatorY() {
        return mercatorY;
    }

    public String getName() {
        return name;
    }

    public String getParentCode() {
        return parentCode;
    }

    public long getParentId() {
        return parentId;
    }

    public int getPlaceId() {
        return placeId;
    }

    public int getPriority() {
        return priority;
    }

    public SKExtraTripAdvisorInfo getTripAdvisorExtraInfo() {
        return tripAdvisorExtraInfo;
    }

    public boolean isPoi() {
        return isPoi;
    }

    public void setAddress(SKAddress address) {
        this.address = address;
    }

    public void setCategoryID(int categoryID) {
        this.categoryID = categoryID;
    }

    public void setFoursquareExtraInfo(SKExtraFoursquareInfo foursquareExtraInfo) {
        this.foursquareExtraInfo = foursquareExtraInfo;
    }

    public void setIsPoi(boolean isPoi) {
        this.isPoi = isPoi;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setMercatorX(double mercatorX) {
        this.mercatorX = mercatorX;
    }

    public void setMercatorY(double mercatorY) {
        this.mercatorY = mercatorY;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setParentCode(String parentCode) {
        this.parentCode = parentCode;
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
    }

    public void setPlaceId(int placeId) {
        this.placeId = placeId;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setTripAdvisorExtraInfo(SKExtraTripAdvisorInfo tripAdvisorExtraInfo) {
        this.tripAdvisorExtraInfo = tripAdvisorExtraInfo;
    }
}
