/*
 * Switches PerfLive.on off when the owning Compose effect is disposed.
 */
package com.example.pitbox

import androidx.compose.runtime.DisposableEffectResult

internal class PerfOverlayDisposable : DisposableEffectResult {
    override fun dispose() { PerfLive.on = false }
}
