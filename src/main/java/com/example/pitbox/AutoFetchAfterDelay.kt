package com.example.pitbox

import android.content.Context
import kotlinx.coroutines.delay

/**
 * Déclenche la récupération auto après 5 s, si la session n'a pas encore de vidéo.
 */
private suspend fun autoFetchAfterDelay(ctx: Context, sessionId: String) {
    delay(5_000)
    // Looked up again after the wait: a removed session or an attached video stops the fetch.
    val ses = Repo.data.sessions.firstOrNull { it.id == sessionId } ?: return
    if (ses.video.isNotEmpty()) return
    RunLog.i("gopro",
        "Récupération automatique de la vidéo de la session ${ses.number}")
    GoProFetch.start(ctx.applicationContext, sessionId, false)
}
