package com.example.pitbox

import androidx.compose.runtime.DisposableEffectResult

// Disposable effect that hides the lap trace when the current screen leaves composition.
class LapTraceHideEffect(private val trace: LapTrace) : DisposableEffectResult {
/**
 * Runs when the effect leaves composition or its keys change.
 */
override fun dispose() { LapCursor.hide(trace) }
}
