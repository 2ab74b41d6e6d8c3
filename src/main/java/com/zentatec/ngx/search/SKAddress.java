/*
 * Holds the nine string parts of an address, each null until a constructor or setter fills it, and
 * lets them travel through Android Parcels. writeToParcel writes the nine parts as strings in one
 * fixed order. CREATOR rebuilds an instance through the private Parcel constructor, which reads
 * them back in that same order.
 */
package com.zentatec.ngx.search;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The address of a place: country, state, city, street and house number, with the other parts
 * the search results and the geocoders fill.
 */
public class SKAddress implements Parcelable {

    /** Every part is null until set. */
    private String countryCode;

    private String countryName;

    private String state;

    private String stateCode;

    private String city;

    private String sublocality;

    private String postalCode;

    private String street;

    /** The house number. */
    private String number;

    /**
     * Leaves all nine parts null, so each getter returns null until its setter is called.
     */
    public SKAddress() {
    }

    /**
     * The parts come in the order of an address search: country code, state, city, street, house
     * number.
     */
    public SKAddress(String countryCode, String state, String city, String street, String number) {
        // countryName, stateCode, sublocality and postalCode stay null here and must be set
        // through their setters.
        this.countryCode = countryCode;
        this.state = state;
        this.city = city;
        this.street = street;
        this.number = number;
    }

    /**
     * Reads the parts in the order writeToParcel writes them.
     */
    private SKAddress(Parcel in) {
        // Parcel.readString returns null for a string written as null, so unset parts stay null
        // after the round trip.
        countryCode = in.readString();
        countryName = in.readString();
        state = in.readString();
        stateCode = in.readString();
        city = in.readString();
        sublocality = in.readString();
        postalCode = in.readString();
        street = in.readString();
        number = in.readString();
    }

    public String getCity() {
        return city;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getCountryName() {
        return countryName;
    }

    public String getNumber() {
        return number;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public String getState() {
        return state;
    }

    public String getStateCode() {
        return stateCode;
    }

    public String getStreet() {
        return street;
    }

    public String getSublocality() {
        return sublocality;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public void setCountryName(String countryName) {
        this.countryName = countryName;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setStateCode(String stateCode) {
        this.stateCode = stateCode;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public void setSublocality(String sublocality) {
        this.sublocality = sublocality;
    }

    @Override
    public int describeContents() {
        // Zero means the parcel holds no file descriptors, since only strings are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // SKAddress(Parcel) reads back in this order.
        dest.writeString(countryCode);
        // A new part must be written and read at the same position in both methods; otherwise
        // every later part would be read into the wrong field.
        dest.writeString(countryName);
        dest.writeString(state);
        dest.writeString(stateCode);
        dest.writeString(city);
        dest.writeString(sublocality);
        dest.writeString(postalCode);
        dest.writeString(street);
        dest.writeString(number);
    }

    /**
     * Android looks up this public static CREATOR field by name to rebuild the address from a
     * Parcel; newArray returns an array of nulls of the given size.
     */
    public static final Parcelable.Creator<SKAddress> CREATOR = new Parcelable.Creator<SKAddress>() {
        @Override
        public SKAddress createFromParcel(Parcel in) {
            return new SKAddress(in);
        }

        @Override
        public SKAddress[] newArray(int size) {
            return new SKAddress[size];
        }
    };

    @Override
    public String toString() {
        // String concatenation prints unset parts as the text null, so an address built with the
        // five-argument constructor shows countryName = null.
        return "[countryCode = " + countryCode + ", countryName = " + countryName + ", state = " + state + ", stateCode = "
                + stateCode + ", city = " + city + ", sublocality = " + sublocality + ", postalCode = " + postalCode
                + ", street = " + street + ", number = " + number + "]";
    }
}
