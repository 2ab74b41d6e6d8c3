/*
 * Parses a server response listing reported bugs into a list of ReportedBug objects. parseJsonData
 * reads the top-level object and, for the bugs array, calls readBug per element. readBug creates
 * the bug in a shared field, then readAddress and readPoint fill that same object from nested
 * objects. Unknown keys are skipped at each level.
 */
package com.zentatec.forevermapngtrial.util.jsonparsing;

import com.google.gson.stream.JsonReader;
import com.zentatec.forevermapngtrial.http.ServerStatusResponse;
import com.zentatec.forevermapngtrial.model.ReportedBug;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Class used for parsing the data received from the server
 * 
 * 
 */
public class ReportedBugsJsonParsingData {

	/**
	 * Holds the bug being built; readBug replaces it and readPoint and readAddress write into it,
	 * so those two only make sense when called from readBug.
	 */
	private ReportedBug reportedBug;

	// Tag items
	private static final String BUGS_JSON_ID = "bugs";
	private static final String BUGS_ID = "id";
	private static final String BUGS_TYPE_ID = "type";
	private static final String BUGS_STATUS_ID = "status";
	private static final String BUGS_DESCRIPTION_ID = "description";
	private static final String BUGS_CREATION_DATE_ID = "creationDate";
	private static final String BUGS_ADDRESS_ID = "address";
	private static final String BUGS_ADDRESS_CITY_ID = "city";
	private static final String BUGS_ADDRESS_STREET_ID = "street";
	private static final String BUGS_POINT_ID = "point";
	private static final String BUGS_POINT_LONGITUDE_ID = "longitude";
	private static final String BUGS_POINT_LATITUDE_ID = "latitude";

	private ServerStatusResponse statusResponse;

	/**
	 * Parse the given json data in a correct format
	 * 
	 * @param inputStream
	 *            InputStream containing the json data
	 * @throws IOException
	 */
	public List<ReportedBug> parseJsonData(InputStream inputStream) throws IOException {

		// A response without a bugs key returns this empty list rather than null.
		List<ReportedBug> reportedBugs = new ArrayList<ReportedBug>();
		JsonReader reader = new JsonReader(new InputStreamReader(inputStream, "UTF-8"));

		reader.beginObject();

		while (reader.hasNext()) {

			String name = reader.nextName();

			if (name.equals(BUGS_JSON_ID)) {

				reader.beginArray();

				while (reader.hasNext()) {
					reportedBugs.add(readBug(reader));
				}
				reader.endArray();
			} else {

				reader.skipValue();
			}

		}
		reader.endObject();
		return reportedBugs;
	}

	/**
	 * Returns the object now in reportedBug; the next call swaps in a new instance, so bugs
	 * already returned are not overwritten.
	 */
	private ReportedBug readBug(JsonReader reader) throws IOException {

		reportedBug = null;
		reportedBug = new ReportedBug();

		reader.beginObject();
		while (reader.hasNext()) {
			String name = reader.nextName();

			if (name.equals(BUGS_ID)) {
				// The id is read as a number and stored as decimal text, so 42 becomes "42"; a
				// non-integer id makes nextLong throw.
				reportedBug.id = Long.toString(reader.nextLong());
			} else if (name.equals(BUGS_TYPE_ID)) {

				reportedBug.setType(reader.nextString());
			} else if (name.equals(BUGS_STATUS_ID)) {
				reportedBug.status = reader.nextString();
			} else if (name.equals(BUGS_DESCRIPTION_ID)) {
				reportedBug.description = reader.nextString();
			} else if (name.equals(BUGS_CREATION_DATE_ID)) {
				reportedBug.setCreationDate(reader.nextString());
			} else if (name.equals(BUGS_ADDRESS_ID)) {
				readAddress(reader);
			} else if (name.equals(BUGS_POINT_ID)) {
				readPoint(reader);
			} else {
				reader.skipValue();
			}
		}
		reader.endObject();
		return reportedBug;
	}

	/**
	 * Longitude is stored as point X and latitude as point Y; other keys in the point object are
	 * skipped.
	 */
	private void readPoint(JsonReader reader) throws IOException {

		reader.beginObject();
		while (reader.hasNext()) {
			String name = reader.nextName();
			if (name.equals(BUGS_POINT_LONGITUDE_ID)) {
				reportedBug.setPointX(reader.nextDouble());
			} else if (name.equals(BUGS_POINT_LATITUDE_ID)) {
				reportedBug.setPointY(reader.nextDouble());
			} else {
				reader.skipValue();
			}
		}
		reader.endObject();

	}

	/**
	 * Only city and street are kept from the address object; a missing one leaves that field as
	 * ReportedBug set it.
	 */
	private void readAddress(JsonReader reader) throws IOException {
		reader.beginObject();

		while (reader.hasNext()) {
			String name = reader.nextName();
			if (name.equals(BUGS_ADDRESS_CITY_ID)) {
				reportedBug.cityAddress = reader.nextString();

			} else if (name.equals(BUGS_ADDRESS_STREET_ID)) {
				reportedBug.streetAdress = reader.nextString();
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
}
