package com.zentatec.ngx.routing;

import com.zentatec.ngx.SKPosition;

import java.util.Arrays;
import java.util.List;

/**
 * Contains data required for route calculation:
 * <ul>
 * <li>Start and destination coordinates.</li>
 * <li>The route mode (car shortest, car fastest, bicycle, etc).</li>
 * <li>Whether to avoid certain kinds of roads (toll roads, highways, etc).</li>
 * <li>The number of desired routes.</li>
 * <li>The width of the area for which map data is needed (in meters).</li>
 * </ul>
 * <br>
 * Once the object is properly created and initialized, it can be passed on to
 * {@link SKRouteManager#calculateRoute(SKRoute)}.<br>
 * <br>
 * The different route modes provide different ways of navigation:
 * <p>
 * {@link #SKROUTE_PEDESTRIAN} - if the user is on foot and prefers using the
 * sidewalks.
 * </p>
 * <p>
 * {@link #SKROUTE_CAR_SHORTEST} - in case the user prefers a shorter but
 * potentially slower way of going to the destination by car.
 * </p>
 * <p>
 * {@link #SKROUTE_CAR_FASTEST} - if the user chooses the fastest way of going
 * to the destination, taking into account the speed limits.
 * </p>
 * <p>
 * {@link #SKROUTE_EFFICIENT} - if the user chooses an algorithm adjusted for
 * heavy trucks.
 * </p>
 * <p>
 * {@link #SKROUTE_BICYCLE_FASTEST} - if the user is on a bicycle.
 * </p>
 * <p>
 * {@link #SKROUTE_BICYCLE_SHORTEST} - if the user is on a bicycle and chooses a
 * shorter path to the destination.
 * </p>
 * <p>
 * {@link #SKROUTE_BICYCLE_QUIETEST} - if the user prefers roads with less
 * traffic.
 * </p>
 * <br>
 */
public class SKRoute {

    /**
     * The default value for the width of the area for which map data is needed
     * (in meters).
     */
    private static final int ROUTE_CORRIDOR_WIDTH_IN_METERS_DEF_VALUE = 2000;

    /**
     * The shortest route to the destination for car.
     */
    public static final byte SKROUTE_CAR_SHORTEST = 0;

    /**
     * The fastest route to the destination for car.
     */
    public static final byte SKROUTE_CAR_FASTEST = 1;

    /**
     * The fastest route to the destination for heavy trucks.
     */
    public static final byte SKROUTE_EFFICIENT = 2;

    /**
     * The fastest route to the destination for pedestrian.
     */
    public static final byte SKROUTE_PEDESTRIAN = 3;

    /**
     * The fastest route to the destination for bicycle.
     */
    public static final byte SKROUTE_BICYCLE_FASTEST = 4;

    /**
     * The shortest route to the destination for bicycle.
     */
    public static final byte SKROUTE_BICYCLE_SHORTEST = 5;

    /**
     * The quietest route to the destination for bicycle.
     */
    public static final byte SKROUTE_BICYCLE_QUIETEST = 6;

    /**
     * Constant for online connection of the route to the destination.
     */
    public static final byte SKROUTE_CONNECTION_ONLINE = 0;

    /**
     * Constant for offline connection of the route to the destination.
     */
    public static final byte SKROUTE_CONNECTION_OFFLINE = 1;

    /**
     * Constant for hybrid connection of the route to the destination.
     */
    public static final byte SKROUTE_CONNECTION_HYBRID = 2;

    /**
     * Array containing the calculation modes of the alternative routes.
     */
    private byte[] routeModesForAlternates;

    /**
     * The desired number of routes.
     */
    private int noOfRoutes = 1;

    /**
     * The start coordinates of the route.
     */
    private SKPosition startCoordinate = new SKPosition(0, 0);

    /**
     * The via points to help route traversal.
     */
    private List<SKPosition> viaPoints;

    /**
     * The destination coordinates of the route.
     */
    private SKPosition destinationCoordinate = new SKPosition(0, 0);

    /**
     * The mode the route will be calculated.
     */
    private byte routeMode = SKROUTE_CAR_FASTEST;

    /**
     * The route connection mode (online, offline or hybrid).
     */
    private byte routeConnectionMode = SKROUTE_CONNECTION_HYBRID;

    /**
     * The width of the area for which map data is needed (in meters).
     */
    private int routeCorridorWidthInMeters = ROUTE_CORRIDOR_WIDTH_IN_METERS_DEF_VALUE;

    /**
     * A boolean that stores the information if the corridor should be
     * downloaded before route calculation.
     */
    private boolean downloadRouteCorridor = true;

    /**
     * Boolean that stores the information the route calculation should wait for
     * the corridor to be downloaded.
     */
    private boolean waitForCorridorDownload = false;

    /**
     * The boolean informs whether or no the destination has a point associated
     * with it.
     */
    private boolean destinationIsPoint = true;

    /**
     * Parameter that tells the router if it should avoid or not toll roads in
     * the route calculation.
     */
    private boolean tollRoadsAvoided = false;

    /**
     * Parameter that tells the router if it should avoid or not high ways in
     * the route calculation.
     */
    private boolean highWaysAvoided = false;

    /**
     * Parameter that tells the router if it should avoid or not transport
     * through ferries in the route calculation.
     */
    private boolean avoidFerries = false;

    /**
     * Parameter that tells the router if it should get country codes or not.
     */
    private boolean countryCodesReturned = false;

    /**
     * Parameter that tells the router if an extended information is necessary.
     */
    private boolean extendedPointsReturned = false;

    /**
     * Parameter that tells the router if it should use road slopes in the route
     * calculation.
     */
    private boolean useRoadSlopes = false;

    /**
     * Constructor.
     */
    public SKRoute() {
        // Repeats the field default, so a new request asks for exactly one route until
        // setNoOfRoutes changes it.
        noOfRoutes = 1;
    }

    /**
     * Gets the destination coordinates of the route.
     *
     * @return the destination coordinates of the route.
     */
    public SKPosition getDestinationCoordinate() {
        // Returns the stored object itself; it is (0, 0) until setDestinationCoordinate is called.
        return destinationCoordinate;
    }

    /**
     * Gets whether or not the destination has a point associated with it.
     *
     * @return <code>true</code> if the destination has a point associated with
     * it, <code>false</code> - otherwise.
     */
    public boolean getDestinationIsPoint() {
        return destinationIsPoint;
    }

    /**
     * Gets whether or not the corridor is to be downloaded.
     * <p>
     * <b>Note</b>: if using online route calculation, it's important that
     * {@code downloadRouteCorridor} is set to {@code true} before a route
     * calculation is made.
     * </p>
     *
     * @return <code>true</code> if will download, <code>false</code> -
     * otherwise.
     */
    public boolean getDownloadRouteCorridor() {
        return downloadRouteCorridor;
    }

    /**
     * Gets the desired number of routes.
     *
     * @return the desired number of routes.
     */
    public int getNoOfRoutes() {
        return noOfRoutes;
    }

    /**
     * Gets the route connection mode (online, offline or hybrid).
     *
     * @return the route connection mode.
     */
    public byte getRouteConnectionMode() {
        return routeConnectionMode;
    }

    /**
     * Gets the width of the area for which map data is needed, in meters.
     *
     * @return the width of the route corridor, in meters.
     */
    public int getRouteCorridorWidthInMeters() {
        return routeCorridorWidthInMeters;
    }

    /**
     * Gets the mode the route is computed.
     *
     * @return the mode the route is computed.
     */
    public byte getRouteMode() {
        return routeMode;
    }

    /**
     * Gets the possible calculation mode of the alternative routes.
     *
     * @return the possible calculation mode of the alternative routes.
     */
    public byte[] getRouteModesForAlternates() {
        // Returns the stored array itself, not a copy; changes made to it by the caller reach this
        // request.
        return routeModesForAlternates;
    }

    /**
     * Gets the start coordinates of the route.
     *
     * @return the start coordinates of the route.
     */
    public SKPosition getStartCoordinate() {
        // Returns the stored object itself; it is (0, 0) until setStartCoordinate is called.
        return startCoordinate;
    }

    /**
     * Gets the via points to help route traversal.
     *
     * @return the via points to help route traversal.
     */
    public List<SKPosition> getViaPoints() {
        // Null by default. calculateRoute then sends no via point arrays at all.
        return viaPoints;
    }

    /**
     * Indicates if the route calculation has to avoid ferries or not.
     *
     * @return <code>true</code> if the route calculation has to avoid ferries,
     * <code>false</code> - otherwise.
     */
    public boolean isAvoidFerries() {
        return avoidFerries;
    }

    /**
     * Indicates if the route calculation must return the country codes or not.
     *
     * @return <code>true</code> if the route calculation must return the
     * country codes, <code>false</code> - otherwise.
     */
    public boolean isCountryCodesReturned() {
        return countryCodesReturned;
    }

    /**
     * Indicates if the extended information of a point is necessary or not.
     *
     * @return <code>true</code> if the extended information of a point is
     * necessary, <code>false</code> - otherwise.
     */
    public boolean isExtendedPointsReturned() {
        return extendedPointsReturned;
    }

    /**
     * Indicates if the route calculation has to avoid high ways or not.
     *
     * @return <code>true</code> if the route calculation has to avoid high
     * ways, <code>false</code> - otherwise.
     */
    public boolean isHighWaysAvoided() {
        return highWaysAvoided;
    }

    /**
     * Indicates if the route calculation has to avoid toll roads or not.
     *
     * @return <code>true</code> if the route calculation has to avoid toll
     * roads, <code>false</code> - otherwise.
     */
    public boolean isTollRoadsAvoided() {
        return tollRoadsAvoided;
    }

    /**
     * Indicates if the route calculation uses the road slopes.
     *
     * @return <code>true</code> if the route calculation has to use road slopes,
     * <code>false</code> - otherwise.
     */
    public boolean isUseRoadSlopes() {
        return useRoadSlopes;
    }

    /**
     * Indicates if the application has to wait for the route corridor to be
     * downloaded after the route calculation.
     *
     * @return <code>true</code> if the application has to wait for the route
     * corridor to be downloaded, <code>false</code> - otherwise.
     */
    public boolean isWaitForCorridorDownload() {
        return waitForCorridorDownload;
    }

    /**
     * Set the value for the property that tells the router if it should avoid
     * or not transport through ferries in the route calculation.
     *
     * @param avoidFerries <code>true</code> if the route calculation has to
     *                     avoid ferries, <code>false</code> - otherwise.
     */
    public void setAvoidFerries(boolean avoidFerries) {
        this.avoidFerries = avoidFerries;
    }

    /**
     * Set the value for the property the route calculation will return the
     * country codes.
     *
     * @param countryCodesReturned <code>true</code> if the route calculation
     *                             should return the country codes, <code>false</code> - otherwise.
     */
    public void setCountryCodesReturned(boolean countryCodesReturned) {
        this.countryCodesReturned = countryCodesReturned;
    }

    /**
     * Sets the coordinates of the destination of the route.
     *
     * @param destinationCoordinate the coordinates of the destination of the route.
     */
    public void setDestinationCoordinate(SKPosition destinationCoordinate) {
        // Must not be null by the time calculateRoute runs, which reads its longitude and latitude
        // directly. toString also dereferences it.
        this.destinationCoordinate = destinationCoordinate;
    }

    /**
     * Set the value for the property that tells the router if the destination
     * has a point associated with it.
     *
     * @param destinationIsPoint <code>true</code> if the destination has a point associate
     *                           according to the provided coordinates, <code>false</code> - otherwise.
     */
    public void setDestinationIsPoint(boolean destinationIsPoint) {
        this.destinationIsPoint = destinationIsPoint;
    }

    /**
     * Set the value for the property that tells the router if the corridor
     * should be downloaded before route calculation.
     * <p>
     * <b>Note</b>: Set to <code>true</code> if using server-like route
     * calculation.
     * </p>
     *
     * @param downloadRouteCorridor <code>true</code> if the corridor should be downloaded
     *                              before route calculation, <code>false</code> - otherwise.
     */
    public void setDownloadRouteCorridor(boolean downloadRouteCorridor) {
        this.downloadRouteCorridor = downloadRouteCorridor;
    }

    /**
     * Set the value for the property that tells the router if the route
     * calculation should return incline and surface type data.
     *
     * @param extendedPointsReturned <code>true</code> if the extended information should be returned,
     *                               <code>false</code> - otherwise.
     */
    public void setExtendedPointsReturned(boolean extendedPointsReturned) {
        this.extendedPointsReturned = extendedPointsReturned;
    }

    /**
     * Set the value for the property that tells the router if it should avoid
     * or not the use of high ways in the route calculation.
     *
     * @param highWaysAvoided <code>true</code> if the route calculation has to avoid high
     *                        ways, <code>false</code> - otherwise.
     */
    public void setHighWaysAvoided(boolean highWaysAvoided) {
        this.highWaysAvoided = highWaysAvoided;
    }

    /**
     * Sets the number of routes required by the user.
     *
     * @param noOfRoutes the number of routes required by the user.
     */
    public void setNoOfRoutes(int noOfRoutes) {
        // No range check. Only the single-mode path in calculateRoute passes this count on; with
        // alternate modes set, it is not sent.
        this.noOfRoutes = noOfRoutes;
    }

    /**
     * Sets the connection mode (online, offline or hybrid) of the route.
     * <p>
     * <b>Note</b>: For client-like routing (boolean
     * {@link #setDownloadRouteCorridor(boolean)} has to be true), use
     * {@link #SKROUTE_CONNECTION_HYBRID} or {@link #SKROUTE_CONNECTION_OFFLINE}
     * .
     * </p>
     *
     * @param routeConnectionMode the connection mode (online, offline or hybrid) of the
     *                            route.
     */
    public void setRouteConnectionMode(byte routeConnectionMode) {
        // Expected to be one of the SKROUTE_CONNECTION_* values 0 to 2. These overlap numerically
        // with the first three route modes and are also bytes, so passing a route mode here
        // compiles without complaint.
        this.routeConnectionMode = routeConnectionMode;
    }

    /**
     * Set the value for the property that tells the width of the area for which
     * map data is needed, in meters.
     *
     * @param routeCorridorWidthInMeters the width of the area for which for which map data is
     *                                   needed, in meters.
     */
    public void setRouteCorridorWidthInMeters(int routeCorridorWidthInMeters) {
        // No range check; the value is sent as meters. The default is 2000.
        this.routeCorridorWidthInMeters = routeCorridorWidthInMeters;
    }

    /**
     * Sets the setting of route calculation.
     *
     * @param routeMode the setting of route compute.
     */
    public void setRouteMode(byte routeMode) {
        // Expected to be one of the SKROUTE_* mode constants 0 to 6; the value is not checked. It
        // is sent on both calculation paths, alongside the alternate modes when those are set.
        this.routeMode = routeMode;
    }

    /**
     * Sets the possible calculation modes of the alternative routes.
     *
     * @param routeModesForAlternates the possible calculation modes of the alternative routes.
     */
    public void setRouteModesForAlternates(byte[] routeModesForAlternates) {
        // A null argument is ignored and keeps any modes stored earlier. Because calculateRoute
        // takes the multi-mode path whenever this array is non-null, once set it stays in effect
        // for this object.
        if (routeModesForAlternates != null) {
            // Copied, so later changes to the caller's array do not alter the request. An empty
            // array is stored as non-null and still selects the multi-mode path.
            this.routeModesForAlternates = Arrays.copyOf(routeModesForAlternates, routeModesForAlternates.length);
        }
    }

    /**
     * Sets the start coordinates of the route.
     *
     * @param startCoordinate the start coordinates of the route.
     */
    public void setStartCoordinate(SKPosition startCoordinate) {
        // Must not be null by the time calculateRoute runs, which reads its longitude and latitude
        // directly. toString also dereferences it.
        this.startCoordinate = startCoordinate;
    }

    /**
     * Set the value for the property that tells the router if it should avoid
     * or not toll roads in the route calculation.
     *
     * @param tollRoadsAvoided <code>true</code> if the route calculation has to avoid toll
     *                         roads, <code>false</code> - otherwise.
     */
    public void setTollRoadsAvoided(boolean tollRoadsAvoided) {
        this.tollRoadsAvoided = tollRoadsAvoided;
    }

    /**
     * Sets the use of road slopes in the route calculation.
     *
     * @param useRoadSlopes <code>true</code> - to use the road slopes,
     *                      <code>false</code> - otherwise.
     */
    public void setUseRoadSlopes(boolean useRoadSlopes) {
        // Only the single-mode path in calculateRoute sends this flag; with alternate modes set,
        // it is not passed on.
        this.useRoadSlopes = useRoadSlopes;
    }

    /**
     * Set the list of via points to help route traversal.
     *
     * @param viaPoints the list of via points.
     */
    public void setViaPoints(List<SKPosition> viaPoints) {
        // The list is kept by reference and read only when calculateRoute runs, so edits made
        // before that call are included. The order of the list is the order of the via arrays
        // sent.
        this.viaPoints = viaPoints;
    }

    /**
     * Set the value for the property that tells the router if it should wait
     * for the route corridor to be downloaded after the route calculation.
     *
     * @param waitForCorridorDownload <code>true</code> if the application has to wait for the
     *                                route corridor to be downloaded, <code>false</code> -
     *                                otherwise.
     */
    public void setWaitForCorridorDownload(boolean waitForCorridorDownload) {
        this.waitForCorridorDownload = waitForCorridorDownload;
    }

    @Override
    public String toString() {
        // The summary leaves out via points, alternate modes, route count, corridor width and the
        // ferry flag. A null start or destination throws here.
        String startPoint = "startPoint =" + startCoordinate.toString();
        String endPinPoint = " destinationPoint=" + destinationCoordinate.toString();
        String routemode = " routeMode=" + routeMode;
        String routeConnectionMode = " routeConnectionMode=" + this.routeConnectionMode;
        String avoidTollRoads = " avoidTollRoads=" + tollRoadsAvoided;
        String avoidHighways = " avoidHighways=" + highWaysAvoided;
        String useRoadSlopes = " useRoadSlopes=" + this.useRoadSlopes;
        String downloadRouteCorridor = " DownloadRouteCorridor=" + this.downloadRouteCorridor;
        String waitForRouteCorridor = " WaitForRouteCorridor=" + waitForCorridorDownload;
        String countryCodesReturned = " countryCodesReturned=" + this.countryCodesReturned;
        String extendedPointsReturned = " EntendedPointsReturned=" + this.extendedPointsReturned;
        return "[" + startPoint + endPinPoint + routemode + routeConnectionMode + avoidTollRoads + avoidHighways + useRoadSlopes + downloadRouteCorridor + waitForRouteCorridor + countryCodesReturned + extendedPointsReturned
                + "]";
    }
}
