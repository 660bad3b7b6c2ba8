package com.example.pitbox

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

class PlayerDisposableEffect(
    private val player: ExoPlayer,
    private val listener: TrafficVideoSizeListener,
) : DisposableEffectResult {
    /**
     * Listener removed first, then the player is released; it cannot be reused afterwards.
     */
    override fun dispose() { player.removeListener(listener); player.release() }
}
