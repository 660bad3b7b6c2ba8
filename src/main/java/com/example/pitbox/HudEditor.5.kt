package com.example.pitbox

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

// These setters of the HUD editor come from another version: HudItem has no xPct, yPct, anchor,
// col, fontScale or bgAlpha. The rest of this piece is in HudEditor.kt.
internal fun centerItems(
    itemsState: MutableState<List<HudItem>>, undo: HudEdit.Undo<List<HudItem>>, undoCountState: MutableState<Int>,
) {
    // Only the "pip" item is moved, to the center. The nanoTime suffix makes the tag different on
    // every call. A fixed tag like "ratio" repeats across calls.
    commitItems(undo, itemsState, undoCountState,
        HudEdit.update(itemsState.value, "pip") { it.copy(xPct = 0.5f, yPct = 0.5f, anchor = 1f) },
        "pz" + System.nanoTime())
}

/**
 * Only the id of cur is used. The copy starts from the item currently in the list, not from cur
 * itself.
 */
internal fun setColumn(cur: HudItem, itemsState: MutableState<List<HudItem>>, col: Int, undo: HudEdit.Undo<List<HudItem>>, undoCountState: MutableState<Int>) =
    commitItems(undo, itemsState, undoCountState,
        HudEdit.update(itemsState.value, cur.id) { it.copy(col = col) },
        "c" + System.nanoTime())

/** Fixe la taille de police d’un bloc ([fontScale]). */
internal fun setFont(
    cur: HudItem, itemsState: MutableState<List<HudItem>>, undo: HudEdit.Undo<List<HudItem>>,
    undoCountState: MutableState<Int>, f: String,
) =
    commitItems(undo, itemsState, undoCountState,
        HudEdit.update(itemsState.value, cur.id) { it.copy(fontScale = f) }, "f" + System.nanoTime())

/** Fixe l’opacité du fond d’un bloc ([bgAlpha], 0..255) depuis un curseur 0..1. */
internal fun setAlpha(
    cur: HudItem, itemsState: MutableState<List<HudItem>>, undo: HudEdit.Undo<List<HudItem>>,
    undoCountState: MutableState<Int>, v: Float,
) =
    commitItems(undo, itemsState, undoCountState,
        HudEdit.update(itemsState.value, cur.id) { it.copy(bgAlpha = (v * 255).toInt()) }, "bg" + cur.id)

