package com.zentatec.ngx.routing;

import com.zentatec.ngx.MapRenderer;
import com.zentatec.ngx.SKPosition;
import com.zentatec.ngx.map.SKMapSurfaceView;
import com.zentatec.ngx.track.SKPointTypeName;
import com.zentatec.ngx.util.SKDataProcessingUtils;
import com.zentatec.ngx.util.SKLogging;

import java.util.Arrays;
import java.util.List;

/**
 * A class that provides route calculation related operations.
 */
public final class SKRouteManager {
    /**
     * Tag used for logging.
     */
    private static final String TAG = "SKRouteManager";
    /**
     * The reference to the map view.
     */
    private SKMapSurfaceView mapView;

    /**
     * The reference to the map renderer.
     */
    private MapRenderer mapRenderer;

// CONSTRUCTORS

    /**
     * Constructor.
     *
     * @param mapView       the reference to the map view.
     * @param routeListener the listener that handles route events.
     */
    public SKRouteManager(final SKMapSurfaceView mapView, final SKRouteListener routeListener) {
        this.mapView = mapView;
        // Every route call below goes through this renderer instance rather than through the map
        // view.
        this.mapRenderer = MapRenderer.getInstance();
        // The listener is registered on the renderer, not kept by this manager; setRouteListener
        // later overwrites the same slot.
        this.mapRenderer.setRouteListener(routeListener);
    }

// PUBLIC METHODS

    /**
     * Calculates the route based on the specified route settings provided by the
     * {@code route} object.<br>
     * <br>
     * After having calculated one or more routes, the user can retrieve the
     * results through calls to {@link #getNumberOfRoutes()},
     * {@link #getRouteAsJson()}, {@link #getRoutePointsByUniqueId(int)},
     * {@link #getRouteInfo(int)}, {@link #getExtendedRoutePointsByUniqueId(int)}
     * .
     *
     * @param route the route settings that must be computed. Should not be
     *              <code>null</code>.
     */
    public void calculateRoute(SKRoute route) {
        // Runs before the null check, so even a null route marks rerouting as finished.
        mapRenderer.setReroutingFinished();
        if (route != null) {
            // Removes the current and alternative routes and requests a redraw before the new
            // request is sent.
            clearRoutes();
            SKPosition startCoord = route.getStartCoordinate();
            SKPosition endCoord = route.getDestinationCoordinate();
            List<SKPosition> viaCoords = route.getViaPoints();

            double[] longitudes = null;
            double[] latitudes = null;

            // Parallel arrays aligned by index. For example, two via points give length-2 arrays
            // whose [0] entries come from the first point. With no list both arrays stay null; an
            // empty list gives zero-length arrays.
            if (route.getViaPoints() != null) {
                longitudes = new double[viaCoords.size()];
                latitudes = new double[viaCoords.size()];

                int i = 0;
                for (SKPosition viaCoord : viaCoords) {
                    longitudes[i] = viaCoord.getLongitude();
                    latitudes[i] = viaCoord.getLatitude();
                    i++;
                }
            }
            // A non-null alternates array, even an empty one, selects the multi-mode call. That
            // call does not pass the route count or the road-slope flag.
            if (route.getRouteModesForAlternates() == null) {
                // The arguments are positional and give longitude before latitude. Reordering
                // them, or adding a flag, must match the renderer's parameter order exactly.
                mapRenderer.setroute(startCoord.getLongitude(), startCoord.getLatitude(),
                        endCoord.getLongitude(), endCoord.getLatitude(), route.getRouteConnectionMode(),
                        route.getRouteMode(), true, route.getRouteCorridorWidthInMeters(), route.getDownloadRouteCorridor(), route.isWaitForCorridorDownload(),
                        route.getDestinationIsPoint(), route.isTollRoadsAvoided(), route.isHighWaysAvoided(), route.isAvoidFerries(),
                        route.isUseRoadSlopes(), route.getNoOfRoutes(), route.isCountryCodesReturned(), route.isExtendedPointsReturned(),
                        (byte) 0, longitudes, latitudes);
            } else {
                mapRenderer.setroutewithdifferentmodes(startCoord.getLongitude(), startCoord.getLatitude(),
                        endCoord.getLongitude(), endCoord.getLatitude(), route.getRouteConnectionMode(), true, route.getRouteCorridorWidthInMeters(), route.getDownloadRouteCorridor(),
                        route.isWaitForCorridorDownload(), route.getDestinationIsPoint(), route.isTollRoadsAvoided(), route.isHighWaysAvoided(), route.isAvoidFerries(),
                        route.getRouteMode(), route.getRouteModesForAlternates(), route.isCountryCodesReturned(), route.isExtendedPointsReturned(), (byte) 0,
                        longitudes, latitudes);
            }
            // Logged after the request is sent, not after the calculation finishes; results arrive
            // through the listener.
            SKLogging.writeLog(TAG, "MAKE A ROUTE " + route.toString(), SKLogging.LOG_DEBUG);
        }
    }

    /**
     * Calculates a route using an on-board service. It will invoke
     * {@link SKRouteListener#onServerLikeRouteCalculationCompleted(int)} method
     * of the route listener set by {@link #setRouteListener(SKRouteListener)}.
     *
     * @param routeSettingsJson the route setting parameters in JSON format.
     */
    public void calculateRouteByOnboardRequest(String routeSettingsJson) {
        // The result is reported to whichever listener the renderer holds at completion time.
        mapRenderer.setroutebyonboardrequest(routeSettingsJson);
    }

    /**
     * Clears the alternative routes computed previously and leaves the main
     * route.
     */
    public void clearAlternativeRoutes() {
        // true keeps the main route; clearRoutes passes false to remove it as well.
        mapRenderer.clearroutes(true);
        // Redraw so the removed routes disappear from the map.
        mapView.requestRender();
    }

    /**
     * Clears the current route as well as the alternative routes.
     */
    public void clearRoutes() {
        SKLogging.writeLog(TAG, "Clear current route", SKLogging.LOG_DEBUG);
        mapRenderer.clearroutes(false);
        mapView.requestRender();
    }

    /**
     * Gets a list of countries along a route calculated using country codes.
     *
     * @param routeID The ID of the current route.
     * @return the list of country codes
     */
    public List<String> getCountriesTraversedByRouteByUniqueId(int routeID) {
        String[] countryCodes = mapRenderer.getroutebyuniqueidastraversedcountries(routeID);
        // Arrays.asList gives a fixed-size list backed by the array; add or remove throw
        // UnsupportedOperationException.
        return Arrays.asList(countryCodes);
    }

    /**
     * Gets a list of points from the current route with extended information.
     *
     * @param routeID The ID of the current route.
     * @return A list of {@link SKExtendedRoutePosition} points which have
     * extended information. More information about the
     * SKExtendedRoutePosition object are present in its class
     * description.
     */
    public List<SKExtendedRoutePosition> getExtendedRoutePointsByUniqueId(int routeID) {
        SKLogging.writeLog(TAG, "Route with extended points routeID=" + routeID, SKLogging.LOG_DEBUG);
        // Fixed-size list backed by the renderer's array; add or remove throw
        // UnsupportedOperationException.
        return Arrays.asList(mapRenderer.getroutebyuniqueidasextendedpoints(routeID));
    }

    /**
     * Gets the number of routes calculated between source and destination
     * points.
     *
     * @return the number of routes.
     */
    public int getNumberOfRoutes() {
        return mapRenderer.getnumberofroutes();
    }

    /**
     * Gets the response from the online server for a route calculation, with
     * the unique id of the route. The information is in JSON string for easier
     * viewing.
     *
     * @return the route response object with the JSON string containing the
     * route information.
     * @see #setCurrentRoute(int)
     */
    public SKRouteJsonAnswer getRouteAsJson() {
        return mapRenderer.getonboardjsonanswer();
    }

    /**
     * Gets the route information for the current route.
     *
     * @param routeID The ID of the current route.
     * @return the route information.
     */
    public SKRouteInfo getRouteInfo(int routeID) {
        return mapRenderer.getrouteinfo(routeID);
    }

    /**
     * Gets the points of a specified route.
     *
     * @param routeID The ID of the route.
     * @return the list of route points.
     */
    public List<SKPosition> getRoutePointsByUniqueId(int routeID) {
        // Stays null, not an empty list, when the renderer returns no bytes, so callers must check
        // for null.
        List<SKPosition> routePoints = null;
        byte[] routePointsAsBytes = mapRenderer.getroutebyuniqueidasgpspoints(routeID);
        if (routePointsAsBytes != null) {
            routePoints = SKDataProcessingUtils.processRoutePoints(routePointsAsBytes);
        }
        return routePoints;
    }

    /**
     * Informs the engine that the internet connection has changed its status.
     *
     * @param internetOn <code>true</code> if the internet is on, <code>false</code> -
     *                   otherwise.
     */
    public void informAboutInternetStatus(boolean internetOn) {
        mapRenderer.informaboutinternetstatus(internetOn);
    }

    /**
     * Sets a route as current, based on its index. Current route data (waypoints, turn
     * by turn instructions and so on) are automatically parsed.
     *
     * @param routeIndex - route index
     * @return <code>true</code> if the route was successfully assigned as
     * current, <code>false</code> - otherwise.
     */
    public boolean setCurrentRoute(int routeIndex) {
        // The index is the route's position among the calculated routes, not its id; it is
        // converted to an id first.
        int routeId = mapRenderer.getrouteidfromindex(routeIndex);
        return mapRenderer.setcurrentroutebyuniqueid(routeId);
    }

    /**
     * Sets a route as current, based on its id. Current route data (waypoints,
     * turn by turn instructions and so on) are automatically parsed.
     *
     * @param routeID The id of the route.
     * @return <code>true</code> if the route was successfully assigned as
     * current, <code>false</code> - otherwise.
     */
    public boolean setCurrentRouteByUniqueId(int routeID) {
        return mapRenderer.setcurrentroutebyuniqueid(routeID);
    }

    /**
     * Loads the route from a given GPX file path.<br>
     * <br>
     * Set {@code isClosed} value to {@code true} if the navigation between route
     * points should be straight. If {@code isClosed} is {@code false} the route
     * is created normally according to the network of roads.<br>
     * <br>
     * If {@code isReversed} value is {@code true} the navigation starting from
     * the last point of the route.
     *
     * @param gpxFilePath path / name of the GPX file with a route.
     * @param routeID     the id of the route.
     * @param isFirst     true if this is the first route to be computed.
     * @param isClosed    true if the navigation between route points should be straight
     *                    or not.
     * @param isReversed  true if the navigation should start from the last point of the
     *                    route.
     */
    public void setRouteFromGPXFile(String gpxFilePath, int routeID, boolean isFirst, boolean isClosed, boolean isReversed) {
        // Existing routes are cleared first so the loaded route is the only one shown.
        clearRoutes();
        mapRenderer.setroutefromgpxfile(gpxFilePath, routeID, isFirst, isClosed, isReversed);
    }

    /**
     * Loads the route from the GPX track into the map.<br>
     * <br>
     * Set {@code isClosed} value to {@code true} if the navigation between route
     * points should be straight. If {@code isClosed} is {@code false} the route
     * is create normally according to the network of roads.
     * <p>
     * Set {@code isReversed} to {@code true} if the navigation should start from
     * the last point of the route.
     * </p>
     *
     * @param trackName  name of the GPX file with a route.
     * @param id         the id of the route.
     * @param isFirst    true if this is the first route to be computed
     * @param isClosed   true if the navigation between route points should be straight
     *                   or not
     * @param isReversed true if the navigation should start from the last point of the
     *                   route
     */
    public void setRouteFromGPXTrack(SKPointTypeName trackName, int id, boolean isFirst, boolean isClosed, boolean isReversed) {
        // Existing routes are cleared first so the loaded route is the only one shown.
        clearRoutes();
        // trackName must not be null; its type and name are read directly.
        mapRenderer.setroutefromgpxtrack(trackName.getType(), trackName.getName(), id, isFirst, isClosed, isReversed);
    }

    /**
     * Sets the route listener to handle route events.
     *
     * @param routeListener that handles route events.
     */
    public void setRouteListener(SKRouteListener routeListener) {
        mapRenderer.setRouteListener(routeListener);
    }

    /**
     * Sets the map zooming level to the whole area of the current route.
     */
    public void zoomMapToCurrentRoute() {
        // Same renderer call as zoomToRoute, with fixed arguments.
        mapRenderer.zoomtoroute(1, 1, 0, 0, 0, 0);
        mapView.requestRender();
    }

    /**
     * Zooms the map to the current route, using the given parameters.
     *
     * @param top    the top margin.
     * @param right  the right margin.
     * @param bottom the bottom margin.
     * @param left   the left margin.
     * @param unit1  passed on to the renderer.
     * @param unit2  passed on to the renderer.
     */
    public void zoomToRoute(float top, float right, int bottom, int left, int unit1, int unit2) {
        // top and right are float while bottom and left are int; they are forwarded in this order
        // unchanged.
        mapRenderer.zoomtoroute(top, right, bottom, left, unit1, unit2);
        mapView.requestRender();
    }
}
