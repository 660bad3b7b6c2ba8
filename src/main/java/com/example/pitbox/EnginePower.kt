package com.example.pitbox

import kotlin.math.ceil

/**
 * Engine torque (Nm) and power (ch), taken from the OBD values and the live torque curve.
 * HUD frames are filled from here so that Nm and ch always form one pair.
 */
object EnginePower {
    @Volatile
    private var cached: List<Curves.Pt> = emptyList()
    @Volatile
    private var cachedAt = 0L

    /** Metric horsepower from torque in Nm and engine speed in rpm. */
    fun ch(nm: Float, rpm: Float): Float = nm * rpm / 7023.5f

    /** Current torque and power of the engine. */
    data class Now(
        val nm: Float,
        val ch: Float,
        /** true when the torque is the OBD-reported value; false for an estimate from the curve. */
        val measured: Boolean,
    )

    /**
     * @param torquePct  OBD torque demand in percent of [refNm]
     * @param refNm      OBD reference torque; falls back to the curve's peak
     * @param load       engine load in percent, used on the curve when there is no torque demand
     * @param pedal      throttle position in percent
     */
    fun now(
        rpm: Float?, torquePct: Float?, refNm: Float?,
        load: Float?, pedal: Float?,
        curve: List<Curves.Pt>,
    ): Now? {
        /**
         * Zero or negative rpm gives no pair.
         */
        if (rpm == null || rpm <= 0f) return null
        val rEng = rpm
        val ref = if (refNm != null && refNm > 0f) refNm else curve.mapNotNull { it.nm }.maxOrNull()
        // Without torque demand or reference: estimate on the curve from the load, else the pedal.
        if (torquePct == null || ref == null) {
            if (curve.size < 2) return null
            val full = Curves.at(curve, rEng.coerceIn(curve.first().rpm, curve.last().rpm), true)
                ?: return null
            // Load is preferred over pedal; with neither, no estimate is given.
            val ev = load ?: pedal ?: return null
            val nm = full * (ev / 100f).coerceIn(0f, 1f)
            return Now(nm, ch(nm, rEng), measured = false)
        }
        val nm = ((torquePct / 100f) * ref).coerceAtLeast(0f)
        if (curve.size < 2) return Now(nm, ch(nm, rEng), true)
        /**
         * The curve is read at rpm clamped to its range, but power uses the real rpm, e.g. 300 Nm
         * at 5000 rpm gives about 213.6 ch.
         */
        val rc = rEng.coerceIn(curve.first().rpm, curve.last().rpm)
        val full = Curves.at(curve, rc, true) ?: return Now(nm, ch(nm, rEng), true)
        // With a pedal reading, the OBD torque is averaged with the pedal's share of the curve;
        // the result never exceeds the curve.
        val sum = if (pedal != null) {
            (nm + full * (pedal / 100f).coerceIn(0f, 1f)) * 0.5f
        } else {
            nm
        }.coerceIn(0f, full)
        /**
         * Averaging example: 200 Nm reported, 300 Nm on the curve and pedal at 50 % give (200 +
         * 150) / 2 = 175 Nm, flagged as estimated. Measured holds only when neither averaging nor
         * the clamp changed the value.
         */
        return Now(sum, ch(sum, rEng), measured = sum == nm)
    }

    /**
     * Upper end of the torque or power scale: the curve's peak, else the reference torque,
     * else 400 Nm / 300 ch.
     */
    fun scaleMax(torque: Boolean, refNm: Float?, curve: List<Curves.Pt> = curve()): Float {
        fun ref(): Float? = refNm ?: runCatching { Obd.values["tqref"]?.toFloat() }.getOrNull()
        val m = if (torque) {
            curve.mapNotNull { it.nm }.maxOrNull() ?: ref()
        } else {
            curve.mapNotNull { it.ch }.maxOrNull()
                ?: ref()?.let { ch(it, 5200f) }
        } ?: (if (torque) 400f else 300f)
        // The scale snaps up to the next step, so the peak stays inside it.
        val step = if (m > 250f) 50f else 25f
        // Example: a 263 peak snaps to 300 in steps of 50; a zero peak still gives one step.
        return (ceil(m / step) * step).coerceAtLeast(step)
    }

    fun curve(): List<Curves.Pt> {
        val now = System.currentTimeMillis()
        // Reloads at most every 5 s; a failed load caches an empty list until the next reload.
        if (now - cachedAt > 5000) {
            cached = runCatching { Curves.loadLive() }.getOrDefault(emptyList())
            cachedAt = now
        }
        return cached
    }

    /** Fills the frame from the live OBD values. */
    fun live(f: HudFrame) {
        val v = Obd.values
        val rpm = f.rpm
        val tpct = v["torque"]?.toFloat()
        val ref = v["tqref"]?.toFloat()
        val load = v["load"]?.toFloat()
        apply(f, now(rpm, tpct, ref, load, f.throttle, curve()))
    }

    /** Fills the frame from a torque percentage of [refNm] only. */
    fun fill(f: HudFrame, torquePct: Float?, refNm: Float?) {
        apply(f, torquePct?.let { now(f.rpm, it, refNm, null, null, curve()) })
    }

    private fun apply(f: HudFrame, n: Now?) {
        f.nm = n?.nm
        f.ch = n?.ch
        // A missing pair counts as measured, so pwrEst is false.
        f.pwrEst = n != null && !n.measured
    }

    /** The frame's (Nm, ch) pair, or null when either is missing. */
    fun of(f: HudFrame): Now? = f.nm?.let { nm -> f.ch?.let { Now(nm, it, !f.pwrEst) } }
}
