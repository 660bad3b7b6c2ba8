/*
 * When the effect is disposed, empties LapCursor.laps so no stale laps remain.
 */
package com.example.pitbox

import androidx.compose.runtime.DisposableEffectResult

internal class ExpertViewLapsDispose : DisposableEffectResult {

    override fun dispose() {
        LapCursor.laps.value = emptyList()
    }
}
