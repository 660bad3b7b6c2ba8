/*
 * Runs a foreground dataSync service for one video sync: an optional pass to the online add-on,
 * then a NAS pass, both through VideoNas. onStartCommand posts the notification first, then claims
 * the shared started flag so only one pass runs at a time. A follower coroutine reads VideoNas
 * counters to refresh the notification. The service stops itself once both passes finish.
 */
package com.example.pitbox

import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import androidx.core.app.ServiceCompat
import ch.quavivia.nassync.net.NasException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Service de premier plan (type dataSync) pour la synchro des vidéos : passe vers le
 * complément en ligne s'il est configuré, puis passe NAS. La notification indique le sens du
 * transfert (envoi / réception). Toutes les chaînes sont résolues dans la langue
 * applicative choisie (AppLocale).
 */
class VideoSyncService : Service() {

    override fun onBind(intent: android.content.Intent?): IBinder? = null

    /**
     * Holds the coroutine launched on the app-wide scope so onTimeout can cancel it.
     */
    private var job: Job? = null

    /**
     * When Android reaches the time limit for this foreground type, the work is cancelled and the
     * flag released so a later start can run again.
     */
    override fun onTimeout(startId: Int, fgsType: Int) {
        RunLog.w("videos", "Synchro des vidéos : limite de temps d'Android atteinte, service arrêté")
        job?.cancel()
        runCatching { stopForeground(STOP_FOREGROUND_REMOVE) }
        started.set(false)
        stopSelf()
    }

    companion object {
        const val NOTIF = 1700
        /**
         * Lives in the companion object, so it is shared by every instance and is the single guard
         * against overlapping passes.
         */
        private val started = AtomicBoolean(false)
    }

    override fun onDestroy() {
        started.set(false)
        runCatching {
            getSystemService(NotificationManager::class.java)?.cancel(NOTIF)
        }
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A context wrapped in the chosen app language; all notification strings come from it.
        val t = AppLocale.wrap(this)
        try {
            // A started foreground service must call startForeground promptly; if that throws, the
            // service quits without doing any work.
            ServiceCompat.startForeground(this, NOTIF,
                GoProFetch.notification(this, t.getString(R.string.l286_vs_title),
                    t.getString(R.string.vs_notif_start), 0, ongoing = true, retry = null),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } catch (e: Exception) {
            stopSelf(); return START_NOT_STICKY
        }
        // Déjà une passe en cours ailleurs : on s'efface.
        if (VideoNas.busy && !started.get()) {
            stopForeground(STOP_FOREGROUND_REMOVE); stopSelf(); return START_NOT_STICKY
        }
        // Only the caller that flips false to true continues; a repeated start during a pass
        // returns at once.
        if (!started.compareAndSet(false, true)) return START_NOT_STICKY
        val app = applicationContext
        VideoNas.state.value = "up"
        job = PitBoxApp.scope.launch(Dispatchers.Main) {
            // Suiveur de progression : met à jour la notification chaque seconde.
            val follow = launch {
                // The first refresh comes after five seconds, then one every second.
                delay(5000)
                while (isActive) {
                    val tot = VideoNas.bytesTotal.longValue
                    // Byte counts take priority, e.g. 50 of 200 bytes gives 25 %; the float
                    // progress is used only when no total is known yet.
                    val p = if (tot > 0) (VideoNas.bytesDone() * 100 / tot).toInt()
                            else (VideoNas.progress.floatValue * 100).toInt()
                    val down = VideoNas.state.value == "down"   // réception, sinon émission
                    runCatching {
                        app.getSystemService(NotificationManager::class.java)
                            ?.notify(NOTIF, GoProFetch.notification(app,
                                t.getString(R.string.vs_notif),
                                if (VideoNas.countTotal.intValue > 0) VideoNas.progressText(t)
                                else t.getString(R.string.vs_notif_start),
                                p.coerceIn(0, 100), ongoing = true, retry = null,
                                icon = if (down) android.R.drawable.stat_sys_download
                                       else android.R.drawable.stat_sys_upload))
                    }
                    delay(1000)
                }
            }
            // 1) Envoi des vidéos vers le complément en ligne, s'il est configuré.
            if (Prefs.cloudConfigured) {
                // A failure here is only logged, so the NAS pass still runs.
                runCatching { VideoNas.pass(app, cloud = true) }
                    .onFailure { e ->
                        val re = e as? NasException
                        RunLog.w("videos", "Vidéos vers le complément en ligne : " + (re?.result?.key ?: e.javaClass.simpleName))
                    }
            }
            // 2) Passe NAS.
            runCatching { VideoNas.pass(app) }
                .onFailure { e ->
                    val re = e as? NasException
                    RunLog.w("videos", "Synchro des vidéos interrompue : " + (re?.result?.key ?: e.javaClass.simpleName))
                    // Only a NAS failure is recorded as the last result.
                    VideoNas.lastResult.value = "fail"
                }
            VideoNas.state.value = ""
            // The follower is stopped and awaited before the notification is removed, so it cannot
            // post the notification again afterwards.
            follow.cancelAndJoin()
            stopForeground(STOP_FOREGROUND_REMOVE)
            runCatching {
                app.getSystemService(NotificationManager::class.java)?.cancel(NOTIF)
            }
            // Releasing the flag lets the next start run a new pass.
            started.set(false)
            stopSelf()
        }
        return START_NOT_STICKY
    }
}
