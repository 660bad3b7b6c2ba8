package com.example.pitbox

import java.util.Locale
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.ln

/**
 * Rapport engagé déduit de (RPM, vitesse). Le ratio rpm/vitesse forme un palier
 * par rapport : le 1er rapport a le ratio le PLUS HAUT, et plus on monte, plus
 * le ratio chute.
 */
object Gears {
    const val TOL = 0.05   // marge logarithmique autour d'un palier (~5 %)

    // ── Synchronisation du temps OBD sur la piste GPS ──────────────────────────

    /** Décalage (ms, de −500 à 2500 par pas de 50) qui minimise l'écart moyen
     *  entre la vitesse OBD et la piste GPS. Null si trop peu de mouvement
     *  ( < 15 échantillons au-dessus de 20 km/h). */
    fun lag(obdT: LongArray, obdKmh: FloatArray,
            gpsAt: (Long) -> Float?): Long? {
        val idx = obdT.indices.filter { obdKmh[it] > 20f }
        if (idx.size < 15) return null
        var best: Long? = null; var bestEr = Double.MAX_VALUE
        var lag = -500L
        while (lag <= 2500L) {
            var err = 0.0; var n = 0
            // An OBD sample at time t is compared with GPS at t - lag. Samples with no GPS value
            // are left out of the mean.
            for (i in idx) gpsAt(obdT[i] - lag)?.let { err += abs(it - obdKmh[i]).toDouble(); n++ }
            // Strict < keeps the smallest lag on ties. Null if no lag reaches 15 matched samples.
            if (n >= 15 && err / n < bestEr) { bestEr = err / n; best = lag }
            lag += 50
        }
        return best
    }

    /** Vrai si ≥75 % des ratios (au moins 50) sont à ~5 % d'un palier appris. */
    fun reliable(r: FloatArray, centers: FloatArray?): Boolean {
        if (centers == null || r.size < 50) return false
        var n = 0
        // |ln(x/c)| <= 0.05 is about ±5 %. Example: c=100, x=104 gives 0.039 and counts.
        for (x in r) if (centers.any { abs(ln((x / it).toDouble())) <= TOL }) n++
        return n >= r.size * 0.75
    }
    /** Un ratio rpm/vitesse par échantillon « exploitable » : roulant (>20 km/h)
     *  et moteur tournant (>1200 rpm). */
    fun ratios(rpm: FloatArray, kmh: FloatArray): FloatArray =
        buildList {
            for (i in rpm.indices) {
                // A kmh array shorter than rpm reads as 0 and the sample is skipped.
                val v = kmh.getOrElse(i) { 0f }
                if (v > 20f && rpm[i] > 1200f) add(rpm[i] / v)
            }
        }.toFloatArray()

    /** Apprentissage non supervisé : regroupe les ratios rpm/vitesse en "n" paliers
     *  (log-moyennes) et renvoie les centres triés du PLUS HAUT au PLUS BAS ratio —
     *  soit du 1er → n-ème rapport. null si n hors de 1..9 ou pas assez de données
     *  pour ce n. */
    fun learn(r: FloatArray, n: Int): FloatArray? {
        if (n !in 1..9 || r.size < n * 20) return null
        val lr = r.map { ln(it.toDouble()) }.sorted()
        // centres initiaux : quantiles uniformes
        val c = DoubleArray(n) { k ->
            val q = (k + 0.5) / n
            // Example: n=3 over 60 sorted logs seeds the indices 10, 30 and 50.
            lr[((q * lr.size).toInt()).coerceIn(0, lr.size - 1)]
        }
        repeat(25) {
            val sum = DoubleArray(n); val cnt = IntArray(n)
            for (v in lr) {
                var b = 0                       // centre le plus proche
                for (k in 1 until n) if (abs(v - c[k]) < abs(v - c[b])) b = k
                sum[b] += v; cnt[b]++
            }
            // An empty cluster keeps its previous centre.
            for (k in 0 until n) if (cnt[k] > 0) c[k] = sum[k] / cnt[k]
        }
        // Highest ratio first, so index 0 is 1st gear.
        return c.sortedDescending().map { exp(it).toFloat() }.toFloatArray()
    }

    /**
     * Rapport engagé d'après le rpm et la vitesse instantanés contre les centres
     * appris, sans stabilisation. null si centres inconnus, vitesse < 8 km/h,
     * rpm < 800 ou aucun palier à ~5 %.
     */
    fun at(rpm: Float?, kmh: Float, centers: FloatArray?): Int? {
        if (rpm == null || centers == null || centers.isEmpty() || kmh < 8f || rpm < 800f) return null
        val lnr = ln((rpm / kmh).toDouble())
        var b = 0
        for (k in centers.indices) if (abs(lnr - ln(centers[k].toDouble())) <
            abs(lnr - ln(centers[b].toDouble()))) b = k
        return if (abs(lnr - ln(centers[b].toDouble())) <= TOL) b + 1 else null
    }

    /**
     * Locale.ROOT forces '.' as the decimal mark. A ',' decimal would clash with the ',' separator
     * and split each value in two.
     */
    fun toText(c: FloatArray) = c.joinToString(",") { "%.2f".format(Locale.ROOT, it) }
    fun fromText(s: String?): FloatArray? =
        s?.split(",")?.mapNotNull { it.toFloatOrNull() }?.takeIf { it.isNotEmpty() }?.toFloatArray()

    /** Paliers mémorisés d'UNE voiture (clé = carId). Un carId vide lit la
     *  dernière config enregistrée. */
    fun saved(carId: String?): FloatArray? =
        fromText(Prefs.sp.getString("gears_" + carId.orEmpty(),
            if (carId.isNullOrBlank()) Prefs.sp.getString("gears_last", null) else null))
    /**
     * Writes both the per-car key and gears_last, the fallback for a blank carId.
     */
    fun save(carId: String?, c: FloatArray) = Prefs.sp.edit()
        .putString("gears_" + carId.orEmpty(), toText(c))
        .putString("gears_last", toText(c)).apply()

    /** Mémorise le régime max et la ligne rouge de la voiture. */
    fun saveEngine(car: Car) = Prefs.sp.edit()
        .putFloat("rpm_max_last", rpmMax(car))
        .putFloat("redline_last", redline(car)).apply()
    /**
     * A missing peak is stored as 0 and comes back as null, so the saved values apply.
     */
    fun lastMax() = effective(Prefs.sp.getFloat("rpm_max_last", 8000f),
        Prefs.sp.getFloat("redline_last", 6800f), lastPeak()).first
    fun lastRedline() = effective(Prefs.sp.getFloat("rpm_max_last", 8000f),
        Prefs.sp.getFloat("redline_last", 6800f), lastPeak()).second

    /** Dernier PIC de rpm mesuré, par voiture et en dernier global. */
    fun savePeak(carId: String?, p: Float) = Prefs.sp.edit()
        .putFloat("rpm_peak_" + carId.orEmpty(), p)
        .putFloat("rpm_peak_last", p).apply()
    fun lastPeak(): Float? = Prefs.sp.getFloat("rpm_peak_last", 0f).takeIf { it > 0f }

    /** Le régime max RÉELLEMENT atteint ne les tire que s'il pousse près du
     *  plafond (entre 90 % et 100 % du max). */
    fun effective(max: Float, redline: Float, peak: Float?): Pair<Float, Float> =
        if (peak == null || peak < max * 0.9f || peak >= max) max to redline
        else peak to (redline - (max - peak)).coerceAtLeast(peak * 0.5f)

    /**
     * Unparseable values or values under 2000 fall back to 8000.
     */
    fun rpmMax(car: Car?): Float = car?.rpmMax?.toFloatOrNull()?.takeIf { it >= 2000f } ?: 8000f

    /** Ligne rouge : saisie, à défaut à ~85 % du régime max. */
    fun redline(car: Car?): Float = car?.redline?.toFloatOrNull()?.takeIf { it >= 1000f }
        ?: rpmMax(car) * 0.85f

    /** Rapport stabilisé ([Stable]) pour chaque échantillon de rpm ; 0 si aucun. */
    fun track(rt: LongArray, rv: FloatArray, kmhAt: (Long) -> Float,
              centers: FloatArray?): FloatArray {
        // One Stable for the whole array, so rt must be in time order.
        val st = Stable()
        return FloatArray(rt.size) { i ->
            (st.push(rt[i], at(rv[i], kmhAt(rt[i]), centers)) ?: 0).toFloat()
        }
    }

    /** 99,8ᵉ centile du régime (au moins 200 échantillons), pas le max dur. */
    fun peak(rv: FloatArray): Float? {
        if (rv.size < 200) return null
        val s = rv.sortedArray()
        // Example: 1000 samples gives index 997, which ignores the top ~0.2 % of spikes.
        return s[((s.size - 1) * 0.998).toInt()]
    }

    /**
     * Débruiteur temporel du rapport. Une transition n'est acceptée qu'après
     * [confirmMs] de lecture continue ; les trous (rapport 0) ne réinitialisent
     * qu'après [holdMs]. Renvoie le rapport courant (null tant qu'aucun).
     */
    class Stable(private val confirmMs: Long = 600, private val holdMs: Long = 400) {
        private var cur = 0
        private var cand = 0
        private var candSince = 0L
        /**
         * MIN_VALUE / 2 keeps t - lastSeen from overflowing, and it makes the first gap count as
         * longer than holdMs.
         */
        private var lastSeen = Long.MIN_VALUE / 2

        fun push(t: Long, g: Int?): Int? {
            val gi = g ?: 0
            // Gaps shorter than holdMs keep the gear and do not touch the candidate.
            if (gi == 0) { if (t - lastSeen > holdMs) cur = 0 }
            else {
                lastSeen = t
                // From no gear, a reading is taken at once. Reading the current gear again drops
                // any candidate.
                if (cur == 0 || gi == cur) { cur = gi; cand = 0 }
                else if (gi == cand) { if (t - candSince >= confirmMs) { cur = gi; cand = 0 } }
                else { cand = gi; candSince = t }
            }
            return cur.takeIf { it > 0 }
        }
    }
}
