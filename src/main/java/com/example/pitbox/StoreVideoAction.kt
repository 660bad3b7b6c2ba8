/*
 * Records a received video on its session and does nothing if no session has that id. The "more"
 * kind is appended to the session's extra videos, and other kinds go through VideoNas.withLocal.
 */
package com.example.pitbox

import android.net.Uri
import org.json.JSONObject

private suspend fun storeVideoAction(kind: String, m: JSONObject, dst: Uri, sid: String) {
    val s = Repo.data.sessions.firstOrNull { it.id == sid } ?: return
    // "more" : vidéo annexe ajoutée à la liste de la session
    if (kind == "more") {
        Repo.saveSession(
            s.copy(videoMore = MoreVideos.add(s.videoMore, m.optString("name"), dst.toString(), m.optLong("startMs"))),
        )
    } else {
        Repo.saveSession(VideoNas.withLocal(s, kind, dst.toString(), m.optLong("startMs")))
    }
    m.optJSONObject("hud")?.let { VideoNas.setHudMeta(sid, it) }
    // The item is marked done only after the session is saved.
    VideoNas.markDone(VideoNas.key(sid, kind, dst.toString()))
}
