/*
 * Starts DataSyncService each time it receives a broadcast, such as the repeating sync alarm that
 * SettingsActivity schedules for it.
 */
package com.beltelin.weatherstation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class SyncReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("SERVICE_TASK","Start service");
        Intent intentSync = new Intent(context, DataSyncService.class);
        context.startService(intentSync);
    }

}
