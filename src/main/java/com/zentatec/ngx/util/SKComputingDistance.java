package com.zentatec.ngx.util;

import com.zentatec.ngx.map.SKBoundingBox;

/**
 * Class used for computation of distances between coordinates
 * 
 * 
 */
public final class SKComputingDistance {

	private SKComputingDistance() {

	}

	/**
	 * Mean radius used by getAirDistance and the bounding box; distanceBetween uses the polar and
	 * equatorial radii instead.
	 */
	private static final double EARTH_RADIUS = 6367444;
	// The polar radius of the Earth in meters
	private static final double POLAR_RADIUS = 6356752.3142;
	// The equatorial radius of the Earth in meters
	private static final double EQUATORIAL_RADIUS = 6378137;

	private static final double HALF_PI = Math.PI / 2;
	private static final double DEG2RADFACTOR = Math.PI / 180;

	/*
	 * distance computing functions
	 */
	/**
	 * Computes the distance between two points
	 * 
	 * @param longitudeStart
	 *            - the start longitude
	 * @param latitudeStart
	 *            - the start latitude
	 * @param longitudeEnd
	 *            - the end longitude
	 * @param latitudeEnd
	 *            - the end latitude
	 * @return the distance between the given points
	 */
	public static double distanceBetween(double longitudeStart, double latitudeStart, double longitudeEnd, double latitudeEnd) {

		double DiffLong = 0;
		double DiffLat = 0;
		// Flat approximation: the east-west span is shrunk by the cosine of the start latitude
		// only, so error grows with distance and with north-south spread. One degree of latitude
		// gives about 110,946 m.
		DiffLong = (longitudeEnd - longitudeStart) * DEG2RADFACTOR * (EQUATORIAL_RADIUS * Math.cos(latitudeStart * DEG2RADFACTOR));
		DiffLat = (latitudeEnd - latitudeStart) * DEG2RADFACTOR * POLAR_RADIUS;

		return Math.sqrt(DiffLong * DiffLong + DiffLat * DiffLat);
	}

	/*
	 * computes the air distance between the given coordinates
	 */
	/**
	 *  Compute the distance between 2 points
	 * @param longitudeStart - longitude of the start coordinate
	 * @param latitudeStart - latitude of the start coordinate
	 * @param longitudeEnd - longitude of the end coordinate
	 * @param latitudeEnd - latitude of the end coordinate
	 * @return The distance between the 2 points, in meters
	 */
	public static double getAirDistance(double longitudeStart, double latitudeStart, double longitudeEnd, double latitudeEnd) {

		double dist = 0.0;

		latitudeStart *= DEG2RADFACTOR;
		latitudeEnd *= DEG2RADFACTOR;
		double lonDiff = (longitudeStart - longitudeEnd) * DEG2RADFACTOR;

		double PA = HALF_PI - latitudeStart;
		double OP = HALF_PI - latitudeEnd;
		double OA = Math.cos(PA);
		double OB = Math.cos(OP);
		// Spherical law of cosines on colatitudes. Rounding can push AB just past ±1, where
		// Math.acos would return NaN, hence the clamps below.
		double AB = Math.sin(PA) * Math.sin(OP) * Math.cos(lonDiff) + OA * OB;
		if (AB < -1.0) {
			AB = -1.0;
		}
		if (AB > 1.0) {
			AB = 1.0;
		}
		dist = Math.acos(AB);

		// One degree along the equator gives about 111,133 m.
		return Math.max(0, (EARTH_RADIUS * dist));

	}
	
	/**
	 * Returns a {@link SKBoundingBox} with coordinates for the area around a point having the specified radius.  
	 * @param centerLatitude - Latitude of the center point.  
	 * @param centerLongitude - Longitude of the center point  
	 * @param radiusInMeters - Radius, expressed in meters, of the area.  
	 * @return {@link SKBoundingBox} 
	 */
	public static SKBoundingBox getBoundingBoxForPointAndRadius(double centerLatitude, double centerLongitude, double radiusInMeters){
		// The longitude half-width is divided by the cosine of the latitude because meridians
		// converge; near the poles the cosine tends to 0 and the width becomes huge or infinite.
		// For 1000 m: ±0.009° latitude, and ±0.018° longitude at 60°.
		double maxY = centerLongitude + Math.toDegrees(radiusInMeters / EARTH_RADIUS / Math.cos(Math.toRadians(centerLatitude)));
		double minY = centerLongitude - Math.toDegrees(radiusInMeters / EARTH_RADIUS / Math.cos(Math.toRadians(centerLatitude)));
		double maxX = centerLatitude + Math.toDegrees(radiusInMeters / EARTH_RADIUS);
		double minX = centerLatitude - Math.toDegrees(radiusInMeters / EARTH_RADIUS);		
		// Arguments are, in order, north latitude, west longitude, south latitude, east longitude.
		return new SKBoundingBox(maxX, minY, minX, maxY);
	}
	
	/**
	 * Compute the speed by using a unit
	 * @param speedInMetersPerSec - the speed expressed in m/s
	 * @param unit - an integer specifying the unit system used (0 for metric)
	 * @return the speed expressed in the specified unit
	 */
	public static int getSpeedByUnit(double speedInMetersPerSec, int unit) {
		int outputSpeed = 0;
		// Only 0 selects km/h; every other value gives mph. 10 m/s yields 36 or 22 (22.369
		// rounded).
		if (unit == 0) {
			outputSpeed = (int) Math.round(speedInMetersPerSec * 3.6);
		} else {
			outputSpeed = (int) (Math.round(speedInMetersPerSec * 2.2369));
		}

		return outputSpeed;
	}

	private static final double SPEED_IN_KILOMETRES = 3.6;
	private static final double SPEED_IN_MILES = 2.2369;

}
