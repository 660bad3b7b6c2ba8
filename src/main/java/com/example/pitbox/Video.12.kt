/*
 * Shows a dialog for deleting an exported video, with a string state `mode` that switches it from
 * a choice step ("list") to a confirmation step. A file whose uri `FileAccess.isLocal` accepts
 * gets a two-step flow: the first button only sets `mode` to "confirm", and the second calls
 * `VideoExports.delete`. Other files show phone and NAS checkboxes, and their single button passes
 * both checkbox values to `VideoExports.exportToPhoneThenDelete`. `onDone` serves as dismiss and
 * cancel and is also handed to both export calls.
 */
package com.example.pitbox

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// HudSettingsCard moved to Video.kt (the copy whose callees exist). This ExportDeleteDialog is
// another version (FileAccess, VideoExports.exportToPhoneThenDelete/delete and Item.name exist
// nowhere); the one built is in Video.kt.
@Composable
fun ExportDeleteDialog(s: TrackSession, e: VideoExports.Item, onDone: () -> Unit) {
    val ctx = LocalContext.current
    // True only when `Prefs.nasConfigured` and `Level.nas` both hold and this item's uri equals
    // the session's `videoHud`; it decides whether the NAS row is shown and gives the NAS checkbox
    // its first value.
    val onNas = Prefs.nasConfigured && Level.nas && e.uri == s.videoHud
    // "list" shows the choices; any other value shows the confirmation text and the final delete
    // button.
    val mode = remember { mutableStateOf("list") }
    val here = remember { mutableStateOf(true) }
    // `remember` has no key, so this keeps the `onNas` value from the first composition even if
    // `onNas` changes later.
    val nas = remember { mutableStateOf(onNas) }
    AlertDialog(onDismissRequest = onDone,
        title = { Text(stringResource(R.string.export_delete_title)) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // The item's name stays on top in both steps.
                Text(e.name, fontFamily = FontFamily.Monospace,
                    style = MaterialTheme.typography.bodySmall)
                if (mode.value == "list") {
                    if (FileAccess.isLocal(e.uri)) {
                        Text(stringResource(R.string.export_phone_file))
                    } else Column {
                        Text(stringResource(R.string.export_pick_copies))
                        // The whole row is the click target; the Checkbox gets a null
                        // `onCheckedChange`, so it only shows the state and a tap is not handled
                        // twice.
                        Row(Modifier.fillMaxWidth().toggleable(value = here.value,
                            role = Role.Checkbox, onValueChange = { here.value = it }),
                            verticalAlignment = Alignment.CenterVertically) {
                            Checkbox(checked = here.value, onCheckedChange = null)
                            Text(stringResource(R.string.export_phone), Modifier.padding(start = 12.dp))
                        }
                        // When this row is hidden because `onNas` was false from the start,
                        // `nas.value` stays false as it was seeded.
                        if (onNas) Row(Modifier.fillMaxWidth().toggleable(value = nas.value,
                            role = Role.Checkbox, onValueChange = { nas.value = it }),
                            verticalAlignment = Alignment.CenterVertically) {
                            Checkbox(checked = nas.value, onCheckedChange = null)
                            Text(stringResource(R.string.export_nas), Modifier.padding(start = 12.dp))
                        }
                    }
                } else Text(stringResource(
                    if (FileAccess.isLocal(e.uri)) R.string.export_delete_confirm_phone
                    else R.string.export_delete_confirm))
            }
        },
        confirmButton = {
            when (mode.value) {
                "list" -> if (FileAccess.isLocal(e.uri)) TextButton(
                    { mode.value = "confirm" }) {
                    Text(stringResource(R.string.export_delete_confirm_go))
                } else TextButton(onClick = { VideoExports.exportToPhoneThenDelete(ctx, s, e, here.value, nas.value, onDone) }) { Text(stringResource(R.string.export_delete_confirm_go)) }
                else -> TextButton(onClick = { VideoExports.delete(ctx, s, e, onDone) }) {
                    Text(stringResource(R.string.export_delete_action))
                }
            }
        },
        dismissButton = { TextButton(onClick = onDone) { Text(stringResource(R.string.cancel)) } })
}
