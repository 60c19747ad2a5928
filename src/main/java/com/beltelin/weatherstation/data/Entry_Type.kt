/*
 * Lists the measurement kinds the entry functions take, each with a one-letter code string.
 */
package com.beltelin.weatherstation.data

enum class Entry_Type(val type: String){
    RAIN("R"),
    TEMPERATURE_CURRENT("T"),
    TEMPERATURE_LOW("L"),
    TEMPERATURE_HIGH("H"),
    HUMIDITY_CURRENT("U"),
    HUMIDITY_LOW("O"),
    HUMIDITY_HIGH("I"),
    WIND_SPEED("W"),
    WIND_DIRECTION("D")
}
