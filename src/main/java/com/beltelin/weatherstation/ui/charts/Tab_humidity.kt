/*
 * Builds a bar chart and the total labels on the charts screen for the selected rainmeter, driven
 * by the date and format spinners. createBarGraph reads the spinners and the view pager's current
 * tab, and turns the chosen format string into an Entry_Display and a yyyy/MM/dd start date. It
 * then calls updateTotalSummaries, createRandomBarGraph and updateDateSpinnerEnabled in that
 * order. Each updateTotalSum_ function parses that date, asks the shared rainmeter_list!!.db_e for
 * one summed value and writes it into a coloured TextView. createRandomBarGraph fills and styles
 * one BarChart chosen by type, and the formatter classes turn axis positions into date labels and
 * wind values into compass points.
 */
package com.beltelin.weatherstation.ui.charts

import android.graphics.Color
import android.view.View
import android.widget.Spinner
import android.widget.TextView
import com.beltelin.weatherstation.R
import com.beltelin.weatherstation.RainmetersList
import com.beltelin.weatherstation.data.Entry_Display
import com.beltelin.weatherstation.data.Entry_Type
import com.beltelin.weatherstation.data.calendar_to_int
import com.beltelin.weatherstation.data.table_rainmeters_data_manage
import com.beltelin.weatherstation.rainmeter_list
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.formatter.DefaultValueFormatter
import com.github.mikephil.charting.formatter.ValueFormatter
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Random

/**
 * Needs rainmeter_list and its selected rainmeter to be non-null, since the summary functions
 * dereference both with !!. The type argument decides which chart is drawn, while displayed only
 * follows the tab.
 */
fun createBarGraph(root: View, type: Entry_Type)
{
    val spin_format = root.findViewById<Spinner>(R.id.spin_format)
    val spin_year = root.findViewById<Spinner>(R.id.spin_year)
    val spin_month = root.findViewById<Spinner>(R.id.spin_month)
    val spin_day = root.findViewById<Spinner>(R.id.spin_day)
    val tab = root.findViewById<CustomViewPager>(R.id.view_pager_charts)

    // Tab index 0 maps to RAIN, 2 to HUMIDITY_HIGH and 3 to WIND_SPEED, and any other index, such
    // as 1, keeps TEMPERATURE_LOW.
    var displayed = Entry_Type.TEMPERATURE_LOW
    if(tab.currentItem == 0) {
       displayed = Entry_Type.RAIN
    }
    if(tab.currentItem == 2) {
        displayed = Entry_Type.HUMIDITY_HIGH
    }
    if(tab.currentItem == 3) {
        displayed = Entry_Type.WIND_SPEED
    }

    val two = DecimalFormat("00")
    // Spinner positions are 0-based, so month position 2 becomes "03" and day position 4 becomes
    // "05", giving year/03/05. The string must follow the yyyy/MM/dd pattern that every callee
    // parses.
    var date = spin_year.selectedItem.toString() + "/" + two.format(spin_month.selectedItemPosition + 1) + "/" + two.format(spin_day.selectedItemPosition+1)
    // The selected item is compared with fixed strings, so the spinner entries must match them
    // exactly. Any unmatched item, not only a yearly one, falls through to the last branch.
    if(spin_format.selectedItem == "24 h")
    {
        updateTotalSummaries(root, Entry_Display.HOURS, date)
        createRandomBarGraph(root, date,24, Entry_Display.HOURS, type, displayed)
        updateDateSpinnerEnabled(root,enable_year = true, enable_month = true, enable_day = true)
    }
    else if(spin_format.selectedItem == "7 Days")
    {
        updateTotalSummaries(root, Entry_Display._7DAYS, date)
        createRandomBarGraph(root, date,6, Entry_Display._7DAYS, type, displayed)
        updateDateSpinnerEnabled(root,enable_year = true, enable_month = true, enable_day = true)
    }
    else if(spin_format.selectedItem == "31 Days")
    {
        updateTotalSummaries(root, Entry_Display._31DAYS, date)
        createRandomBarGraph(root, date,30, Entry_Display._31DAYS, type, displayed)
        updateDateSpinnerEnabled(root,enable_year = true, enable_month = true, enable_day = true)
    }
    else if(spin_format.selectedItem == "Daily")
    {
        updateTotalSummaries(root, Entry_Display.DAILY, date)
        createRandomBarGraph(root, date,30, Entry_Display.DAILY, type, displayed)
        // Daily disables only the day spinner, but the date still uses whatever day position was
        // selected before.
        updateDateSpinnerEnabled(root,enable_year = true, enable_month = true, enable_day = false)
    }
    else if(spin_format.selectedItem == "52 Weeks")
    {
        updateTotalSummaries(root, Entry_Display.WEEKS, date)
        createRandomBarGraph(root,date ,51, Entry_Display.WEEKS, type, displayed)
        updateDateSpinnerEnabled(root,enable_year = true, enable_month = true, enable_day = true)
    }
    else if(spin_format.selectedItem == "12 Months")
    {
        // Pins the day to 01, so the view starts on the first of the selected month whatever the
        // day spinner shows.
        date = spin_year.selectedItem.toString() + "/" + two.format(spin_month.selectedItemPosition + 1) + "/" + two.format(1.toLong())
        updateTotalSummaries(root, Entry_Display.MONTHS, date)
        createRandomBarGraph(root, date,11, Entry_Display.MONTHS, type, displayed)
        updateDateSpinnerEnabled(root,enable_year = true, enable_month = true, enable_day = false)
    }
    else if(spin_format.selectedItem == "Monthly")
    {
        date = spin_year.selectedItem.toString() + "/" + two.format(spin_month.selectedItemPosition + 1) + "/" + two.format(1.toLong())
        updateTotalSummaries(root, Entry_Display.MONTHLY, date)
        createRandomBarGraph(root, date,11, Entry_Display.MONTHLY, type, displayed)
        // Only the year spinner stays enabled here, yet the date still reads the month spinner's
        // current position.
        updateDateSpinnerEnabled(root,enable_year = true, enable_month = false, enable_day = false)
    }
    else {
        // The yearly view starts on 1 January of the selected year and disables all three
        // spinners. Its entry count comes from element 2 of the database's year range.
        date = spin_year.selectedItem.toString() + "/" + two.format(1.toLong()) + "/" + two.format(1.toLong())
        updateTotalSummaries(root, Entry_Display.YEARLY, date)
        createRandomBarGraph(root, date,rainmeter_list!!.db_e.get_year_range()[2], Entry_Display.YEARLY, type, displayed)
        updateDateSpinnerEnabled(root,enable_year = false, enable_month = false, enable_day = false)
    }
}
/**
 * Refreshes the rain, humidity and wind labels for the same interval and start date, and all three
 * run on every call, whichever chart is shown.
 */
fun updateTotalSummaries(root:View, interval: Entry_Display, startDate: String)
{
    updateTotalSum_Rain(root, interval, startDate, Entry_Type.RAIN)
    updateTotalSum_Humid(root, interval, startDate, Entry_Type.HUMIDITY_HIGH)
    updateTotalSum_Wind(root, interval, startDate, Entry_Type.WIND_SPEED)
}

fun updateTotalSum_Rain(root:View, interval: Entry_Display, startDate: String, type: Entry_Type)
{

    // SimpleDateFormat.parse throws ParseException when startDate cannot be parsed with this
    // pattern.
    val formatter = SimpleDateFormat("yyyy/MM/dd")
    var date = formatter.parse(startDate) as Date
    val calender = Calendar.getInstance()
    calender.clear()
    calender.time = date

    // For weekly totals the date steps back one day at a time to the previous Sunday. A Wednesday
    // moves back 3 days, and a Sunday stays put.
    if(interval == Entry_Display.WEEKS)
        while(calender.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY){calender.add(Calendar.DAY_OF_MONTH,-1)}

    val date_end = calendar_to_int(calender)

    val db_e = rainmeter_list!!.db_e
    // Queries by the selected rainmeter's id, the type, the span db_e derives for the interval,
    // and the integer form of the date. The result is read as a single row.
    val cursor = db_e.select(rainmeter_list!!.get_selected_rainmeter()!!.get_id(), type, db_e.display_interval_date_interval(interval),date_end)
    var total_summary = 0

    // An empty cursor leaves the total at 0. Only the first row's value column is read, and getInt
    // returns it as an Int.
    if(cursor.count > 0){
        cursor.moveToNext()
        total_summary = cursor.getInt( cursor.getColumnIndexOrThrow("value"))
    }

    val total_summary_label = root.findViewById<TextView>(R.id.total_value_rain)
    total_summary_label.text = total_summary.toString()

    val color = Color.rgb(3,86,252) // Blue-ish
    total_summary_label.setTextColor(color)
}
/**
 * Runs the same steps as updateTotalSum_Rain with the caller's type. The result lands in the
 * total_value_rain label in the rain colour.
 */
fun updateTotalSum_Temp(root:View, interval: Entry_Display, startDate: String, type: Entry_Type)
{

    val formatter = SimpleDateFormat("yyyy/MM/dd")
    var date = formatter.parse(startDate) as Date
    val calender = Calendar.getInstance()
    calender.clear()
    calender.time = date

    if(interval == Entry_Display.WEEKS)
        while(calender.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY){calender.add(Calendar.DAY_OF_MONTH,-1)}

    val date_end = calendar_to_int(calender)

    val db_e = rainmeter_list!!.db_e
    val cursor = db_e.select(rainmeter_list!!.get_selected_rainmeter()!!.get_id(), type, db_e.display_interval_date_interval(interval),date_end)
    var total_summary = 0

    if(cursor.count > 0){
        cursor.moveToNext()
        total_summary = cursor.getInt( cursor.getColumnIndexOrThrow("value"))
    }

    val total_summary_label = root.findViewById<TextView>(R.id.total_value_rain)
    total_summary_label.text = total_summary.toString()

    val color = Color.rgb(3,86,252) // Blue-ish
    total_summary_label.setTextColor(color)
}
/**
 * Runs the same query steps as the rain total. The result goes to total_value_humid in the orange
 * that the humidity chart also uses.
 */
fun updateTotalSum_Humid(root:View, interval: Entry_Display, startDate: String, type: Entry_Type)
{

    val formatter = SimpleDateFormat("yyyy/MM/dd")
    var date = formatter.parse(startDate) as Date
    val calender = Calendar.getInstance()
    calender.clear()
    calender.time = date

    if(interval == Entry_Display.WEEKS)
        while(calender.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY){calender.add(Calendar.DAY_OF_MONTH,-1)}

    val date_end = calendar_to_int(calender)

    val db_e = rainmeter_list!!.db_e
    val cursor = db_e.select(rainmeter_list!!.get_selected_rainmeter()!!.get_id(), type, db_e.display_interval_date_interval(interval),date_end)
    var total_summary = 0

    if(cursor.count > 0){
        cursor.moveToNext()
        total_summary = cursor.getInt(cursor.getColumnIndexOrThrow("value"))
    }

    val total_summary_label = root.findViewById<TextView>(R.id.total_value_humid)
    total_summary_label.text = total_summary.toString()

    val color = Color.rgb(227,176,23) // Orange-ish
    total_summary_label.setTextColor(color)
}
/**
 * Runs the same query steps again. The result goes to total_value_windspeed in the grey that the
 * wind chart also uses.
 */
fun updateTotalSum_Wind(root:View, interval: Entry_Display, startDate: String, type: Entry_Type)
{

    val formatter = SimpleDateFormat("yyyy/MM/dd")
    val date = formatter.parse(startDate) as Date
    val calender = Calendar.getInstance()
    calender.clear()
    calender.time = date

    if(interval == Entry_Display.WEEKS)
        while(calender.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY){calender.add(Calendar.DAY_OF_MONTH,-1)}

    val date_end = calendar_to_int(calender)

    val db_e = rainmeter_list!!.db_e
    val cursor = db_e.select(rainmeter_list!!.get_selected_rainmeter()!!.get_id(), type, db_e.display_interval_date_interval(interval),date_end)
    var total_summary = 0

    if(cursor.count > 0){
        cursor.moveToNext()
        total_summary = cursor.getInt(cursor.getColumnIndexOrThrow("value"))
    }

    val total_summary_label = root.findViewById<TextView>(R.id.total_value_windspeed)
    total_summary_label.text = total_summary.toString()

    val color = Color.rgb(200,200,200) // Gray-ish
    total_summary_label.setTextColor(color)

}

/**
 * Returns without touching any view when rainmeter_list holds no rainmeters. Otherwise it needs a
 * selected rainmeter for the !! calls below.
 */
fun createRandomBarGraph(root: View, startDate:String, timeEntries:Int, interval: Entry_Display, type: Entry_Type, displayed: Entry_Type) {
    val rand = Random()
    if(rainmeter_list!!.rainmeter_list.size == 0)
        return

    // Rain is the default, so any type other than humidity or wind, such as a temperature type,
    // draws into the rain chart with the rain colour and legend text.
    var bar_id = R.id.chart_rain_meter
    var total_id = R.id.total_value_rain // Initialize at Rainfall, in case it escapes our ifchecks
    var color = Color.rgb(3, 86, 252) // blue-ish
    var text = "Rain (mm)"
    if (type == Entry_Type.HUMIDITY_HIGH) {
        bar_id = R.id.chart_humidity
        color = Color.rgb(227, 176, 23) // orange-ish
        total_id = R.id.total_value_humid
        text = "Humidity (%)"
    }
    else if (type == Entry_Type.WIND_SPEED) {
        bar_id = R.id.chart_windspeed
        color = Color.rgb(200, 200, 200)
        total_id = R.id.total_value_windspeed
        text = "Wind speed (km/h)"
    }

        // fetch the chart and its summary label
        val bar_graph = root.findViewById<BarChart>(bar_id)
        val total_summary_label: TextView = root.findViewById(total_id)

    val db_e = rainmeter_list!!.db_e
    val formatter = SimpleDateFormat("yyyy/MM/dd")
    var date = formatter.parse(startDate) as Date
    var calender = Calendar.getInstance()
    calender.clear()
    calender.time = date
    var date_start = calendar_to_int(calender)

    // Select the summary_value
    var cursor = db_e.select(rainmeter_list!!.get_selected_rainmeter()!!.get_id(), type, db_e.display_interval_date_interval(interval),date_start)
    var total_summary = 0;
    if(cursor.count > 0) {
        cursor.moveToNext()
        total_summary = cursor.getInt(cursor.getColumnIndexOrThrow("value"))
    }

    // select and list all entries
    var list = db_e.select_and_fill(rainmeter_list!!.get_selected_rainmeter()!!.get_id(), type, interval, date_start)
    var entries: MutableList<BarEntry> = db_e.dataElement_to_BarEntry(list,interval)
    val dataset = BarDataSet(entries, text)

    // style the bar_graph
    dataset.setColor(color, 255)

    ///////////////////////////////////////////////////////////////
    ///               Fill the bar graph with the dataset       ///
    ///////////////////////////////////////////////////////////////

    val data = BarData(dataset)
    // Clearing first removes the previous data. For hourly humidity the chart then stays empty,
    // because the new data is not assigned.
    bar_graph?.clear()
    if(interval != Entry_Display.HOURS || type != Entry_Type.HUMIDITY_HIGH) {
        bar_graph?.data = data
    }

    ///////////////////////////////////////////////////////////////
    ///               Style the Bar_graph                       ///
    ///////////////////////////////////////////////////////////////

    // hide the description and prohibit zooming.
    bar_graph?.description?.text = ""
    // Turns off scaling on both axes, so the user cannot pinch-zoom the chart.
    bar_graph?.setScaleEnabled(false)
    val yAxisL = bar_graph?.axisLeft
    yAxisL?.setDrawLabels(true)
    yAxisL?.setDrawAxisLine(true)
    yAxisL?.setDrawGridLines(true)
    yAxisL?.setDrawZeroLine(true)
    // The left axis starts at 0, so every bar is measured from zero and not from the smallest
    // value.
    yAxisL?.axisMinimum = 0.toFloat()
    val yAxisR = bar_graph?.axisRight
    // The right axis draws only its line, with no labels or grid, which frames the chart without
    // repeating the left-axis values.
    yAxisR?.setDrawLabels(false)
    yAxisR?.setDrawAxisLine(true)
    yAxisR?.setDrawGridLines(false)
    yAxisR?.setDrawZeroLine(false)
    val xAxis = bar_graph?.xAxis
    xAxis?.position = XAxis.XAxisPosition.BOTTOM
    // Asks for one label per list entry, so 24 hourly entries request 24 labels.
    xAxis?.labelCount = list.size

    var calendar_max = Calendar.getInstance()
    calendar_max.time = calender.time
    var interv_neg = timeEntries*-1
    if(interval == Entry_Display.HOURS) {
        calendar_max.add(Calendar.HOUR_OF_DAY, interv_neg)
    }
    else if(interval == Entry_Display._7DAYS) {
        calendar_max.add(Calendar.DAY_OF_YEAR, interv_neg)
    }
    else if(interval == Entry_Display.WEEKS) {
        calendar_max.add(Calendar.WEEK_OF_YEAR,interv_neg)
    }
    else if(interval == Entry_Display.MONTHS) {
        calendar_max.add(Calendar.MONTH, interv_neg)
    }
    else {
        calendar_max.add(Calendar.YEAR,interv_neg)
    }

    if(interval == Entry_Display.HOURS) {
        calendar_max.add(Calendar.DAY_OF_YEAR, 1)
    }
    else if(interval == Entry_Display._7DAYS) {
        calendar_max.add(Calendar.DAY_OF_YEAR, 1)
    }
    else if(interval == Entry_Display.WEEKS) {
        calendar_max.add(Calendar.WEEK_OF_YEAR,1)
    }
    else if(interval == Entry_Display.MONTHS) {
    }
    else
        calendar_max.add(Calendar.YEAR,1)



    if(type == Entry_Type.WIND_SPEED)
        // Wind values are shown as compass points and the others as whole numbers with no
        // decimals. When no data was assigned, barData is null and the safe call does nothing.
        bar_graph?.barData?.setValueFormatter(DirectionFormatter())
    else
        bar_graph?.barData?.setValueFormatter(DefaultValueFormatter(0));

    // The interval picks the date style of the x-axis labels, and each formatter gets the same
    // list the bars came from.
    if(interval == Entry_Display.HOURS) {
        xAxis?.valueFormatter = HourFormatter(list)
    }
    else if(interval == Entry_Display._7DAYS) {
        xAxis?.valueFormatter = DayFormatter(list)
    }
    else if(interval == Entry_Display.WEEKS) {
        xAxis?.valueFormatter = WeekFormatter(list)
    }
    else if(interval == Entry_Display.MONTHS) {
        xAxis?.valueFormatter = MonthFormatter(list)
    }
    else if(interval == Entry_Display.YEARLY) {
        xAxis?.valueFormatter = YearFormatter(list)
    }
    else
        xAxis?.valueFormatter = DayFormatter(list)

    // Turns the labels vertical, which leaves room for longer text such as the day formatter's.
    xAxis?.labelRotationAngle = 90f

    bar_graph?.legend?.xEntrySpace = 20f
}

////////////////////////////////////////////////////////////////////////////////////////////////////
////                      Value formatters for the X axis and the bar values                    ////
////////////////////////////////////////////////////////////////////////////////////////////////////

class HourFormatter(date: MutableList<table_rainmeters_data_manage.entry_dataTable>) : ValueFormatter() {
    val list = date

    /**
     * Treats the axis value as a position in list, so x values must be whole, 0-based positions
     * into that list. A value past the end throws IndexOutOfBoundsException. Pattern H gives the
     * hour from 0 to 23 without padding.
     */
    override fun getFormattedValue(value: Float): String {
        val entry = list[value.toInt()]

        val format = SimpleDateFormat()
        format.applyLocalizedPattern("H");
        return format.format(entry.data_element.date)
    }
}

class DayFormatter(date: MutableList<table_rainmeters_data_manage.entry_dataTable>) : ValueFormatter() {
    val list = date

    /**
     * The pattern is applied as a localized pattern, so its letters are read with the default
     * locale's pattern symbols. It gives the weekday name followed by the day and month, without
     * padding.
     */
    override fun getFormattedValue(value: Float): String {
        val entry = list[value.toInt()]

        val format = SimpleDateFormat()
        format.applyLocalizedPattern("E (d/M)");
        return format.format(entry.data_element.date)
    }
}

class WeekFormatter(date: MutableList<table_rainmeters_data_manage.entry_dataTable>) : ValueFormatter() {
    val list = date

    /**
     * YY is the week-based year as two digits and w is the week number. Near the turn of the year,
     * the label therefore carries the week-year and not the calendar year.
     */
    override fun getFormattedValue(value: Float): String {
        val entry = list[value.toInt()]

        val format = SimpleDateFormat()
        format.applyLocalizedPattern("YY w");
        return format.format(entry.data_element.date)
    }
}

class MonthFormatter(date: MutableList<table_rainmeters_data_manage.entry_dataTable>) : ValueFormatter() {
    val list = date

    override fun getFormattedValue(value: Float): String {
        val entry = list[value.toInt()]

        val format = SimpleDateFormat()
        // applyPattern uses the standard pattern letters, unlike the localized patterns above.
        // MM/yy gives the month and year as two digits each.
        format.applyPattern("MM/yy");
        return format.format(entry.data_element.date)
    }
}

class YearFormatter(date: MutableList<table_rainmeters_data_manage.entry_dataTable>) : ValueFormatter() {
    val list = date

    override fun getFormattedValue(value: Float): String {
        val entry = list[value.toInt()]

        val format = SimpleDateFormat()
        // Shows only the four-digit year, one label per yearly entry.
        format.applyPattern("yyyy")
        return format.format(entry.data_element.date)
    }
}


class DirectionFormatter() : ValueFormatter() {
    /**
     * Each of the 16 points covers 22.5 degrees starting at N. For example, 45 gives index 2 (NE),
     * and 100 divides to 4.44, which truncates to 4 (E). Only values from 0 up to just below 360
     * give an index inside the array. The one-letter names carry a trailing space to match the
     * width of the three-letter ones.
     */
    override fun getFormattedValue(value: Float): String {
        val directions: Array<String> = arrayOf("N ", "NNE", "NE", "ENE", "E ", "ESE", "SE", "SSE", "S ", "SSW", "SW", "WSW", "W ", "WNW", "NW", "NNW");
        return directions[(value / 22.5f).toInt()]
    }
}
