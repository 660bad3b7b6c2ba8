package ch.quavivia.settingsearch

/** Une entrée de l'index. */
data class Entry(
    val key: String,
    val title: String,
    val cardKey: String,
    val cardTitle: String,
    val target: Target,
    val subtitle: String? = null,
    val keywords: List<String> = emptyList(),
    val level: Level = Level.SIMPLE,
    val kind: Kind = Kind.OTHER,
    val options: List<ChoiceOption> = emptyList(),
    /** Cet item ne fait qu'ouvrir une autre page. */
    val opensOnly: Boolean = false,
    /** Chemin de page, placé devant le titre de carte dans [fullPath]. */
    val pagePath: String = "",
) {
    /**
     * Example: pagePath "Réseau", cardTitle "Wi-Fi" gives "Réseau › Wi-Fi"; a blank pagePath gives
     * the card title alone.
     */
    fun fullPath(): String = if (pagePath.isBlank()) cardTitle else "$pagePath › $cardTitle"
}
