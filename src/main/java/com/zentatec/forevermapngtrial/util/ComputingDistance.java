package com.zentatec.forevermapngtrial.util;

import android.app.Activity;

import com.zentatec.forevermapngtrial.R;
import com.zentatec.forevermapngtrial.application.ForeverMapApplication;
import com.zentatec.forevermapngtrial.ui.activity.BaseActivity;
import com.zentatec.ngx.map.SKBoundingBox;

import java.text.DecimalFormat;

/**
 * This class will perform all the computations related to distance
 * 
 */
public class ComputingDistance {
	
/** The kearthradius. */
private static final double KEarthRadius =6367444;

/** The kpolar radius. */
private static final double KPolarRadius =6356752.31420d;

/** The kequatorial radius. */
private static final double KEquatorialRadius =6378137;

/** The Constant RAD2DEGFACTOR. */
public static final double RAD2DEGFACTOR =  57.29577951308232;

/** The Constant DEG2RADFACTOR. */
public static final double DEG2RADFACTOR = Math.PI/180.0;

/** The Constant for half Pi. */
public static final  double KHalfPi =Math.PI/2.0;

/** The meters to feet. */
static public double METERSTOFEET = 3.2808399;

/** The Constant METERSTOYARDS. */
static public final double METERSTOYARDS = 1.0936133;

public final static double METERSINMILE =1609.34 ;

/** Number of meters in a km */
public final static int METERSINKM = 1000 ;

/** Number of yards in a mile */
public final static int YARDSINMILE = 1760 ;

/** Number of feet in a mile */
public final static int FEETINMILE = 5280 ;

/** Number of feet in a yard */
public final static int FEETINYARD = 3 ;

/** The pattern used to format the distance on the navigation screen - 1 decimal number without rounding */
public final static String ONE_DECIMAL_DISTANCE_FORMATTER_PATTERN = "0.0";

/** The m/s speed to mph ( m/s * 2.2369) */
public final static double SPEED_IN_MILES = 2.2369d;

/** The m/s speed to km/h ( m/s * 3.6) */
public final static double SPEED_IN_KILOMETRES = 3.6d;

/** Limit for using miles instead of feet or yards */
public final static int LIMIT_TO_MILES = 1500 ;

/**
 * The method computes the distance between two points taking the earth
 * curvature into consideration
 * 
 * @param point_A_long
 * @param point_A_lat
 * @param point_B_long
 * @param point_B_lat
 * @return
 */
public static double distanceBetween(double point_A_long,double point_A_lat,double point_B_long,double point_B_lat)
{
	// Flat-plane approximation: degree deltas become meters on a local grid, ignoring curvature
	// across the span. The east-west scale uses only point A's latitude, so swapping A and B can
	// change the result slightly.
	double deltaLat = (point_B_lat-point_A_lat) * DEG2RADFACTOR;
	double deltaLon = (point_B_long-point_A_long) * DEG2RADFACTOR;
	// East-west meters per radian shrink with cos(latitude). At 60° one degree of longitude gives
	// about 6378137 * 0.5 * 0.01745 ≈ 55,660 m.
	double currentRadius = KEquatorialRadius*Math.cos(DEG2RADFACTOR*point_A_lat);

	// North-south uses the polar radius: one degree of latitude is about 6356752.3 * 0.01745 ≈
	// 110,946 m.
	double meter_Y = KPolarRadius * deltaLat;
	double meter_X = currentRadius * deltaLon;
	return Math.sqrt(meter_X*meter_X + meter_Y*meter_Y);
}

/**
 * Returns the same distance in yards
 * @param meters
 * @return double
 */
public static double distanceInYards(double meters)
{
	// -1 is passed through unconverted so a "no distance" value stays recognisable to callers.
	if (meters != -1)
		return meters * METERSTOYARDS;
	else
		return meters;
}


/**
 * Returns the same distance in feet
 * @param meters
 * @return
 */
public static double distanceInFeet(double meters)
{
	// Feet are derived through yards (1 yd = 3 ft). For example, 100 m gives 109.36 yd, which is
	// 328.08 ft. -1 passes through unchanged.
	if (meters != -1)
		return meters * METERSTOYARDS * 3;
	else
		return meters;
}

/**
 * This method converts a value expressed in miles,yards,feet or km to meters
 * @param initialValue
 * @param typeOfUnit : 0 - feet ; 1 - yards ; 2 - miles ; 3 - kilometres ;
 * @return
 */

public static double distanceInMeters(double initialValue, int typeOfUnit){
	double returnValue = initialValue;
	
	// -1 and any typeOfUnit outside 0..3 return the input unchanged, treated as already in meters.
	if(returnValue != -1){
	switch (typeOfUnit) {
	case 0:
		// Convert feet to meters
		returnValue = initialValue / METERSTOFEET;
		break;
	case 1:
		// Convert yards to meters
		returnValue = initialValue / METERSTOYARDS;
		break;
	case 2:
		// Convert miles to meters
		returnValue = initialValue * METERSINMILE;
		break;
	case 3:
		// Convert kilometres to meters
		returnValue = initialValue * METERSINKM;
		break;
		}
	}
	return returnValue;


}

/**
 * This method returns true if the current unit settings is meters/kilometres
 * @return boolean
 */
private static boolean isUnitMetersKilometres(){
	
	String currentunit ="";
	
	// BaseActivity.currentActivity must be set before any unit check, or this throws
	// NullPointerException.
	ForeverMapApplication app =(ForeverMapApplication)BaseActivity.currentActivity.getApplication();
	currentunit =app.getApplicationPreferences().getStringPreference("distanceUnit");
	// Relies on index 0 of distance_unit_list being the meters/km entry. Reordering that array
	// changes which setting matches.
	return currentunit.equals(BaseActivity.currentActivity.getResources().getStringArray(R.array.distance_unit_list)[0]);
	
}

/**
 * This method returns true if the current unit settings is feet/miles
 * @return
 */
private static boolean isUnitFeetMiles(){
	
	String currentunit ="";
	
	ForeverMapApplication app =(ForeverMapApplication)BaseActivity.currentActivity.getApplication();
	currentunit =app.getApplicationPreferences().getStringPreference("distanceUnit");
	// Index 1 is feet/miles. Callers treat any setting matching neither index 0 nor 1 as
	// yards/miles.
	return currentunit.equals(BaseActivity.currentActivity.getResources().getStringArray(R.array.distance_unit_list)[1]);
	
}

/**
 * This method returns true if the current unit settings is yards/miles
 * @return
 */
private static boolean isUnitYardsMiles(){
	
	String currentunit ="";
	
	ForeverMapApplication app =(ForeverMapApplication)BaseActivity.currentActivity.getApplication();
	currentunit =app.getApplicationPreferences().getStringPreference("distanceUnit");
	return currentunit.equals(BaseActivity.currentActivity.getResources().getStringArray(R.array.distance_unit_list)[2]);
	
}

/**
 * This method will format a give distance using a given pattern to format it
 * @param distance
 * @param formatterPattern
 * @return
 */

public static String formatDistance(double distance,String formatterPattern){

	double distanceToFormat = distance;
	String formattedDistance="";
	// A comma produced by locales with a comma decimal separator is turned into a dot. With a null
	// pattern, integer division drops the decimal: 12.37 gives round(123.7) = 124, then 124 / 10 =
	// 12, so the output is "12".
	if(formatterPattern != null){
	DecimalFormat df = new DecimalFormat(formatterPattern);
	formattedDistance = df.format(distanceToFormat);
	formattedDistance = formattedDistance.replace(',','.');
	}
	else{
		// format the distance without decimals
		formattedDistance = String.valueOf(Math.round(distanceToFormat *10)/10).replace(',','.');
	}
	return formattedDistance;

}

/**
 * This method will return the corresponding unit string ( km or mi,ft,yds)
 * based on the given distance and the current unit selection from settings
 * 
 * @param distance
 *            - unconverted value in meters
 * @param activity
 * @return
 */
public static String getUnitByDistance(double distance, Activity activity) {
	if (isUnitMetersKilometres()) {
		// Strictly greater here, so exactly 1000 m is labelled meters, while
		// convertAndformatDistance already shows it as "1 km".
		if (distance > METERSINKM) {
			return activity.getResources().getString(R.string.km_label);
		} else {
			return activity.getResources().getString(R.string.meters_label);

		}
	} else if (isUnitFeetMiles()) {
		// 1500 ft (about 457 m) is where the label switches from feet to miles.
		if (distanceInFeet(distance) >= LIMIT_TO_MILES) {
			return activity.getResources().getString(R.string.mi_label);
		} else {
			return activity.getResources().getString(R.string.feet_label);

		}

	} else {
		// Yards switch to miles from 1000 yd, matching convertAndformatDistance.
		if (distanceInYards(distance) >= 1000) {
			return activity.getResources().getString(R.string.mi_label);
		} else {
			return activity.getResources().getString(R.string.yards_label);

		}
	}
}




/**
 * This method converts a distance in meters to the current unit and formats it
 * @param distance
 * @return
 */

public static String convertAndformatDistance(double distance, Activity activity) {
	double distanceValue = distance;
	String distanceValueWithUnit = "";

	// if the current unit is not meters/km convert the value to
	// feet or yards
	if (!isUnitMetersKilometres()) {
		// Converted values are narrowed to float before the unit thresholds below are applied.
		if (isUnitFeetMiles()) {
			distanceValue = (float) distanceInFeet(distanceValue);
		} else {
			distanceValue = (float) distanceInYards(distanceValue);
		}
	}

	// Worked example: 2345 m gives 2.345 km, then round(23.45) / 10 = 2.3 km. From 10 km up it is
	// whole numbers, so 12.6 km shows as 13 km.
	if (isUnitMetersKilometres()) {
		// distances of at least 1000 meters are converted to kilometers
		if (distanceValue >= 1000) {
			distanceValue = distanceValue / 1000;
			// round the distance value, keeping one decimal below 10
			if (distanceValue >= 10) {
				distanceValueWithUnit = Math.round(distanceValue)
						+ " "
						+ activity.getResources().getString(
								R.string.km_label);
			} else {
				distanceValueWithUnit = Math.round(distanceValue * 10) / 10.0F
						+ " "
						+ activity.getResources().getString(
								R.string.km_label);
			}
		} else if (distanceValue < 1000) {
			// Truncates rather than rounds, so 999.9 m shows as "999".
			int value = (int) distanceValue;
			distanceValueWithUnit = value
					+ " "
					+ activity.getResources().getString(
							R.string.meters_label);
		}
	} else {
		// distances of at least 1500 feet are converted to miles
		if (isUnitFeetMiles()) {
			if (distanceValue >= 1500) {
				// The smallest value reaching here is 1500 ft = 0.284 mi, shown as 0.3 mi.
				distanceValue = distanceValue / 5280;
				// round the distance value, keeping one decimal below 10
				if (distanceValue >= 10) {
					distanceValueWithUnit = Math.round(distanceValue)
							+ " "
							+ activity.getResources().getString(
									R.string.mi_label);
				} else {
					distanceValueWithUnit = Math.round(distanceValue * 10) / 10.0F
							+ " "
							+ activity.getResources().getString(
									R.string.mi_label);
				}
			} else {
				int value = (int) distanceValue;
				distanceValueWithUnit = value
						+ " "
						+ activity.getResources().getString(
								R.string.feet_label);
			}
		} else {
			// For miles/yards
			if (distanceValue >= 1000) {
				// Yards switch to miles from 1000 yd, e.g. 1000 / 1760 = 0.568, shown as 0.6 mi.
				distanceValue = distanceValue / 1760;
				// round the distance value, keeping one decimal below 10
				if (distanceValue >= 10) {
					distanceValueWithUnit = Math.round(distanceValue)
							+ " "
							+ activity.getResources().getString(
									R.string.mi_label);
				} else {
					distanceValueWithUnit = Math.round(distanceValue * 10) / 10.0F
							+ " "
							+ activity.getResources().getString(
									R.string.mi_label);
				}
			} else {
				int value = (int) distanceValue;
				distanceValueWithUnit = value
						+ " "
						+ activity.getResources().getString(
								R.string.yards_label);
			}
		}
	}
	// A distance that truncates to zero (e.g. 0.4 m, giving "0 m") is returned as an empty string.
	if (distanceValueWithUnit != null && distanceValueWithUnit.startsWith("0 ")) {
		distanceValueWithUnit = "";
	}
	return distanceValueWithUnit;
}


/**
 * This method converts radians to degrees
 * @param rad
 * @return
 */
public static double toDegrees(double rad) {return RAD2DEGFACTOR*rad;}



/**
 * This method computes the distance between 2 points taking the earth curvature
 * into consideration and returns the distance in meters
 * @param point_A_long
 * @param point_A_lat
 * @param point_B_long
 * @param point_B_lat
 * @return
 */
public static double getAirDistance(double point_A_long, double point_A_lat,
                                     double point_B_long, double point_B_lat)
{
    double pA_long_RAD = point_A_long * DEG2RADFACTOR;
    double pA_lat_RAD = point_A_lat * DEG2RADFACTOR;
    double pB_long_RAD = point_B_long * DEG2RADFACTOR;
    double pB_lat_RAD = point_B_lat * DEG2RADFACTOR;

    // Spherical law of cosines on colatitudes (90° minus latitude). cosc is the cosine of the
    // central angle between the points.
    double cosb = Math.cos(KHalfPi-pA_lat_RAD);
    double cosa = Math.cos(KHalfPi-pB_lat_RAD);
    double cosGamma =  Math.cos(pB_long_RAD - pA_long_RAD);
    double sina = Math.sin(KHalfPi-pA_lat_RAD);
    double sinb = Math.sin(KHalfPi-pB_lat_RAD);
    double cosc =  cosa*cosb + sina*sinb*cosGamma ;

    // Rounding can push cosc just outside [-1, 1], where Math.acos returns NaN. For identical
    // points it clamps to 1, so the distance is 0.
    if(cosc < -1)
        cosc = -1;

    if(cosc > 1)
        cosc = 1;

    double side_c = Math.acos(cosc);
    
    return Math.max(0,KEarthRadius*side_c);
}

/**
 * This method will return the speed based on the unit selected from settings
 * @param initialSpeed
 * @return
 */

public static int getSpeedByUnit(double initialSpeed)
{
    double tempSpeed = initialSpeed;
    // Feet/miles and yards/miles both give mph. For example, 10 m/s gives 36 km/h or 22.369,
    // rounded to 22 mph.
    if(isUnitMetersKilometres()) {
        tempSpeed *= SPEED_IN_KILOMETRES;
    } else {
        tempSpeed *= SPEED_IN_MILES;
    }

    return (int) Math.round(tempSpeed);

}

/**
 * This method will convert a speed value (expressed in kmph or mph) to m/s
 * @param speed
 * @return
 */
public static float convertSpeedToMetersPerSecond (int speed){
	// Inverse of getSpeedByUnit: 36 km/h gives 10 m/s, and 50 mph gives 22.35 m/s.
	if(isUnitMetersKilometres()){
		return (float) ((1 / SPEED_IN_KILOMETRES) * speed);
	}else {
		return (float) ((1 / SPEED_IN_MILES) * speed);
	}
}
/**
 * Method that returns the bounding box for the given point and radius
 * @param lat
 * @param lon
 * @param radius
 * @return
 */
public static SKBoundingBox getBoundingBoxForPointAndRadius(double lat, double lon, double radius) {
	
	// Radius is in meters. The longitude half-width is widened by 1/cos(lat), so near the poles it
	// grows without bound. At 60°, 1000 m is about 0.0009° of latitude and 0.0018° of longitude.
	double lon1 = lon - Math.toDegrees(radius/KEarthRadius/Math.cos(Math.toRadians(lat)));
	double lon2 = lon + Math.toDegrees(radius/KEarthRadius/Math.cos(Math.toRadians(lat)));
	// For a non-negative radius, lat1/lon1 are the north-west corner and lat2/lon2 the south-east
	// corner.
	double lat1 = lat + Math.toDegrees(radius/KEarthRadius);
	double lat2 = lat - Math.toDegrees(radius/KEarthRadius);
	
	return new SKBoundingBox(lat1, lon1, lat2, lon2);
}

/**
 * This method will return the corresponding unit string ( km/h or mph )
 * based on the current unit selection from settings
 * @param activity
 * @return the speed unit
 */
public static String getSpeedUnit(Activity activity){
	// if the current unit is meters/kmp display the speed in kph
	if (isUnitMetersKilometres()) {
		return activity.getResources().getString(R.string.kmh_label);
	}
	// if the current unit is feet/miles or yards/miles display the speed in mph
	return  activity.getResources().getString(R.string.mph_label);
}

}
