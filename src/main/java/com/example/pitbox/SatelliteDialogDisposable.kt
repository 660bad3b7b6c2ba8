/*
 * Disposal stops SkyLive, and stops ExtGps too only when mine is true.
 */
package com.example.pitbox

import androidx.compose.runtime.DisposableEffectResult

class SatelliteDialogDisposable(private val mine: Boolean) : DisposableEffectResult {
    override fun dispose() {
        SkyLive.stop()
        if (mine) ExtGps.stop()
    }
}
