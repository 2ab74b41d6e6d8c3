package com.skyhookwireless.wps;

/**
 * Stand-in for Skyhook's WPS SDK (com.skyhookwireless.wps): the error a callback is given.
 */
public enum WPSReturnCode {
    WPS_ERROR_LOCATION_CANNOT_BE_DETERMINED
}
