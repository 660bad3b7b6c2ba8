package com.example.pitbox

/** Relevé de température horodaté. `atMs` est en ms et `c` en degrés Celsius. */
data class TrackTempMeasure(val atMs: Long, val c: Double)
