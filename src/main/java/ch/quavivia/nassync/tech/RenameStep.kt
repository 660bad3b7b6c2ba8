package ch.quavivia.nassync.tech

/**
 * Ce qui se passera en vrai (résolu sur le NAS juste avant).
 * `fileName` : règle de renommage du fichier à la copie (Kairos).
 */
data class RenameStep(
    val from: List<String>,
    val to: List<String>,
    val mode: RenameMode,
    val fileName: ((String) -> String?)? = null,
)
