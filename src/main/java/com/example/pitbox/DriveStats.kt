package com.example.pitbox

import kotlin.Pair

object DriveStats {
    // Temps : en mouvement si enregistré, sinon durée de session, sinon somme des tours.
    fun timeMs(s: TrackSession): Long =
        if (s.movingMs > 0) s.movingMs else if (s.durationMs > 0) s.durationMs else s.laps.sum()

    // Distance : distance GPS de la session si enregistrée, sinon somme des distances de tours.
    fun meters(s: TrackSession): Double =
        if (s.distanceM > 0) s.distanceM else s.lapStats.sumOf { it.distM }

    // km d'une journée + drapeau manquant (une session sans distance enregistrée) ;
    // null si aucune distance.
    fun dayKm(sessions: List<TrackSession>): Pair<Double, Boolean>? {
        val m = sessions.map { meters(it) }
        // An empty list also returns null, since no distance is positive.
        if (m.none { it > 0.0 }) return null
        // Example: sessions of 3000 m and 0 m give 3.0 km with the missing flag true.
        return (m.sum() / 1000.0) to m.any { it <= 0.0 }
    }

    // Totaux d'une liste de journées : jours, sessions, tours, distance, temps roulé.
    fun of(days: List<TrackDay>): DriveTotals {
        // A day repeated in the list counts once for sessions, laps, distance and time, but twice
        // in days.
        val ids = days.map { it.id }.toSet()
        val ss = Repo.data.sessions.filter { it.dayId in ids }
        return DriveTotals(
            days = days.size,
            sessions = ss.size,
            laps = ss.sumOf { it.laps.size },
            meters = ss.sumOf { meters(it) },
            ms = ss.sumOf { timeMs(it) },
        )
    }
}
