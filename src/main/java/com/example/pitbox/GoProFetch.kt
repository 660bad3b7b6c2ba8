package com.example.pitbox

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Rapatrie les vidéos du GoPro via le service de premier plan.
 *
 * **Un seul transfert à la fois.** Si une copie tourne déjà, ou si un aperçu en direct est
 * ouvert, la nouvelle demande *s'inscrit en attente* au lieu de se lancer ; [next] la reprend
 * quand le terrain est libre.
 */
object GoProFetch {

    private const val NOTIF = 1601
    const val ID = NOTIF
    const val EXTRA_SESSION = "session"
    const val EXTRA_FULL = "full"

    /** Une demande de rapatriement en pause : [sessionId] → [full], dans l'ordre d'arrivée. */
    private val queue = LinkedHashMap<String, Boolean>()

    /** Un aperçu en direct est ouvert ou en cours de connexion ([GoProLive]). */
    fun liveOn(): Boolean = GoProLive.state.value == "on" || GoProLive.state.value == "join"

    /** Inscrit une demande en pause. */
    fun enqueue(sessionId: String, full: Boolean, why: String) {
        // Re-queuing the same session only updates its full flag; it keeps its original place in
        // the queue.
        synchronized(queue) { queue[sessionId] = full }
        RunLog.i("gopro", "Copie de la vidéo en attente : $why")
    }

    /** Reprend la demande en attente, s'il y en a une et que le terrain est libre. */
    fun next(ctx: Context) {
        // Checked before taking an entry, so the request stays queued while the live preview or
        // another copy is running.
        if (liveOn() || GoProMedia.busy) return
        val e = synchronized(queue) {
            // synchronized is inline, so this return leaves next() entirely: an empty queue does
            // nothing.
            val first = queue.entries.firstOrNull() ?: return
            queue.remove(first.key)
            first
        }
        RunLog.i("gopro", "Copie de la vidéo reprise (file d'attente)")
        // start() checks again; if things changed meanwhile, the request goes back to the end of
        // the queue.
        start(ctx, e.key, e.value)
    }

    /**
     * Démarre la copie en service de premier plan, ou l'inscrit en attente si un aperçu en
     * direct est ouvert ou si une autre copie tourne déjà.
     */
    fun start(ctx: Context, sessionId: String, full: Boolean) {
        if (liveOn()) {
            enqueue(sessionId, full, "aperçu en direct prioritaire, reprise à la fin de la session")
            return
        }
        if (GoProMedia.busy) {
            enqueue(sessionId, full, "une autre copie tourne")
            return
        }
        val i = Intent(ctx, GoProFetchService::class.java)
            .putExtra(EXTRA_SESSION, sessionId)
            .putExtra(EXTRA_FULL, full)
        try {
            ContextCompat.startForegroundService(ctx, i)
        } catch (e: Exception) {
            // Le service est refusé : la copie se fait alors dans l'appli.
            RunLog.w("gopro", "Copie en arrière-plan refusée par Android (${e.javaClass.simpleName}) : copie dans l'appli")
            // applicationContext keeps the caller's context from being held while the copy runs.
            PitBoxApp.scope.launch(Dispatchers.Main) {
                GoProMedia.fetchAndSave(ctx.applicationContext, sessionId, full)
            }
        }
    }

    /** Construit la notification de copie. */
    fun notification(
        ctx: Context,
        title: String,
        text: String,
        pct: Int?,
        ongoing: Boolean,
        retry: PendingIntent?,
        icon: Int = R.drawable.ic_stat_pitbox,
    ): Notification {
        val b = NotificationCompat.Builder(ctx, "sync")
            .setSmallIcon(icon)
            .setContentTitle(title)
            .setContentText(text)
            // Le texte complet reste lisible quand la notification est dépliée.
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setOnlyAlertOnce(true)
            .setOngoing(ongoing)
            .setAutoCancel(!ongoing)
            .setContentIntent(
                PendingIntent.getActivity(
                    ctx, 16, Intent(ctx, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                )
            )
        // Progress runs from 0 to 100; at 0 the bar is shown as indeterminate until the first real
        // value.
        if (pct != null) b.setProgress(100, pct, pct == 0)
        if (retry != null) b.addAction(0, AppLocale.wrap(ctx).getString(R.string.gpf_retry), retry)
        return b.build()
    }

    fun show(ctx: Context, n: Notification) {
        // Every call reuses NOTIF, so each update replaces the previous notification; failures are
        // swallowed.
        runCatching { ctx.getSystemService(NotificationManager::class.java)?.notify(NOTIF, n) }
    }
}

// ============================================================
// AKTUELLER ABHOL-/VERARBEITUNGSVORGANG — FALLABHÄNGIGE HINWEISLEISTE
// (GoPro-Kopie, GoPro-Join, VideoStream).
// Ohne Abholung/Verarbeitung → gar nichts.
// ============================================================
@Composable
fun GoProCopyBar(modifier: Modifier = Modifier) {
    // GoPro hat Vorrang; VideoStream nur, wenn GoPro gerade nicht läuft.
    val vs = VideoNas.busy && !GoProMedia.busy
    // The vs_ prefix keeps VideoStream states apart from GoPro states, so "copy" and "join" only
    // ever match GoPro. Any unmatched state shows the wait text.
    val st = if (vs) "vs_" + VideoNas.state.value else GoProMedia.state.value
    // The bar is visible while either one is busy. When both run, vs is false and GoPro's state
    // and progress are shown.
    val on = GoProMedia.busy || VideoNas.busy
    AnimatedVisibility(visible = on, modifier = modifier,
        enter = fadeIn(), exit = fadeOut()) {
        Column(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(Color(0x8C1F1F24))
                .padding(horizontal = 14.dp, vertical = 6.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Fortschritt 0..100, ganze Zahl. VideoStream nutzt Bytes, sofern
            // die Gesamtgröße bekannt ist, sonst den jeweiligen Fortschrittswert.
            val vBytes = VideoNas.bytesTotal.longValue
            // Multiply before dividing so the Long math keeps precision, e.g. 512 of 2048 bytes
            // gives 51200 / 2048 = 25. coerceIn clamps overshoot such as progress 1.02 to 100.
            val pct = (if (vs && vBytes > 0) (VideoNas.bytesDone() * 100 / vBytes).toInt()
                       else if (vs) (VideoNas.progress.floatValue * 100).toInt()
                       else (GoProMedia.progress.value * 100).toInt()).coerceIn(0, 100)
            val ctx = androidx.compose.ui.platform.LocalContext.current
            // Meldungszeile je nach Zustand: Kopie, Join, VideoStream
            // (vs_up/vs_down) oder Warten.
            val bar = when (st) {
                "copy" -> stringResource(R.string.gpf_bar, pct)
                "join" -> stringResource(R.string.gpf_bar_join, pct)
                "vs_up", "vs_down" -> if (VideoNas.countTotal.intValue > 0)
                    // Without a known file count, progressText is skipped in favour of the start
                    // text.
                    VideoNas.progressText(ctx) else stringResource(R.string.vs_notif_start)
                else -> stringResource(R.string.gpf_bar_wait)
            }
            Text(bar, color = Color.White, fontSize = 13.sp)
            // Every VideoStream state gets a determinate bar. GoPro states other than copy and
            // join get the indeterminate one.
            if (st == "copy" || st == "join" || vs) {
                // Bestimmter Balken mit dem Prozentwert von oben.
                LinearProgressIndicator(
                    progress = { pct / 100f },
                    modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                    color = Color(0xFF7FD0FF),
                    trackColor = Color(0x33FFFFFF))
            } else {
            // Vorbereiten: unbestimmter Balken ohne %-Angabe.
            LinearProgressIndicator(
                modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                color = Color(0xFF7FD0FF),
                trackColor = Color(0x33FFFFFF))
            }
        }
    }
}
