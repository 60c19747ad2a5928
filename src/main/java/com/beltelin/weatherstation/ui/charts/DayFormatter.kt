/*
 * Turns x-axis values into day/month labels by reading the value as an index into the list and
 * formatting that element's datetime.
 */
package com.beltelin.weatherstation.ui.charts

import com.beltelin.weatherstation.data.dataElement
import com.beltelin.weatherstation.data.int_to_string_daymonth
import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.formatter.ValueFormatter

class DayFormatter(private val list: List<dataElement>) : ValueFormatter() {
    override fun getAxisLabel(value: Float, axis: AxisBase?): String {
        // toInt truncates the value, so 2.7 labels element 2; values outside the list format
        // datetime 0.
        return if (value >= 0 && value < list.size) {
            int_to_string_daymonth(list[value.toInt()].datetime)
        } else {
            int_to_string_daymonth(0)
        }
    }
}
