/*
 * Search UI for Layout 2: the header button keeps a local open flag that shows a dialog bound to
 * the shared query and result held in Folds. Each edit stores the query and reruns Folds.doSearch,
 * and the dialog shows the match position from Folds.result. Prev and Next step through matches,
 * call Injector.write, then toast Folds.status. FoldSpec pairs a key and title with a composable
 * body.
 */
package com.example.pitbox

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

data class FoldSpec(val key: String, val title: String, val body: @Composable () -> Unit)

/** Search button in the header (Layout 2) that opens the search dialog. */
@Composable
fun SearchButton() {
    /**
     * The early return skips everything below, so no button and no open state exist while
     * Layout2.on is false.
     */
    if (!Layout2.on) return
    /**
     * Kept with remember, so the flag lasts across recompositions but not across a configuration
     * change.
     */
    var open by remember { mutableStateOf(false) }
    ToolButton(ToolIcons.search, stringResource(R.string.tb_search), onClick = { open = true })
    /**
     * The dialog is only composed while open is true, and onClose removes it by clearing the flag.
     */
    if (open) SearchDialog(onClose = { open = false })
}

@Composable
fun SearchDialog(onClose: () -> Unit) {
    val r = Folds.result.value
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text(stringResource(R.string.search_params)) },
        text = {
            Column {
                OutlinedTextField(
                    value = Folds.query.value,
                    onValueChange = { Folds.query.value = it; Folds.doSearch() },
                    label = { Text(stringResource(R.string.search_params)) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(6.dp))
                // A blank or whitespace-only query shows the hint; otherwise the index is shown
                // one-based, so index 0 with total 5 reads as 1 and 5.
                Text(
                    if (Folds.query.value.isBlank()) stringResource(R.string.search_hint)
                    else stringResource(R.string.search_count, r.index + 1, r.total),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 13.sp,
                )
            }
        },
        confirmButton = {
            // Prev, Next and Close share the confirm slot.
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The move runs first, then Injector.write, then the toast reads Folds.status, so
                // it shows the status after the move.
                androidx.compose.material3.TextButton(onClick = {
                    Folds.prev(); Injector.write(); android.widget.Toast.makeText(
                        Injector.ctx, Folds.status.value, android.widget.Toast.LENGTH_SHORT).show()
                }) { Text(stringResource(R.string.search_prev)) }
                androidx.compose.material3.TextButton(onClick = {
                    Folds.next(); Injector.write(); android.widget.Toast.makeText(
                        Injector.ctx, Folds.status.value, android.widget.Toast.LENGTH_SHORT).show()
                }) { Text(stringResource(R.string.search_next)) }
                // Close calls the same onClose as dismissing the dialog.
                androidx.compose.material3.TextButton(onClick = onClose) { Text(stringResource(R.string.search_close)) }
            }
        },
    )
}
