/*
 * Converts bookmarks between the server's JSON form and in-memory items. toCSPString writes one
 * place as a name plus a place object; parseResponseData reads a response stream, first the status
 * and then, depending on the response type, either one bookmark or the bookmark list, storing the
 * result in fields that the getters return. parseBookmark is the shared reader for both response
 * shapes, and parseBookmarkList calls it for each array element. Results persist on the instance,
 * so a parse that sets nothing leaves earlier values in place, and the getters are meaningful only
 * after parseResponseData.
 */
package com.zentatec.forevermapngtrial.util.jsonparsing;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.stream.JsonReader;
import com.zentatec.forevermapngtrial.application.ForeverMapApplication;
import com.zentatec.forevermapngtrial.http.ServerStatusResponse;
import com.zentatec.forevermapngtrial.model.Place;
import com.zentatec.forevermapngtrial.model.RecentFavoriteItem;
import com.zentatec.forevermapngtrial.ui.activity.BaseActivity;
import com.zentatec.ngx.SKPosition;
import com.zentatec.ngx.search.SKAddress;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * Class responsible for parsing raw data containing server status, user's favorites and recents and other data needed
 * for the sync
 *
 */

public class FavoritesSyncParsingData {
    

    /**
     * Names of the keys in the server's JSON; the same names are used both when writing a place
     * and when reading responses.
     */
    private static final String STATUS = "status";

    /**
     * Key of the array holding every bookmark in a list response.
     */
    private static final String BOOKMARKS = "bookmarks";

    /**
     * Key of the single bookmark returned by a create or update response.
     */
    private static final String BOOKMARK = "bookmark";

    private static final String ID = "id";

    private static final String NAME = "name";
    private static final String UPDATE_TIMESTAMP = "updateTimestamp";
    private static final String PLACE = "place";
    private static final String POINT = "point";
    private static final String LATITUDE = "lat";
    private static final String LONGITUDE = "lon";
    private static final String ADDRESS = "address";
    private static final String COUNTRY_CODE = "countryCode";
    private static final String COUNTRY = "country";
    private static final String STATE = "state";
    private static final String CITY = "city";
    private static final String POSTAL_CODE = "postalCode";
    private static final String STREET = "street";
    private static final String NUMBER = "number";

    /**
     * Set only by a list response, keyed by each bookmark's latitude and longitude; stays null
     * until then.
     */
    private Map<SKPosition, RecentFavoriteItem> favorites;
    /**
     * Set only by a create or update response whose second key is the bookmark.
     */
    private RecentFavoriteItem favorite;

    /** The in memory representation holding the server status response. */
    private ServerStatusResponse responseStatus;

    /**
     * Creates a CSP JSON representation of a bookmark.
     *
     * @return the CSP string representation of the bookmark.
     */
    public static String toCSPString(Place p) {
        // Builds the object in insertion order; for example a place named "Home" at 1.5, 2.5 with
        // only a city "X" gives
        // {"name":"Home","place":{"point":{"lat":1.5,"lon":2.5},"address":{"city":"X"}}}.
        JsonObject bm = new JsonObject();
        bm.addProperty("name", p.getDisplayedName());
        JsonObject place = new JsonObject();
        JsonObject point = new JsonObject();
        point.addProperty("lat", p.getLatitude());
        point.addProperty("lon", p.getLongitude());
        place.add(POINT, point);
        // Each address field is written only when it is non-null and non-empty, so absent values
        // never appear as null or "" in the output.
        if (p.getAddress() != null) {
            JsonObject address = new JsonObject();
            boolean atLeastOneElementAdded = false;
            if (p.getAddress().getCity() != null && !p.getAddress().getCity().equals("")) {
                address.add(CITY, new JsonPrimitive(p.getAddress().getCity()));
                atLeastOneElementAdded = true;
            }
            if (p.getAddress().getCountryCode() != null && !p.getAddress().getCountryCode().equals("")) {
                address.add(COUNTRY_CODE, new JsonPrimitive(p.getAddress().getCountryCode()));
                atLeastOneElementAdded = true;
            }
            if (p.getAddress().getCountryName() != null && !p.getAddress().getCountryName().equals("")) {
                address.add(COUNTRY, new JsonPrimitive(p.getAddress().getCountryName()));
                atLeastOneElementAdded = true;
            }
            if (p.getAddress().getState() != null && !p.getAddress().getState().equals("")) {
                address.add(STATE, new JsonPrimitive(p.getAddress().getState()));
                atLeastOneElementAdded = true;
            }
            if (p.getAddress().getPostalCode() != null && !p.getAddress().getPostalCode().equals("")) {
                address.add(POSTAL_CODE, new JsonPrimitive(p.getAddress().getPostalCode()));
                atLeastOneElementAdded = true;
            }
            if (p.getAddress().getStreet() != null && !p.getAddress().getStreet().equals("")) {
                address.add(STREET, new JsonPrimitive(p.getAddress().getStreet()));
                atLeastOneElementAdded = true;
            }
            if (p.getAddress().getNumber() != null && !p.getAddress().getNumber().equals("")) {
                address.add(NUMBER, new JsonPrimitive(p.getAddress().getNumber()));
                atLeastOneElementAdded = true;
            }
            // The address object is left out entirely when every field was skipped, rather than
            // sent as an empty object.
            if (atLeastOneElementAdded) {
                place.add(ADDRESS, address);
            }
        }
        bm.add(PLACE, place);
        return bm.toString();

    }

    /**
     * Consumes the whole JSON array at the reader's position, so the reader must be positioned at
     * the array value.
     */
    private Map<SKPosition, RecentFavoriteItem> parseBookmarkList(JsonReader reader) throws IOException {
        Map<SKPosition, RecentFavoriteItem> favorites = new HashMap<SKPosition, RecentFavoriteItem>();
        reader.beginArray();
        RecentFavoriteItem favorite;

        while (reader.hasNext()) {
            favorite = parseBookmark(reader);
            // bookmarks coming from the server are marked as unchanged
            favorite.setChangeType(RecentFavoriteItem.CHANGE_TYPE_NONE);
            // Map.put replaces any entry whose key the map treats as equal, so when two bookmarks
            // share a position, only the later one in the array is kept.
            favorites.put(new SKPosition(favorite.getPlace().getLatitude(), favorite.getPlace().getLongitude()), favorite);

        }
        reader.endArray();

        return favorites;
    }

    /**
     * Parses one bookmark
     *
     * @param reader
     *            the json reader from where it will parse the data
     * @return the parsed bookmark
     * @throws IOException
     */
    private RecentFavoriteItem parseBookmark(JsonReader reader) throws IOException {
        // The item is built from p before any field is read; the name, coordinates and address are
        // set on p afterwards, while the id and timestamp go on the item itself. Keys not handled
        // at the top level are skipped.
        reader.beginObject();
        Place p = new Place();
        p.setIsPoi(true);
        // The flag passed here is true for every bookmark read from the server.
        RecentFavoriteItem recentFavoriteItem = RecentFavoriteItem.getFromPOI(p, true);

        while (reader.hasNext()) {
            String key = reader.nextName();
            if (key.equals(ID)) {
                recentFavoriteItem.setServerId(reader.nextInt());
            } else if (key.equals(NAME)) {
                p.setName(reader.nextString());
            } else if (key.equals(UPDATE_TIMESTAMP)) {
                // The timestamp is stored exactly as the server sent it; no date parsing happens
                // here.
                String date = reader.nextString();
                recentFavoriteItem.setTimestamp(date);
            } else if (key.equals(PLACE)) {
                reader.beginObject();
                while (reader.hasNext()) {
                    key = reader.nextName();
                    if (key.equals(POINT)) {
                        reader.beginObject();
                        while (reader.hasNext()) {
                            key = reader.nextName();
                            if (key.equals(LATITUDE)) {
                                p.setLatitude(reader.nextDouble());
                            } else if (key.equals(LONGITUDE)) {
                                p.setLongitude(reader.nextDouble());
                            }
                        }
                        // Runs after the point's keys are read, so the projection uses the parsed
                        // latitude and longitude; it needs BaseActivity.currentActivity to be set
                        // when parsing.
                        p.addMercatorCoordinates((ForeverMapApplication) BaseActivity.currentActivity.getApplication());
                        reader.endObject();
                    } else if (key.equals(ADDRESS)) {
                        reader.beginObject();
                        // A new address is attached as soon as the address key appears, so a place
                        // whose address object is empty still gets a non-null address with no
                        // fields set.
                        SKAddress address = new SKAddress();
                        p.setAddress(address);
                        while (reader.hasNext()) {
                            key = reader.nextName();
                            if (key.equals(COUNTRY_CODE)) {
                                address.setCountryCode(reader.nextString());
                            } else if (key.equals(COUNTRY)) {
                                address.setCountryName(reader.nextString());
                            } else if (key.equals(STATE)) {
                                address.setState(reader.nextString());
                            } else if (key.equals(CITY)) {
                                address.setCity(reader.nextString());
                            } else if (key.equals(POSTAL_CODE)) {
                                address.setPostalCode(reader.nextString());
                            } else if (key.equals(STREET)) {
                                address.setStreet(reader.nextString());
                            } else if (key.equals(NUMBER)) {
                                address.setNumber(reader.nextString());
                            }
                        }
                        reader.endObject();
                    }

                }
                reader.endObject();
            } else {
                reader.skipValue();
            }
        }

        reader.endObject();
        return recentFavoriteItem;

    }

    /**
     * Parses a server reply; responseType chooses between the single-bookmark and list shapes. I/O
     * errors are printed and not rethrown, leaving the fields at whatever was set before the
     * failure.
     */
    public void parseResponseData(InputStream data, String responseType) {
        try {
            JsonReader reader = new JsonReader(new InputStreamReader(data, "UTF-8"));
            // Lenient mode lets the reader accept JSON that is not strictly well formed.
            reader.setLenient(true);
            reader.beginObject();

            // Reads only the first key; the status is parsed only when that key is the status, and
            // for other response types nothing past it is read.
            String key = reader.nextName();
            if (key.equals(STATUS)) { // status
                responseStatus = ServerStatusResponse.parseServerStatusResponse(reader);

            }
            // For create and update, the bookmark is expected as the key right after the status.
            if (responseType == "createBookmark" || responseType == "updateBookmark") {
                key = reader.nextName();
                if (key.equals(BOOKMARK)) { // bookmark
                    favorite = parseBookmark(reader);
                }
            } else if (responseType == "listBookmarks") {
                // A list response is scanned key by key, and keys other than the bookmark array
                // are skipped, so extra fields around the array are tolerated.
                while (reader.hasNext()) {
                    key = reader.nextName();
                    if (key.equals(BOOKMARKS)) {
                        favorites = parseBookmarkList(reader);
                    } else {
                        reader.skipValue();
                    }

                }
            }
            reader.endObject();
            // The stream is also closed in the finally block, so it is released after an exception too.
            data.close();

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                // Runs on success and on failure, so the caller's stream is released in both
                // cases; a close error is only printed.
                data.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Gets the response status.
     *
     * @return the response status
     */
    public ServerStatusResponse getResponseStatus() {
        // Null until a response whose first key is the status has been parsed.
        return responseStatus;
    }

    /**
     * Returns the map built by the last list response, or null if no list response has been
     * parsed.
     */
    public Map<SKPosition, RecentFavoriteItem> getFavorites() {
        return favorites;
    }

    /**
     * Returns the bookmark from the last create or update response, or null if none has been
     * parsed.
     */
    public RecentFavoriteItem getFavorite() {
        return favorite;
    }

}
