/*
 * Generates, refreshes and prints demo weather data for each rainmeter in the global
 * rainmeter_list, using its db_e entry table. The shared DEMO_YEAR, DEMO_MONTH and DEMO_DAY
 * variables hold a 1-based start date. Each fill or update function builds a Calendar from that
 * date and runs every rainmeter from the same date. It then writes back the date just past the
 * last slot, so the next call continues from there. The DEMO_RAIN, DEMO_T_* and DEMO_HUMID random
 * walks are never reset, so they carry over between rainmeters and between calls.
 */
package com.beltelin.weatherstation.data

import android.database.Cursor
import android.util.Log
import java.util.Calendar
import java.util.Random

/**
 * Deletes four fixed rainmeter ids through db_r, one call per id.
 */
fun remove_rainmeters() {
    rainmeter_list!!.db_r.delete("RX81")
    rainmeter_list!!.db_r.delete("Z9LA")
    rainmeter_list!!.db_r.delete("OL3A")
    rainmeter_list!!.db_r.delete("96GB")
}

/**
 * Rainmeters are filled first because fill_rainmeters_entries iterates over whatever
 * rainmeter_list holds when it runs.
 */
fun fill_database_with_demo_data() {
    fill_rainmeters()
    fill_rainmeters_entries()
}

fun display_db_contents() {
    lateinit var result : Cursor
    Log.i("SELECT_DATA_", "DATA ENTRIES:")
    // Reads the weekly HUMIDITY_LOW rows of id LEON and logs the id, type, interval, datetime and
    // value of each row; the cursor is closed after the last row.
    result = rainmeter_list?.db_e?.select("LEON", Entry_Type.HUMIDITY_LOW, Entry_Interval.WEEK, null)!!
    while (result!!.moveToNext()) {
        Log.i("SELECT_DATA_", "ID: " + result.getString(result.getColumnIndexOrThrow("id")) +
                ", TYPE: " + result.getString(result.getColumnIndexOrThrow("type"))+ ", INTERVAL: " + result.getString(result.getColumnIndexOrThrow("interval"))
                + ", DATETIME: " + result.getString(result.getColumnIndexOrThrow("datetime")) + ", VALUE: " + result.getString(result.getColumnIndexOrThrow("value")))
    }
    result.close()
}

fun reset_fill_counter() {
    // The month here is 1-based; each generator subtracts 1 when it builds the Calendar.
    DEMO_YEAR = 2019
    DEMO_MONTH = 12
    DEMO_DAY = 31
}

fun fill_rainmeters() {
}

// entries “demο”
var DEMO_ID = "Z9LA"
var DEMO_DAY = 1
var DEMO_MONTH = 11
var DEMO_YEAR = 2018
var DEMO_RAIN = 5 //>= 0
var DEMO_T_LOW = 1
var DEMO_T_HIGH = 1
var DEMO_HUMID = 1
/**
 * Days generated per rainmeter, which also gives 24 * 500 = 12000 hourly rain rows and (500 + 7) /
 * 7 = 72 weekly slots.
 */
val DEMO_DAYS_LIMIT = 500

fun update_rainmeters_entries_days() {

    val c = Calendar.getInstance()
    c.set(
        DEMO_YEAR,
        (DEMO_MONTH - 1),
        DEMO_DAY,
        0,
        0,
        0
    ) //v „num_months - 1, z 0 hónap a januar, 1-ből február, és így tovább.

    // With an empty list the body never runs, and the write-back below leaves the start date
    // unchanged.
    for (j in 0..(rainmeter_list!!.size() - 1)) {
        DEMO_ID = rainmeter_list!!.get_rainmeter(
            j
        )
            ?.get_id()!!

        // every rainmeter starts again from the demo start date
        c.set(DEMO_YEAR, (DEMO_MONTH - 1), DEMO_DAY, 0, 0, 0)

        //update rainfall days
        for (i in 1..(DEMO_DAYS_LIMIT)) {
            rainmeter_list?.db_e!!.update_entry_for_interval(
                DEMO_ID,
                Entry_Type.RAIN,
                Entry_Interval.DAY,
                calendar_to_int(c),
                now()
            )
            c.add(Calendar.DATE, 1)
        }
    }

    // c is now 500 days past the start, e.g. 2018-11-01 becomes 2020-03-15, and that date becomes
    // the next call's start.
    DEMO_YEAR = c.get(Calendar.YEAR)
    DEMO_MONTH = c.get(Calendar.MONTH) + 1
    DEMO_DAY = c.get(Calendar.DAY_OF_MONTH)
}

fun update_rainmeters_entries_weeks() {

    val c = Calendar.getInstance()
    c.set(
        DEMO_YEAR,
        (DEMO_MONTH - 1),
        DEMO_DAY,
        0,
        0,
        0
    ) //v „num_months - 1, z 0 hónap a januar, 1-ből február, és így tovább.

    for (j in 0..(rainmeter_list!!.size() - 1)) {
        DEMO_ID = rainmeter_list!!.get_rainmeter(
            j
        )
            ?.get_id()!!
        // every rainmeter starts again from the demo start date
        c.set(DEMO_YEAR, (DEMO_MONTH - 1), DEMO_DAY, 0, 0, 0)
        // One timestamp is taken per rainmeter and shared by all of its weekly updates.
        val now = now()
        //update temperature and humidity weeks

        for (i in 1..(((DEMO_DAYS_LIMIT + 7) / 7))) {
            rainmeter_list?.db_e!!.update_entry_for_interval(
                DEMO_ID,
                Entry_Type.TEMPERATURE_LOW,
                Entry_Interval.WEEK,
                calendar_to_int(c),
                now
            )
            rainmeter_list?.db_e!!.update_entry_for_interval(
                DEMO_ID,
                Entry_Type.TEMPERATURE_HIGH,
                Entry_Interval.WEEK,
                calendar_to_int(c),
                now
            )
            rainmeter_list?.db_e!!.update_entry_for_interval(
                DEMO_ID,
                Entry_Type.HUMIDITY_HIGH,
                Entry_Interval.WEEK,
                calendar_to_int(c),
                now
            )
            // 72 steps of 7 days move the date 504 days, and that end date is written back below.
            c.add(Calendar.DATE, 7)
        }

    }

    DEMO_YEAR = c.get(Calendar.YEAR)
    DEMO_MONTH = c.get(Calendar.MONTH) + 1
    DEMO_DAY = c.get(Calendar.DAY_OF_MONTH)
}

fun fill_rainmeters_entries() {

    val c = Calendar.getInstance()
    c.set(
        DEMO_YEAR,
        (DEMO_MONTH - 1),
        DEMO_DAY,
        0,
        0,
        0
    ) //v „num_months - 1, z 0 hónap a januar, 1-ből február, és így tovább.

    for (j in 0..(rainmeter_list!!.size() - 1)) {
        DEMO_ID = rainmeter_list!!.get_rainmeter(
            j
        )
            ?.get_id()!!
        // every rainmeter starts again from the demo start date
        c.set(DEMO_YEAR, (DEMO_MONTH - 1), DEMO_DAY, 0, 0, 0)
        val random = Random()
        val now = now()
        //update rainfall hours
        for (i in 1..(24 * DEMO_DAYS_LIMIT)) {
            // Rain is a random walk. At zero, a 1 in 40 chance jumps it to 0..19; otherwise it
            // changes by -10..+1 per hour, so showers die out within a few hours.
            DEMO_RAIN += if (DEMO_RAIN == 0) {
                if (random.nextInt(40) == 1) random.nextInt(20)
                else 0
            } else {
                random.nextInt(12) - 10
            }
            // Rain is clamped to 0..40; e.g. 3 plus a step of -10 gives -7, which is stored as 0.
            if (DEMO_RAIN < 0) {
                DEMO_RAIN = 0
            } else if (DEMO_RAIN > 40) {
                DEMO_RAIN = 40
            }
            rainmeter_list?.db_e!!.insert_entry_for_interval(
                DEMO_ID,
                Entry_Type.RAIN,
                Entry_Interval.HOUR,
                calendar_to_int(c),
                now,
                DEMO_RAIN
            )
            c.add(Calendar.HOUR_OF_DAY, 1)
        }

        // The hourly loop moved c by 12000 hours, so c is reset before the daily loop.
        c.set(DEMO_YEAR, (DEMO_MONTH - 1), DEMO_DAY, 0, 0, 0)
        //update temperature and humidity days
        for (i in 1..(DEMO_DAYS_LIMIT)) {
            //assumptions: daily low is at least 0 and at most 5 below the high, daily high is between 20 and 40
            DEMO_T_HIGH += random.nextInt(6) - 3
            // The high moves by -3..+2 a day and stays within 20..40; from its initial 1 it is
            // lifted to 20 on the first day.
            if (DEMO_T_HIGH > 40) {
                DEMO_T_HIGH = 40
            }
            if (DEMO_T_HIGH < 20) {
                DEMO_T_HIGH = 20
            }
            DEMO_T_LOW += random.nextInt(6) - 3
            // The low is capped at high minus 5 and then floored at 0. Since the high is at least
            // 20, the cap is at least 15 and the floor never undoes it.
            if (DEMO_T_LOW > DEMO_T_HIGH - 5) {
                DEMO_T_LOW = DEMO_T_HIGH - 5
            }
            if (DEMO_T_LOW < 0) {
                DEMO_T_LOW = 0
            }
            DEMO_HUMID += random.nextInt(16) - 8
            // Humidity moves by -8..+7 a day and stays within 10..60.
            if (DEMO_HUMID > 60) {
                DEMO_HUMID = 60
            }
            if (DEMO_HUMID < 10) {
                DEMO_HUMID = 10
            }

            // One timestamp is shared by the three rows of each day.
            val now1 = now()
            rainmeter_list?.db_e!!.insert_entry_for_interval(
                DEMO_ID,
                Entry_Type.TEMPERATURE_LOW,
                Entry_Interval.DAY,
                calendar_to_int(c),
                now1,
                DEMO_T_LOW
            )
            rainmeter_list?.db_e!!.insert_entry_for_interval(
                DEMO_ID,
                Entry_Type.TEMPERATURE_HIGH,
                Entry_Interval.DAY,
                calendar_to_int(c),
                now1,
                DEMO_T_HIGH
            )
            rainmeter_list?.db_e!!.insert_entry_for_interval(
                DEMO_ID,
                Entry_Type.HUMIDITY_HIGH,
                Entry_Interval.DAY,
                calendar_to_int(c),
                now1,
                DEMO_HUMID
            )
            c.add(Calendar.DATE, 1)
        }
    }

    DEMO_YEAR = c.get(Calendar.YEAR)
    DEMO_MONTH = c.get(Calendar.MONTH) + 1
    DEMO_DAY = c.get(Calendar.DAY_OF_MONTH)

}
