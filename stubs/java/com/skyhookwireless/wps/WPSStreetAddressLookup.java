package com.skyhookwireless.wps;

/**
 * Stand-in for Skyhook's WPS SDK (com.skyhookwireless.wps): whether a street address is looked up
 * with a position. The stand-in looks up none.
 */
public enum WPSStreetAddressLookup {
    WPS_NO_STREET_ADDRESS_LOOKUP
}
