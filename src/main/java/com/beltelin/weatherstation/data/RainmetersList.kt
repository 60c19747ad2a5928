/*
 * Keeps an in-memory list of rain meters loaded from the meters table, leaving out rows whose
 * pf_status matches DE as a whole string. It tracks the meter the user selected and the meter that
 * is connected by their positions in that list, and after each register or delete it reloads and
 * finds both again by id. The select_ methods validate a selected date and time, and select_date
 * passes it to registered DateTimeChangeListener objects. While start_status is on, tickRain adds
 * rain into 24 hourly slots for the connected date. saveRain writes the non-empty slots as hourly
 * RAIN entries for the connected meter, and setConnectedDate calls it and then clears the slots.
 */
package com.beltelin.weatherstation.data

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.util.Log

import androidx.preference.PreferenceManager

import com.beltelin.weatherstation.events.DateTimeChangeListener
import com.beltelin.weatherstation.main.MainActivity

import java.util.ArrayList
import java.util.Calendar
import kotlin.math.ceil

class RainmetersList(db: SQLiteDatabase, activity: MainActivity) {
    val db_r: table_rainmeters_manage = table_rainmeters_manage(db)
    val db_e: table_rainmeters_data_manage = table_rainmeters_data_manage(db)
    /**
     * Holds only meters not marked DE, in the order the rows come back. PopulateRainmeterList
     * rebuilds it whole, so positions kept elsewhere can shift after a reload.
     */
    var rainmeter_list:Array<Rainmeter> = arrayOf()
    /**
     * A position in rainmeter_list, not an id; out-of-range values make get_selected_rainmeter
     * return null.
     */
    var selectedRainmeter: Int = 0
    var selectedYear: Int = 2020
    var selectedMonth: Int = 1
    var selectedDay: Int = 1
    var selectedHour: Int = 0
    var selectedMinute: Int = 0
    var selectedInterval: Entry_Interval = Entry_Interval.DAY
    var selectedType: Entry_Type = Entry_Type.RAIN
    /**
     * A position in rainmeter_list. connectedStatus becomes true only through
     * set_connected_rainmeter and is not set back to false anywhere in this class.
     */
    var connectedRainmeter = 0
    var connectedStatus = false
    /**
     * Gates both tickRain and saveRain; only setStartStatus changes it.
     */
    var start_status: Boolean = false
    var connectedHour: Int = 0
    var connectedYear: Int = 2020
    var connectedMonth: Int = 1
    var connectedDay: Int = 1
    /**
     * One slot for each hour index 0 to 23 of the connected date. tickRain adds to the slots,
     * saveRain reads them and setConnectedDate zeroes them.
     */
    var collectedRain: Array<Double> = arrayOf(0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,
        0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0)
    /**
     * populateSaveState resets these to today with format 0 after every list reload; saveStateHour
     * is not touched there.
     */
    var saveStateDay: Int = 1
    var saveStateMonth: Int = 1
    var saveStateYear: Int = 2020
    var saveStateHour: Int = 0
    var saveStateFormat: Int = 0
    var longitude: Double = 0.0
    var latitude: Double = 0.0
    /**
     * Kept newest first, because additions are inserted at index 0.
     */
    protected var listenerList = ArrayList<DateTimeChangeListener>()
    var main_activity: MainActivity

    /**
     * The list loads before main_activity is assigned, which works because loading does not use
     * it. The list is still empty at that point, so no selected or connected id is carried over.
     */
    init {
        PopulateRainmeterList()
        main_activity = activity
        initDatetime()
    }

    fun initDatetime() {
        val cal = Calendar.getInstance()
        selectedYear = cal.get(Calendar.YEAR)
        // Calendar.MONTH is zero-based, so 1 is added to give 1 to 12, the range that select_month
        // and getDatetime use.
        selectedMonth = cal.get(Calendar.MONTH)+1
        selectedDay = cal.get(Calendar.DAY_OF_MONTH)
        selectedHour = cal.get(Calendar.HOUR_OF_DAY)
        selectedMinute = cal.get(Calendar.MINUTE)
    }

    fun getDatetime(): Long {
        // Packs the selection as decimal digits yyyyMMddHHmm00, with the seconds always 00; for
        // example 2024, 3, 5, 14:30 gives 20240305143000. The Long literal on the year makes the
        // sum a Long, and the other terms fit within Int.
        return selectedYear * 10000000000+selectedMonth * 100000000+selectedDay * 1000000+selectedHour * 10000+selectedMinute * 100
    }

    fun PopulateRainmeterList() {
        val dbCursor: Cursor = db_r.select(
            null,
            null, null, null,
            null, null, null, null,
            null, null, null, null, null,
            null, null, null, null, null,
            null, null, null, null, null,
            null, null, null, null, null,
            null, null, null, null, null)
        // The first pass only counts rows not marked DE, so the array can be sized exactly. After
        // moveToFirst, the second pass fills it in the same order.
        var rainmeter_count:Int = 0
        while (dbCursor.moveToNext())  {
            val pf_status = dbCursor.getString(dbCursor.getColumnIndexOrThrow("pf_status"))
            if(!(pf_status.matches("DE".toRegex())))
                rainmeter_count++
        }
        // selectedRainmeter and connectedRainmeter are positions, so the rebuilt array finds both
        // meters again by id; the connected one keeps the connection that only the USB link knows.
        val selectedId = get_selected_rainmeter()?.id
        val connected = get_connected_rainmeter()
        // Built only after the selected and connected meters are read, because those reads go
        // through the old array.
        rainmeter_list = Array(rainmeter_count) { Rainmeter() }
        rainmeter_count = 0
        dbCursor.moveToFirst()
        while (!dbCursor.isAfterLast) {
            val pf_status = dbCursor.getString(dbCursor.getColumnIndexOrThrow("pf_status"))
            if(!(pf_status.matches("DE".toRegex()))) {
                val id = dbCursor.getString(dbCursor.getColumnIndexOrThrow("id"))
                val name = dbCursor.getString(dbCursor.getColumnIndexOrThrow("name"))
                val version = dbCursor.getString(dbCursor.getColumnIndexOrThrow("version"))
                val rain_last_uploaded = dbCursor.getLong(dbCursor.getColumnIndexOrThrow("data_last_uploaded"))
                val rain_last_downloaded = dbCursor.getLong(dbCursor.getColumnIndexOrThrow("data_last_downloaded"))
                val battery_life = dbCursor.getInt(dbCursor.getColumnIndexOrThrow("battery"))
                val memory_used = dbCursor.getInt(dbCursor.getColumnIndexOrThrow("memory"))
                val cell_number =dbCursor.getString(dbCursor.getColumnIndexOrThrow("cell_number"))
                val cell_data_connected = dbCursor.getInt(dbCursor.getColumnIndexOrThrow("cell_data"))
                val longitude = dbCursor.getDouble(dbCursor.getColumnIndexOrThrow("longitude"))
                val latitude = dbCursor.getDouble(dbCursor.getColumnIndexOrThrow("latitude"))
                rainmeter_list[rainmeter_count] = Rainmeter(id, name, db_r, db_e)
                rainmeter_list[rainmeter_count].set_version(version)
                // Each meter starts with the default connection; only the meter matching the
                // connected id gets its earlier connection back below.
                rainmeter_list[rainmeter_count].set_connection(DEFAULT_CONNECTED_STATUS)
                rainmeter_list[rainmeter_count].set_battery_life(battery_life)
                rainmeter_list[rainmeter_count].init_memory_used(memory_used)
                rainmeter_list[rainmeter_count].set_status(pf_status)
                rainmeter_list[rainmeter_count].init_rain_last_downloaded(rain_last_downloaded)
                rainmeter_list[rainmeter_count].init_rain_last_uploaded(rain_last_uploaded)
                rainmeter_list[rainmeter_count].init_cell_num(cell_number)
                rainmeter_list[rainmeter_count].init_cell_data(cell_data_connected)
                rainmeter_list[rainmeter_count].init_location(longitude, latitude)
                rainmeter_list[rainmeter_count].set_summaries(0,0,0,0,0,0,0)
                // If the earlier selection is no longer in the list, selectedRainmeter keeps its
                // old position, which may now point to another meter or be out of range.
                if (id == selectedId) selectedRainmeter = rainmeter_count
                if (id == connected?.id) {
                    connectedRainmeter = rainmeter_count
                    rainmeter_list[rainmeter_count].set_connection(connected.connection)
                }
                rainmeter_count++
            }
            dbCursor.moveToNext()
        }
        dbCursor.close()
        // Every reload also resets the save state to today.
        populateSaveState()
    }

    /**
     * Refreshes only the entry at idx from the rows returned for rain_id. idx must be a valid
     * position, because rainmeter_list[idx] is read without a bounds check. If no row is returned,
     * or every row is marked DE, the entry stays as it was; if several rows qualify, the last one
     * wins.
     */
    fun PopulateRainmeter(rain_id: String, idx: Int) {
        val dbCursor: Cursor = db_r.select(
            rain_id,
            null, null, null,
            null, null, null, null,
            null, null, null, null, null,
            null, null, null, null, null,
            null, null, null, null, null,
            null, null, null, null, null,
            null, null, null, null, null)
        var rainmeter_count = 0
        while (dbCursor.moveToNext())  {
            val pf_status = dbCursor.getString(dbCursor.getColumnIndexOrThrow("pf_status"))
            if(!(pf_status.matches("DE".toRegex())))
                rainmeter_count++
        }
        if(rainmeter_count == 0) {
            dbCursor.close()
            return
        }
        // The entry keeps its connection, which only the USB link knows.
        val connection = rainmeter_list[idx].connection
        dbCursor.moveToFirst()
        while (!dbCursor.isAfterLast) {
            val pf_status = dbCursor.getString(dbCursor.getColumnIndexOrThrow("pf_status"))
            if(!(pf_status.matches("DE".toRegex()))) {
                val id = dbCursor.getString(dbCursor.getColumnIndexOrThrow("id"))
                val name = dbCursor.getString(dbCursor.getColumnIndexOrThrow("name"))
                val version = dbCursor.getString(dbCursor.getColumnIndexOrThrow("version"))
                val rain_last_uploaded = dbCursor.getLong(dbCursor.getColumnIndexOrThrow("data_last_uploaded"))
                val rain_last_downloaded = dbCursor.getLong(dbCursor.getColumnIndexOrThrow("data_last_downloaded"))
                val battery_life = dbCursor.getInt(dbCursor.getColumnIndexOrThrow("battery"))
                val memory_used = dbCursor.getInt(dbCursor.getColumnIndexOrThrow("memory"))
                val cell_number =dbCursor.getString(dbCursor.getColumnIndexOrThrow("cell_number"))
                val cell_data_connected = dbCursor.getInt(dbCursor.getColumnIndexOrThrow("cell_data"))
                val longitude = dbCursor.getDouble(dbCursor.getColumnIndexOrThrow("longitude"))
                val latitude = dbCursor.getDouble(dbCursor.getColumnIndexOrThrow("latitude"))
                rainmeter_list[idx] = Rainmeter(id, name, db_r, db_e)
                rainmeter_list[idx].set_version(version)
                rainmeter_list[idx].set_connection(connection)
                rainmeter_list[idx].set_battery_life(battery_life)
                rainmeter_list[idx].init_memory_used(memory_used)
                rainmeter_list[idx].set_status(pf_status)
                rainmeter_list[idx].init_rain_last_downloaded(rain_last_downloaded)
                rainmeter_list[idx].init_rain_last_uploaded(rain_last_uploaded)
                rainmeter_list[idx].init_cell_num(cell_number)
                rainmeter_list[idx].init_cell_data(cell_data_connected)
                rainmeter_list[idx].init_location(longitude, latitude)
                rainmeter_list[idx].set_summaries(0,0,0,0,0,0,0)
            }
            dbCursor.moveToNext()
        }
        dbCursor.close()
    }

    fun populateSaveState() {
        val cal = Calendar.getInstance()
        saveStateDay = cal.get(Calendar.DAY_OF_MONTH)
        saveStateMonth = cal.get(Calendar.MONTH)+1
        saveStateYear = cal.get(Calendar.YEAR)
        saveStateFormat = 0
    }

    /**
     * Integer division turns seconds into an hour slot: 7300 gives slot 2 and adds MM_PER_TICK
     * there. Values that give a slot outside 0 to 23, such as 86400, are dropped, and nothing is
     * counted while start_status is false.
     */
    fun tickRain(seconds: Int) {
        if(!start_status) {
            return
        }
        val hour = (seconds / 3600)
        Log.i("SERIAL_", "TICK HOURS: $hour")
        if((hour >= 0) && ( hour < 24)) {
            collectedRain[hour] += MM_PER_TICK
        }
    }

    fun get_rainmeter(idx: Int): Rainmeter? {
        if((idx >= 0) && (idx < rainmeter_list.size)) {
            return rainmeter_list[idx]
        }
        return null
    }

    //loads the currently selected rain meter
    fun get_selected_rainmeter(): Rainmeter? {
        if((selectedRainmeter >= 0) && (selectedRainmeter < rainmeter_list.size)) {
            return rainmeter_list[selectedRainmeter]
        }
        return null
    }

    fun getSelectedRainMeterIdx(): Int {
        return selectedRainmeter
    }

    fun set_selected_rainmeter(idx: Int) {
        if((idx >= 0) && (idx < rainmeter_list.size)) {
            selectedRainmeter = idx
        }
    }

    //loads the currently connected rain meter
    fun get_connected_rainmeter(): Rainmeter? {
        if((connectedRainmeter >= 0) && (connectedRainmeter < rainmeter_list.size)) {
            return rainmeter_list[connectedRainmeter]
        }
        return null
    }

    /**
     * An invalid position leaves both connectedRainmeter and connectedStatus unchanged.
     */
    fun set_connected_rainmeter(idx: Int) {
        if((idx >= 0) && (idx < rainmeter_list.size)) {
            connectedRainmeter = idx
            connectedStatus = true
        }

    }

    /**
     * For an unknown id, find_rainmeter_idx returns -1, which the range check rejects.
     */
    fun set_connected_rainmeter(id: String) {
        var idx = find_rainmeter_idx(id)
        if((idx >= 0) && (idx < rainmeter_list.size)) {
            connectedRainmeter = idx
            connectedStatus = true
        }
    }

    /**
     * A linear search that returns the first meter whose get_id matches, or null when the list is
     * empty or has no match.
     */
    fun find_rainmeter(id: String): Rainmeter? {
        if((rainmeter_list.size-1) >= 0) {
            for(i in 0..(rainmeter_list.size-1)) {
                if(rainmeter_list[i].get_id() == id) {
                    return rainmeter_list[i]
                }
            }
        }
        return null
    }

    fun find_rainmeter_idx(id: String): Int {
        if((rainmeter_list.size-1) >= 0) {
            for (i in 0..(rainmeter_list.size - 1)) {
                if (rainmeter_list[i].get_id() == id) {
                    return i
                }
            }
        }
        return -1
    }

    fun size(): Int {
        return rainmeter_list.size
    }

    /**
     * Because of the insert at 0, dispatch calls the newest listener first; a listener added twice
     * is called twice.
     */
    fun addDateTimeChangeEventListener(listener: DateTimeChangeListener) {
        listenerList.add(0,listener)
    }

    fun removeAllDateTimeChangeListeners() {

    }

    /**
     * Sends year, month, day and hour only; selectedMinute is not passed.
     */
    fun dispatchDateTimeChangeEvent()
    {
        val iterator = listenerList.iterator()
        while (iterator.hasNext()) {
            iterator.next().onDateTimeChanged(selectedYear, selectedMonth, selectedDay, selectedHour)
        }
    }

    fun get_rainmeter_id_array(): Array<String> {
        // The index strings from the initializer are all overwritten; an empty list gives an empty
        // array.
        var temp_array: Array<String> = Array(rainmeter_list.size) {i -> i.toString() }
        if((rainmeter_list.size-1) >= 0) {
            for(i in 0..(rainmeter_list.size-1)) {
                temp_array[i] = rainmeter_list[i].get_id()
            }
        }
        return temp_array
    }

    fun get_rainmeter_name_array(): Array<String> {
        var temp_array: Array<String> = Array(rainmeter_list.size) {i -> i.toString() }
        if((rainmeter_list.size-1) >= 0) {
            for(i in 0..(rainmeter_list.size-1)) {
                temp_array[i] = rainmeter_list[i].get_name()
            }
        }
        return temp_array
    }

    fun registerRainmeter(id: String) {
        // org_id comes from the default shared preferences, with 0 when the key is absent or the
        // value is null. The new row gets the default name, status, location, battery, version,
        // memory and cell values, and zero in the other numeric slots.
        val org_id = PreferenceManager.getDefaultSharedPreferences(main_activity).getString("org_id", "0")?:"0"
        db_r.insert(
            id,
            org_id,
            0L, 0L, 0L,
            RAIN_METER_DEFAULT_NAME, 0L, 0L,
            RAIN_METER_DEFAULT_POWER_SAVE, 0L, 0L,
            RAIN_METER_DEFAULT_STATUS, 0L, 0L,
            RAIN_METER_DEFAULT_LONGITUDE, RAIN_METER_DEFAULT_LATITUDE, 0L, 0L,
            RAIN_METER_DEFAULT_BATTERY, 0L, 0L,
            RAIN_METER_DEFAULT_VERSION, 0L, 0L,
            RAIN_METER_DEFAULT_MEMORY, 0L, 0L,
            RAIN_METER_DEFAULT_CELL_N,0L, 0L, RAIN_METER_DEFAULT_CELL_D ,0L,0L)
        // Reloads from the table so the new row appears.
        PopulateRainmeterList()
    }

    fun register_new_rainmeter(id: String, name: String) {
        registerRainmeter(id)
        // The name is set on the reloaded in-memory meter; if the id is not in the reloaded list,
        // no name is set.
        find_rainmeter(id)?.set_name(name)
    }

    fun deleteRainmeter(id: String) {
        // Deleting only marks the row DE with the current time; the reload then leaves it out of
        // the list.
        db_r.update_status(id, "DE", now())
        PopulateRainmeterList()
    }

    fun select_rain_meter(idx: Int) {
        if((idx >= 0) && (idx < rainmeter_list.size)) {
            selectedRainmeter = idx
        }
    }

    /**
     * Selects the first meter with this id; an unknown id changes nothing.
     */
    fun select_rain_meter(id: String) {
        if((rainmeter_list.size-1) >= 0) {
            for(i in 0..(rainmeter_list.size-1)) {
                if(rainmeter_list[i].get_id() == id) {
                    select_rain_meter(i)
                    return
                }
            }
        }
    }

    fun select_year(data: Int) {
        // Years outside 1900 to 2199 are ignored.
        if((data >= 1900) && (data < 2200)) {
            selectedYear = data
        }
    }

    fun select_month(data: Int) {
        if((data >= 1) && (data <= 12)) {
            selectedMonth = data
            // getDayMaximum takes a zero-based month, so April passes 3. If the current day is
            // past that maximum, the day is lowered to it; day 31 with month 4 becomes whatever
            // the maximum for index 3 is.
            if(StringFormats.getDayMaximum(selectedMonth-1) < selectedDay) {
                select_day(StringFormats.getDayMaximum(selectedMonth-1))
            }
        }
    }

    fun select_day(data: Int) {
        // Checked against the currently selected month, so the month has to be set first.
        if((data >= 1) && (data <= StringFormats.getDayMaximum(selectedMonth-1))) {
                selectedDay = data
        }
    }

    fun select_hour(data: Int) {
        if((data >= 0) && (data <= 23)) {
            selectedHour = data
        }
    }

    fun select_minute(data: Int) {
        if((data >= 0) && (data <= 59)) {
            selectedMinute = data
        }
    }

    /**
     * Order matters: year and month are set before day, so the day is checked against the new
     * month. Each invalid part is skipped on its own, and listeners are notified even if nothing
     * changed.
     */
    fun select_date(year: Int, month: Int, day: Int, hour: Int) {
        select_year(year)
        select_month(month)
        select_day(day)
        select_hour(hour)
        dispatchDateTimeChangeEvent()
    }

    fun setConnectedDate(year: Int, month: Int, day: Int){
        // Writes the slots under the old connected date before switching to the new one. The slots
        // are zeroed even when saveRain wrote nothing because start_status is false.
        saveRain()
        connectedYear = year
        connectedMonth = month
        connectedDay = day
        for(i in 0..23) {
            collectedRain[i] = 0.0
        }
    }

    fun setStartStatus(X0: Byte, X1: Byte) {
        // Only the four listed byte pairs change start_status, one to false and three to true; any
        // other pair leaves it as it is.
        if((X0 == 0b11111010.toByte()) &&
            (X1 == 0b11001110.toByte())) {
            start_status = true
        } else if((X0 == 0b11011110.toByte()) &&
            (X1 == 0b10101101.toByte())) {
            start_status = false
        } else if((X0 == 0b10111110.toByte()) &&
            (X1 == 0b11101111.toByte())) {
            start_status = true
        } else if((X0 == 0b11111110.toByte()) &&
            (X1 == 0b11101101.toByte())) {
            start_status = true
        }
    }

    fun reset_log_pointer() {
        var rm = get_connected_rainmeter()
        if(rm != null) {
            rm.set_log_pointer(0)
        }
        // The USB reset command is sent even when no meter is connected.
        main_activity.usbServiceProvider.setupCommand(main_activity.usbServiceProvider.ACTION_RESET_LOG_READ_POINTER)
    }

    fun saveRain() {
        if(!start_status) {
            return
        }
        val calendar = int_to_calendar(connectedYear*10000000000+connectedMonth*100000000+connectedDay*1000000)
        // Adding one day lets Calendar carry month and year over, which gives the date for slots
        // that spill into the next day.
        calendar.add(Calendar.DAY_OF_MONTH,1)
        val next_year = calendar.get(Calendar.YEAR)
        val next_month = calendar.get(Calendar.MONTH)+1
        val next_day = calendar.get(Calendar.DAY_OF_MONTH)
        // One timestamp is shared by every entry written in this call.
        val now = now()
        for(i in 0..23) {
            // Rain is rounded up per slot, so 0.2 becomes 1, while a slot holding 0.0 writes
            // nothing.
            val rain = ceil(collectedRain[i]).toInt()
            Log.i("SERIAL_", "COLLECTED RAIN ON SAVE: " + collectedRain[i])
            if(rain > 0) {
                // hour slots are offset by 7 hours; overflow rolls into the next day
                var hour = i + 7
                Log.i("SERIAL_", "COLLECTED RAIN HOUR: $hour")
                var date: Long = 0
                // For example, slot 5 gives hour 12 of the connected date, and slot 20 gives hour
                // 27, stored as hour 3 of the next day.
                if(hour < 24) {
                    date = connectedYear*10000000000+connectedMonth*100000000+connectedDay*1000000+hour*10000.toLong()
                } else {
                    hour = hour % 24
                    date = next_year*10000000000+next_month*100000000+next_day*1000000+hour*10000.toLong()
                }
                Log.i("SERIAL_", "COLLECTED RAIN DATE: $date")
                // Without a connected meter the rain has no id to be stored under.
                var rm = get_connected_rainmeter() ?: return
                // Each non-empty slot becomes one RAIN entry with interval HOUR, keyed by the
                // packed date.
                db_e.insert_entry_for_interval(rm.get_id(),Entry_Type.RAIN,Entry_Interval.HOUR,date,now, rain)
            }
        }
    }
}
