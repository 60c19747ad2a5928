/*
 * Names each column of the rainmeters SQLite table and builds the SQL that creates and drops it,
 * so queries and the schema share one spelling. WeatherStationDbHelper runs SQL_CREATE_ENTRIES in
 * onCreate. On any version change it runs SQL_DELETE_ENTRIES and then onCreate again, so the table
 * is rebuilt empty. A renamed constant reaches existing databases only after DATABASE_VERSION
 * changes, because onCreate runs only for a new database.
 */
package com.beltelin.weatherstation.data

import android.provider.BaseColumns

object Rainmeters {
    /* Inner class that defines the table contents */
    object column_names : BaseColumns {
        const val TABLE_NAME = "rainmeters"
        /**
         * Stored as TEXT and kept separate from the integer _id primary key that BaseColumns
         * supplies; the table puts no uniqueness rule on it.
         */
        const val COLUMN_NAME_RAIN_ID = "id"
        const val COLUMN_NAME_ORG_ID = "org_id"
        /**
         * Declared BIGINT, which SQLite gives INTEGER affinity, so a Long written here reads back
         * as a Long; the same holds for every _dts column.
         */
        const val COLUMN_NAME_DATA_LAST_UPLOADED = "data_last_uploaded"
        const val COLUMN_NAME_DATA_LAST_DOWNLOADED = "data_last_downloaded"
        const val COLUMN_NAME_LAST_FEED_STAMP = "last_feed_stamp"


        const val COLUMN_NAME_NAME = "name"
        /**
         * Each value column from here on is followed by a pair of BIGINT columns ending _app_dts
         * and _ser_dts, so every value carries two separate stamps.
         */
        const val COLUMN_NAME_NAME_APP_DTS = "name_app_dts"
        const val COLUMN_NAME_NAME_SER_DTS = "name_ser_dts"

        const val COLUMN_NAME_POWER_SAVE = "power_save"
        const val COLUMN_NAME_POWER_APP_DTS = "power_save_app_dts"
        const val COLUMN_NAME_POWER_SER_DTS = "power_save_ser_dts"

        /**
         * Declared CHAR(2), but SQLite does not enforce declared lengths; CHAR only gives TEXT
         * affinity, so longer strings are stored whole.
         */
        const val COLUMN_NAME_STATUS = "pf_status"
        const val COLUMN_NAME_STATUS_APP_DTS = "pf_status_app_dts"
        const val COLUMN_NAME_STATUS_SER_DTS =  "pf_status_ser_dts"

        /**
         * Longitude and latitude have one _app_dts and one _ser_dts column between them, rather
         * than a pair each.
         */
        const val COLUMN_NAME_LONGITUDE = "longitude"
        const val COLUMN_NAME_LATITUDE = "latitude"

        const val COLUMN_NAME_LOCATION_APP_DTS = "location_app_dts"
        const val COLUMN_NAME_LOCATION_SER_DTS = "location_ser_dts"

        const val COLUMN_NAME_BATTERY = "battery"
        const val COLUMN_NAME_BATTERY_APP_DTS = "battery_app_dts"
        const val COLUMN_NAME_BATTERY_SER_DTS = "battery_ser_dts"

        const val COLUMN_NAME_VERSION = "version"
        const val COLUMN_NAME_VERSION_APP_DTS = "version_app_dts"
        const val COLUMN_NAME_VERSION_SER_DTS = "version_ser_dts"

        const val COLUMN_NAME_MEMORY = "memory"
        const val COLUMN_NAME_MEMORY_APP_DTS = "memory_app_dts"
        const val COLUMN_NAME_MEMORY_SER_DTS = "memory_ser_dts"

        const val COLUMN_NAME_CELL_NUM = "cell_number"
        const val COLUMN_NAME_CELL_NUM_APP_DTS = "cell_number_app_dts"
        const val COLUMN_NAME_CELL_NUM_SER_DTS = "cell_number_ser_dts"

        const val COLUMN_NAME_CELL_DATA = "cell_data"
        const val COLUMN_NAME_CELL_DATA_APP_DTS = "cell_data_app_dts"
        const val COLUMN_NAME_CELL_DATA_SER_DTS = "cell_data_ser_dts"
    }

    /**
     * BaseColumns._ID is "_id"; declared INTEGER PRIMARY KEY, it becomes the rowid, which SQLite
     * assigns when an insert leaves it out. DECIMAL(10,6) only gives NUMERIC affinity, so SQLite
     * enforces no precision or scale.
     */
    const val SQL_CREATE_ENTRIES =
        "CREATE TABLE ${column_names.TABLE_NAME} (" +
                "${BaseColumns._ID} INTEGER PRIMARY KEY," +
                "${column_names.COLUMN_NAME_RAIN_ID} TEXT," +
                "${column_names.COLUMN_NAME_ORG_ID} TEXT," +
                "${column_names.COLUMN_NAME_DATA_LAST_UPLOADED} BIGINT," +
                "${column_names.COLUMN_NAME_DATA_LAST_DOWNLOADED} BIGINT," +
                "${column_names.COLUMN_NAME_LAST_FEED_STAMP} BIGINT," +

                "${column_names.COLUMN_NAME_NAME} TEXT," +
                "${column_names.COLUMN_NAME_NAME_APP_DTS} BIGINT," +
                "${column_names.COLUMN_NAME_NAME_SER_DTS} BIGINT," +

                "${column_names.COLUMN_NAME_POWER_SAVE} CHAR(1)," +
                "${column_names.COLUMN_NAME_POWER_APP_DTS} BIGINT," +
                "${column_names.COLUMN_NAME_POWER_SER_DTS} BIGINT," +

                "${column_names.COLUMN_NAME_STATUS} CHAR(2)," +
                "${column_names.COLUMN_NAME_STATUS_APP_DTS} BIGINT," +
                "${column_names.COLUMN_NAME_STATUS_SER_DTS} BIGINT," +

                "${column_names.COLUMN_NAME_LONGITUDE} DECIMAL(10,6)," +
                "${column_names.COLUMN_NAME_LATITUDE} DECIMAL(10,6)," +
                "${column_names.COLUMN_NAME_LOCATION_APP_DTS} BIGINT," +
                "${column_names.COLUMN_NAME_LOCATION_SER_DTS} BIGINT," +

                "${column_names.COLUMN_NAME_BATTERY} INT," +
                "${column_names.COLUMN_NAME_BATTERY_APP_DTS} BIGINT," +
                "${column_names.COLUMN_NAME_BATTERY_SER_DTS} BIGINT," +

                "${column_names.COLUMN_NAME_VERSION} CHAR(9)," +
                "${column_names.COLUMN_NAME_VERSION_APP_DTS} BIGINT," +
                "${column_names.COLUMN_NAME_VERSION_SER_DTS} BIGINT," +

                "${column_names.COLUMN_NAME_MEMORY} INT," +
                "${column_names.COLUMN_NAME_MEMORY_APP_DTS} BIGINT," +
                "${column_names.COLUMN_NAME_MEMORY_SER_DTS} BIGINT," +

                "${column_names.COLUMN_NAME_CELL_NUM} TEXT," +
                "${column_names.COLUMN_NAME_CELL_NUM_APP_DTS} BIGINT," +
                "${column_names.COLUMN_NAME_CELL_NUM_SER_DTS} BIGINT," +

                "${column_names.COLUMN_NAME_CELL_DATA} DECIMAL(10,6)," +
                "${column_names.COLUMN_NAME_CELL_DATA_APP_DTS} BIGINT," +
                "${column_names.COLUMN_NAME_CELL_DATA_SER_DTS} BIGINT)"

    /**
     * IF EXISTS lets onUpgrade run this without an error even when the table was never created.
     */
    const val SQL_DELETE_ENTRIES = "DROP TABLE IF EXISTS ${column_names.TABLE_NAME}"
}
