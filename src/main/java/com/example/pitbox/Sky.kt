package com.example.pitbox

import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

/**
 * Le ciel GNSS : constellations, position des satellites sur le disque,
 * qualité du fix.
 */
object Sky {
    val ORDER = listOf("gps", "gal", "glo", "bds", "qzss", "other")

    data class Sat(
        val cons: Int, val svid: Int,
        val azDeg: Float, val elDeg: Float,
        val cn0: Float, val used: Boolean,
    )

    fun group(cons: Int) = when (cons) {
        // Any constellation code not listed here, including unknown ones, falls into "other" and
        // gets letter S.
        1 -> "gps"; 3 -> "glo"; 5 -> "bds"; 6 -> "gal"; 4 -> "qzss"; else -> "other"
    }

    fun letter(cons: Int) = when (group(cons)) {
        "gps" -> "G"; "glo" -> "R"; "gal" -> "E"; "bds" -> "C"; "qzss" -> "J"; else -> "S"
    }

    /** Azimut/hauteur -> x,y du disque unité (nord en haut, est à droite). */
    fun polar(azDeg: Float, elDeg: Float): Pair<Float, Float> {
        val el = elDeg.coerceIn(0f, 90f)
        // Elevation 90 maps to the centre and 0 to the rim; elevation 45 at azimuth 90 gives (0.5,
        // 0).
        val r = (90f - el) / 90f
        val rad = Math.toRadians(azDeg.toDouble())
        // Y is negated so azimuth 0 gives (0, -1), the top on a y-down canvas.
        return (r * sin(rad)).toFloat() to (-r * cos(rad)).toFloat()
    }

    fun level(cn0: Float): Int = when {
        cn0 >= 30f -> 2; cn0 >= 20f -> 1; else -> 0
    }

    fun sorted(s: List<Sat>): List<Sat> =
        s.sortedWith(compareByDescending<Sat> { it.used }.thenByDescending { it.cn0 })

    /** 3D, sinon 2D, sinon rien. */
    fun fixOf(used: Int): Int = if (used >= 4) 3 else if (used == 3) 2 else 0

    /**
     * Niveau 0..2 selon la précision ET le nombre de satellites utilisés.
     * Sans précision ou sans fix 3D, c'est 0.
     */
    fun verdict(used: Int, accM: Double?, fix: Int): Int {
        if (accM == null || fix < 3) return 0
        return when {
            accM <= 5 && used >= 8 -> 2
            // Both limits must hold: 4 m with 6 satellites only reaches 1.
            accM <= 12 && used >= 5 -> 1
            else -> 0
        }
    }

    /** Un point d'historique : instant, satellites utilisés, précision. */
    data class Point(val t: Long, val used: Int, val accM: Double)

    /** Débit (Hz) sur une fenêtre glissante de 2 s. */
    class Rate {
        private val ts = ArrayDeque<Long>()
        fun tick(t: Long): Double {
            ts.addLast(t)
            // The deque is never empty here because t was just added.
            while (ts.first() < t - 2000) ts.removeFirst()
            if (ts.size < 2 || ts.last() == ts.first()) return 0.0
            // Counts intervals, not ticks: 5 ticks spread over 1000 ms give 4 Hz.
            return (ts.size - 1) * 1000.0 / (ts.last() - ts.first())
        }
        fun clear() = ts.clear()
    }

    class History(private val spanMs: Long = 120_000) {
        private val pts = ArrayDeque<Point>()
        fun add(p: Point): List<Point> {
            pts.addLast(p)
            // Points more than spanMs older than the newest one are dropped; the caller gets a
            // copy.
            while (pts.isNotEmpty() && pts.first().t < p.t - spanMs) pts.removeFirst()
            return pts.toList()
        }
        fun clear() = pts.clear()
    }

    /** Le satellite le plus proche du point x,y du disque, s'il est assez près. */
    fun nearest(s: List<Sat>, x: Float, y: Float, maxDist: Float = 0.15f): Sat? {
        var best: Sat? = null
        var bestD = 0f
        for (sat in s) {
            val (sx, sy) = polar(sat.azDeg, sat.elDeg)
            val d = hypot(sx - x, sy - y)
            // A strictly smaller distance is required, so ties keep the earlier satellite.
            if (best == null || bestD.compareTo(d) > 0) { best = sat; bestD = d }
        }
        // Returns null on an empty list or when the closest satellite is farther than maxDist in
        // disc units.
        return if (best != null && bestD <= maxDist) best else null
    }

}
