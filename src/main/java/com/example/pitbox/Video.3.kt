/*
 * Helpers for a video-export screen that read and write Compose state holders passed in by the
 * caller, so every value they share lives in those MutableState arguments. computeSlowStart turns
 * a chosen instant into a slow-motion start text, and startFabrication reads that text and the
 * other settings when it launches VideoExports.build on the given scope. The build reports
 * progress through a callback and polls cancelAsk to know whether to stop. Further helpers open a
 * made video in an external player or record which item awaits deletion.
 */
package com.example.pitbox

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Centres the slow-motion window of length slowLen on the instant `at`, in video seconds.
private fun computeSlowStart(
    at: Long, s: TrackSession, recorded: MutableState<Long>, shift: MutableState<String>,
    slowLen: MutableState<String>, slowStart: MutableState<String>
) {
    val rec = recordedAt(recorded)
    val relMs = if (rec != null) rec - s.startedAt else 0L
    // A comma is turned into a dot so that inputs such as "1,5" parse, and any unparsable text
    // counts as zero.
    val shiftMs = (shiftText(shift).replace(',', '.').toDoubleOrNull() ?: 0.0) * 1000.0
    val videoMs = relMs + shiftMs.toLong()
    val lenSec = slowLenText(slowLen).replace(',', '.').toDoubleOrNull() ?: 6.0
    // Example: with at − startedAt = 20000 ms, a recording 5000 ms after the session start and a
    // shift of 1.5 s, videoMs is 6500, (20000 − 6500) / 1000 = 13.5, and a 6 s window gives 10.5,
    // written as "10.5". Clamping at zero keeps an instant near the video start from giving a
    // negative start.
    val startSec = ((at - s.startedAt - videoMs) / 1000.0 - lenSec / 2.0).coerceAtLeast(0.0)
    setSlowStart(slowStart, String.format(Locale.US, "%.1f", startSec))
}

private fun onSlowSpeedChange(slowSpeed: MutableState<Float>, it: Float) {
    setSlowSpeed(slowSpeed, it)
}

private fun vsrcValue(vsrc: State<VidSize.Src>): VidSize.Src = vsrc.value

private fun progressValue(p: Float): Float = p

private fun onCancelAsk(cancelAsk: MutableState<Boolean>) {
    // This only raises the flag that the build reads through its cancelled lambda, so the build
    // stops when it next checks.
    cancelAsk.value = true
    RunLog.i("video", "Fabrication annulée par l'utilisateur")
}

private fun startFabrication(
    ctx: Context, withTips: Boolean, s: TrackSession, bestOnly: Boolean, pipC: Triple<Float, Float, Float>, u: Uri, fade: Boolean,
    hud: MutableState<Boolean>, vertical: MutableState<Boolean>, recorded: MutableState<Long>, shift: MutableState<String>, resMode: MutableState<String>,
    slowOn: MutableState<Boolean>, slowStart: MutableState<String>, slowLen: MutableState<String>, introOn: MutableState<Boolean>,
    cutMode: MutableState<String>, pickedLaps: MutableState<Set<Int>>, slowSpeed: MutableState<Float>, defaultTexts: Map<String, String>,
    introItems: MutableState<List<VideoExports.IntroItem>>, introTexts: MutableState<List<String>>, est: VidEst,
    cancelAsk: MutableState<Boolean>, progress: MutableState<Float?>, result: MutableState<String>, scope: CoroutineScope,
    expWords: VideoExports.Words, made: MutableState<String>
) {
    // Progress, the old result text and a leftover cancel flag are reset before launching, so an
    // earlier run cannot show through or abort this build.
    setProgress(progress, 0f); setResult(result, "")
    cancelAsk.value = false
    // the estimate is frozen at the moment the build starts
    val estAtStart = est
    scope.launch {
        // When slow motion is off the start is zero, when bestOnly is false cutMode becomes
        // "none", and laps are passed only for "choose" with bestOnly, otherwise null.
        val r = VideoExports.build(
            ctx = ctx, onProgress = { p -> setProgress(progress, p) }, words = expWords,
            cancelled = { cancelAsk.value },
            useTips = withTips,
            track = s, bestOnly = bestOnly, pipColor = pipC.first,
            pipKph = pipC.second, pipRpm = pipC.third, audioUri = u,
            fade = fade,
            hudOverlay = hud.value,
            vertical = vertical.value,
            recordedAt = recordedAt(recorded),
            shiftSec = shiftText(shift).replace(',', '.').toDoubleOrNull() ?: 0.0,
            resolution = resMode.value,
            slowStartMs = if (slowOn.value) (slowStart.value.replace(',', '.').toDoubleOrNull() ?: 0.0) * 1000.0 else 0.0,
            slowLenMs = (slowLenText(slowLen).replace(',', '.').toDoubleOrNull() ?: 6.0) * 1000.0,
            slowSpeed = slowSpeed.value,
            introTexts = if (introOn.value) introTexts.value else emptyList(),
            introItems = introItems.value,
            defaultTexts = defaultTexts,
            cutMode = if (bestOnly) cutMode.value else "none",
            perTitle = estAtStart.titleSec, endTitleSec = estAtStart.endSec,
            laps = if (cutMode.value == "choose" && bestOnly) pickedLaps.value else null,
            scope = scope
        )
        // made changes only on success, while result gets either the file name or the error
        // message, which is empty when the exception has none.
        r.onSuccess { g -> made.value = g.name }
        setResult(result, r.fold(onSuccess = { g -> g.name }, onFailure = { e -> e.message ?: "" }))
        // A null progress marks the build as finished, whatever its outcome.
        setProgress(progress, null)
    }
}

private fun limgEditValue(limgEdit: MutableState<Boolean>): Boolean = limgEdit.value

private fun setLimgEdit(limgEdit: MutableState<Boolean>, z: Boolean) {
    limgEdit.value = z
}

private fun startResultJob(scope: CoroutineScope, ctx: Context, s: TrackSession, result: MutableState<String>) {
    scope.launch {
        // Once the coroutine runs, the text returned by fixTitle replaces the shown result.
        setResult(result, VideoExports.fixTitle(ctx, s))
    }
}

private fun openLimgEdit(limgEdit: MutableState<Boolean>) {
    setLimgEdit(limgEdit, true)
}

private fun closeLimgEdit(limgEdit: MutableState<Boolean>) {
    setLimgEdit(limgEdit, false)
}

private fun expDelValue(expDel: MutableState<VideoExports.Item?>): VideoExports.Item? = expDel.value

private fun setExpDel(expDel: MutableState<VideoExports.Item?>, item: VideoExports.Item?) {
    expDel.value = item
}

private fun RowScope.openVideo(ctx: Context, e: VideoExports.Item) {
    VideoPause.now("vidéo fabriquée")
    // If no app can view the video, runCatching turns the failure into a logged warning instead of
    // a crash. The read-permission flag lets the viewer open the URI, and NEW_TASK allows starting
    // from a context that is not an activity.
    runCatching {
        ctx.startActivity(
            Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(e.uri), "video/mp4")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        )
    }.onFailure { RunLog.w("video", "Pas de lecteur pour ouvrir la vidéo") }
}

private fun askDelete(e: VideoExports.Item, expDel: MutableState<VideoExports.Item?>) {
    // A non-null expDel records the item awaiting confirmation, and cancelDelete sets it back to
    // null.
    setExpDel(expDel, e)
}

private fun cancelDelete(expDel: MutableState<VideoExports.Item?>) {
    setExpDel(expDel, null)
}
