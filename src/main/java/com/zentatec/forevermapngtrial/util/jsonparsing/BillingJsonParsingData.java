package com.zentatec.forevermapngtrial.util.jsonparsing;

import com.google.gson.stream.JsonReader;
import com.zentatec.forevermapngtrial.http.ServerStatusResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Class responsible for parsing raw data containing server status, user's credits and other data needed for the billing
 * The data is parsed using a stream
 */
public class BillingJsonParsingData {

    private static final String STATUS_KEY = "status";

    private static final String PRODUCT_LIST_KEY = "productList";

    private static final String ID_KEY = "id";

    private static final String TYPE_KEY = "type";

    private static final String ACTIVE_KEY = "active";

    private static final String CREDITS_KEY = "credits";

    private static final String EXPIRED_KEY = "expired";

    /** The in memory representation holding the server status response. */
    private ServerStatusResponse statusResponse;

    /** The in memory representation holding the id of the free country. */
    private String freeCountryID;

    /** flag indicating if trial application has expired.*/
    private boolean trialApplicationExpired;

    /**
     * Parses the raw data converting it into memory classes.
     *
     * @param data the raw data to parse
     * @throws IOException
     *             exception thrown when a problem occurred while reading the stream
     */
    public void parseJsonData(InputStream data) throws IOException {

        // The reader is not closed here; the caller owns the stream.
        JsonReader reader = new JsonReader(new InputStreamReader(data, "UTF-8"));
        reader.beginObject();
        while (reader.hasNext()) {
            String key = reader.nextName();
            if (key.equals(STATUS_KEY)) { // status
                // The status parser must consume the whole status value so that the next nextName
                // lands on a key.
                statusResponse = ServerStatusResponse.parseServerStatusResponse(reader);
            } else if (key.equals(PRODUCT_LIST_KEY)) {
                reader.beginArray();
                while (reader.hasNext()) {
                    reader.beginObject();
                    while (reader.hasNext()) {
                        String keyAux = reader.nextName();
                        if (keyAux.equals(ID_KEY)) {
                            // Every product overwrites this field, so the id of the last product
                            // in the list is kept.
                            freeCountryID = reader.nextString();
                        } else if (keyAux.equals(TYPE_KEY)) {
                            // The type, active and credits values are read only to move the reader
                            // past them.
                            reader.nextString();
                        } else if (keyAux.equals(ACTIVE_KEY)) {
                            reader.nextBoolean();
                        } else if (keyAux.equals(CREDITS_KEY)) {
                            reader.nextString();
                        } else {
                            reader.skipValue();
                        }
                    }
                    reader.endObject();
                }
                reader.endArray();
            } else if (key.equals(EXPIRED_KEY)) {
                // Stays false when the key is absent.
                trialApplicationExpired = reader.nextBoolean();
            }
        }
        reader.endObject();
    }

    /**
     * Gets the status response.
     *
     * @return the status response
     */
    public ServerStatusResponse getStatusResponse() {
        return statusResponse;
    }

    /**
     * Gets the id of the free country.
     *
     * @return the free country id
     */
    public String getFreeCountryID() {
        return freeCountryID;
    }

    /**
     * Indicates whether or not the trial application has expired.
     *
     * @return The value of the flag.
     */
    public boolean hasTrialApplicationExpired() {
        return trialApplicationExpired;
    }

}
