/*
 * Holds the in-memory state of one rainmeter device and mirrors most setter changes to a
 * `table_rainmeters_manage` when one was supplied. Each persisting setter writes the field first
 * and then calls the matching `db` update, so with `db` null only memory changes. Status, log
 * pointer, connection and summaries are never written through `db`. Daily summaries come from a
 * separate data table through `update_summaries`, which fills a fixed-index array and a timestamp.
 * Version strings are checked before acceptance, and their first character becomes the device
 * type.
 */
package com.beltelin.weatherstation

import android.util.Log
import com.beltelin.weatherstation.data.Entry_Type
import com.beltelin.weatherstation.data.int_to_calendar
import com.beltelin.weatherstation.data.now
import com.beltelin.weatherstation.data.table_rainmeters_data_manage
import com.beltelin.weatherstation.data.table_rainmeters_manage
import java.util.Calendar

class Rainmeter() {

    var log_pointer:Long = 0L
    var summaries_datetime:Long = 0L
    var org_id:String = ""
    var id:String = ""
    var name:String = ""
    var last_uploaded:Calendar = Calendar.getInstance()
    var last_downloaded:Calendar = Calendar.getInstance()
    /**
     * Fixed index order used by the setter and getters: 0 rain, 1 low temperature, 2 high
     * temperature, 3 humidity, 4 wind speed, 5 wind direction in degrees.
     */
    var summaries:Array<Int> = arrayOf(0,0,0,0,0,0)
    /**
     * Index 0 is longitude and index 1 is latitude, matching `set_location(lon, lat)`.
     */
    var location:Array<Double> = arrayOf(0.0,0.0)
    var device_type:String = "D"
    var status:String = "OK"
    var version:String = "D01.01.01"
    var cell_num:String = "000 000 0000"
    var cell_data:Int = 20
    var battery_life:Int = 40
    var memory_used:Int = 10
    var connection:String = "N"
    var power_save_mode:String = "OFF"
    /**
     * When null, the setters' `?.` calls are skipped and changes stay in memory only.
     */
    var db:table_rainmeters_manage? = null

    constructor(id:String,name:String) : this() {
        this.id = id
        this.name = name
    }

    constructor(id:String,name:String,db:table_rainmeters_manage) : this(id, name) {
        this.db = db
    }

    fun get_id():String {
        return id
    }

    fun get_org_id():String {
        return org_id
    }

    fun set_org_id(input:String) {
        org_id = input
        db?.update_org_id(id, org_id)
    }

    fun get_name():String {
        return name
    }

    fun set_name(input:String) {
        name = input
        // Besides the id and name, `update_name` is given `now()` and a null argument.
        db?.update_name(id, name, now(), null)
    }

    fun get_status():String {
        return status
    }

    fun set_status(input:String) {
        // Kept in memory only; no `db` update follows.
        status = input
    }

    fun get_cell_num():String {
        return cell_num
    }

    fun set_cell_num(input:String) {
        cell_num = input
        db?.update_cell_num(id, cell_num)
    }

    fun get_cell_data():Int {
        return cell_data
    }

    fun set_cell_data(input:Int) {
        cell_data = input
        db?.update_cell_data(id, cell_data)
    }

    fun get_connection_description():String {
        return if (connection == "Y") "Connected" else "Disconnected"
    }

    fun get_connection():String {
        return connection
    }

    /**
     * Only "Y" or "N" is accepted, and any other input is ignored. Setting the current value again
     * does nothing. Only a change to "Y" calls `rainmeter_list?.get_connected_rainmeter()`.
     */
    fun set_connection(input:String) {
        if (input == "Y" || input == "N") {
            if (input != connection) {
                connection = input
                if (input == "Y") {
                    rainmeter_list?.get_connected_rainmeter()
                }
            }
        }
    }

    fun get_battery_life():Int {
        return battery_life
    }

    fun set_battery_life(input:Int) {
        battery_life = input
        db?.update_battery(id, battery_life)
    }

    fun get_memory_used():Int {
        return memory_used
    }

    fun set_memory_used(input:Int) {
        memory_used = input
        db?.update_memory(id, memory_used)
    }

    fun get_log_pointer():Long {
        return log_pointer
    }

    fun set_log_pointer(input:Long) {
        // Kept in memory only; no `db` update follows.
        log_pointer = input
    }

    /**
     * Overwrites all six slots and the timestamp in memory without touching `db`.
     */
    fun set_summaries(  rain:Int,min_temp:Int,max_temp:Int,humid:Int,
                        windspeed:Int,winddir:Int,datetime: Long) {
        summaries[0] = rain
        summaries[1] = min_temp
        summaries[2] = max_temp
        summaries[3] = humid
        summaries[4] = windspeed
        summaries[5] = winddir
        summaries_datetime = datetime
    }

    fun get_summary_rain():Int {
        return summaries[0]
    }

    fun get_summary_low_temp():Int {
        return summaries[1]
    }

    fun get_summary_high_temp():Int {
        return summaries[2]
    }

    fun get_summary_humid():Int {
        return summaries[3]
    }

    fun get_summary_wind_speed():Int {
        return summaries[4]
    }

    /**
     * Integer degrees are compared against half-degree sector bounds. For example, 45 gives "NE"
     * and 100 gives "E". Anything below 23 or above 337, including negative values, keeps the
     * default "N".
     */
    fun get_summary_wind_dir():String {
        var dir = "N"
        if (summaries[5] < 22.5 || summaries[5] > 337.5) {}
        else if (summaries[5] >= 22.5 && summaries[5] < 67.5) {
            dir = "NE"
        } else if (summaries[5] >= 67.5 && summaries[5] < 112.5) {
            dir = "E"
        } else if (summaries[5] >= 112.5 && summaries[5] < 157.5) {
            dir = "SE"
        } else if (summaries[5] >= 157.5 && summaries[5] < 202.5) {
            dir = "S"
        } else if (summaries[5] >= 202.5 && summaries[5] < 247.5) {
            dir = "SW"
        } else if (summaries[5] >= 247.5 && summaries[5] < 292.5) {
            dir = "W"
        } else if (summaries[5] >= 292.5 && summaries[5] < 337.5) {
            dir = "NW"
        }
        return dir
    }

    fun get_summary_datetime():Long {
        return summaries_datetime
    }

    /**
     * Reads the last day's value for each of six entry types from `db_e`. Humidity uses the
     * HUMIDITY_HIGH entry. The timestamp comes from the device table instead, and falls back to 0
     * when `db` is null.
     */
    fun update_summaries(db_e: table_rainmeters_data_manage) {
        val id = get_id()
        val rain = db_e.selectLastDay(id, Entry_Type.RAIN)
        val low_temp = db_e.selectLastDay(id, Entry_Type.TEMPERATURE_LOW)
        val high_temp = db_e.selectLastDay(id, Entry_Type.TEMPERATURE_HIGH)
        val humid = db_e.selectLastDay(id, Entry_Type.HUMIDITY_HIGH)
        val wind_speed = db_e.selectLastDay(id, Entry_Type.WIND_SPEED)
        val wind_dir = db_e.selectLastDay(id, Entry_Type.WIND_DIRECTION)
        val dt = db?.get_last_data_downloaded(id) ?: 0L
        Log.i("SELECT_DATA_","ID: $id, RAIN: $rain, LOW: $low_temp, HIGH: $high_temp, HUMID: $humid")
        set_summaries(  rain,low_temp,high_temp,humid,
                        wind_speed,wind_dir,dt)
    }

    fun get_last_update():String {
        // Picks the later of upload and download; when the two are equal, the download time is
        // used.
        val use_calendar = if (last_uploaded.compareTo(last_downloaded) > 0) {
            last_uploaded
        } else {
            last_downloaded
        }
        // Zero-pad each part by prefixing zeros and keeping the last digits
        val year = ("0000" + use_calendar.get(Calendar.YEAR).toString()).reversed().substring(0,4).reversed()
        // `Calendar.MONTH` is zero-based, hence the +1. For example, March gives 3, so "003"
        // reversed is "300", its first two characters are "30", and reversing that gives "03".
        val month = ("00" + (use_calendar.get(Calendar.MONTH) + 1).toString()).reversed().substring(0,2).reversed()
        val date = ("00" + use_calendar.get(Calendar.DATE).toString()).reversed().substring(0,2).reversed()
        return "$year/$month/$date"
    }

    /**
     * Only the calendar field takes the given time; `update_last_rain_uploaded` receives the id
     * alone.
     */
    fun set_rain_last_uploaded(date: Long) {
        last_uploaded = int_to_calendar(date)
        db?.update_last_rain_uploaded(id)
    }

    /**
     * Like the upload setter, the `db` call receives only the id.
     */
    fun set_rain_last_downloaded(date: Long) {
        last_downloaded = int_to_calendar(date)
        db?.update_last_rain_downloaded(id)
    }

    fun get_longitude():Double {
        return location[0]
    }

    fun get_latitude():Double {
        return location[1]
    }

    /**
     * No range check is done here, unlike in `set_longitude` and `set_latitude`. Requires `db` to
     * be set, because of the non-null assertion.
     */
    fun set_location(lon:Double,lat:Double) {
        location[0] = lon
        location[1] = lat
        db!!.update_location(id, lon, lat)
    }

    fun set_longitude(lon:Double) {
        // Out-of-range input, such as 200, is silently ignored, leaving both memory and `db`
        // unchanged.
        if (lon >= -180 && lon <= 180) {
            location[0] = lon
            db?.update_longitude(id, lon)
        }
    }

    fun set_latitude(lat:Double) {
        if (lat >= -90 && lat <= 90) {
            location[1] = lat
            db?.update_latitude(id, lat)
        }
    }

    fun get_type():String {
        return device_type
    }

    fun get_type_description():String {
        // A type missing from VERSION_TYPES gives index -1, and an empty string is returned.
        val i = VERSION_TYPES.indexOf(device_type)
        return if (i < 0 || i >= VERSION_DESCRIPTIONS.size) {
            ""
        } else {
            VERSION_DESCRIPTIONS[i]
        }
    }

    fun get_version():String {
        return version
    }

    /**
     * Input must be exactly VERSION_LENGTH characters. The first character must be in
     * VERSION_TYPES, and the rest must match digits-dot-digits-dot-digits. For example,
     * "D01.01.01" gives type "D" and numbers "01.01.01". If any check fails, version, type and
     * `db` are all left unchanged.
     */
    fun set_version(data:String) {
        val correct_length = data.length == VERSION_LENGTH
        if (correct_length) {
            val new_type = data.substring(0, 1)
            val numbers = data.substring(1)
            val correct_format = Regex("\\d*\\.\\d*\\.\\d*").matches(numbers)
            val recognized_type = VERSION_TYPES.contains(new_type)
            if (!recognized_type) return
            if (!correct_format)  return
            version = data
            device_type = new_type
            db?.update_version(id, data)
        }
    }

    fun get_power_save_mode():String {
        return power_save_mode
    }

    fun set_power_save_mode(data:String) {
        power_save_mode = data
        db?.update_power_save_mode(id, data, now())
    }

    /**
     * Toggles between the two values; any value other than "OFF" becomes "OFF". The result is then
     * persisted with the current time.
     */
    fun invert_power_save_mode() {
        if (power_save_mode == "OFF") {
            power_save_mode = "ON"
        } else {
            power_save_mode = "OFF"
        }
        db?.update_power_save_mode(id, power_save_mode, now())
    }

}
