/*
 * Converts longitude and latitude to normalized Web Mercator coordinates, with y near 0 in the
 * north.
 */
package com.example.pitbox

/** Projection Web Mercator normalisée (0..1). */
internal object Merc {
    fun x(lon: Double) = (lon + 180.0) / 360.0
    fun y(lat: Double): Double {
        // Clamping to ±85° keeps tan and the log finite near the poles; the equator maps to y =
        // 0.5.
        val r = Math.toRadians(lat.coerceIn(-85.0, 85.0))
        return (1.0 - Math.log(Math.tan(r) + 1.0 / Math.cos(r)) / Math.PI) / 2.0
    }
}
