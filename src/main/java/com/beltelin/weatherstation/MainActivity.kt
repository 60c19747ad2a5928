package com.beltelin.weatherstation

import android.widget.Spinner

import com.google.android.material.bottomnavigation.BottomNavigationView

/**
 * Handles back. On charts it moves the format spinner by position. From details or maps it returns
 * to rain meters. Elsewhere it sends the task to the background.
 */
fun backSelectFormat(root: MainActivity) {
    val navView: BottomNavigationView = root.findViewById(R.id.nav_view)
    if (navView.selectedItemId == R.id.navigation_charts) {
        val sp: Spinner? = root.findViewById(R.id.spin_format)
        // Matching uses the displayed labels, so renamed spinner entries fall through. "Yearly"
        // leaves the charts tab.
        if (sp?.selectedItem == "24 h") {
            sp?.setSelection(1)
        } else if (sp?.selectedItem == "7 Days") {
            sp?.setSelection(2)
        } else if (sp?.selectedItem == "31 Days") {
            sp?.setSelection(5)
        } else if (sp?.selectedItem == "Monthly") {
            sp?.setSelection(7)
        } else if (sp?.selectedItem == "Daily") {
            sp?.setSelection(6)
        } else if (sp?.selectedItem == "52 Weeks") {
            sp?.setSelection(7)
        } else if (sp?.selectedItem == "12 Months") {
            sp?.setSelection(7)
        } else if (sp?.selectedItem == "Yearly") {
            navView.selectedItemId = R.id.navigation_rain_meters
        }
    } else if (navView.selectedItemId == R.id.navigation_details) {
        navView.selectedItemId = R.id.navigation_rain_meters
    } else if (navView.selectedItemId == R.id.navigation_maps) {
        navView.selectedItemId = R.id.navigation_rain_meters
    } else {
        root.moveTaskToBack(true)
    }
}
