package com.zentatec.ngx.navigation;

import java.util.Arrays;

/**
 * The SKCrossingDescriptor models a detailed description about an intersection and helps
 * for visual advice purposes. It includes values as type, route orientation and available
 * routes. 
 */
public class SKCrossingDescriptor {

    /**
     * The crossing is a regular one (has no forks)
     */
    public static final byte CROSSING_TYPE_SIMPLE = 0;

    /**
     * The crossing is a circle
     */
    public static final byte CROSSING_TYPE_CIRCLE = 1;

    /**
     * The crossing consists only of an U-turn
     */
    public static final byte CROSSING_TYPE_UTURN = 2;

    /**
     * The type of crossing: circle, U-turn, simple
     */
    private int crossingType;

    /**
     * The route angle of the crossing
     */
    private float routeAngle;

    /**
     * True value means turn to right, false value means turn to left
     */
    private boolean turnToRight;

    /**
     * True value means right hand traffic (eg Romania), false means left hand traffic
     */
    private boolean directionUK;

    /**
     * An array containing all allowed routes angles available at the crossing
     */
    private float[] allowedRoutesAngles;

    /**
     * An array containing all forbidden routes angles available at the crossing
     */
    private float[] forbiddenRoutesAngles;

    /**
     * Constructs a {@link SKCrossingDescriptor}.
     * 
     * @param crossingType the type of crossing: circle, U-turn, simple
     * @param routeAngle The route angle of the crossing
     * @param turnToRight true value means turn to right, false value means turn to left
     * @param directionUK true value means right hand traffic (eg Romania), false means left hand traffic
     * @param allowedRoutesAngles an array containing all allowed routes angles available at the crossing
     * @param forbiddenRoutesAngles an array containing all forbidden routes angles available at the crossing
     */
    public SKCrossingDescriptor(int crossingType, float routeAngle, boolean turnToRight, boolean directionUK, float[] allowedRoutesAngles,
            float[] forbiddenRoutesAngles) {
        // Stored as an int although the CROSSING_TYPE_* constants are bytes. Any value is
        // accepted.
        this.crossingType = crossingType;
        this.routeAngle = routeAngle;
        this.turnToRight = turnToRight;
        this.directionUK = directionUK;
        // Arrays are copied, so the caller's later changes have no effect here. A null argument
        // leaves the field null, so both getters can return null. renderVisualAdviceImage
        // substitutes empty arrays in that case.
        if (allowedRoutesAngles != null) {
            this.allowedRoutesAngles = Arrays.copyOf(allowedRoutesAngles, allowedRoutesAngles.length);
        }
        if (forbiddenRoutesAngles != null) {
            this.forbiddenRoutesAngles = Arrays.copyOf(forbiddenRoutesAngles, forbiddenRoutesAngles.length);
        }
    }

    /**
     * Returns an array containing all allowed routes angles available at the crossing
     * 
     * @return the allowedRoutesAngles
     */
    public float[] getAllowedRoutesAngles() {
        // Returns the stored array, not a copy, and may be null if null was passed at
        // construction.
        return allowedRoutesAngles;
    }

    /**
     * Returns the type of crossing: circle, U-turn, simple
     * 
     * @return the crossingType
     */
    public int getCrossingType() {
        return crossingType;
    }

    /**
     * Returns an array containing all forbidden routes angles available at the crossing
     * 
     * @return the forbiddenRoutesAngles
     */
    public float[] getForbiddenRoutesAngles() {
        // Returns the stored array, not a copy, and may be null.
        return forbiddenRoutesAngles;
    }

    /**
     * @return the routeAngle
     */
    public float getRouteAngle() {
        return routeAngle;
    }

    /**
     * Returns the direction of crossing - if it's a crossing made in right hand traffic (eg Romania), otherwise left hand traffic
     * 
     * @return the directionUK direction of crossing
     */
    public boolean isDirectionUK() {
        return directionUK;
    }

    /**
     * Returns the direction of driver's turn
     * 
     * @return The direction of driver's turn to right or left (true or false)
     */
    public boolean isTurnToRight() {
        return turnToRight;
    }

    /**
     * Sets all allowed routes angles available at the crossing
     * 
     * @param allowedRoutesAngles the allowedRoutesAngles to set
     */
    public void setAllowedRoutesAngles(float[] allowedRoutesAngles) {
        // Null is ignored and the previous array is kept. Once an array is set, this setter cannot
        // clear it back to null.
        if (allowedRoutesAngles != null) {
            this.allowedRoutesAngles = Arrays.copyOf(allowedRoutesAngles, allowedRoutesAngles.length);
        }
    }

    /**
     * Sets the type of crossing: circle, U-turn, simple
     * 
     * @param crossingType the crossingType to set
     */
    public void setCrossingType(int crossingType) {
        this.crossingType = crossingType;
    }

    /**
     * Sets the direction of crossing: if it's a crossing made in right hand traffic (eg Romania) or not
     * 
     * @param directionUK direction of crossing
     */
    public void setDirectionUK(boolean directionUK) {
        this.directionUK = directionUK;
    }

    /**
     * Sets all forbidden routes angles available at the crossing
     * 
     * @param forbiddenRoutesAngles the forbiddenRoutesAngles to set
     */
    public void setForbiddenRoutesAngles(float[] forbiddenRoutesAngles) {
        // Same rule as setAllowedRoutesAngles: null keeps the previous array, and non-null is
        // copied.
        if (forbiddenRoutesAngles != null) {
            this.forbiddenRoutesAngles = Arrays.copyOf(forbiddenRoutesAngles, forbiddenRoutesAngles.length);
        }
    }

    /**
     * Sets the route angle of the crossing
     * 
     * @param routeAngle the routeAngle to set
     */
    public void setRouteAngle(float routeAngle) {
        this.routeAngle = routeAngle;
    }

    /**
     * Sets the direction of driver's turn
     * 
     * @param turnToRight The direction of driver's turn to right or left value
     */
    public void setTurnToRight(boolean turnToRight) {
        this.turnToRight = turnToRight;
    }

    @Override
    public String toString() {
        // Arrays.toString prints "null" for an array field that was never set.
        return "SKCrossingDescriptor [crossingType=" + crossingType + ", routeAngle=" + routeAngle + ", turnToRight=" + turnToRight + ", directionUK=" + directionUK
                + ", allowedRoutesAngles=" + Arrays.toString(allowedRoutesAngles) + ", forbiddenRoutesAngles=" + Arrays.toString(forbiddenRoutesAngles) + "]";
    }

}
