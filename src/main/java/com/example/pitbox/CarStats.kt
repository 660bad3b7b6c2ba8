/*
 * Computes a car's driving totals and records from its track days and sessions, and shows them in
 * a Compose card, next to a garage search field. CarStats.of keeps only sessions whose dayId
 * matches one of the given days. It then sums their distance and time, takes the highest speed,
 * braking and lateral values from lap stats, and keeps the best lap per track. accel reads a
 * telemetry file for each session, so CarStatsCard runs it on the IO dispatcher after composition.
 * The other figures are remembered for each data and car pair.
 */
package com.example.pitbox

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import java.time.format.FormatStyle
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Calculs purs des records / stats d'une voiture. */
object CarStats {
    const val SEARCH_FROM = 5

    /**
     * km is total distance in kilometres and ms is total duration in milliseconds. bestByTrack
     * holds one entry per non-blank track, sorted case-insensitively.
     */
    data class Of(
        val days: Int,
        val sessions: Int,
        val km: Double,
        val ms: Long,
        val vmax: Top?,
        val brake: Top?,
        val lat: Top?,
        val bestByTrack: List<Pair<String, Long>>,
    )

    data class Top(val value: Double, val track: String, val date: String)

    /** Records et stats des sessions rattachées aux journées données. */
    fun of(days: List<TrackDay>, sessions: List<TrackSession>): Of {
        /**
         * This map is both the day lookup for records and the filter that limits sessions to this
         * car's days.
         */
        val byId = days.associateBy { it.id }
        val own = sessions.filter { byId.containsKey(it.dayId) }
        val laps = own.filter { !it.isRun && it.bestLap != null }
        /**
         * Sessions are grouped by trimmed track name, and blank names are dropped. min() cannot
         * fail because every lap kept here has a bestLap. For example, two Spa laps of 125000 and
         * 123400 give ("Spa", 123400).
         */
        val bestByTrack = laps.groupBy { byId[it.dayId]?.track?.trim().orEmpty() }
            .filterKeys { it.isNotBlank() }
            .map { (track, ss) -> track to ss.mapNotNull { it.bestLap }.min() }
            .sortedBy { it.first.lowercase() }
        return Of(
            days = days.size,
            sessions = own.size,
            km = own.sumOf { DriveStats.meters(it) } / 1000.0,
            ms = own.sumOf { DriveStats.timeMs(it) },
            vmax = own.top(byId) { it.vmaxKmh },
            brake = own.top(byId) { abs(it.brakeG) },
            lat = own.top(byId) { abs(it.latG) },
            bestByTrack = bestByTrack,
        )
    }

    /** Recherche du texte normalisé dans nom·modèle·année et chaque spec. */
    fun matches(c: Car, q: String): Boolean {
        val n = Search.norm(q.trim())
        // A blank query matches every car.
        if (n.isEmpty()) return true
        val hay = listOf(c.name, c.model, c.year) + c.specs.values
        return hay.any { Search.norm(it).contains(n) }
    }

    /** Meilleure accélération longitudinale (moyenne glissante sur 5 points) parmi les sessions avec télémétrie. */
    fun accel(ctx: Context, days: List<TrackDay>, sessions: List<TrackSession>): Top? {
        val byId = days.associateBy { it.id }
        var best: Top? = null
        for (s in sessions.filter { byId.containsKey(it.dayId) && it.telemetry.isNotBlank() }) {
            // Sessions whose telemetry cannot be loaded are skipped.
            val data = runCatching { TelemetryStore.loadFile(ctx, s.telemetry) }.getOrNull()?.data ?: continue
            val gs = data.gLong
            var ss = 0.0
            // The centred window needs at least five samples. With [0.1, 0.2, 0.3, 0.4, 0.5], only
            // t=2 runs and the mean is 0.3. Shorter series leave ss at 0, and only positive means
            // count.
            for (t in 2 until gs.size - 2) {
                val m = (gs[t - 2] + gs[t - 1] + gs[t] + gs[t + 1] + gs[t + 2]) / 5.0
                if (m > ss) ss = m
            }
            // The strict comparison keeps the earlier session on a tie. A missing day gives an
            // empty track and date.
            if (ss > (best?.value ?: 0.0)) best = byId[s.dayId].let { Top(ss, it?.track ?: "", it?.date ?: "") }
        }
        return best
    }

    private fun List<TrackSession>.top(
        byId: Map<String, TrackDay>,
        sel: (LapStat) -> Double,
    ): Top? {
        // Each lap stat is paired with its session so the record can be traced to its day. There
        // is no result when no session has lap stats.
        val best = flatMap { s -> s.lapStats.map { s to it } }
            .maxByOrNull { sel(it.second) } ?: return null
        // The negated test rejects zero, negative and NaN maxima.
        if (!(sel(best.second) > 0.0)) return null
        return Top(sel(best.second), byId[best.first.dayId]?.track ?: "", byId[best.first.dayId]?.date ?: "")
    }
}

/**
 * Carte de statistiques d'une voiture : jours/sessions, km et duree roulee,
 * records (vitesse, freinage, acceleration, latero) et meilleur tour par piste.
 */
@Composable
fun CarStatsCard(carId: String) {
    val ctx = LocalContext.current
    val carDays = Repo.daysOf(carId)
    if (carDays.isEmpty()) return
    val data = Repo.data
    // Keyed on data, so the figures are recomputed when the repository content changes.
    val st = remember(data, carId) { CarStats.of(carDays, Repo.data.sessions) }
    var acc by remember(carId) { mutableStateOf<CarStats.Top?>(null) }
    // L'acceleration est calculee en arriere-plan ; en cas d'erreur elle n'est pas affichee.
    LaunchedEffect(carId) {
        // Any exception becomes null, so the acceleration line stays hidden. The effect re-runs
        // only when carId changes.
        acc = withContext(Dispatchers.IO) {
            runCatching { CarStats.accel(ctx, carDays, Repo.data.sessions) }.getOrNull()
        }
    }
    PCard {
        CardTitle(stringResource(R.string.cs_title))
        BodyText(stringResource(R.string.cs_counts, st.days, st.sessions))
        // Duration shows as hours and zero-padded minutes, so 5400000 ms becomes "1h30".
        if (st.km > 0) BodyText(stringResource(R.string.cs_km, st.km.toInt(),
            "%dh%02d".format(st.ms / 3600000, (st.ms / 60000) % 60)))
        st.vmax?.let { BodyText(stringResource(R.string.cs_vmax, it.value.toInt(), where(it))) }
        st.brake?.let { BodyText(stringResource(R.string.cs_brake, "%.2f".format(it.value), where(it))) }
        acc?.let { BodyText(stringResource(R.string.cs_accel, "%.2f".format(it.value), where(it))) }
        st.lat?.let { BodyText(stringResource(R.string.cs_lat, "%.2f".format(it.value), where(it))) }
        if (st.bestByTrack.isNotEmpty()) {
            Text(stringResource(R.string.cs_best_title), fontWeight = FontWeight.SemiBold)
            st.bestByTrack.forEach { (track, lap) ->
                Row(Modifier.fillMaxWidth()) {
                    Text(track, Modifier.weight(1f))
                    Text(Units.lap(lap), fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}

/** Piste et date du record, separees par un point median ; les parties vides sont omises. */
private fun where(t: CarStats.Top) =
    listOf(t.track, t.date.prettyDate(FormatStyle.MEDIUM).takeIf { t.date.isNotBlank() } ?: "")
        .filter { it.isNotBlank() }.joinToString(" · ")

/** Champ de recherche du garage. */
@Composable
fun GarageSearch(q: String, onQ: (String) -> Unit) {
    // The field is controlled: it shows q and passes each edit to onQ, so the caller owns the
    // query state.
    OutlinedTextField(q, onQ, Modifier.fillMaxWidth(),
        placeholder = { Text(stringResource(R.string.search_hint)) },
        leadingIcon = { Icon(Icons.Default.Search, null) },
        singleLine = true)
}
