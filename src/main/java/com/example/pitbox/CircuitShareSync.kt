/*
 * Keeps the server's track for a circuit if one exists. Otherwise, when sharing is on, it
 * renumbers the local corner split along the decimated path, uploads it first-come, and keeps what
 * the server returns.
 */
package com.example.pitbox

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Circuit partagé :
 *  · déjà sur le serveur → garde le tracé serveur ;
 *  · absent du serveur (partage actif) → envoie le découpage local (1er arrivé) + garde. */
internal suspend fun circuitShareSync(
    path: List<Pair<Double, Double>>, key: String, line: List<Double>,
    prepare: () -> List<CircuitCorners.Fc>, name: String
) {
    // The mean of all path points is sent as the circuit's position.
    val lat = path.sumOf { it.first } / path.size
    val lon = path.sumOf { it.second } / path.size
    val g = CircuitShare.call("get") {
        put("key", key); put("lat", lat); put("lon", lon)
    } ?: return
    g.optString("role").takeIf { it.isNotEmpty() }?.let { CircuitShare.saveRole(it) }
    val tr = CircuitShare.parseTrack(g)
    if (tr != null) { CircuitShare.keep(key, tr, g.getJSONObject("data")); return }
    // Absent du site : envoi serveur 1er arrivé, puis garde.
    if (!CircuitShare.share) return
    // Cached corners come first; prepare runs on the main thread only when none are cached, and an
    // empty result stops the upload.
    val local = CircuitCorners.get(key)?.list?.takeIf { it.isNotEmpty() }
        ?: withContext(Dispatchers.Main) { prepare() }.takeIf { it.isNotEmpty() } ?: return
    val corners = CircuitShare.decimate(path)
    val displayed = CircuitShare.renumber(local, corners, line, CircuitShare.dirOf(corners))
    val data = CircuitShare.toData(displayed, line, CircuitShare.dirOf(corners), corners)
    val f = CircuitShare.call("first") {
        // Lowercases the key, turns each character outside a-z, 0-9 and underscore into "_", and
        // cuts it to 60 characters; for example, "Spa-Fr" becomes "spa_fr".
        put("key", key.lowercase(java.util.Locale.ROOT).replace(Regex("[^a-z0-9_]"), "_").take(60))
        put("name", name.take(60)); put("data", data)
    } ?: return
    CircuitShare.parseTrack(f)?.let {
        CircuitShare.keep(key, it, f.getJSONObject("data"))
        RunLog.i("circuits", "Découpage du circuit envoyé au site (${local.size} virages)")
    }
}
