package com.example.pitbox

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sqrt

/** Ligne d'arrivée : un tour = un passage de la trace GPS à travers le
 *  segment de ligne, avec un temps de passage interpolé. */
object FinishLine {
    @Volatile
    private var lastLineLog: String = ""
    // demi-largeur de la ligne (m)
    private const val HALF_WIDTH = 25.0
    /** mètres par degré de latitude (× cos lat pour la longitude) */
    private const val M_PER_DEG = 111320.0
    private const val MIN_LAP_MS = 15_000L   // écart minimal entre deux passages

    /** Ligne perpendiculaire à la trajectoire au point i, de demi-largeur
     *  HALF_WIDTH : [lat1, lon1, lat2, lon2]. */
    fun at(t: Telemetry, i: Int): List<Double> {
        // The direction comes from 5 samples before to 5 after, clamped at both ends of the trace.
        val a = (i - 5).coerceAtLeast(0); val b = (i + 5).coerceAtMost(t.size - 1)
        // Longitude is scaled by cos(lat) so dx and dy are in comparable units before normalising.
        val cl = cos(Math.toRadians(t.lat[i]))
        var dx = (t.lon[b] - t.lon[a]) * cl; var dy = t.lat[b] - t.lat[a]
        val len = sqrt(dx * dx + dy * dy)
        // With no movement, the direction falls back to the pure longitude axis.
        if (len < 1e-12) { dx = 1.0; dy = 0.0 } else { dx /= len; dy /= len }
        val half = HALF_WIDTH / M_PER_DEG
        // Rotating the direction gives the perpendicular. Example: 25 m / 111320 ≈ 0.000225° on
        // each side, so the line is 50 m long.
        return listOf(t.lat[i] + dx * half, t.lon[i] - dy * half / cl,
                      t.lat[i] - dx * half, t.lon[i] + dy * half / cl)
    }

    /** @param line [lat1, lon1, lat2, lon2] */
    fun split(t: Telemetry, line: List<Double>): LineSplit {
        // Pivot at the line's midpoint; the flat projection is accurate at this scale.
        val olat = (line[0] + line[2]) / 2.0
        val olon = (line[1] + line[3]) / 2.0
        val cos0 = cos(Math.toRadians(olat))
        // convertit un sample → coordonnées locales (m) autour du pivot de la ligne
        fun ux(j: Int) = (t.lon[j] - olon) * cos0 * M_PER_DEG
        fun uy(j: Int) = (t.lat[j] - olat) * M_PER_DEG
        val ax = (line[1] - olon) * cos0 * M_PER_DEG; val ay = (line[0] - olat) * M_PER_DEG
        val bx = (line[3] - olon) * cos0 * M_PER_DEG; val by = (line[2] - olat) * M_PER_DEG

        // passages = segments GPS qui traversent la ligne (arrêts ignorés)
        val crossings = mutableListOf<Pair<Int, Double>>()   // (index fin du segment, t précis ms)
        for (j in 0 until t.size - 1) {
            // Slow segments are skipped, so stopping on the line creates no crossings.
            if (t.kmh[j] < 10f) continue
            val p1x = ux(j); val p1y = uy(j); val p2x = ux(j + 1); val p2y = uy(j + 1)
            val u = intersect(p1x, p1y, p2x, p2y, ax, ay, bx, by) ?: continue
            // Crossing time is interpolated. Example: t=1000 and 1200 ms with u=0.25 give 1050 ms.
            val ts = t.t[j] + (t.t[j + 1] - t.t[j]) * u
            // Crossings less than 15 s after the previous one are dropped.
            if (crossings.isNotEmpty() && ts - crossings.last().second < MIN_LAP_MS) continue
            crossings.add((j + 1) to ts)
        }
        // numéro de tour par échantillon ; le partiel de fin est numéroté mais pas compté
        val lap = IntArray(t.size)
        // Samples before the first crossing keep lap 0.
        for (li in crossings.indices) {
            val from = crossings[li].first
            val to = if (li + 1 < crossings.size) crossings[li + 1].first else t.size
            for (i in from until to) lap[i] = li + 1
        }
        val t2 = Telemetry(t.t, t.lat, t.lon, t.kmh, t.gLong, t.gLat, lap, t.gVert, t.alt, t.part)
        val lapMs = mutableListOf<Long>()
        val laps = mutableListOf<LapStat>()
        // n crossings give n-1 complete laps.
        for (li in 0 until crossings.size - 1) {     // le partiel de fin n'est pas compté
            val ms = Math.round(crossings[li + 1].second - crossings[li].second)
            lapMs.add(ms)
            // A lap ends one sample before the next crossing's segment end.
            laps.add(RaceBox.stat(t2, li + 1, crossings[li].first, crossings[li + 1].first - 1, ms))
        }
        // With no complete lap, the whole trace becomes lap 0. This requires at least one sample.
        if (laps.isEmpty()) laps.add(RaceBox.stat(t2, 0, 0, t.size - 1, t.t[t.size - 1] - t.t[0]))
        // le résumé n'est loggé en info que quand il change, sinon en détail
        val resume = "Ligne d'arrivée : ${crossings.size} passage(s), ${lapMs.size} tour(s) complet(s)"
        if (resume != lastLineLog) { lastLineLog = resume; RunLog.i("racebox", resume) }
        else RunLog.d("racebox", resume)
        return LineSplit(t2, lapMs, laps)
    }

    /** Intersection paramétrique segment p1p2 / a→b (null si parallèles ou hors bornes) */
    private fun intersect(
        p1x: Double, p1y: Double, p2x: Double, p2y: Double,
        ax: Double, ay: Double, bx: Double, by: Double
    ): Double? {
        val rx = p2x - p1x; val ry = p2y - p1y; val sx = bx - ax; val sy = by - ay
        val denom = rx * sy - ry * sx
        if (abs(denom) < 1e-9) return null
        // u runs along the GPS segment and v along the line; both must be within 0..1.
        val u = ((ax - p1x) * sy - (ay - p1y) * sx) / denom
        val v = ((ax - p1x) * ry - (ay - p1y) * rx) / denom
        return if (u in 0.0..1.0 && v in 0.0..1.0) u else null
    }
}
