/*
 * Receives the end of a Media3 Transformer export of the HUD video. On success it raises the
 * shared done flag and closes the picture-in-picture frames. It then feeds the real output size
 * back into VidSize's correction factor and launches OnCompletedCoroutine on the given scope with
 * the same settings it was built with. On error it raises the flag and clears the shared render
 * state and progress in place, with no publishing or size learning.
 */
package com.example.pitbox

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.media3.transformer.Composition
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.Transformer
import java.io.File
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Transformer listener for the HUD video export. */
class TranscodeListener internal constructor(
        private val done: Ref.BooleanRef,
        private val pip: PipFrames?,
        private val estAtStart: VidEst?,
        private val scope: CoroutineScope,
        private val out: File,
        private val session: TrackSession,
        private val composition: Composition?,
        private val slow: Pair<Long, Long>?,
        private val expWords: VideoExports.Words,
        private val items: List<HudItem>,
        private val uri: Uri,
        private val bestOnly: Boolean,
        private val pieces: List<Pair<Long, Long>>,
        private val ctx: Context,
        private val progress: MutableState<Float?>,
        private val result: MutableState<String>,
        private val made: MutableState<Uri?>,
        private val cutMode: MutableState<String>,
        private val pickedLaps: MutableState<Set<Int>>,
        private val introOn: MutableState<Boolean>,
        private val vertical: MutableState<Boolean>) : Transformer.Listener {
    override fun onCompleted(composition: Composition, exportResult: ExportResult) {
        done.element = true
        pip?.close()
        // Learn the size correction from the real file size (see VidSize);
        // it is kept only when the file has bytes.
        estAtStart?.let { est ->
            val realBytes = runCatching { out.length() }.getOrDefault(0L)
            // A file length that throws is read as 0. The new factor is computed from the current
            // one and is logged even when it is then discarded.
            val learned = VidSize.learn(VidSize.factor, est.raw, realBytes)
            // Sizes are shown in whole megabytes by integer division; for example, 12_345_678
            // bytes gives 12.
            RunLog.i("video", "Taille : estimée ${est.bytes / 1_000_000} Mo, " +
                "réelle ${realBytes / 1_000_000} Mo (correction " +
                "${String.format(Locale.ROOT, "%.2f", learned)})")
            if (realBytes > 0L) VidSize.factor = learned
        }
        // The listener callback cannot suspend, so publishing and the bookkeeping run in a
        // coroutine on the caller's scope.
        scope.launch {
            // The callback parameter named composition shadows the field, so the qualified name is
            // needed to pass the nullable field that marks an intro.
            OnCompletedCoroutine(session, this@TranscodeListener.composition, slow, expWords, items, uri,
                bestOnly, pieces, pip, ctx, out, progress, result, made,
                cutMode, pickedLaps, introOn, vertical).run()
        }
    }

    /**
     * Mirrors the cleanup of the success path but leaves made and VidSize.factor untouched.
     */
    override fun onError(composition: Composition, exportResult: ExportResult,
                         exportException: ExportException) {
        done.element = true
        Modern.firstLap = null
        HudData.shown = null
        progress.value = null
        result.value = "fail"
        pip?.close()
        RunLog.e("video",
            "Vidéo impossible : ${exportException.errorCodeName}", exportException)
    }
}
