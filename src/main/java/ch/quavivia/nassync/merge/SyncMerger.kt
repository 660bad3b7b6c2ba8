/*
 * Merges local and remote entries by id, checking each id from either list against base, the
 * updatedAt recorded at the last sync. Each id ends up kept from local, taken from remote (and
 * then also listed in toApply), dropped as an expired tombstone, or reported as a conflict. The
 * merger keeps no state, and everything comes back in one MergeOutcome.
 */
package ch.quavivia.nassync.merge

/**
 * Merge-Regel für lokale und entfernte Einträge. Pure.
 * Zeiten sind epoch-ms; `base` liefert den letzten synchronen updatedAt-Stand.
 */
object SyncMerger {

    /**
     * 90 days in milliseconds: 90 × 86,400,000 = 7,776,000,000.
     */
    const val TOMBSTONE_RETENTION_MS: Long = 90L * 24 * 3600 * 1000

    fun <T : Syncable> merge(
        local: List<T>,
        remote: List<T>,
        base: Map<String, Long>,
        fingerprint: (T) -> String,
        now: Long,
        tombstoneRetentionMs: Long = TOMBSTONE_RETENTION_MS,
        firstSync: Boolean = false,
    ): MergeOutcome<T> {
        // associateBy keeps only the last entry per id, so duplicate ids within one list collapse
        // silently.
        val l = local.associateBy { it.id }
        val r = remote.associateBy { it.id }
        val merged = mutableListOf<T>()
        val toApply = mutableListOf<T>()
        val conflicts = mutableListOf<Pair<T, T>>()
        val newBase = mutableMapOf<String, Long>()

        // Set union: each id is visited once, with local ids first in their original order.
        for (id in l.keys + r.keys) {
            val lo = l[id]; val re = r[id]
            when {
                // Local-only entries never go into toApply, since they already exist locally.
                lo != null && re == null -> {
                    merged += lo                      // neu lokal oder remote-seitig geloescht: behalten
                    newBase[id] = lo.updatedAt
                }
                lo == null && re != null -> {
                    // A remote-only tombstone older than the retention is dropped entirely and
                    // gets no base entry; with 90 days, a deletedAt 8,000,000,000 ms before now
                    // counts as expired.
                    val expired = re.deletedAt != null && now - re.deletedAt!! > tombstoneRetentionMs
                    if (!expired) { merged += re; toApply += re; newBase[id] = re.updatedAt }
                }
                lo != null && re != null -> {
                    val b = base[id]
                    val localChanged = b == null || lo.updatedAt != b
                    // A missing base marks both sides as changed, so without firstSync a
                    // never-synced pair reaches the fingerprint branch.
                    val remoteChanged = b == null || re.updatedAt != b
                    when {
                        // Equal timestamp and author count as the same version; the fields are not
                        // compared.
                        lo.updatedAt == re.updatedAt && lo.updatedBy == re.updatedBy -> {
                            merged += lo; newBase[id] = lo.updatedAt
                        }
                        // Erster Sync: gleiche ID, aber nie synchronisiert.
                        // Deterministischer Gewinner = juengerer updatedAt, bei Gleichstand lokal.
                        firstSync && b == null -> {
                            // Strict comparison: remote 200 against local 100 takes remote, and
                            // equal times keep local.
                            val win = if (re.updatedAt > lo.updatedAt) re else lo
                            merged += win
                            if (win === re) toApply += re     // lokal uebernehmen
                            newBase[id] = win.updatedAt
                        }
                        !remoteChanged -> {                   // nur lokal geaendert
                            merged += lo; newBase[id] = lo.updatedAt
                        }
                        !localChanged -> {                    // nur remote geaendert
                            merged += re; toApply += re; newBase[id] = re.updatedAt
                        }
                        else -> {                             // beide haben geaendert
                            // Equal fingerprints mean the contents agree, so the newer copy wins
                            // without a conflict.
                            if (fingerprint(lo) == fingerprint(re)) {
                                val win = if (re.updatedAt > lo.updatedAt) re else lo
                                merged += win
                                if (win === re) toApply += re   // lokal uebernehmen, wenn Remote gewinnt
                                newBase[id] = win.updatedAt
                            } else {
                                // No newBase entry is written for a conflicting id.
                                merged += re                  // bis zur Entscheidung: remote sichtbar
                                conflicts += lo to re
                            }
                        }
                    }
                }
            }
        }
        return MergeOutcome(merged, toApply, conflicts, newBase)
    }

    /** Ist ein Tombstone aelter als die Aufbewahrungsdauer? */
    fun expired(deletedAt: Long?, now: Long, retentionMs: Long = TOMBSTONE_RETENTION_MS): Boolean =
        deletedAt != null && now - deletedAt > retentionMs
}
