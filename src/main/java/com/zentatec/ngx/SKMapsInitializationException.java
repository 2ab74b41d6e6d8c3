package com.zentatec.ngx;

/**
 * This exception is thrown when a method, that requires the SKMaps initialization is used without having SKMaps initialized first.
 */
public class SKMapsInitializationException extends RuntimeException {

    /**
     * Names the call that must run before methods that need SKMaps initialized.
     */
    private static final String MESSAGE = "SKMaps was not initialized. In order to initialize it, please call: "
            + "SKMaps.getInstance().initializeSKMaps(mapInitSettings, developerKey)";

    public SKMapsInitializationException() {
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
