/*
 * Starts a Bluetooth LE GATT connection whose callbacks go to the link's cb, returning the handle
 * before connecting finishes.
 */
package com.example.pitbox

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.content.Context

@SuppressLint("MissingPermission")
suspend fun connectGatt(device: BluetoothDevice, context: Context, link: Ctek.Link): BluetoothGatt {
    // Passing false for autoConnect requests a direct connection attempt.
    return device.connectGatt(context, false, link.cb, BluetoothDevice.TRANSPORT_LE)
}
