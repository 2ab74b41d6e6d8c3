package com.zentatec.ngx.map;

import com.zentatec.ngx.SKPosition;

import java.util.Arrays;
import java.util.List;

/**
 * Represents common settings that apply to all polygons
 * 
 * 
 */

public class SKPolygon {

    /**
     * Defines the shape of the polygon.
     */
    private List<SKPosition> nodes;

    /**
     * array specifying the color of the polygon, must contain 4 elements in [0,1] range (RGBA)
     */
    private float color[];

    /**
     * array specifying the outline color of the polygon, must contain 4 elements in [0,1] range (RGBA)
     */
    private float outlineColor[];

    /**
     * specifying the outlineSize of the polygon
     */
    private int outlineSize;

    /**
     * defines how many points on the boundary of polygon for dotted effect are solid
     */
    private int outlineDottedPixelsSolid;

    /**
     * defines how many points on the boundary of polygon for dotted effect are skip
     */
    private int outlineDottedPixelsSkip;

    /**
     * Modulates the depth (or importance) of the object when masked by another object (e.g. zooms the object by specified value).
     */
    private float maskedObjectScale;

    /**
     * indicates if the mask is applied or not
     */
    private boolean withMask = false;

    /**
     * @return the nodes of the shape
     */
    public List<SKPosition> getNodes() {
        // Returns the stored list itself, not a copy.
        return nodes;
    }

    /**
     * @param nodes
     */
    public void setNodes(List<SKPosition> nodes) {
        // The list is kept by reference, so later changes to the caller's list also change this
        // polygon.
        this.nodes = nodes;
    }

    /**
     * @return the color of the polygon specified by in [0-1] range (RGBA)
     */
    public float[] getColor() {
        // Returns the stored array. Writing to it changes the polygon, even though setColor copies
        // on the way in.
        return color;
    }

    /**
     * Sets the given color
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
        return outlineColor;
    }

    /**
     * Sets the given outline color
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
     * @return the maskedObjectScale
     */
    public float getMaskedObjectScale() {
        return maskedObjectScale;
    }

    /**
     * sets the masked object scale and enables the mask
     * 
     * @param maskedObjectScale
     *            the value for this mask to be applied
     */
    public void setMaskedObjectScale(float maskedObjectScale) {
        // Any call turns the mask on, including a scale of 0. Nothing in this class turns withMask
        // back off.
        withMask = true;
        this.maskedObjectScale = maskedObjectScale;
    }

    /**
     * @return the value for withMask flag
     */
    public boolean isWithMask() {
        return withMask;
    }
}
