package ch.quavivia.nassync.tech

/**
 * Les déplacements prévus par la convention PARTAGÉ, app par app.
 *
 * `listReceived` indique si la liste technique a été reçue et intégrée —
 * SANS elle, le Push reste grisé.
 */
object RenamePlans {

    val ALL: List<RenamePlan> = listOf(
        // ── PiTBoX ──
        RenamePlan(
            app = "pitbox",
            listReceived = true,
            renames = listOf(
                Rename("*/_logs", "*/_Logs", RenameMode.MOVE),
            ),
            source = "contrib\\pitbox\\DOSSIERS-TECHNIQUES.md (18.11.2026)",
        ),

        // ── BrikoThèque ──
        RenamePlan(
            app = "brikotheque",
            listReceived = true,
            renames = listOf(
                Rename("sauvegardes", "_Backups", RenameMode.MOVE),
                Rename("_Journaux", "_Logs", RenameMode.MOVE),
            ),
            source = "contrib\\brikotheque\\DOSSIERS-TECHNIQUES.md (18.11.2026, lot 61b)",
        ),

        // ── Kairos : on COPIE les sauvegardes vers _Backups en les
        //    renommant ; les originaux sont gardés.
        RenamePlan(
            app = "kairos",
            listReceived = true,
            renames = listOf(
                Rename(
                    "backups", "_Backups", RenameMode.COPY_KEEP,
                    ::kairosBackupName,
                ),
            ),
            source = "contrib\\kairos\\KAIROS-DOSSIERS-TECHNIQUES.md (18.11.2026)",
        ),

        // ── Photosynthesis : liste pas encore reçue — grisé.
        RenamePlan(
            app = "photosynthesis",
            listReceived = false,
            renames = emptyList(),
            source = "liste pas encore reçue",
        ),
    )

    /** kairos-backup-AAAAMMJJ-HHMMSS.json → AAAA-MM-JJ_HHMMSS_ancien.json ; null si le nom ne correspond pas. */
    fun kairosBackupName(old: String): String? {
        val m = Regex("^kairos-backup-(\\d{4})(\\d{2})(\\d{2})-(\\d{6})\\.json$").matchEntire(old) ?: return null
        val (y, mo, d, t) = m.destructured
        return "$y-$mo-${d}_${t}_ancien.json"
    }

    fun of(app: String): RenamePlan? = ALL.firstOrNull { it.app.equals(app, true) }
}
