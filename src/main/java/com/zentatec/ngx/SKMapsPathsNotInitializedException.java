package com.zentatec.ngx;

/**
 * This exception is thrown when a method, that requires SKMapsPath initialization is used without having SKMapsPath initialized first.
 */
public class SKMapsPathsNotInitializedException extends RuntimeException {

    /**
     * Names the three fields to set in SKMapsInitSettings.
     */
    private static final String MESSAGE = "SKMaps paths were not initialized. Set the following in SKMapInitSettings : mapResourcesPath "
                                                          + ",currentMapViewStyle , mapsPath.";
    public SKMapsPathsNotInitializedException() {
        super(MESSAGE);
    }

    /**
     * Always returns the fixed message.
     */
    @Override
    public String getMessage() {
        return MESSAGE;
    }
}
