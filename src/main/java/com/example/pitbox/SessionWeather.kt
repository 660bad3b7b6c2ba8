package com.example.pitbox

/** Météo d'une session. */
data class SessionWeather(
    val airC: Double?,
    val code: Int,                 // code météo principal
    val rainMm: Double?,
    val windKmh: Double?,
    val source: String,
    /** Codes météo relevés pendant la session. */
    val codes: List<Int> = emptyList(),
)
