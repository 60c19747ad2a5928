package com.beltelin.weatherstation

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import com.beltelin.weatherstation.main.MainActivity
import com.beltelin.weatherstation.settings.SettingsActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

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
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shot(main, "rain_meters")
        val nav: BottomNavigationView = main.findViewById(R.id.nav_view)
        for ((id, name) in listOf(R.id.navigation_details to "details", R.id.navigation_charts to "charts")) {
            nav.selectedItemId = id
            shot(main, name)
        }
        nav.selectedItemId = R.id.navigation_rain_meters
        shadowOf(main).clickMenuItem(R.id.action_settings)
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        shot(settings, "settings")
    }
}
