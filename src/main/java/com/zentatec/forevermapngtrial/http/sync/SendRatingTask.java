/*
 * Builds a route-rating GET URL once, in the constructor, from the given rate, the start and
 * destination coordinates, the route system and the stored preferences. The task then sends that
 * URL on a background thread and shows a toast with the outcome. The mapApp field is read during
 * construction, so BaseActivity.currentActivity must be set when the task is created.
 * doInBackground returns the response, or null when the request throws. onPostExecute runs on the
 * UI thread and treats only a non-null response with status 200 as success.
 */
package com.zentatec.forevermapngtrial.http.sync;

import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import com.zentatec.fcd.FCDTripRecorder;
import com.zentatec.forevermapngtrial.R;
import com.zentatec.forevermapngtrial.application.ForeverMapApplication;
import com.zentatec.forevermapngtrial.http.HTTPRequest;
import com.zentatec.forevermapngtrial.http.ServerStatusResponse;
import com.zentatec.forevermapngtrial.ui.activity.BaseActivity;
import com.zentatec.forevermapngtrial.util.ForeverMapUtils;
import com.zentatec.forevermapngtrial.util.Logging;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * The SendRatingTask object is used to send asynchronously the rate of the
 * route
 */
public class SendRatingTask extends AsyncTask<Void, Void, HttpResponse> {

	/**
	 * The tag used for logging
	 */
	private static final String TAG = "SendRatingTask";

	/**
	 * The decimal format pattern used to format the destination and start
	 * coordinates
	 */
	public static final String COORDINATES_DECIMAL_FORMAT_PATTERN = "0.0000";

	/**
	 * The keys in the request params
	 */
	public static final String ROUTE_RATING_ID_KEY = "routeRating";
	public static final String ROUTE_RATING_ROUTE_MODE = "profile";
	public static final String ROUTE_RATING_ROUTE_SYSTEM = "routeSystem";
	public static final String ROUTE_RATING_COMMAND_KEY = "command";
	public static final String ROUTE_RATING_DEST_KEY = "dest";
	public static final String ROUTE_RATING_START_KEY = "start";
	public static final String ROUTE_FCD_TRIP_ID = "fcdTripId";

	/**
	 * The key of the apikey request parameter
	 */
	private static String API_KEY_ID = "apikey";

	/**
	 * Each avoid key is sent as "no" when its boolean preference is true and as "yes" when it is
	 * false.
	 */
	public static final String ROUTE_AVOID_HIGHWAYS = "highways";
	public static final String ROUTE_AVOID_TOLL_ROADS = "toll";
	public static final String ROUTE_AVOID_FERRIES = "ferries";

	/**
	 * The possible route systems
	 */
	public static final String ROUTE_RATING_ROUTE_SYSTEM_OFFBOARD = "OFFBOARD";
	public static final String ROUTE_RATING_ROUTE_SYSTEM_ONBOARD = "ONBOARD";
	public static final String ROUTE_RATING_ROUTE_SYSTEM_HYBRID = "HYBRID";

	/**
	 * The possible route modes
	 */
	public static final String ROUTE_RATING_ROUTE_MODE_CAR_EFFICIENT = "carFastestOsmPlus";
	public static final String ROUTE_RATING_ROUTE_MODE_CAR_SHORTEST = "carShortest";
	public static final String ROUTE_RATING_ROUTE_MODE_CAR_FASTEST = "carFastest";

	/**
	 * The received rate from the user
	 */
	private float rate;

	/**
	 * The url used for sending the request
	 */
	private String url;

	/**
	 * Field initializers run before the constructor body, so this is already set when the
	 * constructor reads preferences; a null currentActivity throws here.
	 */
	private ForeverMapApplication mapApp = (ForeverMapApplication) BaseActivity.currentActivity
			.getApplicationContext();

	public SendRatingTask(final float rate, final double destination_lat,
			final double destination_long, final double start_lat,
			final double start_long) {
		this.rate = rate;

		// The integer route system is turned into its text form by getRouteSystemId.
		final int routeSystem = ForeverMapUtils.getRouteSystem();
		final StringBuilder paramsUrl = new StringBuilder();
		final StringBuilder connectionUrl = new StringBuilder();
		// With rate 4.5, routeProfile "1" and route system 0, the query starts with
		// "command=routeRating&routeRating=4.5&profile=carShortest&routeSystem=OFFBOARD".
		// Coordinates follow in Java's default double text form as "lat,long" pairs.
		paramsUrl.append(ROUTE_RATING_COMMAND_KEY).append("=")
				.append(ROUTE_RATING_ID_KEY).append("&")
				.append(ROUTE_RATING_ID_KEY).append("=")
				.append(Float.toString(rate)).append("&")
				.append(ROUTE_RATING_ROUTE_MODE).append("=")
				.append(getRouteModeId()).append("&")
				.append(ROUTE_RATING_ROUTE_SYSTEM).append("=")
				.append(getRouteSystemId(routeSystem)).append("&")
				.append(ROUTE_RATING_DEST_KEY).append("=")
				.append(destination_lat).append(",").append(destination_long)
				.append("&").append(ROUTE_RATING_START_KEY).append("=")
				.append(start_lat).append(",").append(start_long).append("&")
				.append(API_KEY_ID).append("=")
				.append(HTTPRequest.getInstance().getDevKey()).append("&")
				.append(ROUTE_AVOID_HIGHWAYS)
				.append("=")
				.append(mapApp.getApplicationPreferences().getBooleanPreference(
						"avoidHighways") ? "no" : "yes").append("&")
				.append(ROUTE_AVOID_TOLL_ROADS)
				.append("=")
				.append(mapApp.getApplicationPreferences().getBooleanPreference(
						"avoidTollRoads") ? "no" : "yes")
				.append("&")
				.append(ROUTE_AVOID_FERRIES)
				.append("=")
				.append(mapApp.getApplicationPreferences().getBooleanPreference(
						"avoidFerries") ? "no" : "yes");
		// adding tripId if exists
		if (mapApp.getApplicationPreferences().getStringPreference("navigationType")
				.equals("Real")
				&& mapApp.getApplicationPreferences().getBooleanPreference(
						"FCDEnabled")) {
			// The trip id is added only when navigationType is "Real" and FCDEnabled is true. It
			// comes from the static FCDTripRecorder.lastFinishedTripId.
			paramsUrl.append("&").append(ROUTE_FCD_TRIP_ID).append("=")
					.append(FCDTripRecorder.lastFinishedTripId);
		}
		connectionUrl.append(HTTPRequest.getInstance().getConnectionUrlBase(9));
		// Uri.encode percent-encodes every character outside its unreserved set, except the listed
		// ",:/=&". This keeps the key/value separators and the coordinate commas literal, while a
		// space in any value becomes %20.
		connectionUrl.append(Uri.encode(paramsUrl.toString(), ",:/=&"));
		url = connectionUrl.toString();
		Logging.writeLog(TAG, "send rate request link= " + url, Logging.LOG_DEBUG);
	}

	/**
	 * Gets the routeSystemId based on the assigned routeSystem in the Settings
	 * Screen
	 */
	private String getRouteSystemId(final int routeSystem) {
		// Any route system other than 0, 1 or 2 falls through the switch and keeps OFFBOARD.
		String routeSystemID = ROUTE_RATING_ROUTE_SYSTEM_OFFBOARD;
		switch (routeSystem) {
			case 0 : {
				routeSystemID = ROUTE_RATING_ROUTE_SYSTEM_OFFBOARD;
				break;
			}
			case 1 : {
				routeSystemID = ROUTE_RATING_ROUTE_SYSTEM_ONBOARD;
				break;
			}
			case 2 : {
				routeSystemID = ROUTE_RATING_ROUTE_SYSTEM_HYBRID;
				break;
			}
		}
		return routeSystemID;
	}

	/**
	 * Gets the routeModeId based the routeParameters in the Settings Screen
	 */
	private String getRouteModeId() {
		// Integer.parseInt throws NumberFormatException if routeProfile is not numeric. A numeric
		// value other than 0, 1 or 2 keeps carFastest.
		final int routeMode = Integer.parseInt(mapApp.getApplicationPreferences()
				.getStringPreference("routeProfile"));
		String routeModeId = ROUTE_RATING_ROUTE_MODE_CAR_FASTEST;
		switch (routeMode) {
			case 0 :
				routeModeId = ROUTE_RATING_ROUTE_MODE_CAR_FASTEST;
				break;
			case 1 :
				routeModeId = ROUTE_RATING_ROUTE_MODE_CAR_SHORTEST;
				break;
			case 2 :
				routeModeId = ROUTE_RATING_ROUTE_MODE_CAR_EFFICIENT;
				break;
			default :
				break;
		}

		return routeModeId;
	}

	@Override
	protected HttpResponse doInBackground(final Void... params) {
		HttpResponse response = null;
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpGet searchRequest = new HttpGet(url.toString());
		// Headers must be attached before execute, because the request is sent as built.
		ForeverMapUtils.addHeaderToRequestUrl(searchRequest);
		try {
			// If execute throws, the response stays null, and onPostExecute reports that as a
			// failed rating.
			response = httpClient.execute(searchRequest);
			if (response.getEntity() != null) {
				// The body is never read. Consuming it releases the entity's stream before the
				// connection manager is shut down.
				response.getEntity().consumeContent();
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Runs whether execute succeeded or threw, so the per-task client's connections are
			// released in every case.
			httpClient.getConnectionManager().shutdown();
		}
		return response;
	}

	@Override
	protected void onPostExecute(final HttpResponse response) {
		// A null response, a thrown request or any status other than 200, redirects included,
		// takes the failure branch. Both toasts use BaseActivity.currentActivity as their context.
		super.onPostExecute(response);

		// if the connection was successful
		if (response != null && response.getStatusLine().getStatusCode() == 200) {
			Logging.writeLog(TAG, "Rate sent succesfully response= "
					+ ServerStatusResponse.SERVER_RESPONSE_OK, Logging.LOG_DEBUG);
			Toast.makeText(
					BaseActivity.currentActivity,
					BaseActivity.currentActivity.getResources().getString(
							R.string.thanks_for_rating), Toast.LENGTH_LONG)
					.show();
		} else {
			Logging.writeLog(TAG,
					"Rate NOT sent succesfully", Logging.LOG_DEBUG);
			Toast.makeText(
					BaseActivity.currentActivity,
					BaseActivity.currentActivity.getResources().getString(
							R.string.rating_failed), Toast.LENGTH_LONG).show();
		}
	}
}
