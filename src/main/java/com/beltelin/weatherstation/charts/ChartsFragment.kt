/*
 * Hosts the charts screen: a tabbed ViewPager of chart pages, plus number pickers that choose the
 * rain meter, interval, year, month, day and hour. Each picker writes its choice into the shared
 * rainmeter_list selection and then calls updateAllChartFormats. That method reloads the charts on
 * the current tab and its neighbours, then refreshes the totals row. A date-time listener on
 * rainmeter_list works the other way, pushing an incoming date into the pickers and redrawing the
 * charts at that moment. Every view lookup goes through chartsroot, so nothing here may run before
 * onCreateView has inflated it.
 */
package com.beltelin.weatherstation.charts

import android.view.View
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Button
import android.widget.NumberPicker
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.viewpager.widget.ViewPager
import com.beltelin.weatherstation.R
import com.beltelin.weatherstation.TabAdapter
import com.beltelin.weatherstation.charts.views.MediumBarChart
import com.beltelin.weatherstation.charts.views.MediumLineChart
import com.beltelin.weatherstation.charts.views.MediumVectorChart
import com.beltelin.weatherstation.data.Entry_Interval
import com.beltelin.weatherstation.data.Entry_Type
import com.beltelin.weatherstation.data.StringFormats
import com.beltelin.weatherstation.data.table_rainmeters_data_manage
import com.beltelin.weatherstation.data.rainmeter_list
import com.beltelin.weatherstation.events.DateTimeChangeListener
import com.beltelin.weatherstation.main.MainActivity
import com.google.android.material.tabs.TabLayout
import java.util.Calendar

/**
 * Root of the most recently inflated charts layout. It is file-level so that listeners and helpers
 * can reach it, and reading it before the first onCreateView throws
 * UninitializedPropertyAccessException.
 */
lateinit var chartsroot: View

// *********************************************************************************************************************
// CHARTS FRAGMENT
// *******************************************************************************************************************
class ChartsFragment : Fragment()
{
    /**
     * Scoped to this fragment by ViewModelProviders, so it outlives configuration changes as long
     * as the fragment does.
     */
    private lateinit var chartsViewModel: ChartsViewModel

    // *****************************************************************************************************************
    // ON CREATE VIEW
    // *****************************************************************************************************************
    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View?
    {
        // Add a listener for when datetime events are fired
        rainmeter_list!!.addDateTimeChangeEventListener(object:DateTimeChangeListener()
        {
            override fun onDateTimeChanged(year:Int, month:Int, day:Int, hour:Int)
            {
                // Must run before updateAllChartDateTime, because that method reads the selection
                // fields this call writes into rainmeter_list.
                updateAllChartNumberPickers(year, month, day, hour)
                updateAllChartDateTime()
            }
        })

        chartsViewModel = ViewModelProviders.of(this).get(ChartsViewModel::class.java)
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        chartsroot = inflater.inflate(R.layout.fragment_charts, container, false)

        val viewPager: ViewPager  = chartsroot.findViewById(R.id.view_pager_charts)
        // The child fragment manager is used because the tab pages are fragments nested inside
        // this one. Their chart views therefore end up inside chartsroot, which is how the update
        // methods below find them.
        val viewpagerfragmentmanager  = childFragmentManager
        val viewpagerfragmentadapter  = TabAdapter(viewpagerfragmentmanager)
        val tabLayout = chartsroot.findViewById<TabLayout>(R.id.tab_charts)
        // TabLayout follows the pager's adapter changes, so setting the adapter on the next line
        // still fills the tabs with the titles from TabAdapter.getPageTitle.
        tabLayout.setupWithViewPager(viewPager)
        viewPager.adapter = viewpagerfragmentadapter

        // If we have rainmeters then set up the number pickers from their information
        if(!(rainmeter_list!!.rainmeter_list.size == 0))
        {
            // Retrieve the array of rainmeter ids and their corresponding names
            StringFormats.setRainMeterIDs(rainmeter_list!!.get_rainmeter_id_array())
            StringFormats.setRainMeterNames(rainmeter_list!!.get_rainmeter_name_array())

            //---------------------------------------------------------------------------------------------------------
            // RAINMETER SELECT NUMBER-PICKER
            //---------------------------------------------------------------------------------------------------------
            // NUM PICK select rainmeter from list and configure listener to keep track of rainmeter id
            val numbpick_select_rainmeter_id = chartsroot.findViewById<NumberPicker>(R.id.numpick_id)
            // With three rainmeters the range is 0 to 2, one slot per entry of the ID array that
            // the picker shows as displayedValues.
            numbpick_select_rainmeter_id.maxValue = StringFormats.getRainMetersSize() -1
            numbpick_select_rainmeter_id.minValue = 0
            // Opens on the currently selected rainmeter, so the choice survives a recreated view.
            numbpick_select_rainmeter_id.value = rainmeter_list!!.getSelectedRainMeterIdx()
            numbpick_select_rainmeter_id.displayedValues = StringFormats.getRainMeterIDs()
            // Stores the new index before updateAllChartFormats runs, because that method reads
            // get_selected_rainmeter() to choose the data set.
            numbpick_select_rainmeter_id.setOnValueChangedListener(object:NumberPicker.OnValueChangeListener {
                override  fun onValueChange(picker:NumberPicker, oldVal:Int, newVal:Int)
                {
                    // Text view showing the name of the selected rainmeter and set the selected rainmeter
                    val rainmeter_name_text:TextView = chartsroot.findViewById(R.id.rain_meter_name_text)
                    // The index is stored before the name is read back, so the text shows the
                    // newly chosen rainmeter rather than the previous one.
                    rainmeter_list!!.set_selected_rainmeter(newVal)
                    rainmeter_name_text.text = rainmeter_list!!.get_selected_rainmeter()!!.get_name()

                    // Update all charts
                    updateAllChartFormats()
                }
            })

            // The editor opens for the selected rainmeter
            chartsroot.findViewById<Button>(R.id.btn_edit_value).setOnClickListener {
                (activity as MainActivity).startChangeValueActivity()
            }

            // Initialize the textview of the selected rainmeter
            val rainmeter_name_text:TextView = chartsroot.findViewById(R.id.rain_meter_name_text)
            // Filled once here because the change listener only runs after the user scrolls the
            // picker.
            rainmeter_name_text.text = rainmeter_list!!.get_selected_rainmeter()!!.get_name()

            //---------------------------------------------------------------------------------------------------------
            // DATA INTERVAL SELECT NUMBER-PICKER
            //---------------------------------------------------------------------------------------------------------
            // NUM PICK select entry interval and set the listener to keep track of it
            val numbpick_select_interval = chartsroot.findViewById<NumberPicker>(R.id.numpick_interval)
            // One slot per interval, from 0 to getIntervalsSize()-1, labelled by getIntervals().
            numbpick_select_interval.maxValue = StringFormats.getIntervalsSize() -1
            numbpick_select_interval.minValue = 0
            // EntryIntervalToIndex and IndexToEntryInterval convert between the stored
            // Entry_Interval and a picker position, so the picker opens on the saved interval.
            numbpick_select_interval.value = StringFormats.EntryIntervalToIndex(rainmeter_list!!.selectedInterval)
            numbpick_select_interval.displayedValues = StringFormats.getIntervals()
            numbpick_select_interval.setOnValueChangedListener(object : NumberPicker.OnValueChangeListener
            {
                override  fun onValueChange(picker: NumberPicker, oldVal: Int, newVal: Int)
                {
                    // Text view showing the name of the selected interval and set the selected interval
                    val interval_text:TextView = chartsroot.findViewById(R.id.interval_text)
                    // Maps the picker position back to an Entry_Interval before storing it. The
                    // label is looked up by the same position.
                    val interval = StringFormats.IndexToEntryInterval(newVal)
                    rainmeter_list!!.selectedInterval = interval
                    interval_text.text = StringFormats.getIntervalName(newVal)

                    // Update all charts
                    updateAllChartFormats()
                }
            })

            // Initialize the interval text
            var interval_text:TextView = chartsroot.findViewById(R.id.interval_text)
            // Reads the picker's value rather than the stored interval, so the label matches the
            // position the picker settled on.
            interval_text.text = StringFormats.getIntervalName(numbpick_select_interval.value)

            //---------------------------------------------------------------------------------------------------------
            // YEAR SELECT NUMBER-PICKER
            //---------------------------------------------------------------------------------------------------------
            val numbpick_select_year = chartsroot.findViewById<NumberPicker>(R.id.numpick_year)
            // The stored year is clamped into the picker's range before display. A stored year
            // below the minimum opens the picker at the minimum, while rainmeter_list.selectedYear
            // keeps its stored value until the user scrolls.
            var select_year:Int = rainmeter_list!!.selectedYear
            val select_year_max = StringFormats.getYearMaximum()
            val select_year_min = StringFormats.getYearMinimum()
            if (select_year < select_year_min){ select_year = select_year_min }
            else if (select_year > select_year_max){ select_year = select_year_max }
            StringFormats.setYearMaximum(Calendar.getInstance().get(Calendar.YEAR))
            numbpick_select_year.maxValue = select_year_max
            numbpick_select_year.minValue = select_year_min
            numbpick_select_year.value = select_year
            numbpick_select_year.setOnValueChangedListener(object : NumberPicker.OnValueChangeListener
            {
                override  fun onValueChange(picker: NumberPicker, oldVal: Int, newVal: Int)
                {
                    // The year picker has no displayedValues, so newVal is the year itself.
                    rainmeter_list!!.selectedYear = newVal
                    updateAllChartFormats() // Update all charts
                }
            })

            //---------------------------------------------------------------------------------------------------------
            // MONTH SELECT NUMBER-PICKER
            //---------------------------------------------------------------------------------------------------------
            // NUM PICK select month and setup listener to keep track value
            val numbpick_select_month = chartsroot.findViewById<NumberPicker>(R.id.numpick_month)
            // Months run from 1 to getMonthsSize(), so the picker value is the month number and
            // displayedValues only supplies the labels.
            numbpick_select_month.maxValue = StringFormats.getMonthsSize()
            numbpick_select_month.minValue = 1
            numbpick_select_month.value = rainmeter_list!!.selectedMonth
            numbpick_select_month.displayedValues = StringFormats.getMonths()
            // A month change also resets the day picker's upper bound before the charts reload.
            numbpick_select_month.setOnValueChangedListener(object : NumberPicker.OnValueChangeListener
            {
                override fun onValueChange(picker: NumberPicker, oldVal: Int, newVal: Int)
                {
                    // Update the needed variables
                    rainmeter_list!!.select_month(newVal)
                    val day_picker:NumberPicker = chartsroot.findViewById(R.id.numpick_day)
                    // getDayMaximum takes a zero-based month, so choosing month 2 asks for index
                    // 1.
                    day_picker.maxValue = StringFormats.getDayMaximum(newVal - 1)
                    updateAllChartFormats() // Update all charts
                }
            })

            //---------------------------------------------------------------------------------------------------------
            // DAY SELECT NUMBER-PICKER
            //---------------------------------------------------------------------------------------------------------
            val numbpick_select_day = chartsroot.findViewById<NumberPicker>(R.id.numpick_day)
            // Uses the same zero-based conversion as the month listener. The bound is set before
            // the value, so selectedDay is placed within the current month's range.
            numbpick_select_day.maxValue = StringFormats.getDayMaximum(rainmeter_list!!.selectedMonth - 1)
            numbpick_select_day.minValue = 1
            numbpick_select_day.value = rainmeter_list!!.selectedDay
            numbpick_select_day.setOnValueChangedListener(object : NumberPicker.OnValueChangeListener
            {
                override  fun onValueChange(picker: NumberPicker, oldVal: Int, newVal: Int)
                {
                    rainmeter_list!!.selectedDay = newVal // Update the needed value
                    updateAllChartFormats() // Update all charts
                }
            })

            //---------------------------------------------------------------------------------------------------------
            // HOUR SELECT NUMBER-PICKER
            //---------------------------------------------------------------------------------------------------------
            // NUM PICK select hour and setup listener to keep track of value
            val numbpick_select_hour = chartsroot.findViewById<NumberPicker>(R.id.numpick_hour)
            // Hours run from 0 to getHoursSize()-1 with labels from getHours(), so the picker
            // value is stored directly as selectedHour.
            numbpick_select_hour.maxValue = StringFormats.getHoursSize() -1
            numbpick_select_hour.minValue = 0
            numbpick_select_hour.value = rainmeter_list!!.selectedHour
            numbpick_select_hour.displayedValues = StringFormats.getHours()
            numbpick_select_hour.setOnValueChangedListener(object : NumberPicker.OnValueChangeListener
            {
                override fun onValueChange(picker: NumberPicker, oldVal: Int, newVal: Int)
                {
                    rainmeter_list!!.selectedHour = newVal // Update the needed variables
                    updateAllChartFormats() // Update all charts
                }
            })
        }

        // Returned even when there are no rainmeters. In that case the pickers keep their layout
        // defaults and have no listeners.
        return chartsroot
    }

    // *****************************************************************************************************************
    // UPDATE CHART NUMBER PICKERS
    // *****************************************************************************************************************
    fun updateAllChartNumberPickers(year:Int, month:Int, day:Int, hour:Int)
    {
        // The pickers are looked up on each call rather than cached, because chartsroot is
        // replaced whenever the view is recreated.
        var numbpick_select_hour:NumberPicker = chartsroot.findViewById(R.id.numpick_hour)
        var numbpick_select_day:NumberPicker = chartsroot.findViewById(R.id.numpick_day)
        var numbpick_select_month:NumberPicker = chartsroot.findViewById(R.id.numpick_month)
        var numbpick_select_year:NumberPicker = chartsroot.findViewById(R.id.numpick_year)

        // Setting NumberPicker.value from code does not invoke the change listeners. No chart
        // reload is triggered here, and the selection fields are written explicitly below.
        numbpick_select_year.value = year
        numbpick_select_month.value = month
        numbpick_select_day.value = day
        numbpick_select_hour.value = hour

        rainmeter_list!!.selectedYear = year // Update the needed value
        rainmeter_list!!.selectedMonth = month // Update the needed variables
        rainmeter_list!!.selectedDay = day // Update the needed value
        rainmeter_list!!.selectedHour = hour // Update the needed variables
    }

    // *****************************************************************************************************************
    // UPDATE ALL CHART FORMATS
    // *****************************************************************************************************************
    // Update the chart formats
    fun updateAllChartFormats()
    {
        // Retrieve stored values
        val rainmeter = rainmeter_list!!.get_selected_rainmeter()!!
        // Every value comes from the shared selection, so callers must store their change in
        // rainmeter_list before calling.
        var rain_id = rainmeter.get_id()
        var interval  = rainmeter_list!!.selectedInterval
        var selYear = rainmeter_list!!.selectedYear
        var selMonth = rainmeter_list!!.selectedMonth
        var selDay = rainmeter_list!!.selectedDay
        var selHour = rainmeter_list!!.selectedHour

        // Determine which tab is currently selected and update the charts depending on the tab selected
        val tabLayout: TabLayout = chartsroot.findViewById(R.id.tab_charts)
        // Only the selected tab and the pages on either side are refreshed, which are the pages a
        // ViewPager keeps created by default. For example, tab 1 reloads rain, temperature and
        // humidity but not wind.
        val selectedtab = tabLayout.selectedTabPosition
        if((selectedtab == 0) || (selectedtab == 1))
        {
            updateRainChartMedium(rain_id, interval, selYear, selMonth, selDay, selHour)
        }
        if((selectedtab == 0) || (selectedtab == 1) || (selectedtab == 2))
        {
            updateTempChartMedium(rain_id, interval, selYear, selMonth, selDay, selHour)
        }
        if((selectedtab == 1) || (selectedtab == 2) || (selectedtab == 3))
        {
            updateHumidChartMedium(rain_id, interval, selYear, selMonth, selDay, selHour)
        }
        if((selectedtab == 2) || (selectedtab == 3))
        {
            updateWindChartMedium(rain_id, interval, selYear, selMonth, selDay, selHour)
        }

        // Update the totals section as well
        updateAllTotals()
    }

    // *****************************************************************************************************************
    // UPDATE RAINFALL CHART
    // *****************************************************************************************************************
    fun updateRainChartMedium(rain_id:String, interval:Entry_Interval, selYear:Int, selMonth:Int, selDay:Int, selHour:Int)
    {
        // Each chart update follows the same order: choose the data set for the rainmeter,
        // interval and entry type, set the date with minute 0, then call setEntries to redraw.
        var chart_rainfall: MediumBarChart = chartsroot.findViewById(R.id.medium_chart_rainfall)
        chart_rainfall.dataManager.selectDataSet(rain_id, interval, Entry_Type.RAIN)
        chart_rainfall.dataManager.setDateTime(selYear, selMonth, selDay, selHour, 0)
        chart_rainfall.setEntries()
    }

    // *****************************************************************************************************************
    // UPDATE TEMPERATURE CHART
    // *****************************************************************************************************************
    fun updateTempChartMedium(rain_id:String, interval:Entry_Interval, selYear:Int, selMonth:Int, selDay:Int, selHour:Int)
    {
        var chart_temperature: MediumLineChart = chartsroot.findViewById(R.id.medium_chart_temperature)
        chart_temperature.dataManager.selectDataSet(rain_id, interval, Entry_Type.TEMPERATURE_HIGH)
        // Only quarter-hour and hourly intervals set the first-line-only flag, matching the
        // configuration that tab_temperature and tab_humidity build.
        chart_temperature.dataManager.setUpdateFirstLineOnly((interval == Entry_Interval.QUARTER_HOUR) || (interval == Entry_Interval.HOUR))
        chart_temperature.dataManager.setDateTime(selYear, selMonth, selDay, selHour, 0)
        chart_temperature.setEntries()
    }

    // *****************************************************************************************************************
    // UPDATE HUMIDITY CHART
    // *****************************************************************************************************************
    fun updateHumidChartMedium(rain_id:String, interval:Entry_Interval, selYear:Int, selMonth:Int, selDay:Int, selHour:Int)
    {
        var chart_humidity: MediumLineChart = chartsroot.findViewById(R.id.medium_chart_humidity)
        chart_humidity.dataManager.selectDataSet(rain_id, interval, Entry_Type.HUMIDITY_HIGH)
        chart_humidity.dataManager.setUpdateFirstLineOnly((interval == Entry_Interval.QUARTER_HOUR) || (interval == Entry_Interval.HOUR))
        chart_humidity.dataManager.setDateTime(selYear, selMonth, selDay, selHour, 0)
        chart_humidity.setEntries()
    }

    // *****************************************************************************************************************
    // UPDATE WIND CHART
    // *****************************************************************************************************************
    fun updateWindChartMedium(rain_id:String, interval:Entry_Interval, selYear:Int, selMonth:Int, selDay:Int, selHour:Int)
    {
        var chart_wind: MediumVectorChart = chartsroot.findViewById(R.id.medium_chart_wind)
        // Wind leaves the first-line-only flag untouched here, while tab_windspeed sets it to true
        // when the page is created.
        chart_wind.dataManager.selectDataSet(rain_id, interval, Entry_Type.WIND_SPEED)
        chart_wind.dataManager.setDateTime(selYear, selMonth, selDay, selHour, 0)
        chart_wind.setEntries()
    }
    // *****************************************************************************************************************
    // UPDATE ALL TOTALS
    // *****************************************************************************************************************
    // Update the totals section
    fun updateAllTotals()
    {
        // Retrieve the stored values
        val rainmeter = rainmeter_list!!.get_selected_rainmeter()!!
        // Unlike the chart updates, the totals use the list's getDatetime() rather than the
        // separate year, month, day and hour fields.
        val rainmeter_id = rainmeter.get_id()
        val interval = rainmeter_list!!.selectedInterval
        val datetime = rainmeter_list!!.getDatetime()

        // Retrieve the textviews
        val total_value_rainfall: TextView = chartsroot.findViewById(R.id.total_value_rain)
        val total_value_temperature: TextView = chartsroot.findViewById(R.id.total_value_temp_l)
        val total_value_humidity: TextView = chartsroot.findViewById(R.id.total_value_humid)
        val total_value_windspeed: TextView = chartsroot.findViewById(R.id.total_value_windspeed)
        val total_text: TextView = chartsroot.findViewById(R.id.total_text)

        // Retrieve data and load it into the correct text values
        val db_e: table_rainmeters_data_manage = rainmeter_list!!.db_e!! // Get database
        // The summary strings are used by slot below: 0 rain, 1 and 4 single temperature and
        // humidity values, 2/3 and 5/6 their min and max, 7 wind speed and 8 the total text.
        val summary_total = db_e.select_summary_set(rainmeter_id, interval, datetime); // Retrieve data
        total_value_rainfall.setText(summary_total[0])
        // Hourly summaries show a single temperature and humidity value, and every other interval
        // shows a min/max pair.
        if(interval == Entry_Interval.HOUR) // HOUR INTERVAL IS SET
        {
            total_value_temperature.setText(summary_total[1])
            total_value_humidity.setText(summary_total[4])
        }
        else
        {
            // Builds "min/max", e.g. "12.1/24.3".
            total_value_temperature.setText(summary_total[2] + "/" + summary_total[3]) // min/max
            total_value_humidity.setText(summary_total[5] + "/" + summary_total[6]) // min/max
        }
        total_value_windspeed.setText(summary_total[7])

        // Display the total text only when there is a wind speed
        if((summary_total[7] == "--") || (summary_total[7] == "0"))
        {
            total_text.setText("--")
        }
        else
        {
            total_text.setText(summary_total[8])
        }
    }

    // *****************************************************************************************************************
    // UPDATE ALL CHART DATETIME
    // *****************************************************************************************************************
    // Update the chart datetime
    fun updateAllChartDateTime()
    {
        // These lookups are nullable because a chart view exists only while its tab page is
        // created. Charts on pages the pager has not built are skipped.
        val chart_rainfall:MediumBarChart? = chartsroot.findViewById(R.id.medium_chart_rainfall)
        if (chart_rainfall != null)
        {
            // Passes selectedMinute, whereas updateAllChartFormats always uses minute 0. The data
            // set itself is not reselected here.
            chart_rainfall.dataManager.setDateTime(rainmeter_list!!.selectedYear, rainmeter_list!!.selectedMonth, rainmeter_list!!.selectedDay, rainmeter_list!!.selectedHour, rainmeter_list!!.selectedMinute)
            chart_rainfall.setEntries()
        }

        val chart_temperature:MediumLineChart? = chartsroot.findViewById(R.id.medium_chart_temperature)
        if (chart_temperature != null)
        {
            chart_temperature.dataManager.setDateTime(rainmeter_list!!.selectedYear, rainmeter_list!!.selectedMonth, rainmeter_list!!.selectedDay, rainmeter_list!!.selectedHour, rainmeter_list!!.selectedMinute)
            chart_temperature.setEntries()
        }

        val chart_humidity:MediumLineChart? = chartsroot.findViewById(R.id.medium_chart_humidity)
        if (chart_humidity != null)
        {
            chart_humidity.dataManager.setDateTime(rainmeter_list!!.selectedYear, rainmeter_list!!.selectedMonth, rainmeter_list!!.selectedDay, rainmeter_list!!.selectedHour, rainmeter_list!!.selectedMinute)
            chart_humidity.setEntries()
        }

        val chart_wind:MediumVectorChart? = chartsroot.findViewById(R.id.medium_chart_wind)
        if (chart_wind != null)
        {
            chart_wind.dataManager.setDateTime(rainmeter_list!!.selectedYear, rainmeter_list!!.selectedMonth, rainmeter_list!!.selectedDay, rainmeter_list!!.selectedHour, rainmeter_list!!.selectedMinute)
            chart_wind.setEntries()
        }

        updateAllTotals() // Also update the totals
    }

    override fun onDestroyView()
    {
        super.onDestroyView()

        // Removes every date-time listener on the shared list, including the one onCreateView
        // added. Otherwise each recreated view would add another listener, and each event would
        // run the updates once more per leftover listener.
        rainmeter_list!!.removeAllDateTimeChangeListeners()
    }
}
