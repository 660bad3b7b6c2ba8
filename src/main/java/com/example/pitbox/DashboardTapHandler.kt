/*
 * Installs a tap detector that calls the supplied close callback.
 */
package com.example.pitbox

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

/** Double tap ou appui long = fermer. */
internal class DashboardTapHandler(private val onClose: () -> Unit) {
    suspend fun PointerInputScope.invoke() {
        // Single taps get no handler here and do nothing.
        detectTapGestures(onDoubleTap = { onClose() }, onLongPress = { onClose() })
    }
}
