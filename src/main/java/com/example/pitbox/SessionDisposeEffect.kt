package com.example.pitbox

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

/**
 * Libère l'[ExoPlayer] quand la page vidéo quitte la composition : retire le listener, détruit le
 * player et force [videoMaster][LapCursor.videoMaster] à faux. Le télémètre affiché n'est effacé que
 * s'il appartient à cette session ([VideoSync.curSid]).
 */
class SessionDisposeEffect(
    private val player: ExoPlayer,
    private val listener: SessionPlayerListener,
    private val session: TrackSession,
) : DisposableEffectResult {

    override fun dispose() {
        // The listener is removed first so it stops writing to the states and LapCursor while the
        // player is released.
        player.removeListener(listener)
        player.release()
        LapCursor.videoMaster.value = false
        // Another session may now own curTel, so it is cleared only when it belongs to this
        // session.
        if (VideoSync.curSid == session.id) {
            VideoSync.curTel.value = null
            VideoSync.curSid = null
        }
    }
}
