package com.beltelin.weatherstation.ui.charts

import android.view.View
import android.view.ViewGroup
import android.widget.Spinner
import com.beltelin.weatherstation.R
import java.util.Calendar

lateinit var chartsroot: View

fun updateDateSpinnerEnabled(root: View, year: Boolean, month: Boolean, day: Boolean) {
    val ys = root.findViewById<Spinner>(R.id.spin_year)
    val ms = root.findViewById<Spinner>(R.id.spin_month)
    val ds = root.findViewById<Spinner>(R.id.spin_day)
    ys.isEnabled = year
    ms.isEnabled = month
    ds.isEnabled = day
}

//Moves the date spinners to the date that belongs to page idx of the selected format
fun updateDateAndFormat(root: View, idx: Int) {
    val ys = root.findViewById<Spinner>(R.id.spin_year)
    val ms = root.findViewById<Spinner>(R.id.spin_month)
    val ds = root.findViewById<Spinner>(R.id.spin_day)
    val fs = root.findViewById<Spinner>(R.id.spin_format)
    //save the settings of the spinners into the cld variable
    val cld = Calendar.getInstance()
    cld.set(Calendar.HOUR_OF_DAY, 0)
    // Day spinner positions are one lower than days of the month, so position 4 means the 5th.
    cld.set(Calendar.DAY_OF_MONTH, ds.selectedItemPosition + 1)    //spinner positions start at 0, days at 1
    cld.set(Calendar.MONTH, ms.selectedItemPosition)
    // The year spinner items are year text; a non-numeric item would throw NumberFormatException
    // here.
    cld.set(Calendar.YEAR, ys.selectedItem.toString().toInt())
    //now update the cld variable according to the viewpager idx
    if (fs.selectedItem == "24 h") {
        // "24 h" moves exactly one day: back one day for pages up to 12, forward one day above 12.
        if (idx <= 12) {
            cld.add(Calendar.DATE, -1)
        } else {
            cld.add(Calendar.DATE, 1)
        }
    } else if (fs.selectedItem == "7 Days") {
        // Page 3 is the selected date; page 0 is three days earlier and page 6 three days later.
        cld.add(Calendar.DATE, idx - 3)
    } else if (fs.selectedItem == "31 Days") {
        // Page 15 is the selected date, so page 0 is 15 days earlier.
        cld.add(Calendar.DATE, idx - 15)
    } else if (fs.selectedItem == "Daily") {
        // The page number becomes the day of the month: page 0 is the 8th. A lenient Calendar
        // rolls any overflow into the next month.
        cld.set(Calendar.DAY_OF_MONTH, idx + 8)
    } else if (fs.selectedItem == "52 Weeks") {
        // DAY_OF_WEEK runs from Sunday 1 to Saturday 7, so this moves forward to Saturday;
        // Wednesday (4) moves 3 days. Page 26 is then that week.
        cld.add(Calendar.DAY_OF_MONTH, 7 - cld.get(Calendar.DAY_OF_WEEK))
        cld.add(Calendar.DAY_OF_MONTH, (idx - 26) * 7)
    } else if (fs.selectedItem == "12 Months") {
        var iYear = cld.get(Calendar.YEAR)
        // Page 6 is the selected month. One wrap covers results from -12 to 23; March (2) on page
        // 1 gives -3, which becomes October (9) of the previous year.
        var iMonth = cld.get(Calendar.MONTH) + idx - 6
        if (iMonth < 0) {
            iMonth += 12
            iYear--
        } else if (iMonth > 11) {
            iMonth -= 12
            iYear++
        }
        cld.set(Calendar.MONTH, iMonth)
        cld.set(Calendar.YEAR, iYear)
    } else if (fs.selectedItem == "Monthly") {
        // The page number is used directly as the month, in the year before the selected one.
        cld.set(Calendar.MONTH, idx)
        cld.add(Calendar.YEAR, -1)
    } else if (fs.selectedItem == "Yearly") {
        if (idx >= 0 && idx < ys.childCount) {
            cld.set(
                Calendar.YEAR,
                cld.get(Calendar.YEAR) - ys.getItemAtPosition(idx).toString().toInt()
            )
        }
    }
    //now update the Date Format spinners
    val idx_year_spin = cld.get(Calendar.YEAR) - ys.getItemAtPosition(0).toString().toInt()
    // Offset of the computed year from the first year item. Each setSelection below is checked
    // against count, so an out-of-range position is never selected.
    if (idx_year_spin >= 0 && idx_year_spin <= ys.childCount) {
        //the year spinner always exists. If the current year is between the existing years -> set to this year
        if (ys.count > idx_year_spin) {
            ys.setSelection(idx_year_spin)
        }
        if (ms.count > cld.get(Calendar.MONTH)) {
            ms.setSelection(cld.get(Calendar.MONTH))
        }
        if (ds.count > cld.get(Calendar.DAY_OF_MONTH) - 1) {
            ds.setSelection(cld.get(Calendar.DAY_OF_MONTH) - 1)
        }
    } else if (idx_year_spin > ys.childCount) { //year lies after the spinner range
        if (ys.count > ys.childCount) {
            ys.setSelection(ys.childCount)
        }
        if (ms.count > 11) {
            ms.setSelection(11)
        }
        if (ds.count > cld.get(Calendar.DAY_OF_MONTH) - 1) {
            ds.setSelection(cld.get(Calendar.DAY_OF_MONTH) - 1)
        }
    } else {        //year lies before the spinner range
        // The year spinner is left unchanged here.
        if (ms.count > cld.get(Calendar.MONTH)) {
            ms.setSelection(cld.get(Calendar.MONTH))
        }
        if (ds.count > cld.get(Calendar.DAY_OF_MONTH) - 1) {
            ds.setSelection(cld.get(Calendar.DAY_OF_MONTH) - 1)
        }
    }
}
