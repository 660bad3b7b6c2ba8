package com.example.pitbox

import kotlin.math.abs

/**
 * Detection des virages d'un tour, depuis la vitesse et la decelération : les minima locaux de vitesse,
 * avec le debut du freinage repéré par le seuil de décélération longitudinale.
 */
object Corners {

    private const val MIN_DROP = 8f     // vrai virage s'il y a au moins 8 km/h sous son environnement
    private const val BRAKE_G = -0.25f  // decel longitudinale qui marque le debut du freinage
    private const val EXIT_M = 100f     // distance prise apres l'apogee pour mesurer la sortie

    /** Lissage par moyenne glissante. */
    fun smooth(v: FloatArray, r: Int = 12): FloatArray {
        // Centred window i-r..i+r, clipped at the ends; c counts the samples actually summed, so
        // edge averages use fewer points.
        val o = FloatArray(v.size); var s = 0.0; var c = 0
        for (k in 0 until minOf(r, v.size)) { s += v[k]; c++ }
        for (i in v.indices) {
            val add = i + r; if (add < v.size) { s += v[add]; c++ }
            val rm = i - r - 1; if (rm >= 0) { s -= v[rm]; c-- }
            o[i] = (s / c).toFloat()
        }
        return o
    }

    /** Détecte les virages d'un tour. */
    fun find(tr: LapTrace): List<Corner> {
        // Fewer than 50 samples yields no corners.
        if (tr.size < 50) return emptyList()
        val s = smooth(tr.kmh)
        val gl = smooth(tr.gLong, 6)
        var apex = ArrayList<Int>()
        var i = 1
        while (i < tr.size - 1) {
            // Non-strict comparisons let flat bottoms count as minima.
            if (!(s[i] > s[i - 1]) && !(s[i] > s[i + 1])) {
                // A candidate must be the lowest within 40 m on each side and more than 40 m past
                // the last kept apex.
                var lo = i; while (lo > 0 && tr.dist[i] - tr.dist[lo - 1] < 40f) lo--
                var hi = i; while (hi < tr.size - 1 && tr.dist[hi + 1] - tr.dist[i] < 40f) hi++
                var ok = true
                for (j in lo..hi) if (s[j] < s[i]) { ok = false; break }
                if (ok && (apex.isEmpty() || tr.dist[i] - tr.dist[apex.last()] > 40f)) apex.add(i)
            }
            i++
        }
        // Dropping shallow minima widens the neighbours' spans, so the second pass re-measures
        // against them.
        for (pass in 0 until 2) {
            val keep = ArrayList<Int>()
            for (k in apex.indices) {
                val m = apex[k]
                val p = if (k > 0) apex[k - 1] else 0
                val q = if (k + 1 < apex.size) apex[k + 1] else tr.size - 1
                val envL = (p..m).maxOf { s[it] }
                val envR = (m..q).maxOf { s[it] }
                if (minOf(envL, envR) - s[m] >= MIN_DROP) keep.add(m)
            }
            apex = keep
        }
        return apex.mapIndexed { k, m ->
            val p = if (k > 0) apex[k - 1] else 0
            // Entry is the fastest point since the previous apex; braking is the first sample
            // after it under -0.25 g, else entry.
            var ent = p; for (j in p + 1..m) if (s[j] > s[ent]) ent = j
            var brake = ent
            for (j in ent..m) if (gl[j] < BRAKE_G) { brake = j; break }
            var latG = 0f
            for (j in brake..tr.indexAt(tr.dist[m] + 50f)) latG = maxOf(latG, abs(tr.gLat[j]))
            Corner(tr.dist[m], tr.dist[brake], s[ent], s[m], tr.at(s, tr.dist[m] + EXIT_M), latG)
        }
    }

    /** Virage reference dans l'autre tour : celui sur la meme portion du circuit (par fraction de position). */
    fun match(c: Corner, a: LapTrace, others: List<Corner>, b: LapTrace): Corner? {
        val fa = c.apex / a.length
        val best = others.minByOrNull { abs(it.apex / b.length - fa) } ?: return null
        return if (abs(best.apex / b.length - fa) < 0.03f) best else null
    }
}
