/*
 * Compose UI for bringing GPS logger recordings into a day: buttons that open document pickers or
 * the web site, a dialog that reads one pending file and lets the user confirm where it is filed,
 * and a lap checklist for Alfano lists. The composables share no parameters with each other; they
 * talk through observable holders. RaceBoxImportDialog renders only while RaceBoxImport.pending
 * holds a URI and day id pair, and clears it to close. AlfanoPickDialog renders while GpsDev.pick
 * or GpsDev.pickEmpty is set. Each dialog resets those holders itself, so callers just place the
 * composables on screen.
 */
package com.example.pitbox

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Boutons d’import RaceBox et autres fichiers. `dayId` = journée ouverte, à qui rattacher. */
@Composable
fun RaceBoxButtons(dayId: String = "", modifier: Modifier = Modifier) {
    // Captured by the multi-file import and by openSite, both of which run later from callbacks.
    val ctx = LocalContext.current
    // OpenDocument hands back null when the user cancels, so only a real URI reaches
    // RaceBoxImport.start, tagged with this instance's dayId.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) RaceBoxImport.start(uri, dayId)
    }
    // Import auto : même sélecteur, déclenché tout seul.
    val auto = RaceBoxImport.autoPick.value
    // Reruns whenever autoPick changes. Only the instance whose dayId equals the request reacts,
    // so with buttons for "d1" and "d2" on screen, a request of "d1" opens one picker. Clearing
    // autoPick before launching stops a later recomposition from opening it again.
    LaunchedEffect(auto) {
        if (auto != null && auto == dayId) {
            RaceBoxImport.autoPick.value = null
            // The MIME filter lets the system picker offer any text or application document, since
            // logger exports come in several formats.
            picker.launch(arrayOf("text/*", "application/*"))
        }
    }
    // Import direct d'autres fichiers, plusieurs à la fois.
    val multi = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris -> GpsDev.importOther(ctx, uris, dayId) }
    // Petite question « quoi d'abord » avant d'ouvrir le site.
    var whatFirst by remember { mutableStateOf<(() -> Unit)?>(null) }
    // whatFirst holds a deferred action. The dialog shows while it is non-null. OK clears it and
    // then runs the action. Dismissing only clears it, so the site is never opened.
    whatFirst?.let { go ->
        AlertDialog(
            onDismissRequest = { whatFirst = null },
            title = { Text(stringResource(R.string.gps_what_first)) },
            text = { Text(stringResource(R.string.gps_what_first_hint)) },
            confirmButton = { TextButton(onClick = { whatFirst = null; go() }) { Text(stringResource(R.string.ok)) } },
        )
    }
    // goSite does not open the site itself; it stores the openSite call so the question dialog
    // comes first.
    val goSite: () -> Unit = { whatFirst = {
        RaceBoxImport.openSite(ctx, dayId)
    } }
    // Buttons are stacked in order: the site, then the direct file import, then the purchase info
    // link.
    Column(modifier, verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
        // 1) Site web.
        PButton(stringResource(R.string.l325_rb), goSite, Modifier.fillMaxWidth())
        // 2) Import direct de fichiers.
        PSecondaryButton(stringResource(R.string.l325_other), { multi.launch(arrayOf("text/*", "application/*")) }, Modifier.fillMaxWidth())
        // Local flag for the purchase info dialog; it lives only as long as this Column stays
        // composed.
        var info by remember { mutableStateOf(false) }
        TextButton(onClick = { info = true }) { Text(stringResource(R.string.rb_buy)) }
        if (info) AlertDialog(onDismissRequest = { info = false },
            title = { Text(stringResource(R.string.rb_buy_title)) },
            text = { Text(stringResource(R.string.rb_buy_body)) },
            confirmButton = { TextButton(onClick = { info = false }) { Text(stringResource(R.string.ok)) } })
    }
}

/** Dialogue d'import après lecture du fichier : doublon / nouvelle session, voiture, circuit. */
@Composable
fun RaceBoxImportDialog(onDone: (String) -> Unit) {
    // With nothing pending, nothing is composed. Every remember below is keyed on p, so a new
    // pending import starts with fresh state.
    val p = RaceBoxImport.pending.value ?: return
    val ctx = LocalContext.current
    // La lecture se fait en arrière-plan. Affiche « lecture… » d'abord.
    val parsed = remember(p) { mutableStateOf<Result<Pair<String, RaceBoxFile>>?>(null) }
    // The file is read on the IO dispatcher. parsed stays null while reading, which shows the
    // spinner; a failed Result leaves f null, which shows the bad-file text.
    LaunchedEffect(p) { parsed.value = withContext(Dispatchers.IO) { readRaceBoxImport(ctx, p) } }
    // The car is seeded from the last used car for each new import.
    var carId by remember(p) { mutableStateOf(Repo.lastCarId()) }
    var picked by remember(p) { mutableStateOf<Circuit?>(null) }
    var picking by remember(p) { mutableStateOf(false) }
    // Choix « étape ou comme-neuf » — affiché seulement quand le circuit n'est ni trouvé ni
    // rattaché ; null = on applique la détection auto sans rien demander.
    var asRun by remember(p) { mutableStateOf<Boolean?>(null) }
    // text and f both come from the same successful Result, so they are either both null or both
    // set.
    val r = parsed.value; val f = r?.getOrNull()?.second; val text = r?.getOrNull()?.first
    // Recomputed on each recomposition; when set, the import only offers to open the existing
    // session.
    val dup = f?.let { RaceBoxImport.existing(it) }
    // The circuit is guessed from the coordinates of the first GPS sample and remembered per file.
    val found = remember(f) { f?.let { RaceBox.nearestCircuit(ctx, it.data.lat[0], it.data.lon[0]) } }

    fun closeDialog() { RaceBoxImport.pending.value = null }
    // A circuit chosen by hand overrides the detected one, so picking a circuit recomputes the
    // target day.
    val target = f?.let { RaceBoxImport.targetDay(it, p.second, (picked ?: found)?.id) }

    // Départ rapide : la session est rangée toute seule, sans passer par le dialogue.
    // On attend que la lecture soit finie (f/text) avant de commit.
    LaunchedEffect(f, text) {
        // Quick start only runs when the flag is set, no day was given, the URI is a local file
        // and reading has finished. The flag is cleared first so the session is filed once.
        if (RaceBoxImport.quick.value && p.second.isEmpty() && p.first.scheme == "file" && f != null && text != null) {
            RaceBoxImport.quick.value = false
            // A duplicate reuses its day. Otherwise the quick-start car wins over the dialog car,
            // and no circuit or kind is forced, so detection decides.
            val id = if (dup != null) dup.dayId
            else RaceBoxImport.commit(ctx, text, f, p.second, SessionStart.quickCar.ifEmpty { carId }, null, null)
            // The day name is only used for the log line: a blank track logs "circuit inconnu",
            // and a missing day logs "?".
            val name = Repo.day(id)?.track?.ifBlank { "circuit inconnu" } ?: "?"
            RunLog.i("depart", "Départ rapide : session rangée dans la journée $name")
            closeDialog(); onDone(id)
        }
    }

    // The body has three states: reading (r null), unreadable (f null) and the detail column.
    AlertDialog(
        onDismissRequest = { closeDialog() },
        title = { Text(stringResource(RaceBoxImport.titleOf(f?.device))) },
        text = {
            if (r == null) Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(Modifier.size(28.dp)); Text(stringResource(R.string.rb_reading))
            } else if (f == null) {
                Text(stringResource(R.string.rb_bad_file))
            } else {
                // Height is capped at 460 dp and the content scrolls, so long hint lists stay
                // reachable.
                Column(Modifier.heightIn(max = 460.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The start time is shown in the device zone; with no start time it shows "?"
                    // and a hint follows.
                    val date = f.startUtc?.atZone(ZoneId.systemDefault())?.format(DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT)) ?: "?"
                    val found = remember(f) { RaceBox.nearestCircuit(ctx, f.data.lat[0], f.data.lon[0]) }
                    Text(stringResource(R.string.rb_when, date))
                    if (f.startUtc == null) HintText(stringResource(R.string.rb_no_date))
                    val autoRun = remember(f) { RaceBoxImport.isRun(f, target, found) }
                    // The user's explicit choice wins over the automatic run detection.
                    val asRunNow = asRun ?: autoRun
                    // The circuit-or-run choice is offered only when no circuit was detected and
                    // the target day has none attached.
                    if (found == null && target?.circuitId.isNullOrEmpty()) {
                        ChoiceRow(listOf(
                            false to stringResource(R.string.run_kind_circuit),
                            true to stringResource(R.string.run_kind_run),
                        ), asRunNow) { asRun = it }
                        // The guess hint shows only while the user has not chosen yet.
                        if (autoRun && asRun == null) HintText(stringResource(R.string.run_import_guess))
                    }
                    if (asRunNow) {
                        // Étape : on montre les tours retrouvés, sans rien demander.
                        val d = remember(f) { Runs.auto(f.data) }
                        // Runs.auto may find nothing, which gives a hint instead of a lap count.
                        if (d != null) Text(stringResource(R.string.run_import_found, d.split.laps.size, Units.lap(d.split.laps.min())), fontWeight = FontWeight.SemiBold)
                        else HintText(stringResource(R.string.run_none))
                    } else {
                        // Label priority: the picked circuit, then the detected one, then the
                        // file's non-blank track name, then the unknown text.
                        val trackLabel = (picked ?: found)?.name ?: f.trackName?.takeIf { it.isNotBlank() } ?: stringResource(R.string.rb_track_unknown)
                        Text(stringResource(R.string.rb_track, trackLabel))
                    }
                    // Ce cas se rapporte au circuit : un résultat d'étape n'en a pas besoin.
                    if (!asRunNow && found == null && target?.circuitId.isNullOrEmpty() && target?.track.isNullOrBlank()) {
                        // Offered only for circuit imports with no detected circuit and a target
                        // with no circuit and no track name.
                        HintText(stringResource(R.string.rb_track_ask))
                        TextButton(onClick = { picking = true }) { Text(stringResource(R.string.rb_track_choose)) }
                    }
                    Text(stringResource(R.string.rb_duration, Units.lap(f.durationMs)))
                    if (asRunNow) {
                        // Étape : pas de compteur de tours affiché.
                    } else if (f.laps.isNotEmpty()) Text(stringResource(R.string.rb_laps, f.laps.size, Units.lap(f.laps.min())), fontWeight = FontWeight.SemiBold)
                    else Text(stringResource(R.string.rb_no_laps), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                    // The top speed is the largest vmaxKmh across all stats, truncated to whole
                    // km/h.
                    Text(stringResource(R.string.rb_vmax, f.stats.maxOf { it.vmaxKmh }.toInt()))
                    // Four exclusive cases: duplicate, target day that adapts to the file,
                    // existing target day joined as is, or a new day.
                    if (dup != null) {
                        val d = Repo.day(dup.dayId)
                        Text(stringResource(R.string.rb_already, dup.number, d?.let { prettyDate(it.date) } ?: ""), color = MaterialTheme.colorScheme.error, fontWeight = FontWeight.SemiBold)
                    } else if (target != null && RaceBoxImport.adapts(target, Repo.sessionsOf(target.id).size, f)) {
                        HintText(stringResource(R.string.l336_blank_day, prettyDate(RaceBoxImport.localDate(f)), if (asRunNow) stringResource(R.string.run_default) else ((picked ?: found)?.name ?: f.trackName).ifBlank { "?" }))
                        HintText(stringResource(R.string.rb_car))
                        // Voiture pré-renseignée : corrigeable mais pas retapée.
                        val preCar = remember(p) { target.carId.ifEmpty { carId } }
                        // Keyed on a value that stays fixed for this import, so it copies once and
                        // later picks in CarPicker are not overwritten.
                        LaunchedEffect(preCar) { carId = preCar }
                        CarPicker(carId) { carId = it }
                    } else if (target != null) {
                        // Session jointe à une journée existante : on ne redemande rien, on dit où elle ira.
                        HintText(stringResource(R.string.rb_into_day, target.track?.takeIf { it.isNotBlank() } ?: prettyDate(target.date)))
                        HintText(stringResource(R.string.rb_order_hint))
                    } else {
                        HintText(stringResource(R.string.rb_new_day))
                        HintText(stringResource(R.string.rb_car))
                        CarPicker(carId) { carId = it }
                    }
                    HintText(stringResource(R.string.rb_weather_auto))
                }
            }
        },
        confirmButton = {
            val fd = f
            if (fd != null && text != null) {
                // Buttons appear only after a successful read. A duplicate opens its day without
                // committing again.
                if (dup != null) {
                    TextButton(onClick = { closeDialog(); onDone(dup.dayId) }) { Text(stringResource(R.string.rb_open_session)) }
                } else {
                    // The manual pick and the raw asRun are passed on; a null asRun leaves the
                    // kind to automatic detection.
                    TextButton(onClick = {
                        val dayId = RaceBoxImport.commit(ctx, text, fd, p.second, carId, picked, asRun); closeDialog(); onDone(dayId)
                    }) { Text(stringResource(R.string.rb_import)) }
                }
            }
        },
        dismissButton = { TextButton(onClick = { closeDialog() }) { Text(stringResource(R.string.cancel)) } },
    )
    // Choix du circuit si on ne l'a pas trouvé automatiquement.
    if (picking) CircuitPicker("", { picking = false }) { picked = it; picking = false }
}

/** Sélecteur Alfano : on coche les tours à importer. La liste vient de GpsDev.pick. */
@Composable
fun AlfanoPickDialog() {
    // Needed later by importPicked in the confirm callback.
    val ctx = LocalContext.current
    // Liste vide : on le dit simplement.
    if (GpsDev.pickEmpty.value) {
        // Separate from the pick list, so this message can show even when no list is pending.
        AlertDialog(onDismissRequest = { GpsDev.pickEmpty.value = false },
            text = { Text(stringResource(R.string.l336_empty)) },
            confirmButton = { TextButton(onClick = { GpsDev.pickEmpty.value = false }) { Text(stringResource(R.string.ok)) } })
    }
    // Each entry of p.first pairs a file key with its data; p.second is passed through to
    // importPicked unchanged.
    val p = GpsDev.pick.value ?: return
    // Laps are parsed once per pick list and drive both the rows and the default selection.
    val laps = remember(p) { Alfano.laps(p.first) }
    // The selection holds file keys, not indexes, so toggling a row adds or removes that key.
    var sel by remember(p) { mutableStateOf(laps.map { it.file }.toSet()) }   // tous cochés par défaut
    // best is null for an empty list. Every lap whose time equals it gets a star, so tied laps are
    // all marked.
    val best = laps.minOfOrNull { it.ms }
    // The pattern comes from PhoneTime and is built once for this composable.
    val fmt = remember { DateTimeFormatter.ofPattern(PhoneTime.dateHm()) }
    AlertDialog(
        onDismissRequest = { GpsDev.pick.value = null },
        title = { Text(stringResource(R.string.l300_pick_title)) },
        text = {
            Column(Modifier.heightIn(max = 460.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                HintText(stringResource(R.string.l300_pick_hint, laps.size))
                // "All" restores the full set of keys; "None" empties it, which disables the
                // confirm button.
                Row { TextButton(onClick = { sel = laps.map { it.file }.toSet() }) { Text(stringResource(R.string.l300_all)) }; TextButton(onClick = { sel = emptySet() }) { Text(stringResource(R.string.l300_none)) } }
                laps.forEach { lap ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(checked = lap.file in sel, onCheckedChange = { sel = if (it) sel + lap.file else sel - lap.file })
                        // Null parts are dropped before joining with " · ". A lap with a number
                        // and the best time but no date or track reads as lap n, then the ≈ time
                        // with a star. The fallback 0 is never shown, because that part is kept
                        // only when lap.lap is not null.
                        val label = listOfNotNull(stringResource(R.string.session_lap_n, lap.lap ?: 0).takeIf { lap.lap != null }, "≈ ${Units.lap(lap.ms)}" + (if (lap.ms == best) " ★" else ""), lap.at?.format(fmt), lap.track?.takeIf { it.isNotBlank() }).joinToString(" · ")
                        Text(label, style = MaterialTheme.typography.bodyMedium)
                    }
                }
            }
        },
        confirmButton = {
            TextButton(enabled = sel.isNotEmpty(), onClick = {
                val pick = p.first.filter { it.first in sel }
                GpsDev.pick.value = null
                RunLog.i("racebox", "Alfano : ${pick.size} tour(s) choisis sur ${laps.size}")
                GpsDev.importPicked(ctx, pick, p.second)
            }) { Text(stringResource(R.string.l300_import_n, sel.size)) }
        },
        dismissButton = { TextButton(onClick = { GpsDev.pick.value = null }) { Text(stringResource(R.string.cancel)) } },
    )
}
