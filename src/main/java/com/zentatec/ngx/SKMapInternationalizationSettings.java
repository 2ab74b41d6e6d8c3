package com.zentatec.ngx;

/**
 * Class responsible to set internalization settings to the navigation component
 */
public class SKMapInternationalizationSettings {

	/** To be set as primary language by default */
	public static final byte MAP_LANGUAGE_LOCAL = 0;

	/** To be set as primary language programmatically */
	public static final byte MAP_LANGUAGE_EN = 1;

	/** To be set as primary language programmatically */
	public static final byte MAP_LANGUAGE_DE = 2;

	/** To be set as primary language programmatically */
	public static final byte MAP_LANGUAGE_FR = 3;

	/** To be set as primary language programmatically */
	public static final byte MAP_LANGUAGE_IT = 4;

	/** To be set as primary language programmatically */
	public static final byte MAP_LANGUAGE_ES = 5;

	/** To be set as primary language programmatically */
	public static final byte MAP_LANGUAGE_RU = 6;

	/** To be set as primary language programmatically */
	public static final byte MAP_LANGUAGE_TR = 7;

	/** No label to be displayed */
	public static final byte MAP_LANGUAGE_OPTION_NONE = 0;

	/** Display label in local language */
	public static final byte MAP_LANGUAGE_OPTION_LOCAL = 1;

	/** Display label using transliterated name */
	public static final byte MAP_LANGUAGE_OPTION_TRANSLIT = 2;

	/** Display label in the internationalization language */
	public static final byte MAP_LANGUAGE_OPTION_INTL = 3;

	/** Holds the primary language of the map */
	private byte primaryLanguage = MAP_LANGUAGE_LOCAL;

	/** Holds the secondary language of the map */
	private byte fallbackLanguage = MAP_LANGUAGE_LOCAL;

	/** Holds first labels option of the map */
	private byte firstLabelOption = MAP_LANGUAGE_OPTION_INTL;

	/** Holds second labels option of the map */
	private byte secondLabelOption = MAP_LANGUAGE_OPTION_LOCAL;

	/** boolean value for show both labels of the map */
	private boolean showBothLabels = false;

	/** Boolean value for show backup translit of the map */
	private boolean backupTranslit = false;

	/**
	 * Returns the fallback language
	 * 
	 * @return the fallback language used for labels
	 */
	public byte getFallbackLanguage() {
		return fallbackLanguage;
	}

	/**
	 * Returns the first label option
	 * 
	 * @return the first labels option
	 */
	public byte getFirstLabelOption() {
		// Defaults to MAP_LANGUAGE_OPTION_INTL, while the second option defaults to
		// MAP_LANGUAGE_OPTION_LOCAL.
		return firstLabelOption;
	}

	/**
	 * Returns the primary language
	 * 
	 * @return the primary language used for labels
	 */
	public byte getPrimaryLanguage() {
		// Defaults to MAP_LANGUAGE_LOCAL, like the fallback language, so a fresh object asks for
		// local names in both.
		return primaryLanguage;
	}

	/**
	 * Returns the second label option
	 * 
	 * @return the second labels option
	 */
	public byte getSecondLabelOption() {
		return secondLabelOption;
	}

	/**
	 * Returns backupTranslit
	 * 
	 * @return true in case the first one is not existing, the transliterated name will be displayed, otherwise false
	 */
	public boolean isBackupTranslit() {
		return backupTranslit;
	}

	/**
	 * Returns showBothLabels
	 * 
	 * @return true in case the 2 selected labels options will be displayed, otherwise false
	 */
	public boolean isShowBothLabels() {
		return showBothLabels;
	}

	/**
	 * Sets the backupTranslit value
	 * 
	 * @param backupTranslit
	 *            true in case the first one is not existing, transliterated name will be displayed, otherwise false
	 */
	public void setBackupTranslit(boolean backupTranslit) {
		// Only a flag is kept here; the fallback behaviour it selects is applied by the renderer
		// that receives it.
		this.backupTranslit = backupTranslit;
	}

	/**
	 * Set the fallback language
	 * 
	 * @param fallbackLanguage
	 *            the fallback language used for labels
	 */
	public void setFallbackLanguage(byte fallbackLanguage) {
		this.fallbackLanguage = fallbackLanguage;
	}

	/**
	 * Sets the first label option
	 * 
	 * @param firstLabelOption
	 *            the first labels option
	 */
	public void setFirstLabelOption(byte firstLabelOption) {
		// Label option codes reuse the numbers of the language codes. For example, 0 is
		// MAP_LANGUAGE_LOCAL for a language but MAP_LANGUAGE_OPTION_NONE for a label option, so
		// the two constant sets must not be mixed.
		this.firstLabelOption = firstLabelOption;
	}

	/**
	 * Sets the primary language
	 * 
	 * @param primaryLanguage
	 *            the primary language used for labels
	 */
	public void setPrimaryLanguage(byte primaryLanguage) {
		// Stored as given with no range check. The value should be one of the MAP_LANGUAGE_
		// constants, and SKMaps.setMapInternationalization passes it on unchanged.
		this.primaryLanguage = primaryLanguage;
	}

	/**
	 * Sets the second label option
	 * 
	 * @param secondLabelOption
	 *            the second labels option
	 */
	public void setSecondLabelOption(byte secondLabelOption) {
		this.secondLabelOption = secondLabelOption;
	}

	/**
	 * Sets the boolean value for showBothLabels
	 * 
	 * @param showBothLabels
	 *            <code>true</code> in case the 2 selected labels options will be displayed, <code>false</code>
	 *            otherwise
	 */
	public void setShowBothLabels(boolean showBothLabels) {
		// Even when this is false, SKMaps.setMapInternationalization still sends both label
		// options along with this flag.
		this.showBothLabels = showBothLabels;
	}
}
