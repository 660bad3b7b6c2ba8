package com.example.pitbox

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun CarSpecsCard(specs: SnapshotStateMap<String, String>) {
    PCard {
        CardTitle(stringResource(R.string.specs_title))
        HintText(stringResource(R.string.specs_intro))
        // Expanded state is keyed by section index, so each section keeps its own toggle across
        // recomposition and saved-state restore. Reordering SECTIONS would shift which section is
        // open.
        CarSpecs.SECTIONS.forEachIndexed { i, (titleRes, fields) ->
            val filled = fields.count { !specs[it.first].isNullOrBlank() }
            // Only the first section starts expanded.
            var open by rememberSaveable(i) { mutableStateOf(i == 0) }
            Row(
                Modifier.fillMaxWidth().clickable { open = !open }.padding(vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    (if (open) "▾ " else "▸ ") + stringResource(titleRes),
                    modifier = Modifier.weight(1f), fontWeight = FontWeight.SemiBold,
                )
                // Passes the filled and total counts; for example, 2 non-blank fields out of 5
                // gives 2 and 5.
                HintText(stringResource(R.string.specs_filled, filled, fields.size))
            }
            if (open) {
                fields.forEach { (key, labelRes, hintRes) ->
                    // Free-text fields get a taller input.
                    val lines = when (key) { "comportement", "autre", "fiche" -> 3; else -> 1 }
                    // Edits write straight into the caller's map. Clearing a field stores an empty
                    // string rather than removing the key, and the filled count treats that as
                    // unfilled.
                    OutlinedTextField(
                        value = specs[key] ?: "",
                        onValueChange = { specs[key] = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text(stringResource(labelRes)) },
                        placeholder = hintRes?.let { { Text(stringResource(it)) } },
                        minLines = lines,
                    )
                }
            }
        }
    }
}
