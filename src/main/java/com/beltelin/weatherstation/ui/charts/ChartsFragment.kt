/*
 * Builds the charts screen: a tab bar tied to a view pager, plus spinners for chart format, year,
 * month, day and rain meter. Each spinner choice is written into the shared rainmeter_list state
 * and then redraws the temperature line chart and the humidity, rain and wind bar charts. The day
 * list is rebuilt whenever year or month changes, and the format list whenever the tab changes.
 * The top-level chartsroot holds the most recently inflated view, so the top-level helpers can
 * reach the same spinners. Those helpers toggle the date spinners and move them to the date that
 * matches a pager page for the current format.
 */
package com.beltelin.weatherstation.ui.charts

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.Spinner
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.viewpager.widget.ViewPager
import com.beltelin.weatherstation.ChangeValueActivity
import com.beltelin.weatherstation.R
import com.beltelin.weatherstation.TabAdapter
import com.beltelin.weatherstation.data.Entry_Type
import com.beltelin.weatherstation.rainmeter_list
import com.google.android.material.tabs.TabLayout
import java.util.Calendar

class ChartsFragment : Fragment() {

    private lateinit var chartsViewModel: ChartsViewModel

    /**
     * Text of the last chosen format, used by updateSpinFormat to find the same entry again after
     * the list is replaced.
     */
    private var global_selected_format = "7 Days"


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        chartsViewModel = ViewModelProviders.of(this).get(ChartsViewModel::class.java)
        // Assigned to the top-level chartsroot, which the listeners and top-level functions read;
        // reading it before this line throws UninitializedPropertyAccessException.
        chartsroot = inflater.inflate(R.layout.fragment_charts, container, false)

        val vp = chartsroot.findViewById<ViewPager>(R.id.view_pager_charts)
        val adapter = TabAdapter(childFragmentManager)
        val tl =  chartsroot.findViewById<TabLayout>(R.id.tab_charts)

        tl.setupWithViewPager(vp)

        // Changing tabs rebuilds the format choices for the new tab position; see
        // updateSpinFormat.
        tl.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {

            override fun onTabSelected(tab: TabLayout.Tab) {
                updateSpinFormat(chartsroot,tab.position)
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {  }
            override fun onTabReselected(tab: TabLayout.Tab) {   }
        })

        vp.adapter = adapter

        val spinFormat = chartsroot.findViewById<Spinner>(R.id.spin_format)
        val spinYear = chartsroot.findViewById<Spinner>(R.id.spin_year)
        val spinMonth = chartsroot.findViewById<Spinner>(R.id.spin_month)
        val spinDay  = chartsroot.findViewById<Spinner>(R.id.spin_day)
        val spinRainmeter  = chartsroot.findViewById<Spinner>(R.id.spin_device)

        val btnEditValue  = chartsroot.findViewById<Button>(R.id.btn_edit_value)
        btnEditValue.setOnClickListener {
            startChangeValueActivity()
        }

        // The saved format is reset to position 1 on every view creation, so the restore at the
        // end of this method always selects position 1.
        rainmeter_list!!.saveStateFormat = 1
        spinFormat.setSelection(1)


        // Every listener below follows the same pattern: store the choice in rainmeter_list, then
        // redraw all four charts.
        spinFormat.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {

            override fun onItemSelected(
                parentView: AdapterView<*>,
                selectedItemView: View?,
                position: Int,
                id: Long
            ) {
                global_selected_format = spinFormat.selectedItem.toString()
                // Stored as a position, not text, so restoring it relies on the format list
                // keeping the same order.
                rainmeter_list!!.saveStateFormat = spinFormat.selectedItemPosition
                createGraph(chartsroot, R.id.chart_temperature)
                createBarGraph(chartsroot,Entry_Type.HUMIDITY_HIGH)
                createBarGraph(chartsroot,Entry_Type.RAIN)
                createBarGraph(chartsroot,Entry_Type.WIND_SPEED)
            }
            override fun onNothingSelected(parentView: AdapterView<*>) {  }
        }

        // Year entries are strings, so the saved integer year is compared as text when restoring
        // below.
        spinYear.adapter = update_year_spinner(chartsroot)
        spinYear.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {

            override fun onItemSelected(
                parentView: AdapterView<*>,
                selectedItemView: View?,
                position: Int,
                id: Long
            ) {
                rainmeter_list!!.saveStateYear = spinYear.selectedItem.toString().toInt()
                createGraph(chartsroot, R.id.chart_temperature)
                createBarGraph(chartsroot,Entry_Type.HUMIDITY_HIGH)
                createBarGraph(chartsroot,Entry_Type.RAIN)
                createBarGraph(chartsroot,Entry_Type.WIND_SPEED)
                // The year can change the length of February, so the day list is rebuilt.
                updateSpinDay(chartsroot)
            }
            override fun onNothingSelected(parentView: AdapterView<*>) {  }
        }

        spinMonth.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {

            override fun onItemSelected(
                parentView: AdapterView<*>,
                selectedItemView: View?,
                position: Int,
                id: Long
            ) {
                // Stored 1-based, while the spinner position is 0-based; the restore below
                // subtracts 1 again.
                rainmeter_list!!.saveStateMonth = spinMonth.selectedItemPosition + 1
                createGraph(chartsroot, R.id.chart_temperature)
                createBarGraph(chartsroot,Entry_Type.HUMIDITY_HIGH)
                createBarGraph(chartsroot,Entry_Type.RAIN)
                createBarGraph(chartsroot,Entry_Type.WIND_SPEED)
                // Month length varies, so the day list is rebuilt, e.g. moving from a 31-day month
                // to a 30-day one.
                updateSpinDay(chartsroot)
            }
            override fun onNothingSelected(parentView: AdapterView<*>) {  }
        }
        spinDay.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {

            override fun onItemSelected(
                parentView: AdapterView<*>,
                selectedItemView: View?,
                position: Int,
                id: Long
            ) {
                rainmeter_list!!.saveStateDay = spinDay.selectedItemPosition + 1
                createGraph(chartsroot, R.id.chart_temperature)
                createBarGraph(chartsroot,Entry_Type.HUMIDITY_HIGH)
                createBarGraph(chartsroot,Entry_Type.RAIN)
                createBarGraph(chartsroot,Entry_Type.WIND_SPEED)
            }
            override fun onNothingSelected(parentView: AdapterView<*>) {  }
        }
        spinRainmeter.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {

            override fun onItemSelected(
                parentView: AdapterView<*>,
                selectedItemView: View?,
                position: Int,
                id: Long
            ) {
                // The spinner position is the rain meter index, because updateSpinDevice lists the
                // meters in index order.
                rainmeter_list!!.selectedRainmeter = position
                createBarGraph(chartsroot, Entry_Type.RAIN)
                createGraph(chartsroot, R.id.chart_temperature)
                createBarGraph(chartsroot,Entry_Type.HUMIDITY_HIGH)
                createBarGraph(chartsroot,Entry_Type.WIND_SPEED)
            }
            override fun onNothingSelected(parentView: AdapterView<*>) {  }
        }

        updateSpinDevice(chartsroot)

        // Restores saved choices; each setSelection is guarded by count, so a saved value outside
        // the current list is ignored and the default selection stays.
        spinFormat.setSelection(rainmeter_list!!.saveStateFormat)
        // Linear search for the saved year; if it is not in the list, the year spinner keeps its
        // current item.
        for (i in 0..(spinYear.count - 1)) {
            if (
                (spinYear.getItemAtPosition(i) == rainmeter_list!!.saveStateYear.toString()) &&
                (spinYear.count > i)
            ) {
                spinYear.setSelection(i)
                break
            }
        }

        // The day is restored before the month, so it is checked against the day list for the
        // month that is selected at this point.
        if(spinDay.count > (rainmeter_list!!.saveStateDay - 1))
            spinDay.setSelection(rainmeter_list!!.saveStateDay - 1)
        if(spinMonth.count > (rainmeter_list!!.saveStateMonth - 1))
            spinMonth.setSelection(rainmeter_list!!.saveStateMonth - 1)
        if(spinRainmeter.count > rainmeter_list!!.selectedRainmeter)
            spinRainmeter.setSelection(rainmeter_list!!.selectedRainmeter)





        return chartsroot
    }

    /**
     * Opens ChangeValueActivity for the date shown in the spinners and the selected rain meter.
     */
    fun startChangeValueActivity()
    {
        val year = chartsroot.findViewById<Spinner>(R.id.spin_year)
        val month = chartsroot.findViewById<Spinner>(R.id.spin_month)
        val day  = chartsroot.findViewById<Spinner>(R.id.spin_day)

        val intent = Intent(activity, ChangeValueActivity::class.java)
        intent.putExtra("DATE_YEAR", year.selectedItem.toString().toInt())
        // The month is sent as the 0-based spinner position (the Calendar month index), while the
        // day is sent 1-based.
        intent.putExtra("DATE_MONTH", month.selectedItemPosition)
        intent.putExtra("DATE_DAY", day.selectedItemPosition + 1)
        intent.putExtra("TYPE", "H")
        intent.putExtra("RAINMETER_ID", rainmeter_list!!.get_selected_rainmeter()!!.get_id())
        startActivity(intent)
    }

    /**
     * Builds one string entry per year, from get_lower_year to get_upper_year inclusive; if the
     * lower year is greater, the list is empty.
     */
    fun update_year_spinner(root: View) : ArrayAdapter<String>
    {
        val years = ArrayList<String>()
        val lower_year = get_lower_year()
        val upper_year = get_upper_year()

        var i = lower_year
        while (i <= upper_year) {
            years.add(i.toString())
            i++
        }

        val adapter = ArrayAdapter<String>(root.context, android.R.layout.simple_spinner_item, years)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        return adapter
    }


    /**
     * Rebuilds the day list so that it has exactly as many entries as the selected month has days,
     * while keeping the chosen day where possible.
     */
    fun updateSpinDay(root: View)
    {
        val year = root.findViewById<Spinner>(R.id.spin_year)
        val month = root.findViewById<Spinner>(R.id.spin_month)
        val day  = root.findViewById<Spinner>(R.id.spin_day)
        val mCalendar : Calendar = Calendar.getInstance()

        // Read before the adapter is replaced, because setting a new adapter resets the selection.
        val selected_day = day.selectedItemPosition
        // first day of the selected month, to read the month's length
        mCalendar.set(year.selectedItem.toString().toInt(),month.selectedItemPosition, 1)
        // The largest valid day for that month and year, e.g. 29 for February of a leap year and
        // 28 otherwise.
        val last_day = mCalendar.getActualMaximum(Calendar.DAY_OF_MONTH)

        val listPos = ArrayList<String>()
        var i = 1

        while (i <= last_day)
        {
            listPos.add(i.toString())
            i++
        }

        val adapter = ArrayAdapter<String>(root.context, android.R.layout.simple_spinner_item, listPos)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)


        day.adapter = adapter
        var new_day = selected_day

        // Clamps to the last day, e.g. the 31st (position 30) becomes the 28th (position 27) when
        // February has 28 days.
        if(selected_day >= last_day)
           new_day  = last_day - 1

        if(day.count > new_day)
            day.setSelection(new_day)
    }

    /**
     * Fills the device spinner with the name of every rain meter in index order, then reselects
     * the saved meter if it is still in range.
     */
    fun updateSpinDevice(root: View)
    {
        val spin_dev  = root.findViewById<Spinner>(R.id.spin_device)
        val listPos = ArrayList<String>()
        var i = 0

        while (i <= rainmeter_list!!.size() - 1)
        {
            listPos.add(rainmeter_list!!.get_rainmeter(i)!!.get_name().toString())
            i++
        }

        val adapter = ArrayAdapter<String>(root.context, android.R.layout.simple_spinner_item, listPos)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spin_dev.adapter = adapter

        if(spin_dev.count > rainmeter_list!!.selectedRainmeter)
            spin_dev.setSelection(rainmeter_list!!.selectedRainmeter)
    }

    /**
     * Replaces the format choices for tab idx and keeps the previous choice by its text when it is
     * still offered.
     */
    fun updateSpinFormat(root: View, idx: Int)
    {
        val spin_format = root.findViewById<Spinner>(R.id.spin_format)
        global_selected_format = spin_format.selectedItem.toString()
        val formatList = ArrayList<String>()

        // The if covers only this call, so "24 h" is offered only on tab 0; the five other entries
        // are added on every tab.
        if(idx == 0)     formatList.add("24 h")
                         formatList.add("7 Days")
                         formatList.add("31 Days")
                         formatList.add("52 Weeks")
                         formatList.add("12 Months")
                         formatList.add("Yearly")


        val adapter = ArrayAdapter<String>(root.context, android.R.layout.simple_spinner_item, formatList)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spin_format.adapter = adapter

        var found = true
        // Selects the first entry whose text equals the previous format. If no entry matches by
        // the last index, found becomes false and position 0 is selected; e.g. "24 h" chosen on
        // tab 0, then a switch to tab 1, gives "7 Days".
        for (i in 0..(formatList.size - 1))
        {
            if((spin_format.getItemAtPosition(i) == global_selected_format) &&
                (spin_format.count > i))
            {
                spin_format.setSelection(i)
                break
            }
            if (i == (formatList.size - 1))
            {
                found = false
                break
            }
        }
        if(!found)
            spin_format.setSelection(0)
    }


}

/**
 * Shared by the fragment and the top-level functions; it always points to the view from the latest
 * onCreateView call.
 */
lateinit var chartsroot: View

/**
 * Enables or disables each date spinner separately, e.g. so that only the year stays active for a
 * format that spans years.
 */
fun updateDateSpinnerEnabled(root: View, enable_year: Boolean, enable_month: Boolean, enable_day: Boolean) {
    val ys = root.findViewById<Spinner>(R.id.spin_year)
    val ms = root.findViewById<Spinner>(R.id.spin_month)
    val ds = root.findViewById<Spinner>(R.id.spin_day)
    ys.isEnabled = enable_year
    ms.isEnabled = enable_month
    ds.isEnabled = enable_day
}

//Moves the date spinners to the date that belongs to page idx of the selected format
fun updateDateAndFormat(root: View, idx: Int) {
    val ys = root.findViewById<Spinner>(R.id.spin_year)
    val ms = root.findViewById<Spinner>(R.id.spin_month)
    val ds = root.findViewById<Spinner>(R.id.spin_day)
    val fs = root.findViewById<Spinner>(R.id.spin_format)
    //save the settings of the spinners into the cld variable
    val cld = Calendar.getInstance()
    cld.set(Calendar.HOUR_OF_DAY, 0)
    cld.set(Calendar.DAY_OF_MONTH, ds.selectedItemPosition + 1)    //spinner positions start at 0, days at 1
    cld.set(Calendar.MONTH, ms.selectedItemPosition)
    cld.set(Calendar.YEAR, ys.selectedItem.toString().toInt())
    //now update the cld variable according to the viewpager idx
    if (fs.selectedItem == "24 h") {
        // In "24 h" mode, pages up to 12 move one day back and later pages move one day forward.
        if (idx <= 12) {
            cld.add(Calendar.DATE, -1)
        } else {
            cld.add(Calendar.DATE, 1)
        }
    } else if (fs.selectedItem == "7 Days") {
        // Page 3 is the current date, e.g. idx 5 moves two days ahead; in "31 Days" mode page 15
        // plays the same role.
        cld.add(Calendar.DATE, idx - 3)
    } else if (fs.selectedItem == "31 Days") {
        cld.add(Calendar.DATE, idx - 15)
    } else if (fs.selectedItem == "Daily") {
        cld.set(Calendar.DAY_OF_MONTH, idx + 8)
    } else if (fs.selectedItem == "52 Weeks") {
        // With DAY_OF_WEEK running from Sunday = 1 to Saturday = 7, this advances to the Saturday
        // of the same week, e.g. Wednesday (4) plus 3 days. The next line then moves whole weeks,
        // with page 26 as the current week.
        cld.add(Calendar.DAY_OF_MONTH, 7 - cld.get(Calendar.DAY_OF_WEEK))
        cld.add(Calendar.DAY_OF_MONTH, (idx - 26) * 7)
    } else if (fs.selectedItem == "12 Months") {
        var iYear = cld.get(Calendar.YEAR)
        // Page 6 is the current month; a result outside 0..11 is wrapped once into the
        // neighbouring year, e.g. month 1 with idx 2 gives -3, which becomes month 9 of the
        // previous year.
        var iMonth = cld.get(Calendar.MONTH) + idx - 6
        if (iMonth < 0) {
            iMonth += 12
            iYear--
        } else if (iMonth > 11) {
            iMonth -= 12
            iYear++
        }
        cld.set(Calendar.MONTH, iMonth)
        cld.set(Calendar.YEAR, iYear)
    } else if (fs.selectedItem == "Monthly") {
        cld.set(Calendar.MONTH, idx)
        cld.add(Calendar.YEAR, -1)
    } else if (fs.selectedItem == "Yearly") {
        if (idx >= 0 && idx < ys.childCount) {
            cld.set(
                Calendar.YEAR,
                cld.get(Calendar.YEAR) - ys.getItemAtPosition(idx).toString().toInt()
            )
        }
    }
    //now update the Date Format spinners
    val idx_year_spin = cld.get(Calendar.YEAR) - ys.getItemAtPosition(0).toString().toInt()
    if (idx_year_spin >= 0 && idx_year_spin <= ys.childCount) {
        //the year spinner always exists. If the current year is between the existing years -> set to this year
        if (ys.count > idx_year_spin) {
            ys.setSelection(idx_year_spin)
        }
        if (ms.count > cld.get(Calendar.MONTH)) {
            ms.setSelection(cld.get(Calendar.MONTH))
        }
        if (ds.count > cld.get(Calendar.DAY_OF_MONTH) - 1) {
            ds.setSelection(cld.get(Calendar.DAY_OF_MONTH) - 1)
        }
    } else if (idx_year_spin > ys.childCount) { //year lies after the spinner range
        if (ys.count > ys.childCount) {
            ys.setSelection(ys.childCount)
        }
        if (ms.count > Calendar.DECEMBER) {
            ms.setSelection(Calendar.DECEMBER)
        }
        if (ds.count > cld.get(Calendar.DAY_OF_MONTH) - 1) {
            ds.setSelection(cld.get(Calendar.DAY_OF_MONTH) - 1)
        }
    } else {        //year lies before the spinner range
        if (ms.count > cld.get(Calendar.MONTH)) {
            ms.setSelection(cld.get(Calendar.MONTH))
        }
        if (ds.count > cld.get(Calendar.DAY_OF_MONTH) - 1) {
            ds.setSelection(cld.get(Calendar.DAY_OF_MONTH) - 1)
        }
    }
}
