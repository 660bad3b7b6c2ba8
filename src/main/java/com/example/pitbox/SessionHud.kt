package com.example.pitbox

import android.content.Context

/**
 * HUD de la session, ou `null` si sa construction échoue : [runCatching] avale les erreurs
 * (et la CancellationException) ; `getOrNull()` donne le HUD ou `null`.
 */
suspend fun sessionHud(context: Context, session: TrackSession): HudSession? =
    runCatching { HudData.build(context, session) }.getOrNull()
