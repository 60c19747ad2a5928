/*
 * Closes the DetailsActivity handed to the constructor whenever this receiver gets any broadcast;
 * the intent's action and extras are never inspected, so the filter it is registered with alone
 * decides when it fires.
 */
package com.beltelin.weatherstation.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.beltelin.weatherstation.details.DetailsActivity;

//BroadCastReceiver to receive action when device disconnects

public class DeviceDisconnectedReceiver extends BroadcastReceiver{
    String TAG="DEVICE_DISCONNECTED_RECEIVER";
    private DetailsActivity detailsactivity;

    public DeviceDisconnectedReceiver(DetailsActivity detailsactivity){
        this.detailsactivity=detailsactivity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("DEVICE_DIS","Intent received");
        detailsactivity.finish();

    }
}
