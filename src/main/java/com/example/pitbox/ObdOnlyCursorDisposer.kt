package com.example.pitbox

import androidx.compose.runtime.DisposableEffectResult

/**
 * Hides the [LapCursor] for [trace] when the owning effect leaves the
 * composition.
 */
class ObdOnlyCursorDisposer(private val trace: LapTrace) : DisposableEffectResult {
    override fun dispose() {
        // Runs on leaving composition, so the cursor does not linger.
        LapCursor.hide(trace)
    }
}
