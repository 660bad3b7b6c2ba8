package ch.quavivia.nassync.tech

/** Plan de renommage des sauvegardes d'une appli. */
data class RenamePlan(
    val app: String,
    val listReceived: Boolean,
    val renames: List<Rename>,
    val source: String
)
