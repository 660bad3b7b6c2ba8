/*
 * Draws a full-screen black dashboard whose canvas is redrawn on each tick from a single live
 * frame, with text notices, overlays and a set selector stacked above it in one Box. Taps, drags
 * and volume keys are handled by modifiers on that Box, before any of its children. A horizontal
 * or vertical swipe moves to the next or previous set of the active shape by writing one of the
 * three chosen-id states passed in by the caller. The caller owns all the state, so this function
 * only reads values and writes them back into those holders.
 */
package com.example.pitbox

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs
import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.ui.draw.clip

/*
 * Full-screen content of the Dashboard screen: the volume-key and pointer handling,
 * the HUD canvas, the status and hint texts, the performance overlay, and the set
 * selector.
 */
@Composable
internal fun dashboardScreenContent(onClose: () -> Unit, allSets: List<Pair<String, Dash.Set>>, useShape: String, chosen: String?, shape: String, chosenP: MutableState<String?>, chosenS: MutableState<String?>, chosenL: MutableState<String?>, palTouch: TouchCount, perfTouch: MutableState<Int>, items: List<HudItem>, labels: HudLabels, perfAlpha: State<Float>, palAlpha: Float, tick: MutableIntState, hint: MutableState<Boolean>, perf: MutableState<Boolean>,
) {
    // Each pointerInput block runs its own gesture coroutine. The drag block is keyed on the set
    // count, useShape and chosen, so it restarts, and its lambdas see current values, whenever any
    // of those change.
    androidx.compose.foundation.layout.Box(
        Modifier.fillMaxSize().background(Color.Black).volumeKeys()
            .pointerInput(Unit) { detectTapGestures { onClose() } }
            .pointerInput(Unit) { detectTapGestures { palTouch.tap(); perfTouch.value++ } }
            .pointerInput(allSets.size, useShape, chosen) {
                // These totals live inside the pointerInput block, so they persist across drags
                // until the block restarts. onDragStart clears them, so each gesture is measured
                // from zero.
                var sx = 0f; var sy = 0f
                // Every drag event is consumed and its delta added to sx and sy. The decision is
                // made only once, in onDragEnd. Drags shorter than 140 px in total are ignored.
                // For example, with sx = 200 and sy = -250 the distance is about 320, and since
                // the upward part dominates, the next set is chosen.
                detectDragGestures(
                    onDragStart = { sx = 0f; sy = 0f },
                    onDragEnd = {
                        if (sx * sx + sy * sy < 140f * 140f) return@detectDragGestures
                        val list = allSets.filter { it.first == useShape }
                        if (list.size < 2) return@detectDragGestures
                        if (sx > 300f || (sy < 0 && abs(sy) > abs(sx))) {
                            // Swipe up / right -> next set (wraps).
                            val idx = list.indexOfFirst { it.second.id == chosen }
                            // An unknown chosen id (idx = -1) is treated as index 0, so the step
                            // lands on index 1. The modulo wraps the end of the list: with 3 sets
                            // and idx = 2, the next index is (2 + 1) % 3 = 0.
                            val next = list[((if (idx < 0) 0 else idx) + 1) % list.size].second
                            // The new id is written to the state that matches `shape`. Slim and
                            // linear have their own holders, and every other shape uses chosenP.
                            when (shape) {
                                Dash.SHAPE_SLIM -> { chosenS.value = next.id }
                                Dash.SHAPE_LINEAR -> { chosenL.value = next.id }
                                else -> { chosenP.value = next.id }
                            }
                            // The early return stops the same gesture from also being tested by
                            // the backward branch.
                            return@detectDragGestures
                        }
                        if (sx < -300f || (sy > 0 && abs(sy) > abs(sx))) {
                            // Swipe down / left -> previous set (wraps).
                            val idx = list.indexOfFirst { it.second.id == chosen }
                            // Both idx 0 and an unknown id (-1) wrap to the last set. Otherwise
                            // the step goes back one. With 3 sets and idx = 0, prev is list[2]. A
                            // drag such as sx = 150, sy = 50 passes the distance check but matches
                            // neither branch, so nothing changes.
                            val prev = list[(if (idx <= 0) list.size - 1 else idx - 1)].second
                            when (shape) {
                                Dash.SHAPE_SLIM -> { chosenS.value = prev.id }
                                Dash.SHAPE_LINEAR -> { chosenL.value = prev.id }
                                else -> { chosenP.value = prev.id }
                            }
                        }
                    },
                ) { c, d -> c.consume(); sx += d.x; sy += d.y }
            },
    ) {
        // Read to recompose on every tick and whenever the accent changes.
        tick.intValue
        // Reading these values subscribes this scope, so the frame below is fetched again on each
        // recomposition.
        HudAccent.rev.intValue
        // One frame is read per recomposition. Both the canvas and the lapMs check below use it,
        // so the text and the drawing always agree.
        val frame = LiveStart.frame()
        // The padding keeps the HUD clear of the system bars.
        Canvas(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().padding(8.dp)) {
            drawHudCanvas(useShape, items, frame, labels)
        }
        // Live status notice: why no live data is showing yet.
        val notice: Int? = when {
            // The checks run in order and the first match wins, so at most one notice shows. The
            // live-data checks come before the line checks, and the lap-timer check comes last.
            RbBackup.active.value -> R.string.rbk_dash
            // A phone GPS that is on but reports accuracy 0 counts as still waiting.
            PhoneGps.state.value == "on" && PhoneGps.accuracy.intValue == 0 -> R.string.dashb_phone_wait
            RaceBoxBle.state.value != "connected" && PhoneGps.state.value != "on" -> R.string.dashb_no_rb
            !RbDash.hasLine -> R.string.dashb_no_line
            frame.lapMs == 0L -> R.string.dashb_wait_line
            else -> null
        }
        // With no notice (null), nothing is drawn here.
        notice?.let { Text(stringResource(it), Modifier.align(Alignment.TopCenter).statusBarsPadding().padding(12.dp), color = Color(0xFFFFD27A), fontSize = 15.sp) }
        // Dashboard sources that failed to attach.
        val failed = DashSources.failed.value.map { stringResource(it) }
        // The 44 dp top padding places this line below the status notice, so the two texts do not
        // overlap.
        if (failed.isNotEmpty()) {
            Text(
                stringResource(R.string.dsrc_failed, failed.joinToString(", ")),
                Modifier.align(Alignment.TopCenter).statusBarsPadding().padding(start = 16.dp, top = 44.dp, end = 16.dp),
                color = Color(0xFFFF8A65), fontSize = 15.sp)
        }
        // Close hint, or else the recording notice.
        if (hint.value) Text(stringResource(R.string.dashb_close_hint), Modifier.align(Alignment.BottomCenter).navigationBarsPadding().padding(12.dp), color = Color(0xFF888888), fontSize = 13.sp)
        else if (SessionStart.recording) Text(stringResource(R.string.vol_hint_stop), Modifier.align(Alignment.BottomCenter).navigationBarsPadding().padding(8.dp), color = Color(0xFF666666), fontSize = 12.sp)
        // Perf overlay while open; otherwise a fading button that reopens it.
        if (perf.value) {
            // remember with no keys keeps a single lambda for as long as this branch stays in
            // composition. It captures the `perf` holder, not its value.
            val onBack = remember { { closePerfDialog(perf) } }
            PerfOverlay(onBack)
        } else if (perfAlpha.value > 0.01f) {
            val onShow = remember { { openPerfDialog(perf) } }
            // The button stays composed only while its alpha is above 0.01. The graphicsLayer
            // reads perfAlpha each frame to draw the fade.
            Button(
                onClick = onShow,
                modifier = Modifier.align(Alignment.BottomStart).navigationBarsPadding().padding(start = 12.dp, bottom = 34.dp).graphicsLayer { applyPerfAlpha(perfAlpha) },
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF2A2F36), contentColor = Color.White),
                contentPadding = PaddingValues(horizontal = 14.dp, vertical = 6.dp),
            ) {
                Text(stringResource(R.string.shw_perf))
            }
        }
        // Accent palette button, hidden while the perf overlay is open.
        if (!perf.value) AccentPaletteButton(Modifier.align(Alignment.BottomEnd).navigationBarsPadding().padding(end = 12.dp, bottom = 34.dp), palAlpha)
        // Volume-lock overlay over this surface.
        VolumeOverlay(Modifier.align(Alignment.TopCenter))
        // Current set name and position dots, shown when there is more than one set
        // and the perf overlay is closed.
        if (allSets.size > 1 && !perf.value) {
            // The current set is the one matching useShape whose id equals chosen, or the default
            // id when chosen is null. If nothing matches, indexOfFirst returns -1, and
            // coerceAtLeast(0) turns that into the first set.
            val idx = allSets.indexOfFirst { it.first == useShape && it.second.id == (chosen ?: Dash.defaultId(useShape)) }.coerceAtLeast(0)
            // This indexing is always in bounds, because the guard above ensures at least two
            // sets.
            val cur = allSets[idx].second
            Column(
                Modifier.align(Alignment.BottomCenter).navigationBarsPadding().padding(bottom = 26.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // A blank set name falls back to the main label.
                Text(cur.name.ifBlank { stringResource(R.string.dashb_main) },
                    color = Color(0xFF9A9A9A), fontSize = 11.sp)
                Row(Modifier.padding(top = 4.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // One dot is drawn per entry in allSets, across all shapes. The entry at idx
                    // is drawn larger and in solid white.
                    for (k in allSets.indices) Box(
                        Modifier.size(if (k == idx) 7.dp else 6.dp)
                            .background(if (k == idx) Color.White else Color(0x55FFFFFF), CircleShape))
                }
            }
        }
    }
}

/*
 * Draws a fitted HUD onto a canvas and drives the dashboard card's editing dialogs. drawHudCanvas
 * places the HUD inside a sub-rectangle of the draw area chosen for the layout shape, and hands
 * the drawing to HudRender. Small helpers flip a perf-dialog flag and copy an alpha state into a
 * graphics layer. DashboardCard keeps three nullable states, one per dialog. A non-null value
 * opens that dialog, and the callbacks set the states back to null or to another value.
 */
/**
 * Dash.fit returns an array whose first four values are used as the x and y offset and the width
 * and height of the HUD area, so the HUD is drawn at the size that fits the shape's ratio.
 */
internal fun DrawScope.drawHudCanvas(shape: String, items: List<HudItem>, frame: HudFrame, labels: HudLabels) {
    Diag.frame(System.currentTimeMillis(), DashFps.ms(DashFps.thermal))
    val r = Dash.fit(size.width, size.height, Dash.ratio(shape))
    val ox = r[0]; val oy = r[1]; val w = r[2]; val h = r[3]
    // save and restore wrap the translate, so the offset only moves the HUD drawing and not what
    // is drawn on the canvas after it.
    drawIntoCanvas { it.nativeCanvas.save(); it.nativeCanvas.translate(ox, oy)
        HudRender.draw(it.nativeCanvas, w, h, items, frame, null, labels, emptyList())
        it.nativeCanvas.restore() }
}

/**
 * Clears the flag that shows the perf dialog, then writes a log line.
 */
internal fun closePerfDialog(perf: MutableState<Boolean>) {
    perf.value = false
    RunLog.i("perf", "Chrono perf fermé")
}

internal fun openPerfDialog(perf: MutableState<Boolean>) {
    perf.value = true
}

internal fun GraphicsLayerScope.applyPerfAlpha(perfAlpha: State<Float>) {
    alpha = perfAlpha.value
}

@Composable
fun DashboardCard() {
    // Tile editor state (null = closed): Pair(capId, setId).
    val editDelegate = remember { mutableStateOf<Pair<String, String>?>(null) }
    // Free editor state (null = closed): Triple(p, setId, items).
    val freeDelegate = remember { mutableStateOf<Triple<String, String, List<HudItem>>?>(null) }
    // Naming dialog state (null = closed): Pair(p, setId).
    val namingDelegate = remember { mutableStateOf<Pair<String, String?>?>(null) }
    PCard {
        dashboardCardBody(editDelegate, namingDelegate)
    }

    if (editDelegate.value != null) {
        val (capId, setId) = editDelegate.value!!
        // Latest session, or a placeholder when none exists.
        val session = Repo.data.sessions.maxByOrNull { it.startedAt }
            ?: TrackSession("dash", "")
        // The ratio and the layout both come from the same capId and setId that opened the editor.
        val ratio = Dash.ratio(capId)
        val items: List<HudItem> = Dash.layout(capId, setId)
        TileEditorDialog(
            session = session,
            cap = "dash|$setId",
            capActive = capId,
            ratio = ratio,
            items = items,
            onSave = { saveTiles(capId, setId, editDelegate, it) },
            onDismiss = { cancelTiles(editDelegate) },
            onFree = { switchToFree(capId, setId, freeDelegate, editDelegate, it) }
        )
    }

    // Copying the state into a local val lets the null check smart-cast it before the Triple is
    // destructured.
    run {
        val fr = freeDelegate.value
        if (fr != null) {
            val (fp, fsetId, fitems) = fr
            val session = Repo.data.sessions.maxByOrNull { it.startedAt }
                ?: TrackSession("dash", "")
            HudEditorDialog(
                session,
                null,
                fitems,
                { saveFree(fp, fsetId, freeDelegate, it) },
                { cancelFree(freeDelegate) },
                canvas0 = Dash.ratio(fp)
            )
        }
    }

    // The same local copy is used here, so the null check covers the destructuring.
    val nd = namingDelegate.value
    if (nd != null) {
        val (p, id) = nd
        // Keyed on p and id, so the field resets when the dialog opens for another set. It starts
        // from the existing set's name when id matches a set, and is blank otherwise.
        val nameDelegate = remember(p, id) { mutableStateOf(
            (if (id != null) Dash.sets(p).firstOrNull { it.id == id }?.name else null) ?: ""
        ) }
        NamingDialog(p, id, nameDelegate, namingDelegate)
    }
}

/*
 * Dashboard settings screen helpers: each small setter writes a Compose MutableState for the UI
 * and the matching global setting in Dash, Diag or HudAccent, so both change together. The edit,
 * free and naming holders act as open/closed flags. A non-null pair or triple opens the tile
 * editor, the free-placement editor or the naming dialog for an orientation key and set id, and
 * writing null closes it. The tile editor can hand its unsaved items to the free editor. Saves go
 * through Dash.save, and then the holder is cleared.
 */
// Bascule « fantôme » : l'état local et le réglage du dashboard suivent ensemble.
private fun setGhost(ghost: MutableState<Boolean>, on: Boolean) {
    ghost.value = on
    Dash.ghostOn = on
}

// Pastilles de couleur des modules : la couleur choisie a un bord épais, les autres un bord fin.
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.AccentChoices(acc: MutableState<String>) {
    // Each entry pairs a key with a color value given to Color(). The key is compared with
    // acc.value to pick the thick or thin border.
    for ((k, c) in HudAccent.CHOICES) {
        Box(
            Modifier
                .size(40.dp)
                .clip(CircleShape)
                .background(Color(c))
                .border(
                    if (k == acc.value) 3.dp else 1.dp,
                    if (k == acc.value) MaterialTheme.colorScheme.onSurface else Color(0x55000000),
                    CircleShape
                )
                .clickable {
                    // The local state moves the selection ring on recomposition. HudAccent.key
                    // stores the choice.
                    acc.value = k
                    HudAccent.key = k
                    RunLog.i("dash", "Couleur des modules : $k")
                }
        )
    }
}

/**
 * Same pairing as setGhost: the local state drives the UI, and Diag.mode holds the setting.
 */
private fun setDiagMode(dm: MutableState<String>, mode: String) {
    dm.value = mode
    Diag.mode = mode
}

/**
 * A non-null value opens the tile editor for this orientation key and set id. saveTiles,
 * cancelTiles and switchToFree close it.
 */
internal fun editSet(p: String, st: Dash.Set, edit: MutableState<Pair<String, String>?>) {
    edit.value = p to st.id
}

internal fun makeDefault(p: String, st: Dash.Set) {
    Dash.setDefault(p, st.id)
}

/**
 * A non-null id in the pair means rename when NamingDialog confirms.
 */
internal fun renameSet(p: String, st: Dash.Set, naming: MutableState<Pair<String, String?>?>) {
    naming.value = p to st.id
}

internal fun removeSet(p: String, st: Dash.Set) {
    Dash.remove(p, st.id)
}

// Un identifiant nul signifie : nouveau dashboard à nommer.
internal fun newSet(p: String, naming: MutableState<Pair<String, String?>?>) {
    naming.value = p to null
}

internal fun openFromMenu() {
    // fromMenu is set before open, so it is already true when open becomes true.
    Dash.fromMenu = true
    Dash.open.value = true
}

private fun saveTiles(p: String, id: String, edit: MutableState<Pair<String, String>?>, items: List<HudItem>) {
    Dash.save(p, items, id)
    // Orientation key "p" logs portrait and "s" logs carré. Any other key, for example "l", logs
    // paysage.
    RunLog.i(
        "dash",
        "Dashboard " + (if (p == "p") "portrait" else if (p == "s") "carré" else "paysage") + " enregistré (tuiles)"
    )
    edit.value = null
}

private fun cancelTiles(edit: MutableState<Pair<String, String>?>) {
    edit.value = null
}

// Passe de l'éditeur en tuiles au placement libre avec les tuiles en cours.
private fun switchToFree(
    p: String,
    id: String,
    free: MutableState<Triple<String, String, List<HudItem>>?>,
    edit: MutableState<Pair<String, String>?>,
    items: List<HudItem>
) {
    // free is filled before edit is cleared, and it carries the current items. The free editor
    // therefore starts from the unsaved tile layout, and nothing is saved here.
    free.value = Triple(p, id, items)
    edit.value = null
}

private fun saveFree(p: String, id: String, free: MutableState<Triple<String, String, List<HudItem>>?>, items: List<HudItem>) {
    // Saving then clearing free closes the editor. cancelFree clears it without calling Dash.save.
    Dash.save(p, items, id)
    RunLog.i("dash", "Dashboard enregistré (placement libre)")
    free.value = null
}

private fun cancelFree(free: MutableState<Triple<String, String, List<HudItem>>?>) {
    free.value = null
}

// Dialogue de nommage : création si l'identifiant est nul, renommage sinon. Nom limité à 30 caractères.
@Composable
private fun NamingDialog(
    p: String,
    id: String?,
    name: MutableState<String>,
    naming: MutableState<Pair<String, String?>?>
) {
    AlertDialog(
        onDismissRequest = { naming.value = null },
        confirmButton = {
            TextButton(onClick = {
                val n = name.value.trim()
                if (id == null) {
                    Dash.add(p, n)
                } else {
                    Dash.rename(p, id, n)
                }
                naming.value = null
            }) { Text(stringResource(android.R.string.ok)) }
        },
        dismissButton = {
            TextButton(onClick = { naming.value = null }) { Text(stringResource(android.R.string.cancel)) }
        },
        title = { Text(stringResource(if (id == null) R.string.dashb_new else R.string.dashb_rename)) },
        text = {
            OutlinedTextField(
                value = name.value,
                onValueChange = { name.value = it.take(30) },
                label = { Text("Nom") },
                singleLine = true
            )
        }
    )
}
