package com.zentatec.forevermapngtrial.ui.navigation;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.format.DateFormat;

import com.google.common.collect.Sets;
import com.zentatec.forevermapngtrial.application.ApplicationPreferences;
import com.zentatec.forevermapngtrial.application.ForeverMapApplication;
import com.zentatec.forevermapngtrial.database.MapDAO;
import com.zentatec.forevermapngtrial.http.sync.SpeedCamsTask;
import com.zentatec.forevermapngtrial.map.CustomMapOperations;
import com.zentatec.forevermapngtrial.model.DownloadResource;
import com.zentatec.forevermapngtrial.model.SpeedCam;
import com.zentatec.forevermapngtrial.ui.activity.BaseActivity;
import com.zentatec.forevermapngtrial.util.ForeverMapUtils;
import com.zentatec.forevermapngtrial.util.Logging;
import com.zentatec.forevermapngtrial.util.NetworkUtils;
import com.zentatec.ngx.map.SKMapSurfaceView;
import com.zentatec.ngx.navigation.SKNavigationListener;
import com.zentatec.ngx.poitracker.SKPOITrackerListener;
import com.zentatec.ngx.poitracker.SKTrackablePOI;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Singleton class that handles all navigation related operations
 */
public class NavigationWorkflow implements SKNavigationListener, SKPOITrackerListener {

    /**
     * clicked route is set as soon as the user clicks one of the routes.
     * Needed for distinguishing which route the user clicked on the preview of routes screen.
     */
    public static byte CLICKED_ROUTE_ID = 0;

    public static boolean FREE_DRIVE_MODE;

    public static boolean ROAMING_SCREEN;
    public static boolean DRIVE_MODE_REQUESTED;
    public static boolean DRIVE_MODE;
    public static boolean PANNING_MODE;
    public static boolean FERRIES_SCREEN;

    private AsyncTask<Void, Void, Void> retrieveSpeedCamsFromDriveTask;

    // set to true when exiting navigation was requested
    public boolean exitNavigationRequested;

    /**
     * When true, startNavigation skips the avoid ferries screen.
     */
    private static boolean FIRST_ROUTE_COMPLETE;
    /**
     * speed cams setting enabled by user
     */
    private boolean speedCamsEnabled;
    /**
     * speed cams from the map that are along the route
     */
    public List<SKTrackablePOI> speedCamsFromTheRoute;

    /**
     * Current map mode for the current map style
     */
    private boolean currentMapMode;
    /**
     * MapView on which the navigation information will be drawn
     */
    public SKMapSurfaceView mapView;
    /**
     * true if speed cams are illegal in current country
     */
    private boolean areSpeedCamsIllegalInCurrentCountry;

    /**
     * The map style restored when leaving the speed cam style
     */
    public byte previousMapStyle;

    /**
     * Ids drawn at the last POI update, in reported order; null when nothing from the tracker is
     * drawn.
     */
    public int[] speedCamsDrawnIds;
    /**
     * True while the map uses the speed cam style
     */
    public boolean mapModeInSpeedCamStyle;
    private int prevSpeedCamDistance;
    private int prevSpeedCamType;
    private int currentSpeedCamId;
    private int currentSpeedCamType;
    private int previousSpeedCamId;
    /**
     * True when the drawn speed cams have to be redrawn at the next POI update
     */
    public boolean shouldRedrawSpeedCams;
    /**
     * While true, onReceivedPOIs ignores updates.
     */
    private boolean reRoutingInProgress;
    private double lastSpeedCamsRetrievalLatitude;
    private double lastSpeedCamsRetrievalLongitude;
    /**
     * Speed cams that were retrieved after the OnReceivedRequestedSpeedCams callback
     * Needed for delete when cancel navigation or free drive.
     */
    private Map<Integer, SKTrackablePOI> speedCamsFromCurrentPositionAndRadius;
    /**
     * Speed cams tracked by the POI tracker, by id
     */
    private Map<Integer, SKTrackablePOI> speedCamsFromRadiusRequestedByNG;
    /**
     * Indexed by CLICKED_ROUTE_ID in startNavigation.
     */
    private ArrayList<Integer> routeIds;
    /**
     * The application preferences.
     */
    private ApplicationPreferences preferences;
    /**
     * True if, in free drive, the previous speed cam was a mobile one passed at less than 30 m
     */
    private boolean mayShowMobileSpeedCamConfirmationPanels;
    private ForeverMapApplication mapApp;
    /**
     * The current ISO code of the country where the route starts.
     */
    private String countryCodeStart;
    /**
     * Maps a route id to the country codes it passes; read by showRoamingScreen.
     */
    private HashMap<Integer, List<String>> connectRouteToPassedCountries;

    /**
     * Called when POI data is available
     *
     * @param poiIds       The separate IDs of the POIs which has been received
     * @param poiDistances The distances between the user's current position and the corresponding POI
     */
    @Override
    public void onReceivedPOIs(final int[] poiIds, final int[] poiDistances) {
        // The message is built on every callback, because the debug check happens inside
        // logSpeedCamsToFile.
        logSpeedCamsToFile("signalpoiscallback: -- Timestamp --"
                + DateFormat.format("dd-MM hh:mm:ss", System.currentTimeMillis()) + "-- poiIds length= "
                + poiIds.length + "--poiIds[0]=" + poiIds[0] + "--exitNavigationRequested=" + exitNavigationRequested
                + " reRoutingInProgress= " + reRoutingInProgress);

        if (!exitNavigationRequested && DRIVE_MODE && !reRoutingInProgress) {
            // The work below runs later on the UI thread, and poiIds and poiDistances are read at
            // that time, not copied when the callback arrives.
            BaseActivity.currentActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // A -1 id or distance in the first slot means nothing is reported. The else
                    // branch then clears drawn cams and leaves the speed cam style.
                    if (poiIds[0] != -1 && poiDistances[0] != -1) {
                        // if the nearest(first) speed cam is in 1 km radius, change map style
                        if (poiDistances[0] <= 1000 && !mapModeInSpeedCamStyle) {
                            mapModeInSpeedCamStyle = true;

                            if (ForeverMapUtils.isMapUsingADayStyle(BaseActivity.currentActivity)) {
                                mapView.performFastSwitchToStyle(CustomMapOperations.getMapStyleFilesFolderPath(ForeverMapUtils.getFullTexturesPath(BaseActivity.currentActivity),
                                        (byte) 8));
                            } else {
                                mapView.performFastSwitchToStyle(CustomMapOperations.getMapStyleFilesFolderPath(ForeverMapUtils.getFullTexturesPath(BaseActivity.currentActivity),
                                        (byte) 9));
                            }
                        }

                        // Entry uses <= 1000 and exit uses > 1000, so a cam at exactly 1000 m
                        // keeps the speed cam style. Leaving restores previousMapStyle and shows
                        // the confirmation panels with true.
                        if (poiDistances[0] > 1000 && mapModeInSpeedCamStyle) {
                            mapModeInSpeedCamStyle = false;
                            mapView.performFastSwitchToStyle(CustomMapOperations.getMapStyleFilesFolderPath(ForeverMapUtils.getFullTexturesPath(BaseActivity.currentActivity),
                                    previousMapStyle));
                            getInstance().showSpeedCamConfirmationPanels(true);
                        }

                        // While panning, nothing is drawn or deleted here. redrawSpeedCams with
                        // fromCancelPanning true redraws speedCamsDrawnIds afterwards.
                        if (!PANNING_MODE) {
                            // See if there were already speed camsDrawnIds
                            if (speedCamsDrawnIds != null && !shouldRedrawSpeedCams) {

                                boolean speedCamAlreadyDrawn;
                                // Draw new POIs
                                if (!Arrays.equals(speedCamsDrawnIds, poiIds)) {

                                    for (int i = 0; i < poiIds.length; i++) {
                                        speedCamAlreadyDrawn = false;
                                        for (int speedCamsDrawnId : speedCamsDrawnIds) {
                                            if (poiIds[i] == speedCamsDrawnId) {
                                                speedCamAlreadyDrawn = true;
                                                break;
                                            }
                                        }

                                        if (!speedCamAlreadyDrawn) {
                                            // Ids not present in speedCamsFromRadiusRequestedByNG
                                            // are skipped. Type 0 is drawn as fixed and type 1 as
                                            // mobile; any other type is not drawn.
                                            SpeedCam currentSpeedCam = (SpeedCam) speedCamsFromRadiusRequestedByNG.get(poiIds[i]);
                                            if (currentSpeedCam != null) {
                                                currentSpeedCam.setDistanceToIt(poiDistances[i]);
                                                double[] mercatorCoordinates = mapView.gpsToMercator(currentSpeedCam.getLongitude(),
                                                        currentSpeedCam.getLatitude());
                                                if (currentSpeedCam.getType() == 0) {
                                                    CustomMapOperations.getInstance().drawFixedSpeedCams(poiIds[i],
                                                            mercatorCoordinates[0], mercatorCoordinates[1], currentMapMode,
                                                            areSpeedCamsIllegalInCurrentCountry, false);
                                                } else if (currentSpeedCam.getType() == 1) {
                                                    CustomMapOperations.getInstance().drawMobileSpeedCams(poiIds[i],
                                                            mercatorCoordinates[0], mercatorCoordinates[1], currentMapMode,
                                                            areSpeedCamsIllegalInCurrentCountry, false);
                                                }
                                            }
                                        }
                                    }
                                }

                                // search for drawn speed cams that are no longer reported
                                int newPoi = 0;

                                // A previously drawn id missing from the current update counts as
                                // passed. Example: drawn {5, 7} and reported {7, 9} means 5 was
                                // passed. Only the panel state changes here; no POI is deleted in
                                // this branch.
                                for (int speedCamsDrawnId : speedCamsDrawnIds) {
                                    newPoi = 0;
                                    for (int poiId : poiIds) {
                                        if (speedCamsDrawnId == poiId) {
                                            newPoi = 1;
                                            break;
                                        }
                                    }

                                    if (newPoi == 0) {
                                        setMayShowMobileSpeedCamConfirmationPanels();
                                        // the user passed the speed cam
                                        if (poiDistances[0] < 1000) {
                                            getInstance().showSpeedCamConfirmationPanels(false);
                                        }
                                    }
                                }

                            } else {
                                // Full redraw path. After a style change, the old POIs are deleted
                                // first so every reported cam is drawn again with currentMapMode.
                                if (shouldRedrawSpeedCams) {
                                    deleteDrawnSpeedCams();
                                }
                                // Holds the same ids in the same order as poiIds. The three arrays
                                // stay index-aligned with poiIds.
                                int[] poiIdsDistinct = new int[poiIds.length];
                                double[] mercatorCoordinatesX = new double[poiIds.length];
                                double[] mercatorCoordinatesY = new double[poiIds.length];
                                for (int i = 0; i < poiIds.length; i++) {
                                    poiIdsDistinct[i] = poiIds[i];
                                    SpeedCam currentSpeedCam = (SpeedCam) speedCamsFromRadiusRequestedByNG.get(poiIds[i]);
                                    currentSpeedCam.setDistanceToIt(poiDistances[i]);
                                    double[] mercatorCoordinates = mapView.gpsToMercator(currentSpeedCam.getLongitude(),
                                            currentSpeedCam.getLatitude());
                                    mercatorCoordinatesX[i] = mercatorCoordinates[0];
                                    mercatorCoordinatesY[i] = mercatorCoordinates[1];

                                    if (currentSpeedCam.getType() == 0) {
                                        CustomMapOperations.getInstance().drawFixedSpeedCams(poiIdsDistinct[i],
                                                mercatorCoordinatesX[i], mercatorCoordinatesY[i], currentMapMode, areSpeedCamsIllegalInCurrentCountry,
                                                false);
                                    } else if (currentSpeedCam.getType() == 1) {
                                        CustomMapOperations.getInstance().drawMobileSpeedCams(poiIdsDistinct[i],
                                                mercatorCoordinatesX[i], mercatorCoordinatesY[i], currentMapMode, areSpeedCamsIllegalInCurrentCountry,
                                                false);
                                    }
                                }
                                // Rendering is requested only on the full redraw path.
                                mapView.requestRender();
                                shouldRedrawSpeedCams = false;
                            }
                        }

                        // Update speedCamsDrawnIds
                        speedCamsDrawnIds = poiIds;

                        // Notifies only for a nearest cam strictly above 0 m and at most 1000 m,
                        // and only while in speed cam style.
                        if (poiDistances[0] > 0 && poiDistances[0] <= 1000 && mapModeInSpeedCamStyle) {
                            getInstance().notifySpeedCamAvailable(poiDistances[0],
                                    speedCamsFromRadiusRequestedByNG.get(poiIds[0]).getType(),
                                    ((SpeedCam) speedCamsFromRadiusRequestedByNG.get(poiIds[0])).getSpeedCamSubTypeId(),
                                    speedCamsFromRadiusRequestedByNG.get(poiIds[0]).getId(),
                                    ((SpeedCam) speedCamsFromRadiusRequestedByNG.get(poiIds[0])).getSpd());
                        }

                        // The free drive values are kept for the next passed-cam check in
                        // setMayShowMobileSpeedCamConfirmationPanels.
                        if (FREE_DRIVE_MODE) {
                            prevSpeedCamDistance = poiDistances[0];
                            prevSpeedCamType = currentSpeedCamType;
                            previousSpeedCamId = currentSpeedCamId;
                        }
                        // if there are no more speedCamsDrawnIds in the area, delete them from the map
                    } else {
                        // speedCamsDrawnIds is reset even when panning skipped the delete.
                        if (!PANNING_MODE) {
                            deleteDrawnSpeedCams();
                        }

                        speedCamsDrawnIds = null;
                        if (mapModeInSpeedCamStyle) {
                            removeSpeedcamMode();
                        }
                    }
                }
            });
        }
    }

    /**
     * The panel flag is computed before the style flag is cleared, then previousMapStyle is
     * restored.
     */
    private void removeSpeedcamMode() {
        setMayShowMobileSpeedCamConfirmationPanels();
        getInstance().showSpeedCamConfirmationPanels(true);
        mapModeInSpeedCamStyle = false;
        mapView.performFastSwitchToStyle(CustomMapOperations.getMapStyleFilesFolderPath(ForeverMapUtils.getFullTexturesPath(BaseActivity.currentActivity),
                previousMapStyle));
    }

    /**
     * This method is called for updating the mayShowMobileSpeedCamConfirmationPanels attribute.
     * The attribute will be: true - if the prev speedCam is a mobile one and it's at less then 30 m in front of the
     * user false - if not
     */
    private void setMayShowMobileSpeedCamConfirmationPanels() {
        mayShowMobileSpeedCamConfirmationPanels = false;
        // The flag is reset to false first, so a stale true never survives. Example: free drive,
        // last distance 25 m and type 1 gives true; a distance of 30 m, type 0, or any value
        // outside free drive gives false.
        if (FREE_DRIVE_MODE && prevSpeedCamDistance < 30 && prevSpeedCamType == 1) {
            mayShowMobileSpeedCamConfirmationPanels = true;
        }
    }

    /**
     * Used to draw speed cams from list retrieved after the input location request by OnReceivedSKTrackablePOIs
     *
     * @param speedCamList     the speed cams retreved from request
     * @param areSpeedCamsIDed true if the speed cams were identified on map
     */
    public void drawSpeedCamsFromList(Collection<SKTrackablePOI> speedCamList, boolean areSpeedCamsIDed) {
        // Only types 0 and 1 are drawn; areSpeedCamsIDed is passed through unchanged.
        for (SKTrackablePOI currentSpeedCam : speedCamList) {
            double[] mercatorCoordinates = mapView.gpsToMercator(currentSpeedCam.getLongitude(),
                    currentSpeedCam.getLatitude());

            if (currentSpeedCam.getType() == 0) {
                CustomMapOperations.getInstance().drawFixedSpeedCams(currentSpeedCam.getId(),
                        mercatorCoordinates[0], mercatorCoordinates[1], currentMapMode, areSpeedCamsIllegalInCurrentCountry,
                        areSpeedCamsIDed);
            } else if (currentSpeedCam.getType() == 1) {
                CustomMapOperations.getInstance().drawMobileSpeedCams(currentSpeedCam.getId(), mercatorCoordinates[0],
                        mercatorCoordinates[1], currentMapMode, areSpeedCamsIllegalInCurrentCountry, areSpeedCamsIDed);
            }
        }
    }

    /**
     * Used to delete speed cams retrieved after the OnReceivedSKTrackablePOI callback
     *
     * @param speedCamList the speed cams that are retrieved after the OnReceivedSKTrackablePOI callback
     */
    public void deleteSpeedCamsFromSKTrackablePOIList(Collection<SKTrackablePOI> speedCamList) {
        logSpeedCamsToFile("deleteSpeedCamsFromSKTrackablePOIList: list size=" + speedCamList.size());
        for (SKTrackablePOI currentSpeedCam : speedCamList) {
            mapView.deleteCustomPoi(currentSpeedCam.getId());
        }

    }

    /**
     * Deletes the last drawn speed cams from current location
     */
    public void deleteDrawnSpeedCams() {
        logSpeedCamsToFile("deleteDrawnSpeedCams: is speedCamsDrawnIds null: " + (speedCamsDrawnIds == null));
        if (speedCamsDrawnIds != null) {
            logSpeedCamsToFile("deleteDrawnSpeedCams: speedCamsDrawnIds NOT null size=" + speedCamsDrawnIds.length);
            for (int speedCamsDrawnId : speedCamsDrawnIds) {
                mapView.deleteCustomPoi(speedCamsDrawnId);
            }
        }
    }

    /**
     * Retrieves speed cams around the user's last known position, unless a retrieval is already running
     */
    public void retrieveSpeedCams() {
        // A new task starts only when speed cams are enabled and no earlier task is RUNNING; a
        // PENDING or FINISHED task does not block. The retrieval position is recorded before the
        // task starts.
        if (speedCamsEnabled
                && (retrieveSpeedCamsFromDriveTask == null || retrieveSpeedCamsFromDriveTask.getStatus() != AsyncTask.Status.RUNNING)) {
            lastSpeedCamsRetrievalLatitude = BaseActivity.lastUserPosition.getLatitude();
            lastSpeedCamsRetrievalLongitude = BaseActivity.lastUserPosition.getLongitude();
            retrieveSpeedCamsFromDriveTask = null;
            retrieveSpeedCamsFromDriveTask = new SpeedCamsTask(
                    BaseActivity.lastUserPosition.getLatitude(), BaseActivity.lastUserPosition.getLongitude(),
                    10000, (byte) 2).execute();
        }
    }

    /**
     * Redraws the speed cams on the map when the map style is changed in drive.
     *
     * @param mapMode           current Map mode
     * @param fromCancelPanning true to redraw right away, false to redraw at the next POI update
     */
    public void redrawSpeedCams(boolean mapMode, boolean fromCancelPanning) {
        currentMapMode = mapMode;

        // With false, the redraw waits for the next onReceivedPOIs, which takes the full redraw
        // path. With true, it redraws at once without requesting a render here.
        if (!fromCancelPanning) {
            shouldRedrawSpeedCams = true;
        } else {
            shouldRedrawSpeedCams = false;

            // draw speed cams retrieved after requesting by radius and by route request
            deleteAllRetrievedSpeedCams();
            drawAllRetrievedSpeedCams();
            // Drawn ids unknown to the tracker map are skipped.
            if (speedCamsDrawnIds != null && speedCamsFromRadiusRequestedByNG != null) {
                for (int speedCamsDrawnId : speedCamsDrawnIds) {
                    SpeedCam currentSpeedCam = (SpeedCam) speedCamsFromRadiusRequestedByNG.get(speedCamsDrawnId);
                    if (currentSpeedCam != null) {
                        double[] mercatorCoordinates = mapView.gpsToMercator(currentSpeedCam.getLongitude(),
                                currentSpeedCam.getLatitude());
                        if (currentSpeedCam.getType() == 0) {
                            CustomMapOperations.getInstance().drawFixedSpeedCams(speedCamsDrawnId,
                                    mercatorCoordinates[0], mercatorCoordinates[1], currentMapMode,
                                    areSpeedCamsIllegalInCurrentCountry, false);
                        } else if (currentSpeedCam.getType() == 1) {
                            CustomMapOperations.getInstance().drawMobileSpeedCams(speedCamsDrawnId,
                                    mercatorCoordinates[0], mercatorCoordinates[1], currentMapMode,
                                    areSpeedCamsIllegalInCurrentCountry, false);
                        }
                    }
                }
            }

        }
    }

    /**
     * Deletes all the speed cams from the maps - those that are retrieved by radius and the ones that are retrieved by
     * route
     */
    public void clearAllSpeedCamsFromMap() {
        deleteDrawnSpeedCams();
        deleteAllRetrievedSpeedCams();
    }

    /**
     * Used to log info about speed cams operations (draw/delete) in order to see what happens when speed cams are
     * drawn.
     *
     * @param message message to be logged
     */
    public void logSpeedCamsToFile(String message) {
        // Logs only in debug mode, appending to speedcams.log on external storage. The file is
        // opened and closed on each call, and IO errors are printed, not rethrown.
        if (ForeverMapUtils.isAppInDebugMode()) {
            try {
                PrintWriter pw = new PrintWriter(new FileWriter(Environment.getExternalStorageDirectory() + "/speedcams.log", true));
                pw.append(message + "\n");
                pw.flush();
                pw.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returnes the list of codes of installed maps
     *
     * @return the codes of the installed maps, empty if there are none
     */
    private List<String> getCountries() {
        MapDAO dao = mapApp.getMapDAO();
        List<DownloadResource> countriesAndCities = dao.getAllInstalledMaps();
        List<String> list;
        // Never returns null; a null DAO result gives an empty list.
        if (countriesAndCities != null) {
            list = new ArrayList<>();
            for (DownloadResource c : countriesAndCities) {
                list.add(c.getCode());
            }
        } else {
            list = new ArrayList<>();
        }
        return list;
    }

    /**
     * Get the name of list of country codes
     *
     * @param iSOCodeSet the country codes
     * @return list of countries names
     */
    private List<String> getNameofCountries(Sets.SetView<String> iSOCodeSet) {
        // The set view is copied into a list before the DAO call.
        return mapApp.getMapDAO().selectMapNamesByCode(new ArrayList<>(iSOCodeSet));
    }

    /**
     * Shows roaming screen.
     */
    private void showRoamingScreen(int selectedRoute) {
        FERRIES_SCREEN = false;
        boolean caughtException = false;
        List<String> countriesNames = null;
        try {
            List<String> downloadedCountries = getCountries();
            // Worked example: the route passes {DE, AT, IT}, the start country is DE and the
            // installed maps are {AT}. Removing the start country leaves {AT, IT}, and removing
            // installed maps leaves {IT}, so only IT is listed. A missing entry for the route
            // makes this throw, which the catch below turns into a plain drive start.
            Sets.SetView<String> difference =
                    Sets.difference(Sets.newHashSet(Sets.difference(Sets.newHashSet(connectRouteToPassedCountries.get(selectedRoute)),
                            Sets.newHashSet(countryCodeStart))), Sets.newHashSet(downloadedCountries));
            countriesNames = getNameofCountries(difference);
        } catch (Exception e) {
            caughtException = true;
        }
        // The roaming screen appears only when a passed country has no installed map. Names are
        // joined one per line, with a trailing newline.
        if (!caughtException && countriesNames != null && countriesNames.size() > 0) {
            String roamingScreenCountriesNames = "";
            for (String name : countriesNames) {
                roamingScreenCountriesNames += name + "\n";
            }
            ROAMING_SCREEN = true;
            initRoamingScreen(roamingScreenCountriesNames);
        } else {
            ROAMING_SCREEN = false;
            startDriveMode();
        }
    }

    /**
     * Starts navigation on the clicked route: shows the avoid ferries screen or the roaming screen when needed,
     * otherwise starts the drive mode.
     */
    public void startNavigation() {
        // DRIVE_MODE_REQUESTED blocks repeated starts; it is not reset in this method.
        if (!DRIVE_MODE_REQUESTED) {
            DRIVE_MODE_REQUESTED = true;
            // CLICKED_ROUTE_ID indexes routeIds. The ferries screen takes precedence, and is never
            // shown once FIRST_ROUTE_COMPLETE is true.
            if (routeIds != null && routeIds.size() > 0 && showAvoidFerriesScreen(preferences.getBooleanPreference("avoidFerries"), routeIds.get(CLICKED_ROUTE_ID))
                    && !FIRST_ROUTE_COMPLETE) {
                initAvoidFerriesScreen();
            } else if (NetworkUtils.isApplicationInOnlineStatus(BaseActivity.currentActivity)
                    && NetworkUtils.isInternetAvailable(BaseActivity.currentActivity)) {
                showRoamingScreen(CLICKED_ROUTE_ID);
            } else {
                startDriveMode();
            }
        }
    }

    /**
     * Called for receiving the retrieved speed cams by input location request
     *
     * @param speedCamsInRadius     the speed cams around the requested position, by id
     * @param speedCamsFromTheRoute the speed cams along the route
     */
    public void onReceivedRequestedSpeedCams(Map<Integer, SKTrackablePOI> speedCamsInRadius,
                                             List<SKTrackablePOI> speedCamsFromTheRoute) {
        // The old lists are removed from the map before their references are replaced; afterwards
        // their ids would no longer be reachable.
        deleteAllRetrievedSpeedCams();
        this.speedCamsFromCurrentPositionAndRadius = speedCamsInRadius;
        this.speedCamsFromTheRoute = speedCamsFromTheRoute;
        drawAllRetrievedSpeedCams();
    }

    /**
     * Used for drawing all the retrieved speed cams by request. -from the radius and the route one
     */
    private void drawAllRetrievedSpeedCams() {
        // Radius cams are drawn with areSpeedCamsIDed true and route cams with false.
        if (speedCamsFromCurrentPositionAndRadius != null) {
            drawSpeedCamsFromList(speedCamsFromCurrentPositionAndRadius.values(), true);
        }

        if (speedCamsFromTheRoute != null) {
            drawSpeedCamsFromList(speedCamsFromTheRoute, false);
        }

    }

    /**
     * Used for deleting all the retrieved speed cams by request. -from the radius and the route one
     */
    private void deleteAllRetrievedSpeedCams() {
        if (speedCamsFromCurrentPositionAndRadius != null) {
            deleteSpeedCamsFromSKTrackablePOIList(speedCamsFromCurrentPositionAndRadius.values());
        }
        if (speedCamsFromTheRoute != null) {
            deleteSpeedCamsFromSKTrackablePOIList(speedCamsFromTheRoute);
        }
    }

    /**
     * Formats a distance through the framework, initializing the map data again if the framework is not
     * initialized.
     *
     * @return the formatted distance, empty if it could not be formatted
     */
    private String formatDistance(int distance) {
        // One retry after reinitializing happens only when the cause text starts with the
        // SKMapsInitializationException class name. Any other runtime error returns an empty
        // string.
        if (mapApp.getFrameworkMapObject() != null) {
            try {
                return mapApp.getFrameworkMapObject().formatDistance(distance);
            } catch (RuntimeException ex) {
                Logging.writeLog("NavigationWorkflow", "Exception when executing framework operations = "
                        + ex.getMessage(), 0);
                if (ex.getCause() != null && ex.getCause().toString() != null
                        && ex.getCause().toString().startsWith("com.zentatec.ngx.exception.SKMapsInitializationException")) {
                    ForeverMapUtils.initializeMapData(BaseActivity.currentActivity);
                    if (mapApp.getFrameworkMapObject() != null) {
                        return mapApp.getFrameworkMapObject().formatDistance(distance);
                    }
                }
            }
        } else {
            // With no framework object, the map data is initialized and the call is tried once.
            // The result is an empty string if the object is still null.
            ForeverMapUtils.initializeMapData(BaseActivity.currentActivity);
            if (mapApp.getFrameworkMapObject() != null) {
                return mapApp.getFrameworkMapObject().formatDistance(distance);
            }
        }
        return "";
    }

}
