package com.example.pitbox

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/** Tableau indicatif des chronos compatibles. */
@Composable
fun ChronoModelTable() {
    var sel by remember { mutableStateOf("racebox") }
    // The "phone" entry takes a localized label instead of its stored name.
    val opts = ChronoModels.ALL.map { it.id to if (it.id == "phone") stringResource(R.string.cm_phone) else it.name }
    ChoiceRow(opts, sel) { sel = it }
    // first throws if no model has this id; sel starts at "racebox" and changes only to ids
    // offered to ChoiceRow from ChronoModels.ALL.
    val m = ChronoModels.ALL.first { it.id == sel }
    Column {
        for (f in ChronoModels.FEATURES) {
            // A feature absent from the model's map counts as level 0 and shows ❌.
            val lvl = m.f[f] ?: 0
            Row(
                Modifier.fillMaxWidth().padding(vertical = 2.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                val label = when (lvl) { 2 -> "✅"; 1 -> "⚠️"; else -> "❌" }
                Text(label, modifier = Modifier.width(32.dp))
                // Any feature key not listed here falls back to the cm_f_gvert label.
                Text(
                    stringResource(
                        when (f) {
                            "laps" -> R.string.cm_f_laps
                            "live" -> R.string.cm_f_live
                            "import" -> R.string.cm_f_import
                            "g" -> R.string.cm_f_g
                            "memory" -> R.string.cm_f_memory
                            else -> R.string.cm_f_gvert
                        }
                    ),
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }
        // Start padding equals the 32 dp icon column, so the rate lines up with the feature
        // labels.
        Text(
            stringResource(R.string.cm_rate, m.hz),
            modifier = Modifier.padding(start = 32.dp, top = 2.dp),
            style = MaterialTheme.typography.bodyMedium
        )
        if (m.id == "alfano") HintText(stringResource(R.string.cm_alfano_hint))
        if (m.id in ChronoModels.TO_CONFIRM) HintText(stringResource(R.string.cm_confirm_hint))
        if (m.id == "vbo") HintText(stringResource(R.string.cm_vbo_hint))
        if (m.id == "raceboxmini") HintText(stringResource(R.string.rbm_mini))
    }
    HintText(stringResource(R.string.cm_table_hint))
}
