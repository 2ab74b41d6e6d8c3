package com.zentatec.forevermapngtrial.model;

import com.zentatec.forevermapngtrial.ui.custom.filter.FilterInterface;

/**
 * A phone book contact with a postal address
 */
public class Contact implements Comparable<Contact>, FilterInterface {

    private String name;

    /**
     * The non-empty address parts (street, city, region, country) joined by commas.
     */
    private String address;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    /**
     * Check if this contact has the same first character with the given one
     * 
     * @param contact
     *            Given contact
     * @return True if the compared contacts have the same first letter, false otherwise
     */
    public boolean sameFirstChar(Contact contact) {
        return Character.toUpperCase(contact.getName().charAt(0)) == Character.toUpperCase(getName().charAt(0));
    }

    @Override
    public int compareTo(Contact another) {
        return name.toUpperCase().compareTo(another.getName().toUpperCase());
    }

    @Override
    public String getFilterName() {
        return name;
    }
}
