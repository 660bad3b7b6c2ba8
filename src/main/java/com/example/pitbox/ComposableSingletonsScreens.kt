/*
 * Holds reusable composable lambdas for the app's settings, home and diagnostics cards, each
 * created once inside a single immutable object so screens can pass the same instance as card or
 * button content. Most blocks only wrap one card composable. The others build their content from
 * global objects (SessionStart, Prefs, NetDiag, RunLog), so what they show comes from those values
 * as read at composition. Some blocks nest others: unitsCard places unitsCardContent in a PCard,
 * and diagnosticsScreenContent places diagnosticsLinesCardContent in one.
 */
package com.example.pitbox

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.example.pitbox.R

// Composable content blocks shared by the screens.
@androidx.compose.runtime.Immutable
internal object ComposableSingletonsScreens {
val stopButtonLabel: @Composable() (RowScope.() -> Unit) = {
Text(stringResource(R.string.nsbg_stop))}
/**
 * Chooses the running or start text from SessionStart.recording each time it is composed, in white
 * bold 20sp.
 */
val quickStartButtonLabel: @Composable() (RowScope.() -> Unit) = {
Text(stringResource(if(SessionStart.recording) R.string.quick_running else R.string.quick_start),
                color = Color.White,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold)}
val raceBoxHomeCardContent: @Composable() (ColumnScope.() -> Unit) = {
CardTitle(stringResource(R.string.rb_home_title))
                RaceBoxButtons(dayId = "")}
/**
 * unitsCardContent is read only when this lambda runs, after the object is fully initialized, so
 * declaring it below is fine.
 */
val unitsCard: @Composable() (() -> Unit) = {
com.example.pitbox.PCard(content = unitsCardContent)}
val unitsCardContent: @Composable() (ColumnScope.() -> Unit) = {
CardTitle(stringResource(R.string.set_units))
        UnitsChoice()}
val levelCardItem: @Composable() (() -> Unit) = {
LevelCard()}
val rookieBackupCardItem: @Composable() (() -> Unit) = {
RookieBackupCard()}
val debriefCardItem: @Composable() (() -> Unit) = {
DebriefCard()}
val playButtonCardItem: @Composable() (() -> Unit) = {
        PlayButtonCard()}
val nearbySyncCardItem: @Composable() (() -> Unit) = {
        NearbySyncCard()}
val orphansCardItem: @Composable() (() -> Unit) = {
OrphansCard()}
val hudSettingsCardItem: @Composable() (() -> Unit) = {
HudSettingsCard()}
val dashboardCardItem: @Composable() (() -> Unit) = {
DashboardCard()}
/**
 * The click handler is remembered so the button keeps one lambda instance across recompositions.
 */
val replayWizardCardContent: @Composable() (ColumnScope.() -> Unit) = {
val label = stringResource(R.string.set_replay_wizard)
                val onClick = remember {
                    {
                        com.example.pitbox.RunLog.i("reglages", "Assistant rejoué")
                        // Clearing wizardDone marks the wizard as not completed; the log line is
                        // written before the flag changes.
                        Prefs.wizardDone = false
                    }
                }
                com.example.pitbox.PSecondaryButton(text = label, onClick = onClick,
                    modifier = Modifier.fillMaxWidth())}
/**
 * Each option pairs the stored level key with its label. The hint falls back to the pro text for
 * any level other than rookie or gentleman, so an unknown stored value such as "expert" shows the
 * pro hint.
 */
val levelCardContent: @Composable() (ColumnScope.() -> Unit) = {
CardTitle(stringResource(R.string.lvl_title))
                val options = listOf(
                    "rookie" to stringResource(R.string.lvl_rookie),
                    "gentleman" to stringResource(R.string.lvl_gentleman),
                    "pro" to stringResource(R.string.lvl_pro),
                )
                val selected = Prefs.level
                val onChange = remember {
                    { v: String ->
                        if (v != Prefs.level) {
                            // Reached only when the choice differs from the stored level; tapping
                            // gentleman while gentleman is selected writes and logs nothing.
                            Prefs.level = v
                            com.example.pitbox.RunLog.i(
                                "reglages",
                                "Niveau : $v",
                            )
                        }
                    }
                }
                com.example.pitbox.ChoiceRow(options = options, selected = selected,
                    onChange = onChange)
                val hint = when (Prefs.level) {
                    "rookie" -> stringResource(R.string.lvl_rookie_hint)
                    "gentleman" -> stringResource(R.string.lvl_gentleman_hint)
                    else -> stringResource(R.string.lvl_pro_hint)
                }
                com.example.pitbox.HintText(text = hint)}
/**
 * The remembered flag ver is local to this card: the button sets it true, and the dialog's dismiss
 * callback sets it back to false.
 */
val versionsCardContent: @Composable() (ColumnScope.() -> Unit) = {
CardTitle(stringResource(R.string.ver_title))
        com.example.pitbox.HintText(stringResource(R.string.ver_hint))
        var ver by remember { mutableStateOf(false) }
        PSecondaryButton(stringResource(R.string.ver_open), remember { { ver = true } })
        if (ver) VersionsDialog { ver = false }}
/**
 * lastProblems is read once and remembered, so the list stays the same across recompositions. An
 * empty list shows the hint, and forEach then draws nothing.
 */
val errorsCardContent: @Composable() (ColumnScope.() -> Unit) = {
CardTitle(stringResource(R.string.expert_errors))
                val problems = remember { RunLog.lastProblems() }
                if (problems.isEmpty()) HintText(stringResource(R.string.expert_no_errors))
                problems.forEach { s ->
                    Text(
                        s,
                        color = MaterialTheme.colorScheme.error,
                        fontSize = 12.sp,
                        fontFamily = FontFamily.Monospace
                    )
                }}
/**
 * The start button is enabled only when no diagnostic is running and Prefs.nasConfigured is true;
 * its label switches to the running text while NetDiag.running is set.
 */
val diagnosticsScreenContent: @Composable() (ColumnScope.() -> Unit) = {
HintText(stringResource(R.string.diag_hint))
                PButton(
                    stringResource(if (NetDiag.running.value) R.string.diag_running else R.string.diag_start),
                    remember { { NetDiag.start() } },
                    enabled = !NetDiag.running.value && Prefs.nasConfigured
                )

                PCard(content = diagnosticsLinesCardContent)}
/**
 * Shows the empty hint when there are no lines; otherwise each line becomes one 12sp monospaced
 * Text, in list order.
 */
val diagnosticsLinesCardContent: @Composable() (ColumnScope.() -> Unit) = {
if (NetDiag.lines.isEmpty())
                        HintText(stringResource(R.string.diag_empty))
                    else for (l in NetDiag.lines) Text(
                        l, fontSize = 12.sp, fontFamily = FontFamily.Monospace
                    )}
}
