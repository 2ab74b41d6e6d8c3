package com.zentatec.ngx.map;

/**
 * Represents a custom points of interest to be displayed by the SDK
 * 
 * 
 */

public class SKMapCustomPOI {

    /**
     * custom POIs unique identifier
     */
    private int uniqueID;

    /**
     * POI mercator x position
     */
    private double mercatorX;

    /**
     * POI mercator y position
     */
    private double mercatorY;

    /**
     * POI zoom level
     */
    private int zoomLevel = 17;

    /**
     * id of the texture to be displayed in the normal map view
     */
    private int textureID;

    /**
     * id of the texture to be displayed in the cluster
     */
    private int clusterTextureID;

    /**
     * id of the texture to be displayed on the map
     */
    private int mapTextureID;

    /**
     * POI priority
     */
    private int priority;

    /**
     * path to a png image file with a pin icon
     */
    private String imagePath;

    /**
     * horizontal size in pixels of the POI icon
     */
    private int xPixels;

    /**
     * vertical size in pixels of the POI icon
     */
    private int yPixels;

    /**
     * POI color
     */
    private String color;

    /**
     * layer on which the POI will be displayed
     */
    private int layer;

    /**
     * Latitude/longitude, mercatorX/mercatorY and screenX/screenY are independent fields. Setting
     * one pair never updates the others.
     */
    private double latitude;

    private double longitude;

    private double screenX;

    private double screenY;

    public int getClusterTextureID() {
        return clusterTextureID;
    }

    public String getColor() {
        return color;
    }

    public String getImagePath() {
        return imagePath;
    }

    public double getLatitude() {
        return latitude;
    }

    public int getLayer() {
        return layer;
    }

    public double getLongitude() {
        return longitude;
    }

    public int getMapTextureID() {
        return mapTextureID;
    }

    public double getMercatorX() {
        return mercatorX;
    }

    public double getMercatorY() {
        return mercatorY;
    }

    /**
     * get the POI priority
     * 
     * @return the POI priority
     */
    public int getPriority() {
        return priority;
    }

    public double getScreenX() {
        return screenX;
    }

    public double getScreenY() {
        return screenY;
    }

    /**
     * get the texture id
     * 
     * @return the texture id
     */
    public int getTextureID() {
        return textureID;
    }

    /**
     * get the unique identifier for the POI
     * 
     * @return the unique identifier for the POI
     */
    public int getUniqueID() {
        return uniqueID;
    }

    /**
     * get the zoom level
     * 
     * @return the zoom level
     */
    public int getZoomLevel() {
        // Returns 17 unless setZoomLevel has been called.
        return zoomLevel;
    }

    public int getxPixels() {
        return xPixels;
    }

    public int getyPixels() {
        return yPixels;
    }

    public void setClusterTextureID(int clusterTextureID) {
        this.clusterTextureID = clusterTextureID;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public void setImagePath(String imagePath) {
        // The path is stored as given. Nothing here checks that the file exists or is a png.
        this.imagePath = imagePath;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLayer(int layer) {
        this.layer = layer;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setMapTextureID(int mapTextureID) {
        this.mapTextureID = mapTextureID;
    }

    public void setMercatorX(double mercatorX) {
        this.mercatorX = mercatorX;
    }

    public void setMercatorY(double mercatorY) {
        this.mercatorY = mercatorY;
    }

    /**
     * set the priority
     * 
     * @param priority
     *            - POI priority to set
     */
    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setScreenX(double screenX) {
        this.screenX = screenX;
    }

    public void setScreenY(double screenY) {
        this.screenY = screenY;
    }

    /**
     * set the texture id
     * 
     * @param textureID
     *            - texture id to set
     */
    public void setTextureID(int textureID) {
        this.textureID = textureID;
    }

    /**
     * set the unique identifier
     * 
     * @param uniqueID
     *            - identifier to set
     */
    public void setUniqueID(int uniqueID) {
        this.uniqueID = uniqueID;
    }

    /**
     * set the zoom level
     * 
     * @param zoomLevel
     *            zoom level to set
     */
    public void setZoomLevel(int zoomLevel) {
        // No range check, so any int is kept.
        this.zoomLevel = zoomLevel;
    }

    /**
     * Pixel sizes are stored without validation. Zero or negative values are kept as given.
     */
    public void setxPixels(int xPixels) {
        this.xPixels = xPixels;
    }

    public void setyPixels(int yPixels) {
        this.yPixels = yPixels;
    }

    /**
     * get the custom POIs attributes in string format
     * 
     * @return {@link String} with the properties of the POI
     */
    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        // Priority, color, image path, layer, cluster texture id and latitude/longitude are left
        // out of this text.
        stringBuilder.append("[ ID = ").append(this.uniqueID).append(",").append(" Mercator X = ").append(mercatorX).append(",").append(" Mercator Y = ")
                .append(mercatorY).append(",").append(" Zoom = ").append(zoomLevel).append(",").append(" Texture = ").append(textureID).append(",")
                .append(" Screen X = ").append(screenX).append(",").append(" Screen Y = ").append(screenY).append(",").append("Map texture id = ")
                .append(mapTextureID).append(" xpixels=").append(xPixels).append(", ypixels=").append(yPixels).append(" ] ");
        return stringBuilder.toString();
    }
}
