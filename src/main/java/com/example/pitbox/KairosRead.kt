/*
 * Merges a KAIROS sync file into the local track days in two passes over one working copy of the
 * day list. First, trackday-template events dated today or later that no day links yet are
 * attached to an unlinked day on the same date, or else become new days. Then each linked day
 * whose event is still present and not deleted pulls date changes, prep-task edits and new tasks.
 * A per-key updatedAt baseline decides what counts as a change, and it is returned updated
 * together with the imported or modified days and their counts.
 */
package com.example.pitbox

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import org.json.JSONArray
import org.json.JSONObject

/**
 * Pulls KAIROS event/task changes into PitBox.
 */
object KairosRead {

    private fun JSONArray.objs(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }
    /**
     * True only when deletedAt is present and not JSON null; a missing or null deletedAt means the
     * item is live.
     */
    private fun JSONObject.dead() = has("deletedAt") && !isNull("deletedAt")
    private fun JSONObject.str(k: String): String? = if (has(k) && !isNull(k)) optString(k) else null
    private fun JSONObject.list(k: String): List<JSONObject> = optJSONArray(k)?.objs() ?: emptyList()

    /**
     * days holds only the days imported or modified in this run, not the full list; pulled counts
     * date changes, task updates and task additions.
     */
    data class Result(val days: List<TrackDay>, val base: Map<String, Long>, val imported: Int, val pulled: Int)

    /**
     * @param file the KAIROS sync file
     * @param days current track days
     * @param base baseline updatedAt per `event:<id>` / `task:<id>` key
     * @param today local today; events before it are not imported
     */
    fun read(file: JSONObject, days: List<TrackDay>, base: Map<String, Long>,
             today: LocalDate, zone: ZoneId, defaultCarId: String): Result {
        // The caller's baseline is copied, and this copy is returned as the new baseline.
        val nb = HashMap(base)
        var imported = 0
        var pulled = 0

        val events = file.list("events")
        val tasks = file.list("tasks")
        val miles = file.list("milestones").associateBy { it.getString("id") }
        fun dateOf(ms: Long): String = Instant.ofEpochMilli(ms).atZone(zone).toLocalDate().toString()
        val evById = events.associateBy { it.getString("id") }

        var out = ArrayList<TrackDay>()
        var pool = days.toMutableList()
        // Skips events that a day already links, and also a repeated event id later in the same
        // file, because each import adds its id here.
        val linked = days.map { it.kairosEventId }.filter { it.isNotEmpty() }.toMutableSet()

        // ── Import: KAIROS trackday events with a FUTURE (or today) date ──
        val tplId = file.list("templates").firstOrNull { it.optString("builtInKey") == "trackday" && !it.dead() }?.getString("id")
        if (tplId != null) for (ev in events) {
            val eid = ev.getString("id")
            if (ev.dead() || ev.optBoolean("archived") || ev.str("templateId") != tplId || eid in linked) continue
            val d = dateOf(ev.optLong("dateTime"))
            // ISO date strings compare in calendar order, so events dated before today are
            // dropped.
            if (d < today.toString()) continue
            // preserve my local program: attach to an existing unlinked same-date day
            val existing = pool.firstOrNull { it.kairosEventId.isEmpty() && it.date == d }
            val day = if (existing != null) existing.copy(kairosEventId = eid) else
                TrackDay(carId = defaultCarId, date = d, track = ev.optString("name"), kairosEventId = eid)
            // The pool holds the linked copy so the pull pass below works on it.
            if (existing != null) pool.remove(existing)
            pool.add(day); linked += eid
            imported++
            out.add(day)
            // Recording the baseline now means the pull pass sees no date change for a freshly
            // imported day.
            nb["event:$eid"] = ev.optLong("updatedAt"); continue
        }

        // ── Pull changes for existing linked days ──
        for (d0 in pool.toList()) {
            if (d0.kairosEventId.isEmpty()) continue
            val ev = evById[d0.kairosEventId] ?: continue
            if (ev.dead()) continue
            // Starts from this run's imported copy if there is one, so the pulled changes build on
            // it.
            var d = out.firstOrNull { it.id == d0.id } ?: d0
            var changed = false

            // date (a KAIROS change wins)
            val evU = ev.optLong("updatedAt")
            if (nb["event:${d0.kairosEventId}"] == null || evU != nb["event:${d0.kairosEventId}"]) {
                val newDate = dateOf(ev.optLong("dateTime"))
                // With no earlier baseline, the timestamp is only recorded and the date is kept;
                // with baseline 100 and updatedAt 150, a differing date replaces the local one.
                if (nb.containsKey("event:${d0.kairosEventId}") && newDate != d.date) { d = d.copy(date = newDate); changed = true; pulled++ }
                nb["event:${d0.kairosEventId}"] = evU
            }
            // prep tasks
            val evTasks = tasks.filter { it.optString("eventId") == d0.kairosEventId }
            val taskById = evTasks.associateBy { it.getString("id") }
            val prep = d.prep.toMutableList()
            for (i in prep.indices) {
                val t = prep[i]; val kt = taskById[t.kairosId] ?: continue
                val u = kt.optLong("updatedAt"); val bu = nb["task:${t.kairosId}"]
                // A missing baseline counts as changed; an equal timestamp skips the task.
                if (bu != null && u == bu) continue
                nb["task:${t.kairosId}"] = kt.optLong("updatedAt")
                val newT = t.copy(
                    title = kt.optString("title"), done = kt.optBoolean("done"),
                    doneAt = if (kt.has("doneAt") && !kt.isNull("doneAt")) kt.optLong("doneAt") else null,
                    updatedAt = maxOf(t.updatedAt, kt.optLong("updatedAt")),
                    deletedAt = if (kt.dead()) kt.optLong("deletedAt") else null)
                // Only a copy that actually differs counts as pulled, so a new timestamp with
                // identical fields changes nothing.
                if (newT != t) { prep[i] = newT; changed = true; pulled++ }
            }
            // new tasks added in KAIROS
            evTasks.filter { !it.dead() && prep.none { t -> t.kairosId == it.getString("id") } }
                .sortedBy { it.optInt("sortOrder") }.forEach { kt ->
                    val m = miles[kt.optString("milestoneId")]
                    // daysBefore comes from the task's milestone through KairosMerge.daysOf, which
                    // gets null when the milestone id is unknown; a priority of 2 or more marks
                    // the task high, and a missing priority defaults to 1.
                    prep.add(PrepTask(title = kt.optString("title"), daysBefore = KairosMerge.daysOf(m),
                        done = kt.optBoolean("done"), doneAt = if (kt.has("doneAt") && !kt.isNull("doneAt")) kt.optLong("doneAt") else null,
                        updatedAt = kt.optLong("updatedAt"), kairosId = kt.getString("id"),
                        high = kt.optInt("priority", 1) >= 2))
                    nb["task:${kt.getString("id")}"] = kt.optLong("updatedAt"); pulled++; changed = true
                }
            // Any earlier copy is removed so each day id appears in the result once.
            if (changed) { out.removeAll { it.id == d.id }; out.add(d.copy(prep = prep)) }
        }
        return Result(out, nb, imported, pulled)
    }
}
