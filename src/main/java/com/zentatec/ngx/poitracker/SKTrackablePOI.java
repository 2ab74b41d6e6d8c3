package com.zentatec.ngx.poitracker;

/**
 * A POI that the POI tracker watches along the route, such as a speed camera.
 */
public class SKTrackablePOI {

    /** The identifier of the POI. */
    private int id;

    /** The POI type, matched against the warning rules of {@link SKPOITrackerManager}. */
    private int type;

    private double latitude;

    private double longitude;

    /** The direction the POI faces, in degrees. */
    private int heading;

    /** The street of the POI, given to the renderer as its name. */
    private String street;

    public SKTrackablePOI() {
    }

    public SKTrackablePOI(int id, int type, double latitude, double longitude, int heading, String street) {
        this.id = id;
        this.type = type;
        this.latitude = latitude;
        this.longitude = longitude;
        this.heading = heading;
        this.street = street;
    }

    public int getHeading() {
        return heading;
    }

    public int getId() {
        return id;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getStreet() {
        return street;
    }

    public int getType() {
        return type;
    }

    public void setHeading(int heading) {
        this.heading = heading;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public void setType(int type) {
        this.type = type;
    }
}
