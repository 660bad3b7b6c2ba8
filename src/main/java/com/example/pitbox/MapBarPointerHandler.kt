/*
 * Wraps tap detection in a PointerInputEventHandler so a pointer input modifier can run it, with
 * the haptic handle and both callbacks held as constructor fields.
 */
package com.example.pitbox

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

// A long press flips the round with haptic feedback; a tap fires `onToggle`.
internal class MapBarPointerHandler(private val haptic: HapticFeedback, private val onRound: () -> Unit, private val onToggle: () -> Unit) : PointerInputEventHandler {
    /**
     * Suspends on the pointer scope and keeps handling gestures until that scope is cancelled.
     */
    override suspend fun PointerInputScope.invoke() {
        // A press held past the long-press timeout fires onLongPress instead of onTap. With no
        // onDoubleTap given, taps fire without waiting for a second tap.
        detectTapGestures(
            onLongPress = {
                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                onRound()
            },
            onTap = { onToggle() },
        )
    }
}
