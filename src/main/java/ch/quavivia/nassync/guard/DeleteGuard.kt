package ch.quavivia.nassync.guard

/**
 * Beide gemessen am Ordnerinhalt: mehr als 50 Dateien ODER
 * >10% des Ordners ab einer 20-Dateien-Grösse.
 */
object DeleteGuard {
    const val MAX_FILES = 50
    const val MAX_SHARE = 0.10
    const val SHARE_FLOOR = 20

    data class Check(
        val toDelete: Int,
        val inFolder: Int,
        val examples: List<String>,
    ) {
        val needsConfirm: Boolean get() = needsConfirm(toDelete, inFolder)
    }

    /**
     * Example: 60 of 1000 hits the count rule; 3 of 25 is 12% and hits the share rule; folders
     * under 20 skip the share rule, so 0 never divides.
     */
    fun needsConfirm(toDelete: Int, inFolder: Int): Boolean =
        toDelete > MAX_FILES || (inFolder >= SHARE_FLOOR && toDelete.toDouble() / inFolder > MAX_SHARE)

    fun check(names: List<String>, inFolder: Int): Check = Check(names.size, inFolder, names.take(5))

    /** Löschen verweigern, wenn die Gegenseite komplett unlesbar wirkt. */
    fun looksLikeUnreadable(remoteCount: Int, localCount: Int): Boolean = remoteCount == 0 && localCount > 0
}
