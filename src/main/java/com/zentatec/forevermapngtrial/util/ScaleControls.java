/*
 * Works out a map scale bar: a label such as "250 m" or "2.5 km" and the bar's length in pixels
 * for the current map zoom. It measures the ground distance covered by a 200-pixel horizontal span
 * of the map and converts it to the unit chosen in preferences. It then picks the largest preset
 * step below that distance and scales the bar to match. The label and size are cached in fields,
 * and getScaleSize recomputes both, so call it before getDistanceText to get a current label. The
 * context given to the constructor must be the ForeverMapApplication, because it is cast to that
 * type.
 */
package com.zentatec.forevermapngtrial.util;

import android.content.Context;

import com.zentatec.forevermapngtrial.R;
import com.zentatec.forevermapngtrial.application.ApplicationPreferences;
import com.zentatec.forevermapngtrial.application.ForeverMapApplication;
import com.zentatec.forevermapngtrial.ui.activity.BaseActivity;

public class ScaleControls {

    private String distance;

    private double scaleSize;

    private ForeverMapApplication mapApp;

    private Context context;

    private static int[] scaleStepsM = new int[] { 5, 10, 25, 50, 100, 250, 500,
            1000, 2500, 5000, 10000, 25000, 50000, 100000,  };


    private static int[] scaleStepsYd =  new int[] { 5, 10, 25, 50, 100, 250, 500,
           880,1760,4400,8800,17600,44000,  88000  };

    private static int [] scaleStepsFt = new int[] { 5, 10, 25, 50, 100, 250, 500,
            2640,5280,10560,26400,52800,132000,264000  };


    public ScaleControls(Context context) {

        this.context = context;

        calculateScaleSizeandVal();
    }

    private void calculateScaleSizeandVal() {


        mapApp = (ForeverMapApplication) context;
        ApplicationPreferences appPreferences = mapApp.getApplicationPreferences();
        // Meters covered by 200 screen pixels, or 0 when either screen point cannot be converted
        // to coordinates.
        double mDistance = getMPScale();

        int[] scaleSteps;
        String unitsNotation1 = "", unitsNotation2 = "";
        int div = 1;
        if (appPreferences.getStringPreference("distanceUnit").equals
                (BaseActivity.currentActivity.getResources().getStringArray(R.array.distance_unit_list)[0])) {

            scaleSteps = scaleStepsM;
            unitsNotation1 = BaseActivity.currentActivity.getResources().getString(R.string.meters_label);
            unitsNotation2 = BaseActivity.currentActivity.getResources().getString(R.string.km_label);
            div = 1000;

        } else if (appPreferences.getStringPreference("distanceUnit").equals
                (BaseActivity.currentActivity.getResources().getStringArray(R.array.distance_unit_list)[1])) {

            scaleSteps = scaleStepsFt;
            unitsNotation1 = BaseActivity.currentActivity.getResources().getString(R.string.feet_label);
            unitsNotation2 = BaseActivity.currentActivity.getResources().getString(R.string.mi_label);
            div = 5280;
            // Converts to feet so the distance can be compared with the feet steps; the meters
            // branch needs no conversion.
            mDistance*=ComputingDistance.METERSTOFEET;

        } else {

            scaleSteps = scaleStepsYd;
            unitsNotation1 = BaseActivity.currentActivity.getResources().getString(R.string.yards_label);
            unitsNotation2 = BaseActivity.currentActivity.getResources().getString(R.string.mi_label);

            div = 1760;
            // meters to yards
            mDistance*=1.0936133;
        }


        int scaleIndex = 0;

        // Walks down from the largest step and stops before index 0, so index 0 (5 units) is the
        // fallback when no larger step is below the distance. For example, 300 m picks 250.
        for (int i = (scaleSteps.length - 1); i > 0; i--) {
            if (scaleSteps[i] < mDistance) {
                scaleIndex = i;
                break;
            }
        }
        // Steps above 500 are shown in the larger unit as a float: 2500 m / 1000 gives "2.5 km",
        // 5280 ft / 5280 gives "1.0 mi" and 880 yd / 1760 gives "0.5 mi".
        if (scaleSteps[scaleIndex] > 500)
            distance = (float) scaleSteps[scaleIndex] / div + " " + unitsNotation2;
            else
            distance = scaleSteps[scaleIndex] + " " + unitsNotation1;

        // mDistance spans 200 pixels. Example: step 250 and mDistance 400 give 125 pixels.
        scaleSize = mDistance > 0 ? 200.0 * scaleSteps[scaleIndex] / mDistance : 0;
    }

    private double getMPScale() {
        double[] point_A, point_B;
        // The two points are 200 pixels apart on the same row, which is the span the bar size is
        // scaled against.
        point_A = mapApp.getMapView().screenToGPS(300,300);
        point_B = mapApp.getMapView().screenToGPS(500,300);

        return point_A != null && point_B != null ? ComputingDistance
                .distanceBetween(point_A[0],
                        point_A[1], point_B[0],
                        point_B[1])
                : 0;
    }

    /**
     * @return the distance
     */
    public String getDistanceText() {
        return distance;
    }

    /**
     * @return the scalesize
     */
    public double getScaleSize() {
        // Recomputes on every call so the bar follows the current zoom, and refreshes the text
        // returned by getDistanceText.
        calculateScaleSizeandVal();
        return scaleSize;
    }
}
