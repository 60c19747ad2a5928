/*
 * Broadcast receiver that, on any broadcast it receives, logs a line and starts DataSyncService
 * through the receiving context, without reading anything from the intent.
 */
package com.beltelin.weatherstation.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.beltelin.weatherstation.services.DataSyncService;

public class SyncReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        Log.i("SERVICE_TASK", "Start service");

        Intent service = new Intent(context, DataSyncService.class);
        context.startService(service);

    }
}
