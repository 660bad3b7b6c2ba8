/*
 * Clears the view's keep-screen-on flag when the owning Compose effect is disposed.
 */
package com.example.pitbox

import android.view.View
import androidx.compose.runtime.DisposableEffectResult

class DashboardKeepScreenOnDisposable(private val view: View) : DisposableEffectResult {
    override fun dispose() { view.keepScreenOn = false }
}
