package com.example.pitbox

import kotlinx.coroutines.launch
import kotlin.math.max
import kotlin.math.min

object ThrottleCal {
    // Each car reports its OBD throttle over its own range: a (min,max) range is learned per
    // car from its sessions, and the raw throttle is scaled linearly to 0–100 over that range.

    const val MIN_HI = 50.0
    /**
     * A range (10,90) is usable because 90 ≥ 50 and 80 ≥ 40, so a raw 50 scales to (50−10)/80×100
     * = 50.
     */
    const val MIN_SPAN = 40.0

    // A learned range is only trusted once its max and span are wide enough.
    fun usable(lo: Double, hi: Double): Boolean = hi >= MIN_HI && hi - lo >= MIN_SPAN

    // Pure normalize: linear 0–100 over the car's own range; unchanged if the range isn't usable.
    fun scale(v: Double, lo: Double, hi: Double): Double =
        if (!usable(lo, hi)) v else ((v - lo) / (hi - lo) * 100.0).coerceIn(0.0, 100.0)

    // Pure: merge a session's observed min/max into the car's cumulative range.
    fun learn(old: Pair<Double, Double>?, values: FloatArray): Pair<Double, Double>? {
        // No samples keep the old range, including a null one.
        if (values.isEmpty()) return old
        val lo = values.min().toDouble(); val hi = values.max().toDouble()
        return if (old == null) lo to hi else min(old.first, lo) to max(old.second, hi)
    }

    internal fun key(carId: String) = "thr_cal_$carId"   // one range per car

    // The day's car if set, otherwise the car bound to the known reader at this address.
    fun carFor(dayCar: String, readers: List<ObdKnown.Reader>, address: String): String? =
        dayCar.takeIf { it.isNotBlank() }
            ?: readers.firstOrNull { it.address == address && address.isNotEmpty() }
                ?.carId?.takeIf { it.isNotBlank() }

    @Volatile private var lcCar: String? = null
    @Volatile private var lcKey: Triple<String, String, Int>? = null

    // Current car, recomputed only when the day car, the OBD address or the reader list changes.
    fun liveCar(): String? {
        // The reader list's tick is part of the key, so a change to the list also forces a new
        // lookup.
        val k = Triple(ObdKnown.dayCarId, Prefs.obdAddress, ObdKnown.tick.intValue)
        if (k != lcKey) { lcCar = carFor(k.first, ObdKnown.list, k.second); lcKey = k }
        return lcCar
    }

    var on: Boolean
        get() = Prefs.sp.getBoolean("thr_cal_on", true)
        set(v) { Prefs.sp.edit().putBoolean("thr_cal_on", v).apply() }

    // The car's learned OBD throttle range (min,max), or null if not yet learned for it.
    fun get(carId: String?): Pair<Double, Double>? {
        val car = carId?.takeIf { it.isNotBlank() } ?: return null
        val s = Prefs.sp.getString(key(car), null) ?: return null
        // The value is stored as "lo,hi". Any other shape, such as an unparseable part or a wrong
        // count, reads as not learned.
        val p = s.split(",").mapNotNull { it.toDoubleOrNull() }.takeIf { it.size == 2 } ?: return null
        return p[0] to p[1]
    }

    // Live: merge new observed min/max into THIS CAR's cumulative range.
    fun learnFrom(carId: String?, values: FloatArray) {
        val car = carId?.takeIf { it.isNotBlank() } ?: return
        val old = get(car)
        val next = learn(old, values) ?: return
        // When the range didn't widen, the preference write and the log line are both skipped.
        if (next == old) return
        val s = "${next.first},${next.second}"
        Prefs.sp.edit().putString(key(car), s).putString("thr_cal_last", s).apply()
        RunLog.i("obd", "Gaz : plage apprise %.0f–%.0f %%".format(next.first, next.second))
    }

    // Clear the car's learned range; it is learned again from later sessions.
    fun reset(carId: String?) {
        val e = Prefs.sp.edit()
        carId?.takeIf { it.isNotBlank() }?.let { e.remove(key(it)) }
        // These shared keys are cleared even when carId is null or blank.
        e.remove("thr_cal_any").remove("thr_cal_last").apply()
        RunLog.i("obd", "Gaz : plage de la voiture remise à zéro (réapprise aux prochaines sessions)")
    }

    // Wipe each given car's learned range, then re-learn it from that car's own past sessions
    // (off the main thread).
    fun relearnCars(ctx: android.content.Context, cars: Collection<String>) {
        val app = ctx.applicationContext
        com.example.pitbox.PitBoxApp.scope.launch(kotlinx.coroutines.Dispatchers.IO) {
            for (car in cars.filter { it.isNotBlank() }.distinct()) {
                // The old range is removed first so learnFrom starts from null. Otherwise learn
                // only widens, and the old extremes would survive the relearn.
                Prefs.sp.edit().remove(key(car)).apply()
                val dayIds = Repo.data.days.filter { it.carId == car }.map { it.id }.toSet()
                var done = 0
                for (s in Repo.data.sessions.filter { it.dayId in dayIds && it.obdFile.isNotEmpty() }) {
                    val recs = try { ObdRec.parse(TelemetryStore.text(app, s.obdFile) ?: "").let {
                        // When the start is known, samples are cut to the session's own span. A
                        // parse or read failure counts as no data for that session.
                        if (s.startedAt > 0) ObdRec.window(it, s.startedAt, s.startedAt + s.durationMs) else it } } catch (_: Throwable) { emptyList() }
                    val (_, vals) = ObdRec.series(recs, "throttle")
                    if (vals.isNotEmpty()) { learnFrom(car, vals); done++ }
                }
                RunLog.i("obd", "Gaz : plage de la voiture réapprise sur $done session(s) après changement de voiture")
            }
        }
    }

    // Pure display rule: UI shows the normalized value iff on and there's a car range.
    fun show(v: Double?, carId: String?): Double? {
        if (v != null && on) {
            // With no learned range the raw value is shown. An unusable range also comes back raw
            // from scale.
            val c = get(carId) ?: return v
            return scale(v, c.first, c.second)
        }
        return v
    }
}
