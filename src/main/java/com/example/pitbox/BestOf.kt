package com.example.pitbox

import android.content.Context
import kotlin.math.abs
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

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

/** Mejor de la sesión + km recorridos en el día. */
@Composable
fun BestOfCard(dayId: String, onOpen: (String) -> Unit) {
    val ctx = LocalContext.current
    val sessions = Repo.sessionsOf(dayId)
    // Returning here hides the card when no session has lap stats.
    if (sessions.all { it.lapStats.isEmpty() }) return
    // Keyed on dayId so sectors and km reset when the day changes; until the scan ends, sectors is
    // empty and km is 0.
    var sectors by remember(dayId) { mutableStateOf<List<BestOf.Rec?>>(emptyList()) }
    var km by remember(dayId) { mutableStateOf(0.0) }
    // Dependemos del NÚMERO de vueltas (no solo de los ids de sesión): si entra una vuelta
    // nueva, las sesiones cambian y el escaneo de telemetría se redispara solo.
    val key = sessions.joinToString { it.id + it.lapStats.size + it.finishLine.joinToString() }
    LaunchedEffect(key) {
        val r = withContext(Dispatchers.IO) { BestOf.scan(ctx, sessions) }
        sectors = r.first; km = r.second
    }
    val b = BestOf.fromStats(sessions, sectors)
    PCard {
        CardTitle(stringResource(R.string.bo_title))
        @Composable
        fun line(label: String, value: String, r: BestOf.Rec?) {
            // Null records skip the row entirely, so the empty-string fallbacks passed by callers
            // are never shown.
            if (r == null) return
            Row(
                Modifier.fillMaxWidth().heightIn(min = 40.dp).clickable { onOpen(r.sessionId) },
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(Modifier.weight(1f)) {
                    Text(label); HintText(stringResource(R.string.bo_where, r.session, r.lap))
                }
                Text(value, fontWeight = FontWeight.Bold)
            }
        }
        line(stringResource(R.string.bo_lap), b.lap?.let { Units.lap(it.value.toLong()) } ?: "", b.lap)
        b.sectors.forEachIndexed { i, r ->
            line(stringResource(R.string.bo_sector, i + 1),
                if (r != null) "%.2f s".format(r.value) else "", r)
        }
        // ideal is scaled by 1000 before Units.lap while b.lap's value is passed as is, so the two
        // arrive in different units: 83.456 becomes 83456.
        b.ideal?.let { HintText(stringResource(R.string.bo_ideal, Units.lap((it * 1000).toLong()))) }
        line(stringResource(R.string.bo_vmax), b.vmax?.let { "%.0f km/h".format(it.value) } ?: "", b.vmax)
        line(stringResource(R.string.bo_lat), b.latG?.let { "%.2f G".format(it.value) } ?: "", b.latG)
        line(stringResource(R.string.bo_brake), b.brakeG?.let { "%.2f G".format(it.value) } ?: "", b.brakeG)
        // Below 0.1 km the row is hidden, including the 0.0 shown while the scan runs.
        if (km >= 0.1) Row(
            Modifier.fillMaxWidth().heightIn(min = 40.dp), verticalAlignment = Alignment.CenterVertically
        ) {
            Column(Modifier.weight(1f)) {
                Text(stringResource(R.string.bo_km))
                // Only entries with lap > 0 and timeMs > 0 are counted.
                val n = sessions.sumOf { s -> s.lapStats.count { it.lap > 0 && it.timeMs > 0 } }
                HintText(stringResource(R.string.bo_km_hint, n))
            }
            Text("%.1f km".format(km), fontWeight = FontWeight.Bold)
        }
    }
}
