package com.example.pitbox

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight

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
 * The list is reported before the tiles view closes and the editor opens.
 */
private fun applyTilesThenEdit(onChange: (List<HudItem>) -> Unit, tiles: MutableState<Boolean>, edit: MutableState<Boolean>, items: List<HudItem>) { onChange(items); setTiles(tiles = tiles, value = false); setEdit(edit = edit, value = true) }
private fun showTiles(tiles: MutableState<Boolean>) = setTiles(tiles = tiles, value = true)
private fun toggleOpen(open: MutableState<Boolean>) = setOpen(open, !isOpen(open))

@Composable
fun RowScope.HudToggleLabel(open: MutableState<Boolean>) {
    Text(stringResource(if (isOpen(open)) R.string.hud_choose_close else R.string.hud_choose))
}

@Composable
fun FlowRowScope.HudPresetButtons(onChange: (List<HudItem>) -> Unit) {
    PSecondaryButton(stringResource(R.string.hud_simple), onClick = remember(onChange) { { onChange(HudConvert.items(HudLayout.simpleModern())) } })
    PSecondaryButton(stringResource(R.string.hud_complete), onClick = remember(onChange) { { onChange(HudConvert.items(HudLayout.completeModern())) } })
}

/**
 * Coolant and track: chips come first because sortedBy puts false before true; it is stable, so
 * the other chips keep the list's order.
 */
@Composable
fun FlowRowScope.HudChoices(
    items: List<HudItem>,
    hidden: Set<String>,
    onChange: (List<HudItem>) -> Unit
) {
    // Skip pip, hidden items, retired items and legacy items that are switched off
    items.filter {
        it.id != "pip" &&
            it.id !in hidden &&
            (it.id !in HudLayout.OLD || it.on) &&
            it.id !in HudConvert.RETIRED
    }.sortedBy { it.id != "coolant" && !it.id.startsWith("track:") }.forEach { it ->
            FilterChip(
                selected = it.on,
                onClick = remember(onChange, items, it) { {
                    // The list is rebuilt with only the tapped id's on flag flipped. The lambda
                    // captures the whole items list, which is why items is a remember key: a stale
                    // list would undo other toggles.
                    onChange(HudLayout.toTop(items.map { i -> if (i.id == it.id) i.copy(on = !i.on) else i }, it.id)) } },
                label = { Text(stringResource(hudName(it.id))) },
            )
        }
}

@Composable
fun SlowMoList(s: TrackSession) {
    // Reading the tick makes the list recompose when the saved sequences change
    SlowMo.tick.intValue
    val seqs = SlowMo.of(s.id)
    Text(stringResource(R.string.smo_title), fontWeight = FontWeight.SemiBold)
    val here = VideoSync.here(s.id, VideoSync.curSid, VideoSync.curTel.value, LapCursor.atMs.value, s.startedAt, s.durationMs)
    // Lines are numbered from 1. Length shows one decimal second, e.g. 2500 ms gives "2.5". Any
    // speed at or below 0.3 shows ×¼, anything higher ×½.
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
            slowMoRowActions(q, s, seqs, i, here)
        }
    }
    // here is null when no position is available, so adding is disabled. Keying on here and seqs
    // keeps the click from adding at an old position or to an old list.
    PSecondaryButton(
        stringResource(R.string.smo_add),
        onClick = remember(here, s, seqs) { { slowMoAddSeq(here, s, seqs) } },
        modifier = Modifier.fillMaxWidth(),
        enabled = here != null,
    )
    HintText(stringResource(R.string.smo_hint))
}

/** Replaces the sequence at [i] with [q] and saves the session's list. */
private fun putSeq(s: TrackSession, seqs: List<SlowMo.Seq>, i: Int, q: SlowMo.Seq) {
    // The edit goes into a copy, leaving seqs unchanged. An i outside seqs throws.
    SlowMo.save(s.id, seqs.toMutableList().apply { set(i, q) })
}
