/*
 * Shows a Compose card that, after a reinstall, lists leftover device-registry entries and lets
 * the user retire them one at a time. The composable reads two stored values to decide whether to
 * render at all, then loads the candidate list once off the main thread. Clicking an entry sets
 * `ask`, which opens a confirmation dialog. A confirmed retire runs on the IO dispatcher and, only
 * on success, drops the entry from `list` and puts its name in `done`.
 */
package ch.quavivia.nassync.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import androidx.compose.runtime.LaunchedEffect

import ch.quavivia.nassync.Nas
import ch.quavivia.nassync.R
import ch.quavivia.nassync.tech.DeviceEntry
import ch.quavivia.nassync.tech.DeviceRegistry

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Spuren nach einer Neuinstallation: bietet an, veraltete Einträge eines
 * früheren Installats im Geräte-Register stillzulegen. Die Karte erscheint
 * nur in den ersten 30 Tagen nach `first_run_at` und nicht mehr, sobald der
 * "beantwortet"-Merker gesetzt ist.
 */
@Composable
fun ReinstallCard() {
    val store = Nas.store
    val first = store.long("first_run_at")
    if (store.str("reinstall_answered") == "1" || first == 0L) return
    // The window is 30 × 24 × 3600 × 1000 = 2,592,000,000 ms, and the leading 30L keeps the
    // product in Long.
    if (System.currentTimeMillis() - first > 30L * 24 * 3600 * 1000) return

    var list by remember { mutableStateOf<List<DeviceEntry>>(emptyList()) }
    var ask by remember { mutableStateOf<DeviceEntry?>(null) }
    // Holds the name of the most recently retired entry, and an empty string means nothing has
    // been retired yet.
    var done by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()

    // Nur alte, nicht stillgelegte Einträge fremden Namens ohne oder mit
    // demselben Benutzer; ein unlesbares Register ergibt eine leere Liste.
    LaunchedEffect(Unit) {
        list = withContext(Dispatchers.IO) {
            runCatching {
                val (c, root) = primary()
                val me = store.deviceName
                val user = store.settings().user
                Nas.registry(c, root).filter {
                    it.legacy && !it.retired && it.name != me &&
                        (it.user.isBlank() || it.user == user)
                }
            }.getOrDefault(emptyList())
        }
    }
    // Returns until loading yields candidates. Once the last entry is retired, a non-empty `done`
    // keeps the card up so the success message stays visible.
    if (list.isEmpty() && done.isEmpty()) return

    NCard {
        NTitle(stringResource(R.string.ns_reinstall_title))
        if (done.isNotEmpty()) {
            InfoBox(Msg.Kind.OK, stringResource(R.string.ns_dev_retired, done))
        }
        NHint(stringResource(R.string.ns_reinstall_text))
        list.forEach { d ->
            TextButton(onClick = { ask = d }) {
                Text(stringResource(R.string.ns_reinstall_this, d.name))
            }
        }
        // Clearing both states makes the check above return on the next recomposition, and the
        // stored flag makes the early return fire in every later composition.
        TextButton(onClick = {
            store.putStr("reinstall_answered", "1")
            list = emptyList()
            done = ""
        }) { Text(stringResource(R.string.ns_th_keep)) }
    }
    ask?.let { d ->
        AlertDialog(
            onDismissRequest = { ask = null },
            confirmButton = {
                Button(onClick = {
                    ask = null
                    scope.launch {
                        // `ask` is cleared before launching, so the dialog closes at once. An
                        // exception while retiring becomes false, leaving `list` and `done`
                        // unchanged.
                        val ok = withContext(Dispatchers.IO) {
                            runCatching {
                                val (c, root) = primary()
                                DeviceRegistry.retire(c, root, d)
                            }.getOrDefault(false)
                        }
                        if (ok) {
                            done = d.name
                            // Subtracting builds a new list without the first element equal to
                            // `d`, and assigning it triggers recomposition.
                            list = list - d
                        }
                    }
                }) { Text(stringResource(R.string.ns_dev_retire_btn)) }
            },
            dismissButton = {
                TextButton(onClick = { ask = null }) { Text(stringResource(R.string.ns_btn_cancel)) }
            },
            title = { Text(d.name) },
            text = { Text(stringResource(R.string.ns_dev_retire_q, d.name)) },
        )
    }
}
