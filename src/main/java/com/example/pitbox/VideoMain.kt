package com.example.pitbox

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.media3.common.MimeTypes
import androidx.media3.transformer.ProgressHolder
import androidx.media3.transformer.Transformer
import java.io.File
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Vidéo affichée dans la zone PRINCIPALE du lecteur : source (GoPro,
 * téléphone, ou importée) + version de la GoPro (light/full).
 */
object VideoMain {
    /** Incrémenté à chaque écriture pour faire recalculer les vues Compose. */
    val tick: MutableIntState = mutableIntStateOf(0)

    /** Sources utilisables sur cette session (présentes réellement). */
    fun sources(has: Set<String>): List<String> = buildList {
        // Imported keys sort by their number, so "m10" comes after "m2"; a non-numeric suffix
        // sorts as 0.
        if ("light" in has || "full" in has) add("gopro")
        if ("phone" in has) add("phone")
        has.filter { it.startsWith("m") }
            .sortedBy { it.drop(1).toIntOrNull() ?: 0 }
            .forEach { add(it) }
    }

    /** Versions présentes : GoPro (light/full), téléphone, puis vidéos importées. */
    fun versions(has: Set<String>): List<String> =
        listOf("light", "full", "phone").filter { it in has } +
            has.filter { it.startsWith("m") }.sortedBy { it.drop(1).toIntOrNull() ?: 0 }

    /**
     * Full is used only if asked for and present; otherwise light, and full is still used when it
     * is the only GoPro version.
     */
    fun gopro(wantFull: Boolean, has: Set<String>): String? =
        if (wantFull && "full" in has) "full"
        else if ("light" in has) "light"
        else if ("full" in has) "full" else null

    fun resolve(src: String, wantFull: Boolean, has: Set<String>): String? {
        // A saved source that is no longer present falls back to the first available one; null
        // only when the session has no video at all.
        val s = if (src in sources(has)) src else sources(has).firstOrNull() ?: return null
        return if (s == "gopro") gopro(wantFull, has) else s
    }

    fun sourceOf(key: String) = when (key) { "light", "full" -> "gopro"; else -> key }

    fun pip(main: String?, wantFull: Boolean, has: Set<String>): String? {
        val m = main?.let { sourceOf(it) }
        // Light and full both map to "gopro", so the inset never shows the other GoPro version;
        // with fewer than two sources there is no inset.
        val s = sources(has).firstOrNull { it != m } ?: return null
        return if (s == "gopro") gopro(wantFull, has) else s
    }

    // --- accès par session
    fun has(s: TrackSession): Set<String> = buildSet {
        if (s.video.isNotEmpty()) add("light")
        if (s.videoFull.isNotEmpty()) add("full")
        if (s.videoPhone.isNotEmpty()) add("phone")
        MoreVideos.parse(s.videoMore).indices.forEach { add("m$it") }
    }

    /**
     * An empty stored value means the default source "gopro".
     */
    fun src(sid: String): String = Prefs.str("vid_main_$sid").ifEmpty { "gopro" }
    fun wantFull(sid: String): Boolean = Prefs.str("vid_full_$sid") == "1"
    fun setSrc(sid: String, v: String) { Prefs.putStr("vid_main_$sid", v); tick.intValue++ }
    fun setFull(sid: String, v: Boolean) { Prefs.putStr("vid_full_$sid", if (v) "1" else ""); tick.intValue++ }

    /** Surimpression : affichée sur la vidéo principale ? (par défaut ACTIVÉE) */
    var withHud: Boolean
        get() = Prefs.str("vp_hud_on") != "0"
        set(v) { Prefs.putStr("vp_hud_on", if (v) "" else "0"); tick.intValue++ }

    fun key(s: TrackSession): String? = resolve(src(s.id), wantFull(s.id), has(s))
    fun pipKey(s: TrackSession): String? = pip(key(s), wantFull(s.id), has(s))

    /** URI brute d'une clé pour une session (null si absente). */
    fun uriOf(s: TrackSession, k: String?): String? = when {
        k == null -> null
        k == "light" -> s.video.ifEmpty { null }
        k == "full" -> s.videoFull.ifEmpty { null }
        k == "phone" -> s.videoPhone.ifEmpty { null }
        // "m2" reads the imported video at index 2; a non-numeric suffix becomes -1 and yields
        // null.
        k.startsWith("m") -> MoreVideos.parse(s.videoMore).getOrNull(k.drop(1).toIntOrNull() ?: -1)?.uri
        else -> null
    }

    /** Décalage horloge (ms) d'une clé, pour aligner sur la piste. */
    fun startOf(s: TrackSession, k: String?): Long = when {
        k == null -> 0L
        k == "phone" -> s.videoPhoneStartMs
        // Light and full share the session's videoStartMs.
        k.startsWith("m") -> MoreVideos.parse(s.videoMore).getOrNull(k.drop(1).toIntOrNull() ?: -1)?.startMs ?: 0L
        else -> s.videoStartMs
    }

    /**
     * Makes the video with the HUD: the pieces to keep (all, the best lap, the picked laps or the
     * slow-motion window), the intro card, the second lens and the overlay drawn on every frame,
     * then the Transformer export, whose listener publishes the file and records it (see
     * TranscodeListener). Returns "ok", "nodata" (no telemetry), "nolaps" (no lap to cut),
     * "cancelled" (held to cancel) or "fail".
     */
    suspend fun export(
        ctx: Context, s: TrackSession, u: Uri, pipC: Triple<String, String, Long>?, est: VidEst?,
        hud: List<HudItem>, vertical: Boolean, recorded: Long?, shiftS: Double, resMode: String,
        slow: Pair<Long, Long>?, slowSpeed: Float, cutMode: String, pickedLaps: Set<Int>,
        introItems: List<HudItem>?, introTexts: Map<String, String>, withTips: Boolean, fade: Boolean,
        expWords: VideoExports.Words, cancelAsk: MutableState<Boolean>, onProgress: (Float) -> Unit,
    ): String {
        // The notification keeps the process alive while the export runs in the background.
        VideoMakeService.start(ctx.applicationContext)
        VideoJob.started(s.id)
        val done = Ref.BooleanRef()
        var started = false
        var pipOpen: PipFrames? = null
        try {
            val hs = withContext(Dispatchers.IO) { videoCardHudSession(ctx, s) } ?: return "nodata"
            // Telemetry time of the video's first frame.
            val startMs = VideoSync.telMs(0, recorded, s.startedAt, shiftS)
            val durMs = withContext(Dispatchers.IO) { videoCardPieces(ctx, u) } ?: 0L
            val bestOnly = cutMode == "best"
            val pieces = when {
                slow != null -> listOf(slow)
                bestOnly -> listOfNotNull(VideoCut.lapWindow(hs, startMs))
                cutMode == "laps" -> Montage.lapWindows(hs, startMs, pickedLaps)
                else -> listOf(0L to durMs)
            }.mapNotNull { VideoPause.clip(it, durMs) }
            if (pieces.isEmpty()) return if (bestOnly || cutMode == "laps") "nolaps" else "fail"
            // Slow motion plays its window at the chosen speed; otherwise the session's targeted
            // slow-motion sequences apply.
            val seqs = if (slow != null) listOf(SlowMo.Seq(startMs + slow.first, slow.second - slow.first, slowSpeed))
                else SlowMo.of(s.id)
            val (w0, h0) = withContext(Dispatchers.IO) { videoCardSize(ctx, u) }
            val (w1, h1) = ExportRes.target(w0, h0, resMode)
            val (w, h) = if (vertical) VideoCut.verticalSize(w1, h1) else w1 to h1
            val items = if (vertical) VideoCut.vertical(hud) else hud
            // Second lens, drawn under the overlay in the "pip" box.
            val pipIt = items.firstOrNull { it.id == "pip" && it.on }
            val pip = if (pipC != null && pipIt != null)
                PipFrames(ctx, Uri.parse(pipC.second), HudRender.box(pipIt, w, h).width().toInt().coerceAtLeast(2)) else null
            pipOpen = pip
            val pipStart = pipC?.let { c -> c.third.takeIf { it > 0L } ?: withContext(Dispatchers.IO) { videoCardPipStart(ctx, c) } } ?: 0L
            val mainStart = Calage.newStart(recorded, s.startedAt, shiftS)
            // Laps shown, so the HUD holds a lap that is cut off at its end.
            HudData.shown = when (cutMode) {
                "laps" -> pickedLaps
                "best" -> hs.ref?.lap?.let { setOf(it) }
                else -> null
            }
            val introOn = mutableStateOf(introItems != null)
            val composition = withContext(Dispatchers.IO) {
                videoCardComposition(ctx, u, hs, startMs, w, h, introTexts, pieces, fade,
                    Array(2) { Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888) },
                    introOn, mutableStateOf(introItems ?: emptyList()), mutableStateOf<Map<String, String>?>(introTexts),
                    seqs, pip, mainStart, pipStart, pipIt, items, HudLabels.of(ctx),
                    if (withTips) VideoCardSupport.drive(ctx, hs) else emptyList(), emptyList())
            }
            val day = Repo.day(s.dayId)
            val out = File(ctx.cacheDir, "PitBox-${day?.date ?: "video"}-S${s.number}-${System.currentTimeMillis() / 1000}.mp4")
            val progress = mutableStateOf<Float?>(0f)
            val result = mutableStateOf("")
            return withContext(Dispatchers.Main) {
                val transformer = Transformer.Builder(ctx).setVideoMimeType(MimeTypes.VIDEO_H264)
                    .addListener(TranscodeListener(done, pip, est, PitBoxApp.scope, out, s, composition, slow,
                        expWords, items, u, bestOnly, pieces, ctx, progress, result, mutableStateOf<Uri?>(null),
                        mutableStateOf(cutMode), mutableStateOf(pickedLaps), introOn, mutableStateOf(vertical)))
                    .build()
                RunLog.i("video", "Fabrication de la vidéo (session ${s.number}, ${pieces.size} morceaux, ${w}x$h)")
                transformer.start(composition, out.absolutePath)
                started = true
                val holder = ProgressHolder()
                while (!done.element) {
                    if (cancelAsk.value) {
                        transformer.cancel()
                        done.element = true
                        pip?.close()
                        Modern.firstLap = null
                        HudData.shown = null
                        out.delete()
                        RunLog.i("video", "Fabrication annulée")
                        return@withContext "cancelled"
                    }
                    if (transformer.getProgress(holder) == Transformer.PROGRESS_STATE_AVAILABLE) onProgress(holder.progress / 100f)
                    delay(250)
                }
                // The listener publishes the file, then sets the result.
                while (result.value.isEmpty()) delay(100)
                result.value
            }
        } finally {
            // An export cut off by leaving the screen goes on in the background, so the
            // notification stays until it is done.
            if (!started) pipOpen?.close()
            if (done.element || !started) {
                VideoMakeService.stop(ctx.applicationContext)
                VideoJob.ended()
            }
        }
    }
}
