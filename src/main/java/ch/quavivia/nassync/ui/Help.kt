/*
 * Shows a collapsible help hint. A toggle button shows or hides the given string resource. When
 * expanded, a second button opens online help at `anchor` if `NasHelp.online` reports a
 * connection, and otherwise raises a flag that shows an offline note. The expanded state survives
 * configuration changes through `rememberSaveable`, while the offline flag does not and is cleared
 * on every toggle.
 */
package ch.quavivia.nassync.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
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
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.saveable.rememberSaveable
import ch.quavivia.nassync.R

/** Schmaler "ⓘ"-Knopf mit aufklappbarem Inline-Tipp und Link zur Online-Hilfe.
 *  Ist keine Verbindung vorhanden, erscheint statt der Online-Hilfe ein Offline-Hinweis. */
@Composable
fun HelpBox(text: Int, anchor: String) {
    val ctx = LocalContext.current
    var open by rememberSaveable { mutableStateOf(false) }
    var offline by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(
                onClick = { open = !open; offline = false },
                modifier = Modifier.heightIn(min = 48.dp),
            ) { Text(if (open) "ⓘ ▲" else "ⓘ") }
        }
        if (open) {
            NHint(stringResource(text))
            // This local `open` shadows the state variable. The lambda is kept per `ctx` and
            // `anchor`, so recompositions reuse the same click handler.
            val open: () -> Unit = remember(ctx, anchor) {
                { if (NasHelp.online(ctx)) { offline = false; NasHelp.open(ctx, anchor) } else { offline = true } }
            }
            TextButton(
                onClick = open,
            ) { Text(stringResource(R.string.ns_help_more)) }
            // The note appears only after a failed attempt and stays until the next toggle or a
            // later successful attempt.
            if (offline) NHint(stringResource(R.string.ns_help_offline))
        }
    }
}
