/*
 * Shows a Compose card that loads the stored format state and the device list off the main thread,
 * lists each device with its last sync time, and offers renaming, format repair and retiring a
 * device. Loading runs in a LaunchedEffect keyed on a reload counter. Each action goes through
 * work, which marks the card busy, runs the action on the IO dispatcher, replaces the shown result
 * lines and bumps the counter so the data is loaded again. The busy flag disables the repair,
 * retire and rename buttons while a job runs.
 */
package ch.quavivia.nassync.ui

import android.text.format.DateUtils
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import ch.quavivia.nassync.Nas
import ch.quavivia.nassync.tech.DeviceEntry
import ch.quavivia.nassync.tech.DeviceRegistry
import ch.quavivia.nassync.tech.RenamePlan
import ch.quavivia.nassync.tech.RenamePlans
import ch.quavivia.nassync.tech.TechRename
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ch.quavivia.nassync.R

/**
 * Das Formatblatt und die dauerhaften Geräte: Formatstand, Geräteliste und Umbenennung.
 * Nicht stillgelegte Geräte lassen sich hier stilllegen (`retireDevice`).
 */
@Composable
fun RenameCard() {
    val host = Nas.host
    // A null plan, or one whose list has not been received, leads to the rename-off hint further
    // down.
    val plan: RenamePlan? = RenamePlans.of(host.renameKey)
    val formatState = remember { mutableStateOf<FormatState>(FormatState.Loading) }
    val devices = remember { mutableStateOf<List<DeviceEntry>>(emptyList()) }
    val lines = remember { mutableStateListOf<String>() }
    val busy = remember { mutableStateOf(false) }
    val askRepair = remember { mutableStateOf(false) }
    val askRetire = remember { mutableStateOf<DeviceEntry?>(null) }
    // Only a counter: each increment changes the LaunchedEffect key and so restarts the load.
    val reload = remember { mutableIntStateOf(0) }
    val scope = rememberCoroutineScope()

    // loadFormatAndDevices writes its results into the two states, which recomposes the card.
    LaunchedEffect(reload.intValue) {
        withContext(Dispatchers.IO) { loadFormatAndDevices(formatState, devices) }
    }
    // Read once per composition so every blocking check below compares against the same time.
    val now = System.currentTimeMillis()

    NCard {
        NTitle(stringResource(R.string.ns_rename_title))

        when (val f = formatState.value) {
            FormatState.Unreadable -> InfoBox(Msg.Kind.ERR, stringResource(R.string.ns_format_broken)) {
                // Repair is only offered when the host has a base format to repair with.
                if (host.baseFormat() != null) {
                    Button(onClick = { askRepair.value = true }, enabled = !busy.value) {
                        Text(stringResource(R.string.ns_format_repair))
                    }
                }
            }
            is FormatState.Error -> NHint(stringResource(R.string.ns_bk_unreachable, f.why))
            else -> {}
        }

        // immer gezeigt, nicht nur bei mehreren Geräten
        Text(stringResource(R.string.ns_dev_title))
        // Newest sync first; a device with lastSync 0 sorts last and shows "?" as its age.
        for (d in devices.value.sortedByDescending { it.lastSync }) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                val ago = if (d.lastSync > 0) DateUtils.getRelativeTimeSpanString(d.lastSync).toString() else "?"
                // Gerät, das die Umstellung gerade aufhält, wird mit "! " markiert
                val late = DeviceRegistry.blocking(listOf(d), now).isNotEmpty()
                val prefix = if (late) "! " else ""
                NHint(prefix + stringResource(
                    when {
                        // Retired is tested first, so a retired legacy device is shown as retired.
                        d.retired -> R.string.ns_dev_line_retired
                        d.legacy -> R.string.ns_dev_line_old
                        else -> R.string.ns_dev_line
                    },
                    d.name, d.appVersion.toString(), ago,
                ))
                if (!d.retired) {
                    TextButton(onClick = { askRetire.value = d }, enabled = !busy.value) {
                        Text(stringResource(R.string.ns_dev_retire))
                    }
                }
            }
        }

        // Null unless loading succeeded, so an unreadable or unreachable format counts as unknown
        // below.
        val f = (formatState.value as? FormatState.Ok)?.f
        val offer = if (plan != null && plan.listReceived) plan else null
        if (offer == null) {
            NHint(stringResource(R.string.ns_rename_off))
        } else {
            // Done when every rename target already appears in f.renamed; with an empty rename
            // list this is true as soon as f is known.
            if (f != null && offer.renames.all { it.to in f.renamed }) {
                NHint(stringResource(R.string.ns_rename_done))
            } else if (!TechRename.canRename(offer, f, devices.value, now)) {
                // With no known format this falls back to 1, and maxOf keeps the value passed on
                // at 1 or more.
                val format = f?.format ?: 1
                // If no device is reported as blocking, the hint shows "?" in place of names.
                val who = DeviceRegistry.blocking(devices.value, now, maxOf(1, format))
                val name = who.joinToString(", ") { it.name }
                NHint(stringResource(R.string.ns_rename_wait, name.ifEmpty { "?" }))
            } else {
                OutlinedButton(
                    onClick = {
                        work(scope, busy, lines, reload) { runRename(offer, host, f) }
                    },
                    enabled = !busy.value,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(stringResource(R.string.ns_rename_btn)) }
            }
        }
        // Result lines of the last finished job, kept until the next job replaces them.
        lines.forEach { NHint("• $it") }
    }

    if (askRepair.value) {
        AlertDialog(
            onDismissRequest = { askRepair.value = false },
            confirmButton = {
                Button(onClick = {
                    askRepair.value = false
                    work(scope, busy, lines, reload) { repairFormat(host) }
                }) { Text(stringResource(R.string.ns_format_repair)) }
            },
            dismissButton = {
                TextButton(onClick = { askRepair.value = false }) { Text(stringResource(R.string.action_cancel)) }
            },
            title = { Text(stringResource(R.string.ns_format_repair)) },
            text = { Text(stringResource(R.string.ns_format_repair_q)) },
        )
    }
    // The dialog stays open while a device is held here; confirming clears it before the job
    // starts, so it cannot be confirmed twice.
    askRetire.value?.let { d ->
        AlertDialog(
            onDismissRequest = { askRetire.value = null },
            confirmButton = {
                Button(onClick = {
                    askRetire.value = null
                    work(scope, busy, lines, reload) { retireDevice(d) }
                }) { Text("OK") }
            },
            dismissButton = {
                TextButton(onClick = { askRetire.value = null }) { Text(stringResource(R.string.action_cancel)) }
            },
            title = { Text(d.name) },
            text = { Text(stringResource(R.string.ns_dev_retire_q, d.name)) },
        )
    }
}

/**
 * Runs one action in the card's coroutine scope; block returns the lines to show as the result.
 */
private fun work(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    lines: SnapshotStateList<String>,
    reload: MutableIntState,
    block: suspend () -> List<String>,
) {
    // Set before launching, so the buttons are disabled in the same frame as the click.
    busy.value = true
    scope.launch {
        val out = withContext(Dispatchers.IO) { block() }
        // The new lines replace the previous job's lines instead of adding to them.
        lines.clear(); lines.addAll(out)
        busy.value = false
        // Bumping the counter reloads the format and devices so the card shows the state after the
        // action.
        reload.intValue++
    }
}
