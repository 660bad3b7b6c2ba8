package com.example.pitbox

import android.content.Context

/** Données de l'incrustation : calculées une fois par session, puis servies à chaque image de la vidéo. */
object HudData {

    /** Le tour précédent s'il a déjà été montré et que le tour courant ne l'est pas encore, sinon null. */
    fun heldLap(lap: Int, shown: Set<Int>?): Int? =
        if (shown != null && lap > 0 && lap !in shown && (lap - 1) in shown) lap - 1 else null

    /** Faut-il encore montrer les secteurs du tour qui vient d'être bouclé ? */
    fun holdSectors(lapMs: Long, firstDone: Boolean, hasPrev: Boolean): Boolean =
        hasPrev && !firstDone && lapMs in 0 until HOLD_MS

    const val HOLD_MS = 10_000L

    /** Tours déjà affichés à l'écran, consultés par [heldLap]. */
    @Volatile var shown: Set<Int>? = null

    /** Le plus rapide des tours qui précèdent [lap]. */
    fun refBeforeOf(traces: Map<Int, LapTrace>, lap: Int): LapTrace? =
        traces.filterKeys { it in 1 until lap }.values.minByOrNull { it.duration }

    /** Écart de temps de 'cur' à l'image 'j' face à 'ref', pris à la même fraction de distance. */
    fun delta(cur: LapTrace, j: Int, ref: LapTrace): Float {
        val d = cur.dist[j]
        // Compares at equal fractions of lap distance, so laps of different measured length still
        // line up. With cur.length 1000, d 500 and ref.length 1020, the reference is read at 510;
        // a positive result means cur is slower.
        return cur.time[j] - ref.at(ref.time, ref.length * d / cur.length)
    }

    /** Les temps de secteur de 'cur' à l'image 'j'.
     *
     * Un secteur s'affiche dès qu'il est passé. Sur la dernière image du tour,
     * le dernier secteur s'affiche aussi, même si sa distance n'atteint pas la borne. */
    fun sectors(cur: LapTrace, j: Int, sessBest: FloatArray?, dayBest: FloatArray?): List<Pair<Float?, Int>> {
        val all = RaceAnalysis.sectors(cur)
        // A sector counts as passed from 0.5 below its bound. With length 1200 and a bound of 0.5,
        // that is from distance 599.5.
        return (0 until 3).map { i ->
            val done = cur.dist[j] >= cur.length * RaceAnalysis.bound(i) - 0.5f
                || (j == cur.size - 1 && i == 2)
            val secs = if (done) all[i] else null
            secs to SectorColor.of(secs, sessBest?.get(i), dayBest?.get(i))
        }
    }

    /** Les meilleurs secteurs d'un ensemble de tours, ou null s'il est vide. */
    private fun bestSectors(traces: Collection<LapTrace>): FloatArray? {
        if (traces.isEmpty()) return null
        // Starts at Float.MAX_VALUE so the first lap's time always replaces it.
        val b = FloatArray(3) { Float.MAX_VALUE }
        for (tr in traces) {
            RaceAnalysis.sectors(tr).forEachIndexed { i, f -> if (f < b[i]) b[i] = f }
        }
        return b
    }

    /** Tout ce dont l'incrustation a besoin pour cette session, calculé une
     * fois, ou null quand sa télémétrie ne se charge pas. */
    fun build(ctx: Context, s: TrackSession): HudSession? {
        RaceAnalysis.useCircuit(Repo.day(s.dayId)?.circuitId)
        // The whole HUD is null when the telemetry file does not load.
        val t = TelemetryStore.loadFile(ctx, s.telemetry)?.let { Runs.data(s, it.data) } ?: return null
        // Only laps numbered above zero get traces.
        val traces = RaceAnalysis.traces(t, s.lapStats.map { it.lap }.filter { it > 0 })
        // Référence : le plus rapide des tours qui ont une trace.
        val best = s.lapStats.filter { it.lap in traces }
            .let { stats -> stats.minByOrNull { it.timeMs } }?.lap
        // Les meilleurs secteurs de la session.
        val sessBest = bestSectors(traces.values)

        // Les meilleurs secteurs du jour, autres sessions du jour comprises.
        var dayBest = sessBest?.copyOf()
        for (other in Repo.sessionsOf(s.dayId)) {
            if (other.id == s.id || other.telemetry.isEmpty() || other.isRun) continue
            // A session that fails to load or parse is skipped and does not stop the day's best.
            runCatching {
                val enc = TelemetryStore.loadFile(ctx, other.telemetry) ?: return@runCatching
                val od = Runs.data(other, enc.data)
                val oTraces = RaceAnalysis.traces(od, other.lapStats.map { it.lap }.filter { it > 0 })
                val oBest = bestSectors(oTraces.values) ?: return@runCatching
                // When this session has no best sectors, the first other session's best becomes
                // the base.
                val base = dayBest ?: oBest
                // A new array is made each time, so sessBest, which dayBest started as a copy of,
                // is never changed.
                dayBest = FloatArray(base.size) { i -> minOf(base[i], oBest[i]) }
            }
        }

        // Les voies OBD de la session, recalées sur le temps du GPS.
        val obd: Map<String, Pair<LongArray, FloatArray>> = if (s.obdFile.isEmpty()) emptyMap() else runCatching {
            val recs = ObdRec.parse(TelemetryStore.text(ctx, s.obdFile) ?: "")
            // Retard de l'OBD sur le GPS, mesuré sur la vitesse.
            val (speedT, speedV) = ObdRec.series(recs, "speed")
            // The GPS speed is used only when a sample lies within 500 ms; otherwise there is no
            // match. When no lag is found, 0 is used.
            val lag = Gears.lag(speedT, speedV) { ObdZoom.firstAtOrAfter(t.t, it - s.startedAt).coerceIn(0, t.size - 1)
                    .let { j -> if (t.size > 0 && kotlin.math.abs(t.t[j] - (it - s.startedAt)) < 500) t.kmh[j] else null } } ?: 0L
            if (lag != 0L) RunLog.i("obd", "OBD en retard de ${lag} ms sur le GPS : recalé")
            // Shifts OBD stamps earlier by the lag: with a lag of 300 ms, a record at 10300 moves
            // to 10000.
            val aligned = if (lag == 0L) recs else recs.map { (st, k, v) -> Triple(st - lag, k, v) }
            val car = Repo.day(s.dayId)?.carId
            // Chaque position de pédale lue nourrit la calibration de cette voiture.
            val pedal = ObdRec.series(aligned, "pedal")
            // Every pedal reading is observed before any value is scaled below.
            pedal.second.forEach { PedalCal.observe(car, it.toDouble()) }
            (listOf("rpm", "throttle", "coolant", "oil", "gear", "intake", "volt", "torque", "tqref") + ObdExtra.REC_KEYS)
                .distinct()
                .associateWith { k ->
                    val gas = if (k == "throttle" && pedal.first.isNotEmpty()) pedal
                              else ObdRec.series(aligned, k)
                    // When pedal readings exist, they replace the throttle channel.
                    gas
                }
                .filterValues { it.first.isNotEmpty() }
                // Le gaz ramené à l'échelle affichée : par la pédale quand
                // elle est lue, sinon par le papillon.
                .mapValues { (k, tv) ->
                    if (k != "throttle") tv
                    else tv.first to FloatArray(tv.second.size) { i ->
                        (if (pedal.first.isNotEmpty()) PedalCal.show(tv.second[i].toDouble(), car)
                         else ThrottleCal.show(tv.second[i].toDouble(), car)
                        )?.toFloat() ?: 0f }
                }
        }.getOrElse { emptyMap() }

        // Fréquence cardiaque : résumé et courbe.
        val hr = runCatching { HrStore.get(ctx, s.id) }.getOrNull()
        // A heart-rate failure leaves an empty trace instead of failing the build.
        val hrTrace = runCatching { HrTrace.of(ctx, s.id) }.getOrDefault(emptyList())
        val record = Repo.day(s.dayId)?.let { Repo.car(it.carId) }
        // Learned before gear tracking, which uses these ratios.
        val gv = learnGears(s, t, obd)
        // Rapport engagé, suivi sur le régime.
        val gear = obd["rpm"]?.let { (recT, recV) ->
            recT to Gears.track(recT, recV, { ms ->
                val k = ObdZoom.firstAtOrAfter(t.t, ms - s.startedAt).coerceIn(0, t.size - 1)
                // 0 km/h when no GPS sample lies within 1000 ms of the OBD stamp.
                if (t.size > 0 && kotlin.math.abs(t.t[k] - (ms - s.startedAt)) < 1000) t.kmh[k] else 0f
            }, gv)
        } ?: (LongArray(0) to FloatArray(0))
        // Régime maxi observé, mémorisé par voiture.
        val observedRpm = obd["rpm"]?.second?.let { Gears.peak(it) }
        // The peak is saved only when an rpm channel exists and the car record is found.
        if (observedRpm != null) record?.let { Gears.savePeak(it.id, observedRpm) }
        val (rpmTop, redline) = Gears.effective(Gears.rpmMax(record), Gears.redline(record), observedRpm)

        return HudSession(
            t, traces, best?.let { traces[it] }, sessBest, dayBest,
            obd, s.startedAt, s.bestLap,
            hr?.avg, hr?.max, VideoOverlay.gScale(t),
            hrTrace.map { it.first }.toLongArray(),
            hrTrace.map { it.second.toFloat() }.toFloatArray(),
            HudText.driver(s.id), HudText.car(record, s.id), VertG.smooth(t.gVert),
            gv, rpmTop, redline,
            gear.first, gear.second,
            Repo.day(s.dayId)?.track ?: "",
            // Vitesse maxi de la session.
            (0 until t.size).maxOfOrNull { t.kmh[it] } ?: 0f,
        ).also { hs ->
            val context = AppLocale.wrap(ctx)
            hs.marks = Bookmarks.forVideo(s) { n -> context.getString(R.string.mk_default, n) }
            hs.session = s.number
            // Lap 0 is left out, as it is for the traces.
            hs.lapTimes = s.lapStats.filter { it.lap > 0 }.map { it.lap to it.timeMs }
        }
    }

    /** Rapports de boîte appris sur le régime et la vitesse GPS, ou null s'ils ne sont pas assez nets. */
    private fun learnGears(s: TrackSession, t: Telemetry, obd: Map<String, Pair<LongArray, FloatArray>>): FloatArray? {
        val car = Repo.day(s.dayId)?.let { Repo.car(it.carId) } ?: return null
        // Runs even when the gear count is not a number.
        Gears.saveEngine(car)
        val count = car.gears.toIntOrNull() ?: return null
        // Without an rpm channel, the ratios saved earlier for this car are returned.
        val (speedT, speedV) = obd["rpm"] ?: return Gears.saved(car.id)
        val speedAt = FloatArray(speedT.size) { i ->
            val ms = speedT[i] - s.startedAt
            val k = ObdZoom.firstAtOrAfter(t.t, ms).coerceIn(0, t.size - 1)
            // 0 when no GPS sample lies within 1000 ms.
            if (kotlin.math.abs(t.t[k] - ms) < 1000) t.kmh[k] else 0f
        }
        val ratio = Gears.ratios(speedV, speedAt)
        val found = Gears.learn(ratio, count) ?: return null
        // Unreliable ratios are neither saved nor shown, so ratios saved earlier stay as they
        // were.
        if (!Gears.reliable(ratio, found)) {
            RunLog.i("obd", "Rapports pas assez nets : pas de rapport dans l'incrustation")
            return null
        }
        Gears.save(car.id, found)
        RunLog.i("obd", "Rapports appris (${found.size}) : ${Gears.toText(found)}")
        return found
    }

    /** L'image de l'incrustation à l'instant [telMs] de la télémétrie, ou null hors de la trace. */
    fun frame(hs: HudSession, telMs: Long): HudFrame? =
        frame0(hs, telMs)?.also { it.telMs = telMs }

    private fun frame0(hs: HudSession, telMs: Long): HudFrame? {
        // Null outside the telemetry trace.
        val h = VideoOverlay.hud(hs.t, telMs) ?: return null
        // Le tour qui vient d'être bouclé reste affiché tant que le suivant n'est pas montré.
        heldLap(h.lap, shown)?.let { prev ->
            hs.traces[prev]?.let { return held(hs, h, it).also { f -> f.bestSoFar = HudBest.soFar(hs.lapTimes, it.lap, true) } }
        }
        val cur = hs.traces[h.lap]
        // Index within the lap's trace, clamped to its samples.
        val j = cur?.let { (h.i - it.first).coerceIn(0, it.size - 1) }
        val abs = hs.startedAt + hs.t.t[h.i]
        // The first lap, or one with no earlier lap that has a trace, gets no delta.
        val n = if (cur != null && j != null) hs.refBefore(h.lap)?.let { delta(cur, j, it) } else null
        // Au début d'un tour, les secteurs du tour précédent restent affichés un moment.
        val secs = if (cur != null && j != null) {
            val full = sectors(cur, j, hs.sessBest, hs.dayBest)
            hs.traces[h.lap - 1]?.let { prev ->
                if (holdSectors(h.lapMs, full.firstOrNull()?.first != null, true))
                    sectors(prev, prev.size - 1, hs.sessBest, hs.dayBest) else full
            } ?: full
        } else emptyList()
        val rpm = obdAt(hs, abs, "rpm")
        val throttle = obdAt(hs, abs, "throttle")
        val coolant = obdAt(hs, abs, "coolant")
        val course = ObdRec.valueAt(hs.hrT, hs.hrV, abs, 3000)?.toInt()
        // Null when no ratios were learned or the index is past them.
        val gear = hs.gv.getOrNull(h.i)
        val engineGear = obdGear(hs, abs)
        // Temps restant jusqu'au début du tour suivant.
        val nextLap = hs.traces[h.lap + 1]?.let {
            (hs.t.t[it.first.coerceIn(0, hs.t.size - 1)] - hs.t.t[h.i]).takeIf { dt -> dt >= 0 }
        }
        // Duration in seconds to ms: 92.345 gives 92345.
        val prevLap = hs.traces[h.lap - 1]?.let { (it.duration * 1000).toLong() }
        val oil = obdAt(hs, abs, "oil")
        return HudFrame(h.kmh, h.lap, h.lapMs, h.gLong, h.gLat, h.i, n, secs,
            rpm, throttle, coolant, course, gear, engineGear, nextLap, prevLap, oil).also {
                it.bestSoFar = HudBest.soFar(hs.lapTimes, h.lap, false)
                it.volt = obdAt(hs, abs, "volt")
                it.intake = obdAt(hs, abs, "intake")
                // The first tqref value serves as the reference for every frame.
                EnginePower.fill(it, obdAt(hs, abs, "torque"), hs.obd["tqref"]?.second?.firstOrNull())
                it.extra = ObdExtra.frame { k -> obdAt(hs, abs, k)?.toDouble() }
            }
    }

    /** Valeur d'une voie OBD à l'instant [abs] : tenue pour l'admission, l'huile
     * et le liquide de refroidissement, interpolée pour les autres. */
    private fun obdAt(hs: HudSession, abs: Long, k: String): Float? {
        // A channel absent from the session gives null.
        val (ls, fs) = hs.obd[k] ?: return null
        return when (k) {
            "intake", "oil", "coolant" -> ObdRec.heldAt(ls, fs, abs)
            else -> ObdRec.lerpAt(ls, fs, abs)
        }
    }

    /** Aucun rapport n'est lu directement sur l'OBD. */
    @Suppress("UNUSED_PARAMETER")
    private fun obdGear(hs: HudSession, abs: Long): Int? = null

    /** L'image du tour 'done' tout juste bouclé : son temps, son écart et ses secteurs complets. */
    private fun held(hs: HudSession, h: VideoOverlay.Hud, done: LapTrace): HudFrame {
        // The last sample of the finished lap, so every sector is complete.
        val j = done.size - 1
        val abs = hs.startedAt + hs.t.t[h.i]
        val n = hs.refBefore(done.lap)?.let { delta(done, j, it) }
        val secs = sectors(done, j, hs.sessBest, hs.dayBest)
        val rpm = obdAt(hs, abs, "rpm")
        val throttle = obdAt(hs, abs, "throttle")
        val coolant = obdAt(hs, abs, "coolant")
        val course = ObdRec.valueAt(hs.hrT, hs.hrV, abs, 3000)?.toInt()
        val gear = hs.gv.getOrNull(h.i)
        val engineGear = obdGear(hs, abs)
        val prevLap = hs.traces[done.lap - 1]?.let { (it.duration * 1000).toLong() }
        val oil = obdAt(hs, abs, "oil")
        // No time to the next lap here, and the lap time is the full duration.
        return HudFrame(h.kmh, done.lap, (done.duration * 1000).toLong(), h.gLong, h.gLat, h.i, n, secs,
            rpm, throttle, coolant, course, gear, engineGear, null, prevLap, oil).also {
                it.volt = obdAt(hs, abs, "volt")
                it.intake = obdAt(hs, abs, "intake")
                EnginePower.fill(it, obdAt(hs, abs, "torque"), hs.obd["tqref"]?.second?.firstOrNull())
                it.extra = ObdExtra.frame { k -> obdAt(hs, abs, k)?.toDouble() }
            }
    }
}
