package ch.quavivia.settingsearch

/** Un groupe de résultats : une carte et les réglages trouvés dedans. */
data class Group(
    val cardKey: String,
    val cardTitle: String,
    val hits: List<Hit>,
)
