package com.zentatec.forevermapngtrial.util;

import android.content.res.Resources;
import android.os.Build;

import com.zentatec.forevermapngtrial.R;
import com.zentatec.forevermapngtrial.application.ForeverMapApplication;
import com.zentatec.forevermapngtrial.database.MapDAO;
import com.zentatec.forevermapngtrial.model.DownloadResource;
import com.zentatec.forevermapngtrial.model.SameXMLVersionException;
import com.zentatec.forevermapngtrial.ui.activity.BaseActivity;
import com.zentatec.forevermapngtrial.ui.activity.DownloadActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.EmptyStackException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Class used to parse the XML with packages and regions and to insert all data into database
 * 
 */
public class MapDataParser {

    /**
     * Tag for logging purposes
     */
    private static final String TAG = "MapDataParser";

    /**
     * True if the existing map data must be updated with the new maps XML
     */
    public static boolean mustUpdateExistingMapData = false;

    /**
     * Determines whether the parsing of the XML file is finished or not
     */
    public static volatile boolean parseWasFinished = false;

    /**
     * Determines if all the operations in this class are finished.
     */
    public static volatile boolean allOperationsAreFinished = false;

    /**
     * Maps version
     */
    private int mapsVersion;

    /**
     * Content of the parsed XML, rebuilt while parsing
     */
    private StringBuilder newXmlData;

    /**
     * True if the XML map data is parsed from application resources and false if it is taken from server
     */
    private boolean parseFromApplication;

    /**
     * True if user saved account data has been deleted from device
     */
    private boolean userAccountChanged;

    /**
     * Handler for parsing XML data
     * 
     */
    private class MapDataHandler extends DefaultHandler {

        /**
         * Tag for map XML root node
         */
        private static final String MAPS_TAG = "maps";

        /**
         * Tag for packages node
         */
        private static final String PACKAGES_TAG = "packages";

        /**
         * Tag for the path to textures big file for all countries node
         */
        private static final String TEXTURES_BIG_FILE_PATH_TAG = "texturesbigfile";

        /**
         * Tag for the size of textures big file node
         */
        private static final String TEXTURES_BIG_FILE_SIZE_TAG = "sizebigfile";

        /**
         * Tag for version node
         */
        private static final String MAP_VERSION_TAG = "version";

        /**
         * Tag for each package tag
         */
        private static final String WORLD_TAG = "world";

        /**
         * Tag for each regions tag
         */
        private static final String REGIONS_TAG = "regions";

        /**
         * Tag for each xmlVersion tag
         */
        private static final String XML_VERSION_TAG = "xmlVersion";

        /**
         * Tag for each file tag
         */
        private static final String FILE_TAG = "file";

        /**
         * Tag for each name tag
         */
        private static final String NAME_TAG = "name";

        /**
         * Tag for each Danish language name tag
         */
        private static final String LANGUAGE_DA_TAG = "da";

        /**
         * Tag for each German language name tag
         */
        private static final String LANGUAGE_DE_TAG = "de";

        /**
         * Tag for each English language name tag
         */
        private static final String LANGUAGE_EN_TAG = "en";

        /**
         * Tag for each Spanish language name tag
         */
        private static final String LANGUAGE_ES_TAG = "es";

        /**
         * Tag for each French language name tag
         */
        private static final String LANGUAGE_FR_TAG = "fr";

        /**
         * Tag for each Hungarian language name tag
         */
        private static final String LANGUAGE_HU_TAG = "hu";

        /**
         * Tag for each Italian language name tag
         */
        private static final String LANGUAGE_IT_TAG = "it";

        /**
         * Tag for each Dutch language name tag
         */
        private static final String LANGUAGE_NL_TAG = "nl";

        /**
         * Tag for each Portuguese language name tag
         */
        private static final String LANGUAGE_PT_TAG = "pt";

        /**
         * Tag for each Romanian language name tag
         */
        private static final String LANGUAGE_RO_TAG = "ro";

        /**
         * Tag for each Russian language name tag
         */
        private static final String LANGUAGE_RU_TAG = "ru";

        /**
         * Tag for each Swedish language name tag
         */
        private static final String LANGUAGE_SV_TAG = "sv";

        /**
         * Tag for each Turkish language name tag
         */
        private static final String LANGUAGE_TR_TAG = "tr";

        /**
         * Tag for each type tag
         */
        private static final String TYPE_TAG = "type";

        /**
         * Tag for each size field from the XML
         */
        private static final String TOTAL_SIZE_TAG = "size";

        /**
         * Tag for each unzipped size field from the XML
         */
        private static final String UNZIP_SIZE_TAG = "unzipsize";

        /**
         * Tag for each zip path field from the XML
         */
        private static final String NB_ZIP_TAG = "nbzip";

        /**
         * Tag for each skm size field from the XML
         */
        private static final String SKM_SIZE_TAG = "skmsize";

        /**
         * Stack for the temporary region codes (so that each region to have its parent code)
         */
        private Stack<String> regionCodeStack;

        /**
         * Map which contains the code of each region and its parent region code
         */
        private Map<String, String> regionCodeMap;

        /**
         * Stack for the temporary map codes (so that each map to have its parent code)
         */
        private Stack<String> resourceCodeStack;

        /**
         * Map which contains the code of each map and its parent map code
         */
        private Map<String, String> resourceCodeMap;

        /**
         * Temporary list of parsed packages
         */
        private List<DownloadResource> maps;

        /**
         * Current parsed package
         */
        private DownloadResource currentMap;

        /**
         * Text content of the current element
         */
        private StringBuilder currentText = new StringBuilder();

        /**
         * True while parsing inside the regions node
         */
        private volatile boolean readRegionCodes;

        /**
         * True while parsing inside the world node
         */
        private volatile boolean readMapCodes;

        /**
         * Inner nodes that should be ignored and also how deep
         */
        private byte ignoredTagsDeep;

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            super.startElement(uri, localName, qName, attributes);
            // This is cleared at every opening tag, so a leaf's text holds only its own
            // characters. For container elements it holds leftover text and is never read.
            currentText.setLength(0);
            // The copy keeps element names and text only; attributes are not copied into the
            // rebuilt XML.
            newXmlData.append("<").append(localName).append(">");
            // Each packages, world or regions element starts new collections, so a repeated one
            // replaces what the earlier one collected.
            if (localName.equals(PACKAGES_TAG)) {
                maps = new ArrayList<DownloadResource>();
            } else if (localName.equals(WORLD_TAG)) {
                readMapCodes = true;
                resourceCodeMap = new HashMap<String, String>();
                resourceCodeStack = new Stack<String>();
            } else if (localName.equals(REGIONS_TAG)) {
                readRegionCodes = true;
                regionCodeMap = new HashMap<String, String>();
                regionCodeStack = new Stack<String>();
            } else if (!localName.equals(MAPS_TAG) && !localName.equals(XML_VERSION_TAG)
                    && !localName.equals(MAP_VERSION_TAG) && !localName.equals(NAME_TAG)
                    && !localName.equals(LANGUAGE_DA_TAG) && !localName.equals(LANGUAGE_DE_TAG)
                    && !localName.equals(LANGUAGE_EN_TAG) && !localName.equals(LANGUAGE_ES_TAG)
                    && !localName.equals(LANGUAGE_FR_TAG) && !localName.equals(LANGUAGE_HU_TAG)
                    && !localName.equals(LANGUAGE_IT_TAG) && !localName.equals(LANGUAGE_NL_TAG)
                    && !localName.equals(LANGUAGE_PT_TAG) && !localName.equals(LANGUAGE_RO_TAG)
                    && !localName.equals(LANGUAGE_RU_TAG) && !localName.equals(LANGUAGE_SV_TAG)
                    && !localName.equals(LANGUAGE_TR_TAG) && !localName.equals(TYPE_TAG) && !localName.equals(FILE_TAG)
                    && !localName.equals(TOTAL_SIZE_TAG) && !localName.equals(UNZIP_SIZE_TAG)
                    && !localName.equals(NB_ZIP_TAG) && !localName.equals(SKM_SIZE_TAG)
                    && !localName.equals(TEXTURES_BIG_FILE_PATH_TAG) && !localName.equals(TEXTURES_BIG_FILE_SIZE_TAG)) {

                // Inside regions or world, every unlisted element is a code, and its position on
                // the stack gives its parent. Regions is checked first, so inside both, codes go
                // to the region stack.
                if (readRegionCodes || readMapCodes) {
                    if (readRegionCodes) {
                        if (regionCodeStack != null) {
                            regionCodeStack.push(localName);
                        }
                    } else if (readMapCodes) {
                        if (resourceCodeStack != null) {
                            resourceCodeStack.push(localName);
                        }
                    }
                } else {
                    // Outside regions and world, the first unlisted element is a map, and its
                    // element name is its code. Any unlisted element nested inside it opens an
                    // ignored subtree. ignoredTagsDeep counts how deep that subtree goes, so its
                    // leaves do not overwrite the map's fields.
                    if (!insideAMapElement) {
                        insideAMapElement = true;
                        lastMapElement = localName;
                        currentMap = new DownloadResource(DownloadResource.MAP_RESOURCE);
                        currentMap.setCode(localName);
                    } else if (!insideAnIgnoredTag) {
                        insideAnIgnoredTag = true;
                        ignoredTagsDeep = 1;
                    } else {
                        ignoredTagsDeep++;
                    }
                }
            }

        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException, SameXMLVersionException {
            super.endElement(uri, localName, qName);
            newXmlData.append("</").append(localName).append(">");
            if (localName.equals(LANGUAGE_DA_TAG)) {
                if (!insideAnIgnoredTag) {
                    currentMap.setName(currentText.toString(), LANGUAGE_DA_TAG);
                }
            } else if (localName.equals(LANGUAGE_DE_TAG)) {
                if (!insideAnIgnoredTag) {
                    currentMap.setName(currentText.toString(), LANGUAGE_DE_TAG);
                }
            } else if (localName.equals(LANGUAGE_EN_TAG)) {
                if (!insideAnIgnoredTag) {
                    currentMap.setName(currentText.toString(), LANGUAGE_EN_TAG);
                }
            } else if (localName.equals(LANGUAGE_ES_TAG)) {
                if (!insideAnIgnoredTag) {
                    currentMap.setName(currentText.toString(), LANGUAGE_ES_TAG);
                }
            } else if (localName.equals(LANGUAGE_FR_TAG)) {
                if (!insideAnIgnoredTag) {
                    currentMap.setName(currentText.toString(), LANGUAGE_FR_TAG);
                }
            } else if (localName.equals(LANGUAGE_HU_TAG)) {
                if (!insideAnIgnoredTag) {
                    currentMap.setName(currentText.toString(), LANGUAGE_HU_TAG);
                }
            } else if (localName.equals(LANGUAGE_IT_TAG)) {
                if (!insideAnIgnoredTag) {
                    currentMap.setName(currentText.toString(), LANGUAGE_IT_TAG);
                }
            } else if (localName.equals(LANGUAGE_NL_TAG)) {
                if (!insideAnIgnoredTag) {
                    currentMap.setName(currentText.toString(), LANGUAGE_NL_TAG);
                }
            } else if (localName.equals(LANGUAGE_PT_TAG)) {
                if (!insideAnIgnoredTag) {
                    currentMap.setName(currentText.toString(), LANGUAGE_PT_TAG);
                }
            } else if (localName.equals(LANGUAGE_RO_TAG)) {
                if (!insideAnIgnoredTag) {
                    currentMap.setName(currentText.toString(), LANGUAGE_RO_TAG);
                }
            } else if (localName.equals(LANGUAGE_RU_TAG)) {
                if (!insideAnIgnoredTag) {
                    currentMap.setName(currentText.toString(), LANGUAGE_RU_TAG);
                }
            } else if (localName.equals(LANGUAGE_SV_TAG)) {
                if (!insideAnIgnoredTag) {
                    currentMap.setName(currentText.toString(), LANGUAGE_SV_TAG);
                }
            } else if (localName.equals(LANGUAGE_TR_TAG)) {
                if (!insideAnIgnoredTag) {
                    currentMap.setName(currentText.toString(), LANGUAGE_TR_TAG);
                }
            } else if (localName.equals(MAP_VERSION_TAG)) {
                try {
                    // This overwrites the version given to the constructor, which was used only to
                    // pick the download URL. From here on the field holds the version read from
                    // the XML.
                    mapsVersion = Integer.parseInt(currentText.toString());

                    int oldVersion = (((ForeverMapApplication) BaseActivity.currentActivity.getApplication()).getApplicationPreferences()
                            .getIntPreference("mapVersion"));

                    Logging.writeLog(TAG, "Old maps XML version = " + oldVersion + " ; new maps XML version = "
                            + mapsVersion, 0);

                    // Equal versions abort the whole parse. The exception leaves xr.parse, so
                    // endDocument never runs and nothing is written to the database or to the maps
                    // XML file; parse() passes it to stopParsingOperation.
                    if (oldVersion == mapsVersion) {
                        throw new SameXMLVersionException();
                    }
                    // A stored version of -1 means no version was saved before, so the update flag
                    // stays false.
                    if (oldVersion != -1) {
                        // we have to update the XML with the new one
                        mustUpdateExistingMapData = true;
                    }
                } catch (NumberFormatException e) {
                    // A non-numeric version is kept as 0 and skips the comparison, so the update
                    // flag is left as it was.
                    mapsVersion = 0;
                }
            } else if (localName.equals(TEXTURES_BIG_FILE_PATH_TAG)) {
                currentMap.setTexturesBigFilePath(currentText.toString());
            } else if (localName.equals(TEXTURES_BIG_FILE_SIZE_TAG)) {
                // Textures values are written to the current map even inside an ignored subtree.
                currentMap.setTexturesBigFileSize(Integer.parseInt(currentText.toString().trim()));
            } else if (localName.equals(FILE_TAG)) {
                if (!insideAnIgnoredTag) {
                    currentMap.setPath(currentText.toString());
                }
            } else if (localName.equals(NB_ZIP_TAG)) {
                if (!insideAnIgnoredTag) {
                    currentMap.setZipPath(currentText.toString());
                }
            } else if (localName.equals(TOTAL_SIZE_TAG)) {
                if (!insideAnIgnoredTag) {
                    // The size text is not trimmed, so " 1024" fails to parse and is stored as 0.
                    // The textures big file size is trimmed instead.
                    long currentSize = 0;
                    try {
                        currentSize = Long.parseLong(currentText.toString());
                    } catch (NumberFormatException exception) {
                        // an invalid size is stored as 0
                    }
                    currentMap.setSize(currentSize);

                }
            } else if (localName.equals(UNZIP_SIZE_TAG)) {
                if (!insideAnIgnoredTag) {
                    long currentSize = 0;
                    try {
                        currentSize = Long.parseLong(currentText.toString());
                    } catch (NumberFormatException exception) {
                        // an invalid size is stored as 0
                    }
                    currentMap.setUnzippedSize(currentSize);
                }
            } else if (localName.equals(SKM_SIZE_TAG)) {
                if (!insideAnIgnoredTag) {
                    long currentSize = 0;
                    try {
                        currentSize = Long.parseLong(currentText.toString());
                    } catch (NumberFormatException exception) {
                        // an invalid size is stored as 0
                    }
                    currentMap.setSkmSize(currentSize);
                }
            } else if (localName.equals(TYPE_TAG)) {
                if (!insideAnIgnoredTag) {
                    currentMap.setType(currentText.toString());
                }
            } else if (localName.equals(WORLD_TAG)) {
                readMapCodes = false;
            } else if (localName.equals(REGIONS_TAG)) {
                readRegionCodes = false;
            } else if (!localName.equals(MAPS_TAG) && !localName.equals(XML_VERSION_TAG)
                    && !localName.equals(PACKAGES_TAG) && !localName.equals(NAME_TAG)) {
                // Closing a code element pops it and records the code now on top as its parent.
                // For regions > EU > DE, closing DE maps DE to EU. Closing EU empties the stack,
                // so peek throws and EU is stored with a null parent. A code met twice keeps the
                // parent of its last occurrence.
                if (readRegionCodes || readMapCodes) {
                    String lastCode = null;
                    String previousLastCode = null;
                    try {
                        if (readRegionCodes) {
                            if (regionCodeStack != null) {
                                lastCode = regionCodeStack.pop();
                                previousLastCode = regionCodeStack.peek();
                                if (regionCodeMap != null) {
                                    regionCodeMap.put(lastCode, previousLastCode);
                                }
                            }
                        } else if (readMapCodes) {
                            if (resourceCodeStack != null) {
                                lastCode = resourceCodeStack.pop();
                                previousLastCode = resourceCodeStack.peek();
                                if (resourceCodeMap != null) {
                                    resourceCodeMap.put(lastCode, previousLastCode);
                                }
                            }
                        }
                    } catch (EmptyStackException exception) {
                        // a code without parent is stored with a null parent
                        if (previousLastCode == null) {
                            if (readRegionCodes) {
                                if (regionCodeMap != null) {
                                    regionCodeMap.put(lastCode, null);
                                }
                            } else if (readMapCodes) {
                                if (resourceCodeMap != null) {
                                    resourceCodeMap.put(lastCode, null);
                                }
                            }
                        }
                    }
                } else {
                    if (!insideAnIgnoredTag) {
                        // Only the closing tag with the same name as the map's opening tag ends
                        // the map. Same-named tags deeper down are inside an ignored subtree and
                        // never reach here.
                        if (localName.equals(lastMapElement)) {
                            insideAMapElement = false;
                            if ("purchasable".equals("purchasable")) {
                                currentMap.setState((byte) 5);
                            } else {
                                currentMap.setState((byte) 0);
                            }
                            currentMap.setDownloadOrder(-1);
                            // A map parsed before any packages element has no list and is dropped.
                            if (maps != null) {
                                maps.add(currentMap);
                            }
                        }
                    } else {
                        // Each closing ignored tag lowers the depth. At 0 the parser is back at
                        // map level, and leaf values apply again.
                        ignoredTagsDeep--;
                        if (ignoredTagsDeep <= 0) {
                            ignoredTagsDeep = 0;
                            insideAnIgnoredTag = false;
                        }
                    }
                }
            }
        }

        @Override
        public void startDocument() throws SAXException {
            super.startDocument();
            // Each document starts a new copy with its own declaration, so a retried parse does
            // not append to the copy of a failed one.
            newXmlData = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            super.characters(ch, start, length);
            currentText.append(ch, start, length);
            appendEscaped(newXmlData, ch, start, length);
        }

        @Override
        public void endDocument() throws SAXException {
            // The network stream and connection are closed before the database work starts.
            closeResources();
            // The static flag lets the database work run only once, even across parser instances.
            // allOperationsAreFinished is still set at the end either way.
            if (!parseWasFinished) {
                Logging.writeLog(TAG, "XML parsing was finished", Logging.LOG_DEBUG);
                parseWasFinished = true;
                ForeverMapApplication app = ((ForeverMapApplication) BaseActivity.currentActivity.getApplication());
                MapDAO mapDao = app.getMapDAO();
                // In US regions mode only the region code map is inserted; maps and map codes are
                // not passed.
                if (!insertOnlyTheUSRegions) {
                    // Server data replacing existing data rewrites the file and goes to temporary
                    // tables. A server parse without the update flag matches no branch and inserts
                    // nothing.
                    if (mustUpdateExistingMapData && !parseFromApplication) {

                        Logging.writeLog(TAG, "Update XML from server !!!", Logging.LOG_DEBUG);
                        String mapsXmlPath = ForeverMapUtils.getMapsXmlPath(BaseActivity.currentActivity
                                .getApplicationContext());
                        if (mapsXmlPath != null) {
                            Logging.writeLog(TAG, "Old maps XML path = " + mapsXmlPath, Logging.LOG_DEBUG);

                            File xmlFile = new File(mapsXmlPath);

                            // The old file is deleted first so that createNewFile below can create
                            // it. If creation fails, the file is not written, but the database
                            // insert still runs.
                            if (xmlFile.exists()) {
                                Logging.writeLog(TAG, "The maps XML is deleted", Logging.LOG_DEBUG);
                                FileUtils.deleteFile(xmlFile);
                            }
                        }
                        File xmlFile = mapsXmlPath != null ? new File(mapsXmlPath) : null;
                        boolean fileCreated = false;
                        if (xmlFile != null && !xmlFile.exists()) {
                            try {
                                // replace old maps XML with the new one
                                fileCreated = xmlFile.createNewFile();
                            } catch (IOException e) {
                                // a failed creation is logged below
                            }
                        }

                        if (fileCreated) {
                            try {
                                FileWriter writer = new FileWriter(xmlFile);
                                writer.append(newXmlData.toString());
                                writer.flush();
                                writer.close();
                                Logging.writeLog(TAG, "The maps XML was successfully replaced !!!", Logging.LOG_DEBUG);
                            } catch (IOException e) {
                                Logging.writeLog(TAG, "The maps XML was not replaced ; exception = " + e.getMessage(),
                                        Logging.LOG_DEBUG);
                            }
                        } else {
                            Logging.writeLog(TAG, "The maps XML does not exist !!!", Logging.LOG_DEBUG);
                        }

                        Logging.writeLog(TAG,
                                "All data from database is cleared and new data is inserted, but in temporary tables",
                                Logging.LOG_DEBUG);
                        mapDao.insertMaps(maps, resourceCodeMap, regionCodeMap, true);
                        // References are dropped after insertion so the parsed data can be
                        // collected; nothing reads them afterwards.
                        maps = null;
                        resourceCodeMap = null;
                        regionCodeMap = null;
                    } else if (!mustUpdateExistingMapData && parseFromApplication) {
                        Logging.writeLog(TAG, "Parse XML from application !!!", Logging.LOG_DEBUG);

                        mapDao.deleteAllMaps();
                        Logging.writeLog(TAG, "All data from database is cleared and new data is inserted", Logging.LOG_DEBUG);
                        mapDao.insertMaps(maps, resourceCodeMap, regionCodeMap, false);
                        maps = null;
                        resourceCodeMap = null;
                        regionCodeMap = null;

                        // The version is saved only after the insert. A run that stops earlier is
                        // therefore compared against the old version next time.
                        app.getApplicationPreferences().setPreference("mapVersion", mapsVersion);
                        app.getApplicationPreferences().savePreferences();

                        // if user saved account has been deleted, show the pop-up on screen
                        if (userAccountChanged && BaseActivity.currentActivity instanceof DownloadActivity) {
                            // endDocument runs on the parsing thread, so the pop-up is posted to
                            // the UI thread.
                            BaseActivity.currentActivity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    ((DownloadActivity) BaseActivity.currentActivity).displayUserChangedPopUp();
                                }
                            });
                        }

                    } else if (mustUpdateExistingMapData && parseFromApplication) {
                        Logging.writeLog(TAG, "Update XML from application !!!", Logging.LOG_DEBUG);
                    }
                } else {
                    Logging.writeLog(TAG,
                            "Update from a version without US regions => insert them into database !!!", Logging.LOG_DEBUG);
                    mapDao.insertMaps(null, null, regionCodeMap, false);
                    regionCodeMap = null;
                }
            }

            Logging.writeLog(TAG, "All XML and database operations are finished", Logging.LOG_DEBUG);
            allOperationsAreFinished = true;
        }

    }

    /**
     * True when parsing to the positions that indicate maps
     */
    private boolean insideAMapElement;

    /**
     * Code of the map element currently being parsed
     */
    private String lastMapElement;

    /**
     * Defines whether the current parsed XML element is between [multiple] ignored elements or not
     */
    private boolean insideAnIgnoredTag;

    /**
     * True if only the US regions should be inserted into database
     */
    private boolean insertOnlyTheUSRegions;

    /**
     * Time of the first parse request, used to limit the retries
     */
    private long timeAtFirstRequest;

    /**
     * Constructor which takes the maps version
     * 
     * @param parseFromApplication
     *            - defines whether the XML parseing operation is made with the one from application or server
     * @param mapsVersion
     *            - maps version from preferences
     * @param userAccountChanged
     *            - true if user saved account data has been deleted from device
     * @param insertOnlyTheUSRegions
     *            - true if only the US regions should be inserted into database
     */
    public MapDataParser(boolean parseFromApplication, int mapsVersion, boolean userAccountChanged,
            boolean insertOnlyTheUSRegions) {
        this.parseFromApplication = parseFromApplication;
        this.userAccountChanged = userAccountChanged;
        this.insertOnlyTheUSRegions = insertOnlyTheUSRegions;
        // The status flags are static, so every new parser resets them for all readers, including
        // anyone waiting on an older instance.
        mustUpdateExistingMapData = false;
        parseWasFinished = false;
        allOperationsAreFinished = false;
        // -1 is kept as the version when none was stored.
        if (mapsVersion != -1) {
            this.mapsVersion = mapsVersion;
        } else {
            this.mapsVersion = -1;
        }

        // The retry window counts from construction, not from each parse call.
        timeAtFirstRequest = System.currentTimeMillis();
    }

    /**
     * The entry point for parsing the maps XML file
     */
    public void parse() {
        try {
            // These are reset on every call because retryOrStop re-enters parse on the same
            // instance.
            insideAMapElement = false;
            insideAnIgnoredTag = false;
            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();
            MapDataHandler handler = new MapDataHandler();
            xr.setContentHandler(handler);
            // external entities are never resolved
            xr.setEntityResolver(new EntityResolver() {

                @Override
                public InputSource resolveEntity(String publicId, String systemId) {
                    // Every external entity resolves to empty content, so it adds no text to
                    // currentText or to the rebuilt copy.
                    return new InputSource(new StringReader(""));
                }
            });
            // A server parse needs the version to ask the framework for the URL of that version's
            // maps XML.
            if (!parseFromApplication) {
                if (mapsVersion != -1) {
                    String currentMapsXmlURL = null;
                    ForeverMapApplication mapApp = (ForeverMapApplication) BaseActivity.currentActivity
                            .getApplication();
                    if (mapApp.getFrameworkMapObject() != null) {
                        try {
                            currentMapsXmlURL = mapApp.getFrameworkMapObject().getMapsXMLPathForVersion(mapsVersion);
                        } catch (RuntimeException ex) {
                            Logging.writeLog(TAG, "Exception when executing framework operations = " + ex.getMessage(),
                                    Logging.LOG_DEBUG);
                            // Only a framework initialization failure, recognised by the cause's
                            // class name, triggers initialization and one more attempt. Other
                            // failures leave the URL null.
                            if (ex.getCause() != null && ex.getCause().toString() != null
                                    && ex.getCause().toString()
                                            .startsWith("com.zentatec.ngx.exception.SKMapsInitializationException")) {
                                ForeverMapUtils.initializeMapData(BaseActivity.currentActivity);
                                if (mapApp.getFrameworkMapObject() != null) {
                                    currentMapsXmlURL = mapApp.getFrameworkMapObject().getMapsXMLPathForVersion(
                                            mapsVersion);
                                }
                            }
                        }
                    } else {
                        // Without a framework object, the map data is initialized first. If the
                        // object is still missing, the URL stays null.
                        ForeverMapUtils.initializeMapData(BaseActivity.currentActivity);
                        if (mapApp.getFrameworkMapObject() != null) {
                            currentMapsXmlURL = mapApp.getFrameworkMapObject().getMapsXMLPathForVersion(mapsVersion);
                        }
                    }

                    Logging.writeLog(TAG, "Current maps XML URL = " + currentMapsXmlURL, 3);
                    if (currentMapsXmlURL != null) {
                        closeResources();
                        urlConnection = (HttpURLConnection) new URL(currentMapsXmlURL).openConnection();
                        if (urlConnection == null) {
                            throw new IOException();
                        }

                        // A failed request throws IOException here and goes to retryOrStop.
                        responseStream = urlConnection.getInputStream();

                        // A parse that has already finished is not repeated.
                        if (!parseWasFinished) {
                            Logging.writeLog(TAG, "The XML was successfully read from server and will be parsed.", 3);
                            xr.parse(new InputSource(responseStream));
                        }
                    } else {
                        Logging.writeLog(TAG, "Cannot access the maps XML", Logging.LOG_DEBUG);
                    }
                } else {
                    Logging.writeLog(TAG, "Cannot access the maps XML", Logging.LOG_DEBUG);
                }
            } else {
                boolean parseHasBegun = false;
                // A maps XML saved in the application folder takes precedence over the one bundled
                // in resources.
                if (ForeverMapUtils.getMapsXmlPath(BaseActivity.currentActivity.getApplicationContext()) != null) {
                    File mapsXmlFile = new File(ForeverMapUtils.getMapsXmlPath(BaseActivity.currentActivity
                            .getApplicationContext()));
                    if (mapsXmlFile.exists()) {
                        parseHasBegun = true;
                        Logging.writeLog(TAG, "The XML is taken from application folder.", 3);
                        FileInputStream mapsXmlStream = new FileInputStream(mapsXmlFile);
                        try {
                            xr.parse(new InputSource(mapsXmlStream));
                        } finally {
                            mapsXmlStream.close();
                        }
                    }
                }

                if (!parseHasBegun) {
                    Logging.writeLog(TAG, "The XML is taken from application resources.", 3);
                    InputStream mapsXmlStream = BaseActivity.currentActivity.getResources()
                            .openRawResource(R.raw.maps_android);
                    try {
                        xr.parse(new InputSource(mapsXmlStream));
                    } finally {
                        mapsXmlStream.close();
                    }
                }
            }
        } catch (SameXMLVersionException e) {
            stopParsingOperation(e);
        } catch (SAXException e) {
            stopParsingOperation(e);
        } catch (ParserConfigurationException e) {
            stopParsingOperation(e);
        } catch (Resources.NotFoundException e) {
            retryOrStop(e);
        } catch (IOException e) {
            retryOrStop(e);
        }
    }

    /**
     * Retries parse operation if is within allowed time interval
     * 
     * @param e
     *            - the exception from first try
     */
    private void retryOrStop(Exception e) {

        // Once parsing has finished, later failures are ignored.
        if (!parseWasFinished) {
            // if the first parse did not produce a good result, retry
            if (System.currentTimeMillis() - timeAtFirstRequest < 10000L) {
                Logging.writeLog(TAG, "Sleep and then retry", 3);
                try {
                    Thread.sleep(500);
                    // The flags are cleared so the new attempt is not mistaken for a finished one.
                    mustUpdateExistingMapData = false;
                    parseWasFinished = false;
                    allOperationsAreFinished = false;
                    parse();
                } catch (InterruptedException e1) {
                    Logging.writeLog(TAG, "Current thread was interrupted while waiting ; exception = "
                            + e1.getMessage(), Logging.LOG_DEBUG);
                }

            } else {
                stopParsingOperation(e);
            }

        }
    }

    /**
     * Stops parsing operation and acts properly for each exception
     * 
     * @param e
     *            - the exception thrown
     */
    private void stopParsingOperation(Exception e) {
        if (!parseWasFinished) {
            if (e instanceof SameXMLVersionException) {
                Logging.writeLog(TAG, "There is the same XML are before", Logging.LOG_DEBUG);
            } else {
                Logging.writeLog(TAG, "An exception was thrown when requesting the maps XML: message = "
                        + e.getMessage(), 3);
            }
            // Both flags are set so that anything waiting for the parse stops waiting, even though
            // no data was inserted.
            parseWasFinished = true;
            allOperationsAreFinished = true;
            mustUpdateExistingMapData = false;
            closeResources();
        }
    }

    /**
     * Input stream for network operations
     */
    private InputStream responseStream;

    /**
     * Connection for downloading the XML
     */
    private HttpURLConnection urlConnection;

    /**
     * Used after XML parsing close all network resources
     */
    public void closeResources() {
        try {
            // This is called from endDocument and stopParsingOperation, possibly both for one run.
            // Close errors are ignored.
            if (responseStream != null) {
                responseStream.close();
            }
            if (android.os.Build.VERSION.SDK_INT != 8 && urlConnection != null) {
                urlConnection.disconnect();
            }
        } catch (IOException e) {
            // closing errors are ignored
        }
    }

    /**
     * Appends text to the rebuilt XML, escaping characters that are not allowed in element text
     */
    static void appendEscaped(StringBuilder out, char[] ch, int start, int length) {
        for (int i = start; i < start + length; i++) {
            if (ch[i] == '&') {
                out.append("&amp;");
            } else if (ch[i] == '<') {
                out.append("&lt;");
            } else {
                out.append(ch[i]);
            }
        }
    }
}
