package com.example.pitbox

import kotlin.math.abs
import kotlin.math.sqrt

/** Estimation live du G (IMU téléphone) d'un run téléphone seul : g suivi en passe-bas
 *  → longitudinal (accélération-freinage) et latéral (virage), signe latéral appris
 *  sur le différentiel de cap GPS. Sans axe avant calibré, G tiré du GPS. */
object PhoneLiveG {
    private var grav: DoubleArray? = null
    private var fixedGrav = false
    private var fwd: DoubleArray? = null
    @Volatile var long = 0.0; private set
    @Volatile var lat = 0.0; private set
    @Volatile var speedMs = 0.0; private set
    private var latAcc = 0.0
    private var corrSum = 0.0
    private var prev: PhoneGpsCsv.Point? = null
    private var prevV = -1.0

    /** Recharge la calibration (g, axe avant) et remet l'estimation à zéro. */
    fun reset() {
        val c = AccCalib.load()
        grav = c.gravity; fixedGrav = c.gravity != null
        fwd = c.forward; long = 0.0; lat = 0.0; speedMs = 0.0
        latAcc = 0.0; corrSum = 0.0; prev = null; prevV = -1.0
    }

    private fun dot(a: DoubleArray, b: DoubleArray) = a[0] * b[0] + a[1] * b[1] + a[2] * b[2]
    private fun unit(a: DoubleArray): DoubleArray {
        val n = sqrt(dot(a, a)); return if (n == 0.0) a else DoubleArray(3) { a[it] / n }
    }
    private fun cross(a: DoubleArray, b: DoubleArray) = doubleArrayOf(
        a[1] * b[2] - a[2] * b[1],
        a[2] * b[0] - a[0] * b[2],
        a[0] * b[1] - a[1] * b[0],
    )

    /** `follow` : part de la mesure mêlée à g à chaque échantillon (ignorée si g fixe). */
    fun acc(x: Double, y: Double, z: Double, follow: Double = 0.02): Boolean {
        val a = doubleArrayOf(x, y, z)
        // Without calibration, the first sample seeds gravity, so the first reading has zero
        // linear acceleration.
        val g = grav ?: a.copyOf()
        // g fixe si connu par la calibration, sinon suivi au passe-bas
        val ng = if (fixedGrav) g else DoubleArray(3) { g[it] * (1 - follow) + a[it] * follow }
        grav = ng
        val f = fwd ?: return false
        val gi = unit(ng)
        // Forward is projected onto the plane normal to gravity, so phone tilt doesn't leak g into
        // the longitudinal value.
        val fh = unit(DoubleArray(3) { f[it] - dot(f, gi) * gi[it] }) // avant horizontal
        val side = cross(gi, fh)                                      // gauche horizontal
        val lin = DoubleArray(3) { a[it] - ng[it] }                   // linéaire (sans g)
        // Kept unsigned so the GPS comparison in gps() learns the sign from the raw IMU value.
        latAcc = dot(lin, side) / 9.81
        long = (dot(lin, fh) / 9.81).coerceIn(-3.0, 3.0)
        // While corrSum is zero or positive the raw sign is used; once it is negative the sign is
        // flipped.
        lat = (if (corrSum < 0) -latAcc else latAcc).coerceIn(-3.0, 3.0)
        return true
    }

    /** Vitesse = vitesse du fix GPS.
     *  Si le fix n'a pas de vitesse (speedMs < 0), repli sur dist/écart d'horodatage
     *  de ces mêmes points. */
    fun gps(p: PhoneGpsCsv.Point) {
        val q = prev
        val dt = if (q == null) 0.0 else (p.t - q.t) / 1000.0
        val v = when {
            p.speedMs >= 0 -> p.speedMs
            q != null && dt > 0 -> RaceBox.meters(q.lat, q.lon, p.lat, p.lon) / dt
            else -> 0.0
        }
        speedMs = v
        var gl = 0.0
        var gt = 0.0
        // GPS G is only computed for gaps between 0.1 and 5 s; otherwise both stay 0.
        if (q != null && dt in 0.1..5.0) {
            // prevV is -1 until a speed has been seen, so there is no acceleration from a made-up
            // start speed.
            if (prevV >= 0) gl = (v - prevV) / dt / 9.81
            if (p.bearing >= 0 && q.bearing >= 0) {
                var d = p.bearing - q.bearing
                // Wraps the heading change into ±180°: 350° → 10° gives +20°, not -340°.
                if (d > 180) d -= 360
                if (d < -180) d += 360
                // Yaw rate times speed: 10° in 1 s at 20 m/s gives 0.1745 × 20 / 9.81 ≈ 0.36 g.
                gt = Math.PI * d / 180.0 * v / dt / 9.81
            }
        }
        // Values above 2.5 g are treated as GPS jumps and become 0.
        if (abs(gl) > 2.5) gl = 0.0
        if (abs(gt) > 2.5) gt = 0.0
        if (fwd == null) { long = gl; lat = gt } // sans calibration : G du GPS
        else if (abs(gt) > 0.15) corrSum += latAcc * gt // apprentissage du signe latéral
        prev = p
        prevV = if (p.speedMs >= 0 || (q != null && dt > 0)) v else -1.0
    }
}
