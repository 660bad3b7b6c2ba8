/*
 * Finds the camera recording that overlaps a track session, copies it into the phone's
 * Movies/PitBox collection, and records when it started. fetch drives the whole path. It uses MTP
 * when a matching USB device is attached; otherwise it connects BLE and joins the camera's Wi-Fi.
 * It then lists the media, groups files into clips by number and folder, and picks one by time
 * overlap under a list of clock offsets. Parts are copied in order into copied, and Wi-Fi
 * downloads resume across calls through partial and doneParts until a fetch succeeds. The start
 * time may then be refined from the file's GPS or by AutoCalage, and multi-part clips are joined
 * with Media3, while Compose states report each step.
 */
package com.example.pitbox

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.mtp.MtpDevice
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshotFlow
import androidx.media3.common.MediaItem
import androidx.media3.transformer.Composition
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.EditedMediaItemSequence
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.ProgressHolder
import androidx.media3.transformer.Transformer
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.SocketException
import java.net.URL
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import kotlin.math.abs
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject
import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * Récupération des vidéos que la GoPro a enregistrées pendant une session.
 *
 * La copie passe par l'USB si la caméra y est branchée, sinon par son Wi-Fi.
 * Une vidéo coupée en plusieurs morceaux est recollée en une seule.
 */
object GoProMedia {
    /** Un lot de vidéos qui forment, mises bout à bout, une seule prise. */
    data class Clip(val number: String, val parts: List<Item>) {
        /**
         * parts come from group sorted by startMs, so this is the earliest part; group never
         * builds an empty list, which would make first() throw. durMs sums only when every part
         * knows its length: 60,000 and 30,000 ms give 90,000, and one null makes the total null.
         */
        val startMs: Long get() = parts.first().startMs // heure de début
        /** Durée totale, si chaque morceau la connaît. */
        val durMs: Long? get() = if (parts.all { it.durMs != null }) parts.sumOf { it.durMs!! } else null
    }

    /** Une vidéo d'un lot, telle que la caméra la liste. */
    data class Item(
        val dir: String, val name: String, val startMs: Long,
        val size: Long, val durMs: Long? = null,
    )

    /** Levée pendant la copie quand l'aperçu en direct réclame la caméra. */
    private class LivePause : IOException("pause pour l'aperçu en direct")

    /**
     * Private broadcast action that carries the USB permission answer back to usbAllowed; both the
     * PendingIntent and the receiver use it.
     */
    private const val ACTION_USB = "com.example.pitbox.USB_GOPRO"
    /**
     * Compared with UsbDevice.vendorId in usbCamera to spot the camera among attached USB devices.
     */
    private const val GOPRO_VENDOR = 9842
    /**
     * Base of both Wi-Fi requests: the media list and each file download under videos/DCIM.
     */
    private val HOST = ServerAddress.of("http://10.5.5.9:8080")
    // Débit le plus bas supposé, pour estimer la fin d'une vidéo d'après sa taille.
    private const val MIN_BITRATE = 4E07

    /**
     * Set by copy when it gives up or yields to the live preview; fetch clears it at the start and
     * checks it once the transfer returns.
     */
    private var interrupted = false
    /**
     * Whether the latest fetch asked for full files rather than LRV copies; written at the start
     * of each fetch.
     */
    @Volatile var lastFull = false
    /**
     * Raised by copy when yieldLive stopped a download; reset at each fetch start, so it describes
     * only the latest attempt.
     */
    @Volatile var pausedForLive = false
    /**
     * Polled by copy before every buffer read; setting it stops the running download at the next
     * 256 KiB chunk, with its byte count kept in partial.
     */
    @Volatile var yieldLive = false

    /**
     * Group 1 is the two digits after the prefix, group 2 the four digits after them; lowRes uses
     * both and group keys clips on group 2. Case is ignored.
     */
    private val NAME = Regex("""^G[HXP](\d{2})(\d{4})\.MP4$""", RegexOption.IGNORE_CASE)

    /**
     * Values set here: "" when idle; usb, wifi_on, wifi_join, list, copy and join while working;
     * then done, empty, none or an error_ value. busy and wifiBusy read it.
     */
    val state: MutableState<String> = mutableStateOf("")
    /**
     * Fraction 0..1 of the current step, reused first for copying and then for joining.
     */
    val progress: MutableState<Float> = mutableStateOf(0f)
    /**
     * Holds the resulting video, the joined file or the first part, only after success; cleared
     * when each fetch starts.
     */
    val lastUri: MutableState<Uri?> = mutableStateOf(null)
    val lastSession: MutableState<String> = mutableStateOf("")
    /**
     * Start of the fetched clip in epoch ms, offset or GPS/AutoCalage correction included; 0 means
     * unset, and fetchAndSave then leaves videoStartMs alone.
     */
    val lastStartMs: MutableState<Long> = mutableStateOf(0L)
    /**
     * "gps" or the method name returned by AutoCalage when the start came from the file's data;
     * empty when the clock calage stands.
     */
    @Volatile var lastHow = ""
    /**
     * Filled by none with up to 12 recent clips when nothing matches, so one can be picked and
     * passed back to fetch as chosen.
     */
    val candidates: MutableState<List<Clip>> = mutableStateOf(emptyList())

    // Copies interrompues : adresse -> (destination, octets déjà écrits).
    private val partial = HashMap<String, Pair<Uri, Long>>()
    // Morceaux déjà copiés en entier : adresse -> destination.
    private val doneParts = HashMap<String, Uri>()
    // Morceaux copiés pour la récupération en cours.
    private val copied = ArrayList<Uri>()

    // États pendant lesquels une récupération est en cours.
    val busy: Boolean get() = state.value in setOf("usb", "wifi_on", "wifi_join", "list", "copy", "join")
    // États pendant lesquels le Wi-Fi de la caméra est occupé.
    val wifiBusy: Boolean get() = state.value in setOf("wifi_on", "wifi_join", "list", "copy")

    /** Heure de la caméra (secondes, heure locale) en millisecondes. */
    fun cameraToMs(sec: Long, zone: ZoneId): Long =
        LocalDateTime.ofEpochSecond(sec, 0, ZoneOffset.UTC).atZone(zone).toInstant().toEpochMilli()

    /**
     * Only full-size MP4 names pass, in any case: "gh010123.mp4" matches, while LRV and other
     * files are dropped by parseList, viaUsb and group.
     */
    fun isVideo(name: String) = NAME.matches(name)

    /** Nom de la version basse définition (LRV) d'une vidéo. */
    fun lowRes(name: String): String = NAME.find(name)
        ?.let { "GL${it.groupValues[1]}${it.groupValues[2]}.LRV" } ?: name

    /**
     * Reads the media list JSON: a media array of folders, each with a name d and a files array fs
     * whose entries hold n, cre and s.
     */
    fun parseList(json: String, zone: ZoneId): List<Item> = buildList {
        // A missing media array yields an empty list rather than an exception.
        val media = JSONObject(json).optJSONArray("media") ?: return@buildList
        for (i in 0 until media.length()) {
            val d = media.getJSONObject(i)
            val dir = d.optString("d")
            // A folder without fs is skipped.
            val fs = d.optJSONArray("fs") ?: continue
            for (k in 0 until fs.length()) {
                val f = fs.getJSONObject(k)
                val name = f.optString("n")
                if (!isVideo(name)) continue
                // A file whose cre is missing or not numeric is dropped, since no start time can
                // be derived for it.
                val cre = f.optString("cre").toLongOrNull() ?: continue
                // cre is local wall-clock seconds turned into an instant by cameraToMs: at UTC+2,
                // cre = 10,000 gives (10,000 − 7,200) × 1000 = 2,800,000 ms. An unreadable size
                // becomes 0, and no duration is set, so durMs stays null.
                add(Item(dir, name, cameraToMs(cre, zone), f.optString("s").toLongOrNull() ?: 0))
            }
        }
    }

    /**
     * Files that share the four-digit number and the folder form one clip: GH010123 and GH020123
     * in one folder join, while the same number in another folder stays apart. The !! holds
     * because the filter kept only names that match NAME.
     */
    fun group(items: List<Item>): List<Clip> =
        items.filter { isVideo(it.name) }
            .groupBy { "${NAME.find(it.name)!!.groupValues[2]}/${it.dir}" }
            .map { (k, v) -> Clip(k.substringBefore('/'), v.sortedBy { it.startMs }) }
            .sortedBy { it.startMs }

    /**
     * Le lot qui recouvre le plus la session. Sa fin vient de sa durée,
     * sinon du début du lot suivant ou de sa taille au débit minimal.
     */
    fun pick(clips: List<Clip>, from: Long, to: Long): Clip? {
        // Sorted so that index i+1 is the next clip in time, which serves as a fallback end.
        val sorted = clips.sortedBy { it.startMs }
        return sorted.mapIndexedNotNull { i, c ->
            val bytes = c.parts.sumOf { it.size }
            // Longest plausible length at MIN_BITRATE: 500,000,000 bytes × 8 / 4E07 = 100 s, so
            // est = start + 100,000 ms.
            val est = c.startMs + (bytes * 8L / MIN_BITRATE * 1000.0).toLong()
            // A known total duration wins; otherwise the end is the sooner of the next clip's
            // start and est. For a start of 1,000,000, a next clip at 1,060,000 and est 1,100,000,
            // the end is 1,060,000.
            val end = c.durMs?.let { c.startMs + it }
                ?: minOf(sorted.getOrNull(i + 1)?.startMs ?: Long.MAX_VALUE, est)
            // Overlap with the session window: with from = 1,030,000 the example above overlaps
            // 30,000 ms. Clips without positive overlap drop out, and on a tie maxByOrNull keeps
            // the earliest.
            val ov = minOf(end, to) - maxOf(c.startMs, from)
            if (ov > 0) c to ov else null
        }.maxByOrNull { it.second }?.first
    }

    /** Décale l'heure caméra des lots, pour essayer un autre calage. */
    fun shift(clips: List<Clip>, off: Long) = if (off == 0L) clips
        else clips.map {
            // Only start times move; names, folders and sizes stay, so sameClip still matches a
            // shifted copy to its original.
            it.copy(parts = it.parts.map { p -> p.copy(startMs = p.startMs + off) })
        }

    /**
     * Le lot pris pour la session : celui choisi à la main, sinon le premier
     * que [pick] trouve sous l'un des décalages, en commençant par aucun.
     */
    fun choose(clips: List<Clip>, from: Long, to: Long, chosen: String?, offs: List<Long>): Clip? {
        // A hand-chosen number skips time matching; the first clip with that number is taken
        // whatever its folder, or null if none remains.
        if (chosen != null) return clips.firstOrNull { it.number == chosen }
        // Offsets run in order, 0 first, with duplicates removed; the first offset under which
        // pick finds any overlap wins, even if a later one would overlap more.
        for (off in (listOf(0L) + offs).distinct()) {
            val n = pick(shift(clips, off), from, to) ?: continue
            // pick returns a shifted copy; this maps it back to the unshifted clip, so the result
            // keeps camera times.
            return clips.first { sameClip(it, n) }
        }
        // No offset produced any overlap.
        return null
    }

    /** Same number in the same folder, as [group] keys a clip; a shifted copy still matches. */
    private fun sameClip(a: Clip, b: Clip) = a.number == b.number && a.parts.first().dir == b.parts.first().dir

    /** Décalage sous lequel [pick] retrouve le lot [c] ; 0 sinon. */
    fun offsetUsed(clips: List<Clip>, c: Clip, from: Long, to: Long, offs: List<Long>): Long =
        (listOf(0L) + offs).distinct().firstOrNull { off ->
            pick(shift(clips, off), from, to)?.let { sameClip(it, c) } == true
        } ?: 0L

    /** Heure de début du lot, calage compris. */
    private fun startOf(clips: List<Clip>, c: Clip, from: Long, to: Long, offs: List<Long>, chosen: String?): Long {
        // Lot choisi à la main : seul le calage par l'horloge s'applique
        val off = if (chosen != null) (GoProBle.clockOffsetMs.value?.takeIf { abs(it) > 2 * 60_000L } ?: 0L)
            else offsetUsed(clips, c, from, to, offs)
        // For an automatic choice found only under a 300,000 ms offset, the stored start is the
        // camera time plus 300,000. A hand-chosen clip uses the BLE clock offset only above two
        // minutes: 90 s gives 0, while 5 min gives 300,000.
        return c.startMs + off
    }

    /** Les décalages d'heure à essayer après 0 : le calage, puis l'ancien. */
    private fun offsets(): List<Long> = listOfNotNull(
        GoProBle.clockOffsetMs.value?.takeIf { abs(it) > 2 * 60_000L },
        Prefs.goproOldOffset.takeIf { it != 0L }, // ancien calage, gardé en dernier essai
    )

    /**
     * Récupère la vidéo de la session ; rend son adresse, ou null.
     * Toutes les vidéos de la session sont copiées, puis, si elle est coupée
     * en plusieurs morceaux, recollées en une seule.
     */
    suspend fun fetch(ctx: Context, s: TrackSession, full: Boolean, chosen: String? = null): Uri? {
        // A call made while another fetch is working returns null at once; busy covers every state
        // from usb to join.
        if (busy) return null
        lastSession.value = s.id
        lastUri.value = null
        progress.value = 0f
        candidates.value = emptyList()
        // copied is emptied for this call, but partial and doneParts are kept, so a Wi-Fi copy
        // left unfinished by an earlier call resumes.
        copied.clear()
        lastStartMs.value = 0L
        lastFull = full
        interrupted = false
        pausedForLive = false
        // The session window in epoch ms that pick matches clips against.
        val from = s.startedAt
        val to = s.startedAt + s.durationMs
        val u: Uri? = try {
            // USB wins whenever a matching device is attached; Wi-Fi is used only without one.
            val usb = usbCamera(ctx)
            if (usb != null) viaUsb(ctx, usb, s, from, to, full, chosen)
            else viaWifi(ctx, s, from, to, full, chosen)
        } catch (e: Exception) {
            // La caméra filme : la copie attend la fin de la session en cours
            val filming = SessionStart.recording ||
                (e is FileNotFoundException && (e.message ?: "").contains("media/list") &&
                    GoProBle.status.value.recording == true)
            // If the camera is recording, or the list request failed with FileNotFoundException
            // while BLE reports recording, the fetch is queued with GoProFetch rather than
            // reported, and state returns to idle.
            if (filming) {
                RunLog.i("gopro", "La GoPro filme : copie de la session ${s.number} remise après la session en cours")
                state.value = ""
                GoProFetch.enqueue(s.id, full, "la caméra filme, reprise à la fin de la session")
                return null
            }
            RunLog.e("gopro", "Vidéo GoPro impossible à récupérer", e)
            // A socket EPERM is split into a VPN case and a plain refusal, each with its own error
            // state.
            val eperm = e is SocketException && (e.message ?: "").contains("EPERM")
            if (eperm) {
                val vpn = vpnActive(ctx)
                RunLog.w("gopro",
                    if (vpn) "Wi-Fi de la caméra bloqué par un VPN actif pour PitBox"
                    else "Wi-Fi de la caméra refusé par Android (EPERM), sans VPN visible")
                state.value = if (vpn) "error_vpn" else "error_eperm"
            } else if (!state.value.startsWith("error")) {
                // An error state set during the transfer is kept; any other state becomes
                // error_copy.
                state.value = "error_copy"
            }
            null
        }
        // interrupted outranks any result: a download stopped by yieldLive or by running out of
        // retries ends in error_copy, while its progress stays in partial.
        if (interrupted) {
            state.value = "error_copy"
            return null
        }
        // Telemetry is read from u, the first copied part. detachFd hands the raw descriptor to
        // Gpmf.readFd, so closing the ParcelFileDescriptor by use does not close it under the
        // reader; any failure gives null.
        val gm: Gpmf.Read? = if (u != null) withContext(Dispatchers.IO) {
            runCatching {
                ctx.contentResolver.openFileDescriptor(u, "r")?.use { pfd -> Gpmf.readFd(pfd.detachFd()) }
            }.getOrNull()
        } else null
        // A non-blank camera model found in the file is passed to GoProModels.
        gm?.model?.takeIf { it.isNotBlank() }?.let { GoProModels.learn(it) }
        lastHow = ""
        // GPS time replaces the clock calage only with at least three UTC pairs; gap is the change
        // in seconds, so GPS at 1,002,500 against 1,000,000 logs +2.5.
        gm?.takeIf { it.utcPairs.size >= 3 }?.gpsStartMs?.let { gps ->
            val gap = "%+.1f".format((gps - lastStartMs.value) / 1000.0)
            RunLog.i("gopro", "Calage par l'heure GPS de la GoPro (écart avec le calage par l'horloge : $gap s)")
            lastStartMs.value = gps
            lastHow = "gps"
        }
        // AutoCalage runs only when GPS gave nothing, the file was readable and the session holds
        // telemetry; it returns a start and a method name.
        if (u != null && gm != null && lastHow.isEmpty() && s.telemetry.isNotEmpty()) {
            val found: Pair<Long, String>? = withContext(Dispatchers.IO) { AutoCalage.find(ctx, s, gm, full) }
            if (found != null) {
                val (start, how) = found
                val by = if (how == "speed") "la vitesse" else "l'accéléromètre"
                val gap = "%+.1f".format((start - lastStartMs.value) / 1000.0)
                RunLog.i("gopro", "Calage automatique par $by de la GoPro (écart avec l'horloge : $gap s)")
                lastStartMs.value = start
                lastHow = how
            }
        }
        // u is the first part; it remains the result when there is one part or the join fails.
        var out: Uri? = u
        // copied holds the parts in clip order, which join and merge rely on.
        if (u != null && copied.size > 1) {
            state.value = "join"
            progress.value = 0f
            val parts = copied.toList()
            // Les pistes de chaque morceau, puis leurs durées, pour les remettre bout à bout
            val reads: List<Gpmf.Read?> = withContext(Dispatchers.IO) {
                parts.map { p ->
                    runCatching {
                        ctx.contentResolver.openFileDescriptor(p, "r")?.use { pfd -> Gpmf.readFd(pfd.detachFd()) }
                    }.getOrNull()
                }
            }
            // Each part is opened a second time for its duration; a part whose duration cannot be
            // read counts as 0 ms.
            val durs: List<Long> = withContext(Dispatchers.IO) {
                parts.map { p ->
                    runCatching {
                        ctx.contentResolver.openFileDescriptor(p, "r")?.use { pfd -> Gpmf.durationMs(pfd.detachFd()) }
                    }.getOrNull() ?: 0L
                }
            }
            // The joined file is named after part 0: PitBox-<date>-S4-light.mp4 becomes
            // PitBox-<date>-S4-light-entiere.mp4. A failed join is logged and out stays on the
            // first part.
            val whole = runCatching {
                join(ctx, parts, fileName(s, 0, full).replace(".mp4", "-entiere.mp4"))
            }.onFailure { RunLog.e("gopro", "Morceaux de la vidéo impossibles à recoller", it) }.getOrNull()
            if (whole != null) {
                out = whole
                // Telemetry is merged only if every part was readable; durations go to merge in
                // seconds, 62,500 ms as 62.5, and the result is stored beside the joined video by
                // GpmfSide.
                if (reads.all { it != null }) {
                    val m = Gpmf.merge(reads.filterNotNull(), durs.map { it / 1000.0 })
                    val kept: Boolean = withContext(Dispatchers.IO) {
                        runCatching { GpmfSide.save(ctx, whole, m) }.getOrDefault(false)
                    }
                    RunLog.i("gopro",
                        "Mesures GoPro des ${parts.size} morceaux gardées à part (${m.gpsT.size} points GPS)" +
                            if (kept) "" else " : échec")
                } else {
                    RunLog.w("gopro", "Mesures GoPro absentes d'un morceau : la vidéo recollée n'en aura pas")
                }
                // Parts are deleted only after a successful join, and each failed delete is
                // ignored; after a failed join they remain in Movies/PitBox.
                for (part in copied) runCatching { ctx.contentResolver.delete(part, null, null) }
                RunLog.i("gopro", "Vidéo recollée : ${copied.size} morceaux en une seule")
            }
        }
        // Success clears both resume maps, so the next fetch downloads every part from scratch.
        if (out != null) {
            lastUri.value = out
            state.value = "done"
            partial.clear()
            doneParts.clear()
        } else if (busy) {
            // A null result left in a working state, such as copy after a failed MTP import,
            // becomes error_copy; empty, none or an error_ state set earlier stays.
            state.value = "error_copy"
        }
        return out
    }

    /** Récupère la vidéo de la session et l'enregistre dans la session. */
    suspend fun fetchAndSave(ctx: Context, sessionId: String, full: Boolean): Boolean {
        // The session is looked up again after fetch, so the save starts from its currently stored
        // copy rather than the one read before the long suspension.
        val s = Repo.data.sessions.find { it.id == sessionId } ?: return false
        val u = fetch(ctx, s, full) ?: return false
        val st = lastStartMs.value
        Repo.data.sessions.find { it.id == sessionId }?.let { cur ->
            val saved = if (full) cur.copy(videoFull = u.toString()) else cur.copy(video = u.toString())
            // videoStartMs is written only when a start time was found; 0 keeps the stored value.
            Repo.saveSession(if (st > 0L) saved.copy(videoStartMs = st) else saved)
        }
        // The calage method is noted as "gps", the AutoCalage name, or "clock" when neither
        // applied.
        AutoCalage.note(sessionId, if (full) "full" else "light", lastHow.ifEmpty { "clock" })
        VideoNas.kick(ctx)
        return true
    }

    /** Nombre total d'octets d'un en-tête Content-Range. */
    fun rangeTotal(h: String?): Long? = h?.substringAfterLast('/', "")?.trim()?.toLongOrNull()

    /**
     * Starts a light fetch only if auto fetch is on, an address is stored, the gear check did not
     * answer no, and the camera is reachable by BLE or USB.
     */
    fun autoFetch(ctx: Context, sessionId: String) {
        if (!Prefs.goproAutoFetch || Prefs.goproAddress.isEmpty()) return
        // `false` seulement : `null` veut dire « pas lu ».
        if (SessionStart.goproInGear == false) {
            RunLog.i("gopro", "GoPro pas dans l'équipement de la session : pas de récupération")
            return
        }
        if (GoProBle.state.value != "connected" && usbCamera(ctx) == null) return
        // Runs on the main dispatcher; fetch moves its blocking work to IO itself, while join
        // starts and polls the Transformer on this thread.
        PitBoxApp.scope.launch(Dispatchers.Main) {
            fetchAndSave(ctx, sessionId, false)
        }
    }

    /** Recolle les morceaux en une seule vidéo, rangée sous [name]. */
    private suspend fun join(ctx: Context, parts: List<Uri>, name: String): Uri? {
        // The export goes to a cache file first and is then copied into MediaStore; tmp is deleted
        // on every path below.
        val tmp = File(ctx.cacheDir, "join_${System.currentTimeMillis()}.mp4")
        val done = CompletableDeferred<Boolean>()
        // A single sequence plays the parts back to back in list order.
        val items = parts.map { EditedMediaItem.Builder(MediaItem.fromUri(it)).build() }
        val seq = EditedMediaItemSequence.Builder(items).build()
        val comp = Composition.Builder(seq).build()
        val tr = Transformer.Builder(ctx).addListener(object : Transformer.Listener {
            override fun onCompleted(composition: Composition, exportResult: ExportResult) {
                done.complete(true)
            }

            override fun onError(composition: Composition, exportResult: ExportResult, exportException: ExportException) {
                done.complete(false)
            }
        }).build()
        // start returns at once; the outcome arrives through the listener, which completes done.
        tr.start(comp, tmp.path)
        val ph = ProgressHolder()
        // Progress is polled every 500 ms; Media3 reports 0..100, which is scaled to 0..1.
        while (!done.isCompleted) {
            if (tr.getProgress(ph) == Transformer.PROGRESS_STATE_AVAILABLE) progress.value = ph.progress / 100f
            delay(500)
        }
        // A failed export returns null before any MediaStore entry is created.
        if (!done.await()) {
            tmp.delete()
            return null
        }
        val dst = newVideo(ctx, name)
        if (dst == null) {
            tmp.delete()
            return null
        }
        // This local copied shadows the field; it holds copyTo's byte count, or null when no
        // output stream could be opened.
        val copied = withContext(Dispatchers.IO) {
            ctx.contentResolver.openOutputStream(dst)?.use { o -> tmp.inputStream().use { it.copyTo(o) } }
                .also { tmp.delete() }
        }
        return dst.takeIf { copied != null }
    }

    /**
     * Only the active network is checked; any exception counts as no VPN.
     */
    fun vpnActive(ctx: Context): Boolean = runCatching {
        val cm = ctx.getSystemService(ConnectivityManager::class.java)!!
        cm.getNetworkCapabilities(cm.activeNetwork)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
    }.getOrDefault(false)

    private fun none(all: List<Clip>) {
        // Up to 12 clips, newest first, are offered for a manual choice.
        candidates.value = all.sortedByDescending { it.startMs }.take(12) // les plus récentes
        // empty means the camera listed no video; none means videos exist but none overlaps the
        // session under any offset.
        state.value = if (all.isEmpty()) "empty" else "none"
        RunLog.i("gopro", "Aucune vidéo à l'heure de la session (${all.size} sur la caméra)")
    }

    private fun fileName(s: TrackSession, part: Int, full: Boolean): String {
        // The date comes from the session's day record, or the word session if that day is not
        // found. Part k = 1 of session 4, light, gives PitBox-<date>-S4-2-light.mp4; part 0 has no
        // number suffix, and full files have no -light.
        val date = Repo.day(s.dayId)?.date ?: "session"
        return "PitBox-$date-S${s.number}${if (part > 0) "-${part + 1}" else ""}${if (!full) "-light" else ""}.mp4"
    }

    /** Nouvelle vidéo vide dans Movies/PitBox. */
    private fun newVideo(ctx: Context, name: String): Uri? {
        // These keys are MediaStore's display name, MIME type and relative path, so the entry
        // lands under Movies/PitBox; the call returns null if the insert fails.
        val values = ContentValues().apply {
            put("_display_name", name)
            put("mime_type", "video/mp4")
            put("relative_path", Environment.DIRECTORY_MOVIES + "/PitBox")
        }
        return ctx.contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values)
    }

    /**
     * Only the first attached device with the camera's vendor id is used.
     */
    fun usbCamera(ctx: Context): UsbDevice? =
        ctx.getSystemService(UsbManager::class.java)?.deviceList?.values?.firstOrNull { it.vendorId == GOPRO_VENDOR }

    private suspend fun usbAllowed(ctx: Context, d: UsbDevice): Boolean {
        val um = ctx.getSystemService(UsbManager::class.java) ?: return false
        // A permission already granted skips the system dialog.
        if (um.hasPermission(d)) return true
        val r = CompletableDeferred<Boolean>()
        // The receiver completes r with the granted extra, or false when it is absent; it is
        // registered before the request so that the answer cannot be missed.
        val rx = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                r.complete(intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
            }
        }
        val app = ctx.applicationContext
        // From API 33 a runtime receiver must declare whether it is exported; older versions use
        // the two-argument call in registerOld.
        if (Build.VERSION.SDK_INT >= 33)
            app.registerReceiver(rx, IntentFilter(ACTION_USB), Context.RECEIVER_NOT_EXPORTED)
        else registerOld(app, rx)
        try {
            // FLAG_MUTABLE from API 31 lets the system add the device and granted extras to the
            // broadcast; FLAG_UPDATE_CURRENT reuses any pending intent with the same request code.
            val pi = PendingIntent.getBroadcast(app, 21,
                Intent(ACTION_USB).setPackage(app.packageName),
                (if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0) or PendingIntent.FLAG_UPDATE_CURRENT)
            um.requestPermission(d, pi)
            // No answer within 60 s counts as refused; finally unregisters the receiver in every
            // case.
            return withTimeoutOrNull(60_000) { r.await() } ?: false
        } finally {
            runCatching { app.unregisterReceiver(rx) }
        }
    }

    @Suppress("UnspecifiedRegisterReceiverFlag")
    private fun registerOld(app: Context, rx: BroadcastReceiver) {
        app.registerReceiver(rx, IntentFilter(ACTION_USB))
    }

    private suspend fun viaUsb(
        ctx: Context, d: UsbDevice, s: TrackSession, from: Long, to: Long, full: Boolean, chosen: String?,
    ): Uri? {
        // USB copies do not resume: each part is imported whole through MTP, and neither partial
        // nor doneParts is used.
        state.value = "usb"
        if (!usbAllowed(ctx, d)) {
            state.value = "error_usb_perm"
            return null
        }
        return withContext(Dispatchers.IO) {
            // A missing connection or a failed MTP open returns null, which fetch turns into
            // error_copy.
            val conn = ctx.getSystemService(UsbManager::class.java)?.openDevice(d) ?: return@withContext null
            val mtp = MtpDevice(d)
            if (!mtp.open(conn)) {
                conn.close()
                return@withContext null
            }
            try {
                state.value = "list"
                val zone = ZoneId.systemDefault()
                // Fichiers de la caméra par nom, pour retrouver leur handle MTP
                val handles = HashMap<String, Int>()
                val items = ArrayList<Item>()
                for (storage in mtp.storageIds ?: IntArray(0)) {
                    for (h in mtp.getObjectHandles(storage, 0, 0) ?: IntArray(0)) {
                        val info = mtp.getObjectInfo(h) ?: continue
                        // Handles are keyed by file name alone across all storages; when a name
                        // repeats, the last one listed wins.
                        handles[info.name] = h
                        if (isVideo(info.name)) {
                            // The folder is the parent handle as text, so group separates clips by
                            // MTP parent. dateCreated is in ms, is divided down to seconds and is
                            // read as local wall time, like the Wi-Fi list.
                            items.add(Item(info.parent.toString(), info.name,
                                cameraToMs(info.dateCreated / 1000, zone), info.compressedSizeLong))
                        }
                    }
                }
                val all = group(items)
                val offs = offsets()
                val clip = choose(all, from, to, chosen, offs) ?: run {
                    none(all)
                    return@withContext null
                }
                lastStartMs.value = startOf(all, clip, from, to, offs, chosen)
                state.value = "copy"
                val n = clip.parts.size
                for ((k, p) in clip.parts.withIndex()) {
                    // A light copy looks up the matching LRV by name; if it is missing, the whole
                    // fetch returns null.
                    val h = handles[if (full) p.name else lowRes(p.name)] ?: return@withContext null
                    val dst = newVideo(ctx, fileName(s, k, full)) ?: return@withContext null
                    // importFile writes straight into the new MediaStore entry; a false result or
                    // no descriptor ends the fetch, with earlier parts left in copied.
                    val ok = ctx.contentResolver.openFileDescriptor(dst, "w")?.use { mtp.importFile(h, it) } ?: false
                    if (!ok) return@withContext null
                    copied.add(dst)
                    // With three parts, progress reads 0.33, 0.67, then 1.
                    progress.value = (k + 1f) / n
                }
                // The first part is returned; fetch joins the rest from copied.
                copied.firstOrNull()
            } finally {
                mtp.close()
            }
        }
    }

    private suspend fun viaWifi(
        ctx: Context, s: TrackSession, from: Long, to: Long, full: Boolean, chosen: String?,
    ): Uri? {
        // Wi-Fi is brought up over BLE, so without a connection the code connects first and waits
        // up to 20 s for the connected state.
        if (GoProBle.state.value != "connected") {
            if (Prefs.goproAddress.isEmpty()) {
                state.value = "error_noble"
                return null
            }
            GoProBle.connect(ctx, Prefs.goproAddress)
            // snapshotFlow turns the Compose state into a flow; on timeout the result is null and
            // the check below decides.
            withTimeoutOrNull(20_000) { snapshotFlow { GoProBle.state.value }.first { it == "connected" } }
            if (GoProBle.state.value != "connected") {
                state.value = "error_noble"
                return null
            }
        }
        state.value = "wifi_on"
        state.value = "wifi_join"
        // The camera network is joined under the tag copie, and finally leaves with the same tag
        // after success or failure.
        val net = GoProNet.join(ctx, "copie")
        if (net == null) {
            state.value = "error_wifi"
            return null
        }
        try {
            return withContext(Dispatchers.IO) {
                state.value = "list"
                // The request is bound to the camera network rather than the default route. A 404
                // from getInputStream throws FileNotFoundException naming this URL, which fetch
                // checks for.
                val c = net.openConnection(URL("$HOST/gopro/media/list")) as HttpURLConnection
                c.connectTimeout = 10_000
                c.readTimeout = 30_000
                val json = try {
                    c.inputStream.bufferedReader().use { it.readText() }
                } finally {
                    c.disconnect()
                }
                val all = group(parseList(json, ZoneId.systemDefault()))
                val offs = offsets()
                val clip = choose(all, from, to, chosen, offs) ?: run {
                    none(all)
                    return@withContext null
                }
                lastStartMs.value = startOf(all, clip, from, to, offs, chosen)
                state.value = "copy"
                val n = clip.parts.size
                for ((k, p) in clip.parts.withIndex()) {
                    // A full copy fetches the MP4; a light copy fetches its LRV from the same
                    // folder.
                    val url = "$HOST/videos/DCIM/${p.dir}/${if (full) p.name else lowRes(p.name)}"
                    // Morceau déjà copié lors d'un essai précédent
                    val prev = doneParts[url]
                    // A part finished by an earlier call is reused without downloading it again.
                    if (prev != null) {
                        copied.add(prev)
                        continue
                    }
                    // An unfinished download reuses its earlier destination so that copy can
                    // append; otherwise a new entry is created.
                    val dst = partial[url]?.first ?: newVideo(ctx, fileName(s, k, full)) ?: return@withContext null
                    // One failed part ends the fetch; finished parts stay in doneParts for the
                    // next call.
                    if (!copy(net, url, ctx, dst, k, n)) return@withContext null
                    doneParts[url] = dst
                    copied.add(dst)
                }
                copied.firstOrNull()
            }
        } finally {
            GoProNet.leave(ctx, "copie")
        }
    }

    /**
     * Copie [url] dans [dst], en reprenant là où une copie précédente s'est
     * arrêtée ; trois nouveaux essais au plus avant d'abandonner.
     */
    private fun copy(net: Network, url: String, ctx: Context, dst: Uri, k: Int, n: Int): Boolean {
        // A resume applies only when the saved entry belongs to this same destination; otherwise
        // counting starts at 0.
        var done = partial[url]?.takeIf { it.first == dst }?.second ?: 0L
        var total = -1L
        var tries = 0
        // Each pass is one HTTP request; passes repeat after an I/O error, up to three retries, or
        // once without counting when appending is impossible.
        while (true) {
            val c = net.openConnection(URL(url)) as HttpURLConnection
            c.connectTimeout = 10_000
            c.readTimeout = 30_000
            // The resume asks for bytes from done onward, for example bytes=300000000-.
            if (done > 0L) c.setRequestProperty("Range", "bytes=$done-")
            try {
                val code = c.responseCode
                // Any other status fails at once, with no retry and without setting interrupted.
                if (code != 200 && code != 206) return false
                // Only a 206 to a range request is appended; a 200 carries the whole file, so
                // counting restarts at 0.
                val append = done > 0L && code == 206
                if (!append) done = 0L
                // total is fixed on the first response. For a 206 it comes from Content-Range, so
                // bytes 300000000-999999999/1000000000 gives 1,000,000,000; if that cannot be
                // parsed, it is the body length plus done. For a 200 it is Content-Length, and -1
                // there disables both the progress updates and the short-body check.
                if (total < 0L) {
                    total = if (append) rangeTotal(c.getHeaderField("Content-Range")) ?: (c.contentLengthLong + done)
                        else c.contentLengthLong
                }
                // "wa" appends to the existing entry; if that cannot be opened, "wt" truncates it
                // and the copy restarts from 0.
                var out: OutputStream? =
                    if (append) runCatching { ctx.contentResolver.openOutputStream(dst, "wa") }.getOrNull() else null
                if (out == null) {
                    out = ctx.contentResolver.openOutputStream(dst, "wt")
                    if (append) done = 0L
                    if (out == null) return false
                }
                // Reprise impossible : on redemande le fichier entier
                if (append && done == 0L) {
                    // The response already begun at the old offset is dropped; the next pass sends
                    // no Range, since done is now 0, and does not count as a try.
                    runCatching { out.close() }
                    continue
                }
                if (append) RunLog.i("gopro", "Copie reprise à ${done / 1_000_000L} Mo")
                out.use { o ->
                    c.inputStream.use { input ->
                        val buf = ByteArray(262_144)
                        while (true) {
                            // yieldLive is checked before each read, so a pause takes effect
                            // within one 256 KiB buffer.
                            if (yieldLive) throw LivePause()
                            val read = input.read(buf)
                            if (read < 0) break
                            o.write(buf, 0, read)
                            done += read
                            // Progress spans all parts: part k = 1 of n = 3, half downloaded,
                            // gives (1 + 0.5) / 3 = 0.5.
                            if (total > 0L) progress.value = (k + done.toFloat() / total) / n
                        }
                    }
                }
                // A body shorter than total is treated like a network cut and retried from done.
                if (total > 0L && done < total) throw IOException("fin trop tôt ($done / $total)")
                // A finished download no longer needs its resume entry.
                partial.remove(url)
                return true
            } catch (e: IOException) {
                // The byte count is saved on every I/O failure, so both the retries here and later
                // calls resume from it.
                partial[url] = dst to done
                // A live-preview pause does not count as a try; it stops at once and sets
                // interrupted and pausedForLive.
                if (e is LivePause) {
                    RunLog.i("gopro",
                        "Copie mise en pause à ${done / 1_000_000L} Mo : l'aperçu en direct est prioritaire")
                    interrupted = true
                    pausedForLive = true
                    return false
                }
                // tries exceeds 3 on the fourth failure, so a part gets its first attempt plus
                // three retries before the fetch stops with partial kept.
                tries++
                if (tries > 3) {
                    RunLog.w("gopro",
                        "Copie coupée à ${done / 1_000_000L} Mo (${e.javaClass.simpleName}) : à reprendre")
                    interrupted = true
                    return false
                }
                RunLog.w("gopro", "Copie coupée à ${done / 1_000_000L} Mo, nouvel essai ($tries/3)")
                // This blocks the thread for 2 s; copy is a plain function run inside
                // withContext(Dispatchers.IO).
                Thread.sleep(2000L)
            } finally {
                // The connection is closed after every pass, including returns and continue.
                c.disconnect()
            }
        }
    }
}
