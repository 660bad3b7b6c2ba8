/*
 * Shows a card asking the user to confirm a proposed folder layout from Nas, with its warning, any
 * reported doubts and found entries, and a button that accepts the proposal.
 */
package ch.quavivia.nassync.ui

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import ch.quavivia.nassync.Nas
import ch.quavivia.nassync.R

@Composable
fun LayoutCard() {
    // Nothing is drawn while layoutQuestion returns null.
    val q = Nas.layoutQuestion() ?: return
    // A missing "found" or "doubts" array yields an empty list rather than failing.
    val found = q.optJSONArray("found")?.let {
        (0 until it.length()).map { i -> it.getString(i) } } ?: emptyList()
    val doubts = q.optJSONArray("doubts")?.let {
        (0 until it.length()).map { i -> it.getString(i) } } ?: emptyList()
    NCard {
        NTitle(stringResource(R.string.ns_layout_title))
        HelpBox(R.string.ns_help_layout, "")
        InfoBox(Msg.Kind.WARN, stringResource(R.string.ns_layout_text, q.optString("folder")))
        // Doubt codes are matched as exact strings, each adding its own hint.
        if (doubts.contains("TECH_AT_BASE")) NHint(stringResource(R.string.ns_layout_tech))
        if (doubts.contains("DEVICES_AT_BASE")) NHint(stringResource(R.string.ns_layout_devices))
        if (found.isNotEmpty())
            NHint(stringResource(R.string.ns_layout_found, found.joinToString(", ")))
        NHint(stringResource(R.string.ns_layout_nothing))
        // The same question object is handed back when accepting.
        Button(onClick = { Nas.acceptLayout(q) }) {
            Text(stringResource(R.string.ns_layout_use, q.optString("proposal")))
        }
        NHint(stringResource(R.string.ns_layout_other))
    }
}
