package com.example.pitbox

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
