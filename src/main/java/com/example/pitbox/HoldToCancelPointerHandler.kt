/*
 * Turns a press into a timed hold. On each press, a coroutine in the supplied scope raises hold
 * from 0 toward 1 over holdMs milliseconds and calls onDone when it reaches 1. Meanwhile the
 * gesture loop waits until no pointer is pressed, then cancels that coroutine and resets hold to
 * 0.
 */
package com.example.pitbox

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.launch

/** Pointer input handler that fills the hold progress while pressed and fires onDone once it is full. */
internal class HoldToCancelPointerHandler(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val holdMs: Long,
    private val onDone: () -> Unit,
    private val hold: MutableState<Float>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture {
            awaitFirstDown()
            val progress = scope.launch {
                val start = System.currentTimeMillis()
                while (true) {
                    // Elapsed time over holdMs, capped at 1; with holdMs 1500, 750 ms elapsed
                    // gives 0.5.
                    hold.value = ((System.currentTimeMillis() - start).toFloat() / holdMs).coerceAtMost(1f)
                    if (hold.value >= 1f) {
                        onDone()
                        break
                    }
                    kotlinx.coroutines.delay(30)
                }
            }
            var ev = awaitPointerEvent()
            while (ev.changes.any { it.pressed }) {
                ev = awaitPointerEvent()
            }
            // Lifting before hold reaches 1 stops the coroutine, so onDone is not called; hold
            // returns to 0 either way.
            progress.cancel()
            hold.value = 0f
        }
    }
}
