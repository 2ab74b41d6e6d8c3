/*
 * Logs in with the username and password saved in the preferences and reports the outcome through
 * two abstract callbacks, supplied as anonymous subclasses by the favorite tasks. The constructor
 * reads the credentials and builds the GET URL, and doInBackground sends it and parses the JSON
 * answer into parser. onPostExecute stores the returned session id on success and calls exactly
 * one of executeOnSuccessfulLogin or executeOnFailedLogin. Because the credentials are read in the
 * constructor, later changes to the preferences do not affect a task that already exists.
 */
package com.zentatec.forevermapngtrial.http.sync;

import android.net.Uri;
import android.os.AsyncTask;

import com.zentatec.forevermapngtrial.application.ForeverMapApplication;
import com.zentatec.forevermapngtrial.http.HTTPRequest;
import com.zentatec.forevermapngtrial.http.ServerStatusResponse;
import com.zentatec.forevermapngtrial.ui.activity.BaseActivity;
import com.zentatec.forevermapngtrial.util.ForeverMapUtils;
import com.zentatec.forevermapngtrial.util.jsonparsing.LoginJsonParsingData;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Task which tries to login using saved credentials
 * 
 */
public abstract class LoginTask extends AsyncTask<Void, Void, HttpResponse> {

	private ForeverMapApplication mapApp;
	protected LoginJsonParsingData parser;
	private String url;
	
	/**
	 * Constructor
	 */
	public LoginTask() {
		
		// A current activity must exist at construction time, since the application and its
		// preferences are reached through it.
		mapApp = (ForeverMapApplication) BaseActivity.currentActivity.getApplicationContext();
		parser = new LoginJsonParsingData();

		String username = mapApp.getApplicationPreferences().getStringPreference("username");
		String password = mapApp.getApplicationPreferences().getStringPreference("password");

		// Create the parameter list for login (GET) request
		StringBuilder paramsUrl = new StringBuilder();
		// Both values are URL-encoded, so a password such as "a&b" is sent as "a%26b" and cannot
		// split the query.
		paramsUrl.append("auth.username").append("=").append(Uri.encode(username)).append("&")
				.append("auth.password").append("=").append(Uri.encode(password));

		// The query string is appended directly to the base URL that HTTPRequest returns for 8.
		url = HTTPRequest.getInstance().getConnectionUrlBase(8)
				+ paramsUrl.toString();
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
			// The body is parsed on the background thread whatever the status is, so onPostExecute
			// only reads the result from parser.
			parser.parseJsonData(response.getEntity().getContent());
			return response;
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		
		return null;		
	}
	
	/* (non-Javadoc)
	 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
	 */
	@Override
	protected void onPostExecute(HttpResponse response) {

		super.onPostExecute( response );
		
		// Each branch below calls exactly one of the two callbacks.
		if (response != null) {
			
			if (response.getStatusLine().getStatusCode() == 200) {
			    
				// Success needs both an HTTP 200 and an OK API code; a 200 with any other code is
				// treated as invalid credentials.
				if (parser.getStatusResponse().getApiCode() == ServerStatusResponse.SERVER_RESPONSE_OK) {
				    
					// The session id is stored and saved before executeOnSuccessfulLogin runs, so
					// the callback already finds it in the preferences.
					mapApp.getApplicationPreferences().setPreference("sessionid", parser.getSessionId());			
					mapApp.getApplicationPreferences().savePreferences();
					
					// execute task on login success
					executeOnSuccessfulLogin();
				} else {
					// invalid credentials
					executeOnFailedLogin();
				}
			} else if (response.getStatusLine().getStatusCode() == 401) {
				// invalid credentials
				executeOnFailedLogin();
			} else {
				// Any other status is also reported as a failed login.
				executeOnFailedLogin();
			}
		} else {
			// no internet
			executeOnFailedLogin();
		}
	}

	/**
	 * Call this method if the login was successful
	 */
	public abstract void executeOnSuccessfulLogin();
	
	/**
	 * Call this method if the login wasn't successful
	 */
	public abstract void executeOnFailedLogin();
	
}
