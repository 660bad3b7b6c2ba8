package stubs.server

import java.util.concurrent.ConcurrentHashMap

/**
 * Stand-in for the file host the app downloads its detection model from (storage.googleapis.com): files put there
 * under a path are served back by GET, 404 otherwise. No real model can be had here; a run puts whatever file it
 * wants the app to fetch.
 */
object ModelHost {
    private const val HOST = "storage.googleapis.com"
    private val files = ConcurrentHashMap<String, ByteArray>()

    fun put(path: String, bytes: ByteArray) {
        files[path.trimStart('/')] = bytes
        StandInServer.serve(HOST, "") { call ->
            files[call.path]?.let { StandInServer.Answer(200, it, "application/octet-stream") }
                ?: StandInServer.Answer(404, "{}")
        }
    }
}
