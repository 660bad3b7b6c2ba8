/*
 * Pairs each own trace with CircuitCorners.ll(t, trace), in order, and passes all the pairs to
 * prepare.
 */
package com.example.pitbox

internal class ExpertViewCorners(
    private val own: List<LapTrace>,
    private val t: Telemetry,
) {

    suspend fun load() = CircuitCorners.prepare(
        own.map { trace -> trace to CircuitCorners.ll(t, trace) },
    )
}
