package com.example.pitbox

import java.util.UUID

fun newId(): String = UUID.randomUUID().toString()

/** Une session sans pressions à froid reprend celles de départ de sa journée ([TrackDay.startCold]). */
fun withStartCold(x: TrackSession, d: PitData): TrackSession {
    if (d.sessions.any { it.id == x.id || it.dayId == x.dayId }) return x
    if (x.cold.any { it != null }) return x
    val start = d.days.firstOrNull { it.id == x.dayId }?.startCold ?: return x
    if (!start.any { it != null }) return x
    return x.copy(cold = List(4) { start.getOrNull(it) })
}
