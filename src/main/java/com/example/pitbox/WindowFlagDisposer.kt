package com.example.pitbox

import android.view.Window

import androidx.compose.runtime.DisposableEffectResult

/** Retire FLAG_SECURE de la fenêtre à la sortie de l'effet. */
class WindowFlagDisposer(private val window: Window?) : DisposableEffectResult {
    /**
     * Runs when the effect leaves composition; a null window is skipped.
     */
    override fun dispose() {
        window?.clearFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE)
    }
}
