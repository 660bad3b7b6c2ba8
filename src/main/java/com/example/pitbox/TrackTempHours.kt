package com.example.pitbox

import java.time.LocalDate

/**
 * Charge la série horaire du modèle pour les coordonnées et la date données.
 */
suspend fun fetchTrackTemps(la: Double, lo: Double, date: LocalDate): List<TrackTempModel.Hour>? =
    TrackTempModel.fetch(la, lo, date)
