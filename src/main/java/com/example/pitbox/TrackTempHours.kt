package com.example.pitbox

import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Charge la série horaire du modèle pour les coordonnées et la date données.
 */
suspend fun fetchTrackTemps(la: Double, lo: Double, date: LocalDate): List<TrackTempModel.Hour>? =
    withContext(Dispatchers.IO) { TrackTempModel.fetch(la, lo, date) }
