/*
 * Reads a frame and an aspect ratio from an optional video, then builds HUD data for the session
 * and publishes each result to the given states. runCatching catches any failure in either step,
 * and that step's state is set to null. ratio changes only when VidShape.ratio returns a value.
 */
package com.example.pitbox

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal fun CoroutineScope.loadTileMedia(
    video: Uri?,
    ctx: Context,
    ratio: MutableState<Float>,
    bg: MutableState<Bitmap?>,
    s: TrackSession,
    hs: MutableState<HudSession?>,
) {
    val bmp = video?.let {
        runCatching {
            android.media.MediaMetadataRetriever().use { mmr ->
                mmr.setDataSource(ctx, it)
                // Missing or unparsable metadata falls back to 0, so a zero duration requests the
                // frame at time 0.
                val dur = mmr.extractMetadata(
                    android.media.MediaMetadataRetriever.METADATA_KEY_DURATION
                )?.toLongOrNull() ?: 0L
                val rot = mmr.extractMetadata(
                    android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION
                )?.toIntOrNull() ?: 0
                val rw = mmr.extractMetadata(
                    android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH
                )?.toIntOrNull() ?: 0
                val rh = mmr.extractMetadata(
                    android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT
                )?.toIntOrNull() ?: 0
                VidShape.ratio(rw, rh, rot)?.let { r ->
                    ratio.value = r
                }
                // Duration is in ms, frame time in µs: grab a frame 30% into the video
                mmr.getScaledFrameAtTime(
                    300 * dur,
                    android.media.MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
                    1280,
                    1280
                )?.let { f ->
                    // Rotate the frame upright if its orientation doesn't match the rotated video
                    val usesBounds = if (rot % 180 == 0) rh > rw else rw > rh
                    // For example, rot 90 with 1920x1080 metadata makes usesBounds true. A
                    // landscape frame then goes to PipPlace.upright, and a portrait frame is kept
                    // as it is.
                    val needsUp = f.height > f.width != usesBounds && rot % 180 != 0
                    if (needsUp) PipPlace.upright(f, rot) else f
                }
            }
        }.getOrNull()
    }
    // With no video or a failed read, bg becomes null and replaces any earlier bitmap.
    bg.value = bmp
    val hud = runCatching { HudData.build(ctx, s) }.getOrNull()
    hs.value = hud
}
