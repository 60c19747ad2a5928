/*
 * Drives the app as a user would and checks both the details screen and the device settings screen
 * it opens. The top-level helpers are shared with RainMetersTest: launch sets up MainActivity and
 * registers meters through the global rainmeter_list. A DATA_UPDATED broadcast then refreshes the
 * list, and tapMeter selects a row, which switches to the details tab. Readings are written
 * straight into rainmeter_list's table before a second launch, so that launch shows them. For
 * device settings, settings() clicks the details button, stops the main activity and builds
 * DetailsActivity from the intent it started; back() restarts and resumes the main activity. Calls
 * must follow that order, and each UI action is followed by idle() so posted work has run before
 * asserting.
 */
package com.beltelin.weatherstation.details

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.hardware.usb.UsbManager
import android.location.Location
import android.os.Looper
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.Switch
import android.widget.TextView
import com.beltelin.weatherstation.R
import com.beltelin.weatherstation.charts.views.SmallBarChart
import com.beltelin.weatherstation.data.Entry_Interval
import com.beltelin.weatherstation.data.Entry_Interval.DAY
import com.beltelin.weatherstation.data.Entry_Interval.QUARTER_HOUR
import com.beltelin.weatherstation.data.Entry_Type
import com.beltelin.weatherstation.data.calendar_to_int
import com.beltelin.weatherstation.data.getLastDay
import com.beltelin.weatherstation.data.getLastQuarterHour
import com.beltelin.weatherstation.data.now
import com.beltelin.weatherstation.data.rainmeter_list
import com.beltelin.weatherstation.main.MainActivity
import com.google.android.gms.location.LocationResult
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import java.util.Calendar

/**
 * Runs everything queued on the main looper, so broadcasts, navigation and list refreshes have
 * happened before the next assertion.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** The given meters (id to version) registered as the USB and sync paths do; DATA_UPDATED refreshes the list. */
fun add(main: ActivityController<MainActivity>, vararg meters: Pair<String, String>) {
    // Each meter is named "Farm " plus its id, and its version string is set right after
    // registering.
    for ((id, version) in meters) {
        rainmeter_list!!.register_new_rainmeter(id, "Farm $id")
        rainmeter_list!!.find_rainmeter(id)!!.set_version(version)
    }
    // The action is the package name plus ".DATA_UPDATED", with type RAIN in the extras; idle()
    // below lets receivers handle it.
    main.get().sendBroadcast(Intent(main.get().packageName + ".DATA_UPDATED").putExtra("type", "RAIN"))
    idle()
}

/** The app started as a user starts it, with the given meters. */
fun launch(vararg meters: Pair<String, String>) = Robolectric.buildActivity(MainActivity::class.java).setup().also { add(it, *meters) }

/** The user taps row [pos] of the rain meters list. */
fun tapMeter(main: ActivityController<MainActivity>, pos: Int) {
    // Switches to the rain meters tab first, so the list view exists to be clicked.
    main.get().findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_rain_meters
    idle()
    main.get().findViewById<ListView>(R.id.lst_rain_meters).performItemClick(null, pos, pos.toLong())
    idle()
}

/**
 * Reads a TextView of the main activity as a plain string.
 */
fun text(main: ActivityController<MainActivity>, id: Int) = main.get().findViewById<TextView>(id).text.toString()

@RunWith(RobolectricTestRunner::class)
class DetailsTest {
    // Midnight n days before today, as a yyyyMMddHHmmss long. It follows the real clock, so the
    // rain sums below are checked relative to the day the test runs.
    private fun daysAgo(n: Int) = calendar_to_int(getLastDay(Calendar.getInstance().apply { add(Calendar.DATE, -n) }))

    // Writes a reading straight into rainmeter_list's table, for meter M1 unless another id is
    // given, with the update time set to now().
    private fun store(type: Entry_Type, interval: Entry_Interval, time: Long, value: Int, id: String = "M1") =
        rainmeter_list!!.db_e.insert_entry_for_interval(id, type, interval, time, now(), value)

    /** Settings button of details: device settings open over the main screen, which stops meanwhile. */
    private fun settings(main: ActivityController<MainActivity>): DetailsActivity {
        main.get().findViewById<TextView>(R.id.btn_det_settings).performClick()
        // The main activity is paused and stopped as it would be under the new screen; back()
        // undoes this with restart and resume.
        main.pause().stop()
        // The DetailsActivity is built from the very intent the main activity started, so it gets
        // the same extras.
        return Robolectric.buildActivity(DetailsActivity::class.java, shadowOf(main.get()).nextStartedActivity).setup().get()
    }

    /** Back from device settings to the main screen. */
    private fun back(main: ActivityController<MainActivity>) {
        main.restart().resume()
        idle()
    }

    // Inflates row pos from the settings adapter fresh each time, so it shows the adapter's
    // current state.
    private fun row(det: DetailsActivity, pos: Int, id: Int) = det.adapter.getView(pos, null, det.listView).findViewById<TextView>(id)

    private fun labels(det: DetailsActivity) = (0 until det.adapter.count).map { row(det, it, R.id.text_label).text.toString() }

    /** Taps row [pos] of device settings and answers its dialog: YES / SAVE, with [name] typed in if given. */
    private fun tap(det: DetailsActivity, pos: Int, name: String? = null) {
        det.listView.performItemClick(null, pos, pos.toLong())
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // With a name given, the dialog's view must be an EditText; the cast fails otherwise.
        if (name != null) (shadowOf(dialog).view as EditText).setText(name)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    // Names of all registered meters, in list order.
    private fun listed() = (0 until rainmeter_list!!.size()).map { rainmeter_list!!.get_rainmeter(it)!!.get_name() }

    @Test
    fun detailsShowSelectedMeterFromStoredReadings() {
        // Launched with no meters, details shows an empty name.
        val main = launch()
        main.get().findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_details
        idle()
        assertEquals("", text(main, R.id.txt_details_name))

        // Rain per day for M1: today 3, yesterday 2, six days back 4, seven days back 50. The
        // 7-day sum is 3 + 2 + 4 = 9; the 50 is on the eighth day and is left out.
        for ((days, mm) in listOf(0 to 3, 1 to 2, 6 to 4, 7 to 50)) store(Entry_Type.RAIN, DAY, daysAgo(days), mm)
        // Another meter's rain today must not add into M1's totals.
        store(Entry_Type.RAIN, DAY, daysAgo(0), 99, "M0")
        val quarter = getLastQuarterHour(now())
        // One quarter-hour reading of 1 in the current quarter; the small rain chart must show it.
        store(Entry_Type.RAIN, QUARTER_HOUR, quarter, 1)
        store(Entry_Type.TEMPERATURE_HIGH, DAY, daysAgo(0), 24)
        store(Entry_Type.TEMPERATURE_LOW, DAY, daysAgo(0), 9)
        store(Entry_Type.TEMPERATURE_CURRENT, QUARTER_HOUR, quarter, 17)
        store(Entry_Type.HUMIDITY_HIGH, DAY, daysAgo(0), 80)
        store(Entry_Type.HUMIDITY_LOW, DAY, daysAgo(0), 40)
        store(Entry_Type.HUMIDITY_CURRENT, QUARTER_HOUR, quarter, 60)
        store(Entry_Type.WIND_SPEED, DAY, daysAgo(0), 12)
        // A second launch registers both meters after the readings exist; M1 is row 1 because it
        // is registered second.
        val app = launch("M0" to "D01.01.01", "M1" to "D01.01.01")
        // Battery at 50 must show as "50%" with the ic_battery_50 icon.
        rainmeter_list!!.find_rainmeter("M1")!!.set_battery_life(50)
        tapMeter(app, 1)
        assertEquals("Farm M1", text(app, R.id.txt_details_name))
        assertEquals("ID: M1", text(app, R.id.txt_details_id))
        assertEquals("50%", text(app, R.id.txt_details_battery))
        assertEquals(R.drawable.ic_battery_50, shadowOf(app.get().findViewById<ImageView>(R.id.img_details_battery).drawable).createdFromResId)
        // today, yesterday, and the 7 days up to today (not the 8th day back, nor another meter's)
        assertEquals(listOf("3", "2", "9"), listOf(R.id.txt_sum_rain_today, R.id.txt_sum_rain_yesterday, R.id.txt_sum_rain_7_days).map { text(app, it) })
        assertEquals(listOf("17", "24", "9"), listOf(R.id.txt_sum_temp_current, R.id.txt_sum_temp_high, R.id.txt_sum_temp_low).map { text(app, it) })
        assertEquals(listOf("60", "80", "40"), listOf(R.id.txt_sum_humid_current, R.id.txt_sum_humid_high, R.id.txt_sum_humid_low).map { text(app, it) })
        assertEquals("12", text(app, R.id.txt_sum_wind_high))
        // The last-updated text, with non-digits dropped, must equal the encoded current quarter.
        assertEquals(quarter, text(app, R.id.txt_sum_last_updated).filter { it.isDigit() }.toLong())
        assertTrue(app.get().findViewById<SmallBarChart>(R.id.small_chart_rain).chart_entries.any { it.isset && it.values[0] == 1 })
    }

    @Test
    fun settingsButtonOpensDeviceSettingsOfSelectedMeter() {
        // M1 has a version starting with G; no meter is connected.
        val main = launch("M0" to "D01.01.01", "M1" to "G01.01.01")
        tapMeter(main, 1)
        val det = settings(main)
        assertEquals("M1", det.intent.getStringExtra("RAINMETER_ID"))
        // CONNECTED is "N" because no meter is connected.
        assertEquals("N", det.intent.getStringExtra("CONNECTED"))
        // Row 1 of device settings holds the meter's name.
        assertEquals("Farm M1", row(det, 1, R.id.text_value).text)
    }

    @Test
    fun rowsPerDeviceTypeAndConnection() {
        val main = launch("M1" to "D01.01.01", "M2" to "C21.06.22", "M3" to "G01.01.01")
        val head = listOf("ID:", "Name:", "Last sync:", "Latest data:")
        val pies = listOf("Battery:", "Longitude:", "Latitude:", "Version:", "Memory Used:")
        val end = listOf("Delete device:", "Reset app memory:")
        // The first letter of the version chooses the middle rows: D gives Longitude, Latitude and
        // Version; C gives only Longitude and Latitude; G gives the five rows in pies.
        for ((pos, rows) in listOf(0 to listOf("Longitude:", "Latitude:", "Version:"), 1 to listOf("Longitude:", "Latitude:"), 2 to pies)) {
            tapMeter(main, pos)
            assertEquals(head + rows + end, labels(settings(main)))
            back(main)
        }
        // With M3 connected and its connection set to "Y", the row list gains Power save and
        // Connect to Server, placed between Delete device and Reset app memory.
        rainmeter_list!!.set_connected_rainmeter("M3")
        rainmeter_list!!.get_connected_rainmeter()!!.set_connection("Y")
        val det = settings(main)
        assertEquals(head + pies + listOf("Delete device:", "Power save:", "Connect to Server:", "Reset app memory:"), labels(det))
        // power save: the row switches it, saved for the meter
        det.listView.performItemClick(null, 10, 10)
        assertTrue(det.adapter.getView(10, null, det.listView).findViewById<Switch>(R.id.switch_button).isChecked)
        // A new manager that loads M3 reads back "ON", so the setting was stored for that meter.
        assertEquals("ON", DetailsRainmeterManager(det).apply { LoadRainmeterData("M3") }.get_power_save_mode())
        // ping: the device is asked to call the server once unplugged
        det.listView.performItemClick(null, 11, 11)
        assertEquals("Disconnect device", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        // The dialog is left unanswered, and the connection stays "Y".
        assertEquals("Y", rainmeter_list!!.find_rainmeter("M3")!!.get_connection())
    }

    @Test
    fun renameIsSavedBroadcastAndShownOnReturn() {
        val main = launch("M1" to "D01.01.01")
        tapMeter(main, 0)
        val det = settings(main)
        // Row 1 is Name; "Orchard" is typed and saved.
        tap(det, 1, "Orchard")
        assertTrue(det.isFinishing)
        // The activity finishes and starts another for the same meter.
        assertEquals("M1", shadowOf(det).nextStartedActivity.getStringExtra("RAINMETER_ID"))
        back(main)
        // After going back, the details screen and the meter list both show the new name.
        assertEquals("Orchard", text(main, R.id.txt_details_name))
        assertEquals(listOf("Orchard"), listed())
    }

    @Test
    fun locationFromGpsFixAfterConfirm() {
        // Fine location permission is granted up front, before the settings screen opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val main = launch("M1" to "D01.01.01")
        tapMeter(main, 0)
        val det = settings(main)
        // stands in for Google Play services: a fix handed to the app's own location callback
        val fix = Location("gps").apply { longitude = 23.7275388; latitude = -26.2145873 }
        det.locationUpdateCallback.onLocationResult(LocationResult.create(listOf(fix)))
        // Row 4 is Longitude; confirming it stores the last fix.
        tap(det, 4)
        val again = Robolectric.buildActivity(DetailsActivity::class.java, shadowOf(det).nextStartedActivity).setup().get()
        // Rows 4 and 5 of the reopened screen show six decimals, rounded: 23.7275388 gives
        // 23.727539 and -26.2145873 gives -26.214588.
        assertEquals(listOf("23.727539", "-26.214588"), (4..5).map { row(again, it, R.id.text_value).text.toString() })
    }

    @Test
    fun deleteRemovesMeter() {
        val main = launch("M1" to "D01.01.01", "M2" to "D01.01.01")
        tapMeter(main, 0)
        val det = settings(main)
        // For a D meter, row 7 is Delete device: 4 head rows plus Longitude, Latitude and Version.
        tap(det, 7)
        assertTrue(det.isFinishing)
        // Reads every intent the activity started; none may reopen device settings.
        assertTrue(generateSequence { shadowOf(det).nextStartedActivity }.none { it.component?.className == DetailsActivity::class.java.name })
        back(main)
        assertEquals(listOf("Farm M2"), listed())
    }

    @Test
    fun resetAppMemoryClearsThisMetersReadingsOnly() {
        // M1's version starts with C, so it has only two middle rows.
        val main = launch("M1" to "C21.06.22", "M2" to "D01.01.01")
        store(Entry_Type.RAIN, DAY, daysAgo(0), 5)
        store(Entry_Type.RAIN, DAY, daysAgo(0), 7, "M2")
        tapMeter(main, 0)
        // For this C meter, row 7 is Reset app memory: 4 head rows plus 2 middle rows put Delete
        // device at 6.
        tap(settings(main), 7)
        back(main)
        // M1's rain today reads 0 after the reset, while M2 keeps its 7.
        assertEquals("0", text(main, R.id.txt_sum_rain_today))
        tapMeter(main, 1)
        assertEquals("7", text(main, R.id.txt_sum_rain_today))
    }

    @Test
    fun closesWhenDeviceGoesAway() {
        val main = launch("M1" to "D01.01.01")
        tapMeter(main, 0)
        // Both the app's own DEVICE_DISCONNECT broadcast and the system USB detach must finish
        // device settings. A fresh settings screen is opened for each.
        for (action in listOf(main.get().packageName + ".DEVICE_DISCONNECT", UsbManager.ACTION_USB_DEVICE_DETACHED)) {
            val det = settings(main)
            det.sendBroadcast(Intent(action))
            idle()
            assertTrue(det.isFinishing)
            back(main)
        }
    }
}
