/*
 * Keeps one SQLite row per sound-file language group and maps those rows to and from
 * DownloadResource objects, using the database that the shared DAO hands out on every call. Write
 * methods begin a transaction and mark it successful only after their statements finish. They end
 * it in a finally block, log any SQLException and do not rethrow it. Read methods build raw SELECT
 * strings, walk the cursor into a list, map or single object, and return null when the query
 * yields no rows. createTable must have created the table before rows can be stored or found.
 * updateCurrentTableDefinition rebuilds the table through a staging copy. On devices where
 * ForeverMapUtils.isGoogleDevice() is false, getAllLanguageCodesAndNames and
 * getAllSoundFilesGroups keep only the en and de groups.
 */
package com.zentatec.forevermapngtrial.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteException;

import com.zentatec.forevermapngtrial.model.DownloadResource;
import com.zentatec.forevermapngtrial.util.ForeverMapUtils;
import com.zentatec.forevermapngtrial.util.Logging;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Handle database operations for Download Resource
 */
public class SoundFilesGroupDAO {

    /**
     * The logging TAG.
     */
    private static final String TAG = "SoundFilesGroupDAO";

    /**
     * TABLE_NAME and column names for this table
     */

    public static final String SOUND_FILES_GROUPS_TABLE = "SoundFilesGroups";
    /**
     * LANGUAGE_CODE is declared UNIQUE and is the key that every per-row update and the single-row
     * lookup match on, so two groups can never share a code.
     */
    public static final String LANGUAGE_CODE = "LanguageCode";
    public static final String LANGUAGE_NAME = "LanguageName";
    public static final String STATE = "State";
    public static final String CLEARED = "Cleared";
    public static final String DOWNLOAD_PATH = "DownloadPath";
    public static final String DOWNLOADED_BYTES = "DownloadedBytes";
    public static final String ZIP_SIZE = "ZipSize";
    public static final String UNZIP_SIZE = "UnzipSize";
    public static final String VERSION = "version";
    /**
     * Staging table named by appending "Updated" to the main table name; only
     * updateCurrentTableDefinition uses it, and it is renamed over the main table before that
     * method commits.
     */
    public static final String SOUND_FILES_GROUPS_UPDATED_TABLE = SOUND_FILES_GROUPS_TABLE + "Updated";
    /**
     * Autoincrement primary key; insertSoundFileGroups never binds it, so SQLite assigns it, and
     * the table-copy statement carries existing values across unchanged.
     */
    public static final String KEY = "Key";


    /**
     * Create table statement
     */
    private String createTableStatement = "CREATE TABLE IF NOT EXISTS " + SOUND_FILES_GROUPS_TABLE + " ("
            + KEY +
            " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
            LANGUAGE_CODE + " TEXT UNIQUE, " + LANGUAGE_NAME + " TEXT, " + ZIP_SIZE +
            " INTEGER, " + UNZIP_SIZE + " INTEGER, " + STATE + " INTEGER, " + DOWNLOADED_BYTES + " INTEGER, " +
            VERSION + " INTEGER, " + CLEARED + " INTEGER, " + DOWNLOAD_PATH + " TEXT)";

    /**
     * Create updated table statement
     */
    private String createTheUpdatedTableStatement = "CREATE TABLE IF NOT EXISTS " + SOUND_FILES_GROUPS_UPDATED_TABLE +
            " (" + KEY + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " + LANGUAGE_CODE + " TEXT UNIQUE, " +
            LANGUAGE_NAME + " TEXT, " + ZIP_SIZE + " INTEGER, " + UNZIP_SIZE + " INTEGER, " + STATE + " INTEGER, " +
            DOWNLOADED_BYTES + " INTEGER, " + VERSION + " INTEGER, " + CLEARED + " INTEGER, " + DOWNLOAD_PATH +
            " TEXT)";

    /**
     * Insert into updated table statement - copies the rows of the current table
     */
    private String insertIntoUpdatedTableStatement = "INSERT INTO " + SOUND_FILES_GROUPS_UPDATED_TABLE + " SELECT " +
            KEY + "," + LANGUAGE_CODE + "," + LANGUAGE_NAME + "," + ZIP_SIZE + "," + UNZIP_SIZE + "," + STATE + "," +
            DOWNLOADED_BYTES + "," + VERSION + "," + CLEARED + "," + DOWNLOAD_PATH +" FROM " + SOUND_FILES_GROUPS_TABLE;

    /**
     * Update table name statement
     */
    private String updateTableNameStatement = "ALTER TABLE " + SOUND_FILES_GROUPS_UPDATED_TABLE + " RENAME TO " +
            SOUND_FILES_GROUPS_TABLE;

    /**
     * Remove old table statement
     */
    private String removeOldTableStatement = "DROP TABLE IF EXISTS " + SOUND_FILES_GROUPS_TABLE ;

    /**
     * The DAO object.
     */
    private final DAO dao;

    /**
     * Constructor
     *
     * @param dao The dao
     */
    public SoundFilesGroupDAO(final DAO dao) {
        // Kept rather than the database itself; every method calls dao.getDatabase() again each
        // time it needs the connection.
        this.dao = dao;
    }

    /**
     * Used to insert on downloadResource to database
     *
     * @param soundFilesGroups list of sound groups which will be inserted in database table
     */
    public void insertSoundFileGroups(List<DownloadResource> soundFilesGroups) {
        // Declared outside the try so the finally block can close it whether or not the inserts
        // succeed.
        DatabaseUtils.InsertHelper helper = null;
        try {
            // A null list returns before any transaction starts, which is why the finally block
            // only calls endTransaction when the list is non-null.
            if (soundFilesGroups == null) {
                return;
            }
            // One transaction covers the whole batch, so all rows commit together; if an
            // SQLException reaches the catch, success is never marked and endTransaction discards
            // the batch.
            dao.getDatabase().beginTransaction();
            int columnIndex = 0;
            helper = new DatabaseUtils.InsertHelper(dao.getDatabase(), SOUND_FILES_GROUPS_TABLE);
            for (DownloadResource soundFilesGroup : soundFilesGroups) {
                // Reset for each row. InsertHelper positions are 1-based in table column order,
                // and position 1 is Key, so the binds run 2 = code, 3 = name, 4 = zip size, 5 =
                // unzip size, 6 = state, 7 = downloaded bytes, 8 = version, 9 = cleared, 10 =
                // path. Reordering the columns in createTableStatement would shift every bind.
                columnIndex = 2;
                helper.prepareForInsert();
                helper.bind(columnIndex++, soundFilesGroup.getCode());
                helper.bind(columnIndex++, soundFilesGroup.getLanguageName());
                // Both sizes are narrowed to int before binding, so only values within int range
                // are stored unchanged.
                helper.bind(columnIndex++, (int) soundFilesGroup.getSize());
                helper.bind(columnIndex++, (int) soundFilesGroup.getUnzippedSize());
                helper.bind(columnIndex++, soundFilesGroup.getState());
                helper.bind(columnIndex++, soundFilesGroup.getNoDownloadedBytes());
                helper.bind(columnIndex++, soundFilesGroup.getVersion());
                // The boolean is stored as 1 or 0; the readers turn it back into a boolean with ==
                // 1.
                if (soundFilesGroup.isClearedFromStatusList()) {
                    helper.bind(columnIndex++, 1);
                } else {
                    helper.bind(columnIndex++, 0);
                }
                helper.bind(columnIndex++, soundFilesGroup.getDownloadPath());
                // A language code already present in the table violates the UNIQUE constraint on
                // that column.
                helper.execute();
            }
            // Reached only when every row executed without an exception reaching the catch;
            // without it endTransaction would roll back the inserts.
            dao.getDatabase().setTransactionSuccessful();
        } catch (SQLException sqlEx) {
            Logging.writeLog(TAG, "SQL EXCEPTION AT INSERT SOUND OPERATION: " + sqlEx.getMessage(), Logging.LOG_ERROR);
        } finally {
            if (helper != null) {
                helper.close();
            }
            if (soundFilesGroups != null) {
                dao.getDatabase().endTransaction();
            }
        }
    }

    /**
     * Method used to delete all from SoundFilesGroups table
     */
    public void deleteAllSoundFilesGroups() {
        // Deletes every row, since the where clause is null. With AUTOINCREMENT, SQLite keeps the
        // key counter, so rows inserted later get keys above the deleted ones.
        try {
            dao.getDatabase().beginTransaction();
            dao.getDatabase().delete(SOUND_FILES_GROUPS_TABLE, null, null);
            dao.getDatabase().setTransactionSuccessful();
        } catch (SQLException sqlEx) {
            Logging.writeLog(TAG, "SQL EXCEPTION AT DELETE ALL SOUND FILES OPERATION: " + sqlEx.getMessage(), Logging.LOG_ERROR);
        } finally {
            dao.getDatabase().endTransaction();
        }
    }

    /**
     * Used to update the sound group state
     *
     * @param selectedSoundFilesGroup downloadResource sound group which state will be updated in database table
     */
    public void updateSoundFilesGroupState(DownloadResource selectedSoundFilesGroup) {
        // Only STATE and DOWNLOADED_BYTES are written, plus DOWNLOAD_PATH when the state is 0; the
        // other columns keep their stored values.
        ContentValues values = new ContentValues();
        values.put(STATE, selectedSoundFilesGroup.getState());
        //reset download path and downloaded bytes when state is 0
        if (selectedSoundFilesGroup.getState() == 0) {
            values.put(DOWNLOAD_PATH, "");
            values.put(DOWNLOADED_BYTES, 0);
        } else {
            values.put(DOWNLOADED_BYTES, (int) selectedSoundFilesGroup.getNoDownloadedBytes());
        }
        try {
            dao.getDatabase().beginTransaction();
            // Matches by language code. A code with no row updates zero rows and raises no error,
            // so the call silently does nothing.
            dao.getDatabase().update(SOUND_FILES_GROUPS_TABLE, values, LANGUAGE_CODE + "=?",
                    new String[]{selectedSoundFilesGroup.getCode()});
            dao.getDatabase().setTransactionSuccessful();
        } catch (SQLException e) {
            Logging.writeLog(TAG, "SQL EXCEPTION SAVE SOUND DATA " + e.getMessage(), Logging.LOG_ERROR);
        } finally {
            dao.getDatabase().endTransaction();
        }
    }

    /**
     * @param soundFilesGroupLanguageCode selected language code which clear status will be updated
     * @param clearedFromStatusList       new value of clear status
     */
    public void updateSoundFilesGroupClearStatus(String soundFilesGroupLanguageCode, boolean clearedFromStatusList) {
        // Maps true to 1 and false to 0, the same encoding that insertSoundFileGroups writes.
        ContentValues values = new ContentValues();
        if (clearedFromStatusList) {
            values.put(CLEARED, 1);
        } else {
            values.put(CLEARED, 0);
        }
        try {
            dao.getDatabase().beginTransaction();
            dao.getDatabase().update(SOUND_FILES_GROUPS_TABLE, values, LANGUAGE_CODE + "=?",
                    new String[]{soundFilesGroupLanguageCode});
            dao.getDatabase().setTransactionSuccessful();
        } catch (SQLException e) {
            Logging.writeLog(TAG, "SQL EXCEPTION  SAVE  DATA " + e.getMessage(), Logging.LOG_ERROR);
        } finally {
            dao.getDatabase().endTransaction();
        }
    }

    /**
     * Used when one column must be updated for multiple sound files groups at once
     *
     * @param languageCodes languageCodes list from the sound files groups that are updated
     * @param col           column values which are updated
     * @param value         value that will be setted in database
     **/
    public void updateStatesForMultipleSoundFileGroups(List<String> languageCodes, String col, int value) {
        // col must equal STATE, CLEARED or DOWNLOADED_BYTES exactly; any other name leaves values
        // empty, and value is written unchanged to whichever column matches.
        ContentValues values = new ContentValues();
        if (col.equals(STATE)) {
            values.put(STATE, value);
        } else if (col.equals(CLEARED)) {
            values.put(CLEARED, value);
        } else if (col.equals(DOWNLOADED_BYTES)) {
            values.put(DOWNLOADED_BYTES, value);
        }
        try {
            dao.getDatabase().beginTransaction();
            // Builds a clause with one placeholder per code. For three codes the loop yields
            // "LanguageCode IN (?,?,?," and the trailing comma is then replaced by ")".
            final StringBuilder where = new StringBuilder(LANGUAGE_CODE);
            where.append(" IN (");
            for (int i = 0; i < languageCodes.size(); i++) {
                where.append("?,");
            }
            // With an empty list no update runs and success is never marked, so endTransaction
            // closes a transaction that changed nothing.
            if (languageCodes.size() > 0) {
                where.deleteCharAt(where.length() - 1);
                where.append(")");
                dao.getDatabase().update(SOUND_FILES_GROUPS_TABLE, values, where.toString(),
                        languageCodes.toArray(new String[languageCodes.size()]));
                dao.getDatabase().setTransactionSuccessful();
            }
        } catch (SQLException e) {
            Logging.writeLog(TAG, "SQL EXCEPTION  SAVE SOUND DATA " + e.getMessage(), Logging.LOG_ERROR);
        } finally {
            dao.getDatabase().endTransaction();
        }
    }

    /**
     * Used to get all sound groups that have state different than 0 ( they are queued )
     *
     * @return list with the language codes of the queued sound files groups
     */
    public List<String> getAllQueuedSoundFilesGroupsCodes() {
        // Stays null unless at least one row has a non-zero state; otherwise it holds the codes in
        // cursor order.
        List<String> soundFilesGroupCodesList = null;
        final StringBuilder query = new StringBuilder("SELECT ").append(LANGUAGE_CODE)
                .append(" FROM ").append(SOUND_FILES_GROUPS_TABLE)
                .append(" WHERE ").append(STATE)
                .append("!=?");
        // The state is bound as the text "0". Because State has INTEGER affinity, SQLite converts
        // the text to a number before comparing, so rows with state 0 are excluded.
        String[] statesToCheck = {0 + ""};
        Cursor cursor = dao.getDatabase().rawQuery(query.toString(), statesToCheck);
        if (cursor != null && cursor.getCount() > 0) {
            soundFilesGroupCodesList = new ArrayList<String>();
            try {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    soundFilesGroupCodesList.add(cursor.getString(0));
                    cursor.moveToNext();
                }
            } finally {
                cursor.close();
            }
        } else {
            cursor.close();
        }
        return soundFilesGroupCodesList;
    }

    /**
     * Used to get all language codes and names without unnecessary data
     */
    public Map<String, String> getAllLanguageCodesAndNames() {
        // Stays null when the table has no rows. On a non-Google device it can come back empty
        // when rows exist but none are en or de.
        Map<String, String> map = null;
        final StringBuilder query = new StringBuilder("SELECT ").append(LANGUAGE_CODE).
                append(", ").append(LANGUAGE_NAME).append(" FROM ").
                append(SOUND_FILES_GROUPS_TABLE);
        // Only SQLiteException is caught here, for example when the table does not exist, and it
        // makes the method return null instead of a partial map.
        try {
            Cursor cursor = dao.getDatabase().rawQuery(query.toString(), null);
            if (cursor != null && cursor.getCount() > 0) {
                map = new HashMap<String, String>();
                try {
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        String languageCode = cursor.getString(0);
                        // Google devices get every row. Other devices keep a row only when its
                        // code equals en or de ignoring case, so "EN" passes but "fr" and null
                        // codes do not.
                        if (ForeverMapUtils.isGoogleDevice()) {//add all files group in map in case of google device
                            map.put(languageCode, cursor.getString(1));
                        } else if (languageCode != null && (languageCode.equalsIgnoreCase("en") || languageCode.equalsIgnoreCase("de"))) {
                            //add for normal devices only en and de files groups
                            map.put(languageCode, cursor.getString(1));
                        }
                        cursor.moveToNext();
                    }
                } finally {
                    cursor.close();
                }
            } else {
                cursor.close();
            }
        } catch (SQLiteException e) {
            return null;
        }
        return map;
    }

    /**
     * Used to get all sound groups that are in one of the queued download states
     *
     * @return list with all informations about sound filesGroups
     */
    public List<DownloadResource> getAllQueuedSoundFilesGroups() {
        List<DownloadResource> soundFilesGroupsList = null;
        // Selects the same nine columns, in the same order, as getAllSoundFilesGroups and
        // getSoundFilesGroupByCode, so the cursor indexes 0 to 8 below mean the same field in all
        // three.
        final StringBuilder query = new StringBuilder("SELECT ").append(LANGUAGE_CODE)
                .append(", ").append(LANGUAGE_NAME).append(", ").append(ZIP_SIZE).append(", ").
                        append(UNZIP_SIZE).append(", ").append(STATE).append(", ").append(DOWNLOADED_BYTES).append(", ")
                .append(VERSION).append(", ").append(CLEARED).append(", ").append(DOWNLOAD_PATH)
                .append(" FROM ").append(SOUND_FILES_GROUPS_TABLE)
                .append(" WHERE ").append(STATE).append("=? or ").append(STATE).append("=? or ").append(STATE)
                .append("=? or ").append(STATE).append("=? or ").append(STATE).append("=? or ").append(STATE).append("=?");
        // These six strings bind in order to the six "=?" terms. A row whose state is any other
        // non-zero value, such as 5, shows up in getAllQueuedSoundFilesGroupsCodes but not here.
        String[] statesToCheck = {4 + "", 1 + "",
                2 + "", 6 + "", 7 + "",
                3 + ""};
        Cursor cursor = dao.getDatabase().rawQuery(query.toString(), statesToCheck);
        if (cursor != null && cursor.getCount() > 0) {
            soundFilesGroupsList = new ArrayList<DownloadResource>();
            try {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    DownloadResource soundFilesGroup = new DownloadResource(DownloadResource.SOUND_FILE_RESOURCE);
                    soundFilesGroup.setCode(cursor.getString(0));
                    soundFilesGroup.setLanguageName(cursor.getString(1));
                    soundFilesGroup.setSize(cursor.getInt(2));
                    soundFilesGroup.setUnzippedSize(cursor.getInt(3));
                    // The stored integer is narrowed to byte, so only values from -128 to 127 come
                    // back unchanged.
                    soundFilesGroup.setState((byte) cursor.getInt(4));
                    soundFilesGroup.setNoDownloadedBytes(cursor.getInt(5));
                    soundFilesGroup.setVersion(cursor.getInt(6));
                    // Any stored value other than 1, including null read as 0, becomes false.
                    soundFilesGroup.setClearedFromStatusList(cursor.getInt(7) == 1);
                    soundFilesGroup.setDownloadPath(cursor.getString(8));
                    soundFilesGroupsList.add(soundFilesGroup);
                    cursor.moveToNext();
                }
            } finally {
                cursor.close();
            }
        } else {
            cursor.close();
        }
        return soundFilesGroupsList;
    }

    /**
     * Used to get all information about all sound groups
     *
     * @return list with all informations about sound filesGroups
     */
    public List<DownloadResource> getAllSoundFilesGroups() {
        // Null when the table is empty. On a non-Google device it is an empty list when rows exist
        // but none has code en or de.
        List<DownloadResource> soundFilesGroupsList = null;
        final StringBuilder query = new StringBuilder("SELECT ").append(LANGUAGE_CODE)
                .append(", ").append(LANGUAGE_NAME).append(", ").append(ZIP_SIZE).append(", ").
                        append(UNZIP_SIZE).append(", ").append(STATE).append(", ").append(DOWNLOADED_BYTES).append(", ")
                .append(VERSION).append(", ").append(CLEARED).append(", ").append(DOWNLOAD_PATH)
                .append(" FROM ").append(SOUND_FILES_GROUPS_TABLE);
        Cursor cursor = dao.getDatabase().rawQuery(query.toString(), null);
        if (cursor != null && cursor.getCount() > 0) {
            soundFilesGroupsList = new ArrayList<DownloadResource>();
            try {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    DownloadResource soundFilesGroup = new DownloadResource(DownloadResource.SOUND_FILE_RESOURCE);
                    soundFilesGroup.setCode(cursor.getString(0));
                    soundFilesGroup.setLanguageName(cursor.getString(1));
                    soundFilesGroup.setSize(cursor.getInt(2));
                    soundFilesGroup.setUnzippedSize(cursor.getInt(3));
                    soundFilesGroup.setState((byte) cursor.getInt(4));
                    soundFilesGroup.setNoDownloadedBytes(cursor.getInt(5));
                    soundFilesGroup.setVersion(cursor.getInt(6));
                    soundFilesGroup.setClearedFromStatusList(cursor.getInt(7) == 1);
                    soundFilesGroup.setDownloadPath(cursor.getString(8));
                    // The same device filter as getAllLanguageCodesAndNames, applied after the
                    // whole object is built, so filtered rows are still read from the cursor.
                    if (ForeverMapUtils.isGoogleDevice()) {//add all files group in map in case of google device
                        soundFilesGroupsList.add(soundFilesGroup);
                    } else if (soundFilesGroup.getCode() != null && (soundFilesGroup.getCode().equalsIgnoreCase("en")
                            || soundFilesGroup.getCode().equalsIgnoreCase("de"))) {//add for normal devices only en and de files groups
                        soundFilesGroupsList.add(soundFilesGroup);
                    }
                    cursor.moveToNext();
                }
            } finally {
                cursor.close();
            }
        } else {
            cursor.close();
        }
        return soundFilesGroupsList;
    }

    /**
     * get a SoundFilesGroup from the list by code
     *
     * @param code selected sound files group language code
     * @return the sound files group with the code received
     */

    public DownloadResource getSoundFilesGroupByCode(String code) {
        // Stays null when no row has this code; because LANGUAGE_CODE is UNIQUE, at most one row
        // can match.
        DownloadResource resource = null;
        final StringBuilder query = new StringBuilder("SELECT ").append(LANGUAGE_CODE)
                .append(", ").append(LANGUAGE_NAME).append(", ").append(ZIP_SIZE).append(", ").
                        append(UNZIP_SIZE).append(", ").append(STATE).append(", ").append(DOWNLOADED_BYTES).append(", ")
                .append(VERSION).append(", ").append(CLEARED).append(", ").append(DOWNLOAD_PATH)
                .append(" FROM ").append(SOUND_FILES_GROUPS_TABLE)
                .append(" WHERE ").append(LANGUAGE_CODE).append("=?");
        String[] param = {code};
        Cursor cursor = dao.getDatabase().rawQuery(query.toString(), param);
        if (cursor != null && cursor.getCount() > 0) {
            try {
                cursor.moveToFirst();
                // Only the first row is read, which is the only row given the UNIQUE code.
                if (!cursor.isAfterLast()) {
                    resource = new DownloadResource(DownloadResource.SOUND_FILE_RESOURCE);
                    resource.setCode(cursor.getString(0));
                    resource.setLanguageName(cursor.getString(1));
                    resource.setSize(cursor.getInt(2));
                    resource.setUnzippedSize(cursor.getInt(3));
                    resource.setState((byte) cursor.getInt(4));
                    resource.setNoDownloadedBytes(cursor.getInt(5));
                    resource.setVersion(cursor.getInt(6));
                    resource.setClearedFromStatusList(cursor.getInt(7) == 1);
                    resource.setDownloadPath(cursor.getString(8));
                    cursor.moveToNext();
                }
            } finally {
                cursor.close();
            }
        } else {
            cursor.close();
        }
        return resource;
    }

    /**
     * Used to update the download path
     *
     * @param soundFilesGroupLanguageCode selected sound files group language code
     * @param path                        the new path that will be setted in data base
     */
    public void updateSoundFileDownloadPath(String soundFilesGroupLanguageCode, String path) {
        // Overwrites only the path column of the row with this code; unknown codes update nothing.
        ContentValues values = new ContentValues();
        values.put(DOWNLOAD_PATH, path);
        try {
            dao.getDatabase().beginTransaction();
            dao.getDatabase().update(SOUND_FILES_GROUPS_TABLE, values, LANGUAGE_CODE + "=?",
                    new String[]{soundFilesGroupLanguageCode});
            dao.getDatabase().setTransactionSuccessful();
        } catch (SQLException e) {
            Logging.writeLog(TAG, "SQL EXCEPTION SAVE SOUND DATA " + e.getMessage(), Logging.LOG_ERROR);
        } finally {
            dao.getDatabase().endTransaction();
        }
    }
    /**
     * Update current table definition.
     */

    public void updateCurrentTableDefinition() {
        // The order is required: create the staging table, copy every row (keys included) into it,
        // drop the original, then rename the copy into the freed name. Dropping before copying
        // would lose the rows, and renaming first would collide with the existing name. All four
        // statements share one transaction, so a failure leaves the original table in place.
        try {
            dao.getDatabase().beginTransaction();
            dao.getDatabase().execSQL(createTheUpdatedTableStatement);
            dao.getDatabase().execSQL(insertIntoUpdatedTableStatement);
            dao.getDatabase().execSQL(removeOldTableStatement);
            dao.getDatabase().execSQL(updateTableNameStatement);
            dao.getDatabase().setTransactionSuccessful();
        } catch (Exception sqlEx) {
            Logging.writeLog(TAG, sqlEx.getMessage(), Logging.LOG_ERROR);
        } finally {
            dao.getDatabase().endTransaction();
        }
    }

    /**
     * Creates the table.
     */
    public void createTable() {
        // IF NOT EXISTS makes repeat calls harmless; an existing table keeps its rows and its
        // current column layout.
        try {
            dao.getDatabase().beginTransaction();
            dao.getDatabase().execSQL(createTableStatement);
            dao.getDatabase().setTransactionSuccessful();
        } catch (Exception sqlEx) {
            Logging.writeLog(TAG, sqlEx.getMessage(), Logging.LOG_ERROR);
        } finally {
            dao.getDatabase().endTransaction();
        }
    }
}
