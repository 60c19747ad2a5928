// Stand-in for the rain-meter hardware at the far end of the USB serial line (no device can be had
// here). Plug it in with `UsbSerialDevice.peer = meter::answer`: it answers the app's serial
// protocol (usbserial/UsbServiceProvider.kt) from its own state, written from that code and the
// record formats sync/IncommingDataProcessor.java reads.
//
// Frames in:  0x24, command, arguments, checksum; replies out: 0x23, echo of the command, data,
// checksum. The checksum makes the bytes after the start symbol sum to 0 mod 256; after the start
// symbol 0x23, 0x24 and 0x2F travel as '/' followed by the byte plus 47.
// Command byte: bit 6 read (1) / write (0), bits 4-5 target (0 clock chip, 1 internal EEPROM,
// 2 comm, 3 external EEPROM), bits 0-3 length - 1 (for comm: the request: 5 ping, 10 force GSM
// post, 13 GSM check). EEPROM and clock reads and writes take the address first; external EEPROM
// reads take a 3-byte address, high byte first.
package device.rainmeter

import java.util.Calendar

class RainMeterDevice(id: String = "APP ", version: String = "D01.01.03", battery: Int = 87, var gsm: Boolean = true) {

    /** Internal EEPROM: battery 10, log read pointer 11, log write pointer 14 (3 bytes, low
     *  first), power save 32, id 128 (4 chars), version 132 (9 chars). */
    val eeprom = IntArray(256)
    /** Clock chip registers 0..6: seconds, minutes, hours, day of week, day, month, year (BCD). */
    val clock = IntArray(8)
    /** External EEPROM: the log area LOG_START..LOG_END, written as a ring. */
    val log = IntArray(LOG_END - LOG_START + 1) { 0xFF }
    /** Server posts asked for over the comm target (force GSM post). */
    var gsmPosts = 0
    /** Addresses and sizes of the log blocks read, in order. */
    val blocksRead = ArrayList<Pair<Int, Int>>()

    val id: String get() = (0 until 4).map { eeprom[ADDRESS_ID + it].toChar() }.joinToString("")
    val powerSave: Boolean get() = eeprom[ADDRESS_POWER_SAVE] != 0
    var readPointer: Int
        get() = pointer(ADDRESS_READ)
        set(v) = setPointer(ADDRESS_READ, v)
    var writePointer: Int
        get() = pointer(ADDRESS_WRITE)
        set(v) = setPointer(ADDRESS_WRITE, v)

    init {
        setText(ADDRESS_ID, id)
        setText(ADDRESS_VERSION, version)
        eeprom[ADDRESS_BATTERY] = battery
        readPointer = LOG_START
        writePointer = LOG_START
    }

    /** Takes one frame as written to the port; returns the reply, or null when it sends none. */
    fun answer(frame: ByteArray): ByteArray? {
        val b = ArrayList<Int>()
        var escape = false
        for ((i, x) in frame.withIndex()) {
            val v = x.toInt() and 0xFF
            if (i == 0) { if (v != 0x24) return null; continue }
            if (escape) { b.add(v - 47); escape = false } else if (v == 0x2F) escape = true else b.add(v)
        }
        if (b.size < 2 || b.sum() % 256 != 0) return null
        val cmd = b[0]
        val args = b.subList(1, b.size - 1)
        val read = cmd and 0x40 != 0
        val n = (cmd and 0x0F) + 1
        val data: List<Int> = when ((cmd shr 4) and 3) {
            TARGET_CLOCK -> access(clock, read, args, n)
            TARGET_EEPROM -> access(eeprom, read, args, n)
            TARGET_COMM -> when (cmd and 0x0F) {
                COMM_PING -> emptyList()
                COMM_GSM_POST -> { gsmPosts++; emptyList() }
                COMM_GSM_CHECK -> if (gsm) emptyList() else return null
                else -> return null
            }
            else -> {
                if (!read || args.size < 3) return null
                val address = args[0] * 65536 + args[1] * 256 + args[2]
                blocksRead.add(address to n)
                (0 until n).map { log.getOrElse(address + it - LOG_START) { 0xFF } }
            }
        } ?: return null
        val body = listOf(cmd) + data
        val out = ArrayList<Int>()
        for (v in body + (256 - body.sum() % 256) % 256) {
            if (v == 0x23 || v == 0x24 || v == 0x2F) out += listOf(0x2F, v + 47) else out += v
        }
        return (listOf(0x23) + out).map { it.toByte() }.toByteArray()
    }

    private fun access(mem: IntArray, read: Boolean, args: List<Int>, n: Int): List<Int>? {
        val address = args.firstOrNull() ?: return null
        if (address + n > mem.size) return null
        if (read) return (0 until n).map { mem[address + it] }
        if (args.size < n + 1) return null
        for (i in 0 until n) mem[address + i] = args[1 + i]
        return emptyList()
    }

    /** Appends a record to the log at the write pointer; the log wraps from LOG_END to LOG_START. */
    fun record(bytes: IntArray) {
        var p = writePointer
        for (x in bytes) {
            log[p - LOG_START] = x and 0xFF
            p = if (p == LOG_END) LOG_START else p + 1
        }
        writePointer = p
    }

    /** Daily record (0xA6): date and time, battery, alarms, humidity low/high, temperature low/high. */
    fun recordHiLo(at: Calendar, humidityLow: Int, humidityHigh: Int, tempLow: Int, tempHigh: Int) {
        val tl = tempLow * 100 + 5000
        val th = tempHigh * 100 + 5000
        record(withChecksum(intArrayOf(0xA6, 0xFE, 0xED,
            bcd(at.get(Calendar.YEAR) % 100), bcd(at.get(Calendar.MONTH) + 1), bcd(at.get(Calendar.DAY_OF_MONTH)),
            bcd(at.get(Calendar.HOUR_OF_DAY)), bcd(at.get(Calendar.MINUTE)), bcd(at.get(Calendar.SECOND)),
            eeprom[ADDRESS_BATTERY], 0, 0, humidityLow, humidityHigh, tl and 0xFF, tl shr 8, th and 0xFF, th shr 8)))
    }

    /** One rain tick (0xC6/0xC7) at the given seconds after the last 7:00. */
    fun recordRain(seconds: Int) {
        record(intArrayOf(0xC6 + (seconds shr 16), (seconds shr 8) and 0xFF, seconds and 0xFF))
    }

    /** Snapshot (0xF6): humidity, temperature, wind speed and the raw wind vane reading at the
     *  given seconds after the last 7:00. */
    fun recordSnapshot(seconds: Int, humidity: Int, temp: Int, windSpeed: Int, vane: Int) {
        val t = temp * 100 + 5000
        record(withChecksum(intArrayOf(0xF6, 0, 0, humidity, t and 0xFF, t shr 8, windSpeed and 0xFF, windSpeed shr 8,
            vane and 0xFF, vane shr 8, 0, 0, 0, 0, seconds and 0xFF, (seconds shr 8) and 0xFF, seconds shr 16, 0)))
    }

    private fun withChecksum(b: IntArray) = b + (256 - b.sum() % 256) % 256
    private fun bcd(v: Int) = v / 10 * 16 + v % 10
    private fun pointer(a: Int) = eeprom[a] + eeprom[a + 1] * 256 + eeprom[a + 2] * 65536
    private fun setPointer(a: Int, v: Int) { eeprom[a] = v and 0xFF; eeprom[a + 1] = (v shr 8) and 0xFF; eeprom[a + 2] = v shr 16 }
    private fun setText(a: Int, s: String) { s.forEachIndexed { i, c -> eeprom[a + i] = c.code } }

    companion object {
        const val LOG_START = 0x040000
        const val LOG_END = 0x05FFFF
        const val TARGET_CLOCK = 0
        const val TARGET_EEPROM = 1
        const val TARGET_COMM = 2
        const val COMM_PING = 5
        const val COMM_GSM_POST = 10
        const val COMM_GSM_CHECK = 13
        const val ADDRESS_BATTERY = 10
        const val ADDRESS_READ = 11
        const val ADDRESS_WRITE = 14
        const val ADDRESS_POWER_SAVE = 32
        const val ADDRESS_ID = 128
        const val ADDRESS_VERSION = 132
    }
}
