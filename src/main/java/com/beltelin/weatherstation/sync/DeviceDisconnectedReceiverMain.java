/*
 * Closes the MainActivity passed in at construction as soon as any broadcast reaches it, ignoring
 * the intent's contents.
 */
package com.beltelin.weatherstation.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.beltelin.weatherstation.main.MainActivity;

public class DeviceDisconnectedReceiverMain extends BroadcastReceiver{
    String TAG="DEVICE_DISCONNECTED_RECEIVER";
    private MainActivity mainactivity;

    public DeviceDisconnectedReceiverMain(MainActivity mainactivity){
        this.mainactivity=mainactivity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("DEVICE_DIS","Intent received");
        // No check is made whether the activity is already finishing, so a repeated broadcast
        // calls finish again.
        mainactivity.finish();
    }
}
