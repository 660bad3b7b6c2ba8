package com.example.pitbox

import kotlin.Pair

object SpeedZones {
    /**
     * Plages où ys monte sans interruption d'au moins [min] entre le début et
     * la fin ; renvoie pour chacune le couple (xs au début, xs à la fin).
     */
    fun losing(xs: FloatArray, ys: FloatArray, min: Float = 0.03f): List<Pair<Float, Float>> {
        val out = ArrayList<Pair<Float, Float>>()
        var start = -1
        fun close(i: Int) {
            if (start >= 0 && ys[i] - ys[start] >= min) out.add(xs[start] to xs[i])
            start = -1
        }
        // Only indices covered by both arrays are read, so a longer xs or ys is ignored past the
        // shorter length.
        for (i in 1 until minOf(xs.size, ys.size)) {
            val up = ys[i] > ys[i - 1]
            if (up && start < 0) start = i - 1
            // An equal value also ends a run; it closes at i-1, the last rising point.
            if (!up && start >= 0) close(i - 1)
        }
        // Plage encore ouverte en fin de série
        if (start >= 0) close(minOf(xs.size, ys.size) - 1)
        return out
    }
}
