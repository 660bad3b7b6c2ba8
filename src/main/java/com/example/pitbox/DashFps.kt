/*
 * Chooses the dashboard refresh interval from the phone's thermal status: start reads the current
 * status and registers a listener that keeps thermal up to date, and ms turns a status into a
 * delay.
 */
package com.example.pitbox

import android.content.Context
import android.os.PowerManager

/** Mise à jour plus lente quand le téléphone chauffe.
 *  Plafonnée à 20 Hz. */
object DashFps {
    @Volatile var thermal = 0
    const val HOT = 2
    const val FAST_MS = 50L   // 20 Hz

    /**
     * For example, a status of 2 or more gives 100 ms (10 Hz), and 1 gives 50 ms.
     */
    fun ms(t: Int): Long = if (t >= HOT) 100L else FAST_MS

    fun start(ctx: Context) {
        // Without a PowerManager, thermal stays 0, so ms keeps the fast rate.
        val pm = ctx.getSystemService(PowerManager::class.java) ?: return
        thermal = pm.currentThermalStatus
        pm.addThermalStatusListener { s ->
            if ((s >= HOT) != (thermal >= HOT))
                // Logs only when the status crosses HOT, compared against the value stored before
                // the next line replaces it.
                RunLog.i("dashboard", if (s >= HOT) "Téléphone chaud : Dashboard à 10 images par seconde"
                                      else "Téléphone refroidi : Dashboard à 20 images par seconde")
            thermal = s
        }
    }
}
