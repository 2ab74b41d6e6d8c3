/*
 * Holds compile-time string constants for platform and store identifiers, version and build
 * labels, service endpoints and in-app product codes. Because every field is a static final String
 * initialised with a literal or another constant, Java copies each value into the code that reads
 * it, so changing a value means recompiling those callers too. Several settings come in test,
 * staging and production variants, and BUILD_TYPE names the production variant.
 */
package com.zentatec.forevermapngtrial.config;

/**
 * Holds the application configuration values
 */
public class Config {

    /**
     * Holds the same text as TRIAL_VERSION, so an equals comparison between the two is true.
     */
    public static final String APPLICATION_STATUS = "trial";

    /**
     * Matches GOOGLE_PLATFORM rather than the other platform constant, so equals checks against
     * GOOGLE_PLATFORM succeed.
     */
    public static final String PLATFORM_NAME = "google";
    public static final String GOOGLE_PLATFORM = "google";
    public static final String AMAZON_PLATFORM = "amazon";

    /**
     * Same text as PURCHASE_VERSION.
     */
    public static final String APPLICATION_VERSION_TYPE = "purchase";
    /**
     * Same text as PURCHASABLE_MAP_STATUS, not UNLOCKED_MAP_STATUS.
     */
    public static final String MAP_STATUS = "purchasable";
    public static final String APPLICATION_MARKET_URL = "market://details?id=com.zentatec.forevermap";
    /**
     * Ends in an empty query parameter, so an application id has to be appended before the address
     * is complete.
     */
    public static final String URL_APPLICATION_RATE_MARKET_KINDLE = "http://www.amazon.com/gp/mas/dl/android?p=";
    /**
     * Same pattern as the line above: the prefix ends with "id=" and needs a package name
     * appended.
     */
    public static final String URL_APPLICATION_RATE_MARKET_OTHER = "market://details?id=";
    public static final String APP_NAME = "gps_nav_maps_andrioid";
    public static final String APP_VERSION = "4.1";
    public static final String PHONES_PROJECT = "forevermap2_andr_phones";
    public static final String KINDLE_PROJECT = "forevermap2_kindlefire";
    /**
     * A String, not a boolean, so readers must compare the text or parse it.
     */
    public static final String SHOW_LOGS = "false";
    public static final String DEBUG_VERSION = "debug";

    public static final String GEOCOM_VERSION = "1.0";

    // application stages/versions
    public static final String PAID_VERSION = "paid";
    public static final String TRIAL_VERSION = "trial";
    public static final String PURCHASE_VERSION = "purchase";

    // build type
    public static final String BUILD_TYPE_PRODUCTION = "production";
    public static final String BUILD_TYPE_TEST = "test";
    public static final String BUILD_TYPE_STAGING = "staging";
    /**
     * Set to the production label, chosen from the three build-type constants above it.
     */
    public static final String BUILD_TYPE = BUILD_TYPE_PRODUCTION;

    // map status
    public static final String UNLOCKED_MAP_STATUS = "unlocked";
    public static final String PURCHASABLE_MAP_STATUS = "purchasable";

    // IDEALOG SETTINGS
    public static final String IDEALOG_URL_TEST = "http://labs.mapvendor.example/idealog/v1.2/pub/load/";
    public static final String IDEALOG_URL_PRODUCTION = "http://idealog.mapvendor.example/v1.2/pub/load/";

    // sound files
    public static final String SOUND_FILES_XML_TEST_URL = "http://droid-cf-staging.mapvendor.example/3.0/sound_files/sound_files_android_navigation.xml";
    public static final String DOWNLOAD_SOUND_FILES_TEST_URL = "http://droid-cf-staging.mapvendor.example/3.0/sound_files/";
    public static final String SOUND_FILES_XML_PRODUCTION_URL = "http://droid.mapcdn.example/3.0/sound_files/sound_files_android_navigation.xml";
    public static final String DOWNLOAD_SOUND_FILES_PRODUCTION_URL = "http://droid.mapcdn.example/3.0/sound_files/";

    // speed cameras
    public static final String MOBILE_SPEED_CAMS_URL = "http://data.blitzer.de/output/mobile.php?v=3&key=YOUR_API_KEY";
    /**
     * Ends with a key parameter.
     */
    public static final String REPORT_SPEED_CAMS_URL = "http://direct.blitzer.de/iphone_put.php?key=YOUR_API_KEY";
    /**
     * Ends with "?", so request parameters have to be appended.
     */
    public static final String SPEED_CAM_CONFIRMATION_URL = "http://direct.blitzer.de/confirm.php?";
    public static final String FIX_SPEED_CAMS_URL = "http://blitzer.mapcdn.example/output/static.php?v=4";

    public static final String BLOG_URL = "http://inappnews.mapvendor.example/";

    public static final String CHEAPEST_COUNTRY = "com.sko.shop.mappckg.country_AT";
    public static final String CHEAPEST_CITY = "com.sko.shop.mappckg.city_ATCITY01";

    // maps links
    public static final String ZENTATEC_MAPS_URL = "http://maps.mapvendor.example/?";

    // build information
    public static final String BUILD_INFORMATION = "build no. 505, rev. no. 17818";

    // reset password URLs
    public static final String RESET_PASSWORD_PRODUCTION = "http://www.mapvendor.example/account/forgot-password/__TOKEN__";
    /**
     * Like the other account URLs, the path ends in the literal marker __TOKEN__.
     */
    public static final String RESET_PASSWORD_STAGING = "http://st.www.mapvendor.example/account/forgot-password/__TOKEN__";
    public static final String RESET_PASSWORD_TEST = "http://tst.www.mapvendor.example/account/forgot-password/__TOKEN__";

    // account confirmation URLs
    public static final String REGISTER_URL_PRODUCTION = "http://www.mapvendor.example/account/confirm/client/__TOKEN__";
    public static final String REGISTER_URL_STAGING = "http://st.www.mapvendor.example/account/confirm/client/__TOKEN__";
    public static final String REGISTER_URL_TEST = "http://tst.www.mapvendor.example/account/confirm/client/__TOKEN__";

    // Tor URL
    public static final String TOR_PRODUCTION_URL = "tor.mapvendor.example/tor/";
    /**
     * Unlike most addresses here, the Tor endpoints have no scheme, and the test and staging ones
     * carry explicit ports.
     */
    public static final String TOR_TEST_URL = "tst-tor.mapvendor.example:50080/tor/";
    public static final String TOR_STAGING_URL = "st-tor.mapvendor.example:7070/tor/";
}
