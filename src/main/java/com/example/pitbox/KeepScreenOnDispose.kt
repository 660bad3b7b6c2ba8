package com.example.pitbox

import android.view.View
import androidx.compose.runtime.DisposableEffectResult

/**
 * Screen may sleep again once the effect leaves composition.
 */
class KeepScreenOnDispose(private val view: View) : DisposableEffectResult {
    override fun dispose() { view.keepScreenOn = false }
}
