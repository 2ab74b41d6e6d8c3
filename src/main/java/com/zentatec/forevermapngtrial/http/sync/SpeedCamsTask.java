package com.zentatec.forevermapngtrial.http.sync;

import android.os.AsyncTask;
import android.text.format.DateFormat;

import com.zentatec.forevermapngtrial.application.ForeverMapApplication;
import com.zentatec.forevermapngtrial.database.SpeedCamDAO;
import com.zentatec.forevermapngtrial.map.CustomMapOperations;
import com.zentatec.forevermapngtrial.ui.activity.BaseActivity;
import com.zentatec.forevermapngtrial.ui.navigation.NavigationWorkflow;
import com.zentatec.forevermapngtrial.util.ComputingDistance;
import com.zentatec.ngx.map.SKMapSurfaceView;
import com.zentatec.ngx.poitracker.SKTrackablePOI;

import java.util.List;
import java.util.Map;

/**
 * The SpeedCamsTask is used to get asynchronous the speed cams in different
 * cases: - in MapView - in the entire route
 */
public class SpeedCamsTask extends AsyncTask<Void, Void, Void> {

	/**
	 * Below this zoom level the map-view request retrieves nothing and leaves the result null.
	 */
	public static final float ZOOM_LEVEL_LIMIT_FOR_SPEEDCAMS_IN_MAP_VIEW = 13.98f;

	public static final int DEFAULT_RADIUS_TO_RETRIEVE_SPEEDCAMS = 10000;

	public static final int MAX_RADIUS_TO_UPDATE_THE_SPEEDCAMS_FROM_DB = 9000;

	/**
	 * The type of the request; possible values below
	 */
	public final static byte GET_SPEEDCAMS_FROM_MAPVIEW = 1;
	/**
	 * Any other request type makes both doInBackground and onPostExecute do nothing.
	 */
	public final static byte GET_SPEEDCAMS_FROM_DRIVE = 2;

	private byte requestType;
	private int radius;
	private double currentLat;
	private double currentLong;
	private List<SKTrackablePOI> speedCamsFromTheRoute;
	private Map<Integer, SKTrackablePOI> speedCamsInRadius;
	private SKMapSurfaceView mapView;

	/**
	 * Private constructor
	 */
	private SpeedCamsTask() {
		// Requires BaseActivity.currentActivity to be non-null at construction, because the map
		// view is captured here.
		mapView = ((ForeverMapApplication) BaseActivity.currentActivity
				.getApplication()).getMapView();
	}

	/**
	 * The constructor of the SpeedCamsTask object
	 * 
	 * @param currentLat
	 *            - the current latitude
	 * @param currentLong
	 *            - the current longitude
	 * @param radius
	 *            - the retrieving radius
	 * @param requestType
	 *            - the type of the request
	 */
	public SpeedCamsTask(double currentLat, double currentLong, int radius,
			byte requestType) {
		this();
		this.currentLat = currentLat;
		this.currentLong = currentLong;
		this.requestType = requestType;
		this.radius = radius;
	}

	/**
	 * The constructor of the SpeedCamsTask object
	 * 
	 * @param currentLat
	 *            - the current latitude
	 * @param currentLong
	 *            - the current longitude
	 * @param requestType
	 *            - the type of the request
	 */
	public SpeedCamsTask(double currentLat, double currentLong, byte requestType) {
		// The radius is left at 0 with this constructor. Only the map-view path replaces it, in
		// getSpeedCamsFromMapView.
		this();
		this.currentLat = currentLat;
		this.currentLong = currentLong;
		this.requestType = requestType;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.os.AsyncTask#doInBackground(Params[])
	 */
	@Override
	protected Void doInBackground(Void... params) {
		// Cancellation is checked once before the work starts. A lookup already in progress is not
		// interrupted.
		if (!isCancelled()) {
			switch (requestType) {
			case GET_SPEEDCAMS_FROM_MAPVIEW:
				getSpeedCamsFromMapView();
				break;
			case GET_SPEEDCAMS_FROM_DRIVE:
				getSpeedCamsFromDrive();
				break;
			default:
				break;
			}
		}
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
	 */
	@Override
	protected void onPostExecute(Void result) {
		if (!isCancelled()) {
			switch (requestType) {
			case GET_SPEEDCAMS_FROM_MAPVIEW:
				// speedCamsInRadius is null here when the zoom was below the limit.
				CustomMapOperations.getInstance()
						.drawRetrievedSpeedCamsInMapView(speedCamsInRadius);
				break;
			case GET_SPEEDCAMS_FROM_DRIVE:
				// speedCamsFromTheRoute is still null if retrieval returned null, the task was
				// cancelled, or drive mode was off.
				NavigationWorkflow.getInstance().onReceivedRequestedSpeedCams(
						speedCamsInRadius, speedCamsFromTheRoute);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Retrieves the speed cams for the navigation mode
	 */
	private void getSpeedCamsFromDrive() {
		speedCamsInRadius = retrieveSpeedCams();
		// Route filtering happens only in drive mode; outside it, the cams in radius are still
		// delivered on their own.
		if (speedCamsInRadius != null && !isCancelled()
				&& NavigationWorkflow.NAVIGATION_DRIVE_MODE) {
			speedCamsFromTheRoute = NavigationWorkflow
					.getInstance()
					.poiTrackerManager
					.selectPOIsFromTheRoute(BaseActivity.lastUserPosition,
							speedCamsInRadius);
			// "hh" is a 12-hour clock, so log lines from the morning and the afternoon look alike.
			NavigationWorkflow
					.getInstance()
					.logSpeedCamsToFile(
							"SpeedCamsTask: -- Timestamp --"
									+ DateFormat
											.format("dd-MM hh:mm:ss",
													System.currentTimeMillis())
									+ " doInBackground speedCams size= "
									+ speedCamsInRadius.size()
									+ " speedCamsFromTheRoute size= "
									+ speedCamsFromTheRoute.size());
		}
	}

	/**
	 * Retrieves the speed cams from MapView
	 */
	private void getSpeedCamsFromMapView() {
		if (mapView.getZoomLevel() >= ZOOM_LEVEL_LIMIT_FOR_SPEEDCAMS_IN_MAP_VIEW) {
			// The radius is recomputed from the visible map and replaces any value given to the
			// constructor.
			radius = getCurrentRadiusForSpeedCamsInMapView();
			speedCamsInRadius = retrieveSpeedCams();
		}
	}

	/**
	 * Retrieves the speed cams and returns them
	 * 
	 * @return A map of speed cams
	 */
	private Map<Integer, SKTrackablePOI> retrieveSpeedCams() {
		return SpeedCamDAO.getAllSpeedCamsInRadius(currentLat, currentLong,
				radius, true);
	}

	/**
	 * Gets the air distance from the map center to the top-left corner of the
	 * screen
	 * 
	 * @return the radius in meters as an int
	 */
	private int getCurrentRadiusForSpeedCamsInMapView() {
		// The distance from the centre to the screen corner covers the whole visible area. The
		// cast truncates, so 1234.7 m becomes 1234.
		double[] currentMapCenter = mapView.getMapCenter();
		double[] cornerOfTheScreen = mapView.screenToGPS(0, 0);
		return (int) ComputingDistance.getAirDistance(currentMapCenter[0],
				currentMapCenter[1], cornerOfTheScreen[0],
				cornerOfTheScreen[1]);
	}
}
