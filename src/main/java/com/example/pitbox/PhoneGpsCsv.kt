/*
 * Turns a session of timed GPS fixes, plus optional phone accelerometer samples, into CSV text
 * with speed and longitudinal and lateral g per fix. build first derives speed and g from
 * consecutive fixes, then asks accelG to orient the accelerometer to the vehicle. accelG takes
 * gravity from the mean sample, averages horizontal acceleration in a one-second window around
 * each fix, and fits a rotation of that plane against the GPS longitudinal g. When a fit is
 * accepted, its g columns replace the GPS-derived ones and the device label says so; otherwise the
 * GPS values are written.
 */
package com.example.pitbox

import java.util.Locale
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin
import kotlin.math.sqrt

object PhoneGpsCsv {
    const val DEVICE = "PitBox GPS telephone 1 Hz"
    const val DEVICE_ACC = "PitBox GPS telephone 1 Hz + accelerometre"

    /**
     * A null device name gives false.
     */
    fun withAcc(device: String?): Boolean = device?.endsWith("+ accelerometre") == true
    const val DEVICE_EXT = "PitBox GPS Bluetooth"
    const val DEVICE_EXT_ACC = "PitBox GPS Bluetooth + accelerometre"

    /**
     * Matching by prefix accepts both Bluetooth labels, with or without the accelerometer suffix.
     */
    fun isExt(device: String?): Boolean = device?.startsWith("PitBox GPS Bluetooth") == true

    /**
     * Largest angle in degrees between a stored calibration gravity and the session's mean gravity
     * for accelG to treat the phone mount as unchanged.
     */
    const val SAME_MOUNT_DEG = 8.0

    /**
     * These vector helpers read only the first three components.
     */
    private fun DoubleArray.dot(o: DoubleArray) = this[0] * o[0] + this[1] * o[1] + this[2] * o[2]
    private fun DoubleArray.len() = sqrt(dot(this))
    private fun DoubleArray.unit(): DoubleArray {
        val l = len()
        return DoubleArray(3) { this[it] / l }
    }
    private fun DoubleArray.cross(o: DoubleArray) = doubleArrayOf(
        this[1] * o[2] - this[2] * o[1],
        this[2] * o[0] - this[0] * o[2],
        this[0] * o[1] - this[1] * o[0],
    )
    /**
     * The cosine is clamped to [-1, 1] because rounding can push it slightly past 1, and acos
     * would then return NaN.
     */
    fun angle(a: DoubleArray, b: DoubleArray) =
        Math.toDegrees(
            acos((a.dot(b) / (a.len() * b.len())).coerceIn(-1.0, 1.0))
        )

    data class Acc(val t: Long, val x: Double, val y: Double, val z: Double) {
        fun line() = "$t;$x;$y;$z"

        override fun toString() = "$t$x$y$z)"

        companion object {
            /**
             * Needs exactly four fields, and any number that fails to convert yields null instead
             * of an exception.
             */
            fun parse(s: String): Acc? = s.split(*charArrayOf()).takeIf { it.size == 4 }?.let {
                runCatching {
                    Acc(
                        it[0].toLong(),
                        it[1].toDouble(),
                        it[2].toDouble(),
                        it[3].toDouble()
                    )
                }.getOrNull()
            }
        }
    }

    /**
     * A negative speedMs or bearing marks the value as unknown, and build then derives or skips
     * it.
     */
    data class Point(
        val t: Long,
        val lat: Double,
        val lon: Double,
        val speedMs: Double,
        val bearing: Double,
        val alt: Double? = null,
    ) {
        /**
         * Altitude is written as a sixth field only when present, which is why parse accepts five
         * or six fields.
         */
        fun line() =
            if (alt == null) "$t;$lat;$lon;$speedMs;$bearing" else "$t;$lat;$lon;$speedMs;$bearing;$alt"

        override fun toString() =
            "Point(t=$t, lat=$lat, lon=$lon, speedMs=$speedMs, bearing=$bearing$alt)"

        companion object {
            fun parse(s: String): Point? {
                val p = s.split(*charArrayOf());
                if (p.size != 5 && p.size != 6) return null
                return runCatching {
                    Point(
                        p[0].toLong(),
                        p[1].toDouble(),
                        p[2].toDouble(),
                        p[3].toDouble(),
                        p[4].toDouble(),
                        p.getOrNull(5)?.toDouble()
                    )
                }
                    .getOrNull()
            }
        }
    }

    /**
     * lon and lat hold one g value per GPS point, and forward is the horizontal unit vector in
     * sensor axes. usedCalib is true when calibration gravity or the calibration forward axis was
     * used.
     */
    class AccResult(
        val lon: DoubleArray,

        val lat: DoubleArray,

        val gravity: DoubleArray,

        val forward: DoubleArray,

        val usedCalib: Boolean,
    )

    data class Calib(val gravity: DoubleArray?, val forward: DoubleArray?)

    /**
     * Both lists must be sorted by time, because the window scan below only moves forward, and
     * gpsLong and gpsLat must match pts in length. Returns null when there is too little data, the
     * mean is under 5 (about half the 9.81 used as one g), or no orientation is accepted.
     */
    fun accelG(
        pts: List<Point>,
        acc: List<Acc>,
        gpsLong: DoubleArray,
        gpsLat: DoubleArray,
        calib: Calib? = null,
    ): AccResult? {
        if (acc.size < 50 || pts.size < 30) return null

        val mean = doubleArrayOf(
            acc.sumOf { it.x } / acc.size,
            acc.sumOf { it.y } / acc.size,
            acc.sumOf { it.z } / acc.size,
        )
        if (mean.len() < 5) return null
        /**
         * On the same mount the calibration gravity is subtracted instead of this session's mean.
         */
        val sameMount = calib?.gravity?.let { angle(it, mean) < SAME_MOUNT_DEG } == true
        val grav = if (sameMount) calib!!.gravity!! else mean
        val gu = grav.unit()

        // Horizontal basis perpendicular to gravity
        val aRef = if (kotlin.math.abs(gu[0]) < 0.9) doubleArrayOf(1.0, 0.0, 0.0) else doubleArrayOf(0.0, 1.0, 0.0)
        /**
         * The reference axis is chosen not to lie near gravity, so this cross product stays far
         * from zero; for gravity along x, the y axis is used.
         */
        val e1 = (gu.cross(aRef)).unit()
        /**
         * e2 is already unit length, since gu and e1 are perpendicular unit vectors.
         */
        val e2 = gu.cross(e1)

        // Mean horizontal acceleration around each GPS fix
        val h1 = DoubleArray(pts.size)
        val h2 = DoubleArray(pts.size)
        val ok = BooleanArray(pts.size)
        /**
         * 500 ms on each side gives a one-second window, one per fix at 1 Hz.
         */
        val win = 500L
        var j = 0
        for ((i, q) in pts.withIndex()) {
            // Skips samples older than the window start, and j is never moved back for later
            // fixes.
            while (j < acc.size && acc[j].t < q.t - win) j++
            var x = 0.0; var y = 0.0
            var n = 0
            var k = j
            // k restarts from j, so overlapping windows can share samples.
            while (k < acc.size && acc[k].t <= q.t + win) {
                val t2 = acc[k]
                val pt = doubleArrayOf(t2.x - grav[0], t2.y - grav[1], t2.z - grav[2])
                x += pt.dot(e1); y += pt.dot(e2)
                n++; k++
            }
            // Fixes without samples keep ok false and later take their GPS values.
            if (n > 0) {
                h1[i] = x / n; h2[i] = y / n; ok[i] = true
            }
        }

        // Least-squares rotation of the horizontal plane onto the GPS longitudinal g
        var s11 = 0.0; var s12 = 0.0; var s22 = 0.0
        /**
         * Solves for c and sn minimizing the sum of (c*h1 + sn*h2 - l)^2 through the 2x2 normal
         * equations. Only the angle is kept, so the result is a pure rotation.
         */
        var b1 = 0.0; var b2 = 0.0
        var m = 0
        for (i in pts.indices) {
            if (!ok[i]) continue
            // GPS g is converted to m/s² to match the units of h1 and h2.
            val l = gpsLong[i] * 9.81
            s11 += h1[i] * h1[i]; s12 += h1[i] * h2[i]; s22 += h2[i] * h2[i]
            b1 += h1[i] * l; b2 += h2[i] * l
            m++
        }
        val det = s11 * s22 - s12 * s12
        var fit: Pair<Double, Double>? = null
        /**
         * det is near zero when the horizontal averages lie along one line or are all zero.
         */
        if (m >= 30 && abs(det) > 1e-9) {
            val c = (b1 * s22 - b2 * s12) / det
            val sn = (b2 * s11 - b1 * s12) / det
            val ang = atan2(sn, c)
            val f = cos(ang) to sin(ang)
            // The rotation is accepted only if its longitudinal output correlates at least 0.3
            // with the GPS longitudinal g.
            if (corr(accelGProject(pts, ok, h1, h2, gpsLong, gpsLat, f.first, f.second).first, gpsLong) >= 0.3) {
                fit = f
            }
        }

        // Same mount as the calibration: fall back to its forward axis
        var fromCalib = false
        if (fit == null && sameMount && calib?.forward != null) {
            val fw = calib!!.forward!!
            val p1 = fw.dot(e1)
            val p2 = fw.dot(e2)
            val n = hypot(p1, p2)
            // A projected length of 0.3 or less means the stored forward axis lies close to
            // gravity, so it is rejected.
            if (n > 0.3) {
                fit = p1 / n to p2 / n
                fromCalib = true
            }
        }
        if (fit == null) return null
        val (f1, f2) = fit
        val (lon, lat0) = accelGProject(pts, ok, h1, h2, gpsLong, gpsLat, f1, f2)
        /**
         * The fit fixes the forward direction but not which side is positive laterally, so lateral
         * is negated when it anticorrelates with the GPS lateral g.
         */
        val lat = if (corr(lat0, gpsLat) < 0) DoubleArray(lat0.size) { -lat0[it] } else lat0
        val fwd = DoubleArray(3) { e1[it] * f1 + e2[it] * f2 }
        return AccResult(lon, lat, grav, fwd, sameMount || fromCalib)
    }

    /**
     * Rotates (h1, h2) so that (fa, fb) becomes longitudinal, then divides by 9.81 to get g; fa=1,
     * fb=0 gives lon=h1/9.81 and lat=h2/9.81. Fixes without samples copy the GPS values.
     */
    private fun accelGProject(pts: List<Point>, ok: BooleanArray, h1: DoubleArray, h2: DoubleArray,
                              gpsLong: DoubleArray, gpsLat: DoubleArray,
                              fa: Double, fb: Double) = Pair(
            DoubleArray(pts.size) {
                if (ok[it]) (fa * h1[it] + fb * h2[it]) / 9.81 else gpsLong[it]
            },
            DoubleArray(pts.size) { if (ok[it]) (-fb * h1[it] + fa * h2[it]) / 9.81 else gpsLat[it] },
    )

    /**
     * Pearson correlation over the common prefix, returning 0 below three values or when either
     * side has zero variance.
     */
    fun corr(a: DoubleArray, b: DoubleArray): Double {
        val n = minOf(a.size, b.size)
        if (n < 3) return 0.0
        val ma = a.take(n).average();
        val mb = b.take(n).average()
        var sab = 0.0;
        var saa = 0.0;
        var sbb = 0.0
        for (i in 0 until n) { val x = a[i] - ma; val y = b[i] - mb; sab += x * y; saa += x * x; sbb += y * y }
        if (saa <= 0 || sbb <= 0) return 0.0
        return sab / kotlin.math.sqrt(saa * sbb)
    }

    fun build(pts: List<Point>, acc: List<Acc> = emptyList(),
              calib: Calib? = null, ext: Boolean = false,
              found: ((AccResult) -> Unit)? = null): String {
        val n = pts.size
        val speed = DoubleArray(n);
        val gX = DoubleArray(n);
        val gY = DoubleArray(n)
        var pv = -1.0;
        var pb = -1.0;
        var pt = 0L
        for (i in 0 until n) {
            val q = pts[i]
            // An unknown speed comes from the distance since the previous fix divided by elapsed
            // time, with 0 for the first fix or a non-positive interval.
            val v = if (q.speedMs >= 0) q.speedMs
            else if (i > 0) {
                val a = pts[i - 1]; val dt = (q.t - a.t) / 1000.0
                if (dt <= 0) 0.0 else RaceBox.meters(a.lat, a.lon, q.lat, q.lon) / dt
            } else 0.0
            val dt = (q.t - pt) / 1000.0
            var lo = 0.0;
            var la = 0.0
            // Gaps outside 0.2 to 5 seconds leave both g values at 0.
            if (i > 0 && dt in 0.2..5.0) {
                // A rise from 20 to 25 m/s over 1 s is 5 m/s², about 0.51 g.
                if (pv >= 0) lo = ((v - pv) / dt) / 9.81
                if (q.bearing >= 0 && pb >= 0) {
                    // The bearing change is wrapped into [-180, 180], so 350 to 10 gives -340,
                    // then +20.
                    var d = q.bearing - pb;
                    if (d > 180) d -= 360;
                    if (d < -180) d += 360
                    // Yaw rate in rad/s times speed gives lateral acceleration; 20° in 1 s at 20
                    // m/s is about 0.71 g.
                    la = (Math.PI * d / 180.0) * v / dt / 9.81
                }
            }

            // Values above 2.5 g are set to 0.
            if (kotlin.math.abs(lo) > 2.5) lo = 0.0
            if (kotlin.math.abs(la) > 2.5) la = 0.0

            // A negative bearing is still stored, so the next fix skips its lateral g.
            speed[i] = v; gX[i] = lo; gY[i] = la; pv = v; pb = q.bearing; pt = q.t
        }
        val ach = accelG(pts, acc, gX, gY, calib);
        if (ach != null) found?.invoke(ach)
        val longG = ach?.lon ?: gX
        val latG = ach?.lat ?: gY

        // The altitude column is written only when every point has one.
        val hasAlt = pts.isNotEmpty() && pts.all { it.alt != null }

        val sb = StringBuilder()
        sb.append("Device,")
            .append(
                when {
                    ext && ach != null -> DEVICE_EXT_ACC
                    ext -> DEVICE_EXT
                    ach != null -> DEVICE_ACC
                    else -> DEVICE
                }
            )
            .append('\n')
        // Any exception while building the sensor lines leaves them out, and the export goes on.
        runCatching {
            val model = Sensors.phoneModel()
            val geo = if (ext) "GPS Bluetooth « ${ExtGps.deviceName.ifBlank { "?" }}"
            else "GPS du téléphone ($model)"
            val accName = if (ach != null) ("Accéléromètre du téléphone ($model)") else ("Calculés avec le GPS")
            sb.append(Sensors.header(geo, accName))
        }
        val t0 = pts.firstOrNull()?.t
        // The UTC instant of the first fix, omitted when there are no points.
        if (t0 != null) sb.append("Date UTC,").append(java.time.Instant.ofEpochMilli(t0)).append('\n')
        if (hasAlt) {
            sb.append("Record,Time,Latitude,Longitude,Speed (m/s),GForceX,GForceY,Lap,Altitude\n")
        } else {
            sb.append("Record,Time,Latitude,Longitude,Speed (m/s),GForceX,GForceY,Lap\n")
        }
        for (i in pts.indices) {
            val q = pts[i]
            // Records are numbered from 1, and the Lap column is always 0.
            sb.append(i + 1).append(',')
                .append(java.time.Instant.ofEpochMilli(q.t)).append(',')
                .append(q.lat).append(',')
                .append(q.lon).append(',')
                .append(java.lang.String.format(Locale.ROOT, "", speed[i])).append(',')
                .append(java.lang.String.format(Locale.ROOT, "", longG[i])).append(',')
                .append(java.lang.String.format(Locale.ROOT, "", latG[i])).append(',')
                .append(0)
            if (hasAlt) sb.append(',').append(java.lang.String.format(Locale.ROOT, "", q.alt ?: 0.0))
            sb.append('\n')
        }
        return sb.toString()
    }
}
