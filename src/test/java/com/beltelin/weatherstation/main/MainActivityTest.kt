package com.beltelin.weatherstation.main

import android.os.Looper
import com.beltelin.weatherstation.R
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startsOnRainMeters() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val nav: BottomNavigationView = activity.findViewById(R.id.nav_view)
        assertEquals(R.id.navigation_rain_meters, nav.selectedItemId)
    }
}
