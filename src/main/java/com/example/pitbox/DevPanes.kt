package com.example.pitbox

/**
 * Panes du mode développeur : « circuits », « retours » et « courbes ».
 */
object DevPanes {

    /** Panes disponibles, dans l'ordre d'affichage : « circuits » en profil
     *  contributeur, puis « retours » et « courbes » si appairé. */
    fun list(
        paired: Boolean,
        contributor: Boolean,
    ): List<String> = listOf("circuits").takeIf { contributor }.orEmpty() + listOf("retours", "courbes").takeIf { paired }.orEmpty()

    /**
     * Pane à activer : conserve [wanted] s'il figure dans la liste ; sinon
     * retombe sur le premier pane autre que « courbes », ou « circuits » s'il
     * n'y en a aucun.
     */
    fun pick(
        wanted: String,
        paired: Boolean,
        contributor: Boolean,
    ): String {
        // For example, paired but not contributor gives [retours, courbes], so a wanted « circuits
        // » falls back to « retours ».
        val panes = list(paired, contributor)
        return when {
            // With no panes at all, « circuits » is returned even though the list lacks it.
            wanted in panes -> wanted
            else -> panes.firstOrNull { it != "courbes" } ?: "circuits"
        }
    }
}
