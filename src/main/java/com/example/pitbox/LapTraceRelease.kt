package com.example.pitbox

import androidx.compose.runtime.DisposableEffectResult

// Disposable effect that releases one strong cursor hold and hides the shown lap trace.
class LapTraceRelease(private val shownTr: LapTrace) : DisposableEffectResult {
/**
 * Each dispose undoes exactly one strong hold, so the count falls by one per effect.
 */
override fun dispose() { LapCursor.strong.intValue -= 1; LapCursor.hide(shownTr) }
}
