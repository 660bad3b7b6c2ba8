/*
 * Shows the contributor's circuit card: the role, an offline notice, versions to check, the user's
 * own versions and the shared circuits, each loaded for the current role by circuitsDevRefresh
 * into nullable state. A null list hides its whole section, while an empty one shows the none
 * hint. Bumping the reload counter, from the refresh button or a dialog that closes with changes,
 * reruns the load. The per-circuit dialog keeps its own tick counter to reload its versions after
 * a check, undo or republish, and reports back through onClose whether anything changed.
 */
package com.example.pitbox

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.launch

/** The contributor's "circuits" pane: shared circuits, versions to check (dev) or mine (conf, essai). */
@Composable
fun CircuitsDevScreen() {
    val role = CircuitShare.roleState.value
    val failed = remember { mutableStateOf(false) }
    val tracks = remember { mutableStateOf<List<CircuitShare.Track>?>(null) }
    val alerts = remember { mutableStateOf<List<CircuitShare.Ver>?>(null) }
    val mine = remember { mutableStateOf<List<CircuitShare.Ver>?>(null) }
    // Incrementing reload refetches without a role change, because it is a key of the
    // LaunchedEffect below.
    val reload = remember { mutableIntStateOf(0) }
    // The circuit whose dialog is shown; null means no dialog.
    val open = remember { mutableStateOf<CircuitShare.Track?>(null) }
    // A change of role or reload cancels any load still running and starts a new one.
    LaunchedEffect(role, reload.intValue) { circuitsDevRefresh(role, failed, tracks, alerts, mine) }

    PCard(title = stringResource(R.string.cs_chip)) {
        if (role.isNotEmpty()) HintText(stringResource(R.string.cs_dev_role, role))
        if (failed.value) HintText(stringResource(R.string.cs_offline))
        alerts.value?.let { l ->
            CardTitle(stringResource(R.string.cs_dev_pending))
            if (l.isEmpty()) HintText(stringResource(R.string.cs_dev_none))
            // A version line opens the dialog on a Track built from that version's key, name,
            // number and time.
            l.forEach { v -> VerLine(v) { open.value = CircuitShare.Track(v.key, v.name, v.ver, v.at) } }
        }
        mine.value?.let { l ->
            CardTitle(stringResource(R.string.cs_dev_mine))
            if (l.isEmpty()) HintText(stringResource(R.string.cs_dev_none))
            l.forEach { v -> VerLine(v) { open.value = CircuitShare.Track(v.key, v.name, v.ver, v.at) } }
        }
        tracks.value?.let { l ->
            CardTitle(stringResource(R.string.cs_dev_tracks))
            if (l.isEmpty()) HintText(stringResource(R.string.cs_dev_none))
            l.forEach { t ->
                TextButton(onClick = { open.value = t }) {
                    // A blank name falls back to the key, and day() gives an empty date when at is
                    // 0 or less.
                    Text("${t.name.ifBlank { t.key }} · v${t.ver} · ${day(t.at)}")
                }
            }
        }
        PSecondaryButton(stringResource(R.string.l316_refresh), { reload.intValue++ }, Modifier.fillMaxWidth())
    }
    // Closing clears open first, then bumps reload only when the dialog reports a change, so a
    // plain close does not refetch.
    open.value?.let { t -> TrackDialog(t, role) { changed -> open.value = null; if (changed) reload.intValue++ } }
}

@Composable
private fun VerLine(v: CircuitShare.Ver, onOpen: () -> Unit) {
    TextButton(onClick = onOpen) {
        Text("${v.name.ifBlank { v.key }} · " + stringResource(R.string.cs_dev_ver, v.ver, v.status, day(v.at)))
    }
}

/**
 * Converts epoch milliseconds to a calendar date in the device's time zone; 0 or a negative value
 * yields an empty string.
 */
private fun day(at: Long): String =
    if (at <= 0) "" else Instant.ofEpochMilli(at).atZone(ZoneId.systemDefault()).toLocalDate().toString()

/** One circuit: its published version and history, with check / undo / republish. */
@Composable
private fun TrackDialog(tr: CircuitShare.Track, role: String, onClose: (Boolean) -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val online = remember { mutableStateOf<CircuitShare.Online?>(null) }
    val vers = remember { mutableStateOf<List<CircuitShare.Ver>?>(null) }
    val msg = remember { mutableStateOf("") }
    val changed = remember { mutableStateOf(false) }
    val tick = remember { mutableIntStateOf(0) }
    // Keyed on tick, so each successful action reloads the online version and the version list;
    // vers stays null until the first load, which shows the reading hint.
    LaunchedEffect(tick.intValue) {
        val (o, l) = trackDialogTrack(tr)
        online.value = o; vers.value = l
    }
    AlertDialog(
        onDismissRequest = { onClose(changed.value) },
        title = { Text(tr.name.ifBlank { tr.key }) },
        text = {
            Column(Modifier.heightIn(max = 480.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(6.dp)) {
                online.value?.let { HintText(stringResource(R.string.cs_dev_online, it.ver)) }
                if (msg.value.isNotEmpty()) BodyText(msg.value)
                val l = vers.value
                if (l == null) HintText(stringResource(R.string.pbxi_reading))
                else if (l.isEmpty()) HintText(stringResource(R.string.cs_dev_none))
                l?.forEach { v ->
                    Text(stringResource(R.string.cs_dev_ver, v.ver, v.status, day(v.at)), fontWeight = FontWeight.Bold)
                    if (v.note.isNotBlank()) HintText(v.note)
                    ButtonRow {
                        // Check shows only for the dev role on a pending version.
                        if (role == "dev" && v.status == "pending") PSecondaryButton(stringResource(R.string.cs_dev_check), {
                            scope.launch { trackDialogCheck(ctx, v, changed, tick, msg) }
                        })
                        // Undo shows for the dev role on any version, or for anyone on their own
                        // version.
                        if (role == "dev" || v.mine) PSecondaryButton(stringResource(R.string.cs_dev_undo), {
                            scope.launch { trackDialogUndo(ctx, v, msg, changed, tick) }
                        })
                        // While online is still null, online.value?.ver is null, so the republish
                        // button shows on every version for the dev role.
                        if (role == "dev" && v.ver != online.value?.ver) PSecondaryButton(stringResource(R.string.cs_dev_republish), {
                            scope.launch {
                                // On success the dialog is marked changed and tick reloads it; a
                                // false result leaves the list as it is and shows the offline
                                // message.
                                if (trackDialogRepublish(v)) { changed.value = true; tick.intValue++ }
                                else msg.value = ctx.getString(R.string.cs_offline)
                            }
                        })
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = { onClose(changed.value) }) { Text(stringResource(R.string.l316_close)) } },
    )
}
