package com.beltelin.weatherstation.data

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/* WeatherStationDbHelper
 *   This class returns an instance of a helper
 *   used to access the database. it uses the
 *   SQLite Capabilities to create a database
 */
class WeatherStationDbHelper(context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION){
    /**
     * Raising DATABASE_VERSION runs onUpgrade, which drops both tables and all their rows before
     * recreating them.
     */
    companion object{
        // If you change the database schema, you must increment the database version.
        const val DATABASE_VERSION = 1
        const val DATABASE_NAME = "WeatherStation.db"

        // Cached helper created by getInstance
        private var sInstance : WeatherStationDbHelper? = null

        @Synchronized
        fun getInstance(context: Context): WeatherStationDbHelper {
            // Lazily creates a helper on the application context and caches it
            if( sInstance == null){
                // The application context keeps the cached helper from holding on to a shorter-lived
                // context.
                sInstance = WeatherStationDbHelper(context.applicationContext)
            }
            return sInstance!!
        }
    }

    override fun onCreate(db: SQLiteDatabase) {
        // This is where we create the database
        db.execSQL(Rainmeters.SQL_CREATE_ENTRIES)
        // The data_entries schema exists only in this string, so its column names must match those
        // used in table_data_entry.
        db.execSQL("CREATE TABLE data_entries (_id INTEGER PRIMARY KEY,id TEXT,type CHAR(1),interval CHAR(1),value DECIMAL(6,2),datetime BIGINT,last_updated BIGINT)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // This is called when the version increments
        db.execSQL(Rainmeters.SQL_DELETE_ENTRIES)
        db.execSQL("DROP TABLE IF EXISTS data_entries")
        onCreate(db)
    }

    /**
     * A newer version on disk is handled the same way: both tables are dropped and recreated
     * empty.
     */
    override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        onUpgrade(db, oldVersion, newVersion)
    }
}
