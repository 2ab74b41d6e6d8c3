package com.zentatec.forevermapngtrial.http;

import com.zentatec.forevermapngtrial.config.Config;

/**
 * Holds the addresses of the vendor server requests and the developer key. The callers append
 * their "key=value&..." parameters directly to the base addresses.
 */
public class HTTPRequest {

    /**
     * Sent as app_id with the billing requests
     */
    public static final String APP_ID = Config.APP_NAME;

    /**
     * The developer key of the map library; it is also the first part of the sound and map file
     * host names.
     */
    private static final String DEV_KEY = "YOUR-DEVELOPER-KEY";

    private static final String TOR_URL = "http://" + Config.TOR_PRODUCTION_URL;

    private static HTTPRequest instance;

    /**
     * The language sent with the geocoding requests, null until set
     */
    private String language;

    private HTTPRequest() {
    }

    public static synchronized HTTPRequest getInstance() {
        if (instance == null) {
            instance = new HTTPRequest();
        }
        return instance;
    }

    public String getDevKey() {
        return DEV_KEY;
    }

    /**
     * Sets the language sent with the geocoding requests
     * 
     * @param language
     *            the language code, e.g. "de"
     */
    public void setLocale(String language) {
        this.language = language;
    }

    /**
     * Gets the base address of a request, to which the parameters are appended
     * 
     * @param requestId
     *            1 reverse geocoding, 3 one line geocoding, 6 free map, 7 free map claim, 8 login,
     *            9 route rating, 10 bug report, 11 reported bugs, 12 trial registration, 13 trial
     *            check, 14 account creation, 15 forgotten password
     * @return the base address, or null for an unknown request
     */
    public String getConnectionUrlBase(int requestId) {
        switch (requestId) {
        case 1:
            return TOR_URL + "geocoder/reverse?" + getLanguageParameter();
        case 3:
            return TOR_URL + "geocoder/oneline?" + getLanguageParameter();
        case 6:
            return TOR_URL + "billing/freemap?";
        case 7:
            return TOR_URL + "billing/claim?";
        case 8:
            return TOR_URL + "account/login?";
        case 9:
            return TOR_URL + "rating?";
        case 10:
            return TOR_URL + "bugs/report?";
        case 11:
            return TOR_URL + "bugs/list?";
        case 12:
            return TOR_URL + "billing/trial/register?";
        case 13:
            return TOR_URL + "billing/trial/check?";
        case 14:
            return TOR_URL + "account/create?";
        case 15:
            return TOR_URL + "account/forgot?";
        default:
            return null;
        }
    }

    /**
     * Gets the address of a favourites (CSP) request
     * 
     * @param operation
     *            listBookmarks, createBookmark, updateBookmark or deleteBookmark
     */
    public String getCSPConnectionUrlBase(String operation) {
        return TOR_URL + "csp/" + operation;
    }

    private String getLanguageParameter() {
        return language == null ? "" : "lang=" + language + "&";
    }
}
