/*
 * Declares the callbacks an implementer receives for navigation events, named for advice,
 * rerouting, route states, route calculation, destination arrival and speeding; the interface
 * holds no state or logic of its own.
 */
package com.zentatec.forevermapngtrial.map;

public interface NavigationListener {

    void notifySignalNewAdvice(String[] mime, boolean extra);

    void notifyReRoutingCallback();

    void notifyUpdateRoutesState(String routeNames[], String[] routeDistances, int[] routeStates,
            double[] routeDurations);

    void notifyAllRoutesCalculationFinished();

    void notifyRouteNavigationCalculationFinished(int long1, int long2, int int1, boolean int2);

    void notifyDestinationReached();

    void norifyReroutingFinished(int long1, int long2, int int1);

    void notifySpeedExceeded(String[] mime, boolean isSpeedExceeded);

}
