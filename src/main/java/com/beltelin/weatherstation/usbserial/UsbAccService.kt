/*
 * Runs a request-and-reply exchange with a device over USB serial for MainActivity and turns its
 * replies into stored hourly entries. setupCommand starts an action only while currentAction is
 * ACTION_IDLE, clears both buffer pointers and calls sendCommand. sendCommand picks the payload by
 * currentAction: either a text listing of every rainmeter in rainmeter_list, or a short
 * checksummed byte command built by combineCommand and getByteArray, each passed to
 * usbServiceProvider.sendData. Incoming bytes arrive through receiveData into a 256-byte buffer
 * with separate write and read pointers, which the processReceived methods consume;
 * processReceivedBlock parses records into db_e.
 */
package com.beltelin.weatherstation.usbserial

import android.app.AlertDialog
import android.content.DialogInterface
import android.util.Log
import android.widget.Toast
import com.beltelin.weatherstation.MainActivity
import com.beltelin.weatherstation.data.Entry_Interval
import com.beltelin.weatherstation.data.Entry_Type
import com.beltelin.weatherstation.data.now
import com.beltelin.weatherstation.rainmeter_list
import org.jetbrains.anko.toast
import java.text.DecimalFormat
import kotlin.experimental.inv

class UsbAccService (activity_: MainActivity) {
    /**
     * Used for toasts, the dialog, restarting the screen and reaching usbServiceProvider.
     */
    val main_activity: MainActivity = activity_

    val ACTION_IDLE = 0
    val ACTION_DEVICE_LIST = 1
    val ACTION_GET_TOTAL_ENTRIES = 2
    val ACTION_GET_ENTRIES = 3

    /**
     * Acts as a busy flag: setupCommand ignores every new command while this holds anything other
     * than ACTION_IDLE.
     */
    var currentAction = ACTION_IDLE

    val SYMBOL_M = 36
    val SYMBOL_S = 35.toByte()
    val SYMBOL_HILO = 252
    val SYMBOL_RAIN = 199
    val SYMBOL_DATE = 175

    val COMMAND_FAST_COMM = 0
    val COMMAND_NORMAL_COMM = 1
    val COMMAND_WRITE = 0
    val COMMAND_READ = 1
    val COMMAND_CLOCK_CHIP = 0
    val COMMAND_INTERNAL_EEPROM = 1
    val COMMAND_COMM = 2
    val COMMAND_EXTERNAL_EEPROM = 3
    val COMMAND_R00 = 0
    val COMMAND_R01 = 1
    val COMMAND_R02 = 2
    val COMMAND_R03 = 3
    val COMMAND_R04 = 4
    val COMMAND_R05 = 5
    val COMMAND_R06 = 6
    val COMMAND_R07 = 7
    val COMMAND_R08 = 8
    val COMMAND_R09 = 9
    val COMMAND_R10 = 16
    val COMMAND_R11 = 17
    val COMMAND_R12 = 18
    val COMMAND_R13 = 19
    val COMMAND_R14 = 20
    val COMMAND_R15 = 21
    val COMMAND_DETAILS = COMMAND_R05
    val COMMAND_RESET_DOWNLOAD_POINTER = COMMAND_R08
    val COMMAND_DOWNLOAD = COMMAND_R09
    val COMMAND_RESET_LOG_POINTER = COMMAND_R10

    /**
     * Linear buffer: writes start at index 0 after each reset, so at most 256 bytes fit between
     * resets; a 257th write indexes past the array end and throws.
     */
    var receiveBuffer = ByteArray(256)
    var receiveBufferWritePointer = 0
    var receiveBufferReadPointer = 0

    var logPointerRead = 0
    var logPointerMax = 0

    val ADDRESS_LOG_POINTER     = 0x45
    val ADDRESS_ID              = 0x20
    val ADDRESS_DATA_POINTER    = 0x20
    val ADDRESS_BATTERY         = 0x20
    val ADDRESS_MEMORY_SPACE    = 0x20

    val ADDRESS_SECONDS         = 0
    val ADDRESS_CLOCK_HALT      = 0
    val ADDRESS_MINUTES         = 1
    val ADDRESS_HOURS           = 2
    val ADDRESS_DAYS            = 4
    val ADDRESS_MONTHS          = 5
    val ADDRESS_YEARS           = 6
    fun resetBothBufferPointers(){
        resetReceiveBufferWritePointer()
        resetReceiveBufferReadPointer()
    }
    fun resetReceiveBufferWritePointer(){
        receiveBufferWritePointer = 0
    }
    fun incReceiveBufferWritePointer(){
        //TODO: loop  the buffer
        receiveBufferWritePointer++
    }

    /**
     * Shows one toast per received byte; %02X prints a negative byte as its unsigned value, so -1
     * appears as FF.
     */
    fun writeToReceiveBuffer(input: Byte){
        Toast.makeText(main_activity, "DATA RECEIVED: " + String.format("%02X", input) + " ", Toast.LENGTH_LONG).show()
        receiveBuffer[receiveBufferWritePointer] = input
        incReceiveBufferWritePointer()
    }

    fun writeToReceiveBuffer(input: ByteArray){
        for(i in 0..(input.count()-1)){
            writeToReceiveBuffer(input[i])
        }
    }

    fun resetReceiveBufferReadPointer(){
        receiveBufferReadPointer = 0
    }
    fun incReceiveBufferReadPointer(){
        //TODO: loop  the buffer
        receiveBufferReadPointer++
    }

    /**
     * Does not compare against receiveBufferWritePointer; reading past it returns whatever an
     * earlier exchange left in the array.
     */
    fun readFromReceiveBuffer(): Byte {
        val output: Byte = receiveBuffer[receiveBufferReadPointer]
        incReceiveBufferReadPointer()

        return output
    }

    //takes any command from list and starts action
    fun setupCommand(command: Int){
        if(currentAction == ACTION_IDLE) {
            currentAction = command
            resetBothBufferPointers()
            sendCommand()
        }
    }

    /**
     * ACTION_DEVICE_LIST and ACTION_GET_TOTAL_ENTRIES build identical text, while
     * ACTION_GET_ENTRIES sends raw bytes.
     */
    fun sendCommand(){
        if(currentAction == ACTION_IDLE){
            return
        }
        else if(currentAction == ACTION_DEVICE_LIST) {
            val f = DecimalFormat("00.000000")
            val i = DecimalFormat("000")

            // Layout is "#4", the rainmeter count, then "[", records joined by ":", then "]C";
            // each record is id, padded name, last update, longitude, latitude, battery and
            // memory, separated by commas.
            var tmp = "#4"
            tmp += rainmeter_list!!.size().toString()
            tmp += "["

            for (cnt in 0..(rainmeter_list!!.size() - 1)) {
                if (cnt != 0) tmp += ":"

                tmp += rainmeter_list!!.get_rainmeter(cnt)!!.get_id() + ","
                tmp += rainmeter_list!!.get_rainmeter(cnt)!!.get_name()

                // The inclusive range adds 31 minus the name length underscores, so "Roof" gets 27
                // and the field is 31 characters; names of 31 or more characters get no padding.
                for (a in 0..(30 - rainmeter_list!!.get_rainmeter(cnt)!!.get_name().length)) {
                    tmp += "_"
                }

                tmp += "," + rainmeter_list!!.get_rainmeter(cnt)!!.get_last_update() + ","

                // DecimalFormat writes "-" only for negatives, so this gives every coordinate a
                // sign: 5.5 becomes "+05.500000" and -12.25 becomes "-12.250000".
                if (rainmeter_list!!.get_rainmeter(cnt)!!.get_longitude() >= 0.0) {
                    tmp += "+"
                }
                tmp += f.format(rainmeter_list!!.get_rainmeter(cnt)!!.get_longitude()) + ","

                if (rainmeter_list!!.get_rainmeter(cnt)!!.get_latitude() >= 0.0) {
                    tmp += "+"
                }
                tmp += f.format(rainmeter_list!!.get_rainmeter(cnt)!!.get_latitude()) + ","

                // The pattern pads to three digits, so 7 becomes "007".
                tmp += i.format(rainmeter_list!!.get_rainmeter(cnt)!!.get_battery_life()) + ","
                tmp += i.format(rainmeter_list!!.get_rainmeter(cnt)!!.get_memory_used())
            }
            tmp += "]"
            tmp += "C"

            Log.i("SERIAL_", "BYTE ARRAY: " + tmp.toString())

            main_activity.usbServiceProvider.sendData(tmp)
        }
        else if(currentAction == ACTION_GET_TOTAL_ENTRIES) {
            // Same text as the ACTION_DEVICE_LIST branch.
            val f = DecimalFormat("00.000000")
            val i = DecimalFormat("000")

            var tmp = "#4"
            tmp += rainmeter_list!!.size().toString()
            tmp += "["

            for (cnt in 0..(rainmeter_list!!.size() - 1)) {
                if (cnt != 0) tmp += ":"

                tmp += rainmeter_list!!.get_rainmeter(cnt)!!.get_id() + ","
                tmp += rainmeter_list!!.get_rainmeter(cnt)!!.get_name()

                for (a in 0..(30 - rainmeter_list!!.get_rainmeter(cnt)!!.get_name().length)) {
                    tmp += "_"
                }

                tmp += "," + rainmeter_list!!.get_rainmeter(cnt)!!.get_last_update() + ","

                if (rainmeter_list!!.get_rainmeter(cnt)!!.get_longitude() >= 0.0) {
                    tmp += "+"
                }
                tmp += f.format(rainmeter_list!!.get_rainmeter(cnt)!!.get_longitude()) + ","

                if (rainmeter_list!!.get_rainmeter(cnt)!!.get_latitude() >= 0.0) {
                    tmp += "+"
                }
                tmp += f.format(rainmeter_list!!.get_rainmeter(cnt)!!.get_latitude()) + ","

                tmp += i.format(rainmeter_list!!.get_rainmeter(cnt)!!.get_battery_life()) + ","
                tmp += i.format(rainmeter_list!!.get_rainmeter(cnt)!!.get_memory_used())
            }
            tmp += "]"
            tmp += "C"

            Log.i("SERIAL_", "BYTE ARRAY: " + tmp.toString())

            main_activity.usbServiceProvider.sendData(tmp)
        }
        else if(currentAction == ACTION_GET_ENTRIES){
            //todo: add timout for missing entries
            //fast communication, read, external eeprom
            val pointer = ADDRESS_MEMORY_SPACE

            // Splits the address into two bytes: 0x20 gives pLow 32 and pHigh 0.
            val pLow: Int = pointer % 256
            val pHigh: Int = (pointer / 256) % 256

            // combineCommand(0, 1, 3, 0) is 112, so the bytes sent are 36, 112, 0, 32 and the
            // checksum 75.
            val data: ByteArray = getByteArray(
                    SYMBOL_M,
                    combineCommand(COMMAND_FAST_COMM, COMMAND_READ, COMMAND_EXTERNAL_EEPROM, COMMAND_R00),
                    pHigh,
                    pLow
            )

            main_activity.usbServiceProvider.sendData(data)
        }
    }

    /**
     * Packs speed into bit 7, read/write into bit 6, action into bits 4-5 and length into the low
     * four bits; lengths of 16 or more add into the action bits, so action 0 with length 16 equals
     * action 1 with length 0.
     */
    private fun combineCommand(commandSpeed: Int, readWrite: Int, action: Int, length: Int): Int{
        return commandSpeed * 128 + readWrite * 64 + action * 16 + length
    }
    /**
     * Returns the arguments as bytes followed by one checksum byte, so n arguments give n + 1
     * bytes.
     */
    fun getByteArray(vararg elements: Int): ByteArray {
        //append 0 with checksum
        val tmp: ByteArray = ByteArray(elements.count() + 1)
        var total: Int = 0

        // Each Int keeps only its low 8 bits; the final slot is zeroed here and overwritten by the
        // checksum.
        for(i in 0..(elements.count())){
            if(i < elements.count()) {
                tmp[i] = elements[i].toByte()
            }
            else tmp[i] = 0x00
        }

        // Arguments above 127 become negative bytes before summing, e.g. 252 adds -4; the
        // remainder keeps the running total between -254 and 254.
        for(k in 0..(elements.count()-1)){
            total += elements[k].toByte()
            total = total % 255
        }

        // The checksum is the bitwise complement of the total's low byte: 180 is 0xB4, which
        // inverts to 0x4B.
        tmp[elements.count()] = total.toByte().inv()

        return tmp
    }

    /**
     * Only appends to the buffer; parsing happens later in one of the processReceived methods.
     */
    fun receiveData(data: ByteArray){
        writeToReceiveBuffer(data)
    }

    fun processReceivedDataLength(){
        if(currentAction == ACTION_IDLE){

        }

    }

    /**
     * Inspects only the first buffered byte, then always clears both pointers, so any remaining
     * bytes are discarded.
     */
    fun processReceivedData(){
        if(readFromReceiveBuffer() == SYMBOL_S){
            if(currentAction == ACTION_IDLE){

            }
        }

        resetBothBufferPointers()
    }

    /**
     * Only ids not found in rainmeter_list reset the connected date to -1 and prompt the user.
     */
    fun processReceivedIDVersion(id: String, version: String){
        if(findRainmeter(id) < 0){
            rainmeter_list!!.setConnectedDate(-1,-1,-1)
            showDialog(id, version)
        }
    }

    /**
     * show returns at once; registration happens later, only when YES is tapped.
     */
    private fun showDialog(id: String, version: String){
        var builder = AlertDialog.Builder(main_activity)

        builder.setTitle("Title of AlertDialog.")
        builder.setMessage("This is a sample message of AlertDialog.")

        // One listener serves all three buttons and branches on the button code it receives.
        var listener = DialogInterface.OnClickListener { di, i ->
            when (i) {
                DialogInterface.BUTTON_POSITIVE -> {
                    main_activity.toast("Device registered")
                    rainmeter_list!!.registerRainmeter(id)
                }
                DialogInterface.BUTTON_NEGATIVE -> main_activity.toast("Device not registered")
                DialogInterface.BUTTON_NEUTRAL -> main_activity.toast("Cancelled")
            }
        }

        builder.setPositiveButton("YES", listener)
        builder.setNegativeButton("NO", listener)
        builder.setNeutralButton("CANCEL", listener)

        val mDialog = builder.create()

        mDialog.show()

    }

    /**
     * Both this and processReceivedMemorySpace throw a NullPointerException when rainmeter_list or
     * its connected rainmeter is null.
     */
    fun processReceivedBattery(value: Int){
        rainmeter_list!!.get_connected_rainmeter()!!.battery_life = value
    }

    fun processReceivedMemorySpace(value: Int){
        rainmeter_list!!.get_connected_rainmeter()!!.memory_used = value
    }

    /**
     * Stores the value, then restarts the activity so the screen is rebuilt.
     */
    fun processReceivedDataPointer(value: Int){
        logPointerMax = value
        refreshActivity()
    }

    /**
     * Consumes whole records until the read pointer reaches the write pointer; bytes that don't
     * start a record are skipped one at a time.
     */
    fun processReceivedBlock(){
        while(receiveBufferWritePointer > receiveBufferReadPointer){
            // Masking turns the signed byte into 0..255 so it can be compared with SYMBOL_HILO.
            val prefix = readFromReceiveBuffer().toInt() and 0xFF

            // Subtracting the remainder clears bit 0, so prefixes 252 and 253 both start a record.
            if(prefix - (prefix % 2) == SYMBOL_HILO){
                // After the prefix come 13 bytes: two, then year, month, day, then four 16-bit
                // values; only the prefix read is checked by the loop test.
                val hi = readFromReceiveBuffer()
                val lo = readFromReceiveBuffer()

                val year = readFromReceiveBuffer()
                val month = readFromReceiveBuffer()
                val day = readFromReceiveBuffer()

                val data = arrayOfNulls<Float>(4)
                // Arguments are evaluated left to right, so the high byte is read first: 0x01 then
                // 0x2C gives 256 + 44 = 300.
                data[0] = 256f * (readFromReceiveBuffer().toInt() and 0xFF) + (readFromReceiveBuffer().toInt() and 0xFF)
                data[1] = 256f * (readFromReceiveBuffer().toInt() and 0xFF) + (readFromReceiveBuffer().toInt() and 0xFF)
                data[2] = 256f * (readFromReceiveBuffer().toInt() and 0xFF) + (readFromReceiveBuffer().toInt() and 0xFF)
                data[3] = 256f * (readFromReceiveBuffer().toInt() and 0xFF) + (readFromReceiveBuffer().toInt() and 0xFF)

                rainmeter_list!!.setConnectedYear(year.toInt())
                rainmeter_list!!.setConnectedMonth(month.toInt())
                rainmeter_list!!.setConnectedDay(day.toInt())

                val db_e = rainmeter_list!!.db_e
                val timestamp = now()
                // year, month and day are signed bytes, so values of 128 and above come out
                // negative; 3, 4, 5 gives 30405 * 1000000 = 30405000000.
                val date = (year * 10000 + month * 100 + day).toLong() * 1000000

                // Three entries share the id, date and timestamp: rain from data[0], low
                // temperature from data[1] and low humidity from data[2], each truncated to Int.
                db_e.insert_entry_hour(
                        rainmeter_list!!.get_connected_rainmeter()!!.get_id(),
                        Entry_Type.RAIN,
                        Entry_Interval.HOUR,
                        date,
                        timestamp,
                        data[0]!!.toInt()
                )
                db_e.insert_entry_hour(
                        rainmeter_list!!.get_connected_rainmeter()!!.get_id(),
                        Entry_Type.TEMPERATURE_LOW,
                        Entry_Interval.HOUR,
                        date,
                        timestamp,
                        data[1]!!.toInt()
                )
                db_e.insert_entry_hour(
                        rainmeter_list!!.get_connected_rainmeter()!!.get_id(),
                        Entry_Type.HUMIDITY_LOW,
                        Entry_Interval.HOUR,
                        date,
                        timestamp,
                        data[2]!!.toInt()
                )

                rainmeter_list!!.setConnectedDate(year.toInt(), month.toInt(), day.toInt())
            }
        }
    }

    /**
     * Finishes the current activity and starts a new one from the same intent.
     */
    fun refreshActivity() {
        main_activity.finish()
        main_activity.startActivity(main_activity.intent)
    }

    /**
     * Linear scan returning the first index with a matching id, or -1 when none matches or the
     * list is empty.
     */
    fun findRainmeter(id: String): Int {
        for(i in 0..(rainmeter_list!!.size()-1)){
            if(rainmeter_list!!.get_rainmeter(i)!!.get_id() == id){
                return i
            }
        }
        return -1
    }

}
