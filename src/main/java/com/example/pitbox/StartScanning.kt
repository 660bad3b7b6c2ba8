/*
 * Starts an unfiltered low-latency BLE scan that delivers results to the given ScanCollector.
 */
package com.example.pitbox

import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanSettings

internal suspend fun startScanning(scanner: BluetoothLeScanner, cb: ScanCollector) {
    scanner.startScan(null, ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), cb)
}
