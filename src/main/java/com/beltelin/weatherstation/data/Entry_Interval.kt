package com.beltelin.weatherstation.data

/**
 * The length of the bucket a stored value covers. The data_entries table stores the name that
 * toString() gives, so the names must stay as they are.
 */
enum class Entry_Interval {
    TICK,
    QUARTER_HOUR,
    HOUR,
    DAY,
    WEEK,
    MONTH,
    YEAR
}
