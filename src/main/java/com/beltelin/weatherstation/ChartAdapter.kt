/*
 * Supplies a view pager with four chart pages. Each position creates a new chart fragment, every
 * title is empty, and the count is fixed at four.
 */
package com.beltelin.weatherstation

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import com.beltelin.weatherstation.ui.charts.tab_humidity
import com.beltelin.weatherstation.ui.charts.tab_rain_meters
import com.beltelin.weatherstation.ui.charts.tab_temperature
import com.beltelin.weatherstation.ui.charts.tab_windspeed

class ChartAdapter(fragmentManager: FragmentManager) : FragmentPagerAdapter(fragmentManager) {

    override fun getItem(position: Int): Fragment {
        // Positions 0 to 3 give the rain, temperature, humidity and wind speed tabs. Any other
        // position falls back to humidity, although getCount keeps the pager within 0 to 3.
        return when (position) {
            0 -> tab_rain_meters()
            1 -> tab_temperature()
            2 -> tab_humidity()
            3 -> tab_windspeed()
            else -> tab_humidity()
        }
    }

    override fun getPageTitle(position: Int): CharSequence {
        return ""
    }

    override fun getCount(): Int {
        return 4
    }
}
