/*
 * Builds the rows of the rain meter list from the shared rainmeter_list: one row per meter, then
 * one add-new row, or a single placeholder row when the list is empty. getCount and getView follow
 * the same rule, so row size() is always the add row, which the fragment's click handler treats as
 * such.
 */
package com.beltelin.weatherstation.rain_meters

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.beltelin.weatherstation.R
import com.beltelin.weatherstation.data.rainmeter_list

class RainmeterAdapter(private val mInflator: LayoutInflater) : BaseAdapter(){
    override fun getView(position: Int, convertView: View?, viewGroup: ViewGroup?): View{


        if(rainmeter_list!!.size()>0){
            if(position<rainmeter_list!!.size()){
                val rowView = mInflator.inflate(R.layout.rain_meter_list_view,viewGroup,false)

                val img = rowView.findViewById<ImageView>(R.id.imageRainmeter)

                // The type picks the icon: "D" gives rainmeter1, "G" gives rainmeter2, and any
                // other value gives rainmeter3.
                val type = rainmeter_list!!.get_rainmeter(position)!!.get_type()
                if(type=="D"){
                    img.setImageResource(R.drawable.rainmeter1)
                } else if(type=="G"){
                    img.setImageResource(R.drawable.rainmeter2)
                } else {
                    img.setImageResource(R.drawable.rainmeter3)
                }

                rowView.findViewById<TextView>(R.id.text_id).text = "ID: " + rainmeter_list!!.get_rainmeter(position)!!.get_id()
                rowView.findViewById<TextView>(R.id.txt_name).text = rainmeter_list!!.get_rainmeter(position)!!.get_name()
                // Latest rain is shown with an mm suffix, so a value of 12.5 reads "12.5mm".
                rowView.findViewById<TextView>(R.id.text_rainfall).text = "${rainmeter_list!!.get_rainmeter(position)!!.get_latest_rain()}mm"

                val txtlastupload = rowView.findViewById<TextView>(R.id.text_lastupdated)

                val connected = rainmeter_list!!.get_rainmeter(position)!!.get_connection()
                val event_status = rainmeter_list!!.get_rainmeter(position)!!.get_status()

                // The connection flag wins over the status: a connected meter shows CONNECTED even
                // when its status is AR or DE.
                if(connected=="Y"){
                    txtlastupload.text = "CONNECTED"
                    txtlastupload.setTextColor(Color.rgb(108,214,21))
                } else {
                    // matches() needs the whole status to fit the pattern, so only exactly "AR" or
                    // "DE" count as deleted; "ARX" falls through to the last-update text.
                    if(Regex("AR").matches(event_status) ||
                            Regex("DE").matches(event_status)){
                        txtlastupload.text = "DELETED"
                        txtlastupload.setTextColor(Color.rgb(245,66,66))
                    } else {
                        txtlastupload.text = rainmeter_list!!.get_rainmeter(position)!!.get_last_update()
                    }
                }

                return rowView
            } else {
                // trailing row for adding a new rain meter
                return mInflator.inflate(R.layout.rain_meter_add_new,viewGroup,false)
            }
        } else {
            return mInflator.inflate(R.layout.rain_meter_no_new,viewGroup,false)
        }


    }

    override fun getItem(position: Int): Any {
        return "TEST STRING"
    }

    /**
     * The row position doubles as the id, so the placeholder row and the add row get ids too: 0
     * and size().
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Never returns 0: an empty list yields one row for the placeholder view, otherwise the meters
     * and the trailing add-new row.
     */
    override fun getCount(): Int {
        // Three meters give four rows: rows 0 to 2 are meters and row 3 is the add row.
        if(rainmeter_list!!.size()>0){
            return rainmeter_list!!.size()+1
        } else {
            return 1
        }
    }
}
