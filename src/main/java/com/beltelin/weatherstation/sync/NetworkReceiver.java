/*
 * Turns connectivity broadcasts into a status text on MainActivity, filtered by the "network_type"
 * preference. onReceive stores the active NetworkInfo in a field and picks the text;
 * UpdateNetworkConnectedFlags later reads that same field to set the activity's wifi and mobile
 * flags and return a message, so it reflects the last broadcast received.
 */
package com.beltelin.weatherstation.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.beltelin.weatherstation.main.MainActivity;

//Broadcast receiver to receive network connected action

public class NetworkReceiver extends BroadcastReceiver{
    private NetworkInfo networkInfo;
    String TAG="NETWORK_RECEIVER";
    private ConnectivityManager mConnMgr;
    private MainActivity mainactivity;
    public NetworkReceiver(ConnectivityManager connMgr, MainActivity mainactivity){
        mConnMgr=connMgr;
        this.mainactivity=mainactivity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The preference acts as a regular expression matched against the literals "WiFi" and
        // "Any"; the default "-1" matches neither, so with it every case ends in "No connection".
        String sPref = sharedPrefs.getString("network_type", "-1");

        Log.i(TAG,"--NETWORK RECEIVER--");
        Log.i(TAG,"SELECTED TYPE: " + sPref);

        networkInfo = mConnMgr.getActiveNetworkInfo();

        if(networkInfo!=null) {

            Log.i(TAG, "NETWORK CONNECTED: " + networkInfo.isConnected());
            Log.i(TAG, "NETWORK TYPE: " + networkInfo.getType());
        }else{
            Log.i(TAG, "NETWORK INFO IS NULL");
        }

        if (networkInfo == null){

           mainactivity.setRefreshDisplay("No connection");

        } else if ("WiFi".matches(sPref) && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {

            // With "WiFi" selected, a mobile network reaches the final branch and shows "No
            // connection".
            mainactivity.setRefreshDisplay("Wifi connected");


        }else if ("Any".matches(sPref) && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {

            mainactivity.setRefreshDisplay("Wifi connected");

        } else if ("Any".matches(sPref) && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {

            mainactivity.setRefreshDisplay("Mobile connected");

        }else if ("Any".matches(sPref) && networkInfo.isConnected()) {

            // Reached only for "Any" with a connected network that is neither wifi nor mobile.
            mainactivity.setRefreshDisplay("Connected");

        } else {
            // No connection matching the selected network type

            mainactivity.setRefreshDisplay("No connection");


        }

    }

    /**
     * Before the first onReceive the field is null, so this clears both flags and returns "No
     * connection". Unlike onReceive, it ignores the preference and requires isConnected to be
     * true.
     */
    public String UpdateNetworkConnectedFlags(){

        String UpdateMessage = "No connection";

        if (networkInfo != null && networkInfo.isConnected()) {

           mainactivity.setWifiConnected(networkInfo.getType() == ConnectivityManager.TYPE_WIFI);
           mainactivity.setMobileConnected(networkInfo.getType() == ConnectivityManager.TYPE_MOBILE);

            if(networkInfo.getType()==ConnectivityManager.TYPE_WIFI){
                UpdateMessage = "Wifi connected";
            }else if(networkInfo.getType()==ConnectivityManager.TYPE_MOBILE){
                UpdateMessage = "Mobile connected";
            }else{
                UpdateMessage="Connected";
            }

        } else {
            mainactivity.setWifiConnected(false);
            mainactivity.setMobileConnected(false);
            UpdateMessage="No connection";
        }

        return UpdateMessage;
    }
}
