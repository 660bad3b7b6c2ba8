package com.example.pitbox

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import kotlinx.coroutines.launch

// Settings card for the Kairos sync: on/off, source folder, file password and a manual run.
@Composable
fun KairosCard() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Seeded from Prefs once, when the card first composes; these values are not reread until the
    // card leaves composition.
    var on by remember { mutableStateOf(Prefs.kairosOn) }
    var folder by remember { mutableStateOf(Prefs.kairosFolder) }
    var pass by remember { mutableStateOf(Prefs.kairosPass) }
    var running by remember { mutableStateOf(false) }
    var last by remember { mutableStateOf(Prefs.kairosLast) }
    PCard {
        CardTitle(stringResource(R.string.kairos_title))
        HintText(stringResource(R.string.kairos_intro))
        // Without a NAS nothing below is shown: no switch, fields or run button.
        if (!Prefs.nasConfigured) {
            HintText(stringResource(R.string.kairos_need_nas))
            return@PCard
        }
        // Every change updates both the screen state and Prefs, so the two always match.
        SwitchRow(stringResource(R.string.kairos_on), on, { on = it; Prefs.kairosOn = it })
        if (on) {
            OutlinedTextField(
                value = folder,
                onValueChange = { folder = it; Prefs.kairosFolder = it },
                label = { Text(stringResource(R.string.kairos_folder)) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value = pass,
                onValueChange = { pass = it; Prefs.kairosPass = it },
                label = { Text(stringResource(R.string.kairos_pass)) },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                modifier = Modifier.fillMaxWidth(),
            )
            HintText(stringResource(R.string.kairos_pass_hint))
            // An empty code means no run has been recorded yet, so no result message appears.
            if (last.isNotEmpty()) {
                // Map the last run's result code to its message and mood
                GommeMsg(
                    stringResource(
                        when (last) {
                            "ok" -> R.string.kairos_r_ok
                            "unreachable" -> R.string.kairos_r_unreachable
                            "nofile" -> R.string.kairos_r_nofile
                            "badfile" -> R.string.kairos_r_badfile
                            "auth" -> R.string.kairos_r_auth
                            "pass" -> R.string.kairos_r_pass
                            else -> R.string.kairos_r_failed
                        },
                    ),
                    if (last == "ok") Mood.HAPPY else if (last == "unreachable") Mood.IMPATIENT else Mood.ERROR,
                )
            }
            // While a run is in progress the label changes and the button is disabled.
            PButton(
                stringResource(if (running) R.string.kairos_running else R.string.kairos_now),
                {
                    // Set before launching so the button disables at once and a second tap cannot
                    // start another run.
                    running = true
                    scope.launch {
                        // An unknown result code falls back to the generic failure message.
                        last = KairosSync.run(ctx)
                        running = false
                    }
                },
                Modifier.fillMaxWidth(),
                !running,
            )
        }
    }
}
