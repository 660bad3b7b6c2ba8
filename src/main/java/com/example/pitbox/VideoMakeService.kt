package com.example.pitbox

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

/**
 * Premier plan pour la FABRICATION de vidéo. La génération peut durer et
 * l'appli peut passer en arrière-plan : sans notification persistante,
 * Android peut couper le traitement.
 *
 * Ce service ne fait QUE poster une notification "fabrication en cours" qui
 * empêche le système de tuer le processus ; il n'exécute aucun traitement
 * vidéo lui-même.
 */
class VideoMakeService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val tc = AppLocale.wrap(this)
        // The tap reopens MainActivity, reusing it if already on top, and rewrites any earlier
        // intent with request code 16.
        val tap = PendingIntent.getActivity(this, 16,
            Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val n = NotificationCompat.Builder(this, "sync")
            .setSmallIcon(R.drawable.ic_stat_pitbox)
            .setContentTitle(tc.getString(R.string.l363_making))
            .setProgress(0, 0, true)
            .setSilent(true).setOngoing(true).setContentIntent(tap).build()
        try {
            // Type 0 below SDK 29, data sync from 29, media processing from 35.
            ServiceCompat.startForeground(this, NOTIF_ID, n, type(Build.VERSION.SDK_INT))
            // Set only after startForeground succeeds, so a refused start leaves start() free to
            // try again.
            running = true
            RunLog.i("video", "Fabrication protégée par une notification (l'appli peut passer en arrière-plan)")
            // stop() may have been called before this start was delivered.
            if (!wanted) stopSelf()
        } catch (e: Exception) {
            // Le démarrage au premier plan peut être refusé. Ne jamais planter
            // pour autant : simplement pas de notification.
            RunLog.w("video", "Notification de fabrication impossible : ${e.javaClass.simpleName}")
            stopSelf()
        }
        // If the process is killed, the system does not recreate the service; the next fabrication
        // starts it again.
        return START_NOT_STICKY
    }

    override fun onTimeout(startId: Int, fgsType: Int) {
        // Android signale que le temps accordé à ce type de service est écoulé :
        // on s'arrête proprement.
        RunLog.w("video", "Fabrication : limite de temps d'Android atteinte")
        stopSelf()
    }

    /**
     * Clearing the flag here covers every stop path: stop(), stopSelf() after a refusal and the
     * time limit.
     */
    override fun onDestroy() { running = false; super.onDestroy() }

    companion object {
        private const val NOTIF_ID = 1600
        @Volatile var running = false
        @Volatile private var wanted = false

        fun start(ctx: Context) {
            wanted = true
            if (running) return
            try {
                ContextCompat.startForegroundService(ctx, Intent(ctx, VideoMakeService::class.java))
            } catch (e: Throwable) {
                RunLog.w("video", "Notification de fabrication impossible : ${e.javaClass.simpleName}")
            }
        }

        fun stop(ctx: Context) {
            // No-op when no notification was ever shown; a start still pending stops itself.
            wanted = false
            if (!running) return
            try { ctx.stopService(Intent(ctx, VideoMakeService::class.java)) } catch (_: Throwable) {}
        }

        fun type(sdk: Int): Int = when {
            sdk >= 35 -> android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROCESSING // 35 = VANILLA_ICE_CREAM (Android 15)
            sdk >= 29 -> android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
            else -> 0
        }
    }
}
