package com.zentatec.ngx.map;

import com.zentatec.ngx.SKPosition;

import java.util.Arrays;

/**
 * Represents common settings that apply to all circles
 * 
 */

public class SKCircle {

    /**
     * no. of points representing the circle
     */
    private int numberOfPoints;

    /**
     * center of the circle
     */
    private SKPosition circleCenter;

    /**
     * radius of the circle
     */
    private float radius;

    /**
     * array specifying the color of the circle, must contain 4 elements in [0,1] range (RGBA)
     */
    private float[] color;

    /**
     * indicates if the masked object is applied or not
     */
    private boolean withMask = false;

    /**
     * indicates the circle's outline color
     */
    private float outlineColor[];

    /**
     * indicates the the size of the circle's outline
     */
    private int outlineSize;

    /**
     * defines how many points on the boundary for dotted effect are solid
     */
    private int outlineDottedPixelsSolid;

    /**
     * defines how many points on the boundary for dotted effect are skipped
     */
    private int outlineDottedPixelsSkip;

    /**
     * Modulates the depth (or importance) of the object when masked by another object (e.g. zooms the object by specified value).
     */
    private float maskedObjectScale;

    /**
     * @return the radius of the circle
     */
    public float getRadius() {
        return radius;
    }

    /**
     * @param radius
     */
    public void setRadius(float radius) {
        this.radius = radius;
    }

    /**
     * @return the color of the circle specified by in [0-1] range (RGBA)
     */
    public float[] getColor() {
        // Returns the stored array itself. setColor copies on the way in but not on the way out,
        // so writing to this array changes the circle.
        return color;
    }

    /**
     * sets the given color
     * 
     * @param color
     *            - RGBA format
     */
    public void setColor(float[] color) {
        // A null color is ignored and the previous color kept. The length is not checked, so an
        // array with other than 4 elements is stored as is.
        if (color != null) {
            this.color = Arrays.copyOf(color, color.length);
        }
    }

    /**
     * @return the outlineColor
     */
    public float[] getOutlineColor() {
        // Returns the stored array itself, not a copy.
        return outlineColor;
    }

    /**
     * sets the outline color
     * 
     * @param outlineColor
     *            - RGBA format
     */
    public void setOutlineColor(float[] outlineColor) {
        // A null outline color is ignored and the previous one kept. The length is not checked.
        if (outlineColor != null) {
            this.outlineColor = Arrays.copyOf(outlineColor, outlineColor.length);
        }
    }

    /**
     * @return the outlineSize
     */
    public int getOutlineSize() {
        return outlineSize;
    }

    /**
     * @param outlineSize
     *            the outlineSize to set
     */
    public void setOutlineSize(int outlineSize) {
        this.outlineSize = outlineSize;
    }

    /**
     * @return the numberOfPoints
     */
    public int getNumberOfPoints() {
        return numberOfPoints;
    }

    /**
     * @param numberOfPoints
     *            the numberOfPoints to set
     */
    public void setNumberOfPoints(int numberOfPoints) {
        this.numberOfPoints = numberOfPoints;
    }

    /**
     * @return the outlineDottedPixelsSolid
     */
    public int getOutlineDottedPixelsSolid() {
        return outlineDottedPixelsSolid;
    }

    /**
     * @param outlineDottedPixelsSolid
     *            the outlineDottedPixelsSolid to set
     */
    public void setOutlineDottedPixelsSolid(int outlineDottedPixelsSolid) {
        this.outlineDottedPixelsSolid = outlineDottedPixelsSolid;
    }

    /**
     * @return the outlineDottedPixelsSkip
     */
    public int getOutlineDottedPixelsSkip() {
        return outlineDottedPixelsSkip;
    }

    /**
     * @param outlineDottedPixelsSkip
     *            the outlineDottedPixelsSkip to set
     */
    public void setOutlineDottedPixelsSkip(int outlineDottedPixelsSkip) {
        this.outlineDottedPixelsSkip = outlineDottedPixelsSkip;
    }

    /**
     * @return the circleCenter
     */
    public SKPosition getCircleCenter() {
        return circleCenter;
    }

    /**
     * @return withMask flag for the circle
     */
    public boolean isWithMask() {
        return withMask;
    }

    /**
     * @return modulates the depth of the circle
     */
    public float getMaskedObjectScale() {
        return maskedObjectScale;
    }

    /**
     * sets the masked object scale and enables the mask
     * 
     * @param maskedObjectScale
     *            the value that modulates the depth of the circle
     */
    public void setMaskedObjectScale(float maskedObjectScale) {
        // Any call turns the mask on, including a scale of 0. Nothing in this class turns withMask
        // back off.
        withMask = true;
        this.maskedObjectScale = maskedObjectScale;
    }

    /**
     * @param circleCenter
     *            the circleCenter to set
     */
    public void setCircleCenter(SKPosition circleCenter) {
        // The position is kept by reference, not copied.
        this.circleCenter = circleCenter;
    }
}
