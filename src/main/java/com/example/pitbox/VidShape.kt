package com.example.pitbox

/** Shared video display-shape logic. */
object VidShape {
    /** Displayed aspect ratio (width/height) after applying rotation, or null if the size is unknown.
     *  A rotation of 90 or 270 degrees swaps width and height. */
    fun ratio(w: Int, h: Int, rot: Int): Float? {
        if (w <= 0 || h <= 0) return null
        // double-mod: rotation can be negative, must normalize
        return (if (((rot % 360) + 360) % 180 == 90) h.toFloat() / w else w.toFloat() / h)
    }
}
