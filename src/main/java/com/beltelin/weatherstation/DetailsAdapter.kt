/*
 * Builds the rows of a details list for whichever rainmeter is currently selected in the shared
 * rainmeter_list, one inflated view per row. getCount picks how many rows to show from the
 * selected device's type ("D", "G" or "C") and connection flag ("Y" or "N"). getView maps each
 * position to one of the getLine_ builders using the same type and connection pair. Those builders
 * fill a label from names and a value taken from the selected rainmeter, from values, or from a
 * pie gauge drawn by createPieGraph. The counts in getCount must stay in step with the position
 * tables in getView.
 */
package com.beltelin.weatherstation

import android.graphics.Color
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.beltelin.weatherstation.data.long_to_string_yearmonthday_hourminutesecond
import com.github.mikephil.charting.charts.PieChart
import com.github.mikephil.charting.data.PieData
import com.github.mikephil.charting.data.PieDataSet
import com.github.mikephil.charting.data.PieEntry
import java.text.DecimalFormat

/**
 * Reads all of its data from the shared rainmeter_list and holds no per-row state of its own, so
 * the list shows whatever is selected when the adapter view next asks for rows.
 */
class DetailsAdapter(private val mInflator: LayoutInflater) : BaseAdapter() {

    val DET_NAME = "Name:"
    /**
     * Row labels, read by fixed index in the getLine_ builders, so an entry's position here is
     * part of each builder's contract; for example, names[7] is the Longitude label and names[16]
     * the Delete row label.
     */
    private val names = arrayListOf("ID:","Name:","Battery:","Download data:","Last updated:","Cell number:","Cell data:","Longitude:","Latitude:","Version:","Values:","Memory Used:","Registered:","Power save:",
    "Reset device memory:","Reset app memory:","Delete device:","Connect to Server:")
    /**
     * Parallel to names by index. Only the action rows (indexes 3, 14, 15, 16 and 17) show text
     * from this list; the other rows take their values from the selected rainmeter.
     */
    private val values = arrayListOf("0","Station 1","90%","Download","2019/02/02","000 000 0000", "20.23MB","26.214587","-26.214587","C1.02.05","Values","20MB","N","N","Reset","Reset","Delete","Connect")

    /**
     * Each pair is the filled slice colour followed by the grey used for the rest of the gauge, in
     * the order of the two PieEntry values built in createPieGraph.
     */
    val DANGER_COLOURS = intArrayOf(Color.rgb(255, 46, 46),  Color.rgb(184, 184, 184))
    val WARNING_COLOURS = intArrayOf(Color.rgb(227, 176, 23), Color.rgb(184, 184, 184))
    val SUCCESS_COLOURS = intArrayOf(Color.rgb(76, 209, 61),  Color.rgb(184, 184, 184))
    /**
     * Used as the colour of the gauge's centre hole.
     */
    val LTGRAY = -0x111112

    /**
     * Returns the row count for the selected device so that it matches the position table used in
     * getView for the same type and connection pair, e.g. "G" with "Y" gives 17 rows, positions 0
     * to 16.
     */
    override fun getCount(): Int {
        // An empty list gives zero rows before any selected-rainmeter lookup, so getView is never
        // called in that case. When the list is not empty, a missing selection throws at the !!
        // below.
        if(rainmeter_list!!.rainmeter_list.size==0){
            return 0
        }else{
            val str_selected_rainmeter_type = rainmeter_list!!.get_selected_rainmeter()!!.get_type()
            val str_connection_status = rainmeter_list!!.get_selected_rainmeter()!!.get_connection()

            Log.i("CURRENT_LOG", "SELECTED RAINMETER "+str_selected_rainmeter_type)
            Log.i("CURRENT_LOG", "RAINMTETER LIST SIZE "+str_connection_status)
            // Both "C" pairs return 8, which matches the seven explicit positions plus the else
            // row shared by the "C"/"Y" table and the fallback table in getView.
            if(str_selected_rainmeter_type=="D" && str_connection_status=="Y"){
                return 13
            }else if(str_selected_rainmeter_type=="D" && str_connection_status=="N"){
                return 9
            }else if(str_selected_rainmeter_type=="G" && str_connection_status=="Y"){
                return 17
            }else if(str_selected_rainmeter_type=="G" && str_connection_status=="N"){
                return 14
            }else if(str_selected_rainmeter_type=="C" && str_connection_status=="Y"){
                return 8
            }else if(str_selected_rainmeter_type=="C" && str_connection_status=="N"){
                return 8
            }
        }

        // Any type or connection value not listed above shows no rows.
        return 0
    }

    /**
     * Returns one fixed string whatever the position; rows are not backed by item objects, so
     * callers get nothing position-specific here.
     */
    override fun getItem(position: Int): Any {
        return "TEST STRING"
    }

    /**
     * Uses the position itself as the id, so ids are stable only while the row layout for the
     * selected device stays the same.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }
    /**
     * Builds a new view on every call and does not reuse convertView. The selected device is read
     * again here, so changing the selection between getCount and getView would pick a different
     * table. Each loop body returns on its first pass.
     */
    override fun getView(position: Int, convertView: View?, viewGroup: ViewGroup?): View {
        val str_selected_rainmeter_type = rainmeter_list!!.get_selected_rainmeter()!!.get_type()
        val str_connection_status = rainmeter_list!!.get_selected_rainmeter()!!.get_connection()

        // In every table the else branch returns the Delete row, so the last position (count minus
        // one) is always that row, e.g. position 12 for "D"/"Y".
        if(str_selected_rainmeter_type=="D" && str_connection_status=="Y"){
            while(true) {
                when (position) {
                    0 -> return getLine_ID(viewGroup)
                    1 -> return getLine_Name(viewGroup)
                    2 -> return getLine_Battery(viewGroup)
                    3 -> return getLine_DownloadDeviceMemory(viewGroup)
                    4 -> return getLine_LastUpdated(viewGroup)
                    5 -> return getLine_Longitude(viewGroup)
                    6 -> return getLine_Latitude(viewGroup)
                    7 -> return getLine_Version(viewGroup)
                    8 -> return getLine_Values(viewGroup)
                    9 -> return getLine_MemoryUsed(viewGroup)
                    10 -> return getLine_ResetDeviceMemory(viewGroup)
                    11 -> return getLine_ResetAppMemory(viewGroup)
                    else -> return getLine_DeleteDevice(viewGroup)
                }
            }
        }else if(str_selected_rainmeter_type=="D" && str_connection_status=="N"){
            while(true) {
                when (position) {
                    0 -> return getLine_ID(viewGroup)
                    1 -> return getLine_Name(viewGroup)
                    2 -> return getLine_LastUpdated(viewGroup)
                    3 -> return getLine_Longitude(viewGroup)
                    4 -> return getLine_Latitude(viewGroup)
                    5 -> return getLine_Version(viewGroup)
                    6 -> return getLine_Values(viewGroup)
                    7 -> return getLine_ResetAppMemory(viewGroup)
                    else -> return getLine_DeleteDevice(viewGroup)
                }
            }
        }else if(str_selected_rainmeter_type=="G" && str_connection_status=="Y"){
            // The "G"/"Y" table is the only one with the ForceGSMPing (Connect to Server) row at
            // position 13, and it also adds the cell number, cell data and power-save rows.
            while(true) {
                when (position) {
                    0 -> return getLine_ID(viewGroup)
                    1 -> return getLine_Name(viewGroup)
                    2 -> return getLine_Battery(viewGroup)
                    3 -> return getLine_DownloadDeviceMemory(viewGroup)
                    4 -> return getLine_LastUpdated(viewGroup)
                    5 -> return getLine_CellNumber(viewGroup)
                    6 -> return getLine_CellData(viewGroup)
                    7 -> return getLine_Longitude(viewGroup)
                    8 -> return getLine_Latitude(viewGroup)
                    9 -> return getLine_Version(viewGroup)
                    10 -> return getLine_Values(viewGroup)
                    11 -> return getLine_MemoryUsed(viewGroup)
                    12 -> return getLine_PowerSaveMode(viewGroup)
                    13 -> return getLine_ForceGSMPing(viewGroup)
                    14 -> return getLine_ResetDeviceMemory(viewGroup)
                    15 -> return getLine_ResetAppMemory(viewGroup)
                    else -> return getLine_DeleteDevice(viewGroup)
                }
            }
        }else if(str_selected_rainmeter_type=="G" && str_connection_status=="N"){
            while(true) {
                when (position) {
                    0 -> return getLine_ID(viewGroup)
                    1 -> return getLine_Name(viewGroup)
                    2 -> return getLine_Battery(viewGroup)
                    3 -> return getLine_LastUpdated(viewGroup)
                    4 -> return getLine_CellNumber(viewGroup)
                    5 -> return getLine_CellData(viewGroup)
                    6 -> return getLine_Longitude(viewGroup)
                    7 -> return getLine_Latitude(viewGroup)
                    8 -> return getLine_Version(viewGroup)
                    9 -> return getLine_Values(viewGroup)
                    10 -> return getLine_MemoryUsed(viewGroup)
                    11 -> return getLine_PowerSaveMode(viewGroup)
                    12 -> return getLine_ResetAppMemory(viewGroup)
                    else -> return getLine_DeleteDevice(viewGroup)
                }
            }
        }else if(str_selected_rainmeter_type=="C" && str_connection_status=="Y"){
            while(true) {
                when (position) {
                    0 -> return getLine_ID(viewGroup)
                    1 -> return getLine_Name(viewGroup)
                    2 -> return getLine_LastUpdated(viewGroup)
                    3 -> return getLine_Longitude(viewGroup)
                    4 -> return getLine_Latitude(viewGroup)
                    5 -> return getLine_Values(viewGroup)
                    6 -> return getLine_ResetAppMemory(viewGroup)
                    else -> return getLine_DeleteDevice(viewGroup)
                }
            }
        }else{
            // Any other type/connection combination uses the basic layout
            while(true) {
                // Serves "C"/"Y" and "C"/"N" alike, because getCount returns 0 for every other
                // pair and getView is then never reached.
                when (position) {
                    0 -> return getLine_ID(viewGroup)
                    1 -> return getLine_Name(viewGroup)
                    2 -> return getLine_LastUpdated(viewGroup)
                    3 -> return getLine_Longitude(viewGroup)
                    4 -> return getLine_Latitude(viewGroup)
                    5 -> return getLine_Values(viewGroup)
                    6 -> return getLine_ResetAppMemory(viewGroup)
                    else -> return getLine_DeleteDevice(viewGroup)
                }
            }
        }
    }

    /**
     * Draws a 270-degree gauge in the chart_battery view of root. value is treated as a percentage
     * from 0 to 100, split into a filled slice and a 100 - value remainder. If inv is true, high
     * values are coloured as bad (memory use); if it is false, low values are (battery).
     */
    fun createPieGraph(root: View, value: Float, inv: Boolean) {
        val chart = root.findViewById<PieChart>(R.id.chart_battery)

        // No decimals in the centre text, e.g. 72.6 is shown as "73%".
        val format = DecimalFormat("##0")

        chart?.setUsePercentValues(true)
        chart?.description?.isEnabled = false
        chart?.isDrawHoleEnabled = true
        chart?.setHoleColor(LTGRAY)
        chart?.holeRadius = 75f
        chart?.transparentCircleRadius = 0f
        chart?.centerText = format.format(value)+"%"
        chart.setCenterTextSize(30f)

        val values = ArrayList<PieEntry>()
        // The remainder slice keeps the two entries summing to 100, so the percentage mode above
        // yields value as the filled share.
        values.add(PieEntry(value, ""))
        values.add(PieEntry(100-value,""))

        val dataSet = PieDataSet(values, "")

        // Inverted scale: above 90 is danger, above 65 is warning, otherwise success; e.g. 70
        // gives WARNING_COLOURS and exactly 90 also gives WARNING_COLOURS.
        if(inv){
            if(value>90){
                dataSet.setColors(DANGER_COLOURS,255)
            }else if (value>65){
                dataSet.setColors(WARNING_COLOURS,255)
            }else{
                dataSet.setColors(SUCCESS_COLOURS,255)
            }
        }else{
            // Normal scale: below 15 is danger, below 45 is warning, otherwise success; e.g. a
            // battery of 30 gives WARNING_COLOURS and exactly 45 gives SUCCESS_COLOURS.
            if(value<15){
                dataSet.setColors(DANGER_COLOURS,255)
            }else if (value<45){
                dataSet.setColors(WARNING_COLOURS,255)
            }else{
                dataSet.setColors(SUCCESS_COLOURS,255)
            }
        }
        dataSet.setDrawValues(false)
        val data = PieData(dataSet)

        // Clears any earlier data before setting the new set, so redrawing the chart on the same
        // view does not mix old entries with new ones.
        chart?.clear()
        chart?.data = data
        chart?.getDescription()?.setText("") // To not display description in chart
        // With a 270-degree maximum and a start at 90 degrees (straight down in the chart's angle
        // system), the ring leaves a quarter-circle gap, so the chart reads as a gauge rather than
        // a full pie.
        chart?.setMaxAngle(270f) // Set max angle for circle
        chart?.setRotationAngle(90f) // Set start angle for circle

        chart?.getLegend()?.setEnabled(false)
    }

    /**
     * Passing viewGroup while not attaching lets the inflated layout get its parent's layout
     * params, leaving the adapter view to add the row itself. The same pattern is used by every
     * getLine_ builder.
     */
    fun getLine_ID(viewGroup: ViewGroup?): View {
        val view = mInflator.inflate(R.layout.details_list_view,viewGroup,false)
        val label = view.findViewById<TextView>(R.id.text_label)
        label.text = names[0]
        val value = view.findViewById<TextView>(R.id.text_value)
        value.text = rainmeter_list!!.get_selected_rainmeter()!!.get_id()

        return view
    }
    /**
     * Shows org_id under the same "ID:" label as getLine_ID, so the two rows look alike on screen.
     */
    fun getLine_OrgID(viewGroup: ViewGroup?): View {
        val view = mInflator.inflate(R.layout.details_list_view,viewGroup,false)
        val label = view.findViewById<TextView>(R.id.text_label)
        label.text = names[0]
        val value = view.findViewById<TextView>(R.id.text_value)
        value.text = rainmeter_list!!.get_selected_rainmeter()!!.org_id

        return view
    }
    fun getLine_Name(viewGroup: ViewGroup?): View {
        val view = mInflator.inflate(R.layout.details_list_view,viewGroup,false)
        val label = view.findViewById<TextView>(R.id.text_label)
        label.text = names[1]
        val value = view.findViewById<TextView>(R.id.text_value)
        value.text = rainmeter_list!!.get_selected_rainmeter()!!.get_name()

        return view
    }
    /**
     * Uses the gauge layout instead of the text row; the battery value goes to createPieGraph with
     * inv false, so low charge shows in danger colours.
     */
    fun getLine_Battery(viewGroup: ViewGroup?): View {
        val view = mInflator.inflate(R.layout.details_battery_list_view,viewGroup,false)
        val label = view.findViewById<TextView>(R.id.text_label)
        label.text = names[2]
        createPieGraph(view,rainmeter_list!!.get_selected_rainmeter()!!.get_battery_life() ,false)

        return view
    }
    fun getLine_LastUpdated(viewGroup: ViewGroup?): View {
        val view = mInflator.inflate(R.layout.details_list_view,viewGroup,false)
        val label = view.findViewById<TextView>(R.id.text_label)
        label.text = names[4]
        val value = view.findViewById<TextView>(R.id.text_value)
        value.text = rainmeter_list!!.get_selected_rainmeter()!!.get_last_update()
        return view
    }
    fun getLine_CellNumber(viewGroup: ViewGroup?): View {
        val view = mInflator.inflate(R.layout.details_list_view,viewGroup,false)
        val label = view.findViewById<TextView>(R.id.text_label)
        label.text = names[5]
        val value = view.findViewById<TextView>(R.id.text_value)
        value.text = rainmeter_list!!.get_selected_rainmeter()!!.get_cell_num()
        return view
    }
    fun getLine_CellData(viewGroup: ViewGroup?): View {
        val view = mInflator.inflate(R.layout.details_list_view,viewGroup,false)
        val label = view.findViewById<TextView>(R.id.text_label)
        label.text = names[6]
        val value = view.findViewById<TextView>(R.id.text_value)
        // Appends a " Mb" unit to whatever get_cell_data returns.
        value.text = rainmeter_list!!.get_selected_rainmeter()!!.get_cell_data().toString() + " Mb"
        return view
    }
    fun getLine_Longitude(viewGroup: ViewGroup?): View {
        // Fixed six decimal places, e.g. -26.2145873 is shown as "-26.214587".
        val format = DecimalFormat("#0.000000")
        val view = mInflator.inflate(R.layout.details_list_view,viewGroup,false)
        val label = view.findViewById<TextView>(R.id.text_label)
        label.text = names[7]
        val value = view.findViewById<TextView>(R.id.text_value)
        value.text = format.format(rainmeter_list!!.get_selected_rainmeter()!!.get_longitude())
        return view
    }
    fun getLine_Latitude(viewGroup: ViewGroup?): View {
        val format = DecimalFormat("#0.000000")
        val view = mInflator.inflate(R.layout.details_list_view,viewGroup,false)
        val label = view.findViewById<TextView>(R.id.text_label)
        label.text = names[8]
        val value = view.findViewById<TextView>(R.id.text_value)
        value.text = format.format(rainmeter_list!!.get_selected_rainmeter()!!.get_latitude())
        return view
    }
    fun getLine_Version(viewGroup: ViewGroup?): View {
        val view = mInflator.inflate(R.layout.details_list_view,viewGroup,false)
        val label = view.findViewById<TextView>(R.id.text_label)
        label.text = names[9]
        val value = view.findViewById<TextView>(R.id.text_value)
        value.text = rainmeter_list!!.get_selected_rainmeter()!!.get_version()
        return view
    }
    /**
     * Uses its own measurement layout with no label from names; it fills rain, temperature,
     * humidity, wind and the summary time.
     */
    fun getLine_Values(viewGroup: ViewGroup?): View {
        val view = mInflator.inflate(R.layout.details_measure_list_view,viewGroup,false)

        // Refreshes the selected rainmeter's summaries from rainmeter_list.db_e before any getter
        // below is read, so the row shows data as of this call; moving this line lower would show
        // the earlier summaries.
        rainmeter_list!!.get_selected_rainmeter()!!.update_summaries(rainmeter_list!!.db_e)

        val text_det_rain = view.findViewById<TextView>(R.id.text_det_rain)
        val det_rain = rainmeter_list!!.get_selected_rainmeter()!!.get_summary_rain()
        text_det_rain.text = det_rain.toString()

        val text_det_temp = view.findViewById<TextView>(R.id.text_det_temp)
        val det_temp_high = rainmeter_list!!.get_selected_rainmeter()!!.get_summary_high_temp()
        val det_temp_low = rainmeter_list!!.get_selected_rainmeter()!!.get_summary_low_temp()
        // Temperature is shown as low then high, e.g. 12.0 and 25.5 are shown as "12.0/25.5".
        text_det_temp.text = det_temp_low.toString()+"/"+det_temp_high

        val text_det_humid = view.findViewById<TextView>(R.id.text_det_humid)
        val det_humid = rainmeter_list!!.get_selected_rainmeter()!!.get_summary_humid()
        text_det_humid.text = det_humid.toString()

        val text_det_wind = view.findViewById<TextView>(R.id.text_det_wind)
        val det_wind = rainmeter_list!!.get_selected_rainmeter()!!.get_summary_wind_speed()
        val det_wind_dir = rainmeter_list!!.get_selected_rainmeter()!!.get_summary_wind_dir()
        text_det_wind.text = det_wind.toString()+" "+det_wind_dir

        val temp_text = view.findViewById<TextView>(R.id.lblDateTime)
        val long_temp = rainmeter_list!!.get_selected_rainmeter()!!.get_summary_datetime()
        // The summary time is kept as a long and turned into text here with
        // long_to_string_yearmonthday_hourminutesecond.
        val last_datetime = long_to_string_yearmonthday_hourminutesecond(long_temp)
        temp_text.text = last_datetime.toString()

        return view
    }
    /**
     * Same gauge layout as the battery row but with inv true, so high memory use shows in danger
     * colours.
     */
    fun getLine_MemoryUsed(viewGroup: ViewGroup?): View {
        val view = mInflator.inflate(R.layout.details_battery_list_view,viewGroup,false)
        val label = view.findViewById<TextView>(R.id.text_label)
        label.text = names[11]
        createPieGraph(view,rainmeter_list!!.get_selected_rainmeter()!!.get_memory_used() ,true)
        return view
    }

    /**
     * Shows fixed text from values instead of device data; the same holds for the Reset App
     * Memory, Download, Delete and Connect rows.
     */
    fun getLine_ResetDeviceMemory(viewGroup: ViewGroup?): View {
        val view = mInflator.inflate(R.layout.details_list_view,viewGroup,false)
        val label = view.findViewById<TextView>(R.id.text_label)
        label.text = names[14]
        val value = view.findViewById<TextView>(R.id.text_value)
        value.text = values[14]
        return view
    }

    fun getLine_ResetAppMemory(viewGroup: ViewGroup?): View {
        val view = mInflator.inflate(R.layout.details_list_view,viewGroup,false)
        val label = view.findViewById<TextView>(R.id.text_label)
        label.text = names[15]
        val value = view.findViewById<TextView>(R.id.text_value)
        value.text = values[15]
        return view
    }

    fun getLine_DownloadDeviceMemory(viewGroup: ViewGroup?): View {
        val view = mInflator.inflate(R.layout.details_list_view,viewGroup,false)
        val label = view.findViewById<TextView>(R.id.text_label)
        label.text = names[3]
        val value = view.findViewById<TextView>(R.id.text_value)
        value.text = values[3]
        return view
    }

    fun getLine_DeleteDevice(viewGroup: ViewGroup?): View {
        val view = mInflator.inflate(R.layout.details_list_view,viewGroup,false)
        val label = view.findViewById<TextView>(R.id.text_label)
        label.text = names[16]
        val value = view.findViewById<TextView>(R.id.text_value)
        value.text = values[16]
        return view
    }

    /**
     * Shows the device's power-save value as returned, with no formatting, unlike the "N" text in
     * values[13], which no builder reads.
     */
    fun getLine_PowerSaveMode(viewGroup: ViewGroup?): View {
        val view = mInflator.inflate(R.layout.details_list_view,viewGroup,false)
        val label = view.findViewById<TextView>(R.id.text_label)
        label.text = names[13]
        val value = view.findViewById<TextView>(R.id.text_value)
        value.text = rainmeter_list!!.get_selected_rainmeter()!!.get_power_save_mode()
        return view
    }
    /**
     * Labels the row with names[17], "Connect to Server:", and shows the fixed text in values[17];
     * getView uses it only for the "G"/"Y" table.
     */
    fun getLine_ForceGSMPing(viewGroup: ViewGroup?): View {
        val view = mInflator.inflate(R.layout.details_list_view,viewGroup,false)
        val label = view.findViewById<TextView>(R.id.text_label)
        label.text = names[17]
        val value = view.findViewById<TextView>(R.id.text_value)
        value.text = values[17]
        return view
    }


}
