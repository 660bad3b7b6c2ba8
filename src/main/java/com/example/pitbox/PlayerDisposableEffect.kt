package com.example.pitbox

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

class PlayerDisposableEffect(
    private val player: ExoPlayer,
    // The orphan video's error listener or the traffic test's size listener.
    private val listener: Player.Listener
) : DisposableEffectResult {
    override fun dispose() {
        // Detach the listener first; after release the player cannot be used again.
        player.removeListener(listener)
        player.release()
    }
}
