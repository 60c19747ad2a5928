/*
 * Drives a USB serial link to a data-logging rain meter: it reacts to attach, detach and
 * permission broadcasts, opens the port at 38400 baud 8N1, and runs a request/reply protocol with
 * one command in flight at a time. setupCommand records currentAction and sends a framed,
 * checksummed, escaped packet. Incoming bytes are unescaped into receiveBuffer until
 * processReceivedDataLength sees enough for that action; processReceivedData then parses the reply
 * and usually starts the next command. A connection walks PING, ID, version, battery, log
 * pointers, clock set, power save and GSM reply, and a download loops over EEPROM blocks. Parsed
 * values go to the shared rainmeter_list, and UI work is posted to the main looper.
 */
package com.beltelin.weatherstation.usbserial

import android.app.Activity
import android.app.AlertDialog
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbManager
import android.os.CountDownTimer
import android.os.Handler
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import com.beltelin.weatherstation.R
import com.beltelin.weatherstation.data.Entry_Interval
import com.beltelin.weatherstation.data.Entry_Type
import com.beltelin.weatherstation.data.Rainmeter
import com.beltelin.weatherstation.data.now
import com.beltelin.weatherstation.data.rainmeter_list
import com.beltelin.weatherstation.main.MainActivity
import com.beltelin.weatherstation.sync.IncommingDataProcessor
import com.felhr.usbserial.UsbSerialDevice
import com.felhr.usbserial.UsbSerialInterface
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.util.Calendar
import org.jetbrains.anko.toast

/**
 * One instance owns the USB handles, the receive buffer and all protocol state. init must run
 * before registerReceiver because m_usbManager is lateinit, and unregisterReceiver undoes the
 * registration. llProgressBar is touched only by the two download progress runnables.
 */
class UsbServiceProvider(activity_: MainActivity, llProgressBar: ProgressBar) {

    /**
     * Built once from rainmeter_list as it is when this object is created. Blocks read in
     * ACTION_GET_DATABLOCK are handed to it, and startDownloadProcedure resets it before each
     * download.
     */
    var incommingDataProc = IncommingDataProcessor(rainmeter_list)

    val main_activity: MainActivity = activity_
    val TAG = "SERVICE_TASK"
    lateinit var pbText2: TextView

    //SERIAL CONNECTION
    val ACTION_USB_PERMISSION = "permission"
    val ACTION_USB_ACCESSORY: String = "android.hardware.usb.action.USB_ACCESSORY_ATTACHED"
    /**
     * Only a device whose vendor ID equals one of these two values gets a permission request; any
     * other device is refused with a toast.
     */
    val MP_VENDOR_ID: Int = 0x04D8
    val C_VENDOR_ID: Int = 0x1A86

    /**
     * Applied in startPermission together with 8 data bits, 1 stop bit, no parity and no flow
     * control.
     */
    val BAUD_RATE = 38400 // BaudRate. Change this value if you need
    /**
     * Inclusive bounds of the log area in external EEPROM, 0x40000 to 0x5FFFF. A download pointer
     * outside this range makes ACTION_GET_DATABLOCK send nothing, and the span MAX - MIN = 131071
     * is the 100% mark in calculateMemoryUsed.
     */
    val MAX_DATA_ADDRESS: Int = 393215
    val MIN_DATA_ADDRESS: Int = 262144
    /**
     * Sent by ACTION_SET_ID as four bytes, one per character code. The value must hold at least
     * four characters, and only the first four are written.
     */
    var written_set_id: String = "AAAA"

    /**
     * Set in init. startUsbConnecting, processUsbDevice and startPermission all read it, so
     * calling them before init throws.
     */
    lateinit var m_usbManager: UsbManager
    /**
     * Holds the device most recently passed to processUsbDevice. startPermission opens whichever
     * device is stored here when the permission broadcast arrives, so after a scan of several
     * devices the last one scanned is used.
     */
    var m_device: UsbDevice? = null
    /**
     * Non-null only after startPermission has created the driver. Both sendData overloads write
     * only when it is set, so commands issued before then are not transmitted.
     */
    var m_serial: UsbSerialDevice? = null

    var m_connection: UsbDeviceConnection? = null

    //THE SERIAL CALLBACKS
    private val broadcastReceiver = object : BroadcastReceiver(){
        // Handles the three actions from createUsbIntentFilter: a permission answer opens the
        // port, an attach rescans every device, and a detach tears the link down.
        override fun onReceive(context: Context?, intent: Intent?) {
            Log.i("BROAD_INTENT", "SOME INTENTION WAS RECEIVED")

            when(intent!!.action!!){
                ACTION_USB_PERMISSION -> {
                    startPermission(intent)
                }
                UsbManager.ACTION_USB_DEVICE_ATTACHED -> {
                    startUsbConnecting()
                }
                UsbManager.ACTION_USB_DEVICE_DETACHED -> {
                    disconnect()
                }
            }

        }
    }

    /**
     * Walks the whole device list, not only the newly attached device, so every attached device
     * goes through processUsbDevice again.
     */
    private fun startUsbConnecting() {
        val usbDevices = m_usbManager.deviceList

        Log.i("BROAD_INTENT", "START USB CONNECTION -> DEVICE LIST")

        when {
            usbDevices.isNotEmpty() -> {

                for((name, device)in usbDevices){
                    Log.i("BROAD_INTENT", "DEVICE: $name")
                    processUsbDevice(device)
                }

            } else -> {
            Log.i("BROAD_INTENT", "No devices connected")
        }
        }

    }


    /**
     * The port's read path, registered in startPermission. Null or empty reads are ignored. Any
     * other chunk goes to receiveData, which unescapes it and may parse a reply and send the next
     * command from inside this callback.
     */
    var mCallback: UsbSerialInterface.UsbReadCallback = object : UsbSerialInterface.UsbReadCallback { //Defining a Callback which triggers whenever data is read.
        override fun onReceivedData(bytes: ByteArray?) {

            if (bytes != null) {

                Log.i("SERIAL_", "CALLBACK V: ${bytes.size}")

                if(bytes.size != 0){
                    Log.i("SERIAL_", "CALLBACK N: ${bytes}")
                    receiveData(main_activity, bytes)
                }

            }

        }
    }

    /**
     * Must be the first call: it fetches the system UsbManager that the scanning and permission
     * code needs, and it caches the progress text view.
     */
    fun init(){
        m_usbManager = main_activity.getSystemService(Context.USB_SERVICE) as UsbManager

        pbText2 = main_activity.findViewById(R.id.pbText)
    }

    /**
     * Covers the custom permission action as well as attach and detach, the three cases the
     * receiver's when block handles.
     */
    fun createUsbIntentFilter(): IntentFilter{
        val intentFilter = IntentFilter()
        intentFilter.addAction(ACTION_USB_PERMISSION)
        intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
        intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
        return intentFilter
    }

    /**
     * Registers the receiver and then scans at once, so a device plugged in before registration is
     * handled without waiting for an attach broadcast.
     */
    fun registerReceiver(){
        main_activity.registerReceiver(broadcastReceiver, createUsbIntentFilter())
        startUsbConnecting()
    }

    fun unregisterReceiver(){
        main_activity.unregisterReceiver(broadcastReceiver)
    }

    /**
     * Filters by vendor ID and requests permission. The answer arrives later as an
     * ACTION_USB_PERMISSION broadcast, which startPermission handles. The "Device Connected" toast
     * appears when permission is requested, before any answer comes back.
     */
    private fun processUsbDevice(device: UsbDevice){

        m_device = device
        Log.i("SERIAL_", "DEVICE ASSIGNED: $m_device")


       if(m_device == null) return

        val deviceVID = m_device!!.vendorId

        Log.i("SERIAL_", "vendorId:$deviceVID")


        if (deviceVID != MP_VENDOR_ID && deviceVID != C_VENDOR_ID) {

            m_connection = null
            Toast.makeText(
                main_activity,
                "Unable to connect:$deviceVID",
                Toast.LENGTH_LONG
            ).show()
            Log.i("SERIAL_", "Unable to connect")

        } else {
            // The PendingIntent broadcasts this intent back with EXTRA_PERMISSION_GRANTED added.
            // Its action is the one createUsbIntentFilter registers and the receiver routes to
            // startPermission.
            val permissionIntent = Intent(ACTION_USB_PERMISSION)
            val pi = PendingIntent.getBroadcast(main_activity, 0, permissionIntent, 0)
            m_usbManager.requestPermission(m_device, pi)
            Toast.makeText(main_activity, "Device Connected", Toast.LENGTH_LONG).show()
            Log.i("SERIAL_", "Device Connected")
        }

    }

    /**
     * Encodes the string with Kotlin's default UTF-8 and writes the bytes unframed: unlike packets
     * from getByteArray, they get no start symbol, checksum or escaping.
     */
    fun sendData(input: String){

        if(m_serial != null){
            m_serial!!.write(input.toByteArray())
        }

        Log.i("SERIAL_", "DATA: ${input.toByteArray()}")
    }

    /**
     * Writes a packet that is already framed. The hex dump prints each byte as two upper-case
     * digits, so the PING packet 0x24 0x25 0xDB is logged as "24 25 DB ".
     */
    fun sendData(input: ByteArray){

        var byte_string = ""

        for(b in input){
            val s = String.format("%02X", b)
            byte_string+="$s "
        }

        Log.i("SERIAL_", "BYTE ARRAY: $byte_string")

        Log.i("BROAD_INTENT", "DATA: $input")

        Log.i("SERIAL_", "M_SERIAL: $m_serial")

        if(m_serial != null){
            m_serial!!.write(input)
        }
    }


    /**
     * Closes the port and marks the connected rain meter "N". It then clears connectedStatus,
     * posts myRunnable to re-select the visible tab, and broadcasts a DEVICE_DISCONNECT intent to
     * other parts of the app.
     */
    fun disconnect(){

        if(m_serial != null){
            m_serial!!.close()
        }

        Log.i("SERIAL_", "CLOSE THE PORT")
        val rainmeter = rainmeter_list?.get_connected_rainmeter()

        if(rainmeter!=null){
            rainmeter.set_connection("N")
        }

        // A Handler on the main looper makes myRunnable touch the navigation view on the UI
        // thread, whichever thread called disconnect.
        mainHandler= Handler(main_activity.getMainLooper())
        mainHandler!!.post(myRunnable)

        rainmeter_list?.connectedStatus = false

        // The broadcast carries only an action, so receivers must filter on this exact string.
        val i = Intent()
        i.setAction("com.beltelin.weatherstation.DEVICE_DISCONNECT")
        main_activity.sendBroadcast(i)

        Log.i("SERIAL_", "USB DISCONNECT")

    }

    /**
     * Handles the permission answer. When permission is granted, it opens the device, wraps it in
     * a serial driver, configures the line and sends ACTION_PING, which starts the connection
     * chain in processReceivedData. A denied permission, a missing driver and a port that fails to
     * open each show their own toast.
     */
    private fun startPermission(intent: Intent){

        val extra = intent.extras
        if (extra!!.getBoolean(UsbManager.EXTRA_PERMISSION_GRANTED)) {
            m_connection = m_usbManager.openDevice(m_device)
            Log.i("SERIAL_", "CONNECTION ASSIGNED: $m_connection")


            m_serial = UsbSerialDevice.createUsbSerialDevice(m_device, m_connection)
            Log.i("SERIAL_", "NEW SERIAL: $m_serial")

            if (m_serial != null) { // Everything went as expected.

                if (m_serial!!.open() ) {


                    m_serial!!.setBaudRate(BAUD_RATE)
                    m_serial!!.setDataBits(UsbSerialInterface.DATA_BITS_8)
                    m_serial!!.setStopBits(UsbSerialInterface.STOP_BITS_1)
                    m_serial!!.setParity(UsbSerialInterface.PARITY_NONE)
                    m_serial!!.setFlowControl(UsbSerialInterface.FLOW_CONTROL_OFF)
                    // The read callback is registered before the ping goes out, so the reply bytes
                    // reach receiveData.
                    m_serial!!.read(mCallback)

                    Log.i("SERIAL_", "Port is open")

                    // setupCommand clears the buffer and sets currentAction before sending, so the
                    // first reply is matched to PING.
                    setupCommand(ACTION_PING)
                } else {

                    Log.i("SERIAL_", "Port not open")
                    Toast.makeText(
                        main_activity,
                        "Port not open",
                        Toast.LENGTH_LONG
                    ).show()
                }
            } else {// No driver for given device, even generic CDC driver could not be loaded
                Log.i("SERIAL_", "Port is null")
                Toast.makeText(
                    main_activity,
                    "Port is null",
                    Toast.LENGTH_LONG
                ).show()
            }
        } else {
            Log.i("SERIAL_", "Permission not granted")
            Toast.makeText(
                main_activity,
                "Permission not granted",
                Toast.LENGTH_LONG
            ).show()
        }

    }

    /**
     * Holds one decoded reply. writeToReceiveBuffer drops bytes past index 255, so a reply must
     * fit; the largest one expected here, a 16-byte block plus 3 bytes, does.
     */
    var receiveBuffer = ByteArray(256)
    /**
     * Log pointers are absolute external-EEPROM addresses, built from three little-endian bytes.
     * logPointerWrite and logPointerRead come from the device. logPointerDownload moves from the
     * read pointer toward the write pointer during a download and wraps at MAX_DATA_ADDRESS.
     */
    var logPointerWrite = MIN_DATA_ADDRESS
    var logPointerRead = MIN_DATA_ADDRESS
    var logPointerDownload = MIN_DATA_ADDRESS
    /**
     * Filled by ACTION_GET_GSM_READ_POINTER in the same three-byte form.
     */
    var gsmPointerRead = MIN_DATA_ADDRESS
    /**
     * Indices into receiveBuffer. The write side counts the decoded bytes received for the current
     * command, and the read side is the parse position in processReceivedData. Both return to 0 on
     * every setupCommand.
     */
    var receiveBufferReadPointer = 0
    var receiveBufferWritePointer = 0
    /**
     * Size of the block requested by the last ACTION_GET_DATABLOCK, from 1 to 16.
     * processReceivedDataLength waits for this plus 3 bytes, and processReceivedData copies
     * exactly this many.
     */
    var nextDataBlockSizeVal: Int = 0


    /**
     * Only the indices are reset. Old bytes stay in the array until the next reply overwrites
     * them.
     */
    fun resetBothBufferPointers(){
        resetReceiveBufferWritePointer()
        resetReceiveBufferReadPointer()
    }

    fun resetReceiveBufferWritePointer(){
        receiveBufferWritePointer = 0
    }

    fun incReceiveBufferWritePointer(){
        receiveBufferWritePointer++
    }

    /**
     * The bound keeps an overlong reply from running past the 256-byte array; extra bytes are
     * logged and lost.
     */
    fun writeToReceiveBuffer(input: Byte) {
        if(receiveBufferWritePointer >= receiveBuffer.size){
            Log.i("SERIAL_", "RECEIVE BUFFER FULL, BYTE DROPPED")
            return
        }
        receiveBuffer[receiveBufferWritePointer] = input
        incReceiveBufferWritePointer()
    }

    /**
     * Kept across calls, so a '/' at the end of one USB read still escapes the first byte of the
     * next read.
     */
    var escape_mode: Boolean = false

    /**
     * Reverses getByteArray's escaping: 2F 52 becomes 0x23, 2F 53 becomes 0x24 and 2F 5E becomes
     * 0x2F. All other bytes are stored unchanged. After each non-empty chunk, it checks whether
     * the reply for currentAction is complete.
     */
    fun writeToReceiveBuffer(mainactivity: Activity, input: ByteArray) {

        var byte_string = ""

        for(b in input){
            val s = String.format("%02X", b)
            byte_string+="$s "
        }

        Log.i("SERIAL_", "INCOMMING: $byte_string")
        // '/' escapes the following byte, which arrives offset by 47
        for(index in 0 until (input.size)){

            if(escape_mode){
                // The subtraction is done as Int and narrowed back to Byte, so it wraps modulo
                // 256.
                writeToReceiveBuffer((input[index]-47).toByte())
                escape_mode = false

            } else if(input[index] == 47.toByte()){
                escape_mode = true
            } else {
                writeToReceiveBuffer(input[index])
            }

        }

        // Checked only after the whole chunk is decoded, so a reply split across several reads is
        // parsed once its last needed byte has arrived.
        if(input.size > 0){
            processReceivedDataLength()
        }
    }

    fun resetReceiveBufferReadPointer(){
        receiveBufferReadPointer = 0
    }

    fun incReceiveBufferReadPointer(){
        receiveBufferReadPointer++
    }

    /**
     * Returns the byte at the read index and advances it. processReceivedData relies on these
     * calls happening in order, one per field byte.
     */
    fun readFromReceiveBuffer(): Byte {
        val returnByte = receiveBuffer[receiveBufferReadPointer]
        incReceiveBufferReadPointer()
        return returnByte
    }

    /**
     * Sets currentAction first so the reply is matched to the new command, then clears the indices
     * so earlier bytes do not count toward it, then sends. Called with ACTION_IDLE it only clears
     * state, because sendCommand returns at once for idle.
     */
    fun setupCommand(command: Int){
        currentAction = command
        resetBothBufferPointers()
        sendCommand()
    }


    fun zeroByte() : Byte{
        return 0.toByte()

    }


    /**
     * While currentAction is idle, incoming bytes are still buffered but processReceivedDataLength
     * never parses them.
     */
    val ACTION_IDLE = 0

    var currentAction: Int = ACTION_IDLE

    /**
     * Packs one command byte: bit 7 is speed, bit 6 read (1) or write (0), bits 5-4 the target,
     * and bits 3-0 a count or sub-command. GET_ID gives 0*128 + 1*64 + 1*16 + 3 = 83 (0x53). Each
     * argument must stay inside its field, or it spills into the higher bits.
     */
    private fun combineCommand(commandSpeed : Int, readWrite : Int, action : Int, length : Int) : Int {
        return (commandSpeed * 128 + readWrite * 64 + action * 16 + length)
    }

    /**
     * Every packet sent starts with SYMBOL_M (0x24), and every reply must start with SYMBOL_S
     * (0x23). Inside a frame, these two values and '/' are escaped. SYMBOL_S is already a Byte
     * because it is compared with buffer bytes.
     */
    val SYMBOL_M = 0x24
    val SYMBOL_S = 0x23.toByte()
    val SYMBOL_HILO = 0xFC
    val SYMBOL_RAIN = 0xC7
    val SYMBOL_DATE = 0xAF

    val COMMAND_FAST_COMM = 0
    val COMMAND_NORMAL_COMM = 1
    val COMMAND_WRITE = 0
    val COMMAND_READ = 1
    val COMMAND_CLOCK_CHIP = 0
    val COMMAND_INTERNAL_EEPROM = 1
    val COMMAND_COMM = 2
    val COMMAND_EXTERNAL_EEPROM = 3

    /**
     * In the read commands and in the ID, version and clock writes, the low nibble is the byte
     * count minus one. R00 carries one battery byte, R02 three pointer bytes, R03 the four ID
     * bytes, R06 seven clock registers and R08 nine version bytes. With COMMAND_COMM it instead
     * selects a sub-command.
     */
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
    val COMMAND_R10 = 10
    val COMMAND_R11 = 11
    val COMMAND_R12 = 12
    val COMMAND_R13 = 13
    val COMMAND_R14 = 14
    val COMMAND_R15 = 15

    val COMMAND_DETAILS = COMMAND_R05
    val COMMAND_RESET_DOWNLOAD_POINTER = COMMAND_R08
    val COMMAND_DOWNLOAD = COMMAND_R09
    val COMMAND_FORCE_GSM_POST = COMMAND_R10
    val COMMAND_GSM_RESPOND = COMMAND_R13

    /**
     * Addresses are single bytes; each sendCommand branch reduces its address with %256 so it fits
     * in one byte.
     */
    val ADDRESS_LOG_POINTER = 14

    val ADDRESS_ID = 128
    val ADDRESS_VERSION = 132

    val ADDRESS_LOG_READ_POINTER = 11
    val ADDRESS_LOG_WRITE_POINTER = 14
    val ADDRESS_GSM_READ_POINTER = 26
    val ADDRESS_BATTERY = 10
    val ADDRESS_MEMORY_SPACE = 32
    val ADDRESS_POWER_SAVE = 32

    /**
     * ACTION_RESET_TIME writes seven registers in one burst starting at ADDRESS_SECONDS, so the
     * later registers are reached by their position in the packet, not through these names.
     */
    val ADDRESS_SECONDS = 0
    val ADDRESS_CLOCK_HALT = 0
    val ADDRESS_MINUTES = 1
    val ADDRESS_HOURS = 2
    val ADDRESS_DAYS = 4
    val ADDRESS_MONTHS = 5
    val ADDRESS_YEARS = 6


    /**
     * Builds and sends the packet for currentAction: SYMBOL_M, a combineCommand byte, then address
     * and data bytes, with getByteArray adding the checksum and escaping. Nothing is sent for
     * ACTION_IDLE or for an action that has no branch here, such as ACTION_RESET_SECONDS.
     */
    fun sendCommand(){

        if(currentAction == ACTION_IDLE) {
            return
        } else if(currentAction == ACTION_PING){
            val byteArray = getByteArray(SYMBOL_M,
                combineCommand(COMMAND_FAST_COMM, COMMAND_WRITE, COMMAND_COMM, COMMAND_DETAILS))
            Log.i("SERIAL_", "ACTION: ACTION_PING")
            sendData(byteArray)
        } else if(currentAction == ACTION_GSM_PING){
            val byteArray = getByteArray(SYMBOL_M,
                combineCommand(COMMAND_FAST_COMM, COMMAND_WRITE, COMMAND_COMM, COMMAND_FORCE_GSM_POST))
            Log.i("SERIAL_", "ACTION: ACTION_GSM_PING")
            sendData(byteArray)
        } else if(currentAction == ACTION_GSM_RESPONDS){
            val byteArray = getByteArray(SYMBOL_M,
                combineCommand(COMMAND_FAST_COMM, COMMAND_WRITE, COMMAND_COMM, COMMAND_GSM_RESPOND))
            Log.i("SERIAL_", "ACTION: ACTION_GSM_RESPONDS")
            sendData(byteArray)
        } else if(currentAction == ACTION_POWER_SAVE_MODE){
            // Written as one byte at address 32: 0x01 when setPowerSaveMode last set true,
            // otherwise 0x00.
            val power_save_val = if(power_save_mode == true) 0x01 else 0x00
            val address = ADDRESS_POWER_SAVE %256
            val byteArray = getByteArray(SYMBOL_M,
                combineCommand(COMMAND_FAST_COMM, COMMAND_WRITE, COMMAND_INTERNAL_EEPROM, COMMAND_R00), address, power_save_val)
            Log.i("SERIAL_", "ACTION: ACTION_POWER_SAVE_MODE")
            sendData(byteArray)
        } else if(currentAction == ACTION_GET_ID){
            val address = ADDRESS_ID %256
            val byteArray = getByteArray(SYMBOL_M,
                combineCommand(COMMAND_FAST_COMM, COMMAND_READ, COMMAND_INTERNAL_EEPROM, COMMAND_R03), address)
            Log.i("SERIAL_", "ACTION: ACTION_GET_ID")
            sendData(byteArray)
        } else if(currentAction == ACTION_SET_ID){
            val address = ADDRESS_ID %256
            // The four ID characters follow the address in order, matching the four bytes that
            // ACTION_GET_ID reads back.
            val byteArray = getByteArray(SYMBOL_M,
                combineCommand(COMMAND_FAST_COMM, COMMAND_WRITE, COMMAND_INTERNAL_EEPROM, COMMAND_R03),
                    address, written_set_id[0].toInt(), written_set_id[1].toInt(), written_set_id[2].toInt(), written_set_id[3].toInt())
            Log.i("SERIAL_", "ACTION: ACTION_SET_ID")
            sendData(byteArray)
        } else if(currentAction == ACTION_GET_VERSION){
            val address = ADDRESS_VERSION %256
            val byteArray = getByteArray(SYMBOL_M,
                combineCommand(COMMAND_FAST_COMM, COMMAND_READ, COMMAND_INTERNAL_EEPROM, COMMAND_R08), address)
            Log.i("SERIAL_", "ACTION: ACTION_GET_VERSION")
            sendData(byteArray)
        } else if(currentAction == ACTION_SET_VERSION){
            val address = ADDRESS_VERSION %256
            // Nine fixed bytes follow the address, matching the nine characters that
            // ACTION_GET_VERSION reads back.
            val byteArray = getByteArray(SYMBOL_M,
                combineCommand(COMMAND_FAST_COMM, COMMAND_WRITE, COMMAND_INTERNAL_EEPROM, COMMAND_R08),
                address, 0x44, 0x30, 0x31, 0x2e, 0x30, 0x31, 0x2e, 0x30, 0x33)
            Log.i("SERIAL_", "ACTION: ACTION_SET_VERSION")
            sendData(byteArray)
        } else if(currentAction == ACTION_GET_BATTERY){
            val address = ADDRESS_BATTERY %256
            val byteArray = getByteArray(SYMBOL_M,
                combineCommand(COMMAND_FAST_COMM, COMMAND_READ, COMMAND_INTERNAL_EEPROM, COMMAND_R00), address)
            Log.i("SERIAL_", "ACTION: ACTION_GET_BATTERY")
            sendData(byteArray)
        } else if(currentAction == ACTION_GET_DATABLOCK){

            Log.i("SERIAL_", "GET BLOCK READ POINTER: $logPointerDownload")

            // Nothing is sent when the download pointer lies outside the log area or the next
            // block size is zero. currentAction then stays GET_DATABLOCK with no request in
            // flight.
            if(logPointerDownload < MIN_DATA_ADDRESS || logPointerDownload > MAX_DATA_ADDRESS){
                return
            }

                // Kept in a field because processReceivedDataLength and processReceivedData need
                // the same size: one to know when the reply is complete, the other to know how
                // many bytes to copy.
                nextDataBlockSizeVal = getNextDataBlockSize()

                Log.i("SERIAL_", "NEXT BLOCK SIZE: $nextDataBlockSizeVal")

                if(nextDataBlockSizeVal == 0){
                    return
                }

                // Splits the 24-bit address: 262160 (0x040010) gives XSB 4, MSB 0 and LSB 16. Here
                // the high byte is sent first, unlike the pointer write in
                // ACTION_RESET_LOG_READ_POINTER.
                val LSB = logPointerDownload % 256
                val MSB = (logPointerDownload/256) % 256
                val XSB = (logPointerDownload/(256*256)) % 256

                // The length nibble is the size minus one, so a 16-byte block sends 15 and a
                // 6-byte block sends 5.
                val byteArray = getByteArray(SYMBOL_M,
                    combineCommand(COMMAND_FAST_COMM, COMMAND_READ, COMMAND_EXTERNAL_EEPROM, (nextDataBlockSizeVal-1)%16), XSB, MSB, LSB)
                Log.i("SERIAL_", "ACTION: ACTION_GET_DATABLOCK")
                sendData(byteArray)


        } else if(currentAction == ACTION_GET_LOG_WRITE_POINTER){
            // The three pointer reads differ only in address. R02 asks for three bytes, which
            // processReceivedData assembles little-endian.
            val address = ADDRESS_LOG_WRITE_POINTER %256
            val byteArray = getByteArray(SYMBOL_M,
                combineCommand(COMMAND_FAST_COMM, COMMAND_READ, COMMAND_INTERNAL_EEPROM, COMMAND_R02), address)
            Log.i("SERIAL_", "ACTION: ACTION_GET_LOG_WRITE_POINTER")
            sendData(byteArray)
        } else if(currentAction == ACTION_GET_LOG_READ_POINTER){
            val address = ADDRESS_LOG_READ_POINTER %256
            val byteArray = getByteArray(SYMBOL_M,
                combineCommand(COMMAND_FAST_COMM, COMMAND_READ, COMMAND_INTERNAL_EEPROM, COMMAND_R02), address)
            Log.i("SERIAL_", "ACTION: ACTION_GET_LOG_READ_POINTER")
            sendData(byteArray)
        } else if(currentAction == ACTION_GET_GSM_READ_POINTER){
            val address = ADDRESS_GSM_READ_POINTER %256
            val byteArray = getByteArray(SYMBOL_M,
                combineCommand(COMMAND_FAST_COMM, COMMAND_READ, COMMAND_INTERNAL_EEPROM, COMMAND_R02), address)
            Log.i("SERIAL_", "ACTION: ACTION_GET_GSM_READ_POINTER")
            sendData(byteArray)
        } else if(currentAction == ACTION_RESET_LOG_READ_POINTER){
            val address = ADDRESS_LOG_READ_POINTER %256
            // Copies the write pointer into the device's read pointer, sending the low byte first,
            // the same order in which pointers are read back. The local logPointerRead changes
            // only after the device acknowledges the write.
            val LSB = logPointerWrite % 256
            val MSB = (logPointerWrite/256) % 256
            val XSB = (logPointerWrite/(256*256))  % 256
            val byteArray = getByteArray(SYMBOL_M,
                combineCommand(COMMAND_FAST_COMM, COMMAND_WRITE, COMMAND_INTERNAL_EEPROM, COMMAND_R02), address, LSB, MSB, XSB)
            Log.i("SERIAL_", "ACTION: ACTION_RESET_LOG_READ_POINTER")
            sendData(byteArray)
        } else if(currentAction == ACTION_RESET_TIME){

            val calendar = Calendar.getInstance()

            // clock chip registers are BCD encoded
            val address = ADDRESS_SECONDS %256
            val seconds = 0
            // Each field becomes two BCD digits, tens times 16 plus units, so minute 47 becomes
            // 4*16 + 7 = 71 (0x47).
            val minutes = (calendar.get(Calendar.MINUTE) / 10 % 10) * 16 + calendar.get(Calendar.MINUTE) %10
            val hours =  (calendar.get(Calendar.HOUR_OF_DAY) / 10 % 10) * 16 + calendar.get(Calendar.HOUR_OF_DAY) %10
            val days = (calendar.get(Calendar.DAY_OF_MONTH) / 10 % 10) * 16 + calendar.get(Calendar.DAY_OF_MONTH) %10
            // Calendar.MONTH counts from 0, hence the +1: index 9 becomes 10 and is sent as 0x10.
            val months = (((calendar.get(Calendar.MONTH)+1) / 10) % 10) * 16 + (calendar.get(Calendar.MONTH)+1) %10
            // Only the last two digits of the year are kept; the tens digit is (year/10)%10.
            val years = (calendar.get(Calendar.YEAR) / 10 % 10) * 16 + calendar.get(Calendar.YEAR) %10
            // Seconds are written as 0 and the weekday register as a fixed 1, whatever the real
            // time is.
            val day_of_week = 0x01
            // The seven values follow the address in register order from ADDRESS_SECONDS, matching
            // the R06 count of seven bytes.
            val byteArray = getByteArray(SYMBOL_M,
                combineCommand(COMMAND_FAST_COMM, COMMAND_WRITE, COMMAND_CLOCK_CHIP, COMMAND_R06), address, seconds, minutes, hours, day_of_week, days, months, years)
            Log.i("SERIAL_", "ACTION: ACTION_RESET_TIME")
            sendData(byteArray)
        } else if(currentAction == ACTION_SET_TEST_DATA_1){

            // Writes fixed values to internal EEPROM starting at address 11. Once acknowledged, it
            // returns to idle; it is not part of the 2-to-6 chain.
            val address_lsb = 11

            val header_id_1 = 0xF2
            val header_id_2 = 0xFF

            val data_0 = 0x04
            val data_1 = 0x15
            val data_2 = 0x00
            val data_3 = 0x05

            val byteArray = getByteArray(SYMBOL_M,
                combineCommand(COMMAND_FAST_COMM, COMMAND_WRITE, COMMAND_INTERNAL_EEPROM, COMMAND_R06), address_lsb, header_id_1, header_id_2, data_0, data_1, data_2, data_3)
            Log.i("SERIAL_", "ACTION: ACTION_SET_TEST_DATA_1")
            sendData(byteArray)
        } else if(currentAction == ACTION_SET_TEST_DATA_2){

            // Actions 2 to 6 each write a fixed run of 19 bytes after the command byte to external
            // EEPROM with R15. processReceivedData starts each next action only after the previous
            // write is acknowledged, and the chain stops after action 6.
            val address_lsb = 4
            val address_msb = 0
            val address_xsb = 0

            val byteArray = getByteArray(SYMBOL_M,
                combineCommand(COMMAND_FAST_COMM, COMMAND_WRITE, COMMAND_EXTERNAL_EEPROM, COMMAND_R15),
                address_lsb, address_msb, 0x10, address_xsb,
                0x00, 0xE4, 0xA6, 0xBE, 0xEF, 0x14, 0x05, 0x10, 0x07, 0x00, 0x00, 0x12, 0x00, 0x00, 0x28)
            Log.i("SERIAL_", "ACTION: ACTION_SET_TEST_DATA_2")
            sendData(byteArray)
        } else if(currentAction == ACTION_SET_TEST_DATA_3){

            val address_lsb = 4
            val address_msb = 0
            val address_xsb = 0x20

            val byteArray = getByteArray(SYMBOL_M,
                combineCommand(COMMAND_FAST_COMM, COMMAND_WRITE, COMMAND_EXTERNAL_EEPROM, COMMAND_R15),
                address_lsb, address_msb, address_xsb, 0x00,
                0x0A, 0x00, 0x14, 0x00, 0x25, 0xC6, 0x01, 0x80, 0x7F, 0xC6, 0x02, 0x80, 0x7E, 0xC6, 0x08)
            Log.i("SERIAL_", "ACTION: ACTION_SET_TEST_DATA_3")
            sendData(byteArray)
        } else if(currentAction == ACTION_SET_TEST_DATA_4){

            val address_lsb = 4
            val address_msb = 0
            val address_xsb = 0x30

            val byteArray = getByteArray(SYMBOL_M,
                combineCommand(COMMAND_FAST_COMM, COMMAND_WRITE, COMMAND_EXTERNAL_EEPROM, COMMAND_R15),
                address_lsb, address_msb, address_xsb, 0x80,
                0x78, 0xA6, 0xFA, 0xCE, 0x14, 0x05, 0x11, 0x07, 0x00, 0x00, 0x29, 0x01, 0x00, 0x29, 0x00)
            Log.i("SERIAL_", "ACTION: ACTION_SET_TEST_DATA_4")
            sendData(byteArray)
        } else if(currentAction == ACTION_SET_TEST_DATA_5){

            val address_lsb = 4
            val address_msb = 0
            val address_xsb = 0x40

            val byteArray = getByteArray(SYMBOL_M,
                combineCommand(COMMAND_FAST_COMM, COMMAND_WRITE, COMMAND_EXTERNAL_EEPROM, COMMAND_R15),
                address_lsb, address_msb, address_xsb, 0x0B,
                0x00, 0x16, 0x00, 0xED, 0xC6, 0x01, 0x80, 0x7F, 0xC6, 0x02, 0x80, 0x7E, 0xC6, 0x08, 0x80)
            Log.i("SERIAL_", "ACTION: ACTION_SET_TEST_DATA_5")
            sendData(byteArray)
        } else if(currentAction == ACTION_SET_TEST_DATA_6){

            val address_lsb = 4
            val address_msb = 0
            val address_xsb = 0x50

            val byteArray = getByteArray(SYMBOL_M,
                combineCommand(COMMAND_FAST_COMM, COMMAND_WRITE, COMMAND_EXTERNAL_EEPROM, COMMAND_R15),
                address_lsb, address_msb, address_xsb, 0x78,
                0xC6, 0x09, 0x80, 0x77, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00)
            Log.i("SERIAL_", "ACTION: ACTION_SET_TEST_DATA_6")
            sendData(byteArray)
        }
    }

    /**
     * Frames a packet. Each Int is narrowed to its low byte and a checksum byte is appended. Then
     * every byte after the first that equals 0x23, 0x24 or '/' is replaced by '/' followed by its
     * value plus 47. The first byte, the start symbol, is never escaped, so a frame start stays
     * recognisable. PING, 0x24 0x25, gets checksum 0xDB and needs no escaping.
     */
    fun getByteArray(vararg ints: Int): ByteArray{

        val ESC_SEQ = '/'

        var return_byte_array: MutableList<Byte> = ArrayList(ints.size+1)

        // Appends all inputs plus a placeholder 0, which the checksum replaces later.
        for(i in 0 .. ints.size){
            if(i < ints.size){
                return_byte_array.add(ints[i].toByte())
            } else {
                return_byte_array.add(0.toByte())
            }
        }

        // checksum over everything after the start symbol
        var checksum = 0

        // Sums every byte after index 0 as signed values. The %256 keeps the running sum within
        // -255..255, and only its low byte is used afterwards.
        for(i in 1..ints.size-1){
            checksum += ints[i].toByte()
            checksum %= 256
        }
        // Takes the two's complement of the low byte, so sum plus checksum is 0 modulo 256. A sum
        // of 37 gives inv(37) + 1 = -37, sent as 0xDB, and 37 + 219 = 256.
        checksum = checksum.toByte().toInt().inv().toByte() + 1
        checksum %= 255

        return_byte_array.set(ints.size, checksum.toByte())

        var encode_offset: Int = 0

        // The first pass counts the bytes that need escaping, so the output array can be sized
        // exactly; each one adds one byte.
        for(i in 1 .. return_byte_array.size-1){
            if(return_byte_array[i] == SYMBOL_S || return_byte_array[i] == SYMBOL_M.toByte() || return_byte_array[i] == ESC_SEQ.toByte()){
                encode_offset++
            }
        }


        var return_byte_array_encoded = ByteArray(return_byte_array.size+encode_offset)

        return_byte_array_encoded[0] = return_byte_array[0]

        // Reset so the second pass can use it as the shift between input index i and output index.
        encode_offset = 0

        for(i in 1 .. return_byte_array.size-1){
            if(return_byte_array[i] == SYMBOL_S){
                // Writes the escape byte, then shifts one place for the escaped value: 82 - 47 =
                // 0x23, the same scheme that writeToReceiveBuffer undoes.
                return_byte_array_encoded[i+encode_offset] = ESC_SEQ.toByte()
                encode_offset++
                return_byte_array_encoded[i+encode_offset] = 82.toByte()
            } else if(return_byte_array[i] == SYMBOL_M.toByte()){
                return_byte_array_encoded[i+encode_offset] = ESC_SEQ.toByte()
                encode_offset++
                return_byte_array_encoded[i+encode_offset] = 83.toByte()
            } else if(return_byte_array[i] == ESC_SEQ.toByte()){
                return_byte_array_encoded[i+encode_offset] = ESC_SEQ.toByte()
                encode_offset++
                return_byte_array_encoded[i+encode_offset] = 94.toByte()
            } else {
                return_byte_array_encoded[i+encode_offset] = return_byte_array[i]
            }
        }



        return return_byte_array_encoded
    }

    /**
     * Entry point from mCallback into the decode-and-parse path.
     */
    fun receiveData(mainactivity: Activity, input: ByteArray){
        writeToReceiveBuffer(mainactivity, input)
    }

    /**
     * Parses only once enough decoded bytes have arrived for currentAction's reply. An
     * acknowledgement needs 3 bytes. A data reply needs SYMBOL_S, one header byte, the data and
     * one byte that processReceivedData does not read: GET_ID 2+4+1 = 7, GET_VERSION 12, battery
     * 4, pointers 6, and blocks nextDataBlockSizeVal + 3.
     */
    fun processReceivedDataLength(){
        Log.i("SERIAL_", "RECEIVE: $receiveBufferWritePointer")
        Log.i("SERIAL_", "CURRENT ACTION: $currentAction")

        if(currentAction == ACTION_IDLE){

        } else if(currentAction == ACTION_PING) {
            if(receiveBufferWritePointer >= 3)
                processReceivedData()
        } else if(currentAction == ACTION_GSM_PING){
            if(receiveBufferWritePointer >= 3)
                processReceivedData()
        } else if(currentAction == ACTION_GSM_RESPONDS){
            if(receiveBufferWritePointer >= 3)
                processReceivedData()
        } else if(currentAction == ACTION_POWER_SAVE_MODE){
            if(receiveBufferWritePointer >= 3)
                processReceivedData()
        } else if(currentAction == ACTION_SET_ID) {
            if(receiveBufferWritePointer >= 3)
                processReceivedData()
        } else if(currentAction == ACTION_GET_ID) {
            if(receiveBufferWritePointer >= 7)
                processReceivedData()
        } else if(currentAction == ACTION_GET_VERSION) {
            if(receiveBufferWritePointer >= 12)
                processReceivedData()
        } else if(currentAction == ACTION_SET_VERSION) {
            if(receiveBufferWritePointer >= 3)
                processReceivedData()
        } else if(currentAction == ACTION_GET_BATTERY) {
            if(receiveBufferWritePointer >= 4)
                processReceivedData()
        } else if(currentAction == ACTION_GET_DATABLOCK) {
            if(receiveBufferWritePointer >= nextDataBlockSizeVal + 3)
                processReceivedData()
        } else if(currentAction == ACTION_GET_LOG_WRITE_POINTER) {
            if(receiveBufferWritePointer >= 6)
                processReceivedData()
        } else if(currentAction == ACTION_GET_LOG_READ_POINTER) {
            if(receiveBufferWritePointer >= 6)
                processReceivedData()
        } else if(currentAction == ACTION_GET_GSM_READ_POINTER) {
            if(receiveBufferWritePointer >= 6)
                processReceivedData()
        } else if(currentAction == ACTION_RESET_TIME) {
            if(receiveBufferWritePointer >= 3)
                processReceivedData()
        } else if(currentAction == ACTION_RESET_LOG_READ_POINTER) {
            if(receiveBufferWritePointer >= 3)
                processReceivedData()
        } else if(currentAction == ACTION_SET_TEST_DATA_1) {
            if(receiveBufferWritePointer >= 3)
                processReceivedData()
        } else if(currentAction == ACTION_SET_TEST_DATA_2) {
            if(receiveBufferWritePointer >= 3)
                processReceivedData()
        } else if(currentAction == ACTION_SET_TEST_DATA_3) {
            if(receiveBufferWritePointer >= 3)
                processReceivedData()
        } else if(currentAction == ACTION_SET_TEST_DATA_4) {
            if(receiveBufferWritePointer >= 3)
                processReceivedData()
        } else if(currentAction == ACTION_SET_TEST_DATA_5) {
            if(receiveBufferWritePointer >= 3)
                processReceivedData()
        } else if(currentAction == ACTION_SET_TEST_DATA_6) {
            if(receiveBufferWritePointer >= 3)
                processReceivedData()
        }


    }
    /**
     * Set before addRunnable is posted, so the dialog shows the ID read from the device.
     */
    var newDeviceId = ""


    /**
     * Each Handler is recreated on the main looper at every use, to carry UI work out of the read
     * path.
     */
    var mainHandler: Handler? = null
    var addHandler: Handler? = null

    var mainDoneHandler: Handler? = null
    var mainBusyHandler: Handler? = null

    /**
     * Re-selects the tab already shown, for the rain meters or details tab only, so its selection
     * handling runs again; other tabs are left alone.
     */
    val myRunnable = Runnable{
        val navView: BottomNavigationView = main_activity.findViewById(R.id.nav_view)
        if(navView.getSelectedItemId() == R.id.navigation_rain_meters){
            navView.setSelectedItemId(R.id.navigation_rain_meters)
        }else if(navView.getSelectedItemId() == R.id.navigation_details){
            navView.setSelectedItemId(R.id.navigation_details)
        }
    }

    /**
     * Every dispatch compares currentAction with these values, so they must stay distinct from
     * each other and from ACTION_IDLE (0). Their numeric order has no meaning.
     */
    val ACTION_GET_VERSION = 1
    val ACTION_GET_ID = 2
    val ACTION_GET_BATTERY = 3
    val ACTION_GET_MEMORY_SPACE = 4
    val ACTION_GET_DATABLOCK = 5
    val ACTION_GET_LOG_WRITE_POINTER = 6
    val ACTION_GET_LOG_READ_POINTER = 28
    val ACTION_GET_GSM_READ_POINTER = 29
    val ACTION_RESET_GSM_READ_POINTER = 7
    val ACTION_RESET_LOG_READ_POINTER = 8
    val ACTION_RESET_SECONDS = 9
    val ACTION_RESET_MINUTES = 10
    val ACTION_RESET_HOURS = 11
    val ACTION_RESET_DAYS = 12
    val ACTION_RESET_MONTHS = 13
    val ACTION_RESET_YEARS = 14
    val ACTION_RESET_TIME = 15
    val ACTION_SET_ID = 16
    val ACTION_SET_VERSION = 17
    val ACTION_SET_TEST_DATA_1 = 18
    val ACTION_SET_TEST_DATA_2 = 19
    val ACTION_SET_TEST_DATA_3 = 20
    val ACTION_SET_TEST_DATA_4 = 21
    val ACTION_SET_TEST_DATA_5 = 22
    val ACTION_SET_TEST_DATA_6 = 23
    val ACTION_PING = 24
    val ACTION_GSM_PING = 25
    val ACTION_GSM_RESPONDS = 26
    val ACTION_POWER_SAVE_MODE = 27

    /**
     * Parses the reply for currentAction. If the first byte is not SYMBOL_S, the buffer is cleared
     * and currentAction kept, so later bytes are collected afresh for the same command. Otherwise
     * currentAction becomes idle before dispatch, so a branch can start the next command with
     * setupCommand. The connect chain runs PING, GET_ID, GET_VERSION, GET_BATTERY, the log write
     * and read pointers, RESET_TIME, POWER_SAVE_MODE and GSM_RESPONDS.
     */
    fun processReceivedData(){
        val return_val: Int
        val return_val_2: Int
        val return_val_3: Int

        if(readFromReceiveBuffer() != SYMBOL_S){
            resetBothBufferPointers()
            return
        }
        var tempAction = currentAction

        currentAction = ACTION_IDLE

        if(tempAction == ACTION_PING) {
            Log.i("SERIAL_", "PING")
            resetBothBufferPointers()
            // A successful ping moves on to reading the device ID.
            setupCommand(ACTION_GET_ID)

        } else if(tempAction == ACTION_GSM_PING){
            resetBothBufferPointers()
            return
        } else if(tempAction == ACTION_GSM_RESPONDS){
            resetBothBufferPointers()
            var rainmeter: Rainmeter? = rainmeter_list?.get_connected_rainmeter()
            rainmeter?.device_type = "G"

            // The database returns the version string for device type G. An empty string, or a
            // missing list, keeps the old version.
            val version = rainmeter_list?.db_r?.update_version_type(rainmeter_list!!.get_connected_rainmeter()?.id ?: "", "G") ?: ""
            if(version.length > 0){
                rainmeter_list?.get_connected_rainmeter()?.set_version(version)
            }

        } else if(tempAction == ACTION_POWER_SAVE_MODE){
            resetBothBufferPointers()
            mainHandler = Handler(main_activity.getMainLooper())
            mainHandler!!.post(myRunnable)
            // After the power-save value has been written, the tab is re-selected and the last
            // step of the connect chain is sent.
            setupCommand(ACTION_GSM_RESPONDS)
        } else if(tempAction == ACTION_SET_ID) {
            resetBothBufferPointers()
            setupCommand(ACTION_GET_ID)
        } else if(tempAction == ACTION_GET_ID) {
            // Skips the byte after SYMBOL_S. The four ID bytes follow, each turned into one
            // character by its code.
            readFromReceiveBuffer()

            var device_id = readFromReceiveBuffer().toInt().toChar().toString() + readFromReceiveBuffer().toInt().toChar().toString() + readFromReceiveBuffer().toInt().toChar().toString() + readFromReceiveBuffer().toInt().toChar().toString()
            var rainmeter: Rainmeter? = rainmeter_list?.find_rainmeter(device_id)
            Log.i("SERIAL_", "DEVICE ID: $device_id")
            // An unknown ID ends the chain here and asks, on the main thread, whether to add the
            // device. A known ID becomes the connected rain meter, is marked "Y", and the chain
            // goes on to the version.
            if(rainmeter == null){
                newDeviceId = device_id
                addHandler= Handler(main_activity.getMainLooper())
                addHandler!!.post(addRunnable)
            } else {
                rainmeter_list?.set_connected_rainmeter(device_id)
                rainmeter.set_connection("Y")
                setupCommand(ACTION_GET_VERSION)
            }


        } else if(tempAction == ACTION_SET_VERSION) {
            resetBothBufferPointers()
            setupCommand(ACTION_GET_VERSION)
        } else if(tempAction == ACTION_GET_VERSION) {
            readFromReceiveBuffer()
            // Nine version bytes follow the skipped header byte and are read in order into one
            // string.
            var version = readFromReceiveBuffer().toInt().toChar().toString() + readFromReceiveBuffer().toInt().toChar().toString() + readFromReceiveBuffer().toInt().toChar().toString() + readFromReceiveBuffer().toInt().toChar().toString() + readFromReceiveBuffer().toInt().toChar().toString() + readFromReceiveBuffer().toInt().toChar().toString() + readFromReceiveBuffer().toInt().toChar().toString() + readFromReceiveBuffer().toInt().toChar().toString() + readFromReceiveBuffer().toInt().toChar().toString()
            var rainmeter: Rainmeter? = rainmeter_list?.get_connected_rainmeter()

            Log.i("SERIAL_", "VERSION ID: $version")

            rainmeter?.set_version(version)

            setupCommand(ACTION_GET_BATTERY)
        } else if(tempAction == ACTION_GET_BATTERY) {
            readFromReceiveBuffer()
            // The single data byte is the percentage. Because it passes through Char and %256,
            // 0x4B gives 75, while 0xC8, sign-extended to char code 0xFFC8, gives 200 and is
            // capped at 100.
            val battery_string = readFromReceiveBuffer().toInt().toChar().toString()
            var rainmeter: Rainmeter? = rainmeter_list?.get_connected_rainmeter()
            var percentage: Int = battery_string[0].toInt() % 256
            if(percentage > 100){
                percentage = 100
            }
            rainmeter?.set_battery_life(percentage)
            Log.i("SERIAL_", "battery: $percentage")
            rainmeter?.db?.update_battery(rainmeter.id, percentage)
            setupCommand(ACTION_GET_LOG_WRITE_POINTER)
        } else if(tempAction == ACTION_GET_MEMORY_SPACE) {

            if(receiveBufferWritePointer >= 3){

                return_val = readFromReceiveBuffer().toInt()
                processReceivedMemorySpace(return_val)
            }



        } else if(tempAction == ACTION_GET_LOG_WRITE_POINTER) {
            readFromReceiveBuffer()
            // Three little-endian bytes, each masked to 0..255: 0x10 0x00 0x04 gives 16 + 0 +
            // 4*65536 = 262160.
            return_val = (readFromReceiveBuffer().toInt() and 0xFF)
            return_val_2 = (readFromReceiveBuffer().toInt() and 0xFF)
            return_val_3 = (readFromReceiveBuffer().toInt() and 0xFF)
            logPointerWrite = return_val + return_val_2*256 + return_val_3*256*256

            Log.i("SERIAL_", "LOG WRITE POINTER: $logPointerWrite")
            // The write pointer is fetched before the read pointer because calculateMemoryUsed,
            // called on the read pointer's reply, needs both.
            setupCommand(ACTION_GET_LOG_READ_POINTER)
        } else if(tempAction == ACTION_GET_LOG_READ_POINTER) {
            readFromReceiveBuffer()
            return_val = (readFromReceiveBuffer().toInt() and 0xFF)
            return_val_2 = (readFromReceiveBuffer().toInt() and 0xFF)
            return_val_3 = (readFromReceiveBuffer().toInt() and 0xFF)
            logPointerRead = return_val + return_val_2*256 + return_val_3*256*256
            var rainmeter: Rainmeter? = rainmeter_list?.get_connected_rainmeter()
            Log.i("SERIAL_", "LOG READ POINTER: $logPointerRead")
            rainmeter?.set_log_pointer(logPointerRead)
            rainmeter?.set_memory_used(calculateMemoryUsed())
            setupCommand(ACTION_RESET_TIME)
        } else if(tempAction == ACTION_GET_GSM_READ_POINTER) {
            readFromReceiveBuffer()
            return_val = (readFromReceiveBuffer().toInt() and 0xFF)
            return_val_2 = (readFromReceiveBuffer().toInt() and 0xFF)
            return_val_3 = (readFromReceiveBuffer().toInt() and 0xFF)
            gsmPointerRead = return_val + return_val_2*256 + return_val_3*256*256
            setupCommand(ACTION_RESET_TIME)
        } else if(tempAction == ACTION_GET_DATABLOCK) {
            readFromReceiveBuffer()
            // Copies exactly nextDataBlockSizeVal bytes after the skipped header byte and leaves
            // the trailing byte unread.
            val tickArray = Array<Byte>(nextDataBlockSizeVal) {zeroByte()}
            for(i in 0 until nextDataBlockSizeVal){
                tickArray[i] = readFromReceiveBuffer()
            }

            rainmeter_list?.get_connected_rainmeter()

            Log.i("SERIAL_", "DATA_BLOCK_: $tickArray")
            incommingDataProc.processDeviceData(tickArray)

            // Advances by the block just read and wraps to the start of the log area. The
            // comparison with logPointerWrite that follows decides whether the download is
            // complete.
            logPointerDownload += nextDataBlockSizeVal
            if(logPointerDownload >= MAX_DATA_ADDRESS){
                logPointerDownload = MIN_DATA_ADDRESS
            }

            // When the download is done, it hides the progress bar, saves the rain data, lets the
            // processor finish and re-selects the tab. Otherwise it shows progress and requests
            // the next block, so a download is a chain of single-block replies.
            if(logPointerDownload == logPointerWrite){

                mainDoneHandler = Handler(main_activity.getMainLooper())
                mainDoneHandler!!.post(myDetailsRunnableDone)

                rainmeter_list!!.saveRain()

                incommingDataProc.finishProcessing()

                mainHandler = Handler(main_activity.getMainLooper())
                mainHandler!!.post(myRunnable)

                Log.i("SERIAL_", "ACTION_GET_DATABLOCK_DONE: $logPointerDownload:$logPointerWrite")
            } else {
                mainBusyHandler = Handler(main_activity.getMainLooper())
                mainBusyHandler!!.post(myDetailsRunnableBusy)
                        Log.i("SERIAL_", "ACTION_GET_DATABLOCK_BUSY: $logPointerDownload:$logPointerWrite")
                setupCommand(ACTION_GET_DATABLOCK)

            }


        } else if(tempAction == ACTION_RESET_TIME) {
            resetBothBufferPointers()
            setupCommand(ACTION_POWER_SAVE_MODE)
        } else if(tempAction == ACTION_RESET_LOG_READ_POINTER) {
            resetBothBufferPointers()
            // Mirrors the device once it has acknowledged the pointer write, so the log now counts
            // as empty here too.
            logPointerRead = logPointerWrite
            Log.i("SERIAL_", "ACTION_GET_DATABLOCK_RESET: $logPointerDownload:$logPointerWrite")
        } else if(tempAction == ACTION_SET_TEST_DATA_1) {
            setupCommand(ACTION_IDLE)
        } else if(tempAction == ACTION_SET_TEST_DATA_2) {
            setupCommand(ACTION_SET_TEST_DATA_3)
        } else if(tempAction == ACTION_SET_TEST_DATA_3) {
            setupCommand(ACTION_SET_TEST_DATA_4)
        } else if(tempAction == ACTION_SET_TEST_DATA_4) {
            setupCommand(ACTION_SET_TEST_DATA_5)
        } else if(tempAction == ACTION_SET_TEST_DATA_5) {
            setupCommand(ACTION_SET_TEST_DATA_6)
        } else if(tempAction == ACTION_SET_TEST_DATA_6) {
        }

        // Clears the buffer again after the branch; a command sent by setupCommand above has
        // already cleared it once.
        resetBothBufferPointers()
    }

    /**
     * Returns at most 16 bytes. When the write pointer is less than 16 bytes ahead, it returns
     * only the bytes up to it. From 262144 with the write pointer at 262150, it returns 6. From
     * 327670, the boundary at 327680 is 10 away, so it returns 10. When the write pointer is
     * behind (wrapped), it reads 16 at a time, and equal pointers give 0.
     */
    fun getNextDataBlockSize(): Int{
        val addressOffset = 64 *1024
        val pageOffset = 16
        // blocks may not cross a 64K page boundary
        val remainder =  addressOffset - logPointerDownload % addressOffset

        val logWriteP = logPointerWrite
        val logDownloadP = logPointerDownload

        if(logWriteP >= logDownloadP + pageOffset){
            if(remainder < pageOffset){
                return remainder
            } else {
                return pageOffset
            }
        } else if(logWriteP > logDownloadP){
            if(remainder < pageOffset){
                return remainder
            } else {
                return logWriteP - logDownloadP
            }
        } else if(logWriteP < logDownloadP){
            if(remainder < pageOffset){
                return remainder
            } else {
                return pageOffset
            }
        } else {
            return 0
        }
    }

    /**
     * State for a byte-wise record parser. receiveType is the kind of record being collected,
     * receiveMax the byte count that completes it, and receiveCount the number of bytes already in
     * processBuffer. Start bytes 0xA6, 0xC6 or 0xC7, and 0xF6 select HiLo, rain and snapshot
     * records.
     */
    var receiveType: Int = 0x00

    val RECEIVE_TYPE_NONE: Int = 0x00
    val RECEIVE_TYPE_HILO: Int = 0x01
    val RECEIVE_TYPE_RAIN: Int = 0x02
    val RECEIVE_TYPE_SNAP: Int = 0x03

    var receiveMax: Int = 0x00

    val RECEIVE_MAX_HILO: Int = 19
    val RECEIVE_MAX_RAIN: Int = 3
    val RECEIVE_MAX_SNAP: Int = 19

    val RECEIVE_SYM_HILO: Byte = 0xA6.toByte()
    val RECEIVE_SYM_RAIN: Byte = 0xC6.toByte()
    val RECEIVE_SYM_RAIN_2: Byte = 0xC7.toByte()
    val RECEIVE_SYM_SNAP: Byte = 0xF6.toByte()

    var receiveCount: Int = 0x00
    /**
     * Twenty slots, so matchChecksum(processBuffer, 19) can read index 19 as the checksum
     * position.
     */
    var processBuffer = Array<Byte>(19+1) {zeroByte()}

    /**
     * Feeds a block one byte at a time. Parser state lives in fields between calls, so a record
     * may span two blocks.
     */
    fun processDeviceData(bytes: Array<Byte>){

        for(b: Byte in bytes){
            processDeviceData(b)
        }


    }



    /**
     * While no record is open, bytes other than a start symbol are skipped. A start byte zeroes
     * receiveCount and is stored at index 0. Later bytes are appended until receiveCount reaches
     * receiveMax; then the record is handled and the parser waits for the next start byte. A rain
     * record is thus 3 bytes, and HiLo and snapshot records 19.
     */
    fun processDeviceData(b: Byte){
        if(receiveType == RECEIVE_TYPE_NONE){

            if(b == RECEIVE_SYM_HILO){
                receiveType = RECEIVE_TYPE_HILO
                receiveMax = RECEIVE_MAX_HILO
                receiveCount = 0x00
                addToProcessBuffer(b)
            } else if(b == RECEIVE_SYM_RAIN || b == RECEIVE_SYM_RAIN_2){
                receiveType = RECEIVE_TYPE_RAIN
                receiveMax = RECEIVE_MAX_RAIN
                receiveCount = 0x00
                addToProcessBuffer(b)
            } else if(b == RECEIVE_SYM_SNAP){
                receiveType = RECEIVE_TYPE_SNAP
                receiveMax = RECEIVE_MAX_SNAP
                receiveCount = 0x00
                addToProcessBuffer(b)
            }

        } else {
            addToProcessBuffer(b)

            if(receiveCount >= receiveMax){
                if(receiveType == RECEIVE_TYPE_HILO){
                    processReceivedHiLo()
                } else if(receiveType == RECEIVE_TYPE_RAIN){
                    processReceivedRain()
                } else if(receiveType == RECEIVE_TYPE_SNAP){
                    processReceivedSnap()
                }
                resetReceiveType()
            }
        }


    }

    /**
     * receiveCount is left as it is; the next start byte zeroes it.
     */
    fun resetReceiveType(){
        receiveType = RECEIVE_TYPE_NONE
        receiveMax = 0
    }

    /**
     * Subtracts 5000 and divides by 100 with integer division, which truncates toward zero: 7550
     * gives 25, 4000 gives -10 and 4950 gives 0.
     */
    fun get_true_temperature(input: Int): Int{
        return ((input - 5000) /100)
    }

    /**
     * Decodes a HiLo record once its checksum matches. Bytes 1-2 are a header pair, 3-5 a BCD
     * date, 6-8 a BCD time, and 9-11 a little-endian rain count. Bytes 12 and 13 are low and high
     * humidity, and 14-15 and 16-17 low and high temperature. Humidity is clamped to 0..100 and
     * temperature to -50..100 before four daily entries are stored.
     */
    fun processReceivedHiLo(){
        val checksum_bool = matchChecksum(processBuffer, 19)

        if(checksum_bool){
            val dt_year = (processBuffer[3].toInt() and 0xFF)
            val dt_month = (processBuffer[4].toInt() and 0xFF)
            val dt_day = (processBuffer[5].toInt() and 0xFF)

            val t_ms_hour = (processBuffer[6].toInt() and 0xFF)
            val t_ms_minute = (processBuffer[7].toInt() and 0xFF)
            val t_ms_second = (processBuffer[8].toInt() and 0xFF)

            val rain_val = (processBuffer[9].toInt() and 0xFF) + (processBuffer[10].toInt() and 0xFF)*256 + (processBuffer[11].toInt() and 0xFF)*256*256

            val h_low = (processBuffer[12].toInt() and 0xFF)
            val h_high = (processBuffer[13].toInt() and 0xFF)

            val t_low = (processBuffer[14].toInt() and 0xFF) + (processBuffer[15].toInt() and 0xFF)*256
            val t_high = (processBuffer[16].toInt() and 0xFF) + (processBuffer[17].toInt() and 0xFF)*256

            // date fields are BCD encoded
            val date_val_year = 2000 + (dt_year %16) + 10*((dt_year/16)%16)
            // 0x12 decodes as 2 + 10*1 = 12; the year is decoded the same way and added to 2000.
            val date_val_month = (dt_month %16) + 10*((dt_month/16)%16)
            val date_val_day = (dt_day %16) + 10*((dt_day/16)%16)

            val time_val_ms_hour = (t_ms_hour %16) + 10*((t_ms_hour/16)%16)
            val time_val_ms_minute = (t_ms_minute %16) + 10*((t_ms_minute/16)%16)
            val time_val_ms_second = (t_ms_second %16) + 10*((t_ms_second/16)%16)

            var humidity_val_low = h_low
            var humidity_val_high = h_high

            val temperature_val_low = get_true_temperature(t_low)
            val temperature_val_high = get_true_temperature(t_high)


            if(humidity_val_high > 100){
                humidity_val_high = 100
            } else if(humidity_val_high < 0){
                humidity_val_high = 0
            }

            if(humidity_val_low > 100){
                humidity_val_low = 100
            } else if(humidity_val_low < 0){
                humidity_val_low = 0
            }

            var applied_temperature_low = temperature_val_low
            var applied_temperature_high = temperature_val_high

            if(applied_temperature_low > 100){
                applied_temperature_low = 100
            }else if(applied_temperature_low < -50){
                applied_temperature_low = -50
            }

            if(applied_temperature_high > 100){
                applied_temperature_high = 100
            }else if(applied_temperature_high < -50){
                applied_temperature_high = -50
            }

            // Encodes the date as a yyyyMMdd number followed by six zero digits, the value under
            // which the daily entries are stored.
            val selectedDate = date_val_day*1000000L + date_val_month*100000000L + date_val_year*10000000000L

            Log.i("SERIAL_", "DATE: $selectedDate HUMID L: $humidity_val_low HUMID H: $humidity_val_high RAIN: $rain_val L_TEMP: $applied_temperature_low H_TEMP: $applied_temperature_high")

            // A specific header pair marks a test record, which is never stored, and records from
            // before 2020 are skipped as well. The connected date and start status are updated in
            // either case.
            val is_test_record = (processBuffer[1] == 0xDE.toByte() && processBuffer[2] == 0xAD.toByte())
            val is_feed_record = (processBuffer[1] == 0xFE.toByte() && processBuffer[2] == 0xED.toByte())
            val is_beef_record = (processBuffer[1] == 0xBE.toByte() && processBuffer[2] == 0xEF.toByte())
            val is_face_record = (processBuffer[1] == 0xFA.toByte() && processBuffer[2] == 0xCE.toByte())

            val entry_time = now()

            if(!is_test_record && date_val_year >= 2020){
                // get_connected_rainmeter must return a rain meter here, or the !! throws while
                // the record is being parsed.
                rainmeter_list!!.db_e.insert_entry_for_interval(rainmeter_list!!.get_connected_rainmeter()!!.get_id(), Entry_Type.HUMIDITY_HIGH, Entry_Interval.DAY,
                    selectedDate, entry_time, humidity_val_high)

                rainmeter_list!!.db_e.insert_entry_for_interval(rainmeter_list!!.get_connected_rainmeter()!!.get_id(), Entry_Type.HUMIDITY_LOW, Entry_Interval.DAY,
                    selectedDate, entry_time, humidity_val_low)

                rainmeter_list!!.db_e.insert_entry_for_interval(rainmeter_list!!.get_connected_rainmeter()!!.get_id(), Entry_Type.TEMPERATURE_LOW, Entry_Interval.DAY,
                    selectedDate, entry_time, applied_temperature_low)

                rainmeter_list!!.db_e.insert_entry_for_interval(rainmeter_list!!.get_connected_rainmeter()!!.get_id(), Entry_Type.TEMPERATURE_HIGH, Entry_Interval.DAY,
                    selectedDate, entry_time, applied_temperature_high)

            }

            rainmeter_list!!.setConnectedDate(date_val_year, date_val_month, date_val_day)
            rainmeter_list!!.setStartStatus(processBuffer[1], processBuffer[2])

        } else {
            // checksum failed: rescan the record from its second byte
            resetReceiveType()
            // Replaying bytes 1-18 lets a start symbol inside the rejected bytes open a new
            // record. New bytes are written at or below the index being replayed, so none is
            // overwritten before it is read.
            for(i in 1 until 19){
                processDeviceData(processBuffer[i])
            }

        }


    }

    /**
     * Bit 16 of the count comes from the start byte itself: toUInt().rem(2u) gives 0 for 0xC6 and
     * 1 for 0xC7. For C7 01 02, the count is 65536 + 256 + 2 = 65794, which goes to tickRain. This
     * 3-byte record has no checksum.
     */
    fun processReceivedRain(){

        val rain_val = processBuffer[0].toUInt().rem(2u).toInt()*256*256 + (processBuffer[1].toInt() and 0xFF)*256 + (processBuffer[2].toInt() and 0xFF)
        rainmeter_list!!.tickRain(rain_val)

    }

    /**
     * Uses the same layout and checks as processReceivedHiLo, with three differences. Temperatures
     * are clamped to ±250, only the humidity byte at index 12 is stored (under HUMIDITY_HIGH), and
     * the rain count is also stored as a daily RAIN entry. Rain is saved when start_status was
     * already set before this record's header updates it.
     */
    fun processReceivedSnap(){
        val checksum_bool = matchChecksum(processBuffer, 19)

        if(checksum_bool){
            val dt_year = (processBuffer[3].toInt() and 0xFF)
            val dt_month = (processBuffer[4].toInt() and 0xFF)
            val dt_day = (processBuffer[5].toInt() and 0xFF)

            val t_ms_hour = (processBuffer[6].toInt() and 0xFF)
            val t_ms_minute = (processBuffer[7].toInt() and 0xFF)
            val t_ms_second = (processBuffer[8].toInt() and 0xFF)

            val rain_val = (processBuffer[9].toInt() and 0xFF) + (processBuffer[10].toInt() and 0xFF)*256 + (processBuffer[11].toInt() and 0xFF)*256*256

            val h_low = (processBuffer[12].toInt() and 0xFF)
            val h_high = (processBuffer[13].toInt() and 0xFF)

            val t_low = (processBuffer[14].toInt() and 0xFF) + (processBuffer[15].toInt() and 0xFF)*256
            val t_high = (processBuffer[16].toInt() and 0xFF) + (processBuffer[17].toInt() and 0xFF)*256

            // date fields are BCD encoded
            val date_val_year = 2000 + (dt_year %16) + 10*((dt_year/16)%16)
            val date_val_month = (dt_month %16) + 10*((dt_month/16)%16)
            val date_val_day = (dt_day %16) + 10*((dt_day/16)%16)

            val time_val_ms_hour = (t_ms_hour %16) + 10*((t_ms_hour/16)%16)
            val time_val_ms_minute = (t_ms_minute %16) + 10*((t_ms_minute/16)%16)
            val time_val_ms_second = (t_ms_second %16) + 10*((t_ms_second/16)%16)

            var humidity_val = h_low

            val temperature_val_low = get_true_temperature(t_low)
            val temperature_val_high = get_true_temperature(t_high)


            if(humidity_val > 100){
                humidity_val = 100
            } else if(humidity_val < 0){
                humidity_val = 0
            }

            var applied_temperature_low = temperature_val_low
            var applied_temperature_high = temperature_val_high

            if(applied_temperature_low > 250){
                applied_temperature_low = 250
            }else if(applied_temperature_low < -250){
                applied_temperature_low = -250
            }

            if(applied_temperature_high > 250){
                applied_temperature_high = 250
            }else if(applied_temperature_high < -250){
                applied_temperature_high = -250
            }

            val selectedDate = date_val_day*1000000L + date_val_month*100000000L + date_val_year*10000000000L

            Log.i("SERIAL_", "DATE: $selectedDate HUMID: $humidity_val RAIN: $rain_val L_TEMP: $applied_temperature_low H_TEMP: $applied_temperature_high")

            val is_test_record = (processBuffer[1] == 0xDE.toByte() && processBuffer[2] == 0xAD.toByte())
            val is_feed_record = (processBuffer[1] == 0xFE.toByte() && processBuffer[2] == 0xED.toByte())

            val entry_time = now()

            if(!is_test_record && date_val_year >= 2020){
                rainmeter_list!!.db_e.insert_entry_for_interval(rainmeter_list!!.get_connected_rainmeter()!!.get_id(), Entry_Type.HUMIDITY_HIGH, Entry_Interval.DAY,
                    selectedDate, entry_time, humidity_val)

                rainmeter_list!!.db_e.insert_entry_for_interval(rainmeter_list!!.get_connected_rainmeter()!!.get_id(), Entry_Type.TEMPERATURE_LOW, Entry_Interval.DAY,
                    selectedDate, entry_time, applied_temperature_low)

                rainmeter_list!!.db_e.insert_entry_for_interval(rainmeter_list!!.get_connected_rainmeter()!!.get_id(), Entry_Type.TEMPERATURE_HIGH, Entry_Interval.DAY,
                    selectedDate, entry_time, applied_temperature_high)

                rainmeter_list!!.db_e.insert_entry_for_interval(rainmeter_list!!.get_connected_rainmeter()!!.get_id(), Entry_Type.RAIN, Entry_Interval.DAY,
                    selectedDate, entry_time, rain_val)

            }
            if(rainmeter_list!!.start_status){
                rainmeter_list!!.saveRain()
            }


            rainmeter_list!!.setConnectedDate(date_val_year, date_val_month, date_val_day)
            rainmeter_list!!.setStartStatus(processBuffer[1], processBuffer[2])

        } else {
            // checksum failed: rescan the record from its second byte
            resetReceiveType()
            for(i in 1 until 19){
                processDeviceData(processBuffer[i])
            }

        }


    }

    /**
     * Adds processBuffer indices 0 to size-1, including the start byte, negates the sum modulo 256
     * and compares the result with processBuffer[size]. toUInt sign-extends negative bytes, which
     * leaves the low 8 bits unchanged because 2^32 is a multiple of 256. Bytes summing to 0x37
     * need checksum (0x37 xor 0xFF) + 1 = 0xC9.
     */
    fun matchChecksum(bytes: Array<Byte>, size: Int): Boolean{
        var checksum: UInt = 0u
        for(i in 0 ..size-1){
            checksum += processBuffer[i].toUInt()
            checksum = checksum.rem(256u)
        }
        checksum = ((checksum xor 0xFFu) + 1u).rem(256u)
        Log.i("SERIAL_", "CHECKSUM: BYTE: ${processBuffer[size].toUInt()} SUM: $checksum")
        return (processBuffer[size].toUInt() and 0xFFu) == checksum
    }

    /**
     * A receiveMax of at most 19 keeps receiveCount within the 20 slots.
     */
    fun addToProcessBuffer(b: Byte){
        processBuffer[receiveCount] = b
        receiveCount ++
    }

    /**
     * Needs a connected rain meter, since the !! throws otherwise. It stores the value and moves
     * to the memory-space step, whose handler continues with the log write pointer.
     */
    fun processReceivedBattery(value: Int){
        val connected_rainmeter = rainmeter_list!!.get_connected_rainmeter()!!
        connected_rainmeter.battery_life = value
        setupCommand(ACTION_GET_MEMORY_SPACE)
    }

    fun processReceivedMemorySpace(value: Int){
        val connected_rainmeter = rainmeter_list!!.get_connected_rainmeter()!!
        connected_rainmeter.memory_used = value
        setupCommand(ACTION_GET_LOG_WRITE_POINTER)
    }

    /**
     * Ignores the value and restarts the activity.
     */
    fun processReceivedDataPointer(value: Int){
        refreshActivity()
    }

    /**
     * Finishes the activity and starts it again with the same intent.
     */
    fun refreshActivity(){
        main_activity.finish()
        main_activity.startActivity(main_activity.intent)
    }

    fun findRainmeter(id: String): Int {

        for(i in 0 .. rainmeter_list!!.size()-1){
            if(rainmeter_list!!.get_selected_rainmeter()!!.get_id() == id){
                return i
            }
        }
        return -1
    }

    /**
     * Downloads from the device's read pointer up to its write pointer, so the connect chain must
     * have fetched both first. The processor is reset so no partial state from an earlier download
     * carries over.
     */
    fun startDownloadProcedure(){

        logPointerDownload = logPointerRead
        incommingDataProc.resetAll()
        setupCommand(ACTION_GET_DATABLOCK)

    }

    /**
     * Read only when the ACTION_POWER_SAVE_MODE packet is built, so a change takes effect the next
     * time that command is sent.
     */
    var power_save_mode = false
    public fun setPowerSaveMode(mode: Boolean){
        power_save_mode = mode
    }

    /**
     * Returns the percentage of the log area between the read and write pointers, using integer
     * division: 13107 bytes used of 131071 gives 1310700 / 131071 = 9. In the wrapped case, read
     * 393000 and write 262344 give 215 + 200 = 415 bytes, which is 0%. Equal pointers count as
     * empty.
     */
    fun calculateMemoryUsed(): Int{
        val memory_size = MAX_DATA_ADDRESS - MIN_DATA_ADDRESS
        return if(logPointerWrite > logPointerRead){
            (logPointerWrite - logPointerRead) * 100 / memory_size
        } else if(logPointerWrite < logPointerRead){
            // the log has wrapped around the end of the data area
            (MAX_DATA_ADDRESS - logPointerRead + (logPointerWrite - MIN_DATA_ADDRESS)) * 100 / memory_size
        } else {
            0
        }
    }

    /**
     * Returns the share of the download done between the read and write pointers: read 262144,
     * write 262400 and download 262272 give 128*100/256 = 50. Equal pointers report 100.
     * myDetailsRunnableBusy calls it when it runs, so it uses the pointers as they are at that
     * moment.
     */
    fun calculateDownloadProgress(): Int{
        var result_download = 100
        if(logPointerWrite > logPointerRead){
            result_download = (logPointerDownload - logPointerRead) * 100 / (logPointerWrite - logPointerRead)
        } else if(logPointerWrite < logPointerRead){
            // the log has wrapped around the end of the data area
            val total = MAX_DATA_ADDRESS - logPointerRead + (logPointerWrite - MIN_DATA_ADDRESS)
            // Before the wrap, the download pointer is still at or above the read pointer. After
            // the wrap, the stretch up to MAX_DATA_ADDRESS is added to what has been read from
            // MIN_DATA_ADDRESS onward.
            if(logPointerDownload >= logPointerRead){
                result_download = (logPointerDownload - logPointerRead) * 100 / total
            } else {
                result_download = (logPointerDownload - MIN_DATA_ADDRESS + (MAX_DATA_ADDRESS - logPointerRead)) * 100 / total
            }
        }
        Log.i("SERIAL_", "DOWNLOAD PERCENTAGE: $result_download")
        return result_download
    }



    /**
     * Pressing SAVE hands the typed name to ShowNameChangeDialogListener, which registers the
     * device with the server. Cancelling leaves it unregistered.
     */
    fun showNameChangeDialog(id: String, name: String) {
        Log.i(TAG, id + ":" + name)

        val builder = AlertDialog.Builder(main_activity)
        builder.setTitle("New Device")
        builder.setMessage("Please enter a new title for the device")


        // The field is attached with setView after create, and the same instance goes to both
        // listeners, so they read what the user typed.
        val itemEdit = EditText(main_activity)
        itemEdit.setLayoutParams(
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        )

        itemEdit.setText(name)
        builder.setPositiveButton("SAVE", ShowNameChangeDialogListener(this, id, itemEdit))
        builder.setNeutralButton("CANCEL", ShowNameChangeDialogListener(this, id, itemEdit))

        val dialog: AlertDialog = builder.create()
        dialog.setView(itemEdit);


        dialog.show()
    }

    /**
     * Shown when the ID from the GET_ID reply is not in rainmeter_list. YES opens the name dialog
     * preset to "New Device"; NO only shows a toast.
     */
    public fun showAddNewDeviceDialog(deviceID: String) {

        val builder = AlertDialog.Builder(main_activity)
        builder.setTitle("New Device")
        builder.setMessage("The connected device is not registered in the app database. Would you like to add the device?")

        val dialogClickListener: DialogInterface.OnClickListener =
                object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface, which: Int) {
                        when (which) {
                            DialogInterface.BUTTON_POSITIVE -> showNameChangeDialog(
                                deviceID,
                                "New Device"
                            )
                            DialogInterface.BUTTON_NEGATIVE -> main_activity.toast("Cancelled")
                        }
                    }
                }

        builder.setPositiveButton("YES", dialogClickListener)
        builder.setNegativeButton("NO", dialogClickListener)

        val dialog: AlertDialog = builder.create()

        dialog.show()
    }

    /**
     * Runs on the main looper when the download reaches the write pointer: it hides the progress
     * bar and shows 100%.
     */
    val myDetailsRunnableDone = Runnable{

        llProgressBar.visibility = View.INVISIBLE
        main_activity.findViewById<TextView>(R.id.pbText).text = "100%"
    }

    /**
     * Posted after each block that is not the last; the percentage is computed when the runnable
     * executes.
     */
    val myDetailsRunnableBusy = Runnable{

        llProgressBar.visibility = View.VISIBLE
        main_activity.findViewById<TextView>(R.id.pbText).text = calculateDownloadProgress().toString() + "%"
    }

    /**
     * Posted from the GET_ID reply, so the dialog is built on the main thread with newDeviceId.
     */
    val addRunnable = Runnable{
        showAddNewDeviceDialog(newDeviceId)
    }

    /**
     * After 500 ms it sets currentAction to idle, so a reply still being awaited is no longer
     * parsed when its bytes arrive.
     */
    fun startCountDownTimer(){
        object : CountDownTimer(500, 500) {
            override fun onTick(millisUntilFinished: Long) {

            }

            override fun onFinish() {
                currentAction = ACTION_IDLE
            }
        }.start()
    }

}
