package com.example.pitbox

import ch.quavivia.nassync.merge.SyncMerger
import ch.quavivia.nassync.merge.Syncable
import org.json.JSONArray
import org.json.JSONObject

/**
 * Three-way merge for the five record columns of a PitData: this device (mine) and the
 * remote copy (other) against a remembered base (per-record id → updatedAt). A record
 * changed on both sides with content on each is reported as a [Pending] conflict.
 */
object Merge3 {

    val COLS = listOf("cars", "tyreSets", "days", "sessions", "expenses")

    class Rec(
        override val id: String,
        override val updatedAt: Long,
        override val deletedAt: Long?,
        val col: String,
        val json: JSONObject?,
    ) : Syncable {
        // No author information is tracked, so the tiebreak name stays empty.
        override val updatedBy: String
            get() = ""
    }

    private fun recs(json: JSONObject, deleted: Map<String, Long>): List<Rec> {
        val out = ArrayList<Rec>()
        val ids = HashSet<String>()
        for (col in COLS) {
            val arr = json.optJSONArray(col) ?: continue
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                // Records without an id are skipped and take no part in the merge.
                val id = o.optString("id").takeIf { it.isNotEmpty() } ?: continue
                val d = deleted[id]
                val u = o.optLong("updatedAt")
                // A tombstone that ties the record's updatedAt wins, so the record is dropped and
                // falls through to the tombstone-only pass below.
                if (d != null && d >= u) continue              // deleted at/after the change
                // An id recorded here suppresses its own tombstone, so an edit newer than the
                // deletion keeps the record and loses the deletion.
                ids += id
                out += Rec(id, u, null, col, o)
            }
        }
        // Tombstone-only records: present on this side solely as a deletion.
        for ((id, d) in deleted) if (id !in ids) out += Rec(id, d, d, "", null)
        return out
    }

    /** Content signature without updatedAt, used by the merger to compare records. */
    private fun fp(r: Rec): String = r.json?.let { JSONObject(it.toString()).apply { remove("updatedAt") }.toString() }
        ?: "x${r.deletedAt}"

    data class Pending(val id: String, val col: String, val mine: JSONObject, val theirs: JSONObject) {
        fun toJson(): JSONObject = JSONObject()
            .put("id", id).put("col", col).put("mine", mine).put("theirs", theirs)
    }

    data class Out(
        val shared: PitData,        // built from the merged records
        val local: PitData,         // this side's records with the merger's changes applied
        val conflicts: List<Pending>,
        val base: Map<String, Long>,
    )

    fun run(
        local: PitData, remote: PitData, base: Map<String, Long>,
        now: Long, firstSync: Boolean,
    ): Out {
        val lj = PitJson.write(local)
        val rj = PitJson.write(remote)
        val lr = recs(lj, local.deleted)
        val rr = recs(rj, remote.deleted)
        val m = SyncMerger.merge(lr, rr, base, ::fp, now, firstSync = firstSync)

        // Shared copy from the merged records; local copy = own records overlaid with
        // what the merger wants applied on this side.
        val shared = build(now, lj, m.merged)
        /**
         * Insertion order keeps this side's record order; merger results replace by id or are
         * appended at the end.
         */
        val mine = LinkedHashMap<String, Rec>().apply { lr.forEach { put(it.id, it) } }
        for (r in m.toApply) mine[r.id] = r

        // Conflicting pairs where both sides still have content become pending entries.
        val vault = ArrayList<Pending>()
        for ((l, r) in m.conflicts) {
            val lj2 = l.json; val rj2 = r.json
            // A conflict where either side is a tombstone produces no pending entry.
            val loserVsWinner = if (lj2 != null && rj2 != null)
                Pending(l.id, l.col.ifEmpty { r.col }, lj2, rj2) else null
            loserVsWinner?.let { vault += it }
        }
        val localOut = build(now, lj, mine.values)

        val newBase = m.newBase

        return Out(shared, localOut, vault, newBase)
    }

    /** Copy of [from] with the record columns and the deleted ledger rebuilt from [records]. */
    private fun build(now: Long, from: JSONObject, records: Collection<Rec>): PitData {
        // Copied through a string so the caller's object stays untouched; lj feeds both build
        // calls.
        val j = JSONObject(from.toString())
        for (col in COLS) {
            val arr = JSONArray()
            // Tombstones have no json and never land in a column; a record whose col is outside
            // COLS is dropped.
            for (r in records) if (r.json != null && r.col == col) arr.put(r.json)
            j.put(col, arr)
        }
        val deleted = JSONObject()
        // Only tombstones carry deletedAt, and expired ones are dropped from the ledger entirely.
        for (r in records) if (r.deletedAt != null && !SyncMerger.expired(r.deletedAt, now)) deleted.put(r.id, r.deletedAt)
        j.put("deleted", deleted)
        return PitJson.read(j)
    }

    // ---------- field display ----------

    /** Field → display-string map for one record blob (id/updatedAt excluded), sorted by key. */
    fun fields(o: JSONObject): Map<String, String> = buildMap {
        for (k in o.keys()) {
            if (k == "id" || k == "updatedAt") continue
            // Arrays show their length, for example "3 ×", and objects show their key count, for
            // example "{2}".
            put(k, when (val v = o.opt(k)) {
                is JSONArray -> "${v.length()} ×"
                is JSONObject -> "{${v.length()}}"
                null -> ""
                else -> v.toString()
            })
        }
    }.toSortedMap()

    /** Best human label for a record: name/label beat date+track, column name as floor. */
    fun title(col: String, o: JSONObject): String =
        listOf("name", "label").firstNotNullOfOrNull { o.optString(it).takeIf(String::isNotBlank) }
            ?: listOf(o.optString("date"), o.optString("track"))
                .filter { it.isNotBlank() }.joinToString(" · ").ifEmpty { col }
}
