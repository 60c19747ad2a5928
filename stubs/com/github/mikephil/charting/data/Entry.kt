// Stand-in for com.github.mikephil.charting.data.Entry (MPAndroidChart): one chart point, x and y
// with a value attached.
package com.github.mikephil.charting.data

open class Entry(val x: Float, val y: Float, val data: Any?)
