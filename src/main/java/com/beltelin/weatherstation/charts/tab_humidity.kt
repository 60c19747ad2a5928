/*
 * Shows the humidity chart page. It inflates the layout and routes dates reported by the chart
 * into the shared rainmeter_list. When at least one rainmeter exists, it also gives the chart a
 * data manager configured from the current shared selection.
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
class tab_humidity : Fragment() {

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val entryType = Entry_Type.HUMIDITY_HIGH
        // Inflate the layout for this fragment
        val v = inflater.inflate(R.layout.fragment_tab_humidity, container, false)
        val medium_chart_humidity = v.findViewById<MediumLineChart>(R.id.medium_chart_humidity)
        // Registered before the empty check, so a date reported by the chart is stored through
        // select_date even when no data manager is attached.
        medium_chart_humidity.addDateTimeChangeEventListener(object: DateTimeChangeListener() {
            override fun onDateTimeChanged(year: Int, month: Int, day: Int, hour: Int) {
                rainmeter_list!!.select_date(year, month, day, hour)
            }
        })

        // With no rainmeters there is no selected one to read, so the chart is returned without a
        // data manager.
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
        // True only for quarter-hour and hourly intervals. Any other interval leaves it false, and
        // this matches ChartsFragment.updateHumidChartMedium.
        config.updateFirstLineOnly = rainmeter_list!!.selectedInterval == Entry_Interval.QUARTER_HOUR ||  rainmeter_list!!.selectedInterval == Entry_Interval.HOUR

        Log.i("ALL_THE_WAY_RIGHT", "START HUMID")

        // The configuration is complete at this point. The chart receives it together with the
        // shared db_e.
        medium_chart_humidity.setDataManager(rainmeter_list!!.db_e, config)
        return v
    }

}
