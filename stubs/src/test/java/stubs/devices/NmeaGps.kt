package stubs.devices

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.os.ParcelUuid
import java.time.Instant
import java.time.ZoneOffset
import java.util.Locale
import java.util.UUID
import org.robolectric.Shadows.shadowOf

/**
 * An external Bluetooth GPS receiver (serial port profile): once the app opens the RFCOMM socket (Robolectric's
 * ShadowBluetoothSocket), it streams NMEA 0183 sentences, GGA then RMC for each fix, with their checksums.
 */
class NmeaGps(val address: String, val name: String = "Garmin GLO 2") {
    /** One fix of the receiver. */
    data class Fix(val utcMs: Long, val lat: Double, val lon: Double, val speedMs: Double, val courseDeg: Double, val sats: Int = 12)

    private var toApp: java.io.PipedOutputStream? = null

    fun pair(): BluetoothDevice {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setEnabled(true)
        val d = adapter.getRemoteDevice(address)
        shadowOf(d).setName(name)
        shadowOf(d).setUuids(arrayOf(ParcelUuid(SPP)))
        shadowOf(d).setBondState(BluetoothDevice.BOND_BONDED)
        shadowOf(adapter).setBondedDevices((adapter.bondedDevices.orEmpty() + d).toSet())
        toApp = shadowOf(d.createRfcommSocketToServiceRecord(SPP)).inputStreamFeeder
        return d
    }

    /** Sends the fixes at [hz] (the sentences of each one, then a pause), from the calling thread. */
    fun stream(fixes: List<Fix>, hz: Int = 10) {
        val out = toApp ?: error("not paired")
        for (f in fixes) {
            out.write((gga(f) + "\r\n" + rmc(f) + "\r\n").toByteArray(Charsets.US_ASCII)); out.flush()
            Thread.sleep(1000L / hz)
        }
    }

    companion object {
        val SPP: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

        private fun sum(body: String) = "$" + body + "*%02X".format(body.fold(0) { a, c -> a xor c.code })
        private fun hms(ms: Long) = Instant.ofEpochMilli(ms).atOffset(ZoneOffset.UTC).let {
            "%02d%02d%02d.%02d".format(Locale.ROOT, it.hour, it.minute, it.second, ms % 1000 / 10) }
        private fun dm(v: Double, degDigits: Int): String {
            val a = Math.abs(v); val d = a.toInt()
            return "%0${degDigits}d%08.5f".format(Locale.ROOT, d, (a - d) * 60)
        }

        fun gga(f: Fix) = sum("GPGGA,${hms(f.utcMs)},${dm(f.lat, 2)},${if (f.lat < 0) "S" else "N"},${dm(f.lon, 3)},${if (f.lon < 0) "W" else "E"},1,%02d,0.8,152.0,M,47.0,M,,".format(Locale.ROOT, f.sats))

        fun rmc(f: Fix): String {
            val date = Instant.ofEpochMilli(f.utcMs).atOffset(ZoneOffset.UTC).let { "%02d%02d%02d".format(Locale.ROOT, it.dayOfMonth, it.monthValue, it.year % 100) }
            return sum("GPRMC,${hms(f.utcMs)},A,${dm(f.lat, 2)},${if (f.lat < 0) "S" else "N"},${dm(f.lon, 3)},${if (f.lon < 0) "W" else "E"}," +
                "%.2f,%.1f,$date,,,A".format(Locale.ROOT, f.speedMs / 0.514444, f.courseDeg))
        }
    }
}
