/*
 * Finishes a HUD video export once the file is written. It publishes the output on the IO
 * dispatcher, then clears the shared render state (Modern.firstLap, HudData.shown) and the
 * progress, and reports the outcome through the caller's MutableState holders. Only when
 * publishing yields a URI does it go on: it stores that URI on the saved session, appends a
 * history entry and hands HUD metadata to VideoNas.
 */
package com.example.pitbox

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.media3.transformer.Composition
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Work done once the HUD video export has finished: publish, history, backup. */
internal class OnCompletedCoroutine(
    private val session: TrackSession,
    private val composition: Composition?,
    private val slow: Pair<Long, Long>?,
    private val expWords: VideoExports.Words,
    private val items: List<HudItem>,
    private val uri: Uri,
    private val bestOnly: Boolean,
    private val pieces: List<Pair<Long, Long>>,
    private val pip: PipFrames?,
    private val ctx: Context,
    private val out: File,
    private val progress: MutableState<Float?>,
    private val result: MutableState<String>,
    private val made: MutableState<Uri?>,
    private val cutMode: MutableState<String>,
    private val pickedLaps: MutableState<Set<Int>>,
    private val introOn: MutableState<Boolean>,
    private val vertical: MutableState<Boolean>,
) {
    suspend fun run() {
        // Publishing is moved to Dispatchers.IO because it works on the output file; a null URI is
        // treated as failure by every step below.
        val pub = withContext(Dispatchers.IO) { PublishCoroutine(ctx, out).run() }
        // Same reset as TranscodeListener.onError, so both success and failure leave this global
        // state empty.
        Modern.firstLap = null
        HudData.shown = null
        progress.value = null
        result.value = if (pub != null) "ok" else "fail"
        made.value = pub
        // Keep this video's URI on its saved session.
        if (pub != null) {
            // The stored copy is looked up by id and re-saved with the new URI; if no saved
            // session has that id, nothing is saved.
            Repo.data.sessions.firstOrNull { it.id == session.id }
                ?.let { Repo.saveSession(it.copy(videoHud = pub.toString())) }
        }
        // History: one line for this export, labelled by what was cut.
        if (pub != null) {
            // Fastest lap among laps numbered above 0 with a positive time: for (1, 62000), (2,
            // 0), (3, 61500) it picks lap 3, and it is null when no lap qualifies.
            val bestLap = session.lapStats.filter { it.lap > 0 && it.timeMs > 0 }
                .minByOrNull { it.timeMs }?.lap
            // Any cut mode other than these two gives an empty lap list for the label.
            val laps = when (cutMode.value) {
                "laps" -> pickedLaps.value.toList()
                "best" -> listOfNotNull(bestLap)
                else -> emptyList()
            }
            // The intro counts only when a composition exists and the intro toggle is on; the
            // metadata below uses the same rule.
            VideoExports.add(session.id, VideoExports.Item(pub.toString(),
                VideoExports.label(cutMode.value, laps,
                    composition != null && introOn.value,
                    vertical.value, slow != null, expWords),
                System.currentTimeMillis()))
        }
        // Backup metadata describing the HUD of this video, then start the upload.
        if (pub != null) {
            val hudMeta = JSONObject()
                .put("hr", items.any { (it.id == "hr" || it.id == "p_cardio") && it.on })
                .put("src", when (uri.toString()) {
                    // The when takes the first match, so a URI equal to several stored videos is
                    // labelled by the earliest branch.
                    session.video -> "light"
                    session.videoFull -> "full"
                    session.videoPhone -> "phone"
                    else -> "other"
                })
                .put("bestOnly", bestOnly)
                .put("cut", cutMode.value)
                .put("pieces", pieces.size)
                .put("intro", composition != null && introOn.value)
                .put("vertical", vertical.value)
                .put("slow", slow != null)
                .put("pip", pip != null)
                // The layout used for this video.
                .put("layout", HudLayout.toJson(items))
            VideoNas.setHudMeta(session.id, hudMeta)
            VideoNas.kick(ctx)
        }
        // Logged whether or not publishing worked.
        RunLog.i("video", "Vidéo avec mesures créée (session ${session.number})")
    }
}
