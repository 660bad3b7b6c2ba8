package stubs.devices

import android.bluetooth.BluetoothDevice
import org.robolectric.Shadows.shadowOf

/**
 * An ELM327 OBD-II adapter, paired over classic Bluetooth (serial port profile), plugged into a car. It reads the
 * commands the app writes on the RFCOMM socket (Robolectric's ShadowBluetoothSocket streams), each ended by CR, and
 * answers as the chip does, ending with the '>' prompt: AT commands (echo and spaces on/off, reset, ATI, ATRV battery
 * voltage, the rest "OK") and mode 01 requests, answered from the car's PID values ("41 pid data…", the support
 * bitmaps of PIDs 00/20/40… worked out from the PIDs the car has), "NO DATA" for any other PID.
 */
class Elm327(val address: String, val name: String = "OBDII") {
    /** The car's mode-01 data bytes per PID (hex, upper case), e.g. "0C" to [0x1A, 0xF8]. */
    val car = java.util.concurrent.ConcurrentHashMap<String, ByteArray>()
    @Volatile var volts = 12.6
    /** Commands heard, in order. */
    val heard = java.util.concurrent.CopyOnWriteArrayList<String>()
    private var echo = true
    private var spaces = true

    /** Pairs the adapter with the phone and powers it: it answers on the next RFCOMM connection. */
    fun pair(): BluetoothDevice {
        val d = bondSerial(address, name)
        val socket = shadowOf(d.createRfcommSocketToServiceRecord(SPP))
        val fromApp = socket.outputStreamSink
        val toApp = socket.inputStreamFeeder
        Thread({
            val cmd = StringBuilder()
            try {
                while (true) {
                    val c = fromApp.read()
                    if (c < 0) break
                    if (c.toChar() != '\r') { cmd.append(c.toChar()); continue }
                    val line = cmd.toString().trim().uppercase().replace(" ", ""); cmd.setLength(0)
                    heard += line
                    val out = (if (echo) "$line\r" else "") + answer(line) + "\r\r>"
                    toApp.write(out.toByteArray(Charsets.US_ASCII)); toApp.flush()
                }
            } catch (_: java.io.IOException) { }
        }, "elm327").apply { isDaemon = true; start() }
        return d
    }

    private fun answer(c: String): String = when {
        c == "ATZ" || c == "ATWS" -> { echo = true; spaces = true; "\rELM327 v1.5" }
        c == "ATI" -> "ELM327 v1.5"
        c == "ATRV" -> "%.1fV".format(java.util.Locale.ROOT, volts)
        c.startsWith("ATE") -> { echo = c.endsWith("1"); "OK" }
        c.startsWith("ATS") -> { spaces = c.endsWith("1"); "OK" }
        c.startsWith("AT") -> "OK"
        c.length == 4 && c.startsWith("01") -> pid(c.substring(2))
        else -> "?"
    }

    private fun pid(p: String): String {
        val n = p.toIntOrNull(16) ?: return "?"
        val data = if (n % 0x20 == 0) support(n) else car[p] ?: return "NO DATA"
        if (n % 0x20 == 0 && n > 0 && car.keys.none { it.toInt(16) in n + 1..n + 0x20 }) return "NO DATA"
        return (listOf("41", p) + data.map { "%02X".format(it.toInt() and 0xFF) }).joinToString(if (spaces) " " else "")
    }

    /** Bitmap of the PIDs base+1 … base+0x20 that the car answers (the last bit: the next table exists). */
    private fun support(base: Int): ByteArray {
        var bits = 0L
        for (k in car.keys.map { it.toInt(16) }) if (k in base + 1..base + 0x20) bits = bits or (1L shl (32 - (k - base)))
        if (car.keys.any { it.toInt(16) > base + 0x20 }) bits = bits or 1L
        return ByteArray(4) { ((bits shr (24 - 8 * it)) and 0xFF).toByte() }
    }
}
