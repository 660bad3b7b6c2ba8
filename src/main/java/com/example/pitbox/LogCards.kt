package com.example.pitbox

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

// The cards of the day's log that enter a session's and a day's own values, and the car's tyre sets.
// Each value is saved to Repo as it is typed; a number that doesn't read is shown in error and not saved.

private fun saveSession(id: String, change: (TrackSession) -> TrackSession) =
    Repo.session(id)?.let { Repo.saveSession(change(it)) }

private fun saveDay(id: String, change: (TrackDay) -> TrackDay) = Repo.day(id)?.let { Repo.saveDay(change(it)) }

/** This list with [v] at [i] (a list too short is kept as it is). */
internal fun <T> List<T>.replaced(i: Int, v: T): List<T> = toMutableList().also { if (i < it.size) it[i] = v }

/** A text field saved at each change; [key] keeps its typed text apart from another entry's. */
@Composable
private fun TextEntry(key: String, value: String, label: String, hint: String? = null, lines: Int = 1,
                      modifier: Modifier = Modifier.fillMaxWidth(), save: (String) -> Unit) {
    var t by remember(key) { mutableStateOf(value) }
    OutlinedTextField(t, { t = it; save(it) }, modifier, singleLine = lines == 1, minLines = lines,
        label = { Text(label) }, placeholder = hint?.let { { Text(it) } })
}

/** A field read by [parse] (a number, or a time): a blank one saves null, one that reads saves its value, any other is refused. */
@Composable
private fun <T> NumEntry(key: String, value: String, label: String, modifier: Modifier = Modifier.fillMaxWidth(),
                         keyboard: KeyboardType = KeyboardType.Decimal, parse: (String) -> T?, save: (T?) -> Unit) {
    var t by remember(key) { mutableStateOf(value) }
    OutlinedTextField(t, { v -> t = v; val x = parse(v); if (x != null || v.isBlank()) save(x) }, modifier,
        singleLine = true, label = { Text(label) }, isError = t.isNotBlank() && parse(t) == null,
        keyboardOptions = KeyboardOptions(keyboardType = keyboard))
}

/** The wear steps of [TyreWear.choices], by their labels. */
@Composable
private fun WearChoice(selected: Int?, onPick: (Int) -> Unit) =
    ChoiceRow<Int?>(TyreWear.choices().map { it to stringResource(TyreWear.label(it)) }, selected) { it?.let(onPick) }

/** Four wheels' pressures in the user's unit, two by two; [save] gets the wheel and its pressure in bar. */
@Composable
fun PressureGrid(key: String, values: List<Double?>, save: (Int, Double?) -> Unit) {
    val names = wheelNames()
    val unit = stringResource(if (Prefs.pressureUnit == "psi") R.string.unit_psi else R.string.unit_bar)
    (0 until 4).chunked(2).forEach { pair ->
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            pair.forEach { w ->
                NumEntry("$key$w", Units.pressureToUi(values.getOrNull(w)), "${names[w]} ($unit)", Modifier.weight(1f),
                    parse = Units::pressureFromUi) { save(w, it) }
            }
        }
    }
}

/** The session's time, its tyre set (one of the car's sets that are not archived, or its own) and the wear after it. */
@Composable
fun SessionGeneralCard(s: TrackSession) = PCard {
    val day = Repo.day(s.dayId)
    // A time that doesn't read as H:MM on the day's date is refused.
    val zone = SessionTime.zoneOf(day)
    NumEntry(s.id, s.time, stringResource(R.string.session_time), keyboard = KeyboardType.Text,
        parse = { v -> v.trim().takeIf { SessionTime.at(day?.date.orEmpty(), it, zone) != null } }) { hm ->
        saveSession(s.id) { it.copy(time = hm.orEmpty()) }
    }
    CardTitle(stringResource(R.string.session_tyre_set))
    val sets = day?.carId?.let { Repo.tyreSetsOf(it) }.orEmpty().filter { !it.archived || it.id == s.tyreSetId }
    ChoiceRow(listOf("" to stringResource(R.string.session_no_tyre_set)) + sets.map { it.id to it.name }, s.tyreSetId) { id ->
        saveSession(s.id) { it.copy(tyreSetId = id) }
    }
    CardTitle(stringResource(R.string.session_wear))
    WearChoice(s.tyreWear) { w -> saveSession(s.id) { it.copy(tyreWear = w) } }
}

/** The session's lap times, each with its gap to the session's best; the day's best lap is marked. Entry is in the Paddock. */
@Composable
fun SessionLapsCard(s: TrackSession) = PCard {
    val best = s.bestLap
    val dayBest = Repo.sessionsOf(s.dayId).mapNotNull { it.bestLap }.minOrNull()
    HintText(if (best == null) stringResource(R.string.session_no_laps)
        else if (s.laps.size == 1) stringResource(R.string.session_lap_1) else stringResource(R.string.session_laps_n, s.laps.size))
    s.laps.forEachIndexed { i, l ->
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(stringResource(R.string.session_lap_n, i + 1), Modifier.weight(1f))
            if (l == dayBest) Text(stringResource(R.string.session_day_best_tag), color = MaterialTheme.colorScheme.primary)
            if (best != null && l > best) HintText(stringResource(R.string.session_delta, "%.3f".format((l - best) / 1000.0)))
            Text(Units.lap(l), fontWeight = if (l == best) FontWeight.Bold else FontWeight.Normal)
        }
    }
}

/** Pyrometer: inner, middle and outer temperature of each wheel. */
@Composable
fun PyroCard(s: TrackSession) = PCard {
    val names = wheelNames()
    HintText(stringResource(R.string.session_pyro_hint,
        stringResource(if (Prefs.tempUnit == "F") R.string.unit_fahrenheit else R.string.unit_celsius)))
    val parts = listOf(R.string.pyro_in, R.string.pyro_mid, R.string.pyro_out).map { stringResource(it) }
    for (w in 0 until 4) {
        BodyText(names[w])
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            for (i in 0 until 3) {
                NumEntry("${s.id}$w$i", Units.tempToUi(s.pyro.getOrNull(w)?.getOrNull(i)), parts[i], Modifier.weight(1f),
                    parse = Units::tempFromUi) { t ->
                    saveSession(s.id) { c -> c.copy(pyro = c.pyro.replaced(w, c.pyro.getOrElse(w) { List(3) { null } }.replaced(i, t))) }
                }
            }
        }
    }
}

/** One note a tyre. */
@Composable
fun TyreNotesCard(s: TrackSession) = PCard {
    val names = wheelNames()
    for (w in 0 until 4) {
        TextEntry("${s.id}$w", s.tyreNotes.getOrElse(w) { "" }, names[w], stringResource(R.string.session_tyre_note_hint)) { v ->
            saveSession(s.id) { it.copy(tyreNotes = it.tyreNotes.replaced(w, v)) }
        }
    }
}

@Composable
fun SessionNotesCard(s: TrackSession) = PCard {
    TextEntry(s.id, s.notes, stringResource(R.string.common_notes), stringResource(R.string.session_notes_hint), 3) { v ->
        saveSession(s.id) { it.copy(notes = v) }
    }
}

/** The day's cold pressures at the start, which its first session takes when it has none of its own. */
@Composable
fun StartColdCard(day: TrackDay) = PCard {
    HintText(stringResource(R.string.startcold_hint))
    PressureGrid(day.id, day.startCold) { w, p -> saveDay(day.id) { it.copy(startCold = it.startCold.replaced(w, p)) } }
}

@Composable
fun DayFuelCard(day: TrackDay) = PCard {
    NumEntry(day.id, day.fuelLiters?.toString()?.removeSuffix(".0").orEmpty(), stringResource(R.string.day_fuel_liters),
        parse = { it.replace(',', '.').toDoubleOrNull() }) { l -> saveDay(day.id) { it.copy(fuelLiters = l) } }
    TextEntry(day.id, day.fuelNotes, stringResource(R.string.day_fuel_notes), lines = 2) { v ->
        saveDay(day.id) { it.copy(fuelNotes = v) }
    }
}

@Composable
fun DayNotesCard(day: TrackDay) = PCard {
    TextEntry(day.id, day.notes, stringResource(R.string.common_notes), lines = 3) { v -> saveDay(day.id) { it.copy(notes = v) } }
}

/** The day's organizer, in its general card. */
@Composable
fun DayOrganizerField(day: TrackDay) =
    TextEntry(day.id, day.organizer, stringResource(R.string.day_organizer)) { v -> saveDay(day.id) { it.copy(organizer = v) } }

/** The car's tyre sets, archived ones last, each with its wear and how many sessions used it; a tap opens its fields. */
@Composable
fun TyreSetsCard(carId: String) = PCard {
    var open by remember(carId) { mutableStateOf<String?>(null) }
    val sets = Repo.tyreSetsOf(carId).sortedWith(TyreSetArchivedComparator<TyreSet>())
    sets.forEach { t ->
        Row(Modifier.fillMaxWidth().clickable { open = if (open == t.id) null else t.id },
            horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(t.name, Modifier.weight(1f), fontWeight = if (open == t.id) FontWeight.Bold else FontWeight.SemiBold,
                color = MaterialTheme.colorScheme.run { if (t.archived) onSurfaceVariant else onSurface })
            // Wear level 2 (still usable) takes the app's green, 0 (to change) its red.
            Text(stringResource(TyreWear.label(t.wear)), color = AppStatus.color(AppStatus.RED - TyreWear.level(t.wear)))
        }
        HintText(stringResource(R.string.tyres_sessions, TyreWear.sessions(Repo.data.sessions, t.id)) +
            if (t.archived) " · " + stringResource(R.string.tyres_archived) else "")
        if (open == t.id) TyreSetFields(t)
    }
    val name = stringResource(R.string.tyres_new, sets.size + 1)
    PSecondaryButton(stringResource(R.string.tyres_add), {
        val t = TyreSet(carId = carId, name = name)
        Repo.saveTyreSet(t); open = t.id
    }, Modifier.fillMaxWidth())
}

@Composable
private fun TyreSetFields(t: TyreSet) {
    fun save(change: (TyreSet) -> TyreSet) = Repo.data.tyreSets.firstOrNull { it.id == t.id }?.let { Repo.saveTyreSet(change(it)) }
    TextEntry(t.id + "n", t.name, stringResource(R.string.tyres_name)) { v -> save { it.copy(name = v) } }
    TextEntry(t.id + "b", t.brand, stringResource(R.string.tyres_brand)) { v -> save { it.copy(brand = v) } }
    TextEntry(t.id + "m", t.model, stringResource(R.string.tyres_model)) { v -> save { it.copy(model = v) } }
    TextEntry(t.id + "s", t.size, stringResource(R.string.tyres_size)) { v -> save { it.copy(size = v) } }
    NumEntry(t.id + "c", t.count.toString(), stringResource(R.string.tyres_count),
        parse = { it.trim().toIntOrNull()?.takeIf { n -> n > 0 } }) { n -> if (n != null) save { it.copy(count = n) } }
    WearChoice(t.wear) { w -> save { it.copy(wear = w) } }
    TextEntry(t.id + "t", t.notes, stringResource(R.string.common_notes), lines = 2) { v -> save { it.copy(notes = v) } }
    SwitchRow(stringResource(R.string.tyres_archived), t.archived, { a -> save { it.copy(archived = a) } })
    DeleteButton(stringResource(R.string.tyres_delete), stringResource(R.string.tyres_delete_confirm)) {
        Repo.deleteTyreSet(t.id)
    }
}
