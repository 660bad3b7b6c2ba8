package com.example.pitbox

import kotlin.math.abs
import kotlin.math.cos

/** Живые тайминги кругов: пересечение линии старта/финиша по GPS, время круга,
 *  дельта к эталонному кругу и секторы по долям дистанции эталона.
 *  [line] = lat1, lon1, lat2, lon2 — концы линии старта/финиша.
 */
class LiveLaps(private val line: List<Double>) {
    var lastMs: Long? = null
        private set
    var bestMs: Long? = null
        private set
    val times = ArrayList<Long>()     // времена всех кругов сессии, мс
    private var best: List<Pair<Double, Double>>? = null   // (метры, мс) лучшего круга
    private var lapStart = -1.0        // начало текущего круга (−1 = ещё не стартовали)
    private var cur = ArrayList<Pair<Double, Double>>()    // (метры, мс) текущего круга
    // ── секторы: SECTORS равных долей дистанции эталонного круга ──
    private val secCur = arrayOfNulls<Double>(SECTORS)  // секторы текущего круга, мс
    private var secLast = arrayOfNulls<Double>(SECTORS)  // секторы последнего круга
    private var secStart = 0.0                           // мс круга на начале текущего сектора
    // момент последнего пересечения линии — для удержания секторов ([holdSectors])
    private var crossAt = -1.0
    private val sessBest = arrayOfNulls<Double>(SECTORS)// лучшие секторы СЕССИИ (live)
    private var dayBest = arrayOfNulls<Double>(SECTORS) // лучшие секторы ДНЯ (сид из записи)

    private var prev: DoubleArray? = null      // t, lat, lon предыдущей точки
    /**
     * Flat projection in metres centred on the line midpoint; cos(lat0) shrinks longitude, e.g. at
     * 60° a 0.001° longitude step is about 55.7 m.
     */
    private val lat0 = (line[0] + line[2]) / 2
    private val lon0 = (line[1] + line[3]) / 2
    private val k = cos(Math.toRadians(lat0))
    private fun x(lon: Double) = (lon - lon0) * k * 111_320.0
    private fun y(lat: Double) = (lat - lat0) * 111_320.0
    private val ax = x(line[1]); private val ay = y(line[0])
    private val bx = x(line[3]); private val by = y(line[2])

    /** Пересечение отрезка p→q с линией старта/финиша: доля u вдоль p→q или null. */
    private fun cross(px: Double, py: Double, qx: Double, qy: Double): Double? {
        val rx = qx - px; val ry = qy - py
        val sx = bx - ax; val sy = by - ay
        val den = rx * sy - ry * sx
        // Parallel or zero-length segments give no crossing.
        if (abs(den) < 1e-9) return null
        val u = ((ax - px) * sy - (ay - py) * sx) / den
        val v = ((ax - px) * ry - (ay - py) * rx) / den
        // Both parameters in [0, 1] mean the segments actually intersect; u locates the crossing
        // along the GPS step.
        return if (0 <= u && u <= 1 && 0 <= v && v <= 1) u else null
    }

    var laps = 0; private set
    var curDist = 0.0; private set             // метров текущего круга

    /** [v] = мс сектора [k]; обновляет лучший сектор сессии. */
    private fun bestSector(k: Int, v: Double) {
        val b = sessBest[k]
        if (b == null || v < b) sessBest[k] = v
    }

    /** Секторы для показа: (мс или null, цвет [SectorColor]).
     *  В течение [HOLD_MS] после пересечения линии показываются секторы прошлого круга;
     *  пока у текущего круга нет ни одного сектора — тоже прошлого.
     *  [now] = время в мс; null — без удержания. */
    fun sectors(now: Long? = null): List<Pair<Long?, Int>> {
        val holding = now != null && crossAt >= 0 && holdSectors(now - crossAt) &&
            secLast.any { it != null }
        // The current lap's sectors are shown once it has at least one, unless the post-crossing
        // hold is active.
        val shown = if (secCur.any { it != null } && !holding) secCur else secLast
        return (0 until SECTORS).map { i ->
            val s = shown[i]
            // The colour reference is the faster of the day best and the session best.
            val ref = listOfNotNull(dayBest[i], sessBest[i]).minOrNull()
            s?.let { Math.round(it) } to
                SectorColor.of(s?.div(1000.0)?.toFloat(), sessBest[i]?.div(1000.0)?.toFloat(),
                    ref?.div(1000.0)?.toFloat())
        }
    }

    /** Эталон из записи: (метры, мс) и его время круга. */
    private var seedRef: List<Pair<Double, Double>>? = null
    private var seedMs: Long? = null

    /** Эталонный круг [ref] с временем [ms] и лучшие секторы дня [daySectors], мс. */
    fun seed(ref: List<Pair<Double, Double>>?, ms: Long?, daySectors: DoubleArray?) {
        // A reference needs more than 10 points and a time; otherwise the previous seed stays.
        if (ref != null && ref.size > 10 && ms != null) {
            seedRef = ref; seedMs = ms
        }
        if (daySectors != null && daySectors.size == SECTORS)
            dayBest = Array<Double?>(SECTORS) { daySectors[it] }
    }

    /** Сид — эталон, пока лучший круг сессии не быстрее него. */
    private fun useSeed(): Boolean =
        seedRef != null && (best == null || (seedMs ?: Long.MAX_VALUE) < (bestMs ?: Long.MAX_VALUE))

    private fun ref() = if (useSeed()) seedRef else best
    private fun refMs() = if (useSeed()) seedMs else bestMs

    /** Время с начала круга, мс; null — круг ещё не начат. */
    fun elapsed(now: Long): Long? = if (lapStart < 0) null else (now - lapStart).toLong()

    /** Прогноз времени круга, мс: эталон + дельта. Без эталона или дельты — null. */
    fun predicted(): Long? = refMs()?.let { r -> delta()?.let { r + it } }

    /** Дельта к эталону, мс: время текущего круга минус время эталона на той же дистанции.
     *  null — нет эталона, нет точек круга или дистанция больше эталонной. */
    fun delta(): Long? {
        val best = ref() ?: return null
        val cur = cur.lastOrNull() ?: return null
        // The check above also guarantees indexOfFirst finds a point, never -1.
        if (cur.first > best.last().first) return null
        // Clamping to 1 keeps hi - 1 valid when the current distance lies before the second
        // reference point.
        val hi = best.indexOfFirst { it.first >= cur.first }.coerceAtLeast(1)
        val (d0, t0) = best[hi - 1]; val (d1, t1) = best[hi]
        // Example: reference (100 m, 10000 ms) and (200 m, 19000 ms) give 14500 ms at 150 m; a
        // current 14000 ms yields a delta of -500.
        val tb = if (d1 > d0) (cur.first - d0) / (d1 - d0) * (t1 - t0) + t0 else t0
        return Math.round(cur.second - tb)
    }

    /** Новая точка GPS; true — завершён круг. */
    fun feed(
        t: Long, lat: Double, lon: Double, speedMs: Double,
    ): Boolean {
        val p = prev
        prev = doubleArrayOf(t.toDouble(), lat, lon)
        // The first fix is only stored, because a segment needs two points.
        if (p == null) return false
        if (lapStart >= 0) {     // секторы: доли дистанции эталонного круга
            curDist += RaceBox.meters(p[1], p[2], lat, lon)
            cur += curDist to (t - lapStart)
            val ref = ref()
            val last = ref?.lastOrNull()
            if (ref != null && last != null) {
                val total = last.first
                // Sectors close strictly in order at equal fractions of the reference distance,
                // e.g. 1000 m and 2000 m for 3000 m. The last sector closes at the line.
                for (i in 0 until SECTORS - 1) if (secCur[i] == null
                    && (i == 0 || secCur[i - 1] != null) && curDist >= (i + 1) * total / SECTORS
                ) {
                    val nowMs = t - lapStart              // мс от начала круга
                    secCur[i] = nowMs - secStart
                    secStart = nowMs
                    bestSector(i, secCur[i]!!)
                }
            }
        }
        if (speedMs < 10.0 / 3.6) return false     // ниже 10 км/ч пересечения не ищем
        val hit = cross(x(p[2]), y(p[1]), x(lon), y(lat)) ?: return false
        // Example: fixes at 1000 and 2000 ms with u = 0.25 give 1250 ms.
        val crossMs = p[0] + hit * (t - p[0])     // интерполируем момент пересечения
        // Crossings within 15 s of lap start are ignored without restarting the lap.
        if (lapStart >= 0 && crossMs - lapStart < 15_000) return false
        val completed = lapStart >= 0
        if (completed) {
            val ms = Math.round(crossMs - lapStart)
            lastMs = ms; laps++
            times += ms
            // If any earlier sector is missing, secLast keeps the previous lap's sectors.
            if ((0 until SECTORS - 1).all { secCur[it] != null }) {
                secCur[SECTORS - 1] = ms - secStart; bestSector(SECTORS - 1, secCur[SECTORS - 1]!!); secLast = secCur.copyOf()
            }
            val b0 = bestMs
            if (b0 == null || ms < b0) {
                bestMs = ms; best = cur.toList()
            }
        }
        // новый круг: сброс дистанции, точек и секторов
        lapStart = crossMs; crossAt = crossMs; curDist = 0.0; cur = ArrayList()
        for (i in 0 until SECTORS) secCur[i] = null
        secStart = 0.0
        return completed
    }

    companion object {
        const val HOLD_MS = 10_000L
        const val SECTORS = 3

        /** Удерживать ли секторы прошлого круга через [sinceLineMs] мс после пересечения линии. */
        fun holdSectors(sinceLineMs: Double) = sinceLineMs >= 0 && sinceLineMs < HOLD_MS
    }
}
