package com.example.pitbox

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

// The help-key local, the movable card title row with its hide/show toggle,
// a slot wrapper for card content, and the routine that places a dragged card
// after a drop.
val LocalCardHelpKey = compositionLocalOf<String?> { null }

/**
 * Per screen, the card keys in each column plus a float; dropNow drops nothing for a screen
 * missing here.
 */
internal val lastCols = HashMap<String, Pair<List<List<String>>, Float>>()

@Composable
internal fun androidx.compose.foundation.layout.ColumnScope.movableCardBody(title: String, screen: String, saved: CardOrder.Saved, hiddenNow: Boolean, key: String) = Row(
    Modifier
        .fillMaxWidth()
        .heightIn(min = 52.dp)
        .padding(horizontal = 14.dp),
    horizontalArrangement = Arrangement.Start,
    verticalAlignment = Alignment.CenterVertically
) {
    Text("⠿", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.titleLarge)
    Text(
        title,
        Modifier.weight(1f).padding(start = 10.dp),
        fontWeight = FontWeight.SemiBold,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        style = MaterialTheme.typography.titleMedium
    )
    // The key is removed from hidden when hiddenNow and added otherwise, then saved.
    TextButton(onClick = {
        CardOrder.save(screen, saved.copy(hidden = if (hiddenNow) saved.hidden - key else saved.hidden + key))
    }) {
        Text(if (hiddenNow) "🙈" else "👁", style = MaterialTheme.typography.titleLarge)
    }
}

@Composable
internal fun movableSlot(content: @Composable () -> Unit) = content()

fun CardOrder.dropNow(screen: String) {
    val (key, gx, gy) = drag.value ?: return
    // The drag is cleared before the lookups below, so it ends even when no column layout or
    // rectangle is found and nothing is saved.
    drag.value = null
    val (cols, ww) = lastCols[screen] ?: return
    val r = rects[key] ?: return
    // The drop point is the drag offset plus the card's rectangle centre, e.g. gx = 30 with centre
    // x = 100 gives x = 130.
    save(screen, drop(get(screen), cols, key, gx + r.center.x, gy + r.center.y, ww, rects))
}
