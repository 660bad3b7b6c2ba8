/*
 * Lets the user arrange the HUD modules over a still frame of the video, then returns the finished
 * module list. HudEditorDialog creates every piece of editor state with remember and starts
 * background loads for the backdrop frame, the matched session and the PiP picture. It passes that
 * state to HudEditorDialogContent, which lays out the title bar, the preview canvas and the
 * settings list. The canvas draws through drawHud and handles drags through
 * HudEditorPointerHandler. Most edits to the module list go through commitItems, which pushes the
 * previous list onto the undo stack and copies the stack depth into undoN. Guide mode, label size
 * and marker timing are written straight into HudGuide and MarkHud as they change, so Cancel does
 * not reset them.
 */
package com.example.pitbox

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Paint
import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Full-screen dialog for editing the HUD layout over a frame of the video.
@Composable
fun HudEditorDialog(
    s: TrackSession,
    video: Uri?,
    start: List<HudItem>,
    onDone: (List<HudItem>) -> Unit,
    onDismiss: () -> Unit,
    pip: Uri? = null,
    canvas0: Float = 16f / 9f,
    dark: Boolean = false,
) {
    // Used for resource strings, frame loading and HudLabels; the labels capture this context
    // once, at first composition.
    val ctx = LocalContext.current
    // Frame aspect of the video, once it is known.
    val vidRatio = remember { mutableStateOf<Float?>(null) }
    // Canvas aspect: the video's when we have it, else canvas0.
    val canvas = vidRatio.value ?: canvas0
    // Working layout.
    val items = remember { mutableStateOf(HudLayout.normalize(start)) }
    // The selection is kept as a module id rather than an index, so it still finds the module
    // after undo replaces the list or toTop reorders it.
    val sel: MutableState<String?> = remember { mutableStateOf(null) }
    val haptic = LocalHapticFeedback.current
    // Resolved here because drawHud runs in a DrawScope, where the composable stringResource
    // cannot be called.
    val hiddenLabel = stringResource(R.string.hud_hidden_tag)
    // Backdrop frame and the session matched to the video.
    val bg = remember { mutableStateOf<Bitmap?>(null) }
    // Filled by loadVideoHud; it feeds the sample frame, receives the typed names in drawHud, and
    // is passed to the renderer.
    val hs = remember { mutableStateOf<HudSession?>(null) }
    // Named layouts: the name being typed, the one loaded into `items` and the saved list.
    val name = remember { mutableStateOf("") }
    // Name of the saved layout now loaded, or null after a preset, a delete or a fresh start; it
    // decides whether Save overwrites or opens the Save as dialog.
    val current = remember { mutableStateOf<String?>(null) }
    // True while the Save as name dialog is shown.
    val saveAs = remember { mutableStateOf(false) }
    // Holds the old name while the rename dialog is open, null otherwise.
    val renaming = remember { mutableStateOf<String?>(null) }
    // Name-to-JSON map of saved layouts; it is re-read from HudEdit after every save, rename and
    // delete so the list below stays in step with storage.
    val saved = remember { mutableStateOf(HudEdit.saved()) }
    // Undo stack; `undoN` mirrors its depth as Compose state.
    val undo = remember { HudEdit.Undo<List<HudItem>>() }
    // Written after every push, pop and clear (commitItems, undoHudEdit, onMarkEnd), so it always
    // equals undo.size after those calls.
    val undoN = remember { mutableStateOf(0) }
    // Stays null until the name fields report a pair; only a non-null pair overrides the session
    // names in drawHud and is stored by Done.
    val names = remember { mutableStateOf<Pair<String, String>?>(null) }
    // True while the delete confirmation is requested.
    val askDelete = remember { mutableStateOf(false) }
    // Starts empty, and while it is empty a hint is shown under the category chips.
    val cats = remember { mutableStateOf(emptySet<String>()) }
    // Small labels by default on wide screens, unless a choice was saved.
    val wideScreen = LocalConfiguration.current.screenWidthDp >= 600
    // A null HudGuide.small means no saved choice. For example, a 720 dp wide screen starts with
    // small labels and a 411 dp one with big labels.
    val small = remember { mutableStateOf(HudGuide.small ?: wideScreen) }
    // Guide mode and cell count start from the values last stored in HudGuide.
    val guide = remember { mutableStateOf(HudGuide.mode) }
    val cells = remember { mutableStateOf(HudGuide.cells) }
    // Guide offsets are canvas fractions and start at the centre; onGuideX and onGuideY only set
    // these states, so the offsets are not stored in HudGuide.
    val gx = remember { mutableStateOf(0.5f) }
    val gy = remember { mutableStateOf(0.5f) }
    // Recomputed on every recomposition. The first list holds fractions of the width, drawn as
    // vertical lines, and the second holds fractions of the height, drawn as horizontal lines.
    val lines = HudGuide.lines(guide.value, cells.value, gx.value, gy.value, canvas)
    // The gesture coroutine restarts only when the canvas pixel size changes, so it reads the
    // current lines through this holder instead of a captured value.
    val linesNow = rememberUpdatedState(lines)
    val labels = remember { HudLabels.of(ctx) }
    // Decoded PiP picture or null; drawHud draws a translucent placeholder while it is null.
    val pipBg = remember { mutableStateOf<Bitmap?>(null) }
    // Chooses whether a PiP drag crops the picture or moves it inside its box.
    val crop = remember { mutableStateOf(false) }
    // Keyed on pip, so a new Uri reloads the picture; decoding runs on the IO dispatcher and only
    // the result is written back to state.
    LaunchedEffect(pip) { pipBg.value = withContext(Dispatchers.IO) { loadPipFrame(pip, ctx) } }
    // Restarts when the video or the session id changes; loadVideoHud fills vidRatio, bg and hs
    // from the IO dispatcher.
    LaunchedEffect(video, s.id) {
        withContext(Dispatchers.IO) { loadVideoHud(video, ctx, vidRatio, bg, s, hs) }
    }
    // Sample frame from the middle of the reference lap (else of the session),
    // or a fixed demo frame when there is no session.
    val frame = remember(hs.value) {
        // Recomputed only when hs changes. With a reference lap starting at index 120 and holding
        // 60 samples, the time at index 150 is used; coerceIn keeps the index within 0 until the
        // sample count. The trailing also block runs on every recomposition and writes bestSoFar
        // onto the same remembered frame.
        hs.value?.let { h ->
            h.ref?.let { ref ->
                HudData.frame(h, h.t.t[(ref.first + ref.size / 2).coerceIn(0, h.t.size - 1)])
            } ?: HudData.frame(h, h.t.t[h.t.size / 2])
        } ?: HudFrame(
            142, 3, 62_345L, -0.8f, 1.1f, 0, -0.21f,
            listOf(28.12f to 3, 31.4f to 2, null to 0),
            6200f, 80f, 92f, null, 0.32f, 4, 2_400L, 63_120L, 104f,
        ).also { it.intake = 38f }
    }.also { it.bestSoFar = hs.value?.best ?: 61_234L }
    // False while the marker's start positions are edited; when true, items hold end positions,
    // and hudEditorFin swaps them back.
    val mkEnd = remember { mutableStateOf(false) }
    // Increments HudAccent.rev when the dialog leaves composition, so everything reading that
    // counter recomposes after the editor closes.
    DisposableEffect(Unit) { onDispose { HudAccent.rev.value += 1 } }
    // The modules draw their preview look while the editor is open (see HudEditorDisposeResult).
    DisposableEffect(Unit) {
        Modern.setPreview(true)
        HudEditorDisposeResult()
    }
    // Touches on the content column are counted here, and autoHideAlpha derives the palette
    // button's alpha from that count.
    val palTouch = remember { TouchCount() }
    val palAlpha = autoHideAlpha(palTouch)
    // Read so the dialog recomposes when the accent changes.
    HudAccent.rev.intValue
    // The platform default width is turned off so the dialog can span the screen, and system
    // windows do not fit the decor, so the dialog draws under the bars; the content then applies
    // safeDrawingPadding.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        // State holders are passed down as MutableState so the content and the helpers below write
        // them directly, without callbacks.
        HudEditorDialogContent(
            palTouch, palAlpha, onDismiss, s, onDone, names, mkEnd, items, canvas, dark,
            undo, haptic, linesNow, small, sel, undoN, crop, pipBg, lines, frame,
            labels, ctx, hiddenLabel, bg, guide, hs, cats, pip, cells,
            gx, gy, current, saved, renaming, name, saveAs, askDelete,
        )
    }
}

/**
 * Content of the HUD layout editor: title bar, live preview, per-item settings and saved layouts.
 */
@OptIn(ExperimentalLayoutApi::class, ExperimentalFoundationApi::class, ExperimentalMaterial3Api::class)
@Composable
private fun HudEditorDialogContent(
    palTouch: TouchCount,
    palAlpha: Float,
    onDismiss: () -> Unit,
    session: TrackSession,
    onDone: (List<HudItem>) -> Unit,
    names: MutableState<Pair<String, String>?>,
    mkEnd: MutableState<Boolean>,
    items: MutableState<List<HudItem>>,
    canvas: Float,
    dark: Boolean,
    undo: HudEdit.Undo<List<HudItem>>,
    haptic: HapticFeedback,
    linesNow: State<Pair<List<Float>, List<Float>>>,
    small: MutableState<Boolean>,
    sel: MutableState<String?>,
    undoN: MutableState<Int>,
    crop: MutableState<Boolean>,
    pipBg: MutableState<Bitmap?>,
    lines: Pair<List<Float>, List<Float>>,
    frame: HudFrame,
    labels: HudLabels,
    ctx: Context,
    hiddenLabel: String,
    bg: MutableState<Bitmap?>,
    guide: MutableState<String>,
    hs: MutableState<HudSession?>,
    cats: MutableState<Set<String>>,
    pip: Uri?,
    cells: MutableState<Int>,
    gx: MutableState<Float>,
    gy: MutableState<Float>,
    current: MutableState<String?>,
    saved: MutableState<Map<String, String>>,
    renaming: MutableState<String?>,
    name: MutableState<String>,
    saveAs: MutableState<Boolean>,
    askDelete: MutableState<Boolean>
) {
    // countTouches comes before the padding, so touches anywhere in the dialog, including the
    // padded margin, are counted for the palette fade.
    Column(
        Modifier
            .fillMaxSize()
            .countTouches(palTouch)
            .safeDrawingPadding()
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Title bar: the title takes the width left over by the palette button, Cancel and Done.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                stringResource(R.string.hud_edit_title),
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleLarge,
                modifier = Modifier.weight(1f)
            )
            // The palette button is drawn with the auto-hide alpha computed in HudEditorDialog.
            AccentPaletteButton(Modifier.padding(end = 8.dp), palAlpha)
            // Cancel only dismisses: the working list is dropped, but guide, marker and
            // saved-layout changes are already stored.
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) }
            // Done stores the typed names and hands back the list with marker positions restored
            // to their start values.
            TextButton(onClick = {
                hudEditorDone(onDone, names, session, mkEnd, items)
            }) { Text(stringResource(R.string.done)) }
        }
        // Usage hint shown above the preview canvas.
        HintText(stringResource(R.string.hud_edit_hint))
        // live canvas
        BoxWithConstraints(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            // The canvas takes the gestures (HudEditorPointerHandler: one undo step per gesture)
            // and draws the HUD (drawHud).
            HudEditorCanvas(
                canvas, dark, undo, haptic, linesNow, small, items, sel, undoN, crop, pipBg, lines,
                session, frame, labels, ctx, hiddenLabel, bg, guide, names, hs
            )
        }
        // The undo and label-size buttons share the row equally through their weights.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // undoN mirrors the depth of the undo history and keeps the button disabled when it is
            // empty.
            PSecondaryButton(
                text = androidx.compose.ui.res.stringResource(R.string.hudu_undo),
                onClick = { undo.undoHudEdit(items, undoN) },
                modifier = Modifier.weight(1f),
                enabled = undoN.value > 0
            )
            // The label names the other state: while labels are small the button offers big ones,
            // and the reverse.
            PSecondaryButton(
                text = androidx.compose.ui.res.stringResource(if (small.value) R.string.hudz_big else R.string.hudz_small),
                onClick = { HudGuide.toggleSmallGuide(small) },
                modifier = Modifier.weight(1f)
            )
        }
        // This column takes the height left below the canvas and scrolls on its own, so the title
        // bar and the canvas stay in view.
        Column(
            Modifier
                .weight(1f)
                .verticalScroll(androidx.compose.foundation.rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Category chips wrap onto as many lines as needed.
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Each chip toggles its category in cats, so several, one or none may be selected.
                HudCategoryChips(cats)
            }
            // With no category picked, a hint asks for one.
            if (cats.value.isEmpty()) HintText(stringResource(R.string.hudc_hint))
            // Keyed on HudFav.tick, so the hidden set is read again whenever that tick changes.
            val hidden = remember(HudFav.tick.value) { HudFav.hidden }
            // Module chips for the categories picked above.
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // One chip per module of the chosen categories (no pip chip without a picture).
                HudItemChips(items, pip, cats, undo, haptic, sel, undoN, hidden)
            }
            // Guide mode choice: off, a square grid, or two movable guide lines.
            ChoiceRow(
                options = listOf(
                    "off" to stringResource(R.string.hud_g_off),
                    "grid" to stringResource(R.string.hud_g_grid),
                    "guides" to stringResource(R.string.hud_g_guides)
                ),
                selected = guide.value,
                onChange = { onGuideMode(guide, it) }
            )
            // Only the controls for the active guide mode are shown.
            when (guide.value) {
                "grid" -> {
                    // The label shows the current number of cells.
                    Text(stringResource(R.string.hud_g_cells, cells.value), fontWeight = FontWeight.SemiBold)
                    // The range runs from 4 to 48 with 43 steps, so the slider has 45 stops, one
                    // per whole number; rounding in onValueChange keeps the stored count whole.
                    Slider(
                        value = cells.value.toFloat(),
                        onValueChange = { onGuideCells(cells, it.roundToInt().toFloat()) },
                        valueRange = 4f..48f,
                        steps = 43
                    )
                }
                "guides" -> {
                    // Vertical guide position as a fraction of the canvas width, using the
                    // slider's default 0 to 1 range.
                    Text(stringResource(R.string.hud_g_vert), fontWeight = FontWeight.SemiBold)
                    // Updates only the local offset, which feeds the lines computed in
                    // HudEditorDialog.
                    Slider(value = gx.value, onValueChange = { onGuideX(gx, it) })
                    // Horizontal guide position as a fraction of the canvas height.
                    Text(stringResource(R.string.hud_g_horiz), fontWeight = FontWeight.SemiBold)
                    // Updates only the local offset, the same way as the vertical guide.
                    Slider(value = gy.value, onValueChange = { onGuideY(gy, it) })
                }
            }
            // The guide hint is shown for both the grid and the guide lines.
            if (guide.value != "off") HintText(stringResource(R.string.hud_g_hint))
            // Looked up again on every recomposition, so the controls below always show the
            // module's current values; this is null when nothing is selected or the id is missing
            // from the list.
            val sel0 = items.value.firstOrNull { it.id == sel.value }
            if (sel0 == null) {
                // With nothing selected, a hint replaces all module controls.
                HintText(stringResource(R.string.hud_none_selected))
            } else {
                // Shown switch for the selected module; each flip becomes its own undo step.
                SwitchRow(
                    stringResource(R.string.hud_shown),
                    sel0.on,
                    { b ->
                        // Only the item with the selected id is switched. All other items keep
                        // their state.
                        onModuleOn(sel0, items, undo, undoN, b)
                    }
                )
                // The heart-rate warning appears only while the hr module is switched on.
                if (sel0.id == "hr" && sel0.on) GommeMsg(stringResource(R.string.hud_hr_warn), Mood.CALM)
                // Top-bar part chips appear only for the topbar module.
                if (sel0.id == "topbar") {
                    // Heading for the top-bar part chips.
                    Text(stringResource(R.string.hud_tb_parts), fontWeight = FontWeight.SemiBold)
                    // Each chip switches one part of the bar on or off.
                    val parts = HudLayout.parts(sel0)
                    // Part chips wrap onto as many lines as needed.
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // `parts` is read from the current item, so each chip shows whether its
                        // part is on right now.
                        PartChips(parts, undo, items, undoN)
                    }
                }
                // Heading for the size slider.
                Text(stringResource(R.string.hud_size), fontWeight = FontWeight.SemiBold)
                // Module size from 0.05 to 0.9; a drag on one module groups under one undo key.
                Slider(
                    value = sel0.size, valueRange = 0.05f..0.9f,
                    onValueChange = { onModuleSize(sel0, items, canvas, undo, undoN, it) }
                )
                // Marker controls appear only for the mkcount module.
                if (sel0.id == "mkcount") {
                    // false edits the start positions and true the end positions; switching swaps
                    // every module and clears the undo history.
                    ChoiceRow(
                        listOf(
                            false to stringResource(R.string.mk_start_pos),
                            true to stringResource(R.string.mk_end_pos)
                        ),
                        selected = mkEnd.value,
                        onChange = { onMarkEnd(undo, mkEnd, items, undoN, it) }
                    )
                    // Read from MarkHud when these controls enter composition; onMarkDur then
                    // writes both this state and MarkHud.
                    val dur = remember { mutableStateOf(MarkHud.dur) }
                    // The label shows the chosen duration in seconds.
                    Text(stringResource(R.string.mk_dur, dur.value), fontWeight = FontWeight.SemiBold)
                    // Seven choices, from 2 to 8 seconds.
                    ChoiceRow(
                        options = (2..8).map { it to "$it s" },
                        selected = dur.value,
                        onChange = { onMarkDur(dur, it) }
                    )
                    // Keyed on dur, so after onMarkDur caps MarkHud.travelMs the state is rebuilt
                    // from the capped value. For example, with a travel of 6.5 s, choosing 4 s
                    // stores 4000 ms and the label shows 4.0.
                    val travel = remember(dur.value) { mutableStateOf(MarkHud.travelMs / 1000f) }
                    // Formatted with one decimal in the default locale.
                    Text(
                        stringResource(R.string.mk_travel, "%.1f".format(travel.value)),
                        fontWeight = FontWeight.SemiBold
                    )
                    // The upper bound follows the chosen duration, so the slider cannot go past
                    // the cap that onMarkDur applies.
                    Slider(
                        value = travel.value,
                        onValueChange = { onMarkTravel(travel, it) },
                        valueRange = 0.5f..dur.value.toFloat()
                    )
                    // Usage hint for the marker counter.
                    HintText(stringResource(R.string.mk_count_hint))
                }
                // The mkname module has no own controls, only this hint.
                if (sel0.id == "mkname") HintText(stringResource(R.string.mk_name_hint))
                // Width controls appear only for the topbar module.
                if (sel0.id == "topbar") {
                    // Heading for the width slider.
                    Text(
                        stringResource(R.string.hud_tb_width),
                        fontWeight = FontWeight.SemiBold
                    )
                    // Top-bar width from 0.15 to 0.96; all drags share the fixed key "tbw".
                    Slider(
                        value = sel0.size, valueRange = 0.15f..0.96f,
                        onValueChange = { onTopbarWidth(items, canvas, undo, undoN, it) }
                    )
                }
                // The PiP gets shape and crop controls instead of colour, font and background.
                if (sel0.id == "pip") {
                    // Shape: free ratio slider + presets.
                    val a = HudLayout.aspectOf(sel0)
                    // Heading for the PiP shape controls.
                    Text(stringResource(R.string.hud_pip_shape), fontWeight = FontWeight.SemiBold)
                    // Preset ratios as width over height; 16:9 is about 1.778 and 9:16 is 0.5625.
                    val presets = listOf(
                        16f / 9f to "16:9", 4f / 3f to "4:3", 1f to "1:1",
                        3f / 4f to "3:4", 9f / 16f to "9:16"
                    )
                    // A preset is highlighted when the PiP ratio is within 0.01 of it, so 1.78
                    // matches 16:9. With no match, -1 is passed, which equals no option, and no
                    // chip is highlighted.
                    ChoiceRow(
                        options = presets,
                        selected = presets.firstOrNull { kotlin.math.abs(it.first - a) < 0.01f }?.first ?: -1f,
                        onChange = { setPipRatio(items, undo, undoN, it) }
                    )
                    // Free ratio from 0.5 to 2.4; a drag shares the undo key "pr".
                    Slider(
                        value = a, valueRange = 0.5f..2.4f,
                        onValueChange = { setPipWidth(items, undo, undoN, it) }
                    )
                    // Crop or move the picture inside the box.
                    ChoiceRow(
                        options = listOf(
                            false to stringResource(R.string.hud_pip_move),
                            true to stringResource(R.string.hud_pip_crop)
                        ),
                        selected = crop.value,
                        onChange = { cropChanged(crop, it) }
                    )
                    // The hint follows the crop choice.
                    HintText(stringResource(if (crop.value) R.string.hud_pip_crop_hint else R.string.hud_pip_move_hint))
                    // A ratio of 0 gives the PiP back its default shape.
                    TextButton(onClick = { setPipRatio(items, undo, undoN, 0f) }) {
                        // Reset button label for the PiP shape.
                        Text(stringResource(R.string.hudu_reset_aspect))
                    }
                } else {
                    // Heading for the colour choices.
                    Text(stringResource(R.string.hud_color), fontWeight = FontWeight.SemiBold)
                    // One round swatch per colour in HudEdit.COLORS.
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Each colour gets one swatch.
                        for (c in HudEdit.COLORS) {
                            // The swatch matching the module's colour gets the thicker border in
                            // the theme's primary colour.
                            val checked = sel0.color == c
                            // A 32 dp circle filled with the swatch colour.
                            Box(
                                Modifier
                                    .size(32.dp)
                                    .clip(CircleShape)
                                    .background(Color(c))
                                    .border(
                                        if (checked) 3.dp else 1.dp,
                                        if (checked) MaterialTheme.colorScheme.primary else Color.Gray,
                                        CircleShape
                                    )
                                    .clickable {
                                        // The key includes System.nanoTime(), so each tap is its
                                        // own undo step.
                                        commitItems(undo, items, undoN,
                                            HudEdit.update(items.value, sel0.id) { it.copy(color = c) }, "col" + System.nanoTime())
                                    }
                            )
                        }
                    }
                    // Heading for the font choices.
                    Text(stringResource(R.string.hud_font), fontWeight = FontWeight.SemiBold)
                    // Any font id other than condensed, mono or serif is labelled as sans.
                    ChoiceRow(
                        options = HudLayout.FONTS.map { f ->
                            val l = when (f) {
                                "condensed" -> stringResource(R.string.hud_f_condensed)
                                "mono" -> stringResource(R.string.hud_f_mono)
                                "serif" -> stringResource(R.string.hud_f_serif)
                                else -> stringResource(R.string.hud_f_sans)
                            }
                            // The pair is the font id and its label.
                            f to l
                        },
                        selected = sel0.font,
                        onChange = { f ->
                            commitItems(undo, items, undoN,
                                HudEdit.update(items.value, sel0.id) { it.copy(font = f) }, "font" + System.nanoTime())
                        }
                    )
                    // Heading for the background opacity slider.
                    Text(stringResource(R.string.hud_bg), fontWeight = FontWeight.SemiBold)
                    // The module stores background opacity from 0 to 255, and the slider works
                    // from 0 to 1; toInt truncates, so 0.5 gives 127.
                    Slider(
                        value = sel0.bg / 255f,
                        onValueChange = { v ->
                            // One undo step for a whole drag of this module's background.
                            commitItems(undo, items, undoN,
                                HudEdit.update(items.value, sel0.id) { it.copy(bg = (v * 255).toInt()) }, "bg" + sel0.id)
                        }
                    )
                }
            }
            // Divider before the name fields.
            HorizontalDivider()
            // The driver and car names typed here are stored when the editor is done.
            HudNamesFields(session, { drv, car -> addNamePair(names, drv, car) })
            // Divider before the saved layouts.
            HorizontalDivider()
            // Layout presets ----------------------------------------------------------
            // Saved layouts: a tap loads one, a long press renames it.
            Text(androidx.compose.ui.res.stringResource(R.string.hudm_title), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            // The simple preset replaces the list as one undo step and clears the loaded layout
            // name.
            PSecondaryButton(
                text = stringResource(R.string.hudm_simple),
                onClick = { resetToSimple(undo, items, undoN, current) }
            )
            // The complete preset works the same way as the simple one.
            PSecondaryButton(
                text = androidx.compose.ui.res.stringResource(R.string.hudm_complete),
                onClick = { resetToComplete(undo, items, undoN, current) }
            )
            // One entry per saved layout, in the order the map from HudEdit.saved() iterates.
            for ((key, data) in saved.value) {
                // True for the layout loaded now, which gets the thicker primary border and a
                // check mark.
                val s = key == current.value
                // The entry box and its rename hint are stacked in one column.
                Column(Modifier.fillMaxWidth()) {
                    // Rounded, bordered entry that takes both a tap and a long press.
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(12.dp))
                            .border(
                                if (s) 2.dp else 1.dp,
                                if (s) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline,
                                RoundedCornerShape(12.dp)
                            )
                            .combinedClickable(
                                onLongClick = { renaming.value = key },
                                onClick = { openModel(data, key, undo, items, undoN, current) }
                            )
                            .padding(horizontal = 14.dp, vertical = 10.dp)
                    ) {
                        // A long name is cut to one line with an ellipsis.
                        Text(
                            (if (key == current.value) "✓ " else "") + key,
                            fontWeight = if (key == current.value) FontWeight.SemiBold else FontWeight.Normal,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                    // Small hint under every entry saying that a long press renames it.
                    Text(
                        androidx.compose.ui.res.stringResource(R.string.hud_long_rename),
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
            // Save, Save as and, when a layout is loaded, Delete.
            ButtonRow {
                // Save overwrites the loaded layout, or asks for a name when none is loaded.
                PButton(
                    text = androidx.compose.ui.res.stringResource(R.string.hudm_save),
                    onClick = {
                        val key = current.value
                        if (key == null) {
                            // Without a loaded layout, Save acts as Save as with an empty name.
                            name.value = ""
                            // Opens the name dialog.
                            saveAs.value = true
                        } else {
                            // Overwrites the layout under its current name and refreshes the list.
                            saveCurrent(current, mkEnd, items, saved)
                        }
                    }
                )
                // Prefilled with the current name, which is in `taken`, so the dialog's OK stays
                // disabled until the name is changed.
                PSecondaryButton(
                    text = androidx.compose.ui.res.stringResource(R.string.hudm_save_as),
                    onClick = {
                        name.value = current.value ?: ""
                        saveAs.value = true
                    }
                )
                // delete asks first
                if (current.value != null) {
                    // Only asks for confirmation; deleteModel runs from the dialog.
                    PSecondaryButton(
                        text = androidx.compose.ui.res.stringResource(R.string.delete),
                        onClick = { askDelete.value = true }
                    )
                }
            }
            // The hint names the loaded layout, or explains that the layout is not saved yet.
            HintText(
                current.value?.let { androidx.compose.ui.res.stringResource(R.string.hudm_hint, it) }
                    ?: androidx.compose.ui.res.stringResource(R.string.hudm_hint_new)
            )
            // The confirmation needs both the flag and a loaded layout name.
            if (askDelete.value) {
                // The name is captured at composition, so confirming deletes the layout that was
                // loaded when the dialog opened.
                current.value?.let { del ->
                    AlertDialog(onDismissRequest = { askDelete.value = false },
                        confirmButton = { TextButton(onClick = {
                            deleteModel(del, saved, current, askDelete)
                        }) { Text(androidx.compose.ui.res.stringResource(R.string.delete)) } },
                        dismissButton = { TextButton({ askDelete.value = false }) { Text(androidx.compose.ui.res.stringResource(R.string.cancel)) } },
                        title = { Text(androidx.compose.ui.res.stringResource(R.string.delete)) },
                        text = { Text(androidx.compose.ui.res.stringResource(R.string.hudm_delete_ask, del)) })
                }
            }
            // "Save as": stores the current layout under the new name.
            if (saveAs.value) {
                // Every saved name counts as taken, so Save as cannot overwrite another layout.
                NameDialog(
                    title = androidx.compose.ui.res.stringResource(R.string.hudm_save_as),
                    start = name.value,
                    taken = saved.value.keys,
                    onCancel = { saveAs.value = false },
                    onOk = { new -> saveNewLayout(mkEnd, items, saved, current, saveAs, new) }
                )
            }
            // The old name is removed from `taken`, so keeping it unchanged is accepted and
            // renameLayout then does nothing.
            renaming.value?.let { old ->
                NameDialog(
                    title = androidx.compose.ui.res.stringResource(R.string.hud_rename),
                    start = old,
                    taken = saved.value.keys - old,
                    onCancel = { renaming.value = null },
                    onOk = { new -> renameLayout(old, saved, current, renaming, new) }
                )
            }
            // Bottom spacer, so the last controls can scroll clear of the edge.
            Box(Modifier.height(24.dp))
        }
    }
}

// ---------- helpers ----------

fun DrawScope.drawHud(
  lines: Pair<List<Float>,List<Float>>,
  bgDelegate: MutableState<Bitmap?>,
  guideDelegate: MutableState<String>,
  itemsDelegate: MutableState<List<HudItem>>,
  pipBgDelegate: MutableState<Bitmap?>,
  namesDelegate: MutableState<Pair<String, String>?>,
  hsDelegate: MutableState<HudSession?>,
  trackSession: TrackSession,
  frame: HudFrame,
  labels: HudLabels,
  ctx: Context,
  selDelegate: MutableState<String?>,
  hiddenLabel: String
) {
  // Drawn first, stretched to the canvas's pixel size; the canvas already follows the video's
  // aspect once it is known.
  val bgBitmap = getBackground(bgDelegate)
  // Without a backdrop, the box's plain background colour shows through.
  if (bgBitmap != null) {
    // The bitmap is stretched to fill the canvas.
    drawImage(
      image = bgBitmap.asImageBitmap(),
      dstSize = IntSize(size.width.toInt(), size.height.toInt())
    )
  }
  // `wide` holds x fractions and `tall` holds y fractions.
  val (wide, tall) = lines
  // Each x fraction becomes a full-height translucent line, 3 px wide in guides mode and 1.5 px in
  // grid mode.
  wide.forEach { f -> drawLine(Color(0x8800E5FF),
    Offset(size.width*f,0f), Offset(size.width*f,size.height), if (getGuide(guideDelegate) == "guides") 3f else 1.5f) }
  // Each y fraction becomes a full-width line with the same widths.
  tall.forEach { f -> drawLine(Color(0x8800E5FF),
    Offset(0f,size.height*f), Offset(size.width,size.height*f), if (getGuide(guideDelegate) == "guides") 3f else 1.5f) }

  // PIP media drawn into its box, or a translucent placeholder when there is none.
  val pipBox = getItems(itemsDelegate).find { it.id=="pip" && it.on }
  // The PiP area is drawn only for a switched-on pip module, before the HUD panels so they sit
  // above it.
  if (pipBox != null) {
    // Box of the module in canvas pixels, the same box as the selection outline below.
    val r = HudRender.box(pipBox, size.width, size.height)
    // The native canvas is used because PipPlace and the placeholder paint with android.graphics.
    drawContext.canvas.apply {
      // The loaded picture, or null while none is loaded.
      val pip = getPipBackground(pipBgDelegate)
      // The cropping comes from the item's own settings.
      if (pip != null) {
        // Draws the picture into the box with the item's cropping.
        PipPlace.drawCropped(nativeCanvas, pip, r, pipBox)
      } else {
        // The placeholder is a translucent white rectangle.
        nativeCanvas.drawRect(r, Paint().apply { color = 0x66FFFFFF })
      }
    }
  }

  // Driver and car names; blank ones fall back to the saved driver name and the day's car.
  val names = getNames(namesDelegate)
  // This writes into the matched session on every draw pass; without a session, the safe calls
  // skip both writes.
  if (names != null) {
    // A blank driver field falls back to Prefs.driverName.
    getHudSession(hsDelegate)?.driver = if (names.first.isBlank()) Prefs.driverName else names.first
    // A blank car field falls back to the car of the session's day, looked up in Repo.
    getHudSession(hsDelegate)?.car = names.second.ifBlank {
      HudText.garageCar(Repo.day(trackSession.dayId)?.let { Repo.car(it.carId) })
    }
  }

  // The HUD panels, drawn by the shared renderer with a sample watermark.
  drawContext.canvas.apply {
    // Panels are drawn in list order, so a module moved to the top by a chip tap is painted last;
    // the list carries the sample watermark text.
    HudRender.draw(
      nativeCanvas,
      size.width, size.height,
      getItems(itemsDelegate), frame, getHudSession(hsDelegate), labels,
      listOf(ctx.getString(R.string.hud_tip_sample))
    )
  }

  // Selection box
  val selected = getItems(itemsDelegate).find { it.id == getSelected(selDelegate) }
  // The outline is drawn last, so it stays visible above every panel.
  if (selected != null) {
    // Same box computation as the renderer uses for the panel.
    val sr = HudRender.box(selected, size.width, size.height)
    // A 4 px amber outline, dashed 14 px on and 10 px off when the module is switched off.
    drawRect(Color(0xFFFFC107), Offset(sr.left,sr.top), Size(sr.width(), sr.height()),
      style = Stroke(4f, pathEffect = if (!selected.on) PathEffect.dashPathEffect(floatArrayOf(14f,10f)) else null))
    // A hidden module also gets the hidden tag at its top-left corner, inset 8 px across and 34 px
    // down.
    if (!selected.on) drawContext.canvas.nativeCanvas.drawText(hiddenLabel, sr.left+8f, sr.top+34f,
      Paint().apply { color=0xFFFFC107.toInt(); textSize=30f; isAntiAlias=true; isFakeBoldText=true })
  }
}

// ---------- design actions ----------

fun HudEdit.Undo<List<HudItem>>.undoHudEdit(
  itemsDelegate: MutableState<List<HudItem>>,
  undoNDelegate: MutableState<Int>
) {
  // restore the previous items, then refresh the undo count
  pop()?.let { setItems(itemsDelegate, it) }
  // Runs even when pop returns null on an empty stack, so the count is always refreshed.
  setUndoCount(undoNDelegate, size)
}

/**
 * Flips the local state first, then passes the new value on.
 */
fun HudGuide.toggleSmallGuide(smallDelegate: MutableState<Boolean>) {
  // Flips the label-size state that HudEditorCanvas reads.
  setSmall(smallDelegate, !getSmall(smallDelegate))
  // This one-argument call does not reach the two-argument state helper; it hands the new value to
  // the receiver, as onGuideMode does with HudGuide.setMode.
  setSmall(getSmall(smallDelegate))
}

// ---------- ui pieces ----------

@Composable
fun FlowRowScope.HudCategoryChips(catsDelegate: MutableState<Set<String>>) {
  // One chip per category in HudCats.ALL.
  HudCats.ALL.forEach { c ->
    val sel = c in getCategories(catsDelegate)
    // A chip is shown selected while its category is in the set.
    FilterChip(selected = sel,
      onClick = { toggleCategory(c, catsDelegate) },
      label = { HudCategoryChip(c) })
  }
}

/**
 * Adds the category when it is absent and removes it when it is present, so chips toggle
 * independently.
 */
fun toggleCategory(c: String, catsDelegate: MutableState<Set<String>>) {
  // A new set is assigned instead of being changed in place, so Compose sees the change.
  setCategories(catsDelegate, if (c in getCategories(catsDelegate)) {
    getCategories(catsDelegate) - c
  } else {
    getCategories(catsDelegate) + c
  })
}

/**
 * Chip label resolved from HudCats.label.
 */
@Composable
fun HudCategoryChip(cat: String) {
  // Shows the category's resource label.
  Text(stringResource(HudCats.label(cat)))
}

/** Chip per module: tap selects it and raises it to the top, long-press selects it and flips its visibility. */
@Composable
private fun androidx.compose.foundation.layout.FlowRowScope.HudItemChips(
    items: MutableState<List<HudItem>>, pip: Uri?, cats: MutableState<Set<String>>,
    undo: HudEdit.Undo<List<HudItem>>, haptic: HapticFeedback,
    sel: MutableState<String?>, undoN: MutableState<Int>, hidden: Set<String>,
) {
    // No chip for the PiP module without a source, for modules outside the active categories,
    // for switched-off old modules, for retired ones and for the favourites hidden in HudFav.
    hudItems(items).filter {
        // Keeps a module unless any exclusion applies, then sorts by id so chip order stays fixed
        // while toTop reorders the list.
        !((it.id == "pip" && pip == null) || !HudCats.shows(it.id, catsOf(cats))
          || (it.id in HudLayout.OLD && !it.on) || it.id in HudConvert.RETIRED || it.id in hidden)
    }.sortedBy { it.id }
        .forEach { t ->
            val chipLabel = (if (t.on) "● " else "○ ") +
                stringResource(com.example.pitbox.hudName(t.id))
            // The dot shows whether the module is on; the chip is highlighted while its module is
            // selected.
            ModuleChip(t.id == selOf(sel), chipLabel,
                { setSel(sel, t.id); setItems(items, HudLayout.toTop(hudItems(items), t.id)) },
                { setSel(sel, t.id)
                  // Long press toggles visibility as its own undo step; a tap reorders through
                  // setItems and adds no undo step.
                  commitItems(undo, items, undoN, HudEdit.toggle(hudItems(items), t.id), "t" + System.nanoTime())
                  // Haptic feedback confirms the visibility flip.
                  haptic.performHapticFeedback(HapticFeedbackType.LongPress) })
        }
}

/** Edit guide mode picked: kept in the dialog state and handed to [HudGuide]. */
private fun onGuideMode(guide: MutableState<String>, mode: String) {
    // Stored locally for this dialog and in HudGuide for later sessions.
    setGuide(guide, mode)
    // Hands the chosen mode to HudGuide.
    HudGuide.setMode(mode)
}

/** Number of guide cells changed. */
private fun onGuideCells(cells: MutableState<Int>, value: Float) {
    // The value arrives already rounded, so toInt only drops the .0.
    setCells(cells, value.toInt())
    // Passes on the stored count after conversion.
    HudGuide.setCells(cellsOf(cells))
}

/** Horizontal guide offset changed. */
private fun onGuideX(gx: MutableState<Float>, value: Float) {
    // Only the local state changes; HudGuide is not told.
    setGx(gx, value)
}

/** Vertical guide offset changed. */
private fun onGuideY(gy: MutableState<Float>, value: Float) {
    // Only the local state changes; HudGuide is not told.
    setGy(gy, value)
}

/** Switches the current module on or off as one undo step. */
private fun onModuleOn(
    cur: HudItem, items: MutableState<List<HudItem>>,
    undo: HudEdit.Undo<List<HudItem>>, undoN: MutableState<Int>, v: Boolean,
) {
    // A unique key keeps each switch flip as its own undo step.
    commitItems(undo, items, undoN,
        HudEdit.update(hudItems(items), cur.id) { it.copy(on = v) }, "on" + System.nanoTime())
}

/** Top-bar parts: each one switched on or off on its own. */
@Composable
private fun androidx.compose.foundation.layout.FlowRowScope.PartChips(
    ps: Set<String>, undo: HudEdit.Undo<List<HudItem>>, items: MutableState<List<HudItem>>, undoN: MutableState<Int>,
) {
    // Every part in HudLayout.PARTS gets a chip; any part id not matched below is labelled as the
    // track.
    HudLayout.PARTS.forEach { p ->
        FilterChip(selected = p in ps,
            onClick = { commitItems(undo, items, undoN, HudEdit.update(hudItems(items), "topbar") { i -> HudLayout.withPart(i, p, p !in ps) }, "part" + System.nanoTime()) },
            label = { Text(stringResource(when (p) { "driver" -> R.string.hud_tb_driver; "car" -> R.string.hud_tb_car; "lap" -> R.string.hud_tb_lap; "logo" -> R.string.hud_tb_logo; "session" -> R.string.hud_tb_session; else -> R.string.hud_tb_track })) })
    }
}

/** New size of the current module; the module is moved back into the canvas afterwards.
 *  All size changes of one module share the same undo key. */
private fun onModuleSize(
    cur: HudItem, items: MutableState<List<HudItem>>, canvas: Float,
    undo: HudEdit.Undo<List<HudItem>>, undoN: MutableState<Int>, v: Float,
) {
    // Zero offsets and a scale of 1 make move only re-fit the resized module to the canvas aspect.
    commitItems(undo, items, undoN,
        HudEdit.update(hudItems(items), cur.id) { HudEdit.move(it.copy(size = v), 0f, 0f, 1f, canvas) },
        "size" + cur.id)
}

/** Switches which marker end is edited: every module is swapped and the undo history is cleared. */
private fun onMarkEnd(
    undo: HudEdit.Undo<List<HudItem>>, mkEnd: MutableState<Boolean>,
    items: MutableState<List<HudItem>>, undoN: MutableState<Int>, v: Boolean,
) {
    // Choosing the end already shown does nothing.
    if (v != mkEndOf(mkEnd)) {
        // Every module is swapped, not only the marker ones, so the list holds the other end's
        // positions.
        setItems(items, hudItems(items).map { MarkHud.swap(it) })
        // Records which end is now being edited.
        setMkEnd(mkEnd, v)
        // Tells MarkHud which end is being edited.
        MarkHud.editEnd = v
        // The stored snapshots hold the lists from before the swap, so the history is cleared with
        // it.
        undo.clear()
        // Keeps the undo button in step with the empty stack.
        setUndoN(undoN, 0)
    }
}

/**
 * Reads the duration state.
 */
private fun durOf(d: MutableState<Int>): Int = d.value

/**
 * Writes the duration state.
 */
private fun setDurState(d: MutableState<Int>, i: Int) {
    d.value = i
}

/** Marker duration in seconds; the travel time is capped to it. */
private fun onMarkDur(d: MutableState<Int>, n: Int) {
    // The local state and MarkHud.dur are always set together.
    setDurState(d, n)
    MarkHud.dur = n
    // Travel is capped at the duration: with 5 s chosen and travel at 6500 ms, it becomes 5000 ms.
    if (MarkHud.travelMs > n * 1000L) MarkHud.travelMs = n * 1000L
}

/**
 * Reads the travel state.
 */
private fun travelOf(tr: MutableState<Float>): Float = tr.value

/**
 * Writes the travel state.
 */
private fun setTravel(tr: MutableState<Float>, f: Float) {
    tr.value = f
}

/** Marker travel time in seconds. */
private fun onMarkTravel(tr: MutableState<Float>, seconds: Float) {
    // The slider state keeps the exact seconds.
    setTravel(tr, seconds)
    // toLong truncates, so 1.25 s is stored as 1250 ms.
    MarkHud.travelMs = (1000f * seconds).toLong()
}

/** New top-bar width. */
private fun onTopbarWidth(
    items: MutableState<List<HudItem>>, canvas: Float, undo: HudEdit.Undo<List<HudItem>>,
    undoN: MutableState<Int>, v: Float,
) {
    // The fixed key "tbw" makes a whole width drag group as one undo step.
    commitItems(undo, items, undoN,
        HudEdit.update(hudItems(items), "topbar") { fitWidth(v, canvas, it) }, "tbw")
}

/** Applique la largeur [v] au bloc, puis le repositionne avec [canvas]. */
internal fun fitWidth(v: Float, canvas: Float, item: HudItem): HudItem =
    HudEdit.move(HudEdit.widthOnly(item, v), 0f, 0f, 1f, canvas)

/** Applique la valeur [v] du curseur au ratio du PiP. */
internal fun setPipWidth(
    itemsState: MutableState<List<HudItem>>, undo: HudEdit.Undo<List<HudItem>>,
    undoCountState: MutableState<Int>, v: Float,
) =
    commitItems(undo, itemsState, undoCountState,
        HudEdit.update(itemsState.value, "pip") { pipWidthItem(v, it) }, "pr")

/**
 * Zero offsets and a scale of 1 re-fit the PiP box after its ratio changes.
 */
private fun pipWidthItem(v: Float, item: HudItem) = HudEdit.move(item.copy(ratio = v), 0f, 0f, 1f)

/** Met à jour le ratio du PiP. */
internal fun setPipRatio(
    itemsState: MutableState<List<HudItem>>, undo: HudEdit.Undo<List<HudItem>>,
    undoCountState: MutableState<Int>, v: Float,
) =
    commitItems(undo, itemsState, undoCountState,
        HudEdit.update(itemsState.value, "pip") { pipRatioItem(v, it) }, "ratio")

/**
 * Same path as pipWidthItem; a ratio of 0 is passed through unchanged, and the reset button relies
 * on it for the default shape.
 */
private fun pipRatioItem(v: Float, item: HudItem) = HudEdit.move(item.copy(ratio = v), 0f, 0f, 1f)

/** Active ou désactive le recadrage du PiP. */
internal fun cropChanged(cropState: MutableState<Boolean>, checked: Boolean) {
    // Crop mode lives only in dialog state and is read by the gesture handler.
    cropState.value = checked
}

/** Mémorise la paire de noms ([dflt], [cust]). */
internal fun addNamePair(
    namesState: MutableState<Pair<String, String>?>, dflt: String, cust: String,
) = setNames(namesState, dflt to cust)

/** Boutons Enregistrer, Enregistrer sous et Supprimer du modèle courant. */
@Composable
internal fun HudEditorActions(
    currentState: MutableState<String?>, mkEndState: MutableState<Boolean>, itemsState: MutableState<List<HudItem>>,
    savedState: MutableState<Map<String, String>>, nameState: MutableState<String>,
    saveAsState: MutableState<Boolean>, askDeleteState: MutableState<Boolean>,
) {
    PButton(stringResource(R.string.hudm_save),
        { saveCurrent(currentState, mkEndState, itemsState, savedState) }, enabled = currentName(currentState) != null)
    PSecondaryButton(stringResource(R.string.hudm_save_as),
        { saveAsNew(currentState, nameState, saveAsState) })
    PSecondaryButton(stringResource(R.string.hudm_delete),
        { requestDelete(askDeleteState) }, enabled = currentName(currentState) != null)
}

/**
 * Does nothing without a loaded name.
 */
private fun saveCurrent(
    currentState: MutableState<String?>, mkEndState: MutableState<Boolean>,
    itemsState: MutableState<List<HudItem>>, savedState: MutableState<Map<String, String>>,
) {
    // Stops when no layout is loaded.
    val cur = currentName(currentState) ?: return
    // Marker end positions are swapped back before saving, so stored layouts always hold start
    // positions.
    HudEdit.save(cur, hudEditorFin(mkEndState, itemsState))
    // The list is re-read so the entries below match storage.
    savedState.value = HudEdit.saved()
    // Logs the save with the layout name.
    RunLog.i("incrustation", "Modèle « $cur » enregistré")
}

private fun saveAsNew(
    currentState: MutableState<String?>, nameState: MutableState<String>, saveAsState: MutableState<Boolean>,
) {
    nameState.value = currentName(currentState)?.let { "$it 2" } ?: ""
    setSaveAs(saveAsState, true)
}

private fun requestDelete(askDeleteState: MutableState<Boolean>) { setAskDelete(askDeleteState, true) }
private fun cancelDelete(askDeleteState: MutableState<Boolean>) { setAskDelete(askDeleteState, false) }

@Composable
private fun DeleteAskText(n: String) {
    Text(stringResource(R.string.hudm_delete_ask, n))
}

@Composable
private fun DeleteConfirmButton(
    n: String, savedState: MutableState<Map<String, String>>,
    currentState: MutableState<String?>, askDeleteState: MutableState<Boolean>,
) {
    TextButton(onClick = { deleteModel(n, savedState, currentState, askDeleteState) }) {
        Text(stringResource(R.string.hudm_delete))
    }
}

/** Revient à la disposition simple moderne par défaut. */
internal fun resetToSimple(
    undo: HudEdit.Undo<List<HudItem>>, itemsState: MutableState<List<HudItem>>,
    undoCountState: MutableState<Int>, currentState: MutableState<String?>,
) {
    // The preset is converted to items and committed as one undo step.
    commitItems(undo, itemsState, undoCountState,
        HudConvert.items(HudLayout.simpleModern()), "def" + System.nanoTime())
    // Clearing the name makes the next Save ask for a name instead of overwriting a layout.
    setCurrentName(currentState, null)
}

/** Disposition de base « Complete ». */
internal fun resetToComplete(
    undo: HudEdit.Undo<List<HudItem>>, itemsState: MutableState<List<HudItem>>,
    undoCountState: MutableState<Int>, currentState: MutableState<String?>,
) {
    // Same steps as resetToSimple, with the complete preset.
    commitItems(undo, itemsState, undoCountState,
        HudConvert.items(HudLayout.completeModern()), "defc" + System.nanoTime())
    // Clears the loaded name, as for the simple preset.
    setCurrentName(currentState, null)
}

/** Ouvre le renommage d’un modèle existant. */
internal fun renameTo(n: String, renamingState: MutableState<String?>) {
    setRenaming(renamingState, n)
}

/** Sélectionne un modèle (charge sa disposition). */
internal fun openModel(
    js: String, n: String, undo: HudEdit.Undo<List<HudItem>>, itemsState: MutableState<List<HudItem>>,
    undoCountState: MutableState<Int>, currentState: MutableState<String?>,
) {
    // Null JSON from fromJson leaves the list and the loaded name unchanged.
    val parsed = HudLayout.fromJson(js)
    // Only a parsed layout is loaded.
    if (parsed != null) {
        // Loading is one undo step, so Undo returns to the previous layout.
        commitItems(undo, itemsState, undoCountState, HudConvert.items(parsed), "open" + System.nanoTime())
        // Marks this layout as loaded, so Save will overwrite it.
        setCurrentName(currentState, n)
    }
}

@Composable
private fun deleteButtonContent(askDeleteDelegate: MutableState<Boolean>) {
    TextButton(
        onClick = { askDeleteDelegate.value = false },
    ) { Text("Annuler") }
}

/**
 * Removes the layout, refreshes the list, clears the loaded name and closes the confirmation.
 */
private fun deleteModel(
    n: String,
    savedDelegate: MutableState<Map<String, String>>,
    currentDelegate: MutableState<String?>,
    askDeleteDelegate: MutableState<Boolean>,
) {
    // Deletes the stored layout.
    HudEdit.delete(n)
    // Re-reads the list from storage.
    savedDelegate.value = HudEdit.saved()
    // With no loaded name, the Delete button hides and the next Save asks for a name.
    currentDelegate.value = null
    // Closes the confirmation.
    askDeleteDelegate.value = false
    // Logs the deletion with the layout name.
    RunLog.i("incrustation", "Modèle « $n » supprimé")
}

/**
 * Writes the typed name.
 */
private fun setName(nDelegate: MutableState<String>, value: String) {
    nDelegate.value = value
}

private fun cancelSaveAs(saveAsDelegate: MutableState<Boolean>) {
    saveAsDelegate.value = false
}

/**
 * The name reaches here trimmed and not taken, as checked by NameDialog.
 */
private fun saveNewLayout(
    mkEndDelegate: MutableState<Boolean>,
    itemsDelegate: MutableState<List<HudItem>>,
    savedDelegate: MutableState<Map<String, String>>,
    currentDelegate: MutableState<String?>,
    saveAsDelegate: MutableState<Boolean>,
    n: String,
) {
    // Saved with marker start positions, the same way as saveCurrent.
    HudEdit.save(n, hudEditorFin(mkEndDelegate, itemsDelegate))
    // Re-reads the list so the new entry appears.
    savedDelegate.value = HudEdit.saved()
    // The new layout becomes the loaded one.
    currentDelegate.value = n
    // Closes the name dialog.
    saveAsDelegate.value = false
    // Logs the new layout's name.
    RunLog.i("incrustation", "Nouvelle mise en page « $n »")
}

private fun cancelRename(renamingDelegate: MutableState<String?>) {
    renamingDelegate.value = null
}

/**
 * Renames the layout when the name changed, then always closes the dialog.
 */
private fun renameLayout(
    old: String,
    savedDelegate: MutableState<Map<String, String>>,
    currentDelegate: MutableState<String?>,
    renamingDelegate: MutableState<String?>,
    n: String,
) {
    // An unchanged name skips storage.
    if (n != old) {
        // Renames the stored layout.
        HudEdit.rename(old, n)
        // Re-reads the list from storage.
        savedDelegate.value = HudEdit.saved()
        // The loaded name follows the rename, so Save keeps writing to the same layout.
        if (currentDelegate.value == old) currentDelegate.value = n
    }
    // Closes the rename dialog.
    renamingDelegate.value = null
}

/** Dialogue de saisie de nom (Enregistrer sous / Renommer), avec mise en garde sur les doublons :
 *  [taken] liste les noms déjà utilisés ; le nom saisi est comparé sans ses espaces de début et de fin. */
@Composable
fun NameDialog(
    title: String,
    start: String,
    taken: Set<String>,
    onCancel: () -> Unit,
    onOk: (String) -> Unit,
) {
    // Seeded from `start` once; later changes of `start` do not reset what has been typed.
    val nDelegate = remember { mutableStateOf(start) }
    // Trimmed on every keystroke, so "  Race " is checked and returned as "Race".
    val t = nDelegate.value.trim()
    // The clash check uses the trimmed text and exact case.
    val clash = taken.contains(t)
    // OK stays disabled for an empty or taken name.
    AlertDialog(
        onDismissRequest = onCancel,
        confirmButton = {
            TextButton(onClick = { onOk(t) }, enabled = t.isNotEmpty() && !clash) { Text("OK") }
        },
        dismissButton = {
            TextButton(onClick = onCancel) { Text("Annuler") }
        },
        title = { titleText(title) },
        text = { nameField(clash, nDelegate) },
    )
}

/**
 * Shows the dialog title.
 */
@Composable
private fun titleText(title: String) {
    // Plain text for the title.
    Text(
        title,
    )
}

/**
 * Writes the typed text into the dialog state.
 */
private fun onNameChanged(nDelegate: MutableState<String>, it: String) {
    setName(nDelegate, it)
}

/**
 * The field shows the raw text; trimming happens in NameDialog.
 */
@Composable
private fun nameField(clash: Boolean, nDelegate: MutableState<String>) {
    // The field and the clash hint are stacked.
    Column(
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // A single-line field bound to the dialog state.
        OutlinedTextField(
            nDelegate.value,
            onValueChange = { onNameChanged(nDelegate, it) },
            singleLine = true,
            label = { Text("Nom du fichier") },
            modifier = Modifier
                .fillMaxWidth(),
        )
        // The hint appears only while the trimmed name is taken.
        if (clash) HintText(
                stringResource(R.string.hud_name_taken),
            )
    }
}

// OK button of the name dialog: enabled only for a non-empty name that is not taken yet.
@Composable
private fun okButton(onOk: (String) -> Unit, t: String, clash: Boolean) =
    TextButton(remember(onOk, t) { { onOk(t) } }, enabled = t.isNotEmpty() && !clash) { Text("OK") }

@Composable
private fun cancelButton(onCancel: () -> Unit) = TextButton(onCancel) { Text("Annuler") }

// ── Petits composants ───────────────────────────────────────────────────
@Composable
private fun ModuleChip(selected: Boolean, label: String, onClick: () -> Unit, onLong: () -> Unit) {
    // The selected chip is filled and has no border; the others are transparent with an outline.
    val cs = MaterialTheme.colorScheme
    val shape = RoundedCornerShape(8.dp)
    // The selected chip uses the secondary container colour as its fill.
    val bg = if (selected) cs.secondaryContainer else Color.Transparent
    // Only unselected chips get an outline.
    val border = if (selected) null else BorderStroke(1.dp, cs.outline)
    // combinedClickable gives the tap and the long press separate actions.
    Surface(
        modifier = Modifier
            .heightIn(min = 32.dp)
            .combinedClickable(onClick = onClick, onLongClick = onLong),
        shape = shape,
        color = bg,
        border = border,
    ) {
        // Inner padding for the chip label.
        Box(Modifier.padding(horizontal = 12.dp, vertical = 6.dp), contentAlignment = Alignment.CenterStart) {
            // The text colour follows the selection.
            Text(
                text = label,
                color = if (selected) cs.onSecondaryContainer else cs.onSurfaceVariant,
                style = MaterialTheme.typography.labelLarge,
            )
        }
    }
}

// Done button: stores the overlay names for this session, then hands back the finished item list.
internal fun hudEditorDone(onDone: (List<HudItem>) -> Unit, names: MutableState<Pair<String, String>?>, s: TrackSession, mkEnd: MutableState<Boolean>, items: MutableState<List<HudItem>>) {
    // Names are stored only when the fields reported a pair.
    names.value?.let { (first, second) ->
        HudText.setOver(s.id, first, second, Repo.day(s.dayId)?.let { Repo.car(it.carId) })
    }
    // onDone receives start positions, even while the marker end is being edited.
    onDone(hudEditorFin(mkEnd, items))
}

// Editor canvas: sized from the aspect ratio and the screen height, takes the drag gestures and draws the preview.
@Composable
internal fun BoxWithConstraintsScope.HudEditorCanvas(canvas: Float, dark: Boolean, undo: HudEdit.Undo<List<HudItem>>, haptic: HapticFeedback, linesNow: State<Pair<List<Float>, List<Float>>>, small: MutableState<Boolean>, items: MutableState<List<HudItem>>, sel: MutableState<String?>, undoN: MutableState<Int>, crop: MutableState<Boolean>, pipBg: MutableState<Bitmap?>, lines: Pair<List<Float>, List<Float>>, s: TrackSession, frame: HudFrame, labels: HudLabels, ctx: Context, hiddenLabel: String, bg: MutableState<Bitmap?>, guide: MutableState<String>, names: MutableState<Pair<String, String>?>, hs: MutableState<HudSession?>) {
    // Portrait canvases are capped at 60% of the screen height and small mode at 35%.
    val hMax = LocalConfiguration.current.screenHeightDp.dp * 0.6f
    // Height cap for small mode.
    val hSmall = LocalConfiguration.current.screenHeightDp.dp * 0.35f
    // For example, with an 800 dp tall screen and a 16:9 canvas, small mode gives a width of at
    // most 280 × 16/9 ≈ 498 dp; a 9:16 canvas outside small mode gets min(maxWidth, 270 dp).
    val wDp = if (small.value) minOf(maxWidth, hSmall * canvas)
        else if (canvas >= 1f) maxWidth
        else minOf(maxWidth, hMax * canvas)
    // The height always follows from the width and the aspect.
    val hDp = wDp / canvas
    // Density converts the dp size to the pixels the gestures work in.
    val dens = LocalDensity.current
    // Canvas width in pixels.
    val wPx = with(dens) { wDp.toPx() }
    // Canvas height in pixels.
    val hPx = with(dens) { hDp.toPx() }
    // Fixed-size box that clips the preview to rounded corners.
    Box(
        Modifier.size(wDp, hDp)
            .clip(RoundedCornerShape(10.dp))
            .background(if (dark) Color.Black else Color(0xFF2B2B2B))
            .pointerInput(wPx, hPx) {
                // Keyed on the pixel size, so the gesture handler restarts with new dimensions
                // after a resize.
                hudEditorGestures(wPx, hPx, haptic, items, sel, undo, undoN, canvas, crop, pipBg, linesNow)
            }
    ) {
        // The Canvas fills the box, so its pixel size matches wPx and hPx.
        Canvas(Modifier.fillMaxSize()) {
            // Redraws whenever any state that drawHud reads changes.
            drawHud(lines, bg, guide, items, pipBg, names, hs, s, frame, labels, ctx, sel, hiddenLabel)
        }
    }
}

/** Pan, pinch, hide and snap of the editor's canvas (see [HudEditorPointerHandler]). */
private suspend fun PointerInputScope.hudEditorGestures(
    wPx: Float, hPx: Float, haptic: HapticFeedback, items: MutableState<List<HudItem>>, sel: MutableState<String?>,
    undo: HudEdit.Undo<List<HudItem>>, undoN: MutableState<Int>, canvas: Float, crop: MutableState<Boolean>,
    pipBg: MutableState<Bitmap?>, linesNow: State<Pair<List<Float>, List<Float>>>,
) = with(HudEditorPointerHandler(wPx, hPx, haptic, items, sel, undo, undoN, canvas, crop, pipBg, linesNow)) { invoke() }

/** The finished layout: while the marker's end is edited, the modules hold their end positions,
 *  so they are swapped back first. */
internal fun hudEditorFin(mkEnd: MutableState<Boolean>, items: MutableState<List<HudItem>>): List<HudItem> =
    if (mkEnd.value) MarkHud.swapAll(items.value) else items.value

/** One edit as one undo step: [key] groups repeated edits less than a second apart (a drag). */
private fun commitItems(
    undo: HudEdit.Undo<List<HudItem>>, items: MutableState<List<HudItem>>, undoN: MutableState<Int>,
    next: List<HudItem>, key: String,
) {
    // Equal lists add no undo entry, so a drag that changes nothing leaves the history untouched.
    if (next == items.value) return
    // The list from before the edit is pushed. A key containing System.nanoTime() is never
    // repeated, so it never groups with another edit; fixed keys such as "size" plus the id let a
    // slider drag group.
    undo.push(items.value, key, System.currentTimeMillis())
    // The new list is set only after the push.
    items.value = next
    // The count is updated after the push, so the undo button sees the new depth.
    undoN.value = undo.size
}

// The editor's states, read and written through these so the helpers above share them.
private fun getBackground(s: MutableState<Bitmap?>): Bitmap? = s.value
/**
 * Reads the PiP picture.
 */
private fun getPipBackground(s: MutableState<Bitmap?>): Bitmap? = s.value
/**
 * Reads the guide mode.
 */
private fun getGuide(s: MutableState<String>): String = s.value
/**
 * Writes the guide mode.
 */
private fun setGuide(s: MutableState<String>, v: String) { s.value = v }
/**
 * Reads the module list.
 */
private fun getItems(s: MutableState<List<HudItem>>): List<HudItem> = s.value
/**
 * Reads the module list; this and getItems return the same value.
 */
private fun hudItems(s: MutableState<List<HudItem>>): List<HudItem> = s.value
/**
 * Replaces the list with no undo entry; commitItems is the path that records history.
 */
private fun setItems(s: MutableState<List<HudItem>>, v: List<HudItem>) { s.value = v }
/**
 * Reads the name pair.
 */
private fun getNames(s: MutableState<Pair<String, String>?>): Pair<String, String>? = s.value
/**
 * Writes the name pair.
 */
private fun setNames(s: MutableState<Pair<String, String>?>, v: Pair<String, String>?) { s.value = v }
/**
 * Reads the matched session.
 */
private fun getHudSession(s: MutableState<HudSession?>): HudSession? = s.value
/**
 * Reads the selected id.
 */
private fun getSelected(s: MutableState<String?>): String? = s.value
/**
 * Reads the selected id; this and getSelected return the same value.
 */
private fun selOf(s: MutableState<String?>): String? = s.value
/**
 * Writes the selected id.
 */
private fun setSel(s: MutableState<String?>, v: String?) { s.value = v }
/**
 * Writes the undo count.
 */
private fun setUndoCount(s: MutableState<Int>, v: Int) { s.value = v }
/**
 * Writes the undo count; same as setUndoCount.
 */
private fun setUndoN(s: MutableState<Int>, v: Int) { s.value = v }
/**
 * Reads the label-size choice.
 */
private fun getSmall(s: MutableState<Boolean>): Boolean = s.value
/**
 * Writes the label-size choice.
 */
private fun setSmall(s: MutableState<Boolean>, v: Boolean) { s.value = v }
/**
 * Reads the category set.
 */
private fun getCategories(s: MutableState<Set<String>>): Set<String> = s.value
/**
 * Reads the category set; same as getCategories.
 */
private fun catsOf(s: MutableState<Set<String>>): Set<String> = s.value
/**
 * Writes the category set.
 */
private fun setCategories(s: MutableState<Set<String>>, v: Set<String>) { s.value = v }
/**
 * Reads the cell count.
 */
private fun cellsOf(s: MutableState<Int>): Int = s.value
/**
 * Writes the cell count.
 */
private fun setCells(s: MutableState<Int>, v: Int) { s.value = v }
/**
 * Writes the vertical guide offset.
 */
private fun setGx(s: MutableState<Float>, v: Float) { s.value = v }
/**
 * Writes the horizontal guide offset.
 */
private fun setGy(s: MutableState<Float>, v: Float) { s.value = v }
/**
 * Reads which marker end is edited.
 */
private fun mkEndOf(s: MutableState<Boolean>): Boolean = s.value
/**
 * Writes which marker end is edited.
 */
private fun setMkEnd(s: MutableState<Boolean>, v: Boolean) { s.value = v }
/**
 * Reads the loaded layout name.
 */
private fun currentName(s: MutableState<String?>): String? = s.value
/**
 * Writes the loaded layout name.
 */
private fun setCurrentName(s: MutableState<String?>, v: String?) { s.value = v }
/**
 * Writes the Save as flag.
 */
private fun setSaveAs(s: MutableState<Boolean>, v: Boolean) { s.value = v }
/**
 * Writes the delete-request flag.
 */
private fun setAskDelete(s: MutableState<Boolean>, v: Boolean) { s.value = v }
/**
 * Writes the name being renamed.
 */
private fun setRenaming(s: MutableState<String?>, v: String?) { s.value = v }
