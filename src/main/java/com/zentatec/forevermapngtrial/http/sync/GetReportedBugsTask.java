/*
 * Downloads the list of bugs reported by one user and hands it to the reported-bugs screen.
 * onPreExecute builds the query URL, and doInBackground runs the GET and parses the JSON body into
 * the bugs field. onPostExecute checks the status; on 200 it passes the list on when the current
 * activity is a ReportedBugsActivity, and on a null or non-200 response it shows a toast. The bugs
 * field is written on the background thread and read in onPostExecute, which AsyncTask runs after
 * doInBackground returns.
 */
package com.zentatec.forevermapngtrial.http.sync;

import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import com.zentatec.forevermapngtrial.R;
import com.zentatec.forevermapngtrial.http.HTTPRequest;
import com.zentatec.forevermapngtrial.http.ServerStatusResponse;
import com.zentatec.forevermapngtrial.model.ReportedBug;
import com.zentatec.forevermapngtrial.ui.activity.BaseActivity;
import com.zentatec.forevermapngtrial.ui.activity.ReportedBugsActivity;
import com.zentatec.forevermapngtrial.util.ForeverMapUtils;
import com.zentatec.forevermapngtrial.util.Logging;
import com.zentatec.forevermapngtrial.util.jsonparsing.ReportedBugsJsonParsingData;

import java.io.IOException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Task which requests the reported bugs of a user from the server
 * 
 */
public class GetReportedBugsTask extends AsyncTask<Void, Void, HttpResponse> {

	/** The tag used to identify log entries associated with this specific class */
	private static final String TAG = "GetReportedBugsTask";
	/** The received bugs */
	private List<ReportedBug> bugs;
	/** The request url */
	private String url;
	/** the user for which the bugs will be requested */
	private String currentUser;

	public GetReportedBugsTask(String user) {
		currentUser = user;
	}

	/**
	 * @return the request url
	 */
	private String generateSendBugUrl() {
		StringBuilder paramsUrl = new StringBuilder();
		
		// The nickname is URL-encoded, so a user "a b" is sent as "author.nickname=a%20b".
		paramsUrl.append("author.nickname").append("=").append(Uri.encode(currentUser));

		// The query string is appended directly to the base URL that HTTPRequest returns for 11.
		return HTTPRequest.getInstance().getConnectionUrlBase(11)
				+ paramsUrl.toString();

	}

	/* (non-Javadoc)
	 * @see android.os.AsyncTask#onPreExecute()
	 */
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// Clearing the list first means a run that fails before parsing leaves null instead of an
		// earlier list.
		bugs = null;
		url = generateSendBugUrl();
		Logging.writeLog(TAG, "send reported bugs link= " + url, Logging.LOG_DEBUG);

	}

	/* (non-Javadoc)
	 * @see android.os.AsyncTask#doInBackground(Params[])
	 */
	@Override
	protected HttpResponse doInBackground(Void... params) {
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpGet searchRequest = new HttpGet(url.toString());
		ForeverMapUtils.addHeaderToRequestUrl(searchRequest);

		try {
			HttpResponse response = httpClient.execute(searchRequest);
			ReportedBugsJsonParsingData parser = new ReportedBugsJsonParsingData();
			// The body is parsed whatever the status code is; the status is checked only later, in
			// onPostExecute.
			bugs = parser.parseJsonData(response.getEntity().getContent());
			// The entity is consumed before the finally block shuts down the connection manager,
			// so the caller uses the returned response only for its status line.
			return response;
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			httpClient.getConnectionManager().shutdown();
		}

		// Null is returned after a network or protocol error, and onPostExecute treats it as a
		// failure.
		return null;
	}

	/* (non-Javadoc)
	 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
	 */
	@Override
	protected void onPostExecute(HttpResponse response) {

		super.onPostExecute(response);

		if (response != null && response.getStatusLine().getStatusCode() == 200) {

			// the list of reported bugs will be retrieved only from the ReportedBugsActivity
			Logging.writeLog(TAG, "reported bugs request sent succesfully response= "
					+ ServerStatusResponse.SERVER_RESPONSE_OK, Logging.LOG_DEBUG);

			// With a 200 status but another activity in front, the list is dropped without any
			// message.
			if (BaseActivity.currentActivity instanceof ReportedBugsActivity) {
				((ReportedBugsActivity) BaseActivity.currentActivity).onReceivedReportedBugs(bugs);
			}

		} else {
			Toast.makeText(BaseActivity.currentActivity,
					BaseActivity.currentActivity.getResources().getString(R.string.geocoder_dialog_title),
					Toast.LENGTH_LONG).show();
			Logging.writeLog(TAG, "reported bugs request NOT sent succesfully", Logging.LOG_DEBUG);
		}
	}

}
