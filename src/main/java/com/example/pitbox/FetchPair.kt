package com.example.pitbox

import android.content.Context

/**
 * Cale la vidéo lue sur la télémétrie de la session, puis choisit le résultat.
 * Null si la télémétrie manque ou en cas d'échec.
 */
internal fun fetchPair(
    ctx: Context, session: TrackSession, read: Gpmf.Read, full: Boolean,
): Pair<Long, String>? = runCatching {
    // Missing telemetry gives null, and any thrown exception also ends as null.
    val telem = HudData.build(ctx, session)?.t ?: return@runCatching null
    val video = if (full) "full" else "light"
    // A last start of zero or less is passed as null.
    val candidates = Gpmf.compare(
        read, video, session, telem, GoProMedia.lastStartMs.value.takeIf { it > 0 },
    )
    AutoCalage.pick(candidates)
}.getOrNull()
