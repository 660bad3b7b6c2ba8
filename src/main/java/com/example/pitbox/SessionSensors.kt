/*
 * Shows a card of the sensors that recorded a track session. The telemetry and OBD files are read
 * off the main thread, and what they contain is combined with the session's badge list. The loaded
 * state and the badges are both keyed on the session id, telemetry file and OBD file, so a change
 * to any of them reloads the card. Until loading finishes, the card draws with an empty header and
 * no quality or reader. SensorsCardLine draws each row as a label and a value.
 */
package com.example.pitbox

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.Locale

/** Vad som spelades in med varje sensor i sessionen (RaceBox/telefon, OBD, HR,
 *  video) + kompakt datakvalitet, läst ur de lokala/cachade telemetri-filerna. */
@Composable
fun SensorsCard(s: TrackSession) {
    val ctx = LocalContext.current
    // Holds the parsed header map, the quality summary and the OBD reader name. It is null while
    // still loading or after a failed load.
    var info by remember(s.id, s.telemetry, s.obdFile) {
        mutableStateOf<Triple<Map<String, String>, Sensors.Quality?, String?>?>(null)
    }
    // Uses the same keys as the remember above, so a key change resets info to null and starts a
    // new load. Any exception in reading or parsing is swallowed by runCatching and leaves info
    // null.
    LaunchedEffect(s.id, s.telemetry, s.obdFile) {
        info = withContext(Dispatchers.IO) {
            runCatching {
                // An empty file name skips the lookup. A null from ensureLocal also gives null
                // text, which later becomes an empty map, no quality or no reader.
                val tel = s.telemetry.takeIf { it.isNotEmpty() }
                    ?.let { TelemetryStore.ensureLocal(ctx, it)?.readText() }
                val obd = s.obdFile.takeIf { it.isNotEmpty() }
                    ?.let { TelemetryStore.ensureLocal(ctx, it)?.readText() }
                Triple(tel?.let { Sensors.fromText(it) } ?: emptyMap(),
                       tel?.let { Sensors.quality(it) },
                       obd?.let { Sensors.obdReader(it) })
            }.getOrNull()
        }
    }
    // Recomputed when the session id or its telemetry/OBD file changes; a failure counts as no badges.
    val badges = remember(s.id, s.telemetry, s.obdFile) { runCatching { SessionBadges.of(ctx, s) }.getOrElse { emptyList() } }
    // Ingenting att visa (inga sensorer, ingen telemetri) → dölj helt.
    if (badges.isEmpty() && s.telemetry.isEmpty()) return
    // Default values so the rows can draw before the load finishes.
    val (head, q, obdReader) = info ?: Triple(emptyMap(), null, null)
    val unknown = stringResource(R.string.l371_unknown)
    PCard {
        CardTitle(stringResource(R.string.l371_title))
        if ("phone" in badges || "racebox" in badges) {
            // Helhetsbild: positionsdata (GPS) + accelerationsdata (G).
            val phone = "phone" in badges
            val dev = head["Device"]?.takeIf { it.isNotBlank() }
            // The GPS source falls back from the explicit header entry, to a non-blank Device
            // entry, to a generic label. The phone label wins when both badges are present.
            val gps = head["Sensor GPS"] ?: dev
                ?: stringResource(if (phone) R.string.l380_phone else R.string.l380_racebox)
            SensorsCardLine(R.string.l371_gps, gps)
            val g = head["Sensor G"] ?: if (phone) unknown else stringResource(R.string.l380_rb_acc)
            SensorsCardLine(R.string.l371_g, g)
            q?.let {
                val l = buildString {
                    // Rounds the sample rate to the nearest whole number, so 9.6 shows as 10.
                    append(stringResource(R.string.l371_hz, Math.round(it.hz)))
                    it.sats?.let { s -> append(" · "); append(stringResource(R.string.l371_sats, Math.round(s))) }
                    // Formats with one decimal in Locale.ROOT, then swaps the dot for a comma, so
                    // 2.46 shows as "2,5".
                    it.accM?.let { a -> append(" · "); append(stringResource(R.string.l371_acc, "%.1f".format(Locale.ROOT, a).replace('.', ','))) }
                }
                SensorsCardLine(R.string.l371_quality, l)
            }
        }
        if ("obd" in badges) {
            // Vilken adapter loggen gjorts med.
            SensorsCardLine(R.string.l371_obd, obdReader ?: unknown)
        }
        if ("hr" in badges) {
            // Read directly during composition, not in the background load. A blank name shows as
            // unknown.
            val hr = Sensors.hrDevice(ctx, s.id)
            SensorsCardLine(R.string.l371_hr, hr?.ifBlank { null } ?: unknown)
        }
        if ("video" in badges) SensorsCardLine(R.string.l371_video, stringResource(R.string.l380_yes))
        if ("ruuvi" in badges) SensorsCardLine(R.string.l371_ruuvi, stringResource(R.string.l380_yes))
        // Gamla sessioner utan metadata-header: påpeka att detaljer saknas.
        if (head["Sensor GPS"] == null && s.telemetry.isNotEmpty())
            // While loading, head is empty, so this note can appear briefly even for sessions that
            // do have a header.
            Text(stringResource(R.string.l371_old), style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * The bold label has weight 0.9 and the value has weight 1.6, so the value gets about 64% of the
 * row width.
 */
@Composable
private fun SensorsCardLine(role: Int, v: String) {
    Row(Modifier.fillMaxWidth().padding(vertical = 3.dp)) {
        Text(stringResource(role), Modifier.weight(0.9f),
            fontWeight = FontWeight.SemiBold)
        Text(v, Modifier.weight(1.6f))
    }
}
