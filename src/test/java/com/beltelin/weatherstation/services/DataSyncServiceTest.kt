/*
 * Runs the sync service against a local ApiServer and checks what reaches the server and what
 * comes back. profile creates user ann and an organisation through HttpRequests, and copies the
 * credentials into the app's settings. settle keeps the looper and AsyncTask pool running until
 * both stay idle. Each test starts MainActivity with one connected meter named Garden. It then
 * starts DataSyncService from the intent the Sync menu item queued, and may clear the app's tables
 * to check that a later sync restores them. post talks to the server directly, under ann's
 * account, to check its state independently of the app.
 */
package com.beltelin.weatherstation.services

import android.app.AlarmManager
import android.app.NotificationManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.AsyncTask
import android.os.Looper
import androidx.preference.PreferenceManager
import com.beltelin.weatherstation.R
import com.beltelin.weatherstation.data.Entry_Interval
import com.beltelin.weatherstation.data.Entry_Type
import com.beltelin.weatherstation.data.now
import com.beltelin.weatherstation.data.rainmeter_list
import com.beltelin.weatherstation.data.table_rainmeters_data_manage
import com.beltelin.weatherstation.data.yesterday
import com.beltelin.weatherstation.main.MainActivity
import com.beltelin.weatherstation.server.ApiServer
import com.beltelin.weatherstation.sync.HttpRequests
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import java.util.concurrent.ThreadPoolExecutor

/** Runs the app's requests to the end: each AsyncTask on its thread, then its result on the main looper. */
fun settle() {
    // Cast to ThreadPoolExecutor so its active count and queue can be read.
    val pool = AsyncTask.THREAD_POOL_EXECUTOR as ThreadPoolExecutor
    var quiet = 0
    // Needs three quiet checks in a row, 30 ms apart. A finishing task can post a result that
    // starts another request, so a single quiet moment may fall between two steps.
    while (quiet < 3) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(30)
        val idle = pool.activeCount == 0 && pool.queue.isEmpty() && shadowOf(Looper.getMainLooper()).isIdle
        quiet = if (idle) quiet + 1 else 0
    }
}

/** User ann with an organisation on the server, and her profile in the app's settings. */
fun profile(server: ApiServer) {
    // HttpRequests reads the server address from this system property, so the app's requests go to
    // the local server.
    System.setProperty(HttpRequests.URL_PROPERTY, server.url)
    // The reply's data array holds the new organisation's id at index 0 and its key at index 1.
    val org = JSONObject(HttpRequests(null).postRequest("ann", "pw", "pf_user_create",
        JSONObject().put("user_id", "ann").put("password", "pw").put("pf_org_name", "Farm").toString())).getJSONArray("data")
    PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("user_name", "ann")
        .putString("password", "pw").putString("org_id", org.getString(0)).putString("org_key", org.getString(1)).commit()
}

@RunWith(RobolectricTestRunner::class)
class DataSyncServiceTest {
    /**
     * A fresh server for each test, closed after it by stopServer.
     */
    private val server = ApiServer()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())

    @After
    fun stopServer() = server.close()

    /**
     * Posts as user ann, with password pw unless told otherwise, and parses the reply as JSON.
     */
    private fun post(name: String, data: Any, password: String = "pw") =
        JSONObject(HttpRequests(null).postRequest("ann", password, name, data.toString()))

    /**
     * The organisation id and key as stored in the settings, in the shape the download request
     * takes.
     */
    private fun org() = JSONObject().put("pf_org_id", prefs.getString("org_id", "")).put("pf_org_key", prefs.getString("org_key", ""))

    /** User ann with an organisation on the server, in the settings with sync on; the app started with one meter. */
    private fun start(meter: String): MainActivity {
        profile(server)
        prefs.edit().putBoolean("sync", true).commit()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        rainmeter_list!!.registerRainmeter(meter)
        rainmeter_list!!.set_connected_rainmeter(meter)
        rainmeter_list!!.get_connected_rainmeter()!!.set_name("Garden")
        return main
    }

    /** Top menu Sync: the service it starts runs its requests. */
    private fun sync(main: MainActivity) {
        shadowOf(main).clickMenuItem(R.id.action_sync)
        // The service is built from the intent the menu queued, then started with flags 0 and
        // start id 1.
        Robolectric.buildService(DataSyncService::class.java, shadowOf(main).nextStartedService).create().startCommand(0, 1)
        settle()
    }

    /**
     * Calls onUpgrade with old and new version both 1; these tests use it to wipe what the app has
     * stored.
     */
    private fun clearApp(main: MainActivity) = main.dbHelper.writableDatabase.let { main.dbHelper.onUpgrade(it, 1, 1) }

    private fun names() = (0 until rainmeter_list!!.size()).map { rainmeter_list!!.get_rainmeter(it)!!.get_name() }

    @Test
    fun meterUploadedThenDownloadedIntoEmptyApp() {
        val main = start("D001")
        sync(main)
        clearApp(main)
        // After clearing, a sync must fetch the meter back from the server.
        sync(main)
        assertEquals(listOf("Garden"), names())
        // A newer name from another app wins.
        post("pf_rainmeters_upload", JSONArray().put(org().put("pf_rain_id", "D001").put("pf_rain_name", "Orchard")
            .put("pf_rain_name_dts", now() + 1)))
        sync(main)
        assertEquals(listOf("Orchard"), names())
    }

    @Test
    fun readingsUploadedDownloadedAndAggregatedAfterClearing() {
        val main = start("R001")
        prefs.edit().putBoolean("notification", true).commit()
        // Noon yesterday: adding 120000 to a midnight yyyyMMddHHmmss long sets the hour digits to
        // 12.
        val noon = yesterday() + 120000
        table_rainmeters_data_manage(main.dbHelper.writableDatabase)
            .insert_entry_for_interval("R001", Entry_Type.RAIN, Entry_Interval.TICK, noon, now(), 50)
        // Port 1 on the loopback address, where no server listens, so this sync's requests fail.
        System.setProperty(HttpRequests.URL_PROPERTY, "http://127.0.0.1:1/")
        sync(main) // nothing answers: the readings stay to be sent
        System.setProperty(HttpRequests.URL_PROPERTY, server.url)
        // The same readings are uploaded once the real server is set back.
        sync(main)
        clearApp(main)
        sync(main) // the meter list
        sync(main) // its readings
        val data = table_rainmeters_data_manage(main.dbHelper.writableDatabase)
        // Column 6 holds the value; the downloaded tick is 50 again.
        assertEquals(50, data.select("R001", Entry_Type.RAIN, Entry_Interval.TICK, noon).apply { moveToFirst() }.getInt(6))
        // After the download, the HOUR bucket at noon holds 5.
        assertEquals(5, data.select("R001", Entry_Type.RAIN, Entry_Interval.HOUR, noon).apply { moveToFirst() }.getInt(6))
        // With notifications on, exactly one notification was posted.
        assertEquals(1, shadowOf(main.getSystemService(NotificationManager::class.java)).allNotifications.size)
    }

    @Test
    fun wrongKeyOrPasswordRefused() {
        val main = start("K001")
        val key = prefs.getString("org_key", "")
        prefs.edit().putString("org_key", "wrong").commit()
        // A sync with the wrong key must store nothing on the server.
        sync(main)
        prefs.edit().putString("org_key", key).commit()
        // With the right key the meter list is still empty, and a wrong password gets a fail
        // result.
        assertEquals(0, post("pf_rainmeters_download", org()).getJSONArray("data").length())
        assertEquals("fail", post("pf_rainmeters_download", org(), "bad").getString("result"))
    }

    @Test
    fun syncSkippedWhenOffOrOnWrongNetwork() {
        val main = start("S001")
        prefs.edit().putBoolean("sync", false).commit()
        // With sync off, the menu sync uploads nothing.
        sync(main)
        prefs.edit().putBoolean("sync", true).putString("network_type", "WiFi").commit()
        sync(main) // the active network is mobile
        // Neither skipped sync left a meter on the server.
        assertEquals(0, post("pf_rainmeters_download", org()).getJSONArray("data").length())
        // Makes WiFi the active network, so the WiFi-only setting is met.
        shadowOf(main.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        // The alarm's broadcast reaches sync.SyncReceiver, which starts the service.
        shadowOf(main.getSystemService(AlarmManager::class.java)).nextScheduledAlarm!!.operation!!.send()
        shadowOf(Looper.getMainLooper()).idle()
        // The receiver only queues the service intent, so the service is built and started from it
        // here.
        Robolectric.buildService(DataSyncService::class.java, shadowOf(main).nextStartedService).create().startCommand(0, 1)
        settle()
        // Now the one meter has been uploaded.
        assertEquals(1, post("pf_rainmeters_download", org()).getJSONArray("data").length())
    }
}
