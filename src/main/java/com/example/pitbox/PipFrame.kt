/*
 * Reads one frame from the PiP video about 30% into its duration, scaled to fit 960 by 960, and
 * hands it to PipPlace.upright when its orientation disagrees with the rotated metadata size. Any
 * failure in the retriever yields null.
 */
package com.example.pitbox

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri

/**
 * grab one upright frame (~30% in) from the PiP video; null when there is no
 * video or it can't be read.
 */
internal fun loadPipFrame(pip: Uri?, ctx: Context): Bitmap? =
    if (pip == null) null else runCatching {
        MediaMetadataRetriever().use { r ->
            r.setDataSource(ctx, pip)
            // A missing or unparsable duration becomes 0, so the frame is then taken at time 0.
            val dur = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
            val rot = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)
                ?.toIntOrNull() ?: 0
            val vw = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toIntOrNull() ?: 0
            val vh = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toIntOrNull() ?: 0
            // Duration is in milliseconds and the frame time in microseconds, so a 10,000 ms clip
            // asks for 3,000,000 µs, 3 seconds in.
            r.getScaledFrameAtTime(
                
                dur * 300L,
                
                MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
                960,
                960,
            )?.let { bmp ->
                val swapped = if (rot % 180 == 0) vh > vw else vw > vh
                // For rot 90 with a 1920×1080 size, swapped is true, so a landscape 960×540 bitmap
                // is turned upright.
                if ((bmp.height > bmp.width) != swapped && rot % 180 != 0)
                    PipPlace.upright(bmp, rot)
                else bmp
            }
        }
    }.getOrNull()
