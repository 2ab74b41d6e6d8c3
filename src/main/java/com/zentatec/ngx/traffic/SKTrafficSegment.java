package com.zentatec.ngx.traffic;

import java.util.List;

/**
 * Class describing the traffic segment
 * 
 *
 */
public class SKTrafficSegment {

    /**
     * Plain holder whose values addTrafficInfo copies into parallel arrays; no field is
     * range-checked here.
     */
    private int cseg;
    private int speedBucket;
    private int currentSpeed;
    private int referenceSpeed;
    private boolean closed;
    /**
     * May stay null; addTrafficInfo then records zero sub-segments for this segment, the same as
     * an empty list.
     */
    private List<SKTrafficSubSegment> subTrafficInfoList;

    /**
     * @return the cseg
     */
    public int getCseg() {
        return cseg;
    }

    /**
     * @return the currentSpeed
     */
    public int getCurrentSpeed() {
        return currentSpeed;
    }

    /**
     * @return the referenceSpeed
     */
    public int getReferenceSpeed() {
        return referenceSpeed;
    }

    /**
     * @return the speedBucket
     */
    public int getSpeedBucket() {
        return speedBucket;
    }

    /**
     * @return the subTrafficInfoList
     */
    public List<SKTrafficSubSegment> getSubTrafficInfoList() {
        // Returns the stored list itself, not a copy.
        return subTrafficInfoList;
    }

    /**
     * @return true, if the segment is closed
     */
    public boolean isClosed() {
        return closed;
    }

    /**
     * @param closed the closed to set
     */
    public void setClosed(boolean closed) {
        this.closed = closed;
    }

    /**
     * @param cseg the cseg to set
     */
    public void setCseg(int cseg) {
        this.cseg = cseg;
    }

    /**
     * @param currentSpeed the currentSpeed to set
     */
    public void setCurrentSpeed(int currentSpeed) {
        this.currentSpeed = currentSpeed;
    }

    /**
     * @param referenceSpeed the referenceSpeed to set
     */
    public void setReferenceSpeed(int referenceSpeed) {
        this.referenceSpeed = referenceSpeed;
    }

    /**
     * @param speedBucket the speedBucket to set
     */
    public void setSpeedBucket(int speedBucket) {
        this.speedBucket = speedBucket;
    }

    /**
     * @param subTrafficInfoList the subTrafficInfoList to set
     */
    public void setSubTrafficInfoList(List<SKTrafficSubSegment> subTrafficInfoList) {
        // The list is kept by reference, so later edits to it show up the next time this segment
        // is sent.
        this.subTrafficInfoList = subTrafficInfoList;
    }
}
