/*
 * Suggests a car's earlier setup for a track session and draws the setup and reminder cards.
 * Setup.previous searches Repo.data for the newest earlier session of the same car that has a
 * setup. SetupCard caches that result for each session and offers to copy it into the editable
 * map, while SetupBookCard lists the car's past sessions and builds their text with Setup.summary.
 * KEYS sets both the editor's field order and the order of the summary parts. RemindersCard writes
 * every edit straight to Prefs, and remindersText reads those values back and joins them.
 */
package com.example.pitbox

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.time.format.FormatStyle

/**
 * Setup-Vorschlag aus der letzten früheren Session desselben Wagens.
 */
object Setup {

    /**
     * Ordered pairs of setup map key and label resource. The editor lays them out two per row and
     * summary follows the same order, so keys outside this list (such as "hr") are never edited or
     * summarised.
     */
    val KEYS = listOf(
        "damp_f" to R.string.setup_damp_f,
        "damp_r" to R.string.setup_damp_r,
        "arb_f" to R.string.setup_arb_f,
        "arb_r" to R.string.setup_arb_r,
        "camber_f" to R.string.setup_camber_f,
        "camber_r" to R.string.setup_camber_r,
        "other" to R.string.setup_other,
    )

    /** Setup der letzten früheren Session (gleicher Wagen); null wenn keines existiert.
     *  Der Wert "hr" wird nicht vorgeschlagen. */
    fun previous(s: TrackSession): Map<String, String>? {
        // A session whose day cannot be found yields no suggestion.
        val day = Repo.day(s.dayId) ?: return null
        // Days of the same car, indexed by id. An empty carId matches nothing, so a session on a
        // day without a car never gets a suggestion.
        val sameCar = Repo.data.days
            .filter { it.carId == day.carId && it.carId.isNotEmpty() }
            .associateBy { it.id }
        // Candidates are other sessions of the same car with at least one non-blank setup value.
        val last = Repo.data.sessions
            .filter { it.id != s.id && it.setup.values.any { v -> v.isNotBlank() } && sameCar.containsKey(it.dayId) }
            .filter {
                // Keeps only sessions strictly before the current one. An earlier date qualifies,
                // and on the same date a lower session number does: session 3 counts as earlier
                // than session 4 on that day. The newest candidate is then picked by date first
                // and number second.
                val d = sameCar[it.dayId]!!
                d.date < day.date || (d.date == day.date && it.number < s.number)
            }
            .maxWithOrNull(compareBy<TrackSession> { sameCar[it.dayId]!!.date }.thenBy { it.number })
        // Drops the "hr" entry from the copied map, so applying the suggestion leaves that value
        // untouched.
        return last?.setup?.minus("hr")
    }

    /** Kurzform des Vorschlags ("Front div. · …"), label übersetzt über [label]. */
    fun summary(m: Map<String, String>, label: (Int) -> String): String =
        KEYS.mapNotNull { (k, res) -> m[k]?.takeIf { it.isNotBlank() }?.let { "${label(res)} $it" } }
            .joinToString(" · ")
}

// ---- Setup del auto ---------------------------------------------------------

@Composable
fun SetupCard(s: TrackSession, setup: SnapshotStateMap<String, String>) {
    PCard {
        CardTitle(stringResource(R.string.setup_title))
        // Keyed on the session id, so the repository scan runs once per session and not on every
        // recomposition.
        val prev = remember(s.id) { Setup.previous(s) }
        // The copy button appears only while every current value is blank, which includes an empty
        // map, so it never overwrites entries the user has typed.
        if (prev != null && setup.values.all { it.isBlank() }) {
            PSecondaryButton(stringResource(R.string.setup_copy_prev), { setup.putAll(prev) },
                modifier = Modifier.fillMaxWidth())
        }
        // Seven keys in pairs give four rows. The last row holds only "other", which then takes
        // the full width through weight(1f), and it is the only multi-line field.
        Setup.KEYS.chunked(2).forEach { pair ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                pair.forEach { (k, labelId) ->
                    OutlinedTextField(
                        value = setup[k].orEmpty(), onValueChange = { v -> setup[k] = v },
                        modifier = Modifier.weight(1f), label = { Text(stringResource(labelId)) },
                        singleLine = k != "other",
                    )
                }
            }
        }
        InfoHint(stringResource(R.string.setup_hint))
    }
}

@Composable
fun SetupBookCard(carId: String) {
    // Lists sessions of this car that have either a non-blank setup value or at least one non-null
    // hot pressure, newest date first and, within a day, highest session number first.
    val days = Repo.daysOf(carId).associateBy { it.id }
    val withSetup = Repo.data.sessions
        .filter { it.dayId in days && (it.setup.values.any { v -> v.isNotBlank() } || it.hot.any { p -> p != null }) }
        .sortedWith(compareByDescending<TrackSession> { days[it.dayId]!!.date }.thenByDescending { it.number })
    PCard {
        CardTitle(stringResource(R.string.setup_book))
        if (withSetup.isEmpty()) {
            HintText(stringResource(R.string.setup_book_empty))
        } else {
            // Label text by string resource id
            val labelOf = Setup.KEYS.associate { (_, id) -> id to stringResource(id) }
            // Only the first 20 sessions in that order are drawn.
            withSetup.take(20).forEach { s ->
                val day = days[s.dayId]!!
                // The wrench mark and primary colour apply only when Layout2.on is set and a value
                // other than "hr" is non-blank. Hot pressures alone do not mark a row.
                val markNotes = Layout2.on && s.setup.any { (k, v) -> k != "hr" && v.isNotBlank() }
                Column {
                    val mark = if (markNotes) "🔧 " else ""
                    Text(mark + prettyDate(day.date, FormatStyle.MEDIUM) + " · ${day.track} · " +
                            stringResource(R.string.session_title, s.number),
                        fontWeight = FontWeight.SemiBold,
                        color = if (markNotes) MaterialTheme.colorScheme.primary else androidx.compose.ui.graphics.Color.Unspecified)
                    val best = s.bestLap?.let { Units.lap(it) }
                    // Hot pressures are joined with "/" and a converted value that comes back
                    // empty shows as "-". The part is omitted when all pressures are null.
                    val hot = s.hot.takeIf { p -> p.any { it != null } }?.joinToString("/") { Units.pressureToUi(it).ifEmpty { "-" } }?.let { "🔥 $it" }
                    // labelOf was built beforehand because stringResource needs composable scope,
                    // which summary's label lambda lacks. An unknown id falls back to an empty
                    // label.
                    val nota = Setup.summary(s.setup) { labelOf[it] ?: "" }.takeIf { it.isNotBlank() }
                    // Best lap, hot pressures and setup summary are joined with " · " and missing
                    // parts are skipped, so a row may show any subset of them.
                    HintText(listOfNotNull(best, hot, nota).joinToString(" · "))
                }
            }
        }
    }
}

// ---- Recordatorios: piloto + circuito ---------------------------------------

@Composable
fun RemindersCard(circuitId: String) {
    // Not keyed, so the pilot text is read from Prefs only once for as long as this card stays in
    // composition.
    val pilotState = remember { mutableStateOf(Prefs.pilotReminders) }
    // Keyed on circuitId, so switching circuits reloads that circuit's note. An empty id gives ""
    // without touching Prefs.
    val circuitState = remember(circuitId) {
        mutableStateOf(if (circuitId.isEmpty()) "" else Prefs.circuitNote(circuitId))
    }
    PCard {
        CardTitle(stringResource(R.string.rem_title))
        // Every keystroke updates both the local state and Prefs, so no save step exists.
        OutlinedTextField(
            pilotState.value, { pilotState.value = it; Prefs.pilotReminders = it },
            label = { Text(stringResource(R.string.rem_pilot)) },
            placeholder = { Text(stringResource(R.string.rem_pilot_hint)) },
            singleLine = false, minLines = 2, modifier = Modifier.fillMaxWidth(),
        )
        // The circuit note field is hidden when no circuit is known.
        if (circuitId.isNotEmpty()) {
            OutlinedTextField(
                circuitState.value, { circuitState.value = it; Prefs.setCircuitNote(circuitId, it) },
                label = { Text(stringResource(R.string.rem_circuit)) },
                placeholder = { Text(stringResource(R.string.rem_circuit_hint)) },
                singleLine = false, minLines = 3, modifier = Modifier.fillMaxWidth(),
            )
        }
        HintText(stringResource(R.string.rem_hint))
    }
}

/** Texto combinado (piloto + circuito). */
fun remindersText(circuitId: String): String = listOf(
    Prefs.pilotReminders,
    if (circuitId.isEmpty()) "" else Prefs.circuitNote(circuitId),
).filter { it.isNotBlank() }.joinToString("\n")
