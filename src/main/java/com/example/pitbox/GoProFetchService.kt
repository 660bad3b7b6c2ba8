package com.example.pitbox

import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.IBinder
import androidx.core.app.ServiceCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Copie les vidéos de la GoPro sur un service de premier plan : elle continue
 * donc quand l'écran s'éteint, mais l'utilisateur voit la progression dans la
 * barre de notification. Affiche ensuite une notification de fin.
 */
class GoProFetchService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    // Android arrête le service à sa limite de temps : on retire la
    // notification de premier plan et on s'arrête.
    override fun onTimeout(startId: Int, fgsType: Int) {
        RunLog.w("gopro", "Récupération GoPro : limite de temps d'Android atteinte, service arrêté")
        runCatching { stopForeground(STOP_FOREGROUND_REMOVE) }
        stopSelf()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val sessionId = intent?.getStringExtra("session") ?: run { stopSelf(); return START_NOT_STICKY }
        val full = intent.getBooleanExtra("full", false)
        // Libellés traduits selon la langue de l'appli.
        val t = AppLocale.wrap(this)
        fun txt(id: Int, vararg a: Any) = if (a.isEmpty()) t.getString(id) else t.getString(id, *a)
        val title = txt(if (full) R.string.gpf_title_full else R.string.gpf_title)
        // Premier plan avec le type dataSync.
        try {
            val note = GoProFetch.notification(this, title, txt(R.string.gpf_start), 0, ongoing = true,
                retry = null)
            // GoProFetch.ID is shared with the progress updates and the cancel below, so they all
            // replace this one notification.
            ServiceCompat.startForeground(this, GoProFetch.ID, note,
                android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } catch (e: Exception) {
            // Sans premier plan, la copie est tout de même lancée.
            RunLog.w("gopro", "Service de copie impossible : ${e.javaClass.simpleName}")
            // The copy runs without a progress notification.
            PitBoxApp.scope.launch(Dispatchers.Main) { GoProMedia.fetchAndSave(applicationContext, sessionId, full) }
            stopSelf()
            return START_NOT_STICKY
        }
        // The foreground call comes before this check because a service started with
        // startForegroundService must call startForeground promptly. When a copy is already
        // running, this start only returns, and the running job keeps updating notification GoProFetch.ID.
        if (GoProMedia.busy) return START_NOT_STICKY

        val app = applicationContext
        PitBoxApp.scope.launch(Dispatchers.Main) {
            // Met à jour la notification de progression chaque seconde.
            val follow = launch {
                while (isActive) {
                    // Progress is a 0..1 fraction: 0.437 gives 43, and out-of-range values are
                    // clamped to 0..100.
                    val pct = (GoProMedia.progress.value * 100f).toInt().coerceIn(0, 100)
                    val ttl = txt(if (GoProMedia.lastFull) R.string.gpf_title_full else R.string.gpf_title)
                    val line = txt(if (GoProMedia.state.value == "copy" || GoProMedia.state.value == "join")
                        R.string.gpf_pct else R.string.gpf_start, pct)
                    GoProFetch.show(app, GoProFetch.notification(app, ttl, line, pct, ongoing = true,
                        retry = null))
                    delay(1000)
                }
            }
            val ok = GoProMedia.fetchAndSave(app, sessionId, full)
            // Vidéos des autres GoPro, seulement après une copie réussie hors mode complet.
            if (ok && !full) {
                // A failure here is only logged and leaves ok unchanged.
                try { GoProMulti.fetchExtras(app, sessionId) } catch (ce: Throwable) {
                    RunLog.w("gopro", "Vidéos des autres GoPro : ${ce.javaClass.simpleName}") }
            }
            // Stop the progress loop before the final notice, so a late tick cannot overwrite the
            // done or failure message.
            follow.cancel()
            stopForeground(STOP_FOREGROUND_REMOVE)
            if (ok) {
                val ttl = txt(if (GoProMedia.lastFull) R.string.gpf_title_full else R.string.gpf_title)
                GoProFetch.show(app, GoProFetch.notification(app, ttl, txt(R.string.gpf_done), null,
                    ongoing = false, retry = null))
            } else {
                if (GoProMedia.pausedForLive) {
                    // Queued again so GoProFetch.next can resume it later.
                    GoProFetch.enqueue(sessionId, full, "copie arrêtée pour l'aperçu en direct")
                    GoProFetch.show(app, GoProFetch.notification(app, txt(R.string.gpf_paused),
                        txt(R.string.gpf_paused_text), null, ongoing = false, retry = null))
                } else {
                    // Seul un état d'erreur affiche la notification d'échec avec
                    // l'action de nouvel essai ; sinon la notification est retirée.
                    val isError = GoProMedia.state.value.startsWith("error")
                    if (isError) {
                        // Request code 17 with FLAG_UPDATE_CURRENT reuses one retry intent,
                        // replacing its extras with this session and mode.
                        val retry = PendingIntent.getForegroundService(app, 17,
                            Intent(app, GoProFetchService::class.java)
                                .putExtra("session", sessionId).putExtra("full", full),
                            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                        GoProFetch.show(app, GoProFetch.notification(app, txt(R.string.gpf_fail),
                            txt(R.string.gpf_fail_text), null, ongoing = false, retry = retry))
                    } else {
                        runCatching { app.getSystemService(NotificationManager::class.java)?.cancel(GoProFetch.ID) }
                    }
                }
            }
            // The job runs on the app scope, so it continues after stopSelf to chain the next
            // session.
            stopSelf()
            // Enchaîne la prochaine session déjà en file.
            delay(1500); GoProFetch.next(app)
        }
        // Ne pas redémarrer seul si le système tue le service.
        return START_NOT_STICKY
    }
}
