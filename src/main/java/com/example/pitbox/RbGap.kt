package com.example.pitbox

import kotlin.math.atan2
import kotlin.math.cos

/**
 * Comble les trous d'une trace RaceBox avec le GPS du téléphone : entre deux
 * points du téléphone, position, altitude, précision et vitesse sont
 * interpolées linéairement, un échantillon toutes les [STEP_MS].
 *
 * Deux points du téléphone ne sont reliés que s'ils sont séparés d'au plus
 * [MAX_JOIN_MS].
 */
object RbGap {

    data class P(
        val t: Long,
        val lat: Double,
        val lon: Double,
        val speedMs: Double,
        val headingDeg: Double,
        val altM: Double,
        val accM: Double,
    )

    data class Result(val samples: List<RbProto.Sample>, val filledMs: Long, val gaps: Int)

    /** Écart maximal entre deux points du téléphone que l'on relie. */
    const val MAX_JOIN_MS = 3_000L

    /** Cadence des échantillons restitués dans le trou. */
    const val STEP_MS = 40L

    /** Tout écart au-delà entre deux échantillons RaceBox devient un trou. */
    const val GAP_MS = 2_000L

    /**
     * @param s  les échantillons réellement reçus de la RaceBox
     * @param phone les points GPS du téléphone, dans la même horloge
     */
    fun fill(s: List<RbProto.Sample>, phone: List<P>): Result {
        // Samples without a UTC time cannot be placed on the timeline, so they are dropped from
        // the returned trace too.
        val nav = s.filter { it.utcMs != null }.sortedBy { it.utcMs!! }
        // Phone fixes with an accuracy of 50 m or worse are ignored, and at least two are needed
        // to interpolate anything.
        val gps = phone.filter { it.accM < 50 }.sortedBy { it.t }
        if (gps.size < 2) return Result(nav, 0L, 0)

        // Trous = lacunes entre échantillons consécutifs.
        // Bornes ouvertes aux extrémités : tout le fichier peut manquer.
        val holes = mutableListOf<Pair<Long, Long>>()
        if (nav.isEmpty()) {
            // With no RaceBox sample, the whole timeline is one hole.
            holes += Long.MIN_VALUE to Long.MAX_VALUE
        } else {
            holes += Long.MIN_VALUE to nav.first().utcMs!!
            for (i in 1 until nav.size) {
                val a = nav[i - 1].utcMs!!
                val b = nav[i].utcMs!!
                // Only gaps strictly longer than GAP_MS count: samples exactly 2,000 ms apart
                // leave no hole.
                if (b - a > GAP_MS) holes += a to b
            }
            holes += nav.last().utcMs!! to Long.MAX_VALUE
        }

        val out = ArrayList<RbProto.Sample>()
        var filledMs = 0L
        var gaps = 0
        for ((t0, t1) in holes) {
            // Points du téléphone à plus de 500 ms des bords du trou.
            val inside = gps.filter { it.t > t0 + 500 && it.t < t1 - 500 }
            if (inside.size < 2) continue

            var got = 0
            for (k in 1 until inside.size) {
                val a = inside[k - 1]
                val b = inside[k]
                val dt = b.t - a.t
                // A duplicate or backwards timestamp (dt <= 0) is skipped, which also avoids
                // dividing by zero below.
                if (dt <= 0 || dt > MAX_JOIN_MS) continue
                val v = speedOf(a, b)
                var t = a.t
                // Samples run from a.t inclusive to b.t exclusive, so the next pair starting at
                // b.t adds no duplicate. For dt = 1,000 ms there are 25 samples, at offsets 0, 40,
                // ... 960.
                while (t < b.t) {
                    // This k shadows the loop index and is the fraction in [0, 1).
                    val k = (t - a.t).toDouble() / dt
                    out += sample(
                        t = t,
                        lat = a.lat + (b.lat - a.lat) * k,
                        lon = a.lon + (b.lon - a.lon) * k,
                        alt = a.altM + (b.altM - a.altM) * k,
                        acc = a.accM + (b.accM - a.accM) * k,
                        speed = v.first + (v.second - v.first) * k,
                        heading = heading(a, b),
                    )
                    t += STEP_MS
                    got++
                }
                // The whole interval between the two phone points is counted, not the number of
                // samples times STEP_MS.
                filledMs += dt
            }
            // A hole counts as a gap only if it produced at least one sample.
            if (got > 0) gaps++
        }
        if (out.isEmpty()) return Result(nav, 0L, 0)
        val all = (nav + out).sortedBy { it.utcMs }
        return Result(all, filledMs, gaps)
    }

    /**
     * Échantillon construit à partir d'un point GPS du téléphone.
     */
    fun live(p: P, calib: DoubleArray?): RbProto.Sample {
        // Without a calibration, the default vector (0, 0, 1) is used.
        val c = calib ?: doubleArrayOf(0.0, 0.0, 1.0)
        return RbProto.Sample(
            p.t,
            3, // fix 3D
            p.accM < 50,
            0,
            p.lat,
            p.lon,
            p.altM,
            p.accM,
            p.speedMs.coerceAtLeast(0.0),
            if (p.headingDeg >= 0) p.headingDeg else 0.0,
            0,
            false,
            c[0], c[1], c[2],
        )
    }

    private fun sample(
        t: Long, lat: Double, lon: Double, alt: Double, acc: Double,
        speed: Double, heading: Double,
    ) = RbProto.Sample(
        t, 3, true, 0,
        lat, lon, alt, acc,
        speed, heading,
        0, false,
        // Vecteur de calibration par défaut (0, 0, 1).
        0.0, 0.0, 1.0,
    )

    private fun speedOf(a: P, b: P): Pair<Double, Double> {
        // Caller guarantees dt > 0. For example, 50 m over 2,000 ms gives 25 m/s.
        val est = RaceBox.meters(a.lat, a.lon, b.lat, b.lon) / ((b.t - a.t) / 1000.0)
        // A negative speed means unknown, so the speed estimated from distance is used instead.
        val sa = if (a.speedMs >= 0) a.speedMs else est
        val sb = if (b.speedMs >= 0) b.speedMs else est
        return sa to sb
    }

    fun heading(p: P, q: P): Double {
        val meanLat = Math.toRadians((p.lat + q.lat) / 2)
        // Longitude is scaled by cos(latitude), because a degree of longitude shrinks away from
        // the equator.
        val dx = (q.lon - p.lon) * cos(meanLat)
        val dy = q.lat - p.lat
        // When the two points coincide, p's own heading is kept, or 0 if it is negative.
        if (dx == 0.0 && dy == 0.0) return if (p.headingDeg >= 0) p.headingDeg else 0.0
        // atan2(dx, dy) measures clockwise from north. Adding 360 then taking the remainder maps
        // -90 to 270.
        return (Math.toDegrees(atan2(dx, dy)) + 360) % 360
    }
}
