package com.beltelin.weatherstation.usbserial

import android.util.Log

import com.beltelin.weatherstation.R
import com.beltelin.weatherstation.data.now
import com.beltelin.weatherstation.data.rainmeter_list
import com.beltelin.weatherstation.sync.HttpRequests

import com.google.android.material.bottomnavigation.BottomNavigationView

import org.jetbrains.anko.toast
import org.json.JSONException
import org.json.JSONObject

/**
 * Handles the server reply that assigns an id to a new device. The id is read from the top level
 * of the JSON.
 */
internal class AddedRainmeterResponse(private val listener: ShowNameChangeDialogListener) : HttpRequests.AsyncResponse{
    override fun processFinish(result: String?) {
        Log.i("SERVICE_TASK", "ID REQUEST: $result")

        //check if the request returned a response
        if (result == null) {
            listener.provider.main_activity!!.toast("Failed to add new rain meter")
        }else{

            // A reply that is not JSON or lacks pf_rain_id (the server's fail answer) is a failure
            // as well, and the device is not registered.
            val id_str: String = try {
                val jObj = JSONObject(result)
                //extracting the rainmeter id from json response
                jObj.getString("pf_rain_id")
            } catch (e: JSONException) {
                listener.provider.main_activity!!.toast("Failed to add new rain meter")
                return
            }
            Log.i("SERVICE_TASK", "ID INCOMMING: $id_str")
            //adding the rainmeter to the application for future
            rainmeter_list!!.registerRainmeter(id_str)
            //setting as the connected rainmeter
            rainmeter_list!!.set_connected_rainmeter(id_str)
            //save the name, device type and upload time of the rainmeter
            rainmeter_list!!.get_connected_rainmeter()!!.set_name(listener.input.text.toString())
            rainmeter_list!!.get_connected_rainmeter()!!.set_device_type("D")
            rainmeter_list!!.get_connected_rainmeter()!!.set_rain_last_uploaded(now())
            listener.provider.main_activity!!.toast("Device Saved")

            // The server id is stored before the set-id command is set up, so that command writes
            // this id to the device.
            listener.provider.written_set_id = id_str
            listener.provider.setupCommand(listener.provider.ACTION_SET_ID)
            listener.provider.startCountDownTimer()

            //getting the bottom navigation object
            val navView: BottomNavigationView? =
                listener.provider.main_activity!!.findViewById(R.id.nav_view)
            //switching to the details tabs
            navView!!.selectedItemId = R.id.navigation_details

            // Recreating the activity rebuilds its views after the tab switch above.
            listener.provider.main_activity!!.recreate()

        }
    }
}
