package com.example.pitbox

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import androidx.core.app.NotificationCompat
import androidx.work.ForegroundInfo

/**
 * Notifications.
 *
 * · SILENCIEUSES pour la sync.
 * · Canal DISTINCT pour la FIN de session d'entraînement, avec vibration
 *   d'alarme (longues secousses).
 * · La notif de fin ouvre l'app et lui transmet l'id de session.
 */
object Notifier {

    const val CH_SYNC = "sync"
    const val CH_TIMER = "timer"
    const val EXTRA_PADDOCK = "paddock_session"
    /**
     * Distinct ids so the sync and timer notifications never replace each other.
     */
    private const val ID_SYNC = 1001
    private const val ID_TIMER = 1002

    fun createChannels(ctx: Context) {
        // Langue de l'app pour les libellés de canal.
    val loc = AppLocale.wrap(ctx)
    val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
        nm.createNotificationChannel(
            NotificationChannel(CH_SYNC, loc.getString(R.string.notif_channel_sync), NotificationManager.IMPORTANCE_LOW)
        )
        // Android keeps an existing channel's importance and vibration, so changing them here
        // needs a new channel id.
        nm.createNotificationChannel(
            NotificationChannel(CH_TIMER, loc.getString(R.string.notif_channel_timer), NotificationManager.IMPORTANCE_HIGH).apply {
                enableVibration(true)
                // Starts at once, then alternates on and off in ms: 600 on, 300 off, 600 on, 300
                // off, 900 on, 2.7 s in all.
                vibrationPattern = longArrayOf(0, 600, 300, 600, 300, 900) // secousses fortes
            }
        )
    }

    /** Fin de session chronométrée : notif + ouvre l'app sur la session. */
    fun timerDone(ctx: Context, sessionId: String) {
        val loc = AppLocale.wrap(ctx)
        // SINGLE_TOP with CLEAR_TOP reuses a running MainActivity instead of stacking a second
        // one.
        val intent = Intent(ctx, MainActivity::class.java)
            .putExtra(EXTRA_PADDOCK, sessionId)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // With the fixed request code and FLAG_UPDATE_CURRENT, each new end of session replaces
        // the extras of the pending tap intent.
        val tap = PendingIntent.getActivity(
            ctx, 8, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notif = NotificationCompat.Builder(ctx, CH_TIMER)
            .setSmallIcon(R.drawable.ic_stat_pitbox)
            .setContentTitle(loc.getString(R.string.notif_timer_title))
            .setContentText(loc.getString(R.string.notif_timer_text))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setAutoCancel(true)
            .setContentIntent(tap)
            .build()
        try { ctx.getSystemService(NotificationManager::class.java)?.notify(ID_TIMER, notif) }
        catch (_: SecurityException) { RunLog.w("paddock", "Notification de fin de session refusée (autorisation)") }
    }

    fun syncForeground(ctx: Context): ForegroundInfo {
        val loc = AppLocale.wrap(ctx)
        val notif = NotificationCompat.Builder(ctx, CH_SYNC)
            .setSmallIcon(R.drawable.ic_stat_pitbox)
            .setContentTitle(loc.getString(R.string.app_name))
            .setContentText(loc.getString(R.string.notif_sync_running))
            .setOngoing(true)
            .setSilent(true)
            .build()
        return ForegroundInfo(ID_SYNC, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
    }

}
