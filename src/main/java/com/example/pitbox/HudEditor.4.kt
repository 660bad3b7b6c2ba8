package com.example.pitbox

import android.net.Uri
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.res.stringResource

/** Chip per module: tap selects it and raises it to the top, long-press selects it and flips its visibility. */
@Composable
private fun androidx.compose.foundation.layout.FlowRowScope.HudItemChips(
    items: MutableState<List<HudItem>>, pip: Uri?, cats: MutableState<Set<String>>,
    undo: HudEdit.Undo<List<HudItem>>, haptic: HapticFeedback,
    sel: MutableState<String>, undoN: MutableState<Int>,
) {
    // No chip for the PiP module without a source, for modules outside the active categories,
    // for switched-off old modules and for retired ones.
    hudItems(items).filter {
        !((it.id == "pip" && pip == null) || !HudCats.shows(it.id, catsOf(cats))
          || (it.id in HudLayout.OLD && !it.on) || it.id in HudConvert.RETIRED)
    }.sortedBy { it.id }
        .forEach { t ->
            val chipLabel = (if (t.on) "● " else "○ ") +
                stringResource(com.example.pitbox.hudName(t.id))
            ModuleChip(t.id == selOf(sel), chipLabel,
                { setSel(sel, t.id); setItems(items, HudLayout.toTop(hudItems(items), t.id)) },
                { setSel(sel, t.id)
                  // The nanoTime suffix gives every long-press its own undo key, so each toggle is
                  // a separate undo step, unlike the per-module size key.
                  commitItems(undo, items, undoN, HudEdit.toggle(hudItems(items), t.id), "t" + System.nanoTime())
                  haptic.performHapticFeedback(HapticFeedbackType.LongPress) })
        }
}

/** Edit guide mode picked: kept in the dialog state and handed to [HudGuide]. */
private fun onGuideMode(guide: MutableState<String>, mode: String) {
    setGuide(guide, mode)
    HudGuide.setMode(mode)
}

/** Number of guide cells changed. */
private fun onGuideCells(cells: MutableState<Int>, value: Float) {
    // toInt truncates toward zero, so 3.9 gives 3 cells, and HudGuide gets the stored whole
    // number.
    setCells(cells, value.toInt())
    HudGuide.setCells(cellsOf(cells))
}

/** Horizontal guide offset changed. */
private fun onGuideX(gx: MutableState<Float>, value: Float) {
    setGx(gx, value)
}

/** Vertical guide offset changed. */
private fun onGuideY(gy: MutableState<Float>, value: Float) {
    setGy(gy, value)
}

/** Switches the current module on or off as one undo step. */
private fun onModuleOn(
    cur: HudItem, items: MutableState<List<HudItem>>,
    undo: HudEdit.Undo<List<HudItem>>, undoN: MutableState<Int>, v: Boolean,
) {
    // A fresh key per call keeps every on/off switch a separate undo step.
    commitItems(undo, items, undoN,
        HudEdit.update(hudItems(items), cur.id) { it.copy(on = v) }, "on" + System.nanoTime())
}

/** Top-bar parts: each one switched on or off on its own. */
@Composable
private fun androidx.compose.foundation.layout.FlowRowScope.PartChips(
    ps: Set<String>, undo: HudEdit.Undo<List<HudItem>>, items: MutableState<List<HudItem>>, undoN: MutableState<Int>,
) {
    // Each chip passes the opposite of its current membership in ps, so a click flips only that
    // one part of the top bar.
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
    // This key is fixed per module, so repeated size changes of the same module share one key;
    // another module gets a different one.
    commitItems(undo, items, undoN,
        HudEdit.update(hudItems(items), cur.id) { HudEdit.move(it.copy(size = v), 0f, 0f, 1f, canvas) },
        "size" + cur.id)
}

/** Switches which marker end is edited: every module is swapped and the undo history is cleared. */
private fun onMarkEnd(
    undo: HudEdit.Undo<List<HudItem>>, mkEnd: MutableState<Boolean>,
    items: MutableState<List<HudItem>>, undoN: MutableState<Int>, v: Boolean,
) {
    // Swapping only on a real change keeps a repeated value from swapping every module back again.
    if (v != mkEndOf(mkEnd)) {
        setItems(items, hudItems(items).map { MarkHud.swap(it) })
        setMkEnd(mkEnd, v)
        MarkHud.editEnd = v
        // The history holds layouts of the other marker end, so it is dropped and the counter
        // reset with it.
        undo.clear()
        setUndoN(undoN, 0)
    }
}

private fun durOf(d: MutableState<Int>): Int = d.value

private fun setDurState(d: MutableState<Int>, i: Int) {
    d.value = i
}

/** Marker duration in seconds; the travel time is capped to it. */
private fun onMarkDur(d: MutableState<Int>, n: Int) {
    setDurState(d, n)
    MarkHud.dur = n
    // Example: a duration of 3 s with travelMs 4500 leaves travelMs at 3000; a shorter travel time
    // is left as it is.
    if (MarkHud.travelMs > n * 1000L) MarkHud.travelMs = n * 1000L
}

private fun travelOf(tr: MutableState<Float>): Float = tr.value

private fun setTravel(tr: MutableState<Float>, f: Float) {
    tr.value = f
}

/** Marker travel time in seconds. */
private fun onMarkTravel(tr: MutableState<Float>, seconds: Float) {
    setTravel(tr, seconds)
    // toLong truncates, so 1.2345 s becomes 1234 ms.
    MarkHud.travelMs = (1000f * seconds).toLong()
}

/** New top-bar width. */
private fun onTopbarWidth(
    items: MutableState<List<HudItem>>, canvas: Float, undo: HudEdit.Undo<List<HudItem>>,
    undoN: MutableState<Int>, v: Float,
) {
    // Every width change uses the same key "tbw".
    commitItems(undo, items, undoN,
        HudEdit.update(hudItems(items), "topbar") { withTopbarWidth(v, canvas, it) }, "tbw")
}
