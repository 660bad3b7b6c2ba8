package com.example.pitbox

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource

@Composable
fun WheelTorqueReminder(dayId: String) {
    val ctx = LocalContext.current
    // Returns before drawing anything when nothing is pending for this day, so no card appears.
    val s = WheelTorque.pending(dayId) ?: return
    PCard {
        GommeMsg(stringResource(R.string.torque_msg, s.number), Mood.IMPATIENT)
        val done = stringResource(R.string.torque_done)
        // Keyed on ctx and s, so PButton keeps the same onClick lambda until either changes.
        val onClick = remember(ctx, s) { { WheelTorque.markDone(ctx, s.id) } }
        PButton(done, onClick, Modifier.fillMaxWidth())
    }
}
