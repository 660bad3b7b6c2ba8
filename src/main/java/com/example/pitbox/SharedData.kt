package com.example.pitbox

import android.content.Context

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf

import ch.quavivia.nassync.Nas
import ch.quavivia.nassync.merge.Choice
import ch.quavivia.nassync.merge.Conflict
import ch.quavivia.nassync.net.NasClient
import ch.quavivia.nassync.status.Problem

import java.io.File
import java.security.MessageDigest

import org.json.JSONArray
import org.json.JSONObject

/** Sync and three-way merge of the shared data. */
object SharedData {
    /** Format marker written into the shared data file. */
    const val FORMAT = 2
    /** Days during which the legacy shared file is still merged. */
    const val LEGACY_DAYS = 60

    const val LEGACY = "pitbox.json"             // legacy shared file
    const val FILE = "pitbox-data.json"          // shared data file
    const val CONFLICTS = "pitbox-conflicts.json"

    /** Number of pending conflicts (-1 until the list is first read). */
    val pending = mutableIntStateOf(-1)

    val openFirst = mutableStateOf(false)

    /** Ids touched by a pending conflict: the records, their days and the conflict ids. */
    val conflictIds = mutableStateOf<Set<String>>(emptySet())

    private fun dir(ctx: Context) = File(ctx.filesDir, "nassync").apply { mkdirs() }
    /** The three-way base is kept per destination. */
    private fun baseFile(ctx: Context, dest: String) = File(dir(ctx), "base-$dest.json")
    private fun conflictsFile(ctx: Context) = File(dir(ctx), "conflicts.json")

    /**
     * Only the first 24 hex digits (96 bits) are kept. They are used for change detection, never
     * as a key.
     */
    private fun hash(t: String) = MessageDigest.getInstance("SHA-256")
        .digest(t.toByteArray()).joinToString("") { "%02x".format(it) }.take(24)

    /** Shared file payload: the data plus the format marker. */
    fun write(d: PitData) = PitJson.write(d).put("format", FORMAT).toString(1)

    /**
     * Full sync against one destination.
     *
     * When [mirror] is true, our own data is written to the shared file, without
     * a three-way merge, unless the file already holds the same data.
     */
    fun sync(nas: NasClient, ctx: Context, dir: List<String>, dest: String, mirror: Boolean) {
        if (mirror) {
            val payload = write(VideoNas.strip(Repo.data))
            
            val exT = runCatching { nas.getTagged(dir + FILE) }.getOrNull()
            // A missing or unreadable file gives null, which never equals a hash, so the payload
            // is written.
            if (exT?.first?.let { hash(it) } != hash(payload)) {
                nas.put(dir + FILE, payload)
                RunLog.d("synchro", "Copie des données communes envoyée ($dest)")
            }
            // Mirror mode never touches the base, the conflict lists or the legacy file.
            return
        }

        // Up to three attempts when another device writes in between.
        var landed = false
        for (attempt in 0 until 3) {
            // Tagged read: its etag guards the conditional write below.
            val ex = nas.getTagged(dir + FILE)
            // Legacy shared file; seeded when the new file doesn't exist yet.
            legacy(nas, ctx, dir, dest, ex == null)
            val remote = ex?.let {
                // Any error here MUST stop the sync: silently replacing a remote file
                // that we just refused to read would destroy the shared data.
                try {
                    PitJson.read(JSONObject(it.first))
                } catch (e: Exception) {
                    RunLog.e("synchro",
                        "Fichier commun illisible ($dest) : pas écrasé, synchro des données sautée", e)
                    // This returns rather than continues: retrying would read the same unreadable
                    // file, and the base stays untouched.
                    return
                }
            }
            ex?.let { r ->
                // A newer format is never overwritten.
                if (JSONObject(r.first).optInt("format", 1) > FORMAT) {
                    RunLog.w("synchro", "Données communes écrites par une version plus récente : mets l'appli à jour")
                    Nas.notifyProblem(Problem.OTHER, "format", ctx.getString(R.string.app_name),
                        AppLocale.wrap(ctx).getString(ch.quavivia.nassync.R.string.ns_n_update))
                    return
                }
            }
            // Shared conflicts are pulled first: decisions already taken on
            // another device must be known before the merge.
            val shared = runCatching { pullConflicts(nas, ctx, dir) }.getOrNull()
            // If pulling shared conflicts failed, the stored base is used as is, and nothing is
            // pushed further down.
            val base0 = loadBase(ctx, dest).let { b ->
                shared?.let { adoptDone(ctx, dest, b, it) } ?: b
            }

            val m = Merge3.run(
                VideoNas.strip(Repo.data),
                remote ?: PitData(),
                base0,
                System.currentTimeMillis(),
                base0.isEmpty(),
            )
            if (Repo.applyThreeWay(m.local, remote ?: PitData()))
                RunLog.i("synchro", "Données mises à jour depuis les autres appareils")
            if (m.conflicts.isNotEmpty()) addConflicts(ctx, m.conflicts, dest)
            // This runs on every attempt, so duplicate entries follow the data just merged.
            addDuplicates(ctx, dest)
            // Publishing the shared conflicts may fail: it is only logged.
            shared?.let { runCatching { pushConflicts(nas, ctx, dir, it) }
                .onFailure { e -> RunLog.d("synchro", "Conflits partagés pas écrits : ${e.javaClass.simpleName}") } }
            val payload = write(m.shared)
            val etag = ex?.second
            // Nothing to write when the merged data already matches the remote file.
            if (ex == null || hash(payload) != hash(write(remote!!))) {
                // A false result is taken as another device having written since the tagged read.
                // The loop then re-reads and re-merges from scratch, and the base is not saved for
                // this attempt.
                if (!nas.putIfMatch(dir + FILE, payload, etag, ex != null)) {
                    RunLog.d("synchro", "Données communes écrites par un autre appareil entre-temps : nouvel essai (${attempt + 1}/3)")
                    continue
                }
                RunLog.d("synchro", "Données communes envoyées ($dest)")
            }
            // The base is saved only once the shared file matches it, either written or already
            // equal. After three failed attempts the old base stays, and the next sync merges
            // against it again.
            saveBase(ctx, dest, m.base)
            landed = true
            break
        }
        if (!landed)
            RunLog.w("synchro", "Données communes : 3 écritures croisées de suite, réessai à la prochaine synchro")
    }

    /**
     * Legacy shared file. During the grace period, which starts on the first
     * call, its changes are merged; afterwards a change only raises a warning.
     */
    private fun legacy(nas: NasClient, ctx: Context, dir: List<String>, dest: String, seed: Boolean) {
        // A single key serves every destination, so the grace period starts on the first sync to
        // any of them.
        var until = Nas.store.long("legacy_until")
        if (until <= 0L) {
            // The multiplication runs in Long from 24L onward: 60 * 24 * 3,600,000 = 5,184,000,000
            // ms, which would overflow an Int.
            until = System.currentTimeMillis() +
                LEGACY_DAYS * 24L * 3_600_000L
            Nas.store.putLong("legacy_until", until)
        }
        // Seeding ignores expiry, so a destination without the new file always takes in the legacy
        // data.
        val expired = !seed && System.currentTimeMillis() > until
        val text = runCatching { nas.getText(dir + LEGACY) }.getOrNull() ?: return
        if (expired) {
            // After the grace period the legacy file is no longer merged: we
            // warn once per change, naming the outdated device when known.
            val h = hash(text)
            val key = "legacy_$dest"
            if (Nas.store.str(key) != h) {
                Nas.store.putStr(key, h)
                val who = Nas.store.str("outdated").ifEmpty { "?" }
                RunLog.w("synchro", "L'ancien fichier commun a encore changé (appareil pas à jour : $who) : pas repris")
                val t = AppLocale.wrap(ctx)
                Nas.notifyProblem(Problem.OTHER, "legacy:$h", t.getString(R.string.app_name),
                    t.getString(ch.quavivia.nassync.R.string.ns_n_legacy, who))
            }
            return
        }
        // Merged only when the file has changed, or when seeding.
        val h = hash(text); val key = "legacy_$dest"
        // The hash is kept per destination, so an unchanged legacy file is merged once per
        // destination.
        if (!seed && Nas.store.str(key) == h) return
        // An unparseable legacy file returns before its hash is stored, so it is tried again on
        // every sync.
        val remote = runCatching { PitJson.read(JSONObject(text)) }.getOrNull() ?: return
        if (Repo.mergeFromSync(remote))
            RunLog.i("synchro", "Changements d'un appareil pas encore à jour repris (ancien fichier commun)")
        Nas.store.putStr(key, h)
    }

    private fun loadBase(ctx: Context, dest: String): Map<String, Long> = runCatching {
        val o = JSONObject(baseFile(ctx, dest).readText())
        o.keys().asSequence().associateWith { o.getLong(it) }
    }.getOrDefault(emptyMap())

    private fun saveBase(ctx: Context, dest: String, b: Map<String, Long>) = runCatching {
        val o = JSONObject(); b.forEach { (k, v) -> o.put(k, v) }
        baseFile(ctx, dest).writeText(o.toString())
    }

    // ---- Conflicts -------------------------------------------------------

    fun conflicts(ctx: Context): List<JSONObject> {
        val list = runCatching {
            val a = JSONArray(conflictsFile(ctx).readText())
            (0 until a.length()).map { a.getJSONObject(it) }
        }.getOrDefault(emptyList())
        // Reading also refreshes pending. A missing or unreadable file gives an empty list and a
        // count of 0.
        pending.intValue = list.size
        return list
    }

    private fun saveConflicts(ctx: Context, l: List<JSONObject>) {
        conflictsFile(ctx).writeText(JSONArray(l).toString())
        pending.intValue = l.size
        refreshIds(ctx, l)
    }

    private fun addConflicts(ctx: Context, c: List<Merge3.Pending>, dest: String) {
        // A new conflict replaces any stored entry with the same id.
        val cur = conflicts(ctx).filterNot { old -> c.any { it.id == old.optString("id") } }
        saveConflicts(ctx, cur + c.map { it.toJson().put("dest", dest) })
        RunLog.w("synchro", "${c.size} élément(s) modifié(s) différemment sur deux appareils : à trancher")
        Nas.notifyProblem(Problem.OTHER, "conflict:" + c.joinToString(",") { it.id },
            ctx.getString(R.string.app_name), AppLocale.wrap(ctx).getString(ch.quavivia.nassync.R.string.ns_n_conflict))
    }

    // ---- Shared conflicts ------------------------------------------------
    //
    // Open conflicts are published to a shared file of their own, so that a
    // decision taken on one device is picked up by the others on their next
    // sync. A done list (id -> time of the decision) keeps resolved conflicts
    // from coming back.

    data class SharedConflicts(
        val open: List<JSONObject>,
        val done: Map<String, Long>,
        val etag: String?,
        val existed: Boolean,
    )

    private fun doneFile(ctx: Context) = File(dir(ctx), "conflicts-done.json")

    private fun loadDone(ctx: Context): Map<String, Long> = runCatching {
        val o = JSONObject(doneFile(ctx).readText())
        o.keys().asSequence().associateWith { o.getLong(it) }
    }.getOrDefault(emptyMap())

    private fun saveDone(ctx: Context, m: Map<String, Long>) = runCatching {
        val o = JSONObject(); m.forEach { (k, v) -> o.put(k, v) }
        doneFile(ctx).writeText(o.toString())
    }

    private fun pullConflicts(nas: NasClient, ctx: Context, dir: List<String>): SharedConflicts {
        val ex = nas.getTagged(dir + CONFLICTS)
            ?: return SharedConflicts(emptyList(), emptyMap(), null, false)
        val o = JSONObject(ex.first)
        val open = (o.optJSONArray("open") ?: JSONArray())
            .let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
        val d = o.optJSONObject("done")
        val done = if (d == null) emptyMap() else
            d.keys().asSequence().associateWith { d.getLong(it) }
        return SharedConflicts(open, done, ex.second, true)
    }

    /**
     * Conflicts decided on ANOTHER device: we drop ours and adopt the
     * resulting state as the base, otherwise the same field would
     * come up again as a conflict here.
     */
    private fun adoptDone(
        ctx: Context, dest: String, base: Map<String, Long>, s: SharedConflicts
    ): Map<String, Long> {
        val cur = conflicts(ctx)
        val mine = loadDone(ctx)
        // Only decisions absent from our own done list are adopted, so a conflict resolved here is
        // not adopted back.
        val decided = cur.filter { it.optString("id") in s.done && it.optString("id") !in mine }
        var b = base
        if (decided.isNotEmpty()) {
            val data = recordsById()
            decided.forEach { c ->
                val id = c.optString("id")
                // The base takes the record's current local updatedAt. Conflicts whose record is
                // gone locally leave the base unchanged.
                data[id]?.let { b = b + (id to it.optLong("updatedAt")) }
            }
            saveBase(ctx, dest, b)
            RunLog.i("synchro", "${decided.size} conflit(s) tranché(s) sur un autre appareil : son choix est repris ici")
        }
        val keep = cur - decided.toSet()
        // Open conflicts reported by another device and not decided yet are
        // added locally.
        val data = recordsById()
        val incoming = s.open.filter { c ->
            val id = c.optString("id")
            // A shared entry is skipped when we already have it or when either done list marks it
            // decided.
            keep.none { it.optString("id") == id } && id !in s.done && id !in mine
        }.mapNotNull { fromShared(it, data) }
        // The conflict file is written only when something was dropped or added.
        if (decided.isNotEmpty() || incoming.isNotEmpty()) saveConflicts(ctx, keep + incoming)
        if (incoming.isNotEmpty())
            RunLog.i("synchro", "${incoming.size} conflit(s) signalé(s) par un autre appareil, à trancher aussi d'ici")
        return b
    }

    /**
     * Shared entry -> local conflict entry (mine/theirs), or null when no
     * other device's version differs from our record.
     */
    private fun fromShared(o: JSONObject, data: Map<String, JSONObject>): JSONObject? {
        val id = o.optString("id")
        val device = Prefs.deviceName
        // Duplicate-session entries are taken as they are.
        if (o.optString("kind") == "dup")
            return JSONObject(o.toString()).apply { remove("versions") }
        val mine = data[id] ?: return null
        val versions = o.optJSONArray("versions") ?: return null
        // Only a version from another device that differs from ours apart from updatedAt counts.
        // If there is none, no conflict is raised here.
        val theirs = (0 until versions.length()).map { versions.getJSONObject(it) }
            .firstOrNull { it.optString("by") != device && !same(it.optJSONObject("json"), mine) }
            ?: return null
        // Entries adopted from the shared file always carry dest "nas", so resolving them updates
        // the base of that destination.
        return JSONObject().put("id", id).put("col", o.optString("col"))
            .put("mine", mine).put("theirs", theirs.getJSONObject("json"))
            .put("mineBy", device).put("theirsBy", theirs.optString("by"))
            .put("dest", "nas")
    }

    /**
     * updatedAt is ignored, so two records differing only in their stamp are the same. Two nulls
     * are also the same.
     */
    private fun normalized(o: JSONObject?): String? =
        o?.let { JSONObject(it.toString()).apply { remove("updatedAt") }.toString() }
    private fun same(a: JSONObject?, b: JSONObject?) = normalized(a) == normalized(b)

    /** All records of the store as json, by id (same ids as the merge). */
    private fun recordsById(): Map<String, JSONObject> {
        val j = PitJson.write(Repo.data)
        return buildMap {
            Merge3.COLS.forEach { col ->
                val a = j.optJSONArray(col) ?: return@forEach
                // An id present in two columns keeps the record of the later column.
                for (i in 0 until a.length()) a.getJSONObject(i).let { put(it.optString("id"), it) }
            }
        }
    }

    /** Writes open conflicts added (or updated) by this device, and
     *  removes those already decided. */
    private fun pushConflicts(nas: NasClient, ctx: Context, dir: List<String>, s: SharedConflicts) {
        val now = System.currentTimeMillis()
        // 90 * 24 * 3,600,000 = 7,776,000,000 ms, computed in Long.
        val horizon = 90L * 24 * 3_600_000
        // Decisions from here and elsewhere, forgotten after 90 days.
        val done = (s.done + loadDone(ctx)).filterValues { now - it < horizon }
        val device = Prefs.deviceName
        val mine = conflicts(ctx).filter { it.optString("id") !in done }
        val open = LinkedHashMap<String, JSONObject>()
        s.open.forEach { c -> if (c.optString("id") !in done) open[c.optString("id")] = c }
        for (m in mine) {
            val id = m.optString("id")
            if (m.optString("kind") == "dup") {
                // A duplicate entry already published is kept as it is, and "at" is set only on
                // its first publication.
                open[id] = open[id] ?: JSONObject(m.toString()).put("at", now)
                continue
            }
            val prev = open[id]
            // Our version and the other device's version as we saw it replace
            // any earlier ones from the same devices.
            val versions = (prev?.optJSONArray("versions")
                ?.let { a -> (0 until a.length()).map { a.getJSONObject(it) } } ?: emptyList())
                .filterNot {
                    // At most one version per device is kept: ours and the one credited to the
                    // other device replace their earlier copies.
                    it.optString("by") == device || it.optString("by") == m.optString("theirsBy")
                } +
                JSONObject().put("by", device).put("json", m.getJSONObject("mine")) +
                JSONObject().put("by", m.optString("theirsBy").ifEmpty { "?" })
                    .put("json", m.getJSONObject("theirs"))
            // "at" keeps the time of first publication across updates.
            open[id] = JSONObject().put("id", id).put("col", m.optString("col"))
                .put("at", prev?.optLong("at") ?: now)
                .put("versions", JSONArray(versions))
        }
        // Written only when the content changed; the file is created only
        // when there is something to put in it.
        val remoteNew = JSONObject().put("format", 1)
            .put("open", JSONArray(open.values.toList()))
            .put("done", JSONObject().apply { done.forEach { (k, v) -> put(k, v) } })
            .toString(1)
        // The old content is rebuilt from the parsed values with the same layout as remoteNew, so
        // equal content compares equal as strings.
        val remoteOld = if (!s.existed) null else JSONObject()
            .put("format", 1).put("open", JSONArray(s.open))
            .put("done", JSONObject().apply { s.done.forEach { (k, v) -> put(k, v) } })
            .toString(1)
        // Nothing is written when the content is unchanged, or when the file would be created
        // empty.
        if (remoteNew == remoteOld || (!s.existed && open.isEmpty() && done.isEmpty())) return
        val path = dir + CONFLICTS
        // A failed conditional write is dropped silently. The next sync pulls and pushes again.
        if (nas.putIfMatch(path, remoteNew, s.etag, s.existed))
            RunLog.d("synchro", "Conflits partagés : ${open.size} ouvert(s)")
    }

    // ---- Duplicate sessions (same number twice, same day) -----------------

    /** Sessions sharing day and number, each paired with the first of its group by id. */
    fun duplicates(sessions: List<TrackSession>): List<Pair<TrackSession, TrackSession>> =
        sessions.groupBy { it.dayId to it.number }.values
            .filter { it.size > 1 }
            .flatMap { g -> g.sortedBy { it.id }.let { s -> s.drop(1).map { s[0] to it } } }

    private fun addDuplicates(ctx: Context, dest: String) {
        val done = loadDone(ctx)
        val cur = conflicts(ctx)
        // Raw JSON of each session, by id, for the conflict entries.
        val a = PitJson.write(Repo.data).optJSONArray("sessions") ?: JSONArray()
        val raw = (0 until a.length()).map { a.getJSONObject(it) }.associateBy { it.optString("id") }
        val found = duplicates(Repo.data.sessions)
            .map { (x, y) -> "dup:${x.id}+${y.id}" to (x to y) }
        val stillDup = found.map { it.first }.toSet()
        // Duplicate entries whose sessions are no longer duplicated are dropped.
        val kept = cur.filter { !(it.optString("kind") == "dup" && it.optString("id") !in stillDup) }
        // A duplicate already decided here is not raised again, even while the sessions still
        // collide.
        val newEntries = found.filter { (id, _) -> id !in done && kept.none { it.optString("id") == id } }
            .mapNotNull { (id, pair) ->
                raw[pair.first.id]?.let { mine ->
                    raw[pair.second.id]?.let { theirs ->
                        JSONObject().put("id", id).put("kind", "dup").put("col", "sessions")
                            .put("mine", mine).put("theirs", theirs).put("dest", dest)
                            .put("mineBy", "").put("theirsBy", "")
                    }
                }
            }
        // Nothing changed, but the ids are still recomputed from the current list.
        if (newEntries.isEmpty() && kept.size == cur.size) {
            refreshIds(ctx)
            return
        }
        saveConflicts(ctx, kept + newEntries)
        if (newEntries.isNotEmpty()) {
            RunLog.w("synchro", "${newEntries.size} session(s) en double (même numéro dans la même journée) : à trancher")
            Nas.notifyProblem(Problem.OTHER, "conflict:" + newEntries.joinToString(",") { it.optString("id") },
                ctx.getString(R.string.app_name), AppLocale.wrap(ctx).getString(R.string.l286_n_dup))
        }
    }

    /**
     * Recomputes [conflictIds] from the conflict list: the records of each
     * conflict, their days and the conflict ids.
     */
    fun refreshIds(ctx: Context, list: List<JSONObject> = conflicts(ctx)) {
        val ids = HashSet<String>()
        for (c in list) {
            for (v in listOfNotNull(c.optJSONObject("mine"), c.optJSONObject("theirs"))) {
                v.optString("id").takeIf { it.isNotEmpty() }?.let(ids::add)
                v.optString("dayId").takeIf { it.isNotEmpty() }?.let(ids::add)
            }
            // The conflict id is added even when neither version has an id or a dayId.
            ids.add(c.optString("id"))
        }
        conflictIds.value = ids
    }

    /** A stored conflict entry as shown for resolution. */
    fun toConflict(o: JSONObject): Conflict {
        val mine = o.getJSONObject("mine")
        val theirs = o.getJSONObject("theirs")
        val title = if (o.optString("col") == "sessions")
            sessionTitle(mine) else Merge3.title(o.optString("col"), mine)
        if (o.optString("kind") == "dup")
            return Conflict(o.getString("id"),
                PitBoxApp.instance.getString(R.string.l286_dup_title, title), "dup",
                Conflict.Version(Merge3.fields(mine), mine.optLong("updatedAt"), ""),
                Conflict.Version(Merge3.fields(theirs), theirs.optLong("updatedAt"), ""),
                canKeepBoth = true)
        return Conflict(o.getString("id"), title, o.optString("col"),
            Conflict.Version(Merge3.fields(mine), mine.optLong("updatedAt"),
                o.optString("mineBy").ifEmpty { Prefs.deviceName }),
            Conflict.Version(Merge3.fields(theirs), theirs.optLong("updatedAt"),
                o.optString("theirsBy")))
    }

    private fun sessionTitle(s: JSONObject): String {
        val day = Repo.day(s.optString("dayId"))
        return listOfNotNull(
            PitBoxApp.instance.getString(R.string.session_title, s.optInt("number")),
            day?.track?.takeIf { it.isNotBlank() }, day?.date,
        ).joinToString(" · ")
    }

    /**
     * Resolves a pending conflict and removes it. Duplicate sessions also
     * support BOTH, which renumbers the more recently updated one.
     */
    fun resolve(ctx: Context, id: String, choice: Choice) {
        val all = conflicts(ctx)
        val c = all.firstOrNull { it.optString("id") == id } ?: return
        // Tombstone FIRST: it tells the other devices the conflict is dead.
        saveDone(ctx, loadDone(ctx) + (id to System.currentTimeMillis()))
        if (c.optString("kind") == "dup") {
            resolveDup(ctx, c, choice)
            saveConflicts(ctx, all - c)
            // A size of 1 means the entry just removed was the last one.
            if (all.size == 1) Nas.clearProblem()
            return
        }
        val col = c.optString("col")
        val theirs = c.getJSONObject("theirs")
        val mine = c.getJSONObject("mine")
        // Keeping ours restamps it with the current time.
        val winner = if (choice == Choice.THEIRS) theirs
            else JSONObject(mine.toString())
                .put("updatedAt", System.currentTimeMillis())
        Repo.update { d ->
            val j = PitJson.write(d)
            val arr = j.optJSONArray(col) ?: JSONArray()
            // The record is removed and the winner appended, so it ends up last in its column.
            val cur = (0 until arr.length()).map { arr.getJSONObject(it) }
                .filterNot { it.optString("id") == id } + winner
            j.put(col, JSONArray(cur))
            VideoNas.keepLocal(PitJson.read(j), d)
        }
        // The other device's timestamp becomes the base for this record.
        val dest = c.optString("dest", "nas")
        // Missing "dest" falls back to "nas".
        saveBase(ctx, dest, loadBase(ctx, dest) + (id to theirs.optLong("updatedAt")))
        saveConflicts(ctx, all - c)
        RunLog.i("synchro", "Conflit tranché (${if (choice == Choice.THEIRS) "version de l'autre appareil" else "version d'ici"})")
        // Resolving the last conflict clears the problem notice.
        if (all.size == 1) Nas.clearProblem()
    }

    private fun resolveDup(ctx: Context, c: JSONObject, choice: Choice) {
        val idA = c.getJSONObject("mine").optString("id")
        val idB = c.getJSONObject("theirs").optString("id")
        when (choice) {
            // MINE keeps our session and deletes the other one, THEIRS the reverse.
            Choice.MINE -> Repo.deleteSession(idB)
            Choice.THEIRS -> Repo.deleteSession(idA)
            Choice.BOTH -> {
                val a = Repo.data.sessions.firstOrNull { it.id == idA }
                val b = Repo.data.sessions.firstOrNull { it.id == idB }
                if (a != null && b != null) {
                    // The more recently updated session (theirs on a tie)
                    // moves to the next free number of its day.
                    val later = if (b.updatedAt >= a.updatedAt) b else a
                    // The number follows the highest one used on that day. Numbers 1, 2, 2 give 3,
                    // and a day with no sessions gives 1.
                    val next = 1 + (Repo.data.sessions.filter { it.dayId == later.dayId }
                        .maxOfOrNull { it.number } ?: 0)
                    Repo.update { d ->
                        d.copy(sessions = d.sessions.map {
                            if (it.id == later.id) it.copy(number = next, updatedAt = System.currentTimeMillis())
                            else it
                        })
                    }
                }
            }
        }
        RunLog.i("synchro", "Session en double tranchée : ${choice.name.lowercase()}")
    }
}
