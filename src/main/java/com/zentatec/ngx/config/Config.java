package com.zentatec.ngx.config;

/**
 * common configuration variables
 * 
 */

public class Config {

    /**
     * version file name
     */
    public static final String VERSION_FILE_NAME = "version2_GpsNavAndroidVersion.txt";

    /**
     * url of map chunks
     */
    public static final String MAP_CHUNKS_URL = "http://cache.maps.example/ngxmaps/versioned/";

    /**
     * Framework version string, kept apart from the build and revision numbers held in
     * BUILD_INFORMATION.
     */
    public static final String FRAMEWORK_VERSION = "2.0";

    /**
     * url for folder with wikitravel files
     */
    public static final String WIKI_TRAVEL_URL = "http://travel.maps.example/130625/";

    /**
     * the build information
     */
    public static final String BUILD_INFORMATION = "build no 303,rev no 16848";

}
