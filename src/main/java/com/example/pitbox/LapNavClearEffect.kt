package com.example.pitbox

import androidx.compose.runtime.DisposableEffectResult

// Disposable effect that clears the lap navigator on leave, but only if it is still this
// screen's navigator.
class LapNavClearEffect(private val lapNav: LapNav) : DisposableEffectResult {
/**
 * The identity check stops this from clearing a navigator that a newer screen has already
 * installed.
 */
override fun dispose() { if (LapCursor.lapNav.value === lapNav) LapCursor.lapNav.value = null }
}
