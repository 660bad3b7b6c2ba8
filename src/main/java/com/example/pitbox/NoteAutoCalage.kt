/*
 * Saves r.first as the start of the session's extra video whose uri matches, then records r.second
 * with AutoCalage under "m:" plus the uri and logs it.
 */
package com.example.pitbox

internal fun noteAutoCalage(sessionId: String, uri: String, r: Pair<Long, String>) {
    val s = Repo.data.sessions.firstOrNull { it.id == sessionId }
    // A missing session or uri skips only the save; the note and the log still run.
    if (s != null) {
        val vid = MoreVideos.parse(s.videoMore)
        val i = vid.indexOfFirst { it.uri == uri }
        if (i >= 0) Repo.saveSession(
            s.copy(videoMore = MoreVideos.setStart(s.videoMore, i, r.first))
        )
    }
    AutoCalage.note(sessionId, "m:$uri", r.second)
    RunLog.i("video", "Vidéo importée calée automatiquement (${r.second})")
}
