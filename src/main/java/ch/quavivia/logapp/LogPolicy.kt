package ch.quavivia.logapp

/**
 * Décisions pures de la partie écriture : noter ou non selon le niveau
 * réglé, et quoi faire quand le journal du jour est plein (coupe net, les
 * problèmes passent un quota plus grand, puis plus rien).
 */
object LogPolicy {

    /** Plafond d'un journal du jour. */
    fun capBytes(setting: Int): Long = when (LogLevel.clampSetting(setting)) {
        // The setting is clamped first, so 0 gets 1 MB and 7 gets 8 MB.
        1, 2 -> 1L * MB   // Erreurs, Avertissements, Information
        3 -> 4L * MB      // Détails
        else -> 8L * MB   // Trace
    }

    enum class Decision {
        WRITE,
        /** Niveau trop bas pour le réglage : l'écrit ne compte même pas dans
         * le compteur des lignes perdues. */
        SKIP_LEVEL,
        /** Quota atteint : on compte une ligne perdue. */
        DROP_FULL,
    }

    /**
     * The level is checked first, so a skipped line never counts as dropped. At setting 2, ERREUR
     * is written at 1.5 MB and dropped at 2 MB, while INFO is dropped at 1.5 MB.
     */
    fun decide(level: LogLevel, setting: Int, dayBytes: Long): Decision = when {
        !level.isWritten(setting) -> Decision.SKIP_LEVEL
        dayBytes < capBytes(setting) -> Decision.WRITE
        // Plein : un problème passe encore tant que le fichier reste sous le
        // double du quota ; au-delà, c'est fini.
        level.isProblem && dayBytes < 2 * capBytes(setting) -> Decision.WRITE
        else -> Decision.DROP_FULL
    }

    /**
     * This is 1,048,576 bytes.
     */
    private const val MB = 1024L * 1024L
}
