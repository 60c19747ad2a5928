/*
 * Hosts the app's main screen: a toolbar and bottom navigation wired to a navigation controller,
 * with the rain meter list loaded before the layout so the first fragment can read it. A
 * data-updated receiver (package-specific action) and the USB provider's receiver live from
 * onCreate to onDestroy, while a connectivity receiver lives only from onStart to onStop. Shared
 * flags, mostly in the companion, decide whether a refresh or connectivity toast runs now or
 * waits: activeDisplay is true only while started, and pleaseRefresh and refreshDisplay hold work
 * for the next onStart. Each start also reschedules the periodic SyncReceiver broadcast from the
 * "update_interval" preference, and Back is routed through backSelectFormat.
 */
package com.beltelin.weatherstation.main

import android.Manifest
import android.app.AlarmManager
import android.app.AlertDialog
import android.app.PendingIntent
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.location.Location
import android.net.ConnectivityManager
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.activity.addCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.navigation.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.setupActionBarWithNavController
import androidx.navigation.ui.setupWithNavController
import androidx.preference.PreferenceManager

import com.beltelin.weatherstation.R
import com.beltelin.weatherstation.data.WeatherStationDbHelper
import com.beltelin.weatherstation.data.display_db_contents
import com.beltelin.weatherstation.data.rainmeter_list
import com.beltelin.weatherstation.data.rainmeter_list_init
import com.beltelin.weatherstation.services.DataSyncService
import com.beltelin.weatherstation.settings.SettingsActivity
import com.beltelin.weatherstation.sync.DataUpdatedReceiver
import com.beltelin.weatherstation.sync.NetworkReceiver
import com.beltelin.weatherstation.sync.SyncReceiver
import com.beltelin.weatherstation.usbserial.UsbServiceProvider
import com.beltelin.weatherstation.value_editor.ChangeValueActivity
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.maps.model.Marker
import com.google.android.material.bottomnavigation.BottomNavigationView

import java.util.Calendar

import org.jetbrains.anko.toast

class MainActivity : AppCompatActivity() {

    /**
     * Formatted with the package name to make the action the data-updated receiver is registered
     * for; package p gives "p.DATA_UPDATED".
     */
    private val INTENT_ACTION_PATTERN = "%s.DATA_UPDATED"
    var TAG = "DATA_SYNC_SERVICE"
    lateinit var llProgressBar: ProgressBar
    lateinit var pbText: TextView
    lateinit var usbServiceProvider: UsbServiceProvider
    /**
     * Holds the last connectivity message taken by setRefreshDisplay; it starts with the same text
     * as lost_connection, so a first report of "No connection" raises no toast.
     */
    var current_network = "No connection"
    var dataUpdatedReceiver: DataUpdatedReceiver = DataUpdatedReceiver(this)
    var dbHelper: WeatherStationDbHelper = WeatherStationDbHelper(this)
    /**
     * Assigned at the start of onCreate; executeRefreshDisplay uses it for its toast, so that
     * method must not run earlier.
     */
    lateinit var context: Context
    lateinit var alarmManager: AlarmManager

    /**
     * Set by dataUpdated when a redraw has to wait, cleared by refreshScreen.
     */
    var pleaseRefresh: Boolean = false
    /* GPS */
    lateinit var locationRequest: LocationRequest
    lateinit var locationCallback: LocationCallback
    lateinit var locationUpdateCallback: LocationCallback


    // Network
    lateinit var receiver: NetworkReceiver
    lateinit var mConnMgr: ConnectivityManager


    private var fusedLocationProviderClient: FusedLocationProviderClient? = null
    private var mLastLocation: Location? = null
    private var mMarker: Marker? = null


    /**
     * matches treats current_network as a pattern that must cover all of data; the message
     * constants have no regex metacharacters, so this behaves as string equality. Example: current
     * "No connection", data "Wifi connected" gives no match, so the flag is set, the text stored
     * and a toast attempted.
     */
    fun setRefreshDisplay(data: String) {
        if (!data.matches(current_network.toRegex())) {
            refreshDisplay = true
            current_network = data
            executeRefreshDisplay()
        }
    }

    /**
     * While hidden, refreshDisplay stays true, so onStart's call shows the latest connectivity
     * message once the screen is back.
     */
    fun executeRefreshDisplay() {
        if (activeDisplay && refreshDisplay) {
            refreshDisplay = false
            Toast.makeText(context, current_network, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * These write companion fields, so the values are shared by every instance of the activity.
     */
    fun setWifiConnected(data: Boolean) {
        wifiConnected = data
    }

    fun setMobileConnected(data: Boolean) {
        mobileConnected = data
    }

    fun dataUpdated(type: String) {
        // The list is repopulated on every call, even when the redraw itself is deferred.
        rainmeter_list!!.PopulateRainmeterList()
        // A refresh during start-up, or while another screen is on top, is deferred via
        // pleaseRefresh and done in onStart, once the activity is visible.
        if (type == "UPDATE_ON_START" || !activeDisplay) {
            pleaseRefresh = true
        } else {
            refreshScreen()
        }
    }

    fun refreshScreen() {
        // The redraw is done by handing the current tab's id back to the bottom navigation, which
        // runs its selection handling for that same tab again.
        val navView: BottomNavigationView = findViewById(R.id.nav_view)
        navView.selectedItemId = navView.selectedItemId
        pleaseRefresh = false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate so it is ready for every later step that needs a Context.
        context = this
        super.onCreate(savedInstanceState)
        // The meters load before the layout: inflating it creates the start fragment, which reads them.
        rainmeter_list_init(this, dbHelper)
        // A recreated screen shows the meter that was selected before.
        savedInstanceState?.getString("selected_rainmeter")?.let { rainmeter_list!!.select_rain_meter(it) }
        setContentView(R.layout.activity_main)

        llProgressBar = findViewById(R.id.progressBar)
        pbText = findViewById(R.id.pbText)

        // setAlarms fetches the service again, so it does not rely on this assignment.
        alarmManager = this.getSystemService(ALARM_SERVICE) as AlarmManager
        val navView: BottomNavigationView = findViewById(R.id.nav_view)
        val navController = findNavController(R.id.nav_host_fragment)


        // Passing each menu ID as a set of Ids because each
        // menu should be considered as top level destinations.
        var appBarConfiguration: AppBarConfiguration = AppBarConfiguration.Builder(
            R.id.navigation_rain_meters,
            R.id.navigation_details,
            R.id.navigation_maps,
            R.id.navigation_charts
        )
            .setFallbackOnNavigateUpListener {
                // Returning false reports Up as unhandled when the controller has no destination
                // to go up to.
                false
            }
            .build()


        // Back is handled only by backSelectFormat while this callback is registered; it never
        // falls through to the default finish.
        onBackPressedDispatcher.addCallback(this) {
            backSelectFormat(this@MainActivity)
        }

        // The toolbar has to be the support action bar before setupActionBarWithNavController,
        // which drives that action bar's title and Up arrow.
        setSupportActionBar(findViewById(R.id.my_toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        setupActionBarWithNavController(navController, appBarConfiguration)
        navView.setupWithNavController(navController)


        display_db_contents()

        usbServiceProvider = UsbServiceProvider(this, llProgressBar)
        // init runs before registerReceiver; the matching unregister is in onDestroy.
        usbServiceProvider.init()
        usbServiceProvider.registerReceiver()

        val receiverFilter = IntentFilter()
        receiverFilter.addAction(
            java.lang.String.format(INTENT_ACTION_PATTERN, context.packageName)
        )
        // Registered here and unregistered in onDestroy, so changes made while another screen
        // (device settings, a sync) is on top still reach the list.
        registerReceiver(dataUpdatedReceiver, receiverFilter)


    }

    override fun onStart() {
        super.onStart()
        mConnMgr = this.getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        // The connectivity receiver is created and registered on every start and unregistered in
        // onStop, so each registration has one matching removal.
        if (mConnMgr != null) {
            val filter = IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
            receiver = NetworkReceiver(mConnMgr, this)
            registerReceiver(receiver, filter)
        }
        // activeDisplay is raised before the pending toast and the deferred redraw, so both now
        // run instead of being deferred again.
        activeDisplay = true
        executeRefreshDisplay()

        if (pleaseRefresh) {
            refreshScreen()
        }

        // Rescheduled on every start, so a changed interval preference takes effect when the user
        // returns from settings.
        setAlarms()
    }


    override fun onDestroy() {
        super.onDestroy()
        usbServiceProvider.unregisterReceiver()
        unregisterReceiver(dataUpdatedReceiver)
    }

    /**
     * Stores the selected meter's id for onCreate to restore; with no selection null is stored and
     * the restore is skipped.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("selected_rainmeter", rainmeter_list!!.get_selected_rainmeter()?.id)
    }

    override fun onStop() {
        super.onStop()
        unregisterReceiver(receiver)
        // From here on, dataUpdated only marks pleaseRefresh and connectivity toasts wait for the
        // next onStart.
        activeDisplay = false
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String?>,
        grantResults: IntArray
    ) {
        when (requestCode) {
            (MY_PERMISSION_CODE) -> {
                // An empty result array, as a cancelled request gives, is treated the same as a
                // denial.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (ContextCompat.checkSelfPermission(
                            this,
                            Manifest.permission.ACCESS_FINE_LOCATION
                        )
                        ==
                        PackageManager.PERMISSION_GRANTED
                    ) {
                    }
                } else {
                    Toast.makeText(this, "Permission Denied", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }


    fun setAlarms() {

        this.alarmManager = this.getSystemService(ALARM_SERVICE) as AlarmManager
        val intent = Intent(this, SyncReceiver::class.java)
        // Request code 0 and the same intent on each call address the same pending broadcast, so a
        // new schedule takes the place of the old one rather than adding another.
        val pendingIntent = PendingIntent.getBroadcast(this, 0, intent, 0)
        var sharedPref: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        // Missing preference means "daily"; a value other than the four handled leaves the
        // calendar at now with a one-day interval.
        var intervalString: String? = sharedPref.getString("update_interval", "daily")
        val calendar: Calendar = Calendar.getInstance()

        val dayInMillis: Long = AlarmManager.INTERVAL_DAY
        val hourInMillis: Long = AlarmManager.INTERVAL_HOUR
        val min15InMillis: Long = AlarmManager.INTERVAL_FIFTEEN_MINUTES
        val min5InMillis: Long = 300000
        var intervalInMillis: Long = dayInMillis

        Log.i("SERVICE_TASK", "INTERVAL: " + intervalString)

        if (intervalString == "daily") {
            // Daily runs at 7:05: at 6:30 it is today, at 7:00 or later it is tomorrow. Seconds
            // and milliseconds of the current time are kept.
            if (calendar.get(Calendar.HOUR_OF_DAY) < 7) {
                // current time before 7 AM
                // set time to 7 AM
                calendar.set(Calendar.HOUR_OF_DAY, 7)
                calendar.set(Calendar.MINUTE, 5)
            } else {
                // add a day to currently set time
                calendar.add(Calendar.DAY_OF_YEAR, 1)
                calendar.set(Calendar.HOUR_OF_DAY, 7)
                calendar.set(Calendar.MINUTE, 5)
            }
            intervalInMillis = dayInMillis

        } else if (intervalString == "hourly") {
            // Next hour at five past with seconds zeroed: 14:40 gives 15:05:00, and 14:02 also
            // gives 15:05:00.
            calendar.add(Calendar.HOUR_OF_DAY, 1);
            calendar.set(Calendar.MINUTE, 5);
            calendar.set(Calendar.SECOND, 0x00);
            intervalInMillis = hourInMillis
        } else if (intervalString == "15_min") {
            // The step is 1 to 15 minutes, never 0, so an exact quarter moves a full step: 10:07
            // adds 8 to give 10:15, and 10:15 adds 15 to give 10:30.
            val nearest15Minutes: Int = 15 - calendar[Calendar.MINUTE] % 15
            calendar.add(Calendar.MINUTE, nearest15Minutes)
            calendar.set(Calendar.SECOND, 0x00);
            intervalInMillis = min15InMillis
        } else if (intervalString == "5_min") {
            // Same as the quarter-hour case with step 5 (300000 ms is five minutes): 10:07 gives
            // 10:10, and 10:10 gives 10:15.
            val nearest5Minutes: Int = 5 - calendar[Calendar.MINUTE] % 5
            calendar.add(Calendar.MINUTE, nearest5Minutes)
            calendar.set(Calendar.SECOND, 0x00);
            intervalInMillis = min5InMillis
        }

        Log.i("SERVICE_TASK", "SET ALARM: " + calendar.timeInMillis)


        // The first trigger is the computed time, and later ones follow every intervalInMillis,
        // waking the device.
        alarmManager.setExact(AlarmManager.RTC_WAKEUP, calendar.timeInMillis, pendingIntent);
        alarmManager.setRepeating(
            AlarmManager.RTC_WAKEUP, calendar.timeInMillis,
            intervalInMillis,
            pendingIntent
        );
    }


    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.top_nav_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Settings and sync report the item handled; any other item shows a toast and returns whatever
     * the base class decides.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        // Handle item selection
        var ret_value = true
        when (item.itemId) {
            R.id.action_settings -> {
                val intent = Intent(this, SettingsActivity::class.java)
                startActivity(intent)
            }
            R.id.action_sync -> {
                val intent = Intent(this, DataSyncService::class.java)
                startService(intent)
            }

            else -> {
                Toast.makeText(this, "Other", Toast.LENGTH_SHORT).show()
                ret_value = super.onOptionsItemSelected(item)
            }
        }

        return ret_value
    }


    fun startChangeValueActivity() {
        val intent = Intent(this, ChangeValueActivity::class.java)

        intent.putExtra(TYPE, "H")

        // Throws if no meter is selected; the editor gets type "H" and the meter id under the
        // companion's extra keys.
        val rainmeter = rainmeter_list!!.get_selected_rainmeter()!!

        intent.putExtra(RAINMETER_ID, rainmeter.get_id())

        startActivity(intent)

    }

    /**
     * On YES, the location held by the list is copied into the selected meter and the details tab
     * is shown; NO only toasts.
     */
    fun showLocationChangeDialog() {
        val builder: AlertDialog.Builder = AlertDialog.Builder(this)
        builder.setTitle("Update location")
        builder.setMessage("Are you sure you want to update the location?")


        val dialogClickListener = DialogInterface.OnClickListener { dialog, which ->

            when (which) {
                DialogInterface.BUTTON_POSITIVE -> {
                    //get data
                    var rainmeterData = rainmeter_list!!.get_selected_rainmeter()!!

                    var mLat = rainmeter_list!!.latitude
                    var mLong = rainmeter_list!!.longitude

                    // Longitude is passed before latitude here.
                    rainmeterData.set_location(mLong, mLat)

                    toast("Changes Saved")

                    var navView: BottomNavigationView = findViewById(R.id.nav_view)
                    navView.selectedItemId = R.id.navigation_details
                }
                DialogInterface.BUTTON_NEGATIVE -> {
                    toast("Cancelled")
                } else -> {
                    // Do nothing
                }
            }


        }
        builder.setPositiveButton("YES", dialogClickListener)
        builder.setNegativeButton("NO", dialogClickListener)

        val dialog: AlertDialog = builder.create()
        dialog.show()

    }

    /**
     * Companion fields are process-wide, shared by every instance and readable by the receivers
     * handed this activity.
     */
    companion object {
        var refreshDisplay: Boolean = false
        const val any_connected = "Connected"
        const val wifi_connected = "Wifi connected"
        const val mobile_connected = "Mobile connected"
        const val lost_connection = "No connection"
        var wifiConnected: Boolean = false
        var mobileConnected: Boolean = false
        private val MY_PERMISSION_CODE = 1000
        /**
         * Starts true, so an update arriving before the first onStart, other than
         * "UPDATE_ON_START", redraws at once.
         */
        var activeDisplay = true

        /**
         * Keys for the extras read by the value editor.
         */
        const val TYPE = "TYPE"
        const val RAINMETER_ID = "RAINMETER_ID"
        const val DATE_DAY = "DATE_DAY"
        const val DATE_MONTH = "DATE_MONTH"
        const val DATE_YEAR = "DATE_YEAR"
        const val CONNECTED = "CONNECTED"


        const val ANY = "Any"

        const val WIFI = "WiFi"

    }
}

/**
 * On the charts tab, Back moves the "spin_format" spinner to another position picked by its
 * current label, and "Yearly" leaves for the rain meters tab. Details and maps go back to rain
 * meters. On any other tab the task moves to the background instead of finishing, so the activity
 * stays alive.
 */
fun backSelectFormat(root: MainActivity) {
    val navView: BottomNavigationView = root.findViewById(R.id.nav_view)
    if (navView.selectedItemId == R.id.navigation_charts) {
        val sp: Spinner? = root.findViewById(R.id.spin_format)
        // The comparison holds only when the adapter's items are strings equal to these labels;
        // with no spinner or an unmatched label nothing happens.
        if (sp?.selectedItem == "24 h") {
            sp?.setSelection(1)
        } else if (sp?.selectedItem == "7 Days") {
            sp?.setSelection(2)
        } else if (sp?.selectedItem == "31 Days") {
            sp?.setSelection(5)
        } else if (sp?.selectedItem == "Monthly") {
            sp?.setSelection(7)
        } else if (sp?.selectedItem == "Daily") {
            sp?.setSelection(6)
        } else if (sp?.selectedItem == "52 Weeks") {
            sp?.setSelection(7)
        } else if (sp?.selectedItem == "12 Months") {
            sp?.setSelection(7)
        } else if (sp?.selectedItem == "Yearly") {
            navView.selectedItemId = R.id.navigation_rain_meters
        }
    } else if (navView.selectedItemId == R.id.navigation_details) {
        navView.selectedItemId = R.id.navigation_rain_meters
    } else if (navView.selectedItemId == R.id.navigation_maps) {
        navView.selectedItemId = R.id.navigation_rain_meters
    } else {
        root.moveTaskToBack(true)
    }
}
