package com.example.pitbox

import android.net.Uri

import kotlinx.coroutines.CoroutineScope

import org.json.JSONObject

// Ajoute la vidéo téléchargée [dst] aux vidéos supplémentaires de la session.
internal suspend fun CoroutineScope.addMoreVideo(session: TrackSession, m: JSONObject, dst: Uri) {
    // A missing name or startMs in m falls back to org.json defaults.
    Repo.saveSession(session.copy(videoMore = MoreVideos.add(
        session.videoMore, m.optString("name"), dst.toString(), m.optLong("startMs"))))
}
