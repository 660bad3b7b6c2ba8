/*
 * Lists the camera's media over HTTP on the given network and groups the files into clips. It
 * measures part durations only for clips near the session or for the chosen clip, then lets
 * GoProMedia pick one clip and copies each of its parts into a new or resumed video URI. Progress
 * goes to GoProMedia.state, "list" and then "copy". The doneParts and partial maps let a repeated
 * call skip finished parts and resume unfinished ones.
 */
package com.example.pitbox

import android.content.Context
import android.net.Network
import android.net.Uri
import java.net.HttpURLConnection
import java.net.URL
import java.time.ZoneId
import org.json.JSONObject

/** Copie la vidéo GoPro de la session via le serveur HTTP de la caméra (Wi-Fi). Renvoie l'URI du premier morceau copié, ou null si aucun clip ne correspond. */
internal suspend fun viaWifiCopy(from: Long, to: Long, chosen: String, session: TrackSession,
                                 full: Boolean, net: Network, ctx: Context): Uri? {
    GoProMedia.state.value = "list"
    val zone = ZoneId.systemDefault()
    val all = GoProMedia.group(GoProMedia.parseList(httpGet(net, "/gopro/media/list"), zone))
    val offs = GoProMedia.offsets()
    val clips = all.map { c ->
        // On ne mesure la durée (réseau, coûteux) que pour les clips proches de la session (jusqu'à 3 h avant) ou choisis.
        val near = (listOf(0L) + offs).any { o -> c.startMs + o <= to && c.startMs + o >= from - 3 * 3_600_000L } || c.number == chosen
        if (!near) c else c.copy(parts = c.parts.map { p ->
            val dur = runCatching { JSONObject(httpGet(net, "/gopro/media/info?path=${p.dir}/${p.name}")).optString("dur").toDoubleOrNull()?.let { (it * 1000).toLong() } }.getOrNull()
            p.copy(durMs = dur)
        })
    }
    val part = GoProMedia.choose(clips, from, to, chosen, offs) ?: run { GoProMedia.none(clips); return null }
    GoProMedia.lastStartMs.value = GoProMedia.startOf(clips, part, from, to, offs, chosen)
    GoProMedia.state.value = "copy"
    var firstUri: Uri? = null
    part.parts.forEachIndexed { i, item ->
        val nm = if (full) item.name else GoProMedia.lowRes(item.name)
        val url = "http://10.5.5.9:8080/videos/DCIM/${item.dir}/$nm"
        val hiUrl = "http://10.5.5.9:8080/videos/DCIM/${item.dir}/${item.name}"
        // A part already copied reuses its URI without network access.
        GoProMedia.doneParts[url]?.let { u -> if (firstUri == null) firstUri = u; GoProMedia.copied += u; return@forEachIndexed }
        // Once interrupted, later parts are skipped but the loop still runs to the end.
        if (GoProMedia.yieldLive) GoProMedia.interrupted = true
        if (!GoProMedia.interrupted) {
            val pend = GoProMedia.partial[url]?.first ?: GoProMedia.partial[hiUrl]?.first
            val uri = pend ?: GoProMedia.newVideo(ctx, GoProMedia.fileName(session, i, full)) ?: return@forEachIndexed
            // An unfinished download under the original URL is continued at that URL, even when
            // the low-resolution file was asked for.
            var ok = GoProMedia.copy(net, if (GoProMedia.partial.containsKey(hiUrl)) hiUrl else url, ctx, uri, i, part.parts.size)
            if (!ok && !full && !GoProMedia.interrupted) ok = GoProMedia.copy(net, hiUrl, ctx, uri, i, part.parts.size)
            if (ok) { if (firstUri == null) firstUri = uri; GoProMedia.copied += uri; GoProMedia.doneParts[url] = uri }
            else if (!GoProMedia.interrupted) ctx.contentResolver.delete(uri, null, null)
        }
    }
    RunLog.i("gopro", "Vidéo GoPro copiée par Wi-Fi (session ${session.number}, ${part.parts.size} morceau(x)${if (full) ", originale" else ""})")
    return firstUri
}

private fun httpGet(net: Network, path: String): String =
    (net.openConnection(URL("http://10.5.5.9:8080$path")) as HttpURLConnection).let { c ->
        c.connectTimeout = 10_000; c.readTimeout = 20_000
        // The connection is released in finally, even when the read throws.
        try { c.inputStream.bufferedReader().readText() } finally { c.disconnect() }
    }
