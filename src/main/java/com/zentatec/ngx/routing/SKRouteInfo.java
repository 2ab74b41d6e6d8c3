package com.zentatec.ngx.routing;

/**
 * Holds information about the route's properties (duration, length, mode). It
 * can be used to compare different routes (to get, for example, which contains
 * the shortest way). Can be obtained using {@link SKRouteManager#getRouteInfo}.
 */
public class SKRouteInfo {

    /**
     * The duration of the route.
     */
    private int duration;

    /**
     * The length of the route.
     */
    private int length;

    /**
     * The {@code SKRouteMode} used to calculate the route.
     */
    private int mode;

    /**
     * Whether the route contains high ways, respectively ferry lines.
     */
    private boolean containsHighWays, containsFerryLines;

    /**
     * If <code>true</code> the route contains toll roads,
     * <code>false</code> - otherwise.
     */
    private boolean containsTollRoads;

// CONSTRUCTORS

    /**
     * Constructor.
     *
     * @param mode               the {@code SKRouteMode} used to calculate the route.
     * @param duration           the duration of the route.
     * @param length             the length of the route.
     * @param containsHighWays   If <code>true</code> the route contains high ways, otherwise <code>false</code>.
     * @param containsTollRoads  If <code>true</code> the route contains toll roads,
     *                           otherwise <code>false</code>.
     * @param containsFerryLines If <code>true</code> the route contains ferry lines otherwise <code>false</code>.
     */
    public SKRouteInfo(int mode, int duration, int length, boolean containsHighWays, boolean containsTollRoads, boolean containsFerryLines) {
        // Arguments come in the order mode, duration, length, then highways, toll roads and
        // ferries. The three booleans sit next to each other, so swapping them compiles silently.
        // The field declaration order differs from this.
        this.mode = mode;
        this.duration = duration;
        this.length = length;
        this.containsHighWays = containsHighWays;
        this.containsTollRoads = containsTollRoads;
        this.containsFerryLines = containsFerryLines;
    }

// GETTERS

    /**
     * Gets the duration of the route.
     *
     * @return the duration of the route.
     */
    public int getDuration() {
        return duration;
    }

    /**
     * Gets the length of the route.
     *
     * @return the length of the route.
     */
    public int getLength() {
        return length;
    }

    /**
     * Gets the {@code SKRouteMode} used to calculate the route.
     *
     * @return the {@code SKRouteMode} used to calculate the route.
     */
    public int getMode() {
        // Returned as int, while the SKRoute mode constants are bytes; the numbers compare equal
        // after widening.
        return mode;
    }

    /**
     * Checks if the route contains any ferry lines.
     *
     * @return <code>true</code> if the route contains any ferry lines,
     * <code>false</code> - otherwise.
     */
    public boolean isContainsFerryLines() {
        // Fixed at construction: there is no setter for any of the three contains flags.
        return containsFerryLines;
    }

    /**
     * Checks if the route contains any high ways.
     *
     * @return <code>true</code> if the route contains any high ways,
     * <code>false</code> - otherwise.
     */
    public boolean isContainsHighWays() {
        return containsHighWays;
    }

    /**
     * Checks if the route contains any toll routes.
     *
     * @return <code>true</code> if the route contains any toll routes,
     * <code>false</code> - otherwise.
     */
    public boolean isContainsTollRoads() {
        return containsTollRoads;
    }

// SETTERS

    /**
     * Sets the duration for the route.
     *
     * @param duration the duration for the route.
     */
    public void setDuration(int duration) {
        // No unit or range is enforced here; the value is kept as given.
        this.duration = duration;
    }

    /**
     * Sets the length of the route.
     *
     * @param length the length of the route.
     */
    public void setLength(int length) {
        this.length = length;
    }

    /**
     * Sets the {@code SKRouteMode} used to calculate the route.
     *
     * @param mode the {@code SKRouteMode} used to calculate the route.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

// OVERRIDDEN METHODS

    @Override
    public String toString() {
        // Prints the fields in constructor order except for the flags, which print highways, toll
        // roads, then ferries.
        return "[mode = " + mode + ", duration = " + duration + ", " + "length = " + length
                + ", containsHighways=  " + containsHighWays
                + " , containsTollRoads= " + containsTollRoads
                + " ,containsFerryLines=  " + containsFerryLines + "]";
    }
}
