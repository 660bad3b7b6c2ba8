package com.example.pitbox

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

class PlayerDisposableEffect(
    private val player: ExoPlayer,
    private val listener: OrphanVideoErrorListener
) : DisposableEffectResult {
    override fun dispose() {
        // Detach the listener first; after release the player cannot be used again.
        player.removeListener(listener)
        player.release()
    }
}
