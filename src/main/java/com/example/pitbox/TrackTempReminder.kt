/*
 * Posts a reminder notification to take the track temperature for a session day, and posts nothing
 * when the preference is off, no day is found, or a reading was logged less than an hour ago.
 * Tapping it opens MainActivity with extras that ask for the temperature entry on that day.
 */
package com.example.pitbox

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import java.time.LocalDate

/** « Prendre la température de la piste » : notification de rappel pour la journée. */
object TrackTempReminder {

    /** Rien si le rappel est désactivé, si aucune journée n'est trouvée ou si une mesure
     *  date de moins d'une heure. */
    fun notify(ctx: Context, dayId: String) {
        if (!Prefs.trackTempRemind) return
        // When dayId matches nothing, falls back to the first day whose date string equals today's
        // ISO date.
        val day = (Repo.day(dayId) ?: Repo.data.days.firstOrNull { it.date == LocalDate.now().toString() })
            ?: return
        // An hour is 3,600,000 ms, so a reading at 14:30 blocks a reminder at 15:15 but not one at
        // 15:31.
        if (day.trackTemps.any { System.currentTimeMillis() - it.atMs < 60 * 60_000 }) return
        val s = AppLocale.wrap(ctx)
        // Request code 10 with FLAG_UPDATE_CURRENT keeps one PendingIntent, so each call replaces
        // the extras of the previous one.
        val open = PendingIntent.getActivity(ctx, 10,
            Intent(ctx, MainActivity::class.java)
                .putExtra("widget_action", "temp").putExtra("widget_day", day.id)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val n = NotificationCompat.Builder(ctx, "timer")
            .setSmallIcon(R.drawable.ic_stat_pitbox)
            .setContentTitle(s.getString(R.string.tt_notif_title))
            .setContentText(s.getString(R.string.tt_tips))
            .setStyle(NotificationCompat.BigTextStyle().bigText(s.getString(R.string.tt_tips)))
            .setAutoCancel(true).setContentIntent(open).build()
        try {
            // The fixed id 1200 makes a new reminder replace one still shown instead of stacking.
            ctx.getSystemService(NotificationManager::class.java)?.notify(1200, n)
            RunLog.i("piste", "Rappel : prendre la température de la piste")
        } catch (_: SecurityException) {
            // A denied notification permission is only logged, not rethrown.
            RunLog.w("piste", "Rappel de température de piste refusé (autorisation des notifications)")
        }
    }
}
