package com.example.pitbox

import androidx.compose.runtime.MutableState
import androidx.media3.common.Player
import androidx.media3.common.VideoSize

/** Adapte le listener exo au état du dialogue une fois créé. */
class TrafficVideoSizeListener(private val ratio: MutableState<Float?>) : Player.Listener {
    override fun onVideoSizeChanged(v: VideoSize) {
        // A zero width or height would give no usable ratio, so the old value stays.
        if (v.width > 0 && v.height > 0)
            // Includes the pixel aspect, e.g. 1440×1080 with ratio 4/3 gives 1920/1080 ≈ 1.78.
            ratio.value = v.width * v.pixelWidthHeightRatio / v.height
    }
}
