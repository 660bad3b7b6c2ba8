package com.example.pitbox

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

/** Applique la largeur [v] au bloc, puis le repositionne avec [canvas]. */
internal fun fitWidth(v: Float, canvas: Float, item: HudItem): HudItem =
    HudEdit.move(HudEdit.widthOnly(item, v), 0f, 0f, 1f, canvas)

/** Applique la valeur [v] du curseur au ratio du PiP. */
internal fun setPipWidth(
    itemsState: MutableState<List<HudItem>>, undo: HudEdit.Undo<List<HudItem>>,
    undoCountState: MutableState<Int>, v: Float,
) =
    commitItems(undo, itemsState, undoCountState,
        HudEdit.update(itemsState.value, "pip") { pipWidthItem(v, it) }, "pr" + System.nanoTime())

/**
 * Writes the same field as pipRatioItem. The two setters differ only in the tag passed to
 * commitItems.
 */
private fun pipWidthItem(v: Float, item: HudItem) = HudEdit.move(item.copy(ratio = v), 0f, 0f, 1f)

/** Met à jour le ratio du PiP. */
internal fun setPipRatio(
    itemsState: MutableState<List<HudItem>>, undo: HudEdit.Undo<List<HudItem>>,
    undoCountState: MutableState<Int>, v: Float,
) =
    commitItems(undo, itemsState, undoCountState,
        HudEdit.update(itemsState.value, "pip") { pipRatioItem(v, it) }, "ratio")

private fun pipRatioItem(v: Float, item: HudItem) = HudEdit.move(item.copy(ratio = v), 0f, 0f, 1f)

/** Active ou désactive le recadrage du PiP. */
internal fun cropChanged(cropState: MutableState<Boolean>, checked: Boolean) {
    cropState.value = checked
}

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

/** Mémorise la paire de noms ([dflt], [cust]). */
internal fun addNamePair(
    namesState: MutableState<Pair<String, String>>, dflt: String, cust: String,
) = setNames(namesState, dflt to cust)

/** Boutons Enregistrer, Enregistrer sous et Supprimer du modèle courant. */
@Composable
internal fun HudEditorActions(
    currentState: MutableState<String?>, mkEndState: MutableState<Boolean>, itemsState: MutableState<List<HudItem>>,
    savedState: MutableState<Map<String, String>>, nameState: MutableState<String>,
    saveAsState: MutableState<Boolean>, askDeleteState: MutableState<Boolean>,
) {
    // Save and Delete need a current model. Save as is always available.
    PButton(stringResource(R.string.hudm_save),
        { saveCurrent(currentState, mkEndState, itemsState, savedState) }, enabled = currentName(currentState) != null)
    PSecondaryButton(stringResource(R.string.hudm_save_as),
        { saveAsNew(currentState, nameState, saveAsState) })
    PSecondaryButton(stringResource(R.string.hudm_delete),
        { requestDelete(askDeleteState) }, enabled = currentName(currentState) != null)
}

private fun saveCurrent(
    currentState: MutableState<String?>, mkEndState: MutableState<Boolean>,
    itemsState: MutableState<List<HudItem>>, savedState: MutableState<Map<String, String>>,
) {
    // Returns without saving when no model is selected. The Save button is also disabled in that
    // case.
    val cur = currentName(currentState) ?: return
    HudEdit.save(cur, finalItems(mkEndState, itemsState))
    // Reloads the saved map after writing, so the model list shows the new content.
    savedState.value = HudEdit.saved()
    RunLog.i("incrustation", "Modèle « $cur » enregistré")
}

private fun saveAsNew(
    currentState: MutableState<String?>, nameState: MutableState<String>, saveAsState: MutableState<Boolean>,
) {
    // Suggests the current name with " 2" appended as the default for the new copy, so "Course"
    // becomes "Course 2". With no current model the field starts empty.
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
    // Deletes the name n that was captured when the dialog was composed.
    TextButton(onClick = { confirmDelete(n, savedState, currentState, askDeleteState) }) {
        Text(stringResource(R.string.hudm_delete))
    }
}

/** Revient à la disposition simple moderne par défaut. */
internal fun resetToSimple(
    undo: HudEdit.Undo<List<HudItem>>, itemsState: MutableState<List<HudItem>>,
    undoCountState: MutableState<Int>, currentState: MutableState<String?>,
) {
    commitItems(undo, itemsState, undoCountState,
        HudConvert.items(HudLayout.simpleModern()), "def" + System.nanoTime())
    // The layout now comes from a preset rather than a saved model, so the current name is
    // cleared. This also disables Save and Delete.
    setCurrentName(currentState, null)
}

/** Disposition de base « Complete ». */
internal fun resetToComplete(
    undo: HudEdit.Undo<List<HudItem>>, itemsState: MutableState<List<HudItem>>,
    undoCountState: MutableState<Int>, currentState: MutableState<String?>,
) {
    commitItems(undo, itemsState, undoCountState,
        HudConvert.items(HudLayout.completeModern()), "defc" + System.nanoTime())
    // Clears the current name for the same reason as the simple reset.
    setCurrentName(currentState, null)
}

/** Ouvre le renommage d’un modèle existant. */
internal fun renameTo(n: String, renamingState: MutableState<String>) {
    setRenaming(renamingState, n)
}

/** Sélectionne un modèle (charge sa disposition). */
internal fun openModel(
    js: String, n: String, undo: HudEdit.Undo<List<HudItem>>, itemsState: MutableState<List<HudItem>>,
    undoCountState: MutableState<Int>, currentState: MutableState<String?>,
) {
    val parsed = HudLayout.fromJson(js)
    // Unreadable JSON gives null. In that case the items, the undo history and the current name
    // all stay as they were.
    if (parsed != null) {
        commitItems(undo, itemsState, undoCountState, HudConvert.items(parsed), "open" + System.nanoTime())
        setCurrentName(currentState, n)
    }
}
