/*
 * Keeps one shared SQLiteOpenHelper that creates five tables the first time the database file is
 * created, and holds a single SQLiteDatabase handle for the other DAO classes to use. Callers get
 * the instance through getInstance, call openDatabase so that getDatabase returns a usable handle,
 * and call closeDatabase to release it. onCreate reads a "firstRun" preference from the
 * application object. When that preference is true, it drops any existing copies of the tables
 * before recreating them, all inside one transaction.
 */
package com.zentatec.forevermapngtrial.database;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zentatec.forevermapngtrial.application.ApplicationPreferences;
import com.zentatec.forevermapngtrial.application.ForeverMapApplication;
import com.zentatec.forevermapngtrial.util.Logging;

/**
 * Provides access to the application database
 */
public class DAO extends SQLiteOpenHelper {

    /**
     * Lives as long as the process, so the context given on the first getInstance call is the one
     * kept.
     */
    private static DAO instance;

    public static final String DB_NAME = "fm3_database";

    /**
     * Passed to SQLiteOpenHelper. A higher value would make the framework call onUpgrade, which is
     * empty, so the schema would stay as it is.
     */
    public static final byte VERSION = 1;

    /**
     * Null until openDatabase or setDatabase assigns it.
     */
    private SQLiteDatabase database;

    /**
     * Kept so that onCreate can reach the application object and its preferences.
     */
    private final Context context;

    /**
     * Constructor
     * 
     * @param context The context
     */
    private DAO(Context context) {
        super(context, DB_NAME, null, VERSION);
        this.context = context;
    }

    /**
     * Returns the single DAO instance, creating it on first use
     * 
     * @param context The context
     * @return The instance
     */
    public static DAO getInstance(Context context) {
        // Only the first call creates the helper; any later context argument is ignored.
        if (null == instance) {
            instance = new DAO(context);
        }
        return instance;
    }

    /**
     * Called by the framework only when the database file does not exist yet, during the first
     * getWritableDatabase or getReadableDatabase call.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Coordinates are stored as TEXT and timestamp as REAL. Every INTEGER NOT NULL flag, such
        // as isPoi or isFavorite, must be supplied on insert, or SQLite rejects the row.
        String createFRTable = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append("RecentsAndFavorites")
                .append(" (").append("_id").append(" INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, ")
                .append("name").append(" TEXT NOT NULL, ").append("poi_type")
                .append(" INTEGER NOT NULL, ").append("mercatorX").append(" TEXT NOT NULL, ")
                .append("mercatorY").append(" TEXT NOT NULL, ")
                .append("zoomLevel").append(" INTEGER NOT NULL, ").append("longitude")
                .append(" TEXT NOT NULL, ").append("latitude").append(" TEXT NOT NULL, ").append("timestamp")
                .append(" REAL, ").append("address").append(" TEXT, ")
                .append("isPoi").append(" INTEGER NOT NULL, ")
                .append("hasChangedName").append(" INTEGER NOT NULL, ")
                .append("externalAddress").append(" TEXT, ")
                .append("serverId").append(" INTEGER NOT NULL, ")
                .append("isFavorite").append(" INTEGER NOT NULL, ")
                .append("changeType").append(" INTEGER NOT NULL)")
                .toString();

        // The UNIQUE constraint on Code rejects a second row with the same code, although SQLite
        // allows several rows whose Code is NULL.
        String createMapWorldTable = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append("MapWorld").append(" (")
                .append("Key").append(" INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, ")
                .append("Code").append(" TEXT UNIQUE, ").append("ParentCode").append(" TEXT)")
                .toString();

        // Sizes, byte counts and times are INTEGER and Price is TEXT. Only Key and Code carry
        // constraints, so every other column may be NULL.
        String createMapPackagesTable = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append("MapPackages")
                .append(" (").append("Key").append(" INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, ")
                .append("Code").append(" TEXT UNIQUE, ").append("Name").append(" TEXT, ")
                .append("Path").append(" TEXT, ").append("ZipPath").append(" TEXT, ")
                .append("TexturesBigFilePath").append(" TEXT, ").append("TexturesBigFileSize").append(" INTEGER, ")
                .append("Size").append(" INTEGER, ").append("SkmSize").append(" INTEGER, ")
                .append("UnzipSize").append(" INTEGER, ").append("Type").append(" TEXT, ")
                .append("State").append(" INTEGER, ").append("PurchasePushActionTime").append(" INTEGER, ")
                .append("PurchasePushUsageCounter").append(" INTEGER, ")
                .append("DownloadedBytes").append(" INTEGER, ").append("Cleared").append(" INTEGER, ")
                .append("BigFlag").append(" INTEGER, ").append("Price").append(" TEXT, ")
                .append("DownloadOrder").append(" INTEGER, ")
                .append("DownloadPath").append(" TEXT)").toString();

        String createUSRegionsTable = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append("USRegions")
                .append(" (").append("Key").append(" INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, ")
                .append("Code").append(" TEXT UNIQUE, ").append("ParentCode")
                .append(" TEXT)").toString();

        // Each language code may appear only once, so a second group for the same language fails
        // on insert.
        String createSoundFilesGroupTable = new StringBuilder("CREATE TABLE IF NOT EXISTS ")
                .append("SoundFilesGroups").append(" (")
                .append("Key").append(" INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, ")
                .append("LanguageCode").append(" TEXT UNIQUE, ")
                .append("LanguageName").append(" TEXT, ").append("ZipSize")
                .append(" INTEGER, ").append("UnzipSize").append(" INTEGER, ")
                .append("State").append(" INTEGER, ")
                .append("DownloadedBytes").append(" INTEGER, ")
                .append("version").append(" INTEGER, ").append("Cleared")
                .append(" INTEGER, ").append("DownloadPath").append(" TEXT)")
                .toString();


        // These DROP statements run only on the first-run branch below.
        String deleteFRTable = new StringBuilder("DROP TABLE IF EXISTS ").append("RecentsAndFavorites").toString();
        String deleteMapWorldTable = new StringBuilder("DROP TABLE IF EXISTS ").append("MapWorld").toString();
        String deleteMapPackagesTable = new StringBuilder("DROP TABLE IF EXISTS ").append("MapPackages").toString();
        String deleteUSRegionsTable = new StringBuilder("DROP TABLE IF EXISTS ").append("USRegions").toString();
        String deleteSoundFilesGroupTable = new StringBuilder("DROP TABLE IF EXISTS ").append("SoundFilesGroups").toString();

        boolean firstRunOldAPK;
        // The cast requires the application context to be a ForeverMapApplication; any other type
        // throws ClassCastException here.
        ForeverMapApplication mapApp = (ForeverMapApplication) context.getApplicationContext();
        ApplicationPreferences preferences = mapApp.getApplicationPreferences();
        // Groups the optional drops and the creates so they commit together.
        db.beginTransaction();
        firstRunOldAPK = preferences.getBooleanPreference("firstRun");
        // When the flag is true, existing tables and their rows are discarded before being
        // recreated empty.
        if (firstRunOldAPK) {
            Logging.writeLog("SplashActivity", "Delete some old tables from database if they still exist !!!", Logging.LOG_DEBUG);
            db.execSQL(deleteFRTable);
            db.execSQL(deleteMapWorldTable);
            db.execSQL(deleteMapPackagesTable);
            db.execSQL(deleteUSRegionsTable);
            db.execSQL(deleteSoundFilesGroupTable);
            Logging.writeLog("SplashActivity", "Delete operation finished !!!", Logging.LOG_DEBUG);
        }
        // IF NOT EXISTS leaves any table that was not dropped unchanged, with its rows.
        db.execSQL(createFRTable);
        db.execSQL(createMapWorldTable);
        db.execSQL(createMapPackagesTable);
        db.execSQL(createSoundFilesGroupTable);
        db.execSQL(createUSRegionsTable);
        // Marks the work as successful so that endTransaction commits it; otherwise endTransaction
        // would roll everything back.
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Empty, so raising VERSION would change nothing in the schema.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * 
     * @return The database object
     */
    public SQLiteDatabase getDatabase() {
        // Returns null before openDatabase or setDatabase has run, and may return a closed handle
        // after closeDatabase.
        return database;
    }

    /**
     * Sets the database
     * 
     * @param database The database object
     */
    public void setDatabase(SQLiteDatabase database) {
        // Replaces the held handle without closing the previous one, so closing the old handle is
        // up to the caller.
        this.database = database;
    }

    /**
     * Opens the database for writing if it is not open yet; falls back to a readable database on error
     */
    public void openDatabase() {
        try {
            // Reopens only when no handle exists or the current one is closed, so repeated calls
            // reuse the same handle.
            if (null == database || !database.isOpen()) {
                database = this.getWritableDatabase();
            }
        } catch (SQLException e) {
            Logging.writeLog("DAO", "open database" + e.getMessage(), Logging.LOG_WARNING);
            // getReadableDatabase first tries a writable open again, and falls back to read-only
            // only if that fails, so the handle may not allow writes.
            database = this.getReadableDatabase();
        }
    }

    /**
     * Closes the database, if it exists and it is opened
     */
    public void closeDatabase() {
        // Skips the call when the database was never opened or is already closed. After closing,
        // openDatabase reopens because isOpen is false.
        if (null != database && database.isOpen()) {
            database.close();
        }
    }

    /**
     * Gets the context
     * 
     * @return The context
     */
    public Context getContext() {
        // Returns the context kept from the first getInstance call.
        return context;
    }
}
