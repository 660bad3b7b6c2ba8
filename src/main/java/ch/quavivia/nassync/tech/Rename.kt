package ch.quavivia.nassync.tech

/** Renommage d'une sauvegarde de [from] vers [to] selon [mode] ; [fileName] transforme
    éventuellement les noms de fichiers. */
data class Rename(
    val from: String, val to: String, val mode: RenameMode,
    val fileName: ((String) -> String?)? = null
)
