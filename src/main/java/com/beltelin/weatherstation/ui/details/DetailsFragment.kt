/*
 * Shows the selected rain meter's details in a list and turns taps on list rows into actions. The
 * click listener in onCreateView runs a chain of is...Item predicates. Each predicate reads the
 * selected meter's type and connection flags from the global rainmeter_list and checks the tapped
 * position against a fixed row table for that combination. The first predicate that matches
 * decides the action. Actions either go through rainmeter_list.main_activity and its
 * usbServiceProvider or open this fragment's dialogs. The screen is then rebuilt by reselecting a
 * bottom navigation item.
 */
package com.beltelin.weatherstation.ui.details

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders

import com.beltelin.weatherstation.DetailsAdapter
import com.beltelin.weatherstation.R
import com.beltelin.weatherstation.data.now
import com.beltelin.weatherstation.rainmeter_list
import com.beltelin.weatherstation.writeDataStorageFile
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.material.bottomnavigation.BottomNavigationView

import org.jetbrains.anko.toast

class DetailsFragment : Fragment() {

    private lateinit var detailsViewModel: DetailsViewModel

    lateinit var locationUpdateCallback: LocationCallback
    lateinit var locationUpdateRequest: LocationRequest

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // ViewModelProviders.of(this) scopes the model to this fragment instance, so the same
        // model is returned for this fragment across view recreation.
        detailsViewModel = ViewModelProviders.of(this).get(DetailsViewModel::class.java)

        val root = inflater.inflate(R.layout.fragment_details, container, false)

        var listView = root.findViewById<ListView>(R.id.lst_details)
        // The position tables in the is...Item predicates below must match the row order this
        // adapter produces for each type and connection, or taps will trigger the wrong action.
        val adapter = DetailsAdapter(inflater)
        listView.setAdapter(adapter)

        // Checks run in a fixed order and only the first match acts; a position that no predicate
        // claims for the current meter does nothing.
        listView.setOnItemClickListener(AdapterView.OnItemClickListener { adapterView: AdapterView<*>?, view: View?, i: Int, l: Long ->

                if (isValuesListItem(i)) {
                    // Setting selectedItemId drives the bottom navigation as if the user tapped
                    // the charts tab, so the values row opens the charts screen.
                    val navView = activity!!.findViewById(R.id.nav_view) as BottomNavigationView
                    navView.selectedItemId = R.id.navigation_charts
                }
                else if (isNameItem(i)) {
                    val current_rainmeter = rainmeter_list!!.get_selected_rainmeter()
                    // With no meter selected the name stays empty and the dialog still opens; SAVE
                    // then does nothing because its listener rechecks the selection.
                    var name = ""
                    if (current_rainmeter != null) {
                        name = current_rainmeter!!.get_name()
                    }

                    showNameChangeDialog(name)
                }
                else if (isLongitudeLatitudeItem(i)) {
                    // A coordinate equal to zero after conversion to Float counts as having no
                    // fix. If either value is zero, a new location update is requested and the
                    // user is told it failed, instead of being asked to confirm.
                    if (rainmeter_list!!.longitude.toFloat() == 0.0.toFloat() || rainmeter_list!!.latitude.toFloat() == 0.0.toFloat()) {
                        rainmeter_list!!.main_activity.get_updatelocation()

                        Toast.makeText(this@DetailsFragment.context, "Failed to get location", Toast.LENGTH_SHORT).show()
                    }
                    else {
                        // The confirmation dialog used here belongs to the activity, not the
                        // showLocationChangeDialog defined in this fragment.
                        rainmeter_list!!.main_activity.showLocationChangeDialog()
                    }
                }
                else if (isUpdateItem(i)) {
                    // The storage file is written before the read pointer is moved and the
                    // download command is queued.
                    writeDataStorageFile(this@DetailsFragment.activity)

                    // The read pointer starts at 262144 and the block download is queued. The
                    // progress panel is shown only if the device's maximum pointer is past that
                    // start. For example, a maximum of exactly 262144 leaves nothing to read and
                    // shows NO DATA.
                    rainmeter_list!!.main_activity.usbServiceProvider.setLogPointerRead(262144)
                    rainmeter_list!!.main_activity.usbServiceProvider.setupCommand(rainmeter_list!!.main_activity.usbServiceProvider.ACTION_GET_DATABLOCK)

                    if (rainmeter_list!!.main_activity.usbServiceProvider.getLogPointerMax() > 262144) {
                        val progressLayout = this@DetailsFragment.view!!.findViewById<View>(R.id.llProgressBar)
                        progressLayout!!.visibility = View.VISIBLE

                        val progressLayout2 = this@DetailsFragment.view!!.findViewById<View>(R.id.llProgressBar)
                        val pbText = progressLayout2.findViewById(R.id.pbText) as TextView
                        // The progress text starts at 0% so that later progress updates begin from
                        // a cleared value.
                        pbText!!.text = "0%"
                    }
                    else {
                        Toast.makeText(context, "NO DATA", Toast.LENGTH_SHORT).show()

                    }

                    // Posting to the main looper defers myRunnable until after this click has been
                    // handled. The handler is kept in mainHandler.
                    mainHandler = Handler(this@DetailsFragment.context!!.getMainLooper())
                    mainHandler?.post(myRunnable)

                }
                else if (isResetItem(i)) {
                    // The log pointer is reset before the clear dialog opens, so the reset happens
                    // whichever answer the user then gives.
                    rainmeter_list!!.reset_log_pointer()

                    rainmeter_list!!.main_activity.showClearDeviceDataDialog()
                }
                else if (isResetAppDataItem(i)) {
                    rainmeter_list!!.main_activity.showClearThisDataDialog()
                }
                else if (isDeleteItem(i)) {
                    rainmeter_list!!.main_activity.showDeleteDialog()
                }
                else if (isPowerSaveModeItem(i)) {
                    val current_rainmeter = rainmeter_list!!.get_selected_rainmeter()
                    if (current_rainmeter != null) {
                        // invert_power_save_mode toggles the flag; notifyDataSetChanged makes the
                        // list redraw so the row shows the new state.
                        current_rainmeter!!.invert_power_save_mode()
                    }

                    adapter.notifyDataSetChanged()
                }
                else if (isForcePingItem(i)) {
                    // The ping command is queued first, and then the user is asked to disconnect.
                    rainmeter_list!!.main_activity.usbServiceProvider.setupCommand(rainmeter_list!!.main_activity.usbServiceProvider.ACTION_GSM_PING)

                    rainmeter_list!!.main_activity.showPleaseDisconnectDialog()
                }


        })

        return root
    }

    fun copyLogData() {
        // Queues the same block download as the update row, but it neither resets the read pointer
        // nor shows the progress panel.
        rainmeter_list!!.main_activity.usbServiceProvider.setupCommand(rainmeter_list!!.main_activity.usbServiceProvider.ACTION_GET_DATABLOCK)
    }

    /**
     * Null until the update row is tapped, which creates it on the main looper.
     */
    var mainHandler: Handler? = null

    // Reselects the current navigation item so the visible screen is refreshed
    val myRunnable = object: Runnable {
        // Only the rain meters and details tabs are reselected; on any other tab, such as charts,
        // the run does nothing.
        override fun run() {
            val bottomNavigationView = rainmeter_list!!.main_activity.findViewById(R.id.nav_view) as BottomNavigationView

            if (bottomNavigationView.selectedItemId == R.id.navigation_rain_meters) {
                bottomNavigationView.selectedItemId = R.id.navigation_rain_meters
            }
            else if (bottomNavigationView.selectedItemId == R.id.navigation_details) {
                bottomNavigationView.selectedItemId = R.id.navigation_details
            }
        }
    };

    /**
     * The dialog has an EditText prefilled with the current name. SAVE renames the selected meter,
     * toasts, and reselects the details tab so the list rebuilds with the new name. CANCEL is a
     * neutral button, and its listener branch only toasts.
     */
    fun showNameChangeDialog(name: String) {
        val builder: AlertDialog.Builder = AlertDialog.Builder(this@DetailsFragment.context)
        builder.setTitle("Change title")
        builder.setMessage("Please enter a new title for the device")

        val input: EditText = EditText(this@DetailsFragment.context)
        // MATCH_PARENT in both directions lets the input fill the width of the dialog's content
        // area.
        val lp: LinearLayout.LayoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
        input.setLayoutParams(lp)
        input.setText(name)

        val dialogClickListener = DialogInterface.OnClickListener { dialog, which ->
            when (which) {
                // The selection is read again at click time, since it may have changed while the
                // dialog was open.
                DialogInterface.BUTTON_POSITIVE -> if (rainmeter_list!!.get_selected_rainmeter() != null) {
                    rainmeter_list!!.get_selected_rainmeter()!!.set_name(input.text.toString())
                    this@DetailsFragment.context?.let {
                        it.toast("Changes Saved")
                    }

                    val navView = activity!!.findViewById(R.id.nav_view) as BottomNavigationView
                    navView.selectedItemId = R.id.navigation_details

                    // After a rename, the meter's last-uploaded time is set to now().
                    rainmeter_list!!.get_selected_rainmeter()!!.set_rain_last_uploaded(now())
                }
                DialogInterface.BUTTON_NEUTRAL -> {
                    this@DetailsFragment.context?.let {
                        it.toast("Cancelled")
                    }
                }
            }
        }

        builder.setPositiveButton("SAVE", dialogClickListener)
        builder.setNeutralButton("CANCEL", dialogClickListener)

        // create and show the alert dialog
        var dialog = builder.create()
        // The input is attached after create(), so it appears as the dialog's custom view below
        // the message.
        dialog.setView(input)
        dialog.show()
    }

    /**
     * YES copies rainmeter_list's current longitude and latitude into the selected meter and then
     * reselects the details tab to redraw. It needs a selected meter, because the !! fails on
     * null. NO only toasts.
     */
    fun showLocationChangeDialog() {
        val builder: AlertDialog.Builder = AlertDialog.Builder(this@DetailsFragment.context)
        builder.setTitle("Update location")
        builder.setMessage("Are you sure you want to update the location?")

        val dialogClickListener = DialogInterface.OnClickListener { dialog, which ->
            when (which) {
                DialogInterface.BUTTON_POSITIVE -> {
                    rainmeter_list!!.get_selected_rainmeter()!!.set_location(rainmeter_list!!.longitude, rainmeter_list!!.latitude)
                    this@DetailsFragment.context?.let {
                        it.toast("Changes Saved")
                    }

                    val navView = activity!!.findViewById(R.id.nav_view) as BottomNavigationView
                    navView.selectedItemId = R.id.navigation_details
                }
                DialogInterface.BUTTON_NEGATIVE -> {
                    this@DetailsFragment.context?.let {
                        it.toast("Cancelled")
                    }
                }
            }
        }

        builder.setPositiveButton("YES", dialogClickListener)
        builder.setNegativeButton("NO", dialogClickListener)

        // create and show the alert dialog
        var dialog = builder.create()
        dialog.show()
    }

    /**
     * Row tables for the values row: D/Y 8, D/N 6, G/Y 10, G/N 9, C/N 5. Any other combination,
     * including no selection (null type) or C/Y, returns false. For example, G/Y at position 10
     * gives true, but D/N at 10 gives false.
     */
    fun isValuesListItem(position: Int) : Boolean{
        val current_rainmeter = rainmeter_list?.get_selected_rainmeter()
        val rainmeter_type = current_rainmeter?.get_type()
        val rainmeter_connection = current_rainmeter?.get_connection()

        // Logs the type, connection and position that every lookup is based on, to help match the
        // tables against the adapter's rows.
        Log.i("CURRENT_LOG", "TYPE: " + rainmeter_type + ", CONN: " + rainmeter_connection + ", POS: " + position)

        if (rainmeter_type == "D" && rainmeter_connection == "Y") {
            if (position == 8) {
                return true
            }
        }
        else if (rainmeter_type == "D" && rainmeter_connection == "N") {
            if (position == 6) {
                return true
            }
        }
        else if (rainmeter_type == "G" && rainmeter_connection == "Y") {
            if (position == 10) {
                return true
            }
        }
        else if (rainmeter_type == "G" && rainmeter_connection == "N") {
            if (position == 9) {
                return true
            }
        }
        else if (rainmeter_type == "C" && rainmeter_connection == "N") {
            if (position == 5) {
                return true
            }
        }

        return false
    }

    /**
     * The name row is position 1 for every type and connection, even with no meter selected. No
     * other table uses position 1, so the order of the checks does not matter here.
     */
    fun isNameItem(position: Int) : Boolean {
        Log.i("CURRENT_LOG", "POS: " + position)

        if (position == 1) {
            return true
        }

        return false

    }

    /**
     * Longitude and latitude occupy two adjacent rows, and a tap on either opens the same flow.
     * For example, D/Y accepts 5 or 6, and both D/N and C/N accept 3 or 4.
     */
    fun isLongitudeLatitudeItem(position: Int) : Boolean{
        val current_rainmeter = rainmeter_list?.get_selected_rainmeter()
        val rainmeter_type = current_rainmeter?.get_type()
        val rainmeter_connection = current_rainmeter?.get_connection()

        Log.i("CURRENT_LOG", "TYPE: " + rainmeter_type + ", CONN: " + rainmeter_connection + ", POS: " + position)

        if (rainmeter_type == "D" && rainmeter_connection == "Y") {
            if (position == 5 || position == 6) {
                return true
            }
        }
        else if (rainmeter_type == "D" && rainmeter_connection == "N") {
            if (position == 3 || position == 4) {
                return true
            }
        }
        else if (rainmeter_type == "G" && rainmeter_connection == "Y") {
            if (position == 7 || position == 8) {
                return true
            }
        }
        else if (rainmeter_type == "G" && rainmeter_connection == "N") {
            if (position == 6 || position == 7) {
                return true
            }
        }
        else if (rainmeter_type == "C" && rainmeter_connection == "N") {
            if (position == 3 || position == 4) {
                return true
            }
        }

        return false
    }

    /**
     * Only connected D and G meters have an update row, at position 3. In C/N, position 3 is the
     * longitude row instead.
     */
    fun isUpdateItem(position: Int) : Boolean{
        val current_rainmeter = rainmeter_list?.get_selected_rainmeter()
        val rainmeter_type = current_rainmeter?.get_type()
        val rainmeter_connection = current_rainmeter?.get_connection()

        Log.i("CURRENT_LOG", "TYPE: " + rainmeter_type + ", CONN: " + rainmeter_connection + ", POS: " + position)

        if (rainmeter_type == "D" && rainmeter_connection == "Y") {
            if (position == 3) {
                return true
            }
        }
        else if (rainmeter_type == "G" && rainmeter_connection == "Y") {
            if (position == 3) {
                return true
            }
        }

        return false
    }

    /**
     * The device reset row exists only for connected meters: D/Y at 10 and G/Y at 14. Disconnected
     * or C meters return false.
     */
    fun isResetItem(position: Int) : Boolean{
        val current_rainmeter = rainmeter_list?.get_selected_rainmeter()
        val rainmeter_type = current_rainmeter?.get_type()
        val rainmeter_connection = current_rainmeter?.get_connection()

        Log.i("CURRENT_LOG", "TYPE: " + rainmeter_type + ", CONN: " + rainmeter_connection + ", POS: " + position)

        if (rainmeter_type == "D" && rainmeter_connection == "Y") {
            if (position == 10) {
                return true
            }
        }
        else if (rainmeter_type == "G" && rainmeter_connection == "Y") {
            if (position == 14) {
                return true
            }
        }

        return false
    }

    /**
     * The app-data reset row exists in every listed combination except C/Y: D/Y 11, D/N 7, G/Y 15,
     * G/N 12, C/N 6.
     */
    fun isResetAppDataItem(position: Int) : Boolean{
        val current_rainmeter = rainmeter_list?.get_selected_rainmeter()
        val rainmeter_type = current_rainmeter?.get_type()
        val rainmeter_connection = current_rainmeter?.get_connection()

        Log.i("CURRENT_LOG", "TYPE: " + rainmeter_type + ", CONN: " + rainmeter_connection + ", POS: " + position)

        if (rainmeter_type == "D" && rainmeter_connection == "Y") {
            if (position == 11) {
                return true
            }
        }
        else if (rainmeter_type == "D" && rainmeter_connection == "N") {
            if (position == 7) {
                return true
            }
        }
        else if (rainmeter_type == "G" && rainmeter_connection == "Y") {
            if (position == 15) {
                return true
            }
        }
        else if (rainmeter_type == "G" && rainmeter_connection == "N") {
            if (position == 12) {
                return true
            }
        }
        else if (rainmeter_type == "C" && rainmeter_connection == "N") {
            if (position == 6) {
                return true
            }
        }

        return false
    }

    /**
     * The delete row is the only action listed for C/Y, at 7, which is the same position as in
     * C/N. The other tables are D/Y 12, D/N 8, G/Y 16 and G/N 13.
     */
    fun isDeleteItem(position: Int) : Boolean{
        val current_rainmeter = rainmeter_list?.get_selected_rainmeter()
        val rainmeter_type = current_rainmeter?.get_type()
        val rainmeter_connection = current_rainmeter?.get_connection()

        Log.i("CURRENT_LOG", "TYPE: " + rainmeter_type + ", CONN: " + rainmeter_connection + ", POS: " + position)

        if (rainmeter_type == "D" && rainmeter_connection == "Y") {
            if (position == 12) {
                return true
            }
        }
        else if (rainmeter_type == "D" && rainmeter_connection == "N") {
            if (position == 8) {
                return true
            }
        }
        else if (rainmeter_type == "G" && rainmeter_connection == "Y") {
            if (position == 16) {
                return true
            }
        }
        else if (rainmeter_type == "G" && rainmeter_connection == "N") {
            if (position == 13) {
                return true
            }
        }
        else if (rainmeter_type == "C" && rainmeter_connection == "Y") {
            if (position == 7) {
                return true
            }
        }
        else if (rainmeter_type == "C" && rainmeter_connection == "N") {
            if (position == 7) {
                return true
            }
        }

        return false
    }

    /**
     * Only G meters have power save mode: position 12 when connected and 11 when not.
     */
    fun isPowerSaveModeItem(position: Int) : Boolean{
        val current_rainmeter = rainmeter_list?.get_selected_rainmeter()
        val rainmeter_type = current_rainmeter?.get_type()
        val rainmeter_connection = current_rainmeter?.get_connection()

        Log.i("CURRENT_LOG", "TYPE: " + rainmeter_type + ", CONN: " + rainmeter_connection + ", POS: " + position)

        if (rainmeter_type == "G" && rainmeter_connection == "Y") {
            if (position == 12) {
                return true
            }
        }
        else if (rainmeter_type == "G" && rainmeter_connection == "N") {
            if (position == 11) {
                return true
            }
        }

        return false
    }

    /**
     * Forcing a ping is offered only for a connected G meter, at position 13, right after its
     * power save row at 12.
     */
    fun isForcePingItem(position: Int) : Boolean{
        val current_rainmeter = rainmeter_list?.get_selected_rainmeter()
        val rainmeter_type = current_rainmeter?.get_type()
        val rainmeter_connection = current_rainmeter?.get_connection()

        Log.i("CURRENT_LOG", "TYPE: " + rainmeter_type + ", CONN: " + rainmeter_connection + ", POS: " + position)

        if (rainmeter_type == "G" && rainmeter_connection == "Y") {
            if (position == 13) {
                return true
            }
        }

        return false
    }
}
