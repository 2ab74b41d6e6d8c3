package com.zentatec.forevermapngtrial.util.jsonparsing;

import com.google.gson.stream.JsonReader;
import com.zentatec.forevermapngtrial.http.ServerStatusResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Class used for parsing the data received from the server after the login request
 * 
 * 
 */
public class LoginJsonParsingData {

	// Tag items
	private static final String STATUS_KEY = "status";
	private static final String USER_ACCOUNT = "userAccount";
	/**
	 * Static and shared by all instances; each parse resets it to 0, so it stays 0 when
	 * userAccount is absent or reading fails before reaching it.
	 */
	public static int user_id = 0;
	private static final String SESSION_ID = "sessionid";

	private String sessionId;
	private ServerStatusResponse statusResponse;

	/**
	 * Parse the given json data in a correct format
	 * 
	 * @param inputStream
	 *            InputStream containing the json data
	 * @throws IOException
	 */
	public void parseJsonData(InputStream inputStream) throws IOException {
		user_id = 0;
		JsonReader reader = new JsonReader(new InputStreamReader(inputStream, "UTF-8"));
		reader.beginObject();
		while (reader.hasNext()) {
			String name = reader.nextName();
			if (name.equals(STATUS_KEY)) {
				statusResponse = ServerStatusResponse.parseServerStatusResponse(reader);
			}
			// user id
			else if (name.equals(USER_ACCOUNT)) {
				// Expects userAccount to hold exactly one member with an integer value; its key is
				// ignored, and a second member makes endObject throw.
				reader.beginObject();
				reader.nextName();
				int id = reader.nextInt();
				user_id = id;
				reader.endObject();
			}
			// session id
			else if (name.equals(SESSION_ID)) {
				sessionId = reader.nextString();
			} else {
				reader.skipValue();
			}
		}
		reader.endObject();
	}

	/**
	 * @return the statusResponse
	 */
	public ServerStatusResponse getStatusResponse() {
		return statusResponse;
	}

	/**
	 * @return sessionId
	 */
	public String getSessionId() {
		return sessionId;
	}

}
