package com.example.pitbox

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.pitbox.BackupRoutes.Cell

// Composables and callbacks of the backup matrix card: the why and warning texts and buttons,
// the passphrase field, and the helpers that set or clear the related state.
//
// Helpers used here that are declared elsewhere in this file:
// private fun getTick(tick: MutableIntState): Int
// private fun setTick(tick: MutableIntState, i: Int)
// private fun setWhy(why: MutableState<String?>, s: String?)
// private fun setWarnFor(warnFor: MutableState<Cell?>, cell: Cell?)
// private fun setPassFor(passFor: MutableState<String?>, s: String?)
// private fun tickOn(ctx: Context, passFor: MutableState<String?>, tick: MutableIntState, cell: Cell)
// private fun onInputChanged(input: MutableState<String>, it: String)

private fun resetWhyToCell(cell: Cell, why: MutableState<String?>) {
    setWhy(why, cell.why)
}

@Composable
private fun LockLabel(on: Boolean) {
    // The only difference between the two labels is the extra character appended when on.
    val s = if (on) "\ud83d\udd12\u2713" else "\ud83d\udd12"
    Text(s, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
}

private fun onToggle(
    cell: Cell,
    tick: MutableIntState,
    warnFor: MutableState<Cell?>,
    ctx: Context,
    passFor: MutableState<String?>,
    v: Boolean
) {
    // Switching off never asks for confirmation or a passphrase; the route is cleared at once and
    // tick is bumped so readers of it see a new value.
    if (!v) {
        BackupRoutes.set(cell.key, false)
        setTick(tick, getTick(tick) + 1)
    } else {
        // A cell with a warning asks for confirmation before it is switched on
        if (cell.warn.length > 0) {
            setWarnFor(warnFor, cell)
        } else {
            tickOn(ctx, passFor, tick, cell)
        }
    }
}

private fun isOnFor(it: String, onlineCol: Int, primaryOnline: Boolean): Boolean {
    return BackupRoutes.isOn(it, onlineCol, primaryOnline)
}

private fun clearWhy(why: MutableState<String?>) {
    setWhy(why, null)
}

@Composable
private fun WhyText(w: String) {
    // Unknown keys fall back to the base explanation rather than failing.
    val resId = when (w) {
        "cardio" -> R.string.bk2_why_cardio
        "health" -> R.string.bk2_why_health
        "needed" -> R.string.bk2_why_needed
        "logs" -> R.string.bk2_why_logs
        "heavy" -> R.string.bk2_why_heavy
        "shown" -> R.string.bk3_why_shown
        else -> R.string.bk2_why_base
    }
    Text(stringResource(resId))
}

@Composable
private fun WhyButton(why: MutableState<String?>) {
    TextButton(onClick = { clearWhy(why) }) {
        Text("Compris")
    }
}

private fun clearWarn(warnFor: MutableState<Cell?>) {
    setWarnFor(warnFor, null)
}

@Composable
private fun WarnText(cell: Cell) {
    // Any warn value other than the three listed shows the heavy warning. An empty warn never
    // reaches here through onToggle.
    val resId = when (cell.warn) {
        "cardio" -> R.string.bk3_warn_cardio
        "bpm" -> R.string.bk3_warn_bpm
        "logs" -> R.string.bk3_warn_logs
        else -> R.string.bk3_warn_heavy
    }
    Text(stringResource(resId))
}

@Composable
private fun WarnAcceptButton(
    cell: Cell,
    ctx: Context,
    warnFor: MutableState<Cell?>,
    passFor: MutableState<String?>,
    tick: MutableIntState
) {
    // The warning state is cleared before tickOn, then the cell goes through the same path as a
    // cell without a warning.
    TextButton(onClick = {
        setWarnFor(warnFor, null)
        RunLog.i("sauvegarde", "Alerte acceptée : ${cell.key}")
        tickOn(ctx, passFor, tick, cell)
    }) {
        Text("J'accepte, continuer")
    }
}

@Composable
private fun WarnDismissButton(warnFor: MutableState<Cell?>) {
    TextButton(onClick = { clearWarn(warnFor) }) {
        Text("Annuler")
    }
}

private fun inputValue(input: MutableState<String>): String {
    // component1 of a MutableState returns its current value.
    return input.component1()
}

private fun setInputValue(input: MutableState<String>, s: String) {
    // component2 of a MutableState is its setter, so invoking it writes s into the state, the same
    // as assigning input.value.
    val ignore = input.component2()
    ignore.invoke(s)
}

private fun clearPassFor(passFor: MutableState<String?>) {
    setPassFor(passFor, null)
}

@Composable
private fun PassInput(input: MutableState<String>) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(stringResource(R.string.bk3_pass_text))
        val s = inputValue(input)
        // PasswordVisualTransformation only masks what is drawn; the state holds the typed text
        // unchanged.
        OutlinedTextField(
            value = s,
            onValueChange = { onInputChanged(input, it) },
            modifier = Modifier.fillMaxWidth(),
            label = {
                Text(stringResource(R.string.bk3_pass_label))
            },
            visualTransformation = PasswordVisualTransformation(),
            singleLine = true
        )
        HintText(stringResource(R.string.hr_pass_hint))
    }
}
