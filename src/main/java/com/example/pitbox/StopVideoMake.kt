package com.example.pitbox

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult

/** Stoppe le service d'encodage quand l'écran se ferme. */
class StopVideoMake(private val ctx: Context) : DisposableEffectResult {
    override fun dispose() {
        // Stops through the application context, not the closing screen's context.
        VideoMakeService.stop(ctx.applicationContext)
    }
}
