/*
 * Stops GoProLive through the application context when the Compose effect is disposed.
 */
package com.example.pitbox

import android.content.Context

import androidx.compose.runtime.DisposableEffectResult

class GoProLiveDisposer(private val context: Context) : DisposableEffectResult {
    override fun dispose() { GoProLive.stop(context.applicationContext) }
}
