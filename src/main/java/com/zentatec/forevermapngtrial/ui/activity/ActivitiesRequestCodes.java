package com.zentatec.forevermapngtrial.ui.activity;

/**
 * Shared constants for starting activities and passing data between them. The int REQUEST_CODE
 * values go to startActivityForResult and come back in onActivityResult. They are also put under
 * KEY_REQUEST_CODE so the started activity can read which request started it. A result is
 * delivered only for a request code of zero or more. The String constants are intent-extra and
 * bundle keys. The string values, not the constant names, are what is written and read, so sender
 * and receiver must use the same constant. REQUEST_CODE_SHOW_SHOP_HELP is a String key.
 * FLAG_POSITION_ME_MODE is a flag value, not a request code.
 */
public class ActivitiesRequestCodes {

    /**
     * Request code for Wifi.
     */
    public static final int REQUEST_CODE_WIFI = 1;

    /**
     * Request code for a point of interest ( poi ).
     */
    public static final int REQUEST_CODE_POI_DETAIL = 2;

    /**
     * Request code to display the search results from the <code>SearchMapActivity</code>.
     */
    public static final int REQUEST_CODE_DISPLAY_RESULTS = 3;

    /**
     * Request code to display the search results from the <code>ContactSearchActivity</code>.
     */
    public static final int REQUEST_CODE_CONTACT_DISPLAY_RESULTS = 9;

    /**
     * Request code for country select.
     */
    public static final int REQUEST_CODE_COUNTRY_SELECT = 5;

    /**
     * Request code to select position.
     */
    public static final int REQUEST_CODE_SELECT_POSITION = 6;

    /**
     * Request code for free country mode.
     */
    public static final int REQUEST_CODE_FREE_COUNTRY_MODE = 9;

    /**
     * request code to check if free map screen only (free map page of the store ) should be displayed
     */
    public static final int REQUEST_FREE_MAP_SCREEN_ONLY = 12;

    /**
     * Request code to check if purchased countries should be displayed
     */
    public static final int REQUEST_PURCHASED_COUNTRIES = 10;

    /**
     * Request code to check if purchased cities should be displayed
     */
    public static final int REQUEST_PURCHASED_CITIES = 11;


    /**
     * Request code to change the home place.
     */
    public static final int REQUEST_CODE_SELECT_HOME_PLACE = 13;

    /**
     * Request code to change the work place.
     */
    public static final int REQUEST_CODE_SELECT_WORK_PLACE = 14;

    /**
     * Request code to check if downloadSoundFiles should be displayed.
     */
    public static final int REQUEST_CODE_DOWNLOAD_SOUND_FILES = 15;

    /**
     * Request code to check if <code>TripAdviserActivity</code> should be displayed.
     */
    public static final int REQUEST_CODE_TRIPADVISOR_ACTIVITY = 16;

    /**
     * Request code to check if <code>POIDetails</code> should be displayed.
     */
    public static final int REQUEST_CODE_FOURSQUARE_ACTIVITY = 17;

    /**
     * Request code to check if the restaurants/shops help should be displayed.
     */
    public static final String REQUEST_CODE_SHOW_SHOP_HELP = "shopHelp";
    /**
     * Key to indicate the category name of the displayed collection.
     */
    public static final String KEY_ONLINE_SEARCH_CATEGORY_NAME = "tripAdvisorCategoryName";
    /**
     * Key to indicate the activity which have called the <code>GeneralListActivity</code>.
     */
    public static final String KEY_PLACE_ITEM_TYPE = "callingActivity";
    /**
     * Key to store the place id when the activity is killed.
     */
    public static final String KEY_PLACE_ID = "placeId";
    /**
     * Extra key. As with the other keys, its string value is what appears in the intent or bundle,
     * so changing it affects every reader and writer at once.
     */
    public static final String KEY_ONLINE_SEARCH_ACTIVITY = "onlineSearchActivity";
    /**
     * Key for the KEY_MAP_VIEWPORT_CENTER property.
     */
    public static final String KEY_MAP_VIEWPORT_CENTER = "mapViewportCenter";
    /**
     * Key for the <code>GeneralListActivity</code>'s preferences item position in the list.
     */
    public static final String KEY_SCROLL_BAR_POSITION = "scrollBarPosition";
    /**
     * Key for the <code>GeneralListActivity</code>'s title which is displayed in the content.
     */
    public static final String KEY_ACTIVITY_TITLE = "activityTitleKey";
    /**
     * Key to retrieve preference.
     */
    public static final String KEY_PREFERENCE_LIST = "custom";
    /**
     * Key to retrieve custom switch screen state.
     */
    public static final String KEY_CUSTOM_SWITCH_SCREEN = "switchScreen";
    /**
     * Key to retrieve select home flag value.
     */
    public static final String KEY_FLAG = "flag";
    /**
     * Key to retrieve favorite place
     */
    public static final String KEY_FAVORITE_PLACE = "favoritePlace";
    /**
     * Key to keep the request code.
     */
    public static final String KEY_REQUEST_CODE = "requestCode";
    /**
     * Key to keep the array with the table columns.
     */
    public static final String KEY_DATA = "dataArray";
    /**
     * Key to keep the confirmed address element.
     */
    public static final String KEY_CONFIRMED_ADDRESS_ELEMENT = "address";
    /**
     * Key to check if current app life time is the first one.
     */
    public static final String KEY_AT_FIRST_START = "atFirstStart";
    /**
     * Key to check if user was in installed maps activity.
     */
    public static final String KEY_FROM_INSTALLED_MAPS = "from Installed Maps";
    /**
     * Flag to identify me ( position critieria ).
     */
    public static final int FLAG_POSITION_ME_MODE = -1;
    /**
     * Key for the download maps notification.
     */
    public static final String KEY_FROM_DOWNLOAD_NOTIFICATION = "fromDownloadNotification";
    /**
     * Full screen minimal screen size
     */
    public static final double FULL_SCREEN_MINIMAL_SCREENSIZE = 3.85;

}
