package com.example.pitbox

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.ExoPlayer

/**
 * Listener de l'[ExoPlayer] d'une session : copie le ratio de [androidx.media3.common.VideoSize] vers
 * [ratioState], remonte la durée dans [durState] et l'état lecture/pause dans [playingState].
 *
 * Quand la lecture s'arrête alors que [LapCursor.videoMaster] est actif, on éteint aussi
 * [LapCursor.playing] — mais QUE sur un vrai arrêt (fichier terminé ou
 * [androidx.media3.exoplayer.ExoPlayer.getPlayWhenReady] faux), pas sur un simple tampon où
 * `isPlaying` chute à false sans que `playWhenReady` change.
 */
class SessionPlayerListener(
    private val ratioState: MutableFloatState,
    private val player: ExoPlayer,
    private val durState: MutableLongState,
    private val playingState: MutableState<Boolean>,
) : Player.Listener {

    override fun onVideoSizeChanged(videoSize: VideoSize) {
        if (videoSize.width > 0 && videoSize.height > 0)
            // Skips the zero sizes reported before the size is known, which would divide by zero.
            // The pixel aspect keeps anamorphic video right: 1440×1080 at 1.333 gives a ratio of
            // about 1.78.
            ratioState.floatValue = videoSize.width * videoSize.pixelWidthHeightRatio / videoSize.height
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        if (playbackState == Player.STATE_READY)
            // The duration is negative (C.TIME_UNSET) until known, so it is clamped to 0.
            durState.longValue = player.duration.coerceAtLeast(0)
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        playingState.value = isPlaying
        // arrêt RÉEL (fin / pause utilisateur), pas un brief tampon : playWhenReady encore voulu côté UI
        if (!isPlaying && LapCursor.videoMaster.value &&
            (!player.playWhenReady || player.playbackState == Player.STATE_ENDED)
        ) {
            LapCursor.videoMaster.value = false
            LapCursor.playing.value = false
        }
    }
}
