/*
 * Asks before a wipe. When the backups checkbox is set, confirming takes two presses: the first
 * only moves step to 2 and shows a stronger warning, and the second calls onConfirm(true).
 * Cancelling or dismissing calls onCancel.
 */
package ch.quavivia.nassync.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import ch.quavivia.nassync.R

@Composable
fun WipeDialog(title: String, text: String, onConfirm: (withBackups: Boolean) -> Unit, onCancel: () -> Unit) {
    // Unchecked by default, so a single press calls onConfirm(false).
    var withBackups by remember { mutableStateOf(false) }
    // Reaching step 2 also switches the button label from the continue text to the yes text.
    var step by remember { mutableIntStateOf(1) }   // checkbox toggles reset the chain
    AlertDialog(
        onDismissRequest = onCancel,
        confirmButton = {
            Button(onClick = {
                if (withBackups && step == 1) step = 2 else onConfirm(withBackups)
            }) { Text(stringResource(if (withBackups && step == 1) R.string.ns_wipe_continue else R.string.ns_guard_yes)) }
        },
        dismissButton = { TextButton(onClick = onCancel) { Text(stringResource(R.string.ns_guard_no)) } },
        title = { Text(title) },
        text = {
            Column {
                Text(text)
                // Because step resets here, unticking and re-ticking the box requires both presses
                // again.
                CheckRow(stringResource(R.string.ns_wipe_backups), withBackups, onChange = { withBackups = it; step = 1 })
                Text(
                    when {
                        // Checked before the plain warning, so step 2 shows the final text
                        // instead.
                        withBackups && step == 2 -> stringResource(R.string.ns_wipe_backups_sure)
                        withBackups -> stringResource(R.string.ns_wipe_backups_warn)
                        else -> stringResource(R.string.ns_wipe_keeps_backups)
                    },
                )
            }
        },
    )
}
