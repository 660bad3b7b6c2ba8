package com.example.pitbox

import java.time.LocalDate

/** Crée la journée d'aujourd'hui avec le dernier véhicule utilisé ; renvoie son id. */
fun newTrackDay(): String {
    val d = TrackDay(carId = Repo.lastCarId(), date = LocalDate.now().toString())
    Repo.saveDay(d)
    RunLog.i("journees", "Journée créée : ${d.date}")
    return d.id
}

/** Ajoute une session à la journée [dayId], numérotée après la dernière ; renvoie son id. */
fun newSession(dayId: String): String {
    val s = TrackSession(dayId = dayId, number = (Repo.sessionsOf(dayId).maxOfOrNull { it.number } ?: 0) + 1)
    Repo.saveSession(s)
    RunLog.i("sessions", "Session ${s.number} créée")
    return s.id
}
