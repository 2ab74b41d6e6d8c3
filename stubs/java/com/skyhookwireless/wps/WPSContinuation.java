package com.skyhookwireless.wps;

/**
 * Stand-in for Skyhook's WPS SDK (com.skyhookwireless.wps): what a callback answers, go on or stop.
 */
public enum WPSContinuation {
    WPS_STOP,
    WPS_CONTINUE
}
