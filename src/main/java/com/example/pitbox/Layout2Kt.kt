package com.example.pitbox

import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DragHandle
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

// Current dynamic-layout screen + column, so each Movable knows where/how wide it
// sits. Null ⇒ pass through.
val LocalCardScreen = compositionLocalOf<String?> { null }
/**
 * With no provider, a card is treated as sitting in column 1.
 */
val LocalCardCol = compositionLocalOf { 1 }

// The current card's key, provided to the card's content. Null ⇒ the content isn't
// inside a Movable card.
val LocalCardHelpKey = compositionLocalOf<String?> { null }

/**
 * Wrap a top-level card. Honors the visibility [Level] (off ⇒ dropped).
 *  • layout OFF / no screen ⇒ the original content, unchanged.
 *  • edit mode ON ⇒ a card with a drag handle, the title and a hide/show toggle;
 *    a long-press drag moves it.
 *  • edit mode OFF ⇒ the original content, with [LocalCardHelpKey] set to this card.
 */
@Composable
fun Movable(key: String, title: String, content: @Composable () -> Unit) {
    // The visibility level is checked before the layout switch, so a card whose level is off is
    // dropped even when layout is off.
    if (!Level.show(key)) return
    val screen = LocalCardScreen.current
    // This card's key is not provided here, so its content sees whatever help key surrounds it.
    if (screen == null || !Layout2.on) {
        content()
        return
    }
    // tick = the order-changed signal; read it so every card recomposes in lockstep.
    CardOrder.tick.intValue
    val scr = CardOrder.get(screen)
    // Only the screen whose name matches the editing value is in edit mode; other screens render
    // normally.
    val editing = CardOrder.editing.value == screen
    val hidden = scr.hidden.contains(key)
    // Outside edit mode a hidden card shows nothing; in edit mode it still renders
    // (dimmed) so it can be turned back on.
    if (hidden && !editing) return
    val col = LocalCardCol.current
    // The drag gesture is attached only in edit mode. pointerInput(key) restarts the detector when
    // the key changes.
    val dragMod = if (editing) Modifier.pointerInput(key) {
        // drag holds (key, total dx, total dy) from the start of the drag. After a cancel it is
        // null, and the let keeps it null, so later moves are ignored.
        detectDragGesturesAfterLongPress(
            onDragStart = {
                CardOrder.drag.value = Triple(key, 0f, 0f)
            },
            onDragEnd = { dropNow(CardOrder, screen) },
            onDragCancel = { CardOrder.drag.value = null },
            onDrag = { change, amt ->
                change.consume()
                CardOrder.drag.value = CardOrder.drag.value?.let { Triple(it.first, it.second + amt.x, it.third + amt.y) }
            },
        )
    } else Modifier
    // layoutId(CardId) tells the layout which card and column this is.
    Box(Modifier.layoutId(CardId(key, col)).then(dragMod)) {
        // In edit mode the content itself is not rendered, only the title row.
        if (editing) {
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    // A hidden card reads visibly dimmed in edit mode; a visible card
                    // stays fully opaque.
                    .alpha(if (hidden) 0.4f else 1f),
                shape = MaterialTheme.shapes.large,
                colors = CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.surfaceContainerHigh,
                ),
            ) {
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        Icons.Default.DragHandle,
                        contentDescription = "Drag to reorder",
                        tint = MaterialTheme.colorScheme.primary,
                        modifier = Modifier.padding(end = 8.dp),
                    )
                    // weight(1f) takes the spare width, which keeps the toggle at the right edge.
                    Text(title, style = MaterialTheme.typography.titleSmall, modifier = Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Icon(if (hidden) Icons.Default.VisibilityOff else Icons.Default.Visibility, contentDescription = "Hide/show", modifier = Modifier.size(20.dp).clickable {
                        // Hiding and showing apply to this screen only.
                        if (hidden) CardOrder.show(screen, key) else CardOrder.hide(screen, key)
                    })
                }
            }
        } else {
            CompositionLocalProvider(LocalCardHelpKey provides key) { content() }
        }
    }
}
