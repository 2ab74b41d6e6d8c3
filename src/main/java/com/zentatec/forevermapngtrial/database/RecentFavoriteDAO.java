/*
 * Stores recents and favorites as rows of one SQLite table reached through dao.getDatabase(); the
 * isFavorite flag separates the two lists, and a changeType of 2 marks a favorite waiting for
 * deletion. Places are matched by their mercator coordinates, which are written and compared as
 * Double.toString text, so every writer and lookup must format them the same way. getPlace turns a
 * row back into a Place by parsing the text coordinates and the Gson JSON of the address, and the
 * list readers wrap that Place in a RecentFavoriteItem. Writes run in transactions that commit
 * only after setTransactionSuccessful and otherwise roll back in finally, and caught exceptions
 * are logged rather than rethrown. updateCurrentTableDefinition rebuilds an older table into the
 * column layout that the fixed bind positions in insertAll rely on.
 */
package com.zentatec.forevermapngtrial.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;

import com.google.gson.Gson;
import com.zentatec.forevermapngtrial.model.Place;
import com.zentatec.forevermapngtrial.model.RecentFavoriteItem;
import com.zentatec.forevermapngtrial.util.Logging;
import com.zentatec.ngx.SKPosition;
import com.zentatec.ngx.search.SKAddress;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Concrete DAO implementation for Recents and Favorites
 */
public class RecentFavoriteDAO {

    protected static final String RECENTS_FAVORITES_TABLE_NAME = "RecentsAndFavorites";
    /**
     * Temporary table that exists only while updateCurrentTableDefinition runs; it is renamed to
     * RECENTS_FAVORITES_TABLE_NAME once the old table is dropped.
     */
    protected static final String RECENTS_FAVORITES_UPDATED_TABLE_NAME = "RecentsAndFavoritesUpdated";
    public static final String RECENTS_FAVORITES_ID = "_id";
    public static final String RECENTS_FAVORITES_NAME = "name";
    public static final String RECENTS_FAVORITES_POI_TYPE = "poi_type";
    /**
     * The mercator columns hold TEXT, not numbers, so a lookup matches only when Double.toString
     * of the value gives exactly the stored string.
     */
    public static final String RECENTS_FAVORITES_MERCATORY = "mercatorY";
    public static final String RECENTS_FAVORITES_MERCATORX = "mercatorX";
    public static final String RECENTS_FAVORITES_ZOOM_LEVEL = "zoomLevel";
    public static final String RECENTS_FAVORITES_LONGITUDE = "longitude";
    public static final String RECENTS_FAVORITES_LATITUDE = "latitude";
    /**
     * Stored as REAL milliseconds; the readers call getLong on it, which drops any fractional
     * part.
     */
    public static final String RECENTS_FAVORITES_TIMESTAMP = "timestamp";
    /**
     * Exists only in the old table layout; during the rebuild its values are copied into the
     * externalAddress column.
     */
    public static final String RECENTS_FAVORITES_VICINITY = "vicinity";
    public static final String RECENTS_FAVORITES_ADDRESS = "address";
    public static final String RECENTS_FAVORITES_IS_POI = "isPoi";
    public static final String RECENTS_FAVORITES_HAS_CHANGED_NAME = "hasChangedName";
    public static final String RECENTS_FAVORITES_EXTERNAL_ADDRESS = "externalAddress";
    /**
     * 0 means recent, any other value means favorite; some queries test for exactly 1 instead of
     * non-zero.
     */
    public static final String RECENTS_FAVORITES_IS_FAVORITE = "isFavorite";
    public static final String RECENTS_FAVORITES_SERVER_ID = "serverId";
    /**
     * A value of 2 marks a favorite for deletion: such rows are hidden from the favorites list and
     * isInDB and are removed by removeFavoritesMarkedForDeletion.
     */
    public static final String RECENTS_FAVORITES_CHANGE_TYPE = "changeType";
    private static final String TAG = "RecentFavoriteDAO";
    /**
     * Class which initiates the communication with the Recents&Favorite database
     */
    private DAO dao;
    /**
     * Create statement for the new updated table
     */
    private String createTheUpdatedTableStatement =
            "CREATE TABLE IF NOT EXISTS " + RECENTS_FAVORITES_UPDATED_TABLE_NAME + " (" + RECENTS_FAVORITES_ID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
                    + RECENTS_FAVORITES_NAME + " TEXT NOT NULL, " + RECENTS_FAVORITES_POI_TYPE + " INTEGER NOT NULL, "
                    + RECENTS_FAVORITES_MERCATORX + " TEXT NOT NULL, " + RECENTS_FAVORITES_MERCATORY + " TEXT NOT NULL, "
                    + RECENTS_FAVORITES_ZOOM_LEVEL + " INTEGER NOT NULL, " + RECENTS_FAVORITES_LONGITUDE + " TEXT NOT NULL, " + RECENTS_FAVORITES_LATITUDE
                    + " TEXT NOT NULL, " + RECENTS_FAVORITES_TIMESTAMP + " REAL, " + RECENTS_FAVORITES_ADDRESS + " TEXT, " + RECENTS_FAVORITES_IS_POI + " INTEGER NOT NULL, "
                    + RECENTS_FAVORITES_HAS_CHANGED_NAME + " INTEGER NOT NULL, " + RECENTS_FAVORITES_EXTERNAL_ADDRESS + " TEXT, " + RECENTS_FAVORITES_SERVER_ID
                    + " INTEGER NOT NULL, " + RECENTS_FAVORITES_IS_FAVORITE + " INTEGER NOT NULL, " + RECENTS_FAVORITES_CHANGE_TYPE + " INTEGER NOT NULL)";
    /**
     * Insert statement to move the current data to the new table
     */
    private String insertIntoUpdatedTableStatement =
            "INSERT INTO " + RECENTS_FAVORITES_UPDATED_TABLE_NAME + " SELECT " + RECENTS_FAVORITES_ID + "," + RECENTS_FAVORITES_NAME + ","
                    + RECENTS_FAVORITES_POI_TYPE + "," + RECENTS_FAVORITES_MERCATORX + ","
                    + RECENTS_FAVORITES_MERCATORY + "," + RECENTS_FAVORITES_ZOOM_LEVEL + "," + RECENTS_FAVORITES_LONGITUDE
                    + "," + RECENTS_FAVORITES_LATITUDE + "," + RECENTS_FAVORITES_TIMESTAMP + "," + RECENTS_FAVORITES_ADDRESS
                    + "," + RECENTS_FAVORITES_IS_POI + "," + RECENTS_FAVORITES_HAS_CHANGED_NAME + "," + RECENTS_FAVORITES_VICINITY
                    + "," + RECENTS_FAVORITES_SERVER_ID + "," + RECENTS_FAVORITES_IS_FAVORITE + "," + RECENTS_FAVORITES_CHANGE_TYPE + " FROM " + RECENTS_FAVORITES_TABLE_NAME;
    /**
     * Update statement for renaming the new table
     */
    private String updateTableNameStatement = "ALTER TABLE " + RECENTS_FAVORITES_UPDATED_TABLE_NAME + " RENAME TO " + RECENTS_FAVORITES_TABLE_NAME;
    /**
     * Update statement for setting the timestamp of the old favorites
     */
    private String updateFavoritesTimestamp =
            "UPDATE " + RECENTS_FAVORITES_UPDATED_TABLE_NAME + " SET " + RECENTS_FAVORITES_TIMESTAMP + " = " + System.currentTimeMillis() + " WHERE " + RECENTS_FAVORITES_TIMESTAMP
                    + " < 1000.0 OR " + RECENTS_FAVORITES_TIMESTAMP + " IS NULL";
    /**
     * Update statement for converting the XSD timestamp to long
     */
    private String convertXSDTimestampsToNumeric =
            "UPDATE " + RECENTS_FAVORITES_TABLE_NAME + " SET " + RECENTS_FAVORITES_TIMESTAMP + " = " + "1000 * strftime('%s', replace(replace(" + RECENTS_FAVORITES_TIMESTAMP
                    + ", 'T', ' '), 'Z', ''))" + " WHERE " + RECENTS_FAVORITES_TIMESTAMP + " LIKE \"%T%\"";
    /**
     * Query statement to delete the old Recent and Favorites table
     */
    private String removeOldTableStatement = "DROP TABLE IF EXISTS " + RECENTS_FAVORITES_TABLE_NAME;

    /**
     * The SQL strings are built in field initializers when the object is constructed, so the
     * current time in updateFavoritesTimestamp is fixed at this point rather than when the
     * statement runs.
     */
    public RecentFavoriteDAO(DAO dao) {
        this.dao = dao;
    }

    /**
     * Method which returns the list of Recent/Favorite Items, based on the isFavorite flag
     *
     * @param isRecent - the flag which identify the type
     * @return the list of Recent/Favorite Items from the database
     */
    public List<RecentFavoriteItem> getAllItems(boolean isRecent) {
        Cursor cursor;
        // For isRecent true the clause reads "isFavorite== 0"; for false it reads "isFavorite!=
        // 0", selecting every favorite.
        String selection = RECENTS_FAVORITES_IS_FAVORITE + (isRecent ? "=" : "!") + "= 0";
        if (!isRecent) {
            // Favorites with change type 2 are waiting for deletion and are left out of the list.
            selection += " AND " + RECENTS_FAVORITES_CHANGE_TYPE + "!=2";
        }
        // Passing null columns reads every column, which getPlace needs.
        cursor = dao.getDatabase().query(RECENTS_FAVORITES_TABLE_NAME, null, selection, null, null, null, null);
        List<RecentFavoriteItem> recentFavoriteItemList = new ArrayList<>();
        while (cursor.moveToNext()) {
            // The timestamp is read as a long and turned into its decimal string because the item
            // keeps it as text; a NULL value reads as 0.
            String timestamp = Long.toString(cursor.getLong(cursor.getColumnIndex(RECENTS_FAVORITES_TIMESTAMP)));
            int serverId = cursor.getInt(cursor.getColumnIndex(RECENTS_FAVORITES_SERVER_ID));
            int changeType = cursor.getInt(cursor.getColumnIndex(RECENTS_FAVORITES_CHANGE_TYPE));
            Place poi = getPlace(cursor);
            // The second argument is true for favorites, so each item carries the same type that
            // was queried.
            RecentFavoriteItem recentFavoriteItem = RecentFavoriteItem.getFromPOI(poi, !isRecent);
            recentFavoriteItem.setTimestamp(timestamp);
            recentFavoriteItem.setServerId(serverId);
            recentFavoriteItem.setChangeType(changeType);
            recentFavoriteItemList.add(recentFavoriteItem);
        }
        // An empty result still gives an empty list, never null.
        cursor.close();
        return recentFavoriteItemList;
    }

    /**
     * Transforms the current cursor row to a place object
     *
     * @param cursor the cursor positioned on the row to read
     * @return the place object
     */
    private Place getPlace(Cursor cursor) {
        Place place = new Place();
        place.setName(cursor.getString(cursor.getColumnIndex(RECENTS_FAVORITES_NAME)));
        // Coordinates are TEXT columns, so each is parsed back to a double; a value that isn't a
        // number throws NumberFormatException.
        double mercatorX = Double.parseDouble(cursor.getString(cursor.getColumnIndex(RECENTS_FAVORITES_MERCATORX)));
        place.setMercatorX(mercatorX);
        double mercatorY = Double.parseDouble(cursor.getString(cursor.getColumnIndex(RECENTS_FAVORITES_MERCATORY)));
        place.setMercatorY(mercatorY);
        double longitude = Double.parseDouble(cursor.getString(cursor.getColumnIndex(RECENTS_FAVORITES_LONGITUDE)));
        place.setLongitude(longitude);
        double latitude = Double.parseDouble(cursor.getString(cursor.getColumnIndex(RECENTS_FAVORITES_LATITUDE)));
        place.setLatitude(latitude);
        place.setZoomLevel(cursor.getInt(cursor.getColumnIndex(RECENTS_FAVORITES_ZOOM_LEVEL)));
        // Only the exact value 1 counts as true; any other stored integer reads as false.
        place.setIsPoi(cursor.getInt(cursor.getColumnIndex(RECENTS_FAVORITES_IS_POI)) == 1);
        place.setHasChangedName(cursor.getInt(cursor.getColumnIndex(RECENTS_FAVORITES_HAS_CHANGED_NAME)) == 1);
        String result = cursor.getString(cursor.getColumnIndex(RECENTS_FAVORITES_ADDRESS));
        // A NULL address leaves the Place address unset; a stored JSON string is turned back into
        // an SKAddress by Gson.
        if (result != null) {
            Gson gson = new Gson();
            place.setAddress(gson.fromJson(result, SKAddress.class));
        }
        place.setExternalAddress(cursor.getString(cursor.getColumnIndex(RECENTS_FAVORITES_EXTERNAL_ADDRESS)));
        // The poi_type column holds the category id, written back by addItemToDB and insertAll
        // from getCategoryID.
        place.setCategoryID(cursor.getInt(cursor.getColumnIndex(RECENTS_FAVORITES_POI_TYPE)));
        return place;
    }

    /**
     * Checks whether a place is already saved in Recents/Favorites
     *
     * @param place      the place object
     * @param isRecent   the flag which identify the type
     * @return true if the place is in DB, false otherwise
     */
    public boolean isInDB(Place place, boolean isRecent) {
        // Equality on the mercator strings works because addItemToDB and insertAll store them with
        // Double.toString or String.valueOf, which give the same text.
        String selection = RECENTS_FAVORITES_MERCATORX + " == ? AND " + RECENTS_FAVORITES_MERCATORY + " == ? AND " + RECENTS_FAVORITES_IS_FAVORITE + " " + (isRecent ? "=" : "!") + "= 0";
        if (!isRecent) {
            // Like getAllItems, a favorite marked with change type 2 is treated as absent.
            selection += " AND " + RECENTS_FAVORITES_CHANGE_TYPE + "!=2";
        }
        // Only the row count is used, so a single column is enough.
        String[] columns = {RECENTS_FAVORITES_NAME};
        Cursor cursor = dao.getDatabase().query(RECENTS_FAVORITES_TABLE_NAME, columns, selection, new String[] {Double.toString(place.getMercatorX()), Double.toString(place.getMercatorY())},
                null, null, null);
        int nrOfRows = cursor.getCount();
        cursor.close();
        // Any number of matching rows, including duplicates, counts as present.
        return nrOfRows != 0;
    }

    /**
     * Method which returns the map with the positions of the favorites marked for deletion
     *
     * @return the mapped favorites
     */
    public Map<SKPosition, RecentFavoriteItem> getDeletedFavoritesPositions() {
        Map<SKPosition, RecentFavoriteItem> favoritesMap = new HashMap<>();
        Cursor cursor;
        // Uses isFavorite == 1 exactly, so favorites stored with another non-zero flag are not
        // returned.
        String selection = RECENTS_FAVORITES_IS_FAVORITE + " == 1 AND " + RECENTS_FAVORITES_CHANGE_TYPE + " == 2";
        cursor = dao.getDatabase().query(RECENTS_FAVORITES_TABLE_NAME, null, selection, null, null, null, null);
        while (cursor.moveToNext()) {
            Place poi = getPlace(cursor);
            RecentFavoriteItem recentFavoriteItem = RecentFavoriteItem.getFromPOI(poi, true);
            recentFavoriteItem.setTimestamp(Long.toString(cursor.getLong(cursor.getColumnIndex(RECENTS_FAVORITES_TIMESTAMP))));
            recentFavoriteItem.setServerId(cursor.getInt(cursor.getColumnIndex(RECENTS_FAVORITES_SERVER_ID)));
            recentFavoriteItem.setChangeType(cursor.getInt(cursor.getColumnIndex(RECENTS_FAVORITES_CHANGE_TYPE)));
            // The map key is built from latitude then longitude; if two rows give keys that
            // SKPosition treats as equal, the later row replaces the earlier one in the map.
            SKPosition favoritePosition = new SKPosition(poi.getLatitude(), poi.getLongitude());
            favoritesMap.put(favoritePosition, recentFavoriteItem);
        }
        cursor.close();
        return favoritesMap;
    }

    /**
     * Gets recent/favorite item name
     *
     * @param place      - the place
     * @param isRecent   - true if is recent, false otherwise
     * @return the recent item name, or null if it is not present in database
     */
    public String getItemName(Place place, boolean isRecent) {
        // Unlike isInDB, this does not filter on change type, so a favorite marked with change
        // type 2 still returns its name.
        String selection = RECENTS_FAVORITES_MERCATORX + " == ? AND " + RECENTS_FAVORITES_MERCATORY + " == ? AND " + RECENTS_FAVORITES_IS_FAVORITE + " " + (isRecent ? "=" : "!") + "= 0";
        String[] columns = {RECENTS_FAVORITES_NAME};
        Cursor cursor = dao.getDatabase()
                .query(RECENTS_FAVORITES_TABLE_NAME, columns, selection, new String[] {Double.toString(place.getMercatorX()), Double.toString(place.getMercatorY())}, null,
                        null, null);
        String recentName = null;
        // Only the first matching row is read; without a match the method returns null.
        if (cursor.moveToNext()) {
            recentName = cursor.getString(cursor.getColumnIndex(RECENTS_FAVORITES_NAME));
            cursor.close();
        } else {
            cursor.close();
        }
        return recentName;
    }

    /**
     * Deletes the recent/favorite  item.
     * @param recentFavoriteItem      - the item
     * @return  the number of items deleted, or -1 in case of error
     */
    public int deleteItemInDB(RecentFavoriteItem recentFavoriteItem) {
        try {
            dao.getDatabase().beginTransaction();
            String mercatorY = Double.toString(recentFavoriteItem.getPlace().getMercatorY());
            String mercatorX = Double.toString(recentFavoriteItem.getPlace().getMercatorX());
            // The bind arguments follow the clause order, Y before X; the item type picks which
            // list the row is deleted from, so a recent and a favorite at the same place stay
            // independent.
            int nrOfDeletedRows = dao.getDatabase().delete(RECENTS_FAVORITES_TABLE_NAME,
                    RECENTS_FAVORITES_MERCATORY + " == ? AND " + RECENTS_FAVORITES_MERCATORX + " == ? AND " + RECENTS_FAVORITES_IS_FAVORITE + (recentFavoriteItem.isFavorite() ? " != 0" : " == 0"),
                    new String[] {mercatorY, mercatorX});
            // Marked successful before returning, so the delete commits when finally runs
            // endTransaction.
            dao.getDatabase().setTransactionSuccessful();
            return nrOfDeletedRows;
        } catch (Exception e) {
            Logging.writeLog(TAG, e.getMessage(), Logging.LOG_ERROR);
        } finally {
            dao.getDatabase().endTransaction();
        }
        // Reached only after a caught exception, when the transaction ends without being marked
        // successful and rolls back.
        return -1;
    }

    /**
     * Clears the Recent and Favorites DB
     */
    public void clear(Boolean isRecent) {
        try {
            dao.getDatabase().beginTransaction();
            String where = null;
            // A null argument leaves the where clause null, which deletes every row of both lists;
            // true deletes only recents, false only favorites.
            if (isRecent != null) {
                where = isRecent ? RECENTS_FAVORITES_IS_FAVORITE + " == 0" : RECENTS_FAVORITES_IS_FAVORITE + " != 0";
            }
            dao.getDatabase().delete(RECENTS_FAVORITES_TABLE_NAME, where, null);
            dao.getDatabase().setTransactionSuccessful();
        } catch (SQLException e) {
            Logging.writeLog(TAG, e.getMessage(), Logging.LOG_ERROR);
        } finally {
            dao.getDatabase().endTransaction();
        }
    }

    /**
     * Method which adds an item in the DB
     *
     * @param recentFavoriteItem item to be inserted
     */
    public void addItemToDB(RecentFavoriteItem recentFavoriteItem) {
        ContentValues values = new ContentValues();
        // The string timestamp is parsed here, before the transaction starts; a value that isn't a
        // decimal long throws NumberFormatException out of this method.
        values.put(RECENTS_FAVORITES_TIMESTAMP, Long.valueOf(recentFavoriteItem.getTimestamp()));
        values.put(RECENTS_FAVORITES_NAME, recentFavoriteItem.getName());
        Object placeObject = recentFavoriteItem.getPlace();
        // If the place is null, only timestamp and name are put, and under the layout built by
        // updateCurrentTableDefinition the NOT NULL columns make insertOrThrow fail with a logged
        // SQLException.
        if (placeObject instanceof Place) {
            Place place = (Place) placeObject;
            values.put(RECENTS_FAVORITES_POI_TYPE, place.getCategoryID());
            values.put(RECENTS_FAVORITES_MERCATORY, Double.toString(place.getMercatorY()));
            values.put(RECENTS_FAVORITES_MERCATORX, Double.toString(place.getMercatorX()));
            values.put(RECENTS_FAVORITES_LONGITUDE, Double.toString(place.getLongitude()));
            values.put(RECENTS_FAVORITES_LATITUDE, Double.toString(place.getLatitude()));
            values.put(RECENTS_FAVORITES_ZOOM_LEVEL, place.getZoomLevel());
            values.put(RECENTS_FAVORITES_IS_POI, place.isPoi() ? 1 : 0);
            values.put(RECENTS_FAVORITES_HAS_CHANGED_NAME, place.hasChangedName() ? 1 : 0);
            values.put(RECENTS_FAVORITES_CHANGE_TYPE, recentFavoriteItem.getChangeType());
            values.put(RECENTS_FAVORITES_IS_FAVORITE, recentFavoriteItem.isFavorite() ? 1 : 0);
            values.put(RECENTS_FAVORITES_SERVER_ID, recentFavoriteItem.getServerId());
            // Null external address and address are left out, so those columns stay NULL and
            // getPlace skips the address.
            if (place.getExternalAddress() != null) {
                values.put(RECENTS_FAVORITES_EXTERNAL_ADDRESS, place.getExternalAddress());
            }
            if (place.getAddress() != null) {
                Gson gson = new Gson();
                values.put(RECENTS_FAVORITES_ADDRESS, gson.toJson(place.getAddress()));
            }
        }
        try {
            dao.getDatabase().beginTransaction();
            // insertOrThrow surfaces a failed insert as SQLException, so it is logged and the
            // transaction rolls back.
            dao.getDatabase().insertOrThrow(RECENTS_FAVORITES_TABLE_NAME, null, values);
            dao.getDatabase().setTransactionSuccessful();
        } catch (SQLException e) {
            Logging.writeLog(TAG, e.getMessage(), Logging.LOG_ERROR);
        } finally {
            dao.getDatabase().endTransaction();
        }
    }

    /**
     * Method which updates a recent's timestamp
     *
     * @param recentFavoriteItem to be updated
     * @param timestamp          if not negative, the timestamp is set to the current time
     * @param name               name of the recent which is set only if not null
     * @return number of affected rows, or -1 for favorites or in case of error
     */
    public int updateRecentTimestampInDB(RecentFavoriteItem recentFavoriteItem, long timestamp, String name) {
        int updatedRows = -1;
        // Favorites are never updated here and return -1 without touching the database.
        if (!recentFavoriteItem.isFavorite()) {
            Place place = recentFavoriteItem.getPlace();
            double mercatorY = place.getMercatorY();
            double mercatorX = place.getMercatorX();
            ContentValues values = new ContentValues();
            // Only the sign of the timestamp argument matters: 0 or any positive value stores the
            // current time, and -1 leaves the stored timestamp as it is.
            if (timestamp >= 0) {
                values.put(RECENTS_FAVORITES_TIMESTAMP, System.currentTimeMillis());
            }
            if (name != null) {
                values.put(RECENTS_FAVORITES_NAME, name);
                // Setting a name also raises hasChangedName to 1, which getPlace reads back as
                // true.
                values.put(RECENTS_FAVORITES_HAS_CHANGED_NAME, 1);
            }
            try {
                dao.getDatabase().beginTransaction();
                // Only recent rows are matched. Rows whose timestamp is 0 are never touched.
                updatedRows = dao.getDatabase().update(RECENTS_FAVORITES_TABLE_NAME, values,
                        RECENTS_FAVORITES_MERCATORY + " == ? AND " + RECENTS_FAVORITES_MERCATORX + " == ? AND " + RECENTS_FAVORITES_TIMESTAMP + " != 0 AND "
                                + RECENTS_FAVORITES_IS_FAVORITE + " == 0",
                        new String[] {Double.toString(mercatorY), Double.toString(mercatorX)});
                dao.getDatabase().setTransactionSuccessful();
            } catch (SQLException e) {
                Logging.writeLog(TAG, e.getMessage(), Logging.LOG_ERROR);
                // Reset so a failure reports -1 instead of a partial count.
                updatedRows = -1;
            } finally {
                dao.getDatabase().endTransaction();
            }
        }
        return updatedRows;
    }

    /**
     * Updates the timestamp, server id and change type of a favorite
     *
     * @param recentFavoriteItem favorite item to be updated
     */
    public void updateFavoriteAttributes(RecentFavoriteItem recentFavoriteItem) {
        ContentValues values = new ContentValues();
        // Like addItemToDB, this parses the string timestamp before the transaction and throws
        // NumberFormatException if it isn't a decimal long.
        values.put(RECENTS_FAVORITES_TIMESTAMP, Long.valueOf(recentFavoriteItem.getTimestamp()));
        values.put(RECENTS_FAVORITES_SERVER_ID, recentFavoriteItem.getServerId());
        values.put(RECENTS_FAVORITES_CHANGE_TYPE, recentFavoriteItem.getChangeType());
        try {
            dao.getDatabase().beginTransaction();
            // Only timestamp, server id and change type change; the row is found by mercator Y and
            // X and an isFavorite value of exactly 1, so recents at the same place are not
            // touched.
            dao.getDatabase().update(RECENTS_FAVORITES_TABLE_NAME, values, RECENTS_FAVORITES_MERCATORY + " == ? AND " + RECENTS_FAVORITES_MERCATORX + " == ? AND "
                            + RECENTS_FAVORITES_IS_FAVORITE + " == 1",
                    new String[] {Double.toString(recentFavoriteItem.getPlace().getMercatorY()), Double.toString(recentFavoriteItem.getPlace().getMercatorX())});
            dao.getDatabase().setTransactionSuccessful();
        } catch (SQLException e) {
            Logging.writeLog(TAG, e.getMessage(), Logging.LOG_ERROR);
        } finally {
            dao.getDatabase().endTransaction();
        }
    }

    /**
     * Removes favorites marked to be deleted
     */
    public void removeFavoritesMarkedForDeletion() {
        try {
            dao.getDatabase().beginTransaction();
            // Deletes the same rows getDeletedFavoritesPositions returns, so any caller that needs
            // those items must read them before this runs.
            dao.getDatabase().delete(RECENTS_FAVORITES_TABLE_NAME,
                    RECENTS_FAVORITES_IS_FAVORITE + "== 1" + " AND " + RECENTS_FAVORITES_CHANGE_TYPE + " == 2", null);
            dao.getDatabase().setTransactionSuccessful();
        } catch (Exception e) {
            Logging.writeLog(TAG, e.getMessage(), Logging.LOG_ERROR);
        } finally {
            dao.getDatabase().endTransaction();
        }
    }

    /**
     * Method which updates the current table definition
     */
    public void updateCurrentTableDefinition() {
        try {
            dao.getDatabase().beginTransaction();
            // Runs on the old table first so the copy below already gets numeric values; a
            // timestamp of the form date T time Z has T replaced by a space and Z dropped,
            // strftime('%s') gives seconds since the epoch, and 1000 times that gives
            // milliseconds.
            dao.getDatabase().execSQL(convertXSDTimestampsToNumeric);
            // IF NOT EXISTS lets a leftover temporary table from an earlier run be reused instead
            // of failing.
            dao.getDatabase().execSQL(createTheUpdatedTableStatement);
            // The SELECT copies by position, so the old vicinity column lands in externalAddress
            // and the _id values are kept.
            dao.getDatabase().execSQL(insertIntoUpdatedTableStatement);
            // Favorites whose timestamp is NULL or below 1000 ms get the time captured when this
            // object was built.
            dao.getDatabase().execSQL(updateFavoritesTimestamp);
            // Dropping the old table must come before the rename, because the new name is the old
            // table's name.
            dao.getDatabase().execSQL(removeOldTableStatement);
            // All six statements share one transaction, so if any throws, nothing is committed and
            // the old table stays as it was.
            dao.getDatabase().execSQL(updateTableNameStatement);
            dao.getDatabase().setTransactionSuccessful();
        } catch (Exception e) {
            Logging.writeLog(TAG, e.getMessage(), Logging.LOG_ERROR);
        } finally {
            dao.getDatabase().endTransaction();
        }
    }

    /**
     * Insert a list of map values in the data base's table.
     *
     * @param recentFavoriteItemList list of map values to be inserted in the data base
     */
    public void insertAll(List<RecentFavoriteItem> recentFavoriteItemList) {
        // Kept outside the try so finally can close it even when binding fails part way.
        DatabaseUtils.InsertHelper inserter = null;
        try {
            Gson gson = new Gson();
            // A null list does nothing; the same null check in finally makes sure endTransaction
            // only runs when beginTransaction did.
            if (recentFavoriteItemList != null) {
                dao.getDatabase().beginTransaction();
                inserter = new DatabaseUtils.InsertHelper(dao.getDatabase(), RECENTS_FAVORITES_TABLE_NAME);
                // bind positions follow the column order of the table, the first column being _id
                int nameColumn = 2;
                // Position 16 is changeType, matching the sixteenth column of the rebuilt layout;
                // _id at position 1 is never bound, so SQLite assigns it.
                int poiTypeColumn = 3;
                int mercatorXColumn = 4;
                int mercatorYColumn = 5;
                int zoomLevelColumn = 6;
                int longitudeColumn = 7;
                int latitudeColumn = 8;
                int timestampColumn = 9;
                int addressColumn = 10;
                int isPoiColumn = 11;
                int hasChangedNameColumn = 12;
                int externalAddressColumn = 13;
                int serverIdColumn = 14;
                int isFavoriteColumn = 15;
                int changeTypeColumn = 16;

                for (RecentFavoriteItem currentItem : recentFavoriteItemList) {
                    // prepareForInsert clears the previous row's bindings, so each item starts
                    // from an empty row.
                    inserter.prepareForInsert();
                    inserter.bind(nameColumn, currentItem.getName());
                    inserter.bind(poiTypeColumn, currentItem.getPlace().getCategoryID());
                    inserter.bind(mercatorXColumn, String.valueOf(currentItem.getPlace().getMercatorX()));
                    inserter.bind(mercatorYColumn, String.valueOf(currentItem.getPlace().getMercatorY()));
                    inserter.bind(zoomLevelColumn, currentItem.getPlace().getZoomLevel());
                    inserter.bind(longitudeColumn, String.valueOf(currentItem.getPlace().getLongitude()));
                    inserter.bind(latitudeColumn, String.valueOf(currentItem.getPlace().getLatitude()));
                    // The timestamp is bound as text; the REAL column type makes SQLite store a
                    // numeric string as a number.
                    inserter.bind(timestampColumn, currentItem.getTimestamp());
                    // Gson writes a null address as the JSON text null, which getPlace reads back
                    // as a null SKAddress.
                    inserter.bind(addressColumn, gson.toJson(currentItem.getPlace().getAddress()));
                    inserter.bind(isPoiColumn, currentItem.getPlace().isPoi() ? 1 : 0);
                    inserter.bind(hasChangedNameColumn, currentItem.getPlace().hasChangedName() ? 1 : 0);
                    inserter.bind(externalAddressColumn, currentItem.getPlace().getExternalAddress());
                    inserter.bind(serverIdColumn, currentItem.getServerId());
                    inserter.bind(isFavoriteColumn, currentItem.isFavorite() ? 1 : 0);
                    inserter.bind(changeTypeColumn, currentItem.getChangeType());
                    inserter.execute();
                }
                // Marked successful only after every item is inserted, so an SQLException on any
                // item rolls back the whole batch.
                dao.getDatabase().setTransactionSuccessful();
            }
        } catch (SQLException exc) {
            Logging.writeLog(TAG, "SQL EXCEPTION AT INSERT MAP OPERATION: " + exc.getMessage(), Logging.LOG_ERROR);
        } finally {
            if (inserter != null) {
                // The helper holds compiled statements and is closed before the transaction ends.
                inserter.close();
            }
            if (recentFavoriteItemList != null) {
                dao.getDatabase().endTransaction();
            }
        }
    }
}
