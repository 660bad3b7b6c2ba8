package ch.quavivia.logapp

import kotlin.ranges.coerceIn

/**
 * Les niveaux d'un écrit et le réglage minimal qui les fait écrire.
 */
enum class LogLevel(val label: String, val minSetting: Int) {
    ERREUR("ERREUR", 1),
    AVERT("AVERT", 1),
    INFO("INFO", 2),
    DETAIL("DETAIL", 3),
    MEMOIRE("MEMOIRE", 3),
    TRACE("TRACE", 4);

    /** Un problème survenu : passe encore au-delà du quota normal. */
    val isProblem: Boolean get() = this == ERREUR || this == AVERT

    /**
     * For example, DETAIL (3) is written at settings 3 and 4 and never at 2.
     */
    fun isWritten(setting: Int): Boolean = setting >= minSetting

    companion object {
        const val DEFAULT_SETTING = 2 // Info au départ, et après 24 h
        const val MIN_SETTING = 1     // le plancher : Erreurs et Avertissements
        const val MAX_SETTING = 4     // Trace

        /**
         * Stored values outside 1..4 fold to the nearest bound: 0 gives 1, and 9 gives 4.
         */
        fun clampSetting(s: Int): Int = s.coerceIn(MIN_SETTING, MAX_SETTING)
    }
}
