/*
 * Holds SyncMerger's result: merged entries, entries to apply locally, conflicts, and new base.
 */
package ch.quavivia.nassync.merge

data class MergeOutcome<T : Syncable>(
    val merged: List<T>,
    val toApply: List<T>,            // lokal übernehmen
    val conflicts: List<Pair<T, T>>, // (local, remote)
    val newBase: Map<String, Long>,
)
