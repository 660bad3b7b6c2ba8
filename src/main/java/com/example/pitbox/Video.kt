/*
 * Builds the Compose screens for a session's video: the video card, HUD item choosers, slow-motion
 * segment editing, deletion of made exports and copying clips from a GoPro. VideoCard works out
 * which sections to show from `part`, resolves the session's video URI and recording start through
 * VideoMain, and reads every setting from one VideoUi holder before handing off to the fuller
 * VideoCard overload. HUD choosers never store lists themselves; they pass each new HudItem list
 * to onChange, and only HudSettingsCard writes it to Prefs. GoProFetchSection starts a fetch after
 * any permission request, watches GoProMedia state, and passes the finished URI back through
 * onVideo only for fetches it started.
 */
package com.example.pitbox

import android.content.Context
import android.net.Uri
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MaterialTheme.colorScheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Entry point for a session's video card. `part` picks which sections appear, and the default
 * "all" turns on every one. Because `ui` is remembered per session id, moving to another session
 * gives a fresh VideoUi, while recompositions of the same session keep all settings and progress.
 */
@Composable
fun VideoCard(

    s: TrackSession,

    part: String = "all",

    ui: VideoUi = remember(s.id) { VideoUi() }) {

  // Used to read the recording time from a picked file and to start or stop the generation
  // service.
  val ctx = LocalContext.current

  // This scope belongs to the composition and is handed to the overload for work started from the
  // card.
  val scope = rememberCoroutineScope()

  // tick : relit l'URI et le moment d'enregistrement quand VideoMain signale un changement.

  val tick = VideoMain.tick.intValue

  // Import, edit and export flags. For example, part "edit" gives only edt = true. A string that
  // matches none of "all", "import", "edit" or "export" turns all three off.
  val imp = part == "all" || part == "import"

  val edt = part == "all" || part == "edit"

  val exp = part == "all" || part == "export"

  // The keys reset this URI whenever any stored video field of the session changes or VideoMain
  // bumps its tick. Between resets, the picker callback below may replace it locally. The value is
  // null when VideoMain.uriOf finds no video for the current key.
  var uri by remember(s.id, s.video, s.videoFull, s.videoPhone, s.videoMore, tick) {

    mutableStateOf(VideoMain.uriOf(s, VideoMain.key(s))?.let { Uri.parse(it) })

  }

  // `recorded` = début de la vidéo choisie : celui noté dans la séance s'il est
  // connu (> 0), sinon lu dans la vidéo elle-même ; null sans vidéo.

  var recorded by remember(s.id, s.video, s.videoFull, s.videoPhone, s.videoMore, s.videoStartMs, s.videoPhoneStartMs, tick) {

    // `takeIf { it > 0L }` turns an unknown start of 0 into null, so the elvis operator falls back
    // to reading the file. For example, a stored start of 0 on a picked file means
    // VideoOverlay.recordedAt is called. Without a URI, the whole expression is null.
    mutableStateOf(uri?.let { u -> VideoMain.startOf(s, VideoMain.key(s)).takeIf { it > 0L } ?: VideoOverlay.recordedAt(ctx, u) })

  }

  // Each `by ui.x` read subscribes this composable to that state, so a change made anywhere in the
  // card recomposes it. The `var` delegates write back into the same shared holder.
  val shift by ui.shift

  var cutMode by ui.cutMode

  val pickedLaps by ui.pickedLaps

  val fade = true

  val introOn by ui.introOn

  var resMode by ui.resMode

  val introItems by ui.introItems

  val introTexts by ui.introTexts

  val introOpen by remember { mutableStateOf(false) }

  // Only the exact cutMode "best" turns on best-lap-only cutting. Any other mode string leaves it
  // false.
  val bestOnly = cutMode == "best"

  val vertical by ui.vertical

  val slowOn by ui.slowOn

  val slowStart by ui.slowStart

  val slowLen by ui.slowLen

  val slowSpeed by ui.slowSpeed

  val hud by ui.hud

  // Conseils affichés dès qu'un élément « tips » du HUD est actif.
  val withTips = hud.any { (it.id == "tips" || it.id == "p_conseil") && it.on }

  // A non-null progress means a generation is running. The export block below relies on exactly
  // that test.
  var progress by ui.progress

  // Le service de premier plan tourne tant qu'une génération est en cours.
  if (exp == true) {

    val making = progress != null

    // Keyed on `making`, so the effect runs once at first composition and then only when
    // generation starts or stops, not on every progress update. When idle, the first run calls
    // stop.
    LaunchedEffect(making) {

      if (making) VideoMakeService.start(ctx.applicationContext)

      else VideoMakeService.stop(ctx.applicationContext)

    }

    // Signale le début de la génération à VideoJob, puis sa fin si elle avait été vue démarrer.
    var was by remember { mutableStateOf(false) }

    // Because `was` starts false, the first composition while idle reports nothing. VideoJob.ended
    // follows only after a started call from this card.
    LaunchedEffect(making) {

      if (making) { VideoJob.started(s.id); was = true }

      else if (was) VideoJob.ended()

    }

    // Rien n'est arrêté en quittant l'écran : la génération se poursuit en fond.
    DisposableEffect(Unit) {

      onDispose { }

    }

  }

  // Passed through as the state object itself so the overload can both read and change it.
  val cancelAsk = ui.cancelAsk

  var result by ui.result

  var made by ui.made

  // stringResource can only be called during composition, so the labels are gathered here and
  // passed down. They are positional and must stay in the order of the VideoExports.Words
  // constructor.
  val words =

    VideoExports.Words(

      stringResource(R.string.mont_all),

      stringResource(R.string.exp_lap),

      stringResource(R.string.exp_laps),

      stringResource(R.string.exp_and),

      stringResource(R.string.exp_intro),

      stringResource(R.string.exp_vertical),

      stringResource(R.string.exp_slow))

  // Opens the system document picker. A null result means the user cancelled, and the card is then
  // left as it was.
  val pick =

    androidx.activity.compose.rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { picked ->

      if (picked != null) {
        // The picked URI holds only until a remember key above changes, for example when
        // VideoMain's tick is bumped.
        uri = picked

        // Le moment d'enregistrement est relu dans la vidéo choisie (null s'il est inconnu).
        recorded = VideoOverlay.recordedAt(ctx, picked)

        // Clears the previous export message, since it referred to the video that was just
        // replaced.
        result = ""

      }

    }

  // The card itself: import, calibration, cut, intro, HUD, resolution, slow motion, making and
  // the exports list.
  VideoCard(part, s, imp, exp, edt, withTips, words, bestOnly, fade, scope, ui)

}

/**
 * Chooser for the HUD items shown over a video: opens the overlay and tile editors,
 * offers the simple choice to rookies and the full item list to everyone else.
 */
@OptIn(ExperimentalLayoutApi::class, ExperimentalMaterial3Api::class)
@Composable
fun HudChooser(
    items: List<HudItem>,
    s: TrackSession? = null,
    video: Uri? = null,
    pip: Uri? = null,
    onChange: (List<HudItem>) -> Unit
) {
    // Whether the preset and chip list is expanded. It matters only when there is no session.
    var open by remember { mutableStateOf(false) }
    // Shows HudEditorDialog.
    var edit by remember { mutableStateOf(false) }
    // Shows TileEditorDialog. Its third callback can hand over to the HUD editor.
    var tiles by remember { mutableStateOf(false) }

    // Keep the video paused while one of the editors is open.
    if ((edit || tiles) && s != null) {
        // Called during composition for as long as either editor is shown and a session exists.
        VideoPause.OnOpen("\u00e9diteur d'incrustation")
    }
    if (edit && s != null) {
        // Saving applies the list and closes the editor. Dismissing closes it without calling
        // onChange.
        HudEditorDialog(s, video, items, { onChange(it); edit = false }, { edit = false }, pip)
    }
    if (tiles && s != null) {
        // The last callback applies the list, closes the tile editor and opens the HUD editor.
        // These steps run in that order, so the two dialogs are never requested together.
        TileEditorDialog(
            s, "video", "v", 1.7777778f, items,
            { onChange(it); tiles = false },
            { tiles = false },
            video,
            { onChange(it); tiles = false; edit = true }
        )
    }

    // Rookies only get the simple choice.
    if (Level.rookie) {
        // The editor dialogs above are composed before this return. A rookie sees only the two
        // checkboxes and never the chip list.
        HudRookieChoice(onChange)
        return
    }

    // With a session, only the tile editor button and the heart-rate warning appear. The presets
    // and chips below appear only when no session is passed, as on the settings card.
    if (s != null) {
        PSecondaryButton(stringResource(R.string.hud_edit), { tiles = true }, Modifier.fillMaxWidth())
        // The warning shows when either heart-rate item, "hr" or "p_cardio", is on.
        if (items.any { (it.id == "hr" || it.id == "p_cardio") && it.on }) {
            GommeMsg(stringResource(R.string.hud_hr_warn), Mood.CALM)
        }
        return
    }

    TextButton(onClick = { open = !open }) {
        Icon(
            if (open) Icons.Default.KeyboardArrowUp else Icons.Default.KeyboardArrowDown,
            contentDescription = null
        )
    }
    // When collapsed, nothing below the arrow is composed.
    if (!open) return

    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Each preset replaces the whole item list rather than merging into it.
        HudPresetButtons(onChange)
    }

    // Re-read the hidden favourites whenever HudFav signals a change.
    val tick = HudFav.tick.value
    // HudFav.hidden is read again only when the tick changes, not on every recomposition.
    val hidden = remember(tick) { HudFav.hidden }
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // Hidden items are left out of the chips but stay in `items`. The toggle maps over the
        // full list, so for example toggling "speed" keeps a hidden "map" with its current on/off
        // value.
        items.filter { it.id !in hidden }.forEach { item ->
            FilterChip(
                selected = item.on,
                onClick = { onChange(items.map { if (it.id == item.id) it.copy(on = !it.on) else it }) },
                label = { Text(item.id) }
            )
        }
    }
    HudFavButton()
    if (items.any { (it.id == "hr" || it.id == "p_cardio") && it.on }) {
        GommeMsg(stringResource(R.string.hud_hr_warn), Mood.CALM)
    }
}

/**
 * State helpers that read and write the chooser's flags through MutableState objects. Each apply*
 * passes the list to onChange before changing the flags.
 */
private fun isOpen(open: MutableState<Boolean>): Boolean = open.value
private fun setOpen(open: MutableState<Boolean>, value: Boolean) = run { open.value = value }
private fun isEdit(edit: MutableState<Boolean>): Boolean = edit.value
private fun setEdit(edit: MutableState<Boolean>, value: Boolean) = run { edit.value = value }
private fun isTiles(tiles: MutableState<Boolean>): Boolean = tiles.value
private fun setTiles(tiles: MutableState<Boolean>, value: Boolean) = run { tiles.value = value }
private fun applyEdit(onChange: (List<HudItem>) -> Unit, edit: MutableState<Boolean>, items: List<HudItem>) { onChange(items); setEdit(edit = edit, value = false) }
private fun closeEdit(edit: MutableState<Boolean>) = setEdit(edit = edit, value = false)
private fun applyTiles(onChange: (List<HudItem>) -> Unit, tiles: MutableState<Boolean>, items: List<HudItem>) { onChange(items); setTiles(tiles = tiles, value = false) }
private fun closeTiles(tiles: MutableState<Boolean>) = setTiles(tiles = tiles, value = false)
/**
 * Follows the same order as the tile editor's hand-over: apply the list, close the tiles, then
 * open the HUD editor.
 */
private fun applyTilesThenEdit(onChange: (List<HudItem>) -> Unit, tiles: MutableState<Boolean>, edit: MutableState<Boolean>, items: List<HudItem>) { onChange(items); setTiles(tiles = tiles, value = false); setEdit(edit = edit, value = true) }
private fun showTiles(tiles: MutableState<Boolean>) = setTiles(tiles = tiles, value = true)
private fun toggleOpen(open: MutableState<Boolean>) = setOpen(open, !isOpen(open))

@Composable
fun RowScope.HudToggleLabel(open: MutableState<Boolean>) {
    // The label switches between the open and closed strings, following the same flag that the
    // arrow icon reads.
    Text(stringResource(if (isOpen(open)) R.string.hud_choose_close else R.string.hud_choose))
}

@Composable
fun FlowRowScope.HudPresetButtons(onChange: (List<HudItem>) -> Unit) {
    // remember(onChange) keeps each click lambda the same across recompositions until onChange
    // changes. Each preset layout is turned into items through HudConvert before it is passed on.
    PSecondaryButton(stringResource(R.string.hud_simple), onClick = remember(onChange) { { onChange(HudConvert.items(HudLayout.simpleModern())) } })
    PSecondaryButton(stringResource(R.string.hud_complete), onClick = remember(onChange) { { onChange(HudConvert.items(HudLayout.completeModern())) } })
}

@Composable
fun FlowRowScope.HudChoices(
    items: List<HudItem>,
    hidden: Set<String>,
    onChange: (List<HudItem>) -> Unit
) {
    // Skip pip, hidden items, retired items and legacy items that are switched off
    items.filter {
        // An item in HudLayout.OLD is shown only while it is on, so it can be switched off but
        // never switched back on here. Items in hidden, in RETIRED, and "pip" never get a chip.
        // sortedBy on a Boolean puts false first and is stable, so "coolant" and "track:" items
        // come before the rest, each group in its original order.
        it.id != "pip" &&
            it.id !in hidden &&
            (it.id !in HudLayout.OLD || it.on) &&
            it.id !in HudConvert.RETIRED
    }.sortedBy { it.id != "coolant" && !it.id.startsWith("track:") }.forEach { it ->
            FilterChip(
                selected = it.on,
                onClick = remember(onChange, items, it) { {
                    // The toggled list goes through HudLayout.toTop with the clicked id.
                    onChange(HudLayout.toTop(items.map { i -> if (i.id == it.id) i.copy(on = !i.on) else i }, it.id)) } },
                label = { Text(stringResource(hudName(it.id))) },
            )
        }
}

@Composable
fun SlowMoList(s: TrackSession) {
    // Reading the tick makes the list recompose when the saved sequences change
    SlowMo.tick.intValue
    // Read fresh on each recomposition triggered by the tick above.
    val seqs = SlowMo.of(s.id)
    Text(stringResource(R.string.smo_title), fontWeight = FontWeight.SemiBold)
    // The current playback position for this session, or null. A null value disables both "add"
    // and the per-segment "ici" button.
    val here = VideoSync.here(s.id, VideoSync.curSid, VideoSync.curTel.value, LapCursor.atMs.value, s.startedAt, s.durationMs)
    // Numbers shown in the line are 1-based. A length of 2500 ms prints as 2.5 seconds; the
    // decimal separator follows the default locale. Any speed of 0.3 or below is labelled ×¼, and
    // anything faster is labelled ×½.
    seqs.forEachIndexed { i, q ->
        Text(
            stringResource(
                R.string.smo_line,
                i + 1,
                Units.lap(q.atMs),
                "%.1f".format(q.lenMs / 1000.0),
                if (q.speed <= 0.3f) "×¼" else "×½",
            ),
            fontWeight = FontWeight.SemiBold,
        )
        ButtonRow {
            SlowMoEditButtons(q, s, seqs, i, here)
        }
    }
    // The click lambda is remembered on here, s and seqs, so it always saves against the list
    // shown.
    PSecondaryButton(
        stringResource(R.string.smo_add),
        onClick = remember(here, s, seqs) { { slowMoListSaveHere(s, seqs, here) } },
        modifier = Modifier.fillMaxWidth(),
        enabled = here != null,
    )
    HintText(stringResource(R.string.smo_hint))
}

/** Replaces the sequence at [i] with [q] and saves the session's list. */
private fun putSeq(s: TrackSession, seqs: List<SlowMo.Seq>, i: Int, q: SlowMo.Seq) {
    // Works on a copy, so the caller's list is not changed. An out-of-range index makes
    // MutableList.set throw IndexOutOfBoundsException.
    SlowMo.save(s.id, seqs.toMutableList().apply { set(i, q) })
}

// Buttons that edit one slow-motion segment: seek to it, move its start, set it to the
// current position, change its length and speed, or delete it.
@Composable fun SlowMoEditButtons(q: SlowMo.Seq, s: TrackSession, seqs: List<SlowMo.Seq>, i: Int, here: Long?) {
        // Seeks playback to the segment's start.
        TextButton(onClick = remember(q) { { VideoSync.seek(q.atMs) } }) { Text("◀") }
        // Start moves 500 ms earlier, but never below 0. For example, 300 ms becomes 0.
        TextButton(onClick = remember(s, seqs, i, q) { { putSeq(s, seqs, i, q.copy(atMs = (q.atMs - 500).coerceAtLeast(0))) } }) { Text("−0,5 s") }
        // Start moves 500 ms later, but never past the session's duration.
        TextButton(onClick = remember(s, seqs, i, q) { { putSeq(s, seqs, i, q.copy(atMs = (q.atMs + 500).coerceAtMost(s.durationMs))) } }) { Text("+0,5 s") }
        // Moves the start to the current position. It is disabled, and does nothing, when `here`
        // is null.
        TextButton(onClick = remember(here, s, seqs, i, q) { { if (here != null) putSeq(s, seqs, i, q.copy(atMs = here)) } }, enabled = here != null) { Text("ici") }
        // Length shrinks by 500 ms, but never below 500 ms. For example, 800 ms becomes 500 ms.
        TextButton(onClick = remember(s, seqs, i, q) { { putSeq(s, seqs, i, q.copy(lenMs = (q.lenMs - 500).coerceAtLeast(500))) } }) { Text("−0,5 s") }
        // Length grows by 500 ms, capped at 15 000 ms.
        TextButton(onClick = remember(s, seqs, i, q) { { putSeq(s, seqs, i, q.copy(lenMs = (q.lenMs + 500).coerceAtMost(15_000))) } }) { Text("+0,5 s") }
        // Switches between 0.5 and 0.25. The 0.3 threshold means any speed at or below it goes to
        // 0.5. The label shows the speed that a click would switch to.
        TextButton(onClick = remember(s, seqs, i, q) { { putSeq(s, seqs, i, q.copy(speed = if (q.speed <= 0.3f) 0.5f else 0.25f)) } }) { Text(if (q.speed <= 0.3f) "×½" else "×¼") }
        // Deletes by saving every segment except index i.
        TextButton(onClick = remember(s, seqs, i) { { SlowMo.save(s.id, seqs.filterIndexed { j, _ -> j != i }) } }) { Text("🗑") }
}

// Appends a new slow-motion segment at the current position, if there is one.
fun slowMoListSaveHere(s: TrackSession, seqs: List<SlowMo.Seq>, here: Long?) {
    // A new segment takes only atMs, so its length and speed come from SlowMo.Seq's defaults. The
    // add is also written to RunLog.
    if (here != null) { SlowMo.save(s.id, seqs + SlowMo.Seq(atMs = here)); RunLog.i("video", "Ralenti ajouté à " + Units.lap(here)) }
}

// Any stored value other than "0" counts as checked; checking stores "" and unchecking stores "0".
@Composable
fun HudRookieChoice(onChange: (List<HudItem>) -> Unit) {
    // Each checkbox's starting state is read once from Prefs, through the rule above.
    var drv by remember { mutableStateOf(Prefs.str("hud_rk_driver") != "0") }
    var car by remember { mutableStateOf(Prefs.str("hud_rk_car") != "0") }
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The preference is written before HudLayout.current() is called, so the rebuilt layout is
        // read after the new choice is stored.
        Checkbox(drv, onCheckedChange = { drv = it; Prefs.putStr("hud_rk_driver", if (it) "" else "0"); onChange(HudLayout.current()) })
        Text(stringResource(R.string.hudr_driver))
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Checkbox(car, onCheckedChange = { car = it; Prefs.putStr("hud_rk_car", if (it) "" else "0"); onChange(HudLayout.current()) })
        Text(stringResource(R.string.hudr_car))
    }
    HintText(stringResource(R.string.hudr_hint))
}

/** Champs « Nom » (pilote + voiture) d'un HUD. Sans [onChange], la saisie est
   enregistrée via [HudText.setOver]. */
@Composable
fun HudNamesFields(s: TrackSession, onChange: ((String, String) -> Unit)? = null) {
    // Looked up once per session id. It is null when the day or its car cannot be found.
    val carG = remember(s.id) { Repo.day(s.dayId)?.let { Repo.car(it.carId) } }
    var drv by remember(s.id) { mutableStateOf(HudText.driver(s.id)) }
    var car by remember(s.id) { mutableStateOf(HudText.car(carG, s.id)) }
    // Called on every keystroke, so each edit is passed to onChange or stored at once, with no
    // separate save step.
    fun save() {
        if (onChange != null) onChange(drv, car)
        else HudText.setOver(s.id, drv, car, carG)
    }
    Text(stringResource(R.string.hudn_title), fontWeight = FontWeight.SemiBold)
    OutlinedTextField(
        value = drv, onValueChange = { drv = it; save() },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(stringResource(R.string.hudn_driver)) },
        placeholder = { Text(Prefs.driverName) },
        singleLine = true
    )
    OutlinedTextField(
        value = car, onValueChange = { car = it; save() },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(stringResource(R.string.hudn_car)) },
        placeholder = { Text(HudText.garageCar(carG)) },
        singleLine = true
    )
    HintText(stringResource(R.string.hudn_hint))
}

/**
 * Maps a HUD item id to its display name. Any id not listed, including "tips", falls through to
 * the tips name.
 */
fun hudName(id: String): Int = when (id) {
    "speedring" -> R.string.hud_n_speedring
    "p_conseil" -> R.string.l365_n_conseil
    "driver" -> R.string.hud_n_driver
    "k_chronos" -> R.string.l364_n_chronos
    "gcross" -> R.string.hud_n_gcross
    "gmeter" -> R.string.hud_n_gmeter
    "mkname" -> R.string.hud_n_mkname
    "p_cardio" -> R.string.l365_n_cardio
    "k_ecart" -> R.string.l364_n_ecart
    "p_logo" -> R.string.l365_n_logo
    "k_tours" -> R.string.l364_n_tours
    "k_rebours" -> R.string.l364_n_rebours
    "timing" -> R.string.hud_n_timing
    "tachobar" -> R.string.hud_n_tachobar
    "topbar" -> R.string.hud_n_topbar
    "p_gvert" -> R.string.l365_n_gvert
    "p_trace" -> R.string.l365_n_trace
    "x_diag" -> R.string.l377_n_diag
    "g2" -> R.string.l359_n_g2
    "hr" -> R.string.hud_n_hr
    "car" -> R.string.hud_n_car
    "lap" -> R.string.hud_n_lap
    "map" -> R.string.hud_n_map
    "oil" -> R.string.hud_n_oil
    "pip" -> R.string.hud_n_pip
    "rpm" -> R.string.hud_n_rpm
    "gnum" -> R.string.hud_n_gnum
    "logo" -> R.string.hud_n_logo
    "c_adm" -> R.string.l375_n_adm
    "c_eau" -> R.string.l359_n_eau
    "c_gaz" -> R.string.l359_n_gaz
    "c_rpm" -> R.string.l359_n_rpm
    "delta" -> R.string.hud_n_delta
    "gvert" -> R.string.hud_n_gvert
    "shift" -> R.string.hud_n_shift
    "speed" -> R.string.hud_n_speed
    "tacho" -> R.string.hud_n_tacho
    "gcross3d" -> R.string.hud_n_gcross3d
    "b_barres" -> R.string.l368_n_barres
    "c_huile" -> R.string.l359_n_huile
    "c_speed" -> R.string.l359_n_speed
    "coolant" -> R.string.hud_n_coolant
    "mkcount" -> R.string.hud_n_mkcount
    "x_courbes" -> R.string.l378_n_curves
    "countdown" -> R.string.hud_n_countdown
    "p_bandeau" -> R.string.l365_n_bandeau
    "throttle" -> R.string.hud_n_throttle
    "k_secteurs" -> R.string.l364_n_secteurs
    "sectors" -> R.string.hud_n_sectors
    "shiftf1" -> R.string.hud_n_shiftf1
    else -> R.string.hud_n_tips
}

@Composable
fun HudSettingsCard() {
    // The starting list comes from the stored JSON. When that is missing or fails to parse, the
    // full item list is used.
    var hud by remember {
        mutableStateOf(HudLayout.fromJson(Prefs.hudLayout)?.let { HudConvert.items(it) } ?: HudConvert.fullItems())
    }
    if (Level.rookie) {
        // For rookies only the local list is updated. The choice itself is stored by
        // HudRookieChoice in its own preferences.
        PCard { CardTitle(stringResource(R.string.hud_settings_title)); HudRookieChoice { hud = it } }
        return
    }
    PCard {
        CardTitle(stringResource(R.string.hud_settings_title))
        HintText(stringResource(R.string.hud_settings_hint))
        // The saved layouts are read once for the life of this card.
        val saved = remember { HudEdit.saved() }
        if (saved.isNotEmpty()) {
            Text(stringResource(R.string.hud_saved), fontWeight = FontWeight.SemiBold)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                for ((name, js) in saved) {
                    // A saved layout is applied and persisted only if its JSON parses.
                    PSecondaryButton(name, {
                        val list = HudLayout.fromJson(js)
                        if (list != null) {
                            hud = HudConvert.items(list)
                            Prefs.hudLayout = js
                        }
                    })
                }
            }
        }
        HudFavButton()
        // Every change updates both the shown list and the stored JSON, so the two stay equal.
        HudChooser(hud, onChange = {
            hud = it
            Prefs.hudLayout = HudLayout.toJson(it)
        })
    }
}

// Content of the export delete dialog: the item label, the list/video choice and,
// for "video", where to delete (here and, when on the NAS, the NAS copy too).
@Composable
private fun ExportDeleteDialogContent(
    e: VideoExports.Item,
    onNas: Boolean,
    modeState: MutableState<String>,
    hereState: MutableState<Boolean>,
    nasState: MutableState<Boolean>
) {
    // The choices live in MutableStates owned by the caller, which reads them when the user
    // confirms.
    var mode by modeState
    var here by hereState
    var nas by nasState

    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(e.label)
        Row(verticalAlignment = Alignment.CenterVertically) {
            RadioButton(selected = mode == "list", onClick = { mode = "list" })
            Text(stringResource(R.string.expd_list))
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            RadioButton(selected = mode == "video", onClick = { mode = "video" })
            Text(stringResource(R.string.expd_video))
        }
        if (mode == "video") {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(checked = here, onCheckedChange = { here = it })
                Text(stringResource(R.string.expd_here))
            }
            // The NAS checkbox appears only when the caller says the NAS can be used.
            if (onNas) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = nas, onCheckedChange = { nas = it })
                    Text(stringResource(R.string.expd_nas))
                }
            }
            HintText(stringResource(R.string.expd_hint))
        }
    }
}

/**
 * Dialogue de SUPPRESSION d'un export : UNIQUEMENT celui choisi (et
 * surtout PAS tous). `list` → retire la ligne seule, n'efface rien d'autre;
 * `video` → supprime CE MP4 fabriqué (ici/NAS) ; le POV GoPro reste toujours
 * intact.
 */
@Composable
fun ExportDeleteDialog(s: TrackSession, e: VideoExports.Item,
                       onDone: () -> Unit) {
    val ctx = LocalContext.current
    // Checked on each recomposition. The NAS counts only when it is both enabled and reachable.
    val onNas = DayFiles.nasEnabled(ctx) && DayFiles.nasReachable()
    var mode by remember { mutableStateOf("list") }
    val video = mode == "video"
    var here by remember { mutableStateOf(true) }
    // The NAS box starts checked only if the NAS was usable when the dialog first composed.
    var nas by remember { mutableStateOf(onNas) } // pré-coché si dispo
    AlertDialog(
        onDismissRequest = onDone,
        title = { Text(stringResource(R.string.expd_title)) },
        text = {
            Column {
                Text(stringResource(R.string.expd_choose_mode),
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    RadioButton(selected = !video,
                        onClick = { mode = "list" })
                    Text(stringResource(R.string.expd_remove_list),
                        modifier = Modifier.clickable { mode = "list" })
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    RadioButton(selected = video,
                        onClick = { mode = "video" })
                    Text(stringResource(R.string.expd_delete_video),
                        modifier = Modifier.clickable { mode = "video" })
                }
                if (video) {
                    Text(stringResource(R.string.expd_where),
                        color = MaterialTheme.colorScheme.onSurfaceVariant)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(checked = here, onCheckedChange = { here = it })
                        Text(stringResource(R.string.expd_here))
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(checked = nas, onCheckedChange = { nas = it })
                        Text(stringResource(R.string.sync_nas))
                    }
                    // A checked NAS shows one note when the NAS is usable and another when it is
                    // not. With NAS unchecked, no note is shown.
                    val note =
                        when {
                            nas && onNas ->
                                stringResource(R.string.expd_nas_note)
                            nas && !onNas -> stringResource(R.string.expd_nas_off_note)
                            else -> null
                        }
                    if (note != null) {
                        Text(note, style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                VideoExports.remove(s.id, e.uri)  // toujours : on retire de la liste
                if (mode == "video") {
                    // The local file is deleted only when "here" is checked.
                    if (here) DayFiles.deleteVideoNow(ctx, e.uri)  // supprime le MP4 local
                    // Si c'était la vidéo CHOISIE au partage, on libère le réglage.
                    if (here && e.uri == s.videoHud) {
                        // The session is read fresh from Repo, so saving does not write back an
                        // older copy held in `s`.
                        val fresh = Repo.data.sessions.firstOrNull { it.id == s.id }
                        if (fresh != null) Repo.saveSession(fresh.copy(videoHud = ""))
                    }
                    // Supprimer du NAS = PLANIFIER la suppression.
                    if (nas && onNas) DayFiles.scheduleNasVideo(ctx, s.id, "hud")
                    // The log lists the places acted on. For example, both boxes with the NAS
                    // reachable give "(ici + NAS)". With only NAS checked and the NAS unreachable,
                    // the parentheses are empty.
                    RunLog.i("video", "Vidéo fabriquée supprimée (" +
                        listOfNotNull(if (here) "ici" else null,
                            if (nas && onNas) "NAS" else null).joinToString(" + ") + ")")
                }
                // "list" : on s'arrête là — rien d'autre n'est effacé.
                onDone()
            },
                // en mode vidéo, il faut au moins un emplacement effectif
                enabled = mode == "list" || here || nas && onNas) {
                // In `enabled`, && binds tighter than ||. For example, video mode with "here"
                // unchecked and NAS checked but unreachable leaves confirm disabled. The label
                // reads "remove" for list mode and "delete" otherwise.
                Text(stringResource(
                    if (mode == "list") R.string.expd_remove else R.string.common_delete))
            }
        },
        dismissButton = {
            TextButton(onClick = onDone) { Text(stringResource(R.string.common_cancel)) }
        }
    )
}

@Composable
fun GoProFetchSection(s: TrackSession, onVideo: (Uri, Boolean) -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    AppPermissions.tick.intValue // neu zeichnen, wenn sich AppPermissions.tick ändert
    // A session with no start time shows nothing.
    if (s.startedAt <= 0L) return
    // ohne GoPro-Adresse und ohne Kamera am USB keine Anzeige
    if (Prefs.goproAddress.isEmpty() && GoProMedia.usbCamera(ctx) == null) return
    // Kept as a MutableState so startFetch reads the quality chosen at click time, not a value
    // captured at composition.
    val fullState = remember { mutableStateOf(false) }
    var full by fullState
    // Location is asked for only below Android 13 (TIRAMISU). Each entry must also pass
    // AppPermissions.applies.
    val perms = AppPermissions.all
        .filter {
            it.id == "wifi_nearby" || it.id == "local_network" || it.id == "bluetooth" ||
                (it.id == "location" && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
        }
        .filter { AppPermissions.applies(it) }
    // startet die Kopie
    val start = remember(ctx, s) {
        {
            startFetch(ctx, s, fullState)
        }
    }
    // Null means this section has not started a fetch. Otherwise it holds the quality requested.
    var waitFull by remember { mutableStateOf<Boolean?>(null) }
    // Ergebnis weiterreichen, wenn die Kopie fertig ist und wir sie selbst ausgelöst haben
    LaunchedEffect(GoProMedia.state.value) {
        // The result is passed on only when the copy is done, belongs to this session, has a URI,
        // and was started here. waitFull is then cleared, so the same result is never passed
        // twice.
        val u = GoProMedia.lastUri.value
        if (GoProMedia.state.value == "done" && GoProMedia.lastSession.value == s.id &&
            u != null && waitFull != null) {
            onVideo(u, GoProMedia.lastFull); waitFull = null
        }
    }
    // Runs in the composition's scope, so a clip copy started here is cancelled if this section
    // leaves the composition.
    val startClip = remember(scope, ctx, s, onVideo) { { n: String -> scope.launch { goProFetchClip(ctx, s, n, fullState, onVideo) } } }
    val ask = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) {
        // The fetch starts whatever the user answered to the permission request.
        start()
    }
    val usb = GoProMedia.usbCamera(ctx) != null
    HintText(stringResource(if (usb) R.string.gpv_usb_found else R.string.gpv_hint))
    // Zustand nur zeigen, wenn die Kopie zu dieser Sitzung gehört
    val mine = GoProMedia.lastSession.value == s.id
    /** Erlaubnis holen, dann weiter. */
    val go: (Boolean) -> Unit = { wantFull ->
        full = wantFull
        waitFull = wantFull
        if (usb || perms.isEmpty()) start()
        else ask.launch(perms.mapNotNull { it.permission }.toTypedArray())
    }
    var askUsb by remember { mutableStateOf(false) }
    if (askUsb) {
        GoProUsbAdvice(
            usbAtStart = usb,
            onWifi = { askUsb = false; go(true) },
            onCancel = { askUsb = false },
        )
    }
    // Light-quality fetch. It is disabled while GoProMedia is busy, and the label says "refetch"
    // once s.video is set.
    PButton(
        stringResource(if (s.video.isEmpty()) R.string.gpv_fetch_light else R.string.gpv_refetch_light),
        { go(false) },
        Modifier.fillMaxWidth(), !GoProMedia.busy)
    // Full quality goes straight ahead over USB. Otherwise the USB advice dialog comes first, and
    // its confirm button calls go(true).
    PSecondaryButton(stringResource(if (s.videoFull.isEmpty()) R.string.gpv_fetch_full else R.string.gpv_refetch_full),
        { if (usb) go(true) else askUsb = true }, Modifier.fillMaxWidth(),
        !GoProMedia.busy)
    if (mine && GoProMedia.state.value.isNotEmpty()) {
        val st = GoProMedia.state.value
        // The progress bar appears only for the copy and join stages.
        if (st == "copy" || st == "join") {
            LinearProgressIndicator(
                progress = { GoProMedia.progress.value }, modifier = Modifier.fillMaxWidth())
        }
        // Copy and join messages show progress as a whole percent, for example 0.374 gives 37. Any
        // state not listed shows the generic copy error.
        val msg = when (st) {
            "usb" -> stringResource(R.string.gpv_usb)
            "wifi_on" -> stringResource(R.string.gpv_wifi_on)
            "list" -> stringResource(R.string.gpv_list)
            "none" -> stringResource(R.string.gpv_none)
            "copy" -> stringResource(R.string.gpv_copy, (GoProMedia.progress.value * 100).toInt())
            "join" -> stringResource(R.string.gpv_join, (GoProMedia.progress.value * 100).toInt())
            "done" -> stringResource(R.string.gpv_done)
            "empty" -> stringResource(R.string.gpv_empty)
            "wifi_join" -> stringResource(R.string.gpv_wifi_join)
            "error_wifi" -> stringResource(R.string.gpv_err_wifi)
            "error_noble" -> stringResource(R.string.gpv_err_noble)
            "error_vpn" -> stringResource(R.string.gpv_err_vpn)
            "error_eperm" -> stringResource(R.string.gpv_err_eperm)
            "error_usb_mode" -> stringResource(R.string.gpv_err_usb_mode)
            "error_usb_perm" -> stringResource(R.string.gpv_err_usb_perm)
            "error_usb" -> stringResource(R.string.gpv_err_usb)
            else -> stringResource(R.string.gpv_err_copy)
        }
        // Fehler und Hinweise als Warnung, sonst fett
        if (st.startsWith("error") || st == "none" || st == "empty") GommeMsg(msg)
        else Text(msg, fontWeight = FontWeight.SemiBold)
        val cands = GoProMedia.candidates.value
        // When no clip matched, the camera's clips are offered to pick by hand.
        if (st == "none" && cands.isNotEmpty()) {
            HintText(stringResource(R.string.gpv_pick))
            val fmt = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT)
            cands.forEach { clip ->
                val when_ = Instant.ofEpochMilli(clip.startMs)
                    .atZone(ZoneId.systemDefault()).toLocalDateTime().format(fmt)
                val big = clip.parts.sumOf { it.size }
                // Sizes use decimal units. For example, 2 500 000 000 bytes shows as 2.5 GB, while
                // 750 000 000 bytes shows as 750 MB.
                val size = if (big >= 1_000_000_000) stringResource(R.string.gpv_size_gb, String.format("%.1f", big / 1e9))
                           else stringResource(R.string.gpv_size_mb, (big / 1_000_000).toInt())
                // Dauer nur, wenn die Kamera sie kennt
                val label = clip.durMs?.let { stringResource(R.string.gpv_clip_dur, when_, (it / 60_000).toInt(), size) }
                    ?: stringResource(R.string.gpv_clip, when_, size)
                PSecondaryButton(label,
                    { startClip(clip.number) },
                    Modifier.fillMaxWidth(), !GoProMedia.busy)
            }
        }
    }
    // Shown only once a clock offset is known.
    GoProBle.clockOffsetMs.value?.let { GoProClockLine(it) }
}

private fun isFull(full: MutableState<Boolean>): Boolean = full.value

private fun setFull(full: MutableState<Boolean>, value: Boolean) {
    full.value = value
}

/** Starts the GoPro fetch for this track in the chosen quality. */
private fun startFetch(ctx: Context, s: TrackSession, full: MutableState<Boolean>) {
    // The quality is read from the state when the call is made.
    GoProFetch.start(ctx.applicationContext, s.id, isFull(full))
}

private fun waitFullValue(waitFull: MutableState<Boolean?>): Boolean? = waitFull.value

private fun setWaitFull(waitFull: MutableState<Boolean?>, value: Boolean?) {
    waitFull.value = value
}

/** Permission dialog result: bump the permission tick so the UI re-reads grants, then start. */
private fun onPermissionsResult(start: () -> Unit, result: Map<String, Boolean>) {
    // Bumping the tick recomposes the views that read it, so they pick up the new grants. The
    // fetch then starts.
    AppPermissions.tick.intValue += 1
    start()
}

/** Remembers the chosen quality and asks for any missing permissions first (unless over USB). */
private fun go(
    perms: List<AppPermissions.Perm>,
    usb: Boolean,
    ask: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    start: () -> Unit,
    full: MutableState<Boolean>,
    waitFull: MutableState<Boolean?>,
    ctx: Context,
    withFull: Boolean,
) {
    // Both flags are set first, so the result watcher knows what was requested before anything
    // starts.
    setFull(full, withFull)
    setWaitFull(waitFull, withFull)
    // Only permissions not yet granted are requested. If none are missing, or the camera is on
    // USB, the fetch starts at once.
    val missing = perms.filter { !AppPermissions.granted(ctx, it) }.mapNotNull { it.permission }
    if (!usb && missing.isNotEmpty()) {
        ask.launch(missing.toTypedArray())
    } else start()
}

private fun isAskUsb(askUsb: MutableState<Boolean>): Boolean = askUsb.value

private fun setAskUsb(askUsb: MutableState<Boolean>, value: Boolean) {
    askUsb.value = value
}

private fun confirmUsb(go: (Boolean) -> Unit, askUsb: MutableState<Boolean>) {
    // The dialog is closed before the fetch starts in full quality.
    setAskUsb(askUsb, false)
    go(true)
}

private fun dismissAskUsb(askUsb: MutableState<Boolean>) {
    setAskUsb(askUsb, false)
}

private fun goWithoutFull(go: (Boolean) -> Unit) {
    go(false)
}

/** Full quality goes straight through over USB; otherwise the USB advice is shown first. */
private fun goFull(usb: Boolean, go: (Boolean) -> Unit, askUsb: MutableState<Boolean>) {
    if (usb) go(true) else setAskUsb(askUsb, true)
}

private fun fetchProgress(): Float = GoProMedia.progress.value

private fun pickClip(startClip: (String) -> Job, c: GoProMedia.Clip) {
    startClip(c.number)
}

@Composable
fun GoProUsbAdvice(usbAtStart: Boolean, onWifi: () -> Unit, onCancel: () -> Unit) {
    val info = remember { mutableStateOf(false) }
    val ctx = LocalContext.current
    // Starts from the USB state seen when the dialog opened, then follows the polling loop below.
    val usbNow = remember { mutableStateOf(usbAtStart) }
    // Re-checks every second whether a GoPro is plugged in over USB while the dialog is open.
    LaunchedEffect(Unit) {
        // delay comes first, so the first check happens one second after opening. The loop ends
        // when the dialog leaves composition and its effect is cancelled.
        while (true) {
            delay(1000)
            setUsbNow(usbNow, GoProMedia.usbCamera(ctx) != null)
        }
    }
    // Once a camera is found, the confirm label switches to the USB text, but it still calls
    // onWifi.
    AlertDialog(
        onDismissRequest = onCancel,
        confirmButton = { goProUsbAdviceWifiButton(onWifi, usbNowValue(usbNow)) },
        dismissButton = { goProUsbAdviceCancel(onCancel) },
        title = { Text(stringResource(R.string.gpu_title)) },
        text = { goProUsbAdviceContent(usbNowValue(usbNow), info) },
    )
}

private fun infoShown(info: MutableState<Boolean>): Boolean = info.value

private fun setInfoShown(info: MutableState<Boolean>, value: Boolean) {
    info.value = value
}

private fun usbNowValue(usbNow: MutableState<Boolean>): Boolean = usbNow.value

private fun setUsbNow(usbNow: MutableState<Boolean>, value: Boolean) {
    usbNow.value = value
}

@Composable
fun goProUsbAdviceContent(
    usbNow: Boolean,
    info: MutableState<Boolean>,
) {
    // The height is capped at 480 dp and the text scrolls, so the four extra lines fit on small
    // screens.
    Column(
        Modifier
            .heightIn(max = 480.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            stringResource(if (usbNow) R.string.gpv_usb_found else R.string.gpu_text),
        )
        TextButton(
            onClick = { info.value = !info.value },
        ) { Text(stringResource(R.string.app_i)) }
        // The four extra explanation lines show only after the info button is pressed.
        if (info.value) {
            for (r in listOf(
                R.string.gpu_i1,
                R.string.gpu_i2,
                R.string.gpu_i3,
                R.string.gpu_i4,
            )) {
                Text(stringResource(r))
            }
        }
    }
}

@Composable
@Suppress("LongMethod")
fun goProUsbAdviceWifiButton(
    onWifi: () -> Unit,
    usbNow: Boolean,
) {
    TextButton(
        onClick = onWifi,
        content = { Text(stringResource(if (usbNow) R.string.gpu_go_usb else R.string.gpu_go_wifi)) },
    )
}

@Composable
@Suppress("LongMethod")
fun goProUsbAdviceCancel(onCancel: () -> Unit) {
    TextButton(
        onClick = onCancel,
        content = { Text(stringResource(R.string.cancel)) },
    )
}

/**
 * Zeile zur Abweichung der GoPro-Uhr (off in Millisekunden): bis zwei Minuten ein stiller
 * Hinweis, sonst eine ruhige Gommen-Mahnung mit der Dauer.
 */
@Composable
@Suppress("LongMethod")
fun GoProClockLine(off: Long) {
    // Only the size of the offset decides the wording. Its sign is used afterwards to pick "late"
    // or "ahead".
    val secs = abs(off) / 1000
    // For example, off = -90 000 gives 90 s, which is within the two-minute limit, so only the
    // plain hint shows.
    if (secs <= 120) {
        HintText(stringResource(R.string.gp_clock_ok))
        return
    }
    // For example, 93 784 s gives 1 day 2 h, 3 720 s gives 1 h 2 min, and 300 s gives 5 min.
    // Remainders below the second unit are dropped.
    val durum =
        when {
            secs >= 86400 ->
                stringResource(R.string.gp_d_days, (secs / 86400).toInt(), ((secs % 86400) / 3600).toInt())
            secs >= 3600 ->
                stringResource(R.string.gp_d_hm, (secs / 3600).toInt(), ((secs % 3600) / 60).toInt())
            else ->
                stringResource(R.string.gp_d_min, (secs / 60).toInt())
        }
    // A positive offset uses the "late" string and a negative one uses "ahead".
    GommeMsg(
        stringResource(
            if (off > 0) R.string.gp_clock_late else R.string.gp_clock_ahead,
            durum,
        ),
        Mood.CALM,
    )
}
