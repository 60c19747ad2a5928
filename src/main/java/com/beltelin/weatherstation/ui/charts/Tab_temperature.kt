/*
 * Builds the temperature chart tab: it reads the chosen display format and date from spinners,
 * maps the format to an Entry_Display interval and a step count, then refreshes the date spinners,
 * the low/high summary text and the line chart. createGraph is the entry point and calls the
 * others in that order. Data comes from the shared rainmeter_list, whose db_e is queried for
 * TEMPERATURE_LOW and TEMPERATURE_HIGH of the selected rainmeter. Dates pass between functions as
 * Long values in yyyyMMddHHmmss form, converted with int_to_calendar and calendar_to_int. The x
 * axis labels come from formatter classes that index the low-temperature element list by x value.
 */
package com.beltelin.weatherstation.ui.charts

import android.graphics.Color
import android.view.View
import android.widget.Spinner
import android.widget.TextView

import com.beltelin.weatherstation.R
import com.beltelin.weatherstation.rainmeter_list
import com.beltelin.weatherstation.data.Entry_Display
import com.beltelin.weatherstation.data.Entry_Type
import com.beltelin.weatherstation.data.calendar_to_int
import com.beltelin.weatherstation.data.int_to_calendar
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet

import java.util.Calendar

// Selected date packed as yyyyMMddHHmmss with a zero time part
fun getSelectedSpinDate(root: View) : Long {
    val spin_year = root.findViewById<Spinner>(R.id.spin_year)
    val spin_month = root.findViewById<Spinner>(R.id.spin_month)
    val spin_day = root.findViewById<Spinner>(R.id.spin_day)

    // The year text is parsed as Int and multiplied by the Long literal 10000000000, so the
    // product is Long and fills the leading digits; a non-numeric year label throws
    // NumberFormatException.
    val year : Long = (((spin_year.selectedItem.toString()).toInt()) * 10000000000).toLong()
    // Positions are zero-based, so +1 gives months 1 to 12; position 2 adds 3 * 100000000 =
    // 300000000, and the largest Int product, 1200000000, stays under Int.MAX_VALUE.
    val month : Long = ((spin_month.selectedItemPosition + 1) * 100000000).toLong()
    // The day position maps the same way, so position 14 adds 15 * 1000000 = 15000000, while
    // hours, minutes and seconds stay 00.
    val day : Long = ((spin_day.selectedItemPosition + 1) * 1000000).toLong()

    return year + month + day
}

fun getSelectedSpinFormat(root: View) : String {
    return root.findViewById<Spinner>(R.id.spin_format).selectedItem.toString()
}

/**
 * Number of time steps charted for each interval; intervals without a branch, such as DAILY and
 * MONTHLY, get 0.
 */
fun formatEntries(idx: Entry_Display) : Int {
    when(idx){
        Entry_Display.HOURS -> return 24
        Entry_Display._7DAYS -> return 6
        Entry_Display._31DAYS -> return 31
        Entry_Display.WEEKS -> return 52
        Entry_Display.MONTHS -> return  12
        Entry_Display.YEARLY -> return  4
        else -> return 0
    }
}

/**
 * The spinner text must match a label exactly; any other text, including a misspelt label, becomes
 * YEARLY.
 */
fun getDisplayType(format: String) : Entry_Display {
    when(format){
        "24 h" -> return Entry_Display.HOURS
        "7 Days" -> return Entry_Display._7DAYS
        "31 Days" -> return Entry_Display._31DAYS
        "Daily" -> return Entry_Display.DAILY
        "52 Weeks" -> return Entry_Display.WEEKS
        "12 Months" -> return Entry_Display.MONTHS
        "Monthly" -> return Entry_Display.MONTHLY
        else -> return Entry_Display.YEARLY
    }
}

/**
 * Passes three enable flags to updateDateSpinnerEnabled: HOURS, _7DAYS, _31DAYS and WEEKS pass all
 * true, MONTHS clears only the third, and DAILY, MONTHLY and the rest pass all false.
 */
fun updateDateTimeSpinners(root:View, idx:Entry_Display){
    when(idx){
        Entry_Display.HOURS -> updateDateSpinnerEnabled(root, true, true, true)
        Entry_Display._7DAYS -> updateDateSpinnerEnabled(root, true, true, true)
        Entry_Display._31DAYS -> updateDateSpinnerEnabled(root, true, true, true)
        Entry_Display.DAILY ->  updateDateSpinnerEnabled(root, false, false, false)
        Entry_Display.WEEKS -> updateDateSpinnerEnabled(root, true, true, true)
        Entry_Display.MONTHS -> updateDateSpinnerEnabled(root, true, true, false)
        Entry_Display.MONTHLY -> updateDateSpinnerEnabled(root, false, false, false)
        else -> updateDateSpinnerEnabled(root, false, false, false)
    }
}

fun createGraph(root: View, chartView: Int) {
    val format = getSelectedSpinFormat(root)
    // The date is read before updateDateTimeSpinners runs, so it reflects the current selections
    // even of spinners about to be disabled.
    val start_date = getSelectedSpinDate(root)


    var interval = getDisplayType(format)
    val entries = formatEntries(interval)

    // The pager page picks the data type: page 0 gives RAIN, page 2 HUMIDITY_HIGH, and any other
    // page TEMPERATURE_LOW.
    val scroll_Viewpager = root.findViewById<CustomViewPager>(R.id.view_pager_charts)
    var data_type = Entry_Type.TEMPERATURE_LOW
    if(scroll_Viewpager.currentItem==0) data_type = Entry_Type.RAIN
    if(scroll_Viewpager.currentItem==2) data_type = Entry_Type.HUMIDITY_HIGH

    // Spinners, summary text and chart are refreshed in this order, all from the same interval and
    // start_date.
    updateDateTimeSpinners(root, interval)
    updateTotalSummariesT(root, interval, start_date)
    createRandomGraph(root, start_date, entries, interval, chartView, data_type)
}

fun updateTotalSummariesT(root:View, interval:Entry_Display, startDate : Long) {
    updateTotalSum_TempH(root, interval, startDate)

}
fun updateTotalSum_TempH(root:View, interval:Entry_Display, startDate : Long) {

    // The packed date goes through a Calendar so the start can be aligned to the beginning of the
    // interval before the database is queried.
    val datetime = int_to_calendar(startDate).time
    val adjust_calendar = Calendar.getInstance()
    adjust_calendar.clear()
    adjust_calendar.time = datetime

    // Steps back one day at a time to the previous Sunday, at most six steps; a Wednesday moves
    // back three days and a Sunday stays.
    if(interval==Entry_Display.WEEKS) {
        while (adjust_calendar.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY) {
            adjust_calendar.add(Calendar.DAY_OF_MONTH, -1)
        }
    }
    // Month-based intervals start on day 1 of the chosen month.
    if(interval==Entry_Display.MONTHS||interval==Entry_Display.MONTHLY) {
        adjust_calendar.set(Calendar.DAY_OF_MONTH, 1)
    }
    // Yearly totals start on January 1 of the chosen year.
    if(interval==Entry_Display.YEARLY) {
        adjust_calendar.set(Calendar.DAY_OF_MONTH, 1)
        adjust_calendar.set(Calendar.MONTH, Calendar.JANUARY)
    }
    val adjust_to_startdate = calendar_to_int(adjust_calendar)


    // rainmeter_list and its selected rainmeter must be non-null here, or the !! operators throw
    // NullPointerException.
    val db_e = rainmeter_list!!.db_e
    val sum_total_Low = db_e.select(
            rainmeter_list!!.get_selected_rainmeter()!!.get_id(),
            Entry_Type.TEMPERATURE_LOW,
            db_e.display_interval_date_interval(interval),
            adjust_to_startdate
    )

    var Tvalue_total_L : Int = 0
    // Only the first row's value column is read, as Int; an empty cursor leaves 0, and a missing
    // column makes getColumnIndexOrThrow throw IllegalArgumentException.
    if(sum_total_Low.count > 0) {
        sum_total_Low.moveToNext()
        Tvalue_total_L = sum_total_Low.getInt(sum_total_Low.getColumnIndexOrThrow("value"))
    }

    val sum_total_High = db_e.select(
            rainmeter_list!!.get_selected_rainmeter()!!.get_id(),
            Entry_Type.TEMPERATURE_HIGH,
            db_e.display_interval_date_interval(interval),
            adjust_to_startdate
    )

    var Tvalue_total_H : Int = 0
    if(sum_total_High.count > 0) {
        sum_total_High.moveToNext()
        Tvalue_total_H = sum_total_High.getInt(sum_total_High.getColumnIndexOrThrow("value"))
    }

    val total_value_temp_l = root.findViewById<TextView>(R.id.total_value_temp_l)
    // Shown as low/high, for example 12/25, in the same red that createRandomGraph uses for the
    // high line.
    total_value_temp_l.text = Tvalue_total_L.toString() + "/" + Tvalue_total_H.toString()

    total_value_temp_l.setTextColor(
            Color.rgb(
                    245,
                    66,
                    66
            )
    )



}

/**
 * Draws low and high temperature lines for the selected rainmeter, and returns without touching
 * the chart when the list holds no rainmeters.
 */
fun createRandomGraph(root: View, startDate : Long, timeEntries: Int, interval: Entry_Display, chartView: Int, displayed: Entry_Type) {
    if(rainmeter_list!!.rainmeter_list.size==0) {
        return
    }
    val db_e = rainmeter_list!!.db_e

    // findViewById may return null, so each later chart call uses a safe call and does nothing
    // when the view is missing.
    val chart1: LineChart? = root.findViewById(chartView)

    // Unlike the summary, this start date is not aligned to a week, month or year start before it
    // goes to select_and_fill.
    val datetime = int_to_calendar(startDate)
    var adjust_to_startdate = calendar_to_int(datetime)


    // select_and_fill returns one element per interval step, and dataElement_to_Entry turns each
    // list into chart entries; the low list also sets label count and axis labels.
    val list_dataElements_temp_low = db_e.select_and_fill(
            rainmeter_list!!.get_selected_rainmeter()!!.get_id(),
            Entry_Type.TEMPERATURE_LOW,
            interval,
            adjust_to_startdate
    )

    val list_dataElements_temp_high = db_e.select_and_fill(
            rainmeter_list!!.get_selected_rainmeter()!!.get_id(),
            Entry_Type.TEMPERATURE_HIGH,
            interval,
            adjust_to_startdate
    )

    val list_temperatures_low = db_e.dataElement_to_Entry(list_dataElements_temp_low)
    val list_temperatures_high = db_e.dataElement_to_Entry(list_dataElements_temp_high)


    var ii_count=0

    for (i in 0..list_dataElements_temp_low.size-1){

        if(list_dataElements_temp_low.get(i).value!=0){
            ii_count++

            val idx = list_dataElements_temp_low.get(i).value
        }

    }


    for (i in 0..list_dataElements_temp_high.size-1){

        if(list_dataElements_temp_high.get(i).value!=0){
            val idx = list_dataElements_temp_high.get(i).value
        }

    }


    val red = Color.rgb(
            245,
            66,
            66
    )
    val blue = Color.rgb(
            66,
            173,
            245
    )
    // The low line is blue and the high line red, both with line width 4.
    val data_point_set_low = LineDataSet(list_temperatures_low, "Low Temperature (\u00baC)")
    data_point_set_low.setColor(blue, 255)
    data_point_set_low.circleColor = blue


    data_point_set_low.lineWidth = 4F

    val data_point_set_high = LineDataSet(list_temperatures_high, "High")
    data_point_set_high.setColor(red, 255)
    data_point_set_high.circleColor = red
    data_point_set_high.lineWidth = 4F


    // LineData keeps this order, with the high set first.
    var dataSets = arrayOf<ILineDataSet>(
            data_point_set_high,
            data_point_set_low
    )
    val data = LineData(*dataSets)

    // Clearing drops the previous data; for HOURS no new data is set, so the chart stays empty.
    chart1?.clear()


    if(interval!=Entry_Display.HOURS) chart1?.data = data


    chart1?.description?.text = ""
    chart1?.setScaleEnabled(false)


    chart1?.axisLeft?.setDrawLabels(true)
    chart1?.axisLeft?.setDrawAxisLine(true)
    chart1?.axisLeft?.setDrawGridLines(true)
    chart1?.axisLeft?.setDrawZeroLine(true)

    chart1?.axisRight?.setDrawLabels(false)
    chart1?.axisRight?.setDrawAxisLine(false)
    chart1?.axisRight?.setDrawGridLines(false)
    chart1?.axisRight?.setDrawZeroLine(false)


    chart1?.xAxis?.position = XAxis.XAxisPosition.BOTTOM
    // One label fewer than low-list elements, so 12 elements request 11 labels.
    chart1?.xAxis?.setLabelCount(list_dataElements_temp_low.size-1)

    val chart_date = Calendar.getInstance()
    chart_date.time = datetime.time

    when (interval){
        Entry_Display.HOURS ->  {
            chart_date.add(Calendar.HOUR_OF_DAY, (timeEntries*-1))
        }
        Entry_Display._7DAYS -> {
            chart_date.add(Calendar.DAY_OF_YEAR, (timeEntries*-1))
        }
        Entry_Display.WEEKS -> {
            chart_date.add(Calendar.WEEK_OF_YEAR, (timeEntries*-1))
        }
        Entry_Display.MONTHS -> {
            chart_date.add(Calendar.MONTH, (timeEntries*-1))

        }
        else -> {
            chart_date.add(Calendar.YEAR, (timeEntries*-1))
        }
    }
    when (interval){
        Entry_Display.HOURS ->  {
            chart_date.add(Calendar.DAY_OF_YEAR, 1)
        }
        Entry_Display._7DAYS -> {
            chart_date.add(Calendar.DAY_OF_YEAR, 1)
        }
        Entry_Display.WEEKS -> {
            chart_date.add(Calendar.WEEK_OF_YEAR, 1)
        }
        Entry_Display.MONTHS -> {
        }
        else -> {
            chart_date.add(Calendar.YEAR, 1)
        }
    }


    // Point values use HourFormatter on the low list; the safe call skips this when the chart
    // holds no data.
    chart1?.lineData?.setValueFormatter(HourFormatter(list_dataElements_temp_low))

    // Each formatter turns an x index into a date label from the low list; _31DAYS, DAILY, MONTHLY
    // and any other interval use DayFormatter.
    when (interval){
        Entry_Display.HOURS -> {
            chart1?.xAxis?.valueFormatter = HourFormatter(list_dataElements_temp_low)
        }
        Entry_Display._7DAYS -> {
            chart1?.xAxis?.valueFormatter = DayFormatter(list_dataElements_temp_low)
        }
        Entry_Display.WEEKS -> {
            chart1?.xAxis?.valueFormatter = WeekFormatter(list_dataElements_temp_low)
        }
        Entry_Display.MONTHS -> {
            chart1?.xAxis?.valueFormatter = MonthFormatter(list_dataElements_temp_low)
        }
        Entry_Display.YEARLY -> {
            chart1?.xAxis?.valueFormatter = YearFormatter(list_dataElements_temp_low)
            // Granularity 1 keeps yearly labels on whole indices, so each label maps to one list
            // element.
            chart1?.xAxis?.granularity = 1f
        }
        else ->{
            chart1?.xAxis?.valueFormatter = DayFormatter(list_dataElements_temp_low)
        }
    }


    // Axis labels are turned vertical and legend entries spaced 20 apart.
    chart1?.xAxis?.labelRotationAngle = 90f
    chart1?.legend?.xEntrySpace = 20f

}
