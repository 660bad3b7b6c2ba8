package com.example.pitbox

import android.app.NotificationManager
import android.content.Context

import androidx.core.app.NotificationCompat

/**
 * Contrôle du solde Claude : l'app le suit elle-même à partir du montant
 * chargé et de ce qu'elle a dépensé.
 */
object ClaudeBudget {

    /** Seuils d'alerte : reste ≤ 50 %, ≤ 20 %, ≤ 10 %. Bit par seuil, pour ne
     *  pas notifier deux fois du même. */
    private val LEVELS = listOf(0.50 to 1, 0.20 to 2, 0.10 to 4)

    /** Crédit restant, en USD. */
    fun left(): Double = Prefs.claudeLoaded - Prefs.claudeSpent

    /** Paliers d'alerte à déclencher pour ce solde. */
    fun alertsDue(loaded: Double, spent: Double, shown: Int): List<Int> {
        // Without loaded credit the ratio would divide by zero, so no alert is raised.
        if (loaded <= 0.0) return emptyList()
        // Example: loaded 10, spent 8.5 gives a ratio of 0.15, so levels 0.50 and 0.20 are due
        // unless bits 1 and 2 are already set.
        val ratio = (loaded - spent) / loaded
        return LEVELS.filter { (level, bit) -> ratio <= level && shown and bit == 0 }
            .map { it.second }
    }

    /** Enregistre une dépense et déclenche l'alerte si un seuil a été franchi. */
    fun add(ctx: Context, usd: Double) {
        Prefs.claudeSpent += usd
        Prefs.claudeDaySpent += usd
        val due = alertsDue(Prefs.claudeLoaded, Prefs.claudeSpent, Prefs.claudeAlerts)
        if (due.isEmpty()) return
        // Bits are saved before notifying, so a refused notification still counts as shown and is
        // not retried.
        Prefs.claudeAlerts = due.fold(Prefs.claudeAlerts) { acc, bit -> acc or bit }

        val t = AppLocale.wrap(ctx)
        // Clamped at 0 when spending exceeds the loaded amount.
        val pct = (left() / Prefs.claudeLoaded * 100).toInt().coerceAtLeast(0)
        val notification = NotificationCompat.Builder(ctx, "sync")
            .setSmallIcon(R.drawable.ic_stat_pitbox)
            .setContentTitle(t.getString(R.string.cl_alert_title, pct))
            .setContentText(t.getString(R.string.cl_alert_text, "%.2f".format(left())))
            .setAutoCancel(true)
            .build()
        try {
            ctx.getSystemService(NotificationManager::class.java)
                ?.notify(1300, notification)
        } catch (_: SecurityException) { /* notifications refusées */ }
        RunLog.w("claude", "Crédit Claude : il reste $pct %")
    }
}
