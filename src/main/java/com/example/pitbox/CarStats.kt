package com.example.pitbox

import android.content.Context
import kotlin.math.abs

/** Calculs purs des records / stats d'une voiture. */
object CarStats {
    const val SEARCH_FROM = 5

    data class Of(
        val days: Int,
        val sessions: Int,
        val km: Double,
        val ms: Long,
        val vmax: Top?,
        val brake: Top?,
        val lat: Top?,
        val bestByTrack: List<Pair<String, Long>>,
    )

    data class Top(val value: Double, val track: String, val date: String)

    /** Records et stats des sessions rattachées aux journées données. */
    fun of(days: List<TrackDay>, sessions: List<TrackSession>): Of {
        val byId = days.associateBy { it.id }
        val own = sessions.filter { byId.containsKey(it.dayId) }
        val laps = own.filter { !it.isRun && it.bestLap != null }
        /**
         * Blank track names are dropped; min() cannot fail since every lap kept has a bestLap.
         */
        val bestByTrack = laps.groupBy { byId[it.dayId]?.track?.trim().orEmpty() }
            .filterKeys { it.isNotBlank() }
            .map { (track, ss) -> track to ss.mapNotNull { it.bestLap }.min() }
            .sortedBy { it.first.lowercase() }
        return Of(
            days = days.size,
            sessions = own.size,
            km = own.sumOf { DriveStats.meters(it) } / 1000.0,
            ms = own.sumOf { DriveStats.timeMs(it) },
            vmax = own.top(byId) { it.vmaxKmh },
            brake = own.top(byId) { abs(it.brakeG) },
            lat = own.top(byId) { abs(it.latG) },
            bestByTrack = bestByTrack,
        )
    }

    /** Recherche du texte normalisé dans nom·modèle·année et chaque spec. */
    fun matches(c: Car, q: String): Boolean {
        val n = Search.norm(q.trim())
        // An empty or blank query matches every car.
        if (n.isEmpty()) return true
        val hay = listOf(c.name, c.model, c.year) + c.specs.values
        return hay.any { Search.norm(it).contains(n) }
    }

    /** Meilleure accélération longitudinale (moyenne glissante sur 5 points) parmi les sessions avec télémétrie. */
    fun accel(ctx: Context, days: List<TrackDay>, sessions: List<TrackSession>): Top? {
        val byId = days.associateBy { it.id }
        var best: Top? = null
        for (s in sessions.filter { byId.containsKey(it.dayId) && it.telemetry.isNotBlank() }) {
            // Unreadable or missing telemetry files are skipped, not fatal.
            val data = runCatching { TelemetryStore.loadFile(ctx, s.telemetry) }.getOrNull()?.data ?: continue
            val gs = data.gLong
            var ss = 0.0
            // Centred 5-point windows need at least 5 samples; shorter traces keep ss at 0 and
            // never become a record. Example: [0,1,2,3,4,5] gives means 2.0 and 3.0, so 3.0.
            for (t in 2 until gs.size - 2) {
                val m = (gs[t - 2] + gs[t - 1] + gs[t] + gs[t + 1] + gs[t + 2]) / 5.0
                if (m > ss) ss = m
            }
            // Only a strictly larger value replaces the record, so the earliest session wins ties.
            if (ss > (best?.value ?: 0.0)) best = byId[s.dayId].let { Top(ss, it?.track ?: "", it?.date ?: "") }
        }
        return best
    }

    private fun List<TrackSession>.top(
        byId: Map<String, TrackDay>,
        sel: (LapStat) -> Double,
    ): Top? {
        val best = flatMap { s -> s.lapStats.map { s to it } }
            .maxByOrNull { sel(it.second) } ?: return null
        // The negated comparison also rejects NaN, so an all-zero, negative or NaN best gives no
        // record.
        if (!(sel(best.second) > 0.0)) return null
        return Top(sel(best.second), byId[best.first.dayId]?.track ?: "", byId[best.first.dayId]?.date ?: "")
    }
}
