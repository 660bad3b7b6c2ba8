package com.example.pitbox

import java.time.Instant

/** Qualité de la réception GPS. */
class GpsQuality(
    val start: Instant?,
    val min: Int, val avg: Float, val max: Int,
    val weakPct: Float,
    val accM: Float? = null,
    val own: Boolean = false
)
