package com.example.pitbox

import android.view.View

import androidx.compose.runtime.DisposableEffectResult

// Gibt beim Verlassen das Anbleiben des Bildschirms wieder frei.
class KeepScreenOnDisposer(private val view: View) : DisposableEffectResult {
    /**
     * Cleared unconditionally, so an earlier value is not restored.
     */
    override fun dispose() { view.keepScreenOn = false }
}
