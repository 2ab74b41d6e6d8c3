package com.zentatec.forevermapngtrial.http.sync;

import android.os.AsyncTask;

import com.zentatec.forevermapngtrial.application.ForeverMapApplication;
import com.zentatec.forevermapngtrial.http.HTTPRequest;
import com.zentatec.forevermapngtrial.ui.activity.BaseActivity;
import com.zentatec.forevermapngtrial.util.ForeverMapUtils;
import com.zentatec.forevermapngtrial.util.Logging;
import com.zentatec.forevermapngtrial.util.jsonparsing.FavoritesSyncParsingData;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Base class for all tasks related to CSP request
 */

public class SyncFavoritesTask extends AsyncTask<HttpPost, Void, HttpResponse> {

	/**
	 * Log tag
	 */
	public static final String TAG = "BookmarkRequest";

	/**
	 * List bookmarks
	 */
	public static final String CSP_LIST_BOOKMARKS = "listBookmarks";

	/**
	 * Create a new bookmark
	 * 
	 */
	public static final String CSP_CREATE_BOOKMARK = "createBookmark";

	/**
	 * Delete a bookmark
	 */
	public static final String CSP_DELETE_BOOKMARK = "deleteBookmark";

	/**
	 * Update a bookmark
	 */
	public static final String CSP_UPDATE_BOOKMARK = "updateBookmark";

	/**
	 * Internal status code from request
	 */
	protected int statusCode;
	/**
	 * Status code from server response data
	 */
	protected int apiCode;
	/**
	 * FavoritesSyncParsingData object used for reading response data
	 */
	protected FavoritesSyncParsingData parser = new FavoritesSyncParsingData();
	/**
	 * Data attached to request data
	 */
	private List<NameValuePair> requestParams = new ArrayList<NameValuePair>();
	/**
	 * Relogin if session is expired
	 */
	private boolean allowLogin;
	/**
	 * Request type, used to know which action we are monitoring
	 */
	private String requestType;

	/**
	 * Sync task for cloud synchronized bookmarks (aka favorites)
	 * 
	 * @param allowRelogin
	 *            Allow new request to be made if user is not logged in anymore
	 */
	public SyncFavoritesTask(boolean allowRelogin) {
		// Subclasses check this flag on a 401 to decide whether to log in again and retry.
		allowLogin = allowRelogin;
	}

	/**
	 * Stores csp request type. Used for checking success and actions afterwards
	 * 
	 * @param requestType
	 *            One of constants from this class containing CSP_ in its name
	 */
	public void setRequestType(String requestType) {
		this.requestType = requestType;
	}

	/**
	 * Whether login is allowed or not
	 * 
	 * @return True if login is allowed
	 */
	public boolean isLoginAllowed() {
		return allowLogin;
	}

	/**
	 * Adds a data parameter that we will want to send to the server
	 * 
	 * @param key
	 *            Name used for getting it in server script
	 * @param value
	 *            Value for our given key
	 */
	public void addRequestParam(String key, String value) {
		// Parameters keep insertion order. A repeated key is sent twice, not replaced.
		requestParams.add(new BasicNameValuePair(key, value));
		Logging.writeLog(TAG, " - param: " + key + " -> " + value, 3);
	}

	/**
	 * Prepares request for sending
	 */
	public void run() {
		// setRequestType must be called before run, since both the URL and the response parsing
		// depend on it.
		String url = HTTPRequest.getInstance().getCSPConnectionUrlBase(requestType);
		HttpPost request = new HttpPost(url);
		try {
			// Values are form-encoded as UTF-8, so non-ASCII names reach the server intact.
			request.setEntity(new UrlEncodedFormEntity(requestParams, "UTF-8"));
			ForeverMapUtils.addHeaderToRequestUrl(request);
			request.addHeader("Content-Type",
					"application/x-www-form-urlencoded");
			Logging.writeLog(TAG, " - using stored sessionid", 3);
			// The stored session id is sent as a cookie. An expired session shows up as a 401,
			// which subclasses may handle by logging in again.
			request.addHeader(
					"Cookie",
					"JSESSIONID="
							+ ((ForeverMapApplication) BaseActivity.currentActivity
									.getApplication()).getApplicationPreferences()
									.getStringPreference("sessionid"));
			Logging.writeLog(TAG, " > request URL: " + url, 3);
			// AsyncTask.execute must be called from the UI thread and only once per instance, so
			// each run needs a new task object.
			execute(request);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

	}

	@Override
	protected HttpResponse doInBackground(HttpPost... url) {
		HttpResponse response = null;
		HttpParams httpParameters = new BasicHttpParams();
		// Both the connect and read timeouts are 3000 ms. A slow server yields a null response
		// rather than a long wait.
		int timeoutConnection = 3000;
		HttpConnectionParams.setConnectionTimeout(httpParameters,
				timeoutConnection);
		int timeoutSocket = 3000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
		try {
			// Only the first request passed in is sent.
			response = httpClient.execute(url[0]);
			// Parsing happens here on the background thread, so onPostExecute only reads
			// statusCode, apiCode and parser.
			serverRequestFinished(response);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			// After an exception, statusCode and apiCode keep their defaults of 0.
			response = null;
		} catch (IOException e) {
			e.printStackTrace();
			response = null;
		} finally {
			httpClient.getConnectionManager().shutdown();
		}

		return response;
	}

	/**
	 * Stores data from request if success
	 * 
	 * @param response
	 *            Response from server
	 */
	protected void serverRequestFinished(HttpResponse response) {
		this.statusCode = response.getStatusLine().getStatusCode();
		// For non-200 responses the body is not parsed, and apiCode stays 0.
		if (statusCode == 200) {
			try {
				parser.parseResponseData(response.getEntity().getContent(),
						requestType);
				apiCode = parser.getResponseStatus().getApiCode();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

}
