package com.example.pitbox

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/** Titre comme dans la barre de section (fold-first). */
val LocalFold = compositionLocalOf<FoldSpec?> { null }
val LocalFoldTitle = compositionLocalOf<String?> { null }
val LocalFoldInfos = compositionLocalOf<List<String>?> { null }

// -- fold-first layout --------------------------------------------------------

@Composable
fun ColumnScope.FoldCardContent(
    fold: FoldSpec,
    open: Boolean,
    infos: SnapshotStateList<String>,
    showInfo: MutableState<Boolean>,
    content: @Composable ColumnScope.() -> Unit
) {
    // -- card header: fold toggle, info button and lock toggle ----------------
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .clickable { Folds.setOpen(fold.key, !open) }
            .padding(horizontal = 18.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weight makes the title column take the leftover width, pushing the controls to the right
        // edge.
        Column(Modifier.weight(1f)) {
            Text(fold.title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            // The summary only replaces the body while folded, and is kept to one ellipsized line
            // so the header height stays stable.
            if (!open && fold.summary.isNotBlank())
                Text(
                    fold.summary,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
        }
        // The info button appears only when the card is open and there is something to show:
        // collected info lines or a CardHelp entry for this key.
        if (open && (infos.isNotEmpty() || CardHelp.id(fold.key) != null))
            IconButton(onClick = { showInfo.value = !showInfo.value }) { Text("ℹ") }
        // The icon's own clickable takes the tap, so toggling the lock does not also fold the card
        // through the row's clickable.
        if (open) {  // edit controls hidden while folded
            val locked = Folds.locked(fold.key)
            val label = stringResource(if (locked) R.string.fold_unlock else R.string.fold_lock)
            Icon(
                if (locked) ToolIcons.Lock else ToolIcons.LockOpen,
                label,
                Modifier
                    .alpha(if (locked) 0.9f else 0.4f)
                    .clickable(onClickLabel = label) { Folds.setLocked(fold.key, !locked) }
                    .padding(horizontal = 8.dp, vertical = 10.dp)
                    .size(18.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        Text(
            if (open) "▾" else "▸",
            style = MaterialTheme.typography.titleLarge,
            color = MaterialTheme.colorScheme.primary
        )
    }
    // Depends only on showInfo, so a dialog left open stays up even after the card is folded.
    if (showInfo.value) {
        AlertDialog(
            onDismissRequest = { showInfo.value = false },
            confirmButton = { TextButton(onClick = { showInfo.value = false }) { Text("OK") } },
            title = { Text(fold.hide ?: fold.title) },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    val help = CardHelp.id(fold.key)
                    if (help != null) Text(stringResource(help))
                    if (infos.isEmpty()) {
                        // Placeholder only when there is neither a help string nor any info line.
                        if (help == null) Text("Aucune information supplémentaire.")
                    } else infos.forEachIndexed { i, ln ->
                        Text((if (i == 0) "🔎  " else " ") + ln)
                    }
                }
            }
        )
    }

    // -- card body, shown only while the card is open -------------------------
    if (open) {
        // Inside the card body LocalFold reads null, LocalFoldTitle gets the hide text when set
        // (else the title), and LocalFoldInfos exposes the same list this card's info dialog
        // shows.
        CompositionLocalProvider(
            LocalFold provides null,
            LocalFoldTitle provides (fold.hide ?: fold.title),
            LocalFoldInfos provides infos
        ) {
            // Gives content its own ColumnScope receiver inside the provider.
            Column { content() }
        }
    }
}
