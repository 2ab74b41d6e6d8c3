package com.zentatec.ngx;

/**
 * This class contains the current version of the server api and the links
 * corresponding to TOR, router and name browser services.
 *
 */
public class SKVersionInformation implements Comparable{

    /**
     * The version of server api
     */
    private int versionNumber;

    /**
     * The minimum revision number
     */
    private int minRevisionNumber;

    /**
     * The name of TOR service provided by the operator online services
     */
    private String torURL;

    /**
     * The router service
     */
    private String routerService;

    /**
     * The router service version
     */
    private String routerVersion;

    /**
     * The name of name browser service provided by the operator online services
     */
    private String nameBrowserService;

    /**
     * The version of name browser service provided by the operator online services
     */
    private String nameBrowserVersion;

    /**
     * Class constructor specifying the information that the instance will contain
     *
     * @param versionNumber server api version
     * @param minRevisionNumber the minimum revision number
     * @param torURL    the name of tor service
     * @param routerService the router service
     * @param routerVersion the router service version
     * @param nameBrowserService the name of name browser service provided by online services
     * @param nameBrowserVersion the version of name browser service provided by online services
     */
    public SKVersionInformation(int versionNumber, int minRevisionNumber, String torURL, String routerService, String routerVersion,
                                String nameBrowserService, String nameBrowserVersion) {
        // Values are stored as given, with no null or range checks.
        this.versionNumber = versionNumber;
        this.minRevisionNumber = minRevisionNumber;
        this.torURL = torURL;
        this.routerService = routerService;
        this.routerVersion = routerVersion;
        this.nameBrowserService = nameBrowserService;
        this.nameBrowserVersion = nameBrowserVersion;
    }

    /**
     * Orders only by versionNumber, so the revision number, URLs and service names play no part.
     * For example, versionNumber 3 against 5 gives -1, and two objects with equal versionNumber
     * give 0 even when every other field differs. Only -1, 0 or 1 is returned. The raw Comparable
     * type means the argument is cast: a null throws NullPointerException, and any other type
     * throws ClassCastException. equals is inherited from Object, so a result of 0 does not make
     * two instances equal.
     */
    @Override
    public int compareTo(Object another) {

        if ( versionNumber == ((SKVersionInformation)another).versionNumber ) return 0;
        else
            if (versionNumber > ((SKVersionInformation)another).versionNumber)  return 1;
            else return -1;
    }

    /**
     * Not used by compareTo.
     */
    public int getMinRevisionNumber() {
        return minRevisionNumber;
    }

    /**
     * Returns the name of name browser service provided by online services
     *
     * @return The name of name browser service provided by online services
     */
    public String getNameBrowserService() {
        return nameBrowserService;
    }

    /**
     * Returns the version of name browser service provided by online services
     *
     * @return The version of name browser service provided by online services
     */
    public String getNameBrowserVersion() {
        return nameBrowserVersion;
    }

    /**
     * Returns the router service
     *
     * @return The router service
     */
    public String getRouterService() {
        return routerService;
    }

    /**
     * Returns the router service version
     *
     * @return The router service version
     */
    public String getRouterVersion() {
        return routerVersion;
    }

    /**
     * Returns the name of TOR service provided by the operator online services
     *
     * @return The name of TOR service provided by the operator online services
     */
    public String getTorURL() {
        return torURL;
    }

    /**
     * Returns the version the server api
     *
     * @return the version the server api
     */
    public int getVersionNumber() {
        return versionNumber;
    }

    /**
     * Changing this value does not affect ordering.
     */
    public void setMinRevisionNumber(int minRevisionNumber) {
        this.minRevisionNumber = minRevisionNumber;
    }
    /**
     * Sets the name of name browser service provided by online services
     *
     * @param nameBrowserService The name of name browser service provided by online services
     */
    public void setNameBrowserService(String nameBrowserService) {
        this.nameBrowserService = nameBrowserService;
    }

    /**
     * Sets the version of name browser service provided by online services
     *
     * @param nameBrowserVersion The version of name browser service provided by online services
     */
    public void setNameBrowserVersion(String nameBrowserVersion) {
        this.nameBrowserVersion = nameBrowserVersion;
    }

    /**
     * Sets the router service
     *
     * @param routerService The router service
     */
    public void setRouterService(String routerService) {
        this.routerService = routerService;
    }

    /**
     * Sets the router service version
     *
     * @param routerVersion The router service version
     */
    public void setRouterVersion(String routerVersion) {
        this.routerVersion = routerVersion;
    }

    /**
     * Sets the name of TOR service provided by the operator online services
     *
     * @param torURL The name of TOR service provided by the operator online services
     */
    public void setTorURL(String torURL) {
        this.torURL = torURL;
    }

    /**
     * Sets the version the server api
     *
     * @param versionNumber The version the server api
     */
    public void setVersionNumber(int versionNumber) {
        // Changing this value changes how the instance sorts against others.
        this.versionNumber = versionNumber;
    }

    @Override
    public String toString() {
        // Lists every field, for logging.
        return "NGVersionInformation [versionNumber=" + versionNumber + ", minRevisionNumber="
                + minRevisionNumber + ", torURL=" + torURL + ", routerService=" + routerService + ", routerVersion="
                + routerVersion + ", nameBrowserService=" + nameBrowserService + ", nameBrowserVersion="
                + nameBrowserVersion + "]";
    }
}
