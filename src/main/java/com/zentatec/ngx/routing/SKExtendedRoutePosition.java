package com.zentatec.ngx.routing;

import com.zentatec.ngx.SKPosition;

/**
 * SKExtendedRoutePosition extends {@link SKPosition} and contains additional
 * information (elevation, surface type and staircases data).<br>
 * <br>
 * This information can be retrieved from
 * {@link SKRouteManager#getExtendedRoutePointsByUniqueId(int)}.
 */
public class SKExtendedRoutePosition extends SKPosition {

    private int elevation;

    private int surfaceType;

    private boolean isStairs;

    /**
     * Arguments come in the order latitude, longitude, surfaceType, elevation, isStairs. Surface
     * type precedes elevation here, unlike the field order, and both are int, so swapping them
     * still compiles.
     */
    public SKExtendedRoutePosition(double latitude, double longitude, int surfaceType,
                                   int elevation, boolean isStairs) {
        // The coordinates go to SKPosition; this class keeps only the extra per-point data.
        super(latitude, longitude);
        this.surfaceType = surfaceType;
        this.elevation = elevation;
        this.isStairs = isStairs;
    }

    /**
     * Gets the elevation of the point.
     *
     * @return the elevation of the point.
     */
    public int getElevation() {
        return elevation;
    }

    /**
     * Gets the road surface.
     *
     * @return the road surface.
     */
    public int getSurfaceType() {
        return surfaceType;
    }

    /**
     * Indicates if the road has 'stairs' tag data.
     *
     * @return <code>true</code> if the road has 'stairs' tag data,
     * <code>false</code> - otherwise.
     */
    public boolean isStairs() {
        return isStairs;
    }

    /**
     * Sets the elevation of the point.
     *
     * @param elevation the elevation.
     */
    public void setElevation(int elevation) {
        this.elevation = elevation;
    }

    /**
     * Sets the 'stairs' tag data.
     *
     * @param isStairs <code>true</code> if the road has 'stairs' tag data,
     *                 <code>false</code> - otherwise.
     */
    public void setStairs(boolean isStairs) {
        this.isStairs = isStairs;
    }

    /**
     * Sets the road surface.
     *
     * @param surfaceType the road surface.
     */
    public void setSurfaceType(int surfaceType) {
        this.surfaceType = surfaceType;
    }

    @Override
    public String toString() {
        // Includes the SKPosition text first, so the coordinate format follows whatever the parent
        // prints.
        return "[position = " + super.toString() + ", surfaceType = " + surfaceType + ", elevation = " + elevation
                + ", isStairs = " + isStairs + "]";
    }
}
