package com.skyhookwireless.wps;

/**
 * Stand-in for Skyhook's WPS SDK (com.skyhookwireless.wps): the answer to a user registration.
 */
public interface RegistrationCallback {

    void done();

    WPSContinuation handleError(WPSReturnCode error);

    void handleSuccess();
}
