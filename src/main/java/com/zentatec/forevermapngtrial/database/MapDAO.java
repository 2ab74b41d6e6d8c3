package com.zentatec.forevermapngtrial.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteException;

import com.zentatec.forevermapngtrial.application.ApplicationPreferences;
import com.zentatec.forevermapngtrial.application.ForeverMapApplication;
import com.zentatec.forevermapngtrial.model.Continent;
import com.zentatec.forevermapngtrial.model.DownloadResource;
import com.zentatec.forevermapngtrial.ui.activity.BaseActivity;
import com.zentatec.forevermapngtrial.util.ForeverMapUtils;
import com.zentatec.forevermapngtrial.util.Logging;
import com.zentatec.forevermapngtrial.util.MapDataParser;
import com.zentatec.forevermapngtrial.util.SoundDataParser;
import com.zentatec.forevermapngtrial.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Data Access Object that manages the maps database tables
 */
public class MapDAO {

	// Tag for logging
	private static final String TAG = "MapDAO";
	
	// Constants
	public static final String MAP_PACKAGES_TABLE = "MapPackages";
	/**
	 * The three main tables join on Code: MapWorld gives each code its parent code, MapPackages
	 * holds the package data, and USRegions gives each state code its region code. The Temp tables
	 * mirror them during a maps update and are renamed over them afterwards.
	 */
	public static final String US_REGIONS_TABLE = "USRegions";
	public static final String MAP_WORLD_TABLE = "MapWorld";
	public static final String MAP_PACKAGES_UPDATED_TABLE = "MapPackagesUpdated";
	public static final String MAP_PACKAGES_TEMP_TABLE = "MapPackagesTemp";
	public static final String MAP_WORLD_TEMP_TABLE = "MapWorldTemp";
	public static final String MAP_FLAGS_IDENTIFIERS_TABLE = "MapFlagsIdentifiers";
	public static final String US_REGIONS_TEMP_TABLE = "USRegionsTemp";

	/**
	 * These are the column names used in every SQL string. The positional inserts and copy
	 * statements depend on the column order in the CREATE statements below.
	 */
	public static final String KEY = "Key";
	public static final String CODE = "Code";
	public static final String NAME = "Name";
	public static final String SIZE = "Size";
	public static final String PATH = "Path";
	public static final String ZIP_PATH = "ZipPath";
	public static final String TYPE = "Type";
	public static final String STATE = "State";
	public static final String PURCHASE_PUSH_ACTION_TIME = "PurchasePushActionTime";
	public static final String PURCHASE_PUSH_USAGE_COUNTER = "PurchasePushUsageCounter";
	public static final String CLEARED = "Cleared";
	public static final String BIG_FLAG = "BigFlag";
	public static final String PRICE = "Price";
	public static final String DOWNLOADED_BYTES = "DownloadedBytes";
	public static final String SKM_SIZE = "SkmSize";
	public static final String UNZIP_SIZE = "UnzipSize";
	public static final String DOWNLOAD_ORDER = "DownloadOrder";
	public static final String PARENT_CODE = "ParentCode";
	public static final String TEXTURES_BIG_FILE_PATH = "TexturesBigFilePath";
	public static final String TEXTURES_BIG_FILE_SIZE = "TexturesBigFileSize";
	public static final String DOWNLOAD_PATH = "DownloadPath";
	
	// name of the country type
	public static final String COUNTRY_TYPE = "country";
	
	// region type
	private static final String REGION_TYPE = "region";
	
	// city type
	public static final String CITY_TYPE = "city";
	
	//insert prefix for some flags ex: ro -> Romania
	public static final String FLAG_BIG_ICON_PREFIX = "icon_flag_big_";
	
	// continent type
	public static final String CONTINENT_TYPE = "continent";

	// state type
	public static final String STATE_TYPE = "state";
	
	/**
	 * This substring of the SQLite error message triggers the table rebuild and retry in the query
	 * methods.
	 */
	private String NO_SUCH_COLUMN = "no such column";

	// true while a query runs its single retry after a rebuild for a missing column
	private boolean noSuchColumnRetryRunning = false;
	
	// the DAO object
	private final DAO dao;

	/**
	 * Constructor
	 * 
	 * @param dao
	 *            the DAO object
	 */
	public MapDAO(DAO dao) {
		this.dao = dao;
	}
	
	
	/**
	 * Creates the updated maps packages table statement
	 */
	private String createTheUpdatedTableStatement = "CREATE TABLE IF NOT EXISTS " + MAP_PACKAGES_UPDATED_TABLE + " (" + KEY
			+ " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " + CODE + " TEXT UNIQUE, " + NAME + " TEXT, " + PATH
			+ " TEXT, " + ZIP_PATH + " TEXT, " + TEXTURES_BIG_FILE_PATH + " TEXT, " + TEXTURES_BIG_FILE_SIZE + " INTEGER, "
			+ SIZE + " INTEGER, " + SKM_SIZE + " INTEGER, " + UNZIP_SIZE + " INTEGER, " + TYPE + " TEXT, " + STATE + " INTEGER, "
			+ PURCHASE_PUSH_ACTION_TIME + " INTEGER, " + PURCHASE_PUSH_USAGE_COUNTER + " INTEGER, " + DOWNLOADED_BYTES
			+ " INTEGER, " + CLEARED + " INTEGER, " + BIG_FLAG + " INTEGER, " + PRICE + " TEXT, " + DOWNLOAD_ORDER
			+ " INTEGER, " + DOWNLOAD_PATH + " TEXT)";
	
	/**
	 * query for inserting values from the previous maps table to the updated one
	 */
	private String insertValuesFromMay2013Version = "INSERT INTO " + MAP_PACKAGES_UPDATED_TABLE + " SELECT " + KEY + "," + CODE
			+ "," + NAME + "," + PATH + "," + ZIP_PATH + "," + "\"\"" + "," + 0 + "," + SIZE + "," + (-1) + "," + UNZIP_SIZE
			+ "," + TYPE + "," + STATE + "," + 0 + "," + 0 + "," + DOWNLOADED_BYTES + "," + CLEARED + "," + BIG_FLAG + ","
			+ PRICE + "," + DOWNLOAD_ORDER + "," + DOWNLOAD_PATH + " FROM " + MAP_PACKAGES_TABLE;
	
	/**
	 * Both copy statements are positional INSERT ... SELECT, so the selected expressions must
	 * match the column order of the updated table one for one. Columns the old table lacks get
	 * fixed values: the textures path placeholder, textures size 0, and both purchase push columns
	 * 0. This statement copies SkmSize; the May statement above puts -1 there instead.
	 */
	private String insertValuesFromSeptember2013Version = "INSERT INTO " + MAP_PACKAGES_UPDATED_TABLE + " SELECT " + KEY + ","
			+ CODE + "," + NAME + "," + PATH + "," + ZIP_PATH + "," + "\"\"" + "," + 0 + "," + SIZE + "," + SKM_SIZE + ","
			+ UNZIP_SIZE + "," + TYPE + "," + STATE + "," + 0 + "," + 0 + "," + DOWNLOADED_BYTES + "," + CLEARED + "," + BIG_FLAG
			+ "," + PRICE + "," + DOWNLOAD_ORDER + "," + DOWNLOAD_PATH + " FROM " + MAP_PACKAGES_TABLE;
	
	/**
	 * Creates the map flags identifiers table statement
	 */
	private String createMapsFlagsIdentifiersTable = "CREATE TABLE IF NOT EXISTS " + MAP_FLAGS_IDENTIFIERS_TABLE + " ("
			+ CODE + " TEXT UNIQUE, " + BIG_FLAG + " INTEGER)";
	
	/**
	 * Remove the map flags identifiers table statement
	 */
	private String removeMapsFlagsIdentifiersTableStatement = "DROP TABLE IF EXISTS " + MAP_FLAGS_IDENTIFIERS_TABLE;
	
	/**
	 * Creates the US region table statement
	 */
	private String createUSRegionsTable = "CREATE TABLE IF NOT EXISTS " + US_REGIONS_TABLE + " (" + KEY
			+ " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " + CODE + " TEXT UNIQUE, " + PARENT_CODE + " TEXT)";
	
	/**
	 * Creates the map world temporary table statement
	 */
	private String createMapWorldTemporaryTable = "CREATE TABLE IF NOT EXISTS " + MAP_WORLD_TEMP_TABLE + " (" + KEY
			+ " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " + CODE + " TEXT UNIQUE, " + PARENT_CODE + " TEXT)";

	/**
	 * Creates the maps packages temporary table statement
	 */
	private String createMapPackagesTemporaryTable = "CREATE TABLE IF NOT EXISTS " + MAP_PACKAGES_TEMP_TABLE + " (" + KEY
			+ " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " + CODE + " TEXT UNIQUE, " + NAME + " TEXT, " + PATH
			+ " TEXT, " + ZIP_PATH + " TEXT, " + TEXTURES_BIG_FILE_PATH + " TEXT, " + TEXTURES_BIG_FILE_SIZE + " INTEGER, "
			+ SIZE + " INTEGER, " + SKM_SIZE + " INTEGER, " + UNZIP_SIZE + " INTEGER, " + TYPE + " TEXT, " + STATE + " INTEGER, "
			+ PURCHASE_PUSH_ACTION_TIME + " INTEGER, " + PURCHASE_PUSH_USAGE_COUNTER + " INTEGER, " + DOWNLOADED_BYTES
			+ " INTEGER, " + CLEARED + " INTEGER, " + BIG_FLAG + " INTEGER, " + PRICE + " TEXT, " + DOWNLOAD_ORDER
			+ " INTEGER, " + DOWNLOAD_PATH + " TEXT)";
	
	/**
	 * Creates the US region temporary table statement
	 */
	private String createUSRegionsTemporaryTable = "CREATE TABLE IF NOT EXISTS " + US_REGIONS_TEMP_TABLE + " (" + KEY
			+ " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " + CODE + " TEXT UNIQUE, " + PARENT_CODE + " TEXT)";

	/**
	 * Statement for removing the maps packages table when the application is updated
	 */
	private String removeMapPackagesTableStatement = "DROP TABLE IF EXISTS " + MAP_PACKAGES_TABLE;

	/**
	 * Statement for removing the map world table when the application is updated
	 */
	private String removeMapWorldTableStatement = "DROP TABLE IF EXISTS " + MAP_WORLD_TABLE;

	/**
	 * Statement for removing the US region table when the application is updated
	 */
	private String removeMapRegionsTableStatement = "DROP TABLE IF EXISTS " + US_REGIONS_TABLE;

	/**
	 * Statement for renaming the updated maps packages table to maps packages table when the application is updated
	 */
	private String updateMapPackagesForApplicationUpdateStatement = "ALTER TABLE " + MAP_PACKAGES_UPDATED_TABLE + " RENAME TO "
			+ MAP_PACKAGES_TABLE;

	/**
	 * Statement for renaming the maps packages temporary table to the maps packages table when the maps are updated
	 */
	private String updateMapPackagesForMapsUpdateStatement = "ALTER TABLE " + MAP_PACKAGES_TEMP_TABLE + " RENAME TO "
			+ MAP_PACKAGES_TABLE;
	
	/**
	 * Statement for renaming the map world temporary table to the map world table when the maps are updated
	 */
	private String updateMapWorldForMapsUpdateStatement = "ALTER TABLE " + MAP_WORLD_TEMP_TABLE + " RENAME TO "
			+ MAP_WORLD_TABLE;

	/**
	 * Statement for renaming the US regions temporary table to the US regions table when the maps are updated
	 */
	private String updateMapRegionsForMapsUpdateStatement = "ALTER TABLE " + US_REGIONS_TEMP_TABLE + " RENAME TO "
			+ US_REGIONS_TABLE;

	/**
	 * Updates the list of maps in the database
	 * 
	 * @param maps
	 *            the list of maps
	 * @param codes
	 *            the list of codes
	 * @param regionCodes
	 *            the list of region codes
	 * @param temporaryTable
	 *            true if the data should be added to the temporary database tables
	 */
	public void insertMaps(List<DownloadResource> maps, Map<String, String> codes, Map<String, String> regionCodes, boolean temporaryTable) {

		try {
			// Every block below opens its own transaction nested inside this outer one. Android
			// commits nested work only when the outermost transaction ends, and that happens in
			// the finally block at the end of the method.
			dao.getDatabase().beginTransaction();
			
			if (temporaryTable) {
				// Creation is nested here so the three temporary tables exist before any insert
				// below targets them.
				dao.getDatabase().beginTransaction();
				// create the temporary tables for the world map, regions and packages
				dao.getDatabase().execSQL(createMapWorldTemporaryTable);
				dao.getDatabase().execSQL(createMapPackagesTemporaryTable);
				dao.getDatabase().execSQL(createUSRegionsTemporaryTable);

				dao.getDatabase().setTransactionSuccessful();
				dao.getDatabase().endTransaction();
			}

			// Insert the data into the world table
			if (codes != null) {
				dao.getDatabase().beginTransaction();

				DatabaseUtils.InsertHelper helper;

				if (temporaryTable) {
					helper = new DatabaseUtils.InsertHelper(dao.getDatabase(), MAP_WORLD_TEMP_TABLE);
				} else {
					helper = new DatabaseUtils.InsertHelper(dao.getDatabase(), MAP_WORLD_TABLE);
				}

				for (Map.Entry<String, String> currentEntry : codes.entrySet()) {
					// Index 1 is the autoincrement Key, so binding starts at 2. In the temporary
					// world layout, 2 is Code and gets the entry key, and 3 is ParentCode and gets
					// the entry value.
					int index = 2;
					helper.prepareForInsert();
					helper.bind(index++, currentEntry.getKey());
					helper.bind(index++, currentEntry.getValue());
					helper.execute();
				}
				helper.close();

				dao.getDatabase().setTransactionSuccessful();
				dao.getDatabase().endTransaction();
			}

			// Insert the data into the regions table
			if (regionCodes != null) {
				dao.getDatabase().beginTransaction();

				DatabaseUtils.InsertHelper helper;

				if (temporaryTable) {
					helper = new DatabaseUtils.InsertHelper(dao.getDatabase(), US_REGIONS_TEMP_TABLE);
				} else {
					helper = new DatabaseUtils.InsertHelper(dao.getDatabase(), US_REGIONS_TABLE);
				}

				for (Map.Entry<String, String> currentEntry : regionCodes.entrySet()) {
					// This uses the same layout as the world table: the entry key goes to Code and
					// its value to ParentCode.
					int index = 2;
					helper.prepareForInsert();
					helper.bind(index++, currentEntry.getKey());
					helper.bind(index++, currentEntry.getValue());
					helper.execute();
				}
				helper.close();

				dao.getDatabase().setTransactionSuccessful();
				dao.getDatabase().endTransaction();
			}

			// Insert the data into the maps packages table
			if (maps != null) {
				dao.getDatabase().beginTransaction();

				DatabaseUtils.InsertHelper helper;

				if (temporaryTable) {
					helper = new DatabaseUtils.InsertHelper(dao.getDatabase(), MAP_PACKAGES_TEMP_TABLE);
				} else {
					helper = new DatabaseUtils.InsertHelper(dao.getDatabase(), MAP_PACKAGES_TABLE);
				}

				for (DownloadResource map : maps) {
					// if the map is not null and it is not a region insert it into the database
					if (map != null && !map.getType().equals(REGION_TYPE)) {
						// Binding starts at 2 because column 1 is the autoincrement Key. The
						// helper binds by column position, so the calls below must follow the
						// packages table definition exactly, from Code (2) through DownloadPath
						// (20).
						int index = 2;
						helper.prepareForInsert();
						helper.bind(index++, map.getCode());

						StringBuilder nameInAllSpecifiedLanguages = new StringBuilder();

						// City names are stored per language as "lang=PC \ city\parent;". PC is
						// the first two characters of the city code, and parent is the parent
						// map's name in the same language. Example: code "ABcd" with names {en=X}
						// and parent names {en=Y} gives "en=AB \ X\Y;".
						if (map.getType() != null && map.getType().equals(CITY_TYPE)) {
							// City codes must be at least two characters long. The two-character
							// prefix is used as the parent code and is looked up in the list being
							// inserted, not in the database.
							String parentCode = map.getCode().substring(0, 2);
							DownloadResource parentMap = getMapByCode(maps, parentCode);

							if (map.getNames() != null && parentMap != null && parentMap.getNames() != null) {
								for (@SuppressWarnings("rawtypes") Map.Entry currentEnttry : map.getNames().entrySet()) {
									nameInAllSpecifiedLanguages.append(currentEnttry.getKey()).append("=")
											.append(parentCode).append(" \\ ").append(currentEnttry.getValue()).append("\\")
											.append(parentMap.getNames().get(currentEnttry.getKey())).append(";");
								}
							}
						} else {
							if (map.getNames() != null) {
								for (@SuppressWarnings("rawtypes") Map.Entry currentEnttry : map.getNames().entrySet()) {
									nameInAllSpecifiedLanguages.append(currentEnttry.getKey()).append("=")
											.append(currentEnttry.getValue()).append(";");
								}
							}
						}

						// This drops the trailing ";" of the last entry, so "en=X;de=Z;" becomes
						// "en=X;de=Z". With no entries the end index is -1 and substring throws
						// StringIndexOutOfBoundsException, so every inserted map needs at least
						// one name.
						helper.bind(index++, nameInAllSpecifiedLanguages.substring(0, nameInAllSpecifiedLanguages.length() - 1));
						helper.bind(index++, map.getPath());
						helper.bind(index++, map.getZipPath());
						helper.bind(index++, map.getTexturesBigFilePath());
						// Sizes are stored as int. A long above Integer.MAX_VALUE (2147483647
						// bytes) wraps when cast.
						helper.bind(index++, (int) map.getTexturesBigFileSize());
						helper.bind(index++, (int) map.getSize());
						helper.bind(index++, (int) map.getSkmSize());
						helper.bind(index++, (int) map.getUnzippedSize());
						helper.bind(index++, map.getType());
						helper.bind(index++, map.getState());
						helper.bind(index++, map.getPurchasePushActionTime());
						helper.bind(index++, map.getPurchasePushUsageCounter());
						helper.bind(index++, map.getNoDownloadedBytes());

						if (map.isClearedFromStatusList()) {
							helper.bind(index++, 1);
						} else {
							helper.bind(index++, 0);
						}

						// BigFlag holds the drawable id for "icon_flag_big_" plus the lower-cased
						// first two code characters. getIdentifier returns 0 when no such drawable
						// exists. This line needs BaseActivity.currentActivity to be set.
						helper.bind(index++, BaseActivity.currentActivity.getResources().getIdentifier(
								FLAG_BIG_ICON_PREFIX + map.getCode().toLowerCase().substring(0, 2), "drawable",
								BaseActivity.currentActivity.getPackageName()));

						helper.bind(index++, map.getPrice());
						// New rows start with DownloadOrder 0.
						helper.bind(index++, 0);
						// DownloadPath is the last column, so the index is not advanced.
						helper.bind(index, map.getDownloadPath());

						helper.execute();
					}
				}
				helper.close();

				dao.getDatabase().setTransactionSuccessful();
				dao.getDatabase().endTransaction();
			}

		} catch (SQLException e) {
			Logging.writeLog(TAG, "SQL EXCEPTION AT INSERT MAP OPERATION: " + e.getMessage(), Logging.LOG_ERROR);
			// the nested block that failed is still open, so it is ended here
			dao.getDatabase().endTransaction();
		} catch (RuntimeException e) {
			dao.getDatabase().endTransaction();
			throw e;
		} finally {
			// This runs whether or not an SQLException was caught. It marks the outer transaction
			// from the top of the method successful and then ends it.
			Logging.writeLog(TAG, "Maps were inserted into database !!!", Logging.LOG_DEBUG);
			dao.getDatabase().setTransactionSuccessful();
			dao.getDatabase().endTransaction();
		}
	}

	/**
	 * Deletes all the maps from the database
	 */
	public void deleteAllMaps() {
		try {
			dao.getDatabase().beginTransaction();
			dao.getDatabase().delete(MAP_PACKAGES_TABLE, null, null);
			dao.getDatabase().delete(MAP_WORLD_TABLE, null, null);
			dao.getDatabase().delete(US_REGIONS_TABLE, null, null);
			dao.getDatabase().setTransactionSuccessful();
		} catch (SQLException e) {
			Logging.writeLog(TAG, "SQL EXCEPTION AT DELETE ALL MAPS OPERATION: " + e.getMessage(), Logging.LOG_ERROR);
		} finally {
			dao.getDatabase().endTransaction();
		}
	}

	/**
	 * Returns a list containing all maps
	 * 
	 * @param mapType
	 *            the type of maps to be fetched (can be: country, continent, city or sound maps)
	 * @return the map list
	 */
	public List<DownloadResource> getAvailableMapsForACertainType(String... mapType) {
		// get the maps on the world (parent code, name, flag)
		StringBuilder sql = new StringBuilder("SELECT mw.").append(CODE).append(", mw.").append(PARENT_CODE).append(", mp.")
				.append(NAME).append(", mp.").append(PATH).append(", mp.").append(ZIP_PATH).append(", mp.")
				.append(TEXTURES_BIG_FILE_PATH).append(", mp.").append(TEXTURES_BIG_FILE_SIZE).append(", mp.").append(SIZE)
				.append(", mp.").append(SKM_SIZE).append(", mp.").append(UNZIP_SIZE).append(", mp.").append(TYPE).append(", mp.")
				.append(STATE).append(", mp.").append(PURCHASE_PUSH_ACTION_TIME).append(", mp.")
				.append(PURCHASE_PUSH_USAGE_COUNTER).append(", mp.").append(DOWNLOADED_BYTES).append(", mp.").append(CLEARED)
				.append(", mp.").append(BIG_FLAG).append(", mp.").append(PRICE).append(", mp.").append(DOWNLOAD_PATH)
				.append(" FROM ").append(MAP_WORLD_TABLE);
		// Because of the inner join, a code present in only one of the two tables is left out.
		sql.append(" mw INNER JOIN ").append(MAP_PACKAGES_TABLE);
		sql.append(" mp ON mw.").append(CODE).append(" = mp.").append(CODE);

		// One "?" is added per requested type, joined with OR, and mapType itself is the bind
		// array. ("country", "city") gives "WHERE mp.Type=? or mp.Type=?". With no types, all
		// joined rows are returned.
		if (mapType != null && mapType.length > 0) {
			sql.append(" WHERE mp.").append(TYPE).append("=?");

			for (int i = 1; i < mapType.length; i++) {
				sql.append(" or mp.").append(TYPE).append("=?");
			}
		}
		
		Cursor result=null;
		List<DownloadResource> availableMaps=null;
		
		try {
			result = dao.getDatabase().rawQuery(sql.toString(), mapType);
				
			// No rows gives null, not an empty list. This holds for the list queries throughout
			// this class, so callers must check for null.
			if (result.getCount() > 0) {

				availableMaps = new ArrayList<DownloadResource>();

				try {
					result.moveToFirst();

					// loop the result
					while (!result.isAfterLast()) {
						// create the map resource to be returned
						DownloadResource currentMap = new DownloadResource(DownloadResource.MAP_RESOURCE);
						// Column indices follow the SELECT order above.
						currentMap.setCode(result.getString(0));
						currentMap.setParentCode(result.getString(1));
						currentMap.setNames(result.getString(2));
						currentMap.setPath(result.getString(3));
						currentMap.setZipPath(result.getString(4));
						currentMap.setTexturesBigFilePath(result.getString(5));
						currentMap.setTexturesBigFileSize(result.getInt(6));
						currentMap.setSize(result.getInt(7));
						currentMap.setSkmSize(result.getInt(8));
						currentMap.setUnzippedSize(result.getInt(9));
						currentMap.setType(result.getString(10));
						currentMap.setState((byte) result.getInt(11));
						currentMap.setPurchasePushActionTime(result.getLong(12));
						currentMap.setPurchasePushUsageCounter(result.getInt(13));
						currentMap.setNoDownloadedBytes(result.getInt(14));
						currentMap.setClearedFromStatusList(result.getInt(15) == 1);
						currentMap.setBigID(result.getInt(16));
						currentMap.setPrice(result.getString(17));
						currentMap.setDownloadPath(result.getString(18));

						availableMaps.add(currentMap);
						result.moveToNext();
					}

				} finally {
					result.close();
				}
			} else {
				result.close();
				availableMaps = null;
			}
		} catch (SQLiteException e) {
			if (result != null) {
				result.close();
			}
			
			//与数据库新加的版本不一致,重新解析
			if (e.getMessage().contains(NO_SUCH_COLUMN) && !noSuchColumnRetryRunning) {
				Logging.writeLog(TAG, "No such column error => reconstruct database: getAvailableMapsForACertainType method",
						Logging.LOG_DEBUG);
				// forceDatabaseAndSoundsUpdate rebuilds the packages table and waits for the sound
				// parser, then the same query is retried once. The retry relies on the
				// rebuilt table having every selected column; otherwise the retry returns null.
				forceDatabaseAndSoundsUpdate();
				noSuchColumnRetryRunning = true;
				availableMaps = getAvailableMapsForACertainType(mapType);
				noSuchColumnRetryRunning = false;
			} else {
				availableMaps = null;
			}
		}

		return availableMaps;
	}

	/**
	 * Returns the parent name for the given child code
	 * 
	 * @param code
	 *            the child code
	 * @return the parent name
	 */
	public String getParentNameForChildCode(String code) {
		String resultParent = null;
		StringBuilder sql = new StringBuilder("SELECT DISTINCT mw.").append(PARENT_CODE).append(" FROM ").append(MAP_WORLD_TABLE);

		sql.append(" mw INNER JOIN ").append(MAP_PACKAGES_TABLE);
		sql.append(" mp ON mw.").append(CODE).append("= mp.").append(CODE);

		sql.append(" WHERE mp.").append(CODE).append("=?");

		// The child code is upper-cased before matching. Only the first row's parent code is used.
		Cursor result = dao.getDatabase().rawQuery(sql.toString(), new String[] { code.toUpperCase() });

		if (result.getCount() > 0) {
			// go to the fist record
			result.moveToFirst();

			String parentCode = result.getString(0);
			resultParent = getMapNameByCode(parentCode);
		}
		result.close();

		return resultParent;
	}

	/**
	 * Returns a list containing the parent maps for all the children with the given state
	 * 
	 * @param childrenState
	 *            the state of the children resources
	 * @return the list of parent maps
	 */
	public List<DownloadResource> getParentsOFChildren(byte childrenState) {

		List<DownloadResource> parentResources = null;
		StringBuilder sql = new StringBuilder("SELECT DISTINCT mw.").append(PARENT_CODE).append(" FROM ").append(MAP_WORLD_TABLE);

		sql.append(" mw INNER JOIN ").append(MAP_PACKAGES_TABLE);
		sql.append(" mp ON mw.").append(CODE).append("= mp.").append(CODE);

		sql.append(" WHERE mp.").append(STATE).append("=?");

		// The byte state is bound as its decimal string, so 3 becomes "3".
		Cursor result = dao.getDatabase().rawQuery(sql.toString(), new String[] { ((Byte) childrenState).toString() });

		if (result.getCount() > 0) {
			// create the list of codes
			List<String> parentCodes = new ArrayList<String>();

			try {
				result.moveToFirst();
				// loop the result
				while (!result.isAfterLast()) {
					// The first pass collects distinct parent codes, and the second query loads
					// their packages rows.
					parentCodes.add(result.getString(0));
					result.moveToNext();
				}
				result.close();

				if (parentCodes.size() > 0) {
					// get the parent map for each code
					sql = new StringBuilder("SELECT ").append(CODE).append(", ").append(NAME).append(", ").append(TYPE)
							.append(" FROM ").append(MAP_PACKAGES_TABLE);

					// One "?" is added per parent code, joined with OR, and the codes are bound in
					// the order they were collected.
					sql.append(" WHERE ").append(CODE).append("=?");
					for (int i = 1; i < parentCodes.size(); i++) {
						sql.append(" or ").append(CODE).append("=?");
					}

					// result is reassigned, so the finally below closes this second cursor. The
					// first cursor was already closed above.
					result = dao.getDatabase().rawQuery(sql.toString(), parentCodes.toArray(new String[parentCodes.size()]));

					if (result.getCount() > 0) {
						parentResources = new ArrayList<DownloadResource>();
						result.moveToFirst();

						// loop the result
						while (!result.isAfterLast()) {
							// create the map object and add it to the list
							DownloadResource currentMap = new DownloadResource(DownloadResource.MAP_RESOURCE);
							currentMap.setCode(result.getString(0));
							currentMap.setNames(result.getString(1));
							currentMap.setType(result.getString(2));
							parentResources.add(currentMap);
							result.moveToNext();
						}
					}
				}
			} finally {
				result.close();
			}
		} else {
			result.close();
		}
		return parentResources;
	}

	/**
	 * Returns a list containing children maps for the given parent code
	 * 
	 * @param parentCode
	 *            the parent code
	 * @return the children list
	 */
	public List<DownloadResource> getChildrenMapsForAnItem(String parentCode) {
		// get the maps on the world (parent code, name, flag)
		StringBuilder sql = new StringBuilder("SELECT mw.").append(CODE).append(", mw.").append(PARENT_CODE).append(", mp.")
				.append(NAME).append(", mp.").append(PATH).append(", mp.").append(ZIP_PATH).append(", mp.")
				.append(TEXTURES_BIG_FILE_PATH).append(", mp.").append(TEXTURES_BIG_FILE_SIZE).append(", mp.").append(SIZE)
				.append(", mp.").append(SKM_SIZE).append(", mp.").append(UNZIP_SIZE).append(", mp.").append(TYPE).append(", mp.")
				.append(STATE).append(", mp.").append(PURCHASE_PUSH_ACTION_TIME).append(", mp.")
				.append(PURCHASE_PUSH_USAGE_COUNTER).append(", mp.").append(DOWNLOADED_BYTES).append(", mp.").append(CLEARED)
				.append(", mp.").append(BIG_FLAG).append(", mp.").append(PRICE).append(", mp.").append(DOWNLOAD_PATH)
				.append(" FROM ").append(MAP_WORLD_TABLE);
		sql.append(" mw INNER JOIN ").append(MAP_PACKAGES_TABLE);
		sql.append(" mp ON mw.").append(CODE).append(" = mp.").append(CODE);
		sql.append(" WHERE mw.").append(PARENT_CODE).append("=?");
		
		Cursor result=null;
		List<DownloadResource> availableMaps = null;

		try {
			result = dao.getDatabase().rawQuery(sql.toString(), new String[] { parentCode });

			if (result.getCount() > 0) {

				availableMaps = new ArrayList<DownloadResource>();
				try {
					result.moveToFirst();
					// loop the result
					while (!result.isAfterLast()) {
						// create the resource object and add it to the list
						DownloadResource currentMap = new DownloadResource(DownloadResource.MAP_RESOURCE);
						currentMap.setCode(result.getString(0));
						currentMap.setParentCode(result.getString(1));
						currentMap.setNames(result.getString(2));
						currentMap.setPath(result.getString(3));
						currentMap.setZipPath(result.getString(4));
						currentMap.setTexturesBigFilePath(result.getString(5));
						currentMap.setTexturesBigFileSize(result.getInt(6));
						currentMap.setSize(result.getInt(7));
						currentMap.setSkmSize(result.getInt(8));
						currentMap.setUnzippedSize(result.getInt(9));
						currentMap.setType(result.getString(10));
						currentMap.setState((byte) result.getInt(11));
						currentMap.setPurchasePushActionTime(result.getLong(12));
						currentMap.setPurchasePushUsageCounter(result.getInt(13));
						currentMap.setNoDownloadedBytes(result.getInt(14));
						currentMap.setClearedFromStatusList(result.getInt(15) == 1);
						currentMap.setBigID(result.getInt(16));
						currentMap.setPrice(result.getString(17));
						currentMap.setDownloadPath(result.getString(18));

						availableMaps.add(currentMap);
						result.moveToNext();
					}
				} finally {
					result.close();
				}
			} else {
				result.close();
				availableMaps = null;
			}

		} catch (SQLiteException e) {
			if (result != null) {
				result.close();
			}
			if (e.getMessage().contains(NO_SUCH_COLUMN) && !noSuchColumnRetryRunning) {
				Logging.writeLog(TAG, "No such column error => reconstruct database: getChildrenMapsForAnItem method",
						Logging.LOG_DEBUG);
				forceDatabaseAndSoundsUpdate();
				noSuchColumnRetryRunning = true;
				availableMaps = getChildrenMapsForAnItem(parentCode);
				noSuchColumnRetryRunning = false;
			} else {
				availableMaps = null;
			}
		}

		return availableMaps;
	}

	/**
	 * Returns a list containing the continents available in the world
	 * 
	 * @return the continents
	 */
	public List<Continent> getContinents() {

		List<Continent> continents = null;

		// The correlated subquery sums the children's Size in megabytes. Dividing by 1024.0 keeps
		// fractions: children of 524288000 and 104857600 bytes give 500.0 + 100.0 = 600.0.
		StringBuilder sql = new StringBuilder("SELECT t3.").append(CODE).append(", t3.").append(PRICE).append(", (SELECT TOTAL(t1.")
				.append(SIZE).append("/1024.0/1024.0)").append(" FROM ").append(MAP_PACKAGES_TABLE).append(" t1 INNER JOIN ")
				.append(MAP_WORLD_TABLE).append(" t2 ON t1.").append(CODE).append("=t2.").append(CODE).append(" WHERE t2.")
				.append(PARENT_CODE).append("=t3.").append(CODE).append(" GROUP BY t2.").append(PARENT_CODE)
				.append(") AS TotalSize, t3.").append(NAME).append(", t3.").append(STATE).append(" FROM ").append(MAP_PACKAGES_TABLE)
				.append(" t3 WHERE t3.").append(TYPE).append(" = ?");

		Cursor result = dao.getDatabase().rawQuery(sql.toString(), new String[] { CONTINENT_TYPE });

		if (result != null && result.getCount() > 0) {

			continents = new ArrayList<Continent>();
			try {
				result.moveToFirst();

				// loop the result
				while (!result.isAfterLast()) {
					// create the continent object and add it to the list
					Continent currentContinent = new Continent("");

					currentContinent.setCode(result.getString(0));
					currentContinent.setPrice(result.getString(1));
					currentContinent.setSize(result.getFloat(2));
					currentContinent.setNames(result.getString(3));
					currentContinent.setState(result.getInt(4));

					continents.add(currentContinent);
					result.moveToNext();
				}
			} finally {
				result.close();
			}
		} else {
			result.close();
		}
		return continents;
	}

	/**
	 * Returns the United States state names
	 * 
	 * @return the state names
	 */
	public String[] getUnitedStatesNames() {

		String[] unitedStatesState = null;
		StringBuilder sql = new StringBuilder("SELECT ").append(NAME).append(" FROM ").append(MAP_PACKAGES_TABLE).append(" WHERE ")
				.append(TYPE).append("=?");

		Cursor result = dao.getDatabase().rawQuery(sql.toString(), new String[] { STATE_TYPE });

		if (result.getCount() > 0) {
			// The array is sized to the row count, and its order follows the cursor.
			unitedStatesState = new String[result.getCount()];
			int index = 0;
			try {
				result.moveToFirst();

				// loop the result
				while (!result.isAfterLast()) {
					// create the map resource to be returned
					DownloadResource currentMap = new DownloadResource(DownloadResource.MAP_RESOURCE);
					currentMap.setNames(result.getString(0));

					unitedStatesState[index++] = currentMap.getName();
					result.moveToNext();
				}
			} finally {
				result.close();
			}
		} else {
			result.close();
		}

		return unitedStatesState;
	}

	/**
	 * Updates the maps state
	 * 
	 * @param mapResource
	 *            the map resource
	 */
	public void updateMapState(DownloadResource mapResource) {
		ContentValues values = new ContentValues();
		values.put(STATE, mapResource.getState());
		values.put(DOWNLOAD_ORDER, mapResource.getDownloadOrder());

		// State 0 clears the download path and sets the downloaded bytes to 0. Any other state
		// keeps the path and stores the byte count truncated to int. DownloadOrder is written in
		// both cases.
		if (mapResource.getState() == 0) {
			values.put(DOWNLOAD_PATH, "");
			values.put(DOWNLOADED_BYTES, 0);
		} else {
			values.put(DOWNLOADED_BYTES, (int) mapResource.getNoDownloadedBytes());
		}
		try {
			dao.getDatabase().beginTransaction();

			dao.getDatabase().update(MAP_PACKAGES_TABLE, values, CODE + "=?", new String[] { mapResource.getCode() });
			dao.getDatabase().setTransactionSuccessful();
		} catch (SQLException e) {
			Logging.writeLog(TAG, "SQL EXCEPTION  SAVE MAP DATA " + e.getMessage(), Logging.LOG_ERROR);
		} finally {
			dao.getDatabase().endTransaction();
		}
	}

	/**
	 * Updates the purchase push value for the given map
	 * 
	 * @param mapCode
	 *            the map code
	 * @param usageCounterValue
	 *            the new usage counter value
	 */
	public void updateMapPurchasePushValues(String mapCode, int usageCounterValue) {
		ContentValues values = new ContentValues();
		values.put(PURCHASE_PUSH_USAGE_COUNTER, usageCounterValue);
		try {
			dao.getDatabase().beginTransaction();

			dao.getDatabase().update(MAP_PACKAGES_TABLE, values, CODE + "=?", new String[] { mapCode });
			dao.getDatabase().setTransactionSuccessful();
		} catch (SQLException e) {
			Logging.writeLog(TAG, "SQL EXCEPTION  SAVE MAP DATA " + e.getMessage(), 2);
		} finally {
			dao.getDatabase().endTransaction();
		}
	}

	/**
	 * Updates the purchase push values for the given map
	 * 
	 * @param mapCode
	 *            the map code
	 * @param actionTIme
	 *            the new action time value
	 * @param usageCounterValue
	 *            the new usage counter value
	 */
	public void updateMapPurchasePushValues(String mapCode, long actionTIme, int usageCounterValue) {
		ContentValues values = new ContentValues();
		values.put(PURCHASE_PUSH_ACTION_TIME, actionTIme);
		values.put(PURCHASE_PUSH_USAGE_COUNTER, usageCounterValue);
		try {
			dao.getDatabase().beginTransaction();
			dao.getDatabase().update(MAP_PACKAGES_TABLE, values, CODE + "=?", new String[] { mapCode });
			dao.getDatabase().setTransactionSuccessful();
		} catch (SQLException e) {
			Logging.writeLog(TAG, "SQL EXCEPTION  SAVE MAP DATA " + e.getMessage(), 2);
		} finally {
			dao.getDatabase().endTransaction();
		}
	}

	/**
	 * Updates the download path value for the given map
	 * 
	 * @param mapCode
	 *            the map code
	 * @param downloadPath
	 *            the new download path
	 */
	public void updateMapDownloadPath(String mapCode, String downloadPath) {
		ContentValues values = new ContentValues();
		values.put(DOWNLOAD_PATH, downloadPath);
		try {
			dao.getDatabase().beginTransaction();

			dao.getDatabase().update(MAP_PACKAGES_TABLE, values, CODE + "=?", new String[] { mapCode });
			dao.getDatabase().setTransactionSuccessful();
		} catch (SQLException e) {
			Logging.writeLog(TAG, "SQL EXCEPTION  SAVE MAP DATA " + e.getMessage(), Logging.LOG_ERROR);
		} finally {
			dao.getDatabase().endTransaction();
		}
	}

	/**
	 * Updates the map cleared status
	 * 
	 * @param mapCode
	 *            the map code
	 * @param cleared
	 *            indicates if the map is cleared from the status list
	 */
	public void updateMapClearStatus(String mapCode, boolean cleared) {
		ContentValues values = new ContentValues();
		if (cleared) {
			values.put(CLEARED, 1);
		} else {
			values.put(CLEARED, 0);
		}
		try {
			dao.getDatabase().beginTransaction();
			dao.getDatabase().update(MAP_PACKAGES_TABLE, values, CODE + "=?", new String[] { mapCode });
			dao.getDatabase().setTransactionSuccessful();
		} catch (SQLException e) {
			Logging.writeLog(TAG, "SQL EXCEPTION  SAVE MAP DATA " + e.getMessage(), Logging.LOG_ERROR);
		} finally {
			dao.getDatabase().endTransaction();
		}
	}

	/**
	 * Returns a list containing all the purchased maps
	 * 
	 * @param includeNotQueued
	 *            if set to true all the maps with a state different from 5 are returned (optionally filtered by type), else
	 *            only the maps with one of the states 4, 1, 2, 6, 7 or 3
	 * @param type
	 *            (map type)
	 * @return the maps list
	 */
	public List<DownloadResource> getAllPurchasedMaps(boolean includeNotQueued, String type) {
		// get the maps on the world (parent code, name, flag)
		StringBuilder sql = new StringBuilder("SELECT mw.").append(CODE).append(", mw.").append(PARENT_CODE).append(", mp.")
				.append(NAME).append(", mp.").append(PATH).append(", mp.").append(ZIP_PATH).append(", mp.")
				.append(TEXTURES_BIG_FILE_PATH).append(", mp.").append(TEXTURES_BIG_FILE_SIZE).append(", mp.").append(SIZE)
				.append(", mp.").append(SKM_SIZE).append(", mp.").append(UNZIP_SIZE).append(", mp.").append(TYPE).append(", mp.")
				.append(STATE).append(", mp.").append(PURCHASE_PUSH_ACTION_TIME).append(", mp.")
				.append(PURCHASE_PUSH_USAGE_COUNTER).append(", mp.").append(DOWNLOADED_BYTES).append(", mp.").append(CLEARED)
				.append(", mp.").append(BIG_FLAG).append(", mp.").append(DOWNLOAD_ORDER).append(", mp.").append(DOWNLOAD_PATH)
				.append(" FROM ").append(MAP_WORLD_TABLE);

		sql.append(" mw INNER JOIN ").append(MAP_PACKAGES_TABLE);
		sql.append(" mp ON mw.").append(CODE).append(" = mp.").append(CODE);

		String[] mapStates = null;

		if (includeNotQueued) {
			sql.append(" WHERE mp.").append(STATE).append("!=?");
			// State 5 is excluded. With a type given, the row's Type must also match, combined
			// with AND.
			mapStates = new String[] { Integer.valueOf(5).toString() };

			if (type != null) {
				sql.append(" and mp.").append(TYPE).append("=?");
				mapStates = new String[] { Integer.valueOf(5).toString(), type };
			}

		} else {
			// There are six OR placeholders, one per value in mapStates.
			sql.append(" WHERE mp.").append(STATE).append("=? or mp.").append(STATE).append("=? or mp.").append(STATE)
					.append("=? or mp.").append(STATE).append("=? or mp.").append(STATE).append("=? or mp.").append(STATE)
					.append("=?");

			mapStates = new String[] { Integer.valueOf(4).toString(), Integer.valueOf(1).toString(),
					Integer.valueOf(2).toString(), Integer.valueOf(6).toString(), Integer.valueOf(7).toString(),
					Integer.valueOf(3).toString() };
		}
		
		List<DownloadResource> purchasedMapsList = null;
		Cursor result =null;
		
		try {
			result = dao.getDatabase().rawQuery(sql.toString(), mapStates);

			if (result != null && result.getCount() > 0) {

				purchasedMapsList = new ArrayList<DownloadResource>();
				try {
					result.moveToFirst();

					// loop the result
					while (!result.isAfterLast()) {
						// create the map resource to be returned
						DownloadResource currentMap = new DownloadResource(DownloadResource.MAP_RESOURCE);

						currentMap.setCode(result.getString(0));
						currentMap.setParentCode(result.getString(1));
						currentMap.setNames(result.getString(2));
						currentMap.setPath(result.getString(3));
						currentMap.setZipPath(result.getString(4));
						currentMap.setTexturesBigFilePath(result.getString(5));
						currentMap.setTexturesBigFileSize(result.getInt(6));
						currentMap.setSize(result.getInt(7));
						currentMap.setSkmSize(result.getInt(8));
						currentMap.setUnzippedSize(result.getInt(9));
						currentMap.setType(result.getString(10));
						currentMap.setState((byte) result.getInt(11));
						currentMap.setPurchasePushActionTime(result.getLong(12));
						currentMap.setPurchasePushUsageCounter(result.getInt(13));
						currentMap.setNoDownloadedBytes(result.getInt(14));
						currentMap.setClearedFromStatusList(result.getInt(15) == 1);
						currentMap.setBigID(result.getInt(16));
						// This query selects DownloadOrder where the other joins select Price.
						// Index 17 is therefore the download order, and Price is left unset.
						currentMap.setDownloadOrder(result.getInt(17));
						currentMap.setDownloadPath(result.getString(18));

						purchasedMapsList.add(currentMap);
						result.moveToNext();
					}
				} finally {
					result.close();
				}
			} else {
				result.close();
				purchasedMapsList = null;
			}
		} catch (SQLiteException e) {
			if (result != null) {
				result.close();
			}
			if (e.getMessage().contains(NO_SUCH_COLUMN) && !noSuchColumnRetryRunning) {
				Logging.writeLog(TAG, "No such column error => reconstruct database: getAllPurchasedMaps method",
						0);
				forceDatabaseAndSoundsUpdate();
				noSuchColumnRetryRunning = true;
				purchasedMapsList = getAllPurchasedMaps(includeNotQueued, type);
				noSuchColumnRetryRunning = false;
			} else {
				purchasedMapsList = null;
			}
		}

		return purchasedMapsList;
	}

	/**
	 * Returns a list containing the codes and download paths for some specific maps
	 * 
	 * @param includeAll
	 *            if set to true this method returns all the maps with a state different from 5
	 * @return the codes list
	 */
	public List<DownloadResource> getCodeAndDownloadPathForSomeMaps(boolean includeAll) {
		StringBuilder sql = new StringBuilder();

		String[] mapStates = null;

		if (includeAll) {
			sql.append("SELECT mw.").append(CODE).append(", mp.").append(DOWNLOAD_PATH).append(" FROM ").append(MAP_WORLD_TABLE)
					.append(" mw INNER JOIN ").append(MAP_PACKAGES_TABLE).append(" mp ON mw.").append(CODE).append(" = mp.")
					.append(CODE).append(" WHERE mp.").append(STATE).append("!=?");
			// Every row except state 5 is returned.
			mapStates = new String[] { Integer.valueOf(5).toString() };
		} else {
			sql.append("SELECT mw.").append(CODE).append(", mp.").append(DOWNLOAD_PATH).append(" FROM ").append(MAP_WORLD_TABLE)
					.append(" mw INNER JOIN ").append(MAP_PACKAGES_TABLE).append(" mp ON mw.").append(CODE).append(" = mp.")
					.append(CODE).append(" WHERE mp.").append(STATE).append("=? or mp.").append(STATE).append("=? or mp.")
					.append(STATE).append("=? or mp.").append(STATE).append("=? or mp.").append(STATE).append("=? or mp.")
					.append(STATE).append("=?");
			mapStates = new String[] { Integer.valueOf(4).toString(), Integer.valueOf(2).toString(),
					Integer.valueOf(6).toString(), Integer.valueOf(7).toString(), Integer.valueOf(3).toString() };
		}

		Cursor result = dao.getDatabase().rawQuery(sql.toString(), mapStates);

		List<DownloadResource> resultList;
		if (result != null && result.getCount() > 0) {

			resultList = new ArrayList<DownloadResource>();
			try {
				result.moveToFirst();
				// loop the result
				while (!result.isAfterLast()) {
					// create the map resource object and add it to the list
					DownloadResource currentMap = new DownloadResource(DownloadResource.MAP_RESOURCE);
					currentMap.setCode(result.getString(0));
					currentMap.setDownloadPath(result.getString(1));
					resultList.add(currentMap);
					result.moveToNext();
				}
			} finally {
				result.close();
			}
		} else {
			result.close();
			resultList = null;
		}

		return resultList;
	}

	/**
	 * Returns a list containing purchased map codes
	 * 
	 * @return the list of codes
	 */
	public List<String> getCodesForSomeMaps() {
		StringBuilder sql = new StringBuilder();

		sql.append("SELECT mw.").append(CODE).append(" FROM ").append(MAP_WORLD_TABLE).append(" mw INNER JOIN ")
				.append(MAP_PACKAGES_TABLE).append(" mp ON mw.").append(CODE).append(" = mp.").append(CODE).append(" WHERE mp.")
				.append(STATE).append("=? or mp.").append(STATE).append("=? or mp.").append(STATE).append("=? or mp.")
				.append(STATE).append("=? or mp.").append(STATE).append("=? or mp.").append(STATE).append("=?");

		String[] mapStates = new String[] { Integer.valueOf(4).toString(), Integer.valueOf(2).toString(),
				Integer.valueOf(6).toString(), Integer.valueOf(7).toString(), Integer.valueOf(3).toString() };

		Cursor result = dao.getDatabase().rawQuery(sql.toString(), mapStates);

		List<String> resultList;

		if (result != null && result.getCount() > 0) {

			resultList = new ArrayList<String>();
			try {
				result.moveToFirst();

				// loop the result
				while (!result.isAfterLast()) {
					// add the code to the list
					resultList.add(result.getString(0));
					result.moveToNext();
				}
			} finally {
				result.close();
			}
		} else {
			result.close();
			resultList = null;
		}

		return resultList;
	}

	/**
	 * Returns an array containing all the installed maps
	 * 
	 * @return the map list
	 */
	public List<DownloadResource> getAllInstalledMaps() {
		// get the maps on the world (parent code, name, flag)
		StringBuilder sql = new StringBuilder("SELECT mp.").append(CODE).append(", mp.").append(NAME).append(", mp.").append(SIZE)
				.append(", mp.").append(SKM_SIZE).append(", mp.").append(UNZIP_SIZE).append(", mp.").append(PATH).append(", mp.")
				.append(ZIP_PATH).append(", mp.").append(TEXTURES_BIG_FILE_PATH).append(", mp.").append(TEXTURES_BIG_FILE_SIZE)
				.append(", mp.").append(TYPE).append(", mp.").append(STATE).append(", mp.").append(PURCHASE_PUSH_ACTION_TIME)
				.append(", mp.").append(PURCHASE_PUSH_USAGE_COUNTER).append(", mp.").append(BIG_FLAG).append(", mp.")
				.append(DOWNLOAD_PATH).append(", mw.").append(PARENT_CODE).append(" FROM ").append(MAP_PACKAGES_TABLE)
				.append(" mp INNER JOIN ").append(MAP_WORLD_TABLE).append(" mw ON mp.").append(CODE).append(" = mw.")
				.append(CODE);
		// Only rows in state 3 are returned.
		sql.append(" WHERE mp.").append(STATE).append("=?");
		
		List<DownloadResource> installedMaps=null;
		Cursor result = null;
		
		try {
			result = dao.getDatabase().rawQuery(sql.toString(), new String[] { Integer.valueOf(3).toString() });

			if (result != null && result.getCount() > 0) {
				installedMaps = new ArrayList<DownloadResource>();
				try {
					result.moveToFirst();

					// loop the result
					while (!result.isAfterLast()) {
						// create the resource object
						DownloadResource currentMap = new DownloadResource(DownloadResource.MAP_RESOURCE);

						// This column order differs from the join queries above: Size is at index
						// 2 and the parent code is last, at 15.
						currentMap.setCode(result.getString(0));
						currentMap.setNames(result.getString(1));
						currentMap.setSize(result.getLong(2));
						currentMap.setSkmSize(result.getLong(3));
						currentMap.setUnzippedSize(result.getLong(4));
						currentMap.setPath(result.getString(5));
						currentMap.setZipPath(result.getString(6));
						currentMap.setTexturesBigFilePath(result.getString(7));
						currentMap.setTexturesBigFileSize(result.getInt(8));
						currentMap.setType(result.getString(9));
						currentMap.setState((byte) result.getInt(10));
						currentMap.setPurchasePushActionTime(result.getLong(11));
						currentMap.setPurchasePushUsageCounter(result.getInt(12));
						currentMap.setBigID(result.getInt(13));
						currentMap.setDownloadPath(result.getString(14));
						currentMap.setParentCode(result.getString(15));

						installedMaps.add(currentMap);
						result.moveToNext();
					}
				} finally {
					result.close();
				}
			} else {
				result.close();
				installedMaps = null;
			}
		} catch (SQLiteException e) {
			if (result != null) {
				result.close();
			}

			if (e.getMessage().contains(NO_SUCH_COLUMN) && !noSuchColumnRetryRunning) {
				Logging.writeLog(TAG, "No such column error => reconstruct database:getAllInstalledMaps method",
						Logging.LOG_DEBUG);
				forceDatabaseAndSoundsUpdate();
				noSuchColumnRetryRunning = true;
				installedMaps = getAllInstalledMaps();
				noSuchColumnRetryRunning = false;
			} else {
				installedMaps = null;
			}
		}


		return installedMaps;
	}

	/**
	 * Returns the maps (map code + state) which are queued
	 * 
	 * @return the map list
	 */
	public List<DownloadResource> getDataForTheQueuedMaps() {

		List<DownloadResource> mapList = null;
		StringBuilder sql = new StringBuilder("SELECT ").append(CODE).append(", ").append(STATE).append(", ").append(DOWNLOAD_PATH)
				.append(" FROM ").append(MAP_PACKAGES_TABLE);
		// States 5 and 0 are excluded. There is no join with the world table, so codes without a
		// world row are included too.
		sql.append(" WHERE ").append(STATE).append("!=?").append(" AND ").append(STATE).append("!=?");
		Cursor result = dao.getDatabase().rawQuery(
				sql.toString(),
				new String[] { Integer.valueOf(5).toString(), Integer.valueOf(0).toString() });

		if (result.getCount() > 0) {

			// create the map list to be returned
			mapList = new ArrayList<DownloadResource>();
			try {
				result.moveToFirst();

				// loop the result
				while (!result.isAfterLast()) {
					// create the map resource
					DownloadResource currentMap = new DownloadResource(DownloadResource.MAP_RESOURCE);

					currentMap.setCode(result.getString(0));
					currentMap.setState((byte) result.getInt(1));
					currentMap.setDownloadPath(result.getString(2));

					// add the new map resource object
					mapList.add(currentMap);
					result.moveToNext();
				}
			} finally {
				result.close();
			}
		} else {
			result.close();
		}

		return mapList;
	}

	/**
	 * Returns a map that has the given code
	 * 
	 * @param mapCode
	 *            the map code
	 * @return the map object
	 */
	public DownloadResource getMapByCode(String mapCode) {

		DownloadResource currentMap = null;

		StringBuilder sql = new StringBuilder("SELECT ").append(CODE).append(", ").append(NAME).append(", ").append(SIZE)
				.append(", ").append(SKM_SIZE).append(", ").append(UNZIP_SIZE).append(", ").append(PATH).append(", ")
				.append(ZIP_PATH).append(", ").append(TEXTURES_BIG_FILE_PATH).append(", ").append(TEXTURES_BIG_FILE_SIZE)
				.append(", ").append(TYPE).append(", ").append(STATE).append(", ").append(PURCHASE_PUSH_ACTION_TIME).append(", ")
				.append(PURCHASE_PUSH_USAGE_COUNTER).append(", ").append(BIG_FLAG).append(", ").append(PRICE).append(", ")
				.append(DOWNLOAD_PATH).append(" FROM ").append(MAP_PACKAGES_TABLE).append(" WHERE ").append(CODE).append("=?");
		
		Cursor result = null;
		
		try {
			result = dao.getDatabase().rawQuery(sql.toString(), new String[] { mapCode });

			if (result != null && result.getCount() > 0) {
				boolean getSizeForAllInstalledStates = false;
				try {
					result.moveToFirst();

		
					if (!result.isAfterLast()) {
						long size = 0;
						// the size of the US map is the sum of the sizes of its states
						if (result.getString(0).equals("US")) {
							getSizeForAllInstalledStates = true;
						} else {
							size = result.getLong(2);
						}

						currentMap = new DownloadResource(DownloadResource.MAP_RESOURCE);
						currentMap.setCode(result.getString(0));
						currentMap.setNames(result.getString(1));

						if (!getSizeForAllInstalledStates) {
							currentMap.setSize(size);
						}

						currentMap.setSkmSize(result.getLong(3));
						currentMap.setUnzippedSize(result.getLong(4));
						currentMap.setPath(result.getString(5));
						currentMap.setZipPath(result.getString(6));
						currentMap.setTexturesBigFilePath(result.getString(7));
						currentMap.setTexturesBigFileSize(result.getInt(8));
						currentMap.setType(result.getString(9));
						currentMap.setState((byte) result.getInt(10));
						currentMap.setPurchasePushActionTime(result.getLong(11));
						currentMap.setPurchasePushUsageCounter(result.getInt(12));
						currentMap.setBigID(result.getInt(13));
						currentMap.setPrice(result.getString(14));
						currentMap.setDownloadPath(result.getString(15));
					}
				} finally {
					result.close();
				}

				// This runs after the cursor is closed, so the second query does not overlap the
				// first.
				if (getSizeForAllInstalledStates) {
					currentMap.setSize(getUnitedStatesSize());
				}

			} else {
				result.close();
			}

		} catch (SQLiteException e) {
			if (result != null) {
				result.close();
			}
			if (e.getMessage().contains(NO_SUCH_COLUMN) && !noSuchColumnRetryRunning) {
				Logging.writeLog(TAG, "No such column error => reconstruct database:getMapByCode method", Logging.LOG_DEBUG);
				forceDatabaseAndSoundsUpdate();
				noSuchColumnRetryRunning = true;
				currentMap = getMapByCode(mapCode);
				noSuchColumnRetryRunning = false;
			} else {
				currentMap = null;
			}
		}
		
		return currentMap;
	}

	/**
	 * Returns the name of the map that has the given code
	 * 
	 * @param mapCode
	 *            the map code
	 * @return the map name
	 */
	public String getMapNameByCode(String mapCode) {

		String name = null;
		StringBuilder sql = new StringBuilder("SELECT ").append(NAME).append(" FROM ").append(MAP_PACKAGES_TABLE)
				.append(" WHERE ").append(CODE).append("=?");
		Cursor result = dao.getDatabase().rawQuery(sql.toString(), new String[] { mapCode });

		if (result != null && result.getCount() > 0) {
			DownloadResource currentMap = null;
			try {
				// move to the first row
				result.moveToFirst();

				if (!result.isAfterLast()) {
					currentMap = new DownloadResource(DownloadResource.MAP_RESOURCE);
					currentMap.setNames(result.getString(0));
				}
			} finally {
				result.close();
			}
			// currentMap is always set here, because a count above 0 means moveToFirst lands on a
			// row.
			name = currentMap.getName();
		} else {
			result.close();
		}

		return name;
	}

	/**
	 * Returns true if the current map has some children maps with the given state, false otherwise
	 * 
	 * @param mapCode
	 *            the code of the map for which we check the children maps
	 * @param mapState
	 *            the state of the children maps
	 * @return true/false
	 */
	public boolean hasCurrentMapAnyChildrenOfACertainState(String mapCode, int mapState) {

		StringBuilder sql = new StringBuilder("SELECT mp.").append(CODE).append(" FROM ").append(MAP_PACKAGES_TABLE)
				.append(" mp INNER JOIN ").append(MAP_WORLD_TABLE).append(" mw ON mp.").append(CODE).append(" = mw.")
				.append(CODE).append(" WHERE mw.").append(PARENT_CODE).append("=? AND mp.").append(STATE).append("=?");
		// mapState is bound as its decimal string.
		Cursor result = dao.getDatabase().rawQuery(sql.toString(), new String[] { mapCode, ((Integer) mapState).toString() });

		boolean hasChildrenMapWithACertainState = false;

		// This is an existence check: any matching row means true, and the codes themselves are
		// not read.
		if (result != null && result.getCount() > 0) {
			hasChildrenMapWithACertainState = true;
			result.close();
		} else if (result != null) {
			result.close();
		}

		return hasChildrenMapWithACertainState;
	}

	/**
	 * Updates the selected property for the maps from the given map codes list
	 * 
	 * @param mapCodes
	 *            the list of map codes
	 * @param propertyName
	 *            the name of the property that has to be changed (can be state, cleared, price, download order or
	 *            downloaded bytes)
	 * @param value
	 *            the new value of the property
	 */
	public void updateStatesForMultipleMaps(List<String> mapCodes, String propertyName, int value) {

		ContentValues values = new ContentValues();
		// propertyName must be one of these five names. Any other leaves values empty;
		// SQLiteDatabase.update rejects empty values with IllegalArgumentException, which the
		// SQLException catch does not handle.
		if (propertyName.equals(STATE)) {
			values.put(STATE, value);
		} else if (propertyName.equals(CLEARED)) {
			values.put(CLEARED, value);
		} else if (propertyName.equals(PRICE)) {
			// Price is a TEXT column, so SQLite stores this int as text.
			values.put(PRICE, value);
		} else if (propertyName.equals(DOWNLOAD_ORDER)) {
			values.put(DOWNLOAD_ORDER, value);
		} else if (propertyName.equals(DOWNLOADED_BYTES)) {
			values.put(DOWNLOADED_BYTES, value);
		}
		try {
			dao.getDatabase().beginTransaction();

			// This builds "Code IN (?,?,...)" with one placeholder per code. Three codes give
			// "Code IN (?,?,?,", and the trailing comma is removed before ")" is appended.
			StringBuilder sql = new StringBuilder(CODE);
			sql.append(" IN (");
			for (int i = 0; i < mapCodes.size(); i++) {
				sql.append("?,");
			}

			// With an empty list nothing is updated, and the transaction ends without being marked
			// successful.
			if (mapCodes.size() > 0) {
				sql.deleteCharAt(sql.length() - 1);
				sql.append(")");
				dao.getDatabase().update(MAP_PACKAGES_TABLE, values, sql.toString(), mapCodes.toArray(new String[mapCodes.size()]));
				dao.getDatabase().setTransactionSuccessful();
			}

		} catch (SQLException e) {
			Logging.writeLog(TAG, "SQL EXCEPTION  SAVE MAP DATA " + e.getMessage(), Logging.LOG_ERROR);
		} finally {
			dao.getDatabase().endTransaction();
		}
	}

	/**
	 * Updates the selected property for the maps from the given map codes list
	 * 
	 * @param mapCodes
	 *            the list of map codes
	 * @param propertyName
	 *            the name of the property that has to be changed
	 * @param value
	 *            the new value of the property
	 */
	public void updateStatesForMultipleMaps(List<String> mapCodes, String propertyName, String value) {

		ContentValues values = new ContentValues();
		// Only DownloadPath is handled here. Any other name leaves values empty, with the same
		// outcome as in the int overload.
		if (propertyName.equals(DOWNLOAD_PATH)) {
			values.put(DOWNLOAD_PATH, value);
		}
		try {
			dao.getDatabase().beginTransaction();

			StringBuilder sql = new StringBuilder(CODE);
			sql.append(" IN (");
			for (int i = 0; i < mapCodes.size(); i++) {
				sql.append("?,");
			}

			if (mapCodes.size() > 0) {
				sql.deleteCharAt(sql.length() - 1);
				sql.append(")");
				dao.getDatabase().update(MAP_PACKAGES_TABLE, values, sql.toString(), mapCodes.toArray(new String[mapCodes.size()]));
				dao.getDatabase().setTransactionSuccessful();
			}

		} catch (SQLException e) {
			Logging.writeLog(TAG, "SQL EXCEPTION  SAVE MAP DATA " + e.getMessage(), Logging.LOG_ERROR);
		} finally {
			dao.getDatabase().endTransaction();
		}
	}

	/**
	 * Updates the maps big flags identifiers
	 * 
	 * @param bigFlagsIdentifiers
	 *            the flags list
	 */
	public void updateMapsFlags(Map<String, Integer> bigFlagsIdentifiers) {
		try {
			dao.getDatabase().beginTransaction();
			// The staging table is filled with code and flag id pairs, used for one UPDATE, and
			// then dropped. All of this runs in one transaction, so a failure rolls it all back.
			dao.getDatabase().execSQL(createMapsFlagsIdentifiersTable);

			DatabaseUtils.InsertHelper helper = new DatabaseUtils.InsertHelper(dao.getDatabase(), MAP_FLAGS_IDENTIFIERS_TABLE);

			for (Map.Entry<String, Integer> currentEntry : bigFlagsIdentifiers.entrySet()) {

				// This table has no Key column, so Code is column 1 and BigFlag is column 2.
				int index = 1;
				helper.prepareForInsert();
				helper.bind(index++, currentEntry.getKey());
				helper.bind(index++, currentEntry.getValue().intValue());
				helper.execute();
			}
			helper.close();

			// The correlated subquery gives every packages row the BigFlag stored for its code in
			// the staging table. Rows whose code is absent get NULL.
			StringBuilder sql = new StringBuilder("UPDATE ").append(MAP_PACKAGES_TABLE).append(" SET ").append(BIG_FLAG)
					.append("=(SELECT ").append(BIG_FLAG).append(" FROM ").append(MAP_FLAGS_IDENTIFIERS_TABLE).append(" WHERE ")
					.append(CODE).append("=").append(MAP_PACKAGES_TABLE).append(".").append(CODE).append(")");

			dao.getDatabase().execSQL(sql.toString());
			dao.getDatabase().execSQL(removeMapsFlagsIdentifiersTableStatement);
			dao.getDatabase().setTransactionSuccessful();
		} catch (Exception e) {
			Logging.writeLog(TAG, e.getMessage(), Logging.LOG_ERROR);
		} finally {
			dao.getDatabase().endTransaction();
		}
	}

	/**
	 * Sets the given state for all the maps that currently have the state 5
	 * 
	 * @param mapState
	 *            the new map state
	 */
	public void updateMapStatesForTheWorld(int mapState) {

		ContentValues values = new ContentValues();

		values.put(STATE, mapState);

		// create and execute the query
		String sql = new StringBuilder(STATE).append(" =? ").toString();
		// Only rows currently in state 5 change.
		String[] parameter = new String[] { Integer.valueOf(5).toString() };

		try {
			dao.getDatabase().beginTransaction();
			dao.getDatabase().update(MAP_PACKAGES_TABLE, values, sql, parameter);
			dao.getDatabase().setTransactionSuccessful();

		} catch (SQLException e) {
			Logging.writeLog(TAG, "SQL EXCEPTION  SAVE MAP DATA " + e.getMessage(), Logging.LOG_ERROR);
		} finally {
			dao.getDatabase().endTransaction();
		}

	}

	/**
	 * Returns the map that has the given code from the list of maps
	 * 
	 * @param maps
	 *            the list of maps
	 * @param currentCode
	 *            the given code
	 * @return the map
	 */
	private DownloadResource getMapByCode(List<DownloadResource> maps, String currentCode) {
		// This is a linear search over the in-memory list that returns the first code that is
		// equal (case-sensitive), or null.
		DownloadResource resultMap = null;
		// loop the maps list
		for (DownloadResource currentMap : maps) {
			// compare codes
			if (currentMap.getCode().equals(currentCode)) {
				// if they're equal,return the map
				resultMap = currentMap;
				break;
			}
		}

		return resultMap;
	}

	/**
	 * Updates the price for the given map
	 * 
	 * @param map
	 *            the map resource
	 */
	public void updateMapPrice(DownloadResource map) {
		ContentValues values = new ContentValues();
		values.put(PRICE, map.getPrice());
		try {
			dao.getDatabase().beginTransaction();
			dao.getDatabase().update(MAP_PACKAGES_TABLE, values, CODE + "=?", new String[] { map.getCode() });
			dao.getDatabase().setTransactionSuccessful();

		} catch (SQLException e) {
			Logging.writeLog(TAG, "SQL EXCEPTION UPDATE MAP PRICE " + e.getMessage(), Logging.LOG_ERROR);
		} finally {
			dao.getDatabase().endTransaction();
		}
	}

	/**
	 * Returns a hash map with the united states name as key and the code as value
	 * 
	 * @return the hash map
	 */
	public HashMap<String, String> getUnitedStatesNamesAndCodes() {
		HashMap<String, String> usNames = null;

		// create the temp resource object to retrieve data
		DownloadResource tempMap = new DownloadResource(DownloadResource.MAP_RESOURCE);
		StringBuilder sql = new StringBuilder("SELECT ").append(NAME).append(", ").append(CODE).append(" FROM ")
				.append(MAP_PACKAGES_TABLE).append(" WHERE ").append(TYPE).append("=?");
		Cursor result = dao.getDatabase().rawQuery(sql.toString(), new String[] { STATE_TYPE });

		// check the result
		if (result.getCount() > 0) {
			try {
				usNames = new HashMap<String, String>();
				result.moveToFirst();
				// loop the result
				while (!result.isAfterLast()) {
					// tempMap is reused for every row. A repeated name overwrites the code stored
					// earlier for it.
					tempMap.setNames(result.getString(0));
					usNames.put(tempMap.getName(), result.getString(1));
					result.moveToNext();
				}

			} finally {
				result.close();
			}
		} else {
			result.close();
		}

		return usNames;
	}

	/**
	 * Returns the update size for the United states map
	 * 
	 * @return the update size
	 */
	public long getUnitedStatesSize() {
		StringBuilder sql = new StringBuilder("SELECT ").append(SIZE).append(" FROM ").append(MAP_PACKAGES_TABLE).append(" WHERE ")
				.append(TYPE).append("=?");
		Cursor result = dao.getDatabase().rawQuery(sql.toString(), new String[] { STATE_TYPE });
		long size = 0;
		if (result.getCount() > 0) {

			try {
				result.moveToFirst();
				// loop the result
				while (!result.isAfterLast()) {
					// This sums Size over the state-type rows; it is 0 when there are none.
					size += result.getLong(0);
					result.moveToNext();
				}

			} finally {
				result.close();
			}

		} else {
			result.close();
		}

		return size;
	}

	/**
	 * Creates the updated maps packages table, inserts data from the old maps packages table
	 * 
	 * @param presviousVersion
	 *            0 - May 2013 ; otherwise - September 2013
	 */
	public void updateCurrentTableDefinition(byte presviousVersion) {

		try {
			dao.getDatabase().beginTransaction();
			// The steps run in order: create the new table, copy the rows, drop the old table,
			// rename the new one. All of them run in one transaction.
			dao.getDatabase().execSQL(createTheUpdatedTableStatement);

			// 0 selects the May copy, which fills SkmSize with -1. Any other value copies SkmSize
			// from the old table.
			if (presviousVersion == 0) {
				dao.getDatabase().execSQL(insertValuesFromMay2013Version);
			} else {
				dao.getDatabase().execSQL(insertValuesFromSeptember2013Version);
			}

			// The drop must come after the copy and before the rename, since the rename target
			// name has to be free.
			dao.getDatabase().execSQL(removeMapPackagesTableStatement);
			dao.getDatabase().execSQL(updateMapPackagesForApplicationUpdateStatement);

			// Any failure skips this line, so endTransaction rolls back and the old packages table
			// is left as it was.
			dao.getDatabase().setTransactionSuccessful();

		} catch (Exception e) {
			Logging.writeLog(TAG, e.getMessage(), Logging.LOG_ERROR);
		} finally {
			dao.getDatabase().endTransaction();
		}
	}

	/**
	 * Returns a list containing all the maps codes
	 * 
	 * @return the codes list
	 */
	public List<String> getAllMapsCodes() {
		List<String> allMapsCodes = null;
		StringBuilder sql = new StringBuilder("SELECT ").append(CODE).append(" FROM ").append(MAP_PACKAGES_TABLE);

		Cursor result = dao.getDatabase().rawQuery(sql.toString(), null);

		if (result != null && result.getCount() > 0) {
			allMapsCodes = new ArrayList<String>();

			try {
				result.moveToFirst();

				// loop the result
				while (!result.isAfterLast()) {
					allMapsCodes.add(result.getString(0));
					result.moveToNext();
				}
			} finally {
				result.close();
			}
		} else {
			result.close();
		}

		return allMapsCodes;
	}

	/**
	 * Returns a list containing the state for the given region
	 * 
	 * @param regionCode
	 *            the region code
	 * @return the state list
	 */
	public List<DownloadResource> getStatesForRegion(String regionCode) {

		List<DownloadResource> availableMaps = null;

		StringBuilder sql = new StringBuilder("SELECT r.").append(CODE).append(", mp.").append(NAME).append(", mp.").append(PATH)
				.append(", mp.").append(ZIP_PATH).append(", mp.").append(TEXTURES_BIG_FILE_PATH).append(", mp.")
				.append(TEXTURES_BIG_FILE_SIZE).append(", mp.").append(SIZE).append(", mp.").append(SKM_SIZE).append(", mp.")
				.append(UNZIP_SIZE).append(", mp.").append(TYPE).append(", mp.").append(STATE).append(", mp.")
				.append(DOWNLOADED_BYTES).append(", mp.").append(CLEARED).append(", mp.").append(BIG_FLAG).append(", mp.")
				.append(PRICE).append(", mp.").append(DOWNLOAD_PATH).append(" FROM ").append(US_REGIONS_TABLE).append(" r ");
		sql.append("INNER JOIN ").append(MAP_PACKAGES_TABLE);
		sql.append(" mp ON r.").append(CODE).append(" = mp.").append(CODE);
		sql.append(" WHERE r.").append(PARENT_CODE).append("=?");

		Cursor result =null;
		
		try {
			result = dao.getDatabase().rawQuery(sql.toString(), new String[] { regionCode });

			if (result.getCount() > 0) {

				availableMaps = new ArrayList<DownloadResource>();

				try {
					result.moveToFirst();
					// loop the result
					while (!result.isAfterLast()) {

						DownloadResource currentMap = new DownloadResource(DownloadResource.MAP_RESOURCE);
						currentMap.setCode(result.getString(0));
						// The parent code is fixed to "US" instead of the region code in
						// ParentCode.
						currentMap.setParentCode("US");
						currentMap.setNames(result.getString(1));
						currentMap.setPath(result.getString(2));
						currentMap.setZipPath(result.getString(3));
						currentMap.setTexturesBigFilePath(result.getString(4));
						currentMap.setTexturesBigFileSize(result.getInt(5));
						currentMap.setSize(result.getInt(6));
						currentMap.setSkmSize(result.getInt(7));
						currentMap.setUnzippedSize(result.getInt(8));
						currentMap.setType(result.getString(9));
						currentMap.setState((byte) result.getInt(10));
						currentMap.setNoDownloadedBytes(result.getInt(11));
						currentMap.setClearedFromStatusList(result.getInt(12) == 1);
						currentMap.setBigID(result.getInt(13));
						currentMap.setPrice(result.getString(14));
						currentMap.setDownloadPath(result.getString(15));

						availableMaps.add(currentMap);
						result.moveToNext();
					}
				} finally {
					result.close();
				}
			} else {
				result.close();
				availableMaps = null;
			}
		} catch (SQLiteException e) {
			if (result != null) {
				result.close();
			}
			if (e.getMessage().contains(NO_SUCH_COLUMN) && !noSuchColumnRetryRunning) {
				Logging.writeLog(TAG, "No such column error => reconstruct database:getStatesForRegion method",
						Logging.LOG_DEBUG);
				forceDatabaseAndSoundsUpdate();
				noSuchColumnRetryRunning = true;
				availableMaps = getStatesForRegion(regionCode);
				noSuchColumnRetryRunning = false;
			} else {
				availableMaps = null;
			}
		}

		return availableMaps;
	}

	/**
	 * Returns the region for the given state
	 * 
	 * @param mapCode
	 *            the state map's code
	 * @return the region code
	 */
	public String getRegionForState(String mapCode) {

		String region = null;

		StringBuilder sql = new StringBuilder("SELECT ").append(PARENT_CODE).append(" FROM ").append(US_REGIONS_TABLE)
				.append(" WHERE ").append(CODE).append("=?");
		Cursor result = dao.getDatabase().rawQuery(sql.toString(), new String[] { mapCode });

		if (result.getCount() > 0) {
			try {
				result.moveToFirst();
				// loop the result
				while (!result.isAfterLast()) {
					// Only the first row is read; the loop exits after one pass.
					region = result.getString(0);
					break;
				}
			} finally {
				result.close();
			}
		} else {
			result.close();
		}

		return region;
	}

	/**
	 * Creates the region table for United States
	 */
	public void createUSRegions() {

		try {
			dao.getDatabase().beginTransaction();
			dao.getDatabase().execSQL(createUSRegionsTable);
			dao.getDatabase().setTransactionSuccessful();
		} catch (Exception e) {
			Logging.writeLog(TAG, e.getMessage(), Logging.LOG_ERROR);
		} finally {
			dao.getDatabase().endTransaction();
		}
	}

	/**
	 * Returns the size for all the states from the given region
	 * 
	 * @param regionCode
	 *            the region code
	 * @return the states size
	 */
	public long getSizeForRegion(String regionCode) {

		StringBuilder sql = new StringBuilder("SELECT SUM(mp.").append(SIZE).append(") FROM ").append(US_REGIONS_TABLE)
				.append(" r ");
		sql.append("INNER JOIN ").append(MAP_PACKAGES_TABLE);
		sql.append(" mp ON r.").append(CODE).append(" = mp.").append(CODE);
		// SUM grouped by region yields one row. A region with no matching states yields no row,
		// and 0 is returned.
		sql.append(" WHERE r.").append(PARENT_CODE).append("=? GROUP BY r.").append(PARENT_CODE);

		Cursor result = dao.getDatabase().rawQuery(sql.toString(), new String[] { regionCode });

		long totalSize = 0;
		if (result.getCount() > 0) {
			try {
				result.moveToFirst();
				if (!result.isAfterLast()) {
					totalSize = result.getLong(0);
				}
			} finally {
				result.close();
			}
		} else {
			result.close();
		}

		return totalSize;
	}

	/**
	 * Returns a list containing all the queued maps
	 * 
	 * @return the map list
	 */
	public List<DownloadResource> getAllQueuedMaps() {

		List<DownloadResource> allQueued = null;

		// get the maps on the world (parent code, name, flag)
		StringBuilder sql = new StringBuilder("SELECT mp.").append(CODE).append(", mp.").append(NAME).append(", mp.").append(SIZE)
				.append(", mp.").append(SKM_SIZE).append(", mp.").append(UNZIP_SIZE).append(", mp.").append(PATH).append(", mp.")
				.append(ZIP_PATH).append(", mp.").append(TEXTURES_BIG_FILE_PATH).append(", mp.").append(TEXTURES_BIG_FILE_SIZE)
				.append(", mp.").append(TYPE).append(", mp.").append(STATE).append(", mp.").append(PURCHASE_PUSH_ACTION_TIME)
				.append(", mp.").append(PURCHASE_PUSH_USAGE_COUNTER).append(", mp.").append(BIG_FLAG).append(", mp.")
				.append(DOWNLOAD_PATH).append(", mw.").append(PARENT_CODE).append(" FROM ").append(MAP_PACKAGES_TABLE)
				.append(" mp INNER JOIN ").append(MAP_WORLD_TABLE).append(" mw ON mp.").append(CODE).append(" = mw.")
				.append(CODE);

		sql.append(" WHERE mp.").append(STATE).append("=?");
		Cursor result = null;

		try {
			result = dao.getDatabase().rawQuery(sql.toString(), new String[] { Integer.valueOf(1).toString() });

			if (result != null && result.getCount() > 0) {

				allQueued = new ArrayList<DownloadResource>();
				try {
					result.moveToFirst();

					// loop the result
					while (!result.isAfterLast()) {
						DownloadResource currentMap = new DownloadResource(DownloadResource.MAP_RESOURCE);

						currentMap.setCode(result.getString(0));
						currentMap.setNames(result.getString(1));
						currentMap.setSize(result.getLong(2));
						currentMap.setSkmSize(result.getLong(3));
						currentMap.setUnzippedSize(result.getLong(4));
						currentMap.setPath(result.getString(5));
						currentMap.setZipPath(result.getString(6));
						currentMap.setTexturesBigFilePath(result.getString(7));
						currentMap.setTexturesBigFileSize(result.getInt(8));
						currentMap.setType(result.getString(9));
						currentMap.setState((byte) result.getInt(10));
						currentMap.setPurchasePushActionTime(result.getLong(11));
						currentMap.setPurchasePushUsageCounter(result.getInt(12));
						currentMap.setBigID(result.getInt(13));
						currentMap.setDownloadPath(result.getString(14));
						currentMap.setParentCode(result.getString(15));

						allQueued.add(currentMap);
						result.moveToNext();
					}
				} finally {
					result.close();
				}

			} else {
				result.close();
				allQueued = null;
			}
		} catch (SQLiteException e) {
			if (result != null) {
				result.close();
			}
			if (e.getMessage().contains(NO_SUCH_COLUMN) && !noSuchColumnRetryRunning) {
				Logging.writeLog(TAG, "No such column error => reconstruct database: getAllQueuedMaps method",
						Logging.LOG_DEBUG);
				forceDatabaseAndSoundsUpdate();
				noSuchColumnRetryRunning = true;
				allQueued = getAllQueuedMaps();
				noSuchColumnRetryRunning = false;
			} else {
				allQueued = null;
			}
		}

		return allQueued;
	}

	/**
	 * Returns a list containing the names of the countries from the given list of codes
	 * 
	 * @param countriesCodes
	 *            the countries codes
	 * @return the names list
	 */
	public List<String> selectMapNamesByCode(List<String> countriesCodes) {

		List<String> result = new ArrayList<String>();
		try {
			// The transaction wraps a read only. With an empty code list no query runs, and an
			// empty list, not null, is returned.
			dao.getDatabase().beginTransaction();
			// create the query string
			StringBuilder sql = new StringBuilder("SELECT ").append(NAME).append(" FROM ").append(MAP_PACKAGES_TABLE)
					.append(" WHERE ").append(CODE);
			sql.append(" IN (");
			for (int i = 0; i < countriesCodes.size(); i++) {
				sql.append("?,");
			}
			if (countriesCodes.size() > 0) {
				sql.deleteCharAt(sql.length() - 1);
				sql.append(")");
				Cursor cursor = dao.getDatabase().rawQuery(sql.toString(), countriesCodes.toArray(new String[countriesCodes.size()]));

				if (cursor != null && cursor.getCount() > 0) {

					try {
						cursor.moveToFirst();
						// loop the result
						while (!cursor.isAfterLast()) {

							String nameParsed = cursor.getString(0);
							// Stored names are "lang=name" pairs separated by ";". Only the pair
							// for the current locale is taken, so "en=X;de=Y" with locale "de"
							// gives "Y". A code with no pair for the locale adds nothing, so the
							// result can be shorter than the input, and it follows cursor order,
							// not input order.
							String[] names = nameParsed.split(";");

							for (String name : names) {
								String[] newName = name.split("=");

								if (newName[0].equals(ForeverMapUtils.getCurrentLocale())) {
									result.add(newName[1]);
									break;
								}
							}

							cursor.moveToNext();
						}
					} finally {
						cursor.close();
					}
				} else {
					cursor.close();
				}
				dao.getDatabase().setTransactionSuccessful();
			}
		} catch (SQLException e) {
			Logging.writeLog(TAG, "SQL EXCEPTION  GET NAMES OF COUNTRIES " + e.getMessage(), Logging.LOG_ERROR);
		} finally {
			dao.getDatabase().endTransaction();
		}

		return result;
	}

	/**
	 * Updates the maps tables after maps update operation
	 */
	public void updateMapsTablesAfterMapsUpdate() {
		try {
			dao.getDatabase().beginTransaction();
			// remove the initial tables
			dao.getDatabase().execSQL(removeMapWorldTableStatement);
			dao.getDatabase().execSQL(removeMapPackagesTableStatement);
			dao.getDatabase().execSQL(removeMapRegionsTableStatement);

			// rename the temporary tables
			dao.getDatabase().execSQL(updateMapWorldForMapsUpdateStatement);
			dao.getDatabase().execSQL(updateMapPackagesForMapsUpdateStatement);
			dao.getDatabase().execSQL(updateMapRegionsForMapsUpdateStatement);

			dao.getDatabase().setTransactionSuccessful();
		} catch (Exception e) {
			Logging.writeLog(TAG, e.getMessage(), Logging.LOG_ERROR);
		} finally {
			dao.getDatabase().endTransaction();
		}
	}

	/**
	 * Forces the database and sounds update
	 */
	private void forceDatabaseAndSoundsUpdate() {
		Logging.writeLog(TAG, "method forceDatabaseAndSoundsUpdate", Logging.LOG_DEBUG);
		// update the sounds table
		SoundDataParser sounDataParser = new SoundDataParser(true, true);
		// The sounds are parsed before the maps rebuild. Completion is awaited only at the end,
		// through SoundDataParser.allOperationsAreFinished.
		sounDataParser.parse();

		MapDAO mapDAO = ((ForeverMapApplication) BaseActivity.currentActivity.getApplication()).getMapDAO();

		// get the previous application version
		String previousAppVersion = ((ForeverMapApplication) BaseActivity.currentActivity.getApplication())
				.getApplicationPreferences().getStringPreference("appVersion");

		// With no stored appVersion, only the sound parse and the final wait run.
		if (previousAppVersion != null) {
			Logging.writeLog(TAG, "Application version = " + previousAppVersion, Logging.LOG_DEBUG);
			// Maps database updating
			// get the version code value
			previousAppVersion = previousAppVersion.replace(".", "");

			// Dots are stripped before the comparison, so "3.9" becomes "39" and is compared with
			// "40". This branch copies with the May layout, creates the regions table and parses
			// the region data again; the other branch copies with the September layout.
			if (StringUtils.compareVersions(previousAppVersion, "40") == -1) {
				Logging.writeLog(TAG, "Update the maps packages table - previous version is with navigation", Logging.LOG_DEBUG);
				mapDAO.updateCurrentTableDefinition((byte) 0);
				mapDAO.createUSRegions();
				// update the regions table
				Logging.writeLog(TAG, "Parse the XML for regions !!!", Logging.LOG_DEBUG);
				MapDataParser updatesDownloader = new MapDataParser(true, -1, false, true);

				updatesDownloader.parse();
			} else {
				Logging.writeLog(TAG, "Some columns are missing ; ", Logging.LOG_DEBUG);
				mapDAO.updateCurrentTableDefinition((byte) 1);
			}
			// delete and recreate the recent and favorites table
			Logging.writeLog(TAG, "Update the favorites and recents table", Logging.LOG_DEBUG);
			((ForeverMapApplication) BaseActivity.currentActivity.getApplication()).getRecentFavoriteDAO()
					.updateCurrentTableDefinition();
			// delete the place type table
			Logging.writeLog(TAG, "Update: delete the place types table", Logging.LOG_DEBUG);
			((ForeverMapApplication) BaseActivity.currentActivity.getApplication()).getPlaceTypesDAO()
					.deletePlaceTypesTable();
			// update the flags ids
			Logging.writeLog(TAG, "Update the maps flags identifiers", Logging.LOG_DEBUG);
			ForeverMapUtils.updateFlagsForApplicationIcons(BaseActivity.currentActivity);

			// update the application preferences
			Logging.writeLog(TAG, "Update application preferences", Logging.LOG_DEBUG);
			initializeUpdatedPreferences();

		}

		// This blocks the calling thread, polling every 100 ms, until the sound parser reports
		// that all operations are finished. Because the query methods call this before retrying, a
		// query can block for that long. wait needs the monitor of this, hence the synchronized
		// block. An interrupt is logged and polling continues.
		while (!SoundDataParser.allOperationsAreFinished) {
			synchronized (this) {
				Logging.writeLog(TAG, "Wait to parse the sound files XML", Logging.LOG_DEBUG);
				try {
					wait(100);
				} catch (InterruptedException e) {
					Logging.writeLog(TAG, "Error while waiting for sounds to complete", Logging.LOG_DEBUG);
				}
			}
		}
	}

	/**
	 * Initializes the application preferences that were added or changed by an application update
	 */
	private void initializeUpdatedPreferences() {

		ForeverMapApplication application = (ForeverMapApplication) BaseActivity.currentActivity.getApplicationContext();
		ApplicationPreferences prefs = application.getApplicationPreferences();

		// reconfigure the search category preferences if disabled
		if (prefs.getIntPreference("searchCategorySelectedCategory") == 0) {
			prefs.setPreference("searchCategorySelectedCategory", 1);
		}

		if (prefs.getStringPreference("lastMapSKU") == null) {
			prefs.setPreference("lastMapSKU", "");
		}

		if (prefs.getStringPreference("freeMapCode") == null) {
			prefs.setPreference("freeMapCode", "");
		}

		if (prefs.getIntPreference("userAccount") == 0) {
			prefs.setPreference("userAccount", -1);
		}

		if (prefs.getIntPreference("") == 0) {
			prefs.setPreference("", -1);
		}

		if (prefs.getStringPreference("sessionid") == null) {
			prefs.setPreference("sessionid", "");
		}

		if (prefs.getStringPreference("username") == null) {
			prefs.setPreference("username", "");
		}

		String previousAppVersion = ((ForeverMapApplication) BaseActivity.currentActivity.getApplication())
				.getApplicationPreferences().getStringPreference("appVersion");

		if (previousAppVersion != null) {
			previousAppVersion = previousAppVersion.replace(".", "");
			// The thresholds use the same dot-stripped format as forceDatabaseAndSoundsUpdate. The
			// "41" and "40" blocks can both apply to the same version.
			if (StringUtils.compareVersions(previousAppVersion, "41") == -1) {
				prefs.setPreference("tripAdvisorSortOrder", 1);
				prefs.setPreference("categoryLocalSearchSortOrder", 1);
				prefs.setPreference("showPurchasePushersPopup", true);
				prefs.setPreference("downloadStep", 1);
			}

			if (StringUtils.compareVersions(previousAppVersion, "40") == -1) {
				prefs.setPreference("showStreetNamesAsPopups", true);
				prefs.setPreference("speedCamAlertEnabled", 1);
				prefs.setPreference("speedcamsAvailable", true);
			}

			// When a version is known, this keeps downloadStep from staying 0.
			if (prefs.getIntPreference("downloadStep") == 0) {
				prefs.setPreference("downloadStep", 1);
			}
		}

		// All changes above are persisted with this one call.
		prefs.savePreferences();
	}
}
