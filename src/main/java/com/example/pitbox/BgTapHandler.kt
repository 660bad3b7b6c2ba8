package com.example.pitbox

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

// BgTapHandler : un appui sur le fond retire le focus.
internal class BgTapHandler(private val clearFocus: () -> Unit) : PointerInputEventHandler {
    /**
     * Any single tap on the background clears focus; no other gesture is handled.
     */
    override suspend fun PointerInputScope.invoke() = detectTapGestures(onTap = { clearFocus() })
}
