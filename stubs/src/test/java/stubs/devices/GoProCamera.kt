package stubs.devices

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.nio.ByteBuffer
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.UUID
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowBluetoothLeScanner
import org.robolectric.shadows.ShadowBluetoothGatt
import org.robolectric.shadows.ShadowConnectivityManager
import org.robolectric.shadows.ShadowNetwork

/**
 * Stand-in for a GoPro camera (HERO 9 and later), which can't be had here. Over Bluetooth LE (through Robolectric's
 * Bluetooth shadows) it answers what the app writes as the camera does: commands on 0072 with replies
 * [len][cmd][status]… on 0073 (shutter, preset group and preset, Wi-Fi access point, set and get date/time),
 * settings on 0074/0075 (keep-alive), status queries on 0076/0077 ([len][0x13][0] then [id][len][value]…), and its
 * Wi-Fi name and password as readable characteristics 0002/0003. It keeps its own clock (off the phone's by
 * [clockOffsetMs] until set), battery, remaining time and recording state; each recording, started and stopped by
 * the shutter or filmed with [film], lands on its card as GX01nnnn.MP4 (and its low-resolution GL01nnnn.LRV): a
 * small MP4 whose GoPro metadata track (GPMF) holds the camera model and the GPS speed of [world] at each instant.
 * While its access point is on, the phone joins its Wi-Fi when the app asks for a network (the host's part, stood in
 * through ShadowConnectivityManager and [WifiNetwork]); its HTTP API is stubs.server.GoProHttp.
 */
class GoProCamera(
    val address: String = "C4:D1:00:00:00:01",
    val name: String = "GoPro 0001",
    val ssid: String = "GP-PITBOX",
    val pass: String = "camera-pass",
    /** Camera clock minus phone clock until the app sets it. */
    @Volatile var clockOffsetMs: Long = -3_600_000L,
    /** Ground speed (km/h) of the camera at each UTC instant, for its GPS track. */
    val world: (Long) -> Double = { 60.0 },
) {
    class Recording(val number: Int, val dir: String, val createdSec: Long, val file: ByteArray)

    @Volatile var battery = 85
    @Volatile var remainingS = 5400L
    @Volatile var recording = false
    @Volatile var apOn = false
    @Volatile var group = 1001
    @Volatile var preset = 0
    @Volatile var keepAlives = 0
    @Volatile var streaming = false
    /** GPS time (GPSU) in the metadata: with it, the app times the video by GPS. */
    @Volatile var gpsTime = true
    /** Presets the camera declares: id → (group, name). */
    val presets = linkedMapOf(0x10001 to (1000 to "PRESET_TITLE_STANDARD"), 0x10002 to (1000 to "Circuit"))
    val card = mutableListOf<Recording>()
    private var recordStart = 0L
    private val zone: ZoneId = ZoneId.systemDefault()

    fun cameraNow(): LocalDateTime =
        LocalDateTime.ofInstant(Instant.ofEpochMilli(System.currentTimeMillis() + clockOffsetMs), zone)

    /** Puts a recording of [durMs] begun at phone time [startMs] on the card, as the camera's clock names it. */
    fun film(startMs: Long, durMs: Long): Recording = synchronized(card) {
        val n = card.size + 1
        val created = LocalDateTime.ofInstant(Instant.ofEpochMilli(startMs + clockOffsetMs), zone)
            .toEpochSecond(ZoneOffset.UTC)
        Recording(n, "100GOPRO", created, mp4(startMs, durMs)).also { card += it }
    }

    // ---- Bluetooth LE ----

    /** Makes the camera reachable at [address] from the app's Bluetooth adapter, advertising its service 0xFEA6. */
    fun install(ctx: Context) {
        val adapter = ctx.getSystemService(BluetoothManager::class.java)!!.adapter
        Shadow.extract<ShadowBluetoothAdapter>(adapter).setEnabled(true)
        val dev = adapter.getRemoteDevice(address)
        val sd = Shadow.extract<ShadowBluetoothDevice>(dev)
        sd.setName(name)
        sd.setGattConnectionInterceptor { gatt -> attach(gatt) }
        val n = name.toByteArray()
        val adv = byteArrayOf(3, 0x03, 0xA6.toByte(), 0xFE.toByte(), (n.size + 1).toByte(), 0x09) + n
        val rec = ScanRecord::class.java.getMethod("parseFromBytes", ByteArray::class.java).invoke(null, adv) as ScanRecord
        adapter.bluetoothLeScanner?.let { Shadow.extract<ShadowBluetoothLeScanner>(it).addScanResult(ScanResult(dev, rec, -50, 0L)) }
    }

    private fun uuid(n: String) = UUID.fromString("b5f9$n-aa8d-11e3-9046-0002a5d5c51b")
    private val ccc = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    private val chars = HashMap<UUID, BluetoothGattCharacteristic>()

    private fun attach(gatt: BluetoothGatt) {
        val sg = Shadow.extract<ShadowBluetoothGatt>(gatt)
        val svc = BluetoothGattService(UUID.fromString("0000fea6-0000-1000-8000-00805f9b34fb"),
            BluetoothGattService.SERVICE_TYPE_PRIMARY)
        val w = BluetoothGattCharacteristic.PROPERTY_WRITE
        val nt = BluetoothGattCharacteristic.PROPERTY_NOTIFY
        val rd = BluetoothGattCharacteristic.PROPERTY_READ
        for ((n, prop) in listOf("0072" to w, "0073" to nt, "0074" to w, "0075" to nt, "0076" to w, "0077" to nt,
                "0002" to rd, "0003" to rd)) {
            val c = BluetoothGattCharacteristic(uuid(n), prop, BluetoothGattCharacteristic.PERMISSION_READ or
                BluetoothGattCharacteristic.PERMISSION_WRITE)
            if (prop == nt) c.addDescriptor(BluetoothGattDescriptor(ccc, BluetoothGattDescriptor.PERMISSION_WRITE))
            svc.addCharacteristic(c)
            chars[c.uuid] = c
        }
        chars.getValue(uuid("0002")).setValue(ssid.toByteArray())
        chars.getValue(uuid("0003")).setValue(pass.toByteArray())
        sg.addDiscoverableService(svc)
        sg.allowCharacteristicNotification(chars.getValue(uuid("0073")))
        sg.allowCharacteristicNotification(chars.getValue(uuid("0075")))
        sg.allowCharacteristicNotification(chars.getValue(uuid("0077")))
        val app = sg.gattCallback
        sg.setGattCallback(object : BluetoothGattCallback() {
            override fun onConnectionStateChange(g: BluetoothGatt, st: Int, ns: Int) = app.onConnectionStateChange(g, st, ns)
            override fun onMtuChanged(g: BluetoothGatt, mtu: Int, st: Int) = app.onMtuChanged(g, mtu, st)
            override fun onServicesDiscovered(g: BluetoothGatt, st: Int) = app.onServicesDiscovered(g, st)
            override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, st: Int) = app.onDescriptorWrite(g, d, st)
            @Deprecated("") override fun onCharacteristicRead(g: BluetoothGatt, c: BluetoothGattCharacteristic, st: Int) =
                app.onCharacteristicRead(g, c, st)
            override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, st: Int) {
                val v = c.value ?: ByteArray(0)
                app.onCharacteristicWrite(g, c, st)
                val (rsp, reply) = answer(c.uuid, v) ?: return
                app.onCharacteristicChanged(g, chars.getValue(rsp), reply)
            }
        })
        // The link comes up a moment later, on the Bluetooth stack's thread.
        Thread { Thread.sleep(100); sg.notifyConnection(address) }.start()
    }

    private fun packet(vararg b: Int) = ByteArray(b.size + 1).also { o ->
        o[0] = b.size.toByte(); b.forEachIndexed { i, x -> o[i + 1] = x.toByte() }
    }

    private fun answer(u: UUID, v: ByteArray): Pair<UUID, ByteArray>? {
        if (v.size < 2) return null
        val id = v[1].toInt() and 0xFF
        fun ok(status: Int = 0) = uuid("0073") to packet(id, status)
        return when (u) {
            uuid("0072") -> when (id) {
                0x01 -> { shutter(v[3].toInt() != 0); ok() }
                0x3E -> { group = ((v[3].toInt() and 0xFF) shl 8) or (v[4].toInt() and 0xFF); ok() }
                0x40 -> {
                    val p = ByteBuffer.wrap(v, 3, 4).int
                    if (p in presets) { preset = p; group = presets.getValue(p).first; ok() } else ok(2)
                }
                0x17 -> { ap(v[3].toInt() != 0); ok() }
                0x0D, 0x0F -> {
                    val t = LocalDateTime.of(((v[3].toInt() and 0xFF) shl 8) or (v[4].toInt() and 0xFF),
                        v[5].toInt(), v[6].toInt(), v[7].toInt(), v[8].toInt(), v[9].toInt())
                    clockOffsetMs = t.atZone(zone).toInstant().toEpochMilli() - System.currentTimeMillis()
                    ok()
                }
                0x0E, 0x10 -> {
                    val t = cameraNow()
                    uuid("0073") to packet(id, 0, 7, t.year shr 8, t.year and 0xFF, t.monthValue, t.dayOfMonth,
                        t.hour, t.minute, t.second)
                }
                else -> ok(1)
            }
            uuid("0074") -> uuid("0075") to packet(id, 0).also { if (id == 0x5B) keepAlives++ }
            uuid("0076") -> if (id != 0x13) null else {
                val out = ByteArrayOutputStream()
                out.write(0x13); out.write(0)
                for (k in 2 until v.size) {
                    val st = v[k].toInt() and 0xFF
                    val value: ByteArray = when (st) {
                        10 -> byteArrayOf(if (recording) 1 else 0)
                        35 -> ByteBuffer.allocate(4).putInt(remainingS.toInt()).array()
                        70 -> byteArrayOf(battery.toByte())
                        96 -> ByteBuffer.allocate(4).putInt(group).array()
                        97 -> ByteBuffer.allocate(4).putInt(preset).array()
                        115 -> byteArrayOf(0)
                        else -> continue
                    }
                    out.write(st); out.write(value.size); out.write(value)
                }
                val body = out.toByteArray()
                uuid("0077") to byteArrayOf(body.size.toByte()) + body
            }
            else -> null
        }
    }

    private fun shutter(on: Boolean) {
        if (on && !recording) recordStart = System.currentTimeMillis()
        if (!on && recording) film(recordStart, System.currentTimeMillis() - recordStart)
        recording = on
    }

    // ---- Wi-Fi access point: the phone joins it when the app asks for it by name ----

    private val network: Network = ShadowNetwork.newInstance(4242)

    private fun ap(on: Boolean) {
        if (on == apOn) return
        apOn = on
        // Robolectric keeps no request for requestNetwork: the network asked for after the access point came up is
        // taken as the request for it.
        if (on) Thread {
            val served = requests().toHashSet()
            while (apOn) {
                for (cb in requests()) if (served.add(cb)) cb.onAvailable(network)
                Thread.sleep(50)
            }
        }.apply { isDaemon = true }.start()
    }

    @Suppress("UNCHECKED_CAST")
    private fun requests(): List<ConnectivityManager.NetworkCallback> =
        (ShadowConnectivityManager::class.java.getDeclaredField("networkCallbacks").apply { isAccessible = true }
            .get(null) as Map<ConnectivityManager.NetworkCallback, Any>).let { m -> synchronized(m) { m.keys.toList() } }

    /**
     * The phone's network stack on the camera's Wi-Fi: names are resolved by the host (Android's per-network
     * resolver is not in this JVM), connections then go out as the app opens them through its Network.
     */
    @Implements(Network::class)
    class WifiNetwork : ShadowNetwork() {
        @Implementation
        protected fun getAllByName(host: String): Array<InetAddress> = InetAddress.getAllByName(host)
    }

    // ---- The recording as an MP4 with its GPMF track (one payload a second, GPS at 10 Hz) ----

    private fun box(type: String, vararg parts: ByteArray): ByteArray {
        val len = 8 + parts.sumOf { it.size }
        return ByteBuffer.allocate(len).putInt(len).put(type.toByteArray()).apply { parts.forEach { put(it) } }.array()
    }

    private fun ints(vararg v: Int) = ByteBuffer.allocate(4 * v.size).apply { v.forEach { putInt(it) } }.array()

    private fun klv(key: String, type: Char, ss: Int, data: ByteArray): ByteArray {
        val rep = if (ss == 0) 0 else data.size / ss
        val pad = (4 - data.size % 4) % 4
        return ByteBuffer.allocate(8 + data.size + pad).put(key.toByteArray()).put(type.code.toByte())
            .put(ss.toByte()).putShort(rep.toShort()).put(data).array()
    }

    private fun nest(key: String, vararg kids: ByteArray): ByteArray {
        val d = kids.fold(ByteArray(0)) { a, b -> a + b }
        return ByteBuffer.allocate(8 + d.size).put(key.toByteArray()).put(0).put(4).putShort((d.size / 4).toShort())
            .put(d).array()
    }

    private fun mp4(startMs: Long, durMs: Long): ByteArray {
        val n = (durMs / 1000).toInt().coerceAtLeast(1)
        val gpsu = DateTimeFormatter.ofPattern("yyMMddHHmmss.SSS").withZone(ZoneOffset.UTC)
        val samples = (0 until n).map { i ->
            val t0 = startMs + i * 1000L
            val gps = ByteBuffer.allocate(20 * 10)
            for (k in 0 until 10) {
                val kmh = world(t0 + k * 100L)
                gps.putInt(468_000_000).putInt(65_000_000).putInt(400_000)
                    .putInt((kmh / 3.6 * 1000).toInt()).putInt((kmh / 3.6 * 1000).toInt())
            }
            val strm = listOfNotNull(
                if (gpsTime) klv("GPSU", 'U', 16, gpsu.format(Instant.ofEpochMilli(t0)).toByteArray()) else null,
                klv("GPSF", 'L', 4, ints(3)),
                klv("SCAL", 'l', 4, ints(10_000_000, 10_000_000, 1000, 1000, 1000)),
                klv("GPS5", 'l', 20, gps.array()),
            ).toTypedArray()
            nest("DEVC", klv("DVNM", 'c', 1, "HERO12 Black".toByteArray()), nest("STRM", *strm))
        }
        val ftyp = box("ftyp", "mp41".toByteArray(), ints(0), "mp41".toByteArray())
        var off = ftyp.size + 8
        val offsets = samples.map { s -> off.also { off += s.size } }
        val mdat = box("mdat", *samples.toTypedArray())
        val stbl = box("stbl",
            box("stsd", ints(0, 1), box("gpmd", ByteArray(8))),
            box("stts", ints(0, 1, n, 1000)),
            box("stsc", ints(0, 1, 1, 1, 1)),
            box("stsz", ints(0, 0, n, *samples.map { it.size }.toIntArray())),
            box("stco", ints(0, n, *offsets.toIntArray())))
        val moov = box("moov",
            box("mvhd", ints(0, 0, 0, 1000, n * 1000), ByteArray(80)),
            box("trak", box("mdia", box("mdhd", ints(0, 0, 0, 1000, n * 1000, 0)), box("minf", stbl))))
        return ftyp + mdat + moov
    }
}
