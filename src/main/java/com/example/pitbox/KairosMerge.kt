package com.example.pitbox

import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

/** Fusion bidirectionnelle entre les journées PitBox et un export Kairos.
 *
 *  Une journée PitBox = un évènement Kairos (champ `kairosEventId` qui scelle le lien). Les
 *  tâches Kairos de l'évènement sont les `prep` de la journée PitBox (compte à rebours en
 *  jours donné par le jalon de la tâche).
 */
object KairosMerge {

    /** Clé `builtInKey` du gabarit Kairos des journées de piste. */
    const val TEMPLATE_KEY = "trackday"

    /** Vrai si le JSON est un export Kairos de format 1. */
    fun valid(f: JSONObject): Boolean =
        f.optString("app") == "kairos" && f.optInt("format", 0) in 1..1

    // ---------------------------------------------------------------- utilitaires JSON
    private fun JSONObject.arr(k: String): JSONArray = optJSONArray(k) ?: JSONArray().also { put(k, it) }
    private fun JSONArray.objs(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }
    private fun JSONObject.at(): Long = optLong("updatedAt")
    /**
     * A key holding JSON null does not mark the object as deleted.
     */
    private fun JSONObject.dead(): Boolean = has("deletedAt") && !isNull("deletedAt")
    /**
     * Returns null for a missing key or a JSON null, where optString would return "".
     */
    private fun JSONObject.str(k: String): String? = if (has(k) && !isNull(k)) optString(k) else null

    /** Jours d'un offsetAmount/offsetUnit Kairos (un mois compte 30 jours). */
    fun daysOf(m: JSONObject?): Int {
        // A null milestone counts as 0 days. So does an unknown unit. Negative results are clamped
        // to 0.
        if (m == null) return 0
        val n = m.optInt("offsetAmount")
        // WEEKEND and WEEKDAY always give 7, whatever the amount. Example: 2 MONTHS gives 60.
        return when (m.optString("offsetUnit", "DAYS")) {
            "DAYS" -> n
            "WEEKS" -> n * 7
            "MONTHS" -> n * 30
            "WEEKEND" -> 7
            "WEEKDAY" -> 7
            else -> 0
        }.coerceAtLeast(0)
    }

    // ---------------------------------------------------------------- résultat
    data class Result(
        val days: List<TrackDay>,
        val base: Map<String, Long>,     // « type:id » → dernier updatedAt commun connu
        val changedRemote: Boolean,      // le JSON a changé → réécrire
        val created: Int,                // évènements Kairos créés depuis PitBox
        val imported: Int,               // journées PitBox créées depuis un évènement Kairos
        val pushed: Int,                 // modifications envoyées vers Kairos
        val pulled: Int,                 // modifications reçues depuis Kairos
    )

    /** Ajoute une ligne à l'historique Kairos. */
    private fun log(
        history: JSONArray, now: Long, me: String, meName: String,
        type: String, id: String, action: String, label: String,
    ) {
        history.put(JSONObject().put("id", UUID.randomUUID().toString())
            .put("timestamp", now).put("deviceId", me).put("deviceName", meName)
            .put("entityType", type).put("entityId", id).put("action", action).put("label", label))
    }

    /** `dateTime` Kairos d'une journée : sa date (aujourd'hui si illisible) à l'heure du premier
     *  créneau du jour J (08:00 par défaut), dans le fuseau de l'utilisateur. */
    private fun eventTime(today: LocalDate, zone: ZoneId, d: TrackDay): Long {
        val date = runCatching { LocalDate.parse(d.date) }.getOrDefault(today)
        // padStart turns "8:30" into "08:30" so LocalTime.parse accepts it. Times that still fail
        // to parse are ignored.
        val start = d.plan.filter { it.dayOffset == 0 }
            .mapNotNull { runCatching { LocalTime.parse(it.time.padStart(5, '0')) }.getOrNull() }
            .minOrNull() ?: LocalTime.of(8, 0)
        return date.atTime(start).atZone(zone).toInstant().toEpochMilli()
    }

    /** Date locale d'un `dateTime` Kairos, dans le fuseau de l'utilisateur. */
    private fun dateOf(zone: ZoneId, ms: Long): String =
        Instant.ofEpochMilli(ms).atZone(zone).toLocalDate().toString()

    // ---------------------------------------------------------------- fusion
    fun merge(
        file: JSONObject,
        days: List<TrackDay>,
        base: Map<String, Long>,
        me: String,
        meName: String,
        now: Long,
        today: LocalDate,
        zone: ZoneId,
        defaultCarId: String,
    ): Result {
        // Works on a copy. The caller's base stays untouched, and the copy is returned as the new
        // base.
        val nb = HashMap(base)
        var remote = false
        var created = 0; var imported = 0; var pushed = 0; var pulled = 0
        var stamp = now
        // Returns a stamp above `after` and never below any stamp issued earlier in this run. With
        // now = 1000, next(now) gives 1001, and a later next(1500) gives 1501.
        fun next(after: Long): Long { stamp = maxOf(stamp, after + 1); return stamp }

        val events = file.arr("events")
        val miles = file.arr("milestones")
        val tasks = file.arr("tasks")
        val equip = file.arr("equipment")
        val history = file.arr("history")

        // With duplicate ids the last object wins. An object without an id throws.
        val evById = events.objs().associateBy { it.getString("id") }.toMutableMap()
        val taskById = tasks.objs().associateBy { it.getString("id") }.toMutableMap()
        val template = file.arr("templates").objs()
            .firstOrNull { it.optString("builtInKey") == TEMPLATE_KEY && !it.dead() }

        // ---- jalons : on récupère celui du même nombre de jours, ou on l'ajoute
        fun milestone(evId: String, n: Int): String {
            val mine = miles.objs().filter { it.optString("eventId") == evId && !it.dead() }
            // A milestone already in DAYS with the same count is preferred. Otherwise any unit
            // giving the same days is used, for example 2 WEEKS for 14.
            mine.firstOrNull { daysOf(it) == n && it.optString("offsetUnit", "DAYS") == "DAYS" }
                ?.let { return it.getString("id") }
            mine.firstOrNull { daysOf(it) == n }?.let { return it.getString("id") }
            val id = UUID.randomUUID().toString()
            val t = next(now)
            miles.put(JSONObject().put("id", id).put("eventId", evId)
                .put("label", "").put("offsetAmount", n).put("offsetUnit", "DAYS")
                .put("updatedAt", t).put("updatedBy", me).put("outOfWindowChoice", ""))
            nb["milestone:$id"] = t
            remote = true
            log(history, now, me, meName, "milestone", id, "create", if (n == 0) "J" else "J-$n")
            return id
        }

        /** Crée dans Kairos la tâche d'une prepItem PitBox et renvoie la prepItem reliée. */
        fun newTask(evId: String, t: PrepTask, order: Int): PrepTask {
            val id = UUID.randomUUID().toString()
            // This local shadows the run counter, but next() still advances it.
            val stamp = next(maxOf(now, t.updatedAt))
            val obj = JSONObject().put("id", id).put("eventId", evId)
                .put("milestoneId", milestone(evId, t.daysBefore))
                .put("title", t.title).put("note", "")
                .put("priority", if (t.high) 2 else 1).put("done", t.done)
            if (t.doneAt != null) obj.put("doneAt", t.doneAt)
            obj.put("sortOrder", order).put("updatedAt", stamp).put("updatedBy", me)
            tasks.put(obj)
            nb["task:$id"] = stamp
            remote = true
            pushed++; log(history, now, me, meName, "task", id, "create", t.title)
            // The returned item carries the same stamp as the base entry. On the next run both
            // sides then compare equal.
            return t.copy(kairosId = id, updatedAt = stamp)
        }

        // ---- étape 1 : journées PitBox
        val out = ArrayList<TrackDay>()
        // Un évènement Kairos n'est relié qu'à une seule journée.
        val linked = days.map { it.kairosEventId }.filter { it.isNotEmpty() }.toMutableSet()
        val pool = days.toMutableList()

        // ---- étape 2 : évènements Kairos à venir, créés sur le gabarit des journées,
        //      importés en journées PitBox.
        if (template != null) {
            val tid = template.getString("id")
            for (ev in events.objs()) {
                val evId = ev.getString("id")
                // An event with no templateId gives null, so it never matches the template.
                if (ev.dead() || ev.optBoolean("archived") || ev.str("templateId") != tid) continue
                if (evId in linked) continue
                // ISO yyyy-MM-dd strings sort in date order, so comparing strings compares dates.
                if (dateOf(zone, ev.optLong("dateTime")) < today.toString()) continue
                // Une journée libre de MÊME date → on la garde et on la relie.
                val date = dateOf(zone, ev.optLong("dateTime"))
                // A matched free day is removed and appended again. It is therefore processed
                // after the other days in step 3.
                val same = pool.firstOrNull { it.kairosEventId.isEmpty() && it.date == date }
                val merged = same?.copy(kairosEventId = evId)
                    ?: TrackDay(carId = defaultCarId, date = date,
                        track = ev.optString("name"), kairosEventId = evId)
                if (same != null) pool.remove(same)
                pool.add(merged); linked.add(evId)
                imported++
                nb["event:$evId"] = ev.at()
            }
        }

        // ---- étape 3 : fusion par journée
        for (orig in pool) {
            var d = orig
            // Imported or newly linked days differ from every input day. They are returned even if
            // nothing else changes.
            var dayChanged = orig !in days

            // 3a. journée sans évènement Kairos → on le crée. Seules les journées à venir
            //     avec une préparation en cours.
            if (d.kairosEventId.isEmpty()) {
                // Past days and days with no live prep never get a Kairos event. They are also
                // left out of the result.
                if (d.date < today.toString() || d.prepLive.isEmpty()) continue
                val evId = UUID.randomUUID().toString()
                val t = next(now)
                val obj = JSONObject()
                    .put("id", evId)
                    .put("name", eventName(d))
                    .put("dateTime", eventTime(today, zone, d))
                    .put("location", d.track)
                    .put("description", "PitBox")
                    .put("recurrence", "NONE")
                    .put("archived", false)
                if (template != null) obj.put("templateId", template.getString("id"))
                obj.put("reviewNote", "")
                    .put("createdAt", now).put("updatedAt", t).put("updatedBy", me)
                d.lat?.let { obj.put("latitude", it) }; d.lon?.let { obj.put("longitude", it) }
                obj.put("address", "")
                events.put(obj)
                // Keeps the very object held in the array. Later edits through `ev` then change
                // the file.
                evById[evId] = events.getJSONObject(events.length() - 1)
                nb["event:$evId"] = t; remote = true
                created++; log(history, now, me, meName, "event", evId, "create", eventName(d))
                // Équipements du gabarit copiés sur l'évènement.
                template?.let { tp ->
                    val tpId = tp.getString("id")
                    file.arr("templateEquipment").objs()
                        .filter { it.optString("templateId") == tpId && !it.dead() }
                        .forEach { e ->
                            val id = UUID.randomUUID().toString(); val et = next(now)
                            equip.put(JSONObject().put("id", id).put("eventId", evId)
                                .put("name", e.optString("name"))
                                .put("quantity", e.optInt("quantity", 1))
                                .put("note", e.optString("note"))
                                .put("packed", false).put("sortOrder", e.optInt("sortOrder"))
                                .put("updatedAt", et).put("updatedBy", me))
                            nb["equipment:$id"] = et
                        }
                }
                d = d.copy(kairosEventId = evId); dayChanged = true
            }

            // 3b. évènement absent du fichier ou supprimé → la journée n'est pas fusionnée.
            val ev = evById[d.kairosEventId] ?: continue
            if (ev.dead()) continue
            val evId = d.kairosEventId

            // date et lieu : le plus récent des deux gagne
            val bEv = nb["event:$evId"]
            val dLoc = d.updatedAt > (bEv ?: 0L)
            val dRem = bEv == null || ev.at() != bEv
            val remoteDate = dateOf(zone, ev.optLong("dateTime"))
            // Un lieu PitBox vide ne compte pas comme une différence.
            val remoteTrack = ev.optString("location")
            // Dates are ISO strings, so plain equality is enough. The location only counts when
            // the PitBox track is not blank.
            val dateChanged = remoteDate != d.date || (d.track.isNotBlank() && remoteTrack != d.track)
            if (dateChanged) {
                // Kairos wins only if it changed and is strictly newer, or if PitBox did not
                // change since the base.
                if (dRem && (!dLoc || ev.at() > d.updatedAt)) {
                    if (remoteDate != d.date) { d = d.copy(date = remoteDate); dayChanged = true; pulled++ }
                    if (d.track.isNotBlank() && remoteTrack.isNotBlank() && remoteTrack != d.track) { d = d.copy(track = remoteTrack); dayChanged = true; pulled++ }
                    nb["event:$evId"] = ev.at()
                } else if (dLoc || bEv == null) {
                    val t = next(ev.at())
                    ev.put("dateTime", eventTime(today, zone, d))
                        .put("location", d.track)
                        .put("updatedAt", t).put("updatedBy", me)
                    // Only events whose description is "PitBox" are renamed.
                    if (ev.optString("description") == "PitBox") ev.put("name", eventName(d))
                    nb["event:$evId"] = t; remote = true
                    pushed++; log(history, now, me, meName, "event", evId, "update", ev.optString("name"))
                } else nb["event:$evId"] = ev.at()
            } else nb["event:$evId"] = ev.at()

            // ---- check-list : appariement exact par id Kairos
            val seen = HashSet<String>()
            val prep = d.prep.mapIndexed { i, pt ->
                if (pt.kairosId.isEmpty()) {
                    // An item deleted before it was ever sent stays local only.
                    if (pt.deletedAt == null) { dayChanged = true; return@mapIndexed newTask(evId, pt, i) }
                    return@mapIndexed pt
                }
                seen += pt.kairosId
                val k = taskById[pt.kairosId]
                if (k == null) {                       // tâche absente du fichier
                    if (pt.deletedAt == null) {         // → recréée avec un id neuf
                        // The missing id stays in `seen`. The task is recreated under a fresh id.
                        dayChanged = true; return@mapIndexed newTask(evId, pt.copy(kairosId = ""), i)
                    }
                    return@mapIndexed pt
                }
                val nk = nb["task:${pt.kairosId}"]
                // Only title, done and deletion are compared. Priority and doneAt alone never
                // trigger a sync.
                val synced = k.optString("title") == pt.title && k.optBoolean("done") == pt.done
                    && k.dead() == (pt.deletedAt != null)
                when {
                    synced -> { nb["task:${pt.kairosId}"] = k.at(); pt }
                    else -> {
                        // With no base entry, nk is null, so the PitBox side also always counts as
                        // changed.
                        val dl = pt.updatedAt != nk
                        // With no base entry, nk is replaced by k.at() + 1. That value can never
                        // equal k.at(), so an unknown task always counts as changed on the Kairos
                        // side.
                        val dr = k.at() != (nk ?: (k.at() + 1))
                        // PitBox wins if it changed and Kairos did not. If both changed, PitBox
                        // wins when at least as recent, so ties go to PitBox.
                        if (dl && (!dr || pt.updatedAt >= k.at())) {
                            val t = next(maxOf(k.at(), pt.updatedAt))
                            k.put("title", pt.title).put("done", pt.done).put("updatedAt", t).put("updatedBy", me)
                            if (pt.doneAt != null) k.put("doneAt", pt.doneAt) else k.remove("doneAt")
                            // A PitBox deletion is written as a Kairos deletedAt equal to the new
                            // stamp.
                            if (pt.deletedAt != null) k.put("deletedAt", t) else k.remove("deletedAt")
                            nb["task:${pt.kairosId}"] = t; remote = true
                            pushed++
                            log(history, now, me, meName, "task", pt.kairosId,
                                if (pt.deletedAt != null) "delete" else "update", pt.title)
                            dayChanged = true; pt.copy(updatedAt = t)
                        } else {
                            nb["task:${pt.kairosId}"] = k.at()
                            dayChanged = true; pulled++
                            pt.copy(title = k.optString("title"), done = k.optBoolean("done"),
                                doneAt = if (k.has("doneAt") && !k.isNull("doneAt")) k.optLong("doneAt") else null,
                                updatedAt = k.at(), deletedAt = if (k.dead()) k.optLong("deletedAt") else null)
                        }
                    }
                }
            }.toMutableList()

            // ajouts Kairos → prepItems
            val msList = miles.objs().associateBy { it.getString("id") }
            tasks.objs()
                .filter { it.optString("eventId") == evId && !it.dead() && it.getString("id") !in seen && prep.none { p -> p.kairosId == it.getString("id") } }
                .sortedBy { it.optInt("sortOrder") }
                .forEach { k ->
                    prep.add(PrepTask(title = k.optString("title"),
                        daysBefore = daysOf(msList[k.optString("milestoneId")]),
                        done = k.optBoolean("done"),
                        doneAt = if (k.has("doneAt") && !k.isNull("doneAt")) k.optLong("doneAt") else null,
                        updatedAt = k.at(), kairosId = k.getString("id"),
                        high = k.optInt("priority", 1) >= 2))
                    nb["task:${k.getString("id")}"] = k.at()
                    dayChanged = true; pulled++
                }

            // Only days that changed are returned.
            if (dayChanged) out.add(d.copy(prep = prep))
        }

        if (remote) {
            file.put("exportedAt", now).put("deviceId", me).put("deviceName", meName)
            // Historique limité aux 1000 lignes les plus récentes.
            if (history.length() > 1000) {
                // The kept history is ordered newest first.
                val kept = history.objs().sortedByDescending { it.optLong("timestamp") }.take(1000)
                file.put("history", JSONArray(kept))
            }
        }
        return Result(out, nb, remote, created, imported, pushed, pulled)
    }

    /** Libellé d'évènement : le circuit, ou « PitBox » s'il est vide. */
    private fun eventName(d: TrackDay): String = d.track.ifBlank { "PitBox" }
}
