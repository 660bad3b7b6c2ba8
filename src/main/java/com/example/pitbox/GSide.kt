package com.example.pitbox

/**
 * lim must be non-negative, else coerceIn throws; dy(1.5f) gives 1f.
 */
object GSide {
    /// Obmedzí hodnotu g do rozsahu -lim..lim.
    fun dy(g: Float, lim: Float = 1f): Float = g.coerceIn(-lim, lim)
}
