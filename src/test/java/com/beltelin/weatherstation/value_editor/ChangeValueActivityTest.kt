/*
 * Tests ChangeValueActivity, opened from the charts screen's edit button. Values are entered by
 * turning its NumberPickers and then saving to, or reloading from, the "ABCD" rows of the entries
 * database. The extension helpers set pickers with their change listener fired, read the four
 * digit pickers, and write a signed three-digit value. stored() checks what a save wrote for the
 * current interval. One test then returns to the charts screen to check that it shows the saved
 * reading.
 */
package com.beltelin.weatherstation.value_editor

import android.app.Activity
import android.os.Looper
import android.widget.Button
import android.widget.NumberPicker
import com.beltelin.weatherstation.R
import com.beltelin.weatherstation.charts.openCharts
import com.beltelin.weatherstation.charts.views.MediumChart
import com.beltelin.weatherstation.data.Entry_Interval
import com.beltelin.weatherstation.data.Entry_Type
import com.beltelin.weatherstation.data.getLastInterval
import com.beltelin.weatherstation.data.now
import com.beltelin.weatherstation.data.rainmeter_list
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class ChangeValueActivityTest {
    /**
     * Each test instance gets the activity from openCharts, and the editor is started from it.
     */
    private val main = openCharts()

    /** Opens the editor through the charts screen's button, as a user does. */
    private fun editor(): ChangeValueActivity {
        main.findViewById<Button>(R.id.btn_edit_value).performClick()
        // The editor is built from the intent the charts screen started, so it opens on whatever
        // the button passes.
        return Robolectric.buildActivity(ChangeValueActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
    }
    /**
     * Setting NumberPicker.value does not call the change listener, so the helper calls the
     * shadow's listener with the old and new values, as a user's turn would.
     */
    private fun Activity.pick(id: Int, v: Int) {
        val p = findViewById<NumberPicker>(id)
        val old = p.value
        p.value = v
        shadowOf(p).onValueChangeListener?.onValueChange(p, old, v)
    }
    /**
     * The pickers are ordered sign, hundreds, tens, ones, matching the values shown() returns.
     */
    private val digits = listOf(R.id.signNumberPicker, R.id.hundredsNumberPicker, R.id.tensNumberPicker, R.id.onesNumberPicker)
    private fun ChangeValueActivity.shown() = digits.map { findViewById<NumberPicker>(it).value }
    /**
     * The value is split into digits: 42 gives 0, 4, 2 and 999 gives 9, 9, 9. A sign of 1 marks a
     * negative value.
     */
    private fun ChangeValueActivity.set(sign: Int, v: Int) = digits.zip(listOf(sign, v / 100, v / 10 % 10, v % 10)).forEach { (id, d) -> pick(id, d) }
    private fun stored(type: Entry_Type, interval: Entry_Interval): Int {
        // This reads the row at the start of the current interval for the given interval kind. It
        // returns −1 when there is none.
        val c = rainmeter_list!!.db_e.select("ABCD", type, interval, getLastInterval(now(), interval))
        return if (c.moveToFirst()) c.getInt(c.getColumnIndexOrThrow("value")) else -1
    }

    @Test
    fun opensOnTheStoredValueSavesWhatChartsShowAndResetReloads() {
        // −123 is stored for the current hour, so the editor is expected to show sign 1 and the
        // digits 1, 2, 3.
        rainmeter_list!!.db_e.insert_entry_for_interval("ABCD", Entry_Type.RAIN, Entry_Interval.HOUR, getLastInterval(now(), Entry_Interval.HOUR), now(), -123)
        val e = editor()
        assertEquals(listOf(1, 1, 2, 3), e.shown())
        assertEquals(Calendar.getInstance().get(Calendar.YEAR), e.findViewById<NumberPicker>(R.id.yearNumberPicker).value)
        // Interval index 1 is the daily interval, as the DAY lookup after saving shows. The hour
        // picker is disabled for it.
        e.pick(R.id.intervalNumberPicker, 1)
        assertFalse(e.findViewById<NumberPicker>(R.id.hourNumberPicker).isEnabled)
        e.set(0, 42)
        e.findViewById<Button>(R.id.val_ed_save).performClick()
        assertEquals(42, stored(Entry_Type.RAIN, Entry_Interval.DAY))
        e.set(1, 999)
        // The reset discards the unsaved 999 and reloads the stored 42, giving 0, 0, 4, 2.
        e.findViewById<Button>(R.id.val_ed_reset).performClick()
        assertEquals(listOf(0, 0, 4, 2), e.shown())
        // The charts screen, opened again on the last reading and moved to today, shows the saved reading
        val nav = main.findViewById<BottomNavigationView>(R.id.nav_view)
        // Switching to another tab and back to charts rebuilds the charts screen, so it reads the
        // database again.
        nav.selectedItemId = R.id.navigation_rain_meters
        nav.selectedItemId = R.id.navigation_charts
        shadowOf(Looper.getMainLooper()).idle()
        val today = Calendar.getInstance()
        // Calendar.MONTH is zero-based, so 1 is added to match the month picker on the charts
        // screen.
        for ((id, v) in listOf(R.id.numpick_year to today.get(Calendar.YEAR), R.id.numpick_month to today.get(Calendar.MONTH) + 1,
                R.id.numpick_day to today.get(Calendar.DAY_OF_MONTH))) main.pick(id, v)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(42, main.findViewById<MediumChart>(R.id.medium_chart_rainfall).chart_entries.last().values[0])
    }

    @Test
    fun changingTheTypeSetsTheIntervalItShows() {
        val e = editor()
        e.pick(R.id.intervalNumberPicker, 1)
        // The type's own interval overrides the daily choice made just before, which enables the
        // hour picker again.
        e.pick(R.id.typeNumberPicker, 1) // TE: hourly only
        assertTrue(e.findViewById<NumberPicker>(R.id.hourNumberPicker).isEnabled)
        e.set(0, 21)
        e.findViewById<Button>(R.id.val_ed_save).performClick()
        assertEquals(21, stored(Entry_Type.TEMPERATURE_CURRENT, Entry_Interval.HOUR))
    }

    @Test
    fun aDayPastTheNewMonthsEndIsSavedOnItsLastDay() {
        val e = editor()
        e.pick(R.id.intervalNumberPicker, 1)
        // Month index 0 is January and index 3 is April. Day 31 is picked first and then the month
        // is changed to one with 30 days.
        e.pick(R.id.monthNumberPicker, 0)
        e.pick(R.id.dayNumberPicker, 31)
        e.pick(R.id.monthNumberPicker, 3) // April has 30 days
        e.set(0, 7)
        e.findViewById<Button>(R.id.val_ed_save).performClick()
        val year = e.findViewById<NumberPicker>(R.id.yearNumberPicker).value
        // The expected key is the year, then 0430, then a zero time, in yyyyMMddHHmmss form. This
        // shows that the day was clamped to 30.
        val c = rainmeter_list!!.db_e.select("ABCD", Entry_Type.RAIN, Entry_Interval.DAY, (year * 10000L + 430) * 1000000)
        assertTrue(c.moveToFirst())
        assertEquals(7, c.getInt(c.getColumnIndexOrThrow("value")))
    }

    @Test
    fun saveCapsHumidityAt100AndOtherNonRainTypesAt360() {
        val e = editor()
        // Each triple holds the type, its picker index and the expected stored value after saving
        // 999. Humidity high is capped at 100, temperature high at 360, and rain is kept at 999.
        for ((type, typeIndex, expected) in listOf(Triple(Entry_Type.HUMIDITY_HIGH, 6, 100), Triple(Entry_Type.TEMPERATURE_HIGH, 3, 360), Triple(Entry_Type.RAIN, 0, 999))) {
            e.pick(R.id.typeNumberPicker, typeIndex)
            e.pick(R.id.intervalNumberPicker, 1)
            e.set(0, 999)
            e.findViewById<Button>(R.id.val_ed_save).performClick()
            assertEquals(expected, stored(type, Entry_Interval.DAY))
        }
    }
}
