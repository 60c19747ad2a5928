package com.beltelin.weatherstation.data

import com.beltelin.weatherstation.R

/**
 * The lists the number pickers of the charts screen and the value editor show, and what each
 * picker index stands for. The picker index is the index into these lists.
 */
object StringFormats {

    // Two-letter codes, the same the server uses for pf_rain_type
    private val TYPES = arrayOf("RA", "TE", "TL", "TH", "HU", "HL", "HH", "WS", "WD")
    private val TYPE_ENTRIES = arrayOf(
        Entry_Type.RAIN,
        Entry_Type.TEMPERATURE_CURRENT, Entry_Type.TEMPERATURE_LOW, Entry_Type.TEMPERATURE_HIGH,
        Entry_Type.HUMIDITY_CURRENT, Entry_Type.HUMIDITY_LOW, Entry_Type.HUMIDITY_HIGH,
        Entry_Type.WIND_SPEED, Entry_Type.WIND_DIRECTION)
    private val TYPE_NAMES = arrayOf("Rain",
        "Temperature", "Temperature low", "Temperature high",
        "Humidity", "Humidity low", "Humidity high",
        "Wind speed", "Wind direction")
    private val TYPE_UNITS = arrayOf("mm", "\u00baC", "\u00baC", "\u00baC", "%", "%", "%", "km/h", "\u00ba")
    private val TYPE_COLORS = intArrayOf(R.color.type_rain,
        R.color.type_temperature, R.color.type_temperature_low, R.color.type_temperature_high,
        R.color.type_humidity, R.color.type_humidity_low, R.color.type_humidity_high,
        R.color.type_wind_speed, R.color.type_wind_direction)

    // The value editor keeps these indices when it narrows the interval list, so HO stays first.
    private val INTERVALS = arrayOf("HO", "DA", "WE", "MO", "YE")
    private val INTERVAL_ENTRIES = arrayOf(
        Entry_Interval.HOUR, Entry_Interval.DAY, Entry_Interval.WEEK, Entry_Interval.MONTH, Entry_Interval.YEAR)

    private val MONTHS = arrayOf("Jan", "Feb", "Mar", "Apr", "May", "Jun",
        "Jul", "Aug", "Sep", "Oct", "Nov", "Dec")
    private val HOURS = Array(24) { i -> i.toString().padStart(2, '0') + ":00" }

    // Earliest year the year pickers offer
    private const val YEAR_MINIMUM = 2018
    private var year_maximum: Int = java.util.Calendar.getInstance().get(java.util.Calendar.YEAR)

    private var rainmeter_ids: Array<String> = arrayOf()
    private var rainmeter_names: Array<String> = arrayOf()

    //region Types
    @JvmStatic fun getTypesSize(): Int = TYPES.size
    @JvmStatic fun getTypes(): Array<String> = TYPES
    @JvmStatic fun getType(index: Int): String = TYPES[index]
    @JvmStatic fun getTypeName(index: Int): String = TYPE_NAMES[index]
    @JvmStatic fun getTypeUnits(index: Int): String = TYPE_UNITS[index]
    /** A colour resource id; read it with ContextCompat.getColor. */
    @JvmStatic fun getTypeColor(index: Int): Int = TYPE_COLORS[index]

    /** An unknown code gives RAIN, as in the data download. */
    @JvmStatic fun getEntryType(type: String): Entry_Type {
        val index = TYPES.indexOf(type)
        return if (index >= 0) TYPE_ENTRIES[index] else Entry_Type.RAIN
    }
    //endregion

    //region Intervals
    @JvmStatic fun getIntervalsSize(): Int = INTERVALS.size
    @JvmStatic fun getIntervals(): Array<String> = INTERVALS
    /** The code itself: the value editor enables its date pickers by comparing its text with it. */
    @JvmStatic fun getIntervalName(index: Int): String = INTERVALS[index]
    @JvmStatic fun getIntervalEntry(index: Int): Entry_Interval = INTERVAL_ENTRIES[index]
    @JvmStatic fun IndexToEntryInterval(index: Int): Entry_Interval = getIntervalEntry(index)

    /** An interval with no picker entry (TICK, QUARTER_HOUR) gives index 0. */
    @JvmStatic fun EntryIntervalToIndex(interval: Entry_Interval): Int {
        return maxOf(INTERVAL_ENTRIES.indexOf(interval), 0)
    }
    //endregion

    //region Date and time
    @JvmStatic fun getYearMinimum(): Int = YEAR_MINIMUM
    @JvmStatic fun getYearMaximum(): Int = year_maximum
    @JvmStatic fun setYearMaximum(year: Int) {
        year_maximum = year
    }

    @JvmStatic fun getMonthsSize(): Int = MONTHS.size
    @JvmStatic fun getMonths(): Array<String> = MONTHS

    /** month is zero-based: 0 is January. */
    @JvmStatic fun getDayMaximum(month: Int): Int = get_days_in_month(month + 1)

    @JvmStatic fun getHoursSize(): Int = HOURS.size
    @JvmStatic fun getHours(): Array<String> = HOURS
    @JvmStatic fun getHour(index: Int): String = HOURS[index]
    //endregion

    //region Rain meters
    /** ids and names are kept in the order of rainmeter_list. */
    @JvmStatic fun setRainMeterIDs(ids: Array<String>) {
        rainmeter_ids = ids
    }

    @JvmStatic fun setRainMeterNames(names: Array<String>) {
        rainmeter_names = names
    }

    @JvmStatic fun getRainMetersSize(): Int = rainmeter_ids.size
    @JvmStatic fun getRainMeterIDs(): Array<String> = rainmeter_ids
    //endregion
}
