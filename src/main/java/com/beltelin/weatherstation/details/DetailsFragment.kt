/*
 * Builds the details screen for the selected rain meter: five small charts, today's and recent
 * rain, temperature, humidity and wind figures, battery level, and the last update and last sync
 * times. All data is read once in onCreateView from the shared rainmeter_list and its entry
 * database, so the screen shows a snapshot and is refreshed only when the view is created again.
 * The download, ping and clear-data buttons act only when the selected meter is also the connected
 * one, and they send commands through the USB service provider.
 */
package com.beltelin.weatherstation.details

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders

import com.beltelin.weatherstation.R
import com.beltelin.weatherstation.charts.ChartDataManagerConfiguration
import com.beltelin.weatherstation.charts.views.SmallBarChart
import com.beltelin.weatherstation.charts.views.SmallCompassChart
import com.beltelin.weatherstation.charts.views.SmallLineChart
import com.beltelin.weatherstation.charts.views.SmallVectorChart
import com.beltelin.weatherstation.data.Entry_Interval
import com.beltelin.weatherstation.data.Entry_Type
import com.beltelin.weatherstation.data.calendar_to_int
import com.beltelin.weatherstation.data.getLastQuarterHour
import com.beltelin.weatherstation.data.long_to_string_yearmonthday_hourminutesecond
import com.beltelin.weatherstation.data.now
import com.beltelin.weatherstation.data.rainmeter_list
import com.beltelin.weatherstation.usbserial.UsbServiceProvider

import java.util.Calendar

/**
 * Fragment that fills the details layout when its view is created and handles the device command
 * buttons and their dialogs.
 */
class DetailsFragment : Fragment() {

    private lateinit var detailsViewModel: DetailsViewModel
    /**
     * Log tag for the download button's pointer and progress messages; the step logs further down
     * write the same text as a literal.
     */
    private var TAG : String = "DETAILS_FRAGMENT"

    /**
     * Progress overlay views, kept as fields so the download click handler can show the overlay
     * and reset its text to 0% after onCreateView has returned.
     */
    private lateinit var llProgressBar: ProgressBar
    private lateinit var llProgressBarView: LinearLayout
    private lateinit var pbText: TextView
    /**
     * Read when used: a fragment restored while a recreated main screen inflates its layout is
     * constructed before that screen has made its provider.
     */
    private val usbServiceProvider: UsbServiceProvider get() = rainmeter_list!!.main_activity.usbServiceProvider

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {

        super.onCreateView(inflater,container,savedInstanceState)
        //FORMULA JE:
        //Tw1 = (wb1 * Math.atan(0.152 * Math.sqrt (RH + 8.3136))) + Math.atan(RH + wb1) - Math.atan(RH - 1.6763) + (0.00391838 * (Math.pow( RH, 1.5)) * Math.atan (0.0231 * RH)) - 4.686
        val localDateTime = getLastQuarterHour(now())

        detailsViewModel =
                ViewModelProviders.of(this).get(DetailsViewModel::class.java)

        val root = inflater.inflate(R.layout.fragment_details, container, false)
        llProgressBar = root.findViewById(R.id.progressBar)
        llProgressBarView = root.findViewById(R.id.llProgressBar)
        pbText = root.findViewById(R.id.pbText)


        // With no selected meter, the inflated layout is returned without charts, data or button
        // handlers, so every later get_selected_rainmeter()!! in this method runs only when a
        // meter is selected.
        if (rainmeter_list!!.get_selected_rainmeter() == null)
            return root

        // One configuration object serves all five charts: the meter, quarter-hour interval,
        // anchor time and seven entries stay the same, and only selectedEntryType is changed right
        // before each chart's setDataManager call.
        val config = ChartDataManagerConfiguration()
        config.selectedRainmeter = rainmeter_list!!.get_selected_rainmeter()!!.id
        config.selectedEntryInterval = Entry_Interval.QUARTER_HOUR
        config.selectedEntryType = Entry_Type.RAIN
        config.selectedDateTime = localDateTime
        config.runOnlyWithinDataBounds = false
        config.displayEntriesCount = 7
        config.rangeLimits = intArrayOf(0,10)

        val _small_chart_rain: SmallBarChart = root.findViewById(R.id.small_chart_rain)
        _small_chart_rain.setDataManager(rainmeter_list!!.db_e,config)

        config.selectedEntryType = Entry_Type.TEMPERATURE_HIGH

        val _small_chart_temperature: SmallLineChart = root.findViewById(R.id.small_chart_temperature)
        _small_chart_temperature.setDataManager(rainmeter_list!!.db_e,config)

        config.selectedEntryType = Entry_Type.HUMIDITY_HIGH

        val _small_chart_humidity: SmallLineChart = root.findViewById(R.id.small_chart_humidity)
        _small_chart_humidity.setDataManager(rainmeter_list!!.db_e,config)

        config.selectedEntryType = Entry_Type.WIND_SPEED

        val _small_chart_wind: SmallVectorChart = root.findViewById(R.id.small_chart_wind)
        _small_chart_wind.setDataManager(rainmeter_list!!.db_e,config)



        config.selectedEntryType = Entry_Type.WIND_DIRECTION

        val _small_chart_wind_dir: SmallCompassChart = root.findViewById(R.id.small_chart_wind_dir)
        _small_chart_wind_dir.setDataManager(rainmeter_list!!.db_e,config)



        // Opens DetailsActivity for the selected meter, passing TYPE "H", the meter id and its
        // connection value as extras.
        root.findViewById<Button>(R.id.btn_det_settings).setOnClickListener {
            val i = Intent(rainmeter_list!!.main_activity, DetailsActivity::class.java)
            i.putExtra("TYPE","H")
            i.putExtra("RAINMETER_ID",rainmeter_list!!.get_selected_rainmeter()!!.id)
            i.putExtra("CONNECTED",rainmeter_list!!.get_selected_rainmeter()!!.connection)
            startActivity(i)
        }

        // Hidden by default. It is shown with a click handler only when a device is connected and
        // it is the selected one; otherwise the button is also disabled.
        val btnDownload: Button = root.findViewById(R.id.btn_det_download)
        btnDownload.visibility = View.INVISIBLE
        // Device actions need an active connection and the selected meter to equal the connected
        // meter; otherwise the download button stays invisible and disabled.
        if (rainmeter_list!!.connectedStatus && rainmeter_list!!.get_selected_rainmeter() == rainmeter_list!!.get_connected_rainmeter()) {
            btnDownload.visibility = View.VISIBLE
            btnDownload.setOnClickListener {
                Log.i(TAG,"READ POINTER: " + usbServiceProvider.logPointerRead)
                Log.i(TAG,"WRITE POINTER: " + usbServiceProvider.logPointerWrite)
                // Equal read and write log pointers mean the device has no unread entries, so the
                // user gets a toast instead of a download.
                if (usbServiceProvider.logPointerRead != usbServiceProvider.logPointerWrite) {
                    Log.i(TAG, "PROGRESS: " + llProgressBar.toString())
                    // The overlay is shown at 0% before the download starts, so it is visible when
                    // the first progress update arrives.
                    llProgressBarView.visibility = View.VISIBLE
                    pbText.text = "0%"
                    usbServiceProvider.startDownloadProcedure()
                } else {
                    Toast.makeText(context, "NO DATA", Toast.LENGTH_SHORT).show()
                }
            }
        }
        else
            btnDownload.isEnabled = false



        val btnForcePing: Button = root.findViewById(R.id.btn_det_force_ping)
        // The same connection check as for the download button; when it fails, the ping button
        // stays visible but disabled.
        if (rainmeter_list!!.connectedStatus && rainmeter_list!!.get_selected_rainmeter() == rainmeter_list!!.get_connected_rainmeter()) {
            btnForcePing.setOnClickListener {
                // The GSM ping command is queued first, and the dialog then asks the user to
                // unplug the USB cable so the device can reach the server.
                usbServiceProvider.setupCommand(usbServiceProvider.ACTION_GSM_PING)

                showPleaseDisconnectDialog()
            }
        }
        else
            btnForcePing.isEnabled = false

        val btnClearData: Button = root.findViewById(R.id.btn_det_clear_data)
        // Clearing device data goes through a confirmation dialog; without a matching connection
        // the button is disabled.
        if (rainmeter_list!!.connectedStatus && rainmeter_list!!.get_selected_rainmeter() == rainmeter_list!!.get_connected_rainmeter()) {
            btnClearData.setOnClickListener {
                showClearDeviceDataDialog()
            }
        }
        else
            btnClearData.isEnabled = false




        root.findViewById<TextView>(R.id.txt_details_id).text = "ID: " + rainmeter_list!!.get_selected_rainmeter()!!.id

        root.findViewById<TextView>(R.id.txt_details_name).text = rainmeter_list!!.get_selected_rainmeter()!!.name

        val bLife = rainmeter_list!!.get_selected_rainmeter()!!.battery_life
        root.findViewById<TextView>(R.id.txt_details_battery).text = bLife.toString() + "%"

        val imgDetailsBattery: ImageView = root.findViewById(R.id.img_details_battery)
        // Battery icon thresholds, checked from the top: above 90 shows the full icon, 66 to 90
        // the 80 icon, 36 to 65 the 50 icon, 9 to 35 the 20 icon, and 8 or less the empty icon.
        // For example, 65 shows the 50 icon.
        if (bLife > 90)
            imgDetailsBattery.setImageResource(R.drawable.ic_battery_100)
        else if (bLife > 65)
            imgDetailsBattery.setImageResource(R.drawable.ic_battery_80)
        else if (bLife > 35)
            imgDetailsBattery.setImageResource(R.drawable.ic_battery_50)
        else if (bLife > 8)
            imgDetailsBattery.setImageResource(R.drawable.ic_battery_20)
        else
            imgDetailsBattery.setImageResource(R.drawable.ic_battery_0)

        // datetimeMax is the start of today (hour, minute and second set to 0); all daily queries
        // below use it.
        val cal = Calendar.getInstance()
        cal.set(Calendar.HOUR_OF_DAY,0)
        cal.set(Calendar.MINUTE,0)
        cal.set(Calendar.SECOND,0)
        val datetimeMax = calendar_to_int(cal)

        // Six days before today's midnight, so the range from datetimeMin to datetimeMax covers
        // seven days including today.
        cal.add(Calendar.DATE,-6)
        val datetimeMin = calendar_to_int(cal)


        // datetimeMinNow and datetimeMaxNow span the last two hours; the current temperature,
        // humidity and wind readings are looked up in this window.
        val now = Calendar.getInstance()
        val datetimeMaxNow = calendar_to_int(now)
        now.add(Calendar.HOUR_OF_DAY,-2)
        val datetimeMinNow = calendar_to_int(now)

        //CALCULATE RAIN

        val entries = rainmeter_list!!.db_e.select_and_fill(rainmeter_list!!.get_selected_rainmeter()!!.id,Entry_Type.RAIN,null,Entry_Interval.DAY,datetimeMin,datetimeMax)

        Log.i("DETAILS_FRAGMENT","STEP 6")


        val sumToday: TextView = root.findViewById(R.id.txt_sum_rain_today)
        val sumYesterday: TextView = root.findViewById(R.id.txt_sum_rain_yesterday)
        val sum7days: TextView = root.findViewById(R.id.txt_sum_rain_7_days)


        // The code treats the seventh daily entry as today and the sixth as yesterday. With fewer
        // than seven entries, all three rain totals show 0.
        if (entries.size >= 7) {
            //TODAY
            sumToday.text = entries[6].values[0].toString()
            //YESTERDAY
            sumYesterday.text = entries[5].values[0].toString()
            // The seven-day total adds only the first seven entries (indices 0 to 6), even if more
            // were returned.
            var _sum = 0
            //7 DAYS
            for (i in 0..6)
                _sum += entries[i].values[0]
            sum7days.text = _sum.toString()
        }
        else {
            sumToday.text = "0"
            sumYesterday.text = "0"
            sum7days.text = "0"
        }

        Log.i("DETAILS_FRAGMENT","STEP 7")


        //CALCULATE TEMPERATURE

        val minTemperatureCursor = rainmeter_list!!.db_e.select(rainmeter_list!!.get_selected_rainmeter()!!.id,Entry_Type.TEMPERATURE_LOW, Entry_Interval.DAY,datetimeMax)
        // Daily high and low values are read from the entry stored at today's midnight; the
        // current value comes from a quarter-hour query over the two-hour window.
        val maxTemperatureCursor = rainmeter_list!!.db_e.select(rainmeter_list!!.get_selected_rainmeter()!!.id,Entry_Type.TEMPERATURE_HIGH, Entry_Interval.DAY,datetimeMax)

        val curTemperatureCursor = rainmeter_list!!.db_e.db.select(rainmeter_list!!.get_selected_rainmeter()!!.id,Entry_Type.TEMPERATURE_CURRENT, Entry_Interval.QUARTER_HOUR,null,datetimeMinNow,datetimeMaxNow,null,false,1,null)


        Log.i("DETAILS_FRAGMENT","STEP 8")

        val sumTempCurrent: TextView = root.findViewById(R.id.txt_sum_temp_current)
        val sumTempHigh: TextView = root.findViewById(R.id.txt_sum_temp_high)
        val sumTempLow: TextView = root.findViewById(R.id.txt_sum_temp_low)

        var temperatureValue = 0.0

        val specialFormulaTxt: TextView = root.findViewById(R.id.txt_spec_formula)

        var temperatureValueInt = 0

        var temperatureHigh = 0
        var temperatureLow = 0
        // Each figure defaults to 0 when its cursor is empty, so a meter with no data for today
        // shows 0 and not an empty field.
        if (minTemperatureCursor.count > 0) {
            minTemperatureCursor.moveToNext()
            temperatureLow = minTemperatureCursor.getInt(minTemperatureCursor.getColumnIndexOrThrow("value"))
        }
        sumTempLow.text = temperatureLow.toString()

        if (maxTemperatureCursor.count > 0) {
            maxTemperatureCursor.moveToNext()
            temperatureHigh = maxTemperatureCursor.getInt(minTemperatureCursor.getColumnIndexOrThrow("value"))
        }
        sumTempHigh.text = temperatureHigh.toString()

        // temperatureValue keeps the current reading as a double for the formula below; it stays
        // 0.0 when there is no reading in the last two hours.
        if (curTemperatureCursor.count > 0) {
            curTemperatureCursor.moveToNext()
            temperatureValueInt = curTemperatureCursor.getInt(curTemperatureCursor.getColumnIndexOrThrow("value"))
            temperatureValue = temperatureValueInt.toDouble()
        }

        sumTempCurrent.text = temperatureValueInt.toString()

        Log.i("DETAILS_FRAGMENT","STEP 9")


        //CALCULATE HUMIDITY

        val minHumidityCursor = rainmeter_list!!.db_e.select(rainmeter_list!!.get_selected_rainmeter()!!.id,Entry_Type.HUMIDITY_LOW, Entry_Interval.DAY,datetimeMax)
        val maxHumidityCursor = rainmeter_list!!.db_e.select(rainmeter_list!!.get_selected_rainmeter()!!.id,Entry_Type.HUMIDITY_HIGH, Entry_Interval.DAY,datetimeMax)
        // Humidity follows the temperature pattern: daily low and high at today's midnight, and
        // the current value from the last two hours.
        val curHumidityCursor = rainmeter_list!!.db_e.db.select(rainmeter_list!!.get_selected_rainmeter()!!.id,Entry_Type.HUMIDITY_CURRENT, Entry_Interval.QUARTER_HOUR,null,datetimeMinNow,datetimeMaxNow,null,false,1,null)

        val sumHumidCurrent: TextView = root.findViewById(R.id.txt_sum_humid_current)
        val sumHumidHigh: TextView = root.findViewById(R.id.txt_sum_humid_high)
        val sumHumidLow: TextView = root.findViewById(R.id.txt_sum_humid_low)

        var humidityValue = 0.0
        var humidityHigh = 0
        var humidityLow = 0
        if (minHumidityCursor.count > 0) {
            minHumidityCursor.moveToNext()
            humidityLow = minHumidityCursor.getInt(minHumidityCursor.getColumnIndexOrThrow("value"))
        }
        sumHumidLow.text = humidityLow.toString()

        if (maxHumidityCursor.count > 0) {
            maxHumidityCursor.moveToNext()
            humidityHigh = maxHumidityCursor.getInt(minHumidityCursor.getColumnIndexOrThrow("value"))
        }
        sumHumidHigh.text = humidityHigh.toString()

        Log.i("DETAILS_FRAGMENT","STEP 10")


        // Declared as val and assigned in both branches; humidityValue stays 0.0 for the formula
        // when no recent reading exists.
        val humidityValueInt : Int
        if (curHumidityCursor.count > 0) {
            curHumidityCursor.moveToNext()
            humidityValueInt = curHumidityCursor.getInt(minHumidityCursor.getColumnIndexOrThrow("value"))
            humidityValue = humidityValueInt.toDouble()
        }
        else
            humidityValueInt = 0

        sumHumidCurrent.text = humidityValueInt.toString()



        Log.i("DETAILS_FRAGMENT","STEP 11")

        // Shows the current temperature minus the expression below, computed from the current
        // temperature and humidity doubles. With no recent readings both are 0: atan(0) is 0 and
        // atan(-1.6763) is about -1.03, so the expression is about 1.03 - 4.686 = -3.65 and the
        // text shows about 3.65.
        specialFormulaTxt.text = (temperatureValue - (Math.atan(0.152 * Math.sqrt(humidityValue + 8.3136)) * temperatureValue + Math.atan(humidityValue + temperatureValue) - Math.atan(humidityValue - 1.6763) +
                (0.00391838 * (Math.pow(humidityValue,1.5)) * Math.atan(0.0231 * humidityValue)) - 4.686)).toString()

        //CALCULATE WIND

        val maxWindCursor = rainmeter_list!!.db_e.select(rainmeter_list!!.get_selected_rainmeter()!!.id,Entry_Type.WIND_SPEED, Entry_Interval.DAY,datetimeMax)
        val sumWindHigh: TextView = root.findViewById(R.id.txt_sum_wind_high)

        var windHigh = 0
        // Today's peak wind speed, read from the daily entry at today's midnight, with 0 when none
        // exists.
        if (maxWindCursor.count > 0) {
            maxWindCursor.moveToNext()
            windHigh = maxWindCursor.getInt(minHumidityCursor.getColumnIndexOrThrow("value"))
        }
        sumWindHigh.text = windHigh.toString()

        // The most recent quarter-hour wind speed in the last two hours; its datetime is kept so
        // the wind direction can be read for the same moment.
        val curWindCursor = rainmeter_list!!.db_e.db.select(rainmeter_list!!.get_selected_rainmeter()!!.id,Entry_Type.WIND_SPEED, Entry_Interval.QUARTER_HOUR,null,datetimeMinNow,datetimeMaxNow,null,false,1,null)
        val windDatetime: Long

        var windValue = 0
        if (curWindCursor.count > 0) {
            curWindCursor.moveToNext()
            windValue = curWindCursor.getInt(curWindCursor.getColumnIndexOrThrow("value"))
            // windDatetime is assigned in both branches, and 0 marks that no recent wind reading
            // was found.
            windDatetime = curWindCursor.getLong(curWindCursor.getColumnIndexOrThrow("datetime"))
        }
        else
            windDatetime = 0

        // The compass chart is given the current wind speed, or 0 if there is no recent reading.
        _small_chart_wind_dir.value = windValue


        Log.i("DETAILS_FRAGMENT","STEP 12")

        var windDirValue = 0
        // The direction is looked up at the exact datetime of the wind speed reading, so speed and
        // direction belong to one record time. With no speed reading, the query is skipped and the
        // direction stays 0.
        if (windDatetime != 0L) {
            val armDirCursor = rainmeter_list!!.db_e.db.select(rainmeter_list!!.get_selected_rainmeter()!!.id,Entry_Type.WIND_DIRECTION, Entry_Interval.QUARTER_HOUR,windDatetime,null,null,null,false,1,null)
            if (armDirCursor.count > 0) {
                armDirCursor.moveToNext()
                windDirValue = armDirCursor.getInt(armDirCursor.getColumnIndexOrThrow("value"))
            }
            armDirCursor.close()
        }

        _small_chart_wind_dir.setDirection(windDirValue)

        // setEntries is called after both the value and the direction are set on the compass
        // chart.
        _small_chart_wind_dir.setEntries()
        // The eight query cursors are closed together here, after their last read; the direction
        // cursor is closed where it is opened.
        for (cursor in listOf(minTemperatureCursor, maxTemperatureCursor, curTemperatureCursor, minHumidityCursor, maxHumidityCursor, curHumidityCursor, maxWindCursor, curWindCursor)) cursor.close()



        val sumLastUpdated: TextView = root.findViewById(R.id.txt_sum_last_updated)
        // Last-updated time: the database's maximum value for this meter, formatted as
        // year-month-day hour:minute:second.
        sumLastUpdated.text = long_to_string_yearmonthday_hourminutesecond(rainmeter_list!!.db_e.select_max_value_for_rainmeter(rainmeter_list!!.get_selected_rainmeter()!!.id))

        val sumLastSync: TextView = root.findViewById(R.id.txt_sum_last_sync)
        // Last sync time: the meter's last_downloaded calendar, converted with calendar_to_int and
        // formatted the same way.
        sumLastSync.text = long_to_string_yearmonthday_hourminutesecond(calendar_to_int(rainmeter_list!!.get_selected_rainmeter()!!.last_downloaded))




        return root
    }

    /**
     * Informational dialog shown after a ping command is queued; it builds on the hosting
     * activity.
     */
    fun showPleaseDisconnectDialog() {
        val builder = AlertDialog.Builder(this.activity)
        builder.setTitle("Disconnect device")
        builder.setMessage("Please disconnect the USB cable from the device to execute a connection to the server.")
        // The OK handler is empty, so pressing OK only dismisses the dialog.
        val dialogClickListener = DialogInterface.OnClickListener { dialog, which ->

        }
        builder.setPositiveButton("OK", dialogClickListener)
        val alert = builder.create()
        alert.show()
    }

    /**
     * Confirmation dialog for clearing data; one listener handles both buttons and tells them
     * apart by which.
     */
    fun showClearDeviceDataDialog() {
        val builder = AlertDialog.Builder(this.activity)
        builder.setTitle("Clear device data")
        builder.setMessage("Are you sure you want to reset the data for this device? (The device memory will be cleared and not the app memory)")
        val dialogClickListener = DialogInterface.OnClickListener { dialog, which ->
            when (which) {
                DialogInterface.BUTTON_POSITIVE -> {
                    // The reset command is only queued here, and the "Data cleared" toast is shown
                    // right after without waiting for any device reply. Its message says this
                    // clears device memory, not app memory.
                    reset_log_pointer()
                    Toast.makeText(context, "Data cleared", Toast.LENGTH_SHORT).show()
                }
                DialogInterface.BUTTON_NEGATIVE -> Toast.makeText(context, "Cancelled", Toast.LENGTH_SHORT).show()
            }
        }
        builder.setPositiveButton("YES", dialogClickListener)
        builder.setNegativeButton("NO", dialogClickListener)
        val alert = builder.create()
        alert.show()
    }

    /**
     * Sends the command that resets the device's log read pointer; it is only reached after the
     * user confirms with YES.
     */
    fun reset_log_pointer() {
        usbServiceProvider.setupCommand(usbServiceProvider.ACTION_RESET_LOG_READ_POINTER)
    }


}
