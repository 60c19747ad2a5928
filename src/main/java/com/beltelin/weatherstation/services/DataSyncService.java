/*
 * Keeps a local database of rain meters and their readings in step with a web service each time
 * the service is started with syncing turned on. onStartCommand loads credentials and organisation
 * settings from the default shared preferences into fields, opens the database and checks the
 * active network. It then starts four exchanges in turn: meter list upload, meter list download,
 * reading upload and reading download. Each exchange sends one request through HttpRequests,
 * handles the reply in a callback, and on a null reply calls itself again with one fewer retry.
 * Per-field app and server timestamps decide which side's value wins.
 */
package com.beltelin.weatherstation.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.preference.PreferenceManager;

import com.beltelin.weatherstation.R;
import com.beltelin.weatherstation.data.DatetimeKt;
import com.beltelin.weatherstation.data.Entry_Interval;
import com.beltelin.weatherstation.data.Entry_Type;
import com.beltelin.weatherstation.data.UpdateDateTimeList;
import com.beltelin.weatherstation.data.UpdateList;
import com.beltelin.weatherstation.data.UpdateTypeList;
import com.beltelin.weatherstation.data.WeatherStationDbHelper;
import com.beltelin.weatherstation.data.table_rainmeters_data_manage;
import com.beltelin.weatherstation.data.table_rainmeters_manage;
import com.beltelin.weatherstation.main.MainActivity;
import com.beltelin.weatherstation.sync.HttpRequests;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Started service, never bound. The fields db, db_r, username, password, pf_org_id and pf_org_key
 * are only filled in onStartCommand, so every sync method and checkNotificationNecessary must run
 * after a start command has set them.
 */
public class DataSyncService extends Service implements HttpRequests.AsyncResponse {

    /**
     * Log tag for sync progress; the data download also logs under this tag with "_DAT" appended
     * for per-reading traces.
     */
    public static final String TAG = "DATA_SYNC_SERVICE";

    /**
     * Shared helper from which onStartCommand and the data upload, data download and cleanup
     * methods open their writable database handles.
     */
    WeatherStationDbHelper dbHelper = new WeatherStationDbHelper(this);
    /**
     * Number of extra attempts each sync step gets after a failed request. With 3, a step that
     * keeps failing sends at most 4 requests: the first call, then calls with 2, 1 and 0 retries
     * left, and 0 stops the chain.
     */
    private Integer RETRY_LIMIT = 3;

    // Notification Variables
    private String CHANNEL_ID = "MAIN";
    /**
     * Fixed id for the rain notification, so a new notification replaces the one already shown
     * instead of adding a second.
     */
    private int NOTIFICATION_ID = 10;
    /**
     * Separate log tag so the daily notification check can be filtered apart from sync logs.
     */
    String TAG_NOT = "NOTIFICATIONS";

    // Connectivity variables
    private NetworkInfo networkInfo;

    // Database variables
    private SQLiteDatabase db;
    /**
     * Table manager wrapped around db. The meter list upload and download and requestRainmeterIDs
     * read and write meter rows through it.
     */
    private table_rainmeters_manage db_r;

    // Connection manager for connectivity
    private ConnectivityManager mConnMgr;

    // Shared Preference variables
    private SharedPreferences sharedPrefs;
    /**
     * Preference snapshot taken at each start command; the sync methods send these values with
     * every request.
     */
    private Boolean sync_flag;
    private String username;
    private String password;

    /**
     * Organisation id and key. They are used both as the select filter for local meters and as
     * fields of every request body.
     */
    private String pf_org_id;
    private String pf_org_key;

    /**
     * Registers the notification channel as soon as the service exists, so the channel is there
     * before any rain notification is posted on API 26 and later.
     */
    @Override
    public void onCreate() {
        Log.i(TAG, "Service create");

        createNotificationChannel();

    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "Service create");
        createNotificationChannel();
    }

    /**
     * Re-reads preferences and network state on every start, so a changed setting takes effect at
     * the next start command. Returning START_STICKY asks the system to restart the service if it
     * is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {


        Log.i(TAG, "Service start command");

        // ------------------------------------------------------------------------------------------
        // Initialises connectivity manager

        // Connectivity manager
        mConnMgr = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);

        // Checks wifi is connected
        networkInfo = mConnMgr.getActiveNetworkInfo();

        // ------------------------------------------------------------------------------------------
        // Initialises database connection

        // Gets database variable
        db = dbHelper.getWritableDatabase();
        db_r = new table_rainmeters_manage(db);


        // ------------------------------------------------------------------------------------------
        // Fetches preference variables

        // Initialises shared preference manager
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Defaults: syncing is off unless the preference was set, credentials and organisation
        // values fall back to empty strings, and any network type is accepted.
        sync_flag = sharedPrefs.getBoolean("sync", false);
        username = sharedPrefs.getString("user_name", "");
        password = sharedPrefs.getString("password", "");
        pf_org_id = sharedPrefs.getString("org_id", "");
        pf_org_key = sharedPrefs.getString("org_key", "");
        String network_type = sharedPrefs.getString("network_type", "Any");


        Log.i(TAG, "SYNC FLAG: " + sync_flag);

        // ------------------------------------------------------------------------------------------
        // Starts sync needed for rainmeters

        if (sync_flag){

            // getActiveNetworkInfo returns null when no network is active, so that case is checked
            // before isConnected().
            // With network_type "WiFi" only a WiFi connection counts.
            if ( mConnMgr != null && networkInfo != null && networkInfo.isConnected()
                    && !("WiFi".equals(network_type) && networkInfo.getType() != ConnectivityManager.TYPE_WIFI)) {

                // Each call only builds and sends its request and then returns; the replies are
                // handled later in the callbacks, so these four lines finish without waiting for
                // the server.
                UploadRainMeterList(RETRY_LIMIT);
                DownloadRainMeterList(RETRY_LIMIT);
                UploadRainMeterData(RETRY_LIMIT);
                DownloadRainMeterData(RETRY_LIMIT);

            } else {
                // Shown only when syncing is on but no connection exists, or when the preference
                // asks for WiFi and the active network is something else.
                Toast.makeText(this, "Network Not Available", Toast.LENGTH_SHORT).show();
            }

        }


        // ------------------------------------------------------------------------------------------

        return START_STICKY;
    }

    /**
     * Returning null means clients can only start this service, not bind to it.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * For each local meter of the organisation, asks the pf_request_id endpoint and logs the local
     * id next to the "pf_rain_id" in the reply. Nothing is written to the database, and a failed
     * request is dropped without a retry.
     */
    public void requestRainmeterIDs(){

        // The second select argument filters by organisation id; every other filter is null, so
        // all of the organisation's meters are returned.
        Cursor cursor_rain = db_r.select(null, pf_org_id, null, null, null, null, null, null, null, null, null, null, null,
                null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
                null, null, null);

        // No meters means no request is sent.
        if (cursor_rain.getCount() == 0) {
            return;
        }

        while (cursor_rain.moveToNext()) {
            String id = cursor_rain.getString(cursor_rain.getColumnIndexOrThrow("id"));
            Log.i(TAG, "UPDATE ID: " + id);

            // The body is built by string concatenation without escaping, so the organisation id
            // and key must not contain a double quote or backslash or the JSON becomes invalid.
            String pf_json_string =  "{\"pf_org_id\":\"" + pf_org_id+"\", \"pf_org_key\":\"" + pf_org_key +"\"}";
            Log.i(TAG, "UPDATE JSON: " + pf_json_string);

            HttpRequests http = new HttpRequests(result -> {

                // A null result marks a failed request; this method does not retry it.
                if (result == null) {
                    return;
                }

                // Logs the ID returned by the server
                Log.i(TAG,"ID SWAP: " + id + ":" + new JSONObject(result).getString("pf_rain_id"));


            });
            // HttpRequests takes its arguments in this order: user name, password, endpoint name,
            // then the JSON body as a string.
            http.execute(username, password, "pf_request_id", pf_json_string);
        }

    }

    /**
     * Fetches the organisation's meters and merges each into the local table. An existing row
     * takes a server field only when its timestamp beats both local timestamps. An unknown meter
     * is inserted only if its status is OK. A null reply triggers a retry while retries remain.
     */
    public void DownloadRainMeterList(Integer retries){
        Log.i(TAG,"START - DOWNLOAD RAIN METER LIST ");

        // The catch below only covers building the request body; the callback runs after this
        // method has returned.
        try {


            // ----------------------------------------------------------------------------------------
            // Creats json input object

            JSONObject input_data = new JSONObject();

            input_data.put("pf_org_id", pf_org_id);
            input_data.put("pf_org_key", pf_org_key);
            // The user name goes into the body as well as into the HttpRequests arguments.
            input_data.put("username", username);

            Log.i(TAG, "DOWNLOAD RAIN INPUT: " + input_data.toString());

            // Password is added after logging so it never reaches the log
            input_data.put("password", password);
            // ----------------------------------------------------------------------------------------
            // Requests rain meter list from webservice

            HttpRequests http = new HttpRequests(result -> {


                // Declared outside the meter loop, so once one meter changes, the broadcast is
                // sent after that meter and again after each meter that follows in the same
                // response.
                Boolean updated_app = false;

                Log.i(TAG, "DOWNLOAD RAIN RESPONSE: " + result);

                if (result == null) {

                    // Checks if there are some retries left and if so do them
                    if (retries>0) DownloadRainMeterList(retries-1);

                }else {

                    Log.i(TAG, "DOWNLOAD RAIN OUTPUT: " + result);

                    // Gets the JSON array of data
                    JSONArray data_array = new JSONObject(result).getJSONArray("data");

                        for (int i = 0; i < data_array.length(); i++) {
                            JSONObject obj = data_array.getJSONObject(i);

                            // The server's "pf_rain_id" is used directly as the local row id,
                            // which is how server and local meters are matched.
                            String id  = obj.getString("pf_rain_id");

                            // The first select argument filters by id, so this finds the local row
                            // for this meter, if any.
                            Cursor cursor_rain = db_r.select(id, null, null, null, null, null, null, null, null, null, null,
                                    null, null, null, null, null, null, null, null, null, null, null, null, null, null,
                                    null, null, null, null, null, null, null, null);

                            // Any match goes down the merge path; no match goes to the insert path
                            // below.
                            if (cursor_rain.getCount()>0){
                                // Moves the cursor from before the first row onto the first row;
                                // only that row is read.
                                cursor_rain.moveToNext();

                                // Set default values
                                String  name = null,      pf_status = null,      pf_version = null, pf_cell_num = null, power_save = null;
                                Long    name_ser_dts = null, status_ser_dts = null, version_ser_dts = null, cell_num_ser_dts = null, power_save_ser_dts = null;
                                Double  x = null, y = null;
                                Long    location_ser_dts = null;
                                Integer pf_battery = null;
                                Long    battery_ser_dts = null;
                                Integer pf_memory = null;
                                Long    memory_ser_dts = null;
                                Integer pf_cell_data = null;
                                Long    cell_data_ser_dts = null;

                                // Checks if name needs to be updated
                                if (obj.getLong("pf_rain_name_dts") > cursor_rain.getLong(cursor_rain.getColumnIndexOrThrow("name_app_dts")) &&
                                    obj.getLong("pf_rain_name_dts") > cursor_rain.getLong(cursor_rain.getColumnIndexOrThrow("name_ser_dts"))) {

                                    name = obj.getString("pf_rain_name");
                                    name_ser_dts = obj.getLong("pf_rain_name_dts");
                                    updated_app = true;

                                    Log.i(TAG, "DOWNLOAD RAIN: CHANGE NAME: " + id + ": " + name);
                                }

                                // Checks if power save status needs to be updated
                                if (obj.getLong("pf_update_type_dts") > cursor_rain.getLong(cursor_rain.getColumnIndexOrThrow("power_save_app_dts")) &&
                                    obj.getLong("pf_update_type_dts") > cursor_rain.getLong(cursor_rain.getColumnIndexOrThrow("power_save_ser_dts"))) {

                                    power_save = obj.getString("pf_update_type");
                                    power_save_ser_dts = obj.getLong("pf_update_type_dts");
                                    updated_app = true;

                                    Log.i(TAG, "DOWNLOAD RAIN: CHANGE POWER: " + id + ": " + power_save);
                                }


                                // Checks if pf_status needs to be updated
                                // - Sets to AR if they were in DE mode and they are now OK again
                                // - Deletes them from here if their status is currently DE
                                if (obj.getLong("pf_status_dts") > cursor_rain.getLong(cursor_rain.getColumnIndexOrThrow("pf_status_app_dts")) &&
                                        obj.getLong("pf_status_dts") > cursor_rain.getLong(cursor_rain.getColumnIndexOrThrow("pf_status_ser_dts"))) {

                                    // Sets newly added pf_rain_meters to be added by application
                                    if ( obj.getString("pf_status").matches("DE") &&
                                            cursor_rain.getString(cursor_rain.getColumnIndexOrThrow("pf_status")).matches("OK") ){

                                        pf_status = "AR";
                                        status_ser_dts = obj.getLong("pf_status_dts");
                                        updated_app = true;

                                        Log.i(TAG, "DOWNLOAD RAIN: CHANGE STATUS: " + id + ": " + pf_status);

                                    } else if ( obj.getString("pf_status").matches("DE") &&
                                            cursor_rain.getString(cursor_rain.getColumnIndexOrThrow("pf_status")).matches("AR") ){

                                        pf_status = "AR";
                                        status_ser_dts = obj.getLong("pf_status_dts");
                                        updated_app = true;

                                        Log.i(TAG, "DOWNLOAD RAIN: CHANGE STATUS: " + id + ": " + pf_status);

                                        // Sets deleted pf_rain_meters to be deleted
                                    }else if ( obj.getString("pf_status").matches("DE") ){

                                        // The row is removed right away. The loop still reaches
                                        // the update call below for this id.
                                        db_r.delete(id);
                                        updated_app = true;

                                        Log.i(TAG, "DOWNLOAD RAIN: DELETE RAIN METERS: " + id + ": " + pf_status);

                                        // General update of pf_rain_meters
                                    }else{

                                        pf_status = obj.getString("pf_status");
                                        status_ser_dts = obj.getLong("pf_status_dts");
                                        updated_app = true;

                                        Log.i(TAG, "DOWNLOAD RAIN: CHANGE STATUS: " + id + ": " + pf_status);

                                    }
                                }

                                // Checks if location needs to be updated
                                if (obj.getLong("pf_location_dts") > cursor_rain.getLong(cursor_rain.getColumnIndexOrThrow("location_app_dts")) &&
                                        obj.getLong("pf_location_dts") > cursor_rain.getLong(cursor_rain.getColumnIndexOrThrow("location_ser_dts"))) {

                                    // The server's pf_x and pf_y become x and y, passed in the
                                    // update's longitude and latitude positions; the list upload
                                    // reads them back out of those columns.
                                    x = obj.getDouble("pf_x");
                                    y = obj.getDouble("pf_y");
                                    location_ser_dts = obj.getLong("pf_location_dts");
                                    updated_app = true;

                                    Log.i(TAG, "DOWNLOAD RAIN: CHANGE LOCATION: " + id + ": " + x.toString() + ", " + y.toString());

                                }

                                // Checks if battery needs to be updated
                                if (obj.getLong("pf_battery_dts") > cursor_rain.getLong(cursor_rain.getColumnIndexOrThrow("battery_app_dts")) &&
                                    obj.getLong("pf_battery_dts") > cursor_rain.getLong(cursor_rain.getColumnIndexOrThrow("battery_ser_dts"))) {

                                    // Example of the clamp: -5 is stored as 0, 130 as 100, and 57
                                    // stays 57.
                                    pf_battery = obj.getInt("pf_battery");

                                    // Limits battery to 100% or 0%
                                    if (pf_battery < 0) pf_battery = 0;
                                    else if (pf_battery > 100) pf_battery = 100;

                                    battery_ser_dts = obj.getLong("pf_battery_dts");
                                    updated_app = true;

                                    Log.i(TAG, "DOWNLOAD RAIN: CHANGE BATTERY: " + id + ": " + pf_battery);

                                }

                                // Checks if version needs to be updated
                                if (obj.getLong("pf_version_dts") > cursor_rain.getLong(cursor_rain.getColumnIndexOrThrow("version_app_dts")) &&
                                        obj.getLong("pf_version_dts") > cursor_rain.getLong(cursor_rain.getColumnIndexOrThrow("version_ser_dts"))) {

                                    pf_version = obj.getString("pf_version");
                                    version_ser_dts = obj.getLong("pf_version_dts");
                                    updated_app = true;

                                    Log.i(TAG, "DOWNLOAD RAIN: CHANGE VERSION: " + id + ": " + pf_version);

                                }

                                // Checks if memory needs to be updated
                                if (obj.getLong("pf_memory_dts") > cursor_rain.getLong(cursor_rain.getColumnIndexOrThrow("memory_app_dts")) &&
                                        obj.getLong("pf_memory_dts") > cursor_rain.getLong(cursor_rain.getColumnIndexOrThrow("memory_ser_dts"))) {

                                    pf_memory = obj.getInt("pf_memory");
                                    memory_ser_dts = obj.getLong("pf_memory_dts");
                                    updated_app = true;

                                    Log.i(TAG, "DOWNLOAD RAIN: CHANGE MEMORY: " + id + ": " + pf_memory);

                                }

                                // Checks if cell num needs to be updated
                                if (obj.getLong("pf_cell_num_dts") > cursor_rain.getLong(cursor_rain.getColumnIndexOrThrow("cell_number_app_dts")) &&
                                        obj.getLong("pf_cell_num_dts") > cursor_rain.getLong(cursor_rain.getColumnIndexOrThrow("cell_number_ser_dts"))) {

                                    pf_cell_num = obj.getString("pf_cell_num");
                                    cell_num_ser_dts = obj.getLong("pf_cell_num_dts");
                                    updated_app = true;

                                    Log.i(TAG, "DOWNLOAD RAIN: CHANGE CELL NUM: " + id + ": " + pf_cell_num);

                                }

                                // Checks if cell data needs to be updated
                                if (obj.getLong("pf_cell_data_dts") > cursor_rain.getLong(cursor_rain.getColumnIndexOrThrow("cell_data_app_dts")) &&
                                        obj.getLong("pf_cell_data_dts") > cursor_rain.getLong(cursor_rain.getColumnIndexOrThrow("cell_data_ser_dts"))) {

                                    pf_cell_data = obj.getInt("pf_cell_data");
                                    cell_data_ser_dts = obj.getLong("pf_cell_data_dts");
                                    updated_app = true;

                                    Log.i(TAG, "DOWNLOAD RAIN: CHANGE CELL DATA: " + id + ": " + pf_cell_data);

                                }

                                // Sends every field at once with the app timestamps as null and
                                // the server timestamps set only for fields that changed. The org
                                // id is always passed.
                                db_r.getDb().update(id,
                                        pf_org_id, null, null, null, name, null, name_ser_dts,
                                        power_save, null, power_save_ser_dts, pf_status, null,
                                        status_ser_dts, x, y, null, location_ser_dts, pf_battery,
                                        null, battery_ser_dts, pf_version, null, version_ser_dts,
                                        pf_memory, null, memory_ser_dts, pf_cell_num, null, cell_num_ser_dts,
                                        pf_cell_data, null, cell_data_ser_dts);
                            }else {

                                // New meters are only inserted if the server lists them as OK;
                                // rows reported with any other status are skipped.
                                String pf_status = obj.getString("pf_status");

                                Log.i(TAG, "INSERT RAIN METER: " + pf_status + ": "+ id);

                                // Only adds them if they are status ok
                                if ( pf_status.matches("OK") ){

                                    // App timestamps start at 0 and server timestamps come from
                                    // the response. No app timestamp can beat a server one until a
                                    // local edit, so a freshly inserted meter is not sent back by
                                    // the list upload.
                                    db_r.getDb().insert(id, pf_org_id, 0L, 0L, 0L,
                                            obj.getString("pf_rain_name"), 0L, obj.getLong("pf_rain_name_dts"),
                                            obj.getString("pf_update_type"), 0L, obj.getLong("pf_update_type_dts"),
                                            pf_status, 0L, obj.getLong("pf_status_dts"),
                                            obj.getDouble("pf_x"), obj.getDouble("pf_y"), 0L, obj.getLong("pf_location_dts"),
                                            obj.getInt("pf_battery"), 0L, obj.getLong("pf_battery_dts"),
                                            obj.getString("pf_version"), 0L, obj.getLong("pf_version_dts"),
                                            obj.getInt("pf_memory"), 0L, obj.getLong("pf_memory_dts"),
                                            obj.getString("pf_cell_num"), 0L, obj.getLong("pf_cell_num_dts"),
                                            obj.getInt("pf_cell_data"), 0L, obj.getLong("pf_cell_data_dts"));

                                    updated_app = true;
                                }
                            }

                            // Listeners get the action DATA_UPDATED with extra "data" set to
                            // "RAIN". The data download uses the extra key "type" instead.
                            if (updated_app){
                                // Creates intent and broadcasts for data update
                                Intent local = new Intent();
                                local.setAction("com.beltelin.weatherstation.DATA_UPDATED");
                                local.putExtra("data", "RAIN");
                                sendBroadcast(local);
                            }

                        }
                    }

            });
            // Sent to the pf_rainmeters_download endpoint; the body includes the password added
            // above.
            http.execute(username, password, "pf_rainmeters_download", input_data.toString());



        } catch (JSONException e) {
            // Only a failure while building input_data lands here; in that case no request is
            // sent.
            e.printStackTrace();
        }

    }

    /**
     * Sends the organisation's local meter edits to the server. Each row becomes an object holding
     * its id, the org id and key, and only the fields whose app timestamp is newer than their
     * server timestamp. Rows with no such field are left out, and nothing is sent if every row is
     * left out.
     */
    public void UploadRainMeterList(Integer retries){
        Log.i(TAG,"START - UPLOAD RAIN METER LIST ");

        // ------------------------------------------------------------------------------------------
        // Fetches all rainmeter data again

        Cursor cursor_rain = db_r.select(null, pf_org_id, null, null, null, null, null, null, null, null, null, null, null,
                null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
                null, null, null);

        // No meters means there is nothing to compare and no request.
        if (cursor_rain.getCount() == 0) {
            return;
        }

        try {

            JSONArray data_array = new JSONArray();

            while (cursor_rain.moveToNext()) {

                JSONObject input_data = new JSONObject();
                // Becomes true when at least one field of this row needs sending.
                Boolean add_data = false;

                input_data.put("pf_rain_id", cursor_rain.getString(cursor_rain.getColumnIndexOrThrow("id")));
                input_data.put("pf_org_id", pf_org_id);
                input_data.put("pf_org_key", pf_org_key);


                // ----------------------------------------------------------------------------------
                // Updates name if necessary
                if (cursor_rain.getLong(cursor_rain.getColumnIndexOrThrow("name_app_dts")) >
                    cursor_rain.getLong(cursor_rain.getColumnIndexOrThrow("name_ser_dts"))){

                    input_data.put("pf_rain_name", cursor_rain.getString(cursor_rain.getColumnIndexOrThrow("name")));
                    // Timestamps are read with getString, so they reach the server as JSON
                    // strings, not numbers.
                    input_data.put("pf_rain_name_dts", cursor_rain.getString(cursor_rain.getColumnIndexOrThrow("name_app_dts")));

                    add_data = true;
                }

                // ----------------------------------------------------------------------------------
                // Updates power save if necessary
                if (cursor_rain.getLong(cursor_rain.getColumnIndexOrThrow("power_save_app_dts")) >
                        cursor_rain.getLong(cursor_rain.getColumnIndexOrThrow("power_save_ser_dts"))){

                    input_data.put("pf_update_type", cursor_rain.getString(cursor_rain.getColumnIndexOrThrow("power_save")));
                    input_data.put("pf_update_type_dts", cursor_rain.getString(cursor_rain.getColumnIndexOrThrow("power_save_app_dts")));

                    add_data = true;
                }

                // ----------------------------------------------------------------------------------
                // Updates pf_status if necessary
                if (cursor_rain.getLong(cursor_rain.getColumnIndexOrThrow("pf_status_app_dts")) >
                    cursor_rain.getLong(cursor_rain.getColumnIndexOrThrow("pf_status_ser_dts"))){

                    input_data.put("pf_status", cursor_rain.getString(cursor_rain.getColumnIndexOrThrow("pf_status")));
                    input_data.put("pf_status_dts", cursor_rain.getString(cursor_rain.getColumnIndexOrThrow("pf_status_app_dts")));

                    add_data = true;
                }

                // ----------------------------------------------------------------------------------
                // Updates location if necessary
                if (cursor_rain.getLong(cursor_rain.getColumnIndexOrThrow("location_app_dts")) >
                    cursor_rain.getLong(cursor_rain.getColumnIndexOrThrow("location_ser_dts"))){

                    // Longitude maps to pf_x and latitude to pf_y, matching how the list download
                    // stores pf_x and pf_y.
                    input_data.put("pf_x", cursor_rain.getString(cursor_rain.getColumnIndexOrThrow("longitude")));
                    input_data.put("pf_y", cursor_rain.getString(cursor_rain.getColumnIndexOrThrow("latitude")));
                    input_data.put("pf_location_dts", cursor_rain.getString(cursor_rain.getColumnIndexOrThrow("location_app_dts")));

                    add_data = true;
                }

                // ----------------------------------------------------------------------------------
                // Updates battery if necessary
                if (cursor_rain.getLong(cursor_rain.getColumnIndexOrThrow("battery_app_dts")) >
                    cursor_rain.getLong(cursor_rain.getColumnIndexOrThrow("battery_ser_dts"))){

                    input_data.put("pf_battery", cursor_rain.getString(cursor_rain.getColumnIndexOrThrow("battery")));
                    input_data.put("pf_battery_dts", cursor_rain.getString(cursor_rain.getColumnIndexOrThrow("battery_app_dts")));

                    add_data = true;
                }

                // ----------------------------------------------------------------------------------
                // Updates version if necessary
                if (cursor_rain.getLong(cursor_rain.getColumnIndexOrThrow("version_app_dts")) >
                    cursor_rain.getLong(cursor_rain.getColumnIndexOrThrow("version_ser_dts"))){

                    input_data.put("pf_version", cursor_rain.getString(cursor_rain.getColumnIndexOrThrow("version")));
                    input_data.put("pf_version_dts", cursor_rain.getString(cursor_rain.getColumnIndexOrThrow("version_app_dts")));

                    add_data = true;
                }

                // ----------------------------------------------------------------------------------
                // Updates memory if necessary
                if (cursor_rain.getLong(cursor_rain.getColumnIndexOrThrow("memory_app_dts")) >
                    cursor_rain.getLong(cursor_rain.getColumnIndexOrThrow("memory_ser_dts"))){

                    input_data.put("pf_memory", cursor_rain.getString(cursor_rain.getColumnIndexOrThrow("memory")));
                    input_data.put("pf_memory_dts", cursor_rain.getString(cursor_rain.getColumnIndexOrThrow("memory_app_dts")));

                    add_data = true;
                }

                // ----------------------------------------------------------------------------------
                // Updates cell num if necessary
                if (cursor_rain.getLong(cursor_rain.getColumnIndexOrThrow("cell_number_app_dts")) >
                    cursor_rain.getLong(cursor_rain.getColumnIndexOrThrow("cell_number_ser_dts"))){

                    input_data.put("pf_cell_num", cursor_rain.getString(cursor_rain.getColumnIndexOrThrow("cell_number")));
                    input_data.put("pf_cell_num_dts", cursor_rain.getString(cursor_rain.getColumnIndexOrThrow("cell_number_app_dts")));

                    add_data = true;
                }

                // ----------------------------------------------------------------------------------
                // Updates cell data if necessary
                if (cursor_rain.getLong(cursor_rain.getColumnIndexOrThrow("cell_data_app_dts")) >
                    cursor_rain.getLong(cursor_rain.getColumnIndexOrThrow("cell_data_ser_dts"))){

                    input_data.put("pf_cell_data", cursor_rain.getString(cursor_rain.getColumnIndexOrThrow("cell_data")));
                    input_data.put("pf_cell_data_dts", cursor_rain.getString(cursor_rain.getColumnIndexOrThrow("cell_data_app_dts")));

                    add_data = true;
                }

                // Rows with no changed field would only carry their id and keys, so they are
                // dropped.
                if (add_data){
                    data_array.put(input_data);
                }

            }

            Log.i(TAG, "UPLOAD RAIN INPUT: " + data_array.toString());

            // ----------------------------------------------------------------------------------------
            // Send weather data to webservice
            if (data_array.length()>0) {
                HttpRequests http = new HttpRequests(result -> {

                    if (result == null) {
                        // A retry re-reads the table and rebuilds the array, so it sends the rows
                        // as they are at that moment. On success only the reply is logged.
                        if (retries>0) UploadRainMeterList(retries-1);
                    }else {
                        Log.i(TAG, "UPLOAD RAIN OUTPUT: " + result);
                    }
                });
                // Sent as one JSON array string to the pf_rainmeters_upload endpoint.
                http.execute(username, password, "pf_rainmeters_upload", data_array.toString());
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Starts one reading download per meter of the organisation, each at offset 0 and starting
     * from that meter's data_last_downloaded value. The replies are handled in
     * DownloadRainMeterDataSingle.
     */
    public void DownloadRainMeterData(Integer retries){
        Log.i(TAG,"---START DATA DOWNLOAD TASK---");


        // ------------------------------------------------------------------------------------------
        // Creats local data for the download

        SQLiteDatabase local_db = dbHelper.getWritableDatabase();
        // Opens its own handle and table manager rather than the db and db_r fields.
        table_rainmeters_manage local_db_r = new table_rainmeters_manage(local_db);


        // ------------------------------------------------------------------------------------------
        // Repeats cycle for each of the weather stations

        Cursor c = local_db_r.select(null, pf_org_id, null, null, null, null, null, null, null, null, null, null, null, null, null,
                null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
                null);

        if (c.getCount() == 0) {
            return;
        }

        while (c.moveToNext()) {

            Long last_downloaded = c.getLong(c.getColumnIndexOrThrow("data_last_downloaded"));
            String rain_id = c.getString(c.getColumnIndexOrThrow("id"));

            // The retry count passed here is shared by nothing; each meter gets its own full
            // allowance.
            DownloadRainMeterDataSingle(rain_id, last_downloaded, 0, retries);

        }
    }

    /**
     * Asks the pf_rainmeterdata_download endpoint for one meter's readings since last_downloaded
     * at the given offset, and stores each returned reading. After a reply with at least one
     * reading it marks readings, broadcasts, checks the daily notification, stamps the download
     * time and prunes old rows.
     */
    public void DownloadRainMeterDataSingle(String rain_id, Long last_downloaded, Integer offset, Integer retries){
        Log.i(TAG,"---START DATA DOWNLOAD TASK---");


        // ------------------------------------------------------------------------------------------
        // Creats local data for the download

        SQLiteDatabase local_db = dbHelper.getWritableDatabase();
        // local_db is captured by the callback, which builds the data table manager on it after
        // the reply arrives.
        table_rainmeters_manage local_db_r = new table_rainmeters_manage(local_db);


        // ----------------------------------------
        // Creats new data download entry

        String pf_json_string =  "{\"pf_org_id\":\"" + pf_org_id +"\", \"pf_rain_id\":\"" + rain_id + "\", \"pf_org_key\":\"" + pf_org_key + "\", \"pf_last_download\":\"" +last_downloaded +"\", \"sel_offset\":\"" + offset + "\"}";

        Log.i(TAG,"DOWNLOAD DATA INPUT:" + pf_json_string);

        // ----------------------------------------------------------------------------------------
        // Performs actual download

        HttpRequests http = new HttpRequests(result -> {

            if (result == null){
                // A retry repeats the same meter, timestamp and offset. Once retries reach 0, a
                // toast reports the failure and nothing is stored.
                if (retries>0) DownloadRainMeterDataSingle(rain_id, last_downloaded, offset, retries - 1);
                else
                    Toast.makeText(this, "Failed to sync", Toast.LENGTH_SHORT).show();
                return;
            }

            Log.i(TAG,"DOWNLOAD DATA OUTPUT: " + result);

            // Stores all the updates that have been made
            UpdateList update_list = new UpdateList();

            // Gets the JSON array of data
            JSONArray data_array = new JSONObject(result).getJSONArray("data");

            table_rainmeters_data_manage new_db_d = new table_rainmeters_data_manage(local_db);
            Log.i(TAG,"TOTAL DATA DOWN COUNT: " + data_array.length());
            // Stays false for an empty "data" array. Then nothing below the loop runs and
            // data_last_downloaded is left as it was.
            Boolean found_data = false;


            Log.i(TAG + "_DAT","TOTAL DATA DOWN COUNT: " + data_array.length());
            // Adds all the data that needs downloading
            for (int i = 0; i < data_array.length(); i++) {
                JSONObject obj = data_array.getJSONObject(i);

                // Converts String to enum for entry type
                String pf_type_target = obj.getString("pf_rain_type");
                // Unknown type codes fall back to RAIN. Example: "TE" gives TEMPERATURE_CURRENT
                // and "WD" gives WIND_DIRECTION.
                Entry_Type type = Entry_Type.RAIN;
                if (pf_type_target.matches("RA")){
                    type = Entry_Type.RAIN;
                }else if (pf_type_target.matches("HU")){
                    type = Entry_Type.HUMIDITY_CURRENT;
                }else if (pf_type_target.matches("HH")){
                    type = Entry_Type.HUMIDITY_HIGH;
                }else if (pf_type_target.matches("HL")){
                    type = Entry_Type.HUMIDITY_LOW;
                }else if (pf_type_target.matches("TH")){
                    type = Entry_Type.TEMPERATURE_HIGH;
                }else if (pf_type_target.matches("TL")){
                    type = Entry_Type.TEMPERATURE_LOW;
                }else if (pf_type_target.matches("TE")){
                    type = Entry_Type.TEMPERATURE_CURRENT;
                }else if (pf_type_target.matches("WS")){
                    type = Entry_Type.WIND_SPEED;
                }else if (pf_type_target.matches("WD")){
                    type = Entry_Type.WIND_DIRECTION;
                }

                // Converts String to enum for entry interval
                String pf_interval_target = obj.getString("pf_rain_interval");
                // Unknown interval codes fall back to DAY. The checks are separate ifs, but each
                // code is a different literal, so at most one of them matches.
                Entry_Interval interval = Entry_Interval.DAY;
                if (pf_interval_target.matches("TI")) interval = Entry_Interval.TICK;
                if (pf_interval_target.matches("QU")) interval = Entry_Interval.QUARTER_HOUR;
                if (pf_interval_target.matches("HO")) interval = Entry_Interval.HOUR;
                if (pf_interval_target.matches("WE")) interval = Entry_Interval.WEEK;
                if (pf_interval_target.matches("DA")) interval = Entry_Interval.DAY;
                if (pf_interval_target.matches("MO")) interval = Entry_Interval.MONTH;
                if (pf_interval_target.matches("YE")) interval = Entry_Interval.YEAR;

                // Gets various numeric values
                Long datetime = obj.getLong("datetimestamp");
                Long last_updated = obj.getLong("pf_last_updated");
                Integer value = obj.getInt("pf_value");


                Log.i(TAG + "_DAT","MA:" + rain_id + ":" + pf_type_target + ":" + pf_interval_target + ":" + datetime + ":" + last_updated + ":" + value);

                // Calls the database
                new_db_d.insert_entry_for_interval_if_newer(rain_id , type, interval, datetime, last_updated, value);
                // The list keeps each stored reading's type, interval, datetime and last_updated
                // for the marking pass after the loop.
                update_list.addValueToList(interval, type, datetime, last_updated);


                found_data=true;

            }

            // ------------------------------------------------------------------------------------------
            // Updates the downloaded value and checks for rain data
            if (found_data) {

                Log.i(TAG, "SET DOWNLOAD TIMESTAMP: " + rain_id);

                // Sets data from all the updates that were not wind direction as successfully uploaded
                for (int type = 0; type < update_list.getList().getList().length; type++) {
                    for (int interval = 0; interval < update_list.getList().getList()[type].getList().length; interval++) {

                        // Extracts lists
                        UpdateTypeList  type_list = update_list.getList().getList()[type];
                        UpdateDateTimeList  interval_list = type_list.getList()[interval];
                        long [] datetime_list = interval_list.getDateTimeList();
                        long [] last_updated_list = interval_list.getLastUpdatedList();

                        // datetime_list and last_updated_list are indexed together, so entry i of
                        // one belongs with entry i of the other.
                        for (int entry = 0; entry < datetime_list.length; entry++) {

                            // Wind direction readings are stored by the insert above but skipped
                            // in this marking pass.
                            if (interval_list.getEntryType() != Entry_Type.WIND_DIRECTION) {

                                Log.i(TAG + "_DAT","ZZ:" + interval_list.getEntryType()  + ":" + type_list.getEntryInterval() + ":" +  datetime_list[entry]+ ":" +  last_updated_list[entry]);
                                new_db_d.update_entry_for_interval(rain_id, interval_list.getEntryType(), type_list.getEntryInterval(), datetime_list[entry], last_updated_list[entry]);
                            }
                        }
                    }
                }

                // ------------------------------------------------------------------------------------------
                // Broadcasts update for rain

                // Creates intent and broadcasts for data update
                Intent local = new Intent();
                // Action matches the list download's broadcast; here the extra key is "type", with
                // the value "RAIN".
                local.setAction("com.beltelin.weatherstation.DATA_UPDATED");
                local.putExtra("type", "RAIN");
                sendBroadcast(local);


                // ------------------------------------------------------------------------------------------
                // Checks if a notification is necessary

                checkNotificationNecessary();


                // ------------------------------------------------------------------------------------------
                // Provide update for last downloaded

                local_db_r.update_last_downloaded(rain_id);

                // Pruning runs after every download that found data, once per meter reply.
                clearUnusedQuarterHourData();


            }


            Log.i(TAG, "DOWNLOADED RAIN METER DATA: " + rain_id);

        });
        http.execute(username, password, "pf_rainmeterdata_download", pf_json_string);


    }

    /**
     * For each meter of the organisation, gathers its readings newer than data_last_uploaded from
     * five queries (rain, temperature, humidity, wind speed, wind direction) and sends them as one
     * entries array. The upload time is stamped only after a non-null reply.
     */
    public void UploadRainMeterData(Integer retries){

        // ------------------------------------------------------------------------------------------
        // Creats local data for the upload

        SQLiteDatabase local_db = dbHelper.getWritableDatabase();
        // Own handle and table manager; local_db_r is also captured by the callbacks that stamp
        // the upload time.
        table_rainmeters_manage local_db_r = new table_rainmeters_manage(local_db);


        // ------------------------------------------------------------------------------------------
        // Repeats cycle for each of the weather stations

        Cursor c = local_db_r.select(null, pf_org_id, null, null, null, null, null, null, null, null,
                null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
                null, null, null, null, null, null);


        if (c.getCount() == 0) {
            return;
        }

        while (c.moveToNext()) {

            String rain_id = c.getString(c.getColumnIndexOrThrow("id"));
            Log.i(TAG, "UP DATA ID:" + rain_id);
            // The meter's longitude and latitude are copied into every entry as pf_x_his and
            // pf_y_his.
            Double x = c.getDouble(c.getColumnIndexOrThrow("longitude"));
            Double y = c.getDouble(c.getColumnIndexOrThrow("latitude"));
            Long last_uploaded = c.getLong(c.getColumnIndexOrThrow("data_last_uploaded"));

            // Links the data table
            table_rainmeters_data_manage local_db_data = new table_rainmeters_data_manage(local_db);

            // Provides all the data that needs to be uploaded
            Cursor c_rain = local_db_data.select_rain_after_last_uploaded(rain_id, last_uploaded);
            Cursor c_temp = local_db_data.select_temp_after_last_uploaded(rain_id, last_uploaded);
            Cursor c_humi = local_db_data.select_humi_after_last_uploaded(rain_id, last_uploaded);
            Cursor c_wind_spd = local_db_data.select_wind_spd_after_last_uploaded(rain_id, last_uploaded);
            Cursor c_wind_dir = local_db_data.select_wind_dir_after_last_uploaded(rain_id, last_uploaded);



            Log.i(TAG, "DATA UPLOAD TOTAL UP COUNT:" + rain_id + ": " + c.getCount());


            // A meter with no new readings of any kind sends no request.
            if (c_rain.getCount()==0 && c_temp.getCount()==0 && c_humi.getCount()==0 && c_wind_spd.getCount()==0 && c_wind_dir.getCount()==0){
                continue;
            }

            // ------------------------------------------------------------------------------------------
            // Makes the connection with the server
            String pf_json_string =  "{\"pf_org_id\":\"" + pf_org_id +"\", \"pf_rain_id\":\"" + rain_id + "\", \"pf_org_key\":\"" + pf_org_key + "\", \"entries\":[";

            // first tells getCursorJSON whether a comma is needed before the next entry. Example:
            // 0 rain rows leaves it true, 2 temperature rows give "{t1},{t2}" and set it false,
            // then 1 humidity row adds ",{h1}".
            Boolean first = true;
            Boolean set_upload_time = false;

            // Cycles through each to create data
            pf_json_string += getCursorJSON(c_rain, first, rain_id, x, y, "RA", "TI");
            if (c_rain.getCount()>0) {
                set_upload_time = true;
                // getCursorJSON gets first by value, so the caller updates it from the cursor
                // count itself.
                first = false;
            }

            pf_json_string += getCursorJSON(c_temp, first,rain_id, x, y, "TE", "QU");
            if (c_temp.getCount()>0) {
                set_upload_time = true;
                first = false;
            }

            pf_json_string += getCursorJSON(c_humi, first,rain_id, x, y, "HU", "QU");
            if (c_humi.getCount()>0) {
                set_upload_time = true;
                first = false;
            }

            pf_json_string += getCursorJSON(c_wind_dir, first,rain_id, x, y, "WD", "QU");
            if (c_wind_dir.getCount()>0) {
                set_upload_time = true;
                first = false;
            }

            pf_json_string += getCursorJSON(c_wind_spd, first,rain_id, x, y, "WS", "QU");
            if (c_wind_spd.getCount()>0) {
                set_upload_time = true;
            }


            // Closes the entries array opened in the string above, giving {"pf_org_id":…,
            // "entries":[…]}.
            pf_json_string += "]}";


            Log.i(TAG, "UPDATE LAST UPLOADED HERE: " + pf_json_string);

            // ----------------------------------------------------------------------------------------
            // Send weather data to webservice
            final boolean readings_sent = set_upload_time;
            HttpRequests http = new HttpRequests(result -> {

                if (result == null){
                    // Not marked as uploaded, so the next try (or sync) sends these readings again.
                    if (retries>0) UploadRainMeterData(retries-1);
                    return;
                }else{
                    Log.i(TAG,"UPLOAD DATA OUTPUT: " + result);
                }

                // Stamping moves data_last_uploaded forward, so the next pass selects only
                // readings after this upload.
                if (readings_sent) local_db_r.update_last_uploaded(rain_id);

                Log.i(TAG, "UPDATED DATA RAIN METER: " + rain_id);
            });
            // Sent to the pf_rainmeterdata_upload endpoint with the same credentials as the other
            // steps.
            http.execute(username, password, "pf_rainmeterdata_upload", pf_json_string);



        }

    }

    /**
     * Builds one entry object by concatenation. Every value is quoted, so numbers reach the server
     * as strings. Example: id "A1", x 1.5 and value 3 give "pf_rain_id":"A1", "pf_x_his": "1.5"
     * and "pf_value": "3". No escaping is applied.
     */
    private String getPreJSON(String pf_rain_id, Double pf_x, Double pf_y, String pf_rain_type, String pf_rain_interval, int pf_value, long datetimestamp, long last_updated){

        String pf_json_string = "{\"pf_rain_id\":\"" + pf_rain_id +"\", ";

        pf_json_string += " \"pf_x_his\": \"" + pf_x + "\",";
        pf_json_string += " \"pf_y_his\": \"" + pf_y + "\",";

        pf_json_string += " \"pf_rain_type\": \"" + pf_rain_type + "\",";
        pf_json_string += " \"pf_rain_interval\": \"" + pf_rain_interval + "\",";

        pf_json_string += " \"pf_value\": \"" + pf_value + "\",";
        pf_json_string += " \"datetimestamp\": \"" + datetimestamp + "\",";
        pf_json_string += " \"last_updated\": \"" + last_updated + "\"}";

        return pf_json_string;
    }

    /**
     * Turns every remaining row of the cursor into an entry and joins them with commas. A comma
     * goes before each entry except when first is true for the very first row. The cursor is left
     * past its last row.
     */
    private String getCursorJSON(Cursor c, boolean first, String pf_rain_id, Double x, Double y, String pf_rain_type, String pf_rain_interval){

        String pf_json_string = "";

        while (c.moveToNext()) {

            if (!first) pf_json_string += ",";
            first = false;

            // Each row must have value, datetime and last_updated columns; getColumnIndexOrThrow
            // throws otherwise.
            pf_json_string += getPreJSON(pf_rain_id, x, y,pf_rain_type, pf_rain_interval, c.getInt(c.getColumnIndexOrThrow("value")), c.getLong(c.getColumnIndexOrThrow("datetime")), c.getLong(c.getColumnIndexOrThrow("last_updated")));

        }

        return pf_json_string;
    }

    /**
     * Deletes QUARTER_HOUR readings older than three hours ago, and HOUR and TICK readings older
     * than fourteen days and three hours ago.
     */
    private void clearUnusedQuarterHourData(){

        // ------------------------------------------------------------------------------------------
        // Initiates database connection

        SQLiteDatabase local_db = dbHelper.getWritableDatabase();

        table_rainmeters_data_manage local_db_data = new table_rainmeters_data_manage(local_db);

        // Sets system time to 3 hours before now
        Calendar cal = Calendar.getInstance();
        // Example: at 12:00 the quarter-hour cutoff is 09:00 today.
        cal.add(Calendar.HOUR_OF_DAY, -3);


        // ------------------------------------------------------------------------------------------
        // Deletes quarter hour data before total now minus 3 hours

        local_db_data.deleteBeforeDate(Entry_Interval.QUARTER_HOUR, DatetimeKt.calendar_to_int(cal));


        // ------------------------------------------------------------------------------------------
        // Deletes tick and hour data before total now minus 2 weeks

        cal.add(Calendar.DAY_OF_WEEK, -14);

        // Both deletions use the same converted cutoff value.
        local_db_data.deleteBeforeDate(Entry_Interval.HOUR, DatetimeKt.calendar_to_int(cal));
        local_db_data.deleteBeforeDate(Entry_Interval.TICK, DatetimeKt.calendar_to_int(cal));

    }

    /**
     * Empty: each request in this class passes its own lambda to HttpRequests, and the reply is
     * handled there instead.
     */
    @Override
    public void processFinish(String data) {

    }

    /**
     * Creates the notification channel for future notifications to be passed over
     */
    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.channel_name);
            String description = getString(R.string.channel_description);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            // CHANNEL_ID "MAIN" must match the id used by the builder in createNotification, or
            // the notification has no channel on API 26 and later.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setDescription(description);

            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Creates a notification if necessary
     */
    private void checkNotificationNecessary(){

        // ------------------------------------------------------------------------------------------
        // Retrieves the global shared preference manager
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Sets up booleans for notifications
        Boolean notifications = sharedPreferences.getBoolean("notification", false);

        Log.i(TAG_NOT, "NOTIFICATIONS: " + notifications);

        // All three timestamps pass through DatetimeKt.set_7AM, so the stored value and today's
        // value are compared on the same basis. The stored value defaults to 0 before the first
        // check.
        long notification_datetimestamp = DatetimeKt.set_7AM(sharedPreferences.getLong("notification_datetime", 0L));
        long now_datetimestamp          = DatetimeKt.set_7AM(DatetimeKt.now());
        long yes_datetimestamp          = DatetimeKt.set_7AM(DatetimeKt.yesterday());

        Log.i(TAG_NOT, "NOT_DATETIME: " + notification_datetimestamp);
        Log.i(TAG_NOT, "NOW_DATETIME: " + now_datetimestamp);
        Log.i(TAG_NOT, "YES_DATETIME: " + yes_datetimestamp);

        // Equal values mean the check already ran for this period, so repeated downloads in that
        // period do nothing here.
        if (notification_datetimestamp != now_datetimestamp){
            Log.i(TAG_NOT, "TIME TO UPDATE");

            // ------------------------------------------------------------------------------------------
            // Retrieves database for rainmeter

            table_rainmeters_data_manage db_d = new table_rainmeters_data_manage(db);

            // Find out how much rain fell yesterday
            double rain_yes = db_d.selectSum(null, Entry_Type.RAIN, Entry_Interval.HOUR, new Long[]{yes_datetimestamp, now_datetimestamp}, "SUM");

            if (rain_yes > 0) Log.i(TAG_NOT, "THERE WAS RAIN");

            // Overides with no rain if the default notifications is false
            if (rain_yes > 0 && notifications){

                createNotification();

            }

            // ------------------------------------------------------------------------------------------
            // Updates notification date

            SharedPreferences.Editor editor = sharedPreferences.edit();

            // Stored even when no notification was posted, which stops the check from running
            // again until now_datetimestamp changes.
            editor.putLong("notification_datetime", now_datetimestamp);
            // commit writes synchronously, so the stored value is in place before the next
            // download reply runs this check.
            editor.commit();
        }



    }

    /**
     * Creates the notification object
     */
    private void createNotification(){

        // Tapping opens MainActivity in a new task, clearing whatever task it had before.
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);

        // Uses CHANNEL_ID from createNotificationChannel. setAutoCancel removes the notification
        // once it is tapped.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.beltelin_icon)
                .setContentTitle("New rainfall data")
                .setContentText("Some weather stations registered rainfall over the last 24 hours.")
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);

        // Posting under the fixed NOTIFICATION_ID replaces an earlier rain notification that is
        // still showing.
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);

        // ----------------------------------------
        // Actually makes notification

        notificationManager.notify(NOTIFICATION_ID, builder.build());

    }
}
