/*
 * Lets the user view and edit one daily value for a single rain meter, date and measurement type,
 * taking the starting date and meter from the launching intent. Each type button calls
 * loadDataValue, which sets selectedType and shows the stored value, and then updateColorScheme,
 * which highlights that button and sets the unit and colour. The plus and minus buttons change the
 * number in txtChangeValue, and saveDataValue writes that number back for the current meter, type
 * and day. The date buttons move the date between the selected_* fields and the DatePicker, and
 * every query builds its date key from those same fields.
 */
package com.beltelin.weatherstation;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.beltelin.weatherstation.data.DatetimeKt;
import com.beltelin.weatherstation.data.Entry_Interval;
import com.beltelin.weatherstation.data.Entry_Type;
import com.beltelin.weatherstation.data.WeatherStationDbHelper;
import com.beltelin.weatherstation.data.table_data_entry;
import com.beltelin.weatherstation.data.table_rainmeters_data_manage;

public class ChangeValueActivity extends AppCompatActivity {

    //db
    WeatherStationDbHelper dbHelper = new WeatherStationDbHelper(this);

    /**
     * Measurement being edited; it picks the highlighted button, the unit, the upper cap in the
     * plus handlers, and the rows that loadDataValue reads and saveDataValue writes.
     */
    public Entry_Type selectedType = Entry_Type.RAIN;

    /**
     * Selected date, with the month kept zero-based, as DatePicker.getMonth returns it and
     * DatePicker.updateDate expects it; the date keys add 1 to get the calendar month.
     */
    private Integer selected_year = 2020;
    private Integer selected_month = 1;
    private Integer selected_day = 1;
    /**
     * Rain meter id passed to both table classes; onCreate falls back to this value when the
     * RAINMETER_ID extra is absent.
     */
    private String selected_rain_meter = "AAAA";
    private Integer selected_org = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_change_value);

        // Date extras fall back to year 2020, month 1 and day 1 when the caller omits them, and
        // DATE_MONTH is used as a zero-based month like the picker's.
        Intent intent = getIntent();
        selected_year = intent.getIntExtra("DATE_YEAR",2020);
        selected_month = intent.getIntExtra("DATE_MONTH",1);
        selected_day = intent.getIntExtra("DATE_DAY",1);
        if (intent.getStringExtra("TYPE") == "H"){
            selectedType = Entry_Type.TEMPERATURE_HIGH;
        }
        else if(intent.getStringExtra("TYPE") == "U"){
            selectedType = Entry_Type.HUMIDITY_HIGH;
        }
        selectedType = Entry_Type.RAIN;
        // getStringExtra returns null for a missing key, which the next check replaces with the
        // default meter id.
        selected_rain_meter = intent.getStringExtra("RAINMETER_ID");
        if(selected_rain_meter == null){
            selected_rain_meter = "AAAA";
        }

        findViewById(R.id.btn_p_10).setOnClickListener(onClickP10);
        findViewById(R.id.btn_p_1).setOnClickListener(onClickP1);
        findViewById(R.id.btn_m_10).setOnClickListener(onClickM10);
        findViewById(R.id.btn_m_1).setOnClickListener(onClickM1);
        findViewById(R.id.btn_sel_rain).setOnClickListener(onClickRain);
        findViewById(R.id.btn_sel_temp_h).setOnClickListener(onClickTempH);
        findViewById(R.id.btn_sel_temp_l).setOnClickListener(onClickTempL);
        findViewById(R.id.btn_sel_humi_h).setOnClickListener(onClickHumidH);
        findViewById(R.id.btn_sel_humi_l).setOnClickListener(onClickHumidL);
        findViewById(R.id.btn_sel_wind_s).setOnClickListener(onClickWindSpd);
        findViewById(R.id.btn_sel_wind_d).setOnClickListener(onClickWindDir);
        findViewById(R.id.btn_sel_date).setOnClickListener(onClickSelectDate);
        findViewById(R.id.btn_reset_date).setOnClickListener(onClickResetDate);
        findViewById(R.id.val_ed_save).setOnClickListener(onClickSave);
        findViewById(R.id.val_ed_reset).setOnClickListener(onClickResetValue);

        // updateColorScheme runs first so the unit and colours match selectedType; resetDate
        // copies the fields into the DatePicker and loads the value through resetValue, and the
        // last call loads it again.
        updateColorScheme();
        resetDate();
        resetValue();
    }

    /**
     * Adds 10 to the shown number, then caps it at 100 for both humidity types and at 360 for
     * every other type except rain, which has no upper limit. For example humidity 95 becomes 105
     * and is cut to 100, wind direction 355 becomes 360, and rain 995 becomes 1005.
     * Integer.parseInt throws NumberFormatException if the text is not a plain integer.
     */
    private View.OnClickListener onClickP10 = view -> {
        TextView txtValue = (TextView)findViewById(R.id.txtChangeValue);
        Integer value = Integer.parseInt(txtValue.getText().toString());
        value += 10;

        if(selectedType == Entry_Type.HUMIDITY_HIGH && value > 100){value = 100;}
        else if(selectedType == Entry_Type.HUMIDITY_LOW && value > 100){value = 100;}
        else if(selectedType != Entry_Type.RAIN && value > 360){value = 360;}

        txtValue.setText(String.valueOf(value));
    };

    /**
     * Same caps as onClickP10 with a step of 1, so humidity stays at 100 once it reaches it.
     */
    private View.OnClickListener onClickP1 = view -> {
        TextView txtValue = (TextView)findViewById(R.id.txtChangeValue);
        Integer value = Integer.parseInt(txtValue.getText().toString());
        value ++;

        if(selectedType == Entry_Type.HUMIDITY_HIGH && value > 100){value = 100;}
        else if(selectedType == Entry_Type.HUMIDITY_LOW && value > 100){value = 100;}
        else if(selectedType != Entry_Type.RAIN && value > 360){value = 360;}

        txtValue.setText(String.valueOf(value));
    };

    /**
     * Subtracts 10 and floors at 0 for every type, so 4 becomes -6 and is set to 0.
     */
    private View.OnClickListener onClickM10 = view -> {
        TextView txtValue = (TextView)findViewById(R.id.txtChangeValue);
        Integer value = Integer.parseInt(txtValue.getText().toString());
        value -= 10;

        if(value<0){value=0;}

        txtValue.setText(String.valueOf(value));
    };

    private View.OnClickListener onClickM1 = view -> {
        TextView txtValue = (TextView)findViewById(R.id.txtChangeValue);
        Integer value = Integer.parseInt(txtValue.getText().toString());
        value --;

        if(value<0){value=0;}

        txtValue.setText(String.valueOf(value));
    };
    /**
     * Each type button loads before recolouring because loadDataValue sets selectedType, which
     * updateColorScheme then reads to pick the highlighted button and the unit.
     */
    private View.OnClickListener onClickRain = view -> {
        loadDataValue(Entry_Type.RAIN);
        updateColorScheme();
    };
    private View.OnClickListener onClickTempH = view -> {
        loadDataValue(Entry_Type.TEMPERATURE_HIGH);
        updateColorScheme();
    };
    private View.OnClickListener onClickTempL = view -> {
        loadDataValue(Entry_Type.TEMPERATURE_LOW);
        updateColorScheme();
    };
    private View.OnClickListener onClickHumidH = view -> {
        loadDataValue(Entry_Type.HUMIDITY_HIGH);
        updateColorScheme();
    };
    private View.OnClickListener onClickHumidL = view -> {
        loadDataValue(Entry_Type.HUMIDITY_LOW);
        updateColorScheme();
    };
    private View.OnClickListener onClickWindSpd = view -> {
        loadDataValue(Entry_Type.WIND_SPEED);
        updateColorScheme();
    };
    private View.OnClickListener onClickWindDir = view -> {
        loadDataValue(Entry_Type.WIND_DIRECTION);
        updateColorScheme();
    };
    private View.OnClickListener onClickSelectDate = view -> {
        //take the date from the date picker
        updateDate();
    };
    private View.OnClickListener onClickResetDate = view -> {
        //update date picker to remove changes
        resetDate();
    };
    private View.OnClickListener onClickSave = view -> {
        //write to db
        saveDataValue();
    };
    private View.OnClickListener onClickResetValue = view -> {
        //load from db again to remove changes
        resetValue();
    };

    /**
     * Sets the current type, queries the day's DAY entries for the meter and puts the value into
     * txtChangeValue, showing 0 when no row matches or the value is null.
     */
    private void loadDataValue(Entry_Type type){
        selectedType = type;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        table_data_entry tableDataEntry = new table_data_entry(db);
        // Bounds are yyyymmdd times 1000000 and the same number with the day plus one; for 2020,
        // month index 4 and day 7 they are 20200507000000 and 20200508000000. The product inside
        // Long.valueOf is int arithmetic, which fits for four-digit years.
        Cursor cursor = tableDataEntry.select(
                selected_rain_meter,
                type,
                Entry_Interval.DAY,
                Long.valueOf(selected_year*10000+(selected_month+1)*100+selected_day)*1000000L,
                Long.valueOf(selected_year*10000+(selected_month+1)*100+selected_day+1)*1000000L); //Need to fix this incrementing January 32 etc. should be new month

        String entry_value = "0";

        // When several rows match, the loop keeps the value of the last one the cursor returns.
        while(cursor.moveToNext()){
            entry_value = cursor.getString(
                    cursor.getColumnIndexOrThrow("value"));
        }
        cursor.close();

        // A row whose value column is SQL NULL makes getString return null, so this restores the 0
        // shown for an empty day.
        if(entry_value==null){
            entry_value = "0";
        }

        TextView txtValue = (TextView)findViewById(R.id.txtChangeValue);
        txtValue.setText(entry_value);

        // The database is opened and closed on each load, so no connection is held between clicks.
        db.close();
    }

    /**
     * Writes the shown number as the DAY entry for the current meter, type and date, stamped with
     * DatetimeKt.now(); it does not reload or redraw the view.
     */
    private void saveDataValue(){
        //write data to db
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        table_rainmeters_data_manage rainmetersDataManage = new table_rainmeters_data_manage(db);
        // Same key as the lower bound loadDataValue queries, for example 20200507000000 for 2020,
        // month index 4, day 7.
        Long entryDate = Long.valueOf(selected_year*10000+(selected_month+1)*100+selected_day)*1000000L;
        TextView txtValue = (TextView)findViewById(R.id.txtChangeValue);
        // Integer.valueOf throws NumberFormatException if the field holds anything but an integer.
        Integer value = Integer.valueOf(String.valueOf(txtValue.getText()));
        Long timestamp = DatetimeKt.now();
        rainmetersDataManage.insert_entry_day(
                selected_rain_meter,
                selectedType,
                Entry_Interval.DAY,
                entryDate,
                timestamp,
                value);
        db.close();
    }

    /**
     * Copies the picker's date into the fields without loading that day's value, so the shown
     * number stays from the previous date until a type button or the value reset button reloads
     * it.
     */
    private void updateDate(){
        DatePicker datePicker = (DatePicker)findViewById(R.id.datePicker);
        selected_year = datePicker.getYear();
        selected_month = datePicker.getMonth();
        selected_day = datePicker.getDayOfMonth();

        TextView txtValue = (TextView)findViewById(R.id.txtChangeValue);

    }

    /**
     * Moves the picker back to the stored fields, discarding unsaved picker changes, then reloads
     * the value for that date.
     */
    private void resetDate(){
        DatePicker datePicker = (DatePicker)findViewById(R.id.datePicker);
        datePicker.updateDate(selected_year,selected_month,selected_day);
        resetValue();
    }

    /**
     * Reloads the stored value for the current type, discarding edits made with the plus and minus
     * buttons.
     */
    private void resetValue(){
        loadDataValue(selectedType);
    }

    /**
     * Exactly one of the seven selector buttons ends up yellow, because each if tests a different
     * type against selectedType.
     */
    private void updateColorScheme(){
        if(selectedType == Entry_Type.RAIN){((Button)findViewById(R.id.btn_sel_rain)).setTextColor(Color.YELLOW);}
        else{((Button)findViewById(R.id.btn_sel_rain)).setTextColor(Color.BLACK);}
        if(selectedType == Entry_Type.TEMPERATURE_HIGH){((Button)findViewById(R.id.btn_sel_temp_h)).setTextColor(Color.YELLOW);}
        else{((Button)findViewById(R.id.btn_sel_temp_h)).setTextColor(Color.BLACK);}
        if(selectedType == Entry_Type.TEMPERATURE_LOW){((Button)findViewById(R.id.btn_sel_temp_l)).setTextColor(Color.YELLOW);}
        else{((Button)findViewById(R.id.btn_sel_temp_l)).setTextColor(Color.BLACK);}
        if(selectedType == Entry_Type.HUMIDITY_HIGH){((Button)findViewById(R.id.btn_sel_humi_h)).setTextColor(Color.YELLOW);}
        else{((Button)findViewById(R.id.btn_sel_humi_h)).setTextColor(Color.BLACK);}
        if(selectedType == Entry_Type.HUMIDITY_LOW){((Button)findViewById(R.id.btn_sel_humi_l)).setTextColor(Color.YELLOW);}
        else{((Button)findViewById(R.id.btn_sel_humi_l)).setTextColor(Color.BLACK);}
        if(selectedType == Entry_Type.WIND_SPEED){((Button)findViewById(R.id.btn_sel_wind_s)).setTextColor(Color.YELLOW);}
        else{((Button)findViewById(R.id.btn_sel_wind_s)).setTextColor(Color.BLACK);}
        if(selectedType == Entry_Type.WIND_DIRECTION){((Button)findViewById(R.id.btn_sel_wind_d)).setTextColor(Color.YELLOW);}
        else{((Button)findViewById(R.id.btn_sel_wind_d)).setTextColor(Color.BLACK);}

        TextView txtValue = (TextView)findViewById(R.id.txtChangeValue);
        TextView txtUnit = (TextView)findViewById(R.id.txtChangeValue2);
        // Both humidity types share one colour and the percent unit; wind speed and wind direction
        // share a grey but differ in unit.
        switch(selectedType){
            case RAIN:
                Integer colorRain = Color.rgb(3, 86, 252);
                txtValue.setTextColor(colorRain);
                txtUnit.setTextColor(colorRain);
                txtUnit.setText("mL");
                break;
            case TEMPERATURE_HIGH:
                Integer colorHB = Color.rgb(245, 66, 66);
                txtValue.setTextColor(colorHB);
                txtUnit.setTextColor(colorHB);
                txtUnit.setText("\u00baC");
                break;
            case TEMPERATURE_LOW:
                Integer colorLB = Color.rgb(66, 173, 245);
                txtValue.setTextColor(colorLB);
                txtUnit.setTextColor(colorLB);
                txtUnit.setText("\u00baC");
                break;
            case HUMIDITY_HIGH:
            case HUMIDITY_LOW:
                Integer colorHumid = Color.rgb(227, 176, 23);
                txtValue.setTextColor(colorHumid);
                txtUnit.setTextColor(colorHumid);
                txtUnit.setText("%");
                break;
            case WIND_SPEED:
                Integer colorWS = Color.rgb(175, 175, 175);
                txtValue.setTextColor(colorWS);
                txtUnit.setTextColor(colorWS);
                txtUnit.setText("km/h");
                break;
            case WIND_DIRECTION:
                Integer colorWD = Color.rgb(175, 175, 175);
                txtValue.setTextColor(colorWD);
                txtUnit.setTextColor(colorWD);
                txtUnit.setText("\u00ba");
                break;
        }

    }
}
