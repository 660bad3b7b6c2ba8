package com.example.pitbox

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// OK button of the name dialog: enabled only for a non-empty name that is not taken yet.
@Composable
private fun okButton(onOk: (String) -> Unit, t: String, clash: Boolean) =
    TextButton(remember(onOk, t) { { onOk(t) } }, enabled = t.isNotEmpty() && !clash) { Text("OK") }

@Composable
private fun cancelButton(onCancel: () -> Unit) = TextButton(onCancel) { Text("Annuler") }

// ── Petits composants ───────────────────────────────────────────────────
@Composable
private fun ModuleChip(selected: Boolean, label: String, onClick: () -> Unit, onLong: () -> Unit) {
    val cs = MaterialTheme.colorScheme
    val shape = RoundedCornerShape(8.dp)
    val bg = if (selected) cs.secondaryContainer else Color.Transparent
    // Selected chips show a fill and no border, and unselected chips show an outline on a
    // transparent fill. Only one of the two marks the state at a time.
    val border = if (selected) null else BorderStroke(1.dp, cs.outline)
    // A tap goes to onClick and a long press goes to onLong. The 32 dp minimum height keeps the
    // chip tall enough to press.
    Surface(
        modifier = Modifier
            .heightIn(min = 32.dp)
            .combinedClickable(onClick = onClick, onLongClick = onLong),
        shape = shape,
        color = bg,
        border = border,
    ) {
        Box(Modifier.padding(horizontal = 12.dp, vertical = 6.dp), contentAlignment = Alignment.CenterStart) {
            // The text colour is paired with the fill so the label stays readable in both states.
            Text(
                text = label,
                color = if (selected) cs.onSecondaryContainer else cs.onSurfaceVariant,
                style = MaterialTheme.typography.labelLarge,
            )
        }
    }
}
