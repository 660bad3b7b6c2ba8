/*
 * Collects into found the addresses of scanned devices named CTEK or SBA, or containing battery
 * sense, ignoring case and skipping addresses in others.
 */
package com.example.pitbox

import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult

class ScanCollector(private val others: Set<String>, private val found: LinkedHashSet<String>) : ScanCallback() {
    override fun onScanResult(type: Int, r: ScanResult) {
        // Results without any name are skipped.
        val name = r.scanRecord?.deviceName ?: r.device.name ?: return
        if ((name.equals("CTEK", true) || name.equals("SBA", true) || name.contains("battery sense", true)) && r.device.address !in others) found.add(r.device.address)
    }
}
