package com.zentatec.forevermapngtrial.model;

/**
 * Rectangle set by its top-left and bottom-right corners. The fields are public and unchecked, so
 * nothing enforces top >= bottom or left <= right.
 */
public class BoundingBox {


    /**
     * top enclosing latitude (top side)
     */
    public double topLeftLatitude;

    /**
     * bottom enclosing latitude (low side)
     */
    public double bottomRightLatitude;

    /**
     * left enclosing longitude (left side)
     */
    public double topLeftLongitude;

    /**
     * right enclosing longitude (right side)
     */
    public double bottomRightLongitude;

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return "Bounding box => latitude between " + topLeftLatitude + " and " + bottomRightLatitude + " ; longitude between "
                + topLeftLongitude + " and " + bottomRightLongitude;
    }

}
