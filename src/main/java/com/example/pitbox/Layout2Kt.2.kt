package com.example.pitbox

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Card body of the edit-cards banner: hint, which card list is being edited, and reset/done actions.
@Composable
private fun ColumnScope.EditCardsBanner(screen: String) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Both banner texts use onPrimaryContainer, except the Debrief label, which takes
                // debriefColor.
                Text(stringResource(R.string.cards_edit_hint), color = MaterialTheme.colorScheme.onPrimaryContainer)
                // The Debrief cards are a different list than the Track ones, so name the one being edited.
                Text(
                    stringResource(if (Debrief.on) R.string.cards_edit_debrief else R.string.cards_edit_track),
                    color = if (Debrief.on) debriefColor else MaterialTheme.colorScheme.onPrimaryContainer,
                    fontWeight = FontWeight.Bold,
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Reset stores a freshly built CardOrder.Saved() under this screen's key and
                    // leaves CardOrder.editing untouched, so editing stays open afterwards.
                    TextButton(onClick = { CardOrder.save(screen, CardOrder.Saved()) }) { Text(stringResource(R.string.cards_edit_reset)) }
                    // Done writes no card order; it only sets CardOrder.editing to null.
                    TextButton(onClick = { CardOrder.editing.value = null }) { Text(stringResource(R.string.cards_edit_done)) }
                }
        }
}
