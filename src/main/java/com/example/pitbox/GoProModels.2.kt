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

/**
 * Tabell: GoPro-modell x funktion -> ikon.
 */
@Composable
fun GoProModelTable(pick: Boolean) {
    // An empty mine falls back to "hero13", which must exist in ALL or the lookup below throws.
    var sel by remember { mutableStateOf(if (GoProModels.mine.isEmpty()) "hero13" else GoProModels.mine) }
    val choices = GoProModels.ALL.map { it.id to (if (it.id == "older") stringResource(R.string.gm_older) else it.name) }
    // The choice is written back to GoProModels.mine only when pick is true; otherwise it lasts
    // only while this composable is shown.
    ChoiceRow(choices, sel) { sel = it; if (pick) GoProModels.mine = it }
    // first throws NoSuchElementException if sel matches no id in ALL, including a stored mine
    // value that is not listed there.
    val m = GoProModels.ALL.first { it.id == sel }
    Column {
        for (k in GoProModels.FEATURES) {
            // A feature missing from the model's map counts as 0 and shows ❌.
            val s = m.f[k] ?: 0
            Row(Modifier.fillMaxWidth().padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                // 0=finns ej, 1=delvist, 2=fullt
                Text(if (s == 2) "✅" else if (s == 1) "⚠️" else "❌", modifier = Modifier.width(32.dp))
                // Any key not listed here gets the preview label.
                Text(
                    stringResource(when (k) {
                        "preset" -> R.string.gm_f_preset; "status" -> R.string.gm_f_status
                        "acc" -> R.string.gm_f_acc; "ble" -> R.string.gm_f_ble
                        "gps" -> R.string.gm_f_gps; "usb" -> R.string.gm_f_usb
                        "wifi" -> R.string.gm_f_wifi; "clock" -> R.string.gm_f_clock
                        "light" -> R.string.gm_f_light; else -> R.string.gm_f_preview
                    }),
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }
    }
    HintText(stringResource(R.string.gm_table_hint))
}
