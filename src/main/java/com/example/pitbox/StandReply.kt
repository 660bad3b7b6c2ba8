/*
 * Shows a dialog for the pending stand reply in Stand.reply and draws nothing when that value is
 * null. Dismissing it and pressing OK both run close(), which marks the message seen and clears
 * Stand.reply. The title includes the original session's time only when Stand.origWhen returns a
 * pair. A button reveals the original text.
 */
package com.example.pitbox

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.unit.dp

/** Popup DÉDIÉ au message de la réponse Stand. Affiche le message du stand,
 *  la date/heure de la session d'origine, et un bouton pour voir le débrief
 *  d'origine. */
@Composable
fun StandReplyHost() {
    val m = Stand.reply.value ?: return
    // Keyed on the message id, so each new reply starts with its original text hidden instead of
    // keeping the previous message's toggle.
    var show by remember(m.id) { mutableStateOf(false) }
    val orig = Stand.origWhen(m.origDate)
    // Marks the message seen before clearing the reply; m still holds the id at that point.
    fun close() { Stand.markSeen(m.id); Stand.reply.value = null }

    AlertDialog(
        onDismissRequest = { close() },
        title = {
            if (orig != null)
                Text(androidx.compose.ui.res.stringResource(R.string.l340_title_when, orig.first, orig.second))
            else
                Text(androidx.compose.ui.res.stringResource(R.string.l340_title))
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                GommeMsg(m.text, Mood.PEEK)
                // The toggle appears only when there is original text to reveal.
                if (m.origDebut.isNotBlank()) {
                    TextButton(onClick = { show = !show }) {
                        Text(androidx.compose.ui.res.stringResource(
                            if (show) R.string.l340_hide_orig else R.string.l340_show_orig))
                    }
                    // Shown in italics and guillemets below the button while the toggle is on.
                    if (show) Text("« ${m.origDebut} »", style = MaterialTheme.typography.bodySmall,
                        fontStyle = androidx.compose.ui.text.font.FontStyle.Italic)
                }
            }
        },
        confirmButton = { TextButton(onClick = { close() }) { Text("OK") } },
    )
}
