package com.example.pitbox

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Météo du jour [day] au point ([lat], [lon]). */
internal suspend fun fetchWeather(lat: Double, lon: Double, day: java.time.LocalDate): Weather.Result =
    withContext(Dispatchers.IO) { Weather.fetch(lat, lon, day) }
