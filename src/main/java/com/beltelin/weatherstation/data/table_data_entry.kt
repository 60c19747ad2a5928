/*
 * Reads and writes rows of the data_entries table that WeatherStationDbHelper.onCreate creates,
 * using an SQLiteDatabase handed in by the caller. insert adds one row, and update rewrites value
 * on rows that match every key column. delete, select and selectOrderValue build a WHERE clause
 * from whichever filters are non-null, adding each ? together with its string argument in the same
 * order. Entry_Type and Entry_Interval are stored and matched through toString, so writers and
 * readers agree only while that text stays unchanged.
 */
package com.beltelin.weatherstation.data

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.provider.BaseColumns
import android.util.Log

/**
 * Never opens or closes db; the caller decides its lifetime, and every Cursor returned here reads
 * from it.
 */
class table_data_entry(db_:SQLiteDatabase){

    private val db: SQLiteDatabase = db_

    /**
     * The Int value goes into a DECIMAL(6,2) column, which has NUMERIC affinity, so it is kept as
     * an integer. The row id that db.insert returns, -1 on failure, is discarded.
     */
    fun insert(id:String, type: Entry_Type, interval:Entry_Interval ,datetime:Long, last_updated:Long, value: Int){
        val values = ContentValues().apply {
            put("id", id)
            put("type", type.toString())
            put("interval", interval.toString())
            put("datetime", datetime)
            put("last_updated", last_updated)
            put("value", value)
        }

        // Insert the new row, returning the primary key value of the new row
        db.insert("data_entries", null, values)
    }

    /**
     * Only value changes; the other five arguments select the rows. All five must equal the stored
     * values exactly, so a row with a different last_updated is left alone, zero matches change
     * nothing, and every duplicate changes.
     */
    fun update(id:String, type: Entry_Type, interval:Entry_Interval, datetime:Long, last_updated:Long, value: Int){

        val values = ContentValues().apply {
            put("value", value)
        }

        val selection = "id = ?" +
                " AND type = ?"+
                " AND interval = ?"+
                " AND datetime = ?"+
                " AND last_updated = ?"
        // Numbers are bound as text, but datetime and last_updated have INTEGER affinity, so
        // SQLite converts "100" to 100 before comparing.
        val selectionArgs = arrayOf(id, type.toString(), interval.toString(), datetime.toString(), last_updated.toString())

        db.update(
            "data_entries",
            values,
            selection,
            selectionArgs)
    }

    /**
     * Each non-null argument adds one AND term. Example: id "a" and before_datetime_ 100 give "id
     * = ? AND datetime <= ?" with args ["a", "100"]. If every argument is null the clause stays
     * empty and the whole table is deleted.
     */
    fun delete(id:String?,type_:Entry_Type?,interval_:Entry_Interval?,datetime_:Long?,last_updated_:Long?, before_datetime_:Long?){

        var where_string:String=""
        var args_list:MutableList<String> = mutableListOf()

        if(id != null){
            where_string += "id = ?"
            args_list.add(id)
        }

        if(type_ != null){
            if(where_string!="") {where_string += " AND"}
            where_string += " type = ?"
            args_list.add(type_.toString())
        }

        if(interval_ != null){
            if(where_string!="") {where_string += " AND"}
            where_string += " interval = ?"
            args_list.add(interval_.toString())
        }
        if(datetime_ != null){
            if(where_string!="") {where_string += " AND"}
            where_string += " datetime = ?"
            args_list.add(datetime_.toString())
        }
        if(last_updated_ != null){
            if(where_string!="") {where_string += " AND"}
            where_string += " last_updated = ?"
            args_list.add(last_updated_.toString())
        }
        if(before_datetime_ != null){
            if(where_string!="") {where_string += " AND"}
            // Unlike select, datetime_ and before_datetime_ both apply here when both are given.
            where_string += " datetime <= ?"
            args_list.add(before_datetime_.toString())
        }

        val deleted = db.delete("data_entries", where_string, args_list.toTypedArray())
        Log.i("DATA_SYNC_SERVICE_DAT", deleted.toString())
    }

    /**
     * With select_ null, the cursor holds full rows. Otherwise it holds one row with a single
     * aggregate column aliased value, so callers read value the same way in both modes.
     */
    fun select(id:String?,type_:Entry_Type?,interval_:Entry_Interval?,datetime_:Long?, after_datetime_:Long?, before_datetime_:Long?,after_last_update_:Long?, sort_order_:Boolean?, limit_:Int?,select_:String?): Cursor {
        Log.i("CHART_DATA", "$type_:$interval_:$datetime_:$after_datetime_:$before_datetime_:$after_last_update_:$sort_order_:$limit_:$select_" )
        val projection = if(select_==null){arrayOf(
            BaseColumns._ID,
            "id",
            "type",
            "interval",
            "datetime",
            "last_updated",
            "value"
            )

        }
        else{
            // Matching is case-sensitive, and any other text falls to SUM: "avg" yields a sum, not
            // an average.
            when(select_){
                "AVG" -> arrayOf("AVG(value) as value")
                "MAX" -> arrayOf("MAX(value) as value")
                "MIN" -> arrayOf("MIN(value) as value")
                "COUNT" -> arrayOf("COUNT(value) as value")
                else -> arrayOf("SUM(value) as value")
            }
        }

        var where_string:String=""
        var args_list:MutableList<String> = mutableListOf()

        if(id != null){
            where_string += "id = ?"
            args_list.add(id)
        }

        if(type_ != null){
            if(where_string!="") {where_string += " AND"}
            where_string += " type = ?"
            args_list.add(type_.toString())
        }

        if(interval_ != null){
            if(where_string!="") {where_string += " AND"}
            where_string += " interval = ?"
            args_list.add(interval_.toString())
        }
        // Datetime could be equal or between and before or after
        if(datetime_ != null){
            // An exact datetime_ wins, and the bounds are then ignored. Both bounds are inclusive:
            // after 100 and before 200 give "datetime <= ? AND datetime >= ?" with args ["200",
            // "100"], which keeps rows 100 through 200.
            if(where_string!="") {where_string += " AND"}
            where_string += " datetime = ?"
            args_list.add(datetime_.toString())
        }
        else{
            if( before_datetime_ != null ){
                if(where_string!="") {where_string += " AND"}
                where_string += " datetime <= ?"
                args_list.add(before_datetime_.toString())
            }

            if( after_datetime_ != null){
                if(where_string!="") {where_string += " AND"}
                where_string += " datetime >= ?"
                args_list.add(after_datetime_.toString())
            }
        }

        if(after_last_update_ != null){
            if(where_string!="") {where_string += " AND"}
            // Strictly greater, unlike the inclusive datetime bounds, so a row stamped exactly at
            // after_last_update_ is skipped.
            where_string += " last_updated > ?"
            args_list.add(after_last_update_.toString())
        }

        // Null and true both mean ascending; only false reverses the order.
        val sortOrder = if(sort_order_==null ||sort_order_==true){
            "datetime ASC"
        }
        else{
            "datetime DESC"
        }

        // LIMIT is appended to the order-by clause
        val order_set = if(limit_== null){ sortOrder }
                        else{ "$sortOrder LIMIT $limit_" }

        // limit_ is an Int, so only a number reaches the LIMIT text. A limit of 0 returns no rows,
        // and SQLite treats a negative limit as no limit. The caller must close the returned
        // cursor.
        val cursor = db.query(
            "data_entries",
            projection,
            where_string,
            args_list.toTypedArray(),
            null,
            null,
            order_set)


        return cursor
    }

    /**
     * Uses the same filters and projection as select but orders by value, so sort_order_ false
     * with limit_ 3 gives the three highest values. Unlike select, it logs nothing.
     */
    fun selectOrderValue(id:String?,type_:Entry_Type?,interval_:Entry_Interval?,datetime_:Long?, after_datetime_:Long?, before_datetime_:Long?,after_last_update_:Long?, sort_order_:Boolean?, limit_:Int?,select_:String?): Cursor {

        val projection = if(select_==null){arrayOf(
            BaseColumns._ID,
            "id",
            "type",
            "interval",
            "datetime",
            "last_updated",
            "value"
            )

        }
        else{
            when(select_){
                "AVG" -> arrayOf("AVG(value) as value")
                "MAX" -> arrayOf("MAX(value) as value")
                "MIN" -> arrayOf("MIN(value) as value")
                "COUNT" -> arrayOf("COUNT(value) as value")
                else -> arrayOf("SUM(value) as value")
            }
        }

        var where_string:String=""
        var args_list:MutableList<String> = mutableListOf()

        if(id != null){
            where_string += "id = ?"
            args_list.add(id)
        }

        if(type_ != null){
            if(where_string!="") {where_string += " AND"}
            where_string += " type = ?"
            args_list.add(type_.toString())
        }

        if(interval_ != null){
            if(where_string!="") {where_string += " AND"}
            where_string += " interval = ?"
            args_list.add(interval_.toString())
        }
        // Datetime could be equal or between and before or after
        if(datetime_ != null){
            if(where_string!="") {where_string += " AND"}
            where_string += " datetime = ?"
            args_list.add(datetime_.toString())
        }
        else{
            if( before_datetime_ != null ){
                if(where_string!="") {where_string += " AND"}
                where_string += " datetime <= ?"
                args_list.add(before_datetime_.toString())
            }

            if( after_datetime_ != null){
                if(where_string!="") {where_string += " AND"}
                where_string += " datetime >= ?"
                args_list.add(after_datetime_.toString())
            }
        }

        if(after_last_update_ != null){
            if(where_string!="") {where_string += " AND"}
            where_string += " last_updated > ?"
            args_list.add(after_last_update_.toString())
        }

        val sortOrder = if(sort_order_==null ||sort_order_==true){
            "value ASC"
        }
        else{
            "value DESC"
        }

        // LIMIT is appended to the order-by clause
        val order_set = if(limit_== null){ sortOrder }
        else{ "$sortOrder LIMIT $limit_" }

        val cursor = db.query(
            "data_entries",
            projection,
            where_string,
            args_list.toTypedArray(),
            null,
            null,
            order_set)

        return cursor
    }
}
