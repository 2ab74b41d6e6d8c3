package com.zentatec.forevermapngtrial.database;

/**
 * Provides access to the PlaceTypes table
 */
public class PlaceTypesDAO {

    public static final String PLACE_TYPES_TABLE = "PlaceTypes";

    private DAO dao;

    /**
     * Constructor
     * 
     * @param dao DAO used to access the database
     */
    public PlaceTypesDAO(DAO dao) {
        this.dao = dao;
    }

    /**
     * Drops the PlaceTypes table from the database, if exists
     */
    public void deletePlaceTypesTable() {
        // Needs an open database from dao first. The finally always ends the transaction; if the
        // drop throws, nothing is marked successful and it rolls back.
        try {
            dao.getDatabase().beginTransaction();
            dao.getDatabase().execSQL("DROP TABLE IF EXISTS " + PLACE_TYPES_TABLE);
            dao.getDatabase().setTransactionSuccessful();
        } finally {
            dao.getDatabase().endTransaction();
        }
    }
}
