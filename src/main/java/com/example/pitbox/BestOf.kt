package com.example.pitbox

import android.content.Context
import kotlin.math.abs

/**
 * Meilleur réel de chaque indicateur, quel que soit le tour où il tombe :
 * tour = temps minimal ; Vmax et G = maximum (G en valeur absolue).
 * Tout vient de la télémétrie et des LapStat.
 */
object BestOf {

    /** Record à une valeur : laquelle, et sur quel tour (session + tour gagnant). */
    data class Rec(val value: Double, val sessionId: String, val session: Int, val lap: Int)

    /** Best-of du jour. [sectors] = meilleur de chaque secteur. */
    data class Day(
        val lap: Rec?,       // meilleur tour
        /** Meilleur temps de chaque secteur sur la journée (null si aucun). */
        val sectors: List<Rec?>,
        val vmax: Rec?,      // vitesse max
        val latG: Rec?,      // G latéral max
        val brakeG: Rec?,    // G de freinage max
    ) {
        /** Meilleur tour théorique = somme des secteurs ; null si un secteur manque. */
        val ideal: Double?
            get() = if (sectors.isNotEmpty() && sectors.all { it != null }) sectors.sumOf { it!!.value } else null
    }

    /** Records à partir des LapStat persistés ; les secteurs sont fournis par l'appelant (voir [scan]). */
    fun fromStats(sessions: List<TrackSession>, sectors: List<Rec?> = emptyList()): Day {
        // Runs, lap 0 and zero times are excluded from every record.
        val laps = sessions.filter { !it.isRun }
            .flatMap { s -> s.lapStats.filter { it.lap > 0 && it.timeMs > 0 }.map { s to it } }
        return Day(
            lap = best(laps, { it.timeMs.toDouble() }, min = true),
            sectors = sectors,
            vmax = best(laps, { it.vmaxKmh }, min = false),
            latG = best(laps, { abs(it.latG) }, min = false),
            brakeG = best(laps, { abs(it.brakeG) }, min = false),
        )
    }

    private fun best(
        laps: List<Pair<TrackSession, LapStat>>,
        sel: (LapStat) -> Double,
        min: Boolean,
    ): Rec? {
        // On ties, the first lap in session order wins.
        val pick = (if (min) laps.minByOrNull { sel(it.second) } else laps.maxByOrNull { sel(it.second) })
            ?: return null
        val (s, l) = pick
        // A best of zero, such as every lap at 0 km/h, gives null instead of a zero record.
        return Rec(sel(l), s.id, s.number, l.lap).takeIf { it.value > 0 }
    }

    /** Distance parcourue (km) d'un fichier télémétrie = intégrale vitesse×temps (écarts > 2 s ignorés). */
    fun distanceKm(t: LongArray, kmh: FloatArray): Double {
        var m = 0.0
        val n = minOf(t.size, kmh.size)
        for (i in 1 until n) {
            val dt = (t[i] - t[i - 1]).toDouble() / 1000.0
            // Negative steps and gaps over 2 s are skipped. Each step uses the mean of its two
            // speeds, so 36 and 72 km/h over 1 s adds 15 m.
            if (dt in 0.0..2.0) m += ((kmh[i] + kmh[i - 1]) / 2.0) / 3.6 * dt
        }
        return m / 1000.0
    }

    /** Meilleur temps de chacun des 3 secteurs, scanné sur toute la journée (télémétrie
     *  brute + LapStat). Coûteux : charge la télémétrie de chaque session. */
    fun sectors(ctx: Context, sessions: List<TrackSession>): List<Rec?> = scan(ctx, sessions).first

    /** Même scan que [sectors], mais renvoie AUSSI la distance cumulée (km) — un seul
     *  passage sur la télémétrie des deux côtés. */
    fun scan(ctx: Context, sessions: List<TrackSession>): Pair<List<Rec?>, Double> {
        // One slot per sector, indexed in the order RaceAnalysis.sectors returns them.
        val best = arrayOfNulls<Rec>(3)
        var km = 0.0
        sessions.filter { it.telemetry.isNotBlank() }.forEach { s ->
            val f = runCatching { TelemetryStore.loadFile(ctx, s.telemetry) }.getOrNull() ?: return@forEach
            km += distanceKm(f.data.t, f.data.kmh)
            // Distance already includes runs and sessions without laps; only the sector search
            // skips them.
            if (s.isRun || s.lapStats.isEmpty()) return@forEach
            val d = runCatching { Runs.data(s, f.data) }.getOrNull() ?: return@forEach
            val laps = s.lapStats.map { it.lap }.filter { it > 0 }
            RaceAnalysis.traces(d, laps).forEach { (lap, pts) ->
                RaceAnalysis.sectors(pts).forEachIndexed { i, v ->
                    if (v > 0f && (best[i] == null || v < best[i]!!.value)) {
                        best[i] = Rec(v.toDouble(), s.id, s.number, lap)
                    }
                }
            }
        }
        return best.toList() to km
    }
}
