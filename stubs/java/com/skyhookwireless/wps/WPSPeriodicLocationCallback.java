package com.skyhookwireless.wps;

/**
 * Stand-in for Skyhook's WPS SDK (com.skyhookwireless.wps): receives the positions of a periodic
 * location request.
 */
public interface WPSPeriodicLocationCallback {

    void done();

    WPSContinuation handleError(WPSReturnCode error);

    WPSContinuation handleWPSPeriodicLocation(WPSLocation location);
}
