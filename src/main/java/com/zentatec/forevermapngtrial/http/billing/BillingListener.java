package com.zentatec.forevermapngtrial.http.billing;

/**
 * Callbacks of a request to the billing server (see BillingTask). They may come on a background
 * thread.
 */
public interface BillingListener {

    /**
     * The server answered OK.
     * 
     * @param result
     *            the free map code (requests 6 and 7); for the trial check (13) non-null when the
     *            trial has expired; null for the trial registration (12)
     * @param requestType
     *            the request code
     */
    void onResultFound(String result, int requestType);

    /**
     * The server answered that it has no result.
     * 
     * @param requestType
     *            the request code
     */
    void onNoResultFound(int requestType);

    /**
     * The request failed (server error, or no answer after the retries).
     * 
     * @param requestType
     *            the request code
     */
    void onErrorOccured(int requestType);

    /**
     * The item was already bought, or the trial already registered ("starttrialapp").
     * 
     * @param productId
     *            the product already bought
     */
    void userHasAlreadyBoughtThisItem(String productId);
}
