/*
 * Holds a speed camera as a trackable point of interest. Type, position, id, heading and street
 * come from SKTrackablePOI, and this class adds speed, curve, count, distance, sub-type and
 * country code fields. Every member here is a plain getter or setter with no checks. The position
 * and id overrides only forward to the superclass. toString joins values from both levels into one
 * line.
 */
package com.zentatec.forevermapngtrial.model;

import com.zentatec.ngx.poitracker.SKTrackablePOI;

/**
 * 
 * Class that contains data about a speed cam
 * 
 */
public class SpeedCam extends SKTrackablePOI {

    /**
     * Kept apart from the superclass heading, which toString prints as hdg next to this value.
     */
    private int hdgType;

    /**
     * the speed value
     */
    private String spd;

    private String typeName;

    /**
     * Stored as a byte, so callers must narrow wider values to the -128..127 range before setting.
     */
    private byte curve;

    private byte count;

    /**
     * Only changes when set; nothing here recomputes it when the position changes.
     */
    private int distanceToIt;

    /**
     * Printed under the label typeId in toString, not under its own name.
     */
    private int speedCamSubTypeId;

    private String countryCode;

    /**
     * This and the following five overrides add no behaviour; they call straight through to
     * SKTrackablePOI.
     */
    @Override
    public double getLatitude() {
        return super.getLatitude();
    }

    @Override
    public void setLatitude(double latitude) {
        super.setLatitude(latitude);
    }

    @Override
    public double getLongitude() {
        return super.getLongitude();
    }

    @Override
    public void setLongitude(double longitude) {
        super.setLongitude(longitude);
    }

    @Override
    public int getId() {
        return super.getId();
    }

    @Override
    public void setId(int id) {
        super.setId(id);
    }

    public int getHdgType() {
        return hdgType;
    }

    public void setHdgType(int hdgType) {
        this.hdgType = hdgType;
    }

    public String getSpd() {
        return spd;
    }

    public void setSpd(String spd) {
        this.spd = spd;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    public byte getCurve() {
        return curve;
    }

    public void setCurve(byte curve) {
        this.curve = curve;
    }

    public byte getCount() {
        return count;
    }

    public void setCount(byte count) {
        this.count = count;
    }

    public int getDistanceToIt() {
        return distanceToIt;
    }

    public void setDistanceToIt(int distanceToIt) {
        this.distanceToIt = distanceToIt;
    }

    public int getSpeedCamSubTypeId() {
        return speedCamSubTypeId;
    }

    /**
     * The parameter is called namedId, but it sets the sub-type id field.
     */
    public void setSpeedCamSubTypeId(int namedId) {
        this.speedCamSubTypeId = namedId;
    }

    /**
     * get country code for country in which the speed camera is located
     * 
     * @return String representing country code
     */
    public String getCountryCode() {
        return countryCode;
    }

    /**
     * set country code for country in which the speed camera is located
     * 
     * @param countryCode
     */
    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    @Override
    public String toString() {
        // Type, position, id, heading and street come from superclass getters, while the rest are
        // this class's fields; countryCode is left out of the output.
        return "SpeedCam [speedCamType=" + getType() + ", latitude=" + getLatitude() + ", longitude=" + getLongitude()
                + ", id=" + getId() + ", hdg=" + getHeading() + ", hdgType=" + hdgType + ", spd=" + spd + ", typeId="
                + speedCamSubTypeId + ", typeName=" + typeName + ", curve=" + curve + ", street=" + getStreet()
                + ", count=" + count + ", distanceToIt=" + distanceToIt + "]";
    }

}
