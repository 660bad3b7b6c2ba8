package com.example.pitbox

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri

import androidx.compose.runtime.MutableState

/** Load the video HUD's bg frame + aspect ratio, then build the telemetry session. */
internal fun loadVideoHud(
    video: Uri?,
    ctx: Context,
    vidRatio: MutableState<Float?>,
    bg: MutableState<Bitmap?>,
    session: TrackSession,
    hs: MutableState<HudSession?>,
) {
    // No video, or any failure while reading, leaves frame null.
    val frame = video?.let { v ->
        runCatching {
            MediaMetadataRetriever().use { r ->
                r.setDataSource(ctx, v)
                val dur = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
                val rot = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)
                    ?.toIntOrNull() ?: 0
                val vw = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toIntOrNull() ?: 0
                val vh = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toIntOrNull() ?: 0
                // vidRatio changes only when VidShape.ratio gives a value; otherwise the earlier
                // ratio stays.
                VidShape.ratio(vw, vh, rot)?.let { vidRatio.value = it }
                // For example, 20,000 ms → 6,000,000 µs, the sync frame nearest 6 s. A missing
                // duration gives 0, the first frame. The frame fits within 1280×1280.
                r.getScaledFrameAtTime(
                    /** ~30% in (duration is in ms, the frame time in µs). */
                    dur * 300L,
                    MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
                    1280,
                    1280,
                )?.let { bmp ->
                    /** Rotate only a rotated shot whose decoded orientation
                     *  disagrees with what its metadata dims imply. */
                    val swapped = if (rot % 180 == 0) vh > vw else vw > vh
                    if ((bmp.height > bmp.width) != swapped && rot % 180 != 0)
                        PipPlace.upright(
                            bmp,
                            rot,
                        )
                    else bmp
                }
            }
        }.getOrNull()
    }
    // Assigned even when null, so a frame from an earlier video is cleared.
    bg.value = frame
    /** Build the telemetry session; null when it fails. */
    hs.value = runCatching { HudData.build(ctx, session) }.getOrNull()
}
