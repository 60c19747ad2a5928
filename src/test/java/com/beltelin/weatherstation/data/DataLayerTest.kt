/*
 * Checks the app's data layer against a Robolectric SQLite database: the yyyyMMddHHmmss long
 * encoding of times and its bucket starts, writing and reading one entry, rebuilding day high and
 * low from quarter-hour readings, cursor closing during chart fill, and rain saved through the
 * global rainmeter_list. Most tests work on the writable database of a WeatherStationDbHelper
 * built on the Robolectric application. The cursor test instead builds an in-memory database whose
 * cursor factory records every cursor opened, so it can check afterwards that each one was closed.
 * The rain test needs MainActivity set up first, because that is what makes rainmeter_list
 * non-null.
 */
package com.beltelin.weatherstation.data

import android.database.Cursor
import android.database.sqlite.SQLiteCursor
import android.database.sqlite.SQLiteDatabase
import com.beltelin.weatherstation.main.MainActivity
import org.robolectric.RuntimeEnvironment
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DataLayerTest {
    /**
     * JUnit makes a new instance for each test method, so each test opens the helper's writable
     * database anew.
     */
    private val db = WeatherStationDbHelper(RuntimeEnvironment.getApplication()).writableDatabase

    @Test
    fun datesEncodeBothWaysAndFindBucketStarts() {
        // Times are longs in yyyyMMddHHmmss digits: 20210315143712 is 2021-03-15 14:37:12.
        // Calendar.MONTH counts from zero, so March is compared as Calendar.MARCH rather than 3.
        val cal = int_to_calendar(20210315143712)
        assertEquals(2021, cal.get(Calendar.YEAR))
        assertEquals(Calendar.MARCH, cal.get(Calendar.MONTH))
        assertEquals(15, cal.get(Calendar.DAY_OF_MONTH))
        assertEquals(14, cal.get(Calendar.HOUR_OF_DAY))
        // The round trip must give back the same long, seconds included.
        assertEquals(20210315143712, calendar_to_int(cal))
        // 14:37:12 falls in the bucket that starts at 14:30:00; minutes are rounded down to a
        // multiple of 15 and seconds are dropped.
        assertEquals(20210315143000, getLastQuarterHour(20210315143712))
        // 17 March 2021 is a Wednesday; its week starts on Sunday 14 March.
        assertEquals(20210314000000, getLastWeek(20210317120000))
        // 1 January 2021 is a Friday, so its week starts on Sunday 27 December 2020; the bucket
        // start crosses into the previous year.
        assertEquals(20201227000000, getLastWeek(20210101080000))
    }

    @Test
    fun entryIsWrittenAndReadBack() {
        val table = table_data_entry(db)
        // Row for meter AB12: rain, day bucket starting at midnight on 15 March, updated at 08:00,
        // value 42.
        table.insert("AB12", Entry_Type.RAIN, Entry_Interval.DAY, 20210315000000, 20210315080000, 42)
        // Selects by meter, type, interval and bucket start, with the six remaining filters left
        // null.
        val c = table.select("AB12", Entry_Type.RAIN, Entry_Interval.DAY, 20210315000000, null, null, null, null, null, null)
        // Exactly one row must match, so the insert made no duplicate row.
        assertEquals(1, c.count)
        c.moveToFirst()
        assertEquals(42, c.getInt(c.getColumnIndexOrThrow("value")))
    }

    @Test
    fun quarterHourReadingsRebuildTheDayHighAndLow() {
        val data = table_rainmeters_data_manage(db)
        // Three readings on 15 March (120, 250, 180) and one at 00:15 on 16 March (900), which
        // belongs to the next day.
        for ((time, value) in listOf(20210315061500L to 120, 20210315133000L to 250, 20210315234500L to 180, 20210316001500L to 900)) {
            data.insert_entry_for_interval("AB12", Entry_Type.TEMPERATURE_CURRENT, Entry_Interval.QUARTER_HOUR, time, time, value)
        }
        // A time at noon is passed, yet the day bucket still starts at midnight. The high comes
        // out as 250, not 900, so the 16 March reading is left out of the 15 March day.
        data.update_entry_for_interval("AB12", Entry_Type.TEMPERATURE_HIGH, Entry_Interval.DAY, 20210315120000, 1)
        data.update_entry_for_interval("AB12", Entry_Type.TEMPERATURE_LOW, Entry_Interval.DAY, 20210315120000, 1)
        assertEquals(250, dayValue(data, Entry_Type.TEMPERATURE_HIGH))
        assertEquals(120, dayValue(data, Entry_Type.TEMPERATURE_LOW))
    }

    @Test
    fun chartFillAndWindPeakCloseTheirCursors() {
        val cursors = ArrayList<Cursor>()
        // SQLiteDatabase.create with a factory gives an in-memory database, and the lambda adds
        // every cursor it creates to the list.
        val tracked = SQLiteDatabase.create { _, driver, table, query -> SQLiteCursor(driver, table, query).also { cursors += it } }
        // The helper's onCreate builds the app's schema on this tracked database.
        WeatherStationDbHelper(RuntimeEnvironment.getApplication()).onCreate(tracked)
        val data = table_rainmeters_data_manage(tracked)
        data.insert_entry_for_interval("AB12", Entry_Type.WIND_SPEED, Entry_Interval.QUARTER_HOUR, 20210315061500, 1, 30)
        data.insert_entry_for_interval("AB12", Entry_Type.WIND_DIRECTION, Entry_Interval.QUARTER_HOUR, 20210315061500, 1, 90)
        data.update_entry_for_interval("AB12", Entry_Type.WIND_SPEED, Entry_Interval.DAY, 20210315120000, 1)
        // The single quarter-hour wind speed of 30 becomes the day's value, returned in the first
        // filled chart entry.
        assertEquals(30, data.select_and_fill("AB12", Entry_Type.WIND_SPEED, Entry_Interval.DAY, 20210315000000, 20210315000000)[0].values[0])
        // Every cursor opened by the insert, update and fill calls must be closed by now.
        assertTrue(cursors.all { it.isClosed })
    }

    @Test
    fun collectedRainIsSavedUnderTheConnectedMeterAndDroppedWithoutOne() {
        // Setting up MainActivity creates the global rainmeter_list used below.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val list = rainmeter_list!!
        list.setStartStatus(0xFA.toByte(), 0xCE.toByte())
        // This rain is counted before any meter is registered or connected.
        list.tickRain(3600)
        list.setConnectedDate(2021, 3, 15) // no meter yet: nothing to save it under
        list.register_new_rainmeter("AB12", "Farm")
        list.set_connected_rainmeter("AB12")
        list.tickRain(3600)
        list.setConnectedDate(2021, 3, 16)
        // Only the rain ticked after AB12 was connected is saved, as one HOUR row at 08:00 on 15
        // March; the earlier rain adds no row.
        assertEquals(1, list.db_e.select("AB12", Entry_Type.RAIN, Entry_Interval.HOUR, 20210315080000).count)
    }

    /**
     * Reads the DAY row for AB12 at 15 March midnight; moveToFirst must find a row or getInt
     * fails.
     */
    private fun dayValue(data: table_rainmeters_data_manage, type: Entry_Type): Int {
        val c = data.select("AB12", type, Entry_Interval.DAY, 20210315000000)
        c.moveToFirst()
        return c.getInt(c.getColumnIndexOrThrow("value"))
    }
}
