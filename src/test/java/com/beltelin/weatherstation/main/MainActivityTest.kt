/*
 * Checks the main screen's startup and navigation, its two menu items, and the repeating sync
 * alarm it schedules. The activity is set up once per test instance and the shown fragment is read
 * from the navigation host's child fragment manager. The alarm test sets the update_interval
 * preference, calls setAlarms again and inspects the next scheduled alarm's first trigger time and
 * repeat interval.
 */
package com.beltelin.weatherstation.main

import android.app.AlarmManager
import android.os.Looper
import androidx.preference.PreferenceManager
import com.beltelin.weatherstation.R
import com.beltelin.weatherstation.charts.ChartsFragment
import com.beltelin.weatherstation.details.DetailsFragment
import com.beltelin.weatherstation.rain_meters.RainMetersFragment
import com.beltelin.weatherstation.services.DataSyncService
import com.beltelin.weatherstation.settings.SettingsActivity
import com.beltelin.weatherstation.sync.SyncReceiver
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Built and set up before each test, because JUnit makes a new instance for every test method.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val nav: BottomNavigationView = activity.findViewById(R.id.nav_view)

    /**
     * The shown screen is the nav host's primary navigation fragment, not the host fragment
     * itself.
     */
    private fun shown() = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!
        .childFragmentManager.primaryNavigationFragment

    @Test
    fun startsOnRainMeters() {
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(R.id.navigation_rain_meters, nav.selectedItemId)
        assertTrue(shown() is RainMetersFragment)
    }

    @Test
    fun bottomNavigationOpensDetailsAndChartsAndBackReturns() {
        nav.selectedItemId = R.id.navigation_details
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shown() is DetailsFragment)
        // Back from details returns to the start destination, rain meters.
        activity.onBackPressedDispatcher.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shown() is RainMetersFragment)
        nav.selectedItemId = R.id.navigation_charts
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shown() is ChartsFragment)
    }

    @Test
    fun menuOpensSettingsAndStartsSync() {
        shadowOf(activity).clickMenuItem(R.id.action_settings)
        // The Settings menu item starts SettingsActivity; the Sync item below starts
        // DataSyncService as a service.
        assertEquals(SettingsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        shadowOf(activity).clickMenuItem(R.id.action_sync)
        assertEquals(DataSyncService::class.java.name, shadowOf(activity).nextStartedService.component!!.className)
    }

    @Test
    fun firstAlarmFollowsTheChosenInterval() {
        // Setting up the activity has already scheduled an alarm whose pending intent targets
        // SyncReceiver.
        val alarms = shadowOf(activity.getSystemService(AlarmManager::class.java))
        assertEquals(SyncReceiver::class.java.name,
            shadowOf(alarms.peekNextScheduledAlarm()!!.operation).savedIntent.component!!.className)
        val min = 60_000L
        val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
        // interval value to (period, minute of the day modulo the period, least minutes ahead), in minutes
        for ((value, rule) in mapOf("daily" to intArrayOf(1440, 425, 5), "hourly" to intArrayOf(60, 5, 5),
                "15_min" to intArrayOf(15, 0, 0), "5_min" to intArrayOf(5, 0, 0))) {
            val (period, at, ahead) = rule
            prefs.edit().putString("update_interval", value).commit()
            val now = System.currentTimeMillis()
            // Reschedules from the preference just committed, so the newest scheduled alarm is the
            // one to check.
            activity.setAlarms()
            val alarm = alarms.peekNextScheduledAlarm()!!
            val time = Calendar.getInstance().apply { timeInMillis = alarm.triggerAtTime }
            val minute = time.get(Calendar.HOUR_OF_DAY) * 60 + time.get(Calendar.MINUTE)
            // For daily, minute 425 gives (425 - 425) % 1440 = 0. Any other minute leaves a
            // non-zero remainder, negative ones included.
            assertEquals(value, 0, (minute - at) % period)
            // The first trigger lies strictly past the lead time and no more than one period
            // beyond it.
            assertTrue(value, alarm.triggerAtTime - now > ahead * min && alarm.triggerAtTime - now <= (period + ahead) * min)
            // The repeat interval equals the period in milliseconds.
            assertEquals(value, period * min, alarm.interval)
        }
        prefs.edit().putString("update_interval", "weekly").commit()
        val now = System.currentTimeMillis()
        activity.setAlarms()
        val alarm = alarms.peekNextScheduledAlarm()!!
        // weekly fires at once: its trigger lies between the time before and after setAlarms. It
        // then repeats every 1440 minutes.
        assertTrue(alarm.triggerAtTime in now..System.currentTimeMillis())
        assertEquals(1440 * min, alarm.interval)
    }
}
