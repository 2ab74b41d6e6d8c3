package com.zentatec.ngx.navigation;

import com.zentatec.ngx.SKMaps;

/**
 * The SKNavigationSettings class used to set parameters for starting the navigation
 * 
 */
public final class SKNavigationSettings {

     /**
      * The navigation type will be determined by doing a real navigation (using GPS positions)
      */
     public static final byte NAVIGATION_TYPE_REAL = 0;

     /**
      * The navigation type will be a replay of positions from a position file
      */
     public static final byte NAVIGATION_TYPE_FILE = 1;

     /**
      * The navigation type will be determined by simulating a route using a downloaded route
      */
     public static final byte NAVIGATION_TYPE_SIMULATION = 2;

     /**
      * The distance unit will be determined in kilometers/meters during the navigation
      */
     public static final byte DISTANCE_UNIT_KILOMETER_METERS = 0;

     /**
      * The distance unit will be determined in miles/feet during the navigation
      */
     public static final byte DISTANCE_UNIT_MILES_FEET = 1;

     /**
      * The distance unit will be determined in miles/yards during the navigation
      */
     public static final byte DISTANCE_UNIT_MILES_YARDS = 2;

     /**
      * The navigation type of the application (Real, Simulation or File)
      */
     private int navigationType;

     /**
      * The unit of measure for the distances (Kilometer_Meters, Miles_Feet or Miles_Yards)
      */
     private byte distanceUnit;

     /**
      * The speed threshold (in km/h) for the settings to know when the speed
      * warning in city area should be triggered
      */
     private double speedWarningThresholdInCity;

     /**
      * The speed threshold (in km/h) for the settings to know when the speed
      * warning outside city area should be triggered
      */
     private double speedWarningThresholdOutsideCity;

     /**
      * The vertical alignment of the positioner and route on the map.
      */
     private float positionerVerticalAlignment;

     /**
      * Tells if the navigation records the positions in the position save file
      * (debug purpose)
      */
     private boolean recordNaviPositions;

     /**
      * The name of the position file, used in file navigation type
      */
     private String fileNavigationPath;

     /**
      * The folder where the position logging file is created, used only for saving
      * the navigation positions
      */
     private String positionDebugFolderPath;

     /**
      * Show real GPS positions on map view
      */
     private boolean showRealGPSPositions;

     /**
      * Enable split route
      */
     private boolean splitRouteEnabled;

     /**
      * Constructs a {@link SKNavigationSettings}.
      */
     public SKNavigationSettings() {
         // Defaults are real navigation, kilometers/meters and a -0.25 alignment. Thresholds are
         // 0, both paths are null and all flags are false.
         navigationType = NAVIGATION_TYPE_REAL;
         distanceUnit = DISTANCE_UNIT_KILOMETER_METERS;
         positionerVerticalAlignment = -0.25f; // Negative value places the position indicator on the lower part of the screen, below the center
     }

      /**
      * Gets the distance unit
      *
      * @return the distance unit
      */
     public byte getDistanceUnit() {
         return distanceUnit;
     }

     /**
      * Gets the file navigation path
      *
      * @return the file navigation path
      */
     public String getFileNavigationPath() {
         return fileNavigationPath;
     }

     /**
      * Gets the navigation type
      *
      * @return the navigation type
      */
     public int getNavigationType() {
         return navigationType;
     }

     /**
      * Gets the path where the saved positions file is created
      *
      * @return the position debug file path
      */
     public String getPositionDebugFolderPath() {
         return positionDebugFolderPath;
     }

     /**
      * Gets the vertical alignment of the positioner and route on the map.
      *
      * @return the positioner view alignment
      */
     public float getPositionerVerticalAlignment() {
         return positionerVerticalAlignment;
     }

     /**
      * Returns the flag which determines if the navigation positions are saved
      * 
      * @return                true if positions are recorded during navigation, false otherwise
      */
     public boolean getRecordNaviPositions() {
         return recordNaviPositions;
     }

      /**
       * Gets the speed threshold (in km/h) for the settings to know when the speed
      *
       * warning in city area should be triggered
      *
      * @return the speed warning threshold in city
      */
     public double getSpeedWarningThresholdInCity() {
         return speedWarningThresholdInCity;
     }

     /**
      * Gets the speed threshold (in km/h) for the settings to know when the speed
      *
      * warning outside city area should be triggered
      *
      * @return the speed warning threshold outside city
      */
     public double getSpeedWarningThresholdOutsideCity() {
         return speedWarningThresholdOutsideCity;
     }

     /**
      * Returns the flag which tells if the real GPS positions should be shown on map view or not
      *
      * @return          true if should be shown, false otherwise
      */
     public boolean isShowRealGPSPositions() {
        return showRealGPSPositions;
     }

     /**
      * Returns the flag which tells if the feature split route is enabled
      *
      * @return          true if split route is enabled, false otherwise
      */
     public boolean isSplitRouteEnabled() {
        return splitRouteEnabled;
     }

     /**
      * Sets the distance unit measure
      *
      * @param distanceUnit the unit of measure for the distances (Kilometer_Meters, Miles_Feet, Miles_Yards)
      */
     public void setDistanceUnit(byte distanceUnit) {
         this.distanceUnit = distanceUnit;
         // Takes effect globally as soon as it is called, not only at navigation start.
         // startNavigation applies the same value again.
         SKMaps.getInstance().setDistanceUnit(distanceUnit);
     }

      /**
       * Sets the name of the position file, used in file navigation type
      *
       * @param fileNavigationPath the name of the position file, used in file navigation type
      */
     public void setFileNavigationPath(String fileNavigationPath) {
         // Read only when the navigation type is FILE. It is then passed to the position replay at
         // start.
         this.fileNavigationPath = fileNavigationPath;
     }

     /**
      * Sets the navigation type
      *
      * @param navigationType the navigation which should be used (Real, Simulation or File)
      */
     public void setNavigationType(int navigationType) {
         // Any int is accepted. startNavigation treats every value other than FILE and SIMULATION
         // as real navigation, and stopNavigation then stops neither a simulation nor a replay.
         this.navigationType = navigationType;
     }

      /**
       * Sets the path where the saved positions file is created
      *
       * @param positionDebugFolderPath the path where the saved positions file is created
      */
     public void setPositionDebugFolderPath(String positionDebugFolderPath) {
         // Used only when recording is on in real navigation. If null, no log file is created and
         // position logging is not started. A folder that does not exist is created at start.
         this.positionDebugFolderPath = positionDebugFolderPath;
     }

      /**
       * Set the vertical alignment for the positioner and car navigation map (default value is -0.25f)
      *
       * @param positionerVerticalAlignment the vertical offset for the positioned car from the center of the screen
      */
     public void setPositionerVerticalAlignment(float positionerVerticalAlignment) {
         // Applied at start, and only when the manager has a map view. For example, -0.25 puts the
         // position indicator below the screen center.
         this.positionerVerticalAlignment = positionerVerticalAlignment;
     }

     /**
      * Specifies whether the navigation should save the navigation positions
      * 
      * @param recordNaviPositions
     *                 true if the positions should be saved
      */
     public void setRecordNaviPositions(boolean recordNaviPositions) {
         // Read at start to begin logging and again at stop to end it. Changing it during
         // navigation makes the two reads disagree.
         this.recordNaviPositions = recordNaviPositions;
     }

      /**
      * Sets if real GPS positions should be shown on map view
      *
      * @param showRealGPSPositions      true - if should be shown, false - otherwise
      */
     public void setShowRealGPSPositions(boolean showRealGPSPositions) {
        // Read at start and at stop. At stop, the debug positions are switched off in either case.
        this.showRealGPSPositions = showRealGPSPositions;
     }

     /**
      * Sets the speed threshold (in km/h) for the settings to know when the speed
     *
      * warning in city area should be triggered
     *
      * @param speedWarningThresholdInCity the speed warning threshold in
     *                 city
      */
     public void setSpeedWarningThresholdInCity(double speedWarningThresholdInCity) {
         // Read once at navigation start, so a change during navigation applies only from the next
         // start.
         this.speedWarningThresholdInCity = speedWarningThresholdInCity;
     }

      /**
      * Sets the speed threshold (in km/h) for the settings to know when the speed
     *
      * warning outside city area should be triggered
     *
      * @param speedWarningThresholdOutsideCity the speed warning threshold
     *                 outside city
      */
     public void setSpeedWarningThresholdOutsideCity(double speedWarningThresholdOutsideCity) {
         this.speedWarningThresholdOutsideCity = speedWarningThresholdOutsideCity;
     }

     /**
      * Sets if split route feature is enabled or not.
      *
      * @param splitRouteEnabled true - if is enabled, false - otherwise
      */
     public void setSplitRouteEnabled(boolean splitRouteEnabled) {
        // Passed to the renderer at navigation start only.
        this.splitRouteEnabled = splitRouteEnabled;
     }

}
