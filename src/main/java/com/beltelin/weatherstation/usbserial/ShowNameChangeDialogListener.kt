/*
 * Handles the buttons of a dialog that names a rain meter: on confirm it reads stored login and
 * organisation values, prepares the rain meter table, and sends an asynchronous request to the
 * "pf_request_id" endpoint whose reply goes to one of two response handlers. A device whose id is
 * exactly "APP " asks for a new id, and AddedRainmeterResponse stores it and writes it to the
 * device. Any other id is sent along for registration and handled by ExistsRainmeterResponse,
 * while the device is asked for its version at once. Cancelling only shows a toast.
 */
package com.beltelin.weatherstation.usbserial

import android.content.Context
import android.content.DialogInterface
import android.util.Log
import android.widget.EditText

import androidx.preference.PreferenceManager

import com.beltelin.weatherstation.R
import com.beltelin.weatherstation.data.WeatherStationDbHelper
import com.beltelin.weatherstation.data.table_rainmeters_manage
import com.beltelin.weatherstation.sync.HttpRequests

import com.google.android.material.bottomnavigation.BottomNavigationView

import org.jetbrains.anko.toast
import org.json.JSONObject

/**
 * provider and input are public because both response handlers read them: they reach the activity
 * through provider and store input's text as the rain meter name.
 */
internal class ShowNameChangeDialogListener(
    val provider: UsbServiceProvider,
    private val id: String,
    val input: EditText
) : DialogInterface.OnClickListener{
    override fun onClick(dialog: DialogInterface, which: Int) {
        when (which) {
            DialogInterface.BUTTON_POSITIVE -> {
                val prefs = PreferenceManager.getDefaultSharedPreferences(provider.main_activity)
                // Missing preferences default to empty strings, which are sent unchanged in the
                // request.
                val userName = prefs.getString("user_name", "")
                val password = prefs.getString("password", "")
                val orgId = prefs.getString("org_id", "")
                val orgKey = prefs.getString("org_key", "")

                //opening the database
                val appContext = provider.main_activity as Context
                val db_helper = WeatherStationDbHelper(appContext)
                val db = db_helper.writableDatabase

                //managing the rain meter table
                table_rainmeters_manage(db)

                //checking if this is a new device or existing
                if(id.matches("APP ".toRegex())){ //this is a request for an id since this is a new device

                    // matches needs the whole id to equal "APP ", trailing space included, so
                    // "APP" or "APP1" takes the existing-device branch.
                    Log.i("SERVICE_TASK", "ID: APP (It is the default)")
                    val jsonString = JSONObject()
                        .put("pf_org_id", orgId)
                        .put("pf_org_key", orgKey)
                        .put("pf_rain_name", input.text.toString())
                        .toString()
                    Log.i("SERVICE_TASK", "UPDATE JSON: " + jsonString)

                    // The request runs asynchronously, and the device is only sent ACTION_SET_ID
                    // after a valid reply carrying pf_rain_id arrives.
                    HttpRequests(AddedRainmeterResponse(this)).execute(
                        userName,
                        password,
                        "pf_request_id",
                        jsonString
                    )

                }else{//this is a registration request for an existing device
                    val jsonString = JSONObject()
                        .put("pf_org_id", orgId)
                        .put("pf_org_key", orgKey)
                        .put("pf_rain_name", input.text.toString())
                        .put("pf_rain_id", id)
                        .toString()
                    Log.i("SERVICE_TASK", "UPDATE JSON: " + jsonString)

                    // Unlike the new-device branch, the version command and tab switch below run
                    // right away, without waiting for this reply.
                    HttpRequests(ExistsRainmeterResponse(this)).execute(
                        userName,
                        password,
                        "pf_request_id",
                        jsonString
                    )
                    //sending first command to the device asking for its version
                    provider.setupCommand(provider.ACTION_GET_VERSION)
                    provider.startCountDownTimer()//starting the countdown timer
                    //getting the bottom navigation object
                    val navView: BottomNavigationView? =
                        provider.main_activity!!.findViewById(R.id.nav_view)
                    //switching to the details tab
                    navView!!.selectedItemId = R.id.navigation_details
                }

                // The database is only used above for table_rainmeters_manage, so it is closed
                // while the request may still be running.
                db_helper.close()

            }

            // Only positive and neutral are handled, so any other button closes the dialog with no
            // action.
            DialogInterface.BUTTON_NEUTRAL -> {
                provider.main_activity!!.toast("Cancelled")

            }
        }
    }
}
