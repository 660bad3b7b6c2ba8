/*
 * Keeps a heart-rate trace of (ms, bpm) samples in memory, sealed with Secrets into current.enc,
 * and copies each finished session's slice into its own file. add and samples share buf and the
 * timestamps under the object's lock: add throttles, trims and periodically persists, and samples
 * reloads the file when the buffer is empty. attach cuts a session window, stores it and hands
 * max/average to HrStore. HrCurve draws a trace through the ChartZoom viewport, turns taps and
 * drags back into timestamps, and marks the time given by atX.
 */
package com.example.pitbox

import android.content.Context
import java.io.File
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp

/**
 * Trace cardio horodatée : mémorise la fréquence cardiaque brute (bpm, au plus
 * 1 échantillon/s) pour pouvoir la situer sur l'axe du temps d'une session. Chiffrée
 * via Secrets. Un fichier `current.enc` dans `noBackupFilesDir` tient la trace en cours ;
 * à l'arrêt, la portion de la session est copiée dans un fichier à part (par id de session).
 */
object HrTrace {
    /**
     * Timestamp of the last accepted sample; starting at 0 lets the first call through whenever t
     * is at least 1000.
     */
    private var lastAdd = 0L
    /**
     * Timestamp of the last write to current.enc; starting at 0 makes the first accepted sample
     * trigger a write.
     */
    private var lastFlush = 0L
    private val buf = ArrayList<Pair<Long, Int>>()          // (ms, bpm)
    private const val KEEP_MS = 12 * 3600_000L              // borne défensive (session longue)

    private fun dir(ctx: Context) = File(ctx.noBackupFilesDir, "cardio-trace").apply { mkdirs() }
    private fun current(ctx: Context) = File(dir(ctx), "current.enc")
    fun file(ctx: Context, sessionId: String) = File(dir(ctx), "$sessionId.enc")

    @Synchronized
    fun add(ctx: Context, t: Long, bpm: Int) {
        // Rejects non-positive bpm and samples under 1000 ms after the last accepted one. With
        // lastAdd = 5000, t = 5800 is dropped and t = 6000 is kept.
        if (bpm <= 0 || t - lastAdd < 1000) return
        // Loads the persisted trace before the first append, so the next flush does not overwrite
        // current.enc with only the new samples.
        if (buf.isEmpty()) samples(ctx)
        lastAdd = t
        buf.add(t to bpm)
        // Drops the oldest samples more than KEEP_MS older than t, so buf covers at most the last
        // 12 hours.
        while (buf.isNotEmpty() && t - buf.first().first > KEEP_MS) buf.removeAt(0)
        // Writes the whole buffer at most about once a minute; a failed write is swallowed and
        // retried on a later flush.
        if (t - lastFlush > 60_000) {
            lastFlush = t
            runCatching { current(ctx).writeText(Secrets.seal(encode(buf))) }
        }
    }

    /** La trace en mémoire, rechargée depuis le fichier courant si elle est vide. */
    @Synchronized
    fun samples(ctx: Context): List<Pair<Long, Int>> {
        // Reloads only when empty; if opening or decoding fails, buf stays empty and an empty list
        // is returned.
        if (buf.isEmpty()) runCatching {
            val f = current(ctx); if (f.exists()) buf.addAll(decode(Secrets.open(f.readText().trim())))
        }
        // Returns a copy, so callers never see later appends or trims.
        return buf.toList()
    }

    fun encode(s: List<Pair<Long, Int>>): String = s.joinToString("\n") { "${it.first};${it.second}" }
    /**
     * Keeps only lines with exactly two fields that parse: "1000;72" gives (1000, 72), while "abc"
     * or "1;2;3" are dropped.
     */
    fun decode(t: String): List<Pair<Long, Int>> = t.lineSequence().mapNotNull { l ->
        val p = l.split(';'); if (p.size == 2) p[0].toLongOrNull()?.let { a -> p[1].toIntOrNull()?.let { b -> a to b } } else null
    }.toList()

    /** Mesures sur la fenêtre de la session (horodatées en ms). */
    fun window(s: List<Pair<Long, Int>>, from: Long, to: Long) = s.filter { it.first in from..to }

    /**
     * Returns (max, truncated mean): for 70, 80 and 91 the mean is 80.33, so the result is (91,
     * 80).
     */
    fun summary(s: List<Pair<Long, Int>>): Pair<Int, Int>? =
        if (s.isEmpty()) null else s.maxOf { it.second } to s.map { it.second }.average().toInt()

    /** Range la portion de la trace couvrant la session qui vient de se terminer. */
    fun attach(ctx: Context, s: TrackSession) {
        // A session without a start time has no window to cut.
        if (s.startedAt <= 0) return
        val w = window(samples(ctx), s.startedAt, s.startedAt + s.durationMs)
        // Fewer than 10 samples in the inclusive window stores nothing and leaves HrStore
        // untouched.
        if (w.size < 10) return
        file(ctx, s.id).writeText(Secrets.seal(encode(w)))
        summary(w)?.let { (mx, avg) -> HrStore.put(ctx, s.id, mx, avg) }
        RunLog.i("cardio", "Cardio : trace de la session rangée (privée, ${w.size} mesures)")
        // Mémorise la ceinture associée à cette session.
        Sensors.keepHrDevice(s.id, Prefs.sp.getString("hr_dev_name", "") ?: "")
    }

    /**
     * Position relative (0..1) de l'instant `at` dans la trace, avec la fréquence cardiaque
     * de la dernière mesure qui le précède, ou null.
     */
    fun atX(trace: List<Pair<Long, Int>>, at: Long?): Pair<Float, Int>? {
        at ?: return null
        if (trace.size < 2) return null
        val t0 = trace.first().first; val t1 = trace.last().first
        // Times outside the first-to-last span give no cursor.
        if (at !in t0..t1) return null
        val b = (trace.lastOrNull { it.first <= at } ?: trace.first()).second
        // Fraction of the span plus the bpm at or before at. With t0 = 0, t1 = 10000 and at =
        // 2500, the fraction is 0.25. coerceAtLeast(1) avoids a zero divisor.
        return ((at - t0).toFloat() / (t1 - t0).coerceAtLeast(1)) to b
    }

    /**
     * A missing, unreadable or unopenable file gives an empty list.
     */
    fun of(ctx: Context, sessionId: String): List<Pair<Long, Int>> = runCatching {
        val f = file(ctx, sessionId)
        if (f.exists()) decode(Secrets.open(f.readText().trim())) else emptyList()
    }.getOrDefault(emptyList())

    /** Sauvegarde : trace de chaque session, en clair (id de session → valeur). */
    fun allPlain(ctx: Context): Map<String, String> =
        (dir(ctx).listFiles() ?: emptyArray()).filter { it.name.endsWith(".enc") && it.name != "current.enc" }
            .mapNotNull { f -> runCatching { f.name.removeSuffix(".enc") to Secrets.open(f.readText().trim()) }.getOrNull() }
            .toMap()

    /** Restaure une trace d'un backup, sans jamais remplacer une trace existante. */
    fun restore(ctx: Context, sessionId: String, plain: String): Boolean {
        // Refuses to overwrite an existing session file or to store blank text; a write failure
        // returns false.
        val f = file(ctx, sessionId); if (f.exists() || plain.isBlank()) return false
        return runCatching { f.writeText(Secrets.seal(plain)); true }.getOrDefault(false)
    }

    fun delete(ctx: Context, sessionId: String) { runCatching { file(ctx, sessionId).delete() } }
}

@Composable
fun HrCurve(trace: List<Pair<Long, Int>>, at: Long? = null, onPick: ((Long) -> Unit)? = null) {
    // A single point has no span to draw.
    if (trace.size < 2) return
    val lineColor = Color(0xFFE53935)
    val bg = MaterialTheme.colorScheme.surfaceVariant
    val t0p = trace.first().first
    val t1p = trace.last().first
    // The viewport resets to its default whenever the trace changes.
    var vpState = remember(trace) { mutableStateOf(ChartZoom.Vp()) }
    // The pointer handlers are keyed only on trace, so they read the current viewport through this
    // updated state.
    val vpS = rememberUpdatedState(vpState.value)

    // Moves the viewport whenever the selected time changes, using its fraction from atX, or null.
    androidx.compose.runtime.LaunchedEffect(at) {
        vpState.value = ChartZoom.follow(vpState.value, HrTrace.atX(trace, at)?.first)
    }
    ChartFull {
        ChartBox {
            Canvas(
                Modifier
                    .fillMaxWidth()
                    .height(chartHeight(110.dp))
                    .clip(RoundedCornerShape(12.dp))
                    .background(bg)
                    .pointerInput(trace) {
                        // Clamps the tap to the width fraction, maps it into the viewport (x0 +
                        // f·w) and then onto the span. With width 200, x = 100, x0 = 0 and w = 1,
                        // the result is t0p plus half the span.
                        detectTapGestures(
                            onTap = { o -> onPick?.invoke(t0p + ((vpS.value.x0 + (o.x / size.width.toFloat().coerceAtLeast(1f)).coerceIn(0f, 1f) * vpS.value.w) * (t1p - t0p)).toLong()) },
                            onDoubleTap = { vpState.value = ChartZoom.Vp() }
                        )
                    }
                    .chartZoom(trace, false, { vpS.value }, { vpState.value = it })
                    .let { if (onPick == null) it else it.pointerInput(trace) {
                        // Drag-to-pick applies only while not zoomed, using the same mapping as a
                        // tap.
                        detectHorizontalDragGestures { ch, _ ->
                            if (!vpS.value.zoomed) {
                                ch.consume()
                                onPick?.invoke(t0p + ((vpS.value.x0 + (ch.position.x / size.width.toFloat().coerceAtLeast(1f)).coerceIn(0f, 1f) * vpS.value.w) * (t1p - t0p)).toLong())
                            }
                        }
                    } }
            ) {
                val t0 = trace.first().first
                val span = (trace.last().first - t0).coerceAtLeast(1L).toFloat()
                val maxBpm = trace.maxOf { it.second }
                val minBpm = trace.minOf { it.second }
                val vp = vpState.value
                // Adds 5 bpm of headroom above and below the extremes before ChartZoom narrows the
                // range.
                val ylo = minBpm - 5f
                val yhi = maxBpm + 5f
                val (lo, hi) = ChartZoom.yRange(ylo, yhi, vp)
                val path = Path()
                trace.forEachIndexed { i, (t, bpm) ->
                    val x = vp.sx((t - t0) / span) * size.width
                    // Maps bpm linearly between lo (bottom) and hi (top); y grows downward.
                    val y = size.height * (1f - ((bpm - lo) / (hi - lo)))
                    if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
                }
                drawPath(path, lineColor, style = Stroke(width = 3f))
                // Guide line at the trace's maximum bpm.
                val bpmLabelY = size.height * (1f - ((maxBpm - lo) / (hi - lo)))
                // 40% opacity
                drawLine(lineColor.copy(alpha = 0.4f), Offset(0f, bpmLabelY), Offset(size.width, bpmLabelY), strokeWidth = 1.5f)
                // Cursor + value bubble at the selected time
                val s = HrTrace.atX(trace, at)
                // The cursor is drawn only when at lies within the trace span.
                if (s != null) {
                    val sx = vp.sx(s.first) * size.width
                    val sy = size.height * (1f - ((s.second - lo) / (hi - lo)))
                    drawLine(Color(0xFF1E88E5), Offset(sx, 0f), Offset(sx, size.height), strokeWidth = 3f)
                    drawCircle(Color.White, 7f, Offset(sx, sy))
                    drawCircle(lineColor, 5f, Offset(sx, sy))
                    valueBubble(sx, listOf(Triple("${s.second} bpm", lineColor, sy)))
                }
            }
        }
    }
}
