package com.zentatec.ngx.routing;

/**
 * SKJsonRoute object contains a route in JSON format together with the
 * unique id of the route.
 */
public class SKJsonRoute {

    private String routeAsJson;

    // the id for the route. it will be unique in the application
    // context
    private int uniqueId;

    /**
     * Both values are stored as given, with no check; a null JSON string is accepted.
     */
    public SKJsonRoute(String routeAsJson, int uniqueId) {
        this.routeAsJson = routeAsJson;
        this.uniqueId = uniqueId;
    }

    // GETTERS

    /**
     * Gets the JSON string of the route.
     *
     * @return the JSON string of the route.
     */
    public String getRouteAsJson() {
        return routeAsJson;
    }

    /**
     * Gets the unique id for the current route.
     *
     * @return the unique id for the current route.
     */
    public int getUniqueId() {
        return uniqueId;
    }

    // SETTERS

    /**
     * Sets the JSON route answer for the current route.
     *
     * @param routeAsJson the JSON route answer.
     */
    public void setRouteAsJson(String routeAsJson) {
        this.routeAsJson = routeAsJson;
    }

    /**
     * Sets the unique id for the route.
     *
     * @param uniqueId the unique id.
     */
    public void setUniqueId(int uniqueId) {
        this.uniqueId = uniqueId;
    }

    @Override
    public String toString() {
        // Prints the id, " - ", then the JSON; a null JSON prints as "null".
        return uniqueId + " - " + routeAsJson;
    }

}
