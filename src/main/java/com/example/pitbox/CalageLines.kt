package com.example.pitbox

import android.content.Context

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Instants où chaque ligne de la cible est franchie, calculés à partir de la télémétrie de la
 * séance. Liste vide si la séance n'a pas de télémétrie ou si le calcul échoue.
 */
internal suspend fun calageLines(ctx: Context, session: TrackSession): List<Long> =
    withContext(Dispatchers.IO) {
        // Any exception while building telemetry or computing line times becomes null here, so
        // callers get an empty list rather than a throw.
        runCatching { HudData.build(ctx, session)?.t?.let { Calage.lineTimes(it.lap, it.t) } }
            .getOrNull() ?: emptyList()
    }
