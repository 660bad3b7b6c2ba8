/*
 * Handles a broadcast carrying Bluetooth LE scan results: it takes the first result's device
 * address, logs it and asks CtekBg to read from that device soon, using the application context. A
 * missing, empty or unreadable result list ends the call without doing anything.
 */
package com.example.pitbox

import android.bluetooth.le.BluetoothLeScanner
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build

/**
 * Le système réveille l'appli quand il revoit l'adaptateur CTEK : on lance
 * une lecture de la charge en tâche de fond.
 */
class CtekScanReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        val mac = runCatching {
            results(intent)
        }.getOrNull()?.firstOrNull()?.device?.address ?: return
        RunLog.d("ctek", "Arrière-plan : CTEK à portée")
        CtekBg.readSoon(ctx.applicationContext, mac)
    }

    /**
     * On API 33 and later the typed overload is used. Older versions fall back to the deprecated
     * untyped call.
     */
    private fun results(intent: Intent): List<android.bluetooth.le.ScanResult>? =
        if (Build.VERSION.SDK_INT >= 33) {
            intent.getParcelableArrayListExtra(
                BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT,
                android.bluetooth.le.ScanResult::class.java
            )
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT)
        }
}
