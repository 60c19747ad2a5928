/*
 * Tests the USB rain meter path end to end, using RainMeterDevice as the device on the serial line
 * and Robolectric's UsbManager shadow. The top-level helpers attach a meter, grant permission,
 * answer the new-device dialogs and idle the main looper. Most tests follow this sequence: build
 * MainActivity, register and plug in a meter, send the attach broadcast, then allow. After that
 * they drive buttons on the details tab or the device settings screen and check the meter's
 * recorded state, the database and the UI.
 */
package com.beltelin.weatherstation.usbserial

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.beltelin.weatherstation.R
import com.beltelin.weatherstation.data.Entry_Interval
import com.beltelin.weatherstation.data.Entry_Type
import com.beltelin.weatherstation.data.MM_PER_TICK
import com.beltelin.weatherstation.data.getLast7AM
import com.beltelin.weatherstation.data.int_to_calendar
import com.beltelin.weatherstation.data.now
import com.beltelin.weatherstation.data.rainmeter_list
import com.beltelin.weatherstation.details.DetailsActivity
import com.beltelin.weatherstation.main.MainActivity
import com.beltelin.weatherstation.server.ApiServer
import com.beltelin.weatherstation.services.profile
import com.beltelin.weatherstation.services.settle
import com.beltelin.weatherstation.sync.HttpRequests
import com.felhr.usbserial.UsbSerialDevice
import com.google.android.material.bottomnavigation.BottomNavigationView
import device.rainmeter.RainMeterDevice
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.util.Calendar

/**
 * The shadow is fetched again on every use from the running application's UsbManager.
 */
private val usb get() = shadowOf(RuntimeEnvironment.getApplication().getSystemService(UsbManager::class.java))

/** Lists the meter in Robolectric's UsbManager and puts it on the serial line. */
fun plugIn(meter: RainMeterDevice): UsbDevice {
    // The device has a fixed bus path, fixed ids and fixed names. Every plugged-in meter looks the
    // same to the app apart from what it answers over serial.
    val device = UsbDevice.Builder("/dev/bus/usb/001/002", 0x1A86, 0x7523, 0xFF, 0, 0, "Beltelin", "Rain meter", "1.0",
        arrayOf(), "RM", false, false, false, false, false).build(object : IUsbSerialReader.Default() {})
    usb.addOrUpdateUsbDevice(device, true)
    // Whatever the app writes to the serial device is answered by this meter's answer function. It
    // replaces the previous meter's.
    UsbSerialDevice.peer = meter::answer
    return device
}

/** The user allows the app to use the device: the app's own "permission" broadcast. */
fun allow(activity: Activity) {
    // The broadcast uses the app's own "permission" action with the granted extra set to true.
    // Idling then delivers it.
    activity.sendBroadcast(Intent("permission").putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true))
    idle()
}

/** The user answers the "New Device" dialogs: YES, then the name and SAVE. */
fun addAndName(name: String) {
    // The first dialog's positive button is the YES. The naming dialog opens after it, so it is
    // read only after the click.
    click(ShadowAlertDialog.getLatestAlertDialog())
    val naming = ShadowAlertDialog.getLatestAlertDialog()
    (shadowOf(naming).view as EditText).setText(name)
    click(naming)
}

/**
 * Selecting the bottom navigation item and then idling lets the tab's fragment be shown before
 * views are looked up.
 */
private fun show(main: Activity, tab: Int) { main.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = tab; idle() }
private fun idle() = shadowOf(Looper.getMainLooper()).idle()
/**
 * Each Int is narrowed to its low 8 bits, so values such as 0xDB can be written as plain hex.
 */
private fun bytes(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }
/**
 * The click is followed by idle so the dialog's work runs before the next assertion.
 */
private fun click(dialog: android.app.AlertDialog) { dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle() }

@RunWith(RobolectricTestRunner::class)
class UsbServiceProviderTest {
    /**
     * Each test gets a fresh meter, because JUnit creates a new instance per test.
     */
    private val meter = RainMeterDevice("RM01")
    /** Seconds after the meter's last 7:00, about ten minutes ago. */
    private val start = int_to_calendar(getLast7AM(now()))
    /**
     * This is the number of seconds from the last 7:00 to ten minutes ago, with a floor of 0. For
     * example, at 7:30 it is 1800 − 600 = 1200. At 7:05 it would be −300, which is clamped to 0.
     */
    private val seconds = maxOf(0, ((System.currentTimeMillis() - start.timeInMillis) / 1000 - 600).toInt())

    /** A registered meter attached after the app started and allowed by the user. */
    private fun connected(): MainActivity {
        // The activity is set up before the meter is registered and plugged in, so the attach
        // broadcast, not startup, is what finds the device.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        rainmeter_list!!.register_new_rainmeter("RM01", "Farm")
        plugIn(meter)
        main.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED))
        allow(main)
        return main
    }

    private fun details(main: MainActivity) = main.also { show(it, R.id.navigation_details) }

    private fun deviceSettings(main: MainActivity): DetailsActivity {
        details(main).findViewById<Button>(R.id.btn_det_settings).performClick()
        return Robolectric.buildActivity(DetailsActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
    }

    private fun rowStatus(main: MainActivity): CharSequence {
        show(main, R.id.navigation_rain_meters)
        val list = main.findViewById<ListView>(R.id.lst_rain_meters)
        // The first row's view is built straight from the adapter, so the status text can be read
        // even if the ListView has not laid out its children.
        return list.adapter.getView(0, null, list).findViewById<TextView>(R.id.text_lastupdated).text
    }

    @Test
    fun connectsMeterAttachedAfterStart() {
        // The write pointer is moved before connecting. The memory_used of 10 asserted below
        // depends on this.
        meter.writePointer += 13108
        val main = connected()
        val rm = rainmeter_list!!.find_rainmeter("RM01")!!
        assertEquals("CONNECTED", rowStatus(main))
        assertEquals(listOf("G01.01.03", 87, 10), listOf(rm.get_version(), rm.get_battery_life(), rm.memory_used))
        // clock[6] holds the year as two BCD digits. Its high nibble gives the tens and its low
        // nibble the ones, so 0x25 → 2 × 10 + 5 = 25. The check confirms that connecting set the
        // meter's clock to the current year.
        assertEquals(Calendar.getInstance().get(Calendar.YEAR) % 100, meter.clock[6] / 16 * 10 + meter.clock[6] % 16)
    }

    @Test
    fun newMetersAreRegisteredUnderTheServersIdsAndKeepTheLink() = ApiServer().use { server ->
        profile(server)
        val app = Robolectric.buildActivity(MainActivity::class.java).setup()
        // The first two meters have no id, so the server must issue ids for them. The third keeps
        // RM77, which the server records because it does not know it.
        val meters = listOf(RainMeterDevice(), RainMeterDevice(), RainMeterDevice("RM77"))
        // Only the first meter gets a log, because only it is downloaded and checked in the loop.
        meters[0].recordHiLo(start, 40, 80, 12, 23)
        meters[0].recordRain(seconds)
        for ((i, meter) in meters.withIndex()) {
            val device = plugIn(meter)
            app.get().sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED))
            allow(app.get())
            addAndName(listOf("Upper dam", "Lower dam", "Weir")[i])
            // settle() runs again after the naming dialog so the server's id answer is applied
            // before the next step.
            settle() // the server's answer; the main screen is recreated on the details tab
            allow(app.get()) // the system grants the recreated screen the device again
            if (i == 0) {
                // This block runs only for the first meter: it downloads the log and checks that
                // the name, a daily rain row and the CONNECTED status all refer to the newly
                // registered meter.
                app.get().findViewById<Button>(R.id.btn_det_download).performClick()
                settle()
                assertEquals("Upper dam", app.get().findViewById<TextView>(R.id.txt_details_name).text)
                assertTrue(rainmeter_list!!.db_e.select(meter.id, Entry_Type.RAIN, Entry_Interval.DAY, null).moveToFirst())
                assertEquals("CONNECTED", rowStatus(app.get()))
            }
            // Each meter is removed and detached before the next is plugged in, so only one device
            // is listed at a time.
            usb.removeUsbDevice(device)
            app.get().sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED))
            idle()
        }
        val ids = meters.map { it.id }
        assertEquals(listOf("Upper dam", "Lower dam", "Weir"), ids.map { rainmeter_list!!.find_rainmeter(it)!!.get_name() })
        // The ids must be three distinct values, none may be "APP ", and the preset RM77 must
        // survive unchanged.
        assertTrue(ids.distinct().size == 3 && "APP " !in ids && ids[2] == "RM77")
    }

    @Test
    fun newMeterNotRegisteredWhenServerDoesNotAnswerOrRefuses() {
        // This address points at a loopback port with no listener, so the first registration
        // cannot get an answer.
        System.setProperty(HttpRequests.URL_PROPERTY, "http://127.0.0.1:1/")
        // The meter is plugged in before the activity exists, so startup finds it and only the
        // permission grant is needed.
        plugIn(RainMeterDevice())
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        allow(main)
        addAndName("Upper dam")
        settle()
        assertEquals("Failed to add new rain meter", ShadowToast.getTextOfLatestToast())
        // The server has no profile, so its users map is empty and every request is answered with
        // "wrong user or password".
        ApiServer().use { server -> // no profile on it: the server answers its fail reply
            System.setProperty(HttpRequests.URL_PROPERTY, server.url)
            for (meter in listOf(RainMeterDevice(), RainMeterDevice("RM77"))) {
                // Toasts are reset each round so that showedToast checks only this meter's
                // attempt.
                ShadowToast.reset()
                plugIn(meter)
                main.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED))
                allow(main)
                addAndName("Weir")
                settle()
                assertTrue(ShadowToast.showedToast("Failed to add new rain meter"))
            }
        }
        // None of the three attempts may leave a registered meter.
        assertEquals(0, rainmeter_list!!.size())
    }

    @Test
    fun recreatedOnDetailsShowsTheSameMeter() {
        val app = Robolectric.buildActivity(MainActivity::class.java).setup()
        rainmeter_list!!.register_new_rainmeter("RM01", "Farm")
        rainmeter_list!!.register_new_rainmeter("RM02", "Grove")
        // RM02 is selected even though RM01 was registered first, so the test can tell the
        // selected meter apart from the first one.
        rainmeter_list!!.select_rain_meter("RM02")
        show(app.get(), R.id.navigation_details)
        app.recreate()
        idle()
        assertEquals("Grove", app.get().findViewById<TextView>(R.id.txt_details_name).text)
    }

    @Test
    fun reloadKeepsTheSelectedAndTheConnectedMeter() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        rainmeter_list!!.register_new_rainmeter("OT01", "Other")
        rainmeter_list!!.register_new_rainmeter("RM20", "Empty one")
        plugIn(RainMeterDevice("RM20"))
        main.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED))
        allow(main)
        rainmeter_list!!.select_rain_meter("OT01")
        // The broadcast action is built from the package name and carries type RAIN, the same
        // signal the app sends when a sync ends.
        main.sendBroadcast(Intent(main.packageName + ".DATA_UPDATED").putExtra("type", "RAIN")) // a sync ends
        idle()
        assertEquals(listOf("Empty one", "Other"), rainmeter_list!!.get_rainmeter_name_array().toList())
        // After the reload, the selection must still be OT01 ("Other") and the connection must
        // still be RM20, even though they are different meters.
        assertEquals(listOf("Other", "RM20"), listOf(rainmeter_list!!.get_selected_rainmeter()!!.name, rainmeter_list!!.get_connected_rainmeter()!!.id))
        assertEquals("CONNECTED", rowStatus(main))
    }

    @Test
    fun downloadsLogFromDetails() {
        meter.recordHiLo(start, 40, 80, 12, 23)
        // Ten rain ticks fall on consecutive seconds, plus one snapshot, so the download has both
        // rain and current values to store.
        for (i in 0 until 10) meter.recordRain(seconds + i)
        meter.recordSnapshot(seconds, 55, 23, 12, 2813)
        val main = details(connected())
        val download = main.findViewById<Button>(R.id.btn_det_download)
        assertEquals(View.VISIBLE, download.visibility)
        download.performClick()
        val pbText = main.findViewById<TextView>(R.id.pbText)
        val shown = ArrayList<Int>()
        val looper = shadowOf(Looper.getMainLooper())
        // Tasks are run one at a time instead of idling, so the percentage shown between tasks can
        // be sampled. Every numeric value is collected, and at least one must fall strictly
        // between 0 and 100, which proves progress was shown before completion.
        while (!looper.isIdle) { looper.runOneTask(); pbText.text.removeSuffix("%").toString().toIntOrNull()?.let { shown += it } }
        assertTrue(shown.any { it in 1..99 })
        assertEquals("100%", pbText.text.toString())
        assertEquals("23", main.findViewById<TextView>(R.id.txt_sum_temp_current).text.toString())
        val rain = rainmeter_list!!.db_e.select("RM01", Entry_Type.RAIN, Entry_Interval.DAY, null)
        assertTrue(rain.moveToFirst())
        assertEquals(1, rain.getInt(rain.getColumnIndexOrThrow("value")))
    }

    @Test
    fun forcePingAndClearFromDetails() {
        meter.recordRain(seconds)
        val main = details(connected())
        main.findViewById<Button>(R.id.btn_det_force_ping).performClick()
        idle()
        // A force ping must make the meter post exactly once.
        assertEquals(1, meter.gsmPosts)
        main.findViewById<Button>(R.id.btn_det_clear_data).performClick()
        click(ShadowAlertDialog.getLatestAlertDialog())
        // After the clear is confirmed, the read pointer must have caught up with the write
        // pointer.
        assertEquals(meter.writePointer, meter.readPointer)
    }

    @Test
    fun powerSaveAndPingFromDeviceSettings() {
        val list = deviceSettings(connected()).findViewById<ListView>(R.id.lst_details)
        // Positions 10 and 11 in this 13-row list are the rows the test expects to toggle power
        // save and to send a ping.
        assertEquals(13, list.adapter.count) // the rows of a connected GSM meter
        list.performItemClick(null, 10, 10)
        idle()
        assertTrue(meter.powerSave)
        list.performItemClick(null, 11, 11)
        idle()
        assertEquals(1, meter.gsmPosts)
    }

    @Test
    fun detachMarksMeterNotConnectedAndClosesDeviceSettings() {
        // The UsbDevice handle is kept from this call so it can be removed from the shadow after
        // connecting.
        val device = plugIn(meter)
        val main = connected()
        val settings = deviceSettings(main)
        usb.removeUsbDevice(device)
        main.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED))
        idle()
        // After the detach, the stored connection for RM01 must read "N", and the open device
        // settings screen must be finishing.
        assertEquals("N", rainmeter_list!!.find_rainmeter("RM01")!!.get_connection())
        assertTrue(rowStatus(main) != "CONNECTED" && settings.isFinishing)
    }

    @Test
    fun framesAreEscapedAndRepliesParsed() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val p = main.usbServiceProvider
        // Two expected frames are checked: one plain input, and one input containing 0x23 and
        // 0x2F, which comes out longer than it went in.
        assertArrayEquals(bytes(0x24, 0x25, 0xDB), p.getByteArray(0x24, 0x25))
        assertArrayEquals(bytes(0x24, 0x8A, 0x2F, 0x52, 0x2F, 0x5E, 0x2F, 0x53), p.getByteArray(0x24, 0x8A, 0x23, 0x2F))
        p.currentAction = p.ACTION_GET_LOG_READ_POINTER
        // The reply arrives in three pieces, and the pair 2F 52 is split across the last two. The
        // expected pointer 0x050023 is the bytes 23 00 05 read low byte first, so the pieces must
        // be rejoined and that pair turned back into 0x23.
        p.receiveData(main, bytes(0x00, 0x4B, 0x01, 0x02, 0x03, 0x04))
        p.receiveData(main, bytes(0x23, 0x4B, 0x2F))
        p.receiveData(main, bytes(0x52, 0x00, 0x05, 0x00))
        assertEquals(0x050023, p.logPointerRead)
        // start_status is set so that live ticks are counted into collectedRain. A tick 32896 s in
        // is 9 h 8 min 16 s, so it lands in slot 9.
        rainmeter_list!!.start_status = true
        p.processDeviceData(bytes(0xC6, 0x80, 0x80).toTypedArray()) // a rain tick 32896 s (hour 9) in
        assertEquals(MM_PER_TICK.toDouble(), rainmeter_list!!.collectedRain[9], 1e-9)
    }

    @Test
    fun downloadReadsBlocksWithin64kAndWrapsAtAreaEnd() {
        // Both pointers start 0x18 bytes before 0x60000. The reads are 16 bytes to 0x5FFF8, then 8
        // bytes reaching 0x60000, then a wrap to 0x40000 for the remaining 14 bytes.
        meter.readPointer = 0x5FFE8
        meter.writePointer = 0x5FFE8
        meter.recordHiLo(start, 40, 80, 12, 23)
        meter.recordSnapshot(seconds, 55, 21, 12, 2813)
        val main = connected()
        main.usbServiceProvider.startDownloadProcedure()
        idle()
        assertEquals(listOf(0x5FFE8 to 16, 0x5FFF8 to 8, 0x40000 to 14), meter.blocksRead)
        // Temperature 21 on the details tab shows that the snapshot read after the wrap was
        // decoded.
        assertEquals("21", details(main).findViewById<TextView>(R.id.txt_sum_temp_current).text.toString())
    }
}
