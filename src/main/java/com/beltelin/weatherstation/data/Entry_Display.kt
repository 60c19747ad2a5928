/*
 * Lists display intervals, each paired with a two-letter code string.
 */
package com.beltelin.weatherstation.data

enum class Entry_Display(val type: String){
    QUARTERLY("QU"),
    HOURLY("HO"),
    DAILY("DA"),
    WEEKLY("WE"),
    MONTHLY("MO"),
    YEARLY("YA")
}
