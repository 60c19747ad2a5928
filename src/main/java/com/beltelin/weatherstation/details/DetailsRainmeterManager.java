/*
 * Loads one rainmeter's row from the rainmeters table into plain fields and exposes getters and
 * setters over them for a details screen. The constructors open a writable database and wrap it in
 * two table helpers. LoadRainmeterData then fills the count and the fields, and isEmpty reports
 * whether a row was found. Setters for longitude, latitude, version and power save mode write
 * through to the table by the loaded id, and the first three check the value first. The name,
 * location pair and log pointer setters change only memory. Until a row is loaded, the fields keep
 * the defaults declared below.
 */
package com.beltelin.weatherstation.details;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.beltelin.weatherstation.data.DatetimeKt;
import com.beltelin.weatherstation.data.WeatherStationDbHelper;
import com.beltelin.weatherstation.data.table_rainmeters_data_manage;
import com.beltelin.weatherstation.data.table_rainmeters_manage;

public class DetailsRainmeterManager {

    public WeatherStationDbHelper    dbHelper;
    public SQLiteDatabase            db;

    /**
     * Both table helpers are built on the single writable handle opened in the constructor.
     */
    public table_rainmeters_manage      db_r;
    public table_rainmeters_data_manage db_e;

    /**
     * Number of rows returned by updateRainMeterCount; it stays 0 until that method runs.
     */
    int rainMeterCount = 0;
    /**
     * Starts true and becomes false only when updateRainMeterData finds a row for the requested
     * id.
     */
    boolean noData = true;

    /**
     * Exact length set_version demands: one type letter plus eight characters, e.g. D01.01.01.
     */
    int VERSION_LENGTH = 9;

    /**
     * Parallel arrays: the letter at index i maps to the description at the same index in
     * get_type_description, so both must keep the same length and order.
     */
    String[] VERSION_TYPES        = {"D", "G", "C"};
    String[] VERSION_DESCRIPTIONS = {"USB Rainmeter", "GSM Rainmeter", "Custom Rainmeter"};

    /**
     * Variables to store rainmeter details
     */
    String org_id          = "";
    String id              = "";
    String name            = "";
    /**
     * Index 0 holds longitude and index 1 latitude, matching the column reads and the getters
     * below.
     */
    float []location        = {0f, 0f};

    String device_type = "D"; // Default to USB rainmeter - in case data for it is not available
    String status = "OK";

    /**
     * set_version changes this together with device_type, so the two agree after a successful
     * call.
     */
    String version   = "D01.01.01";

    String cell_num  = "000 000 0000";
    int    cell_data = 20;

    int battery_life    = 40;
    int memory_used     = 10;
    int log_pointer     = 0;

    /**
     * "Y" is the only value get_connection_description reports as connected; only the two-argument
     * constructor replaces this default.
     */
    String connection   = "N";
    String power_save_mode = "OFF";

    /**
     * Open the database and the rainmeter tables
     * @param context
     */
    public DetailsRainmeterManager(Context context) {

        // Each instance opens its own helper and writable handle.
        this.dbHelper = new WeatherStationDbHelper(context);
        this.db       = this.dbHelper.getWritableDatabase();
        this.db_r     = new table_rainmeters_manage(this.db);
        this.db_e     = new table_rainmeters_data_manage(this.db);

    }

    public DetailsRainmeterManager(Context context, String connection) {

        this.dbHelper = new WeatherStationDbHelper(context);
        this.db       = this.dbHelper.getWritableDatabase();
        this.db_r     = new table_rainmeters_manage(this.db);
        this.db_e     = new table_rainmeters_data_manage(this.db);

        this.connection = connection;
    }

    /**
     * Load the rainmeter count and the details of one rainmeter
     * @param id Primary key for entry in table rainmeters
     */
    public void LoadRainmeterData(String id)
    {
        // Both values are refreshed on every call, but isEmpty reflects only the second query.
        updateRainMeterCount();
        updateRainMeterData(id);
    }

    /***
     * Get the number of rainmeters.
     */
    public void updateRainMeterCount()
    {
        // Every filter argument is null, and the result is simply the number of rows the cursor
        // holds; the cursor is closed straight after.
        Cursor cursor = db_r.select(null, null, null, null, null, null,
                null, null, null, null, null, null, null,
                null, null, null, null, null, null, null,
                null, null, null, null, null, null, null,
                null, null, null, null, null, null);
        rainMeterCount = cursor.getCount();
        cursor.close();
    }

    /**
     * Load the data for this rainmeter
     * @param id Id of rain meter
     */
    public void updateRainMeterData(String id)
    {
        // Only the first argument, the requested id, is given; every other filter is null.
        Cursor cursor = db_r.select(id, null, null, null, null, null,
                null, null, null, null, null, null, null,
                null, null, null, null, null, null, null,
                null, null, null, null, null, null, null,
                null, null, null, null, null, null);

        // Only the first row is read even if several come back. With no row, noData becomes true
        // but the fields keep whatever they held before, defaults or an earlier rainmeter's
        // values.
        if(cursor.getCount() > 0)
        {
            // moveToNext from the initial position before the first row lands on row 0.
            cursor.moveToNext();
            // if data available then store it
            this.noData = false;
            this.id = cursor.getString(cursor.getColumnIndexOrThrow("id"));
            this.org_id = cursor.getString(cursor.getColumnIndexOrThrow("org_id"));
            this.name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
            this.location[0]    = cursor.getFloat(cursor.getColumnIndexOrThrow("longitude"));
            this.location[1]    = cursor.getFloat(cursor.getColumnIndexOrThrow("latitude"));
            // The type is the first character of the stored version, e.g. G02.10.03 gives G.
            this.device_type    = cursor.getString(cursor.getColumnIndexOrThrow("version")).substring(0, 1);

            // Validate the version type - may have been updated manually
            if(!this.device_type.matches("D") && !this.device_type.matches("G") && !this.device_type.matches("C"))
            {
                // An unknown letter such as X falls back to D, while version below still takes the
                // stored string unchanged.
                this.device_type = "D";
            }

            this.status         = cursor.getString(cursor.getColumnIndexOrThrow("pf_status"));
            this.version        = cursor.getString(cursor.getColumnIndexOrThrow("version"));
            this.cell_num       = cursor.getString(cursor.getColumnIndexOrThrow("cell_number"));
            this.cell_data      = cursor.getInt(cursor.getColumnIndexOrThrow("cell_data"));
            this.battery_life   = cursor.getInt(cursor.getColumnIndexOrThrow("battery"));
            this.memory_used    = cursor.getInt(cursor.getColumnIndexOrThrow("memory"));

            // invert_power_save_mode treats any value other than exactly "ON" as off.
            this.power_save_mode    = cursor.getString(cursor.getColumnIndexOrThrow("power_save"));

        }
        else
        {
            this.noData = true;
        }
        cursor.close();
    }

    /**
     * Methods to return data
     * @return true if no rainmeter data was loaded
     */
    public boolean isEmpty()
    {
        return(this.noData);
    }

    public String get_id()
    {
        return this.id;
    }

    public String get_org_id() {
        return org_id;
    }

    public String get_name() {
        return name;
    }
    public void set_name(String name) {
        this.name = name;
    }

    public String get_status() {
        return status;
    }

    public String get_cell_num() {
        return cell_num;
    }
    public int get_cell_data() {
        return cell_data;
    }

    public String get_connection_description()
    {
        // "Y".equals makes a null connection count as disconnected instead of throwing.
        if("Y".equals(this.connection)) { return "Connected"; }
        else                            { return "Disconnected"; }
    }

    public String get_connection() {
        return connection;
    }
    public int get_battery_life() {
        return battery_life;
    }
    public int get_memory_used() {
        return memory_used;
    }
    public int get_log_pointer()
    {
        return this.log_pointer;
    }
    public void set_log_pointer(int log_pointer)
    {
        this.log_pointer = log_pointer;
    }

    // Get and set locations
    public float get_longitude() { return this.location[0]; }
    public float get_latitude() { return this.location[1]; }
    /**
     * Changes memory only; unlike the single-value setters it neither checks the range nor writes
     * to the table.
     */
    public void  set_location(float longitude, float latitude)
    {
        this.location[0] = longitude;
        this.location[1] = latitude;
    }
    /**
     * Accepts -180 to 180 inclusive; the negated test also rejects NaN because every comparison
     * with NaN is false. Valid values update memory and the row keyed by this.id, which is the
     * empty string until a row has been loaded.
     */
    public void  set_longitude(float val)
    {
        Log.i("DETAILS_ACTIVITY", "LON :" + this.id + ": " + val);

        // Test for invalid value
        if(!(val >= -180 && val <= 180))
        {
            return;
        }

        this.location[0] = val;
        db_r.update_longitude(this.id, val);
    }
    /**
     * Same scheme as set_longitude with the range -90 to 90, e.g. 91 or NaN returns without any
     * change.
     */
    public void  set_latitude(float val)
    {
        Log.i("DETAILS_ACTIVITY", "LAT :" + this.id + ": " + val);

        // Test for invalid value
        if(!(val >= -90 && val <= 90))
        {
            return;
        }

        this.location[1] = val;
        db_r.update_latitude(this.id, val);
    }

    // Short code
    public String get_type()
    {
        return device_type;
    }

    // Get the version / type of rainmeter
    public String get_type_description()
    {
        // Linear search over the parallel arrays; a type outside D, G and C yields the empty
        // string.
        for(int i = 0; i < VERSION_TYPES.length; i++)
        {
            if(VERSION_TYPES[i].equals(device_type))
            {
                return VERSION_DESCRIPTIONS[i];
            }
        }

        return "";
    }

    public String get_version()
    {
        return version;
    }

    /**
     * Accepts only 9-character strings whose first letter is D, G or C and whose rest is three
     * digit groups joined by dots. Group lengths are free within the total, so G02.10.03 and
     * D1.2.3456 pass, X01.01.01 fails the type check and D01.01.1 fails the length check. On
     * success the type and version change together and the row is updated; any failure returns
     * silently.
     */
    public void set_version(String val)
    {
        // Check length of string
        if(val.length() != VERSION_LENGTH)
        {
            return;
        }

        String type = val.substring(0, 1);
        boolean regex_pass = val.substring(1).matches("\\d*\\.\\d*\\.\\d*");

        // Check that type is valid
        boolean valid_type = false;
        for(int i = 0; i < VERSION_TYPES.length; i++)
        {
            if(VERSION_TYPES[i].equals(type))
            {
                valid_type = true;
            }
        }

        if(!valid_type)
        {
            return;
        }

        // Do a pattern matching - check that numbers are matched
        if(!regex_pass)
        {
            return;
        }

        this.version = val;
        this.device_type = type;
        db_r.update_version(this.id, val);
    }

    public String get_power_save_mode()
    {
        return this.power_save_mode;
    }
    /**
     * Stores the value as given, without checking it against ON or OFF, and writes it with the
     * current timestamp from DatetimeKt.now.
     */
    public void set_power_save_mode(String val)
    {
        this.power_save_mode = val;
        db_r.update_power_save_mode(this.id, val, DatetimeKt.now());
    }

    // Toggle the power save mode
    public void invert_power_save_mode()
    {
        // Anything other than exactly "ON", including the stored default "F" and null, switches
        // to "ON".
        if(!"ON".equals(this.power_save_mode))
        {
            this.power_save_mode = "ON";
        }
        else
        {
            this.power_save_mode = "OFF";
        }

        // Persists the toggled value with a fresh timestamp, the same call set_power_save_mode
        // makes.
        db_r.update_power_save_mode(this.id, this.power_save_mode, DatetimeKt.now());
    }
}
