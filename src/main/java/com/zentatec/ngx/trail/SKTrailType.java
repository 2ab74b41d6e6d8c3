package com.zentatec.ngx.trail;

import java.util.Arrays;

/**
 * Class describing the type of trail
 * 
 *
 */
public class SKTrailType {

    private float[] color;

    private int size;

    private boolean dotted;

    /**
     * The color array is copied, so later edits to the caller's array do not change this type. A
     * null color leaves the field null.
     */
    public SKTrailType(boolean dotted, float[] color, int size) {
        this.dotted = dotted;
        this.size = size;
        if (color != null) {
            this.color = Arrays.copyOf(color, color.length);
        }
    }

    /**
     * @return the color
     */
    public float[] getColor() {
        // Returns the internal array, so edits to it change this trail type.
        return color;
    }

    /**
     * @return the trail size
     */
    public int getSize() {
        return size;
    }

    /**
     * @return true if the trail type is dotted, otherwise false
     */
    public boolean isDotted() {
        return dotted;
    }

    /**
     * @param color
     *            the color to set
     */
    public void setColor(float[] color) {
        // A null color is ignored and the previous color is kept.
        if (color != null) {
            this.color = Arrays.copyOf(color, color.length);
        }
    }

    /**
     * @param dotted
     *            the dotted to set
     */
    public void setDotted(boolean dotted) {
        this.dotted = dotted;
    }

    /**
     * @param size
     *            the trail size to set
     */
    public void setSize(int size) {
        this.size = size;
    }

    @Override
    public String toString() {
        // Prints only the color components, e.g. {1, 0, 0, 1} gives "[1.0, 0.0, 0.0, 1.0]"; color
        // must be non-null here.
        StringBuilder builder = new StringBuilder();
        builder.append("[");
        String separator = "";
        for (float c : color) {
            builder.append(separator + c);
            separator = ", ";
        }
        builder.append("]");
        return builder.toString();
    }
}
