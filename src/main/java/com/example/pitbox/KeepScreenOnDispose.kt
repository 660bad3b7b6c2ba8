package com.example.pitbox

import android.view.View
import androidx.compose.runtime.DisposableEffectResult

// L'écran reste allumé tant que la fenêtre est ouverte.
/**
 * Screen may sleep again once the effect leaves composition.
 */
internal class KeepScreenOnDispose(private val dialogView: View) : DisposableEffectResult {
    /**
     * Clears the flag when the window closes, so the screen can sleep again.
     */
    override fun dispose() { dialogView.keepScreenOn = false }
}
