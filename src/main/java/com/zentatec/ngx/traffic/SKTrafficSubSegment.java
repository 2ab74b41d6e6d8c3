package com.zentatec.ngx.traffic;

/**
 * Represents the sub-segment for the traffic.
 */
public class SKTrafficSubSegment {

    /**
     * All three values go unchanged into the flattened offset1, offset2 and speed1 arrays, in list
     * order.
     */
    private int offset1;
    private int offset2;
    private int speed;

    /**
     * No check is made on the range or order of offset1 and offset2.
     */
    public SKTrafficSubSegment(int offset1, int offset2, int speed) {
        this.offset1 = offset1;
        this.offset2 = offset2;
        this.speed = speed;
    }

    /**
     * @return the offset1
     */
    public int getOffset1() {
        return offset1;
    }

    /**
     * @return the offset2
     */
    public int getOffset2() {
        return offset2;
    }

    /**
     * @return the speed
     */
    public int getSpeed() {
        return speed;
    }

    /**
     * @param offset1 the offset1 to set
     */
    public void setOffset1(int offset1) {
        this.offset1 = offset1;
    }

    /**
     * @param offset2 the offset2 to set
     */
    public void setOffset2(int offset2) {
        this.offset2 = offset2;
    }

    /**
     * @param speed the speed to set
     */
    public void setSpeed(int speed) {
        this.speed = speed;
    }

}
