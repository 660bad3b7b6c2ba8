package com.example.pitbox

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameMillis
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

// The playback tick: one frame loop drives the cursor and, with sound on, the
// player. The player is then the clock — `player.currentPosition` minus the
// sound's alignment offset is telemetry milliseconds. Without a sounding
// player the same loop runs on a wall clock at the speed setting.
internal suspend fun fullMapPlaybackLoop(
    player: ExoPlayer?,
    idx: List<Int>,
    marker: Int?,
    telemetry: Telemetry,
    sound: Pair<String, Long>?,
    playing: MutableState<Boolean>,
    picked: MutableState<Int?>,
    onPick: ((Int) -> Unit)?,
    drone: MutableState<Boolean>,
    smooth: MutableState<Float?>,
) {
    if (!playing.value) {
        player?.pause()
        return
    }
    var k = MapPlay.startAt(idx, picked.value ?: marker)
    val t0 = telemetry.t[idx[k]]
    // The player is the clock only when sound is enabled and a sound is given; otherwise the wall
    // clock runs.
    val p = if (MapPlay.sound.value && sound != null) player else null
    if (p != null) {
        p.setPlaybackParameters(PlaybackParameters(MapPlay.speed.intValue.toFloat()))
        // The alignment offset can push the position below zero, so it is clamped.
        p.seekTo((t0 + sound!!.second).coerceAtLeast(0L))
        p.play()
    } else {
        player?.pause()
    }
    // Wall-clock base: at speed 2, 500 ms after w0 the target is t0 + 1000.
    val w0 = withFrameMillis { it }
    fun pickAt(i: Int) {
        picked.value = i
        onPick?.invoke(i)
    }
    pickAt(idx[k])
    // Half of MIN_VALUE keeps `now - lastDraw` from overflowing and lets the first frame draw.
    var lastDraw = Long.MIN_VALUE / 2
    try {
        while (k < idx.size - 1) {
            val now = withFrameMillis { it }
            // Skip frames that arrive sooner than the current frame budget allows.
            if (now - lastDraw < (if (drone.value) Drone.ms(DashFps.thermal) else DashFps.ms(DashFps.thermal)) - 4) continue
            lastDraw = now
            val target = if (p != null) p.currentPosition - sound!!.second else t0 + (now - w0) * MapPlay.speed.intValue
            val k2 = MapPlay.step(telemetry.t, idx, k, target)
            if (k2 != k) { k = k2; pickAt(idx[k]) }
            smooth.value = k + MapPlay.frac(telemetry.t, idx, k, target)
            // Stops when the sound ends before the last lap.
            if (p != null && p.playbackState == Player.STATE_ENDED) break
        }
    } finally {
        // Runs on cancellation too, so no stale fraction is left.
        smooth.value = null
    }
    player?.pause()
    playing.value = false
}
