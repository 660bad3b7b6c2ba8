/*
 * Dashboard settings screen helpers: each small setter writes a Compose MutableState for the UI
 * and the matching global setting in Dash, Diag or HudAccent, so both change together. The edit,
 * free and naming holders act as open/closed flags. A non-null pair or triple opens the tile
 * editor, the free-placement editor or the naming dialog for an orientation key and set id, and
 * writing null closes it. The tile editor can hand its unsaved items to the free editor. Saves go
 * through Dash.save, and then the holder is cleared.
 */
package com.example.pitbox

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

// Bascule « fantôme » : l'état local et le réglage du dashboard suivent ensemble.
private fun setGhost(ghost: MutableState<Boolean>, on: Boolean) {
    ghost.value = on
    Dash.ghostOn = on
}

// Pastilles de couleur des modules : la couleur choisie a un bord épais, les autres un bord fin.
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun FlowRowScope.AccentChoices(acc: MutableState<String>) {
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
private fun editSet(p: String, st: Dash.Set, edit: MutableState<Pair<String, String>?>) {
    edit.value = p to st.id
}

private fun makeDefault(p: String, st: Dash.Set) {
    Dash.setDefault(p, st.id)
}

/**
 * A non-null id in the pair means rename when NamingDialog confirms.
 */
private fun renameSet(p: String, st: Dash.Set, naming: MutableState<Pair<String, String?>?>) {
    naming.value = p to st.id
}

private fun removeSet(p: String, st: Dash.Set) {
    Dash.remove(p, st.id)
}

// Un identifiant nul signifie : nouveau dashboard à nommer.
private fun newSet(p: String, naming: MutableState<Pair<String, String?>?>) {
    naming.value = p to null
}

private fun openFromMenu() {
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
