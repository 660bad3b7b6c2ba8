package com.example.pitbox

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/* Calage automatique de la vidéo sur la session ; en cas d'échec, l'échec est
 * noté et la vidéo reste calée sur sa date. */
suspend fun pickCalage(
    ctx: Context, u: Uri, sid: String, us: String, recorded: MutableState<Long?>
) {
    // An unknown session id returns silently, without noting any failure.
    val se = Repo.data.sessions.find { it.id == sid } ?: return
    val r = AutoCalage.find(ctx, se, u, "light", recorded.value)
    if (r == null) {
        // A failure is noted under this session and the key "m:" followed by us.
        AutoCalage.note(sid, "m:$us", "fail")
        RunLog.w("video", "Calage automatique impossible : vidéo calée sur sa date")
        return
    }
    // Only a found result is applied, and on the main dispatcher.
    withContext(Dispatchers.Main) { noteAutoCalage(sid, us, r) }
}
