/*
 * Reacts to connectivity broadcasts by comparing the active network with the network_type
 * preference and showing a status text in MainActivity. onReceive stores the active NetworkInfo in
 * a field, and UpdateNetworkConnectedFlags later reads that stored value to set MainActivity's
 * wifi and mobile flags, so it reflects the last broadcast received.
 */
package com.beltelin.weatherstation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import androidx.preference.PreferenceManager;

public class NetworkReceiver extends BroadcastReceiver {

    String TAG = "NETWORK_RECEIVER";
    private ConnectivityManager mConnMgr;
    private NetworkInfo networkInfo;
    private MainActivity mainactivity;

    public NetworkReceiver(ConnectivityManager connManager, MainActivity mainactivity){
        mConnMgr = connManager;
        this.mainactivity = mainactivity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to -1 when the preference is unset, which matches none of the branches below,
        // so any existing network then shows No connection.
        String typeOfNetwork = sharedPrefs.getString("network_type", "-1");
        Log.i(TAG,"--NETWORK RECEIVER--");
        Log.i(TAG,"SELECTED TYPE: "+typeOfNetwork);

        networkInfo = mConnMgr.getActiveNetworkInfo();
        if(networkInfo != null){
            Log.i(TAG,"NETWORK CONNECTED: "+networkInfo.isConnected());
            Log.i(TAG,"NETWORK TYPE: "+networkInfo.getType());
        }
        else{
            Log.i(TAG,"NETWORK INFO IS NULL");
        }

        if(networkInfo == null){
            mainactivity.setRefreshDisplay("No connection");
        }
        else if("WiFi".matches(typeOfNetwork)&&networkInfo.getType()==ConnectivityManager.TYPE_WIFI){
            mainactivity.setRefreshDisplay("Wifi connected");
        }
        else if("Any".matches(typeOfNetwork)&&networkInfo.getType()==ConnectivityManager.TYPE_WIFI){
            mainactivity.setRefreshDisplay("Wifi connected");
        }
        else if("Any".matches(typeOfNetwork)&&networkInfo.getType()==ConnectivityManager.TYPE_MOBILE){
            mainactivity.setRefreshDisplay("Mobile connected");
        }
        else if("Any".matches(typeOfNetwork)&&(networkInfo.isConnected())){
            mainactivity.setRefreshDisplay("Connected");
        }
        else{
            mainactivity.setRefreshDisplay("No connection");
        }

    }

    /**
     * Before the first onReceive networkInfo is null, so both flags are cleared and No connection
     * is returned.
     */
    public String UpdateNetworkConnectedFlags(){
        if (networkInfo != null && networkInfo.isConnected()) {
            mainactivity.setWifiConnected(networkInfo.getType() == ConnectivityManager.TYPE_WIFI);
            mainactivity.setMobileConnected(networkInfo.getType() == ConnectivityManager.TYPE_MOBILE);
            if(networkInfo.getType() == ConnectivityManager.TYPE_WIFI){
                return "Wifi connected";
            }
            else if(networkInfo.getType() == ConnectivityManager.TYPE_MOBILE){
                return "Mobile connected";
            }
            else{
                return "Connected";
            }
        } else {
            // connection is lost
            mainactivity.setWifiConnected(false);
            mainactivity.setMobileConnected(false);
            return "No connection";
        }
    }
}
