/*
 * Keeps the local rain-meter tables and a remote server in step each time the service is started
 * with sync turned on. onStartCommand reads the credentials and organisation keys from the default
 * shared preferences into fields and opens the database. If a network is connected, it calls four
 * methods: upload the meter list, download the meter list, upload readings and download readings.
 * Each method sends a request through HttpRequests and handles the reply only in its own callback.
 * A null reply re-runs the whole method with one fewer retry. Each meter field has an app
 * timestamp and a server timestamp, and a side wins only where its timestamp is strictly greater.
 */
package com.beltelin.weatherstation;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import com.beltelin.weatherstation.data.Entry_Interval;
import com.beltelin.weatherstation.data.Entry_Type;
import com.beltelin.weatherstation.data.WeatherStationDbHelper;
import com.beltelin.weatherstation.data.table_rainmeters_data_manage;
import com.beltelin.weatherstation.data.table_rainmeters_manage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements HttpRequests.AsyncResponse, but its own processFinish is empty; every request below
 * passes its own anonymous callback, and each reply is handled there.
 */
public class DataSyncService extends Service  implements HttpRequests.AsyncResponse  {

    public static final String TAG = "DATA_SYNC_SERVICE";
    /**
     * Built during field initialisation with the service as its context. The list methods use the
     * db field opened from it in onStartCommand, while the two reading methods ask it for their
     * own writable handle.
     */
    WeatherStationDbHelper dbHelper = new WeatherStationDbHelper(this);
    /**
     * Set in onStartCommand together with db_r. DownloadRainMeterList, UploadRainMeterList and
     * requestRainmeterIDs read these fields, so they need onStartCommand to have run first.
     */
    private SQLiteDatabase db;
    private table_rainmeters_manage db_r;
    /**
     * Read from the "sync" preference with a default of false, so no request is sent until that
     * preference has been set to true.
     */
    private Boolean sync_flag;
    private SharedPreferences sharedPrefs;


    /**
     * Read from preferences on every start, with an empty string when a key is missing. Username
     * and password are the first two arguments of every HttpRequests.execute call, and the org id
     * and key also go into each request body.
     */
    private String username;
    private String password;
    private String pf_org_id;
    private String pf_org_key;
    /**
     * Passed as RETRY to each sync method. A null reply calls the method again with RETRY-1 while
     * RETRY > 0, so 3 gives the sequence 3, 2, 1, 0: at most three retries, four attempts in all.
     */
    private Integer RETRY_LIMIT = 3;

    private ConnectivityManager mConnMgr;
    /**
     * A snapshot taken once per start command. It is not refreshed while the requests are running.
     */
    private NetworkInfo networkInfo;


    @Override
    public void onCreate() {

        // Only logs. All setup happens in onStartCommand, so preference changes made between start
        // commands are picked up on the next start.
        Log.i(TAG,"Service create");

    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId){


        Log.i(TAG,"Service start command");

        // getActiveNetworkInfo returns null when there is no default network, and that case is
        // checked before any request is sent.
        mConnMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        networkInfo = mConnMgr.getActiveNetworkInfo();

        // OPEN DATABASE
        db = dbHelper.getWritableDatabase();
        // Wraps the database just opened. It must exist before any of the four sync methods runs,
        // because the list methods read this field directly.
        db_r = new table_rainmeters_manage(db);

        // GET DATA FROM SHARED PREFS
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Re-read on every start, so turning sync off takes effect at the next start command
        // without restarting the service.
        sync_flag = sharedPrefs.getBoolean("sync",false);
        username = sharedPrefs.getString("user_name","");
        password = sharedPrefs.getString("password","");
        pf_org_id = sharedPrefs.getString("org_id","");
        pf_org_key = sharedPrefs.getString("org_key","");


        // CHECK IF SYNC IS TURNED ON
        Log.i(TAG,"SYNC FLAG: " + sync_flag);

        // With sync off, nothing is opened on the network and the service still returns
        // START_STICKY.
        if(sync_flag){

            // Without a connected network, no request is made and nothing is queued. The Toast
            // only informs the user, and the next start command checks again.
            if (mConnMgr == null || networkInfo == null || !networkInfo.isConnected()){
                Toast.makeText(this, "Network Not Available", Toast.LENGTH_SHORT).show();
            }else{

                // SYNC METER DATA
                UploadRainMeterList(RETRY_LIMIT);
                // Each call starts with the full RETRY_LIMIT. Nothing here waits for one method's
                // reply before calling the next, so the code does not fix the order in which the
                // four callbacks run.
                DownloadRainMeterList(RETRY_LIMIT);
                UploadRainMeterData(RETRY_LIMIT);
                DownloadRainMeterData(RETRY_LIMIT);

            }
        }


        // START_STICKY asks the system to recreate the service and call onStartCommand again if
        // the process is killed. The intent may then be null, which is harmless because it is
        // never read.
        return Service.START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent){
        // Returning null means clients cannot bind; the service is only ever started.
        return null;
    }

    @Override
    public void onDestroy(){
        Log.i(TAG,"DESTROY");
    }




    /**
     * For each local meter of the org, posts the org id and key to "pf_request_id" and logs the
     * local id next to the pf_rain_id in the reply. The reply is not written to the database, a
     * null reply is ignored, and there is no retry.
     */
    public void requestRainmeterIDs(){

        // Only the second argument is set, to the org id, which is the same form
        // UploadRainMeterList uses to read the org's meters.
        Cursor db_r_cursor = db_r.select(null, pf_org_id, null, null, null, null, null, null,
                null, null, null, null, null, null, null, null,
                null, null, null, null, null, null, null, null,
                null, null, null, null, null, null, null, null);

        if(db_r_cursor.getCount()==0){

        }else{

            while (db_r_cursor.moveToNext()) {

                // Declared final so the anonymous callback below can capture it; each meter's
                // callback logs its own id.
                final String update_id = db_r_cursor.getString(db_r_cursor.getColumnIndexOrThrow("id"));

                Log.i(TAG,"UPDATE ID: " + update_id);

                // BUILD THE UPDATE JSON
                final String UPDATE_JSON = "{\"pf_org_id\":\"" + pf_org_id +
                        "\", \"pf_org_key\":\"" + pf_org_key + "\"}";
                Log.i(TAG, "UPDATE JSON: " + UPDATE_JSON);

                new HttpRequests(new HttpRequests.AsyncResponse() {
                    @Override
                    public void processFinish(String output) throws JSONException {
                        if (output == null) {
                            return;
                        }

                        // The reply must be a JSON object with a pf_rain_id key; otherwise the
                        // parse or getString throws JSONException out of processFinish.
                        JSONObject output_json = new JSONObject(output);
                        Log.i(TAG, "ID SWAP: " + update_id + ":" + output_json.getString("pf_rain_id"));
                    }
                }).execute(username, password, "pf_request_id", UPDATE_JSON);


            }
        }

    }



    /**
     * Posts the org id, key, username and password in one JSON body to "pf_rainmeters_download".
     * The reply's "data" array holds one object per server meter. Rows that already exist locally
     * are merged field by field, and meters not yet stored are inserted when their status is OK.
     */
    public void DownloadRainMeterList(final Integer RETRY){

        Log.i(TAG,"START - DOWNLOAD RAIN METER LIST ");

        // Only building the request is inside this try. A JSONException while parsing the reply is
        // thrown from processFinish instead of being caught here.
        try {
            // CREATE REQUEST JSON
            JSONObject output_json=new JSONObject();
            output_json.put("pf_org_id", pf_org_id);
            output_json.put("pf_org_key", pf_org_key);
            output_json.put("username", username);
            output_json.put("password", password);

            Log.i(TAG, "DOWNLOAD RAIN INPUT: " + pf_org_id);


            new HttpRequests(new HttpRequests.AsyncResponse() {
                @Override
                public void processFinish(String output) throws JSONException {

                    Log.i(TAG, "DOWNLOAD RAIN RESPONSE: " + output);

                    // Created once per reply, not once per meter. After any meter sets it, it
                    // stays true for the rest of the loop, so that meter and every later one each
                    // send a broadcast.
                    final Boolean[] UI_UPDATE = {false};

                    // No reply re-sends the whole list request with RETRY-1. When RETRY is 0, the
                    // local list stays as it is until the next start command.
                    if (output == null) {

                        // NO RESPONSE - RETRY
                        if (RETRY > 0) {
                            DownloadRainMeterList(RETRY - 1);
                        }
                        return;

                    } else {

                        Log.i(TAG, "DOWNLOAD RAIN OUTPUT: " + output);

                    }

                    JSONObject json = new JSONObject(output);
                    // getJSONArray throws when "data" is missing, which ends this callback before
                    // any row is touched.
                    JSONArray jArray = json.getJSONArray("data");

                    for(int i=0;i<jArray.length();i++) {

                        // json is reused for the current meter, because the outer reply object is
                        // not needed once the array has been read.
                        json=jArray.getJSONObject(i);

                        // The server's meter id doubles as the local row key; it is the first
                        // select argument and the first argument of update, insert and delete.
                        final String pf_rain_id = json.getString("pf_rain_id");

                        // GET CASH VERSION - IF EXISTS
                        Cursor db_r_cursor = db_r.select(pf_rain_id, null, null, null, null, null, null, null,
                                null, null, null, null, null, null, null, null,
                                null, null, null, null, null, null, null, null,
                                null, null, null, null, null, null, null, null
                        );



                        // EXISTS - SYNC DATA STATUS
                        if (db_r_cursor.getCount() > 0) {

                            // MOVE FROM NULL TO FIRST ITEM
                            db_r_cursor.moveToNext();

                            // Each value and timestamp pair stays null unless the server wins for
                            // that field. Every pair is then passed to the update call below, and
                            // fields the server did not win are passed as null.
                            final String pf_rain_name;
                            final Long pf_rain_name_dts;

                            final String pf_rain_power_save;
                            final Long pf_rain_power_save_dts;

                            final String pf_rain_status;
                            final Long pf_rain_status_dts;

                            final Double pf_x;
                            final Double pf_y;
                            final Long pf_location_dts;

                            final Integer pf_rain_battery;
                            final Long pf_rain_battery_dts;

                            final String pf_rain_version;
                            final Long pf_rain_version_dts;

                            final Integer pf_rain_memory;
                            final Long pf_rain_memory_dts;

                            final String pf_rain_cell_num;
                            final Long pf_rain_cell_num_dts;

                            final Integer pf_rain_cell_data;
                            final Long pf_rain_cell_data_dts;

                            // COMPARE NAME
                            if(json.getLong("pf_rain_name_dts") >
                                    db_r_cursor.getLong(db_r_cursor.getColumnIndexOrThrow("name_app_dts")) &&
                                    json.getLong("pf_rain_name_dts") >
                                    db_r_cursor.getLong(db_r_cursor.getColumnIndexOrThrow("name_ser_dts"))) {
                                // The server wins only if its timestamp is strictly greater than
                                // both the local app and server timestamps. Example:
                                // pf_rain_name_dts 500 against name_app_dts 400 and name_ser_dts
                                // 450 takes the server name. With name_app_dts 600, the local edit
                                // is kept for UploadRainMeterList to send, and equal values also
                                // keep the local name.
                                pf_rain_name = json.getString("pf_rain_name");
                                pf_rain_name_dts = json.getLong("pf_rain_name_dts");
                                UI_UPDATE[0] = true;
                                Log.i(TAG,"DOWNLOAD RAIN: CHANGE NAME: " + pf_rain_id + ": " + pf_rain_name);
                            } else {
                                pf_rain_name = null;
                                pf_rain_name_dts = null;
                            }


                            // COMPARE POWER SAVE
                            if(json.getLong("pf_update_type_dts") >
                                    db_r_cursor.getLong(db_r_cursor.getColumnIndexOrThrow("power_save_app_dts")) &&
                                    json.getLong("pf_update_type_dts") >
                                    db_r_cursor.getLong(db_r_cursor.getColumnIndexOrThrow("power_save_ser_dts"))) {
                                // The server's pf_update_type key feeds the power_save columns;
                                // UploadRainMeterList sends them back under the same key.
                                pf_rain_power_save = json.getString("pf_update_type");
                                pf_rain_power_save_dts = json.getLong("pf_update_type_dts");
                                UI_UPDATE[0] = true;
                                Log.i(TAG,"DOWNLOAD RAIN: CHANGE POWER: " + pf_rain_id + ": " + pf_rain_power_save);
                            } else {
                                pf_rain_power_save = null;
                                pf_rain_power_save_dts = null;
                            }


                            // COMPARE STATUS
                            if(json.getLong("pf_status_dts") >
                                    db_r_cursor.getLong(db_r_cursor.getColumnIndexOrThrow("pf_status_app_dts")) &&
                                    json.getLong("pf_status_dts") >
                                    db_r_cursor.getLong(db_r_cursor.getColumnIndexOrThrow("pf_status_ser_dts"))) {

                                // RAIN AR OVERRIDES DE
                                if(json.getString("pf_status").matches("DE") &&
                                        db_r_cursor.getString(db_r_cursor.getColumnIndexOrThrow("pf_status")).matches("OK")){

                                    // A server DE while the local status is OK is stored as AR
                                    // with the server's timestamp, and the row is not deleted.
                                    // matches tests the whole string, so each check here behaves
                                    // like an exact comparison.
                                    pf_rain_status = "AR";
                                    pf_rain_status_dts = json.getLong("pf_status_dts");
                                    UI_UPDATE[0] = true;
                                    Log.i(TAG,"DOWNLOAD RAIN: CHANGE STATUS: " + pf_rain_id + ": " + pf_rain_status);

                                }else if (json.getString("pf_status").matches("DE") &&
                                        db_r_cursor.getString(db_r_cursor.getColumnIndexOrThrow("pf_status")).matches("AR")){

                                    // A local AR meeting a server DE stays AR, but its status
                                    // timestamp moves up to the server's, so later DE values with
                                    // the same timestamp no longer win.
                                    pf_rain_status = "AR";
                                    pf_rain_status_dts = json.getLong("pf_status_dts");
                                    UI_UPDATE[0] = true;
                                    Log.i(TAG,"DOWNLOAD RAIN: CHANGE STATUS: " + pf_rain_id + ": " + pf_rain_status);

                                }else if (!json.getString("pf_status").matches("DE")){

                                    // Any status other than DE is copied as the server sent it,
                                    // with the server's timestamp.
                                    pf_rain_status = json.getString("pf_status");
                                    pf_rain_status_dts = json.getLong("pf_status_dts");
                                    UI_UPDATE[0] = true;
                                    Log.i(TAG,"DOWNLOAD RAIN: CHANGE STATUS: " + pf_rain_id + ": " + pf_rain_status);

                                }else {
                                    // A server DE with any local status other than OK or AR
                                    // removes the local meter row. The status pair stays null, and
                                    // a broadcast is still flagged.
                                    pf_rain_status = null;
                                    pf_rain_status_dts = null;

                                    // DELETE FROM METER
                                    db_r.delete(pf_rain_id);
                                    UI_UPDATE[0] = true;
                                    Log.i(TAG,"DOWNLOAD RAIN: DELETE RAIN METERS: " + pf_rain_id + ": " + pf_rain_status);

                                }

                            } else {
                                pf_rain_status = null;
                                pf_rain_status_dts = null;
                            }

                            // COMPARE LOCATION
                            if(json.getLong("pf_location_dts") >
                                    db_r_cursor.getLong(db_r_cursor.getColumnIndexOrThrow("location_app_dts")) &&
                                    json.getLong("pf_location_dts") >
                                    db_r_cursor.getLong(db_r_cursor.getColumnIndexOrThrow("location_ser_dts"))) {
                                // Both coordinates share the single pf_location_dts, so they are
                                // taken or kept together. pf_x pairs with the longitude column and
                                // pf_y with latitude, matching the upload side.
                                pf_x = json.getDouble("pf_x");
                                pf_y = json.getDouble("pf_y");
                                pf_location_dts = json.getLong("pf_location_dts");
                                UI_UPDATE[0] = true;
                                Log.i(TAG,"DOWNLOAD RAIN: CHANGE LOCATION: " + pf_rain_id + ": " + pf_x.toString() + ", " + pf_y.toString());
                            } else {
                                pf_x = null;
                                pf_y = null;
                                pf_location_dts = null;
                            }


                            // COMPARE BATTERY
                            if(json.getLong("pf_battery_dts") >
                                    db_r_cursor.getLong(db_r_cursor.getColumnIndexOrThrow("battery_app_dts")) &&
                                    json.getLong("pf_battery_dts") >
                                    db_r_cursor.getLong(db_r_cursor.getColumnIndexOrThrow("battery_ser_dts"))) {
                                // getInt and getLong throw JSONException when the key is missing
                                // or not numeric, which stops the loop for this meter and all
                                // remaining ones.
                                pf_rain_battery = json.getInt("pf_battery");
                                pf_rain_battery_dts = json.getLong("pf_battery_dts");
                                UI_UPDATE[0] = true;
                                Log.i(TAG,"DOWNLOAD RAIN: CHANGE BATTERY: " + pf_rain_id + ": " + pf_rain_battery);
                            } else {
                                pf_rain_battery = null;
                                pf_rain_battery_dts = null;
                            }


                            // COMPARE VERSION
                            if(json.getLong("pf_version_dts") >
                                    db_r_cursor.getLong(db_r_cursor.getColumnIndexOrThrow("version_app_dts")) &&
                                    json.getLong("pf_version_dts") >
                                    db_r_cursor.getLong(db_r_cursor.getColumnIndexOrThrow("version_ser_dts"))) {
                                pf_rain_version = json.getString("pf_version");
                                pf_rain_version_dts = json.getLong("pf_version_dts");
                                UI_UPDATE[0] = true;
                                Log.i(TAG,"DOWNLOAD RAIN: CHANGE VERSION: " + pf_rain_id + ": " + pf_rain_version);
                            } else {
                                pf_rain_version = null;
                                pf_rain_version_dts = null;
                            }


                            // COMPARE MEMORY
                            if(json.getLong("pf_memory_dts") >
                                    db_r_cursor.getLong(db_r_cursor.getColumnIndexOrThrow("memory_app_dts")) &&
                                    json.getLong("pf_memory_dts") >
                                    db_r_cursor.getLong(db_r_cursor.getColumnIndexOrThrow("memory_ser_dts"))) {
                                pf_rain_memory = json.getInt("pf_memory");
                                pf_rain_memory_dts = json.getLong("pf_memory_dts");
                                UI_UPDATE[0] = true;
                                Log.i(TAG,"DOWNLOAD RAIN: CHANGE MEMORY: " + pf_rain_id + ": " + pf_rain_memory);
                            } else {
                                pf_rain_memory = null;
                                pf_rain_memory_dts = null;
                            }


                            // COMPARE CELL NUMBER
                            if(json.getLong("pf_cell_num_dts") >
                                    db_r_cursor.getLong(db_r_cursor.getColumnIndexOrThrow("cell_number_app_dts")) &&
                                    json.getLong("pf_cell_num_dts") >
                                    db_r_cursor.getLong(db_r_cursor.getColumnIndexOrThrow("cell_number_ser_dts"))) {
                                pf_rain_cell_num = json.getString("pf_cell_num");
                                pf_rain_cell_num_dts = json.getLong("pf_cell_num_dts");
                                UI_UPDATE[0] = true;
                                Log.i(TAG,"DOWNLOAD RAIN: CHANGE CELL NUM: " + pf_rain_id + ": " + pf_rain_cell_num);
                            } else {
                                pf_rain_cell_num = null;
                                pf_rain_cell_num_dts = null;
                            }


                            // COMPARE CELL DATA
                            if(json.getLong("pf_cell_data_dts") >
                                    db_r_cursor.getLong(db_r_cursor.getColumnIndexOrThrow("cell_data_app_dts")) &&
                                    json.getLong("pf_cell_data_dts") >
                                    db_r_cursor.getLong(db_r_cursor.getColumnIndexOrThrow("cell_data_ser_dts"))) {
                                pf_rain_cell_data = json.getInt("pf_cell_data");
                                pf_rain_cell_data_dts = json.getLong("pf_cell_data_dts");
                                UI_UPDATE[0] = true;
                                Log.i(TAG,"DOWNLOAD RAIN: CHANGE CELL DATA: " + pf_rain_id + ": " + pf_rain_cell_data);
                            } else {
                                pf_rain_cell_data = null;
                                pf_rain_cell_data_dts = null;
                            }


                            // UPDATE DATABASE
                            db_r.getDb().update(pf_rain_id,
                                    pf_org_id,
                                    null,
                                    null,
                                    pf_rain_name,
                                    null,
                                    pf_rain_name_dts,
                                    pf_rain_power_save,
                                    null,
                                    pf_rain_power_save_dts,
                                    pf_rain_status,
                                    null,
                                    pf_rain_status_dts,
                                    pf_x,
                                    pf_y,
                                    null,
                                    pf_location_dts,
                                    pf_rain_battery,
                                    null,
                                    pf_rain_battery_dts,
                                    pf_rain_version,
                                    null,
                                    pf_rain_version_dts,
                                    pf_rain_memory,
                                    null,
                                    pf_rain_memory_dts,
                                    pf_rain_cell_num,
                                    null,
                                    pf_rain_cell_num_dts,
                                    pf_rain_cell_data,
                                    null,
                                    pf_rain_cell_data_dts

                            );


                        } else {

                            // GET RAIN STATUS
                            final String pf_rain_status = json.getString("pf_status");

                            // NOT EXISTS - ADD TO LOCAL
                            Log.i(TAG,"INSERT RAIN METER: " + pf_rain_status + ": " + pf_rain_id );
                            // Only meters the server reports as OK are created locally. A meter
                            // that is absent here and reported as DE or AR is skipped, so a
                            // deletion on the server is not recreated.
                            if(pf_rain_status.matches("OK")) {

                                // Each value is followed by 0L and then the server's timestamp.
                                // These are the slots where update receives null and the server
                                // timestamp, and the two leading 0L values fill the slots update
                                // leaves null.
                                db_r.getDb().insert(
                                        pf_rain_id,
                                        pf_org_id,
                                        0L,
                                        0L,
                                        json.getString("pf_rain_name"),
                                        0L,
                                        json.getLong("pf_rain_name_dts"),
                                        json.getString("pf_update_type"),
                                        0L,
                                        json.getLong("pf_update_type_dts"),
                                        pf_rain_status,
                                        0L,
                                        json.getLong("pf_status_dts"),
                                        json.getDouble("pf_x"),
                                        json.getDouble("pf_y"),
                                        0L,
                                        json.getLong("pf_location_dts"),
                                        json.getInt("pf_battery"),
                                        0L,
                                        json.getLong("pf_battery_dts"),
                                        json.getString("pf_version"),
                                        0L,
                                        json.getLong("pf_version_dts"),
                                        json.getInt("pf_memory"),
                                        0L,
                                        json.getLong("pf_memory_dts"),
                                        json.getString("pf_cell_num"),
                                        0L,
                                        json.getLong("pf_cell_num_dts"),
                                        json.getInt("pf_cell_data"),
                                        0L,
                                        json.getLong("pf_cell_data_dts")
                                );

                                // Any insert flags a broadcast, even when no existing meter
                                // changed.
                                UI_UPDATE[0] = true;

                            }

                        }

                        // Checked inside the loop, so one broadcast can be sent per meter rather
                        // than one per reply.
                        if(UI_UPDATE[0]){

                            // SEND UPDATE TO UI
                            Intent intent = new Intent();
                            // Receivers listen for this action. Here the extra is keyed "data",
                            // while DownloadRainMeterData uses the key "type".
                            intent.setAction("com.beltelin.weatherstation.DATA_UPDATED");
                            intent.putExtra("data", "RAIN");
                            sendBroadcast(intent);

                        }

                    }


                }
            }).execute(username, password, "pf_rainmeters_download", output_json.toString());

        } catch (JSONException e) {
            // Only request-building errors reach here; they are printed and the method ends
            // without retrying.
            e.printStackTrace();
        }

    }

    /**
     * For each meter of the org, collects only the fields whose app timestamp is greater than the
     * server timestamp, and sends every collected meter in one array to "pf_rainmeters_upload".
     * The reply is only logged, and this method never changes the local timestamps.
     */
    public void UploadRainMeterList(final Integer RETRY){

        Log.i(TAG,"START - UPLOAD RAIN METER LIST ");

        // GET RAIN METERS FOR ORG
        Cursor db_r_cursor = db_r.select(null, pf_org_id, null, null, null, null, null, null,
                null, null, null, null, null, null, null, null,
                null, null, null, null, null, null, null, null,
                null, null, null, null, null, null, null, null
        );


        // An org with no local meters sends nothing and schedules no retry.
        if(db_r_cursor.getCount()==0){

            // NO RAIN METERS - END
            return;

        }else{

            try {

                JSONArray upload_array = new JSONArray();

                // MARKED FOR UPDATE
                final Boolean[] MARKED_FOR_UPDATE = new Boolean[1];

                while (db_r_cursor.moveToNext()) {

                    // BUILD UPLOAD OBJECT
                    MARKED_FOR_UPDATE[0] = false;
                    JSONObject upload_json=new JSONObject();
                    // The id, org id and key are always present, but the object is only added to
                    // the array when at least one field below is newer.
                    upload_json.put("pf_rain_id", db_r_cursor.getString(db_r_cursor.getColumnIndexOrThrow("id")));
                    upload_json.put("pf_org_id", pf_org_id);
                    upload_json.put("pf_org_key", pf_org_key);

                    // COMPARE NAME APP TO SERVER
                    if(db_r_cursor.getLong(db_r_cursor.getColumnIndexOrThrow("name_app_dts"))>
                            db_r_cursor.getLong(db_r_cursor.getColumnIndexOrThrow("name_ser_dts"))) {

                        // Example: name_app_dts 200 against name_ser_dts 150 sends the name with
                        // timestamp 200, while equal or smaller values send nothing. getString
                        // makes values and timestamps JSON strings.
                        upload_json.put("pf_rain_name", db_r_cursor.getString(db_r_cursor.getColumnIndexOrThrow("name")));
                        upload_json.put("pf_rain_name_dts", db_r_cursor.getString(db_r_cursor.getColumnIndexOrThrow("name_app_dts")));
                        MARKED_FOR_UPDATE[0] = true;
                    }


                    // COMPARE POWER SAVE APP TO SERVER
                    if(db_r_cursor.getLong(db_r_cursor.getColumnIndexOrThrow("power_save_app_dts"))>
                            db_r_cursor.getLong(db_r_cursor.getColumnIndexOrThrow("power_save_ser_dts"))) {

                        upload_json.put("pf_update_type", db_r_cursor.getString(db_r_cursor.getColumnIndexOrThrow("power_save")));
                        upload_json.put("pf_update_type_dts", db_r_cursor.getString(db_r_cursor.getColumnIndexOrThrow("power_save_app_dts")));
                        MARKED_FOR_UPDATE[0] = true;
                    }


                    // COMPARE STATUS APP TO SERVER
                    if(db_r_cursor.getLong(db_r_cursor.getColumnIndexOrThrow("pf_status_app_dts"))>
                            db_r_cursor.getLong(db_r_cursor.getColumnIndexOrThrow("pf_status_ser_dts"))) {

                        // Sends the stored status as it is, including an AR that
                        // DownloadRainMeterList set from a server DE.
                        upload_json.put("pf_status", db_r_cursor.getString(db_r_cursor.getColumnIndexOrThrow("pf_status")));
                        upload_json.put("pf_status_dts", db_r_cursor.getString(db_r_cursor.getColumnIndexOrThrow("pf_status_app_dts")));
                        MARKED_FOR_UPDATE[0] = true;
                    }

                    // COMPARE LOCATION APP TO SERVER
                    if(db_r_cursor.getLong(db_r_cursor.getColumnIndexOrThrow("location_app_dts"))>
                            db_r_cursor.getLong(db_r_cursor.getColumnIndexOrThrow("location_ser_dts"))) {

                        // Longitude goes out as pf_x and latitude as pf_y, the same pairing the
                        // download uses.
                        upload_json.put("pf_x", db_r_cursor.getString(db_r_cursor.getColumnIndexOrThrow("longitude")));
                        upload_json.put("pf_y", db_r_cursor.getString(db_r_cursor.getColumnIndexOrThrow("latitude")));
                        upload_json.put("pf_location_dts", db_r_cursor.getString(db_r_cursor.getColumnIndexOrThrow("location_app_dts")));
                        MARKED_FOR_UPDATE[0] = true;
                    }

                    // COMPARE BATTERY APP TO SERVER
                    if(db_r_cursor.getLong(db_r_cursor.getColumnIndexOrThrow("battery_app_dts"))>
                            db_r_cursor.getLong(db_r_cursor.getColumnIndexOrThrow("battery_ser_dts"))) {

                        upload_json.put("pf_battery", db_r_cursor.getString(db_r_cursor.getColumnIndexOrThrow("battery")));
                        upload_json.put("pf_battery_dts", db_r_cursor.getString(db_r_cursor.getColumnIndexOrThrow("battery_app_dts")));
                        MARKED_FOR_UPDATE[0] = true;
                    }


                    // COMPARE VERSION APP TO SERVER
                    if(db_r_cursor.getLong(db_r_cursor.getColumnIndexOrThrow("version_app_dts"))>
                            db_r_cursor.getLong(db_r_cursor.getColumnIndexOrThrow("version_ser_dts"))) {

                        upload_json.put("pf_version", db_r_cursor.getString(db_r_cursor.getColumnIndexOrThrow("version")));
                        upload_json.put("pf_version_dts", db_r_cursor.getString(db_r_cursor.getColumnIndexOrThrow("version_app_dts")));
                        MARKED_FOR_UPDATE[0] = true;
                    }

                    // COMPARE MEMORY APP TO SERVER
                    if(db_r_cursor.getLong(db_r_cursor.getColumnIndexOrThrow("memory_app_dts"))>
                            db_r_cursor.getLong(db_r_cursor.getColumnIndexOrThrow("memory_ser_dts"))) {

                        upload_json.put("pf_memory", db_r_cursor.getString(db_r_cursor.getColumnIndexOrThrow("memory")));
                        upload_json.put("pf_memory_dts", db_r_cursor.getString(db_r_cursor.getColumnIndexOrThrow("memory_app_dts")));
                        MARKED_FOR_UPDATE[0] = true;
                    }


                    // COMPARE CELL NUM APP TO SERVER
                    if(db_r_cursor.getLong(db_r_cursor.getColumnIndexOrThrow("cell_number_app_dts"))>
                            db_r_cursor.getLong(db_r_cursor.getColumnIndexOrThrow("cell_number_ser_dts"))) {

                        upload_json.put("pf_cell_num", db_r_cursor.getString(db_r_cursor.getColumnIndexOrThrow("cell_number")));
                        upload_json.put("pf_cell_num_dts", db_r_cursor.getString(db_r_cursor.getColumnIndexOrThrow("cell_number_app_dts")));
                        MARKED_FOR_UPDATE[0] = true;
                    }


                    // COMPARE CELL DATA LEFT APP TO SERVER
                    if(db_r_cursor.getLong(db_r_cursor.getColumnIndexOrThrow("cell_data_app_dts"))>
                            db_r_cursor.getLong(db_r_cursor.getColumnIndexOrThrow("cell_data_ser_dts"))) {

                        upload_json.put("pf_cell_data", db_r_cursor.getString(db_r_cursor.getColumnIndexOrThrow("cell_data")));
                        upload_json.put("pf_cell_data_dts", db_r_cursor.getString(db_r_cursor.getColumnIndexOrThrow("cell_data_app_dts")));
                        MARKED_FOR_UPDATE[0] = true;
                    }


                    // ADD RAIN METER TO ARRAY
                    if(MARKED_FOR_UPDATE[0]) {
                        // Meters with no newer field are left out; if none qualify, the array
                        // stays empty and no request is made.
                        upload_array.put(upload_json);
                    }

                }

                Log.i(TAG,"UPLOAD RAIN INPUT: " + upload_array.toString());

                // UPLOAD UPDATE LIST
                if(upload_array.length()>0) {
                    // A retry rebuilds the array from the current rows, so edits made between
                    // attempts are included in the resent request.
                    new HttpRequests(new HttpRequests.AsyncResponse() {
                        @Override
                        public void processFinish(String output) {
                            if (output == null) {

                                // NO RESPONSE - RETRY
                                if(RETRY>0){
                                    UploadRainMeterList(RETRY-1);
                                }

                            } else {

                                Log.i(TAG,"UPLOAD RAIN OUTPUT: " + output);

                            }
                        }
                    }).execute(username, password, "pf_rainmeters_upload", upload_array.toString());
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }




    /**
     * Requests readings for every stored meter, with no org filter, one request per meter. Each
     * request passes pf_last_download from that meter's data_last_downloaded. Entries in the reply
     * are mapped to Entry_Type and Entry_Interval and stored through insert_entry_day_if_newer.
     */
    public void DownloadRainMeterData(final Integer RETRY){
        Log.i(TAG,"---START DATA DOWNLOAD TASK---");

        // OPEN DATABASE
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // These locals shadow the fields and are captured by every callback; db_r is final so the
        // anonymous class can use it.
        final table_rainmeters_manage db_r = new table_rainmeters_manage(db);

        // GET ALL RAIN METERS
        Cursor db_r_cursor = db_r.select(null, null, null, null, null, null, null, null,
                null, null, null, null, null, null, null, null,
                null, null, null, null, null, null, null, null,
                null, null, null, null, null, null, null, null
        );

        // With all select arguments null, this reads every row. This differs from the two upload
        // methods, which pass the org id.
        if(db_r_cursor.getCount()==0){
            // NO RAIN METERS TO GET DATA FOR
        }else {

            // WHILE RAIN ID FOUND - REQUEST DATA
            while (db_r_cursor.moveToNext()) {
                // Sent in the body as a quoted string. It moves only through
                // update_last_downloaded below, after a reply that produced at least one entry.
                final Long data_last_downloaded = db_r_cursor.getLong(db_r_cursor.getColumnIndexOrThrow("data_last_downloaded"));
                final String rainmeter_id = db_r_cursor.getString(db_r_cursor.getColumnIndexOrThrow("id"));

                final String UPLOAD_STRING = "{\"pf_org_id\":\"" + pf_org_id +
                        "\", \"pf_rain_id\":\"" + rainmeter_id +
                        "\", \"pf_org_key\":\"" + pf_org_key +
                        "\", \"pf_last_download\":\"" + data_last_downloaded + "\"}";
                Log.i(TAG, "DOWNLOAD DATA INPUT:" + UPLOAD_STRING);

                // DOWNLOAD RAIN DATA
                new HttpRequests(new HttpRequests.AsyncResponse() {
                    @Override
                    public void processFinish(String output) throws JSONException {
                        if (output == null) {

                            // NO RESPONSE - RETRY
                            if(RETRY>0){
                                // The retry calls the whole method again, so one failed meter
                                // re-sends the request for every meter. Rows already stored are
                                // offered again to insert_entry_day_if_newer.
                                DownloadRainMeterData(RETRY-1);
                            }
                            return;

                        } else {

                            Log.i(TAG,"DOWNLOAD DATA OUTPUT: " + output);

                        }

                        JSONObject json = new JSONObject(output);
                        JSONArray jArray = json.getJSONArray("data");

                        // Built on the local db captured from the enclosing call, not on the db
                        // field.
                        table_rainmeters_data_manage rainmeters_data_manage = new table_rainmeters_data_manage(db);

                        Log.i(TAG,"TOTAL DATA DOWN COUNT: " + jArray.length());

                        // DATA ADDED FLAG
                        Boolean DATA_ADDED = false;

                        // CYCLE AND INSERT
                        for(int i=0;i<jArray.length();i++) {

                            json = jArray.getJSONObject(i);

                            final Entry_Type rain_type;
                            final String temp_rain_type = json.getString("pf_rain_type");
                            // Two-letter codes map to Entry_Type values, the reverse of the upload
                            // mapping. An unknown code such as "XY" is stored as RAIN.
                            if(temp_rain_type.matches("RA")) {
                                rain_type = Entry_Type.RAIN;
                            }else if(temp_rain_type.matches("HU")){
                                rain_type = Entry_Type.HUMIDITY_HIGH;
                            }else if(temp_rain_type.matches("HL")){
                                rain_type = Entry_Type.HUMIDITY_LOW;
                            }else if(temp_rain_type.matches("TH")){
                                rain_type = Entry_Type.TEMPERATURE_HIGH;
                            }else if(temp_rain_type.matches("TL")){
                                rain_type = Entry_Type.TEMPERATURE_LOW;
                            }else if(temp_rain_type.matches("WS")){
                                rain_type = Entry_Type.WIND_SPEED;
                            }else if(temp_rain_type.matches("WD")){
                                rain_type = Entry_Type.WIND_DIRECTION;
                            }else{
                                rain_type = Entry_Type.RAIN;
                            }

                            final Entry_Interval interval_type;
                            final String temp_interval_type = json.getString("pf_rain_interval");
                            // Any interval code other than TI, HO, WE, MO or YE, including "DA",
                            // is stored as DAY.
                            if(temp_interval_type.matches("TI")) {
                                interval_type = Entry_Interval.TICK;
                            }else if(temp_interval_type.matches("HO")){
                                interval_type = Entry_Interval.HOUR;
                            }else if(temp_interval_type.matches("WE")){
                                interval_type = Entry_Interval.WEEK;
                            }else if(temp_interval_type.matches("MO")){
                                interval_type = Entry_Interval.MONTH;
                            }else if(temp_interval_type.matches("YE")){
                                interval_type = Entry_Interval.YEAR;
                            }else{
                                interval_type = Entry_Interval.DAY;
                            }

                            // Each entry must carry these three numeric keys; a missing one throws
                            // and leaves data_last_downloaded unchanged for this meter.
                            final Long datetime = json.getLong("datetimestamp");
                            final Long last_updated = json.getLong("pf_last_updated");
                            final Integer value = json.getInt("pf_value");

                            Log.i(TAG,"MA:" + rainmeter_id + ":"+ temp_rain_type + ":" +
                                    temp_interval_type + ":" + datetime + ":" + last_updated + ":" + value);

                            // INSERT NEW IF NEWER - TICK ENTRIES ARE NOT STORED
                            if(interval_type != Entry_Interval.TICK) {
                                rainmeters_data_manage.insert_entry_day_if_newer(rainmeter_id, rain_type, interval_type, datetime, last_updated, value);
                            }

                            // Set even for TICK entries, so a reply holding only TICK rows still
                            // advances data_last_downloaded and sends a broadcast.
                            DATA_ADDED = true;

                        }


                        // An empty data array leaves the timestamp and UI alone, so the next run
                        // asks again from the same point.
                        if(DATA_ADDED){

                            // UPDATE DOWNLOAD TIMESTAMP
                            Log.i(TAG,"SET DOWNLOAD TIMESTAMP: " + rainmeter_id);
                            // Runs after the loop. If an entry throws halfway, this line is not
                            // reached and the next request starts from the old timestamp,
                            // re-offering the entries already stored.
                            db_r.update_last_downloaded(rainmeter_id);

                            // UPDATE UI WITH RAIN DATA FOR METER
                            Intent intent = new Intent();
                            intent.setAction("com.beltelin.weatherstation.DATA_UPDATED");
                            // The extra key here is "type", while DownloadRainMeterList sends the
                            // key "data".
                            intent.putExtra("type", "RAIN");
                            sendBroadcast(intent);
                        }


                        Log.i(TAG,"DOWNLOADED RAIN METER DATA: " + rainmeter_id);


                    }
                }).execute(username, password, "pf_rainmeterdata_download", UPLOAD_STRING);


            }
        }

    }


    /**
     * For each meter of the org, selects the readings after data_last_uploaded and sends them in
     * one body per meter to "pf_rainmeterdata_upload". On a non-null reply, it moves that meter's
     * data_last_uploaded forward.
     */
    public void UploadRainMeterData(final Integer RETRY){


        // OPEN DATABASE
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        final table_rainmeters_manage db_r = new table_rainmeters_manage(db);

        // GET RAIN METERS FOR ORG
        Cursor db_r_cursor = db_r.select(null, pf_org_id, null, null, null, null, null, null,
                null, null, null, null, null, null, null, null,
                null, null, null, null, null, null, null, null,
                null, null, null, null, null, null, null, null
        );


        if(db_r_cursor.getCount()==0){
            // NO RAIN METERS
        }else {

            // WHILE RAIN METER FOUND - UPLOAD NEW DATA
            while (db_r_cursor.moveToNext()) {

                final String rainmeter_id = db_r_cursor.getString(db_r_cursor.getColumnIndexOrThrow("id"));

                Log.i(TAG,"UP DATA ID:" + rainmeter_id);

                // Read once per meter and attached to every entry as pf_x_his and pf_y_his, so all
                // entries carry the meter's currently stored location.
                Double longitude = db_r_cursor.getDouble(db_r_cursor.getColumnIndexOrThrow("longitude"));
                Double latitude = db_r_cursor.getDouble(db_r_cursor.getColumnIndexOrThrow("latitude"));

                Long data_last_uploaded = db_r_cursor.getLong(db_r_cursor.getColumnIndexOrThrow("data_last_uploaded"));

                table_rainmeters_data_manage pl_all_data_manage = new table_rainmeters_data_manage(db);
                // Only the meter id and the timestamp are set here; type and interval are passed
                // as null.
                Cursor cursor = pl_all_data_manage.select_after_datetime(rainmeter_id,null,null,data_last_uploaded);

                Log.i(TAG,"DATA UPLOAD TOTAL UP COUNT:" + rainmeter_id + ": " + cursor.getCount());

                // A meter with nothing after data_last_uploaded gets no request and no timestamp
                // change.
                if(cursor.getCount()==0){
                }else {

                    // CREATE BEGINNING SECTION
                    final String UPLOAD_STRING_BEGIN = "{\"pf_org_id\":\"" + pf_org_id +
                            "\", \"pf_rain_id\":\"" + rainmeter_id +
                            "\", \"pf_org_key\":\"" + pf_org_key + "\", \"entries\":[";

                    // The body is plain text: the begin part, the entries separated by commas,
                    // then this end part. Two rows give {"pf_org_id":…,"entries":[{…},{…}]}.
                    final String UPLOAD_STRING_END = "]}";


                    String UPLOAD_STRING = UPLOAD_STRING_BEGIN;

                    // Starts true so the first entry gets no leading comma; every later entry is
                    // preceded by one.
                    Boolean firstEntry = true;
                    Boolean entriesFound = false;

                    while (cursor.moveToNext()) {

                        if(!firstEntry){
                            UPLOAD_STRING += ",";
                        }

                        firstEntry = false;


                        final String rainlevel;
                        final String temp_rain_type = cursor.getString(cursor.getColumnIndexOrThrow("type"));
                        // Entry_Type names map to the server's two-letter codes, the reverse of
                        // DownloadRainMeterData. Any unrecognised name is sent as RA.
                        if(temp_rain_type.matches("RAIN")) {
                            rainlevel = "RA";
                        }else if(temp_rain_type.matches("TEMPERATURE_LOW")){
                            rainlevel = "TL";
                        }else if(temp_rain_type.matches("TEMPERATURE_HIGH")){
                            rainlevel = "TH";
                        }else if(temp_rain_type.matches("HUMIDITY_HIGH")){
                            rainlevel = "HU";
                        }else if(temp_rain_type.matches("HUMIDITY_LOW")){
                            rainlevel = "HL";
                        }else if(temp_rain_type.matches("WIND_SPEED")){
                            rainlevel = "WS";
                        }else if(temp_rain_type.matches("WIND_DIRECTION")){
                            rainlevel = "WD";
                        }else {
                            rainlevel = "RA";
                        }

                        final String interval;
                        final String temp_interval_type = cursor.getString(cursor.getColumnIndexOrThrow("interval"));
                        // Any interval name other than the five listed, TICK included, is sent as
                        // DA, so the code TI never goes out.
                        if(temp_interval_type.matches("HOUR")) {
                            interval = "HO";
                        }else if(temp_interval_type.matches("DAY")){
                            interval = "DA";
                        }else if(temp_interval_type.matches("WEEK")){
                            interval = "WE";
                        }else if(temp_interval_type.matches("MONTH")){
                            interval = "MO";
                        }else if(temp_interval_type.matches("YEAR")){
                            interval = "YE";
                        }else {
                            interval = "DA";
                        }

                        // ADD ENTRY
                        UPLOAD_STRING += "{\"pf_rain_id\":\"" + rainmeter_id + "\", " +
                                " \"pf_x_his\": \"" + longitude + "\"," +
                                " \"pf_y_his\": \"" + latitude + "\"," +
                                " \"pf_rain_type\": \"" + rainlevel + "\"," +
                                " \"pf_rain_interval\": \"" + interval + "\"," +
                                " \"pf_value\": \"" + cursor.getInt(cursor.getColumnIndexOrThrow("value")) + "\"," +
                                " \"datetimestamp\": \"" + cursor.getLong(cursor.getColumnIndexOrThrow("datetime")) + "\"," +
                                " \"last_updated\": \"" + cursor.getLong(cursor.getColumnIndexOrThrow("last_updated")) + "\"}";


                        entriesFound = true;

                    }


                    // Closes the entries array and the outer object; without this, the body would
                    // not be valid JSON.
                    UPLOAD_STRING += UPLOAD_STRING_END;

                    Log.i(TAG,"UPDATE LAST UPLOADED HERE: " + UPLOAD_STRING);

                    // UPLOAD RAIN DATA
                    new HttpRequests(new HttpRequests.AsyncResponse() {
                        @Override
                        public void processFinish(String output) {
                            // A null response never advances the upload timestamp, so the
                            // readings are selected again by the retry or the next run.
                            if (output == null) {

                                // NO RESPONSE - RETRY
                                if(RETRY>0){
                                    // A retry re-runs the upload for every meter of the org.
                                    UploadRainMeterData(RETRY-1);
                                }
                                return;

                            } else {

                                // Any non-null reply counts as success, whatever its content. The
                                // update below moves data_last_uploaded, which is the value the
                                // next select_after_datetime call for this meter starts from.
                                Log.i(TAG,"UPLOAD DATA OUTPUT: " + output);

                            }

                            // UPDATE UPLOAD TIMESTAMP
                            db_r.update_last_uploaded(rainmeter_id);

                            Log.i(TAG,"UPDATED DATA RAIN METER: " + rainmeter_id);


                        }
                    }).execute(username, password, "pf_rainmeterdata_upload", UPLOAD_STRING);


                }
            }
        }

    }




    /**
     * Left empty to satisfy the interface; no request in this class uses the service itself as its
     * callback.
     */
    @Override
    public void processFinish(String output){}

}
