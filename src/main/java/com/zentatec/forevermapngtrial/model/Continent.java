package com.zentatec.forevermapngtrial.model;

import com.zentatec.forevermapngtrial.ui.custom.filter.FilterInterface;
import com.zentatec.forevermapngtrial.util.ForeverMapUtils;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Model class for continent
 *
 */
public class Continent implements Comparable<Continent>, FilterInterface{

    /**
     * continent names, keyed by language
     */
    private Map<String, String> names;
    /**
     * continent code
     */
    private String code;

    /**
     * continent size
     */
    private float size;
    
    /**
     * continent price depending on the currency
     */
    private String price;
    
    /**
     * Purchase state, stored as an int and read and written through getState and setState.
     */
    private int isPurchased;

    /**
     * parent code
     */
    private String parentCode;

    /**
     * The constructor.
     * 
     * @param name
     *            - the name (not used)
     */
    public Continent(String name) {
        // The name argument is ignored. The names map starts empty, so getName returns null until
        // setName or setNames adds an entry.
        names = new LinkedHashMap<String, String>();
    }

    /**
     * Gets the name in the current language, falling back to English.
     * 
     * @return the name
     */
    public String getName() {
        String language = ForeverMapUtils.getCurrentLocale();
        // Falls back to the "en" entry when the current language has no name or maps to null.
        // Returns null if neither entry exists.
        return names.get(language) == null ? names.get(Locale.ENGLISH.getLanguage()) :  names.get(language);
    }

    /**
     * Sets the name for a certain language.
     * 
     * @param name
     *            the name to be set
     * @param language
     *            the language of the name
     */
    public void setName(String name, String language) {
        names.put(language, name);
    }

    /**
     * Gets the code.
     * 
     * @return the code
     */
    public String getCode() {
        return code;
    }

    /**
     * Sets the code.
     * 
     * @param code
     *            the code to be set
     */
    public void setCode(String code) {
        this.code = code;
    }

    /**
     * Gets the parentCode.
     * 
     * @return the parent code
     */
    public String getParentCode() {
        return parentCode;
    }

    /**
     * Sets the parentCode.
     * 
     * @param parentCode
     *            the parent code to be set
     */
    public void setParentCode(String parentCode) {
        this.parentCode = parentCode;
    }

    /**
     * Gets the names for all languages
     * @return the names
     */
    public Map<String, String> getNames() {
        return names;
    }

    /**
     * Sets the name for all languages.
     * 
     * @param newNames
     *            the names to be set, as "language=name" pairs separated by ";"
     */
    public void setNames(String newNames) {
        // Replaces all existing names rather than merging with them. Example:
        // "en=Europe;de=Europa" gives {en=Europe, de=Europa}; a trailing ";" is dropped by split.
        names = new LinkedHashMap<>();
        String []keyValuePairs = newNames.split(";");
        for(String pair : keyValuePairs){
            // Each pair must contain "=", or newName[1] throws ArrayIndexOutOfBoundsException. In
            // a pair with a second "=", the text after it is dropped.
            String[] newName = pair.split("=");
            names.put(newName[0], newName[1]);
        }
    }

    /**
     * Gets the size.
     * 
     * @return the size
     */
    public float getSize() {
        return size;
    }

    /**
     * Sets the size.
     * 
     * @param size
     *            the size to be set
     */
    public void setSize(float size) {
        this.size = size;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    @Override
    public int compareTo(Continent another) {
        // Case-insensitive order by localized name, lowercased with the default locale. Throws
        // NullPointerException if either name is null.
        return this.getName().toLowerCase().compareTo(another.getName().toLowerCase());
    }

    public boolean sameFirstChar(Continent item) {
        // Unlike compareTo, this check is case-sensitive. It throws on a null or empty name.
        return this.getName().charAt(0) == item.getName().charAt(0);
    }

    @Override
    public String getFilterName() {
        return getName();
    }

    /**
     * Getter for the continent price
     * @return the price of the continent
     */
    public String getPrice() {
        return price;
    }

    /**
     * Setter for the continent price
     * @param price the new continent price 
     */
    public void setPrice(String price) {
        this.price = price;
    }
    
    /**
     * Getter for the continent purchase state
     * @return the purchase state of the continent
     */
    public int getState() {
        return isPurchased;
    }
    
    /**
     * Setter for the continent purchase state
     * @param state the new purchase state of the continent
     */
    public void setState(int state) {
        this.isPurchased = state;
    }
}
