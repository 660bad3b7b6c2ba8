package ch.quavivia.settingsearch

/**
 * Wohin ein Treffer fuehrt, optional mit der Zeile, die dort gemeint ist.
 */
sealed class Target {
    /** Auf eine Karte der Uebersicht. */
    data class Card(val cardKey: String, override val rowKey: String? = null) : Target()

    /** Direkt auf eine Unterseite. */
    data class Page(val route: String, override val rowKey: String? = null) : Target()

    /** Direkt auf einen Abschnitt. */
    data class Section(val sectionKey: String, override val rowKey: String? = null) : Target()

    /**
     * Every target may name one row; null means the target as a whole.
     */
    abstract val rowKey: String?
}
