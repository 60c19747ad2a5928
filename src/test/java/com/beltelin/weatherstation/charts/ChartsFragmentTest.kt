/*
 * Robolectric tests of the charts screen, each run against a MainActivity from openCharts, where
 * meter ABCD holds a fixed set of readings and EFGH holds none. The helpers drive the screen as a
 * user would: pick sets a NumberPicker and fires its listener, drag sends a down, move and up
 * gesture to a chart, and tab selects a charts tab. Each helper idles the main looper so the
 * posted work finishes before the asserts. The tests then read back the pickers, the total text
 * views and the MediumChart entries, and the last test calls select_and_fill on the entries table
 * directly.
 */
package com.beltelin.weatherstation.charts

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.Button
import android.widget.NumberPicker
import android.widget.TextView
import com.beltelin.weatherstation.R
import com.beltelin.weatherstation.charts.views.MediumChart
import com.beltelin.weatherstation.data.Entry_Interval
import com.beltelin.weatherstation.data.Entry_Type
import com.beltelin.weatherstation.data.now
import com.beltelin.weatherstation.data.rainmeter_list
import com.beltelin.weatherstation.main.MainActivity
import com.beltelin.weatherstation.value_editor.ChangeValueActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Starts the app, registers meter ABCD with readings up to 2 March 2025 and EFGH without, and taps the charts tab: the charts open on the last reading. */
fun openCharts(): MainActivity {
    val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    // rainmeter_list must already be set by MainActivity's setup; the !! throws and fails the test
    // otherwise.
    val l = rainmeter_list!!
    l.registerRainmeter("ABCD")
    l.registerRainmeter("EFGH")
    // Every reading goes to ABCD, with now() as its app time-stamp.
    fun put(type: Entry_Type, interval: Entry_Interval, datetime: Long, value: Int) =
        l.db_e.insert_entry_for_interval("ABCD", type, interval, datetime, now(), value)
    // Each day is YYYYMMDD; multiplied by 1000000 it becomes that midnight, and its value is the
    // MMDD part, e.g. 20250302 gives 20250302000000 with value 302. 27 February and every other
    // day not listed have no reading.
    for (d in listOf(20241201L, 20241231, 20250101, 20250226, 20250228, 20250301, 20250302))
        put(Entry_Type.RAIN, Entry_Interval.DAY, d * 1000000, (d % 10000).toInt())
    // Day readings for 2 March only, so other days show no temperature, humidity or wind.
    for ((type, v) in listOf(Entry_Type.TEMPERATURE_HIGH to 25, Entry_Type.TEMPERATURE_LOW to 5, Entry_Type.HUMIDITY_HIGH to 90,
            Entry_Type.HUMIDITY_LOW to 40, Entry_Type.WIND_SPEED to 12, Entry_Type.WIND_DIRECTION to 90))
        put(type, Entry_Interval.DAY, 20250302000000, v)
    // A single hourly temperature at 2 March midnight; it is what the chart shows once the
    // interval picker is on hours.
    put(Entry_Type.TEMPERATURE_CURRENT, Entry_Interval.HOUR, 20250302000000, 7)
    main.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_charts
    // Runs the work posted by the tab switch before the tests read the screen.
    shadowOf(Looper.getMainLooper()).idle()
    return main
}

@RunWith(RobolectricTestRunner::class)
class ChartsFragmentTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own freshly opened charts
     * screen.
     */
    private val main = openCharts()

    private fun pick(id: Int, v: Int) {
        val p = main.findViewById<NumberPicker>(id)
        val old = p.value
        p.value = v
        // Setting value in code does not call the listener, so the test calls the one recorded by
        // Robolectric's shadow, with the old and new values a user's change would give.
        shadowOf(p).onValueChangeListener.onValueChange(p, old, v)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun picked() = listOf(R.id.numpick_year, R.id.numpick_month, R.id.numpick_day).map { main.findViewById<NumberPicker>(it).value }
    private fun text(id: Int) = main.findViewById<TextView>(id).text.toString()
    private fun chart(id: Int) = main.findViewById<MediumChart>(id)
    /**
     * The last entry is the one at the picked date.
     */
    private fun last(id: Int) = chart(id).chart_entries.last()
    private fun tab(i: Int) { main.findViewById<TabLayout>(R.id.tab_charts).getTabAt(i)!!.select(); shadowOf(Looper.getMainLooper()).idle() }

    /** A drag of one slot: right goes back in time, left forward. */
    private fun drag(id: Int, slots: Int) {
        val c = chart(id)
        // One slot is the chart width divided by the number of entries shown, e.g. 720 px over 30
        // entries gives 24 px. A negative slots value drags left.
        val dx = slots * c.viewWidth / c.dataManager.displayEntriesCount.toFloat()
        val t = SystemClock.uptimeMillis()
        // All three events carry the same time t, and the up lands where the move ended.
        for ((action, x) in listOf(MotionEvent.ACTION_DOWN to 300f, MotionEvent.ACTION_MOVE to 300f + dx, MotionEvent.ACTION_UP to 300f + dx))
            c.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, 100f, 0))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun tabsShowStoredReadingsAndPickersMoveChartsAndTotals() {
        val tabs = main.findViewById<TabLayout>(R.id.tab_charts)
        assertEquals(listOf("Rain", "Temp", "Humidity", "Wind"), (0..3).map { tabs.getTabAt(it)!!.text.toString() })
        assertEquals(listOf(2025, 3, 2), picked())
        // Newest first: 2 March is 302, 1 March is 301, 28 February is 228, and then 27 February,
        // which has no reading and so maps to -1.
        assertEquals(listOf(302, 301, 228, -1), chart(R.id.medium_chart_rainfall).chart_entries.reversed().take(4).map { if (it.isset) it.values[0] else -1 })
        assertEquals(listOf(25, 5), last(R.id.medium_chart_temperature).values.toList())
        // The totals are rain, temperature low/high, humidity low/high, wind speed, and the 90
        // degree direction shown as E.
        assertEquals(listOf("302", "5/25", "40/90", "12", "E"),
            listOf(R.id.total_value_rain, R.id.total_value_temp_l, R.id.total_value_humid, R.id.total_value_windspeed, R.id.total_text).map { text(it) })
        tab(3)
        assertEquals(listOf(12, 90), last(R.id.medium_chart_wind).values.toList())
        tab(1)
        // Index 0 is the hour interval, where the only reading is the 7 at 2 March midnight.
        pick(R.id.numpick_interval, 0)
        assertEquals(7, last(R.id.medium_chart_temperature).values[0])
        assertEquals("7", text(R.id.total_value_temp_l))
        // Back to days (index 1), then day 1: 1 March has rain 301 but no temperature, which shows
        // as --/--.
        pick(R.id.numpick_interval, 1)
        pick(R.id.numpick_day, 1)
        assertEquals(301, last(R.id.medium_chart_rainfall).values[0])
        assertEquals(listOf("301", "--/--"), listOf(text(R.id.total_value_rain), text(R.id.total_value_temp_l)))
        // Index 1 is EFGH, registered second, which has no readings.
        pick(R.id.numpick_id, 1)
        assertEquals("--", text(R.id.total_value_rain))
        assertTrue(chart(R.id.medium_chart_rainfall).chart_entries.none { it.isset })
    }

    @Test
    fun dragMovesAcrossMonthAndYearEndsAndThePickersAndOtherChartsFollow() {
        // Two slots back from 2 March cross into February: first 1 March, then 28 February in a
        // non-leap year.
        drag(R.id.medium_chart_rainfall, 1)
        drag(R.id.medium_chart_rainfall, 1)
        assertEquals(listOf(2025, 2, 28), picked())
        assertEquals(20250228000000, last(R.id.medium_chart_temperature).datetimestamp)
        // Month 1 and day 1 move the date to 1 January 2025, so the next drag crosses the year end
        // to 31 December 2024, value 1231.
        pick(R.id.numpick_month, 1)
        pick(R.id.numpick_day, 1)
        drag(R.id.medium_chart_rainfall, 1)
        assertEquals(listOf(2024, 12, 31), picked())
        assertEquals(1231, last(R.id.medium_chart_rainfall).values[0])
        // A negative slot drags forward again, back over the year end.
        drag(R.id.medium_chart_rainfall, -1)
        assertEquals(listOf(2025, 1, 1), picked())
    }

    @Test
    fun aTapAfterADragDoesNotGlideAndAGlideStopsAtTheLastReading() {
        val c = chart(R.id.medium_chart_rainfall)
        drag(R.id.medium_chart_rainfall, 1)
        val t = SystemClock.uptimeMillis()
        // A down and an up at one point, with no move between them, is a tap; it must leave no
        // momentum from the earlier drag.
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) c.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 300f, 100f, 0))
        assertEquals(0, c.xMomentum)
        // Two slots forward from 1 March would pass 2 March, the last reading.
        drag(R.id.medium_chart_rainfall, -2)
        val canvas = Canvas(Bitmap.createBitmap(c.width, c.height, Bitmap.Config.ARGB_8888))
        // Each draw lets a glide advance; 200 draws give it time to end, and it must end at 2
        // March.
        repeat(200) { c.draw(canvas) }
        assertEquals(0, c.xMomentum)
        assertEquals(listOf(2025, 3, 2), picked())
    }

    @Test
    fun monthPickerPullsTheDayIntoTheNewMonth() {
        // Day 31 in March, then April, which has 30 days, so the day is pulled back to 30.
        pick(R.id.numpick_day, 31)
        pick(R.id.numpick_month, 4)
        // Dividing by 1000000 drops hhmmss and leaves YYYYMMDD.
        assertEquals(20250430L, rainmeter_list!!.getDatetime() / 1000000)
        assertEquals(20250430000000, last(R.id.medium_chart_rainfall).datetimestamp)
    }

    @Test
    fun yearlyChartOfAMeterWithoutReadingsStopsAtThisYear() {
        // EFGH with the year interval (index 4), on the wind tab.
        pick(R.id.numpick_id, 1)
        pick(R.id.numpick_interval, 4)
        tab(3)
        val year = java.util.Calendar.getInstance().get(java.util.Calendar.YEAR)
        // A drag two years forward must stop at the current year, even though EFGH has no readings
        // to bound it.
        drag(R.id.medium_chart_wind, -2)
        assertEquals(year, picked()[0])
    }

    @Test
    fun backOnChartsStaysOnCharts() {
        // Back must keep the charts tab selected rather than leave it.
        main.onBackPressedDispatcher.onBackPressed()
        assertEquals(R.id.navigation_charts, main.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId)
    }

    @Test
    fun editButtonOpensTheEditorForTheSelectedMeter() {
        main.findViewById<Button>(R.id.btn_edit_value).performClick()
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(ChangeValueActivity::class.java.name, intent.component!!.className)
        // The intent carries the selected meter's id under MainActivity.RAINMETER_ID.
        assertEquals("ABCD", intent.getStringExtra(MainActivity.RAINMETER_ID))
    }

    @Test
    fun selectAndFillGivesOneEntryPerStepAndLeavesGapsUnset() {
        // From 25 February to 1 March with both ends inclusive, at one entry per day.
        val e = rainmeter_list!!.db_e.select_and_fill("ABCD", Entry_Type.RAIN, Entry_Interval.DAY, 20250225000000, 20250301000000)
        assertEquals(listOf(20250225000000, 20250226000000, 20250227000000, 20250228000000, 20250301000000), e.map { it.datetimestamp })
        // openCharts stored only 26 and 28 February and 1 March, so 25 and 27 February come back
        // unset.
        assertEquals(listOf(false, true, false, true, true), e.map { it.isset })
    }
}
