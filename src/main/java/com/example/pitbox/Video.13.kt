package com.example.pitbox

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Checkbox
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

// Content of the export delete dialog: the item label, the list/video choice and,
// for "video", where to delete (here and, when on the NAS, the NAS copy too).
@Composable
private fun ExportDeleteDialogContent(
    e: VideoExports.Item,
    onNas: Boolean,
    modeState: MutableState<String>,
    hereState: MutableState<Boolean>,
    nasState: MutableState<Boolean>
) {
    // These delegate to the caller's states, so every click here writes straight into values the
    // caller reads.
    var mode by modeState
    var here by hereState
    var nas by nasState

    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(e.label)
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Only "list" or "video" are ever set here. Any other starting mode selects neither
            // button and hides the checkboxes.
            RadioButton(selected = mode == "list", onClick = { mode = "list" })
            Text(stringResource(R.string.expd_list))
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            RadioButton(selected = mode == "video", onClick = { mode = "video" })
            Text(stringResource(R.string.expd_video))
        }
        // The location checkboxes show only for "video". Switching back to "list" hides them but
        // keeps here and nas as they were, so the caller's states may still hold earlier ticks.
        if (mode == "video") {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(checked = here, onCheckedChange = { here = it })
                Text(stringResource(R.string.expd_here))
            }
            // When onNas is false the nas state is still passed in but can't be changed here.
            if (onNas) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = nas, onCheckedChange = { nas = it })
                    Text(stringResource(R.string.expd_nas))
                }
            }
            HintText(stringResource(R.string.expd_hint))
        }
    }
}
