/*
 * Shows the rain meters held in the shared rainmeter_list as a list and lets the user open one or
 * add a new one. onCreateView binds a RainmeterAdapter whose rows are the meters followed by one
 * add row. Tapping a meter stores it as selected and switches the bottom navigation to the details
 * item, while tapping the add row opens newDeviceNameDialog. Saving there sends the organization
 * id and key, the chosen name and a fixed version to the server with HttpRequests. A reply
 * carrying pf_rain_id registers that id in rainmeter_list, fills in the new meter's fields and
 * recreates the activity.
 */
package com.beltelin.weatherstation.rain_meters

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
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
import androidx.preference.PreferenceManager
import com.beltelin.weatherstation.R
import com.beltelin.weatherstation.data.WeatherStationDbHelper
import com.beltelin.weatherstation.data.now
import com.beltelin.weatherstation.data.rainmeter_list
import com.beltelin.weatherstation.data.table_rainmeters_manage
import com.beltelin.weatherstation.sync.HttpRequests
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.jetbrains.anko.toast
import org.json.JSONException
import org.json.JSONObject

class RainMetersFragment : Fragment() {

    private lateinit var rainMetersViewModel: RainMetersViewModel

    /**
     * Version string sent as pf_version when a meter is registered, and set on the new local meter
     * once the server answers with an id.
     */
    internal val CUSTOM_DEFAULT_VERSION = "C21.06.22"

    internal val TAG = "RAN_METER_FRAGMENT"

    /**
     * Inflates the list, binds a RainmeterAdapter that reads the shared rainmeter_list, and routes
     * taps by row position; the root view is returned for the fragment to show.
     */
    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        rainMetersViewModel =
                ViewModelProviders.of(this).get(RainMetersViewModel::class.java)
        val root = inflater.inflate(R.layout.fragment_rain_meters, container, false)
        val lstRainmeters = root.findViewById<ListView>(R.id.lst_rain_meters)
        val rainmeterAdapter = RainmeterAdapter(inflater)
        lstRainmeters?.adapter = rainmeterAdapter

        // Positions follow the adapter rows: 0 to size()-1 are meters and size() is the add row,
        // so with three meters a tap on row 3 opens the dialog. With an empty list the single
        // placeholder row does nothing, because size() is 0.
        lstRainmeters.onItemClickListener = object : AdapterView.OnItemClickListener{


            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {

                if(rainmeter_list!!.size()>0){
                    if(position<rainmeter_list!!.size()){
                        // The selection is recorded in the shared list before the tab switch, so
                        // it is already set when the details item is chosen.
                        rainmeter_list!!.set_selected_rainmeter(position)
                        if(activity != null){
                            // Setting selectedItemId on the bottom navigation switches screens the
                            // same way a tap on that item would.
                            activity!!.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_details
                        }
                    } else {
                        // the extra row past the last rain meter adds a new one
                        newDeviceNameDialog("New Rainmeter",position)
                    }
                }
            }
        }
        return root
    }

    /**
     * Shows a dialog whose text field is prefilled with _name. SAVE registers a meter under the
     * entered name with the server, and CANCEL only shows a toast. pos is the add-row index, kept
     * to select the new meter after a successful reply.
     */
    fun newDeviceNameDialog(_name:String,pos:Int) {
        val alertDialog: AlertDialog.Builder = AlertDialog.Builder(this.context)

        alertDialog.setTitle("Change title")
        alertDialog.setMessage("Please enter a new title for the device")

        val alertFName = EditText(this.context)

        alertFName.layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        )

        alertFName.setText(_name)

        // One listener serves both buttons and tells them apart by which.
        val listener = object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface?, which: Int) {
                when(which){
                    DialogInterface.BUTTON_POSITIVE ->{
                        //REGISTER A NEW RAIN METER WITH THE SERVER
                        val new_name = alertFName.text.toString()
                        // Missing preferences become empty strings and are sent as they are.
                        val settings = PreferenceManager.getDefaultSharedPreferences(this@RainMetersFragment.requireContext())
                        val user_name = settings.getString("user_name", "")
                        val password = settings.getString("password", "")
                        val org_id = settings.getString("org_id", "")
                        val org_key = settings.getString("org_key", "")

                        val dbHelper = WeatherStationDbHelper(this@RainMetersFragment.requireActivity())
                        val database = dbHelper.writableDatabase
                        table_rainmeters_manage(database)
                        // Request body: organization id and key, the entered name and the fixed
                        // version.
                        val json_data = JSONObject()
                                .put("pf_org_id", org_id)
                                .put("pf_org_key", org_key)
                                .put("pf_rain_name", new_name)
                                .put("pf_version", CUSTOM_DEFAULT_VERSION)
                                .toString()

                        Log.i(TAG,"UPDATE NAME: " + new_name)


                        // Runs with the server's reply, possibly after the fragment is detached,
                        // so each use of context is null-checked first.
                        val asyncRes = object : HttpRequests.AsyncResponse{
                            override fun processFinish(output: String?) {
                                Log.i(TAG,"ID REQUEST: " + output)
                                // A null output counts as a failed request: a toast is shown and
                                // nothing changes locally.
                                if(output == null){
                                    if (this@RainMetersFragment.context != null) {
                                        this@RainMetersFragment.context!!.toast("Failed to add new rain meter")
                                    }
                                    return
                                }

                                // A reply that is not JSON or lacks "pf_rain_id" (the server's
                                // fail answer) is a failure as well.
                                val new_rain_id = try {
                                    JSONObject(output).getString("pf_rain_id")
                                } catch (e: JSONException) {
                                    if (this@RainMetersFragment.context != null) {
                                        this@RainMetersFragment.context!!.toast("Failed to add new rain meter")
                                    }
                                    return
                                }
                                Log.i(TAG,"ID INCOMMING: " + new_rain_id)
                                // The three lines after the next one reach the meter through
                                // get_connected_rainmeter(), so
                                // set_connected_rainmeter(new_rain_id) has to run before them;
                                // each !! throws if that returns null.
                                rainmeter_list!!.registerRainmeter(new_rain_id)
                                rainmeter_list!!.set_connected_rainmeter(new_rain_id)
                                rainmeter_list!!.get_connected_rainmeter()!!.set_name(new_name)
                                rainmeter_list!!.get_connected_rainmeter()!!.set_version(CUSTOM_DEFAULT_VERSION)
                                rainmeter_list!!.get_connected_rainmeter()!!.set_rain_last_uploaded(now())

                                if (this@RainMetersFragment.context != null) {
                                    this@RainMetersFragment.context!!.toast("Rain meter added")
                                }

                                // activity is null once the fragment is detached (the screen was
                                // left or rotated); then only the selection changes.
                                rainmeter_list!!.set_selected_rainmeter(pos)
                                activity?.findViewById<BottomNavigationView>(R.id.nav_view)?.selectedItemId = R.id.navigation_details
                                // Stamps the meter now at pos, the former add-row index (3 when
                                // three meters were listed).
                                rainmeter_list!!.get_selected_rainmeter()!!.set_rain_last_uploaded(now())
                                // Recreating the activity builds its screens again from the
                                // updated list.
                                activity?.recreate()

                            }
                        }

                        // Arguments go in order: user name, password, the request name
                        // "pf_request_id", then the JSON body.
                        HttpRequests(asyncRes).execute(user_name,password,"pf_request_id",json_data)
                        dbHelper.close()

                    }
                    // CANCEL changes nothing; it only confirms with a toast.
                    DialogInterface.BUTTON_NEUTRAL ->{
                        if (this@RainMetersFragment.context != null) {
                            this@RainMetersFragment.context!!.toast("Cancelled")
                        }
                    }
                }
            }

        }

        alertDialog.setPositiveButton("SAVE", listener)
        alertDialog.setNeutralButton("CANCEL", listener)

        val dialog = alertDialog.create()
        // The text field is set on the created dialog before show() and is its only content view.
        dialog.setView(alertFName)

        dialog.show()
    }
}
