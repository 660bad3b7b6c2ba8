package ch.quavivia.nassync.backup

import java.time.LocalDate

/** Métadonnées d'une sauvegarde. */
data class BackupInfo(val name: String, val date: LocalDate, val device: String, val beforeRestore: Boolean, val time: String = "")
