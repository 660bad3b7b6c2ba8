package com.example.pitbox

/** Eine Runde, gegen die zurückgelegte Strecke aufgezeichnet. */
class LapTrace(val lap: Int, /** Index des ersten Samples der Runde in der Session-Timeline. */
 val first: Int,
    val dist: FloatArray, val time: FloatArray, val kmh: FloatArray,
    val gLong: FloatArray, val gLat: FloatArray,
    /** Trace ohne Rundenbezug, nur über die Session-Zeitachse. */
    val sessionOnly: Boolean = false) {
    val size get() = dist.size
    /**
     * This needs at least one sample, and an empty trace throws here.
     */
    val length get() = dist[size - 1]
    val duration get() = time[size - 1]

    /** Index des ersten Eintrags mit dist ≥ d (binäre Suche). */
    fun indexAt(d: Float): Int {
        var lo = 0
        var hi = size - 1
        // If every dist is below d, the result is size - 1.
        while (lo < hi) { val m = (lo + hi) / 2; if (dist[m] < d) lo = m + 1 else hi = m }
        return lo
    }

    /** Linear interpoliertes Kanal-Lesen bei Strecke [d]. */
    fun at(arr: FloatArray, d: Float): Float {
        if (d <= 0f) return arr[0]
        if (d >= length) return arr[size - 1]
        val i = indexAt(d).coerceAtLeast(1)
        val d0 = dist[i - 1]; val d1 = dist[i]
        // Repeated distances give f = 0. For example, dist [0,10] and arr [100,120] at d 5 give
        // 110.
        val f = if (d1 > d0) (d - d0) / (d1 - d0) else 0f
        return arr[i - 1] + (arr[i] - arr[i - 1]) * f
    }
}
