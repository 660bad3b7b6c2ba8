/*
 * Stores one received video through NearbySync.storeVideo, then on the main thread updates the
 * session counters, clears the current file name and checks whether the sync can finish.
 */
package com.example.pitbox

import android.content.Context
import com.google.android.gms.nearby.connection.Payload
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal class HandleVideoBlock(
    private val app: Context, private val p: Payload,
    private val m: JSONObject,
) {
    suspend fun run() {
        // Any exception from storing is logged and turned into false by getOrDefault, so a failed
        // store never escapes run.
        val ok = runCatching { NearbySync.storeVideo(app, p, m) }
            .onFailure {
                RunLog.w("synchro directe",
                    "Vidéo pas rangée : ${it.javaClass.simpleName}")
            }
            .getOrDefault(false)
        withContext(Dispatchers.Main) {
            // A success counts one more file received, while a failure shrinks waiting instead.
            if (ok) NearbySync.got.value = NearbySync.got.value + 1 else NearbySync.waiting--
            NearbySync.curName.value = ""
            NearbySync.maybeDone()
        }
    }
}
