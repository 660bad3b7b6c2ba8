package com.example.pitbox

import android.content.Context

/**
 * Records de perf par voiture ; les voitures sans record sont exclues.
 */

internal fun perfBestsForCars(carIds: List<String>, ctx: Context): List<Pair<String, Map<String, Pair<Perf.Run, TrackSession>>>> =
    carIds.filter { it.isNotEmpty() }.map { cid ->
        val dayIds = Repo.data.days.filter { it.carId == cid }.mapTo(HashSet()) { it.id }
        // Calcule jusqu'à 30 sessions avec télémétrie absentes du cache ; les erreurs sont ignorées.
        Repo.data.sessions.filter { it.dayId in dayIds && it.telemetry.isNotEmpty() && Perf.cached(ctx, it) == null }
            .take(30).forEach { runCatching { Perf.forSession(ctx, it) } }
        // Runs after the warm-up loop; at most 30 uncached sessions are computed per call, so the
        // rest wait for later calls.
        cid to Perf.bestFor(ctx, cid)
    }.filter { it.second.isNotEmpty() }
