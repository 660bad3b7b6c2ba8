package com.example.pitbox

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.State
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/** Tap + long-press del bottone Play. Il tap chiama la action corrente;
 *  la long-press, se c'è una action, dà il feedback aptico e la esegue. */
internal class PlayButtonTapHandler(
    private val longDelegate: State<(() -> Unit)?>,
    private val haptic: HapticFeedback,
    private val tapDelegate: State<() -> Unit>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // The delegates are read when the gesture fires, so a newer action applies without
        // restarting detection. A null long-press action skips the haptic feedback as well.
        detectTapGestures(
            onLongPress = { longDelegate.value?.let { haptic.performHapticFeedback(
                HapticFeedbackType.LongPress); it() } },
            onTap = { tapDelegate.value() })
    }
}
