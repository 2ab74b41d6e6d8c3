package com.zentatec.ngx.routing;

import com.zentatec.ngx.SKPosition;

/**
 * An object which contains various information about the route.
 */
public class SKRouteAdvice {

    /**
     * The {@link SKPosition#longitude} coordinate of the position where to
     * perform the advice.
     */
    private int adviceCoordinateX;

    /**
     * The {@link SKPosition#latitude} coordinate of the position where to
     * perform the advice.
     */
    private int adviceCoordinateY;

    /**
     * A unique id of the advice.
     */
    private int adviceID;

    /**
     * A String that stores advice instruction description: "Turn left".
     */
    private String adviceInstruction;

    /**
     * The position where to perform the advice.
     */
    private SKPosition advicePosition;

    /**
     * The file path for the advice audio playlist.
     */
    private String audioFilePlaylist;

    /**
     * An int that stores the distance to advice, given in meters.
     */
    private int distanceToAdvice;

    /**
     * An int that stores the distance to route's destination, given in meters.
     */
    private int distanceToDestination;

    /**
     * The name of the current street, provided for onRouteByAdvice.
     */
    private String streetName;

    /**
     * A long that stores time distance to advice.
     */
    private long timeToAdvice;

    /**
     * A long that stores time distance to route's destination.
     */
    private long timeToDestination;

    /**
     * The file path for the advice visual file.
     */
    private String visualAdviceFile;

    /**
     * Only position and instruction are set here; the ids, distances and times start at 0 and the
     * file paths and street name at null until their setters run.
     */
    public SKRouteAdvice(SKPosition advicePosition, String adviceInstruction) {
        this.advicePosition = advicePosition;
        this.adviceInstruction = adviceInstruction;
    }

    /**
     * Gets the {@link SKPosition#longitude} coordinate of the position where to
     * perform the advice.
     *
     * @return the {@link SKPosition#longitude} coordinate of the position where
     * to perform the advice.
     */
    public int getAdviceCoordinateX() {
        // The longitude, kept as an int and separate from advicePosition.
        return adviceCoordinateX;
    }

    /**
     * Gets the {@link SKPosition#latitude} coordinate of the position where to
     * perform the advice.
     *
     * @return the {@link SKPosition#latitude} coordinate of the position where
     * to perform the advice.
     */
    public int getAdviceCoordinateY() {
        // The latitude, kept as an int and separate from advicePosition.
        return adviceCoordinateY;
    }

    /**
     * Gets the id of the advice, useful when identifying what advice is played
     * or displayed.
     *
     * @return the id of the advice.
     */
    public int getAdviceID() {
        // 0 until setAdviceID is called, so 0 cannot tell an unset id from a real one.
        return adviceID;
    }

    /**
     * Gets the advice instruction description: "Turn left".
     *
     * @return the advice instruction description.
     */
    public String getAdviceInstruction() {
        return adviceInstruction;
    }

    /**
     * Gets the position where the advice is to be performed.
     *
     * @return the position where the advice is to be performed.
     */
    public SKPosition getAdvicePosition() {
        // Returns the stored object itself, as passed to the constructor or setter.
        return advicePosition;
    }

    /**
     * Gets the file path for the advice audio playlist.
     *
     * @return the file path for the advice audio playlist.
     */
    public String getAudioFilePlaylist() {
        return audioFilePlaylist;
    }

    /**
     * Gets the distance to next route advice, given in meters.
     *
     * @return the distance to next route advice.
     */
    public int getDistanceToAdvice() {
        return distanceToAdvice;
    }

    /**
     * Gets the distance to the destination of the route, given in meters.
     *
     * @return the distance to the destination of the route.
     */
    public int getDistanceToDestination() {
        return distanceToDestination;
    }

    /**
     * Gets the street name, populated only for onRouteByAdvice method.
     *
     * @return the street name.
     */
    public String getStreetName() {
        // Null unless setStreetName was called; only filled for onRouteByAdvice.
        return streetName;
    }

    /**
     * Gets the time distance to advice.
     *
     * @return a long.
     */
    public long getTimeToAdvice() {
        // Held as long while the distances are int; no unit is fixed by this class.
        return timeToAdvice;
    }

    /**
     * Gets the time distance to route's destination.
     *
     * @return a long.
     */
    public long getTimeToDestination() {
        return timeToDestination;
    }

    /**
     * Gets the file path for the advice visual file.
     *
     * @return the file path for the advice visual file.
     */
    public String getVisualAdviceFile() {
        return visualAdviceFile;
    }

    /**
     * Sets the {@link SKPosition#longitude} coordinate of the position where to
     * perform the advice.
     *
     * @param adviceCoordinateX the {@link SKPosition#longitude} coordinate of the position
     *                          where to perform the advice.
     */
    public void setAdviceCoordinateX(int adviceCoordinateX) {
        // Nothing keeps this in step with advicePosition. Setting one does not update the other.
        this.adviceCoordinateX = adviceCoordinateX;
    }

    /**
     * Sets the {@link SKPosition#latitude} coordinate of the position where to
     * perform the advice.
     *
     * @param adviceCoordinateY the {@link SKPosition#latitude} coordinate of the position
     *                          where to perform the advice.
     */
    public void setAdviceCoordinateY(int adviceCoordinateY) {
        // Nothing keeps this in step with advicePosition. Setting one does not update the other.
        this.adviceCoordinateY = adviceCoordinateY;
    }

    /**
     * Sets the id of the advice.
     *
     * @param adviceID the id of the advice.
     */
    public void setAdviceID(int adviceID) {
        this.adviceID = adviceID;
    }

    /**
     * Sets the advice instruction description: "Turn left".
     *
     * @param adviceInstruction the advice instruction description.
     */
    public void setAdviceInstruction(String adviceInstruction) {
        this.adviceInstruction = adviceInstruction;
    }

    /**
     * Sets the position where the advice is to be performed.
     *
     * @param advicePosition the position where the advice is to be performed.
     */
    public void setAdvicePosition(SKPosition advicePosition) {
        // Stored by reference; the X and Y fields are left unchanged.
        this.advicePosition = advicePosition;
    }

    /**
     * Sets the file path for the advice audio playlist.
     *
     * @param audioFilePlaylist the file path for the advice audio playlist.
     */
    public void setAudioFilePlaylist(String audioFilePlaylist) {
        this.audioFilePlaylist = audioFilePlaylist;
    }

    /**
     * Sets the distance to next route advice, given in meters.
     *
     * @param distanceToAdvice the distance to next route advice.
     */
    public void setDistanceToAdvice(int distanceToAdvice) {
        // Meters; the value is not checked, so a negative number is stored as given.
        this.distanceToAdvice = distanceToAdvice;
    }

    /**
     * Sets the distance to the destination of the route, given in meters.
     *
     * @param distanceToDestination the distance to the destination of the route.
     */
    public void setDistanceToDestination(int distanceToDestination) {
        this.distanceToDestination = distanceToDestination;
    }

    /**
     * Sets the street name, provided only for onRouteByAdvice.
     *
     * @param streetName the street name.
     */
    public void setStreetName(String streetName) {
        // Meant only for onRouteByAdvice; other callers leave it null.
        this.streetName = streetName;
    }

    /**
     * Sets the time distance to advice.
     *
     * @param timeToAdvice a long.
     */
    public void setTimeToAdvice(long timeToAdvice) {
        this.timeToAdvice = timeToAdvice;
    }

    /**
     * Sets the time distance to route's destination.
     *
     * @param timeToDestination a long.
     */
    public void setTimeToDestination(long timeToDestination) {
        this.timeToDestination = timeToDestination;
    }

    /**
     * Sets the file path for the advice visual file.
     *
     * @param visualAdviceFile the file path for the advice visual file.
     */
    public void setVisualAdviceFile(String visualAdviceFile) {
        this.visualAdviceFile = visualAdviceFile;
    }

}
