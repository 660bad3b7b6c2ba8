package ch.quavivia.nassync.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import ch.quavivia.nassync.R
import ch.quavivia.nassync.guard.DeleteGuard

/** Asks before a mass deletion: how many files of the folder, with a few examples. */
@Composable
fun DeleteGuardDialog(check: DeleteGuard.Check, onDelete: () -> Unit, onCancel: () -> Unit) {
    AlertDialog(
        onDismissRequest = onCancel,
        title = { Text(stringResource(R.string.ns_guard_text, check.toDelete, check.inFolder)) },
        text = { Column { check.examples.forEach { Text("• $it") } } },
        confirmButton = { Button(onClick = onDelete) { Text(stringResource(R.string.ns_guard_yes)) } },
        dismissButton = { TextButton(onClick = onCancel) { Text(stringResource(R.string.ns_guard_no)) } },
    )
}
