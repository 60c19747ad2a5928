/*
 * Feeds one raw meter log, given as hex text, through IncommingDataProcessor and then reads the
 * stored rows back from the database. Before processing, MainActivity must be set up, RM01
 * registered and connected, and the processor reset.
 */
package com.beltelin.weatherstation.sync

import com.beltelin.weatherstation.data.Entry_Interval
import com.beltelin.weatherstation.data.Entry_Type
import com.beltelin.weatherstation.data.rainmeter_list
import com.beltelin.weatherstation.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class IncommingDataProcessorTest {
    /**
     * Returns the value column of the first RM01 row for the type, interval and stamp. It returns
     * null when no row matches.
     */
    private fun value(type: Entry_Type, interval: Entry_Interval, at: Long): Int? {
        val c = rainmeter_list!!.db_e.select("RM01", type, interval, at)
        return if (c.moveToFirst()) c.getInt(c.getColumnIndexOrThrow("value")) else null
    }

    @Test
    fun decodesEachRecordKind() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        rainmeter_list!!.register_new_rainmeter("RM01", "Farm")
        rainmeter_list!!.set_connected_rainmeter("RM01")
        val p = IncommingDataProcessor(rainmeter_list)
        // The processor is reset before the log is fed in, so no state from earlier decoding
        // carries over into this log.
        p.resetAll()
        // Daily record of 2014-05-11 07:00:00 (the app's own test data); a rain tick 0xC7 (bit 16
        // set) 65920 s after 7:00; 150 ticks 60 s after 7:00; a snapshot 1 h after 7:00; a
        // snapshot 2 h after 7:00 with a wrong checksum.
        val log = "A6 FA CE 14 05 11 07 00 00 29 01 00 29 00 0B 00 16 00 ED C7 01 80 D4 00 3C 00 96 00 00 00 " +
            "F6 00 00 37 84 1C 0C 00 FD 0A 00 00 00 00 10 0E 00 00 02 F6 00 00 37 84 1C 0C 00 FD 0A 00 00 00 00 20 1C 00 00 E5"
        // Each space-separated hex pair is parsed as an Int and narrowed to a Byte, so pairs above
        // 7F become negative bytes.
        p.processDeviceData(log.split(" ").map { it.toInt(16).toByte() }.toTypedArray())
        // The feed stamp equals the daily record's own time, in yyyyMMddHHmmss form.
        assertEquals(20140511070000L, rainmeter_list!!.get_connected_rainmeter()!!.get_last_feed_stamp())
        // 7:00 plus 65920 s (18 h 18 min 40 s) lands at 01:18:40 on the next day, which gives
        // 20140512011840.
        assertEquals(1, value(Entry_Type.RAIN, Entry_Interval.TICK, 20140512011840L))
        assertEquals(150, value(Entry_Type.RAIN, Entry_Interval.TICK, 20140511070100L))
        // The snapshot taken 1 h after 7:00 is stored under the quarter-hour interval at 08:00.
        assertEquals(listOf(55, 23, 12, 104), listOf(Entry_Type.HUMIDITY_CURRENT, Entry_Type.TEMPERATURE_CURRENT,
            Entry_Type.WIND_SPEED, Entry_Type.WIND_DIRECTION).map { value(it, Entry_Interval.QUARTER_HOUR, 20140511080000L) })
        // The snapshot with the wrong checksum (2 h after 7:00, so 09:00) must leave no row.
        assertEquals(null, value(Entry_Type.TEMPERATURE_CURRENT, Entry_Interval.QUARTER_HOUR, 20140511090000L))
    }
}
