package com.example.pitbox

/**
 * Kennzahlen einer Runde.
 */
data class LapStat(val lap: Int, val timeMs: Long, val vmaxKmh: Double, val vminKmh: Double,
    val brakeG: Double, val latG: Double, val distM: Double)
