package com.zentatec.forevermapngtrial.model;

import com.zentatec.forevermapngtrial.ui.custom.filter.FilterInterface;

/**
 * Class that wraps objects to be displayed in the download fragment
 *
 */
public class DownloadItem implements Comparable<DownloadItem>, FilterInterface{
    
    /** The contained object is a string normal item */
    public static final byte DOWNLOAD_MENU_ITEM = 0;
    /** The resource contained by the download item is downloadable */
    public static final byte DOWNLOAD_MENU_DOWNLOADABLE = 2;
    /** The resource contained by the download item is paused */
    public static final byte DOWNLOAD_MENU_PAUSED = 3;
    /** The resource contained by the download item is installed */
    public static final byte DOWNLOAD_MENU_INSTALLED = 4;
    /** The resource contained by the download item can only be purchased */
    public static final byte DOWNLOAD_MENU_PURCHASABLE = 5;
    /** The contained object is a string header item */
    private static final byte TYPE_STRING = 0;
    /** The contained object is a map */
    private static final byte TYPE_MAP = 2;
    /** The contained object is a continent */
    private static final byte TYPE_CONTINENT = 3;
    /** Holds the object contained by the download item */
    private Object containedObject;
    /** Holds the type of the contained object */
    private byte objectType;
    /** Holds the type of the download item */
    private byte type;

    /**
     * Constructor of the class
     * @param object the object contained in the download item
     * @param downloadType the download item type
     */
    public DownloadItem(Object object, byte downloadType) {
        // Any other object, including null, leaves objectType at its default 0, which equals
        // TYPE_STRING. getName then casts to String: null gives a null name, and any other class
        // throws ClassCastException.
        if(object instanceof DownloadResource) {
            objectType = TYPE_MAP;
        } else if (object instanceof Continent) {
            objectType = TYPE_CONTINENT;
        } else if(object instanceof String) {
            objectType = TYPE_STRING;
        }
        this.containedObject = object;
        // The item type (the DOWNLOAD_MENU_ values) is kept apart from objectType. Their numeric
        // values overlap but are never compared with each other.
        this.type = downloadType;
    }

    /**
     * Getter for the download item name
     * @return the name of the download item
     */
    public String getName() {
        String name = null;
        switch (objectType) {
            case TYPE_STRING :
                name = (String) containedObject;
                break;
            case TYPE_MAP :
                name = ((DownloadResource) containedObject).getName();
                break;
            case TYPE_CONTINENT :
                name = ((Continent) containedObject).getName();
                break;
        }
        return name;
    }

    /**
     * Getter for the download item type
     * @return the type of the download item
     */
    public byte getType() {
        return type;
    }
    
    /**
     * Setter for the download item type
     * @param type the new type of the download item
     */
    public void setType(byte type) {
        this.type = type;
    }
    
    /**
     * Getter for the contained object inside the download item
     * @return the contained object
     */
    public Object getObject() {
        return containedObject;
    }

    /**
     * Case-insensitive order by display name. Throws NullPointerException when either name is
     * null.
     */
    @Override
    public int compareTo(DownloadItem another) {
        return this.getName().toLowerCase().compareTo(another.getName().toLowerCase());
    }

    /**
     * Filtering matches the same display name used for sorting.
     */
    @Override
    public String getFilterName() {
        return getName();
    }
}
