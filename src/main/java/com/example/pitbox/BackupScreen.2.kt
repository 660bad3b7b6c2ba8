package com.example.pitbox

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// A card with a title row and an info button that opens a help dialog.
@Composable
private fun BkSection(title: String, help: Int, content: @Composable () -> Unit) {
    // Held with remember, so an open dialog closes if the section leaves composition or the
    // activity is recreated.
    var show by remember { mutableStateOf(false) }
    PCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                title, Modifier.weight(1f),
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleMedium
            )
            IconButton(onClick = { show = true }) {
                Icon(Icons.Default.Info, contentDescription = null)
            }
        }
        content()
    }
    // Both dismissing and the OK button clear show.
    if (show) {
        AlertDialog(
            onDismissRequest = { show = false },
            confirmButton = {
                TextButton(onClick = { show = false }) {
                    Text(stringResource(android.R.string.ok))
                }
            },
            title = { Text(title) },
            text = { Text(stringResource(help)) }
        )
    }
}

@Composable
private fun SpaceBar(used: Long, free: Long) {
    // A total of zero or less draws neither the bar nor the hint text.
    if (used + free <= 0L) return
    val p = StorageUse.pct(used, free)
    val gb = stringResource(R.string.vs_gb)
    val mb = stringResource(R.string.vs_mb)
    // Level 1 draws orange, level 2 red, and any other level the theme's primary color.
    val col = when (StorageUse.level(p)) {
        1 -> Color(0xFFF57C00)
        2 -> Color(0xFFD32F2F)
        else -> MaterialTheme.colorScheme.primary
    }
    // p is read as a percentage, so progress takes p / 100f; for example p = 75 gives 0.75.
    LinearProgressIndicator(
        progress = { p / 100f },
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 0.dp, vertical = 2.dp),
        color = col
    )
    // The second size is the total, used + free, not the used amount.
    HintText(
        stringResource(
            R.string.bk2_free, VideoNas.sizeText(free, gb, mb),
            VideoNas.sizeText(used + free, gb, mb)
        )
    )
}
