/*
 * When the effect is disposed, decrements LapCursor.strong, then hides the trace this effect was
 * given.
 */
package com.example.pitbox

import androidx.compose.runtime.DisposableEffectResult

internal class ExpertViewTraceDispose(private val trace: LapTrace) : DisposableEffectResult {

    override fun dispose() {
        LapCursor.strong.intValue--
        LapCursor.hide(trace)
    }
}
