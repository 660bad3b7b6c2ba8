package com.example.pitbox

import android.net.Uri

import kotlinx.coroutines.CoroutineScope

import org.json.JSONObject

// La session mémorise le chemin local du fichier téléchargé (VideoNas.withLocal).
internal suspend fun CoroutineScope.keepDownloadedPath(session: TrackSession, item: VideoNas.DownItem, dst: Uri, m: JSONObject) {
    // Saves from the session passed in, not a fresh read; missing startMs gives 0.
    Repo.saveSession(VideoNas.withLocal(session, item.kind, dst.toString(), m.optLong("startMs")))
}
