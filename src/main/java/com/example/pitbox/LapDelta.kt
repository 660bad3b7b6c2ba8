package com.example.pitbox

import androidx.compose.ui.graphics.Color

/** Vorzeichen der Änderung des Zeitabstands zwischen [b] und [a] in einem ±15-m-Fenster
 *  um jeden Punkt von [a]. 0 = Fenster zu kurz oder neutral. */
object LapDelta {
    fun signs(a: LapTrace, b: LapTrace): IntArray {
        // This scales a's distances onto b's lap length. For example, a at 1000 m and b at 1010 m
        // give k = 1.01.
        val k = b.length / a.length
        return IntArray(a.size) { i ->
            val d = a.dist[i]
            val d0 = (d - 15f).coerceAtLeast(0f)
            val d1 = (d + 15f).coerceAtMost(a.length)
            if (d1 - d0 < 1f) 0 else {
                // This is b's time minus a's time at the same relative position.
                val g0 = b.at(b.time, d0 * k) - a.at(a.time, d0)
                val g1 = b.at(b.time, d1 * k) - a.at(a.time, d1)
                // Änderung unter 10 ms über das Fenster gilt als neutral.
                val s = g1 - g0
                if (s > 0.01f) 1 else if (s < -0.01f) -1 else 0
            }
        }
    }

    /** 1 grün, -1 rot, sonst grau. */
    fun colors(a: LapTrace, b: LapTrace): List<Color> =
        signs(a, b).map { when (it) { 1 -> Color(0xFF2E9E5B); -1 -> Color(0xFFD93A32); else -> Color(0xFFBDBDBD) } }
}
