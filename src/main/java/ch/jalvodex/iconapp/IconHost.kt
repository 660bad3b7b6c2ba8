package ch.jalvodex.iconapp

/**
 * Ce dont le plugin a besoin de la part de l'hôte : ce qu'il décrit
 * (alias, paquet, table), et où il lit l'état variable.
 */
interface IconHost {
    /** Le paquet des alias déclarés dans le manifeste. */
    val aliasPackage: String

    /** Les icônes que l'hôte fournit, usuelle incluse. */
    val table: List<IconEntry>

    /** La fonctionnalité d'icônes dynamiques est-elle activée chez l'hôte ? */
    fun enabled(): Boolean

    /** L'humeur du moment. Jamais null. */
    fun mood(): String

    /** La saison d'aujourd'hui, ou null si l'hôte n'en distingue pas. */
    fun season(): String? = null

    /** L'hôte signale-t-il une interdiction à cet instant ? Faux par défaut. */
    fun forbiddenNow(): Boolean = false

    /** Écrit dans le journal de l'hôte (niveau + message). */
    fun log(level: Char, message: String)
}
