package com.example.pitbox

import android.content.Context

/**
 * Records de la voiture via Perf.bestFor, ou map vide en cas d'erreur.
 */

internal fun bestForCarOrEmpty(context: Context, carId: String): Map<String, Pair<Perf.Run, TrackSession>> =
    runCatching { Perf.bestFor(context, carId) }.getOrDefault(emptyMap())
