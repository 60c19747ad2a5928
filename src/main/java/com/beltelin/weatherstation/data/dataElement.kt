/*
 * Plain mutable holder pairing a datetime Long with an Int value and label.
 */
package com.beltelin.weatherstation.data

class dataElement(var datetime:Long,var value: Int,var label: Int)
