/*
 * Shows a dialog with one button per entry in DayShare.CHOICES, each with its hint text under it.
 * Tapping a button passes that entry's id to onPick. The only other exit is the cancel button or
 * dismissal, both of which call onDismiss.
 */
package com.example.pitbox

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/**
 * Dialog zur Auswahl, was von einem Tag geteilt wird; [onPick] erhält die
 * Kennung der gewählten Option.
 */
@Composable
fun DayShareChoice(onDismiss: () -> Unit, onPick: (String) -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.share_title_short)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each entry is destructured into id, label resource and hint resource. The
                // remembered lambda keeps the same click handler across recompositions until
                // onPick or id changes.
                DayShare.CHOICES.forEach { (id, labelRes, hintRes) ->
                    val pick = remember(onPick, id) { { onPick(id) } }
                    // A pick calls only onPick and not onDismiss, so the caller decides whether
                    // the dialog closes; confirmButton is left empty.
                    PSecondaryButton(
                        text = stringResource(labelRes),
                        onClick = pick,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    HintText(stringResource(hintRes))
                }
            }
        },
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } },
    )
}
