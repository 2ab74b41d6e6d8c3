package com.zentatec.ngx.traffic;

/**
 * Interface definition for the callback invoked when the traffic information was updated.
 */
public interface SKTrafficListener {

    /**
     * Called when the traffic information was updated
     *
     * @param errorCode the error code reported by the update
     */
    public void onTrafficUpdated(int errorCode);
}
