package com.example.pitbox

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

// Releases the player when the effect leaves composition.
class FullMapPlayerDisposable(private val player: ExoPlayer?) : DisposableEffectResult {
    /**
     * A null player is skipped; the player cannot be used after this.
     */
    override fun dispose() { player?.release() }
}
