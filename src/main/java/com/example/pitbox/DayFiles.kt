package com.example.pitbox

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import ch.quavivia.nassync.net.NasClient
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Corbeille des FICHIERS d'une journée supprimée — télémétrie, prise
 * cardio, vidéos (ici et sur le NAS).
 *
 * Plan JSON par journée, écrit dans `trash-files/` :
 *   day, due, files[], uris[], hr[], nasTel[], nasVid[], localDone (+ photos[])
 *
 * `localDone` marque le côté téléphone comme fait ; le côté NAS est vidé
 * par runNas. Chaque côté est retenté à son tour tant que le plan existe.
 */
object DayFiles {
    /**
     * 86 400 000 ms.
     */
    const val DAY_MS = 24 * 3600 * 1000L

    /** Les genres de fichiers d'une journée. « tel » est la télémétrie,
     *  « hr » la cardio ; les autres sont des vidéos. */
    val KINDS = listOf("tel", "hr", "light", "full", "phone", "hud", "more")

    /** Télémétrie d'une journée : la mesure, le fichier GPS et le flux OBD éventuel. */
    fun telNames(sessions: List<TrackSession>): List<String> =
        sessions
            .flatMap { s -> listOf(s.telemetry, s.gpsFile, s.obdFile) }
            .filter { it.isNotBlank() }
            .distinct()

    /** Les uri d'un genre précis, le tout côté téléphone. */
    fun uris(sessions: List<TrackSession>, kind: String): List<String> = sessions.flatMap { s ->
        when (kind) {
            "tel" -> emptyList()
            "light" -> listOf(s.video)
            "full" -> listOf(s.videoFull)
            "hud" -> listOf(s.videoHud)
            "phone" -> listOf(s.videoPhone)
            "more" -> MoreVideos.parse(s.videoMore).map { it.uri }
            else -> emptyList<String>()
        }
    }.filter { it.isNotBlank() }.distinct()

    /** Un nom du NAS appartient-il à ce genre ? « more » prend tous les
     *  fichiers `more-…`, les autres `<genre>.mp4` ou `<genre>.json`. */
    fun nasMatches(kind: String, name: String): Boolean =
        if (kind == "more") name.startsWith("more-") else name == "$kind.mp4" || name == "$kind.json"

    /** Plan d'effacement d'UNE journée. Uniquement des noms et des chaînes. */
    fun plan(
        dayId: String,
        sessions: List<TrackSession>,
        phone: Set<String>,
        nas: Set<String>,
        due: Long,
    ): JSONObject = JSONObject()
        .put("day", dayId)
        .put("due", due)
        .put("files", JSONArray(if ("tel" in phone) telNames(sessions) else emptyList<String>()))
        .put("uris", JSONArray(KINDS.filter { it in phone }.flatMap { uris(sessions, it) }))
        .put("hr", JSONArray(if ("hr" in phone || "hr" in nas) sessions.map { it.id } else emptyList<String>()))
        .put("nasTel", JSONArray(if ("tel" in nas) telNames(sessions) else emptyList<String>()))
        .put("nasVid", JSONArray(sessions.flatMap { s ->
            KINDS.drop(2).filter { it in nas }.map { k -> JSONArray().put(s.id).put(k) }
        }))
        .put("localDone", false)

    /** Clé « supprimé de tous les appareils ». `id` est un identifiant de
     *  session ou de journée. */
    fun everywhereKey(id: String, kinds: Set<String>, now: Boolean): String =
        "fplan:$id:${kinds.sorted().joinToString(",")}:${if (now) 1 else 0}"

    fun parseEverywhere(k: String): Triple<String, Set<String>, Boolean>? {
        val p = k.split(":")
        // The key format is fplan:id:kinds:0|1. An id or kind containing ":" gives more than four
        // parts, and the key is rejected.
        if (p.size != 4 || p[0] != "fplan") return null
        // Unknown kinds are dropped. An empty kinds field gives an empty set, which applyRemote
        // then skips.
        val kinds = p[2].split(",").filter { it in KINDS }.toSet()
        return Triple(p[1], kinds, p[3] == "1")
    }

    /** Applique sur CET appareil ce qui vient d'un autre. Garde-fou : rien
     *  n'est programmé sans session connue ici. */
    fun applyRemote(ctx: Context, local: PitData, remote: PitData) {
        // Only keys that are new on the remote side are handled, so each key schedules a plan at
        // most once. Keys that are not fplan keys parse to null and are skipped.
        for (k in remote.deleted.keys - local.deleted.keys) {
            val (id, kinds, now) = parseEverywhere(k) ?: continue
            val ss = local.sessions.filter { it.id == id || it.dayId == id }
            if (ss.isEmpty() || kinds.isEmpty()) continue
            RunLog.i("corbeille",
                "Suppression demandée depuis un autre appareil : ${kinds.sorted()} (${ss.size} session(s))")
            // The NAS set is empty, so a remote request only schedules files on this device.
            schedule(ctx, id, ss, kinds, emptySet(), now)
        }
    }

    // ─── Suppression DÉFINITIVE d'une session, pour tous les appareils ───
    /** Plan complet d'une suppression définitive ; les noms et uri encore
     *  utilisés ailleurs en sont retirés. */
    fun forgetPlan(
        id: String, sessions: List<TrackSession>,
        extraUris: List<String>, usedNames: Set<String>, usedUris: Set<String>,
        liveIds: Set<String>,
        photos: List<String> = emptyList(),
    ): JSONObject {
        // Une session partagée entre plusieurs fiches ne porte ses fichiers
        // que si AUCUNE autre fiche ne l'utilise encore.
        val gone = sessions.filter { it.id !in liveIds }
        // due 0 makes the plan due at once, with every kind on both sides.
        val o = plan(id, gone, KINDS.toSet(), KINDS.toSet(), 0)
        // Names still used by another entry stay. Photos get the same filter below.
        fun keep(a: JSONArray) = JSONArray(strings(a).filter { it !in usedNames })
        return o
            .put("files", keep(o.getJSONArray("files")))
            .put("nasTel", keep(o.getJSONArray("nasTel")))
            .put("uris", JSONArray((strings(o.getJSONArray("uris")) + extraUris)
                .distinct().filter { it.isNotBlank() && it !in usedUris }))
            .put("photos", JSONArray(photos.filter { it.isNotBlank() && it !in usedNames }.distinct()))
    }

    /** Écrit le plan de suppression définitive, à exécuter tout de suite. */
    fun forgetNow(
        ctx: Context, id: String, sessions: List<TrackSession>,
        photos: List<String>, usedNames: Set<String>, usedUris: Set<String>,
        liveIds: Set<String>,
    ) {
        // Les vidéos exportées des sessions partent aussi.
        val extra = sessions.flatMap { s ->
            runCatching { VideoExports.list(s.id).map { it.uri } }.getOrElse { emptyList() }
        }
        val o = forgetPlan(id, sessions, extra, usedNames, usedUris, liveIds, photos)
        file(ctx, id).writeText(o.toString())
        RunLog.i("corbeille",
            "Suppression définitive : ${o.getJSONArray("files").length()} mesure(s), " +
            "${o.getJSONArray("uris").length()} vidéo(s) ici, NAS à la synchro")
    }

    /** Efface une vidéo tout de suite si ça passe. Si Android refuse mais
     *  qu'on peut demander l'accord, l'uri part dans TrashAsk.
     *  Le résultat dit si le fichier est réellement parti. */
    fun deleteVideoNow(ctx: Context, uri: String): Boolean = when (deleteUri(ctx, uri)) {
        -1 -> { TrashAsk.add(listOf(uri)); false }
        1 -> true
        else -> false
    }

    /** Programme l'effacement d'une seule vidéo sur le NAS, à la prochaine
     *  synchro. */
    fun scheduleNasVideo(ctx: Context, sid: String, kind: String) {
        // localDone is already true, so runLocal ignores this plan and runNas deletes the file
        // after its pass. A second call for the same session and kind overwrites the first plan.
        file(ctx, "vid_${sid}_$kind").writeText(JSONObject()
            .put("day", "vid_$sid").put("due", 0L).put("files", JSONArray()).put("uris", JSONArray())
            .put("hr", JSONArray()).put("nasTel", JSONArray())
            .put("nasVid", JSONArray().put(JSONArray().put(sid).put(kind)))
            .put("localDone", true).toString())
        SyncScheduler.runShared(ctx)
    }

    /** A NAS is set up and this level uses it. */
    fun nasEnabled(ctx: Context): Boolean = Prefs.nasConfigured && Level.nas

    /** The network is up, so the NAS can be reached at the next sync. */
    fun nasReachable(): Boolean = NetWatch.online.value

    private fun dir(ctx: Context) = File(ctx.filesDir, "trash-files").apply { mkdirs() }
    private fun file(ctx: Context, dayId: String) = File(dir(ctx), "$dayId.json")

    /** Octets pris par la journée, par genre. */
    fun sizes(ctx: Context, sessions: List<TrackSession>): Map<String, Long> {
        // The linked map keeps the KINDS order for display.
        val out = linkedMapOf<String, Long>()
        for (k in KINDS) out[k] = when (k) {
            "tel" -> telNames(sessions).sumOf { TelemetryStore.file(ctx, it).let { f -> if (f.exists()) f.length() else 0L } }
            "hr" -> sessions.sumOf { HrTrace.file(ctx, it.id).let { f -> when {
                // A trace without its file but with a stored entry counts 1 byte, so the kind
                // still shows as present.
                f.exists() -> f.length(); HrStore.get(ctx, it.id) != null -> 1L; else -> 0L } } }
            else -> uris(sessions, k).sumOf { sizeOf(ctx, it) }
        }
        return out
    }
    /**
     * An uri that cannot be opened, or gives no size, counts as 0 bytes.
     */
    private fun sizeOf(ctx: Context, uri: String): Long =
        runCatching { ctx.contentResolver.openFileDescriptor(Uri.parse(uri), "r")?.use { it.statSize.coerceAtLeast(0L) } }
            .getOrNull() ?: 0L

    /** Programme l'effacement des genres cochés : `phone` ici, `nas` sur le NAS. */
    fun schedule(
        ctx: Context, dayId: String, sessions: List<TrackSession>,
        phone: Set<String>, nas: Set<String>, now: Boolean,
    ) {
        // With nothing checked, no plan is written and any earlier plan for the day stays.
        if (phone.isEmpty() && nas.isEmpty()) return
        // For example, 30 × 86 400 000 = 2 592 000 000 ms after now.
        val due = (if (now) 0L else 30 * DAY_MS) + System.currentTimeMillis()
        // This replaces any earlier plan for the same day.
        file(ctx, dayId).writeText(plan(dayId, sessions, phone, nas, due).toString())
        RunLog.i("corbeille", "Fichiers de la journée à effacer ${if (now) "tout de suite" else "dans 30 jours"} : ici ${phone.sorted()}, NAS ${nas.sorted()}")
        if (now) {
            // Sinon le nettoyage attend la prochaine synchro — exactement le
            // comportement auquel « tout de suite » ne doit pas ressembler.
            PitBoxApp.scope.launch(Dispatchers.IO) { runLocal(ctx.applicationContext) }
            SyncScheduler.runShared(ctx.applicationContext)
        }
    }

    /** La journée est restaurée : son plan d'effacement est abandonné. Ce qui
     *  est déjà effacé le reste. */
    fun cancel(ctx: Context, dayId: String) {
        if (file(ctx, dayId).delete()) RunLog.i("corbeille", "Effacement des fichiers annulé (journée restaurée)")
    }

    /**
     * Files that cannot be read or parsed are skipped and left in place. A plan without "due"
     * reads as 0, so it is due at once.
     */
    private fun due(ctx: Context): List<Pair<File, JSONObject>> =
        (dir(ctx).listFiles() ?: emptyArray())
            .mapNotNull { f -> runCatching { f to JSONObject(f.readText()) }.getOrNull() }
            .filter { it.second.optLong("due") <= System.currentTimeMillis() }

    private fun strings(arr: JSONArray) = (0 until arr.length()).map { arr.getString(it) }

    /** Côté téléphone : exécute les plans échus qui ne sont pas encore faits ici. */
    @Synchronized
    fun runLocal(ctx: Context) {
        for ((f, o) in due(ctx)) {
            // Plans already done here only wait for the NAS side.
            if (o.optBoolean("localDone")) continue
            var n = 0
            o.optJSONArray("files")?.let { for (name in strings(it)) {
                if (TelemetryStore.file(ctx, name).delete()) n++
            } }
            // Un uri qu'Android refuse mais qu'on peut demander attend l'accord.
            val ask = ArrayList<String>()
            for (u in o.optJSONArray("uris")?.let(this::strings).orEmpty()) {
                // A result of 0 is neither counted nor kept for a retry.
                when (deleteUri(ctx, u)) { -1 -> ask.add(u); 1 -> n++ }
            }
            if (ask.isNotEmpty()) { TrashAsk.add(ask); RunLog.i("corbeille", "Vidéos d'une journée supprimée qui attendent ton accord pour être effacées : ${ask.size}") }
            // Les photos de la journée partent aussi.
            for (nm in o.optJSONArray("photos")?.let(this::strings).orEmpty()) {
                if (java.io.File(Photos.dir(ctx), nm).delete()) n++
            }
            val hr = o.optJSONArray("hr")?.let(this::strings).orEmpty()
            // n counts the whole heart-rate step once, however many ids it covers.
            if (hr.isNotEmpty()) { for (id in hr) HrTrace.file(ctx, id).delete(); HrStore.remove(ctx, hr); n++ }
            o.put("localDone", true)
            val remote = (o.optJSONArray("nasTel")?.length() ?: 0) + (o.optJSONArray("nasVid")?.length() ?: 0)
            // localDone is set even when some deletions failed, so the phone side is not retried.
            // The file is kept only while NAS entries remain for runNas.
            if (remote == 0) f.delete() else f.writeText(o.toString())
            RunLog.i("corbeille", "Fichiers d'une journée supprimée effacés ici : $n")
        }
    }

    /** 1 si effacée, 0 sinon, -1 quand Android refuse mais qu'on peut demander
     *  l'accord (vidéo dans le dossier PitBox) — l'appelant les demande alors
     *  en un seul lot. */
    private fun deleteUri(ctx: Context, u: String): Int = try {
        val uri = Uri.parse(u)
        // The ContentResolver delete is tried first. DocumentsContract is used only when no row
        // was removed, and an exception from either goes to the catch.
        val ok = ctx.contentResolver.delete(uri, null, null) > 0 ||
            DocumentsContract.deleteDocument(ctx.contentResolver, uri)
        if (ok) 1 else 0
    } catch (e: Throwable) {
        val r = TrashAsk.describe(ctx, u)
        RunLog.i("corbeille", "Vidéo refusée par Android : ${r.text}")
        // -1 only for a SecurityException on an uri that TrashAsk can ask for and that lies in the
        // PitBox folder. Any other failure gives 0.
        if (e is SecurityException && TrashAsk.canAsk(u) && r.inPitBoxFolder) -1
        else { RunLog.w("corbeille", "Vidéo pas effacée : ${e.javaClass.simpleName}"); 0 }
    }

    /** Côté NAS : efface la télémétrie et les vidéos des plans échus. */
    fun runNas(ctx: Context, nas: NasClient) {
        val base = SyncEngine.sharedDir()
        for ((f, o) in due(ctx)) {
            // Garde-fou avant d'effacer la télémétrie du NAS.
            val nasTel = o.optJSONArray("nasTel")?.let(this::strings).orEmpty()
            if (nasTel.isNotEmpty()) {
                // If the folder cannot be listed, the count falls back to nasTel.size, so the
                // guard sees the plan as covering the whole folder.
                val list = { runCatching { nas.list(base + "telemetry").size }.getOrDefault(nasTel.size) }
                // A refusal skips the whole plan, videos included, and leaves the file untouched,
                // so the plan comes back on the next run.
                if (!NasGuard.allow("day_${f.name}", nasTel, list())) continue
            }
            var n = 0
            for (t in nasTel) {
                // n counts only deletes that did not throw.
                runCatching { nas.delete(base + listOf("telemetry", t)); n++ }
            }
            val nasVid = o.optJSONArray("nasVid")
            if (nasVid != null) for (i in 0 until nasVid.length()) {
                val sid = nasVid.getJSONArray(i).getString(0)
                val kind = nasVid.getJSONArray(i).getString(1)
                val d = base + listOf("videos", sid)
                // Liste le dossier de la session ; si ça échoue, rien n'y est effacé.
                val names = runCatching { nas.list(d) }.getOrDefault(emptyList())
                for (name in names.filter { nasMatches(kind, it) }) runCatching { nas.delete(d + name); n++ }
            }
            // After this pass the NAS lists are emptied whatever each delete returned, so the NAS
            // side is not tried again; if the phone side is still pending, runLocal later finds
            // nothing remote and removes the plan.
            if (o.optBoolean("localDone")) f.delete() else f.writeText(o.put("nasTel", JSONArray()).put("nasVid", JSONArray()).toString())
            RunLog.i("corbeille", "Fichiers d'une journée supprimée effacés sur le NAS : $n")
        }
    }
}
