package com.beltelin.weatherstation

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.widget.Button
import com.beltelin.weatherstation.details.DetailsActivity
import com.beltelin.weatherstation.main.MainActivity
import com.beltelin.weatherstation.server.ApiServer
import com.beltelin.weatherstation.services.profile
import com.beltelin.weatherstation.services.settle
import com.beltelin.weatherstation.settings.SettingsActivity
import com.beltelin.weatherstation.usbserial.addAndName
import com.beltelin.weatherstation.usbserial.allow
import com.beltelin.weatherstation.usbserial.plugIn
import com.beltelin.weatherstation.value_editor.ChangeValueActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.tabs.TabLayout
import device.rainmeter.RainMeterDevice
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/** Writes a PNG of the activity's window to target/screens/<name>.png. */
fun shot(activity: Activity, name: String) {
    shadowOf(Looper.getMainLooper()).idle()
    val view = activity.window.decorView
    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
    view.draw(Canvas(bitmap))
    File("target/screens").mkdirs()
    File("target/screens/$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
}

/** README's start command: starts the app as a user would and writes a PNG of each screen reached. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppRunner {
    @Test
    fun run() {
        // The organisation's server: its stand-in on 127.0.0.1 (stubs/.../server/ApiServer.kt), with a profile on it
        profile(ApiServer())
        plugIn(RainMeterDevice()) // a new rain meter on USB at start (device stand-in)
        val app = Robolectric.buildActivity(MainActivity::class.java).setup()
        allow(app.get())
        addAndName("North field")
        settle() // the server issues its id; the main screen is recreated on the details tab
        val main = app.get()
        allow(main) // the system grants the recreated screen the device again
        val nav: BottomNavigationView = main.findViewById(R.id.nav_view)
        nav.selectedItemId = R.id.navigation_rain_meters
        shot(main, "rain_meters")
        for ((id, name) in listOf(R.id.navigation_details to "details", R.id.navigation_charts to "charts")) {
            nav.selectedItemId = id
            shot(main, name)
        }
        val tabs: TabLayout = main.findViewById(R.id.tab_charts) // each charts tab, then the editor from its button
        for (i in 0..3) { tabs.getTabAt(i)!!.select(); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); shot(main, "charts_" + tabs.getTabAt(i)!!.text.toString().lowercase()) }
        main.findViewById<Button>(R.id.btn_edit_value).performClick()
        shot(Robolectric.buildActivity(ChangeValueActivity::class.java, shadowOf(main).nextStartedActivity).setup().get(), "value_editor")
        nav.selectedItemId = R.id.navigation_details // its Settings button: the device settings screen
        shadowOf(Looper.getMainLooper()).idle()
        main.findViewById<Button>(R.id.btn_det_settings).performClick()
        shot(Robolectric.buildActivity(DetailsActivity::class.java, shadowOf(main).nextStartedActivity).setup().get(), "device_settings")
        nav.selectedItemId = R.id.navigation_rain_meters
        shadowOf(main).clickMenuItem(R.id.action_settings)
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        shot(settings, "settings")
    }
}
