/*
 * Switches the shadowed active network and sends the connectivity broadcast, then checks the toast
 * count, the latest toast text and the static wifi and mobile flags on MainActivity. The four
 * steps run in order on one activity, so toast counts accumulate across steps.
 */
package com.beltelin.weatherstation.sync

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import androidx.preference.PreferenceManager
import com.beltelin.weatherstation.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class NetworkReceiverTest {
    @Test
    fun toastOncePerChangeAndConnectedFlagsFollowTheNetwork() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // "Any" is stored first, so that both wifi and mobile count as usable network types.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("network_type", "Any").commit()
        val connectivity = shadowOf(activity.getSystemService(ConnectivityManager::class.java))
        // Each triple holds the network type, the expected running total of toasts and the latest
        // toast text. Repeating wifi keeps the count at 1, so an unchanged network shows no new
        // toast. null clears the active network.
        for ((type, toasts, text) in listOf(Triple(ConnectivityManager.TYPE_WIFI, 1, "Wifi connected"),
                Triple(ConnectivityManager.TYPE_WIFI, 1, "Wifi connected"),
                Triple(ConnectivityManager.TYPE_MOBILE, 2, "Mobile connected"), Triple(null, 3, "No connection"))) {
            connectivity.setActiveNetworkInfo(type?.let {
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, it, 0, true, NetworkInfo.State.CONNECTED)
            })
            activity.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
            // The broadcast is handled only when the main looper is idled.
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(toasts, ShadowToast.shownToastCount())
            assertEquals(text, ShadowToast.getTextOfLatestToast())
            // UpdateNetworkConnectedFlags is called directly here, so the flag check does not
            // depend on whether the receiver already updated them.
            activity.receiver.UpdateNetworkConnectedFlags()
            assertEquals(listOf(type == ConnectivityManager.TYPE_WIFI, type == ConnectivityManager.TYPE_MOBILE),
                listOf(MainActivity.wifiConnected, MainActivity.mobileConnected))
        }
    }
}
