package com.skyhookwireless.wps;

/**
 * Stand-in for Skyhook's WPS SDK (com.skyhookwireless.wps): the user name and realm a request is
 * made with.
 */
public class WPSAuthentication {

    private final String username;

    private final String realm;

    public WPSAuthentication(String username, String realm) {
        this.username = username;
        this.realm = realm;
    }
}
