package com.example.pitbox

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.math.abs

/**
 * Tableau de bord live : calcule vitesse / G / chrono de tour à partir des
 * échantillons reçus, et publie un état dont la fréquence est plafonnée.
 */
object RbDash {

    data class View(
        val kmh: Int,
        val lapMs: Long?,        // chrono de tour en cours
        val lastMs: Long?,       // dernier tour bouclé
        val bestMs: Long?,
        val deltaMs: Long?,      // (en cours - référence)
        val laps: Int,
        val gLong: Double,
        val gLat: Double,
        /** Secteurs du tour en cours. */
        val sectors: List<Pair<Long?, Int>> = emptyList(),
        val predictedMs: Long? = null,   // temps prédit à l'arrivée
        val lat: Double? = null,
        val lon: Double? = null,
        val gVert: Double? = null,       // G vertical lissé
    )

    val view: MutableState<View> = mutableStateOf(View(0, null, null, null, null, 0, 0.0, 0.0))

    private val trailLat = ArrayList<Double>()
    private val trailLon = ArrayList<Double>()
    @Volatile var trail: Pair<DoubleArray, DoubleArray>? = null
        private set
    /** Tracé du meilleur tour de la journée. Prioritaire sur le tracé collecté. */
    @Volatile var refLat: DoubleArray? = null
        private set
    @Volatile var refLon: DoubleArray? = null
        private set
    /** Temps du meilleur tour de la journée, alignés sur refLat / refLon. */
    @Volatile var refT: FloatArray? = null
        private set
    fun track(): Pair<DoubleArray, DoubleArray>? {
        // Both are read once into locals, so the null check and the returned pair use the same
        // values.
        val lt = refLat
        val ln = refLon
        if (lt != null && ln != null) return lt to ln
        return trail
    }

    @Volatile var dayBestMs: Long? = null
    private var laps: LiveLaps? = null
    private var lineKey: List<Double> = emptyList()
    private var seededDay = ""
    /** Journée de la session en direct. */
    @Volatile var liveDay: String = ""

    /**
     * Prépare la session en direct d'une journée : voix, ligne du tour, et
     * amorçage du chrono sur le meilleur tour de la journée.
     */
    fun prepare(ctx: Context, dayId: String) {
        val day = Repo.day(dayId) ?: return
        liveDay = dayId
        RaceAnalysis.useCircuit(day.circuitId)
        if (VoiceCoach.on) VoiceCoach.init(ctx)
        use(CircuitLine.forDay(dayId))
        // The key joins the day id and the line's hash, so re-preparing the same day with the same
        // line skips reseeding, while a changed line reseeds.
        if (seededDay == dayId + lineKey.hashCode()) return
        seededDay = dayId + lineKey.hashCode()
        val l = laps ?: return
        PitBoxApp.scope.launch(Dispatchers.IO) {
            try {
                var best: LapTrace? = null
                var bestMs = Long.MAX_VALUE
                var bestData: Telemetry? = null   // les données DE la session gagnante
                var bestSectors: DoubleArray? = null
                Repo.sessionsOf(dayId).filter { it.telemetry.isNotEmpty() && !it.isRun }.forEach { s ->
                    val tf = TelemetryStore.loadFile(ctx, s.telemetry) ?: return@forEach
                    val data = Runs.data(s, tf.data)
                    val traces = RaceAnalysis.traces(data, s.lapStats.map { it.lap }.filter { it > 0 })
                    s.lapStats.filter { traces.containsKey(it.lap) }.forEach { ls ->
                        if (ls.timeMs < bestMs) { bestMs = ls.timeMs; best = traces[ls.lap]; bestData = data }
                    }
                    // Meilleur temps de chaque secteur sur la journée
                    traces.values.forEach { tr ->
                        RaceAnalysis.sectors(tr).forEachIndexed { i, v ->
                            val m = bestSectors ?: DoubleArray(3) { Double.MAX_VALUE }
                            // Sector times come in seconds and are stored in ms, keeping the
                            // smallest per index over every trace of the day; bestSectors stays
                            // null if no trace yields sectors.
                            if (v * 1000.0 < m[i]) m[i] = v * 1000.0
                            bestSectors = m
                        }
                    }
                }
                val bt = best
                // bestData is the telemetry of the session that produced best; bt.first indexes
                // into that data, not into another session's.
                val bd = bestData
                if (bt != null && bd != null) {
                    // Clamps to the samples left after bt.first, so indices into bd's lat/lon stay
                    // in range; refT is cut to the same n, keeping the three reference arrays the
                    // same length.
                    val n = bt.dist.size.coerceAtMost(bd.size - bt.first)
                    refLat = DoubleArray(n) { bd.lat[bt.first + it] }
                    refLon = DoubleArray(n) { bd.lon[bt.first + it] }
                    refT = bt.time.copyOf(n)
                } else { refLat = null; refLon = null; refT = null }
                // Trace times are seconds, hence ×1000 to match the ms used for timeMs.
                l.seed(bt?.let { t -> List(t.size) { t.dist[it].toDouble() to t.time[it] * 1000.0 } },
                    ms = bt?.let { bestMs },
                    daySectors = bestSectors)
                dayBestMs = if (bt != null) bestMs else null
                VoiceCoach.seed(bt, if (bt != null) bestMs else null)
                RunLog.i("rbdash", "Chrono en direct : référence de la journée " + (if (bt == null) "aucune" else Units.lap(bestMs) ?: "aucune"))
            } catch (e: Throwable) {
                refLat = null; refLon = null; refT = null
                RunLog.i("rbdash", "Chrono en direct : référence de la journée indisponible (" + e + ")")
            }
        }
    }

    private var lastUi = 0L

    const val UI_MS: Long = 100L

    /** G vertical lissé (EMA). */
    private var gv: Double? = null

    /** Lissage du G vertical : exponentiel (α=0.4, pas de buffer). À plat
     *  → 0 (on soustrait la gravité). */
    fun smoothVert(prev: Double?, gz: Double, k: Double = 0.4): Double {
        // Subtracts 1 g so a flat phone reads 0. Example: prev 0.1, gz 1.5 gives g 0.5, then 0.1 +
        // (0.5−0.1)×0.4 = 0.26. With no prev, the first value is g itself.
        val g = gz - 1.0
        return (prev ?: g) + (g - (prev ?: g)) * k
    }

    private var lastG = 0L
    /** G mesurés par le téléphone, pris en compte au plus toutes les 90 ms. */
    fun phoneG(gLong: Double, gLat: Double) {
        val now = System.currentTimeMillis()
        // Phone G is taken at most every 90 ms of wall clock; faster calls are ignored.
        if (now - lastG < 90) return
        lastG = now
        Diag.gUpdate(now, "G TÉL.")
        view.value = view.value.copy(gLong = gLong, gLat = gLat)
    }

    /** Temps de tour de la session en cours. */
    fun lapTimes(): List<Long> = laps?.times?.toList() ?: emptyList()

    val hasLine: Boolean get() = laps != null

    init {
        // Registered once when the object is first used; attach() exists only to trigger this.
        RaceBoxBle.listeners.add { feed(it) }
    }

    // L'abonnement est fait une seule fois dans init ; l'appel force seulement l'initialisation de l'objet.
    fun attach() {}

    fun use(line: List<Double>) {
        if (line == lineKey) return
        lineKey = line
        // Only a 4-value line enables lap timing; otherwise laps is null and hasLine is false.
        laps = if (line.size == 4) LiveLaps(line) else null
        // The collected trail belongs to the previous line, so it is dropped.
        trailLat.clear(); trailLon.clear(); trail = null
        VoiceCoach.newSession()   // repart propre pour le nouveau circuit
    }

    fun feed(s: RbProto.Sample, phone: Boolean = false) {
        // Horodatage de la trame : celui du boîtier s'il est présent,
        // sinon l'heure du téléphone.
        val now = s.utcMs ?: System.currentTimeMillis()
        // G recalés dans le repère route via le calage du jour, uniquement
        // pour le boîtier. Le téléphone n'a pas de montage : G bruts.
        val ogx: Double; val ogy: Double; val ogz: Double
        if (phone) { ogx = s.gX; ogy = s.gY; ogz = s.gZ }
        else RbCalib.today()?.first?.let { rm ->
            RbCalib.apply(RbCalib.rotation(rm), s.gX, s.gY, s.gZ)?.let { Triple(it[0], it[1], it[2]) }
        }?.let { Triple(it.first, it.second, it.third) }.let { rot ->
            if (rot == null) { ogx = s.gX; ogy = s.gY; ogz = s.gZ }
            else { ogx = rot.first; ogy = rot.second; ogz = rot.third }
        }
        // A phone sample resets gv to null, so smoothing restarts cleanly once the box resumes.
        gv = if (phone) null else smoothVert(gv, ogz)  // G vertical filtré, repère route
        // Source GPS affichée dans le diagnostic.
        val src = when {
            !phone -> "RACEBOX"
            PhoneGps.extFixes > 0 -> "GPS BT"
            else -> "GPS TÉL."
        }
        val wallNow = System.currentTimeMillis()
        Diag.position(wallNow, src, s.hAccM, s.sats)
        // Diag.gUpdate n'est pas soumis à la validité de la position.
        if (!phone) Diag.gUpdate(wallNow, "G RACEBOX")
        // Analyse live du tour seulement si la position est valide.
        if (s.positionOk) PerfLive.feed(now, s.lat, s.lon, s.speedMs * 3.6)
        if (s.positionOk) laps?.let { l ->
            val elapsedMs = l.elapsed(now)
            // Voix : position circuit, temps écoulé, vitesse et G.
            if (elapsedMs != null) VoiceCoach.point(l.curDist, elapsedMs, s.speedMs * 3.6, ogx, ogy)
            if (l.feed(now, s.lat, s.lon, s.speedMs)) {
                val t = l.lastMs
                if (t != null) VoiceCoach.lapDone(l.laps, t)
            }
        }
        // Trace accumulée seulement si le fix est bon.
        if (s.positionOk) {
            val n = trailLat.size
            // Skips points closer than 0.00003° (lat + lon). Past 20000 points, new ones are
            // dropped rather than replacing old ones.
            if (n == 0 || abs(trailLat[n - 1] - s.lat) + abs(trailLon[n - 1] - s.lon) > 0.00003) {
                if (trailLat.size < 20000) { trailLat.add(s.lat); trailLon.add(s.lon) }
            }
        }
        val nowUi = System.currentTimeMillis()
        // Téléphone : pas de plafond de rendu ; boîtier : plafond selon DashFps.
        if (!phone && nowUi - lastUi < DashFps.ms(DashFps.thermal)) return
        // Tracé collecté reconstruit seulement s'il a grandi et sans tracé de référence.
        if (trailLat.size >= 10 && trailLat.size != (trail?.first?.size ?: 0) && refLat == null) {
            trail = trailLat.toDoubleArray() to trailLon.toDoubleArray()
        }
        lastUi = nowUi
        val l = laps
        view.value = View(
            kmh = (s.speedMs * 3.6).toInt(),
            lapMs = l?.elapsed(now),
            lastMs = l?.lastMs,
            bestMs = l?.bestMs,
            deltaMs = l?.delta(),
            laps = l?.laps ?: 0,
            gLong = ogx,
            gLat = ogy,
            sectors = l?.sectors(now) ?: emptyList(),
            predictedMs = l?.predicted(),
            lat = if (s.positionOk) s.lat else null,
            lon = if (s.positionOk) s.lon else null,
            gVert = gv,
        )
    }
}
