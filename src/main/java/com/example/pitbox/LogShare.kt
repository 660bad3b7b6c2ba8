/*
 * Shows a dialog where the user picks a time span of 1, 3 or 7 days and a standard or strong
 * level. It then builds a log with LogAnon from those two choices and either shares it or saves
 * it; saving shows a toast with the result. A separate button calls LogAnon.shareProblem, which
 * takes neither choice. Below it, up to the last 20 GoPro lines from today's log are listed. Every
 * action closes the dialog through onDismiss once its LogAnon work is done.
 */
package com.example.pitbox

import android.widget.Toast
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Dialog zum Teilen/Speichern der anonymisierten Logs, mit Problem-Modus:
 * wählbare Zeitspanne 1/3/7 Tage + Anonymisierungs-Level.
 * Anonymisierung bleibt Pflicht (Standard oder Stark) — kein Roh-Log-Weg.
 */
@Composable
internal fun LogShareDialog(onDismiss: () -> Unit) {
    val ctx = LocalContext.current
    // Both choices start at 1 day and standard level each time the dialog enters composition.
    var days by remember { mutableIntStateOf(1) }
    var strong by remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.l313_close)) }
        },
        title = { Text(stringResource(R.string.l313_share_logs), fontWeight = FontWeight.Bold) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                HintText(stringResource(R.string.logs_days))
                ChoiceRow(listOf(
                    1 to stringResource(R.string.logs_d1),
                    3 to stringResource(R.string.logs_d3),
                    7 to stringResource(R.string.logs_d7)
                ), selected = days, onChange = { days = it })
                HintText(stringResource(R.string.logs_level))
                ChoiceRow(listOf(
                    false to stringResource(R.string.logs_standard),
                    true to stringResource(R.string.logs_strong)
                ), selected = strong, onChange = { strong = it })
                HintText(stringResource(
                    if (strong) R.string.logs_strong_hint else R.string.logs_standard_hint))
                // This is keyed only on ctx and onDismiss, yet it still uses the current choices.
                // days and strong are read through their state delegates when the lambda runs, not
                // copied when it is created, so picking 7 days after the lambda was remembered
                // still builds a 7-day log.
                val onShare = remember(ctx, onDismiss) {
                    { LogAnon.share(ctx, LogAnon.build(ctx, days, strong)); onDismiss() }
                }
                PButton(stringResource(R.string.l313_share), onShare, Modifier.fillMaxWidth())
                val onSave = remember(ctx, onDismiss) {
                    {
                        // save returns a Boolean: true picks log_exported for the toast, false
                        // picks log_export_failed, and the dialog closes in both cases.
                        val ok = LogAnon.save(ctx, LogAnon.build(ctx, days, strong))
                        Toast.makeText(ctx, ctx.getString(
                            if (ok) R.string.log_exported else R.string.log_export_failed),
                            Toast.LENGTH_SHORT).show()
                        onDismiss()
                    }
                }
                PSecondaryButton(stringResource(R.string.l313_save), onSave, Modifier.fillMaxWidth())
                HorizontalDivider(Modifier.padding(vertical = 8.dp))
                HintText(stringResource(R.string.logs_problem_hint))
                // shareProblem receives only the context, so the day and level choices above do
                // not affect this button.
                val onProblem = remember(ctx, onDismiss) {
                    { LogAnon.shareProblem(ctx); onDismiss() }
                }
                PSecondaryButton(stringResource(R.string.l313_problem), onProblem,
                    Modifier.fillMaxWidth())
                // GoPro-Logzeilen von heute (die letzten 20) in der UI anzeigen.
                val gopro = remember { LogAnon.goproLines(LogAnon.todayLines()) }
                // gopro is remembered without keys, so it is read once when the dialog enters
                // composition and misses lines logged while the dialog stays open. With no
                // matching lines, the whole block, heading included, is left out.
                if (gopro.isNotEmpty()) {
                    Text(stringResource(R.string.logs_gopro, gopro.size),
                        fontWeight = FontWeight.SemiBold)
                    // The height is capped at 180 dp with its own scroll state, so the listed
                    // lines scroll inside this box instead of growing it.
                    Column(
                        Modifier.heightIn(max = 180.dp).verticalScroll(rememberScrollState())
                    ) {
                        gopro.takeLast(20).forEach { line ->
                            Text(line, style = MaterialTheme.typography.bodySmall,
                                fontFamily = FontFamily.Monospace)
                        }
                    }
                    HintText(stringResource(R.string.logs_gopro_hint))
                }
            }
        }
    )
}
