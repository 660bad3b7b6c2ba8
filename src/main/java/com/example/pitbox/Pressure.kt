/*
 * Shows the pressure alert dialog while PressureAlert.shown holds an alert. Tapping outside the
 * dialog or pressing the button sets shown back to null, which closes it.
 */
package com.example.pitbox

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource

/** Dialogue d'alerte des pressions, affiché tant qu'une alerte est en cours. */
@Composable
fun PressureAlertDialog() {
    // When no alert is set, nothing is composed and no dialog appears.
    val a = PressureAlert.shown.value ?: return
    val ctx = LocalContext.current
    AlertDialog(
        onDismissRequest = { PressureAlert.shown.value = null },
        confirmButton = {
            TextButton(onClick = { PressureAlert.shown.value = null }) {
                Text(stringResource(R.string.dismiss))
            }
        },
        title = { Text(stringResource(R.string.check_pressures)) },
        text = { Text(PressureAlert.text(ctx, a)) },
    )
}
