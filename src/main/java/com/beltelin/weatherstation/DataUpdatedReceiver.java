/*
 * Receives the data-update broadcast and forwards its type extra to the MainActivity given at
 * construction, using UNKNOWN when the extra is missing so dataUpdated never gets null.
 */
package com.beltelin.weatherstation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class DataUpdatedReceiver extends BroadcastReceiver {

    String TAG = "DATA_UPDATED_RECEIVER";
    private MainActivity mainactivity;

    public DataUpdatedReceiver(MainActivity mainactivity){
        this.mainactivity = mainactivity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG,"DATA UPDATE BROADCAST RECEIVED");

        String type = intent.getStringExtra("type");
        if(type == null){type = "UNKNOWN";}

        mainactivity.dataUpdated(type);

    }


}
