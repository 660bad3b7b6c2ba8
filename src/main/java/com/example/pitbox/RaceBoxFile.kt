package com.example.pitbox

// Fichier RaceBox importé :
//  • `startUtc` — heure de début (UTC), si connue ;
//  • `trackName` — nom du circuit ;
//  • `headerLaps` — tours annoncés par l'en-tête.
data class RaceBoxFile(
    val startUtc: java.time.Instant?,
    val trackName: String,
    val headerLaps: Int,
    val data: Telemetry,
    val laps: List<Long>,
    val stats: List<LapStat>,
    val durationMs: Long,
    // Appareil source ; commence par « PitBox » quand les mesures viennent
    // du téléphone (voir `phone`).
    val device: String = ""
) {
    /**
     * This is a case-sensitive prefix test; other casings do not count as phone.
     */
    val phone: Boolean get() = device.startsWith("PitBox")
}
