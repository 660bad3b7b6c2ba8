package com.example.pitbox

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color
import kotlin.ranges.LongRange

/** Geteilter Zustand des Runden-Cursors: welche Distanz (m) gerade markiert ist und
 *  welcher Trace angezeigt wird. */
object LapCursor {
    val cursor = mutableStateOf<Float?>(null)
    val trace = mutableStateOf<LapTrace?>(null)
    val playing = mutableStateOf(false)
    /** Wiedergabe-Tempo. */
    val speed = androidx.compose.runtime.mutableFloatStateOf(1f)
    val videoMaster = mutableStateOf(false)
    val strong = androidx.compose.runtime.mutableIntStateOf(0)
    /** Session-Start (ms) und die Zeitstempel der Samples relativ dazu. */
    val timeline = mutableStateOf<Pair<Long, LongArray>?>(null)
    val viewSession = mutableStateOf(false)
    /** Absolute Zeit relativ zu [start], begrenzt auf 0..[len]; ohne [atMs] gilt der Start. */
    fun sessionRel(atMs: Long?, start: Long, len: Long): Long =
        ((atMs ?: start) - start).coerceIn(0L, maxOf(0L, len))
    fun clock(ms: Long): String {
        // Negative times show as 0:00, and 3725000 ms gives 1:02:05.
        val t = ms.coerceAtLeast(0L) / 1000L
        val h = t / 3600L; val m = (t % 3600L) / 60L; val s = t % 60L
        // Stunden nur, wenn es welche gibt.
        return if (h > 0L) String.format("%d:%02d:%02d", h, m, s) else String.format("%d:%02d", m, s)
    }
    fun sessionOn(wanted: Boolean, hasTimeline: Boolean) = wanted && hasTimeline
    /** Erster Index mit t ≥ [rel] (binäre Suche). */
    fun indexAt(t: LongArray, rel: Long): Int {
        var lo = 0; var hi = t.size - 1
        // If every entry is below rel, the result is the last index, never size.
        while (lo < hi) { val mid = (lo + hi) / 2; if (t[mid] < rel) lo = mid + 1 else hi = mid }
        return lo
    }

    val atMs = mutableStateOf<Long?>(null)
    val lapMs = mutableStateOf<LongRange?>(null)
    val lapNav = mutableStateOf<LapNav?>(null)
    val laps = mutableStateOf<List<Triple<Int, Long, Long>>>(emptyList())
    /** Gesetzte Zeit, sonst der Anfang der Runde. */
    fun hereOf(at: Long?, lap: LongRange?): Long? = at ?: lap?.first
    fun here(): Long? = hereOf(atMs.value, lapMs.value)
    /** Setzt den Cursor auf das Sample zur absoluten Zeit [ms] und hält die Wiedergabe an. */
    fun seekAbs(ms: Long) {
        val tr = trace.value ?: return
        val (start, t) = timeline.value ?: return
        if (t.isEmpty()) return
        val i = indexAt(t, ms - start)
        playing.value = false
        // The session index minus first gives the trace index, clamped to the trace ends. For
        // example, first 120 and i 130 give dist[10].
        cursor.value = tr.dist[(i - tr.first).coerceIn(0, tr.size - 1)]
    }
    /**
     * This compares by identity, so showing the current trace again keeps the cursor.
     */
    fun show(t: LapTrace) { if (trace.value !== t) { trace.value = t; cursor.value = null; playing.value = false } }
    fun hide(t: LapTrace) {
        // Only the shown trace is cleared, so hiding a stale one changes nothing.
        if (trace.value === t) { trace.value = null; playing.value = false; atMs.value = null; lapMs.value = null }
    }
    val RED = Color(0xFFE5322D)
    val BLUE = Color(0xFF2F6FED)
    /** OBD-Runde als Trace-Stub: Sekunden als Achse, die Kanäle leer. */
    fun obdTrace(from: Long, to: Long): Pair<LapTrace, LongArray> {
        // At least one second, so the stub always has two samples. For example, 90500 ms gives 91
        // samples.
        val secs = ((to - from) / 1000).toInt().coerceAtLeast(1)
        val t = FloatArray(secs + 1) { it.toFloat() }
        val tr = LapTrace(0, 0, t, t.copyOf(), FloatArray(t.size), FloatArray(t.size), FloatArray(t.size), sessionOnly = true)
        val ls = LongArray(secs + 1) { it * 1000L }
        return tr to ls
    }

    /** Zeit (s, im Trace) → gefahrene Strecke, linear interpoliert. */
    fun distAt(tr: LapTrace, s: Float): Float {
        if (s <= 0f) return 0f
        if (s >= tr.duration) return tr.length
        val i = run { var lo = 0; var hi = tr.size - 1
            while (lo < hi) { val m = (lo + hi) / 2; if (tr.time[m] < s) lo = m + 1 else hi = m }; lo
        }.coerceAtLeast(1)
        val t0 = tr.time[i - 1]; val t1 = tr.time[i]
        val f = if (t1 > t0) (s - t0) / (t1 - t0) else 0f
        return tr.dist[i - 1] + (tr.dist[i] - tr.dist[i - 1]) * f
    }
}
