package com.zentatec.forevermapngtrial.model;

import java.util.Comparator;

/**
 * One row of the POI sub-category list: the sub-category id (-1 for "show all"), its icon, name
 * and number of places found, and whether it is one of the top sub-categories.
 */
public class Category {

    private int id;

    /**
     * Drawable resource id of the icon
     */
    private int image;

    private String name;

    private int poisCount;

    private boolean topCategory;

    /**
     * Compares Category objects by name
     */
    public final static Comparator<Category> ALPHABETICAL_COMPARATOR = new Comparator<Category>() {

        @Override
        public int compare(Category lItem, Category rItem) {
            return lItem.getName().toUpperCase().compareTo(rItem.getName().toUpperCase());
        }
    };

    public Category(int id, int image, String name, int poisCount, boolean topCategory) {
        this.id = id;
        this.image = image;
        this.name = name;
        this.poisCount = poisCount;
        this.topCategory = topCategory;
    }

    public int getId() {
        return id;
    }

    public int getImage() {
        return image;
    }

    public String getName() {
        return name;
    }

    public int getPoisCount() {
        return poisCount;
    }

    public boolean isTopCategory() {
        return topCategory;
    }
}
