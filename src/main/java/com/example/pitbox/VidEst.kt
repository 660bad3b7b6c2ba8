package com.example.pitbox

/**
 * Video size estimate for a resolution: duration plus raw and byte sizes.
 */
data class VidEst(val res: String, val durMs: Long, val raw: Long, val bytes: Long)
