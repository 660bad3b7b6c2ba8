package com.example.pitbox

/**
 * Détection des performances chronométrées depuis la télémétrie :
 *  • 0-100      : départ arrêté (< 1,5 km/h) → 100 km/h
 *  • 80-120     : reprise roulante 80 → 120 km/h
 *  • 400 m / 1000 m : départ arrêté → distance, meilleur temps
 *  • Freinage   : 100 km/h → arrêt (distance de freinage)
 *
 * Chaque Run mémorise son numéro de tour.
 */
object Perf {

    data class Run(val ms: Long, val kmh: Float = 0f, val meters: Float = 0f, val lap: Int = 0, val at: Long = 0L)

    data class Result(
        val z100: Run? = null,
        val r80: Run? = null,
        val m400: Run? = null,
        val m1000: Run? = null,
        val brake: Run? = null,
    ) { val any get() = listOf(z100, r80, m400, m1000, brake).any { it != null } }

    /** Version du format de cache JSON. */
    const val CALC = 2
    const val STOP_KMH = 1.5f
    const val LIFT_KMH = 6f
    const val STOP_MS = 1000L

    /* Clés des performances. */
    val KEYS = listOf("z100", "r80", "m400", "m1000", "brake")
    /**
     * Any unknown key falls through to brake.
     */
    fun of(r: Result, k: String): Run? = when (k) {
        "z100" -> r.z100; "r80" -> r.r80; "m400" -> r.m400; "m1000" -> r.m1000; else -> r.brake
    }
    /** Comparaison : temps plus bas = meilleur ; freinage = distance plus courte. */
    fun score(k: String, run: Run): Float = if (k == "brake") run.meters else run.ms.toFloat()

    /**
     * Linear time at which the value reaches target. For example t0=1000, v0=98, t1=1100, v1=102,
     * target=100 gives 1050. A flat step (v1 == v0) returns t1 to avoid a division by zero.
     */
    private fun lerpT(t0: Long, v0: Float, t1: Long, v1: Float, target: Float): Long =
        if (v1 == v0) t1 else ((target - v0) / (v1 - v0) * (t1 - t0)).toLong() + t0

    /** Distance cumulée (m) au fil des samples. */
    fun cumDist(lat: DoubleArray, lon: DoubleArray): FloatArray {
        val d = FloatArray(lat.size)
        for (i in 1 until lat.size)
            d[i] = d[i - 1] + RaceBox.meters(lat[i - 1], lon[i - 1], lat[i], lon[i]).toFloat()
        return d
    }

    /**
     * Fenêtre propre : pente moyenne d'au plus 2 % (sur plus de 20 m) et accélération
     * latérale d'au plus 0,35 g sur chaque sample. Les chronos ne sont retenus
     * QUE sur fenêtre propre.
     */
    const val MAX_SLOPE = 0.02f
    const val MAX_LAT_G = 0.35f
    /**
     * An empty or reversed window counts as clean. The slope is checked only when alt covers b and
     * more than 20 m were covered: a 30 m climb over 1000 m is 0.03, which is rejected. Lateral g
     * is checked only when gLat covers b.
     */
    fun clean(a: Int, b: Int, dist: FloatArray, alt: FloatArray, gLat: FloatArray): Boolean {
        if (b <= a) return true
        val dd = dist[b] - dist[a]
        if (alt.size > b && dd > 20f && kotlin.math.abs(alt[b] - alt[a]) / dd > MAX_SLOPE) return false
        if (gLat.size > b) for (i in a..b) if (kotlin.math.abs(gLat[i]) > MAX_LAT_G) return false
        return true
    }

    /** Analyse une session complète. `lap[i]` = numéro de tour au sample i (même échelle que dist). */
    fun analyze(t: LongArray, kmh: FloatArray, dist: FloatArray, lap: IntArray = IntArray(0),
                alt: FloatArray = FloatArray(0), gLat: FloatArray = FloatArray(0)): Result {
        val n = t.size
        // Fewer than three samples cannot hold a crossing plus a following sample, so the result
        // is empty.
        if (n < 3) return Result()
        fun lapAt(i: Int): Int {
            return if (i in lap.indices) lap[i] else 0
        }
        // ok(a,b) : fenêtre entièrement comprise dans une période propre.
        fun ok(a: Int, b: Int) = clean(a, b, dist, alt, gLat)

        var z100: Run? = null; var m400: Run? = null; var m1000: Run? = null
        var r80: Run? = null; var brake: Run? = null

        // Départs arrêtés (z100, 400 m, 1000 m).
        var i = 0
        while (i < n - 1) {
            if (kmh[i] >= STOP_KMH) { i++; continue }
            var j = i
            // Extends j over every consecutive stopped sample, so timing starts at the last
            // stopped sample, just before the car moves.
            while (j + 1 < n && kmh[j + 1] < STOP_KMH) j++    // durée d'arrêt
            if (t[j] - t[i] >= STOP_MS && j < n - 1) {  // arrêt ≥ 1 s → départ arrêté
                val s = j
                val start = t[s]
                val d0 = dist[s]
                var a100: Run? = null; var a400: Run? = null; var a1000: Run? = null
                var peak = 0f
                var k = s + 1
                while (k < n) {
                    // peak starts at 0, so the first moving sample only ends the run if it is
                    // below STOP_KMH.
                    if (kmh[k] < peak - LIFT_KMH || kmh[k] < STOP_KMH) break // lever de pied ou nouvel arrêt
                    peak = maxOf(peak, kmh[k])
                    if (a100 == null && kmh[k] >= 100f && kmh[k - 1] < 100f)
                        if (ok(s, k)) a100 = Run(lerpT(t[k - 1], kmh[k - 1], t[k], kmh[k], 100f) - start, 100f, lap = lapAt(k), at = start)
                    val dl = dist[k] - d0
                    val dprev = dist[k - 1] - d0
                    if (a400 == null && dl >= 400f && dprev < 400f)
                        // Time is interpolated on distance here. The stored speed is the raw
                        // sample at k, not an interpolated one.
                        if (ok(s, k)) a400 = Run(lerpT(t[k - 1], dprev, t[k], dl, 400f) - start, kmh[k], 400f, lap = lapAt(k), at = start)
                    if (a1000 == null && dl >= 1000f && dprev < 1000f) {
                        if (ok(s, k)) {
                            a1000 = Run(lerpT(t[k - 1], dprev, t[k], dl, 1000f) - start, kmh[k], 1000f, lap = lapAt(k), at = start)
                            // The scan ends only once a clean 1000 m is found. An unclean crossing
                            // lets it continue until a lift or a stop.
                            break // le 1000 marque la fin de la poursuite de l'0-100/400
                        }
                    }
                    k++
                }
                z100 = better(z100, a100, "z100"); m400 = better(m400, a400, "m400"); m1000 = better(m1000, a1000, "m1000")
                // Scanning resumes where this run ended. maxOf guarantees progress past s.
                i = maxOf(k, s + 1)
            } else i = j + 1
        }
        // Reprises 80 → 120 : plus courte fenêtre montante 80→120 sans lever de pied > 6.
        for (a in 1 until n) {
            // Every upward crossing of 80 km/h starts its own candidate, so overlapping windows
            // are all tried.
            if (kmh[a - 1] >= 80f || kmh[a] < 80f) continue
            val ta = lerpT(t[a - 1], kmh[a - 1], t[a], kmh[a], 80f)
            var peak = kmh[a]
            for (k in a + 1 until n) {
                if (kmh[k] < peak - LIFT_KMH) break
                peak = maxOf(peak, kmh[k])
                if (kmh[k] >= 120f && kmh[k - 1] < 120f) {
                    if (ok(a, k))
                        r80 = better(r80, Run(lerpT(t[k - 1], kmh[k - 1], t[k], kmh[k], 120f) - ta, 120f, lap = lapAt(k), at = ta), "r80")
                    break
                }
            }
        }
        // Freinage : plus courte descente 100 → arrêt sans accélération > 3.
        for (a in 1 until n) {
            if (kmh[a - 1] < 100f || kmh[a] >= 100f) continue
            val ta = lerpT(t[a - 1], kmh[a - 1], t[a], kmh[a], 100f)
            val span = (kmh[a] - kmh[a - 1]).let { if (it == 0f) -1f else it }
            // Distance is interpolated at the 100 km/h crossing. For example 104 → 96 km/h gives
            // span -8 and fraction 0.5, halfway between the two samples.
            val da = dist[a - 1] + (dist[a] - dist[a - 1]) * ((100f - kmh[a - 1]) / span).coerceIn(0f, 1f)
            var floor = kmh[a]
            for (k in a + 1 until n) {
                // The run is abandoned if speed rises more than 3 km/h above its lowest point so
                // far.
                if (kmh[k] > floor + 3f) break
                floor = minOf(floor, kmh[k])
                if (kmh[k] < STOP_KMH) {
                    if (ok(a, k))
                        // The end time and distance are those of the first sample below STOP_KMH,
                        // without interpolation.
                        brake = better(brake, Run(t[k] - ta, 0f, dist[k] - da, lap = lapAt(k), at = ta), "brake")
                    break
                }
            }
        }
        return Result(z100, r80, m400, m1000, brake)
    }

    /**
     * The newcomer replaces the current run only if its score is strictly lower, so on a tie the
     * earlier run is kept.
     */
    private fun better(a: Run?, b: Run?, k: String): Run? =
        if (b == null || (a != null && !(score(k, b) < score(k, a)))) a else b

    fun analyze(tel: Telemetry): Result = analyze(tel.t, tel.kmh, cumDist(tel.lat, tel.lon), tel.lap, tel.alt, tel.gLat)

    // --- Affichage ------------------------------------------------------
    fun secs(ms: Long): String = String.format(java.util.Locale.ROOT, "%.2f", ms / 1000.0).replace('.', ',') + " s"
    fun meters(m: Float): String = String.format(java.util.Locale.ROOT, "%.1f", m).replace('.', ',') + " m"
    fun text(k: String, r: Run): String = if (k == "brake") meters(r.meters) else secs(r.ms)

    // --- Cache JSON sur disque ------------------------------------------
    fun toJson(r: Result): String {
        val o = org.json.JSONObject()
        o.put("v", CALC)
        fun put(k: String, run: Run?) {
            if (run != null) o.put(k, org.json.JSONObject().put("ms", run.ms).put("v", run.kmh.toDouble())
                .put("m", run.meters.toDouble()).put("lap", run.lap).put("at", run.at))
        }
        KEYS.forEach { put(it, of(r, it)) }
        return o.toString()
    }
    fun fromJson(s: String): Result? {
        return try {
            val o = org.json.JSONObject(s)
            // A cache without "v" reads as 1 and is rejected, just like any other format.
            if (o.optInt("v", 1) != CALC) return null // cache d'un autre format → recalcul
            fun p(k: String): Run? = o.optJSONObject(k)?.let {
                // A missing "ms" throws, and the whole cache is then treated as absent.
                Run(it.getLong("ms"), it.optDouble("v").toFloat(), it.optDouble("m").toFloat(),
                    it.optInt("lap"), it.optLong("at"))
            }
            Result(p("z100"), p("r80"), p("m400"), p("m1000"), p("brake"))
        } catch (_: Throwable) { null }
    }

    private fun file(ctx: android.content.Context, sessionId: String) =
        java.io.File(java.io.File(ctx.filesDir, "perf"), "$sessionId.json")

    /** Résultat en cache, ou null s'il est absent ou antérieur à la dernière modification de la session. */
    fun cached(ctx: android.content.Context, s: TrackSession): Result? {
        val f = file(ctx, s.id)
        // Compares the file's modification time in milliseconds against updatedAt. A session
        // edited after the cache was written forces a recomputation.
        return if (f.exists() && f.lastModified() >= s.updatedAt) fromJson(f.readText()) else null
    }

    /** Évaluées depuis le cache disque ; sinon analysées depuis la télémétrie (puis mises en cache). */
    fun forSession(ctx: android.content.Context, s: TrackSession): Result? {
        cached(ctx, s)?.let { return it }
        if (s.telemetry.isEmpty()) return null
        val tel = TelemetryStore.loadFile(ctx, s.telemetry) ?: return null
        val r = analyze(tel.data)
        // A write failure is ignored: the result is still returned and will be recomputed on the
        // next call.
        try { file(ctx, s.id).also { it.parentFile?.mkdirs() }.writeText(toJson(r)) } catch (_: Throwable) {}
        RunLog.i("perf", "Performances de la session ${s.number} : " + KEYS.mapNotNull { k -> of(r, k)?.let { "$k ${text(k, it)}" } }.joinToString(", ").ifEmpty { "aucune" })
        return r
    }

    /** Performances record d'une voiture, exclusivement depuis le cache (jamais de calcul). */
    fun bestFor(ctx: android.content.Context, carId: String): Map<String, Pair<Run, TrackSession>> {
        val best = HashMap<String, Pair<Run, TrackSession>>()
        val dayIds = Repo.data.days.filter { it.carId == carId }.map { it.id }.toSet()
        for (s in Repo.data.sessions.filter { it.dayId in dayIds }) {
            // Sessions never analysed have no cache and contribute nothing here.
            val r = cached(ctx, s) ?: continue
            for (k in KEYS) {
                val run = of(r, k) ?: continue
                val cur = best[k]
                if (cur == null || score(k, run) < score(k, cur.first)) best[k] = run to s
            }
        }
        return best
    }
}
