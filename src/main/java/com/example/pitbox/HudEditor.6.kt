package com.example.pitbox

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

@Composable
private fun deleteButtonContent(askDeleteDelegate: MutableState<Boolean>) {
    TextButton(
        onClick = { askDeleteDelegate.value = false },
    ) { Text("Annuler") }
}

private fun deleteModel(
    n: String,
    savedDelegate: MutableState<Map<String, String>>,
    currentDelegate: MutableState<String?>,
    askDeleteDelegate: MutableState<Boolean>,
) {
    HudEdit.delete(n)
    // The map is reloaded from HudEdit rather than edited locally, so the list matches what
    // HudEdit holds.
    savedDelegate.value = HudEdit.saved()
    // The selection is always cleared, even if another layout was selected.
    currentDelegate.value = null
    askDeleteDelegate.value = false
    RunLog.i("incrustation", "Modèle « $n » supprimé")
}

private fun setName(nDelegate: MutableState<String>, value: String) {
    nDelegate.value = value
}

private fun cancelSaveAs(saveAsDelegate: MutableState<Boolean>) {
    saveAsDelegate.value = false
}

private fun saveNewLayout(
    mkEndDelegate: MutableState<Boolean>,
    itemsDelegate: MutableState<List<HudItem>>,
    savedDelegate: MutableState<Map<String, String>>,
    currentDelegate: MutableState<String?>,
    saveAsDelegate: MutableState<Boolean>,
    n: String,
) {
    HudEdit.save(n, fin(mkEndDelegate, itemsDelegate))
    savedDelegate.value = HudEdit.saved()
    currentDelegate.value = n
    saveAsDelegate.value = false
    RunLog.i("incrustation", "Nouvelle mise en page « $n »")
}

private fun cancelRename(renamingDelegate: MutableState<String?>) {
    renamingDelegate.value = null
}

private fun renameLayout(
    old: String,
    savedDelegate: MutableState<Map<String, String>>,
    currentDelegate: MutableState<String?>,
    renamingDelegate: MutableState<String?>,
    n: String,
) {
    // An unchanged name skips the rename, but the dialog still closes.
    if (n != old) {
        HudEdit.rename(old, n)
        savedDelegate.value = HudEdit.saved()
        // The selection follows the rename only if the renamed layout was the one selected.
        if (currentDelegate.value == old) currentDelegate.value = n
    }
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
    // start is read only on first composition; a later change to start does not reset the typed
    // text.
    val nDelegate = remember { mutableStateOf(start) }
    // The trimmed text is both checked against taken and passed to onOk, so surrounding spaces
    // never reach the saved name.
    val t = nDelegate.value.trim()
    val clash = taken.contains(t)
    AlertDialog(
        onDismissRequest = onCancel,
        confirmButton = {
            TextButton(onClick = { onOk(t) }, enabled = !clash) { Text("OK") }
        },
        dismissButton = {
            TextButton(onClick = onCancel) { Text("Annuler") }
        },
        title = { titleText(title) },
        text = { nameField(clash, nDelegate) },
    )
}

@Composable
private fun titleText(title: String) {
    Text(
        title,
    )
}

private fun onNameChanged(nDelegate: MutableState<String>, it: String) {
    setName(nDelegate, it)
}

@Composable
private fun nameField(clash: Boolean, nDelegate: MutableState<String>) {
    Column(
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        OutlinedTextField(
            nDelegate.value,
            onValueChange = { onNameChanged(nDelegate, it) },
            singleLine = true,
            label = { Text("Nom du fichier") },
            modifier = Modifier
                .fillMaxWidth(),
        )
        // The hint appears under the same condition that disables OK.
        if (clash) HintText(
                stringResource(R.string.hud_name_taken),
            )
    }
}
