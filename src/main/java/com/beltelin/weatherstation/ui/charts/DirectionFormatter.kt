/*
 * Builds labels for wind charts: a bar label shows the whole-number y value plus a compass point
 * taken from the entry's data in degrees, and a point label shows y followed by the data as text.
 */
package com.beltelin.weatherstation.ui.charts

import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.formatter.ValueFormatter
import java.text.DecimalFormat

class DirectionFormatter : ValueFormatter() {
    private val format = DecimalFormat("##0")
    override fun getBarLabel(barEntry: BarEntry?): String {
        val value = barEntry?.y
        var dir = "-"
        if (value!! > 0f) {
            // The data is parsed as an integer from its string form, and missing data counts as 0
            // degrees.
            val deg = Integer.parseInt((barEntry?.data ?: 0).toString()).toDouble()
            // Each sector spans 45 degrees around its point, so 100 falls in 67.5 to 112.5 and
            // gives "E"; values of 337.5 and above, below 22.5 or negative give "N".
            dir = if (deg >= 22.5 && deg < 67.5) {
                "NE"
            } else if (deg >= 67.5 && deg < 112.5) {
                "E"
            } else if (deg >= 112.5 && deg < 157.5) {
                "SE"
            } else if (deg >= 157.5 && deg < 202.5) {
                "S"
            } else if (deg >= 202.5 && deg < 247.5) {
                "SW"
            } else if (deg >= 247.5 && deg < 292.5) {
                "W"
            } else if (deg >= 292.5 && deg < 337.5) {
                "NW"
            } else {
                "N"
            }
        }
        return format.format(barEntry?.y).toString() + " (" + dir + ")"
    }

    override fun getPointLabel(entry: Entry?): String {
        return format.format(entry?.y).toString() + " " + entry?.data.toString()
    }
}
