package com.zentatec.ngx.exception;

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
        // Callers recognise this failure by the class name of the cause, so it carries one.
        super(MESSAGE, new SKMapsInitializationException(MESSAGE));
    }

    private SKMapsInitializationException(String message) {
        super(message);
    }

    /**
     * Always returns the fixed message.
     */
    @Override
    public String getMessage() {
        return MESSAGE;
    }
}
