/*
 * Loads fixed and mobile speed cams from two separate SQLite files in the app's databases
 * directory and merges them into one id-keyed map. The static getAllSpeedCamsInRadius is the entry
 * point. For each file whose update preference is nonzero, it makes a new DAO, calls openDataBase,
 * queries with getSpeedCamsInRadius and closes. The query methods, the delete and the index
 * creation all use the handle that openDataBase stores in the database field, so that call must
 * succeed first. The shown methods open the files by absolute path instead of through the helper's
 * own open path, which is why onCreate and onUpgrade stay empty.
 */
package com.zentatec.forevermapngtrial.database;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.zentatec.forevermapngtrial.application.ApplicationPreferences;
import com.zentatec.forevermapngtrial.application.ForeverMapApplication;
import com.zentatec.forevermapngtrial.model.SpeedCam;
import com.zentatec.forevermapngtrial.ui.activity.BaseActivity;
import com.zentatec.forevermapngtrial.util.ComputingDistance;
import com.zentatec.forevermapngtrial.util.Logging;
import com.zentatec.ngx.map.SKBoundingBox;
import com.zentatec.ngx.poitracker.SKTrackablePOI;
import com.zentatec.ngx.search.SKPlace;

import java.io.File;
import java.util.Map;
import java.util.TreeMap;

/**
 * Class that performs database operations related to speed cams
 */
public class SpeedCamDAO extends SQLiteOpenHelper {

    /**
     * some static constants
     */
    private static final String BLITZER_STAT_DATA_TABLE_HDG_TYPE = "hdgtype";
    private static final String BLITZER_MOB_INFO_TABLE_VALUE = "value";
    private static final String BLITZER_MOB_INFO_TABLE_KEYWORD = "keyword";
    private static final String BLITZER_TYPE_TABLE_NAME = "name";
    /**
     * BLITZER_TYPE_TABLE names the table "type" and BLITZER_DATA_TABLE_TYPE names the column
     * "type" in the data tables; both have the same text, so they are kept apart by role only.
     */
    private static final String BLITZER_TYPE_TABLE = "type";
    private static final String BLITZER_MOB_DATA_TABLE_COUNT = "count";
    private static final String BLITZER_DATA_TABLE_TYPE = "type";
    private static final String BLITZER_DATA_TABLE_STREET = "street";
    private static final String BLITZER_DATA_TABLE_CURVE = "curve";
    private static final String BLITZER_DATA_TABLE_SPD = "spd";
    private static final String BLITZER_DATA_TABLE_HDG = "hdg";
    private static final String BLITZER_DATA_TABLE_LONG = "long";
    private static final String BLITZER_DATA_TABLE_LAT = "lat";
    private static final String BLITZER_DATA_TABLE_ID = "id";
    private static final String BLITZER_MOB_DATA_TABLE = "blitzermob";
    private static final String BLITZER_STAT_DATA_TABLE = "blitzerstat";
    private static final String BLITZER_INFO_TABLE = "info";

    /**
     * the object tag, used for logging
     */
    private static String TAG = "SpeedCamDAO";
    /**
     * Joined between the app's dataDir and a file name to build an absolute path, e.g. dataDir +
     * "/databases/" + "blitzer.sqlite".
     */
    public static final String DATABASES = "/databases/";
    public static final String FIX_SPEEDCAM_DB_NAME = "blitzer.sqlite";
    public static final String FIX_SPEEDCAM_TEMP_DB_NAME = "blitzertemp.sqlite";
    public static final String MOBILE_SPEEDCAM_DB_NAME = "blitzerm.sqlite";
    public static final String MOBILE_SPEEDCAM_TEMP_DB_NAME = "blitzermtemp.sqlite";

    /**
     * Selector passed to the query, heading and count methods; each of them tests only for 0, so
     * any other value is handled as mobile.
     */
    public static final byte FIX_SPEED_CAMS = 0;
    public static final byte MOBILE_SPEED_CAMS = 1;

    /**
     * Handle set by openDataBase; every query, delete and index method works on it rather than on
     * a helper-managed database.
     */
    private SQLiteDatabase database;

    /**
     * Version 1 is passed to the helper, but the shown code never opens through it, so no create
     * or upgrade step runs.
     */
    public SpeedCamDAO(Context context, String databaseName) {
        super(context, databaseName, null, 1);
    }

    /**
     * Method that retrieves speed cams from the local databases, within the given radius around a point
     * 
     * @param centerLatitude
     * @param centerLongitude
     * @param distance
     * @param setCountryCode
     */
    public static Map<Integer, SKTrackablePOI> getAllSpeedCamsInRadius(double centerLatitude, double centerLongitude, int distance,
            boolean setCountryCode) {
        // get speed cams from static data base

        ApplicationPreferences applicationPreferences = ((ForeverMapApplication) BaseActivity.currentActivity.getApplicationContext()).getApplicationPreferences();
        // One DAO instance per file, because the single database field can hold only one open
        // handle at a time.
        SpeedCamDAO speedCamDAO = new SpeedCamDAO(BaseActivity.currentActivity, FIX_SPEEDCAM_DB_NAME);
        Map<Integer, SpeedCam> speedCamsFixedList = null;
        // A zero "lastStaticSpeedcamsUpdate" skips the fixed file entirely and leaves
        // speedCamsFixedList null, which the merge below treats as no fixed cams.
        if (0 != applicationPreferences.getLongPreference("lastStaticSpeedcamsUpdate")) {
            boolean isDatabaseOpened = speedCamDAO.openDataBase(new StringBuilder(BaseActivity.currentActivity.getApplicationInfo().dataDir).append(SpeedCamDAO.DATABASES)
                    .append(SpeedCamDAO.FIX_SPEEDCAM_DB_NAME).toString());
            if (isDatabaseOpened) {
                // Rows are filtered by the bounding box computed for the point and radius, not by
                // a per-cam distance check.
                speedCamsFixedList = speedCamDAO.getSpeedCamsInRadius(ComputingDistance.getBoundingBoxForPointAndRadius(centerLatitude, centerLongitude,
                        distance), SpeedCamDAO.FIX_SPEED_CAMS, setCountryCode);
                speedCamDAO.close();
            }
        }

        // get speed cams from mobile data base
        speedCamDAO = new SpeedCamDAO(BaseActivity.currentActivity, MOBILE_SPEEDCAM_DB_NAME);
        Map<Integer, SpeedCam> mobileSpeedCamsList = null;
        // The mobile file is gated on "nextMobileSpeedcamsUpdate" in the same way, so a zero value
        // yields no mobile cams.
        if (0 != applicationPreferences.getLongPreference("nextMobileSpeedcamsUpdate")) {
            boolean isDatabaseOpened = speedCamDAO.openDataBase(new StringBuilder(BaseActivity.currentActivity.getApplicationInfo().dataDir).append(SpeedCamDAO.DATABASES)
                    .append(SpeedCamDAO.MOBILE_SPEEDCAM_DB_NAME).toString());
            if (isDatabaseOpened) {
                mobileSpeedCamsList = speedCamDAO.getSpeedCamsInRadius(ComputingDistance.getBoundingBoxForPointAndRadius(centerLatitude, centerLongitude,
                        distance), SpeedCamDAO.MOBILE_SPEED_CAMS, setCountryCode);
                speedCamDAO.close();
            }
        }

        // Fixed cams are added first and mobile cams second, so when both contain an id, e.g. 42,
        // the mobile entry replaces the fixed one. The TreeMap returns entries in ascending id
        // order, and the result is empty, never null, when both lists are null.
        Map<Integer, SKTrackablePOI> allSpeedCamsList = new TreeMap<Integer, SKTrackablePOI>();
        if (null != speedCamsFixedList) {
            allSpeedCamsList.putAll(speedCamsFixedList);
        }

        if (null != mobileSpeedCamsList) {
            allSpeedCamsList.putAll(mobileSpeedCamsList);
        }
        return allSpeedCamsList;
    }

    /**
     * Open database
     * 
     * @param absoluteFilePath
     * @return true if the database was opened
     */
    public boolean openDataBase(String absoluteFilePath) {
        boolean databaseOpened = false;

        // The handle is opened read-write because deleteSpeedCams and
        // createIndexOnFixedSpeedCamsDatabaseMainTable modify the file through it.
        try {
            // The file is not created if missing, and a failure surfaces as SQLException, which
            // leaves the result false.
            this.database = SQLiteDatabase.openDatabase(absoluteFilePath, null, SQLiteDatabase.OPEN_READWRITE);
            if (this.database != null) {
                Logging.writeLog(TAG, "Database was successfully opened", Logging.LOG_DEBUG);
            }
            // Returns true only when a handle was obtained; the empty catch leaves the field
            // unchanged and the result false.
            databaseOpened = this.database != null;
        } catch (SQLException sqle) {

        }

        return databaseOpened;
    }

    /**
     * Closes the database
     */
    @Override
    public void close() {
        // Closes the handle from openDataBase, then lets the helper close anything it opened
        // itself.
        if (this.database != null) {
            this.database.close();
            Logging.writeLog(TAG, "Database was successfully closed", Logging.LOG_DEBUG);
        }

        super.close();
    }

    /**
     * @see SQLiteOpenHelper#onCreate(SQLiteDatabase)
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    /**
     * @see SQLiteOpenHelper#onUpgrade(SQLiteDatabase, int, int)
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Runs a query for id, keyword and value on the info table and walks every row before closing
     * the cursor. No column is read and nothing is returned, and it needs an open database.
     */
    public void getInfoForMobileSpeedCams() {
        StringBuilder query = new StringBuilder("SELECT ").append(BLITZER_DATA_TABLE_ID).append(", ").append(BLITZER_MOB_INFO_TABLE_KEYWORD).append(", ").append(BLITZER_MOB_INFO_TABLE_VALUE).append(" FROM ").append(BLITZER_INFO_TABLE);

        Cursor cursor = null;
        cursor = this.database.rawQuery(query.toString(), null);
        if (cursor.getCount() > 0) {
            try {
                // moving to first record
                cursor.moveToFirst();

                // iterating over the info records
                while (!cursor.isAfterLast()) {
                    cursor.moveToNext();
                }
            } finally {
                cursor.close();
            }
        } else {
            cursor.close();
        }
    }

    /**
     * Delete speed cams from database
     * 
     * @param context
     * @param databaseName
     * 
     */
    public void deleteSpeedCams(Context context, String databaseName) {
        String absoluteFilePath;
        // Any name other than the fixed file name resolves to the mobile file path.
        if (databaseName.equals(FIX_SPEEDCAM_DB_NAME)) {
            absoluteFilePath = new StringBuilder(context.getApplicationInfo().dataDir).append(SpeedCamDAO.DATABASES).append(SpeedCamDAO.FIX_SPEEDCAM_DB_NAME).toString();
        } else {
            absoluteFilePath = new StringBuilder(context.getApplicationInfo().dataDir).append(SpeedCamDAO.DATABASES).append(SpeedCamDAO.MOBILE_SPEEDCAM_DB_NAME).toString();
        }
        File file = new File(absoluteFilePath);

        // The existence check comes first because openDatabase without the create flag fails on a
        // missing file. Only if both steps succeed are the tables cleared.
        if (file.exists() && openDataBase(absoluteFilePath)) {

            // All deletes run in one transaction. An SQLException skips setTransactionSuccessful,
            // so endTransaction rolls every delete back and the file keeps its previous rows.
            try {
                // start transaction
                this.database.beginTransaction();

                // deleting all records from type table
                this.database.delete(BLITZER_TYPE_TABLE, null, null);

                if (databaseName.equals(FIX_SPEEDCAM_DB_NAME)) {
                    // deleting all records from fixed speed cams table
                    this.database.delete(BLITZER_STAT_DATA_TABLE, null, null);
                } else {
                    // deleting all records from info table
                    this.database.delete(BLITZER_INFO_TABLE, null, null);

                    // deleting all records from mobile speed cams table
                    this.database.delete(BLITZER_MOB_DATA_TABLE, null, null);
                }

                // mark transaction as successful
                this.database.setTransactionSuccessful();
            } catch (SQLException sqle) {
                Logging.writeLog(TAG, "SQL EXCEPTION AT DELETING SPEEDCAMS DATABASE OPERATION: " + sqle.getMessage(), Logging.LOG_ERROR);
            } finally {
                // end transaction
                this.database.endTransaction();
            }

            // Closed only after endTransaction, so the commit or rollback has finished before the
            // handle is released.
            close();
        } else {
            Logging.writeLog(TAG, "COULD NOT DELETE SPEEDCAMS DATABASE", Logging.LOG_DEBUG);
        }
    }

    /**
     * Method that returns all speed cams in bounding box
     * 
     * @param currentBoundingBox
     * @return the speed cams by id, or null if none were found or the query failed
     */
    public Map<Integer, SpeedCam> getSpeedCamsInRadius(SKBoundingBox currentBoundingBox, byte type, boolean setCountryCode) {
        // the speed cams list
        Map<Integer, SpeedCam> speedCamsList = null;

        StringBuilder query = null;
        // Latitude runs from the bottom-right value up to the top-left value and longitude from
        // the top-left value to the bottom-right value. SQL BETWEEN needs the lower bound first,
        // so a box whose left longitude exceeds its right one matches no rows. The inner join
        // drops cams whose type id has no row in the type table.
        if (type == FIX_SPEED_CAMS) {
            query = new StringBuilder("SELECT bs.").append(BLITZER_DATA_TABLE_LAT).append(", bs.").append(BLITZER_DATA_TABLE_LONG).append(", bs.").append(BLITZER_DATA_TABLE_ID).append(", bs.").append(BLITZER_DATA_TABLE_HDG)
                    .append(", bs.").append(BLITZER_DATA_TABLE_SPD).append(", bs.").append(BLITZER_DATA_TABLE_CURVE).append(", bs.").append(BLITZER_DATA_TABLE_STREET).append(", bt.").append(BLITZER_TYPE_TABLE_NAME)
                    .append(", bs.").append(BLITZER_DATA_TABLE_TYPE).append(", bs.").append(BLITZER_STAT_DATA_TABLE_HDG_TYPE).append(" FROM ").append(BLITZER_STAT_DATA_TABLE).append(" bs INNER JOIN ").append(BLITZER_TYPE_TABLE)
                    .append(" bt ON bs.").append(BLITZER_DATA_TABLE_TYPE).append(" = bt.").append(BLITZER_DATA_TABLE_ID).append(" WHERE (bs.").append(BLITZER_DATA_TABLE_LAT).append(" BETWEEN ")
                    .append(currentBoundingBox.getBottomRightLatitude()).append(" AND ").append(currentBoundingBox.getTopLeftLatitude()).append(") AND ").append("(bs.").append(BLITZER_DATA_TABLE_LONG).append(" BETWEEN ")
                    .append(currentBoundingBox.getTopLeftLongitude()).append(" AND ").append(currentBoundingBox.getBottomRightLongitude()).append(")");

        } else {
            // Same shape as the fixed query except that the tenth column is count instead of
            // hdgtype, which is why column 9 is read differently below.
            query = new StringBuilder("SELECT bm.").append(BLITZER_DATA_TABLE_LAT).append(", bm.").append(BLITZER_DATA_TABLE_LONG).append(", bm.").append(BLITZER_DATA_TABLE_ID).append(", bm.").append(BLITZER_DATA_TABLE_HDG)
                    .append(", bm.").append(BLITZER_DATA_TABLE_SPD).append(", bm.").append(BLITZER_DATA_TABLE_CURVE).append(", bm.").append(BLITZER_DATA_TABLE_STREET).append(", bt.").append(BLITZER_TYPE_TABLE_NAME)
                    .append(", bm.").append(BLITZER_DATA_TABLE_TYPE).append(", bm.").append(BLITZER_MOB_DATA_TABLE_COUNT).append(" FROM ").append(BLITZER_MOB_DATA_TABLE).append(" bm INNER JOIN ").append(BLITZER_TYPE_TABLE)
                    .append(" bt ON bm.").append(BLITZER_DATA_TABLE_TYPE).append(" = bt.").append(BLITZER_DATA_TABLE_ID).append(" WHERE (bm.").append(BLITZER_DATA_TABLE_LAT).append(" BETWEEN ")
                    .append(currentBoundingBox.getBottomRightLatitude()).append(" AND ").append(currentBoundingBox.getTopLeftLatitude()).append(") AND ").append("(bm.").append(BLITZER_DATA_TABLE_LONG).append(" BETWEEN ")
                    .append(currentBoundingBox.getTopLeftLongitude()).append(" AND ").append(currentBoundingBox.getBottomRightLongitude()).append(")");

        }

        Cursor cursor = null;
        try {
            cursor = this.database.rawQuery(query.toString(), null);
            // An empty result returns null rather than an empty map, and the caller treats null as
            // no cams.
            if (cursor.getCount() > 0) {
                try {

                    speedCamsList = new TreeMap<Integer, SpeedCam>();
                    // moving to first record
                    cursor.moveToFirst();

                    // adding the received speed cams to the speed cams list
                    while (!cursor.isAfterLast()) {
                        SpeedCam speedCam = new SpeedCam();
                        speedCam.setType(type);
                        speedCam.setLatitude(cursor.getDouble(0));
                        speedCam.setLongitude(cursor.getDouble(1));
                        speedCam.setId(cursor.getInt(2));
                        // the speed cam heading
                        int speedCamHeading = computeHeading(cursor.getInt(3), cursor.getInt(9), type, speedCam.getLatitude(), speedCam.getLongitude());

                        speedCam.setHeading(speedCamHeading);
                        speedCam.setSpd(cursor.getString(4));
                        speedCam.setCurve((byte) cursor.getInt(5));
                        speedCam.setStreet(cursor.getString(6));
                        speedCam.setTypeName(cursor.getString(7));
                        speedCam.setSpeedCamSubTypeId(cursor.getInt(8));
                        if (type == FIX_SPEED_CAMS) {
                            speedCam.setHdgType(cursor.getInt(9));
                        } else {
                            // Narrowing to byte wraps counts above 127, e.g. 200 becomes -56.
                            byte count = (byte) cursor.getInt(9);
                            speedCam.setCount(count);
                        }
                        // Reverse-geocodes each row through the application's map view, one call
                        // per cam. The country code stays unset when no place or address comes
                        // back.
                        if (setCountryCode) {
                            SKPlace speedcamPlace = ((ForeverMapApplication) (BaseActivity.currentActivity.getApplication())).getMapView().reverseGeocodePosition(
                                    (float) speedCam.getLongitude(), (float) speedCam.getLatitude());
                            if (speedcamPlace != null && speedcamPlace.getAddress() != null) {
                                speedCam.setCountryCode(speedcamPlace.getAddress().getCountryCode());
                            }
                        }
                        int currentId = speedCam.getId();

                        // Keyed by id, so a repeated id in the rows keeps only the last one read.
                        speedCamsList.put(currentId, speedCam);

                        // moving to next result from cursor
                        cursor.moveToNext();
                    }

                } finally {
                    cursor.close();
                }
            } else {
                if (cursor != null) {
                    cursor.close();
                }
                speedCamsList = null;
            }
        } catch (SQLiteException e) {
            // A query failure on the fixed file, e.g. a missing table, sets
            // "forceFixedSpeedcamsDownload" to true and saves it. A mobile failure only returns
            // null.
            if (type == FIX_SPEED_CAMS) {
                ApplicationPreferences applicationPreferences = ((ForeverMapApplication) (BaseActivity.currentActivity)
                        .getApplication()).getApplicationPreferences();
                applicationPreferences.setPreference("forceFixedSpeedcamsDownload", true);
                applicationPreferences.savePreferences();
            }
            if (cursor != null) {
                cursor.close();
            }
            speedCamsList = null;
        }

        return speedCamsList;
    }

    /**
     * Method that computes the heading for a fixed speed cam
     * 
     * @param nextSpeedCamHeading
     * @param hdgType
     * @param type
     * @param latitude
     * @param longitude
     * @return the heading, or -1 if the speed cam has none
     */
    private int computeHeading(int nextSpeedCamHeading, int hdgType, byte type, double latitude, double longitude) {
        // the speed cam heading
        int speedCamHeading;
        // fixed speed cams
        if (type == SpeedCamDAO.FIX_SPEED_CAMS) {
            // if heading type is not 1 and the heading value is different from 0
            if (nextSpeedCamHeading != 0 && hdgType != 1) {
                // Adds the thousandths digits of longitude and subtracts those of latitude. E.g.
                // heading 90, longitude 11.5823, latitude 48.1371: 11582.3 % 1000 gives 582 and
                // 48137.1 % 1000 gives 137, so the result is 90 + 582 - 137 = 535.
                int speedCamLongitude = (int) (((longitude * 1000) % 1000));
                int speedCamLatitude = (int) (((latitude * 1000) % 1000));

                // The sum is not wrapped into 0–359. Java's % keeps the sign, so a negative
                // coordinate such as longitude -0.1278 contributes -127.
                speedCamHeading = (nextSpeedCamHeading + speedCamLongitude - speedCamLatitude);
            }
            // no heading
            else {
                // A stored heading of 0 or a heading type of 1 both mean no heading, reported as
                // -1, as is every mobile cam.
                speedCamHeading = -1;
            }
            // mobile speed cams without directions
        } else {
            speedCamHeading = -1;
        }
        return speedCamHeading;
    }

    /*
     * Creates an index on lat and long of the fixed speed cams table,
     * to search with coordinates.
     */
    public void createIndexOnFixedSpeedCamsDatabaseMainTable() {
        // The (lat, long) index serves the latitude and longitude range filter in
        // getSpeedCamsInRadius. "If Not Exists" lets the method run again on a file that already
        // has the index.
        final String createIndexLatLong = new StringBuilder("Create Index If Not Exists LatitudeLongitude_idx ON ").append(BLITZER_STAT_DATA_TABLE)
                .append("(").append(BLITZER_DATA_TABLE_LAT).append(",").append(BLITZER_DATA_TABLE_LONG).append(")")
                .toString();
        // Without an open handle nothing happens. A failed statement is only logged, and queries
        // still work, just without the index.
        if (database != null) {
            try {
                this.database.execSQL(createIndexLatLong);
                Logging.writeLog(TAG, "The lat/long index was successfully created !", Logging.LOG_DEBUG);
            } catch (SQLException ex) {
                Logging.writeLog(TAG, "The lat/long index wasn't created ! ; exception = " + ex.getMessage(), Logging.LOG_DEBUG);
            }
        }
    }

    /**
     * get the count of the speedCams
     * 
     * @param speedCamType
     * @return the number of speed cams of the given type
     */
    public long getSpeedCamsNumber(byte speedCamType) {
        StringBuilder query = null;

        // Any type other than FIX_SPEED_CAMS counts rows in the mobile table.
        if (speedCamType == FIX_SPEED_CAMS) {
            query = new StringBuilder("SELECT COUNT(*) FROM ").append(BLITZER_STAT_DATA_TABLE);

        } else {
            query = new StringBuilder("SELECT COUNT(*) FROM ").append(BLITZER_MOB_DATA_TABLE);

        }
        long numberOfSpeedCams = 0;
        try {
            // COUNT(*) yields exactly one row even for an empty table, so the else branch is
            // reached only through an unusual cursor.
            Cursor cursor = this.database.rawQuery(query.toString(), null);

            if (cursor.getCount() > 0) {
                try {
                    // moving to first record
                    cursor.moveToFirst();

                    // reading the count
                    if (!cursor.isAfterLast()) {
                        numberOfSpeedCams = cursor.getInt(0);
                    }
                } finally {
                    cursor.close();
                }
            } else {
                cursor.close();
                numberOfSpeedCams = 0;
            }
        } catch (Exception e) {
            // Any exception, including one thrown when no database was opened, is logged and gives
            // 0, which callers cannot tell apart from an empty table.
            Logging.writeLog(TAG, "getSpeedCamsNumber exception = " + e.getMessage(), Logging.LOG_ERROR);
            numberOfSpeedCams = 0;
        }
        return numberOfSpeedCams;
    }

}
