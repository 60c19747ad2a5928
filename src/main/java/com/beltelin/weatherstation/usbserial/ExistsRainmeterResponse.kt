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
 * Handles the server reply for a device that already has an id. Here the fields sit under a nested
 * "data" object.
 */
internal class ExistsRainmeterResponse(private val listener: ShowNameChangeDialogListener) : HttpRequests.AsyncResponse{
    override fun processFinish(result: String?) {
        Log.i("SERVICE_TASK", "ID REQUEST: $result")

        //check if the request returned a response
        if (result == null) {
            listener.provider.main_activity!!.toast("Failed to add new rain meter")
        }else{
            // A reply that is not JSON or lacks the "data" object, pf_rain_id or pf_exists (the
            // server's fail answer) is a failure as well, and nothing is registered.
            val id_str: String
            val exists_flag : String
            try {
                val jObj = JSONObject(result)
                val data = jObj.getJSONObject("data")
                //extracting the rainmeter id from json response
                id_str = data.getString("pf_rain_id")
                exists_flag = data.getString("pf_exists")
            } catch (e: JSONException) {
                listener.provider.main_activity!!.toast("Failed to add new rain meter")
                return
            }
            Log.i("SERVICE_TASK", "ID INCOMMING: $id_str EXISTS: $exists_flag")
            // Whole-string regex match, so only exactly "NO" takes this branch. Any other value,
            // such as "no" or "YES", goes to the else branch.
            if(exists_flag.matches("NO".toRegex())){
                //the rainmeter was not already registered
                //adding the rainmeter to the application for future
                rainmeter_list!!.registerRainmeter(id_str)
                //setting as the connected rainmeter
                rainmeter_list!!.set_connected_rainmeter(id_str)
                //save the name and connection of the rainmeter
                rainmeter_list!!.get_connected_rainmeter()!!.set_name(listener.input.text.toString())
                // Unlike AddedRainmeterResponse, this path marks the connection as "Y" and sends
                // no set-id command to the device.
                rainmeter_list!!.get_connected_rainmeter()!!.set_connection("Y")
                rainmeter_list!!.get_connected_rainmeter()!!.set_device_type("D")
                rainmeter_list!!.get_connected_rainmeter()!!.set_rain_last_uploaded(now())
                listener.provider.main_activity!!.toast("Device Saved")
                //getting the bottom navigation object
                val navView: BottomNavigationView? =
                    listener.provider.main_activity!!.findViewById(R.id.nav_view)
                //switching to the details tab
                navView!!.selectedItemId = R.id.navigation_details

                listener.provider.main_activity!!.recreate()

            }else{
                //rainmeter already exists
                //adding the rainmeter to the application for future
                rainmeter_list!!.registerRainmeter(id_str)
                //setting as the connected rainmeter
                rainmeter_list!!.set_connected_rainmeter(id_str)
                //save the name and connection of the rainmeter
                rainmeter_list!!.get_connected_rainmeter()!!.set_name(listener.input.text.toString())
                // Both branches run the same registration steps, so the exists flag currently
                // changes only the log line.
                rainmeter_list!!.get_connected_rainmeter()!!.set_connection("Y")
                rainmeter_list!!.get_connected_rainmeter()!!.set_device_type("D")
                rainmeter_list!!.get_connected_rainmeter()!!.set_rain_last_uploaded(now())
                listener.provider.main_activity!!.toast("Device Saved")

                //getting the bottom navigation object
                val navView: BottomNavigationView? =
                    listener.provider.main_activity!!.findViewById(R.id.nav_view)
                //switching to the details tab
                navView!!.selectedItemId = R.id.navigation_details

                listener.provider.main_activity!!.recreate()
            }
        }
    }
}
