/*
 * Finds files that no saved data refers to any more and deletes them: telemetry and photo files in
 * local folders, unused Movies/PitBox videos in MediaStore, and telemetry files and session video
 * folders on the NAS. The sets of used names, URIs and session ids come from the live data plus
 * every trashed item, and if the trash cannot be listed the scan offers nothing. scan and scanNas
 * produce Found and NasFound, which delete and deleteNas consume. OrphansCard runs this flow: a
 * scan, then either a confirm-all dialog or a detail page where items are chosen. Videos owned by
 * another package are removed only through a system delete request, and deleting anything clears
 * the results, so a new scan is needed.
 */
package com.example.pitbox

import android.content.ContentUris
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import androidx.core.content.ContextCompat
import ch.quavivia.nassync.net.NasClient
import ch.quavivia.nassync.net.NasResult
import java.io.File
import android.app.Activity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Recherche les fichiers (télémétrie, photos, vidéos) que plus aucune donnée ne référence,
 *  en local et sur le NAS. */
object Orphans {

    /**
     * Holds local orphan files and unused videos owned by this package, with bytes as their
     * combined size; videos owned by another package go in old and oldBytes, which count and bytes
     * leave out.
     */
    class Found(val files: List<File>, val videos: List<Uri>, val bytes: Long,
                val old: List<Uri> = emptyList(), val oldBytes: Long = 0) {
        /**
         * Counts files and videos only, so callers check old on its own, as OrphansCard does.
         */
        val count get() = files.size + videos.size
    }

    /** Orphelins repérés sur le NAS. */
    class NasFound(val tel: List<String>, val vids: List<String>) { val count get() = tel.size + vids.size }

    /** Âge maximal de la dernière synchro NAS pour se fier au relevé. */
    const val NAS_FRESH_MS = 30 * 60_000L

    /** Vrai si la dernière synchronisation NAS date de moins de NAS_FRESH_MS. */
    fun nasFresh(): Boolean =
        System.currentTimeMillis() - Prefs.lastSyncAt < NAS_FRESH_MS

    /** Vidéo de Movies/PitBox appartenant à une autre appli (ou installation) et non utilisée. */
    fun oldVideo(path: String, owner: String, me: String, used: Boolean): Boolean =
        path.startsWith("Movies/PitBox") && owner != me && !used

    /** Ensembles déjà suivis par l'app, à exclure des orphelins.
     *  first = noms de fichier (télémétrie, photos), second = URI des vidéos (principale, annexes, exportées). */
    fun used(datas: List<PitData>, exports: (String) -> List<String>): Pair<Set<String>, Set<String>> {
        // tel gathers file names (telemetry, GPS, OBD, photos) and vids gathers video URIs, all in
        // one set each across every PitData given.
        val tel = HashSet<String>()
        val vids = HashSet<String>()
        for (d in datas) {
            for (s in d.sessions) {
                tel.addAll(listOf(s.telemetry, s.gpsFile, s.obdFile).filter { it.isNotBlank() })
                vids.addAll(listOf(s.video, s.videoFull, s.videoPhone, s.videoHud).filter { it.isNotBlank() })
                // Extra videos are stored as one string per session; MoreVideos.parse splits it
                // and only each entry's uri is kept.
                vids.addAll(MoreVideos.parse(s.videoMore).map { it.uri })
                // Exported video URIs come from the caller; scanNas passes a function that returns
                // an empty list, because it only uses the name set.
                vids.addAll(exports(s.id))
            }
            // Day, car and expense photos share the telemetry name set, so a name listed in any of
            // them counts as used.
            for (day in d.days) tel.addAll(day.photos)
            for (c in d.cars) if (c.photo.isNotBlank()) tel.add(c.photo)
            for (e in d.expenses) tel.addAll(e.photos)
        }
        return tel to vids
    }

    /** Noms présents qui ne figurent pas dans l'ensemble utilisé. */
    fun unused(present: List<String>, used: Set<String>): List<String> = present.filter { it !in used }

    /** Noms présents sur le NAS absents de l'appli. Ne garde que ce qui a été lu
     *  (un dossier inatteignable n'apparaît pas → rien à faux orphelin). */
    fun nasUnused(tel: List<String>, videoDirs: List<String>, usedNames: Set<String>, liveIds: Set<String>): Pair<List<String>, List<String>> =
        tel.filter { it.isNotBlank() && it !in usedNames } to videoDirs.filter { it.isNotBlank() && it !in liveIds }

    /** Compare télémétrie + vidéos du NAS aux sessions connues (vivantes + corbeille).
     *  Seulement si le NAS est configuré et la dernière synchro récente. */
    fun scanNas(ctx: Context): NasFound? {
        // Returns null when no NAS is set up or the last sync is too old; for example, a sync 40
        // minutes ago gives 2,400,000 ms, which is not under 1,800,000, so nothing is compared.
        if (!Prefs.nasConfigured || !nasFresh()) return null
        val nas = NasClient(Prefs.nasConfig())
        // A failed connection also yields null, which the card treats as having no NAS result.
        if (nas.connect() != NasResult.Ok) return null
        // Trashed sessions count as users, so a file still referenced from the trash is never an
        // orphan. If listing the trash fails, no comparison is made.
        val datas = listOf(Repo.data) + (runCatching { Trash.list(ctx).map { it.data } }.getOrNull() ?: return null)
        // Only the name set is kept, because NAS video folders are matched by session id and not
        // by URI.
        val usedNames = used(datas) { emptyList() }.first
        // Ids of trashed sessions are included, so their video folders are never reported.
        val liveIds = datas.flatMap { d -> d.sessions.map { it.id } }.toSet()

        val base = SyncEngine.sharedDir()
        // A listing that throws becomes an empty list, so nothing from an unreadable folder can be
        // reported as orphan.
        val tel = runCatching { nas.list(base + "telemetry") }.getOrElse { emptyList() }
        val vids = runCatching { nas.list(base + "videos") }.getOrElse { emptyList() }
        // For example, telemetry ["a.csv","b.csv"] with usedNames {"a.csv"} gives ["b.csv"], and a
        // video folder is kept only if its name is no known session id.
        val (t, v) = nasUnused(tel, vids, usedNames, liveIds)
        return NasFound(t, v)
    }

    /**
     * Returns how many telemetry files and video folders were removed on the NAS, not how many
     * single video files.
     */
    fun deleteNas(f: NasFound): Int {
        val nas = NasClient(Prefs.nasConfig())
        // Opens its own connection, because the one from scanNas is not kept; if it fails, 0 is
        // returned and nothing is removed.
        if (nas.connect() != NasResult.Ok) return 0
        // Garde-fou : on n'efface rien si la vérification du format échoue.
        if (!runCatching { SyncEngine.checkFormat(nas, Prefs.nasFolder) }.isSuccess) return 0
        val base = SyncEngine.sharedDir()
        var n = 0
        // A file is counted only when its delete call does not throw.
        f.tel.forEach { toSync: String -> if (runCatching { nas.delete(base + listOf("telemetry", toSync)) }.isSuccess) n++ }
        f.vids.forEach { dir ->
            val d = base + listOf("videos", dir)
            // The files inside a folder are removed one by one first, with failures ignored, and
            // only then the folder itself, which is what gets counted.
            runCatching { nas.list(d) }.getOrElse { emptyList() }.forEach { runCatching { nas.delete(d + it) } }
            if (runCatching { nas.delete(d) }.isSuccess) n++
        }
        // For example, 3 of 5 logged means two NAS deletions failed or threw.
        RunLog.i("stockage", "Fichiers orphelins effacés sur le NAS : $n sur ${f.count}")
        return n
    }

    /**
     * Builds the used sets inline in the same way as used(), except that exported videos come from
     * VideoExports.
     */
    fun scan(ctx: Context): Found {
        val data = Repo.data

        // Télémétrie + photos : sans référence, plus d'un jour et absentes de la corbeille
        val usedTel = HashSet<String>()
        val usedVids = HashSet<String>()   // URI des vidéos (principale, annexes, exportées)
        // Sans liste de la corbeille, rien n'est proposé à l'effacement.
        val trash = runCatching { Trash.list(ctx).map { it.data } }.getOrNull()
            ?: return Found(emptyList(), emptyList(), 0)
        // The live data and each trashed item are scanned alike.
        for (d in listOf(data) + trash) {
            for (s in d.sessions) {
                usedTel.addAll(listOf(s.telemetry, s.gpsFile, s.obdFile).filter { it.isNotBlank() })
                usedVids.addAll(listOf(s.video, s.videoFull, s.videoPhone, s.videoHud).filter { it.isNotBlank() })
                usedVids.addAll(MoreVideos.parse(s.videoMore).map { it.uri })
                usedVids.addAll(VideoExports.list(s.id).map { it.uri })
            }
            for (day in d.days) usedTel.addAll(day.photos)
            for (c in d.cars) if (c.photo.isNotBlank()) usedTel.add(c.photo)
            for (e in d.expenses) usedTel.addAll(e.photos)
        }
        // One day in milliseconds: 86,400,000.
        val day = 24L * 60 * 60 * 1000
        // candidats = fichiers locaux de plus d'un jour, gardés s'ils ne sont pas référencés
        val localNames = listOf(TelemetryStore.dir(ctx), Photos.dir(ctx)).flatMap { dir ->
            dir.listFiles()?.filter { it.isFile && System.currentTimeMillis() - it.lastModified() > day }
                ?: emptyList()
        }
        // Matching is by bare file name, so a used name shields the same name in both folders.
        val orphanNames = unused(localNames.map { it.name }, usedTel)
        // Maps the orphan names back to their File objects.
        val files = localNames.filter { it.name in orphanNames }

        // Identifiants MediaStore des vidéos référencées
        val usedIds = usedVids.mapNotNull { runCatching { ContentUris.parseId(Uri.parse(it)) }.getOrNull() }.toSet()
        // Collects unused videos owned by this package and adds up their sizes.
        val videos = ArrayList<Uri>(); var vBytes = 0L
        // Vidéos de Movies/PitBox appartenant à une autre appli ou installation : seulement signalées avec leur poids.
        val old = ArrayList<Uri>(); var oBytes = 0L
        // These counters feed only the log line below.
        var seen = 0; var mine = 0; var others = 0; var usedN = 0
        // If the query throws, the lists keep only the rows read before the failure.
        runCatching {
            ctx.contentResolver.query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                arrayOf(MediaStore.Video.Media._ID, MediaStore.Video.Media.SIZE,
                    MediaStore.Video.Media.RELATIVE_PATH, MediaStore.Video.Media.OWNER_PACKAGE_NAME), null, null, null
            )?.use { c ->
                while (c.moveToNext()) {
                    // Column indexes follow the projection order: 0 id, 1 size, 2 relative path, 3
                    // owner package.
                    val rel = c.getString(2) ?: ""
                    val owner = c.getString(3) ?: ""
                    val id = c.getLong(0)
                    // Counts every Movies/PitBox video seen, whether it is used or not.
                    if (rel.startsWith("Movies/PitBox")) {
                        seen++
                        if (owner == ctx.packageName) mine++ else others++
                        if (id in usedIds) usedN++
                    }
                    // Une vidéo utilisée par une session n'est jamais candidate.
                    if (Orphans.oldVideo(rel, owner, ctx.packageName, id in usedIds)) {
                        // Another owner, the PitBox prefix and no session use send the video to
                        // old.
                        old.add(ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id))
                        oBytes += c.getLong(1)
                    } else if (rel.startsWith("Movies/PitBox") && owner == ctx.packageName && id !in usedIds) {
                        // The else branch takes only unused Movies/PitBox videos owned by this
                        // package, which this package can delete directly.
                        videos.add(ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id))
                        vBytes += c.getLong(1)
                    }
                }
            }
        }
        // Records what the query could see, including whether full video read access was granted.
        RunLog.i("stockage", "Films/PitBox vu par PitBox : $seen vidéo(s) (à cette version : $mine, autres : $others, utilisées par une session : $usedN) ; accès à toutes les vidéos : ${canSeeAllVideos(ctx)}")
        // Sizes are read from disk at this point, after the video query.
        val filesBytes = files.sumOf { it.length() }
        // bytes adds local files and own videos; old videos have their own total.
        return Found(files, videos, filesBytes + vBytes, old, oBytes)
    }

    /** Autorisation de lecture des vidéos selon la version d'Android. */
    fun videoPerm(): String = if (Build.VERSION.SDK_INT >= 33)
        "android.permission.READ_MEDIA_VIDEO" else "android.permission.READ_EXTERNAL_STORAGE"

    /** Vrai si PitBox a l'autorisation de lire toutes les vidéos de l'appareil
     *  (et non seulement les siennes) — utile pour signaler dans le Journal ce qui est visible. */
    fun canSeeAllVideos(ctx: Context): Boolean =
        ContextCompat.checkSelfPermission(ctx, videoPerm()) == PackageManager.PERMISSION_GRANTED

    /** Supprime les fichiers et les vidéos trouvés ; renvoie le nombre effacé. */
    fun delete(ctx: Context, f: Found): Int {
        // A file counts when File.delete returns true; a video counts when the resolver reports at
        // least one row deleted, and an exception counts as zero.
        var n = 0
        f.files.forEach { if (it.delete()) n++ }
        f.videos.forEach { uri -> runCatching { ctx.contentResolver.delete(uri, null, null) }.getOrDefault(0).let { if (it > 0) n++ } }
        // Les vieilles vidéos (`old`) ne sont PAS touchées : elles ne nous appartiennent pas.
        RunLog.i("stockage", "Fichiers orphelins effacés : $n sur ${f.count}")
        // Returns only the successful deletions, which can be fewer than f.count.
        return n
    }
}

/** Carte de nettoyage des fichiers orphelins : scan, détail à cocher et suppression
 *  (fichiers du téléphone, du NAS et anciennes vidéos PitBox). */
@Composable
fun OrphansCard() {
    // found stays null until the first scan ends, and the card shows no result before then.
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var found by remember { mutableStateOf<Orphans.Found?>(null) }
    var nasFound by remember { mutableStateOf<Orphans.NasFound?>(null) }
    var busy by remember { mutableStateOf(false) }
    // ask opens the confirm-all dialog below the card.
    var ask by remember { mutableStateOf(false) }
    // done holds the count from the last deletion, and a new scan clears it.
    var done by remember { mutableStateOf<Int?>(null) }

    PCard {
        CardTitle(stringResource(R.string.orph_title))
        InfoHint(stringResource(R.string.orph_hint))
        val f = found
        // Case order matters: busy comes first, then no scan, then nothing at all, then only old
        // videos (left to the section below), then NAS orphans only (button alone), and else a
        // local summary.
        when {
            busy -> HintText(stringResource(R.string.orph_busy))
            f == null -> {}
            f.count == 0 && (nasFound?.count ?: 0) == 0 && f.old.isEmpty() ->
                HintText(stringResource(R.string.orph_none))
            f.count == 0 && (nasFound?.count ?: 0) == 0 -> {}
            f.count == 0 ->
                PButton(stringResource(R.string.orph_delete), { ask = true }, Modifier.fillMaxWidth())
            else -> {
                // Megabytes are bytes divided by 1E06; for example, 2,500,000 bytes shows as 2.5.
                Text(stringResource(R.string.orph_found, f.files.size, f.videos.size, "%.1f".format(f.bytes / 1E06)))
                PButton(stringResource(R.string.orph_delete), { ask = true }, Modifier.fillMaxWidth())
            }
        }

        // Suppression des anciennes vidéos par la demande système (Android 11 et plus)
        val delOld = rememberLauncherForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) { r ->
            val n = found?.old?.size ?: 0
            if (r.resultCode == Activity.RESULT_OK) {
                RunLog.i("stockage", "Anciennes vidéos PitBox effacées : $n")
                done = n
                // Rebuilds Found with old empty and oldBytes 0, so the old-videos section goes
                // away while the other results stay.
                found = found?.let { Orphans.Found(it.files, it.videos, it.bytes) }
            } else {
                RunLog.i("stockage", "Effacement des anciennes vidéos refusé ou annulé")
            }
        }
        // Shown only when old videos exist and no work is running.
        f?.old?.takeIf { it.isNotEmpty() && !busy }?.let { old ->
            Text(stringResource(R.string.orph_old_found, old.size, "%.1f".format((f?.oldBytes ?: 0L) / 1E06)))
            HintText(stringResource(R.string.orph_old_hint))
            PButton(stringResource(R.string.orph_old_delete), {
                // createDeleteRequest needs API 30, so on older versions this click starts
                // nothing.
                if (Build.VERSION.SDK_INT >= 30) {
                    runCatching {
                        // The system asks the user to confirm deleting videos this package does
                        // not own.
                        val intent = MediaStore.createDeleteRequest(ctx.contentResolver, old)
                        delOld.launch(IntentSenderRequest.Builder(intent.intentSender).build())
                    }.onFailure {
                        RunLog.w("stockage", "Effacement des anciennes vidéos impossible : ${it.javaClass.simpleName}")
                    }
                }
            }, Modifier.fillMaxWidth())
        }

        // A non-null list opens the detail page in place of the card content.
        var detail by remember { mutableStateOf<List<OrphanItems.Item>?>(null) }
        // Whatever the user answers, both results are cleared, so a new scan is needed.
        val delOldSel = rememberLauncherForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) { r ->
            RunLog.i(
                "stockage",
                "Anciennes vidéos choisies : " +
                    (if (r.resultCode == Activity.RESULT_OK) "effacées" else "effacement refusé ou annulé")
            )
            found = null
            nasFound = null
        }
        // Unlike Found.count, this total also counts old videos and NAS orphans.
        val total = (f?.count ?: 0) + (f?.old?.size ?: 0) + (nasFound?.count ?: 0)
        if (!busy && f != null && total > 0) {
            PSecondaryButton(stringResource(R.string.orpd_open, total), {
                scope.launch {
                    // Builds the items off the main thread from the current results.
                    detail = withContext(Dispatchers.IO) { OrphanItems.build(ctx, found, nasFound) }
                }
            }, Modifier.fillMaxWidth())
        }
        detail?.let { items ->
            OrphansDetailPage(items, { detail = null }) { keys ->
                detail = null
                busy = true
                // Splits the chosen keys into local items, NAS items and old video URIs.
                val (sel, selNas, selOld) = OrphanItems.pick(found, nasFound, keys)
                RunLog.i("stockage", "Fichiers orphelins choisis dans le détail : ${keys.size} sur ${items.size}")
                scope.launch {
                    // Local and NAS deletions run one after the other on the IO dispatcher, and
                    // their counts are added.
                    val n = withContext(Dispatchers.IO) {
                        (sel?.let { Orphans.delete(ctx, it) } ?: 0) + (selNas?.let { Orphans.deleteNas(it) } ?: 0)
                    }
                    done = n
                    busy = false
                    // Old videos need the system prompt, so the results are cleared in delOldSel;
                    // without any, they are cleared here at once.
                    if (selOld.isNotEmpty() && Build.VERSION.SDK_INT >= 30) {
                        runCatching {
                            val intent = MediaStore.createDeleteRequest(ctx.contentResolver, selOld)
                            delOldSel.launch(IntentSenderRequest.Builder(intent.intentSender).build())
                        }.onFailure {
                            RunLog.w("stockage", "Effacement des anciennes vidéos impossible : ${it.javaClass.simpleName}")
                        }
                    } else {
                        found = null
                        nasFound = null
                    }
                }
            }
        }

        // NAS counts show only while not busy.
        nasFound?.takeIf { it.count > 0 && !busy }?.let { nas ->
            Text(stringResource(R.string.orph_nas_found, nas.tel.size, nas.vids.size))
        }
        // After a scan, this explains why no NAS result came back: the sync is too old for
        // scanNas.
        if (Prefs.nasConfigured && !Orphans.nasFresh() && found != null) {
            HintText(stringResource(R.string.orph_nas_sync_first))
        }
        done?.let { HintText(stringResource(R.string.orph_done, it)) }

        // The local scan runs before the NAS scan, and busy covers both, so the buttons stay
        // hidden until both finish.
        fun runScan() {
            busy = true
            done = null
            scope.launch {
                found = withContext(Dispatchers.IO) { Orphans.scan(ctx) }
                nasFound = withContext(Dispatchers.IO) { Orphans.scanNas(ctx) }
                busy = false
            }
        }

        // The scan runs whether or not access was granted; the scan log records which it was.
        val askVideos = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
            RunLog.i("stockage", "Accès aux vidéos pour le nettoyage : " + (if (ok) "accordé" else "refusé"))
            runScan()
        }
        if (!Orphans.canSeeAllVideos(ctx)) {
            HintText(stringResource(R.string.orph_need_videos))
        }
        // Asks for video read access first when it is missing, and otherwise scans straight away.
        PSecondaryButton(stringResource(R.string.orph_scan), {
            if (!Orphans.canSeeAllVideos(ctx)) askVideos.launch(Orphans.videoPerm())
            else runScan()
        }, Modifier.fillMaxWidth(), !busy)
    }

    // The dialog shows only once a scan result exists.
    if (ask) {
        found?.let { f ->
            AlertDialog(
                onDismissRequest = { ask = false },
                confirmButton = {
                    TextButton(onClick = {
                        ask = false
                        busy = true
                        scope.launch {
                            // Takes the NAS result before the IO work starts.
                            val nas = nasFound
                            val n = withContext(Dispatchers.IO) {
                                // Deletes everything found, not a selection; old videos are not
                                // touched here.
                                Orphans.delete(ctx, f) + (nas?.let { Orphans.deleteNas(it) } ?: 0)
                            }
                            done = n
                            // Clears both results, so the card asks for a new scan.
                            found = null
                            nasFound = null
                            busy = false
                        }
                    }) { Text(stringResource(R.string.orph_delete)) }
                },
                dismissButton = {
                    TextButton(onClick = { ask = false }) { Text(stringResource(android.R.string.cancel)) }
                },
                title = { Text(stringResource(R.string.orph_title)) },
                text = {
                    Text(
                        stringResource(R.string.orph_confirm, f.count, "%.1f".format(f.bytes / 1E06)) +
                            (nasFound?.takeIf { it.count > 0 }
                                ?.let { "\n\n" + stringResource(R.string.orph_nas_confirm, it.count) } ?: "")
                    )
                }
            )
        }
    }
}
