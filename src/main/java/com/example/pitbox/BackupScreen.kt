/*
 * Builds the backup settings screen in Compose. BackupScreen draws a header and keeps
 * Nas.store.expert in line with Prefs.expert, then PitBoxOwnZone stacks the cards for space,
 * conflicts, delete guard, route matrix and timing. State mostly lives in singletons such as
 * Prefs, BackupRoutes, VideoNas, SharedData and NasGuard; cards read them while composing and
 * write to them from click handlers. BackupMatrixCard remembers a tick counter, row sizes and
 * three dialog holders, and passes them to plain helper functions. A checkbox tap goes through
 * onToggle, then an optional warning dialog, then tickOn, then an optional passphrase dialog, and
 * ends in BackupRoutes.set plus a tick bump that redraws the grid. Each dialog shows while its
 * holder is non-null and closes when the holder is set back to null.
 */
package com.example.pitbox

import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.HelpOutline
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import ch.quavivia.nassync.ui.ConflictDialog
import org.json.JSONObject
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import ch.quavivia.nassync.Nas
import ch.quavivia.nassync.ui.DeleteGuardDialog
import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.width
import androidx.compose.material3.OutlinedTextField
import androidx.compose.ui.text.input.PasswordVisualTransformation
import com.example.pitbox.BackupRoutes.Cell
import androidx.compose.foundation.layout.RowScope

/**
 * Lists sync conflicts from SharedData and opens ConflictDialog for the chosen one. Resolving a
 * conflict reloads the list and starts a shared sync run through SyncScheduler.
 */
@Composable
private fun ConflictsCard() {
    val ctx = LocalContext.current
    // Conflict list; SharedData.openFirst preselects the first entry.
    // Keyed on the pending count, so a change of it recomposes this card and reloads the list.
    val conflicts = remember(SharedData.pending.intValue) { mutableStateOf(SharedData.conflicts(ctx)) }
    // This is remembered without keys, so the open conflict survives when the list above is
    // rebuilt after a pending-count change.
    val openConflict = remember { mutableStateOf<JSONObject?>(null) }
    // The flag is cleared during composition, so the preselection runs on one pass only. The null
    // check keeps an already open dialog from being replaced by the first entry.
    if (SharedData.openFirst.value) {
        SharedData.openFirst.value = false
        conflicts.value = SharedData.conflicts(ctx)
        if (openConflict.value == null) openConflict.value = conflicts.value.firstOrNull()
    }
    // Returning here also skips the dialog below, so an open conflict dialog disappears once the
    // list becomes empty.
    if (conflicts.value.isEmpty()) return
    PCard {
        Text(stringResource(R.string.bk282_conflicts, conflicts.value.size), fontWeight = FontWeight.SemiBold)
        conflicts.value.forEach { item ->
            val openItem = remember(item) { { openConflict.value = item } }
            TextButton(onClick = openItem) { Text(SharedData.toConflict(item).title) }
        }
    }
    // Copying the state into a local val allows the smart cast to non-null, and the callbacks
    // capture this exact JSONObject.
    val openItem = openConflict.value
    if (openItem != null) {
        // A choice resolves by the item's "id", clears the open dialog, reloads the list and kicks
        // a shared sync. JSONObject.getString throws if the item has no "id".
        ConflictDialog(
            SharedData.toConflict(openItem),
            onChoice = { choice ->
                SharedData.resolve(ctx, openItem.getString("id"), choice)
                openConflict.value = null
                conflicts.value = SharedData.conflicts(ctx)
                SyncScheduler.runShared(ctx)
            },
            onDismiss = remember { { openConflict.value = null } },
        )
    }
}

/**
 * Titled card whose help icon sets a local flag. The flag shows the help string resource in an
 * AlertDialog, and both the OK button and an outside dismiss clear it.
 */
@Composable
private fun BkSection(title: String, help: Int, content: @Composable () -> Unit) {
    var dialog by remember { mutableStateOf(false) }
    PCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(title, modifier = Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
            IconButton(onClick = { dialog = true }) {
                Icon(Icons.AutoMirrored.Filled.HelpOutline, contentDescription = stringResource(R.string.bk282_help))
            }
        }
        content()
    }
    if (dialog) {
        AlertDialog(
            onDismissRequest = { dialog = false },
            confirmButton = { TextButton(onClick = { dialog = false }) { Text(stringResource(android.R.string.ok)) } },
            title = { Text(title) },
            text = { Text(stringResource(help)) },
        )
    }
}

/**
 * Full-screen column. onBack goes to ScreenHeader and onWhere to the bottom NAS button; onWhere
 * defaults to a no-op.
 */
@Composable
fun BackupScreen(onBack: () -> Unit, onWhere: () -> Unit = {}) {
    Column(Modifier.fillMaxSize()) {
        ScreenHeader(stringResource(R.string.set_nas), onBack)
        // Keep the store's expert flag in step with the app setting.
        if (Nas.store.expert != Prefs.expert) {
            Nas.store.expert = Prefs.expert
        }
        ScreenColumn {
            PitBoxOwnZone()
            PButton(stringResource(R.string.bk2_nas), onWhere, Modifier.fillMaxWidth())
        }
    }
}

/**
 * Lays out the backup cards in a fixed order. The matrix, timing and sync sections appear only
 * when Prefs.nasConfigured is set. The conflict and guard cards are always called and hide
 * themselves when they have nothing to show.
 */
@Composable
fun PitBoxOwnZone() {
    val ctx = LocalContext.current
    // Space section only once at least one store has reported in.
    if (Prefs.storeAt > 0L || BackupRoutes.cloudAt > 0L) {
        BkSection(stringResource(R.string.bk282_space), R.string.bk2_state_help) {
            // The primary store row is labelled with the NAS string when nasKind is "nas",
            // otherwise with a provider name derived from nasUrl1.
            if (Prefs.storeAt > 0L) {
                Text(
                    if (Prefs.nasKind == "nas") stringResource(R.string.bk2_nas)
                    else DavProviderName.of(Prefs.nasUrl1),
                    fontWeight = FontWeight.SemiBold,
                )
                SpaceBar(Prefs.storeUsed, Prefs.storeFree)
            }
            // The cloud bar needs both a configured cloud and a report time, while the outer check
            // only needs cloudAt to be positive.
            if (Prefs.cloudConfigured && BackupRoutes.cloudAt > 0L) {
                Text(DavProviderName.of(Prefs.cloudUrl), fontWeight = FontWeight.SemiBold)
                SpaceBar(BackupRoutes.cloudUsed, BackupRoutes.cloudFree)
            }
            // Video progress text appears only while the state text is non-empty and the total
            // count is positive.
            if (VideoNas.state.value.isNotEmpty() && VideoNas.countTotal.intValue > 0) {
                BodyText(VideoNas.progressText(ctx))
            }
        }
    }
    ConflictsCard()
    GuardCard()
    if (Prefs.nasConfigured) {
        BackupMatrixCard()
        BackupWhenCard()
        BkSection(stringResource(R.string.bk2_sync_title), R.string.bk2_sync_help) {
        }
    }
    BkSection(stringResource(R.string.bk2_tools_title), R.string.bk2_tools_help) {
    }
}

/**
 * Lists pending NAS guard requests and opens DeleteGuardDialog for the tapped one. Confirm and
 * refuse both close the dialog through the setter handed to the action helpers.
 */
@Composable
private fun GuardCard() {
    NasGuard.guardState.intValue // recompose when the guard state changes
    // The list is fetched again on every composition rather than remembered, so it follows
    // NasGuard's current pending entries after the read above triggers a recompose.
    val list = NasGuard.pending()
    var open by remember { mutableStateOf<JSONObject?>(null) }
    // An empty list returns before the dialog code, so an open guard dialog vanishes when nothing
    // is pending any more.
    if (list.isEmpty()) return
    PCard {
        list.forEach { e ->
            TextButton(onClick = { open = e }) { guardCardRowContent(e, this) }
        }
    }
    open?.let { e ->
        val guard = NasGuard.check(e)
        DeleteGuardDialog(
            guard,
            { guardCardDeleteAction(e, { open = it }) },
            { guardCardCancelAction(e, { open = it }) },
        )
    }
}

// Content of the backup "when" card: video level slider, full-charging checkbox
// and online roaming switch.
@Composable
private fun WhenCardContent(c: Context) {
    Text(stringResource(R.string.bk2_when_videos), fontWeight = FontWeight.SemiBold)
    // The slider keeps a local float and writes VideoNas.level only when the drag ends, so
    // intermediate positions never reach VideoNas and only the final level is logged and kicked.
    var lvl by remember { mutableFloatStateOf(VideoNas.level.toFloat()) }
    // The range 0 to 3 with steps = 2 gives four stops: 0, 1, 2 and 3. onValueChange still rounds,
    // so a raw 1.6 becomes 2.0.
    Slider(
        value = lvl, valueRange = 0f..3f, steps = 2,
        onValueChange = { lvl = Math.round(it).toFloat() },
        onValueChangeFinished = {
            VideoNas.level = lvl.toInt()
            RunLog.i("videos", "Synchro des vidéos : niveau ${lvl.toInt()}")
            VideoNas.kick(c)
        },
    )
    // Four equal-width labels sit under the stops. The label whose index equals the current
    // rounded level is drawn in the primary color, the rest in onSurface.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        listOf(R.string.vs_l0, R.string.vs_l1, R.string.vs_l2, R.string.vs_l3)
            .forEachIndexed { i, r ->
                Text(stringResource(r), modifier = Modifier.weight(1f),
                    color = if (i == lvl.toInt()) MaterialTheme.colorScheme.primary
                            else MaterialTheme.colorScheme.onSurface,
                    fontSize = 12.sp, textAlign = TextAlign.Center)
            }
    }
    // The description follows the same rounded level. Any value above 2 falls to vs_d3.
    HintText(stringResource(when (lvl.toInt()) {
        0 -> R.string.vs_d0; 1 -> R.string.vs_d1; 2 -> R.string.vs_d2; else -> R.string.vs_d3
    }))
    // This is remembered without a key, so the checkbox keeps its own copy of
    // VideoNas.fullCharging after the first composition.
    var ch by remember { mutableStateOf(VideoNas.fullCharging) }
    Row(
        Modifier.fillMaxWidth().clickable {
            ch = !ch
            VideoNas.fullCharging = ch
            RunLog.i("videos", "Synchro charge complète ${if (ch) "activée" else "désactivée"}")
        },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Checkbox(checked = ch, onCheckedChange = {
            ch = it
            VideoNas.fullCharging = it
            RunLog.i("videos", "Synchro charge complète ${if (it) "activée" else "désactivée"}")
        })
        Text(stringResource(R.string.bk2_full_charging))
    }
    // « Partager en roaming » (sauvegardes en ligne) : visible seulement en
    // WebDAV ou lorsque le cloud est configuré.
    if (Prefs.nasKind == "webdav" || Prefs.cloudConfigured) {
        // This is a local copy of Prefs.onlineRoaming. Each switch change updates both the copy
        // and the preference and logs the new state.
        var roam by remember { mutableStateOf(Prefs.onlineRoaming) }
        SwitchRow(stringResource(R.string.bkc_roaming), roam, {
            roam = it
            Prefs.onlineRoaming = it
            RunLog.i("backup", "Sauvegardes en ligne : partager en roaming ${if (it) "activé" else "désactivé"}")
        }, stringResource(R.string.bkc_roaming_hint))
    }
}

/**
 * Draws a usage bar and a free/total hint. It returns without drawing when used plus free is zero
 * or negative.
 */
@Composable
private fun SpaceBar(used: Long, free: Long) {
    if (used + free <= 0L) return
    // p is divided by 100 for the indicator, so pct works on a 0–100 scale; for example 75 gives
    // 0.75. StorageUse.level gives levels 1 and 2 fixed warning colors, and any other level gets
    // the theme primary.
    val p = StorageUse.pct(used, free)
    val gb = stringResource(R.string.vs_gb)
    val mb = stringResource(R.string.vs_mb)
    val col = when (StorageUse.level(p)) {
        1 -> Color(0xFFF57C00)
        2 -> Color(0xFFD32F2F)
        else -> MaterialTheme.colorScheme.primary
    }
    LinearProgressIndicator(
        progress = { p / 100f },
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 0.dp, vertical = 2.dp),
        color = col
    )
    // The hint shows the free space and the total (used + free), each formatted by
    // VideoNas.sizeText with the localized GB and MB units.
    HintText(
        stringResource(
            R.string.bk2_free, VideoNas.sizeText(free, gb, mb),
            VideoNas.sizeText(used + free, gb, mb)
        )
    )
}

/**
 * Owns the matrix state and its three dialogs. The grid itself is drawn by
 * backupMatrixCardContent, which receives every state holder so its helpers can open dialogs or
 * bump tick.
 */
@Composable
private fun BackupMatrixCard() {
    val ctx = androidx.compose.ui.platform.LocalContext.current
    val primaryOnline = Prefs.nasKind == "webdav"
    // For example, with a cloud configured the columns are [0, 1, 2]; without one they are [0, 1].
    val cols = buildList { add(0); add(1); if (Prefs.cloudConfigured) add(2) }
    val tick = remember { androidx.compose.runtime.mutableIntStateOf(0) } // re-render on change
    val sizes = remember { mutableStateOf<Map<String, Long>>(emptyMap()) }
    // Keyed on Unit, this runs once on first composition and loads the per-row sizes on the IO
    // dispatcher. Until it finishes, sizes stays empty, so no sizes and no space warning are
    // shown.
    LaunchedEffect(Unit) {
        sizes.value = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) { loadBackupSizes(ctx) }
    }
    // why holds a reason key, warnFor the cell waiting for confirmation, and passFor the route key
    // waiting for a passphrase.
    val why = remember { mutableStateOf<String?>(null) }
    val warnFor = remember { mutableStateOf<BackupRoutes.Cell?>(null) }
    val passFor = remember { mutableStateOf<String?>(null) }
        val gb = stringResource(R.string.vs_gb); val mb = stringResource(R.string.vs_mb)
    BkSection(stringResource(R.string.bk2_what_title), help = R.string.bk2_what_help) {
        backupMatrixCardContent(primaryOnline, cols, gb, mb, tick, sizes, ctx, why, warnFor, passFor)
    }
    why.value?.let { w ->
        AlertDialog(
            onDismissRequest = { clearWhy(why) },
            confirmButton = { WhyButton(why) },
            title = { Text(stringResource(R.string.routes_why_title)) },
            text = { WhyText(w) },
        )
    }
    warnFor.value?.let { cell ->
        AlertDialog(
            onDismissRequest = { clearWarn(warnFor) },
            confirmButton = { WarnAcceptButton(cell, ctx, warnFor, passFor, tick) },
            dismissButton = { WarnDismissButton(warnFor) },
            title = { Text(stringResource(R.string.bk2_warn_title)) },
            text = { WarnText(cell) },
        )
    }
    passFor.value?.let { s3 ->
        val pass = remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { clearPassFor(passFor) },
            confirmButton = { HrPassConfirmButton(s3, ctx, pass, passFor, tick) { Text(stringResource(R.string.save)) } },
            dismissButton = { HrPassCancelButton(passFor) { Text(stringResource(R.string.cancel)) } },
            title = { Text(stringResource(R.string.bk2_pass_title)) },
            text = { PassInput(pass) },
        )
    }
}

/** Tick a cell on. The HR routes need a backup passphrase first; without one
 *  the passphrase dialog opens instead. Anything else saves instantly. */
private fun tickOn(
    ctx: Context,
    passFor: MutableState<String?>,
    tick: MutableIntState,
    cell: BackupRoutes.Cell,
) {
    // A first tap on an HR route without a passphrase goes to the passphrase dialog.
    if ((cell.key == "hr_nas" || cell.key == "hr_online") &&
        Prefs.hrPass.isEmpty()) { passFor.value = cell.key; return }
    // The route is stored only after the passphrase check. Bumping tick makes the matrix recompose
    // and read BackupRoutes again.
    BackupRoutes.set(cell.key, true)
    tick.intValue++
    // Video route changes are pushed to the video uploader right away.
    if (cell.key == "vid_hr_always") VideoNas.kick(ctx, true)
    // Any key with the vid_online_ prefix triggers the same forced kick as vid_hr_always.
    if (cell.key.startsWith("vid_online_")) VideoNas.kick(ctx, true)
}

/**
 * Inhalt der Backup-Matrix: Kopfzeile mit den Spaltentiteln, eine Zeile je Datenart mit
 * Häkchen pro Spalte, Platzwarnung für das Online-Ziel und Hinweise.
 */
@Composable
fun backupMatrixCardContent(
    primaryOnline: Boolean, cols: List<Int>, gb: String, mb: String,
    tick: MutableIntState,
    sizes: MutableState<Map<String, Long>>,
    ctx: Context,
    why: MutableState<String?>, warnFor: MutableState<BackupRoutes.Cell?>, passFor: MutableState<String?>
) {
    // Zähler lesen: Änderungen lösen eine Neukomposition aus
    tick.intValue
    // Kopfzeile mit den Spaltentiteln
    Row(
        Modifier.fillMaxWidth(), Arrangement.Start, Alignment.CenterVertically
    ) {
        // The empty weighted text reserves the row-name column, so the 64 dp column titles line up
        // with the boxes below.
        Text("", modifier = Modifier.weight(1f))
        for (col in cols) {
            // Column 1 is titled online when the primary store is WebDAV, otherwise NAS, and
            // column 2 is always online. For example, cols [0, 1, 2] with a NAS primary read keep,
            // NAS, online.
            val title = when (col) {
                0 -> R.string.bk2_col_keep
                1 -> if (primaryOnline) R.string.bk2_col_online else R.string.bk2_nas
                else -> R.string.bk2_col_online
            }
            Text(
                stringResource(title), Modifier.width(64.dp), color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp, textAlign = TextAlign.Center
            )
        }
    }
    // One grid row per entry of BackupRoutes.ROWS. A row's size appears only once it is loaded and
    // positive.
    BackupRoutes.ROWS.forEach { s ->
        Row(
            Modifier.fillMaxWidth(), Arrangement.Start, Alignment.CenterVertically
        ) {
            Column(
                modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(stringResource(rowName(s)))
                val b = sizes.value[s]
                if (b != null && b > 0) Text(
                    VideoNas.sizeText(b, gb, mb), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp
                )
            }
            // BackupRoutes.cell maps the row, the column and primaryOnline to the cell whose key,
            // fixed flag, why and warn fields drive the box.
            cols.forEach { col ->
                val c = BackupRoutes.cell(s, col, primaryOnline)
                // Spalten haben feste Breite, Box zentriert das Element darin
                Box(modifier = Modifier.width(64.dp), contentAlignment = Alignment.Center) {
                    // Fixed cells can't be toggled. They show the lock label for their isOn value,
                    // and tapping opens the reason dialog with the cell's why key.
                    if (c.fixed) {
                        val on = BackupRoutes.isOn(s, col, primaryOnline)
                        IconButton(onClick = remember(c) { { resetWhyToCell(c, why) } }) {
                            LockLabel(on)
                        }
                    } else {
                        // HUD-HR ist in Spalte 1 ohne Online-Ziel nur wählbar, wenn HUD dort an ist.
                        val enablable = !(s == "hudhr" && col == 1 &&
                                !primaryOnline && !BackupRoutes.isOn("hud", 1, primaryOnline))
                        // checked is read from BackupRoutes on every composition. The remembered
                        // callback goes through onToggle, which may defer a tick-on to a dialog
                        // instead of setting it.
                        Checkbox(
                            checked = BackupRoutes.get(c.key),
                            onCheckedChange = remember(c, ctx) { { v: Boolean -> onToggle(c, tick, warnFor, ctx, passFor, v) } },
                            enabled = enablable
                        )
                    }
                }
            }
        }
    }
    // Platzwarnung, wenn die gewählten Daten nicht in den bekannten freien Platz des Online-Ziels passen.
    val onlineCol = if (primaryOnline) 1 else 2
    // need comes from BackupRoutes.needed, which uses the loaded sizes and a predicate for the
    // rows ticked in the online column.
    if (cols.contains(onlineCol)) {
        val need = BackupRoutes.needed(
            sizes.value,
            remember(onlineCol, primaryOnline) { { r: String -> isOnFor(r, onlineCol, primaryOnline) } }
        )
        val free = if (primaryOnline) Prefs.storeFree else BackupRoutes.cloudFree
        // The comparison runs only after that target has reported at least once. For example, with
        // a report, a need of 12 GB against 8 GB free shows the warning.
        val known = if (primaryOnline) Prefs.storeAt > 0L else BackupRoutes.cloudAt > 0L
        if (known && need > free) {
            GommeMsg(
                stringResource(
                    R.string.bk2_space_warn,
                    VideoNas.sizeText(need, gb, mb),
                    VideoNas.sizeText(free, gb, mb)
                ), Mood.SIDE
            )
        }
    }
    HintText(stringResource(R.string.bk2_keep_hint))
    // Pending HR video prompts are listed only while VideoNas.hrBlocked() is false.
    if (!VideoNas.hrBlocked()) VideoNas.hrPending.toList().forEach { HrVideoPrompt(it) }
}

// Composables and callbacks of the backup matrix card: the why and warning texts and buttons,
// the passphrase field, and the helpers that set or clear the related state.
//
// Helpers used here that are declared elsewhere in this file:
// private fun getTick(tick: MutableIntState): Int
// private fun setTick(tick: MutableIntState, i: Int)
// private fun setWhy(why: MutableState<String?>, s: String?)
// private fun setWarnFor(warnFor: MutableState<Cell?>, cell: Cell?)
// private fun setPassFor(passFor: MutableState<String?>, s: String?)
// private fun tickOn(ctx: Context, passFor: MutableState<String?>, tick: MutableIntState, cell: Cell)
// private fun onInputChanged(input: MutableState<String>, it: String)

private fun resetWhyToCell(cell: Cell, why: MutableState<String?>) {
    // Opens the reason dialog for a fixed cell by storing its why key.
    setWhy(why, cell.why)
}

@Composable
private fun LockLabel(on: Boolean) {
    // The label shows the longer text when the route is on and the shorter one otherwise.
    val s = if (on) "\ud83d\udd12\u2713" else "\ud83d\udd12"
    Text(s, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
}

/**
 * Unticking stores false and bumps tick immediately. Ticking a cell with a non-empty warn key
 * opens the warning dialog; otherwise it goes straight to tickOn, which may still divert to the
 * passphrase dialog.
 */
private fun onToggle(
    cell: Cell,
    tick: MutableIntState,
    warnFor: MutableState<Cell?>,
    ctx: Context,
    passFor: MutableState<String?>,
    v: Boolean
) {
    if (!v) {
        BackupRoutes.set(cell.key, false)
        setTick(tick, getTick(tick) + 1)
    } else {
        // A cell with a warning asks for confirmation before it is switched on
        if (cell.warn.length > 0) {
            setWarnFor(warnFor, cell)
        } else {
            tickOn(ctx, passFor, tick, cell)
        }
    }
}

/**
 * This is the predicate handed to BackupRoutes.needed: a row counts when it is on in the online
 * column.
 */
private fun isOnFor(it: String, onlineCol: Int, primaryOnline: Boolean): Boolean {
    return BackupRoutes.isOn(it, onlineCol, primaryOnline)
}

/**
 * Setting why to null closes the reason dialog.
 */
private fun clearWhy(why: MutableState<String?>) {
    setWhy(why, null)
}

@Composable
private fun WhyText(w: String) {
    // Any why key not listed here falls back to bk2_why_base.
    val resId = when (w) {
        "cardio" -> R.string.bk2_why_cardio
        "health" -> R.string.bk2_why_health
        "needed" -> R.string.bk2_why_needed
        "logs" -> R.string.bk2_why_logs
        "heavy" -> R.string.bk2_why_heavy
        "shown" -> R.string.bk3_why_shown
        else -> R.string.bk2_why_base
    }
    Text(stringResource(resId))
}

@Composable
private fun WhyButton(why: MutableState<String?>) {
    // Closing only clears why and changes no route.
    TextButton(onClick = { clearWhy(why) }) {
        Text("Compris")
    }
}

/**
 * Clearing warnFor closes the warning dialog and leaves the cell unticked.
 */
private fun clearWarn(warnFor: MutableState<Cell?>) {
    setWarnFor(warnFor, null)
}

@Composable
private fun WarnText(cell: Cell) {
    // Any warn key other than cardio, bpm or logs shows the heavy-data warning.
    val resId = when (cell.warn) {
        "cardio" -> R.string.bk3_warn_cardio
        "bpm" -> R.string.bk3_warn_bpm
        "logs" -> R.string.bk3_warn_logs
        else -> R.string.bk3_warn_heavy
    }
    Text(stringResource(resId))
}

@Composable
private fun WarnAcceptButton(
    cell: Cell,
    ctx: Context,
    warnFor: MutableState<Cell?>,
    passFor: MutableState<String?>,
    tick: MutableIntState
) {
    // The warning is closed before tickOn runs, so an HR route without a passphrase opens the
    // passphrase dialog right after. The acceptance is logged with the cell key.
    TextButton(onClick = {
        setWarnFor(warnFor, null)
        RunLog.i("sauvegarde", "Alerte acceptée : ${cell.key}")
        tickOn(ctx, passFor, tick, cell)
    }) {
        Text("J'accepte, continuer")
    }
}

@Composable
private fun WarnDismissButton(warnFor: MutableState<Cell?>) {
    TextButton(onClick = { clearWarn(warnFor) }) {
        Text("Annuler")
    }
}

private fun inputValue(input: MutableState<String>): String {
    // component1 of a MutableState is its current value, so this reads input.value.
    return input.component1()
}

private fun setInputValue(input: MutableState<String>, s: String) {
    // component2 is the state's setter function, and invoking it writes s into the state.
    val ignore = input.component2()
    ignore.invoke(s)
}

private fun clearPassFor(passFor: MutableState<String?>) {
    setPassFor(passFor, null)
}

@Composable
private fun PassInput(input: MutableState<String>) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(stringResource(R.string.bk3_pass_text))
        val s = inputValue(input)
        // PasswordVisualTransformation only masks the display; the state still holds the typed
        // text.
        OutlinedTextField(
            value = s,
            onValueChange = { onPassInputChange(input, it) },
            modifier = Modifier.fillMaxWidth(),
            label = {
                Text(stringResource(R.string.bk3_pass_label))
            },
            visualTransformation = PasswordVisualTransformation(),
            singleLine = true
        )
        HintText(stringResource(R.string.hr_pass_hint))
    }
}

/** Saisie de la phrase secrète : recopie le texte tapé dans l'état de saisie. */
private fun onPassInputChange(input: MutableState<String>, it: String) {
    setInputValue(input,it)
}

/** Bouton de validation, actif seulement quand la phrase (sans espaces autour) fait au moins 8 caractères. */
@Composable
private fun HrPassConfirmButton(
    key: String,
    ctx: Context,
    input: MutableState<String>,
    passFor: MutableState<String?>,
    tick: MutableIntState,
    label: @Composable RowScope.() -> Unit
) {
    val onClick = remember(key, ctx) { { confirmHrPass(key, ctx, input, passFor, tick) } }
    // enabled is recomputed on each composition from the trimmed text. For example, "  abcdefg  "
    // trims to 7 characters and leaves the button disabled.
    TextButton(onClick = onClick, enabled = inputValue(input).trim().length >= 8, content = label)
}

/** Validation de la phrase secrète du cardio : trim + mémorisation, comme le réglage texte de l'accueil. */
private fun confirmHrPass(
    key: String,
    ctx: Context,
    input: MutableState<String>,
    passFor: MutableState<String?>,
    tick: MutableIntState
) {
    // This function doesn't recheck the length; the button's enabled flag gates the call. The
    // order is: store the trimmed passphrase, clear the field, close the dialog, tick the route,
    // refresh HrStore's backup, then bump tick.
    val v = inputValue(input).trim()
    Prefs.hrPass = v
    setInputValue(input,"")
    setPassFor(passFor,null)
    RunLog.i("cardio", "Phrase secrète du cardio choisie (page Sauvegarde)")
    BackupRoutes.set(key, true)
    HrStore.refreshBackup(ctx)
    setTick(tick,getTick(tick) + 1)
}

/** Bouton d'abandon de la saisie en cours. */
@Composable
private fun HrPassCancelButton(
    passFor: MutableState<String?>,
    label: @Composable RowScope.() -> Unit
) {
    // This is remembered without keys, which is enough because passFor is the same remembered
    // state holder for as long as the dialog is shown.
    val onClick = remember { { cancelHrPass(passFor) } }
    TextButton(onClick = onClick, content = label)
}

/** Abandon discret de la saisie en cours — rien n'est coché tant qu'on n'a pas validé. */
private fun cancelHrPass(passFor: MutableState<String?>) {
    setPassFor(passFor,null)
}

/**
 * Maps row keys to label resources. Any key not listed gets the logs label.
 */
private fun rowName(row: String): Int = when (row) {
    "full" -> R.string.bk2_r_full
    "data" -> R.string.bk2_r_data
    "photos" -> R.string.bk2_r_photos
    "measures" -> R.string.bk2_r_measures
    "cardio" -> R.string.bk2_r_cardio
    "hudhr" -> R.string.bk2_r_hudhr
    "light" -> R.string.bk2_r_light
    "hud" -> R.string.bk2_r_hud
    "phone" -> R.string.bk2_r_phone
    else -> R.string.bk2_r_logs
}

/** Section "dans quel cas" de la page Sauvegarde. */
@Composable
private fun BackupWhenCard() {
    val ctx = LocalContext.current
    // The section body is WhenCardContent with the current context, which it uses to kick the
    // video uploader.
    BkSection(stringResource(R.string.bk2_when_title), R.string.bk2_when_help) {
        WhenCardContent(ctx)
    }
}

// Callbacks used by BackupWhenCard: they update the card's switch state and push the
// full-charging and online-roaming flags to VideoNas and Prefs.

private fun onFullChargingToggle(chState: MutableState<Boolean>) {
    // Flips the state and mirrors the new value to VideoNas.fullCharging.
    chState.value = !chState.value
    VideoNas.fullCharging = chState.value
}

/**
 * Sets the state to the checkbox value and mirrors it to VideoNas.fullCharging.
 */
private fun onFullChargingChanged(chState: MutableState<Boolean>, isChecked: Boolean) {
    chState.value = isChecked
    VideoNas.fullCharging = isChecked
}

/**
 * Sets the switch state and stores the same value in Prefs.onlineRoaming.
 */
private fun onRoamingChanged(roamState: MutableState<Boolean>, isChecked: Boolean) {
    roamState.value = isChecked
    Prefs.onlineRoaming = isChecked
}

/**
 * The helpers bump the counter with setTick(tick, getTick(tick) + 1), and the matrix reads it to
 * recompose.
 */
private fun getTick(tick: MutableIntState): Int = tick.intValue

private fun setTick(tick: MutableIntState, i: Int) { tick.intValue = i }

/**
 * These setters drive the dialogs: a non-null value opens one, and null closes it.
 */
private fun setWhy(why: MutableState<String?>, s: String?) { why.value = s }

private fun setWarnFor(warnFor: MutableState<Cell?>, cell: Cell?) { warnFor.value = cell }

private fun setPassFor(passFor: MutableState<String?>, s: String?) { passFor.value = s }

// Row, confirm and refuse of a pending NAS-guard request (GuardCard).
@Composable
private fun guardCardRowContent(e: JSONObject, scope: RowScope) {
    // The row text comes from NasGuard.check: the count to delete and the folder, formatted into
    // the nassync guard string.
    val c = NasGuard.check(e)
    Text(stringResource(ch.quavivia.nassync.R.string.ns_guard_text, c.toDelete, c.inFolder))
}

private fun guardCardDeleteAction(e: JSONObject, setOpen: (JSONObject?) -> Unit) {
    // The decision is recorded with NasGuard first, then null closes GuardCard's dialog.
    NasGuard.confirm(e)
    setOpen(null)
}

private fun guardCardCancelAction(e: JSONObject, setOpen: (JSONObject?) -> Unit) {
    // Refusing follows the same order as confirming: NasGuard.refuse first, then the dialog
    // closes.
    NasGuard.refuse(e)
    setOpen(null)
}
