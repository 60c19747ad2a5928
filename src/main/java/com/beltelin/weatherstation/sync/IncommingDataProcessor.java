/*
 * Reassembles framed packets from a device byte stream, decodes them and writes the readings to
 * the database of the connected rainmeter in the RainmetersList. Bytes enter processDeviceData one
 * at a time: a start symbol picks the frame kind and length, later bytes fill processBuffer, and a
 * full frame goes to the matching decoder. HiLo frames set last_feed_stamp, the reference time
 * rain, raim and snap frames need before storing anything. resetAll must run first, as it creates
 * the updateList the decoders append to; finishProcessing later replays that list as database
 * updates.
 */
package com.beltelin.weatherstation.sync;

import android.util.Log;

import com.beltelin.weatherstation.data.DatetimeKt;
import com.beltelin.weatherstation.data.Entry_Interval;
import com.beltelin.weatherstation.data.Entry_Type;
import com.beltelin.weatherstation.data.RainmetersList;
import com.beltelin.weatherstation.data.UpdateDateTimeList;
import com.beltelin.weatherstation.data.UpdateList;
import com.beltelin.weatherstation.data.UpdateTypeList;

import java.util.Calendar;

public class IncommingDataProcessor {
    UpdateList updateList;
    String TAG="INCOMMING_DATA";
    /**
     * Frame kinds; RECEIVE_TYPE_NONE means no frame is being collected and bytes are dropped until
     * a start symbol appears.
     */
    int RECEIVE_TYPE_NONE = 0;
    int RECEIVE_TYPE_HILO = 1;
    int RECEIVE_TYPE_RAIN= 2;
    int RECEIVE_TYPE_RAIM = 3;

    int RECEIVE_TYPE_SNAP = 4;


    /**
     * Total frame lengths in bytes, start symbol included: a HiLo frame fills indices 0 to 18, a
     * rain frame 0 to 2.
     */
    int RECEIVE_MAX_HILO = 19;
    int RECEIVE_MAX_RAIN = 3;
    int RECEIVE_MAX_RAIM = 8;

    int RECEIVE_MAX_SNAP = 19;

    /**
     * Start symbols, compared with the unsigned byte value. Each rain and raim pair differs only
     * in its lowest bit, which the decoders use as bit 16 of the time offset.
     */
    int RECEIVE_SYM_HILO = 166;
    int RECEIVE_SYM_RAIN = 198;
    int RECEIVE_SYM_RAIN_2 = 199;
    int RECEIVE_SYM_RAIM = 212;
    int RECEIVE_SYM_RAIM_2 = 213;
    int RECEIVE_SYM_SNAP = 246;

    int receiveType=RECEIVE_TYPE_NONE;
    int receiveMax=0;
    /**
     * Next free slot in processBuffer; it is zeroed when a start symbol arrives, not by
     * resetReceiveType.
     */
    int receiveCount=0;

    /**
     * Holds the current frame; 20 slots cover the longest frame of 19 bytes.
     */
    Byte[] processBuffer=new Byte[20];

    int HUMI_LOWER_LIMIT=0;
    int HUMI_UPPER_LIMIT=100;

    int TEMP_LOWER_LIMIT=-50;
    int TEMP_UPPER_LIMIT=100;

    int WIND_SPD_LOWER_LIMIT=0;
    int WIND_SPD_UPPER_LIMIT=115;

    int WIND_DIR_LOWER_LIMIT=0;
    int WIND_DIR_UPPER_LIMIT=359;




    /**
     * Reference time in the yyyyMMddHHmmss long form; 0 means none is known, which makes the rain,
     * raim and snap decoders skip their frame.
     */
    long last_feed_stamp =0;
    RainmetersList rainmeter_list;


    public IncommingDataProcessor(RainmetersList rainmeters){
        rainmeter_list=rainmeters;
    }
    private void processReceivedHiLo(){
       // Byte 18 carries the checksum over bytes 0 to 17.
       if(matchChecksum(processBuffer,18)){
           int year = 0;
           int month = 0;
           int day = 0;
           int hour = 0;
           int minute = 0;
           int second = 0;

           int humi_l = 0;
           int l_tem = 0;
           int humi_h = 0;
           int h_tem = 0;

           if(processBuffer[1]==222 && processBuffer[2]==173){
           }

           if(processBuffer[1]==254){
           }

           if(processBuffer[1]==190){
           }


           if(processBuffer[1]==250){
           }

           byte year_dt = processBuffer[3];
           byte month_dt = processBuffer[4];
           byte day_dt = processBuffer[5];

           byte hour_dt = processBuffer[6];
           byte min_dt = processBuffer[7];
           byte sec_dt = processBuffer[8];


           //Date and time fields are BCD encoded
           year = year_dt % 16 + (year_dt / 16 % 16) * 10 + 2000;
           // Example: a month byte 0x12 (18) gives 18 % 16 = 2 plus (18 / 16 % 16 = 1) times 10,
           // so 12.
           month = month_dt % 16 + (month_dt / 16 % 16) * 10;
           day = day_dt % 16 + (day_dt / 16 % 16) * 10;

           hour = hour_dt % 16 + (hour_dt / 16 % 16) * 10;
           minute = min_dt % 16 + (min_dt / 16 % 16) * 10;
           second = sec_dt % 16 + (sec_dt / 16 % 16) * 10;



           int bat_t = processBuffer[9];
           int h_alarm = processBuffer[10];
           int l_alarm = processBuffer[11];

           int humi_l_d = processBuffer[12];
           int humi_h_d = processBuffer[13];

           // Temperatures are 16-bit little-endian pairs, masked to unsigned before combining.
           int l_tem_l_d = processBuffer[14] & 0xFF;
           int l_tem_h_d = processBuffer[15] & 0xFF;
           int h_tem_l_d = processBuffer[16] & 0xFF;
           int h_tem_h_d = processBuffer[17] & 0xFF;


           // Packs the fields into one decimal number whose digits read year, month, day, hour,
           // minute and second, two digits per field after the four-digit year.
           long stamp = (((long) year) * 10000000000L) + (month * 100000000) + (day * 1000000) + ((hour * 10000) + (minute * 100) + second);


           humi_l = get_true_humidity(humi_l_d);
           humi_h = get_true_humidity(humi_h_d);
           // Example: low byte 0x52 (82) and high byte 0x1C (28) give 7250, which
           // get_true_temperature turns into 22.
           l_tem = get_true_temperature(l_tem_l_d + (l_tem_h_d * 256));
           h_tem = get_true_temperature(h_tem_l_d + (h_tem_h_d * 256));

           // Readings above the upper limit are replaced by 0 and those below the lower limit are
           // raised to it.
           if (humi_l > HUMI_UPPER_LIMIT) {
               humi_l = 0;
           } else if (humi_l < HUMI_LOWER_LIMIT) {
               humi_l = HUMI_LOWER_LIMIT;
           }

           if (humi_h > HUMI_UPPER_LIMIT) {
               humi_h = 0;
           } else if (humi_h < HUMI_LOWER_LIMIT) {
               humi_h = HUMI_LOWER_LIMIT;
           }

           if (l_tem > TEMP_UPPER_LIMIT) {
               l_tem = 0;
           } else if (l_tem < TEMP_LOWER_LIMIT) {
               l_tem = TEMP_LOWER_LIMIT;
           }

           if (h_tem > TEMP_UPPER_LIMIT) {
               h_tem = 0;
           } else if (h_tem < TEMP_LOWER_LIMIT) {
               h_tem = TEMP_LOWER_LIMIT;
           }


           Log.i("SERIAL_","DATE: $date HUMID L: $humid_l HUMID H: $humid_h RAIN: $rain_ L_TEMP: $l_tem H_TEMP: $h_tem");

           // The stamp is kept on the connected rainmeter as well as here; resetAll reads it back
           // through get_last_feed_stamp.
           rainmeter_list.get_connected_rainmeter().set_last_feed_stamp(stamp);

           last_feed_stamp = stamp;
           rainmeter_list.setConnectedDate(year, month, day);

           rainmeter_list.setStartStatus(processBuffer[1],processBuffer[2]);

       }else{

           //If the data crc does not match, process individual bytes further up

           resetReceiveType();
           // Re-feeds bytes 1 to 18 so a start symbol inside a corrupt frame can begin a new one.
           // A new frame writes from index 0 and its write index stays below the read index i, so
           // bytes not yet re-fed are never overwritten.
           int i=1;
           while(i<19) {
               processDeviceData(processBuffer[i]);
               i++;
           }
       }

    }

    private void processReceivedRain(){

      // A rain frame is dropped while no reference time is known.
      if(last_feed_stamp>0) {
          int[] rain_ = new int[3];
          rain_[0] = (processBuffer[0] & 0xFF) % 2;
          rain_[1] = processBuffer[1] & 0xFF;
          rain_[2] = processBuffer[2] & 0xFF;

          // Big-endian 17-bit count of seconds: start symbol 199 with bytes 0x01 and 0x2C gives
          // 65536 + 256 + 44 = 65836.
          int rain = rain_[0] * 256 * 256 + rain_[1] * 256 + rain_[2];

          // The offset is added to the calendar built from getLast7AM(last_feed_stamp), then
          // converted back to the yyyyMMddHHmmss form.
          Calendar cal = DatetimeKt.int_to_calendar(DatetimeKt.getLast7AM(last_feed_stamp));
          cal.add(Calendar.SECOND, rain);
          long stamp = DatetimeKt.calendar_to_int(cal);

          long date = DatetimeKt.now();

          // The stored value is 1 for a plain rain frame; the raim decoder stores its second
          // counter instead.
          rainmeter_list.getDb_e().insert_entry_for_interval_if_newer(rainmeter_list.get_connected_rainmeter().get_id(), Entry_Type.RAIN, Entry_Interval.TICK, stamp, date,1);

          updateList.addValueToList(Entry_Interval.TICK, Entry_Type.RAIN, stamp, date);
      }

    }

    private void processReceivedRaim(){
     if(last_feed_stamp>0) {
         int[] rain_ = new int[3];
         rain_[0] = (processBuffer[0] & 0xFF) % 2;
         rain_[1] = processBuffer[1] & 0xFF;
         rain_[2] = processBuffer[2] & 0xFF;

         int[] rain2_ = new int[3];
         // The second counter uses the opposite byte order: byte 6 is most significant, byte 4
         // least.
         rain2_[0] = processBuffer[6] & 0xFF;
         rain2_[1] = processBuffer[5] & 0xFF;
         rain2_[2] = processBuffer[4] & 0xFF;

         int rain = rain_[0] * 256 * 256 + rain_[1] * 256 + rain_[2];
         int rain_2 = rain2_[0] * 256 * 256 + rain2_[1] * 256 + rain2_[2];


         Calendar cal = DatetimeKt.int_to_calendar(DatetimeKt.getLast7AM(last_feed_stamp));
         cal.add(Calendar.SECOND, rain);
         long stamp = DatetimeKt.calendar_to_int(cal);

         long date = DatetimeKt.now();

         rainmeter_list.getDb_e().insert_entry_for_interval_if_newer(rainmeter_list.get_connected_rainmeter().get_id(), Entry_Type.RAIN, Entry_Interval.TICK, stamp, date, rain_2);

         updateList.addValueToList(Entry_Interval.TICK, Entry_Type.RAIN, stamp, date);
     }

    }

    private void processReceivedSnap(){
        // Needs both a matching checksum and a known reference time; a frame failing either is
        // re-scanned byte by byte.
        if(matchChecksum(processBuffer,18) && last_feed_stamp>0) {

                // Seconds offset in little-endian order from bytes 14 to 16.
                int b_time = (processBuffer[14] & 0xFF) + ((processBuffer[15] & 0xFF) * 256) + ((processBuffer[16] & 0xFF) * 256 * 256);

                Calendar cal = DatetimeKt.int_to_calendar(DatetimeKt.getLast7AM(last_feed_stamp));
                cal.add(Calendar.SECOND, b_time);
                // stamp_ % 10000 is the minute and second digits, so in the rounding below
                // 14:37:20 gives 3720 % 1500 = 720 and drops to 14:30:00.
                long stamp_ = DatetimeKt.calendar_to_int(cal);

                //Round the stamp down to the quarter hour
                long stamp = stamp_ - (stamp_ % 10000) % 1500;

                int humid_d = processBuffer[3];
                int temp_l_d = processBuffer[4] & 0xFF;
                int temp_h_d = processBuffer[5] & 0xFF;

                int wind_s_l_d = processBuffer[6] & 0xFF;
                int wind_s_h_d = processBuffer[7] & 0xFF;

                int wind_d_l_d = processBuffer[8] & 0xFF;
                int wind_d_h_d = processBuffer[9] & 0xFF;

                int humid = get_true_humidity(humid_d);
                int temp = get_true_temperature(temp_l_d + (temp_h_d * 256));

                int wind_s = get_true_wind_speed(wind_s_l_d + (wind_s_h_d * 256));

                // Example: raw 5000 gives 4375 * 360 / 8750 = 180, plus 14, so 194 degrees; raw
                // 625 gives 14.
                int wind_d = get_true_wind_direction(wind_d_l_d + (wind_d_h_d * 256));

                if (humid > HUMI_UPPER_LIMIT) {
                    humid = 0;
                } else if (humid < HUMI_LOWER_LIMIT) {
                    humid = HUMI_LOWER_LIMIT;
                }

                if (temp > TEMP_UPPER_LIMIT) {
                    temp = 0;
                } else if (temp < TEMP_LOWER_LIMIT) {
                    temp = TEMP_LOWER_LIMIT;
                }


                if (wind_s > WIND_SPD_UPPER_LIMIT) {
                    wind_s = 0;
                } else if (wind_s < WIND_SPD_LOWER_LIMIT) {
                    wind_s = WIND_SPD_UPPER_LIMIT;
                }

                // Above 359 the direction wraps modulo 360; a negative one becomes 359.
                if (wind_d > WIND_DIR_UPPER_LIMIT) {
                    wind_d = wind_d % 360;
                } else if (wind_d < WIND_DIR_LOWER_LIMIT) {
                    wind_d = WIND_DIR_UPPER_LIMIT;
                }

                Log.i("SERIAL_", "DATE: " + stamp + " HUMID: " + humid + " TEMP: " + temp + " WIND SPD: " + wind_s + " WIND DIR: " + wind_d);


                long date = DatetimeKt.now();

                // Each reading goes to the database and into updateList, so finishProcessing can
                // revisit the same stamp and date.
                rainmeter_list.getDb_e().insert_entry_for_interval_if_newer(rainmeter_list.get_connected_rainmeter().get_id(), Entry_Type.HUMIDITY_CURRENT, Entry_Interval.QUARTER_HOUR, stamp, date, humid);

                updateList.addValueToList(Entry_Interval.QUARTER_HOUR, Entry_Type.HUMIDITY_CURRENT, stamp, date);

                rainmeter_list.getDb_e().insert_entry_for_interval(rainmeter_list.get_connected_rainmeter().get_id(), Entry_Type.TEMPERATURE_CURRENT, Entry_Interval.QUARTER_HOUR, stamp, date, temp);

                updateList.addValueToList(Entry_Interval.QUARTER_HOUR, Entry_Type.TEMPERATURE_CURRENT, stamp, date);

                rainmeter_list.getDb_e().insert_entry_for_interval(rainmeter_list.get_connected_rainmeter().get_id(), Entry_Type.WIND_SPEED, Entry_Interval.QUARTER_HOUR, stamp, date, wind_s);

                updateList.addValueToList(Entry_Interval.QUARTER_HOUR, Entry_Type.WIND_SPEED, stamp, date);

                rainmeter_list.getDb_e().insert_entry_for_interval(rainmeter_list.get_connected_rainmeter().get_id(), Entry_Type.WIND_DIRECTION, Entry_Interval.QUARTER_HOUR, stamp, date, wind_d);

                updateList.addValueToList(Entry_Interval.QUARTER_HOUR, Entry_Type.WIND_DIRECTION, stamp, date);
        }else{

            //If the data crc does not match, process individual bytes further up

            resetReceiveType();
            int i=1;
            while(i<19) {
                processDeviceData(processBuffer[i]);
                i++;
            }
        }
    }
    private boolean matchChecksum(Byte[] processBuffer,int size){
        // Adds bytes 0 to size-1 as unsigned values modulo 256; the byte at index size must equal
        // (256 - sum) % 256, so sums 240 and 0 expect 16 and 0.
        int sum=0;
        for(int i=0;i<size;i++){
            sum=(sum+(processBuffer[i] & 0xFF))%256;
        }



        int checksum_constant=256;
        int checksum = ((checksum_constant - sum) % 256);

        Log.i("SERIAL_","CHECKSUM: BYTE: ${processBuffer[size].toUInt()} SUM: $sum");
        int byte_=processBuffer[size] & 0xFF;
        return byte_ == checksum;


    }

    /**
     * Frames may span several calls, since all parsing state lives in fields.
     */
    public void processDeviceData(Byte[] data){
        int i=0;
        while(i<data.length)
        {
            processDeviceData(data[i]);
            i++;
        }
    }
    public void processDeviceData(byte data){

        // Outside a frame only start symbols are accepted; any other byte is discarded.
        if(receiveType==RECEIVE_TYPE_NONE){
            if((data & 0xFF)==RECEIVE_SYM_HILO){
               receiveType=RECEIVE_TYPE_HILO;
               receiveMax=RECEIVE_MAX_HILO;
               receiveCount=0;
               addToProcessBuffer(data);

            }else if((data & 0xFF)==RECEIVE_SYM_RAIN || (data & 0xFF)==RECEIVE_SYM_RAIN_2){
                receiveType=RECEIVE_TYPE_RAIN;
                receiveMax=RECEIVE_MAX_RAIN;
                receiveCount=0;
                addToProcessBuffer(data);
            }
            else if((data & 0xFF)==RECEIVE_SYM_RAIM || (data & 0xFF)==RECEIVE_SYM_RAIM_2){
                receiveType=RECEIVE_TYPE_RAIM;
                receiveMax=RECEIVE_MAX_RAIM;
                receiveCount=0;
                addToProcessBuffer(data);
            }
            else if((data & 0xFF)==RECEIVE_SYM_SNAP){
                receiveType=RECEIVE_TYPE_SNAP;
                receiveMax=RECEIVE_MAX_SNAP;
                receiveCount=0;
                addToProcessBuffer(data);
            }
        }else{


            addToProcessBuffer(data);
            // A frame is complete once receiveMax bytes are buffered, start symbol included, e.g.
            // after the third byte of a rain frame.
            if(receiveCount>=receiveMax){

                if(receiveType==RECEIVE_TYPE_HILO){
                    processReceivedHiLo();
                }else if(receiveType==RECEIVE_TYPE_RAIN) {
                    processReceivedRain();
                }else if(receiveType==RECEIVE_TYPE_RAIM){
                    processReceivedRaim();
                }else if(receiveType==RECEIVE_TYPE_SNAP){
                    processReceivedSnap();
                }
                // Cleared after decoding, so the next byte must again be a start symbol.
                resetReceiveType();
            }
        }
    }

    private int get_true_battery(int num){
       return (int)Math.round(Math.min(java.lang.Math.abs((num*0.015+0.5-2.9)),1)*100);
    }

    private int get_true_humidity(int num){
        return num;
    }

    private int get_true_temperature(int num){

        // Integer division truncates toward zero: raw 7250 gives 22, raw 4000 gives -10, raw 4950
        // gives 0.
        return (num-5000)/100;
    }

    private int get_true_wind_speed(int num){
        return num;
    }

    private int get_true_wind_direction(int num){
        return ((int)Math.floor((num-625)*360/8750)+14)%360;
    }

    private void addToProcessBuffer(byte data){
       // receiveMax caps receiveCount at 19, which keeps writes within the 20 slots.
       processBuffer[receiveCount]=data;
       receiveCount+=1;
    }

    private void resetReceiveType(){
        receiveType=RECEIVE_TYPE_NONE;
        receiveMax=0;
    }

    /**
     * Drops any partial frame, starts an empty updateList and reloads the reference time from the
     * connected rainmeter.
     */
    public void resetAll(){
        resetReceiveType();
        updateList = new UpdateList();
        receiveCount=0;
        last_feed_stamp=rainmeter_list.get_connected_rainmeter().get_last_feed_stamp();
    }

    /**
     * Walks updateList per interval, then per entry type, then over the paired arrays of stamps
     * and last-updated dates, calling update_entry_for_interval once per stamp.
     */
    public void finishProcessing(){ //update all entries that have not been already updated in db

        int c=0;
        while(c<updateList.getList().getList().length){

            int k=0;
            UpdateTypeList utl=updateList.getList().getList()[c];

            while(k<utl.getList().length){

                UpdateDateTimeList utdl=utl.getList()[k];
                long[] dtl=utdl.getDateTimeList();
                // dts is indexed up to the length of dtl, so both arrays must be equally long.
                long[] dts=utdl.getLastUpdatedList();

                int datepoints=dtl.length;
                int tcount=0;
                while(tcount<datepoints){
                    Log.i("DATA_SYNC_SERVICE_DAT",
                            "ZZ:"+utdl.getEntryType()+":"+utl.getEntryInterval()+":"+dtl[tcount]+":"+dts[tcount]);
                    rainmeter_list.getDb_e().update_entry_for_interval(rainmeter_list.get_connected_rainmeter().getId(),
                            utdl.getEntryType(),
                            utl.getEntryInterval(),
                            dtl[tcount],
                            dts[tcount]);

                    tcount=tcount+1;
                }


                k=k+1;
            }

            c=c+1;
        }

    }

}
