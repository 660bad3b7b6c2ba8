/*
 * Builds the Compose UI for nearby exchange: a settings card with three checkboxes and a button, a
 * dialog for search, connection and transfer progress, a toolbar button that opens the same
 * dialog, and a status strip. Every piece reads and writes shared fields on NearbySync and
 * NearbyBg rather than its own state. The dialog drives the session: on entry it starts a search
 * or asks for missing permissions, and on exit it either hands a live connection to background
 * watching or stops and resumes auto-exchange. Progress bars get their fraction from
 * NearbySync.progress, and the current file's fraction is passed only while a file name is set.
 */
package com.example.pitbox

import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat

/**
 * Карточка синхронизации: переключатели и кнопка открытия диалога.
 */
@Composable
fun NearbySyncCard() {
    // While true, NearbySyncDialog is composed. Its onClose lambda resets this flag, which removes
    // the dialog and runs its onDispose.
    var open by remember { mutableStateOf(false) }
    // Copies NearbySync.shareHr once, at first composition. The checkbox handler writes both this
    // copy and the shared field, so the two stay in step.
    var hr by remember { mutableStateOf(NearbySync.shareHr) }
    PCard {
        CardTitle(stringResource(R.string.ns_title))
        HintText(stringResource(R.string.ns_hint2))
        // Same pattern for NearbySync.auto. This local value also enables or disables the
        // background checkbox below.
        var au by remember { mutableStateOf(NearbySync.auto) }
        val ctx = LocalContext.current
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            Checkbox(checked = hr, onCheckedChange = {
                hr = it; NearbySync.shareHr = it
            })
            Text(stringResource(R.string.ns_hr), modifier = Modifier.weight(1f))
        }
        HintText(stringResource(R.string.ns_hr_hint))
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // Both copies of the flag are written before resumeAuto or pauseAuto is called in this
            // same handler.
            Checkbox(checked = au, onCheckedChange = {
                au = it; NearbySync.auto = it
                // Включение возобновляет авто-обмен, выключение приостанавливает.
                if (it) NearbySync.resumeAuto(ctx) else NearbySync.pauseAuto(ctx)
            })
            Text(stringResource(R.string.ns_auto), modifier = Modifier.weight(1f))
        }
        HintText(stringResource(R.string.ns_auto_hint))
        // Фоновый режим доступен только при включённом авто-обмене.
        var bg by remember { mutableStateOf(NearbyBg.on) }
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // enabled = au only greys the box out. Turning auto off leaves bg and NearbyBg.on
            // unchanged. Checking calls NearbySync.resumeAuto, not a NearbyBg method; unchecking
            // calls NearbyBg.stopByUser.
            Checkbox(checked = bg, onCheckedChange = {
                bg = it; NearbyBg.on = it
                if (!it) NearbyBg.stopByUser(ctx) else NearbySync.resumeAuto(ctx)
            }, enabled = au)
            Text(stringResource(R.string.nsbg_on), modifier = Modifier.weight(1f))
        }
        // The hint is chosen from NearbyBg.running.value each time this composable recomposes.
        HintText(stringResource(if (NearbyBg.running.value) R.string.nsbg_running else R.string.nsbg_hint))
        PButton(stringResource(R.string.ns_button), { open = true }, Modifier.fillMaxWidth())
    }
    // The dialog is composed outside PCard, after the card's content.
    if (open) NearbySyncDialog { open = false }
}

/** Диалог: поиск, подключение и прогресс обмена. */
@Composable
fun NearbySyncDialog(onClose: () -> Unit) {
    val ctx = LocalContext.current
    // Starts only if every requested permission was granted; any denial sets state to "perm",
    // which the dialog shows as the ns_perm text.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { res ->
        if (res.values.all { it }) NearbySync.start(ctx) else NearbySync.state.value = "perm"
    }

    // The Unit key runs this effect once each time the dialog enters composition, and onDispose
    // runs once when it leaves.
    DisposableEffect(Unit) {
        // Keeps only the permissions not yet granted. An empty list starts the search directly,
        // with no system prompt.
        val missing = NearbySync.permissions().filter {
            ContextCompat.checkSelfPermission(ctx, it) != PackageManager.PERMISSION_GRANTED
        }
        // Уже подключены — только показать диалог, не перезапускать поиск.
        if (NearbySync.state.value == "connected") {
            // Clearing background hides NearbySyncStrip unless autoRun is set.
            NearbySync.background.value = false
        } else if (missing.isEmpty()) NearbySync.start(ctx)
        else launcher.launch(missing.toTypedArray())
        onDispose {
            if (NearbySync.state.value == "connected") {
                // Диалог закрыт при активном соединении — обмен продолжается в фоне.
                NearbySync.background.value = true
                // Reached when the dialog closes on a live connection. Background is set before
                // watch is called, so the strip can appear.
                NearbySync.watch(ctx)
            } else {
                NearbySync.stop(ctx)
                // Clearing state makes the dialog's when show nothing on its next opening and
                // keeps the strip hidden. resumeAuto runs after stop.
                NearbySync.state.value = ""
                NearbySync.resumeAuto(ctx)   // вернуть авто-обмен после ручной сессии
            }
        }
    }

    // State is read once per composition, and the when below picks a branch from this value. An
    // unknown value shows only the title and button.
    val st = NearbySync.state.value
    AlertDialog(
        onDismissRequest = onClose, title = { Text(NearbySync.title()) },
        text = { Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            when (st) {
                "search" -> { Text(stringResource(R.string.ns_search2)); LinearProgressIndicator(Modifier.fillMaxWidth()) }
                "connected" -> {
                    Text(stringResource(R.string.ns_connected, NearbySync.peer.value))
                    // Текущий принимаемый файл с его прогрессом.
                    val n = NearbySync.curName.value
                    // An empty curName means no file is in progress, so an indeterminate bar is
                    // shown.
                    if (n.isNotEmpty()) {
                        Text(stringResource(R.string.ns_receiving, n))
                        LinearProgressIndicator(progress = { NearbySync.curProg.floatValue }, modifier = Modifier.fillMaxWidth())
                    } else {
                        LinearProgressIndicator(Modifier.fillMaxWidth())
                    }
                    HintText(stringResource(R.string.ns_video_tip))
                    // The count and bar combine both directions. For example, expected 3, outTotal
                    // 2, got 1 and sent 1 show 2 of 5. When both totals are zero, the block is
                    // skipped.
                    if (NearbySync.expected.value + NearbySync.outTotal.value > 0) {
                        val have = NearbySync.got.value + NearbySync.sent.value
                        val total = NearbySync.expected.value + NearbySync.outTotal.value
                        Text(stringResource(R.string.ns_count, have, total))
                        LinearProgressIndicator(
                            progress = {
                                NearbySync.progress(
                                    NearbySync.got.value, NearbySync.expected.value,
                                    NearbySync.sent.value, NearbySync.outTotal.value,
                                    if (NearbySync.curName.value.isNotEmpty()) NearbySync.curProg.floatValue else 0f)
                            },
                            modifier = Modifier.fillMaxWidth())
                    }
                    HintText(stringResource(R.string.ns_can_close))
                }
                "done" -> Text(stringResource(R.string.ns_done, NearbySync.peer.value, NearbySync.got.value, NearbySync.sent.value))
                "perm" -> Text(stringResource(R.string.ns_perm))
                "error" -> Text(stringResource(R.string.ns_error))
            }
            // Счётчики полученных и отправленных файлов — только при соединении и по завершении.
            val npres = st == "connected" || st == "done"
            // The counters appear in the "connected" and "done" states only.
            if (npres) {
                HintText(stringResource(R.string.ns_files2,
                    NearbySync.got.value, NearbySync.sent.value))
            }
        } },
        confirmButton = { TextButton(onClose) { Text(stringResource(R.string.no)) } },
    )
}

/** Кнопка синхронизации для панели инструментов, открывает диалог. */
@Composable
fun SyncButton() {
    var open by remember { mutableStateOf(false) }
    // Each SyncButton holds its own open flag, so several buttons can each open a separate dialog.
    ToolButton(ToolIcons.sync, stringResource(R.string.tb_sync), { open = true })
    if (open) NearbySyncDialog { open = false }
}

/** Полоса состояния обмена: видна при соединении, если диалог закрыт (background)
 *  или идёт авто-обмен; тап открывает полный диалог. */
@Composable
fun NearbySyncStrip() {
    // The dialog opened from the strip stays while it hides the strip (it clears background).
    var open by remember { mutableStateOf(false) }
    if (open) NearbySyncDialog { open = false }
    // The strip is shown only when connected and at least one of background or autoRun is true.
    // For example, connected with background false and autoRun false returns early, but a dialog
    // already composed above stays open.
    if (NearbySync.state.value != "connected" ||
        (!NearbySync.background.value && !NearbySync.autoRun.value)) return
    // Computed during composition. The bar's lambda returns this captured value.
    val p = NearbySync.progress(
        NearbySync.got.value, NearbySync.expected.value,
        NearbySync.sent.value, NearbySync.outTotal.value,
        if (NearbySync.curName.value.isNotEmpty()) NearbySync.curProg.floatValue else 0f)
    val c = MaterialTheme.colorScheme
    Surface(Modifier.fillMaxWidth().clickable { open = true }, color = c.secondaryContainer) {
        Column(Modifier.padding(horizontal = 12.dp, vertical = 6.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(
                stringResource(R.string.ns_strip, NearbySync.peer.value,
                    NearbySync.got.value + NearbySync.sent.value,
                    NearbySync.expected.value + NearbySync.outTotal.value),
                style = MaterialTheme.typography.labelLarge)
            // Nonzero totals give a determinate bar; zero totals give an indeterminate one.
            if (NearbySync.expected.value + NearbySync.outTotal.value > 0)
                LinearProgressIndicator(progress = { p }, modifier = Modifier.fillMaxWidth())
            else
                LinearProgressIndicator(Modifier.fillMaxWidth())
        }
    }
}
