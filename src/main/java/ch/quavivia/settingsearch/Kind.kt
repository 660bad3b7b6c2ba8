package ch.quavivia.settingsearch

/** Comment le réglage se change depuis la liste de résultats. */
enum class Kind {
    /** Marche ou arrêt. */
    TOGGLE,
    /** Un réglage à plusieurs valeurs. */
    CHOICE,
    /** Tout le reste. */
    OTHER,
}
