/*
 * Labels a chart x axis with day-month-year text from the datetime of the element at index
 * value.toInt() in the given list.
 */
package com.beltelin.weatherstation.ui.charts

import com.beltelin.weatherstation.data.dataElement
import com.beltelin.weatherstation.data.int_to_string_daymonthyear
import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.formatter.ValueFormatter

class WeekFormatter(private val list: List<dataElement>) : ValueFormatter() {
    override fun getAxisLabel(value: Float, axis: AxisBase?): String? {
        return int_to_string_daymonthyear(list.get(value.toInt()).datetime)
    }
}
