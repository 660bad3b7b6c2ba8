/*
 * Counts fresh finger presses inside a pointer-input block, bumping both a Compose state counter
 * and the shared TouchCount.
 */
package com.example.pitbox

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputScope

/** Compte chaque appui finger-down à part. */
internal class DashboardPerfTouchHandler(private val palTouch: TouchCount, private val perfTouch: MutableState<Int>) {
    suspend fun PointerInputScope.invoke() {
        awaitPointerEventScope { while (true) {
            val ev = awaitPointerEvent(PointerEventPass.Initial)
            // A change counts only if pressed now but not before, and an event with several new
            // fingers adds just one.
            if (ev.changes.any { it.pressed && !it.previousPressed }) {
                perfTouch.value++
                palTouch.n++
            }
        } }
    }
}
