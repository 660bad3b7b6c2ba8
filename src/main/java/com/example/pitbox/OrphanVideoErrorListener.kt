/*
 * Player listener that records any playback error by setting the shared failed state to true;
 * nothing here sets it back to false.
 */
package com.example.pitbox

import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player

class OrphanVideoErrorListener internal constructor(
    private val failed: MutableState<Boolean>
) : Player.Listener {
    override fun onPlayerError(error: PlaybackException) {
        failed.value = true
    }
}
