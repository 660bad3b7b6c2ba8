/*
 * Runs a press-and-hold gesture. A coroutine on the given scope fills progress from 0 to 1 over
 * holdMs and calls onDone once it is full. The gesture meanwhile waits for release or
 * cancellation, then stops that coroutine and resets progress.
 */
package com.example.pitbox

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Geste « presser-maintenir » : remplit [progress] pendant [holdMs] puis appelle [onDone].
 *  Au relâchement, l'appui est annulé et [progress] revient à 0. */
suspend fun PressGestureScope.holdPressGesture(
    scope: CoroutineScope,
    holdMs: Long,
    onDone: () -> Unit,
    progress: MutableFloatState,
    @Suppress("UNUSED_PARAMETER") position: Offset,
) {
    val job = scope.launch {
        val t0 = System.currentTimeMillis()
        while (true) {
            // Elapsed time divided by holdMs, capped at 1, so 400 ms of an 800 ms hold gives 0.5.
            progress.floatValue = ((System.currentTimeMillis() - t0).toFloat() / holdMs).coerceAtMost(1f)
            if (progress.floatValue >= 1f) { onDone(); return@launch }
            delay(16)
        }
    }
    tryAwaitRelease()
    job.cancel()
    // Runs after onDone too, so progress drops back to 0 on release.
    progress.floatValue = 0f
}
