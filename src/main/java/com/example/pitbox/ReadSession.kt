/*
 * Resolves the MAC address to a Bluetooth device and returns what Ctek.session reports for that
 * car.
 */
package com.example.pitbox

import android.bluetooth.BluetoothAdapter
import android.content.Context

internal suspend fun readSession(ctx: Context, adapter: BluetoothAdapter, mac: String, car: Car): Boolean {
    val d = adapter.getRemoteDevice(mac)
    return Ctek.session(ctx, d, car)
}
