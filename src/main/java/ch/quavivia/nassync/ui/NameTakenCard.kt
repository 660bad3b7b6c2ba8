/*
 * Draws a card only while Nas.nameTaken() returns an object, and reads the clashing folder name
 * and an "ago" value from it. Two remembered flags open either a resume-confirm dialog or a rename
 * dialog. Only those dialogs' confirm buttons call into Nas, through resumeNameHere or
 * renameAfterTaken. Dismissing or cancelling a dialog just clears its flag.
 */
package ch.quavivia.nassync.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

import ch.quavivia.nassync.Nas
import ch.quavivia.nassync.R

/**
 * Shown when the folder name is already taken on the NAS: either resume syncing
 * under that name here, or pick another folder name.
 */
@Composable
fun NameTakenCard() {
    // A null result means there is no clash, so the composable emits nothing.
    val q = Nas.nameTaken() ?: return
    val name = q.optString("name")
    var rename by remember { mutableStateOf(false) }
    var askResume by remember { mutableStateOf(false) }
    NCard {
        NTitle(stringResource(R.string.ns_name_title))
        InfoBox(Msg.Kind.WARN,
            stringResource(R.string.ns_name_text, name, q.optLong("ago").toInt()))
        NHint(stringResource(R.string.ns_name_nothing))
        Button(onClick = { askResume = true }, modifier = Modifier.fillMaxWidth()) {
            Text(stringResource(R.string.ns_name_resume, name))
        }
        OutlinedButton(onClick = { rename = true }, modifier = Modifier.fillMaxWidth()) {
            Text(stringResource(R.string.ns_name_rename))
        }
    }
    // Resuming under the taken name goes through a confirm dialog first.
    if (askResume) {
        AlertDialog(
            onDismissRequest = { askResume = false },
            title = { Text(name) },
            text = { Text(stringResource(R.string.ns_name_resume_q, name)) },
            confirmButton = {
                Button(onClick = { askResume = false; Nas.resumeNameHere() }) {
                    Text(stringResource(R.string.ns_name_resume_ok))
                }
            },
            dismissButton = { TextButton(onClick = { askResume = false }) { Text(stringResource(R.string.cancel)) } },
        )
    }
    if (rename) {
        // This state is remembered only while the dialog is shown, so reopening the dialog starts
        // with an empty field.
        var n by remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { rename = false },
            title = { Text(stringResource(R.string.ns_name_rename)) },
            text = { OutlinedTextField(n, { n = it }, label = { Text(stringResource(R.string.ns_name_new_name)) }, singleLine = true) },
            confirmButton = {
                Button(onClick = { rename = false; Nas.renameAfterTaken(n) },
                       enabled = n.isNotBlank() && !n.trim().equals(name, ignoreCase = true)) {
                    Text(stringResource(R.string.ns_name_rename_ok))
                }
            },
            dismissButton = { TextButton(onClick = { rename = false }) { Text(stringResource(R.string.cancel)) } },
        )
    }
}
