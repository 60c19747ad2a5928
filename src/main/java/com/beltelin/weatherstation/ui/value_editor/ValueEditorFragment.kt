/*
 * Builds a details screen for the selected rainmeter: it inflates a layout, fills a ListView
 * through DetailsAdapter, and turns row clicks into actions. Which row does what depends on the
 * selected rainmeter's type and connection codes, read from the shared rainmeter_list. Each
 * predicate reads those codes again on every call, so the mapping follows whatever is selected at
 * click time. Name and location changes go through AlertDialogs that write to the selected
 * rainmeter, show a toast, and switch the bottom navigation to the details tab.
 */
package com.beltelin.weatherstation.ui.value_editor

import android.app.AlertDialog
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

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders

import com.beltelin.weatherstation.DetailsAdapter
import com.beltelin.weatherstation.R
import com.beltelin.weatherstation.rainmeter_list
import com.beltelin.weatherstation.ui.details.ValueEditorViewModel
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.material.bottomnavigation.BottomNavigationView

import org.jetbrains.anko.toast

class ValueEditorFragment : Fragment() {

    lateinit var locationUpdateCallback: LocationCallback
    lateinit var locationUpdateRequest: LocationRequest
    /**
     * Stays null until an update row is clicked; each such click replaces it with a new Handler on
     * the main looper.
     */
    var mainHandler: Handler? = null
    private lateinit var valueEditorViewModel: ValueEditorViewModel

    /**
     * Posted to the main thread by the update-row click.
     */
    val myRunnable = object : Runnable {
        override fun run() {

        }
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // ViewModelProviders.of(this) ties the view model to this fragment, so repeated
        // onCreateView calls get the same instance.
        valueEditorViewModel =
                ViewModelProviders.of(this).get(ValueEditorViewModel::class.java)
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        val root = inflater.inflate(R.layout.fragment_details, container, false)


        var _list: ListView = root.findViewById<ListView>(R.id.lst_details)

        var _lst_adapter = DetailsAdapter(inflater)
        _list.adapter = _lst_adapter

        // The branches are tested in order and only the first match runs. For example, type "D"
        // with connection "Y" at position 7 matches isValuesListItem and opens the charts tab
        // before any later test runs.
        _list.setOnItemClickListener(object : AdapterView.OnItemClickListener {
            override fun onItemClick(adapterView: AdapterView<*>?, view: View?, position: Int, id: Long) {

                if (isValuesListItem(position)) {
                    // activity!! throws if the fragment is detached, while the safe call ignores a
                    // missing nav_view.
                    activity!!.findViewById<BottomNavigationView>(R.id.nav_view)?.selectedItemId = R.id.navigation_charts
                } else if (isNameItem(position)) {
                    // Opens the dialog with an empty field when nothing is selected or the name is
                    // null.
                    showNameChangeDialog(rainmeter_list!!.get_selected_rainmeter()?.get_name() ?: "")
                } else if (isLongitudeLatitudeItem(position)) {
                    // location items trigger no action here
                } else if (isUpdateItem(position)) {
                    // context!! throws if the fragment is not attached when the click arrives.
                    mainHandler = Handler(context!!.mainLooper)
                    mainHandler!!.post(myRunnable)
                } else if (isResetItem(position)) {

                }
            }
        })

        return root
    }

    fun showNameChangeDialog(name: String) {
        val builder = AlertDialog.Builder(context)

        builder.setTitle("Change title")
        builder.setMessage("Please enter a new title for the device")

        val input = EditText(context)

        input.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)

        // Prefills the field so the user edits the current name rather than retyping it.
        input.setText(name)

        // The text is read when SAVE is pressed, not when the dialog opens. The second !! throws
        // if the selection was cleared while the dialog was showing.
        builder.setPositiveButton("SAVE") { di, i ->
            rainmeter_list!!.get_selected_rainmeter()!!.set_name(input.text.toString())
            if (context != null) {
                context!!.toast("Changes Saved")
            }
            activity!!.findViewById<BottomNavigationView>(R.id.nav_view)?.selectedItemId = R.id.navigation_details
        }

        builder.setNeutralButton("CANCEL") { di, i ->
            if (context != null) {
                context!!.toast("Cancelled")
            }
        }

        // The EditText is attached after create() and before show(), which makes it the dialog's
        // content view.
        var dialog: AlertDialog = builder.create()

        dialog.setView(input)

        dialog.show()
    }

    fun showLocationChangeDialog() {
        val builder = AlertDialog.Builder(context)

        builder.setTitle("Update location")
        builder.setMessage("Are you sure you want to update the location?")

        builder.setPositiveButton("YES") { di, i ->
            rainmeter_list!!.get_selected_rainmeter()!!.set_location(rainmeter_list!!.getLongitude(), rainmeter_list!!.getLatitude())

            if (context != null) {
                context!!.toast("Changes Saved")
            }

            activity!!.findViewById<BottomNavigationView>(R.id.nav_view)?.selectedItemId = R.id.navigation_details
        }

        builder.setNegativeButton("NO") { di, i ->
            if (context != null) {
                context!!.toast("Cancelled")
            }
        }

        var dialog: AlertDialog = builder.create()
        dialog.show()
    }

    /**
     * Returns true for the values row of each type and connection pair: D/Y at 7, D/N at 6, G/Y or
     * G/N at 9, and C/N at 6. With no selection, type and connection are null, so every test fails
     * and the result is false.
     */
    fun isValuesListItem(position: Int): Boolean {
        val rainmeter = rainmeter_list?.get_selected_rainmeter()
        val type = rainmeter?.get_type()
        val conn = rainmeter?.get_connection()

        if (type == "D" && conn == "Y" && position == 7) {
            return true
        }

        if (type == "D" && conn == "N" && position == 6) {
            return true
        }

        if (type == "G" && conn == "Y" && position == 9) {
            return true
        }

        if (type == "G" && conn == "N" && position == 9) {
            return true
        }

        if (type == "C" && conn == "N" && position == 6) {
            return true
        }

        return false
    }

    /**
     * The name row is position 1 whatever the type or connection.
     */
    fun isNameItem(position: Int): Boolean {
        return position == 1
    }

    /**
     * Each pair has two adjacent rows (for example G/Y at 6 and 7), and a click on either counts.
     * Every call logs type, connection and position under the tag CURRENT_LOG.
     */
    fun isLongitudeLatitudeItem(position: Int): Boolean {
        val rainmeter = rainmeter_list?.get_selected_rainmeter()
        val type = rainmeter?.get_type()
        val conn = rainmeter?.get_connection()
        Log.i("CURRENT_LOG", "TYPE: $type, CONN: $conn, POS: $position")

        if (type == "D" && conn == "Y" && (position == 4 || position == 5)) {
            return true
        }

        if (type == "D" && conn == "N" && (position == 3 || position == 4)) {
            return true
        }

        if (type == "G" && conn == "Y" && (position == 6 || position == 7)) {
            return true
        }

        if (type == "G" && conn == "N" && (position == 6 || position == 7)) {
            return true
        }

        if (type == "C" && conn == "N" && (position == 3 || position == 4)) {
            return true
        }

        return false
    }

    /**
     * Only two pairs have an update row: D/Y at 10 and G/Y at 12. Every other pair, and no
     * selection, gives false.
     */
    fun isUpdateItem(position: Int): Boolean {
        val rainmeter = rainmeter_list?.get_selected_rainmeter()
        val type = rainmeter?.get_type()
        val conn = rainmeter?.get_connection()
        Log.i("CURRENT_LOG", "TYPE: $type, CONN: $conn, POS: $position")

        if (type == "D" && conn == "Y" && position == 10) {
            return true
        }

        if (type == "G" && conn == "Y" && position == 12) {
            return true
        }

        return false
    }

    /**
     * The reset row sits one position above the update row: D/Y at 9 and G/Y at 11.
     */
    fun isResetItem(position: Int): Boolean {

        val rainmeter = rainmeter_list?.get_selected_rainmeter()
        val type = rainmeter?.get_type()
        val conn = rainmeter?.get_connection()
        Log.i("CURRENT_LOG", "TYPE: $type, CONN: $conn, POS: $position")

        if (type == "D" && conn == "Y" && position == 9) {
            return true
        }

        if (type == "G" && conn == "Y" && position == 11) {
            return true
        }

        return false
    }

    /**
     * For D/Y this returns true at 10 and for G/Y at 12, the same positions isUpdateItem matches.
     * It is the only predicate here with a C/Y case, at position 10.
     */
    fun isDeleteItem(position: Int): Boolean {
        val rainmeter = rainmeter_list?.get_selected_rainmeter()
        val type = rainmeter?.get_type()
        val conn = rainmeter?.get_connection()
        Log.i("CURRENT_LOG", "TYPE: $type, CONN: $conn, POS: $position")

        if (type == "D" && conn == "Y" && position == 10) {
            return true
        }

        if (type == "D" && conn == "N" && position == 7) {
            return true
        }

        if (type == "G" && conn == "Y" && position == 12) {
            return true
        }

        if (type == "G" && conn == "N" && position == 10) {
            return true
        }

        if (type == "C" && conn == "Y" && position == 10) {
            return true
        }

        if (type == "C" && conn == "N" && position == 7) {
            return true
        }

        return false
    }

    fun copyLogData() {
    }

}
