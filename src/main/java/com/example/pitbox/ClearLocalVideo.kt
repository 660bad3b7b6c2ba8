package com.example.pitbox

import kotlinx.coroutines.CoroutineScope

// Efface le chemin local de ce type de vidéo sur la version enregistrée de la session,
// si elle existe encore.
internal suspend fun CoroutineScope.clearLocalVideo(session: TrackSession, kind: String, start: Long) {
    // Starts from the stored copy, not session; a session deleted meanwhile is skipped.
    Repo.data.sessions.firstOrNull { it.id == session.id }?.let {
        Repo.saveSession(VideoNas.withLocal(it, kind, "", start))
    }
}
