/*
 * Formats values for hourly charts: bar and point labels show y rounded to a whole number with the
 * pattern ##0, and axis labels turn an x index into the hour of that list element's datetime.
 */
package com.beltelin.weatherstation.ui.charts

import com.beltelin.weatherstation.data.dataElement
import com.beltelin.weatherstation.data.int_to_string_hour
import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.formatter.ValueFormatter
import java.text.DecimalFormat

class HourFormatter(private val list: List<dataElement>) : ValueFormatter() {
    private val format = DecimalFormat("##0")
    override fun getBarLabel(barEntry: BarEntry?): String {
        return format.format(barEntry?.y)
    }

    override fun getPointLabel(entry: Entry?): String {
        return format.format(entry?.y)
    }

    override fun getAxisLabel(value: Float, axis: AxisBase?): String {
        // The float is truncated to an index, as in DayFormatter, and values outside the list
        // format datetime 0.
        return if (value >= 0 && value < list.size) {
            int_to_string_hour(list[value.toInt()].datetime)
        } else {
            int_to_string_hour(0)
        }
    }
}
