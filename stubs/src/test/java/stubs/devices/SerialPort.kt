package stubs.devices

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.os.ParcelUuid
import java.util.UUID
import org.robolectric.Shadows.shadowOf

/** The serial port profile's service id, which the classic Bluetooth stand-ins (Elm327, NmeaGps) offer. */
val SPP: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

/** Pairs a serial-port device [address] named [name] with the phone, its adapter on, as Android's settings do. */
internal fun bondSerial(address: String, name: String): BluetoothDevice {
    val adapter = BluetoothAdapter.getDefaultAdapter()
    shadowOf(adapter).setEnabled(true)
    val d = adapter.getRemoteDevice(address)
    shadowOf(d).setName(name)
    shadowOf(d).setUuids(arrayOf(ParcelUuid(SPP)))
    shadowOf(d).setBondState(BluetoothDevice.BOND_BONDED)
    shadowOf(adapter).setBondedDevices((adapter.bondedDevices.orEmpty() + d).toSet())
    return d
}
