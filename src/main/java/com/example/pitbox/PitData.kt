package com.example.pitbox

/**
 * Each field defaults to empty, so PitData() is a valid empty dataset.
 */
data class PitData(
    val cars: List<Car> = emptyList(),
    val tyreSets: List<TyreSet> = emptyList(),
    val days: List<TrackDay> = emptyList(),
    val sessions: List<TrackSession> = emptyList(),
    val expenses: List<Expense> = emptyList(),
    /** id -> dateMs de suppression */
    val deleted: Map<String, Long> = emptyMap(),
    // Never taken from an import or a friend's day.
    val missions: List<String> = emptyList(),
    val knownLaps: Map<String, Long> = emptyMap(),
    val good: List<String> = emptyList(),
    val settings: Map<String, String> = emptyMap()
)
