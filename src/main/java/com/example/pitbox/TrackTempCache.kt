package com.example.pitbox

import androidx.compose.runtime.mutableStateMapOf

/**
 * Cache mémoire des relevés de température de piste.
 *
 * Clé = id du trackday + date + lat/lon. On garde les entrées 3 heures.
 */
object TrackTempCache {
    private const val TTL_MS = 3 * 60 * 60 * 1000L  // 3 heures
    private val cache = mutableStateMapOf<String, Pair<Long, List<TrackTempModel.Hour>>>()

    /**
     * A changed date or position makes a new key, so the lookup misses.
     */
    private fun key(d: TrackDay) = "${d.id}|${d.date}|${d.lat}|${d.lon}"

    fun get(d: TrackDay): List<TrackTempModel.Hour>? {
        val entry = cache[key(d)] ?: return null
        val (ts, hours) = entry
        // An expired entry yields null but stays in the map until put overwrites it.
        return if (System.currentTimeMillis() - ts < TTL_MS) hours else null
    }

    fun put(d: TrackDay, h: List<TrackTempModel.Hour>) {
        cache[key(d)] = System.currentTimeMillis() to h
    }
}
