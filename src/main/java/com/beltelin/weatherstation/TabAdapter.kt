/*
 * Supplies four chart pages (rain, temperature, humidity and wind) to a ViewPager, pairing each
 * page position with a fresh fragment and a short tab title. Both lookups use the same position
 * order, and getCount limits which positions the pager asks for.
 */
package com.beltelin.weatherstation

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import com.beltelin.weatherstation.charts.tab_humidity
import com.beltelin.weatherstation.charts.tab_rain_meters
import com.beltelin.weatherstation.charts.tab_temperature
import com.beltelin.weatherstation.charts.tab_windspeed

class TabAdapter(fragmentManager: FragmentManager) : FragmentPagerAdapter(fragmentManager) {

    /**
     * Builds a new fragment for the page. Any position outside 0 to 3 falls back to a humidity
     * tab.
     */
    override fun getItem(position: Int): Fragment {
        when (position) {
            0 -> {
                return tab_rain_meters()
            }
            1 -> {
                return tab_temperature()
            }
            2 -> {
                return tab_humidity()
            }
            3 -> {
                return tab_windspeed()
            }
        }
        return tab_humidity()
    }

    override fun getPageTitle(position: Int): CharSequence? {
        when (position) {
            0 -> {
                return "Rain"
            }
            1 -> {
                return "Temp"
            }
            2 -> {
                return "Humidity"
            }
            3 -> {
                return "Wind"
            }
        }
        return "Unknown"
    }

    /**
     * Must match the number of cases in getItem and getPageTitle, or the pager asks for positions
     * that only reach the fallbacks.
     */
    override fun getCount(): Int {
        return 4
    }

}
