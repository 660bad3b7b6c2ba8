package ch.quavivia.nassync.guard

/** Nukleare Wipe-Reichweite. `_Backups/` bleibt IMMER ausgenommen, außer der Nutzer
 *  bestätigt es erkennbar gesondert. */
object Wipe {
    /**
     * Drops `_Backups` or `_Backups/` in any case unless includeBackups is set.
     */
    fun targets(names: List<String>, includeBackups: Boolean = false): List<String> =
        names.filter { includeBackups || !it.trimEnd('/').equals("_Backups", ignoreCase = true) }

    /**
     * All three must be true.
     */
    fun backupsAllowed(option: Boolean, firstConfirm: Boolean, secondConfirm: Boolean): Boolean =
        option && firstConfirm && secondConfirm
}
