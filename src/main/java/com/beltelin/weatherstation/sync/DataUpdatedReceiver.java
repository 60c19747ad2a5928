/*
 * Relays a data-update broadcast to the MainActivity given at construction, passing along the
 * intent's "type" string extra so the activity can react to the kind of data that arrived.
 */
package com.beltelin.weatherstation.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.beltelin.weatherstation.main.MainActivity;

//BroadCastReceiver to receive action when new data packages are received from device
public class DataUpdatedReceiver extends BroadcastReceiver{
    String TAG="DATA_UPDATED_RECEIVER";
    private MainActivity mainactivity;

    public DataUpdatedReceiver(MainActivity mainactivity){
        this.mainactivity=mainactivity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {


        Log.i(TAG,"DATA UPDATE BROADCAST RECEIVED");
        String type=intent.getStringExtra("type");

        // An intent without the extra still reaches dataUpdated, with "UNKNOWN" in place of null.
        if(type==null){
            type="UNKNOWN";
        }

        mainactivity.dataUpdated(type);
    }
}
