package com.beltelin.weatherstation.details

import android.content.Context
import android.graphics.Color
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.CompoundButton
import android.widget.Switch
import android.widget.TextView

import com.beltelin.weatherstation.R
import com.beltelin.weatherstation.data.calendar_to_int
import com.beltelin.weatherstation.data.long_to_string_yearmonthday_hourminutesecond
import com.beltelin.weatherstation.data.rainmeter_list
import com.github.mikephil.charting.charts.PieChart
import com.github.mikephil.charting.data.PieData
import com.github.mikephil.charting.data.PieDataSet
import com.github.mikephil.charting.data.PieEntry

class DetailsAdapter(context: Context) : BaseAdapter() {
    private val mInflator: LayoutInflater = LayoutInflater.from(context)

    val DET_NAME = "Name:"
    private val names = arrayListOf("ID:" , "Name:","Battery:","Download data:","Last sync:","Cell number:",
        "Cell data:","Longitude:","Latitude:","Version:","Values:","Memory Used:","Registered:",
        "Power save:", "Reset device memory:","Reset app memory:","Delete device:","Connect to Server:", "Latest data:")

    private val values = arrayListOf("0" , "Sample Farm 1","90%","Download","2019/02/02",
                                     "012 345 6789", "20.23MB","26.214587","-26.214587", "C1.02.05",
                                     "Values", "20MB", "N", "N", "Reset",
                                     "Reset", "Delete", "Connect")

    val DANGER_COLOURS = intArrayOf(Color.rgb(255, 46, 46), Color.rgb(184, 184, 184))
    val WARNING_COLOURS = intArrayOf(Color.rgb(227, 176, 23), Color.rgb(184, 184, 184))
    val SUCCESS_COLOURS = intArrayOf(Color.rgb(76, 209, 61), Color.rgb(184, 184, 184))
    val LTGRAY = -0x111112

    /**
     * This runs once when the adapter is built, before any row is created. Construction throws if
     * rainmeter_list or its selected rainmeter is null.
     */
    init{
        val _id = rainmeter_list!!.get_selected_rainmeter()!!.id
        rainmeter_list!!.PopulateRainmeter(_id, rainmeter_list!!.selectedRainmeter)
    }

    override fun getCount(): Int {
        // This returns early on an empty list before get_selected_rainmeter()!! is reached,
        // because that call would throw with nothing to select.
        if (rainmeter_list!!.rainmeter_list.size == 0) return 0

        val rainmeter = rainmeter_list!!.get_selected_rainmeter()!!
        val type = rainmeter.device_type
        val connection = rainmeter.connection
        Log.i("CURRENT_LOG", "SELECTED RAINMETER "+type)
        Log.i("CURRENT_LOG", "RAINMTETER LIST SIZE "+connection)
        // The row count for each type and connection pair must stay in step with the position
        // mapping in getView. The last counted position always falls to that mapping's else
        // branch, which is the reset-app-memory row (the delete row for C/Y). Pairs not listed
        // give 0 rows.
        return when {
            (type == "D" && connection == "Y") -> 11
            (type == "D" && connection == "N") -> 9
            (type == "G" && connection == "Y") -> 13
            (type == "G" && connection == "N") -> 11
            (type == "C" && connection == "Y") -> 7
            (type == "C" && connection == "N") -> 8
            else -> 0
        }
    }

    override fun getItem(position: Int): Any {
        return "TEST STRING"
    }

    override fun getItemId(position: Int): Long {
        // The row id is the position itself, so ids are only stable while the row layout for the
        // selected device stays the same.
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // A new row is inflated on every call and convertView is never reused. Each row's content
        // therefore depends only on position and the currently selected rainmeter.
        var result: View
        val rainmeter = rainmeter_list!!.get_selected_rainmeter()!!
        val dev_type = rainmeter.device_type
        val connection = rainmeter.connection

        // Rows are chosen by position for each type and connection pair. For example, "D"/"N"
        // counts 9 rows: positions 0 to 6 are detail rows, position 7 is the delete row and
        // position 8 the reset-app-memory row. DetailsActivity's is...Item tests use the same
        // positions.
        when{
            (dev_type == "D" && connection == "Y") -> {
                result =
                        when (position){
                            0 -> getLine_ID(parent)
                            1 -> getLine_Name(parent)
                            2 -> getLine_LastUpdated(parent)
                            3 -> getLine_LastDataAge(parent)
                            4 -> getLine_Battery(parent)
                            5 -> getLine_Longitude(parent)
                            6 -> getLine_Latitude(parent)
                            7 -> getLine_Version(parent)
                            8 -> getLine_MemoryUsed(parent)
                            9 -> getLine_DeleteDevice(parent)
                            else -> getLine_ResetAppMemory(parent)
                        }
            }
            (dev_type == "D" && connection == "N") -> {
                result =
                        when (position){
                            0 -> getLine_ID(parent)
                            1 -> getLine_Name(parent)
                            2 -> getLine_LastUpdated(parent)
                            3 -> getLine_LastDataAge(parent)
                            4 -> getLine_Longitude(parent)
                            5 -> getLine_Latitude(parent)
                            6 -> getLine_Version(parent)
                            7 -> getLine_DeleteDevice(parent)
                            else -> getLine_ResetAppMemory(parent)
                        }
            }
            (dev_type == "G" && connection == "Y") -> {
                result =
                        when (position){
                            0 -> getLine_ID(parent)
                            1 -> getLine_Name(parent)
                            2 -> getLine_LastUpdated(parent)
                            3 -> getLine_LastDataAge(parent)
                            4 -> getLine_Battery(parent)
                            5 -> getLine_Longitude(parent)
                            6 -> getLine_Latitude(parent)
                            7 -> getLine_Version(parent)
                            8 -> getLine_MemoryUsed(parent)
                            9 -> getLine_DeleteDevice(parent)
                            10 -> getLine_PowerSaveMode(parent, connection)
                            11 -> getLine_ForceGSMPing(parent)
                            else -> getLine_ResetAppMemory(parent)
                        }
            }
            (dev_type == "G" && connection == "N") -> {
                result =
                        when (position){
                            0 -> getLine_ID(parent)
                            1 -> getLine_Name(parent)
                            2 -> getLine_LastUpdated(parent)
                            3 -> getLine_LastDataAge(parent)
                            4 -> getLine_Battery(parent)
                            5 -> getLine_Longitude(parent)
                            6 -> getLine_Latitude(parent)
                            7 -> getLine_Version(parent)
                            8 -> getLine_MemoryUsed(parent)
                            9 -> getLine_DeleteDevice(parent)
                            else -> getLine_ResetAppMemory(parent)
                        }
            }
            (dev_type == "C" && connection == "Y") -> {
                result =
                        when (position){
                            0 -> getLine_ID(parent)
                            1 -> getLine_Name(parent)
                            2 -> getLine_LastUpdated(parent)
                            3 -> getLine_LastDataAge(parent)
                            4 -> getLine_Longitude(parent)
                            5 -> getLine_Latitude(parent)
                            else -> getLine_DeleteDevice(parent)
                        }
            }
            else -> {
                result =
                        when (position){
                            0 -> getLine_ID(parent)
                            1 -> getLine_Name(parent)
                            2 -> getLine_LastUpdated(parent)
                            3 -> getLine_LastDataAge(parent)
                            4 -> getLine_Longitude(parent)
                            5 -> getLine_Latitude(parent)
                            6 -> getLine_DeleteDevice(parent)
                            else -> getLine_ResetAppMemory(parent)
                        }
            }
        }
        return result

    }

    /*****************************************************************
     * Sets up the pie chart in the given root view to display the
     * provided value as a percentage.
     * When inverted, the colours of the graph reflect values where a
     * higher value is worse (e.g. memory used).
     *
     * @param root is the root layout view
     * @param value is the value that should be displayed
     * @param inv is the inverted variable to make the graph work for negative values
     ******************************************************************/
    fun createPieGraph(root: View, value: Float, inv: Boolean) {
        // The chart is looked up by the chart_battery id. Both the battery row and the memory row
        // inflate details_battery_list_view, so both draw through this same id.
        val pieGraph = root.findViewById<PieChart>(R.id.chart_battery)
        val df = java.text.DecimalFormat("##0")

        pieGraph?.setUsePercentValues(true)
        pieGraph?.getDescription()?.setEnabled(false)
        pieGraph?.setDrawHoleEnabled(true)
        pieGraph?.setHoleColor(LTGRAY)
        pieGraph?.setHoleRadius(75f)
        pieGraph?.setTransparentCircleRadius(0f)
        // The centre text is rounded to a whole number with no decimals. For example, 29.6 shows
        // as "30%" while the slice still uses 29.6.
        pieGraph?.setCenterText(df.format(value) + "%")
        pieGraph.setCenterTextSize(30f)

        val PieValues = ArrayList<PieEntry>()
        // The value slice is added first so it takes the first colour of each colour pair. The
        // 100-value remainder takes the grey second colour. Both slices total 100, so a value
        // above 100 makes the remainder negative.
        PieValues.add(PieEntry(value,""))
        PieValues.add(PieEntry(100-value,""))

        //add data
        val dataSet = PieDataSet(PieValues, "")
        // When inverted, a high value is the bad case, as with memory used. The thresholds are
        // strict: 90 itself is still warning colours, and 65 itself is still success colours. For
        // example, 70 gives warning colours.
        if(inv){
            when {
                value > 90 -> dataSet.setColors(DANGER_COLOURS, 255)
                value > 65 -> dataSet.setColors(WARNING_COLOURS, 255)
                else -> dataSet.setColors(SUCCESS_COLOURS, 255)
            }
        }else{
            // When not inverted, a low value is the bad case, as with battery. Below 15 gives
            // danger colours, 15 up to just under 45 gives warning colours, and 45 or more gives
            // success colours.
            when {
                value < 15 -> dataSet.setColors(DANGER_COLOURS, 255)
                value < 45 -> dataSet.setColors(WARNING_COLOURS, 255)
                else -> dataSet.setColors(SUCCESS_COLOURS, 255)
            }
        }
        dataSet.setDrawValues(false)
        val datax = PieData(dataSet)

        // Existing chart data is cleared before the new data set is attached, so no earlier
        // entries remain.
        pieGraph?.clear()
        pieGraph?.data = datax
        pieGraph?.getDescription()?.text = ""
        // Percentages are spread over 270 degrees rather than a full circle. For example, 40%
        // draws a 108 degree slice, and 90 degrees of the circle stay empty.
        pieGraph?.setMaxAngle(270f)
        pieGraph?.setRotationAngle(90f)

        pieGraph?.legend?.isEnabled = false//no legend
    }

    /**********************************************************************
     * Creates a text view that displays the ID of the device.
     *
     * @param parent is the parent viewgroup of the textview
     * @return the view to be displayed as an item in the list
     **********************************************************************/
    fun getLine_ID(parent: ViewGroup?): View{
        // The row is inflated against parent for its layout params but not attached, because the
        // list adds the returned view itself.
        val result = mInflator.inflate(R.layout.details_list_view, parent, false)
        //get label
        var tv = result.findViewById<TextView>(R.id.text_label)!!
        tv.text = names[0]
        //get value
        tv = result.findViewById<TextView>(R.id.text_value)!!
        val rainmeter = rainmeter_list!!.get_selected_rainmeter()!!
        tv.text = rainmeter.id

        return result
    }

    /**
     * This reuses the "ID:" label at names[0], so it looks the same as the device ID row and only
     * the value differs.
     */
    fun getLine_OrgID(parent: ViewGroup?): View{
        val result = mInflator.inflate(R.layout.details_list_view, parent, false)
        //get label
        var tv = result.findViewById<TextView>(R.id.text_label)!!
        tv.text = names[0]
        //get value
        tv = result.findViewById<TextView>(R.id.text_value)!!
        val rainmeter = rainmeter_list!!.get_selected_rainmeter()!!
        tv.text = rainmeter.org_id

        return result
    }

    /***********************************************************************
     * Creates a list item with the name of the device
     *
     * @parent is the parent view group to the textview
     * @return the view to be used in the list
     **********************************************************************/
    fun getLine_Name(parent: ViewGroup?): View{
        val result = mInflator.inflate(R.layout.details_list_view, parent, false)
        //get label
        var tv = result.findViewById<TextView>(R.id.text_label)!!
        tv.text = names[1]
        //get value
        tv = result.findViewById<TextView>(R.id.text_value)!!
        val rainmeter = rainmeter_list!!.get_selected_rainmeter()!!
        tv.text = rainmeter.name

        return result
    }

    /*************************************************************************
     * Creates the list item for the piegraph that shows the battery power
     *
     * @parent is the parent viewgroup of the list item
     * @return a view to be used as a list item
     **************************************************************************/
    fun getLine_Battery(parent: ViewGroup?): View{
        val result = mInflator.inflate(R.layout.details_battery_list_view, parent, false)
        val tv = result.findViewById<TextView>(R.id.text_label)!!
        tv.text = names[2]
        val rainmeter = rainmeter_list!!.get_selected_rainmeter()!!
        // Battery uses the non-inverted colours, so a lower charge moves toward danger.
        createPieGraph(result, rainmeter.battery_life.toFloat(), false)
        return result
    }

    /**************************************************************************
     * The LastUpdated textview
     *
     * @parent is the called parent
     * @return a view to be used as a list item
     *************************************************************************/
    fun getLine_LastUpdated(parent: ViewGroup?):View{
        //inflate the view
        val result = mInflator.inflate(R.layout.details_list_view_with_extra, parent, false)
        //get label
        var tv = result.findViewById<TextView>(R.id.text_label)!!
        // Labels are read from names by fixed index. Index 4 is "Last sync:" and index 18 is
        // "Latest data:". Reordering names changes which label each row shows.
        tv.text = names[4]
        //get value
        tv = result.findViewById<TextView>(R.id.text_value)!!
        val rainmeter = rainmeter_list!!.get_selected_rainmeter()!!
        // last_downloaded is converted by calendar_to_int before formatting, so the formatter gets
        // a number rather than the calendar value itself.
        tv.text = long_to_string_yearmonthday_hourminutesecond(calendar_to_int(rainmeter.last_downloaded))
        //get extra info
        tv = result.findViewById<TextView>(R.id.txt_extra_info)
        tv.text = "The last time the app synchronized with the server."

        return result
    }

    /*************************************************************************
     * This list item shows the time of the newest retrieved data. Thus how recent is
     * the data.
     *
     * @return a view that will be used as an item in the list
     ***********************************************************************/
    fun getLine_LastDataAge(parent: ViewGroup?):View{
        //inflate the view
        val result = mInflator.inflate(R.layout.details_list_view_with_extra, parent, false)
        //get label
        var tv = result.findViewById<TextView>(R.id.text_label)!!
        tv.text = names[18]
        //get value
        tv = result.findViewById<TextView>(R.id.text_value)!!
        //get the value for DB_E
        val e = rainmeter_list!!.db_e
        val rainmeter = rainmeter_list!!.get_selected_rainmeter()!!
        // The value returned for this rainmeter's id is formatted as a timestamp, in the same way
        // as the last sync row.
        val longval = e.select_max_value_for_rainmeter(rainmeter.id)
        tv.text = long_to_string_yearmonthday_hourminutesecond(longval)
        //get extra info
        tv = result.findViewById<TextView>(R.id.txt_extra_info)
        tv.text = "The youngest available data for this device."

        return result
    }

    /*************************************************************************
     * Creates the text view of the list item that displays the cell number
     * of the device.
     *
     ************************************************************************/
    fun getLine_CellNumber(parent: ViewGroup?):View{
        //inflate the view
        val result = mInflator.inflate(R.layout.details_list_view, parent, false)
        //get label
        var tv = result.findViewById<TextView>(R.id.text_label)!!
        tv.text = names[5]
        //get value
        tv = result.findViewById<TextView>(R.id.text_value)!!
        val rainmeter = rainmeter_list!!.get_selected_rainmeter()!!
        tv.text = rainmeter.cell_num
        return result
    }

    /***********************************************************************
     * This text item shows the cell data of the device in Mb
     ********************************************************************/
    fun getLine_CellData(parent: ViewGroup?):View{
        //inflate the view
        val result = mInflator.inflate(R.layout.details_list_view, parent, false)
        //get label
        var tv = result.findViewById<TextView>(R.id.text_label)!!
        tv.text = names[6]
        //get value
        tv = result.findViewById<TextView>(R.id.text_value)!!
        val rainmeter = rainmeter_list!!.get_selected_rainmeter()!!
        tv.text = rainmeter.cell_data.toString()+" Mb"
        return result
    }

    /**************************************************************************
     *  THis is the view of the longitude
     *
     * **********************************************************************/
    fun getLine_Longitude(parent: ViewGroup?):View{
        // The pattern gives exactly six decimal places and at least one integer digit. For
        // example, 26.2145873 shows as "26.214587" and 0.5 shows as "0.500000".
        val df = java.text.DecimalFormat("#0.000000")
        //inflate the view
        val result = mInflator.inflate(R.layout.details_list_view, parent, false)
        //get label
        var tv = result.findViewById<TextView>(R.id.text_label)!!
        tv.text = names[7]
        //get value
        tv = result.findViewById<TextView>(R.id.text_value)!!
        val rainmeter = rainmeter_list!!.get_selected_rainmeter()!!
        tv.text = df.format(rainmeter.get_longitude())
        return result
    }

    /*************************************************************************
     *  THis is the view of the latitude
     *
     * **********************************************************************/
    fun getLine_Latitude(parent: ViewGroup?):View{
        // This uses the same six decimal pattern as longitude. A negative value keeps its minus
        // sign, so -26.214587 shows as "-26.214587".
        val df = java.text.DecimalFormat("#0.000000")
        //inflate the view
        val result = mInflator.inflate(R.layout.details_list_view, parent, false)
        //get label
        var tv = result.findViewById<TextView>(R.id.text_label)!!
        tv.text = names[8]
        //get value
        tv = result.findViewById<TextView>(R.id.text_value)!!
        val rainmeter = rainmeter_list!!.get_selected_rainmeter()!!
        tv.text = df.format(rainmeter.get_latitude())
        return result

    }

    /**************************************************************************
     * This list item shows the version of the sensor
     **************************************************************************/
    fun getLine_Version(parent: ViewGroup?):View{
        //inflate the view
        val result = mInflator.inflate(R.layout.details_list_view, parent, false)
        //get label
        var tv = result.findViewById<TextView>(R.id.text_label)!!
        tv.text = names[9]
        //get value
        tv = result.findViewById<TextView>(R.id.text_value)!!
        val rainmeter = rainmeter_list!!.get_selected_rainmeter()!!
        tv.text = rainmeter.version
        return result
    }

    /*******************************************************************
     * Shows the memory state of the device
     ********************************************************************/
    fun getLine_MemoryUsed(parent: ViewGroup?):View{
        //inflate the view
        val result = mInflator.inflate(R.layout.details_battery_list_view, parent, false)
        //get label
        var tv = result.findViewById<TextView>(R.id.text_label)!!
        tv.text = names[11]

        val rainmeter = rainmeter_list!!.get_selected_rainmeter()!!
        // Memory uses the inverted colours, so more memory used moves toward danger.
        createPieGraph(result, rainmeter.memory_used.toFloat(), true)
        return result
    }

    /*******************************************************************
     * Creates the list item for resetting the values stored on the device
     *********************************************************************/
    fun getLine_ResetDeviceMemory(parent: ViewGroup?):View{
        //inflate the view
        val result = mInflator.inflate(R.layout.details_list_view_with_extra, parent, false)
        //get label
        var tv = result.findViewById<TextView>(R.id.text_label)!!
        tv.text = names[14]
        //get value
        tv = result.findViewById<TextView>(R.id.text_value)!!
        // Action rows take their button text from values by fixed index. Index 14 and index 15 are
        // both "Reset", and index 16 is "Delete".
        tv.text = values[14]
        //get extra info
        tv = result.findViewById<TextView>(R.id.txt_extra_info)
        tv.text = "Clear the device data memory. (This will not affect the data on the app)"
        return result
    }

    fun getLine_ResetAppMemory(parent: ViewGroup?):View{
        //inflate the view
        val result = mInflator.inflate(R.layout.details_list_view_with_extra, parent, false)
        //get label
        var tv = result.findViewById<TextView>(R.id.text_label)!!
        tv.text = names[15]
        //get value
        tv = result.findViewById<TextView>(R.id.text_value)!!
        tv.text = values[15]
        //get extra info
        tv = result.findViewById<TextView>(R.id.txt_extra_info)
        tv.text = "Delete all data for this device from the app."
        return result
    }

    fun getLine_DownloadDeviceMemory(parent: ViewGroup?):View{
        //inflate the view
        val result = mInflator.inflate(R.layout.details_list_view_with_extra, parent, false)
        //get label
        var tv = result.findViewById<TextView>(R.id.text_label)!!
        tv.text = names[3]
        //get value
        tv = result.findViewById<TextView>(R.id.text_value)!!
        tv.text = values[3]
        //get extra info
        tv = result.findViewById<TextView>(R.id.txt_extra_info)
        tv.text = "Download data from device to app."
        return result
    }

    /*****************************************************************************
     * Creates the list item for deleting the device and all of its data.
     *
     * @return a view to be presented as a list item
     ****************************************************************************/
    fun getLine_DeleteDevice(parent: ViewGroup?):View{
        //inflate the view
        val result = mInflator.inflate(R.layout.details_list_view_with_extra, parent, false)
        //get label
        var tv = result.findViewById<TextView>(R.id.text_label)!!
        tv.text = names[16]
        //get value
        tv = result.findViewById<TextView>(R.id.text_value)!!
        tv.text = values[16]
        //get extra info
        tv = result.findViewById<TextView>(R.id.txt_extra_info)
        tv.text = "Delete this device from the organization. (All data will be deleted)"
        return result
    }

    fun getLine_PowerSaveMode(parent: ViewGroup?, conn: String):View{
        //inflate the view
        val result = mInflator.inflate(R.layout.details_toggle_list_view, parent, false)
        //get label
        var tv = result.findViewById<TextView>(R.id.text_label)!!
        tv.text = names[13]
        //turn on or off power save mode
        val button = result.findViewById<Switch>(R.id.switch_button)!!
        // textOff and textOn label the two intervals described in the extra info text below.
        button.textOff = "15 min"
        button.textOn  = "daily"

        //set checked
        val rainmeter = rainmeter_list!!.get_selected_rainmeter()!!
        // The checked state is set before the listener is attached, so this first assignment does
        // not fire onCheckedChanged. Any stored value other than "ON" shows as off.
        // DetailsActivity keeps and saves the mode (its row click switches it), so it is read there.
        button.isChecked = (mInflator.context as DetailsActivity).rainmeter_list.get_power_save_mode() == "ON"
        button.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(button: CompoundButton?, isChecked: Boolean) {
                if (isChecked) {
                    Log.i("POWER_SAVE_MODE", "ON")
                    // The rainmeter is looked up again at toggle time. The change therefore goes
                    // to whichever rainmeter is selected then, not necessarily the one this row
                    // was built for.
                    val rainmeter = rainmeter_list!!.get_selected_rainmeter()!!
                    rainmeter.power_save_mode = "ON"
                } else {
                    Log.i("POWER_SAVE_MODE", "OFF")
                    val rainmeter = rainmeter_list!!.get_selected_rainmeter()!!
                    // Off is stored as "OF", not "OFF". Code that reads _power_save_mode must
                    // compare against these exact strings.
                    rainmeter.power_save_mode = "OF"
                }
                if(conn == "Y"){

                }else{

                }
            }
        })
        //get extra info
        tv = result.findViewById<TextView>(R.id.txt_extra_info)
        tv.text = "In Power Save Mode, the device will only upload data once a day at 7:00 PM. When Power Save Mode is off the device will update every 15 minutes."
        return result
    }

    fun getLine_ForceGSMPing(parent: ViewGroup?):View{
        //inflate the view
        val result = mInflator.inflate(R.layout.details_list_view_with_extra, parent, false)
        //get label
        var tv = result.findViewById<TextView>(R.id.text_label)!!
        tv.text = names[17]
        //get value
        tv = result.findViewById<TextView>(R.id.text_value)!!
        // values[17] is "Connect", the last entry in values. names has one more entry than values,
        // so names and values only line up up to index 17.
        tv.text = values[17]
        //get extra info
        tv = result.findViewById<TextView>(R.id.txt_extra_info)
        tv.text = "Force the device to connect to the internet."

        return result
    }
}
