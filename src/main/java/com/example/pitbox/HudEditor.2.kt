package com.example.pitbox

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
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
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

/**
 * Content of the HUD layout editor: title bar, live preview, per-item settings and saved layouts.
 */
@OptIn(ExperimentalLayoutApi::class, ExperimentalFoundationApi::class, ExperimentalMaterial3Api::class)
@Composable
private fun HudEditorDialog(
    palAlpha: Float,
    onDismiss: () -> Unit,
    session: TrackSession,
    onDone: (List<HudItem>) -> Unit,
    names: MutableState<Map<String, String>>,
    mkEnd: MutableState<Boolean>,
    items: MutableState<List<HudItem>>,
    canvas: Float,
    dark: Boolean,
    undo: HudEdit.Undo,
    haptic: HapticFeedback,
    linesNow: State<Pair<Int, Int>>,
    small: MutableState<Boolean>,
    sel: MutableState<String>,
    undoN: MutableState<Int>,
    crop: MutableState<Boolean>,
    pipBg: MutableState<Boolean>,
    lines: Pair<Int, Int>,
    frame: HudFrame,
    labels: HudLabels,
    ctx: Context,
    hiddenLabel: String,
    bg: MutableState<Boolean>,
    guide: MutableState<String>,
    hs: MutableState<Float>,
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
    // safeDrawingPadding keeps the editor clear of system bars and display cutouts before the 12
    // dp inner padding is applied.
    Column(
        Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                stringResource(R.string.hud_edit_title),
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleLarge,
                modifier = Modifier.weight(1f)
            )
            AccentPaletteButton(Modifier.padding(end = 8.dp), palAlpha)
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) }
            // Done reports the edited list as it stands. Cancel only calls onDismiss and passes no
            // items.
            TextButton(onClick = {
                onDone(items.value)
            }) { Text(stringResource(R.string.done)) }
        }
        HintText(stringResource(R.string.hud_edit_hint))
        // live canvas
        BoxWithConstraints(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            // laneH comes from the fixed lines argument, while lines takes the live linesNow
            // value. For example, lines.first = 3 reserves two lanes of HudLayout.laneH. Each move
            // pushes the list from before the nudge, so one undo step reverts exactly one nudge.
            HudCanvas(
                items = items.value,
                selected = sel.value,
                canvasW = canvas,
                dark = dark,
                lines = linesNow.value,
                laneH = HudLayout.laneH * (lines.first - 1),
                small = small.value,
                crop = crop.value,
                pipBg = pipBg.value,
                bg = bg.value,
                guide = guide.value,
                hs = hs.value,
                names = names.value,
                session = session,
                frame = frame,
                labels = labels,
                ctx = ctx,
                hiddenLabel = hiddenLabel,
                onMove = { id, dx, dy ->
                    undo.push(items.value)
                    undoN.value += 1
                    items.value = HudEdit.nudge(items.value, id, dx, dy, canvas)
                },
                onPick = { id ->
                    if (id != null) {
                        // A null id leaves the current selection unchanged, so only a hit on an
                        // item vibrates and selects.
                        haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                        sel.value = id
                    }
                }
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // undoN counts pushes and keeps the button disabled when it is zero. Every edit below
            // pushes and increments, and this button decrements.
            PSecondaryButton(
                text = androidx.compose.ui.res.stringResource(R.string.hudu_undo),
                onClick = {
                    undo.pop()?.let { items.value = it }
                    undoN.value -= 1
                },
                modifier = Modifier.weight(1f),
                enabled = undoN.value > 0
            )
            // The label names the mode a tap switches to, not the current one.
            PSecondaryButton(
                text = androidx.compose.ui.res.stringResource(if (small.value) R.string.hudz_big else R.string.hudz_small),
                onClick = { small.value = !small.value },
                modifier = Modifier.weight(1f)
            )
        }
        // weight(1f) gives this column the height left under the canvas and buttons.
        // verticalScroll needs that bounded height to scroll.
        Column(
            Modifier
                .weight(1f)
                .verticalScroll(androidx.compose.foundation.rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Each chip toggles its key in cats, so both, one or neither category may be
                // selected.
                listOf(
                    "simple" to androidx.compose.ui.res.stringResource(R.string.hudc_simple),
                    "race" to androidx.compose.ui.res.stringResource(R.string.hudc_race)
                ).forEach { (key, lbl) ->
                    FilterChip(
                        selected = cats.value.contains(key),
                        onClick = { cats.value = if (key in cats.value) cats.value - key else cats.value + key },
                        label = { Text(lbl) }
                    )
                }
            }
            // When cats is empty, a hint is shown instead of leaving the empty choice unexplained.
            if (cats.value.isEmpty()) HintText(stringResource(R.string.hudc_hint))
            val hidden = remember(HudFav.tick.value) { HudFav.hidden }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                for (entry in items.value) {
                    // The pip chip is left out when there is no picture Uri.
                    if (entry.id == "pip" && pip == null) continue
                    FilterChip(
                        selected = entry.id == sel.value,
                        onClick = {
                            haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                            sel.value = entry.id
                        },
                        label = { Text(entry.id) }
                    )
                }
            }
            // These keys must match the branches of the when below and the "off" check after it.
            ChoiceRow(
                options = listOf(
                    "off" to stringResource(R.string.hud_g_off),
                    "grid" to stringResource(R.string.hud_g_grid),
                    "guides" to stringResource(R.string.hud_g_guides)
                ),
                selected = guide.value,
                onChange = { guide.value = it }
            )
            when (guide.value) {
                "grid" -> {
                    Text(stringResource(R.string.hud_g_cells, cells.value), fontWeight = FontWeight.SemiBold)
                    // Here 4..48 with steps = 43 gives 45 stops, one per whole number: 48 - 4 + 1
                    // = 45 values, and steps counts the values between the two ends. roundToInt
                    // turns a stop back into an Int.
                    Slider(
                        value = cells.value.toFloat(),
                        onValueChange = { cells.value = it.roundToInt() },
                        valueRange = 4f..48f,
                        steps = 43
                    )
                }
                "guides" -> {
                    Text(stringResource(R.string.hud_g_vert), fontWeight = FontWeight.SemiBold)
                    // These sliders use the default 0f..1f range.
                    Slider(value = gx.value, onValueChange = { gx.value = it })
                    Text(stringResource(R.string.hud_g_horiz), fontWeight = FontWeight.SemiBold)
                    Slider(value = gy.value, onValueChange = { gy.value = it })
                }
            }
            if (guide.value != "off") HintText(stringResource(R.string.hud_g_hint))
            // sel0 is null when no item has the selected id, for example after a layout without
            // that id is loaded.
            val sel0 = items.value.firstOrNull { it.id == sel.value }
            if (sel0 == null) {
                HintText(stringResource(R.string.hud_none_selected))
            } else {
                SwitchRow(
                    stringResource(R.string.hud_shown),
                    sel0.on,
                    { b ->
                        undo.push(items.value); undoN.value += 1
                        // Only the item with the selected id is replaced. All other items keep
                        // their state.
                        items.value = items.value.map { if (it.id == sel0.id) it.copy(on = b) else it }
                    }
                )
                // The heart-rate warning is shown only while that item is switched on.
                if (sel0.id == "hr" && sel0.on) GommeMsg(stringResource(R.string.hud_hr_warn), Mood.CALM)
                if (sel0.id == "topbar") {
                    Text(stringResource(R.string.hud_tb_parts), fontWeight = FontWeight.SemiBold)
                    // Each chip adds or removes one part from the current set and writes the whole
                    // new set back through setParts.
                    val parts = HudLayout.parts(sel0)
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        listOf("fl" to R.string.hud_tb_fl, "fr" to R.string.hud_tb_fr,
                            "clock" to R.string.hud_tb_clock, "pb" to R.string.hud_tb_pb).forEach { (part, label) ->
                            FilterChip(
                                selected = part in parts,
                                onClick = {
                                    undo.push(items.value); undoN.value += 1
                                    items.value = HudEdit.setParts(
                                        items.value, "topbar",
                                        if (part in parts) parts - part else parts + part
                                    )
                                },
                                label = { Text(stringResource(label)) }
                            )
                        }
                    }
                }
                Text(stringResource(R.string.hud_size), fontWeight = FontWeight.SemiBold)
                // This slider spans 0.05..0.9. For "topbar" a second slider further down edits the
                // same size field over 0.15..0.96.
                Slider(
                    value = sel0.size, valueRange = 0.05f..0.9f,
                    onValueChange = {
                        undo.push(items.value); undoN.value += 1
                        items.value = HudEdit.setSize(items.value, sel0.id, it, canvas)
                    }
                )
                // The start or end choice is kept in mkEnd, not in the item list.
                if (sel0.id == "mkcount") {
                    ChoiceRow(
                        listOf(
                            false to stringResource(R.string.mk_start_pos),
                            true to stringResource(R.string.mk_end_pos)
                        ),
                        selected = mkEnd.value,
                        onChange = {
                            undo.push(items.value); undoN.value += 1
                            mkEnd.value = it
                        }
                    )
                    // dur is seeded from MarkHud.dur once and then written to both places. The
                    // local state updates the label and caps the travel slider.
                    val dur = remember { mutableStateOf(MarkHud.dur) }
                    Text(stringResource(R.string.mk_dur, dur.value), fontWeight = FontWeight.SemiBold)
                    ChoiceRow(
                        options = (2..8).map { it to "$it s" },
                        selected = dur.value,
                        onChange = {
                            dur.value = it
                            MarkHud.dur = it
                        }
                    )
                    // Travel is shown in seconds and stored in milliseconds. For example, 1.5
                    // becomes 1500, and toInt drops any fraction of a millisecond.
                    val travel = remember { mutableStateOf(MarkHud.travelMs / 1000f) }
                    Text(
                        stringResource(R.string.mk_travel, "%.1f".format(travel.value)),
                        fontWeight = FontWeight.SemiBold
                    )
                    // The upper bound follows the chosen duration. With dur = 4, travel ranges
                    // over 0.5..4.0 s.
                    Slider(
                        value = travel.value,
                        onValueChange = {
                            travel.value = it
                            MarkHud.travelMs = (it * 1000).toInt()
                        },
                        valueRange = 0.5f..dur.value.toFloat()
                    )
                    HintText(stringResource(R.string.mk_count_hint))
                }
                if (sel0.id == "mkname") HintText(stringResource(R.string.mk_name_hint))
                if (sel0.id == "topbar") {
                    Text(
                        stringResource(R.string.hud_tb_width),
                        fontWeight = FontWeight.SemiBold
                    )
                    Slider(
                        value = sel0.size, valueRange = 0.15f..0.96f,
                        onValueChange = {
                            undo.push(items.value); undoN.value += 1
                            items.value = HudEdit.setSize(items.value, "topbar", it, canvas)
                        }
                    )
                }
                // The aspect is width over height: "16:9" is 16f / 9f.
                if (sel0.id == "pip") {
                    // Shape: free ratio slider + presets.
                    val a = HudLayout.aspectOf(sel0)
                    Text(stringResource(R.string.hud_pip_shape), fontWeight = FontWeight.SemiBold)
                    val presets = listOf(
                        16f / 9f to "16:9", 4f / 3f to "4:3", 1f to "1:1",
                        3f / 4f to "3:4", 9f / 16f to "9:16"
                    )
                    // A preset is highlighted only when within 0.01 of the current aspect.
                    // Otherwise current is -1f and no option matches. For example, 1.70 is 0.078
                    // away from 16:9, so nothing is highlighted.
                    ChoiceRow(
                        options = presets,
                        selected = presets.firstOrNull { kotlin.math.abs(it.first - a) < 0.01f }?.first ?: -1f,
                        onChange = {
                            undo.push(items.value); undoN.value += 1
                            items.value = HudEdit.setAspect(items.value, "pip", it)
                        }
                    )
                    // The free slider covers 0.5..2.4, which includes every preset (9:16 ≈ 0.56,
                    // 16:9 ≈ 1.78).
                    Slider(
                        value = a, valueRange = 0.5f..2.4f,
                        onValueChange = {
                            undo.push(items.value); undoN.value += 1
                            items.value = HudEdit.setAspect(items.value, "pip", it)
                        }
                    )
                    // Crop or move the picture inside the box.
                    ChoiceRow(
                        options = listOf(
                            false to stringResource(R.string.hud_pip_move),
                            true to stringResource(R.string.hud_pip_crop)
                        ),
                        selected = crop.value,
                        onChange = { crop.value = it }
                    )
                    // The hint follows the crop or move choice made just above it.
                    HintText(stringResource(if (crop.value) R.string.hud_pip_crop_hint else R.string.hud_pip_move_hint))
                    TextButton(onClick = {
                        undo.push(items.value); undoN.value += 1
                        items.value = HudEdit.resetAspect(items.value, "pip")
                    }) {
                        Text(stringResource(R.string.hudu_reset_aspect))
                    }
                } else {
                    // Colour, font and background apply to every item except pip.
                    Text(stringResource(R.string.hud_color), fontWeight = FontWeight.SemiBold)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The swatch matching the item's colour gets a thicker ring in the primary
                        // colour. All others get a thin gray ring.
                        for (c in HudEdit.COLORS) {
                            val checked = sel0.color == c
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
                                        undo.push(items.value); undoN.value += 1
                                        items.value = HudEdit.setColor(items.value, sel0.id, c)
                                    }
                            )
                        }
                    }
                    Text(stringResource(R.string.hud_font), fontWeight = FontWeight.SemiBold)
                    // Any font key without its own string is labelled with the sans label.
                    ChoiceRow(
                        options = HudLayout.FONTS.map { f ->
                            val l = when (f) {
                                "condensed" -> stringResource(R.string.hud_f_condensed)
                                "mono" -> stringResource(R.string.hud_f_mono)
                                "serif" -> stringResource(R.string.hud_f_serif)
                                else -> stringResource(R.string.hud_f_sans)
                            }
                            f to l
                        },
                        selected = sel0.font,
                        onChange = { f ->
                            undo.push(items.value); undoN.value += 1
                            items.value = HudEdit.setFont(items.value, sel0.id, f)
                        }
                    )
                    Text(stringResource(R.string.hud_bg), fontWeight = FontWeight.SemiBold)
                    // bg is stored as 0..255 and the slider works in 0..1. For example, v = 0.5
                    // gives (0.5 * 255).toInt() = 127, because the fraction is truncated.
                    Slider(
                        value = sel0.bg / 255f,
                        onValueChange = { v ->
                            undo.push(items.value); undoN.value += 1
                            items.value = HudEdit.setBg(items.value, sel0.id, (v * 255).toInt())
                        }
                    )
                }
            }
            HorizontalDivider()
            // A blank new name removes the entry for old. Any other value adds or replaces it.
            HudNamesFields(session, { old, new ->
                names.value = if (new.isBlank()) names.value - old else names.value + (old to new)
            })
            HorizontalDivider()
            // Layout presets ----------------------------------------------------------
            // Saved layouts: a tap loads one, a long press renames it.
            Text(androidx.compose.ui.res.stringResource(R.string.hudm_title), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            // Built-in layouts clear current, so a later Save asks for a name instead of
            // overwriting a saved layout.
            PSecondaryButton(
                text = stringResource(R.string.hudm_simple),
                onClick = {
                    undo.push(items.value)
                    undoN.value += 1
                    items.value = HudLayout.factory()
                    current.value = null
                }
            )
            PSecondaryButton(
                text = androidx.compose.ui.res.stringResource(R.string.hudm_complete),
                onClick = {
                    undo.push(items.value)
                    undoN.value += 1
                    items.value = HudLayout.completeSetDefault()
                    current.value = null
                }
            )
            // Each saved entry maps a name to the encoded layout. s marks the one loaded or saved
            // last.
            for ((key, data) in saved.value) {
                val s = key == current.value
                Column(Modifier.fillMaxWidth()) {
                    // A tap pushes the old list, so loading can be undone. If decode throws, the
                    // factory layout is used, and current still becomes key.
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
                                onClick = {
                                    undo.push(items.value)
                                    undoN.value += 1
                                    items.value = runCatching { HudLayout.decode(data) }
                                        .getOrDefault(HudLayout.factory())
                                    current.value = key
                                }
                            )
                            .padding(horizontal = 14.dp, vertical = 10.dp)
                    ) {
                        Text(
                            (if (key == current.value) "✓ " else "") + key,
                            fontWeight = if (key == current.value) FontWeight.SemiBold else FontWeight.Normal,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                    Text(
                        androidx.compose.ui.res.stringResource(R.string.hud_long_rename),
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
            // Save overwrites the current entry. Without one, it opens the Save as dialog with an
            // empty name.
            ButtonRow {
                PButton(
                    text = androidx.compose.ui.res.stringResource(R.string.hudm_save),
                    onClick = {
                        val key = current.value
                        if (key == null) {
                            name.value = ""
                            saveAs.value = true
                        } else {
                            saved.value = saved.value + (key to HudLayout.encode(items.value))
                        }
                    }
                )
                // The name field is prefilled with the current name, if any.
                PSecondaryButton(
                    text = androidx.compose.ui.res.stringResource(R.string.hudm_save_as),
                    onClick = {
                        name.value = current.value ?: ""
                        saveAs.value = true
                    }
                )
                // delete asks first
                if (current.value != null) {
                    // Delete is offered only while a saved layout is current.
                    PSecondaryButton(
                        text = androidx.compose.ui.res.stringResource(R.string.delete),
                        onClick = { askDelete.value = true }
                    )
                }
            }
            HintText(
                current.value?.let { androidx.compose.ui.res.stringResource(R.string.hudm_hint, it) }
                    ?: androidx.compose.ui.res.stringResource(R.string.hudm_hint_new)
            )
            // The dialog needs a current name. If current is null, nothing is shown even when
            // askDelete is true.
            if (askDelete.value) {
                current.value?.let { del ->
                    AlertDialog(onDismissRequest = { askDelete.value = false },
                        confirmButton = { TextButton(onClick = {
                            saved.value = saved.value - del
                            current.value = null
                            askDelete.value = false
                        }) { Text(androidx.compose.ui.res.stringResource(R.string.delete)) } },
                        dismissButton = { TextButton({ askDelete.value = false }) { Text(androidx.compose.ui.res.stringResource(R.string.cancel)) } },
                        title = { Text(androidx.compose.ui.res.stringResource(R.string.delete)) },
                        text = { Text(androidx.compose.ui.res.stringResource(R.string.hudm_delete_ask, del)) })
                }
            }
            // "Save as": stores the current layout under the new name.
            if (saveAs.value) {
                // Confirming with an existing name replaces that entry, and the new name becomes
                // current.
                NameDialog(
                    title = androidx.compose.ui.res.stringResource(R.string.hudm_save_as),
                    name = name.value,
                    names = saved.value.keys,
                    onDismiss = { saveAs.value = false },
                    onConfirm = { new ->
                        saved.value = saved.value + (new to HudLayout.encode(items.value))
                        current.value = new
                        saveAs.value = false
                    }
                )
            }
            // old is left out of the names handed to the dialog, so only the other keys are
            // passed. Because the map is rebuilt as minus old plus new, the renamed entry moves to
            // the end of the list. current follows the rename.
            renaming.value?.let { old ->
                NameDialog(
                    title = androidx.compose.ui.res.stringResource(R.string.hud_rename),
                    name = old,
                    names = saved.value.keys - old,
                    onDismiss = { renaming.value = null },
                    onConfirm = { new ->
                        val data = saved.value[old]
                        if (data != null) saved.value = saved.value - old + (new to data)
                        if (current.value == old) current.value = new
                        renaming.value = null
                    }
                )
            }
            // This fixed 24 dp gap below the last control keeps it off the bottom edge when
            // scrolled to the end.
            Box(Modifier.height(24.dp))
        }
    }
}
