/*
 * Parses a geocoding server response, streamed as one JSON object, into a status, a list of Place
 * objects and an attribution string. parseJsonData walks the top-level keys and hands the places
 * array to parsePlaces, which calls readPlace once per element. The attribution text is not kept
 * here: it is pushed into the application object. Unknown keys at every level are skipped. Callers
 * must run parseJsonData before the getters, which only return what that call stored.
 */
package com.zentatec.forevermapngtrial.util.jsonparsing;

import android.app.Activity;

import com.google.gson.stream.JsonReader;
import com.zentatec.forevermapngtrial.application.ForeverMapApplication;
import com.zentatec.forevermapngtrial.http.ServerStatusResponse;
import com.zentatec.forevermapngtrial.model.Place;
import com.zentatec.forevermapngtrial.ui.activity.BaseActivity;
import com.zentatec.ngx.search.SKAddress;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Class used for parsing the data received from the geocoding API
 * 
 * 
 */
public class GecodingJsonParsingData {

	// Tag items
	private static final String STATUS_KEY = "status";
	private static final String RESULTS = "results";
	private static final String PLACES = "places";
	private static final String ACCURACY = "accuracy";
	private static final String ACCURACY_LEVEL = "level";
	private static final String ACCURACY_DESCRIPTION = "accuracy_description";
	private static final String DISTANCE = "distance";
	private static final String TYPE = "type";
	private static final String NAME = "name";
	private static final String INFO = "info";
	private static final String ADDRESS = "address";
	private static final String COUNTRY_CODE = "countryCode";
	private static final String COUNTRY = "country";
	private static final String STATE = "state";
	private static final String STATE_CODE = "stateCode";
	private static final String CITY = "city";
	private static final String SUBLOCALITY = "sublocality";
	private static final String POSTAL_CODE = "postalCode";
	private static final String STREET = "street";
	private static final String NUMBER = "number";
	private static final String POINT = "point";
	private static final String LATITUDE = "latitude";
	private static final String LONGITUDE = "longitude";
	private static final String VICINITY = "vicinity";
	private static final String TYPES = "types";
	private static final String ATTRIBUTIONS = "attributions";

	/**
	 * Used only to reach the application context when an attributions array is met.
	 */
	private Activity currentActivity;

	/**
	 * Both stay null until parseJsonData meets the matching top-level key; the getters hand them
	 * back as they are.
	 */
	private ServerStatusResponse statusResponse;
	private List<Place> places;

	/**
	 * Constructor
	 * 
	 * @param currentActivity
	 */
	public GecodingJsonParsingData(Activity currentActivity) {
		this.currentActivity = currentActivity;
	}

	/**
	 * Parse the given json data in a correct format
	 * 
	 * @param inputStream
	 *            InputStream containing the json data
	 * @throws IOException
	 *             I/O Exception while reading from the stream
	 */
	public void parseJsonData(InputStream inputStream) throws IOException {
		// The body must be a single JSON object, otherwise beginObject throws; the stream is
		// decoded as UTF-8.
		JsonReader reader = new JsonReader(new InputStreamReader(inputStream, "UTF-8"));
		reader.beginObject();
		while (reader.hasNext()) {
			String name = reader.nextName();
			// The parameters value must be an object; each name and value inside it is skipped one
			// token at a time.
			if (name.equals("parameters")) {
				// ignore parameters
				reader.beginObject();
				while (reader.hasNext()) {
					reader.skipValue();
				}
				reader.endObject();
			} else if (name.equals(STATUS_KEY)) {
				statusResponse = ServerStatusResponse.parseServerStatusResponse(reader);
			} else if (name.equals(RESULTS)) {
				// The results count is consumed only to move past it; it must be numeric or
				// nextInt throws.
				reader.nextInt();
			} else if (name.equals(PLACES)) {
				places = parsePlaces(reader);
			} else if (name.equals(ATTRIBUTIONS)) {
				reader.beginArray();
				// Each attribution gets a trailing newline and the last one is then cut, so
				// ["A","B"] becomes "A\nB"; an empty array yields "" and that is still stored.
				StringBuilder sb = new StringBuilder();
				while (reader.hasNext()) {
					sb.append(reader.nextString()).append("\n");
				}
				String attribution = sb.toString();
				if (!attribution.isEmpty()) {
					attribution = attribution.substring(0, attribution.length() - 1);
				}
				// The application context must be a ForeverMapApplication, or the cast throws
				// ClassCastException.
				ForeverMapApplication mapApp = (ForeverMapApplication) currentActivity.getApplicationContext();
				mapApp.setAttributions(attribution);
				reader.endArray();
			} else {
				reader.skipValue();
			}
		}
		reader.endObject();
	}

	/**
	 * parse a list of places
	 * 
	 * @param reader
	 *            JsonReader
	 * @return the list of place objects
	 * @throws IOException
	 *             I/O Exception while reading from the stream
	 */
	private List<Place> parsePlaces(JsonReader reader) throws IOException {
		// Elements become Places in array order; an empty array gives an empty list, not null.
		List<Place> places = new ArrayList<Place>();
		reader.beginArray();
		while (reader.hasNext()) {
			places.add(readPlace(reader));
		}
		reader.endArray();
		return places;
	}

	/**
	 * read a place from the json data
	 * 
	 * @param reader
	 *            JsonReader
	 * @return the Place object
	 * @throws IOException
	 *             I/O Exception while reading from the stream
	 */
	private Place readPlace(JsonReader reader) throws IOException {
		// Keys absent from the object leave the Place fields as its constructor set them.
		reader.beginObject();
		Place currentPlace = new Place();
		while (reader.hasNext()) {
			String name = reader.nextName();
			if (name.equals(ACCURACY)) {
				reader.beginObject();
				while (reader.hasNext()) {
					String value = reader.nextName();
					if (value.equals(ACCURACY_LEVEL)) {
						int acuuracyLevel = reader.nextInt();
						currentPlace.setAccuracyLevel(acuuracyLevel);
					} else if (value.equals(ACCURACY_DESCRIPTION)) {
						String accuracyDescription = reader.nextString();
						currentPlace.setAccuracyDescription(accuracyDescription);
					} else {
						reader.skipValue();
					}
				}
				reader.endObject();
			} else if (name.equals(DISTANCE)) {
				int distance = reader.nextInt();
				currentPlace.setDistance(distance);
			} else if (name.equals(TYPE) && BaseActivity.isAddressSeachActivityOpened()) {
				int type = reader.nextInt();
				if (type == 999) {
					currentPlace.setIsPoi(true);
					currentPlace.setDestinationIsPoint(true);
				}
			} else if (name.equals(NAME)) {
				String value = reader.nextString();
				// Four specific characters are swapped for fixed replacements; the same mapping is
				// repeated for city, sublocality, street and vicinity, so a change must be made in
				// all five places.
				value = value.replace("\u021b", "\u0163").replace("\u021a", "\u0162").replace("\u0218", "\u015e")
						.replace("\u0219", "\u015f");
				currentPlace.setName(value);
			} else if (name.equals(INFO)) {
				String value = reader.nextString();
				currentPlace.setInfo(value);
			} else if (name.equals(ADDRESS)) {
				// A new SKAddress is attached even when the address object is empty.
				SKAddress address = new SKAddress();
				reader.beginObject();
				while (reader.hasNext()) {
					String value = reader.nextName();
					if (value.equals(COUNTRY_CODE)) {
						String countryCode = reader.nextString();
						address.setCountryCode(countryCode);
					} else if (value.equals(COUNTRY)) {
						String country = reader.nextString();
						address.setCountryName(country);
					} else if (value.equals(STATE)) {
						String state = reader.nextString();
						address.setState(state);
					} else if (value.equals(STATE_CODE)) {
						String stateCode = reader.nextString();
						address.setStateCode(stateCode);
					} else if (value.equals(CITY)) {
						String city = reader.nextString();
						city = city.replace("\u021b", "\u0163").replace("\u021a", "\u0162").replace("\u0218", "\u015e")
								.replace("\u0219", "\u015f");
						address.setCity(city);
					} else if (value.equals(SUBLOCALITY)) {
						String sublocality = reader.nextString();
						sublocality = sublocality.replace("\u021b", "\u0163").replace("\u021a", "\u0162")
								.replace("\u0218", "\u015e").replace("\u0219", "\u015f");
						address.setSublocality(sublocality);
					} else if (value.equals(POSTAL_CODE)) {
						String postalCode = reader.nextString();
						address.setPostalCode(postalCode);
					} else if (value.equals(STREET)) {
						String street = reader.nextString();
						street = street.replace("\u021b", "\u0163").replace("\u021a", "\u0162")
								.replace("\u0218", "\u015e").replace("\u0219", "\u015f");
						address.setStreet(street);
					} else if (value.equals(NUMBER)) {
						String number = reader.nextString();
						address.setNumber(number);
						// A house number also marks the destination as a point, the same flag the
						// type 999 case sets.
						currentPlace.setDestinationIsPoint(true);
					} else {
						reader.skipValue();
					}
				}
				reader.endObject();
				currentPlace.setAddress(address);
			} else if (name.equals(POINT)) {
				reader.beginObject();
				while (reader.hasNext()) {
					String value = reader.nextName();
					// A missing latitude or longitude leaves that coordinate at the Place default.
					if (value.equals(LATITUDE)) {
						double latitude = reader.nextDouble();
						currentPlace.setLatitude(latitude);
					} else if (value.equals(LONGITUDE)) {
						double longitude = reader.nextDouble();
						currentPlace.setLongitude(longitude);
					} else {
						reader.skipValue();
					}
				}
				reader.endObject();
			} else if (name.equals(VICINITY)) {
				String vicinity = reader.nextString();
				vicinity = vicinity.replace("\u021b", "\u0163").replace("\u021a", "\u0162")
						.replace("\u0218", "\u015e").replace("\u0219", "\u015f");
				currentPlace.setExternalAddress(vicinity);
			} else if (name.equals(TYPES)) {
				// Any types array sets the category ID to -1 whatever it holds; each element must
				// be a string, or nextString throws.
				StringBuilder sb = new StringBuilder();
				int nameCnt = 0;
				reader.beginArray();
				while (reader.hasNext()) {
					if (nameCnt > 0) {
						sb.append(";").append(reader.nextString());
					} else {
						sb.append(reader.nextString());
					}
					nameCnt++;
				}
				currentPlace.setCategoryID(-1);
				reader.endArray();
			} else {
				reader.skipValue();
			}
		}
		reader.endObject();
		return currentPlace;
	}

	/**
	 * @return the statusResponse
	 */
	public ServerStatusResponse getStatusResponse() {
		return statusResponse;
	}

	/**
	 * @return the places
	 */
	public List<Place> getPlaces() {
		return places;
	}

}
