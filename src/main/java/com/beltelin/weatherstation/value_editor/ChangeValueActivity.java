/*
 * Lets a user view and overwrite one stored value for a rain meter, picked by type, interval and
 * date through a set of NumberPickers. onCreate reads the meter ID and date from the launching
 * intent, configures each picker and registers listeners. Every change to type, interval or date
 * updates the selection fields and calls loadDataValue, which packs the fields into a timestamp
 * key, reads the matching row and spreads the value over a sign picker and three digit pickers.
 * Save rebuilds the value from those four pickers, caps it by type and writes it through
 * table_rainmeters_data_manage along with the current time.
 */
package com.beltelin.weatherstation.value_editor;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.beltelin.weatherstation.R;
import com.beltelin.weatherstation.data.DatetimeKt;
import com.beltelin.weatherstation.data.Entry_Interval;
import com.beltelin.weatherstation.data.Entry_Type;
import com.beltelin.weatherstation.data.StringFormats;
import com.beltelin.weatherstation.data.WeatherStationDbHelper;
import com.beltelin.weatherstation.data.table_data_entry;
import com.beltelin.weatherstation.data.table_rainmeters_data_manage;

import java.util.Calendar;

public class ChangeValueActivity extends AppCompatActivity {
    //Database
    WeatherStationDbHelper dbHelper = new WeatherStationDbHelper(this);

    //Context
    private AppCompatActivity context=this;

    //Entry and interval types
    public Entry_Type selectedType=Entry_Type.RAIN;
    /**
     * Starts as HOUR, matching the hour picker being usable at first; afterwards only the type and
     * interval listeners change it, through StringFormats.getIntervalEntry.
     */
    public Entry_Interval selectedInterval=Entry_Interval.HOUR;

    //Selected date
    private Integer selected_year=2021;
    /**
     * Month is a 0-based index, as from Calendar.MONTH and the month picker; the timestamp adds 1
     * to it.
     */
    private Integer selected_month=1;
    private Integer selected_day=1;
    /**
     * Replaced in onCreate by the current clock hour, never by an intent extra.
     */
    private Integer selected_hour=0;

    //RainMeter ID to access
    private String selected_rain_meter="AAAA";
    private Integer selected_org=1;

    //Code Control
    private String TAG="CHANGE_VALUE";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_value);

        Intent intent = getIntent();
        // These first date reads are overwritten further down, when each date picker is set up.
        selected_year = intent.getIntExtra("DATE_YEAR",2020);
        selected_month = intent.getIntExtra("DATE_MONTH",1);
        selected_day = intent.getIntExtra("DATE_DAY",1);
        if (intent.getStringExtra("TYPE") == "H") {
            selectedType= Entry_Type.TEMPERATURE_HIGH;
        } else if (intent.getStringExtra("TYPE") == "U") {
            selectedType= Entry_Type.HUMIDITY_HIGH;
        }
        selectedType= Entry_Type.RAIN;
        // A missing RAINMETER_ID extra falls back to the default meter ID.
        selected_rain_meter = intent.getStringExtra("RAINMETER_ID");
        if (selected_rain_meter == null) {
            selected_rain_meter="AAAA";
        }

        //on changing buttons actions
        findViewById(R.id.val_ed_save).setOnClickListener(onClickSave);
        findViewById(R.id.val_ed_reset).setOnClickListener(onClickResetValue);

        //Fill store value values
        {
            //Select TYPE
            NumberPicker picker = findViewById(R.id.typeNumberPicker);
            // The type picker spans every type index, so StringFormats.getTypes must supply at
            // least getTypesSize() labels or setDisplayedValues throws.
            picker.setMaxValue(StringFormats.getTypesSize() - 1);
            picker.setMinValue(0);
            picker.setDisplayedValues(StringFormats.getTypes());
            picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
                    // The picker index becomes a type code, which sets both the selected
                    // Entry_Type and the interval choices offered below.
                    String new_type = StringFormats.getType(newVal);
                    TextView view = findViewById(R.id.interval_text);
                    TextView type = findViewById(R.id.type_text);
                    TextView units = findViewById(R.id.unitsNameText);
                    NumberPicker picker = findViewById(R.id.intervalNumberPicker);
                    selectedType = StringFormats.getEntryType(new_type);
                    type.setText(StringFormats.getTypeName(newVal));
                    type.setTextColor(ContextCompat.getColor(context, StringFormats.getTypeColor(newVal)));
                    units.setText(StringFormats.getTypeUnits(newVal));
                    units.setTextColor(ContextCompat.getColor(context, StringFormats.getTypeColor(newVal)));
                    String[] intervals;
                    // The 1..4 defaults serve the high/low branch; the other branches lower them.
                    int minValue = 1;
                    int maxValue = 4;
                    // Plain TE and HU offer only the hourly interval, so the picker is fixed at 0.
                    if (new_type.equals("TE") || new_type.equals("HU")) {
                        //Refresh interval
                        intervals = new String[]{"HO"};
                        view.setText(StringFormats.getIntervalName(0));
                        maxValue = 0;
                        minValue = 0;
                    } else if (new_type.equals("TL") || new_type.equals("TH") || new_type.equals("HL") || new_type.equals("HH")) {
                        //Refresh interval
                        intervals = new String[]{"DA", "WE", "MO", "YE", "HO"};
                        // A NumberPicker shows displayedValues[value - min], so with min 1 and max
                        // 4 the values 1..4 show DA to YE and the trailing HO is never reached;
                        // value 1 showing DA matches the else branch's list, where DA sits at
                        // index 1.
                        view.setText(StringFormats.getIntervalName(1));

                    } else {
                        //Refresh interval
                        intervals = new String[]{"HO", "DA", "WE", "MO", "YE"};
                        view.setText(StringFormats.getIntervalName(0));
                        // Every other type gets all five intervals at values 0..4.
                        minValue = 0;
                    }
                    // Collapsing the range to 0..0 first lets setDisplayedValues take an array of
                    // any length; NumberPicker throws when the array is shorter than the current
                    // range, e.g. one entry against the previous 0..4.
                    picker.setMinValue(0);
                    picker.setMaxValue(0);
                    picker.setDisplayedValues(intervals);
                    picker.setMaxValue(maxValue);
                    picker.setMinValue(minValue);
                    // Each narrowing clamps the value, and from 0 it ends at the new minimum, so
                    // the interval resets to index 0 (HO) or 1 (DA), matching the label set above.
                    selectedInterval = StringFormats.getIntervalEntry(picker.getValue());
                    // The date pickers follow the reset interval, HO or DA, as for the interval
                    // picker.
                    findViewById(R.id.hourNumberPicker).setEnabled(selectedInterval == Entry_Interval.HOUR);
                    findViewById(R.id.monthNumberPicker).setEnabled(true);
                    findViewById(R.id.dayNumberPicker).setEnabled(true);
                    loadDataValue(selectedType);
                }
            });
        }
        //Select INTERVAL
        {
            NumberPicker picker = findViewById(R.id.intervalNumberPicker);
            // The initial range covers every interval index; the type listener narrows it later.
            picker.setMaxValue(StringFormats.getIntervalsSize() - 1);
            picker.setMinValue(0);
            picker.setDisplayedValues(StringFormats.getIntervals());
            picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
                    TextView view = findViewById(R.id.interval_text);
                    NumberPicker picker = findViewById(R.id.intervalNumberPicker);
                    view.setText(StringFormats.getIntervalName(newVal));
                    selectedInterval = StringFormats.getIntervalEntry(newVal);

                    NumberPicker month = findViewById(R.id.monthNumberPicker);
                    NumberPicker hour = findViewById(R.id.hourNumberPicker);
                    NumberPicker day = findViewById(R.id.dayNumberPicker);
                    // The branch is chosen from the label text just set, so it relies on
                    // getIntervalName returning these codes, and any other text leaves the enabled
                    // states as they were; day and week need month and day, month needs only the
                    // month, year needs none, hour needs all three.
                    if ("DA".contentEquals(view.getText())) {
                        month.setEnabled(true);
                        hour.setEnabled(false);
                        day.setEnabled(true);
                    }else if ("WE".contentEquals(view.getText())) {
                        month.setEnabled(true);
                        hour.setEnabled(false);
                        day.setEnabled(true);
                    } else if ("MO".contentEquals(view.getText())) {
                        month.setEnabled(true);
                        hour.setEnabled(false);
                        day.setEnabled(false);
                    } else if ("YE".contentEquals(view.getText())) {
                        month.setEnabled(false);
                        hour.setEnabled(false);
                        day.setEnabled(false);
                    }else if ("HO".contentEquals(view.getText())) {
                        month.setEnabled(true);
                        hour.setEnabled(true);
                        day.setEnabled(true);
                    }
                    loadDataValue(selectedType);
                }
            });
        }
        Calendar calendar = Calendar.getInstance();
        //Select YEAR
        {
            NumberPicker picker = findViewById(R.id.yearNumberPicker);
            // Raises the year maximum held by StringFormats to the current year before the picker
            // reads it, so the range ends at this year.
            StringFormats.setYearMaximum(calendar.get(Calendar.YEAR));
            picker.setMaxValue(StringFormats.getYearMaximum());
            picker.setMinValue(StringFormats.getYearMinimum());
            // setValue clamps an out-of-range intent year into min..max, and the field is read
            // back from the picker so the two agree.
            picker.setValue(intent.getIntExtra("DATE_YEAR", calendar.get(Calendar.YEAR)));
            selected_year = picker.getValue();//Default value
            picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
                    Log.i("NUMBER", String.valueOf(newVal));
                    //Set new value
                    selected_year = newVal;
                    //Refresh value
                    loadDataValue(selectedType);
                }
            });
        }
        //Select Month
        {
            // The month extra is a 0-based index, and the fallback is today's Calendar.MONTH, also
            // 0-based.
            selected_month = intent.getIntExtra("DATE_MONTH", calendar.get(Calendar.MONTH));
            NumberPicker picker = findViewById(R.id.monthNumberPicker);
            picker.setMaxValue(StringFormats.getMonthsSize() - 1);
            picker.setMinValue(0);
            picker.setDisplayedValues(StringFormats.getMonths());
            picker.setValue(selected_month);
            picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
                    //Refresh days
                    NumberPicker days = findViewById(R.id.dayNumberPicker);
                    // The number of days follows the chosen month index, so a day past the new
                    // month's end is clamped by the picker, and the selected day with it.
                    days.setMaxValue(StringFormats.getDayMaximum(newVal));
                    selected_day = days.getValue();
                    //Set new value
                    selected_month = newVal;
                    //Refresh value
                    loadDataValue(selectedType);
                }
            });
        }
        //Select Day
        {
            selected_day = intent.getIntExtra("DATE_DAY", calendar.get(Calendar.DAY_OF_MONTH));
            NumberPicker picker = findViewById(R.id.dayNumberPicker);
            // The day range depends on the month picker's value, so this block must run after the
            // month picker is set up.
            picker.setMaxValue(StringFormats.getDayMaximum(((NumberPicker) findViewById(R.id.monthNumberPicker)).getValue()));
            picker.setMinValue(1);
            picker.setValue(selected_day);
            picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
                    Log.i("NUMBER", String.valueOf(newVal));
                    //Set new value
                    selected_day = newVal;
                    //Refresh value
                    loadDataValue(selectedType);
                }
            });
        }
        //Select HOUR
        {
            // The hour always starts at the current clock hour; no hour extra is read.
            selected_hour = calendar.get(Calendar.HOUR_OF_DAY);
            NumberPicker picker = findViewById(R.id.hourNumberPicker);
            picker.setMaxValue(StringFormats.getHoursSize() - 1);
            picker.setMinValue(0);
            picker.setDisplayedValues(StringFormats.getHours());
            picker.setValue(selected_hour);
            picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
                    Log.i("NUMBER", StringFormats.getHour(newVal));
                    //Set new value
                    selected_hour = newVal;
                    //Refresh value
                    loadDataValue(selectedType);
                }
            });
        }

        Log.i(TAG, selected_year + ":" + selected_month + ":" + selected_day + ":" + selected_hour);
        //Select Value sign
        {
            // Sign picker: 0 shows + and 1 shows -, the encoding that loadDataValue and
            // saveDataValue both use.
            NumberPicker picker = findViewById(R.id.signNumberPicker);
            picker.setMaxValue(1);
            picker.setMinValue(0);
            picker.setValue(0);
            picker.setDisplayedValues(new String[]{"+", "-"});
        }
        //Select Value hundreds digit
        {
            // Three digit pickers of 0..9 hold the magnitude, so the editable value runs from -999
            // to 999.
            NumberPicker picker = findViewById(R.id.hundredsNumberPicker);
            picker.setMaxValue(9);
            picker.setMinValue(0);
            picker.setValue(0);
        }
        //Select Value tens digit
        {
            NumberPicker picker = findViewById(R.id.tensNumberPicker);
            picker.setMaxValue(9);
            picker.setMinValue(0);
            picker.setValue(0);
        }
        //Select Value ones digit
        {
            NumberPicker picker = findViewById(R.id.onesNumberPicker);
            picker.setMaxValue(9);
            picker.setMinValue(0);
            picker.setValue(0);
        }
        // Runs last because it fills the sign and digit pickers configured above from the stored
        // value.
        resetValue();
    }

    /**
     * Field initializers run at construction, so both listeners exist by the time onCreate
     * attaches them.
     */
    private View.OnClickListener onClickSave = view -> {
        saveDataValue();
    };

    private View.OnClickListener onClickResetValue = view -> {
        resetValue();
    };

    /**
     * Makes the given type the selected one, then looks up the row for the current meter, interval
     * and date and shows its value on the sign and digit pickers.
     */
    private void loadDataValue(Entry_Type type) {

        selectedType=type;

        NumberPicker hundreds = findViewById(R.id.hundredsNumberPicker);
        NumberPicker tens = findViewById(R.id.tensNumberPicker);
        NumberPicker ones = findViewById(R.id.onesNumberPicker);
        NumberPicker sign = findViewById(R.id.signNumberPicker);

        // Packs the date as yyyyMMddHHmmss, e.g. year 2021, month index 0, day 5, hour 13 gives
        // 20210105130000; the int products stay in int range for month index up to 11 and day up
        // to 31.
        Long time = (10000000000L *selected_year + (selected_month+1) * 100000000 + selected_day * 1000000 + selected_hour * 10000);
        // The packed date and the selected interval go through DatetimeKt.getLastInterval, and its
        // result is the key used both here and in saveDataValue.
        Long timestamp_init = DatetimeKt.getLastInterval(time, selectedInterval);

        // A database handle is opened for each load and closed at the end.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        table_data_entry entry = new table_data_entry(db);
        Cursor data_entry = entry.select(selected_rain_meter, type, selectedInterval, timestamp_init, null, null, null, null, null, null);
        // With no matching row the value stays 0, so the pickers show +000; with several rows the
        // last one read wins.
        int value = 0;
        while (data_entry.moveToNext()) {
            int ind = data_entry.getColumnIndexOrThrow("value");
            value = data_entry.getInt(ind);
        }
        data_entry.close();
        // A negative value sets the sign picker to - and the digits show its magnitude.
        if (value < 0) {
            value *= -1;
            sign.setValue(1);
        } else {
            sign.setValue(0);
        }
        // Only the last three digits appear, e.g. 1234 shows 2, 3 and 4.
        hundreds.setValue((value / 100) % 10);
        tens.setValue((value / 10) % 10);
        ones.setValue((value / 1) % 10);

        db.close();
        Log.i(TAG, "LOAD: " + selected_rain_meter + ":" + selectedType.toString() + ":" + selectedInterval.toString() + ":" + timestamp_init);
    }

    /**
     * Rebuilds the value from the sign and digit pickers and writes it under the same key
     * loadDataValue reads, passing DatetimeKt.now() alongside.
     */
    private void saveDataValue() {
        //Get Values
        NumberPicker hundreds = findViewById(R.id.hundredsNumberPicker);
        NumberPicker tens = findViewById(R.id.tensNumberPicker);
        NumberPicker ones = findViewById(R.id.onesNumberPicker);
        NumberPicker sign = findViewById(R.id.signNumberPicker);

        NumberPicker year = findViewById(R.id.yearNumberPicker);
        NumberPicker month = findViewById(R.id.monthNumberPicker);
        NumberPicker day = findViewById(R.id.dayNumberPicker);
        NumberPicker hour = findViewById(R.id.hourNumberPicker);


        //Save Values
        Integer value = hundreds.getValue() * 100 + tens.getValue() * 10 + ones.getValue();
        // Sign picker value 1 means negative, e.g. -, 0, 4, 5 gives -45.
        if (sign.getValue() == 1) {
            value = value * (-1);
        }
        // Upper caps by type: humidity high and low stop at 100, every type except RAIN at 360,
        // and RAIN is uncapped; negatives are never raised. E.g. 450 for HUMIDITY_HIGH becomes
        // 100.
        if (selectedType == Entry_Type.HUMIDITY_HIGH && value > 100) {
            value = 100;
        } else if (selectedType == Entry_Type.HUMIDITY_LOW && value > 100) {
            value = 100;
        } else if (selectedType != Entry_Type.RAIN && value > 360) {
            value = 360;
        }

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        table_rainmeters_data_manage entry_manager = new table_rainmeters_data_manage(db);

        // Built the same way as in loadDataValue, so the save targets the key the load reads.
        Long time = (10000000000L *selected_year + (selected_month+1) * 100000000 + selected_day * 1000000 + selected_hour * 10000);
        Long timestamp_init = DatetimeKt.getLastInterval(time, selectedInterval);
        Long timestamp = DatetimeKt.now();
        entry_manager.insert_entry_for_interval(selected_rain_meter, selectedType, selectedInterval, timestamp_init,timestamp, value);

        db.close();
        Log.i(TAG, "LOAD: " + selected_rain_meter + ":" + selectedType.toString() + ":" + selectedInterval.toString() + ":" + timestamp_init+":"+timestamp+":"+value);
        CharSequence text = "Saved";
        int duration = Toast.LENGTH_SHORT;
        Toast toast = Toast.makeText(context, text, duration);
        toast.show();
    }

    /**
     * Discards unsaved edits in the value pickers by reloading the stored value for the current
     * selection.
     */
    private void resetValue() {
        loadDataValue(selectedType);
    }

}
