/*
 * Exercises the settings screen in Robolectric against a local ApiServer. The first test creates
 * the same profile twice through the screen's dialogs and checks the toasts, the stored
 * preferences and the alarm that is set on leaving. The second test checks that the save button
 * still follows preference edits after a garbage collection.
 */
package com.beltelin.weatherstation.settings

import android.app.AlarmManager
import android.content.DialogInterface
import android.widget.Button
import android.widget.EditText
import androidx.preference.EditTextPreference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import com.beltelin.weatherstation.R
import com.beltelin.weatherstation.main.MainActivity
import com.beltelin.weatherstation.server.ApiServer
import com.beltelin.weatherstation.services.settle
import com.beltelin.weatherstation.sync.HttpRequests
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.lang.ref.WeakReference

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    /**
     * Each test instance starts its own server and writes its url into the
     * HttpRequests.URL_PROPERTY system property before any activity exists, so every request the
     * app makes reaches this server; stopServer closes it after each test.
     */
    private val server = ApiServer().also { System.setProperty(HttpRequests.URL_PROPERTY, it.url) }

    @After
    fun stopServer() = server.close()

    @Test
    fun createProfileThenExistingUserRefused() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val prefs = PreferenceManager.getDefaultSharedPreferences(main)
        prefs.edit().putString("update_interval", "15_min").commit()
        // Both rounds send the same answers. The first round is expected to create the user. The
        // second is expected to be refused, because the server still holds "ann" in its users map.
        for (toast in listOf("User created", "User already exists. Please choose another id.")) {
            shadowOf(main).clickMenuItem(R.id.action_settings)
            // The settings activity is built from the intent that MainActivity started on the menu
            // click, so it receives whatever extras the app puts on that intent.
            val screen = Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(main).nextStartedActivity).setup()
            screen.get().findViewById<Button>(R.id.createProfileButton).performClick()
            // There are three dialogs in this order: user id, password, organisation name. Each
            // answer is confirmed with the positive button, and settle() runs before the next
            // dialog is read.
            for (answer in listOf("ann", "pw", "Farm")) {
                val dialog = ShadowAlertDialog.getLatestAlertDialog()
                (shadowOf(dialog).view as EditText).setText(answer)
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
                settle()
            }
            assertEquals(toast, ShadowToast.getTextOfLatestToast())
            // The screen is paused and stopped each round, which is the leaving step that the
            // alarm check below relies on.
            screen.pause().stop()
        }
        // org_id is "1" because a fresh ApiServer numbers organisations as orgs.size + 1, and the
        // refused second round adds none.
        assertEquals(listOf("ann", "pw", "1", "ann"), listOf("user_name", "password", "org_id", "user_name_default").map { prefs.getString(it, "") })
        // The server's key is 16 characters, each drawn from the 16 hex digits.
        assertEquals(16, prefs.getString("org_key", "")!!.length)
        // Leaving the screen set the alarm at the chosen interval.
        assertEquals(15 * 60 * 1000L, shadowOf(main.getSystemService(AlarmManager::class.java)).nextScheduledAlarm!!.interval)
    }

    @Test
    fun buttonsFollowProfileEditsAfterGarbageCollection() {
        val screen = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val save = screen.findViewById<Button>(R.id.saveAsDefaultProfile)
        assertFalse(save.isEnabled)
        // A weak reference to a throwaway object is cleared only after a collection has run, so
        // the loop guarantees at least one GC before the edit. Any link from the preference to the
        // button that is held only weakly would be gone by then.
        val probe = WeakReference(Any())
        while (probe.get() != null) System.gc()
        (screen.supportFragmentManager.findFragmentById(R.id.settings) as PreferenceFragmentCompat).findPreference<EditTextPreference>("user_name")!!.text = "ann"
        assertTrue(save.isEnabled)
    }
}
