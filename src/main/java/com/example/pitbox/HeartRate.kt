package com.example.pitbox

import android.annotation.SuppressLint
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Build
import android.os.ParcelUuid
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import java.time.LocalDate
import java.util.UUID
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Ceinture cardio Bluetooth (service standard 0x180D) : les mesures de la
 * session sont gardées en local.
 */
object HeartRate {
    /**
     * Standard Heart Rate service 0x180D, measurement 0x2A37 and descriptor 0x2902, written on the
     * Bluetooth base UUID.
     */
    val SERVICE = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb")
    val MEASURE = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb")
    private val CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

    val bpm = mutableIntStateOf(0)
    /** "", "scanning", "connecting", "connected", "error" */
    val state = mutableStateOf("")
    /** Ceintures trouvées pendant un scan (adresse, nom). */
    val found = mutableStateListOf<Pair<String, String>>()

    private var gatt: BluetoothGatt? = null
    private var sum = 0L
    private var n = 0
    private var max = 0

    /** Décodage d'une mesure 0x2A37 en bpm. */
    fun parse(v: ByteArray): Int? = HrParse.bpm(v)

    @SuppressLint("MissingPermission")
    fun scan(ctx: Context) {
        val scanner = ctx.getSystemService(BluetoothManager::class.java)?.adapter?.bluetoothLeScanner
        if (scanner == null) { state.value = "error"; return }
        // Each scan starts with an empty list.
        found.clear()
        state.value = "scanning"
        try {
            scanner.startScan(
                listOf(ScanFilter.Builder().setServiceUuid(ParcelUuid(SERVICE)).build()),
                ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(),
                scanCb
            )
            // The scan stops after 10 s. The state is reset only if it is still "scanning", so a
            // connect started in the meantime keeps its state.
            PitBoxApp.scope.launch {
                delay(10_000)
                try { scanner.stopScan(scanCb) } catch (_: Exception) {}
                if (state.value == "scanning") state.value = ""
            }
        } catch (_: SecurityException) { state.value = "error" }
    }

    @SuppressLint("MissingPermission")
    fun connect(ctx: Context, address: String) {
        val adapter = ctx.getSystemService(BluetoothManager::class.java)?.adapter ?: return
        val dev = adapter.getRemoteDevice(address) ?: return
        state.value = "connecting"
        // Totals start over with each connection, so the average covers only this belt session.
        sum = 0L; n = 0; max = 0; bpm.intValue = 0
        // autoConnect is true, so the link comes back by itself when the belt is in range again.
        gatt = dev.connectGatt(ctx.applicationContext, true, object : BluetoothGattCallback() {
            override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
                when (newState) {
                    BluetoothProfile.STATE_CONNECTED -> g.discoverServices()
                    // autoConnect : la ceinture revient toute seule.
                    BluetoothProfile.STATE_DISCONNECTED -> if (state.value != "") state.value = "connecting"
                }
            }
            override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
                HwServices.noteGatt("hr", g.services)
                val ch = g.getService(SERVICE)?.getCharacteristic(MEASURE)
                    ?: run { state.value = "error"; return }
                // Notifications need both the local switch and the write to the 0x2902 descriptor.
                // Without that descriptor, the state stays "connecting".
                g.setCharacteristicNotification(ch, true)
                val d = ch.getDescriptor(CCC) ?: return
                // API 33 takes the value in writeDescriptor. Older versions set it on the
                // descriptor first.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    g.writeDescriptor(d, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                else { @Suppress("DEPRECATION") run { d.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE; g.writeDescriptor(d) } }
                state.value = "connected"
                RunLog.i("cardio", "Ceinture cardio connectée")
                // Reading the name can throw without permission. In that case nothing is stored.
                runCatching { g.device.name }.getOrNull()?.let {
                    Prefs.sp.edit().putString("hr_dev_name", it).apply()
                }
            }
            // Both callbacks are kept: the one with the value is used from API 33, the deprecated
            // one before that.
            override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray) = onValue(value)
            @Deprecated("Android 12 et avant") override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic) {
                c.value?.let { onValue(it) }
            }
        })
        Prefs.hrAddress = address
    }

    private fun onValue(v: ByteArray) {
        val b = parse(v) ?: return
        // Zero or unreadable readings are dropped, so they never lower the average or the maximum.
        if (b <= 0) return
        bpm.intValue = b
        // Readings of 120, 140 and 161 give a sum of 421, n = 3 and a maximum of 161.
        sum += b; n++; max = maxOf(max, b)
        Diag.hr.add(System.currentTimeMillis())
        HrTrace.add(PitBoxApp.instance, System.currentTimeMillis(), b)
    }

    @SuppressLint("MissingPermission")
    fun disconnect() {
        // Cleared first so the DISCONNECTED callback does not set it back to "connecting".
        state.value = ""
        try { gatt?.disconnect(); gatt?.close() } catch (_: Exception) {}
        gatt = null
        // Nothing is stored without readings, which also avoids dividing by zero.
        if (n > 0) {
            val today = LocalDate.now().toString()
            // Attached to the last session of today's day, unless that session already has a trace
            // file.
            Repo.data.days.firstOrNull { it.date == today }?.let { day ->
                Repo.sessionsOf(day.id).lastOrNull()?.let { s ->
                    if (!HrTrace.file(PitBoxApp.instance, s.id).exists())
                    // Integer division: 421 / 3 gives 140.
                    HrStore.put(PitBoxApp.instance, s.id, max, (sum / n).toInt())
                }
            }
            RunLog.i("cardio", "Cardio : mesures de la session rangées (privées)")
        }
    }

    private val scanCb = object : ScanCallback() {
        @SuppressLint("MissingPermission")
        override fun onScanResult(type: Int, r: ScanResult) {
            val addr = r.device.address
            // Kept once per address. The name falls back from the advertised name to the device
            // name, then to the address.
            if (found.none { it.first == addr })
                found.add(addr to (r.scanRecord?.deviceName ?: r.device.name ?: addr))
        }
        override fun onScanFailed(errorCode: Int) { state.value = "error"; RunLog.w("cardio", "Recherche Bluetooth impossible ($errorCode)") }
    }
}
