package com.example.pitbox

// Totaux d'un ensemble de journées de conduite : jours, sessions, tours, distance (m), temps (ms).
data class DriveTotals(
    val days: Int, val sessions: Int, val laps: Int, val meters: Double, val ms: Long,
)
