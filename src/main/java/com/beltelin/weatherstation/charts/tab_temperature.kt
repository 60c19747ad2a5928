/*
 * Shows the temperature line chart page. It inflates the layout and sends dates reported by the
 * chart to the shared rainmeter_list. When at least one rainmeter exists, it sets up the chart's
 * data manager from the current shared selection with the TEMPERATURE_HIGH entry type.
 */
package com.beltelin.weatherstation.charts

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.beltelin.weatherstation.R
import com.beltelin.weatherstation.charts.views.MediumLineChart
import com.beltelin.weatherstation.data.Entry_Interval
import com.beltelin.weatherstation.data.Entry_Type
import com.beltelin.weatherstation.data.rainmeter_list
import com.beltelin.weatherstation.events.DateTimeChangeListener

/**
 * A simple [Fragment] subclass.
 */
class tab_temperature : Fragment() {

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val entryType = Entry_Type.TEMPERATURE_HIGH
        // Inflate the layout for this fragment
        val v = inflater.inflate(R.layout.fragment_tab_temperature, container, false)
        val medium_chart_temperature = v.findViewById<MediumLineChart>(R.id.medium_chart_temperature)
        // Attached before the empty check, so a date reported by the chart is stored through
        // select_date even when the chart has no data.
        medium_chart_temperature.addDateTimeChangeEventListener(object: DateTimeChangeListener() {
            override fun onDateTimeChanged(year: Int, month: Int, day: Int, hour: Int) {
                rainmeter_list!!.select_date(year, month, day, hour)
            }
        })

        // With no rainmeters there is nothing to select, so the page is returned with an
        // unconfigured chart.
        if(rainmeter_list!!.rainmeter_list.size == 0){
            return v;
        }

        val config = ChartDataManagerConfiguration()
        val r = rainmeter_list!!.get_selected_rainmeter()!!
        config.selectedRainmeter = r.get_id()
        config.selectedEntryInterval = rainmeter_list!!.selectedInterval
        config.selectedEntryType = entryType;
        config.selectedDateTime = rainmeter_list!!.getDatetime()
        config.runOnlyWithinDataBounds = true
        // True only for quarter-hour and hourly intervals, matching
        // ChartsFragment.updateTempChartMedium, so both paths configure the chart the same way.
        config.updateFirstLineOnly = rainmeter_list!!.selectedInterval == Entry_Interval.QUARTER_HOUR ||  rainmeter_list!!.selectedInterval == Entry_Interval.HOUR

        Log.i("ALL_THE_WAY_RIGHT", "START TEMP")

        // Later changes come through ChartsFragment, which reselects the data set on this chart's
        // data manager.
        medium_chart_temperature.setDataManager(rainmeter_list!!.db_e, config)


        return v
    }
}
