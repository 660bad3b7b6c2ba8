/*
 * Finds repeated drives in GPS telemetry and cuts them into timed laps at start and finish lines.
 * segments cuts the trace into moving stretches, groups collects stretches with matching start,
 * end and length, and auto picks the fastest group, places crossing lines with lineAt and times
 * the laps with split. Each line is four numbers, lat and lon of one end and then of the other.
 * cross accepts a crossing in only one travel direction, so a line also fixes the lap direction.
 * data and launch work on telemetry split this way, where lap 0 marks samples outside any lap.
 */
package com.example.pitbox

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sqrt

/** Lignes à tracer : départ puis arrivée pour une session « run » dont les deux
 *  lignes sont complètes, sinon l'arrivée seule. */
fun TrackSession.mapLines(): List<Double> =
    if (isRun && startLine.size == 4 && finishLine.size == 4) startLine + finishLine else finishLine

/** Wiederholte Fahrten in GPS-Daten erkennen. */
object Runs {

    /**
     * a and b are sample indices, distM is the path length in metres and avgKmh is the mean speed
     * over that span.
     */
    data class Seg(val a: Int, val b: Int, val distM: Double, val avgKmh: Double)

    /**
     * Metres on each side of the sample, so a line is 30 m wide.
     */
    private const val HALF_WIDTH = 15.0
    private const val M_PER_DEG = 111_320.0
    private const val START_KMH = 3f
    private const val STOP_KMH = 5f
    private const val STOP_MS = 2000L
    private const val SAME_START_M = 30.0
    private const val SAME_END_M = 40.0
    private const val MAX_RUN_MS = 20 * 60 * 1000L

    private fun dist(t: Telemetry, i: Int, j: Int): Double =
        RaceBox.meters(t.lat[i], t.lon[i], t.lat[j], t.lon[j])

    /** Bewegungs-Segmente rausschneiden (Start = letzter ruhiger Messpunkt). */
    fun segments(t: Telemetry): List<Seg> {
        // A stretch opens at 3 km/h but ends only after 2 s below 5 km/h, so speed hovering near 4
        // km/h does not split a drive.
        val out = ArrayList<Seg>()
        var start = -1
        var slowSince = -1
        for (i in 0 until t.size) {
            if (start < 0) {
                if (t.kmh[i] >= START_KMH) { start = (i - 1).coerceAtLeast(0); slowSince = -1 }
            } else if (t.kmh[i] < STOP_KMH) {
                if (slowSince < 0) slowSince = i
                if (t.t[i] - t.t[slowSince] >= STOP_MS) {
                    // The end is the first slow sample, not the one that reached 2 s, so the
                    // standstill stays out of the stretch.
                    closeSeg(t, out, start, slowSince)
                    start = -1; slowSince = -1
                }
            } else slowSince = -1
        }
        if (start >= 0) closeSeg(t, out, start, if (slowSince >= 0) slowSince else t.size - 1)
        return out
    }

    private fun closeSeg(t: Telemetry, out: ArrayList<Seg>, start: Int, end: Int) {
        if (start < 0 || end <= start) return
        var dm = 0.0; var vmax = 0f
        for (i in start + 1..end) { dm += dist(t, i - 1, i); vmax = maxOf(vmax, t.kmh[i]) }
        val dt = t.t[end] - t.t[start]
        // Example: 1000 m over 60 000 ms gives 1000 / (1/60 h) = 60 000 m/h, stored as 60 km/h.
        if (dm < 50.0 || dt < 3000L || vmax < 15f) return  // Rangieren/Fehler raus
        out.add(Seg(start, end, dm, dm / (dt / 3_600_000.0) / 1000.0))
    }

    /** Fahrten gelten als gleich, wenn Start UND Ziel eng beieinander liegen
     *  und die Länge um höchstens 20 % abweicht. */
    fun similar(t: Telemetry, x: Seg, y: Seg): Boolean =
        dist(t, x.a, y.a) <= SAME_START_M &&
            dist(t, x.b, y.b) <= SAME_END_M &&
            abs(x.distM - y.distM) <= maxOf(x.distM, y.distM) * 0.2

    /** Fahrten zu Gruppen identischer Strecken. */
    fun groups(t: Telemetry, segs: List<Seg>): List<List<Seg>> {
        // Greedy grouping: each stretch is compared only with the first stretch of its group, so
        // two members of a group need not be similar to each other.
        val rest = segs.toMutableList()
        val out = ArrayList<List<Seg>>()
        while (rest.isNotEmpty()) {
            val first = rest.removeAt(0)
            val g = mutableListOf(first)
            rest.removeAll { if (similar(t, first, it)) { g.add(it); true } else false }
            out.add(g)
        }
        return out.sortedByDescending { it.size }
    }

    /** Querlinie (je 15 m zu beiden Seiten) am Index i, Richtung bestimmt
     *  durch die Bewegung danach, notfalls davor (am Datenende). */
    fun lineAt(t: Telemetry, i: Int): List<Double> {
        var j = i
        // Walks forward until a sample lies 15 m away; if the trace moved less than 2 m before the
        // data ran out, the direction is taken from up to 15 m before i instead.
        while (j < t.size - 1 && dist(t, i, j) < 15.0) j++
        if (j != i && !(dist(t, i, j) < 2.0)) return lineDir(t, i, j, i)
        j = i
        while (j > 0 && dist(t, j, i) < 15.0) j--
        return lineDir(t, j, i, i)
    }

    private fun lineDir(t: Telemetry, from: Int, to: Int, at: Int): List<Double> {
        val k = cos(Math.toRadians(t.lat[at]))
        // Longitude is scaled by cos(lat) so that both axes are in comparable ground units before
        // normalising.
        var dx = (t.lon[to] - t.lon[from]) * k; var dy = t.lat[to] - t.lat[from]
        val len = sqrt(dx * dx + dy * dy)
        if (len < 1e-12) { dx = 0.0; dy = 1.0 } else { dx /= len; dy /= len }
        val half = HALF_WIDTH / M_PER_DEG
        // The ends sit at (-dy, dx) and (dx, -dy) times half, so the first end lies to the left of
        // the travel direction and the second to the right. A zero-length direction falls back to
        // north, which gives an east-west line.
        return listOf(t.lat[at] + dx * half, t.lon[at] - dy * half / k,
            t.lat[at] - dx * half, t.lon[at] + dy * half / k)
    }

    private fun cross(t: Telemetry, line: List<Double>, i: Int): Double? {
        // Works in flat metres around the line's midpoint, which is accurate enough over a 30 m
        // line.
        val lat0 = (line[0] + line[2]) / 2; val lon0 = (line[1] + line[3]) / 2
        val k = cos(Math.toRadians(lat0))
        fun x(lon: Double) = (lon - lon0) * k * M_PER_DEG
        fun y(lat: Double) = (lat - lat0) * M_PER_DEG
        val px = x(t.lon[i]); val py = y(t.lat[i])
        val qx = x(t.lon[i + 1]); val qy = y(t.lat[i + 1])
        val ax = x(line[1]); val ay = y(line[0])
        val bx = x(line[3]); val by = y(line[2])
        val rx = qx - px; val ry = qy - py; val sx = bx - ax; val sy = by - ay
        val den = rx * sy - ry * sx
        // A negative cross product means the car passes from the line's left side to its right
        // side, as when the line was built. Parallel moves and crossings the other way return
        // null.
        if (den > -1e-9) return null
        val ux = (ax - px) * sy - (ay - py) * sx
        val uy = (ax - px) * ry - (ay - py) * rx
        val u = ux / den; val v = uy / den
        // u is the fraction along the move from sample i to i+1 and v the fraction along the line,
        // so both must lie in 0..1.
        if (u !in 0.0..1.0 || v !in 0.0..1.0) return null
        // Example: t[i] = 1000, t[i+1] = 1200 and u = 0.25 give a crossing time of 1050 ms.
        return t.t[i] + (t.t[i + 1] - t.t[i]) * u
    }

    /** Runden ab Linienüberquerungen schneiden. start == finish → rundenweise,
     *  sonst dazwischen Fahrtabschnitte. */
    fun split(t: Telemetry, start: List<Double>, finish: List<Double>): LineSplit {
        val lap = IntArray(t.size)
        val laps = ArrayList<Long>(); val stats = ArrayList<LapStat>()
        var lapNo = 0; var lapFrom = -1; var lapT0 = 0.0
        for (i in 0 until t.size - 1) {
            if (lapFrom >= 0) {
                // The finish is tested only while one of the two samples moves at 5 km/h or more,
                // and it must come at least 2 s after the lap started.
                val f = if (t.kmh[i] >= STOP_KMH || t.kmh[i + 1] >= STOP_KMH) cross(t, finish, i) else null
                if (f != null && f - lapT0 >= 2000) {
                    lapNo++
                    for (k in lapFrom..i) lap[k] = lapNo
                    val ms = Math.round(f - lapT0)
                    laps.add(ms); stats.add(RaceBox.stat(t, lapNo, lapFrom, i, ms))
                    lapFrom = -1
                    // With one line for both, the start test below may open the next lap on this
                    // same crossing.
                    if (start != finish) continue
                }
                // A lap still open 20 minutes after its start is dropped without a lap time.
                if (t.t[i] - lapT0 > 20 * 60 * 1000) { lapFrom = -1 }
            }
            // With separate lines, a new start crossing restarts a lap that is still open.
            if ((lapFrom < 0 || start != finish) && t.kmh[i + 1] >= START_KMH) {
                val s = cross(t, start, i)
                if (s != null) { lapFrom = i + 1; lapT0 = s }
            }
        }
        val data = Telemetry(t.t, t.lat, t.lon, t.kmh, t.gLong, t.gLat, lap, t.gVert, t.alt, t.part)
        // With no lap found, one stat covers the whole recording under lap number 0.
        if (stats.isEmpty()) stats.add(RaceBox.stat(data, 0, 0, t.size - 1, t.t[t.size - 1] - t.t[0]))
        return LineSplit(data, laps, stats)
    }

    /** Ziel: letzter Punkt, an dem die Fahrt noch mindestens 70 % ihrer
     *  Median-Geschwindigkeit hält. */
    fun finishIndex(t: Telemetry, s: Seg): Int {
        // Speeds below 5 km/h are left out so that standing still does not pull the median down.
        val speeds = (s.a..s.b).map { t.kmh[it] }.filter { it >= 5f }.sorted()
        if (speeds.isEmpty()) return s.b
        // Example: a median of 60 km/h gives 42 km/h, and trailing samples slower than that are
        // cut off the end.
        val ref = speeds[speeds.size / 2] * 0.7f
        var i = s.b
        while (i > s.a && t.kmh[i] < ref) i--
        return i
    }

    class Auto(val start: List<Double>, val finish: List<Double>, val split: LineSplit)

    data class Launch(val to100Ms: Long?, val first60Ms: Long?)

    /** Schnellste Fahrtgruppe mit mindestens zwei Fahrten wählen, deren
     *  Strecke samt Linien und Rundenliste. */
    fun auto(t: Telemetry): Auto? {
        /**
         * Fewer than 10 samples, no stretch or no lap timed all give null.
         */
        if (t.size < 10) return null
        val segs = segments(t)
        if (segs.isEmpty()) return null
        val best = groups(t, segs).filter { it.size >= 2 }
            .maxByOrNull { g -> g.sumOf { it.avgKmh } / g.size }
        /**
         * The reference drive is the one whose start lies closest, in total, to the other starts
         * of the group. Without a group of two, one stretch from the first segment's start to the
         * last segment's end is used.
         */
        val ref = best?.minByOrNull { s -> best.sumOf { dist(t, s.a, it.a) } }
            ?: Seg(segs.first().a, segs.last().b, segs.sumOf { it.distM }, 0.0)
        val start = lineAt(t, (ref.a..ref.b).firstOrNull { t.kmh[it] >= START_KMH } ?: ref.a)
        val finish = lineAt(t, finishIndex(t, ref))
        val sp = split(t, start, finish)
        return if (sp.laps.isEmpty()) null else Auto(start, finish, sp)
    }

    /** True, wenn eine Stelle mindestens dreimal hintereinander in gleicher
     *  Richtung durchfahren wird, ohne dazwischen anzuhalten. */
    fun looksLikeCircuit(t: Telemetry): Boolean {
        // Keeps fixes at least 1 s apart and above 20 km/h, and at least 60 of them are needed.
        val fix = ArrayList<Int>(); var lastT = -1_000_000L
        for (i in 0 until t.size) if (t.kmh[i] > 20f && t.t[i] - lastT >= 1000) { fix.add(i); lastT = t.t[i] }
        if (fix.size < 60) return false
        // Probes three spots, at a quarter, half and three quarters of the fixes.
        for (frac in listOf(0.25, 0.5, 0.75)) {
            val r = (fix.size * frac).toInt()
            val hr = heading(fix, t, r)
            val passes = ArrayList<Int>()
            for (k in fix.indices) {
                if (dist(t, fix[k], fix[r]) > 25) continue
                // Example: headings 350 and -10 differ by 360, and the modulo folds this to 0
                // degrees.
                var dh = abs(heading(fix, t, k) - hr) % 360.0
                if (dh > 180) dh = 360 - dh
                if (dh > 45) continue
                // Passes less than 20 s after the previous kept pass count as the same visit.
                if (passes.isEmpty() || t.t[fix[k]] - t.t[passes.last()] >= 20_000)
                    passes.add(fix[k])
            }
            var chain = 1; var best = 1
            for (p in 1 until passes.size) {
                // A standstill of 5 s or more between two passes restarts the count.
                chain = if (stopBetween(t, passes[p - 1], passes[p])) 1 else chain + 1
                best = maxOf(best, chain)
            }
            if (best >= 3) return true
        }
        return false
    }

    private fun heading(idx: List<Int>, t: Telemetry, k: Int): Double {
        // Heading comes from the neighbouring fixes, clamped at both ends. atan2(east, north)
        // gives degrees clockwise from north, from -180 to 180.
        val a = idx[(k - 1).coerceAtLeast(0)]; val b = idx[(k + 1).coerceAtMost(idx.size - 1)]
        return Math.toDegrees(atan2(
            (t.lon[b] - t.lon[a]) * cos(Math.toRadians(t.lat[a])), t.lat[b] - t.lat[a]))
    }

    private fun stopBetween(t: Telemetry, a: Int, b: Int): Boolean {
        var slowSince = -1
        for (i in a..b) {
            if (t.kmh[i] < STOP_KMH) {
                if (slowSince < 0) slowSince = i
                if (t.t[i] - t.t[slowSince] >= 5000) return true
            } else slowSince = -1
        }
        return false
    }

    /** Zeit bis 100 km/h und für die ersten 60 m ab Beginn einer Runde. */
    fun launch(t: Telemetry, lap: Int): Launch? {
        // Returns null when no sample carries this lap number.
        val first = (0 until t.size).firstOrNull { t.lap[it] == lap } ?: return null
        var metres = 0.0; var to100: Long? = null; var m60: Long? = null
        for (i in first + 1 until t.size) {
            if (t.lap[i] != lap) break
            metres += dist(t, i - 1, i)
            // Both times are counted from the lap's first sample and stay null when the lap ends
            // before reaching 60 m or 100 km/h.
            if (m60 == null && metres >= 60) m60 = t.t[i] - t.t[first]
            if (to100 == null && t.kmh[i] >= 100f) to100 = t.t[i] - t.t[first]
        }
        return Launch(to100, m60)
    }

    /** Daten einer Sitzung anhand ihrer Start- und Ziellinie neu in Runden
     *  geschnitten; sonst nur anhand der Ziellinie, sonst unverändert. */
    fun data(s: TrackSession, t: Telemetry): Telemetry =
        if (s.startLine.size == 4 && s.finishLine.size == 4 &&
            (s.isRun || s.startLine != s.finishLine)
        ) split(t, s.startLine, s.finishLine).data
        else if (s.finishLine.size == 4) FinishLine.split(t, s.finishLine).data
        else t
}
