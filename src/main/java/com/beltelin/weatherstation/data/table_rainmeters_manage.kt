/*
 * Wraps table_rainmeters with the rain meter operations the app calls. Insert and select pass
 * every column straight through. Delete removes by id, and each update_ method changes one field
 * of one row through the private update. Each field has a value, an app time-stamp and a server
 * time-stamp, and the field setters write the value and its app time-stamp together. Among the
 * updates, only update_name can write a server time-stamp. The org_id, last_uploaded,
 * last_downloaded and last_feed_stamp setters write no field time-stamp at all.
 */
package com.beltelin.weatherstation.data

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

/**
 * The rain meter operations the app uses, over table_rainmeters. A change made in the app stores
 * the field with its app time-stamp (now() unless the caller gives one), so the next sync uploads
 * it: the upload sends each field whose app time-stamp is newer than its server time-stamp.
 */
class table_rainmeters_manage(db_: SQLiteDatabase) {

    /**
     * Every operation of this class goes through this one table object, built on the database
     * handed to the constructor.
     */
    val db: table_rainmeters = table_rainmeters( db_ )

    /**
     * Writes a whole row at once: the caller gives each field's value together with both its app
     * and its server time-stamp, and nothing is filled in here.
     */
    public fun insert(id:String, org_id:String,
               last_uploaded:Long?, last_downloaded:Long?, last_feed_stamp:Long?,
               name:String,name_app_dts:Long, name_ser_dts:Long,
               power_save:String, power_app_dts:Long, power_ser_dts:Long,
               pf_status:String, pf_status_app_dts:Long, pf_status_ser_dts:Long,
               longitude:Double,latitude:Double,location_app_dts:Long,location_ser_dts:Long,
               battery:Int,battery_app_dts:Long,battery_ser_dts:Long,
               version:String, version_app_dts:Long,version_ser_dts:Long,
               memory:Int,memory_app_dts:Long,memory_ser_dts:Long,
               cell_num:String,cell_num_app_dts:Long,cell_num_ser_dts:Long,
               cell_data:Int,cell_data_app_dts:Long,cell_data_ser_dts:Long)
    {
        db.insert(id, org_id, last_uploaded, last_downloaded, last_feed_stamp,
            name, name_app_dts, name_ser_dts, power_save, power_app_dts, power_ser_dts,
            pf_status, pf_status_app_dts, pf_status_ser_dts,
            longitude, latitude, location_app_dts, location_ser_dts,
            battery, battery_app_dts, battery_ser_dts, version, version_app_dts, version_ser_dts,
            memory, memory_app_dts, memory_ser_dts, cell_num, cell_num_app_dts, cell_num_ser_dts,
            cell_data, cell_data_app_dts, cell_data_ser_dts)
    }

    /**
     * Null arguments place no constraint. The caller closes the returned Cursor.
     */
    public fun select(id:String?, org_id:String?,
               last_uploaded:Long?, last_downloaded:Long?, last_feed_stamp:Long?,
               name:String?,name_app_dts:Long?, name_ser_dts:Long?,
               power_save:String?, power_app_dts:Long?, power_ser_dts:Long?,
               pf_status:String?, pf_status_app_dts:Long?, pf_status_ser_dts:Long?,
               longitude:Double?,latitude:Double?,location_app_dts:Long?,location_ser_dts:Long?,
               battery:Int?,battery_app_dts:Long?,battery_ser_dts:Long?,
               version:String?, version_app_dts:Long?,version_ser_dts:Long?,
               memory:Int?,memory_app_dts:Long?,memory_ser_dts:Long?,
               cell_num:String?,cell_num_app_dts:Long?,cell_num_ser_dts:Long?,
               cell_data:Float?,cell_data_app_dts:Long?,cell_data_ser_dts:Long?): Cursor
    {
        return db.select(id, org_id, last_uploaded, last_downloaded, last_feed_stamp,
            name, name_app_dts, name_ser_dts, power_save, power_app_dts, power_ser_dts,
            pf_status, pf_status_app_dts, pf_status_ser_dts,
            longitude, latitude, location_app_dts, location_ser_dts,
            battery, battery_app_dts, battery_ser_dts, version, version_app_dts, version_ser_dts,
            memory, memory_app_dts, memory_ser_dts, cell_num, cell_num_app_dts, cell_num_ser_dts,
            cell_data, cell_data_app_dts, cell_data_ser_dts)
    }

    public fun delete(id: String)
    {
        db.delete(id)
    }

    /**
     * Changes only the named columns of the row with this id; every column left out stays as it
     * is.
     */
    private fun update(id:String, org_id:String? = null,
               last_uploaded:Long? = null, last_downloaded:Long? = null, last_feed_stamp:Long? = null,
               name:String? = null, name_app_dts:Long? = null, name_ser_dts:Long? = null,
               power_save:String? = null, power_app_dts:Long? = null,
               pf_status:String? = null, pf_status_app_dts:Long? = null,
               longitude:Double? = null, latitude:Double? = null, location_app_dts:Long? = null,
               battery:Int? = null, battery_app_dts:Long? = null,
               version:String? = null, version_app_dts:Long? = null,
               memory:Int? = null, memory_app_dts:Long? = null,
               cell_num:String? = null, cell_num_app_dts:Long? = null,
               cell_data:Int? = null, cell_data_app_dts:Long? = null)
    {
        // Every server time-stamp except name_ser_dts is passed as null, so by the rule above
        // these updates leave server time-stamps as they are; only update_name can set one.
        db.update(id, org_id, last_uploaded, last_downloaded, last_feed_stamp,
            name, name_app_dts, name_ser_dts, power_save, power_app_dts, null,
            pf_status, pf_status_app_dts, null,
            longitude, latitude, location_app_dts, null,
            battery, battery_app_dts, null, version, version_app_dts, null,
            memory, memory_app_dts, null, cell_num, cell_num_app_dts, null,
            cell_data, cell_data_app_dts, null)
    }

    /**
     * org_id has no time-stamp column of its own, so only the value is written.
     */
    public fun update_org_id(id: String, org_id: String)
    {
        update(id, org_id = org_id)
    }

    /**
     * The only setter that also takes a server time-stamp; either stamp may be null, which leaves
     * that stamp unchanged.
     */
    public fun update_name(id: String, name: String, name_app_dts: Long?, name_ser_dts: Long?)
    {
        update(id, name = name, name_app_dts = name_app_dts, name_ser_dts = name_ser_dts)
    }

    /**
     * Power save and status take their app time-stamp from the caller, unlike the setters further
     * down, which use now().
     */
    public fun update_power_save_mode(id: String, power_save: String, power_app_dts: Long)
    {
        update(id, power_save = power_save, power_app_dts = power_app_dts)
    }

    public fun update_status(id: String, pf_status: String, pf_status_app_dts: Long)
    {
        update(id, pf_status = pf_status, pf_status_app_dts = pf_status_app_dts)
    }

    /**
     * Longitude and latitude share one location_app_dts, so this method and each of the two below
     * stamp the whole location with now().
     */
    public fun update_location(id: String, longitude: Double, latitude: Double)
    {
        update(id, longitude = longitude, latitude = latitude, location_app_dts = now())
    }

    /**
     * Changes only longitude, yet it refreshes the shared location stamp that covers latitude as
     * well.
     */
    public fun update_longitude(id: String, longitude: Double)
    {
        update(id, longitude = longitude, location_app_dts = now())
    }

    public fun update_latitude(id: String, latitude: Double)
    {
        update(id, latitude = latitude, location_app_dts = now())
    }

    public fun update_battery(id: String, battery: Int)
    {
        update(id, battery = battery, battery_app_dts = now())
    }

    public fun update_version(id: String, version: String)
    {
        update(id, version = version, version_app_dts = now())
    }

    /**
     * Replaces the type letter that starts the stored version, e.g. "G" turns D01.01.01 into
     * G01.01.01, and returns the new version. Returns "" when no row has this id.
     */
    public fun update_version_type(id: String, type: String): String
    {
        // Looks the row up by id alone: every other argument is null and so places no constraint.
        val cursor = select(id, null, null, null, null, null, null, null, null, null, null,
            null, null, null, null, null, null, null, null, null, null, null, null, null, null,
            null, null, null, null, null, null, null, null)
        var version = ""
        // Only the first matching row is read and changed.
        if( cursor.moveToNext() )
        {
            // A null version column reads as "". Dropping one character of "" leaves "", so the
            // result is then just the type, e.g. "G".
            val stored: String = cursor.getString(cursor.getColumnIndexOrThrow("version")) ?: ""
            version = type + stored.drop(1)
            // update_version stamps the new version with now(), the same as the other field
            // setters.
            update_version(id, version)
        }
        // Reached whether or not a row was found, so the cursor is closed on both paths.
        cursor.close()
        return version
    }

    public fun update_memory(id: String, memory: Int)
    {
        update(id, memory = memory, memory_app_dts = now())
    }

    public fun update_cell_num(id: String, cell_num: String)
    {
        update(id, cell_num = cell_num, cell_num_app_dts = now())
    }

    public fun update_cell_data(id: String, cell_data: Int)
    {
        update(id, cell_data = cell_data, cell_data_app_dts = now())
    }

    /**
     * The value comes from the caller, and no field time-stamp is written with it.
     */
    public fun update_last_feed_stamp(id: String, last_feed_stamp: Long)
    {
        update(id, last_feed_stamp = last_feed_stamp)
    }

    /** Marks now as the time this meter's readings were last uploaded. */
    public fun update_last_uploaded(id: String)
    {
        update(id, last_uploaded = now())
    }

    /** Marks now as the time this meter's readings were last downloaded. */
    public fun update_last_downloaded(id: String)
    {
        update(id, last_downloaded = now())
    }

    /**
     * Same as update_last_uploaded: rain uploads use the meter's single last_uploaded column.
     */
    public fun update_last_rain_uploaded(id: String)
    {
        update_last_uploaded(id)
    }

    /**
     * Same as update_last_downloaded: rain downloads use the meter's single last_downloaded
     * column.
     */
    public fun update_last_rain_downloaded(id: String)
    {
        update_last_downloaded(id)
    }
}
