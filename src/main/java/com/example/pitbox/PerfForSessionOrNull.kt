package com.example.pitbox

import android.content.Context

/**
 * Résultat de Perf.forSession pour la session, ou null en cas d'erreur.
 */

internal fun perfForSessionOrNull(context: Context, s: TrackSession): Perf.Result? =
    runCatching { Perf.forSession(context, s) }.getOrNull()
