/*
 * Turns a time-ordered list of Ctek.Rec readings into chart data with three tracks: voltage "v",
 * charge percent "pc" (from Ctek.soc) and temperature "t". window cuts the visible slice, thin
 * reduces it and series gives each track its axis range. ticks and timeTicks place axis labels,
 * zoom turns gestures into a new visible time range, and nearest and pick map a touch back to a
 * record. The hidden and focus settings persist through Prefs.sp.
 */
package com.example.pitbox

import androidx.compose.ui.graphics.Color
import java.util.TimeZone
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.round

object CtekPlot {
    /**
     * Shortest visible span zoom allows: one hour in milliseconds, or the whole data range if that
     * is shorter.
     */
    const val MIN_SPAN = 3_600_000L

    /**
     * Integer division, so the result can exceed max: 1500 records with max 600 give step 2,
     * keeping 750 even indices plus the last, 751 in all.
     */
    fun thin(recs: List<Ctek.Rec>, max: Int = 600): List<Ctek.Rec> {
        val step = (recs.size / max).coerceAtLeast(1)
        return recs.filterIndexed { i, _ -> i % step == 0 || i == recs.size - 1 }
    }

    fun series(recs: List<Ctek.Rec>): List<Series> {
        if (recs.isEmpty()) return emptyList()
        val v = FloatArray(recs.size) { recs[it].v }
        val pc = FloatArray(recs.size) { Ctek.soc(recs[it].v).toFloat() }
        val t = FloatArray(recs.size) { recs[it].t }
        // Temperature axis is padded by 2 on each side and forced to at least 10 wide.
        val tlo = t.min() - 2; var thi = t.max() + 2; if (thi - tlo < 10) thi = tlo + 10
        return listOf(
            Series("v", v, minOf(11.6f, v.min() - 0.1f), maxOf(13.0f, v.max() + 0.1f)),
            Series("pc", pc, 0f, 100f),
            Series("t", t, tlo, thi)
        )
    }

    fun ticks(lo: Float, hi: Float, n: Int = 5): List<Float> {
        if (hi <= lo) return listOf(lo)
        val raw = (hi - lo) / n
        val mag = 10f.pow(floor(log10(raw)))
        // Takes the smallest of 1, 2, 2.5, 5 or 10 times a power of ten that covers raw: for
        // 11.6..13.0 with n 5, raw is 0.28 and step 0.5, giving ticks 12.0, 12.5, 13.0.
        val step = listOf(1f, 2f, 2.5f, 5f, 10f).map { it * mag }.first { it >= raw }
        val start = ceil(lo / step) * step
        return generateSequence(start) { it + step }
            .takeWhile { it <= hi + step * 0.001f }
            .map { round(it / step) * step }
            .toList()
    }

    fun timeTicks(a: Long, b: Long, n: Int = 5): List<Long> {
        val steps = listOf(3_600_000L, 3_600_000L * 3, 3_600_000L * 6, 3_600_000L * 12,
            86_400_000L, 86_400_000L * 2, 86_400_000L * 7, 86_400_000L * 14, 86_400_000L * 30)
        // Smallest step giving at most n intervals; spans over 150 days fall back to 30 days.
        val step = steps.firstOrNull { (b - a) / it <= n } ?: steps.last()
        val off = TimeZone.getDefault().getOffset(a).toLong()
        // first tick aligned to a step boundary in local time
        val start = a - (a + off).mod(step) + step
        val out = ArrayList<Long>()
        var t = start
        while (t <= b) { out.add(t); t += step }
        return out
    }

    fun nearest(
        recs: List<Ctek.Rec>, ss: List<Series>, shown: Set<String>,
        x: Float, y: Float, w: Float, h: Float,
        va: Long? = null, vb: Long? = null, maxPx: Float = Float.MAX_VALUE,
    ): String? {
        if (recs.size < 2 || w <= 0 || h <= 0) return null
        val a = va ?: recs.first().at
        val b = (vb ?: recs.last().at).coerceAtLeast(a + 1)
        // Maps x linearly onto the time window, then a linear scan finds the record closest in
        // time.
        val at = a + ((x / w).coerceIn(0f, 1f) * (b - a)).toLong()
        var best = -1
        var bestD = Long.MAX_VALUE
        for (i in recs.indices) {
            val d = abs(recs[i].at - at)
            if (d < bestD) { bestD = d; best = i }
        }
        val i = best.takeIf { it >= 0 } ?: return null
        // Among shown series, measures the pixel gap between y and that record's plotted point (y
        // grows downward), returning the closest key within maxPx.
        return ss.filter { shown.contains(it.key) }
            .map { it.key to abs((1f - (it.ys[i] - it.lo) / (it.hi - it.lo)) * h - y) }
            .filter { it.second <= maxPx }
            .minByOrNull { it.second }?.first
    }

    fun pick(recs: List<Ctek.Rec>, x: Float, w: Float, va: Long, vb: Long): Int? {
        // Returns null for a touch outside 0..w; otherwise the index of the record nearest in
        // time.
        if (recs.isEmpty() || w <= 0 || x < 0 || x > w) return null
        val at = va + (x / w * (vb - va).coerceAtLeast(1)).toLong()
        var best: Int? = null
        var bestD = Long.MAX_VALUE
        for (i in recs.indices) {
            val d = abs(recs[i].at - at)
            if (best == null || d < bestD) { best = i; bestD = d }
        }
        return best
    }

    fun readout(r: Ctek.Rec, hidden: Set<String>): List<Pair<String, String>> =
        listOf("v", "pc", "t").filter { it !in hidden }.map { k ->
            k to when (k) {
                "v" -> fmt(k, r.v.toFloat()) + " V"
                "pc" -> "${Ctek.soc(r.v)} %"
                else -> "%.1f".format(r.t) + " °C"
            }
        }

    fun spread(ys: List<Float>, gap: Float, lo: Float, hi: Float): List<Float> {
        if (ys.isEmpty()) return ys
        // Lays labels out in ascending order, each at least gap above the previous. For ys 10, 11
        // with gap 5 and hi 12 this gives 10, 15, then a shift of 3 gives 7, 12.
        val order = ys.indices.sortedBy { ys[it] }
        val out = FloatArray(ys.size)
        var prev = Float.NEGATIVE_INFINITY
        for (k in order) {
            val c = max(ys[k].coerceIn(lo, hi), prev + gap)
            out[k] = c; prev = c
        }
        val shift = out.max() - hi
        if (shift > 0) for (k in out.indices) out[k] -= shift
        return out.toList()
    }

    fun window(recs: List<Ctek.Rec>, va: Long, vb: Long): List<Ctek.Rec> {
        // Expects recs sorted by at; keeps one record beyond each edge so lines reach the borders.
        val i0 = (recs.indexOfFirst { it.at >= va } - 1).coerceAtLeast(0)
        val i1raw = recs.indexOfLast { it.at <= vb }
        val i1 = if (i1raw < 0) recs.size - 1 else (i1raw + 1).coerceAtMost(recs.size - 1)
        // Falls back to the whole list when no record lies at or after va.
        if (i1 < i0) return recs
        return recs.subList(i0, i1 + 1)
    }

    fun zoom(
        a: Long, b: Long, va: Long, vb: Long,
        focus: Float, zoom: Float, pan: Float, // pan = fraction of view panned
    ): Pair<Long, Long> {
        val full = (b - a).coerceAtLeast(1L)
        val span0 = (vb - va).coerceAtLeast(1L)
        // Divides the current span by zoom clamped to 0.2..5, keeping it between MIN_SPAN and the
        // full range.
        val span = (span0 / zoom.coerceIn(0.2f, 5f).toDouble()).toLong().coerceIn(MIN_SPAN.coerceAtMost(full), full)
        val at = va + (focus.coerceIn(0f, 1f) * span0).toLong()
        // Keeps the instant under focus at the same screen fraction, then shifts by pan spans:
        // with 0..4h shown, focus 0.5, zoom 2 and pan 0, the view becomes 1h..3h.
        val na = at - (focus.coerceIn(0f, 1f) * span).toLong() - (pan * span).toLong()
        val na2 = na.coerceIn(a, (b - span).coerceAtLeast(a))
        return na2 to na2 + span
    }

    data class Series(val key: String, val ys: FloatArray, val lo: Float, val hi: Float)

    /**
     * Any key other than "v" or "pc" is treated as temperature.
     */
    fun color(k: String) = when (k) { "v" -> Color(0xFF1E88E5); "pc" -> Color(0xFF2E9E5B); else -> Color(0xFFE8A33D) }
    fun unit(k: String) = when (k) { "v" -> "V"; "pc" -> "%"; else -> "°C" }
    fun fmt(k: String, v: Float) = when (k) { "v" -> "%.2f".format(v); "pc" -> "%.0f".format(v); else -> "%.0f".format(v) }

    /**
     * Read failures yield an empty value and write failures are ignored.
     */
    var hidden: Set<String>
        get() = try { Prefs.sp.getStringSet("ctek_hidden", emptySet()) ?: emptySet() } catch (_: Throwable) { emptySet() }
        set(v) { try { Prefs.sp.edit().putStringSet("ctek_hidden", v).apply() } catch (_: Throwable) {} }
    var focus: String
        get() = try { Prefs.sp.getString("ctek_focus", "") ?: "" } catch (_: Throwable) { "" }
        set(v) { try { Prefs.sp.edit().putString("ctek_focus", v).apply() } catch (_: Throwable) {} }
}
