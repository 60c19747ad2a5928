package com.beltelin.weatherstation.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.beltelin.weatherstation.main.MainActivity;

public class DeviceDisconnectedReceiverMain extends BroadcastReceiver{
    String TAG="DEVICE_DISCONNECTED_RECEIVER";
    private MainActivity detailsactivity;

    public DeviceDisconnectedReceiverMain(MainActivity detailsactivity){
        this.detailsactivity=detailsactivity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("DEVICE_DIS","Intent received");
        detailsactivity.finish();
    }
}
