// Stand-in for com.felhr.usbserial.UsbSerialDevice (UsbSerial library): a serial port over a USB
// device, with the members usbserial/UsbServiceProvider.kt calls.
//
// Device seam: no wire exists here, so the far end of the line is the companion hook
//     UsbSerialDevice.peer: ((ByteArray) -> ByteArray?)?
// Every write(bytes) on an open port hands the bytes to peer at once; a non-null, non-empty reply
// is posted to the main Looper and delivered there to the UsbReadCallback given to read(), as
// a device answering over the wire would (the reply arrives after write returns, so the caller's
// state for the command is already set). A null reply means the device sends nothing back.
// open() fails while no peer is plugged in; close() drops replies still queued.
package com.felhr.usbserial

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.os.Handler
import android.os.Looper

class UsbSerialDevice private constructor() {

    private var isOpen = false
    private var readCallback: UsbSerialInterface.UsbReadCallback? = null
    private val mainHandler = Handler(Looper.getMainLooper())

    /** Opens the port; false when no device answers on the line. */
    fun open(): Boolean {
        isOpen = peer != null
        return isOpen
    }

    // The line is virtual: speed and framing need no setting up.
    fun setBaudRate(baudRate: Int) {}
    fun setDataBits(dataBits: Int) {}
    fun setStopBits(stopBits: Int) {}
    fun setParity(parity: Int) {}
    fun setFlowControl(flowControl: Int) {}

    fun read(callback: UsbSerialInterface.UsbReadCallback) {
        readCallback = callback
    }

    fun write(buffer: ByteArray) {
        if (!isOpen) return
        val reply = peer?.invoke(buffer) ?: return
        if (reply.isEmpty()) return
        mainHandler.post {
            if (isOpen) readCallback?.onReceivedData(reply)
        }
    }

    fun close() {
        isOpen = false
        mainHandler.removeCallbacksAndMessages(null)
    }

    companion object {
        /** The device at the far end of the line: takes the bytes written, returns its reply. */
        var peer: ((ByteArray) -> ByteArray?)? = null

        /** A port for the device, or null when there is no device. */
        fun createUsbSerialDevice(device: UsbDevice?, connection: UsbDeviceConnection?): UsbSerialDevice? {
            if (device == null) return null
            return UsbSerialDevice()
        }
    }
}
