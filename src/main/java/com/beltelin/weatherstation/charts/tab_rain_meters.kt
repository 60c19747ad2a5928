/*
 * Shows the rainfall bar chart page. It inflates the layout and routes dates reported by the chart
 * into the shared rainmeter_list. When at least one rainmeter exists, it configures the chart's
 * data manager from the shared selection with the RAIN entry type.
 */
package com.beltelin.weatherstation.charts

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.beltelin.weatherstation.R
import com.beltelin.weatherstation.charts.views.MediumBarChart
import com.beltelin.weatherstation.data.Entry_Type
import com.beltelin.weatherstation.data.rainmeter_list
import com.beltelin.weatherstation.events.DateTimeChangeListener

/**
 * A simple [Fragment] subclass.
 */
class tab_rain_meters : Fragment() {



    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // RAIN selects the rainfall series. The other tabs differ mainly in this entry type and in
        // their chart view class.
        val entryType: Entry_Type = Entry_Type.RAIN

        // Inflate the layout for this fragment
        val v: View = inflater.inflate(R.layout.fragment_tab_rain_meters, container, false)

        val medium_chart_rainfall = v.findViewById<MediumBarChart>(R.id.medium_chart_rainfall)

        // Registered before the empty check, so chart date reports reach select_date even with no
        // data loaded.
        medium_chart_rainfall.addDateTimeChangeEventListener(object: DateTimeChangeListener() {
            override fun onDateTimeChanged(year: Int, month: Int, day: Int, hour: Int) {
                rainmeter_list!!.select_date(year, month, day, hour)
            }
        })

        // An empty list has no selected rainmeter to read, so the chart is returned without a data
        // manager.
        if(rainmeter_list!!.rainmeter_list.size == 0){
            return v;
        }

        // updateFirstLineOnly is left at its configuration default here.
        val config = ChartDataManagerConfiguration()
        val r = rainmeter_list!!.get_selected_rainmeter()!!
        config.selectedRainmeter = r.get_id()
        config.selectedEntryInterval = rainmeter_list!!.selectedInterval
        config.selectedEntryType = entryType;
        config.selectedDateTime = rainmeter_list!!.getDatetime()
        // Drags stay within the stored readings, as on the other tabs.
        config.runOnlyWithinDataBounds = true

        Log.i("ALL_THE_WAY_RIGHT", "START RAIN")

        // The chart receives the shared db_e together with this configuration, built from the
        // selection at creation time.
        medium_chart_rainfall.setDataManager(rainmeter_list!!.db_e, config)




        return v;
    }
}
