/*
 * Reads an XML list of sound file groups, either from a server or from a bundled raw resource, and
 * rebuilds the stored group data and the download queue from it. A private SAX handler turns each
 * group element into a DownloadResource and copies every tag and its text into newXmlData. When
 * the document ends, it compares the new groups with the queued ones, deletes files of groups
 * whose version changed, rewrites the saved XML copy, replaces every database row and stores the
 * new version. Callers construct the parser, call parse() and then read the static volatile flags;
 * the constructor resets most of these flags, and they are shared by every instance. Network and
 * resource failures are retried every 500 ms within 5 seconds of construction, while other
 * failures, including an unchanged XML version, stop the work at once.
 */
package com.zentatec.forevermapngtrial.util;

import android.content.res.Resources;

import com.zentatec.forevermapngtrial.R;
import com.zentatec.forevermapngtrial.application.ApplicationPreferences;
import com.zentatec.forevermapngtrial.application.ForeverMapApplication;
import com.zentatec.forevermapngtrial.database.MapDAO;
import com.zentatec.forevermapngtrial.database.SoundFilesGroupDAO;
import com.zentatec.forevermapngtrial.http.HTTPRequest;
import com.zentatec.forevermapngtrial.model.DownloadResource;
import com.zentatec.forevermapngtrial.model.SameXMLVersionException;
import com.zentatec.forevermapngtrial.model.UpdateException;
import com.zentatec.forevermapngtrial.ui.activity.BaseActivity;
import com.zentatec.forevermapngtrial.ui.activity.DownloadActivity;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parser of the XML containing the sounds files and database updater with the information from this XML
 */
public class SoundDataParser {

    /**
     * Set when the document end is reached or the operation is stopped. endDocument and
     * stopParsingOperation check it so their work runs once, and parse() skips a server stream
     * while it is set.
     */
    public static volatile boolean parseWasFinished = false;

    /**
     * Set last in endDocument, after the database and preference writes, or when the work is
     * stopped, so a reader on another thread sees the end of the whole operation and not just of
     * the parse.
     */
    public static volatile boolean allOperationsAreFinished = false;

    /**
     * Kept in a field so closeResources can release it from endDocument, a retry or a stop.
     */
    private InputStream responseStream;

    private HttpURLConnection urlConnection;

    /**
     * Set when the new XML version differs from a stored version other than "0.0". In endDocument
     * it selects the branch that merges queued groups instead of just replacing them. The
     * constructor and each retry reset it.
     */
    public static volatile boolean mustUpdateExistingSoundFilesData = false;

    /**
     * Set in endDocument when a queued group that is not in state 0 gets a different version.
     * Unlike the other flags, the constructor leaves it as it is.
     */
    public static volatile boolean atLeastOneQueuedSoundFileWasUpdated = false;

    /**
     * Set in updateDownloadQueuedResources when a queued sound resource receives a new version;
     * reset by the constructor.
     */
    public static volatile boolean updateWasMade = false;;

    /**
     * Created when the soundFilesGroups element starts, and filled as each group element closes.
     */
    private List<DownloadResource> soundFilesGroups;

    /**
     * Group whose child tags are being read. endElement writes the child values into it and adds
     * it to the list when the group's own tag closes.
     */
    private DownloadResource currentSoundFilesGroup;

    /**
     * Text of the xmlVersion element; endDocument saves it as the "soundFilesVersion" preference.
     */
    private String soundsXmlVersion;

    private boolean parseFromApplication;

    /**
     * Together with parseFromApplication, decides whether updateDownloadQueuedResources may switch
     * the first queued resource to paused.
     */
    private boolean calledFromAnError;

    /**
     * Start of the 5-second retry window. Only the constructor sets it, so retries started through
     * parse() do not extend the window.
     */
    private long timeAtFirstRequest;

    private static final String TAG = "SoundDataParser";

    /**
     * Relies on document order: child tags such as version or zipSize must appear inside a group
     * element, so that currentSoundFilesGroup is already set when they close.
     */
    private class SoundDataHandler extends DefaultHandler {

        /**
         * Cleared at every start tag, so when a leaf closes it holds only that leaf's text; for
         * <abc><version>3</version></abc> it holds "3" when version closes.
         */
        private StringBuilder currentText = new StringBuilder();

        // usual xml tags
        private static final String XML_VERSION_TAG = "xmlVersion";

        private static final String SOUND_FILES_GROUPS_TAG = "soundFilesGroups";

        private static final String SOUND_FILES_GROUP_VERSION_TAG = "version";

        private static final String ZIP_SIZE_TAG = "zipSize";

        private static final String UNZIP_SIZE_TAG = "unzipSize";

        private static final String NAME_TAG = "name";

        public SoundDataHandler() {}

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            super.startElement(uri, localName, qName, attributes);
            // Resetting here keeps text from a previous sibling or parent out of the current
            // element's value.
            currentText.setLength(0);
            // Only the local name is copied, without attributes, so the saved copy keeps tag names
            // and text only.
            newXmlData.append("<").append(localName).append(">");
            if (localName.equals(SOUND_FILES_GROUPS_TAG)) {
                soundFilesGroups = new ArrayList<DownloadResource>();
            } else {
                // a sound files group was found (a tag different from soundFilesGroup, xmlVersion, version, zipSize, unzipSize or
                // name)
                if (localName.equals(SOUND_FILES_GROUP_VERSION_TAG) || localName.equals(XML_VERSION_TAG)
                        || localName.equals(ZIP_SIZE_TAG) || localName.equals(UNZIP_SIZE_TAG) || localName.equals(NAME_TAG)) {
                    // the information will be read in the characters method
                } else {
                    // Any tag other than the wrapper and the five field tags opens a group whose
                    // element name becomes its code; an element <abc> gives a group with code
                    // "abc".
                    currentSoundFilesGroup = new DownloadResource(DownloadResource.SOUND_FILE_RESOURCE);
                    currentSoundFilesGroup.setCode(localName);
                }
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException, SameXMLVersionException {
            super.endElement(uri, localName, qName);
            newXmlData.append("</").append(localName).append(">");
            // The XML version check happens while parsing, so an unchanged version can stop the
            // parse before any group is stored.
            if (localName.equals(XML_VERSION_TAG)) {
                soundsXmlVersion = currentText.toString();
                // The stored version is the one written under "soundFilesVersion" at the end of a
                // previous endDocument.
                String oldVersion = ((ForeverMapApplication) BaseActivity.currentActivity.getApplication()).getApplicationPreferences()
                        .getStringPreference("soundFilesVersion");
                Logging.writeLog(TAG, "Old XML version = " + oldVersion + " ; new XML version = " + soundsXmlVersion, Logging.LOG_DEBUG);
                // There are four outcomes: no stored version means only inserting the data; an
                // equal version aborts; a different version other than "0.0" turns on merging; a
                // stored "0.0" is treated like a fresh install with no merge.
                if (oldVersion != null) {
                    // the old XML is the same with the new one
                    if (soundsXmlVersion.equals(oldVersion)) {
                        // Thrown out of the SAX callback. parse() catches it and calls
                        // stopParsingOperation, so endDocument never runs and the database and
                        // preferences stay unchanged.
                        throw new SameXMLVersionException();
                    } else if (!oldVersion.equals("0.0")) {
                        // different XML version
                        mustUpdateExistingSoundFilesData = true;
                    }
                } else {
                    Logging.writeLog(TAG, "This is the case of an application update, from an old version without sound files",
                            Logging.LOG_DEBUG);
                }
            } else if (localName.equals(ZIP_SIZE_TAG)) {
                // Missing or non-numeric text leaves 0; an empty <zipSize/> gives a size of 0 and
                // does not fail the parse.
                long currentSize = 0;
                try {
                    currentSize = Long.parseLong(currentText.toString());
                } catch (NumberFormatException e) {
                    // information not found
                }
                currentSoundFilesGroup.setSize(currentSize);
            } else if (localName.equals(UNZIP_SIZE_TAG)) {
                long currentSize = 0;
                try {
                    currentSize = Long.parseLong(currentText.toString());
                } catch (NumberFormatException e) {
                    // information not found
                }
                currentSoundFilesGroup.setUnzippedSize(currentSize);
            } else if (localName.equals(SOUND_FILES_GROUP_VERSION_TAG)) {
                long currentVersion = 0;
                try {
                    currentVersion = Long.parseLong(currentText.toString());
                } catch (NumberFormatException e) {
                    // information not found
                }
                // endDocument compares this version with the queued group using !=, so any change,
                // up or down, counts as an update.
                currentSoundFilesGroup.setVersion(currentVersion);
            } else if (localName.equals(NAME_TAG)) {
                currentSoundFilesGroup.setLanguageName(currentText.toString());
            } else {
                // a sound files group was found, except the tag soundFilesGroups
                if (!localName.equals(SOUND_FILES_GROUPS_TAG)) {
                    // The group is added only when its closing tag is reached, after all of its
                    // children have filled it in.
                    if (soundFilesGroups != null) {
                        soundFilesGroups.add(currentSoundFilesGroup);
                    }
                }
            }
        }

        @Override
        public void startDocument() throws SAXException {
            super.startDocument();
            // Begins the copy with an XML declaration. The copy is written to disk only in the
            // merge branch of endDocument.
            newXmlData = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            super.characters(ch, start, length);
            // SAX may deliver one element's text in several chunks, so the chunks are appended
            // instead of assigned.
            currentText.append(ch, start, length);
            // Text goes into the copy through MapDataParser.appendEscaped, while currentText keeps
            // the raw characters for parsing values.
            MapDataParser.appendEscaped(newXmlData, ch, start, length);
        }

        @Override
        public void endDocument() throws SAXException {
            // The input is no longer needed once the whole document has been read, so it is
            // released before the slower database and file work.
            closeResources();
            if (!parseWasFinished) {
                Logging.writeLog(TAG, "XML parsing was finished", Logging.LOG_DEBUG);
                parseWasFinished = true;
                SoundFilesGroupDAO soundFilesGroupDao = ((ForeverMapApplication) BaseActivity.currentActivity.getApplication())
                        .getSoundFilesGroupDAO();
                List<DownloadResource> newSoundFiles = new ArrayList<DownloadResource>();
                ApplicationPreferences appPrefs = ((ForeverMapApplication) BaseActivity.currentActivity.getApplication())
                        .getApplicationPreferences();
                // Merging runs only when the version changed and the "firstRun" preference is
                // false; otherwise every old row is dropped and the parsed list is inserted as it
                // is.
                if (mustUpdateExistingSoundFilesData && !appPrefs.getBooleanPreference("firstRun")) {
                    Logging.writeLog(TAG, "Sound files data must be updated", Logging.LOG_DEBUG);
                    // Only queued groups are compared, matched by code. New groups without a
                    // queued counterpart keep the state the parser gave them and are not added to
                    // newSoundFiles.
                    List<DownloadResource> oldSoundFiles = soundFilesGroupDao.getAllQueuedSoundFilesGroups();
                    if (oldSoundFiles != null && oldSoundFiles.size() > 0) {
                        for (DownloadResource oldSoundFile : oldSoundFiles) {
                            for (DownloadResource currentSoundFile : soundFilesGroups) {
                                // find the old sound file with the same code
                                if (currentSoundFile.getCode().equals(oldSoundFile.getCode())) {
                                    // this sound file was just downloaded => it remains in the same state
                                    if (oldSoundFile.getState() == 0) {
                                        currentSoundFile.setState((byte) 0);
                                    } else {
                                        // version update was available
                                        if (currentSoundFile.getVersion() != oldSoundFile.getVersion()) {
                                            atLeastOneQueuedSoundFileWasUpdated = true;
                                            String deletionPath = null;
                                            // For state 3 the installed folder is removed, built
                                            // from the advisor folder path plus the code. For
                                            // other states the zip is removed: download path "/d/"
                                            // and code "abc" give "/d/abc.zip".
                                            if (oldSoundFile.getState() == 3) {
                                                // the sound file was already unzipped
                                                deletionPath = new StringBuilder(ForeverMapUtils
                                                        .getAdvisorFolderPath(BaseActivity.currentActivity.getApplicationContext()))
                                                        .append(currentSoundFile.getCode()).toString();
                                            } else {
                                                if (oldSoundFile.getDownloadPath() != null) {
                                                    // the sound file is downloaded, but not unzipped yet
                                                    deletionPath = new StringBuilder(oldSoundFile.getDownloadPath()).append(
                                                            oldSoundFile.getCode()).append(".zip").toString();
                                                }
                                            }
                                            if (deletionPath != null) {
                                                File file = new File(deletionPath);
                                                if (file != null && file.exists()) {
                                                    Logging.writeLog(TAG,
                                                            "Try to delete the file " + file.getAbsolutePath(),
                                                            Logging.LOG_DEBUG);
                                                    Runtime runtime = Runtime.getRuntime();
                                                    try {
                                                        // the path is passed as a single argument
                                                        Process process = runtime.exec(new String[] {"rm", "-r", deletionPath});
                                                        try {
                                                            // Closing the process input and waiting makes the
                                                            // deletion finish before the group is queued again;
                                                            // an interrupt is re-flagged on the thread.
                                                            process.getOutputStream().close();
                                                            process.waitFor();
                                                        } catch (InterruptedException ie) {
                                                            Thread.currentThread().interrupt();
                                                        } finally {
                                                            // The process output streams are closed in finally,
                                                            // whether the wait completed or was interrupted.
                                                            process.getInputStream().close();
                                                            process.getErrorStream().close();
                                                        }
                                                        if (oldSoundFile.getState() == 3) {
                                                            Logging.writeLog(TAG, "The sound file for "
                                                                    + currentSoundFile.getCode()
                                                                    + " was deleted from its current installation folder",
                                                                    Logging.LOG_DEBUG);
                                                        } else {
                                                            Logging.writeLog(TAG,
                                                                    "The sound file for " + currentSoundFile.getCode()
                                                                            + " was deleted from temp folder",
                                                                    Logging.LOG_DEBUG);
                                                        }
                                                    } catch (IOException e) {
                                                        Logging.writeLog(TAG,
                                                                "The sound file for " + currentSoundFile.getCode()
                                                                        + " couldn't be deleted !!!", Logging.LOG_DEBUG);
                                                    }
                                                }
                                            }
                                            // the sound file will be updated
                                            Logging.writeLog(TAG, "Sound file for language " + currentSoundFile.getCode()
                                                    + " was UPDATED => it is set as QUEUED", Logging.LOG_DEBUG);
                                            // Changed groups go back to the queued state (1), and
                                            // clearing the flag makes them show again in the list
                                            // of started downloads.
                                            currentSoundFile.setState((byte) 1);
                                            currentSoundFile.setClearedFromStatusList(false);
                                            newSoundFiles.add(currentSoundFile);
                                        } else {
                                            // the sound file was not updated and will remain in the same state
                                            Logging.writeLog(TAG, "Sound file for language " + currentSoundFile.getCode()
                                                    + " was not UPDATED => will remain in the same state as before",
                                                    Logging.LOG_DEBUG);
                                            // An unchanged version keeps the old state, and the
                                            // group is still passed on so
                                            // updateDownloadQueuedResources can compare it with
                                            // the queue.
                                            currentSoundFile.setState(oldSoundFile.getState());
                                            newSoundFiles.add(currentSoundFile);
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // re-place the file containing the data
                    String soundsXmlPath = ForeverMapUtils.getSoundsXmlPath(BaseActivity.currentActivity.getApplicationContext());
                    // With no path, no copy of the XML is written and only the database and queue
                    // are updated.
                    if (soundsXmlPath != null) {
                        Logging
                                .writeLog(
                                        TAG,
                                        new StringBuilder("The sound files XML is searched on the location that the user has selected. This location is ").append(
                                                soundsXmlPath)
                                                .toString(), Logging.LOG_DEBUG);
                        File xmlFile = new File(soundsXmlPath);
                        // An existing file is deleted so that createNewFile below succeeds. If
                        // only the older location holds a file, soundsXmlPath is switched to that
                        // location, and the new copy is then written there.
                        if (xmlFile.exists()) {
                            Logging.writeLog(TAG, "The sounds XML is deleted", Logging.LOG_DEBUG);
                            FileUtils.deleteFile(xmlFile);
                        } else {
                            // check for the old version of the file
                            soundsXmlPath = ForeverMapUtils.getSoundsXmlOldPath(BaseActivity.currentActivity.getApplicationContext());
                            Logging.writeLog(TAG,
                                    new StringBuilder("The old sound files XML is searched on the location that the user has selected. This location is ")
                                            .append(soundsXmlPath).toString(), Logging.LOG_DEBUG);
                            File xmlFile1 = new File(soundsXmlPath);
                            if (xmlFile1.exists()) {
                                Logging.writeLog(TAG, "The sounds XML is deleted", Logging.LOG_DEBUG);
                                FileUtils.deleteFile(xmlFile1);
                            }
                        }
                    }
                    File xmlFile = soundsXmlPath != null ? new File(soundsXmlPath) : null;
                    // This stays false unless the file was absent and createNewFile succeeded; an
                    // IOException or an existing file skips writing.
                    boolean fileCreated = false;
                    // file does not exist
                    if (xmlFile != null && !xmlFile.exists()) {
                        try {
                            fileCreated = xmlFile.createNewFile();
                        } catch (IOException e) {
                        }
                    }
                    if (fileCreated) {
                        Logging.writeLog(TAG, "The sounds XML exists !!!", Logging.LOG_DEBUG);
                        FileWriter writer = null;
                        try {
                            // Writes the whole copy built by startElement, characters and
                            // endElement.
                            writer = new FileWriter(xmlFile);
                            writer.append(newXmlData.toString());
                            writer.flush();
                        } catch (IOException e) {
                            Logging.writeLog(TAG, "The sounds XML couldn't be written: message = " + e.getMessage(), Logging.LOG_DEBUG);
                        } finally {
                            if (writer != null) {
                                try {
                                    writer.close();
                                } catch (IOException e) {
                                    Logging.writeLog(TAG, "The sounds XML couldn't be closed: message = " + e.getMessage(), Logging.LOG_DEBUG);
                                }
                            }
                        }
                    } else {
                        Logging.writeLog(TAG, "The sounds XML does not exist !!!", Logging.LOG_DEBUG);
                    }
                    // Every row is deleted here and the full parsed list is inserted again below;
                    // the queue is then updated with the groups collected in the merge loop.
                    if (soundFilesGroupDao != null) {
                        // delete all groups
                        soundFilesGroupDao.deleteAllSoundFilesGroups();
                    }
                    // update download queue with the new sound files
                    updateDownloadQueuedResources(newSoundFiles);
                } else {
                    // In the non-merge case, all old rows are removed before the parsed list is
                    // inserted.
                    if (soundFilesGroupDao != null) {
                        // delete all groups
                        soundFilesGroupDao.deleteAllSoundFilesGroups();
                    }
                    Logging.writeLog(TAG, "Sound files data must only be installed, clear all data", Logging.LOG_DEBUG);
                }
                // Both branches insert the full parsed list, so the table always mirrors the
                // latest XML after a completed parse.
                if (soundFilesGroupDao != null) {
                    // insert all groups in database
                    soundFilesGroupDao.insertSoundFileGroups(soundFilesGroups);
                }
                // update the sounds version and save it in the internal memory
                appPrefs.setPreference("soundFilesVersion", soundsXmlVersion);
                // Saving persists the version that the next run's xmlVersion check compares
                // against.
                appPrefs.savePreferences();
            }
            Logging.writeLog(TAG, "All XML and database operations are finished", Logging.LOG_DEBUG);
            // Set even when the guard above skipped the work, so a reader is never left waiting.
            allOperationsAreFinished = true;
        }
    }

    /**
     * Instantiates a new sound data file parser
     * 
     * @param parseFromApplication
     *        Identifies if the data must be read from application resources, or from the server
     * @param calledFromAnError
     *        Identifies if this is one retry, because the last call ended in a connection error
     */
    public SoundDataParser(boolean parseFromApplication, boolean calledFromAnError) {
        // These static flags are shared, so building a new parser also resets them for any other
        // instance still running.
        this.parseFromApplication = parseFromApplication;
        this.calledFromAnError = calledFromAnError;
        parseWasFinished = false;
        allOperationsAreFinished = false;
        mustUpdateExistingSoundFilesData = false;
        updateWasMade = false;
        // Fixed once here; retryOrStop measures its 5-second window from this time.
        timeAtFirstRequest = System.currentTimeMillis();
    }

    /**
     * Created in startDocument, so each parse attempt starts a fresh copy.
     */
    private StringBuilder newXmlData;

    /**
     * Parses the XML
     */
    public void parse() {
        try {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();
            try {
                // External entities are turned off; a reader that does not support these features
                // still parses.
                xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (SAXException e) {
                // the reader doesn't support these features
            }
            SoundDataHandler handler = new SoundDataHandler();
            xr.setContentHandler(handler);

            // read XML from server
            if (!parseFromApplication) {
                if ("production".equals("production")) {
                    // The scheme is stripped from the address and added back with the developer
                    // key from HTTPRequest placed in front as the first host label.
                    urlConnection = (HttpURLConnection) new URL("http://" + HTTPRequest.getInstance().getDevKey() + "."
                            + "http://droid.sounds.example/3.0/sound_files/sound_files_android_navigation.xml"
                            .replaceFirst("http://", "")).openConnection();
                } else {
                    urlConnection = (HttpURLConnection) new URL("http://droid-staging.sounds.example/3.0/sound_files/sound_files_android_navigation.xml")
                            .openConnection();
                }

                if (urlConnection != null) {
                    // getInputStream opens the connection; a network failure throws IOException,
                    // which leads to retryOrStop.
                    responseStream = urlConnection.getInputStream();
                } else {
                    throw new IOException();
                }
                // Skips parsing if an earlier attempt already finished.
                if (!parseWasFinished) {
                    Logging.writeLog(TAG, "The sounds XML was successfully read from server and will be parsed.",
                            3);
                    xr.parse(new InputSource(responseStream));
                }
            } else {
                // use xml from application resources
                Logging.writeLog(TAG, "The XML is taken from application resources.", 3);
                // Bundled copy of the list; the stream is closed in finally even when parsing
                // throws.
                InputStream resourceStream = BaseActivity.currentActivity.getResources().openRawResource(R.raw.sound_files_android_navigation);
                try {
                    xr.parse(new InputSource(resourceStream));
                } finally {
                    try {
                        resourceStream.close();
                    } catch (IOException closeException) {
                        // the stream could not be closed
                    }
                }
            }
        } catch (UpdateException e) {
            // Content and version errors end the work at once, without retrying.
            stopParsingOperation(e);
        } catch (SameXMLVersionException e) {
            stopParsingOperation(e);
        } catch (SAXException e) {
            stopParsingOperation(e);
        } catch (ParserConfigurationException e) {
            stopParsingOperation(e);
        } catch (Resources.NotFoundException e) {
            // A missing resource or an I/O failure may be retried within the time window.
            retryOrStop(e);
        } catch (IOException e) {
            retryOrStop(e);
        }
    }

    /**
     * Retries the call to the server for the last call, if it was unsuccessful
     * 
     * @param e
     *        The exception which was thrown
     */
    private void retryOrStop(Exception e) {
        // Does nothing once a run has finished or been stopped.
        if (!parseWasFinished) {
            // The window starts at construction. With a 500 ms sleep before each attempt, there
            // are at most ten retries, and fewer when requests are slow.
            if ((System.currentTimeMillis() - timeAtFirstRequest) < 5000L) {
                Logging.writeLog(TAG, "Sleep and then retry", 3);
                // sleep and then retry
                try {
                    Thread.sleep(500L);
                    // Flags are reset so the next attempt starts as a fresh run.
                    mustUpdateExistingSoundFilesData = false;
                    parseWasFinished = false;
                    allOperationsAreFinished = false;
                    // Releases the failed stream and connection before parse() opens new ones.
                    closeResources();
                    // Recursive: a failing retry comes back here from inside parse(), so the stack
                    // grows with each attempt.
                    parse();
                } catch (InterruptedException exception) {
                    Logging.writeLog(TAG, "Current thread was interrupted while waiting ; exception = " + exception.getMessage(),
                            Logging.LOG_DEBUG);
                }
            } else {
                stopParsingOperation(e);
            }
        }
    }

    /**
     * Stops the parsing operation
     * 
     * @param e
     *        The exception which was thrown
     */
    private void stopParsingOperation(Exception e) {
        // The guard keeps a stop after a finished run from logging again or touching the flags.
        if (!parseWasFinished) {
            if (e instanceof SameXMLVersionException) {
                Logging.writeLog(TAG, "There is the same XML are before", Logging.LOG_DEBUG);
            } else if (e instanceof UpdateException) {
                Logging.writeLog(TAG, "There is a sound update available", 3);
            } else {
                Logging.writeLog(TAG, "An exception was thrown when requesting the sounds XML: message = " + e.getMessage(),
                        3);
            }
            // Both flags are set so readers stop waiting; nothing is written to the database or
            // preferences on this path.
            parseWasFinished = true;
            allOperationsAreFinished = true;
            closeResources();
        }
    }

    /**
     * Closes the resources used for reading the data from the server
     */
    public void closeResources() {
        // Called from endDocument, retries and stops; the fields keep their values after closing.
        try {
            if (responseStream != null) {
                responseStream.close();
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        } catch (IOException e) {
            return;
        }
    }

    /**
     * Updates the download queue with new data after the parsing of the sound data xml
     * 
     * @param newSoundFiles
     *        List with the started sounds files which must be added in the queue
     */
    private void updateDownloadQueuedResources(List<DownloadResource> newSoundFiles) {
        // The queue list is shared, so it is locked while resources are matched, added or paused.
        if (DownloadActivity.selectedResources != null) {
            synchronized (DownloadActivity.selectedResources) {
                // A non-empty queue has its matching sound resources updated in place; an empty
                // queue simply receives every group from newSoundFiles.
                if (DownloadActivity.selectedResources.size() > 0 && newSoundFiles != null) {
                    // update the state for sound files already in the queue
                    for (DownloadResource soundFile : newSoundFiles) {
                        for (DownloadResource selectedResource : DownloadActivity.selectedResources) {
                            if (selectedResource.getResourceType() == DownloadResource.SOUND_FILE_RESOURCE
                                    && selectedResource.getCode().equals(soundFile.getCode())) {
                                // Only a version difference changes the queued entry. For example,
                                // a queued version 2 against a new version 3 in state 1 becomes
                                // state 1 with 0 bytes and version 3, so the download restarts.
                                if (selectedResource.getVersion() != soundFile.getVersion()) {
                                    // change the state of the downloaded resource

                                    if (!updateWasMade) {
                                        updateWasMade = true;
                                    }

                                    selectedResource.setState(soundFile.getState());
                                    selectedResource.setNoDownloadedBytes(0);
                                    // update the version of the resource
                                    selectedResource.setVersion(soundFile.getVersion());
                                    selectedResource.setSize(soundFile.getSize());
                                    selectedResource.setUnzippedSize(soundFile.getUnzippedSize());
                                    // needed to display again in the list of started downloads
                                    selectedResource.setClearedFromStatusList(soundFile.isClearedFromStatusList());
                                    // Stops at the first queue entry with this code and moves on
                                    // to the next new group.
                                    break;
                                }
                            }
                        }
                    }
                } else if (newSoundFiles != null) {
                    // the download queue is empty => add all new sound files
                    DownloadActivity.selectedResources.addAll(newSoundFiles);
                }
                // only when the data was read from server or this is a retry after an error
                if (!parseFromApplication || calledFromAnError) {
                    boolean mustChangeFirstQueuedResourceState = false;
                    DownloadResource firstQueuedResource = null;
                    // Remembers the first state-1 entry; any state 2 or 4 ends the scan with no
                    // change. States [1,3,1] pause the first entry, while [4,1] or [1,2] change
                    // nothing.
                    for (DownloadResource selectedResource : DownloadActivity.selectedResources) {
                        if (selectedResource.getState() == 1) {
                            if (firstQueuedResource == null) {
                                firstQueuedResource = selectedResource;
                            }
                            mustChangeFirstQueuedResourceState = true;
                        } else if (selectedResource.getState() == 2
                                || selectedResource.getState() == 4) {
                            mustChangeFirstQueuedResourceState = false;
                            break;
                        }
                    }
                    // there are only QUEUED resources, but not DOWNLOADING or PAUSED ones
                    if (mustChangeFirstQueuedResourceState) {
                        Logging
                                .writeLog(
                                        TAG,
                                        "In download queue, there are only QUEUED resources, but not DOWNLOADING or PAUSED ones => make the first QUEUED one as PAUSED",
                                        Logging.LOG_DEBUG);
                        if (firstQueuedResource != null) {
                            // The chosen entry becomes paused (4) with its byte counters reset,
                            // and its row is updated through the DAO that matches its resource
                            // type.
                            firstQueuedResource.setState((byte) 4);
                            firstQueuedResource.setNoDownloadedBytes(0);
                            firstQueuedResource.setDownloadedBytesInLastConnection(0);
                            if (firstQueuedResource.getResourceType() == DownloadResource.SOUND_FILE_RESOURCE) {
                                SoundFilesGroupDAO soundFilesGroupDao = ((ForeverMapApplication) BaseActivity.currentActivity.getApplication())
                                        .getSoundFilesGroupDAO();
                                if (soundFilesGroupDao != null) {
                                    soundFilesGroupDao.updateSoundFilesGroupState(firstQueuedResource);
                                }
                            } else if (firstQueuedResource.getResourceType() == DownloadResource.MAP_RESOURCE) {
                                MapDAO mapDao = ((ForeverMapApplication) BaseActivity.currentActivity.getApplication()).getMapDAO();
                                if (mapDao != null) {
                                    mapDao.updateMapState(firstQueuedResource);
                                }
                            }
                        }
                    }
                } else if (parseFromApplication) {
                    Logging
                            .writeLog(
                                    TAG,
                                    "In download queue, there aren only QUEUED sounds, but we are at an application update => they remain in the same state => don't do anything",
                                    Logging.LOG_DEBUG);
                } else {
                    Logging
                            .writeLog(
                                    TAG,
                                    "In download queue, there aren't only QUEUED resources without DOWNLOADING or PAUSED ones => don't do anything",
                                    Logging.LOG_DEBUG);
                }
            }
        }
    }
}
