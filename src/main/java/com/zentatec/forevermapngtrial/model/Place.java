package com.zentatec.forevermapngtrial.model;

import android.app.Activity;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.zentatec.forevermapngtrial.R;
import com.zentatec.forevermapngtrial.application.ForeverMapApplication;
import com.zentatec.forevermapngtrial.ui.activity.BaseActivity;
import com.zentatec.forevermapngtrial.ui.custom.filter.FilterInterface;
import com.zentatec.forevermapngtrial.util.GeocoderListener;
import com.zentatec.forevermapngtrial.util.SkbGeocoder;
import com.zentatec.ngx.map.SKPOIData;
import com.zentatec.ngx.search.SKPlace;

import java.util.Comparator;

/**
 * Base data model class which extends SKPlace and contains more information
 * needed by Forever Map
 * 
 */
public class Place extends SKPlace implements Parcelable, Comparable<Place>, FilterInterface {

    /**
     * The zoom level for this place
     */
    private int zoomLevel = 17;

    /**
     * The accuracy level of this place, used when a place is made from a
     * - network position
     * - gps position
     * - extern destination
     * The value is provided from data out of point.
     */
    private int accuracyLevel;

    /**
     * The description corresponding to the accuracy level value
     */
    private String accuracyDescription;

    /**
     * The distance from this place to relative position.
     */
    private double distance;

    /**
     * Additional information for this place; used for the popups.
     */
    private String info;

    /**
     * Specify if the place name was changed.
     */
    private boolean hasChangedName;

    /**
     * The address attached for the externalDestination.
     */
    private String externalAddress;

    /**
     * If this place is the current position.
     */
    private boolean isCurrentPosition;

    /**
     * If this place is made from external contacts intent.
     */
    private boolean isFromExternalContactsIntent;

    /**
     * If this place is from a point in map
     */
    private boolean destinationIsPoint;

    /**
     * Compares two Place objects by distances
     */
    public static final Comparator<Place> DISTANCE_COMPARATOR = new Comparator<Place>() {

        @Override
        public int compare(Place lhs, Place rhs) {
            // This compares by the sign of the difference rather than casting it to int, so
            // distances such as 0.4 and 0.1, whose difference would truncate to 0, still order
            // correctly.
            double comparison = lhs.getDistance() - rhs.getDistance();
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
     * Compares two Place objects by priorities
     */
    public static final Comparator<Place> PRIORITY_COMPARATOR = new Comparator<Place>() {

        @Override
        public int compare(Place firstPlace, Place secondPlace) {
            // Ascending priority: the lower value sorts first.
            return Integer.valueOf(firstPlace.getPriority()).compareTo(secondPlace.getPriority());
        }
    };

    /**
     * Compares two Place objects by names
     */
    public static final Comparator<Place> ALPHABETICAL_COMPARATOR = new Comparator<Place>() {

        @Override
        public int compare(Place firstPlace, Place secondPlace) {
            // The comparison ignores case, and both names must be non-null.
            return firstPlace.getName().compareToIgnoreCase(secondPlace.getName());
        }
    };

    /**
     * Creates a Place object
     */
    public Place() {
        super();
        if (getCategoryID() == -1) {
            // "Other" category is set when categoryID is missing
            setCategoryID(0);
        }
    }

    /**
     * A simple Place object constructor.
     * 
     * @param parcel
     *            The parcel from where this object is created
     */
    public Place(Parcel parcel) {
        // Fields must be read in exactly the order writeToParcel writes them, after the superclass
        // part; a change on one side must be mirrored on the other.
        super(parcel);
        accuracyLevel = parcel.readInt();
        accuracyDescription = parcel.readString();
        distance = parcel.readDouble();
        info = parcel.readString();
        zoomLevel = parcel.readInt();
        // The array holds the three flags written by writeToParcel. Slot 0 carries isPoi(), and
        // only slots 1 and 2 are assigned to fields here.
        boolean[] boolArray = new boolean[3];
        parcel.readBooleanArray(boolArray);
        hasChangedName = boolArray[1];
        destinationIsPoint = boolArray[2];
        externalAddress = parcel.readString();
        isCurrentPosition = parcel.readByte() == 1;
        isFromExternalContactsIntent = parcel.readByte() == 0 ? false : true;
        // This passes the coordinates read by the superclass through this class's setters, so they
        // get the same 8-decimal rounding as values set directly.
        setLatitude(getLatitude());
        setLongitude(getLongitude());
        if (getCategoryID() == -1) {
            // "Other" category is set when categoryID is missing
            setCategoryID(0);
        }
    }

    /**
     * It truncates the fractional part of a double value to the required number of decimals
     * 
     * @param number
     * @param decimals
     * @return
     */
    public static double truncateDecimals(double number, int decimals) {
        // This rounds toward negative infinity, not toward zero: truncateDecimals(3.14159, 2)
        // gives 3.14, while truncateDecimals(-3.141, 2) gives -3.15.
        double multi = Math.pow(10, decimals);
        return Math.floor(multi * number) / multi;
    }

    /**
     * Get a copy of given place
     * 
     * @param place
     *            The given place
     * @return The copy of the place
     */
    public static Place getCopyPlace(Place place) {
        // The copy is made by serializing to JSON and back, so it shares no object with the
        // original and carries only what Gson serializes.
        return Place.getFromPreferenceString(place.toPreferenceString());
    }

    /**
     * Save information about this Place object in preferences
     * 
     * @return The place object as a JSON string
     */
    public String toPreferenceString() {
        Gson gson = new Gson();
        // Gson writes all non-transient fields, including those inherited from SKPlace. Renaming a
        // field changes its key, and strings stored earlier will no longer fill it.
        return gson.toJson(this);
    }

    /**
     * Create a Place object from a JSON string
     * 
     * @return The Place object created from input
     */
    public static Place getFromPreferenceString(String objectString) {
        Gson gson = new Gson();
        // Malformed JSON makes Gson throw a JsonSyntaxException, which is not caught here.
        Place place = gson.fromJson(objectString, Place.class);
        return place;
    }

    public void setHasChangedName(boolean hasChangedName) {
        this.hasChangedName = hasChangedName;
    }

    /**
     * @return the distance
     */
    public double getDistance() {
        return distance;
    }

    /**
     * @param distance
     *            to set
     */
    public void setDistance(double distance) {
        this.distance = distance;
    }

    /**
     * @return the accuracyLevel
     */
    public int getAccuracyLevel() {
        return accuracyLevel;
    }

    /**
     * @param accuracyLevel
     *            to set
     */
    public void setAccuracyLevel(int accuracyLevel) {
        this.accuracyLevel = accuracyLevel;
    }

    /**
     * @return the accuracyDescription
     */
    public String getAccuracyDescription() {
        return accuracyDescription;
    }

    /**
     * @param accuracyDescription
     *            to set
     */
    public void setAccuracyDescription(String accuracyDescription) {
        this.accuracyDescription = accuracyDescription;
    }

    /**
     * @return the info about the place
     */
    public String getInfo() {
        return info;
    }

    /**
     * @param info
     *            to set
     */
    public void setInfo(String info) {
        this.info = info;
    }

    /**
     * @return the variable specifying if the place has a change string
     */
    public boolean hasChangedName() {
        return hasChangedName;
    }

    /**
     * @return the external address
     */
    public String getExternalAddress() {
        return externalAddress;
    }

    /**
     * @param externalAddress
     *            the external address to set
     */
    public void setExternalAddress(String externalAddress) {
        this.externalAddress = externalAddress;
    }

    public boolean isCurrentPosition() {
        return isCurrentPosition;
    }

    /**
     * @param isCurrentPosition
     *            the isCurrentPosition to set
     */
    public void setCurrentPosition(boolean isCurrentPosition) {
        this.isCurrentPosition = isCurrentPosition;
    }

    /**
     * @return the isFromExternalContactsIntent
     */
    public boolean isFromExternalContactsIntent() {
        return isFromExternalContactsIntent;
    }

    /**
     * @param isFromExternalContactsIntent
     *            the isFromExternalContactsIntent to set
     */
    public void setFromExternalContactsIntent(boolean isFromExternalContactsIntent) {
        this.isFromExternalContactsIntent = isFromExternalContactsIntent;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Place [accuracyLevel=").append(accuracyLevel).append(", accuracyDescription=")
                .append(accuracyDescription).append(", distance=").append(distance).append(", type=")
                .append(getCategoryID()).append(", name=").append(getName()).append(", info=").append(info)
                .append(", address=").append(getAddress()).append(", latitude=").append(getLatitude())
                .append(", longitude=").append(getLongitude()).append(", externalAddr=").append(externalAddress)
                .append(", isCurrentPosition=").append(isCurrentPosition).append(", isfromExternalIntent=")
                .append(isFromExternalContactsIntent).append(", isPoi=").append(isPoi()).append(", hasChangedName=")
                .append(hasChangedName).append(", mercatorX=").append(getMercatorX()).append(", mercatorY=")
                .append(getMercatorY()).append(", zoomLevel=").append(zoomLevel).append(", priority=")
                .append(getPriority()).append(", id=").append(getPlaceId()).append(", parentId=")
                .append(getParentId()).append("]");
        return builder.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The superclass part is written first. Every write below must match a read in
        // Place(Parcel), in the same order.
        super.writeToParcel(dest, flags);
        dest.writeInt(accuracyLevel);
        dest.writeString(accuracyDescription);
        dest.writeDouble(distance);
        dest.writeString(info);
        dest.writeInt(zoomLevel);
        // Place(Parcel) reads back an array of exactly this length; keep the three slots in this
        // order.
        dest.writeBooleanArray(new boolean[] { isPoi(), hasChangedName, destinationIsPoint });
        dest.writeString(externalAddress);
        dest.writeByte((byte) (isCurrentPosition ? 1 : 0));
        dest.writeByte((byte) (isFromExternalContactsIntent ? 1 : 0));
    }

    /**
     * Android requires a static field named CREATOR to rebuild Place objects from a Parcel.
     */
    public static final Parcelable.Creator<Place> CREATOR = new Parcelable.Creator<Place>() {
        @Override
        public Place createFromParcel(Parcel in) {
            return new Place(in);
        }

        @Override
        public Place[] newArray(int size) {
            return new Place[size];
        }
    };

    /**
     * Return the displayed name for this place
     * 
     * @return The name of the place
     */
    public String getDisplayedName() {
        String nameToReturn = null;
        // The stored name is shown as is when it is non-empty and the place is a POI, has been
        // renamed, or has an external address. Otherwise a name is built from the address.
        if ((!isPoi() && !hasChangedName() && externalAddress == null) || getName() == null || getName().equals("")) {
            if (getAddress() != null) {
                // display street and number, if street is null, display sublocality,
                // if that is null, display city, if city is null display state,
                // and if state is null display country name
                if (getAddress().getStreet() != null && !getAddress().getStreet().equals("")) {
                    if (getAddress().getNumber() != null && !getAddress().getNumber().equals("")) {
                        // For example, street "Main Street" with number "5" gives "Main Street 5".
                        nameToReturn = getAddress().getStreet() + " " + getAddress().getNumber();
                    } else {
                        nameToReturn = getAddress().getStreet();
                    }
                } else if (getAddress().getSublocality() != null && !getAddress().getSublocality().equals("")) {
                    nameToReturn = getAddress().getSublocality();
                } else if (getAddress().getCity() != null && !getAddress().getCity().equals("")) {
                    nameToReturn = getAddress().getCity();
                } else if (getAddress().getState() != null && !getAddress().getState().equals("")) {
                    nameToReturn = getAddress().getState();
                } else if (getAddress().getCountryName() != null && !getAddress().getCountryName().equals("")) {
                    nameToReturn = getAddress().getCountryName();
                }
            }
            // no usable address part: fall back to the name or the generic position name
            if (nameToReturn == null) {
                // An empty name is still returned here. Only a null name falls back to the string
                // resource, which needs BaseActivity.currentActivity to be set.
                if (getName() != null) {
                    nameToReturn = getName();
                } else {
                    nameToReturn = BaseActivity.currentActivity.getResources().getString(R.string.position_name);
                }
            }
        } else {
            nameToReturn = getName();
        }
        return nameToReturn;
    }

    @Override
    public int compareTo(Place another) {
        // This stays 0 when either displayed name is null, so such a place ties with every other.
        int returnValue = 0;
        if ((getDisplayedName() != null) && (another.getDisplayedName() != null)) {
            try {
                // Names that both parse as numbers compare numerically, so "9" sorts before "10".
                // If either fails to parse, both are compared as lower-case text, where "10" sorts
                // before "9".
                Double compareValue1 = Double.parseDouble(getDisplayedName());
                Double compareValue2 = Double.parseDouble(another.getDisplayedName());
                returnValue = (compareValue1.compareTo(compareValue2));
            } catch (NumberFormatException e) {
                returnValue = getDisplayedName().toLowerCase().compareTo(another.getDisplayedName().toLowerCase());
            }
        }
        return returnValue;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Place) {
            Place cmpPlace = (Place) o;
            // Places are equal when their displayed names match and their Mercator coordinates are
            // exactly equal. This side's displayed name must be non-null.
            return getDisplayedName().equals(cmpPlace.getDisplayedName()) && getMercatorY() == cmpPlace.getMercatorY()
                    && getMercatorX() == cmpPlace.getMercatorX();
        }
        return false;
    }

    /**
     * Check if this place is at the same geographic location with the given place
     * 
     * @param secondPlace
     *            The SKPlace compared with this place
     * @return True if this place is on the same location with the place specified as an argument, false
     *         otherwise
     */
    public boolean isInSameLocation(SKPlace secondPlace) {
        // This compares the Mercator values exactly and ignores names, unlike equals.
        return secondPlace != null && getMercatorX() == secondPlace.getMercatorX()
                && getMercatorY() == secondPlace.getMercatorY();
    }

    /**
     * Returns place address as a string
     */
    public String getFormattedAddress() {
        String returnString = "";
        // In the POI branch, line one is street, number and sublocality, and line two is postal
        // code, city and state. For example, "Main Street", "5", "Old Town", "12345",
        // "Springfield" and "IL" give "Main Street 5 (Old Town)\n12345 Springfield, IL".
        if (isPoi() && getAddress() != null && externalAddress == null) {
            StringBuilder addressBuilder = new StringBuilder();
            boolean isFirstLine = true;
            if (getAddress().getStreet() != null && !getAddress().getStreet().equals("")) {
                isFirstLine = false;
                addressBuilder.append(getAddress().getStreet()).append(" ");
            }
            if (getAddress().getNumber() != null && !getAddress().getNumber().equals("")) {
                isFirstLine = false;
                addressBuilder.append(getAddress().getNumber()).append(" ");
            }
            if (getAddress().getSublocality() != null && !getAddress().getSublocality().equals("")) {
                // The sublocality goes in parentheses only when a street or number precedes it.
                if (isFirstLine) {
                    addressBuilder.append(getAddress().getSublocality());
                } else {
                    addressBuilder.append("(").append(getAddress().getSublocality()).append(")");
                }
            }
            // The line break is added only when line one has text, so a POI with no street part
            // starts on the postal line.
            if (!addressBuilder.toString().equals("")) {
                addressBuilder.append("\n");
            }
            isFirstLine = true;
            if (getAddress().getPostalCode() != null && !getAddress().getPostalCode().equals("")) {
                isFirstLine = false;
                addressBuilder.append(getAddress().getPostalCode());
            }
            if (getAddress().getCity() != null && !getAddress().getCity().equals("")) {
                if (!isFirstLine) {
                    addressBuilder.append(" ");
                }
                isFirstLine = false;
                addressBuilder.append(getAddress().getCity());
            }
            if (getAddress().getState() != null && !getAddress().getState().equals("")) {
                if (!isFirstLine) {
                    addressBuilder.append(", ");
                }
                addressBuilder.append(getAddress().getState());
            }
            // This removes a trailing line break plus any whitespace after it, which is left when
            // line two is empty.
            returnString = addressBuilder.toString().replaceAll("\n(\\s)*$", "");
            if (returnString.trim().equals("")) {
                returnString = "";
            }
        } else if (externalAddress != null && !externalAddress.trim().equals("")) {
            // For an external address, the last comma-separated part becomes line two and all
            // earlier parts form line one, with their commas and spacing kept, so "A, B, C" gives
            // "A, B\nC". Without a comma the whole trimmed text is returned on one line.
            String[] components = externalAddress.split(",");
            returnString = components[components.length - 1].trim();
            if (components.length >= 2) {
                String firstLine = "";
                String separator = "";
                for (int i = 0; i < components.length - 1; i++) {
                    firstLine += separator + components[i];
                    separator = ",";
                }
                returnString = firstLine + "\n" + returnString;
            }
            returnString = returnString.replaceAll("\n(\\s)*$", "");
            if (returnString.trim().equals("")) {
                returnString = "";
            }

        } else if (getAddress() != null) {
            // In the plain address branch the street itself never appears in the text.
            StringBuilder addressBuilder = new StringBuilder();
            if (getAddress().getStreet() != null && !getAddress().getStreet().equals("")) {
                // With a street, there is an optional sublocality line, then postal code and city,
                // with the state in parentheses after either of them. The country is used only
                // when all of these are empty.
                if (getAddress().getSublocality() != null && !getAddress().getSublocality().equals("")) {
                    addressBuilder.append(getAddress().getSublocality()).append("\n");
                }
                boolean isCityOptionalZipcode = false;
                if (getAddress().getPostalCode() != null && !getAddress().getPostalCode().equals("")) {
                    isCityOptionalZipcode = true;
                    addressBuilder.append(getAddress().getPostalCode()).append(" ");
                }
                if (getAddress().getCity() != null && !getAddress().getCity().equals("")) {
                    isCityOptionalZipcode = true;
                    addressBuilder.append(getAddress().getCity()).append(" ");
                }
                if (getAddress().getState() != null && !getAddress().getState().equals("")) {
                    if (isCityOptionalZipcode) {
                        addressBuilder.append("(").append(getAddress().getState()).append(")");
                    } else {
                        addressBuilder.append(getAddress().getState());
                    }
                }
                if (addressBuilder.length() == 0 && getAddress().getCountryName() != null
                        && !getAddress().getCountryName().equals("")) {
                    addressBuilder.append(getAddress().getCountryName());
                }
            } else if (getAddress().getSublocality() != null && !getAddress().getSublocality().equals("")) {
                // Without a street but with a sublocality, postal code and city form line one and
                // the state line two; the sublocality itself is not added.
                if (getAddress().getPostalCode() != null && !getAddress().getPostalCode().equals("")) {
                    addressBuilder.append(getAddress().getPostalCode()).append(" ");
                }
                if (getAddress().getCity() != null && !getAddress().getCity().equals("")) {
                    addressBuilder.append(getAddress().getCity());
                }
                if (!addressBuilder.toString().equals("")) {
                    addressBuilder.append("\n");
                }
                if (getAddress().getState() != null && !getAddress().getState().equals("")) {
                    addressBuilder.append(getAddress().getState());
                }
            } else {
                // When there is neither street nor sublocality, postal code and city form line
                // one, but only when a postal code exists.
                if (getAddress().getPostalCode() != null && !getAddress().getPostalCode().equals("")) {
                    addressBuilder.append(getAddress().getPostalCode()).append(" ");
                    if (getAddress().getCity() != null && !getAddress().getCity().equals("")) {
                        addressBuilder.append(getAddress().getCity()).append("\n");
                    }
                }
                if (getAddress().getCity() != null && !getAddress().getCity().equals("")) {
                    if (getAddress().getState() != null && !getAddress().getState().equals("")) {
                        addressBuilder.append(getAddress().getState());
                    }
                } else {
                    if (getAddress().getState() != null && !getAddress().getState().equals("")) {
                        addressBuilder.append(getAddress().getState());
                    }
                }
            }
            // A trailing break and its whitespace are stripped, and an all-whitespace result
            // becomes empty.
            returnString = addressBuilder.toString().replaceAll("\n(\\s)*$", "");
            if (returnString == null || returnString.trim().equals("")) {
                returnString = "";
            }
        }
        return returnString;
    }

    @Override
    public String getFilterName() {
        return getName();
    }

    public int getZoomLevel() {
        return zoomLevel;
    }

    public void setZoomLevel(int zoomLevel) {
        this.zoomLevel = zoomLevel;
    }

    /**
     * Add mercator coordinates for this Place object
     * 
     * @param app
     *            The application object
     */
    public void addMercatorCoordinates(ForeverMapApplication app) {
        if (app.getMapView() != null) {
            // gpsToMercator takes longitude first. The results are rounded to whole units, so
            // equals and isInSameLocation compare rounded values. Nothing changes when the map
            // view is null.
            double[] mercatorCoords = app.getMapView().gpsToMercator(getLongitude(), getLatitude());
            setMercatorX(Math.round(mercatorCoords[0]));
            setMercatorY(Math.round(mercatorCoords[1]));
        }
    }

    /**
     * Gets the reverse geocoded information for a position from offline maps or online
     * 
     * @param allowTryOnline
     *            Specify if the online data may be used
     */
    public void setReverseGeocodedAddress(final ForeverMapApplication application, final boolean allowTryOnline) {
        // Offline map data is tried first, with the coordinates narrowed to float for this call. A
        // non-null map view is required.
        SKPlace place = application.getMapView().reverseGeocodePosition((float) getLongitude(), (float) getLatitude());
        if (place != null) {
            setAddress(place.getAddress());
        } else if (allowTryOnline) {
            // The online lookup runs only when the offline one returned nothing and allowTryOnline
            // is true. The address is set later, in the listener, not before this method returns;
            // on no result or an error it stays as it was.
            SkbGeocoder skbGeocoder = new SkbGeocoder(BaseActivity.currentActivity, new GeocoderListener() {

                @Override
                public void onNoResultFound() {
                    // when revers geocoder detects nothing, don't set any address
                }

                @Override
                public void onGeoCoderResult(Place... places) {
                    // Only the first result's address is used.
                    if (places != null && places.length > 0 && places[0] != null) {
                        setAddress(places[0].getAddress());
                    }
                }

                @Override
                public void onErrorOccured() {
                    // when an error occurs, don't set any address
                }
            });
            skbGeocoder.getReverseGeocodedPlace(getLatitude(), getLongitude());
        }
    }

    public boolean isDestinationIsPoint() {
        return destinationIsPoint;
    }

    public void setDestinationIsPoint(boolean destinationIsPoint) {
        this.destinationIsPoint = destinationIsPoint;
    }

    public void checkName() {
        // Only a missing or blank name is filled. The resource name is built from the category ID,
        // so category 0 looks up "category_0". getIdentifier returns 0 when no such string exists,
        // and the name then stays unchanged. BaseActivity.currentActivity must be set.
        if (getName() == null || getName().trim().equals("")) {
            ForeverMapApplication fma = ((ForeverMapApplication) BaseActivity.currentActivity.getApplicationContext());
            int strId = fma.getResources().getIdentifier("category_" + Integer.toString(getCategoryID()), "string",
                    fma.getPackageName());
            if (strId != 0) {
                // place name is a category name
                setName(fma.getString(strId));
            }
        }
    }

    /**
     * Sets the latitude
     * 
     * @param latitude
     *            The latitude value to be set
     */
    @Override
    public void setLatitude(double latitude) {
        // Rounds half up to 8 decimals, e.g. 52.123456789 becomes 52.12345679.
        latitude = Math.round(latitude * Math.pow(10, 8)) / Math.pow(10, 8);
        super.setLatitude(latitude);
    }

    /**
     * Sets the longitude
     * 
     * @param longitude
     *            The longitude value to be set
     */
    @Override
    public void setLongitude(double longitude) {
        // Same 8-decimal rounding as setLatitude.
        longitude = Math.round(longitude * Math.pow(10, 8)) / Math.pow(10, 8);
        super.setLongitude(longitude);
    }

    /**
     * Obtains the identifier of a drawable image for a given category
     * 
     * @param category
     *            POI category ID used when requesting the drawable's id
     * @param ctx
     *            The current activity
     * @param onMap
     *            If true return image for right menu
     * @param showRecentImage
     *            If true return image for recent, be it for popup
     * @param popup
     *            If true return image for popup
     * @return The corresponding drawable identifier
     */
    public static int getImageResourceId(int category, Activity ctx, boolean showRecentImage, boolean onMap,
            boolean popup) {
        int imageId;
        SKPOIData poiType = (SKPOIData) ((ForeverMapApplication) ctx.getApplication()).getPOITypesMap().get(category);
        // Categories missing from the POI types map use texture ID 1210.
        if (poiType == null) {
            imageId = 1210;
        } else {
            imageId = ((SKPOIData) ((ForeverMapApplication) ctx.getApplication()).getPOITypesMap().get(category))
                    .getTextureId();
        }
        // The argument order differs from the callee: onMap is passed as isCategoryImage and
        // showRecentImage as isRecent.
        return retrunPlaceImageIdentifier(imageId, ctx, showRecentImage, onMap, popup);
    }

    /**
     * Returns the drawable identifier for the corresponding POI type id
     * 
     * @param poiTypeId
     *            POI type identifier
     * @param ctx
     *            The current activity
     * @param isRecent
     *            True if the item is from recents, false otherwise
     * @param isCategoryImage
     *            True if the image should be for menu items, false if it should be for popups
     * @return The corresponding identifier
     */
    public static int retrunPlaceImageIdentifier(int poiTypeId, Activity ctx, boolean isRecent, boolean isCategoryImage,
            boolean isPopup) {
        StringBuilder categoryImageName = new StringBuilder();
        // IDs above 1000 lose 1000, so 1057 and 57 both name image 57, and 1210 becomes 210.
        if (poiTypeId > 1000) {
            poiTypeId -= 1000;
        }
        // Precedence is category image, then recent, then popup, else black. isPopup only matters
        // when the other two flags are false.
        if (isCategoryImage) {
            categoryImageName.append("icon_cat_").append(poiTypeId);
        } else {
            if (isRecent) {
                categoryImageName.append("poiicons_").append("recent_").append(poiTypeId);
            } else {
                if (isPopup) {
                    categoryImageName.append("poiicons_popup_").append(poiTypeId);
                } else {
                    categoryImageName.append("poiicons_black_").append(poiTypeId);
                }

            }
        }
        int imgId = ctx.getResources().getIdentifier(categoryImageName.toString(), "drawable", ctx.getPackageName());
        // fall back to the generic image when no specific one exists
        if (imgId == 0) {
            // Everything from the first digit onward is replaced with 210, e.g.
            // "poiicons_black_57" becomes "poiicons_black_210". The result is still 0 when that
            // image is also missing.
            String replacedName = categoryImageName.toString().replaceAll("([0-9]).*", Integer.toString(210));
            imgId = ctx.getResources().getIdentifier(replacedName, "drawable", ctx.getPackageName());
        }
        return imgId;
    }

}
