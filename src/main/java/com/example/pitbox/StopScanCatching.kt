/*
 * Stops the callback's scan, wrapping any thrown exception in a failed Result.
 */
package com.example.pitbox

import android.bluetooth.le.BluetoothLeScanner

internal suspend fun stopScanCatching(scanner: BluetoothLeScanner, cb: ScanCollector): Result<Unit> = runCatching { scanner.stopScan(cb) }
