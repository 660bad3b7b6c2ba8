package com.example.pitbox

/** A track outing. */
data class TrackDay(
    val id: String = newId(),
    val carId: String = "",
    val date: String = "",
    val zone: String = "",
    val track: String = "",
    val organizer: String = "",
    val cost: Double? = null,
    val fuelLiters: Double? = null,
    val fuelNotes: String = "",
    val airTemp: Double? = null,
    val trackTemp: Double? = null,
    val sky: String = "",
    val notes: String = "",
    val updatedAt: Long = 0L,
    val circuitId: String = "",
    val country: String = "",
    val lat: Double? = null,
    val lon: Double? = null,
    val rainMm: Double? = null,
    val weatherSource: String = "",
    val kind: String = "",
    val gear: List<String> = emptyList(),
    val prep: List<PrepTask> = emptyList(),
    val plan: List<PlanItem> = emptyList(),
    val kairosEventId: String = "",
    val trackTemps: List<TrackTempMeasure> = emptyList(),
    val photos: List<String> = emptyList(),
    // Defaults to four empty slots rather than an empty list.
    val startCold: List<Double?> = List(4) { null },
    val accessInfo: String = "",
    val trackEnd: String = "",
    // Fields the .pbx export clears.
    val weather: String? = null,
    val pitNotes: String = "",
    val pitSlots: List<String> = emptyList(),
    val jokers: List<String> = emptyList(),
    val racePressurePlan: List<String> = emptyList(),
    val racePressurePlanStatus: String = "",
    val cat9Feelings: List<String> = emptyList(),
    val raceNotes: String = ""
) {
    /** The checklist lines that are alive (not tombstoned). */
    val prepLive: List<PrepTask> get() = prep.filter { it.deletedAt == null }
}
