// Stand-in for com.felhr.usbserial.UsbSerialInterface (UsbSerial library): the line settings
// constants and the read callback that usbserial/UsbServiceProvider.kt uses.
package com.felhr.usbserial

interface UsbSerialInterface {

    /** Receives every chunk of bytes that arrives on an open port. */
    interface UsbReadCallback {
        fun onReceivedData(bytes: ByteArray?)
    }

    companion object {
        const val DATA_BITS_8 = 8
        const val STOP_BITS_1 = 1
        const val PARITY_NONE = 0
        const val FLOW_CONTROL_OFF = 0
    }
}
