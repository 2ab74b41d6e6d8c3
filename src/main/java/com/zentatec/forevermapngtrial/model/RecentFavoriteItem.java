package com.zentatec.forevermapngtrial.model;

import com.zentatec.forevermapngtrial.ui.custom.filter.FilterInterface;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.TimeZone;

/**
 * Base utility class which provides the user place information
 * 
 */
public class RecentFavoriteItem implements FilterInterface {

    private Place place;

    private long timestamp;

    private int changeType;

    /**
     * This attribute contains the corresponding id for server.
     */
    private int serverId;

    /**
     * Specifies if this item is a favorite
     */
    private boolean isFavorite;

    public static final int CHANGE_TYPE_NONE = 0;

    public static final int CHANGE_TYPE_CREATE = 1;

    public static final int CHANGE_TYPE_DELETE = 2;

    public static final int CHANGE_TYPE_UPDATE = 3;

    public final static Comparator<RecentFavoriteItem> ALPHABETICAL_COMPARATOR = new Comparator<RecentFavoriteItem>() {

        @Override
        public int compare(RecentFavoriteItem lItem, RecentFavoriteItem rItem) {
            // Both displayed names are upper-cased before comparing. Both must be non-null, so
            // each item needs a place.
            return lItem.getName().toUpperCase().compareTo(rItem.getName().toUpperCase());
        }
    };

    /**
     * Compares RecentFavoriteItem objects by distance
     */
    public final static Comparator<RecentFavoriteItem> DISTANCE_COMPARATOR = new Comparator<RecentFavoriteItem>() {

        @Override
        public int compare(RecentFavoriteItem lItem, RecentFavoriteItem rItem) {
            // This compares by sign rather than by an int cast, so distance differences below 1
            // still order items.
            double comparison = lItem.getPlace().getDistance() - rItem.getPlace().getDistance();
            if (comparison > 0) {
                return 1;
            } else if (comparison < 0) {
                return -1;
            } else {
                return 0;
            }
        }
    };

    /**
     * Compares RecentFavoriteItem objects by timestamp
     */
    public final static Comparator<RecentFavoriteItem> CHRONOLOGICAL_COMPARATOR = new Comparator<RecentFavoriteItem>() {

        @Override
        public int compare(RecentFavoriteItem lItem, RecentFavoriteItem rItem) {
            // The order is reversed: the larger timestamp sorts first, so the newest item leads.
            double comparison = lItem.timestamp - rItem.timestamp;
            if (comparison > 0) {
                return -1;
            } else if (comparison < 0) {
                return 1;
            } else {
                return 0;
            }
        }
    };

    public RecentFavoriteItem() {

    }

    /**
     * Creates a RecentFavoriteItem object based on a POI(place)
     * 
     * @param poi
     *            The poi to be added to the list
     * @param isFavorite
     *            Parameter specifying if the new item is favorite
     * @return The created item
     */
    public static RecentFavoriteItem getFromPOI(Place poi, boolean isFavorite) {
        // A new item is marked CHANGE_TYPE_CREATE and stamped with the current time; the place is
        // kept by reference, not copied.
        RecentFavoriteItem item = new RecentFavoriteItem();
        item.place = poi;
        item.changeType = CHANGE_TYPE_CREATE;
        item.isFavorite = isFavorite;
        item.timestamp = System.currentTimeMillis();
        return item;
    }

    public void updateTimestamp() {
        timestamp = System.currentTimeMillis();
    }

    /**
     * Get the detail information concerning this item
     * 
     * @return The address if it exists, or an empty string otherwise
     */
    public String getDetail() {
        // place must be set before this, getName or getFilterName is called.
        return place.getFormattedAddress();
    }

    /**
     * Get the displayed name of the place
     */
    public String getName() {
        return place.getDisplayedName();
    }

    /**
     * Return the timestamp of this item
     * 
     * @return The timestamp value
     */
    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Accepts either milliseconds as a decimal string or text in the form
     * yyyy-MM-dd'T'HH:mm:ss'Z'. A null string, or text matching neither, yields the current time.
     */
    public void setTimestamp(String timestampString) {
        if (timestampString == null) {
            timestamp = System.currentTimeMillis();
        } else {
            try {
                timestamp = Long.parseLong(timestampString);
            } catch (NumberFormatException nfe) {
                // 'Z' is matched as a literal letter, so the formatter is set to UTC explicitly.
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
                try {
                    Date timeStampDate = formatter.parse(timestampString);
                    if (timeStampDate != null) {
                        timestamp = formatter.parse(timestampString).getTime();
                    } else {
                        timestamp = System.currentTimeMillis();
                    }
                } catch (ParseException e) {
                    timestamp = System.currentTimeMillis();
                }
            }
        }
    }

    public Place getPlace() {
        return place;
    }

    public void setPlace(Place place) {
        this.place = place;
    }

    public int getChangeType() {
        return changeType;
    }

    public void setChangeType(int changeType) {
        this.changeType = changeType;
    }

    /**
     * @return the serverId
     */
    public int getServerId() {
        return serverId;
    }

    /**
     * @param serverId
     *            the serverId to set
     */
    public void setServerId(int serverId) {
        this.serverId = serverId;
    }

    /**
     * Returns the value of the isFavorite
     */
    public boolean isFavorite() {
        return isFavorite;
    }

    public void setFavorite(boolean isFavorite) {
        this.isFavorite = isFavorite;
    }

    /**
     * Check if this item has the same first character with the given one
     * 
     * @param item
     *            Given item
     * @return True if the compared items have the same first letter, false otherwise
     */
    public boolean sameFirstChar(RecentFavoriteItem item) {
        // Both displayed names must be non-empty, because an empty one makes charAt(0) throw.
        return Character.toUpperCase(item.getName().charAt(0)) == Character.toUpperCase(getName().charAt(0));
    }

    @Override
    public String getFilterName() {
        return place.getDisplayedName();
    }
}
