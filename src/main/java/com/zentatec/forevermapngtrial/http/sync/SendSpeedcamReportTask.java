package com.zentatec.forevermapngtrial.http.sync;

import android.os.AsyncTask;
import android.widget.Toast;

import com.zentatec.forevermapngtrial.R;
import com.zentatec.forevermapngtrial.ui.activity.BaseActivity;
import com.zentatec.forevermapngtrial.util.ForeverMapUtils;
import com.zentatec.forevermapngtrial.util.Logging;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * The SendSpeedcamReportTask object is used to send asynchronously the speed
 * cam report or the confirmation
 */
public class SendSpeedcamReportTask extends AsyncTask<Void, Void, HttpResponse> {

	/**
	 * The tag used for logging
	 */
	private static final String TAG = "SendSpeedcamReportTask";

	/**
	 * Flag to know if you send a report or confirm a speed cam
	 */
	private boolean reportSpeedCam;

	/**
	 * The url used for sending the report/confirmation request
	 */
	private String url;

	/**
	 * The status of the cam, used only in case of confirmation
	 */
	private byte status;

	/**
	 * The constructor of the SendSpeedcamReportTask object
	 * 
	 * @param reportSpeedCam
	 * @param lat
	 * @param lon
	 * @param speedLimit
	 * @param speed
	 * @param camType
	 * @param camSubtype
	 * @param id
	 * @param status
	 * @param speedCamDirection
	 */
	public SendSpeedcamReportTask(final boolean reportSpeedCam,
			final double lat, final double lon, final double speedLimit,
			final double speed, final byte camType, final int camSubtype,
			final int id, final byte status, final int speedCamDirection) {
		this.reportSpeedCam = reportSpeedCam;
		// Kept so onPostExecute can choose the validated or not-validated message after a
		// confirmation.
		this.status = status;
		// Reports and confirmations go to different endpoints with different parameters. Values
		// are concatenated unencoded, and doubles use Java's default toString.
		if (reportSpeedCam) {
			// report speed cam
			url = "https://direct.blitzer.de/iphone_put.php?key=API_KEY_PLACEHOLDER&requesttype=0&lat="
					+ lat
					+ "&lon="
					+ lon
					+ "&session="
					+ ForeverMapUtils.getUserId()
					+ "&speed="
					+ speedLimit
					+ "&cspeed="
					+ speed
					+ "&ver=4.1&art="
					+ camType
					+ "&type=" + camSubtype + "&direction=" + speedCamDirection;
			Logging.writeLog(TAG, "Report speedcam url: " + url, Logging.LOG_DEBUG);

		} else {
			// confirm speed cam
			url = "https://direct.blitzer.de/confirm.php?id="
					+ id
					+ "&status="
					+ status
					+ "&imei=" + ForeverMapUtils.getUserId();
			Logging.writeLog(TAG, "Speed cam confirmation url: " + url, Logging.LOG_DEBUG);
		}
	}

	@Override
	protected HttpResponse doInBackground(final Void... params) {
		HttpResponse response = null;
		DefaultHttpClient httpClient = new DefaultHttpClient();
		// Sent as POST with every parameter in the query string and no request body.
		HttpPost searchRequest = new HttpPost(url.toString());
		try {
			response = httpClient.execute(searchRequest);
			if (response.getEntity() != null) {
				response.getEntity().consumeContent();
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		return response;
	}

	@Override
	protected void onPostExecute(final HttpResponse response) {
		super.onPostExecute(response);
		// The message depends on the mode fixed at construction, not on the response content.
		if (reportSpeedCam) {
			// if the connection was successful
			if (response != null
					&& response.getStatusLine().getStatusCode() == 200) {
				Logging.writeLog(TAG, "Speed cam report sent succesfully", Logging.LOG_DEBUG);
				Toast.makeText(
						BaseActivity.currentActivity,
						BaseActivity.currentActivity.getResources().getString(
								R.string.speedcam_reported_successfully),
						Toast.LENGTH_LONG).show();
			} else {

				Logging.writeLog(TAG, "Speed cam report NOT sent succesfully",
						Logging.LOG_DEBUG);
				Toast.makeText(
						BaseActivity.currentActivity,
						BaseActivity.currentActivity.getResources().getString(
								R.string.speedcam_report_failed),
						Toast.LENGTH_LONG).show();
			}
		} else {
			// if the connection was successful
			if (response != null
					&& response.getStatusLine().getStatusCode() == 200) {
				Logging.writeLog(TAG,
						"Speed cam confirmation sent succesfully", Logging.LOG_DEBUG);
				// Only status 1 shows the validated message; any other value, after a 200, shows
				// the not-validated one.
				if (status == 1) {
					Toast.makeText(
							BaseActivity.currentActivity,
							BaseActivity.currentActivity
									.getResources()
									.getString(
											R.string.speedcam_validated_message),
							Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(
							BaseActivity.currentActivity,
							BaseActivity.currentActivity
									.getResources()
									.getString(
											R.string.speedcam_not_validated_message),
							Toast.LENGTH_LONG).show();
				}
			} else {

				Logging.writeLog(TAG,
						"Speed cam confirmation NOT sent succesfully", Logging.LOG_DEBUG);
				Toast.makeText(
						BaseActivity.currentActivity,
						BaseActivity.currentActivity.getResources().getString(
								R.string.speedcam_confirmation_failed),
						Toast.LENGTH_LONG).show();
			}
		}
	}
}
