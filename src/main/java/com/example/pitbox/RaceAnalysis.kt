package com.example.pitbox

/**
 *  Analyse de course.
 *
 *  Tout passe en fonction de la DISTANCE au tour (en m), pas du temps :
 *  les comparaisons de tours sont ainsi exactes, quel que soit le rythme.
 *  Les limites de secteur viennent de CircuitCorners.refFracs.
 *  Sans référence : tiers.
 */
object RaceAnalysis {
    const val SECTORS = 3              // nombre de secteurs par tour
    /**
     * Always exactly two fractions, replaced as a whole array so readers see either the old or the
     * new one.
     */
    @Volatile var fracs = floatArrayOf(1f / 3f, 2f / 3f)

    /** Limites de secteur du circuit donné (tiers par défaut). */
    fun useCircuit(circuitId: String?) {
        val f = CircuitCorners.refFracs(circuitId)
        // Anything other than exactly two fractions falls back to thirds.
        fracs = if (f != null && f.size == 2) f else floatArrayOf(1f / 3f, 2f / 3f)
    }

    /** Fraction du tour à la limite k (k = SECTORS - 1 → 1,0 : fin du tour). */
    fun bound(k: Int): Float = if (k >= SECTORS - 1) 1f else fracs[k]

    /** Trace par tour (un seul parcours de la timeline).
     *  lap <= 0 = session complète. */
    fun traces(t: Telemetry, laps: List<Int>): Map<Int, LapTrace> {
        val starts = HashMap<Int, Int>()
        // Keeps only the first sample index seen for each lap number.
        for (i in 0 until t.size) if (t.lap[i] !in starts) starts[t.lap[i]] = i
        val out = LinkedHashMap<Int, LapTrace>()
        for (l in laps) {
            val a: Int; val b: Int
            if (l <= 0) { a = 0; b = t.size - 1 }
            else {
                a = starts[l] ?: continue
                // A lap ends on the first sample of the next lap, or on the last sample for the
                // final lap.
                b = minOf(starts[l + 1] ?: (t.size - 1), t.size - 1)
            }
            // Fewer than three samples gives no trace.
            if (b - a < 2) continue
            out[l] = build(t, l, a, b)
        }
        return out
    }

    private fun build(t: Telemetry, lap: Int, a: Int, b: Int): LapTrace {
        val n = b - a + 1
        val d = FloatArray(n); val tm = FloatArray(n)
        var acc = 0.0
        // Index 0 stays at 0 m and 0 s; distance accumulates between GPS points, time goes from ms
        // to s.
        for (i in 1 until n) {
            acc += RaceBox.meters(t.lat[a + i - 1].toDouble(), t.lon[a + i - 1].toDouble(),
                t.lat[a + i].toDouble(), t.lon[a + i].toDouble())
            d[i] = acc.toFloat()
            tm[i] = (t.t[a + i] - t.t[a]) / 1000f
        }
        return LapTrace(lap, a, d, tm,
            t.kmh.copyOfRange(a, b + 1), t.gLong.copyOfRange(a, b + 1),
            t.gLat.copyOfRange(a, b + 1))
    }

    /** Temps (s) des secteurs d'un tour : [0..b0], [b0..b1], [b1..fin]. */
    fun sectors(tr: LapTrace): FloatArray {
        val out = FloatArray(SECTORS)
        for (s in 0 until SECTORS) {
            // With 1200 m and thirds, sector 1 spans 400 to 800 m.
            val d0 = if (s == 0) 0f else tr.length * bound(s - 1)
            val d1 = tr.length * bound(s)          // = length en fin de tour
            out[s] = tr.at(tr.time, d1) - tr.at(tr.time, d0)
        }
        return out
    }

    /** Meilleurs temps par secteur parmi les tours donnés → tour idéal.
     *  Nécessite au moins 2 tours. */
    fun ideal(all: Collection<LapTrace>): Pair<FloatArray, Float>? {
        if (all.size < 2) return null
        // Best sectors may come from different laps, so the sum can beat every real lap.
        val best = FloatArray(SECTORS) { Float.MAX_VALUE }
        for (tr in all) {
            val s = sectors(tr)
            for (i in s.indices) if (s[i] < best[i]) best[i] = s[i]
        }
        return best to best.sum()
    }

    /** Delta temporel de [b] par rapport à [a], échantillonné tous les
     *  [step] mètres : (distance m, Δt s).
     *  Δ > 0 quand b est en retard sur a. */
    fun delta(a: LapTrace, b: LapTrace, step: Float = 5f): Pair<FloatArray, FloatArray> {
        // At least 2 points keeps n - 1 nonzero; 1000 m at 5 m gives 200 points spaced 1000/199 m.
        val n = (a.length / step).toInt().coerceAtLeast(2)
        val xs = FloatArray(n); val ys = FloatArray(n)
        // Distance de b mise à l'échelle de a : comparaison à distance
        // normalisée égale.
        val k = b.length / a.length
        // With a at 1000 m and b at 1010 m, a's 500 m is read at b's 505 m.
        for (i in 0 until n) {
            val d = a.length * i / (n - 1)
            xs[i] = d
            ys[i] = b.at(b.time, d * k) - a.at(a.time, d)
        }
        return xs to ys
    }
}
