/*
 * Hosts the app's bottom-navigation screens and ties together network state, the USB service,
 * data-update broadcasts, periodic sync alarms, GPS updates and confirmation dialogs. onCreate
 * sets up navigation, the connectivity receiver, a first location request, the rain meter list and
 * the USB provider. onStart and onStop pair the registration of the USB and data-updated
 * receivers, and onStart also reschedules the sync alarm from preferences. Network changes arrive
 * through setRefreshDisplay and become toasts only while the activity is started. Location
 * callbacks and dialogs read and write the shared rainmeter_list.
 */
package com.beltelin.weatherstation

import android.widget.Spinner

import com.google.android.material.bottomnavigation.BottomNavigationView
import android.Manifest
import android.annotation.SuppressLint
import android.app.AlarmManager
import android.app.AlertDialog
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.Location
import android.net.ConnectivityManager
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast
import androidx.activity.addCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.navigation.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.setupActionBarWithNavController
import androidx.navigation.ui.setupWithNavController
import androidx.preference.PreferenceManager
import com.beltelin.weatherstation.data.WeatherStationDbHelper
import com.beltelin.weatherstation.usbserial.UsbServiceProvider
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.model.Marker
import org.jetbrains.anko.toast
import java.util.Calendar

class MainActivity : AppCompatActivity() {
    /**
     * These values are shared by all instances and by outside code; refreshDisplay and
     * activeDisplay carry the pending-toast state across onStop and onStart.
     */
    companion object {
        const val RAINMETER_ID = "RAINMETER_ID"
        const val DATE_YEAR = "DATE_YEAR"
        const val DATE_MONTH = "DATE_MONTH"
        const val DATE_DAY = "DATE_DAY"
        const val TYPE = "TYPE"
        const val lost_connection = "No connection"
        const val wifi_connected = "Wifi connected"
        const val mobile_connected = "Mobile connected"
        const val any_connected = "Connected"
        const val WIFI = "WiFi"
        const val ANY = "Any"
        /**
         * Set when a network change arrives and cleared once its toast is shown.
         */
        var refreshDisplay = false
        var wifiConnected = false
        var mobileConnected = false
        private const val MY_PERMISSION_CODE = 1000
        /**
         * True between onStart and onStop; while it is false, network toasts are held back.
         */
        var activeDisplay = true
    }
    var TAG = "DATA_SYNC_SERVICE"
    /**
     * Built at construction with this activity; onCreate replaces it with a new instance before
     * calling init.
     */
    var usbServiceProvider: UsbServiceProvider = UsbServiceProvider(this)
    lateinit var mConnMgr: ConnectivityManager
    var current_network: String = lost_connection
    /**
     * Registered for the package's DATA_UPDATED action in onStart and unregistered in onStop.
     */
    var dataUpdatedReceiver: DataUpdatedReceiver = DataUpdatedReceiver(this)
    lateinit var receiver: NetworkReceiver
    /**
     * For a package name of com.beltelin.weatherstation this yields
     * com.beltelin.weatherstation.DATA_UPDATED.
     */
    private val INTENT_ACTION_PATTERN = "%s.DATA_UPDATED"

    // GPS
    lateinit var locationCallback: LocationCallback
    /**
     * Used by get_updatelocation. Unlike locationCallback, its results also ask the user to
     * confirm a location change.
     */
    lateinit var locationUpdateCallback: LocationCallback
    /**
     * Assigned first in onCreate; executeRefreshDisplay uses it for the toast.
     */
    lateinit var context: Context

    fun setRefreshDisplay(data: String) {
        // The stored network text is used as a regex, and the constants contain no special
        // characters, so this acts as an exact-match test. E.g. stored "No connection" and data
        // "Wifi connected" do not match, so the flag is set, the text is stored and a toast is
        // attempted.
        if(!current_network.toRegex().matches(data)){
            refreshDisplay = true
            current_network = data
            executeRefreshDisplay()
        }
    }

    fun executeRefreshDisplay(){
        // The toast shows only while the activity is started. A change that arrives while it is
        // stopped keeps refreshDisplay true, and onStart shows it later.
        if(activeDisplay && refreshDisplay){
            refreshDisplay = false
            val toast = Toast.makeText(context, current_network,Toast.LENGTH_SHORT)
            toast.show()
        }
    }

    fun setWifiConnected(data: Boolean){
        wifiConnected = data
    }

    fun setMobileConnected(data: Boolean){
        mobileConnected = data
    }

    /**
     * Created with this activity at construction and passed to rainmeter_list_init in onCreate.
     */
    var dbHelper: WeatherStationDbHelper = WeatherStationDbHelper(this)
    lateinit var alarmManager: AlarmManager

    /**
     * Rebuilds the list through PopulateRainmeterList whatever the type argument is, then redraws
     * the current screen.
     */
    fun dataUpdated(type: String){
        rainmeter_list!!.PopulateRainmeterList()
        refreshScreen()
    }

    fun refreshScreen(){
        val navView: BottomNavigationView = findViewById(R.id.nav_view)
        // Assigning the current id to itself runs the bottom bar's selection handling for the
        // current item again, which hands it to the navigation controller once more.
        navView.selectedItemId = navView.selectedItemId
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set first, since executeRefreshDisplay reads context for its toast.
        context = this
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        alarmManager = getSystemService(ALARM_SERVICE) as AlarmManager

        val navView: BottomNavigationView = findViewById(R.id.nav_view)

        val navController = findNavController(R.id.nav_host_fragment)
        // Passing each menu ID as a set of Ids because each
        // menu should be considered as top level destinations.
        val appBarConfiguration = AppBarConfiguration.Builder(
            setOf(
                R.id.navigation_rain_meters, R.id.navigation_details, R.id.navigation_maps, R.id.navigation_charts
            ))
            .setDrawerLayout(null)
            .setFallbackOnNavigateUpListener {
                // Up navigation without a parent destination is reported as not handled.
                false
            }
            .build()

        // Registered disabled, so back presses use the default handling until something enables
        // this callback.
        onBackPressedDispatcher.addCallback(this /* lifecycle owner */, false/*Enabled*/) {
            backSelectFormat(this@MainActivity)
        }
        val toolbar: Toolbar = findViewById(R.id.my_toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        setupActionBarWithNavController(navController, appBarConfiguration)
        navView.setupWithNavController(navController)

        mConnMgr =
            getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
                if (mConnMgr != null) {
                    // Listens to the system connectivity-change broadcast; NetworkReceiver is
                    // given the manager and this activity.
                    val connectionFilter =
                        IntentFilter("android.net.conn.CONNECTIVITY_CHANGE")
                    receiver = NetworkReceiver(mConnMgr, this)
                    registerReceiver(receiver, connectionFilter)
                }

        // Starts location updates if the fine-location permission is already held; otherwise it
        // only asks for the permission.
        get_location()

        rainmeter_list_init(this, dbHelper)
        usbServiceProvider = UsbServiceProvider(this)
        usbServiceProvider.init()
    }


    override fun onStart() {
        super.onStart()
        usbServiceProvider.registerReceiver()
        val filter = IntentFilter()
        // Only broadcasts with this single action reach dataUpdatedReceiver.
        val pattern = String.format(INTENT_ACTION_PATTERN, this.context.packageName)
        filter.addAction(pattern)
        registerReceiver(dataUpdatedReceiver, filter)
        // Marked active before executeRefreshDisplay, which would otherwise skip a toast held back
        // while the activity was stopped.
        activeDisplay = true
        executeRefreshDisplay()
        // Runs on every start, so a changed sync_intervals preference takes effect the next time
        // the activity becomes visible.
        setAlarms()
    }

    override fun onStop() {
        super.onStop()
        // Location updates are only requested once the permission was granted
        if (::fusedLocationProviderClient.isInitialized && ::locationCallback.isInitialized)
            fusedLocationProviderClient.removeLocationUpdates(locationCallback)
        usbServiceProvider.unregisterReceiver()
        // Must mirror onStart, because unregistering a receiver that is not registered throws
        // IllegalArgumentException.
        unregisterReceiver(dataUpdatedReceiver)
        // From now on, network changes only set refreshDisplay, and onStart shows the latest one.
        activeDisplay = false
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            MY_PERMISSION_CODE -> {
                // An empty grantResults array means the request was interrupted, and it is handled
                // as denied.
                if ((grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                } else {
                    Toast.makeText(this, "Permission Denied", Toast.LENGTH_SHORT).show()
                }
            }
        }

    }

    //////////////////////////
    // SYNC ALARMS          //
    //////////////////////////

    fun setAlarms(){
        // Reads sync_intervals (default daily) and computes the first trigger time from now. It
        // then schedules a wakeup broadcast to SyncReceiver with a matching repeat interval.
        alarmManager = getSystemService(ALARM_SERVICE) as AlarmManager

        // Request code 0 and an equal intent on each call yield the same PendingIntent, so a new
        // call replaces alarms set earlier rather than adding more.
        val intent = Intent(this, SyncReceiver::class.java).let { intent ->
            PendingIntent.getBroadcast(this, 0, intent, 0)
        }

        val sharedPreference = PreferenceManager.getDefaultSharedPreferences(this)
        var interval = sharedPreference.getString("sync_intervals", "daily")
        var calendar = Calendar.getInstance()
        Log.i("SERVICE_TASK","INTERVAL: " + interval)
        // Any value other than the four handled below keeps a daily repeat, with the first trigger
        // at the current time.
        var repeatInterval: Long = AlarmManager.INTERVAL_DAY
        if(interval == "daily"){
            repeatInterval = AlarmManager.INTERVAL_DAY
            // Before 07:00 the first run is today at 07:05, e.g. 05:30 gives 07:05 the same day.
            // From 07:00 on it moves to tomorrow, e.g. 09:00 gives 07:05 the next day.
            if(calendar.get(Calendar.HOUR_OF_DAY) < 7){
                calendar.set(Calendar.HOUR_OF_DAY, 7)
                calendar.set(Calendar.MINUTE, 5)
            } else {
                calendar.add(Calendar.DAY_OF_YEAR,1)
                calendar.set(Calendar.HOUR_OF_DAY, 7)
                calendar.set(Calendar.MINUTE, 5)
            }
        } else if(interval == "hourly") {
            repeatInterval = AlarmManager.INTERVAL_HOUR
            // Moves to the next hour at five past: 14:40 becomes 15:40 and then 15:05:00, and
            // 14:02 likewise gives 15:05:00.
            calendar.add(Calendar.HOUR_OF_DAY,1)
            calendar.set(Calendar.MINUTE, 5)
            calendar.set(Calendar.SECOND, 0)
        } else if(interval == "15_min") {
            repeatInterval = 1000 * 60 * 15
            // Rounds up to the next quarter hour. At 14:07, 7 % 15 is 7, so 8 minutes are added to
            // reach 14:15:00. At 14:15 the remainder is 0, and a full 15 minutes give 14:30:00.
            calendar.add(Calendar.MINUTE,15-calendar.get(Calendar.MINUTE)%15)
            calendar.set(Calendar.SECOND, 0)
        } else if(interval == "5_min") {
            repeatInterval = 1000 * 60 * 5
            // Uses the same rounding on a 5-minute grid: 14:07 adds 3 to reach 14:10:00, and 14:10
            // adds 5 to reach 14:15:00.
            calendar.add(Calendar.MINUTE,5-calendar.get(Calendar.MINUTE)%5)
            calendar.set(Calendar.SECOND, 0)
        }
        Log.i("SERVICE_TASK","SET ALARM: " + calendar.timeInMillis)
        // RTC_WAKEUP compares against wall-clock time and wakes the device when the alarm fires.
        alarmManager.setExact(
            AlarmManager.RTC_WAKEUP,
            calendar.timeInMillis,
            intent
        )
        alarmManager.setRepeating(
            AlarmManager.RTC_WAKEUP,
            calendar.timeInMillis,
            repeatInterval,
            intent
        )
    }

    //////////////////////////
    // GPS                  //
    //////////////////////////

    private lateinit var mLastLocation: Location
    private var mMarker: Marker? = null
    private lateinit var fusedLocationProviderClient: FusedLocationProviderClient
    /**
     * Rebuilt by buildLocationRequest on each get_location or get_updatelocation call.
     */
    lateinit var locationRequest: LocationRequest

    @SuppressLint("MissingPermission")
    fun get_location() {
        //Request Location Permission
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // When the permission is missing, checkLocalPermission asks for it and returns false,
            // so no updates start now. Updates start only on a later call made while the
            // permission is held.
            if (checkLocalPermission()) {
                // The request and the callback must exist before requestLocationUpdates reads
                // locationRequest and locationCallback.
                buildLocationRequest()
                buildLocationCallback()

                fusedLocationProviderClient =
                    LocationServices.getFusedLocationProviderClient(this)
                // Results are delivered on the calling thread's looper, which is the main thread
                // when this is called from onCreate.
                fusedLocationProviderClient.requestLocationUpdates(
                    locationRequest,
                    locationCallback,
                    Looper.myLooper()
                )
            }
        }
    }
    @SuppressLint("MissingPermission")
    fun get_updatelocation() {
        //Request Location Permission
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // Same flow as get_location, but it uses the callback that also asks to confirm the
            // new position.
            if (checkLocalPermission()) {
                buildLocationRequest()
                buildLocationUpdateCallback()

                fusedLocationProviderClient =
                    LocationServices.getFusedLocationProviderClient(this)
                fusedLocationProviderClient.requestLocationUpdates(
                    locationRequest,
                    locationUpdateCallback,
                    Looper.myLooper()
                )
            }
        }
    }

    private fun buildLocationCallback() {
        locationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult?) {
                // A result may batch several fixes, and the last one in the list is taken; !!
                // throws on a null result.
                mLastLocation = locationResult!!.locations[locationResult.locations.size - 1] //get last location
                if (mMarker != null)
                    mMarker?.remove()

                // Stored on the shared list, where showLocationChangeDialog later reads them.
                rainmeter_list!!.longitude = mLastLocation.longitude
                rainmeter_list!!.latitude = mLastLocation.latitude
            }
        }

    }

    private fun buildLocationUpdateCallback() {
        locationUpdateCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult?) {
                mLastLocation = locationResult!!.locations[locationResult.locations.size - 1] //get last location
                if (mMarker != null)
                    mMarker?.remove()

                rainmeter_list!!.longitude = mLastLocation.longitude
                rainmeter_list!!.latitude = mLastLocation.latitude
                // Shown on each result that reaches this callback, after the coordinates are
                // stored, so YES saves the newest fix.
                showLocationChangeDialog()
            }
        }


    }

    private fun buildLocationRequest() {
        locationRequest = LocationRequest()
        // Asks for high accuracy, with updates about every 5 s but never faster than every 3 s,
        // and only after moving at least 10 m.
        locationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        locationRequest.interval = 5000
        locationRequest.fastestInterval = 3000
        locationRequest.smallestDisplacement = 10f
    }

    ////////////////////////
    // TOOLBAR            //
    ////////////////////////
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.top_nav_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId){
            R.id.action_settings -> {
                startActivity(Intent(this, SettingsActivity::class.java))
                true
            }
            R.id.action_sync -> {
                // Starts DataSyncService directly, independent of the scheduled SyncReceiver
                // alarm.
                startService(Intent(this, DataSyncService::class.java))
                true
            }

            else -> {
                // Items not handled above get this toast and then the default handling, whose
                // result is returned.
                Toast.makeText(this, "Other", Toast.LENGTH_SHORT).show()

                super.onOptionsItemSelected(item)
            }
        }
    }


    ////////////////////////
    // Permissions        //
    ////////////////////////

    private fun checkLocalPermission(): Boolean {
        // Returns true only when ACCESS_FINE_LOCATION is already granted. Otherwise it starts an
        // asynchronous permission request, answered in onRequestPermissionsResult with
        // MY_PERMISSION_CODE, and returns false right away.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Both branches send the same request, and no rationale UI is shown.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION))
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), MY_PERMISSION_CODE)
            else
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), MY_PERMISSION_CODE)
            return false
        } else
            return true
    }

    /////////
    // DIALOGS
    /////////

    fun showLocationChangeDialog(){
        // Confirms saving the coordinates last stored by a location callback onto the selected
        // rain meter.
        var builder = AlertDialog.Builder(this)
        builder.setTitle("Update location")
        builder.setMessage("Are you sure you want to update the location?")
        builder.setPositiveButton(
            "YES"
        ) { dialog, which ->
            var tmp_rainmeter = rainmeter_list!!.get_selected_rainmeter()!!
            // Copies the coordinates at the moment of the tap, which may be newer than when the
            // dialog opened.
            tmp_rainmeter.set_location(rainmeter_list!!.longitude, rainmeter_list!!.latitude)
            toast("Changes Saved")
            var navView: BottomNavigationView = findViewById(R.id.nav_view)
            // Then switches the bottom bar to the details screen.
            navView.selectedItemId = R.id.navigation_details
        }

        builder.setNegativeButton(
            "NO"
        ) { dialog, which ->
            toast("Cancelled")
        }

        val dialog: AlertDialog = builder.create()

        dialog.show()
    }

    /**
     * On YES, removes the selected meter's stored entries through db_e. Unlike
     * showClearThisDataDialog, it leaves db_r and the screen untouched.
     */
    fun showClearDeviceDataDialog(){
        var builder = AlertDialog.Builder(this)
        builder.setTitle("Clear device data")
        builder.setMessage("Are you sure you want to reset the data for this device? (The device memory will be cleared and not the app memory)")
        builder.setPositiveButton(
            "YES"
        ) { dialog, which ->
            var db_e = rainmeter_list!!.db_e
            var tmp_rainmeter: Rainmeter = rainmeter_list!!.get_selected_rainmeter()!!
            db_e.delete(tmp_rainmeter.get_id(), null, null, null)
            toast("Data cleared")
        }

        builder.setNegativeButton(
            "NO"
        ) { dialog, which ->
            toast("Cancelled")
        }

        val dialog: AlertDialog = builder.create()

        dialog.show()
    }

    /**
     * On YES, calls db_e.delete(true), then redraws the screen by reselecting the current tab, but
     * only when the rain meters or details tab is selected.
     */
    fun showClearAllDataDialog(){
        var builder = AlertDialog.Builder(this)
        builder.setTitle("Clear device data!")
        builder.setMessage("Are you sure you want to clear all data for all devices? (All rain, temperature and humidity data for all devices will be erased)")
        builder.setPositiveButton(
            "YES"
        ) { dialog, which ->
            rainmeter_list!!.db_e.delete(true)
            toast("Data cleared")
            var navView: BottomNavigationView = findViewById(R.id.nav_view)
            if(navView.selectedItemId == R.id.navigation_rain_meters)
                navView.selectedItemId = R.id.navigation_rain_meters
            else if(navView.selectedItemId == R.id.navigation_details)
                navView.selectedItemId = R.id.navigation_details

        }

        builder.setNegativeButton(
            "NO"
        ) { dialog, which ->
            toast("Cancelled")
        }

        val dialog: AlertDialog = builder.create()

        dialog.show()
    }
    /**
     * On YES, with at least one meter, deletes the selected meter's entries, calls
     * reset_last_downloaded for it and redraws the rain meters or details tab. With no meters
     * nothing is deleted, yet the toast still appears.
     */
    fun showClearThisDataDialog(){
        var builder = AlertDialog.Builder(this)
        builder.setTitle("Clear device data")
        builder.setMessage("Are you sure you want to clear the data for the selected device? (All rain, temperature and humidity data on the app for the device will be erased)")
        builder.setPositiveButton(
            "YES"
        ) { dialog, which ->
            if(rainmeter_list!!.rainmeter_list.isNotEmpty()) {
                rainmeter_list!!.db_e.delete(rainmeter_list!!.get_selected_rainmeter()!!.get_id(), null, null, null)
                rainmeter_list!!.db_r.reset_last_downloaded(rainmeter_list!!.get_selected_rainmeter()!!.get_id())
                var navView: BottomNavigationView = findViewById(R.id.nav_view)
                if(navView.selectedItemId == R.id.navigation_rain_meters)
                    navView.selectedItemId = R.id.navigation_rain_meters
                else if(navView.selectedItemId == R.id.navigation_details)
                    navView.selectedItemId = R.id.navigation_details
            }

            toast("Data cleared")
        }

        builder.setNegativeButton(
            "NO"
        ) { dialog, which ->
            toast("Cancelled")
        }

        val dialog: AlertDialog = builder.create()

        dialog.show()
    }
    /**
     * Information only: OK has an empty handler and just closes the dialog.
     */
    fun showPleaseDisconnectDialog(){
        var builder = AlertDialog.Builder(this)
        builder.setTitle("Disconnect device")
        builder.setMessage("Please disconnect the USB cable from the device to execute a connection to the server.")
        builder.setPositiveButton(
            "OK"
        ) { dialog, which ->
        }

        val dialog: AlertDialog = builder.create()

        dialog.show()
    }

    /**
     * The id is read before deleteRainmeter, and setSelectedRainmeter(0) runs after it, so the
     * selection then points to whichever meter list position 0 holds.
     */
    fun showDeleteDialog(){
        var builder = AlertDialog.Builder(this)
        builder.setTitle("Delete device")
        builder.setMessage("Are you sure you want to delete this device?")
        builder.setPositiveButton(
            "YES"
        ) { dialog, which ->
            var tmp_rainmeter = rainmeter_list!!.get_selected_rainmeter()!!
            rainmeter_list!!.deleteRainmeter(tmp_rainmeter.get_id())
            rainmeter_list!!.setSelectedRainmeter(0)
            toast("Device deleted")
            var navView: BottomNavigationView = findViewById(R.id.nav_view)
            navView.selectedItemId = R.id.navigation_details
        }

        builder.setNegativeButton(
            "NO"
        ) { dialog, which ->
            toast("Cancelled")
        }

        val dialog: AlertDialog = builder.create()

        dialog.show()
    }
}
