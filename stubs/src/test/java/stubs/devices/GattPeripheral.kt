package stubs.devices

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import java.util.UUID
import org.robolectric.Shadows.shadowOf

/**
 * What every BLE device stand-in shares: a peripheral seen through Robolectric's ShadowBluetoothDevice and
 * ShadowBluetoothGatt. When the app calls connectGatt, the peripheral offers its services, lets the app subscribe
 * (0x2902), hears the app's writes ([onWrite]) and answers by notifications ([notify]); it connects on its own
 * thread, as the Bluetooth stack calls back on a binder thread. [advertise] puts an advertisement on the air for the
 * app's running scans (and for those started later).
 */
abstract class GattPeripheral(val address: String, val name: String) {
    protected abstract fun services(): List<BluetoothGattService>
    /** A write of the app on [c]; the value is in [value]. */
    protected open fun onWrite(c: BluetoothGattCharacteristic, value: ByteArray) {}
    /** The app subscribed to [c]. */
    protected open fun onSubscribed(c: BluetoothGattCharacteristic) {}

    @Volatile var gatt: BluetoothGatt? = null; private set
    @Volatile private var app: BluetoothGattCallback? = null
    private val subscribed = HashSet<UUID>()

    val device: BluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)

    /** Puts the peripheral in range: the app may now connect to it. */
    fun install(): GattPeripheral {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        shadowOf(device).setName(name)
        shadowOf(device).setGattConnectionInterceptor { g -> accept(g) }
        return this
    }

    private fun accept(g: BluetoothGatt) {
        val sg = shadowOf(g)
        val appCb = sg.gattCallback
        app = appCb
        gatt = g
        synchronized(subscribed) { subscribed.clear() }
        for (s in services()) {
            sg.addDiscoverableService(s)
            s.characteristics.forEach { sg.allowCharacteristicNotification(it) }
        }
        sg.gattCallback = object : BluetoothGattCallback() {
            override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) = appCb.onConnectionStateChange(g, status, newState)
            override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) = appCb.onMtuChanged(g, mtu, status)
            override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = appCb.onServicesDiscovered(g, status)
            override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
                val on = d.value?.contentEquals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE) == false
                if (on) synchronized(subscribed) { subscribed.add(d.characteristic.uuid) }
                appCb.onDescriptorWrite(g, d, status)
                if (on) onSubscribed(d.characteristic)
            }
            override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
                val v = c.value ?: ByteArray(0)
                appCb.onCharacteristicWrite(g, c, status)
                onWrite(c, v)
            }
        }
        Thread({ g.connect() }, "ble-$name").start()
    }

    /** Sends [value] on [uuid] to the app, if it subscribed to it. */
    fun notify(uuid: UUID, value: ByteArray): Boolean {
        val g = gatt ?: return false
        if (synchronized(subscribed) { uuid !in subscribed }) return false
        val c = g.services.flatMap { it.characteristics }.first { it.uuid == uuid }
        @Suppress("DEPRECATION") c.value = value
        app?.onCharacteristicChanged(g, c, value)
        return true
    }

    fun subscribed(uuid: UUID) = synchronized(subscribed) { uuid in subscribed }

    private val radio = java.util.concurrent.Executors.newSingleThreadExecutor { Thread(it, "ble-$name-tx").apply { isDaemon = true } }
    /** Runs [block] on the peripheral's own thread, after what it was already sending. */
    protected fun later(block: () -> Unit) { radio.execute(block) }

    /** One advertisement with these AD structures (type to data), heard by the running scans whose filters match. */
    fun advertise(vararg ad: Pair<Int, ByteArray>) {
        val bytes = ad.flatMap { (type, d) -> listOf((d.size + 1).toByte(), type.toByte()) + d.toList() }.toByteArray()
        val m = ScanRecord::class.java.getDeclaredMethod("parseFromBytes", ByteArray::class.java).apply { isAccessible = true }
        @Suppress("DEPRECATION")
        val r = ScanResult(device, m.invoke(null, bytes) as ScanRecord, -60, System.nanoTime())
        val scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner)
        scanner.addScanResult(r)
        for (p in scanner.activeScans) {
            val cb = p.scanCallback() ?: continue
            if (p.scanFilters().isNullOrEmpty() || p.scanFilters().any { it.matches(r) })
                cb.onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, r)
        }
    }

    /** The link drops (out of range). */
    fun drop() {
        val g = gatt ?: return
        app?.onConnectionStateChange(g, 0, BluetoothProfile.STATE_DISCONNECTED)
    }

    companion object {
        val CCC: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

        /** A characteristic with the given properties, and a 0x2902 descriptor when it notifies or indicates. */
        fun characteristic(uuid: UUID, props: Int): BluetoothGattCharacteristic {
            val perm = BluetoothGattCharacteristic.PERMISSION_READ or BluetoothGattCharacteristic.PERMISSION_WRITE
            return BluetoothGattCharacteristic(uuid, props, perm).apply {
                if (props and (BluetoothGattCharacteristic.PROPERTY_NOTIFY or BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0)
                    addDescriptor(BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE or BluetoothGattDescriptor.PERMISSION_READ))
            }
        }

        fun service(uuid: UUID, vararg cs: BluetoothGattCharacteristic) =
            BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply { cs.forEach { addCharacteristic(it) } }
    }
}
