package com.zentatec.forevermapngtrial.http;

import com.google.gson.stream.JsonReader;

import java.io.IOException;

/**
 * The "status" object of the vendor server's answers: {"apiCode": <int>, "apiMessage": "<text>"}
 */
public class ServerStatusResponse {

    public static final int SERVER_RESPONSE_OK = 600;

    public static final int SERVER_RESPONSE_NO_RESULTS = 601;

    public static final int SERVER_RESPONSE_NOT_ACCURATE = 602;

    public static final int SERVER_RESPONSE_USER_EXISTS = 603;

    public static final int SERVER_RESPONSE_ARGUMENT_INVALID = 604;

    public static final int SERVER_RESPONSE_MISSING_ARGUMENT = 605;

    public static final int SERVER_RESPONSE_ERROR_OCCURRED = 606;

    private static final String API_CODE_KEY = "apiCode";

    private int apiCode;

    /**
     * Reads the status object the reader stands on, the whole of it
     * 
     * @param reader
     *            the reader, positioned on the value of "status"
     * @return the status
     * @throws IOException
     */
    public static ServerStatusResponse parseServerStatusResponse(JsonReader reader) throws IOException {
        ServerStatusResponse response = new ServerStatusResponse();
        reader.beginObject();
        while (reader.hasNext()) {
            if (reader.nextName().equals(API_CODE_KEY)) {
                response.apiCode = reader.nextInt();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        return response;
    }

    public int getApiCode() {
        return apiCode;
    }
}
