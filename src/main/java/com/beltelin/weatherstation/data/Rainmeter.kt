/*
 * Holds the in-memory rainmeter model, its global list and the constants it validates against.
 * rainmeter_list_init opens the writable database from the helper and builds the single global
 * RainmetersList, which other code reaches through rainmeter_list. Each Rainmeter keeps its
 * settings in fields. The init_* methods only set memory, while the set_* methods also write the
 * change through db when db is present, so loading code can use init_* without writing back. Daily
 * readings are not kept in fields; they are read on demand from db_e. The date strings are built
 * from the upload, download and data-age Calendars.
 */
package com.beltelin.weatherstation.data

import android.database.sqlite.SQLiteDatabase
import com.beltelin.weatherstation.main.MainActivity
import java.util.Calendar

/**
 * Length of a version string such as D01.01.01: one type letter followed by 8 characters of digits
 * and dots.
 */
val VERSION_LENGTH = 9
/**
 * Matched by position with VERSION_DESCRIPTIONS, so D pairs with USB Rainmeter and G with GSM
 * Rainmeter.
 */
val VERSION_TYPES = arrayOf("D", "G", "C")
val VERSION_DESCRIPTIONS = arrayOf("USB Rainmeter", "GSM Rainmeter", "Custom Rainmeter")
val DEFAULT_CONNECTED_STATUS = "N"
val MM_PER_TICK = 0.102f

val RAIN_METER_DEFAULT_NAME : String = "Untitled"
val RAIN_METER_DEFAULT_BATTERY : Int = 100
val RAIN_METER_DEFAULT_MEMORY = 0
val RAIN_METER_DEFAULT_VERSION = "D01.01.01"
val RAIN_METER_DEFAULT_CELL_N = "+0000000000"
val RAIN_METER_DEFAULT_CELL_D = 0
val RAIN_METER_DEFAULT_LONGITUDE = 0.0
val RAIN_METER_DEFAULT_LATITUDE = 0.0
val RAIN_METER_DEFAULT_POWER_SAVE : String = "F"
val RAIN_METER_DEFAULT_STATUS : String = "OK"


// a rainmeters global (valtozo) adatszerkezet
var rainmeter_list: RainmetersList? = null

/**
 * Must run before any code that dereferences rainmeter_list with !!, such as the demo data
 * functions; calling it again replaces the list.
 */
fun rainmeter_list_init(context : MainActivity, dbHelper : WeatherStationDbHelper) {
    val db: SQLiteDatabase = dbHelper.writableDatabase
    rainmeter_list = RainmetersList(db, context)
}

/**
 * Of the three constructors here, only the four-argument one sets db and db_e. Without db the
 * setters only change memory, and without db_e the reading lookups fail.
 */
class Rainmeter {

    var id :String = ""
    var org_id :String = ""
    var name :String = ""
    /**
     * Each Calendar defaults to the creation time; get_last_update treats a year before 2000 as
     * not yet set.
     */
    var last_uploaded :Calendar = Calendar.getInstance()
    var last_downloaded :Calendar = Calendar.getInstance()
    var latest_data_age :Calendar = Calendar.getInstance() //Datetime that sensor data was aquired
    var last_feed_stamp :Calendar = Calendar.getInstance()
    var log_pointer :Int = 0
    var summaries :Array<Int> = arrayOf(0,0,0,0,0,0) // rain, min temp, max temp, humid, windspeed, winddir
    var summaries_datetime :Long = 0
    var location :Array<Double> = arrayOf(0.0,0.0)
    var device_type :String = "D"
    var status :String = "OK"
    var version :String = "D01.01.01"

    var cell_num :String = "000 555 0100"
    var cell_data :Int = 20

    var battery_life :Int = 40 //Battery life percentage
    var memory_used :Int = 10
    var connection :String = "N" // Y/N
    var power_save_mode : String = "OFF" // ON or OFF

    var db : table_rainmeters_manage? = null
    var db_e : table_rainmeters_data_manage? = null

    constructor(){

    }

    constructor(id :String, name :String){
        this.id = id
        this.name = name
    }

    constructor(id :String, name :String, db: table_rainmeters_manage, db_e: table_rainmeters_data_manage){
        this.id = id
        this.name = name
        this.db = db
        this.db_e = db_e
    }

    //region Setters and getters
    fun get_id():String{
        return id
    }

    fun get_org_id():String{
        return org_id
    }

    /**
     * The field is set first, then persisted through db if present; without db the change stays in
     * memory only.
     */
    fun set_org_id(input :String){
        org_id = input
        db?.update_org_id(id, org_id)
    }

    fun get_name() :String{
        return name
    }

    fun set_name(input : String){
        // The db call also receives the current time and null as its last two arguments.
        name = input
        db?.update_name(id, name, now(), null)
    }

    fun get_status(): String {
        return status
    }

    fun set_status(input : String){
        status = input
    }

    fun get_cell_num(): String {
        return cell_num
    }

    /**
     * Sets memory only, for values loaded from storage; set_cell_num below also persists the
     * value.
     */
    fun init_cell_num(input :String){
        cell_num = input
    }

    fun set_cell_num(input : String){
        cell_num = input
        db?.update_cell_num(id, cell_num)
    }

    fun get_cell_data() :Int{
        return cell_data
    }

    fun init_cell_data(input :Int){
        cell_data = input
    }

    fun set_cell_data(input : Int){
        cell_data = input
        db?.update_cell_data(id, cell_data)
    }

    fun get_connection_description() :String{
        // Any value other than Y, including an unset or unexpected one, reads as Disconnected.
        if(connection == "Y"){
            return "Connected"
        }
        return "Disconnected"
    }
    fun get_connection(): String {
        return connection
    }

    fun set_connection(input : String){
        // Values other than Y or N are ignored, and repeating the current value does nothing. As a
        // result, get_connected_rainmeter is called only on a change from N to Y.
        if(input == "Y" || input == "N"){
            if(input != connection){
                connection = input
                if(input == "Y"){
                    rainmeter_list?.get_connected_rainmeter()
                }
            }
        }
    }

    fun get_battery_life(): Int {
        return battery_life
    }

    fun set_battery_life(input : Int){
        // Kept in memory only, like status and log_pointer; no db call is made.
        battery_life = input
    }

    fun get_device_type(): String {
        return device_type
    }

    fun set_device_type(input : String){
        device_type = input
        db?.update_version_type(id, input)
    }

    fun get_memory_used(): Int {
        return memory_used
    }

    fun init_memory_used(input :Int){
        memory_used = input
    }

    fun set_memory_used(input : Int){
        memory_used = input
        db?.update_memory(id, memory_used)
    }

    fun get_log_pointer(): Int {
        return log_pointer
    }

    fun set_log_pointer(input : Int){
        log_pointer = input
    }

    fun set_summaries(rain: Int, min_temp: Int, max_temp: Int, humid: Int, windspeed: Int, winddir: Int, datetime: Long){
        summaries[0] = rain
        summaries[1] = min_temp
        summaries[2] = max_temp
        summaries[3] = humid
        summaries[4] = windspeed
        summaries[5] = winddir
        // summaries_datetime records the time passed in alongside the six values; nothing is
        // persisted.
        summaries_datetime = datetime
    }

    fun get_latest_rain() :Int{
        return get_latest_entry(Entry_Type.RAIN)
    }

    /**
    * Retrieves the latest entry of the given type for the current day
    */
    fun get_latest_entry(type: Entry_Type) :Int{
        // Queries db_e for today's DAY row of the given type and returns the value of the first
        // row, or 0 when today has no row yet. db_e must be set, because the result is
        // dereferenced with !!.
        val datetime : Long = today()
        val data = db_e?.select(id, type, Entry_Interval.DAY, datetime)

        if(data!!.count > 0){
            data.moveToNext()
            val value = data.getInt(data.getColumnIndexOrThrow("value"))
            return value
        }else{
            // here to capture when there is not yet a reading for the day yet
            return 0
        }
    }

    /**
     * Get the datetime string of when the rainmeter sent its data.
     */
    fun get_summary_datetime_string() :String{
        //Format values to produce the date/time string
        val tempyear = "0000" + latest_data_age.get(Calendar.YEAR).toString() //Year
        // Prefixing zeros, reversing, taking the first n characters and reversing back keeps the
        // last n characters. E.g. year 2019 gives 00002019 and then 2019; month 3 gives 003 and
        // then 03.
        val year = tempyear.reversed().substring(0,4).reversed()

        val tempmonth = "00" + (latest_data_age.get(Calendar.MONTH) + 1).toString() //Month
        val month = tempmonth.reversed().substring(0,2).reversed()

        val tempdate = "00" + latest_data_age.get(Calendar.DATE).toString() //Day
        val date = tempdate.reversed().substring(0,2).reversed()

        val temphour = "0000" + latest_data_age.get(Calendar.HOUR_OF_DAY).toString() //Hour
        // The hour gets a four-zero prefix, but only its last two characters are kept, e.g. 7
        // gives 00007 and then 07.
        val hour = temphour.reversed().substring(0,2).reversed()

        val tempminute = "00" + latest_data_age.get(Calendar.MINUTE).toString() //Minute
        val minute = tempminute.reversed().substring(0,2).reversed()

        val tempsecond = "00" + latest_data_age.get(Calendar.SECOND).toString() //Second
        val second = tempsecond.reversed().substring(0,2).reversed()

        // Output form is dd/MM/yyyy HH:mm:ss, taken from latest_data_age.
        return date + "/" + month + "/" + year + " " + hour + ":" + minute + ":" + second
    }

    /** Returns the date of the later of the last upload and last download as yyyy/MM/dd */
    fun get_last_update() :String{

        //Determine which is later, and use that date to determine the last update date
        val last_update_date :Calendar
        // compareTo is positive only when the upload is strictly later, so equal times pick the
        // download.
        if(last_uploaded.compareTo(last_downloaded) > 0){
            last_update_date = last_uploaded
        }else{
            last_update_date = last_downloaded
        }

        // A year before 2000 means neither time has been set, so a placeholder is returned instead
        // of a date.
        if(last_update_date.get(Calendar.YEAR) < 2000){
            //Not defined yet
            return "--/--/--"
        }else {

            //Format values to produce the date string
            val tempyear = "0000" + last_update_date.get(Calendar.YEAR).toString() //Year
            val year = tempyear.reversed().substring(0,4).reversed()

            val tempmonth = "00" + (last_update_date.get(Calendar.MONTH) + 1).toString() //Month
            val month = tempmonth.reversed().substring(0,2).reversed()

            val tempdate = "00" + last_update_date.get(Calendar.DATE).toString() //Day
            val date = tempdate.reversed().substring(0,2).reversed()

            return year + "/" + month + "/" + date
        }


    }

    /** Returns the later of the last upload and last download as dd/MM/yyyy HH:mm:ss */
    fun get_last_update_datetime() :String{

        //Determine which is later, and use that date to determine the last update date
        val last_update_date :Calendar
        // Same choice as in get_last_update, but with no placeholder: an unset date is formatted
        // as it stands.
        if(last_uploaded.compareTo(last_downloaded) > 0){
            last_update_date = last_uploaded
        }else{
            last_update_date = last_downloaded
        }

        //Format values to produce the date/time string
        val tempyear = "0000" + last_update_date.get(Calendar.YEAR).toString() //Year
        val year = tempyear.reversed().substring(0,4).reversed()

        val tempmonth = "00" + (last_update_date.get(Calendar.MONTH) + 1).toString() //Month
        val month = tempmonth.reversed().substring(0,2).reversed()

        val tempdate = "00" + last_update_date.get(Calendar.DATE).toString() //Day
        val date = tempdate.reversed().substring(0,2).reversed()

        val temphour = "0000" + last_update_date.get(Calendar.HOUR_OF_DAY).toString() //Hour
        val hour = temphour.reversed().substring(0,2).reversed()

        val tempminute = "00" + last_update_date.get(Calendar.MINUTE).toString() //Minute
        val minute = tempminute.reversed().substring(0,2).reversed()

        val tempsecond = "00" + last_update_date.get(Calendar.SECOND).toString() //Second
        val second = tempsecond.reversed().substring(0,2).reversed()

        return date + "/" + month + "/" + year + " " + hour + ":" + minute + ":" + second
    }

    /** Reads the stored last feed stamp of this device */
    fun get_last_feed_stamp(): Long {
        // Selects this device's row by id, with every other filter null, and reads last_feed_stamp
        // from the first row, or 0 when there is none. db must be set, and the in-memory
        // last_feed_stamp Calendar is neither read nor changed.
        val data = db?.select(id, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
                null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
                null, null)
        if(data!!.count > 0){
            data.moveToNext()
            return data.getLong(data.getColumnIndexOrThrow("last_feed_stamp"))
        }else{
            // here to capture when the device has no stored row yet
            return 0
        }
    }

    /** Stores the last feed stamp of this device */
    fun set_last_feed_stamp(last_feed_stamp : Long){
        // Writes straight to db; the last_feed_stamp field is left unchanged.
        db?.update_last_feed_stamp(id, last_feed_stamp)
    }

    fun init_rain_last_uploaded(date_int :Long){
        // Converts the stored number with int_to_calendar and sets memory only.
        last_uploaded = int_to_calendar(date_int)
    }

    fun set_rain_last_uploaded(date_int :Long){
        init_rain_last_uploaded(date_int)
        // The db call receives only the id, not date_int.
        db?.update_last_rain_uploaded(id)
    }

    fun init_rain_last_downloaded(date_int :Long) {
        last_downloaded = int_to_calendar(date_int)
    }

    fun set_rain_last_downloaded(date_int: Long) {
        init_rain_last_downloaded(date_int)
        db?.update_last_rain_downloaded(id)
    }

    fun get_longitude(): Double {
        return location[0]
    }

    fun get_latitude(): Double {
        return location[1]
    }

    fun init_location(lon :Double, lat :Double){
        location[0] = lon
        location[1] = lat
    }

    fun set_location(lon: Double, lat:Double){
        init_location(lon, lat)
        // db must be set here because it is dereferenced with !!, while the single-coordinate
        // setters below use db? instead.
        db!!.update_location(id, lon, lat)
    }

    fun set_longitude(lon :Double){
        // Out-of-range longitudes are ignored without error; both ends, -180 and 180, are
        // accepted.
        if(-180 <= lon && lon <= 180){
            location[0] = lon
            db?.update_longitude(id, lon)
        }
    }

    fun set_latitude(lat :Double){
        // Same rule as for longitude, with the inclusive range -90..90.
        if(-90 <= lat && lat <= 90){
            location[1] = lat
            db?.update_latitude(id, lat)
        }
    }

    fun get_type() :String{
        return device_type
    }

    fun get_type_description() :String{
        // indexOf returns -1 for an unknown type, which fails the check and yields an empty
        // string; e.g. C gives index 2 and Custom Rainmeter.
        val index = VERSION_TYPES.indexOf(device_type)
        if(index >= 0 && index < VERSION_DESCRIPTIONS.size){
            return VERSION_DESCRIPTIONS[index]
        }
        return ""
    }

    /** returns the version string e.g. D01.01.01 */
    fun get_version():String{
        return version
    }

    fun set_version(data :String){
        // Accepts only 9-character strings whose first letter is in VERSION_TYPES and whose rest
        // is digits around two dots. E.g. G01.02.03 passes and sets device_type to G, while
        // X01.02.03 or D01-02-03 returns with nothing changed.
        if(data.length == VERSION_LENGTH){
            val type = data.substring(0,1)
            val rest = data.substring(1)
            val checker = Regex("\\d*\\.\\d*\\.\\d*")
            if(!VERSION_TYPES.contains(type)){
                return
            }
            if(!checker.matches(rest)){
                return
            }

            // At this point, all ok,
            version = data
            // device_type follows the version's first letter in memory, but only the full version
            // string is passed to db.
            device_type = type

            db?.update_version(id, data)

        }
    }

    fun get_power_save_mode() : String {
        return power_save_mode
    }

    fun set_power_save_mode(data: String){
        power_save_mode = data
        // Any string is stored here, unlike invert_power_save_mode, which only toggles between OFF
        // and ON.
        db?.update_power_save_mode(id, data, now())
    }

    fun invert_power_save_mode(){
        // Anything other than OFF, including an unexpected value, becomes OFF; the new mode is
        // then persisted with the current time.
        if(power_save_mode == "OFF"){
            power_save_mode = "ON"
        }else{
            power_save_mode = "OFF"
        }
        db?.update_power_save_mode(id, power_save_mode, now())
    }

    //endregion


}
