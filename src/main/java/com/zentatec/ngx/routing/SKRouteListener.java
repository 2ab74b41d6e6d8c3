package com.zentatec.ngx.routing;

/**
 * This is a callback interface that should be implemented by any object that
 * wants to be informed about route calculation.
 */
public interface SKRouteListener {

    /**
     * Route calculation was successful and route details are available
     * (distance, time or instructions).
     */
    public static final int ROUTE_SUCCESS = 600;

    /**
     * No route was found.
     */
    public static final int ROUTE_NO_RESULTS_FOUND = 601;

    /**
     * Route calculation was not performed, due to start and destination being
     * identical.
     */
    public static final int ROUTE_SAME_START_AND_DESTINATION = 680;

    /**
     * Invalid starting position.
     */
    public static final int ROUTE_INVALID_START = 681;

    /**
     * Invalid destination.
     */
    public static final int ROUTE_INVALID_DESTINATION = 682;

    /**
     * Route cannot be calculated.
     */
    public static final int ROUTE_CANNOT_BE_CALCULATED = 683;

    /**
     * Invalid via point.
     */
    public static final int ROUTE_INVALID_VIA_POINT = 684;

    /**
     * An internal error occurred during route calculation.
     */
    public static final int ROUTE_INTERNAL_ERROR = 690;

    /**
     * Identical alternative route.
     */
    public static final int ROUTE_IDENTICAL_ALTERNATIVE = 907;

    /**
     * The application is offline, online route calculation is not possible.
     */
    public static final int ROUTE_APP_OFFLINE = 909;

    /**
     * Cannot route online without internet connection.
     */
    public static final int ROUTE_INTERNET_IS_TURNED_OFF = 910;

    /**
     * Invoked when a server-like route calculation completes.
     *
     * @param returnStatus - must be one of the possible return statuses.
     */
    void onServerLikeRouteCalculationCompleted(int returnStatus);

    /**
     * Is called when all routes to the destination have been calculated.
     */
    void onAllRoutesCompleted();

    /**
     * Gives the status of the route calculation. It is called for each of the
     * found routes:
     *
     * <ul>
     * <li>first for the current route if the current route status is
     * {@link #ROUTE_SUCCESS}.</li>
     * <li>then for the alternative routes if they have the status
     * {@link #ROUTE_SUCCESS}.</li>
     * <li>finally for alternative routes with a status different than
     * {@link #ROUTE_SUCCESS} .</li>
     * </ul>
     *
     * @param returnCode - result status of the route calculation.
     * @param routeID    - identify the current route.
     * @param routeMode  - the mode used to calculate the route.
     * @param isCurrent  - true if the route is a current route, false if it is an
     *                   alternative route.
     * @param noRoutes   - ignore for client call.
     */
    void onRouteCalculationCompleted(int returnCode, int routeID, int routeMode, boolean isCurrent, int noRoutes);

    /**
     * Called when there is no new information for a specific amount of time
     * (determined by the server) and this can be for internal server
     * processing, or connection problems.
     */
    void onOnlineRouteComputationHanging();
}
