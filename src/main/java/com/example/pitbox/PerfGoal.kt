/*
 * Immutable value with two labels, an optional time and speed, and a fill amount.
 */
package com.example.pitbox

data class PerfGoal(val name: String, val short: String, val ms: Long?, val kmh: Float?, val fill: Float)
