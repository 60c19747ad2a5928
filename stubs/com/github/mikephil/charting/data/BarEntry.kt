// Stand-in for com.github.mikephil.charting.data.BarEntry (MPAndroidChart): one bar of a bar
// chart. Its constructor takes what data/table_rainmeters_data_manage.kt passes: an Int height and
// an Int label.
package com.github.mikephil.charting.data

class BarEntry(x: Float, y: Int, data: Int) : Entry(x, y.toFloat(), data)
