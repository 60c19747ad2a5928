/*
 * Labels a chart x axis with the year of the element at index value.toInt(), using
 * int_to_string_year(0) when value falls outside the list.
 */
package com.beltelin.weatherstation.ui.charts

import com.beltelin.weatherstation.data.dataElement
import com.beltelin.weatherstation.data.int_to_string_year
import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.formatter.ValueFormatter

class YearFormatter(private val list: List<dataElement>) : ValueFormatter() {
    override fun getAxisLabel(value: Float, axis: AxisBase?): String? {
        // Fractional values are truncated, so 2.5 reads index 2.
        return if(value>=0&&value<list.size) int_to_string_year(list.get(value.toInt()).datetime)
        else int_to_string_year(0)
    }
}
