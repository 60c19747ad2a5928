/*
 * Hosts the preference screen and, each time the activity stops, schedules repeating wake-up
 * alarms that broadcast to SyncReceiver. SetSyncAlarms reads update_interval from the default
 * shared preferences, picks the next aligned start time and the repeat period, and registers both
 * with AlarmManager.
 */
package com.beltelin.weatherstation;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import java.util.Calendar;

public class SettingsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.settings_activity);

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.settings, new SettingsFragment())
                .commit();
    }

    @Override
    protected void onStop() {
        super.onStop();
        //Set alarms to sync to server
        SetSyncAlarms();
    }

    public void SetSyncAlarms(){
        //Set wake up alarm for server sync
        AlarmManager alarmMgr = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent(this, SyncReceiver.class);
        // Request code 0 and flags 0 give the same PendingIntent on every call, so AlarmManager
        // replaces earlier alarms for it instead of adding new ones.
        PendingIntent alarmPIntent = PendingIntent.getBroadcast(this,0,alarmIntent,0);

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Ten hours applies when update_interval is none of the four known values, with the start
        // left at the current time.
        Long sync_interval_time = 10*60*60*1000L;
        String updateInterval = sharedPrefs.getString("update_interval", "daily");

        Calendar c = Calendar.getInstance();
        if("daily".equals(updateInterval)){
            sync_interval_time = 24*60*60*1000L;
            // Daily runs at 07:10: at 06:30 the start is 07:10 today, at 08:00 it is 07:10
            // tomorrow; the seconds are left as they were.
            if(c.get(Calendar.HOUR_OF_DAY)<7) {
                c.set(Calendar.HOUR_OF_DAY,7);
                c.set(Calendar.MINUTE,10);
            }
            else {
                c.add(Calendar.DAY_OF_YEAR,1);
                c.set(Calendar.HOUR_OF_DAY,7);
                c.set(Calendar.MINUTE,10);
            }
        }
        else if("hourly".equals(updateInterval)){
            sync_interval_time = 60*60*1000L;
            c.add(Calendar.HOUR_OF_DAY,1);
            c.set(Calendar.MINUTE,0);
            c.set(Calendar.SECOND,0);
        }
        else if("15_min".equals(updateInterval)){
            sync_interval_time = 15*60*1000L;
            // Rounds up to the next quarter hour: at minute 37 it adds 15 - 7 = 8 giving 45, and
            // at minute 45 it adds a full 15, rolling into the next hour.
            c.add(Calendar.MINUTE,15-c.get(Calendar.MINUTE)%15);
            c.set(Calendar.SECOND,0);
        }
        else if("5_min".equals(updateInterval)){
            sync_interval_time = 5*60*1000L;
            c.add(Calendar.MINUTE,5-c.get(Calendar.MINUTE)%5);
            c.set(Calendar.SECOND,0);
        }

        Log.i("SERVICE_TASK","SET ALARM: "+c.getTimeInMillis());
        alarmMgr.setExact(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), alarmPIntent);
        alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP,c.getTimeInMillis(),sync_interval_time,alarmPIntent);
    }

    public static class SettingsFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // Screen content comes from root_preferences; values are saved in the default shared
            // preferences that SetSyncAlarms reads.
            setPreferencesFromResource(R.xml.root_preferences, rootKey);
        }
    }

}
