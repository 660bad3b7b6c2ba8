package stubs.devices

/**
 * A Ruuvi tag: it never connects, it only advertises its measures as manufacturer data of Ruuvi Innovations
 * (company 0x0499) in Data Format 5 (RAWv2): temperature, humidity, pressure, acceleration, battery, sequence, MAC.
 */
class RuuviTag(address: String) : GattPeripheral(address, "Ruuvi ${address.takeLast(5).replace(":", "")}") {
    private var seq = 0

    override fun services() = emptyList<android.bluetooth.BluetoothGattService>()

    /** One advertisement with these measures. */
    fun broadcast(tempC: Double, humidity: Double, pressureHpa: Double = 1013.25, batteryMv: Int = 2900) {
        fun u16(v: Int) = listOf((v shr 8).toByte(), v.toByte())
        val d = ArrayList<Byte>()
        d += 0x99.toByte(); d += 0x04            // company id, little-endian
        d += 5
        d += u16(Math.round(tempC / 0.005).toInt())
        d += u16(Math.round(humidity / 0.0025).toInt())
        d += u16(Math.round(pressureHpa * 100 - 50000).toInt())
        d += u16(0) + u16(0) + u16(1000)           // acceleration x, y, z (mG)
        d += u16(((batteryMv - 1600) shl 5) or 0x0F)
        d += 0
        d += u16(seq++ and 0xFFFF)
        d += address.split(':').map { it.toInt(16).toByte() }
        advertise(0x01 to byteArrayOf(0x06), 0xFF to d.toByteArray())
    }
}
