package com.example.pitbox

import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.HelpOutline
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import ch.quavivia.nassync.ui.ConflictDialog
import org.json.JSONObject

@Composable
private fun GuardCard() {
    val ctx = LocalContext.current
    // NAS-guard requests awaiting an answer; tapping one opens its confirmation.
    val requests = NasGuard.pending()
    var guardOpen by remember { mutableStateOf<JSONObject?>(null) }
    // The state is remembered before this return, so the slot order stays the same when requests
    // appear or disappear.
    if (requests.isEmpty()) return
    PCard {
        requests.forEach { req ->
            TextButton(onClick = { guardOpen = req }) {
                Text(stringResource(ch.quavivia.nassync.R.string.ns_guard_text, req.optInt("count"), req.optInt("in")))
            }
        }
    }
    guardOpen?.let { req ->
        GuardDialog(
            req,
            onConfirm = { NasGuard.confirm(req); guardOpen = null },
            onRefuse = { NasGuard.refuse(req); guardOpen = null },
        )
    }
}

@Composable
private fun ConflictsCard() {
    val ctx = LocalContext.current
    // Conflict list; SharedData.openFirst preselects the first entry.
    val conflicts = remember { mutableStateOf(SharedData.conflicts(ctx)) }
    val openConflict = remember { mutableStateOf<JSONObject?>(null) }
    // Read so that a change of the pending count recomposes this card.
    SharedData.pending.intValue
    // openFirst is a one-shot flag: it is cleared at once so the list reload and preselection run
    // only on the first composition that sees it set. An already open dialog is never replaced.
    if (SharedData.openFirst.value) {
        SharedData.openFirst.value = false
        conflicts.value = SharedData.conflicts(ctx)
        if (openConflict.value == null) openConflict.value = conflicts.value.firstOrNull()
    }
    if (conflicts.value.isEmpty()) return
    PCard {
        Text(stringResource(R.string.bk282_conflicts, conflicts.value.size), fontWeight = FontWeight.SemiBold)
        conflicts.value.forEach { item ->
            val openItem = remember(item) { { openConflict.value = item } }
            TextButton(onClick = openItem) { Text(SharedData.toConflict(item).title) }
        }
    }
    // Copied into a local so the null check smart-casts, and onChoice resolves the same item that
    // the dialog shows.
    val openItem = openConflict.value
    if (openItem != null) {
        // After a choice the item is resolved, the dialog closed and the list reloaded before a
        // sync is started.
        ConflictDialog(
            SharedData.toConflict(openItem),
            onChoice = { choice ->
                SharedData.resolve(ctx, openItem.getString("id"), choice)
                openConflict.value = null
                conflicts.value = SharedData.conflicts(ctx)
                SyncScheduler.runShared(ctx)
            },
            onDismiss = remember { { openConflict.value = null } },
        )
    }
}

/**
 * A card with a title, a help icon that opens the help string resource in a dialog, and the given
 * content.
 */
@Composable
private fun BkSection(title: String, help: Int, content: @Composable () -> Unit) {
    var dialog by remember { mutableStateOf(false) }
    PCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) takes the free width and pushes the help icon to the end of the row.
            Text(title, modifier = Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
            IconButton(onClick = { dialog = true }) {
                Icon(Icons.AutoMirrored.Filled.HelpOutline, contentDescription = stringResource(R.string.bk282_help))
            }
        }
        content()
    }
    if (dialog) {
        AlertDialog(
            onDismissRequest = { dialog = false },
            confirmButton = { TextButton(onClick = { dialog = false }) { Text(stringResource(android.R.string.ok)) } },
            title = { Text(title) },
            text = { Text(stringResource(help)) },
        )
    }
}
