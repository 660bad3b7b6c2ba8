package com.example.pitbox

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/**
 * Folds.set receives the inverse of open, so opening a fold writes false under its key.
 */
private fun setFoldOpen(f: FoldSpec, open: Boolean) { Folds.set(f.key, !open) }

private fun openInfo(showInfo: MutableState<Boolean>) { setShowInfo(showInfo, true) }

/**
 * Folds.setLock receives the inverse of locked, so locking writes false.
 */
private fun setFoldLock(f: FoldSpec, locked: Boolean) { Folds.setLock(f.key, !locked) }

private fun closeInfo(showInfo: MutableState<Boolean>) { setShowInfo(showInfo, false) }

@Composable
private fun foldInfoButton(showInfo: MutableState<Boolean>) {
    // The click lambda is remembered once and only closes the info.
    TextButton(onClick = remember { { setShowInfo(showInfo, false) } }) { Text(stringResource(android.R.string.ok)) }
}

@Composable
private fun foldTitle(f: FoldSpec) {
    Text(f.title)
}

@Composable
private fun foldBody(f: FoldSpec, infos: SnapshotStateList<String>) {
    Column(
        Modifier.heightIn(max = 480.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start
    ) {
        CardHelp.id(f.key)?.let { id -> Text(stringResource(id)) }
        // Repeated info lines show once, in first-seen order, after the optional help text.
        infos.distinct().forEach { Text(it) }
    }
}

@Composable
private fun foldContent(content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier.padding(start = 18.dp, end = 18.dp, bottom = 18.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
        content = content
    )
}
