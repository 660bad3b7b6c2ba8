package ch.quavivia.nassync.merge

/** Minimales Modell-Interface fuer die Merge-Logik. */
interface Syncable {
    /**
     * Must be unique per list; merge keeps only the last duplicate.
     */
    val id: String
    val updatedAt: Long
    val updatedBy: String
    val deletedAt: Long?          // Tombstone, wenn gesetzt
}
