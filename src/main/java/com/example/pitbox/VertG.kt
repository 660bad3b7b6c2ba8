package com.example.pitbox

/**
 * Vertical-g helpers: smoothing, per-lap slicing of a ref-indexed array and
 * crest/dip detection around a corner.
 */
object VertG {
    const val DIP = 0.30f            // at or above this peak g near the corner we report a dip
    const val CREST = -0.25f         // at or below this low g near the corner we report a crest

    /** Moving-average smoothing over a window of r points on each side. */
    fun smooth(v: FloatArray, r: Int = 4): FloatArray {
        if (v.isEmpty()) return v
        val out = FloatArray(v.size)
        var s = 0f; var c = 0
        for (k in 0 until minOf(r, v.size)) { s += v[k]; c++ }
        for (i in v.indices) {
            if (i + r < v.size) { s += v[i + r]; c++ }
            if (i - r - 1 >= 0) { s -= v[i - r - 1]; c-- }
            out[i] = s / c
        }
        return out
    }

    /** Lap-local smoothed vg sliced to this lap from the ref-indexed array. */
    fun ofLap(gv: FloatArray, a: LapTrace): FloatArray? {
        if (gv.size < a.first + a.size || gv.isEmpty()) return null
        return smooth(gv.copyOfRange(a.first, a.first + a.size))
    }

    /** (min, max) of g over lap distance span [from, to], null if no point falls in it. */
    fun range(g: FloatArray, a: LapTrace, from: Float, to: Float): Pair<Float, Float>? {
        var lo = Float.MAX_VALUE; var hi = -Float.MAX_VALUE
        for (i in 0 until a.size) if (a.dist[i] in from..to) { lo = minOf(lo, g[i]); hi = maxOf(hi, g[i]) }
        return if (lo == Float.MAX_VALUE) null else Pair(lo, hi)
    }

    /** Crest or dip callout for the span from 80 m before the brake point to 60 m past the apex; null = nothing to report. */
    fun atCorner(g: FloatArray, a: LapTrace, c: Corner): Pair<String, Float>? {
        val r = range(g, a, (c.brake - 80f).coerceAtLeast(0f), c.apex + 60f) ?: return null
        return when {
            r.first <= CREST && -r.first >= r.second -> "crest" to r.first    // crest dominates, negative vg
            r.second >= DIP -> "" to r.second
            r.first <= CREST -> "crest" to r.first
            else -> null
        }
    }
}
