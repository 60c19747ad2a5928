/*
 * Keeps an in-memory list of rain meters loaded from the rain meter table, skipping rows whose
 * pf_status is exactly "DE", and tracks one selected meter for viewing and one connected meter.
 * Ticks add rain into 24 hourly buckets only while start_status is on, and setStartStatus turns it
 * on or off from byte pairs. saveRain writes the non-empty buckets as hourly entries for the
 * connected meter under the connected date. Registering or deleting reloads the whole list, but
 * the selected and connected indexes are left as they were.
 */
package com.beltelin.weatherstation

import android.database.sqlite.SQLiteDatabase
import android.util.Log

import androidx.preference.PreferenceManager

import com.beltelin.weatherstation.data.Entry_Interval
import com.beltelin.weatherstation.data.Entry_Type
import com.beltelin.weatherstation.data.table_rainmeters_data_manage
import com.beltelin.weatherstation.data.table_rainmeters_manage
import com.beltelin.weatherstation.data.get_days_in_month
import com.beltelin.weatherstation.data.int_to_calendar
import com.beltelin.weatherstation.data.now

import java.util.Calendar

/**
 * The database is shared by both table managers below, and the activity is needed later for
 * preferences and USB commands.
 */
class RainmetersList(db: SQLiteDatabase,activity: MainActivity) {
    var rainmeter_list: Array<Rainmeter> = emptyArray()
    /**
     * Index into rainmeter_list, not a meter id; the setters below only accept in-range indexes.
     */
    var selectedRainmeter: Int = 0
    var selectedYear: Int = 2020
    var selectedMonth: Int = 1
    var selectedDay: Int = 1
    var selectedHour: Int = 0
    /**
     * Date of the connected session; saveRain uses it to build entry timestamps.
     */
    var connectedYear: Int = 2020
    var connectedMonth: Int = 1
    var connectedDay: Int = 1
    var connectedHour: Int = 0
    var connectedRainmeter: Int = 0
    /**
     * One bucket per tick hour (seconds / 3600), so index 0 holds the first hour after the tick
     * counter's origin, not midnight.
     */
    var collectedRain: Array<Double> = arrayOf(0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0)
    var saveStateDay: Int = 1
    var saveStateMonth: Int = 1
    var saveStateYear: Int = 2020
    var saveStateHour: Int = 0
    var saveStateFormat: Int = 0
    var currentDateTime = Calendar.getInstance()
    val db_r = table_rainmeters_manage(db)
    val db_e = table_rainmeters_data_manage(db)
    var longitude = 0.0
    var latitude = 0.0
    var start_status = false

    var main_activity: MainActivity
    /**
     * The list is loaded before main_activity is assigned, which works because
     * PopulateRainmeterList and populateSaveState never touch main_activity.
     */
    init{
        PopulateRainmeterList()

        main_activity = activity
    }

    /**
     * Rebuilds rainmeter_list from scratch in two passes over one cursor: the first counts
     * non-deleted rows to size the array, and the second rewinds and fills it.
     */
    fun PopulateRainmeterList(){
        val c = db_r.select(null,null,null,null,null,null,null,null,null,null,null,null,null,null,null,null,null,null,null,null,null,null,null,null,null,null,null,null,null,null,null,null)
        var count = 0
        //count valid rain meters
        while(c.moveToNext()){
            val pf_status = c.getString(c.getColumnIndexOrThrow("pf_status"));
            // Regex.matches needs the whole string to match, so only a status of exactly "DE" is
            // skipped.
            if(!Regex("DE").matches(pf_status))
                count++
        }
        //create valid rain meter array
        rainmeter_list = Array(count){_ -> Rainmeter()}
        // Rewind after the counting pass, which left the cursor after the last row.
        c.moveToFirst()
        var ndx = 0
        while(!c.isAfterLast){

            val pf_status = c.getString(c.getColumnIndexOrThrow("pf_status"))
            if(Regex("DE").matches(pf_status))
            {
                // The cursor must advance before continue, or this loop would revisit the same row
                // forever.
                c.moveToNext()
                continue
            }

            val id = c.getString(c.getColumnIndexOrThrow("id"))
            val name = c.getString(c.getColumnIndexOrThrow("name"))
            val version = c.getString(c.getColumnIndexOrThrow("version"))
            val date_uploaded = c.getLong(c.getColumnIndexOrThrow("data_last_uploaded"))
            val date_downloaded = c.getLong(c.getColumnIndexOrThrow("data_last_downloaded"))
            val battery = c.getInt(c.getColumnIndexOrThrow("battery"))
            val memory = c.getInt(c.getColumnIndexOrThrow("memory"))
            val cell_number = c.getString(c.getColumnIndexOrThrow("cell_number"))
            val cell_data = c.getInt(c.getColumnIndexOrThrow("cell_data"))
            val longitude = c.getDouble(c.getColumnIndexOrThrow("longitude"))
            val latitude = c.getDouble(c.getColumnIndexOrThrow("latitude"))
            // ndx counts only kept rows, so list positions do not match cursor row positions once
            // a deleted row has been skipped.
            rainmeter_list[ndx] = Rainmeter(id,name,db_r)
            rainmeter_list[ndx].set_version(version)
            rainmeter_list[ndx].set_connection(DEFAULT_CONNECTED_STATUS)
            rainmeter_list[ndx].set_battery_life(battery)
            rainmeter_list[ndx].set_memory_used(memory)
            rainmeter_list[ndx].set_status(pf_status)
            rainmeter_list[ndx].set_cell_num(cell_number)
            rainmeter_list[ndx].set_cell_data(cell_data)

            rainmeter_list[ndx].set_location(longitude,latitude)
            // Summaries start at zero here; updateSummaries fills them from the data table later.
            rainmeter_list[ndx].set_summaries(0,0,0,0,0,0,0)

            ndx++
            c.moveToNext()

        }
        c.close()


        // Each reload also resets the save-state date to today's date.
        populateSaveState()
    }
    fun populateSaveState(){
        val today = Calendar.getInstance()
        saveStateDay = today.get(Calendar.DATE)
        // Calendar.MONTH is zero-based, so one is added to store January as 1.
        saveStateMonth = today.get(Calendar.MONTH)+1
        saveStateYear = today.get(Calendar.YEAR)

        saveStateFormat = 0
    }
    fun tickRain(seconds: Int){
        if(!start_status)
            return

        // Integer division picks the bucket: 7300 seconds gives bucket 2.
        var hours = seconds/3600


        Log.i("SERIAL_","TICK HOURS: "+hours)

        // Ticks at 24 hours or more are dropped instead of wrapping into an earlier bucket.
        if(hours < 0 || hours >= 24)
            return

        collectedRain[hours] += MM_PER_TICK

    }

    fun get_rainmeter(idx: Int):Rainmeter? {
        if(idx < 0 || idx >= rainmeter_list.count())
            return null
        return rainmeter_list[idx]
    }
    fun get_selected_rainmeter():Rainmeter? {
        if(selectedRainmeter < 0 || selectedRainmeter >= rainmeter_list.count())
            return null
        return rainmeter_list[selectedRainmeter]
    }
    fun get_connected_rainmeter():Rainmeter? {
        if(connectedRainmeter < 0 || connectedRainmeter >= rainmeter_list.count())
        {
            return null
        }
        return rainmeter_list[connectedRainmeter]
    }
    fun set_connected_rainmeter(idx: Int) {
        if((idx >= 0) && (idx < rainmeter_list.count()))
            connectedRainmeter = idx;
    }

    /**
     * Looks up the list position for the id and stores it as the connected index.
     */
    fun set_connected_rainmeter(id: String) {
        val idx = find_rainmeter_idx(id)
        if((idx >= -1) && (idx < rainmeter_list.count()))
            connectedRainmeter = idx;
    }

    /**
     * Linear scan that returns the first meter whose id matches, or null for an empty list or no
     * match.
     */
    fun find_rainmeter(id: String):Rainmeter? {
        if(rainmeter_list.count() == 0)
            return null
        var ndx:Int = rainmeter_list.count()-1
        var found = false
        var idx = 0
        do{
            if(rainmeter_list[idx].get_id() == id)
                found = true
            if(!found)
                idx++
        }while((idx <= ndx) && !found)
        if(found)
            return rainmeter_list[idx]
        return null
    }
    /**
     * Same scan as find_rainmeter, but it returns the position, or -1 when nothing matches.
     */
    fun find_rainmeter_idx(id: String):Int {
        if(rainmeter_list.count() == 0)
            return -1
        var ndx:Int = rainmeter_list.count()-1
        var found = false
        var idx = 0
        do{
            if(rainmeter_list[idx].get_id() == id)
                found = true
            if(!found)
                idx++
        }while((idx <= ndx) && !found)
        if(found)
            return idx
        return -1
    }
    fun size(): Int {
        return (rainmeter_list?.count() ?: 0)
    }
    /**
     * The org id comes from default shared preferences with "0" as the fallback, and the new row
     * gets the default constants for every other field.
     */
    fun registerRainmeter(id: String){
        // Gets the org id from the preferences
        val prefs = PreferenceManager.getDefaultSharedPreferences(main_activity)
        val org_id = prefs.getString("org_id", "0") ?: "0"
        db_r.insert(id,org_id,0,0,RAIN_METER_DEFAULT_NAME,0,0,RAIN_METER_DEFAULT_POWER_SAVE,0,0,
            RAIN_METER_DEFAULT_STATUS,0,0,RAIN_METER_DEFAULT_LONGITUDE,RAIN_METER_DEFAULT_LATITUDE,
            0,0,RAIN_METER_DEFAULT_BATTERY,0,0,RAIN_METER_DEFAULT_VERSION,0,0,RAIN_METER_DEFAULT_MEMORY,
            0,0,RAIN_METER_DEFAULT_CELL_N,0,0,RAIN_METER_DEFAULT_CELL_D,0,0)
        // Reloading makes the new meter appear in rainmeter_list.
        PopulateRainmeterList()
    }
    fun deleteRainmeter(id: String){
        // Deletion only marks the row "DE", so PopulateRainmeterList drops it from the list while
        // its row stays in the table.
        db_r.update_status(id,"DE",now())
        PopulateRainmeterList()
    }
    fun select_rain_meter(idx: Int){
        if(idx >= 0 && idx < rainmeter_list.count())
            selectedRainmeter = idx
    }
    fun select_rain_meter(id: String) {
        if(rainmeter_list.count() == 0)
            return
        var ndx:Int = rainmeter_list.count()-1
        var found = false
        var idx = 0
        do{
            if(rainmeter_list[idx].get_id() == id)
                found = true
            if(!found)
                idx++
        }while((idx <= ndx) && !found)
        if(found)
            select_rain_meter(idx)
    }
    fun get_temp_id(): String {
        return db_r.get_temp_id()
    }

    fun select_year(data: Int){
        if (data >= 1900 && data < 2200)
            selectedYear = data
    }
    fun select_month(data: Int){
        if (data >= 1 && data <= 12){
            selectedMonth = data
            // If the new month is shorter than the selected day, the day is clamped to the month's
            // last day; for example, day 31 with month 4 becomes 30 if get_days_in_month(4)
            // returns 30.
            val max_days = get_days_in_month(selectedMonth)
            if (max_days < selectedDay)
            {
                select_day(max_days)
            }
        }
    }
    fun select_day(data: Int){
        val max_days = get_days_in_month(selectedMonth)
        if (data >= 1 && data <= max_days)
            selectedDay = data
    }
    fun select_hour(data: Int){
        if (data >= 0 && data <= 23)
            selectedHour = data
    }
    /**
     * saveRain runs first so the buckets already gathered are stored under the previous connected
     * date, and the buckets are then cleared for the new date.
     */
    fun setConnectedDate(year:Int,month:Int,day:Int){
        saveRain()
        connectedYear = year
        connectedMonth = month
        connectedDay = day
        for (i in 0..23) {
            collectedRain[i] = 0.0
        }
    }


    /**
     * Each recognised byte pair either enables collection or, for the end pair, saves the buckets
     * and then disables it; unrecognised pairs leave start_status unchanged.
     */
    fun setStartStatus(b1:Byte,b2:Byte) {
        //if received start message
        if ((b1 == 0xFA.toByte() && b2 == 0xCE.toByte()))
        {
            start_status = true
        }
        //if received end message
        if ((b1 == 0xDE.toByte() && b2 == 0xAD.toByte()))
        {
            // The rain collected before the end is saved while start_status still allows it.
            saveRain()
            start_status = false
        }

        //further start markers
        if ((b1 == 0xBE.toByte() && b2 == 0xEF.toByte()))
        {
            start_status = true
        }

        if ((b1 == 0xFE.toByte() && b2 == 0xED.toByte()))
        {
            start_status = true
        }

    }
    /**
     * The pointer on the connected meter object is cleared locally, and the reset command is then
     * queued through the USB service provider.
     */
    fun reset_log_pointer(){
        val rm = get_connected_rainmeter()
        if (rm != null) {
            rm.set_log_pointer(0)
        }
        main_activity.usbServiceProvider.setupCommand(main_activity.usbServiceProvider.ACTION_RESET_LOGPOINTER)
    }


    /**
     * Timestamps are packed as decimal digits, year*10^10 + month*10^8 + day*10^6 + hour*10^4,
     * which gives the form YYYYMMDDhh0000.
     */
    fun saveRain(){
        if(!start_status)
            return
        //get date for next day
        val connectedDate = int_to_calendar((connectedYear.toLong()*10000000000) + (connectedMonth.toLong()*100000000) + (connectedDay.toLong()*1000000))
        // The following day's date is needed for buckets whose shifted hour passes 23.
        connectedDate.add(Calendar.DATE, 1)

        val nyear: Int = connectedDate.get(Calendar.YEAR)
        val nmonth: Int = connectedDate.get(Calendar.MONTH)+1
        val nday: Int = connectedDate.get(Calendar.DATE)
        val nowTime = now()

        for(i in 0..23){
            // Bucket i is stored under clock hour i+7; for example, bucket 20 gives hour 27, which
            // goes to the next day at hour 3.
            var hour = i+7

            // Rounding up means any positive amount becomes at least 1; for example, 0.3 is stored
            // as 1.
            val rainAmount = Math.ceil(collectedRain[i])
            Log.i("SERIAL_","COLLECTED RAIN ON SAVE: "+collectedRain[i])
            if (rainAmount > 0){
                Log.i("SERIAL_","COLLECTED RAIN HOUR: "+hour)
                var date :Long = 0
                if (hour < 24)
                     date = (connectedYear.toLong()*10000000000) + (connectedMonth*100000000) + (connectedDay*1000000) + (hour*10000)
                else
                    date = (nyear.toLong()*10000000000) + (nmonth*100000000) + (nday*1000000) + ((hour%24)*10000)

                Log.i("SERIAL_","COLLECTED RAIN DATE: "+date)
                // Without a connected meter the rain has no id to be stored under.
                val rm = get_connected_rainmeter() ?: return
                db_e.insert_entry_hour(rm.get_id(), Entry_Type.RAIN, Entry_Interval.HOUR, date, nowTime, rainAmount.toInt())
            }
        }

    }
    /**
     * Asks each meter in turn to load its summaries from the data table.
     */
    fun updateSummaries(){
        var ndx = rainmeter_list.count()-1
        for (i in 0..ndx){


            //retrieve queried data from database
            rainmeter_list[i].update_summaries(db_e)

        }
    }



}
