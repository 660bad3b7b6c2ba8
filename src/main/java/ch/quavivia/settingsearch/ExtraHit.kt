package ch.quavivia.settingsearch

/** Résultat supplémentaire, rangé sous [group]. */
data class ExtraHit(
    val group: String,
    val title: String,
    val path: String = "",
    /** Objet libre associé au résultat. */
    val payload: Any? = null,
)
