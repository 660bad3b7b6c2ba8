/*
 * Unregisters the battery receiver when the Compose effect is disposed. runCatching swallows any
 * exception from unregistering, for example when the receiver was never registered.
 */
package com.example.pitbox

import android.content.Context

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

class ReceiverDisposer(
    private val scope: DisposableEffectScope,
    private val context: Context, private val receiver: BatteryReceiver,
) : DisposableEffectResult {
    override fun dispose() { runCatching { context.unregisterReceiver(receiver) } }
}
