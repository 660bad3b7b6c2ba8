/*
 * Builds the dashboard settings card body: a ghost toggle, accent chips, performance goals, a
 * diagnostics mode picker shown only while paired, and, for each layout, its saved sets with their
 * actions. Each control keeps a remembered local copy of a Dash or Diag value so it redraws at
 * once, and writes each change back with ctx. The edit and naming states are only handed on to
 * editSet, renameSet and newSet.
 */
package com.example.pitbox

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable fun ColumnScope.dashboardCardBody(edit: MutableState<String?>, naming: MutableState<String?>) {
    CardTitle(stringResource(R.string.dashb_title))
    HintText(stringResource(R.string.dashb_hint))
    // Seeded once from Dash.ghostOn; the toggle updates the local copy for redraw and persists it
    // through Dash.ghostOn.
    var ghost by remember { mutableStateOf(Dash.ghostOn) }
    SwitchRow(stringResource(R.string.dashb_ghost), ghost, { ghost = it; Dash.ghostOn = it }, stringResource(R.string.dashb_ghost_hint))
    // Accent palette choice, seeded from the current HudAccent key.
    var acc by remember { mutableStateOf(HudAccent.key) }
    Text(stringResource(R.string.l389_accent), fontWeight = FontWeight.SemiBold)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        accentChips(acc)
    }
    HintText(stringResource(R.string.l389_accent_hint))
    PerfGoalsEditor()

    // Diagnostics overlay mode (off / simple / full), only offered while paired.
    if (DevMode.paired.value) {
        // Remembered only while this branch is composed, so after unpairing and pairing again it
        // is re-read from Diag.mode.
        var dm by remember { mutableStateOf(Diag.mode) }
        Text(stringResource(R.string.l377_title), fontWeight = FontWeight.SemiBold)
        // The first item of each pair is the value stored in Diag.mode; the second is the shown
        // label.
        val modes = listOf("off" to stringResource(R.string.l377_off), "simple" to stringResource(R.string.l377_simple), "full" to stringResource(R.string.l377_full))
        ChoiceRow(modes, dm, { v -> dm = v; Diag.mode = v })
        HintText(stringResource(R.string.l377_hint))
    }
    // One section per layout: portrait, landscape, square.
    for (p in listOf("p", "l", "s")) {
        // Any code other than "p" or "s", here "l", gets the landscape heading.
        Text(stringResource(if (p == "p") R.string.dashb_portrait else if (p == "s") R.string.dashb_square else R.string.dashb_landscape), fontWeight = FontWeight.SemiBold)
        if (p == "s") {
            HintText(stringResource(R.string.dashb_square_hint))
        }
        for (st in Dash.sets(p)) {
            // The default set is starred and gets no make-default button.
            val isDef = st.id == Dash.defaultId(p)
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A blank name falls back to the main-set label.
                Text((if (isDef) "★ " else "") + st.name.ifBlank { stringResource(R.string.dashb_main) }, Modifier.weight(1f))
                TextButton(onClick = { editSet(p, st, edit) }) { Text(stringResource(R.string.dashb_edit)) }
                if (!isDef) TextButton(onClick = { makeDefault(p, st) }) { Text(stringResource(R.string.dashb_default)) }
                TextButton(onClick = { renameSet(p, st, naming) }) { Text(stringResource(R.string.dashb_rename)) }
                // Delete is offered only when the layout has more than one set, so a layout with a
                // single set shows no delete button.
                if (Dash.sets(p).size > 1) TextButton(onClick = { deleteSet(p, st) }) { Text(stringResource(R.string.dashb_delete)) }
            }
        }
        PSecondaryButton(stringResource(R.string.dashb_new), { newSet(p, naming) }, Modifier.fillMaxWidth())
    }
    PSecondaryButton(stringResource(R.string.dashb_open), { openDashboard() }, Modifier.fillMaxWidth())
}
