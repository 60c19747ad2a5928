package com.beltelin.weatherstation.data

import android.database.sqlite.SQLiteDatabase
import com.beltelin.weatherstation.main.MainActivity

/**
 * This equals the length of the default version D01.01.01, whose first letter is in VERSION_TYPES.
 */
val VERSION_LENGTH = 9
val VERSION_TYPES = arrayOf("D", "G", "C")
/**
 * These match VERSION_TYPES by index.
 */
val VERSION_DESCRIPTIONS = arrayOf("USB Rainmeter", "GSM Rainmeter", "Custom Rainmeter")
val DEFAULT_CONNECTED_STATUS = "N"
/**
 * 10 ticks give 1.02 mm.
 */
val MM_PER_TICK = 0.102f

val RAIN_MEMETER_DEFAULT_NAME : String = "Untitled"
val RAIN_MEMETER_DEFAULT_BATTERY : Int = 100
val RAIN_MEMETER_DEFAULT_MEMORY = 0
val RAIN_MEMETER_DEFAULT_VERSION = "D01.01.01"
val RAIN_MEMETER_DEFAULT_CELL_N = "+0000000000"
val RAIN_MEMETER_DEFAULT_CELL_D = 0
val RAIN_MEMETER_DEFAULT_LONGITUDE = 0.0
val RAIN_MEMETER_DEFAULT_LATITUDE = 0.0
val RAIN_MEMETER_DEFAULT_POWER_SAVE : String = "F"
val RAIN_MEMETER_DEFAULT_STATUS : String = "OK"


// a rainmeters global (valtozo) adatszerkezet
var rainmeter_list: RainmetersList? = null

/**
 * Replaces any earlier global list.
 */
fun rainmeter_list_init(context : MainActivity, dbHelper : WeatherStationDbHelper) {
    val db: SQLiteDatabase = dbHelper.writableDatabase
    rainmeter_list = RainmetersList(db, context)
}
