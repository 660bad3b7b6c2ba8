/*
 * Builds a danger-zone reset flow in Compose. A red button opens a full-screen dialog where the
 * user picks one of three reset scopes, then sees a warning dialog, and finally a dialog that can
 * only be completed with a press-and-hold button. All state lives in remembered variables inside
 * ResetCard: page toggles the full-screen page, mode holds the chosen scope, step walks 0 → 1 → 2,
 * and done keeps the count reported after a history reset. HoldButton is the final gate: it
 * animates a fill bar while pressed and calls its callback only once the full hold time has
 * elapsed, at which point ResetCard closes everything and calls AppReset.run with the mode. The
 * entry button and the start button are both disabled while SessionStart.recording is true.
 */
package com.example.pitbox

import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.launch

/** Danger-Zone-Karte + Vollbild-Reset-Seite (Aufnahme-Guards bleiben). */
@Composable
fun ResetCard() {
    val ctx = LocalContext.current
    // Scope key, one of "settings", "history" or "all"; it is passed unchanged to AppReset.run and
    // also selects the confirmation text.
    var mode by remember { mutableStateOf("settings") }
    var step by remember { mutableStateOf(0) } // 0 zu · 1 Warnung · 2 Halten
    // Count returned by AppReset.run, set only after a history reset; nothing here sets it back to
    // null, so the message stays once shown.
    var done by remember { mutableStateOf<Int?>(null) }
    var page by remember { mutableStateOf(false) }
    val red = Color(0xFFD50000)

    TextButton(onClick = { page = true }, enabled = !SessionStart.recording) {
        Text(stringResource(R.string.rz_button), color = red)
    }
    done?.let { GommeMsg(stringResource(R.string.reset_done, it), Mood.CALM) }

    if (page) {
        // usePlatformDefaultWidth = false lets the Surface fill the whole window;
        // safeDrawingPadding keeps the content clear of the system bars, and verticalScroll
        // handles small screens.
        Dialog(
            onDismissRequest = { page = false },
            properties = DialogProperties(usePlatformDefaultWidth = false),
        ) {
            Surface(
                modifier = Modifier.fillMaxSize(),
                color = MaterialTheme.colorScheme.background
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .safeDrawingPadding()
                        .verticalScroll(rememberScrollState())
                        .padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            stringResource(R.string.reset_title),
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.titleLarge,
                            modifier = Modifier.weight(1f)
                        )
                        TextButton(onClick = { page = false }) {}
                    }
                    // Each entry pairs a mode key with its label and hint string resources; the
                    // whole row and the RadioButton both write the same key, so tapping either one
                    // selects it.
                    listOf(
                        "settings" to (R.string.rz_settings to R.string.rz_settings_hint),
                        "history" to (R.string.rz_history to R.string.rz_history_hint),
                        "all" to (R.string.rz_all to R.string.rz_all_hint),
                    ).forEach { (key, labels) ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .selectable(mode == key) { mode = key },
                            verticalAlignment = Alignment.Top
                        ) {
                            RadioButton(
                                mode == key,
                                onClick = { mode = key }
                            )
                            Column(
                                modifier = Modifier.padding(top = 12.dp),
                                verticalArrangement = Arrangement.Top
                            ) {
                                Text(
                                    stringResource(labels.first),
                                    fontWeight = FontWeight.SemiBold
                                )
                                HintText(stringResource(labels.second))
                            }
                        }
                    }
                    // Starts the confirmation chain by moving step to 1, and the page stays open
                    // behind the dialogs. The button is enabled only when nothing is recording
                    // and, in history mode only, at least one stored day exists: with mode
                    // "history" and an empty days list it is disabled, while with "settings" or
                    // "all" it stays enabled.
                    Button(
                        onClick = { step = 1 },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(56.dp),
                        enabled = !SessionStart.recording && (mode != "history" || Repo.data.days.isNotEmpty()),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = red, contentColor = Color.White
                        ),
                    ) {}
                }
            }
        }
    }
    // Warning dialog whose text follows mode; the history text includes the current number of
    // days. Any mode other than "settings" or "history" falls into the else branch and shows the
    // "all" text. Dismissing returns step to 0 without touching page.
    if (step == 1) AlertDialog(
        onDismissRequest = { step = 0 },
        confirmButton = {
            TextButton(onClick = { step = 2 }) {}
        },
        dismissButton = {
            TextButton(onClick = { step = 0 }) {
                Text(
                    stringResource(R.string.common_cancel),
                    color = red,
                    fontWeight = FontWeight.Bold
                )
            }
        },
        title = {},
        text = {
            Text(
                when (mode) {
                    "settings" -> stringResource(R.string.rz_settings_confirm)
                    "history" -> stringResource(R.string.reset_confirm, Repo.data.days.size)
                    else -> stringResource(R.string.rz_all_confirm)
                }
            )
        }
    )
    // The final dialog has no confirm button, so holding the HoldButton for 5000 ms is the only
    // way forward; cancel or dismiss resets step to 0.
    if (step == 2) AlertDialog(
        onDismissRequest = { step = 0 },
        confirmButton = {},
        dismissButton = {
            TextButton(onClick = { step = 0 }) {
                Text(
                    stringResource(R.string.common_cancel),
                    color = red,
                    fontWeight = FontWeight.Bold
                )
            }
        },
        title = {},
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(stringResource(R.string.rz_hold_hint))
                HoldButton(
                    label = stringResource(R.string.rz_hold),
                    color = red,
                    holdMs = 5000
                ) {
                    // step and page are cleared before the reset runs; because they are state
                    // writes, they take effect in the next recomposition, after AppReset.run has
                    // returned.
                    step = 0
                    page = false
                    val n = AppReset.run(ctx, mode)
                    // The returned count is shown only for the history scope, through the GommeMsg
                    // at the top of the card.
                    if (mode == "history") done = n
                }
            }
        }
    )
}

/** Knopf, den man ~3 s durchgehend drücken muss. Ein Tippen reicht NICHT:
 *  erst ab der vollen Haltezeit feuert onDone. Finger runter = Fortschritt weg (kein Teil-Reset).
 *  Der Danger-Zone-Knopf (5 s) nutzt einen eigenen Parameter. */
@Composable
fun HoldButton(label: String, color: Color, holdMs: Long = 3000L, onDone: () -> Unit) {
    // Fill fraction from 0 to 1 that drives the width of the inner bar.
    var progress by remember { mutableFloatStateOf(0f) }
    val scope = rememberCoroutineScope()
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(56.dp)
            .clip(RoundedCornerShape(28.dp))
            .background(color.copy(alpha = 0.35f))
            .pointerInput(Unit) {
                // onPress runs on every press. It launches the fill animation in the composition
                // scope, suspends in tryAwaitRelease until the finger lifts or the gesture is
                // cancelled, then cancels the job and sets progress back to zero. If the animation
                // finished first, onDone has already run; otherwise cancellation stops the job
                // before onDone.
                detectTapGestures(onPress = {
                    val job = scope.launch {
                        // tween takes an Int duration, hence toInt, and its default easing is not
                        // linear, so 2 s into a 5000 ms hold the bar is not exactly at 0.4.
                        // Example: releasing at 2 s cancels the job, progress drops back to 0, and
                        // onDone is never called.
                        animate(0f, 1f, animationSpec = tween(holdMs.toInt())) { v, _ -> progress = v }
                        onDone()
                    }
                    tryAwaitRelease() // losgelassen oder abgebrochen = Fortschritt weg
                    job.cancel()
                    progress = 0f
                })
            },
        contentAlignment = Alignment.Center
    ) {
        // Drawn before the label, so the Box stacks the text on top of the growing bar;
        // fillMaxWidth(progress) with progress 0 gives the bar zero width.
        Box(
            Modifier
                .fillMaxHeight()
                .fillMaxWidth(progress)
                .align(Alignment.CenterStart)
                .background(color)
        )
        Text(label, color = Color.White, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
    }
}
