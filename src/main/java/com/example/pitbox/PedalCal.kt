package com.example.pitbox

/**
 * Per-car pedal calibration: remembers the widest sensor range observed for
 * each car and rescales displayed values to that range. Stored in Prefs.
 */
object PedalCal {
    private fun key(car: String) = "ped_cal_" + car

    /** Stored (min,max) sensor range for this car, or null if none is stored or it can't be parsed. */
    fun get(car: String?): Pair<Double, Double>? {
        // A null or blank car name means no calibration.
        val c = car?.ifBlank { null } ?: return null
        val s = Prefs.sp.getString(key(c), null) ?: return null
        // Unparseable parts are dropped, and anything other than exactly two numbers counts as no
        // stored range.
        val p = s.split(",").mapNotNull { it.toDoubleOrNull() }
        return if (p.size == 2) p[0] to p[1] else null
    }

    /** Pure widen step (no Prefs): extend [old] to include [v]; null old → degenerate range at [v]. */
    fun widen(old: Pair<Double, Double>?, v: Double): Pair<Double, Double> =
        if (old == null) v to v else minOf(old.first, v) to maxOf(old.second, v)

    /** Widen this car's stored range to include [v]; only writes when the range changes. */
    fun observe(car: String?, v: Double) {
        val c = car?.ifBlank { null } ?: return
        val cur = get(c)
        val nv = widen(cur, v)
        // Unchanged ranges skip the Prefs write. For example, a stored 0.1,0.9 with v=0.5 writes
        // nothing.
        if (nv != cur) Prefs.sp.edit().putString(key(c), "${nv.first},${nv.second}").apply()
    }

    /** Forget the stored range for this car. */
    fun reset(car: String?) {
        val c = car?.ifBlank { null } ?: return
        Prefs.sp.edit().remove(key(c)).apply()
    }

    /**
     * The value to display: scaled to the stored range when calibration is on
     * and a range exists for this car; otherwise [v] unchanged.
     */
    fun show(v: Double?, car: String?): Double? = when {
        // A null value passes through, and the calibration switch is ThrottleCal.on rather than
        // per car.
        v == null || !ThrottleCal.on -> v
        else -> {
            val r = get(car) ?: return v
            ThrottleCal.scale(v, r.first, r.second)
        }
    }
}
