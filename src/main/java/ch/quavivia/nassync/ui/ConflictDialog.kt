package ch.quavivia.nassync.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ch.quavivia.nassync.R
import ch.quavivia.nassync.merge.Choice
import ch.quavivia.nassync.merge.Conflict

/** A conflict to settle: the differing fields of both versions and the choices. */
@Composable
fun ConflictDialog(conflict: Conflict, onChoice: (Choice) -> Unit, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.ns_conflict_title, conflict.title)) },
        text = {
            Column(Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState())) {
                NHint(stringResource(R.string.ns_conflict_hint))
                for (f in conflict.differing) {
                    Text(f, fontWeight = FontWeight.SemiBold)
                    Text(stringResource(R.string.ns_conflict_mine, conflict.mine.fields[f] ?: "–"))
                    Text(stringResource(R.string.ns_conflict_theirs, conflict.theirs.by.ifEmpty { "?" },
                        conflict.theirs.fields[f] ?: "–"))
                    conflict.before[f]?.let { NHint(stringResource(R.string.ns_conflict_before, it)) }
                }
            }
        },
        confirmButton = {
            Column {
                TextButton(onClick = { onChoice(Choice.MINE) }) { Text(stringResource(R.string.ns_conflict_keep_mine)) }
                TextButton(onClick = { onChoice(Choice.THEIRS) }) { Text(stringResource(R.string.ns_conflict_keep_theirs)) }
                if (conflict.canKeepBoth) {
                    TextButton(onClick = { onChoice(Choice.BOTH) }) { Text(stringResource(R.string.ns_conflict_keep_both)) }
                }
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.ns_conflict_later)) } },
    )
}
