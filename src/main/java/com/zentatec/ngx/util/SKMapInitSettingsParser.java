/*
 * Reads a JSON map-settings file into a new SKMapsInitSettings, one top-level key at a time.
 * parseJsonData streams the object with a Gson JsonReader and dispatches on each name. Known keys
 * call setters, a few are only logged, and unknown keys are skipped so newer files still parse.
 * The nested "i18n" object is read into its own SKMapInternationalizationSettings, which replaces
 * the one held by the result. getLanguageByLanguadeCode turns language codes into the byte values
 * that setter expects.
 */
package com.zentatec.ngx.util;

import com.google.gson.stream.JsonReader;
import com.zentatec.ngx.SKMapInternationalizationSettings;
import com.zentatec.ngx.SKMapsInitSettings;
import com.zentatec.ngx.map.SKMapViewStyle;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * this class is the parser for the Map Settings Json file
 * it uses the gson library to parse this file
 * @hide
 */
public class SKMapInitSettingsParser {


 // The API version.

    private final static String API_VERSION_KEY = "apiVersion";
    // The API key.

    private final static String API_KEY = "apiKey";
    // The style name.

    private final static String STYLE_NAME_KEY = "styleName";
    // Show bike lanes. 0 for off, any other value for on.

    private final static String BICYCLE_LANES_KEY = "bicycleLanes";
    // Show oneway arrows. 0 for off, any other value for on.

    private final static String ONE_WAY_ARROWS_KEY = "onewayArrows";
    // Adjusts the relative size (scale) of the visual representations of the map elements.

    private final static String SCALE_FACTOR_KEY = "scaleFactor";
    // 0 hides the POI icons, 1 shows the important ones, 2 shows all of them.
    private static final String POIS_KEY = "pois";
    // Relief shading setting, only logged.
    private static final String RELIEF_SHADING_KEY = "reliefShading";
    // Label settings for map items.
    private static final String INTERNATIONALIZATION_KEY = "i18n";
    /**
     * Keys inside the "i18n" object; they are matched only while that nested object is open, never
     * at the top level.
     */
    private static final String PRIMARY_LANGUAGE_KEY = "primaryLang";
    private static final String FALLBACK_LANGUAGE_KEY = "fallbackLang";
    private static final String FIRST_LABEL_KEY = "firstLabel";
    private static final String SECONDARY_LABEL_KEY = "secondaryLabel";
    private static final String COMBINED_LABELS_KEY = "combinedLabels";
    /**
     * Tag passed to every SKLogging call in this parser.
     */
    private static final String TAG = "SKMapInitSettingsParser";


    /**
     * Matches case-insensitively, so "EN" and "en" both give 1, and the order is en 1, de 2, fr 3,
     * it 4, es 5, ru 6; any other code or null gives -1, which callers treat as "leave the
     * default".
     */
    private byte getLanguageByLanguadeCode(String languageCode) {
        if (languageCode != null) {
            if (languageCode.equalsIgnoreCase("en")) {
                return 1;
            }
            if (languageCode.equalsIgnoreCase("de")) {
                return 2;
            }
            if (languageCode.equalsIgnoreCase("fr")) {
                return 3;
            }
            if (languageCode.equalsIgnoreCase("it")) {
                return 4;
            }
            if (languageCode.equalsIgnoreCase("es")) {
                return 5;
            }
            if (languageCode.equalsIgnoreCase("ru")) {
                return 6;
            }
        }

        return -1;
    }

    /**
     * this method opens the Json file and reads each setting from there.
     * each property is saved into SKMapsInitSettings
     * @param path the path to the Json file
     * @param packageName the prefix of the map view style name
     * @return the parsed settings
     * @throws IOException if the file cannot be read or parsed
     */
    public SKMapsInitSettings parseJsonData(String path, String packageName) throws IOException {
        // A missing file throws FileNotFoundException here, before the try block, so no reader is
        // created in that case.
        File settingsFile = new File(path);
        InputStream is = new FileInputStream(settingsFile);
        // The stream is decoded explicitly as UTF-8 instead of the platform default charset.
        JsonReader jsonReader = new JsonReader(new InputStreamReader(is, "UTF-8"));
        SKMapsInitSettings currentSettings = new SKMapsInitSettings();
        try {
        // The root must be a JSON object; a root array or scalar makes beginObject throw an
        // IOException subclass.
        jsonReader.beginObject();
        while (jsonReader.hasNext()) {
            String attrName = jsonReader.nextName();
            if (attrName.equals(API_VERSION_KEY)) {
                // The version is read as a double only so that it can be logged; nothing stores
                // it.
                SKLogging.writeLog(SKMapInitSettingsParser.TAG, "API VERSION " + jsonReader.nextDouble(), SKLogging.LOG_DEBUG);
            } else if (attrName.equals(API_KEY)) {
                // The key value must still be consumed to move the reader past it, but it is
                // neither stored nor written to the log.
                jsonReader.nextString();
                SKLogging.writeLog(SKMapInitSettingsParser.TAG, "API KEY read", SKLogging.LOG_DEBUG);
            } else if (attrName.equals(STYLE_NAME_KEY)) {
                String nightModeName = jsonReader.nextString();
                // For example, packageName "com.x" and styleName "night" give the style name
                // "com.x.night" and the file "night.json".
                currentSettings.setCurrentMapViewStyle(new SKMapViewStyle(packageName + "." + nightModeName, nightModeName + ".json"));
                SKLogging.writeLog(SKMapInitSettingsParser.TAG, "STYLE NAME " + nightModeName, SKLogging.LOG_DEBUG);
            } else if (attrName.equals(BICYCLE_LANES_KEY)) {
                // Any nonzero integer means on, so 2 gives true and 0 gives false; a non-integer
                // value throws.
                boolean bikeRoute = (jsonReader.nextInt() == 0) ? false : true;
                SKLogging.writeLog(SKMapInitSettingsParser.TAG, "BICYCLE LANES " + bikeRoute, SKLogging.LOG_DEBUG);
                currentSettings.setShowBicycleLanes(bikeRoute);
            } else if (attrName.equals(ONE_WAY_ARROWS_KEY)) {
                boolean onewayVisible = (jsonReader.nextInt() == 0) ? false : true;
                SKLogging.writeLog(SKMapInitSettingsParser.TAG, "ONE WAY ARROWS " + onewayVisible, SKLogging.LOG_DEBUG);
                currentSettings.setOneWayArrows(onewayVisible);
            } else if (attrName.equals(SCALE_FACTOR_KEY)) {
                double scale = jsonReader.nextDouble();
                SKLogging.writeLog(SKMapInitSettingsParser.TAG, "SCALE FACTOR  " + scale, SKLogging.LOG_DEBUG);
                // Narrowing to float can lose precision; for example, 1.1 is stored as the nearest
                // float.
                currentSettings.setScaleFactor((float) scale);
            } else if (attrName.equals(POIS_KEY)) {
                // The three flags are set together, so each level includes the ones below it.
                int cityPois = jsonReader.nextInt();
                switch (cityPois) {
                    case 0:
                        currentSettings.setCityPoisShown(false);
                        currentSettings.setGeneratedPoisShown(false);
                        currentSettings.setImportantPoisShown(false);
                        break;
                    case 1:
                        currentSettings.setCityPoisShown(false);
                        currentSettings.setGeneratedPoisShown(false);
                        currentSettings.setImportantPoisShown(true);
                        break;
                    case 2:
                        currentSettings.setCityPoisShown(true);
                        currentSettings.setGeneratedPoisShown(true);
                        currentSettings.setImportantPoisShown(true);
                        // A value outside 0 to 2 matches no case, so the three flags keep their
                        // previous values, but the number is still logged.
                        break;
                }
                SKLogging.writeLog(SKMapInitSettingsParser.TAG, "POIS  " + cityPois, SKLogging.LOG_DEBUG);
            } else if (attrName.equals(RELIEF_SHADING_KEY)) {
                // Consumed and logged only; no setting receives it.
                int reliefShading = jsonReader.nextInt();
                SKLogging.writeLog(SKMapInitSettingsParser.TAG, "RELIEF SHADING  " + reliefShading, SKLogging.LOG_DEBUG);
            } else if (attrName.equals(INTERNATIONALIZATION_KEY)) {
                // The object read here builds fresh language settings and hands them to
                // currentSettings.
                jsonReader.beginObject();
                // A fresh object means keys missing from "i18n" keep that object's defaults, not
                // values set earlier on currentSettings.
                SKMapInternationalizationSettings mapLanguageSettings = new SKMapInternationalizationSettings();
                while (jsonReader.hasNext()) {
                    String internationalizationAttrName = jsonReader.nextName();
                    if (internationalizationAttrName.equals(PRIMARY_LANGUAGE_KEY)) {
                        String primaryLanguage = jsonReader.nextString();
                        // The lookup runs twice, once to test and once to store; an unknown code
                        // such as "pt" is logged but not applied.
                        if (getLanguageByLanguadeCode(primaryLanguage) != -1) {
                            mapLanguageSettings.setPrimaryLanguage(getLanguageByLanguadeCode(primaryLanguage));
                        }
                        SKLogging.writeLog(SKMapInitSettingsParser.TAG, "PRIMARY LANGUAGE  " + primaryLanguage, SKLogging.LOG_DEBUG);
                    } else if (internationalizationAttrName.equals(FALLBACK_LANGUAGE_KEY)) {
                        String fallbackLanguage = jsonReader.nextString();
                        if (getLanguageByLanguadeCode(fallbackLanguage) != -1) {
                            mapLanguageSettings.setFallbackLanguage(getLanguageByLanguadeCode(fallbackLanguage));
                        }
                        SKLogging.writeLog(SKMapInitSettingsParser.TAG, "FALLBACK LANGUAGE  " + fallbackLanguage, SKLogging.LOG_DEBUG);
                    } else if (internationalizationAttrName.equals(FIRST_LABEL_KEY)) {
                        // The cast keeps only the low 8 bits, so 300 becomes 44 and 200 becomes
                        // -56.
                        byte firstLabelOption = (byte) jsonReader.nextInt();
                        mapLanguageSettings.setFirstLabelOption(firstLabelOption);
                        SKLogging.writeLog(SKMapInitSettingsParser.TAG, "FIRST LABEL  " + firstLabelOption, SKLogging.LOG_DEBUG);
                    } else if (internationalizationAttrName.equals(SECONDARY_LABEL_KEY)) {
                        byte secondLabelOption = (byte) jsonReader.nextInt();
                        mapLanguageSettings.setSecondLabelOption(secondLabelOption);
                        SKLogging.writeLog(SKMapInitSettingsParser.TAG, "SECONDARY LABEL  " + secondLabelOption, SKLogging.LOG_DEBUG);
                    } else if (internationalizationAttrName.equals(COMBINED_LABELS_KEY)) {
                        byte combinedLabelsOption = (byte) jsonReader.nextInt();
                        // Only 1 turns combined labels on; 0 or any other value leaves the setting
                        // as the new object's default and does not set it to false.
                        if (combinedLabelsOption == 1) {
                            mapLanguageSettings.setShowBothLabels(true);
                        }
                        SKLogging.writeLog(SKMapInitSettingsParser.TAG, "COMBINED LABEL  " + combinedLabelsOption, SKLogging.LOG_DEBUG);
                    } else {
                        // Unknown keys inside "i18n" are skipped so the loop stays aligned with
                        // the next name.
                        jsonReader.skipValue();
                    }
                }
                // Stored even when the object was empty or every key was unknown, so an "i18n" key
                // always replaces the previous internationalization settings.
                currentSettings.setMapInternationalizationSettings(mapLanguageSettings);
                // Closes the nested object so the outer loop continues at the next top-level name.
                jsonReader.endObject();
            } else {
                // skipValue also skips whole nested objects or arrays, so unknown structured
                // values do not break the loop.
                jsonReader.skipValue();
            }
        }
        // Checks that the root object ends properly.
        jsonReader.endObject();
        } finally {
        // Closing the JsonReader also closes the InputStreamReader and file stream under it, even
        // when parsing throws.
        jsonReader.close();
        }
        // Settings whose keys were absent keep the values set by the SKMapsInitSettings
        // constructor.
        return currentSettings;
    }
}
