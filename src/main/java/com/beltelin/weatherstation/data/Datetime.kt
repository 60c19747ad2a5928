package com.beltelin.weatherstation.data

import java.util.Calendar

/*
 * Date and time helpers. A datetime is a Long of the form YYYYMMDDhhmmss in local time, with the
 * month counted 1 to 12; for example 20240315123045 is 15 March 2024 at 12:30:45.
 * The getLast... functions give the start of the bucket that holds a datetime: the quarter hour,
 * the hour, the day (midnight), the week (Sunday midnight), the month (the 1st) or the year
 * (1 January). The Calendar forms change the Calendar they are given and return it.
 */

fun int_to_calendar(datetime: Long): Calendar {
    val calendar = Calendar.getInstance()
    calendar.clear()
    // Calendar months are zero-based, so 1 is taken off the stored month.
    calendar.set((datetime / 10000000000).toInt(),
        (datetime / 100000000 % 100).toInt() - 1,
        (datetime / 1000000 % 100).toInt(),
        (datetime / 10000 % 100).toInt(),
        (datetime / 100 % 100).toInt(),
        (datetime % 100).toInt())
    return calendar
}

fun calendar_to_int(calendar: Calendar): Long {
    return calendar.get(Calendar.YEAR) * 10000000000 +
            (calendar.get(Calendar.MONTH) + 1) * 100000000L +
            calendar.get(Calendar.DAY_OF_MONTH) * 1000000L +
            calendar.get(Calendar.HOUR_OF_DAY) * 10000L +
            calendar.get(Calendar.MINUTE) * 100L +
            calendar.get(Calendar.SECOND)
}

fun now(): Long {
    return calendar_to_int(Calendar.getInstance())
}

/** Today at midnight. */
fun today(): Long {
    return calendar_to_int(getLastDay(Calendar.getInstance()))
}

/** Yesterday at midnight. */
fun yesterday(): Long {
    val calendar = Calendar.getInstance()
    calendar.add(Calendar.DAY_OF_MONTH, -1)
    return calendar_to_int(getLastDay(calendar))
}

/** The same day at 07:00:00. */
fun set_7AM(datetime: Long): Long {
    val calendar = int_to_calendar(datetime)
    calendar.set(Calendar.HOUR_OF_DAY, 7)
    calendar.set(Calendar.MINUTE, 0)
    calendar.set(Calendar.SECOND, 0)
    return calendar_to_int(calendar)
}

/**
 * The latest 07:00:00 at or before datetime, where a rain day starts; before 7 it is the day
 * before at 07:00:00.
 */
fun getLast7AM(datetime: Long): Long {
    val calendar = int_to_calendar(datetime)
    if (calendar.get(Calendar.HOUR_OF_DAY) < 7) {
        calendar.add(Calendar.DAY_OF_MONTH, -1)
    }
    calendar.set(Calendar.HOUR_OF_DAY, 7)
    calendar.set(Calendar.MINUTE, 0)
    calendar.set(Calendar.SECOND, 0)
    return calendar_to_int(calendar)
}

fun getLastQuarterHour(calendar: Calendar): Calendar {
    calendar.set(Calendar.MINUTE, calendar.get(Calendar.MINUTE) - calendar.get(Calendar.MINUTE) % 15)
    calendar.set(Calendar.SECOND, 0)
    calendar.set(Calendar.MILLISECOND, 0)
    return calendar
}

fun getLastHour(calendar: Calendar): Calendar {
    calendar.set(Calendar.MINUTE, 0)
    calendar.set(Calendar.SECOND, 0)
    calendar.set(Calendar.MILLISECOND, 0)
    return calendar
}

fun getLastDay(calendar: Calendar): Calendar {
    getLastHour(calendar)
    calendar.set(Calendar.HOUR_OF_DAY, 0)
    return calendar
}

fun getLastWeek(calendar: Calendar): Calendar {
    return set_zero_week(calendar)
}

fun getLastMonth(calendar: Calendar): Calendar {
    getLastDay(calendar)
    calendar.set(Calendar.DAY_OF_MONTH, 1)
    return calendar
}

fun getLastYear(calendar: Calendar): Calendar {
    getLastMonth(calendar)
    calendar.set(Calendar.MONTH, Calendar.JANUARY)
    return calendar
}

fun getLastQuarterHour(datetime: Long): Long {
    return calendar_to_int(getLastQuarterHour(int_to_calendar(datetime)))
}

fun getLastHour(datetime: Long): Long {
    return calendar_to_int(getLastHour(int_to_calendar(datetime)))
}

fun getLastDay(datetime: Long): Long {
    return calendar_to_int(getLastDay(int_to_calendar(datetime)))
}

fun getLastWeek(datetime: Long): Long {
    return calendar_to_int(getLastWeek(int_to_calendar(datetime)))
}

fun getLastMonth(datetime: Long): Long {
    return calendar_to_int(getLastMonth(int_to_calendar(datetime)))
}

fun getLastYear(datetime: Long): Long {
    return calendar_to_int(getLastYear(int_to_calendar(datetime)))
}

/** Midnight of the Sunday on or before the given day. */
fun set_zero_week(calendar: Calendar): Calendar {
    getLastDay(calendar)
    // DAY_OF_WEEK runs from Sunday 1 to Saturday 7, so Wednesday (4) steps back 3 days.
    calendar.add(Calendar.DAY_OF_MONTH, Calendar.SUNDAY - calendar.get(Calendar.DAY_OF_WEEK))
    return calendar
}

/** The start of the interval that holds datetime; a TICK is the datetime itself. */
fun getLastInterval(datetime: Long, interval: Entry_Interval): Long {
    return when (interval) {
        Entry_Interval.TICK -> datetime
        Entry_Interval.QUARTER_HOUR -> getLastQuarterHour(datetime)
        Entry_Interval.HOUR -> getLastHour(datetime)
        Entry_Interval.DAY -> getLastDay(datetime)
        Entry_Interval.WEEK -> getLastWeek(datetime)
        Entry_Interval.MONTH -> getLastMonth(datetime)
        Entry_Interval.YEAR -> getLastYear(datetime)
    }
}

/** Moves the calendar count intervals on (back when count is negative). A TICK is one second. */
fun inc_calendar_interval(calendar: Calendar, interval: Entry_Interval, count: Int): Calendar {
    when (interval) {
        Entry_Interval.TICK -> calendar.add(Calendar.SECOND, count)
        Entry_Interval.QUARTER_HOUR -> calendar.add(Calendar.MINUTE, 15 * count)
        Entry_Interval.HOUR -> calendar.add(Calendar.HOUR_OF_DAY, count)
        Entry_Interval.DAY -> calendar.add(Calendar.DAY_OF_MONTH, count)
        Entry_Interval.WEEK -> calendar.add(Calendar.DAY_OF_MONTH, 7 * count)
        Entry_Interval.MONTH -> calendar.add(Calendar.MONTH, count)
        Entry_Interval.YEAR -> calendar.add(Calendar.YEAR, count)
    }
    return calendar
}

/**
 * Returns [start, end] of count intervals starting with the one that holds datetime. Both limits
 * are inclusive, so end is one second before the next interval starts; for example 20240315123045
 * with HOUR and 1 gives [20240315120000, 20240315125959].
 */
fun get_calendar_interval(datetime: Long, interval: Entry_Interval, count: Int): Array<Long> {
    val start = getLastInterval(datetime, interval)
    val end = inc_calendar_interval(int_to_calendar(start), interval, count)
    end.add(Calendar.SECOND, -1)
    return arrayOf(start, calendar_to_int(end))
}

/** 1 to 12; February gives 29, the most it can have. */
fun get_days_in_month(month: Int): Int {
    return when (month) {
        2 -> 29
        4, 6, 9, 11 -> 30
        else -> 31
    }
}

private fun two_digits(value: Long): String {
    return (value % 100).toString().padStart(2, '0')
}

/** YYYY/MM/DD hh:mm:ss */
fun long_to_string_yearmonthday_hourminutesecond(datetime: Long): String {
    return (datetime / 10000000000).toString().padStart(4, '0') + "/" +
            two_digits(datetime / 100000000) + "/" + two_digits(datetime / 1000000) + " " +
            two_digits(datetime / 10000) + ":" + two_digits(datetime / 100) + ":" + two_digits(datetime)
}
