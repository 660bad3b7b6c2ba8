package stubs.devices

import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY
import java.util.UUID

/**
 * A heart-rate chest belt: the standard BLE Heart Rate service (0x180D) whose Heart Rate Measurement (0x2A37) notifies
 * a flags byte then the rate (8-bit, or 16-bit little-endian when flag bit 0 is set). It advertises that service.
 */
class HeartRateBelt(address: String, name: String = "HRM-Pro") : GattPeripheral(address, name) {
    override fun services() = listOf(service(SERVICE, characteristic(MEASURE, PROPERTY_NOTIFY)))

    /** Advertises the belt's name and its Heart Rate service. */
    fun advertise() = advertise(0x01 to byteArrayOf(0x06), 0x03 to byteArrayOf(0x0D, 0x18), 0x09 to name.toByteArray())

    /** One measure; false while the app has not subscribed. */
    fun beat(bpm: Int): Boolean =
        notify(MEASURE, if (bpm < 256) byteArrayOf(0, bpm.toByte()) else byteArrayOf(1, (bpm and 0xFF).toByte(), (bpm shr 8).toByte()))

    companion object {
        val SERVICE: UUID = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb")
        val MEASURE: UUID = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb")
    }
}
