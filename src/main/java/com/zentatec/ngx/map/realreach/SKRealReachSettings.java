package com.zentatec.ngx.map.realreach;

import java.util.Arrays;

/**
 * 
 * The SKRealReachSettings class encapsulates all required parameters for a RealReach request
 * 
 */
public class SKRealReachSettings {

    /**
     * Unit for real reach range in seconds
     */
    public static final byte UNIT_SECOND = 0;

    /**
     * Unit for real reach range in meters
     */
    public static final byte UNIT_METER = 1;

    /**
     * Unit for real reach range in watt hours
     */
    public static final byte UNIT_WATT_HOURS = 2;

    /**
     * Vehicle type car
     */
    public static final byte VEHICLE_TYPE_CAR = 0;

    /**
     * Vehicle type bicycle
     */
    public static final byte VEHICLE_TYPE_BICYCLE = 1;

    /**
     * Vehicle type pedestrian
     */
    public static final byte VEHICLE_TYPE_PEDESTRIAN = 2;

    /**
     * Starting latitude of the RealReach request
     */
    private double latitude;

    /**
     * Starting longitude of the RealReach request
     */
    private double longitude;

    /**
     * The transport mode
     */
    private byte transportMode;

    /**
     * The real reach range
     */
    private float range;

    /**
     * The measurement unit
     */
    private byte measurementUnit;

    /**
     * Should avoid ferry lines
     */
    private boolean avoidFerryLines;

    /**
     * The way the area is computed. In realPosition mode the calculated area 
     * includes the road of the current position, otherwise the road of the position
     * is moved to the nearest crossing
     */
    private boolean realPosition = true;

    /**
     * Initial battery charge
     */
    private float[] wattHour = new float[0];

    /**
     * @return the longitude
     */
    public double getLongitude() {
        return longitude;
    }

    /**
     * @param longitude
     *                the longitude to set
     */
    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    /**
     * @return the range
     */
    public float getRange() {
        return range;
    }

    /**
     * @param range
     *                the range to set
     */
    public void setRange(float range) {
        // Read in the measurement unit. For example, range 600 with UNIT_SECOND means 600 seconds,
        // and with UNIT_METER it means 600 meters.
        this.range = range;
    }

    /**
     * @return the transportMode
     */
    public byte getTransportMode() {
        return transportMode;
    }

    /**
     * @param transportMode
     *                the transportMode to set
     */
    public void setTransportMode(byte transportMode) {
        // Any byte is stored as given. The VEHICLE_TYPE_* constants are the defined values.
        this.transportMode = transportMode;
    }

    /**
     * @return the unit
     */
    public byte getMeasurementUnit() {
        return measurementUnit;
    }

    /**
     * @param measurementUnit
     *                the measurementUnit to set
     */
    public void setMeasurementUnit(byte measurementUnit) {
        // Any byte is stored as given. The UNIT_* constants are the defined values, and range is
        // read in this unit.
        this.measurementUnit = measurementUnit;
    }

    /**
     * @return the avoidFerryLines
     */
    public boolean isAvoidFerryLines() {
        return avoidFerryLines;
    }

    /**
     * @param avoidFerryLines
     *                the avoidFerryLines to set
     */
    public void setAvoidFerryLines(boolean avoidFerryLines) {
        this.avoidFerryLines = avoidFerryLines;
    }

    /**
     * @return the wattHour
     */
    public float[] getWattHour() {
        // Returns the stored array itself, not a copy, so writing into the result changes these
        // settings.
        return wattHour;
    }

    /**
     * @param wattHour
     *                the wattHour to set
     */
    public void setWattHour(float[] wattHour) {
        if (wattHour != null) {
            // Null is ignored, so the previous array stays (an empty array by default). A non-null
            // array is copied, so later changes to the caller's array do not reach these settings.
            this.wattHour = Arrays.copyOf(wattHour, wattHour.length);
        }
    }

    /**
     * @return the latitude
     */
    public double getLatitude() {
        return latitude;
    }

    /**
     * @param latitude
     *                the latitude to set
     */
    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    /**
     * Tells if the area calculation is done with the real position. 
     * In realPosition mode the calculated area includes the road of the current position!
     * Otherwise the position is moved to the nearest crossing!
     * 
     * @return the real position flag
     * @see #setRealPosition(boolean)
     */
    public boolean isRealPosition() {
        return realPosition;
    }

    /**
     * Sets the real position flag for the calculation of the area. If the calculation
     * mode is realPosition (the flag is true) the calculated area includes the road of
     * the current position. Otherwise the position is moved to the nearest crossing.
     * 
     * @param realPosition the real position flag (default value is true)
     */
    public void setRealPosition(boolean realPosition) {
        // Defaults to true until this is called.
        this.realPosition = realPosition;
    }
}
