package com.zentatec.ngx.poitracker;

/**
 * Class holding the rules used when tracking POIs
 */
public class SKTrackablePOIRule {

	/** aerial distance(in meters) at which tracking starts */
	private int aerialDistance;

	/** maximum distance after the first turn, in meters */
	private int maxDistanceAfterTurn;

	/** maximum gps accuracy in meters */
	private int maxGPSAccuracy;

	/** minimum speed (in meters per second) for ignoring the check on distance after the first turn */
	private double minSpeedIgnoreDistanceAfterTurn;

	/** number of turns starting from the closest turn relative to the current position (where we receive a warning) */
	private int numberOfTurns;

	/** route distance: distance to the POI starting from the current position (in meters) */
	private int routeDistance;

	/** a warning should not be received twice if (s)he makes an uturn */
	private boolean eliminateIfUTurn;

	/** if this flag is set to true, POIs are considered only if they are in the range of route distance along the route */
	private boolean restrictToRange;

	/**
	 * The defaults are a route distance of 1500 m, an aerial distance of 3000 m, two turns, range
	 * restriction off, a GPS accuracy of 100 m, 300 m after a turn, and U-turn elimination on.
	 */
	public SKTrackablePOIRule() {
		routeDistance = 1500;
		aerialDistance = 3000;
		numberOfTurns = 2;
		restrictToRange = false;
		maxGPSAccuracy = 100;
		// Converts 80 km/h to m/s: 80 * 1000 / 3600.0 ≈ 22.22. The .0 forces floating-point
		// division; integer division would give 22.
		minSpeedIgnoreDistanceAfterTurn = 80 * 1000 / 3600.0;
		maxDistanceAfterTurn = 300;
		eliminateIfUTurn = true;
	}

	/**
	 * The argument order is not the field order: route distance comes before aerial distance. None
	 * of the values are range-checked, and the setters do not check them either.
	 */
	public SKTrackablePOIRule(final int routeDistance, final int aerialDistance, final int numberOfTurns, final boolean restrictToRange, final int maxGPSAccuracy,
			final double minSpeedIgnoreDistanceAfterTurn, final int maxDistanceAfterTurn, final boolean eliminateIfUTurn) {
		this.routeDistance = routeDistance;
		this.aerialDistance = aerialDistance;
		this.numberOfTurns = numberOfTurns;
		this.restrictToRange = restrictToRange;
		this.maxGPSAccuracy = maxGPSAccuracy;
		this.minSpeedIgnoreDistanceAfterTurn = minSpeedIgnoreDistanceAfterTurn;
		this.maxDistanceAfterTurn = maxDistanceAfterTurn;
		this.eliminateIfUTurn = eliminateIfUTurn;
	}

	public int getAerialDistance() {
		return aerialDistance;
	}

	public int getMaxDistanceAfterTurn() {
		return maxDistanceAfterTurn;
	}

	public int getMaxGPSAccuracy() {
		return maxGPSAccuracy;
	}

	public double getMinSpeedIgnoreDistanceAfterTurn() {
		return minSpeedIgnoreDistanceAfterTurn;
	}

	public int getNumberOfTurns() {
		return numberOfTurns;
	}

	public int getRouteDistance() {
		return routeDistance;
	}

	public boolean isEliminateIfUTurn() {
		return eliminateIfUTurn;
	}

	public boolean isRestrictToRange() {
		return restrictToRange;
	}

	/**
	 * Stored as given. No check keeps it at or above the route distance, as the defaults happen to
	 * be.
	 */
	public void setAerialDistance(final int aerialDistance) {
		this.aerialDistance = aerialDistance;
	}

	public void setEliminateIfUTurn(final boolean eliminateIfUTurn) {
		this.eliminateIfUTurn = eliminateIfUTurn;
	}

	public void setMaxDistanceAfterTurn(final int maxDistanceAfterTurn) {
		this.maxDistanceAfterTurn = maxDistanceAfterTurn;
	}

	public void setMaxGPSAccuracy(final int maxGPSAccuracy) {
		this.maxGPSAccuracy = maxGPSAccuracy;
	}

	public void setMinSpeedIgnoreDistanceAfterTurn(final double minSpeedIgnoreDistanceAfterTurn) {
		this.minSpeedIgnoreDistanceAfterTurn = minSpeedIgnoreDistanceAfterTurn;
	}

	public void setNumberOfTurns(final int numberOfTurns) {
		this.numberOfTurns = numberOfTurns;
	}

	public void setRestrictToRange(final boolean restrictToRange) {
		this.restrictToRange = restrictToRange;
	}

	public void setRouteDistance(final int routeDistance) {
		this.routeDistance = routeDistance;
	}

}
