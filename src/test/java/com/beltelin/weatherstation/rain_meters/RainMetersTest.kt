/*
 * Checks the rain meters list and the add row at its end. It reuses the launch, add, tapMeter,
 * text and idle helpers from DetailsTest, and profile and settle from the sync tests, to run
 * requests against a local ApiServer. Rows are inflated straight from the list adapter and
 * compared by icon and text. Adding a meter opens a name dialog on the last row, sends a request
 * and must wait in settle() for the reply. One test holds the server's lock while the activity is
 * recreated, to check that a reply arriving after rotation still registers and selects the meter.
 */
package com.beltelin.weatherstation.rain_meters

import android.content.DialogInterface
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.preference.PreferenceManager
import com.beltelin.weatherstation.R
import com.beltelin.weatherstation.data.Entry_Interval
import com.beltelin.weatherstation.data.Entry_Type
import com.beltelin.weatherstation.data.now
import com.beltelin.weatherstation.data.rainmeter_list
import com.beltelin.weatherstation.data.today
import com.beltelin.weatherstation.details.add
import com.beltelin.weatherstation.details.idle
import com.beltelin.weatherstation.details.launch
import com.beltelin.weatherstation.details.tapMeter
import com.beltelin.weatherstation.details.text
import com.beltelin.weatherstation.main.MainActivity
import com.beltelin.weatherstation.server.ApiServer
import com.beltelin.weatherstation.services.profile
import com.beltelin.weatherstation.services.settle
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class RainMetersTest {

    @Test
    fun rowPerMeterWithTypeIconRainAndStatusThenAddRow() {
        val main = launch()
        val list = main.get().findViewById<ListView>(R.id.lst_rain_meters)
        fun row(pos: Int) = list.adapter.getView(pos, null, list)
        // With no meters the list has a single row, a plain TextView with the no-new-meter text.
        assertEquals(1, list.adapter.count)
        assertEquals(main.get().getString(R.string.rain_meter_no_new), (row(0) as TextView).text)

        // Registered in order M1 (D), M2 (G), M3 (C); the version's first letter picks the row
        // icon.
        add(main, "M1" to "D01.01.01", "M2" to "G01.01.01", "M3" to "C21.06.22")
        rainmeter_list!!.db_e.insert_entry_for_interval("M1", Entry_Type.RAIN, Entry_Interval.DAY, today(), now(), 4)
        // Status "AR" makes M2's row show DELETED.
        rainmeter_list!!.db_r.update_status("M2", "AR", now())
        // Called with no meters, add only re-sends DATA_UPDATED, so the list picks up the new rain
        // and status.
        add(main)
        rainmeter_list!!.find_rainmeter("M3")!!.set_connection("Y")
        // Three meter rows plus the add row.
        assertEquals(4, list.adapter.count)
        for ((pos, icon, status) in listOf(Triple(0, R.drawable.rainmeter1, "--/--/--"), Triple(1, R.drawable.rainmeter2, "DELETED"),
                Triple(2, R.drawable.rainmeter3, "CONNECTED"))) {
            assertEquals(icon, shadowOf(row(pos).findViewById<ImageView>(R.id.imageRainmeter).drawable).createdFromResId)
            assertEquals(status, row(pos).findViewById<TextView>(R.id.text_lastupdated).text)
        }
        // Row 0 shows the id, the name and today's rain of 4 with "mm" appended.
        assertEquals(listOf("ID: M1", "Farm M1", "4mm"), listOf(R.id.text_id, R.id.txt_name, R.id.text_rainfall).map { row(0).findViewById<TextView>(it).text })
        // A meter without rain today shows 0mm.
        assertEquals("0mm", row(1).findViewById<TextView>(R.id.text_rainfall).text)
        assertEquals(main.get().getString(R.string.rain_meter_add_new), (row(3) as TextView).text)
    }

    @Test
    fun tapSelectsMeterAndOpensDetails() {
        val main = launch("M1" to "D01.01.01", "M2" to "D01.01.01")
        tapMeter(main, 1)
        // Tapping row 1 selects index 1 and switches the bottom navigation to details.
        assertEquals(1, rainmeter_list!!.getSelectedRainMeterIdx())
        assertEquals(R.id.navigation_details, main.get().findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId)
        assertEquals("Farm M2", text(main, R.id.txt_details_name))
    }

    /** The user taps the add row and saves the name [name]. */
    private fun addRow(main: ActivityController<MainActivity>, name: String) {
        val list = main.get().findViewById<ListView>(R.id.lst_rain_meters)
        // The add row is always last, after every meter row.
        val pos = list.adapter.count - 1
        list.performItemClick(list.adapter.getView(pos, null, list), pos, pos.toLong())
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        (shadowOf(dialog).view as EditText).setText(name)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun addRowRegistersMeterWithIdFromServerAndOpensIt() {
        // The server is closed when the block ends; profile gives the app an account on it.
        ApiServer().use { server ->
            profile(server)
            val main = launch("M1" to "D01.01.01")
            addRow(main, "Roof")
            // Waits for the add request and its result on the main thread.
            settle()
            val meter = rainmeter_list!!.get_selected_rainmeter()!!
            // The new meter is selected, has version C21.06.22 and brings the list to two meters.
            assertEquals(listOf("Roof", "C21.06.22", 2), listOf(meter.get_name(), meter.get_version(), rainmeter_list!!.size()))
            assertEquals("Roof", text(main, R.id.txt_details_name))
        }
    }

    @Test
    fun addRowRefusedByServerOrAnsweredAfterRotation() {
        ApiServer().use { server ->
            profile(server)
            val main = launch("M1" to "D01.01.01")
            val prefs = PreferenceManager.getDefaultSharedPreferences(main.get())
            // Kept so the right password can be restored after the failing attempt.
            val password = prefs.getString("password", "")
            // the server answers its fail reply, without an id
            prefs.edit().putString("password", "wrong").commit()
            addRow(main, "Roof")
            settle()
            // The failed reply shows this toast and registers no meter.
            assertEquals("Failed to add new rain meter", ShadowToast.getTextOfLatestToast())
            assertEquals(1, rainmeter_list!!.size())
            // the screen is rotated before the reply comes (the server answers once it is free)
            prefs.edit().putString("password", password).commit()
            // Holding the server's lock keeps it from answering until the activity has been
            // recreated.
            synchronized(server) {
                addRow(main, "Roof")
                idle()
                main.recreate()
            }
            settle()
            // The late reply still registers Roof, selects it and brings the list to two meters.
            assertEquals(listOf("Roof", 2), listOf(rainmeter_list!!.get_selected_rainmeter()!!.get_name(), rainmeter_list!!.size()))
            main.get().findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_details
            idle()
            assertEquals("Roof", text(main, R.id.txt_details_name))
        }
    }
}
