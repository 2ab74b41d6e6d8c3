package com.zentatec.ngx.map;

import java.util.Arrays;

/**
 * For a place type, info about the type itself: name, id, category
 * 
 */
public class SKPOIData {

    /**
     * setNames stores a copy, but getNames returns the stored array itself.
     */
    private String[] names;

    private int typeId;

    private int categoryId;

    private String categoryName;

    // icon texture id
    private int textureId;

    private int priority;

    // the zoom level part of the style id "<typeId>.<zoomLevel>"
    private int zoomLevel;

    public int getCategoryId() {
        return categoryId;
    }

    public String getCategoryName() {
        return categoryName;
    }

    /**
     * Get the names of the place type.
     * 
     * @return the names
     */
    public String[] getNames() {
        // Returns null until setNames has been called with a non-null array.
        return names;
    }

    /**
     * Get the priority of the place type.
     * 
     * @return the priority
     */
    public int getPriority() {
        return priority;
    }

    public int getTextureId() {
        return textureId;
    }

    public int getTypeId() {
        return typeId;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    /**
     * Set the names of the place type; a null array is ignored.
     * 
     * @param newNames
     */
    public void setNames(String[] newNames) {
        // A null array is ignored and the previous names kept.
        if (newNames != null) {
            names = Arrays.copyOf(newNames, newNames.length);
        }
    }

    /**
     * Set the priority of the place type.
     * 
     * @param priority
     */
    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setTextureId(int textureId) {
        this.textureId = textureId;
    }

    public void setTypeId(int typeId) {
        this.typeId = typeId;
    }

    public void setZoomLevel(int zoomLevel) {
        this.zoomLevel = zoomLevel;
    }

    @Override
    public String toString() {
        // Arrays.toString prints "null" when names were never set.
        return "PlaceType [typeId=" + typeId + ", category=" + categoryName + ", categoryId=" + categoryId + ", names=" + Arrays.toString(names)
                + ", textureId=" + textureId + ", priority=" + priority + "]";
    }
}
