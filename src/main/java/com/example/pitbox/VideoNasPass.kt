/*
 * Runs one video backup pass in two phases: it uploads local session videos, including extra GoPro
 * videos listed in videoMore, to the NAS or the online service, then downloads remote videos this
 * phone lacks into MediaStore. Each phase first builds a work list by filtering sessions through
 * the checkboxes, done keys, charging and heart-rate rules, announces count and bytes with
 * VideoNas.begin, then handles items one by one with nextItem and progress updates. Finished items
 * are recorded with markDone so later passes skip them. An upload backed up everywhere may lose
 * its local copy and be marked NAS-only, which the download phase then skips.
 */
package com.example.pitbox

import android.content.Context
import android.net.Uri
import android.os.Environment
import ch.quavivia.nassync.Nas
import ch.quavivia.nassync.policy.NetState
import ch.quavivia.nassync.policy.SyncLevel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun kotlinx.coroutines.CoroutineScope.videoNasPass(cloud: Boolean, ctx: Context) {
    // Online covers both the cloud service and a webdav NAS; it selects the online gating and the
    // per-service checkboxes used by wants.
    val online = cloud || Prefs.nasKind == "webdav"
    if (online) {
        // When online, the pass stops before connecting unless onlineVideosNow agrees; the log
        // tells "no box checked" apart from every other refusal, which it reports as roaming.
        if (!VideoNas.onlineVideosNow(BackupRoutes.anyOnline(), VideoNas.roaming(ctx), Prefs.onlineRoaming)) {
            val why = when {
                !BackupRoutes.anyOnline() -> "aucune case cochée"
                else -> "en itinérance, attente"
            }
            RunLog.d("videos", "Vidéos vers le service en ligne : $why")
            return
        }
    }
    val nas = if (cloud) SyncEngine.connectCloud(Prefs.cloudServices().first()) else SyncEngine.connect()
    val vdir = if (cloud) SyncEngine.cloudSharedDir() + "videos" else VideoNas.dir()
    nas.ensureDirs(vdir)
    // A blank device name falls back to the phone model; it is written into every uploaded JSON.
    val device = Prefs.deviceName.ifBlank { android.os.Build.MODEL }
    // clé de suivi d'un envoi/réception faits, à part pour le service en ligne
    fun keyFor(s: TrackSession, kind: String, uri: String) =
        (if (cloud) "c|" else "") + VideoNas.key(s.id, kind, uri)
    // cases à cocher (service en ligne : le choix propre au service choisi ; sinon les cases globales)
    fun wants(kind: String) = if (online) BackupRoutes.onlineOn(kind) else VideoNas.kindOn(kind)

    // --- envoi : vidéos locales ---
    var up = 0; var down = 0
    // liste à envoyer : (session, genre, uri, taille, méta HUD?, vidéo ajoutée ?)
    val toUp = mutableListOf<VideoNas.UpItem>()
    // Done keys are read once for filtering; the check after each upload reads them again so it
    // sees the key just marked.
    val done = VideoNas.doneKeys()
    for (s in Repo.data.sessions) {
        for (kind in VideoNas.KINDS) {
            val uri = VideoNas.localOf(s, kind); if (uri.isEmpty()) continue
            if (!wants(kind)) continue
            // Cloud keys carry a "c|" prefix, so the same video is tracked separately for the NAS
            // and for the online service.
            if (keyFor(s, kind, uri) in done) continue
            // vidéo complète : option « en charge uniquement » — tant que ce n'est pas branché,
            // elle n'est pas envoyée
            if (kind == "full" && VideoNas.fullCharging && !VideoNas.charging(ctx)) continue
            // Only HUD videos have meta; its "hr" flag drives both the online allowance and the
            // consent rule below.
            val hc = if (kind == "hud") VideoNas.hudMeta(s.id) else null
            // service en ligne : part selon la case du MÊME genre
            if (online && !BackupRoutes.onlineAllowed(kind, hc != null && hc.optBoolean("hr"))) continue
            // une vidéo avec les bpm ne part tant que tu n'as pas donné ton accord
            if (!online && kind == "hud" && hc != null && hc.optBoolean("hr")
                && !VideoNas.hrAllowed(s.id)) {
                // hrPending keeps the waiting message to one log line per session instead of one
                // per pass.
                if (s.id !in VideoNas.hrPending) {
                    VideoNas.hrPending.add(s.id)
                    RunLog.i("videos", "Vidéo avec les bpm de la session ${s.number} : en attente de ton accord")
                }
                continue
            }
            // If the URI cannot be opened or gives no size, the item is skipped silently and
            // retried on a later pass.
            val size = runCatching { ctx.contentResolver.openFileDescriptor(Uri.parse(uri), "r")?.use { it.statSize } }.getOrNull() ?: continue
            toUp.add(VideoNas.UpItem(s, kind, uri, size, hc, null))
        }
    }
    // les vidéos en plus (encore une GoPro) partent avec les autres — elles ont leur propre clé
    if (wants("more")) for (s in Repo.data.sessions) {
        for (v in MoreVideos.parse(s.videoMore)) {
            if (keyFor(s, "more", v.uri) in done) continue
            val size = runCatching {
                ctx.contentResolver.openFileDescriptor(Uri.parse(v.uri), "r")?.use { it.statSize }
            }.getOrNull() ?: continue
            toUp.add(VideoNas.UpItem(s, "more", v.uri, size, null, v))
        }
    }
    // Example: files of 300 MB and 200 MB give begin("up", 2, 500000000).
    if (toUp.isNotEmpty()) VideoNas.begin("up", toUp.size, toUp.sumOf { it.size })
    for (it in toUp) {
        // Cancellation is checked between items only; a transfer already started runs to its end.
        if (!isActive) return
        // garde : réseau encore OK, pas de session en cours d'enregistrement, niveau de synchro permis
        if (!VideoNas.netNow(ctx) || SessionStart.recording
            || SyncLevel.blocked(Nas.store.settings().effectiveLevel, NetState.facts(ctx)) != null) {
            // This return also skips the download phase, and lastResult keeps its previous value.
            RunLog.i("videos", "Envoi des vidéos arrêté : réseau ou cran plus permis, suite plus tard"); return
        }
        val s = it.s; val kind = it.kind; val uri = Uri.parse(it.uri); val size = it.size
        val d = vdir + s.id
        nas.ensureDirs(d)
        VideoNas.nextItem(size)
        val mv = it.more                                 // vidéo de l'autre GoPro
        if (mv != null) {
            val file = VideoNas.moreFile(mv)
            // Sizes are shown by integer division, so 1499999 bytes logs as 1 Mo.
            RunLog.i("videos", "Envoi de la vidéo de l'autre GoPro « ${mv.name} » (session ${s.number}, ${size/1_000_000} Mo)")
            // coerceAtLeast(1) keeps the progress fraction from dividing by zero on an empty file.
            nas.putStream(d + "$file.mp4", size,
                { ctx.contentResolver.openInputStream(uri)!! },
                { sent -> VideoNas.progress.floatValue = sent.toFloat() / size.coerceAtLeast(1) })
            nas.put(d + "$file.json", VideoNas.meta("more", mv.startMs, device, size, null).put("name", mv.name).put("file", file).toString(1))
            VideoNas.markDone(keyFor(s, "more", mv.uri))
            up++; continue
        }
        RunLog.i("videos", "Envoi de la vidéo $kind de la session ${s.number} (${size/1_000_000} Mo)")
        // The MP4 is sent before its JSON; since the download phase needs both files, an
        // interrupted upload is never fetched by other phones. The JSON offset is
        // videoPhoneStartMs for phone, 0 for hud and videoStartMs otherwise.
        nas.putStream(d + "$kind.mp4", size,
            { ctx.contentResolver.openInputStream(uri)!! },
            { sent -> VideoNas.progress.floatValue = sent.toFloat() / size.coerceAtLeast(1) })
        // décalage vidéo↔session : enregistré dans le JSON
        val videoStart = when (kind) {
            "phone" -> s.videoPhoneStartMs
            "hud" -> 0L
            else -> s.videoStartMs
        }
        // le JSON garde l'appareil, le décalage et la méta HUD
        nas.put(d + "$kind.json", VideoNas.meta(kind, videoStart, device, size, it.hud).toString(1))
        // Marked before the check below, which needs this key among the done keys to judge the
        // video saved everywhere.
        VideoNas.markDone(keyFor(s, kind, it.uri))
        up++
        // sauvegardée partout (cases cochées) : copie locale enlevée —
        // marquée « seulement sur la sauvegarde », donc pas re-téléchargée
        if (BackupRoutes.uploadedEverywhere(s.id, kind, it.uri, it.hud?.optString("src").orEmpty(),
                it.hud?.optBoolean("hr") == true, VideoNas.doneKeys())) {
            // The thumbnail is made before deletion so a preview remains once the local file is
            // gone.
            VideoThumbs.make(ctx, VideoThumbs.key(s.id, kind), it.uri)   // vignette
            // A failing delete counts as 0 rows, so the local copy is kept and only a warning is
            // logged.
            val deleted = runCatching {
                ctx.contentResolver.delete(uri, null, null)
            }.getOrElse { 0 }
            if (deleted > 0) {                                   // int Android : 0 = rien n'a été enlevé
                // The "id/kind" key matches the nasOnlyKeys check in the download phase, which
                // stops this video from being fetched back.
                VideoNas.setNasOnly(s.id + "/" + kind, true)
                withContext(Dispatchers.Main) { VideoNas.markNasOnly(s, kind, videoStart) }
                RunLog.i("videos", "Vidéo $kind de la session ${s.number} : gardée seulement sur la sauvegarde (copie locale enlevée)")
            } else {
                RunLog.w("videos", "Vidéo $kind de la session ${s.number} : copie locale pas enlevée (fichier d'une autre appli), gardée")
            }
        }
    }

    // --- réception ---
    val remote = runCatching { nas.list(vdir); }.getOrElse { emptyList() }.toSet()
    // liste à récupérer : (session, genre, nom de fichier, méta, vidéo en plus ?)
    val toDown = mutableListOf<VideoNas.DownItem>()
    // A session is only looked at if its id is a top-level name in the videos folder; a failed
    // listing yields an empty set, so nothing is downloaded.
    for (s in Repo.data.sessions) {
        if (!isActive) return
        if (s.id !in remote) continue
        val names = runCatching { nas.list(vdir + s.id); }.getOrElse { emptyList() }
        for (kind in VideoNas.KINDS) {
            if (!wants(kind)) continue
            // A remote video needs both its JSON and its MP4 in the session folder.
            if (!names.contains("$kind.json") || !names.contains("$kind.mp4")) continue
            // The session is looked up again in Repo.data to read its current local state; one no
            // longer present is skipped.
            val cur = Repo.data.sessions.firstOrNull { it.id == s.id } ?: continue
            if (VideoNas.localOf(cur, kind).isNotEmpty()) continue   // déjà local ici
            if ((s.id + "/" + kind) in VideoNas.nasOnlyKeys()) continue   // déjà faite exprès : envoyée puis retirée d'ici
            // vidéo complète : option « en charge uniquement » — sa méta ne sera même pas lue
            if (kind == "full" && VideoNas.fullCharging && !VideoNas.charging(ctx)) continue
            // A missing JSON gives an empty string, which fails to parse and skips the item.
            val meta = runCatching {
                JSONObject(nas.getText(vdir + listOf(s.id, "$kind.json")) ?: "")
            }.getOrNull() ?: continue
            // service en ligne : la case dépend aussi des bpm indiqués dans la méta
            if (online) {
                // The heart-rate flag sits in the nested "hud" object that the upload phase
                // stored.
                val hasHr = meta.optJSONObject("hud")?.optBoolean("hr") == true
                if (!BackupRoutes.onlineAllowed(kind, hasHr)) continue
            }
            // For regular videos the file base name equals the kind.
            toDown.add(VideoNas.DownItem(s, kind, kind, meta, false))
        }
        // les vidéos en plus (faites avec une autre GoPro), que ce téléphone-ci n'a pas encore
        if (wants("more"))
        // Extra videos are found by name: a "more-….json" yields the base name without ".json" and
        // needs a matching ".mp4".
        for (mf in names.filter { it.startsWith("more-") && it.endsWith(".json") }) {
            val file = mf.removeSuffix(".json")
            if (!names.contains("$file.mp4")) continue
            val cur = Repo.data.sessions.firstOrNull { it.id == s.id } ?: continue
            // Skipped when this phone already lists an extra video whose moreFile gives the same
            // name.
            if (MoreVideos.parse(cur.videoMore).any { VideoNas.moreFile(it) == file }) continue
            val meta = runCatching {
                JSONObject(nas.getText(vdir + listOf(s.id, mf)) ?: "")
            }.getOrNull() ?: continue
            toDown.add(VideoNas.DownItem(s, "more", file, meta, true))
        }
    }
    // Total bytes come from each meta "size", with missing or negative values counted as 0.
    if (toDown.isNotEmpty()) VideoNas.begin("down", toDown.size, toDown.sumOf { it.meta.optLong("size", 0).coerceAtLeast(0) })
    for (item in toDown) {
        if (!isActive) return
        val s = item.s; val kind = item.kind; val meta = item.meta; val file = item.file
        val day = Repo.day(s.dayId)
        // Session 3's phone video becomes "PitBox-<day date>-S3-phone.mp4" in Movies/PitBox, with
        // "session" replacing the date when the day is unknown; a failed insert skips the item.
        val dst = ctx.contentResolver.insert(android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
            android.content.ContentValues().apply {
                put(android.provider.MediaStore.Video.Media.DISPLAY_NAME, "PitBox-${day?.date ?: "session"}-S${s.number}-$file.mp4")
                put(android.provider.MediaStore.Video.Media.MIME_TYPE, "video/mp4")
                put(android.provider.MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + "/PitBox")
            }) ?: continue
        VideoNas.nextItem(meta.optLong("size", 0))
        if (item.more) RunLog.i("videos", "Récupération de la vidéo de l'autre GoPro « ${meta.optString("name")} » (session ${s.number})")
        else RunLog.i("videos", "Récupération de la vidéo $kind de la session ${s.number} (faite sur ${meta.optString("device")})")
        // On an exception the empty MediaStore entry is deleted and the exception rethrown, ending
        // the pass; a false result deletes it below.
        val ok = try {
            nas.getStream(vdir + listOf(s.id, "$file.mp4")) { inp, len ->
                val expected = if (len > 0) len else meta.optLong("size", -1)
                if (expected > 0) VideoNas.curSize.longValue = expected
                ctx.contentResolver.openOutputStream(dst)!!.use { out ->
                    val buf = ByteArray(256 * 1024)
                    var got = 0L
                    while (true) {
                        val r = inp.read(buf); if (r < 0) break
                        out.write(buf, 0, r); got += r
                        if (expected > 0) VideoNas.progress.floatValue = got.toFloat() / expected
                    }
                }
            }
        } catch (t: Throwable) {
            ctx.contentResolver.delete(dst, null, null)
            throw t
        }
        if (ok) {
            // Recording and counting happen only if the session still exists in Repo.data.
            Repo.data.sessions.firstOrNull { it.id == s.id }?.let { cur ->
                if (item.more) {
                    withContext(Dispatchers.Main) { VideoNas.recordMoreDownload(cur, meta, dst) }
                    VideoNas.markDone(keyFor(s, "more", dst.toString()))
                    // Both the prefixed and the plain key are marked, so the downloaded file is
                    // not sent back to either destination; without cloud they are the same key.
                    VideoNas.markDone(VideoNas.key(s.id, "more", dst.toString()))
                } else {
                    withContext(Dispatchers.Main) { VideoNas.recordDownload(cur, item, dst, meta) }
                    VideoNas.markDone(keyFor(s, kind, dst.toString()))
                    VideoNas.markDone(VideoNas.key(s.id, kind, dst.toString()))
                }
                down++
            }
        } else {
            ctx.contentResolver.delete(dst, null, null)
        }
    }

    VideoNas.state.value = ""
    // Published as "uploads/downloads", e.g. "3/1".
    VideoNas.lastResult.value = "$up/$down"
    RunLog.i("videos", "Vidéos sauvegardées" + (if (cloud) " (complément en ligne)" else "") + " : $up envoyée(s), $down récupérée(s)")
}
