/*
 * Wraps an already open SQLiteDatabase with insert, update, delete and query helpers for the
 * rainmeters table, taking one argument per column. Each group of data (name, power save,
 * pf_status, location, battery, version, memory, cell number, cell data) comes with a pair of Long
 * columns ending in _app_dts and _ser_dts, which are written and filtered next to it. insert
 * writes every column, update writes only the non-null arguments to the row with a matching id,
 * and delete removes rows by id. select turns each non-null argument into an equality test joined
 * by AND, and returns a Cursor sorted by name. All four methods use the one handle passed to the
 * constructor, which the class never opens or closes.
 */
package com.beltelin.weatherstation.data

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

/**
 * Holds no state of its own beyond the database handle, so one instance can be built per call or
 * kept for reuse while the database stays open.
 */
class table_rainmeters(db_: SQLiteDatabase) {
    /**
     * Shared by every method here. Its lifetime belongs to whoever created it, so closing it
     * elsewhere makes later calls on this object fail.
     */
    private val db: SQLiteDatabase = db_

    /**
     * Several argument names differ from the columns they fill: last_uploaded goes to
     * data_last_uploaded, power_app_dts to power_save_app_dts, and cell_num to cell_number. Keep
     * that mapping in mind when adding a column or reading rows back.
     */
    fun insert(id:String, org_id:String,
               last_uploaded:Long?, last_downloaded:Long?, last_feed_stamp:Long?,
               name:String,name_app_dts:Long, name_ser_dts:Long,
               power_save:String, power_app_dts:Long, power_ser_dts:Long,
               pf_status:String, pf_status_app_dts:Long, pf_status_ser_dts:Long,
               longitude:Double,latitude:Double,location_app_dts:Long,location_ser_dts:Long,
               battery:Int,battery_app_dts:Long,battery_ser_dts:Long,
               version:String, version_app_dts:Long,version_ser_dts:Long,
               memory:Int,memory_app_dts:Long,memory_ser_dts:Long,
               cell_num:String,cell_num_app_dts:Long,cell_num_ser_dts:Long,
               cell_data:Int,cell_data_app_dts:Long,cell_data_ser_dts:Long) {

        // Every column is put, including the three nullable Longs. ContentValues.put with a null
        // value stores SQL NULL, so a new row can start with no upload, download or feed stamp.
        val values = ContentValues()
        with (values) {
            put("id", id)
            put("org_id",org_id)
            put("data_last_uploaded",last_uploaded)
            put("data_last_downloaded",last_downloaded)
            put("last_feed_stamp",last_feed_stamp)

            put("name", name)
            put("name_app_dts",name_app_dts)
            put("name_ser_dts",name_ser_dts)
            put("power_save",power_save)
            put("power_save_app_dts",power_app_dts)
            put("power_save_ser_dts",power_ser_dts)
            put("pf_status",pf_status)
            put("pf_status_app_dts",pf_status_app_dts)
            put("pf_status_ser_dts",pf_status_ser_dts)
            // Longitude and latitude share the single pair of location stamps that follows, rather
            // than having a pair each.
            put("longitude",longitude)
            put("latitude",latitude)
            put("location_app_dts",location_app_dts)
            put("location_ser_dts",location_ser_dts)
            put("battery",battery)
            put("battery_app_dts",battery_app_dts )
            put("battery_ser_dts",battery_ser_dts)
            put("version",version)
            put("version_app_dts",version_app_dts)
            put("version_ser_dts",version_ser_dts)
            put("memory",memory)
            put("memory_app_dts",memory_app_dts)
            put("memory_ser_dts",memory_ser_dts)
            put("cell_number",cell_num)
            put("cell_number_app_dts",cell_num_app_dts)
            put("cell_number_ser_dts",cell_num_ser_dts)
            put("cell_data",cell_data)
            put("cell_data_app_dts",cell_data_app_dts)
            put("cell_data_ser_dts",cell_data_ser_dts)
        }
        // SQLiteDatabase.insert logs a failure, such as a constraint violation, and returns -1
        // instead of throwing. That row id is dropped here, so callers get no signal of whether
        // the row was written.
        this.db.insert("rainmeters", null , values)
    }

    /**
     * Unlike insert, every argument except id is nullable, and null means leave this column as it
     * is. As a result, this method cannot set a column back to NULL. For example, passing only
     * id="r1" and battery=80 writes a ContentValues with one key and changes only the battery
     * column of row r1.
     */
    fun update(id:String, org_id:String?,
               last_uploaded:Long?, last_downloaded:Long?, last_feed_stamp:Long?,
               name:String?,name_app_dts:Long?, name_ser_dts:Long?,
               power_save:String?, power_app_dts:Long?, power_ser_dts:Long?,
               pf_status:String?, pf_status_app_dts:Long?, pf_status_ser_dts:Long?,
               longitude:Double?,latitude:Double?,location_app_dts:Long?,location_ser_dts:Long?,
               battery:Int?,battery_app_dts:Long?,battery_ser_dts:Long?,
               version:String?, version_app_dts:Long?,version_ser_dts:Long?,
               memory:Int?,memory_app_dts:Long?,memory_ser_dts:Long?,
               cell_num:String?,cell_num_app_dts:Long?,cell_num_ser_dts:Long?,
               cell_data:Int?,cell_data_app_dts:Long?,cell_data_ser_dts:Long?) {

        // Starts empty and gets one key per non-null argument. If every argument after id is null,
        // the map stays empty, and SQLiteDatabase.update throws IllegalArgumentException for empty
        // values.
        val values = ContentValues()
        with (values) {
            if(org_id != null)             {put("org_id",org_id)}
            if(last_uploaded != null)      {put("data_last_uploaded",last_uploaded)}
            if(last_downloaded != null)    {put("data_last_downloaded",last_downloaded)}
            if(last_feed_stamp != null)    {put("last_feed_stamp",last_feed_stamp)}

            if(name != null)               {put("name", name)}
            if(name_app_dts != null)       {put("name_app_dts",name_app_dts)}
            if(name_ser_dts != null)       {put("name_ser_dts",name_ser_dts)}

            if(power_save != null)         {put("power_save",power_save)}
            if(power_app_dts != null)      {put("power_save_app_dts",power_app_dts)}
            if(power_ser_dts != null)      {put("power_save_ser_dts",power_ser_dts)}

            if(pf_status != null) {
                put("pf_status",pf_status)
            }
            if(pf_status_app_dts != null) {
                put("pf_status_app_dts", pf_status_app_dts)
            }
            if(pf_status_ser_dts != null) {
                put("pf_status_ser_dts",pf_status_ser_dts)
            }

            if(battery != null) {
                put("battery", battery)
            }
            if(battery_app_dts != null) {
                put("battery_app_dts", battery_app_dts)
            }
            if(battery_ser_dts != null) {
                put("battery_ser_dts",battery_ser_dts)
            }

            if(version != null) {
                put("version",version)
            }
            if(version_app_dts != null) {
                put("version_app_dts",version_app_dts)
            }
            if(version_ser_dts != null) {
                put("version_ser_dts", version_ser_dts)
            }

            if(memory != null) {
                put("memory",memory)
            }
            if(memory_app_dts != null) {
                put("memory_app_dts", memory_app_dts)
            }
            if(memory_ser_dts != null) {
                put("memory_ser_dts",memory_ser_dts)
            }

            // Longitude and latitude are checked separately, so a caller can change one coordinate
            // without the other. The location stamps also change only when they are passed.
            if(longitude != null) {
                put("longitude",longitude)
            }
            if(latitude != null) {
                put("latitude", latitude)
            }
            if(location_app_dts != null) {
                put("location_app_dts", location_app_dts)
            }
            if(location_ser_dts != null) {
                put("location_ser_dts", location_ser_dts)
            }

            if(cell_num != null) {
                put("cell_number",cell_num)
            }
            if(cell_num_app_dts != null) {
                put("cell_number_app_dts", cell_num_app_dts)
            }
            if(cell_num_ser_dts != null) {
                put("cell_number_ser_dts", cell_num_ser_dts)
            }

            if(cell_data != null) {
                put("cell_data",cell_data)
            }
            if(cell_data_app_dts != null) {
                put("cell_data_app_dts",cell_data_app_dts)
            }
            if(cell_data_ser_dts != null) {
                put("cell_data_ser_dts",cell_data_ser_dts)
            }
        }
        // Matching uses the text id column, not the _id column that select also returns. The id is
        // bound as an argument instead of being joined into the SQL string, so quotes inside it
        // cannot change the statement.
        val selection = "id = ?"
        val selectionArgs = arrayOf(id)
        // The number of rows changed is dropped. An id with no matching row is not an error and
        // changes nothing.
        this.db.update("rainmeters", values, selection, selectionArgs)
    }
    /**
     * Deletes every row whose id column equals the argument. An unknown id removes nothing and
     * raises no error.
     */
    fun delete(id: String) {
        val selection = "id = ?"
        val selectionArgs = arrayOf(id)
        this.db.delete("rainmeters", selection, selectionArgs)
    }

    /**
     * Each non-null argument adds a test of the form column = ?, and null arguments are left out
     * of the filter. For example, id="r1" with battery=80 produces "id = ? AND battery = ?" with
     * arguments ["r1","80"]. Here cell_data is a Float, so a value of 3f is bound as "3.0".
     */
    fun select(id:String?, org_id:String?,
               last_uploaded:Long?, last_downloaded:Long?, last_feed_stamp:Long?,
               name:String?,name_app_dts:Long?, name_ser_dts:Long?,
               power_save:String?, power_app_dts:Long?, power_ser_dts:Long?,
               pf_status:String?, pf_status_app_dts:Long?, pf_status_ser_dts:Long?,
               longitude:Double?,latitude:Double?,location_app_dts:Long?,location_ser_dts:Long?,
               battery:Int?,battery_app_dts:Long?,battery_ser_dts:Long?,
               version:String?, version_app_dts:Long?,version_ser_dts:Long?,
               memory:Int?,memory_app_dts:Long?,memory_ser_dts:Long?,
               cell_num:String?,cell_num_app_dts:Long?,cell_num_ser_dts:Long?,
               cell_data:Float?,cell_data_app_dts:Long?,cell_data_ser_dts:Long?): Cursor {

        // Cursor column indices follow this array, starting with _id at 0 and id at 1. Code that
        // reads by index must be changed if the order changes.
        val projection = arrayOf("_id","id", "org_id",
            "data_last_uploaded","data_last_downloaded","last_feed_stamp",
            "name","name_app_dts","name_ser_dts",
            "power_save","power_save_app_dts","power_save_ser_dts",
            "pf_status","pf_status_app_dts","pf_status_ser_dts",
            "longitude","latitude","location_app_dts","location_ser_dts",
            "battery","battery_app_dts","battery_ser_dts",
            "version","version_app_dts","version_ser_dts",
            "memory","memory_app_dts","memory_ser_dts",
            "cell_number","cell_number_app_dts","cell_number_ser_dts",
            "cell_data","cell_data_app_dts","cell_data_ser_dts")

        // The selection string and the conditions list must grow in step, one "?" and one value
        // per matched argument, because SQLite binds the arguments to the placeholders by
        // position.
        var selection = ""
        val conditions = arrayListOf<String>()

        if(id != null) {
            // The id test never needs a joining word because it is always the first clause that
            // can be added.
            selection += "id = ?"
            conditions.add(id)
        }
        if(org_id != null) {
            // After the first clause, the join is " AND " and the clause text is added without a
            // leading space. From this point on, the join is " AND" and each clause starts with a
            // space. Both forms give one space on each side of AND.
            if(selection != "") {selection += " AND "}
            selection += "org_id = ?"
            conditions.add(org_id)
        }
        if(last_uploaded != null) {
            if(selection != "") {selection += " AND"}
            // When this is the first clause added, the selection starts with a space, for example
            // " data_last_uploaded = ?". SQLite ignores that space.
            selection += " data_last_uploaded = ?"
            // All values are bound as strings through toString. How the comparison matches numeric
            // columns depends on how the table declares those columns.
            conditions.add(last_uploaded.toString())
        }
        if(last_downloaded != null) {
            if(selection != "") {selection += " AND"}
            selection += " data_last_downloaded = ?"
            conditions.add(last_downloaded.toString())
        }
        if(last_feed_stamp != null) {
            if(selection != "") {selection += " AND"}
            selection += " last_feed_stamp = ?"
            conditions.add(last_feed_stamp.toString())
        }
        if(name != null) {
            if(selection != "") {selection += " AND"}
            selection += " name = ?"
            conditions.add(name.toString())
        }
        if(name_app_dts != null) {
            if(selection != "") {selection += " AND"}
            selection += " name_app_dts = ?"
            conditions.add(name_app_dts.toString())
        }
        if(name_ser_dts != null) {
            if(selection != "") {selection += " AND"}
            selection += " name_ser_dts = ?"
            conditions.add(name_ser_dts.toString())
        }
        if(power_save != null) {
            if(selection != "") {selection += " AND"}
            selection += " power_save = ?"
            conditions.add(power_save.toString())
        }
        if(power_app_dts != null) {
            if(selection != "") {selection += " AND"}
            selection += " power_save_app_dts = ?"
            conditions.add(power_app_dts.toString())
        }
        if(power_ser_dts != null) {
            if(selection != "") {selection += " AND"}
            selection += " power_save_ser_dts = ?"
            conditions.add(power_ser_dts.toString())
        }
        if(pf_status != null) {
            if(selection != "") {selection += " AND"}
            selection += " pf_status = ?"
            conditions.add(pf_status.toString())
        }
        if(pf_status_app_dts != null) {
            if(selection != "") {selection += " AND"}
            selection += " pf_status_app_dts = ?"
            conditions.add(pf_status_app_dts.toString())
        }
        if(pf_status_ser_dts != null) {
            if(selection != "") {selection += " AND"}
            selection += " pf_status_ser_dts = ?"
            conditions.add(pf_status_ser_dts.toString())
        }
        // Coordinates are matched exactly against Double.toString output, for example 27.5 binds
        // as "27.5". A value that was computed rather than copied from a stored row may not match.
        if(longitude != null) {
            if(selection != "") {selection += " AND"}
            selection += " longitude = ?"
            conditions.add(longitude.toString())
        }
        if(latitude != null) {
            if(selection != "") {selection += " AND"}
            selection += " latitude = ?"
            conditions.add(latitude.toString())
        }
        if(location_app_dts != null) {
            if(selection != "") {selection += " AND"}
            selection += " location_app_dts = ?"
            conditions.add(location_app_dts.toString())
        }
        if(location_ser_dts != null) {
            if(selection != "") {selection += " AND"}
            selection += " location_ser_dts = ?"
            conditions.add(location_ser_dts.toString())
        }
        if(battery != null) {
            if(selection != "") {selection += " AND"}
            selection += " battery = ?"
            conditions.add(battery.toString())
        }
        if(battery_app_dts != null) {
            if(selection != "") {selection += " AND"}
            selection += " battery_app_dts = ?"
            conditions.add(battery_app_dts.toString())
        }
        if(battery_ser_dts != null) {
            if(selection != "") {selection += " AND"}
            selection += " battery_ser_dts = ?"
            conditions.add(battery_ser_dts.toString())
        }
        if(version != null) {
            if(selection != "") {selection += " AND"}
            selection += " version = ?"
            conditions.add(version.toString())
        }
        if(version_app_dts != null) {
            if(selection != "") {selection += " AND"}
            selection += " version_app_dts = ?"
            conditions.add(version_app_dts.toString())
        }
        if(version_ser_dts != null) {
            if(selection != "") {selection += " AND"}
            selection += " version_ser_dts = ?"
            conditions.add(version_ser_dts.toString())
        }
        if(memory != null) {
            if(selection != "") {selection += " AND"}
            selection += " memory = ?"
            conditions.add(memory.toString())
        }
        if(memory_app_dts != null) {
            if(selection != "") {selection += " AND"}
            selection += " memory_app_dts = ?"
            conditions.add(memory_app_dts.toString())
        }
        if(memory_ser_dts != null) {
            if(selection != "") {selection += " AND"}
            selection += " memory_ser_dts = ?"
            conditions.add(memory_ser_dts.toString())
        }
        if(cell_num != null) {
            if(selection != "") {selection += " AND"}
            selection += " cell_number = ?"
            conditions.add(cell_num.toString())
        }
        if(cell_num_app_dts != null) {
            if(selection != "") {selection += " AND"}
            selection += " cell_number_app_dts = ?"
            conditions.add(cell_num_app_dts.toString())
        }
        if(cell_num_ser_dts != null) {
            if(selection != "") {selection += " AND"}
            selection += " cell_number_ser_dts = ?"
            conditions.add(cell_num_ser_dts.toString())
        }
        if(cell_data != null) {
            if(selection != "") {selection += " AND"}
            selection += " cell_data = ?"
            conditions.add(cell_data.toString())
        }
        if(cell_data_app_dts != null) {
            if(selection != "") {selection += " AND"}
            selection += " cell_data_app_dts = ?"
            conditions.add(cell_data_app_dts.toString())
        }
        if(cell_data_ser_dts != null) {
            if(selection != "") {selection += " AND"}
            selection += " cell_data_ser_dts = ?"
            conditions.add(cell_data_ser_dts.toString())
        }

        // When every argument is null, the selection is empty and the argument array has no
        // elements. The query then has no WHERE clause and returns every row, ordered by name.
        val c = this.db.query("rainmeters",projection,selection, conditions.toTypedArray(), null, null,
            "name ASC")
        // The caller owns the returned Cursor and must close it. The Cursor stays usable only
        // while db is open.
        return c
    }
}
