package stubs.devices

import android.bluetooth.BluetoothDevice
import java.time.Instant
import java.time.ZoneOffset
import java.util.Locale
import org.robolectric.Shadows.shadowOf

/**
 * An external Bluetooth GPS receiver (serial port profile): once the app opens the RFCOMM socket (Robolectric's
 * ShadowBluetoothSocket), it streams NMEA 0183 sentences for each fix, with their checksums: GGA, then GSA and GSV
 * for the satellites of [sky] (when set), then RMC.
 */
class NmeaGps(val address: String, val name: String = "Garmin GLO 2") {
    /** One fix of the receiver. */
    data class Fix(val utcMs: Long, val lat: Double, val lon: Double, val speedMs: Double, val courseDeg: Double, val sats: Int = 12)

    /** A GPS satellite in view: number, elevation, azimuth (degrees), SNR (dB-Hz), used in the fix. */
    data class Sat(val prn: Int, val el: Int, val az: Int, val snr: Int, val used: Boolean)

    /** The satellites in view, told after each GGA. */
    @Volatile var sky: List<Sat> = emptyList()

    private var toApp: java.io.PipedOutputStream? = null

    fun pair(): BluetoothDevice {
        val d = bondSerial(address, name)
        toApp = shadowOf(d.createRfcommSocketToServiceRecord(SPP)).inputStreamFeeder
        return d
    }

    /** Sends the fixes at [hz] (the sentences of each one, then a pause), from the calling thread. */
    fun stream(fixes: List<Fix>, hz: Int = 10) {
        val out = toApp ?: error("not paired")
        for (f in fixes) {
            val s = sky
            val lines = listOf(gga(if (s.isEmpty()) f else f.copy(sats = s.count { it.used }))) + satellites(s) + rmc(f)
            out.write(lines.joinToString("") { it + "\r\n" }.toByteArray(Charsets.US_ASCII)); out.flush()
            Thread.sleep(1000L / hz)
        }
    }

    companion object {
        private fun sum(body: String) = "$" + body + "*%02X".format(body.fold(0) { a, c -> a xor c.code })
        private fun hms(ms: Long) = Instant.ofEpochMilli(ms).atOffset(ZoneOffset.UTC).let {
            "%02d%02d%02d.%02d".format(Locale.ROOT, it.hour, it.minute, it.second, ms % 1000 / 10) }
        private fun dm(v: Double, degDigits: Int): String {
            val a = Math.abs(v); val d = a.toInt()
            return "%0${degDigits}d%08.5f".format(Locale.ROOT, d, (a - d) * 60)
        }

        fun gga(f: Fix) = sum("GPGGA,${hms(f.utcMs)},${dm(f.lat, 2)},${if (f.lat < 0) "S" else "N"},${dm(f.lon, 3)},${if (f.lon < 0) "W" else "E"},1,%02d,0.8,152.0,M,47.0,M,,".format(Locale.ROOT, f.sats))

        /** GSA (the used satellites, 12 slots, 3D fix, PDOP/HDOP/VDOP) and the GSV cycle, four satellites a sentence. */
        fun satellites(s: List<Sat>): List<String> {
            if (s.isEmpty()) return emptyList()
            val used = s.filter { it.used }.map { "%02d".format(it.prn) }.take(12)
            val gsa = sum("GPGSA,A,3," + (used + List(12 - used.size) { "" }).joinToString(",") + ",1.5,0.8,1.2")
            val parts = s.chunked(4)
            return listOf(gsa) + parts.mapIndexed { i, g ->
                sum("GPGSV,${parts.size},${i + 1},%02d,".format(s.size) +
                    g.joinToString(",") { "%02d,%02d,%03d,%02d".format(it.prn, it.el, it.az, it.snr) })
            }
        }

        fun rmc(f: Fix): String {
            val date = Instant.ofEpochMilli(f.utcMs).atOffset(ZoneOffset.UTC).let { "%02d%02d%02d".format(Locale.ROOT, it.dayOfMonth, it.monthValue, it.year % 100) }
            return sum("GPRMC,${hms(f.utcMs)},A,${dm(f.lat, 2)},${if (f.lat < 0) "S" else "N"},${dm(f.lon, 3)},${if (f.lon < 0) "W" else "E"}," +
                "%.2f,%.1f,$date,,,A".format(Locale.ROOT, f.speedMs / 0.514444, f.courseDeg))
        }
    }
}
