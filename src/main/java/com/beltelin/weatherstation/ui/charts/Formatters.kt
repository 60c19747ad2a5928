/*
 * Builds lists of date strings that step backwards from a start calendar by hour, day, week, month
 * or year, and finds the year range for charts from the rain meter database.
 */
package com.beltelin.weatherstation.ui.charts

import com.beltelin.weatherstation.rainmeter_list
import java.util.ArrayList
import java.util.Calendar

/**
 * Each getList_ function moves the Calendar it is given, leaving it endDate steps back; an endDate
 * of 0 or less yields an empty list.
 */
fun getList_Hour(startDate: Calendar, endDate: Int): ArrayList<String> {
    val rtr: ArrayList<String> = ArrayList()
    for (i in 1..endDate) {
        rtr.add(getDate(startDate))
        startDate.add(Calendar.HOUR_OF_DAY, -1)
    }
    return rtr
}

fun getList_Day(startDate: Calendar, endDate: Int): ArrayList<String> {
    val rtr: ArrayList<String> = ArrayList()
    for (i in 1..endDate) {
        rtr.add(getDate(startDate))
        startDate.add(Calendar.DAY_OF_YEAR, -1)
    }
    return rtr
}

fun getList_Week(startDate: Calendar, endDate: Int): ArrayList<String> {
    val rtr: ArrayList<String> = ArrayList()
    for (i in 1..endDate) {
        rtr.add(getDate(startDate))
        startDate.add(Calendar.WEEK_OF_YEAR, -1)
    }
    return rtr
}

fun getList_Month(startDate: Calendar, endDate: Int): ArrayList<String> {
    val rtr: ArrayList<String> = ArrayList()
    for (i in 1..endDate) {
        rtr.add(getDate(startDate))
        startDate.add(Calendar.MONTH, -1)
    }
    return rtr
}

fun getList_Year(startDate: Calendar, endDate: Int): ArrayList<String> {
    val rtr: ArrayList<String> = ArrayList()
    for (i in 1..endDate) {
        rtr.add(getDate(startDate))
        startDate.add(Calendar.YEAR, -1)
    }
    return rtr
}

/**
 * Calendar months start at 0, hence the +1, and no part is zero-padded, so month index 2 prints as
 * 3.
 */
fun getDate(cld: Calendar): String {
    return cld[Calendar.YEAR].toString() + "/" + (cld[Calendar.MONTH] + 1).toString() + "/" + cld.get(
        Calendar.DATE
    ).toString()
}

fun get_current_year(): Int {
    return Calendar.getInstance().get(Calendar.YEAR)
}

fun get_upper_year(): Int {
    // A result of -1 means an empty database; results before the current year are also raised to
    // it, so the upper year is never below the current one.
    var iYear: Int = rainmeter_list!!.db_e.select_max_year()
    val iyear_now = get_current_year()
    if (iYear < iyear_now || iYear == -1) {   //that means, we have an empty database, so just take current year
        iYear = iyear_now
    }
    return iYear
}

fun get_lower_year(): Int {
    // The mirror of get_upper_year: -1 or a year after the current one becomes the current year,
    // so the lower year never exceeds it.
    var iYear: Int = rainmeter_list!!.db_e.select_min_year()
    val iyear_now = get_current_year()
    if (iYear > iyear_now || iYear == -1) {   //that means, we have an empty database, so just take current year
        iYear = iyear_now
    }
    return iYear
}

fun get_total_number_of_years(): Int {
    // A fixed count that does not depend on the database.
    return 4
}
