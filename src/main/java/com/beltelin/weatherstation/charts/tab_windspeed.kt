/*
 * Shows the wind chart page. It inflates the layout, sends dates reported by the chart to the
 * shared rainmeter_list, and sets a fixed top axis space. When at least one rainmeter exists, it
 * configures the chart's data manager from the shared selection with the WIND_SPEED entry type.
 */
package com.beltelin.weatherstation.charts

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.beltelin.weatherstation.R
import com.beltelin.weatherstation.charts.views.MediumVectorChart
import com.beltelin.weatherstation.data.Entry_Type
import com.beltelin.weatherstation.data.rainmeter_list
import com.beltelin.weatherstation.events.DateTimeChangeListener

/**
 * A simple [Fragment] subclass.
 */
class tab_windspeed : Fragment() {

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val entryType = Entry_Type.WIND_SPEED

        // Inflate the layout for this fragment
        val v = inflater.inflate(R.layout.fragment_tab_windspeed, container, false)
        val medium_chart_wind = v.findViewById<MediumVectorChart>(R.id.medium_chart_wind)
        // Attached before the empty check, so chart date reports reach select_date even when no
        // data manager is set.
        medium_chart_wind.addDateTimeChangeEventListener(object: DateTimeChangeListener() {
            override fun onDateTimeChanged(year: Int, month: Int, day: Int, hour: Int) {
                rainmeter_list!!.select_date(year, month, day, hour)
            }
        })

        // Applied before the empty check, so this axis setting holds even when no data manager is
        // attached.
        medium_chart_wind.TOP_AXIS_SPACE = 90;

        // Without rainmeters there is no selected one to read, so the chart is returned without
        // data.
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
        // Unlike temperature and humidity, wind sets this flag for every interval, not only
        // quarter-hour and hourly ones.
        config.updateFirstLineOnly = true

        Log.i("ALL_THE_WAY_RIGHT", "START WIND")

        medium_chart_wind.setDataManager(rainmeter_list!!.db_e, config)
        return v
    }
}
