/*
 * Pointer handler that calls onClose on a double tap or a long press. A single tap does nothing,
 * and onClose may fire more than once.
 */
package com.example.pitbox

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

// Doppeltipp oder langes Drücken schliesst die GoPro-Ansicht wieder
internal class GoProTapHandler(private val onClose: () -> Unit) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(onDoubleTap = { onClose() }, onLongPress = { onClose() })
    }
}
