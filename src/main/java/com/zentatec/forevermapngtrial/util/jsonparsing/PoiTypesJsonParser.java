/*
 * Turns a JSON stream into a list of SKPOIData records, one for each element of the top-level
 * "style" array that carries a "category" key. Keys inside an element are read in stream order,
 * and the record is created only when "category" is met, so fields that come before it are read
 * and dropped. Only "point.icon.texture" is read from the nested point object, and every unknown
 * key is skipped whole so the reader stays in step.
 */
package com.zentatec.forevermapngtrial.util.jsonparsing;

import com.google.gson.stream.JsonReader;
import com.zentatec.ngx.map.SKPOIData;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class PoiTypesJsonParser {

    private static final String STYLES_KEY = "style";
    private static final String CATEGORY_KEY = "category";
    private static final String CATEGORY_ID_KEY = "categoryid";
    private static final String ID_KEY = "id";
    private static final String NAME_KEY = "name";
    private static final String PRIORITY_KEY = "priority";
    private static final String POINT_KEY = "point";
    private static final String ICON_KEY = "icon";
    private static final String TEXTURE_KEY = "texture";

    /**
     * Walks three nested levels (top object, style array, style element) with the streaming reader
     * and returns the records in array order; no "style" key or an empty style array gives an
     * empty list.
     */
    public ArrayList<SKPOIData> parseJsonData2(InputStream jsonInputStream) throws IOException {

        ArrayList<SKPOIData> placeTypesList = new ArrayList<SKPOIData>();

        JsonReader reader = new JsonReader(new InputStreamReader(jsonInputStream, "UTF-8"));
        // Lenient mode lets the reader accept some non-standard JSON such as comments and unquoted
        // names instead of failing.
        reader.setLenient(true);
        reader.beginObject();
        while (reader.hasNext()) {
            String key = reader.nextName();
            // Only the "style" value is parsed, and any other top-level value is skipped.
            if (key.equals(STYLES_KEY)) {
                reader.beginArray();
                while (reader.hasNext()) {
                    reader.beginObject();
                    // Both locals are reset for each element, so no field from one style element
                    // can carry over to the next.
                    SKPOIData placeType = null;
                    String poiCategory = null;
                    while (reader.hasNext()) {
                        String innerKey = reader.nextName();
                        if (innerKey.equals(CATEGORY_KEY)) {
                            // A second "category" in one element makes a fresh record, which drops
                            // whatever was already set on the first.
                            placeType = new SKPOIData();
                            poiCategory = reader.nextString();
                            placeType.setCategoryName(poiCategory);
                        } else if (innerKey.equals(CATEGORY_ID_KEY)) {
                            // The value is read as a double and truncated by the cast, so 12.0
                            // becomes 12 and 3.9 becomes 3.
                            double poiCategoryId = reader.nextDouble();
                            if (placeType != null) {
                                placeType.setCategoryId((int) poiCategoryId);
                            }
                        } else if (innerKey.equals(ID_KEY)) {
                            String poiIdString = reader.nextString();
                            // The id holds two integers joined by a dot, e.g. "1234.50" gives type
                            // id 1234 and zoom level 50; an id with no dot sets neither, and a
                            // second dot makes parseInt throw NumberFormatException.
                            if (placeType != null && poiIdString.contains(".")) {
                                int poiId = Integer.parseInt(poiIdString.substring(0, poiIdString.indexOf(".")));
                                placeType.setTypeId(poiId);
                                int zoomLevel = Integer.parseInt(poiIdString.substring(poiIdString.indexOf(".") + 1));
                                placeType.setZoomLevel(zoomLevel);
                            }
                        } else if (innerKey.equals(NAME_KEY)) {
                            // Name strings are joined with ';' and set split at ';' again, so
                            // ["a","b"] gives the names a and b and an empty array one empty name.
                            StringBuilder poiName = new StringBuilder();
                            int nameCnt = 0;
                            // The name array is always consumed, even with no record, so the
                            // reader stays in step for the next key.
                            reader.beginArray();
                            while (reader.hasNext()) {
                                if (nameCnt > 0) {
                                    poiName.append(";").append(reader.nextString());
                                } else {
                                    poiName.append(reader.nextString());
                                }
                                nameCnt++;
                            }
                            reader.endArray();
                            // poiCategory and placeType are set together, so this check means a
                            // record exists.
                            if (poiCategory != null) {
                                placeType.setNames(poiName.toString().split(";"));
                            }
                        } else if (innerKey.equals(PRIORITY_KEY)) {
                            int np = reader.nextInt();
                            if (placeType != null) {
                                placeType.setPriority(np);
                            }
                        } else if (innerKey.equals(POINT_KEY)) {
                            // Only point.icon.texture is taken, and all other nested keys are
                            // skipped at their own level.
                            reader.beginObject();
                            while (reader.hasNext()) {
                                if (reader.nextName().equals(ICON_KEY)) {
                                    reader.beginObject();
                                    while (reader.hasNext()) {
                                        if (reader.nextName().equals(TEXTURE_KEY)) {
                                            int textureId = reader.nextInt();
                                            if (placeType != null) {
                                                placeType.setTextureId(textureId);
                                            }
                                        } else {
                                            reader.skipValue();
                                        }
                                    }
                                    reader.endObject();
                                } else {
                                    reader.skipValue();
                                }
                            }
                            reader.endObject();
                        } else {
                            reader.skipValue();
                        }
                    }
                    reader.endObject();
                    // Elements without a "category" key produce no record and are left out of the
                    // list.
                    if (placeType != null) {
                        placeTypesList.add(placeType);
                    }
                }
                reader.endArray();
            } else {
                reader.skipValue();
            }
        }
        // Closing the reader also closes the underlying reader and the caller's input stream.
        reader.close();
        return placeTypesList;
    }
}
