package stubs.devices

import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID

/**
 * A CTEK battery charger (its Bluetooth battery sensor) as BLE peripheral. The real protocol is not in the app's code
 * and is guessed from what the app does: one service with a notifying characteristic and a writable one; the app
 * subscribes, writes the code printed on the CTEK, and the charger then notifies its measure as pairs of
 * little-endian 32-bit floats (battery voltage in V, temperature in °C). A wrong code gets no measure.
 * The UUIDs are this stand-in's own.
 */
class CtekCharger(address: String, private val code: String, name: String = "CTEK") : GattPeripheral(address, name) {
    /** The charger's present measure. */
    @Volatile var volts = 12.6f
    @Volatile var celsius = 18f

    override fun services() = listOf(service(SERVICE, characteristic(MEASURE, PROPERTY_NOTIFY), characteristic(CODE, PROPERTY_WRITE)))

    override fun onWrite(c: BluetoothGattCharacteristic, value: ByteArray) {
        if (c.uuid != CODE || String(value, Charsets.US_ASCII) != code) return
        val b = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putFloat(volts).putFloat(celsius).array()
        later { notify(MEASURE, b) }
    }

    companion object {
        val SERVICE: UUID = UUID.fromString("c7e70001-0000-4000-8000-00805f9b34fb")
        val MEASURE: UUID = UUID.fromString("c7e70002-0000-4000-8000-00805f9b34fb")
        val CODE: UUID = UUID.fromString("c7e70003-0000-4000-8000-00805f9b34fb")
    }
}
