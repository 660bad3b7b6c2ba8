/*
 * Completes the shared deferred with the user's USB permission answer; a missing granted extra
 * counts as refused, and only the first completion takes effect.
 */
package com.example.pitbox

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbManager
import kotlinx.coroutines.CompletableDeferred

/** Réponse de la permission USB. */
private class UsbAllowedReceiver(private val deferred: CompletableDeferred<Boolean>) : BroadcastReceiver() {
    override fun onReceive(c: Context, i: Intent) {
        deferred.complete(i.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
    }
}
