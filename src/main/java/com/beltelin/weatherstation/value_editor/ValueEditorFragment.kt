/*
 * Shows the details layout and lets the user edit the rainmeter currently selected in the shared
 * rainmeter_list. The name dialog writes the edited EditText text with set_name. The location
 * dialog copies rainmeter_list's longitude and latitude onto that device. After a save, both
 * dialogs switch the bottom navigation to the details tab. The is*Item helpers map a list position
 * to a row kind, and most of them depend on the selected device's type and connection flag, so
 * they must be read against the same device the list was built for.
 */
package com.beltelin.weatherstation.value_editor

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders

import com.beltelin.weatherstation.R
import com.beltelin.weatherstation.data.rainmeter_list
import com.beltelin.weatherstation.details.ValueEditorViewModel
import com.google.android.material.bottomnavigation.BottomNavigationView

import org.jetbrains.anko.toast

class ValueEditorFragment : Fragment() {

    /**
     * Assigned in onCreateView, so reading it before the view is created throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var valueEditorViewModel: ValueEditorViewModel

    var mainHandler: Handler? = null

    val myRunnable = Runnable {

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // ViewModelProviders.of(this) scopes the view model to this fragment, so the same instance
        // comes back after a configuration change.
        valueEditorViewModel =
            ViewModelProviders.of(this).get(ValueEditorViewModel::class.java)
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        var root = inflater.inflate(R.layout.fragment_details, container, false)
        return root
    }

    fun showNameChangeDialog(name: String) {

        // The builder needs a context, so this should only be called while the fragment is
        // attached.
        val builder = AlertDialog.Builder(context)

        val input = EditText(context)
        input.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT
        )

        // The field is prefilled with the current name so the user edits it instead of retyping
        // it.
        input.setText(name)

        builder.apply {
            setTitle("Change title")
            setMessage("Please enter a new title for the device")

            val btnClickListener =
                DialogInterface.OnClickListener { dialog, which ->
                    when (which) {
                        DialogInterface.BUTTON_POSITIVE -> {

                            // The text is read when SAVE is clicked, not when the dialog opens,
                            // and the !! operators throw if there is no list or no selected
                            // device.
                            rainmeter_list!!.get_selected_rainmeter()!!.set_name(input.text.toString())

                            this@ValueEditorFragment.context?.toast("Changes Saved")

                            // activity!! throws if the fragment has been detached, while ?. only
                            // skips the tab switch when the navigation view is absent.
                            activity!!.findViewById<BottomNavigationView>(R.id.nav_view)?.selectedItemId = R.id.navigation_details
                        }
                        // Closing the dialog with back or an outside tap reaches neither branch,
                        // so no toast is shown.
                        DialogInterface.BUTTON_NEUTRAL -> {
                            this@ValueEditorFragment.context?.toast("Cancelled")
                        }
                    }
                }
            setPositiveButton("SAVE", btnClickListener)
            setNeutralButton("CANCEL", btnClickListener)
        }

        val alertDialog = builder.create()

        // The input is attached to the built dialog rather than through the builder, and the
        // dialog is shown right after.
        alertDialog.setView(input)
        alertDialog.show()
    }


    fun showLocationChangeDialog() {

        val builder = AlertDialog.Builder(context)

        builder.apply {
            setTitle("Update location")
            setMessage("Are you sure you want to update the location?")

            val btnClickListener = DialogInterface.OnClickListener { dialog, which ->
                when (which) {
                    DialogInterface.BUTTON_POSITIVE -> {

                        // Longitude is passed before latitude, in that order, to set_location.
                        rainmeter_list!!.get_selected_rainmeter()!!.set_location(rainmeter_list!!.longitude,rainmeter_list!!.latitude)

                        this@ValueEditorFragment.context?.toast("Changes Saved")

                        activity!!.findViewById<BottomNavigationView>(R.id.nav_view)?.selectedItemId = R.id.navigation_details
                    }
                    DialogInterface.BUTTON_NEGATIVE -> {
                        this@ValueEditorFragment.context?.toast("Cancelled")
                    }
                }
            }
            setPositiveButton("YES", btnClickListener)
            // This dialog uses a negative button, so the listener matches BUTTON_NEGATIVE instead
            // of BUTTON_NEUTRAL.
            setNegativeButton("NO", btnClickListener)
        }

        val alertDialog = builder.create()

        alertDialog.show()
    }


    fun copyLogData() {

    }

    fun isNameItem(position:Int): Boolean {
        // Position 1 is the name row whatever the device type.
        return (position == 1)
    }

    // List positions depend on the selected device's type and connection flag
    fun isValuesListItem(position:Int): Boolean {
        // With no list or no selection, type and connection are null, no rule matches, and every
        // helper returns false.
        val rainmeter = rainmeter_list?.get_selected_rainmeter()
        val type = rainmeter?.get_type()
        val connection = rainmeter?.get_connection()


        // For example, a connected D device has its values row at 7 and a disconnected one at 6, a
        // G device uses 9 in both states, and a connected C device has none.
        if ((type=="D") && (connection == "Y") && (position==7)) return true
        if ((type=="D") && (connection == "N") && (position==6)) return true

        if ((type=="G") && (connection == "Y") && (position==9)) return true
        if ((type=="G") && (connection == "N") && (position==9)) return true

        if ((type=="C") && (connection == "N") && (position==6)) return true


        return false
    }

    fun isLongitudeLatitudeItem(position:Int): Boolean {
        val rainmeter = rainmeter_list?.get_selected_rainmeter()
        val type = rainmeter?.get_type()
        val connection = rainmeter?.get_connection()

        Log.i("CURRENT_LOG","TYPE: "+type+", CONN: "+connection+", POS: "+position)

        // These are two adjacent rows, such as 4 and 5 for a connected D device, and the rows move
        // up by one when it is disconnected.
        if ((type=="D") && (connection == "Y") && (position==4 || position==5)) return true
        if ((type=="D") && (connection == "N") && (position==3 || position==4)) return true

        if ((type=="G") && (connection == "Y") && (position==6 || position==7)) return true
        if ((type=="G") && (connection == "N") && (position==6 || position==7)) return true

        if ((type=="C") && (connection == "N") && (position==3 || position==4)) return true

        return false
    }


    fun isUpdateItem(position:Int): Boolean {
        val rainmeter = rainmeter_list?.get_selected_rainmeter()
        val type = rainmeter?.get_type()
        val connection = rainmeter?.get_connection()

        Log.i("CURRENT_LOG","TYPE: "+type+", CONN: "+connection+", POS: "+position)

        // Update rows exist only for connected D and G devices.
        if ((type=="D") && (connection == "Y") && (position==10)) return true

        if ((type=="G") && (connection == "Y") && (position==12)) return true

        return false
    }

    fun isResetItem(position:Int): Boolean {
        val rainmeter = rainmeter_list?.get_selected_rainmeter()
        val type = rainmeter?.get_type()
        val connection = rainmeter?.get_connection()

        Log.i("CURRENT_LOG","TYPE: "+type+", CONN: "+connection+", POS: "+position)

        // Reset sits one row above update, at 9 against 10 for D and 11 against 12 for G.
        if ((type=="D") && (connection == "Y") && (position==9)) return true

        if ((type=="G") && (connection == "Y") && (position==11)) return true

        return false
    }

    fun isDeleteItem(position:Int): Boolean {
        val rainmeter = rainmeter_list?.get_selected_rainmeter()
        val type = rainmeter?.get_type()
        val connection = rainmeter?.get_connection()

        Log.i("CURRENT_LOG","TYPE: "+type+", CONN: "+connection+", POS: "+position)

        // All three types have a delete row in both connection states, for example 10 when
        // connected and 7 when disconnected for D and C.
        if ((type=="D") && (connection == "Y") && (position==10)) return true
        if ((type=="D") && (connection == "N") && (position==7)) return true

        if ((type=="G") && (connection == "Y") && (position==12)) return true
        if ((type=="G") && (connection == "N") && (position==10)) return true

        if ((type=="C") && (connection == "Y") && (position==10)) return true
        if ((type=="C") && (connection == "N") && (position==7)) return true

        return false
    }
}
