package com.zentatec.ngx.navigation;

import com.zentatec.ngx.MapRenderer;
import com.zentatec.ngx.SKMaps;
import com.zentatec.ngx.SKPosition;
import com.zentatec.ngx.map.SKMapSurfaceView;
import com.zentatec.ngx.routing.SKRouteManager;
import com.zentatec.ngx.util.SKLogging;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The SKNavigationManager lets you start the navigation using a downloaded route and change some parameters
 * related to navigation like positioning controller or distance unit measurements.
 */
public final class SKNavigationManager {


     // Logging tag for the class: SKNavigationManager
     private static final String TAG = "SKNavigationManager";

     // the SKNavigationSettings object through which we can set parameters related to the navigation
     private SKNavigationSettings navigationSettings;

     // the SKMapSurfaceView object representing the view where the navigation is displayed
     private SKMapSurfaceView mapView;

     // the MapRenderer object used for interaction with the sdk inner mechanisms
     private MapRenderer mapRenderer;

     // the SKRouteManager object through which the routes can be managed
     private SKRouteManager routeManager;

     /**
      * Creates a {@link SKNavigationManager}.
      * 
      * @param mapView                 The SKMapSurfaceView object representing the view where the navigation is displayed
      * @param routingManager        The SKRouteManager object used for managing routes
      * @param navigationListener    The listener which allows the client to receive navigation updates
      */
     public SKNavigationManager(SKMapSurfaceView mapView, SKRouteManager routingManager, SKNavigationListener navigationListener) {
         // The listener is registered on the shared MapRenderer instance, not kept in this object.
         this.mapView = mapView;
         this.mapRenderer = MapRenderer.getInstance();
         this.routeManager = routingManager;
         // Set before any navigation starts, so the listener is in place when updates begin.
         mapRenderer.setNavigationListener(navigationListener);
     }

     /**
      * Block a road so that the calculated route will avoid it if possible. The route
      * calculation fails if the source or target is inside a blocked area.
      *
      * @param    roadId        the road to block
      */
     public void blockRoad(double roadId) {
         mapRenderer.blockroads(roadId);
         // Redraws the map so the blocked road shows at once.
         mapView.requestRender();
     }

     /**
      * Decrease the simulation speed of the current route.
      *
      * @param    factor                positive integer value for the route simulation speed
      */
     public void decreaseSimulationSpeed(int factor) {
         mapRenderer.decreaseroutesimulationspeed(factor);
     }

     /**
      * Return the current speed of the car.
      *
      * @return the current speed.
      */
     public double getCurrentSpeed() {
         return mapRenderer.getcurrentspeed();
     }

     /**
      * Increase the simulation speed of the current route.
      *
      * @param factor        positive integer value for the route simulation speed
      */
     public void increaseSimulationSpeed(int factor) {
         mapRenderer.increaseroutesimulationspeed(factor);
     }

     /**
      * Requests sdk for announcing the speed limit
      */
     public void playSpeedLimit() {
        mapRenderer.sayspeedlimit();
     }

     /**
      * Generates the corresponding visual advice picture based on the given parameters and returns true if it was rendered
      * successfully.
      *
      * @param     crossingDescriptor        The object containing the visual advice parameters
      * @param     path                      The path where the visual advice picture is saved
      * @param     visualAdviceStreetColors  The object containing the street colors for the visual advice picture
      * @return                              true if the picture was rendered successfully, false otherwise
      */
     public boolean renderVisualAdviceImage(SKCrossingDescriptor crossingDescriptor, String path, SKVisualAdviceColor visualAdviceStreetColors) {
         // Null angle arrays are replaced with empty ones before reaching the renderer. The
         // descriptor and the color object must be non-null.
         return mapRenderer.rendercrossingadviceinpngfile(crossingDescriptor.getCrossingType(), crossingDescriptor.getRouteAngle(),
                                                            crossingDescriptor.isTurnToRight(), crossingDescriptor.isDirectionUK(),
                                                            crossingDescriptor.getAllowedRoutesAngles() != null ? crossingDescriptor.getAllowedRoutesAngles() : new float[0],
                                                            crossingDescriptor.getForbiddenRoutesAngles() != null ? crossingDescriptor.getForbiddenRoutesAngles() : new float[0], path,
                                                            visualAdviceStreetColors.getAllowedStreetColor(), visualAdviceStreetColors.getForbiddenStreetColor(),
                                                            visualAdviceStreetColors.getRouteStreetColor(), visualAdviceStreetColors.getBackgroundColor());
     }

     /**
      * Starts the navigation using a downloaded route and sets the settings related to navigation
      *
      * @param navigationSettings        The SKNavigationSettings object through which we set the parameters related to the navigation
      */
     public void startNavigation(SKNavigationSettings navigationSettings) {
         SKLogging.writeLog(TAG, "Start navigation ", SKLogging.LOG_DEBUG);
         // Kept for stopNavigation, which reads the type and flags of this call. Calling
         // stopNavigation before any startNavigation fails with NullPointerException.
         this.navigationSettings = navigationSettings;

         mapRenderer.setReroutingFinished();

         // clear alternative routes
         routeManager.clearAlternativeRoutes();

         //set speed limits for notification
         mapRenderer.setspeedlimitincity(navigationSettings.getSpeedWarningThresholdInCity());
         // Thresholds are read once here. Changing them in the settings afterwards has no effect
         // until the next start.
         mapRenderer.setspeedlimitoutsidecity(navigationSettings.getSpeedWarningThresholdOutsideCity());
         mapRenderer.centeronpositiononly(false, 0);
         if (mapView != null) {
             mapRenderer.setnavigationpan(navigationSettings.getPositionerVerticalAlignment());
         }
         if (navigationSettings.isShowRealGPSPositions()) {
             mapRenderer.debugpositions(true, false);
         }
         // The current heading sets the initial map angle, so the map starts out facing the
         // direction of travel.
         SKPosition currentPosition = mapRenderer.getcurrentposition(true);
         mapRenderer.setangle((float)currentPosition.getHeading(), false, 0);
         // Applies the unit globally, as SKNavigationSettings.setDistanceUnit already does when it
         // is called.
         SKMaps.getInstance().setDistanceUnit(navigationSettings.getDistanceUnit());

         SKLogging.writeLog(TAG, "Start Navigation MapSurfaceView", SKLogging.LOG_DEBUG);
         // The positioner index passed equals the navigation type constant: simulation 2, file 1,
         // real 0. Any other type value falls into the real branch.
         if (navigationSettings.getNavigationType() == SKNavigationSettings.NAVIGATION_TYPE_SIMULATION) {
             mapRenderer.selectpositioner(2);
         } else if (navigationSettings.getNavigationType() == SKNavigationSettings.NAVIGATION_TYPE_FILE) {
             mapRenderer.selectpositioner(1);
             SKLogging.writeLog(TAG, "File simulation " + navigationSettings.getFileNavigationPath(), SKLogging.LOG_DEBUG);
             mapRenderer.startpositionreplay(navigationSettings.getFileNavigationPath());
         } else {
             SKLogging.writeLog(TAG, "Real navigation ", SKLogging.LOG_DEBUG);
             mapRenderer.selectpositioner(0);
             // Positions are recorded only in real navigation. They are recorded only when a debug
             // folder path is set.
             if (navigationSettings.getRecordNaviPositions()) {
                 SKLogging.writeLog(TAG, "Real navigation record navigation", SKLogging.LOG_DEBUG);
                 String folderPath = navigationSettings.getPositionDebugFolderPath();
                 SKLogging.writeLog(TAG, "Real navigation position debug file path " + navigationSettings.getPositionDebugFolderPath(), SKLogging.LOG_DEBUG);
                 if (navigationSettings.getPositionDebugFolderPath() != null) {
                     File dirLogs = new File(folderPath);
                     if (!dirLogs.exists()) {
                         dirLogs.mkdirs();
                     }
                     Date dtt = new Date();
                     // One log file per start, named from the local start time, such as
                     // yyyy-MM-dd_HH-mm-ss.log. Two starts within the same second use the same
                     // file name.
                     SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
                     File logFile = new File(folderPath, df.format(dtt) + ".log");
                     try {
                         // A failure to create the file is only printed, and logging is still
                         // started on this path.
                         logFile.createNewFile();
                     } catch (IOException e) {
                         e.printStackTrace();
                     }

                     mapRenderer.startloggingpositions(logFile.getPath(), 0);
                 }
             }
         }
         mapView.setMapFollowerMode((byte) 3);
         mapRenderer.setsplitroute(navigationSettings.isSplitRouteEnabled());
         mapRenderer.usepositionsmoothing(true);
         mapRenderer.setmatchedmode(true);
         mapRenderer.setautozoom(true);
         mapRenderer.navigate(true);
         // The simulation is started only after navigation is switched on and positioner 2 has
         // been selected.
         if (navigationSettings.getNavigationType() == SKNavigationSettings.NAVIGATION_TYPE_SIMULATION) {
                 mapRenderer.startroutesimulation();
         }
         // Redraws once so all of the above changes appear together.
         mapView.requestRender();
     }

     /**
      * Exits the navigation.
      *
      */
     public void stopNavigation() {
         // Works with the settings from the last startNavigation, so it stops the simulation,
         // replay or logging that the start began.
         SKLogging.writeLog(TAG, "Exit navigation ", SKLogging.LOG_DEBUG);
         mapRenderer.unblockallroads();
         routeManager.clearRoutes();
         mapRenderer.navigate(false);
         mapRenderer.usepoitracker(false);
         mapRenderer.debugpositions(false, false);
         mapRenderer.switchview(false);
         mapRenderer.usepositionsmoothing(false);
         mapRenderer.setmatchedmode(false);
         mapRenderer.setautozoom(false);
         if (navigationSettings.isShowRealGPSPositions()) {
             mapRenderer.debugpositions(false, false);
         }
         boolean isSimulation = navigationSettings.getNavigationType() == SKNavigationSettings.NAVIGATION_TYPE_SIMULATION;
         boolean isFile = navigationSettings.getNavigationType() == SKNavigationSettings.NAVIGATION_TYPE_FILE;
         if (isSimulation) {
             mapRenderer.stoproutesimulation();
         }
         if (isFile) {
             mapRenderer.stoppositionreplay();
         }
         if (navigationSettings.getRecordNaviPositions()) {
             // Depends only on the record flag, even when the last start was not real navigation
             // or had no debug folder.
             mapRenderer.stoploggingpositions(2);
         }
         // Returns to positioner 0, the same one used for real navigation.
         mapRenderer.selectpositioner(0);
         // Resets the follower mode set to 3 in startNavigation.
         mapView.setMapFollowerMode((byte) 0);
         mapView.rotateTheMapToNorth();
         mapView.requestRender();
     }

     /**
      * Unblocks all blocked roads.
      *
      */
     public void unblockAllRoads() {
         mapRenderer.unblockallroads();
         // Redraws so the unblocked roads show at once.
         mapView.requestRender();
     }
}
