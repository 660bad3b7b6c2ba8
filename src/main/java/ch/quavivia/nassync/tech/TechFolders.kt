package ch.quavivia.nassync.tech

/**
 * LA convention PARTAGÉ, côté app : les noms des sous-dossiers
 * techniques.
 */
object TechFolders {
    const val SYSTEM = "_System"
    const val SHARED = "_Shared"
    const val THUMBNAILS = "_Thumbnails"
    const val REDUCED = "_Reduced"
    const val BACKUPS = "_Backups"
    const val RULES = "_Rules"
    const val TRASH = "_Trash"
    const val WIPED = "_Wiped"
    const val LOGS = "_Logs"

    const val FORMAT_FILE = "format.json"
}
