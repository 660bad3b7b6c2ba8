package stubs.devices

import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
import java.io.ByteArrayOutputStream
import java.time.Instant
import java.time.ZoneOffset
import java.util.UUID

/**
 * A RaceBox Mini S: BLE peripheral with the Nordic UART service (RX written by the app, TX notified), speaking UBX-style
 * frames (B5 62, class, id, length LE, payload, Fletcher checksum) of class 0xFF: 0x01 live data (80 bytes),
 * 0x22 recorder status, 0x23 memory download (count, then 0x21 history points, then an ACK), 0x24 erase,
 * 0x25 recorder config, answered with ACK 0x02 / NACK 0x03 carrying the class and id of the order.
 * Its memory holds the points given to [record].
 */
class RaceBoxMini(address: String, name: String = "RaceBox Mini S 1234567890") : GattPeripheral(address, name) {
    /** One GNSS point of the box. */
    data class Fix(val utcMs: Long, val lat: Double, val lon: Double, val speedMs: Double, val headingDeg: Double,
                   val gX: Double = 0.0, val gY: Double = 0.0, val gZ: Double = 1.0, val sats: Int = 14)

    private val memory = ArrayList<Fix>()
    @Volatile var recording = false; private set
    private val input = ByteArrayOutputStream()

    override fun services() = listOf(service(UART,
        characteristic(RX, PROPERTY_WRITE or PROPERTY_WRITE_NO_RESPONSE), characteristic(TX, PROPERTY_NOTIFY)))

    /** Points stored in the box's memory, as its own recorder would. */
    fun record(points: List<Fix>) = synchronized(memory) { memory += points }

    /** Advertises the box's name. */
    fun advertise() = advertise(0x01 to byteArrayOf(0x06), 0x09 to name.toByteArray())

    /** One live point; false while the app has not subscribed. */
    fun live(f: Fix): Boolean = notify(TX, frame(0x01, sample(f)))

    override fun onWrite(c: BluetoothGattCharacteristic, value: ByteArray) {
        if (c.uuid != RX) return
        input.write(value)
        val b = input.toByteArray()
        var i = 0
        while (i + 8 <= b.size) {
            if (b[i] != 0xB5.toByte() || b[i + 1] != 0x62.toByte()) { i++; continue }
            val len = (b[i + 4].toInt() and 0xFF) or ((b[i + 5].toInt() and 0xFF) shl 8)
            if (i + 8 + len > b.size) break
            order(b[i + 2].toInt() and 0xFF, b[i + 3].toInt() and 0xFF, b.copyOfRange(i + 6, i + 6 + len))
            i += 8 + len
        }
        input.reset(); input.write(b, i, b.size - i)
    }

    private fun order(cls: Int, id: Int, p: ByteArray) {
        if (cls != 0xFF) return
        val ack = byteArrayOf(0xFF.toByte(), id.toByte())
        later {
            when (id) {
                0x22 -> notify(TX, frame(0x22, status()))
                0x23 -> if (recording) notify(TX, frame(0x03, ack)) else {
                    val pts = synchronized(memory) { memory.toList() }
                    notify(TX, frame(0x23, u32(pts.size.toLong())))
                    pts.forEach { notify(TX, frame(0x21, sample(it))) }
                    notify(TX, frame(0x02, ack))
                }
                0x24 -> if (recording) notify(TX, frame(0x03, ack)) else {
                    synchronized(memory) { memory.clear() }
                    notify(TX, frame(0x24, byteArrayOf(100)))
                    notify(TX, frame(0x02, ack))
                }
                0x25 -> if (p.size >= 12) { recording = p[0].toInt() != 0; notify(TX, frame(0x02, ack)) }
            }
        }
    }

    private fun status(): ByteArray {
        val p = ByteArray(12)
        p[0] = if (recording) 1 else 0
        p[1] = 80
        u32(synchronized(memory) { memory.size }.toLong()).copyInto(p, 4)
        u32(SIZE).copyInto(p, 8)
        return p
    }

    companion object {
        val UART: UUID = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E")
        val RX: UUID = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E")
        val TX: UUID = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E")
        const val SIZE = 2_000_000L

        fun u32(v: Long) = ByteArray(4) { ((v shr (8 * it)) and 0xFF).toByte() }

        fun frame(id: Int, payload: ByteArray): ByteArray {
            val out = ByteArray(8 + payload.size)
            out[0] = 0xB5.toByte(); out[1] = 0x62; out[2] = 0xFF.toByte(); out[3] = id.toByte()
            out[4] = payload.size.toByte(); out[5] = (payload.size shr 8).toByte()
            payload.copyInto(out, 6)
            var a = 0; var c = 0
            for (k in 2 until 6 + payload.size) { a = (a + (out[k].toInt() and 0xFF)) and 0xFF; c = (c + a) and 0xFF }
            out[6 + payload.size] = a.toByte(); out[7 + payload.size] = c.toByte()
            return out
        }

        /** The 80-byte data message of one point. */
        fun sample(f: Fix): ByteArray {
            val p = ByteArray(80)
            fun put(o: Int, v: Long, n: Int) { for (k in 0 until n) p[o + k] = ((v shr (8 * k)) and 0xFF).toByte() }
            val t = Instant.ofEpochMilli(f.utcMs).atOffset(ZoneOffset.UTC)
            put(0, f.utcMs / 1000 % 604800 * 1000, 4)   // iTOW
            put(4, t.year.toLong(), 2); p[6] = t.monthValue.toByte(); p[7] = t.dayOfMonth.toByte()
            p[8] = t.hour.toByte(); p[9] = t.minute.toByte(); p[10] = t.second.toByte()
            p[11] = 0x07                                 // date, time, fully resolved
            put(16, (f.utcMs % 1000) * 1_000_000, 4)
            p[20] = 3; p[21] = 0x01; p[23] = f.sats.toByte()
            put(24, Math.round(f.lon * 1e7), 4); put(28, Math.round(f.lat * 1e7), 4)
            put(32, 150_000, 4); put(36, 150_000, 4)
            put(40, 800, 4); put(44, 1200, 4)
            put(48, Math.round(f.speedMs * 1000), 4); put(52, Math.round(f.headingDeg * 1e5), 4)
            put(56, 200, 4); put(60, 50_000, 4); put(64, 120, 2)
            p[67] = 85
            put(68, Math.round(f.gX * 1000), 2); put(70, Math.round(f.gY * 1000), 2); put(72, Math.round(f.gZ * 1000), 2)
            return p
        }
    }
}
