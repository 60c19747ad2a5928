/*
 * Manages stored weather-station readings by wrapping a table_data_entry and turning its
 * positional select, insert and delete calls into per-station operations. Each row is keyed by
 * station id, Entry_Type, Entry_Interval and an encoded integer datetime, and also carries a value
 * and a last_updated stamp. The write paths replace a row by deleting the matching key and then
 * inserting again. update_entry_for_interval rebuilds a coarse bucket from finer rows with a SUM,
 * MAX, MIN or AVG query. The read paths return raw cursors, year ranges, chart series padded to
 * one entry per interval step, and a nine-string summary for one bucket.
 */
package com.beltelin.weatherstation.data

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.util.Log

import com.beltelin.weatherstation.charts.ChartEntry
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.data.Entry

import java.util.Calendar

/**
 * Holds no state besides the wrapped table, so every method works directly against the database.
 * The caller must close any cursor that a select helper returns.
 */
class table_rainmeters_data_manage(db_: SQLiteDatabase) {

    /**
     * This is compared as a regular expression with matches, so an id is rejected only when it
     * equals the whole pattern: "APP_" fails isValidID while "APP_7" passes.
     */
    private val DEFAULT_APP_ID: String = "APP_"
    /**
     * In this class the ten select arguments are filled in this order: id, type, interval, exact
     * datetime, lower datetime limit, upper datetime limit, last_uploaded, an ordering flag, a row
     * limit and an aggregate method name.
     */
    val db: table_data_entry = table_data_entry( db_ )

    // an id equal to the default app id is not a real station
    public fun isValidID(id: String): Boolean
    {
        return !id.matches(Regex(DEFAULT_APP_ID))
    }

    /**
     * Gives the next coarser interval for aggregation. QUARTER_HOUR goes to HOUR and HOUR goes to
     * DAY, while both DAY and WEEK go to MONTH, so WEEK is never returned. MONTH, YEAR and any
     * other value, TICK included, all end at YEAR.
     */
    fun incInterval(interval: Entry_Interval) : Entry_Interval
    {
        if( interval == Entry_Interval.QUARTER_HOUR )
            return Entry_Interval.HOUR
        else if( interval == Entry_Interval.HOUR )
            return Entry_Interval.DAY
        else if( interval == Entry_Interval.DAY )
            return Entry_Interval.MONTH
        else if( interval == Entry_Interval.WEEK )
            return Entry_Interval.MONTH
        else if( interval == Entry_Interval.MONTH )
            return Entry_Interval.YEAR
        return Entry_Interval.YEAR
    }

    /**
     * This is an unconditional upsert. The select is used only for its row count, and an existing
     * row with the same id, type, interval and datetime is deleted before the insert, so the key
     * ends up holding a single row.
     */
    public fun insert_entry_for_interval(id: String, type: Entry_Type, interval: Entry_Interval, datetime: Long, last_updated: Long, value: Int )
    {
        if( !isValidID(id) ) return

        var cursor = db.select(id,type, interval ,datetime, null, null, null, null, null, null )

        if( cursor.count > 0 )
        {
            db.delete(id, type, interval, datetime, null, null )
            db.insert(id, type, interval, datetime, last_updated, value )
        } else
        {
            db.insert(id, type, interval ,datetime, last_updated, value )
        }
        cursor.close()
    }

    /**
     * This upsert respects last_updated, so incoming data that is older than what is stored does
     * not overwrite it. Only the first matching row is read, and it is replaced only when its
     * stamp is strictly smaller. A stored stamp of 100 is kept for an incoming 100 and replaced
     * for an incoming 101. When there is no match, the row is inserted. The CN, CU and CI log
     * lines mark compare, update and insert.
     */
    public fun insert_entry_for_interval_if_newer(id: String, type: Entry_Type, interval: Entry_Interval, datetime: Long, last_updated: Long, value: Int )
    {
        if( !isValidID(id) ) return

        var cursor = db.select(id, type, interval ,datetime, null, null, null, null, null, null )


        if( cursor.count > 0 )
        {
            cursor.moveToNext()
            var old_value = cursor.getLong( cursor.getColumnIndexOrThrow( "last_updated" ) )
            Log.i("DATA_SYNC_SERVICE_DAT","CN: "+id+":"+type+":"+interval+":"+datetime+":"+last_updated+":"+old_value+":"+value)
            if( old_value < last_updated )
            {
                db.delete(id, type, interval, datetime, null, null )
                db.insert(id, type, interval, datetime, last_updated, value )
                Log.i("DATA_SYNC_SERVICE_DAT","CU: "+id+":"+type+":"+interval+":"+datetime+":"+last_updated+":"+old_value+":"+value)
            }
        } else
        {
            db.insert(id, type, interval ,datetime, last_updated, value )
            Log.i("DATA_SYNC_SERVICE_DAT","CI: "+id+":"+type+":"+interval+":"+datetime+":"+last_updated+":"+value)
        }
        cursor.close()
    }

    /**
     * Recomputes one aggregate row from finer stored rows. get_calendar_interval supplies dts for
     * datetime and interval: dts[0] becomes the key of the written row, and dts[0] to dts[1] is
     * the range handed to the aggregate query. The branches below choose which rows to aggregate
     * and how. The result is then rounded to Int and written with the same delete-then-insert
     * pattern as insert_entry_for_interval.
     */
    public fun update_entry_for_interval(id: String, type: Entry_Type, interval: Entry_Interval, datetime: Long, last_updated: Long )
    {
        if( !isValidID(id) ) return

        var dts: Array<Long> = get_calendar_interval( datetime, interval, 1 )
        var dtm: Array<Double>

        // These defaults matter only for the final else branch, which aggregates RAIN rows at DAY
        // with SUM; every other branch overwrites row_interval.
        var row_interval: Entry_Interval = Entry_Interval.DAY
        var row_type: Entry_Type = type
        var method: String
        // Rain totals are built from the raw TICK rows, not from smaller rain buckets.
        if( type == Entry_Type.RAIN )
        {
            row_interval = Entry_Interval.TICK
            row_type = Entry_Type.RAIN
            method = "SUM"
        } else
        {
            // Highs come from the QUARTER_HOUR rows of the matching CURRENT type. WIND_SPEED keeps
            // its own type here, but its path below calls selectWindMax and does not use method or
            // row_type.
            if(     type == Entry_Type.HUMIDITY_HIGH ||
                    type == Entry_Type.TEMPERATURE_HIGH ||
                    type == Entry_Type.WIND_SPEED   )
            {
                row_interval = Entry_Interval.QUARTER_HOUR
                if( type == Entry_Type.HUMIDITY_HIGH )
                {
                    row_type = Entry_Type.HUMIDITY_CURRENT
                } else if( type == Entry_Type.TEMPERATURE_HIGH )
                {
                    row_type = Entry_Type.TEMPERATURE_CURRENT
                }
                method = "MAX"
            } else if(   type == Entry_Type.HUMIDITY_LOW ||
                            type == Entry_Type.TEMPERATURE_LOW      )
            {
                // Lows mirror the highs: they take the MIN over the QUARTER_HOUR rows of the
                // CURRENT type.
                row_interval = Entry_Interval.QUARTER_HOUR
                if( type == Entry_Type.HUMIDITY_LOW )
                {
                    row_type = Entry_Type.HUMIDITY_CURRENT
                } else if( type == Entry_Type.TEMPERATURE_LOW )
                {
                    row_type = Entry_Type.TEMPERATURE_CURRENT
                }
                method = "MIN"
            } else if(   type == Entry_Type.HUMIDITY_CURRENT ||
                type == Entry_Type.TEMPERATURE_CURRENT ||
                type == Entry_Type.WIND_DIRECTION      )
            {
                // Current values and wind direction are averaged over their own QUARTER_HOUR rows,
                // so a WIND_DIRECTION bucket written here is the numeric mean of the stored degree
                // values.
                row_interval = Entry_Interval.QUARTER_HOUR
                row_type = type
                method = "AVG"
            } else
            {
                row_type = Entry_Type.RAIN
                method = "SUM"
            }
        }

        // Wind speed writes two rows for the bucket: the peak speed, and the direction stored at
        // the moment of that peak. This path overwrites the WIND_DIRECTION row at dts[0], so
        // whichever of a WIND_SPEED or WIND_DIRECTION update runs last decides that row's value.
        if( type == Entry_Type.WIND_SPEED )
        {
            // dtm[0] is the peak speed and dtm[1] is the direction. Both are 0.0 when no nonzero
            // peak is found, and 0 is then written as a real value.
            dtm = selectWindMax( id, row_interval, dts )
            Log.i("DATA_SYNC_SERVICE_DAT","SU:"+id+":"+type+":"+interval+":"+row_interval+":"+dts[0]+":"+dts[1]+":"+dtm[0]+":"+dtm[1])

            var cursor: Cursor = db.select(id, type,interval,dts[0],null,null,null,null,null,null )
            if( cursor.count > 0 )
            {
                db.delete(id, type, interval, dts[0], null, null )
                db.insert(id, type, interval, dts[0],last_updated, Math.round( dtm[0] ).toInt() )
                Log.i("DATA_SYNC_SERVICE_DAT","OT:"+id+":"+type+":"+interval+":"+dts[0]+":"+dts[1]+":"+last_updated+":"+dtm[0])
            } else
            {
                db.insert(id, type, interval, dts[0], last_updated, Math.round( dtm[0] ).toInt())
            }
            cursor.close()

            var cursor1: Cursor = db.select(id, Entry_Type.WIND_DIRECTION,interval,dts[0],null,null,null,null,null,null )
            if( cursor1.count > 0 )
            {
                db.delete(id, Entry_Type.WIND_DIRECTION, interval, dts[0], null, null )
                db.insert(id, Entry_Type.WIND_DIRECTION, interval, dts[0],last_updated, Math.round( dtm[1] ).toInt() )
                Log.i("DATA_SYNC_SERVICE_DAT","OT:"+id+":"+Entry_Type.WIND_DIRECTION+":"+interval+":"+dts[0]+":"+dts[1]+":"+last_updated+":"+dtm[1])
            } else
            {
                db.insert(id, Entry_Type.WIND_DIRECTION, interval, dts[0], last_updated, Math.round( dtm[1] ).toInt())
            }
            cursor1.close()

        } else
        {
            // For RAIN, the SUM of the TICK values is scaled below before rounding, so a raw sum
            // of 49 becomes about 4.998 and is stored as 5. An empty range yields 0.0 from
            // getTotalFromCursor, and 0 is then stored.
            var dtm1: Double = selectSum( id, row_type, row_interval, dts, method )
            if( type == Entry_Type.RAIN )
            {
                // raw rain sum is scaled by a fixed factor
                dtm1 /= 9.804
            }
            Log.i("DATA_SYNC_SERVICE_DAT","SU:"+id+":"+type+":"+interval+":"+row_interval+":"+dts[0]+":"+dts[1]+":"+dtm1)

            var cursor: Cursor = db.select(id, type,interval,dts[0],null,null,null,null,null,null )
            if( cursor.count > 0 )
            {
                db.delete(id, type, interval, dts[0], null, null )
                db.insert(id, type, interval, dts[0],last_updated, Math.round( dtm1 ).toInt() )
            } else
            {
                db.insert(id, type, interval, dts[0], last_updated, Math.round( dtm1 ).toInt())
            }
            cursor.close()
        }
    }

    /**
     * Removes rows for one station, and a reserved id is ignored. type, interval and datetime are
     * passed straight to table_data_entry.delete in its first four filter slots.
     */
    public fun delete(id: String, type: Entry_Type?, interval: Entry_Interval?, datetime: Long?)
    {
        if( !isValidID(id) ) return
        db.delete( id, type, interval, datetime, null, null )
    }

    /**
     * Passes every filter as null to table_data_entry.delete. The flag must be true, or nothing is
     * sent.
     */
    public fun delete(areYouSure: Boolean)
    {
        if( areYouSure ) db.delete( null, null, null, null, null, null )
    }

    /**
     * Sends datetime in the sixth slot, the same slot that selectSum fills with the upper date
     * limit. It passes no id, so isValidID is not consulted.
     */
    public fun deleteBeforeDate( interval: Entry_Interval?, datetime: Long? )
    {
        db.delete( null, null, interval, null, null, datetime )
    }

    /**
     * Returns an open cursor for an exact key, and the caller must close it.
     */
    public fun select(id: String?, type: Entry_Type?, interval: Entry_Interval?, datetime: Long? ): Cursor
    {
        return db.select( id, type, interval, datetime, null, null, null, null, null, null )
    }

    /**
     * last_uploaded goes into the seventh slot, which the sync helpers below also use. The
     * fixed-type variants differ only in the type and interval they pin.
     */
    public fun select_after_last_uploaded(id: String?, type: Entry_Type?, interval: Entry_Interval?, last_uploaded: Long? ): Cursor
    {
        return db.select( id, type, interval, null, null, null, last_uploaded, null, null, null )
    }

    /**
     * Rain is read at TICK granularity, the raw rows that update_entry_for_interval sums. The four
     * helpers after it read QUARTER_HOUR rows.
     */
    public fun select_rain_after_last_uploaded( id: String?, last_uploaded: Long? ): Cursor
    {
        return db.select( id, Entry_Type.RAIN, Entry_Interval.TICK, null, null, null, last_uploaded, null, null, null )
    }

    public fun select_temp_after_last_uploaded( id: String?, last_uploaded: Long? ): Cursor
    {
        return db.select( id, Entry_Type.TEMPERATURE_CURRENT, Entry_Interval.QUARTER_HOUR, null, null, null, last_uploaded, null, null, null )
    }

    public fun select_humi_after_last_uploaded( id: String?, last_uploaded: Long? ): Cursor
    {
        return db.select( id, Entry_Type.HUMIDITY_CURRENT, Entry_Interval.QUARTER_HOUR, null, null, null, last_uploaded, null, null, null )
    }

    public fun select_wind_spd_after_last_uploaded( id: String?, last_uploaded: Long? ): Cursor
    {
        return db.select( id, Entry_Type.WIND_SPEED, Entry_Interval.QUARTER_HOUR, null, null, null, last_uploaded, null, null, null )
    }

    public fun select_wind_dir_after_last_uploaded( id: String?, last_uploaded: Long? ): Cursor
    {
        return db.select( id, Entry_Type.WIND_DIRECTION, Entry_Interval.QUARTER_HOUR, null, null, null, last_uploaded, null, null, null )
    }

    /**
     * Passes 1 in the row-limit slot and no ordering flag, then keeps the year of whatever row
     * comes back. Returns -1 when the table has no rows.
     */
    public fun select_min_year(): Int
    {
        var minimum_year: Int = -1
        var cursor: Cursor = db.select( null, null, null, null, null, null, null, null, 1, null )
        while( cursor.moveToNext() )
        {
            // extract the year digits from the stored datetime
            minimum_year = (cursor.getLong( cursor.getColumnIndexOrThrow( "datetime" ) ) / 10000000000 % 10000).toInt()
        }
        cursor.close()
        return minimum_year
    }

    /**
     * Runs the same query as select_min_year but with false in the ordering slot, as selectWindMax
     * does for its peak row. Returns -1 when the table is empty.
     */
    public fun select_max_year(): Int
    {
        var maximum_year: Int = -1
        var cursor: Cursor = db.select( null, null, null, null, null, null, null, false, 1, null )
        while( cursor.moveToNext() )
        {
            // Integer division by ten to the tenth drops the ten lowest digits, and % 10000 keeps
            // the four above them, so a datetime of 12345678901234 yields 1234.
            maximum_year = (cursor.getLong( cursor.getColumnIndexOrThrow( "datetime" ) ) / 10000000000 % 10000).toInt()
        }
        cursor.close()
        return maximum_year
    }

    /**
     * Reads one station's row under the default ordering with a limit of 1 and returns its
     * datetime, or -1 when the station has no rows. The id is not checked by isValidID.
     */
    public fun select_min_value_for_rainmeter( id: String ): Long
    {
        var minimum_datetime: Long = -1
        var cursor: Cursor = db.select( id, null, null, null, null, null, null, null, 1, null )
        while( cursor.moveToNext() )
        {
            minimum_datetime = cursor.getLong( cursor.getColumnIndexOrThrow( "datetime" ) )
        }
        return minimum_datetime
    }

    /**
     * Like select_min_value_for_rainmeter, but with the false ordering flag and with now() in the
     * upper-limit slot, so rows stamped after the current time are not considered. Returns -1 when
     * no row qualifies.
     */
    public fun select_max_value_for_rainmeter( id: String ): Long
    {
        var maximum_datetime: Long = -1
        var cursor: Cursor = db.select( id, null, null, null, null, now(), null, false, 1, null )
        if( cursor.count > 0 )
        {
            cursor.moveToNext()
            maximum_datetime = cursor.getLong( cursor.getColumnIndexOrThrow( "datetime" ) )
        }
        return maximum_datetime
    }

    /**
     * method is the aggregate name, for example "SUM", "MAX", "MIN" or "AVG". The result is read
     * back from the "value" column.
     */
    public fun selectSum( id: String?, type: Entry_Type?, interval: Entry_Interval?, date_limits: Array<Long>, method: String? ): Double
    {
        // date_limits must hold at least two elements: index 0 is the lower bound and index 1 the
        // upper bound. getTotalFromCursor closes the cursor.
        var cursor: Cursor  = db.select(id, type, interval, null, date_limits[0], date_limits[1], null, null, null, method )

        return getTotalFromCursor( cursor )
    }

    /**
     * Reads only the value column of the first row, which suits a single-row aggregate result, and
     * gives 0.0 for an empty cursor. The cursor is closed here, so callers must not use it
     * afterwards.
     */
    public fun getTotalFromCursor( cursor: Cursor ): Double
    {
        var total: Double = 0.0
        if( cursor.count > 0 )
        {
            cursor.moveToNext()
            total = cursor.getDouble( cursor.getColumnIndexOrThrow( "value" ) )
        }
        Log.i("DATA_SYNC_SERVICE_DAT","NT:"+cursor.count )
        cursor.close()
        return total
    }

    /**
     * Returns the peak speed and the direction at that peak as a two-element array, reading
     * QUARTER_HOUR WIND_SPEED rows in the date_limits range. A peak of 0.0, whether from no rows
     * or from a calm range, skips the direction lookup and yields 0.0 for both.
     */
    public fun selectWindMax( id: String?, interval: Entry_Interval?, date_limits: Array<Long> ): Array<Double>
    {
        var max: Double = 0.0
        var direction: Double = 0.0

        // false and 1 are the same ordering and limit slots that select_max_year uses. Here they
        // are passed to selectOrderValue, which returns the one row that selectWindMax treats as
        // the peak speed.
        var cursor: Cursor  = db.selectOrderValue(id, Entry_Type.WIND_SPEED, Entry_Interval.QUARTER_HOUR, null, date_limits[0], date_limits[1], null, false, 1, null )

        var datetime: Long = 0
        if( cursor.count > 0 )
        {
            cursor.moveToNext()
            max = cursor.getDouble( cursor.getColumnIndexOrThrow( "value" ) )
            datetime = cursor.getLong( cursor.getColumnIndexOrThrow( "datetime" ) )
        }
        Log.i("DATA_SYNC_SERVICE_DAT","NT:"+cursor.count )
        cursor.close()

        if( max != 0.0 )
        {
            // The direction must be stored at exactly the peak row's datetime. If none is,
            // direction stays 0.0 even though a speed was found.
            var cursor1: Cursor  = db.select(id, Entry_Type.WIND_DIRECTION, Entry_Interval.QUARTER_HOUR, datetime, null, null, null, false, 1, null )

            if( cursor1.count > 0 )
            {
                cursor1.moveToNext()
                direction = cursor1.getDouble( cursor1.getColumnIndexOrThrow( "value" ) )
            }
            cursor1.close()
            return arrayOf(max,direction)
        }
        return arrayOf(0.0,0.0)
    }

    /**
     * Returns the minimum year, the maximum year and the inclusive count of years between them.
     * Equal years give a count of 1, and an empty table gives -1, -1 and 0.
     */
    public fun getYearRange(): Array<Int>
    {
        var min_y: Int = select_min_year()
        var max_y: Int = select_max_year()

        var diff: Int = 0
        if( min_y != -1 )
        {
            diff = (max_y - min_y) + 1
        }
        return arrayOf( min_y, max_y, diff )
    }

    /**
     * Chooses which stored series back a chart. For HOUR and QUARTER_HOUR, high and low requests
     * are served from the CURRENT series. For coarser intervals, HIGH is always the primary series
     * and LOW the secondary, whichever one was asked for. Wind speed and direction are always
     * paired, and any other type is charted alone.
     */
    public fun select_and_fill(
        id: String,
        type: Entry_Type,
        interval: Entry_Interval,
        datetime_l: Long,
        datetime_h: Long,
        ): Array<ChartEntry>
    {
        if( type == Entry_Type.TEMPERATURE_HIGH || type == Entry_Type.TEMPERATURE_LOW )
        {
            if( interval == Entry_Interval.HOUR || interval == Entry_Interval.QUARTER_HOUR )
            {
                return select_and_fill( id, Entry_Type.TEMPERATURE_CURRENT, null, interval, datetime_l, datetime_h )
            }
            return select_and_fill( id, Entry_Type.TEMPERATURE_HIGH, Entry_Type.TEMPERATURE_LOW, interval, datetime_l, datetime_h )
        } else if( type == Entry_Type.HUMIDITY_HIGH || type == Entry_Type.HUMIDITY_LOW )
        {
            if( interval == Entry_Interval.HOUR || interval == Entry_Interval.QUARTER_HOUR )
            {
                return select_and_fill( id, Entry_Type.HUMIDITY_CURRENT, null, interval, datetime_l, datetime_h )
            }
            return select_and_fill( id, Entry_Type.HUMIDITY_HIGH, Entry_Type.HUMIDITY_LOW, interval, datetime_l, datetime_h )
        } else if( type == Entry_Type.WIND_SPEED || type == Entry_Type.WIND_DIRECTION )
        {
            return select_and_fill( id, Entry_Type.WIND_SPEED, Entry_Type.WIND_DIRECTION, interval, datetime_l, datetime_h )
        } else
        {
            return select_and_fill( id, type, null, interval, datetime_l, datetime_h )
        }
    }

    /**
     * Builds a gap-free series in which type_1 rows supply each entry's first value and type_2
     * rows, when given, its second. The loop walks from datetime_l in interval steps up to and
     * including datetime_h. At each step it takes the entry whose datetimestamp equals the step,
     * or else adds an empty ChartEntry with only its interval and timestamp set. Matching is
     * exact, so datetime_l must sit on the same step grid as the stored datetimes.
     */
    public fun select_and_fill(
            id: String,
            type_1: Entry_Type,
            type_2: Entry_Type?,
            interval: Entry_Interval,
            datetime_l: Long,
            datetime_h: Long
    ): Array<ChartEntry>
    {
        var result_a: MutableList<ChartEntry>

        // int_to_calendar and calendar_to_int convert between the stored integer datetime and a
        // Calendar, so each step is compared in the stored encoding.
        var _calendar: Calendar = int_to_calendar( datetime_l )

        var cursor_1: Cursor
        cursor_1 = db.select( id, type_1, interval, null, datetime_l, datetime_h, null, null, null, null )

        var cursor_2: Cursor? = null
        if( type_2 != null )
        {
            cursor_2 = db.select( id, type_2, interval, null, datetime_l, datetime_h, null, null, null, null )
        }

        var list: MutableList<ChartEntry> = cursor_to_dataElement( cursor_1, cursor_2, interval )
        cursor_1.close()
        cursor_2?.close()
        result_a = mutableListOf<ChartEntry>()
        // one entry per interval step, empty where no row exists
        while( calendar_to_int(_calendar) <= datetime_h )
        {
            var d: Long = calendar_to_int(_calendar)
            var found: Boolean = false
            // This is a linear search at every step, so the cost grows with steps times rows. For
            // 24 hourly steps and 20 rows on distinct steps, the result still has 24 entries, 4 of
            // them empty.
            for (i in list.indices) {
                if( list[i].datetimestamp == d )
                {
                    result_a.add( list[i] )
                    found = true
                    break
                }
            }
            if( !found )
            {
                var ce: ChartEntry = ChartEntry()
                ce.setInterval( interval )
                ce.setTimestamp( d )
                result_a.add( ce )
            }
            // inc_calendar_interval must move the calendar forward, or this loop never ends.
            _calendar = inc_calendar_interval( _calendar, interval, 1 )
        }
        return result_a.toTypedArray()
    }

    /**
     * Produces nine display strings for one bucket in a fixed order that callers index into: rain,
     * then temperature current, low and high, then humidity current, low and high, then wind speed
     * and wind direction. A missing row becomes "--". Values are read as Int, and wind direction
     * is turned into a compass point.
     */
    public fun select_summary_set( id: String, interval: Entry_Interval, datetime: Long ): MutableList<String>
    {
        var result: MutableList<String> = mutableListOf<String>()

        var _calendar: Calendar = int_to_calendar( datetime )

        // The datetime is moved to the start of its bucket because each lookup below matches
        // datetime exactly. Seconds and minutes are always cleared, while HOUR and any interval
        // not listed keep the hour.
        _calendar.set(Calendar.SECOND, 0 )
        _calendar.set(Calendar.MINUTE, 0 )
        if( interval == Entry_Interval.DAY )
        {
            _calendar.set(Calendar.HOUR_OF_DAY, 0)
        } else if( interval == Entry_Interval.WEEK )
        {
            // Week alignment is delegated to set_zero_week.
            _calendar = set_zero_week( _calendar )
        } else if( interval == Entry_Interval.MONTH )
        {
            _calendar.set(Calendar.HOUR_OF_DAY, 0)
            _calendar.set(Calendar.DAY_OF_MONTH, 1)
        } else if( interval == Entry_Interval.YEAR )
        {
            _calendar.set(Calendar.HOUR_OF_DAY, 0)
            _calendar.set(Calendar.DAY_OF_MONTH, 1)
            _calendar.set(Calendar.MONTH, Calendar.JANUARY)
        }
        var dts: Long = calendar_to_int( _calendar )

        // Each lookup uses interval and the aligned datetime as an exact key, so it finds only
        // rows written for that same bucket.
        var cursor_1 = db.select(id, Entry_Type.RAIN, interval, dts, null, null, null, null, null, null )
        var cursor_2 = db.select(id, Entry_Type.TEMPERATURE_CURRENT, interval, dts, null, null, null, null, null, null )
        var cursor_3 = db.select(id, Entry_Type.TEMPERATURE_LOW, interval, dts, null, null, null, null, null, null )
        var cursor_4 = db.select(id, Entry_Type.TEMPERATURE_HIGH, interval, dts, null, null, null, null, null, null )
        var cursor_5 = db.select(id, Entry_Type.HUMIDITY_CURRENT, interval, dts, null, null, null, null, null, null )
        var cursor_6 = db.select(id, Entry_Type.HUMIDITY_LOW, interval, dts, null, null, null, null, null, null )
        var cursor_7 = db.select(id, Entry_Type.HUMIDITY_HIGH, interval, dts, null, null, null, null, null, null )
        var cursor_8 = db.select(id, Entry_Type.WIND_SPEED, interval, dts, null, null, null, null, null, null )
        var cursor_9 = db.select(id, Entry_Type.WIND_DIRECTION, interval, dts, null, null, null, null, null, null )

        var s: String
        if( cursor_1.count > 0 )
        {
            cursor_1.moveToNext()
            s = cursor_1.getInt( cursor_1.getColumnIndexOrThrow( "value" ) ).toString()
        } else s = "--"
        result.add( s )
        if( cursor_2.count > 0 )
        {
            cursor_2.moveToNext()
            s = cursor_2.getInt( cursor_2.getColumnIndexOrThrow( "value" ) ).toString()
        } else s = "--"
        result.add( s )
        if( cursor_3.count > 0 )
        {
            cursor_3.moveToNext()
            s = cursor_3.getInt( cursor_3.getColumnIndexOrThrow( "value" ) ).toString()
        } else s = "--"
        result.add( s )
        if( cursor_4.count > 0 )
        {
            cursor_4.moveToNext()
            s = cursor_4.getInt( cursor_4.getColumnIndexOrThrow( "value" ) ).toString()
        } else s = "--"
        result.add( s )
        if( cursor_5.count > 0 )
        {
            cursor_5.moveToNext()
            s = cursor_5.getInt( cursor_5.getColumnIndexOrThrow( "value" ) ).toString()
        } else s = "--"
        result.add( s )
        if( cursor_6.count > 0 )
        {
            cursor_6.moveToNext()
            s = cursor_6.getInt( cursor_6.getColumnIndexOrThrow( "value" ) ).toString()
        } else s = "--"
        result.add( s )
        if( cursor_7.count > 0 )
        {
            cursor_7.moveToNext()
            s = cursor_7.getInt( cursor_7.getColumnIndexOrThrow( "value" ) ).toString()
        } else s = "--"
        result.add( s )
        if( cursor_8.count > 0 )
        {
            cursor_8.moveToNext()
            s = cursor_8.getInt( cursor_8.getColumnIndexOrThrow( "value" ) ).toString()
        } else s = "--"
        result.add( s )
        if( cursor_9.count > 0 )
        {
            cursor_9.moveToNext()
            val direction: Int = cursor_9.getInt( cursor_9.getColumnIndexOrThrow( "value" ) )
            s = getDirection( direction )
        } else s = "--"
        result.add( s )
        // All nine cursors stay open until every value has been read, and they are closed together
        // here.
        cursor_1.close()
        cursor_2.close()
        cursor_3.close()
        cursor_4.close()
        cursor_5.close()
        cursor_6.close()
        cursor_7.close()
        cursor_8.close()
        cursor_9.close()

        return result
    }

    /**
     * Merges two series by datetime. The additional cursor is read in full first. Then, for each
     * main row, the whole additional list is scanned, and because the scan never stops early, the
     * last match wins. Main rows with no partner get 0 as their second value, and additional rows
     * with no main row are dropped. Both cursors are consumed from their current position, and the
     * caller closes them.
     */
    public fun cursor_to_dataElement( cursor: Cursor, additional: Cursor?, interval: Entry_Interval ): MutableList<ChartEntry>
    {
        var dataElements: MutableList<ChartEntry> = mutableListOf<ChartEntry>()
        var dataElements_h: MutableList<ChartEntry> = mutableListOf<ChartEntry>()

        if( additional != null )
        {
            dataElements_h = cursor_to_dataElementSingle( additional, interval )
        }

        while( cursor.moveToNext() )
        {
            var section_value: Int = cursor.getInt( cursor.getColumnIndexOrThrow( "value" ) )
            var datetime: Long = cursor.getLong( cursor.getColumnIndexOrThrow( "datetime" ) )
            var additional_value: Int = 0
            Log.i("CHART_DATA","OTHE: "+section_value+":"+datetime)

            for (i2 in dataElements_h.indices) {
                if( dataElements_h[i2].datetimestamp == datetime )
                {
                    additional_value = dataElements_h[i2].values[0]
                }
            }
            var dataE: ChartEntry = ChartEntry()
            dataE.setInterval( interval )
            dataE.setValue( section_value, additional_value )
            dataE.setTimestamp( datetime )
            dataElements.add( dataE )
        }
        return dataElements
    }

    /**
     * Turns every remaining row into a ChartEntry with 0 as its second value and leaves the cursor
     * open for the caller.
     */
    public fun cursor_to_dataElementSingle( cursor: Cursor, interval: Entry_Interval ): MutableList<ChartEntry>
    {
        var dataElements: MutableList<ChartEntry> = mutableListOf<ChartEntry>()

        while( cursor.moveToNext() )
        {
            var section_value: Int = cursor.getInt( cursor.getColumnIndexOrThrow( "value" ) )
            var datetime: Long = cursor.getLong( cursor.getColumnIndexOrThrow( "datetime" ) )
            Log.i("CHART_DATA","SING: "+section_value+":"+datetime)
            var dataE: ChartEntry = ChartEntry()
            dataE.setInterval( interval )
            dataE.setValue( section_value, 0 )
            dataE.setTimestamp( datetime )
            dataElements.add( dataE )
        }
        return dataElements
    }

    /**
     * The x value is the list position, not the timestamp, so bar i is the i-th element; every
     * display value takes the same branch.
     */
    public fun dataElement_to_BarEntry( data: MutableList<dataElement>, display: Entry_Display ): MutableList<BarEntry>
    {
        var de: MutableList<BarEntry> = mutableListOf<BarEntry>()
        when( display )
        {
            else -> {
                for (i in 0..data.size - 1)
                {
                    de.add(BarEntry(i.toFloat(), data[i].value, data[i].label))
                }
            }
        }
        return de
    }

    /**
     * The list holds BarEntry objects, which fit because BarEntry extends Entry in MPAndroidChart.
     * x is again the list position.
     */
    public fun dataElement_to_Entry( data: MutableList<dataElement> ): MutableList<Entry>
    {
        var de: MutableList<Entry> = mutableListOf<Entry>()
        when( Entry_Display.HOURLY )
        {
            else -> {
                for (i in 0..data.size - 1)
                {
                    de.add(BarEntry(i.toFloat(), data[i].value, data[i].label))
                }
            }
        }
        return de
    }

    /**
     * Maps a display choice to the interval whose rows feed it, and any value not listed falls
     * back to DAY.
     */
    public fun display_interval_date_interval( data: Entry_Display ): Entry_Interval
    {
        if(      data == Entry_Display.HOURLY    ) return Entry_Interval.HOUR
        else if( data == Entry_Display.DAILY     ) return Entry_Interval.DAY
        else if( data == Entry_Display.WEEKLY    ) return Entry_Interval.WEEK
        else if( data == Entry_Display.MONTHLY   ) return Entry_Interval.MONTH
        else if( data == Entry_Display.MONTHLY   ) return Entry_Interval.MONTH
        else if( data == Entry_Display.YEARLY    ) return Entry_Interval.YEAR
        return Entry_Interval.DAY
    }

    // maps degrees to a 16-point compass direction
    public fun getDirection( dir: Int ): String
    {
        // The sectors are 22.5 degrees wide and centred on each point, with N spanning the wrap at
        // 360. Values at or below 11.25, negatives included, and values above 348.75 all give N.
        // For example, 40 gives NE and 100 gives E.
        var d: Double = dir.toDouble()
        var direction: String = "--"
        direction = if( d <= 11.25 || d > 348.75 ) "N"
        else if ( d > 11.25 && d <= 33.75 ) "NNE"
        else if ( d > 33.75 && d <= 56.25 ) "NE"
        else if ( d > 56.25 && d <= 78.75 ) "ENE"
        else if ( d > 78.75 && d <= 101.25 ) "E"
        else if ( d > 101.25 && d <= 123.75 ) "ESE"
        else if ( d > 123.75 && d <= 146.25 ) "SE"
        else if ( d > 146.25 && d <= 168.75 ) "SSE"
        else if ( d > 168.75 && d <= 191.25 ) "S"
        else if ( d > 191.25 && d <= 213.75 ) "SSW"
        else if ( d > 213.75 && d <= 236.25 ) "SW"
        else if ( d > 236.25 && d <= 258.75 ) "WSW"
        else if ( d > 258.75 && d <= 281.25 ) "W"
        else if ( d > 281.25 && d <= 303.75 ) "WNW"
        else if ( d > 303.75 && d <= 326.25 ) "NW"
        else if ( d > 326.25 && d <= 348.75 ) "NNW"
        else "--"

        return direction
    }
}
