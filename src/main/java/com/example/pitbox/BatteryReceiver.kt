/*
 * Copies the battery level and plugged-in flag from each battery broadcast into two Compose states
 * owned by the caller.
 */
package com.example.pitbox

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.BatteryManager

import androidx.compose.runtime.MutableState

// Akkustand in Prozent und Ladezustand aus dem Batterie-Broadcast übernehmen.
class BatteryReceiver(
    private val pct: MutableState<Int?>,
    private val plugged: MutableState<Boolean>,
) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100)
        // The level is scaled to a percentage, with the scale floored at 1 to avoid dividing by
        // zero. For example, level 45 of scale 50 gives 90. A missing level (-1) gives null.
        pct.value = if (level >= 0) level * 100 / scale.coerceAtLeast(1) else null
        plugged.value = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0
    }
}
